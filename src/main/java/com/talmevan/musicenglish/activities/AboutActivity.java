/*
 * Shows the about screen by inflating the about layout when the activity is created.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
