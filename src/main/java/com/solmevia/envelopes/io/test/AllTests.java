package com.solmevia.envelopes.io.test;

import com.solmevia.test.TestCase;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests extends TestCase
{
    /**
     * Gathers the envelopes io test suites and wraps them with addSetUpTearDowns, using an
     * AllTests instance named "template".
     */
    public static Test suite()
    {
        TestSuite suite = new TestSuite();

        suite.addTest(OptionsTest.suite());

        return addSetUpTearDowns(new AllTests("template"), suite);
    }

    public AllTests(String name)
    {
        super(name);
    }
}
