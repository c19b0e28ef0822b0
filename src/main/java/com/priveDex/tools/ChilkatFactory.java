/*
 * Builds unlocked Chilkat IMAP and SMTP objects from an account's stored connection settings. No
 * connection is opened here; callers connect and log in afterwards.
 */
package com.priveDex.tools;

import com.chilkatsoft.CkImap;
import com.chilkatsoft.CkMailMan;
import com.priveDex.content.objects.EmailAccountObject;

/**
 * Makes the mail objects ready for an account.
 */
public class ChilkatFactory
{
	/**
	 * The incoming server's SSL, port and STARTTLS; an OAuth2 account logs in by XOAUTH2 with its
	 * access token as the password.
	 */
	public static CkImap getImap(EmailAccountObject account)
	{
		CkImap imap = new CkImap();
		imap.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
		imap.put_Ssl(account.getUseSSL());
		imap.put_Port(account.getPort());
		imap.put_StartTls(account.getIncomingStarTls());
		// Only the auth method changes. The access token is expected as the password at login.
		if (account.isOauth2())
			imap.put_AuthMethod("XOAUTH2");
		return imap;
	}

	/**
	 * The SMTP server's host, port, SSL and STARTTLS; login and password when SMTP auth is on; an
	 * OAuth2 account sends its access token by XOAUTH2.
	 */
	public static CkMailMan getMailManSmtp(EmailAccountObject account)
	{
		CkMailMan mailman = new CkMailMan();
		mailman.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
		mailman.put_SmtpHost(account.getSMTPHost());
		mailman.put_SmtpPort(account.getSMTPPort());
		mailman.put_SmtpSsl(account.getUseSMTPSSL());
		mailman.put_StartTLS(account.getOutgoingStarTls());
		// OAuth2 accounts get the login and password even when SMTP auth is off, because XOAUTH2
		// still needs the user name.
		if (account.getUseSMTPAuth() || account.isOauth2())
		{
			mailman.put_SmtpUsername(account.getSMTPLogin());
			mailman.put_SmtpPassword(account.getSMTPPassword());
		}
		if (account.isOauth2())
			mailman.put_OAuth2AccessToken(account.getSMTPPassword());
		return mailman;
	}
}
