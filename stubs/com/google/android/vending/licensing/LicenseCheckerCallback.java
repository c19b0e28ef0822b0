/*
 * Stand-in for Google Play licensing's answer callback: told by LicenseChecker, the licence
 * service stand-in, that this copy isn't licensed (its only answer).
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	/**
	 * Takes no reason code, unlike the library's dontAllow(int).
	 */
	void dontAllow();
}
