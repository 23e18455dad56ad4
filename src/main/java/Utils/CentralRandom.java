/*
 * Holds one Random for the whole process, and setSeed multiplies the seed by 3571 before seeding
 * it.
 */
package Utils;

import java.util.Random;

public class CentralRandom {
  public static Random getRandom() { return random; }
  public static void setSeed(long seed) { random.setSeed( seed*3571 ); }

  private static Random random = new Random();
}
