/*
 * Copies an input stream to an output stream on its own daemon thread, closes the output after the
 * input ends, and reports through isDone when run has finished.
 */
package com.solmevia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies one stream to another until the input ends.
 */
public class StreamCopier extends Thread
{
   public StreamCopier(InputStream in, OutputStream out)
   {
      this.in = in;
      this.out = out;
      // As a daemon thread, a copier blocked on a read does not keep the JVM running.
      setDaemon(true);
   }


   public void run()
   {
      try
      {
         Streamer.copy(in, out);
         out.close();
      }
      catch (IOException ioe)
         { log.print(ioe); }
      finally
         { done = true; }
   }


   public boolean isDone()
   {
      return done;
   }


   private static final Log log = new LogFile();

   private final InputStream  in;
   private final OutputStream out;
   /**
    * The flag is volatile so that isDone, when called from another thread, sees the value set in
    * finally.
    */
   private volatile boolean   done = false;

}
