/*
 * Walks the user through senders whose mails were not unsubscribed automatically, loading each
 * sender's unsubscribe link in a WebView one page at a time. onCreate sorts the scan results into
 * a manual list with one entry per sender name, a blacklist and a count of senders already
 * handled, then shows an information dialog before the first page. Confirming a page deletes all
 * scanned mails from that sender on a worker thread before moving on, and skipping queues the
 * sender for another pass. When the list runs out or the user is done, blacklisted mails are
 * deleted on a second thread behind a progress dialog. The social screen then opens with the total
 * count of unsubscribed senders.
 */
package com.priveDex.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.EmailTools;
import com.priveDex.MailRemover;
import com.priveDex.R;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class ManualUnsubscribeToolActivity extends BaseActivity {

	private WebView mBrowser;
	private TextView mTitle;
	private ProgressBar mSpinner;
	/**
	 * Shares the list held statically by ScanResultActivity; generateLinksList finalizes at once
	 * when it is null.
	 */
	private List<EmailObject> mEmails = ScanResultActivity.unsubscribeEmails;
	private MailRemover mRemover;
	/**
	 * Mails which not were automatically unsubscribed.
	 */
	private List<EmailObject> mManualList = new ArrayList<EmailObject>();
	private List<EmailObject> mBlackList = new ArrayList<EmailObject>();
	private List<EmailObject> mSkippedList = new ArrayList<EmailObject>();
	/**
	 * Contains processed mails.
	 */
	private List<EmailObject> mProcessedList = new ArrayList<EmailObject>();
	/**
	 * Index into mManualList of the page being shown; it starts at -1 so the first increment in
	 * moveToNextPage lands on 0.
	 */
	private int mCurrentIndex = -1;
	/**
	 * Counts presses of the confirm button; the first press is taken back when the alert is
	 * confirmed, so it is only counted again by the re-entry.
	 */
	private int mUnsubscribedByTool = 0;
	/**
	 * Number of distinct senders whose mails were already unsubscribed; startSocialScreen adds the
	 * senders confirmed here.
	 */
	private int mAutoUnsubscribed = 0;
	/**
	 * Whether the confirmation alert has already been shown.
	 */
	private boolean mAlertShown = false;
	/**
	 * Set by the blacklist thread and read on the UI thread to compute the progress percentage.
	 */
	private int mBlackListIndex = 0;
	private int mAutoCount;
	private int mManualCount;
	private ProgressDialog mDialogProgress;
	/**
	 * Set while a SubscribedMailRemover deletes the current sender's mails.
	 */
	private boolean mRemoving = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manual_unsubscribe_tool);

		mBrowser = (WebView)findViewById(R.id.manualtool_browser);
		mTitle = (TextView)findViewById(R.id.manualtool_title);
		mSpinner = (ProgressBar)findViewById(R.id.manualtool_spinner);

		cancelNotification();
		// The lists must be built before processScanResults can start paging through mManualList.
		generateLinksList();
		setupWebView();
		processScanResults();
	}

	void processScanResults() {
		mAutoCount = EmailTools.amountOfSenders(mEmails, true);
		// Manual senders are all senders minus the automatic ones, e.g. 7 senders with 3 automatic
		// leaves 4. With none left the pages are skipped: finalizeTool deletes the blacklisted
		// mails and the social screen gets the automatic count.
		mManualCount = EmailTools.amountOfSenders(mEmails, false) - mAutoCount;
		if (mManualCount == 0) {
			finalizeTool();
		} else {
			DialogBuilder dBuilder = new DialogBuilder();
			String title = getString(R.string.information);
			String ok = getString(R.string.ok);
			// The %d placeholder is replaced by plain text substitution, so a count of 3 puts "3"
			// in its place.
			String content = getString(R.string.manualtool_popupcontent).replace("%d", mAutoCount + "");
			// Paging starts only when the user dismisses this dialog.
			dBuilder.showMessageDialog(ok, topActivity, title, content, new CallBack() {
				@Override
				public void call(int id, Object data) {
					moveToNextPage();
				}
			});
		}
	}

	/**
	 * Turns on JavaScript, zoom controls and overview fit, and bypasses the cache so each load
	 * fetches the page again. MyWebViewClient shows the spinner while a page loads.
	 */
	void setupWebView() {
		mBrowser.getSettings().setJavaScriptEnabled(true);
		mBrowser.getSettings().setBuiltInZoomControls(true);
		mBrowser.getSettings().setLoadWithOverviewMode(true);
		mBrowser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mBrowser.setWebViewClient(new MyWebViewClient());
		mBrowser.setWebChromeClient(new WebChromeClient());
	}

	/**
	 * Matches on fromName alone, so two addresses with the same display name count as one sender.
	 * It returns at the first match, and an empty list gives false.
	 */
	boolean containsSimularMail(List<EmailObject> list, EmailObject mail) {
		boolean result = false;
		for (int i = 0; i < list.size();i++) {
			String autoUnsubscribeEmail = list.get(i).result.autoUnsubscribeEmail;
			String autoUnsubscribeUrl = list.get(i).result.autoUnsubscribeUrl;
			if (list.get(i).fromName.equals(mail.fromName)) {
				result = true;
				return result;
			}
		}
		return result;

	}

	/**
	 * Makes one pass that sorts each mail. A mail that is not unsubscribed joins mManualList only
	 * if no mail with its sender name is there yet. Every blacklisted mail joins mBlackList, so a
	 * mail can be in both lists. Unsubscribed mails are gathered only to count their senders.
	 */
	void generateLinksList() {
		List<EmailObject> autoEmails = new ArrayList<EmailObject>();
		if (mEmails == null) {
			finalizeTool();
		} else {
			for (int i = 0;i < mEmails.size(); i++) {
				EmailObject email = mEmails.get(i);
				if (!email.result.hasUnsubscribed && !containsSimularMail(mManualList, email))
					mManualList.add(email);
				if (email.result.isBlackListed) {
					//All blacklisted mails must be deleted
					mBlackList.add(email);
				}
				if (email.result.hasUnsubscribed)
					autoEmails.add(email);
			}
			mAutoUnsubscribed = EmailTools.amountOfSenders(autoEmails, false);
		}
	}

	/**
	 * Moves on by one sender, and past the end hands over to finalizeTool. Index 1 of 5 titles the
	 * page e.g. "Shop (2/5)".
	 */
	void moveToNextPage() {
		mCurrentIndex++;
		if (mCurrentIndex >= mManualList.size()) {
			finalizeTool();
		} else {
			//Show the url in the browser
			mTitle.setText(mManualList.get(mCurrentIndex).fromName + " (" + (mCurrentIndex + 1) + "/" + mManualList.size() + ")");
			String autoUnsubscribeUrl = mManualList.get(mCurrentIndex).result.autoUnsubscribeUrl;
			// Stored links are HTML-escaped, so an entity such as &amp; has to become & before
			// loading.
			String urlUnescaped = StringEscapeUtils.unescapeHtml4(autoUnsubscribeUrl);
			mBrowser.loadUrl(urlUnescaped);
		}
	}

	/**
	 * Records the sender once in mSkippedList, which onDoneClick's Back branch appends for another
	 * pass, then moves on.
	 */
	public void skip(View v) {
		if (mCurrentIndex < mManualList.size()) {
			if (!mSkippedList.contains(mManualList.get(mCurrentIndex)))
				mSkippedList.add(mManualList.get(mCurrentIndex));
			moveToNextPage();
		}
	}

	void refresh() {
		mBrowser.loadUrl(StringEscapeUtils.unescapeHtml4(mManualList.get(mCurrentIndex).result.autoUnsubscribeUrl));
	}

	/**
	 * Back moves one sender back instead of leaving; only the first page closes the activity.
	 * Errors while reloading are printed and swallowed, with mCurrentIndex already decremented.
	 */
	@Override
	public synchronized void onBackPressed() {
		//Take the user to the previous url
		if (mCurrentIndex == 0) {
			finish();
		} else {
			try {
				mCurrentIndex--;
				mTitle.setText(mManualList.get(mCurrentIndex).fromName + " (" + (mCurrentIndex + 1) + "/" + mManualList.size() + ")");
				mBrowser.loadUrl(StringEscapeUtils.unescapeHtml4(mManualList.get(mCurrentIndex).result.autoUnsubscribeUrl));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects every mail in ScanProgressActivity.mEmails with the same fromName, so the deletion
	 * covers all of that sender's scanned mails and not only the listed one. A null scan list
	 * gives an empty result.
	 */
	List<EmailObject> findMailsFromSameSender(EmailObject email) {
		List<EmailObject> result = new ArrayList<EmailObject>();
		if (ScanProgressActivity.mEmails != null) {
			for (int i = 0; i < ScanProgressActivity.mEmails.size(); i++) {
				EmailObject currentMail = ScanProgressActivity.mEmails.get(i);
				if (email.fromName.equals(currentMail.fromName)) {
					result.add(currentMail);
				}
			}
		}
		return result;
	}

	/**
	 * Presses are ignored while a removal runs. On the first press the confirmation alert appears.
	 * Continue (id 1) sets mAlertShown, takes back the increment and re-enters, which then records
	 * the sender, logs the event and starts the deletion.
	 */
	public void itWorked(View v) {
		if (mRemoving)
			return;
		mUnsubscribedByTool++;
		if (mAlertShown) {
			mProcessedList.add(mManualList.get(mCurrentIndex));
			// Logs the account's mail domain and the sender address as the unsubscription event.
			Mint.logEvent(getString(R.string.event_unsubscription), MintLogLevel.Info, mManualList.get(mCurrentIndex).account.getEmailDomain(),
					mManualList.get(mCurrentIndex).fromAddress);
		}
		//Show an alert the first time they click this
		if (!mAlertShown) {
			DialogBuilder dbuilder = new DialogBuilder();
			dbuilder.showQuestionDialog("Continue", "Back", this, "Confirmation", getString(R.string.manualtool_confirmation), new CallBack() {

				@Override
				public void call(int id, Object data) {
					if (id == 1) {
						mAlertShown = true;
						mUnsubscribedByTool--;
						itWorked(v);
					}
				}
			});
		} else {
			// The worker deletes the sender's mails. Its callback runs on the UI thread, clears
			// mRemoving and loads the next page, whose onPageFinished hides the spinner shown
			// here.
			SubscribedMailRemover remover = new SubscribedMailRemover();
			remover.setCallBack(new CallBack() {
				@Override
				public void call(int id, Object data) {
					mRemoving = false;
					moveToNextPage();
				}
			});
			mSpinner.setVisibility(View.VISIBLE);
			mRemoving = true;
			remover.start();
		}
	}

	/**
	 * With blacklisted mails, deletion runs on BlackListMailRemover, which opens the social screen
	 * itself when done. Otherwise the social screen opens directly.
	 */
	void finalizeTool() {
		if (mBlackList.size() > 0) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialogProgress.show();
			BlackListMailRemover remover = new BlackListMailRemover();
			remover.start();
		} else {
			startSocialScreen();
		}
	}

	void startSocialScreen() {
		final Intent socialScreen = new Intent(this, SocialScreenActivity.class);
		// Auto-unsubscribed senders plus distinct senders confirmed here, e.g. 3 + 2 gives 5.
		socialScreen.putExtra("resultcount", mAutoUnsubscribed + EmailTools.amountOfSenders(mProcessedList, false));
		startActivity(socialScreen);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manual_unsubscribe_tool, menu);
		updateMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_refreshpage:
			refresh();
			break;
		case R.id.menu_done:
			onDoneClick();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Done (id 1) calls finalizeTool on the last sender remover, if any, then finalizes. Back
	 * drops the senders before the current one, appends the skipped ones and restarts. For
	 * example, with A..E at index 3 and B skipped, the list becomes D, E, B and D is shown.
	 */
	public void onDoneClick() {
		DialogBuilder dbuilder = new DialogBuilder();
		dbuilder.showQuestionDialog("Done", "Back", this, "Confirmation", getString(R.string.manualtool_doneconfirmation), new CallBack() {

			@Override
			public void call(int id, Object data) {
				if (id == 1) {
					if (mRemover != null) {
						mRemover.finalizeTool();
					}
					finalizeTool();
				} else {
					for (int i = 0; i< mCurrentIndex; i++) {
						mManualList.remove(0);
					}
					mManualList.addAll(mSkippedList);
					mSkippedList.clear();
					mCurrentIndex = -1;
					moveToNextPage();
				}
			}
		});
	}

	public static void cancelNotification() {
		cancelNotification(1, true);
	}

	/**
	 * Looks up the service through BaseActivity.topActivity. When cancelAll is true, every
	 * notification of the app is cleared and notificationId is ignored.
	 */
	public static void cancelNotification(int notificationId, boolean cancelAll) {
		String ns = Context.NOTIFICATION_SERVICE;
		if (ns != null) {
			NotificationManager nMgr = (NotificationManager) BaseActivity.topActivity.getSystemService(ns);
			if (cancelAll)
				nMgr.cancelAll();
			else
				nMgr.cancel(notificationId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Deletes each blacklisted mail by protocol: IMAP by folder and id, otherwise by uidl. It
	 * calls finalizeTool after every mail, and the progress for mail i of n is 100*(i+1)/n, e.g.
	 * the second of 4 gives 50.
	 */
	public class BlackListMailRemover extends Thread {

		public void run() {
			MailRemover remover = new MailRemover();
			for (int i = 0; i < mBlackList.size(); i++) {
				final EmailObject email = mBlackList.get(i);
				if (email.account.getProtocol() == EmailAccountObject.MailProtocol.IMAP)
					remover.deleteImapEmail(email.account, email.folderName, email.id);
				else
					remover.deletePopEmail(email.account, email.uidl);
				remover.finalizeTool();
				// Stored in a field so the UI-thread runnable can read it.
				mBlackListIndex = i;
				runOnUiThread(new Runnable() {
					public void run() {
						mDialogProgress.setProgress(100 * (mBlackListIndex + 1) / mBlackList.size());
					}
				});
			}
			if (mDialogProgress != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						mDialogProgress.dismiss();
					}
				});
			}
			Log.i("ManualTool", "deleted: " + mBlackList.size());
			// Runs after the dismiss is posted, so the dialog closes before the social screen
			// opens.
			runOnUiThread(new Runnable() {
				public void run() {
					startSocialScreen();
				}
			});
		}
	}

	/**
	 * Stores its MailRemover in the activity's mRemover so onDoneClick can call finalizeTool on
	 * it. It reads mCurrentIndex when it runs, and mRemoving keeps itWorked from starting another
	 * removal meanwhile. Its callback gets id 0 on the UI thread.
	 */
	public class SubscribedMailRemover extends Thread {
		private List<EmailObject> emails;
		private DialogBuilder mBuilder;
		private CallBack mCback;

		public void setCallBack(CallBack cback) {
			mCback = cback;
		}

		public void run() {
			mRemover = new MailRemover();

			emails = findMailsFromSameSender(mManualList.get(mCurrentIndex));
			for (int i = 0; i < emails.size(); i++) {
				final EmailObject email = emails.get(i);
				if (email.account.getProtocol() == EmailAccountObject.MailProtocol.IMAP)
					mRemover.deleteImapEmail(email.account, email.folderName, email.id);
				else
					mRemover.deletePopEmail(email.account, email.uidl);
			}		
			mRemover.finalizeTool();
			runOnUiThread(new Runnable() {
				public void run() {
					mCback.call(0, null);
				}
			});
		}
	}

	class MyChromeClient extends WebChromeClient
	{
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

			DialogBuilder dbuilder = new DialogBuilder();
			return super.onJsAlert(view, url, message, result);
		}

	}

	/**
	 * Shows the spinner when a page starts loading and hides it when loading finishes.
	 */
	class MyWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) {
			mSpinner.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mSpinner.setVisibility(View.VISIBLE);
		}
	}
}
