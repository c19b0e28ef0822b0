/*
 * Stand-in for Localytics' analytics session (not served by any registry): it sends nothing and
 * only logs, through android.util.Log, what the app hands it. Holds the members the app calls.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

public class LocalyticsSession {

	private static final String TAG = "Localytics";
	private final String mAppKey;

	public LocalyticsSession(Context context, String appKey) {
		mAppKey = appKey;
		Log.i(TAG, "session for " + appKey + " in " + context.getPackageName());
	}

	public void open() {
		Log.i(TAG, "open " + mAppKey);
	}

	public void close() {
		Log.i(TAG, "close " + mAppKey);
	}

	public void upload() {
		Log.i(TAG, "upload " + mAppKey);
	}
}
