package com.solmevia.test;

import com.solmevia.io.Log;
import com.solmevia.io.StdoutLog;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Delay for a time.
 * <p>
 * This test is useful in test suites as a means to empty the pipeline,
 * for example, sleeping between starting the envelopes server in one
 * test suite, and stopping the server in another test suite.  This is
 * to make sure that the stop was processed after the start.
 */
public class Delay
       extends TestCase
{
/*
 * Creating test suites.
 */
   /**
    * Creating a test suite with a delay.
    * <p>
    * @param milliseconds number of milliseconds for the delay time
    * @return test suite
    */

   public static TestSuite delay(int milliseconds)
   {
      TestSuite suite = new TestSuite();
      // JUnit runs the method named by the test name, so "sleep" must match the sleep() method.
      suite.addTest(new Delay("sleep", milliseconds));

      return suite;
   }


   /**
    * Create the Delay test suite.
    * <p>
    * @return a Test
    */

   public static Test suite()
   {
      // 20000 ms is 20 seconds.
      final int TwentySeconds = 20000;
      TestSuite suite = new TestSuite();
      suite.addTest(new Delay("sleep", TwentySeconds));

      // The Delay case becomes the template, so the base TestCase hooks wrap it with one pass.
      return addSetUpTearDowns(suite);
   }


   /**
    * Run the Delay tests.
    */

   public static void main(String[] args)
   {
      junit.textui.TestRunner.run(suite());
   }


/*
 * Tests.
 */

   /**
    * Sleep.
    */

   public void sleep()
      throws Throwable
   {
      try
      {
         // A negative delay throws IllegalArgumentException, which is logged and rethrown so the
         // test reports an error. An interrupt propagates as an error too.
         Thread.currentThread().sleep(milliseconds);
      }
      catch (IllegalArgumentException t)
      {
         log.print(t);
         throw t;
      }
   }


/*
 * Constructors.
 */

   /**
    * Constructor.
    * <p>
    * @param name name of the test case
    * @param milliseconds number of milliseconds for the delay
    */

   public Delay(String name, int milliseconds)
   {
      super(name);
      this.milliseconds = milliseconds;
   }


/*
 * Instance variables.
 */

   private static Log log = StdoutLog.getLog();
   /**
    * This is set once by the constructor.
    */
   int  milliseconds;

}
