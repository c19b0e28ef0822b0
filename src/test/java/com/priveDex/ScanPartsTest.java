/*
 * Tests the pieces the scan rests on, each against a loopback TestMail server or the app database.
 * MailFetcher runs in two phases, startHeaderFetch and then startMessageFetch. It reports to a
 * callback that records progress values and receives the final list under a negative id. The
 * static MailFetcher.badFlag is shared by all tests, so setUp clears it, and each test checks
 * whether fetch problems raised it. The other tests cover blacklist lookup by resolved address,
 * IMAP folder ordering and cache validity, and results sent to AppResultsReceiver while it has no
 * receiver.
 */
package com.priveDex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.icegreen.greenmail.store.MailFolder;
import com.priveDex.content.MailFetcher;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;
import com.priveDex.tools.ImapFoldersTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.IMAP;
import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.POP3;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the scan rests on: MailFetcher, BlackListLookup, ImapFoldersTools, AppResultsReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ScanPartsTest {

	private TestMail mail;
	/**
	 * Non-negative callback ids, in the order they arrive.
	 */
	private final List<Integer> progress = new ArrayList<Integer>();
	/**
	 * Stays null until a callback arrives with a negative id, so it tells apart "no list
	 * delivered" from "empty list".
	 */
	private List<EmailObject> fetched;

	@Before
	public void setUp() {
		// badFlag is static, so a failure from an earlier test would otherwise still be set.
		MailFetcher.badFlag = false;
		mail = new TestMail();
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	/**
	 * The fetcher is passed as a one-element array so the callback can reach a fetcher that is
	 * built after it. Both records are reset, so each fetch phase is checked on its own results.
	 */
	private CallBack collect(final MailFetcher[] fetcher, final boolean interrupt) {
		progress.clear();
		fetched = null;
		return new CallBack() {
			public void call(int id, Object data) {
				// A negative id carries the list of mails. Every other id is a progress value, and
				// a full header fetch ends at 100.
				if (id < 0)
					fetched = (List<EmailObject>) data;
				else
					progress.add(id);
				// With interrupt set, the first callback stops the fetcher. The interrupt test
				// expects exactly one progress entry and no list after that.
				if (interrupt)
					fetcher[0].interrupt();
			}
		};
	}

	/** Fetches the headers of the given folders, then those messages whole. */
	private MailFetcher[] fetch(EmailAccountObject account, int limit, String... folders) {
		MailFetcher[] fetcher = new MailFetcher[1];
		fetcher[0] = new MailFetcher(account, collect(fetcher, false));
		fetcher[0].startHeaderFetch(Arrays.asList(folders), limit);
		// This is checked right after startHeaderFetch returns, so the fetch must deliver all of
		// its callbacks before returning.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		return fetcher;
	}

	private static List<String> subjects(List<EmailObject> emails) {
		List<String> subjects = new ArrayList<String>();
		for (EmailObject e : emails)
			subjects.add(e.subject);
		return subjects;
	}

	private void deliverThree() throws Exception {
		for (int i = 1; i <= 3; i++)
			mail.deliver("shop@example.org", "m" + i, "body " + i);
	}

	@Test
	public void imapFetchTakesTheNewestUpToTheLimitByUid() throws Exception {
		MailFolder inbox = mail.mail.getManagers().getImapHostManager().getInbox(mail.user);
		// Delivering and deleting one message first keeps UIDs from matching positions. For
		// example, if "old" gets UID n, then m1 to m3 get n+1 to n+3 while sitting at positions 1
		// to 3, so the id checks below prove UIDs are used.
		mail.deliver("shop@example.org", "old", "gone");
		inbox.deleteAllMessages();
		deliverThree();
		long[] uids = inbox.getMessageUids();

		// A limit of 2 out of three messages keeps the two newest, newest first.
		MailFetcher[] fetcher = fetch(mail.account(IMAP), 2, "INBOX");
		List<EmailObject> headers = fetched;
		assertEquals(Arrays.asList("m3", "m2"), subjects(headers));
		assertEquals(uids[2], headers.get(0).id);
		assertEquals(uids[1], headers.get(1).id);

		// The header list is passed back in, and the body fetch fills body and folderName on
		// entries with the same ids.
		fetcher[0].startMessageFetch(headers, collect(fetcher, false));
		assertEquals(uids[2], fetched.get(0).id);
		assertEquals("INBOX", fetched.get(0).folderName);
		assertTrue(fetched.get(0).body.contains("body 3"));
		assertTrue(fetched.get(1).body.contains("body 2"));
		assertFalse(MailFetcher.badFlag);
	}

	@Test
	public void pop3FetchKeepsUidlsAndFetchesBodiesByThem() throws Exception {
		deliverThree();
		MailFetcher[] fetcher = fetch(mail.account(POP3), 2, "INBOX");
		assertEquals(Arrays.asList("m3", "m2"), subjects(fetched));
		List<EmailObject> headers = new ArrayList<EmailObject>(fetched);
		// POP3 entries are told apart by uidl, so each message's uidl must be distinct.
		assertNotEquals(headers.get(0).uidl, headers.get(1).uidl);

		// Only the second header (m2) is passed. Its body comes back, showing the lookup goes by
		// uidl and not by list position.
		fetcher[0].startMessageFetch(new ArrayList<EmailObject>(Arrays.asList(headers.get(1))), collect(fetcher, false));
		assertEquals(headers.get(1).uidl, fetched.get(0).uidl);
		assertTrue(fetched.get(0).body.contains("body 2"));
		assertFalse(MailFetcher.badFlag);
	}

	@Test
	public void fetchProblemsSetBadFlagAndInterruptStopsTheCallbacks() throws Exception {
		deliverThree();
		// One folder is missing, which raises badFlag. INBOX is still read, and all three mails
		// come back because the limit of 5 is above the count.
		fetch(mail.account(IMAP), 5, "Missing", "INBOX");
		assertTrue(MailFetcher.badFlag);
		assertEquals(3, fetched.size());

		MailFetcher.badFlag = false;
		EmailAccountObject unreachable = mail.account(POP3);
		// Binding port 0 picks a free port. Closing it at once leaves a port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0);
		unreachable.setPort(closed.getLocalPort());
		closed.close();
		MailFetcher[] fetcher = new MailFetcher[1];
		fetcher[0] = new MailFetcher(unreachable, collect(fetcher, false));
		fetcher[0].startHeaderFetch(Arrays.asList("INBOX"), 5);
		assertTrue(MailFetcher.badFlag);
		// An unreachable server still ends with a callback carrying an empty list, not a null one.
		assertTrue(fetched.isEmpty());

		fetcher[0] = new MailFetcher(mail.account(IMAP), collect(fetcher, true));
		fetcher[0].startHeaderFetch(Arrays.asList("INBOX"), 5);
		assertEquals(1, progress.size());
		assertNull(fetched);
	}

	@Test
	public void blacklistedHostsAreThoseResolvingToAListedAddress() {
		// The check happens before any row exists, so the lookup starts out negative.
		assertFalse(BlackListLookup.checkHost("localhost"));
		// Listing the loopback address makes localhost match, because the check resolves the host
		// name.
		UnlistrApp.getDb().getWritableDatabase().execSQL("INSERT INTO blacklist (ip_addr) VALUES (?)", new Object[] { "127.0.0.1" });
		assertTrue(BlackListLookup.checkHost("localhost"));
		// A name that cannot be resolved, or an empty one, gives false rather than an error.
		assertFalse(BlackListLookup.checkHost("no-such-host.invalid"));
		assertFalse(BlackListLookup.checkHost(""));
	}

	@Test
	public void foldersSortInboxFirstAndSubfoldersAfterTheirParent() {
		// INBOX comes first with its subfolders, then the rest ignoring case: Archive, bills,
		// Work. "Work/A" follows "Work" directly and comes before "Work-old", even though '-'
		// (0x2D) sorts before '/' (0x2F) in plain character order.
		List<String> folders = new ArrayList<String>(Arrays.asList("Work-old", "Work/A", "bills", "INBOX/Sub", "Archive", "Work", "INBOX"));
		ImapFoldersTools.sortFolders(folders);
		assertEquals(Arrays.asList("INBOX", "INBOX/Sub", "Archive", "bills", "Work", "Work/A", "Work-old"), folders);

		EmailAccountObject account = mail.account(IMAP);
		// A new account has no cached folders, so the cache is invalid.
		assertFalse(ImapFoldersTools.isFoldersCacheValid(account, folders));
		account.setCachedFolders(Arrays.asList("Work", "INBOX"));
		// The same folders in a different order still count as valid. A different set, as on the
		// next line, does not.
		assertTrue(ImapFoldersTools.isFoldersCacheValid(account, Arrays.asList("INBOX", "Work")));
		assertFalse(ImapFoldersTools.isFoldersCacheValid(account, Arrays.asList("INBOX")));
	}

	@Test
	public void resultsAreDroppedWhileNoReceiverIsSet() {
		List<Integer> codes = new ArrayList<Integer>();
		// The Handler is on the main looper, so delivery waits for the idle() call below.
		AppResultsReceiver receiver = new AppResultsReceiver(new Handler(Looper.getMainLooper()));
		receiver.setReceiver((code, data) -> codes.add(code));
		receiver.send(100502, new Bundle());
		receiver.setReceiver(null);
		receiver.send(100500, new Bundle());
		receiver.setReceiver((code, data) -> codes.add(code));
		receiver.send(100501, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		// The code sent while the receiver was null is lost for good and never reaches the
		// receiver set afterwards. The other two keep their sending order.
		assertEquals(Arrays.asList(100502, 100501), codes);
	}
}
