/*
 * Runs whole scans under Robolectric. AccountActivity lists an account's folders and starts
 * ScanProgressActivity, which starts ScannerService. The test runs the service's onHandleIntent on
 * its own daemon thread and idles the main looper to deliver what the service posts. A server
 * socket that accepts connections and never replies keeps a scan stalled, which the cancel and
 * give-up tests rely on. setUp resets the static scan flags and results, and tearDown closes the
 * servers and every socket still held open.
 */
package com.priveDex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.priveDex.activity.AccountActivity;
import com.priveDex.activity.NotifierActivity;
import com.priveDex.activity.ScanProgressActivity;
import com.priveDex.activity.ScanResultActivity;
import com.priveDex.activity.UpgradeScreenActivity;
import com.priveDex.content.MailFetcher;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.IMAP;
import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.POP3;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 20: an account's folders, a scan from AccountActivity, a scan by address, cancelling a scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	private TestMail mail;
	private ServerSocket silent;
	/**
	 * The accept thread adds to this list while tearDown walks it, so it is a copy-on-write list.
	 */
	private final List<Socket> held = new CopyOnWriteArrayList<Socket>();
	private ScanProgressActivity progress;
	private ServiceController<ScannerService> service;
	/**
	 * The thread running the current onHandleIntent, so tests can join it or check that it ended.
	 */
	private Thread worker;

	@Before
	public void setUp() {
		// With pro locked, tapping a folder other than INBOX opens UpgradeScreenActivity instead
		// of a scan.
		Settings.isProUnlocked = false;
		ScanProgressActivity.mEmails.clear();
		UnlistrApp.isScanning = false;
		UnlistrApp.isInResultsScreen = false;
		mail = new TestMail();
	}

	@After
	public void tearDown() throws Exception {
		mail.stop();
		if (silent != null)
			silent.close();
		for (Socket s : held)
			s.close();
	}

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** A stored IMAP account whose server takes the connection and never answers. */
	private void storeSilentAccount(List<String> cachedFolders) throws Exception {
		// Port 0 picks a free port. The socket is bound to loopback with a backlog of 5.
		silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				// Each accepted socket is kept open and never written to, so the client's reads
				// block. The loop ends with an exception when tearDown closes the server socket.
				while (true)
					held.add(silent.accept());
			} catch (Exception ignore) {
			}
		});
		t.setDaemon(true);
		t.start();
		EmailAccountObject account = mail.account(IMAP);
		account.setPort(silent.getLocalPort());
		// Cached folders let AccountActivity show a folder list even though the server never
		// answers.
		account.setCachedFolders(cachedFolders);
		new Settings(ctx()).addAccount(account);
	}

	private static List<String> items(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) list.getAdapter().getItem(i));
		return names;
	}

	private static void tap(ListView list, String folder) {
		int i = items(list).indexOf(folder);
		// The click gets a row view built for that position, and the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** Runs the service on its own thread, as the host runs an IntentService. */
	private Thread runService(Intent intent) {
		// The intent is changed before the service is built, so the service handles the changed
		// intent.
		TestMail.postResultsToMain(intent, "app.result.receiver");
		// create() only runs onCreate. onHandleIntent is called by hand on a daemon thread so that
		// a hung scan cannot keep the JVM alive.
		service = Robolectric.buildService(ScannerService.class, intent).create();
		Thread t = new Thread(() -> service.get().onHandleIntent(intent));
		t.setDaemon(true);
		t.start();
		return worker = t;
	}

	/** Presses Scan on the stored account's screen, answers the first-time warning, starts the progress screen and its service. */
	private Thread startScan(boolean pauseFirst) {
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// A first-time warning dialog appears only while saveWarningShown has not been stored, so
		// it is answered only if present.
		account.prepareScan(null);
		idle();
		if (ShadowDialog.getLatestDialog() != null)
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The progress screen is built from the intent AccountActivity started. Pausing it tests
		// the case where the result must go to a notification.
		ActivityController<ScanProgressActivity> screen = Robolectric.buildActivity(ScanProgressActivity.class, shadowOf(account).getNextStartedActivity()).setup();
		progress = screen.get();
		if (pauseFirst)
			screen.pause();
		return runService(shadowOf(progress).getNextStartedService());
	}

	private void startScan() {
		startScan(false);
	}

	private void scanToResults() throws Exception {
		startScan();
		// The progress screen finishes itself once results arrive, then starts ScanResultActivity.
		TestMail.waitFor(() -> progress.isFinishing(), 20000);
		assertEquals(ScanResultActivity.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
	}

	private static EmailObject found(String subject) {
		for (EmailObject e : ScanProgressActivity.mEmails)
			if (subject.equalsIgnoreCase(e.subject))
				return e;
		// A missing subject fails the test with that subject in the message, instead of a null
		// pointer later on.
		throw new AssertionError("not scanned: " + subject);
	}

	private void deliverListMail() throws Exception {
		mail.deliver("News <news@example.com>", "Weekly news", "This week in news.", "List-Unsubscribe", "<mailto:leave@example.com?subject=unsubscribe>");
	}

	@Test
	public void accountListsServerFoldersAndATapStartsTheScan() throws Exception {
		// A second mailbox gives the account two folders to list.
		mail.mail.getManagers().getImapHostManager().createMailbox(mail.user, "Newsletters");
		mail.storedAccount(IMAP);
		new Settings(ctx()).saveWarningShown();
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.account_viewlist);
		// The folder list is filled asynchronously from the server, so the test waits for the
		// adapter to appear.
		TestMail.waitFor(() -> list.getAdapter() != null, 10000);
		assertEquals(Arrays.asList("INBOX", "Newsletters"), items(list));
		// Fetching the folders also saves them into the stored account's cache.
		assertEquals(2, new Settings(ctx()).loadAccounts().get(0).getCachedFolders().size());

		tap(list, "Newsletters");
		assertEquals(UpgradeScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tap(list, "INBOX");
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanProgressActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(Arrays.asList("INBOX"), new Settings(ctx()).loadAccounts().get(0).getSelectedFolders());
	}

	@Test
	public void cachedFoldersShowWhileTheServerIsSilentAndAParentSelectsItsSubfolders() throws Exception {
		// The cached folders are stored out of order, and the silent server means only the cache
		// can fill the list, which shows them sorted.
		storeSilentAccount(new ArrayList<String>(Arrays.asList("Work-old", "Work/A", "INBOX", "Work")));
		Settings.isProUnlocked = true;
		new Settings(ctx()).saveWarningShown();
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.account_viewlist);
		assertEquals(Arrays.asList("INBOX", "Work", "Work/A", "Work-old"), items(list));
		tap(list, "Work");
		List<String> selected = ((EmailAccountObject) ((ArrayList<?>) shadowOf(activity).getNextStartedActivity()
				.getSerializableExtra(ScanProgressActivity.ACCOUNTLIST_EXTRA)).get(0)).getSelectedFolders();
		// The started account lists only Work/A: neither the parent itself nor Work-old, which
		// shares the prefix but has no slash, is among its selected folders.
		assertEquals(Arrays.asList("Work/A"), selected);
	}

	@Test
	public void pop3AccountShowsOnlyInboxWithItsWarning() throws Exception {
		mail.storedAccount(POP3);
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.account_viewlist);
		TestMail.waitFor(() -> list.getAdapter() != null, 10000);
		assertEquals(Arrays.asList("INBOX"), items(list));
		// POP3 has no folders, so only INBOX is listed, with the POP warning visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.account_popwarning).getVisibility());
	}

	@Test
	public void imapScanFindsListMailAndLeavesPersonalMail() throws Exception {
		mail.storedAccount(IMAP);
		deliverListMail();
		mail.deliver("Shop <shop@example.org>", "Big sale", "Deals today.", "List-Unsubscribe", "<https://shop.example.org/unsub?u=7>");
		mail.deliver("Digest <digest@example.net>", "Your digest",
				"<html><body><p>Read more.</p><p>To stop these mails <a href=\"https://digest.example.net/unsubscribe?u=3\">unsubscribe here</a>.</p></body></html>");
		mail.deliver("Anna <anna@example.com>", "Lunch tomorrow?", "Are you free for lunch tomorrow at noon?");
		// Listing the loopback address marks the localhost sender of "Promo" as blacklisted, since
		// lookups resolve the host name.
		UnlistrApp.getDb().getWritableDatabase().execSQL("INSERT INTO blacklist (ip_addr) VALUES (?)", new Object[] { "127.0.0.1" });
		mail.deliver("Promo <promo@localhost>", "Promo", "Offers.", "List-Unsubscribe", "<mailto:promo@localhost>");
		scanToResults();

		assertEquals(5, ScanProgressActivity.mEmails.size());
		assertTrue(found("Promo").result.isBlackListed);
		assertEquals("leave@example.com", found("Weekly news").result.autoUnsubscribeEmail);
		assertEquals("https://shop.example.org/unsub?u=7", found("Big sale").result.autoUnsubscribeUrl);
		assertEquals("https://digest.example.net/unsubscribe?u=3", found("Your digest").result.autoUnsubscribeUrl);
		EmailObject personal = found("Lunch tomorrow?");
		assertNull(personal.result.autoUnsubscribeEmail);
		assertNull(personal.result.autoUnsubscribeUrl);
		// Five mails were scanned, but only three count as results: the blacklisted Promo and the
		// personal lunch mail are not counted.
		assertEquals(3, ScanResultActivity.getResultsAmount(ScanProgressActivity.mEmails));
		assertFalse(MailFetcher.badFlag);
	}

	@Test
	public void pop3ScanFindsListMail() throws Exception {
		mail.storedAccount(POP3);
		new Settings(ctx()).saveWarningShown();
		deliverListMail();
		scanToResults();
		assertEquals("leave@example.com", found("Weekly news").result.autoUnsubscribeEmail);
		// POP3 mails keep their uidl, which the body fetch relies on.
		assertNotNull(found("Weekly news").uidl);
	}

	@Test
	public void aPausedProgressScreenLeavesTheResultToTheNotification() throws Exception {
		EmailAccountObject account = mail.storedAccount(IMAP);
		deliverListMail();
		// The screen is paused before the service runs. After the worker ends, the screen neither
		// finishes nor starts the results screen, and the result is posted as a notification keyed
		// by the account id cast to int.
		startScan(true).join(20000);
		idle();
		assertFalse(progress.isFinishing());
		assertNull(shadowOf(progress).getNextStartedActivity());
		assertNotNull(notifications().getNotification((int) account.getId()));
	}

	@Test
	public void notifierScansTheAccountOfTheAddress() throws Exception {
		EmailAccountObject account = mail.storedAccount(IMAP);
		deliverListMail();
		// The address is upper-cased here, yet the stored account is found and scanned, so the
		// lookup ignores case.
		Intent start = new Intent(ctx(), NotifierActivity.class).putExtra(NotifierActivity.ACCOUNT_EMAIL_KEY, TestMail.EMAIL.toUpperCase());
		for (int run = 0; run < 2; run++) { // the second start comes after a finished scan
			ScanProgressActivity.mEmails.clear();
			((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			NotifierActivity notifier = Robolectric.buildActivity(NotifierActivity.class, start).setup().get();
			// NotifierActivity only starts the service and finishes right away.
			assertTrue(notifier.isFinishing());
			Thread worker = runService(shadowOf(notifier).getNextStartedService());
			worker.join(20000);
			assertFalse(worker.isAlive());
			// The service is destroyed so the next run builds a new one with a fresh onCreate.
			service.destroy();
			assertEquals(TestMail.EMAIL, found("Weekly news").account.getEmail());
			Notification result = notifications().getNotification((int) account.getId());
			assertTrue(shadowOf(result).getContentText().toString().contains(TestMail.EMAIL));
		}
	}

	/** A scan held up by a silent server, as far as its progress notification. */
	private void startStalledScan() throws Exception {
		storeSilentAccount(null);
		startScan();
		// The wait ends once the service has posted its progress notification, which it does while
		// stuck on the silent server.
		TestMail.waitFor(() -> notifications().getNotification(ScannerService.RESULT_NOTIFICATION_PROGRESS_ID) != null, 10000);
	}

	@Test
	public void cancelButtonStopsTheServiceAndItsNotification() throws Exception {
		startStalledScan();
		// The cancel button asks for confirmation, and only the positive answer stops the service
		// and finishes the screen.
		progress.cancelScan(null);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(progress.isFinishing());
		assertEquals(ScannerService.class.getName(), shadowOf(progress).getNextStoppedService().getComponent().getClassName());
		// Stopping the service does not run onDestroy here, so the test calls destroy(), which
		// must remove the progress notification and clear isServiceScanning.
		service.destroy();
		assertNull(notifications().getNotification(ScannerService.RESULT_NOTIFICATION_PROGRESS_ID));
		assertFalse(UnlistrApp.isServiceScanning);
		worker.join(3000);
		assertFalse(worker.isAlive()); // the service's worker thread ends too
	}

	@Test
	public void aStalledAccountIsGivenUpAndTheNextOfTheBatchIsScanned() throws Exception {
		storeSilentAccount(null);
		EmailAccountObject stalled = new Settings(ctx()).loadAccounts().get(0);
		stalled.setEmail("silent@example.com");
		deliverListMail();
		ArrayList<EmailAccountObject> batch = new ArrayList<EmailAccountObject>(Arrays.asList(stalled, mail.account(IMAP)));
		// A batch of two accounts, the silent one first, sent with the schedule flag.
		runService(new Intent(ctx(), ScannerService.class).putExtra("accountemail", batch).putExtra("schedule", true));
		// Once the silent server has accepted a connection, the service is stuck on the first
		// account.
		TestMail.waitFor(() -> !held.isEmpty(), 10000);
		// The private stall counter is set through reflection, so the service gives up on the
		// silent account. The worker then ends within the wait, and the found mail belongs to the
		// second account.
		Field stall = ScannerService.class.getDeclaredField("mSecondsLast");
		stall.setAccessible(true);
		stall.setInt(service.get(), 300); // as after 300 seconds without an answer
		worker.join(10000);
		assertFalse(worker.isAlive());
		assertEquals(TestMail.EMAIL, found("Weekly news").account.getEmail());
	}

	@Test
	public void notificationCancelStopsTheServiceAndClosesTheProgressScreen() throws Exception {
		startStalledScan();
		Notification n = notifications().getNotification(ScannerService.RESULT_NOTIFICATION_PROGRESS_ID);
		// Applying the notification's RemoteViews inflates its layout, so the cancel icon can be
		// clicked as on the device.
		View content = n.contentView.apply(ctx(), new FrameLayout(ctx()));
		content.findViewById(R.id.pnotification_cancel_icon).performClick();
		idle();
		assertEquals(ScannerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The cancel only stops the service. The screen stays open until the service's onDestroy
		// runs, which then finishes it and empties the static results.
		assertFalse(progress.isFinishing());
		service.destroy();
		idle();
		assertTrue(progress.isFinishing());
		assertTrue(ScanProgressActivity.mEmails.isEmpty());
	}
}
