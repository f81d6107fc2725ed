/*
 * Fills buddy rows with the nickname, a highlight when image1 is non-zero, and an avatar decoded
 * from the item's blob with rounded corners, or a default image. Each row's message and exchange
 * buttons close the current activity and open JointMessagesActivity or PlaylistActivity. The
 * extras are strings holding the buddy's id, nickname and avatar text, plus the user's own id from
 * JointActivity.me.
 */
package com.talmevan.musicenglish.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.JointActivity;
import com.talmevan.musicenglish.activities.JointMessagesActivity;
import com.talmevan.musicenglish.activities.PlaylistActivity;
import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.RoundCorners;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.List;

public class BuddiesArrayAdapter extends ArrayAdapter<UniversalListItem> {
	/**
	 * Used for inflating and, in the button handlers, cast to Activity to be finished and to start
	 * the next screen, so it must be an Activity.
	 */
	private Context c;
	private int id;
	private List<UniversalListItem> items;
	
	public BuddiesArrayAdapter(Context context, int textViewResourceId, List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		this.c = context;
		id = textViewResourceId;
		items = objects;
	}

	/**
	 * Replaces the context used by later inflation and button taps. It must also be an Activity.
	 */
	public void setContext(Context c) {
		this.c = c;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		UniversalListItem o = items.get(position);
		if (o != null) {

			if (o.getPrimary() != null) {
				TextView tv1 = (TextView) v.findViewById(R.id.tv_nickname);
				tv1.setText(o.getPrimary());
			}

			if (o.getImage1() == 0)
				v.setBackgroundColor(0x00ffffff);
			else
				v.setBackgroundColor(0x4d0099cc);
			
			// Null or empty bytes fall back to the default avatar. Both branches set an image so a
			// recycled row never shows the previous buddy's picture.
			if(o.getBlob() != null && o.getBlob().length != 0) {
				ImageView iv = (ImageView)v.findViewById(R.id.iv_avatar);
				Bitmap bm = BitmapFactory.decodeByteArray(o.getBlob(), 0, o.getBlob().length);
				// Corners are rounded with radius 5 before display.
				bm = RoundCorners.getRoundedCornerBitmap(bm, 5, iv.getContext());
				iv.setImageBitmap(bm);
			} else {
				((ImageView)v.findViewById(R.id.iv_avatar)).setImageResource(R.drawable.default_avatar);
			}
			
			ImageButton btn_message = (ImageButton)v.findViewById(R.id.btn_message);
			btn_message.setFocusable(false);
			btn_message.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The item is read through getItem at tap time, from the list held by
					// ArrayAdapter.
					long hisId = getItem(position).getId1();
					long myId = JointActivity.me.getId();
					
					Intent intent = new Intent(v.getContext(), JointMessagesActivity.class);
					Bundle extras = new Bundle();

					extras.putString("id", Long.toString(hisId));
					extras.putString("myId", Long.toString(myId));
					extras.putString("fromadapter", "true");
					extras.putString("hisNickname", getItem(position).getPrimary());
					extras.putString("hisAvatar", getItem(position).getAdditionalText());
					intent.putExtras(extras);
					((Activity)c).finish();
					c.startActivity(intent);
				}
			});
			ImageButton btn_exchange = (ImageButton)v.findViewById(R.id.btn_exchange);	
			btn_exchange.setFocusable(false);
			btn_exchange.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The static lastExtras of JointMessagesActivity is cleared before the
					// playlist screen opens.
					JointMessagesActivity.lastExtras = null;
					long hisId = getItem(position).getId1();
					long myId = JointActivity.me.getId();
					
					Intent intent = new Intent(v.getContext(), PlaylistActivity.class);
					Bundle extras = new Bundle();

					extras.putString("hisId", Long.toString(hisId));
					extras.putString("myId", Long.toString(myId));
					extras.putString("nickname", getItem(position).getPrimary());
					extras.putString("hisAvatar", getItem(position).getAdditionalText());
					// The playlist screen is opened at page "1".
					extras.putString("page", "1");
					intent.putExtras(extras);
					((Activity)c).finish();					
					c.startActivity(intent);
				}
			});
		}
		return v;
	}
}
