package com.solmevia.test;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.Timestamp;

import java.util.Enumeration;

import junit.extensions.RepeatedTest;
import junit.extensions.TestDecorator;
import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * This class defines a fixture for running multiple tests.
 */
public class TestCase extends junit.framework.TestCase
{

/*
 * Creating test suites.
 */
   /**
    * Add set up and tear downs for test cases in a test suite.
    * <p>
    * This method looks for a template from the test cases.
    * If found, it then adds setup-and-teardowns using the
    * virtual methods of the test case template.
    * <p>
    * @param suite the suite of tests
    * @return a Test
    */

   public static Test addSetUpTearDowns(TestSuite suite)
   {
      Test setup;

      // The first case found depth-first serves as the template. If none is found, the suite is
      // returned without any hooks.
      TestCase testTemplate = getTestCase(suite);
      if (testTemplate == null)
         setup = suite;
      else
         setup = addSetUpTearDowns(testTemplate, suite);

      return setup;
   }


   /**
    * Add set up and tear downs for test cases in a test suite,
    * using the virtual methods of the given test case template.
    * <p>
    * @param testTemplate an example test case
    * @param suite the suite of tests
    * @return a Test
    */

   public static Test addSetUpTearDowns(TestCase  testTemplate,
                                        TestSuite suite)
   {
      // The nesting is one-time set up, then for each pass: per-pass set up, the suite, per-pass
      // tear down; then one-time tear down.
      Test setup;

      // Create a test suite for per-pass test.
      setup                        = new TestSetup(testTemplate, suite)
      {
         protected final void setUp()
         {
            // getTestCase on the template returns it unchanged. The result is null only when no
            // template was given.
            TestCase testTemplate = TestCase.getTestCase( getTemplate() );
            if (testTemplate != null)
               testTemplate.perPassSetUp();
         }

         protected final void tearDown()
         {
            TestCase testTemplate = TestCase.getTestCase( getTemplate() );
            if (testTemplate != null)
               testTemplate.perPassTearDown();
         }
      };

      // Repeat the suite of tests.
      Test repeatedSuite      = new RepeatedTest( setup,
                                                  testTemplate.getTestPasses() );

      // Do a one time setup around that.
      setup = new TestSetup(testTemplate, repeatedSuite)
      {
         protected final void setUp()
         {
            TestCase testTemplate = TestCase.getTestCase( getTemplate() );
            if (testTemplate != null)
               testTemplate.oneTimeSetUp();
         }

         protected final void tearDown()
         {
            TestCase testTemplate = TestCase.getTestCase( getTemplate() );
            if (testTemplate != null)
               testTemplate.oneTimeTearDown();
         }
      };

      return setup;
   }


   /**
    * Get a test case within a test suite.
    * <p>
    * Descend recursively into the test suites to find
    * test cases.  Return the first test case found.
    * <p>
    * @param outerTest outer test
    * @return test case
    */

   public static TestCase getTestCase(Test outerTest)
   {
      // The result is null for an empty suite or for a Test that is neither a case, a decorator
      // nor a suite.
      TestCase testCase = null;

      Test test = outerTest;
      if (test instanceof TestCase)
         testCase = (TestCase) test;
      else if (test instanceof TestDecorator)
      {
         // Decorators, including the TestSetup wrappers made above, are unwrapped so that a case
         // is found inside them.
         test     = ( (TestDecorator) test ).getTest();
         testCase = getTestCase(test);
      }
      else if (test instanceof TestSuite)
      {
         TestSuite suite = (TestSuite) test;
         Enumeration tests = suite.tests();
         // Only the first element of each suite is searched. If the first element is an empty
         // suite, the result is null even when later elements hold cases.
         if (tests.hasMoreElements())
         {
            test = (Test) tests.nextElement();
            testCase = getTestCase(test);
         }
      }

      return testCase;
   }


   /**
    * Get log for tests.
    * <p>
    * @return log for test cases
    */

   protected static Log getLog()
   {
      return log;
   }


/*
 * Access methods.
 */
   /**
    * Return test description.
    * <p>
    * @return test description
    */

   public String getDescription()
   {
      return description;
   }


   /**
    * Set description.
    * <p>
    * @param description description text
    */

   public void setDescription(String description)
   {
      this.description = description;
   }


/*
 * Virtual methods.
 */

   /**
    * Virtualization of JUnit TestCase.runBare.
    * <p>
    * @exception Throwable exception while running the test
    */

   public void runBare()
      throws Throwable
   {
      Throwable testThrowable = null;
      // setUp is outside the try, so if it throws, neither the test nor tearDown runs.
      setUp();
      try
      {
         try
            { runTest(); }
         catch (Throwable t)
            { testThrowable = t; }
      }
      finally
      {
         //
         // If the test failed, only log an error from the
         // tear down, and report the test failure.
         //
         if (testThrowable == null)
            tearDown();
         else
         {
            // The outer catch swallows anything thrown while logging. This way the test's own
            // throwable is always the one rethrown.
            try
            {
               try
                  { tearDown(); }
               catch (Throwable t)
               {
                  log.println("following occured after a test failure:");
                  log.print(t);
               }
            }
            catch (Throwable throwable) { }

            throw testThrowable;
         }
      }
   }


   /**
    * Virtual get test passes method.
    * <p>
    * @return number of test passes
    */

   protected int getTestPasses()          { return 1;       }


   /**
    * Virtual methods: One time set up.
    */

   protected void oneTimeSetUp()       { }


   /**
    * Virtual methods: One time tear down.
    */

   protected void oneTimeTearDown()    { }


   /**
    * Virtual methods: Per pass set up.
    */

   protected void perPassSetUp()
   {
      // With one pass nothing is logged. The counter is static and shared by every TestCase in the
      // process.
      if (getTestPasses() > 1)
      {
         getLog().println(new StringBuffer()
                             .append( Timestamp.getTimestamp() )
                             .append(": ")
                             .append("Started test pass ")
                             .append(++testRunCount)
                             .append(" of ")
                             .append( getTestPasses() )
                             .toString());
      }
   }


   /**
    * Virtual methods: Per pass tear down.
    */

   protected void perPassTearDown()
   {
      if (getTestPasses() > 1)
      {
         getLog().println(new StringBuffer()
                             .append( Timestamp.getTimestamp() )
                             .append(": ")
                             .append("Finished test pass ")
                             .append(testRunCount)
                             .append(" of ")
                             .append( getTestPasses() )
                             .toString());

         // totalMemory is reported in bytes.
         getLog().println(new StringBuffer()
                             .append("Total memory: ")
                             .append( Runtime.getRuntime().totalMemory() )
                             .toString());

         // The last pass of a suite ends its count, so the next suite counts from 1.
         if (testRunCount >= getTestPasses())
            testRunCount = 0;
      }
   }


/*
 * Constructors.
 */

   /**
    * Construct a test case with no name.
    * <p>
    */

   public TestCase()
   {
      super();
   }


   /**
    * Construct a test case with a specified name.
    * <p>
    * @param name name of the test case
    */

   public TestCase(String name)
   {
      super(name);
   }



/*
 * Class variables.
 */

   private static Log log  = new LogFile();
   private static int  testRunCount = 0;

/*
 * Instance variables.
 */

   private String description;

}
