package com.solmevia.envelopes.server;

import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;

/**
 * Where the server keeps its things, and its options.
 */
public class Options
{
   /**
    * Send logs to a subdirectory of the logs directory from now on.
    * <p>
    * @param name relative directory name
    */

   public static void setLogsDirectory(String name)
   {
      LogFile.setLogsDirectory(name);
   }


   /**
    * @return the data directory: data in the Envelopes home
    */

   public static String getDataDirectory()
   {
      return LogFile.getHomeDirectory() + "/data";
   }


   /**
    * Load an options file of the Envelopes home, first copied there from the bundled file of
    * the same name when missing, and make it the current options.
    * <p>
    * @param name file name, e.g. options.test.xml
    * @return the options
    */

   public static EnvelopesOptions getEnvelopesOptions(String name)
   {
      return EnvelopesOptions.load(name);
   }


   /**
    * @return the current options; options.xml when no other file was loaded
    */

   public static EnvelopesOptions getEnvelopesOptions()
   {
      return EnvelopesOptions.getCurrent();
   }

}
