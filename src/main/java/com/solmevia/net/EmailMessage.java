package com.solmevia.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A MIME mail message held in memory, with access to its text.
 */
public class EmailMessage
   extends MimeMessage
   implements MimeConstants
{
   /**
    * An empty message.
    * <p>
    * @param session session
    */

   public EmailMessage(Session session)
   {
      super(session);
   }


   /**
    * A message parsed from RFC 822 text, in the default session.
    * <p>
    * @param in message text
    * @exception MessagingException when the message cannot be parsed
    */

   public EmailMessage(InputStream in)
      throws MessagingException
   {
      super(Messages.getDefaultSession(), in);
   }


   /**
    * A full copy of a message: its bytes are read now, so the copy stays readable after the
    * folder of the original closes. The copy keeps the session of a MIME original.
    * <p>
    * @param message message to copy
    * @exception IOException when the message cannot be read
    * @exception MessagingException when the message cannot be read or parsed
    */

   public EmailMessage(Message message)
      throws IOException, MessagingException
   {
      super(toMimeMessage(message));
   }


   /**
    * A message with addresses and subject, and no content yet.
    * <p>
    * @param session session
    * @param from sender address; none when empty
    * @param to recipient addresses, separated by commas
    * @param subject subject
    * @exception MessagingException when an address cannot be parsed
    */

   public EmailMessage(Session session, String from, String to, String subject)
      throws MessagingException
   {
      super(session);
      setFrom(from);
      setRecipients(Message.RecipientType.TO, to);
      setSubject(subject);
      setSentDate(new Date());
   }


   /**
    * A plain text message.
    * <p>
    * @param session session
    * @param from sender address; none when empty
    * @param to recipient addresses, separated by commas
    * @param subject subject
    * @param text body text
    * @exception MessagingException when an address cannot be parsed
    */

   public EmailMessage(Session session, String from, String to, String subject, String text)
      throws MessagingException
   {
      this(session, from, to, subject);
      setText(text);
   }


   /**
    * A plain text message.
    * <p>
    * @param session session
    * @param from sender address
    * @param to recipient addresses
    * @param subject subject
    * @param text body text
    * @exception MessagingException when the message cannot be built
    */

   public EmailMessage(Session session, InternetAddress from, InternetAddress[] to,
                       String subject, String text)
      throws MessagingException
   {
      this(session, from.toString(), InternetAddress.toString(to), subject, text);
   }


   /**
    * The text of a message: its content when it is a text message, else the texts of its text
    * parts, in nested parts too, joined with LF.
    * <p>
    * @param message message
    * @return text, or null when the message has no text
    * @exception IOException when the content cannot be read
    * @exception MessagingException when the content cannot be read
    */

   public static String getText(Message message)
      throws IOException, MessagingException
   {
      return getPartText(message);
   }


   /**
    * The text of this message.
    * <p>
    * @return text, or null when the message has no text
    * @see #getText(Message)
    */

   public String getText()
      throws IOException, MessagingException
   {
      return getText(this);
   }


   /**
    * Set the content to plain text. A Content-Transfer-Encoding header that was set before
    * is kept.
    * <p>
    * @param text text
    * @param charset charset, or null to choose one
    */

   public void setText(String text, String charset)
      throws MessagingException
   {
      String encoding = getHeader(ContentTransferEncodingHeader, null);
      super.setText(text, charset);
      if (encoding != null)
         setHeader(ContentTransferEncodingHeader, encoding);
   }


   /**
    * Set the content, keeping its type in the Content-Type header at once (a multipart's own
    * type, with its boundary).
    * <p>
    * @param content content
    * @param type MIME type
    */

   public void setContent(Object content, String type)
      throws MessagingException
   {
      super.setContent(content, type);
      setHeader(ContentTypeHeader,
                (content instanceof Multipart) ? ((Multipart) content).getContentType() : type);
   }


   /**
    * A plain text message with this message's headers and text.
    * <p>
    * @return text message, or null when this message has no text
    */

   public Message toTextMessage()
      throws IOException, MessagingException
   {
      String text = getText();
      if (text == null)
         return null;
      EmailMessage textMessage = new EmailMessage(session);
      BasicMessage.copyHeaders(this, textMessage);
      textMessage.removeHeader(ContentTypeHeader);
      textMessage.removeHeader(ContentTransferEncodingHeader);
      textMessage.setText(text, "UTF-8");
      textMessage.saveChanges();
      return textMessage;
   }


   /**
    * Whether the text holds an OpenPGP message.
    * <p>
    * @return true when the text holds the start of an armoured OpenPGP message
    */

   public boolean isProbablyPGP()
      throws IOException, MessagingException
   {
      String text = getText();
      return text != null && text.indexOf(PGPMessageStart) >= 0;
   }


   /**
    * The full RFC 822 text of the message, one character per byte.
    * <p>
    * @return message text, or null when the message cannot be written
    */

   public String toString()
   {
      return new BasicMessage(this).toString();
   }


   private static String getPartText(Part part)
      throws IOException, MessagingException
   {
      String text = null;
      if (part.isMimeType(TextType))
      {
         Object content = part.getContent();
         if (content instanceof String)
            text = (String) content;
      }
      else if (part.isMimeType(MultipartType))
      {
         Multipart parts = (Multipart) part.getContent();
         for (int i = 0; i < parts.getCount(); i++)
         {
            String partText = getPartText(parts.getBodyPart(i));
            if (partText != null)
               text = (text == null) ? partText : text + '\n' + partText;
         }
      }
      else if (part.isMimeType(MessageType))
      {
         text = getPartText((Part) part.getContent());
      }
      return text;
   }


   private static MimeMessage toMimeMessage(Message message)
      throws IOException, MessagingException
   {
      if (message instanceof MimeMessage)
         return (MimeMessage) message;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      message.writeTo(out);
      return new MimeMessage(Messages.getDefaultSession(),
                             new ByteArrayInputStream(out.toByteArray()));
   }


   private static final String PGPMessageStart = "-----BEGIN PGP MESSAGE-----";

}
