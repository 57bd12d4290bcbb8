package com.solmevia.net;

import com.solmevia.envelopes.server.Options;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.IOException;

/**
 * A mail server made of an SMTP, a POP3 and an IMAP proxy. A subclass names the remote servers;
 * each proxy asks for its remote end when a client connects.
 */
public abstract class ProxyMailServer {

   private static final int MailServiceWaitTime = 30000;
   private static final int MailServicePollTime = 250;
   private static final Log log = new LogFile();

   private final SMTPProxy smtpProxy = new SMTPProxy(this);
   private final POP3Proxy pop3Proxy = new POP3Proxy(this);
   private final IMAPProxy imapProxy = new IMAPProxy(this);
   private String dataDirectory;

   public abstract String getSMTPRemoteHost();

   public abstract int getSMTPRemotePort();

   public abstract String getPOP3RemoteHost();

   public abstract int getPOP3RemotePort();

   public abstract String getIMAPRemoteHost();

   public abstract int getIMAPRemotePort();

   public MessagingProxy getSMTPProxy() {
      return smtpProxy;
   }

   public MessagingProxy getPOP3Proxy() {
      return pop3Proxy;
   }

   public IMAPProxy getIMAPProxy() {
      return imapProxy;
   }

   /**
    * @return the data directory, which holds the notices directory; until set, the data
    *    directory of the options
    */
   public String getDataDirectory() {
      return dataDirectory == null ? Options.getDataDirectory() : dataDirectory;
   }

   /**
    * Sets the data directory, for the message directories too.
    */
   public void setDataDirectory(String dataDirectory) {
      this.dataDirectory = dataDirectory;
      MessageDirectories.setDataDirectory(dataDirectory);
   }

   /**
    * Names a proxy and sets where it listens.
    */
   public void setProxyService(MessagingProxy proxy, String name, String host, int port) {
      proxy.setName(name);
      proxy.setHost(host);
      proxy.setPort(port);
   }

   /**
    * Starts the proxies.
    */
   public void start() throws IOException {
      try {
         smtpProxy.start();
         pop3Proxy.start();
         imapProxy.start();
      }
      catch (IOException ioe) {
         stop();
         throw ioe;
      }
   }

   public void stop() throws IOException {
      smtpProxy.stop();
      pop3Proxy.stop();
      imapProxy.stop();
   }

   /**
    * @return true while the proxies listen
    */
   public boolean isRunning() {
      return smtpProxy.isRunning() || pop3Proxy.isRunning() || imapProxy.isRunning();
   }

   /**
    * Waits a while for a mail service to answer.
    *
    * @return true when it answered
    */
   public boolean waitForMailService(String name, String host, int port) {
      NetServiceWaiter waiter = new NetServiceWaiter(name, host, port);
      for (int waited = 0; waited < MailServiceWaitTime; waited += MailServicePollTime) {
         if (waiter.isUp()) {
            log.println(name + " is up at " + host + ':' + port);
            return true;
         }
         try {
            Thread.sleep(MailServicePollTime);
         }
         catch (InterruptedException ie) {
            break;
         }
      }
      log.println(name + " did not come up at " + host + ':' + port);
      return false;
   }
}
