/*
 * Shows each playlist name next to a folder icon, indented 40dp, with the row's divider set to
 * INVISIBLE so it still takes up space.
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

public class ChoosePlaylistArrayAdapter extends ArrayAdapter<UniversalListItem> {
	private Context c;
	private int id;
	private List<UniversalListItem> items;
	
	public ChoosePlaylistArrayAdapter(Context context, int textViewResourceId, List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		this.c = context;
		id = textViewResourceId;
		items = objects;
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
			TextView tv = (TextView) v.findViewById(R.id.tv_playlist);
			tv.setText(o.getPrimary());
			// 40dp converted to pixels
			int px = (int)(40 * v.getContext().getResources().getDisplayMetrics().density + 0.5f);
			tv.setPadding(px, 0, 0, 0);
			ImageView image = (ImageView) v.findViewById(R.id.image);
			image.setBackgroundResource(R.drawable.folder);
			ImageView divider = (ImageView)v.findViewById(R.id.divider1);
			// INVISIBLE rather than GONE, so the divider keeps its space and row heights stay the
			// same.
			divider.setVisibility(View.INVISIBLE);
		}
		return v;
	}
}
