/*
 * Scans each email account named in an incoming intent, one after another, on the IntentService
 * worker thread, and reports through a progress notification, result notifications and an optional
 * ResultReceiver. onHandleIntent starts a MailAnalyzer per account through processNextItem and
 * startScanner, then polls until the mProgress callback, which the analyzer calls, sets
 * mWorkIsDone. Found emails are tagged with their account and added to ScanProgressActivity's
 * shared list. onDestroy sets mIsKilled, which silences the callback and ends the polling.
 * Receiver codes are 100502 started, 100500 progress, 100501 finished and 100503 stopped.
 */
package com.priveDex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.priveDex.activity.AccountListActivity;
import com.priveDex.activity.ScanProgressActivity;
import com.priveDex.activity.ScanResultActivity;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScannerService extends IntentService {
	String serviceTag = "Scanner Service";
	private String mEmail;
	private EmailAccountObject mAccount;
	private Settings mSettings;
	private ResultReceiver resultReceiver;
	private MailAnalyzer mAnalyzer;
	/**
	 * Set by the analyzer callback, or by processNextItem for a skipped account, and polled by
	 * onHandleIntent; volatile because the two sides run on different threads.
	 */
	private volatile boolean mWorkIsDone = false;
	/**
	 * Together with mScannedAccountsCount, counts the accounts in the current intent and how many
	 * have finished; both scale the progress bar and detect the last account.
	 */
	private int mAccountSize;
	private int mScannedAccountsCount;
	/**
	 * Seconds since the last progress callback; each callback resets it, so the 300 second timeout
	 * in onHandleIntent measures inactivity rather than total scan time.
	 */
	private int mSecondsLast = 0;
	/**
	 * Addresses already scanned by this service instance; processNextItem skips any address found
	 * here, so an account repeated in the queue is scanned once.
	 */
	private List<String> mScannedAccounts = new ArrayList<String>();
	private volatile boolean mIsKilled = false;

	private Notification mNotification;

	private Bitmap mNotifyBigIcon;
	private int mNotifySmallIcon;
	private NotificationCompat.Builder mProgressBuilder;
	RemoteViews remoteViews;

	public static final int RESULT_NOTIFICATION_ID = 1;
	public static final int RESULT_NOTIFICATION_ERROR_ID = 2;
	public static final int RESULT_NOTIFICATION_PROGRESS_ID = 3;

	/**
	 * Receives analyzer events: a negative id means the scan of mAccount ended, and any other id
	 * is that account's progress from 0 to 100.
	 */
	private CallBack mProgress = new CallBack() {
		public void call(int id, Object data) {
			if (!mIsKilled) {
				if (id < 0) {
					mSettings.serviceInterruptedProtection(false);
					List<EmailObject> newmails = mAnalyzer.getEmails();

					// A null list is treated as a network error, and the error notification
					// appears only when this is the last account of the intent.
					if (newmails == null) {
						updateProgress(-1);
						if (mScannedAccountsCount == mAccountSize - 1)
							createNotification(0, true);
						mWorkIsDone = true;
						return;
					} else {
						// Tags every email with the account it came from, which
						// removeAccountEmails later matches on.
						for (int i = 0; i < newmails.size(); i++) {
							EmailObject obj = newmails.get(i);
							obj.account = mAccount;
							newmails.set(i, obj);
						}
						ScanProgressActivity.addEmails(newmails);
					}


					int resultCount=0;

					if (mEmail != null) {
						resultCount = ScanResultActivity.getResultsAmount(newmails);
					}


					Log.i(serviceTag, "Scanning done with following result: " + resultCount);

					updateProgress(-1);

					// Only the last account in the intent raises a result notification, and only
					// when it produced results.
					if (resultCount > 0 && mScannedAccountsCount == mAccountSize - 1)
						createNotification(resultCount, false);

					mWorkIsDone = true;

				} else {
					// Maps one account's 0 to 100 into its share of the overall bar: with 4
					// accounts, the second (count 1) at id 50 gives 100/4 + 50/4 = 25 + 12 = 37 in
					// integer arithmetic.
					int progress = (mScannedAccountsCount * 100 / mAccountSize) + (id / mAccountSize);
					mSecondsLast = 0;
					// Drops progress that arrives after the account's final result.
					if (!mWorkIsDone) {
						updateProgress(progress);
						updateActivityProgress(progress);
					}
				}
			}
		}
	};

	public ScannerService(String name) {
		super(name);
	}

	public ScannerService() {
		super("ScannerService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		UnlistrApp.isServiceScanning = true;
		mSettings = new Settings(this);
		loadNotifyIcon();
	}

	/**
	 * Uses the dark icon below API 11 and the light icon otherwise, keeping the resource id for
	 * small icons and a decoded bitmap for the large icon.
	 */
	void loadNotifyIcon() {
		if (Build.VERSION.SDK_INT < 11) {
			mNotifyBigIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notify_icon_dark);
			mNotifySmallIcon = R.drawable.notify_icon_dark;
		} else {
			mNotifyBigIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notify_icon_light);
			mNotifySmallIcon = R.drawable.notify_icon_light;
			ImageView v = new ImageView(this);
			v.setImageResource(mNotifySmallIcon);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(serviceTag, "Destroying service....");

		// mIsKilled makes later analyzer callbacks a no-op and ends the wait in onHandleIntent. The
		// receiver gets 100503 to learn that the scan stopped.
		mSettings.serviceInterruptedProtection(false);
		mIsKilled = true;
		if (mAnalyzer != null)
			mAnalyzer.cancelTask();
		updateProgress(-1);
		UnlistrApp.isServiceScanning = false;
		if (resultReceiver != null) {
			Bundle data = new Bundle();
			resultReceiver.send(100503, data);
		}

		UnlistrApp.isScanning = false;

		stopSelf();
	}

	/**
	 * Clears any earlier result notification for this account, shows a determinate progress
	 * notification and starts a new MailAnalyzer whose events go to mProgress; the second argument
	 * is true when the intent holds more than one account.
	 */
	void startScanner(boolean isOnDemandScan) {
		Log.i(serviceTag, "Starting scanner....");

		if (mAccount != null) {
			cancelNotification();
			createProgressNotification(null);
			mAnalyzer = new MailAnalyzer(isOnDemandScan, mAccountSize > 1, mAccount, mProgress);
			mAnalyzer.start();
		}
	}

	/**
	 * Removes every email of the given account from the shared list, so a rescan does not add a
	 * second copy of them.
	 */
	void removeAccountEmails(String email) {
		if (ScanProgressActivity.mEmails != null) {
			for (int i = 0; i < ScanProgressActivity.mEmails.size(); i++) {
				if (ScanProgressActivity.mEmails.get(i).account.getEmail().equals(email)) {
					ScanProgressActivity.mEmails.remove(i);
					// stay on the same index, the next element has shifted into it
					i--;
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without the "schedule" extra counts as an on-demand scan.
		boolean isOnDemandScan = !intent.getBooleanExtra("schedule", false);

		// Scheduled scans always proceed; an on-demand intent proceeds only when settings report
		// an interrupted service and no scan is running, and otherwise it is only logged.
		if ((mSettings.isServiceInterrupted() && !UnlistrApp.isScanning) || !isOnDemandScan) {
			resultReceiver = intent.getParcelableExtra("app.result.receiver");

			if (resultReceiver != null) {
				Bundle data = new Bundle();
				data.putString("app.result.receiver.data", "Scan started");
				resultReceiver.send(100502, data);
			}

			if (intent == null)
				return;

			// While another scan runs, shows an indeterminate queue-wait notification and polls
			// once a second for about 300 seconds, then continues even if that scan is still
			// going.
			if (UnlistrApp.isScanning) {
				createProgressNotification(UnlistrApp.getContext().getString(R.string.service_queuewait));
				int seconds = 0;

				while (UnlistrApp.isScanning) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					seconds++;

					if (seconds > 300)
						break;
				}
			}

			Log.i(serviceTag, "Recieved new Intent");
			mWorkIsDone = false;
			// The "accountemail" extra must be present: the accounts to scan, or from NotifierActivity
			// one stored account's address. An empty list scans nothing and only sends the final 100501.
			Serializable extra = intent.getSerializableExtra("accountemail");
			ArrayList<EmailAccountObject> accounts;
			if (extra instanceof String) {
				accounts = new ArrayList<EmailAccountObject>();
				EmailAccountObject account = getAccount((String) extra);
				if (account != null)
					accounts.add(account);
			} else
				accounts = (ArrayList<EmailAccountObject>) extra;

			mAccountSize = accounts.size();
			// Counters restart for each intent; mScannedAccountsCount advances after every
			// account, including skipped and timed-out ones.
			mScannedAccountsCount = 0;

			for (EmailAccountObject account : accounts) {
				mAccount = account;
				mEmail = account.getEmail();
				mWorkIsDone = false;
				mSecondsLast = 0;
				processNextItem(account, isOnDemandScan);

				// Polls once a second until the callback sets mWorkIsDone. Past 300 seconds
				// without progress, the analyzer is cancelled and the next account starts. With no
				// analyzer, or once the service is destroyed, the whole intent is abandoned.
				while (!mWorkIsDone) {
					if (mIsKilled)
						return;
					try {
						mSecondsLast++;
						if (mSecondsLast > 300) {
							if (mAnalyzer == null)
								return;

							mAnalyzer.cancelTask();
							break;
						}
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mScannedAccountsCount++;
			}

			// Reports the size of the whole shared email list, not only what this intent found.
			if (resultReceiver != null) {
				Bundle data = new Bundle();
				data.putInt("app.result.receiver.progress", ScanProgressActivity.mEmails.size());
				resultReceiver.send(100501, data);

			}
		}

		Log.i(serviceTag, "Intent processed");
	}

	/**
	 * An address already in mScannedAccounts is marked done at once without a scan; otherwise its
	 * old emails are dropped (not while UnlistrApp.isInResultsScreen is set) and a new scan
	 * starts.
	 */
	void processNextItem(EmailAccountObject account, boolean isOnDemandScan) {
		if (mScannedAccounts.contains(mEmail)) {
			mWorkIsDone = true;
		} else {
			if (!UnlistrApp.isInResultsScreen)
			removeAccountEmails(mEmail);
			mScannedAccounts.add(mEmail);
			startScanner(isOnDemandScan);
		}
	}

	/**
	 * With null text, shows "in progress" plus the current account's address and a determinate bar
	 * at 0; any other text gets an indeterminate bar. The notification is ongoing under
	 * RESULT_NOTIFICATION_PROGRESS_ID, so updateProgress replaces the same entry, and its cancel
	 * icon sends the stop-service broadcast.
	 */
	void createProgressNotification(String text) {
		String notificationText;

		remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);

		// mAccount must already be set on this path.
		if (text == null) {
			notificationText = getString(R.string.notification_inprogress) + " " + mAccount.getEmail();
			remoteViews.setProgressBar(R.id.pnotification_progress, 100, 0, false);

		} else {
			notificationText = text;
			remoteViews.setProgressBar(R.id.pnotification_progress, 100, 0, true);
		}

		Intent cancelScan = new Intent();
		cancelScan.setAction("com.Unlistr.stopService");

		remoteViews.setCharSequence(R.id.pnotification_title, "setText", getString(R.string.app_name));
		remoteViews.setInt(R.id.pnotification_icon, "setImageResource", mNotifySmallIcon);
		remoteViews.setInt(R.id.pnotification_right_icon, "setImageResource", mNotifySmallIcon);
		remoteViews.setCharSequence(R.id.pnotification_text, "setText", notificationText);
		remoteViews.setOnClickPendingIntent(R.id.pnotification_cancel_icon, PendingIntent.getBroadcast(this, 1,
				cancelScan, PendingIntent.FLAG_CANCEL_CURRENT));

		mProgressBuilder = new NotificationCompat.Builder(this);
		mProgressBuilder.setSmallIcon(mNotifySmallIcon);
		mProgressBuilder.setLargeIcon(mNotifyBigIcon);
		mProgressBuilder.setOngoing(true);
		mProgressBuilder.setContent(remoteViews);
		mProgressBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = mProgressBuilder.build();
		mNotificationManager.notify(RESULT_NOTIFICATION_PROGRESS_ID, mNotification);
	}

	/**
	 * Does nothing until createProgressNotification has built the builder and views.
	 */
	void updateProgress(int progress) {
		if (mProgressBuilder != null && remoteViews != null) {
			mProgressBuilder.setProgress(100, progress, false);
			remoteViews.setProgressBar(R.id.pnotification_progress, 100, progress, false);

			// A negative progress removes the progress notification
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (progress < 0)
				mNotificationManager.cancel(RESULT_NOTIFICATION_PROGRESS_ID);
			else {
				mNotification = mProgressBuilder.build();
				mNotificationManager.notify(RESULT_NOTIFICATION_PROGRESS_ID, mNotification);
			}
		}
	}

	void updateActivityProgress(int progress) {
		if (resultReceiver != null) {
			Bundle data = new Bundle();
			data.putInt("app.result.receiver.progress", progress);
			resultReceiver.send(100500, data);

		}
	}

	/**
	 * Posts a result or network-error notification under the account's id, so each account keeps
	 * its own entry and cancelNotification can remove it. Fills the "!count!" and "!email!"
	 * placeholders; tapping opens the result or account list screen with the account's address.
	 */
	void createNotification(int amount, boolean networkError) {

		NotificationCompat.Builder mResultBuilder = new NotificationCompat.Builder(getApplicationContext());

		String notificationText;
		Intent resultIntent;

		if (networkError) {
			notificationText = getString(R.string.notification_neterror);
			resultIntent = new Intent(this, AccountListActivity.class);
		} else {
			notificationText = getString(R.string.notification_content).replace("!count!", String.valueOf(amount));
			notificationText = notificationText.replace("!email!", mAccount.getEmail());
			resultIntent = new Intent(this, ScanResultActivity.class);
		}

		mResultBuilder.setSmallIcon(mNotifySmallIcon);
		mResultBuilder.setLargeIcon(mNotifyBigIcon);

		mResultBuilder.setContentTitle(getString(R.string.app_name));
		mResultBuilder.setContentText(notificationText);

		resultIntent.putExtra("account_email_id_extra", mAccount.getEmail());

		// Using the current time as request code makes each PendingIntent distinct, so
		// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int)(System.currentTimeMillis()), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mResultBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotification = mResultBuilder.build();
		mNotificationManager.notify((int) mAccount.getId(), mNotification);

	}

	void cancelNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
		nMgr.cancel((int) mAccount.getId());
	}

	/**
	 * Case-insensitive lookup among stored accounts; returns null when none are stored or none
	 * match.
	 */
	EmailAccountObject getAccount(String email) {
		List<EmailAccountObject> accounts = mSettings.loadAccounts();

		if (accounts == null)
			return null;

		for (EmailAccountObject object : accounts) {
			if (object.getEmail().equalsIgnoreCase(email))
				return object;
		}

		return null;
	}
}
