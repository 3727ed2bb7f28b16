/*
 * Checks that createId returns the prefix times 100,000,000 plus a counter that rises by one per
 * call, and that getString and extractPrefix split an id back apart.
 */
package org.brirolor.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class IdGeneratorTest {
  @Test
  public void idIsPrefixTimesMultiplierPlusCounter() {
    try {
      IdGenerator.setPrefix(0);
      long counter = IdGenerator.createId();
      IdGenerator.setPrefix(3);
      assertEquals(300000000L + counter + 1, IdGenerator.createId());
      IdGenerator.setPrefix(50);
      assertEquals(5000000000L + counter + 2, IdGenerator.createId());
    } finally {
      // The prefix is static, so it is reset to 0 even when an assertion fails.
      IdGenerator.setPrefix(0);
    }
    assertEquals("3.7", IdGenerator.getString(300000007L));
    assertEquals(3, IdGenerator.extractPrefix(300000007L));
  }
}
