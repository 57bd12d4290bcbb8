/*
 * Builds twelve character-transparency tests: two recipients, each paired with every combination
 * of two charsets and three content-transfer encodings. Each instance runs the inherited round
 * trip. For every recipient other than test3, it then also checks that the received message
 * carries the decrypted tagline and passes CryptoMailTest.checkStandardErrors. One-time set-up and
 * tear-down go through the shared AllTests helpers, so the traffic runs through the
 * CryptoMailServer; each test also re-checks the test keys after the base set-up.
 */
package com.solmevia.envelopes.server.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.io.LogFile;
import com.solmevia.net.test.CharacterTransparencyTest;

import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestSuite;

public class CryptoCharacterTransparencyTest
        extends CharacterTransparencyTest implements Constants {
    private static final boolean RunAllTests = true;
    private static final int TestPasses = 1;
    private static final LogFile log = new LogFile();

    public static Test suite() {
        TestSuite suite = new TestSuite();
        addCharacterTransparencyTests(suite);
        return addSetUpTearDowns(suite);
    }

    private static final void addCharacterTransparencyTest(TestSuite suite,
                                                           String charset,
                                                           String encoding,
                                                           String toEmailAddress,
                                                           String toPop3UserName,
                                                           String toPop3Password,
                                                           String description) {
        CryptoCharacterTransparencyTest test = new CryptoCharacterTransparencyTest(
                "testCharacterTransparency");
        test.charset = charset;
        test.encoding = encoding;
        test.toEmailAddress = toEmailAddress;
        test.toPop3UserName = toPop3UserName;
        test.toPop3Password = toPop3Password;
        // Example: charset "UTF-8", encoding "base64", description "encrypted" give "charset
        // UTF-8, encoding base64, encrypted", which becomes both the end of the subject and the
        // test's description.
        String descriptionDetails = new StringBuffer()
                .append("charset ").append(charset)
                .append(", encoding ").append(encoding)
                .append(", ").append(description)
                .toString();
        // The subject starts with its own literal "Tiger mail test message: " text, not with
        // Constants.SubjectPrefix.
        test.subject = new StringBuffer()
                .append("Tiger mail test message: ")
                .append("test character transparency with ")
                .append(descriptionDetails)
                .toString();
        test.setDescription(descriptionDetails);
        suite.addTest(test);
    }

    private static final void addCharacterTransparencyTests(TestSuite suite) {
        // The strings "encrypted" and "unencrypted" only label the tests; which extra checks run
        // is decided in testCharacterTransparency by comparing the recipient address.
        addCharacterTransparencyTests(
                suite,
                "Test User2 <test2@solmevia.local>",
                testPop3ProxyUser2,
                "pass2",
                "encrypted");
        addCharacterTransparencyTests(
                suite,
                "Test User3 <test3@solmevia.local>",
                testPop3ProxyUser3,
                "pass3",
                "unencrypted");
    }

    private static final void addCharacterTransparencyTests(TestSuite suite,
                                                            String toEmailAddress,
                                                            String toPop3UserName,
                                                            String toPop3Password,
                                                            String description) {
        String[] Charsets = new String[] {
                "iso-8859-1",
                "UTF-8",
        };
        String[] ContentTransferEncodings = new String[] {
                "base64",
                "8bit",
                "binary",
        };
        // Charset is the outer loop, so for each recipient the order is iso-8859-1 with base64,
        // 8bit, binary, then UTF-8 with the same three: 2 × 3 = 6 tests per recipient.
        for (int i = 0; i < Charsets.length; i++) {
            for (int j = 0; j < ContentTransferEncodings.length; j++) {
                addCharacterTransparencyTest(
                        suite,
                        Charsets[i],
                        ContentTransferEncodings[j],
                        toEmailAddress,
                        toPop3UserName,
                        toPop3Password,
                        description);
            }
        }
    }

    public void testCharacterTransparency() throws Throwable {
        super.testCharacterTransparency();
        // The match is on the exact address string passed in addCharacterTransparencyTests; if
        // that string is changed in only one of the two places, the test3 cases will also run the
        // decryption checks.
        if (!toEmailAddress.equals("Test User3 <test3@solmevia.local>")) {
            try {
                // Checks inMessage as left by the superclass round trip; only an
                // IllegalArgumentException is logged before being rethrown, and any other
                // throwable passes straight up.
                verifyMessageContent(inMessage, DecryptedMessageTagline);
                CryptoMailTest.checkStandardErrors(inMessage);
            } catch (IllegalArgumentException e) {
                log.print(e);
                throw e;
            }
        }
    }

    protected void setUp() throws Exception {
        super.setUp();
        // Keys are re-checked for every test, after the base set-up, not just once per suite.
        Keys.checkTestKeys();
    }

    protected int getTestPasses() {
        return TestPasses;
    }

    protected void oneTimeSetUp() {
        super.oneTimeSetUp();
        try {
            // The checked exceptions from the shared set-up are logged and then turned into JUnit
            // failures, since oneTimeSetUp declares no checked exceptions.
            AllTests.oneTimeSetUpForNetTests(this);
        } catch (CryptoException ce) {
            log.print(ce);
            fail(ce.toString());
        } catch (IOException ioe) {
            log.print(ioe);
            fail(ioe.toString());
        }
    }

    protected void oneTimeTearDown() {
        super.oneTimeTearDown();
        try {
            AllTests.oneTimeTearDownForNetTests(this);
        } catch (IOException ioe) {
            log.print(ioe);
            fail(ioe.toString());
        }
    }

    public CryptoCharacterTransparencyTest(String name) {
        super(name);
    }
}
