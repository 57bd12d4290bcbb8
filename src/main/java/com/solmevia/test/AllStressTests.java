package com.solmevia.test;

import com.solmevia.net.test.StressTest;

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
      // This static method hides AllTests.addTests rather than overriding it, so it runs only when
      // it is called through AllStressTests by name.
      suite.addTest(netTest);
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
