/*
 * Lets the user crop a photo to a square avatar. When the window gets focus, the image from the
 * "path" extra, or from the avatar path, is decoded so that its shorter side matches the screen
 * width, then rotated by its EXIF orientation and shown under a square overlay. The user can drag
 * that overlay up and down. Save cuts out the rows under the overlay, applies needToRotate, and
 * writes a PNG to the avatar path. The fields original and needToRotate carry state from loading
 * to saving.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.talmevan.musicenglish.helpers.GetSome;

import java.io.FileOutputStream;

public class CropPhotoActivity extends Activity {
	
	/**
	 * Holds the bitmap that is displayed; it is replaced when loading and again by the crop and
	 * rotation on save.
	 */
	Bitmap original;
	/**
	 * Pixel offset between the overlay's Y and the bitmap's top rows; it is used for crop rows and
	 * drag limits.
	 */
	int topBorder = 2;
	/**
	 * Degrees applied on save to undo a display-only rotation; it is either 0 or 270.
	 */
	int needToRotate = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropphoto);
		
		Button btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View view_crop = findViewById(R.id.view_crop);
				// Overlay Y minus the border gives the crop rows; e.g. Y 102 with height 720 keeps
				// rows 100 to 820.
				int topCut = (int) view_crop.getY() - topBorder;
				int bottomCut = (int)(view_crop.getY() - topBorder + view_crop.getHeight());
				
				// The overlay is hidden when the image is too short to crop, and then the whole
				// image is saved.
				if (view_crop.getVisibility() == View.VISIBLE)
					original =  Bitmap.createBitmap(original, 0, topCut, original.getWidth(), bottomCut - topCut);
				
				Matrix matrix = new Matrix();
	            matrix.postRotate(needToRotate);
	            
	            original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
				
				try {
					FileOutputStream out = new FileOutputStream(GetSome.getAvatarPath());
					// PNG is lossless, so Android ignores the quality value of 90.
					original.compress(CompressFormat.PNG, 90, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// OK is reported even if writing the file failed and was only logged.
				setResult(RESULT_OK);
				finish();
			}
		});
		// Keeps the buttons drawn above the image view.
		btn_save.bringToFront();
		
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_cancel.bringToFront();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		final View view_crop = findViewById(R.id.view_crop);
		ImageView iv_photo = (ImageView) findViewById(R.id.iv_photo);
		
		// Makes the overlay square with side equal to its width.
		view_crop.getLayoutParams().height = view_crop.getWidth();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		
		String path = GetSome.getAvatarPath();
		
		if (getIntent().getExtras() != null) {
			path = getIntent().getExtras().getString("path");
		}
		
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without loading any pixels.
        BitmapFactory.decodeFile(path, options);
        
        int width;
        int height;
        
        // The shorter side is set to the screen width: 3000x4000 on a 1080 px screen gives
        // 1080x1440, and 4000x3000 gives 1440x1080.
        if (options.outHeight > options.outWidth) {
        	width = displaymetrics.widthPixels;
        	height = (int) ((float)options.outHeight * displaymetrics.widthPixels / options.outWidth);
        } else {
        	height = displaymetrics.widthPixels;
        	width = (int) ((float)options.outWidth * displaymetrics.widthPixels / options.outHeight);
        }
        
        options.inSampleSize = calculateInSampleSize(options, width, height);

        options.inJustDecodeBounds = false;
        
        original = BitmapFactory.decodeFile(path, options);
        original = Bitmap.createScaledBitmap(original, width, height, false);
        
        try {
            ExifInterface exif = new ExifInterface(path);
            Matrix matrix = new Matrix();
            
            // A missing orientation tag makes getAttribute return null; the exception is caught
            // and the image stays unrotated. A landscape image tagged "1", or any image tagged
            // "3", is turned 90 degrees for display and 270 more on save.
            if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equals("6")) {
                matrix.postRotate(90);
            } else if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equals("1")) {
            	if (original.getHeight() < original.getWidth()) {
            		matrix.postRotate(90);
            		needToRotate = 270;
            	}
            } else if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equals("8")) {
                matrix.postRotate(270);
            }  else if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equals("3")) {
                matrix.postRotate(90);
                needToRotate = 270;
            }
            
            original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Toast.makeText(this, getResources().getString(R.string.move_white_square), Toast.LENGTH_LONG).show();
        iv_photo.getLayoutParams().height = original.getHeight();
        iv_photo.setImageBitmap(original);
        
        // The overlay is hidden when the image is no taller than the square plus the border,
        // leaving no room to drag it.
        if (original.getHeight() <= view_crop.getWidth() + topBorder) {
        	view_crop.setVisibility(View.GONE);
        }
        
        view_crop.setOnTouchListener(new OnTouchListener() {
			// Set on the first move event and never updated; each later move steps 3 px toward the
			// finger's side of that point.
			float previousY = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (previousY != 0) {
						int step = (int)(Math.signum(event.getY() - previousY) * 3);

						// Steps are kept strictly inside the image, between topBorder and the
						// bitmap height plus topBorder.
						if (v.getY() + step > topBorder && v.getY() + step + v.getHeight() < original.getHeight() + topBorder)
							v.setY(v.getY() + step);
					} else {
						previousY = event.getY();
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Returns 1 when the image fits, otherwise the smaller rounded ratio; 3000x4000 against
	 * 1080x1440 gives round(2.78) = 3 on both axes, so 3.
	 */
	private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;

      if (height > reqHeight || width > reqWidth) {
          final int heightRatio = Math.round((float) height / (float) reqHeight);
          final int widthRatio = Math.round((float) width / (float) reqWidth);
          inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
      }
      
      return inSampleSize;
	}

}
