/*
 * Starts ScannerService for the account email passed in the intent, after switching on the
 * service-interrupted protection setting. It then finishes at once without showing a screen.
 */
package com.priveDex.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.priveDex.ScannerService;
import com.priveDex.content.Settings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NotifierActivity extends BaseActivity {

	public static final String SCHEDULE_KEY = "schedule";
	public static final String ACCOUNT_EMAIL_KEY = "accountemail";
	private String mEmail;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra yields null, which is forwarded to the service unchanged.
		mEmail = getIntent().getStringExtra(ACCOUNT_EMAIL_KEY);
		Intent scannerServiceIntent = new Intent(this, ScannerService.class);
		scannerServiceIntent.putExtra(ACCOUNT_EMAIL_KEY, mEmail);
		new Settings(this).serviceInterruptedProtection(true);
		startService(scannerServiceIntent);
		finish();
	}
}
