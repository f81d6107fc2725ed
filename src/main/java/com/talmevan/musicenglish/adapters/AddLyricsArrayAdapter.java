/*
 * Renders each lyrics-source option as a list row showing the item's primary text and image. The
 * row layout id comes from the constructor.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.List;

public class AddLyricsArrayAdapter extends ArrayAdapter<UniversalListItem> {

	private Context c;
	private int id;
	private List<UniversalListItem> items;

	public AddLyricsArrayAdapter(Context context, int textViewResourceId,
			List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A row is inflated only when the list passes no recycled row. A recycled row is rebound
		// with the new item's text and image.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		final UniversalListItem o = items.get(position);
		// For a null item the row is returned untouched, so a recycled row would still show the
		// previous item's text and image.
		if (o != null) {
			TextView tv = (TextView) v.findViewById(R.id.tv_primary);
			tv.setText(o.getPrimary());

			ImageView iv = (ImageView) v.findViewById(R.id.lyrics_image);
			// getImage1 must return a drawable resource id, since it goes straight to
			// setImageResource.
			iv.setImageResource(o.getImage1());
		}
		return v;
	}
}
