package com.solmevia.envelopes.server;

import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.MessagingProxy;
import com.solmevia.net.NetUtilities;
import com.solmevia.net.ProxyMailServer;

import java.io.IOException;
import java.net.BindException;
import java.util.List;

/**
 * The Envelopes server: SMTP and POP3 proxies, on the local ports of the options, in front of
 * the remote mail servers that the options name, encrypting outgoing and decrypting incoming
 * mail.
 */
public class Main
{
   /**
    * Start the Envelopes server and run until stopped.
    * <p>
    * @param args start arguments
    */

   public static void main(String[] args)
      throws Exception
   {
      orbArgs = args;
      NetUtilities.setDefaultSecurityProviders();

      EnvelopesOptions options = getEnvelopesOptions();
      final MailServer remoteIncoming = getFirst(options.getRemoteIncomingServers());
      final MailServer remoteOutgoing = getFirst(options.getRemoteOutgoingServers());
      final MailServer localIncoming  = getFirst(options.getTigerIncomingServers());
      final MailServer localOutgoing  = getFirst(options.getTigerOutgoingServers());

      final ProxyMailServer server = new ProxyMailServer()
      {
         {
            setProxyService(getSMTPProxy(), "smtp proxy server",
                            NetUtilities.getLocalHostAddress(), localOutgoing.getPort());
            setProxyService(getPOP3Proxy(), "pop3 proxy server",
                            NetUtilities.getLocalHostAddress(), localIncoming.getPort());
         }

         public String getSMTPRemoteHost() { return remoteOutgoing.getHost(); }
         public int    getSMTPRemotePort() { return remoteOutgoing.getPort(); }
         public String getPOP3RemoteHost() { return remoteIncoming.getHost(); }
         public int    getPOP3RemotePort() { return remoteIncoming.getPort(); }
         public String getIMAPRemoteHost() { return null; }
         public int    getIMAPRemotePort() { return 0; }
      };
      addFilters(server);

      final EnvelopesStatus status = new EnvelopesStatus();
      status.recordRunning();
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         public void run()
         {
            status.recordStopped();
            try { server.stop(); }
            catch (Exception e) { log.print(e); }
            log.println("Envelopes stopped");
         }
      });

      // The options name no IMAP servers, so only the SMTP and POP3 proxies serve.
      start(server.getSMTPProxy());
      start(server.getPOP3Proxy());
      log.println("Envelopes is running");

      while (server.isRunning())
         Thread.sleep(PollTime);
   }


   /**
    * Add the crypto filters to a proxy mail server: the encrypting filter to its SMTP proxy,
    * the decrypting one to its POP3 proxy.
    * <p>
    * @param server proxy mail server
    */

   public static void addFilters(ProxyMailServer server)
   {
      server.getSMTPProxy().addFilter(new EncryptingMessageFilter(getEnvelopesOptions()));
      server.getPOP3Proxy().addFilter(new DecryptingMessageFilter(getEnvelopesOptions()));
   }


   /**
    * @return the current options
    */

   public static EnvelopesOptions getEnvelopesOptions()
   {
      return Options.getEnvelopesOptions();
   }


   /**
    * @return the names of the active crypto services
    */

   public static List getCryptoServices()
   {
      return getEnvelopesOptions().getCryptoServices().getActiveNames();
   }


   /**
    * @return the arguments the server was started with; none when it was not
    */

   public static String[] getOrbArgs()
   {
      return orbArgs;
   }


   /**
    * Start a proxy. A restarted server may start while the process that ran before it still
    * holds the port, so a port in use is tried again for a while.
    */

   private static void start(MessagingProxy proxy)
      throws IOException, InterruptedException
   {
      for (long end = System.currentTimeMillis() + PortWaitTime; ; Thread.sleep(PollTime))
      {
         try
         {
            proxy.start();
            return;
         }
         catch (BindException be)
         {
            if (System.currentTimeMillis() > end)
               throw be;
            log.println(proxy.getName() + ": port " + proxy.getPort() + " in use, waiting");
         }
      }
   }


   private static MailServer getFirst(AbstractMailServers servers)
   {
      return servers.get((String) servers.getServerNames().iterator().next());
   }


   private static final long PollTime     = 1000;
   private static final long PortWaitTime = 120000;

   private static final Log log = new LogFile();

   private static String[] orbArgs = new String[0];

}
