/*
 * Sets stats[0] to 4321, takes main menu item 5 and answers yes on the confirm row, then reads the
 * first int of record 1 in store smbtnt2 to prove the exit saved it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
   @Test
   public void exitYesSavesAndEndsTheMidlet() throws Exception {
      Phone phone = Phone.toMenu();
      phone.canvas.stats[0] = 4321;
      phone.choose(5);
      assertEquals(-8, Phone.row());
      phone.choose(1);
      phone.awaitEnd();
      RecordStore store = RecordStore.openRecordStore("smbtnt2", false);
      assertEquals(4321, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
   }
}
