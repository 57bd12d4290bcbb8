package com.solmevia.crypto.key;

import com.solmevia.crypto.CryptoException;

import java.util.List;

/**
 * A service that keeps the keys of users. A key matches a user ID when the key's user ID holds
 * the email address of that ID, ignoring case.
 */
public interface KeyService
{
   /**
    * @param userID user ID or address
    * @return true when there is a usable public key for that address
    */

   boolean isValid(String userID) throws CryptoException;


   /**
    * @param userID user ID or address
    * @return the ASCII-armoured public key, the same text each time; null when none
    */

   String exportPublic(String userID) throws CryptoException;


   /**
    * @param armouredKey an ASCII-armoured public key
    */

   void importPublic(String armouredKey) throws CryptoException;


   /**
    * @param userID user ID of the new key
    * @param passphrase passphrase that protects the secret key
    */

   void generateKeyPair(String userID, String passphrase) throws CryptoException;


   /**
    * Delete the public and secret keys of the address.
    * <p>
    * @param userID user ID or address
    */

   void delete(String userID) throws CryptoException;


   /**
    * @param userID user ID or address
    * @return true when there is a secret key for that address
    */

   boolean hasSecretKey(String userID) throws CryptoException;


   /**
    * @param armouredKey an ASCII-armoured public key
    * @return the user IDs of its master key
    */

   List<String> getKeyUserIDs(String armouredKey) throws CryptoException;


   /**
    * @param userID user ID or address
    * @return hex fingerprint of that address's key; null when none
    */

   String getFingerprint(String userID) throws CryptoException;


   /**
    * @param armouredKey an ASCII-armoured public key
    * @return hex fingerprint of its master key
    */

   String getKeyFingerprint(String armouredKey) throws CryptoException;
}
