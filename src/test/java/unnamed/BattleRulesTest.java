/*
 * Tests drive a BattleScene over a LevelView frame by frame. Each frame puts the held keys in
 * BaseCanvas.key and the frame time and pressed keys on the scene, then paints the scene onto an
 * off-screen 240 by 320 image. One GameCanvas, booted once for the class, keeps the stats, best
 * scores and best times that the tests read around a run. start() must come before frame() or
 * frames(), because it creates the scene and battle they use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle's rules, frame by frame, on a game stopped at its first prompt.
 */
public class BattleRulesTest {
   /**
    * Each frame advances 40 ms, so frames() plays at most ms / 40 frames; 400 ms is ten frames.
    */
   private static final int FRAME_MS = 40;
   /**
    * Shared by every test, so its counters carry over between tests; assertions compare with
    * values read or set just before the run.
    */
   private static GameCanvas game;
   private static Graphics graphics;
   private BattleScene battle;
   private LevelView scene;

   @BeforeClass
   public static void boot() {
      Phone phone = Phone.start();
      phone.await(4);
      game = phone.canvas;
      graphics = Image.createImage(240, 320).getGraphics();
   }

   // A run of the first level in mode, up to its play.
   private void start(final int mode, final int[] characters) {
      this.scene = new LevelView();
      this.battle = new BattleScene(game);
      this.battle.reset();
      this.battle.mode = mode;
      this.battle.mapScene = this.scene;
      this.battle.load(0);
      if(characters != null) {
         this.battle.loadScript(characters);
      }

      this.frames(500, 0, 1);
      this.frame(0, 16);
   }

   // One frame with keys held, of which pressed were pressed in it.
   private boolean frame(final int held, final int pressed) {
      BaseCanvas.key = held;
      this.scene.frameTime = FRAME_MS;
      this.scene.pressedKeys = pressed;
      // Read before the paint, so the result reflects the state the frame began in.
      boolean over = this.battle.isOver();
      this.scene.paint(graphics);
      return over;
   }

   // Plays frames for up to ms with keys held, or until the battle reaches screen.
   private void frames(final int ms, final int held, final int screen) {
      // The screen is checked before each frame. A screen of -1 never matches, so that call plays
      // the whole time.
      for(int t = 0; t < ms && BattleScene.battleState() != screen; t += FRAME_MS) {
         this.frame(held, 0);
      }
   }

   private Level state() {
      return this.scene.gameState;
   }

   @Test
   public void theTimeLimitEndsTheRunAndCountsApart() {
      int[] before = (int[])game.stats.clone();
      this.start(0, null);
      // The level's limit is 60 s from Level.levels; 59000 ms stays short of it, and the next 1100
      // ms pass it.
      this.frames(59000, 0, 13);
      assertEquals(2, BattleScene.battleState());
      this.frames(1100, 0, 13);
      assertEquals(13, BattleScene.battleState());
      this.frames(2100, 0, 14);
      assertEquals(14, BattleScene.battleState());
      assertEquals("runs out of time", before[6] + 1, game.stats[6]);
      assertEquals("falls", before[8], game.stats[8]);
      // The failed run's time is counted as the full 60 s limit, 60000 ms.
      assertEquals("the failed runs' time", before[2] + 60000, game.stats[2]);
   }

   @Test
   public void lookingAroundCountsItsTime() {
      this.start(0, null);
      this.frame(0, 256);
      assertEquals(10, BattleScene.battleState());
      int looked = game.stats[5];
      this.frames(400, 0, -1);
      this.frame(0, 256);
      assertEquals(2, BattleScene.battleState());
      assertEquals(looked + 400, game.stats[5]);
   }

   @Test
   public void bananasCountOnceAndABunchForTen() {
      this.start(0, null);
      // Holding key 8 tilts the ball right in Level.roll. The first platform spans x 0 to 256 (16
      // + 48 + 64 * 2 + 48 + 16), so at x 250 the ball is still on it, past the bananas at 120,
      // 160 and 200.
      while(this.state().x < 250) {
         this.frame(8, 0);
      }

      assertEquals("the three on the first platform", 3, this.state().bananas);
      this.frames(10000, 8, 4);
      assertEquals(4, BattleScene.battleState());
      // 3 bananas + a bunch worth 10 + the two at 520 and 560 = 15.
      assertEquals(15, this.state().bananas);
      assertEquals("the total counts as the count does", 15, this.state().bananaTotal);
      assertEquals("every banana taken", 1, this.state().allBananas);
   }

   @Test
   public void theBestScoreKeepsTheHigher() {
      game.levelBest[0] = 999999;
      this.start(0, null);
      this.frames(10000, 8, 4);
      assertEquals(999999, game.levelBest[0]);
      game.levelBest[0] = 1;
      this.start(0, null);
      this.frames(10000, 8, 4);
      assertEquals(this.state().tally, game.levelBest[0]);
   }

   // Plays the run on show to its goal and its tally.
   private void toTally() {
      this.frames(1000, 0, 1);
      this.frame(0, 16);
      this.frames(10000, 8, 4);
      this.frames(3000, 0, 6);
   }

   @Test
   public void aTimeAttackKeepsAFasterTimeAfterItsTallyAndReplaysItsPath() {
      game.levelTimes[0] = 999999;
      this.start(3, new int[]{0, 0});
      this.toTally();
      assertEquals("the tally compares with the old best", 999999, game.levelTimes[0]);
      this.frame(0, 16);
      assertEquals(BattleScene.playerResults[0][5], game.levelTimes[0]);
      assertEquals(0, this.state().pathPlayer);
      assertTrue(this.state().pathX != null);
      game.levelTimes[0] = 1;
      this.toTally();
      this.frame(0, 16);
      assertEquals("a slower run keeps the best", 1, game.levelTimes[0]);
   }

   @Test
   public void aRetryTakesBackWhatTheLevelWon() {
      this.start(0, null);
      this.frames(10000, 8, 4);
      this.frames(3000, 0, 6);
      this.frame(0, 16);
      assertEquals(12, BattleScene.battleState());
      assertTrue(Level.score > 0);
      this.frame(0, 2);
      this.frame(0, 16);
      this.frames(1000, 0, 1);
      assertEquals(1, BattleScene.battleState());
      assertEquals(0, Level.score);
      assertEquals(0, BattleScene.playerResults[0][1]);
   }

   @Test
   public void theChallengePicksFiveDistinctLevelsOfEachWorld() throws Exception {
      // chooseLevels is private, so it is called by reflection.
      java.lang.reflect.Method choose = GameCanvas.class.getDeclaredMethod("chooseLevels");
      choose.setAccessible(true);
      for(int run = 0; run < 20; ++run) {
         int[] levels = (int[])choose.invoke(game);
         assertEquals(15, levels.length);
         for(int i = 0; i < 15; ++i) {
            // Entry i must lie in world i / 5, so entries 0 to 4 are from world 0, and so on;
            // Level.levels gives level l the world l / 15.
            assertEquals(i / 5, Level.levels[levels[i]][0]);
            for(int j = 0; j < i; ++j) {
               assertTrue(levels[i] != levels[j]);
            }
         }
      }
   }
}
