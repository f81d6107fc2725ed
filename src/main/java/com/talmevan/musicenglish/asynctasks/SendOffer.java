/*
 * Sends an offer about a song to another user and, once the server returns a new offer id, records
 * it locally and opens the offer screen. The constructor reads the title and the ids from the
 * launching activity's intent extras, so "hisId", "myId" and "id_song" must be numeric strings.
 * doInBackground posts the offer and parses the reply as the offer id; onPostExecute treats 0 as
 * failure and otherwise adds the id to the song row, starts SynchronizeEntireSong, puts a list
 * item into the cached message history, then opens JointOffersActivity and finishes the current
 * activity.
 */
package com.talmevan.musicenglish.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.JointMessagesActivity;
import com.talmevan.musicenglish.activities.JointOffersActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.helpers.JointMessagesHistory;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SendOffer extends AsyncTask<String, String, Boolean> {

	long hisId;
	long myId;
	long songId;
	private ProgressDialog dialog;
	String offerTitle = null;
	/**
	 * Zero marks failure: it stays 0 if the request throws or the reply is not a number.
	 */
	long idOffer = 0;
	Activity activity;
	String message;

	public SendOffer(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
		// Title and message are joined with '%', so "Song" and "hi" give "Song%hi".
		offerTitle = activity.getIntent().getExtras().getString("offertitle") + "%" +  message;
		hisId = Long.parseLong(activity.getIntent().getExtras().getString("hisId"));
		myId = Long.parseLong(activity.getIntent().getExtras().getString("myId"));
		songId = Long.parseLong(activity.getIntent().getExtras().getString("id_song"));
		dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage(activity.getResources().getString(R.string.sending_data));
		dialog.show();
	}

	@Override
	protected void onPostExecute(final Boolean received) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// Returning early keeps the current activity open and re-enables the OK button so the user
		// can try again.
		if (idOffer == 0) {
			Toast.makeText(activity, activity.getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
			activity.findViewById(R.id.btn_ok).setEnabled(true);
			return;
		}

		DBAdapter db = DBAdapter.getInstance(activity);
		String artist = null;
		String title = null;
		try{
			// Columns are read by index: 2 is the title, 3 the artist and 5 the comma-separated
			// offer ids.
			Cursor c = db.getSongById(songId);
			artist = c.getString(3);
			title = c.getString(2);
			String songOffers = c.getString(5);
			// Each id is wrapped in commas, so an existing ",3," becomes ",3,,9," for offer 9.
			songOffers += "," + idOffer + ",";
			db.updateSongOffers(songId, songOffers);
		}
		catch(Exception ex){
			// A database error is logged and the flow goes on with artist and title still null.
			ex.printStackTrace();
		}

		// The upload of the song's lines runs in its own task and goes on after this activity
		// finishes.
		new SynchronizeEntireSong(myId, idOffer, songId, activity).execute();

		Intent intent = new Intent(activity, JointOffersActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id1", activity.getIntent().getExtras().getString("hisId"));
		bundle.putString("id2", activity.getIntent().getExtras().getString("myId"));
		bundle.putString("hisAvatar", activity.getIntent().getExtras().getString("hisAvatar"));
		bundle.putString("hostId", Long.toString(myId));
		bundle.putString("id_offer", Long.toString(idOffer));
		bundle.putString("text", message);
		bundle.putString("nickname", activity.getIntent().getExtras().getString("nickname"));
		// Minute precision gives a 10-digit number, which JointActivity.getDate formats for the
		// list item.
		DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
		Date dt = new Date();
		Long date = Long.parseLong(dateFormat.format(dt));
		String text = activity.getIntent().getExtras().getString("offertitle");
		UniversalListItem item = new UniversalListItem(text, JointActivity.getDate(date, false) + "%0", 0, 0);
		item.setId1(idOffer);
		// Data holds "myId%hisId" and the additional text "hisAvatar%myAvatar", both joined with
		// '%'.
		item.setData(myId + "%" + hisId);
		String additionalText = activity.getIntent().getExtras().getString("hisAvatar");
		additionalText += "%" + JointActivity.me.getAvatar();
		item.setAdditionalText(additionalText);
		// The first offer to a user creates that user's history entry; adding at index 0 puts the
		// newest offer first.
		if(JointMessagesActivity.history.get(hisId) == null)
			JointMessagesActivity.history.put(hisId, new JointMessagesHistory());
		JointMessagesActivity.history.get(hisId).getOffersHistory().add(0, item);
		bundle.putString("artist-title", artist + " - " + title);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	protected Boolean doInBackground(String... name) {
		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
		HttpPost httppost = new HttpPost("http://app-backend.example/send_event?type=2");
		try {
			// The body is plain text, not JSON: ids 5 and 8 with title "Song%hi" give
			// "5%8%Song%hi".
			StringEntity se = new StringEntity(myId + "%" + hisId + "%" + offerTitle, "UTF-8");
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			String str = "";
			str = EntityUtils.toString(response.getEntity());
			idOffer = Long.parseLong(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
