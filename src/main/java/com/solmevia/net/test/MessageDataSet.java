package com.solmevia.net.test;

import com.solmevia.envelopes.server.Options;
import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.MessageDirectories;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.mail.MessagingException;

/**
 * Helper methods for message-related tests.
 */
public class MessageDataSet
{
  // static data
  private static final String MailboxDir = "mailboxes";
  private static final LogFile log = new LogFile();

  /**
   * Sets the data directory of MessageDirectories from the configured
   * options.
   *
   * @see com.solmevia.envelopes.server.Options#getDataDirectory
   * @see MessageDirectories
   */
  public static void setDataDir()
  {
    String dataDir = Options.getDataDirectory();
    MessageDirectories.setDataDirectory(dataDir);
    log.println("test message dir is "
                + MessageDirectories.getTestDirectory());
  }

  /**
   * Gets an email message from a file.
   *
   * @param file  an <code>File</code> value
   * @return an <code>EmailMessage</code> value
   * @exception FileNotFoundException if an error occurs
   * @exception MessagingException if an error occurs
   * @exception IOException if an error occurs
   */
  public static EmailMessage getMessageFromFile(File file)
  throws FileNotFoundException, MessagingException, IOException
  {
    EmailMessage emailMessage;
    try(FileInputStream messageStream = new FileInputStream(file)) {
      emailMessage = new EmailMessage(messageStream);
      emailMessage.saveChanges();
    }
    return emailMessage;
  }

  /**
   * Gets the list of test messages.
   *
   * @return a <code>File[]</code> value
   */
  public static File[] getTestMessages()
  {
    File[] EmptyFileArray = new File[0];
    splitMailboxes();
    File testDir = new File(MessageDirectories.getTestDirectory());
    List testList = new Vector();
    File[] testFiles = testDir.listFiles();
    if(testFiles != null) {
      for(int i = 0; i < testFiles.length; i++) {
        if(testFiles[i].isFile()) testList.add(testFiles[i]);
      }
    }
    return (File[]) testList.toArray(EmptyFileArray);
  }

  /**
   * Checks if there are any messages loaded in in the test message
   * directory.
   *
   * @return <code>true</code> if there are messages available for
   * <code>getTestMessages()</code>.
   *
   * @see #getTestMessages
   */
  public static boolean testMessagesPresent()
  {
    boolean present = false;

    if(getTestMessages().length > 0) {
      present = true;
    }
    return present;
  }

  /**
   * Splits up the given mailbox in to individual message files.
   *
   * @param mailbox  a mailbox file
   * @exception IOException
   */
  private static final void splitMailbox(File mailbox)
  throws FileNotFoundException, IOException
  {
    final String FromPrefix = "From ";
    final String EOL = "\r\n";
    BufferedReader mailboxIn = null;
    File testDir = new File(MessageDirectories.getTestDirectory());
    try {
      mailboxIn = new BufferedReader(new FileReader(mailbox));
      String line;
      int messageCount = 0;
      for(line = mailboxIn.readLine(); line != null;) {
        if(line.startsWith(FromPrefix)) {
          log.println(line);
          messageCount++;
          File message
            = new File(testDir,
                       mailbox.getName() + '-' + messageCount);
          FileOutputStream messageOut = null;

          try {
            messageOut = new FileOutputStream(message);
            for(line = mailboxIn.readLine();
                line != null && !line.startsWith(FromPrefix);
                line = mailboxIn.readLine()) {
              messageOut.write(line.getBytes());
              messageOut.write(EOL.getBytes());
            }
          }
          finally {
            if(messageOut != null) messageOut.close();
          }
        }
        else {
          log.println("expected " + FromPrefix + " line, got: " + line);
          line = mailboxIn.readLine();
        }
      }
    }
    finally {
      if(mailboxIn != null) mailboxIn.close();
    }
    mailbox.delete();
  }

  /**
   * Splits up the mailboxes into individual message files.  Deletes
   * the mailboxes afterwards.  This is called by
   * getTestMessages().
   *
   * @see #getTestMessages()
   */
  private static final void splitMailboxes()
  {
    File testDir = new File(MessageDirectories.getTestDirectory());
    File mailboxDir = new File(testDir, MailboxDir);
    if(!mailboxDir.exists()) return;
    File mailboxes[] = mailboxDir.listFiles();
    if(mailboxes == null) return;
    for(int i = 0; i < mailboxes.length; i++) {
      File mailbox = mailboxes[i];
      try {
        splitMailbox(mailbox);
      }
      catch(FileNotFoundException fnfe) {
        log.println(fnfe.toString());
      }
      catch(IOException ioe) {
        log.println(ioe);
      }
    }
  }

}
