/*
 * Removes a set of buddies from the current user on the server and, after a 200 reply, from the
 * adapter that lists them. The constructor turns each item's getId1() into a string id;
 * doInBackground posts those ids together with the current user's id and records success in
 * removed; onPostExecute reads that flag to update the list. A non-cancelable progress dialog
 * stays up while the request runs.
 */
package com.talmevan.musicenglish.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.adapters.BuddiesArrayAdapter;
import com.talmevan.musicenglish.helpers.UniversalListItem;
import com.talmevan.musicenglish.jsonhelpers.StringAndList;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemoveBuddies extends AsyncTask<String, String, Boolean>{

	Activity activity;
	ProgressDialog dialog;
	List<UniversalListItem> listToWork;
	/**
	 * Filled in the constructor in listToWork order, one id per item; items with ids 7 and 12 give
	 * ["7", "12"].
	 */
	List<String> listOfId = new ArrayList<String>();
	BuddiesArrayAdapter adapter;
	/**
	 * Written on the background thread and read in onPostExecute, which runs after doInBackground
	 * has returned.
	 */
	boolean removed = false;

	public RemoveBuddies(List<UniversalListItem> listToWork, Activity activity, BuddiesArrayAdapter adapter) {
		super();
		this.activity = activity;
		dialog = new ProgressDialog(activity);
		this.listToWork = listToWork;
		for(UniversalListItem elem: listToWork){
			listOfId.add(Long.toString(elem.getId1()));
		}
		this.adapter = adapter;
	}

	@Override
	protected void onPreExecute() {
		dialog.setCancelable(false);
		dialog.setMessage(activity.getResources().getString(R.string.removing_buddies));
		dialog.show();
	}

	@Override
	protected void onPostExecute(final Boolean received) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		// Only a 200 status changes the list; any other status or an exception leaves every item
		// shown.
		if(removed){
			for(UniversalListItem elem : listToWork)
				adapter.remove(elem);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Boolean doInBackground(String... name) {
		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
		HttpPost httppost = new HttpPost("http://app-backend.example/remove_buddies");
		try {
			// The string part of the payload is the current user's id and the list part holds the
			// buddy ids.
			String json = new Gson().toJson(new StringAndList(Long.toString(JointActivity.me.getId()), listOfId), StringAndList.class);
			StringEntity se = new StringEntity(json, "UTF-8");
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			if(response.getStatusLine().getStatusCode() == 200){
				removed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
