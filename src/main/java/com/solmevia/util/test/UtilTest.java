/*
 * JUnit tests for the util classes: elapsed-time text, joining a thread group, file handle checks,
 * running commands and filling localized strings. Several depend on the environment: echo and bash
 * on the path, and a strings bundle holding the keys used here.
 */
package com.solmevia.util.test;

import com.solmevia.test.TestCase;
import com.solmevia.util.FileHandlesCheck;
import com.solmevia.util.Localize;
import com.solmevia.util.Subprogram;
import com.solmevia.util.Threads;
import com.solmevia.util.Time;

import java.io.File;
import java.io.FileInputStream;

import junit.framework.Test;
import junit.framework.TestSuite;

public class UtilTest extends TestCase
{
    public static Test suite()
    {
        return new TestSuite(UtilTest.class);
    }

    public UtilTest(String name)
    {
        super(name);
    }

    public void testElapsedTimeString()
    {
        // 90061001 ms is 86400000 + 3600000 + 60000 + 1001, so one day, hour and minute and 1.001
        // seconds; the other cases show singular units, zero parts left out and milliseconds as
        // three decimals.
        assertEquals("1 day 1 hour 1 minute 1.001 seconds", Time.elapsedTimeString(90061001L));
        assertEquals("0 seconds", Time.elapsedTimeString(0));
        assertEquals("1 minute", Time.elapsedTimeString(60000));
        assertEquals("1 second", Time.elapsedTimeString(1000));
        assertEquals("0.050 seconds", Time.elapsedTimeString(50));
        assertEquals("2 weeks", Time.elapsedTimeString(2 * Time.MillisecondsInWeek));
    }

    public void testThreadsJoinWaitsForGroup() throws Throwable
    {
        ThreadGroup group = new ThreadGroup("util test");
        // A one-element array lets the anonymous thread set a flag that the test reads after join.
        final boolean[] finished = { false };
        Thread worker = new Thread(group, "util test worker") {
            public void run() {
                try { sleep(300); } catch (InterruptedException ie) { }
                finished[0] = true;
            }
        };
        Thread daemon = new Thread(group, "util test daemon") {
            public void run() {
                try { sleep(10000); } catch (InterruptedException ie) { }
            }
        };
        // join must wait for the 300 ms worker but not for this 10 s daemon, which should still be
        // alive when join returns.
        daemon.setDaemon(true);
        worker.start();
        daemon.start();

        assertTrue("worker not listed", Threads.getThreads().contains(worker));
        Threads.join(group);
        assertTrue("join returned before the worker ended", finished[0]);
        assertTrue("join waited for a daemon thread", daemon.isAlive());
        // Interrupting ends the daemon's sleep early so it does not linger after the test.
        daemon.interrupt();
    }

    public void testFileHandlesCheckSeesOpenedFile() throws Throwable
    {
        File file = File.createTempFile("utiltest.", ".tmp");
        file.deleteOnExit();
        // Made before the file is opened, so the open stream counts as a handle gained since the
        // check.
        FileHandlesCheck check = new FileHandlesCheck();

        FileInputStream in = new FileInputStream(file);
        try {
            assertTrue("open file not counted", check.getFileHandlesLeaked() >= 1);
            assertTrue("open file not listed",
                       check.getOpenedFiles().indexOf(file.getCanonicalPath()) >= 0);
            assertTrue("open file not listed on the second call",
                       check.getOpenedFiles().indexOf(file.getCanonicalPath()) >= 0);
        }
        finally {
            in.close();
        }
    }

    public void testSubprogramOutput()
    {
        assertEquals("hello\n", Subprogram.getCommandOutput(new String[] { "echo", "hello" }));
        // cat meets the empty input at once, so only the echo's output appears.
        assertEquals("in\n", Subprogram.getCommandOutput(new String[] { "bash", "-c", "cat; echo in" }));
        // exec fails for an unknown program, so null comes back.
        assertNull(Subprogram.getCommandOutput(new String[] { "no-such-command-here" }));
    }

    public void testLocalizePlaceholders()
    {
        assertEquals("Tests run: 10, passed: 7, failures: 2, errors: 1",
                     Localize.strings().getString("TestsResults",
                                                  new String[] { "10", "7", "2", "1" }));
        assertEquals("All 3 tests passed.", Localize.strings().getString("AllTestsPassed", "3"));
    }
}
