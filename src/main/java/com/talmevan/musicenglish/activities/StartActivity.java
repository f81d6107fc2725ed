/*
 * Runs the app's start screen: buttons open the single-player or ABC screens or start an
 * Authorization task, and a share button opens a Facebook session for publishing and posts a feed
 * story. onCreate reuses, restores or builds the active Facebook session, then starts a background
 * check whose answer can make the new-joint icon blink. On the first creation in the process it
 * also creates storage folders and, if the library is empty, seeds a demo song with timed lyric
 * lines. The static justStarted flag is what limits that setup to once per process.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class StartActivity extends Activity {
	/**
	 * Static, so it outlives this activity being recreated; only the first onCreate in a process
	 * sees true and runs the folder and demo setup.
	 */
	private static boolean justStarted = true;
	
	/**
	 * Created in onCreate and used only to schedule blinkerTask; onDestroy removes those callbacks
	 * from it.
	 */
	private Handler handler;
	private ImageView iv_new_joint;
	/**
	 * Set by the share button so that a session which opens afterwards triggers facebookShare; a
	 * session that opens without a click only logs.
	 */
	private boolean clicked = false;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * One callback instance is passed to every open call and re-added in onActivityResult, so all
	 * session changes reach onSessionStateChange.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * Shares only when the session is open and the share button was pressed; any other state only
	 * logs.
	 */
	private void onSessionStateChange(SessionState state, Exception exception) {
		if (state.isOpened()) {
			Log.d("OLOLO", "log in");
			if (clicked) {
				facebookShare();
			}
	    } else {
	    	Log.d("OLOLO", "log out");
	    }
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        
        // An existing active session from another activity is kept; otherwise it is restored from
        // the saved bundle, and if that fails a new one is built with the app id resource.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(this).setApplicationId(this.getResources().getString(R.string.app_id)).build();
            }
            Session.setActiveSession(session);
            // A cached token was loaded, so the session is opened for publishing right away with
            // the shared callback.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForPublish(new Session.OpenRequest(this).setCallback(statusCallback).setPermissions(PERMISSIONS));
            }
        }
        
        iv_new_joint = (ImageView) findViewById(R.id.iv_new_joint);
        handler = new Handler();
        
        findViewById(R.id.btn_single).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button disables itself on the first tap so a quick second tap cannot start
				// the activity twice before finish() runs.
				if (v.isEnabled()) {
					v.setEnabled(false);
					Intent i = new Intent(StartActivity.this, SingleActivity.class);
					startActivity(i);
					finish();
				}
			}
		});
        findViewById(R.id.btn_abc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isEnabled()) {
					v.setEnabled(false);
					Intent i = new Intent(StartActivity.this, AbcActivity_v2.class);
					startActivity(i);
					finish();
				}
			}
		});
        
        findViewById(R.id.btn_joint).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isEnabled()) {
					// The button stays disabled here; the Authorization task is handed this
					// activity.
					v.setEnabled(false);
					new Authorization(StartActivity.this).execute();
				}
			}
		});
        
        findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The "like" preference becomes true only after a successful post in
                // facebookShare, so once it is set the button just shows a toast.
                boolean alreadyLiked = StartActivity.this.getPreferences(MODE_PRIVATE).
                			getBoolean("like", false);
                if (!alreadyLiked) {
                	Session session = Session.getActiveSession();
	                // A session that is neither opened nor closed is opened directly; an opened or
	                // closed one goes through openActiveSession with the login UI allowed.
	                if (!session.isOpened() && !session.isClosed()) {
	                    session.openForPublish(new Session.OpenRequest(StartActivity.this).setCallback(statusCallback).setPermissions(PERMISSIONS));
	                } else {
	                    Session.openActiveSession(StartActivity.this, true, statusCallback);
	                }
	                clicked = true;
                } else {
                	Toast.makeText(StartActivity.this, getResources().getString(R.string.you_have_already_liked), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Runs on every creation; justStarted is passed as the log flag, so only the first check
        // in a process sends log=true.
        new CheckForNewJoint(justStarted).execute();
        if (justStarted) {
        	justStarted = false;
        	new File(GetSome.getRecycleDirectory()).mkdirs();
        	new File(GetSome.getDictsDirectory()).mkdirs();
        	insertDemoSong();
        }
    }
	
	private void insertDemoSong() {
		DBAdapter db = DBAdapter.getInstance(StartActivity.this);
		try {
			// Seeding happens only when the database holds no non-recycled songs, and only on the
			// first creation in the process.
			if (db.getNotRecycledSongsAmount() == 0) {
				try {
					// The raw resource is copied in 1024-byte chunks; the loop ends when read
					// returns -1 at end of stream, and finally closes both streams.
					FileOutputStream fos = new FileOutputStream(GetSome.getRootDirectory() + "/" + "Rob Johnson - Ain't Doin' Nothin'.mp3");
					InputStream is = getResources().openRawResource(R.raw.demo);
					byte[] buff = new byte[1024];
					int read = 0;
					try {
				        while ((read = is.read(buff)) > 0) {
				            fos.write(buff, 0, read);
				        }
					} finally {
				        is.close();
			    	    fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed copy returns before any row is inserted, so no song row is written
					// for a file that failed to copy.
					return;
				}
				// Both language names are translated, then joined with "%" into one field of the
				// song row.
				String english = MyProfileActivity.translateStringFromEnglish("English", "language", MyProfileActivity.LANGUAGES_AMOUNT, this);
				String russian = MyProfileActivity.translateStringFromEnglish("Russian", "language", MyProfileActivity.LANGUAGES_AMOUNT, this);
				long id = db.insertSong(GetSome.getRootDirectory() + "/" + "Rob Johnson - Ain't Doin' Nothin'.mp3",
						"Ain't Doin' Nothin'",
						"Rob Johnson",
						"",
						english + "%" + russian,
						"true");
				String translation1="", translation2="", translation3="";
				// Compares the default locale's display language name; only the first three lines
				// get translations, the rest get empty strings.
				if (Locale.getDefault().getDisplayLanguage().equals("українська")
						|| Locale.getDefault().getDisplayLanguage().equals("русский")) {
					translation1 = getResources().getString(R.string.demo_translation1);
					translation2 = getResources().getString(R.string.demo_translation2);
					translation3 = getResources().getString(R.string.demo_translation3);
				}
				long line = db.insertLine(id, "You know I'd do anything for you baby", translation1, 0);
				db.updateLineKaraoke(line, 12487, 0);
				line = db.insertLine(id, "I'd walk a thousand miles", translation2, 1);
				db.updateLineKaraoke(line, 16353, 12487);
				line = db.insertLine(id, "Go to the ends of the earth", translation3, 2);
				db.updateLineKaraoke(line, 18351, 16353);
				line = db.insertLine(id, "'cause it's worth all the trouble when I see that I've made you smile", "", 3);
				db.updateLineKaraoke(line, 22956, 18651);
				line = db.insertLine(id, "What more can I do?", "", 4);
				db.updateLineKaraoke(line, 25403, 22956);
				line = db.insertLine(id, "Baby I love you", "", 5);
				db.updateLineKaraoke(line, 28682, 25403);
				line = db.insertLine(id, "But there's one thing that you gotta see", "", 6);
				db.updateLineKaraoke(line, 32025, 28682);
				line = db.insertLine(id, "It makes me tired when I see that you ain't doin' nothin' for me", "", 7);
				db.updateLineKaraoke(line, 40332, 32025);
				// Empty lines get timing 0, 0 and mark a break between verses.
				line = db.insertLine(id, "", "", 8);
				db.updateLineKaraoke(line, 0, 0);
				line = db.insertLine(id, "I work everyday for you baby", "", 9);
				db.updateLineKaraoke(line, 44721, 40332);
				line = db.insertLine(id, "To make things easy for you", "", 10);
				db.updateLineKaraoke(line, 47829, 44721);
				line = db.insertLine(id, "I work my fingers to the bone to make this house a happy home", "", 11);
				db.updateLineKaraoke(line, 52558, 47829);
				line = db.insertLine(id, "That's the reason I'm working for", "", 12);
				db.updateLineKaraoke(line, 55553, 52558);
				line = db.insertLine(id, "What more can I do?", "", 13);
				db.updateLineKaraoke(line, 57747, 55553);
				line = db.insertLine(id, "Baby I love you", "", 14);
				db.updateLineKaraoke(line, 59863, 57747);
				line = db.insertLine(id, "But there's one thing that you gotta see", "", 15);
				db.updateLineKaraoke(line, 64104, 59863);
				line = db.insertLine(id, "It makes me tired when I see that you ain't doin' nothin' for me", "", 16);
				db.updateLineKaraoke(line, 72306, 64104);
				line = db.insertLine(id, "", "", 17);
				db.updateLineKaraoke(line, 0, 0);
				line = db.insertLine(id, "I don't know how much more that I can take", "", 18);
				db.updateLineKaraoke(line, 79202, 72306);
				line = db.insertLine(id, "My heart is breaking and I'm feeling like such a fool", "", 19);
				db.updateLineKaraoke(line, 84401, 79202);
				line = db.insertLine(id, "Why do you have to treat me so cruel?", "", 20);
				db.updateLineKaraoke(line, 88398, 84401);
				line = db.insertLine(id, "", "", 21);
				db.updateLineKaraoke(line, 0, 0);
				line = db.insertLine(id, "You know I'd do anything for you baby", "", 22);
				db.updateLineKaraoke(line, 127451, 88398);
				line = db.insertLine(id, "I'd walk a thousand miles", "", 23);
				db.updateLineKaraoke(line, 131588, 127451);
				line = db.insertLine(id, "Go to the ends of the earth", "", 24);
				db.updateLineKaraoke(line, 133586, 131588);
				line = db.insertLine(id, "'cause it's worth all the trouble when I see that I've made you smile", "", 25);
				db.updateLineKaraoke(line, 138876, 133886);
				line = db.insertLine(id, "What more can I do?", "", 26);
				db.updateLineKaraoke(line, 141749, 138876);
				line = db.insertLine(id, "Baby I love you", "", 27);
				db.updateLineKaraoke(line, 143865, 141749);
				line = db.insertLine(id, "But there's one thing that you gotta see", "", 28);
				db.updateLineKaraoke(line, 147052, 143865);
				line = db.insertLine(id, "It makes me tired when I see that you ain't doin' nothin' for me", "", 29);
				db.updateLineKaraoke(line, 154915, 147052);
				line = db.insertLine(id, "It makes me tired when I see that you ain't doin' nothin' for me", "", 30);
				db.updateLineKaraoke(line, 163326, 154915);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a story to the user's feed through the "me/feed" Graph path with POST, run
	 * asynchronously; nothing happens when there is no active session.
	 */
	private void facebookShare() {
	    Session session = Session.getActiveSession();
	    if (session != null) {
	        Bundle postParams = new Bundle();
	        postParams.putString("name", getResources().getString(R.string.app_name));
	        postParams.putString("caption", getResources().getString(R.string.facebook_text1));
	        postParams.putString("description", getResources().getString(R.string.facebook_text2));
	        postParams.putString("link", "http://play.google.com/store/apps/details?id=com.talmevan.musicenglish.activities");
	        postParams.putString("picture", "http://app-backend.example/icon.png");
	
	        Toast.makeText(StartActivity.this, "Sharing...", Toast.LENGTH_LONG).show();
	        Request.Callback callback= new Request.Callback() {
	            public void onCompleted(Response response) {
	                FacebookRequestError error = response.getError();
	                if (error != null) {
	                	Toast.makeText(StartActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
	                } else {
	                	Toast.makeText(StartActivity.this, "Shared!", Toast.LENGTH_SHORT).show();
	                	// getPreferences is this activity's private preference file, the same one
	                	// the share button reads.
	                	SharedPreferences settings = StartActivity.this.getPreferences(MODE_PRIVATE);
	                	SharedPreferences.Editor editor = settings.edit();
	                	editor.putBoolean("like", true);
	                	editor.commit();
	                }
	            }
	        };
	        Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
	    }
	}
	
	// Toggles the "new joint" indicator every half second
	public Runnable blinkerTask = new Runnable() {
		boolean visible = false;
		
		@Override
		public void run() {
			if (visible) {
				iv_new_joint.setVisibility(View.INVISIBLE);
				visible = false;
			} else {
				iv_new_joint.setVisibility(View.VISIBLE);
				visible = true;
			}
			handler.postDelayed(this, 500);
		}
	};
	
	private class CheckForNewJoint extends AsyncTask<Void, Void, String> {
		/**
		 * Sent as the log query parameter of the check.
		 */
		boolean log;
		
		CheckForNewJoint(boolean log) {
			this.log = log;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A failed request leaves the result as an empty string, so only a reply of exactly
			// "1" starts blinking, and not while the activity is finishing.
			if (result.equals("1") && !isFinishing()) {
				handler.postDelayed(blinkerTask, 100);
			}
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			// Uses the timeout parameters defined in Authorization.
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			try {
	        	HttpPost httppost = new HttpPost("https://app-backend.example/check_for_new_joint?log="+log);
	        	// The request body is the user's email string.
	        	httppost.setEntity(new StringEntity(GetSome.getEmail(StartActivity.this)));
	        	HttpResponse response = httpclient.execute(httppost);
	        	result = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
	            e.printStackTrace();
			}
			return result;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Replaces the static history maps of the messaging screens with empty ones when this
		// screen is destroyed.
		deleteCache();
		// Stops the blinker so the handler no longer runs a task that touches this activity's
		// view.
		handler.removeCallbacks(blinkerTask);
	}
	
	private void deleteCache() {
		JointMessagesActivity.history = new HashMap<>();
		JointOffersActivity.history = new HashMap<>();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_menu, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Every menu item opens the About screen, whatever was chosen.
    	Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
		return true;
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stores the session in the bundle so onCreate can restore it with restoreSession.
        Session.saveSession(session, outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the Facebook login activity
        if (requestCode == 64206) {
        	// The callback is re-added before forwarding the result so the resulting state change
        	// reaches onSessionStateChange and can trigger the share.
        	Session.getActiveSession().addCallback(statusCallback);
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

	/**
	 * Forwards every session change to onSessionStateChange, discarding the session argument since
	 * the active session is read there.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(state, exception);
	    }
	}
}
