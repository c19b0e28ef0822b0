/*
 * Checks whether an email account's incoming (POP3 or IMAP) and outgoing (SMTP) settings work,
 * using Chilkat, on a background thread while a waiting dialog is shown. beginVerification stores
 * the account, activity, mode flags and callback in fields. verifySettings reads those fields from
 * the Verifier thread, and the result code is handed back on the UI thread. Each verify method
 * first tries the account's own settings; on failure it rewrites the account to STARTTLS without
 * SSL and tries once more, so the account object is changed as a side effect. It also lists IMAP
 * folders and counts distinct senders.
 */
package com.priveDex;

import android.app.Activity;
import android.content.Context;

import com.chilkatsoft.CkImap;
import com.chilkatsoft.CkMailMan;
import com.chilkatsoft.CkMailboxes;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;
import com.priveDex.tools.ChilkatErrorUtil;
import com.priveDex.tools.ChilkatFactory;

import java.util.ArrayList;
import java.util.List;

public class EmailTools 
{
	private final DialogBuilder mBuilder = new DialogBuilder();
	
	
	public EmailTools (Context ctx)
	{
		
	}
	
	
	/////////////////////////////////////////////////////
	/////////////////// Verification ////////////////////
	/////////////////////////////////////////////////////
	private EmailAccountObject mAccount;	
	
	private boolean mIsFull;
	private boolean mIsIncoming;
	
	private Activity mActivity;
	private CallBack mCallBack;
	
	/**
	 * Must run before verifySettings, because it fills the fields that method reads; a second call
	 * before the first thread finishes overwrites them. Cancelling the waiter only sets a flag:
	 * the thread still runs every network check and then skips the callback.
	 */
	public void beginVerification (EmailAccountObject account, Activity activity, boolean isFull, boolean isIncoming, CallBack callback)
	{
		mAccount = account;
		mActivity = activity;
		mIsIncoming = isIncoming;
		mIsFull = isFull;
		mCallBack = callback;
		final Verifier vf = new Verifier();
		mBuilder.showWaiter(activity, activity.getString(R.string.verify_inprogress), new CallBack() {
			
			@Override
			public void call(int id, Object data) {
				vf.cancelTask();
			}
		});
		vf.start();
	}
	
	/**
	 * Returns the first nonzero code. In full mode the incoming check runs first and SMTP runs
	 * only if it returned 0: IMAP 0 then SMTP 2 gives 2, while IMAP 1 gives 1 without touching
	 * SMTP. Otherwise mIsIncoming picks a single check. Any protocol other than POP3 goes to IMAP.
	 */
	public int verifySettings ()
	{
		int result;
		if (mIsFull)
		{			
			if (mAccount.getProtocol() == EmailAccountObject.MailProtocol.POP3)
				result = verifyPop(mAccount, true);
			else
				result = verifyImap(mAccount, true);
			
			if (result == 0)
				result = verifySmtp(mAccount, true);
		}
		else
		{
			if (mIsIncoming)
			{
				if (mAccount.getProtocol() == EmailAccountObject.MailProtocol.POP3)
					result = verifyPop(mAccount, true);
				else
					result = verifyImap(mAccount, true);
			}
			else
				result = verifySmtp(mAccount, true);
		}
		
		return result;
	}

	private class Verifier extends Thread
	{
		/**
		 * volatile so that the flag set by cancelTask from the UI thread is seen by this thread.
		 */
		private volatile boolean mIsInterrupting = false;
		
		public void cancelTask ()
		{
			mIsInterrupting = true;
		}
		
		public void run ()
		{
			final int result = verifySettings();
			// When cancelled, the caller's callback is never called; only the waiter is hidden.
			if (mIsInterrupting)
			{
				mBuilder.hideWaiter();
			}
			else
			{
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mBuilder.hideWaiter();
						// The 0, 1 or 2 from verifySettings travels as the callback id, with null
						// data.
						mCallBack.call(result, null);
					}
				});
			}
		}
	}
	

	/**
	 * Verity the Pop account
	 * 
	 * @param isFirstAttempt setting if it is the first attempt. The second attempt would switch to StartTls without SSL
	 * @return Returning 0 mean everything went fine, when 1 Incorrect Server settings or 2 Username or password is wrong 
	 */
	int verifyPop (final EmailAccountObject account, boolean isFirstAttempt)
	{
		CkMailMan mailman = new CkMailMan();		
		boolean success = mailman.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
		// Every setting is read from the account on each call, so on the retry the changed
		// STARTTLS and SSL flags take effect.
		mailman.put_AutoFix(false);
		mailman.put_MailHost(account.getHost());
		mailman.put_MailPort(account.getPort());
		mailman.put_PopSsl(account.getUseSSL());
		mailman.put_StartTLS(account.getIncomingStarTls());
		mailman.put_PopUsername(account.getLogin());
		mailman.put_PopPassword(account.getPassword());
		mailman.put_ConnectTimeout(3);
		
		success = mailman.VerifyPopConnection();
		
		if (!success)
		{
			// The fallback writes into the caller's account object, so it keeps STARTTLS without
			// SSL even if the retry also fails. On the retry, a connection failure gives 1 and a
			// login failure gives 2.
			if (isFirstAttempt)
			{
				account.setIncomingStarTls(true);
				account.setUseSSL(false);
				return verifyPop (account, false);
			}
			else
				return 1; 
		}
		else
		{
			success = mailman.VerifyPopLogin();
			if (success)
				return 0;
			else
				if (isFirstAttempt)
				{
					account.setIncomingStarTls(true);
					account.setUseSSL(false);
					return verifyPop (account, false);
				}
				else
					return 2;
		}
	}
	
	
	/**
	 * Verity the Imap account
	 * 
	 * @param isFirstAttempt setting if it is the first attempt. The second attempt would switch to StartTls without SSL
	 * @return Returning 0 mean everything went fine, when 1 Incorrect Server settings or 2 Username or password is wrong 
	 */
	int verifyImap (final EmailAccountObject account, boolean isFirstAttempt)
	{
		// Unlike the POP path, the connection here is opened explicitly with Connect and closed
		// with Disconnect.
		CkImap imap = ChilkatFactory.getImap(account);		
		imap.put_AutoFix(false);
		imap.put_Ssl(account.getUseSSL());
		imap.put_Port(account.getPort());
		imap.put_StartTls(account.getIncomingStarTls());
		imap.put_ConnectTimeout(3);
		
		boolean isConnected = imap.Connect(account.getHost());
		int result;
		if (!isConnected)
		{
			if (isFirstAttempt)
			{
				account.setIncomingStarTls(true);
				account.setUseSSL(false);
				return verifyImap (account, false);
			}
			else
				result  = 1; 
		}
		else
		{
						
			boolean isLoggedIn = imap.Login(account.getLogin(), account.getPassword()); 
			// If login fails and ChilkatErrorUtil reports the OAuth2 token as refreshed for this
			// account, login is tried once more before any TLS fallback.
			if (!isLoggedIn && ChilkatErrorUtil.isRefreshedOauth2TokenImap (imap.lastErrorText(), account))
				isLoggedIn = imap.Login(account.getLogin(), account.getPassword());
			// Disconnecting before the fallback means the retry opens a fresh connection.
			imap.Disconnect();
			if (isLoggedIn)
				result  = 0;
			else
				if (isFirstAttempt)
				{
					account.setIncomingStarTls(true);
					account.setUseSSL(false);
					return verifyImap (account, false);
				}
				else
					result = 2;
		}
		
		return result;
	}
	
	
	
	/**
	 * Verity the Smtp account
	 * 
	 * @param isFirstAttempt setting if it is the first attempt. The second attempt would switch to StartTls without SSL
	 * @return Returning 0 mean everything went fine, when 1 Incorrect Server settings or 2 Username or password is wrong 
	 */
	int verifySmtp (final EmailAccountObject account, boolean isFirstAttempt)
	{
		// The retry changes the account's outgoing STARTTLS and SMTP SSL flags, not the incoming
		// ones, and builds a new mail object from the changed account.
		CkMailMan mailman = ChilkatFactory.getMailManSmtp(account);
		
	    mailman.put_ConnectTimeout(3);
	 
	    int result;
	    boolean success = mailman.VerifySmtpConnection();
	    if (!success)
	    {
	    	if (isFirstAttempt)
			{
	    		account.setOutgoingStarTls(true);
	    		account.setUseSMTPSSL(false);
				return verifySmtp (account, false);
			}
			else
				result = 1;
	    }
	    else
	    {	    
	    	success = mailman.VerifySmtpLogin();	    	
	    	if (success)
	    		result = 0;
	    	else
				if (isFirstAttempt)
				{
					account.setOutgoingStarTls(true);
					account.setUseSMTPSSL(false);
					return verifySmtp (account, false);
				}
				else
					result = 2;
	    }
	    
	    return result;
	}
	
	
	/**
	 * Returns null if connecting, logging in or listing fails; otherwise it returns every mailbox
	 * name, so three mailboxes give a three-element array. No timeout is set here, unlike
	 * verifyImap, and Disconnect is called on every path.
	 */
	public static String[] getFolderList (EmailAccountObject account)
	{
		String[] result = null;
		
		CkImap imap = ChilkatFactory.getImap(account);		
		
		imap.put_Ssl(account.getUseSSL());
		imap.put_StartTls(account.getIncomingStarTls());
		imap.put_Port(account.getPort());
		
		// Connect to an IMAP server.
		boolean success = imap.Connect(account.getHost());
		
		// Login
		if (success == true)
		{
			// Because of short-circuit order, the token refresh check and the second login run
			// only when the first login fails.
			if (imap.Login(account.getLogin(), account.getPassword()) || 
				(ChilkatErrorUtil.isRefreshedOauth2TokenImap (imap.lastErrorText(), account) &&
				imap.Login(account.getLogin(), account.getPassword())))
			{
				String refName = ""; 
				// An empty reference with the "*" wildcard lists mailboxes at every level.
				String wildcardedMailbox = "*";
				
				CkMailboxes mboxes = imap.ListMailboxes(refName,wildcardedMailbox);
				if (mboxes != null)
				{
					result = new String [mboxes.get_Count()];
					for (int i=0;i<=mboxes.get_Count()-1;i++)
					{
						result[i] = mboxes.getName(i);
					}
				}
			}
		}
		imap.Disconnect();
		return result;
	}
	
	
	/**
	 * Counts distinct fromName values. With good true, only emails whose result.hasUnsubscribed is
	 * set count: for A(unsubscribed), A, B(not), the result is 1, while with good false the same
	 * list gives 2. A null list gives 0.
	 */
	public static int amountOfSenders (List<EmailObject> emails, boolean good)
	{
		List<String> from = new ArrayList<String>();
		int count = 0;
		if (emails == null)
			return 0;
		for (int i = 0; i < emails.size(); i++)
		{
			EmailObject e = emails.get(i);
			if (from.contains(e.fromName))
				continue;
			// With good true, a sender is recorded only on a qualifying email, so a sender whose
			// first email is not unsubscribed still counts if a later one is.
			if (good)
			{
				if (e.result.hasUnsubscribed)
				{
					count ++;
					from.add(e.fromName);
				}
			}
			else
			{
				count ++;
				from.add(e.fromName);
			}
		}
		return count;
	}
}
