/*
 * Grid adapter of avatar drawable ids picked by profile gender: 0 gives the male set, 1 the female
 * set, and any other value both sets joined. The chosen array goes into the public static
 * currentGallery, shared by all instances and replaced by each constructor call. Cells are 85dp
 * square ImageViews with 8dp padding, sized with the screen density of JointActivity.activity,
 * which must already be set.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.MyProfileActivity;
import com.talmevan.musicenglish.activities.R;

public class GalleryAdapter extends BaseAdapter {
	
	public static Integer[] currentGallery;
	
	private static final Integer[] galleryMale = {
        R.drawable.xhdpi_male1, R.drawable.xhdpi_male2,
        R.drawable.xhdpi_male3, R.drawable.xhdpi_male4,
        R.drawable.xhdpi_male5, R.drawable.xhdpi_male6,
        R.drawable.xhdpi_male7, R.drawable.xhdpi_male8,
        R.drawable.xhdpi_male9, R.drawable.xhdpi_male10,
        R.drawable.xhdpi_male11, R.drawable.xhdpi_male12,
        R.drawable.xhdpi_male13, R.drawable.xhdpi_male14,
        R.drawable.xhdpi_male15, R.drawable.xhdpi_male16,
        R.drawable.xhdpi_male17, R.drawable.xhdpi_male18,
        R.drawable.xhdpi_male19
	};
	
	private static final Integer[] galleryFemale = {
        R.drawable.xhdpi_female1, R.drawable.xhdpi_female2,
        R.drawable.xhdpi_female3, R.drawable.xhdpi_female4,
        R.drawable.xhdpi_female5, R.drawable.xhdpi_female6,
        R.drawable.xhdpi_female7, R.drawable.xhdpi_female8,
        R.drawable.xhdpi_female9, R.drawable.xhdpi_female10,
        R.drawable.xhdpi_female11, R.drawable.xhdpi_female12,
        R.drawable.xhdpi_female13, R.drawable.xhdpi_female14,
        R.drawable.xhdpi_female15
	};
	
    private Context mContext;

    public GalleryAdapter(Context c) {
    	mContext = c;
    	
    	if(MyProfileActivity.myGender == 0){
    		currentGallery = galleryMale;
    	}
    	else if(MyProfileActivity.myGender == 1){
    		currentGallery = galleryFemale;
    	}
    	else{
    		// Unknown gender: offer both galleries
    		currentGallery = new Integer[galleryMale.length + galleryFemale.length];
    		
    		for(int i = 0; i < galleryMale.length; i++){
    			currentGallery[i] = galleryMale[i];
    		}
    		
    		for(int i = 0; i < galleryFemale.length; i++){
    			currentGallery[galleryMale.length + i] = galleryFemale[i];
    		}
    	}
    }

    public int getCount() {
        return currentGallery.length;
    }

    /**
     * Items are not exposed as objects: getItem always returns null and getItemId always 0, so
     * only the position identifies a cell.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A new ImageView is built only when none is recycled; a reused view keeps its size, scale
        // and padding and only gets a new image.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(getInPx(85), getInPx(85)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int m = getInPx(8);
            imageView.setPadding(m, m, m, m);
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(currentGallery[position]);
        return imageView;
    }
    
    private int getInPx(int d){
    	float scale = JointActivity.activity.getResources().getDisplayMetrics().density;
    	// Converts dp to px with rounding: 85dp at density 1.5 gives 85*1.5+0.5 = 128.0, so 128
    	// px.
    	return (int)(d * scale + 0.5f);
    }
}
