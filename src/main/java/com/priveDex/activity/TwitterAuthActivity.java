/*
 * Passes the data URI that started it to TwitterTools as the sign-in answer, then closes without
 * showing anything.
 */
package com.priveDex.activity;

import android.os.Bundle;

import com.priveDex.TwitterTools;

/**
 * Receives Twitter's OAuth callback URL as its data (from WebBrowserActivity), hands it to
 * TwitterTools so the follow or tweet that asked for sign-in goes on, and closes.
 */
public class TwitterAuthActivity extends BaseActivity {

	/** The OAuth callback that TwitterTools.requestAuth gives Twitter. */
	public static String CALLBACK_URL = "privedex-twitter://callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole callback URI is passed as text, and what is read from it is left to
		// TwitterTools.
		TwitterTools.getInstance(this).acceptAuth(getIntent().getDataString());
		finish();
	}
}
