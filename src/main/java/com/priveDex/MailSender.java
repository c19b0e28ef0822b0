/*
 * Sends unsubscribe request emails over SMTP with Chilkat, keeping one mail object per account
 * between calls. sendEmail builds the message from an analysis result and sends it. On failure it
 * either refreshes the OAuth2 token and resends once, or writes the server's error text to the
 * Android log in chunks. finalizeTool closes the SMTP connection.
 */
package com.priveDex;

import android.util.Log;

import com.chilkatsoft.CkEmail;
import com.chilkatsoft.CkMailMan;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.MailAnalysisResultObject;
import com.priveDex.scribe.CustomGoogleApi20;
import com.priveDex.tools.ChilkatErrorUtil;
import com.priveDex.tools.ChilkatFactory;

public class MailSender 
{
	CkMailMan mailman;
	
	public MailSender ()
	{
	}
	
	
	String smtpAccount = "";
	/**
	 * Rebuilds the mail object only when the account email changes (compared case-insensitively).
	 * It always returns true, because no connection is opened here.
	 */
	boolean connectSmtp (EmailAccountObject account)
	{
		if (smtpAccount.equalsIgnoreCase(account.getEmail()))
			return true;
		disconnectSmtp();
		
		mailman = ChilkatFactory.getMailManSmtp(account);
		smtpAccount = account.getEmail();
		return true;
	}
	
	void disconnectSmtp ()
	{
		if (mailman != null)
			mailman.CloseSmtpConnection();
	}
	
	
	
	public boolean sendEmail (EmailAccountObject account, MailAnalysisResultObject result)
	{
		connectSmtp(account);
		
		boolean success = true;
		// Create a CkEmail object
		CkEmail email = new CkEmail();
		// The subject falls back to a fixed text; body, CC and BCC are each optional.
		if (result.subject != null)
			email.put_Subject(result.subject);
		else
			email.put_Subject("Unsubscribe Request via Unlistr for Android");
		if (result.body != null)
			email.put_Body(result.body);
		if (result.cc != null)
			success = email.AddCC("",result.cc);
		if (result.bcc != null)
			email.AddBcc("",result.bcc);
		
		email.AddTo("",result.autoUnsubscribeEmail);

		email.put_From(account.getEmail());
		success = mailman.SendEmail(email);
	
		
		// for OAuth2 renew logic
		if (success != true) 
		{
			String errorText = mailman.lastErrorText();
			// On refresh, the new token replaces both stored passwords, is saved through Settings,
			// is set on the mail object, and the same email is sent once more. If the refresh
			// returns null, the failure result stands.
			if (ChilkatErrorUtil.isOauth2TokenNeedRefreshSmtp (errorText))
			{ 
				// client id and secret for OAuth2 Renew processing
				final String app_client_id = "YOUR_GOOGLE_CLIENT_ID" + 
			             ".apps.googleusercontent.com";
				final String app_client_secret = "YOUR_GOOGLE_CLIENT_SECRET";

				String token = CustomGoogleApi20.refreshToken (account.getRefreshToken(), app_client_id, app_client_secret);
				if (token != null)
				{
					account.setPassword(token);
					account.setSMTPPassword(token);
					Settings s = new Settings(UnlistrApp.getContext());
					s.updateAccount(account);
					mailman.put_OAuth2AccessToken(token);
					success = mailman.SendEmail(email);
				}
			}
			else
			{
				// Android's log truncates long entries, so the text is split into 4000-character
				// slices. For 9,500 characters, i runs 0 to 2, giving 0–4000, 4000–8000 and
				// 8000–9500. For exactly 8,000, the last slice is empty.
				final int maxLogSize = 4000;
				
			    for(int i = 0; i <= errorText.length() / maxLogSize; i++) 
			    {
			        int start = i * maxLogSize;
			        int end = (i+1) * maxLogSize;
			        end = end > errorText.length() ? errorText.length() : end;
			        Log.e("sendResult", errorText.substring(start, end));
			        
			    }
			}
		}
		
		return success;
	}
	
	public void finalizeTool ()
	{
		disconnectSmtp();
	}

}
