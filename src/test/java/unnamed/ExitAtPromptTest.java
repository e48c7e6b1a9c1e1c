/*
 * Presses the right soft key at the first prompt, state 4, and waits until the MIDlet is no longer
 * the current one.
 */
package unnamed;

import org.junit.Test;

public class ExitAtPromptTest {
   @Test
   public void exitAtTheFirstPromptEndsTheMidlet() {
      Phone phone = Phone.start();
      phone.await(4);
      phone.press(Phone.SOFT2);
      phone.awaitEnd();
   }
}
