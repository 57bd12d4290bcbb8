package com.solmevia.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Timestamps for logs and messages.
 */
public class Timestamp
{
   /**
    * The current date and time, to the millisecond.
    * <p>
    * @return timestamp
    */

   public static String getTimestamp()
   {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
   }

}
