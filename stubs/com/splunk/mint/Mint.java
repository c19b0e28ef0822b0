/*
 * Stand-in for Splunk Mint's crash and event reporting (not served by any registry): it sends
 * nothing and only logs, through android.util.Log, what the app hands it. Holds the members the
 * app calls.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

	private static final String TAG = "Mint";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session for " + apiKey + " in " + context.getPackageName());
	}

	public static void logEvent(String eventName, MintLogLevel level, String key, String value) {
		Log.i(TAG, level + " " + eventName + ": " + key + "=" + value);
	}
}
