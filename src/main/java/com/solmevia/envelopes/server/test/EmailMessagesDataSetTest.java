/*
 * Builds one testDecryptMessage case for each file in the message data set. Each case checks that
 * a message which looks PGP-encrypted no longer looks so after a DecryptingMessageFilter, built
 * from the Envelopes options, has processed it. Files that do not look like PGP are only logged,
 * and the test passes. The filter is run through an anonymous MessagingProxy whose getInstance
 * returns itself and whose run does nothing, so only its filterMessage path is used.
 */
package com.solmevia.envelopes.server.test;

import com.solmevia.envelopes.server.DecryptingMessageFilter;
import com.solmevia.envelopes.server.Options;
import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.MessagingProxy;
import com.solmevia.net.Service;
import com.solmevia.net.test.MessageDataSet;

import java.io.File;
import java.io.FileInputStream;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Test that the messages in the test data set can be decrypted.
 */
public class EmailMessagesDataSetTest extends com.solmevia.net.test.EmailMessagesDataSetTest {

    private static final LogFile log = new LogFile();

    public static Test suite() {
        TestSuite suite = new TestSuite();
        // The data directory is set before testMessagesPresent and getTestMessages are asked about
        // it.
        MessageDataSet.setDataDir();
        if (MessageDataSet.testMessagesPresent()) {
        	// getTestMessages is called twice, once for this count and once for the loop.
        	log.println("testing " + MessageDataSet.getTestMessages().length + " messages");
            File[] files = MessageDataSet.getTestMessages();
            for (int i = 0; i < files.length; i++) {
                // Each test instance receives its own file through the inherited messageFile
                // field, set in addTest.
                addTest(suite, "testDecryptMessage", files[i]);
            }
        } else {
        	log.println("No message files to test");
        }
        // When no files are found, the suite is still wrapped and returned, but it holds no tests.
        return addSetUpTearDowns(suite);
    }
    
    /**
     * Test that each message file is decrypted by the suite of CryptoServices.
     */
    public void testDecryptMessage() {
        MessagingProxy proxy = new MessagingProxy() {
            public final synchronized Service getInstance() {
                return this;
            }
            public final void run() {
            }
        };
        // use a DecryptMessageFilter
        // like one that might be in an Envelopes server
        // with all of its crypto services
        DecryptingMessageFilter decryptFilter =
                new DecryptingMessageFilter(Options.getEnvelopesOptions());
        proxy.addFilter(decryptFilter);
        // Try-with-resources closes the stream on every path, including when parsing or filtering
        // throws.
        try (FileInputStream messageStream = new FileInputStream(messageFile)) {
            EmailMessage inMessage = new EmailMessage(messageStream);
            if (inMessage.isProbablyPGP()) {
                EmailMessage outMessage = proxy.filterMessage(inMessage);
                assertFalse(
                        "unable to decryptMessage: " + messageFile.getName(),
                        outMessage.isProbablyPGP());
            } else {
            	log.println("not pgp encrypted: " + messageFile.getName());
            }
        } catch (Exception e) {
        	log.println("exception decrypting message " +
                    messageFile.getName() + ": " + e.toString());
        	log.print(e);
            fail(e.toString());
        }
    }

    private static final void addTest(TestSuite suite,
                                      String testMethod,
                                      File messageFile) {
        EmailMessagesDataSetTest test = new EmailMessagesDataSetTest(testMethod);
        test.messageFile = messageFile;
        suite.addTest(test);
    }

    protected void logException(File messageFile, Throwable t) {
    	log.println("failed test message file: " + messageFile.getName());
        log.print(t);
    }

    public EmailMessagesDataSetTest(String name) {
        super(name);
    }
}
