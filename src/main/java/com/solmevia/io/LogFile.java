package com.solmevia.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A log that appends to a file in the logs directory of the Envelopes home. The directory is
 * resolved at each write, since logs are made in static fields before the directory is set.
 */
public class LogFile extends Log
{
   /**
    * The Envelopes home: the system property <code>envelopes.home</code>, else
    * <code>~/.envelopes</code>.
    * <p>
    * @return home directory
    */

   public static String getHomeDirectory()
   {
      return System.getProperty("envelopes.home",
                                System.getProperty("user.home") + File.separator + ".envelopes");
   }


   /**
    * Set the subdirectory of the logs directory that logs go to from now on.
    * <p>
    * @param name relative directory name
    */

   public static void setLogsDirectory(String name)
   {
      logsSubdirectory = name;
   }


   /**
    * Get the directory that logs go to now.
    * <p>
    * @return logs directory
    */

   public static String getLogsDirectory()
   {
      String dir = getHomeDirectory() + File.separator + "logs";
      if (logsSubdirectory != null)
         dir += File.separator + logsSubdirectory;
      return dir;
   }


   protected void write(String s)
   {
      File file = new File(getLogsDirectory(), fileName);
      synchronized (LogFile.class)
      {
         try
         {
            if (!file.equals(openFile))
            {
               if (writer != null)
                  writer.close();
               file.getParentFile().mkdirs();
               writer = new FileWriter(file, true);
               openFile = file;
            }
            writer.write(s);
            writer.flush();
         }
         catch (IOException ioe)
         {
            System.err.println(fileName + ": " + ioe);
            System.err.print(s);
         }
      }
   }


   public LogFile()
   {
      this(DefaultFileName);
   }


   public LogFile(String fileName)
   {
      this.fileName = fileName;
   }


   private static final String DefaultFileName = "envelopes.log";

   private static String logsSubdirectory = null;
   // One file is open at a time, shared by every LogFile that writes to it.
   private static File   openFile         = null;
   private static Writer writer           = null;

   private final String fileName;

}
