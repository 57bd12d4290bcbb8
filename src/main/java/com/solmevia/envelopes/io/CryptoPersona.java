package com.solmevia.envelopes.io;

/**
 * What an account uses with one crypto service: its passphrase.
 */
public class CryptoPersona
{
   public String getPassphrase()
   {
      return passphrase;
   }


   CryptoPersona(String passphrase)
   {
      this.passphrase = passphrase;
   }


   private final String passphrase;

}
