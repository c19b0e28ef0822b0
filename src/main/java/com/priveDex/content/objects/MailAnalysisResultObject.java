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
		// "name=value" in the order subject, cc, bcc, body, the first after '?' and the rest after
		// '&'. Example: "x@y" with subject "stop" and body "now" gives "x@y?subject=stop&body=now".
		String emailToSend = new String();
		emailToSend += autoUnsubscribeEmail;
		String separator = "?";
		if (subject != null) {
			emailToSend += (separator + "subject=" + subject);
			separator = "&";
		}
		if (cc != null) {
			emailToSend += (separator + "cc=" + cc);
			separator = "&";
		}
		if (bcc != null) {
			emailToSend += (separator + "bcc=" + bcc);
			separator = "&";
		}
		if (body != null) {
			emailToSend += (separator + "body=" + body);
		}
		return emailToSend;
	}

}
