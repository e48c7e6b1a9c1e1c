/*
 * Plays the first level three ways: a fall, a quit from the pause menu and a finished run with a
 * name entry. The tests run in name order on one game. The first starts on the level's title that
 * setup reaches, and each later one picks up where the one before stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each test starts where the one before left the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   private static Phone phone;

   @BeforeClass
   public static void boot() {
      phone = Phone.toMenu();
      phone.startLevel();
   }

   @Test
   public void a_fallsOutAndRetries() {
      phone.press(Canvas.KEY_NUM5);
      Phone.awaitScreen(2);
      // Holding the left key runs the player off the level to screen 13. Releasing it lets screen
      // 14 show, and fire there retries from screen 1 with stats[8] counting the failure.
      phone.canvas.keyPressed(Canvas.KEY_NUM4);
      Phone.awaitScreen(13);
      phone.canvas.keyReleased(Canvas.KEY_NUM4);
      Phone.awaitScreen(14);
      phone.press(Canvas.KEY_NUM5);
      Phone.awaitScreen(1);
      assertEquals(1, phone.canvas.stats[8]);
      assertTrue("the failed run's time", phone.canvas.stats[2] > 0);
   }

   @Test
   public void b_quitsFromThePauseMenu() {
      phone.press(Canvas.KEY_NUM5);
      // The right soft key during play opens the pause menu, screen 9. The keys after it choose
      // there until the game returns to the level wheel, row -33.
      phone.press(Phone.SOFT2);
      Phone.awaitScreen(9);
      phone.press(Canvas.KEY_NUM2);
      phone.press(Canvas.KEY_NUM5);
      phone.press(Canvas.KEY_NUM8);
      phone.press(Canvas.KEY_NUM5);
      phone.await(8);
      assertEquals(-33, Phone.row());
   }

   @Test
   public void c_playsToTheGoalAndEntersAName() {
      // An all-zero first table makes any positive score a high score.
      phone.canvas.highScores[0] = new int[6];
      // The name of an earlier entry in this session.
      phone.canvas.menu.inputBuffer = new byte[]{65, 66, 67, 68, 69, 70, 0};
      phone.startLevel();
      phone.press(Canvas.KEY_NUM5);
      phone.canvas.keyPressed(Canvas.KEY_NUM6);
      Phone.awaitScreen(4);
      phone.canvas.keyReleased(Canvas.KEY_NUM6);
      Phone.awaitScreen(12);
      assertTrue(Level.score > 0);
      assertEquals(Level.score, phone.canvas.levelBest[0]);
      // From the goal's screen 12, up and fire go back to the menu, where the entry row -26 opens.
      phone.press(Canvas.KEY_NUM2);
      phone.press(Canvas.KEY_NUM5);
      phone.await(8);
      Phone.awaitRow(-26);
      // Starting from the preset name ABCDEF, these moves leave a saved name of B followed by a 0
      // byte. The name is checked after the left soft key returns to the records row -23.
      phone.step(Canvas.KEY_NUM6);
      phone.press(Canvas.KEY_NUM5);
      phone.step(Canvas.KEY_NUM4);
      phone.step(Canvas.KEY_NUM4);
      phone.press(Phone.SOFT1);
      assertEquals(-23, Phone.row());
      assertEquals(Level.score, phone.canvas.highScores[0][0]);
      assertEquals('B', phone.canvas.highScoreNames[0][0][0]);
      assertEquals(0, phone.canvas.highScoreNames[0][0][1]);
   }
}
