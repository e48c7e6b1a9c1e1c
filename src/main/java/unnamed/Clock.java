package unnamed;

import java.util.Random;

public final class Clock {
   private static final Random random = new Random();

   public static void sleep(final int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         ;
      }
   }

   // A random number from min to max, both included.
   public static int nextRandom(final int min, final int max) {
      // >>> 1 clears the sign bit so the remainder is never negative; max must not be below min.
      return min + (random.nextInt() >>> 1) % (max - min + 1);
   }
}
