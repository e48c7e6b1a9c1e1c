/*
 * Plays each of three further modes from the play page through to its results: a two-player party,
 * a time attack and the fifteen-level challenge. One game at the menu is shared. Each run is
 * played by Phone.playToGoal, which holds the right key until the goal.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModesTest {
   private static Phone phone;

   @BeforeClass
   public static void boot() {
      phone = Phone.toMenu();
   }

   // Each test starts on the play page.
   @Before
   public void play() {
      // The time attack ends without waiting for the menu, so setup waits for state 8 before going
      // home and opening the play page with fire.
      phone.await(8);
      phone.home();
      phone.press(Canvas.KEY_NUM5);
   }

   @Test
   public void aPartyTakesTurnsToItsStandings() {
      // Play page items 1, 1, 2 and 1 reach row -5, whose item 0 starts the game in battle mode 2.
      phone.choose(1);
      phone.choose(1);
      phone.choose(2);
      phone.choose(1);
      assertEquals(-5, Phone.row());
      phone.choose(0);
      phone.await(9);
      assertEquals(2, BattleScene.battleMode());
      phone.playToGoal();
      // After one run stackBuffer[1] is 1. The second run ends at screen 15 with a score for each
      // player.
      assertEquals(1, phone.canvas.menu.stackBuffer[1]);
      phone.playToGoal();
      Phone.awaitScreen(15);
      assertTrue(BattleScene.playerResults[0][1] > 0);
      assertTrue(BattleScene.playerResults[1][1] > 0);
      phone.press(Canvas.KEY_NUM5);
      phone.await(8);
      // Leaving the standings carries the higher of the two results into Level.score.
      assertEquals("the winner's own score", Math.max(BattleScene.playerResults[0][1], BattleScene.playerResults[1][1]), Level.score);
   }

   @Test
   public void aTimeAttackKeepsTheBestTime() throws Exception {
      // A zero stored time lets the run's time, playerResults[0][5], become the kept best.
      phone.canvas.levelTimes[0] = 0;
      phone.choose(2);
      phone.choose(0);
      phone.choose(0);
      phone.choose(0);
      assertEquals(-1, Phone.row());
      phone.choose(0);
      phone.await(9);
      assertEquals(3, BattleScene.battleMode());
      phone.playToGoal();
      Phone.awaitScreen(12);
      assertEquals(BattleScene.playerResults[0][5], phone.canvas.levelTimes[0]);
      assertTrue(phone.canvas.levelTimes[0] > 0);
      Phone.pause(200);
      // The results view offers the two entries 165 and 16. The down key and fire then leave it
      // before the next setup waits for the menu.
      assertArrayEquals("one player retries with its own entry", new int[]{165, 16}, ((LevelView)Phone.field(phone.canvas, "mapScene")).gameState.menuOptions);
      phone.press(Canvas.KEY_NUM8);
      phone.press(Canvas.KEY_NUM5);
   }

   @Test
   public void theChallengePlaysFifteenLevelsForItsTable() throws Exception {
      // Every level marked done opens the challenge, play page item 3 on row -22.
      for(int i = 0; i < phone.canvas.levelBest.length; ++i) {
         phone.canvas.levelBest[i] = 1;
      }

      phone.choose(3);
      assertEquals(-22, Phone.row());
      phone.choose(0);
      phone.choose(0);
      phone.await(9);
      assertEquals(4, BattleScene.battleMode());
      for(int i = 0; i < 15; ++i) {
         phone.playToGoal();
      }

      Phone.awaitScreen(15);
      // After fifteen runs the game is in mode 3 and the table score equals the first player's
      // result. Leaving ends at row -26, the row PlayTest reaches for a new high score.
      assertEquals(3, Level.gameMode);
      assertEquals(Level.score, BattleScene.playerResults[0][1]);
      phone.press(Canvas.KEY_NUM5);
      phone.await(8);
      Phone.awaitRow(-26);
   }
}
