/*
 * Re-fetches the user's data from the same user-check endpoint used for login and redraws the
 * joint screen's buddies and events from it. While the task runs, a shared view spins with an
 * endless rotation and cannot be clicked, and the static processing flag shows that a refresh is
 * under way. The worker stores the raw reply in received. onPostExecute then parses it with Gson
 * into JointActivity's static lastResponseFromServer and passes the sorted buddies to both fill
 * methods.
 */
package com.talmevan.musicenglish.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.jsonhelpers.BaseUser;
import com.talmevan.musicenglish.jsonhelpers.OnEnterResponse;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RefreshJoint extends AsyncTask<String, String, Boolean> {

	String received = "";
	Activity activity;
	/**
	 * Static, so a newer task replaces the view that an older, still-running task will later stop
	 * animating.
	 */
	public static View view = null;
	public static boolean processing = false;

	public RefreshJoint(Activity activity, View view) {
		this.activity = activity;
		RefreshJoint.view = view;
	}

	/**
	 * onPreExecute already runs on the UI thread, so runOnUiThread runs the block at once.
	 */
	protected void onPreExecute() {
		processing = true;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (view != null) {
					Animation rotation = AnimationUtils
							.loadAnimation(activity, R.anim.rotation);
					rotation.setRepeatCount(Animation.INFINITE);
			    	view.startAnimation(rotation);
			    	view.setClickable(false);
				}
			}
		});
		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		processing = false;
		if (view != null) {
			view.clearAnimation();
			view.setClickable(true);
		}
		// An empty reply means there was no email or the request failed; any non-empty body is
		// parsed.
		if (!received.equals("")) {
			JointActivity.lastResponseFromServer = (new Gson()).fromJson(
					received, OnEnterResponse.class);
			
			BaseUser[] buddies = JointActivity.lastResponseFromServer.getBuddies();
			// A missing buddies array becomes an empty one, so the sort and the fill methods
			// always get an array.
			if (buddies == null) {
				buddies = new BaseUser[0];
			}
			// Sorts by BaseUser's natural ordering, and the same sorted array feeds both fill
			// methods.
			Arrays.sort(buddies);
			JointActivity.fillBuddies(buddies);
			JointActivity.fillEvents(buddies);
		} else {
			// The message uses JointActivity's static activity rather than the activity passed in.
			Toast.makeText(JointActivity.activity, JointActivity.activity.getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		DefaultHttpClient httpclient = new DefaultHttpClient(
				Authorization.TIMEOUT_PARAMS);
		String email = GetSome.getEmail(activity);
		if (email != null) {
			HttpPost httppost = new HttpPost(
					"http://api-server.example/check_user?dpi="
							+ GetSome.getDpi(activity));
			try {
				httppost.setEntity(new StringEntity(email));
				HttpResponse response = httpclient.execute(httppost);
				received = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
