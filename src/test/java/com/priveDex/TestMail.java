/*
 * Starts GreenMail IMAP, POP3 and SMTP servers on loopback with free ports and one user, and
 * builds EmailAccountObject instances that point at those ports, so app code talks to real
 * servers. deliver drops mails straight into the user's mailbox for scans to find. Static helpers
 * poll the main looper while background work finishes, move ResultReceiver answers onto the main
 * thread, and lazily start one Twitter API server shared by the whole run. Each test that
 * constructs servers must call stop.
 */
package com.priveDex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;

import java.net.URI;
import java.util.Properties;
import java.util.concurrent.Callable;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import twitter.api.TwitterApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Real IMAP, POP3 and SMTP servers on loopback (GreenMail) with one mailbox, and accounts that point at them. */
public class TestMail {

	public static final String EMAIL = "reader@example.com";
	public static final String PASSWORD = "secret";

	public final GreenMail mail;
	public final GreenMailUser user;

	public TestMail() {
		// Port 0 with dynamicPort lets each server bind a free port, which is read back through
		// getImap, getPop3 and getSmtp.
		mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort(),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort() });
		mail.start();
		// The login equals the address, matching the login that account sets.
		user = mail.setUser(EMAIL, EMAIL, PASSWORD);
	}

	/** An account for the servers, as the setup screens leave it. */
	public EmailAccountObject account(EmailAccountObject.MailProtocol protocol) {
		// The id is the protocol's ordinal plus one, so accounts made for different protocols get
		// different ids.
		EmailAccountObject account = new EmailAccountObject(protocol.ordinal() + 1);
		account.setEmail(EMAIL);
		account.setLogin(EMAIL);
		account.setPassword(PASSWORD);
		account.setProtocol(protocol);
		account.setHost("127.0.0.1");
		// IMAP gets the IMAP port; every other protocol gets the POP3 port.
		account.setPort(protocol == EmailAccountObject.MailProtocol.IMAP ? mail.getImap().getPort() : mail.getPop3().getPort());
		account.setSMTPHost("127.0.0.1");
		account.setSMTPPort(mail.getSmtp().getPort());
		account.setUseSMTPAuth(true);
		account.setSMTPLogin(EMAIL);
		account.setSMTPPassword(PASSWORD);
		return account;
	}

	/** The account, stored as the app stores an added one. */
	public EmailAccountObject storedAccount(EmailAccountObject.MailProtocol protocol) {
		EmailAccountObject account = account(protocol);
		new Settings(UnlistrApp.getContext()).addAccount(account);
		return account;
	}

	/** Delivers a mail to the mailbox; headers come as name, value pairs. */
	public void deliver(String from, String subject, String body, String... headers) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(from));
		message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(EMAIL));
		message.setSubject(subject);
		// A body containing "<" is sent as UTF-8 HTML, anything else as plain text.
		if (body.contains("<"))
			message.setContent(body, "text/html; charset=utf-8");
		else
			message.setText(body);
		// Headers are read in pairs; a trailing name with no value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2)
			message.addHeader(headers[i], headers[i + 1]);
		// saveChanges fills in derived headers before the message is delivered.
		message.saveChanges();
		user.deliver(message);
	}

	public void stop() {
		mail.stop();
	}

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// The condition is checked before any idling, so one already true returns at once;
		// exceptions it throws propagate.
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to run between polls.
			Thread.sleep(20);
		}
	}

	/** Results for the screen's receiver under key reach it on the main looper, as on a device (Robolectric's ResultReceiver answers on the sender's thread). */
	public static void postResultsToMain(Intent intent, String key) {
		ResultReceiver screen = intent.getParcelableExtra(key);
		// With the extra absent, the intent is left unchanged.
		if (screen != null)
			intent.putExtra(key, new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int code, Bundle data) {
					new Handler(Looper.getMainLooper()).post(() -> screen.send(code, data));
				}
			});
	}

	/**
	 * Created once and kept for the rest of the process; nothing here stops it.
	 */
	private static TwitterApiServer sTwitter;

	/** The Twitter API stand-in, one for the whole run, on the loopback port that surefire's twitter4j.restBaseURL names. */
	public static synchronized TwitterApiServer twitter() throws Exception {
		// synchronized makes the check and start happen once even with concurrent callers; the
		// port comes from the twitter4j.restBaseURL system property.
		if (sTwitter == null) {
			sTwitter = new TwitterApiServer(URI.create(System.getProperty("twitter4j.restBaseURL")).getPort());
			sTwitter.start();
		}
		return sTwitter;
	}
}
