/*
 * Holds the JavaMail protocol names and session property keys, so each one is spelled only once.
 */
package com.solmevia.net;

/**
 * JavaMail protocol and property names.
 */
public interface JavamailConstants
{
   public static final String SMTPProtocol = "smtp";
   public static final String POP3Protocol = "pop3";

   /**
    * These are JavaMail session property keys, and the two transport and store keys take protocol
    * names such as those above.
    */
   public static final String TransportProtocolProperty = "mail.transport.protocol";
   public static final String StoreProtocolProperty     = "mail.store.protocol";
   public static final String MailHostProperty          = "mail.host";
   public static final String SMTPHostProperty          = "mail.smtp.host";

}
