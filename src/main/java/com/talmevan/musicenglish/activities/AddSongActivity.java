/*
 * Lets the user add a new song or edit a stored one: pick an MP3 file, enter artist, title and
 * lyrics, choose a language pair and a target folder, then save. onCreate sets up the screen in
 * one of three modes, chosen by intent extras: a new song, editing the song named by "id_song", or
 * a joint song filled in from the offer named by "idOffer". Child screens started with
 * startActivityForResult return their choices to onActivityResult, which fills the fields and
 * switches the form between its dimmed and active looks. Saving runs SaveSong, which can first
 * fetch a translation over HTTP; writeSongToDB then copies or renames the file and writes the song
 * and its lines through DBAdapter. The activity reads shared static state in HandwriteActivity
 * that maps edited lyric lines to stored ones, and resets it in onDestroy.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevan.musicenglish.R;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.asynctasks.AddToJointSongList;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class AddSongActivity extends Activity {
	
	/**
	 * Working state of the form. lyrics holds the current lyric text with lines separated by
	 * newlines and stays null until some exists. lyricsTranslation holds what translateLyrics
	 * fetched, or "" when there is none. songPath is the chosen file. The fields ending in Old are
	 * snapshots taken in edit mode, which isChanged and writeSongToDB compare against.
	 */
	String lyrics, lyricsTranslation, lyricsOld, songPath, songPathOld, language1Old, language2Old, artistOld, titleOld;
	/**
	 * Id returned by insertSong in new-song mode, or -1; onPostExecute passes it to SingleActivity
	 * only when it is not -1.
	 */
	long newSongId;
	/**
	 * joint is set when the intent carries "idOffer" and edit when it carries "id_song".
	 * lyricsEditEnabled becomes false when the stored song's column 5 is non-empty; from then on
	 * the lyrics button only shows a message.
	 */
	boolean joint, edit, lyricsEditEnabled;
	
	/**
	 * Guards against starting a second child screen or a second exit before the first is handled.
	 * Each guarded handler sets it and onResume clears it, so one tap is accepted per return to
	 * this screen. Being static, it is shared by every instance of the activity.
	 */
	private static boolean buttonPressed;
	/**
	 * Request codes for the two confirmation dialogs; the lyrics editor, file picker, playlist
	 * chooser and karaoke screen use the literals 1, 2, 3 and 4.
	 */
	private static final int CANCEL = 6;
	private static final int OVERWRITE_LYRICS = 7;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	     	            
	    setContentView(R.layout.addsong);
	    
	    // Resets every field on each creation because the values drive isChanged and the save
	    // logic.
	    lyrics = null;
	    lyricsTranslation = "";
	    lyricsOld = null;
	    songPath = null;
	    songPathOld = null;
	    language1Old = null;
	    language2Old = null;
	    artistOld = null;
	    titleOld = null;
	    newSongId = -1;
	    joint = false;
	    edit = false;
	    lyricsEditEnabled = true;
	    
	    ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
	    Button btn_file = (Button)findViewById(R.id.btn_song_file);
	    final Button btn_lyrics = (Button)findViewById(R.id.btn_lyrics);
	    final Button btn_save = (Button)findViewById(R.id.btn_save);
	    final TextView tv_artist = (TextView)findViewById(R.id.tv_artist);
	    final TextView tv_title = (TextView)findViewById(R.id.tv_title);
	    Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
	    Button btn_karaoke = (Button)findViewById(R.id.btn_karaoke);
	    RelativeLayout rl_artist = (RelativeLayout)findViewById(R.id.rl_artist);
	    RelativeLayout rl_title = (RelativeLayout)findViewById(R.id.rl_title);
	    RelativeLayout rl_playlist = (RelativeLayout)findViewById(R.id.rl_playlist);
	    LinearLayout ll_language = (LinearLayout)findViewById(R.id.ll_language);
	    TextView tv_direction = (TextView)findViewById(R.id.tv_direction);
	    TextView tv_bracket2 = (TextView)findViewById(R.id.tv_bracket2);
	    TextView tv_bracket3 = (TextView)findViewById(R.id.tv_optional);
	    final EditText et_artist = (EditText)findViewById(R.id.et_artist);
	    final EditText et_song = (EditText)findViewById(R.id.et_song);
	    TextView tv_bracket1 = (TextView)findViewById(R.id.tv_bracket1);
	    final Button btn_playlist = (Button)findViewById(R.id.btn_playlist);
	    final Spinner sp_language1 = (Spinner)findViewById(R.id.sp_language1);
	    final Spinner sp_language2 = (Spinner)findViewById(R.id.sp_language2);
	    
	    List<String> languagesList = new ArrayList<String>();
	    Resources res = getResources();
	    // The 37 language names come from the string resources language_1 to language_37 and are
	    // sorted by display text, so spinner positions do not follow the resource numbers.
	    for (int i = 1; i <= MyProfileActivity.LANGUAGES_AMOUNT; i++) languagesList.add(res.getString(getResources().getIdentifier("language_"+i, "string", getPackageName()))); 	        	    
	    Collections.sort(languagesList);	    
	    // Each spinner gets its own copy of the same sorted list. A position found through
	    // adapter_language1 is therefore valid for either spinner, which is why both setSelection
	    // calls look it up there.
	    ArrayAdapter<String> adapter_language1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(languagesList));
	    ArrayAdapter<String> adapter_language2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(languagesList));
	    sp_language1.setAdapter(adapter_language1);
	    sp_language2.setAdapter(adapter_language2);
	    
	    btn_lyrics.setText(Html.fromHtml(getResources().getString(R.string.add_lyrics) + " <sup>*</sup>"));
	    btn_file.setText(Html.fromHtml(getResources().getString(R.string.add_song_file) + " <sup>*</sup>"));
	    
		// Preferences hold the last folder and language pair saved by writeSongToDB. A saved
		// folder that no longer exists falls back to the root directory. The button shows the path
		// without the SD card prefix, and the handlers add the prefix back to get the full path.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);   
		String path = settings.getString("path", GetSome.getRootDirectory());
	    File dir = new File(path);
	    if(!dir.exists()) path = GetSome.getRootDirectory();
	    btn_playlist.setText(path.replaceFirst(GetSome.getSDCard(), ""));  
	    String language1 = settings.getString("language1", getResources().getString(R.string.language_9));
	    // The default second language is the device language's English display name, turned into
	    // the matching entry of the app's language list.
	    String language2 = settings.getString("language2", MyProfileActivity.translateStringFromEnglish(Locale.getDefault().getDisplayLanguage(Locale.ENGLISH), "language", MyProfileActivity.LANGUAGES_AMOUNT, this));   
	    sp_language1.setSelection(adapter_language1.getPosition(language1));
	    sp_language2.setSelection(adapter_language1.getPosition(language2));
	    
	    // Until a song file is chosen, the other controls are disabled and dimmed to 30% alpha,
	    // and save shows the grey inactive colour. A successful file pick (request 2) undoes this,
	    // and edit mode undoes it straight away below.
	    btn_lyrics.setEnabled(false);
		btn_lyrics.setAlpha(0.3f);
		rl_artist.setAlpha(0.3f);
		et_artist.setEnabled(false);
		rl_title.setAlpha(0.3f);
		et_song.setEnabled(false);
		rl_playlist.setAlpha(0.3f);
		btn_playlist.setEnabled(false);
		btn_playlist.setAlpha(0.3f);
		ll_language.setAlpha(0.3f);
		tv_direction.setAlpha(0.3f);
		sp_language1.setEnabled(false);
		sp_language2.setEnabled(false);
		tv_bracket2.setAlpha(0.3f);
		tv_bracket3.setAlpha(0.3f);
		btn_save.setTextColor(0xFF5b5e60);
	    
	    // Edit mode takes priority over joint mode; with neither extra the form stays a blank
	    // new-song form.
	    if (getIntent().getExtras() != null) {
	    	if (getIntent().getExtras().getString("id_song") != null) {
	    		final TextView tv_filename = (TextView)findViewById(R.id.tv_filename);
	    		setTitle(getResources().getString(R.string.edit_song));
	    		btn_lyrics.setText(getResources().getString(R.string.edit_lyrics_max));
	    		btn_lyrics.setEnabled(true);
	    		btn_lyrics.setAlpha(1.0f);
	    		rl_artist.setAlpha(1.0f);
	    		et_artist.setEnabled(true);
	    		rl_title.setAlpha(1.0f);
	    		et_song.setEnabled(true);
	    		rl_playlist.setAlpha(1.0f);
	    		btn_playlist.setEnabled(true);
	    		btn_playlist.setAlpha(1.0f);
	    		ll_language.setAlpha(1.0f);
	    		tv_direction.setAlpha(1.0f);
	    		sp_language1.setEnabled(true);
	    		sp_language2.setEnabled(true);
	    		tv_bracket2.setAlpha(1.0f);
	    		tv_bracket3.setAlpha(1.0f);
	    		btn_save.setTextColor(0xFFffffff);
	    		edit = true;
	    		// Reads the stored row: column 1 is the file path, 2 the title, 3 the artist and 6
	    		// the languages joined by "%". The setup also shows the filename and the optional
	    		// section, numbered "4)".
	    		int id = Integer.parseInt(getIntent().getExtras().getString("id_song"));
	    		DBAdapter db = DBAdapter.getInstance(this);
	    		try {
	    			Cursor cursor = db.getSongById(id);
		            cursor.moveToFirst();
		            et_artist.setText(cursor.getString(3));
		            et_song.setText(cursor.getString(2));
		            btn_file.setText(getResources().getString(R.string.replace_song_file));
		            btn_file.setTextColor(0xFFffffff);
		            btn_file.setCompoundDrawablesWithIntrinsicBounds(R.drawable.noteedit, 0, 0, 0);
		            tv_bracket1.setTextColor(0xFFffffff);
				    songPath = cursor.getString(1);
				    btn_playlist.setText(new File(cursor.getString(1)).getParent().replaceFirst(GetSome.getSDCard(), ""));  
		            tv_filename.setText(new File(songPath).getName());
		            tv_filename.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		            findViewById(R.id.ll_optional).setVisibility(View.VISIBLE);
	        		findViewById(R.id.divider1).setVisibility(View.VISIBLE);
	        		TextView tv = (TextView)findViewById(R.id.tv_optional);
	        		tv.setText("4)");
	        		if (!cursor.getString(5).equals("")) lyricsEditEnabled = false;
	        		String languages = cursor.getString(6); 
		            // Splits the stored pair at the first "%": "A%B" selects "A" in the first
		            // spinner and "B" in the second. If the lookup leaves nothing selected, the
		            // first entry is used so that getSelectedItem below is not null.
		            sp_language1.setSelection(adapter_language1.getPosition(languages.replaceAll("(.*?)%.*", "$1"))); 
		            if (sp_language1.getSelectedItem() == null)	sp_language1.setSelection(0);
		            sp_language2.setSelection(adapter_language1.getPosition(languages.replaceAll(".*?%(.*)", "$1"))); 
		            if (sp_language2.getSelectedItem() == null) sp_language2.setSelection(0);
		            // Joins the stored line texts (column 2) with "\n" and no trailing newline, so
		            // rows "a", "b", "c" become "a\nb\nc". This matches the form the editor
		            // returns and lets lyricsOld.equals(lyrics) detect edits.
		            cursor = db.getLinesTextBySong(id);
		            StringBuilder sb = new StringBuilder();
		            if (cursor.moveToFirst()) {
		                while (!cursor.isAfterLast()) {
		                	if (!cursor.isLast()) sb.append(cursor.getString(2) + "\n");
		                	else sb.append(cursor.getString(2));
		                    cursor.moveToNext();
		                }
		            }
		    		if (lyrics == null) lyrics = ""; 
		    		lyrics = sb.toString();  
		    		// Snapshots of the loaded values. isChanged compares the form against them,
		    		// and writeSongToDB uses lyricsOld and songPathOld to decide what to rewrite.
		    		lyricsOld = lyrics;
		    		songPathOld = songPath;
		    		language1Old = sp_language1.getSelectedItem().toString();
		    		language2Old = sp_language2.getSelectedItem().toString();
		    		artistOld = et_artist.getText().toString();
		    		titleOld = et_song.getText().toString();
		        } 
	    		catch (Exception e) { e.printStackTrace(); }	    			     
	    	}
	    	else if (getIntent().getExtras().getString("idOffer") != null) {
	    		// Joint mode hides the second optional section and renumbers the remaining one
	    		// "2)".
	    		findViewById(R.id.ll_optional2).setVisibility(View.GONE);
	    		findViewById(R.id.divider2).setVisibility(View.GONE);
	    		TextView tv = (TextView)findViewById(R.id.tv_optional);
	    		tv.setText("2)");
	    		String artistTitle = getIntent().getExtras().getString("artist-title");
	    		// Splits "artist-title" at the first " - ": "Artist - Song - Live" gives artist
	    		// "Artist" and title "Song - Live".
	    		et_artist.setText(artistTitle.replaceFirst("(.*?) - .*", "$1"));
	    		et_song.setText(artistTitle.replaceFirst(".*? - (.*)", "$1"));
	    		lyrics = getIntent().getExtras().getString("lyrics");
	    		lyricsOld = lyrics;
	    		joint = true;  
	    		// The target folder is Joint/<nickname> under the root directory. If the nickname
	    		// resolves outside Joint, for example "../x", isInside rejects it and Joint itself
	    		// is used. mkdirs creates the folder when it is missing.
	    		File jointDir = new File(GetSome.getRootDirectory() + "/Joint");
	    		File f = new File(GetSome.getRootDirectory() + "/Joint/" + JointOffersActivity.lastExtras.getString("nickname"));  
	    		if (!isInside(jointDir, f)) f = jointDir;
	    		f.mkdirs();
	    		btn_playlist.setText(f.getAbsolutePath().replaceFirst(GetSome.getSDCard(), ""));
	    	}
	    }   
	    
	    btn_lyrics.setOnClickListener(new View.OnClickListener () {
	        public void onClick(View v) {
	        	// Opens the lyrics editor with the current lyrics, a search query of artist and
	        	// title joined by " /-\ ", the file path and the song id. The edited text returns
	        	// as request 1.
	        	if (!buttonPressed) {
	        		buttonPressed = true;
	        		if (lyricsEditEnabled) {
	        			Intent i = new Intent(v.getContext(), AddLyricsActivity.class);    
	        	        Bundle extras = new Bundle();
	        	        extras.putString("lyrics", lyrics);
	        	        extras.putString("query", et_artist.getText() + " /-\\ " + et_song.getText());
	        	        extras.putString("songpath", songPath);
	        	        if (getIntent().getExtras() != null) extras.putString("id_song", getIntent().getExtras().getString("id_song"));	         	        
	        	        i.putExtras(extras);
	        	        startActivityForResult(i, 1);
	        		}
	        		else {
	        			// When editing is blocked, the button only shows an information dialog;
	        			// buttonPressed stays set until onResume.
	        			Intent i = new Intent(AddSongActivity.this, OkDialogActivity.class);  
	        			Bundle extras = new Bundle();
	        			extras.putString("message", getResources().getString(R.string.you_cant_edit));	                       
	        			i.putExtras(extras);
	        			startActivity(i);
	        		}
	        	}
	        }
	  	});
	    
	    btn_file.setOnClickListener(new View.OnClickListener () {
	        public void onClick(View v) {
	        	if (!buttonPressed) {
	        		buttonPressed = true;
	        		// The file picker is limited to ".mp3"; the chosen path and name return as
	        		// request 2.
	        		Intent i = new Intent(getBaseContext(), FilepickerActivity.class);
	        		Bundle extras = new Bundle();
	                extras.putString("type", ".mp3");
	                i.putExtras(extras);
	                startActivityForResult(i, 2);
	        	}
	        }
	  	});

	    et_artist.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        }
	        public void beforeTextChanged(CharSequence s, int start, 
	            int count, int after) {
	        }
	        public void onTextChanged(CharSequence s, int start, 
	             int before, int count)
	        {	
	           // Save turns white (active) only when this field, the other field and the lyrics
	           // (ignoring newlines) are all non-empty, so lyrics made only of newlines count as
	           // empty. Emptying the field turns its label yellow and save grey.
	           if (s.length() != 0) {
	        	   tv_artist.setTextColor(0xFFffffff);
	        	   if (!(lyrics == null)) {
	        		   if (!lyrics.replace("\n", "").equals("") && !et_song.getText().toString().equals("")) btn_save.setTextColor(0xFFffffff);
	        	   }
	           }
	           else  {
	        	   tv_artist.setTextColor(0xFFfffc8b);
	        	   btn_save.setTextColor(0xFF5b5e60);
	           }
	        }
	    }); 
	    
	    et_song.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        }
	        public void beforeTextChanged(CharSequence s, int start, 
	            int count, int after) {
	        }
	        public void onTextChanged(CharSequence s, int start, 
	             int before, int count)
	        {	
	           // Same rule as the artist watcher, with the roles of the two fields swapped.
	           if (s.length() != 0) {
	        	   tv_title.setTextColor(0xFFffffff);
	        	   if (!(lyrics == null)) {
	        		   if (!lyrics.replace("\n", "").equals("") && !et_artist.getText().toString().equals("")) btn_save.setTextColor(0xFFffffff);
	        	   }
	           }
	           else  {
	        	   tv_title.setTextColor(0xFFfffc8b);
	        	   btn_save.setTextColor(0xFF5b5e60);
	           }
	        }
	    }); 
	    
	    btn_playlist.setOnClickListener(new View.OnClickListener () {
	        public void onClick(View v) {
	        	if (!buttonPressed) {
	        		buttonPressed = true;
	        		Intent i = new Intent(getBaseContext(), ChoosePlaylistActivity.class);
		            Bundle extras = new Bundle();
		            // Passes the full folder path by adding the SD card prefix back to the button
		            // text; the chosen folder returns as request 3.
		            extras.putString("dir", GetSome.getSDCard() + btn_playlist.getText().toString());
			        i.putExtras(extras);
		            startActivityForResult(i, 3);
	        	}
	          	
	        }
	    });	
	    
	    btn_cancel.setOnClickListener(new View.OnClickListener () {
	        public void onClick(View v) {
	        	// If anything differs from the starting state, DeleteActivity asks for
	        	// confirmation. Its answer arrives as CANCEL, and only RESULT_OK leads to
	        	// exitToRightActivity.
	        	if (isChanged()) {
	        		Intent i = new Intent(AddSongActivity.this, DeleteActivity.class);                      
		        	Bundle extras = new Bundle();
		        	extras.putString("qst", getResources().getString(R.string.are_you_sure_you_want_to_return));
			        extras.putString("btn", getResources().getString(R.string.returnn));
			        i.putExtras(extras);
			        startActivityForResult(i, CANCEL);
	        	}
	        	else exitToRightActivity();  
	        }
	    });     

	    btn_save.setOnClickListener(new View.OnClickListener () {
	        public void onClick(View v) {	        	
	        	// a white text colour marks the save button as active
	        	if (btn_save.getCurrentTextColor() == 0xFFffffff) {
	        		if (!buttonPressed) {
	        			buttonPressed = true;
		        		final CheckBox cb_google = (CheckBox)findViewById(R.id.cb_google_translate);
	        			// In edit mode a Google translation replaces the stored one, so the user
	        			// confirms first. The answer arrives as OVERWRITE_LYRICS: yes saves with
	        			// translation, any other result saves without.
	        			if (cb_google.isChecked()) {	        				
		        			if (edit) {
		        				Intent i = new Intent(AddSongActivity.this, DeleteActivity.class);                      
		        				Bundle extras = new Bundle();
		        				extras.putString("qst", getResources().getString(R.string.your_translation_will_be_overwritten));
		        				extras.putString("btn", getResources().getString(R.string.yes));
		        				extras.putString("btn_no", getResources().getString(R.string.no));
		        				i.putExtras(extras);
		        				startActivityForResult(i, OVERWRITE_LYRICS);        				
		        			}
		        			else new SaveSong(AddSongActivity.this, true).execute();      			
	        			}
	        			else new SaveSong(AddSongActivity.this, false).execute();		        			
	        		}
	        	}
	        	else if (btn_lyrics.getCurrentTextColor() == 0xFFfffc8b) {
	        		final LinearLayout ll_optional2 = (LinearLayout)findViewById(R.id.ll_optional2);
	        		ll_optional2.setBackgroundColor(Color.GRAY);
	        		ll_optional2.postDelayed(new Runnable() {

	        		    @Override
	        		    public void run() {
	        		    	ll_optional2.setBackgroundColor(Color.BLACK);
	        		    }
	        		}, 300);
	        	}
	        }
	    });     
	    
	    btn_karaoke.setOnClickListener(new View.OnClickListener () {
	        public void onClick(View v) {
	        	if (!buttonPressed) {
	        		buttonPressed = true;
		        	// Opens the karaoke editor for the song named by "id_song". It parses that
		        	// extra, so it relies on the activity having been opened in edit mode.
		        	int id = Integer.parseInt(getIntent().getExtras().getString("id_song"));
			        Intent i = new Intent(AddSongActivity.this, SingleActivity.class);      
			        Bundle extras = new Bundle();
		            extras.putString("id", Integer.toString(id));
		            extras.putString("editkaraoke", "true");
		            extras.putString("from_addsong", "true");
		            i.putExtras(extras);
		            startActivityForResult(i, 4);
	        	}
	        }
	    });  
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 // The Up arrow in the action bar behaves like the back key: it confirms when there are
		 // changes and otherwise leaves at once.
		 switch (item.getItemId()) {
		    case android.R.id.home:
		    	if (isChanged()) {
	        		Intent i = new Intent(AddSongActivity.this, DeleteActivity.class);                      
		        	Bundle extras = new Bundle();
		        	extras.putString("qst", getResources().getString(R.string.are_you_sure_you_want_to_return));
			        extras.putString("btn", getResources().getString(R.string.returnn));
			        i.putExtras(extras);
			        startActivityForResult(i, CANCEL);
	        	}
	        	else exitToRightActivity();  
		        break;
		    default:
		    	break;
		 }
		return true;
	 } 
	
	/**
	 * Runs the save off the UI thread behind a progress dialog that cannot be cancelled.
	 * doInBackground returns false when writeSongToDB failed; onPostExecute then says so and
	 * stays on the form, else it navigates away.
	 */
	class SaveSong extends AsyncTask<String, String, Boolean> {
	    private ProgressDialog dialog;
	    private boolean googleTranslate;
	    private long idSong;

	    SaveSong(Activity activity, boolean googleTranslate) {
	        dialog = new ProgressDialog(activity);
	        dialog.setCancelable(false);
	        this.googleTranslate = googleTranslate;
	    }

	    @Override
		protected void onPreExecute() {
	    	dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.show();
		}	

		@Override
		protected Boolean doInBackground(String... args) {
			// The translation is fetched first so that writeSongToDB can store it together with
			// the lines.
			if (googleTranslate) translateLyrics();
			idSong = writeSongToDB();
			return idSong != -1;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {    	
			if (dialog.isShowing()) dialog.dismiss();  
			if (!success) {
				Toast.makeText(AddSongActivity.this, R.string.unable_to_move_files, Toast.LENGTH_LONG).show();
				buttonPressed = false;
				return;
			}
			// An empty translation after one was requested means translateLyrics got nothing back
			// (blank artist or title, a failed request, or an empty reply), and a toast tells the
			// user.
			if (googleTranslate && lyricsTranslation.equals("")) Toast.makeText(AddSongActivity.this, R.string.check_your_connection, Toast.LENGTH_LONG).show();
			// Outside joint mode, the screen goes back to where "previous_activity" says it came
			// from. The playlist screen gets the original extras plus the chosen folder as
			// "directory"; SingleActivity gets the new song id when one was inserted.
			if (!joint) {
				Intent i = null;
				if (getIntent().getExtras().getString("previous_activity").equals("playlist")) {
					i = new Intent(getBaseContext(), PlaylistActivity.class);
		            Bundle extras = getIntent().getExtras();
		            Button btn_playlist = (Button)findViewById(R.id.btn_playlist);
		            extras.putString("directory", GetSome.getSDCard() + btn_playlist.getText().toString());
			        i.putExtras(extras);
				}
		        else if (getIntent().getExtras().getString("previous_activity").equals("single")) {
		        	i = new Intent(getBaseContext(), SingleActivity.class); 
		        	if (newSongId != -1) {
		        		Bundle extras = new Bundle();
		        		extras.putString("id", Long.toString(newSongId));
		        		i.putExtras(extras);
		        	}
		        }
		        startActivity(i);
		        finish();				
			}
			else { 
				// In joint mode, SingleActivity opens on the saved song, with the offer id and
				// host from the intent.
				Intent i = new Intent(AddSongActivity.this, SingleActivity.class);    
				Bundle extras = new Bundle();
	            extras.putString("id", Long.toString(idSong));
	            extras.putString("joint", "true");
	            extras.putString("idoffer", getIntent().getExtras().getString("idOffer"));
	            extras.putString("host", getIntent().getExtras().getString("host"));
	            i.putExtras(extras);	            
				startActivity(i);
		        finish();		
			}
		}
	}
		
	private long writeSongToDB() {
		final Button btn_playlist = (Button)findViewById(R.id.btn_playlist);
		final EditText et_artist = (EditText)findViewById(R.id.et_artist);
	    final EditText et_song = (EditText)findViewById(R.id.et_song);
	    final Spinner sp_language1 = (Spinner)findViewById(R.id.sp_language1);
	    final Spinner sp_language2 = (Spinner)findViewById(R.id.sp_language2);
		// Languages are stored as one string joined by "%", for example "A%B", which onCreate
		// splits apart again.
		String languages = sp_language1.getSelectedItem() + "%" + sp_language2.getSelectedItem();
	    String artist = et_artist.getText().toString().trim();
	    String title = et_song.getText().toString().trim();	   
	    DBAdapter db = DBAdapter.getInstance(AddSongActivity.this);
	    File f1,f2;
	    String innerPath;
	    long id = -1;
	    try {
	    	f1 = new File(songPath);
	    	// The target is "<folder>/<artist> - <title>.mp3". An artist or title containing "/"
	    	// or ".." that would leave the folder makes isInside fail. The thrown exception is
	    	// caught at the end, nothing is written, and -1 is returned, as for any failed step.
	    	innerPath = GetSome.getSDCard() + btn_playlist.getText().toString() + "/" + artist + " - " + title + ".mp3";
	    	if (!isInside(new File(GetSome.getSDCard() + btn_playlist.getText().toString()), new File(innerPath))) {
	    		throw new IllegalArgumentException(innerPath);
	    	}
	    	// Finds a free name by adding a counter before ".mp3". With "X - Y.mp3" taken, the
	    	// next try is "X - Y(1).mp3"; if that is taken too, the next is "X - Y(1)(2).mp3",
	    	// because each step builds on the previous try. In an edit the song's own file counts as
	    	// free: a new file replaces it, and a rename never lands on another song's file.
	    	int k = 0;
	        f2 = new File(innerPath);
	        while (f2.exists() && !f2.getAbsolutePath().equals(songPathOld)) {
	        	k++;
	        	innerPath = innerPath.substring(0, innerPath.length() - 4) + "(" + k + ").mp3";
	        	f2 = new File(innerPath);
	        }  
	    	if (!edit) {
		        String language1 = languages.replaceAll("(.*?)%.*", "$1");
            	String language2 = languages.replaceAll(".*?%(.*)", "$1");       	
            	// Remembers this folder and language pair as the defaults onCreate will show next
            	// time.
            	SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
    			editor.putString("path", GetSome.getSDCard() + btn_playlist.getText().toString());
    			editor.putString("language1", language1);
    			editor.putString("language2", language2);
    			editor.commit();        	        	    
		        String idOffer = "";					        
		        if (!f2.exists()) FileUtils.copyFile(f1, f2);  //универсальное копирование!
		        //start sync
		        String sync = "false";		        
		        // Joint songs store the offer id wrapped in commas, such as ",12,". They are also
		        // added to the shared joint list through AddToJointSongList and are marked sync
		        // "true".
		        if (joint) {
		        	idOffer = "," + getIntent().getExtras().getString("idOffer") + ",";	        	
		        	new AddToJointSongList(JointActivity.me.getId(), artist + " - " + title, language1, language2, this, true).execute();	        	 
		        	sync = "true";
		        }
		        //end sync
		        id = db.insertSong(innerPath, title, artist, idOffer, languages, sync);
		        newSongId = id; 
		        // Pairs lyric and translation lines by index and numbers them from 0. With 3 lyric
		        // lines and 2 translation lines, the third line gets "" as its translation.
		        List <String> lines = Arrays.asList(lyrics.split(System.getProperty("line.separator")));
		        List <String> linesTranslation = Arrays.asList(lyricsTranslation.split(System.getProperty("line.separator")));
		        int lineNumber = 0;
		        for (int i = 0; i < lines.size(); i++) {
		        	String s = linesTranslation.size() <= i ? "" : linesTranslation.get(i);
		        	db.insertLine(id, lines.get(i).trim(), s, lineNumber);
		        	lineNumber++;   
		        }	      
	    	}
	    	else {
	    		// Edit path: the song row already exists, and only what changed since onCreate's
	    		// snapshots is rewritten.
	    		id = Long.parseLong(getIntent().getExtras().getString("id_song"));
	    		// The file is moved first, so that a failed move leaves the stored lines as they were.
	    		// A new file was chosen. The old file is deleted before the copy. The song path is
	    		// then updated and updateToNullKaraoke is called for the song.
	    		if (!songPathOld.equals(songPath)) {			    
			        File f = new File(songPathOld);
			        f.delete();
			        FileUtils.copyFile(f1, f2); 
			        db.updateSongPath(id, innerPath);
			        db.updateToNullKaraoke(id);
	    		}
	    		else if (!songPath.equals(innerPath)) {
	    			if (!f1.renameTo(f2)) throw new IOException(innerPath);
	    			db.updateSongPath(id, innerPath);		    			
	    		}
	    		if (!lyricsOld.equals(lyrics)) {
	    			// If any entry of lineNumbersList is non-negative, at least one new line maps
	    			// to a stored line. refreshLines then keeps the stored timings; otherwise
	    			// rewriteLines replaces every line with zero timings.
	    			boolean refresh = false;
	        		for (Integer integer : HandwriteActivity.lineNumbersList) {
	        			if (integer >= 0) {
	        				refresh = true;
	        				break;
	        			}
	        		}       			
	        		if (refresh)refreshLines(id);	
	        		else rewriteLines(id);
	    		}
	    		if (!lyricsTranslation.equals("")) {
	    			rewriteTranslation(id);
	    		}
	    		db.updateSongArtistTitleLanguages(id, artist, title, languages);  
	    	}	     
	    }
	    catch (Exception e) { e.printStackTrace(); id = -1; }
	    return id;
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links before the prefix test. Adding a
	 * separator stops sibling names from matching: for base "/sd/Music", "/sd/Music/a.mp3" passes,
	 * but "/sd/Music2/a.mp3" and "/sd/Music/../a.mp3" fail. An IOException counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		catch (IOException e) { 
			e.printStackTrace(); 
			return false;
		}
	}
	
	/**
	 * Updates stored lines in place after an edit. It uses HandwriteActivity.lineNumbersList,
	 * where index i is a line's position in the new lyrics and the value is the stored line number
	 * it came from, or negative for an added line. The first pass renumbers kept lines and deletes
	 * dropped ones. The second pass updates changed texts and inserts added lines, with karaoke
	 * times split off a neighbouring kept line.
	 */
	private void refreshLines(long id) {
		List <Integer> lineNumbers = HandwriteActivity.lineNumbersList;
		List <String> oldLines = new ArrayList <String>();
        for (String s : Arrays.asList(lyricsOld.split(System.getProperty("line.separator")))) oldLines.add(s.trim());
        List <String> newLines = new ArrayList <String>();
        for (String s : Arrays.asList(lyrics.split(System.getProperty("line.separator")))) newLines.add(s.trim());
    	DBAdapter db = DBAdapter.getInstance(AddSongActivity.this);
        try {
    		Cursor cursor = db.getLinesTextBySong(id);
    		long lastUpdatedLineId = -1;	
    		// Column 4 is the stored line number. A kept line is renumbered to its new position. A
    		// dropped line loses its words and the line itself, and the last kept line before it
    		// gets its karaoke finish (column 2 of getLineKaraoke), so no stretch of time is left
    		// unassigned.
    		while (!cursor.isAfterLast()) {
    			if (lineNumbers.contains(cursor.getInt(4))) {
    				db.updateLineNumber(cursor.getLong(0), lineNumbers.indexOf(cursor.getInt(4)));
    				lastUpdatedLineId = cursor.getLong(0);
    			}
    			else {		
    				db.deleteWordsByLine(cursor.getLong(0));
    				if (lastUpdatedLineId != -1) {
    					Cursor cursor1 = db.getLineKaraoke(cursor.getLong(0));
    		    		cursor1.moveToFirst();
    					db.updateLineKaraokeFinish(lastUpdatedLineId, cursor1.getInt(2));
    					cursor1.close();
    				}
    				db.deleteLine(cursor.getLong(0));
    			}
    			cursor.moveToNext();
            }
    		cursor.close();
		 	for (int i = 0; i < lineNumbers.size(); i++) {
            	if (lineNumbers.get(i) < 0) {
            		// new lines before the first kept line share the time up to its start
            		int j, k;
		 			// j stops at the first kept line and k counts empty added lines before it.
		 			// Empty lines take no time, so only the j-k non-empty ones share the interval.
		 			for (j = 0, k = 0; j < lineNumbers.size(); j++) {
		 				if (lineNumbers.get(j) < 0) {
		 					if (newLines.get(j).equals("")) k++;
		 				}
		 				else break;
		 			}		 				
		 			cursor = db.getLineBySongAndNumber(id, j);
		 			int karaokeStart = 0, karaokeFinish;
		 			if (lineNumbers.get(j) == 0) {
			            karaokeFinish = cursor.getInt(6) - (cursor.getInt(6) - cursor.getInt(5)) / (j + 1 - k);
			            db.updateLineKaraoke(cursor.getLong(0), cursor.getInt(6), karaokeFinish);
			        }
		 			else karaokeFinish = cursor.getInt(5);			 	
			        int step = (karaokeFinish - karaokeStart) / (j - k);				        	
	   				for (int l = 0; l < j; l++) {
	   					if (!newLines.get(l).equals("")) {
	   						int karaokeStartNew = karaokeStart;
	   						karaokeStart += step;
	   						db.insertLine(id, newLines.get(l), "", l, karaokeStartNew, karaokeStart);
	   					}
	   					else db.insertLine(id, "", "", l, 0, 0);
	   				}		  				
	   				// Skips the lines just handled; the loop's increment resumes at the first kept
	   				// line j.
	   				i = j - 1;
            	}
            	else {            		
            		// A kept line whose text changed gets the new text. A line emptied this way
            		// also has its karaoke times set to 0, like the empty lines inserted
            		// elsewhere.
            		if (!newLines.get(i).equals(oldLines.get(lineNumbers.get(i)))) {
            			cursor = db.getLineBySongAndNumber(id, i);
            			if (!newLines.get(i).equals("")) db.updateLineOriginal(cursor.getLong(0), newLines.get(i));
            			else {
            				db.updateLineOriginal(cursor.getLong(0), "");
            				db.updateLineKaraoke(cursor.getLong(0), 0, 0);
            			}
            		}
            		// new lines after a kept line split its time with it
            		if (i < lineNumbers.size() - 1 && lineNumbers.get(i + 1) < 0 ||
            				i < lineNumbers.size() - 2 && lineNumbers.get(i + 2) < 0 && newLines.get(i + 1).equals("")) { 
     	 				int j, k;
     	 				for (j = i + 1, k = 0; j < lineNumbers.size(); j++) {
     	 					if (lineNumbers.get(j) < 0 || newLines.get(j).equals("")) {
     	 						if (newLines.get(j).equals("")) k++;
     	 					}
     	 					else break;
     	 				}
     	 				cursor = db.getLineBySongAndNumber(id, i);
     	 				int karaokeStart = cursor.getInt(5);
     	 				int karaokeFinish = cursor.getInt(6);
     	 				// Example: kept line i=2 with 4000..7000 followed by two added non-empty
     	 				// lines: j=5, k=0, step = 3000/3 = 1000. The kept line ends up with
     	 				// 4000..5000 and the added lines get 5000..6000 and 6000..7000.
     	 				int step = (karaokeFinish - karaokeStart) / (j - i - k);				        	
     	 				db.updateLineKaraoke(cursor.getLong(0), karaokeStart + step, karaokeStart);
     	 				karaokeStart += step;
    	   				for (int l = i + 1; l < j; l++) {
    	   					if (!newLines.get(l).equals("")) {
    	   						int karaokeStartNew = karaokeStart;
    	   						karaokeStart += step;
    	   						db.insertLine(id, newLines.get(l), "", l, karaokeStartNew, karaokeStart);
    	   					}
    	   					else if (lineNumbers.get(l) < 0) db.insertLine(id, "", "", l, 0, 0); 	   					
    	   				}
    	   				i = j - 1;
            		}
            	}
            }
        }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Deletes every stored line of the song together with its words. It then inserts the current
	 * lyrics line by line, trimmed, numbered from 0 and with zero karaoke times.
	 */
	private void rewriteLines(long id) {
		DBAdapter db = DBAdapter.getInstance(AddSongActivity.this);
	    try {
	    	Cursor cursor = db.getLinesKaraokeBySong(id);
			cursor.moveToFirst();
	    	while (!cursor.isAfterLast()) {
	    		long lineId = cursor.getLong(0);
	    		db.deleteWordsByLine(lineId);
				db.deleteLine(lineId);
	            cursor.moveToNext();
	        }		        
	        int i = 0;
	        for (String s : Arrays.asList(lyrics.split(System.getProperty("line.separator")))) {
	        	db.insertLine(id, s.trim(), "", i, 0, 0);	
	        	i++;
	        }		        
	    }
	    catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Gives the i-th stored row, in cursor order, the i-th line of the fetched translation.
	 */
	private void rewriteTranslation(long id) {
		DBAdapter db = DBAdapter.getInstance(AddSongActivity.this);
		try {
			Cursor cursor = db.getLinesTextBySong(id);     		    	
            cursor.moveToFirst();         
            List <String> linesTranslation = Arrays.asList(lyricsTranslation.split(System.getProperty("line.separator")));
            Log.d("OLOLO", "!" + lyricsTranslation + "!");
            int i = 0;
            while (!cursor.isAfterLast()) {		      
                db.updateLineTranslation(cursor.getLong(0), linesTranslation.get(i));
                cursor.moveToNext();
                i++;
            }	
		}		
	    catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Prefers the artist and title stored by HandwriteActivity's autosearch and falls back to the
	 * form fields. Both must be non-empty, or lyricsTranslation stays unchanged. The lyrics go in
	 * the POST body as UTF-8, the language names are converted to English, and the UTF-8 reply
	 * body becomes the translation text.
	 */
	private void translateLyrics() {
		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
    	String artist = HandwriteActivity.autosearchArtist;
    	if (artist.equals("")) {
	        final EditText et_artist = (EditText)findViewById(R.id.et_artist);
	        artist = et_artist.getText().toString(); 
    	}
        String title = HandwriteActivity.autosearchTitle;
        if (title.equals("")) {
        	final EditText et_song = (EditText)findViewById(R.id.et_song);
        	title = et_song.getText().toString();
        }
        if (!artist.equals("") && !title.equals("")) {
        	final Spinner sp_language1 = (Spinner)findViewById(R.id.sp_language1);
        	final Spinner sp_language2 = (Spinner)findViewById(R.id.sp_language2);
            String language1 = sp_language1.getSelectedItem().toString();
            String language2 = sp_language2.getSelectedItem().toString();
            language1 = MyProfileActivity.translateStringToEnglish(language1, "language", MyProfileActivity.LANGUAGES_AMOUNT, this);
            language2 = MyProfileActivity.translateStringToEnglish(language2, "language", MyProfileActivity.LANGUAGES_AMOUNT, this);
            HttpPost httppost = new HttpPost("http://lyrics-server.example/translate_lyrics?artist=" + MyProfileActivity.normalize(artist) + "&title=" + MyProfileActivity.normalize(title) + "&cash=" + HandwriteActivity.autosearchLyricsNotChanged + "&lang1=" + MyProfileActivity.normalize(language1) + "&lang2=" + MyProfileActivity.normalize(language2));
            try {
            	httppost.setEntity(new StringEntity(lyrics, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                lyricsTranslation = EntityUtils.toString(response.getEntity(), "UTF-8");	                
            } 
            catch (Exception e) { e.printStackTrace(); }
        }        
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);     
	    // Requests 1, 2, 3 and CANCEL are handled only on RESULT_OK; OVERWRITE_LYRICS below is
	    // handled for any result code.
	    if(resultCode == RESULT_OK) {  	
	    	final Button btn_save = (Button)findViewById(R.id.btn_save);
	    	final Button btn_lyrics = (Button)findViewById(R.id.btn_lyrics);
	    	Button btn_file = (Button)findViewById(R.id.btn_song_file);
	    	Button btn_karaoke = (Button)findViewById(R.id.btn_karaoke);
	        TextView tv_filename = (TextView)findViewById(R.id.tv_filename);
	        TextView tv_bracket1 = (TextView)findViewById(R.id.tv_bracket1);
	        TextView tv_artist = (TextView)findViewById(R.id.tv_artist);
	        TextView tv_title = (TextView)findViewById(R.id.tv_title);
	        RelativeLayout rl_artist = (RelativeLayout)findViewById(R.id.rl_artist);
	        RelativeLayout rl_title = (RelativeLayout)findViewById(R.id.rl_title);
	        RelativeLayout rl_playlist = (RelativeLayout)findViewById(R.id.rl_playlist);
	        LinearLayout ll_language = (LinearLayout)findViewById(R.id.ll_language);
	        TextView tv_direction = (TextView)findViewById(R.id.tv_direction);	 
	        EditText et_artist = (EditText)findViewById(R.id.et_artist);
		    EditText et_song = (EditText)findViewById(R.id.et_song);
		    Spinner sp_language1 = (Spinner)findViewById(R.id.sp_language1);
		    Spinner sp_language2 = (Spinner)findViewById(R.id.sp_language2);
			Button btn_playlist = (Button)findViewById(R.id.btn_playlist);
			TextView tv_bracket2 = (TextView)findViewById(R.id.tv_bracket2);
		    TextView tv_bracket3 = (TextView)findViewById(R.id.tv_optional);
	        if(requestCode == 1) {  
	        	lyrics = data.getExtras().getString("lyrics");
	        	// Null lyrics, or lyrics made only of newlines, put the lyrics button back to
	        	// "add" and make save inactive.
	        	if (lyrics == null || lyrics.replace("\n", "").equals("")) {
	        		btn_save.setTextColor(0xFF5b5e60);
	        		btn_lyrics.setText(Html.fromHtml(getResources().getString(R.string.add_lyrics) + " <sup>*</sup>"));
	        	}
	        	else {
	        		if(!et_artist.getText().toString().equals("") && !et_song.getText().toString().equals("")) {
	        			btn_save.setTextColor(0xFFffffff);
	        		}
	        		btn_lyrics.setText(getResources().getString(R.string.edit_lyrics_max));
	        		// Lyrics that now differ from the stored ones disable and grey out the karaoke
	        		// button.
	        		if (lyricsOld != null && !lyricsOld.equals(lyrics)) {
	        			btn_karaoke.setEnabled(false);
	        			btn_karaoke.setTextColor(0xFF4e4f4f);
	        		}
	        		btn_lyrics.setTextColor(0xFFffffff);
	        		btn_lyrics.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_lyrics, 0, 0, 0);
	        		tv_bracket2.setTextColor(0xFFffffff);
	        		tv_direction.setTextColor(0xFFfffc8b);
	        		tv_bracket3.setTextColor(0xFFfffc8b);
	        	}             
	        }
	        if(requestCode == 2) {   
	        	songPath = data.getExtras().getString("path");
	        	String artist = "";
	            String title = "";
	            String name = "";
	        	// Artist and title are guessed only while no lyrics have been set, so fields
	        	// filled through the lyrics step are not overwritten.
	        	if (lyrics == null) {	        		
	        		Tag tag = null;
	        		try {
	                    AudioFile f = AudioFileIO.read(new File(songPath));
	                    tag = f.getTag();
	                }
	                catch (Exception e) { e.printStackTrace(); }
	        		// Tags are used only when both artist and title contain something other than
	        		// spaces; otherwise the file name is parsed.
	        		if (tag != null && !tag.getFirst(FieldKey.ARTIST).replace(" ", "").equals("") && !tag.getFirst(FieldKey.TITLE).replace(" ", "").equals("")) {
	        			artist = tag.getFirst(FieldKey.ARTIST);
	        			title = tag.getFirst(FieldKey.TITLE);
	        		}
	        		else {
	        			// guess artist and title from the file name
	        			name = (new File(songPath)).getName();
	        			// Example: "01_queen-bohemian_rhapsody.mp3" loses its leading non-letters,
	        			// giving "queen-bohemian_rhapsody.mp3", which has one "-" and one "_".
	        			// After the extension is removed, the one-dash rule turns "_" into spaces
	        			// and splits at "-", and capitalizing gives "Queen" and "Bohemian
	        			// Rhapsody".
	        			name = name.replaceAll("^[^A-Za-z]*", "");
	        			int dashCount = 0;
	        			int underscoreCount = 0;
	        			for (char c : name.toCharArray()) {
	        				if (c == '-') dashCount++;
	        				else if (c == '_') underscoreCount++;
	        			}
	        			name = name.replace(".mp3", "");
	        			name = name.replace(".MP3", "");
	        			name = name.replace(".Mp3", "");
	        			name = name.replace(".mpga", "");
	        			// Exactly one "-" splits there, otherwise exactly one "_" splits there. In
	        			// any other case underscores become spaces and artist and title stay
	        			// empty.
	        			if (dashCount == 1) {
	        				name = name.replace("_", " ");
		        			artist = name.split("-")[0];
		        			title = name.split("-")[1];
		        		}
		        		else if (underscoreCount == 1) {
		        			artist = name.split("_")[0];
		        			title = name.split("_")[1];
		        		}
		        		else name = name.replace("_", " ");
	        			artist = WordUtils.capitalize(artist);
	        			title = WordUtils.capitalize(title);
	        		}
	        		// When nothing could be split, the cleaned file name becomes the title; runs
	        		// of spaces are then collapsed.
	        		if (artist.equals("") && title.equals("")) title = name;
	        		artist = artist.trim().replaceAll("\\s+"," ");
	        		title = title.trim().replaceAll("\\s+"," ");        		
	        		if (!artist.replaceAll("\\s+","").equals("")) {
	        			et_artist.setText(artist);
	        			tv_artist.setTextColor(0xFFffffff);
	        		}
	        		else {
	        			et_artist.setText("");
	        			tv_artist.setTextColor(0xFFfffc8b);
	        		}
	        		if (!title.replaceAll("\\s+","").equals("")) {
	        			et_song.setText(title);
	        			tv_title.setTextColor(0xFFffffff);
	        		}
	        		else {
	        			et_song.setText("");
	        			tv_title.setTextColor(0xFFfffc8b);
	        		}
	        	}     	
	        	// In joint mode artist, title and lyrics already came from the offer, so save
	        	// becomes active as soon as a file is chosen.
	        	if (joint) {
	        		btn_save.setTextColor(0xFFffffff);
	        		btn_file.setText(getResources().getString(R.string.replace_song_file));
	        		btn_file.setTextColor(0xFFffffff);
	        		btn_file.setCompoundDrawablesWithIntrinsicBounds(R.drawable.noteedit, 0, 0, 0);
	        		tv_bracket1.setTextColor(0xFFffffff);
	        		String filename = data.getExtras().getString("name");
	        		tv_filename.setText(filename);
	        		tv_filename.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	        		tv_direction.setTextColor(0xFFfffc8b);
	        		tv_bracket3.setTextColor(0xFFfffc8b);
		        }
	        	// A chosen file enables the whole form and shows the picked file name. In edit
	        	// mode save becomes active at once; with no lyrics yet, the lyrics button and any
	        	// empty field labels turn yellow to mark them as required.
	        	if (songPath != null) {
	        		btn_lyrics.setEnabled(true);
	        		btn_lyrics.setAlpha(1.0f);
	        		rl_artist.setAlpha(1.0f);
	        		et_artist.setEnabled(true);
	        		rl_title.setAlpha(1.0f);
	        		et_song.setEnabled(true);
	        		rl_playlist.setAlpha(1.0f);
	        		btn_playlist.setEnabled(true);
	        		btn_playlist.setAlpha(1.0f);
	        		ll_language.setAlpha(1.0f);
	        		tv_direction.setAlpha(1.0f);
	        		sp_language1.setEnabled(true);
	        		sp_language2.setEnabled(true);
	        		tv_bracket2.setAlpha(1.0f);
	        		tv_bracket3.setAlpha(1.0f);
	        		btn_file.setText(getResources().getString(R.string.replace_song_file));
	        		btn_file.setTextColor(0xFFffffff);
	        		tv_bracket1.setTextColor(0xFFffffff);
	        		btn_file.setCompoundDrawablesWithIntrinsicBounds(R.drawable.noteedit, 0, 0, 0);
	        		String filename = data.getExtras().getString("name");
	        		tv_filename.setText(filename); 
	        		tv_filename.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	        		if (edit) btn_save.setTextColor(0xFFffffff);
	        		else if (lyrics == null) {
	        			btn_lyrics.setTextColor(0xFFfffc8b);
	        			btn_lyrics.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_lyrics_yellow, 0, 0, 0);
	        			tv_bracket2.setTextColor(0xFFfffc8b);
	        			if(et_artist.getText().toString().equals("")) tv_artist.setTextColor(0xFFfffc8b);
	        			if(et_song.getText().toString().equals("")) tv_title.setTextColor(0xFFfffc8b);
	        		}
	        	}  
	        }
	        if(requestCode == 3) {     
	        	String dir = data.getExtras().getString("dir");
	        	// The folder is shown without the SD card prefix, the same way onCreate shows it.
	        	btn_playlist.setText(dir.replaceFirst(GetSome.getSDCard(), ""));	        		        	
	        }
	        if(requestCode == CANCEL) {     
	        	exitToRightActivity();
	        }
	    }		
	    if(requestCode == OVERWRITE_LYRICS) {
	    	// The OVERWRITE_LYRICS answer picks whether SaveSong fetches a translation; saving
	    	// happens either way.
	    	if (resultCode == RESULT_OK) new SaveSong(AddSongActivity.this, true).execute();
	    	else new SaveSong(AddSongActivity.this, false).execute();
	    }
	}
	
	@Override
    public void onBackPressed() {
		// Back follows the same rule as the cancel button: it confirms when there are changes and
		// otherwise leaves at once.
		if (isChanged()) {
    		Intent i = new Intent(AddSongActivity.this, DeleteActivity.class);                      
        	Bundle extras = new Bundle();
        	extras.putString("qst", getResources().getString(R.string.are_you_sure_you_want_to_return));
	        extras.putString("btn", getResources().getString(R.string.returnn));
	        i.putExtras(extras);
	        startActivityForResult(i, CANCEL);
    	}
    	else exitToRightActivity();
    }   
	
	private boolean isChanged() {
		EditText et_artist = (EditText)findViewById(R.id.et_artist);
		EditText et_song = (EditText)findViewById(R.id.et_song);
		Spinner sp_language1 = (Spinner)findViewById(R.id.sp_language1);
	    Spinner sp_language2 = (Spinner)findViewById(R.id.sp_language2);
	    boolean changed = true;
		// For a new song, the form counts as unchanged only while artist and title are empty and
		// no file was chosen. In edit mode, every field and the lyrics and path must equal their
		// onCreate snapshots.
		if (getIntent().getExtras() == null || getIntent().getExtras().getString("id_song") == null) {
			if (et_artist.getText().toString().equals("") && et_song.getText().toString().equals("") && songPath == null) changed = false;
		}
		else if (artistOld.equals(et_artist.getText().toString()) && titleOld.equals(et_song.getText().toString()) && language1Old.equals(sp_language1.getSelectedItem().toString()) && language2Old.equals(sp_language2.getSelectedItem().toString()) && lyricsOld.equals(lyrics) && songPathOld.equals(songPath)) changed = false;
		return changed;
	}
	
	private void exitToRightActivity() {
		// Goes back to the screen named by "previous_activity". The playlist screen gets the
		// original extras back, and the offers screen gets JointOffersActivity.lastExtras.
		// buttonPressed stops this from running twice.
		if (!buttonPressed) {
			buttonPressed = true;
			Intent i = null;
			if (getIntent().getExtras().getString("previous_activity").equals("playlist")) {
				i = new Intent(this, PlaylistActivity.class);
	            i.putExtras(getIntent().getExtras());
			}
	        else if (getIntent().getExtras().getString("previous_activity").equals("single")) i = new Intent(this, SingleActivity.class);
	        else if (getIntent().getExtras().getString("previous_activity").equals("offers")) {
	        	i = new Intent(this, JointOffersActivity.class); 
	        	i.putExtras(JointOffersActivity.lastExtras);
	        }
	        startActivity(i);
	        finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the HandwriteActivity state this screen read (line mapping and autosearch
		// values), so a later edit does not reuse it.
		if (HandwriteActivity.lineNumbersList != null) {
			HandwriteActivity.lineNumbersList = null;
			HandwriteActivity.autosearchLyricsNotChanged = false;
    		HandwriteActivity.autosearchArtist = "";
    		HandwriteActivity.autosearchTitle = "";
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Returning to this screen, for example from a child activity, allows guarded buttons to
		// be used again.
		buttonPressed = false;
	}
}
