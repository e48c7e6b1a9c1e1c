package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames cut from one image, each drawn around its anchor point. A frame number
 * past the end wraps.
 */
public final class Sprite {
   public Image image;
   private int frameWidth;
   private int frameHeight;
   private int anchorX;
   private int anchorY;
   private int columns;
   private int count;

   // count frames side by side across the whole image, anchored at their centres.
   public final void setImage(final Image image, final int count) {
      // count must be above zero. The width is rounded down: 100 pixels in 3 frames gives frames
      // 33 wide anchored at 16, and the last pixel is never drawn.
      this.setImage(image, image.getWidth() / count, image.getHeight(), image.getWidth() / count >> 1, image.getHeight() >> 1);
   }

   public final void setImage(final Image image, final int frameWidth, final int frameHeight, final int anchorX, final int anchorY) {
      this.image = image;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      // Partial frames at the right or bottom are not counted. A frame larger than the image gives
      // count 0, which drawFrame divides by.
      this.columns = image.getWidth() / frameWidth;
      this.count = this.columns * (image.getHeight() / frameHeight);
   }

   public final void drawFrame(final Graphics g, final int x, final int y, final int frame) {
      this.drawFrame(g, x, y, frame, 0);
   }

   // transform is one of javax.microedition.lcdui.game.Sprite's TRANS_ values.
   public final void drawFrame(final Graphics g, final int x, final int y, final int frame, final int transform) {
      // Java's % keeps the sign, hence the correction: with 6 frames, 7 draws frame 1 and -1 draws
      // frame 5.
      int index = frame % this.count;
      if(index < 0) {
         index += this.count;
      }

      // Frames run left to right, then down: with 4 columns, index 5 is column 1, row 1.
      g.drawRegion(this.image, index % this.columns * this.frameWidth, index / this.columns * this.frameHeight, this.frameWidth, this.frameHeight, transform, x - this.anchorX, y - this.anchorY, Graphics.TOP | Graphics.LEFT);
   }

   public final int width(final int frame) {
      // All frames share one width, so frame does not matter.
      return this.frameWidth;
   }
}
