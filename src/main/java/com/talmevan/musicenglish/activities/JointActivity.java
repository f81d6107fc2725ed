/*
 * Shows a two-page screen of recent conversations (events) and friends (buddies), filled from the
 * last server response held in static fields, with a TabHost and a ViewPager kept on the same
 * page. The response comes from the "response" extra, parsed with Gson, or from a RefreshJoint
 * task started when that extra is absent. A Timer reruns RefreshJoint every 10 seconds; it is
 * cancelled in onPause and while a multi-select action mode is open, and restarted in onResume and
 * when that mode ends. fillBuddies and fillEvents are static and rely on the static activity and
 * tab views that onCreate sets first. Most navigation starts another activity and finishes this
 * one.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmevan.musicenglish.adapters.BuddiesArrayAdapter;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.adapters.EventsArrayAdapter;
import com.talmevan.musicenglish.adapters.SamplePageAdapter;
import com.talmevan.musicenglish.asynctasks.AddToJointSongList;
import com.talmevan.musicenglish.asynctasks.LoadAvatar;
import com.talmevan.musicenglish.asynctasks.RefreshJoint;
import com.talmevan.musicenglish.asynctasks.RemoveBuddies;
import com.talmevan.musicenglish.helpers.UniversalListItem;
import com.talmevan.musicenglish.jsonhelpers.BaseUser;
import com.talmevan.musicenglish.jsonhelpers.OnEnterResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class JointActivity extends Activity{
	
	public static final String URL = "api.example";
	/**
	 * Shared across instances and read at the end of the setup branch, so when no "response" extra
	 * is given it must already hold a response from an earlier run.
	 */
	public static OnEnterResponse lastResponseFromServer = null;
	/**
	 * The signed-in user from the last response; its id is sent as "id" or "myId" to the profile
	 * and message screens.
	 */
	public static BaseUser me = null;
	/**
	 * Index of the pager page last selected (0 events, 1 buddies); the tab listener compares
	 * against it so it only moves the pager when the tab really differs.
	 */
	private int currentPage = 0;
	/**
	 * Static handle to the running instance, used by the static fill methods, getDate, timer tasks
	 * and listeners that have no instance of their own.
	 */
	public static Activity activity;
	/**
	 * Action view of the refresh menu item; stays null until onCreateOptionsMenu runs, and each
	 * timer tick passes whatever it holds at that moment.
	 */
	private View refreshView;
	Timer timer;
	/**
	 * Both adapters are replaced on every fill, so any code that keeps an old reference sees stale
	 * data.
	 */
	static EventsArrayAdapter adapter_events;
	static BuddiesArrayAdapter adapter_buddies;
	static View tab_buddies;
	static View tab_events;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joint);
        // The "exit" key is written by onSaveInstanceState, so any recreation from saved state
        // sends the user to StartActivity instead of rebuilding this screen, and so does an open
        // with no "response" extra before any response is held (a restarted process).
        if(((savedInstanceState!=null) && (savedInstanceState.getString("exit")!=null))
        		|| ((lastResponseFromServer==null) && (getIntent().getStringExtra("response")==null))){
			Intent i = new Intent(this, StartActivity.class);
			startActivity(i);
			finish();
        }
        else{
            final TabHost tabHost;
            final ActionBar actionBar = this.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            LayoutInflater inflater = this.getLayoutInflater();
            // Inflated without a parent; they are attached later as ViewPager pages, events at
            // index 0 and buddies at index 1.
            tab_buddies = inflater.inflate(R.layout.tab_buddies, null);
            tab_events = inflater.inflate(R.layout.tab_events, null);
            final TextView tv_nickname = (TextView) tab_buddies.findViewById(R.id.tv_nickname);
            final TextView tv_add_buddy = (TextView) tab_buddies.findViewById(R.id.tv_add_buddy);
            final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setup();
            activity = this;
            TabSpec spec1=tabHost.newTabSpec("Tab 1");
            spec1.setIndicator(this.getResources().getString(R.string.events));
            // Both tabs point at the same dummy content; the visible page is the ViewPager's, and
            // the TabHost serves as the page indicator.
            spec1.setContent(R.id.dummy);
            tabHost.addTab(spec1);
        
        
            TabSpec spec2=tabHost.newTabSpec("Tab 2");
            spec2.setIndicator(this.getResources().getString(R.string.me_and_buddies));
            spec2.setContent(R.id.dummy);
            tabHost.addTab(spec2);
            
            tabHost.setOnTabChangedListener(new OnTabChangeListener(){
    			public void onTabChanged(String arg0) {
    				// With two tabs, each branch covers one direction; if the tab already matches
    				// currentPage, the pager is left alone.
    				if(currentPage==0 && tabHost.getCurrentTab()==1){
    					viewPager.setCurrentItem(1);
    				}
    				else if (currentPage==1 && tabHost.getCurrentTab()==0){
    					viewPager.setCurrentItem(0);
    				}
    			}
            });
            final ImageButton btn_edit_profile = (ImageButton) tab_buddies.findViewById(R.id.btn_edit_profile);
            btn_edit_profile.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Intent i = new Intent(JointActivity.this, MyProfileActivity.class);
					Bundle extras = new Bundle();
					extras.putString("id", Long.toString(me.getId()));
					i.putExtras(extras);
					startActivity(i);
					finish();
				}
            });
            
            final ListView lv_events = (ListView) tab_events.findViewById(R.id.lv_events);
            final ListView lv_buddies = (ListView) tab_buddies.findViewById(R.id.lv_buddies);
            // Without a "response" extra no timer is started here; onResume schedules one after
            // onCreate in any case.
            if((getIntent().getExtras()==null)||(getIntent().getExtras().getString("response")==null)){
				new RefreshJoint(activity, null).execute();
            }
            else{
            	String resp = getIntent().getExtras().getString("response");
            	lastResponseFromServer = new Gson().fromJson(resp, OnEnterResponse.class);
            	// On a fresh instance timer is always null here, so this schedules the first
            	// refresh after 3 s and then every 10 s; onResume then cancels it and puts in its
            	// own.
            	if(timer==null){
    				timer = new Timer();
    				timer.schedule(new TimerTask() {
                	    @Override
                	    public void run() {
                	    	new RefreshJoint(activity, refreshView).execute();
                    }
    				}, 3000, 10000);
            	}
            }
            // Dereferences the shared response and user; the check at the top makes sure a response
            // is held here.
            me = lastResponseFromServer.getUser();
            // The avatars cache directory is created if absent; mkdir's result is ignored, so an
            // existing directory is not an error.
            new File(getCacheDir().getAbsolutePath()+"/avatars/").mkdir();
            tv_nickname.setText(me.getNickname());
            final ImageView avatar = (ImageView) tab_buddies.findViewById(R.id.iv_avatar);
            avatar.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					btn_edit_profile.performClick();
				}
            });
            LoadAvatar la = new LoadAvatar(me.getAvatar(), null, null, avatar, me.getId(), false);
            la.execute();
            BaseUser[] buddies = lastResponseFromServer.getBuddies();
            // A missing buddy array becomes empty, so sorting and both fills run and produce empty
            // lists, and the events page shows its empty state.
            if(buddies==null){
            	buddies = new BaseUser[0];
            }
            // Arrays.sort needs BaseUser to be Comparable; the same sorted array feeds both lists,
            // so they share one order.
            Arrays.sort(buddies);
            fillBuddies(buddies);
            lv_buddies.setAdapter(adapter_buddies);
            
            fillEvents(buddies);
            lv_events.setAdapter(adapter_events);
            
            lv_buddies.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Intent intent = new Intent(JointActivity.this, MyProfileActivity.class);
					Bundle extras = new Bundle();
					extras.putString("id", Long.toString(adapter_buddies.getItem(position).getId1()));
					intent.putExtras(extras);
					startActivity(intent);
					finish();
				}
            });
            // Modal multi-choice: a long press opens the action mode below instead of an item
            // click.
            lv_buddies.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            lv_buddies.setMultiChoiceModeListener(new MultiChoiceModeListener(){

            	// The checked items are collected here for the remove action; each action mode starts
            	// a new list, and RemoveBuddies keeps the one it was given.
            	List<UniversalListItem> listToWork = new ArrayList<UniversalListItem>();
            	ActionMode mMode = null;
    			public void onItemCheckedStateChanged(ActionMode mode,
    					int position, long id, boolean checked) {
    				if(checked)
    				{
    					// image1 set to 1 marks the row as checked for the adapter's drawing; 0
    					// clears the mark.
    					adapter_buddies.getItem(position).setImage1(1);
    					listToWork.add(adapter_buddies.getItem(position));
    				}
    				else
    				{
    	    				adapter_buddies.getItem(position).setImage1(0);
    	    				listToWork.remove(adapter_buddies.getItem(position));
    				}
    				
    			}

    			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    				switch (item.getItemId()) {
    		        case R.id.remove:
    		            // Remove the selected items
    		        	mMode.finish();
    		        	new RemoveBuddies(listToWork, JointActivity.this, adapter_buddies).execute();
    		            return true;
    		        default:
    		            return false;
    		    }
    			}

    			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    				// Inflate the menu for the CAB
    		        MenuInflater inflater = mode.getMenuInflater();
    		        inflater.inflate(R.menu.buddy_context, menu);
    		        // The refresh timer is cancelled because a refresh can call fillBuddies, which
    		        // swaps adapter_buddies while the callbacks here index into it by position.
    		        tabHost.getTabWidget().setEnabled(false);
    		        mMode = mode;
    		        listToWork = new ArrayList<UniversalListItem>();
    		        timer.cancel();
    		        return true;
    		    }

    			public void onDestroyActionMode(ActionMode mode) {
    				// Clears the check mark on every row, whether or not it was selected.
    				for(int i=0; i<adapter_buddies.getCount(); i++){
    					adapter_buddies.getItem(i).setImage1(0);
    				}
    				tabHost.getTabWidget().setEnabled(true);
    				// A cancelled Timer cannot schedule again, so a new one is made; the first
    				// refresh comes after 5 s. The one onResume may have made meanwhile is cancelled.
    				timer.cancel();
    				timer = new Timer();
    				timer.schedule(new TimerTask() {
    	                @Override
    	                public void run() {
    	                	new RefreshJoint(activity, refreshView).execute();
    	                }
    				}, 5000, 10000);
    			}

    			// The menu from onCreateActionMode is never changed afterwards, so false is
    			// returned.
    			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    				return false;
    			}
            });
            
            lv_events.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Intent intent = new Intent(JointActivity.this, JointMessagesActivity.class);
					Bundle extras = new Bundle();
					// The message screen receives the buddy id from id1, the avatar from
					// additionalText, the nickname from primary and the last message type from
					// image1, as fillEvents stored them.
					extras.putString("id", Long.toString(adapter_events.getItem(position).getId1()));
					extras.putString("myId", Long.toString(me.getId()));
					extras.putString("hisAvatar", adapter_events.getItem(position).getAdditionalText());
					extras.putString("hisNickname", adapter_events.getItem(position).getPrimary());
					extras.putString("lastType", Integer.toString(adapter_events.getItem(position).getImage1()));
					intent.putExtras(extras);
					startActivity(intent);
					finish();
				}
            });
            tv_add_buddy.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Intent i = new Intent(JointActivity.this, AddBuddyActivity.class);
					startActivity(i);
					finish();
				}
            });
            // Page order must match the tab order: events at 0, buddies at 1.
            List<View> pages = new ArrayList<View>();
            pages.add(tab_events);
    		pages.add(tab_buddies);
    		SamplePageAdapter pageAdapter = new SamplePageAdapter(pages);
            viewPager.setAdapter(pageAdapter);
            viewPager.setCurrentItem(0);
            if((getIntent().getExtras()==null)||(getIntent().getExtras().getString("page")==null)){
    			viewPager.setCurrentItem(0);
            }
            else{
    			// The optional "page" extra must hold "0" or "1" as text; a non-number throws
    			// here.
    			viewPager.setCurrentItem(Integer.parseInt(getIntent().getExtras().getString("page")));
    			tabHost.setCurrentTab(Integer.parseInt(getIntent().getExtras().getString("page")));
    			// Clears "page" in the static extras kept by JointMessagesActivity and
    			// JointOffersActivity, so those bundles no longer carry it.
    			if(JointMessagesActivity.lastExtras!=null){
    				JointMessagesActivity.lastExtras.putString("page", null);
    			}
    			if(JointOffersActivity.lastExtras!=null){
    				JointOffersActivity.lastExtras.putString("page", null);
    			}
            }
            currentPage = viewPager.getCurrentItem();
            viewPager.setOnPageChangeListener(new OnPageChangeListener(){
				public void onPageScrollStateChanged(int arg0) {
				}
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				// Sets the tab before currentPage is updated, so the tab listener still sees the
				// old page and then sets the pager to the item it already shows.
				public void onPageSelected(int position) {
					if(position==1){
						tabHost.setCurrentTab(1);
					}
					else{
						tabHost.setCurrentTab(0);
					}
					currentPage = position;
				}
            });
            
            DBAdapter db = DBAdapter.getInstance(activity);
            try{
    	        Cursor cursor = db.getSongsNotSynchronized();
    	        if (cursor.moveToFirst()) {
    	            while (cursor.isAfterLast() == false) {
    	            	// Column 0 is the row id; the row is marked synchronized before its upload
    	            	// task starts, so this loop never offers it again even if the upload
    	            	// fails.
    	            	long id = Long.parseLong(cursor.getString(0));
    	            	db.updateSongSynchronized(id, "true");
    	            	String languages = cursor.getString(3);
    	            	// Column 3 is split at its first '%': for "en%ru" the first regex keeps
    	            	// "en" and the second keeps "ru"; with no '%', neither regex matches and
    	            	// both get the whole string.
    	            	new AddToJointSongList(JointActivity.me.getId(), cursor.getString(1)+" - "+cursor.getString(2), 
    	            			languages.replaceAll("(.*?)%.*", "$1"), languages.replaceAll(".*?%(.*)", "$1"), this, false).execute();
    	                cursor.moveToNext();
    	            }
    	        }
            }catch(Exception e){
            	e.printStackTrace();
            }
    	}
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written on every save so the restart check in onCreate finds it.
		outState.putString("exit", "exit");
	}

    /**
     * Builds a new adapter over an empty list and then adds only buddies whose getFriend is true,
     * each with id1 as the buddy id and additionalText as the avatar; each item and the adapter
     * are passed to LoadAvatar. The adapter is attached to the list view here as well.
     */
    public static void fillBuddies(BaseUser[] buddies)
    {        
        List<UniversalListItem> list_buddies = new ArrayList<UniversalListItem>();
        adapter_buddies = new BuddiesArrayAdapter(activity, R.layout.buddies_list_item, 
        		list_buddies);
        for(BaseUser buddy : buddies){
        	if(buddy.getFriend()){
	        	UniversalListItem item = new UniversalListItem(buddy.getNickname(), null, 0, 0);
	        	item.setId1(buddy.getId()); //buddy's id
	        	item.setAdditionalText(buddy.getAvatar());
	        	list_buddies.add(item);
	        	LoadAvatar la = new LoadAvatar(buddy.getAvatar(), item, adapter_buddies, null, 0, false);
	        	la.execute();
        	}
        }
        final ListView lv_buddies = (ListView) tab_buddies.findViewById(R.id.lv_buddies);
        lv_buddies.setAdapter(adapter_buddies);
    }
    
    /**
     * Builds the events list from buddies with a non-zero last date; other buddies are skipped.
     * The previous adapter's blinker callbacks are removed first, so only the new adapter keeps
     * posting them.
     */
    public static void fillEvents(BaseUser[] buddies)
    {                
        List<UniversalListItem> list_events = new ArrayList<UniversalListItem>();
        if(adapter_events!=null){
        	adapter_events.handler.removeCallbacks(adapter_events.blinkerTask);
        }
        adapter_events = new EventsArrayAdapter(activity, R.layout.events_list_item, 
        		list_events);
        for(BaseUser buddy : buddies){
        	if(buddy.getLastDate()!=0){
        		// The last text has the form "senderId%text". For "42%hello", a buddy with id 42
        		// gets "Nick: hello" and any other sender gives "hello". A non-numeric prefix
        		// throws NumberFormatException.
        		long lastSender = Long.parseLong(buddy.getLastText().replaceFirst("(.*?)%.*", "$1"));
        		String lastText = null;
        		if(lastSender==buddy.getId()){
        			lastText = buddy.getNickname() + ": " + buddy.getLastText().replaceFirst(".*?%", "");
        		}
        		else{
        			lastText = buddy.getLastText().replaceFirst(".*?%", "");
        		}
	        	UniversalListItem item = new UniversalListItem(buddy.getNickname(), lastText, 0, 0);
	        	// Flag words and then the formatted time are appended to the item's data string in
	        	// a fixed order: atchmnt, msg, offer, time.
	        	if(buddy.getNewAtchmnt()){
	        		item.setData(item.getData()+"atchmnt");
	        	}
	        	if(buddy.getNewMsg()){
	        		item.setData(item.getData()+"msg");
	        	}
	        	if(buddy.getNewOffer()){
	        		item.setData(item.getData()+"offer");
	        	}
	        	item.setData(item.getData()+getDate(buddy.getLastDate(), true)); //time
	        	item.setId1(buddy.getId()); //buddy's id
	        	item.setAdditionalText(buddy.getAvatar());
	        	item.setImage1(buddy.getLastType());
	        	list_events.add(item);
	        	LoadAvatar la = new LoadAvatar(buddy.getAvatar(), item, adapter_events, null, 0, false);
	        	la.execute();
        	}
        }
        final ListView lv_events = (ListView) tab_events.findViewById(R.id.lv_events);
        lv_events.setAdapter(adapter_events);
        // The "no events" block shows only when no buddy had a last date.
        if(adapter_events.getCount()!=0){
        	((LinearLayout)tab_events.findViewById(R.id.ll_no_events)).setVisibility(View.GONE);
        }
        else{
        	((LinearLayout)tab_events.findViewById(R.id.ll_no_events)).setVisibility(View.VISIBLE);
        	TextView tv_add_first_buddy = (TextView) tab_events.findViewById(R.id.tv_add_first_buddy);
        	// Brought to the front so the link receives clicks over the views beneath it.
        	tv_add_first_buddy.bringToFront();
        	tv_add_first_buddy.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Intent i = new Intent(activity, AddBuddyActivity.class);
					Bundle extras = new Bundle();
					extras.putString("first", "true");
					i.putExtras(extras);
					v.getContext().startActivity(i);
					activity.finish();
				}
        	});
        }
    }
    
    /**
     * Reads a date number of at least 10 digits whose digits 2–3, 4–5, 6–7 and 8–9 are month, day,
     * hour and minute, and returns "Mon dd,hh:mm". When offset is true, the local zone offset in
     * effect now is added. For example, 120315235012 at +1 h becomes minutes 50 and hours 24,
     * which carries to hour 0 on the 16th, so the result is "Mar 16,00:50" with the month name
     * taken from the string resources. Behind UTC it borrows the same way: 120301013012 at -2 h
     * gives "Feb 28,23:30".
     */
    public static String getDate(long date, boolean offset){
		TimeZone tz = TimeZone.getDefault();
		long now = (new Date()).getTime();
    	// getOffset returns milliseconds; it is divided down to seconds, then split into whole
    	// hours and leftover minutes.
    	int offsetFromUtc = tz.getOffset(now) / 1000;
		int addMinutes = offsetFromUtc/60;
		int addHours = addMinutes/60;
		addMinutes = addMinutes%60;
		int addDays = 0;
		// Without offset only the reformatting happens; addDays stays 0, so no carry is possible.
		if(!offset){
			addMinutes = 0;
			addHours = 0;
		}

		String strDate = Long.toString(date);
		int months = Integer.parseInt(strDate.substring(2, 4));
		int days = Integer.parseInt(strDate.substring(4, 6));
		int hours = Integer.parseInt(strDate.substring(6, 8));
		int minutes = Integer.parseInt(strDate.substring(8, 10));
		
		minutes = minutes + addMinutes;
		// Each field carries or borrows at most once, because each added part is below the
		// field's limit; a negative offset (west of UTC) borrows.
		if(minutes>=60){
			addHours++;
			minutes = minutes-60;
		}
		if(minutes<0){
			addHours--;
			minutes = minutes+60;
		}
		hours = hours + addHours;
		if(hours>=24){
			addDays++;
			hours = hours-24;
		}
		if(hours<0){
			addDays--;
			hours = hours+24;
		}
		days = days + addDays;
		// Day 0 becomes the last day of the previous month (February 28, as below).
		if(days<1){
			months = (months+10)%12+1;
			days = months==2 ? 28 : (months==4 || months==6 || months==9 || months==11 ? 30 : 31);
		}
		
		String month = null;
		
		// A day past the month's length becomes day 1 of the next month; February is always
		// treated as 28 days, and December rolls to January.
		switch(months){
			case 1:
				month = activity.getResources().getString(R.string.jan);
				if(days>31){days=1;month = activity.getResources().getString(R.string.feb);}
				break;
			case 2:
				month = activity.getResources().getString(R.string.feb);
				if(days>28){days=1;month = activity.getResources().getString(R.string.mar);}
				break;
			case 3:
				month = activity.getResources().getString(R.string.mar);
				if(days>31){days=1;month = activity.getResources().getString(R.string.apr);}
				break;
			case 4:
				month = activity.getResources().getString(R.string.apr);
				if(days>30){days=1;month = activity.getResources().getString(R.string.may);}
				break;
			case 5:
				month = activity.getResources().getString(R.string.may);
				if(days>31){days=1;month = activity.getResources().getString(R.string.jun);}
				break;
			case 6:
				month = activity.getResources().getString(R.string.jun);
				if(days>30){days=1;month = activity.getResources().getString(R.string.jul);}
				break;
			case 7:
				month = activity.getResources().getString(R.string.jul);
				if(days>31){days=1;month = activity.getResources().getString(R.string.aug);}
				break;
			case 8:
				month = activity.getResources().getString(R.string.aug);
				if(days>31){days=1;month = activity.getResources().getString(R.string.sep);}
				break;
			case 9:
				month = activity.getResources().getString(R.string.sep);
				if(days>30){days=1;month = activity.getResources().getString(R.string.oct);}
				break;
			case 10:
				month = activity.getResources().getString(R.string.oct);
				if(days>31){days=1;month = activity.getResources().getString(R.string.nov);}
				break;
			case 11:
				month = activity.getResources().getString(R.string.nov);
				if(days>30){days=1;month = activity.getResources().getString(R.string.dec);}
				break;
			case 12:
				month = activity.getResources().getString(R.string.dec);
				if(days>31){days=1;month = activity.getResources().getString(R.string.jan);}
				break;
		}
		String d = Integer.toString(days);
		String h = Integer.toString(hours);
		String m = Integer.toString(minutes);
		// Day, hour and minute are padded to two digits.
		if(d.length()==1){
			d = "0" + d;
		}
		if(h.length()==1){
			h = "0" + h;
		}
		if(m.length()==1){
			m = "0" + m;
		}
		return month+" "+d+","+h+":"+m;
    }

    /**
     * Reads a 12-digit date number (yy MM dd hh mm ss) and subtracts the local zone offset in
     * effect now, borrowing from the hour and day. For example, minute 50 at hour 0 with a +1 h
     * offset gives hours -1, which borrows one day and sets hours to 23. The seconds digits are
     * copied through unchanged.
     */
    public static long dateToUtc(long date){
		TimeZone tz = TimeZone.getDefault();
		long now = (new Date()).getTime();
    	int offsetFromUtc = tz.getOffset(now) / 1000;
		int offsetMinutes = offsetFromUtc/60;
		int offsetHours = offsetMinutes/60;
		offsetMinutes = offsetMinutes%60;

		String strDate = Long.toString(date);
		int years = Integer.parseInt(strDate.substring(0, 2));
		int months = Integer.parseInt(strDate.substring(2, 4));
		int days = Integer.parseInt(strDate.substring(4, 6));
		int hours = Integer.parseInt(strDate.substring(6, 8));
		int minutes = Integer.parseInt(strDate.substring(8, 10));
		String seconds = strDate.substring(10, 12);
		
		minutes = minutes - offsetMinutes;
		// Borrows one hour when the minutes go below zero.
		if(minutes<0){
			hours--;
			minutes = 60 + minutes;
		}
		hours = hours - offsetHours;
		if(hours<0){
			days--;
			hours = 24 + hours;
		}
		// When the day goes below one, it is replaced by the previous month's day count and the
		// month goes back by one; in January the year is also decremented.
		if(days<1){
			switch(months){
			case 1:
				days=31; years--; break;
			case 2:
				days=31; break;
			case 3:
				days=28; break;
			case 4:
				days=31; break;
			case 5:
				days=30; break;
			case 6:
				days=31; break;
			case 7:
				days=30; break;
			case 8:
				days=31; break;
			case 9:
				days=31; break;
			case 10:
				days=30; break;
			case 11:
				days=31; break;
			case 12:
				days=30; break;
			}
			months = (months+10)%12+1;
		}
		String d = Integer.toString(days);
		String h = Integer.toString(hours);
		String m = Integer.toString(minutes);
		// The parts are padded to two digits before being joined and parsed back into a long.
		if(d.length()==1){
			d = "0"+d;
		}
		if(h.length()==1){
			h = "0"+h;
		}
		if(m.length()==1){
			m = "0"+m;
		}
		long dateUtc = Long.parseLong(years+(months<10 ? "0" : "")+months+d+h+m+seconds);
		return dateUtc;
    }
    
    
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.joint_menu, menu);
		// The refresh item uses an ImageView as its action view; it is saved in refreshView so
		// timer refreshes can animate it.
		ImageView iv = (ImageView) menu.findItem(R.id.refresh).getActionView();
		refreshView = iv;                   
        iv.setClickable(true);
        iv.setBackgroundResource(R.drawable.refresh);
        // If a refresh is already running when the menu is built, the icon spins without end and
        // cannot be clicked, and RefreshJoint.view is pointed at this new view.
        if(RefreshJoint.processing){
        	Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotation);
        	rotation.setRepeatCount(Animation.INFINITE);
    		iv.startAnimation(rotation);
    		iv.setClickable(false);
    		RefreshJoint.view = iv;
        }
    	iv.setOnClickListener(new OnClickListener() { 
        	public void onClick(View v) {
            	// A manual refresh passes the clicked view so that view is the one animated.
            	new RefreshJoint(activity, v).execute();
            }
    	});
		return true;
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	 switch(item.getItemId()){
    	 // Home goes to StartActivity and finishes this screen. Every item returns true, handled
    	 // or not.
    	 case android.R.id.home:
 			Intent i = new Intent(this, StartActivity.class);
 			startActivity(i);
 			finish();
 			break;
    	 }
			return true;
	}
    
    @Override
	public void onBackPressed() {
		// Back does not return to the previous screen; it always opens StartActivity and finishes
		// this one.
		startActivity(new Intent(this, StartActivity.class));
		finish();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// The old timer is cancelled before a new one is made, so only one refresh schedule runs;
    	// the first tick comes after 5 s.
    	if(timer!=null){
    		timer.cancel();
    	}
    	timer = new Timer();
    	timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	new RefreshJoint(activity, refreshView).execute();
            }
    	}, 5000, 10000);
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
        // Stops the blinker callbacks of the current events adapter.
        if(adapter_events!=null){
        	adapter_events.handler.removeCallbacks(adapter_events.blinkerTask);
        }
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// onResume always runs before onPause and sets timer, so it is non-null here.
    	timer.cancel();
    }

}
