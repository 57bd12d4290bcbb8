package com.solmevia.util;

/**
 * Compares the heap in use now with the heap in use when the check was made.
 */
public class HeapCheck
{
   public HeapCheck()
   {
      initialHeap = getHeapInUse();
   }


   public String toString()
   {
      long heap = getHeapInUse();
      return "Heap in use: " + heap + " bytes, change since check: " + (heap - initialHeap)
             + " bytes";
   }


   private static long getHeapInUse()
   {
      Runtime runtime = Runtime.getRuntime();
      return runtime.totalMemory() - runtime.freeMemory();
   }


   private final long initialHeap;

}
