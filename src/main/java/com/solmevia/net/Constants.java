package com.solmevia.net;

/**
 * Constants of the mail proxies and messages.
 */
public interface Constants
{
   /**
    * Subject of the session summary notice; a summary's subject ends with it.
    */
   public static final String SessionSummarySubject = "Session summary";

   /**
    * Subject of a message that replaces one that could not be read; the replacement's
    * subject starts with it.
    */
   public static final String BadMessageSubject = "Bad message";

}
