/*
 * Lists and waits for live threads, starting by default from the root thread group, which is
 * reached by climbing parents from the current thread's group.
 */
package com.solmevia.util;

import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Threads {

    private static LogFile log = new LogFile();

    public static List getThreads() {
        return getThreads(getAncestorGroup());
    }

    public static List getThreads(ThreadGroup group) {
        List threads = new Vector();
        // enumerate fills the array recursively through subgroups and drops any threads beyond
        // 1000; the list stops at the first empty slot.
        final int MaxThreads = 1000;
        Thread[] threadArray = new Thread[MaxThreads];
        group.enumerate(threadArray, true);
        for (int i = 0; i < threadArray.length; i++) {
            if (threadArray[i] == null)
                break;
            threads.add(threadArray[i]);
        }
        return threads;
    }

    public static ThreadGroup getAncestorGroup() {
        ThreadGroup ancestorGroup = Thread.currentThread().getThreadGroup();
        // Each step reads the parent of the group found so far, so the loop ends at the group
        // whose parent is null.
        for (ThreadGroup parentGroup = ancestorGroup.getParent();
             parentGroup != null;
             parentGroup = ancestorGroup.getParent())
        {
            ancestorGroup = parentGroup;
        }
        return ancestorGroup;
    }

    public static void joinAll() {
        join(getAncestorGroup());
    }

    /**
     * Joins each live non-daemon thread in turn, so it returns once every listed thread has ended
     * or its wait was interrupted; an interrupt is logged and the next thread is tried.
     */
    public static void join(ThreadGroup group) {
        for (Iterator i = getThreads(group).iterator(); i.hasNext(); ) {
            Thread thread = (Thread) i.next();
            // Joining the current thread or a daemon thread, such as the JVM's own, would wait
            // forever, so they are skipped.
            if (thread != Thread.currentThread() && thread.isAlive() && !thread.isDaemon()) {
                log.println("waiting for thread: " + thread);
                try {
                    thread.join();
                } catch (InterruptedException ie) {
                    log.println("thread interrupted: " + thread);
                }
                log.println("thread done: " + thread);
            }
            Thread.yield();
        }
        log.println("All threads are done");
    }
}
