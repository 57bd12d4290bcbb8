package com.solmevia.envelopes.server;

import com.solmevia.crypto.OpenPGP;
import com.solmevia.envelopes.io.EnvelopesOptions;

import java.util.List;


/**
 * A correspondent's record in the address book of the options: the crypto services that the
 * correspondent accepts, as its mail told them.
 */
public class Correspondent
{
   /**
    * @return the crypto services the correspondent accepts; empty when there is no record
    */

   public List getAcceptedCryptoServices()
   {
      return options.getAcceptedCryptoServices(address);
   }


   /**
    * Record the crypto services the correspondent accepts.
    * <p>
    * @param serviceNames service names
    */

   public void updateAcceptedCryptoServices(List serviceNames)
   {
      options.setAcceptedCryptoServices(address, serviceNames);
   }


   /**
    * Delete the correspondent's record.
    */

   public void deleteAddressee()
   {
      options.deleteCorrespondent(address);
   }


   /**
    * @param options Envelopes options that keep the address book
    * @param userID email address, bare or in the "Name &lt;address&gt;" form
    */

   public Correspondent(EnvelopesOptions options, String userID)
   {
      this.options = options;
      this.address = OpenPGP.getEmailAddress(userID);
   }


   private final EnvelopesOptions options;
   private final String           address;

}
