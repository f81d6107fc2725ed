/*
 * Generic yes/no dialog: "qst" is the question, "btn" labels the confirm button, and "btn_no"
 * optionally relabels cancel. Confirm returns RESULT_OK, while cancel closes without setting a
 * result, so the caller receives RESULT_CANCELED.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DeleteActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delete);
		
		Button btn = (Button) findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		Bundle extras = getIntent().getExtras();
		
		String question = extras.getString("qst");
		String button = extras.getString("btn");
		
		// Without "btn_no", the cancel button keeps the label from the layout.
		if (extras.getString("btn_no") != null) {
			btn_cancel.setText(extras.getString("btn_no"));
		}
		
		TextView tv_question = (TextView) findViewById(R.id.tv_question);
		tv_question.setText(question);
		btn.setText(button);
		
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
