/*
 * List adapter of checkable words. Each row shows the item's text and a checkbox that mirrors the
 * item's checked flag, and checked rows are tinted. Clicking a box updates the item, recolours the
 * row, and rebuilds the tv_result label in the list's parent from every checked item, in list
 * order.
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

public class ListForAbcArrayAdapter extends ArrayAdapter<SimpleListItem> {

	private Context c;
	private int id;
	private List<SimpleListItem> items;
	
	public ListForAbcArrayAdapter(Context context, int textViewResourceId,
			List<SimpleListItem> objects) {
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
		final SimpleListItem o = items.get(position);
		
		if (o != null) {
			if (o.getPrimary() != null)
			{
				TextView tv = (TextView) v.findViewById(R.id.tv_word);
				tv.setText(o.getPrimary());
			} 
			
			// Check state and background are set on each bind because rows are recycled; the
			// unchecked colour has alpha 0 and is fully transparent.
			final CheckBox cb = (CheckBox) v.findViewById(R.id.cb_word);
			if(o.isChecked())
			{
				cb.setChecked(true);
				v.setBackgroundColor(0x4D0099CC);
			}
			else
			{
				cb.setChecked(false);
				v.setBackgroundColor(0x00FFFFFF);
			}
			cb.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(cb.isChecked())
					{
						o.setChecked(true);
						((View) v.getParent()).setBackgroundColor(0x4D0099CC);
					}
					else
					{
						o.setChecked(false);
						((View) v.getParent()).setBackgroundColor(0x00FFFFFF);
					}
					
					// Rebuild the result text from all checked words
					TextView tv_result = (TextView) ((View) parent.getParent()).findViewById(R.id.tv_result);
					// The text is rebuilt from scratch on each click: checked items "a" and "c"
					// give "a c ", with a trailing space.
					tv_result.setText("");
					for(int i = 0; i < getCount(); i++)
					{
						if(getItem(i).isChecked())
							tv_result.setText(tv_result.getText() + getItem(i).getPrimary() + " ");
					}
					
				}
			});
			
		}
		return v;

	}
}
