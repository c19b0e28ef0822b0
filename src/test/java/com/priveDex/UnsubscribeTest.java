/*
 * Drives the unsubscribe flow end to end against a mail server reached through TestMail and a
 * loopback web server: a scan's findings go into the static lists, the progress screen starts
 * UnsubscribeService, and its worker thread sends request mails, opens unsubscribe pages and moves
 * mails to Trash. The later screens are checked too: the results screen, the manual tool and the
 * social screen. Each test gets a new Fixture in setUp and stops it in tearDown, so servers, ports
 * and app statics never carry over. Main-looper work runs only when a test idles the looper, so
 * assertions on dialogs, notifications and started screens come after an idle.
 */
package com.priveDex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.priveDex.activity.AccountListActivity;
import com.priveDex.activity.BaseActivity;
import com.priveDex.activity.ManualUnsubscribeToolActivity;
import com.priveDex.activity.ScanProgressActivity;
import com.priveDex.activity.ScanResultActivity;
import com.priveDex.activity.SocialScreenActivity;
import com.priveDex.activity.UnsubscribeProgressActivity;
import com.priveDex.activity.UnsubscribeResultsActivity;
import com.priveDex.activity.WebBrowserActivity;
import com.priveDex.content.MailFetcher;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import jakarta.mail.Flags;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import twitter.api.TwitterApiServer;
import twitter4j.auth.AccessToken;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.IMAP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-11: unsubscribing from the scan results, its results screen, the manual tool, the social screen. */
@RunWith(RobolectricTestRunner.class)
public class UnsubscribeTest {

	/** Mail servers, a loopback server for unsubscribe pages, and the app's statics as a fresh start leaves them. */
	static class Fixture {
		final Application app = RuntimeEnvironment.getApplication();
		final TestMail t = new TestMail();
		/**
		 * Bound to port 0, so the system picks a free port; url() reads it back from the server's
		 * address.
		 */
		final HttpServer web;
		/**
		 * Page HTML by request path; a path with no entry is answered 404 with an empty body.
		 */
		final Map<String, String> pages = new ConcurrentHashMap<>();
		/**
		 * Every requested path in arrival order, 404s included. It is written on the server's
		 * thread while the test thread reads it, hence the copy-on-write list.
		 */
		final List<String> hits = new CopyOnWriteArrayList<>();
		/**
		 * Requests for /slow wait on this latch until a test or stop() counts it down; the cancel
		 * test uses it to hold a sender mid-request.
		 */
		final CountDownLatch hold = new CountDownLatch(1);
		ServiceController<UnsubscribeService> service;
		Thread worker;

		Fixture() throws Exception {
			web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			web.createContext("/", x -> {
				// Only the path is looked up, so a query string on an unsubscribe link never
				// changes which page is served.
				String path = x.getRequestURI().getPath(), page = pages.get(path);
				hits.add(path);
				if (path.equals("/slow"))
					try { hold.await(); } catch (InterruptedException e) { }
				byte[] b = page == null ? new byte[0] : page.getBytes();
				// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
				// unknown size. A missing or empty page therefore ends the exchange without one.
				x.sendResponseHeaders(page == null ? 404 : 200, b.length == 0 ? -1 : b.length);
				x.getResponseBody().write(b);
				x.close();
			});
			web.start();
			// Statics outlive a test in the same run, so each Fixture sets them back before a test
			// reads them.
			ScanProgressActivity.mEmails = new ArrayList<>();
			ScanResultActivity.unsubscribeEmails = null;
			BaseActivity.topActivity = null;
			UnlistrApp.isScanning = UnlistrApp.isUnsubscribing = UnlistrApp.isInResultsScreen = false;
			MailRemover.junkFolderAccount = "1";
			TwitterTools.instance = null;
		}

		void stop() {
			// The latch is released first, so a handler parked on /slow can finish before the
			// server is stopped with no grace delay.
			hold.countDown();
			t.stop();
			web.stop(0);
		}

		String url(String path) {
			return "http://127.0.0.1:" + web.getAddress().getPort() + path;
		}

		List<EmailObject> fetch(EmailAccountObject a) {
			List<EmailObject> mails = new ArrayList<>();
			// Only callbacks with a negative id carry the fetched list. The list is returned as
			// soon as startHeaderFetch returns, so this relies on that callback arriving during
			// the call; at most 50 INBOX headers are read.
			new MailFetcher(a, (id, d) -> { if (id < 0) mails.addAll((List<EmailObject>) d); }).startHeaderFetch(Arrays.asList("INBOX"), 50);
			return mails;
		}

		/**
		 * Delivers a mail for each pair of sender name and what a scan finds in it (an address to mail, a page path,
		 * "!" before it for a blacklisted sender, "" for nothing), fetches them as a scan does (newest first), sets the findings
		 * and leaves them where the scan leaves them.
		 */
		List<EmailObject> scan(EmailAccountObject a, String... found) throws Exception {
			for (int i = 0; i < found.length; i += 2)
				t.deliver(found[i] + " <" + found[i].toLowerCase() + "@shop.example>", "Offer " + i, "Hello");
			List<EmailObject> mails = fetch(a);
			for (EmailObject e : mails) {
				// indexOf finds a name's first pair, so every pair that repeats a name must give
				// the same finding.
				String f = found[Arrays.asList(found).indexOf(e.fromName) + 1];
				e.result.isBlackListed = f.startsWith("!");
				// "!" only marks the blacklist and is stripped before the route is chosen; for
				// example, "!/spam" yields a blacklisted mail with the URL url("/spam").
				f = f.replace("!", "");
				if (f.contains("@")) {
					e.result.autoUnsubscribeEmail = f;
					// The subject and body a request mail should carry; the first test reads them
					// back from the list's inbox as "remove me" and "stop News".
					e.result.subject = "remove me";
					e.result.body = "stop " + e.fromName;
				} else if (f.startsWith("/"))
					e.result.autoUnsubscribeUrl = url(f);
			}
			// Tests then copy mEmails into ScanResultActivity.unsubscribeEmails when they skip the
			// results screen.
			ScanProgressActivity.mEmails.addAll(mails);
			return mails;
		}

		List<StoredMessage> folder(GreenMailUser u, String name) throws Exception {
			return t.mail.getManagers().getImapHostManager().getFolder(u, name).getMessages();
		}

		void mkdir(GreenMailUser u, String name) throws Exception {
			t.mail.getManagers().getImapHostManager().createMailbox(u, name);
		}

		/** The senders of the mails left in the inbox, not flagged deleted. */
		String kept() throws Exception {
			List<String> l = new ArrayList<>();
			for (StoredMessage m : folder(t.user, "INBOX"))
				if (!m.isSet(Flags.Flag.DELETED))
					l.add(((InternetAddress) m.getMimeMessage().getFrom()[0]).getPersonal());
			// Sorted so the result does not depend on delivery or UID order, e.g. "[Deals, News]".
			Collections.sort(l);
			return l.toString();
		}

		/** Opens the progress screen and runs the service it starts as the host does: created, onHandleIntent on a worker thread. */
		UnsubscribeProgressActivity progress(Intent i) {
			// setup() runs create, start and resume, so the screen has already asked for the
			// service; Robolectric records that start without running the service.
			UnsubscribeProgressActivity p = Robolectric.buildActivity(UnsubscribeProgressActivity.class, i).setup().get();
			Intent s = shadowOf(p).getNextStartedService();
			TestMail.postResultsToMain(s, "app.result.receiver.unsubscribe");
			// Only onCreate runs on the service; onHandleIntent is called directly on a separate
			// thread, so the test thread stays free to watch notifications or send a cancel.
			service = Robolectric.buildService(UnsubscribeService.class, s).create();
			worker = new Thread(() -> service.get().onHandleIntent(s));
			// A daemon thread, so a worker stuck on a network call cannot keep the test JVM alive.
			worker.setDaemon(true);
			worker.start();
			return p;
		}

		void finish() throws Exception {
			// Waits up to 30 s for the worker to end, then runs what it posted to the main looper
			// (notifications, started screens, dialogs) so that assertions see it.
			TestMail.waitFor(() -> !worker.isAlive(), 30000);
			shadowOf(getMainLooper()).idle();
		}

		/** The result notification's text and the screen it opens. */
		String result() {
			Notification n = shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(200);
			// Gives "text > short class name", where the class name is relative to the package and
			// starts with a dot, e.g. "... > .activity.AccountListActivity".
			return n.extras.getCharSequence(Notification.EXTRA_TEXT) + " > " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName();
		}

		boolean progressShown() {
			return shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(UnsubscribeService.RESULT_NOTIFICATION_PROGRESS_ID) != null;
		}
	}

	Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture();
	}

	@After
	public void tearDown() {
		f.stop();
	}

	static AlertDialog answer(int button) {
		// The first idle lets a posted dialog appear; the second runs what the button's click
		// posted. The dialog is returned so a caller can read its message.
		shadowOf(getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
		return d;
	}

	static Intent next(BaseActivity a) {
		// Removes the intent as it returns it, the most recently started first, so repeated calls
		// walk back through the starts; it gives null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(BaseActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static EmailObject mail(String from, boolean unsubscribed) {
		EmailObject e = new EmailObject();
		e.fromName = from;
		e.result.hasUnsubscribed = unsubscribed;
		return e;
	}

	@Test
	public void unsubscribesByMailAndByLinkThenMovesTheMailsToTrash() throws Exception {
		// Gives the list's address a mailbox, so the request mail the service sends can be read
		// back from that user's INBOX.
		GreenMailUser list = f.t.mail.setUser("leave@list.example", "pw");
		f.mkdir(f.t.user, "Trash");
		f.pages.put("/bye", "<html><body><p>You have been unsubscribed.</p></body></html>");
		// The two News mails share one request address, Deals has a page and Friend has no route,
		// which is why Friend is the only mail kept.
		f.scan(f.t.account(IMAP), "News", "leave@list.example", "News", "leave@list.example", "Deals", "/bye", "Friend", "");
		ScanResultActivity results = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
		shadowOf(results).clickMenuItem(R.id.scanresults_select);
		results.addToUnsubscribeList(null);
		// Confirms the dialog that addToUnsubscribeList opened; the screen then starts the
		// progress screen, whose intent next() hands to progress().
		answer(BUTTON_POSITIVE);
		UnsubscribeProgressActivity p = f.progress(next(results));
		TestMail.waitFor(f::progressShown, 10000);
		f.finish();

		assertEquals(ManualUnsubscribeToolActivity.class.getName(), next(p).getComponent().getClassName());
		assertTrue(p.isFinishing());
		List<StoredMessage> sent = f.folder(list, "INBOX");
		assertEquals(1, sent.size()); // one request for the two mails of the list
		MimeMessage m = sent.get(0).getMimeMessage();
		assertEquals("remove me " + TestMail.EMAIL, m.getSubject() + " " + m.getFrom()[0]);
		assertTrue(m.getContent().toString().contains("stop News"));
		assertTrue(f.hits.contains("/bye"));
		assertEquals("[Friend]", f.kept());
		// Three mails: both News mails and the Deals mail. The count in the notification is of
		// senders (2), not of mails.
		assertEquals(3, f.folder(f.t.user, "Trash").size());
		assertTrue(f.result().startsWith("Unsubscribed from 2 senders."));
		assertTrue(!f.progressShown());
	}

	@Test
	public void resultsCountAutomaticAndManualSendersAndLeadOn() {
		// Both News mails are unsubscribed and Shop is not, so News counts once as automatic and
		// Shop once as manual.
		ScanResultActivity.unsubscribeEmails = new ArrayList<>(Arrays.asList(mail("News", true), mail("News", true), mail("Shop", false)));
		UnsubscribeResultsActivity r = Robolectric.buildActivity(UnsubscribeResultsActivity.class).setup().get();
		assertTrue(text(r, R.id.unsubscriberesult_autotitle).startsWith("1 senders were"));
		assertTrue(text(r, R.id.unsubscriberesult_manualtitle).startsWith("1 senders need"));
		r.startManualTool(null);
		assertEquals(ManualUnsubscribeToolActivity.class.getName(), next(r).getComponent().getClassName());

		// A new screen is built because next() has already taken the first screen's only started
		// intent.
		r = Robolectric.buildActivity(UnsubscribeResultsActivity.class).setup().get();
		shadowOf(r).clickMenuItem(R.id.menu_unsubscriberesult_done);
		Intent social = next(r);
		assertEquals(SocialScreenActivity.class.getName(), social.getComponent().getClassName());
		assertEquals(1, social.getIntExtra(SocialScreenActivity.RESULT_EXTRA, 0));

		ScanResultActivity.unsubscribeEmails.remove(2); // nothing left by hand: straight on
		// With no manual sender left, setup alone finishes this screen and forwards to the social
		// screen.
		r = Robolectric.buildActivity(UnsubscribeResultsActivity.class).setup().get();
		assertTrue(r.isFinishing());
		assertEquals(1, next(r).getIntExtra(SocialScreenActivity.RESULT_EXTRA, 0));
	}

	@Test
	public void manualToolShowsThePagesDeletesConfirmedSendersAndBlacklistedMails() throws Exception {
		f.mkdir(f.t.user, "Trash");
		// The fetch returns the newest first, so the list runs Auto, Shop, Shop, Club, Spam, Spam.
		// With Auto marked done, the tool visits Shop, Club and then the blacklisted Spam, which
		// gives "(1/3)".
		List<EmailObject> mails = f.scan(f.t.account(IMAP), "Spam", "!/spam", "Spam", "!/spam", "Club", "/club", "Shop", "/shop", "Shop", "/shop", "Auto", "/auto");
		mails.get(0).result.hasUnsubscribed = true; // Auto, the newest
		ScanResultActivity.unsubscribeEmails = new ArrayList<>(mails);
		ManualUnsubscribeToolActivity tool = Robolectric.buildActivity(ManualUnsubscribeToolActivity.class).setup().get();
		WebView browser = tool.findViewById(R.id.manualtool_browser);
		answer(BUTTON_POSITIVE);
		assertEquals(f.url("/shop") + " Shop (1/3)", shadowOf(browser).getLastLoadedUrl() + " " + text(tool, R.id.manualtool_title));
		tool.itWorked(null);
		// Confirms deleting Shop's two mails, after which the tool moves on to Club's page.
		answer(BUTTON_POSITIVE);
		tool.itWorked(null); // a second tap while the mails are deleted does nothing
		TestMail.waitFor(() -> shadowOf(browser).getLastLoadedUrl().endsWith("/club"), 20000);
		tool.skip(null);
		assertEquals(f.url("/spam"), shadowOf(browser).getLastLoadedUrl());
		// Back returns from Spam to the previous sender, Club, whose title is then checked.
		tool.onBackPressed();
		assertEquals("Club (2/3)", text(tool, R.id.manualtool_title));
		browser.loadUrl("about:blank");
		// The page was replaced by hand, so this shows that refresh reloads the current sender's
		// URL and not the WebView's last page.
		shadowOf(tool).clickMenuItem(R.id.menu_refreshpage);
		assertEquals(f.url("/club"), shadowOf(browser).getLastLoadedUrl());
		tool.skip(null);
		tool.skip(null);
		TestMail.waitFor(() -> shadowOf(tool).peekNextStartedActivity() != null, 20000);
		// Two senders count: Auto, already done, and Shop. The four Trash mails are Shop's pair
		// and the blacklisted Spam pair, which goes even though its page was skipped.
		assertEquals(2, next(tool).getIntExtra(SocialScreenActivity.RESULT_EXTRA, 0));
		assertEquals("[Auto, Club]", f.kept());
		assertEquals(4, f.folder(f.t.user, "Trash").size());

		ManualUnsubscribeToolActivity again = Robolectric.buildActivity(ManualUnsubscribeToolActivity.class).setup().get();
		answer(BUTTON_POSITIVE);
		shadowOf(again).clickMenuItem(R.id.menu_done);
		answer(BUTTON_POSITIVE);
		TestMail.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null, 20000);
		assertEquals(1, next(again).getIntExtra(SocialScreenActivity.RESULT_EXTRA, 0));
		assertEquals(6, f.folder(f.t.user, "Trash").size()); // Done deletes the blacklisted pair too

		for (EmailObject m : mails) m.result.hasUnsubscribed = true; // no page left: blacklisted mails still go
		ManualUnsubscribeToolActivity none = Robolectric.buildActivity(ManualUnsubscribeToolActivity.class).setup().get();
		TestMail.waitFor(() -> shadowOf(none).peekNextStartedActivity() != null, 20000);
		assertEquals(4, next(none).getIntExtra(SocialScreenActivity.RESULT_EXTRA, 0));
		assertEquals(8, f.folder(f.t.user, "Trash").size());
	}

	@Test
	public void socialScreenTweetsTheCountAndOpensItsPages() throws Exception {
		// Only "token" belongs to the account "reader", so the "refused" token saved later makes
		// the tweet fail.
		TwitterApiServer twitter = TestMail.twitter();
		twitter.addAccount("token", "reader");
		new Settings(f.app).saveAccessToken(new AccessToken("token", "secret"));
		Intent i = new Intent(f.app, SocialScreenActivity.class).putExtra(SocialScreenActivity.RESULT_EXTRA, 2);
		SocialScreenActivity s = Robolectric.buildActivity(SocialScreenActivity.class, i).setup().get();
		assertEquals("You are unsubscribed from 2 senders!", text(s, R.id.socialscreen_title));
		ListView rows = s.findViewById(R.id.socialscreen_list);
		new Settings(f.app).saveAccessToken(new AccessToken("refused", "secret"));
		Callable<String> message = () -> ShadowDialog.getLatestDialog() == null ? ""
				: ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		rows.performItemClick(null, 0, 0); // the tweet fails
		TestMail.waitFor(() -> !message.call().isEmpty(), 10000);
		// Waits for the tweeting threads to end, so that a late success dialog would show up in
		// the check below.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof TwitterTools.OperationHandler)
				t.join(10000);
		shadowOf(getMainLooper()).idle();
		assertEquals("An error has occured...", message.call()); // and no success follows
		new Settings(f.app).saveAccessToken(new AccessToken("token", "secret"));
		for (int row = 0; row < 4; row++)
			rows.performItemClick(null, row, row);
		TestMail.waitFor(() -> !twitter.getStatuses("reader").isEmpty(), 20000);
		assertEquals("I just unsubscribed from 2 mailing lists at once. #unsubscribe", twitter.getStatuses("reader").get(0));
		for (int url : new int[] {R.string.suggestionsurl, R.string.bugreporturl}) { // the last started comes first
			Intent page = next(s);
			assertEquals(WebBrowserActivity.class.getName() + s.getString(url), page.getComponent().getClassName() + page.getStringExtra("url"));
		}
		assertTrue(next(s).getDataString().endsWith(s.getString(R.string.unlistr_fanpageid)));
		s.goHome(null);
		Intent home = next(s);
		assertEquals(AccountListActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(s.isFinishing() && (home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

		// Built without RESULT_EXTRA, this screen shows the failure title and a list of three rows
		// instead of four.
		s = Robolectric.buildActivity(SocialScreenActivity.class).setup().get();
		assertEquals(s.getString(R.string.socialscreen_failure), text(s, R.id.socialscreen_title));
		assertEquals(3, ((ListView) s.findViewById(R.id.socialscreen_list)).getAdapter().getCount());
	}
}
