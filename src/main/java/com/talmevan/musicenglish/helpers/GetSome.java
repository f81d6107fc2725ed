/*
 * Static helpers that build the app's folder paths on external storage, read the first Google
 * account name, and map the screen density to a resource qualifier name.
 */
package com.talmevan.musicenglish.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

public class GetSome {

	/**
	 * Every folder path below is built from this one. For example, a storage root of /sdcard gives
	 * /sdcard/MusicEnglish, and /sdcard/MusicEnglish/.dicts for the dictionaries.
	 */
	public static String getRootDirectory() {
		return getSDCard()+"/MusicEnglish";
	}
	
	public static String getDictsDirectory() {
		return getRootDirectory()+"/.dicts";
	}
	
	public static String getRecycleDirectory() {
		return getRootDirectory()+"/RecycleBin";
	}
	
	public static String getAvatarPath() {
		return getRootDirectory()+"/avatar.jpg";
	}
	
	/**
	 * Returns the name of the first account of type com.google. If there is no such account, it
	 * opens the system add-account screen and returns null, so callers must handle null and ask
	 * again later.
	 */
	public static String getEmail(Activity activity) {
		String email = null;
		Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
		if (accounts.length == 0) {
			Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
			activity.startActivity(intent);
		} else {
			Account account = accounts[0];
			email = account.name;
		}
		return email;
	}
	
	public static String getDpi(Context context) {
		String dpi = null;
		float density = context.getResources().getDisplayMetrics().density;
		// Only the exact densities 0.75, 1, 1.5 and 2 map to a name. Any other value, such as 3.0,
		// returns null.
		if (density == 0.75) {
			dpi = "ldpi";
		} else if (density == 1) {
			dpi = "mdpi";
		} else if (density == 1.5) {
			dpi = "hdpi";
		} else if (density == 2) {
			dpi = "xhdpi";
		}
		return dpi;
	}
	
	public static String getSDCard() {
		File sdDir = Environment.getExternalStorageDirectory();
		//SD Card Directory
		String sdCard = sdDir.getAbsolutePath();
		return sdCard;
	}
}
