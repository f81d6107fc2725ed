/*
 * Edits a search filter made of gender, ages, location and two checkboxes, and returns it as one
 * '%'-separated string with RESULT_OK. Each row opens EditFilterActivity with its current text and
 * a type, and onActivityResult writes the chosen text back into the row for request code 1, 2 or
 * 3. The static fields carry the last choices from one instance to the next: onDestroy copies the
 * screen into them and onCreate restores them, with null meaning "all" for text and checked for
 * boxes. Search turns the localized labels into English values or "ALL".
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmevan.musicenglish.helpers.DialogWindowSize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchFilterActivity extends Activity{
	//Must be static for preserving
	static List<String> checkedCountries = new ArrayList<String>();
	/**
	 * Together with ages and location, this holds row text saved by onDestroy. Before any instance
	 * has been destroyed it is null, and the row then shows the localized "all".
	 */
	static String gender = null;
	static String ages = null;
	static String location = null;
	/**
	 * Boolean rather than boolean, so null can mean "never saved", which shows the box as checked.
	 */
	static Boolean checkbox = null;
	static Boolean checkbox2 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchfilter);
		DialogWindowSize.setDialogWindowSize(this);
		
		Button btn_hide_filter = (Button) findViewById(R.id.btn_hide_filter);
		btn_hide_filter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
  				finish();
  			}
        });
		
		
		final TextView tv_gender = (TextView)findViewById(R.id.tv_gender);
		LinearLayout ll_gender = (LinearLayout)findViewById(R.id.ll_gender);
		if(gender==null){
			tv_gender.setText(getResources().getString(R.string.all));
		}else{
			tv_gender.setText(gender);
		}
		ll_gender.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
  				Intent i = new Intent(SearchFilterActivity.this, EditFilterActivity.class);
  				Bundle extras = new Bundle();
  				extras.putString("current", tv_gender.getText().toString());
  				extras.putString("type", "gender");
  				i.putExtras(extras);
  				// Request codes 1, 2 and 3 stand for gender, ages and location in the switch in
  				// onActivityResult, so both places must change together.
  				startActivityForResult(i,1);
  			}
        });
		final TextView tv_ages = (TextView)findViewById(R.id.tv_ages);
		LinearLayout ll_ages = (LinearLayout)findViewById(R.id.ll_ages);
		if(ages==null){
			tv_ages.setText(getResources().getString(R.string.all));
		}else{
			tv_ages.setText(ages);
		}
		ll_ages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
  				Intent i = new Intent(SearchFilterActivity.this, EditFilterActivity.class);
  				Bundle extras = new Bundle();
  				extras.putString("current", tv_ages.getText().toString());
  				extras.putString("type", "ages");
  				i.putExtras(extras);
  				startActivityForResult(i,2);
  			}
        });
		final TextView tv_location = (TextView)findViewById(R.id.tv_location);
		LinearLayout ll_location = (LinearLayout)findViewById(R.id.ll_location);
		if(location==null){
			tv_location.setText(getResources().getString(R.string.all));
		}else{
			tv_location.setText(location);
		}
		ll_location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
  				Intent i = new Intent(SearchFilterActivity.this, EditFilterActivity.class);
  				Bundle extras = new Bundle();
  				extras.putString("current", tv_location.getText().toString());
  				extras.putString("type", "countries");
  				i.putExtras(extras);
  				startActivityForResult(i,3);
  			}
        });
		
		final CheckBox cb = (CheckBox)findViewById(R.id.cb_languages);
		if(checkbox==null){
			cb.setChecked(true);
		}else{
			cb.setChecked(checkbox);
		}
		final CheckBox cb2 = (CheckBox)findViewById(R.id.cb_learning_languages);
		if(checkbox2==null){
			cb2.setChecked(true);
		}else{
			cb2.setChecked(checkbox2);
		}
		
		Button btn_search = (Button)findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

  				// Starts from the localized "all" so that an empty country list ends up as "ALL"
  				// at the check below.
  				String location = getResources().getString(R.string.all);
  				if(!checkedCountries.isEmpty()){
  					// Works on a copy, so the translation does not overwrite the localized names
  					// kept in the static list.
  					List<String> c = new LinkedList<String>(checkedCountries);
  					for(int i=0;i<c.size();i++){
  						c.set(i, MyProfileActivity.translateStringToEnglish(c.get(i), "country", MyProfileActivity.COUNTRIES_AMOUNT, SearchFilterActivity.this));
  					}
  					// List.toString gives "[X, Y]", and the regex strips the outer brackets,
  					// leaving "X, Y".
  					location = c.toString().replaceAll("\\[(.*)\\]", "$1"); ///remove braces
  				}
  				String gender = tv_gender.getText().toString();
  				String ages = tv_ages.getText().toString();
  				if(location.equals(getResources().getString(R.string.all))){
  					location = "ALL";
  				}
  				// Localized "all", "male" and "female" map to ALL, Male and Female. Any other text
  				// is sent exactly as shown.
  				if(gender.equals(getResources().getString(R.string.all))){
  					gender = "ALL";
  				}else{
  					if(gender.equals(getResources().getString(R.string.male))){
  						gender = "Male";
  					}else{
  						if(gender.equals(getResources().getString(R.string.female))){
  	  						gender = "Female";
  	  					} 
  					}
  				}
  				// Only "all" is mapped for ages; any other range is sent as displayed.
  				if(ages.equals(getResources().getString(R.string.all))){
  					ages = "ALL";
  				}
  				// Fields are in a fixed order: gender, ages, location, first box, second box. For
  				// example, "Male%ALL%ALL%true%false".
  				String result = gender + "%" + ages + "%" + location+
  						"%" + cb.isChecked() + "%"+ cb2.isChecked();
  				Intent i = new Intent();
  				i.putExtra("result", result);
  				SearchFilterActivity.this.setResult(Activity.RESULT_OK, i);
  				finish();
  			}
        });
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the row unchanged, and data is only read when the result is
        // OK.
        if (resultCode == Activity.RESULT_OK){
        	String result = data.getExtras().getString("result");
	            // Request codes other than 1 to 3 are ignored.
	            switch(requestCode){
	            case 1: { 
	                   TextView tv = (TextView)findViewById(R.id.tv_gender);
	                   tv.setText(result);
	                   break;
	                }
	            case 2: { 
	                TextView tv = (TextView)findViewById(R.id.tv_ages);
	                tv.setText(result);
	                break;
	                }
	            case 3: { 
	                TextView tv = (TextView)findViewById(R.id.tv_location);
	                tv.setText(result);
	                break;
	                }
	            }
        }
   }
	@Override
    public void onDestroy(){
		// Saves the current screen whether the dialog closed through search or hide. Location is
		// saved from the row text, while search reads checkedCountries.
		super.onDestroy();
		final TextView tv_gender = (TextView)findViewById(R.id.tv_gender);
		final TextView tv_ages = (TextView)findViewById(R.id.tv_ages);
		final TextView tv_location = (TextView)findViewById(R.id.tv_location);
		final CheckBox cb = (CheckBox)findViewById(R.id.cb_languages);
		final CheckBox cb2 = (CheckBox)findViewById(R.id.cb_learning_languages);
		gender = tv_gender.getText().toString();
		ages = tv_ages.getText().toString();
		location = tv_location.getText().toString();
	    checkbox = cb.isChecked();
	    checkbox2 = cb2.isChecked();
	}

}
