package com.solmevia.envelopes.server;

import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.net.EmailMessage;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * The filter of outgoing mail: a recipient's copy is encrypted when the recipient has a valid
 * key, else sent in clear with a tagline that says so. When keys are exchanged automatically,
 * the sender's public keys ride along in headers.
 */
public class EncryptingMessageFilter
       extends CryptoMessageFilter
{
   public static String EncryptedMessageTagline           = getTagline("EncryptedMessageTagline");
   public static String OutgoingUnencryptedMessageTagline
                                          = getTagline("OutgoingUnencryptedMessageTagline");


   protected EmailMessage filter(EmailMessage message, String recipient)
      throws Exception
   {
      if (recipient == null)
         recipient = ((InternetAddress) message.getRecipients(Message.RecipientType.TO)[0])
                     .getAddress();
      String sender = getSender(message);

      //
      // Headers that tell the recipient about the sender's keys and services.
      //
      StringBuilder headers = new StringBuilder();
      if (sender != null && getEmailAccount(sender) != null)
      {
         List senderServices = getCryptoServices(getOptions(), sender);
         if (isAutoExchangeKeysActive())
         {
            for (Iterator i = senderServices.iterator(); i.hasNext(); )
            {
               String serviceName = (String) i.next();
               KeyService keyService = (KeyService) KeyServiceFactory.getService(serviceName);
               String key = keyService.isValid(sender) ? keyService.exportPublic(sender) : null;
               if (key != null)
                  headers.append(toMultientryHeader(getPublicKeyHeaderName(senderServices,
                                                                           serviceName), key));
            }
         }
         headers.append(AcceptedCryptoServicesHeader).append(": ")
                .append(CryptoMessage.toHeaderValue(senderServices)).append(CRLF);
      }

      //
      // The services in which the recipient has a valid key, in order.
      //
      List services = new Vector();
      for (Iterator i = getCryptoServices(getOptions(), recipient).iterator(); i.hasNext(); )
      {
         String serviceName = (String) i.next();
         if (((KeyService) KeyServiceFactory.getService(serviceName)).isValid(recipient))
            services.add(serviceName);
      }

      EmailMessage filtered;
      if (services.isEmpty())
      {
         List taglines = new Vector();
         taglines.add(OutgoingUnencryptedMessageTagline);
         filtered = addTaglines(addHeaders(message, headers.toString()), taglines);
      }
      else
         filtered = toMessage(headers + encrypt(message, recipient, services));

      return filtered;
   }


   /**
    * Encrypt the whole MIME body of a message, its Content-* headers and encoded body, with
    * each service in turn. The result keeps the other headers; its body is plain text with
    * the armoured OpenPGP message and the encrypted tagline.
    */

   private String encrypt(EmailMessage message, String recipient, List services)
      throws Exception
   {
      String[] parts = splitMessage(toBytes(message));
      String[] headers = splitHeaders(parts[0], new String[] { EncryptedContentTypeHeader });
      String contentType = message.getContentType().replaceAll("\\s*\r?\n\\s*", " ");

      List recipients = new Vector();
      recipients.add(recipient);
      String text = headers[0] + CRLF + parts[1];
      for (Iterator i = services.iterator(); i.hasNext(); )
      {
         CryptoService service = (CryptoService) KeyServiceFactory.getService((String) i.next());
         text = service.encrypt(text.getBytes(StandardCharsets.ISO_8859_1), recipients);
      }

      StringBuilder encrypted = new StringBuilder(headers[1]);
      encrypted.append("Content-Type: text/plain; charset=us-ascii").append(CRLF)
               .append("Content-Transfer-Encoding: 7bit").append(CRLF);
      if (!message.isMimeType("text/plain"))
         encrypted.append(EncryptedContentTypeHeader).append(": ").append(contentType).append(CRLF);
      encrypted.append(CRLF)
               .append(text.trim().replaceAll("\r?\n", CRLF)).append(CRLF)
               .append(CRLF)
               .append(EncryptedMessageTagline).append(CRLF);
      return encrypted.toString();
   }


   public EncryptingMessageFilter(EnvelopesOptions options)
   {
      super(options);
   }

}
