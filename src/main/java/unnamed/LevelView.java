/*
 * Renders one frame of a level. updateCamera moves a smoothed camera toward gameState's focus
 * point. drawWorld draws the background, then translates the Graphics so path objects, connectors,
 * the player's unit and sprite-layer effects can use world pixels, and translates back. paint then
 * adds a screen-space layer (HUD, banners, result panels or menus) picked by
 * BattleScene.battleState(), a footer and the key-hint grid. update supplies the frame time that
 * paint later uses to pan the background and advance animation, and loadSprites must have run
 * before any drawing, since the draw methods use its sprites. Static fields (scroll flags,
 * computeBounds' limits, hudOffsetY) carry state between the camera, the cursor arrows and
 * drawGrid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelView extends DrawUtil {
  /**
   * Font for the top bar's numeric labels, reached through drawTextLabel and by direct calls.
   */
  private TextFont caption;
  /**
   * The current player's sprite, taken from the playerSprites cache by loadSprites and drawn
   * rotated by heading in drawUnitSprite.
   */
  public Sprite playerSprite;
  /**
   * Reloaded on every loadSprites call from GameData.faceIds for the chosen character.
   * drawUnitSprite picks its frame as animState * 8 plus frameIndex % 8.
   */
  public Sprite characterSprite;
  private Sprite markerSprite;
  private Sprite tankSprite;
  private Sprite cursorSprite;
  private Sprite stripSprite;
  private Sprite footerSprite;
  private Sprite turretSprite;
  private Sprite trackSprite;
  private Sprite flagSprite;
  private Sprite repairSprite;
  private Sprite fireSprite;
  private Sprite supplySprite;
  /**
   * Per-player sprite cache of four slots indexed by player number, filled lazily by loadSprites
   * and drawPathOverlay so each player's image loads only once.
   */
  private Sprite[] playerSprites;
  private Sprite iconSprite;
  private Image selectionImage;
  private Image headerImage;
  private Image cursorImage;
  private Image barImage;
  /**
   * World pixel shown at the screen's top-left; drawWorld translates by its negation, and
   * isVisible and drawCursor subtract it to get screen positions.
   */
  private int cameraX;
  private int cameraY;
  /**
   * Camera from the previous frame; prevTargetX/Y hold the one before that, and all three are
   * averaged in updateCamera.
   */
  private int prevCameraX;
  private int prevCameraY;
  private int halfWidth;
  private int halfHeight;
  /**
   * World position of the last type-16 object that isVisible tested, which drawCursor points at
   * when it is off screen.
   */
  private int targetX;
  private int targetY;
  /**
   * Object indices along the chain that starts at the first type-1 object, filled by refreshPath
   * with -1 once the chain ends. drawConnections skips connectors for type-5 objects listed here.
   */
  private int[] pathBuffer = new int[16];
  private Graphics gfx;
  /**
   * Sprite-layer slots returned by add, kept so onSelectHelp and onMenuClick can reuse a
   * still-active effect instead of stacking a new one; -1 means none yet.
   */
  private int moveCmdId = -1;
  private int selectCmdId = -1;
  /**
   * Milliseconds of the current frame. It is zero in battle state 9, which freezes the background
   * pan and drawUnitSprite's frame accumulator.
   */
  private int frameMs;
  /**
   * gameState.time captured in update. Animations divide it by 100 or 200 to get frames that
   * change every 100 or 200 ms.
   */
  private int animTime;
  public int spriteFrame;
  /**
   * frameAccumulator gathers frameMs and advances frameIndex once per full 100 ms, though most
   * branches of drawUnitSprite then overwrite frameIndex from animTime.
   */
  public int frameIndex;
  public int frameAccumulator;
  /**
   * Row of characterSprite in eight-frame groups, set each frame by drawUnitSprite from the unit's
   * condition.
   */
  public int animState;
  /**
   * Latched true once the current banner has been shown for 4500 ms, so drawEffects draws nothing
   * more until setState changes state.
   */
  public boolean effectDone;
  public int prevTargetX;
  public int prevTargetY;
  /**
   * GameCanvas.tickTime when currentState last changed; elapsed() measures the banner's age from
   * it.
   */
  public int stateStartTime;
  /**
   * Text id that drawEffects shows as the sliding banner.
   */
  public int currentState;
  public static int frameCounter = 0;
  /**
   * Recomputed only in battle state 10 by updateCamera; drawCursor draws a scroll arrow for each
   * flag that is true.
   */
  public static boolean canScrollUp = true;
  public static boolean canScrollDown = true;
  public static boolean canScrollLeft = true;
  public static boolean canScrollRight = true;
  /**
   * Pixel limits of the level's type-7 objects, set by computeBounds and compared with the camera
   * focus in state 10.
   */
  public static int minX;
  public static int maxX;
  public static int maxY;
  public static int hudBaseOffset = -5;
  /**
   * Vertical shift of the key-hint grid. paint sets it to 0 or 45 while BaseCanvas.state is 9, and
   * when it is nonzero drawGrid also fills a box behind each key.
   */
  public static int hudOffsetY = 0;
  // The key-hint grid: keys 1-9 as on the keypad, in the bottom left corner.
  public static int[] buttonX = new int[]{0, 8, 28, 48, 8, 28, 48, 8, 28, 48};
  /**
   * Index 0 of both tables is padding, so drawGrid can index them directly by key number 1 to 9.
   */
  public static int[] buttonY = new int[]{0, 215, 215, 215, 231, 231, 231, 247, 247, 247};
  // The statistics screen's labels: time, best time, distance, speed, openings and bananas.
  public static final int[] menuItems = new int[]{105, 107, 166, 106, 108, 167};
  // Each mode's result menu: next, retry and quit, as the mode has them.
  public static final int[][] stateMenuItems = new int[][]{{11, 40, 16}, {11, 40, 16}, {11, 16}, {40, 16}, {11, 16}};
  public static final int[][] unitMenuItems = new int[][]{};

  /**
   * frameMs is cleared first so that in state 9 the frame counts as zero time. The sprite layer is
   * then not advanced, but animTime is still refreshed.
   */
  public final void update(final int n) {
    this.frameMs = 0;
    this.animTime = gameState.time;
    if (BattleScene.battleState() != 9) {
      this.frameMs = n;
      super.spriteLayer.update(this.frameMs);
    }
  }

  /**
   * The strip and backdrop are rebuilt on every call. The HUD and world sprites load once, guarded
   * by caption still being null, and the player sprite once per player index.
   */
  public final void loadSprites() {
    super.spriteLayer.strip = BaseCanvas.loader.loadSprite(211856728368381L);
    DrawUtil.createBackdrop(screenWidth, screenHeight, spriteFrame, false);
    if (this.caption == null) {
      (this.caption = new TextFont()).drawLabel(BaseCanvas.loader.loadSprite(199349427758643L), 1, 0);
      (this.turretSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(221824026885178L), 46, 13, 22, 9);
      (this.stripSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(197190509417607L), 16, 18, 8, 6);
      (this.flagSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(226345323357928L), 52, 12, 26, 6);
      this.selectionImage = BaseCanvas.loader.loadImage(210928173953367L);
      (this.repairSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(227778999492918L), 2);
      (this.supplySprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(250464009732555L), 2);
      (this.iconSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(203939432516287L), 4);
      (this.fireSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(233908401128127L), 4);
      (this.footerSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(253767626727593L), 2);
      (this.cursorSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(182652218044346L), 10, 16, 5, 4);
      this.markerSprite = BaseCanvas.loader.loadSprite(190829991671227L);
      this.tankSprite = BaseCanvas.loader.loadSprite(193343399289906L);
      this.trackSprite = BaseCanvas.loader.loadSprite(223975888716752L);
      this.headerImage = BaseCanvas.loader.loadImage(207502018904530L);
      this.cursorImage = BaseCanvas.loader.loadImage(232740883573714L);
      this.barImage = BaseCanvas.loader.loadImage(252954269041707L);
    }
    if (this.playerSprites == null) {
      this.playerSprites = new Sprite[4];
    }
    // Only a player slot not yet cached is loaded. playerSprite is then always re-pointed at the
    // cache entry, so switching players reuses earlier loads.
    if (this.playerSprites[gameState.player] == null) {
      (this.playerSprite = new Sprite()).setImage(BaseCanvas.loader.loadImage(GameData.spriteIds[gameState.player]), 16);
      this.playerSprites[gameState.player] = this.playerSprite;
    }
    this.playerSprite = this.playerSprites[gameState.player];
    this.characterSprite = BaseCanvas.loader.loadSprite(GameData.faceIds[gameState.character]);
  }

  /**
   * Draws nothing until there is a Graphics and a ready gameState. The camera must update before
   * drawWorld uses it, and everything after drawWorld is in screen space because drawWorld undoes
   * its translate.
   */
  public final void paint(final Graphics gfx) {
    if (gfx != null && gameState != null && gameState.ready) {
      this.gfx = gfx;
      this.halfWidth = screenWidth / 2;
      this.halfHeight = screenHeight / 2;
      this.updateCamera();
      this.drawWorld();
      // Examples: state 1 shows the portrait screen, 6 the planning tally with its banner, 9 the
      // pause menu, 0 and 5 a fade, 8 a fade in the same direction as state 0, 11, 12, 14 and 15
      // the result screens, and all other states the normal HUD.
      switch (BattleScene.battleState()) {
        case 1: {
          drawPortraitScreen();
          drawUnitHighlight();
          break;
        }
        case 6: {
          drawEffects();
          drawPlanningHud();
          break;
        }
        case 9: {
          drawHud();
          buildMainMenu();
          // Resets the shared scroll offset each paused frame, so pausing does not leave text
          // scrolled.
          DrawUtil.scrollOffset = 0;
          break;
        }
        case 0:
        case 5: {
          fadeScreen(this.gfx, BattleScene.battleState() == 0);
          break;
        }
        case 13: {
          drawEffects();
          break;
        }
        case 8: {
          fadeScreen(this.gfx, true);
          break;
        }
        case 11:
        case 12:
        case 14:
        case 15: {
          drawTopHud();
          break;
        }
        default: {
          drawHud();
          drawUnitHighlight();
          break;
        }
      }
      drawFooter();
      if (BaseCanvas.state == 9) {
        // While BaseCanvas.state is 9, the key grid sits at its base position in states 1, 2, 4
        // and 10 and is pushed 45 pixels lower in all other states.
        if (BattleScene.battleState() != 1 && BattleScene.battleState() != 2 && BattleScene.battleState() != 4 && BattleScene.battleState() != 10) {
          hudOffsetY = 45;
        } else {
          hudOffsetY = 0;
        }
      }
      // The key-hint grid is left out in states 0, 1, 3, 6 and 13.
      if (BattleScene.battleState() != 6 && BattleScene.battleState() != 13 && BattleScene.battleState() != 0 && BattleScene.battleState() != 1 && BattleScene.battleState() != 3) {
        drawGrid(this.gfx);
      }
    }
  }

  /**
   * Does nothing on screen 9, so the camera holds its last position there.
   */
  private void updateCamera() {
    if (Level.screen != 9) {
      // The history shifts before the new target is computed, so the average below uses this
      // frame's target and the two previous results. State 10 freezes the history.
      if (BattleScene.battleState() != 10) {
        this.prevTargetX = this.prevCameraX;
        this.prevTargetY = this.prevCameraY;
        this.prevCameraX = this.cameraX;
        this.prevCameraY = this.cameraY;
      }
      int tileX = gameState.focusX;
      int tileY = gameState.focusY;
      // A focus above row 0 is treated as row 0.
      if(tileY < 0) { 
        tileY = 0; 
      }
      // The focus is shifted into 12-bit fixed point for fixedToPixel. X is centered, while Y puts
      // the focus a third of the way down, for example 80 pixels from the top on a 240-pixel
      // screen.
      this.cameraX = DrawUtil.fixedToPixel(tileX << 12) - this.halfWidth;
      this.cameraY = DrawUtil.fixedToPixel(tileY << 12) - screenHeight / 3;
      if (BattleScene.battleState() == 10) {
        // In state 10 the horizontal limits are tested against the focus minus a quarter of the
        // screen width, not the half width used for the camera.
        int limitX = DrawUtil.fixedToPixel(tileX << 12) - (this.halfWidth >> 1);
        int edgeY = DrawUtil.fixedToPixel(tileY << 12);
        if(edgeY <= 0) {
          canScrollUp = false;
        }
        else { 
          canScrollUp = true; 
        }
          
        if(edgeY > maxY) { 
          canScrollDown = false;
        }
        else { 
          canScrollDown = true; 
        }
          
        if(limitX > maxX) { 
          canScrollRight = false; 
        }
        else { 
          canScrollRight = true; 
        }
          
        if(limitX < minX) {
          canScrollLeft = false;
        }
        else { 
          canScrollLeft = true; 
        }
          
      }
          
      // smooth the camera over the last three frames
      if (BattleScene.battleState() != 10) {
        // Example: a target of 90 with previous cameras 60 and 30 gives 60, so the camera closes
        // about a third of a sudden jump each frame. In state 10 the camera snaps straight to the
        // target.
        this.cameraX = (this.cameraX + this.prevCameraX + this.prevTargetX) / 3;
        this.cameraY = (this.cameraY + this.prevCameraY + this.prevTargetY) / 3;
      }
    }
  }

  private void drawWorld() {
    // The background draws before the translate because applyCamera passes the camera offset to it
    // directly.
    this.applyCamera();
    this.gfx.translate(-this.cameraX, -this.cameraY);
    this.drawConnections();
    this.drawEntities();
    // States 0, 1 and 5 show only a cursor image bobbing 30 pixels above the unit; the other
    // states draw the unit and, in mode 3, the replayed path.
    if (BattleScene.battleState() != 5 && BattleScene.battleState() != 0 && BattleScene.battleState() != 1) {
      if (gameState.mode == 3) {
        this.drawPathOverlay();
      }
      try {
        // The unit sprite is not drawn on screen 12.
        if(Level.screen != 12) { 
          this.drawUnitSprite(); 
        }
      } catch (Throwable t) {}
    } else {
      int screenX = DrawUtil.toScreen(gameState.x);
      int screenY = DrawUtil.toScreen(gameState.y);
      // Anchor 3 is HCENTER|VCENTER, so the image is centered on the point.
      this.gfx.drawImage(this.cursorImage, screenX, screenY - 30 + DrawUtil.oscillate(0, 10, 15), 3);
    }
    this.drawOverlay();
    // Undoes the translate so the HUD drawn by paint afterwards uses screen coordinates.
    this.gfx.translate(this.cameraX, this.cameraY);
  }

  /**
   * Replays the path recorded in gameState.pathX/pathY, moving one point every 250 ms of clock,
   * and draws the replayed player's sprite there.
   */
  private void drawPathOverlay() {
    if (gameState.pathX != null) {
      int n = gameState.clock - 250;
      int min;
      // The index is (clock - 250) / 250, capped at pathLength and at 399. Because Java division
      // rounds toward zero, it goes negative, and nothing is drawn, only once clock is 0 or less.
      if ((min = Math.min(gameState.pathLength, n / 250)) > 399) {
        min = 399;
      } else if (min < 0) {
        return;
      }
      // Loads the replayed player's sprite on demand, as that player may differ from the one
      // loadSprites prepared.
      if (gameState.pathPlayer != -1) {
        if (this.playerSprites == null) {
          this.playerSprites = new Sprite[4];
        }
        if (this.playerSprites[gameState.pathPlayer] == null) {
          (this.playerSprites[gameState.pathPlayer] = new Sprite()).setImage(BaseCanvas.loader.loadImage(GameData.spriteIds[gameState.pathPlayer]), 16);
        }
      }
      int n2 = gameState.pathX[min];
      int n3 = gameState.pathY[min];
      // interpolate between the current and the next path point
      if (min != gameState.pathLength) {
        short n4 = gameState.pathX[min + 1];
        short n5 = gameState.pathY[min + 1];
        int n6 = n % 250;
        int n7 = n4 - n2;
        int n8 = n5 - n3;
        n2 += n7 * n6 / 250;
        n3 += n8 * n6 / 250;
      }
      int screenX = DrawUtil.toScreen(n2);
      int screenY = DrawUtil.toScreen(n3);
      if (gameState.pathPlayer != -1) {
        // clock / 100 gives a sprite frame that changes every 100 ms.
        this.playerSprites[gameState.pathPlayer].drawFrame(this.gfx, screenX, screenY, gameState.clock / 100);
      }
    }
  }

  /**
   * Draws a centered label and then its calculation row, but only once elapsedTicks() passes
   * threshold. Otherwise rowY comes back unchanged and nothing is drawn.
   */
  private int drawStatRow(int rowY, int label, int value, int enabled, int current, int threshold) {
    if (gameState.elapsedTicks() > threshold) {
      rowY = this.drawStatBlock(
          DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, rowY, label), 
          value, enabled, current
        ) + textFont.lineHeight;
    }
    return rowY;
  }

  /**
   * Lays out one calculation row at fixed x positions: the value at 30, text 97 at 90, the count
   * at 105, text 98 at 130 and the result at 150. It returns the y that drawText gives for the
   * next line.
   */
  private int drawStatBlock(int n, int l, int n2, int n3) {
    textFont.align = 0;
    textFont.drawText(this.gfx, 30, n, l, 1);
    textFont.align = 0;
    textFont.drawText(this.gfx, 90, n, 97);
    textFont.drawText(this.gfx, 105, n, n2, 1);
    textFont.drawText(this.gfx, 130, n, 98);
    return textFont.drawText(this.gfx, 150, n, n3, 6);
  }

  /**
   * Outside mode 3 the rows appear one by one at 750, 1500 and 2250 ms of elapsedTicks(), and the
   * total counts up from 3000 ms. Mode 3 shows the race panel instead.
   */
  private void drawPlanningHud() {
    int n = 0;
    DrawUtil.numberFont.align = 1;
    if (gameState.mode != 3) {
      // Banana row: bananas * 100 per item times multiplier gives bananaPoints. Time row:
      // timePoints / secondsLeft per second times secondsLeft gives timePoints.
      int n2 = this.drawStatRow(this.drawStatRow(30, 87, gameState.bananas * 100, gameState.multiplier, gameState.bananaPoints, 750), 90, gameState.timePoints / gameState.secondsLeft, gameState.secondsLeft, gameState.timePoints, 1500);
      // The all-bananas row is left out on stage 3.
      if (Level.stage != 3) {
        n2 = this.drawStatRow(n2, 99, 1000, gameState.allBananas, gameState.allBananas * 1000, 2250);
      }
      if (gameState.elapsedTicks() > 3000) {
        n2 = DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, n2, 100);
        n = gameState.elapsedTicks() - 3000;
        // The total rises linearly over 1500 ms and is then held at tally. For example, with a
        // tally of 6000 at elapsedTicks() 3750 it shows 3000.
        n = Math.min(gameState.tally, gameState.tally * n / 1500);
        DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, n2, n, 0);
      }
    } else {
      this.drawBottomPanel();
    }
  }
  
  /**
   * Draws the title, body and closing menu of result screens 11, 14 and 15 and of the statistics
   * screen, and stores the menu entries in gameState.menuOptions.
   */
  private void drawTopHud() {
    int b = 0;
    // The number of objects with a nonzero unlock time becomes the openings value in the
    // statistics list.
    for(int i = 0; i < LevelObjects.unlockTimes.length; ++i) {
      if(LevelObjects.unlockTimes[i] != 0) {
        ++b;
      }
    }
    int b3 = 103;
    switch(Level.screen) {
      case 11: {
        if(Level.stage + 1 < 3) { 
          b3 = 59;
        }
        else if(gameState.bonusReady) { 
          b3 = 38;
        }
        else { 
          b3 = 38; 
        }
        break;
      }
      // In mode 3, screen 15 returns here, before any title or menu is drawn.
      case 15: {
        b3 = 85;
        if(gameState.mode == 3) {
          return;
        }
        break;
      }
      case 14: {
        b3 = 8;
        break;
      }
    }
    DrawUtil.numberFont.align = 1;
    int n = DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, 20, b3);
    n += 10;
    // n2 keeps the body's top y, so the statistics values below can start on the same rows as
    // their labels.
    int n2 = n;
    switch (Level.screen) {
      
      case 15: {
        // The winner is the player with the largest playerResults[..][1]. Because the test is
        // strict, a tie goes to the lower index, and if every value is 0 no ranking is shown.
        if(gameState.mode == 2 || gameState.mode == 4) {
          int n7 = 0;
          int b6 = 0;
          for(int n8 = 0; n8 < BattleScene.playerResults.length; ++n8) {
            int n9;
            if(n7 < (n9 = BattleScene.playerResults[n8][1])) {
              n7 = n9;
              b6 = n8;
            }
          }
          if(n7 != 0) {
            n = DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, n, 124 + b6);
            n = DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, n, 17);
            for(b6 = 0; b6 < BattleScene.playerResults.length; ++b6) {
              textFont.align = 0;
              textFont.drawText(this.gfx, 20, n, 124 + b6);
              textFont.align = 2;
              n = textFont.drawText(this.gfx, screenWidth - 20, n, BattleScene.playerResults[b6][1], 6);
            }
          }
        }
        // The text of frame 173 is drawn wrapped to screenWidth - 20. measureText gives its
        // height, so n moves past it.
        if (BaseCanvas.hasSpecial) {
          textFont.align = 1;
          int m = measureText(textFont, 173, screenWidth - 20);
          Frame f = FrameBank.frames[173];
          textFont.drawText(this.gfx, 10, n, screenWidth - 20, m, f.data, 0);
          n += m;
        }
        break;
      }
      case 14: {
        break;
      }
      case 11: {
        textFont.align = 1;
        if(Level.stage + 1 < 3) {
          n2 = textFont.drawText(this.gfx, this.halfWidth, n, 38);
          n = textFont.drawText(this.gfx, this.halfWidth, n2, 32 + Level.stage + 1);
        }
        else if(gameState.bonusReady) {
          n = textFont.drawText(this.gfx, this.halfWidth, n, 35);
        }
        else {
          n = textFont.drawText(this.gfx, this.halfWidth, n, 37);
        }
        break;
      }
      default: {
        int n7 = 0;
        textFont.align = 0;
        // Labels go left-aligned at x 10 and values right-aligned at screenWidth - 10, both
        // starting from n2, so each value shares its label's row.
        for(int n8 = 0; n8 < menuItems.length; ++n8) {
          n = textFont.drawText(this.gfx, 10, n, menuItems[n8]);
        }
        int n9 = screenWidth - 10;
        int n10 = n2;
        textFont.align = 2;
        n10 = DrawUtil.drawCounter(textFont, this.gfx, n9, n10, gameState.runTime);
        n10 = DrawUtil.drawCounter(textFont, this.gfx, n9, n10, gameState.bestTime);
        n10 = textFont.drawText(this.gfx, n9, n10, gameState.distance / 10000, 4);
        // Average speed is distance divided by the clock.
        n10 = textFont.drawText(this.gfx, n9, n10, gameState.distance / gameState.clock, 4);
        n10 = textFont.drawText(this.gfx, n9, n10, b, 4);
        n = textFont.drawText(this.gfx, n9, n10, gameState.bananas, 4);
        break;
      }
    }
    // Sized from the mode's entry in stateMenuItems, but the screen checks below may replace the
    // whole array.
    gameState.menuOptions = new int[stateMenuItems[gameState.mode].length];
    int n3 = -1;
    int n4 = n + 20;
    // A menuCursor of 0 shows the screen's normal menu. Any other value shows the two-entry list
    // 3, 2 with prompt text 14, drawn 20 pixels higher.
    if(gameState.menuCursor == 0) {
      for(int n5 = 0; n5 < gameState.menuOptions.length; ++n5) {
        int n7 = stateMenuItems[gameState.mode][n5];
        gameState.menuOptions[n5] = n7;
      }
      if(gameState.mode == 3) {
        // In mode 3 with a single result, the first entry becomes text 165.
        if(BattleScene.playerResults.length == 1) {
          gameState.menuOptions[0] = 165;
        }
      }
      if(Level.screen == 14) {
        gameState.menuOptions = new int[2];
        gameState.menuOptions[0] = 2;
        gameState.menuOptions[1] = 3;
      }
      else if(Level.screen == 15 || Level.screen == 11 || (gameState.mode == 2 || gameState.mode == 4) && Level.screen == 15) {
        gameState.menuOptions = new int[1];
        gameState.menuOptions[0] = 4;
        if (BaseCanvas.hasSpecial) {
          n3 = 175;
          gameState.menuOptions = new int[2];
          gameState.menuOptions[0] = 3;
          gameState.menuOptions[1] = 2;
        }
      }
    }
    else {
      gameState.menuOptions = new int[2];
      gameState.menuOptions[0] = 3;
      gameState.menuOptions[1] = 2;
      n3 = 14;
      n4 -= 20;
    }
    this.drawMenuAt(n3, n4);
  }

  /**
   * Race result panel for mode 3. If the clock reached a nonzero level time, it shows that time,
   * the overrun and the clock; otherwise it shows just the clock. Each player's finish time and
   * its difference from the level time follow.
   */
  private void drawBottomPanel() {
    int n = 0;
    DrawUtil.numberFont.align = 1;
    int n3;
    if(gameState.clock >= Level.current.levelTimes[gameState.level] && Level.current.levelTimes[gameState.level] != 0) {
      n3 = DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, 30, 135);
      n3 = DrawUtil.drawCounter(DrawUtil.numberFont, this.gfx, this.halfWidth, n3, Level.current.levelTimes[gameState.level]);
      n3 += 20;
      int n2 = gameState.clock - Level.current.levelTimes[gameState.level];
      DrawUtil.numberFont.align = 2;
      DrawUtil.drawCounter(DrawUtil.numberFont, this.gfx, screenWidth - 20, n3, n2);
      DrawUtil.numberFont.align = 0;
      n3 = DrawUtil.drawCounter(DrawUtil.numberFont, this.gfx, 20, n3, gameState.clock);
    }
    else {
      n3 = DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, 30, 134);
      n3 = DrawUtil.drawCounter(DrawUtil.numberFont, this.gfx, this.halfWidth, n3, gameState.clock);
    }
    n3 += 20;
    // The order array maps each row to a result index, and here it is the identity, so rows follow
    // playerResults order.
    int[] array = new int[BattleScene.playerResults.length];
    int n4;
    for(n4 = 0; n4 < array.length; ++n4) {
      array[n4] = n4;
    }
    n4 = 0;
    while(n4 < BattleScene.playerResults.length) {
      int n5 = array[n4];
      textFont.align = 0;
      textFont.drawText(this.gfx, 20, n3, 137 + n4);
      textFont.align = 1;
      // A finish time of 0 counts as no finish, and that row's time columns are drawn as empty
      // text.
      if(BattleScene.playerResults[n5][5] != 0) {
        DrawUtil.drawCounter(textFont, this.gfx, this.halfWidth, n3, BattleScene.playerResults[n5][5]);
        textFont.align = 2;
        int n6;
        // The difference equals the finish time only when the level time is 0, and then it is
        // shown as 0.
        if((n6 = BattleScene.playerResults[n5][5] - Level.current.levelTimes[gameState.level]) == BattleScene.playerResults[n5][5]) {
          n6 = 0;
        }
        n3 = DrawUtil.drawCounter(textFont, this.gfx, screenWidth - 20, n3, n6);
      }
      else {
        textFont.drawText(this.gfx, screenWidth - 20, n3, new byte[] {});
        n3 = textFont.drawText(this.gfx, this.halfWidth, n3, new byte[] {});
      }
      ++n4;
    }
    gameState.menuOptions = new int[1];
    gameState.menuOptions[0] = 4;
    this.drawMenuAt(-1, n3 + 20);
  }

  /**
   * Draws a bar n3 wide, centered on y n2 and 16 high. The first n3 - 16 pixels come from
   * barImage's left side, and the last 16 from its columns 112 onward, giving an end cap at any
   * width. The clip is reset to the full screen after.
   */
  private void drawHudBar(final int n, final int n2, final int n3) {
    int n4 = n2 - 8;
    this.gfx.setClip(n, n4, n3 - 16, 16);
    this.gfx.drawImage(this.barImage, n, n4, 20);
    this.gfx.setClip(n + n3 - 16, n4, 17, 16);
    this.gfx.drawImage(this.barImage, n + n3 - 16 - 112, n4, 20);
    this.gfx.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawHud() {
    this.drawTopBar();
    this.drawCursor();
    this.drawEffects();
  }

  private void drawTopBar() {
    int rightX = screenWidth - 5;
    // Anchor 17 is TOP|HCENTER.
    this.gfx.drawImage(this.headerImage, this.halfWidth, 5, 17);
    DrawUtil.numberFont.align = 1;
    if (gameState.mode != 3) {
      int turns;
      // Times under 100 show as 0. The centered label shows hundredths (turns / 10 % 100) and the
      // larger digits show whole seconds (turns / 1000).
      if ((turns = gameState.timeLeft) < 100) {
        turns = 0;
      }
      drawTextLabel(this.halfWidth, 35, turns / 10 % 100, 2, 1);
      // At 10000 or less the seconds blink every 200 ms. For example, 9300 gives 46, which is
      // even, so the digits show; 9500 gives 47, so they are hidden.
      if (turns > 10000 || turns / 200 % 2 == 0) {
        DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, 17, turns / 1000, 2);
      }
      drawHudBar(screenWidth - 55, 10, 54);
      drawHudBar(screenWidth - 71, 30, 70);
      this.iconSprite.drawFrame(this.gfx, screenWidth - 40, 10, gameState.character);
      drawTextLabel(rightX, 10, gameState.levelInWorld, 2, 2);
      drawTextLabel(rightX, 30, Level.score, 6, 2);
      drawHudBar(1, 10, 54);
      drawHudBar(1, 30, 70);
      drawTextLabel(5, 30, gameState.energy(), 3, 0);
      this.caption.align = 0;
      this.caption.drawText(this.gfx, 37, 30, 101);
      drawTextLabel(5, 10, gameState.bananas, 3, 0);
      this.tankSprite.drawFrame(this.gfx, 45, 10, 0);
    }
    else {
      DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, 17, gameState.clock / 1000, 3);
      drawTextLabel(this.halfWidth, 35, gameState.clock / 10 % 100, 2, 1);
    }
    if(BattleScene.battleMode() == 3) {
      DrawUtil.numberFont.drawText(this.gfx, this.halfWidth - 30, 280, gameState.bananas, 3);
      DrawUtil.numberFont.drawText(this.gfx, this.halfWidth - 8, 280, (byte)47);
      DrawUtil.numberFont.drawText(this.gfx, this.halfWidth + 24, 280, gameState.bananaTotal, 3);
    }
    // The time progress bar is hidden in the pause state.
    if(BattleScene.battleState() != 9) {
      this.drawProgressBar();
    }
  }

  private void drawUnitHighlight() {
    // In modes 2, 3 and 4 the current player's name text, 137 + player, is drawn near the top
    // left.
    if(gameState.mode == 2 || gameState.mode == 3 || gameState.mode == 4) {
      textFont.align = 0;
      textFont.drawText(this.gfx, 15, 50, 137 + gameState.player);
    }
  }

  private void drawTextLabel(final int n, final int y, final int n2, final int n3, final int align) {
    this.caption.align = align;
    this.caption.drawText(this.gfx, n, y, n2, n3);
  }  
  
  /**
   * Footer icon frame 1 goes bottom-left in states 2 and 10, frame 0 bottom-right in every state
   * but 9, and a hint text goes at the bottom-left on the portrait and result screens.
   */
  private void drawFooter() {
    if (BattleScene.battleState() == 2 || BattleScene.battleState() == 10) {
      this.footerSprite.drawFrame(this.gfx, 15, screenHeight - 15, 1);
    }
    if (BattleScene.battleState() != 9) {
      this.footerSprite.drawFrame(this.gfx, screenWidth - 10, screenHeight - 10, 0);
    }
    if(BattleScene.battleState() == 1) {
      textFont.align = 0;
      textFont.drawText(this.gfx, 5, screenHeight - 12, 58);
    }
    else if (BattleScene.battleState() == 12 || BattleScene.battleState() == 15 || BattleScene.battleState() == 11 || BattleScene.battleState() == 14 || (BattleScene.battleState() == 6 && gameState.mode == 3) || BattleScene.battleState() == 9) { 
      textFont.align = 0; 
      textFont.drawText(this.gfx, 5, screenHeight - 12, 7);
    }
  }

  private void drawProgressBar() {
    // Percent of time left. One 4-pixel segment is drawn per 4 percent, so a full timer gives 25
    // segments spanning 100 pixels.
    int n4 = gameState.timeLeft * 100 / gameState.timeLimit;
    int n2 = (screenWidth >> 1) - 50;
    this.drawHudBar(n2 - 10, screenHeight - 10, 120);
    for(int n3 = 0; n3 < n4 / 4; ++n3) {
      // The blend weight is (index << 8) / 100 * 4. For example, segment 10 gives 100 and segment
      // 24 gives 244, so the color shifts toward the second color along the bar.
      int n5 = DrawUtil.blendColor(12255232, 65280, (n3 << 8) / 100 * 4);
      this.gfx.setColor(n5);
      this.gfx.fillRect(n3 * 4 + n2, screenHeight - 15, 4, 10);
    }
    // Resets the drawing color so later drawing is not tinted by the last segment.
    this.gfx.setColor(16777215);
  }

  public final void setState(final int currentState) {
    // Setting the same state again does not restart the banner or clear effectDone.
    if (currentState != this.currentState) {
      this.stateStartTime = GameCanvas.tickTime;
      this.currentState = currentState;
      this.effectDone = false;
    }
  }

  private int elapsed() {
    return GameCanvas.tickTime - this.stateStartTime;
  }

  /**
   * Shows currentState's text as a banner for 4500 ms after setState. Its y follows a sine of the
   * elapsed time scaled by half the screen height.
   */
  private void drawEffects() {
    if (this.effectDone) { 
      return; 
    }
    int b = 0;
    int b2 = 0;

    int elapsed;
    if ((elapsed = this.elapsed()) < 4500) {
      int n = this.halfWidth;
      int n2 = MathUtil.fromFixed(MathUtil.sin(elapsed * 7 * 3000 >> 12) * (screenHeight >> 1));
      DrawUtil.numberFont.align = 1;
      switch (BattleScene.battleState()) {
        case 2:
        case 4:
        case 13: {
          // In states 2, 4 and 13, outside mode 3 and battle mode 3, a weather caption is drawn
          // for the first 2000 ms if the flag is raised: 130 by default, 131 for weather 1 and 132
          // for weather 3.
          if (gameState.mode != 3 && elapsed < 2000 && gameState.flagRaised && BattleScene.battleMode() != 3) {
            int b4 = 130;
            if (gameState.weather == 1) {
              b4 = 131;
            }
            else if (gameState.weather == 3) {
              b4 = 132;
            }
            DrawUtil.numberFont.drawText(this.gfx, this.halfWidth, this.halfHeight + 25, b4);
          }
          break;
        }
        // The pause state returns here, so no banner is drawn over the menu.
        case 9: {
          return;
        }
      }
      int n5 = n2;
      if (gameState.mode == 2 || gameState.mode == 3 || gameState.mode == 4) {
        // In multiplayer modes, state 51 puts the current player's name above the banner text.
        if (this.currentState == 51) {
          n5 = DrawUtil.numberFont.drawText(this.gfx, n, n5, 124 + gameState.player);
        }
      }
      DrawUtil.numberFont.drawText(this.gfx, n, n5, this.currentState);
    } else {
      this.effectDone = true;
    }
  }

  /**
   * Draws the level intro text 177 + portraitIndex() in a three-line box at y 80, the level's
   * extra text if it has one (levels[level][2] not -1), and then the banner.
   */
  private void drawPortraitScreen() {
    byte[] array = FrameBank.frames[177 + gameState.portraitIndex()].data;
    DrawUtil.numberFont.align = 1;
    DrawUtil.numberFont.drawText(this.gfx, 20, 80, screenWidth - 40, DrawUtil.numberFont.lineHeight * 3, array, 0);
    if (Level.levels[gameState.level][2] != -1) {
      this.drawScrollableText();
    }
    this.drawEffects();
  }

  private void drawScrollableText() {
    // Text width is the panel width minus its borders: screenWidth - 34.
    int n = screenWidth - 20 - 10 - 4;
    int n2 = Level.levels[gameState.level][2];
    Frame frame = FrameBank.frames[n2 + 240];
    int n3 = 1;
    int a = DrawUtil.textFont.lineHeight;
    int n4 = frame.size() - 1;
    byte[] array = frame.data;
    // grow the box line by line until the whole text fits
    while (DrawUtil.textFont.drawText(null, 0, 0, n, n3 * a, array, 0) < n4) {
      ++n3;
    }
    int n5 = a * n3;
    // The panel sits 25 pixels above the bottom edge, so taller text grows the box upward.
    int n6 = screenHeight - n5 - 25;
    this.drawPanel(n6, n5);
    DrawUtil.textFont.drawText(this.gfx, 15, n6 + a, n, n5, frame.data, 0);
  }

  /**
   * When the tracked target is off screen, draws an edge pointer at the target's clamped position.
   * The clamp box is x 25 to screenWidth - 25 and y 50 to screenHeight - 30.
   */
  private void drawCursor() {
    int n = -1;
    int n2 = this.targetX - this.cameraX;
    int n3 = this.targetY - this.cameraY;
    int n4 = screenWidth - 5 - 20;
    int n5 = screenHeight - 10 - 20 - 0;
    // The codes are 0 for clamped on the right, 2 bottom, 4 left and 6 top. The corner tests that
    // follow override them with 1, 3, 5 and 7. A target inside the box leaves -1, and no pointer
    // is drawn.
    if (n2 > n4) {
      n2 = n4;
      n = 0;
    }
    if (n3 > n5) {
      n3 = n5;
      n = 2;
    }
    if (n2 < 25) {
      n2 = 25;
      n = 4;
    }
    if (n3 < 50) {
      n3 = 50;
      n = 6;
    }
    if (n3 >= n5 && n2 >= n4) {
      n = 1;
    }
    if (n3 >= n5 && n2 <= 25) {
      n = 3;
    }
    if (n3 <= 50 && n2 <= 25) {
      n = 5;
    }
    if (n3 <= 50 && n2 >= n4) {
      n = 7;
    }
    if (n != -1) {
      int max;
      // Nearer targets get a higher weight. For example, a target 400 pixels away gives 255 - 100
      // = 155, and anything 1020 or more pixels away gives 0. An oscillation of up to 60 is added
      // to make it pulse.
      if ((max = 255 - (Math.max(Math.abs(this.targetX - this.cameraX), Math.abs(this.targetY - this.cameraY)) >> 2)) < 0) {
        max = 0;
      }
      int blendColor = DrawUtil.blendColor(16711680, 65280, max + DrawUtil.oscillate(0, 60, 20));
      if (BattleScene.battleMode() != 3) {
        DrawUtil.drawIcon(this.gfx, n2, n3, blendColor, n);
      }
    }
    // In state 10 a scroll arrow is drawn at each screen edge the camera may still move toward.
    if (BattleScene.battleState() == 10) {
      if (canScrollLeft) {
        DrawUtil.drawIcon(this.gfx, 25, screenHeight >> 1, 65280, 9);
      }
      if (canScrollRight) {
        DrawUtil.drawIcon(this.gfx, n4, screenHeight >> 1, 65280, 8);
      }
      if (canScrollUp) {
        DrawUtil.drawIcon(this.gfx, screenWidth >> 1, 50, 65280, 10);
      }
      if (canScrollDown) {
        DrawUtil.drawIcon(this.gfx, screenWidth >> 1, n5, 65280, 11);
      }
    }
  }

  private void drawOverlay() {
    super.spriteLayer.draw(this.gfx);
  }
  
  private void drawMenuAt(final int n, final int n2) {
    // A selection left beyond a shorter new list goes back to the first entry.
    if (gameState.menuSelection > gameState.menuOptions.length - 1) {
      gameState.menuSelection = 0;
    }
    this.drawMenuList(n, gameState.menuOptions, gameState.menuSelection, n2);
  }

  /**
   * Pause menu. Phase 0 builds at most six entries in a scratch array and copies out the used
   * length. Other phases show the two-entry list 3, 2 with prompt text 14.
   */
  private void buildMainMenu() {
    if(gameState.phase == 0) {
      final int[] array = new int[6];
      int n = 0;
      array[n++] = 11;
      // The entry 40 is offered only in modes 0, 1 and 3.
      if(gameState.mode == 0 || gameState.mode == 3 || gameState.mode == 1) {
        array[n++] = 40;
      }
      // The sound, volume and vibration entries pick their text id from the current setting: 151
      // or 152, 155 plus the volume, and 153 or 154.
      array[n++] = 150 + 1 + (GameCanvas.soundOn ? 0 : 1);
      array[n++] = 155 + GameCanvas.volume;
      array[n++] = 153 + (GameCanvas.vibrateOn ? 1 : 0);
      array[n++] = 16;
      gameState.menuOptions = new int[n];
      System.arraycopy(array, 0, gameState.menuOptions, 0, n);
      this.drawMenuAt(79, 55);
    }
    else {
      gameState.menuOptions = new int[2];
      gameState.menuOptions[0] = 3;
      gameState.menuOptions[1] = 2;
      this.drawMenuAt(14, 55);
    }
  }

  /**
   * Finds the height, starting at 1, at which frame n's text fits width n3. It tests by drawing
   * with a null Graphics and grows by numberFont.lineHeight whichever font is given, so a line
   * height of 12 tries 1, 13, 25 and so on.
   */
  public static int measureText(final TextFont sprite, final int n, final int n3) {
    int n4 = 1;
    Frame font = FrameBank.frames[n];
    final int n5 = font.size() - 1;
    while (sprite.drawText(null, 0, 0, n3, n4, font.data, 0) < n5) {
      n4 += DrawUtil.numberFont.lineHeight;
    }
    return n4;
  }

  /**
   * Panel height is one textFont line per entry plus 20, plus the prompt's height and 4 more when
   * a prompt is given. menuCount records the entry count.
   */
  private void drawMenuList(final int n, final int[] array, final int n2, final int n3) {
    gameState.menuCount = array.length;
    int n6 = DrawUtil.textFont.lineHeight * array.length + 20;
    final int n7 = screenWidth - 20 - 10 - 1;
    int n8 = 0;
    if (n != -1) {
      n8 = measureText(DrawUtil.numberFont, n, n7);
      n6 = n6 + n8 + 4;
    }
    this.drawPanel(n3, n6);
    int y = n3 + 20;
    if (n != -1) {
      Frame font = FrameBank.frames[n];
      DrawUtil.numberFont.align = 1;
      DrawUtil.numberFont.drawText(this.gfx, 15, y, n7, n8, font.data, 0);
      y += 4 + n8;
    }
    DrawUtil.textFont.align = 1;
    for (int i = 0; i < array.length; ++i) {
      // The selected entry is drawn between arrow icons 8 and 9, placed 30 pixels in from each
      // side.
      if (i == n2) {
        DrawUtil.drawIcon(this.gfx, 30, y, 0, 8);
        DrawUtil.drawIcon(this.gfx, screenWidth - 10 - 20, y, 0, 9);
      }
      y = DrawUtil.textFont.drawText(this.gfx, this.halfWidth, y, array[i]);
    }
  }

  /**
   * A filled rounded panel 10 pixels in from each screen side, with a rounded outline inset a
   * further 5 pixels.
   */
  private void drawPanel(final int y, final int n) {
    this.gfx.setColor(6834208);
    this.gfx.fillRoundRect(10, y, screenWidth - 20, n, 20, 20);
    this.gfx.setColor(11042880);
    this.gfx.drawRoundRect(10 + 5, y + 5, screenWidth - 20 - 10 - 1, n - 10 - 1, 15, 15);
  }

  private void applyCamera() {
    // The background pans by the frame time except on screen 9. It is drawn at the camera offset
    // on every screen.
    if(Level.screen != 9) {
      DrawUtil.background.setPanX(this.frameMs);
    }
    DrawUtil.background.draw(this.gfx, this.cameraX, this.cameraY);
  }

  /**
   * Chooses the unit's animation row and frame from its condition and draws the character, then
   * the rotating player sprite over it. Nothing is drawn while moveLock is set.
   */
  private void drawUnitSprite() {
    if(gameState.moveLock != -1) {
      return;
    }
    final int x = gameState.x;
    final int y = gameState.y;
    int n2 = DrawUtil.fixedToPixel(x << 12);
    int n3 = DrawUtil.fixedToPixel(y << 12);
    int energy;
    // Brings the heading into 0..359; for example, -30 becomes 330.
    if((energy = gameState.heading % 360) < 0) {
      energy += 360;
    }
    final int facing = gameState.facing();
    int n4 = 0;
    // Facing -1 passes 2 as the drawFrame option. Some cases below set it back to 0.
    if(facing == -1) {
      n4 = 2;
    }
    final int animState = this.animState;
    this.frameAccumulator += this.frameMs;
    while(this.frameAccumulator > 100) {
      this.frameAccumulator -= 100;
      ++this.frameIndex;
    }
    // 1 while the attack animation runs (between 100 and 300 ticks after the attack)
    final int attacking = gameState.attackTick - gameState.attackStart < 300 && gameState.attackTick - gameState.attackStart > 100 ? 1 : 0;
    // Row 6 is used while the unit is attacking or burning. When burning without an attack, frames
    // alternate 0 and 1 every 100 ms, moving to 3 and 4 when fuel is under 819 and holding at 2
    // when it is under 1365.
    final int n5 = attacking == 0 && !gameState.burning ? 0 : 1;
    if(n5 != 0) {
      this.animState = 6;
      this.frameIndex = animTime / 100 % 2;
      if (attacking == 0) {
        if(gameState.fuel < 819) {
          this.frameIndex += 3;
        }
        else if(gameState.fuel < 1365) {
          this.frameIndex = 2;
        }
      }
      else {
        this.frameIndex = 2;
      }
    }
    else if(!gameState.halted && !gameState.stunned) {
      // States 6 and 13, and the first 2000 ms of state 2 when autoMode is 0, use row 5. A speed
      // over 300 uses row 2, state 4 uses row 4, and any other case idles.
      if(BattleScene.battleState() == 6 || BattleScene.battleState() == 13) {
        this.animState = 5;
      }
      else if(LevelObjects.autoMode != 0 || gameState.elapsedTicks() >= 2000 || (BattleScene.battleState() != 2)) {
        if(LevelObjects.autoMode == 0 && gameState.speed() > 300) {
          this.animState = 2;
        }
        else if(BattleScene.battleState() == 4) {
          this.animState = 4;
          this.frameIndex = animTime / 200;
        }
        else {
          // Row 1 cycles eight frames every 100 ms, run in reverse when facing -1. Row 0 takes its
          // frame from the heading in 60-degree steps, 0 to 5.
          if(this.animState == 1) {
            this.frameIndex = animTime / 100 % 8;
            if (facing == -1) {
              if(gameState.character == 2) { 
                n4 = 0; 
              }
              this.frameIndex = 8 - this.frameIndex;
            }
          }
          else {
            this.frameIndex = energy / 60;
          }
          // The row changes between 1 (energy over 60) and 0 (energy under 30) only when
          // frameIndex is a multiple of 8, so a loop finishes first. Any other row falls back to
          // 0.
          if(gameState.energy() > 60 && this.frameIndex % 8 == 0) { 
            this.animState = 1; 
          }
          else if(gameState.energy() < 30 && this.frameIndex % 8 == 0) { 
            this.animState = 0; 
          }
          else if(this.animState != 1 && this.animState != 0) { 
            this.animState = 0; 
          }
        }
      }
      else {
        this.animState = 5;
      }
    }
    else {
      this.animState = 3;
      this.frameIndex = animTime / 200;
      n4 = 0;
    }
    // Compared with the row at entry, so a change of row restarts at frame 0.
    if(animState != this.animState) { 
      this.frameIndex = 0; 
    }
    // abs keeps the column in 0..7 even when frameIndex is negative.
    final int n6 = Math.abs(this.frameIndex % 8) + this.animState * 8;
    // Character 2, idle and facing -1, is drawn 2 pixels further left.
    if(gameState.character == 2 && this.animState == 0 && facing == -1) {
      this.characterSprite.drawFrame(this.gfx, n2 - 2, n3, n6, n4);
    }
    else {
      this.characterSprite.drawFrame(this.gfx, n2, n3, n6, n4);
    }
    // While attacking or burning, two 34-by-17 regions from x 136 of the player image are centered
    // 17 pixels left and right of the unit and 17 pixels above it, in place of the rotating frame.
    if(n5 != 0) {
      final Image image = this.playerSprite.image;
      this.gfx.drawRegion(image, 136, 0, 34, 17, 0, n2 - 17, n3 - 17, 3);
      this.gfx.drawRegion(image, 136, 0, 34, 17, 0, n2 + 17, n3 - 17, 3);
    }
    else {
      // Rotation frame from heading in 23-degree steps: 0 degrees gives 16, 180 gives 9 and 359
      // gives 1.
      final int n7 = 16 - energy / 23;
      this.playerSprite.drawFrame(this.gfx, n2, n3, n7);
    }
  }

  // draws a dotted line from (n, n2) to (n3, n4), one dot per 10 pixels of length
  private void drawDots(final int n, final int n2, final int n3, final int n4, final int length, final int frame, final boolean highlighted, final int sag) {
    int count;
    // Step count is length / 10 rounded up, plus one so both ends get a dot. A length of 25 gives
    // 3 steps and 4 dots.
    if ((count = length / 10) * 10 < length) {
      ++count;
    }
    if (count <= 0) {
      return;
    }
    // Steps are in 12-bit fixed point, so short or steep lines still place dots evenly.
    final int stepX = (n3 - n << 12) / count;
    final int stepY = (n4 - n2 << 12) / count;
    ++count;
    int px = n << 12;
    int py = n2 << 12;
    // Dots use frame when highlighted and frame + 7 otherwise.
    final int dotFrame = highlighted ? frame : frame + 7;
    for (int i = 0; i < count; ++i) {
      this.cursorSprite.drawFrame(this.gfx, px >> 12, py >> 12, dotFrame);
      px += stepX;
      py += stepY;
      // A positive sag feeds py through mulFixed with sag + 4096 after every dot, so the change
      // compounds along the line.
      if (sag > 0) {
        py = MathUtil.mulFixed(py, sag + 4096);
      }
    }
  }

  private static boolean hasFlag(final int n, final int n2) {
    // True when n and mask n2 share a bit, as long as the combined value is positive.
    if((n & n2) > 0) {
      return true;
    }
    return false;
  }

  /**
   * Starts at the first type-1 object, or index 0 if there is none, and follows nextOnPath into
   * the 16 slots. Once -1 is reached, every later slot holds -1.
   */
  public final void refreshPath() {
    int b = 0;
    final int[] pathRoute = Level.pathRoute();
    for(int i = 0; i < pathRoute.length; ++i) {
      if(pathRoute[i] == 1) {
        b = i;
        break;
      }
    }
    int n = b;
    for(int j = 0; j < this.pathBuffer.length; ++j) {
      this.pathBuffer[j] = n;
      if(n != -1) {
        n = gameState.nextOnPath(n);
      }
    }
  }

  /**
   * Draws connectors between linked path objects before the objects themselves, so the objects
   * appear on top.
   */
  private void drawConnections() {
    int n = 0;
    int n2 = 0;
    final int[] pathRoute = Level.pathRoute();
    final Point[] pathPoints = Level.pathPoints();
    for(int i = 0; i < pathRoute.length; ++i) {
      final int n3 = DrawUtil.fixedToPixel(pathPoints[i].x);
      final int n4 = DrawUtil.fixedToPixel(pathPoints[i].y);
      final int[] pathParams = Level.pathParams(i);
      switch(pathRoute[i]) {
      case 2: {
        final int n5 = pathParams[2];
        // A type-2 object with flag 8 pairs with the next later type-2 object whose params[2] >> 8
        // matches. The pair gets two parallel connectors 20 pixels apart, and the flag 128 test is
        // then skipped.
        if(hasFlag(n5, 8)) {
          final int n6 = pathParams[2] >> 8;
          for(int j = i + 1; j < pathRoute.length; ++j) {
            if(j != i && pathRoute[j] == 2) {
              final int[] pathParams2 = Level.pathParams(j);
              if(pathParams2[2] >> 8 == n6) {
                n = DrawUtil.fixedToPixel(pathPoints[j].x);
                n2 = DrawUtil.fixedToPixel(pathPoints[j].y);
                DrawUtil.drawConnector(this.gfx, n3 - 10, n4, n - 10, n2, 12632256, 8421504);
                DrawUtil.drawConnector(this.gfx, n3 + 10, n4, n + 10, n2, 12632256, 8421504);
                break;
              }
            }
          }
          break;
        }
        // With flag 128, a type-2 object joins its nextOnPath successor, and nothing is drawn when
        // there is none (-1).
        if(hasFlag(n5, 128)) {
          final int nextOnPath = gameState.nextOnPath(i);
          if(nextOnPath == -1) {
            break;
          }
          n = DrawUtil.fixedToPixel(pathPoints[nextOnPath].x);
          n2 = DrawUtil.fixedToPixel(pathPoints[nextOnPath].y);
          DrawUtil.drawConnector(this.gfx, n3, n4, n, n2, 12632256, 8421504);
          break;
        }
        break;
      }
      case 5: {
        boolean b4 = true;
        // A type-5 object gets a connector only if it is not on the chain refreshPath stored in
        // pathBuffer.
        for(int k = 0; k < this.pathBuffer.length; ++k) {
          if(this.pathBuffer[k] == i) {
            b4 = false;
            break;
          }
        }
        if(b4) {
          final int nextOnPath2 = gameState.nextOnPath(i);
          if(nextOnPath2 == -1) {
            break;
          }
          n = DrawUtil.fixedToPixel(pathPoints[nextOnPath2].x);
          n2 = DrawUtil.fixedToPixel(pathPoints[nextOnPath2].y);
          DrawUtil.drawConnector(this.gfx, n3, n4, n, n2, 12632256, 8421504);
          break;
        }
        break;
      }
      }
    }
  }

  /**
   * Culls objects using camera-relative positions and a 50-pixel margin. Types 3, 4, 6, 11, 12 and
   * 15 are tested on both axes, 16 and 18 only vertically, and any other type is always visible.
   */
  private boolean isVisible(final int n, final int n2, final int n3, final int n4) {
    final int n5 = n - this.cameraX;
    final int n6 = n2 - this.cameraY;
    boolean b = true;
    switch (n3) {
      case 3:
      case 4:
      case 6:
      case 11:
      case 12:
      case 15: {
        if(n5 < -50 || n6 < -50 || n5 > screenWidth + 50 || n6 > screenHeight + 50) {
          b = false;
        }
        break;
      }
      // Type 16 records its position for drawCursor and then falls through to the vertical test of
      // type 18.
      case 16: {
        this.targetX = n;
        this.targetY = n2;
      }
      case 18: {
        if(n6 < -50 || n6 > screenHeight + 50) {
          b = false;
        }
        break;
      }
      case 2: {
        final int[] pathParams2;
        final int flag;
        // A type-2 object is culled vertically only when params[4] and its hidden entry are both
        // 0; otherwise it is always drawn.
        if((flag = (pathParams2 = Level.pathParams(n4))[4]) == 0 && gameState.hidden[n4] == 0 && (n6 < -50 || n6 > screenHeight + 50)) {
          b = false;
          break;
        }
        break;
      }
    }
    return b;
  }

  /**
   * Sets minX, maxX and maxY from the smallest and largest x and the largest y of all type-7
   * points. It needs at least one type-7 object, since index 0 of the collected arrays is read;
   * with none, an ArrayIndexOutOfBoundsException is thrown.
   */
  public static void computeBounds(final int[] array, final Point[] array2) {
    int b = 0;
    for(int i = 0; i < array.length; ++i) {
      if(array[i] == 7) {
        ++b;
      }
    }
    final int[] array3 = new int[b];
    final int[] array4 = new int[b];
    int b2 = 0;
    for(int n2 = 0; n2 < array.length; ++n2) {
      if(array[n2] == 7) {
        array3[b2] = array2[n2].x;
        array4[b2++] = array2[n2].y;
      }
    }
    int n4 = array3[0];
    for(int k = 0; k < array3.length; ++k) {
      if(array3[k] > n4) {
        n4 = array3[k];
      }
    }
    int n5 = array3[0];
    for(int l = 0; l < array3.length; ++l) {
      if(array3[l] < n5) {
        n5 = array3[l];
      }
    }
    int n6 = array4[0];
    for(int n7 = 0; n7 < array4.length; ++n7) {
      if(array4[n7] > n6) {
        n6 = array4[n7];
      }
    }
    minX = DrawUtil.fixedToPixel(n5);
    maxX = DrawUtil.fixedToPixel(n4);
    maxY = DrawUtil.fixedToPixel(n6);
  }

  private void drawEntities() {
    final int[] pathRoute = Level.pathRoute();
    final Point[] pathPoints = Level.pathPoints();
    // A shared bob offset from gameState.time, so the floating objects of types 3, 4 and 21 rise
    // and fall together.
    final int px = DrawUtil.toScreen(DrawUtil.oscillate(0, 5, 20, gameState.time));
    int l = 0;
    int n2 = 0;
    for(int i = 0; i < pathRoute.length; ++i) {
      boolean b;
      // Objects flagged not visible skip the position and cull test, and their stale l and n2 are
      // never used.
      if(b = Level.pathVisible()[i]) {
        l = DrawUtil.fixedToPixel(pathPoints[i].x);
        n2 = DrawUtil.fixedToPixel(pathPoints[i].y);
        b = this.isVisible(l, n2, pathRoute[i], i);
      }
      if(b) {
        final int[] pathParams = Level.pathParams(i);
        switch(pathRoute[i]) {
          case 2: {
            this.drawPath(i, l, n2, pathParams);
            break;
          }
          case 6: {
            // Repair and supply points show frame 1 while the unit stands on them below speed 300
            // and has no other target unit.
            if(i == gameState.platform && (gameState.targetUnit == -1 || gameState.targetUnit == gameState.platform) && gameState.speed() < 300) {
              this.repairSprite.drawFrame(this.gfx, l, n2, 1);
              break;
            }
            this.repairSprite.drawFrame(this.gfx, l, n2, 0);
            break;
          }
          case 11: {
            if(i == gameState.platform && (gameState.targetUnit == -1 || gameState.targetUnit == gameState.platform) && gameState.speed() < 300) {
              this.supplySprite.drawFrame(this.gfx, l, n2, 1);
              break;
            }
            this.supplySprite.drawFrame(this.gfx, l, n2, 0);
            break;
          }
          case 21: {
            final int n3 = screenWidth - 100;
            // Type 21 draws level text 251 + params[2] in a box screenWidth - 100 wide, centered
            // on the object.
            final Frame frame2 = FrameBank.frames[251 + pathParams[2]];
            DrawUtil.textFont.drawText(this.gfx, l - n3 / 2, n2 + px, n3, 100, frame2.data, 0);
            break;
          }
          case 12: {
            this.drawTurretFrame(l, n2, pathParams);
            break;
          }
          case 16: {
            this.drawSegments(i, pathParams);
            break;
          }
          case 4: {
            this.tankSprite.drawFrame(this.gfx, l, n2 + px, this.animTime / 200);
            break;
          }
          case 20: {
            this.drawLink(i);
            break;
          }
          case 19: {
            this.drawWaypoint(i, l, n2);
            break;
          }
          case 3: {
            this.markerSprite.drawFrame(this.gfx, l, n2 + px, this.animTime / 200);
            break;
          }
          case 15: {
            this.fireSprite.drawFrame(this.gfx, l, n2, this.animTime / 200);
            break;
          }
          case 18: {
            this.drawMarker(i, pathParams);
            break;
          }
        }
      }
    }
  }

  /**
   * Joins the object's two LevelObjects points with a connector, only when the object has a
   * successor and both points exist.
   */
  private void drawLink(final int n) {
    final int nextOnPath;
    if ((nextOnPath = gameState.nextOnPath(n)) != -1) {
      final int indexFor = LevelObjects.indexFor(n);
      final Point from = LevelObjects.points[indexFor];
      final Point to = LevelObjects.points[indexFor + 1];
      if (from != null && to != null) {
        final int fromX = DrawUtil.fixedToPixel(from.x);
        final int fromY = DrawUtil.fixedToPixel(from.y);
        final int toX = DrawUtil.fixedToPixel(to.x);
        final int toY = DrawUtil.fixedToPixel(to.y);
        DrawUtil.drawConnector(this.gfx, fromX, fromY, toX, toY, 11184810, 5263440);
      }
    }
  }

  private void drawWaypoint(final int n, final int n2, final int n3) {
    int b = 0;
    // On the unit's platform the flag rises 7 - speed / 50 pixels above its base. Speed 100 gives
    // 5, and 350 or more gives 0.
    if(n == gameState.platform && (gameState.targetUnit == -1 || gameState.targetUnit == gameState.platform) && (b = 7 - gameState.speed() / 50) < 0) {
      b = 0;
    }
    this.flagSprite.drawFrame(this.gfx, n2, n3 + 5, 1);
    this.flagSprite.drawFrame(this.gfx, n2, n3 - b, 0);
  }

  private void drawTurretFrame(final int n, final int n2, final int[] array) {
    int b = 0;
    // params[1] values 1, 2 and 3 select drawFrame options 3, 5 and 6; other values select 0.
    // params[0] is the frame.
    switch (array[1]) {
      case 1: {
        b = 3;
        break;
      }
      case 2: {
        b = 5;
        break;
      }
      case 3: {
        b = 6;
        break;
      }
    }
    this.turretSprite.drawFrame(this.gfx, n, n2, array[0], b);
  }

  /**
   * Tiles a moving track from the object's first point to the x of its second. The direction comes
   * from the sign of params[0], and the phase steps through 0..2 every 100 ms.
   */
  private void drawMarker(final int n, final int[] array) {
    final int indexFor = LevelObjects.indexFor(n);
    final int fixedToPixel = DrawUtil.fixedToPixel(LevelObjects.points[indexFor].x);
    final int fixedToPixel2 = DrawUtil.fixedToPixel(LevelObjects.points[indexFor].y);
    final int fixedToPixel3 = DrawUtil.fixedToPixel(LevelObjects.points[indexFor + 1].x);
    final int animTime = this.animTime;
    int n2;
    if(array[0] > 0) {
      n2 = 1;
    }
    else {
      n2 = -1;
    }
    // Example: animTime 250 with a positive direction gives -2 % 3 = -2, corrected to 1. That
    // makes the start cap frame 1, the middle frame 4 and the end cap frame 7.
    int n3 = -(animTime * n2 / 100) % 3;
    if(n3 < 0) {
      n3 += 3;
    }
    final int n6 = 2 - n3;
    final int n7 = 6 + n6;
    final int width = this.trackSprite.width(n7);
    int n8 = fixedToPixel;
    this.trackSprite.drawFrame(this.gfx, n8, fixedToPixel2, n6);
    n8 += this.trackSprite.width(n6);
    final int n9 = n6 % 3 + 3;
    final int width2 = this.trackSprite.width(n9);
    // Middle tiles stop once the end cap's width would no longer fit before the end x.
    while(n8 < fixedToPixel3 - width) {
      this.trackSprite.drawFrame(this.gfx, n8, fixedToPixel2, n9);
      n8 += width2;
    }
    this.trackSprite.drawFrame(this.gfx, n8, fixedToPixel2, n7);
  }

  /**
   * Lays six strips end to end from the integer part of the object's x, 4 pixels below its y.
   * Their widths are params[0], params[1], params[2] / 2 twice, params[3] and params[4]. Strips 2,
   * 1, 0 are drawn first, then 3, 4, 5.
   */
  private void drawSegments(final int n, final int[] array) {
    final int indexFor = LevelObjects.indexFor(n);
    final int n2 = DrawUtil.fixedToPixel(LevelObjects.points[indexFor].y) + 4;
    final int n3 = array[0];
    final int n4 = array[1];
    final int n5 = array[2] >> 1;
    final int n6 = n5;
    final int n7 = array[3];
    final int n8 = array[4];
    final int n9 = LevelObjects.points[indexFor].x >> 12;
    final int n10 = n9 + n3;
    final int n11 = n9 + n3 + n4;
    final int n12 = n9 + n3 + n4 + n5;
    final int n13 = n9 + n3 + n4 + n5 + n6;
    final int n14 = n9 + n3 + n4 + n5 + n6 + n7;
    this.drawStrip(n11, n2, n5, 2);
    this.drawStrip(n10, n2, n4, 1);
    this.drawStrip(n9, n2, n3, 0);
    this.drawStrip(n12, n2, n6, 3);
    this.drawStrip(n13, n2, n7, 4);
    this.drawStrip(n14, n2, n8, 5);
  }

  /**
   * Draws one dotted segment between each pair of consecutive LevelObjects points for this object.
   * The style and highlight come from the first segment, and the selection image is drawn at the
   * anchor when there is no sag.
   */
  private void drawPath(final int n, final int n2, final int n3, final int[] array) {
    int n4 = -1;
    final int n5 = array[2];
    boolean highlighted = false;
    int n9 = LevelObjects.indexFor(n);
    final int spriteCount = Level.spriteCount(n);
    int n11 = 0;
    // Flag 64 objects start to sag 1000 ms after unlocking, growing 1 per 4 ms; for example, 2000
    // ms after unlocking gives 250.
    if(LevelObjects.hasFlag(n5, 64) && LevelObjects.unlockTimes[n] != 0 && gameState.time - LevelObjects.unlockTimes[n] > 1000) {
      n11 = (gameState.time - LevelObjects.unlockTimes[n] - 1000) / 4;
    }
    for (int i = 0; i < spriteCount; ++i) {
      // The style follows the first matching flag in priority order 8, 64, 1, 16, 2, 128, with 2
      // as the default.
      if (n4 == -1) {
        n4 = 2;
        if (hasFlag(n5, 8)) {
          n4 = 6;
        }
        else if (hasFlag(n5, 64)) {
          n4 = 5;
        }
        else if(hasFlag(n5, 1)) {
          n4 = 0;
        }
        else if(hasFlag(n5, 16)) {
          n4 = 3;
        }
        else if(hasFlag(n5, 2)) {
          n4 = 4;
        }
        else if(hasFlag(n5, 128)) {
          n4 = 1;
        }
        highlighted = n == gameState.activePath;
      }
      // The first segment's length is doubled unless the object has exactly two segments.
      this.drawDots(DrawUtil.fixedToPixel(LevelObjects.points[n9].x), DrawUtil.fixedToPixel(LevelObjects.points[n9].y), DrawUtil.fixedToPixel(LevelObjects.points[n9 + 1].x), DrawUtil.fixedToPixel(LevelObjects.points[n9 + 1].y), DrawUtil.fixedToPixel((Level.spriteAt(n, i) << 12) * ((i == 0 && spriteCount != 2) ? 2 : 1)), n4, highlighted, n11);
      ++n9;
    }
    if (n4 != -1 && n11 == 0) {
      this.gfx.drawImage(this.selectionImage, n2, n3 + 4, 3);
    }
  }

  /**
   * Draws a strip in 16-pixel tiles, at least 2, and stops once tiles leave the camera view by 8
   * pixels.
   */
  private void drawStrip(final int n, final int n2, final int n3, final int n4) {
    final int toScreen = DrawUtil.toScreen(n);
    final int toScreen2;
    int n5 = (toScreen2 = DrawUtil.toScreen(n3)) / 16;
    if (n5 < 2) {
      n5 = 2;
    }
    // Kinds 3 to 5 run left to right with option 2, using frame rows 6, 3 and 0. They draw one
    // extra tile, or two for kind 5, and the first tile is +2, middle tiles +1 and the last +0.
    if (n4 > 2) {
      int n6 = n5 + 1;
      if (n4 == 5) {
        ++n6;
      }
      final int n7 = 3 - n4 + 2;
      for (int n8 = 0; n8 < n6; ++n8) {
        int n9;
        if ((n9 = toScreen + 16 * n8) > screenWidth + this.cameraX + 8) {
          return;
        }
        int n10 = n7 * 3;
        if (n8 == 0) {
          n10 += 2;
        }
        else if (n8 != n6 - 1) {
          ++n10;
        }
        this.stripSprite.drawFrame(this.gfx, n9, n2, n10, 2);
      }
    }
    else {
      // Kinds 0 to 2 run right to left from tile n5 to 0, or to -1 for kind 0, using row n4 * 3.
      // The rightmost tile is +2, middle tiles +1 and the last +0.
      int n11 = 0;
      if(n4 == 0) {
        --n11;
      }
      for (int n12 = n5; n12 >= n11; --n12) {
        int n9;
        if ((n9 = toScreen + 16 * n12) < this.cameraX - 8) {
          return;
        }
        int n10 = n4 * 3;
        if (n12 == n5) {
          n10 += 2;
        }
        else if (n12 != n11) {
          ++n10;
        }
        this.stripSprite.drawFrame(this.gfx, n9, n2, n10, 0);
      }
    }
  }

  public final void onSelectUnit() {
    // Adds two effect-0 sprites 20 pixels to each side of the unit and 30 above it.
    super.spriteLayer.add(gameState.x - 20, gameState.y - 30, 0);
    super.spriteLayer.add(gameState.x + 20, gameState.y - 30, 0);
  }

  public final void onCancel() {
    super.spriteLayer.add(gameState.x - 20, gameState.y - 20, 4);
  }

  public final void onMenuClick() {
    final int n = gameState.x - 17;
    final int n2 = gameState.y - 17;
    // A still-active select effect is moved to the new spot rather than duplicated; otherwise a
    // new one is added and its slot kept.
    if(this.selectCmdId != -1 && super.spriteLayer.active[this.selectCmdId]) { 
      if(this.selectCmdId != -1) { 
        super.spriteLayer.move(this.selectCmdId, n, n2); 
      } 
    }
    else { 
      this.selectCmdId = super.spriteLayer.add(n, n2, 1); 
    }
  }

  public final void setCursor(final int n, final int n2) {
    super.spriteLayer.add(n, n2, 2);
  }

  public final void setTargetPosition(int n, int n2) {
    // Centers effect 5 on the point using that effect's size from Effects.sizes.
    final int n3 = n - (Effects.sizes[5][0] >> 1);
    final int n4 = n2 - (Effects.sizes[5][1] >> 1);
    super.spriteLayer.add(n3, n4, 5);
  }

  public final void onSelectHelp() {
    // Adds the help effect 17 pixels below the unit only if none is active.
    if(this.moveCmdId == -1 || !super.spriteLayer.active[this.moveCmdId]) { 
      this.moveCmdId = super.spriteLayer.add(gameState.x, gameState.y + 17, 3); 
    }
  }

  /**
   * Draws keys 1 to 9 at the buttonX/buttonY grid, shifted down by hudOffsetY. The 20-by-20
   * background is filled only when the grid is shifted, while the outline is 15 pixels high.
   */
  private static void drawGrid(final Graphics graphics) {
    graphics.setColor(0);
    for(byte b = 1; b <= 11; ++b) {
      if(b < 10) {
        if(hudOffsetY != 0) {
          graphics.setColor(6768415);
          graphics.fillRect(LevelView.buttonX[b] - 5, LevelView.buttonY[b] - 4 + hudOffsetY, 20, 20);
        }
        textFont.drawText(graphics, LevelView.buttonX[b] + 2, LevelView.buttonY[b] + 2 + hudOffsetY, b, 0);
        graphics.drawRect(LevelView.buttonX[b] - 5, LevelView.buttonY[b] - 4 + hudOffsetY, 20, 15);
      }
    }
  }
}
