/*
 * Callback that receives a MyScrollView with its new scroll position x, y and its previous
 * position oldx, oldy.
 */
package com.talmevan.musicenglish.helpers;

public interface ScrollViewListener {
	
	void onScrollChanged(MyScrollView scrollView, 
			int x, int y, int oldx, int oldy);
	
}
