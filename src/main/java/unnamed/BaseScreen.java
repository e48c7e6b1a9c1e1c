package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The data-driven menu engine. A row of the table is {action, 1, title text, left soft key text,
 * left soft key action, right soft key text, right soft key action, 0, item count, paint type, 2},
 * followed by one (text, action, 0) triple per item.
 */
public abstract class BaseScreen {
   public static int selected;
   public static int currentMenu;
   public static int[][] rowTables;
   public static int centerX;
   public static boolean soundEnabled;
   // The sound options page's own title doubles as the boot's sound question.
   private static final int SOUND_PROMPT_TEXT = 160;
   private static final int YES_TEXT = 2;
   private static final int NO_TEXT = 3;
   private static final int SPLASH_MS = 1500;
   public TextFont[] sprites;
   public Graphics graphics;
   public int screenWidth;
   public int screenHeight;
   public int cursor;
   private int offsetRow;
   private long splashStart;

   public abstract void handleAction(int action);

   public abstract boolean handleInput(int keys, int[] row);

   public abstract void drawBackground();

   public abstract void paintWidgets();

   public abstract void paintContent();

   /**
    * @param style kept from the caller; the engine lays out every row the same way
    */
   public final void init(final BaseCanvas canvas, final int style, final int[][] rows) {
      // One table serves every screen, since it is static.
      rowTables = rows;
      this.screenWidth = canvas.screenWidth();
      this.screenHeight = canvas.screenHeight();
      centerX = this.screenWidth >> 1;
   }

   // The row shown for actions that have no row of their own, such as the pages' -32 back.
   public final void setOffset(final int action) {
      this.offsetRow = rowOf(action);
   }

   private static int rowOf(final int action) {
      // The first row with the action wins; -1 when none has it.
      for(int i = 0; i < rowTables.length; ++i) {
         if(rowTables[i][0] == action) {
            return i;
         }
      }

      return -1;
   }

   public void setAction(final int action) {
      int row = rowOf(action);
      // setOffset must have named an action that has a row, or an unknown action leaves
      // currentMenu at -1.
      currentMenu = row == -1 ? this.offsetRow : row;
   }

   // A field of the selected item's (text, action, 0) triple.
   public static int frameIndexFor(final int field) {
      // The triples start at index 11: the second item's action, field 1, is at 11 + 3 + 1 = 15.
      return rowTables[currentMenu][11 + 3 * selected + field];
   }

   public final void handleInput(final int keys) {
      // Read before the subclass handler, which can take the press by setting inputState to 0;
      // then no action follows here.
      final boolean fresh = BaseCanvas.inputState == 1;
      final int[] row = rowTables[currentMenu];
      this.handleInput(keys, row);
      // Moving the selection uses the press up; otherwise fire and the soft keys act on it. On a
      // row that lists no items, such as the level pickers, fire acts as the left soft key.
      if(fresh && BaseCanvas.inputState == 1) {
         BaseCanvas.inputState = 0;
         // Fire acts only while the selection is within the row's item count.
         if((keys & 16) != 0 && selected < row[8]) {
            this.handleAction(frameIndexFor(1));
         } else if((keys & (row[8] == 0 ? 272 : 256)) != 0 && row[3] != 0) {
            this.handleAction(row[4]);
         } else if((keys & 512) != 0 && row[5] != 0) {
            this.handleAction(row[6]);
         }
      }

      // A press counts once, so the key code sees each key a single time.
      if(BaseCanvas.inputState == 1) {
         BaseCanvas.inputState = 0;
      }
   }

   public final int askSoundOn(final int keys) {
      return this.askYesNo(SOUND_PROMPT_TEXT, keys);
   }

   /**
    * Draws a yes/no question and returns 1 for yes (left soft key or fire), 0 for no (right soft
    * key) and -1 while unanswered.
    */
   public final int askYesNo(final int textId, final int keys) {
      int[] colors = FrameBank.colors;
      // colors[0] to colors[2] are red, green and blue packed into one RGB value; without colors
      // the page is white.
      this.graphics.setColor(colors == null ? 16777215 : colors[0] << 16 | colors[1] << 8 | colors[2]);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if(colors != null) {
         this.graphics.setColor(colors[3], colors[3], colors[3]);
         // drawRect covers width plus one pixels, so the frame ends 4 pixels from the right and
         // bottom edges.
         this.graphics.drawRect(4, 4, this.screenWidth - 9, this.screenHeight - 9);
      }

      TextFont font = DrawUtil.textFont;
      font.paletteIndex = 0;
      font.align = 1;
      font.drawText(this.graphics, centerX, this.screenHeight >> 1, textId);
      font.drawText(this.graphics, this.entryX(), this.entryY(), YES_TEXT);
      font.drawText(this.graphics, this.valueX(NO_TEXT), this.entryY(), NO_TEXT);
      // Only a fresh press answers, so a key still held from the previous screen does not.
      if(BaseCanvas.inputState == 1) {
         if((keys & 272) != 0) {
            BaseCanvas.inputState = 0;
            return 1;
         }

         if((keys & 512) != 0) {
            BaseCanvas.inputState = 0;
            return 0;
         }
      }

      return -1;
   }

   /**
    * Shows the images of ids in turn, each on its own colour, and is true once count have been
    * shown.
    */
   public final boolean showSplashes(final long[] ids, final int[] colors, final int count) {
      // The first call fixes the start time.
      if(this.splashStart == 0L) {
         this.splashStart = BaseCanvas.time;
      }

      // Each image lasts 1500 ms: at 3200 ms shown is 2, the third image.
      int shown = (int)((BaseCanvas.time - this.splashStart) / SPLASH_MS);
      if(shown >= count) {
         return true;
      }

      // ids and colors need at least count entries.
      this.graphics.setColor(colors[shown]);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      Image image = BaseCanvas.loader.loadImage(ids[shown]);
      this.graphics.drawImage(image, centerX, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      return false;
   }

   public final void paint(final Graphics g) {
      this.graphics = g;
      this.drawBackground();
      this.paintWidgets();
      this.paintContent();
   }

   // The soft key labels sit in the bottom corners, centred on these points.
   public final int entryX() {
      return 30;
   }

   public final int entryY() {
      return this.screenHeight - 18;
   }

   public final int valueX(final int textId) {
      // The right label sits as far from the right edge as the left one from the left, whatever
      // the text.
      return this.screenWidth - this.entryX();
   }
}
