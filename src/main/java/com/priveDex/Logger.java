/*
 * Logs a short message or the calling method's name under one fixed tag.
 */
package com.priveDex;

import android.util.Log;

/** Debug traces through android.util.Log, tagged with the calling class. */
public class Logger {

	private static final String TAG = "Unlistr";

	/** Logs the class and method that called it. */
	public static void v() {
		// Element 0 of the trace is v() itself, so element 1 is the method that called it.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		Log.v(TAG, caller.getClassName() + "." + caller.getMethodName() + "()");
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}
}
