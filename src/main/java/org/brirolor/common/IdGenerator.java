/*
 * Builds long ids from a static prefix times 100000000 plus a running counter; getString and
 * extractPrefix split an id back apart, e.g. prefix 3 and counter 7 give 300000007, printed as
 * "3.7".
 */
package org.brirolor.common;

/**
 * Creates long ids from a prefix and a running counter.
 */
public class IdGenerator
{ 
  private static int prefix = 0; 
  private static int counter = 0;
  private static int multiplier = 100000000;

  public static long createId()
  {
    // The cast to long comes before the multiply, so prefixes of 22 and above do not overflow int.
    return (long) multiplier * prefix + (counter++);
  }

  public static void setPrefix(int id)
  {
    prefix = id;
  }
  public static int getPrefix()
  {
    return prefix;
  }
  
  public static String getString(long id)
  {
    return  Long.toString(id/multiplier) + "." + Long.toString(id%multiplier);
  }
  
  public static int getMultiplier()
  {
    return multiplier;
  }
  
  public static int extractPrefix(long id)
  {
    return (int)(id/multiplier);
  }
  
  public static void recycle()
  {
    counter = 0;
  }
}
