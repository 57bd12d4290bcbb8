package com.solmevia.envelopes.server;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * Stops a running Envelopes server and starts it again, as a process of its own with the same
 * Envelopes home and class path.
 */
public class Restarter
{
   /**
    * End the running server, if there is one, and wait until it is down.
    */

   public static void stop()
   {
      EnvelopesStatus status = new EnvelopesStatus();
      Optional<ProcessHandle> process = status.getProcess();
      if (process.isPresent())
      {
         log.println("stopping Envelopes, process " + process.get().pid());
         process.get().destroy();
         waitFor(status, true);
      }
   }


   /**
    * Start the server as a process of its own and wait until it is up.
    */

   public static void start()
   {
      EnvelopesStatus status = new EnvelopesStatus();
      if (status.isDown())
      {
         String java = System.getProperty("java.home") + File.separator + "bin" + File.separator
                       + "java";
         ProcessBuilder builder = new ProcessBuilder(java,
                                                     "-Denvelopes.home=" + LogFile.getHomeDirectory(),
                                                     "-cp", System.getProperty("java.class.path"),
                                                     Main.class.getName());
         File output = new File(LogFile.getLogsDirectory(), "envelopes.out");
         output.getParentFile().mkdirs();
         builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(output));
         try
         {
            log.println("starting Envelopes");
            builder.start();
            waitFor(status, false);
         }
         catch (IOException ioe)
         {
            log.print(ioe);
         }
      }
   }


   /**
    * Wait until the server is down, or up, for a limited time.
    */

   private static void waitFor(EnvelopesStatus status, boolean down)
   {
      long end = System.currentTimeMillis() + WaitTime;
      while (status.isDown() != down && System.currentTimeMillis() < end)
      {
         try { Thread.sleep(PollTime); }
         catch (InterruptedException ie) { break; }
      }
      log.println("Envelopes is " + (status.isDown() ? "down" : "up"));
   }


   public Restarter()
   {
   }


   private static final long WaitTime = 60000;
   private static final long PollTime = 200;

   private static final Log log = new LogFile();

}
