/*
 * Drives the main menu's pages by key presses: the sound option and its cancel, the records reset,
 * the help pages, the scrolling records list and the key code. All tests share one booted game,
 * and home returns it to the main menu before each. A value a test changes stays for the next
 * unless the test puts it back, as the sound test does at its end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
   private static Phone phone;

   @BeforeClass
   public static void boot() {
      phone = Phone.toMenu();
   }

   @Before
   public void home() {
      phone.home();
   }

   /**
    * Opens the store without creating it, so a save must already have made record 1; the store is
    * closed before the bytes are returned.
    */
   private static byte[] record() throws Exception {
      RecordStore store = RecordStore.openRecordStore("smbtnt2", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   @Test
   public void soundOptionIsKeptOrRestoredOnCancel() throws Exception {
      // Main menu item 4 leads to row -3, and its item 0 to the sound page, row -7.
      phone.choose(4);
      assertEquals(-3, Phone.row());
      phone.choose(0);
      assertEquals(-7, Phone.row());
      // Moving already changes soundOn. The right soft key leaves and puts back the value the page
      // opened with, while the left soft key further on keeps the new one.
      phone.step(Canvas.KEY_NUM6);
      assertFalse("moving previews the setting", GameCanvas.soundOn);
      phone.press(Phone.SOFT2);
      assertEquals(-3, Phone.row());
      assertTrue("cancel restores the value the page opened with", GameCanvas.soundOn);
      phone.choose(0);
      phone.step(Canvas.KEY_NUM6);
      phone.press(Phone.SOFT1);
      assertEquals(-3, Phone.row());
      assertFalse(GameCanvas.soundOn);
      byte[] saved = record();
      // The sound flag is the second-to-last byte of the saved record, and 0 there means off.
      assertEquals("the kept value is saved", 0, saved[saved.length - 2]);
      // Turns sound back on so later tests on the shared game start as before.
      phone.canvas.setSoundOn(true);
   }

   @Test
   public void resetRecordsRestoresTheDefaults() {
      // Values the reset must overwrite: the defaults put 300000 at the top of the first table and
      // 0 in each level's best.
      phone.canvas.highScores[0][0] = 999999;
      phone.canvas.levelBest[3] = 5000;
      phone.choose(4);
      // Item 2 asks for confirmation on row -38; its item 1 resets and returns to row -3.
      phone.choose(2);
      assertEquals(-38, Phone.row());
      phone.choose(1);
      assertEquals(-3, Phone.row());
      assertEquals(300000, phone.canvas.highScores[0][0]);
      assertEquals(0, phone.canvas.levelBest[3]);
   }

   @Test
   public void helpPagesStopAtTheFirstAndLastPage() throws Exception {
      phone.choose(2);
      assertEquals(-21, Phone.row());
      // The left arrow on the first page keeps pageIndex at 226. Pages step by two, so 226 to 238
      // is six presses, and the eight given prove the last page holds; one left then gives 236.
      phone.press(Canvas.KEY_NUM4);
      assertEquals(226, Phone.field(phone.canvas.menu, "pageIndex"));
      for(int i = 0; i < 8; ++i) {
         phone.press(Canvas.KEY_NUM6);
      }

      assertEquals(238, Phone.field(phone.canvas.menu, "pageIndex"));
      phone.press(Canvas.KEY_NUM4);
      assertEquals(236, Phone.field(phone.canvas.menu, "pageIndex"));
      phone.press(Phone.SOFT2);
      assertEquals(-16, Phone.row());
   }

   @Test
   public void recordsListTablesAndScrollsTheStatistics() {
      phone.choose(1);
      assertEquals(-23, Phone.row());
      // KEY_NUM8 at offset 0 leaves menuOffset at 0. After four wheel steps two presses raise it
      // to 2, and KEY_NUM2 lowers it to 1.
      phone.press(Canvas.KEY_NUM8);
      assertEquals("up at the top stays", 0, phone.canvas.menu.menuOffset);
      for(int i = 0; i < 4; ++i) {
         phone.step(Canvas.KEY_NUM6);
      }

      phone.press(Canvas.KEY_NUM8);
      phone.press(Canvas.KEY_NUM8);
      assertEquals(2, phone.canvas.menu.menuOffset);
      phone.press(Canvas.KEY_NUM2);
      assertEquals(1, phone.canvas.menu.menuOffset);
   }

   @Test
   public void keyCodeOpensEverythingAndRestartsOnAWrongKey() {
      // The right keys in the wrong order, ending with the left soft key, leave trialLocked off.
      // canAdvance answers true for a locked world, so world 2 stays locked.
      int[] wrong = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Phone.SOFT1};
      for(int i = 0; i < wrong.length; ++i) {
         phone.press(wrong[i]);
      }

      assertFalse(phone.canvas.trialLocked);
      assertFalse(phone.canvas.canAdvance(0));
      assertTrue("world 2 is locked without progress", phone.canvas.canAdvance(1));
      this.home();
      int[] code = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Phone.SOFT1};
      for(int i = 0; i < code.length; ++i) {
         phone.press(code[i]);
      }

      // The sequence in the right order sets trialLocked, and canAdvance(1) then answers false.
      assertTrue(phone.canvas.trialLocked);
      assertFalse("every world opens", phone.canvas.canAdvance(1));
   }
}
