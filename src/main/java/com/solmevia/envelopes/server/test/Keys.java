/*
 * Manages test keys across every crypto service that the Envelopes options list for a user. Each
 * userID overload asks CryptoMessageFilter.getCryptoServices for service names, gets each
 * KeyService from KeyServiceFactory, and calls the matching KeyService overload. Check adds a key
 * only when TestKeys reports none valid; delete removes the key and throws if keyService still
 * reports it valid; recreate runs delete and then check. Delete and recreate on a single
 * KeyService skip services named as the PGP plugin. The plural methods apply these steps to two
 * fixed test users, and getPubKey exports from the default service.
 */
package com.solmevia.envelopes.server.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.OpenPGP;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.crypto.key.test.TestKeys;
import com.solmevia.envelopes.server.CryptoMessageFilter;
import com.solmevia.envelopes.server.Main;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;

public class Keys implements com.solmevia.net.Constants,
		com.solmevia.crypto.test.Constants {
	private static final boolean Debugging = true;
	private static final LogFile log = new LogFile();

	/**
	 * True only when the factory name is exactly "com.solmevia.crypto.PGPPlugin". A
	 * CryptoException while getting the name counts as not PGP.
	 */
	public static boolean isCryptoPGP(KeyService keyService) {
		boolean isPGP;
		try {
			isPGP = KeyServiceFactory.getName(keyService).equals(
					"com.solmevia.crypto.PGPPlugin");
		} catch (CryptoException ce) {
			isPGP = false;
		}
		return isPGP;
	}

	/**
	 * The result is true only when the public key is valid, a secret key exists, and a private key
	 * is obtained with the TestKeys passphrase. An exception in the inner steps is logged as "no
	 * private key", and a CryptoException from isValid as "no public key".
	 */
	public static boolean isValidKeyPair(KeyService keyService, String userID) {
		boolean valid = false;
		try {
			if (keyService.isValid(userID)) {
				// Precondition: keyService must also be a CryptoService; a ClassCastException here
				// is outside the inner try and is not a CryptoException, so it propagates to the
				// caller.
				OpenPGP openpgp = new OpenPGP((CryptoService) keyService);
				try {
					PGPSecretKey secretKey = openpgp.getSecretKey(userID);
					if (secretKey != null) {
				       	PGPPrivateKey privateKey = openpgp.getPrivateKey(
                                userID, TestKeys.getPassphrase(userID));
				       	if (privateKey != null) {
                            valid = true;
                        }
					}
				} catch (Exception e) {
					log.println("No private key for " + userID);
				}
			}
		} catch (CryptoException ce) {
			log.println("No public key for " + userID);
		}
		return valid;
	}

	public static void checkTestKey(String userID)
			throws CryptoException {
		List cryptoServiceList = CryptoMessageFilter.getCryptoServices(Main
				.getEnvelopesOptions(), userID);
		// Makes one call per listed service name, in list order; an empty list does nothing, and
		// the first CryptoException stops the loop.
		for (Iterator cryptoServices = cryptoServiceList.iterator(); cryptoServices
				.hasNext();) {
			String serviceName = (String) cryptoServices.next();
			KeyService keyService = (KeyService) KeyServiceFactory
					.getService(serviceName);
			checkTestKey(keyService, userID);
		}
	}

	// This function does nothing
	// if keyService already has a valid test key for userID,
	// and adds a new one otherwise.
	public static void checkTestKey(KeyService keyService, String userID)
			throws CryptoException {
		TestKeys testKeys = new TestKeys(keyService);
		if (testKeys.isValid(userID)) {
			log.println(KeyServiceFactory.getName(keyService)
							+ " key still valid: " + userID);
		} else {
			log.println("recreating "
							+ KeyServiceFactory.getName(keyService)
					+ " key: " + userID);
			testKeys.add(userID);
		}
	}

	// This function does nothing
	// if keyService already has a test key for userID and
	// creates a new one otherwise.
	public static void checkTestKeys() throws CryptoException {
		// Only these two users get keys; the test3 address used by the unencrypted transparency
		// tests is not covered here.
		checkTestKey("Test User <test@solmevia.local>");
		checkTestKey("Test User2 <test2@solmevia.local>");
	}

	// Deletes the test key for userID from each of its crypto services.
	public static void deleteTestKey(String userID)
			throws CryptoException {
		List cryptoServiceList = CryptoMessageFilter.getCryptoServices(Main
				.getEnvelopesOptions(), userID);
		for (Iterator cryptoServices = cryptoServiceList.iterator(); cryptoServices
				.hasNext();) {
			String serviceName = (String) cryptoServices.next();
			KeyService keyService = (KeyService) KeyServiceFactory
					.getService(serviceName);
			deleteTestKey(keyService, userID);
		}
	}

	// PGP keys are left alone.
	public static void deleteTestKey(KeyService keyService, String userID)
			throws CryptoException {
		if (!isCryptoPGP(keyService)) {
			TestKeys testKeys = new TestKeys(keyService);
			log.println("deleting "
							+ KeyServiceFactory.getName(keyService)
							+ " test key for " + userID);
			testKeys.delete(userID);
			// After delete, a key that keyService still reports valid raises CryptoException, so
			// the caller learns the deletion did not take effect.
			if (keyService.isValid(userID)) {
				throw new CryptoException("unable to delete " + userID);
			}
		}
	}

	public static void deleteTestKeys() throws CryptoException {
		deleteTestKey("Test User <test@solmevia.local>");
		deleteTestKey("Test User2 <test2@solmevia.local>");
	}

	public static void recreateTestKey(String userID)
			throws CryptoException {
		// For a PGP-plugin service the delete step is skipped, but checkTestKey still runs, so
		// that service keeps its key and gets a new one only if TestKeys reports none valid.
		deleteTestKey(userID);
		checkTestKey(userID);
	}

	// PGP keys are left alone.
	public static void recreateTestKey(KeyService keyService, String userID)
			throws CryptoException {
		if (!isCryptoPGP(keyService)) {
			log.println("recreating "
					+ KeyServiceFactory.getName(keyService)
					+ " test key for " + userID);
			// Delete throws if keyService still reports the key valid; otherwise checkTestKey adds
			// a key unless TestKeys reports one valid.
			deleteTestKey(keyService, userID);
			checkTestKey(keyService, userID);
		}
	}

	public static void recreateTestKeys() throws CryptoException {
		recreateTestKey("Test User <test@solmevia.local>");
		recreateTestKey("Test User2 <test2@solmevia.local>");
	}

	public static String getPubKey(String userID) throws CryptoException {
		KeyService defaultKeyService =
				(KeyService) com.solmevia.crypto.key.KeyServiceFactory
						.getDefaultService();
		String key = defaultKeyService.exportPublic(userID);
		// Both a null and a blank export are rejected; for example, "  \n" trims to length 0 and
		// raises the zero-length error.
		if (key == null) {
			throw new CryptoException("No public key in keyring for " + userID);
	    }
	    if (key.trim().length() <= 0) {
			throw new CryptoException("Public key is length zero");
	    }
	    log.println("key from keyring for " + userID + ":\n" + key);
	    return key;
	}

	/**
	 * The constructor is private because every member is static.
	 */
	private Keys() {
	}
}
