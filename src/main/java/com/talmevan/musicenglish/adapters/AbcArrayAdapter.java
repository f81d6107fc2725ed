/*
 * Fills each word row from a list of UniversalListItem and lets the row play the song fragment in
 * which that word occurs. On a play tap, DBAdapter supplies the file path, the start and finish
 * positions and three lyric lines. The lines go into the activity's ll_context panel with the word
 * highlighted, and the shared static mediaPlayer plays from start. A handler runnable checks the
 * position every 100 ms and stops playback at finish. playingPosition and the static player decide
 * which row shows the stop icon each time the list is redrawn.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.AbcActivity_v2;
import com.talmevan.musicenglish.activities.OkDialogActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.activities.TranslateActivity;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.List;

/**
 * The Class AbcArrayAdapter.
 */
public class AbcArrayAdapter extends ArrayAdapter<UniversalListItem> {
	/**
	 * Rows are read from this reference. setList replaces only this reference, not the list that
	 * ArrayAdapter was given in the constructor.
	 */
	private List<UniversalListItem> items;
	/**
	 * Layout resource inflated whenever no recycled row view is available.
	 */
	private int id;
	private Context c;

	/** The player shared by all rows. */
	public static MediaPlayer mediaPlayer = new MediaPlayer();

	/** The handler. */
	public static Handler handler = new Handler();

	/** Polls the playback position and stops at the fragment end. */
	public static Runnable stopAtFragmentEnd;
	
	/**
	 * File path of the fragment being played, read from column 5 of the song lookup.
	 */
	private String file;
	/**
	 * Fragment bounds in milliseconds, read from columns 6 and 7. A finish of 0 is treated as "no
	 * fragment available" further down.
	 */
	private int start, finish;
	/**
	 * Row whose first button should show the stop icon while mediaPlayer is playing. It is set
	 * just before playback starts.
	 */
	int playingPosition = 0;
	
	/**
	 * A view animation does not move the panel for good, so when the slide-out ends the panel is
	 * set to GONE. Without this it would reappear in place.
	 */
	Animation.AnimationListener listener = new Animation.AnimationListener () {

		@Override
		public void onAnimationEnd(Animation animation) {
			LinearLayout ll_context = (LinearLayout)AbcActivity_v2.activity.findViewById(R.id.ll_context);
			ll_context.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}; 

	
	/**
	 * Instantiates a new abc array adapter.
	 * 
	 * @param context
	 *            the context
	 * @param textViewResourceId
	 *            the text view resource id
	 * @param objects
	 *            the objects
	 */
	public AbcArrayAdapter(Context context, int textViewResourceId,
			List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	/**
	 * Gets the list.
	 * 
	 * @return the list
	 */
	public List<UniversalListItem> getList() {
		return items;
	}

	/**
	 * Sets the list.
	 * 
	 * @param list
	 *            the new list
	 */
	public void setList(List<UniversalListItem> list) {
		this.items = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled row views are reused; a new one is inflated only when none is passed in.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		final UniversalListItem o = items.get(position);
		// A null item leaves the row view as it was inflated or recycled, with nothing rebound.
		if (o != null) {
			if (o.getPrimary() != null) {
				TextView tv1 = (TextView) v.findViewById(R.id.tv_primary);
				tv1.setText(o.getPrimary());
			}
			if (o.getSecondary() != null && AbcActivity_v2.showTranslation) {
				TextView tv2 = (TextView) v.findViewById(R.id.tv_secondary);
				tv2.setText(o.getSecondary());
				tv2.setVisibility(View.VISIBLE);
			} else {
				TextView tv2 = (TextView) v.findViewById(R.id.tv_secondary);
				tv2.setText(o.getSecondary());
				tv2.setVisibility(View.GONE);
			}
			
			// image1 acts as a flag. 0 gives a transparent background, and any other value gives a
			// translucent blue highlight.
			if (o.getImage1() == 0) {
				v.setBackgroundColor(0x00ffffff);
			} else {
				v.setBackgroundColor(0x4d0099cc);
			}

			// The second button is only bound when image2 is non-zero. Otherwise a recycled view
			// keeps whatever image and listener it had before.
			if (o.getImage2() != 0) {
				ImageButton btn_second = (ImageButton) v
						.findViewById(R.id.btn_second);
				btn_second.setFocusable(false);
				btn_second.setEnabled(true);
				btn_second.setImageResource(o.getImage2());
				btn_second.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button disables itself so repeated taps open TranslateActivity once.
						// It is enabled again when the row is rebound.
						if (v.isEnabled()) {
							v.setEnabled(false);
							Intent i = new Intent(v.getContext(),
									TranslateActivity.class);
							Bundle extras = new Bundle();
							extras.putString("type", "word_update");
							extras.putString("word_id", Long.toString(items.get(position).getId1()));

							i.putExtras(extras);
							// Started from the activity with request code 2, so that activity's
							// result callback receives the outcome.
							AbcActivity_v2.activity.startActivityForResult(i, 2);
						}
					}
				});
			}

			final ImageButton btn_first = (ImageButton) v.findViewById(R.id.btn_first);
		     // ll_context belongs to the activity, not the row, so each bound row replaces its
		     // click listener. A tap on the panel resets the btn_first of the most recently bound
		     // row.
		     final LinearLayout ll_context = (LinearLayout)AbcActivity_v2.activity.findViewById(R.id.ll_context);
		     
		     ll_context.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					mediaPlayer.stop();
					handler.removeCallbacks(stopAtFragmentEnd);
					btn_first.setImageResource(R.drawable.listen);
					notifyDataSetChanged();
					hideContext();
				}
			});
			
			btn_first.setFocusable(false);
			btn_first.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {

					
					// A fresh player is created each time because setDataSource is only accepted
					// on a player in its idle state.
					if(!mediaPlayer.isPlaying()) {
						
						mediaPlayer.release();
						mediaPlayer = new MediaPlayer();
						Cursor songPath = null; 
						String[] threeLines = null;
						DBAdapter db = DBAdapter.getInstance(AbcActivity_v2.activity);
						String artistTitle = "";
						
						// A failed lookup is only printed. file, start and finish then keep their
						// previous values.
						try {
							songPath = db.getSongPathByWordId(items.get(position).getId1());
						    songPath.moveToFirst();
						    
							file = songPath.getString(5);
							start = Integer.parseInt(songPath.getString(6));
							finish = Integer.parseInt(songPath.getString(7));
							artistTitle = songPath.getString(8) + " - " + songPath.getString(9);
							threeLines = db.getThreeLinesByWordId(items.get(position).getId1());

				        } catch (Exception e) {
				        	e.printStackTrace();
				        } finally {
				        	if (songPath != null)
				        		songPath.close();
				        }

				        // A finish of 0 means the song has no karaoke timing. In that case a
				        // dialog names the artist and title instead of playing.
				        if(finish != 0) {
				        	try {
						    	showContext();
					    	
					    		TextView tv_line1 = (TextView)AbcActivity_v2.activity.findViewById(R.id.tv_line1);
					    		TextView tv_line2 = (TextView)AbcActivity_v2.activity.findViewById(R.id.tv_line2);
					    		TextView tv_line3 = (TextView)AbcActivity_v2.activity.findViewById(R.id.tv_line3);      
					    	
						    	// The first and third lines can be null and are then hidden. The
						    	// middle line is the one holding the word.
						    	if(threeLines[0] != null) {
						    		tv_line1.setText(threeLines[0]);
						    		tv_line1.setVisibility(View.VISIBLE);
						    	}
						    	else {
						    		tv_line1.setVisibility(View.GONE);
						    	}
						    	
						    	// The code looks for the lyric token whose
						    	// TranslateActivity.filterWord form equals the word, ignoring
						    	// case, so the lyric's own spelling gets painted. If no token
						    	// matches, the bare word is used. Because replace is
						    	// case-sensitive, it then paints only exact-case occurrences,
						    	// including those inside longer words.
						    	String wordToPaint = o.getPrimary();
					    		for(String s: threeLines[1].split(" ")) {
					    			if(TranslateActivity.filterWord(s).equalsIgnoreCase(o.getPrimary())) {
					    				wordToPaint = s;
					    				break;
					    			}
					    		}
					    		threeLines[1] = threeLines[1].replace(wordToPaint, "<font color='yellow'>" + wordToPaint + "</font>");
					    		// fromHtml turns the font tag into a coloured span.
					    		tv_line2.setText(Html.fromHtml(threeLines[1]), TextView.BufferType.SPANNABLE);
						    
						    	if(threeLines[2] != null) {
						    		tv_line3.setText(threeLines[2]);
						    		tv_line3.setVisibility(View.VISIBLE);
						    	}
						    	else {
						    		tv_line3.setVisibility(View.GONE);
						    	}
					   	
								// The position is recorded before notifyDataSetChanged so the
								// redraw shows the stop icon on this row.
								playingPosition = position;	
						        ((ImageButton)v).setImageResource(R.drawable.stop);
								mediaPlayer.setDataSource(file);
								// prepare blocks until the file is ready, then playback seeks to
								// start. For example, start 12000 and finish 15500 play about
								// three and a half seconds.
								mediaPlayer.prepare();
								mediaPlayer.seekTo(start);									        
						        mediaPlayer.start();
						        notifyDataSetChanged();
						        handler = new Handler();
									stopAtFragmentEnd = new Runnable() {

										@Override
										public void run() {
											// The runnable reposts itself before checking, so
											// polling continues every 100 ms. Once position
											// reaches finish, removeCallbacks cancels that pending
											// repost, so playback stops at most about 100 ms past
											// finish.
											handler.postDelayed(this, 100);							
											if(mediaPlayer.getCurrentPosition() >= finish) {	
												mediaPlayer.stop();
												handler.removeCallbacks(stopAtFragmentEnd);
												((ImageButton)v).setImageResource(R.drawable.listen);
												notifyDataSetChanged();
											}
										}
										
									};
									
								handler.postDelayed(stopAtFragmentEnd, 100);
					        } catch (Exception e) {
								e.printStackTrace();
							}
				        }
						else {
				    		Intent i = new Intent(v.getContext(),
									OkDialogActivity.class);
							Bundle extras = new Bundle();
							extras.putString("message", v.getResources().getString(R.string.you_should_add_the_karaoke) + " "
														+ artistTitle + " "
														+ v.getResources().getString(R.string.first));
							i.putExtras(extras);
							v.getContext().startActivity(i);		
						}
					}
					else {
						// A tap while playing stops playback. If the tap came from a different
						// row, performClick runs this handler again on that row's button, and with
						// the player stopped it starts the new fragment.
						mediaPlayer.stop();
						handler.removeCallbacks(stopAtFragmentEnd);
						((ImageButton)v).setImageResource(R.drawable.listen);
						notifyDataSetChanged();						
						if(playingPosition != position)
							btn_first.performClick();
					}
				}
			});
			
			// The icon is refreshed on every bind, so recycled views only show stop for the row
			// that is playing.
			if (mediaPlayer.isPlaying() && (position == playingPosition)) {
				btn_first.setImageResource(R.drawable.stop);
			}
			else {
				btn_first.setImageResource(R.drawable.listen);
			}
		}
		
		return v;
	}
    
    private void showContext() {
    	LinearLayout ll_context = (LinearLayout)AbcActivity_v2.activity.findViewById(R.id.ll_context);	
        // The panel slides up from 300 px below only when it is hidden, so back-to-back plays do
        // not animate it again.
        if(ll_context.getVisibility() == View.GONE) {
        	ll_context.setVisibility(View.VISIBLE);
        	TranslateAnimation animation = new TranslateAnimation(0,0,300,0);
        	animation.setDuration(300);
        	ll_context.startAnimation(animation);    
        }
    }
	
    private void hideContext() {
    	LinearLayout ll_context = (LinearLayout)AbcActivity_v2.activity.findViewById(R.id.ll_context);
    	// The panel slides 300 px down; the listener then sets it to GONE.
    	TranslateAnimation animation = new TranslateAnimation(0,0,0,300);
    	animation.setDuration(300);
    	animation.setAnimationListener(listener);
    	ll_context.startAnimation(animation);
    } 
}
