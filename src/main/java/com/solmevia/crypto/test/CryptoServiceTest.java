package com.solmevia.crypto.test;

import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoService;
import com.solmevia.crypto.key.KeyService;
import com.solmevia.crypto.key.KeyServiceFactory;
import com.solmevia.crypto.key.test.TestKeys;
import com.solmevia.test.TestCase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * The OpenPGP jobs through one named service. Keys are slow to make, so a test makes one only
 * where it must: the test users' key pairs are kept in the home from run to run.
 */
public class CryptoServiceTest extends TestCase
{
    private static final String User = "Test User <test@solmevia.local>";
    private static final String User2 = "Test User2 <test2@solmevia.local>";
    private static final byte[] Data = "Grüße, Tiger\r\n".getBytes(StandardCharsets.UTF_8);

    private final String serviceName;

    /**
     * Export and import leave User with a lone public key, which testKeyPair then replaces.
     */
    public static Test suite(String serviceName)
    {
        TestSuite suite = new TestSuite(serviceName);

        suite.addTest(new CryptoServiceTest("testExportImport", serviceName));
        suite.addTest(new CryptoServiceTest("testKeyPair", serviceName));
        suite.addTest(new CryptoServiceTest("testEncryptDecrypt", serviceName));
        suite.addTest(new CryptoServiceTest("testWrongPassphrase", serviceName));

        return suite;
    }

    public CryptoServiceTest(String name, String serviceName)
    {
        super(name);
        this.serviceName = serviceName;
    }

    /**
     * The export is the same text each time; deleting and importing it gives back that text, as a
     * valid public key without its secret key.
     */
    public void testExportImport() throws CryptoException
    {
        KeyService keys = checkKeyPair(User);
        String key = keys.exportPublic(User);
        assertEquals(key, keys.exportPublic(User));
        assertEquals(keys.getFingerprint(User), keys.getKeyFingerprint(key));
        assertEquals(Arrays.asList(User), keys.getKeyUserIDs(key));

        keys.delete(User);
        assertNull(keys.exportPublic(User));
        keys.importPublic(key);
        assertEquals(key, keys.exportPublic(User));
        assertTrue(keys.isValid(User));
        assertFalse(keys.hasSecretKey(User));
    }

    /**
     * A new key pair takes the place of the user's key, and the bare address in any case finds it.
     */
    public void testKeyPair() throws CryptoException
    {
        KeyService keys = getKeyService();
        String oldFingerprint = keys.getFingerprint(User);
        new TestKeys(keys).add(User);
        assertTrue(new TestKeys(keys).isValid(User));
        String fingerprint = keys.getFingerprint("TEST@Solmevia.local");
        assertEquals(keys.getFingerprint(User), fingerprint);
        assertFalse(fingerprint.equals(oldFingerprint));
    }

    /**
     * One message to two recipients; each decrypts it with their own key.
     */
    public void testEncryptDecrypt() throws CryptoException
    {
        checkKeyPair(User);
        CryptoService crypto = (CryptoService) checkKeyPair(User2);
        String message = crypto.encrypt(Data, Arrays.asList(User, User2));
        assertTrue(message.startsWith("-----BEGIN PGP MESSAGE-----"));
        assertTrue(Arrays.equals(Data, crypto.decrypt(message, User, TestKeys.getPassphrase(User))));
        assertTrue(Arrays.equals(Data, crypto.decrypt(message, User2, TestKeys.getPassphrase(User2))));
    }

    public void testWrongPassphrase() throws CryptoException
    {
        CryptoService crypto = (CryptoService) checkKeyPair(User);
        String message = crypto.encrypt(Data, Arrays.asList(User));
        try {
            crypto.decrypt(message, User, "wrong-passphrase");
            fail("Decrypted with a wrong passphrase");
        } catch (CryptoException expected) {
        }
    }

    public void testUnknownServiceRefused()
    {
        try {
            KeyServiceFactory.getService("com.solmevia.crypto.PGPPlugin");
            fail("Got a service that does not exist");
        } catch (CryptoException expected) {
        }
    }

    private KeyService getKeyService() throws CryptoException
    {
        return (KeyService) KeyServiceFactory.getService(serviceName);
    }

    /**
     * Makes a key pair for userID only when it has no valid one.
     */
    private KeyService checkKeyPair(String userID) throws CryptoException
    {
        KeyService keys = getKeyService();
        TestKeys testKeys = new TestKeys(keys);
        if (!testKeys.isValid(userID)) {
            testKeys.add(userID);
        }
        return keys;
    }
}
