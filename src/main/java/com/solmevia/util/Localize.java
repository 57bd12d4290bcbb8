package com.solmevia.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Localized strings, from the <code>strings</code> resource bundle.
 */
public class Localize
{
   /**
    * The localized strings.
    * <p>
    * @return strings
    */

   public static Localize strings()
   {
      return strings;
   }


   public String getString(String key)
   {
      return bundle.getString(key);
   }


   /**
    * A string with its placeholder {0} filled.
    */

   public String getString(String key, String value)
   {
      return getString(key, new String[] { value });
   }


   /**
    * A string with its placeholders {0}, {1}, ... filled in order.
    */

   public String getString(String key, String[] values)
   {
      return MessageFormat.format(getString(key), (Object[]) values);
   }


   private Localize(String bundleName)
   {
      bundle = ResourceBundle.getBundle(bundleName);
   }


   private static final Localize strings = new Localize("strings");

   private final ResourceBundle bundle;

}
