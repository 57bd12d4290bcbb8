package com.solmevia.io;

/**
 * A log that writes to standard output.
 */
public class StdoutLog extends Log
{
   public static Log getLog()
   {
      return log;
   }


   protected void write(String s)
   {
      System.out.print(s);
      System.out.flush();
   }


   private static final Log log = new StdoutLog();

}
