/*
 * List adapter for a file picker: each row shows a name, a folder icon when the item's image value
 * is nonzero, and, in mp3 mode, a play button for .mp3 and .mpga files. All play buttons drive one
 * shared MediaPlayer, whose state is shown in the activity's seek bar, time labels and
 * artist-title label. lastPlayingPosition records which row's file is loaded; getView uses it to
 * pick icons, and the click handler uses it to choose between pause, resume and reload.
 * startSeekBarThread polls the player while it plays, and when the bar reaches 100 the seek bar
 * listener stops playback and rewinds.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.FilepickerActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.activities.SingleActivity;
import com.talmevan.musicenglish.helpers.FilepickerListItem;

import java.io.File;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class FilepickerArrayAdapter extends ArrayAdapter<FilepickerListItem> {

	private Context c;
	private int id;
	private List<FilepickerListItem> items;
	/**
	 * Shared by all rows; created on the first play click and released and replaced whenever a
	 * different row is played.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Row index whose file is loaded in mediaPlayer, or -1 before anything has been played.
	 */
	private int lastPlayingPosition = -1;
	private SeekBar seekbar;
	private TextView tv_full_time;
	private TextView tv_artist_title;
	private TextView tv_current_time;

	public FilepickerArrayAdapter(Context context, int textViewResourceId,
			List<FilepickerListItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
		// These views are looked up through the static activity reference, so that activity must
		// already have its layout set when the adapter is built.
		seekbar = (SeekBar) FilepickerActivity.activity.findViewById(R.id.seekbar);
		tv_full_time = (TextView) FilepickerActivity.activity.findViewById(R.id.tv_full_time);
		tv_artist_title = (TextView) FilepickerActivity.activity.findViewById(R.id.tv_artist_title);
		tv_current_time = (TextView) FilepickerActivity.activity.findViewById(R.id.tv_current_time);
		
    	seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){
					// Progress is a percent: for a 200000 ms track at progress 25 this seeks to
					// 200000*25/100 = 50000 ms; a drag to 100 is not seeked but falls through to
					// the end-of-track reset below.
					if(progress != 100){
						mediaPlayer.seekTo(mediaPlayer.getDuration() * progress / 100);
					}
					tv_current_time.setText(SingleActivity.msecTimeString(mediaPlayer.getCurrentPosition()));
				}
				// Reaching the end stops playback and rewinds
				if(progress == 100){
					// Progress 100 counts as end of track whether the user or startSeekBarThread
					// set it: controls are hidden, the player rewound and the shared play button
					// reset.
					stopPlaying();
					mediaPlayer.seekTo(0);
					seekbar.setProgress(0);
					((TextView)FilepickerActivity.activity.findViewById(R.id.tv_current_time)).setText("0:00");
					((ImageButton)FilepickerActivity.activity.findViewById(R.id.btn_play)).setImageResource(R.drawable.play);
				}
			}
		});
	}
	
	@Override
	public FilepickerListItem getItem(int i) {
		return items.get(i);
	}
	
	public void stopPlaying(){
		// The progress check lets the controls hide even after the player has stopped by itself at
		// the end of the track.
		if(mediaPlayer != null && (mediaPlayer.isPlaying() || seekbar.getProgress() == 100)){
			mediaPlayer.pause();
			seekbar.setVisibility(View.GONE);
			tv_full_time.setVisibility(View.GONE);
			tv_artist_title.setVisibility(View.GONE);
			tv_current_time.setVisibility(View.GONE);
			// Rebinding the rows lets getView reset their play or pause icons.
			notifyDataSetChanged();
		}
	}
	
//Called for every view, one at a time
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		// Rows are recycled, so a view is inflated only when none is passed in, and every property
		// below is set on both branches.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		final FilepickerListItem o = items.get(position);
		
		if (o != null) {
			TextView tv1 = (TextView) v.findViewById(R.id.tv_filelist);
			tv1.setText(o.getName());
			ImageView iv1 = (ImageView) v.findViewById(R.id.image);
			// An image value of 0 marks a plain file; otherwise the folder icon shows and the text
			// is indented 40dp, e.g. 40*2.0+0.5 = 80 px at density 2.
			if (o.getImage() == 0) {
				iv1.setVisibility(View.INVISIBLE);
				tv1.setPadding(0,0,0,0);
			}
			else{
				iv1.setBackgroundResource(R.drawable.folder);
				iv1.setVisibility(View.VISIBLE);
				final float scale = v.getResources().getDisplayMetrics().density;
				tv1.setPadding((int)(40 * scale + 0.5f),0,0,0);
			}
			
			if(FilepickerActivity.mp3Mode){
				final ImageButton btn_play = (ImageButton) v.findViewById(R.id.btn_play);
				final ImageView div = (ImageView) v.findViewById(R.id.div1);
				
				// The lowercased path is tested, so ".MP3" also matches.
				if(o.getPath().toLowerCase().endsWith(".mp3") || o.getPath().toLowerCase().endsWith(".mpga")){
					btn_play.setVisibility(View.VISIBLE);
					div.setVisibility(View.VISIBLE);
					
					// The pause icon shows only for the loaded row, and the check below turns it
					// back to play when the player is not playing.
					if(lastPlayingPosition == position){
						btn_play.setImageResource(R.drawable.pause);
					}
					else{
						btn_play.setImageResource(R.drawable.play);
					}
					if(mediaPlayer != null && !mediaPlayer.isPlaying()){
						btn_play.setImageResource(R.drawable.play);
					}
					
					btn_play.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
								// Three cases: the same row is playing, so pause; another row is
								// playing, so stop it and load this file; nothing is playing, so
								// load a new file or resume the same one.
								if(mediaPlayer != null && mediaPlayer.isPlaying())
								{
									if(mediaPlayer.isPlaying() && position == lastPlayingPosition){
										mediaPlayer.pause();
										btn_play.setImageResource(R.drawable.play);
										seekbar.setVisibility(View.GONE);
										tv_full_time.setVisibility(View.GONE);
										tv_artist_title.setVisibility(View.GONE);
										tv_current_time.setVisibility(View.GONE);
									}
					      	 	    else if(mediaPlayer.isPlaying() && position != lastPlayingPosition)
					      	 	    {
					      	 	    	mediaPlayer.pause();
					      	 	    	// Only views currently attached to the list can be reset
					      	 	    	// here; the rest get their icon from getView when shown
					      	 	    	// again.
					      	 	    	for(int i = 0; i < parent.getChildCount(); i++) {
					      	 	    		ImageButton btn_play2 = (ImageButton) parent.getChildAt(i).findViewById(R.id.btn_play);
					      	 	    		btn_play2.setImageResource(R.drawable.play);
					      	 	    	}
						      	 	    	
					      	 	    	// The old player is released before a new one is created,
					      	 	    	// so only one player exists at a time.
					      	 	    	mediaPlayer.release();
					      	 	    	mediaPlayer = new MediaPlayer();
					      	 	    	mediaPlayer.setDataSource(o.getPath());
					      	 	    	mediaPlayer.prepare();
						      	 	    	
					      	 	    	tv_full_time.setText(SingleActivity.msecTimeString(mediaPlayer.getDuration()));
				      	 	    		try{
				      	 	    			// Tags are read in their own try, so a file whose tags
				      	 	    			// cannot be read still plays; the label then keeps its
				      	 	    			// previous text.
				      	 	    			AudioFile f = AudioFileIO.read(new File(o.getPath()));
				      	 	    			Tag tag = f.getTag();
				      	 	    			tv_artist_title.setText(tag != null ? tag.getFirst(FieldKey.ARTIST) + " - " + tag.getFirst(FieldKey.TITLE) : " - ");
				      	 	    		}catch (Exception e) {
				      	 	    			e.printStackTrace();
				      	 	    		}
						  				mediaPlayer.start();
						  				
						  				startSeekBarThread();
						  				
										btn_play.setImageResource(R.drawable.pause);
										
										lastPlayingPosition = position;
					      	 	    }
					      	 	}
					      	 	else
					      	 	{
					      	 	    // A different row, or the first play, needs a fresh player;
					      	 	    // the same row resumes the paused player from where it
					      	 	    // stopped.
					      	 	    if(position != lastPlayingPosition){
					      	 	    	if(mediaPlayer != null){
					      	 	    		mediaPlayer.release();
					      	 	    	}
					      	 	    	mediaPlayer = new MediaPlayer();
					      	 	    	mediaPlayer.setDataSource(o.getPath());
					      	 	    	mediaPlayer.prepare();
						      	 	    	
					      	 	    	tv_full_time.setText(SingleActivity.msecTimeString(mediaPlayer.getDuration()));
				      	 	    		try{
				      	 	    			AudioFile f = AudioFileIO.read(new File(o.getPath()));
				      	 	    			Tag tag = f.getTag();
				      	 	    			if(tag != null){
				      	 	    				tv_artist_title.setText(tag.getFirst(FieldKey.ARTIST) + " - " + tag.getFirst(FieldKey.TITLE));
				      	 	    			}
				      	 	    			else{
				      	 	    				tv_artist_title.setText(" - ");
				      	 	    			}
				      	 	    		}catch (Exception e) {
				      	 	    			e.printStackTrace();
				      	 	    		}
					      	 	    		
					      	 	    	mediaPlayer.start();
					      	 	    }
					      	 	    else{
					      	 	    	mediaPlayer.start();
					      	 	    }
			      	 	    	
					      	 	    seekbar.setVisibility(View.VISIBLE);
					      	 	    tv_full_time.setVisibility(View.VISIBLE);
					      	 	    tv_artist_title.setVisibility(View.VISIBLE);
					      	 	    tv_current_time.setVisibility(View.VISIBLE);
				      	 	    	
				      	 	    	startSeekBarThread();
									btn_play.setImageResource(R.drawable.pause);
									lastPlayingPosition = position;
							    }
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}});
				}
				else{
					btn_play.setVisibility(View.GONE);
					div.setVisibility(View.GONE);
				}
			}
		}
		return v;
	}

	/**
	 * Each call starts two loops that run only while the player reports playing and end by
	 * themselves once it pauses or stops.
	 */
	private void startSeekBarThread(){
	 // Periodically updates the seek bar while the player is playing
		Thread playingProgressUpdate = new Thread(new Runnable() {
			public void run() {
				while ( mediaPlayer.isPlaying() ) {
						// Percent of the track played: 90000 of 180000 ms gives 50.
						seekbar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());

					 try {
						 Thread.sleep(200);
					 } catch (InterruptedException e) {
						 e.printStackTrace();
					 }
				}
			}
		});
		playingProgressUpdate.start();
		
		// Updates the current time label on the UI thread
		new Thread(){
			public void run(){
				while ( mediaPlayer.isPlaying() ) {
					try{
						FilepickerActivity.activity.runOnUiThread(new Runnable() {
							public void run() {
								tv_current_time.setText(SingleActivity.msecTimeString(mediaPlayer.getCurrentPosition()));
							}
						});
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// When playback ends, a last reading of 99 (integer division truncates) is raised
				// to 100, which makes the seek bar listener run its end-of-track reset.
				if(seekbar.getProgress() == 99) {
					seekbar.setProgress(100);
				}
			}
		}.start();
	}
}
