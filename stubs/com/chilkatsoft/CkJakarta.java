package com.chilkatsoft;

import jakarta.mail.Session;

import java.util.Properties;

/**
 * Stand-in for the Chilkat mail library, which hands the mail work on to Jakarta Mail: the
 * session settings and error texts that CkImap and CkMailMan share.
 */
class CkJakarta
{
	/**
	 * A session for one protocol ("imap", "pop3" or "smtp"). SSL connects with TLS at once;
	 * STARTTLS upgrades the plain connection where the server offers it. timeout is in seconds, 0 for
	 * none. Messages are read with PEEK, so a scan leaves them unread.
	 */
	static Session session(String protocol, boolean ssl, boolean startTls, int timeout, String authMechanism)
	{
		String p = "mail." + protocol + ".";
		Properties props = new Properties();
		props.put(p + "ssl.enable", String.valueOf(ssl));
		props.put(p + "starttls.enable", String.valueOf(startTls));
		if (timeout > 0)
			props.put(p + "connectiontimeout", String.valueOf(timeout * 1000));
		if (authMechanism != null)
			props.put(p + "auth.mechanisms", authMechanism);
		// Always on, so IMAP fetches never set Seen; Chilkat's PeekMode is off by default, so
		// fetching there marks messages seen.
		props.put("mail.imap.peek", "true");
		return Session.getInstance(props);
	}

	/** The exception and its causes, one line each, with the server's own message. */
	static String describe(String method, Exception e)
	{
		StringBuilder sb = new StringBuilder(method).append(" failed\n");
		Throwable t = e;
		while (t != null)
		{
			sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).append('\n');
			t = t.getCause() == t ? null : t.getCause();
		}
		return sb.toString();
	}
}
