package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitAtPromptTest {
   @Test
   public void exitAtTheFirstPromptEndsTheMidlet() {
      final Phone phone = Phone.start();
      phone.await(4);
      phone.press(Phone.SOFT2);
      Phone.until(new Phone.Check() {
         public boolean holds() {
            return MIDletBridge.getCurrentMIDlet() != phone.midlet;
         }
      }, "the MIDlet to end");
   }
}
