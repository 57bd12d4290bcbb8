/*
 * Relays a POP3 session between one client and the remote server named by the proxy mail server,
 * answering some commands itself. run opens the remote connection, checks its greeting and hands
 * the client's lines to serve, which dispatches each command. USER followed by a successful PASS
 * calls logIn, which records the remote message count and the notice files, and commands other
 * than those and CAPA are refused until then. The per-session fields hold the rest: notices share
 * one numbering with remote messages, notice deletions wait for QUIT, and retrieved remote
 * messages are filtered once and cached.
 */
package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The POP3 proxy. A client's user name@domain logs in to the remote POP3 server as name, with the
 * client's password; commands are relayed, and each retrieved message goes through the filters
 * with name@domain as its recipient. Notice message files waiting in the notices directory are
 * offered after the remote messages, numbered on from them, and deleted when the client deletes
 * them and quits.
 */
public class POP3Proxy extends MessagingProxy {

   /**
    * One log shared by all instances of the proxy.
    */
   private static final Log log = new LogFile();

   /**
    * Buffered streams of the two sockets, set at the start of run and used by every helper below.
    */
   private InputStream clientIn;
   private OutputStream clientOut;
   private InputStream remoteIn;
   private OutputStream remoteOut;
   private String user;
   /**
    * Set only after PASS succeeds once a USER has been given.
    */
   private boolean loggedIn;
   // The number of remote messages at login; notices are numbered after them.
   private int remoteCount;
   /**
    * Notice files found at login; index i is message number remoteCount + i + 1.
    */
   private File[] notices = new File[0];
   /**
    * Parallel to notices: marks set by DELE, cleared by RSET, and acted on only at a successful
    * QUIT.
    */
   private boolean[] deletedNotices = new boolean[0];
   // Filtered remote messages by number, so that TOP and RETR give the same message.
   private final Map<Integer, byte[]> filteredMessages = new HashMap<Integer, byte[]>();

   public POP3Proxy(ProxyMailServer proxyMailServer) {
      super(proxyMailServer);
   }

   private POP3Proxy(POP3Proxy listeningProxy) {
      super(listeningProxy);
   }

   /**
    * Each connection gets a new proxy that shares the filters and server of this one but has its
    * own session fields.
    */
   public Service getInstance() {
      return new POP3Proxy(this);
   }

   public void run() {
      String remoteHost = getProxyMailServer().getPOP3RemoteHost();
      int remotePort = getProxyMailServer().getPOP3RemotePort();
      // Both sockets are closed by try-with-resources however the session ends.
      try (Socket client = getSocket()) {
         clientIn = new BufferedInputStream(client.getInputStream());
         clientOut = new BufferedOutputStream(client.getOutputStream());
         try (Socket remote = new Socket(remoteHost, remotePort)) {
            remoteIn = new BufferedInputStream(remote.getInputStream());
            remoteOut = new BufferedOutputStream(remote.getOutputStream());
            // The remote greeting must start with +OK before the client gets its own greeting; the
            // remote text is not passed on.
            if (!isOK(fromRemote()))
               throw new IOException("no greeting from " + remoteHost + ':' + remotePort);
            toClient("+OK POP3 proxy ready");
            serve();
         }
         catch (IOException ioe) {
            // Any I/O failure with the remote side, a bad greeting included, is reported to the
            // client as -ERR and rethrown so it is logged below.
            toClient("-ERR remote POP3 server: " + ioe.getMessage());
            throw ioe;
         }
      }
      catch (IOException ioe) {
         // Errors end the session here, logged and not thrown.
         log.println(getName() + ": " + ioe);
      }
   }

   private void serve() throws IOException {
      String line;
      while ((line = Lines.readText(clientIn)) != null) {
         // Split at the first space only: "TOP 3 10" gives command TOP and argument "3 10".
         String[] words = line.split(" ", 2);
         // Locale.ROOT keeps the upper-casing independent of the default locale.
         String command = words[0].toUpperCase(Locale.ROOT);
         String argument = words.length > 1 ? words[1].trim() : "";
         try {
            // QUIT is handled here so that the loop ends after the remote server replies.
            if (command.equals("QUIT")) {
               quit();
               return;
            }
            serve(command, argument, line);
         }
         catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // A non-numeric message number, or TOP without a line count, gets -ERR and the session
            // goes on; an IOException ends it.
            toClient("-ERR bad argument: " + line);
         }
      }
   }

   private void serve(String command, String argument, String line) throws IOException {
      // CAPA is answered locally, never relayed, and lists just USER, TOP and UIDL.
      if (command.equals("CAPA")) {
         for (String capability : new String[] { "+OK capability list follows", "USER", "TOP",
            "UIDL", "." })
            toClient(capability);
      }
      else if (command.equals("USER")) {
         user = argument;
         relay("USER " + user.split("@", 2)[0]);
      }
      else if (command.equals("PASS")) {
         // The password comes from the raw line, everything after "PASS ", so it is not trimmed
         // like the argument.
         String reply = ask("PASS " + (line.length() > 5 ? line.substring(5) : ""));
         // logIn runs before the reply is forwarded, so the session state is ready before the
         // client can send its next command; without a USER no login is recorded even on +OK.
         if (isOK(reply) && user != null)
            logIn();
         toClient(reply);
      }
      else if (!loggedIn)
         toClient("-ERR log in with USER and PASS first");
      else if (command.equals("STAT"))
         stat();
      else if (command.equals("LIST") || command.equals("UIDL"))
         list(command, argument);
      else if (command.equals("RETR"))
         retrieve(Integer.parseInt(argument), -1);
      else if (command.equals("TOP")) {
         // Split on runs of spaces: "3 10" gives message 3 and 10 body lines.
         String[] arguments = argument.split(" +");
         retrieve(Integer.parseInt(arguments[0]), Integer.parseInt(arguments[1]));
      }
      else if (command.equals("DELE"))
         delete(Integer.parseInt(argument));
      else if (command.equals("RSET")) {
         // RSET undoes notice deletions and drops cached filtered messages before the remote
         // server resets its own.
         Arrays.fill(deletedNotices, false);
         filteredMessages.clear();
         relay(line);
      }
      else
         relay(line);
   }

   private void logIn() throws IOException {
      // Set before STAT, so the session counts as logged in even if STAT fails.
      loggedIn = true;
      String reply = ask("STAT");
      // The count comes from "+OK n size": "+OK 4 9120" gives 4, so the first notice is number 5;
      // a failed STAT leaves 0.
      remoteCount = isOK(reply) ? Integer.parseInt(reply.split(" ")[1]) : 0;
      try {
         // Only regular files; listFiles returns null when the directory cannot be listed, leaving
         // no notices.
         File[] files = new File(MessageDirectories.getNoticesDirectory()).listFiles(File::isFile);
         if (files != null) {
            // Sorting fixes the order of notices, and so their numbers, for the session.
            Arrays.sort(files);
            notices = files;
            deletedNotices = new boolean[files.length];
         }
      }
      catch (Exception e) {
         // A failed listing only logs; login still succeeds with the notices left empty.
         log.println(getName() + ": unable to list notices: " + e);
      }
   }

   private void stat() throws IOException {
      String reply = ask("STAT");
      if (isOK(reply)) {
         String[] words = reply.split(" ");
         int count = Integer.parseInt(words[1]);
         // Undeleted notices are added to the remote totals: remote "+OK 2 300" with one 120-byte
         // notice gives "+OK 3 420".
         long size = Long.parseLong(words[2]);
         for (int i = 0; i < notices.length; i++) {
            if (!deletedNotices[i]) {
               count++;
               size += notices[i].length();
            }
         }
         reply = "+OK " + count + ' ' + size;
      }
      // A failed remote reply is passed on unchanged.
      toClient(reply);
   }

   /**
    * LIST and UIDL: the remote listing, then the notices.
    */
   private void list(String command, String argument) throws IOException {
      if (!argument.isEmpty()) {
         int number = Integer.parseInt(argument);
         // Numbers up to remoteCount, zero and negatives included, go to the remote server; higher
         // ones map to notices.
         if (number <= remoteCount)
            relay(command + ' ' + number);
         else if (noticeIndex(number) < 0)
            toClient("-ERR no such message");
         else
            toClient("+OK " + number + ' ' + describeNotice(command, noticeIndex(number)));
         return;
      }
      // The remote status line and listing lines are copied, but its closing dot is held back so
      // notice lines can follow before a single closing dot.
      String reply = ask(command);
      toClient(reply);
      if (!isOK(reply))
         return;
      String line;
      while (!(line = fromRemote()).equals("."))
         toClient(line);
      // Deleted notices are skipped yet keep their numbers: with 2 remote messages, notices 0 and
      // 1 are always 3 and 4.
      for (int i = 0; i < notices.length; i++) {
         if (!deletedNotices[i])
            toClient((remoteCount + i + 1) + " " + describeNotice(command, i));
      }
      toClient(".");
   }

   private String describeNotice(String command, int index) {
      // LIST gives the file size in octets, UIDL gives the file name as the unique id.
      return command.equals("LIST") ? String.valueOf(notices[index].length())
         : notices[index].getName();
   }

   /**
    * RETR, or TOP when lines is not negative.
    */
   private void retrieve(int number, int lines) throws IOException {
      byte[] message;
      // Notices are read straight from disk and are not filtered.
      if (number > remoteCount) {
         int index = noticeIndex(number);
         if (index < 0) {
            toClient("-ERR no such message");
            return;
         }
         message = Files.readAllBytes(notices[index].toPath());
      }
      else {
         // Each remote message is fetched with RETR and filtered once; TOP is cut from the cached
         // whole message rather than sent to the remote server.
         message = filteredMessages.get(number);
         if (message == null) {
            String reply = ask("RETR " + number);
            if (!isOK(reply)) {
               toClient(reply);
               return;
            }
            // readData takes out the added dots and stops at the line holding a single dot.
            message = filter(Lines.readData(remoteIn));
            filteredMessages.put(number, message);
         }
      }
      if (lines >= 0)
         message = top(message, lines);
      // The size reported is the length of the filtered, and for TOP cut, bytes.
      toClient("+OK " + message.length + " octets");
      // writeData adds the dots back, ends lines with CRLF and sends the closing dot.
      Lines.writeData(clientOut, message);
   }

   /**
    * Runs the filters on a retrieved message. A message the filters fail on passes as it came.
    */
   private byte[] filter(byte[] data) {
      try {
         EmailMessage message = new EmailMessage(new ByteArrayInputStream(data));
         // user is the name@domain from USER, not the name sent to the remote server.
         message = filterMessage(message, user);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         message.writeTo(out);
         return out.toByteArray();
      }
      catch (Exception e) {
         log.println(getName() + ": unable to filter a message for " + user);
         log.print(e);
         // On failure the unfiltered bytes go to the client, and also into the cache.
         return data;
      }
   }

   /**
    * @return the header and the first lines of the body of a message
    */
   private static byte[] top(byte[] message, int lines) {
      boolean inBody = false;
      int bodyLines = 0;
      int start = 0;
      while (start < message.length) {
         // next ends just past this line's LF, or at the end of the data for a last line without
         // one.
         int next = start;
         while (next < message.length && message[next++] != '\n')
            ;
         if (inBody) {
            // For lines = 0 this stops at the first body line, so only the header and blank line
            // are kept; for lines = 2 it stops at the third.
            if (bodyLines++ == lines)
               break;
         }
         else if (message[start] == '\n' || (message[start] == '\r' && next - start <= 2))
            inBody = true;
         start = next;
      }
      // start marks the end of the last line kept, or the end of the message when the body is
      // shorter.
      return Arrays.copyOf(message, start);
   }

   private void delete(int number) throws IOException {
      if (number <= remoteCount) {
         String reply = ask("DELE " + number);
         // The cached filtered copy is dropped only when the remote server accepted the deletion.
         if (isOK(reply))
            filteredMessages.remove(number);
         toClient(reply);
      }
      else if (noticeIndex(number) < 0)
         toClient("-ERR no such message");
      else {
         // A notice is only marked here; its file is deleted at QUIT.
         deletedNotices[noticeIndex(number)] = true;
         toClient("+OK message " + number + " deleted");
      }
   }

   private void quit() throws IOException {
      // QUIT always goes to the remote server; notice files are deleted only when logged in and
      // the remote server accepted it.
      String reply = ask("QUIT");
      if (loggedIn && isOK(reply)) {
         for (int i = 0; i < notices.length; i++) {
            // A file that cannot be deleted is logged and the others are still tried.
            if (deletedNotices[i] && !notices[i].delete())
               log.println(getName() + ": unable to delete notice " + notices[i]);
         }
      }
      toClient(reply);
   }

   /**
    * @return the index of the notice with a message number, or -1 when there is none
    */
   private int noticeIndex(int number) {
      // With remoteCount 4, number 5 is index 0; numbers past the list, or of deleted notices,
      // give -1.
      int index = number - remoteCount - 1;
      return (index >= 0 && index < notices.length && !deletedNotices[index]) ? index : -1;
   }

   private static boolean isOK(String reply) {
      // A null reply counts as failure rather than throwing.
      return reply != null && reply.startsWith("+OK");
   }

   /**
    * One command, one status line; lines that follow a multi-line reply must be read by the
    * caller.
    */
   private String ask(String line) throws IOException {
      Lines.writeText(remoteOut, line);
      return fromRemote();
   }

   private void relay(String line) throws IOException {
      toClient(ask(line));
   }

   private String fromRemote() throws IOException {
      // The remote side closing becomes an IOException, which ends the session in run.
      String line = Lines.readText(remoteIn);
      if (line == null)
         throw new IOException("the remote POP3 server closed the connection");
      return line;
   }

   private void toClient(String line) throws IOException {
      // writeText flushes each line, so the client sees each reply at once.
      Lines.writeText(clientOut, line);
   }
}
