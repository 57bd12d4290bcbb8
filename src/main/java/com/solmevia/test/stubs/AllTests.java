/*
 * Builds the JUnit suite for this package: the stub tests for the given parameter, wrapped by the
 * shared set-up and tear-down helper through a template instance.
 */
package com.solmevia.test.stubs;

import com.solmevia.test.TestCase;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests extends TestCase {
    public static Test suite(String testParam) {
        TestSuite suite = new TestSuite();
        suite.addTest(StubTest.suite(testParam));
        return addSetUpTearDowns(new AllTests("template"), suite);
    }
    public AllTests(String name) { super(name); }
}
