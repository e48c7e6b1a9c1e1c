/*
 * With an exit URL and hasSpecial set, main menu item 6 shows row -11, whose item 1 ends the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {
   @Test
   public void moreGamesShowsWithALinkAndQuitsThroughIt() {
      Phone phone = Phone.toMenu();
      BaseCanvas.exitUrl = "http://localhost/";
      BaseCanvas.hasSpecial = true;
      phone.choose(6);
      assertEquals(-11, Phone.row());
      phone.choose(1);
      phone.awaitEnd();
   }
}
