/*
 * Shows a dialog-sized folder browser and returns the folder the user picks. It opens at the root
 * directory, at the "dir" extra, or, when a "save" extra is present, at a Downloads folder under
 * the root, which it creates if needed. Every navigation action (Up, Top, tapping a row, returning
 * from folder creation) rebuilds the adapter's rows with initFilesAndFolders, which also updates
 * the path label, and then records the new currentDirectory. Select returns "dir", and in save
 * mode it also passes back the caller's "save" and "blob" extras as "name" and "blob". New folders
 * are made by CreateFolderActivity under request code 1.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.adapters.ChoosePlaylistArrayAdapter;
import com.talmevan.musicenglish.helpers.DialogWindowSize;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChoosePlaylistActivity extends Activity {

	/**
	 * Shared by every listener so that each navigation step can refill the same list view.
	 */
	ChoosePlaylistArrayAdapter adapter;
	/**
	 * The folder whose subfolders are shown; Select returns it and the add-folder button passes it
	 * on.
	 */
	String currentDirectory;
	/**
	 * Upper limit for the Up button and the target of the Top button.
	 */
	private String topDirectory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chooseplaylist);
		DialogWindowSize.setDialogWindowSize(this);

		currentDirectory = GetSome.getRootDirectory();
		topDirectory = GetSome.getRootDirectory();

		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		Button btn_select = (Button) findViewById(R.id.btn_select);
		Button btn_up = (Button) findViewById(R.id.btn_up);
		Button btn_top = (Button) findViewById(R.id.btn_top);
		ImageButton btn_add_folder = (ImageButton) findViewById(R.id.btn_add_folder);

		if (getIntent().getExtras() != null) {
			// In save mode the listing starts in root/Downloads, and navigation may climb as high
			// as the SD card instead of stopping at the root.
			if (getIntent().getExtras().getString("save") != null) {
				File f = new File(GetSome.getRootDirectory() + "/Downloads");
				f.mkdirs();
				currentDirectory = f.getAbsolutePath();
				topDirectory = GetSome.getSDCard();
			} else {
				// Outside save mode only the start folder changes, and topDirectory stays at the
				// root.
				currentDirectory = getIntent().getExtras().getString("dir");
			}
		}

		final List<UniversalListItem> list_playlist = initFilesAndFolders(currentDirectory);

		adapter = new ChoosePlaylistArrayAdapter(this, R.layout.playlist_list_item, list_playlist);
		final ListView lv_playlist = (ListView) findViewById(R.id.list_playlist);
		lv_playlist.setAdapter(adapter);

		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("dir", currentDirectory);

				if (getIntent().getExtras() != null) {
					if (getIntent().getExtras().getString("save") != null) {
						// The caller's save name and data come back unchanged next to the chosen
						// folder, so the caller can finish the save.
						extras.putString("name", getIntent().getExtras().getString("save"));
						extras.putString("blob", getIntent().getExtras().getString("blob"));
					}
				}

				intent.putExtras(extras);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		btn_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				File f = new File(currentDirectory);

				// Up does nothing once the current path equals the top path as a string; e.g. top
				// "/sd/X" and current "/sd/X/a" moves to "/sd/X", and a further press is ignored.
				if (!currentDirectory.equals(topDirectory)) {
					String dir = f.getParent();

					adapter.clear();
					adapter.addAll(initFilesAndFolders(dir));

					currentDirectory = dir;
				}
			}
		});

		btn_top.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String dir = topDirectory;

				adapter.clear();
				adapter.addAll(initFilesAndFolders(dir));

				currentDirectory = dir;
			}
		});

		btn_add_folder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChoosePlaylistActivity.this, CreateFolderActivity.class);
				Bundle extras = new Bundle();
				extras.putString("type", "create");
				extras.putString("dir", currentDirectory);
				intent.putExtras(extras);
				// Request code 1 is matched in onActivityResult to reload the listing.
				startActivityForResult(intent, 1);
			}
		});

		lv_playlist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The secondary field holds the folder's absolute path, set in
				// initFilesAndFolders.
				String dir = list_playlist.get(position).getSecondary();

				adapter.clear();
				adapter.addAll(initFilesAndFolders(dir));

				currentDirectory = dir;
			}
		});
	}

	/**
	 * Updates the path label and returns the visible subfolders of dir, sorted by name; e.g.
	 * "/sdcard/Music/Pop" with SD card "/sdcard" is labelled "/Music/Pop".
	 */
	private List<UniversalListItem> initFilesAndFolders(String dir) {
		TextView tv_path = (TextView) findViewById(R.id.path_label);
		tv_path.setText(dir.replace(GetSome.getSDCard(), ""));

		List<UniversalListItem> listDirectories = new ArrayList<UniversalListItem>();

		File[] files = new File(dir).listFiles();

		// listFiles returns null when dir is not a readable folder; the result is then an empty
		// list.
		if (files != null)
		for (File f : files) {
			if (f.isDirectory()) {
				// Skips hidden folders and any folder named exactly "RecycleBin".
				if (f.isDirectory() && !f.getName().equals("RecycleBin") && !f.isHidden()) {
					UniversalListItem item = new UniversalListItem(f.getName(), f.getAbsolutePath(), 0, 0);
					listDirectories.add(item);
				}
			}
		}

		return sort(listDirectories);
	}

	/**
	 * Sorts the distinct names with String ordering, which is case-sensitive (["b","A","a"]
	 * becomes ["A","a","b"]), then collects the items for each name, so entries sharing a name
	 * stay together in their input order.
	 */
	private List<UniversalListItem> sort(List<UniversalListItem> list) {
		List<String> values = new ArrayList<String>();
		List<UniversalListItem> result = new ArrayList<UniversalListItem>();

		for (UniversalListItem item : list) {
			if (!values.contains(item.getPrimary())) {
				values.add(item.getPrimary());
			}
		}

		Collections.sort(values);

		for (String value : values) {
			for (UniversalListItem item : list) {
				if (item.getPrimary().equals(value)) {
					result.add(item);
				}
			}
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads only after a folder was actually created; a cancel leaves the listing as it is.
		if (resultCode == RESULT_OK && requestCode == 1) {
			adapter.clear();
			adapter.addAll(initFilesAndFolders(currentDirectory));
		}
	}

}
