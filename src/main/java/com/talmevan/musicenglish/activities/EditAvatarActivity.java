/*
 * Offers three sources for a new avatar in a dialog-sized list and chains the chosen one through
 * further activities, ending with RESULT_OK to the caller on success. The camera and the system
 * image picker both hand their image to CropPhotoActivity. The in-app gallery returns straight
 * back. Request codes join the steps: 1 is the camera, 3 is the system picker, and 2 is any step
 * whose success closes this activity.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.R;
import com.talmevan.musicenglish.adapters.AddLyricsArrayAdapter;
import com.talmevan.musicenglish.helpers.DialogWindowSize;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditAvatarActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addlyrics);
		DialogWindowSize.setDialogWindowSize(this);
		// The list order puts the entries at positions 0, 1 and 2, but the click handler picks the
		// action by label text, not by position.
		final List<UniversalListItem> list_avatar_sources = new ArrayList<UniversalListItem>();
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(getResources().getString(R.string.edit_avatar));
		list_avatar_sources
				.add(new UniversalListItem(getResources().getString(
						R.string.take_photo), null, R.drawable.take_photo, 0));
		list_avatar_sources
				.add(new UniversalListItem(getResources().getString(
						R.string.from_me_gallery), null,
						R.drawable.me_gallery, 0));
		list_avatar_sources.add(new UniversalListItem(getResources().getString(
				R.string.from_gallery), null, R.drawable.phone_gallery, 0));
		final AddLyricsArrayAdapter adapter_add = new AddLyricsArrayAdapter(
				this, R.layout.addlyrics_list_item, list_avatar_sources);
		ListView lv_add = (ListView) findViewById(R.id.list_add);
		lv_add.setAdapter(adapter_add);
		lv_add.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Routing by the displayed string means the three labels must stay distinct, or
				// every clash falls into the first matching branch.
				String option = list_avatar_sources.get(pos).getPrimary();
				if (option.equals(getResources().getString(R.string.take_photo))) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT the camera app writes the full photo to the avatar file
					// path instead of returning it in the result intent.
					Uri uriSavedImage = Uri.fromFile(new File(GetSome
							.getAvatarPath()));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
					startActivityForResult(intent, 1);
				} else if (option.equals(getResources().getString(
						R.string.from_me_gallery))) {
					Intent intent = new Intent(EditAvatarActivity.this, GalleryActivity.class);
					// Code 2 is shared with the crop step, so a successful gallery pick ends this
					// activity exactly as a finished crop does.
					startActivityForResult(intent, 2);
				} else if (option
						.equals(getResources().getString(R.string.from_gallery))) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"), 3);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or failure from any step closes this activity without setting a result.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				Intent i = new Intent(this, CropPhotoActivity.class);
				// When EXTRA_OUTPUT is used the camera may return no intent or no extras, so
				// extras are forwarded only if present.
				if (data != null && data.getExtras() != null) {
					i.putExtras(data.getExtras());
				}
				startActivityForResult(i, 2);
			}
			if (requestCode == 2) {
				setResult(RESULT_OK);
				finish();
			}
			if (requestCode == 3) {
				Intent i = new Intent(this, CropPhotoActivity.class);
				// The picker returns a content URI, and querying its DATA column turns it into a
				// file path that the crop screen receives as the "path" extra.
				Uri uri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, projection,
						null, null, null);
				String path = null;
				if (cursor != null) {
					try {
						int column_index = cursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						// A provider without a DATA column gives -1, and an empty cursor fails
						// moveToFirst; either case leaves path null.
						if (column_index != -1 && cursor.moveToFirst()) {
							path = cursor.getString(column_index);
						}
					} finally {
						cursor.close();
					}
				}
				// An unresolvable image ends the flow the same way a cancel does.
				if (path == null) {
					finish();
					return;
				}
				Bundle extras = new Bundle();
				extras.putString("path", path);
				i.putExtras(extras);
				startActivityForResult(i, 2);
			}
		} else {
			finish();
		}
	}

}
