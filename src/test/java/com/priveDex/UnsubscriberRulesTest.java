/*
 * Checks the rules under the unsubscribe service one at a time on the shared
 * UnsubscribeTest.Fixture: how Unsubscriber judges a fetched page and fills a form, how
 * MailRemover picks a trash folder and deletes POP3 mail, and what the service does on no network,
 * on failed requests and on cancel. SeenWebView is installed for every test through @Config,
 * because Unsubscriber loads pages into a WebView that the test cannot reach otherwise.
 */
package com.priveDex;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.priveDex.activity.ScanProgressActivity;
import com.priveDex.activity.ScanResultActivity;
import com.priveDex.activity.SocialScreenActivity;
import com.priveDex.activity.UnsubscribeProgressActivity;
import com.priveDex.content.Unsubscriber;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Flags;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.IMAP;
import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.POP3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules job 8 rests on: Unsubscriber's pages, MailRemover's trash folder and POP3 delete, failures and cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnsubscriberRulesTest.SeenWebView.class)
public class UnsubscriberRulesTest {

	/** Remembers the WebView that last got a page as data: WebLinksProcessor's own holds it. */
	@Implements(WebView.class)
	public static class SeenWebView extends ShadowWebView {
		static volatile WebView last;
		@RealObject WebView real;

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			// A static slot is written on the loading thread and polled from the test thread,
			// hence volatile; it keeps only the latest WebView.
			last = real;
		}
	}

	UnsubscribeTest.Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new UnsubscribeTest.Fixture();
		// Cleared by hand, because a static would otherwise keep the previous test's WebView.
		SeenWebView.last = null;
	}

	@After
	public void tearDown() {
		f.stop();
	}

	EmailObject link(String from, String path) {
		EmailObject e = UnsubscribeTest.mail(from, false);
		e.account = f.t.account(IMAP);
		e.result.autoUnsubscribeUrl = f.url(path);
		return e;
	}

	@Test
	public void linkCountsOnAConfirmationOrAPageWithoutFormAndFillsAOneFieldEmailForm() throws Exception {
		f.pages.put("/confirm", "<html><body>You have been unsubscribed.</body></html>");
		f.pages.put("/framework", "<html><head><script src=\"/js/jquery.min.js\"></script></head><body>Wait</body></html>");
		f.pages.put("/plain", "<html><body>Good bye</body></html>");
		f.pages.put("/form", "<html><body><form action=\"/go\"><input type=\"text\" name=\"email\"><input type=\"submit\" value=\"Go\"></form></body></html>");
		List<EmailObject> mails = new ArrayList<>();
		for (String page : new String[] {"/confirm", "/framework", "/plain", "/form"})
			mails.add(link(page.substring(1), page));
		ScanResultActivity.unsubscribeEmails = new ArrayList<>(mails);
		Robolectric.buildActivity(SocialScreenActivity.class).setup(); // a screen in front, as the progress screen is
		int[] end = {0};
		Unsubscriber u = new Unsubscriber();
		// Only callback ids below -999 are kept, so progress ids cannot overwrite the final one
		// the test waits for.
		u.initUnsubscriber(f.app, (id, d) -> { if (id < -999) end[0] = id; });
		u.start();
		TestMail.waitFor(() -> SeenWebView.last != null, 20000);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(SeenWebView.last).getLastLoadDataWithBaseURL();
		assertEquals(f.url("/form"), page.baseUrl);
		// The form page is loaded as data under its own URL, with the account's address filled in
		// and a script that submits the first form.
		assertTrue(page.data, page.data.contains("value=\"" + TestMail.EMAIL + "\"") && page.data.contains("document.forms[0].submit()"));
		// Robolectric's WebView runs no scripts, so the test reports the form's navigation to /go
		// itself.
		shadowOf(SeenWebView.last).getWebViewClient().shouldOverrideUrlLoading(SeenWebView.last, f.url("/go")); // the form was sent
		TestMail.waitFor(() -> end[0] != 0, 20000);
		String done = "";
		for (EmailObject e : mails)
			done += e.result.hasUnsubscribed + " ";
		// In the order confirm, framework, plain, form: only the page that loads a script
		// framework is left undone.
		assertEquals("true false true true ", done);
		assertEquals(-1003, end[0]); // three senders done, the framework page's is left for the manual tool
	}

	@Test
	public void removerCopiesToTheFolderNamedDeletedOrJunkAndDeletesPopMailByUidl() throws Exception {
		String[] folders = {"Deleted Items", "Junk", "Archive"};
		for (int i = 0; i < folders.length; i++) {
			EmailAccountObject a = f.t.account(IMAP);
			a.setEmail("user" + i + "@example.com");
			a.setLogin(a.getEmail());
			// Each account gets its own user, with its address as the login, so each folder setup
			// is checked apart from the others.
			GreenMailUser u = f.t.mail.setUser(a.getEmail(), a.getEmail(), TestMail.PASSWORD);
			f.mkdir(u, folders[i]);
			u.deliver(GreenMailUtil.newMimeMessage("Subject: offer\r\n\r\nhello"));
			long uid = f.folder(u, "INBOX").get(0).getUid();
			// "Deleted Items" and "Junk" get a copy and return true; "Archive" gets no copy and
			// returns false, yet the INBOX mail is still flagged deleted.
			assertEquals(folders[i], i < 2, new MailRemover().deleteImapEmail(a, "INBOX", (int) uid));
			assertTrue(f.folder(u, "INBOX").get(0).isSet(Flags.Flag.DELETED));
			assertEquals(i < 2 ? 1 : 0, f.folder(u, folders[i]).size());
		}

		f.t.deliver("One <one@shop.example>", "first", "hello");
		f.t.deliver("Two <two@shop.example>", "second", "hello");
		List<EmailObject> pop = f.fetch(f.t.account(POP3));
		// The newest mail is deleted by its UIDL, so the kept sender is the other one, whatever
		// order the names sort in.
		assertTrue(new MailRemover().deletePopEmail(f.t.account(POP3), pop.get(0).uidl));
		assertEquals("[" + pop.get(1).fromName + "]", f.kept());
	}

	@Test
	public void withoutNetworkTheUserIsToldAndNothingIsSent() throws Exception {
		f.scan(f.t.account(IMAP), "News", "leave@list.example");
		ScanResultActivity.unsubscribeEmails = new ArrayList<>(ScanProgressActivity.mEmails);
		shadowOf(f.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		UnsubscribeProgressActivity p = f.progress(new Intent(f.app, UnsubscribeProgressActivity.class));
		f.finish();
		TextView message = UnsubscribeTest.answer(BUTTON_POSITIVE).findViewById(android.R.id.message);
		assertEquals(p.getString(R.string.network_problem), message.getText().toString());
		assertTrue(p.isFinishing());
		assertEquals(p.getString(R.string.notification_neterror) + " > .activity.AccountListActivity", f.result());
		// The one received message is the News mail the scan delivered, so no request mail went
		// out.
		assertEquals(1, f.t.mail.getReceivedMessages().length);
		assertEquals("[News]", f.kept());
	}

	@Test
	public void failedRequestsLeaveTheMailsForTheManualTool() throws Exception {
		EmailAccountObject a = f.t.account(IMAP);
		// The socket is closed at the end of the try, so SMTP connections to its port are refused
		// and the request mail fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			a.setSMTPPort(closed.getLocalPort());
		}
		// /gone has no page, so the link request gets a 404 and both senders stay for the manual
		// tool.
		f.scan(a, "News", "leave@list.example", "Deals", "/gone");
		ScanResultActivity.unsubscribeEmails = new ArrayList<>(ScanProgressActivity.mEmails);
		f.progress(new Intent(f.app, UnsubscribeProgressActivity.class));
		f.finish();
		assertTrue(f.hits.contains("/gone"));
		assertEquals("[Deals, News]", f.kept());
		assertEquals("Unsubscribed from 0 senders. Some senders need your help. > .activity.ManualUnsubscribeToolActivity", f.result());
	}

	@Test
	public void cancelInTheNotificationStopsTheServiceBeforeTheNextSender() throws Exception {
		GreenMailUser list = f.t.mail.setUser("leave@list.example", "pw");
		f.pages.put("/slow", "<html><body>You have been unsubscribed.</body></html>");
		// Newest first, so Deals' /slow page is requested before the News request mail would be
		// sent.
		f.scan(f.t.account(IMAP), "News", "leave@list.example", "Deals", "/slow");
		ScanResultActivity.unsubscribeEmails = new ArrayList<>(ScanProgressActivity.mEmails);
		UnsubscribeProgressActivity p = f.progress(new Intent(f.app, UnsubscribeProgressActivity.class));
		TestMail.waitFor(() -> f.hits.contains("/slow"), 20000);
		// FLAG_NO_CREATE only finds the PendingIntent the service's notification registered with
		// request code 1; without it, send() would fail on null.
		PendingIntent.getBroadcast(f.app, 1, new Intent("com.Unlistr.stopUnsubscribingService"), PendingIntent.FLAG_NO_CREATE).send();
		shadowOf(getMainLooper()).idle();
		assertEquals(UnsubscribeService.class.getName(), shadowOf(f.app).getNextStoppedService().getComponent().getClassName());
		f.service.destroy(); // the host ends the stopped service
		shadowOf(getMainLooper()).idle();
		f.worker.join(3000);
		assertFalse(f.worker.isAlive()); // its worker thread ends too
		// Released only after the service is gone, so the Unsubscriber threads finish against a
		// cancelled run.
		f.hold.countDown();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Unsubscriber)
				t.join(20000);
		assertTrue(p.isFinishing());
		assertFalse(f.progressShown());
		// No request mail reached the list, and neither sender's mail was moved even though /slow
		// confirmed.
		assertEquals(0, f.folder(list, "INBOX").size());
		assertEquals("[Deals, News]", f.kept());
	}
}
