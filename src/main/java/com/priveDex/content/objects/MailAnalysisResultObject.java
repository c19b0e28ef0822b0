package com.priveDex.content.objects;

import java.io.Serializable;

public class MailAnalysisResultObject implements Serializable {
	public boolean shouldBeSkipped;
	public String subject;
	public String cc;
	public String bcc;
	public String body;
	public String autoUnsubscribeEmail;
	public String autoUnsubscribeUrl;
	public boolean isBlackListed;
	public boolean hasUnsubscribed;
	public String faviconLink;
	public boolean containsUnsubscribeResponse;
	public boolean containsLinkToUnsubscribe;
	public int numberOfEmailsWithSameAttributes;
 
	/**
	 * Forms email string for automatic unsubscribe;
	 */
	public String getFullEmailString() {
		// Builds the mailto-style target: the address, then each non-null field appended as
		// "?name=value" in the order subject, cc, bcc, body. Example: "x@y" with subject "stop"
		// gives "x@y?subject=stop".
		String emailToSend = new String();
		emailToSend += autoUnsubscribeEmail;
		if (subject != null) {
			emailToSend += ("?subject=" + subject);
		}
		if (cc != null) {
			emailToSend += ("?cc=" + cc);
		}
		if (bcc != null) {
			emailToSend += ("?bcc=" + bcc);
		}
		if (body != null) {
			emailToSend += ("?body=" + body);
		}
		return emailToSend;
	}

}
