package com.solmevia.envelopes.io;

/**
 * A mail server named in the options: its host and port.
 */
public class MailServer
{
   public String getHost()
   {
      return host;
   }


   public int getPort()
   {
      return port;
   }


   MailServer(String host, int port)
   {
      this.host = host;
      this.port = port;
   }


   private final String host;
   private final int    port;

}
