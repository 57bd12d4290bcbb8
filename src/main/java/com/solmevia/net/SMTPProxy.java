/*
 * Serves one SMTP client per connection: MAIL and RCPT collect the envelope, DATA reads the
 * message, and each recipient gets its own separately parsed, filtered copy relayed through
 * JavaMail to the remote server named by the owning ProxyMailServer. Each accepted connection runs
 * in a fresh instance from getInstance(), so sender and recipients hold the state of one session
 * only.
 */
package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

/**
 * The SMTP proxy. It speaks SMTP to the mail client and, for each envelope recipient, runs the
 * filters on the message and sends that recipient its own copy to the remote SMTP server.
 */
public class SMTPProxy extends MessagingProxy {

   private static final Log log = new LogFile();

   private String remoteHost;
   private int remotePort;
   private String sender;
   /**
    * Envelope recipients in RCPT order; a repeated RCPT adds the address again, so that recipient
    * is sent two copies.
    */
   private final List<String> recipients = new ArrayList<String>();

   public SMTPProxy(ProxyMailServer proxyMailServer) {
      super(proxyMailServer);
   }

   private SMTPProxy(SMTPProxy listeningProxy) {
      super(listeningProxy);
   }

   public Service getInstance() {
      return new SMTPProxy(this);
   }

   public void run() {
      remoteHost = getProxyMailServer().getSMTPRemoteHost();
      remotePort = getProxyMailServer().getSMTPRemotePort();
      try (Socket socket = getSocket()) {
         serve(new BufferedInputStream(socket.getInputStream()),
            new BufferedOutputStream(socket.getOutputStream()));
      }
      catch (IOException ioe) {
         log.println(getName() + ": " + ioe);
      }
   }

   private void serve(InputStream in, OutputStream out) throws IOException {
      Lines.writeText(out, "220 " + getHost() + " SMTP proxy ready");
      String line;
      while ((line = Lines.readText(in)) != null) {
         // For "mail FROM:<a@b>" the command is "MAIL" and the argument is "FROM:<a@b>", the rest
         // of the line after the command word, trimmed.
         String command = line.split(" ", 2)[0].toUpperCase(Locale.ROOT);
         String argument = line.substring(command.length()).trim();
         if (command.equals("EHLO") || command.equals("HELO"))
            reply(out, "250 " + getHost());
         else if (command.equals("MAIL")) {
            recipients.clear();
            sender = address(argument);
            reply(out, "250 OK");
         }
         else if (command.equals("RCPT")) {
            // Only a null sender blocks RCPT; MAIL always sets one, an empty string for "FROM:<>".
            if (sender == null)
               reply(out, "503 MAIL first");
            else {
               recipients.add(address(argument));
               reply(out, "250 OK");
            }
         }
         else if (command.equals("DATA")) {
            // DATA is refused before any RCPT; after a send, reset() makes the next message start
            // again with MAIL.
            if (recipients.isEmpty())
               reply(out, "503 RCPT first");
            else {
               reply(out, "354 End data with <CR><LF>.<CR><LF>");
               reply(out, send(Lines.readData(in)));
               reset();
            }
         }
         else if (command.equals("RSET")) {
            reset();
            reply(out, "250 OK");
         }
         else if (command.equals("NOOP"))
            reply(out, "250 OK");
         else if (command.equals("QUIT")) {
            reply(out, "221 Bye");
            return;
         }
         else
            reply(out, "500 Command not recognized");
      }
   }

   private void reply(OutputStream out, String reply) throws IOException {
      Lines.writeText(out, reply);
   }

   private void reset() {
      sender = null;
      recipients.clear();
   }

   /**
    * @return the address of a MAIL FROM or RCPT TO argument, without its angle brackets
    */
   private static String address(String argument) {
      // "TO: <bob@x> NOTIFY=NEVER" gives the path "<bob@x> NOTIFY=NEVER" and so "bob@x"; without
      // brackets, "TO: bob@x SIZE=9" gives its first word "bob@x", and "FROM:<>" gives an empty
      // string.
      String path = argument.substring(argument.indexOf(':') + 1).trim();
      int start = path.indexOf('<');
      int end = path.indexOf('>', start + 1);
      if (start >= 0 && end > start)
         return path.substring(start + 1, end);
      return path.split(" ", 2)[0];
   }

   /**
    * Sends each recipient its own filtered copy of the message.
    *
    * @return the reply to the DATA command
    */
   private String send(byte[] data) {
      String failures = "";
      for (String recipient : recipients) {
         try {
            // Parsing the bytes anew for each recipient keeps one recipient's filtering out of the
            // next recipient's copy.
            EmailMessage message = new EmailMessage(new ByteArrayInputStream(data));
            send(filterMessage(message, recipient), recipient);
         }
         catch (Exception e) {
            log.println(getName() + ": unable to send to " + recipient);
            log.print(e);
            failures += ' ' + recipient;
         }
      }
      return failures.isEmpty() ? "250 OK" : "554 Not sent to" + failures;
   }

   private void send(EmailMessage message, String recipient) throws Exception {
      Properties properties = new Properties();
      properties.setProperty("mail.smtp.localhost", "localhost");
      // An empty sender, from "MAIL FROM:<>", leaves mail.smtp.from unset, so JavaMail chooses the
      // envelope sender itself.
      if (!sender.isEmpty())
         properties.setProperty("mail.smtp.from", sender);
      // A new Session and connection for each copy; only this recipient goes into the envelope,
      // whatever the message's To and Cc headers say.
      Transport transport = Session.getInstance(properties).getTransport("smtp");
      transport.connect(remoteHost, remotePort, null, null);
      try {
         transport.sendMessage(message, new Address[] { new InternetAddress(recipient) });
      }
      finally {
         transport.close();
      }
   }
}
