/*
 * Deletes messages from mail servers. One IMAP session is kept open across calls, and each POP3
 * delete uses its own session. connectImap reuses the session while the account email matches
 * imapAccount; otherwise it disconnects and logs in afresh. deleteImapEmail relies on that
 * session, then copies the message to a trash-like folder and flags it deleted. finalizeTool
 * closes the IMAP session.
 */
package com.priveDex;

import com.chilkatsoft.CkImap;
import com.chilkatsoft.CkMailMan;
import com.chilkatsoft.CkMailboxes;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.tools.ChilkatErrorUtil;
import com.priveDex.tools.ChilkatFactory;

public class MailRemover 
{
	CkImap mImap;
	CkMailMan mPop;
	
	public MailRemover ()
	{
		
	}
	
	String imapAccount = "";
	String popAccount = "";
	String smtpAccount = "";
	
	
	/**
	 * The email is compared case-insensitively. imapAccount is set only after a successful login,
	 * so a failed attempt leaves it empty and the next call reconnects.
	 */
	boolean connectImap (EmailAccountObject account)
	{
		if (imapAccount.equalsIgnoreCase(account.getEmail()))
			return true;
		disconnectImap();
		mImap = ChilkatFactory.getImap(account);
		
		mImap.put_Ssl(account.getUseSSL());
		mImap.put_Port(account.getPort());
		mImap.put_StartTls(account.getIncomingStarTls());
		
		// Connect to an IMAP server.
		mImap.Connect(account.getHost());

		// Login	
		boolean isLoggedIn = mImap.Login(account.getLogin(), account.getPassword()); 
		if (isLoggedIn)
			imapAccount = account.getEmail();
		else
		{
			if (ChilkatErrorUtil.isRefreshedOauth2TokenImap (mImap.lastErrorText(), account))
			{
				if (mImap.Login(account.getLogin(), account.getPassword()))
				{
					imapAccount = account.getEmail();
					isLoggedIn =  true;
				}
			} 
		}
		return isLoggedIn;
	}
	
	void disconnectImap ()
	{
		if (mImap != null)
			mImap.Disconnect();
		imapAccount = "";
	}
	
	/**
	 * Static, so this cache is shared by all instances: the last trash folder found and the
	 * account it belongs to.
	 */
	static String junkFolderAccount = "1";
	static String junkFolderName = "1";
	static String previousFolder = "";
	
	/**
	 * Returns the cached name when the account matches. Otherwise it takes the first mailbox whose
	 * lowercased name contains trash, deleted or junk; for example, "INBOX/Deleted Items" matches
	 * deleted. If nothing matches it returns null, which is not cached, so later calls list the
	 * mailboxes again.
	 */
	String getTrashFolderName (EmailAccountObject account)
	{
		if (account.getEmail().equalsIgnoreCase(junkFolderAccount))
			return junkFolderName;
		
		String[] folderKeyWords = new String[] {"trash","Deleted","Junk"};
		String result = null;
		String refName = ""; 
		String wildcardedMailbox = "*";

		CkMailboxes mboxes = mImap.ListMailboxes(refName,wildcardedMailbox);

		// The labelled block lets the break leave both loops at the first match.
		search: if (mboxes != null)
		{
		   for (int i=0;i<mboxes.get_Count();i++)
		   {
			   for (int u = 0; u < folderKeyWords.length; u++)
				   if (mboxes.getName(i).toLowerCase().contains(folderKeyWords[u].toLowerCase()))
				   {
				   		junkFolderName = mboxes.getName(i);
				   		junkFolderAccount = account.getEmail();
						result = mboxes.getName(i);
						break search;
				   }
		   }
		}
		
		return result;
	}
	
	
	/**
	 * The true argument marks msgId as a UID in both Copy and SetFlag. The message is flagged
	 * Deleted even when no trash folder exists or the copy fails; the return value reports only
	 * the copy.
	 */
	public boolean deleteImapEmail (EmailAccountObject account, String folderName, int msgId)
	{
		boolean isLoggedIn = connectImap(account);
		
		if (!isLoggedIn) return false;
		
		mImap.SelectMailbox(folderName);
		
		String trashFolderName = getTrashFolderName(account);
		boolean copyResult = false;
		if (trashFolderName != null)
			copyResult = mImap.Copy(msgId, true, trashFolderName);
		
		// flag the email as deleted.
		mImap.SetFlag(msgId, true, "Deleted", 1);
		
		return copyResult;
	}
	
	/**
	 * Builds its own session on each call and deletes by UIDL with immediate delete, so the
	 * removal does not wait for a later session end. It shares no state with the IMAP fields.
	 */
	public boolean deletePopEmail (EmailAccountObject account, String uidl)
	{
		com.chilkatsoft.CkMailMan mailman = new com.chilkatsoft.CkMailMan();
		boolean success = mailman.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
		
		mailman.put_MailHost(account.getHost());
		mailman.put_MailPort(account.getPort());
		mailman.put_PopSsl(account.getUseSSL());
		mailman.put_PopUsername(account.getLogin());
		mailman.put_PopPassword(account.getPassword());
		mailman.put_StartTLS(account.getIncomingStarTls());
		
		mailman.put_ImmediateDelete(true);
		
		success = mailman.DeleteByUidl(uidl);
		
		mailman.Pop3EndSession();
		
		return success;
	}
	
	public void finalizeTool ()
	{
		disconnectImap();
	}
	
}
