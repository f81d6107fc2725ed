/*
 * Shows the chat thread for one joint offer between the signed-in user and one buddy, next to a
 * page listing the user's buddies, with a two-tab strip kept in step with a two-page ViewPager.
 * Messages live in the static history map keyed by offer id, so a later instance replays them and
 * then asks the server only for new events. Network work runs in the inner AsyncTasks (send, first
 * load, periodic refresh, paging back, lyrics download), and each one's onPostExecute renders
 * results through putMessage. A Timer started in onResume and cancelled in onPause triggers a
 * refresh every ten seconds while the screen is visible.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.adapters.SamplePageAdapter;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.asynctasks.LoadAvatar;
import com.talmevan.musicenglish.asynctasks.RemoveBuddies;
import com.talmevan.musicenglish.helpers.CustomMultipartEntity;
import com.talmevan.musicenglish.helpers.GTalkService;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.JointChatHistoryUnit;
import com.talmevan.musicenglish.helpers.JointOffersHistory;
import com.talmevan.musicenglish.helpers.MyScrollView;
import com.talmevan.musicenglish.helpers.UniversalListItem;
import com.talmevan.musicenglish.jsonhelpers.Event;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class JointOffersActivity extends Activity {

	/**
	 * All three ids are parsed from the launching intent's string extras in onCreate: hisId from
	 * id1, myId from id2 and idOffer from id_offer.
	 */
	private long myId, idOffer, hisId;
	private View tab_offers;
	/**
	 * Static so it outlives this instance; the profile-opening handlers write a "page" entry into
	 * it before finishing, so a later screen can bring the user back to the right tab.
	 */
	public static Bundle lastExtras=null;
	/**
	 * Field initializers run before onCreate, so this starts from myId's default of 0. putMessage
	 * updates it after each row to choose the gap above the next one.
	 */
	private long previousId=myId;
	/**
	 * Set in onActivityResult to the folder chosen for a downloaded attachment, with a trailing
	 * slash.
	 */
	public static String lastDownloadPath=null;
	/**
	 * Chat cache per offer id, shared by every instance of this activity for the life of the
	 * process; units run from oldest to newest because older pages are inserted at index 0.
	 */
	public static Map<Long, JointOffersHistory> history = new HashMap<Long, JointOffersHistory>();
	private String hisAvatar=null;
	/**
	 * Index of the ViewPager page last selected (0 for the chat, 1 for buddies). The tab listener
	 * uses it to avoid moving the pager when the pager itself caused the tab change.
	 */
	private int currentPage=0;
	/**
	 * Non-null only while a file picked for attachment is waiting to be sent; the send button
	 * accepts an otherwise blank message while it is set.
	 */
	private String blobFilePath=null;
	/**
	 * Null until onCreateOptionsMenu runs, so refresh tasks started earlier get a null view and
	 * skip the spinner.
	 */
	private ImageView refreshImageView=null;
	/**
	 * Created in onResume, and by LoadMessages only when none exists yet; onPause cancels it.
	 */
	private Timer timer;
	/**
	 * Set by the LoadOldMessages constructor and cleared in its onPostExecute, so repeated clicks
	 * cannot start overlapping page loads.
	 */
	private boolean loadingOldMessages=false;
	private final static int ADD_ATTACHMENT=1;
	/**
	 * Id of the song already stored for this offer, read from the local database; when set, the
	 * translation button opens that song instead of downloading lyrics.
	 */
	private String alreadyAcceptedId=null;
	/**
	 * Date of the oldest message shown, passed as the date bound when asking for older messages; 0
	 * means none has been seen yet.
	 */
	private long firstMsgDate=0;
	
	/**
	 * Builds both pages, wires every listener, reads the intent extras, fills the chat from cache
	 * or server, and syncs tabs with pages. The intent must carry id1, id2, id_offer and hostId as
	 * decimal strings, or parseLong throws.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jointoffers);
		
		// Restored after the process was killed: restart from the start screen
		if (savedInstanceState!=null && savedInstanceState.getString("exit")!=null)
		{
			Intent i = new Intent(JointOffersActivity.this, StartActivity.class);
    		startActivity(i);
    		finish();
		}
		else
		{
			// Home-as-up is handled in onOptionsItemSelected, which returns to JointActivity.
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			LayoutInflater inflater = getLayoutInflater();
			View tab_buddies = inflater.inflate(R.layout.tab_buddies, null);
			tab_offers = inflater.inflate(R.layout.tab_offers, null);
			final Button btn_send = (Button) tab_offers.findViewById(R.id.btn_send);
			Button btn_attach = (Button) tab_offers.findViewById(R.id.btn_attach);
			Button btn_translation = (Button) tab_offers.findViewById(R.id.btn_translation);
			final EditText et_message = (EditText) tab_offers.findViewById(R.id.et_message);
			final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
			
			final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
			Button btn_load_prev = (Button) tab_offers.findViewById(R.id.btn_load_prev);
			
			// Both tabs point at a dummy view; the visible content comes from the ViewPager, and
			// the tabs act only as a page switcher.
			tabHost.setup();
			TabSpec spec1=tabHost.newTabSpec("Tab 1");
		    spec1.setIndicator(getResources().getString(R.string.events));
		    spec1.setContent(R.id.dummy);
		    tabHost.addTab(spec1);
		    TabSpec spec2=tabHost.newTabSpec("Tab 2");
		    spec2.setIndicator(getResources().getString(R.string.me_and_buddies));
		    spec2.setContent(R.id.dummy);
		    tabHost.addTab(spec2);
		    
		    // Moves the pager only when the tab and currentPage disagree; if the pager started the
		    // change, currentPage already matches and nothing is done, which keeps the two
		    // listeners from driving each other in a loop.
		    tabHost.setOnTabChangedListener(new OnTabChangeListener() {
				public void onTabChanged(String id) {
					if(currentPage==0 && tabHost.getCurrentTab()==1) viewPager.setCurrentItem(1);
					else if(currentPage==1 && tabHost.getCurrentTab()==0) viewPager.setCurrentItem(0);
				}
			});
		    
		    // Ignored while a page load is running, since loadingOldMessages stays true until that
		    // task's onPostExecute.
		    btn_load_prev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!loadingOldMessages) {
						new LoadOldMessages(refreshImageView).execute();
					}
				}});
			
			lastExtras = getIntent().getExtras();
			hisId = Long.parseLong(getIntent().getExtras().getString("id1"));
			myId = Long.parseLong(getIntent().getExtras().getString("id2"));
			idOffer = Long.parseLong(getIntent().getExtras().getString("id_offer"));
			hisAvatar = getIntent().getExtras().getString("hisAvatar");
			
			ImageView myAvatar = (ImageView) tab_buddies.findViewById(R.id.iv_avatar);
			new LoadAvatar(JointActivity.me.getAvatar(), null, null, myAvatar, JointActivity.me.getId(), false).execute();
			
			// An existing row for this offer means a song was already accepted; column 0 holds its
			// id. With no row, the button text depends on whether the current user is the host
			// (hostId equal to my id): the host is told the song was deleted and offered a
			// refresh, anyone else is offered to accept. Any exception here is printed and leaves
			// the default button text.
			DBAdapter db = DBAdapter.getInstance(this);
			try {
				Cursor cursor = db.getSongByOffer(Long.toString(idOffer));
				cursor.moveToFirst();
				if(cursor.moveToFirst())
					alreadyAcceptedId=cursor.getString(0);
				else {
					if(Long.parseLong(getIntent().getExtras().getString("hostId"))==JointActivity.me.getId())
					{
						btn_translation.setText(getResources().getString(R.string.refresh_offer));
						Toast.makeText(this, getResources().getString(R.string.you_deleted_song), Toast.LENGTH_LONG).show();
					}
					else btn_translation.setText(getResources().getString(R.string.accept_offer));
				}	
			} catch (Exception e) {e.printStackTrace();}
		
			
			// The buddy list adapter is a static on JointActivity, shared with other screens, so
			// its context is repointed to this activity before use.
			ListView lv_buddies = (ListView) tab_buddies.findViewById(R.id.lv_buddies);
			JointActivity.adapter_buddies.setContext(this);
			lv_buddies.setAdapter(JointActivity.adapter_buddies);
			lv_buddies.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			// Multi-select on long press: listToWork collects the checked buddies, and
			// setImage1(1) or setImage1(0) marks each row's checked look. While the action mode is
			// open the tab strip is disabled so the page cannot be switched mid-selection.
			lv_buddies.setMultiChoiceModeListener(new MultiChoiceModeListener(){
				List<UniversalListItem> listToWork=new  ArrayList<UniversalListItem>();
				ActionMode mMode = null;
				
				public void onItemCheckedStateChanged(ActionMode mode,
			            int position, long id, boolean checked) {
					if(checked)
					{
						JointActivity.adapter_buddies.getItem(position).setImage1(1);
						listToWork.add(JointActivity.adapter_buddies.getItem(position));
					}
					else
					{
						JointActivity.adapter_buddies.getItem(position).setImage1(0);
						listToWork.remove(JointActivity.adapter_buddies.getItem(position));
					}
				}

				// For the remove action the mode is finished first, which resets the row marks in
				// onDestroyActionMode, and then RemoveBuddies gets the collected list.
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					boolean holder = false;
					switch (item.getItemId()) {
					case R.id.remove:
						mMode.finish();
						new RemoveBuddies(listToWork, JointOffersActivity.this, JointActivity.adapter_buddies).execute();
						holder = true;
						break;
					default:
						break;
					}
					return holder;
				}

				// Keeps the mode so onActionItemClicked can finish it; returning true is what
				// makes the action mode start.
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					MenuInflater inflater = mode.getMenuInflater();
			        inflater.inflate(R.menu.buddy_context, menu);
			        tabHost.getTabWidget().setEnabled(false);
			        mMode=mode;
					return true;
				}

				public void onDestroyActionMode(ActionMode mode) {
					for(int i=0; i<JointActivity.adapter_buddies.getCount(); i++)
					{
						JointActivity.adapter_buddies.getItem(i).setImage1(0);
					}
					tabHost.getTabWidget().setEnabled(true);
				}

				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
			});
			// Opens the tapped buddy's profile and finishes this screen; "page" 1 is put into
			// lastExtras so the buddies page can be restored.
			lv_buddies.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(JointOffersActivity.this, MyProfileActivity.class);
					lastExtras.putString("page", "1");
					Bundle extras = new Bundle();
					extras.putString("id", Long.toString(JointActivity.adapter_buddies.getItem(position).getId1()));
					intent.putExtras(extras);
					startActivity(intent);
					finish();
				}
			});
			
			// Sends only on the key-up event from a hardware key; a null event, as soft-keyboard
			// actions often give, sends nothing. Returning true consumes every editor action
			// either way.
			et_message.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(event != null && event.getAction()==KeyEvent.ACTION_UP)
						btn_send.callOnClick();
					return true;
				}});
			
			TextView tv_nickname = (TextView) tab_buddies.findViewById(R.id.tv_nickname);
			tv_nickname.setText(JointActivity.me.getNickname());
			
			btn_send.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					// Only spaces are stripped for this check, so a message holding just newlines
					// still counts as text. A blank message with an attachment is allowed, and
					// SendMessage replaces its text with the has_sent_file string.
					if(!et_message.getText().toString().replaceAll(" ", "").equals("")
							|| blobFilePath!=null)
					{
						String message=et_message.getText().toString();
						new SendMessage(message).execute();
					}
				}
				});
			
			
			TextView tv_add_buddy = (TextView) tab_buddies.findViewById(R.id.tv_add_buddy);
			tv_add_buddy.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Intent i = new Intent(JointOffersActivity.this, AddBuddyActivity.class);
					startActivity(i);
					finish();
				}});
			// The empty "type" extra is passed to the picker as-is; its result comes back in
			// onActivityResult with request code ADD_ATTACHMENT.
			btn_attach.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Intent i = new Intent (JointOffersActivity.this, FilepickerActivity.class);
					Bundle extras=new Bundle();
					extras.putString("type", "");
					i.putExtras(extras);
					startActivityForResult(i, ADD_ATTACHMENT);
				}});
			
			final ImageButton btn_edit_profile = (ImageButton) tab_buddies.findViewById(R.id.btn_edit_profile);
			btn_edit_profile.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Intent i = new Intent(JointOffersActivity.this, MyProfileActivity.class);
					JointOffersActivity.lastExtras.putString("page", "1");
					Bundle extras=new Bundle();
					extras.putString("id", Long.toString(myId));
					i.putExtras(extras);
					startActivity(i);
					finish();
				}});
			
			// Tapping the own avatar behaves exactly like the edit-profile button.
			myAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btn_edit_profile.performClick();
				}});
			
			btn_translation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button disables itself on the first click so a double tap starts only
					// one task or activity; onResume turns it back on.
					if(v.isEnabled())
					{
						v.setEnabled(false);
						long hostId = Long.parseLong(getIntent().getExtras().getString("hostId"));
                        boolean host = false;
                        if (JointActivity.me.getId() == hostId) 
                        	host = true;
                        
                        // With a song already accepted, SingleActivity opens straight away;
                        // otherwise DownloadSongLyrics fetches the lyrics and opens
                        // AddSongActivity, passing the host flag along in both cases.
                        if(alreadyAcceptedId!=null)
                        {
                        	Intent i = new Intent (JointOffersActivity.this, SingleActivity.class);
                        	Bundle extras = new Bundle();
            				extras.putString("id", alreadyAcceptedId);
            				extras.putString("joint", "true");
            				extras.putString("idoffer", Long.toString(idOffer));
            				extras.putString("host", Boolean.toString(host));
            				i.putExtras(extras);
            				startActivity(i);
            				finish();
                        }
                        else
                        	new DownloadSongLyrics(JointOffersActivity.this, host).execute();
					}
				}});
			
			// A cached thread is replayed without a network round trip, then RefreshJointOffers
			// fetches only newer events. Without a cache an empty history entry is created first,
			// because LoadMessages writes into history.get(idOffer).
			if(history.get(idOffer)!=null)
			{
				for(JointChatHistoryUnit unit:history.get(idOffer).getChatHistory())
				{
					long id_user=unit.getId();
					
					// The cache runs oldest first, so the first unit seen gives the oldest date,
					// which LoadOldMessages later uses as its bound.
					if(firstMsgDate==0)
						firstMsgDate=unit.getDate();
					
					String message=unit.getMessage();
					String blob=null;
					// Own attachments get no blob key, so only the other user's attachments become
					// tappable downloads in putMessage.
					if(id_user!=myId)
						blob=unit.getBlob();
					String blobText=unit.getBlobText();
					
					putMessage(message, id_user, JointActivity.getDate(unit.getDate(), true), blob, blobText, false);
				}
				// loadOld remembers whether the last load found more pages, so the load-earlier
				// button's state survives leaving and reopening the screen.
				if(history.get(idOffer).getLoadOld())
					btn_load_prev.setVisibility(View.VISIBLE);
				else btn_load_prev.setVisibility(View.GONE);
				
				new RefreshJointOffers(refreshImageView, true).execute();
			}	
			else
			{
				history.put(idOffer, new JointOffersHistory());
				new LoadMessages(this).execute();
			}
				
			
			// Page order matters: index 0 is the chat and index 1 the buddy list, which matches
			// tab indexes 0 and 1 used throughout.
			List<View> pages = new ArrayList<View>();
			pages.add(tab_offers);
			pages.add(tab_buddies);
			SamplePageAdapter pageAdapter = new SamplePageAdapter(pages);
	        viewPager.setAdapter(pageAdapter);
	        
	        
	        // The "page" extra, set by screens that return here, picks the starting page and tab;
	        // it is then cleared in lastExtras so it is not reused.
	        if(getIntent().getExtras().getString("page")!=null)
			{
				viewPager.setCurrentItem(Integer.parseInt(getIntent().getExtras().getString("page")));
				tabHost.setCurrentTab(Integer.parseInt(getIntent().getExtras().getString("page")));
				lastExtras.putString("page", null);
			}
			else viewPager.setCurrentItem(0);
	        
	        
	        currentPage=viewPager.getCurrentItem();
			// Keeps the tab in step when the user swipes, and records the page so the tab listener
			// can tell the two sources apart.
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {		
				}
				public void onPageSelected(int position) {
					if(position==1) tabHost.setCurrentTab(1);
					else tabHost.setCurrentTab(0);
					currentPage=position;
				}
				@Override
				public void onPageScrollStateChanged(int position) {}
			});
		}	
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The marker is written on every save, so any re-creation from saved state takes the
		// restart path at the top of onCreate.
		outState.putString("exit", "exit");
	}
	
	/**
	 * Adds one chat row, an avatar plus a text bubble ending in the date in small grey text, and,
	 * when blobText is set, an attachment bar below it. atStart puts the row at index 0 and the
	 * bar at index 1, so a message and its attachment stay together when older messages are
	 * prepended. The first branch below places my rows on the left, the second places his on the
	 * right.
	 */
	private void putMessage(String msg, long id, String date, String blob, String blobText, boolean atStart)
	{
		RelativeLayout rl = new RelativeLayout(getBaseContext());
		rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// A sender's consecutive messages get 8dp of top padding and a change of sender gets 16dp,
		// based on the id of the row added just before.
		if(previousId==id)
			rl.setPadding(0, getInPx(8), 0, 0);
		else rl.setPadding(0, getInPx(16), 0, 0);
		
		ImageView avatar = new ImageView(getBaseContext());
		// The fixed id 1 lets the bubble's RIGHT_OF and LEFT_OF rules refer to the avatar inside
		// this RelativeLayout.
		avatar.setId(1);
		avatar.setPadding(getInPx(2), getInPx(2), getInPx(2), getInPx(2));
		avatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedview));
		avatar.setImageResource(R.drawable.default_avatar);
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(getInPx(44), getInPx(44));
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout ll_chat = (LinearLayout) tab_offers.findViewById(R.id.chat);
		
		TextView message = new TextView(getBaseContext());
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		message.setTextColor(Color.WHITE);
		message.setText(msg+"   ");
		message.setGravity(Gravity.CENTER_VERTICAL);
		message.append(Html.fromHtml("<font color=\"grey\"><small>"+date+"</small></font>"));
		message.setMinimumWidth(getInPx(100));
		
		String blobKey;		
		// Any id other than hisId, my own included, is drawn as my message with my avatar.
		if(id!=hisId)
		{
			blobKey=JointActivity.me.getAvatar();
			rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp2.addRule(RelativeLayout.RIGHT_OF, 1);
			rlp2.setMargins(getInPx(20), 0, 0, 0);
			message.setBackgroundResource(R.drawable.chat1);	
		}
		else
		{
			blobKey=hisAvatar;
			rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp2.addRule(RelativeLayout.LEFT_OF, 1);
			rlp2.setMargins(0, 0, getInPx(20), 0);
			message.setBackgroundResource(R.drawable.chat2);
			
			// Only his avatar opens a profile; "class" offers and "page" 0 go along so the chat
			// page can be restored.
			avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(JointOffersActivity.this, MyProfileActivity.class);
					JointOffersActivity.lastExtras.putString("page", "0");
					Bundle extras=new Bundle();
					extras.putString("id", Long.toString(hisId));
					extras.putString("class", "offers");
					i.putExtras(extras);
					
					startActivity(i);
					finish();
				}
			});
		}
		// Starts an async avatar load; the default avatar set above shows until it finishes.
		new LoadAvatar(blobKey, null, null, avatar, id, false).execute();
		
		previousId=id;
		avatar.setLayoutParams(rlp1);
		message.setLayoutParams(rlp2);
		rl.addView(avatar);
		rl.addView(message);
		if(!atStart)
			ll_chat.addView(rl);
		else ll_chat.addView(rl, 0);
		
		if(blobText!=null)
		{
			RelativeLayout atch = new RelativeLayout(this);
			atch.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT)); 
			atch.setPadding(0,getInPx(4),0,0);
			
			View v1 = new View(this);
			v1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getInPx(50)));
			v1.setBackgroundResource(R.drawable.button_selector2);
			
			View v2 = new View(this);
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getInPx(1));
			rlp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			v2.setLayoutParams(rlp3);
			v2.setBackgroundColor(0x55555555);
			
			TextView tv = new TextView(this);
			RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp4.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp4.setMargins(getInPx(16), 0, 0, 0);
			tv.setLayoutParams(rlp4);
			tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.atch), null, null, null);
			tv.setText(blobText);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tv.setCompoundDrawablePadding(getInPx(10));
			
			atch.addView(v1);
			atch.addView(v2);
			atch.addView(tv);
			
			if(!atStart)
				ll_chat.addView(atch);
			else ll_chat.addView(atch, 1);
			
			// Only rows with a blob key get a download action: the tap opens
			// ChoosePlaylistActivity with request code 2, and its result is handled in
			// onActivityResult. Other rows get an empty click listener.
			if(blob!=null)
			{
				v1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent (JointOffersActivity.this, ChoosePlaylistActivity.class);
						Bundle extras=new Bundle();
						extras.putString("save", blobText);
						extras.putString("nickname", getIntent().getExtras().getString("nickname"));
						extras.putString("blob", blob);
						i.putExtras(extras);
						startActivityForResult(i, 2);
					}
				});
			}
			else
			{
				v1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
			}
		}
	}
	/**
	 * Converts dp to whole pixels, rounding to nearest; for example 16dp at density 1.5 gives
	 * (int)(24 + 0.5) = 24.
	 */
	private int getInPx(int d)
	{
	    float scale = getResources().getDisplayMetrics().density;
	    int dpAsPixels = (int) (d*scale + 0.5f);
	    return dpAsPixels;
	}
	/**
	 * Blocking HTTP call that tells the server one event has been seen, with the event id as the
	 * request body. Failures are only printed. It is called from doInBackground methods, off the
	 * main thread.
	 */
	private void setEventNotNew(long id_event)
	{
		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
        HttpPost httppost = new HttpPost("http://server.example/set_event");
        try {
			httppost.setEntity(new StringEntity(Long.toString(id_event)));
			httpclient.execute(httppost);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.joint_messages_menu, menu);
		
		// The refresh item uses an ImageView action view with its own click listener, so tapping
		// it starts a refresh here and does not reach onOptionsItemSelected.
		refreshImageView = (ImageView) menu.findItem(R.id.refresh).getActionView();
		refreshImageView.setClickable(true);
		refreshImageView.setBackgroundResource(R.drawable.refresh);
		refreshImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new RefreshJointOffers(refreshImageView, true).execute();
			}
		});
		
		return true;
	}
	
	/**
	 * Cancelled or failed picks, with any result code other than RESULT_OK, change nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode==Activity.RESULT_OK)
		{
			switch (requestCode) {
			case ADD_ATTACHMENT:
				blobFilePath=data.getExtras().getString("path");
				String shortName=data.getExtras().getString("name");
				final RelativeLayout rl = (RelativeLayout) tab_offers.findViewById(R.id.rl_atchmnt);
				rl.setVisibility(View.VISIBLE);
				final File file = new File(blobFilePath);
				final TextView tv = (TextView) tab_offers.findViewById(R.id.tv_filename);
				// Size is shown in whole kilobytes by integer division, e.g. 1,536,000 bytes gives
				// 1500 KB. The text "name\nsize KB" is later sent as the attachment's blobText.
				tv.setText(shortName+"\n"+(int)(file.length()/1024)+" KB");
				Button btn_cancel = (Button) tab_offers.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						rl.setVisibility(View.GONE);
						tv.setText("");
						blobFilePath=null;
					}
				});
				break;
			// Request code 2 comes from the attachment bar's tap in putMessage; the returned
			// folder, name and blob key start the download.
			case 2:
				String path = data.getExtras().getString("dir");
				String name = data.getExtras().getString("name");
				String blob= data.getExtras().getString("blob");
				new JointMessagesActivity.DownloadFile(this, path, name, blob).execute();
				lastDownloadPath=path+"/";
				break;
			default: break;
			}
		}
	}
	
	/**
	 * Every item other than home starts GTalkService with this screen's extras plus his id and the
	 * "offers" class; true is returned for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            Intent i = new Intent(this, JointActivity.class);
				startActivity(i);
				finish();
				break;
	        default:
	        	startService(new Intent(this, GTalkService.class).putExtras(getIntent()).putExtra("id", Long.toString(hisId)).putExtra("class", "offers"));
	    }
	    return true;
	}
	
	/**
	 * Stops polling while the screen is not visible; onResume always runs before this, so timer is
	 * set by then.
	 */
	public void onPause()
	{
		super.onPause();
		timer.cancel();
	}
	
	/**
	 * Any previous timer is cancelled before a new one is made, so only one poll schedule runs:
	 * first after 5 seconds, then every 10. The task runs on the Timer's own thread and starts a
	 * RefreshJointOffers without a spinner or scroll.
	 */
	public void onResume()
	{
		super.onResume();
		tab_offers.findViewById(R.id.btn_translation).setEnabled(true);
		
		if(timer!=null) timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				new RefreshJointOffers(refreshImageView, false).execute();
			}}, 5000, 10000);
	}
	
	/**
	 * The 100 ms delay lets rows added in the same pass be laid out first, so fullScroll reaches
	 * the real bottom.
	 */
	private void scrollToBottom()
	{
		final MyScrollView sv_chat = (MyScrollView) tab_offers.findViewById(R.id.sv_chat);
		sv_chat.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        sv_chat.fullScroll(View.FOCUS_DOWN);
		    }
		}, 100L);
	}
	
	/**
	 * Back goes to the message screen for this buddy rather than the previous activity, passing
	 * his id, avatar and nickname, and finishes this one.
	 */
	public void onBackPressed() 
	{
		Intent intent = new Intent(JointOffersActivity.this, JointMessagesActivity.class);
		Bundle extras=new Bundle();
		extras.putString("id", Long.toString(hisId));
		extras.putString("myId", Long.toString(myId));
		extras.putString("hisAvatar", hisAvatar);
		extras.putString("hisNickname", getIntent().getExtras().getString("nickname"));
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Sends one text message, with an optional attachment picked earlier, and on success appends
	 * it to history and the chat. sent, not the returned Boolean, tells onPostExecute whether the
	 * send happened. cancel is set only by the dialog's cancel listener; when set, the upload is
	 * aborted and the final send is skipped.
	 */
	class SendMessage extends AsyncTask<String, Integer, Boolean>{
		String message="";
		Boolean sent=false;
		private ProgressDialog dialog;
		String blobText="";
		long totalSize=0;
		boolean cancel=false;
		/**
		 * Newlines are turned into spaces before sending; a message of only spaces becomes the
		 * has_sent_file string, which covers attachment-only sends.
		 */
		SendMessage(String message){
			this.message=message.replaceAll("\n"," ");
			if(message.replaceAll(" ", "").equals("")) this.message=getResources().getString(R.string.has_sent_file);
		}
		
		@Override
		protected void onPreExecute() 
		{
			dialog = new ProgressDialog(JointOffersActivity.this);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.sending_data));
			dialog.show();
			
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel=true;
				}});
		}
		
		protected void onPostExecute(Boolean success)
		{
			if (dialog.isShowing()) 
				dialog.dismiss();
			if(sent)
			{
				// The local time is packed into a 12-digit number with two digits each for year,
				// month, day, hour, minute and second. dateToUtc converts it for storage in
				// history, while the displayed date uses the local value.
				DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
				Date dt = new Date();
				Long date=Long.parseLong(dateFormat.format(dt));
				RelativeLayout rl = (RelativeLayout) tab_offers.findViewById(R.id.rl_atchmnt);
				// Attachment panel visibility tells whether this send carried a file; if so, the
				// history unit and row get its blobText, and the panel is reset and blobFilePath
				// cleared.
				if(rl.getVisibility()!=View.VISIBLE) {
					history.get(idOffer).getChatHistory().add(new JointChatHistoryUnit(message, myId, JointActivity.dateToUtc(date), null, null, false));
					putMessage(message, myId, JointActivity.getDate(date, false), null, null, false);
				}
				else {
					history.get(idOffer).getChatHistory().add(new JointChatHistoryUnit(message, myId, JointActivity.dateToUtc(date), null, blobText, false));
					putMessage(message, myId, JointActivity.getDate(date, false), null, blobText, false);
					rl.setVisibility(View.GONE);		
					((TextView) tab_offers.findViewById(R.id.tv_filename)).setText("");
					blobFilePath=null;
				}
				((EditText) tab_offers.findViewById(R.id.et_message)).setText("");
				scrollToBottom();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... args) {
			dialog.setMessage(getResources().getString(R.string.sending_data)+" \n("+args[0]+" %)");
		}
		/**
		 * An attachment needs three requests in order: ask for an upload URL, upload the file
		 * bytes there to get a blob key, then post the message event. A failed first or second
		 * step returns early with sent still false.
		 */
		@Override
		protected Boolean doInBackground(String... args) {
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			HttpResponse response;
			String s="";
			// 3 is sent for plain text and 4 replaces it once an attachment is uploaded.
			int type=3;
			RelativeLayout rl = (RelativeLayout) tab_offers.findViewById(R.id.rl_atchmnt);
			String blobKey=null;
	        
			if(rl.getVisibility()==View.VISIBLE)
			{
				// Ask the server for an upload URL first, then upload the attachment there
				String received = null;
				HttpPost httppost = new HttpPost("http://server.example/upload"+"?email="+ MyProfileActivity.normalize((GetSome.getEmail(JointOffersActivity.this)))+"&id="+JointActivity.me.getId());
				try {
					String urlRequest="givemeurl";
		            StringEntity entity=new StringEntity(urlRequest);
					httppost.setEntity(entity);
					response=httpclient.execute(httppost);
					received=EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(received==null)
					return true;

				DefaultHttpClient httpclient1 = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
				// The last character of the returned URL is dropped before it is used, and the
				// blob key below is trimmed the same way.
				final HttpPost httppost2 = new HttpPost(received.substring(0,received.length()-1));
				try {
					// The progress listener turns bytes sent into a percent, e.g. 512 of 2048
					// gives 25. totalSize is set from the entity before execute, so it is known
					// once transfer starts.
					CustomMultipartEntity entity = new CustomMultipartEntity(
			                new CustomMultipartEntity.ProgressListener() {
			                    public void transferred(long num) {
			                        publishProgress((int) ((num / (float) totalSize) * 100));
			                        if(cancel)
			                        	httppost2.abort();
			                    }
			                });
					byte[] buffer=FileUtils.readFileToByteArray(new File(blobFilePath));
					// The whole file is read into memory and sent as one part named with the
					// user's email, with an image/jpeg content type whatever the file is.
					entity.addPart(GetSome.getEmail(JointOffersActivity.this), new ByteArrayBody(buffer, "image/jpeg","attachment"));
					totalSize = entity.getContentLength();
					httppost2.setEntity(entity);
					response=httpclient1.execute(httppost2);
					blobKey=EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(blobKey==null)
					return true;

				if(!cancel)
				{
					// The blob key and the URL-normalized filename text are added to the query;
					// the newline from the "name\nsize KB" label is encoded as %0A.
					s="&blob="+blobKey.substring(0,blobKey.length()-1);
					blobText=((TextView) tab_offers.findViewById(R.id.tv_filename)).getText().toString();
					s=s+("&blobtext="+MyProfileActivity.normalize(blobText));
					s=s.replace("\n", "%0A");
				
					type=4;
				}
			}
			
			if(!cancel){
				DefaultHttpClient httpclient1 = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
				HttpPost httppost = new HttpPost("http://server.example/send_event?type="+type+"&idoffer="+idOffer+s);
				try {
					// The body holds my id, his id and the message, joined with "%", encoded as
					// UTF-8.
					StringEntity entity=new StringEntity(myId+"%"+hisId+"%"+message,"UTF-8");
					httppost.setEntity(entity);
					response=httpclient1.execute(httppost);
					// sent becomes true whenever execute returns a response, whatever its status
					// code; exceptions are swallowed and leave it false.
					if(response!=null)
						sent=true;
				} catch (Exception  e) {}
			}
			
			return true;
		}	
	}

	/**
	 * First load for an offer with no cached history: fetches the latest events, marks new ones as
	 * seen, and prepends them to history and the chat. It assumes history already holds an entry
	 * for idOffer, which onCreate creates before starting this task.
	 */
	class LoadMessages extends AsyncTask<String, String, Boolean> {
		private ProgressDialog dialog;
		Event[] events;
		
		LoadMessages(Activity activity) {
			dialog = new ProgressDialog(activity);
			dialog.setCancelable(false);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading_data));
			dialog.show();
		}
		@Override
		protected void onPostExecute(Boolean success) {		
			if (dialog.isShowing()) 
				dialog.dismiss();
			
			// Clear the trailing "new" flag of this offer in the offers list
			if(JointMessagesActivity.history.get(hisId) != null)
			for(UniversalListItem item:JointMessagesActivity.history.get(hisId).getOffersHistory())
			{
				// The offer's row in the message list ends with a one-character new flag; its last
				// character is replaced with "0", e.g. "abc1" becomes "abc0".
				if(item.getId1()==idOffer) {
					item.setSecondary(item.getSecondary().substring(0, item.getSecondary().length()-1)+"0");
					break;
				}
			}
			
			if (events != null)
			{
				// One event more than requested means older messages are available
				int k=events.length;
				// With 6 events only the first 5 are shown, and loadOld is set so the
				// earlier-messages option survives in the cache.
				if(events.length==6) {
					k--;
					history.get(idOffer).setLoadOld(true);
				}
				else {
					Button btn_load_prev = (Button) tab_offers.findViewById(R.id.btn_load_prev);
					btn_load_prev.setVisibility(View.GONE);
					history.get(idOffer).setLoadOld(false);
				}
				
				// Each event is inserted at index 0, so the array's last shown entry ends up at
				// the top; firstMsgDate ends as that entry's date, the bound for paging back.
				for(int i=0; i<k; i++)
				{
					long id_user1=events[i].getIdUser1();
					long date=events[i].getDate();
					firstMsgDate=date;
					
					String blobText=events[i].getBlobText();
					
					String blob=null;
					if(id_user1!=JointActivity.me.getId())
						blob=events[i].getBlobKey();
					
					history.get(idOffer).getChatHistory().add(0, new JointChatHistoryUnit(events[i].getText(), id_user1, date, blob, blobText, false));
				 	
					putMessage(events[i].getText(), id_user1, JointActivity.getDate(date, true), blob, blobText, true);
				}
				// Polling is started here only if onResume has not already created a timer, so it
				// is never scheduled twice.
				if(timer==null) {
					timer=new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							new RefreshJointOffers(refreshImageView, false).execute();
						}}, 3000, 10000);
				}
			}
			scrollToBottom();
		}
		
		@Override
		protected Boolean doInBackground(String... args) {		
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			HttpResponse response;
			// The page size comes from JointMessagesActivity.MESSAGES_IN_TIME; the body carries
			// both user ids joined by "%".
			HttpPost httppost = new HttpPost("http://server.example/load_events?type=3&idoffer="+idOffer+"&amount="+JointMessagesActivity.MESSAGES_IN_TIME);
			String received = "";
			try {	
				httppost.setEntity(new StringEntity(myId+"%"+hisId));
				response = httpclient.execute(httppost);
				received = EntityUtils.toString(response.getEntity());
			} catch(Exception e) {}
			
			// An empty response means the request failed or returned nothing, and a toast is
			// posted to the UI thread. "no_messages" leaves events null, so onPostExecute renders
			// nothing and starts no timer.
			if (!received.equals("")){
				if(!received.equals("no_messages"))
				{
					Gson gson = new Gson();
					events = gson.fromJson(received, Event[].class);	
					for(int i=0; i<events.length; i++)
					{
						if(events[i].getIsNew())
							setEventNotNew(events[i].getId());
					}
				}		
			}	
			else
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(JointOffersActivity.this, getResources().getString(R.string.check_your_connection),
								Toast.LENGTH_LONG).show();
					}
				});
			}
			return true;
		}
	}
	
	/**
	 * Fetches events newer than what is shown and appends them to history and the chat. view, when
	 * non-null, spins during the request and is made unclickable so it cannot start a second
	 * manual refresh; scrollBottom chooses whether the chat then scrolls down.
	 */
	class RefreshJointOffers extends AsyncTask<String, String, Boolean>{
		private Event[] events;
		View view;
		private boolean scrollBottom;
		String received="";
		
		RefreshJointOffers(View v, boolean scrollBottom) {
			view=v;
			this.scrollBottom=scrollBottom;
		}
		
		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(view!=null)
					{
						Animation rotation = AnimationUtils.loadAnimation(JointOffersActivity.this, R.anim.rotation);
						rotation.setRepeatCount(Animation.INFINITE);
						view.startAnimation(rotation);
						view.setClickable(false);
					}
				}});
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if(view!=null) {
				view.clearAnimation();
				view.setClickable(true);
			}
			if(JointMessagesActivity.history.get(hisId) != null)
			for(UniversalListItem item:JointMessagesActivity.history.get(hisId).getOffersHistory())
			{
				if(item.getId1()==idOffer) {
					item.setSecondary(item.getSecondary().substring(0, item.getSecondary().length()-1)+"0");
					break;
				}
			}
			// Unlike the first load and paging, blob keys are kept here for every sender, so new
			// own attachments are tappable too.
			if(events!=null)
			{
				for(int i=0; i<events.length; i++)
				{
					long id_user1=events[i].getIdUser1();
					long date=events[i].getDate();
					
					String blob=events[i].getBlobKey();
					String blobText=events[i].getBlobText();
					
					history.get(idOffer).getChatHistory().add(new JointChatHistoryUnit(events[i].getText(), id_user1, date, blob, blobText, false));
					putMessage(events[i].getText(), id_user1, JointActivity.getDate(date, true), blob, blobText, false);
				}
			}
			
			if(this.scrollBottom) scrollToBottom();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			HttpResponse response;
			// status=0 asks for the unseen events of this offer; every returned event is then
			// marked as seen, without checking its isNew flag.
			HttpPost httppost = new HttpPost("http://server.example/load_events?type=3&status=0&idoffer="+idOffer);
					try {	
						httppost.setEntity(new StringEntity(myId+"%"+hisId));
						response = httpclient.execute(httppost);
						received = EntityUtils.toString(response.getEntity());
					} catch(Exception e) {}
					
				if (!received.equals("")){
					if(!received.equals("no_messages"))
					{
						Gson gson = new Gson();
						events = gson.fromJson(received, Event[].class);
						
						for(int i=0; i<events.length; i++)
						{
							setEventNotNew(events[i].getId());
						}
					}
				}
				else
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(JointOffersActivity.this, getResources().getString(R.string.check_your_connection),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			return true;
		}
	}
	
	/**
	 * Loads the five messages before firstMsgDate and prepends them. The load-earlier button is
	 * hidden and a progress bar shown while it runs; the button comes back only when a sixth event
	 * shows that still older messages exist.
	 */
	class LoadOldMessages extends AsyncTask<String, String, Boolean>{
		View view;
		String received="";
		List<Event> messages=new ArrayList<Event>();
		
		/**
		 * Runs on the UI thread from the button's click, so the flag is set before the task starts
		 * and the guard in the click listener takes effect immediately.
		 */
		LoadOldMessages(View v) {
			loadingOldMessages=true;
			view=v;
		}
		
		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(view!=null)
					{
						Animation rotation = AnimationUtils.loadAnimation(JointOffersActivity.this, R.anim.rotation);
						rotation.setRepeatCount(Animation.INFINITE);
						view.startAnimation(rotation);
						view.setClickable(false);
					}
				}});
			Button btn_load_prev=(Button) tab_offers.findViewById(R.id.btn_load_prev);
			btn_load_prev.setVisibility(View.GONE);
			ProgressBar progress_bar = (ProgressBar) tab_offers.findViewById(R.id.progress_bar);
			progress_bar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if(view!=null) {
				view.clearAnimation();
				view.setClickable(true);
			}

			// One event more than requested means still older messages are available
			if(messages.size()==6)
			{
				Button btn_load_prev=(Button) tab_offers.findViewById(R.id.btn_load_prev);
				btn_load_prev.setVisibility(View.VISIBLE);
				// The sixth event only signals that more exist; it is dropped and is fetched by
				// the next page instead.
				messages.remove(messages.size()-1);
				history.get(idOffer).setLoadOld(true);
			}
			else history.get(idOffer).setLoadOld(false);
			
			// Same prepend as in LoadMessages: each message goes to index 0, and firstMsgDate
			// moves to the last one handled, so the next request continues from there.
			for(Event msg:messages)
			{
				long id_user1=msg.getIdUser1();
				long date=msg.getDate();
				firstMsgDate=date;
				
				String blobText=msg.getBlobText();
				
				String blob=null;
				if(id_user1!=JointActivity.me.getId())
					blob=msg.getBlobKey();
				
				history.get(idOffer).getChatHistory().add(0, new JointChatHistoryUnit(msg.getText(), id_user1, date, blob, blobText, false));
			 	
				putMessage(msg.getText(), id_user1, JointActivity.getDate(date, true), blob, blobText, true);
			}
			
			ProgressBar progress_bar = (ProgressBar) tab_offers.findViewById(R.id.progress_bar);
			progress_bar.setVisibility(View.GONE);
			
			loadingOldMessages=false;
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			HttpResponse response;
			// type=9 with date and amount=5 asks for up to five older events before the oldest
			// date shown; one more than five means another page exists.
			HttpPost httppost = new HttpPost("http://server.example/load_events?type=9&date="+firstMsgDate+"&idoffer="+idOffer+"&amount=5");
					try {	
						httppost.setEntity(new StringEntity(myId+"%"+hisId));
						response = httpclient.execute(httppost);
						received = EntityUtils.toString(response.getEntity());
					} catch(Exception e) {}
					
				if (!received.equals("")){
					if(!received.equals("no_messages"))
					{
						Gson gson = new Gson();
						Event[] events = gson.fromJson(received, Event[].class);
						
						for(int i=0; i<events.length; i++)
						{
							messages.add(events[i]);
							if(events[i].getIsNew())
								setEventNotNew(events[i].getId());
						}
					}
				}
				else
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(JointOffersActivity.this, getResources().getString(R.string.check_your_connection),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			return true;
		}
		
	}
	/**
	 * Fetches the lyrics for this offer and, when any text comes back, hands them to
	 * AddSongActivity and finishes this screen. An empty result, from a failed request or an empty
	 * body, only shows a connection toast and keeps the screen; the translation button stays
	 * disabled until onResume.
	 */
	class DownloadSongLyrics extends AsyncTask<String, String, Boolean> {		
		private ProgressDialog dialog;
		String received="";
		private Activity activity;
		boolean host;
		
		DownloadSongLyrics(Activity activity, boolean host) {
			this.activity = activity;
			dialog = new ProgressDialog(activity);
			dialog.setCancelable(false);
			this.host=host;
		}
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading_data));
			dialog.show();
		}
		@Override
		protected void onPostExecute(Boolean success) {			
			if (dialog.isShowing()) 
				dialog.dismiss();
			if(!received.equals(""))
			{
				// The host flag chosen in the translation button's listener is passed on as a
				// string, along with the artist-title extra taken from this activity's intent.
				Intent i = new Intent (activity, AddSongActivity.class);
				Bundle extras = new Bundle();
				extras.putString("lyrics", received);
				extras.putString("idOffer", Long.toString(idOffer));
				extras.putString("host", Boolean.toString(host));
				extras.putString("artist-title", getIntent().getExtras().getString("artist-title"));
				extras.putString("previous_activity", "offers");
				i.putExtras(extras);
				activity.startActivity(i);
				activity.finish();
			}
			else Toast.makeText(activity, getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
		}
		@Override
		protected Boolean doInBackground(String... args) {	
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			HttpResponse response;
			HttpPost httppost = new HttpPost("http://server.example/download_lyrics?idoffer="+idOffer);
			try {
				 response=httpclient.execute(httppost);
				 received=EntityUtils.toString(response.getEntity());
			}
			catch (Exception e) {e.printStackTrace();}

			return true;
		}
	}
}
