/*
 * Lists the words of the "original" extra as checkable items and, on OK, asks TranslateActivity to
 * translate whatever text tv_result then holds. onCreate splits the text into words, strips
 * punctuation from each and hands them unchecked to ListForAbcArrayAdapter. The OK handler starts
 * the translation through the static TranslateActivity.activity, so the reply reaches that
 * activity and not this dialog, which closes at once.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.adapters.ListForAbcArrayAdapter;
import com.talmevan.musicenglish.helpers.DialogWindowSize;
import com.talmevan.musicenglish.helpers.SimpleListItem;

import java.util.ArrayList;
import java.util.List;

public class ListForAbcActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listforabc);
		DialogWindowSize.setDialogWindowSize(this);
		
		String original = getIntent().getExtras().getString("original");
		List<SimpleListItem> list = new ArrayList <SimpleListItem>();
		// Splitting is on single spaces, so two spaces in a row yield an empty word. For example,
		// "Hi,  you!" becomes "Hi", "" and "you".
		for(String word:original.split(" ")){
			list.add(new SimpleListItem(filterWord(word),false));
		}
		 ListForAbcArrayAdapter adapter = new ListForAbcArrayAdapter(this,R.layout.listforabc_list_item,list);
		 ListView lv_words = (ListView) findViewById(R.id.lv_words);
	     lv_words.setAdapter(adapter);
	     
	     Button btn_ok = (Button) findViewById(R.id.btn_ok);
	     Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
	     
	     btn_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	  				Intent i = new Intent(ListForAbcActivity.this, TranslateActivity.class);
	  				TextView tv_result = (TextView) findViewById(R.id.tv_result);
	  				// Only one trailing space is removed: "go home " becomes "go home".
	  				String result = tv_result.getText().toString().replaceAll(" $", "");
					// With nothing selected the click does nothing and the dialog stays open.
					if(!result.equals("")){
		  				Bundle extras = new Bundle();
		  				extras.putString("word", result);
		  				// line_id is passed through unchanged from this dialog's own extras.
		  				extras.putString("line_id", getIntent().getExtras().getString("line_id"));
		  				extras.putString("type", "word");
		  				i.putExtras(extras);
		  				TranslateActivity.activity.startActivityForResult(i, TranslateActivity.WORD_TRANSLATION);
		  				finish();
					}
	  			}
	     });
	     btn_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	  				finish();
	  			}
	     });
	}
	/**
	 * Removes the six marks anywhere in the word, not only at its ends, so "e.g.," becomes "eg".
	 * Apostrophes and hyphens are kept.
	 */
	private String filterWord(String word) {
		return word.replace(".", "").replace(",", "").replace(":", "").replace(";", "").replace("!", "").replace("?", "");
	}
}
