package com.solmevia.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A mail proxy: a service that stands between a mail client and a remote mail server and runs its
 * filters, in the order they were added, on the messages that pass through it.
 */
public abstract class MessagingProxy extends Service {

   private final List<MessageFilter> filters;
   private final ProxyMailServer proxyMailServer;

   protected MessagingProxy() {
      this((ProxyMailServer) null);
   }

   /**
    * @param proxyMailServer the server that tells this proxy its remote end
    */
   protected MessagingProxy(ProxyMailServer proxyMailServer) {
      this.filters = new CopyOnWriteArrayList<MessageFilter>();
      this.proxyMailServer = proxyMailServer;
   }

   /**
    * Makes a proxy for one connection, sharing the server, the filters, the name, the host and
    * the port of the proxy that listens.
    */
   protected MessagingProxy(MessagingProxy listeningProxy) {
      this.filters = listeningProxy.filters;
      this.proxyMailServer = listeningProxy.proxyMailServer;
      setName(listeningProxy.getName());
      setHost(listeningProxy.getHost());
      setPort(listeningProxy.getPort());
   }

   public void addFilter(MessageFilter filter) {
      filters.add(filter);
   }

   public EmailMessage filterMessage(EmailMessage message) throws Exception {
      return filterMessage(message, null);
   }

   /**
    * Runs the filters in order, each on the message the one before passed on.
    *
    * @param recipient the address this copy is for, or null when not known
    */
   public EmailMessage filterMessage(EmailMessage message, String recipient) throws Exception {
      for (MessageFilter filter : filters)
         message = filter.filterMessage(message, recipient);
      return message;
   }

   protected ProxyMailServer getProxyMailServer() {
      return proxyMailServer;
   }
}
