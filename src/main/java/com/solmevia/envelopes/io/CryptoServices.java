package com.solmevia.envelopes.io;

import java.util.List;

/**
 * The active crypto services of the options, by class name.
 */
public class CryptoServices
{
   /**
    * @return names (Strings) of the active crypto services, in the order of the options file
    */

   public List getActiveNames()
   {
      return options.readActiveServices();
   }


   /**
    * Make exactly these crypto services active. EnvelopesOptions.save writes them.
    * <p>
    * @param serviceNames crypto service (class) names (Strings)
    */

   public void setServicesActive(List serviceNames)
   {
      options.writeActiveServices(serviceNames);
   }


   CryptoServices(EnvelopesOptions options)
   {
      this.options = options;
   }


   private final EnvelopesOptions options;

}
