package com.solmevia.test;

import com.solmevia.io.LogFile;

import java.io.PrintStream;

import junit.framework.Test;
import junit.framework.TestResult;

/**
 * Test runner.
 * <p>
 * This class exists to return a status for the test results.
 */
public class TestRunner
       extends junit.textui.TestRunner
{
/*
 * Running.
 */
   /**
    * Run a test suite.
    * <p>
    * @param test test cases to run
    * @return test result
    */

   public static TestResult run(Test test)
   {
      TestRunner runner = new TestRunner();
      // The TestResult is returned so callers can inspect the outcome.
      return runner.doRun(test);
   }


/*
 * Constructors.
 */

   /**
    * Construct a test runner.
    * <p>
    */

   public TestRunner()
   {
      // Output goes to System.out through this package's ResultPrinter, which also writes to the
      // log file.
      this( new ResultPrinter(log) );
   }


   /**
    * Construct a test runner.
    * <p>
    * @param writer print to write output to
    */

   public TestRunner(PrintStream writer)
   {
      // This uses JUnit's own printer, not this package's ResultPrinter.
      super(writer);
   }


   /**
    * Construct a test runner.
    * <p>
    * @param printer result printer
    */

   public TestRunner(junit.textui.ResultPrinter printer)
   {
      super(printer);
   }

/*
 * Class variables.
 */
   /**
    * Log file.
    */
   private static LogFile log = new LogFile();

}
