package com.solmevia.crypto;

import java.util.List;

/**
 * A service that encrypts to recipients' keys and decrypts with a user's secret key.
 */
public interface CryptoService
{
   /**
    * Encrypt data to the keys of every recipient.
    * <p>
    * @param data the bytes to encrypt
    * @param recipientUserIDs user IDs (or addresses) of the recipients
    * @return the ASCII-armoured OpenPGP message
    * @exception CryptoException a recipient has no usable key, or encryption failed
    */

   String encrypt(byte[] data, List<String> recipientUserIDs) throws CryptoException;


   /**
    * Decrypt a message with a user's secret key.
    * <p>
    * @param armoured the ASCII-armoured OpenPGP message
    * @param userID user ID (or address) whose secret key opens the message
    * @param passphrase passphrase of that secret key
    * @return the decrypted bytes
    * @exception CryptoException no such key, wrong passphrase, or a damaged message
    */

   byte[] decrypt(String armoured, String userID, String passphrase) throws CryptoException;
}
