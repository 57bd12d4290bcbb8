package com.solmevia.io;

/**
 * The log that gathers exceptions, kept apart from the main log.
 */
public class ExceptionLog
{
   public static Log getLog()
   {
      return log;
   }


   private static final Log log = new LogFile("exceptions.log");

}
