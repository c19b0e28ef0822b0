/*
 * Forwards results that reach a ResultReceiver to whichever Receiver was set last.
 * setReceiver(null) detaches the screen, and later results are then ignored.
 */
package com.priveDex;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the services' results to the screen that shows them, on the Handler's thread. Results
 * that arrive while no receiver is set are dropped.
 */
public class AppResultsReceiver extends ResultReceiver {

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver mReceiver;

	public AppResultsReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The field is read once into a local, so the null check and the call always use the same
		// receiver even if setReceiver runs meanwhile.
		Receiver receiver = mReceiver;
		if (receiver != null)
			receiver.onReceiveResult(resultCode, resultData);
	}
}
