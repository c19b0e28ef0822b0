/*
 * Reads a mail library's error text to tell whether an OAuth2 login was refused. For IMAP it
 * renews the token through CustomGoogleApi20.refreshToken and writes the new token into the
 * account and its saved settings. A caller should retry the login only when
 * isRefreshedOauth2TokenImap answers true.
 */
package com.priveDex.tools;

import com.priveDex.UnlistrApp;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.scribe.CustomGoogleApi20;

/**
 * Reads the mail objects' lastErrorText for an OAuth2 access token that the server refused, and
 * renews the token.
 */
public class ChilkatErrorUtil
{
	// client id and secret for OAuth2 Renew processing, as MailSender has them
	static final String app_client_id = "YOUR_GOOGLE_CLIENT_ID" + ".apps.googleusercontent.com";
	static final String app_client_secret = "YOUR_GOOGLE_CLIENT_SECRET";

	/** Whether the text tells of a refused login (the server's AUTHENTICATIONFAILED or the error's name). */
	static boolean isAuthenticationFailed(String lastErrorText)
	{
		// The match ignores case, so both "AUTHENTICATIONFAILED" and
		// "AuthenticationFailedException" count. Null text counts as no failure.
		return lastErrorText != null && lastErrorText.toLowerCase().contains("authenticationfailed");
	}

	/**
	 * For an OAuth2 account whose IMAP login was refused: gets a new access token with the refresh
	 * token and stores it as the account's password and SMTP password.
	 * @return true when the account has a new token, so the login can be tried again
	 */
	public static boolean isRefreshedOauth2TokenImap(String lastErrorText, EmailAccountObject account)
	{
		// Accounts without OAuth2, and errors other than a refused login, never cause a network
		// call.
		if (!account.isOauth2() || !isAuthenticationFailed(lastErrorText))
			return false;
		String token = CustomGoogleApi20.refreshToken(account.getRefreshToken(), app_client_id, app_client_secret);
		if (token == null)
			return false;
		// One token serves both IMAP and SMTP. It is stored at once, so later loads of the account
		// see it.
		account.setPassword(token);
		account.setSMTPPassword(token);
		new Settings(UnlistrApp.getContext()).updateAccount(account);
		return true;
	}

	/** Whether an SMTP error says that the XOAUTH2 access token was refused. */
	public static boolean isOauth2TokenNeedRefreshSmtp(String lastErrorText)
	{
		// Unlike the failure check, the "XOAUTH2" check is case-sensitive. "535
		// AUTHENTICATIONFAILED" alone gives false.
		return isAuthenticationFailed(lastErrorText) && lastErrorText.contains("XOAUTH2");
	}
}
