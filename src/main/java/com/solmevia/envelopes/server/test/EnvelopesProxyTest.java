/*
 * Runs the inherited testProxyBypass and testProxy cases with the one-time set-up and tear-down
 * extended by the shared AllTests helpers. As a result, the test keys are checked and the
 * CryptoMailServer is installed before the proxy tests run. Checked exceptions from those helpers
 * are logged and reported as JUnit failures.
 */
package com.solmevia.envelopes.server.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.test.ProxyTest;

import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Proxy tests run against the Envelopes server.
 * These tests need the test keys in the key ring.
 */
public class EnvelopesProxyTest extends ProxyTest {

    private static Log log = new LogFile();

    public static Test suite() {
        TestSuite suite = new TestSuite();
        suite.addTest(new EnvelopesProxyTest("testProxyBypass"));
        suite.addTest(new EnvelopesProxyTest("testProxy"));
        return addSetUpTearDowns(suite);
    }

    protected void oneTimeSetUp() {
        // The base one-time set-up runs first, then the server swap; tear-down keeps the same
        // order.
        super.oneTimeSetUp();
        try {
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

    /**
     * Construct test case with given name.
     */
    public EnvelopesProxyTest(String name) {
        super(name);
    }
}
