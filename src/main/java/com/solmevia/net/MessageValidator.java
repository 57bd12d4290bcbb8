package com.solmevia.net;

import com.solmevia.io.NullOutputStream;
import com.solmevia.io.Streamer;
import com.solmevia.util.Localize;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * Checks that a message can be parsed and its content decoded, and replaces one that cannot
 * with a message that tells why.
 */
public class MessageValidator
   implements Constants
{
   /**
    * Validate a message.
    * <p>
    * @param message message
    */

   public MessageValidator(EmailMessage message)
   {
      this.message = message;
   }


   /**
    * Validate a message read from a stream. The stream is read to its end but not closed.
    * <p>
    * @param in RFC 822 message text
    */

   public MessageValidator(InputStream in)
   {
      try
      {
         message = new EmailMessage(in);
      }
      catch (MessagingException e)
      {
         why = e.toString();
      }
   }


   /**
    * Whether the message can be parsed and every part of its content decoded.
    * <p>
    * @return true when valid
    */

   public boolean isValidMessage()
      throws IOException, MessagingException
   {
      if (!checked)
      {
         checked = true;
         if (message != null)
         {
            try
            {
               checkPart(message);
            }
            catch (Exception e)
            {
               why = e.toString();
            }
         }
      }
      return why == null;
   }


   /**
    * Why the message is not valid.
    * <p>
    * @return reason, or null when the message is valid
    */

   public String getWhy()
      throws IOException, MessagingException
   {
      isValidMessage();
      return why;
   }


   /**
    * The message when it is valid, else a plain text message whose subject starts with
    * <code>BadMessageSubject</code> and whose text tells why, with the addresses and subject
    * of the original where they can be read.
    * <p>
    * @return valid message
    */

   public EmailMessage toValidMessage()
      throws IOException, MessagingException
   {
      if (isValidMessage())
         return message;

      EmailMessage validMessage = new EmailMessage(Messages.getDefaultSession());
      String subject = BadMessageSubject;
      if (message != null)
      {
         try
         {
            validMessage.addFrom(message.getFrom());
            validMessage.setRecipients(Message.RecipientType.TO,
                                       message.getRecipients(Message.RecipientType.TO));
            if (message.getSubject() != null)
               subject += ": " + message.getSubject();
         }
         catch (MessagingException e)
         {
            // Headers that cannot be read are left out of the replacement.
         }
      }
      validMessage.setSubject(subject);
      validMessage.setText(Localize.strings().getString("BadMessageText", why), "UTF-8");
      validMessage.saveChanges();
      return validMessage;
   }


   private static void checkPart(Part part)
      throws IOException, MessagingException
   {
      new ContentType(part.getContentType());
      Object content = part.getContent();
      if (content instanceof Multipart)
      {
         Multipart parts = (Multipart) content;
         for (int i = 0; i < parts.getCount(); i++)
            checkPart(parts.getBodyPart(i));
      }
      else if (content instanceof Part)
      {
         checkPart((Part) content);
      }
      else if (content instanceof InputStream)
      {
         InputStream in = (InputStream) content;
         Streamer.copy(in, NullOutputStream.getStream());
         in.close();
      }
   }


   private EmailMessage message = null;
   private String       why     = null;
   private boolean      checked = false;

}
