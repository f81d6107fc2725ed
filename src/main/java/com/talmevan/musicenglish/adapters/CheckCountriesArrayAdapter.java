/*
 * Lists items, each with a label and a checkbox. A click on the box writes its state back into
 * that SimpleListItem, so the item list, not the row views, is the record of which entries are
 * checked.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.SimpleListItem;

import java.util.List;

public class CheckCountriesArrayAdapter extends ArrayAdapter<SimpleListItem> {

	private Context c;
	private int id;
	private List<SimpleListItem> items;

	public CheckCountriesArrayAdapter(Context context, int textViewResourceId,
			List<SimpleListItem> objects) {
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
			vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		final SimpleListItem o = items.get(position);
		if (o != null) {
			TextView tv = (TextView) v.findViewById(R.id.tv_country);
			tv.setText(o.getPrimary());

			CheckBox cb = (CheckBox) v.findViewById(R.id.cb_country);
			// The box is reset from the item on each bind, because a recycled row still carries
			// the checked state of the item it showed before.
			cb.setChecked(o.isChecked());
			// Each bind installs a new listener bound to the current item, so a recycled box
			// updates only the item now at this position. A click listener, unlike a change
			// listener, does not fire for the setChecked call above.
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					o.setChecked(((CheckBox) v).isChecked());
				}
			});
		}
		return v;
	}
}
