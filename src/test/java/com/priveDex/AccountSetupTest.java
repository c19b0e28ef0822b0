/*
 * Drives the account screens through Robolectric, from the address form to stored accounts, with
 * local mail servers from TestMail and a local Google sign-in server. Helpers open activities,
 * follow the intent each screen starts, and fill fields. They also wait for background
 * verification to end in a dialog or a new screen. setUp loads the bundled presets once. tearDown
 * restores them, stops the servers and clears the sign-in base property, so each test may replace
 * the preset list or the sign-in host.
 */
package com.priveDex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ListView;
import android.widget.TextView;

import com.priveDex.activity.AccountActivity;
import com.priveDex.activity.AccountListActivity;
import com.priveDex.activity.AddAccountActivity;
import com.priveDex.activity.GmailWarning;
import com.priveDex.activity.GoogleOauthActivity;
import com.priveDex.activity.ImapPopSettingsActivity;
import com.priveDex.activity.ProtocolSelectionActivity;
import com.priveDex.activity.ReviewServerSettingsActivity;
import com.priveDex.activity.SmtpAuthActivity;
import com.priveDex.activity.WebBrowserActivity;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailSettings;
import com.priveDex.content.objects.EmailSettingsInfo;
import com.priveDex.scribe.CustomGoogleApi20;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import google.signin.GoogleSignInServer;

import static com.priveDex.content.objects.EmailAccountObject.MailProtocol.IMAP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 4, 13 and 19: adding an account, Google sign-in, server settings, the Gmail warning. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {

	private TestMail servers;
	private GoogleSignInServer google;
	private List<EmailSettingsInfo> bundled;

	@Before
	public void setUp() {
		// A static flag shared across tests. It is reset so a test can assert that its own run set
		// it.
		AccountListActivity.isAccountAdded = false;
		servers = new TestMail();
		// the bundled presets are loaded here, so the screens never download them
		EmailAccountObject any = new EmailAccountObject(0);
		any.setEmail("");
		// Running setupAccount once fills EmailSettings.mInfo with the bundled presets, which are
		// then kept in bundled for tearDown.
		new EmailSettings().setupAccount(any);
		bundled = EmailSettings.mInfo;
	}

	/** Presets as a download of the settings may bring them, pointing at the servers here. */
	EmailSettingsInfo preset(String name, String domain, int port) {
		// Builds an IMAP preset with full-address logins whose incoming and SMTP servers are the
		// local host. A matching address is then verified against TestMail.
		EmailSettingsInfo p = new EmailSettingsInfo();
		p.presetName = p.iconName = name;
		p.domainRegExp = domain;
		p.isImap = p.isFullUsername = true;
		p.iServer = p.sServer = "127.0.0.1";
		p.iPort = port;
		p.sPort = servers.mail.getSmtp().getPort();
		return p;
	}

	static void presets(EmailSettingsInfo... list) {
		// Replaces the whole static list; tearDown puts the bundled one back.
		EmailSettings.mInfo = Arrays.asList(list);
	}

	@After
	public void tearDown() {
		EmailSettings.mInfo = bundled;
		servers.stop();
		if (google != null)
			google.stop();
		System.clearProperty(CustomGoogleApi20.BASE_PROPERTY);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs the activity through create, start and resume, so its views exist when it
		// returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Checks the started screen by class name, then opens it with the same intent so its
		// extras come along.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	static void type(Activity a, int id, Object text) {
		((EditText) a.findViewById(id)).setText(String.valueOf(text));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the action that starts a verification and waits for the screen that follows it or its dialog. */
	static AlertDialog verify(Activity a, Runnable action) throws Exception {
		// The dialog shown before the action lets the progress dialog the action shows be told
		// apart from earlier ones. The assertion below requires the action to show a new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		action.run();
		final Dialog waiter = ShadowDialog.getLatestDialog();
		assertNotSame(before, waiter);
		// Waits up to 60 seconds until another dialog replaces the waiting one or a screen is
		// started. A null result means no error dialog came, and the caller reads the started
		// screen instead.
		TestMail.waitFor(() -> ShadowDialog.getLatestDialog() != waiter || shadowOf(a).peekNextStartedActivity() != null, 60000);
		Dialog d = ShadowDialog.getLatestDialog();
		return d == waiter ? null : (AlertDialog) d;
	}

	static void click(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted, such as starting the next screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Depth-first search for the first EditText, used to reach the input field of a dialog built
	 * in code.
	 */
	static EditText find(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = find(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	static EmailAccountObject stored() {
		List<EmailAccountObject> accounts = new Settings(UnlistrApp.getContext()).loadAccounts();
		// Every caller expects exactly one stored account.
		assertEquals(1, accounts.size());
		return accounts.get(0);
	}

	AddAccountActivity addAccount(String email, String password) {
		AddAccountActivity add = open(AddAccountActivity.class, null);
		type(add, R.id.email, email);
		type(add, R.id.password, password);
		return add;
	}

	@Test
	public void presetAccountIsVerifiedAndStored() throws Exception {
		// The preset matches the test address and points at the local IMAP port, so verification
		// succeeds with no manual step.
		presets(preset("Mine", "@example.com", servers.mail.getImap().getPort()));
		AddAccountActivity add = addAccount(TestMail.EMAIL, TestMail.PASSWORD);
		// No dialog plus a started account list means the account passed verification and was
		// saved.
		assertNull(verify(add, () -> add.moveNext(null)));
		assertEquals(AccountListActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AccountListActivity.isAccountAdded);
		EmailAccountObject account = stored();
		assertEquals("127.0.0.1", account.getHost());
		assertEquals(TestMail.EMAIL, account.getSMTPLogin());
	}

	@Test
	public void failedPresetVerificationOffersManualSetupOrTheGmailWarning() throws Exception {
		// The second preset's port is closed, so the Gmail address fails as unreachable rather
		// than refused.
		presets(preset("Mine", "@example.com", servers.mail.getImap().getPort()), preset("Gmail", "@gmail.com", AccountRulesTest.closedPort()));
		AddAccountActivity add = addAccount(TestMail.EMAIL, "wrong");
		AlertDialog refused = verify(add, () -> add.moveNext(null));
		// A refused password shows the auth error, and confirming it leads to manual protocol
		// selection.
		assertTrue(message(refused).startsWith(add.getString(R.string.error_auth)));
		click(refused);
		next(add, ProtocolSelectionActivity.class);
		AddAccountActivity gmail = addAccount("someone@gmail.com", "pw");
		AlertDialog unreachable = verify(gmail, () -> gmail.moveNext(null));
		assertTrue(message(unreachable).startsWith(add.getString(R.string.error_network)));
		click(unreachable);
		// A network failure for a Gmail address leads to the Gmail warning instead. Neither
		// attempt stores an account.
		next(gmail, GmailWarning.class);
		assertNull(new Settings(add).loadAccounts());
	}

	@Test
	public void addAccountChecksItsFieldsAndSendsUnknownDomainsToManualSetup() {
		AddAccountActivity add = addAccount("nobody", "pw");
		add.moveNext(null);
		// The address is rejected first, then the empty password. Each gets its own error text,
		// and no screen is started.
		assertEquals(add.getString(R.string.addaccount_emailerror), text(add, R.id.addaccount_error));
		type(add, R.id.email, TestMail.EMAIL);
		type(add, R.id.password, "");
		add.moveNext(null);
		assertEquals(add.getString(R.string.addaccount_passworderror), text(add, R.id.addaccount_error));
		assertNull(shadowOf(add).getNextStartedActivity());
		type(add, R.id.password, "pw");
		add.moveNext(null);
		// With valid fields but no preset for the domain, the form goes to manual setup.
		next(add, ProtocolSelectionActivity.class);
	}

	@Test
	public void accountAddedByHandIsStored() throws Exception {
		AddAccountActivity add = addAccount(TestMail.EMAIL, TestMail.PASSWORD);
		add.moveNext(null);
		ProtocolSelectionActivity protocol = next(add, ProtocolSelectionActivity.class);
		protocol.selectImap(null);
		ImapPopSettingsActivity incoming = next(protocol, ImapPopSettingsActivity.class);
		incoming.moveNext(null);
		// An empty server is reported before any verification starts.
		assertEquals(incoming.getString(R.string.imappopsettings_server_error), text(incoming, R.id.imappopsettings_error));
		type(incoming, R.id.imappopsettings_server, "127.0.0.1");
		type(incoming, R.id.imappopsettings_port, servers.mail.getImap().getPort());
		assertNull(verify(incoming, () -> incoming.moveNext(null)));
		SmtpAuthActivity smtp = next(incoming, SmtpAuthActivity.class);
		Switch auth = (Switch) smtp.findViewById(R.id.smtpauth_usesmtpauth);
		auth.setChecked(false); // without authentication no SMTP login is asked for
		// No port has been typed yet, so the port check fails first.
		smtp.moveNext(null);
		assertEquals(smtp.getString(R.string.portempty), text(smtp, R.id.smtpsettings_error));
		auth.setChecked(true);
		type(smtp, R.id.smtpsettings_server, "127.0.0.1");
		// The spaces around the port check that the screen trims it. The stored port equals the
		// bare number.
		type(smtp, R.id.smtpsettings_port, " " + servers.mail.getSmtp().getPort() + " ");
		((Switch) smtp.findViewById(R.id.smtpauth_smtpasincoming)).setChecked(false);
		// With SMTP-as-incoming off, a separate login and password are typed, and the stored
		// account records useSameSmtpPassword as false.
		type(smtp, R.id.smtpauth_smtplogin, TestMail.EMAIL);
		type(smtp, R.id.smtpauth_smtppassword, TestMail.PASSWORD);
		assertNull(verify(smtp, () -> smtp.moveNext(null)));
		assertEquals(AccountListActivity.class.getName(), shadowOf(smtp).getNextStartedActivity().getComponent().getClassName());
		EmailAccountObject account = stored();
		assertEquals(IMAP, account.getProtocol());
		assertEquals(TestMail.PASSWORD, account.getSMTPPassword());
		assertEquals(servers.mail.getSmtp().getPort(), account.getSMTPPort());
		assertFalse(account.getUseSameSmtpPassword());
	}

	@Test
	public void protocolSelectionOffersPresetsAndSearchLinks() throws Exception {
		EmailAccountObject account = servers.account(IMAP);
		// The expected search text names example.com, not typed.example, so the link is built from
		// the address's domain.
		account.setHost("typed.example");
		ProtocolSelectionActivity protocol = open(ProtocolSelectionActivity.class,
				new Intent(UnlistrApp.getContext(), ProtocolSelectionActivity.class).putExtra("account", account));
		protocol.popLink(null);
		WebBrowserActivity browser = next(protocol, WebBrowserActivity.class);
		assertTrue(browser.getIntent().getStringExtra("url").contains("example.com POP3 settings"));
		// The address does not match this preset's domain. selectOutlook365 still uses the preset
		// and stores the local host, so the button picks the preset by name.
		presets(preset("Outlook365", "@outlook365.com", servers.mail.getImap().getPort()));
		assertNull(verify(protocol, () -> protocol.selectOutlook365(null)));
		assertEquals(AccountListActivity.class.getName(), shadowOf(protocol).getNextStartedActivity().getComponent().getClassName());
		assertEquals("127.0.0.1", stored().getHost());
		EmailSettings.mInfo = bundled;
		// The bundled presets are restored before selectGapps. It opens Google sign-in for a
		// result, with the account's address in the intent.
		protocol.selectGapps(null);
		ShadowActivity.IntentForResult signIn = shadowOf(protocol).getNextStartedActivityForResult();
		assertEquals(GoogleOauthActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(TestMail.EMAIL, GoogleOauthActivity.getEmail(signIn.intent));
	}

	@Test
	public void googleSignInStoresTheTokensAndRefreshesARefusedOne() throws Exception {
		google = new GoogleSignInServer(0);
		google.start();
		// Every CustomGoogleApi20 URL now goes to the local sign-in server; tearDown stops it and
		// clears the property.
		System.setProperty(CustomGoogleApi20.BASE_PROPERTY, google.getBaseUrl());
		AddAccountActivity add = addAccount("someone@gmail.com", "pw");
		// A gmail.com address goes to Google sign-in, started for a result, instead of password
		// verification.
		add.moveNext(null);
		ShadowActivity.IntentForResult forResult = shadowOf(add).getNextStartedActivityForResult();
		GoogleOauthActivity signIn = open(GoogleOauthActivity.class, forResult.intent);
		WebView page = (WebView) signIn.findViewById(R.id.googleoauth_browser);
		// The consent URL is fetched by hand without following redirects. The server answers 302
		// with the callback URL in Location.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// The callback goes to the WebView client, which answers true when it takes over the load.
		// The screen then exchanges the code in the background.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location")));
		// Polls up to 60 seconds for the screen to finish after the exchange.
		TestMail.waitFor(signIn::isFinishing, 60000);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// Passes the sign-in result back to the add screen as Android would, and that stores the
		// account.
		shadowOf(add).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
		EmailAccountObject account = stored();
		assertEquals("someone@gmail.com", account.getLogin());
		assertTrue(account.isOauth2());
		assertNotNull(account.getRefreshToken());
		String token = account.getPassword();
		// The access token serves as both the IMAP and the SMTP password.
		assertEquals(token, account.getSMTPPassword());

		// the IMAP server refuses the access token: a new one is fetched with the refresh token and stored
		account.setHost("127.0.0.1");
		account.setPort(servers.mail.getImap().getPort());
		// With SSL off, the login goes in plain text to the local server named by the host and
		// port above.
		account.setUseSSL(false);
		new EmailTools(add).verifyImap(account, false);
		String refreshed = stored().getPassword();
		// The stored password differs from the first token and equals the in-memory one, so the
		// refresh updated both.
		assertNotEquals(token, refreshed);
		assertEquals(refreshed, account.getPassword());
		// The sign-in server's profile endpoint accepts the refreshed token as a bearer token. So
		// it is a live token, not merely a different string.
		c = (HttpURLConnection) new URL(CustomGoogleApi20.getUserInfoEndpoint()).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + refreshed);
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void serverSettingsAreVerifiedBeforeTheyAreStored() throws Exception {
		EmailAccountObject account = servers.account(IMAP);
		account.setPassword("old");
		// An account with a wrong password is stored first, so the review screen has one to show.
		new Settings(UnlistrApp.getContext()).addAccount(account);
		AccountActivity home = open(AccountActivity.class, null);
		ListView menu = (ListView) home.findViewById(R.id.left_drawer);
		// Position 4 in the drawer opens the server settings review.
		menu.performItemClick(null, 4, 0);
		ReviewServerSettingsActivity review = next(home, ReviewServerSettingsActivity.class);

		AlertDialog refused = verify(review, () -> review.saveChanges(null));
		assertTrue(message(refused).startsWith(review.getString(R.string.error_inauth)));
		// A refused login leaves the stored password unchanged, because settings are stored only
		// after verification.
		assertEquals("old", stored().getPassword());

		ListView rows = (ListView) review.findViewById(R.id.reviewsettings_viewlist);
		// Row 1 opens a text-input dialog, where the new password is typed and confirmed.
		rows.performItemClick(null, 1, 1);
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		find(input.getWindow().getDecorView()).setText(TestMail.PASSWORD);
		click(input);
		// Waits for verification, then for the screen to finish, after which the new password is
		// stored.
		verify(review, () -> review.saveChanges(null));
		TestMail.waitFor(review::isFinishing, 60000);
		assertEquals(TestMail.PASSWORD, stored().getPassword());

		// the inbound SSL switch row, recycled for the outbound one, leaves the inbound setting alone
		View inSsl = rows.getAdapter().getView(8, null, rows);
		((Switch) inSsl.findViewById(R.id.reviewsettings_switchitem_switch)).setChecked(true);
		// Row 12 reuses row 8's view as its convertView. The inbound SSL must stay on, so
		// rebinding must not write the switch's new state into the inbound setting.
		rows.getAdapter().getView(12, inSsl, rows);
		assertTrue(review.getAccount().getUseSSL());
	}

	@Test
	public void gmailWarningLinksToTheSecuritySetting() {
		GmailWarning warning = open(GmailWarning.class, null);
		// The fix button opens the in-app browser at the link from the string resource.
		warning.fixSecurity(null);
		WebBrowserActivity browser = next(warning, WebBrowserActivity.class);
		assertEquals(warning.getString(R.string.gmail_buttonlink), browser.getIntent().getStringExtra("url"));
	}
}
