package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelStartTest {
   private static Phone phone;

   @BeforeClass
   public static void boot() {
      phone = Phone.toMenu();
   }

   @Test
   public void aLockedLevelDoesNothingAndACompletedOneAsksFirst() {
      // Play, single player, the first character and the first world: the level wheel.
      phone.home();
      for(int i = 0; i < 4; ++i) {
         phone.choose(0);
      }

      assertEquals(-33, Phone.row());
      // Three steps right bring the wheel to the fourth level.
      for(int i = 0; i < 3; ++i) {
         phone.step(Canvas.KEY_NUM6);
      }

      // The demo build refuses levels from the fourth on.
      BaseCanvas.restricted = true;
      phone.press(Phone.SOFT1);
      // Cleared at once, so nothing after this press runs as the demo build.
      BaseCanvas.restricted = false;
      // State 8 unchanged: the locked level did nothing.
      assertEquals(8, BaseCanvas.state);
      // Wheel position 10 holds level offset 5, which opens only once completed.
      for(int i = 3; i < 10; ++i) {
         phone.step(Canvas.KEY_NUM6);
      }

      phone.press(Phone.SOFT1);
      assertEquals(8, BaseCanvas.state);
      assertEquals(-33, Phone.row());
      // A best above 0 marks the level completed, so SOFT1 now asks first, on row -13.
      phone.canvas.levelBest[5] = 100;
      phone.press(Phone.SOFT1);
      assertEquals(-13, Phone.row());
      phone.step(Canvas.KEY_NUM6);
      // The answer picked here goes back to the wheel, still at position 10.
      phone.press(Canvas.KEY_NUM5);
      assertEquals(-33, Phone.row());
      assertEquals("no returns to the level", 10, BaseScreen.selected);
      // Put back so the level counts as not completed again.
      phone.canvas.levelBest[5] = 0;
   }
}
