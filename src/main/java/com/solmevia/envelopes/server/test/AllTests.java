/*
 * Builds the combined JUnit suite from five member suites after setting the logs directory to
 * "test", then hands it, with a template AllTests instance, to addSetUpTearDowns. Its static
 * helpers are shared by the network tests. oneTimeSetUpForNetTests first checks the test keys. It
 * then replaces whatever test mail server a NetTest holds with the CryptoMailServer singleton,
 * stopping the old server before setting and starting the new one. The static log() method writes
 * each message both to standard error and to the shared LogFile.
 */
package com.solmevia.envelopes.server.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.envelopes.server.EnvelopesStatus;
import com.solmevia.envelopes.server.Options;
import com.solmevia.envelopes.server.Restarter;
import com.solmevia.io.LogFile;
import com.solmevia.net.test.NetTest;
import com.solmevia.net.test.TestMailServer;
import com.solmevia.test.TestCase;

import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestSuite;

/** Run all tests. */
public class AllTests extends TestCase {
    private static final boolean RunAllTests =
            true;
    private static final boolean TearDownBuggy =
            true;
    private static final String TestLogsDir =
            "test";
    private static final boolean RunEnvelopesAsPartOfThisProgram =
            true;
    private static final boolean UseSetTestMailServerMethod =
            true;
    /**
     * Set only by stopEnvelopes: true when EnvelopesStatus reported the server was not down at the
     * time of the check.
     */
    private static boolean envelopesWasRunning;
    private static LogFile log = new LogFile();
    private static Restarter restarter = new Restarter();

    public static void log(String message) {
        System.err.println(message);
        log.println(message);
    }

    public static Test suite() {
        TestSuite suite = new TestSuite();
        // Runs before any member suite() is called, so the logs directory is already "test" while
        // they build their tests; the constructor sets it again for each instance.
        setLogsDirectory();
        suite.addTest(EnvelopesProxyTest.suite());
        suite.addTest(CryptoMailTest.suite());
        suite.addTest(CryptoCharacterTransparencyTest.suite());
        suite.addTest(EmailMessagesDataSetTest.suite());
        suite.addTest(FilterRulesTest.suite());
        // "template" is only the test name of the AllTests instance passed along with the suite to
        // addSetUpTearDowns.
        return addSetUpTearDowns(new AllTests("template"), suite);
    }

    protected static void setLogsDirectory() {
        Options.setLogsDirectory(TestLogsDir);
    }

    static void oneTimeSetUpForNetTests(NetTest netTest)
            throws CryptoException, IOException {
        // Keys are checked before any server is touched, so a CryptoException here leaves the
        // current test mail server running and unchanged.
        Keys.checkTestKeys();
        TestMailServer testMailServer = netTest.getTestMailServer();
        log.println("running Envelopes as part of this program");
        // When the NetTest already holds a CryptoMailServer, nothing is stopped, set or started.
        if (testMailServer instanceof CryptoMailServer) {
            log.println("already using using CryptoMailServer");
        } else {
            log.println("using NetTest.setTestMailServer");
            // The old server is stopped before the singleton replaces it; a null server is skipped
            // inside stopTestMailServer, and a failed stop aborts the swap.
            stopTestMailServer(testMailServer);
            testMailServer = CryptoMailServer.getInstance();
            try {
                // The server is set on the NetTest before start(), so if start() throws, the
                // NetTest already holds the unstarted CryptoMailServer; the IOException is logged
                // and rethrown.
                netTest.setTestMailServer(testMailServer);
                testMailServer.start();
            } catch (IOException ioe) {
                log.print(ioe);
                throw ioe;
            }
        }
    }

    static void oneTimeTearDownForNetTests(NetTest netTest)
            throws IOException {
    }

    private static final void stopEnvelopes() {
        EnvelopesStatus envelopesStatus = new EnvelopesStatus();
        // Restarter.stop() is called only when the status check says the server is not down.
        envelopesWasRunning = !envelopesStatus.isDown();
        if (envelopesWasRunning) {
            Restarter.stop();
        }
    }

    private static final void stopTestMailServer(TestMailServer testMailServer)
            throws IOException {
        // Null means there is no server to stop, so the method returns quietly.
        if (testMailServer != null) {
            try {
                testMailServer.stop();
            } catch (IOException ioe) {
                log.print(ioe);
                throw ioe;
            }
        }
    }

    protected void oneTimeSetUp() {
        super.oneTimeSetUp();
    }

    protected void oneTimeTearDown() {
    }

    public AllTests(String name) {
        super(name);
        setLogsDirectory();
    }
}
