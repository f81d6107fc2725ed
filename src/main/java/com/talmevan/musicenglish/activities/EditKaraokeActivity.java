/*
 * Opens a dialog for adjusting the two karaoke time points that bound one lyric line, reading and
 * writing the shared time list and lyrics adapter held by SingleActivity.singleActivity. onCreate
 * reads the line index from the "position" extra and builds the view handlers. It then opens a
 * private MediaPlayer on the same file, seeked to the left point. Dragging the two controller
 * images shifts timeLeft and timeRight, the seek bar and play button preview the span between
 * them, and OK writes both points back while Cancel discards them. The drag math needs the
 * controllers' resting positions, which onWindowFocusChanged records after layout.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.talmevan.musicenglish.helpers.DialogWindowSize;

public class EditKaraokeActivity extends Activity {
	/**
	 * Private preview player, created at the end of onCreate and reset in onDestroy; the main
	 * player in SingleActivity is only asked for its duration.
	 */
	MediaPlayer					mediaPlayer;
	/**
	 * Current and original left time point in ms; both stay 0 when the edited line is the first
	 * one, since there is no previous entry.
	 */
	int 							timeLeft = 0, startTimeLeft  =0;
	int							timeRight = 0, startTimeRight= 0;
	/**
	 * Resting left edges of the two controller views, filled in onWindowFocusChanged; drag offsets
	 * are measured from these.
	 */
	int							startPointOfLeftController, startPointOfRightController;
	/**
	 * Greatest time shift in ms that a drag across the full view_range applies.
	 */
	private static final int	MAX_RANGE = 5000;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.editkaraoke);
	    DialogWindowSize.setDialogWindowSize(this);
	    
	    //find all views
	    final Button btn_cancel 	= (Button) findViewById(R.id.btn_cancel);
	    final Button btn_ok		= (Button) findViewById(R.id.btn_ok);
	    final Button btn_play		= (Button) findViewById(R.id.btn_play);
	    final SeekBar seekbar 	= (SeekBar) findViewById(R.id.seekbar);
	    // The index arrives as a string extra. The left point is entry position-1 of
	    // karaokeTimeList and the right point is entry position.
	    final int 	 position	= Integer.parseInt( this.getIntent().getExtras().getString("position") );
	    if( position!=0 ){
		    startTimeLeft 	= SingleActivity.singleActivity.karaokeTimeList.get( position - 1 );
		    timeLeft 		= startTimeLeft;
	    }
	    startTimeRight 	= SingleActivity.singleActivity.karaokeTimeList.get( position );
	    timeRight 		= startTimeRight;
	    
	    //cancel button does not save changes to time points and stop playback
	    btn_cancel.setOnClickListener( new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	mediaPlayer.stop();
			    EditKaraokeActivity.this.finish();
	        }
	    });
	    //ok button saves changes to time points and stops playback
	    btn_ok.setOnClickListener( new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	//save changes only if left time is not first
		        if( position!=0 ){
			    	// Both the time list and the adapter item text are updated, so the lyrics list
			    	// shows the new value.
			    	SingleActivity.singleActivity.karaokeTimeList.set( position-1, timeLeft );
			        SingleActivity.singleActivity.adapter_lyrics.getItem( position-1).setData( Integer.toString(timeLeft) );
		        }
		        //save changes to time points to global time List
			    SingleActivity.singleActivity.karaokeTimeList.set( position, timeRight );
		        SingleActivity.singleActivity.adapter_lyrics.getItem( position ).setData( Integer.toString(timeRight) );
			    // RESULT_OK tells the caller the points changed; cancel finishes without setting
			    // any result.
			    setResult( Activity.RESULT_OK );
	        	mediaPlayer.stop();
		    	EditKaraokeActivity.this.finish();
		        
	        }
	    });

	    //if boolean mediaPlayer is playing, then stop playing, else start playing
	    btn_play.setOnClickListener( new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if( mediaPlayer.isPlaying() ){
	        		mediaPlayer.pause();
	        		v.setBackgroundResource( R.drawable.play );
	        	}
	        	else{
	        		mediaPlayer.start();
	        		v.setBackgroundResource( R.drawable.pause );
	        		// Each start spawns fresh polling threads, and they exit on their own once
	        		// playback pauses.
	        		startSeekBarThread( seekbar );
	        	}
	        }
	    });
	    
	    
	    final ImageView 	left_controller 	= (ImageView) findViewById(R.id.iv_controler1);
	    final ImageView 	right_controller= (ImageView) findViewById(R.id.iv_controler2);
	    final TextView 	tv_timepoint1 		= (TextView) findViewById(R.id.tv_timepoint1);
	    final TextView 	tv_timepoint2 		= (TextView) findViewById(R.id.tv_timepoint2);
	    final View 		view_horizontal1	= findViewById(R.id.view_horizontal1);
	    final View 		view_horizontal2	= findViewById(R.id.view_horizontal2);
	    final TextView  tv_current_time 	= (TextView) findViewById(R.id.tv_current_time);
	    final TextView 	tv_string1 			= (TextView) findViewById(R.id.tv_string1);
	    final TextView 	tv_string2 			= (TextView) findViewById(R.id.tv_string2);
	    tv_string2.setMovementMethod(new ScrollingMovementMethod());
	    final TextView 	tv_string3 			= (TextView) findViewById(R.id.tv_string3);
	    final RelativeLayout rl			= (RelativeLayout) findViewById(R.id.rl_strings);
	    // Drag range of 40 dp in pixels, e.g. 80 px at density 2.
	    final int 			view_range	= getInPx( 40 );
	    
	    //controller will not move behind next screen lyrics
	    left_controller.setOnTouchListener( new OnTouchListener() {
	    	// Lower bound for the left point: entry position-2 when position is 2 or more,
	    	// otherwise 0.
	    	int minLeft = 0;
	    	{
		    	if( (position-1)>0 ){
		    		minLeft = SingleActivity.singleActivity.karaokeTimeList.get(position-2);
		    	}
	    	}
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    
		    	if( event.getAction() == MotionEvent.ACTION_MOVE ){
			        //dragging over view_range shifts the time point by up to MAX_RANGE ms
				    float new_position=v.getX()+event.getX()-(v.getWidth()/2);
				    if( (new_position>startPointOfLeftController-view_range) && 
				    	(new_position<startPointOfLeftController+view_range)){
				    	// Example: with view_range 80 px, a controller 40 px right of its rest
				    	// gives fraction 0.5 and a delta of 2500 ms. The delta is always added to
				    	// startTimeLeft, so dragging back to the rest point restores the original
				    	// time.
				    	float fraction = (new_position-startPointOfLeftController)/view_range;
				        int timeDelta = (int) (fraction*MAX_RANGE);
				        //controller do not override next controller
				        if( ((startTimeLeft+timeDelta)>minLeft) && ((startTimeLeft+timeDelta)<timeRight) ){
				            timeLeft = startTimeLeft+timeDelta;  
				            // The lyrics block padding, the time label and the guide line all move
				            // by the same pixel offset as the controller, so they stay aligned
				            // with it.
				            rl.setPadding( (int)(rl.getPaddingLeft()+event.getX()-(v.getWidth()/2)), 0, rl.getPaddingRight(), 0 );
					        tv_timepoint1.setX( tv_timepoint1.getX()+event.getX()-(v.getWidth()/2) );
					        view_horizontal1.setX( view_horizontal1.getX() +event.getX()-(v.getWidth()/2) );
					        v.setX( new_position );
					        tv_timepoint1.setText( msecTimeString(timeLeft) );
					        tv_current_time.setText( msecTimeString(timeLeft) );
					        // The preview restarts from the new left point, so the seek bar goes
					        // back to 0.
					        mediaPlayer.seekTo( timeLeft );
					        seekbar.setProgress( 0 );
				        }
				    }
		    	}
				// Returning false leaves the event unconsumed.
				return false;
			}
	    });

	    	//controller will not move behind next screen lyrics
		    right_controller.setOnTouchListener( new OnTouchListener() {
		    	// Upper bound for the right point: the next entry if there is one, otherwise the
		    	// duration of SingleActivity's player.
		    	int maxRight = SingleActivity.singleActivity.mediaPlayer.getDuration();
		    	{
		    		if( (position+1)<SingleActivity.singleActivity.karaokeTimeList.size() ){
		    			maxRight = SingleActivity.singleActivity.karaokeTimeList.get( position+1);
		    		}
		    	}
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				    if( event.getAction() == MotionEvent.ACTION_MOVE ){
				        //dragging over view_range shifts the time point by up to MAX_RANGE ms
					    float new_position=v.getX()-(v.getWidth()/2) +event.getX();
					    if( (new_position>startPointOfRightController-view_range) &&
					    	(new_position<startPointOfRightController+view_range) ){
					        float fraction = (new_position-startPointOfRightController)/view_range;
					        int timeDelta = (int)(fraction*MAX_RANGE);
					        //controller do not override next and prev controller
					        if( ((startTimeRight+timeDelta)<maxRight)&&((startTimeRight+timeDelta)>timeLeft) ){
					            timeRight = startTimeRight+timeDelta;
						        // Right padding shrinks as the controller moves right, widening
						        // the lyrics block on that side.
						        rl.setPadding( rl.getPaddingLeft(), 0, (int)(rl.getPaddingRight()-event.getX()+(v.getWidth()/2)), 0 );
						        tv_timepoint2.setX( tv_timepoint2.getX()+event.getX()-(v.getWidth()/2) );
						        view_horizontal2.setX( view_horizontal2.getX()+event.getX()-(v.getWidth()/2) );
						        v.setX( new_position );
						        // Unlike the left controller, this does not seek the preview
						        // player.
						        tv_timepoint2.setText( msecTimeString(timeRight) );
					        }
					    }
				    }
			    return false;
			}

	    });

	    seekbar.setOnSeekBarChangeListener( new OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				if( fromUser ){		//when progress change by user
					// Progress maps linearly onto the span; e.g. timeLeft 10000, timeRight 14000
					// and progress 25 seek to 11000 ms. At 100 the end-of-span block below runs
					// instead.
					if(progress!=100){
						mediaPlayer.seekTo( timeLeft + (timeRight-timeLeft)*progress/100 );
				    }
					TextView tv_current_time = (TextView) findViewById( R.id.tv_current_time );
					tv_current_time.setText( msecTimeString( mediaPlayer.getCurrentPosition() ) );
				}
				//when progress reach last point
				if(progress == 100 ){
					btn_play.setBackgroundResource( R.drawable.play);
					seekbar.setProgress(0);
					mediaPlayer.pause();
                	mediaPlayer.seekTo(timeLeft);
                	
          		  TextView tv_current_time = (TextView) findViewById( R.id.tv_current_time );
          		  tv_current_time.setText( msecTimeString( mediaPlayer.getCurrentPosition() ) );
				}
			}
	    });
	    
	    tv_string2.setText( SingleActivity.singleActivity.adapter_lyrics.getItem( position ).getPrimary() );
	    tv_timepoint1.setText( msecTimeString(timeLeft) );
	    tv_timepoint2.setText( msecTimeString(timeRight) );
	    tv_current_time.setText( tv_timepoint1.getText());
	    right_controller.setClickable( true );
	    //set strings
	    if( position!=0 ){
		    tv_string1.setText( SingleActivity.singleActivity.adapter_lyrics.getItem( position-1 ).getPrimary() );
		    left_controller.setClickable( true );
	    }
	    // The last line has no following line, so tv_string3 keeps its layout text.
	    if( position!=SingleActivity.singleActivity.adapter_lyrics.getCount()-1){
		    tv_string3.setText( SingleActivity.singleActivity.adapter_lyrics.getItem( position+1 ).getPrimary() );
	    }
		    
	    // The player is built last; the handlers above use it only when later events fire. If
	    // preparing fails, the error is only printed.
	    try{
	    	mediaPlayer = new MediaPlayer();
	    	mediaPlayer.setDataSource( SingleActivity.singleActivity.file );
		    mediaPlayer.prepare();
		    mediaPlayer.seekTo( timeLeft );
	    } catch( Exception e){
	    	e.printStackTrace();
	    }
	}
	
	
	private int getInPx( int d){
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel.
		return (int) ( d * scale + 0.5f );
	}
		
	@Override
	public void onWindowFocusChanged( boolean hasFocus ){
		// getLeft ignores the setX translation used while dragging, so a later refocus records the
		// same layout position again.
		if( hasFocus ){
			ImageView left_controller 	 = (ImageView) findViewById(R.id.iv_controler1);
			ImageView right_controller = (ImageView) findViewById(R.id.iv_controler2);
			startPointOfLeftController  = left_controller.getLeft();
			startPointOfRightController = right_controller.getLeft();
		}
	}

	
	private void startSeekBarThread( final SeekBar seekbar){
    	Thread playingProgressUpdate = new Thread(new Runnable() {
    	    public void run() {
    	        while( mediaPlayer.isPlaying() ){
    	            // Percent through the span: a position of 12000 with points 10000 and 14000
    	            // gives 50. Reaching 100 triggers the rewind in the seek bar listener.
    	            seekbar.setProgress((mediaPlayer.getCurrentPosition()-timeLeft)*100 / (timeRight-timeLeft));
    	            try {
    	                Thread.sleep(200);
    	            } catch (InterruptedException e) {
    	                e.printStackTrace();
    	            }
    	        }
    	    }
    	});
    	playingProgressUpdate.start();
    	
		//update time on current time label
		Thread secondsProgressUpdate = new Thread(){
		  @Override
		  public void run() {
		    while( mediaPlayer.isPlaying() ){
		      try {
		        // The label is changed on the UI thread, about every 300 ms.
		        runOnUiThread(new Runnable() {
		          @Override
		          public void run() {
		        	  TextView tv_current_time = (TextView) findViewById( R.id.tv_current_time );
		        	  tv_current_time.setText( msecTimeString( mediaPlayer.getCurrentPosition() ) );
		          }
		        });
		        Thread.sleep(300);
		      } catch (InterruptedException e) {
		        e.printStackTrace();
		      }
		    }
		  }
		};
		secondsProgressUpdate.start();
    
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Pausing ends both polling loops, and the button goes back to the play icon.
		mediaPlayer.pause();
		( (Button)findViewById(R.id.btn_play) ).setBackgroundResource(R.drawable.play);
	}

	//reset frees the decoder and, unlike release, still answers the seek bar threads
	@Override
	public void onDestroy(){
		super.onDestroy();
		mediaPlayer.reset();
	}

	private String msecTimeString( int msec ){
		// Formats as minutes:seconds.hundredths, e.g. 65432 gives 1:05.43. Seconds and hundredths
		// are zero-padded to two digits, minutes are not.
		int 	total_seconds = msec / 1000;
	    int 	min			  = total_seconds / 60;
	    int 	sec 		  = total_seconds % 60;
	    int 	additional 	  = (msec % 1000) / 10;
		String	time = "";
		
		if( sec<=9 )	time += min + ":0" + sec;
		else			time += min + ":" + sec;
		
		if( additional<=9 )	time += ".0" + additional;
		else				time += "." + additional;
		
		return time;
	}

}
