package com.solmevia.net.test;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.BasicMessage;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.JavamailConstants;
import com.solmevia.net.Messages;
import com.solmevia.test.TestCase;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

/**
 * Helper methods for network-related tests.
 */
public abstract class NetTest extends TestCase implements Constants, JavamailConstants, com.solmevia.crypto.test.Constants
{
	// static data
	protected final static String Subject = "Tiger mail test message";
	
	/**
	 * These are POP3 proxy user names, not plain POP3 user names.
	 */
	protected final static String testPop3ProxyUser1 = getPOP3ProxyUser("test");
	protected final static String testPop3ProxyUser2 = getPOP3ProxyUser("test2");
	protected final static String testPop3ProxyUser3 = getPOP3ProxyUser("test3");
	private static final String DefaultPOP3User = "test2";
	private static final String DefaultPOP3Password = "pass2";
	private static final int DefaultTimeToSleepForLoopback = 5000;
	private static Log log = new LogFile();
	private static TestMailServer testMailServer;
	private static int timeToSleepForLoopback = DefaultTimeToSleepForLoopback;
	private Session session;

	public static void setTimeToSleepForLoopback(int time)
	{
		timeToSleepForLoopback = time;
	}

	public static String getPOP3User()
	{
	  return DefaultPOP3User;
	}

	public static String getDefaultPOP3ProxyUser()
	{
	  return getPOP3ProxyUser(getPOP3User());
	}
	
	public static String getPOP3ProxyUser(String user)
	{
		return user + "@mailtest.example";
	}

	public static String getDefaultPOP3Password()
	{
	  return DefaultPOP3Password;
	}
	
	public static int getTimeToSleepForLoopback()
	{
		return timeToSleepForLoopback;
	}

	/**
	 * Sleeps for the configured loopback time so that an outgoing
	 * message can loop back to incoming.
	 */
	public static void waitForLoopback()
	{
		try {
			int time = getTimeToSleepForLoopback();
			getLog().println("sleeping " + time + " milliseconds for loopback");
			Thread.sleep(time);
		} catch (InterruptedException ie) {
		}
	}

	protected static Log getLog()
	{
		return log;
	}

	public void setTestMailServer(TestMailServer server) throws IOException
	{
		if (server != testMailServer) {
			if (testMailServer != null) {
				testMailServer.stop();
				assertFalse("test mail server is still running", testMailServer.isRunning());
			}
			testMailServer = server;
			getLog().println("set mail server to " + server.getClass().getName());
		}
	}
  
	/**
	 * @return the Session
	 */
	public Session setSession() throws Exception
	{
		return setSession(getSMTPProxyHost(), getSMTPProxyPort());
	}
	
	/**
	 * @return the Session
	 */
	public Session setSession(String host, int port) throws Exception
	{
		String params = "host:" + host + ", port:" + port;
		getLog().println("connecting to outgoing " + params);
		Properties props = Messages.getDefaultJavamailProperties();
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", String.valueOf(port));
		session = Session.getInstance(props);
		return session;
	}

	// cache the test mail server
	public TestMailServer getTestMailServer() throws IOException
	{
		if (testMailServer == null) {
			try {
				setTestMailServer(TestMailServer.getInstance());
				testMailServer.start();
			} catch (IOException ioe) {
				getLog().print(ioe);
				throw ioe;
			}

		}
		return testMailServer;
	}
	
	public String getSMTPProxyHost() throws IOException
	{
		return getTestMailServer().getSMTPProxy().getHost();
	}
	
	public int getSMTPProxyPort() throws IOException
	{
		return getTestMailServer().getSMTPProxy().getPort();
	}
	
	public String getPOP3ProxyHost() throws IOException
	{
		return getTestMailServer().getPOP3Proxy().getHost();
	}
	
	public int getPOP3ProxyPort() throws IOException
	{
		return getTestMailServer().getPOP3Proxy().getPort();
	}
	
	public String getSMTPRemoteHost() throws IOException
	{
		return getTestMailServer().getSMTPRemoteHost();
	}
	
	public int getSMTPRemotePort() throws IOException
	{
		return getTestMailServer().getSMTPRemotePort();
	}
	
	public String getPOP3RemoteHost() throws IOException
	{
		return getTestMailServer().getPOP3RemoteHost();
	}
	
	public int getPOP3RemotePort() throws IOException
	{
		return getTestMailServer().getPOP3RemotePort();
	}
	
	public Session getSession()
	{
		return session;
	}
	
	public boolean isNoticeMessage(Message message)
		throws MessagingException
	{
		String NoticeFromAddress = "\"Tiger Envelopes\" "
			+ "<notices@mailtest.example>";
		Address[] fromAddresses = message.getFrom();
		boolean hasFrom = false;
		if(fromAddresses != null && fromAddresses.length > 0) hasFrom = true;
		assertTrue("No From addresses", hasFrom);
		String messageFrom = fromAddresses[0].toString();
		String noticeFrom
			= new InternetAddress(NoticeFromAddress).toString();
		return noticeFrom.equals(messageFrom);
	}

	/**
	 * Delete any outstanding incoming messages.
	 */
	public synchronized void clearIncoming(String user, String password)
		throws IOException, MessagingException
	{
		// call using the POP3 proxy user
		String proxyUser = getPOP3ProxyUser(user);
	  IncomingSession.clearIncoming(getPOP3ProxyHost(), getPOP3ProxyPort(), proxyUser, password);
	}

	/**
	 * Delete any outstanding incoming messages.
	 */
	public synchronized void clearAllIncoming()
		throws IOException, MessagingException
	{
		clearIncoming("test", "pass");
		clearIncoming("test2", "pass2");
		clearIncoming("test3", "pass3");
	  getLog().println("cleared all incoming messages");
	}

	public EmailMessage loopbackMessage(String inHost, int inPort,
			String user, String password, Message messageOut)
			throws Exception
	{
		sendMessage(messageOut);
		waitForLoopback();
		EmailMessage messageIn = IncomingSession.receiveMessage(inHost, inPort, user, password);
		assertNotNoticeMessage(messageIn);
		return messageIn;
	}
	
	public void sendMessage(String from, String to,
			String subject, String bodyText)
			throws IOException, MessagingException
	{
		EmailMessage message;
		message = new EmailMessage(session, from, to, subject, bodyText);
		sendMessage(message);
	}

	public void sendMessage(Message message)
		throws IOException, MessagingException
	{
		logMessage(message);
		String subject = message.getSubject();
		getLog().println("sending message: \"" + subject + '"');
		Transport.send(message);
		getLog().println("message was sent: \"" + subject + '"');
	}

	public void checkExpectedMessage(Message message,
			String from, String to,
			String subject)
			throws MessagingException
	{
		assertNotNoticeMessage(message);
		Address[] fromAddresses = message.getFrom();
		boolean hasFrom = false;
		if(fromAddresses != null && fromAddresses.length > 0) hasFrom = true;
		assertTrue("No From addresses", hasFrom);
		String messageFrom = fromAddresses[0].toString();
		assertTrue("Expected message from \"" + from
				+ "\" but got one from \"" + messageFrom + '"',
				Messages.emailAddressesEqual(from,
						messageFrom));
		Address[] toAddresses = message.getRecipients(Message.RecipientType.TO);
		boolean hasTo = false;
		if(toAddresses != null && toAddresses.length > 0) hasTo = true;
		assertTrue("No To addresses", hasTo);
		String messageTo = toAddresses[0].toString();
		assertTrue("Expected message to \"" + to
				+ "\" but got one to \"" + messageTo + '"',
				Messages.emailAddressesEqual(to,
						messageTo));
		assertTrue("Expected message with subject \"" + subject
				+ "\" but got subject \"" + message.getSubject() + '"',
				subject.equals(message.getSubject()));
	}
	
	public void assertNotNoticeMessage(Message message)
		throws MessagingException
	{
		assertFalse("Got notice message: " + message.getSubject(), isNoticeMessage(message));
	}
	
	public void assertIsNoticeMessage(Message message)
		throws MessagingException
	{
		assertTrue("Not a notice message: " + message.getSubject(), isNoticeMessage(message));
	}

	public void logMessage(Message message) throws IOException, MessagingException
	{
		logMessage(getLog(), message);
	}
	
	public void logMessage(Log log, Message message)
		throws IOException, MessagingException
	{
		log.println("message content type is " + message.getContentType());
		String messageText = new BasicMessage(message).toString();
		String logMessage;
		if(messageText == null) {
			logMessage = "message is not parsable";
			log.println(logMessage);
			throw new MessagingException(logMessage);
		}
		else {
			logMessage = "message:\n" + messageText.trim();
			log.println(logMessage);
		}
	}

	/**
	 * Set up test environment.
	 *
	 * @exception Exception if an exception occurs
	 */
	protected void setUp()
		throws Exception
	{
		super.setUp();
		clearAllIncoming();
	}
	
	/**
	 * Directs loops the <code>content</code> through the
	 * <code>Session</code> representing the <code>OutgoingMailServer</code>
	 * and back through <code>IncomingMailServer</code>.
	 *
	 * @param expectedContent  the text content expected
	 * @return a <code>EmailMessage</code> loaded directly from the
	 * <code>IncomingMailServer</code>
	 * @exception Throwable if an exception occurs
	 */
	protected EmailMessage verifyMessageContent(String outHost, int outPort,
	                                            String inHost, int inPort,
	                                            String expectedContent)
	throws Throwable
	{
		return verifyMessageContent(outHost, outPort, inHost, inPort,
		                            testPop3ProxyUser2, "pass2",
		                            "Test User <test@solmevia.local>",
		                            "Test User2 <test2@solmevia.local>",
		                            expectedContent);
	}
	
	/**
	 * Directs loops the <code>content</code> through the
	 * <code>Session</code> representing the <code>OutgoingMailServer</code>
	 * and back through <code>IncomingMailServer</code>.
	 *
	 * @param expectedContent  the text content expected
	 * @param outHost          the mail server to send through
	 * @param inHost           the host to retrieve from
	 * @return a <code>EmailMessage</code> loaded directly from the
	 * <code>IncomingMailServer</code>
	 * @exception Throwable if an exception occurs
	 */
	protected EmailMessage verifyMessageContent(String outHost, int outPort,
	                                            String inHost, int inPort, String inUser,
	                                            String inPassword, String fromUser,
	                                            String toUser, String expectedContent)
	throws Throwable
	{
		EmailMessage inMessage = null;
		String params
		  = "outHost=" + outHost + ", outPort=" + outPort + ", inHost="
		    + inHost + ", inPort=" + inPort;
		getLog().println("looping back via " + params);
		setSession(outHost, outPort);
		try {
		  // Assemble a new message here to test message assembly.
			EmailMessage outMessage = new EmailMessage
			  (session, fromUser, toUser, Subject, "Automatically generated Tiger test");
			sendMessage(outMessage);
			waitForLoopback();
			inMessage = verifyMessageContent(inHost, inPort, inUser,
			                                   inPassword, expectedContent);
		}
		catch (Exception e) {
		  getLog().print(e);
		  throw e;
		}
		return inMessage;
	}

	/**
	 * Retrieves the first <code>EmailMessage</code> from
	 * the configured <code>IncomingSession</code> and checks that
	 * its content contains <code>expectedContent</code>.
	 *
	 * @param expectedContent  text expected in the message body
	 * @return a <code>EmailMessage</code> loaded directly from the
	 * <code>IncomingMailServer</code>
	 * @exception Throwable if an exception occurs
	 */
	protected EmailMessage verifyMessageContent(String inHost, int inPort,
	                                            String inUser, String inPassword,
	                                            String expectedContent)
	throws Throwable
	{
		EmailMessage message =
		  IncomingSession.receiveMessage(inHost, inPort, inUser,
	                                   inPassword);
		assertNotNoticeMessage(message);
		verifyMessageContent(message, expectedContent);
		return message;
	}
	
	protected void verifyMessageContent(Message message, String expectedContent)
		throws IOException, MessagingException
	{
		assertMessageTrue("Failed to get expected content: \""
				+ expectedContent + '"',
				messageContainsSubstring(message,
						expectedContent), message);
	}

	/**
	 * Tests that <code>unexpectedContent</code> is not contained
	 * in the body of <code>message</code>
	 *
	 * @param message  a <code>Message</code> value
	 * @param unexpectedContent  the text we do not want the
	 * <code>Message</code> to contain
	 * @exception IOException  see JavaMail API documentation
	 * @exception MessagingException  see JavaMail API documentation
	 */
	protected void testUnexpectedMessageContent(Message message,
	                                            String unexpectedContent)
	throws IOException, MessagingException
	{
		assertMessageFalse("Got unexpected content: \"" + unexpectedContent
		                   + '"',
		                   messageContainsSubstring
		                     (message,
		                      unexpectedContent), message);
	}
	
	protected void assertMessageTrue(String errorNotice, boolean condition, Message message)
		throws IOException, MessagingException
	{
    if(!condition) {
      getLog().println(errorNotice);
      logMessage(message);
      fail(errorNotice);
    }
	}
	
	protected void assertMessageFalse(String errorNotice, boolean condition, Message message)
		throws IOException, MessagingException
	{
		assertMessageTrue(errorNotice, !condition, message);
	}

	/**
	 * Tear down test environment.
	 *
	 * @exception Exception if an exception occurs
	 */
	protected void tearDown() throws Exception
	{
		super.tearDown();
		clearAllIncoming();
	}
	/**
	 * Returns <code>true</code> if <code>message</code>
	 * contains <code>substring</code> in its body.
	 *
	 * @param message  a <code>Message</code> value
	 * @param substring  a <code>String</code> value
	 * @return a <code>boolean</code> that tells if the
	 * <code>Message</code> contains the <code>String</code>
	 * @exception MessagingException if an error occurs
	 */
	private final boolean messageContainsSubstring(Message message,
			String substring)
	throws MessagingException, IOException
	{
		assertNotNull("null message", message);
		assertNotNull("null substring", substring);
		String text = EmailMessage.getText(message);
		assertNotNull("null message text", text);
		boolean found = false;
		if(Messages.mapLineEndings(text).indexOf
		   (Messages.mapLineEndings(substring)) >= 0) {
			found = true;
		}
		return found;
	}
	
	/** Default constructor. */
	public NetTest()
	{
	}

	/**
	 * Construct a test case with a given name.
	 * @param name name of the test case
	 */
	public NetTest(String name) {
		super(name);
	}

}
