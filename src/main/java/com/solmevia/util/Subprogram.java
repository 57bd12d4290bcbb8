/*
 * Runs an external command with empty standard input, collects its standard output and error on
 * separate copier threads, and returns the output as a string once the process has ended, logging
 * any error output.
 */
package com.solmevia.util;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Run other programs.
 */
public class Subprogram
{
   /**
    * Run a command and return its standard output.
    * <p>
    * @param command the program and its arguments
    * @return standard output, or null when the command cannot be run
    */

   public static String getCommandOutput(String[] command)
   {
      String output = null;
      try
      {
         Process process = Runtime.getRuntime().exec(command);
         ByteArrayOutputStream stdout = new ByteArrayOutputStream();
         ByteArrayOutputStream stderr = new ByteArrayOutputStream();
         // An empty input stream gives the child end of input at once, so a command that reads
         // stdin, such as cat, does not wait.
         StreamCopier stdinCopier  = new StreamCopier(new ByteArrayInputStream(new byte[0]),
                                                      process.getOutputStream());
         // Draining both output pipes concurrently keeps the child from blocking on a full pipe.
         StreamCopier stdoutCopier = new StreamCopier(process.getInputStream(), stdout);
         StreamCopier stderrCopier = new StreamCopier(process.getErrorStream(), stderr);
         StreamWaiter waiter = new StreamWaiter(stdinCopier, stdoutCopier, stderrCopier);
         stdinCopier.start();
         stdoutCopier.start();
         stderrCopier.start();
         waiter.start();
         waiter.join();
         process.waitFor();
         if (stderr.size() > 0)
            log.println(command[0] + ": " + stderr.toString());
         // Decoded with the platform default charset; the output is returned even when error
         // output was logged.
         output = stdout.toString();
      }
      catch (IOException | InterruptedException e)
      {
         // A command that cannot be started, or an interrupted wait, gives null.
         log.print(e);
      }
      return output;
   }


   private static Log log = new LogFile();

}
