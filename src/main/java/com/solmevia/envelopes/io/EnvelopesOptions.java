package com.solmevia.envelopes.io;

import com.solmevia.io.LogFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Envelopes options, read from an XML file in the Envelopes home and saved back to it.
 * The shape of the file is described at the top of the bundled options.xml. The DOM is kept,
 * so that parts of the server can add elements of their own; its accounts and servers are read
 * once, its crypto personas, active services and auto-exchange setting at each use. Every use
 * of the DOM locks this object.
 * <p>
 * One options object is current: the one last loaded, else options.xml.
 */
public class EnvelopesOptions
{
   /**
    * The server's options file.
    */
   public static final String DefaultFileName = "options.xml";


   /**
    * Make the default options file current unless some options already are.
    */

   public static synchronized void init()
   {
      if (current == null)
         load(DefaultFileName);
   }


   /**
    * Get the current options, loading the default options file if none are current.
    * <p>
    * @return current options
    */

   public static synchronized EnvelopesOptions getCurrent()
   {
      init();
      return current;
   }


   /**
    * Read an options file of the Envelopes home and make it current.
    * <p>
    * @param name file name, e.g. options.test.xml
    * @return the options read
    */

   public static synchronized EnvelopesOptions load(String name)
   {
      current = read(LogFile.getHomeDirectory(), name);
      return current;
   }


   /**
    * Read an options file. One missing is first copied from the bundled resource of the same
    * name.
    * <p>
    * @param directory directory of the file
    * @param name file name
    * @return the options read
    */

   public static EnvelopesOptions read(String directory, String name)
   {
      File file = new File(directory, name);
      try
      {
         if (!file.exists())
         {
            try (InputStream in = EnvelopesOptions.class.getResourceAsStream("/" + name))
            {
               if (in == null)
                  throw new FileNotFoundException(file + ", and no bundled " + name);
               file.getAbsoluteFile().getParentFile().mkdirs();
               Files.copy(in, file.toPath());
            }
         }
         return new EnvelopesOptions(file);
      }
      catch (IOException ioe)
      {
         throw new UncheckedIOException(ioe);
      }
      catch (Exception e)
      {
         throw new IllegalStateException("cannot read options file " + file + ": " + e, e);
      }
   }


   public EmailAccounts getEmailAccounts()            { return emailAccounts;         }
   public AbstractMailServers getRemoteIncomingServers() { return remoteIncomingServers; }
   public AbstractMailServers getRemoteOutgoingServers() { return remoteOutgoingServers; }
   public AbstractMailServers getTigerIncomingServers()  { return tigerIncomingServers;  }
   public AbstractMailServers getTigerOutgoingServers()  { return tigerOutgoingServers;  }
   public CryptoServices getCryptoServices()          { return cryptoServices;        }


   /**
    * @return true when public keys are sent along with outgoing mail
    */

   public synchronized boolean isAutoExchangeKeys()
   {
      return Boolean.parseBoolean(document.getDocumentElement().getAttribute(AutoExchangeKeys));
   }


   public synchronized void setAutoExchangeKeys(boolean on)
   {
      document.getDocumentElement().setAttribute(AutoExchangeKeys, String.valueOf(on));
   }


   /**
    * Write the options back to their file.
    */

   public synchronized void save()
   {
      try
      {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         // Node by node, so that the comment at the top keeps a line of its own.
         try (Writer out = new OutputStreamWriter(new FileOutputStream(file),
                                                  StandardCharsets.UTF_8))
         {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            for (Node node = document.getFirstChild(); node != null; node = node.getNextSibling())
            {
               transformer.transform(new DOMSource(node), new StreamResult(out));
               out.write("\n");
            }
         }
      }
      catch (Exception e)
      {
         throw new IllegalStateException("cannot save options file " + file + ": " + e, e);
      }
   }


/*
 * The address book: the crypto services that each correspondent accepts.
 */

   /**
    * @param address a correspondent's bare email address
    * @return the services the correspondent accepts; empty when there is no record
    */

   public synchronized List<String> getAcceptedCryptoServices(String address)
   {
      List<String> names = new ArrayList<String>();
      Element correspondent = getCorrespondent(address);
      if (correspondent != null)
         for (Element service : getChildElements(correspondent, "accepted-service"))
            names.add(service.getAttribute("name"));
      return names;
   }


   /**
    * Record the services a correspondent accepts, and save the options.
    */

   public synchronized void setAcceptedCryptoServices(String address, List serviceNames)
   {
      Element correspondent = getCorrespondent(address);
      if (correspondent == null)
      {
         correspondent = document.createElement("correspondent");
         correspondent.setAttribute("address", address);
         getElement("address-book").appendChild(correspondent);
      }
      List<String[]> attributes = new ArrayList<String[]>();
      for (Object name : serviceNames)
         attributes.add(new String[] { "name", (String) name });
      replaceChildElements(correspondent, "accepted-service", attributes);
      save();
   }


   /**
    * Delete a correspondent's record, and save the options.
    */

   public synchronized void deleteCorrespondent(String address)
   {
      Element correspondent = getCorrespondent(address);
      if (correspondent != null)
      {
         correspondent.getParentNode().removeChild(correspondent);
         save();
      }
   }


   private Element getCorrespondent(String address)
   {
      for (Element correspondent : getChildElements(getElement("address-book"), "correspondent"))
         if (correspondent.getAttribute("address").equalsIgnoreCase(address))
            return correspondent;
      return null;
   }


/*
 * Package helpers: the DOM, for the types of this package.
 */

   /**
    * Get a child element of the root, adding it when missing. Lock this object while using it.
    * <p>
    * @param tag element name
    * @return the element
    */

   synchronized Element getElement(String tag)
   {
      Element root = document.getDocumentElement();
      List<Element> found = getChildElements(root, tag);
      if (!found.isEmpty())
         return found.get(0);
      Element element = document.createElement(tag);
      root.appendChild(element);
      return element;
   }


   /**
    * Get the child elements of an element that have a name.
    * <p>
    * @param parent parent element
    * @param tag element name
    * @return the children, in document order
    */

   static List<Element> getChildElements(Element parent, String tag)
   {
      List<Element> children = new ArrayList<Element>();
      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      {
         if ((node instanceof Element) && tag.equals(node.getNodeName()))
            children.add((Element) node);
      }
      return children;
   }


   /**
    * Replace the child elements of an element that have a name with new ones.
    * <p>
    * @param parent parent element
    * @param tag element name
    * @param attributes for each new element, its attribute names and values in turn
    */

   synchronized void replaceChildElements(Element parent, String tag, List<String[]> attributes)
   {
      for (Element child : getChildElements(parent, tag))
         parent.removeChild(child);
      for (String[] pairs : attributes)
      {
         Element child = document.createElement(tag);
         for (int i = 0; i + 1 < pairs.length; i += 2)
            child.setAttribute(pairs[i], pairs[i + 1]);
         parent.appendChild(child);
      }
   }


   synchronized CryptoPersonas readPersonas(Element account)
   {
      CryptoPersonas personas = new CryptoPersonas();
      for (Element persona : getChildElements(account, "persona"))
         personas.put(persona.getAttribute("service"),
                      new CryptoPersona(persona.getAttribute("passphrase")));
      return personas;
   }


   synchronized void writePersonas(Element account, CryptoPersonas personas)
   {
      List<String[]> attributes = new ArrayList<String[]>();
      for (Map.Entry<String, CryptoPersona> entry : personas.getMap().entrySet())
         attributes.add(new String[] { "service", entry.getKey(),
                                       "passphrase", entry.getValue().getPassphrase() });
      replaceChildElements(account, "persona", attributes);
   }


   synchronized List<String> readActiveServices()
   {
      List<String> names = new Vector<String>();
      for (Element service : getChildElements(getElement("crypto-services"), "active-service"))
         names.add(service.getAttribute("name"));
      return names;
   }


   synchronized void writeActiveServices(List serviceNames)
   {
      List<String[]> attributes = new ArrayList<String[]>();
      for (Object name : serviceNames)
         attributes.add(new String[] { "name", (String) name });
      replaceChildElements(getElement("crypto-services"), "active-service", attributes);
   }


/*
 * Local methods.
 */

   /**
    * Read the servers of one group.
    */

   private final AbstractMailServers readServers(String tag)
   {
      AbstractMailServers servers = new AbstractMailServers();
      for (Element server : getChildElements(getElement(tag), "server"))
         servers.add(server.getAttribute("name"),
                     new MailServer(server.getAttribute("host"),
                                    Integer.parseInt(server.getAttribute("port"))));
      return servers;
   }


   /**
    * Drop the text between elements that is only white space, so that save indents afresh.
    */

   private static final void dropBlankText(Node node)
   {
      Node child = node.getFirstChild();
      while (child != null)
      {
         Node next = child.getNextSibling();
         if ((child.getNodeType() == Node.TEXT_NODE) && child.getNodeValue().isBlank())
            node.removeChild(child);
         else
            dropBlankText(child);
         child = next;
      }
   }


/*
 * Constructors.
 */

   private EnvelopesOptions(File file)
      throws Exception
   {
      this.file = file;
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
      dropBlankText(document);

      remoteIncomingServers = readServers("remote-incoming-servers");
      remoteOutgoingServers = readServers("remote-outgoing-servers");
      tigerIncomingServers = readServers("tiger-incoming-servers");
      tigerOutgoingServers = readServers("tiger-outgoing-servers");

      emailAccounts = new EmailAccounts();
      for (Element account : getChildElements(getElement("email-accounts"), "account"))
         emailAccounts.add(new EmailAccount(this, account));

      cryptoServices = new CryptoServices(this);
   }


/*
 * Class and instance variables.
 */

   private static final String AutoExchangeKeys = "auto-exchange-keys";

   private static EnvelopesOptions current = null;

   private final File                file;
   private final Document            document;
   private final AbstractMailServers remoteIncomingServers;
   private final AbstractMailServers remoteOutgoingServers;
   private final AbstractMailServers tigerIncomingServers;
   private final AbstractMailServers tigerOutgoingServers;
   private final EmailAccounts       emailAccounts;
   private final CryptoServices      cryptoServices;

}
