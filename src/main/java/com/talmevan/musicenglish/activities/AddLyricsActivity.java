/*
 * Offers the ways to add or edit a song's lyrics and starts HandwriteActivity with the chosen
 * option. It returns that activity's result, and closes itself when a child returns anything other
 * than OK. When auto search fails, the user is told in DeleteActivity; confirming that dialog
 * removes the auto search option and keeps this menu open for another choice. The extras "query",
 * "songpath" and "id_song" from the caller are passed on to every option.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.adapters.AddLyricsArrayAdapter;
import com.talmevan.musicenglish.helpers.DialogWindowSize;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.ArrayList;
import java.util.List;

public class AddLyricsActivity extends Activity{
	
	AddLyricsArrayAdapter adapter_add;
	List<UniversalListItem> list_add_lyrics = new ArrayList<UniversalListItem>();
	     
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addlyrics);
		DialogWindowSize.setDialogWindowSize(this);
	     
		// Existing lyrics mean edit mode: manual edit comes first and auto search is at index 1.
		// Without lyrics, auto search is at index 0 and manual input is last. The removal in
		// onActivityResult depends on this order.
		if(getIntent().getExtras().getString("lyrics") != null)
		{
			TextView tv = (TextView) findViewById(R.id.tv_title);
			tv.setText(getResources().getString(R.string.edit_lyrics));
			list_add_lyrics.add(new UniversalListItem(getResources().getString(R.string.manual_edit), null, R.drawable.manual_input,0));
			list_add_lyrics.add(new UniversalListItem(getResources().getString(R.string.auto_search), null, R.drawable.auto_search,0));
	        list_add_lyrics.add(new UniversalListItem(getResources().getString(R.string.google_search), null, R.drawable.google_search,0));
	        list_add_lyrics.add(new UniversalListItem(getResources().getString(R.string.from_file), null, R.drawable.from_file,0));	   
		     
		}
		else
		{
			list_add_lyrics.add(new UniversalListItem(getResources().getString(R.string.auto_search), null, R.drawable.auto_search,0));
			list_add_lyrics.add(new UniversalListItem(getResources().getString(R.string.google_search), null, R.drawable.google_search,0));
	        list_add_lyrics.add(new UniversalListItem(getResources().getString(R.string.from_file), null, R.drawable.from_file,0));
	        list_add_lyrics.add(new UniversalListItem(getResources().getString(R.string.manual_input), null, R.drawable.manual_input,0));
		}
			
	        adapter_add = new AddLyricsArrayAdapter(this, R.layout.addlyrics_list_item, list_add_lyrics);
		     
		     ListView lv_add = (ListView) findViewById(R.id.list_add);
		     lv_add.setAdapter(adapter_add);
		     lv_add.setOnItemClickListener(new AdapterView.OnItemClickListener()
		     {
		    	  @Override
		    	  public void onItemClick(AdapterView<?> a, View v, int i, long l) 
		    	  {
		    		  Intent intent = new Intent(getBaseContext(),HandwriteActivity.class);
				 		
				 		Bundle extras = new Bundle();
				 		// Options are matched by their shown text, so the labels compared here
				 		// must match the ones added to the list.
				 		String option = list_add_lyrics.get(i).getPrimary();
				 		
				 		if(option.equals(getResources().getString(R.string.auto_search)))
				 		{
				 			extras.putString("type", "autosearch");
				 			String artistTitle = getIntent().getExtras().getString("query");
				 			// The query holds "artist /-\ title", for example "Adele /-\ Hello"
				 			// gives artist "Adele" and title "Hello". If the separator is missing,
				 			// replaceAll changes nothing and both get the whole query.
				 			extras.putString("artist", artistTitle.replaceAll("(.*?) /-\\\\ .*", "$1"));
				 			extras.putString("title", artistTitle.replaceAll(".*? /-\\\\ (.*)", "$1"));
				 		}
				 		else if(option.equals(getResources().getString(R.string.google_search)))
				 			extras.putString("type", "google");
				 		else if(option.equals(getResources().getString(R.string.from_file)))
				 			extras.putString("type", "file");
				 		else if(option.equals(getResources().getString(R.string.manual_input)) || 
				 				option.equals(getResources().getString(R.string.manual_edit)))
				 			extras.putString("lyrics", getIntent().getExtras().getString("lyrics"));
				 			
				 		// Turns the separator into a plain dash, so "Adele /-\ Hello" becomes
				 		// "Adele - Hello".
				 		extras.putString("query", getIntent().getExtras().getString("query").replace("/-\\", "-"));
				 		extras.putString("songpath", getIntent().getExtras().getString("songpath"));
				 		extras.putString("id_song", getIntent().getExtras().getString("id_song"));
				 		intent.putExtras(extras);
				 		startActivityForResult(intent, 1);
		    	  }
		     });     
	}
		
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 1)
			{	
				// A normal result is passed straight back to the caller. A result with "auto_fail"
				// means auto search found nothing.
				if(data.getExtras() != null && data.getExtras().getString("auto_fail") == null)
				{
					setResult(RESULT_OK,data);
					finish();
				}
				else if(data.getExtras().getString("auto_fail") != null)
				{
					Intent i = new Intent(AddLyricsActivity.this, DeleteActivity.class);
						Bundle extras = new Bundle();
						extras.putString("qst", getResources().getString(R.string.lyrics_hasnt_been_found));
						extras.putString("btn", getResources().getString(R.string.tryy));
						i.putExtras(extras);
	                startActivityForResult(i,2); 
				}
			}
			else if(requestCode == 2)
			{
				// Confirming the dialog removes the auto search item, at index 1 in edit mode and
				// at index 0 otherwise, so it cannot be chosen again.
				list_add_lyrics.remove(getIntent().getExtras().getString("lyrics") != null ? 1 : 0);
				adapter_add.notifyDataSetChanged();
			}
			
		}
		else
			finish();
	}
}
