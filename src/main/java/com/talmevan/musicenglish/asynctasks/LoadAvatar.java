/*
 * Shows a user's avatar either in a list row, through an adapter and the item's blob, or directly
 * in an ImageView. A cache file under JointActivity's cache directory holds the image. execute
 * chooses between the default drawable, the cached file and a network fetch by blob key. The inner
 * LoadBlob task posts the key, writes the returned bytes to the cache file and then updates the
 * same target. The static loadedBlobs list records keys already fetched in this process, so a
 * cached avatar whose key is listed is not fetched again.
 */
package com.talmevan.musicenglish.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.RoundCorners;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoadAvatar {
	
	private boolean large;
	/**
	 * Filled either from the cache file or by LoadBlob; null if reading or fetching failed.
	 */
	byte[] image = null;
	UniversalListItem user;
	ArrayAdapter<UniversalListItem> adapter;
	String blobKey;
	String path;
	ImageView imageView;
	Long id;
	
	/**
	 * Synchronized because LoadBlob adds to it from worker threads while execute reads it on the
	 * caller's thread.
	 */
	private static List<String> loadedBlobs = Collections.synchronizedList(new ArrayList<String>());
	
	class LoadBlob extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(Boolean result) {
			// With an adapter, the bytes go to the list item and the list is redrawn. After a
			// failed fetch the item keeps its earlier blob, but the list is still refreshed.
			if (adapter != null) {
				if (image != null) {
					user.setBlob(image);
				}
				adapter.notifyDataSetChanged();
			} else {
				// Without an adapter, the image is read back from the cache file just written. If
				// the fetch failed and no file exists, btm is null and the view is cleared.
				Bitmap btm = BitmapFactory.decodeFile(path);
				if (btm != null) {
					btm = RoundCorners.getRoundedCornerBitmap(btm, 5, imageView.getContext());	
				}
				imageView.setImageBitmap(btm);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			image = getBytesFromBlob();
			return true;
		}

		byte[] getBytesFromBlob() {
			byte[] b = null;
			try {
				HttpClient httpClient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
				HttpPost httpPost = new HttpPost(
						"http://api-server.example/load_avatars?large="
								+ large);
				StringEntity se = new StringEntity(blobKey);
				httpPost.setEntity(se);
				HttpResponse response = httpClient.execute(httpPost);
				b = EntityUtils.toByteArray(response.getEntity());
				// The file is written before the key is recorded, so a key enters loadedBlobs only
				// after a successful write.
				FileOutputStream fos = new FileOutputStream(path);
				fos.write(b);
				fos.close();
				loadedBlobs.add(blobKey);
			} catch (Exception e) {
				e.printStackTrace();
				b = null;
			}
			return b;
		}

	}
	
	/**
	 * The cache file is named by the item's getId1 when a user item is given, otherwise by id.
	 * Large avatars get an "l" suffix, so id 42 maps to ".../avatars/42" and ".../avatars/42l".
	 */
	public LoadAvatar(String blobKey, UniversalListItem user, ArrayAdapter<UniversalListItem> adapter, ImageView imageView, long id, boolean large) {
		this.user = user;
		this.adapter = adapter;
		this.blobKey = blobKey;
		this.imageView = imageView;
		this.id = id;
		this.large = large;
		if (user != null) {
			path = JointActivity.activity.getCacheDir().getAbsolutePath() + "/avatars/" + user.getId1();
		} else {
			path = JointActivity.activity.getCacheDir().getAbsolutePath() + "/avatars/" + id;
		}
		if (large) {
			path += "l";
		}
	}
	
	public void execute() {
		// A key that is null, the text "null" or empty leads to the default avatar.
		if (blobKey != null && !blobKey.equals("null") && !blobKey.equals("")) {
			File avatar = new File(path);		
			if (!avatar.exists()) {
				// Creates the avatars folder before the background task writes into it.
				new File(JointActivity.activity.getCacheDir().getAbsolutePath() + "/avatars").mkdirs();
				new LoadBlob().execute();
			} else {
				image = getBytesFromFile(avatar);
				if (adapter != null) {
					user.setBlob(image);
					adapter.notifyDataSetChanged();
				} else {
					Bitmap btm = BitmapFactory.decodeFile(path);
					if (btm != null) {
						btm = RoundCorners.getRoundedCornerBitmap(btm, 5, imageView.getContext());
						imageView.setImageBitmap(btm);
					}
				}
				// After the cached copy is shown, it is refreshed from the server once per key in
				// this process, and only when id is 0.
				if (!loadedBlobs.contains(blobKey) && id == 0) {
					new LoadBlob().execute();
				}
			}
		} else {
			if (adapter != null) {
				// The default drawable is re-encoded as PNG bytes because list items carry their
				// image as a byte array.
				Drawable d = adapter.getContext().getResources().getDrawable(R.drawable.default_avatar);
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] bitmapdata = stream.toByteArray();
				user.setBlob(bitmapdata);
				adapter.notifyDataSetChanged();
			} else {
				// Without an adapter, the large flag picks the large default drawable.
				if (!large) {
					imageView.setImageResource(R.drawable.default_avatar);
				} else {
					imageView.setImageResource(R.drawable.default_avatar_large);
				}
			}
		}	
	}
	
	/**
	 * Reads the whole file into memory. Returns null for a file longer than Integer.MAX_VALUE, for
	 * a short read, or on any exception.
	 */
	byte[] getBytesFromFile(File file) {
	    byte[] bytes = null;
	    try {
		    InputStream is = new FileInputStream(file);
		    long length = file.length();
		    if (length > Integer.MAX_VALUE) {
		        is.close();
		        return bytes;
		    }
		    bytes = new byte[(int)length];
		    int offset = 0;
		    int numRead = 0;
		    // read may return fewer bytes than asked for, so it loops until the buffer is full or
		    // the stream ends with -1.
		    while (offset < bytes.length
		           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		        offset += numRead;
		    }
		    if (offset < bytes.length) {
		        is.close();
		        return null;
		    }
		    is.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	bytes = null;
	    }
	    return bytes;
	}

}
