package com.solmevia.io;

import java.io.OutputStream;

/**
 * An output stream that discards what is written to it.
 */
public class NullOutputStream extends OutputStream
{
   public static OutputStream getStream()
   {
      return new NullOutputStream();
   }


   public void write(int b) { }

   public void write(byte[] b, int off, int len) { }

}
