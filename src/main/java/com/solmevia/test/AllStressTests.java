package com.solmevia.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.envelopes.server.Main;
import com.solmevia.envelopes.server.test.Keys;
import com.solmevia.net.test.StressTest;
import com.solmevia.net.test.TestMailServer;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Run the stress tests.
 */
public class AllStressTests extends AllTests {


   /**
    * Add the stress test suites to the test suite.
    * <p>
    * @param suite test suite
    */

   protected static void addTests(TestSuite suite)
   {
      //
      // Net tests.
      //
      Test netTest = StressTest.suite();
      // StressTest expects the decrypted tagline, so its proxies carry the server's filters and
      // the test keys are there.
      try
         { Keys.checkTestKeys(); }
      catch (CryptoException ce)
         { fatalError(ce); }
      Main.addFilters(TestMailServer.getInstance());
      suite.addTest(netTest);
   }


   /**
    * Build the stress test suite. Static methods are not overridden, so this suite calls this
    * class's addTests rather than the one of AllTests.
    * <p>
    * @return a Test
    */

   public static Test suite()
   {
      // The template's constructor runs the harness's init before the suite is built.
      AllStressTests template = new AllStressTests("template");
      TestSuite suite = new TestSuite();
      addTests(suite);
      return addSetUpTearDowns(template, suite);
   }


   /**
    * Run the stress tests.
    */

   public static void main(String[] args)
   {
      System.exit(run(suite()));
   }


   /**
    * Create a test case with the specified name.
    * <p>
    * @param name name of the test case
    */

   public AllStressTests(String name)
   {
      // The AllTests constructor runs init, so the first instance stops a running envelopes
      // server.
      super(name);
   }


/*
 * Class variables.
 */

   private static final boolean TestNet       = true;

}
