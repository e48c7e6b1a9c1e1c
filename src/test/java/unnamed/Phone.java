package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and presses its keys.
 */
final class Phone {
   static final int SOFT1 = -6;
   static final int SOFT2 = -7;
   final MIDlet midlet;
   final GameCanvas canvas;

   private Phone(final MIDlet midlet, final GameCanvas canvas) {
      this.midlet = midlet;
      this.canvas = canvas;
   }

   static Phone start() {
      Headless.main(new String[]{"--usesystemclassloader", "--quiet", "--device", "org/microemu/device/large/device.xml", "monkey.Monkey"});
      final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      until(new Check() {
         public boolean holds() {
            return display.getCurrent() != null;
         }
      }, "the canvas to show");
      return new Phone(MIDletBridge.getCurrentMIDlet(), (GameCanvas)display.getCurrent());
   }

   // Starts the game and answers the boot's prompts and title until the main menu shows.
   static Phone toMenu() {
      Phone phone = start();
      phone.await(4);
      phone.press(SOFT1);
      phone.await(3);
      phone.press(SOFT1);
      phone.await(7);
      phone.press(Canvas.KEY_NUM5);
      phone.await(8);
      return phone;
   }

   void press(final int keyCode) {
      this.canvas.keyPressed(keyCode);
      pause(120);
      this.canvas.keyReleased(keyCode);
      pause(120);
   }

   // From the menu: play, single player, the first character, the first world and its first
   // level, fire choosing each, up to the level's title.
   void startLevel() {
      this.home();
      for(int i = 0; i < 5; ++i) {
         this.choose(0);
      }

      this.await(9);
      awaitScreen(1);
   }

   // Plays the run on show: past its title, rolling right to the goal, and past its tally.
   void playToGoal() {
      awaitScreen(1);
      this.press(Canvas.KEY_NUM5);
      this.canvas.keyPressed(Canvas.KEY_NUM6);
      awaitScreen(4);
      this.canvas.keyReleased(Canvas.KEY_NUM6);
      awaitScreen(6);
      this.press(Canvas.KEY_NUM5);
   }

   static void awaitScreen(final int screen) {
      until(new Check() {
         public boolean holds() {
            return BattleScene.battleState() == screen;
         }
      }, "battle screen " + screen);
   }

   // Back to the main menu, whatever page shows.
   void home() {
      this.canvas.handleKey(-16);
      pause(150);
   }

   // Moves the wheel right to item and chooses it. A dropped choice leaves the menu where it was
   // (its row, item and pick, in state 8), so it is made again, as step makes a move again.
   void choose(final int item) {
      for(int i = 0; i < item; ++i) {
         this.step(Canvas.KEY_NUM6);
      }

      int row = row();
      int top = this.canvas.menu.stackTop;
      this.press(Canvas.KEY_NUM5);
      if(row() == row && BaseScreen.selected == item && this.canvas.menu.stackTop == top && BaseCanvas.state == 8) {
         this.press(Canvas.KEY_NUM5);
      }
   }

   static void awaitRow(final int row) {
      until(new Check() {
         public boolean holds() {
            return row() == row;
         }
      }, "menu row " + row);
   }

   // An arrow press that must move the menu's selection. GameScreen drops a move that lands just
   // as its idle timer restarts (once a second while idle), so such a press is made again.
   void step(final int keyCode) {
      int before = BaseScreen.selected;
      this.press(keyCode);
      if(BaseScreen.selected == before) {
         this.press(keyCode);
      }
   }

   void await(final int state) {
      until(new Check() {
         public boolean holds() {
            return BaseCanvas.state == state;
         }
      }, "canvas state " + state);
   }

   void awaitEnd() {
      until(new Check() {
         public boolean holds() {
            return MIDletBridge.getCurrentMIDlet() != Phone.this.midlet;
         }
      }, "the MIDlet to end");
   }

   // The action of the menu row on show.
   static int row() {
      return BaseScreen.rowTables[BaseScreen.currentMenu][0];
   }

   // A private field of the game's, for what no screen shows to a test.
   static Object field(final Object owner, final String name) throws Exception {
      java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   interface Check {
      boolean holds();
   }

   static void until(final Check check, final String what) {
      long end = System.currentTimeMillis() + 15000;
      while(!check.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }

         pause(20);
      }
   }

   static void pause(final int ms) {
      Clock.sleep(ms);
   }
}
