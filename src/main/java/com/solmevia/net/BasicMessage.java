package com.solmevia.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * Header and text access to any mail message.
 * <p>
 * A multi-entry header holds a value of several lines, such as an armoured key, as one header
 * entry per line, in order.
 */
public class BasicMessage
{
   /**
    * Wrap a message.
    * <p>
    * @param message message
    */

   public BasicMessage(Message message)
   {
      this.message = message;
   }


   /**
    * The full RFC 822 text of the message, one character per byte.
    * <p>
    * @return message text, or null when the message cannot be parsed
    */

   public String toString()
   {
      String text;
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         message.writeTo(out);
         text = out.toString(StandardCharsets.ISO_8859_1);
      }
      catch (Exception e)
      {
         text = null;
      }
      return text;
   }


   /**
    * The first value of a header.
    * <p>
    * @param name header name
    * @return value, or null when the message has no such header
    * @exception MessagingException when the headers cannot be read
    */

   public String getFirstHeader(String name)
      throws MessagingException
   {
      String[] values = message.getHeader(name);
      return (values == null || values.length == 0) ? null : values[0];
   }


   /**
    * The value of a multi-entry header: its entries, unfolded, joined with LF in order.
    * <p>
    * @param name header name
    * @return value, or null when the message has no such header
    * @exception MessagingException when the headers cannot be read
    */

   public String getMultientryHeader(String name)
      throws MessagingException
   {
      String[] values = message.getHeader(name);
      if (values == null || values.length == 0)
         return null;
      StringBuilder value = new StringBuilder();
      for (int i = 0; i < values.length; i++)
      {
         if (i > 0)
            value.append('\n');
         value.append(MimeUtility.unfold(values[i]));
      }
      return value.toString();
   }


   /**
    * Remove every header of a message.
    * <p>
    * @param message message to change
    * @exception MessagingException when the headers cannot be changed
    */

   public static void removeAllHeaders(Message message)
      throws MessagingException
   {
      List<String> names = new ArrayList<String>();
      Enumeration headers = message.getAllHeaders();
      while (headers.hasMoreElements())
      {
         String name = ((Header) headers.nextElement()).getName();
         if (!names.contains(name))
            names.add(name);
      }
      for (String name : names)
         message.removeHeader(name);
   }


   /**
    * Add every header of one message to another, in order.
    * <p>
    * @param from message to copy from
    * @param to message to add to
    * @exception MessagingException when the headers cannot be read or changed
    */

   public static void copyHeaders(Message from, Message to)
      throws MessagingException
   {
      Enumeration headers = from.getAllHeaders();
      while (headers.hasMoreElements())
      {
         Header header = (Header) headers.nextElement();
         to.addHeader(header.getName(), header.getValue());
      }
   }


   private final Message message;

}
