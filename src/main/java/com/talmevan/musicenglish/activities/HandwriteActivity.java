/*
 * Lets the user type or edit song lyrics line by line while the song plays, then returns the
 * cleaned text to the caller. Lyrics come from the incoming extras, a picked text file, text
 * copied from a web page, or a server autosearch run on a background task. Each source fills the
 * editor, rebuilds the per-line spans in lines, and highlights the first character of every line.
 * tmpLineNumbersList holds one number per visible line, with -1 for a new line, and the text
 * watcher keeps it in step with inserted and deleted lines. On save it is trimmed along with the
 * text and published to the static lineNumbersList; dontHandleTextChange must be set around every
 * programmatic setText so the watcher ignores it.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talmevan.musicenglish.R;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.helpers.HandwriteLine;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HandwriteActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult; EXIT is
	 * the exit confirmation screen.
	 */
	private final static int LYRICS_FROM_FILE = 1,
							 LYRICS_FROM_GOOGLE = 2,
			   				 EXIT = 3;
	
	/**
	 * Static, so it outlives this activity. It is loaded from the database only while null, and
	 * replaced by the edited list when the user saves.
	 */
	static List<Integer> lineNumbersList = null;
	static HandwriteActivity activity = null;
	/**
	 * Set once autosearch has filled the editor; the text watcher clears it as soon as a line is
	 * added or removed.
	 */
	static boolean autosearchLyricsNotChanged = false;
	/**
	 * Filled from the optional "artist" and "title" response headers of the autosearch request.
	 */
	static String autosearchArtist = "", autosearchTitle = "";
	MediaPlayer mediaPlayer;
	/**
	 * Lyrics passed in for editing. properExit compares the editor against it; when none were
	 * passed it stays null, equals(null) is false, and leaving always asks for confirmation.
	 */
	String lyricsOld = null;
	/**
	 * Working copy with one entry per line of the editor. Only a save publishes it, so cancelling
	 * discards edits to the numbering.
	 */
	List<Integer> tmpLineNumbersList = new ArrayList<Integer>();
	List<HandwriteLine> lines = new ArrayList<HandwriteLine>();
	/**
	 * Set while code calls setText itself, so the watcher does not treat that as a user edit and
	 * shift the line numbers.
	 */
	boolean dontHandleTextChange = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
	      setContentView(R.layout.handwrite);
	      
	      ActionBar actionBar = getActionBar();
	      actionBar.setDisplayHomeAsUpEnabled(true);
	      
	      activity = this;
	      
	      TextView tv_title = (TextView) findViewById(R.id.tv_title);
	      final EditText et_handwrite = (EditText) findViewById(R.id.et_handwrite);
	      Button btn_save = (Button) findViewById(R.id.btn_save),
	    		 btn_cancel = (Button) findViewById(R.id.btn_cancel);

	      // Extras are required here. A null type means the caller passed "lyrics" to edit instead
	      // of asking for a lyrics source.
	      String type = getIntent().getExtras().getString("type");
	      String query = getIntent().getExtras().getString("query");
	      
	      tv_title.setText(query.toUpperCase());
	      
	      // Reads the database only the first time; later instances reuse the list left by the
	      // last save.
	      if (lineNumbersList == null) {
	    	 lineNumbersList = new ArrayList<Integer>();
	    	 if (getIntent().getExtras().getString("id_song") != null) {
	    		 DBAdapter db = DBAdapter.getInstance(this);
	    		 try {
	    			 // Column 4 of each row is parsed as that line's number. A parse or database
	    			 // error is printed and leaves whatever was read so far.
	    			 Cursor cursor = db.getLinesTextBySong(Integer.parseInt(getIntent().getExtras().getString("id_song")));
						if (cursor.moveToFirst())
			    		 do {
			    			 lineNumbersList.add(Integer.parseInt(cursor.getString(4)));
			    		 }
			    		 while (cursor.moveToNext());
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
	    	 }
	      }
	      for (int i : lineNumbersList)
	    	  tmpLineNumbersList.add(i);
	      
	      et_handwrite.addTextChangedListener(new TextWatcher() {

	    	  // Position of the edit's start, taken as the lower end of the selection because
	    	  // getSelectionStart can exceed getSelectionEnd.
	    	  int cursorBefore, cursorAfter;
		      
		      @Override
		      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	  if (!dontHandleTextChange)
		    		  if (et_handwrite.getSelectionStart() > et_handwrite.getSelectionEnd())
		    			  cursorBefore = et_handwrite.getSelectionEnd();
		    		  else
		    			  cursorBefore = et_handwrite.getSelectionStart();
		      }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!dontHandleTextChange)
					if (!et_handwrite.getText().toString().equals(s)) {
						cursorAfter = et_handwrite.getSelectionEnd();
						int i, newLineNumberBefore = 0, newLineNumberAfter = 0;
						
						// Line count from the previous refresh, before this edit is applied.
						int lineCountBefore = lines.size();
						// Finds the first line whose span contains the old cursor. If none does,
						// index 0 is used.
						for (i=0; i<lines.size(); i++) {
							if (lines.get(i).contains(cursorBefore)) {
								newLineNumberBefore = i;
								break;
							}
						}
						// Lines typed at the very start of a line go before it, so that line keeps
						// its number.
						int atLineStart = cursorBefore == lines.get(newLineNumberBefore).getBeginIndex() ? 1 : 0;
						refreshLinesList(et_handwrite.getText().toString());
						int lineCountAfter = lines.size();
						for (i=0; i<lines.size(); i++) {
							if (lines.get(i).contains(cursorAfter)) {
								newLineNumberAfter = i;
								break;
							}
						}
						if (lineCountBefore < lineCountAfter) {
							for (i=(newLineNumberBefore+1-atLineStart); i<=newLineNumberAfter-atLineStart; i++)
								tmpLineNumbersList.add(i, -1);
						} else if (lineCountBefore > lineCountAfter) {
							for (i=0; i<(lineCountBefore-lineCountAfter); i++)
								tmpLineNumbersList.remove(newLineNumberAfter+1);
						}

						// Highlights are redrawn when lines appear or disappear, or when an edit
						// starts at a line's first character, because that character may have
						// changed.
						if (lineCountBefore != lineCountAfter) {
							autosearchLyricsNotChanged = false;
							paintFirstLetter();
						} else {
							for (HandwriteLine line : lines)
								if (cursorBefore == line.getBeginIndex()) {
									paintFirstLetter();
									break;
								}
						}
					}
			}
	      });
	      
	      btn_save.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Polishing calls setText on the editor, so the watcher is muted around it.
					dontHandleTextChange = true;
					// Trims the text and the number list together and publishes the list. Only the
					// text goes back in the result.
					polishStringsAndLineNumbers();
					dontHandleTextChange = false;
					String lyrics = et_handwrite.getText().toString();
					
					Intent i = new Intent();
					Bundle extras = new Bundle();
					extras.putString("lyrics", lyrics);
					i.putExtras(extras);
					setResult(RESULT_OK, i);
					finish();
				}
			});
			
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					properExit();
				}
			});
			
			final Button btn_play = (Button) findViewById(R.id.btn_play);
			
			final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
		    btn_play.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Starting playback also restarts the polling threads, because they exit
					// whenever the player stops.
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						v.setBackgroundResource(R.drawable.play);
					} else {
						mediaPlayer.start();
						v.setBackgroundResource(R.drawable.pause);
						startSeekBarThread(seekbar);
					}
				}
			});
		    
		    seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						// Progress is a percentage of the duration. 100 is not seeked to, because
						// it means the end of the track and is handled below.
						if (progress != 100)
							mediaPlayer.seekTo(mediaPlayer.getDuration() * progress / 100);
						TextView tv_current_time = (TextView) findViewById(R.id.tv_current_time);
						tv_current_time.setText(SingleActivity.msecTimeString(mediaPlayer.getCurrentPosition()));
					}							
					// Reaching 100 resets to the start, paused. The setProgress(0) call re-enters
					// this listener with fromUser false.
					if (progress == 100) {
						btn_play.setBackgroundResource(R.drawable.play);
						mediaPlayer.seekTo(0);
						mediaPlayer.pause();
						seekbar.setProgress(0);
						((TextView) findViewById(R.id.tv_current_time)).setText("0:00");
					}
				}
			});
		    
		    try {
		    	// prepare() is synchronous. A failure is only printed, which leaves mediaPlayer
		    	// unprepared.
		    	mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(getIntent().getExtras().getString("songpath"));
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		    
		    // The "file" and "google" sources open another screen whose result arrives in
		    // onActivityResult; "autosearch" runs a background request. Until a source fills it, the
		    // editor holds one new empty line, also when the source is cancelled.
		    if (type != null) {
		    	tmpLineNumbersList.add(-1);
		    	refreshLinesList("");
			    if (type.equals("file")) {
			    	Intent i = new Intent(this, FilepickerActivity.class);
					Bundle extras = new Bundle();
					extras.putString("type", ".txt");
					i.putExtras(extras);
					startActivityForResult(i, LYRICS_FROM_FILE);
			    } else if (type.equals("google")) {
			    	Intent i = new Intent(this, WebActivity.class);
					Bundle extras = new Bundle();
					extras.putString("query", query);
					i.putExtras(extras);
					startActivityForResult(i, LYRICS_FROM_GOOGLE);
			    } else if (type.equals("autosearch")) {
			    	String artist, title;
					artist = getIntent().getExtras().getString("artist");
					title = getIntent().getExtras().getString("title");
					new AutoSearchLyrics(artist, title).execute();
			    }
		    } else {
		    	lyricsOld = getIntent().getExtras().getString("lyrics");
				if (lyricsOld != null) {
					// Playback was started above, so this click pauses it and shows the play icon.
					btn_play.performClick();
					
					dontHandleTextChange = true;
					et_handwrite.setText(lyricsOld);
					paintFirstLetter();
					dontHandleTextChange = false;
				}
				else
					tmpLineNumbersList.add(-1);
				
				refreshLinesList(et_handwrite.getText().toString());
		    }
		    
	      // Starts the polling threads for the initial playback.
	      startSeekBarThread(seekbar);
	}
    
    /** Counts the number of characters between all the new line characters  
     * in order to split the visible text in lines. Stores the start index
     * and the length of every line in 'lines' list. */
    private void refreshLinesList(String str) {
    	// Example: "ab\n\ncd" gives spans (0,2), (3,0) and (4,2). Lengths exclude the newline. The
    	// final add always runs, so an empty string gives one (0,0) line and lines is never empty.
    	lines.clear();
    	int from = 0, length = 0;
    	for (char c : str.toCharArray()) {
    		length++;
    		if (c == '\n') {
				lines.add(new HandwriteLine(from, length-1));
				from = from + length;
				length = 0;
			}
    	}
		lines.add(new HandwriteLine(from, length));
    }
      
    /** Makes a <font color="yellow"></font> tag around the first
     * symbol of every non-empty line */
    private void paintFirstLetter() {
		// Muted because setText below would otherwise reach the watcher.
		dontHandleTextChange = true;
		EditText et_handwrite = (EditText) findViewById(R.id.et_handwrite);
		if (!et_handwrite.getText().toString().equals("")) {
			// Saved because setText moves the cursor, and restored afterwards.
			int cursorPos = et_handwrite.getSelectionStart();
			
			// The text is HTML-escaped so typed characters are not read as markup. Newlines become
			// <br> and spaces &nbsp; because fromHtml keeps neither raw line breaks nor runs of
			// spaces; its colours are then put on the text as typed.
			String in = TextUtils.htmlEncode(et_handwrite.getText().toString()).replace("\n", "<br>").replace(" ", "&nbsp;");
			in = in.replaceAll(
					"(^(?!<br>)|<br>(?!<br>))(&(?:lt|gt|amp|quot|#39|nbsp);|.)",
					"$1<font color='yellow'>$2</font>");
			SpannableString painted = new SpannableString(et_handwrite.getText().toString());
			TextUtils.copySpansFrom(Html.fromHtml(in), 0, painted.length(), null, painted, 0);
			et_handwrite.setText(painted);
			
			et_handwrite.setSelection(cursorPos);
		}
		dontHandleTextChange = false;
	}
    
    private void startSeekBarThread(final SeekBar seekbar) {
    	// Samples the position every 200 ms as a percentage; for example, 90000 of 180000 ms sets
    	// 50.
    	final Thread playingProgressUpdate = new Thread(new Runnable() {
		    public void run() {
		        // Both threads stop as soon as playback stops, so each call to start() needs a new
		        // call to this method.
		        while (mediaPlayer.isPlaying()) {
		        	seekbar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
		            try
		            {
		            	Thread.sleep(200);
		            }
		            catch (InterruptedException e)
		            {
		            	e.printStackTrace();
		            }
		        }
		    }
		});
    	playingProgressUpdate.start();
    	
		// Updates the time label every 300 ms, posting to the UI thread because views are touched.
		Thread currentTimeUpdate = new Thread() {
			public void run() {
				while (mediaPlayer.isPlaying()) {
	    			try {
	    				runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView tv_current_time = (TextView) findViewById(R.id.tv_current_time);
				    			tv_current_time.setText(SingleActivity.msecTimeString(mediaPlayer.getCurrentPosition()));
							}
						});
	    				Thread.sleep(300);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	    		}
				// Integer division can leave the last sample at 99 when the track ends. Bumping it
				// to 100 triggers the listener's reset to the start.
				if  (seekbar.getProgress() == 99)
					seekbar.setProgress(100);
			};
		};
		currentTimeUpdate.start();
    }
    
    private String restoreLineBreaks(String lyrics) {
    	// Adds a newline where lowercase text runs straight into a capitalised word. Example:
    	// "love youNever" becomes "love you\nNever", with .? backtracking to empty so "Ne"
    	// matches.
    	lyrics = lyrics.replaceAll("(\\p{Ll},?.?:?)\\s*(\\p{Lu}\\p{Ll})", "$1\n$2");
    	return lyrics;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's up arrow leaves the same way as the back key.
        case android.R.id.home:
		    properExit();
            break;
        default:
            break;
        }
        return true;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
		final Button btn_play = (Button) findViewById(R.id.btn_play);
        // Results other than RESULT_OK leave the screen unchanged.
        if (resultCode == RESULT_OK) {
        	if (requestCode == LYRICS_FROM_FILE) {
        		// The list is rebuilt with one -1 for each line read, since file lyrics have no
        		// numbers.
        		tmpLineNumbersList.clear();
        		try {
    				FileInputStream fis = new FileInputStream(data.getExtras().getString("path"));
    				DataInputStream dis = new DataInputStream(fis);
    				BufferedReader br = new BufferedReader(new InputStreamReader(dis));
    				EditText et_handwrite = (EditText) findViewById(R.id.et_handwrite);
    				String line;
    				StringBuilder sb = new StringBuilder();
    				while ((line = br.readLine()) != null)   {
    					// Joins the lines with "\n" between them, so the text has no trailing
    					// newline.
    					if(tmpLineNumbersList.isEmpty())
        					sb.append(line);
        				else
        					sb.append("\n"+line);
    					tmpLineNumbersList.add(-1);
    				}
    				
    				br.close();
    				
    				dontHandleTextChange = true;
    				et_handwrite.setText(sb.toString());
    				refreshLinesList(et_handwrite.getText().toString());
    				paintFirstLetter();
    				dontHandleTextChange = false;
    				
    				// Playback resumes on return from the picker, with polling restarted and the
    				// pause icon shown.
    				mediaPlayer.start();
    				startSeekBarThread(seekbar);
    				btn_play.setBackgroundResource(R.drawable.pause);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        		// Shown even if reading the file failed.
        		Toast.makeText(HandwriteActivity.this, getResources().getString(R.string.press_on_lines), Toast.LENGTH_LONG).show();
        	} else if (requestCode == LYRICS_FROM_GOOGLE) {
        		tmpLineNumbersList.clear();
        		String text = data.getExtras().getString("copied_text");
        		// Restores line breaks before the text is split into lines.
        		text = restoreLineBreaks(text);
        		EditText et_handwrite = (EditText) findViewById(R.id.et_handwrite);
        		
        		List<String> lines = Arrays.asList(text.split("\n"));
        		StringBuilder sb = new StringBuilder();
        		for (String str : lines) {
        			if(tmpLineNumbersList.isEmpty())
        				sb.append(str);
        			else
        				sb.append("\n"+str);
        			tmpLineNumbersList.add(-1);
				}
        		
        		dontHandleTextChange = true;
        		et_handwrite.setText(sb.toString());
        		refreshLinesList(et_handwrite.getText().toString());
				paintFirstLetter();
				dontHandleTextChange = false;
				
				mediaPlayer.start();
				startSeekBarThread(seekbar);
				btn_play.setBackgroundResource(R.drawable.pause);
				
        		Toast.makeText(HandwriteActivity.this, getResources().getString(R.string.press_on_lines), Toast.LENGTH_LONG).show();
        	} else if (requestCode == EXIT)
        		finish();
        	else
        		finish();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only pauses. The polling threads end on their own, and the icon is switched so the next
		// click plays.
		mediaPlayer.pause();
		((Button) findViewById(R.id.btn_play)).setBackgroundResource(R.drawable.play);
	}
	
	@Override
	public void onBackPressed() {
		properExit();
	}
	
	private void properExit() {
		EditText et_handwrite = (EditText) findViewById(R.id.et_handwrite);
	    // Unchanged text leaves at once; changed text first opens a confirmation screen whose OK
	    // result finishes this activity.
	    if (!et_handwrite.getText().toString().equals(lyricsOld)) {
	    	Intent i = new Intent(this, DeleteActivity.class);
            Bundle extras = new Bundle();
            extras.putString("qst", getResources().getString(R.string.are_you_sure_you_want_to_return));
            extras.putString("btn", getResources().getString(R.string.returnn));
            i.putExtras(extras);
            startActivityForResult(i, EXIT);
	    } else
			finish();
	}
	
	/** Collapses subsequent empty lines into one and removes empty ones at the top and bottom */
	private void polishStringsAndLineNumbers() {
		EditText et_handwrite = (EditText) findViewById(R.id.et_handwrite);
		
		String lyrics = et_handwrite.getText().toString();
		
		refreshLinesList(lyrics);
		
		// Drops the second entry of every pair of adjacent empty lines. i-- re-checks the same
		// index, so lengths [3,0,0,0,2] leave entries for [3,0,2].
		for (int i=0; i<lines.size(); i++) {
			HandwriteLine line0 = lines.get(i);
			if (i+1 < lines.size()) {
				HandwriteLine line1 = lines.get(i+1);
				if (line0.getLength() == 0 && line1.getLength() == 0) {
					tmpLineNumbersList.remove(i+1);
					lines.remove(i+1);
					i--;
				}
			}
		}
		
		// Does the same collapse on the text: repeated passes turn any run of newlines into
		// "\n\n", which is at most one empty line.
		while (lyrics.contains("\n\n\n")) {
			lyrics = lyrics.replace("\n\n\n", "\n\n");
		}
		
		// Spans are recomputed from the collapsed text before the edges are checked.
		refreshLinesList(lyrics);
		
		if (lines.isEmpty())
			;
		else {
			// A leading empty line loses its number entry, matching the leading newlines stripped
			// below. The last entry stays, since the editor always holds at least one line.
			if (tmpLineNumbersList.size() > 1 && lines.get(0).getLength() == 0)	
				tmpLineNumbersList.remove(0);
		}
			
		if (lines.isEmpty())
			;
		else {
			// Likewise, a trailing empty line loses the last entry.
			if (tmpLineNumbersList.size() > 1 && lines.get(lines.size()-1).getLength() == 0)
				tmpLineNumbersList.remove(tmpLineNumbersList.size()-1);
		}
		
		// Strips leading and trailing newlines, then any remaining edge whitespace.
		lyrics = lyrics.replaceFirst("^\\n+", "")
					   .replaceFirst("\\n+$", "");

		lyrics = lyrics.replaceAll("^\\s+", "").replaceAll("\\s+$", "");
		// Removes spaces and tabs around each newline but keeps the newline; for example "a  \n
		// b" becomes "a\nb".
		lyrics = lyrics.replaceAll("[^\\S\n]*\n[^\\S\n]*", "\n");
		
		// The caller has already set dontHandleTextChange, so this does not reach the watcher.
		et_handwrite.setText(lyrics);
		// Publishes the working list object itself for the next instance and the caller.
		lineNumbersList = tmpLineNumbersList;
	}
	
	/**
	 * Requests lyrics for the artist and title. The outcome is carried by the lyrics field, not
	 * the return value: null for a failed request, empty for no match, a leading "*" for a JSON
	 * list of candidate songs, and lyrics text otherwise.
	 */
	class AutoSearchLyrics extends AsyncTask<String, String, Boolean> {
    	private ProgressDialog dialog;
    	String artist = null, title = null, lyrics = null;

		AutoSearchLyrics (String artist, String title) {
			this.artist = artist;
			this.title = title;
			dialog = new ProgressDialog(HandwriteActivity.this);
			// Not cancelable, so the user waits until the request ends.
			dialog.setCancelable(false);
		}
    	
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Searching...");
            this.dialog.show();
            // Playback pauses during the search; onPostExecute restarts it in every case.
            mediaPlayer.pause();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (dialog.isShowing())
                dialog.dismiss();
            
            SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
            mediaPlayer.start();
			startSeekBarThread(seekbar);
			((Button) findViewById(R.id.btn_play)).setBackgroundResource(R.drawable.pause);
            
            if (lyrics != null)
            	if (!lyrics.equals("")) {
            		// Plain lyrics fill the editor the same way as the file and web sources.
            		if (!lyrics.startsWith("*")) {
	            		tmpLineNumbersList.clear();
	            		EditText et_handwrite = (EditText) findViewById(R.id.et_handwrite);
	            		
	            		List<String> lines = Arrays.asList(lyrics.split("\n"));
	            		StringBuilder sb = new StringBuilder();
	            		for (String str : lines) {
	            			if(sb.toString().equals(""))
	            				sb.append(str);
	            			else
	            				sb.append("\n"+str);
	            			tmpLineNumbersList.add(-1);
						}
	            		
	            		dontHandleTextChange = true;
	            		et_handwrite.setText(sb.toString());
	            		refreshLinesList(et_handwrite.getText().toString());
	    				paintFirstLetter();
	    				dontHandleTextChange = false;
	    				
	    				// Marks the text as server-provided until the user adds or removes a line.
	    				autosearchLyricsNotChanged = true;
	    				
	            		Toast.makeText(HandwriteActivity.this, getResources().getString(R.string.press_on_lines), Toast.LENGTH_LONG).show();
            		} else {
            			// Strips the "*" marker and hands the song names to ChooseSongActivity
            			// through its static field before starting it.
            			lyrics = lyrics.substring(1);
            			Gson gson = new Gson();
            			
            			ChooseSongActivity.listOfSongs = gson.<List<String>>fromJson(lyrics, new TypeToken<List<String>>() {}.getType());
            			
            			Intent i = new Intent(HandwriteActivity.this, ChooseSongActivity.class);
            			startActivity(i);
            		}
            	}
            	else {
            		// No match: returns "auto_fail" to the caller as an OK result and closes.
            		Intent intent = new Intent();
            		Bundle extras = new Bundle();
            		extras.putString("auto_fail", "true");
            		intent.putExtras(extras);
            		setResult(RESULT_OK, intent);
            		finish();
            	}
            else {
            	// The editor keeps its text and the empty line set up in onCreate.
            	Toast.makeText(HandwriteActivity.this, getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
            }
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// Timeouts come from Authorization.TIMEOUT_PARAMS, so a dead connection ends in the
			// catch and leaves lyrics null.
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
	         // Artist and title pass through MyProfileActivity.normalize before going into the
	         // query string.
	         HttpPost httppost = new HttpPost("http://lyrics-server.example/lyrics_autosearch"
	        		 							+ "?artist=" + MyProfileActivity.normalize(artist)
	        		 							+ "&title=" + MyProfileActivity.normalize(title));
            
            try {
                 // Execute HTTP Post Request
                 HttpResponse response = httpclient.execute(httppost);
                 
                 lyrics = EntityUtils.toString(response.getEntity());
                 // Applies the same edge-whitespace and per-line trimming that the save path uses.
                 lyrics = lyrics.replaceAll("^\\s+", "").replaceAll("\\s+$", "");
                 lyrics = lyrics.replaceAll("[^\\S\n]*\n[^\\S\n]*", "\n");
                 
                 // Both headers are optional; when present they record the names the server
                 // matched.
                 if (response.getHeaders("artist").length != 0)
                	 autosearchArtist = response.getHeaders("artist")[0].getValue();
                 if (response.getHeaders("title").length != 0)
                	 autosearchTitle = response.getHeaders("title")[0].getValue();
                 
            } catch (Exception e) {
            	 e.printStackTrace();
            }
            
            // Always true; onPostExecute ignores the result and checks lyrics instead.
            return true;
		}
    }
	
}
