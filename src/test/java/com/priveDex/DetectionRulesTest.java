/*
 * Checks the unsubscribe details that MailAnalyzer draws from real messages. Each test delivers
 * mail to a TestMail server, runs scan() over the IMAP account, and checks the address, link,
 * mailto parameters and flags left on each message's result. The cases cover headers, HTML body
 * anchors, plain-text reply instructions, confirmation mails, Cc and subject filters, and the IP
 * blacklist. Two tests reach below the analyzer: one calls DetectionRules' private
 * searchersProcessor by reflection, and one calls cutUrl directly. A new server is built for every
 * test and stopped after it, so no mail carries over between tests.
 */
package com.priveDex;

import android.content.ContentValues;

import com.priveDex.content.objects.BlackListObject;
import com.priveDex.content.objects.DetectionRules;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;
import com.priveDex.content.objects.MailAnalysisResultObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 6's analysis: MailAnalyzer with the bundled RegexSettings.xml, on mail fetched from a loopback IMAP server. */
@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

	/**
	 * A new server is built in setUp and stopped in tearDown, so every test starts with an empty
	 * mailbox.
	 */
	TestMail mServers;

	@Before
	public void setUp() throws Exception {
		mServers = new TestMail();
	}

	@After
	public void tearDown() throws Exception {
		mServers.stop();
	}

	/** Runs a scan's analysis over the mailbox; the results by (lower-cased) subject. */
	Map<String, MailAnalysisResultObject> scan() {
		// The callback ignores every progress report. run() is called on the test thread, so all
		// results exist when it returns.
		MailAnalyzer analyzer = new MailAnalyzer(true, false, mServers.account(EmailAccountObject.MailProtocol.IMAP), (id, data) -> { });
		analyzer.run();
		// The keys are the subjects as the analyzer leaves them, and the lookups below use lower
		// case: a mail sent as "Both" is read back under "both". A later mail with the same
		// subject would overwrite an earlier one, so every test gives its mails distinct subjects.
		Map<String, MailAnalysisResultObject> results = new HashMap<>();
		for (EmailObject email : analyzer.getEmails())
			results.put(email.subject, email.result);
		return results;
	}

	/**
	 * Both fields are compared, so passing null for one asserts that nothing of that kind was
	 * found.
	 */
	void assertFound(MailAnalysisResultObject r, String email, String url) {
		assertEquals(email, r.autoUnsubscribeEmail);
		assertEquals(url, r.autoUnsubscribeUrl);
	}

	@Test
	public void headersGiveAddressLinkAndMailtoParameters() throws Exception {
		// The List-Unsubscribe header carries both a mailto and an http link, and an
		// X-Unsubscribe-Web header adds another link. The expected result keeps the
		// List-Unsubscribe link over the X-Unsubscribe-Web one, and splits the mailto query into
		// subject and body.
		mServers.deliver("deals@127.0.0.2", "Both", "Deals inside.", "List-Unsubscribe",
				"<mailto:leave@127.0.0.2?subject=unsubscribe&body=stop>, <http://127.0.0.2/u?id=7>", "X-Unsubscribe-Web", "<http://127.0.0.2/web>");
		// This List-Unsubscribe holds only a link, so the address has to come from the
		// X-Unsubscribe-email header.
		mServers.deliver("news@127.0.0.3", "Link", "News.", "List-Unsubscribe", "<https://127.0.0.3/unsub?list=a>",
				"X-Unsubscribe-email", "<mailto:x@127.0.0.3>");
		// This is the reverse case: List-Unsubscribe gives only the address, and the link comes
		// from X-Unsubscribe-Web.
		mServers.deliver("club@127.0.0.4", "Mail", "Club.", "List-Unsubscribe", "<mailto:leave@127.0.0.4>",
				"X-Unsubscribe-Web", "<http://127.0.0.4/web>");
		Map<String, MailAnalysisResultObject> results = scan();
		MailAnalysisResultObject both = results.get("both");
		assertFound(both, "leave@127.0.0.2", "http://127.0.0.2/u?id=7");
		assertEquals("unsubscribe", both.subject);
		assertEquals("stop", both.body);
		// getFullEmailString rebuilds the address with its query string, which is how the mailto
		// arrived.
		assertEquals("leave@127.0.0.2?subject=unsubscribe&body=stop", both.getFullEmailString());
		assertFound(results.get("link"), "x@127.0.0.3", "https://127.0.0.3/unsub?list=a");
		assertFound(results.get("mail"), "leave@127.0.0.4", "http://127.0.0.4/web");
	}

	@Test
	public void bodyGivesLinkOrMailto() throws Exception {
		// Each row holds a subject and an HTML body. The rows cover an anchor with unsubscribe
		// text, a mailto with unsubscribe wording around it, a mailto chosen by its own address
		// over an earlier one, a link chosen by its path over an earlier one, and a link placed
		// after subscription wording. Every expected result has exactly one of address or link
		// set.
		String[][] mails = {
				{ "anchor", "<p>Enjoy. <a href=\"http://127.0.0.2/unsub?u=5\">Unsubscribe here</a></p>" },
				{ "mailto text", "<p>To unsubscribe <a href=\"mailto:leave@127.0.0.2\">write to us</a>.</p>" },
				{ "mailto content", "<p>Ask <a href=\"mailto:help@127.0.0.2\">us</a>. <a href=\"mailto:unsub-42@127.0.0.2\">Stop mails</a></p>" },
				{ "link content", "<a href=\"http://127.0.0.2/news\">News</a> <a href=\"http://127.0.0.2/optout?u=9\">Settings</a>" },
				{ "near link", "<a href=\"http://127.0.0.2/\">Shop</a> To manage your subscriptions visit <a href=\"http://127.0.0.2/prefs\">this page</a>" } };
		for (String[] mail : mails)
			mServers.deliver("shop@127.0.0.2", mail[0], mail[1]);
		Map<String, MailAnalysisResultObject> results = scan();
		assertFound(results.get("anchor"), null, "http://127.0.0.2/unsub?u=5");
		assertFound(results.get("mailto text"), "leave@127.0.0.2", null);
		assertFound(results.get("mailto content"), "unsub-42@127.0.0.2", null);
		assertFound(results.get("link content"), null, "http://127.0.0.2/optout?u=9");
		assertFound(results.get("near link"), null, "http://127.0.0.2/prefs");
	}

	@Test
	public void replyPatternsConfirmationsAndPersonalMail() throws Exception {
		// Reply instructions have no mailto, so the sender's own address becomes the unsubscribe
		// address. "Unsubscribe" goes into whichever field the text names, and the other field
		// stays null.
		mServers.deliver("list@127.0.0.3", "Reply subject", "To leave, reply to this email with the word UNSUBSCRIBE in the subject line.");
		mServers.deliver("list@127.0.0.3", "Reply body", "Reply with UNSUBSCRIBE in the body of your message to stop.");
		// A confirmation sets containsUnsubscribeResponse, not an address or link.
		mServers.deliver("list@127.0.0.3", "Done", "You have been successfully unsubscribed.");
		// A personal mail with a bare link must yield nothing and raise no flag.
		mServers.deliver("friend@127.0.0.5", "Dinner", "Hi, see you at dinner. Map: http://127.0.0.5/map");
		Map<String, MailAnalysisResultObject> results = scan();
		MailAnalysisResultObject subject = results.get("reply subject"), body = results.get("reply body");
		assertFound(subject, "list@127.0.0.3", null);
		assertEquals("Unsubscribe", subject.subject);
		assertNull(subject.body);
		assertFound(body, "list@127.0.0.3", null);
		assertEquals("Unsubscribe", body.body);
		assertNull(body.subject);
		assertTrue(results.get("done").containsUnsubscribeResponse);
		MailAnalysisResultObject personal = results.get("dinner");
		assertFound(personal, null, null);
		assertFalse(personal.shouldBeSkipped || personal.containsUnsubscribeResponse || personal.isBlackListed);
	}

	@Test
	public void ccSubjectFiltersAndBlacklistSkipMail() throws Exception {
		// The blacklist row is written straight into the app database. The mail from the matching
		// host is then flagged.
		ContentValues ip = new ContentValues();
		ip.put(BlackListObject.COLUMN_IP_ADDREESS, "127.0.0.9");
		UnlistrApp.getDb().getWritableDatabase().insert(BlackListObject.TABLE_NAME, null, ip);
		String body = "<a href=\"http://127.0.0.6/unsubscribe\">Unsubscribe</a>";
		// This mail has both a header and a body link, yet the expected result skips it, and the
		// Cc header is the only thing that sets it apart.
		mServers.deliver("team@127.0.0.6", "Plans", body, "Cc", "boss@127.0.0.6", "List-Unsubscribe", "<mailto:leave@127.0.0.6>");
		// This List-Unsubscribe value has no angle brackets. The result expected for "your deals",
		// which carries the same header, is the body anchor rather than this link.
		mServers.deliver("shop@127.0.0.6", "Your receipt", body, "List-Unsubscribe", "https://127.0.0.6/u");
		mServers.deliver("shop@127.0.0.6", "Your deals", body, "List-Unsubscribe", "https://127.0.0.6/u");
		mServers.deliver("spam@127.0.0.9", "Sale", body, "List-Unsubscribe", "<mailto:leave@127.0.0.9>");
		Map<String, MailAnalysisResultObject> results = scan();
		// "your receipt" and "your deals" differ only in subject, so the subject alone decides the
		// skip. Skipped mails report no address and no link.
		for (String skipped : new String[] { "plans", "your receipt" }) {
			assertTrue(skipped, results.get(skipped).shouldBeSkipped);
			assertFound(results.get(skipped), null, null);
		}
		assertFound(results.get("your deals"), null, "http://127.0.0.6/unsubscribe");
		// A blacklisted mail reports nothing, even though it has a mailto header.
		assertTrue(results.get("sale").isBlackListed);
		assertFound(results.get("sale"), null, null);
		assertFalse(results.get("your deals").isBlackListed);
	}

	@Test
	public void linkPlaceholderTakesTheLinkRegexAsWritten() throws Exception {
		// The list is passed in and then read back, so the method writes the expanded pattern into
		// it in place.
		List<String> patterns = new ArrayList<>(Arrays.asList("unsubscribe: <hyperlink>"));
		// The method is private, so it is reached by reflection through its (List, String)
		// signature.
		Method expand = DetectionRules.class.getDeclaredMethod("searchersProcessor", List.class, String.class);
		expand.setAccessible(true);
		expand.invoke(new DetectionRules(), patterns, "https?://[^\\s<>\"']+");
		// The expected string shows that the regex text is inserted literally: its backslashes and
		// quote characters come through unchanged.
		assertEquals("unsubscribe: https?://[^\\s<>\"']+", patterns.get(0));
	}

	@Test
	public void cutUrlEndsLinksAtTheFirstQuoteOrSpace() {
		// Only cutUrl is called here, so a null account and a null callback are enough.
		MailAnalyzer analyzer = new MailAnalyzer(true, false, null, null);
		assertEquals("http://a/b", analyzer.cutUrl("http://a/b"));
		assertEquals("http://a/b", analyzer.cutUrl("http://a/b\"c"));
		assertEquals("http://a/b", analyzer.cutUrl("http://a/b c"));
		// The cut is made at whichever comes first, the quote or the space: "b\"c d" and "b c\"d"
		// both end at "b".
		assertEquals("http://a/b", analyzer.cutUrl("http://a/b\"c d"));
		assertEquals("http://a/b", analyzer.cutUrl("http://a/b c\"d"));
	}
}
