package com.solmevia.crypto;

/**
 * Names the crypto services.
 */
public class CryptoServiceFactory
{
   /**
    * Get the name of the default crypto service: its class name.
    * <p>
    * @return default service name
    */

   public static String getDefaultCryptoServiceName()
   {
      return BouncyCastlePlugin.class.getName();
   }


   private CryptoServiceFactory()
   {
   }
}
