/*
 * Keeps each e-mail as a Jakarta Mail MimeMessage and covers only a few of Chilkat CkEmail's
 * members. Parsing, encoding and decoding are all done by Jakarta Mail rather than by Chilkat's
 * own MIME code.
 */
package com.chilkatsoft;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Stand-in for the Chilkat mail library, which hands the mail work on to Jakarta Mail: one e-mail,
 * either built to be sent or parsed from what the server gave (headers alone or the whole message).
 */
public class CkEmail
{
	static final Session SESSION = Session.getInstance(new Properties());

	final MimeMessage mMsg;
	/** The IMAP UID the message was fetched by, -1 when it wasn't fetched over IMAP. */
	long mUid = -1;

	/** A new e-mail, with an empty body until put_Body. */
	public CkEmail()
	{
		mMsg = new MimeMessage(SESSION);
		put_Body("");
	}

	/** Parses a message; headers alone give an empty body. */
	CkEmail(byte[] raw) throws MessagingException
	{
		mMsg = new MimeMessage(SESSION, new ByteArrayInputStream(raw));
	}

	/** The message's header lines alone, parsed as a message with an empty body. */
	static CkEmail headersOf(MimeMessage m) throws MessagingException
	{
		StringBuilder sb = new StringBuilder();
		Enumeration<String> lines = m.getAllHeaderLines();
		while (lines.hasMoreElements())
			sb.append(lines.nextElement()).append("\r\n");
		sb.append("\r\n");
		// header lines are read as ISO-8859-1, so this gives back the bytes that came
		return new CkEmail(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	public void put_Subject(String subject)
	{
		try {
			mMsg.setSubject(subject, "UTF-8");
		} catch (MessagingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void put_Body(String body)
	{
		try {
			mMsg.setText(body, "UTF-8");
		} catch (MessagingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void put_From(String from)
	{
		try {
			try {
				mMsg.setFrom(new InternetAddress(from, true));
			} catch (AddressException e) {
				mMsg.setHeader("From", from);
			}
		} catch (MessagingException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean AddTo(String name, String address)
	{
		return addRecipient(Message.RecipientType.TO, name, address);
	}

	public boolean AddCC(String name, String address)
	{
		return addRecipient(Message.RecipientType.CC, name, address);
	}

	public boolean AddBcc(String name, String address)
	{
		return addRecipient(Message.RecipientType.BCC, name, address);
	}

	private boolean addRecipient(Message.RecipientType type, String name, String address)
	{
		try {
			InternetAddress a = new InternetAddress(address, name == null || name.isEmpty() ? null : name, "UTF-8");
			a.validate();
			mMsg.addRecipient(type, a);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The first header of that name, unfolded and decoded, or null when there is none. */
	public String getHeaderField(String name)
	{
		try {
			String value = mMsg.getHeader(name, null);
			if (value == null)
				return null;
			value = MimeUtility.unfold(value).trim();
			try {
				return MimeUtility.decodeText(value);
			} catch (Exception e) {
				return value;
			}
		} catch (MessagingException e) {
			return null;
		}
	}

	/** All header lines as they came, one per line. */
	public String header()
	{
		StringBuilder sb = new StringBuilder();
		try {
			Enumeration<String> lines = mMsg.getAllHeaderLines();
			while (lines.hasMoreElements())
				sb.append(lines.nextElement()).append("\r\n");
		} catch (MessagingException ignore) {
		}
		return sb.toString();
	}

	public String subject()
	{
		try {
			String s = mMsg.getSubject();
			return s == null ? "" : s;
		} catch (MessagingException e) {
			return "";
		}
	}

	public String fromName()
	{
		InternetAddress[] from = addresses("From");
		return from.length == 0 || from[0].getPersonal() == null ? "" : from[0].getPersonal();
	}

	public String fromAddress()
	{
		InternetAddress[] from = addresses("From");
		return from.length == 0 || from[0].getAddress() == null ? "" : from[0].getAddress();
	}

	public int get_NumTo()
	{
		return addresses("To").length;
	}

	public String getTo(int index)
	{
		return addresses("To")[index].getAddress();
	}

	public int get_NumCC()
	{
		return addresses("Cc").length;
	}

	public String getCC(int index)
	{
		return addresses("Cc")[index].getAddress();
	}

	private InternetAddress[] addresses(String name)
	{
		try {
			String value = mMsg.getHeader(name, ",");
			if (value != null)
				return InternetAddress.parseHeader(value, false);
		} catch (MessagingException ignore) {
		}
		return new InternetAddress[0];
	}

	/** The decoded text of the message: its HTML part when it has one, else its plain text. */
	public String body()
	{
		String text = text(mMsg, "text/html");
		if (text == null)
			text = text(mMsg, "text/plain");
		return text == null ? "" : text;
	}

	private static String text(Part part, String type)
	{
		try {
			if (part.isMimeType(type) && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
				return String.valueOf(part.getContent());
			if (part.isMimeType("multipart/*"))
			{
				Multipart mp = (Multipart) part.getContent();
				for (int i = 0; i < mp.getCount(); i++)
				{
					String text = text(mp.getBodyPart(i), type);
					if (text != null)
						return text;
				}
			}
		} catch (Exception ignore) {
		}
		return null;
	}
}
