package com.solmevia.net;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Network settings shared by the servers and the harness.
 */
public class NetUtilities {

   /**
    * The address every server and client here uses: the loopback address.
    */
   public static String getLocalHostAddress() {
      return "127.0.0.1";
   }

   /**
    * Registers Bouncy Castle as a security provider, once.
    */
   public static synchronized void setDefaultSecurityProviders() {
      if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
         Security.addProvider(new BouncyCastleProvider());
   }
}
