/*
 * Runs three JUnit cases against the crypto filters with the options and crypto services from
 * Main: an armoured block that cannot be decrypted, a message whose filtering throws something
 * unexpected, and the choice of crypto services from a correspondent's accepted list. The first
 * two build a message, call saveChanges, pass it through DecryptingMessageFilter.filterMessage and
 * check its text and the UnexpectedEvent header. The third changes a stored correspondent and
 * deletes it again in a finally block.
 */
package com.solmevia.envelopes.server.test;

import com.solmevia.envelopes.server.Correspondent;
import com.solmevia.envelopes.server.CryptoMessageFilter;
import com.solmevia.envelopes.server.DecryptingMessageFilter;
import com.solmevia.envelopes.server.Main;
import com.solmevia.net.BasicMessage;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.Messages;
import com.solmevia.test.TestCase;

import java.util.Arrays;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * The rules of the crypto filters that the loopback tests do not reach: error paths and the
 * choice of crypto services.
 */
public class FilterRulesTest extends TestCase
        implements com.solmevia.envelopes.server.Constants {

    public static Test suite() {
        return new TestSuite(FilterRulesTest.class);
    }

    public void testUndecryptableMessagePassesWithSeriousError() throws Throwable {
        // The armour lines hold no OpenPGP data, so decrypting has to fail.
        EmailMessage message = new EmailMessage(Messages.getDefaultSession(),
                "Test User <test@solmevia.local>", "Test User2 <test2@solmevia.local>",
                "undecryptable", "-----BEGIN PGP MESSAGE-----\n\nnot a message\n"
                + "-----END PGP MESSAGE-----\n");
        // saveChanges updates the MIME headers for the text just set, before the filter reads the
        // message.
        message.saveChanges();

        EmailMessage filtered = new DecryptingMessageFilter(Main.getEnvelopesOptions())
                .filterMessage(message, null);

        assertTrue("encrypted text was lost", filtered.isProbablyPGP());
        assertTrue("no serious error tagline", filtered.getText().indexOf(
                DecryptingMessageFilter.SeriousErrorPrefix) >= 0);
        // An undecryptable body counts as an expected failure, so it must not get the
        // UnexpectedEvent header that the next test expects.
        assertNull(new BasicMessage(filtered).getFirstHeader(UnexpectedEvent));
    }

    public void testUnexpectedExceptionPassesMessageAsItCame() throws Throwable {
        EmailMessage message = new EmailMessage(Messages.getDefaultSession(),
                "Stranger <stranger@elsewhere.example>", "Test User2 <test2@solmevia.local>",
                "bad key header", "Automatically generated Tiger test");
        // The sender's public key header holds no key, and the test expects this to end in an
        // exception the filter does not handle itself.
        message.setHeader("X-OpenPGP-PublicKey", "not a key");
        message.saveChanges();

        EmailMessage filtered = new DecryptingMessageFilter(Main.getEnvelopesOptions())
                .filterMessage(message, null);

        assertNotNull("no " + UnexpectedEvent + " header",
                new BasicMessage(filtered).getFirstHeader(UnexpectedEvent));
        // When the unexpected exception happens, the filtered text must equal the original text.
        assertEquals(message.getText(), filtered.getText());
    }

    public void testCorrespondentServicesChooseCryptoServices() throws Throwable {
        String stranger = "Stranger <stranger@elsewhere.example>";
        List active = Main.getCryptoServices();
        Correspondent correspondent = new Correspondent(Main.getEnvelopesOptions(), stranger);
        try {
            // No service has this name, so none of the accepted services is active, and
            // getCryptoServices must give the whole active list.
            correspondent.updateAcceptedCryptoServices(Arrays.asList("no.such.Service"));
            assertEquals("services no longer active must give the active ones",
                    active, CryptoMessageFilter.getCryptoServices(Main.getEnvelopesOptions(),
                            stranger));

            // This needs at least one active service, since subList(0, 1) on an empty list throws
            // IndexOutOfBoundsException.
            correspondent.updateAcceptedCryptoServices(active.subList(0, 1));
            assertEquals(active.subList(0, 1), correspondent.getAcceptedCryptoServices());

            correspondent.deleteAddressee();
            assertTrue(correspondent.getAcceptedCryptoServices().isEmpty());
        } finally {
            // Deleting again in finally keeps a failed assertion from leaving the stranger's
            // record behind for later tests.
            correspondent.deleteAddressee();
        }
    }

    public FilterRulesTest(String name) {
        super(name);
    }
}
