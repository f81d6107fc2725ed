/*
 * Logs in by posting the device's account email, with the screen density, to the user-check
 * endpoint. It then either opens JointActivity with the raw server reply or shows a connection
 * error. doInBackground stores the reply in the received field, and onPostExecute reads it on the
 * UI thread. The string "problems" marks a missing email or a failed request. The shared
 * TIMEOUT_PARAMS is also used by the other tasks here when they build their HTTP clients.
 */
package com.talmevan.musicenglish.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.GetSome;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Authorization extends AsyncTask<String, String, Boolean> {
	
	/**
	 * Sets only the connection timeout, to 30000 ms (30 seconds); each task in this package passes
	 * it to its DefaultHttpClient.
	 */
	public static final HttpParams TIMEOUT_PARAMS = new BasicHttpParams();
	static {
	  HttpConnectionParams.setConnectionTimeout(TIMEOUT_PARAMS, 30000);
	}
	private Activity activity;
	private ProgressDialog dialog;
	/**
	 * Written on the worker thread and read in onPostExecute, which runs only after doInBackground
	 * has returned.
	 */
	private String received = "";

	public Authorization(Activity activity) {
		this.activity = activity;

		dialog = new ProgressDialog(activity);
		// Not cancelable, so the spinner stays up for the whole login request.
		dialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage(activity.getResources().getString(R.string.logging_in));
		dialog.show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// Any reply other than the marker, including an empty body, is passed on as the "response"
		// extra, and this activity is finished.
		if (!received.equals("problems")) {			
			Intent i = new Intent(activity, JointActivity.class);
			Bundle b = new Bundle();
			b.putString("response", received);
			i.putExtras(b);
			activity.startActivity(i);
			activity.finish();
		} else {
			Toast.makeText(activity, activity.getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
			// Re-enables btn_joint so the user can try again.
			activity.findViewById(R.id.btn_joint).setEnabled(true);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		received = checkUser(activity);
		return true;
	}

	private static String checkUser(Activity activity) {
		DefaultHttpClient httpclient = new DefaultHttpClient(TIMEOUT_PARAMS);
		// Starts as the marker, so a null email or an exception leaves "problems" as the result.
		String received = "problems";
		HttpPost httppost = new HttpPost(
				"http://api-server.example/check_user?dpi="
						+ GetSome.getDpi(activity));
		String email = GetSome.getEmail(activity);
		if (email != null) {
			try {
				httppost.setEntity(new StringEntity(email));
				HttpResponse response = httpclient.execute(httppost);
				received = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return received;
	}

}
