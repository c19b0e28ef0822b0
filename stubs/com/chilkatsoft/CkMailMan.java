package com.chilkatsoft;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import org.eclipse.angus.mail.pop3.POP3Folder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Chilkat mail library, which hands the mail work on to Jakarta Mail: POP3 (a
 * session that lasts until Pop3EndSession, messages addressed by UIDL) and SMTP (a connection
 * kept for the next SendEmail until CloseSmtpConnection).
 */
public class CkMailMan
{
	private String mMailHost;
	private int mMailPort = 110;
	/**
	 * PopSsl, SmtpSsl and StartTLS are used as set, because put_AutoFix does nothing; Chilkat's
	 * AutoFix, on by default, derives them from the port.
	 */
	private boolean mPopSsl;
	private String mPopUsername;
	private String mPopPassword;
	/**
	 * Starts false, unlike Chilkat, where ImmediateDelete defaults to true.
	 */
	private boolean mImmediateDelete;

	private String mSmtpHost;
	private int mSmtpPort = 25;
	private boolean mSmtpSsl;
	private String mSmtpUsername;
	private String mSmtpPassword;
	private String mOAuth2AccessToken;

	/**
	 * Drives POP3 as well as SMTP here; in Chilkat, StartTLS covers SMTP only and Pop3Stls covers
	 * POP3.
	 */
	private boolean mStartTls;
	private int mConnectTimeout;
	private String mLastError = "";

	private Store mPop;
	private POP3Folder mInbox;
	private Map<String, Message> mByUidl;
	private Transport mSmtp;

	/** Knows no unlock code: always false. */
	public boolean UnlockComponent(String unlockCode)
	{
		// Methods here work the same whatever this returns; Chilkat's UnlockComponent starts a
		// trial for any string.
		mLastError = "UnlockComponent: this replacement has no unlock code";
		return false;
	}

	/** The settings are always used as given, which is what false asks for. */
	public void put_AutoFix(boolean autoFix)
	{
	}

	public void put_MailHost(String host)
	{
		mMailHost = host;
	}

	public void put_MailPort(int port)
	{
		mMailPort = port;
	}

	public void put_PopSsl(boolean ssl)
	{
		mPopSsl = ssl;
	}

	public void put_PopUsername(String username)
	{
		mPopUsername = username;
	}

	public void put_PopPassword(String password)
	{
		mPopPassword = password;
	}

	/** STARTTLS for both POP3 and SMTP. */
	public void put_StartTLS(boolean startTls)
	{
		mStartTls = startTls;
	}

	/** true: DeleteByUidl ends the session, which makes the server delete at once. */
	public void put_ImmediateDelete(boolean immediate)
	{
		mImmediateDelete = immediate;
	}

	/** In seconds. */
	public void put_ConnectTimeout(int seconds)
	{
		mConnectTimeout = seconds;
	}

	public void put_SmtpHost(String host)
	{
		mSmtpHost = host;
	}

	public void put_SmtpPort(int port)
	{
		mSmtpPort = port;
	}

	public void put_SmtpSsl(boolean ssl)
	{
		mSmtpSsl = ssl;
	}

	/** With a user name set, SMTP logs in. */
	public void put_SmtpUsername(String username)
	{
		mSmtpUsername = username;
	}

	public void put_SmtpPassword(String password)
	{
		mSmtpPassword = password;
	}

	/** With a token set, SMTP logs in by XOAUTH2 with it in place of the password. */
	public void put_OAuth2AccessToken(String token)
	{
		mOAuth2AccessToken = token;
	}

	public String lastErrorText()
	{
		return mLastError;
	}

	/////////////////////////////// POP3 ///////////////////////////////

	/** Whether the server answers: a refused login still shows that it does. */
	public boolean VerifyPopConnection()
	{
		mLastError = "";
		try {
			Pop3EndSession();
			// Logs in with the stored POP3 user name and password, whereas Chilkat's
			// VerifyPopConnection only opens the connection.
			openPop();
			return true;
		} catch (AuthenticationFailedException e) {
			mLastError = CkJakarta.describe("VerifyPopConnection", e);
			return true;
		} catch (Exception e) {
			mLastError = CkJakarta.describe("VerifyPopConnection", e);
			return false;
		} finally {
			Pop3EndSession();
		}
	}

	public boolean VerifyPopLogin()
	{
		mLastError = "";
		try {
			Pop3EndSession();
			openPop();
			return true;
		} catch (Exception e) {
			mLastError = CkJakarta.describe("VerifyPopLogin", e);
			return false;
		} finally {
			Pop3EndSession();
		}
	}

	/** The UIDLs of the mailbox, oldest message first, or null. */
	public CkStringArray GetUidls()
	{
		mLastError = "";
		try {
			return new CkStringArray(new ArrayList<String>(popMessages().keySet()));
		} catch (Exception e) {
			mLastError = CkJakarta.describe("GetUidls", e);
			return null;
		}
	}

	/** The message's headers with an empty body, or null. */
	public CkEmail FetchSingleHeaderByUidl(String uidl)
	{
		mLastError = "";
		try {
			return CkEmail.headersOf((MimeMessage) popMessage(uidl));
		} catch (Exception e) {
			mLastError = CkJakarta.describe("FetchSingleHeaderByUidl " + uidl, e);
			return null;
		}
	}

	/** The whole message, or null. */
	public CkEmail FetchByUidl(String uidl)
	{
		mLastError = "";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			popMessage(uidl).writeTo(out);
			return new CkEmail(out.toByteArray());
		} catch (Exception e) {
			mLastError = CkJakarta.describe("FetchByUidl " + uidl, e);
			return null;
		}
	}

	/** Marks the message deleted; the server deletes it when the session ends. */
	public boolean DeleteByUidl(String uidl)
	{
		mLastError = "";
		try {
			popMessage(uidl).setFlag(Flags.Flag.DELETED, true);
			if (mImmediateDelete)
				closePop(true);
			return true;
		} catch (Exception e) {
			mLastError = CkJakarta.describe("DeleteByUidl " + uidl, e);
			return false;
		}
	}

	/** Ends the POP3 session (QUIT), which deletes the messages marked deleted. */
	public boolean Pop3EndSession()
	{
		try {
			closePop(true);
			return true;
		} catch (MessagingException e) {
			mLastError = CkJakarta.describe("Pop3EndSession", e);
			return false;
		}
	}

	private void openPop() throws MessagingException
	{
		Session s = CkJakarta.session("pop3", mPopSsl, mStartTls, mConnectTimeout, null);
		mPop = s.getStore("pop3");
		mPop.connect(mMailHost, mMailPort, mPopUsername, mPopPassword);
	}

	private void closePop(boolean commit) throws MessagingException
	{
		Store pop = mPop;
		Folder inbox = mInbox;
		mPop = null;
		mInbox = null;
		mByUidl = null;
		try {
			if (inbox != null && inbox.isOpen())
				inbox.close(commit);
		} finally {
			if (pop != null)
				pop.close();
		}
	}

	/** The messages by UIDL, in mailbox order, read once a session. */
	private Map<String, Message> popMessages() throws MessagingException
	{
		if (mByUidl == null)
		{
			if (mPop == null || !mPop.isConnected())
				openPop();
			mInbox = (POP3Folder) mPop.getFolder("INBOX");
			mInbox.open(Folder.READ_WRITE);
			Message[] messages = mInbox.getMessages();
			FetchProfile fp = new FetchProfile();
			fp.add(UIDFolder.FetchProfileItem.UID);
			mInbox.fetch(messages, fp);
			mByUidl = new LinkedHashMap<String, Message>();
			for (Message m : messages)
				mByUidl.put(mInbox.getUID(m), m);
		}
		return mByUidl;
	}

	private Message popMessage(String uidl) throws MessagingException
	{
		Message m = popMessages().get(uidl);
		if (m == null)
			throw new MessagingException("No message with UIDL " + uidl);
		return m;
	}

	/////////////////////////////// SMTP ///////////////////////////////

	/** Whether the server answers (and STARTTLS works when asked), without logging in. */
	public boolean VerifySmtpConnection()
	{
		mLastError = "";
		try {
			CloseSmtpConnection();
			smtp(false);
			return true;
		} catch (Exception e) {
			mLastError = smtpError("VerifySmtpConnection", e);
			return false;
		} finally {
			CloseSmtpConnection();
		}
	}

	public boolean VerifySmtpLogin()
	{
		mLastError = "";
		try {
			CloseSmtpConnection();
			smtp(true);
			return true;
		} catch (Exception e) {
			mLastError = smtpError("VerifySmtpLogin", e);
			return false;
		} finally {
			CloseSmtpConnection();
		}
	}

	public boolean SendEmail(CkEmail email)
	{
		mLastError = "";
		try {
			if (email.mMsg.getSentDate() == null)
				email.mMsg.setSentDate(new Date());
			email.mMsg.saveChanges();
			if (email.mMsg.getAllRecipients() == null)
				throw new MessagingException("The e-mail has no recipients");
			if (mSmtp == null || !mSmtp.isConnected())
				smtp(true);
			mSmtp.sendMessage(email.mMsg, email.mMsg.getAllRecipients());
			return true;
		} catch (Exception e) {
			mLastError = smtpError("SendEmail", e);
			CloseSmtpConnection();
			return false;
		}
	}

	public boolean CloseSmtpConnection()
	{
		try {
			if (mSmtp != null)
				mSmtp.close();
			return true;
		} catch (MessagingException e) {
			return false;
		} finally {
			mSmtp = null;
		}
	}

	private boolean isOAuth2()
	{
		return mOAuth2AccessToken != null && mOAuth2AccessToken.length() > 0;
	}

	private void smtp(boolean login) throws MessagingException
	{
		login = login && mSmtpUsername != null && mSmtpUsername.length() > 0;
		Session s = CkJakarta.session("smtp", mSmtpSsl, mStartTls, mConnectTimeout, isOAuth2() ? "XOAUTH2" : null);
		s.getProperties().put("mail.smtp.auth", String.valueOf(login));
		mSmtp = s.getTransport("smtp");
		if (login)
			mSmtp.connect(mSmtpHost, mSmtpPort, mSmtpUsername, isOAuth2() ? mOAuth2AccessToken : mSmtpPassword);
		else
			mSmtp.connect(mSmtpHost, mSmtpPort, null, null);
	}

	private String smtpError(String method, Exception e)
	{
		return CkJakarta.describe(method, e) + (isOAuth2() ? "AuthMethod: XOAUTH2\n" : "");
	}
}
