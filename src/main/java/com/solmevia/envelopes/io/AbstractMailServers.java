package com.solmevia.envelopes.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group of mail servers from the options (remote or local, incoming or outgoing), each under
 * its name, in the order of the options file.
 */
public class AbstractMailServers
{
   /**
    * Get a server by name.
    * <p>
    * @param name server name
    * @return the server, or null when there is none of that name
    */

   public MailServer get(String name)
   {
      return servers.get(name);
   }


   /**
    * Get the server names, in the order of the options file.
    * <p>
    * @return names (Strings)
    */

   public Collection getServerNames()
   {
      return new ArrayList<String>(servers.keySet());
   }


   void add(String name, MailServer server)
   {
      servers.put(name, server);
   }


   private final Map<String, MailServer> servers = new LinkedHashMap<String, MailServer>();

}
