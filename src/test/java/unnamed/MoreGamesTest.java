package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MoreGamesTest {
   @Test
   public void moreGamesShowsWithALinkAndQuitsThroughIt() {
      Phone phone = Phone.toMenu();
      BaseCanvas.exitUrl = "http://localhost/";
      BaseCanvas.hasSpecial = true;
      for(int i = 0; i < 6; ++i) {
         phone.step(Canvas.KEY_NUM6);
      }

      assertEquals(6, BaseScreen.selected);
      phone.press(Canvas.KEY_NUM5);
      assertEquals(-11, Phone.row());
      phone.step(Canvas.KEY_NUM6);
      phone.press(Canvas.KEY_NUM5);
      phone.awaitEnd();
   }
}
