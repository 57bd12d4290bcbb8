package com.solmevia.crypto;

/**
 * A crypto or key operation that could not be done.
 */
public class CryptoException extends Exception
{
   /**
    * Construct a crypto exception.
    * <p>
    * @param message what went wrong
    */

   public CryptoException(String message)
   {
      super(message);
   }


   /**
    * Construct a crypto exception with its cause.
    * <p>
    * @param message what went wrong
    * @param cause the exception that caused it
    */

   public CryptoException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
