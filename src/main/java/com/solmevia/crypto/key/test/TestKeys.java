package com.solmevia.crypto.key.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.OpenPGP;
import com.solmevia.crypto.key.KeyService;

/**
 * The test users' keys in a key service, each protected by its test passphrase.
 */
public class TestKeys
{
   public TestKeys(KeyService keyService)
   {
      this.keyService = keyService;
   }


   /**
    * The test passphrase: the local part of the address followed by "-passphrase", so
    * <code>Test User &lt;test@solmevia.local&gt;</code> has <code>test-passphrase</code>.
    */

   public static String getPassphrase(String userID)
   {
      String address = OpenPGP.getEmailAddress(userID);
      int at = address.indexOf('@');
      return (at < 0 ? address : address.substring(0, at)) + "-passphrase";
   }


   /**
    * @return true when userID has a valid public key and a secret key that opens with the test
    *         passphrase
    */

   public boolean isValid(String userID) throws CryptoException
   {
      boolean valid = keyService.isValid(userID) && keyService.hasSecretKey(userID);
      if (valid)
      {
         try
         {
            new OpenPGP((CryptoService) keyService).getPrivateKey(userID, getPassphrase(userID));
         }
         catch (CryptoException e)
         {
            valid = false;
         }
      }
      return valid;
   }


   /**
    * Make a new key pair with the test passphrase, in place of the user's keys.
    */

   public void add(String userID) throws CryptoException
   {
      keyService.delete(userID);
      keyService.generateKeyPair(userID, getPassphrase(userID));
   }


   public void delete(String userID) throws CryptoException
   {
      keyService.delete(userID);
   }


   private final KeyService keyService;

}
