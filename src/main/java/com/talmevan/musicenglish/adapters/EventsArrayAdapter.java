/*
 * Shows list items with a nickname, a text, an avatar and up to three marker icons, and makes
 * those icons blink. getView fills each row from a UniversalListItem and records which icon views
 * are showing markers in listToBlink. The Runnable started in the constructor runs on the handler
 * every 500 ms and toggles all those views between visible and invisible, using the shared visible
 * flag.
 */
package com.talmevan.musicenglish.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.R;
import com.talmevan.musicenglish.helpers.RoundCorners;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventsArrayAdapter extends ArrayAdapter<UniversalListItem> {

	private Context context;
	private int id;
	private List<UniversalListItem> items;
	private boolean visible=true;
	/**
	 * Icon views that currently show a marker; shared between getView, which adds and removes
	 * them, and blinkerTask, which toggles them.
	 */
	private List<View> listToBlink = new ArrayList<View>();
	public Handler handler;

	public EventsArrayAdapter(Context context, int textViewResourceId,
			List<UniversalListItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.id = textViewResourceId;
		this.items = objects;
		handler = new Handler();
		// Starts blinking 100 ms after creation; blinkerTask then reposts itself, so it keeps
		// running on the handler from then on.
		handler.postDelayed(blinkerTask, 100);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		UniversalListItem i = items.get(position);
		if (i != null) {
				if (i.getPrimary() != null) {
					TextView tv = (TextView) v.findViewById(R.id.tv_nickname);
					tv.setText(i.getPrimary());
				}
				if (i.getSecondary() != null) {
					TextView tv = (TextView) v.findViewById(R.id.tv_text);
					tv.setText(i.getSecondary());
				}
				// The blob is decoded as an image and given rounded corners; a null or empty blob
				// falls back to the default avatar.
				if (i.getBlob()!=null && i.getBlob().length != 0) {
					ImageView iv = (ImageView) v.findViewById(R.id.avatar);
					Bitmap bm = BitmapFactory.decodeByteArray(i.getBlob(), 0, i.getBlob().length);
					bm = RoundCorners.getRoundedCornerBitmap(bm, 5, iv.getContext());
					iv.setImageBitmap(bm);
				} else {
					((ImageView) v.findViewById(R.id.avatar)).setImageResource(R.drawable.default_avatar);
				}
				// The data text carries the markers msg, atchmnt and offer inside the displayed
				// text. Each marker found takes the next free icon slot in the order icon1, icon2,
				// icon3, and unused slots are hidden.
				if (!i.getData().equals("")) {
					//делаем коллекцию номеров нужных иконок
					List<Integer> list = new ArrayList<Integer>(Arrays.asList(R.id.icon1, R.id.icon2, R.id.icon3));	
					// A recycled row view may still have icons in the blink list from its previous
					// item, so they are removed before being assigned again.
					listToBlink.removeAll(Arrays.asList(v.findViewById(R.id.icon1), v.findViewById(R.id.icon2), v.findViewById(R.id.icon3)));
					if (i.getData().contains("msg")) {//если есть отметка msg
						ImageView iv = (ImageView) v.findViewById(list.get(0));
						iv.setBackgroundResource(R.drawable.msg);
						//удаляем использованную ячейку
						list.remove(0);	
						//добавляем в мигалку
						listToBlink.add(iv);
					}
					if (i.getData().contains("atchmnt")) {//если есть отметка atchmnt
						ImageView iv = (ImageView) v.findViewById(list.get(0));
						iv.setBackgroundResource(R.drawable.atchmnt);
						//удаляем использованную ячейку
						list.remove(0);		
						//добавляем в мигалку						
						listToBlink.add(iv);
					}	
					if (i.getData().contains("offer")) {//если есть отметка offer
						ImageView iv = (ImageView) v.findViewById(list.get(0));
						iv.setBackgroundResource(R.drawable.offer);
						//удаляем использованную ячейку
						list.remove(0);	
						//добавляем в мигалку
						listToBlink.add(iv);
					}	
					//скрываем оставшиеся ячейки
					for (int j=0; j<list.size(); j++) {
						ImageView iv = (ImageView) v.findViewById(list.get(j));
						iv.setVisibility(View.INVISIBLE);
					}
					TextView tv = (TextView) v.findViewById(R.id.tv_date);
					// The markers are stripped before display, e.g. "12:30 msgoffer" shows "12:30
					// " with icon1 as msg, icon2 as offer and icon3 hidden.
					tv.setText(i.getData().replaceAll("atchmnt","").replaceAll("offer","").replaceAll("msg",""));
				}
		}
		return v;
	}
	
	/** таймер, периодически мигающий пиктограммами */
	public Runnable blinkerTask = new Runnable() {
		
		@Override
		public void run() {
			if (visible) {
				for(View v:listToBlink) {
					v.setVisibility(View.INVISIBLE);
					visible=false;
				}
			} else {
				for(View v:listToBlink) {
					v.setVisibility(View.VISIBLE);
					visible=true;
				}
			}
			// Reschedules itself, so each phase lasts 500 ms.
			handler.postDelayed(this, 500);
		}
	};

}
