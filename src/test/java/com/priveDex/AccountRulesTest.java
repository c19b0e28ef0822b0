/*
 * Runs under Robolectric against local mail servers from TestMail, started fresh for each test and
 * stopped after it. The tests pin down the rules behind account setup: verification result codes,
 * preset matching, stored-account persistence, and when a refused OAuth2 login is renewed. Tests
 * that change shared static state restore it in finally, so later tests see the bundled values.
 * That state is the preset list and the sign-in base property.
 */
package com.priveDex;

import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailSettings;
import com.priveDex.content.objects.EmailSettingsInfo;
import com.priveDex.scribe.CustomGoogleApi20;
import com.priveDex.tools.ChilkatErrorUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import google.signin.GoogleSignInServer;

import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.IMAP;
import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.POP3;
import static org.junit.Assert.*;

/** The rules that adding and checking accounts rest on: verification, presets, stored accounts, token refresh. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	private static final String ICONS = "http://settings-host.example/download/emailicons/";
	private TestMail servers;

	@Before
	public void setUp() {
		servers = new TestMail();
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	/**
	 * Binds an ephemeral port and closes it again. Nothing listens on the returned port, so a
	 * connection to it is refused.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static int incoming(EmailTools tools, EmailAccountObject a) {
		// Picks the IMAP or POP3 check by protocol, so one loop covers both.
		return a.getProtocol() == IMAP ? tools.verifyImap(a, true) : tools.verifyPop(a, true);
	}

	@Test
	public void verificationTellsOkFromNoServerFromRefusedLoginAndFallsBackToStartTls() throws Exception {
		EmailTools tools = new EmailTools(UnlistrApp.getContext());
		// For each protocol the same account goes through three outcomes: 0 for a good login, 2
		// for a refused password, 1 for an unreachable port.
		for (EmailAccountObject.MailProtocol p : EmailAccountObject.MailProtocol.values()) {
			EmailAccountObject a = servers.account(p);
			// SSL is turned on first. The assertions then expect verification to have switched the
			// account to STARTTLS with SSL off.
			a.setUseSSL(true);
			assertEquals(p.name(), 0, incoming(tools, a));
			assertTrue(a.getIncomingStarTls());
			assertFalse(a.getUseSSL());
			a.setPassword("wrong");
			assertEquals(p.name(), 2, incoming(tools, a));
			a.setPort(closedPort());
			assertEquals(p.name(), 1, incoming(tools, a));
		}
		// SMTP follows the same 0, 2 and 1 codes and the same switch from SSL to STARTTLS.
		EmailAccountObject a = servers.account(IMAP);
		a.setUseSMTPSSL(true);
		assertEquals(0, tools.verifySmtp(a, true));
		assertTrue(a.getOutgoingStarTls());
		assertFalse(a.getUseSMTPSSL());
		a.setSMTPPassword("wrong");
		assertEquals(2, tools.verifySmtp(a, true));
		a.setSMTPPort(closedPort());
		assertEquals(1, tools.verifySmtp(a, true));
	}

	/**
	 * Asserts whether setupAccount found a preset, using the address as the failure message so a
	 * wrong match names it.
	 */
	static EmailAccountObject preset(EmailSettings settings, String email, boolean found) {
		EmailAccountObject a = new EmailAccountObject(1);
		a.setEmail(email);
		a.setPassword("pw");
		assertEquals(email, found, settings.setupAccount(a));
		return a;
	}

	@Test
	public void presetsMatchByDomainAndSetLoginAndIcon() {
		EmailSettings settings = new EmailSettings();
		// A subdomain address still matches its preset. The preset fills protocol, host, port,
		// SSL, full-address logins, and an SMTP password copied from the password.
		EmailAccountObject yahoo = preset(settings, "ann@yahoo.co.uk", true);
		assertEquals(IMAP, yahoo.getProtocol());
		assertEquals("imap.mail.yahoo.com", yahoo.getHost());
		assertEquals(993, yahoo.getPort());
		assertTrue(yahoo.getUseSSL());
		assertEquals("ann@yahoo.co.uk", yahoo.getLogin());
		assertEquals("ann@yahoo.co.uk", yahoo.getSMTPLogin());
		assertEquals("pw", yahoo.getSMTPPassword());
		assertEquals(ICONS + "Yahoo@2x.png", yahoo.getIconLink());
		assertFalse(yahoo.isOauth2());

		// the second domain of the Google preset: OAuth2, and the only icon
		EmailAccountObject google = preset(settings, "bob@googlemail.com", true);
		assertTrue(google.isOauth2());
		assertTrue(google.getNeedGNotification());
		assertEquals(ICONS + "Google@2x.png", google.getIconLink());

		// With no match the host stays unset, but the default icon is still given.
		EmailAccountObject unknown = preset(settings, "cy@unknown.example", false);
		assertNull(unknown.getHost());
		assertEquals(ICONS + "Default@2x.png", unknown.getIconLink());
		// The same address must still match with the static list cleared. So setupAccount has to
		// reload the presets itself rather than fail.
		EmailSettings.mInfo = null; // a background load has read the file but not parsed it yet
		assertEquals(ICONS + "Yahoo@2x.png", preset(settings, "ann@yahoo.co.uk", true).getIconLink());

		// a downloaded preset may log in with the name alone; the first matching preset wins
		List<EmailSettingsInfo> bundled = EmailSettings.mInfo;
		EmailSettingsInfo pop = new EmailSettingsInfo();
		pop.presetName = "Pop";
		// Domains and icon names are both separated by "|". The address matches the second domain
		// and gets the second icon, "Two", as asserted below.
		pop.domainRegExp = "@one.example|@pop.example";
		pop.iconName = "One|Two";
		EmailSettingsInfo later = new EmailSettingsInfo();
		later.presetName = "Later";
		later.domainRegExp = "@pop.example";
		later.isFullUsername = true;
		// This preset also matches "@pop.example" but is IMAP with full logins. The POP3 result
		// with the bare name "dan" shows that the first match is used.
		later.isImap = true;
		EmailSettings.mInfo = new ArrayList<EmailSettingsInfo>(Arrays.asList(pop, later));
		try {
			EmailAccountObject name = preset(settings, "dan@pop.example", true);
			assertEquals(POP3, name.getProtocol());
			assertEquals("dan", name.getLogin());
			assertEquals("dan", name.getSMTPLogin());
			assertEquals(ICONS + "Two.png", name.getIconLink());
		} finally {
			EmailSettings.mInfo = bundled;
		}
	}

	@Test
	public void accountsAreStoredLoadedUpdatedAndDeleted() throws Exception {
		// Storage starts empty, and loadAccounts answers null rather than an empty list.
		Settings settings = new Settings(UnlistrApp.getContext());
		assertNull(settings.loadAccounts());
		EmailAccountObject imap = servers.account(IMAP);
		imap.setIgnoreList(new ArrayList<String>(Arrays.asList("a@x.example", "b@x.example")));
		imap.setSelectedFolders(new ArrayList<String>(Arrays.asList("INBOX", "Work/Lists")));
		imap.setCachedFolders(new ArrayList<String>(Arrays.asList("INBOX")));
		imap.setOauth2(true);
		imap.setRefreshToken("refresh");
		imap.setIncomingStarTls(true);
		imap.setIconLink(ICONS + "x.png");
		EmailAccountObject pop = servers.account(POP3);
		pop.setEmail("other@example.com");
		pop.setSMTPLogin(null); // no SMTP login, and no icon link
		pop.setNeedGNotification(true);
		settings.addAccount(imap);
		settings.addAccount(pop);
		List<EmailAccountObject> loaded = settings.loadAccounts();
		// Comparing the saved JSON checks that every saved field of the IMAP account survives the
		// round trip.
		assertEquals(imap.saveSettings().toString(), loaded.get(0).saveSettings().toString());
		assertEquals(POP3, loaded.get(1).getProtocol());
		assertTrue(loaded.get(1).getNeedGNotification());
		// The POP3 account never had a refresh token, and loading must not invent one.
		assertNull(loaded.get(1).getRefreshToken());

		pop.setPassword("changed");
		settings.updateAccount(pop);
		settings.deleteAccount(imap);
		// After one account is updated and the other deleted, only the updated account is loaded,
		// with the changed password.
		loaded = settings.loadAccounts();
		assertEquals(1, loaded.size());
		assertEquals("changed", loaded.get(0).getPassword());

		// a save from before the optional keys existed still loads
		JSONObject old = imap.saveSettings();
		// Removing these keys imitates an older save. loadSettings must default them: an empty
		// ignore list, no OAuth2 and no refresh token.
		for (String key : new String[] {"ignoreListCount", "OAUTH2_KEY", "refresh_token", "imageurlkey", "useSameSmtpPassword"})
			old.remove(key);
		EmailAccountObject fromOld = new EmailAccountObject(-1);
		fromOld.loadSettings(old);
		assertEquals(TestMail.EMAIL, fromOld.getEmail());
		assertEquals(Arrays.asList("INBOX", "Work/Lists"), fromOld.getSelectedFolders());
		assertTrue(fromOld.getIgnoreList().isEmpty());
		assertFalse(fromOld.isOauth2());
		assertNull(fromOld.getRefreshToken());
	}

	@Test
	public void onlyARefusedOauth2LoginGetsARefreshedToken() throws Exception {
		// Port 0 lets the sign-in server choose a free port. The base property points
		// CustomGoogleApi20 at it and is cleared in finally.
		GoogleSignInServer google = new GoogleSignInServer(0);
		google.start();
		System.setProperty(CustomGoogleApi20.BASE_PROPERTY, google.getBaseUrl());
		try {
			String refused = "Login failed\nAuthenticationFailedException: AUTHENTICATIONFAILED Invalid credentials\n";
			// A stored account without OAuth2 gets no refresh, even with a matching error text.
			EmailAccountObject plain = servers.storedAccount(IMAP);
			assertFalse(ChilkatErrorUtil.isRefreshedOauth2TokenImap(refused, plain));
			EmailAccountObject oauth = servers.account(IMAP);
			oauth.setOauth2(true);
			oauth.setRefreshToken("not-issued");
			// An OAuth2 account with a connection error, rather than a refused login, gets no
			// refresh.
			assertFalse(ChilkatErrorUtil.isRefreshedOauth2TokenImap("Connect failed\nConnectException: refused", oauth));
			// Here the error matches, but the sign-in server refuses this refresh token.
			// refreshToken answers null, and the account keeps its old password.
			assertFalse(ChilkatErrorUtil.isRefreshedOauth2TokenImap(refused, oauth));
			assertEquals(TestMail.PASSWORD, oauth.getPassword());
			// The SMTP check needs both the failure text and "XOAUTH2".
			assertTrue(ChilkatErrorUtil.isOauth2TokenNeedRefreshSmtp("535 AUTHENTICATIONFAILED XOAUTH2 token rejected"));
			assertFalse(ChilkatErrorUtil.isOauth2TokenNeedRefreshSmtp("535 AUTHENTICATIONFAILED"));
		} finally {
			google.stop();
			System.clearProperty(CustomGoogleApi20.BASE_PROPERTY);
		}
	}
}
