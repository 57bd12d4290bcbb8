package com.solmevia.crypto.key;

import com.solmevia.crypto.BouncyCastlePlugin;
import com.solmevia.crypto.CryptoException;
import com.solmevia.crypto.CryptoServiceFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gives the key services by name, one instance per name. A service's name is its class name.
 */
public class KeyServiceFactory
{
   /**
    * Get the key service with a name.
    * <p>
    * @param name service name
    * @return the service
    * @exception CryptoException no service has that name
    */

   public static synchronized Object getService(String name)
      throws CryptoException
   {
      Object service = services.get(name);
      if (service == null)
      {
         if (!BouncyCastlePlugin.class.getName().equals(name))
            throw new CryptoException("No key service named " + name);
         service = new BouncyCastlePlugin();
         services.put(name, service);
      }
      return service;
   }


   /**
    * Get the default key service.
    * <p>
    * @return the service
    */

   public static Object getDefaultService()
      throws CryptoException
   {
      return getService(CryptoServiceFactory.getDefaultCryptoServiceName());
   }


   /**
    * Get the name of a key service.
    * <p>
    * @param keyService a service this factory gave
    * @return its name
    * @exception CryptoException the service is not one of this factory's
    */

   public static synchronized String getName(KeyService keyService)
      throws CryptoException
   {
      for (Iterator entries = services.entrySet().iterator(); entries.hasNext();)
      {
         Map.Entry entry = (Map.Entry) entries.next();
         if (entry.getValue() == keyService)
            return (String) entry.getKey();
      }
      throw new CryptoException("Not a known key service: " + keyService);
   }


   private KeyServiceFactory()
   {
   }


   private static final Map services = new HashMap();
}
