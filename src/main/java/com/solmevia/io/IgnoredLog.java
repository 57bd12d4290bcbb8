package com.solmevia.io;

/**
 * The log for exceptions that are expected and ignored, kept apart from the main log.
 */
public class IgnoredLog
{
   public static Log getLog()
   {
      return log;
   }


   private static final Log log = new LogFile("ignored.log");

}
