/*
 * Tests ScanResultActivity, which reads the mails a scan left in the static
 * ScanProgressActivity.mEmails and groups them into rows by sender. From a row, the user can pass
 * its mails to UnsubscribeProgressActivity through the static unsubscribeEmails, or add the sender
 * to the account's ignore list. These statics outlive a test, so setUp resets them and stores a
 * single IMAP account, stopping the mail servers straight away because no fetching happens here.
 * The helpers build mails, open the activity, read each row as "name count", tick rows and confirm
 * the dialogs.
 */
package com.priveDex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priveDex.activity.BaseActivity;
import com.priveDex.activity.ScanProgressActivity;
import com.priveDex.activity.ScanResultActivity;
import com.priveDex.activity.UnsubscribeProgressActivity;
import com.priveDex.adapter.ScanResultAdapter;
import com.priveDex.content.MailFetcher;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the scan's results, grouped by sender, kept or sent on to unsubscribing. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultTest {

	/**
	 * The stored account that mail() assigns by default. Its address is the one the
	 * ACCOUNT_EMAIL_ID_EXTRA filter uses below.
	 */
	EmailAccountObject mAccount;

	@Before
	public void setUp() throws Exception {
		ScanProgressActivity.mEmails.clear();
		BaseActivity.topActivity = null;
		UnlistrApp.isScanning = false;
		MailFetcher.badFlag = false;
		ScanResultActivity.unsubscribeEmails = null;
		// The servers are needed only to create and store the account, so they are stopped at
		// once.
		TestMail servers = new TestMail();
		mAccount = servers.storedAccount(EmailAccountObject.MailProtocol.IMAP);
		servers.stop();
	}

	@After
	public void tearDown() throws Exception {
		// Tasks the activity starts on AsyncTask's shared pool can outlive a test. Waiting until
		// the pool is idle keeps them from running into the next test.
		ThreadPoolExecutor favicons = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		TestMail.waitFor(() -> favicons.getActiveCount() == 0 && favicons.getQueue().isEmpty(), 10000);
	}

	/** A mail as the scan leaves it in ScanProgressActivity.mEmails. */
	EmailObject mail(String name, String url, String email) {
		EmailObject mail = new EmailObject();
		mail.fromName = name;
		// The address is built from the lower-cased name, so "Beta" and "beta" share one address
		// and show as a single row, "Beta 2".
		mail.fromAddress = name.toLowerCase() + "@127.0.0.2";
		mail.account = mAccount;
		mail.result.autoUnsubscribeUrl = url;
		mail.result.autoUnsubscribeEmail = email;
		ScanProgressActivity.mEmails.add(mail);
		return mail;
	}

	void mails(String url, String... names) {
		for (String name : names)
			mail(name, url, null);
	}

	ScanResultActivity open(Intent intent) {
		// setup() runs the activity up to resumed, and idle() then runs the work it posted to the
		// main looper.
		ScanResultActivity activity = Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	ListView list(ScanResultActivity activity) {
		return activity.findViewById(R.id.scanresult_list);
	}

	View row(ScanResultActivity activity, int position) {
		ListView list = list(activity);
		// Passing a null convertView makes the adapter build a fresh row view for the position
		// each time.
		return list.getAdapter().getView(position, null, list);
	}

	/** The rows as shown: "sender count, ...". */
	String rows(ScanResultActivity activity) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			View row = row(activity, i);
			// The checkbox label is the sender name. The count text is trimmed before being joined
			// to it.
			rows.add(((CheckBox) row.findViewById(R.id.scanresult_checkbox)).getText() + " "
					+ ((TextView) row.findViewById(R.id.scanresult_count)).getText().toString().trim());
		}
		return String.join(", ", rows);
	}

	void check(ScanResultActivity activity, int position) {
		row(activity, position).findViewById(R.id.scanresult_checkbox).performClick();
	}

	void press(ScanResultActivity activity, int button) {
		// The button opens a confirmation dialog. Idling before and after the positive click lets
		// the dialog appear and its action run.
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void assertButtons(ScanResultActivity activity, boolean enabled) {
		assertEquals(enabled, activity.findViewById(R.id.scanresult_ignorebutton).isEnabled());
		assertEquals(enabled, activity.findViewById(R.id.scanresult_unsubscribebutton).isEnabled());
	}

	@Test
	public void selectedSenderGoesToUnsubscribing() {
		mails("http://127.0.0.2/u", "Shop", "Shop");
		mail("News", null, "leave@127.0.0.2");
		ScanResultActivity activity = open(new Intent());
		// Rows are ordered by mail count, so the two Shop mails come before the single News mail.
		// No row is ticked yet, so both buttons start disabled.
		assertEquals("Shop 2, News 1", rows(activity));
		assertButtons(activity, false);
		check(activity, 0);
		assertButtons(activity, true);
		press(activity, R.id.scanresult_unsubscribebutton);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnsubscribeProgressActivity.class.getName(), next.getComponent().getClassName());
		// Unsubscribing a row passes every mail in that row, not just one.
		assertEquals(2, ScanResultActivity.unsubscribeEmails.size());
		for (EmailObject mail : ScanResultActivity.unsubscribeEmails)
			assertEquals("Shop", mail.fromName);
	}

	@Test
	public void sendersAreGroupedFilteredAndSortedForTheAccount() {
		// The ignore entry is lower case, yet it hides the "Kept" sender, so the match ignores
		// case.
		mAccount.setIgnoreList(new ArrayList<>(Arrays.asList("kept")));
		mails("http://127.0.0.2/u", "Alpha", "Gamma", "Gamma", "Beta", "Delta", "Delta", "beta", "Delta", "Kept");
		mail("Friend", null, null);
		mail("Black", "http://127.0.0.2/u", null).result.isBlackListed = true;
		mail("Done", "http://127.0.0.2/u", null).result.containsUnsubscribeResponse = true;
		EmailAccountObject other = new EmailAccountObject(2);
		other.setEmail("other@127.0.0.3");
		mail("Other", "http://127.0.0.3/u", null).account = other;
		// The extra limits the rows to the stored account, which drops "Other".
		ScanResultActivity activity = open(new Intent().putExtra(ScanResultActivity.ACCOUNT_EMAIL_ID_EXTRA, TestMail.EMAIL));
		// Ties in count are ordered by name, so Beta comes before Gamma at 2. Kept, Friend
		// (nothing found), Black (blacklisted), Done (confirmation) and Other get no row.
		assertEquals("Delta 3, Beta 2, Gamma 2, Alpha 1", rows(activity));
		// getResultsAmount takes only the list, so this count covers the whole static list without
		// the account filter.
		assertEquals(9, ScanResultActivity.getResultsAmount(ScanProgressActivity.mEmails));
	}

	@Test
	public void selectAllAndKeepList() {
		mails("http://127.0.0.2/u", "Shop", "Shop", "News");
		ScanResultActivity activity = open(new Intent());
		ScanResultAdapter adapter = (ScanResultAdapter) list(activity).getAdapter();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem select = menu.findItem(R.id.scanresults_select);
		// The same menu item toggles between selecting all and none, and its title switches to
		// match.
		activity.onOptionsItemSelected(select);
		assertTrue(adapter.isAllItemsSelected());
		assertButtons(activity, true);
		assertEquals(activity.getString(R.string.selectnone), select.getTitle());
		activity.onOptionsItemSelected(select);
		assertButtons(activity, false);
		assertEquals(activity.getString(R.string.selectall), select.getTitle());

		check(activity, 0);
		press(activity, R.id.scanresult_ignorebutton);
		// The ignored sender is written to the stored account through Settings, so a newly loaded
		// account shows it.
		assertEquals(Arrays.asList("Shop"), new Settings(activity).loadAccounts().get(0).getIgnoreList());
		assertEquals("News 1", rows(activity));
		// The row disappears and no selection is left, so both buttons turn disabled again.
		assertButtons(activity, false);
	}

	@Test
	public void aSelectedRowActsOnItsOwnMailsOnly() {
		EmailAccountObject other = new EmailAccountObject(2);
		other.setEmail("other@127.0.0.3");
		// Index 0 of mEmails is a Shop mail from another account. Index 3 is News, and index 4,
		// added next, is a blacklisted Shop mail.
		mail("Shop", "http://127.0.0.3/u", null).account = other;
		mails("http://127.0.0.2/u", "Shop", "shop", "News");
		mail("Shop", "http://127.0.0.2/u", null).result.isBlackListed = true;
		ScanResultActivity activity = open(new Intent().putExtra(ScanResultActivity.ACCOUNT_EMAIL_ID_EXTRA, TestMail.EMAIL));
		// The row counts only "Shop" and "shop" of this account (indexes 1 and 2). Index 0 is left
		// out by account, and index 4 is left out as blacklisted.
		assertEquals("Shop 2, News 1", rows(activity));
		check(activity, 0);
		press(activity, R.id.scanresult_unsubscribebutton);
		// The unsubscribe list holds indexes 1, 2 and 4: the blacklisted mail from the same
		// account is passed on even though the row did not count it, while index 0 from the other
		// account is not.
		assertEquals(Arrays.asList(ScanProgressActivity.mEmails.get(1), ScanProgressActivity.mEmails.get(2), ScanProgressActivity.mEmails.get(4)),
				ScanResultActivity.unsubscribeEmails);
		press(activity, R.id.scanresult_ignorebutton);
		assertEquals(Arrays.asList("Shop"), new Settings(activity).loadAccounts().get(0).getIgnoreList());
		assertEquals("News 1", rows(activity));
	}

	@Test
	public void badConnectionWarnsAndNoResultsSaySo() {
		// The flag must be set before the activity opens, because the warning is raised when the
		// activity starts.
		MailFetcher.badFlag = true;
		mail("Friend", null, null);
		ScanResultActivity activity = open(new Intent());
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals(activity.getString(R.string.scanresult_badresultwarning),
				((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scanresult_titlebad).getVisibility());
		// With the warning, the bad-result title is shown in place of the normal one.
		assertFalse(activity.findViewById(R.id.scanresult_title).isShown());
	}
}
