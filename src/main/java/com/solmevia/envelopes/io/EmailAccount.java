package com.solmevia.envelopes.io;

import org.w3c.dom.Element;

/**
 * An email account from the options: its address, the names of its remote servers and its
 * crypto personas. The personas are read from and written to the options' DOM.
 */
public class EmailAccount
{
   public String getEmailAddress()
   {
      return address;
   }


   /**
    * @return name of the account's remote incoming server
    */

   public String getInServerName()
   {
      return inServerName;
   }


   /**
    * @return name of the account's remote outgoing server
    */

   public String getOutServerName()
   {
      return outServerName;
   }


   /**
    * Get a copy of the account's crypto personas as the options hold them now.
    * <p>
    * @return personas
    */

   public CryptoPersonas getCryptoPersonas()
   {
      return options.readPersonas(element);
   }


   /**
    * Replace the account's crypto personas in the options. EnvelopesOptions.save writes them.
    * <p>
    * @param personas the new personas
    */

   public void setCryptoPersonas(CryptoPersonas personas)
   {
      options.writePersonas(element, personas);
   }


   /**
    * Get the account's passphrase for a crypto service.
    * <p>
    * @param serviceName crypto service (class) name
    * @return passphrase, or null when the account has no persona for that service
    */

   public String getPassphrase(String serviceName)
   {
      CryptoPersona persona = getCryptoPersonas().get(serviceName);
      return (persona == null) ? null : persona.getPassphrase();
   }


   EmailAccount(EnvelopesOptions options, Element element)
   {
      this.options = options;
      this.element = element;
      address = element.getAttribute("address");
      inServerName = element.getAttribute("in-server");
      outServerName = element.getAttribute("out-server");
   }


   private final EnvelopesOptions options;
   private final Element          element;
   private final String           address;
   private final String           inServerName;
   private final String           outServerName;

}
