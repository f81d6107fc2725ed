/*
 * Posts a song's per-line translations for one offer to the backend and, unless only saving,
 * replaces them with the server's list and writes each entry into the lyrics adapter of
 * SingleActivity. onPreExecute runs first on the UI thread and uses a "COMPLETE_MSG" plus offer id
 * preference flag to decide whether a completion notice goes out. doInBackground reads that
 * decision from sendMessage and puts the notice before the offer id in the payload. onPostExecute
 * refreshes the lyrics list and, if the notice was sent, adds it to the cached chat history of
 * JointOffersActivity.
 */
package com.talmevan.musicenglish.asynctasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.JointOffersActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.activities.SingleActivity;
import com.talmevan.musicenglish.helpers.JointChatHistoryUnit;
import com.talmevan.musicenglish.jsonhelpers.StringAndList;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RefreshTranslation extends AsyncTask<String, String, Boolean> {

	Activity activity;
	boolean host;
	long offerId;
	List<String> translation;
	boolean onlySave;
	boolean firstTime;
	/**
	 * Set only in onPreExecute; AsyncTask finishes that before doInBackground starts, so the
	 * background request and onPostExecute see the same value.
	 */
	boolean sendMessage = false;

	public RefreshTranslation(long offerId, boolean host, List<String> translation, Activity activity, Boolean onlySave, boolean firstTime) {
		if(activity != null)
			this.activity = activity;
		this.host = host;
		this.offerId = offerId;
		this.translation = translation;
		this.onlySave = onlySave;
		this.firstTime = firstTime;
	}

	@Override
	protected void onPreExecute() {
		// On the first sync no notice is sent; the flag is only recorded when the translation is
		// already complete, so later refreshes do not announce it.
		if(firstTime){
			boolean completed = true;
			// A single empty entry, as in ["a", "", "c"], leaves completed false, while an empty
			// list counts as complete; translation must be non-null here.
			for(String s : translation)
				if(s.equals(""))
					completed = false;
			if(completed){
				SharedPreferences settings = activity.getSharedPreferences(SingleActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("COMPLETE_MSG" + offerId, true);
				editor.commit();
			}
		}
		else{
			// The notice is chosen only when the static completeTranslation flag is set and this
			// offer's key is not yet recorded, so one preferences file yields at most one notice
			// per offer.
			if(SingleActivity.completeTranslation){
				SharedPreferences settings = SingleActivity.singleActivity.getPreferences(Activity.MODE_PRIVATE);
				boolean alreadySent = settings.getBoolean("COMPLETE_MSG" + offerId, false);
				if(!alreadySent){
					sendMessage = true;
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("COMPLETE_MSG" + offerId, true);
					editor.commit();
				}
			}
		}
	}

	protected void onPostExecute(final Boolean received) {
		if(activity instanceof SingleActivity){
			SingleActivity.singleActivity.adapter_lyrics.notifyDataSetChanged();
			if(sendMessage){
				if(JointOffersActivity.history != null && JointOffersActivity.lastExtras != null){
					if(JointOffersActivity.history.get(offerId) != null){
						// The pattern gives a 12-digit number ordered by time, down to the second,
						// which is parsed into the long timestamp of the chat entry.
						DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
						Date dt = new Date();
						Long date = Long.parseLong(dateFormat.format(dt));
						JointOffersActivity.history.get(offerId).getChatHistory().add(
								new JointChatHistoryUnit(activity.getResources().getString(R.string.translation_completed),
										JointActivity.me.getId(), date, null, null, false));
					}
				}
			}
		}

	}

	protected Boolean doInBackground(final String... name) {
		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
		// Both booleans go into the query as "true" or "false".
		HttpPost httppost = new HttpPost("http://app-backend.example/refresh_translations?host=" + host + "&onlysave=" + onlySave);
		try {
			String addMessage;
			// With the notice, the string part becomes "/" + notice + "/42" for offer 42; without
			// it, just "42".
			if(sendMessage)
				addMessage = "/" + activity.getResources().getString(R.string.translation_completed) + "/";
			else
				addMessage = "";
			String json = new Gson().toJson(new StringAndList(addMessage + Long.toString(offerId), translation), StringAndList.class);
			StringEntity se = new StringEntity(json, "UTF-8");
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			// In save-only mode the reply body is never read; otherwise it must be a JSON string
			// array whose entry i goes to adapter item i, so the adapter needs at least that many
			// items.
			if(!onlySave){
				String str = EntityUtils.toString(response.getEntity());
				Gson gson = new Gson();
				Type listType = new TypeToken<List<String>>(){}.getType();
				translation = gson.<List<String>>fromJson(str, listType);
				for(int i = 0; i < translation.size(); i++)
					SingleActivity.singleActivity.adapter_lyrics.getItem(i).setAdditionalText(translation.get(i));
			}
		} catch (Exception e) {
			// Errors are only logged and true is still returned, so onPostExecute runs the same
			// way after a failed request.
			e.printStackTrace();
		}
		return true;
	}
}
