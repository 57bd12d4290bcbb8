/*
 * Stand-in for dixiemail, the outside test mail server that the harness starts (TestMailServer
 * calls dixie.main). It is not dixiemail: it hands on to GreenMail (com.icegreen:greenmail), serving
 * SMTP 8025, POP3 8110 and IMAP 8143 on the loopback address, with users test/pass, test2/pass2 and
 * test3/pass3. Mail for any address goes to the mailbox named by the address's local part, whatever
 * the domain; each recipient gets its own copy.
 */
package Dixie;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class dixie {

   private static final String Host = "127.0.0.1";
   private static final String[][] Users = {
      { "test", "pass" },
      { "test2", "pass2" },
      { "test3", "pass3" },
   };

   private static GreenMail greenMail;

   /**
    * Starts the mail servers, then blocks for as long as the process runs. A second call in the
    * same process returns at once.
    */
   public static void main(String[] args) {
      if (!start())
         return;
      Runtime.getRuntime().addShutdownHook(new Thread(dixie::stop));
      Object forever = new Object();
      synchronized (forever) {
         try {
            forever.wait();
         }
         catch (InterruptedException ie) {
            stop();
         }
      }
   }

   private static synchronized boolean start() {
      if (greenMail != null)
         return false;
      greenMail = new GreenMail(new ServerSetup[] {
         new ServerSetup(8025, Host, ServerSetup.PROTOCOL_SMTP),
         new ServerSetup(8110, Host, ServerSetup.PROTOCOL_POP3),
         new ServerSetup(8143, Host, ServerSetup.PROTOCOL_IMAP),
      });
      final UserManager users = greenMail.getUserManager();
      for (String[] user : Users)
         greenMail.setUser(user[0] + "@solmevia.local", user[0], user[1]);
      // Delivery by local part: the mailbox is the user whose login is the local part. A local
      // part with no user gets one, whose password is the local part.
      users.setMessageDeliveryHandler((message, address) -> {
         GreenMailUser user = users.getUser(address.getUser());
         if (user == null)
            user = users.createUser(address.getEmail(), address.getUser(), address.getUser());
         return user;
      });
      try {
         greenMail.start();
      }
      catch (RuntimeException e) {
         // Leaves the way open for a later call to try again.
         System.err.println("dixie stand-in did not start: " + e);
         greenMail.stop();
         greenMail = null;
         return false;
      }
      System.out.println("dixie stand-in: GreenMail serves SMTP 8025, POP3 8110, IMAP 8143 on " + Host);
      return true;
   }

   private static synchronized void stop() {
      if (greenMail != null)
         greenMail.stop();
   }
}
