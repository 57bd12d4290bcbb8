package com.solmevia.net;

/**
 * A filter that a MessagingProxy runs on each message that passes through it.
 */
public interface MessageFilter {
   /**
    * Filters one copy of a message.
    *
    * @param message the message as it came, or as the filter before this one passed it on
    * @param recipient the address this copy is for (SMTP: the envelope recipient; POP3: the
    *    client's user name@domain), or null when not known
    * @return the message to pass on
    */
   EmailMessage filterMessage(EmailMessage message, String recipient) throws Exception;
}
