/*
 * Shows a dialog-sized screen in one of three modes, chosen by the "type" extra: translating a
 * whole lyric line ("line"), adding a word from that line ("word") or editing a saved word
 * ("word_update"). Line mode reads and updates items of SingleActivity's lyrics adapter. Once the
 * window has a size, it splits the original line into tappable word views, colours the words
 * already saved for that line, and opens this same activity in a word mode when a word is tapped.
 * Word modes write through DBAdapter and return RESULT_OK, which makes the line dialog repaint its
 * words. Leaving with unsaved edits goes through a confirmation screen first.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevan.musicenglish.R;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.asynctasks.DownloadDictionary;
import com.talmevan.musicenglish.helpers.DialogWindowSize;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TranslateActivity extends Activity{
	/**
	 * Request codes that tell onActivityResult whether a word dialog or the exit confirmation has
	 * returned.
	 */
	static final int WORD_TRANSLATION = 1;
	private static final int EXIT = 2;
	/**
	 * Set to the current instance only in line mode, and never cleared in this class.
	 */
	public static Activity activity;
	/**
	 * In line mode this holds the item's existing translation, in word_update mode the saved word
	 * translation, and it stays empty when adding a word. properExit asks for confirmation
	 * whenever the field differs from it.
	 */
	String originalTranslation = "";//for comparing with edittext field of translation
	/**
	 * One TextView per space-separated word of the original line. It stays empty until
	 * onWindowFocusChanged builds the views, and that emptiness is what limits the build to one
	 * run.
	 */
	List<TextView> tvList = new ArrayList<TextView>();
	/**
	 * Set when the line was saved from the keyboard's editor action, so the next automatically
	 * opened line dialog gets the "keyboard" extra and opens the keyboard.
	 */
	boolean showKeyboardNextTime = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.translate);
		DialogWindowSize.setDialogWindowSize(this);

		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		// The bundle and its "type" extra must be present. An unknown type sets up no mode, and
		// only the cancel button gets a listener.
		String type=getIntent().getExtras().getString("type");
		if(type.equals("line")){
			prepareForLineTranslation();
			activity = this;
		} else if(type.equals("word")){
			prepareForWordTranslation();
		} else if(type.equals("word_update")){
			prepareForWordUpdate();
		}
		btn_cancel.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				properExit();
			}				
		});
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A word dialog sets RESULT_OK when its OK button saves. Closing it any other way leaves
		// the default cancelled result, so nothing is repainted.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode==WORD_TRANSLATION){
				paintKnownWords();
			}
			if (requestCode==EXIT) {
				TranslateActivity.this.finish();
			}             
		}
	}
	
	/**
	 * Colours and tags every word view whose text, after filterWord and ignoring case, equals any
	 * space-separated word of a saved entry for this line. The tag becomes that entry's id, which
	 * later makes a tap open the edit dialog instead of the add dialog. For example, a view
	 * showing "Love," matches a saved entry "love me" and is tagged with that entry's id. Views
	 * that match nothing keep their colour and any earlier tag.
	 */
	private void paintKnownWords(){
		int position = Integer.parseInt(getIntent().getExtras().getString("position"));					
		final UniversalListItem item = SingleActivity.singleActivity.adapter_lyrics.getItem(position);
		SparseArray<String> alreadyKnownWords = getKnownWords(item.getId1());
		for (final TextView tv : tvList){
			for(int i=0; i<alreadyKnownWords.size(); i++){
				String[] words = alreadyKnownWords.valueAt(i).split(" ");
				for(String word: words){
					if(word.equalsIgnoreCase(filterWord(tv.getText().toString()))){
						tv.setTextColor(0xFFFFFC8B);
						tv.setTag(alreadyKnownWords.keyAt(i));
					}
				}
			}				
		}
	}
	
	/**
	 * Builds a map from word id (column 0, parsed as int) to the saved original text (column 5)
	 * for every word row of the given line. No rows, or any database error, give an empty map, so
	 * no word is painted.
	 */
	private SparseArray<String> getKnownWords(long line_id){
		SparseArray<String> words = new SparseArray<String>();
		DBAdapter db = DBAdapter.getInstance(this);
		try {
			Cursor cursor = db.getWords("id_line="+line_id);
			if(cursor.getCount()!=0){
				cursor.moveToFirst(); 
				do{
					words.append(Integer.parseInt(cursor.getString(0)), cursor.getString(5));
				} while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return words;
	}
	
	private void prepareForLineTranslation(){
		final Button btn_ok = (Button)findViewById(R.id.btn_ok);
		final ImageButton btn_translate = (ImageButton)findViewById(R.id.btn_translate);
		final EditText et_translation = (EditText)findViewById(R.id.et_translation);
		final int position = Integer.parseInt(getIntent().getExtras().getString("position"));					
		final UniversalListItem item = SingleActivity.singleActivity.adapter_lyrics.getItem(position);
		TextView label = (TextView)findViewById(R.id.tv_label);
		boolean autofill = false;
		btn_ok.setText(R.string.next);
		label.setText(R.string.translate_lyrics);
		btn_translate.setImageResource(R.drawable.add_to_abc);		
		originalTranslation = item.getSecondary();
		if(originalTranslation.equals("")){//if new translation being added
			//if this line was already translated check for it before automatically next one
			for(int i=0; i<SingleActivity.singleActivity.adapter_lyrics.getCount(); i++){
				// Another line counts as the same when the trimmed texts match ignoring case. Only
				// the first such line with a translation is copied, and autofill then stops the
				// keyboard from opening automatically.
				if(SingleActivity.singleActivity.adapter_lyrics.getItem(i).getPrimary().trim().equalsIgnoreCase(item.getPrimary().trim()) && 
						!SingleActivity.singleActivity.adapter_lyrics.getItem(i).getSecondary().equals("")){
					et_translation.setText(SingleActivity.singleActivity.adapter_lyrics.getItem(i).getSecondary());
					autofill=true;
					break;
				}
			}
		} else {//if existing translation being edited
			et_translation.setText(originalTranslation);				
			btn_ok.setText(getResources().getString(R.string.save));
		}	
		// Saving always stores the text on the adapter item, but writes to the database only when
		// it differs from the translation shown at open. Database errors are printed and the
		// dialog still proceeds.
		btn_ok.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				String s = et_translation.getText().toString();
				item.setSecondary(s);
				if(!s.equals(originalTranslation)){
					DBAdapter db = DBAdapter.getInstance(TranslateActivity.this);
					try {
						db.updateLineTranslation(item.getId1(), item.getSecondary());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A non-empty translation switches the item's icon to the edit icon; clearing the
				// text leaves the icon as it was.
				if(!s.equals(""))
					item.setImage1(R.drawable.edit);
				// completeTranslation ends true only when no line with original text still lacks a
				// translation; blank original lines are ignored.
				SingleActivity.completeTranslation = true;
				for(int i=0; i<SingleActivity.singleActivity.adapter_lyrics.getCount(); i++){
					if(SingleActivity.singleActivity.adapter_lyrics.getItem(i).getSecondary().equals("")
						&& !SingleActivity.singleActivity.adapter_lyrics.getItem(i).getPrimary().equals("")){						
						SingleActivity.completeTranslation = false;
						break;
					}
				}
				
				// Auto-advance happens only for a line that had no translation and is not the last
				// one. The next dialog is started from SingleActivity with request code 3, so its
				// result goes there, and then this one finishes. Editing an existing translation
				// just closes the dialog.
				if(position!=SingleActivity.singleActivity.adapter_lyrics.getCount()-1 && originalTranslation.equals("")){
					//automatically jump to next
			        Intent i = new Intent(v.getContext(), TranslateActivity.class);
					Bundle extras = new Bundle();
					extras.putString("position", Integer.toString(position+1));
					extras.putString("type", "line");
					if(showKeyboardNextTime){
						extras.putString("keyboard", "true");
						showKeyboardNextTime = false;
					}
			        i.putExtras(extras);
			        SingleActivity.singleActivity.startActivityForResult(i,3);
				}
				TranslateActivity.this.finish();
			}				
		});
		et_translation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			boolean saved = false;
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The flag makes only the first editor action save and advance; later actions on
				// the same dialog are consumed without effect.
				if(!saved){
					showKeyboardNextTime = true;
					btn_ok.callOnClick();
					saved = true;
				}
		        return true;
			}
		});
		btn_translate.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
		        Intent i = new Intent(TranslateActivity.this, ListForAbcActivity.class);
				Bundle extras = new Bundle();
				extras.putString("original", item.getPrimary().replace("\n",""));
				extras.putString("line_id", Long.toString(item.getId1()));
		        i.putExtras(extras);
		        startActivity(i);							
			}				
		});
		// The keyboard opens automatically when the previous dialog asked for it or the field is
		// empty, but never after autofill. showSoftInput is posted 200 ms after requestFocus
		// instead of being called at once.
		if((getIntent().getExtras().getString("keyboard")!=null || et_translation.getText().toString().equals("")) && !autofill){
			et_translation.requestFocus();
			et_translation.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        InputMethodManager keyboard = (InputMethodManager)
			        TranslateActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			        keyboard.showSoftInput(et_translation, 0);    
			    }
			},200);
		}
	}
	
	//run after onCreate
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Word views need the width of ll_original, which is only known after layout, so they are
		// built here on the first focus gain. The tvList check stops later focus changes, such as
		// returning from a word dialog, from building them again.
		if(hasFocus && tvList.isEmpty() && getIntent().getExtras().getString("type").equals("line")){
			int position = Integer.parseInt(getIntent().getExtras().getString("position"));					
			final UniversalListItem item = SingleActivity.singleActivity.adapter_lyrics.getItem(position);
			putOriginalInTextViews(item.getPrimary().replace("\n",""));
			showHelp();
		}
	}
	
	/**
	 * Converts density-independent pixels to pixels, rounded to the nearest whole pixel: 4 dp at
	 * density 1.5 gives 6.5, then 6; at density 2 it gives 8.5, then 8.
	 */
	private int getInPx(int d){
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (d * scale + 0.5f);
	}
	
	/**
	 * Wraps the words into horizontal rows by hand. Each word view is measured at its natural
	 * size, and a new row starts when adding it would pass the container's width. With a width of
	 * 300 px and words 120, 100 and 90 px wide, the first two share a row at 220 and the third
	 * starts a new row. Painting and click listeners are applied only after every view is in
	 * tvList.
	 */
	private void putOriginalInTextViews(String original){
		LinearLayout ll_original = (LinearLayout)findViewById(R.id.ll_original);
		int maxWidth = ll_original.getWidth();
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout ll_inner = new LinearLayout(this);
		ll_inner.setOrientation(LinearLayout.HORIZONTAL);
		ll_inner.setLayoutParams(params1);
		int currentWidth = 0;
		for (String word : original.split(" ")) {
			final TextView tv = new TextView(this);
			tv.setLayoutParams(params2);
			tv.setText(word);
			tv.setTextSize(18);
			int m = getInPx(4);
			int n = getInPx(2);
			tv.setPadding(m, n, m, n);
			tv.setTextColor(0xFFFFFFFF);
			// Unspecified measure specs (0) give the word's natural width, independent of any
			// parent.
			tv.measure(0, 0);
			if(tv.getMeasuredWidth()+currentWidth > maxWidth){
				ll_original.addView(ll_inner);
				ll_inner = new LinearLayout(this);
				ll_inner.setOrientation(LinearLayout.HORIZONTAL);
				ll_inner.setLayoutParams(params1);
				currentWidth=0;
			}
			currentWidth = currentWidth+tv.getMeasuredWidth();
			ll_inner.addView(tv);
			tvList.add(tv);
		}
		// The last row is never added inside the loop, so it is added here.
		ll_original.addView(ll_inner);
		paintKnownWords();
		for (final TextView tv : tvList) {			
			tv.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {				
					// Disabling the view stops a second tap from opening another dialog before the
					// first returns; onResume re-enables all word views.
					if(v.isEnabled()){
						v.setEnabled(false);
						Intent i = new Intent(TranslateActivity.this, TranslateActivity.class);
						Bundle extras = new Bundle();						
						// An untagged word has no saved entry and opens the add dialog with the
						// raw word text; a tagged one opens the edit dialog for its id. Both
						// report back under WORD_TRANSLATION.
						if(tv.getTag()==null){
							int position = Integer.parseInt(getIntent().getExtras().getString("position"));
							final UniversalListItem item = SingleActivity.singleActivity.adapter_lyrics.getItem(position);						
							extras.putString("type", "word");
							extras.putString("line_id", Long.toString(item.getId1()));
							extras.putString("word", tv.getText().toString());
							i.putExtras(extras);
							startActivityForResult(i, WORD_TRANSLATION);
						} else {
							extras.putString("type", "word_update");
							extras.putString("word_id", tv.getTag().toString());
							i.putExtras(extras);
							startActivityForResult(i, WORD_TRANSLATION);
						}
					}
				}				
			});
		}
	}
	
	/**
	 * Shows the hand image and a hint toast on the first two line dialogs only, counted by the
	 * "help" value in this activity's private preferences. The hand is hidden again after 4
	 * seconds.
	 */
	private void showHelp(){
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		int showHelpAmount = settings.getInt("help", 0);	
		if(showHelpAmount<2){
			final ImageView iv_hand = (ImageView) findViewById(R.id.iv_hand);
			iv_hand.setVisibility(View.VISIBLE);
			Toast.makeText(this, getResources().getString(R.string.click_on_word), Toast.LENGTH_LONG).show();			
			iv_hand.postDelayed(new Runnable(){
				@Override
				public void run() {
					iv_hand.setVisibility(View.GONE);
				}
			}, 4000);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("help", showHelpAmount+1);
			editor.commit();
		}
	}
	
	/**
	 * Removes full stops, commas, colons, semicolons, exclamation marks and question marks
	 * anywhere in the word, so "wait?!" becomes "wait". Other characters, such as quotes or
	 * dashes, are kept.
	 */
	public static String filterWord(String word){
		return word.replace(".","").replace(",","").replace(":","").replace(";","").replace("!","").replace("?","");
	}

	private void prepareForWordTranslation() {
		final Button btn_ok = (Button)findViewById(R.id.btn_ok);
		final ImageButton btn_translate = (ImageButton)findViewById(R.id.btn_translate);
		final EditText et_original = (EditText)findViewById(R.id.et_original);
		final EditText et_translation = (EditText)findViewById(R.id.et_translation);
		// The line id arrives as a string extra and is parsed as an int here.
		final int line_id = Integer.parseInt(getIntent().getExtras().getString("line_id"));
		TextView label = (TextView)findViewById(R.id.tv_label);
		// The punctuation-free word fills the original field. It is also passed as the last insert
		// argument, unchanged even if the user edits the field.
		final String word = filterWord(getIntent().getExtras().getString("word"));
		et_translation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			boolean saved = false;
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {					
				if(!saved){					
					btn_ok.callOnClick();
					saved = true;
				}
		        return true;
			}
		});
		et_original.setText(word);
		et_original.setVisibility(View.VISIBLE);
		et_translation.requestFocus();
		btn_ok.setText(R.string.add);
		label.setText(R.string.add_word);
		btn_translate.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
		        showDictionaryTranslation(et_original.getText().toString());
			}				
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				DBAdapter db = DBAdapter.getInstance(TranslateActivity.this);
				// Stays -1 when the insert throws; the id is returned to the caller with RESULT_OK
				// either way.
				int id = -1;
				try {
					id = db.insertWord(line_id, et_original.getText().toString(), et_translation.getText().toString(), word);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent i = new Intent();
				Bundle extras = new Bundle();
				extras.putString("id", Integer.toString(id));
		        i.putExtras(extras);
				setResult(Activity.RESULT_OK, i);
				TranslateActivity.this.finish();				
			}				
		});
	}
	
	/**
	 * Reads the song's language pair, stored as one string with the two languages separated by
	 * "%". It comes from the word's row (column 10) when editing, or the line's row (column 3)
	 * when adding. The lazy regexes split at the first "%": "en%fr" gives "en" and "fr". With no
	 * "%", neither pattern matches and both get the whole string. If reading fails, both stay
	 * empty.
	 */
	private void showDictionaryTranslation(String word){
		DBAdapter db = DBAdapter.getInstance(TranslateActivity.this);
		String language1 = "";
		String language2 = "";
		Cursor cursor;
		try {
			if(getIntent().getExtras().getString("word_id")!=null){//if word edit
				int wordId = Integer.parseInt(getIntent().getExtras().getString("word_id"));
				cursor = db.getSongPathByWordId(wordId);
				language1 = cursor.getString(10).replaceAll("(.*?)%.*","$1");
				language2 = cursor.getString(10).replaceAll(".*?%(.*)","$1");
			} else {//if word add
				int lineId = Integer.parseInt(getIntent().getExtras().getString("line_id"));
				cursor = db.getLanguagesByLineId(lineId);
				language1 = cursor.getString(3).replaceAll("(.*?)%.*","$1");
				language2 = cursor.getString(3).replaceAll(".*?%(.*)","$1");
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		language1 = MyProfileActivity.translateStringToEnglish(language1, "language", MyProfileActivity.LANGUAGES_AMOUNT, TranslateActivity.this);
		language2 = MyProfileActivity.translateStringToEnglish(language2, "language", MyProfileActivity.LANGUAGES_AMOUNT, TranslateActivity.this);
		// The dictionary file name joins the two converted language names. A missing file starts
		// DownloadDictionary with the word; an existing one opens DictionaryActivity directly.
		File f = new File(GetSome.getDictsDirectory()+ "/" + language1 + language2); 
		if(!f.exists()){
			//lets try to download
			new DownloadDictionary(this, language1, language2, word).execute();
		} else {
			Intent i = new Intent(this, DictionaryActivity.class);
			Bundle extras = new Bundle();
			extras.putString("word", word);
			extras.putString("language1", language1);
			extras.putString("language2", language2);
			i.putExtras(extras);
			startActivity(i);
		}
	}
	
	private void prepareForWordUpdate() {
		final Button btn_ok = (Button)findViewById(R.id.btn_ok);
		final ImageButton btn_translate = (ImageButton)findViewById(R.id.btn_translate);
		final EditText et_original = (EditText)findViewById(R.id.et_original);
		final EditText et_translation = (EditText)findViewById(R.id.et_translation);
		TextView label = (TextView)findViewById(R.id.tv_label);
		// word_id must be a numeric string extra. Its presence also makes
		// showDictionaryTranslation read the languages through the word.
		final int word_id = Integer.parseInt(getIntent().getExtras().getString("word_id"));
		btn_ok.setText(R.string.save);
		label.setText(R.string.edit_word);
		// The saved translation becomes the baseline that properExit compares against; if the
		// lookup fails, it and the word stay null.
		originalTranslation = null;
		String word = null;
		DBAdapter db = DBAdapter.getInstance(TranslateActivity.this);
		try {
			Cursor cursor = db.getWordById(word_id);
			word = cursor.getString(2);
			originalTranslation = cursor.getString(3);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		et_translation.setText(originalTranslation);
		et_original.setText(word);
		et_original.setVisibility(View.VISIBLE);
		et_translation.requestFocus();
		btn_translate.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
		        showDictionaryTranslation(et_original.getText().toString());							
			}				
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				DBAdapter db = DBAdapter.getInstance(TranslateActivity.this);
				try {
					// The update writes both fields, so an edited original text is saved too. The
					// id is returned with RESULT_OK even if the update threw.
					db.updateWord(word_id, et_original.getText().toString(), et_translation.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent i = new Intent();
				Bundle extras = new Bundle();
				extras.putString("word_id", Integer.toString(word_id));
		        i.putExtras(extras);
				setResult(Activity.RESULT_OK, i);
				TranslateActivity.this.finish();				
			}				
		});
		et_translation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			boolean saved = false;
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {					
				if(!saved){					
					btn_ok.callOnClick();
					saved = true;
				}
		        return true;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		properExit();
	}
	
	@Override
	public void finish(){
		if(getIntent().getExtras().getString("type").equals("line")){
			Intent i = new Intent();
			Bundle extras = new Bundle();
			extras.putString("position",getIntent().getExtras().getString("position"));
			i.putExtras(extras);
			setResult(Activity.RESULT_OK, i);
		}
		super.finish();
	}
	
	/**
	 * Cancel and Back both come here. If the translation field differs from originalTranslation,
	 * DeleteActivity asks for confirmation, and a RESULT_OK under EXIT finishes this dialog in
	 * onActivityResult. Otherwise the dialog closes at once.
	 */
	private void properExit(){
		EditText et_translation = (EditText)findViewById(R.id.et_translation);
		if(!et_translation.getText().toString().equals(originalTranslation)){
			Intent i = new Intent(this, DeleteActivity.class);
			Bundle extras = new Bundle();
			extras.putString("qst", getResources().getString(R.string.are_you_sure_you_want_to_return));
			extras.putString("btn", getResources().getString(R.string.returnn));
			i.putExtras(extras);
			startActivityForResult(i, EXIT);
		} else {
			finish();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();

		for(TextView tv : tvList){
			tv.setEnabled(true);
		}
	}
}
