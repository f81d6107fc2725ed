/*
 * Binds playlist rows: the name, an optional leading icon, a highlight background and an optional
 * action button whose click depends on the drawable id stored in image2. Both the button's
 * visibility and every action go through the static PlaylistActivity.activity, so that activity
 * must be set while this adapter draws. The recycle-clear action asks for confirmation through
 * DeleteActivity, with the result coming back as CLEAN_RECYCLE. The edit action opens
 * AddSongActivity for the item's id1, and the restore action calls restoreFiles on the item.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.AddSongActivity;
import com.talmevan.musicenglish.activities.DeleteActivity;
import com.talmevan.musicenglish.activities.PlaylistActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlaylistArrayAdapter extends ArrayAdapter<UniversalListItem> {

	private Context c;
	private int id;
	private List<UniversalListItem> items;

	public PlaylistArrayAdapter(Context context, int textViewResourceId, List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);				
		}
		final UniversalListItem o = items.get(position);
		if (o != null) {
			TextView tv1 = (TextView) v.findViewById(R.id.tv_playlist);
			tv1.setText(o.getPrimary());  
			
			ImageView iv1 = (ImageView) v.findViewById(R.id.image);
			// The 40 dp left padding keeps the text clear of the icon; at density 2.0 it is 40 * 2
			// + 0.5 = 80.5, truncated to 80 px. The else branch resets padding and background
			// because views are recycled.
			if(o.getImage1() != 0){
				iv1.setBackgroundResource(o.getImage1());
				int padding_in_dp = 40;
				final float scale = v.getContext().getResources().getDisplayMetrics().density;
				int padding_in_pixels = (int) (padding_in_dp * scale + 0.5f);
				tv1.setPadding(padding_in_pixels, 0, 0, 0);
			} else {
				tv1.setPadding(0, 0, 0, 0);
				iv1.setBackgroundResource(0);
			}
			
			// The colors are ARGB ints: 0xFFFFFF has alpha 0 and is fully transparent, while
			// 0x4D0099CC is a blue tint at about 30% opacity.
			if(o.getData().equals("0"))
				v.setBackgroundColor(0xFFFFFF);
			else v.setBackgroundColor(0x4D0099CC);
			
			final ImageButton btn_playlist = (ImageButton) v.findViewById(R.id.btn_playlist);
			ImageView divider = (ImageView) v.findViewById(R.id.divider1);
			// The button and divider are shown only when the item has an image2 and joint
			// send-offer mode is off.
			if((o.getImage2() != 0) && !PlaylistActivity.activity.jointSendOfferMode){
				btn_playlist.setImageResource(o.getImage2());
				btn_playlist.setVisibility(ImageButton.VISIBLE);
				// A focusable button inside a ListView row would take focus from the row, so the
				// row could no longer be clicked.
				btn_playlist.setFocusable(false);
				// The image2 drawable decides the action; for any other drawable no listener is
				// set here.
				if(o.getImage2() == R.drawable.recycle_clear){
					btn_playlist.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							File recycle = new File(GetSome.getRecycleDirectory());
							Bundle extras = new Bundle();
							// The confirmation text ends with the number of entries in the recycle
							// directory, such as "(3)".
							String question = v.getContext().getString(R.string.empty_recycle)+"\n"+"("+recycle.list().length+")";
							String button = v.getContext().getString(R.string.empty);
							extras.putString("qst", question);
							extras.putString("btn", button);
							Intent i = new Intent(v.getContext(), DeleteActivity.class);
							i.putExtras(extras);
							PlaylistActivity.activity.startActivityForResult(i, PlaylistActivity.CLEAN_RECYCLE);
						}});
				} else if(o.getImage2() == R.drawable.edit){
					btn_playlist.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent i = new Intent(v.getContext(), AddSongActivity.class);
							Bundle extras = new Bundle();
							extras.putString("id_song", Long.toString(o.getId1()));
							extras.putString("previous_activity", "playlist");
							i.putExtras(extras);
							v.getContext().startActivity(i);
							// The song id goes as a decimal string with previous_activity
							// "playlist", and the playlist screen is finished after the editor
							// starts.
							PlaylistActivity.activity.finish();
							}});
				}
				else if(o.getImage2() == R.drawable.circlearrows){
					btn_playlist.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The single item is passed as a one-element list.
							PlaylistActivity.activity.restoreFiles(Arrays.asList(o));
						}});
				}
					
				
				

				// The divider's visibility always matches the button's.
				divider.setVisibility(ImageButton.VISIBLE);
			} else {
				divider.setVisibility(ImageButton.INVISIBLE);
				btn_playlist.setVisibility(ImageButton.INVISIBLE);
			}
		}
		return v;
	}

}
