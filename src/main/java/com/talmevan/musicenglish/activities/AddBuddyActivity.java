/*
 * Shows a paged list of users that can be browsed, filtered or searched by nickname, and opens a
 * user's profile when one is tapped. Every list change goes through the inner LoadUsers task: the
 * constructor fixes the filter, onPreExecute cancels the older task and clears the list on a first
 * page, doInBackground posts the request and parses the reply, and onPostExecute fills the shared
 * adapter. The fields offset, loading, loadingTask and previousFilter are shared between the
 * activity and that task. Callers must set offset to 0 before starting a fresh search, or the new
 * results are appended to the old ones.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.musicenglish.adapters.NewUsersArrayAdapter;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.asynctasks.LoadAvatar;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;
import com.talmevan.musicenglish.jsonhelpers.NewUser;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AddBuddyActivity extends Activity{
	
	public static AddBuddyActivity activity;
	/**
	 * Holds the shown users, and is cleared and filled only by LoadUsers on the UI thread.
	 */
	static NewUsersArrayAdapter adapter;
	
	private ProgressBar footerProgressBar;
	private Button btnMoreResults;
	/**
	 * The filter of the last finished load, reused by the "more results" button so the next page
	 * keeps the same query.
	 */
	private String previousFilter;
	/**
	 * True from onPreExecute until onPostExecute finishes; it blocks repeat "more results" clicks
	 * and lets onDestroy stop late UI updates.
	 */
	private boolean loading = false;
	private LoadUsers loadingTask;
	/**
	 * Counts the users already read for the current filter and is sent as the server offset; a
	 * value of 0 marks a first page.
	 */
	private int offset = 0;
	/**
	 * Page size; the request asks for COUNT, and a reply of COUNT+1 entries means more pages
	 * exist.
	 */
	private static final int COUNT = 10;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.addbuddy);
		 getActionBar().setDisplayHomeAsUpEnabled(true);
		 
		 Button btn_filter = (Button) findViewById(R.id.btn_show_filter);
		 
		 final View footerView = getLayoutInflater().inflate(R.layout.add_buddy_footerview, null);
		 
		 btnMoreResults =  (Button)footerView.findViewById(R.id.btn_more_results);
		 footerProgressBar = (ProgressBar)footerView.findViewById(R.id.progress_bar);
		 final ListView lv_new_users = (ListView) findViewById(R.id.lv_new_users);
		 // The footer is not selectable, so it never becomes an item click and the adapter
		 // positions match list positions.
		 lv_new_users.addFooterView(footerView, null, false);
		 
		 adapter = new NewUsersArrayAdapter(AddBuddyActivity.this, R.layout.newusers_list_item, new ArrayList<UniversalListItem>());
		 lv_new_users.setAdapter(adapter);
		 
		 btn_filter.setOnClickListener(new View.OnClickListener() 
		 {
			 @Override
			 public void onClick(View v) 
			 {
				 Intent i = new Intent(AddBuddyActivity.this, SearchFilterActivity.class);
				 // Request code 3 is read in onActivityResult, which reloads the list with the
				 // chosen filter.
				 startActivityForResult(i, 3);
			 }
		 });
		 
		 lv_new_users.setOnItemClickListener(new AdapterView.OnItemClickListener()
		 {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) 
			{
				Intent intent = new Intent(AddBuddyActivity.this, MyProfileActivity.class);
				Bundle extras = new Bundle();
	    		// The adapter item's id1 holds the user id set in onPostExecute.
	    		extras.putString("id", Long.toString(adapter.getItem(i).getId1()));
	    		extras.putString("class", "addbuddy");
	    		intent.putExtras(extras);
	    		startActivityForResult(intent, 2);
			}
		 });
		 
		 btnMoreResults.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v)
			{
				// Continues the last filter from the current offset instead of clearing the list.
				if(!loading)
					new LoadUsers(previousFilter).execute();
			}
		 });
		 	
		 // A first load, so the list starts empty and "no" means no filter.
		 offset = 0;
		 new LoadUsers("no").execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);		
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 1)
			{
				// Only when this activity was started with extras does a result for request 1 move
				// on to JointActivity.
				if(!(getIntent().getExtras() == null))
					{
						Intent i = new Intent(AddBuddyActivity.this, JointActivity.class);
						startActivity(i);finish();
					}
			}
			if(requestCode == 3)
			{
				// Resetting offset makes LoadUsers normalize the new filter and clear the old
				// results.
				offset = 0;
				new LoadUsers(data.getStringExtra("result")).execute();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.addbuddy_menu, menu);
		final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setQueryHint(getResources().getString(R.string.search_by_nickname));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{	
			@Override
			public boolean onQueryTextSubmit(String query) 
			{	
				offset = 0;
				// The "nickname" prefix marks a nickname search, and the query is trimmed and
				// normalized here; the constructor normalizes the whole filter again because
				// offset is 0.
				new LoadUsers("nickname" + MyProfileActivity.normalize(query.trim())).execute();
		        return false;
			}
			
			@Override
		    public boolean onQueryTextChange(String newText) 
			{
				// Clearing the search box closes it and returns to the unfiltered list.
				if (newText.length()==0)
				{
		        	searchView.setIconified(true);
		        	offset = 0;
		        	new LoadUsers("no").execute();
				}
		        return false;
		    }
	
		});
		return true;
	}
	  
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		     case android.R.id.home:
		    	 Intent i = new Intent(AddBuddyActivity.this, JointActivity.class);
		    	 Bundle extras = new Bundle();
		    	 extras.putString("page", "1");
		    	 i.putExtras(extras);
		    	 startActivity(i);finish();
		    	 break;
		    	 
		     default:
		     break;
		}
	return true;
	}
	
	class LoadUsers extends AsyncTask<String, String, Boolean>
	{   
		NewUser[] users;
		
		String received = "", filter;
		
		/**
		 * On later pages the filter is previousFilter, which was already stored after this step,
		 * so only a first page goes through normalize.
		 */
		LoadUsers(String filter)
		{
			this.filter = filter;
			if(offset == 0) this.filter = MyProfileActivity.normalize(filter);
		}
		
		@Override
		protected void onPreExecute() 
		{
			loading = true;
			// A cancelled AsyncTask does not run onPostExecute, so only the newest task writes to
			// the list.
			if(loadingTask != null) loadingTask.cancel(false);
			loadingTask = this;
			
			if(offset == 0)
			{
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			
			btnMoreResults.setVisibility(View.GONE);
			footerProgressBar.setVisibility(View.VISIBLE);
			

			final ListView lv_new_users = (ListView) findViewById(R.id.lv_new_users);
			// Posted so the scroll runs after the list has laid out, which moves the view to the
			// footer's progress bar.
			lv_new_users.post(new Runnable() 
			{
			    public void run() 
			    {
			        lv_new_users.setSelection(adapter.getCount() - 1);
			    }
			});
		}

		@Override
		protected Boolean doInBackground(String... args) 
		{
			
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	    	HttpPost httppost = new HttpPost("http://lyrics-backend.example/load_users?filter="+Uri.encode(filter)+"&offset="+offset+"&id="+JointActivity.me.getId()
	    								+"&dpi="+GetSome.getDpi(AddBuddyActivity.this)+"&count="+COUNT);
	    	
	    	try 
	    	{
				HttpResponse response = httpclient.execute(httppost);
	            // If the request throws, received stays "", and onPostExecute then shows the
	            // connection toast.
	            received = EntityUtils.toString(response.getEntity());
			} 
	    	catch (Exception e) 
	    	{
				e.printStackTrace();
			}
	    	
	    	if(!received.equals(""))
	    	{
	    		try
	    		{
	    			Gson gson = new Gson();
	    			users = gson.fromJson(received, NewUser[].class);
	    		}
	    		catch(Exception e)
	    		{
	    			// A reply that is not a user array counts as an empty page, so the list shows
	    			// "no results" and not the connection toast.
	    			users = new NewUser[0];
	    			e.printStackTrace();
	    		}
	    	}
			// Always true; onPostExecute checks received and never reads this value.
			return true;
		}
		
		protected void onPostExecute(Boolean success) 
	    {
			// False only after onDestroy, so a task that ends after the activity is gone leaves
			// the views alone.
			if(loading == true)
			{
				if(!filter.equals("no"))
				{
					TextView tv = (TextView)findViewById(R.id.tv_label);
					tv.setText(getResources().getString(R.string.search_results));
				}
				else
				{	
					TextView tv = (TextView)findViewById(R.id.tv_label);
					tv.setText(getResources().getString(R.string.new_users));
				}
					
				if(!received.equals(""))
				{
					int k = users.length;
					
					// One extra result beyond COUNT means there are more pages
					if(users.length == COUNT+1)
					{
						btnMoreResults.setVisibility(View.VISIBLE);
						k--;
					}

					for(int i = 0 ; i < k ; i++)
					{
						// Counted before the null check, so null entries still move the offset
						// forward and are not requested again.
						offset++; 
						if(users[i] != null)
						{
							String info = "";
							if(!users[i].getInfo().equals(""))
							{
								// Info is either one part or "first, country". A single part that
								// starts with a digit is kept as it is, otherwise it is taken as a
								// country and translated. With two parts, only the second is
								// translated. Any other number of parts gives an empty info line.
								String[] split = users[i].getInfo().split(", ");
								
								if(split.length == 1)
								{
									if(Character.isDigit(split[0].charAt(0)))
										info = split[0];
									else
										info = MyProfileActivity.translateStringFromEnglish(split[0], "country", MyProfileActivity.COUNTRIES_AMOUNT, AddBuddyActivity.this);
								}
								else if(split.length == 2)
									info = split[0]+", "+MyProfileActivity.translateStringFromEnglish(split[1], "country", MyProfileActivity.COUNTRIES_AMOUNT, AddBuddyActivity.this);
							}
							
							UniversalListItem item = new UniversalListItem(users[i].getNickname(), info, 0, 0);
							item.setId1(users[i].getId());
							item.setAdditionalText(users[i].getAvatar());
							adapter.add(item);
						}
					}
					
					// Starts an avatar load for every item in the adapter, including those from
					// earlier pages, not only the new ones.
					for(int i = 0 ; i < adapter.getCount() ; i++)
					{
						LoadAvatar loadAvatar = new LoadAvatar(adapter.getItem(i).getAdditionalText(), adapter.getItem(i), adapter, null, 0L, false);
						loadAvatar.execute();
					}
					
					TextView tv_noresults = (TextView) findViewById(R.id.tv_noresults);
					if(adapter.getCount() == 0)
						tv_noresults.setVisibility(View.VISIBLE);
					else
						tv_noresults.setVisibility(View.GONE);
				}
				else
				{
				    Toast.makeText(	AddBuddyActivity.this,AddBuddyActivity.this.getResources()
						   			.getString(R.string.check_your_connection),	Toast.LENGTH_LONG).show();
				}
				
				// Saved only after a load finishes, so "more results" continues the filter whose
				// results are actually shown.
				previousFilter = filter;
				
				loading = false;
				footerProgressBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
	    }	
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Makes onPostExecute of any running task skip its UI work.
		loading = false;
	}

	@Override
	public void onBackPressed()
	{
		// Back always goes to JointActivity on page "1" and finishes this activity, as the home
		// button does.
		Intent i = new Intent(AddBuddyActivity.this, JointActivity.class);
		Bundle extras = new Bundle();
		extras.putString("page", "1");
		i.putExtras(extras);
		startActivity(i);finish();
	}
}
