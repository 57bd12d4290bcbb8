/*
 * Runs end-to-end mail tests against an encrypting mail proxy. Messages are sent either through
 * the SMTP proxy or straight to the remote SMTP host, and read back either through the POP3 proxy
 * or straight from the remote POP3 host, so each side of the proxy can be checked alone. suite()
 * picks test methods by name and adds the key-exchange, crypto-service-exchange, locale-dependent
 * and message-file tests only under the conditions it checks, then wraps the result with the
 * inherited set-up and tear-down support. The tests share global state:
 * Main.getEnvelopesOptions(), the active crypto service list and the test keyrings handled by
 * Keys. Tests that change this state restore it in a finally block, and setUp checks the test keys
 * again before every test. Tests that delegate to a superclass test then inspect the inherited
 * inMessage fields for expected taglines and for headers that checkStandardErrors treats as
 * errors.
 */
package com.solmevia.envelopes.server.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.crypto.key.test.TestKeys;
import com.solmevia.envelopes.io.CryptoPersona;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.server.Correspondent;
import com.solmevia.envelopes.server.CryptoMessage;
import com.solmevia.envelopes.server.CryptoMessageFilter;
import com.solmevia.envelopes.server.Main;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.BasicMessage;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.Messages;
import com.solmevia.net.test.IncomingSession;
import com.solmevia.net.test.MailTest;
import com.solmevia.net.test.MessageDataSet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Extends MailTest with proxy-specific checks and implements both Constants interfaces, so their
 * tagline and header names, such as DecryptedMessageTagline and SeriousErrorPrefix, can be used
 * unqualified.
 */
public class CryptoMailTest extends MailTest
        implements Constants, com.solmevia.envelopes.server.Constants {

    /**
     * Compile-time switch read only in suite(); when false, the key-exchange,
     * crypto-service-exchange, no-public-key and message-file tests are left out and the rest
     * still run.
     */
    private static final boolean RunAllTests = true;
    private static final boolean Debugging = true;
    /**
     * Handed to the superclass through getTestPasses.
     */
    private static final int TestPasses = 1;
    /**
     * One log shared by all instances and static helpers; exceptions caught in the tests are
     * printed here before being rethrown, and getLog returns it.
     */
    private static final LogFile log = new LogFile();

    /**
     * Wraps a plain javax.mail Message in an EmailMessage so the header checks below work on a
     * single type.
     */
    public static void checkStandardErrors(Message message) throws Throwable {
        CryptoMailTest.checkStandardErrors(new EmailMessage(message));
    }

    /**
     * Fails when any of three error markers is present: the SeriousErrorPrefix header, the
     * UnexpectedEvent header, or a public-key header whose name ends with the default crypto
     * service name. The third name is built at run time, so for a default service named svc the
     * forbidden header is X-OpenPGP-PublicKey-svc; the plain X-OpenPGP-PublicKey header that the
     * key-exchange tests expect has a different name and is not matched.
     */
    public static void checkStandardErrors(EmailMessage message) throws Throwable {
        checkUnexpectedHeader(message, SeriousErrorPrefix, "got serious error; see message taglines");
        checkUnexpectedHeader(message, UnexpectedEvent, "got unknown error");
        String BadDefaultPubkeyHeader = new StringBuffer(
                "X-OpenPGP-PublicKey-").append(
                CryptoServiceFactory.getDefaultCryptoServiceName()).toString();
        checkUnexpectedHeader(message, BadDefaultPubkeyHeader, new StringBuffer(
                "header ").append(BadDefaultPubkeyHeader).append("should be X-OpenPGP-PublicKey")
                .toString());
    }

    /**
     * Null arguments fail at once with an assertion that names the argument. The header is read
     * through BasicMessage.getMultientryHeader, and any non-null value fails with errorMsg, so
     * only an absent header passes.
     */
    public static void checkUnexpectedHeader(EmailMessage message, String badHeader,
            String errorMsg) throws Throwable {
        assertNotNull("message is null", message);
        assertNotNull("badHeader is null", badHeader);
        assertNotNull("errorMsg is null", errorMsg);
        String badHeaderValue = null;
        try {
            BasicMessage basicMessage = new BasicMessage(message);
            badHeaderValue = basicMessage.getMultientryHeader(badHeader);
        } catch (Exception e) {
            // Logged before rethrowing so the cause appears in the test log as well as in the
            // JUnit result.
            log.print(e);
            throw e;
        }
        assertNull(errorMsg, badHeaderValue);
    }

    /**
     * JUnit runs the tests in the order they are added, so testUsers and testActiveCryptoServices
     * check the configuration before any mail is sent.
     */
    public static Test suite() {
        TestSuite suite = new TestSuite();
        suite.addTest(new CryptoMailTest("testUsers"));
        suite.addTest(new CryptoMailTest("testActiveCryptoServices"));
        suite.addTest(new CryptoMailTest("testLoopback"));
        suite.addTest(new CryptoMailTest("testLoopbackToSameUser"));
        suite.addTest(new CryptoMailTest("testNoProxyOutgoing"));
        suite.addTest(new CryptoMailTest("testNoProxyIncoming"));
        suite.addTest(new CryptoMailTest("testNoProxyIncomingMime"));
        if (RunAllTests) addKeyExchangeTests(suite);
        if (RunAllTests) suite.addTest(new CryptoMailTest("testCryptoServiceExchange"));
        // Only the language codes are compared, so any English variant, such as en_US or en_GB,
        // enables the tests below.
        String language = Locale.getDefault().getLanguage();
        String english = Locale.ENGLISH.getLanguage();
        if (language.equals(english)) {
            // these tests fail for non-English locales because they
            // depend on particular text in the bodies of the messages
            if (RunAllTests) suite.addTest(new CryptoMailTest("testNoPublicKeyForRecipient"));
        }
        suite.addTest(new CryptoMailTest("testMultipleRecipients"));
        suite.addTest(new CryptoMailTest("testMultipleRecipientsUnencrypted"));
        suite.addTest(new CryptoMailTest("testMultipleRecipientsBothEncryptedAndUnencrypted"));
        suite.addTest(new CryptoMailTest("testMimeMultipartAlternative"));
        suite.addTest(new CryptoMailTest("testAttachment"));
        suite.addTest(new CryptoMailTest("testAttachmentNoProxyIncoming"));
        suite.addTest(new CryptoMailTest("testAttachmentNoProxyOutgoing"));
        if (RunAllTests) addMessageDataSetTests(suite);
        // The assembled suite goes through the inherited addSetUpTearDowns, and JUnit runs what
        // that returns rather than the bare suite.
        return addSetUpTearDowns(suite);
    }

    protected static Log getLog() {
        return log;
    }
    /**
     * The five single-key tests are skipped when Keys.isCryptoPGP reports that the default key
     * service is PGP. The two multiple-key tests are added on their own condition, only when
     * multiple encryption is active. A CryptoException raised anywhere in the block is logged to
     * both logs and swallowed, so the suite is still built, just without the tests not yet added.
     */
    private static final void addKeyExchangeTests(TestSuite suite) {
        try {
            KeyService defaultKeyService = (KeyService) KeyServiceFactory.getDefaultService();
            if (Keys.isCryptoPGP(defaultKeyService)) {
                log.println("KeyExchange and KeyExchangeMimeMultipartAlternative not tested" +
                        " because pgp is the default key service" +
                        " and it can only create keys interactively");
            } else {
                suite.addTest(new CryptoMailTest("testKeyExchangeEnabled"));
                suite.addTest(new CryptoMailTest("testKeyExchange"));
                suite.addTest(new CryptoMailTest("testKeyExchangeMimeMultipartAlternative"));
                suite.addTest(new CryptoMailTest("testDuplicateKey"));
                suite.addTest(new CryptoMailTest("testReplacementKey"));
            }
            if (CryptoMessageFilter.isMultipleEncryptionActive()) {
                suite.addTest(new CryptoMailTest("testMultipleKeyExchangeEncrypted"));
                suite.addTest(new CryptoMailTest("testMultipleKeyExchangeUnencrypted"));
            } else {
                log.println("MultipleKeyExchange not tested" +
                        " because multiple encryption is not active");
            }
        } catch (CryptoException ce) {
            log.print(ce);
            ExceptionLog.getLog().print(ce);
        }
    }

    /**
     * Adds one testMessageFileLoopback instance per file. Each instance gets its own messageFile,
     * and its description is set to the file name, so the results for different files can be told
     * apart. setDataDir runs before getTestMessages lists the files.
     */
    private static final void addMessageDataSetTests(TestSuite suite) {
        MessageDataSet.setDataDir();
        File[] files = MessageDataSet.getTestMessages();
        for (int i = 0; i < files.length; ++i) {
            CryptoMailTest test = new CryptoMailTest("testMessageFileLoopback");
            test.messageFile = files[i];
            test.setDescription(files[i].getName());
            suite.addTest(test);
        }
    }

    // a very simple test to verify that active crypto services are properly set
    public void testActiveCryptoServices() throws Throwable {
        // A null list and an empty list both count as having no active services and fail the
        // assertion.
        List activeCryptoServices = getCryptoServices().getActiveNames();
        boolean hasActiveServices = false;
        if ((activeCryptoServices != null) && (activeCryptoServices.size() > 0)) {
            hasActiveServices = true;
        }
        String why = "No active crypto services";
        assertTrue(why, hasActiveServices);
        log.println("crypto services: " + activeCryptoServices);
    }

    /**
     * The superclass sends the attachment message and stores what arrived in inMessage. This
     * override then requires the decrypted-message tagline in the body and no error headers;
     * exceptions are logged and rethrown so the test still fails.
     */
    public void testAttachment() throws Throwable {
        super.testAttachment();
        try {
            log.println("message received in testAttachment follows:");
            logMessage(log, inMessage);
            verifyMessageContent(inMessage, DecryptedMessageTagline);
            checkStandardErrors(inMessage);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * Sends straight to the remote SMTP host, so the outgoing proxy never encrypts, and reads as
     * the second proxy user through the POP3 proxy. The arriving message must therefore not look
     * like PGP and must not carry X-OpenPGP-EncryptedContentType.
     */
    public void testAttachmentNoProxyOutgoing() throws Throwable {
        // this is a proxy test, so the setup for the pop3 proxy
        // user settings must be correct before running this
        super.testAttachment(getSMTPRemoteHost(), getSMTPRemotePort(),
                getPOP3ProxyHost(), getPOP3ProxyPort(), testPop3ProxyUser2, "pass2");
        try {
            log.println("message received in testAttachmentNoProxyIncoming follows:");
            logMessage(log, inMessage);
            checkStandardErrors(inMessage);
            assertFalse("unexpected PGP message", isProbablyPGP(inMessage));

            // X-OpenPGP-EncryptedContentType header should be absent
            BasicMessage basicMessage = new BasicMessage(inMessage);
            String encryptedType = basicMessage.getFirstHeader(
                    "X-OpenPGP-EncryptedContentType");
            assertNull("Unexpected header X-OpenPGP-EncryptedContentType", encryptedType);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * The reverse of the test above. The SMTP proxy handles the outgoing side, and the message is
     * read straight from the remote POP3 host as "test2", so the incoming proxy never processes it
     * and X-OpenPGP-EncryptedContentType must be present on what arrives.
     */
    public void testAttachmentNoProxyIncoming() throws Throwable {
        // this is a proxy test, so the setup for the pop3 proxy
        // user settings must be correct before running this
        super.testAttachment(getSMTPProxyHost(), getSMTPProxyPort(),
                getPOP3RemoteHost(), getPOP3RemotePort(), "test2", "pass2");
        try {
            log.println("message received in testAttachmentNoProxyIncoming follows:");
            logMessage(log, inMessage);
            checkStandardErrors(inMessage);
            // X-OpenPGP-EncryptedContentType header should be present
            BasicMessage basicMessage = new BasicMessage(inMessage);
            String encryptedType = basicMessage.getFirstHeader(
                    "X-OpenPGP-EncryptedContentType");
            assertNotNull("Missing header X-OpenPGP-EncryptedContentType", encryptedType);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    // test reading and writing crypto personas
    public void testCryptoPersonaIO() throws Throwable {
        // Round-trips the account's crypto personas: it reads them, stores the same object back,
        // saves the options and reads them again, then requires the default service's passphrase
        // to be unchanged. A missing persona for the default service ends the test with a
        // NullPointerException rather than an assertion.
        String ServiceName = CryptoServiceFactory.getDefaultCryptoServiceName();
        EmailAccount account = CryptoMessageFilter.getEmailAccount(
                "Test User <test@solmevia.local>");
        CryptoPersonas oldPersonas = account.getCryptoPersonas();
        CryptoPersona oldPersona = oldPersonas.get(ServiceName);
        String oldPassphrase = oldPersona.getPassphrase();
        // store the old personas again and save the options
        account.setCryptoPersonas(oldPersonas);
        CryptoMessageFilter.saveEnvelopesOptions();
        // read the personas back and compare the passphrases
        CryptoPersonas newPersonas = account.getCryptoPersonas();
        CryptoPersona newPersona = newPersonas.get(ServiceName);
        String newPassphrase = newPersona.getPassphrase();
        assertTrue(new StringBuffer("new passphrase \"").append(newPassphrase).append(
                "\" does not equal old passphrase \"").append(oldPassphrase).
                append('"').toString(), newPassphrase.equals(oldPassphrase));
    }

    /**
     * The first half sends through the SMTP proxy and reads straight from the remote POP3 host, so
     * the accepted-crypto-services header written by the proxy can be compared with the sender's
     * configured list. The second half builds that header itself, sends it past the outgoing proxy
     * and reads it through the POP3 proxy, which must store the list back into the sender's
     * correspondent record. Without multiple encryption the test only logs a warning and passes.
     */
    public void testCryptoServiceExchange() throws Throwable {
        if (CryptoMessageFilter.isMultipleEncryptionActive()) {
            String user0Name = "Test User <test@solmevia.local>";
            EmailAccount account = CryptoMessageFilter.getEmailAccount(user0Name);
            // save in memory to restore later
            CryptoPersonas oldPersonas = account.getCryptoPersonas();
            try {
                EnvelopesOptions envelopesOptions = Main.getEnvelopesOptions();
                List cryptoServiceList = CryptoMessageFilter.getCryptoServices(
                        envelopesOptions, user0Name);
                log.println("crypto services: " + cryptoServiceList);
                boolean hasCryptoServices = false;
                if ((cryptoServiceList != null) && (cryptoServiceList.size() > 0)) {
                    hasCryptoServices = true;
                }
                String why = "No crypto services for " + user0Name;
                assertTrue(why, hasCryptoServices);

                // send a message through the proxy and read it bypassing the proxy
                // (so that we can test reading the message headers)
                String user1Name = "Test User3 <test3@solmevia.local>";
                // Points the session at the SMTP proxy so the next sendMessage goes through it and
                // the proxy adds its headers.
                setSession(getSMTPProxyHost(), getSMTPProxyPort());
                String subject = "Tiger crypto test message: test crypto service exchange through proxy";
                sendMessage(user0Name, user1Name, subject, "Automatically generated Tiger test");
                waitForLoopback();
                EmailMessage inMessage = IncomingSession.receiveMessage(
                        getPOP3RemoteHost(), getPOP3RemotePort(), "test3", "pass3");
                log.println("incoming message bypassing proxy is:\n" +
                        inMessage.toString());
                checkExpectedMessage(inMessage, user0Name, user1Name, subject);
                // verify that the user0Name crypto services was included
                CryptoMessage inCryptoMessage = new CryptoMessage(inMessage);
                List messageServiceList = inCryptoMessage.getAcceptedCryptoServices();
                log.println("crypto services in message: " + messageServiceList);
                boolean messageHasCryptoServices = false;
                if ((messageServiceList != null) && (messageServiceList.size() > 0)) {
                    messageHasCryptoServices = true;
                }
                why = "No crypto services for " + user0Name + " in message";
                assertTrue(why, messageHasCryptoServices);
                // List.equals compares elements in order, so the same services listed in a
                // different order also fail.
                assertTrue("crypto services in message is different",
                        cryptoServiceList.equals(messageServiceList));
                log.println("outgoing crypto service header looks good");
                // build crypto message
                // add the correct user0Name crypto services to the correspondent record
                Correspondent correspondent = new Correspondent(
                        Main.getEnvelopesOptions(), user0Name);
                correspondent.updateAcceptedCryptoServices(cryptoServiceList);
                subject = "Tiger crypto test message: test crypto service exchange bypassing proxy";
                // The return value of setSession becomes the session of the new message, aimed at
                // the remote SMTP host, so the hand-built header reaches the server without the
                // outgoing proxy changing it.
                EmailMessage outMessage = new EmailMessage(new EmailMessage(
                        setSession(getSMTPRemoteHost(), getSMTPRemotePort()),
                        user0Name, user1Name, subject, "Automatically generated Tiger test"));
                CryptoMessage outCryptoMessage = new CryptoMessage(outMessage);
                outCryptoMessage.addAcceptedCryptoServices(user0Name);
                sendMessage(outCryptoMessage.getMessage());
                waitForLoopback();
                // remove the user0Name crypto service from the correspondent record
                correspondent.updateAcceptedCryptoServices(new Vector());
                // Read through the POP3 proxy this time, so the incoming side processes the header
                // that was built by hand.
                inMessage = IncomingSession.receiveMessage(
                        getPOP3ProxyHost(), getPOP3ProxyPort(),
                        testPop3ProxyUser3, "pass3");
                log.println("incoming message through proxy is:\n" + inMessage.toString());
                checkExpectedMessage(inMessage, user0Name, user1Name, subject);
                // the proxy should have stored the user0Name crypto service from the message
                //   that was just processed, check that the correspondent record is restored
                List restoredCryptoServiceList = CryptoMessageFilter.getCryptoServices(
                        envelopesOptions, user0Name);
                assertTrue("unable to restore crypto sevices list",
                        cryptoServiceList.equals(restoredCryptoServiceList));
                log.println("incoming crypto service header looks good");
                checkStandardErrors(inMessage);
            } catch (Exception e) {
                log.print(e);
                throw e;
            } finally {
                // Runs on success and on failure, restoring the personas captured before the test
                // and saving the options so later tests see the original configuration.
                account.setCryptoPersonas(oldPersonas);
                CryptoMessageFilter.saveEnvelopesOptions();
            }
        } else {
            log.println("Warning: multiple encryption is not active," +
                    " so crypto service exchange not tested");
        }
    }

    // verifies that a message sent with an unchanged key
    // carries neither a new key nor a replacement key notice
    public void testDuplicateKey() throws Throwable {
        // Captured before startKeyExchange narrows the active services to the default one, so the
        // finally block can put the full list back.
        List activeCryptoServices = getCryptoServices().getActiveNames();
        try {
            // set up the cryptographic services
            startKeyExchange();
            sendMessage("Test User <test@solmevia.local>",
                    "Test User3 <test3@solmevia.local>",
                    "Tiger crypto test message: test key exchange", "Automatically generated Tiger test");
            // The sender's key is never changed here, so the X-OpenPGP-PublicKey header must equal
            // the key still in the default keyring, and neither the new-key tagline nor the
            // replacement suffix may appear in the body.
            String originalKey = Keys.getPubKey("Test User <test@solmevia.local>");

            EmailMessage inMessage = getMessageForTestUser3();
            KeyService defaultKeyService = (KeyService) KeyServiceFactory.getDefaultService();
            checkIncomingKey(inMessage, "X-OpenPGP-PublicKey", defaultKeyService,
                    "Test User <test@solmevia.local>", originalKey);

            verifyMessageContent(inMessage, "Automatically generated Tiger test");
            testUnexpectedMessageContent(inMessage, NewKeyTagline);
            testUnexpectedMessageContent(inMessage, ReplacementKeyTagSuffix);
        } catch (Exception e) {
            log.print(e);
            throw e;
        } finally {
            CryptoServices cryptoServices = getCryptoServices();
            cryptoServices.setServicesActive(activeCryptoServices);
            log.println("restored active crypto services");
        }
    }

    /**
     * Keeps a fixed order: startKeyExchange, send, endKeyExchange. The key is deleted only after
     * the message is sent, so the receive step can show that the incoming proxy imported it again
     * from the header. The finally block restores the active services and then runs
     * Keys.checkTestKeys, as setUp does, whatever the outcome.
     */
    public void testKeyExchange() throws Throwable {
        List activeCryptoServices = getCryptoServices().getActiveNames();
        try {
            // set up the cryptographic services
            startKeyExchange();
            sendMessage("Test User <test@solmevia.local>",
                    "Test User3 <test3@solmevia.local>",
                    "Tiger crypto test message: test key exchange", "Automatically generated Tiger test");
            endKeyExchange();
        } catch (Exception e) {
            log.print(e);
            throw e;
        } finally {
            CryptoServices cryptoServices = getCryptoServices();
            cryptoServices.setServicesActive(activeCryptoServices);
            log.println("restored active crypto services");
            Keys.checkTestKeys();
        }
    }

    /**
     * Only checks the configuration flag; suite() adds it ahead of the other key-exchange tests.
     */
    public void testKeyExchangeEnabled() throws Throwable {
        assertTrue("Auto-exchange of keys is disabled",
                CryptoMessageFilter.isAutoExchangeKeysActive());
    }

    /**
     * Same steps as testKeyExchange, but the message is the multipart/alternative MIME message
     * built by the inherited helper, so key exchange is checked on a structured body.
     */
    public void testKeyExchangeMimeMultipartAlternative() throws Throwable {
        List activeCryptoServices = getCryptoServices().getActiveNames();
        try {
            // set up the cryptographic services
            startKeyExchange();
            String subject = "Tiger crypto test message: test key exchange with MimeMultipartAlternative";
            MimeMessage outMessage = getMimeMultipartAlternativeTestMessage(
                    "Test User <test@solmevia.local>",
                    "Test User3 <test3@solmevia.local>", subject);
            sendMessage(outMessage);
            endKeyExchange();
        } catch (Exception e) {
            log.print(e);
            throw e;
        } finally {
            CryptoServices cryptoServices = getCryptoServices();
            cryptoServices.setServicesActive(activeCryptoServices);
            log.println("restored active crypto services");
            Keys.checkTestKeys();
        }
    }

    /**
     * The superclass loopback leaves the received message in inMessage; this override adds the
     * decrypted tagline check and the error-header check.
     */
    public void testLoopback() throws Throwable {
        super.testLoopback();
        try {
            verifyMessageContent(inMessage, DecryptedMessageTagline);
            checkStandardErrors(inMessage);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * Same added checks as testLoopback, applied after the superclass sends a message from a user
     * to that same user.
     */
    public void testLoopbackToSameUser() throws Throwable {
        super.testLoopbackToSameUser();
        try {
            verifyMessageContent(inMessage, DecryptedMessageTagline);
            checkStandardErrors(inMessage);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * Same added checks, applied to the multipart/alternative message the superclass sent and
     * received.
     */
    public void testMimeMultipartAlternative() throws Throwable {
        super.testMimeMultipartAlternative();
        try {
            verifyMessageContent(inMessage, DecryptedMessageTagline);
            checkStandardErrors(inMessage);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * Test User2 is one of the two users whose key pairs testUsers requires, so the body must show
     * the decrypted tagline, and also the new-key tagline after exchangeMultipleKeys has deleted
     * the sender's keys and they were imported from the message.
     */
    public void testMultipleKeyExchangeEncrypted() throws Throwable {
        EmailMessage inMessage = exchangeMultipleKeys("Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>",
                testPop3ProxyUser2, "pass2");
        assertNotNull("no incoming message", inMessage);
        verifyMessageContent(inMessage, DecryptedMessageTagline);
        verifyMessageContent(inMessage, NewKeyTagline);
    }

    /**
     * With Test User3 as the recipient, the body must not carry the decrypted tagline, yet the
     * new-key tagline must still appear, so keys are expected to be exchanged even when the
     * message itself arrives unencrypted.
     */
    public void testMultipleKeyExchangeUnencrypted() throws Throwable {
        EmailMessage inMessage = exchangeMultipleKeys("Test User <test@solmevia.local>",
                "Test User3 <test3@solmevia.local>",
                testPop3ProxyUser3, "pass3");
        assertNotNull("no incoming message", inMessage);
        testUnexpectedMessageContent(inMessage, DecryptedMessageTagline);
        verifyMessageContent(inMessage, NewKeyTagline);
    }

    /**
     * Both received copies, inMessage and inMessage2, get the same tagline and error-header
     * checks.
     */
    public void testMultipleRecipients() throws Throwable {
        super.testMultipleRecipients();
        try {
            verifyMessageContent(inMessage, DecryptedMessageTagline);
            checkStandardErrors(inMessage);
            verifyMessageContent(inMessage2, DecryptedMessageTagline);
            checkStandardErrors(inMessage2);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * One recipient is the sender itself and the other is Test User3, and each mailbox is read
     * through the POP3 proxy with its own user and password. The sender's mailbox must show the
     * decrypted tagline, while Test User3's must show the incoming-unencrypted tagline.
     */
    public void testMultipleRecipientsBothEncryptedAndUnencrypted() throws Throwable {
        try {
            setSession(getSMTPProxyHost(), getSMTPProxyPort());
            InternetAddress fromAddress = new InternetAddress("Test User <test@solmevia.local>");
            InternetAddress[] toAddresses = {
                new InternetAddress("Test User <test@solmevia.local>"),
                new InternetAddress("Test User3 <test3@solmevia.local>")
            };
            EmailMessage outMessage = new EmailMessage(new EmailMessage(getSession(),
                    fromAddress, toAddresses,
                    "Tiger crypto test message: test multiple recipients both encrypted and unencrypted",
                    "Automatically generated Tiger test"));
            sendMessage(outMessage);

            waitForLoopback();
            Message inMessage = verifyMessageContent(getPOP3ProxyHost(),
                    getPOP3ProxyPort(),
                    testPop3ProxyUser1, "pass", DecryptedMessageTagline);
            checkStandardErrors(inMessage);

            Message inMessage2 = verifyMessageContent(getPOP3ProxyHost(),
                    getPOP3ProxyPort(),
                    testPop3ProxyUser3, "pass3", IncomingUnencryptedMessageTagline);
            checkStandardErrors(inMessage2);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * Both addresses are Test User3, so two copies are expected in the same mailbox. They are read
     * one after the other, and each must carry the incoming-unencrypted tagline.
     */
    public void testMultipleRecipientsUnencrypted() throws Throwable {
        try {
            setSession(getSMTPProxyHost(), getSMTPProxyPort());
            InternetAddress fromAddress = new InternetAddress("Test User <test@solmevia.local>");
            InternetAddress[] toAddresses = {
                new InternetAddress("Test User3 <test3@solmevia.local>"),
                new InternetAddress("Test User3 <test3@solmevia.local>")
            };
            EmailMessage outMessage = new EmailMessage(new EmailMessage(getSession(),
                    fromAddress, toAddresses,
                    "Tiger crypto test message: test multiple recipients unencrypted",
                    "Automatically generated Tiger test"));
            sendMessage(outMessage);

            waitForLoopback();
            Message inMessage = verifyMessageContent(getPOP3ProxyHost(),
                    getPOP3ProxyPort(),
                    testPop3ProxyUser3, "pass3", IncomingUnencryptedMessageTagline);
            checkStandardErrors(inMessage);
            // pause for an additional 5 seconds to check that the
            //   second message arrives as well
            Thread.sleep(5000);
            Message inMessage2 = verifyMessageContent(getPOP3ProxyHost(),
                    getPOP3ProxyPort(),
                    testPop3ProxyUser3, "pass3", IncomingUnencryptedMessageTagline);
            checkStandardErrors(inMessage2);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * Sends from Test User to Test User3 through both proxies and requires
     * OutgoingUnencryptedMessageTagline in the received body; suite() adds this test only for
     * English locales.
     */
    public void testNoPublicKeyForRecipient() throws Throwable {
        verifyMessageContent(getSMTPProxyHost(), getSMTPProxyPort(),
                getPOP3ProxyHost(), getPOP3ProxyPort(),
                testPop3ProxyUser3, "pass3",
                "Test User <test@solmevia.local>", "Test User3 <test3@solmevia.local>",
                OutgoingUnencryptedMessageTagline);
    }

    // test scenario where the sender sends a message to a receiver
    // and then replaces (deletes and creates a new) key
    public void testReplacementKey() throws Throwable {
        // Captured before startKeyExchange narrows the active services, so the finally block can
        // restore them.
        List activeCryptoServices = getCryptoServices().getActiveNames();
        try {
            // set up the cryptographic services
            startKeyExchange();
            sendMessage("Test User <test@solmevia.local>",
                    "Test User3 <test3@solmevia.local>",
                    "Tiger crypto test message: test key exchange", "Automatically generated Tiger test");
            String originalKey = Keys.getPubKey("Test User <test@solmevia.local>");
            // now generate a replacement key for the sender
            Keys.recreateTestKey("Test User <test@solmevia.local>");

            // The key was recreated after sending but before this receive step, so the message
            // carries the original key while the default keyring already holds a new one.
            // exportPublic must then return a different key, and the body must carry
            // ReplacementKeyTagSuffix rather than NewKeyTagline.
            EmailMessage inMessage = getMessageForTestUser3();

            KeyService defaultKeyService = (KeyService) KeyServiceFactory.getDefaultService();
            assertValidPubKey(defaultKeyService, "Test User <test@solmevia.local>");
            String importedKey = defaultKeyService.exportPublic("Test User <test@solmevia.local>");
            assertKeysNotEqual("original", originalKey, "imported", importedKey);

            verifyMessageContent(inMessage, "Automatically generated Tiger test");
            verifyMessageContent(inMessage, ReplacementKeyTagSuffix);
            testUnexpectedMessageContent(inMessage, NewKeyTagline);
        } catch (Exception e) {
            log.print(e);
            throw e;
        } finally {
            CryptoServices cryptoServices = getCryptoServices();
            cryptoServices.setServicesActive(activeCryptoServices);
            log.println("restored active crypto services");
        }
    }

    /**
     * Sends a plain message through the SMTP proxy to Test User2 and reads it straight from the
     * remote POP3 host, so the body must still show EncryptedMessageTagline. Unlike the MIME
     * message in testNoProxyIncomingMime, this one must not carry X-OpenPGP-EncryptedContentType.
     */
    public void testNoProxyIncoming() throws Throwable {
        EmailMessage inMessage = verifyMessageContent(getSMTPProxyHost(), getSMTPProxyPort(),
                getPOP3RemoteHost(), getPOP3RemotePort(),
                "test2", "pass2", "Test User <test@solmevia.local>",
                "Test User2 <test2@solmevia.local>", EncryptedMessageTagline);
        try {
            log.println("message received in testNoProxyIncoming follows:");
            logMessage(log, inMessage);

            // X-OpenPGP-EncryptedContentType header should be absent
            BasicMessage basicMessage = new BasicMessage(inMessage);
            String encryptedType = basicMessage.getFirstHeader(
                    "X-OpenPGP-EncryptedContentType");
            assertNull("Unexpected header X-OpenPGP-EncryptedContentType", encryptedType);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    /**
     * Sends straight to the remote SMTP host and reads through the POP3 proxy, so the incoming
     * side must mark the body with IncomingUnencryptedMessageTagline.
     */
    public void testNoProxyOutgoing() throws Throwable {
        verifyMessageContent(getSMTPRemoteHost(), getSMTPRemotePort(),
                getPOP3ProxyHost(), getPOP3ProxyPort(), IncomingUnencryptedMessageTagline);
    }

    /**
     * Sends the inherited attachment test message through the SMTP proxy and reads it straight
     * from the remote POP3 host as "test2"; for this MIME message X-OpenPGP-EncryptedContentType
     * must be present.
     */
    public void testNoProxyIncomingMime() throws Throwable {
        try {
            setSession(getSMTPProxyHost(), getSMTPProxyPort());
            String subject = "Tiger test message: test unencrypted incoming MIME message";
            MimeMessage outMessage = getAttachmentTestMessage(getSession(),
                    "Test User <test@solmevia.local>", "Test User2 <test2@solmevia.local>",
                    subject);
            EmailMessage inMessage = loopbackMessage(getPOP3RemoteHost(),
                    getPOP3RemotePort(), "test2", "pass2", outMessage);
            log.println("message received in testNoProxyIncomingMime follows:");
            logMessage(log, inMessage);
            assertNotNull("No incoming message", inMessage);

            // X-OpenPGP-EncryptedContentType header should be present
            BasicMessage basicMessage = new BasicMessage(inMessage);
            String encryptedType = basicMessage.getFirstHeader(
                    "X-OpenPGP-EncryptedContentType");
            assertNotNull("Missing header X-OpenPGP-EncryptedContentType", encryptedType);
        } catch (Exception e) {
            log.print(e);
            throw e;
        }
    }

    // test for consistent configuration of test users
    public void testUsers() throws Throwable {
        // Only the first two test users are checked; testUser covers the account, address,
        // passphrases and key pairs of each.
        testUser("Test User <test@solmevia.local>");
        testUser("Test User2 <test2@solmevia.local>");
    }

    protected void setUp() throws Exception {
        super.setUp();
        // make sure the global keyrings are clean ...
        Keys.checkTestKeys();
    }

    protected int getTestPasses() {
        return TestPasses;
    }

    /**
     * Any CryptoException or IOException from the shared network set-up or from clearing
     * correspondents is logged and turned into a test failure, since this override declares no
     * checked exceptions. Clearing the address book here keeps correspondent records from earlier
     * runs out of the tests.
     */
    protected void oneTimeSetUp() {
        super.oneTimeSetUp();
        try {
            AllTests.oneTimeSetUpForNetTests(this);
            clearAddressBook();
        } catch (CryptoException ce) {
            log.print(ce);
            fail(ce.toString());
        } catch (IOException ioe) {
            log.print(ioe);
            fail(ioe.toString());
        }
    }

    /**
     * Mirrors oneTimeSetUp: the shared network tear-down runs, then the two test users'
     * correspondent records are deleted again, and either exception type becomes a logged failure.
     */
    protected void oneTimeTearDown() {
        super.oneTimeTearDown();
        try {
            AllTests.oneTimeTearDownForNetTests(this);
            clearAddressBook();
        } catch (IOException ioe) {
            log.print(ioe);
            fail(ioe.toString());
        } catch (CryptoException ce) {
            log.print(ce);
            fail(ce.toString());
        }
    }

    /**
     * An encrypted body cannot be compared with the expected text, so the check is logged as
     * skipped instead of failing; any other message goes to the superclass check.
     */
    protected void verifyMimeBodyContent(Message message, String expectedContent)
            throws IOException, MessagingException {
        if (isProbablyPGP(message)) {
            log.println("unable to verify content of encrypted message");
        } else {
            super.verifyMimeBodyContent(message, expectedContent);
        }
    }

    /**
     * Same rule as verifyMimeBodyContent, applied to attachments.
     */
    protected void verifyAttachmentContent(Message message)
            throws IOException, MessagingException {
        if (isProbablyPGP(message)) {
            log.println("unable to verify attachmnt content of encrypted message");
        } else {
            super.verifyAttachmentContent(message);
        }
    }

    /**
     * Builds a one-element list holding the default key service's name and makes it the active
     * list unless it already is. List.equals compares elements and order, so an active list such
     * as [default, other] is replaced by [default]. Callers capture and restore the original list
     * themselves.
     */
    private final void setActiveCryptoServicesToDefault() throws CryptoException {
        List activeCryptoServices = getCryptoServices().getActiveNames();
        KeyService defaultKeyService = (KeyService) KeyServiceFactory.getDefaultService();
        List defaultServices = new Vector<String>();
        defaultServices.add(KeyServiceFactory.getName(defaultKeyService));
        if (activeCryptoServices.equals(defaultServices)) {
            log.println("the only active crypto service is the default");
        } else {
            CryptoServices cryptoServices = getCryptoServices();
            cryptoServices.setServicesActive(defaultServices);
            List testCryptoServices = cryptoServices.getActiveNames();

            log.println("default services: " + defaultServices);
            log.println("set the active crypto services to " + testCryptoServices);
        }
    }

    /**
     * Fetches the services from Main's options on every call, so it always returns the current
     * global setting rather than a copy taken earlier.
     */
    private final CryptoServices getCryptoServices() {
        EnvelopesOptions options = Main.getEnvelopesOptions();
        return options.getCryptoServices();
    }

    /**
     * Waits for delivery, reads Test User3's mailbox through the POP3 proxy, rejects error headers
     * and runs the inherited assertNotNoticeMessage check before handing the message back for key
     * and tagline checks.
     */
    private final EmailMessage getMessageForTestUser3() throws Throwable {
        waitForLoopback();
        EmailMessage inMessage = IncomingSession.receiveMessage(
                getPOP3ProxyHost(), getPOP3ProxyPort(),
                testPop3ProxyUser3, "pass3");
        log.println("incoming message is:\n" + inMessage.toString());
        checkStandardErrors(inMessage);

        assertNotNoticeMessage(inMessage);
        return inMessage;
    }

    /**
     * Fails when the header is absent or blank after trimming; for example, a value of two spaces
     * trims to length 0 and fails. The untrimmed value is returned, and callers compare it through
     * assertKeysEqual, which trims again.
     */
    private final String getRequiredMultientryHeader(EmailMessage message, String name)
            throws IOException, MessagingException {
        BasicMessage basicMessage = new BasicMessage(message);
        String value = basicMessage.getMultientryHeader(name);
        assertNotNull(new StringBuffer("No header for ").append(name).toString(), value);
        String lengthMessage = new StringBuffer("Header for ").append(name).
                append(" is length zero").toString();
        boolean hasContent = false;
        if (value.trim().length() > 0) {
            hasContent = true;
        }
        assertTrue(lengthMessage, hasContent);
        return value;
    }

    /**
     * On a mismatch it is the normalized forms, not the raw arguments, that failKeysComparison
     * logs in hex.
     */
    private final void assertKeysEqual(String keyName1, String key1,
            String keyName2, String key2) throws IOException,
            MessagingException, CryptoException {
        // ignore leading and trailing whitespace in the comparison
        //   because it is unpredictable whether an option is set
        //   to remove whitespace
        // modify line endings so that line endings will match what is expected by the parser
        //   on the receiving side of the test;
        //   otherwise comparing serialized keys will fail
        //   when the line endings should be the same
        String trimKey1 = Messages.mapLineEndings(key1.trim());
        String trimKey2 = Messages.mapLineEndings(key2.trim());
        if (!trimKey1.equals(trimKey2)) {
            String msg = new StringBuffer().append(keyName1).append(" key and ").append(keyName2).
                    append(" key are different").toString();
            failKeysComparison(msg, keyName1, trimKey1, keyName2, trimKey2);
        }
    }

    /**
     * Inverse of assertKeysEqual with the same normalization: it fails when the two keys are
     * identical after trimming and line-ending mapping.
     */
    private final void assertKeysNotEqual(String keyName1, String key1,
            String keyName2, String key2) throws IOException,
            MessagingException, CryptoException {
        // ignore leading and trailing whitespace in the comparison
        //   because it is unpredictable whether an option is set
        //   to remove whitespace
        // modify line endings so that line endings will match what is expected by the parser
        //   on the receiving side of the test;
        //   otherwise comparing serialized keys will fail
        //   when the line endings should be the same
        String trimKey1 = Messages.mapLineEndings(key1.trim());
        String trimKey2 = Messages.mapLineEndings(key2.trim());
        if (trimKey1.equals(trimKey2)) {
            String msg = new StringBuffer().append(keyName1).append(" key and ").append(keyName2).
                    append(" key are the same").toString();
            failKeysComparison(msg, keyName1, trimKey1, keyName2, trimKey2);
        }
    }

    /**
     * Checks only Test User and Test User2; any other user ID, including Test User3, passes
     * without an assertion. The key service is looked up by name on each call.
     */
    private final void assertValidKeyPair(String serviceName, String userID) throws CryptoException {
        KeyService keyService = (KeyService) KeyServiceFactory.getService(serviceName);
        if (userID.equals("Test User <test@solmevia.local>") ||
                userID.equals("Test User2 <test2@solmevia.local>")) {
            assertTrue(
                    new StringBuffer("Invalid ").append(serviceName).append(" key for ").append(
                    userID).toString(), Keys.isValidKeyPair(keyService, userID));
        }
    }

    /**
     * Runs the per-service check for every crypto service configured for the user, so a user with
     * two services needs a valid pair in both keyrings.
     */
    private final void assertValidKeyPair(String userID) throws CryptoException {
        List cryptoServiceList = CryptoMessageFilter.getCryptoServices(
                Main.getEnvelopesOptions(), userID);
        Iterator cryptoServices = cryptoServiceList.iterator();
        while (cryptoServices.hasNext()) {
            String serviceName = (String) cryptoServices.next();
            assertValidKeyPair(serviceName, userID);
        }
    }

    /**
     * Resolves the key service from its name and delegates to the KeyService overload.
     */
    private final void assertValidPubKey(String serviceName, String userID) throws CryptoException {
        KeyService keyService = (KeyService) KeyServiceFactory.getService(serviceName);
        assertValidPubKey(keyService, userID);
    }

    /**
     * Same user restriction as assertValidKeyPair: only Test User and Test User2 are checked, and
     * every other ID passes.
     */
    private final void assertValidPubKey(KeyService keyService, String userID)
            throws CryptoException {
        if (userID.equals("Test User <test@solmevia.local>") ||
                userID.equals("Test User2 <test2@solmevia.local>")) {
            assertTrue(
                    new StringBuffer("No valid ").append(KeyServiceFactory.getName(keyService)).
                    append(" public key for ").append(userID).toString(),
                    keyService.isValid(userID));
        }
    }

    /**
     * The three overloads narrow the arguments step by step: the header name is derived from the
     * sender's service list and one service, the service name becomes a KeyService, and the last
     * overload runs the checks.
     */
    private final void checkIncomingKey(EmailMessage message, List cryptoServiceList,
            String serviceName, String userID, String originalKey) throws IOException,
            MessagingException, CryptoException {
        String headerName = CryptoMessageFilter.getPublicKeyHeaderName(
                cryptoServiceList, serviceName);
        checkIncomingKey(message, headerName, serviceName, userID, originalKey);
    }

    private final void checkIncomingKey(EmailMessage message, String headerName,
            String serviceName, String userID, String originalKey) throws IOException,
            MessagingException, CryptoException {
        KeyService keyService = (KeyService) KeyServiceFactory.getService(serviceName);
        checkIncomingKey(message, headerName, keyService, userID, originalKey);
    }

    /**
     * Requires, in order: a valid public key in the keyring, a non-blank key header on the message
     * equal to origKey, and an exported public key that is non-null, non-empty after normalization
     * and also equal to origKey. After a deletion, this means the incoming side must have
     * re-imported exactly the key the sender had.
     */
    private final void checkIncomingKey(EmailMessage message, String headerName,
            KeyService keyService, String userID, String origKey) throws IOException,
            MessagingException, CryptoException {
        assertValidPubKey(keyService, userID);
        String messageKey = getRequiredMultientryHeader(message, headerName);
        assertKeysEqual("original", origKey, "message", messageKey);
        String importedKey = keyService.exportPublic(userID);
        assertNotNull(new StringBuffer("No public key for ").append(userID).toString(), importedKey);
        // Normalized before the length check, so a key made only of whitespace and line breaks
        // becomes empty and fails.
        importedKey = Messages.mapLineEndings(importedKey.trim());
        String lengthMessage = new StringBuffer("Public key for ").append(userID).
                append(" is length zero").toString();
        boolean hasContent = false;
        if (importedKey.length() > 0) {
            hasContent = true;
        }
        assertTrue(lengthMessage, hasContent);
        assertKeysEqual("original", origKey, "imported", importedKey);
    }

    /**
     * Only the correspondent records of Test User and Test User2 are deleted.
     */
    private final void clearAddressBook() throws CryptoException {
        clearAddressBook("Test User <test@solmevia.local>");
        clearAddressBook("Test User2 <test2@solmevia.local>");
    }

    private final void clearAddressBook(String userID) throws CryptoException {
        Correspondent correspondent = new Correspondent(Main.getEnvelopesOptions(), userID);
        correspondent.deleteAddressee();
        log.println("deleted addressee " + userID);
    }

    /**
     * Must follow startKeyExchange and a send from Test User to Test User3. The key is deleted
     * before the message is received, so the key that checkIncomingKey finds in the keyring can
     * only come from the incoming proxy importing the X-OpenPGP-PublicKey header.
     */
    private final void endKeyExchange() throws Throwable {
        String originalKey = Keys.getPubKey("Test User <test@solmevia.local>");
        // now delete the original Test User key (default key)
        KeyService defaultKeyService = (KeyService) KeyServiceFactory.getDefaultService();
        Keys.deleteTestKey(defaultKeyService, "Test User <test@solmevia.local>");
        // the received message should include the original public key of Test User
        EmailMessage inMessage = getMessageForTestUser3();
        checkIncomingKey(inMessage, "X-OpenPGP-PublicKey",
                defaultKeyService, "Test User <test@solmevia.local>", originalKey);
        verifyMessageContent(inMessage, NewKeyTagline);
    }

    /**
     * For each of the sender's crypto services, it checks for a valid key pair and stores the
     * exported public key under the service name. It then sends through the SMTP proxy, deletes
     * the sender's test key and receives through the POP3 proxy. Every service's key header and
     * re-imported key must match the stored key. The finally block recreates the sender's key
     * whether or not the checks pass, and the message is returned for the caller's tagline checks.
     */
    private final EmailMessage exchangeMultipleKeys(String fromUserID, String toUserID,
            String toProxyUser, String toPassword) throws Throwable {
        EmailMessage inMessage = null;
        assertTrue("No multiple encryption available",
                CryptoMessageFilter.isMultipleEncryptionActive());
        List cryptoServiceList = CryptoMessageFilter.getCryptoServices(
                Main.getEnvelopesOptions(), fromUserID);
        log.println(new StringBuffer("crypto services for ").append(fromUserID).append(": ").append(
                cryptoServiceList).toString());
        try {
            // get the original keys
            Map pubKeys = new HashMap();
            Iterator cryptoServices = cryptoServiceList.iterator();
            while (cryptoServices.hasNext()) {
                String serviceName = (String) cryptoServices.next();
                assertValidKeyPair(serviceName, fromUserID);
                KeyService keyService = (KeyService) KeyServiceFactory.getService(serviceName);
                String originalKey = keyService.exportPublic(fromUserID);
                assertNotNull(new StringBuffer("No public key in ").append(serviceName).append(
                        " keyring for ").append(fromUserID).toString(), originalKey);
                String lengthMessage = new StringBuffer("Public key from ").append(
                        serviceName).append(" keyring for ").append(fromUserID).
                        append(" is length zero").toString();
                boolean hasContent = false;
                if (originalKey.trim().length() > 0) {
                    hasContent = true;
                }
                assertTrue(lengthMessage, hasContent);
                log.println(new StringBuffer("original key from ").append(serviceName).
                        append(" keyring for ").append(fromUserID).append(":\n").append(
                        originalKey).toString());
                pubKeys.put(serviceName, originalKey);
            }
            setSession(getSMTPProxyHost(), getSMTPProxyPort());
            String subject = "Tiger crypto test message: test multiple key exchange";
            sendMessage(fromUserID, toUserID, subject, "Automatically generated Tiger test");
            // Deleting only after sendMessage leaves the outgoing message's key headers intact
            // while making the receive step import the keys.
            Keys.deleteTestKey(fromUserID);
            waitForLoopback();
            inMessage = IncomingSession.receiveMessage(
                    getPOP3ProxyHost(), getPOP3ProxyPort(),
                    toProxyUser, toPassword);
            log.println("incoming message is:\n" + inMessage.toString());

            checkExpectedMessage(inMessage, fromUserID, toUserID, subject);

            // A fresh iterator is taken because the first one was used up by the loop that stored
            // the original keys.
            cryptoServices = cryptoServiceList.iterator();
            while (cryptoServices.hasNext()) {
                String serviceName = (String) cryptoServices.next();
                String originalKey = (String) pubKeys.get(serviceName);
                checkIncomingKey(inMessage, cryptoServiceList,
                        serviceName, fromUserID, originalKey);
            }
            checkStandardErrors(inMessage);
        } catch (Exception e) {
            log.print(e);
            throw e;
        } finally {
            Keys.recreateTestKey(fromUserID);
        }

        return inMessage;
    }

    /**
     * Logs the reason and both keys in hex, so differences that do not show in text, such as
     * line-ending bytes, can be seen, then fails with the reason.
     */
    private final void failKeysComparison(String why, String keyName1, String key1,
            String keyName2, String key2) throws IOException, MessagingException, CryptoException {
        log.println(why);
        log.println(new StringBuffer().append(keyName1).append(" follows:").toString());
        log.printHex(key1);
        log.println(new StringBuffer().append(keyName2).append(" follows:").toString());
        log.printHex(key2);
        fail(why);
    }

    /**
     * Prepares the first message of a key-exchange test: only the default crypto service stays
     * active, Test User must have a valid public key in the default keyring, and the session
     * points at the SMTP proxy for the next sendMessage. Callers must capture the active services
     * beforehand and restore them afterwards.
     */
    private final void startKeyExchange() throws Throwable {
        setActiveCryptoServicesToDefault();
        KeyService defaultKeyService = (KeyService) KeyServiceFactory.getDefaultService();
        assertValidPubKey(defaultKeyService, "Test User <test@solmevia.local>");

        // the first message from Test User to Test User3 uses
        //   just the default crypto service (the public key should be sent)
        setSession(getSMTPProxyHost(), getSMTPProxyPort());
    }

    /**
     * Requires an account and an address for the user and at least one crypto service; a null or
     * empty service list fails. For each service, the stored passphrase must equal
     * TestKeys.getPassphrase for that user. A CryptoException from the key-pair check is logged
     * with its message and turned into a plain failure.
     */
    private final void testUser(String user) {
        EnvelopesOptions options = Main.getEnvelopesOptions();
        EmailAccounts emailAccounts = options.getEmailAccounts();
        EmailAccount account = emailAccounts.get(user);
        assertNotNull(new StringBuffer("No email account: ").append(user).toString(), account);
        String address = account.getEmailAddress();
        assertNotNull(new StringBuffer("No email address: ").append(user).toString(), address);
        List serviceList = CryptoMessageFilter.getCryptoServices(options, user);
        if ((serviceList != null) && (serviceList.size() > 0)) {
            Iterator services = serviceList.iterator();
            while (services.hasNext()) {
                String cryptoServiceName = (String) services.next();
                String accountPassphrase = account.getPassphrase(cryptoServiceName);
                assertNotNull(new StringBuffer("No passphrase for account \"").append(user).
                        append("\", crypto service \"").append(cryptoServiceName).
                        append('"').toString(), accountPassphrase);
                String passphrase = TestKeys.getPassphrase(user);
                assertTrue(new StringBuffer("Expected passphrase \"").append(passphrase).append(
                        "\" for \"").append(user).append("\" but got \"").append(
                        accountPassphrase).append('"').toString(),
                        passphrase.equals(accountPassphrase));
            }
        } else {
            fail(new StringBuffer("No crypto services for: ").append(user).toString());
        }
        try {
            assertValidKeyPair(user);
        } catch (CryptoException ce) {
            String why = new StringBuffer("No valid key pair for ").append(user).toString();
            log.println(new StringBuffer().append(why).append(": ").append(ce.getMessage()).
                    toString());
            fail(why);
        }
    }

    /**
     * An EmailMessage is used as it is, and any other Message is wrapped first; the answer comes
     * from EmailMessage.isProbablyPGP.
     */
    private final boolean isProbablyPGP(Message message) throws IOException, MessagingException {
        EmailMessage emailMessage;
        if (message instanceof EmailMessage) {
            emailMessage = (EmailMessage) message;
        } else {
            emailMessage = new EmailMessage(message);
        }
        return emailMessage.isProbablyPGP();
    }

    // this is a trivial constructor just to pass a name to the superclass
    public CryptoMailTest(String name) {
        super(name);
    }

}
