package com.solmevia.envelopes.server;

import com.solmevia.net.EmailMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.MessagingException;

/**
 * A message with the header in which its sender tells the crypto services it accepts.
 */
public class CryptoMessage
       implements Constants
{
   /**
    * @return the crypto services the sender accepts; empty when the message names none
    */

   public List getAcceptedCryptoServices()
      throws MessagingException
   {
      List services = new Vector();
      String value = message.getHeader(AcceptedCryptoServicesHeader, ",");
      if (value != null)
         for (String name : value.split(","))
            if (name.trim().length() > 0)
               services.add(name.trim());
      return services;
   }


   /**
    * Name in the message the crypto services that a user accepts.
    * <p>
    * @param userID the sender
    */

   public void addAcceptedCryptoServices(String userID)
      throws MessagingException
   {
      List services = CryptoMessageFilter.getCryptoServices(Main.getEnvelopesOptions(), userID);
      message.setHeader(AcceptedCryptoServicesHeader, toHeaderValue(services));
   }


   public EmailMessage getMessage()
   {
      return message;
   }


   /**
    * The header value that names services.
    */

   static String toHeaderValue(List services)
   {
      StringBuilder value = new StringBuilder();
      for (Iterator i = services.iterator(); i.hasNext(); )
         value.append(value.length() > 0 ? ", " : "").append(i.next());
      return value.toString();
   }


   public CryptoMessage(EmailMessage message)
   {
      this.message = message;
   }


   private final EmailMessage message;

}
