package com.solmevia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying.
 */
public class Streamer
{
   /**
    * Copy an input stream to an output stream until the input ends.
    * <p>
    * @param in input stream
    * @param out output stream
    * @exception IOException when either stream fails
    */

   public static void copy(InputStream in, OutputStream out)
      throws IOException
   {
      byte[] buffer = new byte[BufferSize];
      int count;
      while ((count = in.read(buffer)) >= 0)
         out.write(buffer, 0, count);
      out.flush();
   }


   private static final int BufferSize = 8192;

}
