/*
 * Shows dictionary translations for the text passed in the launching intent's "word" extra, using
 * the "language1" and "language2" extras to pick the dictionary. onCreate decides whether the text
 * gets one tab or one tab per space-separated word, and builds a tab and a pager page for each
 * entry; the two are kept in step. It then starts FillTranslations, which fills translationsMap in
 * the background from the local dictionary files or from the server, and draws each page's top
 * translation plus up to ten clickable alternatives. The index into words is also the tab index
 * and the pager page index. WebSearch asks the server for a URL and opens it in a browser.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.talmevan.musicenglish.R;
import com.talmevan.musicenglish.adapters.SamplePageAdapter;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.helpers.DialogWindowSize;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Activity for viewing translation of word. Dictionaries are read from the
 * dictionaries directory, each together with its index file with .indexation
 * ending. Translations can also be requested from the server.
 */
public class DictionaryActivity extends Activity {
	/**
	 * Maximum number of translations, that would be shown.
	 */
	private static final int TRANSLATIONS_AMOUNT = 10;
	/**
	 * Holds one page view per entry of words, in the same order, so getPage(i) is the page of tab
	 * i.
	 */
	SamplePageAdapter pageAdapter;
	TabHost tabHost;
	/**
	 * Tab and page i show words.get(i); the same string is the key into translationsMap.
	 */
	List<String> words;
	/**
	 * Map, which for each word contains list of strings of format "word -
	 * translation"
	 */
	Map<String, List<String>> translationsMap = new HashMap<String, List<String>>();

	/**
	 * Click listener, which brings the selected translation to top.
	 */
	OnClickListener translationClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every lookup below goes through the current tab index, which also indexes the pages
			// and words.
			View pageView = pageAdapter.getPage(tabHost.getCurrentTab());
			TextView tv = (TextView) v;
			TextView tv_translation = (TextView) pageView
					.findViewById(R.id.tv_translation);
			TextView tv_original = (TextView) pageView
					.findViewById(R.id.tv_original);
			LinearLayout ll = (LinearLayout) pageView
					.findViewById(R.id.ll_translations);
			String word = words.get(tabHost.getCurrentTab());
			List<String> translations = translationsMap.get(word);
			// Each row's id equals its index in ll_translations, set in createTranslationTextView,
			// so a matching id gives the row's position in the list. If nothing matches, position
			// stays 0 and the swap does nothing.
			int position = 0;
			for (int i = 0; i < ll.getChildCount(); ++i) {
				if (ll.getChildAt(i).getId() == tv.getId()) {
					position = i;
					break;
				}
			}
			// Reorders the shared list itself, so the choice lasts until FillTranslations rebuilds
			// the list. After the swap, index position holds the former top entry, so the clicked
			// row now shows the old top word and the two trade places.
			Collections.swap(translations, 0, position);
			tv.setText(translations.get(position).replaceFirst("(.*?) - .*",
					"$1"));
			// The pattern keeps the text before the first " - ", so "run - бежать" becomes "run".
			// A string with no " - " is left whole.
			tv_original.setText(translations.get(0).replaceFirst(
					"(.*?) - .*", "$1"));
			tv_translation.setText(translations.get(0));
			ScrollView sv_dict = (ScrollView) pageView
					.findViewById(R.id.sv_dict);
			// pageScroll moves one page at a time and returns false once nothing moved, so the
			// loop ends at the top of the scroll view.
			while (sv_dict.pageScroll(View.FOCUS_UP))
				;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dictionary);
		DialogWindowSize.setDialogWindowSize(this);
		tabHost = (TabHost) findViewById(R.id.tabHost);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		// Throws if the intent has no extras; onCreate needs at least the "word" extra.
		String original = getIntent().getExtras().getString("word");
		// pages will be filled with views, associated with tabs
		List<View> pages = new ArrayList<View>();
		// Builds a copy of the text with every word reduced to its base form, whatever language1
		// is. For "was running" this gives "be run" if the irregular verbs asset lists "be ...
		// was".
		StringBuilder sb = new StringBuilder();
		String[] originalWords = original.split(" ");
		// each word is brought to its base form, the trailing whitespace is
		// erased
		for (String word : originalWords) {
			sb.append(filterEnglish(word) + " ");
		}
		// Drops the single trailing space left by the loop. An empty input still leaves one space
		// here, so the buffer never underflows.
		sb.replace(sb.length() - 1, sb.length(), "");
		// For a multi-word input, the raw phrase is tried first and then the base-form phrase. The
		// appended space makes the dictionary prefix match accept only lines whose headword is the
		// whole phrase. If either phrase is found, the page shows it as one tab; otherwise each
		// word gets its own tab.
		String filteredOriginal = sb.toString();
		// filling up original list of words
		if (original.contains(" ")) {
			// first tries to translate whole phrase
			if (!translateFromDictionary(original + " ").isEmpty()) {
				words = new ArrayList<String>();
				words.add(original);
			}
			// if not - tries to translate phrase, made from filtered words
			else if (!translateFromDictionary(filteredOriginal + " ")
					.isEmpty()) {
				words = new ArrayList<String>();
				words.add(filteredOriginal);
			}
			// if this fails - programme trying to translate each word
			else
				words = Arrays.asList(original.split(" "));
		} else {
			// A single word gives a one-element list and one tab.
			words = Arrays.asList(original.split(" "));
		}
		// setup must be called before addTab when the TabHost is not hosted by a TabActivity.
		tabHost.setup();
		for (String s : words) {
			// for each word system creates tab's container view from layout
			// file, with it's subviews
			View view = getLayoutInflater().inflate(R.layout.dictionary_tab,
					null);
			pages.add(view);
			// All tabs share the tag "Tab"; the code tells them apart only by index.
			TabSpec ts = tabHost.newTabSpec("Tab");
			ts.setIndicator(s);
			// dummy view is added to avoid error of missing content
			ts.setContent(R.id.ll_dummy);
			tabHost.addTab(ts);
		}
		// The pages list was filled in the same order as words and the tabs, which keeps the three
		// indexes aligned.
		pageAdapter = new SamplePageAdapter(pages);
		viewPager.setAdapter(pageAdapter);
		viewPager.setCurrentItem(0);
		// tab listeners
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Each listener mirrors the other's selection. Setting the item the pager already
				// shows does not trigger onPageSelected again, so they do not loop.
				viewPager.setCurrentItem(tabHost.getCurrentTab(), true);
			}
		});
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabHost.setCurrentTab(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Wires the two buttons on every page; both work on all tabs rather than only on the page
		// they sit on.
		for (int i = 0; i < pageAdapter.getCount(); ++i) {
			View pageView = pageAdapter.getPage(i);
			Button btn_web_search = (Button) pageView
					.findViewById(R.id.btn_web_search);
			Button btn_withGoogle = (Button) pageView
					.findViewById(R.id.btn_google_translate);
			// web search will be made only, when the button is pressed and not
			// during creating of dictionary activity
			btn_web_search.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// WebSearch sends the full original "word" extra, not the word of the current
					// tab.
					new WebSearch().execute();
				}
			});
			// running translation process through the server
			btn_withGoogle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new FillTranslations(true).execute();
				}
			});
		}
		// If the "google" extra is present at all, the first fill goes to the server and skips the
		// local dictionaries.
		if (getIntent().getExtras().getString("google") == null)
			new FillTranslations(false).execute();
		else
			new FillTranslations(true).execute();
	}

	/**
	 * Adds TextView to the end of list with translation variants. Id of every
	 * next TextView is greater than previous'
	 */
	private TextView createTranslationTextView(View rootView) {
		// Row ids are the child count before the add, so the first added row gets id 1 when
		// ll_translations already holds one child. translationClickListener depends on id ==
		// index.
		LinearLayout ll = (LinearLayout) rootView
				.findViewById(R.id.ll_translations);
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Example: 4 dp at density 1.5 is 6.5, truncated to 6 px.
		params.topMargin = getInPx(4);
		tv.setLayoutParams(params);
		tv.setTextSize(16.0f);
		tv.setTextColor(Color.CYAN);
		tv.setOnClickListener(translationClickListener);
		tv.setId(ll.getChildCount());
		ll.addView(tv);
		return tv;
	}

	/**
	 * Translates word, using dictionary, which is stored in folder
	 * with dictionaries, to which path are get by GetSome.getDictsDirectory
	 * method.
	 */
	private List<String> translateFromDictionary(String word) {
		// The dictionary file is named by joining the two language names, for example
		// "EnglishRussian" in the dictionaries directory. Callers pass the word with a trailing
		// space so that prefix matches stop at a whole word. Any exception, such as a missing
		// file, is printed, and the translations found so far are returned, often none.
		List<String> translations = new ArrayList<String>();
		String language1 = getIntent().getExtras().getString("language1");
		String language2 = getIntent().getExtras().getString("language2");
		File dictionary = new File(GetSome.getDictsDirectory() + "/" + language1
				+ language2);
		try {
			// calculating window of search
			BufferedReader indexationReader = new BufferedReader(
					new FileReader(dictionary.getAbsolutePath()
							+ ".indexation"));
			String line = null;
			String indexLetters = null;
			String indexFileName = null;
			// line structure is "<letters>_<index_file_name>
			while ((line = indexationReader.readLine()) != null) {
				indexLetters = line.replaceAll("(.*?)_.*", "$1");
				indexFileName = line.replaceAll(".*?_(.*)", "$1");
				if (word.compareToIgnoreCase(indexLetters) < 0)
					break;
			}
			indexationReader.close();
			FileInputStream fis = new FileInputStream(new File(
					GetSome.getDictsDirectory() + "/" + indexFileName));
			DataInputStream dis = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis));
			// The key is the first one to four characters of the word, and the trailing space
			// counts. "go " gives "go ", "dog " gives "dog ", and "house " gives "hous".
			int start = 0;
			int end = 0;
			// up to four first letters of the word are the key in the index
			// file
			String letters = word.substring(0, 1);
			if (word.length() > 1)
				letters = word.substring(0, 2);
			if (word.length() > 2)
				letters = word.substring(0, 3);
			if (word.length() > 3)
				letters = word.substring(0, 4);
			while ((line = br.readLine()) != null) {
				if (line.toLowerCase().startsWith(letters.toLowerCase())) {
					// The first five characters of an index line are the key field, and the rest
					// is a byte offset into the dictionary. The next line's offset is the end of
					// the search window. If no key matches, start and end stay 0 and only the
					// first line is checked.
					start = Integer.parseInt(line.substring(5));
					end = Integer.parseInt(br.readLine().substring(5));
					break;
				}
			}
			fis.close();
			dis.close();
			br.close();
			RandomAccessFile raf = new RandomAccessFile(dictionary, "r");
			raf.seek(start);
			// finding all translations of given word
			while (raf.getFilePointer() <= end) {
				long pointer1 = raf.getFilePointer();
				line = raf.readLine();
				// RandomAccessFile.readLine maps each byte to one char. Re-encoding as ISO-8859-1
				// gives back the raw bytes, which are then decoded with the platform charset for
				// the match test.
				line = new String(line.getBytes("ISO-8859-1"));
				long pointer2 = raf.getFilePointer();
				if (line.toLowerCase().startsWith(word.toLowerCase())) {
					raf.seek(pointer1);
					// The matching line is read again as raw bytes from pointer1 to pointer2,
					// including its line break, and decoded once so that multi-byte text survives.
					// The newline is then removed.
					byte[] b = new byte[(int) (pointer2 - pointer1)];
					raf.read(b, 0, (int) (pointer2 - pointer1));
					raf.seek(pointer2);
					String item = new String(b, 0, b.length);
					item = item.replaceAll("\n", "");
					translations.add(item);
				} else {
					// if we arrived in point, where suitable translations
					// ended, and there are already new translations found, we
					// can get out
					if (!translations.isEmpty()) {
						// Matching lines are consecutive in the sorted dictionary. The first
						// non-matching line after at least one match ends the search early.
						raf.close();
						return translations;
					}
				}
			}
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return translations;
	}

	/**
	 * Changing word to appropriate form.
	 * */
	private String filterEnglish(String word) {
		// special cases in checking irregular verbs
		if (word.equals("has") || word.equals("had"))
			word = "have";
		else {
			// Each asset line holds the forms of one verb separated by spaces, base form first. If
			// the word equals any form, case aside, the first token is returned. For "went" and a
			// line "go went gone", the result is "go".
			List<String> verbs = getIrregularVerbs();
			for (String verb : verbs)
				if ((verb.toLowerCase() + " ").contains(" " + word.toLowerCase() + " "))
					return verb.replaceFirst("^(.*?) .*", "$1");
			// Suffix rules are checked in order "es", "s", "d", "ed", "est", "er", "ing", and only
			// the first that applies runs. Words ending in "'s" are kept, and "ed" is reached only
			// when removing just the "d" gives no dictionary hit. Several rules probe the
			// dictionary, so one word may cost several file reads.
			if (word.endsWith("es")) {
				word = word.substring(0, word.length() - 2);
				// if there is no translation to such word, maybe original word
				// was like "example" and not "exampl"
				if (translateFromDictionary(word + " ").isEmpty())
					word += "e";
				// if there is no translation to such word, maybe original word
				// was like "carry" and not "carri"
				if (translateFromDictionary(word + " ").isEmpty())
					word = word.substring(0, word.length() - 1) + "y";
			} else if (word.endsWith("s") && !word.endsWith("'s"))
				word = word.substring(0, word.length() - 1);
			else if (word.endsWith("d")
					&& !translateFromDictionary(
							word.substring(0, word.length() - 1) + " ").isEmpty())
				word = word.substring(0, word.length() - 1);
			else if (word.endsWith("ed")) {
				// Example "planned": "planne" has no hit, so "plann" is formed, the doubled "n" is
				// cut to give "plan", and "e" is added only if "plan" has no entry.
				word = word.substring(0, word.length() - 2);
				// if there are two same letters in the end of word (like
				// "planned")
				if (word.length() > 1 && word.charAt(word.length() - 1) == word.charAt(word.length() - 2))
					word = word.substring(0, word.length() - 1);
				// if there is no translation to such word, maybe original word
				// was like "erase" and not "eras"
				if (translateFromDictionary(word + " ").isEmpty())
					word += "e";
			} else if (word.endsWith("est")) {
				// "happiest" becomes "happi" and then "happy"; "biggest" becomes "bigg" and then
				// "big". No dictionary check is made in this branch or the "er" branch.
				word = word.substring(0, word.length() - 3);
				if (word.endsWith("i"))
					word = word.substring(0, word.length() - 1) + "y";
				if (word.length() > 1 && word.charAt(word.length() - 1) == word.charAt(word.length() - 2))
					word = word.substring(0, word.length() - 1);
			}
			else if (word.endsWith("er")) {
				word = word.substring(0, word.length() - 2);
				if (word.endsWith("i"))
					word = word.substring(0, word.length() - 1) + "y";
				if (word.length() > 1 && word.charAt(word.length() - 1) == word.charAt(word.length() - 2))
					word = word.substring(0, word.length() - 1);
			} else if (word.endsWith("ing")) {
				// "making" becomes "mak", which has no entry, and then "make".
				word = word.substring(0, word.length() - 3);
				if (translateFromDictionary(word + " ").isEmpty())
					word += "e";
			}
		}
		return word;
	}

	/**
	 * Getting list of irregular verbs from assets.
	 * */
	private List<String> getIrregularVerbs() {
		List<String> verbs = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getAssets().open("irregular_verbs")));
			String s;
			// Each asset line becomes one list entry. If the asset cannot be read, the error is
			// printed and the list has fewer entries or none.
			while ((s = reader.readLine()) != null)
				verbs.add(s);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verbs;
	}

	/**
	 * Translates dp to pixels to needed resolution
	 * */
	private int getInPx(int d) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (d * scale + 0.5f);
	}

	/**
	 * Returns the server's reply with newlines removed, or "" if the request throws. The caller
	 * treats "" as no translation.
	 */
	private String translateWithGoogle(String word) {
		String translation = "";
		DefaultHttpClient httpclient = new DefaultHttpClient(
				Authorization.TIMEOUT_PARAMS);
		String language1 = getIntent().getExtras().getString("language1");
		String language2 = getIntent().getExtras().getString("language2");
		// The word and both language names are passed through MyProfileActivity.normalize before
		// they go into the query string.
		HttpPost httppost = new HttpPost("http://server.example"
				+ "/translate_word?word=" + MyProfileActivity.normalize(word)
				+ "&lang1=" + MyProfileActivity.normalize(language1)
				+ "&lang2=" + MyProfileActivity.normalize(language2));
		try {
			HttpResponse response = httpclient.execute(httppost);
			translation = EntityUtils.toString(response.getEntity(), "UTF-8")
					.replace("\n", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return translation;
	}

	/**
	 * Fills translationsMap for every tab in doInBackground, then rebuilds every page's views in
	 * onPostExecute on the UI thread. withGoogle chooses the server path instead of the local
	 * dictionaries. Each run replaces the map entries, so it can be started again from a page
	 * button.
	 */
	class FillTranslations extends AsyncTask<String, Integer, Boolean> {
		ProgressDialog dialog;
		boolean withGoogle;

		public FillTranslations(boolean withGoogle) {
			dialog = new ProgressDialog(DictionaryActivity.this);
			this.withGoogle = withGoogle;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading_data));
			dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only the first child of ll_translations is kept; every row added by an earlier run
			// is removed before the rows are rebuilt.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			for (int i = 0; i < pageAdapter.getCount(); ++i) {
				View view = pageAdapter.getPage(i);
				String word = words.get(i);
				TextView tv_original = (TextView) view
						.findViewById(R.id.tv_original);
				TextView tv_translation = (TextView) view
						.findViewById(R.id.tv_translation);
				Button btn_fromGoogle = (Button) view
						.findViewById(R.id.btn_google_translate);
				LinearLayout ll = (LinearLayout) view
						.findViewById(R.id.ll_translations);
				ll.removeViews(1, ll.getChildCount() - 1);
				// An empty list gets the "no translation" text as its only entry, so get(0) below
				// always has an item. In that case the server button stays visible and the
				// translation view is hidden.
				if (!translationsMap.get(word).isEmpty()) {
					btn_fromGoogle.setVisibility(View.GONE);
					tv_translation.setVisibility(View.VISIBLE);
					tv_original.setGravity(Gravity.LEFT);
					// if tab's search word is exactly one of translations, it will
					// be getted to top
					for (int k = 0; k < translationsMap.get(word).size(); ++k) {
						// An entry whose headword equals the tab's word exactly is moved to the
						// top, ahead of base-form hits.
						String original = translationsMap.get(word).get(k)
								.replaceFirst("(.*?) - .*", "$1");
						if (original.equals(word)) {
							Collections.swap(translationsMap.get(word), 0, k);
							break;
						}
					}
					// The translation view shows the full "word - translation" line, while
					// tv_original shows only the headword part.
					tv_translation.setText(translationsMap.get(word).get(0));
				} else {
					translationsMap.get(word).add(
							getResources().getString(R.string.no_translation));
					btn_fromGoogle.setVisibility(View.VISIBLE);
					tv_original.setGravity(Gravity.CENTER_HORIZONTAL);
					tv_translation.setVisibility(View.GONE);
				}
				tv_original.setText(translationsMap.get(word).get(0).replaceFirst(
						"(.*?) - .*", "$1"));
				// Rows show items 1 through 10 at most. Example: with 3 entries, j=0 and j=1 add
				// rows for items 1 and 2, and j=2 stops because size equals j+1.
				for (int j = 0; j < TRANSLATIONS_AMOUNT; ++j) {
					if (translationsMap.get(word).size() == j + 1)
						break;
					TextView tv = createTranslationTextView(view);
					tv.setText(translationsMap.get(word).get(j + 1).replaceFirst(
							"(.*?) - .*", "$1"));
				}
				pageAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Filtering applies only when language1 is "English". When the base form differs, the
			// list holds the hits for the word itself followed by the hits for its base form.
			for (int i = 0; i < pageAdapter.getCount(); ++i) {
				String word = words.get(i);
				if (!withGoogle) {
					String filteredWord = word;
					if (getIntent().getExtras().getString("language1")
							.equals("English")) {
						filteredWord = filterEnglish(word);
					}
					if (filteredWord.equals(word))
						translationsMap
								.put(word, translateFromDictionary(word + " "));
					else {
						List<String> list = translateFromDictionary(word
								+ " ");
						list.addAll(translateFromDictionary(filteredWord + " "));
						translationsMap.put(word, list);
					}
				} else {
					// The server path stores one "word - translation" entry, or an empty list when
					// the reply is empty.
					String translation = translateWithGoogle(word);
					List<String> list = new ArrayList<String>();
					if (!translation.equals("")) {
						list.add(word + " - " + translation);
					}
					translationsMap.put(word, list);
				}
			}
			return true;
		}
	}

	/**
	 * Asks the server for a web search URL for the original text and opens it in a browser. The
	 * back key cannot cancel the dialog; it only marks the task so that no browser is opened when
	 * the request finishes.
	 */
	class WebSearch extends AsyncTask<Void, Void, String> {
		boolean interrupted = false;
		ProgressDialog dialog;

		public WebSearch() {
			dialog = new ProgressDialog(DictionaryActivity.this);
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent keyEvent) {
					// Consumes the back key press; the request keeps running and onPostExecute
					// checks the flag.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						interrupted = true;
						return true;
					}
					return false;
				}
			});
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading_data));
			dialog.show();
		}

		@Override
		protected void onPostExecute(String url) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// An empty reply, which also results from a failed request, opens nothing.
			if (!interrupted && !url.equals("")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(browserIntent);
			}
		}

		@Override
		protected String doInBackground(Void... v) {
			String language1 = getIntent().getExtras().getString("language1");
			String language2 = getIntent().getExtras().getString("language2");
			DefaultHttpClient httpclient = new DefaultHttpClient(
					Authorization.TIMEOUT_PARAMS);
			// Unlike the word, the language names go into the query string without normalize.
			HttpPost httppost = new HttpPost("http://server.example"
					+ "/web_translation?language1=" + language1
					+ "&language2=" + language2
					+ "&word="
					+ MyProfileActivity.normalize(getIntent().getExtras()
							.getString("word")));
			String received = "";
			try {
				HttpResponse response = httpclient.execute(httppost);
				received = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return received;
		}
	}
}
