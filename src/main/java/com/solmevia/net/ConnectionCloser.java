package com.solmevia.net;

import com.solmevia.io.Log;

import javax.mail.MessagingException;
import javax.mail.Store;

/**
 * Closes mail connections, logging a failure to close instead of passing it on.
 */
public class ConnectionCloser {

   public static void close(Store store, Log log) {
      try {
         store.close();
      }
      catch (MessagingException me) {
         log.println("unable to close the mail store: " + me);
      }
   }
}
