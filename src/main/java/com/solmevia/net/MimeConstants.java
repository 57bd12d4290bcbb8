/*
 * Names of MIME headers and content types; the text and multipart types use a wildcard subtype,
 * while message/rfc822 is exact.
 */
package com.solmevia.net;

/**
 * MIME header names and content types.
 */
public interface MimeConstants
{
   public static final String ContentTransferEncodingHeader = "Content-Transfer-Encoding";
   public static final String ContentTypeHeader             = "Content-Type";

   public static final String TextType      = "text/*";
   public static final String MultipartType = "multipart/*";
   public static final String MessageType   = "message/rfc822";

}
