// Stand-in for the testing library's TestIndependenceUtil, which cannot be had here.
package io.confluent.testing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out numbers that tests sharing one JVM use to keep their names apart.
 */
public final class TestIndependenceUtil {

  private static final AtomicInteger LAST = new AtomicInteger();

  private TestIndependenceUtil() {
  }

  public static int getUniqueInteger() {
    return LAST.incrementAndGet();
  }
}
