package com.solmevia.io;

import com.solmevia.util.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A log: each entry can carry a time, thread and caller prefix, and bytes are shown as hex dumps.
 * Subclasses say where the text goes.
 */
public abstract class Log
{
   /**
    * Print a message to a log.
    * <p>
    * @param s message
    * @param log log to print it to
    */

   public static void print(String s, Log log)
   {
      log.print(s);
   }


   /**
    * The text of a throwable: its type, message and stack frames, with its causes.
    * <p>
    * @param t throwable
    * @return text
    */

   public static String toString(Throwable t)
   {
      StringBuilder buffer = new StringBuilder();
      for (Throwable cause = t; cause != null; cause = cause.getCause())
      {
         if (cause != t)
            buffer.append("Caused by: ");
         buffer.append(cause.toString()).append('\n');
         appendFrames(buffer, cause.getStackTrace(), 0);
         if (cause.getCause() == cause)
            break;
      }
      return buffer.toString();
   }


   /**
    * Write text to the log's destination.
    * <p>
    * @param s text
    */

   protected abstract void write(String s);


   public void print(String s)
   {
      if (isLogging())
         write(limit(getPrefix() + s));
   }


   public void println(String s)
   {
      print(s + "\n");
   }


   public void println(Object o)
   {
      if (o instanceof Throwable)
         print((Throwable) o);
      else
         println(String.valueOf(o));
   }


   public void print(Throwable t)
   {
      print(toString(t));
   }


   public void print(byte[] bytes)
   {
      printHex(bytes);
   }


   public void print(String s, byte[] bytes)
   {
      println(s + "\n" + hexDump(bytes, 0, bytes.length));
   }


   public void print(String s, ByteArrayOutputStream stream)
   {
      print(s, stream.toByteArray());
   }


   public void print(String s, InputStream stream)
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try
         { Streamer.copy(stream, bytes); }
      catch (IOException ioe)
         { print(ioe); }
      print(s, bytes);
   }


   public void printHex(byte[] bytes)
   {
      println(hexDump(bytes, 0, bytes.length));
   }


   public void printHex(String s)
   {
      printHex(s.getBytes());
   }


   public void printStackTrace()
   {
      printStackTrace("stack trace");
   }


   public void printStackTrace(String s)
   {
      StringBuilder buffer = new StringBuilder(s).append('\n');
      // Frames 0 and 1 are getStackTrace and this method.
      appendFrames(buffer, Thread.currentThread().getStackTrace(), 2);
      print(buffer.toString());
   }


   public void close() { }

   public boolean isLogging()                  { return logging;        }
   public void setLogging(boolean on)          { logging = on;          }
   public boolean isTimeLogged()               { return timeLogged;     }
   public void setTimeLogged(boolean on)       { timeLogged = on;       }
   public boolean isThreadLogged()             { return threadLogged;   }
   public void setThreadLogged(boolean on)     { threadLogged = on;     }
   public boolean isCallerLogged()             { return callerLogged;   }
   public void setCallerLogged(boolean on)     { callerLogged = on;     }
   public int getMaxEntryLength()              { return maxEntryLength; }
   public void setMaxEntryLength(int length)   { maxEntryLength = length; }


   /**
    * Cut an entry to the maximum entry length, if there is one.
    */

   protected String limit(String s)
   {
      if (s.length() > maxEntryLength)
         s = s.substring(0, maxEntryLength) + "...\n";
      return s;
   }


   private String getPrefix()
   {
      StringBuilder prefix = new StringBuilder();
      if (timeLogged)
         prefix.append(Timestamp.getTimestamp()).append(' ');
      if (threadLogged)
         prefix.append('[').append(Thread.currentThread().toString()).append("] ");
      if (callerLogged)
      {
         StackTraceElement caller = getCaller();
         if (caller != null)
            prefix.append(caller.getClassName()).append('.')
                  .append(caller.getMethodName()).append(": ");
      }
      return prefix.toString();
   }


   /**
    * The first frame outside the log classes of this package.
    */

   private static StackTraceElement getCaller()
   {
      for (StackTraceElement frame : new Throwable().getStackTrace())
      {
         String name = frame.getClassName();
         if (!name.substring(0, name.lastIndexOf('.')).equals(Log.class.getPackageName()))
            return frame;
      }
      return null;
   }


   private static void appendFrames(StringBuilder buffer, StackTraceElement[] frames, int first)
   {
      for (int i = first; i < frames.length; i++)
      {
         StackTraceElement frame = frames[i];
         buffer.append("\tat ").append(frame.getClassName()).append('.')
               .append(frame.getMethodName()).append('(')
               .append(frame.getFileName() == null ? "Unknown Source"
                       : frame.getFileName() + ":" + frame.getLineNumber())
               .append(")\n");
      }
   }


   /**
    * Hex dump, 16 bytes a line: offset, hex bytes, then the printable characters with a dot for
    * each other byte.
    */

   private static String hexDump(byte[] bytes, int offset, int length)
   {
      final int LineLength = 16;
      StringBuilder buffer = new StringBuilder();
      for (int line = offset; line < offset + length; line += LineLength)
      {
         int end = Math.min(line + LineLength, offset + length);
         StringBuilder hex = new StringBuilder();
         StringBuilder text = new StringBuilder();
         for (int i = line; i < end; i++)
         {
            int b = bytes[i] & 0xff;
            if (hex.length() > 0)
               hex.append(' ');
            hex.append(String.format("%02x", b));
            text.append(b >= 32 && b < 127 ? (char) b : '.');
         }
         buffer.append(String.format("%08x  %-" + (LineLength * 3 - 1) + "s  %s%n",
                                     line - offset, hex, text));
      }
      return buffer.toString();
   }


   private boolean logging        = true;
   private boolean timeLogged     = true;
   private boolean threadLogged   = true;
   private boolean callerLogged   = true;
   private int     maxEntryLength = DefaultMaxEntryLength;

   private static final int DefaultMaxEntryLength = 100000;

}
