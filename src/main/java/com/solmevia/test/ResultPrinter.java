package com.solmevia.test;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.Localize;
import com.solmevia.util.Time;

import java.io.PrintStream;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestResult;

/**
 * Result printer.
 * <p>
 * This class exists to modify the user interface, and to send output
 * to a log file, as well as to the specified output stream.
 */
public class ResultPrinter
       extends junit.textui.ResultPrinter
{
/*
 * Other methods.
 */
   /**
    * Method to handle when a test started.
    * <p>
    * @param test test that started
    */

   public void startTest(Test test)
   {
      // This is reset per test, so "passed" prints only if no error or failure arrived before
      // endTest.
      testOk = true;

      String testPackage = getTestPackage(test);
      String testName    = getTestName(test);

      // The package header prints only when it differs from the previous test's. It starts empty
      // after resetState.
      if (! lastTestPackage.equals(testPackage))
      {
         log.println(testPackage);
         getWriter().println(testPackage);
         lastTestPackage = testPackage;
      }

      // There is no newline here. endTest, addError or addFailure finishes the line.
      getWriter().print(new StringBuffer()
                           .append("    ")
                           .append(testName)
                           .toString());
      logEvent(test, "started");
   }


   /**
    * Method to handle when a test ended.
    * <p>
    * @param test test that ended
    */

   public void endTest(Test test)
   {
      logEvent(test, "ended");
      // The line is finished here only for a passing test. A failing test's line was finished by
      // addError or addFailure.
      if (testOk)
         getWriter().println(new StringBuffer()
                                .append(' ')
                                .append(PassedString)
                                .toString());
   }


   /**
    * Add an error.
    * <p>
    * @param test test where the error occurred
    * @param t error condition
    */

   public void addError(Test  test,
                        Throwable t)
   {
      logEvent(test, "error");
      log.print(t);
      getWriter().println(new StringBuffer()
                             .append(' ')
                             .append(ErrorString)
                             .toString());
      testOk = false;
      // ExitOnError is false, so an error never stops the run.
      if (ExitOnError)
         exit( (t == null ? "test error" : t.getMessage()) );
   }


   /**
    * Add a failure.
    * <p>
    * @param test test where the error occurred
    * @param t error condition
    */

   public void addFailure(Test            test,
                          AssertionFailedError t)
   {
      logEvent(test, "failed");
      log.print(t);
      getWriter().println(new StringBuffer()
                             .append(' ')
                             .append(FailedString)
                             .toString());
      testOk = false;
      // ExitOnFailure is false, so a failure never stops the run.
      if (ExitOnFailure)
         exit( (t == null ? "test failure" : t.getMessage()) );
   }


   /**
    * Print a header.
    * <p>
    * @param runTime time to run the tests (in milliseconds)
    */

   protected void printHeader(long runTime)
   {
      getWriter().println();
      getWriter().println(new StringBuffer()
                             .append("Time: ")
                             .append(elapsedTimeAsString(runTime))
                             .toString());
   }


   /**
    * Print a footer.
    * <p>
    * @param result test result
    */

   protected void printFooter(TestResult result)
   {
      getWriter().println();

      if ( result.wasSuccessful() )
      {
         // Zero runs, more than one run, and exactly one run each get their own message.
         if (result.runCount() < 1)
            getWriter().println(Localize.strings().getString("NoTestsToRun"));
         else if (result.runCount() > 1)
         {
            String total = String.valueOf( result.runCount() );
            getWriter().println(Localize.strings().getString("AllTestsPassed", total));
         }
         else
            getWriter().println(Localize.strings().getString("ExactlyOneTestPassed"));
      }
      else
      {
         // The summary wording depends on which of the error and failure counts are nonzero.
         if (result.errorCount() > 0 && result.failureCount() > 0)
            getWriter().println(Localize.strings().getString("TestFailErrorSummary"));
         else if (result.errorCount() > 0)
            getWriter().println(Localize.strings().getString("TestErrorSummary"));
         else if (result.failureCount() > 0)
            getWriter().println(Localize.strings().getString("TestFailureSummary"));

         // Example: 10 runs with 2 failures and 1 error gives 7 passed.
         int totalNotPassed = result.failureCount() + result.errorCount();
         int totalPassed    = result.runCount() - totalNotPassed;

         //
         // Never report a negative number of passed tests.
         //
         if (totalPassed < 0)
            totalPassed = 0;

         // The argument order is runs, passed, failures, errors. It must match the placeholders in
         // "TestsResults".
         String[] results = {String.valueOf( result.runCount() ),
                             String.valueOf( totalPassed ),
                             String.valueOf( result.failureCount() ),
                             String.valueOf( result.errorCount() )    };
         String resultsSummary = Localize.strings().getString("TestsResults", results);
         getWriter().println(resultsSummary);
      }

      getWriter().println();
   }


   /**
    * Elapse time as a string.
    * <p>
    * @param runTime time elapsed (in milliseconds)
    * @return string with elapsed time
    */

   protected String elapsedTimeAsString(long runTime)
   {
      // This rounds to the nearest whole second. 1499 ms becomes 1 s, and 1500 ms becomes 2 s,
      // passed on as 2000 ms.
      long secs      = (runTime + 500) / Time.MillisecondsInSecond;
      long millisecs = secs * Time.MillisecondsInSecond;

      return Time.elapsedTimeString(millisecs);
   }


/*
 * Misc methods.
 */

   /**
    * Exit the test run.
    * <p>
    * @param why message to why an exit occurred
    */

   private final void exit(String why)
   {
      String msg = new StringBuffer()
                      .append("Exiting on ")
                      .append(why)
                      .toString();
      log.println(msg);
      System.err.println(msg);
      // Exit status 1 ends the whole test run.
      System.exit(1);
   }


   /**
    * Get test name.
    * <p>
    * @param test the current test
    * @return test name
    */

   private final String getTestName(Test test)
   {
      final String TestPrefix = "test";

      String name = test.toString();

      // A JUnit case prints as "name(Class)". Example:
      // "testAlwaysFails(com.solmevia.test.AllTests)" becomes "AlwaysFails" after the part
      // from '(' and the "test" prefix are dropped.
      int i = name.indexOf('(');
      if (i >= 0)
         name = name.substring(0, i);

      if ( name.startsWith(TestPrefix) )
         name = name.substring( TestPrefix.length() );

      // Only this package's TestCase carries a description. A null description is left off.
      if ( test instanceof TestCase )
      {
         TestCase testCase = (TestCase) test;
         String description = testCase.getDescription();
         if (description != null)
            name = new StringBuffer()
                      .append(name)
                      .append(' ')
                      .append(description)
                      .toString();
      }
      return name;
   }


   /**
    * Get test case or suite name.
    * <p>
    * @param test the current test
    * @return test name
    */

   private final String getTestPackage(Test test)
   {
      final String TestSubpackage = ".test";

      String className = test.toString();

      // Part of the class name is in "()"
      int i = className.indexOf('(');
      // This takes the text between the first '(' and the last character, and expects ')' to be
      // last.
      if (i >= 0)
         className = className.substring(i+1, className.length() - 1);

      // Package with test as a subpackage.
      String packageName = "";

      // Put the class in a separate string.
      int index = className.indexOf(TestSubpackage);
      // Example: "com.solmevia.io.test.LogTest" gives package "com.solmevia.io" and class
      // "LogTest". The +1 skips the dot after "test". Without ".test", the whole name is the class
      // and the package stays empty.
      if (index != -1)
      {
         packageName = className.substring(0, index);
         className   = className.substring(index + TestSubpackage.length()+1);

         // If the class inherits "Test" in the name, remove it.
         index = className.lastIndexOf("Test");
         // Everything from the last "Test" on is dropped. "LogTest" becomes "Log", and "AllTests"
         // becomes "All".
         if (index != -1)
            className = className.substring(0, index);
      }

      String[] variables = {className, packageName};
      // The argument order is class, then package, as "TestingClass" expects.
      return Localize.strings().getString("TestingClass", variables);
   }


   /**
    * Log an event.
    * <p>
    * @param test the current test
    * @param event the event text
    */

   private final void logEvent(Test   test,
                         String event)
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("    ");
      buffer.append(getTestName(test));
      buffer.append(' ');
      buffer.append(event);

      log.println(buffer.toString());
   }


   /**
    * Reset the state.
    */

   private final void resetState()
   {
      // An empty last package makes the first test always print its header.
      testOk = true;
      lastTestPackage = "";
   }


/*
 * Constructors.
 */

   /**
    * Construct a result printer.
    * <p>
    * @param log the log for results output
    */

   public ResultPrinter(LogFile log)
   {
      super(System.out);
      resetState();

      // log is static, so this replaces the log for every ResultPrinter.
      ResultPrinter.log = log;
   }


   /**
    * Construct a result printer.
    * <p>
    * @param writer the print stream for results output
    */

   public ResultPrinter(PrintStream writer)
   {
      // This constructor keeps the default LogFile log.
      super(writer);
      resetState();
   }


/*
 * Class variables.
 */

   // Exit on error in test?
   private static final boolean ExitOnError    = false;

   // Exit on failure in test?
   private static final boolean ExitOnFailure  = false;

   /**
    * These strings are looked up once, when the class loads.
    */
   private static final String PassedString    = Localize.strings().getString("TestPassed");
   private static final String FailedString    = Localize.strings().getString("TestFailed");
   private static final String ErrorString     = Localize.strings().getString("TestError");

   /**
    * Log file.
    */
   private static Log log = new LogFile();

/*
 * Instance variables.
 */

   private boolean testOk;
   private String  lastTestPackage;

}
