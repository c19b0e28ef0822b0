/*
 * Stand-in for Google Play's licensing service (no artifact of it is served): it always refuses.
 * No key, setting, date or call makes it answer otherwise. Like the service, it answers later, on
 * the main thread, not inside checkAccess.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

public class LicenseChecker {

	private final Handler mHandler;

	/**
	 * The library's constructor also takes a Policy and a public key; this one takes only the
	 * Context.
	 */
	public LicenseChecker(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow();
			}
		});
	}
}
