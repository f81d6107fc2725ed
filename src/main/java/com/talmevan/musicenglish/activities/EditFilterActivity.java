/*
 * Edits one search filter, chosen by the "type" extra ("gender", "ages" or "countries"), starting
 * from the "current" extra's text, and returns the new filter text as the "result" extra. onCreate
 * reveals only the widgets for that type and seeds them. The OK handler builds the result from
 * those widgets and finishes. For countries the checked names are also written into
 * SearchFilterActivity's static checkedCountries list, which is the state both screens share.
 * Cancel finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talmevan.musicenglish.R;
import com.talmevan.musicenglish.adapters.CheckCountriesArrayAdapter;
import com.talmevan.musicenglish.helpers.DialogWindowSize;
import com.talmevan.musicenglish.helpers.SimpleListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditFilterActivity extends Activity {

	/**
	 * Holds the chosen gender label. For countries it starts empty and the OK handler builds the
	 * summary text in it.
	 */
	String result = "";
	/**
	 * The full 8–72 span is shown to the caller as "all" rather than as a range.
	 */
	static final int MIN_AGE = 8;
	static final int MAX_AGE = 72;
	CheckCountriesArrayAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editfilter);
		DialogWindowSize.setDialogWindowSize(this);
		final Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		final Button btn_ok = (Button) findViewById(R.id.btn_ok);
		// Both extras are dereferenced without checks, so every caller must supply "type" and
		// "current".
		final String type = getIntent().getExtras().getString("type");
		final TextView tv_label = (TextView) findViewById(R.id.tv_label);
		String current = getIntent().getExtras().getString("current");
		final RadioButton rb_all = (RadioButton) findViewById(R.id.rb_all);
		final RadioButton rb_male = (RadioButton) findViewById(R.id.rb_male);
		final RadioButton rb_female = (RadioButton) findViewById(R.id.rb_female);
		final NumberPicker picker1 = (NumberPicker) findViewById(R.id.picker_age1);
		final NumberPicker picker2 = (NumberPicker) findViewById(R.id.picker_age2);
		if (type.equals("gender")) {
			tv_label.setText(getResources().getString(R.string.gender_filter));
			// If current matches none of the three labels, no button is checked, and OK returns an
			// empty result unless the user picks one.
			if (current.equals(getResources().getString(R.string.all))) {
				rb_all.setChecked(true);
				result = getResources().getString(R.string.all);
			} else if (current.equals(getResources().getString(R.string.male))) {
				rb_male.setChecked(true);
				result = getResources().getString(R.string.male);
			} else if (current.equals(getResources().getString(R.string.female))) {
				rb_female.setChecked(true);
				result = getResources().getString(R.string.female);
			}
		} else if (type.equals("ages")) {
			tv_label.setText(getResources().getString(R.string.ages_between));
			final LinearLayout ll = (LinearLayout) findViewById(R.id.ll_radiogroup);
			ll.setVisibility(View.GONE);
			// The group is collapsed both by GONE and by zero height. ll_ages and lv_countries are
			// shown only for their own type.
			ll.getLayoutParams().height = 0;
			final LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_ages);
			ll1.setVisibility(View.VISIBLE);
			ll1.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			if (current.equals(getResources().getString(R.string.all))) {
				picker1.setMinValue(MIN_AGE);
				picker1.setMaxValue(MAX_AGE);
				picker2.setMinValue(MIN_AGE);
				picker2.setMaxValue(MAX_AGE);
				picker1.setValue(MIN_AGE);
				picker2.setValue(MAX_AGE);
			} else {
				picker1.setMinValue(MIN_AGE);
				picker1.setMaxValue(MAX_AGE);
				picker2.setMinValue(MIN_AGE);
				picker2.setMaxValue(MAX_AGE);
				// The "current" value must have the form "low-high". For "18-30", the greedy (.*)-
				// keeps "18" and .*-(.*) keeps "30". Any non-numeric part throws
				// NumberFormatException.
				picker1.setValue(Integer.parseInt(current.replaceAll("(.*)-.*",
						"$1")));
				picker2.setValue(Integer.parseInt(current.replaceAll(".*-(.*)",
						"$1")));
			}
			// Raising picker2's minimum to picker1's value stops the upper bound from going below
			// the lower one. Moving picker1 to 25 makes 25 picker2's floor, and NumberPicker lifts
			// a current value of 20 up to 25.
			picker1.setOnValueChangedListener(new OnValueChangeListener() {
				public void onValueChange(NumberPicker picker, int oldVal,
						int newVal) {
					picker2.setMinValue(newVal);
				}
			});
			// Blocking descendant focus keeps the pickers' text fields from taking focus, so
			// values change only by scrolling.
			picker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		} else if (type.equals("countries")) {
			tv_label.setText(getResources()
					.getString(R.string.country_filter));
			final LinearLayout ll = (LinearLayout) findViewById(R.id.ll_radiogroup);
			ll.setVisibility(View.GONE);
			ll.getLayoutParams().height = 0;
			final ListView lv_countries = (ListView) findViewById(R.id.lv_countries);
			// Converts 200 dp to pixels and rounds to nearest. At density 2.0, 400.5 truncates to
			// 400.
			lv_countries.getLayoutParams().height = (int) (200 * getResources()
					.getDisplayMetrics().density + 0.5f);
			lv_countries.setVisibility(View.VISIBLE);
			final List<SimpleListItem> listCountries = new ArrayList<SimpleListItem>();
			final List<String> list = new ArrayList<String>();
			// Country names are looked up by resource name, country_1 to country_N, then sorted so
			// the list is alphabetical whatever the resource order.
			for (int i = 1; i <= MyProfileActivity.COUNTRIES_AMOUNT; i++) {
				list.add(getResources().getString(
						getResources().getIdentifier("country_" + i, "string",
								this.getPackageName())));
			}
			Collections.sort(list);
			// For "all", only the all-countries row starts checked. Otherwise the rows mirror the
			// names saved in checkedCountries by an earlier OK.
			if (getIntent().getExtras().getString("current")
					.equals(getResources().getString(R.string.all))) {
				listCountries.add(new SimpleListItem(getResources().getString(
						R.string.all_countries), true));
				for (String s : list) {
					listCountries.add(new SimpleListItem(s, false));
				}
			} else {
				listCountries.add(new SimpleListItem(getResources().getString(
						R.string.all_countries), false));
				for (String s : list) {
					if (SearchFilterActivity.checkedCountries.contains(s)) {
						listCountries.add(new SimpleListItem(s, true));
					} else {
						listCountries.add(new SimpleListItem(s, false));
					}
				}
			}
			// Row 0 is the all-countries entry, and the OK handler reads it by index.
			adapter = new CheckCountriesArrayAdapter(
					this, R.layout.checkcountries_list_item, listCountries);
			lv_countries.setAdapter(adapter);
			
		}

		btn_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (type.equals("gender")) {
					Intent i = new Intent();
					Bundle extras = new Bundle();
					extras.putString("result", result);
					i.putExtras(extras);
					setResult(RESULT_OK, i);
					finish();
				} else if (type.equals("ages")) {
					Intent i = new Intent();
					Bundle extras = new Bundle();
					// Leaving both pickers at the outer bounds reports "all" instead of "8-72".
					if (picker1.getValue()==MIN_AGE && picker2.getValue()==MAX_AGE) {
						extras.putString("result",getResources().getString(R.string.all));
					} else {
						extras.putString("result", picker1.getValue()+"-"+picker2.getValue());
					}
					i.putExtras(extras);
					setResult(RESULT_OK, i);
					finish();
				} else if (type.equals("countries")) {
					// The shared list is rebuilt on each OK. When "all countries" is checked it
					// stays empty.
					SearchFilterActivity.checkedCountries.clear();
					if (!adapter.getItem(0).isChecked()) {
						int counter = 0;
						// The loop starts at row 0, but in this branch that row is unchecked, so
						// only real countries are counted.
						for (int i=0; i<adapter.getCount(); i++) {
							if (adapter.getItem(i).isChecked()) {
								// Only the first three checked names go into the text. Every
								// checked name goes into checkedCountries.
								if (counter < 3) {
									result += ", "+adapter.getItem(i).getPrimary();
									counter++;
								} else {
									counter++;
								}
								SearchFilterActivity.checkedCountries.add(adapter.getItem(i).getPrimary());
							}
						}
						// Unchecking everything is treated the same as choosing all countries.
						if (counter == 0) {
							result = getResources().getString(R.string.all);
						} else {
							// Removes the leading ", ". With five checked, A to E, the text is "A,
							// B, C" followed by the "and" string, 2, and the more-countries
							// string. With exactly four checked, the single and-one-more string is
							// used instead.
							result = result.substring(2);
							if (counter > 4) {
								result += " "+getResources().getString(R.string.and)+" "+(counter-3)+" "+getResources().getString(R.string.more_countries);
							} else {
								if (counter == 4) {
									result += " "+getResources().getString(R.string.and_one_more_country);
								}
							}
						}
					} else {
						result = getResources().getString(R.string.all);
					}
					Intent i = new Intent();
					Bundle extras = new Bundle();
					extras.putString("result", result);
					i.putExtras(extras);
					setResult(RESULT_OK, i);
					finish();
				}
			}

		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Each of the three listeners unchecks the other two buttons and stores its own label in
		// result, so result always follows the last button checked.
		rb_all.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rb_male.setChecked(false);
					rb_female.setChecked(false);
					result = getResources().getString(R.string.all);
				}
			}
		});

		rb_male.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rb_all.setChecked(false);
					rb_female.setChecked(false);
					result = getResources().getString(R.string.male);
				}
			}
		});

		rb_female.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rb_male.setChecked(false);
					rb_all.setChecked(false);
					result = getResources().getString(R.string.female);
				}
			}
		});
	}
}
