/*
 * Binds rows that show a pair of avatars, a title, a date and "new" indicator icons, and makes
 * those indicator icons blink. The constructor starts a self-reposting task on a Handler that
 * flips the visibility of every view held in listToBlink. getView adds the row's indicator views
 * to that set or removes them, depending on the type code after the '%' in the secondary text. The
 * additional text and data fields each pack two values around a '%'. Tapping either avatar opens
 * the profile screen for that avatar's id.
 */
package com.talmevan.musicenglish.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.MyProfileActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.asynctasks.LoadAvatar;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OffersArrayAdapter extends ArrayAdapter<UniversalListItem> {

	private Context c;
	private int id;
	private List<UniversalListItem> items;
	private boolean visible = true;
	/**
	 * Shared between getView and blinkerTask. Row views are recycled, so getView must remove
	 * indicators that are no longer flagged, or a reused row keeps blinking.
	 */
	private Set<View> listToBlink = new HashSet<View>();
	public Handler	handler;

	public OffersArrayAdapter(Context context, int textViewResourceId, List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
		handler = new Handler();
		// The first toggle runs after 100 ms; after that blinkerTask reposts itself every 500 ms.
		handler.postDelayed(blinkerTask, 100);
	}

	public List<UniversalListItem> getList() {
		return items;
	}


	/**
	 * visible is flipped only inside the loops, so it changes only when the set holds at least one
	 * view; with an empty set every tick takes the hiding branch again.
	 */
	public Runnable blinkerTask = new Runnable() {
		@Override
		public void run() {
			if(visible){
	      	 	for (View v : listToBlink) {
	      	 		v.setVisibility(View.INVISIBLE);
	      	 		visible = false;
	      	 	}
			} else {
	      	 	for (View v : listToBlink) {
	      	 		v.setVisibility(View.VISIBLE);
	      	 		visible = true;
	      	 	}
	      	 	
	  		}
			handler.postDelayed(this, 500);
		}
	};

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);				
		}

		UniversalListItem o = items.get(position);
		if (o != null) {

			if(o.getPrimary() != null){
				TextView tv = (TextView) v.findViewById(R.id.tv_songname);
				tv.setText(o.getPrimary());
			}

			if(o.getAdditionalText() != null){
				// "(.*?)%.*" keeps the text before the first '%' and ".*?%(.*)" keeps the text
				// after it, so "a.png%b.png" gives "a.png" and "b.png". Without a '%' neither
				// pattern matches, and both values are the whole string.
				String avatar1 = o.getAdditionalText().replaceAll("(.*?)%.*", "$1");
				String avatar2 = o.getAdditionalText().replaceAll(".*?%(.*)", "$1");
				// The data field is split the same way, so "12%34" gives id1 = 12 and id2 = 34; a
				// part that is not a number throws NumberFormatException.
				final Long id1 = Long.parseLong(o.getData().replaceAll("(.*?)%.*", "$1"));
				final Long id2 = Long.parseLong(o.getData().replaceAll(".*?%(.*)", "$1"));

				ImageView iv1 = (ImageView) v.findViewById(R.id.iv_avatar1);
				// A new load starts on every bind, so a recycled row gets a fresh load for its
				// current item.
				new LoadAvatar(avatar1, null, null, iv1, id1, false).execute();

				ImageView iv2 = (ImageView) v.findViewById(R.id.iv_avatar2);
				new LoadAvatar(avatar2, null, null, iv2, id2, false).execute();

				// The listener captures this bind's id1, and rebinding replaces it. The click
				// passes the id as a string with class "messages", then finishes the hosting
				// activity.
				iv1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(v.getContext(), MyProfileActivity.class);
						Bundle extras = new Bundle();
						extras.putString("id", Long.toString(id1));
						extras.putString("class", "messages");
						i.putExtras(extras);
						v.getContext().startActivity(i);
						((Activity) v.getContext()).finish();
					}});
				iv2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(v.getContext(), MyProfileActivity.class);
						Bundle extras = new Bundle();
						extras.putString("id", Long.toString(id2));
						extras.putString("class", "messages");
						i.putExtras(extras);
						v.getContext().startActivity(i);
						((Activity) v.getContext()).finish();
					}});

			}
			
			if(o.getSecondary() != null) {
				TextView tv = (TextView) v.findViewById(R.id.tv_date);
				ImageView iv1 = (ImageView) v.findViewById(R.id.iv_new1);
				ImageView iv2 = (ImageView) v.findViewById(R.id.iv_new2);
				String key = o.getSecondary();
				tv.setText(key.replaceAll("(.*?)%.*", "$1"));

				// The part after '%' selects the indicators: "text%1" shows the date "text" and
				// only the message icon. A type other than "0", "1" or "2" leaves the icons and
				// set membership as the recycled view had them.
				String type = key.replaceAll(".*?%(.*)", "$1");
				if(type.equals("0")){
					iv1.setVisibility(ImageView.GONE);
					iv2.setVisibility(ImageView.GONE);
					// Removing the views from the set stops them blinking once they are hidden.
					listToBlink.remove(iv1);
					listToBlink.remove(iv2);
				} else if(type.equals("1")){
					iv1.setVisibility(ImageView.VISIBLE);
					iv2.setVisibility(ImageView.GONE);
					iv1.setBackgroundResource(R.drawable.msg);
					listToBlink.add(iv1);
					listToBlink.remove(iv2);
				} else if(type.equals("2")){
					iv1.setVisibility(ImageView.VISIBLE);
					iv2.setVisibility(ImageView.VISIBLE);
					iv1.setBackgroundResource(R.drawable.msg);
					iv2.setBackgroundResource(R.drawable.atchmnt);
					listToBlink.add(iv1);
					listToBlink.add(iv2);
				}
			}
		}
		return v;
	}

}
