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

	void checkLicense() {
		LicenseChecker checker = new LicenseChecker(this);
		checker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void dontAllow() {
				showNotLicensed();
			}
		});
	}

	void showNotLicensed() {
		// The answer comes later: by then this screen may have handed over to another one, so the
		// screen on top tells the user.
		final BaseActivity host = topActivity != null ? topActivity : this;
		AlertDialog.Builder dialog = new AlertDialog.Builder(host);
		dialog.setTitle(R.string.license_title);
		dialog.setMessage(R.string.license_notlicensed);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.license_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ActivityCompat.finishAffinity(host);
			}
		});
		dialog.show();
	}
}
