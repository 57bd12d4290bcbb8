package com.solmevia.crypto;

import com.solmevia.envelopes.server.Options;
import com.solmevia.util.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.Features;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.encoders.Hex;

/**
 * OpenPGP work on Bouncy Castle, on the keyrings of one crypto service: files
 * <code>pubring.pgp</code> and <code>secring.pgp</code> in the folder named after the service
 * under the data directory. A key matches a user ID when one of the key's user IDs holds the
 * email address of that ID, ignoring case.
 */
public class OpenPGP
{
   /**
    * Construct the OpenPGP work on a crypto service's keyrings.
    * <p>
    * @param service the crypto service; its class name is its name
    */

   public OpenPGP(CryptoService service)
   {
      directory = new File(Options.getDataDirectory(), service.getClass().getName());
   }


   /**
    * Get the email address of a user ID: the text between its angle brackets, else the whole ID.
    * <p>
    * @param userID user ID such as <code>Test User &lt;test@solmevia.local&gt;</code>
    * @return email address
    */

   public static String getEmailAddress(String userID)
   {
      int start = userID.lastIndexOf('<');
      int end = userID.lastIndexOf('>');
      String address = userID;
      if (start >= 0 && end > start)
         address = userID.substring(start + 1, end);
      return address.trim();
   }


   /**
    * Get the master secret key of a user.
    * <p>
    * @param userID user ID or address
    * @return the secret key, or null when none
    */

   public PGPSecretKey getSecretKey(String userID)
      throws CryptoException
   {
      PGPKeyRing ring = find(readRings(SecretRing), userID);
      return ring == null ? null : ((PGPSecretKeyRing) ring).getSecretKey();
   }


   /**
    * Open the master secret key of a user.
    * <p>
    * @param userID user ID or address
    * @param passphrase passphrase of the secret key
    * @return the private key, or null when there is no secret key
    * @exception CryptoException the passphrase does not open the key
    */

   public PGPPrivateKey getPrivateKey(String userID, String passphrase)
      throws CryptoException
   {
      PGPSecretKey key = getSecretKey(userID);
      return key == null ? null : extractPrivateKey(key, userID, passphrase);
   }


   /**
    * @param userID user ID or address
    * @return true when the user has a public key that can be encrypted to
    */

   public boolean isValid(String userID)
      throws CryptoException
   {
      PGPKeyRing ring = find(readRings(PublicRing), userID);
      return ring != null && getEncryptionKey(ring) != null;
   }


   /**
    * @param userID user ID or address
    * @return the user's armoured public key, the same text each time; null when none
    */

   public String exportPublic(String userID)
      throws CryptoException
   {
      PGPKeyRing ring = find(readRings(PublicRing), userID);
      if (ring == null)
         return null;

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (OutputStream out = newArmour(bytes))
      {
         ring.encode(out);
      }
      catch (IOException e)
      {
         throw new CryptoException("Cannot export key of " + userID, e);
      }
      return bytes.toString(StandardCharsets.US_ASCII);
   }


   /**
    * Add an armoured public key to the keyring, in place of a key with the same key ID.
    * <p>
    * @param armouredKey armoured public key
    */

   public void importPublic(String armouredKey)
      throws CryptoException
   {
      PGPPublicKeyRing ring = readPublicKey(armouredKey);
      synchronized (Lock)
      {
         List rings = readRings(PublicRing);
         for (Iterator i = rings.iterator(); i.hasNext();)
         {
            if (((PGPKeyRing) i.next()).getPublicKey().getKeyID() == ring.getPublicKey().getKeyID())
               i.remove();
         }
         rings.add(ring);
         writeRings(PublicRing, rings);
      }
   }


   /**
    * Make a key pair: one RSA key for certifying, signing and encrypting, with the secret key
    * protected by the passphrase.
    * <p>
    * @param userID user ID of the new key
    * @param passphrase passphrase of the secret key
    */

   public void generateKeyPair(String userID, String passphrase)
      throws CryptoException
   {
      PGPKeyRingGenerator generator;
      try
      {
         KeyPairGenerator pairs = KeyPairGenerator.getInstance("RSA", Provider);
         pairs.initialize(KeyBits);
         PGPKeyPair pair = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL,
                                             pairs.generateKeyPair(), new Date());
         PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder()
                                       .setProvider(Provider).build()
                                       .get(HashAlgorithmTags.SHA1);
         PGPSignatureSubpacketGenerator subpackets = new PGPSignatureSubpacketGenerator();
         subpackets.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA
                                       | KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
         subpackets.setPreferredSymmetricAlgorithms(false, new int[] { Cipher });
         subpackets.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);
         generator = new PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION, pair, userID, sha1, subpackets.generate(), null,
            new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL,
                                           HashAlgorithmTags.SHA256).setProvider(Provider),
            new JcePBESecretKeyEncryptorBuilder(Cipher, sha1).setProvider(Provider)
               .build(passphrase.toCharArray()));
      }
      catch (GeneralSecurityException | PGPException e)
      {
         throw new CryptoException("Cannot make a key pair for " + userID, e);
      }

      synchronized (Lock)
      {
         List rings = readRings(PublicRing);
         rings.add(generator.generatePublicKeyRing());
         writeRings(PublicRing, rings);
         rings = readRings(SecretRing);
         rings.add(generator.generateSecretKeyRing());
         writeRings(SecretRing, rings);
      }
   }


   /**
    * Delete the public and secret keys of a user.
    * <p>
    * @param userID user ID or address
    */

   public void delete(String userID)
      throws CryptoException
   {
      synchronized (Lock)
      {
         String[] fileNames = { PublicRing, SecretRing };
         for (int f = 0; f < fileNames.length; ++f)
         {
            List rings = readRings(fileNames[f]);
            for (PGPKeyRing ring = find(rings, userID); ring != null; ring = find(rings, userID))
               rings.remove(ring);
            writeRings(fileNames[f], rings);
         }
      }
   }


   /**
    * Encrypt to the keys of every recipient, with integrity protection.
    * <p>
    * @param data bytes to encrypt
    * @param recipientUserIDs user IDs or addresses of the recipients
    * @return armoured OpenPGP message
    * @exception CryptoException a recipient has no usable key
    */

   public String encrypt(byte[] data, List<String> recipientUserIDs)
      throws CryptoException
   {
      PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
         new JcePGPDataEncryptorBuilder(Cipher).setWithIntegrityPacket(true)
            .setSecureRandom(new SecureRandom()).setProvider(Provider));
      List rings = readRings(PublicRing);
      for (Iterator<String> recipients = recipientUserIDs.iterator(); recipients.hasNext();)
      {
         String recipient = recipients.next();
         PGPKeyRing ring = find(rings, recipient);
         PGPPublicKey key = ring == null ? null : getEncryptionKey(ring);
         if (key == null)
            throw new CryptoException("No valid key for " + recipient);
         generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key)
                                .setProvider(Provider));
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (OutputStream armour = newArmour(bytes);
           OutputStream encrypted = generator.open(armour, new byte[BufferSize]);
           OutputStream literal = new PGPLiteralDataGenerator().open(
              encrypted, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, data.length, new Date()))
      {
         literal.write(data);
      }
      catch (IOException | PGPException e)
      {
         throw new CryptoException("Cannot encrypt to " + recipientUserIDs, e);
      }
      return bytes.toString(StandardCharsets.US_ASCII);
   }


   /**
    * Decrypt with the user's secret key.
    * <p>
    * @param armoured armoured OpenPGP message
    * @param userID user ID or address of a recipient
    * @param passphrase passphrase of that recipient's secret key
    * @return decrypted bytes
    * @exception CryptoException not for this user, wrong passphrase, or failed integrity check
    */

   public byte[] decrypt(String armoured, String userID, String passphrase)
      throws CryptoException
   {
      PGPSecretKeyRing ring = (PGPSecretKeyRing) find(readRings(SecretRing), userID);
      if (ring == null)
         throw new CryptoException("No secret key for " + userID);

      try
      {
         JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(
            new ByteArrayInputStream(armoured.getBytes(StandardCharsets.US_ASCII))));
         Object object = factory.nextObject();
         if (!(object instanceof PGPEncryptedDataList))
            throw new CryptoException("Not an encrypted OpenPGP message");

         PGPPublicKeyEncryptedData found = null;
         for (Iterator<PGPEncryptedData> i = ((PGPEncryptedDataList) object).iterator();
              found == null && i.hasNext();)
         {
            PGPEncryptedData data = i.next();
            if (data instanceof PGPPublicKeyEncryptedData
                && ring.getSecretKey(((PGPPublicKeyEncryptedData) data).getKeyID()) != null)
               found = (PGPPublicKeyEncryptedData) data;
         }
         if (found == null)
            throw new CryptoException("Message not encrypted to " + userID);

         PGPPrivateKey key = extractPrivateKey(ring.getSecretKey(found.getKeyID()), userID,
                                               passphrase);
         factory = new JcaPGPObjectFactory(found.getDataStream(
            new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(Provider).build(key)));
         object = factory.nextObject();
         if (object instanceof PGPCompressedData)
            object = new JcaPGPObjectFactory(((PGPCompressedData) object).getDataStream())
                        .nextObject();
         if (!(object instanceof PGPLiteralData))
            throw new CryptoException("No literal data in the message");

         byte[] clear = ((PGPLiteralData) object).getInputStream().readAllBytes();
         if (!found.isIntegrityProtected() || !found.verify())
            throw new CryptoException("Message failed its integrity check");
         return clear;
      }
      catch (IOException | PGPException e)
      {
         throw new CryptoException("Cannot decrypt for " + userID, e);
      }
   }


   /**
    * @param armouredKey armoured public key
    * @return user IDs of its master key
    */

   public static List<String> getKeyUserIDs(String armouredKey)
      throws CryptoException
   {
      List<String> userIDs = new ArrayList<String>();
      for (Iterator<String> i = readPublicKey(armouredKey).getPublicKey().getUserIDs();
           i.hasNext();)
         userIDs.add(i.next());
      return userIDs;
   }


   /**
    * @param userID user ID or address
    * @return hex fingerprint of the user's master key, or null when none
    */

   public String getFingerprint(String userID)
      throws CryptoException
   {
      PGPKeyRing ring = find(readRings(PublicRing), userID);
      return ring == null ? null : toHex(ring);
   }


   /**
    * @param armouredKey armoured public key
    * @return hex fingerprint of its master key
    */

   public static String getKeyFingerprint(String armouredKey)
      throws CryptoException
   {
      return toHex(readPublicKey(armouredKey));
   }


/*
 * Helpers.
 */

   private static String toHex(PGPKeyRing ring)
   {
      return Hex.toHexString(ring.getPublicKey().getFingerprint()).toUpperCase(Locale.ROOT);
   }


   private static OutputStream newArmour(OutputStream out)
   {
      // No Version header, so that the text does not depend on the library's version.
      return ArmoredOutputStream.builder().clearHeaders().build(out);
   }


   private static PGPPublicKeyRing readPublicKey(String armouredKey)
      throws CryptoException
   {
      Object ring = null;
      try
      {
         ring = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(
                   armouredKey.getBytes(StandardCharsets.US_ASCII)))).nextObject();
      }
      catch (IOException e)
      {
         throw new CryptoException("Cannot read the key", e);
      }
      if (!(ring instanceof PGPPublicKeyRing))
         throw new CryptoException("Not an OpenPGP public key");
      return (PGPPublicKeyRing) ring;
   }


   private static PGPPrivateKey extractPrivateKey(PGPSecretKey key, String userID,
                                                  String passphrase)
      throws CryptoException
   {
      try
      {
         return key.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder(
                   new JcaPGPDigestCalculatorProviderBuilder().setProvider(Provider).build())
                   .setProvider(Provider).build(passphrase.toCharArray()));
      }
      catch (PGPException e)
      {
         throw new CryptoException("Passphrase does not open the key of " + userID, e);
      }
   }


   /**
    * The last key of the ring that can be encrypted to, so that an encryption subkey wins over
    * its master key; null when none, or when the master key is revoked.
    */

   private static PGPPublicKey getEncryptionKey(PGPKeyRing ring)
   {
      PGPPublicKey found = null;
      if (!ring.getPublicKey().hasRevocation())
      {
         for (Iterator<PGPPublicKey> keys = ring.getPublicKeys(); keys.hasNext();)
         {
            PGPPublicKey key = keys.next();
            long validSeconds = key.getValidSeconds();
            boolean expired = validSeconds > 0
                              && key.getCreationTime().getTime()
                                 + validSeconds * Time.MillisecondsInSecond
                                 < System.currentTimeMillis();
            if (key.isEncryptionKey() && !key.hasRevocation() && !expired)
               found = key;
         }
      }
      return found;
   }


   private static PGPKeyRing find(List rings, String userID)
   {
      String address = getEmailAddress(userID);
      for (Iterator i = rings.iterator(); i.hasNext();)
      {
         PGPKeyRing ring = (PGPKeyRing) i.next();
         for (Iterator<String> ids = ring.getPublicKey().getUserIDs(); ids.hasNext();)
         {
            if (getEmailAddress(ids.next()).equalsIgnoreCase(address))
               return ring;
         }
      }
      return null;
   }


   private List readRings(String fileName)
      throws CryptoException
   {
      List rings = new ArrayList();
      File file = new File(directory, fileName);
      synchronized (Lock)
      {
         if (file.exists())
         {
            try (InputStream in = new FileInputStream(file))
            {
               JcaPGPObjectFactory factory = new JcaPGPObjectFactory(in);
               for (Object ring = factory.nextObject(); ring != null; ring = factory.nextObject())
                  rings.add(ring);
            }
            catch (IOException e)
            {
               throw new CryptoException("Cannot read " + file, e);
            }
         }
      }
      return rings;
   }


   private void writeRings(String fileName, List rings)
      throws CryptoException
   {
      File file = new File(directory, fileName);
      directory.mkdirs();
      try (OutputStream out = new FileOutputStream(file))
      {
         for (Iterator i = rings.iterator(); i.hasNext();)
            ((PGPKeyRing) i.next()).encode(out);
      }
      catch (IOException e)
      {
         throw new CryptoException("Cannot write " + file, e);
      }
   }


/*
 * Class variables.
 */

   static
   {
      if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
         Security.addProvider(new BouncyCastleProvider());
   }

   private static final String Provider = BouncyCastleProvider.PROVIDER_NAME;
   private static final String PublicRing = "pubring.pgp";
   private static final String SecretRing = "secring.pgp";
   private static final int KeyBits = 2048;
   private static final int Cipher = SymmetricKeyAlgorithmTags.AES_256;
   private static final int BufferSize = 1 << 16;

   /** Guards the keyring files, which every OpenPGP on a service shares. */
   private static final Object Lock = new Object();

/*
 * Instance variables.
 */

   private final File directory;

}
