/*
 * Lets the user pick an avatar from a grid of pictures. GalleryAdapter supplies the grid's images.
 * Tapping one decodes that drawable, writes it as a PNG to the avatar path, reports RESULT_OK and
 * closes the activity.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.talmevan.musicenglish.adapters.GalleryAdapter;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.FileOutputStream;

public class GalleryActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new GalleryAdapter(this));
		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid position indexes GalleryAdapter.currentGallery, a static array of
				// drawable ids, so the adapter and this lookup must use the same array.
				Bitmap bm = BitmapFactory.decodeResource(getResources(), GalleryAdapter.currentGallery[position]);
				try {
					FileOutputStream out = new FileOutputStream(GetSome.getAvatarPath());
					// PNG is lossless, so the quality argument 90 has no effect.
					bm.compress(CompressFormat.PNG, 90, out);
					out.close();
				} catch (Exception e) {
					// A failed write is only printed. The activity still returns RESULT_OK below,
					// so the caller cannot tell that the avatar file was left unchanged.
					e.printStackTrace();
				}

				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
