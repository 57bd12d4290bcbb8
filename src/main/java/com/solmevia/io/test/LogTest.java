/*
 * Exercises the in-memory ByteArrayLog by writing through its print, printHex, println and
 * printStackTrace methods and then searching its getString() text for expected fragments. Each
 * test creates its own ByteArrayLog and closes it in a finally block. The flag tests first check a
 * default and write one entry. They then switch the flag off and repeat on a fresh log, so the
 * first entry cannot satisfy the second check. Captured text is also echoed to the shared static
 * LogFile through logTestLog, so a run shows what was produced, and the throwable checks share
 * isTestThrowable.
 */
package com.solmevia.io.test;

import com.solmevia.io.ByteArrayLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;
import com.solmevia.test.TestException;

import java.io.ByteArrayOutputStream;
import java.io.StringBufferInputStream;

import junit.framework.Test;
import junit.framework.TestSuite;

public class LogTest extends TestCase
{
    /**
     * Five bytes whose two-digit hex form "01 02 03 05 07" is the fragment the byte-array tests
     * search for; the "....." they also expect has one dot per byte, five in all.
     */
    private static final byte[] TestBytes = {
        1, 2, 3, 5, 7
    };

    /**
     * Message written by most tests, the text the content checks search for, and the message given
     * to each TestException.
     */
    private static final String TestString = "This is just a test";
    /**
     * One static instance shared by all test instances; only logTestLog and testToStringThrowable
     * write to it, and nothing asserts on its contents.
     */
    private static final LogFile log = new LogFile();

    /**
     * Each test runs as its own instance named after its method, so a new test method runs only
     * once it is added here; TestSuite runs them in the order listed.
     */
    public static Test suite()
    {
        TestSuite suite = new TestSuite();

        suite.addTest(new LogTest("testLogging"));
        suite.addTest(new LogTest("testCallerLogged"));
        suite.addTest(new LogTest("testThreadLogged"));
        suite.addTest(new LogTest("testTimeLogged"));
        suite.addTest(new LogTest("testPrintToPrintStream"));
        suite.addTest(new LogTest("testPrintString"));
        suite.addTest(new LogTest("testPrintThrowable"));
        suite.addTest(new LogTest("testPrintByteArray"));
        suite.addTest(new LogTest("testPrintByteArrayOutputStream"));
        suite.addTest(new LogTest("testPrintInputStream"));
        suite.addTest(new LogTest("testPrintStringAndByteArray"));
        suite.addTest(new LogTest("testPrintHexString"));
        suite.addTest(new LogTest("testPrintHexByteArray"));
        suite.addTest(new LogTest("testPrintStackTraceString"));
        suite.addTest(new LogTest("testPrintStackTrace"));
        suite.addTest(new LogTest("testPrintln"));
        suite.addTest(new LogTest("testToStringThrowable"));

        // Uses the one-argument addSetUpTearDowns, unlike AllTests, which also passes a template
        // instance.
        return addSetUpTearDowns(suite);
    }

    public LogTest(String name)
    {
        super(name);
    }

    /**
     * Returns true only when all three fragments appear: the TestException class name, a stack
     * line containing "at java.lang.", and the TestString message; a string holding only the
     * message returns false.
     */
    private final boolean isTestThrowable(String s)
    {
        boolean
            found = false;
        String
            className = TestException.class.getName();

        if ((s.indexOf(className) >= 0) &&
            (s.indexOf("at java.lang.") >= 0) &&
            (s.indexOf(TestString) >= 0))
        {
            found = true;
        }

        return found;
    }

    /**
     * Short form that labels the echoed output "test log".
     */
    private final void logTestLog(ByteArrayLog testLog)
    {
        logTestLog("test log", testLog);
    }

    /**
     * Wraps the captured text between start and end marker lines and writes it to the shared log;
     * the end marker follows the captured text directly, so it lands on its own line only if that
     * text ends in a newline.
     */
    private final void logTestLog(String message, ByteArrayLog testLog)
    {
        log.println(message + ":" + "\n-- start test log --\n" +
                    testLog.getString() + "-- end test log --\n");
    }

    public void testCallerLogged() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // The default is read on a fresh log before any setter has run.
            assertTrue("Default of isCallerLogged is not true", testLog.isCallerLogged());

            testLog.println(TestString);

            boolean
                found = false;

            // The caller is matched as the fully qualified class name, a dot and this method's
            // name, e.g. "com.solmevia.io.test.LogTest.testCallerLogged".
            if (testLog.getString().indexOf(getClass().getName() + "." + "testCallerLogged") >= 0)
            {
                found = true;
            }

            assertTrue("No caller logged when isCallerLogged() is true", found);

            testLog.setCallerLogged(false);

            assertFalse("setCallerLogged(false) failed", testLog.isCallerLogged());

            // A new log is needed because the first already holds the caller text; clearing the
            // flag on it would leave the old match in getString().
            testLog = new ByteArrayLog();

            testLog.setCallerLogged(false);

            testLog.println(TestString);

            logTestLog("no caller", testLog);

            found = false;

            if (testLog.getString().indexOf(getClass().getName() + "." + "testCallerLogged") >= 0)
            {
                found = true;
            }

            assertFalse("Caller logged when isCallerLogged() is false", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testLogging() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            assertTrue("Default of isLogging is not true", testLog.isLogging());

            testLog.println(TestString);

            boolean
                found = false;

            // Any non-empty output counts as logging having happened.
            if (testLog.getString().length() > 0)
            {
                found = true;
            }

            assertTrue("No logging when isLogging() is true", found);

            // println is expected to end the entry with "\n" specifically, not another line
            // separator.
            assertTrue("Test string not logged correctly when isLogging() is true", testLog.getString().endsWith(TestString + "\n"));

            testLog.setLogging(false);

            assertFalse("setLogging(false) failed", testLog.isLogging());

            // A fresh log, so the earlier entry cannot keep the output non-empty.
            testLog = new ByteArrayLog();

            testLog.setLogging(false);

            testLog.println(TestString);

            logTestLog("no logging", testLog);

            found = false;

            // With logging off, println must leave getString() at length zero.
            if (testLog.getString().length() <= 0)
            {
                found = true;
            }

            assertTrue("Logged when isLogging() is false", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintByteArray() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // Passing the byte array to print is expected to produce the same hex and dot
            // fragments that testPrintHexByteArray checks after printHex.
            testLog.print(TestBytes);

            logTestLog("byte array", testLog);

            boolean
                found = false;

            if ((testLog.getString().indexOf("01 02 03 05 07") >= 0) &&
                (testLog.getString().indexOf(".....") >= 0))
            {
                found = true;
            }

            assertTrue("Test string not logged properly", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintByteArrayOutputStream() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            ByteArrayOutputStream
                testData = new ByteArrayOutputStream();

            // Copies all five bytes, so the stream holds exactly TestBytes.
            testData.write(TestBytes, 0, TestBytes.length);

            // Only the label and the hex fragment are checked here, not the dots.
            testLog.print(TestString, testData);

            logTestLog("byte array output stream", testLog);

            boolean
                found = false;

            if ((testLog.getString().indexOf(TestString) >= 0) &&
                (testLog.getString().indexOf("01 02 03 05 07") >= 0))
            {
                found = true;
            }

            assertTrue("Test string not logged properly", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintHexByteArray() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            testLog.printHex(TestBytes);

            logTestLog("hex byte array", testLog);

            boolean
                found = false;

            if ((testLog.getString().indexOf("01 02 03 05 07") >= 0) &&
                (testLog.getString().indexOf(".....") >= 0))
            {
                found = true;
            }

            assertTrue("Test string not logged properly", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintHexString() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // printHex on a String is expected to give a hex dump of its characters together with
            // the readable text "This is".
            testLog.printHex(TestString);

            logTestLog("hex string", testLog);

            boolean
                found = false;

            if ((testLog.getString().indexOf("54 68 69 73 20 69 73") >= 0) &&
                (testLog.getString().indexOf("This is") >= 0))
            {
                found = true;
            }

            assertTrue("Test string not logged properly", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintInputStream() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // Both the label and the stream data come from TestString; the check needs the label
            // and a hex fragment of the streamed bytes.
            testLog.print(TestString, new java.io.StringBufferInputStream(TestString));

            logTestLog("input stream", testLog);

            boolean
                found = false;

            if ((testLog.getString().indexOf(TestString) >= 0) &&
                (testLog.getString().indexOf("54 68 69 73 20") >= 0))
            {
                found = true;
            }

            assertTrue("Test string not logged properly", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintStackTrace() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // The no-argument form is expected to record the current call stack, which includes a
            // frame starting "at com.solmevia.io.test.LogTest" from this test.
            testLog.printStackTrace();

            logTestLog("stack trace", testLog);

            boolean
                found = false;

            if (testLog.getString().indexOf("at " + getClass().getName()) >= 0)
            {
                found = true;
            }

            assertTrue("Test string not logged properly", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintStackTraceString() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // Same frame check as testPrintStackTrace, plus the message text.
            testLog.printStackTrace(TestString);

            logTestLog("stack trace string", testLog);

            boolean
                found = false;

            if ((testLog.getString().indexOf(TestString) >= 0) &&
                (testLog.getString().indexOf("at " + getClass().getName()) >= 0))
            {
                found = true;
            }

            assertTrue("Test string not logged properly", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintString() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // print adds no newline, so the output must end exactly with TestString.
            testLog.print(TestString);

            logTestLog(testLog);

            assertTrue("Test string not logged properly", testLog.getString().endsWith(TestString));
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintStringAndByteArray() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // The combined form must carry the label, the hex bytes and the five dots.
            testLog.print(TestString, TestBytes);

            logTestLog("string and byte array", testLog);

            boolean
                found = false;

            if ((testLog.getString().indexOf(TestString) >= 0) &&
                (testLog.getString().indexOf("01 02 03 05 07") >= 0) &&
                (testLog.getString().indexOf(".....") >= 0))
            {
                found = true;
            }

            assertTrue("Test string not logged properly", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintThrowable() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // print of a Throwable is expected to write the class name, the message and the stack
            // frames that isTestThrowable looks for.
            testLog.print(new TestException(TestString));

            logTestLog("throwable", testLog);

            assertTrue("Test string not logged properly", isTestThrowable(testLog.getString()));
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintToPrintStream() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            // The static form takes testLog as the destination, so TestString reaches it without
            // an instance print call.
            Log.print(TestString, testLog);

            logTestLog(testLog);

            assertTrue("Test string not logged properly", testLog.getString().endsWith(TestString));
        }
        finally
        {
            testLog.close();
        }
    }

    public void testPrintln() throws Throwable
    {
        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            testLog.println(TestString);

            logTestLog("println", testLog);

            // Unlike testPrintString, the entry must end with the "\n" that println adds.
            assertTrue("Test string not logged properly", testLog.getString().endsWith(TestString + "\n"));
        }
        finally
        {
            testLog.close();
        }
    }

    public void testThreadLogged() throws Throwable
    {
        // The marker is "[Thread[" because the thread entry is expected inside brackets, and
        // Thread.toString() itself begins with "Thread[".
        String
            ThreadString = "[Thread[";

        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            assertTrue("Default of isThreadLogged is not true", testLog.isThreadLogged());

            testLog.println(TestString);

            boolean
                found = false;

            if (testLog.getString().indexOf(ThreadString) >= 0)
            {
                found = true;
            }

            assertTrue("No thread logged when isThreadLogged() is true", found);

            testLog.setThreadLogged(false);

            assertFalse("setThreadLogged(false) failed", testLog.isThreadLogged());

            // A fresh log, so the thread text already written cannot match again.
            testLog = new ByteArrayLog();

            testLog.setThreadLogged(false);

            testLog.println(TestString);

            logTestLog("no thread", testLog);

            found = false;

            if (testLog.getString().indexOf(ThreadString) >= 0)
            {
                found = true;
            }

            assertFalse("Thread logged when isThreadLogged() is false", found);
        }
        finally
        {
            testLog.close();
        }
    }

    public void testTimeLogged() throws Throwable
    {
        // Any hyphen counts as the time stamp, so with the flag off the whole entry, including
        // caller and thread text, must contain no hyphen; TestString has none.
        String
            TimeString = "-";

        ByteArrayLog
            testLog = new ByteArrayLog();

        try
        {
            assertTrue("Default of isTimeLogged is not true", testLog.isTimeLogged());

            testLog.println(TestString);

            boolean
                found = false;

            if (testLog.getString().indexOf(TimeString) >= 0)
            {
                found = true;
            }

            assertTrue("No time logged when isTimeLogged() is true", found);

            testLog.setTimeLogged(false);

            assertFalse("setTimeLogged(false) failed", testLog.isTimeLogged());

            // A fresh log, so the earlier time stamp cannot match again.
            testLog = new ByteArrayLog();

            testLog.setTimeLogged(false);

            testLog.println(TestString);

            logTestLog("no time", testLog);

            found = false;

            if (testLog.getString().indexOf(TimeString) >= 0)
            {
                found = true;
            }

            assertFalse("Time logged when isTimeLogged() is false", found);
        }
        finally
        {
            testLog.close();
        }
    }

    /**
     * Converts the exception without a ByteArrayLog and checks the returned text directly, echoing
     * it to the shared log first.
     */
    public void testToStringThrowable() throws Throwable {
        String tString = Log.toString(new TestException(TestString));

        log.println("test priinting throwable:\n" + tString);

        assertTrue("Throwable not converted to String properly", isTestThrowable(tString));
    }

}
