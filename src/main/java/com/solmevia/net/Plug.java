package com.solmevia.net;

import com.solmevia.io.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A plain line connection plugged into a network service, for talking to it by hand.
 */
public abstract class Plug {

   private Socket socket;
   private BufferedReader reader;

   protected abstract Log getLog();

   public void open(String host, int port) throws IOException {
      socket = new Socket(host, port);
      reader = new BufferedReader(
         new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      getLog().println("plugged into " + host + ':' + port);
   }

   /**
    * @return the next line without its line ending, or null when the service closed the connection
    */
   public String readLine() throws IOException {
      String line = reader.readLine();
      getLog().println("plug read: " + line);
      return line;
   }

   public void close() throws IOException {
      socket.close();
   }
}
