/*
 * Wraps a POP3 connection to one mailbox for tests. open() connects the store and opens INBOX,
 * receiveMessage and clearIncoming flag messages as deleted, and close() closes the folder with
 * expunge so the flagged messages are removed, then closes the store. The static receiveMessage
 * and clearIncoming helpers run the whole open, act, close sequence in one call. folder stays null
 * until open() succeeds, so the instance methods that read it need open() first, and failures
 * surface as JUnit AssertionFailedError.
 */
package com.solmevia.net.test;

import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.ConnectionCloser;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.JavamailConstants;
import com.solmevia.net.Messages;
import com.sun.mail.pop3.POP3Folder;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import junit.framework.AssertionFailedError;

public class IncomingSession
   implements
      Constants,
      JavamailConstants,
      com.solmevia.crypto.test.Constants
    {
	/**
	 * Takes the first message, reads its content while the folder is still open, then closes
	 * explicitly so close errors reach the caller. The finally block's closeQuietly does nothing
	 * after a successful close, because close has already cleared opened.
	 */
	public static EmailMessage receiveMessage(
		String host, int port, String user, String password)
			throws Exception
			{

		IncomingSession inSession = new IncomingSession(
			host, port, user, password);
		
		inSession.open();
		
		try {
			EmailMessage message = new EmailMessage(inSession.receiveMessage());
			message.getContent();
			
			// Close the connection, expunging the received message
			inSession.close();
			
			return message;
		}
		finally {
			inSession.closeQuietly();
		}
	}

	/**
	 * Flags every message in the mailbox for deletion; a close error in the finally block is only
	 * logged to IgnoredLog, not thrown.
	 */
	public static void clearIncoming(
		String host, int port, String user, String password)
			throws IOException, MessagingException {
		
		IncomingSession inSession = new IncomingSession(
			host, port, user, password);
		
		inSession.open();
		
		try {
			inSession.clearIncoming();
		}
		finally {
			// Close the connection, expunging the cleared messages
			inSession.closeQuietly();
		}
	}
	
	/**
	 * Connects with the stored details, logging them with the password masked. Any exception
	 * closes what was opened, is logged, and becomes an AssertionFailedError through fail.
	 */
	public void open() {
		final String RemoteProtocol = "pop3";
		
		final String params =
			new StringBuffer()
				.append("host:").append(host)
				.append(", port:").append(port)
				.append(", user:").append(user)
				.append(", password:").append("****")
				.toString();

		getLog().println("connecting to incoming " + params);
		
    	// Get the default session for the mail system.
    	session = Messages.getDefaultSession();

    	try {
			store = session.getStore(RemoteProtocol);
			store.connect(host, port, user, password);
			
			// Get a Folder object for the inbox.
			Folder defaultFolder = store.getDefaultFolder();
			
			// fail throws, so the else branch runs only when a folder was found.
			if(defaultFolder == null)
				fail("Unable to get default folder");
			else {
				folder = defaultFolder.getFolder("INBOX");
				if(folder == null)
					fail("Unable to get folder");
				else {
					try {
						// Try to open the folder READ_WRITE so deletes
						// are possible; the POP3 server might not allow this.
						folder.open(Folder.READ_WRITE);
					}
					catch(MessagingException me) {
						getLog().println(
							"unable to open pop3 readwrite, defaulting to readonly");

						folder.open(Folder.READ_ONLY);
					}
					
					// opened is set only after the folder is open; close() does nothing while it
					// is false.
					opened = true;
				}
			}
    	}
    	catch(Exception e) {
    		closeQuietly();
    		// close does nothing before the folder opened, but the store may be connected
    		if(store != null)
    			ConnectionCloser.close(store, getLog());
    		String msg = e.toString() + " for " + params;

    		getLog().println(msg);
    		getLog().print(e);
    		
    		// The original exception is logged above, and the caller sees only an
    		// AssertionFailedError carrying its text.
    		fail(msg);
    	}
	}
	
	/**
	 * Message number 1 is the first message in the POP3 mailbox.
	 */
	public Message receiveMessage() throws Exception {
		return receiveMessage(1);
	}
	
	/** POP3 uses 1-based message numbering **/
	public Message receiveMessage(int index) 
			throws Exception {
		
		Message message = folder.getMessage(index);

		if(message == null) {
			String reason = "No message " + index;
			getLog().println(reason);
			fail(reason);
		} else {
			getLog().println("Message " + index);
			// Flagged for deletion right away, so a later close with expunge removes it from the
			// server.
			message.setFlag(Flags.Flag.DELETED, true);
		}

		return message;
	}
	
	private String host;
	private int port;
    private String user;
    private String password;
    
	private Session session;
	private Store store;
	private Folder folder;
    /**
     * Guards close(); true only between a successful open() and the next completed close().
     */
    private boolean opened;
	
	public IncomingSession(String host, int port, String user, String password) {
		super();
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * Flags messages 1 to count as deleted; for a count of 3 that is messages 1, 2 and 3. Nothing
	 * is removed until close() expunges, a MessagingException is logged and rethrown, and
	 * "clearIncoming done" is logged either way.
	 */
	public synchronized void clearIncoming() throws MessagingException {
		try {
            getLog().println("clearIncoming started");
            
			int count = folder.getMessageCount();
			if(count > 0) {
				String countString = String.valueOf(count);
				String response =
					new StringBuffer()
						.append("Clearing ").append(countString)
						.append(" incoming messages for ").append(user)
						.toString();
				
				getLog().println(response);
				
				/* POP3 uses 1-based message numbering */
				for(int n = 1; n <= count; n++) {
					Message message = folder.getMessage(n);
					if(message == null) {
						String reason = "No message " + n;
			            getLog().println(reason);
						fail(reason);
					} else {
						message.setFlag(Flags.Flag.DELETED, true);
					}
				}
			}
			else
				getLog().println(
					"No incoming messages to clear for " + user);
		}
        catch(MessagingException mex) {
        	getLog().print(mex);
            throw mex;
        }
        finally {
            getLog().println("clearIncoming done");
        }
	}
	
	/**
	 * Non-POP3 folders are expunged explicitly before close(true). opened is cleared only when
	 * everything above runs without an exception, and it is also cleared when the store is no
	 * longer connected.
	 */
	public void close() throws MessagingException {
		if(opened) {
			if(store != null && store.isConnected()) {
				if(folder != null)
				{
					final boolean ExpungeOnClose = true;
					// POP3 has no expunge: close(true) removes the deleted messages
					if(!(folder instanceof POP3Folder))
						folder.expunge();
					folder.close(ExpungeOnClose);
				}
				
				ConnectionCloser.close(store, getLog());
			}
			
			opened = false;
		}
	}
	
	/**
	 * close() with any MessagingException logged to IgnoredLog instead of thrown; used in finally
	 * blocks and error paths.
	 */
	public void closeQuietly() {
		try {
			close();
		} catch (MessagingException me) {
			IgnoredLog.getLog().print(me);
		}
	}
	
	/**
	 * Reads the count from the open folder, logging and rethrowing any MessagingException.
	 */
	public int getMessageCount() throws MessagingException {
		int count = 0;

		try {
			count = folder.getMessageCount();
		} catch (MessagingException me) {
			getLog().print(me);
			throw me;
		}

		return count;
	}
	
	public void assertNoMoreIncomingMessages() {
	}

    protected static Log getLog() {
        return log;
    }
    
	private static Log log = new LogFile();

	/**
	 * The class extends no TestCase, so this helper throws the same AssertionFailedError that
	 * JUnit's fail would.
	 */
	private final void fail(String message) {
		throw new AssertionFailedError(message);
	}

	private final void this_() {
		opened = false;
	}

	{
		this_();
	}
    }
