package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.StreamCopier;
import com.solmevia.io.Streamer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The IMAP proxy. It greets the client with its own line, then relays bytes both ways between the
 * client and the remote IMAP server, whose greeting it swallows.
 */
public class IMAPProxy extends MessagingProxy {

   private static final Log log = new LogFile();

   public IMAPProxy(ProxyMailServer proxyMailServer) {
      super(proxyMailServer);
   }

   private IMAPProxy(IMAPProxy listeningProxy) {
      super(listeningProxy);
   }

   public Service getInstance() {
      return new IMAPProxy(this);
   }

   public void run() {
      String remoteHost = getProxyMailServer().getIMAPRemoteHost();
      int remotePort = getProxyMailServer().getIMAPRemotePort();
      try (Socket client = getSocket(); Socket remote = new Socket(remoteHost, remotePort)) {
         InputStream remoteIn = new BufferedInputStream(remote.getInputStream());
         if (Lines.readLine(remoteIn) == null)
            throw new IOException("no greeting from " + remoteHost + ':' + remotePort);
         OutputStream clientOut = client.getOutputStream();
         Lines.writeText(clientOut, "* OK IMAP4 server ready");
         // The copier closes the remote connection when the client leaves, which ends the copy
         // from the remote server below.
         new StreamCopier(client.getInputStream(), remote.getOutputStream()).start();
         Streamer.copy(remoteIn, clientOut);
      }
      catch (IOException ioe) {
         log.println(getName() + ": " + ioe);
      }
   }
}
