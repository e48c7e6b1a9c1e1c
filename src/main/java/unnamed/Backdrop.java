package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A world's backdrop: its sky and drifting clouds, drawn behind the menus and the levels.
 */
public final class Backdrop {
   private static final int[] SKY = new int[]{8438015, 16761024, 8421568};
   private static final int[] GROUND = new int[]{4235328, 12615744, 4210816};
   public int index;
   private int width;
   private int height;
   private int pan;
   private int start;

   public Backdrop(final int width, final int height, final int world) {
      this.width = width;
      this.height = height;
      this.index = world;
   }

   // Moves the clouds on by the frame's milliseconds.
   public final void setPanX(final int ms) {
      this.pan += ms;
   }

   // Sets the time the menu's drift counts from.
   public final void play(final int start) {
      this.start = start;
   }

   // Draws the menu's backdrop, the clouds drifting one pixel per period / 16 milliseconds.
   public final void playWith(final Graphics g, final Object resource, final int period) {
      this.pan = (GameScreen2.tickTime - this.start) * 16 / period;
      this.draw(g, 0, 0);
   }

   // Fills the screen for a camera at (cameraX, cameraY); clouds and hills move at a quarter and
   // an eighth of its speed.
   public final void draw(final Graphics g, final int cameraX, final int cameraY) {
      g.setColor(SKY[this.index % SKY.length]);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(16777215);
      int drift = ((this.pan / 16 + cameraX / 4) % 80 + 80) % 80;
      for(int x = -drift; x < this.width; x += 80) {
         g.fillArc(x, 40 + (x + drift) / 80 % 2 * 30 - cameraY / 8, 60, 24, 0, 360);
      }

      g.setColor(GROUND[this.index % GROUND.length]);
      int hills = ((cameraX / 8) % 120 + 120) % 120;
      for(int x = -hills; x < this.width; x += 120) {
         g.fillArc(x, this.height - 60 - cameraY / 8, 140, 120, 0, 180);
      }
   }
}
