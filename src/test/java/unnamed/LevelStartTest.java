package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Starting a level leaves the menu, so that test runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelStartTest {
   private static Phone phone;

   @BeforeClass
   public static void boot() {
      phone = Phone.toMenu();
   }

   // Play, single player, the first character and the first world: the level wheel.
   private static void toLevels() {
      phone.home();
      for(int i = 0; i < 4; ++i) {
         phone.press(Canvas.KEY_NUM5);
      }

      assertEquals(-33, Phone.row());
   }

   @Test
   public void aLockedLevelDoesNothingAndACompletedOneAsksFirst() {
      toLevels();
      for(int i = 0; i < 3; ++i) {
         phone.step(Canvas.KEY_NUM6);
      }

      // The demo build refuses levels from the fourth on.
      BaseCanvas.restricted = true;
      phone.press(Phone.SOFT1);
      BaseCanvas.restricted = false;
      assertEquals(8, BaseCanvas.state);
      // Wheel position 10 holds level offset 5, which opens only once completed.
      for(int i = 3; i < 10; ++i) {
         phone.step(Canvas.KEY_NUM6);
      }

      phone.press(Phone.SOFT1);
      assertEquals(8, BaseCanvas.state);
      assertEquals(-33, Phone.row());
      phone.canvas.levelBest[5] = 100;
      phone.press(Phone.SOFT1);
      assertEquals(-13, Phone.row());
      phone.step(Canvas.KEY_NUM6);
      phone.press(Canvas.KEY_NUM5);
      assertEquals(-33, Phone.row());
      assertEquals("no returns to the level", 10, BaseScreen.selected);
      phone.canvas.levelBest[5] = 0;
   }

   @Test
   public void choosingALevelLoadsAndDrawsIt() throws Exception {
      toLevels();
      phone.press(Phone.SOFT1);
      phone.await(9);
      GameScreen3 scene = (GameScreen3)Phone.field(phone.canvas, "mapScene");
      Phone.until(new Phone.Check() {
         public boolean holds() {
            return scene.gameState != null && scene.gameState.ready;
         }
      }, "the level to be set up");
      assertSame(phone.canvas, Level.current);
      assertEquals(0, scene.gameState.level);
      assertTrue("loadSprites ran", scene.unitSprite != null);
   }
}
