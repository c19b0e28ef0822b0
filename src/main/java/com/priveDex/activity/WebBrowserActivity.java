/*
 * Opens the URL from the "url" extra in a WebView with JavaScript on. BrowserClient keeps ordinary
 * links inside the WebView but catches the Twitter callback URL. The callback is handed to
 * TwitterAuthActivity as its data, and this screen closes.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priveDex.R;

/**
 * Shows the page given in the "url" extra and follows links inside it. A page that leads to
 * TwitterAuthActivity.CALLBACK_URL is handed on to TwitterAuthActivity, and the browser closes.
 */
public class WebBrowserActivity extends BaseActivity {

	private WebView mBrowser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);

		mBrowser = (WebView)findViewById(R.id.webbrowser_browser);
		mBrowser.getSettings().setJavaScriptEnabled(true);
		mBrowser.setWebViewClient(new BrowserClient());
		// The page loads only after the client is set, so redirects on the very first page also
		// pass through BrowserClient.
		mBrowser.loadUrl(getIntent().getStringExtra("url"));
	}

	class BrowserClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any other link opens in this WebView.
			if (!url.startsWith(TwitterAuthActivity.CALLBACK_URL)) return false;
			// The full callback URL, query included, becomes the data of the intent that
			// TwitterAuthActivity reads.
			Intent auth = new Intent(WebBrowserActivity.this, TwitterAuthActivity.class);
			auth.setData(Uri.parse(url));
			startActivity(auth);
			// The browser closes so the user returns to the screen that opened it rather than to
			// the callback page.
			finish();
			// Returning true keeps the WebView from trying to load the callback scheme itself.
			return true;
		}
	}
}
