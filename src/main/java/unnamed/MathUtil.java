package unnamed;

/**
 * 12-bit fixed point (4096 is 1). Angles have 25736 units to a full turn, 2 pi in fixed point.
 */
public final class MathUtil {
   private static final int FULL_TURN = 25736;

   public static int mulFixed(final int a, final int b) {
      // Multiplies in long so the product cannot overflow int before the shift; 8192 times 6144
      // gives 12288, which is 2 times 1.5 is 3.
      return (int)((long)a * b >> 12);
   }

   public static int fromFixed(final int value) {
      // The shift rounds toward minus infinity, so -1 gives -1, not 0.
      return value >> 12;
   }

   public static int sin(final int angle) {
      return (int)(Math.sin(angle * 2.0 * Math.PI / FULL_TURN) * 4096.0);
   }

   public static int cos(final int angle) {
      return (int)(Math.cos(angle * 2.0 * Math.PI / FULL_TURN) * 4096.0);
   }
}
