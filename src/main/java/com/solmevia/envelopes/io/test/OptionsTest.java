/*
 * Tests the options model on a fresh copy of the bundled options.test.xml in a test-options
 * directory of the Envelopes home. Each test first deletes that copy, so EnvelopesOptions.read
 * copies the bundled resource again. testBundledOptions checks the values read. testSaveAndLoad
 * changes personas, active services and the auto-exchange flag, saves, then reads the file anew.
 * testAccountLookup checks how addresses match. The tests call read rather than load, so the
 * current options object is left as it was.
 */
package com.solmevia.envelopes.io.test;

import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * The options model, on a copy of the bundled test options in a directory of its own, so the
 * options the harness uses stay as they are.
 */
public class OptionsTest extends TestCase
{
    private static final String FileName = "options.test.xml";
    /**
     * Personas are kept under this service name, and the bundled file is expected to name it as
     * the only active service.
     */
    private static final String Service = "com.solmevia.crypto.BouncyCastlePlugin";

    public static Test suite()
    {
        TestSuite suite = new TestSuite();

        suite.addTest(new OptionsTest("testBundledOptions"));
        suite.addTest(new OptionsTest("testSaveAndLoad"));
        suite.addTest(new OptionsTest("testAccountLookup"));

        return addSetUpTearDowns(suite);
    }

    public OptionsTest(String name)
    {
        super(name);
    }

    /**
     * A directory with no options file: reading copies the bundled file there.
     */
    private static String freshDirectory()
    {
        File dir = new File(LogFile.getHomeDirectory(), "test-options");
        // read copies the bundled resource only when the file does not exist, so deleting it here
        // gives each test the bundled values; read also creates the directory.
        new File(dir, FileName).delete();
        return dir.getPath();
    }

    public void testBundledOptions() throws Throwable
    {
        String dir = freshDirectory();
        EnvelopesOptions options = EnvelopesOptions.read(dir, FileName);
        assertTrue("bundled options not copied", new File(dir, FileName).isFile());

        EmailAccount account = options.getEmailAccounts().get("test@solmevia.local");
        assertEquals("test-passphrase", account.getPassphrase(Service));
        AbstractMailServers in = options.getRemoteIncomingServers();
        assertEquals("127.0.0.1", in.get(account.getInServerName()).getHost());
        assertEquals(8110, in.get(account.getInServerName()).getPort());
        assertEquals(8025, options.getRemoteOutgoingServers().get(account.getOutServerName()).getPort());
        AbstractMailServers tiger = options.getTigerIncomingServers();
        // getServerNames keeps the order of the options file, so this takes the first server of
        // the tiger incoming group.
        assertEquals(9110, tiger.get((String) tiger.getServerNames().iterator().next()).getPort());
        tiger = options.getTigerOutgoingServers();
        assertEquals(9025, tiger.get((String) tiger.getServerNames().iterator().next()).getPort());
        assertEquals(Arrays.asList(Service), options.getCryptoServices().getActiveNames());
        assertTrue("auto-exchange of keys is off", options.isAutoExchangeKeys());
    }

    public void testSaveAndLoad() throws Throwable
    {
        String dir = freshDirectory();
        EnvelopesOptions options = EnvelopesOptions.read(dir, FileName);
        EmailAccounts accounts = options.getEmailAccounts();
        // getCryptoPersonas builds a new copy from the DOM, and setCryptoPersonas replaces the
        // persona elements of test with those of test2, so test's passphrase for Service becomes
        // test2-passphrase.
        accounts.get("test@solmevia.local").setCryptoPersonas(
            accounts.get("test2@solmevia.local").getCryptoPersonas());
        List services = Arrays.asList("one.Service", "another.Service");
        options.getCryptoServices().setServicesActive(services);
        options.setAutoExchangeKeys(false);
        // Until save, the changes live only in this object's DOM, and a new read would still see
        // the bundled values.
        options.save();

        EnvelopesOptions loaded = EnvelopesOptions.read(dir, FileName);
        assertEquals("test2-passphrase",
                     loaded.getEmailAccounts().get("test@solmevia.local").getPassphrase(Service));
        assertEquals(services, loaded.getCryptoServices().getActiveNames());
        assertFalse("auto-exchange of keys not saved", loaded.isAutoExchangeKeys());
        // Server groups are read once, by the constructor, so this checks that saving kept the
        // elements nobody changed.
        assertEquals(8110, loaded.getRemoteIncomingServers().get("pop3").getPort());
    }

    public void testAccountLookup() throws Throwable
    {
        EmailAccounts accounts = EnvelopesOptions.read(freshDirectory(), FileName).getEmailAccounts();
        // get passes the named, mixed-case form through OpenPGP.getEmailAddress and compares the
        // result with each account address, ignoring case.
        EmailAccount account = accounts.get("test user2 <TEST2@Solmevia.Local>");
        assertEquals("test2@solmevia.local", account.getEmailAddress());
        // An address with no account gives null, not an exception.
        assertNull(accounts.get("Test User3 <test3@solmevia.local>"));
    }
}
