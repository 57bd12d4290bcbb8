/*
 * Gathers, for the crypto tests, one fixed subject prefix and trimmed copies of the taglines and
 * prefixes defined by EncryptingMessageFilter and DecryptingMessageFilter. Trimming removes
 * leading and trailing whitespace, so a test searching message text matches the tagline itself
 * rather than its surrounding spacing.
 */
package com.solmevia.envelopes.server.test;

import com.solmevia.envelopes.server.DecryptingMessageFilter;
import com.solmevia.envelopes.server.EncryptingMessageFilter;

public interface Constants {

    public static final String SubjectPrefix = "Tiger crypto test message: ";

    /**
     * Each value is computed once when the interface is initialised; a null source field would
     * make trim() throw at that point.
     */
    public static final String EncryptedMessageTagline =
            EncryptingMessageFilter.EncryptedMessageTagline.trim();
    public static final String OutgoingUnencryptedMessageTagline =
            EncryptingMessageFilter.OutgoingUnencryptedMessageTagline.trim();
    public static final String DecryptedMessageTagline =
            DecryptingMessageFilter.DecryptedMessageTagline.trim();
    public static final String IncomingUnencryptedMessageTagline =
            DecryptingMessageFilter.IncomingUnencryptedMessageTagline.trim();
    public static final String NewKeyTagline =
            DecryptingMessageFilter.NewKeyTagline.trim();
    public static final String ReplacementKeyTagSuffix =
            DecryptingMessageFilter.ReplacementKeyTagSuffix.trim();
    public static final String SeriousErrorPrefix =
            DecryptingMessageFilter.SeriousErrorPrefix.trim();

}
