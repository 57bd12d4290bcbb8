package com.solmevia.envelopes.io;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An account's crypto personas, each under the name of its crypto service. A copy of what the
 * options held when it was read; EmailAccount.setCryptoPersonas puts one back.
 */
public class CryptoPersonas
{
   /**
    * Get the persona for a crypto service.
    * <p>
    * @param serviceName crypto service (class) name
    * @return the persona, or null when the account has none for that service
    */

   public CryptoPersona get(String serviceName)
   {
      return personas.get(serviceName);
   }


   void put(String serviceName, CryptoPersona persona)
   {
      personas.put(serviceName, persona);
   }


   Map<String, CryptoPersona> getMap()
   {
      return personas;
   }


   private final Map<String, CryptoPersona> personas = new LinkedHashMap<String, CryptoPersona>();

}
