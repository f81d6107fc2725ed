/*
 * Resizes an activity's window so its width is 98 percent of the default display's width, leaving
 * the other window attributes as they were.
 */
package com.talmevan.musicenglish.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DialogWindowSize {
	public static void setDialogWindowSize(Activity activity) {
		Display display =
				((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		WindowManager.LayoutParams params =
				activity.getWindow().getAttributes();
		// For example, a display 1080 pixels wide gives (int)(1058.4), which is 1058 pixels.
		params.width = (int) (width * 0.98);
		activity.getWindow().setAttributes(params);
	}
}
