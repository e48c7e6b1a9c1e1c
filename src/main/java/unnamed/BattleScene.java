package unnamed;

/**
 * One run of levels from the menu: the rules of play, the turns of the players and the menus of
 * the level, as LevelView draws them. Each isOver() call plays one frame.
 */
public final class BattleScene {
   // Per player: [1] the score of the run, [5] the time of the last run through the level.
   public static int[][] playerResults = new int[1][6];
   /**
    * A static copy of mode, so battleMode() can be read without the scene.
    */
   private static int currentMode;
   private static final int FADE_MS = 400;
   private static final int MESSAGE_MS = 2000;
   private static final int TALLY_MS = 4500;
   private static final int LOOK_SPEED = 200;
   private static final int PATH_STEP_MS = 250;
   private static final int START_TEXT = 50;
   private static final int PLAYER_TEXT = 51;
   private static final int GOAL_TEXT = 52;
   private static final int FALL_TEXT = 53;
   private static final int TIME_TEXT = 54;
   public boolean finished;
   public int mode;
   public int target;
   public int[] slotOverride;
   public LevelView mapScene;
   private final GameCanvas canvas;
   private Level state;
   private int[] runLevels;
   private int runIndex;
   private int[] characters;
   private int player;
   /**
    * 400 points at one each 250 ms hold 100 seconds of a run; later points are not recorded.
    */
   private final short[] recordX = new short[400];
   private final short[] recordY = new short[400];
   private int recordLength;
   private short[] bestX;
   private short[] bestY;
   private int bestLength;
   private int bestPlayer;
   // What each player's run of the level on show won, for a retry to take back.
   private int[] gains;

   public BattleScene(final GameCanvas canvas) {
      this.canvas = canvas;
      Level.current = canvas;
   }

   public static int battleState() {
      return Level.screen;
   }

   public static int battleMode() {
      return currentMode;
   }

   public final void reset() {
      playerResults = new int[1][6];
      Level.score = 0;
      this.characters = null;
      this.player = 0;
      this.runIndex = 0;
   }

   public final void load(final int level) {
      currentMode = this.mode;
      // A challenge or a party on the special world plays a list of levels; otherwise one level.
      this.runLevels = this.slotOverride != null ? this.slotOverride : new int[]{level};
      Level.loadLevel();
      this.begin(level);
      this.canvas.playGameMusic();
   }

   // The players' characters, one per player, for the modes that take turns.
   public final void loadScript(final int[] characters) {
      this.characters = characters;
      // load must have run first: this restarts the level on show with the new players.
      playerResults = new int[characters.length][6];
      this.begin(this.state.level);
   }

   // The canvas was hidden during play: the game waits in the pause menu.
   public final void start() {
      // Only the fade, the wait for a key, play and looking around are paused; the other screens
      // already wait.
      if(this.state != null && (Level.screen <= 2 || Level.screen == 10)) {
         this.enter(9);
         // Phase 0 is the pause menu's first page, where the right soft key resumes play.
         this.state.phase = 0;
      }
   }

   private int players() {
      return this.characters == null ? 1 : this.characters.length;
   }

   // Starts the current player's run through level.
   private void begin(final int level) {
      Level lv = new Level();
      lv.level = level;
      lv.mode = this.mode;
      lv.player = this.player;
      lv.character = this.characters == null ? this.target : this.characters[this.player];
      // The table gives seconds: 60 becomes 60000 ms.
      lv.timeLimit = Level.levels[level][1] * 1000;
      lv.timeLeft = lv.timeLimit;
      // Levels come 15 to a world: level 17 shows as 3.
      lv.levelInWorld = level % 15 + 1;
      lv.place();
      // Once a best path is kept, every later run gets it for the replay.
      if(this.bestX != null) {
         lv.pathX = this.bestX;
         lv.pathY = this.bestY;
         lv.pathLength = this.bestLength;
         lv.pathPlayer = this.bestPlayer;
      }

      Level.stage = Level.levels[level][0];
      // Mode 4 keeps its scores as game mode 3; every other mode by the level's world.
      Level.gameMode = this.mode == 4 ? 3 : Level.stage;
      this.recordLength = 0;
      // gains starts fresh only with the first player, so the earlier players' gains on this level
      // last through later turns.
      if(this.player == 0) {
         this.gains = new int[this.players()];
      }

      this.state = lv;
      this.enter(0);
      // Without a LevelView yet, ready stays false and the first isOver does the set-up.
      if(this.mapScene != null) {
         this.setUp();
      }
   }

   private void setUp() {
      this.mapScene.gameState = this.state;
      LevelView.computeBounds(Level.pathRoute(), Level.pathPoints());
      this.mapScene.spriteFrame = Level.stage;
      this.mapScene.refreshPath();
      this.mapScene.loadSprites();
      this.state.ready = true;
   }

   private void enter(final int screen) {
      Level.screen = screen;
      this.state.stateStart = this.state.time;
      this.state.menuSelection = 0;
      // Screens 0, 5 and 8 open with the transition, whose 400 ms start here.
      if(screen == 0 || screen == 5 || screen == 8) {
         DrawUtil.resetFrame();
      }
   }

   // One frame; true once the player has left the level.
   public final boolean isOver() {
      if(!this.state.ready) {
         this.setUp();
      }

      Level lv = this.state;
      int ms = this.mapScene.frameTime;
      int pressed = this.mapScene.pressedKeys;
      // lv.time runs on every screen, lv.clock only in play, so pauses and menus do not spend the
      // level's time.
      lv.time += ms;
      this.mapScene.update(ms);
      int elapsed = lv.elapsedTicks();
      switch(Level.screen) {
      case 0:
         if(elapsed >= FADE_MS) {
            this.enter(1);
         }
         break;
      case 1:
         if(pressed != 0) {
            this.enter(2);
            this.mapScene.setState(this.players() > 1 ? PLAYER_TEXT : START_TEXT);
            this.mapScene.setCursor(lv.x, lv.y);
         }
         break;
      case 2:
         this.play(ms, pressed);
         break;
      case 4:
         if(elapsed >= MESSAGE_MS) {
            this.enter(6);
         }
         break;
      case 5:
         if(elapsed >= FADE_MS) {
            // A retry starts from the scores as they stood when the level began.
            for(int i = this.player; i < this.gains.length; ++i) {
               Level.score -= this.gains[i];
               playerResults[i][1] -= this.gains[i];
            }

            this.begin(lv.level);
         }
         break;
      case 6:
         // A time attack's tally waits for its OK; the others go on by themselves or on a key.
         if(this.mode == 3) {
            this.choose(pressed);
         } else if(elapsed >= TALLY_MS || (pressed & 272) != 0) {
            this.afterRun();
         }
         break;
      case 8:
         if(elapsed >= FADE_MS) {
            // The winner's own score is the run's; one good enough for the run's table asks for a
            // name, on a fresh entry, when the menu is back.
            Level.score = 0;
            // With several players the best of their scores is the one kept.
            for(int i = 0; i < playerResults.length; ++i) {
               Level.score = Math.max(Level.score, playerResults[i][1]);
            }

            if(this.canvas.isHighScore(Level.gameMode, Level.score)) {
               this.canvas.menu.inputBuffer = null;
               this.canvas.handleKey(-26);
            }

            return true;
         }
         break;
      case 10:
         this.look(ms, pressed);
         break;
      case 13:
         if(elapsed >= MESSAGE_MS) {
            this.enter(14);
         }
         break;
      default:
         this.choose(pressed);
      }

      return false;
   }

   private void play(final int ms, final int pressed) {
      Level lv = this.state;
      // Both soft keys are checked before the clock moves, so the frame that leaves play costs no
      // time.
      if((pressed & 512) != 0) {
         this.enter(9);
         lv.phase = 0;
         return;
      }

      if((pressed & 256) != 0) {
         this.enter(10);
         this.mapScene.onSelectHelp();
         return;
      }

      lv.clock += ms;
      // timeLeft never goes below 0.
      lv.timeLeft = Math.max(0, lv.timeLimit - lv.clock);
      if(lv.roll(ms, BaseCanvas.key)) {
         this.mapScene.onMenuClick();
      }

      lv.focusX = lv.x;
      lv.focusY = lv.y;
      // The run's path, one point each PATH_STEP_MS, for the time attack's replay.
      while(this.recordLength * PATH_STEP_MS <= lv.clock && this.recordLength < this.recordX.length) {
         // At clock 1000 this has kept five points, for 0, 250, 500, 750 and 1000 ms; a long frame
         // fills its gap with one position.
         this.recordX[this.recordLength] = (short)lv.x;
         this.recordY[this.recordLength++] = (short)lv.y;
      }

      int banana = lv.touching(4, 3, 16);
      if(banana != -1) {
         lv.hide(banana);
         lv.bananas += Level.value(banana);
         this.mapScene.onSelectUnit();
      }

      // The goal is checked before a fall or the time, so reaching it on the last frame still
      // wins.
      if(lv.touching(19, 19, 24) != -1) {
         this.goal();
      } else if(lv.y > LevelView.maxY) {
         this.mapScene.onCancel();
         this.fail(FALL_TEXT);
      } else if(this.mode != 3 && lv.clock >= lv.timeLimit) {
         this.fail(TIME_TEXT);
      }
   }

   private void goal() {
      Level lv = this.state;
      this.enter(4);
      this.mapScene.setState(GOAL_TEXT);
      this.mapScene.setTargetPosition(lv.x, lv.y);
      // The tally: bananas times the world's multiplier, 100 a second left, 1000 for all bananas.
      lv.multiplier = Level.stage + 1;
      // World 1 with 12 bananas: multiplier 2, so 12 * 100 * 2 = 2400.
      lv.bananaPoints = lv.bananas * 100 * lv.multiplier;
      // secondsLeft is at least 1 while timePoints can be 0: with 900 ms left it shows 1 and
      // scores nothing.
      lv.secondsLeft = Math.max(1, lv.timeLeft / 1000);
      lv.timePoints = lv.timeLeft / 1000 * 100;
      lv.allBananas = lv.bananas == lv.bananaTotal ? 1 : 0;
      lv.tally = lv.bananaPoints + lv.timePoints + lv.allBananas * 1000;
      lv.runTime = lv.clock;
      Level.score += lv.tally;
      playerResults[this.player][1] += lv.tally;
      // Kept so that a retry takes this tally back.
      this.gains[this.player] = lv.tally;
      playerResults[this.player][5] = lv.clock;
      this.canvas.updateBest(lv.tally, lv.level);
      // The statistics: 0 the time of the runs to the goal, 1 their count, 2 the time of the
      // failed runs, 3 the bananas, 5 the time spent looking around, 6 the runs out of time,
      // 7 the retries and 8 the falls.
      this.canvas.addStat(0, lv.clock);
      this.canvas.addStat(1, 1);
      this.canvas.addStat(3, lv.bananas);
      // Read before keepTime may change it, so the tally shows the best from before this run.
      lv.bestTime = this.canvas.levelTimes[lv.level];
      this.canvas.saveProgress();
   }

   // A time attack's faster run becomes the best once its tally has been compared with the old.
   private void keepTime() {
      Level lv = this.state;
      int[] times = this.canvas.levelTimes;
      // A stored time of 0 means the level has no best yet.
      if(times[lv.level] == 0 || lv.clock < times[lv.level]) {
         times[lv.level] = lv.bestTime = lv.clock;
         // bestLength is the index of the last point, one less than the points copied.
         this.bestLength = this.recordLength - 1;
         this.bestX = new short[this.recordLength];
         this.bestY = new short[this.recordLength];
         System.arraycopy(this.recordX, 0, this.bestX, 0, this.recordLength);
         System.arraycopy(this.recordY, 0, this.bestY, 0, this.recordLength);
         this.bestPlayer = this.player;
         this.canvas.saveProgress();
      }
   }

   private void fail(final int text) {
      this.enter(13);
      this.mapScene.setState(text);
      this.canvas.addStat(2, this.state.clock);
      // A fall counts in stat 8, a run out of time in stat 6.
      this.canvas.addStat(text == FALL_TEXT ? 8 : 6, 1);
      this.canvas.vibrate(300);
   }

   // After a run: the next player's turn, the next level of the list, or the results.
   private void afterRun() {
      if(this.mode == 0 || this.mode == 1) {
         // Modes 0 and 1 go to screen 12 between levels instead of taking turns.
         this.enter(12);
      } else if(this.player + 1 < this.players()) {
         ++this.player;
         this.begin(this.state.level);
      } else if(this.mode == 3) {
         // A time attack, once every player has run, returns to the first player on screen 12.
         this.player = 0;
         this.enter(12);
      } else if(this.runIndex + 1 < this.runLevels.length) {
         this.player = 0;
         this.begin(this.runLevels[++this.runIndex]);
      } else {
         this.enter(15);
      }
   }

   // The arrows move the camera within the level's bounds until the left soft key.
   private void look(final int ms, final int pressed) {
      Level lv = this.state;
      if((pressed & 256) != 0) {
         this.enter(2);
         return;
      }

      this.canvas.addStat(5, ms);
      // 200 pixels a second: a 40 ms frame moves 8, and a frame under 5 ms moves nothing.
      int step = LOOK_SPEED * ms / 1000;
      int keys = BaseCanvas.key;
      // With both held, left wins; up likewise wins over down.
      if(KeyMask.contains(keys, 4)) {
         lv.focusX = Math.max(LevelView.minX, lv.focusX - step);
      } else if(KeyMask.contains(keys, 8)) {
         lv.focusX = Math.min(LevelView.maxX, lv.focusX + step);
      }

      if(KeyMask.contains(keys, 1)) {
         // The top bound is 0, while the sides use minX and maxX.
         lv.focusY = Math.max(0, lv.focusY - step);
      } else if(KeyMask.contains(keys, 2)) {
         lv.focusY = Math.min(LevelView.maxY, lv.focusY + step);
      }
   }

   // Up and down move through the menu LevelView lists; fire or the left soft key chooses.
   private void choose(final int pressed) {
      Level lv = this.state;
      if(lv.menuOptions == null || lv.menuCount == 0) {
         return;
      }

      if((pressed & 1) != 0) {
         // Adding menuCount - 1 keeps the sum positive: from 0 with 3 entries it wraps to 2.
         lv.menuSelection = (lv.menuSelection + lv.menuCount - 1) % lv.menuCount;
      } else if((pressed & 2) != 0) {
         lv.menuSelection = (lv.menuSelection + 1) % lv.menuCount;
      } else if((pressed & 272) != 0) {
         this.act(lv.menuOptions[lv.menuSelection]);
      } else if((pressed & 512) != 0 && Level.screen == 9) {
         // On the pause menu the right soft key resumes from the first page and goes back to it
         // from the second.
         this.act(lv.phase == 0 ? 11 : 3);
      }
   }

   // Acts on a menu entry, named by its text.
   private void act(final int entry) {
      Level lv = this.state;
      int screen = Level.screen;
      switch(entry) {
      case 2:
         if(screen == 14) {
            this.enter(5);
         } else if(screen == 9) {
            this.enter(8);
         } else {
            // On other screens entry 2 leaves the game for exitUrl.
            this.canvas.midlet.exitToURL(BaseCanvas.exitUrl);
         }
         break;
      case 3:
         if(screen == 9) {
            lv.phase = 0;
            lv.menuSelection = 0;
         } else if(screen == 14) {
            if(this.mode == 0 || this.mode == 1) {
               this.enter(8);
            } else {
               this.afterRun();
            }
         } else {
            // On other screens entry 3 acts as entry 4.
            this.act(4);
         }
         break;
      case 4:
         if(screen == 6) {
            // keepTime comes first, since afterRun may begin the next run, which reads the best
            // path.
            this.keepTime();
            this.afterRun();
         } else if(screen == 11 && lv.level + 1 < Level.levels.length) {
            this.begin(lv.level + 1);
         } else {
            this.enter(8);
         }
         break;
      case 11:
         if(screen == 9) {
            this.enter(2);
         } else if(this.mode == 0 || this.mode == 1) {
            // The last level of a world ends on the world's message first.
            int next = lv.level + 1;
            // A world ends when the next level is past the table or lies in another world.
            if(screen == 12 && (next >= Level.levels.length || Level.levels[next][0] != Level.stage)) {
               this.enter(11);
            } else {
               this.begin(next);
            }
         } else {
            this.afterRun();
         }
         break;
      case 16:
         if(screen == 9) {
            lv.phase = 1;
            lv.menuSelection = 0;
         } else {
            this.enter(8);
         }
         break;
      case 40:
      case 165:
         // Either retry text counts in stat 7.
         this.canvas.addStat(7, 1);
         this.enter(5);
         break;
      case 151:
      case 152:
         // Either text of the entry toggles it.
         this.canvas.setSoundOn(!GameCanvas.soundOn);
         break;
      case 153:
      case 154:
         GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
         this.canvas.vibrate(200);
         this.canvas.saveProgress();
         break;
      default:
         if(entry >= 155 && entry <= 158) {
            // The four volume texts step the volume 0 to 3, with 3 wrapping to 0.
            this.canvas.setVolume((GameCanvas.volume + 1) % 4);
         }
      }
   }
}
