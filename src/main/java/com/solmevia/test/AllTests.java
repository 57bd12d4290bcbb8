package com.solmevia.test;

import com.solmevia.crypto.FatalError;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.Options;
import com.solmevia.envelopes.server.EnvelopesStatus;
import com.solmevia.envelopes.server.Main;
import com.solmevia.envelopes.server.Restarter;
import com.solmevia.io.LogFile;
import com.solmevia.net.NetUtilities;
import com.solmevia.util.FileHandlesCheck;
import com.solmevia.util.HeapCheck;
import com.solmevia.util.Threads;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Run all of the tests for the envelopes servers.
 */
public class AllTests extends TestCase
                      implements Constants,
                                 com.solmevia.envelopes.server.Constants, 
                                 com.solmevia.net.test.Constants,
                                 Options
{

/*
 * TestCase methods.
 */

   /**
    * Build a Test out of all the test suites given in this class.
    * <p>
    * @return a Test
    */

   public static Test suite()
   {
      // The suite starts empty and the sub-suites are added in addTests.
      TestSuite suite = new TestSuite();

      // init runs before any sub-suite is built. This way the logs directory, options file and
      // security providers are already set.
      init();

      // Any throwable while building the suites ends the process through fatalError.
      try
         { addTests(suite); }
      catch (Throwable t)
         { fatalError(t); }

      // The "template" case supplies the one-time hooks and the pass count that wrap the whole
      // suite. Its constructor calls init again, which does nothing after the first call.
      return addSetUpTearDowns(new AllTests("template"), suite);
   }


   /**
    * Run all of the tests for the test harness.
    */

   public static void main(String[] args)
   {
      System.exit(run(suite()));
   }


   /**
    * Run a test suite.
    * <p>
    * @param suite test suite
    * @return exit status: OkExitCode when every test passed, else ErrorExitCode
    */

   protected static int run(Test suite)
   {
      int status = ErrorExitCode;

      // A throwable from the run is logged and not rethrown; it counts as an error.
      try
      {
         if (com.solmevia.test.TestRunner.run(suite).wasSuccessful())
            status = OkExitCode;
      }
      catch (Throwable t)
         { log.print(t); }

      return status;
   }


   /**
    * Simple always succeed test.
    */

   public void testAlwaysSucceeds()
      throws Throwable
   {
   }


   /**
    * Simple always fail test.
    */

   public void testAlwaysFails()
      throws Throwable
   {
      // This test fails on purpose, so the failure reporting can be seen.
      assertTrue("Intentionally failed test", false);
   }


/*
 * Other public methods.
 */

   /**
    * Log a message to <code>System.err</code> and to the log file.
    * <p>
    * @param s the message to log
    */

   public static void log(String s)
   {
      // Each message goes to both standard error and the log file.
      System.err.println(s);
      log.println(s);
   }


/*
 * Overridable methods.
 */

   /**
    * Add all of the test suites to the comprehensive test suite.
    * <p>
    * @param suite test suite
    */

   protected static void addTests(TestSuite suite)
   {
      //
      // Util tests.
      //
      Test utilTest = com.solmevia.util.test.AllTests.suite();
      // Suites run in the order they are added: util, I/O, crypto, net, envelopes server,
      // envelopes I/O.
      suite.addTest(utilTest);

      //
      // I/O tests.
      //
      Test ioTest = com.solmevia.io.test.AllTests.suite();
      suite.addTest(ioTest);

      //
      // Crypto tests.
      //
      Test cryptoTest
         = com.solmevia.crypto.test.AllTests.suite(Main.getCryptoServices(),
                                                       Main.getOrbArgs());
      // The crypto suite takes its crypto services and ORB arguments from the server's Main.
      suite.addTest(cryptoTest);

      //
      // Net tests.
      //
      Test netTest = com.solmevia.net.test.AllTests.suite();
      suite.addTest(netTest);

      //
      // Envelopes Server tests.
      //
      Test envelopesTest
         = com.solmevia.envelopes.server.test.AllTests.suite();
      suite.addTest(envelopesTest);

      //
      // Envelopes I/O tests.
      //
      Test envelopesIoTest
         = com.solmevia.envelopes.io.test.AllTests.suite();
      suite.addTest(envelopesIoTest);
   }


   /**
    * Log a fatal error.
    * <p>
    * @param t throwable condition
    */

   protected static void fatalError(Throwable t)
   {
      System.err.println(t.toString());
      log.print(t);

      // exit(-1) is reached only if stopProgram returns.
      FatalError.stopProgram(t);
      System.exit(-1);
   }


   /**
    * Set the logs directory.
    */

   protected static void setLogsDirectory()
   {
      // Test logs go to the "test" logs directory, not the normal one.
      com.solmevia.envelopes.server.Options.setLogsDirectory(TestLogsDir);
   }


   /**
    * Set the per-test options file.
    */

   protected static void setOptionsFile()
   {
      // Tests read options.test.xml. It is loaded before the no-argument call and before
      // EnvelopesOptions.init.
      com.solmevia.envelopes.server.Options.getEnvelopesOptions("options.test.xml");
      com.solmevia.envelopes.server.Options.getEnvelopesOptions();
      EnvelopesOptions.init();
   }


   /**
    * Initialize test environment before a test.
    * <p>
    * These methods should not throw exceptions.
    */

   protected void oneTimeSetUp()
   {
      // init is guarded by a flag, so calling it here repeats no work after the first call.
      init();

      String startingMessage = "Starting test";
      log.println(startingMessage);

      // A fresh heap check is taken at each one-time set up and printed at tear down.
      heapCheck = new HeapCheck();
   }


   /**
    * Take down test after a test.
    * <p>
    * These methods should not throw exceptions.
    */

   protected void oneTimeTearDown()
   {
      String endingMessage = "Ending test";
      log.println(endingMessage);

      if (CheckFileHandles)
      {
         log.println(fileHandlesCheck.toString());
         System.err.println(fileHandlesCheck.toString()); // do not localize
      }

      log.println("running garbage collector");
      // The collector runs before the thread and heap reports, so that objects that can be
      // collected inflate them less. gc is only a request.
      Runtime.getRuntime().gc();

      //
      // Active threads after a cycle of a garbage collection.
      //
      log.println(new StringBuffer("active threads: ")
                     .append(Threads.getThreads()).toString());

      // Print the heap check.
      log.println(heapCheck.toString());

      //
      // Restart envelopes if it was running before.
      //
      if (envelopesWasRunning)
         Restarter.start( );

      // The pause happens whether or not envelopes was restarted.
      sleepCoupleOfSeconds();
   }


   /**
    * Return the number of test passes.
    * <p>
    * @return number of test passes
    */

   protected int getTestPasses() { return TestPasses; }


   /**
    * Per-pass set up.
    */

   protected void perPassSetUp() { }


   /**
    * Per-pass take down.
    */

   protected void perPassTearDown() { }


/*
 * Local methods.
 */

   /**
    * Sleep a couple of seconds.
    */

   private static final void sleepCoupleOfSeconds()
   {
      // 2000 ms is two seconds.
      final int Delay = 2000;

      // An interrupt ends the sleep early and is ignored.
      try { Thread.sleep(Delay); }
      catch (InterruptedException ie) { }
   }


   /**
    * Initialize the per-process test state.
    */

   private static final void init()
   {
      // This runs once per process. Later calls from suite() and from each constructor return at
      // once.
      if (!inited)
      {
         //
         // Set the logs directory for tests.
         //
         setLogsDirectory();

         //
         // Get a separate options file for test.
         //
         setOptionsFile();

         //
         // Set the default security providers.
         //
         NetUtilities.setDefaultSecurityProviders();

         //
         // If envelopes is running, stop it.  This is so
         // that the per-test envelopes servers can be started
         // and stopped.
         //
         EnvelopesStatus envelopesStatus = new EnvelopesStatus();
         // The state is recorded here so that oneTimeTearDown restarts envelopes only if it was
         // running.
         envelopesWasRunning = ! envelopesStatus.isDown( );
         if (envelopesWasRunning)
            Restarter.stop( );

         // The flag is set only after every step succeeds. If a step throws, the next call repeats
         // all of them.
         inited = true;
      }
   }


/*
 * Constructors.
 */

   /**
    * Create a test case with the specified name.
    * <p>
    * @param name name of the test case
    */

   public AllTests(String name)
   {
      super(name);
      init();
   }


/*
 * Class variables.
 */

   private static final boolean RunAllTests      = true;
   /**
    * With one pass, RepeatedTest runs the suite once.
    */
   private static final int     TestPasses       = 1;

   /**
    * Check for leaking file handles.
    * Normally should be false.
    */
   private static final boolean CheckFileHandles = false;

   /**
    * This is a relative logs directory name.
    */
   private static final String TestLogsDir       = "test";

   private static int  testRunCount              = 0;

   private static HeapCheck heapCheck;
   private static FileHandlesCheck fileHandlesCheck;

   private static LogFile log = new LogFile();

   private static boolean inited                 = false;
   /**
    * This is set only by init and is read at one-time tear down.
    */
   private static boolean envelopesWasRunning    = false;

}
