package com.solmevia.crypto;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Ends the program after an error it cannot go on from.
 */
public class FatalError
{
   /**
    * Log the throwable and stop the program with an error status.
    * <p>
    * @param t what went wrong
    */

   public static void stopProgram(Throwable t)
   {
      log.println("fatal error, stopping");
      log.print(t);
      System.exit(ErrorExitCode);
   }


   private static final int ErrorExitCode = 1;

   private static final Log log = new LogFile();

}
