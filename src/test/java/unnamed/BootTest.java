/*
 * Boots to the main menu by keys alone, then checks that one right step moves the wheel's
 * selection to 1 and item 0 to frame 28.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BootTest {
   @Test
   public void keysAloneReachTheMainMenuWheel() {
      Phone phone = Phone.toMenu();
      assertEquals(-16, Phone.row());
      phone.step(Canvas.KEY_NUM6);
      assertEquals(1, BaseScreen.selected);
      assertEquals(28, BaseScreen.frameIndexFor(0));
   }
}
