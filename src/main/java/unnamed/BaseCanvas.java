package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its loop thread. Keys are kept as bits in {@link #key}: up 1, down 2,
 * left 4, right 8, fire 16, left soft key 256, right soft key 512; the keypad's 1, 3, 7 and 9 are
 * the diagonals.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
   public static ResourceLoader loader = new ResourceLoader();
   // The build's demo flags: both false is the full game.
   public static boolean restricted = false;
   public static boolean fullVersion = false;
   public static String exitUrl;
   public static boolean hasSpecial;
   public static int pendingEvents;
   // 1 after a press until a handler uses it (it then sets 0); 2 once every key is released.
   public static int inputState;
   public static long soundKey;
   public static int state;
   public static long time;
   public static int key;
   // The keys first pressed during the last frame, and that frame's length in milliseconds.
   public static int pressedKeys;
   public static int frameTime;
   public static boolean screenDrawn;
   public static boolean tickDone;
   public static boolean exitRequested;
   public Object soundResource;
   private static int pressed;
   private static final int FRAME_MS = 40;

   public abstract void resume();

   public abstract void tick();

   public abstract void exitGame();

   public abstract void updateState();

   public abstract void handleKey(int action);

   public abstract void render(Graphics g);

   public final void start() {
      new Thread(this).start();
   }

   public final void run() {
      // Taken before the first frame, so the first frameTime is near zero.
      long last = System.currentTimeMillis();

      // exitGame releases the loader, so the loop also ends when the menu quits the game.
      while(!exitRequested && loader != null) {
         time = System.currentTimeMillis();
         frameTime = (int)(time - last);
         last = time;
         // pressed collects presses between frames; copying and clearing it gives each press to
         // one frame only.
         pressedKeys = pressed;
         pressed = 0;
         if(loader.phase == 1) {
            loader.loadNext();
         }

         tickDone = false;
         this.updateState();
         // Cleared after updateState, so it counts the presses since the last update.
         pendingEvents = 0;
         this.repaint();
         // serviceRepaints waits for the paint, so the time spent includes drawing.
         this.serviceRepaints();
         long spent = System.currentTimeMillis() - time;
         // A 40 ms frame gives about 25 frames a second; a slower frame does not sleep at all.
         if(spent < FRAME_MS) {
            Clock.sleep((int)(FRAME_MS - spent));
         }
      }

      // Only an exit request calls exitGame; a released loader ends the loop without it.
      if(exitRequested) {
         this.exitGame();
      }
   }

   protected final void paint(final Graphics g) {
      this.render(g);
   }

   protected final void hideNotify() {
      this.resume();
   }

   protected final void showNotify() {
      this.tick();
   }

   protected final void keyPressed(final int keyCode) {
      int bit = this.keyBit(keyCode);
      key |= bit;
      pressed |= bit;
      inputState = 1;
      ++pendingEvents;
   }

   protected final void keyReleased(final int keyCode) {
      // Releasing a diagonal clears both of its bits, even if another held key still sets one of
      // them.
      key &= ~this.keyBit(keyCode);
      if(key == 0) {
         inputState = 2;
      }
   }

   private int keyBit(final int keyCode) {
      switch(keyCode) {
      case KEY_NUM1:
         // The diagonals combine two directions: 5 is up and left, 9 up and right, 6 down and
         // left, 10 down and right.
         return 5;
      case KEY_NUM2:
         return 1;
      case KEY_NUM3:
         return 9;
      case KEY_NUM4:
         return 4;
      case KEY_NUM5:
         return 16;
      case KEY_NUM6:
         return 8;
      case KEY_NUM7:
         return 6;
      case KEY_NUM8:
         return 2;
      case KEY_NUM9:
         return 10;
      // The soft keys are matched by these raw codes before getGameAction is asked.
      case -6:
         return 256;
      case -7:
         return 512;
      default:
         try {
            switch(this.getGameAction(keyCode)) {
            case UP:
               return 1;
            case DOWN:
               return 2;
            case LEFT:
               return 4;
            case RIGHT:
               return 8;
            case FIRE:
               return 16;
            }
         } catch (IllegalArgumentException e) {
            ;
         }

         // A key with no bit still sets inputState and counts in pendingEvents.
         return 0;
      }
   }

   public static void clearKeys() {
      key = 0;
      // Clearing pressed as well keeps a press made before the clear out of the next frame.
      pressed = 0;
      pressedKeys = 0;
      inputState = 0;
   }

   // Marks the frame as still to be drawn; the render of each state sets it again once drawn.
   public static void refresh(final boolean redraw) {
      screenDrawn = !redraw;
   }

   public final int screenWidth() {
      return this.getWidth();
   }

   public final int screenHeight() {
      return this.getHeight();
   }

   public final int centerY() {
      return this.getHeight() >> 1;
   }
}
