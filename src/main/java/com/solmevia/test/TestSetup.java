package com.solmevia.test;

import junit.framework.Test;

/**
 * A superclass for Tests that handles per-test setup and tear
 * downs.  There are two groups of setup and tear downs so this
 * one is tuned for Envelopes's tests.
 */

class TestSetup
      extends junit.extensions.TestSetup
{
/*
 * Access methods.
 */
   /**
    * Get the test template.
    * <p>
    * @return test case template
    */

   public TestCase getTemplate()
   {
      // This may be null. The callers in TestCase check for that.
      return template;
   }


/*
 * Constructors.
 */

   /**
    * Construct a test setup with a template test case.
    * <p>
    * @param template template test case.
    * @param test test to run
    */

   public TestSetup(TestCase template,
                    Test     test)
   {
      // The template is kept apart from the wrapped test, so the hooks in TestCase can call its
      // virtual methods.
      super(test);
      this.template = template;
   }


/*
 * Instance variables.
 */

   private TestCase template;

}
