package com.solmevia.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lines of the SMTP and POP3 protocols, read and written as bytes so that 8-bit message text passes
 * unchanged. Commands and replies are ISO-8859-1 text ending in CRLF; message data ends with a line
 * holding a single dot, and its lines that start with a dot get one more.
 */
class Lines {

   private static final byte[] CRLF = { '\r', '\n' };

   /**
    * @return the next line with its line ending, or null at the end of the stream
    */
   static byte[] readLine(InputStream in) throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) >= 0) {
         line.write(b);
         if (b == '\n')
            break;
      }
      return (b < 0 && line.size() == 0) ? null : line.toByteArray();
   }

   /**
    * @return the next line as text without its line ending, or null at the end of the stream
    */
   static String readText(InputStream in) throws IOException {
      byte[] line = readLine(in);
      return line == null ? null : text(line);
   }

   static String text(byte[] line) {
      int length = line.length;
      while (length > 0 && (line[length - 1] == '\n' || line[length - 1] == '\r'))
         length--;
      return new String(line, 0, length, StandardCharsets.ISO_8859_1);
   }

   static void writeText(OutputStream out, String text) throws IOException {
      out.write(text.getBytes(StandardCharsets.ISO_8859_1));
      out.write(CRLF);
      out.flush();
   }

   /**
    * Reads message data up to the line holding a single dot, taking out the added dots.
    */
   static byte[] readData(InputStream in) throws IOException {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] line;
      while ((line = readLine(in)) != null && !text(line).equals(".")) {
         int start = (line.length > 0 && line[0] == '.') ? 1 : 0;
         data.write(line, start, line.length - start);
      }
      if (line == null)
         throw new IOException("connection closed in message data");
      return data.toByteArray();
   }

   /**
    * Writes message data with CRLF line endings, a dot added to lines that start with one, and
    * the line holding a single dot at the end.
    */
   static void writeData(OutputStream out, byte[] data) throws IOException {
      int start = 0;
      while (start < data.length) {
         int end = start;
         while (end < data.length && data[end] != '\n')
            end++;
         int length = end - start;
         if (length > 0 && data[end - 1] == '\r')
            length--;
         if (length > 0 && data[start] == '.')
            out.write('.');
         out.write(data, start, length);
         out.write(CRLF);
         start = end + 1;
      }
      writeText(out, ".");
   }
}
