package unnamed;

/**
 * Keys arrive as a bit set, so several can be held at once.
 */
public final class KeyMask {
   // True when every key of mask is held, so a diagonal's mask needs both of its directions.
   public static boolean contains(final int keys, final int mask) {
      return (keys & mask) == mask;
   }
}
