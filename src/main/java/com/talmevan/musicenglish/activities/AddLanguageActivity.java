/*
 * Shows a dialog list of languages for picking one. With type "speaking", the chosen name is
 * returned at once. With type "learning", a level is chosen first in ChooseLevelActivity, and that
 * dialog's result is passed back unchanged as this activity's own result.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.helpers.DialogWindowSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddLanguageActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addlanguage);
		
		DialogWindowSize.setDialogWindowSize(this);
		
		TextView tv_label = (TextView)findViewById(R.id.tv_label);
		final ListView lv_languages = (ListView) findViewById(R.id.lv_languages);
		// Extras are required, so a missing "type" or missing extras fails here or on the first
		// tap.
		final String type = getIntent().getExtras().getString("type");
		tv_label.setText(getResources().getString(R.string.add_language));
		
		List<String> languagesList = new ArrayList<String>();
		
		for(int i = 1 ; i <= MyProfileActivity.LANGUAGES_AMOUNT ; i++)
		{
			// Reads the resources language_1 to language_LANGUAGES_AMOUNT by name, so each of
			// these must exist as a string resource.
			languagesList.add(getResources().getString(getResources().getIdentifier("language_"+Integer.toString(i), "string", getPackageName())));
		}
		
		// Sorted by the localized name, so a row's position does not match its resource number;
		// only the text is returned.
		Collections.sort(languagesList);
	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,languagesList);
		lv_languages.setAdapter(adapter);
		
		lv_languages.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) 
			{
				// Any type other than "speaking" or "learning" ignores taps, leaving only Cancel.
				if(type.equals("speaking"))
				{
					Intent intent = new Intent();
					Bundle extras = new Bundle();
					extras.putString("result", a.getItemAtPosition(i).toString());
					intent.putExtras(extras);
					setResult(RESULT_OK, intent);
					finish();
				}
				else if(type.equals("learning"))
				{
					Intent intent = new Intent(MyProfileActivity.activity, ChooseLevelActivity.class);
					Bundle extras = new Bundle();
					extras.putString("result", a.getItemAtPosition(i).toString());
					intent.putExtras(extras);
					startActivityForResult(intent, 1);
				}
			}
		});
			
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)  
			{
				finish();
			}
		});	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);		
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 1)
			{
				// ChooseLevelActivity's data already holds "language%level" under "result", so it
				// is passed on as it is.
				setResult(RESULT_OK, data);
				finish();
			}				
		}
	}

}
