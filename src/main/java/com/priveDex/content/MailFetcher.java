/*
 * Fetches mail for a scan from one account with Chilkat's IMAP or POP3 client, connecting and
 * disconnecting around each of its two steps. startHeaderFetch reads the newest headers and tags
 * each EmailObject with the folder, the id and, for POP3, the uidl. startMessageFetch takes those
 * headers and fetches the same messages whole, finding them by those ids. Failures set the shared
 * badFlag and log the client's error text. interrupt() stops either loop and suppresses the final
 * list callback.
 */
package com.priveDex.content;

import android.util.Log;

import com.chilkatsoft.CkEmail;
import com.chilkatsoft.CkImap;
import com.chilkatsoft.CkMailMan;
import com.chilkatsoft.CkStringArray;
import com.priveDex.CallBack;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;
import com.priveDex.tools.ChilkatErrorUtil;
import com.priveDex.tools.ChilkatFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an account's mail for a scan, over IMAP or POP3, on the caller's thread: first the
 * headers of the newest messages, then the chosen messages whole. Each step reports its progress
 * (0..100) through its callback and ends with a negative id and the list, unless interrupted.
 */
public class MailFetcher 
{
	static final String TAG = "MailFetcher";
	static final String POP_FOLDER = "INBOX";
	
	/** Set when messages could not be fetched; MailAnalyzer clears it before each scan. */
	public static boolean badFlag = false;
	
	private final EmailAccountObject mAccount;
	private final CallBack mCallBack;
	/**
	 * Volatile, so an interrupt() from another thread is seen by the running loop.
	 */
	private volatile boolean mInterrupted;
	/**
	 * Set by connect() and used until disconnect(); only one of the two clients is used, depending
	 * on the protocol.
	 */
	private CkImap mImap;
	private CkMailMan mPop;
	
	public MailFetcher (EmailAccountObject account, CallBack callback)
	{
		mAccount = account;
		mCallBack = callback;
	}
	
	/** Stops the fetch after the message in hand; its callback is not called again. */
	public void interrupt ()
	{
		mInterrupted = true;
	}
	
	boolean isImap ()
	{
		return mAccount.getProtocol() == EmailAccountObject.MailProtocol.IMAP;
	}
	
	/**
	 * Fetches the headers of the newest messageLimit messages of each folder (POP3 has only its
	 * inbox), newest first.
	 */
	public void startHeaderFetch (List<String> folders, int messageLimit)
	{
		List<EmailObject> result = new ArrayList<EmailObject>();
		// If the connection fails, the callback still gets an empty list.
		if (!connect())
			fetchFailed();
		else if (isImap())
			fetchImapHeaders(folders, messageLimit, result);
		else
			fetchPopHeaders(messageLimit, result);
		// Disconnect runs on every path, including a failed connect or an interrupted loop.
		disconnect();
		
		if (!mInterrupted)
			mCallBack.call(-1, result);
	}
	
	void fetchImapHeaders (List<String> folders, int messageLimit, List<EmailObject> result)
	{
		// The interrupt is checked before each folder as well as before each message.
		for (int f = 0; f < folders.size() && !mInterrupted; f++)
		{
			String folder = folders.get(f);
			// A folder that can't be selected is skipped, and the rest are still read.
			if (!mImap.SelectMailbox(folder))
			{
				fetchFailed();
				continue;
			}
			int count = mImap.get_NumMessages();
			// n is never more than the folder holds, and with n at 0 the inner loop doesn't run,
			// so the division below never divides by zero.
			int n = Math.min(count, messageLimit);
			for (int i = 0; i < n && !mInterrupted; i++)
			{
				// IMAP sequence numbers run from 1 to count with count the newest, so i = 0 reads
				// the newest header; false makes the number a sequence number.
				CkEmail email = mImap.FetchSingleHeader(count - i, false);
				EmailObject obj = newEmail(folder);
				if (email != null)
					obj.id = mImap.GetMailUid(email);
				else
					fetchFailed();
				obj.initFromCkEmail(email);
				result.add(obj);
				// Each folder fills an equal share of 0..100. For example, with 2 folders and n =
				// 4, f = 1 and i = 1 give (100 + 50) / 2 = 75.
				mCallBack.call((f * 100 + (i + 1) * 100 / n) / folders.size(), null);
			}
		}
	}
	
	void fetchPopHeaders (int messageLimit, List<EmailObject> result)
	{
		CkStringArray uidls = mPop.GetUidls();
		// A null list means the server could not list its messages, and nothing is read.
		if (uidls == null)
		{
			fetchFailed();
			return;
		}
		int count = uidls.get_Count();
		int n = Math.min(count, messageLimit);
		for (int i = 0; i < n && !mInterrupted; i++)
		{
			EmailObject obj = newEmail(POP_FOLDER);
			// id is the message's 1-based number on the server, while the uidl array is 0-based,
			// so count - i pairs with index count - i - 1.
			obj.id = count - i;
			obj.uidl = uidls.getString(count - i - 1);
			CkEmail email = mPop.FetchSingleHeaderByUidl(obj.uidl);
			if (email == null)
				fetchFailed();
			obj.initFromCkEmail(email);
			result.add(obj);
			// For example, with n = 4, the steps report 25, 50, 75 and 100.
			mCallBack.call((i + 1) * 100 / n, null);
		}
	}
	
	/**
	 * Fetches the messages whole. Each answer is a new EmailObject with the header's id, uidl,
	 * folder, account and result; one that can't be fetched has hasFetchProblem set.
	 */
	public void startMessageFetch (List<EmailObject> emails, CallBack callback)
	{
		List<EmailObject> result = new ArrayList<EmailObject>();
		// Even when the connection fails, each header still gets an answer marked as failed, so
		// the result matches emails in length and order.
		boolean connected = connect();
		String selected = null;
		for (int i = 0; i < emails.size() && !mInterrupted; i++)
		{
			EmailObject header = emails.get(i);
			EmailObject obj = newEmail(header.folderName);
			obj.id = header.id;
			obj.uidl = header.uidl;
			obj.account = header.account;
			obj.result = header.result;
			
			CkEmail email = null;
			if (connected && isImap())
			{
				// A folder is selected only when it changes, which saves a round trip for a run of
				// messages from the same folder.
				if (!header.folderName.equals(selected) && mImap.SelectMailbox(header.folderName))
					selected = header.folderName;
				// If the selection failed, nothing is fetched and the message counts as failed.
				if (header.folderName.equals(selected))
					email = mImap.FetchSingle(header.id, true);
			}
			else if (connected)
				email = mPop.FetchByUidl(header.uidl);
			if (email == null)
				fetchFailed();
			obj.initFromCkEmail(email);
			result.add(obj);
			// Progress counts every header, fetched or not; emails is not empty whenever the loop
			// body runs.
			callback.call((i + 1) * 100 / emails.size(), null);
		}
		disconnect();
		
		// The final callback gets -1 and the list of answers, in the same order as emails.
		if (!mInterrupted)
			callback.call(-1, result);
	}
	
	EmailObject newEmail (String folder)
	{
		EmailObject obj = new EmailObject();
		obj.setAccount(mAccount);
		obj.folderName = folder;
		return obj;
	}
	
	void fetchFailed ()
	{
		badFlag = true;
		// The text comes from whichever client the account's protocol uses.
		Log.i(TAG, isImap() ? mImap.lastErrorText() : mPop.lastErrorText());
	}
	
	/** Connects and logs in, renewing an OAuth2 account's refused access token once. */
	boolean connect ()
	{
		if (isImap())
		{
			// The IMAP client comes configured from ChilkatFactory, which is why only the host is
			// passed to Connect here.
			mImap = ChilkatFactory.getImap(mAccount);
			if (!mImap.Connect(mAccount.getHost()))
				return false;
			if (mImap.Login(mAccount.getLogin(), mAccount.getPassword()))
				return true;
			// A refused login is retried only if the error text led to a refreshed OAuth2 token;
			// any other failure returns false.
			return ChilkatErrorUtil.isRefreshedOauth2TokenImap(mImap.lastErrorText(), mAccount)
					&& mImap.Login(mAccount.getLogin(), mAccount.getPassword());
		}
		
		mPop = new CkMailMan();
		mPop.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
		mPop.put_MailHost(mAccount.getHost());
		mPop.put_MailPort(mAccount.getPort());
		// The incoming StartTLS flag is passed as stored on the account, together with the SSL
		// choice.
		mPop.put_PopSsl(mAccount.getUseSSL());
		mPop.put_StartTLS(mAccount.getIncomingStarTls());
		mPop.put_PopUsername(mAccount.getLogin());
		mPop.put_PopPassword(mAccount.getPassword());
		// VerifyPopLogin is the step that connects and logs in, and its result is the result of
		// connect().
		return mPop.VerifyPopLogin();
	}
	
	void disconnect ()
	{
		// Each client is closed only if connect() created it.
		if (mImap != null)
			mImap.Disconnect();
		if (mPop != null)
			mPop.Pop3EndSession();
	}
}
