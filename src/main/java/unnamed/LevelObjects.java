package unnamed;

/**
 * The level's objects as drawn: each object's start and end point, and when each was opened.
 */
public final class LevelObjects {
   public static int[] unlockTimes = new int[0];
   public static int autoMode;
   // Two points per object, in 12-bit fixed point: where it starts and where it ends.
   public static Point[] points = new Point[0];

   /**
    * Object i's start point is at 2i and its end point at 2i + 1.
    */
   public static int indexFor(final int object) {
      return object * 2;
   }

   public static boolean hasFlag(final int flags, final int flag) {
      return (flags & flag) != 0;
   }
}
