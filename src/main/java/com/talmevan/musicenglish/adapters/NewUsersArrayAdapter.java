/*
 * List adapter for user rows: primary and secondary text, an avatar decoded from the item's byte
 * blob with rounded corners, and a plus button. Without a blob the default avatar shows. The
 * button opens SendInviteActivity for a result with request code 1 and passes the item's id1 and
 * the row position as string extras.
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

import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.activities.SendInviteActivity;
import com.talmevan.musicenglish.helpers.RoundCorners;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.List;

public class NewUsersArrayAdapter extends ArrayAdapter<UniversalListItem> {

	private Context c;
	private int id;
	private List<UniversalListItem> items;
	
	public NewUsersArrayAdapter(Context context, int textViewResourceId,
			List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
			
		}
		final UniversalListItem o = items.get(position);
		
		if (o != null) {
			// A null primary or secondary leaves that TextView as it was.
			if (o.getPrimary() != null)
			{
				TextView tv = (TextView) v.findViewById(R.id.tv_primary);
				tv.setText(o.getPrimary());
			}
			
			if(o.getSecondary() != null)
			{
				TextView tv = (TextView) v.findViewById(R.id.tv_secondary);
				tv.setText(o.getSecondary());
			}
			
			if(o.getBlob() != null)
			{
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				// The blob is decoded on every bind and then passed through
				// RoundCorners.getRoundedCornerBitmap with 5 and the ImageView's context.
				Bitmap bm = BitmapFactory.decodeByteArray( o.getBlob(), 0, o.getBlob().length);
				bm = RoundCorners.getRoundedCornerBitmap(bm, 5, iv.getContext());
				iv.setImageBitmap(bm);
			}
			else{
				((ImageView) v.findViewById(R.id.image)).setImageResource(R.drawable.default_avatar);
			}
			
			ImageButton btn = (ImageButton) v.findViewById(R.id.btn_plus);
			// A focusable button inside a list row takes the row's clicks, so turning focus off
			// keeps the row itself clickable.
			btn.setFocusable(false);
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(v.getContext(),SendInviteActivity.class);
					Bundle extras = new Bundle();
					// Both extras are strings: for id1 42 at row 3 the extras are "42" and "3".
					extras.putString("id", Long.toString(o.getId1()));
					extras.putString("position", Integer.toString(position));
					i.putExtras(extras);
					((Activity)v.getContext()).startActivityForResult(i,1);
				}
			});
			
		}
		return v;

	}
}
