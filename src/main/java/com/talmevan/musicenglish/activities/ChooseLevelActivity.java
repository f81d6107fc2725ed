/*
 * Asks for a level in a chosen language and returns it as "language%level". It preselects the
 * level found in an earlier value, if one is given. The values under "Old" and "id" from the
 * caller are sent back with the choice.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talmevan.musicenglish.helpers.DialogWindowSize;

public class ChooseLevelActivity  extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chooselevel);
		DialogWindowSize.setDialogWindowSize(this);
		
		TextView tv_label = (TextView)findViewById(R.id.tv_label);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		final String result = getIntent().getExtras().getString("result");
		tv_label.setText(getResources().getString(R.string.choose_your_level_of) + " " +result);
		
		// "Old" is checked against each level label in turn, with beginner first, so the first
		// label it contains wins; if none match, no button is preselected.
		if(getIntent().getExtras().getString("Old") != null)
		{
			String s = getIntent().getExtras().getString("Old");
			
			if(s.contains(getResources().getString(R.string.beginner)))
			{
				RadioButton rb = (RadioButton)findViewById(R.id.rb_beginner);
				rb.setChecked(true);
			}
			
			else if (s.contains(getResources().getString(R.string.intermediate)))
			{
				RadioButton rb = (RadioButton)findViewById(R.id.rb_intermediate);
				rb.setChecked(true);
			}
			
			else if (s.contains(getResources().getString(R.string.advanced)))
			{
				RadioButton rb = (RadioButton)findViewById(R.id.rb_advanced);
				rb.setChecked(true);
			}
		}
		else
		{
			// With no earlier value, beginner is the default, so a button is always checked when
			// OK is first pressed.
			RadioButton rb = (RadioButton)findViewById(R.id.rb_beginner);
			rb.setChecked(true);
		}
			
		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		btn_ok.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				RadioGroup rg = (RadioGroup) findViewById(R.id.radiogroup);
		        RadioButton rb = (RadioButton)findViewById(rg.getCheckedRadioButtonId());
		        Intent i = new Intent();
		        Bundle extras = new Bundle();
		        // For a language "X" and a chosen button labelled "Y", the result is "X%Y".
		        extras.putString("result", result + "%" + rb.getText().toString());
		        if(getIntent().getExtras() != null)
		        {
		        	extras.putString("Old", getIntent().getExtras().getString("Old"));
		        	extras.putString("id", getIntent().getExtras().getString("id"));
		        }
		        i.putExtras(extras);
		        setResult(RESULT_OK, i);
		        finish();
			}
		});
	}
}
