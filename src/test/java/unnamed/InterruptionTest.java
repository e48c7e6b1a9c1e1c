/*
 * Checks how the canvas takes back the display after another screen held it. On the title a panel
 * shows and eats the next key, and during a level the pause menu opens. Both tests share one game
 * booted only as far as the title, and the first must leave it there for the second.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The second test goes on from the title the first one leaves.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptionTest {
   private static Phone phone;

   @BeforeClass
   public static void boot() {
      // Answers both boot prompts with the left soft key but stops at the title, state 7, instead
      // of going on to the menu as Phone.toMenu does.
      phone = Phone.start();
      phone.await(4);
      phone.press(Phone.SOFT1);
      phone.await(3);
      phone.press(Phone.SOFT1);
      phone.await(7);
   }

   // Another screen takes the display, as a call would, and gives it back.
   private static void hideAndShow() {
      Display display = Display.getDisplay(phone.midlet);
      display.setCurrent(new Form("call"));
      // The pauses let the canvas notice it was hidden and shown again before the test reads its
      // flags.
      Phone.pause(300);
      display.setCurrent(phone.canvas);
      Phone.pause(800);
   }

   @Test
   public void a_theTitleShowsThePanelUntilAKey() {
      hideAndShow();
      assertTrue(phone.canvas.running && phone.canvas.paused);
      Phone.pause(300);
      assertEquals(7, BaseCanvas.state);
      phone.press(Canvas.KEY_NUM5);
      assertFalse(phone.canvas.running);
      assertEquals("the panel took the key", 7, BaseCanvas.state);
   }

   @Test
   public void b_playOpensThePauseMenu() {
      // Fire leaves the title for the menu, state 8; startLevel reaches the level's title and fire
      // starts play at battle screen 2, so the interruption lands mid-run.
      phone.press(Canvas.KEY_NUM5);
      phone.await(8);
      phone.startLevel();
      phone.press(Canvas.KEY_NUM5);
      Phone.awaitScreen(2);
      hideAndShow();
      assertEquals(9, BattleScene.battleState());
      assertFalse(phone.canvas.running);
   }
}
