package com.solmevia.net;

import com.solmevia.io.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Notices from the server to its user: message files in the notices directory, which the POP3
 * proxy offers after the remote messages.
 */
public class Notices {

   private static final String NoticesFrom = "\"Tiger Envelopes\" <notices@mailtest.example>";

   /**
    * Writes the notice of an exception made up for the test.
    */
   public static void testNoticeException() throws Exception {
      notice("Envelopes notice: unexpected exception", "Envelopes met an unexpected exception:\n\n"
         + Log.toString(new Exception("Ignore this test exception")));
   }

   private static void notice(String subject, String text) throws Exception {
      File directory = new File(MessageDirectories.getNoticesDirectory());
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
      message.setHeader("From", NoticesFrom);
      message.setSubject(subject);
      message.setSentDate(new Date());
      message.setText(text);
      message.saveChanges();
      File file = File.createTempFile("notice-", ".eml", directory);
      try (OutputStream out = new FileOutputStream(file)) {
         message.writeTo(out);
      }
   }
}
