package com.solmevia.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A log kept in memory.
 */
public class ByteArrayLog extends Log
{
   protected synchronized void write(String s)
   {
      byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
      buffer.write(bytes, 0, bytes.length);
   }


   /**
    * Return all that was logged.
    * <p>
    * @return logged text
    */

   public synchronized String getString()
   {
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
   }


   private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

}
