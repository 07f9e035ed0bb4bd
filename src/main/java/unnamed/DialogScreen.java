/*
 * Drives two kinds of text screen from one set of static state, switched by choiceMode. With
 * choiceMode set, enqueue appends pages in order to slots 0 to 15, loadCurrent wraps the current
 * page into lineBuffer, handleInput pages, scrolls or leaves, and render draws a scrollable panel
 * with up to two option boxes. Otherwise enqueue writes into a 16-slot ring, beginPage takes the
 * next slot and splits its wrapped lines into pages, render animates the box open and draws one
 * page, and handleInput counts down, then advances or drains the ring. start clears the queues,
 * runs a level script to completion and picks the next game state.
 */
package unnamed;

public final class DialogScreen implements UiLayout {
    // Ring buffer of queued pages: index of the shown entry and of the next free slot
    private static int current = -1;
    private static int writeIndex = 0;

    /**
     * Per-slot string ids, indexed by the same slot numbers as current and writeIndex; a negative
     * id leaves the previously fetched text in place.
     */
    private static short[] titleIds = new short[16];
    private static short[] subtitleIds = new short[16];
    private static short[] textIds = new short[16];
    /**
     * kinds, widths and flagBits are only written for ring pages; hintIds, leftOptions,
     * rightOptions and selections are only written for choice pages, while delays is written by
     * both.
     */
    private static short[] kinds = new short[16];
    private static short[] widths = new short[16];
    private static short[] flagBits = new short[16];

    private static TextBuffer pageText = new TextBuffer("");
    private static TextBuffer pageIndicator = new TextBuffer("");
    /**
     * Number of wrapped lines shown per page of a ring message, computed in beginPage as the
     * smaller of the total line count and the slot width minus 2.
     */
    private static int charsPerPage;
    private static int pageIndex;
    private static int pageCount;
    /**
     * Kind of the shown ring page: values 1 to 31 turn on the styled icon layout, and 128 or 256
     * center the text.
     */
    private static int kind = 0;
    private static int lineWidth = 0;
    /**
     * Bit 4 clear makes beginPage lock input; the exact value 1 makes render size the box for a
     * full page even on a short last page.
     */
    private static int flags = 0;

    // Element 0 holds the number of wrapped lines
    private static short[] lineBuffer = new short[128];

    private static boolean hasStyle = false;
    /**
     * Frame of sprite 27 drawn as the icon; only kinds 2, 4, 8 and 16 set it, so other styled
     * kinds keep the previous value.
     */
    private static int styleIndex = 0;

    /**
     * Lines to lay out: the full wrapped count in choice mode, the lines on the current page (or a
     * full page) in ring mode.
     */
    private static int lineCount;

    private static short[] hintIds = new short[16];
    private static short[] leftOptions = new short[16];
    private static short[] rightOptions = new short[16];
    private static short[] delays = new short[16];
    private static short[] selections = new short[16];

    private static TextBuffer titleText = new TextBuffer("");
    private static TextBuffer subtitleText = new TextBuffer("");
    private static TextBuffer hintText = new TextBuffer("");

    private static int leftOption = -1;
    private static int rightOption = -1;
    private static int contentHeight = 0;
    /**
     * Y of the first text line in the choice panel; loadCurrent and start put it at 148, the top
     * of the text clip, and handleInput moves it in steps of 5.
     */
    private static int scrollOffset = 104;
    /**
     * Frames left before a ring page may be dismissed; it only counts down once the box has fully
     * opened, and the prompt is drawn when it reaches 0.
     */
    private static int countdown = 28;
    private static int lineHeight = 0;

    /**
     * Vertical center of the opening box; openWidth and openHeight are half-extents around the
     * screen center and boxY, grown by growStep each rendered frame.
     */
    private static int boxY;
    private static int openWidth;
    private static int openHeight;
    private static int growStep;
    private static boolean widthDone;
    private static boolean heightDone;

    private static boolean choiceMode = true;
    private static int selected = 0;
    private static boolean cancellable = false;
    /**
     * Cleared by every enqueue and set again when a ring page is dismissed, so other code can tell
     * a message is still waiting.
     */
    public static boolean inputReady = true;

    /**
     * Set when the level script ran and the game should go on afterwards; it disables the back and
     * exit keys and selects the level-end states on leaving.
     */
    private static boolean continuing = false;

    /**
     * Resets both queues and the scroll and countdown state, then either runs the level script at
     * levelIndex or, for a negative index, goes straight to state 25 with choice mode off and the
     * queue emptied.
     */
    static void start(int levelIndex, boolean nullOption, boolean continueToNextLevel) {
        ActionQueue.clear();
        ActionQueue.loadForLevel(GameWorld.currentLevel);
        ActionQueue.loadTriggers(GameWorld.currentLevel);

        current = 0;
        writeIndex = 0;
        leftOption = -1;
        rightOption = -1;
        contentHeight = 0;
        // 148 is the top of the choice text clip, so content starts unscrolled.
        scrollOffset = 148;
        countdown = 28;
        lineHeight = 0;
        cancellable = nullOption;

        if (levelIndex >= 0) {
            // The script is stepped with runSlot until it returns 0 or less, so it runs to the end
            // inside this call before the state changes; a negative handle skips the loop but
            // still changes state.
            int scriptHandle = ActionQueue.spawnAction(levelIndex, 0, 0, 0, 0);
            int scriptResult = 1;

            if (scriptHandle >= 0) {
                while (scriptResult > 0) {
                    scriptResult = ActionQueue.runSlot(scriptHandle);
                }
                ActionQueue.clearQueue();
            }

            if (continueToNextLevel) {
                continuing = false;
                GameState.setState(8);
            } else {
                continuing = true;
                GameState.setState(27);
                GameScreen.gameState = 4;
            }
            return;
        }

        // Without a script there is nothing to show, so a restart is flagged and the queue is
        // emptied with reset.
        GameState.restartRequested = true;
        GameState.cursorLocked = true;
        GameState.setState(25);
        choiceMode = false;
        reset();
    }

    /**
     * Adds one page to the queue; choiceEnabled decides which mode the page belongs to and also
     * switches the screen into that mode for all later calls.
     */
    static void enqueue(int textStrId, int titleStrId, int subtitleStrId, int extraTextId,
                       int leftOptionStrId, int rightOptionStrId, int selectionIndex, int countdownValue,
                       int displayKindFlags, int pageWidth, int pageFlags, boolean choiceEnabled) {
        Util.resetFade();
        choiceMode = choiceEnabled;
        inputReady = false;

        // Choice pages are stored linearly, so a 17th page is dropped rather than overwriting slot
        // 0.
        if (choiceMode && writeIndex >= 16) {
            return;
        }

        // When the ring's read and write slots meet, the write slot is moved one past the shown
        // entry so the page on screen is not overwritten; after start, with both at 0, the first
        // page lands in slot 1.
        if (!choiceMode && current == writeIndex) {
            writeIndex = (current + 1) % 16;
        }

        textIds[writeIndex] = (short) textStrId;
        titleIds[writeIndex] = (short) titleStrId;
        subtitleIds[writeIndex] = (short) subtitleStrId;

        if (!choiceMode) {
            kinds[writeIndex] = (short) displayKindFlags;
            widths[writeIndex] = (short) pageWidth;
            flagBits[writeIndex] = (short) pageFlags;
            // Ring pages stay at least 14 frames before they can be dismissed, counted from when
            // the box is fully open.
            if (countdownValue < 14) {
                countdownValue = 14;
            }
            delays[writeIndex] = (short) countdownValue;
            writeIndex = (writeIndex + 1) % 16;

            // If the HUD is not already in phase 4 the page is shown at once and the HUD state is
            // saved in lastState and lastDetail for beginPage to restore; otherwise the page waits
            // in the ring until the shown one is dismissed.
            if (MissionHud.mode != 4) {
                beginPage();
                MissionHud.lastState = MissionHud.mode;
                MissionHud.lastDetail = MissionHud.subMode;
                if (MissionHud.nextState != 4) {
                    MissionHud.nextState = 0;
                }
                MissionHud.setPhase(4, true);
                GameWorld.checkSyncCounter = 1;
            }
        } else {
            hintIds[writeIndex] = (short) extraTextId;
            leftOptions[writeIndex] = (short) leftOptionStrId;
            selections[writeIndex] = (short) selectionIndex;
            rightOptions[writeIndex] = (short) rightOptionStrId;
            delays[writeIndex] = (short) countdownValue;

            // Only the first choice page after start, when current and writeIndex are both 0, is
            // loaded here; later pages are loaded as the player steps to them.
            if (current == writeIndex) {
                loadCurrent();
            }
            writeIndex++;
        }
    }

    /**
     * Fetches the texts of the choice page at current, wraps its body to 210 pixels, the width of
     * the text clip in render, and resets the scroll. Example: 12 lines at a line height of 12
     * give contentHeight 144, more than the 120 pixels between 148 and 268, so scrolling is
     * allowed.
     */
    public static void loadCurrent() {
        short textStrId = textIds[current];
        short titleStrId = titleIds[current];
        short subtitleStrId = subtitleIds[current];
        short hintStrId = hintIds[current];

        if (textStrId >= 0) {
            pageText = Font.getText(textStrId, pageText);
        }

        if (titleStrId >= 0) {
            titleText = Font.getText(titleStrId, titleText);
        }

        if (subtitleStrId >= 0) {
            subtitleText = Font.getText(subtitleStrId, subtitleText);
        }

        if (hintStrId >= 0) {
            hintText = Font.getText(hintStrId, hintText);
        }

        leftOption = leftOptions[current];
        rightOption = rightOptions[current];
        selected = selections[current];

        Font.setFont(GameScreen.drawables[0]);

        // lineBuffer[0] still holds the previous page's line count, so only those entries are
        // zeroed before the count is reset and the new text wrapped.
        for (int i = 1; i <= lineBuffer[0]; i++) {
            lineBuffer[i] = 0;
        }
        lineBuffer[0] = 0;

        Font.wrap(pageText, lineBuffer, 210, (short) 124);
        lineCount = lineBuffer[0];

        Font.setFont(GameScreen.drawables[0]);
        lineHeight = Font.lineHeight();

        Font.setFont(GameScreen.drawables[0]);
        // contentHeight with scrollOffset decides the scroll arrows, the scroll limits and when
        // the end prompt is drawn.
        contentHeight = lineCount * lineHeight;
        scrollOffset = 148;
        countdown = 28;
    }

    /**
     * Empties the queue; current of -1 with writeIndex 0 is the state render and handleInput treat
     * as nothing to show.
     */
    private static void reset() {
        current = -1;
        writeIndex = 0;
    }

    /**
     * Moves to the next page. In choice mode it steps current up to at most slot 15; in ring mode
     * it restarts the open animation, restores or takes over the HUD's nextState and either shows
     * the next slot or, when none is left, hands control back to the saved HUD state.
     */
    private static void beginPage() {
        if (choiceMode) {
            if (current < 15) {
                current++;
                loadCurrent();
            }
        } else {
            growStep = 1;
            openWidth = 1;
            openHeight = 1;
            widthDone = false;
            heightDone = false;

            // A nextState saved by a styled page is put back before the next page is decided, so
            // it is restored even if that page is unstyled or the ring is empty.
            if (MissionHud.pendingNext != -1) {
                MissionHud.nextState = MissionHud.pendingNext;
                MissionHud.pendingNext = -1;
            }

            hasStyle = false;

            // Queue is drained: restore the previous message state
            if ((writeIndex - current + 16) % 16 == 1) {
                MissionHud.setPhase(MissionHud.lastState, false);
                MissionHud.start(MissionHud.lastDetail);
                GameWorld.checkSyncCounter = 0;
                MainCanvas.lockInput(1);
                return;
            }

            current = (current + 1) % 16;

            short textStrId = textIds[current];
            flags = flagBits[current];
            kind = kinds[current];
            lineWidth = widths[current];
            countdown = delays[current];

            // Only kinds 1 to 31 count as styled; 128 and 256 fall outside and get the plain
            // layout with centered text.
            if (kind > 0 && kind < 32) {
                hasStyle = true;

                switch (kind) {
                    case 2:
                        styleIndex = 0;
                        break;
                    case 4:
                        styleIndex = 3;
                        break;
                    case 8:
                        styleIndex = 2;
                        break;
                    case 16:
                        styleIndex = 1;
                        break;
                }
            }

            // A styled page holds nextState at 2 while it is shown, keeping the former value in
            // pendingNext for the next beginPage.
            if (hasStyle) {
                MissionHud.pendingNext = MissionHud.nextState;
                MissionHud.nextState = 2;
            }

            new StringBuffer().append("str = ").append(textStrId).toString();
            pageText = Font.getText(textStrId, pageText);

            Font.setFont(GameScreen.drawables[0]);
            // The wrap is done with alignment -3 set and reset to 0 afterwards, the same pairing
            // render uses while drawing the page.
            Font.setTextAlign(-3);
            // Wrap width is the screen width less 25, leaving margins around the text drawn at x
            // 15.
            int wrapWidth = GameScreen.screenWidth - 10 - 5 - 10;

            for (int i = 1; i <= lineBuffer[0]; i++) {
                lineBuffer[i] = 0;
            }
            lineBuffer[0] = 0;
            Font.wrap(pageText, lineBuffer, wrapWidth, (short) 124);

            short totalLines = lineBuffer[0];
            // Example: 7 wrapped lines with a width of 5 give 3 lines per page and pageCount (7 +
            // 2) / 3 = 3, the last page holding one line.
            charsPerPage = Math.min(totalLines, lineWidth - 2);
            pageCount = (totalLines + charsPerPage - 1) / charsPerPage;
            pageIndex = 0;

            if (pageCount > 1) {
                pageIndicator.clear();
                pageIndicator.appendInt(pageIndex + 1);
                pageIndicator.append("/");
                pageIndicator.appendInt(pageCount);
            }

            Font.setTextAlign(0);

            // Pages without bit 4 in their flags lock input for 2 so the key that opened or
            // advanced the page does not dismiss it at once.
            if ((flags & 4) == 0) {
                MainCanvas.lockInput(2);
            }
        }
    }

    /**
     * Called each frame. In choice mode it maps key presses to paging, leaving or scrolling; in
     * ring mode it waits for countdown, then lets a release advance a page, move to the next ring
     * slot or switch the HUD to one of two queues.
     */
    public static void handleInput() {
        if (choiceMode) {
            GameState.updateDrift();

            // Confirm with more pages left steps forward; on the last page it leaves to the
            // level-end state 24, state 6 or a restart, depending on continuing and
            // levelCompleted.
            if (MainCanvas.pressed(4112)) {
                if (current < writeIndex - 1) {
                    beginPage();
                    return;
                }

                if (continuing) {
                    if (GameWorld.levelCompleted) {
                        GameState.setState(24);
                        GameScreen.gameState = 4;
                    } else {
                        GameState.setState(6);
                    }
                } else {
                    GameState.restartRequested = true;
                    GameState.cursorLocked = true;
                    GameState.setState(25);
                }

                choiceMode = false;
                reset();
                return;
            }

            // Back steps one page back; on the first page it leaves the screen, to state 0 if
            // start was given a null option and to state 6 otherwise, but does nothing while
            // continuing.
            if (MainCanvas.pressed(64)) {
                if (current > 0) {
                    if (current > 0) {
                        current--;
                        loadCurrent();
                    }
                } else if (!continuing) {
                    GameState.leaveState();
                    if (cancellable) {
                        GameState.setState(0);
                    } else {
                        GameState.setState(6);
                    }
                    reset();
                }
                return;
            }

            // Skips every remaining page and leaves the same way as confirming on the last one.
            if (MainCanvas.pressed(32)) {
                if (continuing) {
                    if (GameWorld.levelCompleted) {
                        GameState.setState(24);
                    } else {
                        GameState.setState(6);
                    }
                } else {
                    GameState.restartRequested = true;
                    GameState.cursorLocked = true;
                    GameState.setState(25);
                }

                choiceMode = false;
                reset();
                return;
            }

            // Exits to state 6, allowed only when no level is being continued, matching the second
            // soft key render draws.
            if (MainCanvas.pressed(524288) && !continuing) {
                GameState.leaveState();
                GameState.setState(6);
                reset();
                return;
            }

            Font.setFont(GameScreen.drawables[0]);
            // Scrolls by 5 per frame while keys are held, down only while text reaches below 268
            // and up only while scrolled above 148; both tests can apply in the same frame.
            if (scrollOffset + contentHeight > 268 && MainCanvas.isHeld(32770)) {
                scrollOffset -= 5;
            }

            if (scrollOffset < 148 && MainCanvas.isHeld(513)) {
                scrollOffset += 5;
            }
            return;
        }

        // Ring mode only acts while the queue holds something.
        if (current != -1 || writeIndex != 0) {
            if (countdown <= 0) {
                // Release, not press, is tested so the key that brought up the page cannot carry
                // over; at the last page beginPage takes the next slot or closes the screen.
                if (MainCanvas.isReleased(4112) || MainCanvas.isReleased(32)) {
                    inputReady = true;
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                    } else if (pageIndex == pageCount - 1) {
                        beginPage();
                    }
                    MainCanvas.lockInput(1);
                    if (kind == 128) {
                        MissionHud.retryPending = true;
                    }
                    return;
                } else if (MainCanvas.isReleased(131072) && (MissionHud.hudFlags & 2) != 0) {
                    if (MissionHud.cooldown <= 0) {
                        MissionHud.setPhase(2, true);
                        MissionHud.activeQueue = 0;
                        MissionHud.start(0);
                        GameWorld.checkSyncCounter = 0;
                        MainCanvas.lockInput(1);
                        return;
                    }
                } else if (MainCanvas.isReleased(262144) && (MissionHud.hudFlags & 4) != 0 && MissionHud.cooldown <= 0) {
                    MissionHud.setPhase(2, true);
                    MissionHud.activeQueue = 1;
                    MissionHud.start(0);
                    GameWorld.checkSyncCounter = 0;
                    MainCanvas.lockInput(1);
                    return;
                }
            } else if (heightDone) {
                countdown--;
            }
        }
    }

    /**
     * Draws the current screen; in ring mode it also advances the open animation by one step per
     * call, so the box opens at the frame rate.
     */
    static void render(GfxPainter g) {
        if (choiceMode) {
            Sprite bar = null;
            int difficulty = 0;
            // Level info 0 equal to 1 selects alternate palettes and colours throughout the choice
            // screen.
            if (GameWorld.levelInfo(GameWorld.currentLevel, 0) == 1) {
                difficulty = 1;
            }

            if (difficulty == 0) {
                SpriteTable.entries[9].selectPalette(0);
            } else {
                SpriteTable.entries[9].selectPalette(1);
            }

            Font.setFont(GameScreen.drawables[0]);
            Sprite selectorBox = SpriteTable.entries[27];
            int[] bounds;

            // Left option box: the selector frame uses palette 1 when not selected and palette 0
            // or 2 by difficulty when selected, then the border strips are drawn in 24-pixel tiles
            // clipped to the box before the corner frames.
            if (leftOption >= 0) {
                if (selected != leftOption) {
                    selectorBox.selectPalette(1);
                } else if (difficulty == 0) {
                    selectorBox.selectPalette(0);
                } else {
                    selectorBox.selectPalette(2);
                }

                SpriteTable.entries[9].drawFrame(151, 0, 74, 0);
                bounds = selectorBox.computeBounds(leftOption, 0, 0, 0);
                selectorBox.drawFrame(leftOption, 18, 87 - bounds[3], 0);
                selectorBox.selectPalette(0);
                g.setClip(18, 4, 79, 87);

                // The drift effect is painted only inside the box of the selected option, using
                // the clip set just before.
                if (selected == leftOption) {
                    GameState.paintDrift(g, false);
                }

                int stripWidth;
                for (stripWidth = 0; stripWidth < 4; stripWidth++) {
                    SpriteTable.entries[9].drawFrame(112, 14 + stripWidth * 24 + 24, 8, 5);
                    SpriteTable.entries[9].drawFrame(112, 14 + stripWidth * 24, 87, 6);
                }

                g.setClip(14, 8, 87, 79);

                for (stripWidth = 0; stripWidth < 4; stripWidth++) {
                    SpriteTable.entries[9].drawFrame(112, 18, 8 + stripWidth * 24 + 24, 3);
                    SpriteTable.entries[9].drawFrame(112, 97, 8 + stripWidth * 24, 0);
                }

                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                SpriteTable.entries[9].drawFrame(113, 18, 8, 3);
                SpriteTable.entries[9].drawFrame(160, 82, 3, 0);
                SpriteTable.entries[9].drawFrame(113, 18, 87, 1);
                SpriteTable.entries[9].drawFrame(113, 97, 87, 0);
            }

            // Right option box, laid out the same as the left one but mirrored at x 139.
            if (rightOption >= 0) {
                if (selected != rightOption) {
                    selectorBox.selectPalette(1);
                } else if (difficulty == 0) {
                    selectorBox.selectPalette(0);
                } else {
                    selectorBox.selectPalette(2);
                }

                SpriteTable.entries[9].drawFrame(151, 218, 74, 0);
                bounds = selectorBox.computeBounds(rightOption, 0, 0, 0);
                selectorBox.drawFrame(rightOption, 139, 87 - bounds[3], 0);
                selectorBox.selectPalette(0);
                g.setClip(139, 4, 79, 87);

                if (selected == rightOption) {
                    GameState.paintDrift(g, false);
                }

                int stripHeight;
                for (stripHeight = 0; stripHeight < 4; stripHeight++) {
                    SpriteTable.entries[9].drawFrame(112, 135 + stripHeight * 24 + 24, 8, 5);
                    SpriteTable.entries[9].drawFrame(112, 135 + stripHeight * 24, 87, 6);
                }

                g.setClip(135, 8, 87, 79);

                for (stripHeight = 0; stripHeight < 4; stripHeight++) {
                    SpriteTable.entries[9].drawFrame(112, 139, 8 + stripHeight * 24 + 24, 3);
                    SpriteTable.entries[9].drawFrame(112, 218, 8 + stripHeight * 24, 0);
                }

                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                SpriteTable.entries[9].drawFrame(160, 154, 3, 1);
                SpriteTable.entries[9].drawFrame(113, 218, 8, 2);
                SpriteTable.entries[9].drawFrame(113, 139, 87, 1);
                SpriteTable.entries[9].drawFrame(113, 218, 87, 0);
            }

            int frameColor = 1610885748;
            if (difficulty == 1) {
                frameColor = 1617302034;
            }

            int rowsPerSection;
            // A non-negative selection draws a bar labelled with one of four strings for
            // selections 0 to 3; any other value uses string 0. Without a selection, levels 0 and
            // 6 show a heading instead.
            if (selected >= 0) {
                Util.drawRepeated(g, frameColor, 7, 98, 230, 20);
                g.setClip(11, 94, 222, 28);

                for (rowsPerSection = 0; rowsPerSection < 10; rowsPerSection++) {
                    SpriteTable.entries[9].drawFrame(112, 3 + rowsPerSection * 24 + 24, 98, 5);
                    SpriteTable.entries[9].drawFrame(112, 3 + rowsPerSection * 24, 118, 6);
                }

                g.setClip(3, 98, 238, 20);

                for (rowsPerSection = 0; rowsPerSection < 1; rowsPerSection++) {
                    SpriteTable.entries[9].drawFrame(112, 11, 98 + rowsPerSection * 24 + 24, 3);
                    SpriteTable.entries[9].drawFrame(112, 233, 98 + rowsPerSection * 24, 0);
                }

                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                SpriteTable.entries[9].drawFrame(113, 11, 98, 3);
                SpriteTable.entries[9].drawFrame(113, 233, 98, 2);
                SpriteTable.entries[9].drawFrame(113, 11, 118, 1);
                SpriteTable.entries[9].drawFrame(113, 233, 118, 0);

                Font.setFont(GameScreen.drawables[0]);
                int stringId = 0;
                switch (selected) {
                    case 0:
                        stringId = 28;
                        break;
                    case 1:
                        stringId = 26;
                        break;
                    case 2:
                        stringId = 27;
                        break;
                    case 3:
                        stringId = 25;
                        break;
                }

                TextBuffer buff = null;
                Font.drawText(Font.getText(stringId, (TextBuffer) null), 17, 98, 6);
            } else if (GameWorld.currentLevel == 0 || GameWorld.currentLevel == 6) {
                TextBuffer buff = new TextBuffer("");
                if (difficulty == 1) {
                    buff = Font.getText(917, buff);
                } else {
                    buff = Font.getText(918, buff);
                }

                Font.setFont(GameScreen.drawables[5]);
                Font.drawText(buff, GameScreen.screenWidth >> 1, GameScreen.screenHeight / 6, 3);
                Font.setFont(GameScreen.drawables[0]);
            }

            // Main text panel from y 128 to 288; the text itself is clipped to 148 to 268 and
            // drawn from scrollOffset, so scrolling shifts the lines under a fixed window.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            Util.drawRepeated(g, frameColor, 7, 128, 230, 160);
            g.setClip(11, 124, 222, 168);

            for (rowsPerSection = 0; rowsPerSection < 10; rowsPerSection++) {
                SpriteTable.entries[9].drawFrame(112, 3 + rowsPerSection * 24 + 24, 128, 5);
                SpriteTable.entries[9].drawFrame(112, 3 + rowsPerSection * 24, 288, 6);
            }

            g.setClip(3, 128, 238, 160);

            for (rowsPerSection = 0; rowsPerSection < 7; rowsPerSection++) {
                SpriteTable.entries[9].drawFrame(112, 11, 128 + rowsPerSection * 24 + 24, 3);
                SpriteTable.entries[9].drawFrame(112, 233, 128 + rowsPerSection * 24, 0);
            }

            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            SpriteTable.entries[9].drawFrame(113, 11, 128, 3);
            SpriteTable.entries[9].drawFrame(113, 233, 128, 2);
            SpriteTable.entries[9].drawFrame(113, 11, 288, 1);
            SpriteTable.entries[9].drawFrame(160, 217, 293, 2);

            g.setClip(7, 128, 230, 160);
            GameState.paintDrift(g, false);

            g.setClip(17, 148, 210, 120);

            Font.setFont(GameScreen.drawables[0]);
            Font.drawLines(pageText, lineBuffer, 1, lineCount, 17, scrollOffset, 4);

            g.setClip(17, 148, 210, 180);

            // The end prompt appears only once the last line is inside the window, the same test
            // handleInput uses to stop scrolling down.
            if (scrollOffset + contentHeight <= 268) {
                Font.drawText(Font.getText(16, GameScreen.textBuffer), GameScreen.screenWidth >> 1, 268, 3);
            }

            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // Up and down arrows show whether text is hidden above 148 or below 268.
            if (scrollOffset < 148) {
                SpriteTable.entries[9].drawFrame(166, (GameScreen.screenWidth >> 1) - 10, 134, 0);
            }

            if (scrollOffset + contentHeight > 268) {
                SpriteTable.entries[9].drawFrame(165, (GameScreen.screenWidth >> 1) - 10, 269, 0);
            }
            
            if (difficulty == 1) {
                SpriteTable.entries[40].selectPalette(1);
            } else {
                SpriteTable.entries[40].selectPalette(0);
            }
            
            SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);

            int scriptArg = 0;
            if (difficulty == 1) {
                scriptArg = 1;
            }

            MissionHud.drawSoftKey(24, true, 0, false, scriptArg);

            // The second soft key is shown only when the exit key is handled, which is while not
            // continuing.
            if (!continuing) {
                MissionHud.drawSoftKey(19, false, 0, false, scriptArg);
            }
        } else {
            int baseY = 0;
            int offsetY = 0;
            int extraWidth = 0;
            int boxWidth = 0;
            int boxHeight = 0;
            int[] iconBounds = null;
            Font.setFont(GameScreen.drawables[0]);
            Font.setTextAlign(-3);

            if (current != -1 || writeIndex != 0) {
                int visibleLines;
                // visibleLines is what gets drawn; lineCount sizes the box. Example: 7 lines with
                // 3 per page on page 2 give 7 - 6 = 1 visible line, and with flags 1 the box is
                // still sized for 3.
                if (flags == 1) {
                    lineCount = charsPerPage;
                    visibleLines = Math.min(charsPerPage, lineBuffer[0] - pageIndex * charsPerPage);
                } else {
                    visibleLines = Math.min(charsPerPage, lineBuffer[0] - pageIndex * charsPerPage);
                    lineCount = Math.min(charsPerPage, lineBuffer[0] - pageIndex * charsPerPage);
                }

                int rightMargin = GameScreen.screenWidth - 5 - 10;
                Sprite iconSprite = SpriteTable.entries[27];
                offsetY = 69;
                int bottomY = 0;
                // Styled pages start below the icon height from y 69; others start at 123. bottomY
                // adds two spare lines to the text. Since + binds tighter than >>, boxY is the
                // midpoint: with line height 12 and 3 lines unstyled, bottomY is 183 and boxY is
                // (183 + 123) >> 1 = 153.
                if (hasStyle && styleIndex >= 0) {
                    iconSprite.selectPalette(0);
                    iconBounds = iconSprite.computeBounds(styleIndex, 0, 0, 0);
                    baseY = 69 + iconBounds[3];
                    bottomY = baseY + (lineCount + 2) * Font.lineHeight();
                    offsetY = baseY;
                    boxY = bottomY + (baseY - 24) >> 1;
                } else {
                    offsetY += 54;
                    baseY = 123;
                    bottomY = baseY + (lineCount + 2) * Font.lineHeight();
                    boxY = bottomY + baseY >> 1;
                }

                // Opening animation: the box widens first, then grows in height
                if (widthDone) {
                    // Height grows with a step rising by 2 each frame until the lower edge would
                    // pass bottomY, then snaps to it and marks the box fully open, which starts
                    // the countdown.
                    if ((openHeight + growStep) + boxY < bottomY) {
                        openHeight += growStep;
                        growStep += 2;
                    } else {
                        openHeight = bottomY - boxY;
                        heightDone = true;
                    }
                } else if ((openWidth+growStep) < GameScreen.screenWidth >> 1) {
                    openWidth += growStep;
                    growStep += 4;
                } else {
                    openWidth = GameScreen.screenWidth >> 1;
                    growStep = 1;
                    widthDone = true;
                }

                int titleId = titleIds[current];

                TextBuffer hintBuff = null;
                // While opening, everything is clipped to the rectangle centered on the screen and
                // on boxY, so the box reveals from the middle outward.
                if (!heightDone) {
                    g.setClip((GameScreen.screenWidth >> 1) - openWidth, boxY - openHeight, openWidth*2, (openHeight*2)+4-2);
                }
                // With a title or an icon, the backdrop reaches higher to cover the title row
                // above offsetY.
                if ((hasStyle && styleIndex >= 0) || titleId != -1) {
                    Util.drawRepeated(g, Integer.MIN_VALUE, 0, offsetY-12-(Font.lineHeight()>>1)-5, GameScreen.screenWidth, (bottomY-offsetY)+12+(Font.lineHeight()>>1)+5);
                } else {
                    Util.drawRepeated(g, Integer.MIN_VALUE, 0, offsetY, GameScreen.screenWidth, bottomY - offsetY);
                }

                if (titleId != -1) {
                    int maxWidth;
                    
                    // Kinds 2, 4, 8 and 16 draw the title alone above the text; any other kind
                    // frames it with a full-width bar above and an 80 percent bar below, the
                    // latter ending in the shaded edge drawn next.
                    switch (kind) {
                        case 2:
                        case 4:
                        case 8:
                        case 16:
                            Font.setFont(GameScreen.drawables[5]);
                            Font.drawText(Font.getText(titleId, (TextBuffer)null).concat(":"), 15, offsetY-12-(Font.lineHeight()>>1)-15, 20);
                            break;

                        default:
                            GameState.drawBar(GameScreen.screenWidth, 21, 0, offsetY-12-(Font.lineHeight()>>1)-5);
                            Font.setFont(GameScreen.drawables[5]);
                            Font.drawText(Font.getText(titleId, (TextBuffer)null).concat(":"), 15, offsetY-12-(Font.lineHeight()>>1), 20);
                            GameState.drawBar((GameScreen.screenWidth << 3) / 10, 21, 0, offsetY-12+Font.lineHeight()-10);

                            int barTopY = offsetY-12-(Font.lineHeight()>>1);
                            int barBottomY = offsetY-12+Font.lineHeight()-10;
                            maxWidth = (GameScreen.screenWidth << 3) / 10;
                            int shadowDark = 0;
                            int shadowMid = 0;
                            int shadowLight = 0;
                            int shadowBright = 0;

                            // playerFaction picks one of two colour sets for the stepped shadow at the
                            // right end of the title bar.
                            if (GameWorld.playerFaction == 0) {
                                shadowDark = 145123;
                                shadowMid = 431097;
                                shadowLight = 138882;
                                shadowBright = 133947;
                            } else {
                                shadowDark = 9114901;
                                shadowMid = 10229784;
                                shadowLight = 5311500;
                                shadowBright = 2426374;
                            }

                            g.setColor(shadowDark);
                            g.drawLine(maxWidth, barBottomY, maxWidth, barTopY);
                            g.setColor(shadowMid);
                            g.drawLine(maxWidth + 1, barBottomY + 1, maxWidth + 1, barTopY);
                            g.setColor(shadowLight);
                            g.drawLine(maxWidth + 2, barBottomY + 2, maxWidth + 2, barTopY);
                            g.setColor(shadowBright);
                            g.drawLine(maxWidth + 2, barBottomY + 3, maxWidth + 3, barBottomY + 3);
                            g.drawLine(maxWidth + 3, barBottomY + 3, maxWidth + 3, barTopY + 1);
                    }

                    Font.setFont(GameScreen.drawables[0]);
                } else {
                    GameState.drawBar(GameScreen.screenWidth, 21, 0, offsetY);
                }

                // The first text line sits one line height below offsetY.
                extraWidth = offsetY + Font.lineHeight();

                // Multi-page messages show the page number and count, such as 2/3, near the right
                // margin.
                if (pageCount > 1) {
                    TextBuffer buff = new TextBuffer(64, 1);
                    buff.append("/");
                    Util.drawLabel(pageIndex + 1, pageCount, buff, rightMargin + 5 - 20, offsetY, 1);
                }

                Font.setFont(GameScreen.drawables[0]);
                if (kind == 128 || kind == 256) {
                    // Line indices start at 1 because lineBuffer[0] holds the count, so page p
                    // begins at 1 + p * charsPerPage.
                    Font.drawLines(pageText, lineBuffer, 1 + pageIndex * charsPerPage, visibleLines, GameScreen.screenWidth >> 1, extraWidth, 1);
                } else {
                    Font.drawLines(pageText, lineBuffer, 1 + pageIndex * charsPerPage, visibleLines, 15, extraWidth, 4);
                }

                // The top bar follows the upper edge only while opening; once open the title bars
                // mark the top, while the bottom bar always sits at boxY + openHeight.
                if (!heightDone) {
                    GameState.drawBar(GameScreen.screenWidth, 21, 0, boxY - openHeight);
                }

                GameState.drawBar(GameScreen.screenWidth, 21, 0, boxY + openHeight);

                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // The icon is drawn only once the box is fully open and outside the clip, just
                // above the first text line.
                if (heightDone && hasStyle && styleIndex >= 0) {
                    iconSprite.drawFrame(styleIndex, 10, offsetY - iconBounds[3], 0);
                }

                Font.setTextAlign(0);
                if (countdown == 0) {
                    MissionHud.drawSoftKeyText(Font.getText(6, GameScreen.textBuffer), true, 0, true, true, 0);
                }
            }
        }
    }
}
