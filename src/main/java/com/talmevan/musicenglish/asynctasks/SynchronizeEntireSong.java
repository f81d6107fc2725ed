/*
 * Uploads a song's original lines for an offer, then saves its translations, adds it to the joint
 * song list and marks it synchronized in the local database. All the work is in doInBackground;
 * the pre and post hooks do nothing. Lines are read in cursor order into two parallel lists, so
 * original and translation stay aligned index by index. SendOffer starts it once a new offer id
 * exists.
 */
package com.talmevan.musicenglish.asynctasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.jsonhelpers.StringAndList;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class SynchronizeEntireSong extends AsyncTask<String, String, Boolean> {

	long idUser;
	long idOffer;
	long songId;
	Activity activity;

	SynchronizeEntireSong(long idUser, long idOffer, long songId, Activity activity) {
		this.idUser = idUser;
		this.idOffer = idOffer;
		this.songId = songId;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
	}

	protected void onPostExecute(final Boolean received) {
	}

	protected Boolean doInBackground(final String... args) {
		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
		DBAdapter db = DBAdapter.getInstance(activity);
		try {
			Gson gson = new Gson();
			List<String> original = new ArrayList<String>();
			List<String> translation = new ArrayList<String>();
			// Column 2 holds the original line and column 3 its translation.
			Cursor cur = db.getLinesTextBySong(songId);
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				original.add(cur.getString(2));
				translation.add(cur.getString(3));
				cur.moveToNext();
			}
			// The song row supplies the title (2), the artist (3) and the languages (6).
			cur = db.getSongById(songId);
			cur.moveToFirst();

			String json = gson.toJson(new StringAndList(Long.toString(idOffer), original), StringAndList.class);
			StringEntity se = new StringEntity(json, "UTF-8");
			HttpPost httppost = new HttpPost("http://app-backend.example/synchronize_entire_song");
			httppost.setEntity(se);
			// The reply is ignored; an exception at any step skips the rest, so the song is not
			// marked synchronized.
			httpclient.execute(httppost);

			// languages are stored as "<first>%<second>"
			String languages = cur.getString(6);
			// Host, save-only and first-time mode: translations are stored without being read
			// back, and the completion flag is set if every line is translated.
			new RefreshTranslation(idOffer, true, translation, activity, true, true).execute();
			// The two regexes split at the first '%', so "en%de" gives "en" and "de".
			new AddToJointSongList(JointActivity.me.getId(),
					(cur.getString(3) + " - " + cur.getString(2)),
					languages.replaceAll("(.*?)%.*", "$1"), languages.replaceAll(".*?%(.*)", "$1"), activity, true).execute();
			// Reached only when every earlier step finished without throwing.
			db.updateSongSynchronized(songId, "true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
