/*
 * Checks with the Play licensing service whether this copy of the app is licensed and shows a
 * blocking dialog if it is not. checkLicense starts the check, and the refusal arrives later
 * through dontAllow. The refusal is kept in isRefusalPending, so showNotLicensed can show it
 * either on the screen on top or on a later screen that calls it.
 */
package com.priveDex.activity;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.priveDex.R;

/**
 * Asks the Play licensing service whether this copy is licensed. When it is not, the user is told
 * so and the app closes once they confirm.
 */
public class LicenseCheckActivity extends BaseActivity {

	/** Set when the refusal arrives, cleared once a screen shows it. */
	static boolean isRefusalPending=false;

	void checkLicense() {
		LicenseChecker checker = new LicenseChecker(this);
		checker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void dontAllow() {
				// The flag is set before the attempt, so a refusal that finds no screen able to
				// show it remains pending.
				isRefusalPending=true;
				showNotLicensed(topActivity);
			}
		});
	}

	/**
	 * The answer comes later: by then this screen may have handed over to another one. So the
	 * screen on top tells the user, or, if it is finishing, the next screen that resumes.
	 */
	static void showNotLicensed(final BaseActivity host) {
		// No pending refusal, no screen, or a finishing screen leaves the flag as it is, for a
		// later call.
		if(!isRefusalPending || host==null || host.isFinishing()) return;
		// The flag is cleared before the dialog opens, so the dialog appears only once.
		isRefusalPending=false;
		AlertDialog.Builder dialog = new AlertDialog.Builder(host);
		dialog.setTitle(R.string.license_title);
		dialog.setMessage(R.string.license_notlicensed);
		// The dialog can't be cancelled, so the only way out is the close button.
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.license_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// finishAffinity closes this screen and those below it with the same affinity, so
				// the app closes.
				ActivityCompat.finishAffinity(host);
			}
		});
		dialog.show();
	}
}
