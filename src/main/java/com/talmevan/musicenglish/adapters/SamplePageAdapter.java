/*
 * Feeds a fixed list of prebuilt views to a ViewPager. Each view serves as its own page key, so
 * instantiating and destroying a page only attach and detach that same view.
 */
package com.talmevan.musicenglish.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class SamplePageAdapter extends PagerAdapter {

	private List<View> pages;

	public SamplePageAdapter(List<View> pages) {
		this.pages = pages;
	}

	public View getPage(int position) {
		return pages.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = pages.get(position);
		// A view can have only one parent, so destroyItem must have removed it before the pager
		// instantiates the same position again.
		container.addView(v, 0);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
