/*
 * Lets the user browse storage one folder at a time and pick a file of a requested extension,
 * returning its path and name to the calling activity. onCreate picks a start folder
 * (JointOffersActivity's download path if set, else the saved "lastPath", else the SD card root),
 * reads the "type" extra and calls fill. fill rebuilds the list with folders first and matching
 * files after. Tapping a folder calls fill again; tapping a file saves the folder and finishes
 * with RESULT_OK. Up and Top also reset currentDirFile before calling fill.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.adapters.FilepickerArrayAdapter;
import com.talmevan.musicenglish.helpers.FilepickerListItem;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilepickerActivity extends Activity {

	/**
	 * Folder now shown; every navigation sets this before calling fill, which also reads it to
	 * enable or dim Up.
	 */
	private File currentDirFile;
	private FilepickerArrayAdapter adapter;
	private String type;

	/**
	 * Static, reset on every onCreate, and true only when the requested type is ".mp3".
	 */
	public static boolean mp3Mode = false;

	public static Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filepicker);
		
		activity = this;

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Button btn_up = (Button) findViewById(R.id.btn_up);
		Button btn_top = (Button) findViewById(R.id.btn_top);

		if (JointOffersActivity.lastDownloadPath == null) {
			// restore path we used last time
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			currentDirFile = new File(settings.getString("lastPath", GetSome.getSDCard()));
		} else {
			// set path to folder download
			currentDirFile = new File(JointOffersActivity.lastDownloadPath);
		}

		// The caller must supply extras with a "type" string, or this line throws.
		type = getIntent().getExtras().getString("type");

		mp3Mode = false;

		if (type.equals(".mp3")) {
			setTitle(getResources().getString(R.string.choose_the_song_file));
			mp3Mode = true;
		} else if (type.equals(".txt"))
			setTitle(getResources().getString(R.string.choose_the_lyrics_file));
		else if (type.equals(".jpg"))
			setTitle(getResources().getString(R.string.choose_the_avatar_file));
		else if (type.equals(""))
			setTitle(getResources().getString(R.string.choose_the_attachment_file));

		// fill list
		fill(currentDirFile);

		btn_up.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Up stops at the SD card root, compared case-insensitively by absolute path.
				if (currentDirFile.getAbsolutePath().equalsIgnoreCase(GetSome.getSDCard())) {
					// do nothing
				} else {
					currentDirFile = new File(currentDirFile.getParent());
					fill(currentDirFile);
				}
			}
		});

		btn_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentDirFile = new File(GetSome.getSDCard());
				fill(currentDirFile);
			}
		});
	}

	private void fill(File f) {

		// Stops playback from the old listing before its adapter is replaced.
		if (adapter != null)
			adapter.stopPlaying(); // stop playing in all items

		// highlight "UP" button if needed
		Button btn_up = (Button) findViewById(R.id.btn_up);
		if (currentDirFile.getAbsolutePath().equalsIgnoreCase(GetSome.getSDCard())) {
			setViewAlpha(btn_up, 1.0f, 0.3f); // 70% transparency
			btn_up.setEnabled(false);
		} else {
			setViewAlpha(btn_up, 0.3f, 1.0f); // fully opaque
			btn_up.setEnabled(true);
		}


		// listFiles gives null for an unreadable folder; the loop below then throws, the catch
		// logs it, and an empty list is shown.
		File[] dirs = f.listFiles();
		TextView label = (TextView) findViewById(R.id.path_label);
		label.setText(f.getAbsolutePath());

		ListView lv = (ListView) findViewById(R.id.list_files);

		List<FilepickerListItem> dir = new ArrayList<FilepickerListItem>();
		List<FilepickerListItem> fls = new ArrayList<FilepickerListItem>();

		try {
			for (File ff : dirs) {

				if (ff.isDirectory()) {
					dir.add(new FilepickerListItem(ff.getName(), 1, ff.getAbsolutePath()));
				} else {

					// With type ".jpg", "Cover.PNG" lowercases to "cover.png" and passes the png
					// clause; with type "" every file passes, since any path ends with "".
					if (ff.getAbsolutePath().toLowerCase().endsWith(type)
							|| type.equals(".mp3") && ff.getAbsolutePath().toLowerCase().endsWith(".mpga")
							|| type.equals(".jpg") && ff.getAbsolutePath().toLowerCase().endsWith(".png"))

						fls.add(new FilepickerListItem(ff.getName(), 0, ff.getAbsolutePath()));

				} // end else
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each group is sorted by FilepickerListItem's own ordering, then files are appended after
		// folders.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);

		adapter = new FilepickerArrayAdapter(this, R.layout.filepicker_list_item, dir);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				FilepickerListItem item = adapter.getItem(position);

				// Folders were built with image 1 and files with 0 in the loop above.
				if (item.getImage() != 0) { // only when directory

					currentDirFile = new File(item.getPath());
					fill(currentDirFile);

				} else {

					SharedPreferences settings = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The folder is stored, not the file, so the next pick starts here when no
					// download path is set.
					editor.putString("lastPath", currentDirFile.getAbsolutePath());
					editor.commit();

					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putString("path", item.getPath());
					b.putString("name", item.getName());
					intent.putExtras(b);

					setResult(Activity.RESULT_OK, intent);
					finish();

				} // end else
			} // end on click
		});
	}

	// Menu items actions
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// adapter is always set by the fill call in onCreate, so it is non-null here.
		adapter.stopPlaying();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	// Sets the alpha of a view through an instant animation from the start
	// to the end alpha (in the 0.0 to 1.0 range), kept after it ends.
	private void setViewAlpha(View v, float startAlpha, float endAlpha) {

		// Zero duration with fill-after applies endAlpha at once and keeps it, so the button stays
		// dimmed or opaque.
		AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
		alphaAnimation.setDuration(0);
		alphaAnimation.setFillAfter(true);
		v.startAnimation(alphaAnimation);
	}
}
