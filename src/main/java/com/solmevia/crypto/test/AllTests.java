package com.solmevia.crypto.test;

import com.solmevia.crypto.CryptoServiceFactory;
import com.solmevia.test.TestCase;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests extends TestCase
{
    /**
     * The crypto suite for the default service alone, for running without the harness.
     */
    public static Test suite()
    {
        return suite(Arrays.asList(CryptoServiceFactory.getDefaultCryptoServiceName()),
                new String[0]);
    }

    /**
     * Runs the crypto service tests through each named service, then the factory's refusal of an
     * unknown name, wrapped with addSetUpTearDowns. No service here works through an ORB, so
     * orbArgs is not used.
     */
    public static Test suite(List serviceNames, String[] orbArgs)
    {
        TestSuite suite = new TestSuite();

        for (Iterator names = serviceNames.iterator(); names.hasNext();)
            suite.addTest(CryptoServiceTest.suite((String) names.next()));
        suite.addTest(new CryptoServiceTest("testUnknownServiceRefused", null));

        return addSetUpTearDowns(new AllTests("template"), suite);
    }

    public AllTests(String name)
    {
        super(name);
    }
}
