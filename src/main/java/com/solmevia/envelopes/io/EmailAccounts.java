package com.solmevia.envelopes.io;

import com.solmevia.crypto.OpenPGP;

import java.util.ArrayList;
import java.util.List;

/**
 * The email accounts of the options.
 */
public class EmailAccounts
{
   /**
    * Find the account of an address, given bare ("a@b") or with a name ("Name &lt;a@b&gt;"),
    * ignoring case.
    * <p>
    * @param user address of the account
    * @return the account, or null when there is none
    */

   public EmailAccount get(String user)
   {
      String address = OpenPGP.getEmailAddress(user);

      for (EmailAccount account : accounts)
      {
         if (account.getEmailAddress().equalsIgnoreCase(address))
            return account;
      }
      return null;
   }


   void add(EmailAccount account)
   {
      accounts.add(account);
   }


   private final List<EmailAccount> accounts = new ArrayList<EmailAccount>();

}
