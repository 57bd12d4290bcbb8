package com.solmevia.net;

import java.net.InetAddress;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

/**
 * Sessions, JavaMail properties and small helpers for mail messages.
 */
public class Messages
   implements JavamailConstants
{
   /**
    * The session that messages use when no other is given: one made from
    * <code>getDefaultJavamailProperties()</code>.
    * <p>
    * @return default session
    */

   public static synchronized Session getDefaultSession()
   {
      if (defaultSession == null)
         defaultSession = Session.getInstance(getDefaultJavamailProperties());
      return defaultSession;
   }


   /**
    * A new set of the default JavaMail properties, for the caller to change.
    * <p>
    * @return default properties
    */

   public static Properties getDefaultJavamailProperties()
   {
      Properties props = new Properties();
      addDefaultJavamailProperties(props);
      return props;
   }


   /**
    * Add each default JavaMail property that is not already set: SMTP to send, POP3 to
    * receive, and the loopback address as the mail host.
    * <p>
    * @param props properties to add to
    */

   public static void addDefaultJavamailProperties(Properties props)
   {
      String loopback = InetAddress.getLoopbackAddress().getHostAddress();
      addDefault(props, TransportProtocolProperty, SMTPProtocol);
      addDefault(props, StoreProtocolProperty, POP3Protocol);
      addDefault(props, MailHostProperty, loopback);
      addDefault(props, SMTPHostProperty, loopback);
   }


   /**
    * Whether two addresses are the same mailbox, ignoring the personal names and case.
    * <p>
    * @param address1 an address, with or without a personal name
    * @param address2 an address, with or without a personal name
    * @return true when the email addresses are equal
    * @exception MessagingException when an address cannot be parsed
    */

   public static boolean emailAddressesEqual(String address1, String address2)
      throws MessagingException
   {
      String email1 = new InternetAddress(address1).getAddress();
      String email2 = new InternetAddress(address2).getAddress();
      return email1.equalsIgnoreCase(email2);
   }


   /**
    * Map every line ending (CR LF, CR or LF) to LF, so texts that went through mail compare
    * equal.
    * <p>
    * @param text text
    * @return text with LF line endings
    */

   public static String mapLineEndings(String text)
   {
      return text.replace("\r\n", "\n").replace('\r', '\n');
   }


   private static void addDefault(Properties props, String name, String value)
   {
      if (props.getProperty(name) == null)
         props.setProperty(name, value);
   }


   private static Session defaultSession = null;

}
