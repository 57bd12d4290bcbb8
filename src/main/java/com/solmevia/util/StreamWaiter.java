/*
 * Background thread that polls three stream copiers every 100 ms and finishes once all of them
 * report done, so a caller can join it to wait for end of input on the standard streams.
 */
package com.solmevia.util;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.StreamCopier;

class StreamWaiter extends Thread {
    private boolean done;

    private StreamCopier stdinCopier;
    private StreamCopier stdoutCopier;
    private StreamCopier stderrCopier;

    private static final int SleepTime = 100;

    private static Log log = new LogFile();

    void setDone(boolean done_) { this.done = done_; }
    boolean isDone() { return this.done; }

    public void run() {
        log.println("started waiting for eof on streams");
        // Errors raised while polling are logged and the loop keeps going; a call to setDone(true)
        // from another thread also ends it.
        while (! this.isDone()) {
            try {
                if (stdinCopier.isDone() &&
                    stdoutCopier.isDone() &&
                    stderrCopier.isDone()) {
                    this.setDone(true);
                } else {
                    sleep(SleepTime);
                }
            } catch (Throwable t) {
                log.print(t);
            }
        }
        log.println("done waiting for eof on streams");
    }
    private final void resetDone() { this.setDone(false); }
    public StreamWaiter(StreamCopier  stdinCopier_,
                        StreamCopier stdoutCopier_,
                        StreamCopier stderrCopier_) {
        // Done starts false, so run polls at least once.
        this.resetDone();
        this.stdinCopier = stdinCopier_;
        this.stdoutCopier = stdoutCopier_;
        this.stderrCopier = stderrCopier_;
    }
}
