package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers shared by the screens: the fonts, the screen transition, the world backdrop,
 * icons, counters and colours. World units are pixels; points hold them in 12-bit fixed point.
 */
public class DrawUtil {
   private static final int FADE_MS = 400;
   public static TextFont baseSprite;
   public static TextFont altSprite;
   public static TextFont textFont;
   public static TextFont bodyFont;
   public static TextFont numberFont;
   public static Backdrop background;
   public static int scrollOffset;
   /**
    * These stand until createBackdrop gives the real size.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   private static long fadeStart;
   public Level gameState;
   public Effects spriteLayer = new Effects();
   // The keys first pressed this frame and the frame's milliseconds, handed on by the canvas.
   public int pressedKeys;
   public int frameTime;
   public BattleScene battleScene;

   // Makes the fonts; calling it again keeps the ones already made.
   public static void init() {
      // textFont, made last, marks that all the fonts exist.
      if(textFont == null) {
         baseSprite = new TextFont();
         altSprite = new TextFont();
         altSprite.setFont(Font.SIZE_LARGE);
         textFont = new TextFont();
         bodyFont = new TextFont();
         bodyFont.setFont(Font.SIZE_MEDIUM);
         numberFont = new TextFont();
         numberFont.setFont(Font.SIZE_MEDIUM);
      }
   }

   // Makes the backdrop of world for a screen of width x height; fade restarts the transition.
   public static void createBackdrop(final int width, final int height, final int world, final boolean fade) {
      screenWidth = width;
      screenHeight = height;
      background = new Backdrop(width, height, world);
      if(fade) {
         resetFrame();
      }
   }

   public static void resetFrame() {
      fadeStart = System.currentTimeMillis();
   }

   public static boolean transitionDone() {
      return System.currentTimeMillis() - fadeStart >= FADE_MS;
   }

   // Draws the transition: black bands that close (fadeIn false) or open (fadeIn true) over time.
   public static void fadeScreen(final Graphics g, final boolean fadeIn) {
      // Capped at FADE_MS, so after the transition the bands stay fully closed or fully open.
      int done = (int)Math.min(FADE_MS, System.currentTimeMillis() - fadeStart);
      int covered = fadeIn ? FADE_MS - done : done;
      // On 320 rows at 200 ms each band is 320 * 200 / 400 / 2 = 80 rows, half the screen covered
      // in all.
      int band = screenHeight * covered / FADE_MS / 2;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, band);
      g.fillRect(0, screenHeight - band, screenWidth, band);
   }

   // Icons 0-7 are arrows turning by eighths from right, clockwise; 8 right, 9 left, 10 up,
   // 11 down; 12 the lock; 13 the tick of a completed item.
   public static void drawIcon(final Graphics g, final int x, final int y, final int color, final int icon) {
      g.setColor(color);
      if(icon == 12) {
         g.fillRect(x - 4, y - 2, 9, 7);
         g.drawArc(x - 3, y - 7, 6, 9, 0, 180);
      } else if(icon == 13) {
         g.drawLine(x - 4, y, x - 1, y + 4);
         g.drawLine(x - 1, y + 4, x + 5, y - 4);
      } else {
         // Icons 8 to 11 map to eighths: right 0, left 4, up 6 and down 2, as y grows downward.
         int direction = icon < 8 ? icon : new int[]{0, 4, 6, 2}[icon - 8];
         // direction counts eighths of a turn, each 3217 in the angle MathUtil takes.
         int angle = direction * 3217;
         // >> 12 turns the 12-bit sine and cosine into pixels: the tip lies 7 pixels from the
         // centre.
         int dx = MathUtil.cos(angle) * 7 >> 12;
         int dy = MathUtil.sin(angle) * 7 >> 12;
         // The tip is at plus d; the base corners are at minus d, spread by half of d turned a
         // quarter.
         g.fillTriangle(x + dx, y + dy, x - dx - (dy >> 1), y - dy + (dx >> 1), x - dx + (dy >> 1), y - dy - (dx >> 1));
      }
   }

   // Swings between min and max, speed / 20 times a second.
   public static int oscillate(final int min, final int max, final int speed) {
      return oscillate(min, max, speed, GameCanvas.tickTime);
   }

   public static int oscillate(final int min, final int max, final int speed, final int time) {
      // The long product keeps time * speed * 25736 from overflowing int, which it would past
      // about 83000. Speed 20 over 1000 ms gives 25736, one full swing.
      int angle = (int)((long)time * speed * 25736 / 20000);
      // sin + 4096 runs from 0 to 8192 and >> 13 scales it back, so the result spans min to max.
      return min + ((max - min) * (MathUtil.sin(angle) + 4096) >> 13);
   }

   // Draws a time in milliseconds as m:ss.cc, minus when negative.
   public static int drawCounter(final TextFont font, final Graphics g, final int x, final int y, final int ms) {
      int t = Math.abs(ms) / 10;
      // 83450 ms gives t = 8345 and the text 1:23.45; the minutes have no upper bound.
      String text = (ms < 0 ? "-" : "") + t / 6000 + ":" + t / 1000 % 6 + t / 100 % 10 + "." + t / 10 % 10 + t % 10;
      return font.drawText(g, x, y, text.getBytes());
   }

   // Mixes from to by amount / 255.
   public static int blendColor(final int from, final int to, final int amount) {
      int a = Math.max(0, Math.min(255, amount));
      int color = 0;
      // Only the three colour bytes are mixed; anything above them is dropped.
      for(int shift = 0; shift < 24; shift += 8) {
         int f = from >> shift & 255;
         int t = to >> shift & 255;
         // Each channel stays within 0 to 255, so none carries into the next; 0 to 255 at amount
         // 128 gives 128.
         color |= f + (t - f) * a / 255 << shift;
      }

      return color;
   }

   public static int fixedToPixel(final int value) {
      // The shift rounds down, so -1 becomes -1, not 0.
      return value >> 12;
   }

   public static int toScreen(final int value) {
      return value;
   }

   // A line in color over a shadow line in shadow, one pixel lower.
   public static void drawConnector(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int color, final int shadow) {
      g.setColor(shadow);
      // The shadow goes first so the line covers it where they meet.
      g.drawLine(x1, y1 + 1, x2, y2 + 1);
      g.setColor(color);
      g.drawLine(x1, y1, x2, y2);
   }
}
