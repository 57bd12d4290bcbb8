package com.solmevia.envelopes.server;

/**
 * Constants of the Envelopes server.
 */
public interface Constants
{
   /**
    * The header that a filter adds, naming the exception, when it meets one it did not expect
    * and passes the message on as it came.
    */
   public static final String UnexpectedEvent = "X-Envelopes-Unexpected-Event";

   /**
    * The header holding the armoured public key of the sender for the default crypto service.
    */
   public static final String PublicKeyHeader = "X-OpenPGP-PublicKey";

   /**
    * The header holding the original content type of an encrypted message that was not
    * text/plain.
    */
   public static final String EncryptedContentTypeHeader = "X-OpenPGP-EncryptedContentType";

   /**
    * The header in which a sender names the crypto services it accepts.
    */
   public static final String AcceptedCryptoServicesHeader = "X-OpenPGP-AcceptedServices";
}
