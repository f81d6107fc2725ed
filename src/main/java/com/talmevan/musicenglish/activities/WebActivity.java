/*
 * Opens a web search for the passed query plus the word "lyrics" and waits for the user to copy
 * text. The first non-empty clipboard change returns that text as "copied_text" with RESULT_OK and
 * closes the screen. The Up button closes without setting a result.
 */
package com.talmevan.musicenglish.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talmevan.musicenglish.R;

public class WebActivity extends Activity{

	/**
	 * Holds the last copied text; it is only read inside the clipboard listener.
	 */
	String copied_text;
	ClipboardManager.OnPrimaryClipChangedListener clipListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		WebView wv = (WebView)findViewById(R.id.wv);
		MyWebViewClient client = new MyWebViewClient();
	    wv.setWebViewClient(client);
	    String query = getIntent().getExtras().getString("query");
	    // The query is URL-encoded; the appended " lyrics" and the rest of the address are passed
	    // as they are.
	    wv.loadUrl("http://www.google.com/search?hl=en&site=&source=hp&q="+Uri.encode(query)+" lyrics&btnG");	    
	    wv.getSettings().setBuiltInZoomControls(true);	
	    final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    // The listener fires for any clipboard change while this screen lives (onDestroy removes
	    // it), so copying text from the page is what ends this screen; a clip without text is
	    // passed over.
	    clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
            	ClipData cp = cm.getPrimaryClip();
            	CharSequence text = cp.getItemAt(0).getText();
            	copied_text = text == null ? "" : text.toString();
            	if(!copied_text.isEmpty()){ 
            		Intent i = new Intent();
            		Bundle extras = new Bundle();
            		extras.putString("copied_text", copied_text);
            		i.putExtras(extras);
            		setResult(Activity.RESULT_OK, i);
            		WebActivity.this.finish();           		
            	}
            }
        };
	    cm.addPrimaryClipChangedListener(clipListener);
	    Toast.makeText(this, getResources().getString(R.string.find_lyrics_and_copy), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up button is handled, yet every item is reported as consumed.
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
		}				
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
	}
}
