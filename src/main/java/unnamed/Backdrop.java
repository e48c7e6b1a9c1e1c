package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for a world's backdrop, drawn behind the menus and the levels. Its art is
 * missing from the project, so it fills the screen with one plain colour.
 */
public final class Backdrop {
   private static final int COLOR = 8438015;
   public int index;
   private final int width;
   private final int height;

   public Backdrop(final int width, final int height, final int world) {
      this.width = width;
      this.height = height;
      // The world is kept in index; the drawing does not depend on it.
      this.index = world;
   }

   // The drift of the missing art: nothing moves on a plain colour.
   public final void setPanX(final int ms) {
   }

   public final void play(final int start) {
   }

   public final void playWith(final Graphics g, final Object resource, final int period) {
      // The resource and period do not change the picture, which is always the plain fill.
      this.draw(g, 0, 0);
   }

   // The camera does not move a plain colour either.
   public final void draw(final Graphics g, final int cameraX, final int cameraY) {
      g.setColor(COLOR);
      // The size is fixed at construction, so a screen of another size needs a new Backdrop.
      g.fillRect(0, 0, this.width, this.height);
   }
}
