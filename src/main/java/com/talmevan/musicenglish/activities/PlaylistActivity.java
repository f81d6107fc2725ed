/*
 * Browses song folders under a root directory, showing subfolders, database-known .mp3/.mpga files
 * and, at the root, a recycle bin row. currentDirectory is the state every listener changes before
 * calling refresh(), which reloads the list through LoadingSongsTask. Long-press selection fills
 * listOfSelectedItems; most context actions first open a confirm or chooser activity, and
 * onActivityResult then runs the matching handler. Each handler renames or deletes files on disk,
 * rewrites song paths and recycle records in DBAdapter, then clears the selection and refreshes.
 * When the launching extras carry "myId", tapping a song forwards an offer to SendInviteActivity
 * instead of opening it.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.adapters.PlaylistArrayAdapter;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlaylistActivity extends Activity {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; only CLEAN_RECYCLE is
	 * public, so it is the only one other classes can reference.
	 */
	private static final int	MOVE_TO_RECYCLE			= 1;
	private static final int	RENAME					= 2;
	private static final int	REMOVE_FROM_RECYCLE		= 3;
	private static final int	MOVE_TO					= 4;
	private static final int	ADD_FOLDER				= 5;
	public static final int		CLEAN_RECYCLE			= 6;

	/**
	 * Both statics are set in onCreate; LoadingSongsTask reads activity to reach resources, so
	 * they point at the most recently created instance.
	 */
	public static PlaylistArrayAdapter					adapter_playlist;
	public static PlaylistActivity		activity		= null;

	private String				currentDirectory;
	/**
	 * Filled by onItemCheckedStateChanged and consumed by the action handlers, which clear it
	 * afterwards; onDestroyActionMode deliberately leaves it intact so results arriving after
	 * mode.finish() still see the selection, and onCreateActionMode empties it for a new one.
	 */
	List<UniversalListItem>		listOfSelectedItems		= new ArrayList<UniversalListItem>();
	/**
	 * listSearch holds the rows matching the current query; listBuffer holds rows dropped while
	 * the query grew, so they can come back when it shrinks.
	 */
	List<UniversalListItem>		listSearch				= new ArrayList<UniversalListItem>();
	List<UniversalListItem>		listBuffer				= new ArrayList<UniversalListItem>();

	ActionMode					mMode					= null;
	Menu						mMenu					= null;

	/**
	 * prevcount is the previous query length, used to tell narrowing from widening; selected
	 * counts checked rows for the action mode title and menu choice.
	 */
	int							prevcount				= 0;
	int							selected				= 0;
	public boolean				jointSendOfferMode		= false;

	/**
	 * dontLoadOnTextChange is raised around programmatic setQuery("") calls so the query listener
	 * ignores them; buttonPressed makes repeated taps launch the next activity only once.
	 */
	private boolean				dontLoadOnTextChange	= false;
	private boolean				buttonPressed			= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);

		activity = this;

		// Default start folder, replaced below by the "directory" extra or, when there are no
		// extras at all, by the saved lastDir.
		currentDirectory = GetSome.getRootDirectory();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Button btn_up = (Button) findViewById(R.id.btn_up);
		Button btn_top = (Button) findViewById(R.id.btn_top);
		
		// With extras present the saved lastDir is never consulted, even if "directory" is absent,
		// so the root is used.
		if(getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("myId") != null) {
				jointSendOfferMode = true;
				setTitle(getResources().getString(R.string.choose_a_song));
			}
			if(getIntent().getExtras().getString("directory") != null) {
				currentDirectory = getIntent().getExtras().getString("directory");
			}
		} else {
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			currentDirectory = settings.getString("lastDir", GetSome.getRootDirectory());
		}

		// The adapter starts empty; the refresh() at the end of onCreate fills it.
		adapter_playlist = new PlaylistArrayAdapter(this,
				R.layout.playlist_list_item, new ArrayList<UniversalListItem>());
		ListView lv_playlist = (ListView) findViewById(R.id.list_playlist);
		lv_playlist.setAdapter(adapter_playlist);

		// /////////////////////////////////////////////////////////////// STRING RESOURCES

		if (!jointSendOfferMode) {
			Toast.makeText(this, getResources().getString(R.string.long_press_on_item), Toast.LENGTH_LONG).show();
		}

		// /////////////////////////////////////////////////////////////// LISTENERS

		btn_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Only acts away from the root. The search is cleared under the guard flag so the
				// text listener does not reload, and any open action mode is ended because its
				// selection belongs to the old folder.
				if (!currentDirectory.equals(GetSome.getRootDirectory()) ) {
					currentDirectory = GetSome.getRootDirectory();
					

					if (mMenu != null) {
						SearchView searchView = (SearchView) mMenu
								.findItem(R.id.search).getActionView();
						dontLoadOnTextChange = true;
						searchView.setQuery("", false);
						dontLoadOnTextChange = false;
						searchView.onActionViewCollapsed();
					}

					refresh();
					
					if (mMode != null) {
						mMode.finish();
						TextView tv_path = (TextView) findViewById(R.id.path_label);
						tv_path.setText(currentDirectory.replaceFirst(
								GetSome.getSDCard(), ""));
					}
				}
	
			}
		});

		btn_up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops at the root, so getParent never takes the listing above it.
				if (!currentDirectory.equals(GetSome.getRootDirectory())) {
					if (mMenu != null) {
						SearchView searchView = (SearchView) mMenu.findItem(R.id.search).getActionView();
						dontLoadOnTextChange = true;
						searchView.setQuery("", false);
						dontLoadOnTextChange = false;
						searchView.onActionViewCollapsed();
					}

					currentDirectory = new File(currentDirectory).getParent();
					refresh();
					
					if (mMode != null) {
						mMode.finish();
						TextView tv_path = (TextView) findViewById(R.id.path_label);
						tv_path.setText(currentDirectory.replaceFirst(GetSome.getSDCard(), ""));
					}
				}
			}
		});

		lv_playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// image1 is 0 for song rows and R.drawable.folder or R.drawable.recycle for folder
				// and bin rows, as set in doInBackground.
				switch (adapter_playlist.getItem(position).getImage1()) {
				case 0:
					// Songs already in the bin cannot be opened or offered.
					if (!adapter_playlist.getItem(position).getSecondary().startsWith(GetSome.getRecycleDirectory())) {
						
						if (!jointSendOfferMode) {
							// lastDir is saved so the next launch without extras returns to this
							// folder; buttonPressed blocks a second launch before finish() takes
							// effect.
							if (!buttonPressed) {
								buttonPressed = true;
							SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("lastDir", currentDirectory);
							editor.commit();

							Intent intent = new Intent(getBaseContext(), SingleActivity.class);
							Bundle extras = new Bundle();
							extras.putString("id", Long.toString(adapter_playlist.getItem(position).getId1()));
							extras.putString("from_playlist", "true");
							intent.putExtras(extras);
							startActivity(intent);
							finish();
							}
						} else {
							// Offer mode forwards the song id and the joint extras, and builds the
							// greeting text from nickname and the song's display name; this
							// activity stays open.
							Intent intent = new Intent(getBaseContext(),
									SendInviteActivity.class);
							Bundle extras = new Bundle();
							String nickname = getIntent().getExtras().getString("nickname");
							extras.putString("text", getResources().getString(R.string.hello)
													 + ", " + nickname + ", " +
													 getResources().getString(R.string.heres_my_offer)
													 + " - " + adapter_playlist.getItem(position).getPrimary());
							extras.putString("offertitle", adapter_playlist.getItem(position).getPrimary());
							extras.putString("nickname", nickname);
							extras.putString("id_song", Long
									.toString(adapter_playlist.getItem(position)
											.getId1()));
							extras.putString("hisId", getIntent().getExtras().getString("hisId"));
							extras.putString("myId", getIntent().getExtras().getString("myId"));
							extras.putString("hisAvatar", getIntent().getExtras().getString("hisAvatar"));
							intent.putExtras(extras);
							startActivity(intent);
						}
					}
					break;
				case R.drawable.folder:
					currentDirectory = adapter_playlist.getItem(position)
							.getSecondary();
					refresh();
					break;
				case R.drawable.recycle:
					currentDirectory = adapter_playlist.getItem(position)
							.getSecondary();
					refresh();
					break;

				}

				// Any tap resets the search, so a query never carries over into the newly entered
				// folder.
				if (mMenu != null) {
					SearchView searchView = (SearchView) mMenu.findItem(R.id.search).getActionView();
					dontLoadOnTextChange = true;
					searchView.setQuery("", false);
					dontLoadOnTextChange = false;
					searchView.onActionViewCollapsed();
				}
			}
		});

		// Multi-select exists only outside offer mode.
		if (!jointSendOfferMode) {
			lv_playlist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			lv_playlist
					.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								MenuItem item) {

							Intent i;
							Bundle extras;

							switch (item.getItemId()) {
							// Restore runs at once; the other actions keep listOfSelectedItems and
							// wait for onActivityResult before acting.
							case R.id.restore:
								restoreFiles(listOfSelectedItems);
								listOfSelectedItems.clear();
								mode.finish();
								return true;
							case R.id.move_to_recycle:
								i = new Intent(PlaylistActivity.this,
										DeleteActivity.class);

								extras = new Bundle();
								extras.putString("qst", getString(R.string.are_you_sure));
								extras.putString("btn",
										getString(R.string.delete));
								i.putExtras(extras);
								startActivityForResult(i, MOVE_TO_RECYCLE);
								mode.finish();
								return true;
							case R.id.remove_from_recycle:
								i = new Intent(PlaylistActivity.this,
										DeleteActivity.class);

								extras = new Bundle();
								extras.putString("qst", getString(R.string.are_you_sure));
								extras.putString("btn",
										getString(R.string.delete));
								i.putExtras(extras);
								startActivityForResult(i, REMOVE_FROM_RECYCLE);
								mode.finish();
								return true;
							case R.id.moveto:
								i = new Intent(PlaylistActivity.this,
										ChoosePlaylistActivity.class);
								extras = new Bundle();
								extras.putString("dir", currentDirectory);

								i.putExtras(extras);

								startActivityForResult(i, MOVE_TO);
								mode.finish();
								return true;
							// Rename needs only the selected path, passed in extras, so the
							// selection is cleared now; RENAME just triggers a refresh.
							case R.id.rename:
								i = new Intent(PlaylistActivity.this,
										CreateFolderActivity.class);

								extras = new Bundle();
								extras.putString("type", "rename");
								extras.putString("dir",
										listOfSelectedItems.get(0)
												.getSecondary());

								i.putExtras(extras);

								listOfSelectedItems.clear();
								startActivityForResult(i, RENAME);
								mode.finish();
								return true;
							default:
								return false;
							}
						}

						@Override
						public boolean onCreateActionMode(ActionMode mode,
								Menu menu) {
							// mMode is kept so the navigation buttons can end selection. Inside
							// the bin playlist_context3 is used, elsewhere playlist_context2.
							mMode = mode;
							listOfSelectedItems.clear();
							if (currentDirectory.startsWith(GetSome
									.getRecycleDirectory())) {
								MenuInflater inflater = mode.getMenuInflater();
								inflater.inflate(R.menu.playlist_context3, menu);
							} else {
								MenuInflater inflater = mode.getMenuInflater();
								inflater.inflate(R.menu.playlist_context2, menu);
							}
							return true;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {
							// labels of deselected items = 0
							for (int i = 0; i < adapter_playlist.getCount(); i++) {
								adapter_playlist.getItem(i).setData("0");
							}
							selected = 0;
						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode,
								Menu menu) {
							return false;
						}

						@Override
						public void onItemCheckedStateChanged(ActionMode mode,
								int position, long id, boolean checked) {

							if (checked) {
								// The bin row itself is never added to the selection.
								if (!adapter_playlist.getItem(position)
										.getSecondary()
										.equals(GetSome.getRecycleDirectory())) {

									// положительная пометка такого-то элемента
									adapter_playlist.getItem(position).setData(
											"1");
									selected++;
									listOfSelectedItems.add(adapter_playlist
											.getItem(position));
								}
							} else if (!adapter_playlist.getItem(position)
									.getSecondary()
									.equals(GetSome.getRecycleDirectory())) {
								// сняли пометку
								adapter_playlist.getItem(position).setData("0");
								selected--;
								listOfSelectedItems.remove(adapter_playlist
										.getItem(position));
							}
							mode.setTitle(selected + " "
									+ getResources().getString(R.string.selected));
							// Unchecking the last row closes the mode automatically.
							if (selected == 0) {
								mode.finish();
							}

							// setting different menu layouts

							if (!currentDirectory.startsWith(GetSome
									.getRecycleDirectory())) {
								mode.getMenu().clear();
								if (selected == 1
										&& listOfSelectedItems.get(0)
												.getId1() == 0L) {
									mode.getMenuInflater().inflate(
											R.menu.playlist_context2,
											mode.getMenu());
								} else {
									mode.getMenuInflater().inflate(
											R.menu.playlist_context1,
											mode.getMenu());
								}
							}
						}
					});
		}

		refresh();
	}

	
	
	
	/**
	 * Depth-first, pre-order list of absolute paths of every directory below root, excluding root;
	 * root/a/b and root/c give [root/a, root/a/b, root/c]. root must be a listable directory,
	 * since listFiles returning null would throw.
	 */
	private List<String> getAllDirectories(File root) {
		List<String> files = new ArrayList<String>();
		for (File f : Arrays.asList(root.listFiles())) {
			if (f.isDirectory()) {
				files.add(f.getAbsolutePath());
			}

			if (f.isDirectory()) {
				files.addAll(getAllDirectories(f));
			}
		}

		return files;
	}

	/**
	 * Folders carry id1 0, songs their database id. A folder and its contents are logged in the
	 * recycle table with old and new paths so restoreFiles can undo the move.
	 */
	private void moveToRecycle() {
		DBAdapter db = DBAdapter.getInstance(this);
		try {
			for (UniversalListItem l : listOfSelectedItems) {

				if (l.getId1() == 0L) {
					File folder = new File(l.getSecondary());

					// Subdirectories are collected before the rename, since their old paths no
					// longer exist afterwards.
					String parent = folder.getParent();
					// собираю все вложенные папки рекурсивно
					List<String> allDirectories = getAllDirectories(folder);

					// пробуем переместить сам элемент
					if (folder.renameTo(new File(GetSome.getRecycleDirectory()
							+ "/" + folder.getName()))) {
						// если переместилось
						// переместить всё в БД

						// вставляю в БД помойку
						db.insertRecycle(parent + "/" + folder.getName(),
								GetSome.getRecycleDirectory() + "/"
										+ folder.getName(), 0L);

						for (String oldPath : allDirectories) {
							// Rebases each subfolder onto the bin: parent /r/A with subfolder
							// /r/A/B/C becomes <bin>/B/C.
							String newPath = GetSome.getRecycleDirectory()
									+ oldPath.substring(parent.length());
							db.insertRecycle(oldPath, newPath, 0L);
						}

						// получаю все песни, к которым относятся эти файлы
						Cursor cursor = db.getSongLikePath(folder
								.getAbsolutePath() + "/");
						if (cursor.moveToFirst()) {
							while (!(cursor.isAfterLast())) {
								// в каждой изменяю путь и записываю новый путь
								// в БД
								String oldPath = cursor.getString(1);
								// Every song under the moved folder gets its stored path rebased
								// the same way and one recycle record with its id.
								String newPath = oldPath.replace(parent,
										GetSome.getRecycleDirectory());
								int id = Integer.parseInt(cursor.getString(0));
								db.updateSongPath(id, newPath);
								db.insertRecycle(oldPath, newPath, id);

								cursor.moveToNext();
							}
						}

					} else {
						Toast.makeText(this, getResources().getString(R.string.recycle_bin_already),
								Toast.LENGTH_LONG).show();
					}

				} else if (db.getNotRecycledSongsAmount() != 1) {
					// получать текущий путь файла
					String oldPath = db.getSongById(l.getId1()).getString(1);
					File f = new File(oldPath);
					// переместить туда
					if (f.renameTo(new File(GetSome.getRecycleDirectory() + "/"
							+ f.getName()))) {
						// отредактировать путь и записать в БД
						db.updateSongPath(l.getId1(), GetSome
								.getRecycleDirectory() + "/" + f.getName());
						// записать в БД
						db.insertRecycle(l.getSecondary(), GetSome
								.getRecycleDirectory() + "/" + f.getName(), l
								.getId1());
					} else {
						Toast.makeText(this, getResources().getString(R.string.recycle_bin_already),
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, getResources().getString(R.string.you_must_have_at_least),
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after an exception, so the selection is always dropped.
		listOfSelectedItems.clear();
		refresh();
	}

	/**
	 * Deletes files first and recurses into subfolders before deleting root, because File.delete
	 * fails on a non-empty directory.
	 */
	private void deleteAllFiles(File root) {
		for (File f : Arrays.asList(root.listFiles())) {
			if (f.isDirectory()) {
				deleteAllFiles(f);
			} else {
				f.delete();
			}
		}
		root.delete();
	}

	/**
	 * Removes child rows before the song: words of each line, then the line, and only then the
	 * song row.
	 */
	private void deleteSongFromDB(long id) {

		DBAdapter db = DBAdapter.getInstance(this);
		try {
			// получить все строки и слова
			Cursor cursor = db.getLinesTextBySong(id);

			if (cursor.moveToFirst()) {
				while (!(cursor.isAfterLast())) {
					int id_line = Integer.parseInt(cursor.getString(0));
					// удалить слова
					db.deleteWordsByLine(id_line);

					// удалить строку
					db.deleteLine(id_line);
					cursor.moveToNext();
				}
			}
			db.deleteSong(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups items by primary text in ascending String order (case-sensitive, so "Zed" precedes
	 * "abc"); items sharing a text keep their original relative order and duplicates are kept.
	 */
	private List<UniversalListItem> sort(List<UniversalListItem> list) {
		List<String> values = new ArrayList<String>();
		List<UniversalListItem> result = new ArrayList<UniversalListItem>();
		for (UniversalListItem item : list) {
			if (!values.contains(item.getPrimary())) {
				values.add(item.getPrimary());
			}
		}
		Collections.sort(values);

		for (String value : values) {
			for (UniversalListItem item : list) {
				if (item.getPrimary().equals(value)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// mMenu is kept so refresh can swap menus and listeners can clear the search; both
		// inflated menus must contain R.id.search.
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		if(!jointSendOfferMode)
			inflater.inflate(R.menu.playlist_menu, menu);
		else 
			inflater.inflate(R.menu.playlist_joint_menu, menu);
		
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

		searchView.setQueryHint(getResources().getString(R.string.search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			// Last processed query, so a callback repeating the same text does nothing.
			String	oldText	= "";
			// Query the held results were built from; every narrowing or widening keeps it.
			String	searchText	= "";

			public boolean onQueryTextChange(String newText) {

				if (!newText.equals(oldText) && !dontLoadOnTextChange) {
					oldText = newText;
					// The first character, or a query that lost the text the held results were built
					// from, starts a new search: the buffer and the held results are emptied, and a
					// full result set is built from folder names containing that text and from
					// getSongsOnLetter.
					if (newText.length() == 1 || !newText.toLowerCase().contains(searchText)) {
						listBuffer.clear();
						listSearch.clear();
					}

					if (newText.length() > 0 && listSearch.isEmpty() && listBuffer.isEmpty()) {
						searchText = newText.toLowerCase();

						TextView tv_path = (TextView) findViewById(R.id.path_label);
						tv_path.setText(getResources().getString(R.string.search_results)
								);

						DBAdapter db = DBAdapter.getInstance(PlaylistActivity.this);

						for (String s : getAllDirectories(new File(GetSome
								.getRootDirectory()))) {
							File f = new File(s);

							// The bin folder and hidden folders are kept out of search results.
							if (f.getName().toLowerCase().contains(newText.toLowerCase())
									&& !f.getName().equals("RecycleBin")
									&& !f.isHidden()) {
								UniversalListItem item = new UniversalListItem(
										f.getName(), f.getAbsolutePath(),
										R.drawable.folder, 0);
								item.setId1(0L);
								item.setData("0");

								listSearch.add(item);
							}
						}

						try {

							Cursor cursor = db.getSongsOnLetter(newText);

							if (cursor.moveToFirst()) {

								while (!(cursor.isAfterLast())) {
									String name = cursor.getString(3) + " - "
											+ cursor.getString(2);

									UniversalListItem item = new UniversalListItem(
											name, cursor.getString(1), 0,
											R.drawable.edit);
									item.setId1(Integer.parseInt(cursor
											.getString(0)));
									item.setData("0");
									listSearch.add(item);
									cursor.moveToNext();
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						adapter_playlist.clear();
						adapter_playlist.addAll(listSearch);

					} else if (newText.length() > 1) {

						// Growing query: rows that no longer match move from listSearch to
						// listBuffer; "ab" to "abc" moves "abx" out.
						if (newText.length() > prevcount) {
							for (UniversalListItem item : listSearch) { // поехали
																		// по
																		// всем
								if (!item.getPrimary().toLowerCase()
										.contains(newText.toLowerCase())) { // которые
																			// не
																			// подходят
																			// текущему
																			// запросу
									listBuffer.add(item); // кидаем в буфер, чтобы
															// при уменьшении
															// заключить запрос
									// в буфере останутся все записи, которые в
									// этом запросе не подходят, а в отображаемом
									// будут все совпадения
								}
							}

							for (UniversalListItem item : listBuffer) {
								if (listSearch.contains(item)) {
									listSearch.remove(item);
								}
							}

						} else if (newText.length() < prevcount) {

							for (UniversalListItem item : listBuffer) {
								if (item.getPrimary().toLowerCase()
										.contains(newText.toLowerCase())) {
									listSearch.add(item);
								}
							}

							for (UniversalListItem item : listSearch) {
								if (listBuffer.contains(item)) {
									listBuffer.remove(item);
								}
							}
						}

						adapter_playlist.clear();
						adapter_playlist.addAll(listSearch);
					}

					// An empty query collapses the field, drops the held results and reloads the
					// current folder listing.
					if (newText.length() == 0) {
						searchView.onActionViewCollapsed(); // возвращает
															// заголовок
															// перед
															// этим
															// уничтожая
															// редактируемое
															// поле
						listSearch.clear();
						refresh();
					}

					// Comparison is by length only, so a change of equal length neither narrows
					// nor widens.
					prevcount = newText.length();
				}

				// Returning false leaves the SearchView's default handling in place.
				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});
		return true;
	}

	private void refresh() {
		// Every call starts a new task; onPreExecute and onPostExecute run on the UI thread,
		// doInBackground off it.
		new LoadingSongsTask().execute();
	}
	
	private class LoadingSongsTask extends AsyncTask<Void, Void, List<UniversalListItem>> {
		@Override
		protected void onPreExecute() {

			dialog.setMessage(PlaylistActivity.activity.getResources().getString(R.string.loading_data));
			dialog.show();

			// The bin gets its own menu; elsewhere playlist_menu is re-inflated only if add_folder
			// is missing, meaning the bin menu was showing. The search view set up in
			// onCreateOptionsMenu is kept.
			if (mMenu != null && !jointSendOfferMode) {
				View search = mMenu.findItem(R.id.search).getActionView();
				if (currentDirectory.equals(GetSome.getRecycleDirectory())) {
					mMenu.clear();
					getMenuInflater().inflate(R.menu.playlist_menu_recycle,
							mMenu);
				} else if (mMenu.findItem(R.id.add_folder) == null) {
					mMenu.clear();
					getMenuInflater().inflate(R.menu.playlist_menu, mMenu);
				}
				mMenu.findItem(R.id.search).setActionView(search);
			}

			TextView tv_path = (TextView) findViewById(R.id.path_label);
			tv_path.setText(currentDirectory.replace(GetSome.getSDCard(), ""));
		}

		protected void onPostExecute(List<UniversalListItem> result) {
			// The whole adapter content is replaced with the new listing.
			if (dialog.isShowing()) { dialog.dismiss(); };
			
			adapter_playlist.clear();
			for (UniversalListItem item : result) {
				adapter_playlist.add(item);
			}
			adapter_playlist.notifyDataSetChanged();
		}

		/**
		 * One dialog per task, not cancelable, so the list cannot be used while loading.
		 */
		private ProgressDialog dialog = new ProgressDialog(PlaylistActivity.this);
		
		{
			dialog.setCancelable(false);
		}
		
		@Override
		protected List<UniversalListItem> doInBackground(Void... params) {
			UniversalListItem item;
			List<UniversalListItem> listFiles = new ArrayList<UniversalListItem>();
			List<UniversalListItem> listDirectories = new ArrayList<UniversalListItem>();
			// If listFiles returns null the loop throws inside the try, leaving the listing empty
			// apart from the bin row at the root.
			File[] files = new File(currentDirectory).listFiles();
			DBAdapter db = DBAdapter.getInstance(PlaylistActivity.this);

			try {
				for (File f : files) {
					// The bin directory and hidden folders are skipped; folders shown inside the
					// bin get the circlearrows button.
					if (f.isDirectory()
							&& !f.getAbsolutePath().equals(
									GetSome.getRecycleDirectory()) && !f.isHidden()) {

						int buttonDrawable = 0;
						if (currentDirectory.equals(GetSome
								.getRecycleDirectory())) {
							buttonDrawable = R.drawable.circlearrows;
						}

						item = new UniversalListItem(f.getName(),
								f.getAbsolutePath(), R.drawable.folder,
								buttonDrawable);

						item.setData("0");
						listDirectories.add(item);

					} else if (f.getAbsolutePath().toLowerCase()
							.endsWith(".mp3")
							|| f.getAbsolutePath().toLowerCase()
									.endsWith(".mpga")) {
						// проверяем в БД
						Cursor cursor;
						cursor = db.getSongByPath(f.getAbsolutePath());

						int buttonDrawable = R.drawable.edit;
						if (currentDirectory.equals(GetSome
								.getRecycleDirectory())) {
							buttonDrawable = R.drawable.circlearrows;
						}

						if (cursor.moveToFirst()) {

							while (!(cursor.isAfterLast())) {

								// выводить из БД айди и название
								String name = cursor.getString(3).replace(
										" - ", " ")
										+ " - "
										+ cursor.getString(2).replace(" - ",
												" ");

								item = new UniversalListItem(name, f
										.getAbsolutePath(), 0, buttonDrawable);
								item.setId1(Integer.parseInt(cursor.getString(0)));
								item.setData("0");
								listFiles.add(item);
								cursor.moveToNext();
							}
						}
						cursor.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sorted folders come first, then sorted songs.
			listDirectories = sort(listDirectories);
			listFiles = sort(listFiles);
			listDirectories.addAll(listFiles);

			// At the root, outside offer mode, the bin row is appended last with the number of
			// top-level entries in the bin directory.
			if (currentDirectory.equals(GetSome.getRootDirectory())&& !jointSendOfferMode) {
				File recycle = new File(GetSome.getRecycleDirectory());
				item = new UniversalListItem("RecycleBin ("
						+ recycle.list().length + ")",
						GetSome.getRecycleDirectory(), R.drawable.recycle,
						R.drawable.recycle_clear);
				item.setData("0");

				listDirectories.add(item);
			}
			return listDirectories;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results do nothing; MOVE_TO reads the target folder from the "dir" extra of
		// the result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CLEAN_RECYCLE:
				cleanRecycle();
				break;
			case MOVE_TO:

				moveTo(data.getExtras().getString("dir"));
				break;
			case MOVE_TO_RECYCLE:
				moveToRecycle();
				break;
			case ADD_FOLDER:
			case RENAME:
				refresh();
				break;
			case REMOVE_FROM_RECYCLE:
				removeFromRecycle();
				break;
			}
		}
	}

	private void moveTo(String dir) {

		DBAdapter db = DBAdapter.getInstance(this);
		try {
			for (UniversalListItem l : listOfSelectedItems) {

				// A folder is renamed to dir/<name>, then stored song paths under it are rebased:
				// /r/A moved into /r/B turns /r/A/x.mp3 into /r/B/A/x.mp3.
				if (l.getId1() == 0L) {
					File f = new File(l.getSecondary());

					if (f.renameTo(new File(dir + "/" + l.getPrimary()))) {
						Cursor cursor = db
								.getSongLikePath(l.getSecondary() + "/");

						if (cursor.moveToFirst()) {
							while (!(cursor.isAfterLast())) {
								// в каждой изменяю путь и записываю новый путь
								// в БД
								String path = cursor.getString(1);
								int id = Integer.parseInt(cursor.getString(0));
								path = dir + "/" + l.getPrimary()
										+ path.substring(l.getSecondary().length());
								db.updateSongPath(id, path);
								cursor.moveToNext();
							}
						}

					} else {
						Toast.makeText(
								this,
								getResources().getString(R.string.unable_to_move_files),
								Toast.LENGTH_LONG).show();
					}

				} else {
					// получать текущий путь файла
					String path = db.getSongById(l.getId1()).getString(1);
					File f = new File(path);
					// переместить туда
					if (f.renameTo(new File(dir + "/" + f.getName()))) {
						// отредактировать путь и записать в БД
						db.updateSongPath(l.getId1(), dir + "/" + f.getName());
					} else {
						Toast.makeText(
								this,
								getResources().getString(R.string.unable_to_move_files),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		refresh();
		listOfSelectedItems.clear();
	}

	/**
	 * Deletes database data for every bin song, removes all recycle records under the bin path,
	 * wipes the bin tree, then recreates the empty bin directory so later listings and moves into
	 * it work.
	 */
	private void cleanRecycle() {
		DBAdapter db = DBAdapter.getInstance(this);
		try {
			// берём все файлы "Корзины"
			Cursor cursor = db.getAllRecycleSongs();

			if (cursor.moveToFirst()) {
				while (!(cursor.isAfterLast())) {
					// для каждого
					int id = Integer.parseInt(cursor.getString(0));

					deleteSongFromDB(id);

					cursor.moveToNext();
				}
			}
			// удалить все записи о корзине
			db.deleteRecycleLikePath(GetSome.getRecycleDirectory());

			// удалить все файлы в папке корзины
			File f = new File(GetSome.getRecycleDirectory());

			deleteAllFiles(f);

			// после своих действий создать папку корзины снова
			f.mkdirs();

			refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeFromRecycle() {
		DBAdapter db = DBAdapter.getInstance(this);
		try {
			for (UniversalListItem l : listOfSelectedItems) {
				// For folders, column 1 of each recycle record is a song id, 0 for subfolder
				// records, so only real songs are removed from the database before the records and
				// files go.
				if (l.getId1() == 0L) {
					// получить записи по пути
					Cursor cursor = db.getRecycleLikePath(l.getSecondary());

					if (cursor.moveToFirst()) {
						while (!(cursor.isAfterLast())) {
							// удалить запись о файле
							int id = Integer.parseInt(cursor.getString(1));
							if (id != 0) {
								deleteSongFromDB(id);
							}
							cursor.moveToNext();
						}
					}

					// теперь удалить из БД
					db.deleteRecycleLikePath(l.getSecondary());
					// а теперь удалить сам файл
					File f = new File(l.getSecondary());

					// deleteAllFiles по идее должна обработать даже в том
					// случае, если в папке нет ничего
					deleteAllFiles(f);

				} else {
					File f = new File(l.getSecondary());
					// A single song's database rows are removed only after its file is actually
					// deleted.
					if (f.delete()) {
						deleteSongFromDB(l.getId1());
						db.deleteRecycleBySongId(l.getId1());
					} else {
						Toast.makeText(this, getResources().getString(R.string.unable_to_delete_files),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		refresh();
		listOfSelectedItems.clear();
	}

	public void restoreFiles(List<UniversalListItem> listOfFiles) {

		DBAdapter db = DBAdapter.getInstance(this);
		try {
			for (UniversalListItem l : listOfFiles) {
				if (l.getId1() == 0L) {
					// получить записи по пути
					Cursor cursor = db.getRecycleLikePath(l.getSecondary());

					// Recycle record columns read here: 0 record id, 1 song id (0 for folders), 2
					// current path, 3 restore path.
					if (cursor.moveToFirst()) {
						while (!(cursor.isAfterLast())) {
							// для каждого файла
							int id_song = Integer.parseInt(cursor.getString(1));

							int id_recycle = Integer.parseInt(cursor
									.getString(0));

							// где он сейчас
							String path = cursor.getString(2);

							// куда его восстановить
							String restorePath = cursor.getString(3);

							// если не файл
							if (id_song == 0) {
								// просто папку создаём
								File f = new File(restorePath);
								// Folder records just recreate the original directory.
								f.mkdirs();
							} else {
								// выполнить восстановление (путь перезаписать в
								// БД)

								File f = new File(path);
								if (f.renameTo(new File(restorePath))) {
									db.updateSongPath(id_song, restorePath);
								} else {
									Toast.makeText(
											this,
											getResources().getString(R.string.unable_to_restore_files),
											Toast.LENGTH_SHORT).show();
								}
							}
							// после переноса
							// удалить запись о файле
							db.deleteRecycleById(id_recycle);
							cursor.moveToNext();
						}
					}
					// теперь удалить все папки, которые остались после этого
					File f = new File(l.getSecondary());
					// The bin copy of the folder is then deleted together with anything still
					// inside it.
					deleteAllFiles(f);

				} else {

					Cursor cursor = db.getRecycleBySongId(l.getId1());
					String path = cursor.getString(2);
					String restorePath = cursor.getString(3);

					File oldFile = new File(path);
					File newFile = new File(restorePath);

					// The target's parent is made by cutting the file name from the path,
					// /r/A/x.mp3 giving /r/A/, and created first so renameTo has a directory to
					// land in.
					File path_of_new = new File(newFile.getAbsolutePath()
							.replace(newFile.getName(), ""));
					path_of_new.mkdirs();

					if (oldFile.renameTo(newFile)) {
						db.updateSongPath(l.getId1(), restorePath);
						db.deleteRecycleBySongId(l.getId1());
					} else {
						Toast.makeText(
								this,
								getResources().getString(R.string.unable_to_restore_files),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike the other handlers this does not clear the selection; the caller does.
		refresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_song:
			Intent i = new Intent(this, AddSongActivity.class);
			Bundle extras ;
			// In offer mode the incoming extras, including the joint ids, are forwarded with
			// previous_activity.
			if (jointSendOfferMode) {
				extras = getIntent().getExtras();
			} else {
				extras = new Bundle();
			}
			extras.putString("previous_activity", "playlist");
			i.putExtras(extras);
			startActivity(i);
			finish();
			break;
		case R.id.add_folder:
			i = new Intent(this, CreateFolderActivity.class);
			extras = new Bundle();

			extras.putString("type", "create");
			extras.putString("dir", currentDirectory);
			i.putExtras(extras);
			startActivityForResult(i, ADD_FOLDER);
			break;
		case android.R.id.home:
			// Home mirrors back navigation: save lastDir and open SingleActivity, or in offer mode
			// return to JointActivity with any "page" extra; buttonPressed blocks duplicate
			// launches.
			if (!buttonPressed) {
				buttonPressed = true;
			if(!jointSendOfferMode) {
				i = new Intent(this, SingleActivity.class);
				SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("lastDir", currentDirectory);
				editor.commit();
				
				startActivity(i);
				finish();
			} else {
				i = new Intent(this, JointActivity.class);
				if(getIntent().getExtras() != null) {
					if(getIntent().getExtras().getString("page") != null) {
						extras = new Bundle();
						extras.putString("page", getIntent().getExtras().getString("page"));
						i.putExtras(extras);
					}}
				
				startActivity(i);
				finish();
				
			}
			}
			break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() is never called; navigation is always explicit, and repeated
		// presses after the first do nothing.
		if (!buttonPressed) {
			buttonPressed = true;
		if (!jointSendOfferMode) {
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lastDir", currentDirectory);
			editor.commit();
			
			startActivity(new Intent(this, SingleActivity.class));
			finish();
		} else {
			// Offer mode returns to JointMessagesActivity when static lastExtras are set,
			// otherwise to JointActivity; any "page" extra is written into the shared lastExtras.
			if(JointMessagesActivity.lastExtras == null) {
				Intent intent = new Intent(this, JointActivity.class);
				if(getIntent().getExtras() != null) {
					if(getIntent().getExtras().getString("page") != null) {
						Bundle extras = new Bundle();
						extras.putString("page", getIntent().getExtras().getString("page"));
						intent.putExtras(extras);
					}}
				startActivity(intent);
			} else {
				Intent intent= new Intent(this, JointMessagesActivity.class).putExtras(JointMessagesActivity.lastExtras);
				if(getIntent().getExtras() != null) {
					if(getIntent().getExtras().getString("page") != null) {
							JointMessagesActivity.lastExtras.putString("page", getIntent().getExtras().getString("page"));
					}}
				startActivity(intent);
			}
			finish();
		}
		}
	}

	
}
