/*
 * Shows progress while a background service scans the given email accounts, then hands off to the
 * results screen when the scan finishes. The account list arrives as a serializable intent extra,
 * is kept in a static field and is passed on to ScannerService along with an AppResultsReceiver,
 * through which the service reports progress, start, finish and cancel codes to onReceiveResult.
 * The receiver is attached in onCreate and onResume and detached in onPause. Found emails gather
 * in a static list filled through addEmails.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priveDex.AppResultsReceiver;
import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.R;
import com.priveDex.ScannerService;
import com.priveDex.UnlistrApp;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;

import java.util.ArrayList;
import java.util.List;

public class ScanProgressActivity extends BaseActivity implements AppResultsReceiver.Receiver{

	public static String ACCOUNTLIST_EXTRA = "accountlist_extra";
	public static ArrayList<EmailAccountObject> mAccounts;
	/**
	 * Static, so it outlives this activity; nothing in this class clears it.
	 */
	public static ArrayList<EmailObject> mEmails = new ArrayList<EmailObject>();
	
	/**
	 * Synchronized on the class so concurrent callers append whole lists one at a time.
	 */
	public static synchronized void addEmails(List<EmailObject> sourceList)
	{
		mEmails.addAll(sourceList);
	}
	
	private ProgressBar mProgressBar;
	private Intent scannerServiceIntent;
	private AppResultsReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScanResultActivity.cancelNotification();
		// Keeps the display on for as long as this activity's window is shown during the scan.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_scan_progress);
		mAccounts = (ArrayList<EmailAccountObject>)getIntent().getSerializableExtra(ACCOUNTLIST_EXTRA);
		mProgressBar = (ProgressBar) findViewById(R.id.scanprogress_progressbar);
		TextView hintTextView = (TextView) findViewById(R.id.scanprogress_hint);
		hintTextView.setText(Html.fromHtml(getString(R.string.scanprogress_hint)));
		// With no accounts the service is never started, so scannerServiceIntent stays null and a
		// later cancelScan only finishes.
		if (mAccounts.size() == 0)
			finish(); //Nothing to scan
		else {
			mReceiver = new AppResultsReceiver(new Handler());
			mReceiver.setReceiver(this);
			scannerServiceIntent = new Intent(this, ScannerService.class);
			// The service reads the accounts and the receiver under these two keys, so they must
			// match on both sides.
			scannerServiceIntent.putExtra("accountemail", mAccounts);
			scannerServiceIntent.putExtra("app.result.receiver", mReceiver);
			startService(scannerServiceIntent);
		}
	}

	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// Scan finished
		case 100501: {
			Toast.makeText(this, "Scan is completed", Toast.LENGTH_SHORT).show();
			startScanResultActivity();
			break;
		}
		// Scan started
		case 100502: {
			Toast.makeText(this, "Scan started", Toast.LENGTH_SHORT).show();
			break;
		}
		// Scan canceled
		case 100503: {
			cancelScan();
			break;
		}
		// Progress updated
		case 100500: {
			// The progress value is read from the result bundle under this key and passed to the
			// bar as is.
			mProgressBar.setProgress(resultData
					.getInt("app.result.receiver.progress"));
			break;
		}
		}
	}

	public void startScanResultActivity()
	{
		// Logs the timing totals kept as static fields on the application class before leaving.
		traceNetTiming();
		Intent startScanResult = new Intent(this, ScanResultActivity.class);
		startActivity(startScanResult);
		// Finishing removes this screen, so going back from the results does not return to a
		// completed scan.
		finish();
	}

	void traceNetTiming(){
		String tag = "Net Tracer";
		Log.i(tag, "Fetch detection rules: " + UnlistrApp.fetchRules + "ms");
		Log.i(tag, "Fetch message headers: " + UnlistrApp.fetchHeaders + "ms");
		Log.i(tag, "Processing headers: " + UnlistrApp.processHeaders + "ms");
		Log.i(tag, "Fetch messages: " + UnlistrApp.fetchMessages + "ms");
		Log.i(tag, "Process messages body: " + UnlistrApp.processMessages + "ms");
	}

	public void cancelScan(View v)
	{
		DialogBuilder dbuilder = new DialogBuilder();
		dbuilder.showQuestionDialog("Yes", "No", topActivity, "Confirmation", getString(R.string.cancel_confirmation), new CallBack() {
			
			@Override
			public void call(int id, Object value) {
				//Answer "Yes"
				if (id == 1)
					cancelScan();
			}
		});
	}
	
	/**
	 * Clearing the intent makes a second call skip stopService and just finish.
	 */
	private void cancelScan(){
		if (scannerServiceIntent != null){
			stopService(scannerServiceIntent);
			scannerServiceIntent = null;
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation through the same dialog as the cancel button instead of
		// leaving at once.
		cancelScan(null);
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Reattaches the receiver that onCreate handed to the service.
        if (mReceiver == null)
            mReceiver = new AppResultsReceiver(new Handler());
        mReceiver.setReceiver(this);
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: this activity is detached from the receiver while paused and
        // reattached when it resumes.
        mReceiver.setReceiver(null);
    }
}
