package com.solmevia.test;

/**
 * Constants for test.
 */
public interface Constants
{
/*
 * Interface variables.
 */
   /**
    * Source directory for envelopes.
    */
   public static final String SourceCodeDirectory = "/usr/src/Tiger";
   /**
    * Binaries directory for envelopes.
    */
   public static final String BinDirectory
                                       = SourceCodeDirectory + "/bin";

   /**
    * Process exit statuses: 0 means success and 1 means an error.
    */
   public static final int OkExitCode      = 0;
   public static final int ErrorExitCode   = 1;

   /**
    * The host that test servers run on: this machine's loopback.
    */
   public static final String TestHost = "localhost";

}
