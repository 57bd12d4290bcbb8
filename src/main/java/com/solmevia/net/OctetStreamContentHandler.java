/*
 * Turns an application/octet-stream data source into a byte array, through both getContent and
 * getTransferData with its single byte-array flavor, and writes a byte array or a copied input
 * stream back out; content of any other class is refused with an exception.
 */
package com.solmevia.net;

import com.solmevia.io.Streamer;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.activation.UnsupportedDataTypeException;

/**
 * The content handler of application/octet-stream (META-INF/mailcap): the content of a binary
 * part is its bytes, so that a byte array set as content comes back as one.
 */
public class OctetStreamContentHandler implements DataContentHandler {

   /**
    * Byte array as the representation class is what lets content set as bytes come back as bytes.
    */
   private static final ActivationDataFlavor Flavor =
      new ActivationDataFlavor(byte[].class, "application/octet-stream", "Binary data");

   public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { Flavor };
   }

   public Object getTransferData(DataFlavor flavor, DataSource source) throws IOException {
      // A flavor other than the byte-array one gives null rather than an exception.
      return Flavor.equals(flavor) ? getContent(source) : null;
   }

   public Object getContent(DataSource source) throws IOException {
      try (InputStream in = source.getInputStream()) {
         // The whole source is read into memory; the try closes the source's stream even when
         // reading fails.
         return in.readAllBytes();
      }
   }

   /**
    * The type argument is not consulted; only the class of the content decides how it is written.
    */
   public void writeTo(Object content, String type, OutputStream out) throws IOException {
      if (content instanceof byte[])
         out.write((byte[]) content);
      else if (content instanceof InputStream)
         Streamer.copy((InputStream) content, out);
      else
         throw new UnsupportedDataTypeException("not binary content: " + content.getClass());
   }
}
