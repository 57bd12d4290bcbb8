package com.solmevia.net;

import com.solmevia.envelopes.server.Options;
import com.solmevia.io.LogFile;
import com.solmevia.io.Streamer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The directories of message files under the data directory: test messages in
 * <code>&lt;data&gt;/test</code> (mailboxes to split in its <code>mailboxes</code> folder) and
 * pending notices in <code>&lt;data&gt;/notices</code>.
 */
public class MessageDirectories
{
   /**
    * Set the data directory that the message directories are in; until set, it is
    * <code>Options.getDataDirectory()</code>.
    * <p>
    * @param dataDirectory data directory
    */

   public static synchronized void setDataDirectory(String dataDirectory)
   {
      MessageDirectories.dataDirectory = dataDirectory;
   }


   /**
    * The test message directory. When it is missing or empty, it is first filled with the
    * bundled sample messages and mailbox.
    * <p>
    * @return test message directory
    */

   public static synchronized String getTestDirectory()
   {
      File testDirectory = getDirectory(TestDirectoryName);
      String[] entries = testDirectory.list();
      if (entries != null && entries.length == 0)
         copySamples(testDirectory);
      return testDirectory.getPath();
   }


   /**
    * The directory of pending notice messages.
    * <p>
    * @return notices directory
    */

   public static synchronized String getNoticesDirectory()
   {
      return getDirectory(NoticesDirectoryName).getPath();
   }


   private static File getDirectory(String name)
   {
      String data = (dataDirectory == null) ? Options.getDataDirectory() : dataDirectory;
      File directory = new File(data, name);
      directory.mkdirs();
      return directory;
   }


   private static void copySamples(File testDirectory)
   {
      for (int i = 0; i < SampleFiles.length; i++)
      {
         File file = new File(testDirectory, SampleFiles[i]);
         file.getParentFile().mkdirs();
         try (InputStream in = MessageDirectories.class.getResourceAsStream(
                 SampleResourceFolder + SampleFiles[i]);
              OutputStream out = new FileOutputStream(file))
         {
            Streamer.copy(in, out);
         }
         catch (IOException ioe)
         {
            new LogFile().print(ioe);
         }
      }
   }


   private static final String TestDirectoryName    = "test";
   private static final String NoticesDirectoryName = "notices";

   // The bundled samples, as resources under SampleResourceFolder; paths are relative to the
   // test message directory.
   private static final String   SampleResourceFolder = "/testdata/";
   private static final String[] SampleFiles          = {
      "plain.eml",
      "multipart.eml",
      "latin1-qp.eml",
      "mailboxes/sample.mbox",
   };

   private static String dataDirectory = null;

}
