package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

// Shows a page (the help page) in a WebView; extras "title" (string res id) and "url".
public class Browser extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final int title = intent.getIntExtra("title", 0);
		if(title != 0) {
			setTitle(title);
		}

		final WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(intent.getStringExtra("url"));
	}
}
