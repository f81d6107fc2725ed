/*
 * Plays one song from the database and shows its lyric lines with translations in a list, while
 * letting the user record karaoke timings line by line and step through the other songs in the
 * same directory. onCreate loads the song into a MediaPlayer, builds list items from the lyric
 * rows and then switches karaoke on from the stored timings. Two background threads, restarted on
 * every play, move the seek bar, clock and highlighted line while playback lasts. The karaoke
 * fields are shared by the click handlers, those threads and the list adapter. On destroy the
 * timings, the song id and the pause point are saved, and onCreate reads them back when it is
 * started without extras.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevan.musicenglish.R;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.adapters.SingleArrayAdapter;
import com.talmevan.musicenglish.asynctasks.RefreshTranslation;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SingleActivity extends Activity {
	/**
	 * Assigned in onCreate and read by seekKaraokeToCurrentPosition, so it always points at the
	 * most recently created instance.
	 */
	public static SingleActivity singleActivity;
	/**
	 * Request code for the clear-confirmation screen; a RESULT_OK reply makes onActivityResult
	 * wipe all timings.
	 */
	public static final int CLEAR_KARAOKE = 1;
	/**
	 * Static, so it outlives this instance; each song load sets it to false when a non-empty
	 * lyric line has an empty translation, else to true.
	 */
	public static boolean completeTranslation = true;
	public MediaPlayer mediaPlayer;
	public SingleArrayAdapter adapter_lyrics;
	public int songId;
	public String file;
	/**
	 * Set from the "editkaraoke" extra; it forces recording mode even when timings are complete,
	 * hides the action bar and makes Back just finish.
	 */
	public boolean editKaraoke = false;
	public boolean karaokeIsOn = false;
	boolean translationIsOn = true;
	/**
	 * End time in milliseconds of each list item, in list order; the line playing is the first one
	 * whose end time is still ahead of the player position.
	 */
	public List<Integer> karaokeTimeList = new ArrayList<Integer>();
	/**
	 * karaokeLineEditing is the list position currently being timed, or -1 when nothing is left to
	 * record.
	 */
	public int karaokeLinePlaying = 0, karaokeLineEditing = -1;
	/**
	 * Set when the intent carries a "joint" extra; it hides next and previous and pushes the
	 * translation through refreshJointTranslation.
	 */
	public boolean joint = false;
	/**
	 * Lets a completed joint translation be pushed only once from onActivityResult.
	 */
	boolean completeForFirstTime = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single);
		// Set before any helper runs, because seekKaraokeToCurrentPosition reads its fields
		// through this static.
		singleActivity = this;

		final ListView lv_lyrics = (ListView) findViewById(R.id.list_lyrics);
		final ImageButton btn_play = (ImageButton) findViewById(R.id.btn_play);
		final ImageButton btn_next = (ImageButton) findViewById(R.id.btn_next);
		final ImageButton btn_previous = (ImageButton) findViewById(R.id.btn_previous);
		TextView title = (TextView) findViewById(R.id.tv_title);
		final SeekBar seekbar = (SeekBar) findViewById(R.id.seekBar);
		ImageButton btn_switch_karaoke = (ImageButton) findViewById(R.id.btn_switch_karaoke);
		ImageButton btn_switch_translation = (ImageButton) findViewById(R.id.btn_switch_translation);
		Button btn_clear = (Button) findViewById(R.id.btn_clear);
		Button btn_undo = (Button) findViewById(R.id.btn_undo);
		final ImageButton btn_play_while_karaoke = (ImageButton) findViewById(R.id.btn_play_while_karaoke);
		TextView tv_full_time = (TextView) findViewById(R.id.tv_full_time);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		int pausePoint = 0;

		if (getIntent().getExtras() != null) {
			songId = Integer.parseInt(getIntent().getExtras().getString("id"));
			if (getIntent().getExtras().getString("joint") != null)
				joint = true;
		} else {
			// Resume the last played song, skipping it if it was moved to the recycle directory
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// Column 1 is the file path, the same value initializeSong passes to the player. An
			// empty cursor or a path under the recycle directory falls back to the first song that
			// is not recycled.
			songId = settings.getInt("songId", 1);
			pausePoint = settings.getInt("pausePoint", 0);
			DBAdapter db = DBAdapter.getInstance(this);
			Cursor cursor;
			try {
				cursor = db.getSongById(songId);
				if (!cursor.moveToFirst()|| cursor.getString(1).startsWith(GetSome.getRecycleDirectory()))
					songId = db.getFirstNotRecycledSong();
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (savedInstanceState != null) {
			// Restores the first-load translations so initializeLyricsAndTranslation does not
			// append them a second time.
			oldTranslation = savedInstanceState.getStringArrayList("translation");
		}
		
		// initializeSong creates and starts mediaPlayer, so it must run before getDuration is
		// called two lines below.
		title.setText(initializeSong(songId, pausePoint).toUpperCase());
		List<UniversalListItem> list_lyrics = initializeLyricsAndTranslation(songId);
		tv_full_time.setText(msecTimeString(mediaPlayer.getDuration()));
		adapter_lyrics = new SingleArrayAdapter(this,
				R.layout.single_list_item, list_lyrics);
		lv_lyrics.setAdapter(adapter_lyrics);

		// The threads loop only while the player is playing, so they stop on their own when
		// playback stops.
		startSeekBarThread(seekbar);

		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString("editkaraoke") != null) {
			editKaraoke = true;
			karaokeIsOn = true;
			getActionBar().hide();
		}

		if (joint) {
			setTitle(getResources().getString(R.string.joint));
			btn_next.setVisibility(View.INVISIBLE);
			btn_previous.setVisibility(View.INVISIBLE);
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// Counts how often the hint was shown across launches; after three showings it stays
			// hidden.
			int message = settings.getInt("jointMessage", 0);
			if (message < 3) {
				Toast.makeText(this,
						getResources().getString(R.string.fill_translation),
						Toast.LENGTH_LONG).show();
				message++;
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("jointMessage", message);
				editor.apply();
			}
			// Pushes the translation at once and then every 60000 ms on the timer's own thread;
			// onDestroy cancels it.
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						refreshJointTranslation(false);
					}
				}, 0, 60000);
			}
		}

		// Playlist consists of the songs lying directly in the same directory
		DBAdapter db = DBAdapter.getInstance(this);
		final List<Integer> playlist = new ArrayList<Integer>();
		Cursor cursor;
		try {
			cursor = db.getSongById(songId);
			cursor.moveToFirst();
			songPath = cursor.getString(1);
			File f = new File(songPath);
			// Strips the file name to leave the directory with its trailing separator, e.g.
			// "/music/a/song.mp3" becomes "/music/a/".
			songPath = songPath.replace(f.getName(), "");
			cursor.close();
			cursor = db.getSongLikePath(songPath);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// Only songs lying directly in that directory are kept: "/music/a/sub/x.mp3"
					// leaves "sub/x.mp3", which contains "/" and is skipped.
					if (!cursor.getString(1).replace(songPath, "")
							.contains("/")) {
						playlist.add(Integer.parseInt(cursor.getString(0)));
					}
					cursor.moveToNext();
				}
				int current = playlist.indexOf(songId);
				// Dims previous on the first song and next on the last one.
				if (current == 0)
					btn_previous.setAlpha(85);
				if (current == playlist.size() - 1)
					btn_next.setAlpha(85);
			}
			if (!editKaraoke) {
				cursor.close();
				cursor = db.getLinesKaraokeBySong(songId);
				cursor.moveToLast();
				// A non-zero time in column 2 of the last karaoke row means recording reached the
				// final line, so karaoke display starts switched on.
				if (Integer.parseInt(cursor.getString(2)) != 0) {
					btn_switch_karaoke.setImageResource(R.drawable.show_karaoke);
					karaokeIsOn = true;
					Toast.makeText(this,
							getResources().getString(R.string.karaoke_is_on),
							Toast.LENGTH_SHORT).show();
				}
			}
			cursor.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (karaokeIsOn)
			karaokeOn();

		// Shared by the normal and the karaoke-panel play buttons. On start it relaunches the
		// update threads, which exited when playback paused.
		View.OnClickListener listenerPlay = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					btn_play_while_karaoke.setImageResource(R.drawable.play);
					btn_play.setImageResource(R.drawable.play);
				} else {
					mediaPlayer.start();
					btn_play_while_karaoke.setImageResource(R.drawable.pause);
					btn_play.setImageResource(R.drawable.pause);
					startSeekBarThread(seekbar);
				}
			}
		};
		btn_play.setOnClickListener(listenerPlay);
		btn_play_while_karaoke.setOnClickListener(listenerPlay);

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Maps percent to milliseconds, e.g. progress 25 of a 200000 ms song seeks to
					// 50000. 100 is left to the rewind branch below.
					if (progress != 100)
						mediaPlayer.seekTo(mediaPlayer.getDuration() * progress / 100);
					TextView tv_current_time = (TextView) findViewById(R.id.tv_current_time);
					tv_current_time.setText(msecTimeString(mediaPlayer
							.getCurrentPosition()));
					seekKaraokeToCurrentPosition();
				}
				// End of the song reached: rewind and, while recording karaoke, close the last line
				if (progress == 100) {
					btn_play.setImageResource(R.drawable.play);
					btn_play_while_karaoke.setImageResource(R.drawable.play);
					mediaPlayer.seekTo(0);
					mediaPlayer.pause();
					seekbar.setProgress(0);
					karaokeLinePlaying = 0;
					((TextView) findViewById(R.id.tv_current_time))
							.setText("0:00");

					// Reached when the update thread pushes progress to 100 at the end of the
					// song. If every line but the last has a time and the last is still the active
					// target, the song duration becomes that line's end time.
					if (!fromUser) {
						UniversalListItem item = adapter_lyrics
								.getItem(adapter_lyrics.getCount() - 1);
						if (karaokeTimeList.size() == adapter_lyrics.getCount() - 1
								&& item.getImage1() == R.drawable.karaoke_unchecked2) {
							karaokeLineEditing = -1;
							item.setData(Integer.toString(mediaPlayer.getDuration()));
							karaokeTimeList.add(Integer.parseInt(item
									.getData()));
							item.setImage1(R.drawable.karaoke_checked);
							// When opened from the add-song flow the screen just closes. Otherwise
							// the timings are saved and the song reopens with its extras, so it
							// starts in normal playback.
							if (getIntent().getExtras() != null
									&& getIntent().getExtras().getString(
											"from_addsong") != null) {
								finish();
							} else {
								Intent i = new Intent(SingleActivity.this,
										SingleActivity.class);
								Bundle extras = new Bundle();
								extras.putString("id", Integer.toString(songId));
								i.putExtras(getIntent());
								i.putExtras(extras);
								saveKaraoke();
								finish();
								startActivity(i);
							}
						}
					}

					lv_lyrics.smoothScrollToPosition(0);
					adapter_lyrics.notifyDataSetChanged();
				}
			}
		});

		btn_switch_karaoke.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (karaokeIsOn) {
					karaokeOff();
					((ImageButton) v).setImageResource(R.drawable.hide_karaoke);
					karaokeIsOn = false;
					Toast.makeText(
							SingleActivity.this,
							getResources().getString(R.string.karaoke_is_off),
							Toast.LENGTH_SHORT).show();
				} else {
					karaokeOn();
					((ImageButton) v).setImageResource(R.drawable.show_karaoke);
					karaokeIsOn = true;
					Toast.makeText(
							SingleActivity.this,
							getResources().getString(R.string.karaoke_is_on),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The translation switch is disabled here, so its listener does not fire unless something
		// enables the button.
		btn_switch_translation.setEnabled(false);
		btn_switch_translation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (translationIsOn) {
					translationOff();
					((ImageButton) v)
							.setImageResource(R.drawable.hide_translation);
					translationIsOn = false;
					Toast.makeText(
							SingleActivity.this,
							getResources().getString(
									R.string.translation_is_off),
							Toast.LENGTH_SHORT).show();
				} else {
					translationOn();
					((ImageButton) v)
							.setImageResource(R.drawable.shot_translation);
					translationIsOn = true;
					Toast.makeText(
							SingleActivity.this,
							getResources().getString(
									R.string.translation_is_on),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int current = playlist.indexOf(songId);
				int id = -1;
				// On the last song id stays -1 and the click does nothing; the equality check also
				// ignores a neighbour with the same id.
				if (current != playlist.size() - 1) {
					id = playlist.get(current + 1);
				}
				if (id != playlist.get(current) && id != -1) {
					Intent i = new Intent(v.getContext(), SingleActivity.class);
					Bundle extras = new Bundle();
					extras.putString("id", Integer.toString(id));
					i.putExtras(extras);
					startActivity(i);
					finish();
				}
			}
		});
		btn_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int current = playlist.indexOf(songId);
				int id = -1;
				// Mirror of next: on the first song the click does nothing.
				if (current != 0) {
					id = playlist.get(current - 1);
				}
				if (id != playlist.get(current) && id != -1) {
					Intent i = new Intent(v.getContext(), SingleActivity.class);
					Bundle extras = new Bundle();
					extras.putString("id", Integer.toString(id));
					i.putExtras(extras);
					startActivity(i);
					finish();
				}
			}
		});

		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing happens only after DeleteActivity returns RESULT_OK under request code
				// CLEAR_KARAOKE.
				Intent i = new Intent(SingleActivity.this, DeleteActivity.class);
				Bundle extras = new Bundle();
				extras.putString("qst", getResources().getString(
						R.string.do_you_really_want_to_clear));
				extras.putString("btn", getResources()
						.getString(R.string.clear));
				i.putExtras(extras);
				startActivityForResult(i, CLEAR_KARAOKE);
			}
		});

		btn_undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Undo steps back one timed line. -1 means every line was timed, so editing is set
				// past the end and the last line gets undone. Otherwise the current target loses
				// its live time and its active marker.
				if (karaokeLineEditing == -1)
					karaokeLineEditing = adapter_lyrics.getCount();
				else {
					adapter_lyrics.getItem(karaokeLineEditing).setData("");
					adapter_lyrics.getItem(karaokeLineEditing).setImage1(
							R.drawable.karaoke_unchecked);
				}
				if (karaokeLineEditing == 1) {
					btn_undo.setEnabled(false);
					btn_undo.setTextColor(0xFF4E4F4F);
					lv_lyrics.smoothScrollToPosition(0);
					mediaPlayer.seekTo(0);
				} else {
					lv_lyrics
							.smoothScrollToPosition(singleActivity.karaokeLineEditing - 1);
					// Seeks to the end time of the line before the one being redone, which is that
					// line's start. E.g. with editing at 3, the player seeks to item 1's time and
					// item 2 becomes the target.
					mediaPlayer.seekTo(Integer.parseInt(adapter_lyrics.getItem(
							karaokeLineEditing - 2).getData()));
				}
				adapter_lyrics.getItem(karaokeLineEditing - 1).setData("");
				// Called with an int, so this is List.remove(int) and removes by position, not by
				// value.
				karaokeTimeList.remove(karaokeLineEditing - 1);
				adapter_lyrics.getItem(karaokeLineEditing - 1).setImage1(
						R.drawable.karaoke_unchecked2);
				karaokeLineEditing--;
				karaokeLinePlaying--;
				DBAdapter db = DBAdapter.getInstance(SingleActivity.this);
				try {
					// Zeroes the stored timing of the line that is now being re-recorded.
					db.updateLineKaraoke(adapter_lyrics.getItem(
							karaokeLineEditing).getId1(), 0, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				adapter_lyrics.notifyDataSetChanged();
			}
		});
	}

	public void seekKaraokeToCurrentPosition() {
		for (int i = 0; i < singleActivity.karaokeTimeList.size(); i++) {
			if (singleActivity.mediaPlayer.getCurrentPosition() < singleActivity.karaokeTimeList
					.get(i)) {
				singleActivity.karaokeLinePlaying = i;
				singleActivity.adapter_lyrics.notifyDataSetChanged();
				break;
			}
		}
		if (!singleActivity.karaokeTimeList.isEmpty()) {
			ListView lv_lyrics = (ListView) findViewById(R.id.list_lyrics);
			lv_lyrics.smoothScrollToPosition(singleActivity.karaokeLinePlaying);
		}
	}

	/**
	 * translationOn and translationOff set the second image field of every item to 1 or 0 and
	 * redraw. Recording mode turns it off, and the recording panel's close button turns it back
	 * on.
	 */
	private void translationOn() {
		for (int i = 0; i < adapter_lyrics.getCount(); i++) {
			adapter_lyrics.getItem(i).setImage2(1);
		}
		adapter_lyrics.notifyDataSetChanged();
	}

	private void translationOff() {
		for (int i = 0; i < adapter_lyrics.getCount(); i++) {
			adapter_lyrics.getItem(i).setImage2(0);
		}
		adapter_lyrics.notifyDataSetChanged();
	}

	public void karaokeOn() {
		DBAdapter db = DBAdapter.getInstance(this);
		Cursor cursor;
		try {
			cursor = db.getLinesKaraokeBySong(songId);
			cursor.moveToLast();
			// A zero time on the last row means the recording never reached the end, so recording
			// mode resumes. editKaraoke forces recording even over complete timings.
			if (Integer.parseInt(cursor.getString(2)) == 0 || editKaraoke) {
				Toast.makeText(this,
						getResources().getString(R.string.press_the_target),
						Toast.LENGTH_LONG).show();
				karaokeFilledPartly(cursor);
			} else {
				karaokeFilledFully(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows with an empty column 3 are skipped, just as rows with empty text get no list item, so
	 * each time lines up with its list position. Afterwards the current position picks the playing
	 * line.
	 */
	private void karaokeFilledFully(Cursor cursor) {
		karaokeTimeList.clear();
		cursor.moveToFirst();
		do {
			if (!cursor.getString(3).equals(""))
				karaokeTimeList.add(Integer.parseInt(cursor.getString(2)));
		} while (cursor.moveToNext());

		for (int i = 0; i < karaokeTimeList.size(); i++) {
			if (mediaPlayer.getCurrentPosition() < karaokeTimeList.get(i)) {
				karaokeLinePlaying = i;
				ListView lv_lyrics = (ListView) findViewById(R.id.list_lyrics);
				lv_lyrics.smoothScrollToPosition(karaokeLinePlaying);
				adapter_lyrics.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Opens the recording panel in place of the normal controls and restores the timings already
	 * stored.
	 */
	private void karaokeFilledPartly(Cursor cursor) {
		Button btn_undo = (Button) findViewById(R.id.btn_undo);
		LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_karaoke_panel);
		LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_control_panel);
		ll1.setVisibility(View.VISIBLE);
		ll2.setVisibility(View.GONE);
		cursor.moveToFirst();

		// Restore the lines that already have a karaoke time
		int i = 0;
		while (Integer.parseInt(cursor.getString(2)) != 0
				|| cursor.getString(3).equals("")) {
			if (!cursor.getString(3).equals("")) {
				adapter_lyrics.getItem(i).setData(cursor.getString(2));
				karaokeTimeList.add(Integer.parseInt(adapter_lyrics.getItem(i)
						.getData()));
				adapter_lyrics.getItem(i).setImage1(R.drawable.karaoke_checked);
				i++;
			}
			cursor.moveToNext();
			if (cursor.isAfterLast())
				break;
		}

		karaokeLineEditing = i;
		if (karaokeLineEditing != 0) {
			btn_undo.setEnabled(true);
			btn_undo.setTextColor(0xFFFFFFFF);
		}
		// If no line has a time yet, recording starts at 0. If the walk stopped early, playback
		// resumes at the last recorded end time. If every row was consumed there is no seek.
		if (karaokeTimeList.isEmpty()) {
			mediaPlayer.seekTo(0);
		} else if (!cursor.isAfterLast()) {
			mediaPlayer.seekTo(karaokeTimeList.get(karaokeTimeList.size() - 1));
		}

		// Untimed lines get the unchecked icon and the target shows the live position. With no
		// lines left, -1 tells the update thread there is nothing to record.
		if (i < adapter_lyrics.getCount()) {
			for (int j = i; j < adapter_lyrics.getCount(); j++) {
				adapter_lyrics.getItem(j).setImage1(
						R.drawable.karaoke_unchecked);
			}
			adapter_lyrics.getItem(i).setData(
					Integer.toString(mediaPlayer.getCurrentPosition()));
		} else {
			karaokeLineEditing = -1;
		}

		adapter_lyrics.notifyDataSetChanged();

		// This button leaves recording mode. It restores the edit or translate icon depending on
		// whether a translation exists, then saves, which also clears the in-memory times and sets
		// karaokeIsOn to false.
		final ImageButton btn_karaoke_switch = (ImageButton) findViewById(R.id.btn_switch_karaoke2);
		if (editKaraoke)
			btn_karaoke_switch.setVisibility(View.GONE);
		btn_karaoke_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_karaoke_panel);
				((LinearLayout) findViewById(R.id.ll_control_panel))
						.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.GONE);
				for (int i = 0; i < adapter_lyrics.getCount(); i++) {
					UniversalListItem item = adapter_lyrics.getItem(i);
					item.setData("");
					if (!item.getSecondary().equals(""))
						item.setImage1(R.drawable.edit);
					else
						item.setImage1(R.drawable.translate);
				}
				((ImageButton) findViewById(R.id.btn_switch_karaoke))
						.setImageResource(R.drawable.hide_karaoke);
				saveKaraoke();
				translationOn();
				Log.d("OLOLO", "1");
				adapter_lyrics.notifyDataSetChanged();
			}
		});
		if (translationIsOn)
			translationOff();
	}

	/**
	 * Only redraws; the caller's karaokeIsOn flag decides what the update thread and adapter do
	 * next.
	 */
	private void karaokeOff() {
		adapter_lyrics.notifyDataSetChanged();
	}

	/**
	 * Zeroes every line's stored timing and resets the items, the counters and the player
	 * position.
	 */
	private void clearKaraoke() {
		DBAdapter db = DBAdapter.getInstance(this);
		try {
			for (int i = 0; i < adapter_lyrics.getCount(); i++) {
				UniversalListItem item = adapter_lyrics.getItem(i);
				db.updateLineKaraoke(item.getId1(), 0, 0);
				item.setImage1(R.drawable.karaoke_unchecked);
				item.setData("");
				mediaPlayer.seekTo(0);
				karaokeLineEditing = 0;
				karaokeLinePlaying = 0;
				karaokeTimeList.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores each timed line with its end time and the previous line's end as its start. E.g.
	 * times [4000, 9000] store (4000, 0) and (9000, 4000). The finally block turns karaoke off and
	 * empties the list even if a write fails.
	 */
	public void saveKaraoke() {
		DBAdapter db = DBAdapter.getInstance(this);
		try {
			int lastTime = 0;
			for (int i = 0; i < adapter_lyrics.getCount(); i++) {
				UniversalListItem item = adapter_lyrics.getItem(i);
				if (i < karaokeTimeList.size()) {
					db.updateLineKaraoke(item.getId1(),
							karaokeTimeList.get(i), lastTime);
					lastTime = karaokeTimeList.get(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			karaokeIsOn = false;
			karaokeLineEditing = -1;
			karaokeLinePlaying = 0;
			karaokeTimeList.clear();
		}
	}

	/**
	 * Returns "column 3 - column 2" as the title, or null if loading throws. The player is
	 * prepared synchronously, seeked to pausePoint and started.
	 */
	private String initializeSong(int id, int pausePoint) {
		String title = null;
		DBAdapter db = DBAdapter.getInstance(this);
		Cursor cursor;
		try {
			cursor = db.getSongById(id);
			cursor.moveToFirst();
			title = cursor.getString(3) + " - " + cursor.getString(2);
			mediaPlayer = new MediaPlayer();

			file = cursor.getString(1);
			mediaPlayer.setDataSource(file);
			mediaPlayer.prepare();

			mediaPlayer.seekTo(pausePoint);

			// Fade the volume in when resuming from the middle of the song
			if (mediaPlayer.getCurrentPosition() != 0) {
				Thread volumeOn = new Thread(new Runnable() {
					float volume = 0;

					@Override
					public void run() {
						while (volume <= 1) {
							mediaPlayer.setVolume(volume, volume);
							volume += 0.02f;
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				volumeOn.start();
			}

			cursor.close();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title;
	}

	/**
	 * Translations as first loaded; filled only while empty and carried across recreation through
	 * the saved instance state.
	 */
	ArrayList<String> oldTranslation = new ArrayList<String>();
	/**
	 * Column 2 is the line text, column 3 the translation and column 0 the line id. Lines with a
	 * translation get the edit icon, and the others get the translate icon.
	 */
	private List<UniversalListItem> initializeLyricsAndTranslation(int id) {
		List<UniversalListItem> list = new ArrayList<UniversalListItem>();

		DBAdapter db = DBAdapter.getInstance(this);
		Cursor cursor;
		try {
			cursor = db.getLinesTextBySong(id);
			cursor.moveToFirst();
			boolean alreadyTranslated = false;
			if(!oldTranslation.isEmpty()) alreadyTranslated = true;
			completeTranslation = true;
			do {
				if (!cursor.getString(2).equals("")) {
					int button;
					if (!cursor.getString(3).equals("")) {
						button = R.drawable.edit;
					} else {
						button = R.drawable.translate;
					}
					list.add(new UniversalListItem(cursor.getString(2), cursor
							.getString(3), button, 1));
					if(!alreadyTranslated)
						oldTranslation.add(cursor.getString(3));
					list.get(list.size() - 1).setId1(
							Integer.parseInt(cursor.getString(0)));
					if (cursor.getString(3).equals("")
							&& !cursor.getString(2).equals("")) {
						completeTranslation = false;
					}
				} else {
					// An empty line is kept as a trailing line break of the previous item
					if (!list.isEmpty())
						list.get(list.size() - 1).setPrimary(
								list.get(list.size() - 1).getPrimary() + "\n");
				}
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Starts two threads that end when playback stops. The first sets integer percent progress
	 * each second, e.g. 61000 of 183000 ms gives 33.
	 */
	private void startSeekBarThread(final SeekBar seekbar) {
		Thread playingProgressUpdate = new Thread(new Runnable() {
			@Override
			public void run() {
				while (mediaPlayer.isPlaying()) {
					seekbar.setProgress(mediaPlayer.getCurrentPosition() * 100
							/ mediaPlayer.getDuration());

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		playingProgressUpdate.start();

		Thread karaokeUpdate = new Thread() {
			TextView tv_current_time = (TextView) findViewById(R.id.tv_current_time);

			@Override
			public void run() {
				while (mediaPlayer.isPlaying()) {
					try {
						// UI work is posted to the main thread every 500 ms.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String previousTime = tv_current_time.getText()
										.toString();
								tv_current_time.setText(msecTimeString(mediaPlayer
										.getCurrentPosition()));

								if (karaokeIsOn) {
									// The live time of the line being recorded is refreshed only
									// when the displayed second changes, which limits redraws.
									if (karaokeLineEditing != -1
											&& !previousTime
													.equals(tv_current_time
															.getText()
															.toString())) {
										adapter_lyrics.getItem(
												karaokeLineEditing).setData(
												Integer.toString(mediaPlayer
														.getCurrentPosition()));
										adapter_lyrics
												.notifyDataSetChanged();
									}
									// Advance the highlighted line past every passed time point
									if (karaokeLinePlaying < karaokeTimeList
											.size()) {
										// Where -1 appears, it is mapped to the last timed line
										// before indexing.
										if (karaokeLinePlaying == -1)
											karaokeLinePlaying = karaokeTimeList
													.size() - 1;
										int timePoint = karaokeTimeList
												.get(karaokeLinePlaying);
										while (timePoint <= mediaPlayer
												.getCurrentPosition()) {
											karaokeLinePlaying++;
											ListView lv_lyrics = (ListView) findViewById(R.id.list_lyrics);
											lv_lyrics
													.smoothScrollToPosition(karaokeLinePlaying + 1);
											if (lv_lyrics
													.getFirstVisiblePosition() < karaokeLinePlaying
													&& karaokeLinePlaying != karaokeTimeList
															.size() - 1) {
												lv_lyrics
														.smoothScrollToPosition(karaokeLinePlaying + 1);
											} else if (lv_lyrics
													.getFirstVisiblePosition() > karaokeLinePlaying
													&& karaokeLinePlaying != 0) {
												lv_lyrics
														.smoothScrollToPosition(karaokeLinePlaying - 1);
											}

											adapter_lyrics
													.notifyDataSetChanged();

											// Stops once every time has been passed, so get is
											// never called past the end of the list.
											if (karaokeLinePlaying == karaokeTimeList
													.size())
												break;
											timePoint = karaokeTimeList
													.get(karaokeLinePlaying);
										}
									}
								}
							}
						});
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Integer percent can stop at 99 at the end of the song. Pushing 100 triggers the
				// listener's end-of-song branch with fromUser false.
				if (seekbar.getProgress() == 99)
					seekbar.setProgress(100);
			}
		};
		karaokeUpdate.start();
	}

	/**
	 * Directory of the current song with its trailing separator, set in onCreate; show_list drops
	 * the last character.
	 */
	String songPath;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In joint mode no menu is inflated.
		if (!joint)
			getMenuInflater().inflate(R.menu.single_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (joint) {
				Intent intent = new Intent(this, JointOffersActivity.class);
				// Returns to the joint-offers screen with the static extras it last kept.
				intent.putExtras(JointOffersActivity.lastExtras);
				startActivity(intent);
				finish();
			} else {
				Intent i = new Intent(this, StartActivity.class);
				startActivity(i);
				finish();
			}
			break;
		case R.id.add_song:
			Intent i = new Intent(this, AddSongActivity.class);
			Bundle extras = new Bundle();
			extras.putString("previous_activity", "single");
			i.putExtras(extras);
			startActivity(i);
			finish();
			break;
		case R.id.edit_song:
			i = new Intent(this, AddSongActivity.class);
			extras = new Bundle();
			extras.putString("id_song", Integer.toString(songId));
			extras.putString("previous_activity", "single");
			i.putExtras(extras);
			startActivity(i);
			finish();
			break;
		case R.id.show_list:
			i = new Intent(this, PlaylistActivity.class);
			extras = new Bundle();
			extras.putString("directory",
					songPath.substring(0, songPath.length() - 1));
			i.putExtras(extras);
			startActivity(i);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (editKaraoke) {
			finish();
		} else {
			if (joint) {
				Intent intent = new Intent(this, JointOffersActivity.class);
				intent.putExtras(JointOffersActivity.lastExtras);
				startActivity(intent);
				finish();
			} else {
				if (getIntent().getExtras() != null
						&& getIntent().getExtras().getString("from_playlist") != null)
					startActivity(new Intent(this, PlaylistActivity.class));
				else
					startActivity(new Intent(this, StartActivity.class));
				finish();
			}
		}
	}

	/**
	 * Persists everything on teardown. It saves timings, pushes a joint translation with onlySave
	 * set, then commits the song id and position that onCreate resumes when started without
	 * extras.
	 */
	private void saveState() {
		saveKaraoke();
		if (joint) {
			refreshJointTranslation(true);
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("songId", songId);
		editor.putInt("pausePoint", mediaPlayer.getCurrentPosition());
		editor.commit();
	}

	/**
	 * Formats whole seconds as m:ss without hours, e.g. 65432 gives "1:05" and 3725000 gives
	 * "62:05".
	 */
	public static String msecTimeString(int msec) {
		int s = msec / 1000;
		int min = s / 60;
		int sec = s % 60;
		String time;
		if (sec <= 9)
			time = min + ":0" + sec;
		else
			time = min + ":" + sec;
		return time;
	}

	/**
	 * Created only in joint mode, which is why onDestroy cancels it only then.
	 */
	Timer timer;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is paused before saveState reads its current position as the pause point.
		mediaPlayer.pause();
		if (joint)
			timer.cancel();
		saveState();
		// reset frees the decoder; unlike release it leaves the player answering the update
		// threads, which may still ask it once before they end.
		mediaPlayer.reset();
	}

	/**
	 * Reads the "host" and "idoffer" extras, and any exception, such as a missing extra, is only
	 * printed. Runs on the timer thread as well as the main thread.
	 */
	private void refreshJointTranslation(boolean onlySave) {
		try {
			boolean host = Boolean.parseBoolean(getIntent().getExtras()
					.getString("host"));
			long idOffer = Long
					.parseLong(getIntent().getExtras().getString("idoffer"));
			List<String> translation = new ArrayList<String>();
			for (int i = 0; i < adapter_lyrics.getCount(); i++) {
				translation.add(adapter_lyrics.getItem(i).getSecondary());
				// An item ending in "\n" stood for a blank row, so an empty entry follows it. E.g.
				// items "a\n", "b" with translations X and Y send [X, "", Y].
				if (adapter_lyrics.getItem(i).getPrimary().endsWith("\n"))
					translation.add("");
			}
			RefreshTranslation task = new RefreshTranslation(idOffer, host,
					translation, this, onlySave, false);
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case CLEAR_KARAOKE:
				// After confirmation the timings are wiped and playback restarts from the top,
				// with fresh update threads.
				clearKaraoke();
				((Button) findViewById(R.id.btn_undo)).setEnabled(false);
				((Button) findViewById(R.id.btn_undo)).setTextColor(0xFF4E4F4F);
				SeekBar seekbar = (SeekBar) findViewById(R.id.seekBar);
				ImageButton btn_play_while_karaoke = (ImageButton) findViewById(R.id.btn_play_while_karaoke);
				mediaPlayer.start();
				btn_play_while_karaoke.setImageResource(R.drawable.pause);
				startSeekBarThread(seekbar);
				adapter_lyrics.notifyDataSetChanged();
				ListView lv_lyrics = (ListView) findViewById(R.id.list_lyrics);
				lv_lyrics.smoothScrollToPosition(0);
				break;
			case 2:
				adapter_lyrics.notifyDataSetChanged();
				break;
			case 3:
				int lastIndex = Integer.parseInt(data.getExtras().getString(
						"position"));
				lv_lyrics = (ListView) findViewById(R.id.list_lyrics);
				// Scrolls to the line after the returned position, or to the last line when that
				// position is already the last.
				if (adapter_lyrics.getCount() != lastIndex + 1)
					lv_lyrics.smoothScrollToPosition(lastIndex + 1);
				else
					lv_lyrics.smoothScrollToPosition(adapter_lyrics.getCount() - 1);
				// The first time the translation is complete in joint mode, it is saved once.
				if(completeTranslation && joint && completeForFirstTime){
					completeForFirstTime = false;
					refreshJointTranslation(true);	
				}
				break;
			}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws only when the list has items, showing any item changes made while paused.
		if (!adapter_lyrics.isEmpty())
			adapter_lyrics.notifyDataSetChanged();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the first-load translations so the next onCreate reuses them instead of reloading.
		outState.putStringArrayList("translation", oldTranslation);
	}
}
