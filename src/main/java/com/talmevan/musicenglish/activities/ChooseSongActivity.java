/*
 * Lists the song entries from the static listOfSongs, each shown with "@!@!@" replaced by " - "
 * and capitalized. Tapping a row starts AutoSearchLyrics on HandwriteActivity.activity with the
 * two parts of the matching entry, then closes the dialog.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talmevan.musicenglish.helpers.DialogWindowSize;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class ChooseSongActivity extends Activity {

	/**
	 * Must be filled before this activity starts, because onCreate reads it directly.
	 */
	static List<String> listOfSongs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choosesong);
		DialogWindowSize.setDialogWindowSize(ChooseSongActivity.this);
		
		ListView lv_songs = (ListView) findViewById(R.id.lv_songs);

		List<String> list = new ArrayList<String>();
		
		// WordUtils.capitalize uppercases the first letter of each whitespace-separated word, so
		// "queen@!@!@we will rock you" shows as "Queen - We Will Rock You".
		for (int i=0;i<listOfSongs.size();i++) list.add(WordUtils.capitalize(listOfSongs.get(i).replace("@!@!@", " - ")));

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				list);

		lv_songs.setAdapter(adapter);
		
		lv_songs.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Finds the entry again by reformatting each one and comparing it with the tapped
				// text, so when two entries format the same way the first one wins.
				for (String song : listOfSongs) {
					if (WordUtils.capitalize(song.replace("@!@!@", " - ")).equals(adapter.getItem(position))) {
						// The part before the first separator and the part after it become the two
						// search arguments; break stops after a single search starts.
						HandwriteActivity.activity.new AutoSearchLyrics(song.split("@!@!@")[0], song.split("@!@!@")[1]).execute();
						finish();
						break;
					}
				}
			}
		});
	}

}
