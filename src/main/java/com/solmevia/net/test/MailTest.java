/*
 * Round-trip mail tests: each sends a message through an SMTP proxy and reads it back through a
 * POP3 proxy, then checks headers, body text and attachments. suite() first fills the shared
 * binaryTestData through init. It then adds the fixed tests and one testMessageFileLoopback
 * instance per data file, each instance carrying its own file in messageFile. Every test calls
 * setSession with the outgoing host and port before building with getSession, then keeps the
 * received copy in inMessage. The two message builders fix a part order that the verify methods
 * depend on: body text at index 0, text attachment at 1 and binary attachment at 2.
 */
package com.solmevia.net.test;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.BasicMessage;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.Messages;
import com.solmevia.net.MimeConstants;

import java.io.File;
import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
* Test sending and receiving mail messages.
*/
public class MailTest
extends NetTest
implements com.solmevia.net.Constants, MimeConstants
{

    private static final boolean RunAllTests = true;

    /**
    * Build the test suite.
    */
    public static Test suite()
    {
        // Must run before any test that builds or checks an attachment, because
        // getAttachmentTestMessage and verifyAttachmentContent both read binaryTestData.
        init();

        TestSuite suite = new TestSuite();

        suite.addTest(new MailTest("testLoopback"));
        suite.addTest(new MailTest("testLoopbackToSameUser"));
        suite.addTest(new MailTest("testMultipleRecipients"));
        suite.addTest(new MailTest("testMimeMultipartAlternative"));
        suite.addTest(new MailTest("testAttachment"));
        suite.addTest(new MailTest("testMixedCaseMIMEType"));
        // Data-file tests are added after the fixed tests; if no files are found, none are added.
        addMessageDataSetTests(suite);

        return addSetUpTearDowns(suite);
    }


    protected static final String Subject = "Tiger test message";
    /**
     * Length of the binary attachment; verifyAttachmentContent requires the received attachment to
     * have exactly this many bytes.
     */
    protected static final int BinaryTestDataSize = 20000;
    private static final int TestPasses = 1;

    /**
    * Test loopback of a simple message.
    */
    public void testLoopback() throws Throwable
    {
        // Uses the SMTP proxy as the outgoing side and the POP3 proxy as the incoming side, and
        // keeps the received copy in inMessage.
        inMessage = verifyMessageContent(
            getSMTPProxyHost(),
            getSMTPProxyPort(),
            getPOP3ProxyHost(),
            getPOP3ProxyPort(),
            "Automatically generated Tiger test");
    }


    public void testLoopbackToSameUser() throws Throwable
    {
        // Same loopback with sender and recipient the same mailbox, read from the
        // testPop3ProxyUser1 account with password "pass".
        inMessage = verifyMessageContent(
            getSMTPProxyHost(),
            getSMTPProxyPort(),
            getPOP3ProxyHost(),
            getPOP3ProxyPort(),
            testPop3ProxyUser1,
            "pass",
            "Test User <test@solmevia.local>",
            "Test User <test@solmevia.local>",
            "Automatically generated Tiger test");
    }

    /**
    * Test sending a message to multiple recipients.
    */
    public void testMultipleRecipients() throws Throwable
    {
        try {
            // Set first, because the EmailMessage built below takes its session from getSession.
            setSession(getSMTPProxyHost(), getSMTPProxyPort());

            InternetAddress fromAddress = new InternetAddress("Test User <test@solmevia.local>");
            InternetAddress[] toAddresses = new InternetAddress[] {
                new InternetAddress("Test User <test@solmevia.local>"),
                new InternetAddress("Test User2 <test2@solmevia.local>"),
            };
            EmailMessage outMessage = new EmailMessage(
                getSession(),
                fromAddress,
                toAddresses,
                "Tiger test message: test multiple recipients",
                "Automatically generated Tiger test");

            sendMessage(outMessage);
            // Waits before polling, so that both mailboxes are read only after the send has had
            // time to arrive.
            waitForLoopback();

            // Each recipient's copy is fetched from its own POP3 account and checked separately;
            // the second copy goes into inMessage2.
            inMessage = IncomingSession.receiveMessage(getPOP3ProxyHost(), getPOP3ProxyPort(), testPop3ProxyUser1, "pass");
            assertNotNoticeMessage(inMessage);
            verifyMessageContent(inMessage, "Automatically generated Tiger test");

            inMessage2 = IncomingSession.receiveMessage(getPOP3ProxyHost(), getPOP3ProxyPort(), testPop3ProxyUser2, "pass2");
            assertNotNoticeMessage(inMessage2);
            verifyMessageContent(inMessage2, "Automatically generated Tiger test");
        }
        catch (Exception e) {
            // Logged and then rethrown, so the test still fails but the log keeps the exception.
            log.print(e);
            throw e;
        }
    }


    /**
    * Test MIME containing multiple text alternatives.
    */
    public void testMimeMultipartAlternative() throws Throwable
    {
        try {
            setSession(getSMTPProxyHost(), getSMTPProxyPort());

            String subject = "Tiger test message: test mime multipart alternative";

            // Builds a two-part multipart/alternative body; only part 0 is checked after the round
            // trip.
            MimeMessage outMessage = getMimeMultipartAlternativeTestMessage(
                "Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>",
                subject);

		    log.println("outgoing message:\n"+outMessage.toString());

            // Received from account testPop3ProxyUser2, which matches the "To" address passed to
            // the builder.
            inMessage = loopbackMessage(
                getPOP3ProxyHost(),
                getPOP3ProxyPort(),
                testPop3ProxyUser2,
                "pass2",
                outMessage);

    		log.println("incoming message:\n"+inMessage.toString());

	   		checkExpectedMessage(
	   			inMessage,
                "Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>",
                subject);
            verifyMimeBodyContent(inMessage, "Automatically generated Tiger test");
        }
        catch (Exception e) {
            log.print(e);
            throw e;
        }
    }


    /**
    * Test MIME containing multiple text alternatives with a mixed-case MIME Type.
    */
    public void testMixedCaseMIMEType() throws Throwable
    {
        try {
            setSession(getSMTPProxyHost(), getSMTPProxyPort());

            String subject = "Tiger test message: test mixed case mime type";

            MimeMessage outMessage = getMimeMultipartAlternativeTestMessage(
                "Test User <test@mail.example>",
                "Test User2 <test2@mail.example>",
                subject);

            // set the content type with mixed case MIME Type
            outMessage.setContent("Automatically generated Tiger test", "tExT/PlAiN");

		    // The setContent call above replaces the two-part body from
		    // getMimeMultipartAlternativeTestMessage with one text body under the mixed-case type.
		    // The received copy must still come back as a String or a MimeMultipart for
		    // verifyMimeBodyContent to accept it.
		    log.println("outgoing message:\n"+outMessage.toString());

            inMessage = loopbackMessage(
                getPOP3ProxyHost(),
                getPOP3ProxyPort(),
                testPop3ProxyUser2,
                "pass2",
                outMessage);

    		log.println("incoming message:\n"+inMessage.toString());

	   		checkExpectedMessage(
	   			inMessage,
                "Test User <test@mail.example>",
                "Test User2 <test2@mail.example>",
                subject);
            verifyMimeBodyContent(inMessage, "Automatically generated Tiger test");
        }
        catch (Exception e) {
            log.print(e);
            throw e;
        }
    }


    public void testAttachment() throws Throwable
    {
        // Delegates to the parameterised version with both proxies and the testPop3ProxyUser2
        // account.
        testAttachment(
            getSMTPProxyHost(),
            getSMTPProxyPort(),
            getPOP3ProxyHost(),
            getPOP3ProxyPort(),
            testPop3ProxyUser2,
            "pass2");
    }


    /**
    * Number of test passes to do.
    */
    protected int getTestPasses()
    {
        return 1;
    }


    private static final LogFile log = new LogFile();
    private static byte[] binaryTestData;

    /**
    * Get the log.
    */
    protected static Log getLog() {
        // Returns the same static LogFile that the tests in this class write to.
        return log;
    }


    private static final void addMessageDataSetTests(TestSuite suite)
    {
        // setup the test environment
        MessageDataSet.setDataDir();

    	// add the tests
        File[] files = MessageDataSet.getTestMessages();
        // One test instance per file, all running testMessageFileLoopback; only messageFile and
        // the description, set to the file name, tell the instances apart in reports.
        for (int i = 0; i < files.length; i++) {
        	MailTest test = new MailTest("testMessageFileLoopback");
        	test.messageFile = files[i];
        	test.setDescription(files[i].getName());
            suite.addTest(test);
        }
    }


    private static final synchronized void init()
    {
        // Filled once: the null check and the synchronized method make repeated suite() calls
        // reuse the same array.
        if (binaryTestData == null) {
            final int MinByte = Byte.MIN_VALUE;
            final int MaxByte = Byte.MAX_VALUE;
            binaryTestData = new byte[BinaryTestDataSize];
            // Values cycle from -128 to 127, so every 256 bytes cover every byte value. For 20000
            // bytes that is 78 full cycles (19968 bytes) plus 32 more, running from -128 to -97.
            // Any transfer encoding that mangles a byte value is then caught by the byte-by-byte
            // comparison.
            int value = MinByte;
            for (int i = 0; i < BinaryTestDataSize; i++) {
                binaryTestData[i] = (byte)value;
                value++;
                // Wraps back to -128 after 127, keeping value within byte range so the cast above
                // is exact.
                if (value > MaxByte) value = MinByte;
            }
        }
    }


    /**
    * Send and receive a loopback copy of a message loaded from a file.
    */
    public void testMessageFileLoopback() throws Throwable
    {
        try {
            log.println("testing message from file: "+messageFile);

	        // load the raw incoming message
            EmailMessage rawMessage = MessageDataSet.getMessageFromFile(messageFile);

            // copy the message and overwrite the from and to addresses
            setSession(getSMTPProxyHost(), getSMTPProxyPort());
            EmailMessage outMessage = new EmailMessage(getSession());
            // Headers are cleared before copying, so only the file's headers end up on the new
            // message; From and To are then overwritten below.
            BasicMessage.removeAllHeaders(outMessage);
            BasicMessage.copyHeaders(rawMessage, outMessage);
            // Content and type are copied together, and the assertion confirms the content type
            // survived setContent unchanged.
            outMessage.setContent(rawMessage.getContent(), rawMessage.getContentType());
            assertTrue("Could not set content type", outMessage.getContentType().equals(rawMessage.getContentType()));
            InternetAddress fromAddress = new InternetAddress("Test User <test@mail.example>");
            InternetAddress[] toAddresses = new InternetAddress[] {
                new InternetAddress("Test User2 <test2@mail.example>"),
            };
            // Set after the header copy, so the addresses in the data file do not decide where the
            // message is delivered.
            outMessage.setFrom(fromAddress);
            outMessage.setRecipients(Message.RecipientType.TO, toAddresses);

            // loopback the message through the server
            inMessage = loopbackMessage(
                getPOP3ProxyHost(),
                getPOP3ProxyPort(),
                testPop3ProxyUser2,
                "pass2",
                outMessage);

            // Only checks that the reply is not a notice message; the body is not compared with
            // the file.
            assertNotNoticeMessage(inMessage);
        }
        catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    protected MimeMessage getAttachmentTestMessage(
        Session session,
        String from,
        String to,
        String subject)
            throws IOException, MessagingException
    {
        EmailMessage outMessage = new EmailMessage(session, from, to, subject);

    	// add a text attachment
        MimeMultipart outParts = new MimeMultipart();
        // The order of addBodyPart calls fixes the indexes: body 0, text attachment 1, binary
        // attachment 2. These must match TextAttachmentPartIndex and BinaryAttachmentPartIndex.
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setContent("Automatically generated Tiger test", "text/plain");
        outParts.addBodyPart(bodyPart);
        MimeBodyPart textAttachmentPart = new MimeBodyPart();
        textAttachmentPart.setContent("Automatically generated Tiger test as an attachment", "text/plain");
        // This name must equal TextAttachmentFilename, which verifyAttachmentContent compares
        // exactly.
        textAttachmentPart.setFileName("TextAttachment.txt");
        outParts.addBodyPart(textAttachmentPart);

        // add a binary attachment
        MimeBodyPart binaryAttachmentPart = new MimeBodyPart();
        // Uses the shared pattern from init, the same array the received bytes are later compared
        // against.
        binaryAttachmentPart.setContent(binaryTestData, "application/octet-stream");
        // This name must equal BinaryAttachmentFilename for the received message to pass.
        binaryAttachmentPart.setFileName("BinaryAttachment.txt");
        outParts.addBodyPart(binaryAttachmentPart);

        outMessage.setContent(outParts);
        // Updates the headers to match the multipart content before the message is checked and
        // sent.
        outMessage.saveChanges();

    	return outMessage;
    }


    protected MimeMessage getMimeMultipartAlternativeTestMessage(String from, String to, String subject)
            throws IOException, MessagingException
    {
        EmailMessage outMessage = new EmailMessage(getSession(), from, to, subject);

        // The "alternative" subtype marks both parts as renderings of the same content;
        // verifyMimeBodyContent reads only the first.
        MimeMultipart outParts = new MimeMultipart("alternative");
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setContent("Automatically generated Tiger test", "text/plain");
        outParts.addBodyPart(bodyPart);
        MimeBodyPart textPart2 = new MimeBodyPart();
        textPart2.setContent("Automatically generated Tiger test for part 2", "text/plain");
        outParts.addBodyPart(textPart2);

        outMessage.setContent(outParts);
        outMessage.saveChanges();

    	return outMessage;
    }


    protected void testAttachment(String outgoingHost, int outgoingPort, String incomingHost, int incomingPort, String incomingUsername, String incomingPassword)
            throws Throwable
    {
    	// make sure that log entries are not truncated
        final int BigEntryLength = 10000;
        int oldMaxEntryLength = log.getMaxEntryLength();
        // Raised so the whole message, including the 20000-byte attachment, is logged without
        // truncation; the finally block restores the old limit even when the test fails.
        log.setMaxEntryLength(BigEntryLength);

        try {
            setSession(outgoingHost, outgoingPort);

            String subject = "Tiger test message: test attachment";

            MimeMessage outMessage = getAttachmentTestMessage(
                getSession(),
                "Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>",
                subject);

   	        // The outgoing message is verified before sending, so a failure here points at message
   	        // building rather than at the round trip.
   	        checkExpectedMessage(
   		        outMessage,
                "Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>",
                subject);
            verifyMimeBodyContent(outMessage, "Automatically generated Tiger test");
            verifyAttachmentContent(outMessage);

		    log.println("outgoing message:\n"+outMessage.toString());

            inMessage = loopbackMessage(
                incomingHost,
                incomingPort,
                incomingUsername,
                incomingPassword,
                outMessage);

		    log.println("incoming message:\n"+inMessage.toString());

   	        checkExpectedMessage(
   		        inMessage,
                "Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>",
                subject);
            verifyMimeBodyContent(inMessage, "Automatically generated Tiger test");
            verifyAttachmentContent(inMessage);
        }
        catch (Exception e) {
            log.print(e);
            throw e;
        }
        finally {
            log.setMaxEntryLength(oldMaxEntryLength);
        }
    }


    protected void verifyMimeBodyContent(Message message, String expectedContent)
            throws IOException, MessagingException
    {
        // Only part 0 is examined; in messages from this class's builders that is the plain body.
        final int BodyPartIndex = 0;

        String text = null;

    	// get the content
        Object content = message.getContent();

        if (content instanceof MimeMultipart) {
        	// get the body part to check
        	MimeMultipart parts = (MimeMultipart)content;
            Part bodyPart = parts.getBodyPart(BodyPartIndex);

            // A first part whose content is not a String fails here with a ClassCastException
            // rather than an assertion.
            text = (String)bodyPart.getContent();

            if (text == null) {
                fail("content is null");
            }
            else {
        	    // verify that the expected message is contained in the content
        	    int location = Messages.mapLineEndings(text).indexOf(Messages.mapLineEndings(expectedContent));
        	    assertTrue("Failed to get expected content in body text: \""+expectedContent+"\"", location >= 0);
            }
        }
        else if (content instanceof String) {
    	    // verify the entire message content
		    verifyMessageContent(message, expectedContent);
        }
        else {
            fail("expected content type to be String or MimeMultipart, but is "+content.getClass().getName());
        }
    }


    protected void verifyAttachmentContent(Message message)
            throws IOException, MessagingException
    {
    	// verify that we have an attachment (the message is a MimeMultipart)
		Object inContent = message.getContent();
		assertTrue(
		        "Expected MimeMultipart content, got "+inContent.getClass().getName(),
		        inContent instanceof MimeMultipart);

		MimeMultipart parts = (MimeMultipart)inContent;

		// check the text attachment
        Part textAttachmentPart = parts.getBodyPart(TextAttachmentPartIndex);
		// Containment check, so the longer attachment text ("... as an attachment") passes against
		// the shorter expected phrase.
		String textAttachmentContent = (String)textAttachmentPart.getContent();
		boolean found = false;
		if (textAttachmentContent.indexOf("Automatically generated Tiger test") >= 0) found = true;
		assertTrue("Failed to get expected content in text attachment: \"Automatically generated Tiger test\"", found);
        String textAttachmentFilename = textAttachmentPart.getFileName();
	    // The filename must match exactly, including case.
	    assertTrue("Failed to get expected text attachment filename: \""+TextAttachmentFilename+"\"", TextAttachmentFilename.equals(textAttachmentFilename));

        // check the binary attachment
        Part binaryAttachmentPart = parts.getBodyPart(BinaryAttachmentPartIndex);
        Object rawContent = binaryAttachmentPart.getContent();
        // The binary part must come back as a byte[]; any other content type fails here before the
        // length is read.
        assertTrue(
            "Expected byte[] content type, got "+rawContent.getClass().getName(),
            rawContent instanceof byte[]);

        byte[] binaryAttachmentContent = (byte[])rawContent;

        String failureMessage =
            "Expected content length in binary attachment of "+BinaryTestDataSize+
            " but got "+binaryAttachmentContent.length;
	    // The length is checked before the loop, so the comparison below cannot index past the end
	    // of the received array.
	    assertTrue(failureMessage, binaryAttachmentContent.length == BinaryTestDataSize);

        // compare the binary content byte by byte
        boolean binaryEqual = true;
        // Stops at the first differing byte; binaryEqual stays true only if all 20000 bytes match.
        for (int i = 0; binaryEqual && i < binaryTestData.length; i++) {
            binaryEqual = (binaryAttachmentContent[i] == binaryTestData[i]);
        }
	    assertTrue("Failed to get expected content in binary attachment", binaryEqual);
        String binaryAttachmentFilename = binaryAttachmentPart.getFileName();
	    assertTrue("Failed to get expected binary attachment filename: \""+BinaryAttachmentFilename+"\"", BinaryAttachmentFilename.equals(binaryAttachmentFilename));
    }


    //__ objects __

    protected final int TextAttachmentPartIndex = 1;
    protected final String TextAttachmentFilename = "TextAttachment.txt";
    protected final String TextTestData = "Automatically generated Tiger test as an attachment";
    /**
     * Part indexes and filenames here must agree with the part order and setFileName calls in
     * getAttachmentTestMessage.
     */
    protected final int BinaryAttachmentPartIndex = 2;
    protected final String BinaryAttachmentFilename = "BinaryAttachment.txt";

    /**
     * Received copy set by each loopback test; inMessage2 is set only by testMultipleRecipients,
     * for the second recipient.
     */
    protected EmailMessage inMessage;
    protected EmailMessage inMessage2;
    /**
     * Set only on instances created by addMessageDataSetTests and stays null on every other
     * instance.
     */
    protected File messageFile;
    protected String charset;
    protected String encoding;


    /**
    * Construct the test with the given name.
    */
    public MailTest(String name) {
        // The name selects the test method; testMessageFileLoopback instances also need
        // messageFile set after construction.
        super(name);
    }

}
