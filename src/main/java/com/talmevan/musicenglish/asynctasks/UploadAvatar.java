/*
 * Uploads a bitmap as the current user's new avatar, as PNG bytes inside a JSON body, showing a
 * progress dialog while it runs. The field received starts as a "no_connection" marker and is
 * replaced with the reply body only when the request completes; onPostExecute shows a connection
 * toast while it still holds the marker or is empty. With a null activity no dialog or toast
 * appears, but the upload still runs.
 */
package com.talmevan.musicenglish.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.jsonhelpers.NewAvatar;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadAvatar extends AsyncTask<String, String, Boolean> {

	private ProgressDialog dialog = null;
	/**
	 * Stays at this marker if the request throws, which onPostExecute reads as no connection.
	 */
	private String received = "no_connection";
	private Bitmap bitmap = null;
	private Activity activity;

	public UploadAvatar(final Activity activity, Bitmap bitmap) {
		this.activity = activity;
		if(activity != null){
			if(dialog == null)
				dialog = new ProgressDialog(activity);
		}
		this.bitmap  = bitmap;
	}

	@Override
	protected void onPreExecute() {
		if(activity != null){
			// The message is set after show(); a dialog already showing is left as it is.
			if(!dialog.isShowing()){
				dialog.show();
				dialog.setMessage(activity.getResources().getString(R.string.uploading_file));
			}
		}
	}

	protected void onPostExecute(final Boolean success) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Any other reply body, including an error text from the server, counts as success and
		// shows nothing.
		if(activity != null && (received.equals("no_connection") || received.equals("")))
			Toast.makeText(activity, activity.getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
	}

	protected Boolean doInBackground(final String... args) {
		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
		HttpPost httppost = new HttpPost("http://app-backend.example/upload_avatar");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			// Gson writes the byte array as a JSON array of numbers, one per byte.
			NewAvatar newAvatar = new NewAvatar(Long.toString(JointActivity.me.getId()), baos.toByteArray());
			String json = new Gson().toJson(newAvatar, NewAvatar.class);
			StringEntity se = new StringEntity(json);
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			received = EntityUtils.toString(response.getEntity());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
