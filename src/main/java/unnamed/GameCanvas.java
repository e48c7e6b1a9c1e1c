/*
 * Runs a MIDP game from one canvas. updateState moves an integer state machine kept in
 * BaseCanvas.state on each tick, and render draws the screen that state selects, so the two
 * methods must agree on every state number. Start-up goes 0, 2, 4 (quit prompt), 3 (sound prompt),
 * 6 (splashes). loadResources then switches to a loading state (14 or 5), and when the loader
 * reports phase 2 it switches to the stored pending state: 7 title, 8 menu or 9 level. Stats, high
 * scores, level bests and sound settings are written to one record in a fixed byte order and read
 * back from it. Every sound call goes through soundPlayer and is gated by the static soundOn,
 * volume and vibrateOn.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import monkey.Monkey;

public final class GameCanvas extends BaseCanvas {
   /**
    * Pixels subtracted from the y of the blinking title prompt, which is drawn this far above its
    * usual place 20 pixels from the bottom.
    */
   public static int promptOffset;
   /**
    * Resource id groups loaded for the title and menu screens; prepareLoad adds one level pack
    * after them.
    */
   public static final long[][] stageSets;
   /**
    * Id groups that loadResources never unloads, so they stay resident across every screen change.
    */
   public static final long[][] excludedSets;
   private BattleScene battle;
   public int frameCount;
   /**
    * State entered once the loader reaches phase 2 in loading states 5 and 14.
    */
   private int pendingState;
   private LevelView mapScene;
   public static final byte[] defaultSlotBytes;
   /**
    * Four score tables of six entries each, kept in descending order by addHighScore;
    * highScoreNames holds a 7-byte name for each entry in the same position.
    */
   public int[][] highScores;
   public byte[][][] highScoreNames;
   /**
    * levelTimes and levelBest have one slot per entry of GameData.unitSeqs and are saved as pairs;
    * a zero best means the level is counted as not completed.
    */
   public int[] levelTimes;
   public int[] levelBest;
   public static final int[] scoreThresholds;
   public int[] stats;
   public static final int[] levelCounts;
   public boolean trialLocked = false;
   public static final int[] stepCounts;
   /**
    * Low 31 bits of the frame time, kept non-negative and used for the blink timing in drawTitle.
    */
   public static int tickTime;
   public static long lastTime;
   public Monkey midlet;
   public GameScreen menu;
   public SoundPlayer soundPlayer;
   public int updateCount = 0;
   public int tickCount = 0;
   public boolean ticked;
   public int targetState;
   public static boolean vibrateOn;
   public static int volume = 0;
   public static boolean soundOn;
   public static int musicTrack = 0;
   /**
    * Flattened id list of the last load request, kept so state 15 can request the same resources
    * again.
    */
   public long[] packedData;
   public Image titleImage;
   public Image tileImage;
   public Image backdropImage;
   public boolean running;
   public boolean paused;
   public static int usedMemory;
   public static int peakMemory;
   public static final long[][] levelPacks;

   public GameCanvas(Monkey midlet) {
      this.midlet = midlet;
   }

   /**
    * Resets sound first, then marks the game running once and counts the call in updateCount. In
    * state 9 this also restarts the battle scene; state 5 is skipped entirely.
    */
   public final void resume() {
      this.pauseSound();
      if(BaseCanvas.state != 5) {
         try {
            if(!this.running) {
               this.running = true;
               ++this.updateCount;
               if(BaseCanvas.state == 9) {
                  this.battle.start();
               } else if(BaseCanvas.state == 5) {
                  this.battle.finished = true;
               }

               if(this.soundPlayer != null && BaseCanvas.state != 9) {
                  this.pauseSound();
               }
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Skipped during loading state 5. With a sound player in state 7 it only sets paused; otherwise
    * it clears running, silences output and sets paused when restart(0) reports failure. The 500
    * sleep runs whether or not the game was running, and ticked is set afterwards.
    */
   public final void tick() {
      if(BaseCanvas.state != 5) {
         try {
            if(this.running) {
               ++this.tickCount;
               if(this.soundPlayer != null && BaseCanvas.state == 7) {
                  this.paused = true;
               } else {
                  this.running = false;
                  this.stopSound();
                  this.soundPlayer.stop();
                  this.paused = !this.soundPlayer.restart(0);
               }
            }

            Clock.sleep(500);
         } catch (Throwable e) {
            e.printStackTrace();
         }

         this.ticked = true;
      }
   }

   /**
    * Closes and nulls the sound player and the shared loader; it runs before saveProgress in
    * exitGame, which writes only through the record store and does not need either object.
    */
   private void releaseResources() {
      if(this.soundPlayer != null) {
         this.soundPlayer.close();
         this.soundPlayer = null;
      }

      if(BaseCanvas.loader != null) {
         BaseCanvas.loader.close();
         BaseCanvas.loader = null;
      }

   }

   public final void exitGame() {
      this.releaseResources();
      this.saveProgress();
      this.midlet.quitApp();
   }

   /**
    * Every state change also resets DrawUtil's frame, so the next screen starts its transition
    * from the beginning.
    */
   private void setState(int newState) {
      BaseCanvas.state = newState;
      DrawUtil.resetFrame();
   }

   /**
    * Runs before the state switch in updateState. A true result skips the switch for that tick,
    * which happens while the result panel is up (running and paused). Key mask 256 or 16 closes
    * the panel and queues the menu music through loadMenuAssets. In state 9 and in all other cases
    * it stops the player and returns false.
    */
   private boolean handleOverlay() {
      if(BaseCanvas.state == 9) {
         this.running = false;
         this.paused = false;
         if(this.soundPlayer != null) {
            this.soundPlayer.stop();
         }

         return false;
      } else if(this.running && this.paused) {
         if(isKeyHeld(256) || isKeyHeld(16)) {
            this.running = false;
            BaseCanvas.clearKeys();
            this.loadMenuAssets();
         }

         return true;
      } else {
         if(this.soundPlayer != null) {
            this.soundPlayer.stop();
         }

         if(this.paused && !this.running) {
            this.stopSound();
            this.soundPlayer.stop();
            this.paused = !this.soundPlayer.restart(0);
         }

         return false;
      }
   }

   public final void updateState() {
      try {
         lastTime = BaseCanvas.time;
         // The cast keeps only the low 32 bits. A negative value is moved up by Integer.MAX_VALUE;
         // for example -10 becomes 2147483637, so later division and modulo stay non-negative.
         tickTime = (int)BaseCanvas.time;
         if(tickTime < 0) {
            tickTime += 2147483647;
         }

         if(this.handleOverlay()) {
            return;
         }

         switch(BaseCanvas.state) {
         case 0:
            this.initGame();
            this.setState(2);
            break;
         case 2:
            BaseCanvas.refresh(true);
            this.setState(4);
            break;
         case 5:
            // The loader cast is needed for phase. Phase 2 marks the load as finished, and the
            // state then jumps to the pending one, 9 when coming from startLevel.
            if(((ResourceLoader)BaseCanvas.loader).phase == 2) {
               this.setState(this.pendingState);
               DrawUtil.resetFrame();
            }
            break;
         case 7:
            // Any key leaves the title. The backdrop id is unloaded and the cached image dropped,
            // so drawTitle reloads it if the title is shown again.
            if(BaseCanvas.key != 0) {
               this.setState(8);
               BaseCanvas.loader.unload(22006847275870L);
               this.backdropImage = null;
               BaseCanvas.clearKeys();
            }
            break;
         case 8:
            this.menu.handleInput(BaseCanvas.key);
            break;
         case 9:
            // Input and frame time are copied into the map scene on every tick, and both scenes
            // are linked to each other before endBattle checks whether the battle has finished.
            this.mapScene.pressedKeys = BaseCanvas.pressedKeys;
            this.mapScene.frameTime = BaseCanvas.frameTime;
            this.mapScene.battleScene = this.battle;
            this.battle.mapScene = this.mapScene;
            this.endBattle();
            break;
         case 14:
            BaseCanvas.screenDrawn = true;
            // Once the menu resources are loaded this enters the pending state (7 on first start,
            // 8 otherwise), builds menu assets and sets paused.
            if(((ResourceLoader)BaseCanvas.loader).phase == 2) {
               this.setState(this.pendingState);
               this.openMenu();
               this.paused = true;
            }
            break;
         case 15:
            // Waits for the fade to finish before entering targetState and requesting packedData
            // again.
            if(DrawUtil.transitionDone()) {
               this.setState(this.targetState);
               BaseCanvas.loader.request(this.packedData);
            }

            BaseCanvas.screenDrawn = true;
            break;
         default:
            BaseCanvas.refresh(true);
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      // Set after the switch even if a step threw, because the catch above swallows the error.
      BaseCanvas.tickDone = true;
      Clock.sleep(5);
   }

   /**
    * When no background exists yet, the loop starts at world 2 and steps down while canAdvance is
    * true. canAdvance(0) is always false, so the loop stops at 0 at the latest.
    */
   private void openMenu() {
      this.menu.initAssets();
      this.loadMenuAssets();
      if(DrawUtil.background == null) {
         int world;
         for(world = 2; this.canAdvance(world); --world) {
            ;
         }

         DrawUtil.createBackdrop(this.screenWidth(), this.screenHeight(), world, true);
      }

   }

   /**
    * Builds the stage sets plus one level pack in the extra last slot. The pack follows the
    * current background, or the same world loop as openMenu when this is the first start or no
    * background exists. The load shows state 14 and then goes to 7 (title) on first start or 8
    * (menu) otherwise.
    */
   private void prepareLoad(boolean firstStart) {
      long[][] sets = new long[stageSets.length + 1][];
      byte nextState = 8;
      if(firstStart) {
         nextState = 7;
      }

      for(int i = 0; i < stageSets.length; ++i) {
         sets[i] = stageSets[i];
      }

      if(!firstStart && DrawUtil.background != null) {
         sets[stageSets.length] = levelPacks[DrawUtil.background.index];
      } else {
         int world;
         for(world = 2; this.canAdvance(world); --world) {
            ;
         }

         sets[stageSets.length] = levelPacks[world];
      }

      this.loadResources(sets, nextState, 14);
   }

   /**
    * Silences sound and drops both scenes, so callers must create new scenes only after this
    * returns, as startLevel does. It enters targetState, unloads every loaded id not found in
    * excludedSets, then requests the flattened sets.
    */
   private void loadResources(long[][] sets, int pendingState, int targetState) {
      this.pauseSound();
      if(this.battle != null) {
         this.battle = null;
      }

      if(this.mapScene != null) {
         this.mapScene = null;
      }

      this.pendingState = pendingState;
      this.targetState = targetState;
      this.setState(this.targetState);
      long[] loaded = BaseCanvas.loader.loaded;

      // unload everything that is not part of the always-kept sets
      for(int i = 0; i < loaded.length; ++i) {
         boolean unload = true;

         for(int set = 0; set < excludedSets.length; ++set) {
            for(int j = 0; j < excludedSets[set].length; ++j) {
               if(excludedSets[set][j] == loaded[i]) {
                  unload = false;
                  break;
               }
            }
         }

         if(unload) {
            BaseCanvas.loader.unload(loaded[i]);
         }
      }

      this.packedData = flatten(sets);
      DrawUtil.resetFrame();
      BaseCanvas.loader.request(this.packedData);
   }

   /**
    * Concatenates the sets in order and skips null rows; for example {a,b}, null, {c} gives
    * [a,b,c].
    */
   private static long[] flatten(long[][] sets) {
      int total = 0;

      int i;
      for(i = 0; i < sets.length; ++i) {
         if(sets[i] != null) {
            total += sets[i].length;
         }
      }

      long[] result = new long[total];
      i = 0;

      for(int set = 0; set < sets.length; ++set) {
         if(sets[set] != null) {
            for(int j = 0; j < sets[set].length; ++j) {
               result[i] = sets[set][j];
               ++i;
            }
         }
      }

      return result;
   }

   private void endBattle() {
      // When the battle reports it is over, progress is saved before the menu reload so the result
      // is stored even if the load fails.
      if(this.battle.isOver()) {
         this.saveProgress();
         this.prepareLoad(false);
      }

   }

   private void drawScene(Graphics g) {
      this.mapScene.paint(g);
   }

   public final void handleKey(int action) {
      this.menu.setAction(action);
   }

   public final void render(Graphics g) {
      try {
         ++this.frameCount;
         // While running and paused, the result panel replaces the normal screen for every state.
         if(this.running && this.paused && g != null) {
            this.drawResultPanel(g);
            return;
         }

         switch(BaseCanvas.state) {
         case 3:
            this.menu.graphics = g;
            BaseCanvas.screenDrawn = true;
            int choice;
            if((choice = this.menu.askSoundOn(BaseCanvas.key)) != -1) {
               if(choice == 0) {
                  // Choice 0 forces volume 0. Any other choice sets it to 2 only when it was
                  // 0, so a saved non-zero value is kept.
                  volume = 0;
               } else if(volume == 0) {
                  volume = 2;
               }

               this.setState(6);
            }
            break;
         case 4:
            this.menu.graphics = g;
            BaseCanvas.screenDrawn = true;
            // A return of 0 asks the app to exit and 1 moves on to the sound prompt. Any other
            // value keeps state 4, so the prompt is asked again on the next frame.
            switch(this.menu.askYesNo(31, BaseCanvas.key)) {
            case 0:
               BaseCanvas.exitRequested = true;
               break;
            case 1:
               FrameBank.setColors(252, 223, 224, 223);
               this.setState(3);
            }
            break;
         case 5:
            this.drawLoading(g, BaseCanvas.loader.progress());
            break;
         case 6:
            this.menu.graphics = g;
            // Once the splash sequence reports done, the first resource load starts and leads to
            // the title.
            if(this.menu.showSplashes(GameData.loadListA, new int[]{16777215, 16777215}, 2)) {
               this.prepareLoad(true);
            }
            break;
         case 7:
            this.drawTitle(g);
            break;
         case 8:
         case 10:
         case 11:
            this.menu.paint(g);
            break;
         case 9:
            this.drawScene(g);
            break;
         case 14:
            this.drawLoading(g, BaseCanvas.loader.progress());
            break;
         case 15:
            BaseCanvas.screenDrawn = true;
            g.setColor(16777215);
            g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
         }

         // Fades when a transition is still running, and always on the splash state 6. Loading
         // states 5 and 14 never fade.
         if((!DrawUtil.transitionDone() || BaseCanvas.state == 6) && BaseCanvas.state != 5 && BaseCanvas.state != 14) {
            DrawUtil.fadeScreen(g, true);
         }
      } catch (Throwable e) {
         // Drawing errors are swallowed so a failed frame does not stop the loop.
         ;
      }

   }

   private void drawResultPanel(Graphics g) {
      try {
         // Returns early until fonts and frames are loaded, because the panel depends on all of
         // them.
         if(g == null || DrawUtil.textFont == null || DrawUtil.bodyFont == null || FrameBank.frames == null) {
            return;
         }

         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
         if(this.titleImage != null) {
            g.drawImage(this.titleImage, this.screenWidth() >> 1, this.screenHeight() >> 2, 3);
         }

         DrawUtil.textFont.paletteIndex = 0;
         DrawUtil.textFont.drawText(g, 5, this.screenHeight() - 20, 7);
         int[] lines;
         (lines = new int[1])[0] = 11;
         // Layout example for a 240-pixel-wide screen: textWidth is 240-31=209. The panel height
         // is one text line plus 20, plus the body text height plus 4, and the panel starts at
         // mid-screen.
         int footerHeight = DrawUtil.textFont.lineHeight * lines.length + 20 + 0;
         int textWidth = this.screenWidth() - 20 - 10 - 1;
         byte first = 0;
         int textHeight = LevelView.measureText(DrawUtil.bodyFont, 79, textWidth);
         int panelHeight = footerHeight + (textHeight + 4);
         g.setColor(6834208);
         g.fillRoundRect(10, this.screenHeight() >> 1, this.screenWidth() - 20, panelHeight, 20, 20);
         g.setColor(11042880);
         // The inner outline is inset 5 pixels inside the filled panel on every side.
         g.drawRoundRect(15, (this.screenHeight() >> 1) + 5, this.screenWidth() - 20 - 10 - 1, panelHeight - 10 - 1, 15, 15);
         int y = (this.screenHeight() >> 1) + 20;
         // Frame 79 holds the body text, and its height was measured above with the same id and
         // width.
         Frame frame = FrameBank.frames[79];
         DrawUtil.bodyFont.paletteIndex = 1;
         DrawUtil.bodyFont.drawText(g, 15, y, textWidth, textHeight, frame.data, 0);
         y += 4 + textHeight;
         DrawUtil.textFont.paletteIndex = 1;
         DrawUtil.drawIcon(g, 30, y, first, 8);
         DrawUtil.drawIcon(g, this.screenWidth() - 10 - 20, y, first, 9);
         DrawUtil.textFont.drawText(g, this.screenWidth() >> 1, y, lines[first]);
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   /**
    * Used memory is total minus free heap, and peakMemory keeps the largest value seen.
    */
   private static void sampleMemory() {
      usedMemory = (int)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
      if(usedMemory > peakMemory) {
         peakMemory = usedMemory;
      }

   }

   private void drawLoading(Graphics g, int percent) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
      // 25 is added so the bar is never empty. For example, 50 percent on a 240-pixel screen gives
      // 240*75/100 = 180 columns.
      percent += 25;
      byte step = 1;
      int barWidth = this.screenWidth() * percent / 100 / step;

      for(int x = 0; x < barWidth; ++x) {
         // With step 1 each column is one pixel, and its colour is blended by x across the bar.
         g.setColor(DrawUtil.blendColor(13755638, 5217472, x * step));
         g.fillRect(x * step, this.screenHeight() / 2, step, 16);
      }

      if(this.tileImage == null) {
         this.tileImage = BaseCanvas.loader.loadImage(1024467338372785L);
      }

      // Tiles repeat until one starts past the right edge, so the strip covers the whole width
      // whatever the tile width.
      for(int x = 0; x - this.tileImage.getWidth() < this.screenWidth(); x += this.tileImage.getWidth()) {
         g.drawImage(this.tileImage, x, this.screenHeight() / 2, 20);
      }

      if(this.titleImage == null) {
         this.titleImage = BaseCanvas.loader.loadImage(1012589176322702L);
      }

      if(this.titleImage != null) {
         g.drawImage(this.titleImage, this.screenWidth() >> 1, this.screenHeight() >> 2, 3);
      }

      // Without the bitmap font the text is drawn from frame 9's string with the system font.
      if(FrameBank.frames != null) {
         Frame frame = FrameBank.frames[9];
         if(DrawUtil.textFont == null) {
            g.drawString(frame.toString(), this.screenWidth() >> 1, (this.screenHeight() >> 1) + 25, 17);
         } else {
            DrawUtil.textFont.paletteIndex = 1;
            DrawUtil.textFont.drawText(g, this.screenWidth() >> 1, (this.screenHeight() >> 1) + 25, 9);
         }
      }

   }

   private void drawTitle(Graphics g) {
      // Both images load lazily and are cached. Nothing is drawn until both are present; the
      // prompt below still blinks.
      if(this.backdropImage == null) {
         this.backdropImage = BaseCanvas.loader.loadImage(22006847275870L);
      }

      if(this.titleImage == null) {
         this.titleImage = BaseCanvas.loader.loadImage(1012589176322702L);
      }

      if(this.backdropImage != null && this.titleImage != null) {
         g.drawImage(this.backdropImage, 0, 0, 20);
         g.drawImage(this.titleImage, 125, 268, 33);
      }

      TextFont font;
      (font = DrawUtil.textFont).paletteIndex = 1;
      // blinking prompt
      if(tickTime / 300 % 2 == 0) {
         font.drawText(g, this.screenWidth() >> 1, this.screenHeight() - 20 - promptOffset, 96);
      }

   }

   private void initGame() {
      try {
         sampleMemory();
         // The menu is created before saved progress and data are loaded, and its init runs only
         // after DrawUtil.init. The sound player is created last and only once.
         this.menu = new GameScreen(this);
         this.loadProgress();
         loadData();
         DrawUtil.init();
         this.menu.init(this, 3, GameScreen.levelTable);
         this.menu.setOffset(-16);
         this.menu.setAction(-16);
         if(this.soundPlayer == null) {
            this.createSoundPlayer();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   private static void loadData() throws Exception {
      FrameBank.setRoot("/", "");
      // Every id is requested, then loadNext runs once per id, so all of them are loaded before
      // Level.initLevels reads level data.
      BaseCanvas.loader.openStore(280492, 107, 524288, "data.spg");
      long[] ids = new long[GameData.loadListA.length + 1 + GameData.loadListB.length];
      ids[0] = -4294967296L;

      int i;
      for(i = 0; i < GameData.loadListA.length; ++i) {
         ids[i + 1] = GameData.loadListA[i];
      }

      for(i = 0; i < GameData.loadListB.length; ++i) {
         ids[i + 1 + GameData.loadListA.length] = GameData.loadListB[i];
      }

      BaseCanvas.loader.request(ids);

      for(i = 0; i < ids.length; ++i) {
         BaseCanvas.loader.loadNext();
      }

      Level.initLevels();
   }

   // picks distinct random levels, an equal share from each of the three groups
   private int[] chooseLevels() {
      // Fifteen slots, five per group: group 0 fills slots 0-4, group 1 slots 5-9, group 2 slots
      // 10-14.
      int[] chosen;
      int perGroup = (chosen = new int[15]).length / 3;

      for(int i = 0; i < chosen.length; ++i) {
         // -1 marks an empty slot, so it never matches a level index of 0 or more during the
         // duplicate check.
         chosen[i] = -1;
      }

      for(int group = 0; group < 3; ++group) {
         int start = findSegmentStart(group);
         int end = findSegmentEnd(group, start);
         int count = 0;

         while(count < perGroup) {
            int slot = group * perGroup + count;

            // Draws again until the candidate is not already chosen, so each group range must hold
            // at least five distinct values or this never ends.
            while(true) {
               boolean taken = false;
               int candidate = Clock.nextRandom(start, end);

               for(int i = 0; i < chosen.length; ++i) {
                  if(chosen[i] == candidate) {
                     taken = true;
                     break;
                  }
               }

               if(!taken) {
                  chosen[slot] = candidate;
                  ++count;
                  break;
               }
            }
         }
      }

      return chosen;
   }

   public final void startLevel(int level, int target, int mode) {
      this.menu.cursor = 0;
      long[] levelSeq = new long[]{GameData.levelSeqs[target]};
      int[] chosen = null;
      // Mode 4 plays a random selection and starts with its first entry, replacing the level
      // argument.
      if(mode == 4) {
         chosen = this.chooseLevels();
         level = chosen[0];
      }

      long[] pack = new long[0];
      // The level's group picks both the music track (1 to 3) and its resource pack; any other
      // group keeps the empty pack and the previous track.
      switch(Level.levels[level][0]) {
      case 0:
         musicTrack = 1;
         pack = GameData.levelPackA;
         break;
      case 1:
         musicTrack = 2;
         pack = GameData.stageSetB;
         break;
      case 2:
         musicTrack = 3;
         pack = GameData.levelPackB;
      }

      long[] unitSeq = new long[]{GameData.unitSeqs[level]};
      long[][] sets = new long[][]{levelSeq, GameData.menuSeq, new long[]{GameData.battleSeq[0]}, pack, unitSeq, GameData.excludedSetB, new long[]{GameData.musicSeqs[musicTrack]}};
      // Modes 2, 3 and 4 load the whole battle sequence set instead of only its first entry.
      if(mode == 2 || mode == 3 || mode == 4) {
         sets = new long[][]{levelSeq, GameData.menuSeq, GameData.battleSeq, pack, unitSeq, GameData.excludedSetB, new long[]{GameData.musicSeqs[musicTrack]}};
      }

      // The load shows state 5 and then enters 9; the scenes are built right after, because
      // loadResources nulls them.
      this.loadResources(sets, 9, 5);
      this.mapScene = new LevelView();
      this.mapScene.init();
      this.battle = new BattleScene(this);
      this.battle.reset();
      this.battle.mode = mode;
      this.battle.target = target;
      if(mode == 4) {
         this.battle.slotOverride = chosen;
      } else if(mode == 2 && level == GameScreen.altSlotCodes[0]) {
         this.battle.slotOverride = GameScreen.altSlotCodes;
      }

      this.battle.load(level);
      if(mode == 2 || mode == 3 || mode == 4) {
         this.battle.loadScript(GameScreen.stackBuffer);
      }

   }

   public final void initDefaults() {
      this.stats = new int[9];
      this.levelBest = new int[GameData.unitSeqs.length];
      this.levelTimes = new int[GameData.unitSeqs.length];
      this.highScores = new int[4][6];
      this.highScoreNames = new byte[4][6][7];

      // Each insert lands below the earlier, larger thresholds, so every table ends up as 300000
      // down to 10000, all under defaultSlotBytes.
      for(int i = 0; i < scoreThresholds.length; ++i) {
         this.addHighScore(1, scoreThresholds[i], defaultSlotBytes);
         this.addHighScore(0, scoreThresholds[i], defaultSlotBytes);
         this.addHighScore(2, scoreThresholds[i], defaultSlotBytes);
         this.addHighScore(3, scoreThresholds[i], defaultSlotBytes);
      }

   }

   private void loadProgress() {
      byte[] data;
      // If no record exists, the game starts from defaults with volume 2. Nothing is written
      // until the next save.
      if((data = readRecord("smbtnt2")) == null) {
         this.initDefaults();
         volume = 2;
      } else {
         // Expected length is 9*4 + 24*(4+7) + levelCount*8 + 4 + 2 = 306 + 8 per level. A record
         // that is too short throws and is replaced by defaults.
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);

         try {
            this.stats = new int[9];
            this.highScores = new int[4][6];
            this.highScoreNames = new byte[4][6][7];
            this.levelTimes = new int[GameData.unitSeqs.length];
            this.levelBest = new int[GameData.unitSeqs.length];

            int i;
            int j;
            // The read order must match saveProgress exactly: stats, 4x6 score and name pairs,
            // per-level time and best, volume, sound, vibrate.
            for(i = 0; i < this.stats.length; ++i) {
               this.stats[i] = in.readInt();
            }

            for(i = 0; i < this.highScores.length; ++i) {
               for(j = 0; j < 6; ++j) {
                  this.highScores[i][j] = in.readInt();
                  in.read(this.highScoreNames[i][j], 0, 7);
               }
            }

            for(i = 0; i < this.levelTimes.length; ++i) {
               this.levelTimes[i] = in.readInt();
               this.levelBest[i] = in.readInt();
            }

            // volume is later used as an index into SoundPlayer.volumes and is not range-checked
            // here.
            volume = in.readInt();
            soundOn = in.readBoolean();
            GameScreen.soundEnabled = soundOn;
            vibrateOn = in.readBoolean();
            in.close();
            bytes.close();
         } catch (Throwable e) {
            // Any read failure resets all progress and overwrites the stored record with the
            // defaults.
            this.initDefaults();
            this.saveProgress();
         }
      }

   }

   /**
    * Every name row is 7 bytes (from initDefaults or addHighScore), which matches the fixed 7-byte
    * reads in loadProgress. Write errors are dropped silently.
    */
   public final void saveProgress() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         int i;
         int j;
         for(i = 0; i < this.stats.length; ++i) {
            out.writeInt(this.stats[i]);
         }

         for(i = 0; i < this.highScores.length; ++i) {
            for(j = 0; j < 6; ++j) {
               out.writeInt(this.highScores[i][j]);
               out.write(this.highScoreNames[i][j]);
            }
         }

         for(i = 0; i < this.levelTimes.length; ++i) {
            out.writeInt(this.levelTimes[i]);
            out.writeInt(this.levelBest[i]);
         }

         out.writeInt(volume);
         out.writeBoolean(soundOn);
         out.writeBoolean(vibrateOn);
         writeRecord("smbtnt2", bytes.toByteArray());
         out.close();
         bytes.close();
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * Always reads record id 1 and returns null for any failure, including a store that does not
    * exist.
    */
   private static byte[] readRecord(String name) {
      try {
         RecordStore store;
         byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
         store.closeRecordStore();
         return record;
      } catch (Throwable e) {
         return null;
      }
   }

   private static void writeRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);

         try {
            // If record 1 cannot be set, for example in a new store, addRecord creates it; in an
            // empty store that first record gets id 1.
            store.setRecord(1, data, 0, data.length);
         } catch (Throwable e) {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Throwable e) {
         ;
      }

   }

   public final void addStat(int index, int amount) {
      this.stats[index] += amount;
   }

   /**
    * Same rank test as addHighScore without inserting: a score equal to an existing entry
    * qualifies, so a tie with the sixth entry is a high score.
    */
   public final boolean isHighScore(int table, int score) {
      int rank;
      for(rank = 0; rank < 6 && score < this.highScores[table][rank]; ++rank) {
         ;
      }

      if(rank >= 6) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * findSegmentEnd counts entries of group 3 as part of the group, so they are included in the
    * total.
    */
   public final int totalScore(int group) {
      int start = findSegmentStart(group);
      int end = this.endIndex(group);
      int total = 0;

      // The end from endIndex is inclusive, so the last entry of the group is added too.
      for(int i = start; i <= end; ++i) {
         total += this.levelBest[i];
      }

      return total;
   }

   public static boolean isSpecialLevel(int level) {
      for(int i = 0; i < GameScreen.altSlotCodes.length; ++i) {
         if(GameScreen.altSlotCodes[i] == level) {
            return true;
         }
      }

      return false;
   }

   public final boolean isCompleted(int level) {
      if(level >= 0 && level < this.levelBest.length && this.levelBest[level] != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean updateBest(int score, int level) {
      if(this.levelBest[level] < score) {
         this.levelBest[level] = score;
         return true;
      } else {
         return false;
      }
   }

   /**
    * A locked trial never reports unfinished work. An unlocked final group always does. Otherwise
    * the result is true if any level has a zero best.
    */
   public final boolean hasUnfinished() {
      if(!BaseCanvas.fullVersion && this.trialLocked) {
         return false;
      } else if(this.isFinalUnlocked()) {
         return true;
      } else {
         for(int i = 0; i < this.levelBest.length; ++i) {
            if(!this.isCompleted(i)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Group 0 and a locked trial always give false. The full version gives true for any group above
    * 0. Otherwise the result is true while fewer than 8 levels of the previous group count as
    * completed.
    */
   public final boolean canAdvance(int group) {
      if(group == 0 || this.trialLocked) {
         return false;
      } else if(BaseCanvas.fullVersion && group > 0) {
         return true;
      } else if(this.countCompleted(group - 1) < 8) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isFinalUnlocked() {
      return this.canAdvance(3);
   }

   public final int countCompleted(int group) {
      int start = findSegmentStart(group);
      int end = this.endIndex(group);
      int count = 0;

      // The bound is exclusive and capped at the array length, and offset 5 inside the group is
      // never counted.
      for(int i = start; i < Math.min(end, this.levelBest.length); ++i) {
         if(this.levelBest[i] != 0 && i - start != 5) {
            ++count;
         }
      }

      return count;
   }

   private int endIndex(int group) {
      return findSegmentEnd(group, findSegmentStart(group));
   }

   /**
    * Scans forward from start and returns the index just before the first entry that is neither
    * this group nor group 3. For groups [0,0,3,1], group 0 gives start 0 and end 2. With no such
    * entry it returns the last index.
    */
   private static int findSegmentEnd(int group, int start) {
      for(int i = start; i < Level.levels.length; ++i) {
         if(Level.levels[i][0] != group && Level.levels[i][0] != 3) {
            return i - 1;
         }
      }

      return Level.levels.length - 1;
   }

   /**
    * Returns -1 when no level belongs to the group.
    */
   public static int findSegmentStart(int group) {
      for(int i = 0; i < Level.levels.length; ++i) {
         if(Level.levels[i][0] == group) {
            return i;
         }
      }

      return -1;
   }

   public final boolean addHighScore(int table, int score, byte[] name) {
      int rank;
      // Rank is the first position whose score is not greater than the new score, so ties go above
      // existing entries.
      for(rank = 0; rank < 6 && score < this.highScores[table][rank]; ++rank) {
         ;
      }

      if(rank >= 6) {
         return false;
      } else {
         int[] scores = new int[6];
         byte[][] names = new byte[6][7];

         int i;
         for(i = 0; i < rank; ++i) {
            scores[i] = this.highScores[table][i];
            names[i] = this.highScoreNames[table][i];
         }

         // Shifts entries from rank to index 4 down by one, so the old sixth entry drops out.
         // Example: 150000 goes into the defaults at rank 2, and 10000 is lost.
         for(i = rank; i < 5; ++i) {
            scores[i + 1] = this.highScores[table][i];
            names[i + 1] = this.highScoreNames[table][i];
         }

         scores[rank] = score;
         // The name is copied into a fresh 7-byte row, so it must be 7 bytes or fewer; the rows
         // shifted down are the old arrays.
         System.arraycopy(name, 0, names[rank], 0, name.length);
         this.highScores[table] = scores;
         this.highScoreNames[table] = names;
         return true;
      }
   }

   // builds pairs of (sequence id, repeat count) and hands them to the sound player
   private void sendSequence(long[] seqs, int[] counts, int track) {
      this.soundPlayer.reset();
      this.soundPlayer.clearQueue();
      // Layout is pairs of (id, count): first the music track with counts[0], then seqs[k] with
      // counts[k+1], so counts needs at least seqs.length+1 entries.
      long[] queue = new long[seqs.length * 2 + 2];
      if(GameData.musicSeqs.length == 0) {
         return;
      }

      queue[0] = GameData.musicSeqs[track];
      queue[1] = counts[0];

      for(int i = 1; i < seqs.length + 1; ++i) {
         queue[i * 2] = seqs[i - 1];
         queue[i * 2 + 1] = counts[i];
      }

      this.soundPlayer.queue(queue);
      this.soundPlayer.loop = false;
   }

   public final void playGameMusic() {
      // levelCounts has 5 entries, so this pairs the music track with the first four ids of
      // excludedSetB.
      this.sendSequence(GameData.excludedSetB, levelCounts, musicTrack);
   }

   private void loadMenuAssets() {
      // stepCounts has 6 entries, covering the menu music track and the first five ids of
      // stageSetC.
      this.sendSequence(GameData.stageSetC, stepCounts, 0);
   }

   private void createSoundPlayer() {
      this.soundPlayer = new SoundPlayer();
      this.soundPlayer.init(BaseCanvas.loader, 6, 6, 1, Display.getDisplay(this.midlet));
   }

   public final void setVolume(int value) {
      volume = value;
      this.saveProgress();
   }

   public final void playSound(int id) {
      // This only plays when soundOn is false and volume is not 0. It plays at the
      // level SoundPlayer.volumes gives for it.
      if(!soundOn && volume != 0) {
         this.soundPlayer.play(id, SoundPlayer.volumes[volume], 1);
      }

   }

   /**
    * Unlike playSound, this ignores soundOn, and it clears the player before playing.
    */
   public final void restartSound(int id) {
      if(volume != 0) {
         this.soundPlayer.reset();
         this.soundPlayer.play(id, SoundPlayer.volumes[volume], 1);
      }

   }

   public final void stopSound() {
      // This plays id 0 with a count of -1, only when sound is on, nothing is running and
      // volume is not 0.
      if(soundOn && !this.running && volume != 0) {
         try {
            this.soundPlayer.play(0, SoundPlayer.volumes[volume], -1);
         } catch (Throwable e) {
            ;
         }
      }

   }

   /**
    * Guards against a missing player because it can run before createSoundPlayer and after
    * releaseResources; errors are ignored.
    */
   public final void pauseSound() {
      try {
         if(this.soundPlayer != null) {
            this.soundPlayer.suspend();
            this.soundPlayer.stop();
         }
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * Switching sound off also clears the player and stops channel 0; both cases persist the
    * setting at once.
    */
   public final void setSoundOn(boolean on) {
      soundOn = on;
      if(!on) {
         this.soundPlayer.reset();
         this.soundPlayer.stopChannel(0);
      }

      this.saveProgress();
   }

   public final void vibrate(int duration) {
      if(vibrateOn) {
         this.soundPlayer.vibrate(duration);
      }

   }

   public static final boolean isKeyHeld(int mask) {
      return KeyMask.contains(BaseCanvas.key, mask);
   }

   static {
      String[] locales = new String[]{"en", "fr", "it", "de", "es"};
      stageSets = new long[][]{GameData.stageSetA, GameData.stageSetB, GameData.stageSetC, GameData.musicSeqs};
      excludedSets = new long[][]{GameData.loadListB, GameData.musicSeqs, GameData.excludedSetB, GameData.stageSetC};
      // Name bytes for the default score entries, padded with zeros to the 7-byte row size.
      defaultSlotBytes = new byte[]{65, 73, 65, 73, 0, 0, 0};
      scoreThresholds = new int[]{300000, 200000, 100000, 50000, 25000, 10000};
      // Repeat counts for sendSequence: levelCounts for level music and stepCounts for menu music,
      // each with the track's count first.
      levelCounts = new int[]{1, 1, 1, 3, 3};
      stepCounts = new int[]{1, 3, 3, 3, 3, 3};
      vibrateOn = true;
      soundOn = true;
      levelPacks = new long[][]{GameData.levelPackA, GameData.stageSetB, GameData.levelPackB};
      promptOffset = 0;
   }
}
