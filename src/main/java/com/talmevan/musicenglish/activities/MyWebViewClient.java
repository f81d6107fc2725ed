/*
 * Keeps link navigation inside the WebView by loading each requested URL into the same view.
 */
package com.talmevan.musicenglish.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient {
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      view.loadUrl(url);
      return true;
    }
}
