/*
 * Shows one user's profile on three pages (about, languages, song list) held in a ViewPager whose
 * position is kept in step with a TabHost used only for the tab headers. LoadProfile posts the
 * "id" extra to the server, parses the JSON reply into an AdvancedUser and fills the pages. On the
 * signed-in user's own profile, items open editor activities, and onActivityResult writes their
 * results back into the views and raises profileChanged or the static languageChanged. Leaving
 * through back or home runs SaveLanguages, SaveInfo, or both chained, before returning to
 * JointActivity. The static translate helpers map between localized and US English texts of
 * numbered string resources, so the server always receives and sends English names.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.musicenglish.adapters.SamplePageAdapter;
import com.talmevan.musicenglish.adapters.SonglistArrayAdapter;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.asynctasks.LoadAvatar;
import com.talmevan.musicenglish.asynctasks.UploadAvatar;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.SimpleListItem;
import com.talmevan.musicenglish.helpers.UniversalListItem;
import com.talmevan.musicenglish.jsonhelpers.AdvancedUser;
import com.talmevan.musicenglish.jsonhelpers.Song;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MyProfileActivity extends Activity {

	/**
	 * Raised by the about-page results (request codes 1 to 6); read on leaving to decide whether
	 * SaveInfo must run.
	 */
	boolean profileChanged = false;
	
	/**
	 * Mirrors the ViewPager position, updated in onPageSelected, so the tab listener can skip
	 * calling setCurrentItem for the page already shown.
	 */
	int currentPage = 0;
	
	/**
	 * The three page views are inflated once in onCreate and kept, because every later lookup
	 * (results, saves, onResume) searches inside them rather than in the activity layout.
	 */
	View tab_about = null;
	View tab_languages = null;
	View tab_songlist = null;
	/**
	 * Ids that addToLanguagesList gives to each language row's text view, split by list. Deleted
	 * rows are only hidden, so these ids are never removed and every loop over them checks the
	 * parent's visibility.
	 */
	List<Integer> speakingViewsId = new ArrayList<Integer>();
	List<Integer> learningViewsId = new ArrayList<Integer>();
	
	/**
	 * Static, so it outlives this instance; set by adding, deleting or editing a language and
	 * cleared only when a SaveLanguages run is started.
	 */
	public static boolean languageChanged = false;
	
	/**
	 * Upper bounds of the 1-based resource names the translate helpers scan, e.g. "language_1" to
	 * "language_37" and "country_1" to "country_196".
	 */
	public static final int LANGUAGES_AMOUNT = 37;
	public static final int COUNTRIES_AMOUNT = 196;
	
	/**
	 * Static state: isMyProfile is recomputed on each onCreate, activity holds the latest
	 * instance, myGender stays -1 until known (0 male, 1 female), and newAvatarPath holds a picked
	 * avatar until an onCreate in portrait uploads it.
	 */
	public static boolean isMyProfile;
	public static Activity activity = null;
	public static byte myGender = -1;
	static String newAvatarPath = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myprofile);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Stores this instance in the static field that uploadAvatars and the language edit
		// buttons use as the activity.
		activity = this;
		
		final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		
			// A TabHost found by id must be set up before tabs are added to it.
			tabHost.setup();
			
			// Inflated with no parent; they become ViewPager pages only in
			// LoadProfile.onPostExecute, so the pager has no adapter until a profile has loaded.
			tab_about = getLayoutInflater().inflate(R.layout.tab_about, null);
			tab_languages = getLayoutInflater().inflate(R.layout.tab_languages, null);
			tab_songlist = getLayoutInflater().inflate(R.layout.tab_songlist, null);
			
			
			// The "id" extra must be a decimal string; the profile counts as the user's own only
			// when it equals JointActivity.me's id.
			long id = Long.parseLong(getIntent().getExtras().getString("id"));
			isMyProfile = false;
			if (JointActivity.me.getId() == id) isMyProfile = true;
			
			// Tab 1
			TabHost.TabSpec spec = tabHost.newTabSpec("Tab 1");
			spec.setIndicator(getResources().getString(R.string.about));
			// Every tab points at the same placeholder view; the visible content comes from the
			// ViewPager, and the tabs only select a page.
			spec.setContent(R.id.dummy);
			tabHost.addTab(spec);
			// Tab 2
			spec = tabHost.newTabSpec("Tab 2");
			spec.setIndicator(getResources().getString(R.string.languages));
			spec.setContent(R.id.dummy);
			tabHost.addTab(spec);
			// Tab 3
			spec = tabHost.newTabSpec("Tab 3");
			spec.setIndicator(getResources().getString(R.string.song_list));
			spec.setContent(R.id.dummy);
			tabHost.addTab(spec);
			
			tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			    @Override
			    public void onTabChanged(String tabId) {
			    	// Tab index maps straight to page index. The currentPage check stops a loop,
			    	// because onPageSelected itself calls setCurrentTab after a swipe.
			    	if (tabHost.getCurrentTab() == 0 && currentPage != 0)
			    		viewPager.setCurrentItem(0);
			    	else if (tabHost.getCurrentTab() == 1 && currentPage != 1)
			    		viewPager.setCurrentItem(1);
			    	else if (tabHost.getCurrentTab() == 2 && currentPage != 2)
			    		viewPager.setCurrentItem(2);
			    }
			});
						
			
			final TextView tv_nickname = (TextView) tab_about.findViewById(R.id.tv_nickname);
			final LinearLayout ll_gender = (LinearLayout) tab_about.findViewById(R.id.ll_gender);
			final TextView tv_gender = (TextView) tab_about.findViewById(R.id.tv_gender);
			final LinearLayout ll_age = (LinearLayout) tab_about.findViewById(R.id.ll_age);
			final TextView tv_age = (TextView) tab_about.findViewById(R.id.tv_age);
			final LinearLayout ll_country = (LinearLayout) tab_about.findViewById(R.id.ll_country);
			final TextView tv_country = (TextView) tab_about.findViewById(R.id.tv_country);
			final TextView tv_preferences = (TextView) tab_about.findViewById(R.id.tv_preferences);
			final TextView tv_free = (TextView) tab_about.findViewById(R.id.tv_free);
			
			// Hints, click handlers and the add-language buttons are wired only for the user's own
			// profile; other profiles stay read-only.
			if (isMyProfile) {
				Toast.makeText(this, getResources().getString(R.string.press_on_items), Toast.LENGTH_LONG).show();
				tv_nickname.setHint(getResources().getString(R.string.type_nickname));
				tv_gender.setHint(getResources().getString(R.string.are_you_girl_or_boy));
				tv_age.setHint(getResources().getString(R.string.enter_year));
				tv_country.setHint(getResources().getString(R.string.what_country));
				tv_preferences.setHint(getResources().getString(R.string.tell_others));
				tv_free.setHint(getResources().getString(R.string.feel_free));
				
				
				tv_nickname.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disabling the view on the first tap keeps a double tap from opening two
						// editors; onResume enables it again.
						if (v.isEnabled()) {
							v.setEnabled(false);
							// Request codes 1 to 6 tell onActivityResult which about-page view
							// receives the edited value.
							editProfile(getResources().getString(R.string.nickname), 1, tv_nickname.getText().toString());
						}
						
					}
				});
				
				ll_gender.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							v.setEnabled(false);
							editProfile(getResources().getString(R.string.gender_min), 2, tv_gender.getText().toString());
						}
					}
				});
				
				ll_age.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							v.setEnabled(false);
							editProfile(getResources().getString(R.string.year_of_birth), 3, tv_age.getText().toString());
						}
					}
				});
				
				ll_country.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							v.setEnabled(false);
							editProfile(getResources().getString(R.string.country), 4, tv_country.getText().toString());
						}
					}
				});
				
				tv_preferences.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							v.setEnabled(false);
							editProfile(getResources().getString(R.string.music_preferences_min), 5, tv_preferences.getText().toString());
						}
					}
				});
				
				tv_free.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							v.setEnabled(false);
							editProfile(getResources().getString(R.string.message_to_unverse_min), 6, tv_free.getText().toString());
						}
					}
				});
				
				ImageView iv_avatar = (ImageView) tab_about.findViewById(R.id.iv_avatar);
				iv_avatar.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							v.setEnabled(false);
							Intent i = new Intent(MyProfileActivity.this, EditAvatarActivity.class);
							// Request code 21 marks a finished avatar edit in onActivityResult.
							startActivityForResult(i, 21);
						}
					}
				});
				
				
				Button btn_add_speaking = (Button) tab_languages.findViewById(R.id.btn_add_speaking);
				Button btn_add_learning = (Button) tab_languages.findViewById(R.id.btn_add_learning);
				
				btn_add_speaking.setVisibility(View.VISIBLE);
				btn_add_learning.setVisibility(View.VISIBLE);
				
				btn_add_speaking.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							v.setEnabled(false);
							Intent i = new Intent(MyProfileActivity.this, AddLanguageActivity.class);
							Bundle extras = new Bundle();
							extras.putString("type", "speaking");
							i.putExtras(extras);
							// Code 11 adds a speaking language and code 12 (below) a learning one;
							// both are checked against the two existing lists before a row is
							// added.
							startActivityForResult(i, 11);
						}
					}
				});
				
				btn_add_learning.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							v.setEnabled(false);
							Intent i = new Intent(MyProfileActivity.this, AddLanguageActivity.class);
							Bundle extras = new Bundle();
							extras.putString("type", "learning");
							i.putExtras(extras);
							startActivityForResult(i, 12);
						}
					}
				});
				
			}
			
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				@Override
				public void onPageSelected(int position) {
					// Keeps the tab header on the swiped page and records the position the tab
					// listener compares against.
					tabHost.setCurrentTab(position);
					currentPage = position;
				}
			});
			
			// The profile loads, and a pending avatar upload runs, only when the activity is
			// created in portrait; in any other orientation the pages stay empty and newAvatarPath
			// is kept.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				new LoadProfile().execute();
				if (newAvatarPath != null) {
					uploadAvatars(newAvatarPath);
					newAvatarPath = null;
				}
			}
		
	}
	
	/**
	 * Background task: doInBackground fetches and parses the profile, and onPostExecute builds all
	 * three pages from it on the UI thread. The Boolean result is always true and is never read.
	 */
	class LoadProfile extends AsyncTask<String, String, Boolean> {
		private ProgressDialog dialog;
		String received = "";
		AdvancedUser user;
		
	    @Override
	    protected void onPreExecute() {
	        dialog = new ProgressDialog(MyProfileActivity.this);
	        // The dialog cannot be cancelled, so the screen is blocked until onPostExecute
	        // dismisses it.
	        dialog.setCancelable(false);
        	dialog.setMessage(getResources().getString(R.string.loading_data));
	        dialog.show();
	    }
	    
	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	if (dialog.isShowing()) dialog.dismiss();
	    	
	    	// An empty reply means the request failed, because the exception was swallowed; the
	    	// pages then keep no adapter and a connection toast has already been shown.
	    	if (!received.equals("")) {
				TextView tv_gender = (TextView) tab_about.findViewById(R.id.tv_gender);
				TextView tv_country = (TextView) tab_about.findViewById(R.id.tv_country);
				TextView tv_preferences = (TextView) tab_about.findViewById(R.id.tv_preferences);
				TextView tv_free = (TextView) tab_about.findViewById(R.id.tv_free);
				
				if (user.getNickname() != "") {
					TextView tv_nickname = (TextView) tab_about.findViewById(R.id.tv_nickname);
					tv_nickname.setText(user.getNickname());
				}
				if (!isMyProfile) setTitle(user.getNickname());
				
				// The gender byte is 0 for male and 1 for female; any other value leaves the hint
				// showing. myGender is recorded only for the user's own profile.
				if (user.getGender() == 0) {
					tv_gender.setText(getResources().getString(R.string.male));
					if (isMyProfile) myGender = user.getGender();
				}
				else if (user.getGender() == 1) {
					tv_gender.setText(getResources().getString(R.string.female));
					if (isMyProfile) myGender = user.getGender();
				}
				
				// An age of 0 is treated as unset, and the hint stays visible.
				if (user.getAge() != 0) {
					TextView tv_age = (TextView) tab_about.findViewById(R.id.tv_age);
					tv_age.setText(Byte.toString(user.getAge()));
				}
				// The server stores the country in English; the helper returns the localized name,
				// or "" when none of the country_n strings match.
				if (!user.getLocation().equals("")) tv_country.setText(translateStringFromEnglish(user.getLocation(), "country", COUNTRIES_AMOUNT, MyProfileActivity.this));
				tv_preferences.setText(user.getMusic());
				tv_free.setText(user.getMessage());
				
				
				List<SimpleListItem> list_speaking = new ArrayList<SimpleListItem>();
				// Speaking languages arrive as a comma-separated English list, e.g.
				// "English,French", giving two rows whose names are translated to the current
				// locale.
				if (!user.getSpeaking().equals(""))
					for (String language: user.getSpeaking().split(","))
						list_speaking.add(new SimpleListItem(translateStringFromEnglish(language, "language", LANGUAGES_AMOUNT, MyProfileActivity.this), false));
				
				
				List<SimpleListItem> list_learning = new ArrayList<SimpleListItem>();
				if (!user.getLearning().equals("")) {
					for (String language: user.getLearning().split(",")) {
						// Each learning entry must hold a space, as in "German (Beginner)": the
						// name is "German" and the level is "(Beginner)", which becomes the
						// localized beginner string. An unknown level keeps its parentheses, so "X
						// (Y)" is shown as "X ((Y))".
						String name = language.split(" ")[0];
						String level = language.split(" ")[1];
						if (level.equals("(Beginner)")) level = getResources().getString(R.string.beginner);
						else if (level.equals("(Intermediate)")) level = getResources().getString(R.string.intermediate);
						else if (level.equals("(Advanced)")) level = getResources().getString(R.string.advanced);
						list_learning.add(new SimpleListItem(translateStringFromEnglish(name, "language", LANGUAGES_AMOUNT, MyProfileActivity.this) + " (" + level + ")", true));
					}
				}
					
				// Speaking rows are added before learning rows; each call searches for free view
				// ids starting from 1 again.
				addToLanguagesList(list_speaking);
				addToLanguagesList(list_learning);
				
				
				List<Song> songs = Arrays.asList(user.getSongs());
				List<UniversalListItem> list_songlist = new ArrayList<UniversalListItem>();
				
				for (Song song: songs) {
					String joint = "";
					if (song.getJoint()) joint = getResources().getString(R.string.joint_lc);
					// The title carries HTML that shows the localized "joint" label in small
					// yellow superscript when the song is joint; the second text is "first
					// language -> second language", both localized.
					list_songlist.add(new UniversalListItem(song.getArtistTitle() + " <font color='yellow'><small><sup>" + joint + "</sup></small></font>", translateStringFromEnglish(song.getLanguage1(), "language", LANGUAGES_AMOUNT, MyProfileActivity.this) + " -> " + translateStringFromEnglish(song.getLanguage2(), "language", LANGUAGES_AMOUNT, MyProfileActivity.this), 0, 0));
				}
				
				SonglistArrayAdapter adapter_songlist = new SonglistArrayAdapter(MyProfileActivity.this, R.layout.songlist_list_item, list_songlist);
				ListView lv_songlist = (ListView) tab_songlist.findViewById(R.id.lv_songlist);
				lv_songlist.setAdapter(adapter_songlist);
				
				
				ImageView iv_avatar = (ImageView) tab_about.findViewById(R.id.iv_avatar);
				// The avatar image loads asynchronously into iv_avatar.
				new LoadAvatar(user.getAvatar(), null, null, iv_avatar, user.getId(), true).execute();

				// Page order must match tab order 0, 1, 2, because both listeners map indexes
				// straight across.
				List<View> pages = new ArrayList<View>();
				pages.add(tab_about);
				pages.add(tab_languages);
				pages.add(tab_songlist);
				
				ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
				SamplePageAdapter pageAdapter = new SamplePageAdapter(pages);
				viewPager.setAdapter(pageAdapter);
				viewPager.setCurrentItem(0);
				
	    	}
	    }
	    
	    @Override
	    protected Boolean doInBackground(final String... args) {
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			String id = getIntent().getExtras().getString("id");
			
			// The dpi value goes in the query string, and the raw id string is the request body.
			HttpPost httppost = new HttpPost("http://profile-server.example/load_profile?dpi=" + GetSome.getDpi(MyProfileActivity.this));
			try {
				httppost.setEntity(new StringEntity(id));
				HttpResponse response = httpclient.execute(httppost);
				received = EntityUtils.toString(response.getEntity());
			} catch(Exception e) { }
			
			if (!received.equals("")) {
				Gson gson = new Gson();
				user = gson.fromJson(received, AdvancedUser.class);
			} else runOnUiThread(new Runnable() {
			     public void run() {
			    	 Toast.makeText(MyProfileActivity.this, getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
			     }
			});
	        return true;
	    }
	}
	
	/**
	 * Opens the text editor with the field label as "type" and the current text as "current"; the
	 * request code selects the view that gets the result.
	 */
	private void editProfile(String type, int requestCode, String current) {
		Intent i = new Intent(this, EditProfileActivity.class);
    	Bundle extras = new Bundle();
    	extras.putString("type", type);
    	extras.putString("current", current);
    	i.putExtras(extras);
    	startActivityForResult(i, requestCode);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {    
    }
    
    
	@Override
    public void onBackPressed() {
    	if (getIntent().getExtras().getString("class") == null) {
        	// Drops a deferred avatar so a later onCreate does not upload it.
        	newAvatarPath = null;
        	if (languageChanged) {
        		new SaveLanguages(this).execute();
        		// Cleared at once because the flag is static and would otherwise carry over to the
        		// next profile screen.
        		languageChanged = false;
        	} else if (profileChanged) {
        		new SaveInfo(this).execute();
        	} else {
        		Intent i = new Intent(MyProfileActivity.this, JointActivity.class);
        		Bundle extras = new Bundle();
                extras.putString("page", "1");
                i.putExtras(extras);
                startActivity(i);
                finish();
        	}
        } else {
        	// Opened from messages or offers: returns there with that activity's last stored
        	// extras and skips saving. Any other "class" value just finishes.
        	if (getIntent().getExtras().getString("class").equals("messages")) {
        		Intent i = new Intent(MyProfileActivity.this, JointMessagesActivity.class);
        		Bundle extras = JointMessagesActivity.lastExtras;
        		i.putExtras(extras);
        		startActivity(i);
        	} else if (getIntent().getExtras().getString("class").equals("offers")) {
        		Intent i = new Intent(MyProfileActivity.this, JointOffersActivity.class);
        		Bundle extras = JointOffersActivity.lastExtras;
        		i.putExtras(extras);
        		startActivity(i);
        	}
        	
        	finish();
        }
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		if (getIntent().getExtras().getString("class") == null) {
	            	newAvatarPath = null;
	            	if (languageChanged) {
	            		new SaveLanguages(this).execute();
	            		languageChanged = false;
	            	} else if (profileChanged) {
	            		new SaveInfo(this).execute();
	            	} else {
	            		Intent i = new Intent(MyProfileActivity.this, JointActivity.class);
	            		Bundle extras = new Bundle();
	                    extras.putString("page", "1");
	                    i.putExtras(extras);
	                    startActivity(i);
	                    finish();
	            	}
	            } else {
	            	if (getIntent().getExtras().getString("class").equals("messages")) {
	            		Intent i = new Intent(MyProfileActivity.this, JointMessagesActivity.class);
	            		Bundle extras = JointMessagesActivity.lastExtras;
	            		i.putExtras(extras);
	            		startActivity(i);
	            	} else if (getIntent().getExtras().getString("class").equals("offers")) {
	            		Intent i = new Intent(MyProfileActivity.this, JointOffersActivity.class);
	            		Bundle extras = JointOffersActivity.lastExtras;
	            		i.putExtras(extras);
	            		startActivity(i);
	            	}
	            	
	            	finish();
	            }
	        default:
	            break;
	    }
	 
	    return true;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Keeps the soft keyboard hidden after an editor returns.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	String result = null;
    	if (resultCode == RESULT_OK) {
    		// The value arrives in the "result" extra and stays null without data; cases 2, 3, 11,
    		// 12 and 13 call methods on it, so they need a returned value.
    		if (data != null) result = data.getExtras().getString("result");
    		switch (requestCode) {
	    		case 1:
	    			TextView tv_nickname = (TextView) tab_about.findViewById(R.id.tv_nickname);
	    			tv_nickname.setText(result);
	    			profileChanged = true;
	    			break;
	    		case 2:
	    			TextView tv_gender = (TextView) tab_about.findViewById(R.id.tv_gender);
	    			tv_gender.setText(result);
	    			if (result.equals(getResources().getString(R.string.male))) myGender = 0;
					else if (result.equals(getResources().getString(R.string.female))) myGender = 1;
	    			profileChanged = true;
	    			break;
	    		case 3:
	    			// The editor returns a birth year and the view shows an age: with a current
	    			// year of Y and a result of Y - 20, the view shows 20. A non-numeric result
	    			// throws.
	    			int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(result);
	    			TextView tv_age = (TextView) tab_about.findViewById(R.id.tv_age);
	    			tv_age.setText(Integer.toString(age));
	    			profileChanged = true;
	    			break;
	    		case 4:
	    			TextView tv_country = (TextView) tab_about.findViewById(R.id.tv_country);
	    			// The country stays localized here; saveProfile translates it back to English.
	    			tv_country.setText(result);
	    			profileChanged = true;
	    			break;
	    		case 5:
	    			TextView tv_preferences = (TextView) tab_about.findViewById(R.id.tv_preferences);
	    			tv_preferences.setText(result);
	    			profileChanged = true;
	    			break;
	    		case 6:
	    			TextView tv_free = (TextView) tab_about.findViewById(R.id.tv_free);
	    			tv_free.setText(result);
	    			profileChanged = true;
	    			break;
	    		case 11:
	    			// A language may appear in only one of the two lists. Only visible rows count,
	    			// so a deleted language can be added again. startsWith is used because
	    			// learning rows end in " (Level)".
	    			boolean alreadyInSpeaking = false;
	    			for (int i = 0; i < speakingViewsId.size(); i++) {
	    				TextView tv = (TextView) tab_languages.findViewById(speakingViewsId.get(i));
	    				if ((((View)tv.getParent()).getVisibility() == View.VISIBLE) && tv.getText().toString().startsWith(result)) {
	    					alreadyInSpeaking = true;
	    					break;
	    				}
	    			}
	    			boolean alreadyInLearning = false;
	    			for (int i = 0; i < learningViewsId.size(); i++) {
	    				TextView tv = (TextView) tab_languages.findViewById(learningViewsId.get(i));
	    				if ((((View)tv.getParent()).getVisibility() == View.VISIBLE) && tv.getText().toString().startsWith(result)) {
	    					alreadyInLearning = true;
	    					break;
	    				}
	    			}
	    			if (!alreadyInSpeaking && !alreadyInLearning) {
	    				addToLanguagesList(Arrays.asList(new SimpleListItem(result, false)));
	    				languageChanged = true;
	    			}
					else Toast.makeText(this, getResources().getString(R.string.language_has_been_already), Toast.LENGTH_SHORT).show();
	    			break;
	    		case 12:
	    			// "Name%Level" -> "Name (Level)"
	    			result = result.replace("%", " (");
	    			// The trailing ")" is appended by matching the whole string, e.g.
	    			// "German%Advanced" to "German (Advanced" to "German (Advanced)".
	    			result = result.replaceFirst("(.*)$", "$1)");
	    			
	    			alreadyInSpeaking = false;
	    			for (int i = 0; i < speakingViewsId.size(); i++) {
	    				TextView tv = (TextView) tab_languages.findViewById(speakingViewsId.get(i));
	    				// Comparison uses the name alone: " \(.*$" strips the level, so "German
	    				// (Advanced)" is checked as "German".
	    				if ((((View)tv.getParent()).getVisibility() == View.VISIBLE) && tv.getText().toString().startsWith(result.replaceAll(" \\(.*$", ""))) {
	    					alreadyInSpeaking = true;
	    					break;
	    				}
	    			}
	    			alreadyInLearning = false;
	    			for (int i = 0; i < learningViewsId.size(); i++) {
	    				TextView tv = (TextView) tab_languages.findViewById(learningViewsId.get(i));
	    				if ((((View)tv.getParent()).getVisibility() == View.VISIBLE) && tv.getText().toString().startsWith(result.replaceAll(" \\(.*$", ""))) { 
	    					alreadyInLearning = true;
	    					break;
	    				}
	    			}
	    			if (!alreadyInLearning && !alreadyInSpeaking) {
	    				addToLanguagesList(Arrays.asList(new SimpleListItem(result, true)));
	    				languageChanged = true;
	    			}
					else Toast.makeText(this, getResources().getString(R.string.language_has_been_already), Toast.LENGTH_SHORT).show();
	    			break;
	    		case 13:
	    			result = result.replace("%", " (");
	    			result = result.replaceFirst("(.*)$", "$1)");
	    			// Code 13 comes from ChooseLevelActivity: its "id" extra is the text view id
	    			// handed out by addToLanguagesList, and that row's text is replaced in place.
	    			// languageChanged was already set by the edit click.
	    			int id = Integer.parseInt(data.getExtras().getString("id"));
	    			TextView tv_language = (TextView)tab_languages.findViewById(id);
	    			tv_language.setText(result);
	    			break;
	    		case 21:
	    			// Outside portrait the path is stored, and the upload runs in the next
	    			// onCreate that happens in portrait.
	    			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    			uploadAvatars(GetSome.getAvatarPath());
		    		} else {
		    			newAvatarPath = GetSome.getAvatarPath();
		    		}
		    		break;

    		}
    	}
    }
    
    
    /**
     * Deletes the cached avatar for the user's own id, scales the picked image to 160x160 and
     * shows it. It then writes the same PNG bytes to two cache files, one named with the id and
     * one with the id plus "l", and starts UploadAvatar. If the "avatars" cache folder cannot be
     * opened, the exception is printed and neither file is written.
     */
    private void uploadAvatars(String path) {
    	File cachedAvatar = new File(getCacheDir().getAbsolutePath() + "/avatars/" + JointActivity.me.getId());
		cachedAvatar.delete();
		
		Bitmap original = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), 160, 160, true);
		ImageView iv_avatar = (ImageView) tab_about.findViewById(R.id.iv_avatar); 
		iv_avatar.setImageBitmap(original);
		
		try {
			FileOutputStream fos = new FileOutputStream(getCacheDir().getAbsolutePath() + "/avatars/" + JointActivity.me.getId());
			FileOutputStream fos_large = new FileOutputStream(getCacheDir().getAbsolutePath() + "/avatars/" + JointActivity.me.getId() + "l");
	        
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			// PNG is lossless, so the quality value of 100 has no effect.
			original.compress(Bitmap.CompressFormat.PNG, 100, baos);
			fos.write(baos.toByteArray());
			fos_large.write(baos.toByteArray());
			new UploadAvatar(activity, original).execute();
			JointActivity.me.setAvatar("srsly, it has avatar on sd-card, so please display it");
			baos.close();
			fos_large.close();
	        fos.close();
		} catch (Exception e) { e.printStackTrace(); }
    }
    
    
    /**
     * Saves the about-page fields. The constructor, which runs on the caller's thread, also copies
     * the shown nickname into JointActivity.lastResponseFromServer's user when one exists.
     * Whatever the result, onPostExecute returns to JointActivity and finishes, showing a toast
     * only when the reply is "no_connection".
     */
    class SaveInfo extends AsyncTask<String, String, Boolean> {
    	private String received = "";
    	private ProgressDialog dialog;
    	private Activity activity;
    	
    	SaveInfo(Activity activity) {
    		this.activity = activity;
    		this.dialog = new ProgressDialog(activity);
    		this.dialog.setCancelable(false);
    		
    		final TextView tv_nickname = (TextView) tab_about.findViewById(R.id.tv_nickname);
    		if (JointActivity.lastResponseFromServer != null)
    			JointActivity.lastResponseFromServer.getUser().setNickname(tv_nickname.getText().toString());
    	}
        @Override
        protected void onPreExecute() {
        	dialog.setMessage(getResources().getString(R.string.saving_profile));
            dialog.show();
        }
        @Override
        protected void onPostExecute(final Boolean success) {
	    	if (dialog.isShowing()) dialog.dismiss();
			if (received.equals("no_connection"))
				Toast.makeText(activity, getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
	    	Intent i = new Intent(MyProfileActivity.this, JointActivity.class);
	    	Bundle extras = new Bundle();
            extras.putString("page", "1");
            i.putExtras(extras);
            startActivity(i);
            finish();
	    }
        @Override
        protected Boolean doInBackground(final String... args) {
        	// saveProfile reads the views from this worker thread and returns either the server
        	// reply or "no_connection".
        	received = saveProfile();
	        return true;
	    }
    }
    
    private String saveProfile() {
    	DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
		
		final TextView tv_nickname = (TextView) tab_about.findViewById(R.id.tv_nickname);
		final TextView tv_gender = (TextView) tab_about.findViewById(R.id.tv_gender);
		final TextView tv_age = (TextView) tab_about.findViewById(R.id.tv_age);
		final TextView tv_country = (TextView) tab_about.findViewById(R.id.tv_country);
		final TextView tv_preferences = (TextView) tab_about.findViewById(R.id.tv_preferences);
		final TextView tv_free = (TextView) tab_about.findViewById(R.id.tv_free);
		
		// Newlines become spaces, the text is trimmed and then URL-encoded, e.g. "Ann\nLee "
		// becomes "Ann Lee" and then "Ann+Lee".
		String nickname = tv_nickname.getText().toString().replace("\n", " ").trim();
		nickname = normalize(nickname);
		
		String gender = tv_gender.getText().toString();
		// The localized male and female texts are sent as "Male" and "Female"; any other text,
		// such as the unset hint case of "", is sent unchanged.
		if (gender.equals(getResources().getString(R.string.male))) gender = "Male";
		else if (gender.equals(getResources().getString(R.string.female))) gender = "Female";
		String age = tv_age.getText().toString();
		String country = "";
		// The localized country is turned back into its English resource value, which is "" when
		// nothing matches, and then encoded.
		if (!tv_country.getText().equals("")) country = normalize(translateStringToEnglish(tv_country.getText().toString(), "country", COUNTRIES_AMOUNT, MyProfileActivity.this));
		String preferences = tv_preferences.getText().toString();
		preferences = normalize(preferences);
		String free = tv_free.getText().toString();
		free = normalize(free);
		
		String id = getIntent().getExtras().getString("id");
		
		// The fields travel as query parameters, and the profile id is the raw request body.
		HttpPost httppost = new HttpPost("http://profile-server.example/save_profile?nickname=" + nickname + "&gender=" + gender + "&age=" + age + "&country=" + country + "&preferences=" + preferences + "&free=" + free);

		// Stays "no_connection" when the request throws, which SaveInfo shows as a connection
		// toast.
		String received = "no_connection";
		try {
			httppost.setEntity(new StringEntity(id));
			HttpResponse response = httpclient.execute(httppost);
			received = EntityUtils.toString(response.getEntity());
		} catch(Exception e) { e.printStackTrace(); }
    	return received;
    }
    
    /**
     * Form-style UTF-8 URL encoding, e.g. "rock & pop" becomes "rock+%26+pop". If encoding fails,
     * the input is returned unchanged.
     */
    public static String normalize(String s) {
    	String r = s;
		try {
			r = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		return r;
    }
    
    /**
     * Inflates one row per item, gives its text view an unused id, hides the controls that don't
     * apply, wires delete and edit, and appends it to the learning list (checked items) or the
     * speaking list.
     */
    private void addToLanguagesList(final List<SimpleListItem> list) {
    	// Rows are attached at the end of each iteration, so later items skip their ids; e.g. with
    	// rows using ids 1 and 2 already in the tab, the next row gets 3.
    	int freeId = 1;
		for (final SimpleListItem item: list) {
			View view = getLayoutInflater().inflate(R.layout.languages_list_item, null);
			// find the first view id not yet used in the languages tab
			View v = tab_languages.findViewById(freeId);
			while (v != null) v = tab_languages.findViewById(++freeId);
			final TextView tv = (TextView) view.findViewById(R.id.tv_primary);
			tv.setText(item.getPrimary());
			tv.setId(freeId);
			// Speaking rows (unchecked) have no level, so they get no edit button.
			if (!item.isChecked()) {
				((ImageButton) view.findViewById(R.id.btn_edit)).setVisibility(View.GONE);
				((ImageView) view.findViewById(R.id.divider1)).setVisibility(View.GONE);
			}
			
			// Other users' rows show neither edit nor delete.
			if (!isMyProfile) {
				((ImageButton) view.findViewById(R.id.btn_edit)).setVisibility(View.GONE);
				((ImageView) view.findViewById(R.id.divider1)).setVisibility(View.GONE);
				((ImageButton) view.findViewById(R.id.btn_delete)).setVisibility(View.GONE);
				((ImageView) view.findViewById(R.id.divider2)).setVisibility(View.GONE);
			}
			
			ImageButton btnDelete = (ImageButton) view.findViewById(R.id.btn_delete);
			btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((View)v.getParent()).setVisibility(View.GONE);
					languageChanged = true;
				}
			});
			
			ImageButton btnEdit = (ImageButton) view.findViewById(R.id.btn_edit);
			btnEdit.setOnClickListener(new OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		// Sends the row's original text as "Old", the text view id as "id", and the
		    		// name without its level as "result", e.g. "German (Advanced)" becomes
		    		// "German".
		    		String value = item.getPrimary();
		    		Intent i = new Intent(activity, ChooseLevelActivity.class);
		    		Bundle extras = new Bundle();
		    		extras.putString("Old", value);
		    		extras.putString("id", Integer.toString(tv.getId()));
		    		extras.putString("result", value.replaceAll("(.*) \\(.*", "$1"));
		    		i.putExtras(extras);
	                startActivityForResult(i, 13);
	                // Set when the chooser opens, whether or not a level is then chosen.
	                languageChanged = true;
		    	}
			});
		
			if (item.isChecked()) {
				LinearLayout ll_learning = (LinearLayout) tab_languages.findViewById(R.id.ll_learning);
				ll_learning.addView(view);
				learningViewsId.add(tv.getId());
			}
			else {
				LinearLayout ll_speaking = (LinearLayout) tab_languages.findViewById(R.id.ll_speaking);
				ll_speaking.addView(view);
				speakingViewsId.add(tv.getId());
			}
		}
    }
    
    /**
     * Saves both language lists. received starts as "no_connection" so a failed request shows a
     * toast. onPostExecute then starts SaveInfo when profileChanged is set, or otherwise returns
     * to JointActivity.
     */
    class SaveLanguages extends AsyncTask<String, String, Boolean> {
    	private String received = "no_connection";
    	private ProgressDialog dialog;
    	private Activity activity;
    	
    	SaveLanguages(Activity activity) {
    		this.activity = activity;
    		this.dialog = new ProgressDialog(activity);
    		this.dialog.setCancelable(false);
    	}
        @Override
        protected void onPreExecute() {
        	dialog.setMessage(getResources().getString(R.string.saving_profile));
            dialog.show();
        }
        @Override
        protected void onPostExecute(final Boolean success) {
        	if (dialog.isShowing()) dialog.dismiss();
			if (received.equals("no_connection"))
				Toast.makeText(activity, getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
			if (profileChanged) new SaveInfo(MyProfileActivity.this).execute();
			else {
				Intent i = new Intent(MyProfileActivity.this, JointActivity.class);
				Bundle extras = new Bundle();
	            extras.putString("page", "1");
	            i.putExtras(extras);
	            startActivity(i);
	            finish();
			}
	    }
        @Override
        protected Boolean doInBackground(final String... args) {
        	DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			// View texts and the intent are read directly from this worker thread.
			String id = getIntent().getExtras().getString("id");
			
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < speakingViewsId.size(); i++) {
				TextView tv = (TextView) tab_languages.findViewById(speakingViewsId.get(i));
				// Visible speaking rows are translated to English and joined, and the trailing
				// comma is removed, e.g. "English,French," becomes "English,French", which is then
				// encoded.
				if (((View)tv.getParent()).getVisibility() == View.VISIBLE)
					builder.append(translateStringToEnglish(tv.getText().toString(), "language", LANGUAGES_AMOUNT, MyProfileActivity.this) + ",");
			}
			final String speaking = normalize(builder.toString().replaceFirst(",$", ""));
			
			builder = new StringBuilder();
			for (int i = 0; i < learningViewsId.size(); i++) {
				TextView tv = (TextView) tab_languages.findViewById(learningViewsId.get(i));
				View v = (View) tv.getParent();
				if (v.getVisibility() == View.VISIBLE) {
					String value = tv.getText().toString();
					// Each row is "Name (Level)" split at a space. The localized level maps to "
					// (Beginner)", " (Intermediate)" or " (Advanced)", so a row gives "EnglishName
					// (Advanced),". An unmatched level is appended as is, without the space.
					String name = value.split(" ")[0];
					String level = value.split(" ")[1];
					if (level.equals("(" + getResources().getString(R.string.beginner) + ")")) level = " (Beginner)";
					else if (level.equals("(" + getResources().getString(R.string.intermediate) + ")")) level = " (Intermediate)";
					else if (level.equals("(" + getResources().getString(R.string.advanced) + ")")) level = " (Advanced)";
					builder.append(translateStringToEnglish(name, "language", LANGUAGES_AMOUNT, MyProfileActivity.this) + level + ",");
				}
			}
			final String learning = normalize(builder.toString().replaceFirst(",$", ""));
			
			
			HttpPost httppost = new HttpPost("http://profile-server.example/save_languages?speaking=" + speaking + "&learning=" + learning);
			try {
				httppost.setEntity(new StringEntity(id));
				HttpResponse response = httpclient.execute(httppost);
				received = EntityUtils.toString(response.getEntity());
			} catch(Exception e) { }
	        return true;
	    }
    }
    
    // Finds the "<prefix>_<n>" string matching the localized text and returns its US English value
    public static String translateStringToEnglish(String s, String prefix, int amount, Context context) {
    	// Scans prefix_1 to prefix_amount in the current locale for an exact text match and keeps
    	// that resource id, or -1. Every name in the range must exist, because getString throws
    	// for the 0 id that getIdentifier returns when a name is missing.
    	int searchId = -1;
    	for (int i = 1; i <= amount; i++) { 
        	searchId = context.getResources().getIdentifier(prefix + "_" + i, "string", context.getPackageName());
        	if (context.getResources().getString(searchId).equals(s)) break;
        	searchId = -1;
        }
    	
    	Resources standardResources = context.getResources();
    	AssetManager assets = standardResources.getAssets();
        DisplayMetrics metrics = standardResources.getDisplayMetrics();
        
        // Copies the configuration so that switching the locale to US does not alter the context's
        // own configuration object.
        Configuration config = new Configuration(standardResources.getConfiguration());
        config.locale = Locale.US;
        
    	Resources myResources = new Resources(assets, metrics, config);
    	
    	String r = "";
    	if (searchId != -1) r = myResources.getString(searchId);
    	
    	// Building Resources on the shared AssetManager applies their configuration to it, so a
    	// second instance with the default locale is built to set it back; that instance is not
    	// used afterwards.
    	config.locale = Locale.getDefault();
        myResources = new Resources(assets, metrics, config);
    	
    	return r;
    }
    
    // Finds the "<prefix>_<n>" string matching the US English text and returns its localized value
    public static String translateStringFromEnglish(String s, String prefix, int amount, Context context) {
    	Resources standardResources = context.getResources();
        AssetManager assets = standardResources.getAssets();
        DisplayMetrics metrics = standardResources.getDisplayMetrics();
        
        Configuration config = new Configuration(standardResources.getConfiguration());
        config.locale = Locale.US;
        
    	Resources myResources = new Resources(assets, metrics, config);
    	
    	int searchId = -1;
    	for (int i = 1; i <= amount; i++) { 
        	searchId = myResources.getIdentifier(prefix + "_" + i, "string", context.getPackageName());
        	if (myResources.getString(searchId).equals(s)) break;
        	searchId = -1;
        }
    	
    	config.locale = Locale.getDefault();
        myResources = new Resources(assets, metrics, config);
        
        String r = "";
    	// context.getResources() reads the string in the current locale.
    	if (searchId != -1) r = context.getResources().getString(searchId);
    	return r;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	tab_about.findViewById(R.id.tv_nickname).setEnabled(true);
		tab_about.findViewById(R.id.ll_gender).setEnabled(true);
		tab_about.findViewById(R.id.ll_age).setEnabled(true);
		tab_about.findViewById(R.id.ll_country).setEnabled(true);
		tab_about.findViewById(R.id.tv_preferences).setEnabled(true);
		tab_about.findViewById(R.id.tv_free).setEnabled(true);
		tab_about.findViewById(R.id.iv_avatar).setEnabled(true);
		
		tab_languages.findViewById(R.id.btn_add_speaking).setEnabled(true);
		tab_languages.findViewById(R.id.btn_add_learning).setEnabled(true);
    }
}
