/*
 * Shows the user's words on three tabs: not yet learned (learned = 0), learned (learned = 1) and
 * all. Each tab is a ListView page in a ViewPager that is kept in step with a TabHost.
 * LoadingWordsTask reads words from DBAdapter on a background thread into the current tab's
 * adapter, and sortWords then orders them by currentFilter, which is kept in preferences between
 * launches. A long press starts a multi-choice action mode that marks items by setting image1 to
 * 1; the check action moves marked words between the new and learned lists, and delete asks for
 * confirmation in DeleteActivity and finishes in onActivityResult. Searching, switching tabs,
 * changing the filter and using the action-mode actions all call stopPlaying, which stops playback
 * held in AbcArrayAdapter's static fields.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevan.musicenglish.R;
import com.talmevan.musicenglish.adapters.AbcArrayAdapter;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.adapters.SamplePageAdapter;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AbcActivity_v2 extends Activity {

	/**
	 * Set in onCreateOptionsMenu and null until then, so onTabChanged checks it before reaching
	 * the search view.
	 */
	private Menu menu;
	private DBAdapter db = null;
	/**
	 * One adapter per tab, matched to tab indexes 0, 1 and 2 by getCurrentAdapter; only the
	 * current tab's adapter is loaded, so the others may be empty or out of date until their tab
	 * is shown.
	 */
	private AbcArrayAdapter adapter_new, adapter_learned, adapter_all;
	/**
	 * Set in onCreateActionMode so that onActivityResult can close the mode after a confirmed
	 * delete.
	 */
	private ActionMode actionMode = null;
	private TabHost tabHost;
	private int currentFilter; // 1 - lastAdd, 2 - firstAdd, 3 - random
	/**
	 * Limits the long-press hint to one toast per activity instance; the "help" preference counter
	 * limits it across launches.
	 */
	private boolean helpShown = false;
	/**
	 * Raised while onTabChanged clears the query in code, so the query listener does not start a
	 * second load alongside the tab's own reload.
	 */
	private boolean dontLoadOnTextChange = false;
	/**
	 * Static, so the choice outlives this instance for the life of the process; onCreate sets the
	 * button image from it.
	 */
	public static boolean showTranslation = true;
	/**
	 * Read by LoadingWordsTask.onPreExecute to get resources, so it is assigned before the first
	 * task starts at the end of onCreate.
	 */
	public static Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.abc);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// One shared DBAdapter instance serves loads, counts, updates and deletes.
		db = DBAdapter.getInstance(this);
		final RadioButton radio1 = (RadioButton) this.findViewById(R.id.radio1);
		final RadioButton radio2 = (RadioButton) this.findViewById(R.id.radio2);
		final RadioButton radio3 = (RadioButton) this.findViewById(R.id.radio3);
		final ImageButton btn_switch_translation = (ImageButton) findViewById(R.id.btn_switch_translation);

		// The lists are inflated without a parent and handed to the pager, while each tab's
		// content is only R.id.dummy, so the tabs act as headers and the pager shows the lists.
		ListView lv_new = (ListView) getLayoutInflater().inflate(R.layout.abc_tab1, null);
		ListView lv_learned = (ListView) getLayoutInflater().inflate(R.layout.abc_tab2, null);
		ListView lv_all = (ListView) getLayoutInflater().inflate(R.layout.abc_tab3, null);
		tabHost = (TabHost) this.findViewById(R.id.tabHost);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

		// setup() has to run before addTab on a TabHost that was found by id.
		tabHost.setup();

		activity = this;

		// set switching translations button image
		if (showTranslation)
			btn_switch_translation.setImageResource(R.drawable.shot_translation);
		else
			btn_switch_translation.setImageResource(R.drawable.hide_translation);

		// set switching translations button listener
		btn_switch_translation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showTranslation) {
					showTranslation = false;
					btn_switch_translation.setImageResource(R.drawable.hide_translation);
				} else {
					showTranslation = true;
					btn_switch_translation.setImageResource(R.drawable.shot_translation);
				}
				// Only the visible list is redrawn here; other tabs pick up the new setting when
				// sortWords notifies them after a tab switch.
				getCurrentAdapter().notifyDataSetChanged();
			}

		});

		// Page order has to match tab order (new, learned, all), because both change listeners
		// pass the index straight across.
		List<View> pages = new ArrayList<View>();
		pages.add(lv_new);
		pages.add(lv_learned);
		pages.add(lv_all);

		SamplePageAdapter pageAdapter = new SamplePageAdapter(pages);
		viewPager.setAdapter(pageAdapter);

		// set default page num
		viewPager.setCurrentItem(0);

		adapter_new = new AbcArrayAdapter(this, R.layout.abc_list_item, new ArrayList<UniversalListItem>());
		// In modal multiple-choice mode a long press starts the action mode; all three lists share
		// one listener, so its selected count is shared too.
		lv_new.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		lv_new.setAdapter(adapter_new);
		lv_new.setMultiChoiceModeListener(multiChoiceListener);

		adapter_learned = new AbcArrayAdapter(this, R.layout.abc_list_item, new ArrayList<UniversalListItem>());
		lv_learned.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		lv_learned.setAdapter(adapter_learned);
		lv_learned.setMultiChoiceModeListener(multiChoiceListener);

		adapter_all = new AbcArrayAdapter(this, R.layout.abc_list_item, new ArrayList<UniversalListItem>());
		lv_all.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		lv_all.setAdapter(adapter_all);
		lv_all.setMultiChoiceModeListener(multiChoiceListener);

		TabHost.TabSpec spec1 = tabHost.newTabSpec("Tab 1");
		// Each tab label includes the word count read from the database at this point;
		// refreshTabCounters rewrites these labels later.
		spec1.setIndicator(getResources().getString(R.string.neww) + " (" + db.getNewWordsAmount() + ")");
		spec1.setContent(R.id.dummy);
		tabHost.addTab(spec1);

		TabHost.TabSpec spec21 = tabHost.newTabSpec("Tab 2");
		spec21.setIndicator(getResources().getString(R.string.learned) + " (" + db.getLearnedWordsAmount() + ")");
		spec21.setContent(R.id.dummy);
		tabHost.addTab(spec21);

		TabHost.TabSpec spec31 = tabHost.newTabSpec("Tab 3");
		spec31.setIndicator(getResources().getString(R.string.all_min) + " (" + db.getAllWordsAmount() + ")");
		spec31.setContent(R.id.dummy);
		tabHost.addTab(spec31);

		// set previous filter

		currentFilter = getPreferences(0).getInt("filter", 1);

		switch (currentFilter) {
		case 1:
			radio1.setChecked(true);
			break;
		case 2:
			radio2.setChecked(true);
			break;
		case 3:
			radio3.setChecked(true);
			break;
		}

		// Clears and collapses the search without loading, ends any action mode and stops
		// playback. It then reloads the tab if its adapter is empty or its size differs from the
		// database count, and otherwise only re-sorts. Example: a tab left showing 5 search hits
		// out of 40 words gives 5 ≠ 40, so it is reloaded in full.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				viewPager.setCurrentItem(tabHost.getCurrentTab(), true);
				if (menu != null) {
					SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
					if (!searchView.getQuery().toString().equals("")) {
						dontLoadOnTextChange = true;
						searchView.setQuery("", false);
						dontLoadOnTextChange = false;
					}
					searchView.onActionViewCollapsed();
				}
				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}

				stopPlaying();

				if (getCurrentAdapter().isEmpty() || getCurrentAdapter().getCount() != getCurrentTabWordsAmount()) {
					getCurrentAdapter().clear();
					new LoadingWordsTask("").execute();
				} else {
					sortWords();
				}
			}
		});
		
		//On swipe perform following action
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Selecting the tab runs onTabChanged, so swipes and tab taps go through the same
				// reload path.
				tabHost.setCurrentTab(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// radio1 and radio2 react only to becoming checked. radio3 uses a click listener instead,
		// so tapping it again while it is already checked shuffles again.
		radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					stopPlaying();
					currentFilter = 1;
					sortWords();
				}
			}
		});
		radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					stopPlaying();
					currentFilter = 2;
					sortWords();
				}
			}
		});
		radio3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlaying();
				currentFilter = 3;
				sortWords();
			}
		});

		new LoadingWordsTask("").execute();
	}
	
	/**
	 * Reorders the current adapter's list in place. When the other ordered radio is still checked,
	 * the list is already in the opposite order, so a reverse is enough; otherwise it does a full
	 * sort by id1. Example: ids [3,1,2] under filter 1 become [3,2,1], and switching to filter 2
	 * while radio1 is still checked reverses them to [1,2,3]. The method unchecks the other radios
	 * itself.
	 */
	private void sortWords() {
		final RadioButton radio1 = (RadioButton) this.findViewById(R.id.radio1);
		final RadioButton radio2 = (RadioButton) this.findViewById(R.id.radio2);
		final RadioButton radio3 = (RadioButton) this.findViewById(R.id.radio3);
		
		switch (currentFilter) {
		case 1:
			if (radio2.isChecked()) {
				Collections.reverse(getCurrentAdapter().getList());
				radio2.setChecked(false);
			} else {
				Comparator<UniversalListItem> comparator = new Comparator<UniversalListItem>() {

					@Override
					public int compare(UniversalListItem lhs, UniversalListItem rhs) {
						// Higher id1 comes first (descending order).
						return (int) (rhs.getId1() - lhs.getId1());
					}
				};
				Collections.sort(getCurrentAdapter().getList(), comparator);
				if (radio3.isChecked())
					radio3.setChecked(false);
			}
			break;
		case 2:
			if (radio1.isChecked()) {
				Collections.reverse(getCurrentAdapter().getList());
				radio1.setChecked(false);
			} else {
				Comparator<UniversalListItem> comparator = new Comparator<UniversalListItem>() {

					@Override
					public int compare(UniversalListItem lhs, UniversalListItem rhs) {
						// Lower id1 comes first (ascending order).
						return (int) (lhs.getId1() - rhs.getId1());
					}
				};
				Collections.sort(getCurrentAdapter().getList(), comparator);
				if (radio3.isChecked())
					radio3.setChecked(false);
			}
			break;
		case 3:
			// Unchecking both ordered radios makes a later choice of 1 or 2 take the full-sort
			// branch instead of reversing a shuffled list.
			radio1.setChecked(false);
			radio2.setChecked(false);
			Collections.shuffle(getCurrentAdapter().getList());
			break;
		}
		getCurrentAdapter().notifyDataSetChanged();
	}

	/**
	 * Returns null for any tab index outside 0–2; exactly three tabs are added in onCreate.
	 */
	private AbcArrayAdapter getCurrentAdapter() {
		AbcArrayAdapter adapter = null;
		switch (tabHost.getCurrentTab()) {
		case 0:
			adapter = adapter_new;
			break;
		case 1:
			adapter = adapter_learned;
			break;
		case 2:
			adapter = adapter_all;
			break;
		}
		return adapter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that is not OK, such as a cancelled delete, only redraws the current list.
		if (resultCode == RESULT_OK) {
			// Request code 1 is the delete confirmation that the action mode started; on OK the
			// marked words are deleted and the mode is closed.
			if (requestCode == 1) {
				deleteWords();
				actionMode.finish();
				actionMode = null;
			} else if (requestCode == 2) {
				// For request code 2 the result carries the word's id as a string extra. The row
				// is read again, and its columns 2 and 3 replace primary and secondary in every
				// adapter that holds the word; each loop stops at the first match.
				int word_id = Integer.parseInt(data.getExtras().getString("word_id"));
				Cursor word = db.getWordById(word_id);

				for (int i = 0; i < adapter_new.getCount(); i++) {
					if (adapter_new.getItem(i).getId1() == word_id) {
						adapter_new.getItem(i).setPrimary(word.getString(2));
						adapter_new.getItem(i).setSecondary(word.getString(3));
						break;
					}
				}

				for (int i = 0; i < adapter_learned.getCount(); i++) {
					if (adapter_learned.getItem(i).getId1() == word_id) {
						adapter_learned.getItem(i).setPrimary(word.getString(2));
						adapter_learned.getItem(i).setSecondary(word.getString(3));
						break;
					}
				}

				for (int i = 0; i < adapter_all.getCount(); i++) {
					if (adapter_all.getItem(i).getId1() == word_id) {
						adapter_all.getItem(i).setPrimary(word.getString(2));
						adapter_all.getItem(i).setSecondary(word.getString(3));
						break;
					}
				}
				word.close();

				sortWords();
			}
		} else {
			getCurrentAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Walks the current adapter and handles each marked item: a word in the new list moves to
	 * learned and a word in the learned list moves to new. Its mark is cleared and the new learned
	 * flag is written to the database. On the new and learned tabs the current adapter is the list
	 * the item leaves, so i-- stops the next item from being skipped. Tab counters are refreshed
	 * afterwards, and sortWords reorders and redraws the list.
	 */
	private void changeStateOfWords() {
		try {
			UniversalListItem item;
			int learned;
			for (int i = 0; i < getCurrentAdapter().getCount(); i++) {
				if (getCurrentAdapter().getItem(i).getImage1() == 1) {
					learned = 0;
					item = getCurrentAdapter().getItem(i);
					if (adapter_new.getList().contains(item)) {
						learned = 1;
						adapter_new.remove(item);
						adapter_learned.add(item);
						item.setImage1(0);
						i--;
						Toast.makeText(this, getResources().getString(R.string.moved_to_learned), Toast.LENGTH_SHORT).show();
					} else if (adapter_learned.getList().contains(item)) {
						learned = 0;
						adapter_learned.remove(item);
						adapter_new.add(item);
						item.setImage1(0);
						i--;
						Toast.makeText(this, getResources().getString(R.string.moved_to_new), Toast.LENGTH_SHORT).show();
					}
					db.updateWord(item.getId1(), learned);
				}
			}
			refreshTabCounters();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sortWords();
	}

	/**
	 * Deletes each marked word of the current tab from the database and removes every entry with
	 * the same id from all three lists. Because the current list is one of them, i-- re-reads the
	 * position that moved up. The lists are edited through getList, so the views update only at
	 * the final notifyDataSetChanged.
	 */
	private void deleteWords() {
		try {
			long id;
			for (int i = 0; i < getCurrentAdapter().getCount(); i++) {
				if (getCurrentAdapter().getItem(i).getImage1() == 1) {
					id = getCurrentAdapter().getItem(i).getId1();
					db.deleteWord(id);
					for (int j = 0; j < adapter_new.getList().size(); j++) {
						if (id == adapter_new.getList().get(j).getId1()) {
							adapter_new.getList().remove(j);
							j--;
						}
					}
					for (int j = 0; j < adapter_learned.getList().size(); j++) {
						if (id == adapter_learned.getList().get(j).getId1()) {
							adapter_learned.getList().remove(j);
							j--;
						}
					}
					for (int j = 0; j < adapter_all.getList().size(); j++) {
						if (id == adapter_all.getList().get(j).getId1()) {
							adapter_all.getList().remove(j);
							j--;
						}
					}
					i--;
				}
			}
			refreshTabCounters();
			getCurrentAdapter().notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * selected counts the checked rows for the action-mode title and is reset when the mode ends.
	 */
	final AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

		int selected = 0;

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean returnVal = true;
			switch (item.getItemId()) {
			case R.id.check:
				stopPlaying();
				changeStateOfWords();
				// Finishing the mode runs onDestroyActionMode, which clears any marks left.
				mode.finish();
				returnVal = false;
				break;
			case R.id.delete:
				stopPlaying();
				// The mode stays open while DeleteActivity asks for confirmation; onActivityResult
				// finishes it only when the result is OK.
				Intent intent = new Intent(getBaseContext(), DeleteActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("requestCode", "1");
				bundle.putString("qst", getResources().getString(R.string.are_you_sure));
				bundle.putString("btn", getResources().getString(R.string.delete));
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				break;
			default:
				returnVal = false;
			}
			return returnVal;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			// The all tab gets its own context menu (abc_context1); the other two tabs share
			// abc_context.
			if (tabHost.getCurrentTab() != 2) {
				inflater.inflate(R.menu.abc_context, menu);
			} else {
				inflater.inflate(R.menu.abc_context1, menu);
			}
			actionMode = mode;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears marks in all three adapters, not just the current one, so no marked item is
			// left in any list after the mode ends.
			for (int i = 0; i < adapter_new.getCount(); i++) {
				adapter_new.getItem(i).setImage1(0);
			}
			for (int i = 0; i < adapter_learned.getCount(); i++) {
				adapter_learned.getItem(i).setImage1(0);
			}
			for (int i = 0; i < adapter_all.getCount(); i++) {
				adapter_all.getItem(i).setImage1(0);
			}
			selected = 0;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed after it is created.
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			if (checked) {
				selected++;
				// The mark stored in image1 mirrors the checked state; changeStateOfWords and
				// deleteWords act only on items whose image1 is 1. Example title: three checked
				// rows give "3 selected".
				getCurrentAdapter().getItem(position).setImage1(1);
			} else {
				selected--;
				getCurrentAdapter().getItem(position).setImage1(0);
			}
			mode.setTitle(selected + " " + getResources().getString(R.string.selected));
			getCurrentAdapter().notifyDataSetChanged();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.abc_menu, menu);

		final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setQueryHint(getResources().getString(R.string.search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Remembers the last handled text so that repeated callbacks with the same text do not
			// reload.
			String previous = "";

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (!newText.equals(previous) && !dontLoadOnTextChange) {
					previous = newText;
					stopPlaying();
					// One character does nothing, two or more start a prefix search, and empty
					// text collapses the view and reloads the full tab. Example: "ab" gives
					// original LIKE "ab%" OR translation LIKE "ab%", which doInBackground wraps in
					// AND ( … ).
					if (newText.length() >= 2) {
						getCurrentAdapter().clear();
						// double quotes are doubled so the text stays inside the quoted literal
						String escaped = newText.replace("\"", "\"\"");
						new LoadingWordsTask("original LIKE \"" + escaped + "%\" OR translation LIKE \"" + escaped + "%\"").execute();
					} else if (newText.length() == 0) {
						searchView.onActionViewCollapsed();
						getCurrentAdapter().clear();
						new LoadingWordsTask("").execute();
					}
				}
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button behaves like Back: it opens StartActivity and finishes this screen. Every
		// item returns true.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
			this.finish();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, StartActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// save current filter state
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("filter", currentFilter);
		editor.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback when the screen stops being visible.
		stopPlaying();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void stopPlaying() {
		// Removes the pending runnable from the adapter's static handler, hides the ll_context
		// panel, and stops the media player only if it exists and is playing.
		AbcArrayAdapter.handler.removeCallbacks(AbcArrayAdapter.stopAtFragmentEnd);
		((LinearLayout) AbcActivity_v2.this.findViewById(R.id.ll_context)).setVisibility(View.GONE);
		if (AbcArrayAdapter.mediaPlayer != null && AbcArrayAdapter.mediaPlayer.isPlaying()) {
			AbcArrayAdapter.mediaPlayer.stop();
		}
	}

	/**
	 * Reads child 1 of each tab indicator as its title TextView and rewrites it with a fresh count
	 * from the database.
	 */
	private void refreshTabCounters() {
		ViewGroup tab1 = (ViewGroup) tabHost.getTabWidget().getChildAt(0);
		TextView tv1 = (TextView) tab1.getChildAt(1);
		tv1.setText(getResources().getString(R.string.neww) + " (" + db.getNewWordsAmount() + ")");
		ViewGroup tab2 = (ViewGroup) tabHost.getTabWidget().getChildAt(1);
		TextView tv2 = (TextView) tab2.getChildAt(1);
		tv2.setText(getResources().getString(R.string.learned) + " (" + db.getLearnedWordsAmount() + ")");
		ViewGroup tab3 = (ViewGroup) tabHost.getTabWidget().getChildAt(2);
		TextView tv3 = (TextView) tab3.getChildAt(1);
		tv3.setText(getResources().getString(R.string.all_min) + " (" + db.getAllWordsAmount() + ")");
	}

	/**
	 * Database count for the current tab, or 0 for any other index; onTabChanged compares it with
	 * the adapter size.
	 */
	private int getCurrentTabWordsAmount() {
		int num = 0;
		switch (tabHost.getCurrentTab()) {
		case 0:
			num = db.getNewWordsAmount();
			break;
		case 1:
			num = db.getLearnedWordsAmount();
			break;
		case 2:
			num = db.getAllWordsAmount();
			break;
		}
		return num;
	}

	/**
	 * The progress dialog is created when the task is constructed, so a task must be built on the
	 * UI thread while the activity is alive. An empty additionalCondition means no extra filter.
	 */
	private class LoadingWordsTask extends AsyncTask<Void, Void, List<UniversalListItem>> {
		private ProgressDialog dialog = new ProgressDialog(AbcActivity_v2.this);
		private boolean interrupted = false;
		private String additionalCondition;

		private LoadingWordsTask(String additionalCondition) {
			// The dialog cannot be cancelled in the normal way; the key listener below handles
			// Back instead.
			dialog.setCancelable(false);
			this.additionalCondition = additionalCondition;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(activity.getResources().getString(R.string.loading_data));
			dialog.show();

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean returnValue = true;
					// Back pressed during a load sets interrupted, which stops the cursor loop and
					// makes onPostExecute return to StartActivity.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						interrupted = true;
					} else {
						returnValue = false;
					}
					return returnValue;
				}
			});
		}

		@Override
		protected void onPostExecute(List<UniversalListItem> items) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (interrupted) {
				startActivity(new Intent(AbcActivity_v2.this, StartActivity.class));
				AbcActivity_v2.this.finish();
			} else {
				for (UniversalListItem item : items)
					getCurrentAdapter().add(item);
			}
			// The hint is shown while the stored counter is 2 or less, so at most three times
			// across launches (0, 1 and 2 each increase it), and at most once per instance.
			if (!getCurrentAdapter().isEmpty()) {
				SharedPreferences settings = getPreferences(MODE_PRIVATE);
				int helpCount = settings.getInt("help", 0);
				if (helpCount <= 2 && !helpShown) {
					helpCount++;
					helpShown = true;
					Toast.makeText(AbcActivity_v2.this, AbcActivity_v2.this.getResources().getString(R.string.long_press_on_item), Toast.LENGTH_LONG).show();
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("help", helpCount);
					editor.commit();
				}
				sortWords();
			}
		}

		@Override
		protected List<UniversalListItem> doInBackground(Void... params) {
			String condition = null;
			// The filter is chosen by which adapter is current. The all tab starts with an empty
			// condition, so only the search part is added for it.
			if (getCurrentAdapter() == adapter_new)
				condition = "learned = 0";
			else if (getCurrentAdapter() == adapter_learned)
				condition = "learned = 1";
			else if (getCurrentAdapter() == adapter_all)
				condition = "";

			if (!additionalCondition.equals(""))
				condition += (condition.equals("") ? "(" : " AND (") + additionalCondition + ")";

			List<UniversalListItem> list = new ArrayList<UniversalListItem>();
			try {
				Cursor cursor = db.getWords(condition);
				// Column 0 is parsed as id1, and columns 2 and 3 become primary and secondary. The
				// button is edit when column 3 is non-empty and translate otherwise, and every
				// item starts unmarked (image1 0).
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast() && !interrupted) {
						int button;
						if (!cursor.getString(3).equals(""))
							button = R.drawable.edit;
						else
							button = R.drawable.translate;
						list.add(new UniversalListItem(cursor.getString(2), cursor.getString(3), 0, button));
						list.get(list.size() - 1).setId1(Integer.parseInt(cursor.getString(0)));
						cursor.moveToNext();
					}
				}
				cursor.close();
			} catch (Exception e) {
				// A failure while reading returns whatever items were collected before it.
				e.printStackTrace();
			}
			return list;
		}
	}
}
