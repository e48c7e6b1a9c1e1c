/*
 * Calls the rules of GameCanvas directly, on a game held at its first prompt: saving and loading
 * progress, recovering from a damaged record, world and challenge locks, and a world's total. One
 * game is shared, so clear puts back the defaults and the three lock flags after each test.
 * loadProgress is private and is reached by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on, on a game stopped at its first prompt.
 */
public class RulesTest {
   private static GameCanvas game;

   @BeforeClass
   public static void boot() {
      Phone phone = Phone.start();
      phone.await(4);
      game = phone.canvas;
   }

   @After
   public void clear() {
      game.initDefaults();
      game.trialLocked = false;
      // Tests set these flags to see each lock. Clearing them keeps the next test from starting
      // locked or in the full version.
      BaseCanvas.restricted = false;
      BaseCanvas.fullVersion = false;
   }

   private static void loadProgress() throws Exception {
      java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadProgress");
      load.setAccessible(true);
      load.invoke(game);
   }

   @Test
   public void recordsSurviveASaveAndLoad() throws Exception {
      game.stats[3] = 77;
      game.addHighScore(2, 123456, new byte[]{66, 79, 66});
      game.levelBest[44] = 9000;
      game.levelTimes[44] = 61234;
      GameCanvas.volume = 3;
      GameCanvas.vibrateOn = false;
      // Saves, then wipes the records and sets both options to other values, so each assertion
      // shows a value that the load brought back.
      game.saveProgress();
      int[][] scores = game.highScores;
      byte[][][] names = game.highScoreNames;
      game.initDefaults();
      GameCanvas.volume = 0;
      GameCanvas.vibrateOn = true;
      loadProgress();
      assertEquals(77, game.stats[3]);
      assertArrayEquals(scores, game.highScores);
      assertArrayEquals(names[2][0], game.highScoreNames[2][0]);
      assertEquals(9000, game.levelBest[44]);
      assertEquals(61234, game.levelTimes[44]);
      assertEquals(3, GameCanvas.volume);
      assertFalse(GameCanvas.vibrateOn);
      // Puts vibration back on for the tests that follow.
      GameCanvas.vibrateOn = true;
   }

   @Test
   public void aDamagedRecordFallsBackToTheDefaults() throws Exception {
      // Opening with create and choosing between add and set works whether or not a save ran
      // before. Three bytes are too few to load, so the load falls back to the defaults, each
      // table running from 300000 down to 10000, and writes them over the damaged record.
      RecordStore store = RecordStore.openRecordStore("smbtnt2", true);
      if(store.getNumRecords() == 0) {
         store.addRecord(new byte[]{1, 2, 3}, 0, 3);
      } else {
         store.setRecord(1, new byte[]{1, 2, 3}, 0, 3);
      }

      store.closeRecordStore();
      game.stats[0] = 5;
      loadProgress();
      assertEquals(0, game.stats[0]);
      assertEquals(300000, game.highScores[3][0]);
      assertEquals(10000, game.highScores[3][5]);
      store = RecordStore.openRecordStore("smbtnt2", false);
      assertTrue("the defaults are saved", store.getRecord(1).length > 3);
      store.closeRecordStore();
   }

   @Test
   public void worldLocksFollowTheLevelsCompleted() {
      // canAdvance answers true for a locked world.
      assertFalse("the first world is always open", game.canAdvance(0));
      assertTrue(game.canAdvance(1));
      // Eight completed levels of world 1 open world 2, and offset 5 does not count.
      for(int i = 0; i < 8; ++i) {
         game.levelBest[i] = 1;
      }

      // Offsets 0 to 7 give eight bests, but offset 5 is skipped, so the count is 7. Offset 8
      // makes it 8, which opens world 2 but not world 3.
      assertEquals(7, game.countCompleted(0));
      assertTrue(game.canAdvance(1));
      game.levelBest[8] = 1;
      assertEquals(8, game.countCompleted(0));
      assertFalse(game.canAdvance(1));
      assertTrue(game.canAdvance(2));
      assertTrue(game.isFinalUnlocked());
      BaseCanvas.fullVersion = true;
      assertTrue("the full version answers locked for every world past the first", game.canAdvance(1));
      BaseCanvas.fullVersion = false;
      // trialLocked opens world 3 and turns isFinalUnlocked false.
      game.trialLocked = true;
      assertFalse(game.canAdvance(2));
      assertFalse(game.isFinalUnlocked());
   }

   @Test
   public void aWorldsTotalTakesInItsLastLevelAndNoMore() {
      // World 1 takes offsets 0 to 14, so 100 + 250 = 350, and offset 15 belongs to the next
      // world.
      game.levelBest[0] = 100;
      game.levelBest[14] = 250;
      game.levelBest[15] = 400;
      assertEquals(350, game.totalScore(0));
   }

   @Test
   public void theChallengeLocksUntilEveryLevelIsDone() {
      // With every best set it answers false. Clearing offset 44 would leave a level unfinished,
      // but trialLocked still answers false, and fullVersion turns the answer back to true.
      assertTrue(game.hasUnfinished());
      for(int i = 0; i < game.levelBest.length; ++i) {
         game.levelBest[i] = 1;
      }

      assertFalse(game.hasUnfinished());
      game.levelBest[44] = 0;
      game.trialLocked = true;
      assertFalse("the key code opens it", game.hasUnfinished());
      BaseCanvas.fullVersion = true;
      assertTrue(game.hasUnfinished());
   }
}
