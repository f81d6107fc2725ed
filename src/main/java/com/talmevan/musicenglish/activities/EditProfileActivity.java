/*
 * Shows a dialog that edits one profile field, chosen by the "type" extra, and hands the new value
 * back in a "result" extra with RESULT_OK. onCreate swaps the default text box for a radio group
 * (gender), a number picker (year of birth) or a sorted list (country), or adds input filters
 * (nickname). Other types keep the text box and force the soft keyboard open. The value is
 * returned either by OK, which reads whichever control the type uses, or, for country, by tapping
 * a list item. The "current" extra seeds the control being shown.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talmevan.musicenglish.helpers.DialogWindowSize;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class EditProfileActivity  extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.editprofile);
	    DialogWindowSize.setDialogWindowSize(this);
	    
	    final Button btn_cancel 	= (Button) findViewById(R.id.btn_cancel);
	    final Button btn_cancel2 = (Button) findViewById(R.id.btn_cancel2);
	    final Button btn_ok		= (Button) findViewById(R.id.btn_ok);
	    // Both extras are read as strings, and type is compared against string resources, so it
	    // must match one of those texts exactly to get a special editor.
	    final String type		= this.getIntent().getExtras().getString("type");
	    final String current	= this.getIntent().getExtras().getString("current");
	    final NumberPicker picker_age = (NumberPicker) findViewById(R.id.picker_age);
	    final TextView tv_label		= (TextView) findViewById(R.id.tv_label);
	    final EditText et_enter		= (EditText) findViewById(R.id.et_enter);
	    final RadioGroup rg			= (RadioGroup) findViewById( R.id.radiogroup );
	    final ListView lv_country	= (ListView) findViewById( R.id.lv_countries );
	    tv_label.setText(type);
	    et_enter.setHint(getResources().getString(R.string.type_your) + " " + type);
	    et_enter.setText(current);
	    
	    //if gender EditText will be replaced by GroupRadioButtons
	    if( type.equals(getResources().getString(R.string.gender_min) )){
	    	et_enter.setVisibility( View.GONE );
	    	// Hidden views also get zero height, so they take no space in the dialog.
	    	et_enter.getLayoutParams().height = 0;
	    	rg.setVisibility( View.VISIBLE );
	    	rg.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	    	final RadioButton rb_male 	= (RadioButton) findViewById( R.id.rb_male );
	    	final RadioButton rb_female = (RadioButton) findViewById( R.id.rb_female );
	    	// Male stays checked unless the current value is the female label.
	    	if( current.equals(getResources().getString(R.string.female)) ){
	    		rb_male.setChecked(false);
	    		rb_female.setChecked(true);
	    	}
	    }
	    //if age EditText will be replaced by NumberPicker
	    else if( type.equals(getResources().getString(R.string.year_of_birth) )){
	    	et_enter.setVisibility( View.GONE );
	    	et_enter.getLayoutParams().height = 0;
	    	picker_age.setVisibility( View.VISIBLE );
	    	picker_age.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	    	picker_age.setMinValue(1940);
            picker_age.setMaxValue(2004);
            // Blocking descendant focus keeps the picker's inner text field from taking focus.
            picker_age.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if( !current.equals("") ){
                // current holds an age here, so the selected year is this year minus it; an empty
                // value falls back to 1985.
                int birth_year = Calendar.getInstance().get( Calendar.YEAR ) - Integer.parseInt( current );
                picker_age.setValue( birth_year );
            }
            else	picker_age.setValue( 1985 );
	    }
	    //if country user should choose from list
	    else if( type.equals(getResources().getString(R.string.country) )){
	    	LinearLayout ll_okcancel = (LinearLayout) findViewById( R.id.ll_okcancel );
	    	// Picking an item returns at once, so the OK/Cancel row is hidden and a lone cancel
	    	// button is shown.
	    	btn_cancel2.setVisibility( View.VISIBLE );
	    	ll_okcancel.setVisibility( View.GONE );
	    	et_enter.setVisibility( View.GONE );
	    	et_enter.getLayoutParams().height = 0;
	    	lv_country.setVisibility( View.VISIBLE );
	    	// 200 dp converted to pixels, rounded.
	    	lv_country.getLayoutParams().height = (int)( 200* getResources().getDisplayMetrics().density +0.5f );
	    	
	    	List<String> list = new ArrayList<String>();
	    	// Names come from string resources country_1 to country_COUNTRIES_AMOUNT, looked up by
	    	// name, then sorted alphabetically.
	    	for(int i=1;i<=MyProfileActivity.COUNTRIES_AMOUNT;i++)
	    		list.add( getResources().getString( getResources().getIdentifier("country_"+i, "string", getPackageName())) );
	    	Collections.sort(list);
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
	    	lv_country.setAdapter(adapter);
	        lv_country.setOnItemClickListener(new OnItemClickListener() {
	            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
	                String result = a.getItemAtPosition(i).toString();
	        	    Intent intent = new Intent();
	        	    Bundle extras = new Bundle();
	        	    extras.putString("result", result );
	        	    intent.putExtras( extras );
	        	    setResult( Activity.RESULT_OK, intent );
	        	    finish();
	            }
	        });
	    }else if( type.equals( getResources().getString(R.string.nickname))){
	    	et_enter.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
	        InputFilter[] filterArray = new InputFilter[2];
	        InputFilter filter1 = new InputFilter() {
	            public CharSequence filter(CharSequence source, int start, int end,
	                                       Spanned dest, int dstart, int dend) {
	                // Each inserted chunk is kept whole or dropped whole: any character outside
	                // letters, digits and space discards the entire insertion. An empty source, as
	                // in a deletion, always passes.
	                if (source.equals("") ||  (source.toString().matches("[a-zA-Z0-9 ]+")))
	                    return source;
	                return "";
	            }
	        };
	        // Caps the nickname at 40 characters after filter1 has run.
	        InputFilter filter2 = new InputFilter.LengthFilter(40);
	        filterArray[0] = filter1;
	        filterArray[1] = filter2;
	    	et_enter.setFilters(filterArray);
	    }
	    else {
		    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    // Types without a special editor keep the text box, so the keyboard is forced open.
		    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    }
	    
	    btn_ok.setOnClickListener( new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	String result = "";
	        	// Any type not matched below leaves result empty, so OK does nothing for it.
	        	if( type.equals( getResources().getString(R.string.nickname))||
	        		type.equals( getResources().getString(R.string.music_preferences_min))||
	        		type.equals( getResources().getString(R.string.message_to_unverse_min))){
	        		result = et_enter.getText().toString();
	        	}
	        	else if( type.equals( getResources().getString(R.string.gender_min) ) ){
	        		// The result is the checked button's label text, matching the labels used to
	        		// seed the choice above.
	        		RadioButton rb = (RadioButton) findViewById( rg.getCheckedRadioButtonId() );
	        		result = rb.getText().toString();
	        	}
	        	else if( type.equals( getResources().getString(R.string.year_of_birth))){
	        		result = Integer.toString( picker_age.getValue() );
	        	}
	        	
	        		
        		// Spaces are stripped only for this check: a value made only of spaces keeps the
        		// dialog open, while a saved result keeps its spaces.
        		if (!result.replaceAll(" ", "").equals("")) {
	        	    Intent i = new Intent();
	        	    Bundle extras = new Bundle();
	        	    extras.putString("result", result );
	        	    i.putExtras( extras );
	        	    setResult( Activity.RESULT_OK, i );
    			    EditProfileActivity.this.finish();
        		}
	        }
	    });
	    btn_cancel2.setOnClickListener( new OnClickListener() {
	        @Override
	        public void onClick(View v) {
			    // Both cancel buttons finish without setting a result.
			    EditProfileActivity.this.finish();
	        }
	    });
	    btn_cancel.setOnClickListener( new OnClickListener() {
	        @Override
	        public void onClick(View v) {
			    EditProfileActivity.this.finish();
	        }
	    });
	}
	
}
