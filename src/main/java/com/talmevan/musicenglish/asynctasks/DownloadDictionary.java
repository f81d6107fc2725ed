/*
 * Downloads a zipped dictionary for a language pair into the dictionaries directory, unpacks it
 * there and opens DictionaryActivity. A progress dialog shows the percent done, computed from the
 * server's "size" header. Pressing Back sets the interrupted flag, which the read loop checks
 * after each chunk. Three flags set on the worker thread decide what onPostExecute does: connected
 * (the server answered), download (unpacking succeeded) and interrupted (the user stopped it).
 */
package com.talmevan.musicenglish.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talmevan.musicenglish.activities.DictionaryActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadDictionary extends AsyncTask<String, Integer, Boolean> {

	/**
	 * Becomes true only when unpackZip finishes without an IOException.
	 */
	boolean download = false;
	boolean connected = false;
	/**
	 * Set by the Back-key listener on the UI thread and polled by the download loop.
	 */
	boolean interrupted = false;
	ProgressDialog dialog;
	Activity activity;
	String language1;
	String language2;
	String nextWordToTranslate;

	public DownloadDictionary(Activity activity, String language1, String language2, String nextWordToTranslate) {
		this.dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
		this.activity = activity;
		this.language1 = language1;
		this.language2 = language2;
		this.nextWordToTranslate = nextWordToTranslate;
	}

	protected void onPreExecute() {
		dialog.setMessage(activity.getResources().getString(
				R.string.downloading_dictionary)
				+ "\n"
				+ language1
				+ "-"
				+ language2
				+ "\n(0 %)");
		dialog.show();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

	        @Override
	        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
	            // Only the key-down of Back counts. Returning true consumes it, so the
	            // non-cancelable dialog stays up until the loop sees the flag.
	            if ((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	            	interrupted = true;
	                return true;
	            }
	            return false;
	        }
	    });
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (connected) {
			if (download) {
				Intent i = new Intent(activity, DictionaryActivity.class);
				Bundle b = new Bundle();
				b.putString("word", nextWordToTranslate);
				b.putString("language1", language1);
				b.putString("language2", language2);
				i.putExtras(b);
				activity.startActivity(i);	
			} else {
				if (interrupted) {
					Toast.makeText(activity, activity.getResources().getString(R.string.interrupted), Toast.LENGTH_LONG).show();
					// A stopped download leaves a partial zip behind, which is deleted here.
					new File(GetSome.getDictsDirectory() + "/" + language1 + language2 + ".zip").delete();
				} else {
					// Connected, but not unpacked and not stopped (for example, the stream or the
					// unpack threw): the dictionary screen still opens, with "google" set to
					// "true".
					Intent i = new Intent(activity, DictionaryActivity.class);
					Bundle b = new Bundle();
					b.putString("word", nextWordToTranslate);
					b.putString("language1", language1);
					b.putString("language2", language2);
					b.putString("google", "true");
					i.putExtras(b);
					activity.startActivity(i);
				}
			}
		} else {	
			Toast.makeText(activity, activity.getResources().getString(R.string.check_your_connection), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    protected void onProgressUpdate(Integer... progress) {
        // progress[0] is the step counter that doInBackground increments.
        dialog.setMessage(activity.getResources().getString(R.string.downloading_dictionary) + "\n" + language1 + "-" + language2 + "\n(" + progress[0] + " %)");
    }

	@Override
	protected Boolean doInBackground(String... params) {
		DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
		HttpPost httppost = new HttpPost(
				"http://api-server.example/upload?dict="
						+ language1 + language2);
		try {
			StringEntity se = new StringEntity("dictionary");
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			// Any response counts as connected, whatever its status code.
			if (response != null) {
				connected = true;
				InputStream is = response.getEntity().getContent();
				FileOutputStream fos = new FileOutputStream(
						GetSome.getDictsDirectory() + "/" + language1 + language2 + ".zip");
				int quantRead = 0;
				int quantInOnePercent = 0;
				int percents = 0;
				// The server must send a "size" header with the byte length. Without it, indexing
				// the empty header array throws, and the catch leaves download false.
				long size = Long.parseLong(response.getHeaders("size")[0]
						.getValue());
				// Example: a size of 250000 gives 2500 bytes per step. A size under 100 gives 0,
				// so every chunk publishes a step.
				quantInOnePercent = (int) (size / 100);
				byte[] buf = new byte[1024];
				while (true) {
					int len = is.read(buf);
					if (len == -1)
						break;
					// On a stop, the request is aborted and the partial file closed, and the
					// method returns with connected true and download false, so onPostExecute
					// shows the interrupted message.
					if (interrupted) {
						httppost.abort();
						fos.close();
						return true;
					}
					fos.write(buf, 0, len);
					quantRead += len;
					// The counter resets to 0 instead of carrying the remainder. With 1024-byte
					// reads and 2500 bytes per step, a step fires every third chunk (3072 bytes),
					// so the last percent shown can stay below 100.
					if (quantRead >= quantInOnePercent) {
						quantRead = 0;
						publishProgress(++percents);
					}
				}
				fos.close();
				is.close();
				// The zip name is language1 followed by language2; for example "en" and "de" give
				// "ende.zip".
				download = unpackZip(GetSome.getDictsDirectory() + "/", language1 + language2 + ".zip");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Extracts each entry of path+zipname directly into path, then deletes the zip. Returns false
	 * on any IOException, leaving the zip and any files already written in place.
	 */
	private boolean unpackZip(String path, String zipname) {
		InputStream is;
		ZipInputStream zis;
		try {
			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			// Adding a trailing separator means a sibling folder whose name only starts with the
			// same text does not pass the check.
			String targetDir = new File(path).getCanonicalPath() + File.separator;

			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				// skip entries that would be written outside the target directory
				if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
					zis.closeEntry();
					continue;
				}
				// Each entry is written to a file named by its entry name under path; an existing
				// file of that name is overwritten.
				FileOutputStream fout = new FileOutputStream(path + filename);
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}
				fout.close();
				zis.closeEntry();
			}
			zis.close();
			File f = new File(path + zipname);
			f.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
