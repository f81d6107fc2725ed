/*
 * Binds the lyric lines of the song screen: each line's karaoke start and stop times, its playing
 * or editing highlight, and optional translation rows. It works directly on the static
 * SingleActivity.singleActivity, reading and changing its mediaPlayer, karaokeTimeList,
 * karaokeLineEditing, karaokeLinePlaying and karaokeIsOn. Tapping a row seeks playback to that
 * line's start. The row button opens the karaoke editor, or records the current playback position
 * as the stop time of the line being timed and moves to the next line, or opens the translation
 * screen. Each item's data holds its stop time in milliseconds as a decimal string, or "" while
 * untimed.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevan.musicenglish.activities.EditKaraokeActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.activities.SingleActivity;
import com.talmevan.musicenglish.activities.TranslateActivity;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.List;

public class SingleArrayAdapter extends ArrayAdapter<UniversalListItem> {

	private Context c;
	private int id;
	private List<UniversalListItem> items;
	private SingleActivity singleActivity;
	/**
	 * The first row with a non-empty secondary text enables the translation switch button, and
	 * this flag keeps that from repeating on later binds.
	 */
	boolean noTranslation = true;

	public SingleArrayAdapter(Context context, int textViewResourceId, List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
		// Captured once, so SingleActivity must already exist when the adapter is built.
		singleActivity = SingleActivity.singleActivity;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);				
		}

		final UniversalListItem o = items.get(position);
		if (o != null) {
			final TextView tv1 = (TextView) v.findViewById(R.id.tv_primary);
			TextView tv2 = (TextView) v.findViewById(R.id.tv_secondary);
			// A trailing "\n" gives the divider opaque white and is stripped from the text; other
			// lines get a faint divider at about 10% alpha.
			if(o.getPrimary().endsWith("\n")){
				View myView = v.findViewById(R.id.horizontal_divider);
				myView.setBackgroundColor(0xFFFFFFFF);
			    tv1.setText(o.getPrimary().substring(0, o.getPrimary().length()-1));
			} else {
				View myView = v.findViewById(R.id.horizontal_divider);
				myView.setBackgroundColor(0x19FFFFFF);
				tv1.setText(o.getPrimary());
			}
			v.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// If playback is stopped, the play button's own handler is triggered first.
	            	if(!singleActivity.mediaPlayer.isPlaying()){
					SingleActivity.singleActivity.findViewById(R.id.btn_play).callOnClick();
	            	}
	            	// karaokeTimeList holds stop times, and row n starts where row n-1 stopped.
	            	// With [4000, 9000, 15000], tapping row 3 passes the size check (3 >= 3) and
	            	// seeks to get(2) = 15000; an untimed row does not seek.
	            	if(position != 0){
	            		if(singleActivity.karaokeTimeList.size() >= position){
	            			singleActivity.mediaPlayer.seekTo(singleActivity.karaokeTimeList.get(position-1));
	            			singleActivity.seekKaraokeToCurrentPosition();
	            		}
	            	} else {
	            		// Row 0 seeks to the start only once at least one line has been timed.
	            		if(!singleActivity.karaokeTimeList.isEmpty()){
	            			singleActivity.mediaPlayer.seekTo(0);
	            			singleActivity.seekKaraokeToCurrentPosition();
	            		}
	            	}
        			SeekBar seekbar = (SeekBar) SingleActivity.singleActivity.findViewById(R.id.seekBar);
        			// Progress is an integer percentage: 30000 ms of 120000 ms gives 30000 * 100 /
        			// 120000 = 25.
        			seekbar.setProgress(singleActivity.mediaPlayer.getCurrentPosition()*100/singleActivity.mediaPlayer.getDuration());
        			final TextView tv_current_time = (TextView) SingleActivity.singleActivity.findViewById(R.id.tv_current_time);
        			tv_current_time.setText(SingleActivity.msecTimeString(singleActivity.mediaPlayer.getCurrentPosition()));	            	
	            }
	        });
			// Rows carrying the edit or translate icon take no part in timing, so their time
			// fields are cleared.
			if((o.getImage1() != R.drawable.edit) && (o.getImage1() != R.drawable.translate)){
				final TextView tv_start = (TextView) v.findViewById(R.id.tv_karaoke_start_time);
				final TextView tv_stop = (TextView) v.findViewById(R.id.tv_karaoke_stop_time);
				// A row's start time is the previous row's stop time. It is shown only if that row
				// is timed and this row is not plain karaoke_unchecked.
				if(position == 0)
			    	tv_start.setText("0:00");
				else if(!(items.get(position-1).getData().equals("")) && (o.getImage1() != R.drawable.karaoke_unchecked))
					tv_start.setText(SingleActivity.msecTimeString(Integer.parseInt(items.get(position-1).getData())));
				else    tv_start.setText("");
			    if(!(o.getData().equals("")))
			        tv_stop.setText(SingleActivity.msecTimeString(Integer.parseInt(o.getData())));
			    else    tv_stop.setText("");
			    // The stop time of the line being timed is white, and the others are grey.
			    if(position == singleActivity.karaokeLineEditing)
			    	tv_stop.setTextColor(Color.WHITE);
			    else    tv_stop.setTextColor(0xffbbbbbb);
			} else {
				final TextView tv_start = (TextView) v.findViewById(R.id.tv_karaoke_start_time);
				final TextView tv_stop = (TextView) v.findViewById(R.id.tv_karaoke_stop_time);
		    	tv_start.setText("");
				tv_stop.setText("");
			}
			if(singleActivity.karaokeIsOn){
				// While karaoke is on, the playing line is orange and the others are white.
				if(singleActivity.karaokeLinePlaying == position)
					tv1.setTextColor(0xffffBB33);
				else tv1.setTextColor(Color.WHITE);
			} else tv1.setTextColor(Color.WHITE);

			if(o.getImage1() != 0){
				final ImageButton row_button = (ImageButton) v.findViewById(R.id.btn_first);
				row_button.setImageResource(o.getImage1());
				// Timing buttons start disabled; only already-timed lines and the line being timed
				// are enabled below.
				if((o.getImage1() != R.drawable.edit) && (o.getImage1() != R.drawable.translate)){
					row_button.setEnabled(false);
					// This mutates the item, so the row being timed keeps the unchecked2 icon on
					// later binds too.
					if(singleActivity.karaokeLineEditing == position)
						o.setImage1(R.drawable.karaoke_unchecked2);
					if(o.getImage1() == R.drawable.karaoke_checked){
						row_button.setEnabled(true);
						// Timed lines are dimmed unless they are the one playing.
						if(singleActivity.karaokeLinePlaying != position)
							tv1.setTextColor(0xffbbbbbb);
						row_button.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// The button disables itself on the first tap so a second tap
								// before the editor opens does nothing. It pauses playback, resets
								// both play icons and opens the editor with request code 2.
								if(v.isEnabled()){
									v.setEnabled(false);
									singleActivity.mediaPlayer.pause();
	        				    	ImageButton btn_play = (ImageButton) SingleActivity.singleActivity.findViewById(R.id.btn_play);
	        					   	btn_play.setImageResource(R.drawable.play);
	        					   	ImageButton btn_play_while_karaoke = (ImageButton) SingleActivity.singleActivity.findViewById(R.id.btn_play_while_karaoke);
	   	        					btn_play_while_karaoke.setImageResource(R.drawable.play);
	   	        					Intent i = new Intent(v.getContext(), EditKaraokeActivity.class);
	   	        					Bundle extras = new Bundle();
	   	        					extras.putString("position", Integer.toString(position));
	   	        					i.putExtras(extras);
	   	        					SingleActivity.singleActivity.startActivityForResult(i, 2);
								}
							}});
					} else if(o.getImage1() == R.drawable.karaoke_unchecked2){
						row_button.setEnabled(true);
						row_button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(v.isEnabled()){
								v.setEnabled(false);
									// A stop time must come after the previous line's stop. If the
									// previous line stopped at 9000 and playback is at 8500, only
									// a toast appears and nothing is stored.
									if(position != 0 && (singleActivity.mediaPlayer.getCurrentPosition() <= Integer.parseInt(getItem(position-1).getData()))){
										Toast.makeText(v.getContext(), v.getResources().getString(R.string.back_to_the_future), Toast.LENGTH_SHORT).show();
									} else {
										// The current position becomes this line's stop time and
										// is appended to karaokeTimeList, so the list grows in the
										// order lines are timed.
										o.setData(Integer.toString(singleActivity.mediaPlayer.getCurrentPosition()));
										singleActivity.karaokeTimeList.add(Integer.parseInt(o.getData()));
										o.setImage1(R.drawable.karaoke_checked);
										tv1.setTextColor(0xffbbbbbb);
										// Once the first line is timed, undo becomes available.
										if (singleActivity.karaokeLineEditing == 0){
											Button btn_undo = (Button) SingleActivity.singleActivity.findViewById(R.id.btn_undo);
											btn_undo.setEnabled(true);
											btn_undo.setTextColor(Color.WHITE);
										}
										// Unless this is the last row, the editing and playing
										// indices both advance and the next row is marked
										// unchecked2. The list then scrolls one row past the new
										// editing line so the following line is visible.
										if (singleActivity.karaokeLineEditing != (getCount()-1)){
											singleActivity.karaokeLineEditing++;
											singleActivity.karaokeLinePlaying++;
											if(singleActivity.karaokeLineEditing != (getCount()-1)){
												ListView lv_lyrics = (ListView)parent;
												lv_lyrics.smoothScrollToPosition(singleActivity.karaokeLineEditing+1);
											}
											getItem(singleActivity.karaokeLineEditing).setImage1(R.drawable.karaoke_unchecked2);
										} else {
											// After the last line, a screen not opened from
											// AddSong saves the karaoke and restarts
											// SingleActivity with the same extras plus the song
											// id. One opened from AddSong only finishes.
											if(singleActivity.getIntent().getExtras() == null || singleActivity.getIntent().getExtras().getString("from_addsong") == null){
												Intent i = new Intent(v.getContext(), SingleActivity.class);
												if(singleActivity.getIntent().getExtras() != null){
													i.putExtras(singleActivity.getIntent().getExtras());
													i.putExtra("id", Integer.toString(singleActivity.songId));
												} else {
													Bundle extras = new Bundle();
													extras.putString("id", Integer.toString(singleActivity.songId));
													i.putExtras(extras);
												}
												singleActivity.saveKaraoke();
												singleActivity.finish();
												singleActivity.startActivity(i);
											} else singleActivity.finish();
										}
										// Rebinding shows the new icons, colors and times.
										notifyDataSetChanged();
									}
								}
							}});
					}
				} else {
					row_button.setEnabled(true);
					row_button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(v.isEnabled()){
								// The translate button pauses playback and opens TranslateActivity
								// for this line with request code 3 and type "line".
								v.setEnabled(false);
		        				singleActivity.mediaPlayer.pause();
		        				ImageButton btn_play = (ImageButton) SingleActivity.singleActivity.findViewById(R.id.btn_play);
		        				btn_play.setImageResource(R.drawable.play);
		        				Intent i = new Intent(v.getContext(), TranslateActivity.class);
		        				Bundle extras = new Bundle();
		        				extras.putString("position", Integer.toString(position));
		        				extras.putString("type", "line");
		        				i.putExtras(extras);
		        				SingleActivity.singleActivity.startActivityForResult(i, 3);
							}
						}});
				}
			}
				
		    if(o.getImage2() != 0) {
				// Secondary text is hidden when null or empty.
				if (o.getSecondary() == null || o.getSecondary().equals("")){
					tv2.setVisibility(View.GONE);
				} else {
					tv2.setVisibility(View.VISIBLE);
					tv2.setText(o.getSecondary());
					if(noTranslation){
						ImageButton btn = (ImageButton) SingleActivity.singleActivity.findViewById(R.id.btn_switch_translation);
						btn.setEnabled(true);
						btn.setAlpha(1f);
						noTranslation = false;
					}
				}
				
				

				TextView tv = (TextView) v.findViewById(R.id.tv_additional);
				if (o.getAdditionalText() == null || o.getAdditionalText().equals("")){
					tv.setVisibility(View.GONE);
				} else {
					// Masking replaces each letter, digit or underscore with '*' and keeps spaces
					// and punctuation, so "Hi, you" becomes "**, ***".
					tv.setVisibility(View.VISIBLE);
					// without the complete translation only the first two lines are shown unmasked
					if(!SingleActivity.completeTranslation && position != 0 && position != 1)
						tv.setText(o.getAdditionalText().replaceAll("\\w", "*"));
					else tv.setText(o.getAdditionalText());
				}

		    } else {
		    	// Without an image2, both translation views are hidden.
		    	tv2.setVisibility(View.GONE);
				TextView tv = (TextView) v.findViewById(R.id.tv_additional);
				tv.setVisibility(View.GONE);
		    }
		}
		return v;
	}






}
