/*
 * A started service that, for each non-null start intent, runs a background task. The task posts
 * the intent's "id" extra to a server, reads back an address and launches an xmpp voice call to
 * it. When the task finishes, it posts a notification that reopens either the messages screen or
 * the offers screen with the same extras. The start intent is stored in a field, and each task
 * copies that field when the task is constructed. Binding to the service is not supported.
 */
package com.talmevan.musicenglish.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.talmevan.musicenglish.activities.JointMessagesActivity;
import com.talmevan.musicenglish.activities.JointOffersActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.asynctasks.Authorization;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GTalkService extends Service {
	
	static final String STOP_SERVICE = "";
	static final String ACTION = "NotifyServiceAction";
	static final int RQS_STOP_SERVICE = 1;
	
    /**
     * A fixed id, so each new notification replaces the previous one from this service instead of
     * adding another.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    
	Intent intent;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter in = new IntentFilter();
		in.addAction(ACTION);
		
		// This must be set before the task is created, because MakeACall copies this field in its
		// field initializer. Assigning it later would hand the task the previous intent.
		this.intent = intent;
		
		// A null intent starts no task.
		if (intent != null) {
			MakeACall call = new MakeACall();
			call.execute();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The network lookup and the call start run on a background thread, and the notification is
	 * built afterwards in onPostExecute on the UI thread.
	 */
	class MakeACall extends AsyncTask<Void, Void, Void>{
		Intent intent = GTalkService.this.intent;
		
		@Override
		protected void onPreExecute() { }
		
		@Override
		protected void onPostExecute(Void s) {
			
			NotificationManager notificationManager = (NotificationManager)
					getSystemService(NOTIFICATION_SERVICE);
			
			Intent notificationIntent = null;
			// The "class" extra picks the screen: "messages" opens JointMessagesActivity and
			// "offers" opens JointOffersActivity.
			if(intent.getExtras().getString("class").equals("messages")) {
				notificationIntent = new Intent(GTalkService.this, JointMessagesActivity.class);
			} 
			else if(intent.getExtras().getString("class").equals("offers")) {
				notificationIntent = new Intent(GTalkService.this, JointOffersActivity.class);
			}
			// CLEAR_TOP combined with SINGLE_TOP brings an existing instance of the target
			// activity forward and delivers the intent to it, instead of stacking a new copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtras(intent.getExtras());
			// With FLAG_UPDATE_CURRENT, a pending intent that has the same request code 0 gets its
			// extras replaced, so the notification carries the latest extras.
			PendingIntent pendingIntent = PendingIntent
				.getActivity(GTalkService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The deprecated getNotification() call explains the warning suppression. Auto-cancel
			// removes the notification once it is tapped.
			@SuppressWarnings("deprecation")
			Notification myNotification = new Notification.Builder(getApplicationContext())
					.setContentTitle(GTalkService.this.getResources().getString(R.string.app_name))
					.setContentText(GTalkService.this.getResources().
							getString(R.string.now_you_can_get_back))
					.setSmallIcon(R.drawable.icon)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.getNotification();
			
			notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
		}
		
		@Override
		protected Void doInBackground(Void... s) {
			// Uses the timeout parameters shared through Authorization.
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	    	String url = "music-app-server.example";
			// The id is URI-encoded so that characters such as spaces or ampersands cannot break
			// the query string.
			HttpPost httppost = new HttpPost
					("http://"+url+"/get_email?id="+Uri.encode(intent.getExtras().getString("id")));
	    	String email = null;
			// Any network or read failure is printed and leaves email null, which ends the task
			// before a call is attempted.
			try {
				HttpResponse response = httpclient.execute(httppost);
				email = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (email == null) {
				return null;
			}
			// start a voice call to the fetched address via the gtalk xmpp handler
			Uri imUri = new Uri.Builder().scheme("xmpp").authority("gtalk").query("call;type=voice").
					appendPath(email.replace("\n","")).build();
			// The address built above has its line breaks removed, so a trailing newline in the
			// server reply does not end up in the path.
			Intent intent = new Intent (Intent.ACTION_SENDTO, imUri);
			// NEW_TASK is required because the activity is started from a service context, which
			// has no task of its own.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Both return paths give null, so onPostExecute still posts the notification whether
			// or not a call was started.
			startActivity(intent);
			return null;
		}
	 }
}
