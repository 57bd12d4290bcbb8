/*
 * Load tests that push mail through the SMTP proxy and read it back through the POP3 proxy.
 * testBigMessage sends one body of about a megabyte, then checks the sender, recipient, subject,
 * String content, the generated line and the decrypted-message tagline. testManyMessages repeats a
 * full round trip 1000 times using a base-class helper. The constructor copies the tagline from
 * DecryptingMessageFilter, so each test instance has it before any test runs.
 */
package com.solmevia.net.test;

import com.solmevia.envelopes.server.DecryptingMessageFilter;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.MimeConstants;

import junit.framework.Test;
import junit.framework.TestSuite;

public class StressTest extends NetTest
    implements com.solmevia.net.Constants, MimeConstants
{
    /**
     * Always true here, so suite() adds testManyMessages after testBigMessage.
     */
    private static final boolean RunAllTests = true;

    private static final String Subject = "Tiger stress test message";

    
    private static final LogFile log = new LogFile();
    
    /**
     * Filled by initTagline in the constructor, and searched for in every received body.
     */
    private String DecryptedMessageTagline;


    public static Test suite () {
        TestSuite suite = new TestSuite();

        suite.addTest(new StressTest("testBigMessage"));

        if (RunAllTests) {
            suite.addTest(new StressTest("testManyMessages"));
        }

        return addSetUpTearDowns(suite);
    }
    
    protected static Log getLog () {
        return log;
    }


    public void testBigMessage () throws Throwable {
        final int Meg = 1048576;
        // With Size 1048576 and 35-character lines, the loop stops at the first length not below
        // Size: 29960 lines, or 1048600 characters.
        final int Size = Meg * 1;
        log.println("Strings logged in this method are only partial.");
        
        try {
            setSession(getSMTPProxyHost(), getSMTPProxyPort());
            EmailMessage outMessage = new EmailMessage(getSession(),
                "Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>", Subject);
            StringBuffer body = new StringBuffer();
            
            while(body.length() < Size) {
                String line = "Automatically generated Tiger test\n";
                body.append(line);
            }
            
            outMessage.setText(body.toString());
            // Drops the only reference to the megabyte buffer once its text is in the message.
            body = new StringBuffer();
            // Runs after setText and before sendMessage, so the sent message reflects the new
            // body.
            outMessage.saveChanges();
            sendMessage(outMessage);
            waitForLoopback();
                
            // Reads as testPop3ProxyUser2 with pass2, the mailbox of the To address used above.
            EmailMessage message = IncomingSession.receiveMessage(
                getPOP3ProxyHost(), getPOP3ProxyPort(), testPop3ProxyUser2,
                "pass2");
            checkExpectedMessage(message, "Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>", Subject);
            EmailMessage inMessage = new EmailMessage(message);
            Object inContent = inMessage.getContent();
            
            // The failure message names the actual content class, for example a multipart type, to
            // help diagnose a wrong decode.
            assertTrue(
                "expected String, got " +
                    inContent.getClass().getName(),
                inContent instanceof String);
            
            verifyMessageContent(inMessage, "Automatically generated Tiger test");
            // The decrypted tagline must appear in the body in addition to the generated text.
            verifyMessageContent(inMessage, DecryptedMessageTagline);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }


    public void testManyMessages () throws Throwable {        
        final int MaxMessages = 1000;
        
        for (int i=1; i <= MaxMessages; ++i) {
            // Each pass sends through the SMTP proxy, receives through the POP3 proxy and checks
            // for the tagline; the returned message is then checked for the generated text as
            // well.
            EmailMessage message = verifyMessageContent(getSMTPProxyHost(),
                    getSMTPProxyPort(), getPOP3ProxyHost(), getPOP3ProxyPort(),
                    DecryptedMessageTagline);
                verifyMessageContent(message, "Automatically generated Tiger test");
            log.println("Finshed message " + i + " of " + MaxMessages);
        }
    }


    /**
     * Copies the static tagline into the instance field; the constructor calls this.
     */
    private final void initTagline () {
        DecryptedMessageTagline =
            DecryptingMessageFilter.DecryptedMessageTagline;
    }
    
    
    public StressTest (String name) {
        super(name);
        initTagline();
    }
}
