package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A network service. Once started it listens on its host and port; each connection is served in a
 * thread of its own by the service that getInstance() returns, whose run() talks over getSocket().
 */
public abstract class Service implements Runnable {

   private static final Log log = new LogFile();

   private String name;
   private String host;
   private int port;
   private ServerSocket serverSocket;
   private Socket socket;

   /**
    * @return the service that serves one new connection
    */
   public abstract Service getInstance();

   /**
    * Serves the connection of getSocket().
    */
   public abstract void run();

   public String getName() {
      return name == null ? getClass().getName() : name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getHost() {
      return host;
   }

   public void setHost(String host) {
      this.host = host;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   /**
    * Starts listening on the host and port.
    */
   public synchronized void start() throws IOException {
      if (serverSocket != null)
         return;
      ServerSocket listener = new ServerSocket();
      listener.setReuseAddress(true);
      try {
         listener.bind(new InetSocketAddress(getHost(), getPort()));
      }
      catch (IOException ioe) {
         listener.close();
         throw ioe;
      }
      serverSocket = listener;
      Thread thread = new Thread(() -> listen(listener), getName());
      thread.setDaemon(true);
      thread.start();
      log.println(getName() + " listening on " + getHost() + ':' + getPort());
   }

   /**
    * Stops listening. Connections being served run on until their clients leave.
    */
   public synchronized void stop() throws IOException {
      if (serverSocket != null) {
         serverSocket.close();
         serverSocket = null;
         log.println(getName() + " stopped");
      }
   }

   public synchronized boolean isRunning() {
      return serverSocket != null;
   }

   protected Socket getSocket() {
      return socket;
   }

   private void listen(ServerSocket listener) {
      while (!listener.isClosed()) {
         try {
            Socket connection = listener.accept();
            Service service = getInstance();
            service.socket = connection;
            Thread thread = new Thread(service, getName() + " connection");
            thread.setDaemon(true);
            thread.start();
         }
         catch (IOException ioe) {
            if (!listener.isClosed())
               log.println(getName() + ": " + ioe);
         }
      }
   }
}
