/*
 * Runs a two-page chat screen between the signed-in user (myId) and one partner (hisId): a
 * messages/offers page and a buddies page, shown in a ViewPager kept in step with a TabHost. Each
 * conversation is cached in the static history map by partner id. A fresh or invitation-bearing
 * conversation is fetched with LoadEvents; a cached one is redrawn from history and then topped up
 * by RefreshJointMessages. A Timer repeats that refresh while the screen is resumed, and
 * LoadOldMessages pages further back from firstMsgDate. SendMessage posts text, optionally after a
 * two-step attachment upload; DownloadFile saves received attachments; SetRelations answers buddy
 * invitations.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.musicenglish.adapters.OffersArrayAdapter;
import com.talmevan.musicenglish.adapters.SamplePageAdapter;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.asynctasks.LoadAvatar;
import com.talmevan.musicenglish.asynctasks.RemoveBuddies;
import com.talmevan.musicenglish.helpers.CustomMultipartEntity;
import com.talmevan.musicenglish.helpers.GTalkService;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.JointChatHistoryUnit;
import com.talmevan.musicenglish.helpers.JointMessagesHistory;
import com.talmevan.musicenglish.helpers.MyScrollView;
import com.talmevan.musicenglish.helpers.UniversalListItem;
import com.talmevan.musicenglish.jsonhelpers.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class JointMessagesActivity extends Activity {

	/**
	 * Sent as the amount parameter of the load_events requests in LoadEvents and LoadOldMessages.
	 */
	public static final int MESSAGES_IN_TIME = 5;
	
	/**
	 * Request code for ChoosePlaylistActivity; the file picker uses the literal 1, so
	 * onActivityResult tells the two results apart by these values.
	 */
	private static final int DOWNLOAD_ATTACHMENT = 2;

	/**
	 * Static handle on the extras bundle read in onCreate; click handlers write "page" into it
	 * before leaving, and "page" and "lastType" are set to null once they have been applied.
	 */
	public static Bundle lastExtras = null;
	
	/**
	 * Partner id parsed from the "id" extra; it is also the key into the history map.
	 */
	long hisId;
	
	long myId;
	
	/**
	 * Sender id of the last row added by putMessage, used to choose tighter padding for
	 * consecutive rows from one sender; field initializers run before onCreate, so it starts at 0.
	 */
	long previousId = myId;
	
	/**
	 * Partner's avatar key, passed to LoadAvatar and copied into offer items and outgoing extras.
	 */
	String hisAvatar;
	
	/**
	 * Mirrors the ViewPager position so the tab listener moves the pager only when tab and page
	 * disagree.
	 */
	int currentPage = 0;
	
	/**
	 * Path of the attachment picked in the file picker; while it is non-null a message may be sent
	 * with blank text. It is cleared by the cancel button and after a successful send.
	 */
	String blobFilePath = null;
	
	/**
	 * Date of the top row in the chat, used as the date parameter when LoadOldMessages asks for
	 * earlier events; 0 means no date is known yet.
	 */
	long firstMsgDate = 0l;
	
	/**
	 * Raised in the LoadOldMessages constructor and lowered in its onPostExecute, so the
	 * load-previous button cannot start a second load while one runs.
	 */
	boolean loadingOldMessages = false;
	
	/**
	 * Set by the decline button; SendMessage.onPostExecute then drops this conversation's history
	 * and returns to JointActivity.
	 */
	boolean invitationDeclined = false;
	
	private OffersArrayAdapter adapter_offers;
	
	/**
	 * Static cache of chat and offer history keyed by partner id; it outlives this activity, which
	 * lets onCreate redraw a conversation without a full reload.
	 */
	public static Map<Long, JointMessagesHistory> history = new HashMap<Long, JointMessagesHistory>();
	
	/**
	 * Page 0 of the pager; it is inflated without a parent, so most view lookups go through it
	 * instead of the activity.
	 */
	View tab_messages;
	
	MyScrollView sv_chat;
	
	/**
	 * Action view of the refresh menu item; it stays null until onCreateOptionsMenu runs, and
	 * refresh tasks given null skip the spinning animation.
	 */
	ImageView refreshImageView = null;
	
	/**
	 * Polling timer; onResume replaces it, onPause and the decline button cancel it.
	 */
	Timer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.jointmessages);
	    
	    // onSaveInstanceState always stores "exit", so any rebuild from saved state goes to
	    // StartActivity instead of redrawing the chat.
	    if (savedInstanceState != null && savedInstanceState.getString("exit") != null) {
			Intent i = new Intent(this, StartActivity.class);
			startActivity(i);
			finish();
		} else {
		    ActionBar actionBar = getActionBar();
		    actionBar.setDisplayHomeAsUpEnabled(true);
		
			// Both pages are inflated here and handed to the ViewPager through SamplePageAdapter
			// further down; the tabs only carry labels.
			View tab_buddies = getLayoutInflater().inflate(R.layout.tab_buddies, null);
			tab_messages = getLayoutInflater().inflate(R.layout.tab_messages, null);
			
			sv_chat = (MyScrollView)tab_messages.findViewById(R.id.sv_chat);
	    		    
		    final Button btn_send = (Button)tab_messages.findViewById(R.id.btn_send);
		    
		    Button btn_attach = (Button)tab_messages.findViewById(R.id.btn_attach);
	        
	        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
			
			final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		    
		    final EditText et_message = (EditText)tab_messages.findViewById(R.id.et_message);
		    
		    RadioButton radio1 = (RadioButton)tab_messages.findViewById(R.id.radio1);
			RadioButton radio2 = (RadioButton)tab_messages.findViewById(R.id.radio2);
			
			final Button btn_load_prev = (Button)tab_messages.findViewById(R.id.btn_load_prev);
			
			// setup() must run before addTab when the TabHost is looked up by id; each tab's
			// content is the R.id.dummy view because the pager shows the real pages.
			tabHost.setup();
			JointActivity.activity = this;
			
			//Lets add the first tab
		    TabHost.TabSpec spec1 = tabHost.newTabSpec("Tab 1");
		    spec1.setIndicator(getResources().getString(R.string.events));
		    spec1.setContent(R.id.dummy);
		    tabHost.addTab(spec1);
		 
		    //Lets add the second tab
		    TabHost.TabSpec spec2 = tabHost.newTabSpec("Tab 2");
		    spec2.setIndicator(getResources().getString(R.string.me_and_buddies));
		    spec2.setContent(R.id.dummy);
		    tabHost.addTab(spec2);
			
			btn_load_prev.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Ignores taps while an earlier LoadOldMessages has not finished.
					if (!loadingOldMessages) {
						new LoadOldMessages(refreshImageView).execute();
					}					
				}
			});

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				
				@Override
				public void onTabChanged(String tabId) {
						
					//switch to the right page
						if (currentPage == 0 && tabHost.getCurrentTab() == 1) {
							viewPager.setCurrentItem(1);
						} else if (currentPage == 1 && tabHost.getCurrentTab() == 0) {
							viewPager.setCurrentItem(0);
						}					
				}
			});
	        
			//get your id and friend's id
		    hisId = Long.parseLong(getIntent().getExtras().getString("id"));
		    myId = Long.parseLong(getIntent().getExtras().getString("myId"));		    
		    hisAvatar = getIntent().getExtras().getString("hisAvatar");
		    lastExtras = getIntent().getExtras();
	
		    //load your avatar
		    ImageView myAvatar = (ImageView)tab_buddies.findViewById(R.id.iv_avatar);
		    new LoadAvatar(JointActivity.me.getAvatar(), null, null, myAvatar,
		    		JointActivity.me.getId(), false).execute();

		    
		    et_message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Send fires only on the key-up event; actions with a null event (soft
					// keyboard actions) are consumed without sending, since the listener always
					// returns true.
					if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
						btn_send.callOnClick();
					}
					return true;
				}
			});
	
		   final ImageButton btn_edit_profile = (ImageButton)tab_buddies.findViewById(R.id.btn_edit_profile);
		   btn_edit_profile.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
		        	Intent i = new Intent(JointMessagesActivity.this, MyProfileActivity.class);
		        	// Records page 1 (buddies) in lastExtras before leaving for the own-profile
		        	// screen.
		        	lastExtras.putString("page", "1");
		        	Bundle extras = new Bundle();
			        extras.putString("id", Long.toString(myId));
					i.putExtras(extras);
					startActivity(i);
					finish();
				}
			});
		    
		    myAvatar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Tapping the own avatar behaves exactly like the edit-profile button.
					btn_edit_profile.performClick();
				}
			});
		    
	        TextView tv_make_offer = (TextView)tab_messages.findViewById(R.id.tv_make_offer); 
	        tv_make_offer.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
	                Intent intent = new Intent(JointMessagesActivity.this, PlaylistActivity.class);
	                
	                Bundle b = new Bundle();
	                
	            	// PlaylistActivity receives both ids, the partner nickname and avatar so an
	            	// offer can be made to this partner.
	            	b.putString("hisId", Long.toString(hisId));
	            	b.putString("myId", Long.toString(myId));
	    		    b.putString("nickname", getIntent().getExtras().getString("hisNickname"));
	    		    b.putString("hisAvatar", hisAvatar);
	                
	                intent.putExtras(b);
	                startActivity(intent);
	                finish();
				}
			});
			
	        btn_send.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
		    		// Sends when the text has any non-space character or an attachment is picked;
		    		// for example "   " with no file does nothing, while empty text with a file
		    		// goes through and SendMessage substitutes a "has sent file" text.
		    		if (!et_message.getText().toString().replaceAll(" ", "").equals("") || blobFilePath != null){
		    			String message = et_message.getText().toString();
		    			new SendMessage(message).execute();
		    		}
				}
			});
	        
		    btn_attach.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
		            Intent i = new Intent(JointMessagesActivity.this, FilepickerActivity.class);
		            
		            Bundle extras = new Bundle();
		            // Request code 1 is handled by the first case of onActivityResult.
		            extras.putString("type", "");
					i.putExtras(extras);
		            
		    		startActivityForResult(i, 1);
				}
			});
		    
		    // buddies tab starts here
	        TextView tv_add_buddy = (TextView)tab_buddies.findViewById(R.id.tv_add_buddy);
	        
	        tv_add_buddy.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
			    	Intent i = new Intent(JointMessagesActivity.this, AddBuddyActivity.class);
			        startActivity(i);
			        finish();
				}
			});
	        
	        ListView lv_buddies = (ListView)tab_buddies.findViewById(R.id.lv_buddies);
	        
	        // The buddies adapter is the static one owned by JointActivity, so its context is
	        // pointed at this activity before the list uses it.
	        JointActivity.adapter_buddies.setContext(this);
	    	
	        lv_buddies.setAdapter(JointActivity.adapter_buddies);
		    lv_buddies.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		    lv_buddies.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
		    	
		    	// listToWork collects checked buddies; setImage1(1) or setImage1(0) marks each
		    	// item's checked look in the shared adapter.
		    	List<UniversalListItem> listToWork = new ArrayList<UniversalListItem>();
		        ActionMode mMode = null;
		    	
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position,
						long id, boolean checked) {
					if (checked) {
						JointActivity.adapter_buddies.getItem(position).setImage1(1);
						listToWork.add(JointActivity.adapter_buddies.getItem(position));
					} else {
						JointActivity.adapter_buddies.getItem(position).setImage1(0);
						listToWork.remove(JointActivity.adapter_buddies.getItem(position));
					}
				}
				
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			        switch (item.getItemId()) {
		            case R.id.remove:
		                // Finishing the mode first runs onDestroyActionMode, which clears the
		                // marks and re-enables the tabs, before RemoveBuddies receives the
		                // collected list.
		                mMode.finish();
		                new RemoveBuddies(listToWork, JointMessagesActivity.this, JointActivity.adapter_buddies).execute();
		                return true;
	                default:
	                    return false;
			        }
				} 
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(R.menu.buddy_context, menu);
					// Tabs are disabled during selection so the user cannot switch pages
					// mid-selection.
					tabHost.getTabWidget().setEnabled(false);
					mMode = mode;
				    return true;
				}
				@Override
				public void onDestroyActionMode(ActionMode mode) {
					for (int i = 0; i<JointActivity.adapter_buddies.getCount(); i++) {
						JointActivity.adapter_buddies.getItem(i).setImage1(0);
					}

					tabHost.getTabWidget().setEnabled(true);
				}
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returns false because the context menu never changes after creation.
					return false;
				}
		    });    
		
		    lv_buddies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
		        	Intent intent = new Intent(JointMessagesActivity.this, MyProfileActivity.class);
		        	
		        	lastExtras.putString("page", "1");
		        	
		        	Bundle extras = new Bundle();
		        	// Opens the tapped buddy's profile by its id; lastExtras remembers page 1
		        	// first.
		        	extras.putString("id", Long.toString(JointActivity.adapter_buddies.getItem(position).getId1()));
					intent.putExtras(extras);
		        	startActivity(intent);
		        	finish();
				}    
	        });
	        
	        TextView tv_nickname = (TextView)tab_buddies.findViewById(R.id.tv_nickname);
	        tv_nickname.setText(JointActivity.me.getNickname());
	        // events tab starts here
			radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The two radio buttons are not in a group: showMessages unchecks radio2 and
					// showOffers unchecks radio1, so these listeners keep exactly one checked.
					if (isChecked) {
						showMessages();				
					}						
				}
			});
			
			radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showOffers();
					}
				}
			});
			
			ListView lv_offers = (ListView)tab_messages.findViewById(R.id.lv_offers);
			
			lv_offers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
		        	Intent intent = new Intent(JointMessagesActivity.this, JointOffersActivity.class);
		        	
					Bundle b = new Bundle();
					b.putString("id1", Long.toString(hisId));
					b.putString("id2", Long.toString(myId));
					// hostId is the text before the first "%" of the item's data; for data "12%34"
					// it is "12". LoadEvents stores data as sender%receiver.
					b.putString("hostId", adapter_offers.getItem(position).getData()
							.replaceFirst("(.*?)%.*", "$1"));
					b.putString("hisAvatar", hisAvatar);
					b.putString("id_offer", Long.toString(adapter_offers.getItem(position).getId1()));
					b.putString("artist-title", adapter_offers.getItem(position).getPrimary());
					b.putString("nickname", getIntent().getExtras().getString("hisNickname"));
									
		        	intent.putExtras(b);
		        	startActivity(intent);
		        	finish();
				}
			});
			
			// Page order must match the tab order: index 0 is messages and offers, index 1 is
			// buddies.
			final List<View> pages = new ArrayList<View>();
			
			pages.add(tab_messages);
			pages.add(tab_buddies);		
			
			SamplePageAdapter pageAdapter = new SamplePageAdapter(pages);
	
			viewPager.setAdapter(pageAdapter);
			
			// A "page" extra opens the given page and selects the matching tab; the value is then
			// cleared in lastExtras.
			if (getIntent().getExtras().getString("page") != null) {
				viewPager.setCurrentItem(Integer.parseInt(getIntent().getExtras().getString("page")));
				tabHost.setCurrentTab(Integer.parseInt(getIntent().getExtras().getString("page")));
				lastExtras.putString("page", null);
			} else {
				viewPager.setCurrentItem(0);
			}
			
			currentPage = viewPager.getCurrentItem();
			
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
				@Override
				public void onPageScrollStateChanged(int arg0) {				
				}
	
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {				
				}
	
				@Override
				public void onPageSelected(int position) {
					if (position == 1) {
						tabHost.setCurrentTab(1);
					} else {
						tabHost.setCurrentTab(0);
					}
					
					currentPage = position;
				}			
	
			});
			
			// getPreferences(0) is this activity's private preference file; onPause stores 1 there
			// when offers were showing. Coming from the adapter ("fromadapter" set) always opens
			// messages.
			SharedPreferences settings = getPreferences(0);
			
			int radiobutton = settings.getInt("radiobutton", 0);
			
			if (radiobutton != 0 && getIntent().getExtras().getString("fromadapter") == null) {
				showOffers();
				radio2.setChecked(true);			
			} else {
				showMessages();		
				radio1.setChecked(true);	
			}
			
			//if we have something in history for this conversation
			if (history.get(hisId) != null) {					
				boolean needToReload = false;
				
				//and if there is an invitation
				for (JointChatHistoryUnit unit: history.get(hisId).getChatHistory()) {
						if (unit.getIsInvite()) {
							needToReload = true;
							break;
						}
				}
				
				//if there isn't an invitation
				if (!needToReload) {
					//write history in this activity
					for (JointChatHistoryUnit unit: history.get(hisId).getChatHistory()) {
						long id_user = unit.getId();
						
						// Takes the date of the first history unit, which is the top row once the
						// history is redrawn in order.
						if (firstMsgDate == 0) {
							firstMsgDate = unit.getDate();
						}
			    		
			    		String message = unit.getMessage();
			                		
			    		String blob = null;
			    		
			    		// Attachment keys are kept only for partner messages, so only their
			    		// attachment rows get a download click handler in putMessage.
			    		if (id_user != myId) {									
			    			blob = unit.getBlob();
						}
			    		
			    		String blobText = unit.getBlobText();
			    		putMessage(message, id_user, JointActivity.getDate(unit.getDate(), true), 
			    				blob, blobText, false);	
					}
					
					List<UniversalListItem> offersHistory = history.get(hisId).getOffersHistory();

					// The adapter gets its own list holding the same items; later refreshes add
					// new offers to the history list and the adapter list separately.
					List<UniversalListItem> list = new ArrayList<UniversalListItem>();
					
					list.addAll(offersHistory);
					
					adapter_offers = new OffersArrayAdapter(this, R.layout.offers_list_item, list);
					lv_offers.setAdapter(adapter_offers);
														
					// With no offers the list is hidden and the empty-state text shown;
					// RefreshJointMessages reverses this when offers arrive.
					if (adapter_offers.isEmpty()) {
						lv_offers.setVisibility(View.GONE);
						TextView tv = (TextView)tab_messages.findViewById(R.id.tv_no_offers);
						tv.setVisibility(View.VISIBLE);
					}
					
					if (history.get(hisId).getLoadOld()) {
						btn_load_prev.setVisibility(View.VISIBLE);
					} else {
						btn_load_prev.setVisibility(View.GONE);
					}
	
					//and fetch the new events
					new RefreshJointMessages(refreshImageView, true, true).execute();
				//again if there is the invitation	
				} else {
					//clean history
					history.remove(hisId);
					history.put(hisId, new JointMessagesHistory());
					
					//and start everything over
					new LoadEvents(this).execute();
				}						
			//if there is no such conversation in the history			
			} else {
				//add new unit to the history
				history.put(hisId, new JointMessagesHistory());
				
				//and start with load events
				new LoadEvents(this).execute();
			}
		}
	}	
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // Marker checked at the top of onCreate.
	  outState.putString("exit", "exit");
	}
	
	/**
	 * Shows the chat and the send panel, hides offers, unchecks the offers radio button, then
	 * scrolls to the newest message.
	 */
	private void showMessages() {
		LinearLayout ll_offers = (LinearLayout)tab_messages.findViewById(R.id.ll_offers);
		RelativeLayout rl_sendpanel = (RelativeLayout)tab_messages.findViewById(R.id.rl_sendpanel);
		RadioButton radio2 = (RadioButton)tab_messages.findViewById(R.id.radio2);
		
		sv_chat.setVisibility(View.VISIBLE);
		ll_offers.setVisibility(View.GONE);
		rl_sendpanel.setVisibility(View.VISIBLE);
		
		radio2.setChecked(false);		
		
		scrollToBottom();
	}
	
	/**
	 * Hides the chat and the send panel, shows offers and unchecks the messages radio button;
	 * unlike showMessages it does not scroll.
	 */
	private void showOffers() {
		LinearLayout ll_offers = (LinearLayout)tab_messages.findViewById(R.id.ll_offers);
		RelativeLayout rl_sendpanel = (RelativeLayout)tab_messages.findViewById(R.id.rl_sendpanel);
		RadioButton radio1 = (RadioButton)tab_messages.findViewById(R.id.radio1);
		
		sv_chat.setVisibility(View.GONE);
		ll_offers.setVisibility(View.VISIBLE);
		rl_sendpanel.setVisibility(View.GONE);
		
		radio1.setChecked(false);
	}

 	/**
 	 * Builds one chat row (avatar plus text bubble with a grey date) and, when blobText is set, an
 	 * attachment row under it, inserting both into the chat layout at the end or, with atStart, at
 	 * the top. Own messages sit left with bubble chat1; partner messages sit right with chat2 and
 	 * a profile link on the avatar.
 	 */
 	private void putMessage(String msg, long id, String date, String blob, String blobText, boolean atStart) {			
 		RelativeLayout rl = new RelativeLayout(getBaseContext());
 		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
 				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
 		rl.setLayoutParams(rlparams);
 		
 		// Consecutive rows from one sender get 8 dp top padding, a change of sender gets 16 dp.
 		if (previousId == id) {
 			rl.setPadding(0, getInPx(8), 0, 0);
 		} else {
 			rl.setPadding(0, getInPx(16), 0, 0);
 		}
 		
 		ImageView avatar = new ImageView(getBaseContext());
 		// Id 1 is the anchor for the RIGHT_OF and LEFT_OF rules that place the bubble beside the
 		// avatar.
 		avatar.setId(1);
 		avatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedview));
 		avatar.setPadding(getInPx(2), getInPx(2), getInPx(2), getInPx(2));
 		avatar.setImageResource(R.drawable.default_avatar);
 		
 		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(getInPx(44), getInPx(44));
 		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
 				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
 		 		
 		TextView message = new TextView(getBaseContext());
 		
 		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
 		message.setTextColor(Color.WHITE);
 		
 		// Three spaces separate the text from the small grey date appended after it.
 		message.setText(msg + "   ");
 		
 		message.setGravity(Gravity.CENTER_VERTICAL);
 		
 		message.append(Html.fromHtml("<font color=\"grey\"><small>" + date + "</small></font>"));
 		message.setMinimumWidth(getInPx(100));
 		
 		String blobKey;
 		//если отправитель не собеседник, то это ваше сообщение
 		if (id != hisId) {
 			blobKey = JointActivity.me.getAvatar();
 			rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
 			rlp2.addRule(RelativeLayout.RIGHT_OF, 1);
 			rlp2.setMargins(getInPx(20), 0, 0, 0);
 			message.setBackgroundResource(R.drawable.chat1);
 			//если сообщение не от вас, то выравниваем по правому краю
		} else {
			blobKey = hisAvatar;
	 		rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	 		rlp2.addRule(RelativeLayout.LEFT_OF, 1);
	 		rlp2.setMargins(0, 0, getInPx(20), 0);
	 		message.setBackgroundResource(R.drawable.chat2);
			
	 		avatar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
		        	Intent i = new Intent(JointMessagesActivity.this, MyProfileActivity.class);
		        	
		        	// Records page 0 before opening the partner profile with "class" set to
		        	// "messages".
		        	lastExtras.putString("page", "0");
		        	
		        	Bundle extras = new Bundle();
			        extras.putString("id", Long.toString(hisId));
			        extras.putString("class", "messages");
			        
					i.putExtras(extras);
					startActivity(i);
					finish();
				}
			});
		}
 		
 		new LoadAvatar(blobKey, null, null, avatar, id, false).execute();
 		
 		// Updated after the padding choice above, so the next row compares against this sender.
 		previousId = id;
 		avatar.setLayoutParams(rlp1);
 		
 		message.setLayoutParams(rlp2);
 			
 		//вьюха сообщения, вставляется в лейаут. 
 		rl.addView(avatar);
 		rl.addView(message);
 		
 		LinearLayout ll_chat = (LinearLayout)tab_messages.findViewById(R.id.chat);
 		
 		// At the top, the row goes to index 0 and its attachment row to index 1, keeping the
 		// attachment directly under its message.
 		if (!atStart) {
 			ll_chat.addView(rl);
 		} else {
 			ll_chat.addView(rl, 0);
 		}
 		
 		if (blobText != null) {
 			RelativeLayout atch = new RelativeLayout(this);
 			atch.setLayoutParams(new RelativeLayout.LayoutParams(
 	 				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
 	 		
 			atch.setPadding(0, getInPx(4), 0, 0);
 			
 	 		View v1 = new View(this);

 	 		v1.setLayoutParams(new RelativeLayout.LayoutParams(
 	 				ViewGroup.LayoutParams.MATCH_PARENT, getInPx(50)));
 	 		
 	 		// v1 is a 50 dp background area that takes the click, v2 a 1 px divider across the
 	 		// top, and tv the file text with the attachment icon.
 	 		v1.setBackgroundResource(R.drawable.button_selector2);
 	 		
 	 		View v2 = new View(this);
 	 		
 	 		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
 	 				ViewGroup.LayoutParams.MATCH_PARENT, getInPx(1));
 	 		
 	 		rlp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
 	 		
 	 		v2.setLayoutParams(rlp3);
 	 		v2.setBackgroundColor(0x55555555);
 	 		
 	 		TextView tv = new TextView(this);
 	 		
 	 		RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(
 	 				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
 	 		
 	 		if (!atStart) {
 	 			ll_chat.addView(atch);
 	 		} else {
 	 			ll_chat.addView(atch, 1);
 	 		}
 	 		
 	 		// Only rows with a blob key can be clicked; the chooser returns a folder and the key,
 	 		// handled as DOWNLOAD_ATTACHMENT in onActivityResult.
 	 		if (blob != null) {
 				v1.setOnClickListener(new View.OnClickListener() {				
 					@Override
 					public void onClick(View v) {
 						Intent i = new Intent(JointMessagesActivity.this, ChoosePlaylistActivity.class);
 						
 						Bundle extras = new Bundle();
 						extras.putString("save", blobText);
 						extras.putString("blob", blob);
 						extras.putString("nickname", getIntent().getExtras().getString("hisNickname"));
 						
 						i.putExtras(extras);
 						startActivityForResult(i, DOWNLOAD_ATTACHMENT);
 					}
 				});
 			}
 		}
 		
	}
 	
 	/**
 	 * Rounds dp times the display density half up; for example 15 dp at density 1.5 gives 22.5 +
 	 * 0.5 = 23 px.
 	 */
 	private int getInPx(int dp) {
 	    // Get the screen's density scale
 	    final float scale = getResources().getDisplayMetrics().density;
 	    // Convert the dps to pixels, based on density scale
 	    return (int) (dp * scale + 0.5f);
 	}
 	
 	/**
 	 * Posts the event id as the request body; it blocks on the network, so callers invoke it from
 	 * doInBackground. Failures are printed and otherwise ignored.
 	 */
 	private void setEventNotNew(long id_event) {
 		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS); 
        HttpPost httppost = new HttpPost("http://app-server.example" + 
        		"/set_event");
        
        try {
        	httppost.setEntity(new StringEntity(Long.toString(id_event)));
        	
        	httpclient.execute(httppost);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
 	}
 	
 	/**
 	 * Appends accept and decline buttons to the chat for an invitation unit and forces the
 	 * messages view with the radio buttons hidden until an answer is given.
 	 */
 	private void addInvitationButtons(JointChatHistoryUnit unit) {
 		final View ll_accept_decline = getLayoutInflater().inflate(R.layout.accept_decline_buddy, null);
 		ll_accept_decline.setVisibility(View.VISIBLE);
 		
 		LinearLayout ll_chat = (LinearLayout)tab_messages.findViewById(R.id.chat);
 		ll_chat.addView(ll_accept_decline);
 		
 		final LinearLayout ll_radio = (LinearLayout)tab_messages.findViewById(R.id.ll_radiobuttons);
 		ll_radio.setVisibility(View.GONE);
 		
 		sv_chat.setVisibility(View.VISIBLE);
 		
 		LinearLayout ll_offers = (LinearLayout)tab_messages.findViewById(R.id.ll_offers);
 		RelativeLayout rl_sendpanel = (RelativeLayout)tab_messages.findViewById(R.id.rl_sendpanel);
 		RadioButton radio1 = (RadioButton)tab_messages.findViewById(R.id.radio1);
 		RadioButton radio2 = (RadioButton)tab_messages.findViewById(R.id.radio2);		
 		
 		ll_offers.setVisibility(View.GONE);
 		rl_sendpanel.setVisibility(View.VISIBLE);
 		
 		radio1.setChecked(true);		
 		radio2.setChecked(false);		
 		
 		showMessages();
 		
 		Button btn_accept = (Button)ll_accept_decline.findViewById(R.id.btn_accept);
 		btn_accept.setOnClickListener(new View.OnClickListener() {				
 			@Override
 			public void onClick(View v) {
 				//call accept buddy function
 				new SetRelations("accept").execute();
 				
 				ll_accept_decline.setVisibility(View.GONE);
 				ll_radio.setVisibility(View.VISIBLE);
 				
 				// Clearing the flag on the cached unit lets a later onCreate redraw this
 				// conversation from history instead of reloading it.
 				unit.setIsInvite(false);
 			}
 		});
 		
 		Button btn_decline = (Button)ll_accept_decline.findViewById(R.id.btn_decline);
 		btn_decline.setOnClickListener(new View.OnClickListener() {				
 			@Override
 			public void onClick(View v) {
 				//call decline buddy function
 				new SetRelations("decline").execute();
 				
 				// Stops polling; the decline message sent by SetRelations then sees
 				// invitationDeclined and leaves the screen.
 				timer.cancel();
 				
 				invitationDeclined = true;
 			}
 		});
 	}
 	
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		
 		if (resultCode == Activity.RESULT_OK) {
 			switch (requestCode) {
 				case 1:
 	 				// The picker returns "path" and "name"; the file is shown in the attachment
 	 				// panel, and that panel's visibility is what SendMessage checks to decide
 	 				// whether to upload.
 	 				blobFilePath = data.getExtras().getString("path");
 	 				String name = data.getExtras().getString("name");
 	 				
 	 				final RelativeLayout rl = (RelativeLayout)tab_messages.findViewById(R.id.rl_atchmnt);
 	 				rl.setVisibility(View.VISIBLE);
 	 				
 	 				File file = new File(blobFilePath);	 				
 	 				TextView tv = (TextView)tab_messages.findViewById(R.id.tv_filename);
 	 	 			// Size is shown in whole kilobytes by integer division; 2500 bytes shows as 2
 	 	 			// KB. This text later becomes the attachment's blobText.
 	 	 			tv.setText(name + "\n" + file.length()/1024 + " KB");
 	 				
 	 	 			Button btn_cancel = (Button)tab_messages.findViewById(R.id.btn_cancel);
 	 	 			
 	 	 			final TextView tv1 = tv;
 	 	 			
 	 	 			btn_cancel.setOnClickListener(new View.OnClickListener() {				
 	 					@Override
 	 					public void onClick(View v) {
 	 						rl.setVisibility(View.GONE);
 	 						tv1.setText("");
 	 						blobFilePath = null;
 	 					}
 	 				});
 				break;		
 				case DOWNLOAD_ATTACHMENT:
 					// Starts the download with the folder, display name and blob key returned by
 					// the chooser.
 					String path = data.getExtras().getString("dir");
 					String name1 = data.getExtras().getString("name");
 					String blob = data.getExtras().getString("blob");	 				
 					
 					new DownloadFile(this, path, name1, blob).execute();			
 				break;
 	 		}			
 		}
 	}
 	
 	public boolean onCreateOptionsMenu(Menu menu) {
 	    // Inflate the menu; this adds items to the action bar if it is present.
 	    getMenuInflater().inflate(R.menu.joint_messages_menu, menu);
 	    
 	    final MenuItem refreshItem = menu.findItem(R.id.refresh);
 	    
 		// The refresh item is an ImageView action view; tapping it refreshes and scrolls to the
 		// bottom.
 		refreshImageView = (ImageView)refreshItem.getActionView();
 		refreshImageView.setClickable(true);
 		refreshImageView.setBackgroundResource(R.drawable.refresh);
 		refreshImageView.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {	
 				new RefreshJointMessages(refreshImageView, false, true).execute();
 			}
 		});
 		
 	    return true;
 	}
 	
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 	    // Handle item selection
 	    switch (item.getItemId()) {
 	        case android.R.id.home:
 	        	Intent i = new Intent(this, JointActivity.class);
 	        	// Returning from an adapter-started screen opens JointActivity on page 1.
 	        	if (getIntent().getExtras().getString("fromadapter") != null) {
 	        		Bundle extras = new Bundle();
 	        		extras.putString("page", "1");
 	        		i.putExtras(extras);
 	        	}
 				startActivity(i);
 				finish();
 	            return true;
 	        default:
 	        	// Any other menu item starts GTalkService with this screen's extras plus "class"
 	        	// set to "messages".
 	        	startService(new Intent(this, GTalkService.class).putExtras(getIntent()).putExtra("class", "messages"));
 	            return true;
 	    }
 	}
 	
 	@Override
 	public void onPause() {
 		super.onPause();
 		
 		// onResume always creates the timer before onPause can run, so it is non-null here.
 		timer.cancel();
 		
 		// Stores 0 when messages are showing and 1 otherwise; onCreate reads it back.
 		int radiobutton = 1;
 		
 		if (((RadioButton)tab_messages.findViewById(R.id.radio1)).isChecked()) {
 			radiobutton = 0;
 		}
 		
 		SharedPreferences settings = getPreferences(0);
 		SharedPreferences.Editor editor = settings.edit();
 		
 		editor.putInt("radiobutton", radiobutton);
 		editor.commit();
 	}
 	
 	@Override
 	public void onResume() {
 		super.onResume();
 		
 		// Cancels any earlier timer so only one polling schedule exists; the first refresh runs
 		// after 5 s, then every 10 s.
 		if (timer != null) {
 			timer.cancel();
 		}
 		
 		timer = new Timer();
		
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				new RefreshJointMessages(refreshImageView, false, false).execute();		
			} 
		}, 5000, 10000);
 	}
 	
 	public void onDestroy() {
 		super.onDestroy(); 		
 		if (adapter_offers != null) {
	 		// Removes the adapter's pending blinker runnable so its handler stops calling it after
	 		// the activity is gone.
	 		adapter_offers.handler.removeCallbacks(adapter_offers.blinkerTask);
 		}
 	}
 	
    private void scrollToBottom() {    	
    	// The 100 ms delay gives rows just added a layout pass before fullScroll moves to the
    	// bottom.
    	sv_chat.postDelayed(new Runnable() {
			@Override
			public void run() {
				sv_chat.fullScroll(ScrollView.FOCUS_DOWN);				
			}
		},100);
    }
    
    @Override
    public void onBackPressed() {
    	// Same navigation as the home button.
    	Intent i = new Intent(this, JointActivity.class);
    	if (getIntent().getExtras().getString("fromadapter") != null) {
    		Bundle extras = new Bundle();
    		extras.putString("page", "1");
    		i.putExtras(extras);
    	}
		startActivity(i);
		finish();
    }
 	
	/**
	 * Sends one message, first uploading the picked attachment when the attachment panel is
	 * visible, and on success adds it to history and the chat. The dialog's cancel flag aborts the
	 * upload and skips the final post.
	 */
	class SendMessage extends AsyncTask <String, Integer, Boolean> {
		ProgressDialog dialog;
		String message = "";
		/**
		 * True only when the final send_event post returned a response; onPostExecute adds the
		 * message only then.
		 */
		Boolean sent = false;
		String blobText = "";
		long totalSize = 0;
		boolean cancel = false;
		
		SendMessage(String message) {
			// Newlines become spaces; text made only of spaces becomes the "has sent file" text
			// instead.
			this.message = message.replaceAll("\n", " ");
			if (message.replaceAll(" ", "").equals("")) {
				this.message = getResources().getString(R.string.has_sent_file);
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(JointMessagesActivity.this);
			dialog.setMessage(getResources().getString(R.string.sending_data));
			dialog.show();
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel = true;					
				}
			});
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) {
			    dialog.dismiss();
			}
			
			if (sent) {
				// The local time is packed as a yyMMddHHmmss number; dateToUtc converts it for
				// history and getDate formats it for display.
				DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
				Date dt = new Date();
				
				Long date = Long.parseLong(dateFormat.format(dt));
				
				RelativeLayout rl = (RelativeLayout)tab_messages.findViewById(R.id.rl_atchmnt);
				
				// The panel's visibility picks the branch: with an attachment the row shows
				// blobText but gets no blob key, so own attachments are not clickable.
				if (rl.getVisibility() != View.VISIBLE) {

					if (history.get(hisId) != null) {
						history.get(hisId).getChatHistory().add(new JointChatHistoryUnit(message, myId, JointActivity.dateToUtc(date), null, null, false));
					}
					
					putMessage(message, myId, JointActivity.getDate(date, false), null, null, false);
				} else {
					history.get(hisId).getChatHistory().add(new JointChatHistoryUnit(message, myId, JointActivity.dateToUtc(date), null, blobText, false));
					putMessage(message, myId, JointActivity.getDate(date, false), null, blobText, false);	
									
					rl.setVisibility(View.GONE);
					
					TextView tv = (TextView)tab_messages.findViewById(R.id.tv_filename);
					tv.setText("");
					
					blobFilePath = null;
				}
				
				((EditText)tab_messages.findViewById(R.id.et_message)).setText("");
				
				scrollToBottom();					
			}
			
			// After the decline message is posted, the conversation is dropped from history and
			// the screen returns to JointActivity.
			if (invitationDeclined) {
				history.remove(hisId);
				
				Intent i = new Intent(JointMessagesActivity.this, JointActivity.class);
				
				startActivity(i);
				finish();
			}
		}
	 
		/**
		 * Shows the upload percentage published by the progress listener.
		 */
		protected void onProgressUpdate(Integer... args) {	
			dialog.setMessage(getResources().getString(R.string.sending_data) + " \n("
					+ args[0] + " %)");
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
	        DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	        	   	
            HttpResponse response = null;
            
            String blobKey = null;
            
            String s = "", received = null;
            
            int type = 0;
            
			RelativeLayout rl = (RelativeLayout)tab_messages.findViewById(R.id.rl_atchmnt);
            
            // Upload runs in two steps: a first post asks the server for an upload URL, then the
            // file is posted there as multipart.
            if (rl.getVisibility() == View.VISIBLE) {    	            	
               	// The query carries the normalized account email and own id; the body is the
               	// literal request "givemeurl".
               	HttpPost httppost = new HttpPost("http://app-server.example" 
               			+ "/upload" + "?email=" + MyProfileActivity.normalize(GetSome.getEmail(JointMessagesActivity.this))
               			+ "&id=" + JointActivity.me.getId());
            
               	try {
            		String requestText = "givemeurl";
            		
             	    StringEntity entity = new StringEntity(requestText);
             	    
             	    httppost.setEntity(entity);

            	    response = httpclient.execute(httppost);
            	    received = EntityUtils.toString(response.getEntity());
					
				} catch (Exception e) {
					e.printStackTrace();
				}
               	
               	// Without a reply nothing is sent, so sent stays false and the panel stays open.
               	if (received == null) {
               		return true;
               	}
               	
               	DefaultHttpClient httpclient1 = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
            	// The last character of the reply is dropped before it is used as the upload URL.
            	HttpPost httppost2 = new HttpPost(received.substring(0, received.length() - 1));
            	
            	try {	
                	CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
					    @Override
					    public void transferred(long num) {
					        // Percent of totalSize sent so far; for example 512 of 2048 bytes
					        // publishes 25. totalSize is set below, before execute starts the
					        // transfer.
					        publishProgress((int) ((num / (float) totalSize) * 100));
					        
					        if (cancel) {
					        	httppost2.abort();
					        }
					    }
					});
            		
            		// The file is labelled image/jpeg and sent as a part named after the account
            		// email.
            		ContentBody attachment = new FileBody(new File(blobFilePath), "image/jpeg");
            		
                    entity.addPart(GetSome.getEmail(JointMessagesActivity.this), attachment);              
            		
                    httppost2.setEntity(entity);
	            
                    totalSize = entity.getContentLength();
	            	
	                response = httpclient1.execute(httppost2);
	            	blobKey = EntityUtils.toString(response.getEntity());
	            	
	            	
	            } catch (Exception e) {
	    			e.printStackTrace();
	    		}
            	
            	if (blobKey == null) {
            		return true;
            	}
            	
            	if (!cancel) {
	            	// The blob key (last character dropped) and the panel's "name\nsize KB" text
	            	// go in the query, with the newline encoded as %0A.
	            	s = "&blob=" + blobKey.substring(0, blobKey.length() - 1);
	          		
	          		TextView tv = (TextView)tab_messages.findViewById(R.id.tv_filename);
	          		blobText = tv.getText().toString();
	          		s += "&blobtext=" + MyProfileActivity.normalize(blobText);
	          		
	              	s = s.replace("\n", "%0A");
	              	
	              	// type 1 marks the event as carrying an attachment; it stays 0 for plain text.
	              	type = 1;
              	}
            	               	
            }
			
            if (!cancel) {
            	DefaultHttpClient httpclient1 = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
                
                HttpPost httppost = new HttpPost("http://app-server.example" + "/send_event?type=" + type + s);
             	
                try {
                	
                	// Body format is myId%hisId%message, encoded as UTF-8.
                	StringEntity entity = new StringEntity(myId + "%" + hisId + "%" + message, HTTP.UTF_8);
                	
                    httppost.setEntity(entity);
    	            
                    response = httpclient1.execute(httppost);
                	
    	            if (response != null) {
    	            	sent = true;
    	            }
    	            	            
                } catch (Exception e) {}
            }

			// Always true; the outcome travels in sent.
			return true;
		}
	}
	
	/**
	 * First load of a conversation: fetches the latest events, splits them into messages and
	 * offers, fills history, the chat and the offers list, and starts polling if no timer exists
	 * yet.
	 */
	class LoadEvents extends AsyncTask<String, String, Boolean> {
		private List<Event> messages = new ArrayList<Event>();
		private List<Event> offers = new ArrayList<Event>();
		private Activity activity;
		private ProgressDialog dialog;
	
		LoadEvents (Activity activity) {
			this.activity = activity;
			
			dialog = new ProgressDialog(activity);
			// The dialog cannot be dismissed, so the screen stays blocked until the load finishes.
			dialog.setCancelable(false);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading_data));
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) {
			    dialog.dismiss();
			}
			
			// A "lastType" extra of "0" shows messages and "1" shows offers; it is then cleared in
			// lastExtras.
			if (getIntent().getExtras().getString("lastType") != null) {
				RadioButton radio1 = (RadioButton)tab_messages.findViewById(R.id.radio1);
				RadioButton radio2 = (RadioButton)tab_messages.findViewById(R.id.radio2);
				
				if (getIntent().getExtras().getString("lastType").equals("0")) {				
					showMessages();
					radio1.setChecked(true);
				} else if (getIntent().getExtras().getString("lastType").equals("1")){	
					showOffers();
					radio2.setChecked(true);
				}
				
				lastExtras.putString("lastType",null);
			}
			
			// A batch of exactly six is treated as meaning more remain: the sixth is dropped and
			// loadOld is set; any other count hides the load-previous button.
			if (messages.size() == 6) {
				messages.remove(messages.size() - 1);
				history.get(hisId).setLoadOld(true);
			} else {
				Button btn_load_prev = (Button)tab_messages.findViewById(R.id.btn_load_prev);
				btn_load_prev.setVisibility(View.GONE);
				history.get(hisId).setLoadOld(false);
			}
			
			// Each message is inserted at the top, so iteration order is reversed; events A then B
			// end as B above A. firstMsgDate ends as the date of the last event handled, the top
			// row.
			for (Event msg: messages) {
				long id_user = msg.getIdUser1();
				long date = msg.getDate();

				firstMsgDate = date;
				
             	String text = msg.getBlobText();
             	String key = null;
				
				// Attachment keys are kept only for other users' messages, so own attachments stay
				// unclickable.
				if (id_user != JointActivity.me.getId()) {
					key = msg.getBlobKey();
				}
					 					
				history.get(hisId).getChatHistory().add(0, new JointChatHistoryUnit(msg.getText(), id_user, date, key, text, msg.getIsInvite()));
					
				putMessage(msg.getText(), id_user, JointActivity.getDate(date, true), key, text, true);
				
				// the unit was inserted at the start of the history
				if (msg.getIsInvite())
					addInvitationButtons(history.get(hisId).getChatHistory().get(0));
			}			
			
			List<UniversalListItem> listOffers = new ArrayList<UniversalListItem>();
			
			// Each offer's secondary text is "date%type"; RefreshJointMessages later replaces its
			// last character with a new type.
			for (Event offer: offers) {		
				long id = offer.getId();

				long date = offer.getDate();					
				int type = offer.getType();
				
				UniversalListItem item = new UniversalListItem(offer.getText(), JointActivity.getDate(date, true) 
						+ "%" + type, 0, 0);
				
				item.setId1(id);
				
				// Data and avatar text list the offer's sender first, then the receiver.
				if (offer.getIdUser1() == myId) {
					item.setData(myId + "%" + hisId);
					item.setAdditionalText(JointActivity.me.getAvatar() + "%" + hisAvatar);
				} else {
					item.setData(hisId + "%" + myId);
					item.setAdditionalText(hisAvatar + "%" + JointActivity.me.getAvatar());
				}
				
				listOffers.add(item);
			}
			
			history.get(hisId).getOffersHistory().addAll(listOffers);
			
			adapter_offers = new OffersArrayAdapter(JointMessagesActivity.this, 
					R.layout.offers_list_item, listOffers);
			
			ListView lv_offers = (ListView)findViewById(R.id.lv_offers);
			lv_offers.setAdapter(adapter_offers);
														
			if (adapter_offers.isEmpty()) {
				lv_offers.setVisibility(View.GONE);
				TextView tv = (TextView)findViewById(R.id.tv_no_offers);
				tv.setVisibility(View.VISIBLE);
			}
			
			// Only starts polling if onResume has not already made a timer; first run after 3 s,
			// then every 10 s.
			if (timer == null) {
				timer = new Timer();
				
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						new RefreshJointMessages(refreshImageView, false, false).execute();		
					} 
				}, 3000, 10000);
			}
		}
	 
		@Override
		protected Boolean doInBackground(String... args) {	        
	        String received = "";
    		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	        HttpResponse response = null;
	        HttpPost httppost = new HttpPost("http://app-server.example" + 
	        		"/load_events?type=0&amount=" + MESSAGES_IN_TIME);
	        
	        try {
	        	String args1 = myId + "%" + hisId;  
	        	StringEntity entity = new StringEntity(args1);
	            httppost.setEntity(entity);
	            
	            response = httpclient.execute(httppost);
	        	
	    		received = EntityUtils.toString(response.getEntity());	    
	    		
            } catch (Exception e) {}
	        
	        if (!received.equals("")) {
	        	if (!received.equals("no_messages")) {
		            Gson gson = new Gson();
					
		            Event events[] = gson.fromJson(received, Event[].class);
		            
		            for (int i = 0; i<events.length; i++) {
		            	if (events[i].getIsMessage()) {
		            		messages.add(events[i]);
		            	} else {
		            		offers.add(events[i]);
		            	}
		            	
		    			// Events flagged new are reported back one at a time.
		    			if (events[i].getIsNew()) {
		    				setEventNotNew(events[i].getId());
		    			}
		            }	            
		            
		            // Reverses offers, then moves those with a non-zero type ahead of type-0 ones,
		            // keeping order within each group; types 0,2,0,1 become 1,0,2,0 and then
		            // 1,2,0,0.
		            Collections.reverse(offers);
		            
					List<Event> tmp = new ArrayList<Event>();
					
					for (int i = 0; i<offers.size(); i++) {
						Event offer = offers.get(i);
						
						if (offer.getType() != 0) {
							tmp.add(offer);
						}
					}
					
					for (Event offer: offers) {
						if (!tmp.contains(offer)) {
							tmp.add(offer);
						}
					}
					
					offers = tmp;
	        	}
	        } else {
	        	// The toast must be shown on the UI thread because doInBackground runs off it.
	        	activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		            	Toast.makeText(activity, getResources().getString(R.string.check_your_connection), 
		            			Toast.LENGTH_LONG).show();
					}
				});
	        }
	        
	        return true;
	    }
	}
		
	/**
	 * Loads earlier messages before firstMsgDate and inserts them at the top of the chat and
	 * history, hiding the load-previous button while it runs.
	 */
	class LoadOldMessages extends AsyncTask<String, String, Boolean> {

		String received = "";
		List<Event> messages = new ArrayList<Event>();
		View view;
		
		LoadOldMessages (View v) {
			// The flag is raised in the constructor, before execute, so the button's check sees it
			// immediately.
			loadingOldMessages = true;
			view = v;
		}
		
		@Override
	    protected void onPreExecute() {	
			
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
		    	   	// The refresh icon spins and ignores taps until onPostExecute clears the
		    	   	// animation.
		    	   	if (view != null) {
		     	    	Animation rotation = AnimationUtils.loadAnimation(JointMessagesActivity.this, R.anim.rotation);
		    	    	rotation.setRepeatCount(Animation.INFINITE);
		    	    	view.startAnimation(rotation);
		    	    	view.setClickable(false);
		    	   	}					
				}
			});
	    	
	    	Button btn_load_prev = (Button)tab_messages.findViewById(R.id.btn_load_prev);
	    	
	    	btn_load_prev.setVisibility(View.GONE);
	    	
	    	ProgressBar progress_bar = (ProgressBar)tab_messages.findViewById(R.id.progress_bar);
	    	progress_bar.setVisibility(View.VISIBLE);
	    }
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (view != null) {
				view.clearAnimation();
				view.setClickable(true);
			}
			
			// Same rule as LoadEvents: six events means the sixth is dropped and the button shown
			// again; fewer leaves it hidden.
			if (messages.size() == 6) {
				messages.remove(messages.size() - 1);
				
				Button btn_load_prev = (Button)tab_messages.findViewById(R.id.btn_load_prev);
				
				btn_load_prev.setVisibility(View.VISIBLE);
				history.get(hisId).setLoadOld(true);
			} else {
				history.get(hisId).setLoadOld(false);
			}
			
			for (Event msg: messages) {
				long id_user = msg.getIdUser1();
				long date = msg.getDate();

				firstMsgDate = date;
				
             	String text = msg.getBlobText();
             	String key = null;
             	
             	if (id_user != JointActivity.me.getId()) {
					key = msg.getBlobKey();
				}
					 					
				// Older messages are stored without the invitation flag, so they never show
				// invitation buttons.
				history.get(hisId).getChatHistory().add(0, new JointChatHistoryUnit(msg.getText(), id_user, date, key, text, false));
					
				putMessage(msg.getText(), id_user, JointActivity.getDate(date, true), key, text, true);
			}			
			
			ProgressBar progress_bar = (ProgressBar)tab_messages.findViewById(R.id.progress_bar);
			progress_bar.setVisibility(View.GONE);
			
			loadingOldMessages = false;
		}
		
		@Override
		protected Boolean doInBackground(String... args) {	        	            
	        HttpResponse response = null;
    		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	        // Type 6 with the date of the top row asks for events before it.
	        HttpPost httppost = new HttpPost("http://app-server.example" + 
	        		"/load_events?type=6&date=" + firstMsgDate + "&amount=" + MESSAGES_IN_TIME);
	        
	        try {	        		        	
	        	String args1 = myId + "%" + hisId;  
	        	StringEntity entity = new StringEntity(args1);
	            httppost.setEntity(entity);
	            
	            response = httpclient.execute(httppost);
	        	
	    		received = EntityUtils.toString(response.getEntity());
	    				    		
            } catch (Exception e) {}
	        
	        if (!received.equals("")) {
	        	if (!received.equals("no_messages")) {
		            Gson gson = new Gson();
					
		            Event events[] = gson.fromJson(received, Event[].class);
		            
		            for (int i = 0; i<events.length; i++) {
		            	messages.add(events[i]);
		            	
		    			if (events[i].getIsNew()) {
		    				setEventNotNew(events[i].getId());
		    			}
		            }	            		        	            
	        	}
	        } else {
	        	JointMessagesActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(JointMessagesActivity.this, getResources().getString(R.string.check_your_connection), 
		            			Toast.LENGTH_LONG).show();
					}
				});
	        }
	        
	        return true;
	    }
	}

	/**
	 * Downloads an attachment by blob key into a chosen folder, reporting progress in whole
	 * percents; Back sets interrupted, which stops the loop and deletes the partial file.
	 */
	static class DownloadFile extends AsyncTask<String, Integer, Boolean> {
		 private ProgressDialog dialog;
		 private Activity activity;
		 private String path;
		 private String name, blob;
		 
		 private boolean download = false;
		 boolean interrupted = false;
		 
		 DownloadFile(Activity activity, String path, String name, String blob) {
			 this.dialog = new ProgressDialog(activity);
			 dialog.setCancelable(false);
			 this.activity = activity;
			 this.path = path;
			 // Keeps the text before the first newline; "song.mp3\n120 KB" becomes "song.mp3", and
			 // a name without a newline is unchanged.
			 this.name = name.replaceAll("(.*?)\n.*", "$1");
			 this.blob = blob;
		 }
		 
		 /**
		  * Resolves folder and name to canonical paths and returns null when the result lies
		  * outside the folder; for folder /sdcard/Music and name ../x it gives /sdcard/x, so null.
		  */
		 private File targetFile() throws IOException {
			 String base = new File(path + "/").getCanonicalPath();
			 String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			 File target = new File(path + "/" + name);
			 if (!target.getCanonicalPath().startsWith(prefix)) {
				 return null;
			 }
			 return target;
		 }
		 
		 protected void onPreExecute() {
		     dialog.setMessage(activity.getResources().getString(R.string.downloading_file));
		     dialog.show();
		     dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    	 @Override
		         public boolean onKey(DialogInterface dialog, int keyCode,
		                 KeyEvent event) {
		             // Back only raises interrupted; returning false leaves the key to the
		             // dialog's default handling, and the loop checks the flag on its next read.
		             if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		                 interrupted = true;
		             } 
		             
		             return false; 
		    	 }
		     });
		 }
		 
		 protected void onProgressUpdate(Integer... args) {	
			 dialog.setMessage(activity.getResources().getString(R.string.downloading_file) + " \n("
					 + args[0] + "%)");
		 }
		 
		 protected void onPostExecute(Boolean success) {
			 if (dialog.isShowing()) {
				    dialog.dismiss();
			 }
			 
			 // With no download and no interruption (failed request or null target) the connection
			 // toast is shown.
			 if (download) {
				 Toast.makeText(activity, activity.getResources().getString(R.string.file_has_been_downloaded), Toast.LENGTH_SHORT).show();
			 } else {
				 if (interrupted) {
					try {
						File tmp = targetFile();
						if (tmp != null) {
							tmp.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					Toast.makeText(activity, activity.getResources().getString(R.string.interrupted), Toast.LENGTH_SHORT).show();
				 } else {
					 Toast.makeText(activity, activity.getResources().getString(R.string.check_your_connection), Toast.LENGTH_SHORT).show();
				 }
			 }
		 }
		
		 @Override
		 protected Boolean doInBackground(String... args) {
			 DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	         HttpResponse response = null;
		        
	        // The blob key goes in the query and the body is the literal "givemefile".
	        HttpPost httppost = new HttpPost("http://app-server.example" + "/upload?blob=" + blob);
	        
	        try {
	        	File target = targetFile();
	        	if (target == null) {
	        		return true;
	        	}
	        	
	        	StringEntity entity = new StringEntity("givemefile");
	        	
		        httppost.setEntity(entity);
		        
		        response = httpclient.execute(httppost);
		        if (response != null) {
					InputStream is = response.getEntity().getContent();
					
					FileOutputStream fos = new FileOutputStream(target);
					
					int bytes = 0, percents = 0;
					
					Header[] headers = response.getHeaders("size");
		
					// The server's "size" header gives total bytes; at 204800 bytes one percent is
					// 2048. Bytes past the threshold are not carried over, and below 100 bytes the
					// threshold is 0, so every read adds a percent.
					int bytesInOnePercent = (int)(Long.parseLong(headers[0].getValue())/100);
					
					byte[] byteArray = new byte[1024];
					
					while (true) {
						int ch = is.read(byteArray);
						if (ch != -1) {
							if (!interrupted) {
								fos.write(byteArray, 0, ch);
								
								bytes += ch;
								
								if (bytes >= bytesInOnePercent) {
									
									bytes = 0;
									percents += 1;
									
									publishProgress(percents);			
								}
							} else {
								// Stops the transfer and closes the file; download stays false, so
								// onPostExecute deletes it.
								httppost.abort();
								
								fos.close();
								
								return true;
							}
						} else {
							fos.close();
							
							is.close();
							
							// End of stream: the file is complete, so onPostExecute reports
							// success.
							download = true;
							break;
						}					
					}
		        }
	        } catch (Exception e) {
	        	e.printStackTrace();
			}

			return true;
		 }
	 }
	
	/**
	 * Polls for new events, appends messages to history and the chat, and merges offers into the
	 * list, updating or moving to the top offers already present. It is run by the timer, the
	 * refresh icon and the first redraw from history.
	 */
	class RefreshJointMessages extends AsyncTask<String, String, Boolean> {
		String received = "";
		
		List<Event> messages = new ArrayList<Event>();
		List<Event> offers = new ArrayList<Event>();
		
		View view;
		boolean firstRefresh;
		private boolean scrollBottom;
 		
		/**
		 * firstRefresh applies the "lastType" extra once; scrollBottom scrolls to the newest
		 * message afterwards.
		 */
		RefreshJointMessages (View v, boolean firstRefresh, boolean scrollBottom) {
	    	view = v;
	    	this.firstRefresh = firstRefresh;
	    	this.scrollBottom = scrollBottom;
		}
		
		@Override
	    protected void onPreExecute() {	
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
		    	   	if (view != null) {
		     	    	Animation rotation = AnimationUtils.loadAnimation(JointMessagesActivity.this, R.anim.rotation);
		    	    	rotation.setRepeatCount(Animation.INFINITE);
		    	    	view.startAnimation(rotation);
		    	    	view.setClickable(false);
		    	   	}					
				}
			});
	    }
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (view != null) {
				view.clearAnimation();
				view.setClickable(true);
			}
							
			if (firstRefresh) {
				if (getIntent().getExtras().getString("lastType") != null) {
					RadioButton radio1 = (RadioButton)tab_messages.findViewById(R.id.radio1);
					RadioButton radio2 = (RadioButton)tab_messages.findViewById(R.id.radio2);
					
					if (getIntent().getExtras().getString("lastType").equals("0")) {				
						showMessages();
						radio1.setChecked(true);
					} else if (getIntent().getExtras().getString("lastType").equals("1")){		
						showOffers();
						radio2.setChecked(true);
					}
					
					lastExtras.putString("lastType",null);
				}
			}
							
			// An empty reply means the request failed, so nothing is merged.
			if (!received.equals("")) {
				for (Event msg: messages) {
					long id_user = msg.getIdUser1();
					long date = msg.getDate();
					
					String text = msg.getBlobText();
					String key = null; 
					
	             	if (id_user != JointActivity.me.getId()) {
						key = msg.getBlobKey();
					}
	             	
					// New messages are appended to the end of history and the bottom of the chat.
					history.get(hisId).getChatHistory().add(new JointChatHistoryUnit(msg.getText(), id_user, date, key, text, msg.getIsInvite()));				
					
					putMessage(msg.getText(), id_user, JointActivity.getDate(date, true), key, text, false);
					
					if (msg.getIsInvite())
						addInvitationButtons(history.get(hisId).getChatHistory().get(history.get(hisId).getChatHistory().size()-1));
				}
				
				for (Event offer: offers) {		
					long id = offer.getId();
					
					boolean already = false;
					
					for (int i = 0; i<adapter_offers.getCount(); i++) {
						if (adapter_offers.getItem(i).getId1() == id) {
							already = true;
							
							UniversalListItem item = adapter_offers.getItem(i);
							
							// An offer already listed keeps its text; the final character of its
							// "date%type" secondary is replaced with the new type and the item
							// moves to the top.
							item.setSecondary(item.getSecondary().substring(0, item.getSecondary().length() - 1) + offer.getType());
							
							adapter_offers.getList().remove(item);
							adapter_offers.getList().add(0, item);
							break;
						}
					}

					if (!already) {
						long date = offer.getDate();					
	
						int type = offer.getType();
						
						UniversalListItem item = new UniversalListItem(offer.getText(), JointActivity.getDate(date, true) 
								+ "%" + type, 0, 0);
						
						item.setId1(id);
						// Offers first seen here are stored with the partner as sender, partner
						// first in data and avatars.
						item.setData(hisId + "%" + myId);
						item.setAdditionalText(hisAvatar + "%" + JointActivity.me.getAvatar());
						
						history.get(hisId).getOffersHistory().add(0, item);
						
						adapter_offers.getList().add(0, item);
					}
				}
			
				// Shows the list and hides the empty text once any offer exists, then redraws it.
				if (!adapter_offers.isEmpty()) {
					ListView lv_offers = (ListView)findViewById(R.id.lv_offers);
					lv_offers.setVisibility(View.VISIBLE);
					TextView tv = (TextView)findViewById(R.id.tv_no_offers);
					tv.setVisibility(View.GONE);					
					adapter_offers.notifyDataSetChanged();
				}					
			}
			
		   	if (scrollBottom) {
		   		scrollToBottom();
		   	}
		}
		
		@Override
		protected Boolean doInBackground(String... args) {	        	            
	        HttpResponse response = null;
    		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	        HttpPost httppost = new HttpPost("http://app-server.example" + 
	        		"/load_events?type=0&status=0");
	        
	        try {	        		        	
	        	String args1 = myId + "%" + hisId;  
	        	StringEntity entity = new StringEntity(args1);
	            httppost.setEntity(entity);
	            
	            response = httpclient.execute(httppost);
	        	
	    		received = EntityUtils.toString(response.getEntity());
	    		
            } catch (Exception e) {}
	        
	        if (!received.equals("")) {
	        	if (!received.equals("no_messages")) {
	    			Gson gson = new Gson();
	    			
		            Event events[] = gson.fromJson(received, Event[].class);
		            	            	            
		            for (int i = 0; i<events.length; i++) {
		            	if (events[i].getIsMessage()) {
		            		messages.add(events[i]);
		            	} else {
		            		offers.add(events[i]);
		            	}
		            	
		    			if (events[i].getIsNew()) {
		    				setEventNotNew(events[i].getId());
		    			}
		            }
	        	}
	        } else {
	        	JointMessagesActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(JointMessagesActivity.this, getResources().getString(R.string.check_your_connection), 
		            			Toast.LENGTH_LONG).show();
					}
				});
	        }
	        
	        return true;
	    }
	}
	
	/**
	 * Sends the answer to a buddy invitation, then posts an accepted or declined message; on
	 * accept the partner is also added to the shared buddies adapter and its avatar loaded.
	 */
	class SetRelations extends AsyncTask<String, String, Boolean> {
		
		boolean set = false;
		ProgressDialog dialog;
		String result;
	    
		SetRelations (String result) {
			this.result = result;
			dialog = new ProgressDialog(JointMessagesActivity.this);
		}
		
		@Override
	    protected void onPreExecute() {	
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.sending_data));
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) {
			    dialog.dismiss();
			}
			
			// set stays false when the request threw, so only a connection toast is shown.
			if (!set) {
				Toast.makeText(JointMessagesActivity.this, getResources().getString(R.string.check_your_connection), Toast.LENGTH_SHORT).show();					
			} else if (result.equals("accept")){
				new SendMessage(getResources().getString(R.string.invitation_accepted)).execute();
				
            	// The new buddy item takes the partner nickname, id and avatar key; LoadAvatar
            	// fills its image into the shared adapter.
            	UniversalListItem item = new UniversalListItem(getIntent().getExtras().getString("hisNickname"), null, 0, 0);
            	item.setId1(hisId);
            	item.setAdditionalText(hisAvatar);
            	
		    	JointActivity.adapter_buddies.add(item);
				new LoadAvatar(hisAvatar, item, JointActivity.adapter_buddies, null, 0L, false).execute();
				
			} else if (result.equals("decline")) {
				// The SendMessage started here sees invitationDeclined and closes the screen after
				// posting.
				new SendMessage(getResources().getString(R.string.invitation_declined)).execute();
			}
		}
		
		@Override
		protected Boolean doInBackground(String... args) {	        
    		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	        HttpResponse response = null;
	        // The answer, "accept" or "decline", travels as the result query parameter with
	        // myId%hisId as body.
	        HttpPost httppost = new HttpPost("http://app-server.example" + 
	        		"/set_user_to_user" + "?result=" + result);
	        
	        try {				
            	String args1 = myId + "%" + hisId;  
	        	StringEntity entity = new StringEntity(args1);
	            httppost.setEntity(entity);
	            
	            response = httpclient.execute(httppost);

	    		if (response != null){
		    		set = true;
		    	}
            } catch (Exception e) {
            	e.printStackTrace();
	        }
	        
	        return true;
	    }
	}

}
