/*
 * Lets the back key on a download dialog stop a DownloadFile by setting the interrupted field of
 * the instance it holds.
 */
package com.talmevan.musicenglish.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

/*
 * Dialog key listener for a download:
 * if user presses back -- make 'interrupted' true
 */
class DownloadFileKeyListener implements DialogInterface.OnKeyListener {
	DownloadFileKeyListener(
			JointMessagesActivity.DownloadFile downloadFile) {
		this.downloadFile = downloadFile;
	}
	final JointMessagesActivity.DownloadFile downloadFile;
	public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
        // Only back key-down is consumed; returning true keeps the dialog from its default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            downloadFile.interrupted = true;
            return true;
        }
        else
        	return false;
	}
}
