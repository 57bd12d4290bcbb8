/*
 * Placeholder JUnit test: suite logs the parameter it receives and wraps a single testStub case
 * with the shared set-up and tear-down, and testStub only prints a reminder to stderr.
 */
package com.solmevia.test.stubs;

import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;

import junit.framework.Test;
import junit.framework.TestSuite;

public class StubTest extends TestCase {
    private static final LogFile log = new LogFile();

    public static Test suite(String testParam) {
        log.println("testParam is " + testParam);
        TestSuite suite = new TestSuite();
        suite.addTest(new StubTest("testStub"));
        return addSetUpTearDowns(suite);
    }

    public void testStub() throws Throwable {
        log.println("testStub: starting");
        // Anything thrown is logged before being rethrown, so a failure reaches both the log and
        // JUnit; the done line is logged only on success.
        try {
            System.err.println("Replace this with your test code.");
        } catch (Throwable t) {
            log.print(t);
            throw t;
        }
        log.println("testStub: done");
    }

    public StubTest(String name) { super(name); }
}
