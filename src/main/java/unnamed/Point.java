package unnamed;

/**
 * A position in 12-bit fixed point.
 */
public final class Point {
   /**
    * Fields are public and mutable, so a shared Point changes for every holder.
    */
   public int x;
   public int y;

   public Point(final int x, final int y) {
      this.x = x;
      this.y = y;
   }
}
