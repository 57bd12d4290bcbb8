package com.solmevia.envelopes.server;

import com.solmevia.io.LogFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

/**
 * Whether the Envelopes server runs: a running server records its process in the file
 * <code>envelopes.pid</code> of the Envelopes home.
 */
public class EnvelopesStatus
{
   /**
    * @return true when no recorded Envelopes server process is alive
    */

   public boolean isDown()
   {
      return !getProcess().isPresent();
   }


   /**
    * The recorded server process, when it is alive.
    */

   Optional<ProcessHandle> getProcess()
   {
      Optional<ProcessHandle> process = Optional.empty();
      try
      {
         if (file.exists())
            process = ProcessHandle.of(Long.parseLong(Files.readString(file.toPath()).trim()))
                                   .filter(ProcessHandle::isAlive);
      }
      catch (IOException | NumberFormatException e)
      {
         // An unreadable record is no running server.
      }
      return process;
   }


   /**
    * Record this process as the running server.
    */

   void recordRunning()
      throws IOException
   {
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), String.valueOf(ProcessHandle.current().pid()));
   }


   /**
    * Clear the record, if it is this process's.
    */

   void recordStopped()
   {
      Optional<ProcessHandle> process = getProcess();
      if (!process.isPresent() || process.get().pid() == ProcessHandle.current().pid())
         file.delete();
   }


   public EnvelopesStatus()
   {
   }


   private final File file = new File(LogFile.getHomeDirectory(), "envelopes.pid");

}
