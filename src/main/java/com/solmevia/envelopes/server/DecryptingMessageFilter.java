package com.solmevia.envelopes.server;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.BasicMessage;
import com.solmevia.net.EmailMessage;
import com.solmevia.util.Localize;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * The filter of incoming mail: an encrypted message is restored as it was sent, keys that
 * senders send along are imported, and every message is tagged with what was done to it.
 */
public class DecryptingMessageFilter
       extends CryptoMessageFilter
{
   public static String DecryptedMessageTagline           = getTagline("DecryptedMessageTagline");
   public static String IncomingUnencryptedMessageTagline
                                          = getTagline("IncomingUnencryptedMessageTagline");
   public static String NewKeyTagline                     = getTagline("NewKeyTagline");
   public static String ReplacementKeyTagSuffix
                                 = Localize.strings().getString("ReplacementKeyTagSuffix");
   public static String SeriousErrorPrefix                = getTagline("SeriousErrorPrefix");


   protected EmailMessage filter(EmailMessage message, String recipient)
      throws Exception
   {
      List taglines = new Vector();
      String sender = getSender(message);
      BasicMessage basicMessage = new BasicMessage(message);

      //
      // Keys and services the sender sent along.
      //
      if (sender != null)
      {
         List active = getOptions().getCryptoServices().getActiveNames();
         for (Iterator i = active.iterator(); i.hasNext(); )
         {
            String serviceName = (String) i.next();
            String key = basicMessage.getMultientryHeader(getPublicKeyHeaderName(active,
                                                                                 serviceName));
            if (key != null)
               importKey((KeyService) KeyServiceFactory.getService(serviceName), sender, key,
                         taglines);
         }

         List accepted = new CryptoMessage(message).getAcceptedCryptoServices();
         if (!accepted.isEmpty())
            new Correspondent(getOptions(), sender).updateAcceptedCryptoServices(accepted);
      }

      EmailMessage filtered = message;
      if (message.isProbablyPGP())
      {
         try
         {
            filtered = decrypt(message, recipient);
            taglines.add(0, DecryptedMessageTagline);
         }
         catch (CryptoException ce)
         {
            log.print(ce);
            taglines.add(0, SeriousErrorPrefix + " " + ce.getMessage());
         }
      }
      else
         taglines.add(0, IncomingUnencryptedMessageTagline);

      return addTaglines(filtered, taglines);
   }


   /**
    * Import a sender's key that came with a message: a key for a user with no key is added; the
    * same key again adds nothing; a different key is not imported.
    */

   private void importKey(KeyService keyService, String sender, String key, List taglines)
      throws CryptoException
   {
      String fingerprint = keyService.getFingerprint(sender);
      if (fingerprint == null)
      {
         keyService.importPublic(key);
         taglines.add(NewKeyTagline);
      }
      else if (!fingerprint.equals(keyService.getKeyFingerprint(key)))
         taglines.add(Localize.strings().getString("TigerPrefix") + " " + sender + " "
                      + ReplacementKeyTagSuffix);
   }


   /**
    * Decrypt a message with the secret key of the first of its recipients that has an account,
    * opened with the account's passphrase. The services are undone in the reverse of the order
    * in which they were applied.
    */

   private EmailMessage decrypt(EmailMessage message, String recipient)
      throws Exception
   {
      String[] parts = splitMessage(toBytes(message));
      String[] headers = splitHeaders(parts[0], new String[] { EncryptedContentTypeHeader });
      String text = getArmouredMessage(EmailMessage.getText(message));

      CryptoException failure = new CryptoException("no secret key for any recipient");
      for (Iterator users = getRecipients(message, recipient).iterator(); users.hasNext(); )
      {
         String user = (String) users.next();
         EmailAccount account = getEmailAccount(user);
         if (account == null)
            continue;
         try
         {
            List services = new Vector(getCryptoServices(getOptions(), user));
            Collections.reverse(services);
            String plain = text;
            for (Iterator i = services.iterator(); i.hasNext(); )
            {
               String serviceName = (String) i.next();
               CryptoService service = (CryptoService) KeyServiceFactory.getService(serviceName);
               plain = new String(service.decrypt(plain, user, account.getPassphrase(serviceName)),
                                  StandardCharsets.ISO_8859_1);
               if (i.hasNext() && getArmouredMessage(plain) == null)
                  break;
            }
            return toMessage(headers[1] + plain);
         }
         catch (CryptoException ce)
         {
            failure = ce;
         }
      }
      throw failure;
   }


   /**
    * The addresses a message may be decrypted for: the recipient of this copy, then the To and
    * Cc addresses.
    */

   private static Set getRecipients(Message message, String recipient)
      throws Exception
   {
      Set users = new LinkedHashSet();
      if (recipient != null)
         users.add(recipient);
      for (Message.RecipientType type : new Message.RecipientType[] { Message.RecipientType.TO,
                                                                      Message.RecipientType.CC })
      {
         Address[] addresses = message.getRecipients(type);
         if (addresses != null)
            for (Address address : addresses)
               users.add(((InternetAddress) address).getAddress());
      }
      return users;
   }


   /**
    * The armoured OpenPGP message in a text, or null.
    */

   private static String getArmouredMessage(String text)
   {
      Matcher matcher = ArmouredMessage.matcher(text == null ? "" : text);
      return matcher.find() ? matcher.group() : null;
   }


   public DecryptingMessageFilter(EnvelopesOptions options)
   {
      super(options);
   }


   private static final Pattern ArmouredMessage
      = Pattern.compile("-----BEGIN PGP MESSAGE-----.*?-----END PGP MESSAGE-----", Pattern.DOTALL);

   private static final Log log = new LogFile();

}
