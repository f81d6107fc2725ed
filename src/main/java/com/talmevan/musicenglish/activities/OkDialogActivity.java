/*
 * Shows a title-less dialog with the text of the "message" extra; OK simply closes it, and no
 * result is returned.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class OkDialogActivity extends Activity{

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.okdialog);
		
		// The caller must supply extras, since getExtras() returns null when there are none.
		String message = getIntent().getExtras().getString("message");
		TextView tv_message = (TextView) findViewById(R.id.tv_message);
		tv_message.setText(message);
		
	    Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
  				finish();
  			}
        });
	};
}
