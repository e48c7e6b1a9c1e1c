/*
 * Runs a set of menus, each one a row of an int table: entry 0 is the row's own code, entry 2 a
 * header text, entries 3 and 5 extra texts, entry 8 an item count and entry 9 a paint style, and
 * from entry 11 each item takes three ints, an icon code and the code it leads to. handleAction
 * turns a confirmed code into a move to another row, a setting change, a stored score or a
 * canvas.startLevel call. handleInput runs each frame to move the selection, and returns false
 * when it moved it or ran the paged reader. paintWidgets and paintContent then draw the current
 * row by style: a rotating item carousel, a paged text reader, name entry, level details, or score
 * and stats tables. Rows must be changed through setAction, so that the selection resets and
 * rowSlots is rebuilt for the new row.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

    /**
     * Canvas used for sound, saving, score tables and level starts.
     */
    private GameCanvas canvas;

    /**
     * Set by handleInput for every style but -8, and set or cleared by paintWidgets. While it is
     * false, paintWidgets skips the row's entry-3 text, which happens while the paged reader
     * (style -8) is shown.
     */
    public boolean dirty = true;

    static {
        int[] is = {3182808, 6340752, 16293936, 15757376, 14698616, 11026528};
        int[] stackDepthArr = {20, 110};
        int[] widths = {115, 115};
        int[] levelIdArr = {0, 1};
        int[] vibrateKeys = {9751292, 0, 16777215, 16711680};
    }

    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }


    /**
     * Must run before painting, because drawItem, drawHeader and paintWidgets use the sprites and
     * images made here. titleText gets two frames, drawn as 1 for the selected item and 0 for the
     * others; valueText gets four, one per item of style -5 rows. Setting lastInputTick restarts
     * the carousel's opening radius from zero.
     */
    public final void initAssets() {
        sprites = new TextFont[2];
        sprites[0] = DrawUtil.baseSprite;
        sprites[1] = DrawUtil.altSprite;

        lastInputTick = GameCanvas.tickTime;
        titleText = new Sprite();
        titleText.setImage(BaseCanvas.loader.loadImage(16528424647305L), 2);
        valueText = new Sprite();
        valueText.setImage(BaseCanvas.loader.loadImage(171236559036128L), 4);
        labelText = BaseCanvas.loader.loadSprite(121974194196205L);
        bannerImage = BaseCanvas.loader.loadImage(107967739647557L);
        arrowImage = BaseCanvas.loader.loadImage(113021393952350L);
        Level.loadLevel();
    }

    /**
     * Dispatches a confirmed item code against the code of the row being shown (curAction). A code
     * either opens a row through setAction, changes a setting, or calls into the canvas. Several
     * codes act differently by origin: choosing a submenu's code from elsewhere opens it, and
     * choosing it again inside applies it.
     */
    public final void handleAction(final int action) {
        final int[] curMenu = currentRow();
        final int curAction = curMenu[0];
        final int paintType = curMenu[9];
        // Style -5 rows give each item its own sound, selected + 1, except for the codes -28, -37,
        // -20 and -22. All other choices play sound 5, except code -23 chosen while row -23 is
        // already shown, which plays nothing.
        if (paintType == -5 && action != -28 && action != -37 && action != -20 && action != -22) {
            canvas.playSound(selected + 1);
        } else if (action != -23 || curAction != -23) {
            canvas.playSound(5);
        }
        // Cleared on every action and set again only by code -21, so it marks that the -21 reader
        // is open.
        pageMode = 0;
        switch (action) {
            case -40:
            case -31:
            case -9:
                // Outside rows -36 and -5 these codes open a pick chain. From those two rows they
                // step into the chain's next row and show the pick already stored at stackTop.
                if (curAction != -36 && curAction != -5) {
                    // The chosen item decides how many picks the chain collects: item 0 asks for
                    // one value, item 3 for four. The buffer is reallocated, so earlier picks are
                    // discarded, and the chain starts again at its first pick.
                    stackDepth = selected + 1;
                    stackBuffer = new int[stackDepth];
                    stackTop = 0;
                    setAction(action);
                    rowIndex = 0;
                    colIndex = 0;
                    return;
                }
                setAction(action);
                selected = stackBuffer[stackTop];
                return;
            case -38:
                // Choosing this code from inside row -38 resets defaults and saves before
                // returning to the options row; from anywhere else it only opens that row.
                if (curAction == -38) {
                    canvas.initDefaults();
                    canvas.saveProgress();
                    backToOptions();
                    return;
                }
                setAction(action);
                return;
            case -37:
            case -22:
            case -20:
                // While BaseCanvas.restricted is set, these codes do nothing beyond the sound
                // already played.
                if (!BaseCanvas.restricted) {
                    if (curAction != -40 && curAction != -9 && curAction != -31) {
                        // Outside the pick rows, -22 opens its row only when the canvas has no
                        // unfinished game; when there is one, nothing happens.
                        if (action == -22 && !canvas.hasUnfinished()) {
                            setAction(action);
                            return;
                        }
                        if (action != -22) {
                            setAction(action);
                            return;
                        }
                        break;
                    }
                    // Inside a pick row, back pops one step and shows the earlier pick. Popping
                    // past the first pick leaves the chain for the back row, with stackTop and
                    // selected reset to 0.
                    stackTop--;
                    if (stackTop < 0) {
                        setAction(action);
                        stackTop = 0;
                        selected = 0;
                        return;
                    }
                    lastInputTick = GameCanvas.tickTime;
                    selected = stackBuffer[stackTop];
                    return;
                }
                break;
            case -36:
            case -15:
            case -5:
                // The pick is stored unless row -1 is showing; from row -1, stackTop still
                // advances and that entry keeps its old value.
                if (curAction != -1) {
                    stackBuffer[stackTop] = selected;
                }
                stackTop++;
                // Once all stackDepth picks are in, code -15 sets stackTop back to 0 and starts a
                // level in mode 4 from the first pick. Other codes open their row with stackTop
                // back on the last pick, and show that pick again only if the row is the one
                // already shown. Example: with stackDepth 2, the second pick brings stackTop to 2
                // and reaches this branch.
                if (stackTop == stackDepth) {
                    if (action != -15) {
                        setAction(action);
                        stackTop--;
                        if (curAction == action) {
                            selected = stackBuffer[stackTop];
                            return;
                        }
                        selected = 0;
                        return;
                    }
                    stackTop = 0;
                    canvas.startLevel(0, stackBuffer[0], 4);
                }
                // Reached both while picks remain and after a -15 start. The move counts as fresh,
                // and the next pick begins at item 0.
                lastInputTick = GameCanvas.tickTime;
                selected = 0;
                return;
            case -34:
                canvas.exitGame();
                return;
            case -33:
            case -1:
                // From row -13 this returns to the level list and reselects the level held in
                // colIndex, found by indexOfCode within segment rowIndex.
                if (curAction == -13) {
                    setAction(action);
                    selected = indexOfCode(colIndex, rowIndex);
                    return;
                }
                // Otherwise the selected item becomes the segment index. The list opens, with a
                // backdrop built for that segment, only when canvas.canAdvance is false for it.
                rowIndex = selected;
                if (!canvas.canAdvance(rowIndex)) {
                    DrawUtil.createBackdrop(screenWidth, screenHeight, rowIndex, false);
                    setAction(action);
                    return;
                }
                break;
            case -30:
                // Deletes the last name character. The current slot is zeroed before stepping
                // back, and at 0 the length stays 0.
                inputBuffer[inputLength] = 0;
                inputLength--;
                if (inputLength < 0) {
                    inputLength = 0;
                    return;
                }
                break;
            case -29:
                // With restricted set, choosing from row -25 opens the next row only for item 0,
                // kept in selectedPage; from other rows it opens directly.
                if (BaseCanvas.restricted) {
                    if (curAction == -25) {
                        if (selected <= 0) {
                            selectedPage = selected;
                            setAction(action);
                        }
                        return;
                    }
                    setAction(action);
                    return;
                }
                if (curAction == -25) {
                    selectedPage = selected;
                }
                setAction(action);
                return;
            case -27:
                // Re-dispatches the second value of the selected item's triple. Example: in a row
                // whose item 0 triple is {27, -28, 0}, selecting item 0 runs handleAction(-28).
                handleAction(rowValue(1));
                return;
            case -26:
                // Confirms one name character. Entry ends on the sixth character or on the end
                // marker 37. The length is pinned at 5, so index 6 of the seven-byte buffer stays
                // 0. The score is then stored under that name, the selection moves to the played
                // mode, and progress is saved.
                inputLength++;
                if (inputLength < 6 && selected != 37) {
                    break;
                }
                inputLength = 5;
                setAction(-23);
                canvas.addHighScore(Level.gameMode, Level.score, inputBuffer);
                selected = Level.gameMode;
                canvas.saveProgress();
                return;
            case -21:
                // Opens the paged reader over frames 226 to 240. Pages step by two, and the text
                // comes from frames[pageIndex + 1]. pageMode 1 tells this reader apart from the
                // one opened by code -4.
                pageStart = 226;
                pageLimit = 240;
                pageIndex = pageStart;
                resetPages();
                setAction(action);
                pageMode = 1;
                return;
            case -19:
                // Starts a level in mode 2 when canAdvance is false for the chosen item, passing
                // along the chain's first pick. Item 3 uses altSlotCodes[0] and sets
                // specialChosen; other items use the segment's first level.
                rowIndex = selected;
                if (!canvas.canAdvance(selected)) {
                    int levelId = GameCanvas.findSegmentStart(rowIndex);
                    if (selected == 3) {
                        levelId = altSlotCodes[0];
                        specialChosen = true;
                    }
                    selected = 0;
                    canvas.startLevel(levelId, stackBuffer[0], 2);
                    return;
                }
                break;
            case -17:
                // Cancel from a settings submenu restores the value saved when the submenu opened,
                // undoing the live previews applyAction made while browsing. Sound is paused if it
                // is now off and stopped otherwise; the volume row does both.
                if (curAction == -7) {
                    GameCanvas.soundOn = savedSound;
                    if (!GameCanvas.soundOn) {
                        canvas.pauseSound();
                    } else {
                        canvas.stopSound();
                    }
                } else if (curAction == -14) {
                    GameCanvas.vibrateOn = savedVibrate;
                } else if (curAction == -2) {
                    canvas.setVolume(savedOption);
                    canvas.pauseSound();
                    canvas.stopSound();
                }
                backToOptions();
                return;
            case -14:
                // Codes -14, -7 and -2 follow one pattern. Chosen from elsewhere, the code opens
                // its submenu, saves the current value for -17 to restore, and preselects it (item
                // 0 for on, 1 for off). Chosen again inside the submenu, it applies the selection
                // and returns to row -3.
                if (curAction == -14) {
                    GameCanvas.vibrateOn = selected == 0;
                    canvas.vibrate(500);
                    backToOptions();
                    return;
                }
                setAction(action);
                savedVibrate = GameCanvas.vibrateOn;
                selected = GameCanvas.vibrateOn ? 0 : 1;
                return;
            case -13:
                selected = 0;
                // Confirmation from row -13 starts the level in colIndex in mode 1, with the page
                // chosen earlier.
                canvas.startLevel(colIndex, selectedPage, 1);
                return;
            case -11:
                // Only item 1 of row -11 leaves through the midlet to BaseCanvas.exitUrl; other
                // choices just open the row.
                if (curAction == -11 && selected == 1) {
                    canvas.midlet.exitToURL(BaseCanvas.exitUrl);
                    return;
                }
                setAction(action);
                return;
            case -10:
                try {
                    // Resets the score, then maps the item to a level: slotCodes[selected] plus
                    // the first level of segment rowIndex. Example: item 10 gives slot 5, so in a
                    // segment starting at 15, colIndex becomes 20.
                    Level.score = 0;
                    final int slot = slotFor(selected, false);
                    colIndex = GameCanvas.findSegmentStart(rowIndex) + slot;
                    // With restricted set, slots 3 and up do nothing. A completed level chosen
                    // outside row -1 goes to confirmation row -13. Otherwise a playable level
                    // starts: in mode 3 with the chain's first pick when chosen from row -1, and
                    // in mode 0 with selectedPage elsewhere.
                    final boolean blocked = BaseCanvas.restricted && slot >= 3;
                    if (!blocked) {
                        if (canvas.isCompleted(colIndex) && !blocked && curAction != -1) {
                            setAction(-13);
                        } else if (isPlayable(slot, colIndex)) {
                            selected = 0;
                            if (curAction == -1) {
                                canvas.startLevel(colIndex, stackBuffer[0], 3);
                            } else {
                                canvas.startLevel(colIndex, selectedPage, 0);
                            }
                        }
                    }
                    return;
                } catch (final Throwable e) {
                    e.printStackTrace();
                    return;
                }
            case -7:
                if (curAction == -7) {
                    // soundPending holds the state from before this confirm, so the sound is
                    // stopped only when it has just been turned on; turning it off pauses it.
                    soundPending = GameCanvas.soundOn;
                    canvas.setSoundOn(selected == 0);
                    canvas.saveProgress();
                    if (!GameCanvas.soundOn) {
                        canvas.pauseSound();
                    } else if (GameCanvas.soundOn != soundPending) {
                        canvas.stopSound();
                    }
                    backToOptions();
                    return;
                }
                setAction(action);
                savedSound = GameCanvas.soundOn;
                selected = GameCanvas.soundOn ? 0 : 1;
                return;
            case -4:
                pageStart = 222;
                pageLimit = 223;
                pageIndex = pageStart;
                resetPages();
                setAction(action);
                return;
            case -2:
                if (curAction == -2) {
                    canvas.setVolume(selected);
                    canvas.pauseSound();
                    canvas.stopSound();
                    backToOptions();
                    return;
                }
                setAction(action);
                savedOption = GameCanvas.volume;
                selected = GameCanvas.volume;
                return;
            default:
                // Any other code simply opens the row with that code.
                setAction(action);
                break;
        }
    }

    /**
     * Row -3 is where each setting handled here returns after it is confirmed or cancelled.
     */
    private void backToOptions() {
        setAction(-3);
    }

    /**
     * Puts the reader at the start of its range, at the first text position and with an empty back
     * stack. pageStart and pageLimit must be set first.
     */
    private void resetPages() {
        cursorX = 0;
        scrollPos = 0;
        stackSize = 0;
        pageIndex = pageStart;
    }

    @Override
    public final void setAction(final int action) {
        final int[] curMenu = currentRow();
        final int curAction = curMenu[0];
        if (curAction != action) {
            lastInputTick = GameCanvas.tickTime;
            selected = 0;
        }
        super.setAction(action);
        final int[] nextMenu = currentRow();
        if (action == -26 && inputBuffer != null) {
            selected = 37;
        }

        final int itemCount = nextMenu[8];
        rowSlots = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            // 4 + i * 3 + 7 is entry 11 + 3i, the icon code that starts item i's triple.
            final int iconIndex = nextMenu[4 + i * 3 + 7];
            rowSlots[i] = findGroup(iconIndex);
        }
    }

    /**
     * Called each frame with the current row. A move is allowed only after more than 100 idle
     * ticks, and, while inputState is 0, only after more than 250. Holding key 256 or 512 blocks
     * any move.
     */
    public final boolean handleInput(final int elapsedMs, final int[] menu) {
        updateAnimation(elapsedMs);
        // Leaves canvas.ticked false whichever branch is taken.
        if (BaseCanvas.pendingEvents > 0 || canvas.ticked) {
            canvas.ticked = false;
        }
        itemCount = menu[8];
        final int paintType = menu[9];
        final int action = menu[0];
        if (paintType != -8) {
            dirty = true;
        }
        switch (paintType) {
            case -6:
                // In the score view, item 4 shows stats. Keys 1 and 2 scroll them, clamped to 0
                // through 3 because five of itemOrder's eight rows fit on screen. Any other item
                // resets the scroll.
                if (selected != 4) {
                    menuOffset = 0;
                } else {
                    if (BaseCanvas.inputState == 1) {
                        if (GameCanvas.isKeyHeld(1) && !GameCanvas.isKeyHeld(5) && !GameCanvas.isKeyHeld(9)) {
                            menuOffset--;
                        } else if (GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(6) && !GameCanvas.isKeyHeld(10)) {
                            menuOffset++;
                        }
                    }

                    if (menuOffset < 0) {
                        menuOffset = 0;
                    } else if (menuOffset > itemOrder.length - 5) {
                        menuOffset = itemOrder.length - 5;
                    }
                }
                break;
            case -5:
                itemCount = 4;
                break;
            case -8:
                handleSelect();
                return false;
            case -3:
                if (action == -33 || action == -1) {
                    // Level lists have one item per slotCodes entry, 15 in all. Other -3 rows use
                    // keys 1 and 2 to move colIndex instead.
                    itemCount = slotCodes.length;
                } else if (BaseCanvas.inputState == 1) {
                    if (GameCanvas.isKeyHeld(1)) {
                        colIndex--;
                    } else if (GameCanvas.isKeyHeld(2)) {
                        colIndex++;
                    }
                }
                break;
            case -7:
                // Name entry offers 38 items: 26 letters, 10 digits, a space, and the end marker
                // 37.
                itemCount = 38;
                break;
            default:
                break;
        }

        // Without hasSpecial, row -16 hides its last item.
        if (action == -16 && !BaseCanvas.hasSpecial) {
            itemCount--;
        }
        if (itemCount == 0) {
            return true;
        } else if ((BaseCanvas.inputState != 1 && (idleTicks() <= 250 || BaseCanvas.inputState != 0)) || idleTicks() <= 100) {
            return true;
        } else if (GameCanvas.isKeyHeld(256)) {
            return true;
        } else if (GameCanvas.isKeyHeld(512)) {
            return true;
        } else {
            final int oldSelectedItem = selected;
            // Key 8 moves forward and key 4 back; either is ignored when combined with the keys
            // checked beside it. Row -26 wraps at both ends, so forward from 37 goes to 0. Other
            // rows stop at the ends, and a stopped move leaves moveDirection and lastMoveTick
            // unchanged, so no slide begins.
            if (GameCanvas.isKeyHeld(8) && !GameCanvas.isKeyHeld(10) && !GameCanvas.isKeyHeld(9)) {
                selected++;
                if (action == -26) {
                    if (selected > itemCount - 1) {
                        selected = 0;
                    }
                    moveDirection = -1;
                    lastMoveTick = GameCanvas.tickTime;
                } else if (selected > itemCount - 1) {
                    selected = itemCount - 1;
                } else {
                    moveDirection = -1;
                    lastMoveTick = GameCanvas.tickTime;
                }
                BaseCanvas.inputState = 0;
            } else if (GameCanvas.isKeyHeld(4) && !GameCanvas.isKeyHeld(6) && !GameCanvas.isKeyHeld(5)) {
                selected--;
                if (action == -26) {
                    if (selected < 0) {
                        selected = itemCount - 1;
                    }
                    lastMoveTick = GameCanvas.tickTime;
                    moveDirection = 1;
                } else if (selected < 0) {
                    selected = 0;
                } else {
                    moveDirection = 1;
                    lastMoveTick = GameCanvas.tickTime;
                }
                BaseCanvas.inputState = 0;
            } else {
                // With no move key held, the carousel is marked settled and the idle clock
                // restarts.
                moveDirection = 0;
                lastMoveTick = GameCanvas.tickTime;
                return true;
            }

            // Settings submenus apply the new selection at once as a preview; -17 restores the
            // saved value if the submenu is cancelled.
            applyAction(action);
            if (selected != oldSelectedItem) {
                if (action == -7) {
                    if (!GameCanvas.soundOn) {
                        canvas.pauseSound();
                    } else {
                        canvas.stopSound();
                    }
                }
                canvas.playSound(5);
            }
            return false;
        }
    }

    /**
     * Receives the row code rather than a style. Rows -14, -7 and -2 apply vibrate, sound and
     * volume from the current selection; other rows change nothing.
     */
    private void applyAction(final int paintType) {
        switch (paintType) {
            case -14:
                GameCanvas.vibrateOn = selected == 0;
                canvas.vibrate(500);
                break;
            case -7:
                canvas.setSoundOn(selected == 0);
                break;
            case -2:
                canvas.setVolume(selected);
                canvas.pauseSound();
                canvas.stopSound();
                break;
            default:
                break;
        }

    }

    /**
     * Drives the paged reader, and key 512 leaves it for row -16. Forward first continues the
     * current page from where the last draw stopped (scrollPos). At a page's end it moves two
     * frames on if the range allows. Each forward step pushes the old position while pageIndex is
     * below pageLimit - 2, and back pops it, so back retraces the same stops. inputState is set to
     * 0 whichever key was held.
     */
    private void handleSelect() {
        if (GameCanvas.isKeyHeld(512)) {
            setAction(-16);
            BaseCanvas.inputState = 0;
            return;
        }

        final Frame frame = FrameBank.frames[pageIndex + 1];
        if (BaseCanvas.inputState == 1 && idleTicks() > 100) {
            if (GameCanvas.isKeyHeld(8) && !GameCanvas.isKeyHeld(10) && !GameCanvas.isKeyHeld(9)) {
                lastMoveTick = GameCanvas.tickTime;
                if (pageIndex < pageLimit - 2) {
                    // pageStack has room for 64 entries, each a cursorX and pageIndex pair.
                    pageStack[stackSize][0] = cursorX;
                    pageStack[stackSize][1] = pageIndex;
                    stackSize++;
                }

                if (scrollPos != frame.size() - 1) {
                    cursorX = scrollPos;
                }

                if (frame.size() - 1 == scrollPos && pageIndex + 2 < pageLimit) {
                    pageIndex += 2;
                    cursorX = 0;
                }

                Frame nextFrame = FrameBank.frames[pageIndex + 1];
                // Recomputes scrollPos for the new position, with the same text box
                // drawScrollArrows uses but without graphics.
                scrollPos = sprites[0].drawText(null, 20, 53, canvas.screenWidth() - 40, 260, nextFrame.data, cursorX);
            } else if (GameCanvas.isKeyHeld(4) && !GameCanvas.isKeyHeld(5) && !GameCanvas.isKeyHeld(6)) {
                lastMoveTick = GameCanvas.tickTime;
                if (stackSize > 0) {
                    stackSize--;
                    cursorX = pageStack[stackSize][0];
                    pageIndex = pageStack[stackSize][1];
                }
            }
        }

        BaseCanvas.inputState = 0;
    }


    // Follows a key sequence; completing it switches the canvas to trial mode.
    private void updateAnimation(final int elapsedMs) {
        if (BaseCanvas.restricted) {
            return;
        }
        // With inputState 1, each call checks the next of the nine stepMasks against the bits of
        // elapsedMs: a match advances and a miss starts over. The ninth match sets trialLocked,
        // and this guard then fails, so stepMasks is never indexed past its end.
        if (!canvas.trialLocked && BaseCanvas.inputState == 1) {
            if ((elapsedMs & stepMasks[comboIndex]) > 0) {
                comboIndex++;
                if (comboIndex > stepMasks.length - 1) {
                    canvas.trialLocked = true;
                }
            } else {
                comboIndex = 0;
            }
        }
    }

    /**
     * Returns the index of the keyGroups entry that holds key: 160 gives 4 and 74 gives 20. A code
     * found in no group gives 0, the same as 64.
     */
    private static int findGroup(final int key) {
        for (int group = 0; group < keyGroups.length; group++) {
            for (int s = 0; s < keyGroups[group].length; s++) {
                if (keyGroups[group][s] == key) {
                    return group;
                }
            }

        }
        return 0;
    }

    public final void drawBackground() {
        if (graphics == null) {
            return;
        }
        try {
            // Returns early if no graphics are set. Any failure while playing the background is
            // printed rather than stopping the frame.
            final int delay = DrawUtil.oscillate(0, 250, 1) + 500;
            DrawUtil.background.play((int) BaseCanvas.soundKey);
            DrawUtil.background.playWith(graphics, canvas.soundResource, delay);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the row's fixed texts: the arrow image and the header at the top centre (anchor 17 is
     * HCENTER | TOP), then entries 3 and 5.
     */
    public final void paintWidgets() {


        int[] curMenu = currentRow();
        int style = curMenu[9];
        int id;
        if ((id = curMenu[2]) != 0) {
            graphics.drawImage(arrowImage, screenWidth >> 1, 2, 17);
            final int header;
            // In the paged reader the header text is pageIndex, so it changes with each page, and
            // dirty is cleared so entry 3 is hidden below it.
            if (style == -8) {
                header = pageIndex;
                dirty = false;
            } else {
                header = id;
                dirty = true;
            }

            sprites[1].paletteIndex = 1;
            sprites[1].drawText(graphics, screenWidth >> 1, 15, header);
        }

        if ((id = curMenu[3]) != 0 && dirty) {
            sprites[0].paletteIndex = 0;
            sprites[0].drawText(graphics, entryX(), entryY(), id);
        }
        if ((id = curMenu[5]) != 0) {
            sprites[0].paletteIndex = 0;
            sprites[0].drawText(graphics, valueX(id), entryY(), id);
        }
    }

    /**
     * Paints the body according to the row's style (entry 9), then the trial notice whenever
     * trialLocked is set.
     */
    public final void paintContent() {
        final int[] curMenu = currentRow();
        final int contentId = curMenu[9];
        final int action = curMenu[0];
        int idx;
        switch (contentId) {
            case -8:
                drawScrollArrows();
                break;
            case -7:

                drawPasswordEntry();
                break;
            case -5:
                drawRow(4, FrameBank.frames[BaseScreen.frameIndexFor(0)].data, selected);


                // In pick rows the caption is text 124 plus stackTop, so it follows the pick step.
                // Text 128 follows at the y that drawText returned.
                if (action == -9 || action == -40 || action == -31) {
                    idx = sprites[0].drawText(graphics, canvas.screenWidth() >> 1, 180, 124 + stackTop);
                    sprites[0].drawText(graphics, canvas.screenWidth() >> 1, idx, 128);
                }

                break;
            case -4: {

                drawRowFor(curMenu);
                // Shows text 172 when canAdvance is true for the selected item. Otherwise, from
                // row -29, it shows text 102 and that item's total score.
                if (canvas.canAdvance(selected)) {
                    sprites[0].drawText(graphics, screenWidth >> 1, 180, 172);
                } else if (action == -29) {
                    idx = sprites[0].drawText(graphics, screenWidth >> 1, 180, 102);
                    sprites[0].drawText(graphics, screenWidth >> 1, idx, canvas.totalScore(selected), 7);
                }
                break;
            }
            case -3:
                drawCurrentOption();
                break;
            case -6:
                drawRow(curMenu[8], FrameBank.frames[BaseScreen.frameIndexFor(0)].data, selected, 110, 60);
                drawMenuList();
                break;
            default:
                drawRowFor(curMenu);
                if (action == -28) {
                    // Row -28 shows one caption per item; the fourth depends on whether the canvas
                    // has an unfinished game.
                    int[] states = new int[]{170, 171, 171, (canvas.hasUnfinished() ? 172 : 171)};
                    sprites[0].drawText(graphics, screenWidth >> 1, 180, states[selected]);
                }
            break;
        }

        if (canvas.trialLocked) {
            sprites[0].paletteIndex = 1;
            sprites[0].drawText(graphics, canvas.screenWidth() >> 1, canvas.screenHeight() - 20, 129);
        }

    }

    /**
     * Draws the page text from cursorX and keeps the returned position in scrollPos for
     * handleSelect. A failure while drawing is ignored so that the arrows still appear. The left
     * arrow shows unless the reader is at its very first stop; the right one shows while more
     * pages follow or text remains on the last page.
     */
    private void drawScrollArrows() {
        final Frame frame = FrameBank.frames[pageIndex + 1];
        try {
            scrollPos = sprites[0].drawText(graphics, 20, 53, canvas.screenWidth() - 40, 260, frame.data, cursorX);
        } catch (final Throwable ignored) {
        }

        if (pageIndex > pageStart || pageIndex == pageStart && cursorX != 0) {
            DrawUtil.drawIcon(graphics, 10, canvas.centerY() / 2, 0, 9);
        }

        int frameSize = frame.size();
        if (pageIndex + 2 < pageLimit || pageIndex + 2 == pageStart && scrollPos <= frameSize - 1 || pageIndex + 2 == pageLimit && scrollPos < frameSize - 1) {
            DrawUtil.drawIcon(graphics, canvas.screenWidth() - 10, canvas.centerY() / 2, 0, 8);
        }
    }

    private static int slotFor(final int selected, final boolean alt) {
        return alt ? altSlotCodes[selected] : slotCodes[selected];
    }


    /**
     * Inverse of slotFor plus the segment start: finds the item whose slot code equals levelId
     * minus the first level of segment slotCode. Example: slot 5 sits at index 10, so the segment
     * start + 5 gives 10. No match gives -1.
     */
    private int indexOfCode(final int levelId, final int slotCode) {
        final int groupRelative = levelId - GameCanvas.findSegmentStart(slotCode);
        for (int i = 0; i < slotCodes.length; i++) {
            if (slotCodes[i] == groupRelative) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Acts only for level lists (-33 and -1). It draws the carousel with frame 177 + levelId as
     * the footer, then either the level's record or text 172.
     */
    private void drawCurrentOption() {
        final int[] curMenu = currentRow();
        final int action = curMenu[0];
        final TextFont sprite = sprites[0];
        if (action == -33 || action == -1) {
            final int slot = slotFor(selected, false);
            int levelId = slot;
            if (action == -33 || action == -1) {
                levelId = slot + GameCanvas.findSegmentStart(rowIndex);
            }

            final Frame frame = FrameBank.frames[177 + levelId];
            drawRow(itemCount, frame.data, selected, 110, 60);
            sprite.paletteIndex = 1;
            // The record shows unless one of these holds: an item past 10 while isFinalUnlocked is
            // true; level 5 or 14 not completed without trialLocked; or restricted set with level
            // 3 and up. Row -33 shows text 176 and the best score. Row -1 shows the best time, or
            // a fixed placeholder when that time is 0.
            if (!(selected > 10 && canvas.isFinalUnlocked()) && (levelId != 5 && levelId != 14 || canvas.isCompleted(levelId) || canvas.trialLocked) && !(BaseCanvas.restricted && levelId >= 3)) {
                if (action == -33) {
                    final int textY = sprite.drawText(graphics, screenWidth >> 1, 180, 176);
                    sprite.drawText(graphics, screenWidth >> 1, textY, canvas.levelBest[levelId], 6);
                } else if (canvas.levelTimes[levelId] == 0) {
                    sprite.drawText(graphics, screenWidth >> 1, 180, new byte[]{45, 45, 58, 45, 45, 46, 45, 45, 0});
                } else {
                    DrawUtil.drawCounter(sprite, graphics, screenWidth >> 1, 180, canvas.levelTimes[levelId]);
                }
            } else {
                // Text 36 follows text 172, except for level 5 or while restricted is set.
                final int textY = sprite.drawText(graphics, screenWidth >> 1, 180, 172);
                if (levelId != 5 && !BaseCanvas.restricted) {
                    sprite.drawText(graphics, screenWidth >> 1, textY, 36);
                }
            }
        }
    }

    /**
     * Creates the 7-byte name buffer on the first paint. Each frame it writes the character under
     * the cursor into the current slot, so the preview follows the carousel; the end marker writes
     * 0. The caption is text 124 plus entryOffset.
     */
    private void drawPasswordEntry() {
        if (inputBuffer == null) {
            inputBuffer = new byte[7];
            inputLength = 0;
        }
        inputBuffer[inputLength] = selected != 37 ? charForCode(selected) : 0;
        drawRow(38, inputBuffer, selected);
        int textY = sprites[0].drawText(graphics, BaseScreen.centerX, 180, 124 + entryOffset);
        sprites[0].drawText(graphics, BaseScreen.centerX, textY, 61);
    }

    /**
     * 0 to 25 map to 'A' to 'Z', 26 to 35 map to '0' to '9' (27 gives '1'), and anything higher
     * maps to a space.
     */
    private static byte charForCode(final int selected) {
        if (selected < 26) {
            return (byte) (selected + 'A');
        }
        return selected < 36 ? ((byte) (selected + '0' - 26)) : (byte) 32;
    }

    /**
     * Items 0 to 3 each show one high-score table, with names on the left and scores on the right;
     * each line goes at the y the previous drawText returned. Item 4 shows five stats from
     * menuOffset, ordered by itemOrder and labelled by menuCodes.
     */
    private void drawMenuList() {
        TextFont sprite;
        (sprite = sprites[0]).paletteIndex = 0;
        if (selected != 4) {
            final int table = selected;
            int y = 180;
            for (int i = 0; i < canvas.highScores[table].length; ++i) {
                sprite.paletteIndex = 0;
                sprite.drawText(graphics, 40, y, canvas.highScoreNames[table][i]);
                sprite.paletteIndex = 2;
                y = sprite.drawText(graphics, canvas.screenWidth() - 40, y, canvas.highScores[table][i], 6);
            }

        } else {
            int y = 180;
            final int align = sprite.align;
            for (int row = menuOffset; row < menuOffset + 5; ++row) {
                // The labels stand from the left edge and the values end at the right one.
                sprite.paletteIndex = 0;
                sprite.align = 0;
                sprite.drawText(graphics, 10, y, menuCodes[row]);
                sprite.paletteIndex = 2;
                sprite.align = 2;
                // The test uses the absolute row index: rows 0 to 2 use the counter format, and
                // the rest go through drawText with 5 as the last argument. Scrolling changes
                // which visible lines they fall on.
                if (row < 3) {
                    y = DrawUtil.drawCounter(sprite, graphics, canvas.screenWidth() - 10, y, canvas.stats[itemOrder[row]]);
                } else {
                    y = sprite.drawText(graphics, canvas.screenWidth() - 10, y, canvas.stats[itemOrder[row]], 5);
                }
            }
            // Restores the alignment the loop changed.
            sprite.align = align;

            // The up and down icons show whether more stats lie above or below; the down icon sits
            // just under the last line.
            if (menuOffset != 0) {
                DrawUtil.drawIcon(graphics, screenWidth >> 1, 160, 0, 10);
            }

            if (menuOffset + 5 != itemOrder.length) {
                DrawUtil.drawIcon(graphics, screenWidth >> 1, y + 1, 0, 11);
            }

        }
    }

    /**
     * Draws one carousel item: the frame first (1 when selected), then its content by row kind.
     * Index -1 is an empty position and gets only the frame, as does item 6 of row -16 without
     * hasSpecial.
     */
    private void drawItem(final int x, final int y, final boolean selected, final int index) {
        final int curMenu[] = currentRow();
        final int paintType = curMenu[9];
        final int action = curMenu[0];


        titleText.drawFrame(graphics, x, y, selected ? 1 : 0);
        if (index != -1 && (action != -16 || BaseCanvas.hasSpecial || index != 6)) {
            // Style -5 items bob by an oscillating offset when selected and sit 5 up otherwise.
            // With restricted set, every item but the first gets marker -1.
            if (paintType == -5) {
                int offset = -5;
                if (selected) {
                    offset = DrawUtil.oscillate(0, 6, 20);
                }

                valueText.drawFrame(graphics, x, y + offset, index);
                if (BaseCanvas.restricted && index >= 1) {
                    this.drawMarker(x, y, false, -1);
                }
            } else if (action != -33 && action != -1) {
                // icon is the keyGroups index from rowSlots. Icons 24 to 26 come from item codes
                // 32 to 34; they get the number 1 to 3 on the left, plus marker -1 when canAdvance
                // is true for that segment. Outside row -16, icons 20 and 28 get marker -1 under
                // their own conditions, and icons 16 and 17 get it while restricted is set.
                if (rowSlots.length > 0 && index < rowSlots.length) {
                    final int icon = rowSlots[index];
                    labelText.drawFrame(graphics, x, y, icon);
                    final boolean locked = BaseCanvas.restricted && (icon == 17 || icon == 16);
                    if (icon >= 24 && icon <= 26) {
                        this.drawMarker(x, y, true, icon - 24 + 1);
                        if (canvas.canAdvance(icon - 24)) {
                            this.drawMarker(x, y, false, -1);
                        }
                    } else if (action != -16) {
                        if (icon == 20 && canvas.hasUnfinished() || locked) {
                            this.drawMarker(x, y, false, -1);
                        }

                        if (icon == 28 && canvas.isFinalUnlocked() || locked) {
                            this.drawMarker(x, y, false, -1);
                        }
                    }


                } else {
                    // Rows without item slots, such as name entry with its count of 0, draw
                    // letters and digits as one-character text; item 37 draws text 4.
                    sprites[0].paletteIndex = 1;
                    if (index != 37) {
                        sprites[0].drawText(graphics, x, y - 5, new byte[]{charForCode(index), 0});

                    } else {
                        sprites[0].drawText(graphics, x, y - 5, 4);
                    }
                }

            } else {
                // Level list items: slots 5 and 14 use frame 27, slots 11 and up use frame 28, and
                // the rest use the segment's frame 24 + rowIndex with the item number on the left.
                final int slot = slotFor(index, false);
                if (slot == 5 || slot == 14) {
                    labelText.drawFrame(graphics, x, y, 27);
                } else if (slot >= 11) {
                    labelText.drawFrame(graphics, x, y, 28);
                } else {
                    labelText.drawFrame(graphics, x, y, 24 + rowIndex);
                    this.drawMarker(x, y, true, index + 1);
                }

                final int levelId = GameCanvas.findSegmentStart(rowIndex) + slotFor(index, false);
                // Completed levels get marker -2 in row -33. Otherwise marker -1 goes on items
                // past 10 once the final is unlocked, on uncompleted slot 5 or 14 without
                // trialLocked, and on items 3 and up while restricted is set.
                if (canvas.isCompleted(levelId) && (!BaseCanvas.restricted || index < 3)) {
                    if (action == -33) {
                        this.drawMarker(x, y, false, -2);
                    }
                } else if (canvas.isFinalUnlocked() && index > 10 && slot != 14 || (slot == 5 || slot == 14) && !canvas.isCompleted(levelId) && !canvas.trialLocked || BaseCanvas.restricted && index >= 3) {
                    this.drawMarker(x, y, false, -1);
                }

            }
        }

    }

    /**
     * Places a mark 14 pixels left or right of the item: an id of 0 or more as a number, -1 as
     * icon 12 drawn 10 lower, and -2 as icon 13. Other negative ids draw nothing.
     */
    private void drawMarker(final int x, final int y, final boolean left, final int id) {
        final int offset = left ? -14 : 14;
        if (id >= 0) {
            sprites[0].drawText(graphics, x + offset, y - 5, id, 0);
        } else if (id == -1) {
            DrawUtil.drawIcon(graphics, x + offset, y - 5 + 10, 0, 12);
        } else if (id == -2) {
            DrawUtil.drawIcon(graphics, x + offset, y - 5, 0, 13);
        }

    }

    /**
     * Draws the carousel for rows that have items, with one fewer for row -16 without hasSpecial,
     * matching the count in handleInput.
     */
    private void drawRowFor(final int[] menu) {
        if (menu[8] > 0) {
            int count = menu[8];
            final int action = menu[0];
            if (!BaseCanvas.hasSpecial && action == -16) {
                count--;
            }

            drawRow(count, FrameBank.frames[BaseScreen.frameIndexFor(0)].data, selected);
        }
    }

    private void drawRow(final int itemCount, final byte[] data, final int selectedItem) {
        drawRow(itemCount, data, selectedItem, 110, 60);
    }

    /**
     * Lays out five items, positions selectedItem - 2 to selectedItem + 2, on an arc around the
     * screen's bottom centre. Once settled, item i sits at angle -6434 + (i - selectedItem) *
     * 1838, so the selected item keeps the same place whatever is selected. Example: selectedItem
     * 3 gives angleDelta -7352, and item 3 lands at -7352 - 6434 + 4 * 1838 = -6434.
     */
    private void drawRow(final int itemCount, final byte[] data, final int selectedItem, final int centerX, final int footerY) {
        if (itemCount <= 0) {
            return;
        }

        drawHeader(centerX);

        final int[] menu = currentRow();

        final int action = menu[0];

        final int defaultAngle = (selectedItem + 1) * 1838;
        final int angleDelta;
        // For 100 idle ticks after a move, the angle carries an extra term: 1838 scaled by (100 -
        // idle) / 100 and signed by -moveDirection. The term shrinks as idle time grows, so the
        // items glide into place.
        if (idleTicks() < 100 && moveDirection != 0) {
            int eased = MathUtil.mulFixed(1838, (100 - idleTicks() << 12) / 100);
            angleDelta = (eased * -moveDirection >> 4096) - defaultAngle;
        } else {
            angleDelta = -defaultAngle;
        }

        final int baseY = canvas.screenHeight();
        final int maxRadius = 210;
        // The radius grows by one pixel per two ticks since the last row change, up to 210, so a
        // newly opened menu unfolds; after 100 ticks it is 50.
        int radius = Math.min((elapsedSinceInput() / 2), maxRadius);
        int angle = angleDelta - 6434;

        int start = selectedItem - 2;
        angle += start * 1838;

        for (int i = start; i < start + 5; i++) {
            angle += 1838;
            final int drawX = (MathUtil.cos(angle) * radius >> 12) + (canvas.screenWidth() >> 1);
            final int drawY = (MathUtil.sin(angle) * radius >> 12) + baseY;
            // Outside name entry, positions past either end stay empty (-1). Name entry wraps
            // instead: -1 shows the end marker 37, -2 the space 36, and positions past
            // this.itemCount wrap to the front.
            int itemId = i % itemCount;
            if (action != -26) {
                itemId = i % itemCount;
                if (i >= itemCount || i < 0) {
                    itemId = -1;
                }
            } else if (i == -1) {
                itemId = 37;
            } else if (i > this.itemCount) {
                itemId = i - this.itemCount;
            } else if (i == -2) {
                itemId = 36;
            }

            drawItem(drawX, drawY, i % itemCount == selectedItem, itemId);
        }

        // The side arrows show only when the carousel is settled, and only toward items that
        // exist; for name entry they always show.
        if (moveDirection == 0) {
            if (selectedItem < itemCount - 1 || action == -26) {
                DrawUtil.drawIcon(graphics, (canvas.screenWidth() >> 1) + 35, 110, 0, 8);
            }

            if (selectedItem > 0 || action == -26) {
                DrawUtil.drawIcon(graphics, (canvas.screenWidth() >> 1) - 35, 110, 0, 9);
            }
        }


        sprites[0].paletteIndex = 1;
        sprites[0].drawText(graphics, canvas.screenWidth() >> 1, footerY, data);


    }

    /**
     * centerX is used as a y value here: 110 puts the banner's top at 80, anchored top-left (20).
     */
    private void drawHeader(final int centerX) {
        graphics.drawImage(bannerImage, 0, centerX - 30 + 0, 20);
    }
    /**
     * Item codes grouped so that the codes of one group share an icon frame. The group index is
     * what findGroup returns and what drawItem uses as the labelText frame.
     */
    private static final int[][] keyGroups = {{64}, {65}, {66}, {67},
            {82, 160}, {81, 161}, {155},
            {156}, {157}, {158, 162}, {113}, {28},
            {103}, {2, 23}, {3, 22}, {29},
            {31}, {123}, {18},
            {6}, {19, 74}, {12}, {122, 83},
            {27}, {32}, {33}, {34},
            {47}, {36, 37}};
    /**
     * Maps list position to a level's offset within its segment: offsets 0 to 4 and 6 to 10 come
     * first, 5 sits at position 10, and 11 to 14 follow. slotFor reads it and indexOfCode inverts
     * it.
     */
    public static final int[] slotCodes = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5, 11, 12, 13, 14};
    /**
     * Within this class, element 0 gives the level for item 3 of code -19, and slotFor reads the
     * array when alt is true.
     */
    public static final int[] altSlotCodes = {11, 12, 13, 14, 26, 27, 28, 29, 41, 42, 43, 44};
    public int pageMode = 0;
    /**
     * Nine bit masks, one for each step of the sequence that updateAnimation follows.
     */
    public static final int[] stepMasks = {1, 1, 2, 2, 4, 8, 4, 8, 256};
    /**
     * Order of the canvas.stats entries in the stats view; its length of 8 bounds the scroll at 8
     * - 5 = 3.
     */
    public static final int[] itemOrder = {0, 2, 5, 1, 3, 8, 6, 7};
    /**
     * Picks of the current chain, sized by the choice that opened it. The field is static, so
     * every instance shares it, and several codes pass entry 0 to startLevel.
     */
    public static int[] stackBuffer;
    /**
     * Menu rows in the shape the methods here read: code, header text, entries 3 and 5, item count
     * at 8 and style at 9, then from entry 11 triples of icon code, target code and 0.
     */
    public static final int[][] levelTable = new int[][]{{-16, 1, 16, 7, -27, 6, -8, 0, 7, -9, 2, 27, -28, 0, 28, -23, 0, 19, -21, 0, 12, -4, 0, 18, -17, 0, 6, -8, 0, 174, -11, 0}, {-28, 1, 46, 7, -27, 5, -16, 0, 4, -9, 2, 29, -25, 0, 31, -37, 0, 123, -20, 0, 74, -22, 0}, {-23, 1, 104, 0, -12, 5, -16, 0, 5, -6, 2, 32, -23, 0, 33, -23, 0, 34, -23, 0, 37, -23, 0, 103, -23, 0}, {-21, 1, 19, 0, -12, 5, -32, 0, 0, -8, 2}, {-4, 1, 12, 114, -12, 5, -32, 0, 0, -8, 2}, {-17, 1, 18, 7, -16, 5, -16, 0, 0, -1, 2}, {-8, 1, 55, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -34, 0}, {-26, 1, 61, 7, -26, 122, -30, 0, 0, -7, 2}, {-38, 1, 109, 4, -38, 5, -17, 0, 2, -9, 2, 3, -17, 0, 2, -38, 0}, {-24, 1, 111, 4, -17, 5, -17, 0, 4, -2, 2, 155, -24, 0, 156, -24, 0, 157, -24, 0, 158, -24, 0}, {-35, 1, 112, 4, -17, 5, -17, 0, 4, -2, 2, 155, -35, 0, 156, -35, 0, 157, -35, 0, 158, -35, 0},
            {-25, 1, 115, 7, -29, 5, -28, 0, 4, -5, 2, 116, -29, 0, 117, -29, 0, 118, -29, 0, 119, -29, 0}, {-29, 1, 39, 7, -33, 5, -25, 0, 3, -4, 2, 32, -33, 0, 33, -33, 0, 34, -33, 0}, {-33, 1, 40, 7, -10, 5, -29, 0, 0, -3, 2}, {-13, 1, 164, 7, -27, 5, -33, 0, 2, -9, 2, 2, -13, 0, 3, -33, 0}, {-22, 1, 63, 7, -27, 5, -28, 0, 4, -9, 2, 64, -31, 0, 65, -31, 0, 66, -31, 0, 67, -31, 0}, {-31, 1, 115, 7, -27, 5, -22, 0, 4, -5, 2, 116, -15, 0, 117, -15, 0, 118, -15, 0, 119, -15, 0}, {-37, 1, 63, 7, -9, 5, -28, 0, 4, -9, 2, 64, -9, 0, 65, -9, 0, 66, -9, 0, 67, -9, 0}, {-5, 1, 39, 7, -19, 5, -9, 0, 4, -4, 2, 32, -19, 0, 33, -19, 0, 34, -19, 0, 37, -19, 0}, {-6, 1, 75, 76, -19, 6, -16, 0, 2, -9, 2, 76, -19, 0, 77, -5, 0}, {-9, 1, 115, 7, -5, 5, -37, 0, 4, -5, 2, 116, -5, 0, 117, -5, 0, 118, -5, 0, 119, -5, 0}, {-40, 1, 115, 7, -36, 5, -20, 0, 4, -5, 2, 116, -36, 0, 117, -36, 0, 118, -36, 0, 119, -36, 0}, {-20, 1, 63, 7, -40, 5, -28, 0, 4, -9, 2, 64, -40, 0, 65, -40, 0, 66, -40, 0, 67, -40, 0},
            {-14, 1, 113, 4, -14, 5, -17, 0, 2, -2, 2, 23, -14, 0, 22, -14, 0}, {-2, 1, 159, 4, -2, 5, -17, 0, 4, -2, 2, 155, -2, 0, 156, -2, 0, 157, -2, 0, 158, -2, 0}, {-7, 1, 160, 4, -7, 5, -17, 0, 2, -2, 2, 82, -7, 0, 161, -7, 0}, {-3, 1, 18, 7, -27, 5, -16, 0, 4, -1, 2, 160, -7, 0, 162, -2, 0, 83, -38, 0, 113, -14, 0}, {-39, 1, 18, 7, -27, 5, -16, 0, 3, -1, 2, 162, -2, 0, 83, -38, 0, 113, -14, 0}, {-18, 1, 18, 7, -27, 5, -16, 0, 4, -1, 2, 82, -24, 0, 81, -35, 0, 83, -38, 0, 113, -14, 0}, {-36, 1, 39, 7, -1, 5, -40, 0, 3, -4, 2, 32, -1, 0, 33, -1, 0, 34, -1, 0}, {-1, 1, 40, 7, -10, 5, -36, 0, 0, -3, 2}, {-11, 1, 14, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -11, 0}};
    /**
     * Text ids for the stats labels, indexed by absolute row.
     */
    public static final int[] menuCodes = new int[]{105, 107, 166, 106, 108, 167, 168, 169};

    /**
     * Set when code -19 starts the level for item 3; nothing in this class clears it.
     */
    public static boolean specialChosen;
    /**
     * Sound state from before the last confirm in row -7, compared to decide whether to stop the
     * sound.
     */
    public static boolean soundPending = GameCanvas.soundOn;

    /**
     * Name being entered, zero-terminated; drawPasswordEntry creates it, and it is null until
     * then.
     */
    public byte[] inputBuffer;

    //Selections
    public int savedOption;
    /**
     * savedOption, savedSound and savedVibrate hold the volume, sound and vibrate values from when
     * their submenu opened, for -17 to restore.
     */
    public boolean savedSound;
    public boolean savedVibrate;
    /**
     * First stats row shown, from 0 to 3.
     */
    public int menuOffset;

    /**
     * rowIndex is the chosen segment; colIndex is the chosen level, or a column moved by keys 1
     * and 2 in other -3 rows; selectedPage is the item picked in row -25. All three start at -1.
     */
    private int rowIndex = -1;
    private int colIndex = -1;
    private int selectedPage = -1;

    /**
     * Slot of the character being edited, from 0 to 5.
     */
    private int inputLength = 0;
    private Sprite titleText;
    private int comboIndex = 0;

    /**
     * scrollPos is where the last draw of the page stopped and cursorX where the current draw
     * starts. pageIndex is one less than the page's frame number, stepping by two from pageStart
     * while staying below pageLimit.
     */
    private int scrollPos;
    private int cursorX;
    private int pageIndex;
    private int pageStart;
    private int pageLimit;
    /**
     * stackDepth is the number of picks the chain collects, and stackTop is the slot now being
     * chosen.
     */
    private int stackDepth;
    public int stackTop;

    /**
     * keyGroups index for each item of the current row, rebuilt by setAction.
     */
    private int[] rowSlots;
    /**
     * Item count for the current frame, set in handleInput; drawRow's name-entry wrap also reads
     * it.
     */
    private int itemCount = 0;

    /**
     * Added to text id 124 for the name entry caption.
     */
    public static int entryOffset = 0;


    /**
     * Back stack for the paged reader, holding up to 64 cursorX and pageIndex pairs.
     */
    private int[][] pageStack = new int[64][2];
    private int stackSize;

    /**
     * Ticks since the last row change or initAssets; drives the carousel radius.
     */
    private int elapsedSinceInput() {
        return GameCanvas.tickTime - lastInputTick;
    }



    /**
     * lastMoveTick is refreshed on each move and on each frame without a move key. moveDirection
     * is 1 after a back move, -1 after a forward one, and 0 when settled.
     */
    private int lastInputTick;
    private int moveDirection;
    private int lastMoveTick;

    /**
     * Ticks since lastMoveTick. A gap over 1000 counts as 0 and restarts the count, so moves stay
     * blocked for the next 100 ticks.
     */
    private int idleTicks() {
        int idle = Math.abs(GameCanvas.tickTime - lastMoveTick);
        if (idle > 1000) {
            lastMoveTick = GameCanvas.tickTime;
            idle = 0;
        }
        return idle;
    }

    /**
     * A level starts when any of these holds: trialLocked is set; the slot is below 11 and not 5;
     * slot 5 is completed; slot 14 is completed while isFinalUnlocked is false; or the slot is 11
     * to 13 while isFinalUnlocked is false.
     */
    private boolean isPlayable(final int slotCode, final int levelId) {
        final boolean advancedLocked = slotCode >= 11 && !canvas.isFinalUnlocked() && slotCode != 14;
        final boolean basicUnlocked = slotCode < 11 && slotCode != 5;
        final boolean advancedReadyAfterFinish = slotCode == 5 && canvas.isCompleted(levelId) || slotCode == 14 && !canvas.isFinalUnlocked();
        final boolean unlockAfterCompletion = advancedReadyAfterFinish && canvas.isCompleted(levelId);
        return advancedLocked || basicUnlocked || unlockAfterCompletion || canvas.trialLocked;
    }

    private Sprite labelText;
    private Sprite valueText;
    private Image bannerImage;
    private Image arrowImage;

    /**
     * Reads one value of the selected item's triple: index 0 is the icon code and index 1 the
     * target code. Because this static method reads selected, that field is static in BaseScreen
     * and shared by every instance.
     */
    private static int rowValue(int index) {
        int[] row = currentRow();
        return row[11 + 3 * selected + index];
    }

    /**
     * Read at each call, so results follow whichever row setAction last chose.
     */
    private static int[] currentRow() {
        return BaseScreen.rowTables[currentMenu];
    }


}
