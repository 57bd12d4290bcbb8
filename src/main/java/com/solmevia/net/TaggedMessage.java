/*
 * Pairs an EmailMessage with a tagline string; the constructor sets only the message, and
 * getMessage returns it typed as a plain javax.mail Message.
 */
package com.solmevia.net;

import javax.mail.Message;

public class TaggedMessage {
	EmailMessage message;
	String tagline;
	
	public Message getMessage() {
		return message;
	}
	public void setMessage(EmailMessage message) {
		this.message = message;
	}
	public String getTagline() {
		return tagline;
	}
	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public TaggedMessage(EmailMessage message) {
		super();
		this.message = message;
	}

}
