package com.solmevia.envelopes.server;

import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.MessageFilter;
import com.solmevia.util.Localize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

/**
 * The base of the crypto filters: which crypto services a user has, the options they keep, the
 * headers of exchanged keys, and the taglines that tell what was done to a message.
 */
public abstract class CryptoMessageFilter
       implements MessageFilter, Constants
{
/*
 * Crypto services and options.
 */

   /**
    * The crypto services for a user: those of the user's account, else those the user accepts
    * as a correspondent, else the active ones. Only active services are named.
    * <p>
    * @param options Envelopes options
    * @param userID email address, bare or in the "Name &lt;address&gt;" form
    * @return service names
    */

   public static List getCryptoServices(EnvelopesOptions options, String userID)
   {
      List active = options.getCryptoServices().getActiveNames();
      List services = new Vector();
      EmailAccount account = options.getEmailAccounts().get(userID);
      if (account != null)
      {
         for (Object serviceName : active)
            if (account.getPassphrase((String) serviceName) != null)
               services.add(serviceName);
      }
      else
      {
         services.addAll(new Correspondent(options, userID).getAcceptedCryptoServices());
         services.retainAll(active);
      }
      if (services.isEmpty())
         services.addAll(active);
      return services;
   }


   /**
    * @return true when more than one crypto service is active
    */

   public static boolean isMultipleEncryptionActive()
   {
      return Main.getCryptoServices().size() > 1;
   }


   /**
    * @return true when public keys ride along with outgoing mail
    */

   public static boolean isAutoExchangeKeysActive()
   {
      return Main.getEnvelopesOptions().isAutoExchangeKeys();
   }


   /**
    * @param userID email address, bare or in the "Name &lt;address&gt;" form
    * @return the user's account, or null when the user has none
    */

   public static EmailAccount getEmailAccount(String userID)
   {
      return Main.getEnvelopesOptions().getEmailAccounts().get(userID);
   }


   /**
    * Save the current options to their file.
    */

   public static void saveEnvelopesOptions()
   {
      Main.getEnvelopesOptions().save();
   }


   /**
    * The header that holds a sender's public key of a crypto service: the plain header for the
    * default service, else the plain header with the service name appended.
    * <p>
    * @param serviceNames the sender's crypto services
    * @param serviceName the service of the key
    * @return header name
    */

   public static String getPublicKeyHeaderName(List serviceNames, String serviceName)
   {
      String name = PublicKeyHeader;
      if (!serviceName.equals(CryptoServiceFactory.getDefaultCryptoServiceName()))
         name += "-" + serviceName;
      return name;
   }


/*
 * Filtering.
 */

   /**
    * Filter a message. An exception that the filter did not expect passes the message on as it
    * came, with the UnexpectedEvent header naming it.
    */

   public EmailMessage filterMessage(EmailMessage message, String recipient)
      throws Exception
   {
      EmailMessage filtered;
      try
         { filtered = filter(message, recipient); }
      catch (Exception e)
      {
         log.print(e);
         filtered = addHeaders(message, UnexpectedEvent + ": " + e.toString().replaceAll("\\s+", " ")
                                        + CRLF);
      }
      return filtered;
   }


   /**
    * Do the filter's work.
    * <p>
    * @param message message
    * @param recipient the address this copy is for, or null
    * @return the message to pass on
    * @exception Exception anything the filter did not expect
    */

   protected abstract EmailMessage filter(EmailMessage message, String recipient)
      throws Exception;


   /**
    * The options this filter works with.
    */

   protected EnvelopesOptions getOptions()
   {
      return options;
   }


/*
 * Raw message text.
 */

   /**
    * The bytes of a message, headers then body.
    */

   protected static byte[] toBytes(Message message)
      throws IOException, MessagingException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      message.writeTo(bytes);
      return bytes.toByteArray();
   }


   /**
    * Split a message's bytes into its header section (with the line ending of its last header)
    * and its body.
    */

   protected static String[] splitMessage(byte[] bytes)
   {
      String text = new String(bytes, StandardCharsets.ISO_8859_1);
      int end = text.indexOf("\r\n\r\n");
      int separator = 4;
      if (end < 0)
      {
         end = text.indexOf("\n\n");
         separator = 2;
      }
      if (end < 0)
         return new String[] { text, "" };
      return new String[] { text.substring(0, end + separator / 2),
                            text.substring(end + separator) };
   }


   /**
    * Split a header section into the Content-* headers and the others, each with its
    * continuation lines, leaving out the headers named in <code>dropped</code>.
    */

   protected static String[] splitHeaders(String headers, String[] dropped)
   {
      StringBuilder content = new StringBuilder();
      StringBuilder other = new StringBuilder();
      StringBuilder target = other;
      for (String line : headers.split("(?<=\n)"))
      {
         if (line.length() > 0 && line.charAt(0) != ' ' && line.charAt(0) != '\t')
         {
            String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim();
            target = name.regionMatches(true, 0, "Content-", 0, 8) ? content : other;
            for (String drop : dropped)
               if (name.equalsIgnoreCase(drop))
                  target = null;
         }
         if (target != null)
            target.append(line);
      }
      return new String[] { content.toString(), other.toString() };
   }


   /**
    * Parse a message from its text.
    */

   protected static EmailMessage toMessage(String text)
      throws IOException, MessagingException
   {
      return new EmailMessage(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
   }


   /**
    * A copy of a message with header lines added at the top.
    */

   protected static EmailMessage addHeaders(EmailMessage message, String headerLines)
      throws IOException, MessagingException
   {
      return toMessage(headerLines + new String(toBytes(message), StandardCharsets.ISO_8859_1));
   }


   /**
    * The header lines of a multi-entry header: one entry a line of the value.
    */

   protected static String toMultientryHeader(String name, String value)
   {
      StringBuilder lines = new StringBuilder();
      for (String line : value.trim().split("\r?\n"))
         lines.append(name).append(": ").append(line).append(CRLF);
      return lines.toString();
   }


   /**
    * The email address of the first From address, or null.
    */

   protected static String getSender(Message message)
      throws MessagingException
   {
      javax.mail.Address[] from = message.getFrom();
      return (from == null || from.length == 0) ? null : ((InternetAddress) from[0]).getAddress();
   }


/*
 * Taglines.
 */

   /**
    * A localized tagline: the TigerPrefix, a space, then the text of the key.
    */

   protected static String getTagline(String key)
   {
      return Localize.strings().getString(key, Localize.strings().getString("TigerPrefix"));
   }


   /**
    * Append taglines, on lines of their own, at the end of the text of the message or of its
    * first text part, keeping that part's charset and transfer encoding.
    * <p>
    * @param message message
    * @param taglines taglines
    * @return the message with the taglines
    */

   protected static EmailMessage addTaglines(EmailMessage message, List taglines)
      throws IOException, MessagingException
   {
      if (taglines.isEmpty())
         return message;

      StringBuilder added = new StringBuilder();
      for (Object tagline : taglines)
         added.append(tagline).append('\n');

      Part part = getFirstTextPart(message);
      if (part == null)
      {
         // No text to add to: the taglines become a text part of their own.
         Object content = message.getContent();
         if (content instanceof Multipart)
         {
            javax.mail.internet.MimeBodyPart taglinePart = new javax.mail.internet.MimeBodyPart();
            taglinePart.setText(added.toString(), "us-ascii");
            ((Multipart) content).addBodyPart(taglinePart, 0);
            message.setContent((Multipart) content);
         }
      }
      else
      {
         String text = (String) part.getContent();
         if (text.length() > 0 && !text.endsWith("\n"))
            text += "\n";
         String[] encoding = part.getHeader("Content-Transfer-Encoding");
         String type = part.getContentType();
         part.setContent(text + added, type);
         part.setHeader("Content-Type", type);
         if (encoding != null)
            part.setHeader("Content-Transfer-Encoding", encoding[0]);
         if (part != message)
            message.setContent((Multipart) message.getContent());
      }
      message.saveChanges();
      return new EmailMessage(message);
   }


   /**
    * The message itself when it is text, else its first text part, depth first; null when it
    * has none.
    */

   private static Part getFirstTextPart(Part part)
      throws IOException, MessagingException
   {
      Part found = null;
      if (part.isMimeType("text/*") && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
         found = part;
      else if (part.isMimeType("multipart/*"))
      {
         Multipart multipart = (Multipart) part.getContent();
         for (int i = 0; found == null && i < multipart.getCount(); i++)
            found = getFirstTextPart(multipart.getBodyPart(i));
      }
      return found;
   }


/*
 * Constructors.
 */

   protected CryptoMessageFilter(EnvelopesOptions options)
   {
      this.options = options;
   }


/*
 * Class variables.
 */

   protected static final String CRLF = "\r\n";

   private static final Log log = new LogFile();

/*
 * Instance variables.
 */

   private final EnvelopesOptions options;

}
