/*
 * JUnit tests for mail handling through local proxies, checking delivery and content end to end.
 * suite() picks the tests, two of them gated by RunAllTests, and wraps the result with
 * addSetUpTearDowns from the base class. testProxyBypass sends through the remote SMTP host and
 * reads from the remote POP3 host, while testProxy sends through the SMTP proxy and reads through
 * the POP3 proxy. testIMAPProxy checks the IMAP proxy's greeting, and testNoticeException checks
 * that notice files appear and are later removed. All output goes to one static log.
 */
package com.solmevia.net.test;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.IMAPProxy;
import com.solmevia.net.MessageDirectories;
import com.solmevia.net.Notices;
import com.solmevia.net.Plug;
import com.solmevia.util.Localize;

import java.io.File;
import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

import junit.framework.Test;
import junit.framework.TestSuite;

public class ProxyTest extends NetTest implements com.solmevia.net.Constants {
    /**
     * Constant true, so suite() always adds testProxyBypass and testNoticeException; if it were
     * false, only testProxy and testIMAPProxy would run.
     */
    private static final boolean RunAllTests = true;
    /**
     * Shared by both halves of testProxy: the send loop makes subjects "... test proxy 1" and "...
     * test proxy 2", and readExpectedMail fails unless the POP3 count is exactly 2.
     */
    private static final int TestMessageCount = 2;
    private static final String MessageSeparator =
        "==============================================================";
    
    private static final String From = "Test User <test@mail.example>";
    private static final String To = "Test User2 <test2@mail.example>";
    /**
     * One static log, used by the test methods, by getLog and by the anonymous Plug in
     * testIMAPProxy.
     */
    private static final Log log = new LogFile();
    
    public static Test suite() {
        TestSuite suite = new TestSuite();
        
        if (RunAllTests) {
            suite.addTest(new ProxyTest("testProxyBypass"));
        }
        
        suite.addTest(new ProxyTest("testProxy"));
        suite.addTest(new ProxyTest("testIMAPProxy"));

        if (RunAllTests) {
            suite.addTest(new ProxyTest("testNoticeException"));
        }
        
        return addSetUpTearDowns(suite);
    }

    public void testProxyBypass ()
        throws Throwable
    {
        try {
            // The check looks for the localized TigerPrefix string plus one trailing space;
            // indexOf returning a negative value means the body lacks it.
            String TigerPrefix =
                Localize.strings().getString("TigerPrefix") + ' ';
            // Sends to the remote SMTP host and port rather than the proxy, and then reads back
            // from the remote POP3 host as test2/pass2.
            setSession(getSMTPRemoteHost(), getSMTPRemotePort());
            EmailMessage outMessage = new EmailMessage(getSession(), From, To,
                "Tiger mail test message: test proxy bypass",
                "Automatically generated Tiger test");
            Message inMessage = loopbackMessage(getPOP3RemoteHost(),
                getPOP3RemotePort(), "test2", "pass2", outMessage);
            // Assumes a plain-text body; non-String content gives a ClassCastException, which the
            // catch below logs and rethrows.
            String inBodyText = (String) inMessage.getContent();
            assertMessageTrue(
                "Got unexpected tagline in message: " + TigerPrefix, 
                inBodyText.indexOf(TigerPrefix) < 0,
                inMessage);
        } catch (Exception e) {
            // Logs the exception, then rethrows it so JUnit still records the failure.
            log.print(e);
            throw e;
        }
    }
    
    public void testProxy ()
        throws Throwable
    {
        // One proxy session is set before the loop, so every message in this test goes through the
        // SMTP proxy.
        setSession(getSMTPProxyHost(), getSMTPProxyPort());
        
        try {
            for (int i=1; i <= TestMessageCount; ++i) {
                sendMessage(From, To, "Tiger mail test message: test proxy "
                    + i, "Automatically generated Tiger test");
            }
        } catch (MessagingException mex) {
            log.print(mex);
            throw mex;
        }
    
        // Reading starts only after waitForLoopback returns, keeping sending and retrieval as
        // separate phases.
        waitForLoopback();
        
        try {
            readExpectedMail();
        } catch (MessagingException mex) {
            log.print(mex);
            throw mex;
        }
    }
    
    public void testIMAPProxy ()
        throws Throwable
    {
        // The anonymous Plug only supplies getLog, which routes the socket's logging to this
        // class's log.
        Plug plug = new Plug() {
            protected final Log getLog () {
                return log;
            }
        };
        
        IMAPProxy imapProxy = getTestMailServer().getIMAPProxy();
        
        // Reads a single greeting line and closes the socket before any assertion, so a failed
        // assertion does not leave the connection open.
        plug.open(imapProxy.getHost(), imapProxy.getPort());
        String response = plug.readLine();
        plug.close();
        
        // The three assertions narrow step by step: a line must arrive, then start with "* OK",
        // then equal the full greeting exactly.
        assertNotNull("No greeting from IMAP proxy", response);
        assertTrue("Bad greeting from IMAP proxy", response.startsWith("* OK"));
        assertTrue("Not expected IMAP proxy",
            response.equals("* OK IMAP4 server ready"));
    }
    
    public void testNoticeException ()
        throws Throwable
    {
        // Milliseconds to wait before checking that the notice file was removed, here ten seconds.
        final int TimeToDeleteFiles = 10000;
        
        try {
            String noticesDirName =
                MessageDirectories.getNoticesDirectory();
            File noticesDir = new File(noticesDirName);
            // Precondition: the notices directory must already be empty, or the later count checks
            // would prove nothing.
            assertTrue("There are already notice message files",
                noticesDir.listFiles().length <= 0);
                
            Notices.testNoticeException();
            
            assertTrue("Did not create a notice message file",
                noticesDir.listFiles().length > 0);

            // The notice is read through the POP3 proxy with the default proxy user and must
            // contain the test exception text.
            Message inMessage =
                IncomingSession.receiveMessage(getPOP3ProxyHost(),
                    getPOP3ProxyPort(), getDefaultPOP3ProxyUser(),
                    getDefaultPOP3Password());
                    
            verifyMessageContent(inMessage, "Ignore this test exception");
            
            // A fixed sleep instead of polling, so the file must be gone within these ten seconds.
            Thread.sleep(TimeToDeleteFiles);
            
            assertTrue("Did not delete the notice message file",
                noticesDir.listFiles().length <= 0);
        } catch (MessagingException mex) {
            log.print(mex);
            throw mex;
        }
    }
    
    /**
     * Logs the message and a separator, then accepts it only if the content is a String and either
     * the subject ends with SessionSummarySubject or the trimmed body starts with the generated
     * text; any other content fails the test.
     */
    public void logStandardMessage (Message message)
        throws IOException, MessagingException
    {
        logMessage(message);
        log.println(MessageSeparator);
        
        if (message.getContent() instanceof String) {
            String content = (String) message.getContent();
            content = content.trim();
            
            if (!message.getSubject().endsWith(SessionSummarySubject) && 
                !content.startsWith("Automatically generated Tiger test"))
            {
                String reason =
                    "Expected subject '" + SessionSummarySubject +
                    "' or body text 'Automatically generated Tiger test'";
                log.println(reason);
                fail(reason);
            }
        } else {
            String reason = "Unexpected message";
            log.println(reason);
            fail(reason);
        }
    }
    
    protected static Log getLog () {
        return log;
    }
    
    /**
     * Opens one POP3 proxy session and logs and checks each message in order, including that none
     * is a notice message. The count is compared only after the loop, so every message is logged
     * even when the count is wrong. The finally block closes the session quietly.
     */
    private final void readExpectedMail ()
        throws Exception
    {
        final int ExpectedMessageCount = TestMessageCount;
        IncomingSession inSession = new IncomingSession(getPOP3ProxyHost(),
            getPOP3ProxyPort(), getDefaultPOP3ProxyUser(),
            getDefaultPOP3Password());
            
        try {
            inSession.open();
            int count = inSession.getMessageCount();
            String countString = String.valueOf(count);
            String response = countString + " new messages";
            log.println(response);
            
            // POP3 message numbers start at 1, so the loop runs from 1 to count inclusive.
            for (int n = 1; n <= count; ++n) {
                Message message = inSession.receiveMessage(n);
                logStandardMessage(message);
                assertNotNoticeMessage(message);
            }
            
            // For example, 3 messages would fail with "Expected 2 messages, but there are 3."
            if (count != ExpectedMessageCount) {
                String reason =
                    "Expected " + ExpectedMessageCount + " messages, but there "
                    + "are " + count + '.';
                log.println(reason);
                fail(reason);
            }
        } finally {
            inSession.closeQuietly();
        }
    }

    public ProxyTest (String name) {
        super(name);
    }
}
