package com.solmevia.net;

import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Store;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

/**
 * The "pop3" store of this project (META-INF/javamail.providers): JavaMail's, except that
 * expunge() does not fail. POP3 removes deleted messages only when the session ends, so expunge
 * leaves them to close(true).
 */
public class ExpungeOnClosePOP3Store extends POP3Store {

   public ExpungeOnClosePOP3Store(Session session, URLName url) {
      super(session, url);
   }

   public Folder getFolder(String name) throws MessagingException {
      super.getFolder(name); // for its check that the store is connected
      return new POP3Folder(this, name) {
         public Message[] expunge() {
            return new Message[0];
         }
      };
   }
}
