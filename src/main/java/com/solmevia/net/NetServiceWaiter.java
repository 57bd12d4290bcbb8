package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether a network service answers on its host and port.
 */
public class NetServiceWaiter {

   private static final int ConnectTimeout = 2000;
   private static final Log log = new LogFile();

   private final String name;
   private final String host;
   private final int port;

   public NetServiceWaiter(String name, String host, int port) {
      this.name = name;
      this.host = host;
      this.port = port;
   }

   /**
    * @return true when a connection to the service's host and port succeeds now
    */
   public boolean isUp() {
      try (Socket socket = new Socket()) {
         socket.connect(new InetSocketAddress(host, port), ConnectTimeout);
         return true;
      }
      catch (IOException ioe) {
         log.println(name + " is not up at " + host + ':' + port + ": " + ioe);
         return false;
      }
   }
}
