/*
 * Sends a POST that records a song title under a pair of languages for a user, with the user id as
 * the request body. The constructor normalizes the title and converts both language names through
 * MyProfileActivity's helpers before the task runs, so doInBackground only builds the query and
 * sends it. The response is never read, and both UI callbacks are empty.
 */
package com.talmevan.musicenglish.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.talmevan.musicenglish.activities.MyProfileActivity;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AddToJointSongList extends AsyncTask<String, String, Boolean> {

	long idUser;
	String artistTitle;
	String language1;
	String language2;
	boolean joint;

	/**
	 * The context is used only for the two language conversions and is not kept.
	 */
	public AddToJointSongList(long idUser, String artistTitle, String language1, String language2, Context context, boolean joint) {
		this.idUser = idUser;
		this.artistTitle = MyProfileActivity.normalize(artistTitle);
		this.language1 = MyProfileActivity.translateStringToEnglish(
				language1, "language", MyProfileActivity.LANGUAGES_AMOUNT, context);
		this.language2 = MyProfileActivity.translateStringToEnglish(
				language2, "language", MyProfileActivity.LANGUAGES_AMOUNT, context);
		this.joint = joint;
	}

	protected void onPreExecute() {}

	@Override
	protected void onPostExecute(Boolean result) {}

	@Override
	protected Boolean doInBackground(String... params) {
		DefaultHttpClient httpclient = new DefaultHttpClient(
				Authorization.TIMEOUT_PARAMS);
		try {
			HttpPost httppost = new HttpPost(
					"http://api-server.example/add_song_list?title="
							+ artistTitle + "&language1=" + language1
							+ "&language2=" + language2 + "&joint=" + joint);
			// The id travels as the plain-text body, while the title, both languages and the joint
			// flag travel in the query string.
			httppost.setEntity(new StringEntity(Long.toString(idUser)));
			httpclient.execute(httppost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

}
