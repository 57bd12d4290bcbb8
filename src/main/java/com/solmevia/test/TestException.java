package com.solmevia.test;

/**
 * An exception that tests throw on purpose.
 */
public class TestException extends Exception
{
   public TestException(String message)
   {
      super(message);
   }
}
