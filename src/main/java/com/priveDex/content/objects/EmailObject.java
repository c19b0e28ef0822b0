/*
 * Holds one fetched message in plain fields, filled from a Chilkat CkEmail by initFromCkEmail,
 * together with its account and an analysis result object.
 */
package com.priveDex.content.objects;

import android.text.TextUtils;
import android.util.Log;

import com.chilkatsoft.CkEmail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class EmailObject implements Serializable
{
	public int id;
	public String header;
	public String body;
	public String from;
	public String sender;
	public String fromName;
	public String fromAddress;
	public String subject;
	public List<String> toEmails = new ArrayList<String>();
	public List<String> ccEmails = new ArrayList<String>();
	public int numOfTo;
	public int numOfCC;
	public String folderName;
	public boolean hasFetchProblem;
	public String uidl;
	/**
	 * Transient, so it is not serialized and is null in a deserialized copy.
	 */
	public transient CkEmail ckEmail;
	
	public EmailAccountObject account;
	public MailAnalysisResultObject result = new MailAnalysisResultObject();
	
	public void setAccount(EmailAccountObject account)
	{
		this.account = account;
	}
	
	/**
	 * A null message only sets hasFetchProblem, and every other field keeps its value. The to and
	 * cc lists are appended to rather than cleared, so a second call adds the recipients again.
	 */
	public synchronized void initFromCkEmail(CkEmail email)
	{
		QuotedPrintableCodec codec = new QuotedPrintableCodec();
		if(email == null)
		{
			hasFetchProblem = true;
			Log.i("initFromCkEmail", "Null message detected!");
		}
		else
		{
			String senderHeader = email.getHeaderField("Sender");
			if(TextUtils.isEmpty(senderHeader))
			{
				fromName = email.fromName();
				fromAddress = email.fromAddress();
				
				if(TextUtils.isEmpty(fromName))
					fromName = fromAddress;
			}
			else
			{
				fromName = senderHeader;
				// For a Sender of "Help Desk" <...>, the name becomes Help Desk, while the address
				// comes from the message's from address, not from the Sender value.
				if(senderHeader.contains("<"))
				{
					fromName = fromName.substring(0, fromName.lastIndexOf("<")).replace("\"", "").trim();
					fromAddress = email.fromAddress();
				}
				else
				{
					fromAddress = senderHeader;
				}
			}
			
			numOfCC = email.get_NumCC();
			numOfTo = email.get_NumTo();
			
			for(int i = 0; i < numOfTo; i++)
				toEmails.add(email.getTo(i));
			
			for(int i = 0; i < numOfCC; i++)
				ccEmails.add(email.getCC(i));
			
			subject = email.subject().toLowerCase();
			
			String tmpBody = email.body();
			// The body is decoded as quoted-printable, and if decoding fails the raw body is kept.
			try {
				body = codec.decode(tmpBody);
			} catch (DecoderException e) {
				body = tmpBody;
			}
			
			header = email.header();
			ckEmail = email;
		}
	}
}
