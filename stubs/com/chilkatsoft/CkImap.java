package com.chilkatsoft;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;
import org.eclipse.angus.mail.util.MailLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Chilkat mail library, which hands the mail work on to Jakarta Mail: an IMAP
 * session. Connect checks that the server answers (TLS, STARTTLS), Login opens the session,
 * messages are addressed by sequence number or, with bUid, by UID in the selected mailbox.
 */
public class CkImap
{
	/**
	 * Ssl and StartTls are used exactly as set, because put_AutoFix ignores its argument;
	 * Chilkat's AutoFix, on by default, would derive them from the port.
	 */
	private boolean mSsl;
	private boolean mStartTls;
	private int mPort = 143;
	private int mConnectTimeout;
	private String mAuthMethod;
	private String mHost;
	private IMAPStore mStore;
	private IMAPFolder mFolder;
	private String mLastError = "";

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

	public void put_Ssl(boolean ssl)
	{
		mSsl = ssl;
	}

	public void put_Port(int port)
	{
		mPort = port;
	}

	public void put_StartTls(boolean startTls)
	{
		mStartTls = startTls;
	}

	/** In seconds. */
	public void put_ConnectTimeout(int seconds)
	{
		mConnectTimeout = seconds;
	}

	/** "XOAUTH2" makes Login send the password as an OAuth2 access token. */
	public void put_AuthMethod(String method)
	{
		mAuthMethod = method;
	}

	public String lastErrorText()
	{
		return mLastError;
	}

	private Session session()
	{
		return CkJakarta.session("imap", mSsl, mStartTls, mConnectTimeout, mAuthMethod);
	}

	/**
	 * Only tests the server and logs out at once, keeping just the host; Login then opens a fresh
	 * connection. Chilkat's Connect keeps the connection that Login goes on to use.
	 */
	public boolean Connect(String host)
	{
		Disconnect();
		mLastError = "";
		IMAPProtocol p = null;
		try {
			Session s = session();
			p = new IMAPProtocol("imap", host, mPort, s.getProperties(), mSsl, new MailLogger(getClass(), "IMAP", false, System.out));
			if (mStartTls && p.hasCapability("STARTTLS"))
				p.startTLS();
			p.logout();
			mHost = host;
			return true;
		} catch (Exception e) {
			if (p != null)
				p.disconnect();
			mLastError = CkJakarta.describe("Connect to " + host + ":" + mPort, e);
			return false;
		}
	}

	public boolean Login(String login, String password)
	{
		mLastError = "";
		try {
			if (mHost == null)
				throw new MessagingException("Not connected");
			if (mStore != null)
				mStore.close();
			mStore = (IMAPStore) session().getStore("imap");
			mStore.connect(mHost, mPort, login, password);
			return true;
		} catch (Exception e) {
			mStore = null;
			mLastError = CkJakarta.describe("Login", e);
			return false;
		}
	}

	/** Leaves the server; messages flagged Deleted are not expunged. */
	public void Disconnect()
	{
		try {
			if (mFolder != null && mFolder.isOpen())
				mFolder.close(false);
			if (mStore != null)
				mStore.close();
		} catch (MessagingException ignore) {
		}
		mFolder = null;
		mStore = null;
		mHost = null;
	}

	public CkMailboxes ListMailboxes(String reference, String wildcardedMailbox)
	{
		mLastError = "";
		try {
			Folder parent = reference.isEmpty() ? store().getDefaultFolder() : store().getFolder(reference);
			List<String> names = new ArrayList<String>();
			for (Folder f : parent.list(wildcardedMailbox))
				names.add(f.getFullName());
			return new CkMailboxes(names);
		} catch (Exception e) {
			mLastError = CkJakarta.describe("ListMailboxes", e);
			return null;
		}
	}

	public boolean SelectMailbox(String mailbox)
	{
		mLastError = "";
		try {
			if (mFolder != null && mFolder.isOpen())
				mFolder.close(false);
			mFolder = (IMAPFolder) store().getFolder(mailbox);
			mFolder.open(Folder.READ_WRITE);
			return true;
		} catch (Exception e) {
			mFolder = null;
			mLastError = CkJakarta.describe("SelectMailbox " + mailbox, e);
			return false;
		}
	}

	/** The number of messages in the selected mailbox, -1 when none is selected. */
	public int get_NumMessages()
	{
		try {
			return mFolder == null ? -1 : mFolder.getMessageCount();
		} catch (MessagingException e) {
			mLastError = CkJakarta.describe("NumMessages", e);
			return -1;
		}
	}

	/** The message's headers with an empty body, or null. */
	public CkEmail FetchSingleHeader(int msgId, boolean bUid)
	{
		mLastError = "";
		try {
			Message m = message(msgId, bUid);
			FetchProfile fp = new FetchProfile();
			fp.add(UIDFolder.FetchProfileItem.UID);
			fp.add(IMAPFolder.FetchProfileItem.HEADERS);
			mFolder.fetch(new Message[] {m}, fp);
			CkEmail email = CkEmail.headersOf((MimeMessage) m);
			email.mUid = mFolder.getUID(m);
			return email;
		} catch (Exception e) {
			mLastError = CkJakarta.describe("FetchSingleHeader " + msgId, e);
			return null;
		}
	}

	/** The whole message, or null. */
	public CkEmail FetchSingle(int msgId, boolean bUid)
	{
		mLastError = "";
		try {
			Message m = message(msgId, bUid);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			m.writeTo(out);
			CkEmail email = new CkEmail(out.toByteArray());
			email.mUid = mFolder.getUID(m);
			return email;
		} catch (Exception e) {
			mLastError = CkJakarta.describe("FetchSingle " + msgId, e);
			return null;
		}
	}

	/** The UID of the message that the e-mail was fetched from, -1 when it wasn't fetched here. */
	public int GetMailUid(CkEmail email)
	{
		return (int) email.mUid;
	}

	public boolean Copy(int msgId, boolean bUid, String copyToMailbox)
	{
		mLastError = "";
		try {
			mFolder.copyMessages(new Message[] {message(msgId, bUid)}, store().getFolder(copyToMailbox));
			return true;
		} catch (Exception e) {
			mLastError = CkJakarta.describe("Copy " + msgId + " to " + copyToMailbox, e);
			return false;
		}
	}

	/** Sets (value 1) or clears (0) a flag named without its backslash, e.g. "Deleted". */
	public boolean SetFlag(int msgId, boolean bUid, String flagName, int value)
	{
		mLastError = "";
		Flags flags;
		if (flagName.equalsIgnoreCase("Deleted"))
			flags = new Flags(Flags.Flag.DELETED);
		else if (flagName.equalsIgnoreCase("Seen"))
			flags = new Flags(Flags.Flag.SEEN);
		else if (flagName.equalsIgnoreCase("Flagged"))
			flags = new Flags(Flags.Flag.FLAGGED);
		else if (flagName.equalsIgnoreCase("Answered"))
			flags = new Flags(Flags.Flag.ANSWERED);
		else if (flagName.equalsIgnoreCase("Draft"))
			flags = new Flags(Flags.Flag.DRAFT);
		else
			flags = new Flags(flagName);
		try {
			message(msgId, bUid).setFlags(flags, value != 0);
			return true;
		} catch (Exception e) {
			mLastError = CkJakarta.describe("SetFlag " + flagName + " on " + msgId, e);
			return false;
		}
	}

	private IMAPStore store() throws MessagingException
	{
		if (mStore == null || !mStore.isConnected())
			throw new MessagingException("Not logged in");
		return mStore;
	}

	private Message message(int msgId, boolean bUid) throws MessagingException
	{
		if (mFolder == null || !mFolder.isOpen())
			throw new MessagingException("No mailbox is selected");
		Message m = bUid ? mFolder.getMessageByUID(msgId) : mFolder.getMessage(msgId);
		if (m == null)
			throw new MessagingException("No message " + (bUid ? "with UID " : "number ") + msgId);
		return m;
	}
}
