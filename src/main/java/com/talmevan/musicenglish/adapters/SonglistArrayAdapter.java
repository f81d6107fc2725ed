/*
 * Shows songs as two-line rows: the primary text is parsed as HTML so its markup is rendered, and
 * the secondary text is shown as plain text.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.List;

public class SonglistArrayAdapter extends ArrayAdapter<UniversalListItem> {

	private Context c;
	private int id;
	private List<UniversalListItem> items;

	public SonglistArrayAdapter(Context context, int textViewResourceId,
			List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Rows are inflated only when no recycled row is passed in; otherwise the recycled row is
		// rebound.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		final UniversalListItem o = items.get(position);
		if (o != null) {
			TextView tv1 = (TextView) v.findViewById(R.id.tv_primary);
			// Because of fromHtml, '<' and '&' in the primary text are read as markup, and runs of
			// whitespace collapse to one space.
			tv1.setText(Html.fromHtml(o.getPrimary()));

			TextView tv2 = (TextView) v.findViewById(R.id.tv_secondary);
			tv2.setText(o.getSecondary());
		}
		return v;
	}
}
