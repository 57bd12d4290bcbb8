/*
 * Implements both services by handing every call to one OpenPGP instance built on this plugin, so
 * the crypto and key operations all work on the same keyring files; the two calls that read an
 * armoured key go to OpenPGP's static methods and never touch the keyrings.
 */
package com.solmevia.crypto;

import com.solmevia.crypto.key.KeyService;

import java.util.List;

/**
 * The OpenPGP crypto and key service on Bouncy Castle. Its name is its class name; its keyrings
 * are those of its <code>OpenPGP</code>.
 */
public class BouncyCastlePlugin implements CryptoService, KeyService
{
   public String encrypt(byte[] data, List<String> recipientUserIDs) throws CryptoException
   {
      // Fails with CryptoException as soon as any recipient lacks an encryptable key, so no
      // message is made for only some recipients.
      return openPGP.encrypt(data, recipientUserIDs);
   }

   public byte[] decrypt(String armoured, String userID, String passphrase)
      throws CryptoException
   {
      return openPGP.decrypt(armoured, userID, passphrase);
   }

   public boolean isValid(String userID) throws CryptoException
   {
      return openPGP.isValid(userID);
   }

   public String exportPublic(String userID) throws CryptoException
   {
      return openPGP.exportPublic(userID);
   }

   public void importPublic(String armouredKey) throws CryptoException
   {
      openPGP.importPublic(armouredKey);
   }

   public void generateKeyPair(String userID, String passphrase) throws CryptoException
   {
      openPGP.generateKeyPair(userID, passphrase);
   }

   public void delete(String userID) throws CryptoException
   {
      openPGP.delete(userID);
   }

   public boolean hasSecretKey(String userID) throws CryptoException
   {
      // Only checks that a secret key matches the address; it never tries a passphrase.
      return openPGP.getSecretKey(userID) != null;
   }

   public List<String> getKeyUserIDs(String armouredKey) throws CryptoException
   {
      return OpenPGP.getKeyUserIDs(armouredKey);
   }

   public String getFingerprint(String userID) throws CryptoException
   {
      return openPGP.getFingerprint(userID);
   }

   public String getKeyFingerprint(String armouredKey) throws CryptoException
   {
      return OpenPGP.getKeyFingerprint(armouredKey);
   }


   /**
    * OpenPGP names its keyring folder after this object's class name.
    */
   private final OpenPGP openPGP = new OpenPGP(this);

}
