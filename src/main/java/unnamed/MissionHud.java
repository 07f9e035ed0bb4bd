package unnamed;

/**
 * The mission HUD, kept in static fields: soft keys, the message ticker, the command menu and its
 * panels, and the objectives screen of the pause menu.
 *
 * mode: 0 none, 1 play, 2 build/power panel, 3 command menu, 4 dialog box (DialogScreen), 6 map,
 * 7 tech grid, 8 research confirmation.
 * subMode in mode 2: 0 browse the queue, 1 unit order rows (highlight 1..2), 2 structure chosen
 * (subTarget), 3 support power targeting (target = power table row), 4 structure placement
 * (target = structure type).
 * The left soft key opens the command menu and backs out of every panel; the right soft key
 * always opens the pause menu (GameScreen.onKeyPressed).
 */
final class MissionHud {

    static int mode;
    static int subMode;
    static int target;
    static int subTarget;
    // Mode and sub mode saved while a dialog box is open, restored when it closes.
    static int lastState;
    static int lastDetail;
    // Mode a closing dialog hands over to (0 none); pendingNext holds it across styled pages.
    static int nextState;
    static int pendingNext = -1;
    // Ticks before * or # may open a panel from a dialog box.
    static int cooldown;
    // Bit 2: the build panel is open to the player (factory present); bit 4: support powers.
    static int hudFlags;
    // 0 factory health, 1 credits shown in the top bar.
    static int[] hudValues = new int[2];
    static boolean topBarShown;
    static boolean blinkOn = true;
    static int startMode;
    static boolean ready;
    static boolean inputLocked;
    static int pendingCommand;
    static boolean retryPending;

    // Queue 0: unit types and structure types + 50; queue 1: support powers.
    static int activeQueue;
    static byte[][] queues = new byte[2][40];
    static byte[] queueIndices = new byte[2];
    static byte[] queueStarts = new byte[2];
    static byte[] queueEnds = new byte[2];
    static int highlight = 1;

    // [0 units, 1 structures, 2 powers][faction][k]: the types each faction offers, block 373.
    static byte[][][] costTable;
    // Bits of the offered types per group: 0 units, 1 powers, 2 structures.
    static int[] unlockMask = new int[3];
    // Support power cooldowns in ticks, by power table row; 0 ready.
    static int[] cooldownValues = new int[16];
    // Support power state by power table row: 0 ready, 1 charging, -1 not offered.
    static int[] typeStatus = new int[17];

    // Tech grid: first visible row, cursor offset below it, column.
    static int rowOffset;
    static int rowBase;
    static int colIndex;
    // Map section 1..9 under the map cursor.
    static int focusCol = 5;

    // Message ticker: text id, argument text id (-1 none), ticks left.
    private static int[] msgIds = new int[4];
    private static int[] msgArgs = new int[4];
    static int pendingCount;
    static int hintTimer;
    static int flashTimer;

    // Objectives screen of the pause menu.
    static int page;
    static int titleTextId;
    static int selectedLine;

    static int totalPlayTime;
    // Set by the world, not read by the HUD yet (see the report).
    static int eventCount;
    static int dialogTimer;
    static int transitionType;
    static int sceneStep;
    static int renderMode;
    static int lastLevel;
    static int[] teamScores = new int[2];

    private static int menuIndex;
    private static int groupHold;
    private static TextBuffer text = new TextBuffer("");
    private static short[] lines = new short[32];

    static {
        // Block 373: u8 groups, u8 factions, then per group and faction u8 n and n u8 types;
        // then the tech grid, per faction 6 rows of 2 u8 ability types.
        try {
            // Read once when the class is first used.
            DataReader reader = new DataReader(373);
            int groups = reader.read();
            int factions = reader.read();
            costTable = new byte[groups][factions][];
            for (int i = 0; i < groups; i++) {
                for (int j = 0; j < factions; j++) {
                    costTable[i][j] = new byte[reader.read()];
                    for (int k = 0; k < costTable[i][j].length; k++) {
                        costTable[i][j][k] = (byte) reader.read();
                    }
                }
            }
            for (int j = 0; j < 2; j++) {
                for (int r = 0; r < 6; r++) {
                    // Indexed by faction, row and column; both factions' grids follow the cost
                    // lists.
                    TechSlots.slotTable[j][r][0] = (byte) reader.read();
                    TechSlots.slotTable[j][r][1] = (byte) reader.read();
                }
            }
            reader.close();
        } catch (Exception e) {
            // Any failure leaves empty lists for 3 groups and 2 factions, so refresh offers
            // nothing; the tech grid keeps what it held.
            costTable = new byte[3][2][0];
        }
    }

    /** Level start, before the zone map is read. */
    static void reset() {
        mode = 0;
        subMode = 0;
        activeQueue = 0;
        nextState = 0;
        pendingNext = -1;
        // Bit 4 opens the support powers; bit 2 waits for refreshHud to find a factory.
        hudFlags = 4;
        unlockMask[0] = GameWorld.levelUnlockMask;
        unlockMask[1] = 0;
        // All structure types are offered and no powers; units follow the level's mask.
        unlockMask[2] = -1;
        lastLevel = GameWorld.currentLevel;
        totalPlayTime = 0;
        for (int r = 0; r < 6; r++) {
            // -2 marks a tech slot not bought; updateTech sets -1 once paid.
            TechSlots.slotState[r][0] = -2;
            TechSlots.slotState[r][1] = -2;
        }
    }

    /** World reset: empties the message ticker and the power cooldowns. */
    static void clearState() {
        pendingCount = 0;
        hintTimer = 0;
        flashTimer = 0;
        for (int i = 0; i < 16; i++) {
            cooldownValues[i] = 0;
        }
    }

    static void setPhase(int newMode, boolean fresh) {
        // A dialog box closing hands over to the mode its pages asked for.
        if (mode == 4 && newMode != 4 && nextState > 0) {
            newMode = nextState;
            fresh = true;
        }
        if (mode == 4 && newMode != 4) {
            nextState = 0;
        }
        mode = newMode;
        // Every mode change restarts the 6-tick cooldown.
        cooldown = 6;
        // A FIRE press that closes a panel gives no order in play when it is let go.
        if (newMode == 1 && MainCanvas.isHeld(4112)) {
            SelectionController.blocked = true;
        }
        // Map and tech screens (modes 6 to 8) stop the world.
        GameWorld.paused = newMode >= 6;
        if (fresh) {
            start(0);
        }
    }

    /** Re-opens the current panel at sub mode newSubMode with the queues rebuilt. */
    static void start(int newSubMode) {
        subMode = newSubMode;
        pendingCommand = 0;
        highlight = 1;
        refresh();
    }

    /** Rebuilds the queues from the offered types, after a structure is built or lost. */
    static void refresh() {
        int faction = GameWorld.playerFaction;
        int queueFill = 0;
        // Unit types are offered only while the factory lives.
        if (GameWorld.factories[0] != null && GameWorld.factories[0].health > 0) {
            for (int k = 0; k < costTable[0][faction].length; k++) {
                // Type t is offered when bit t of the mask is set: type 3 needs bit 3.
                if ((unlockMask[0] & 1 << costTable[0][faction][k]) != 0) {
                    queues[0][queueFill++] = costTable[0][faction][k];
                }
            }
        }
        for (int k = 0; k < costTable[1][faction].length; k++) {
            // Cost group 1 (structures) is tested against unlockMask[2]; group 2 (powers) against
            // unlockMask[1].
            if ((unlockMask[2] & 1 << costTable[1][faction][k]) != 0) {
                // The + 50 marks structures in the unit queue, so unit types must stay below 50.
                queues[0][queueFill++] = (byte) (costTable[1][faction][k] + 50);
            }
        }
        queueEnds[0] = (byte) queueFill;
        queueFill = 0;
        for (int k = 0; k < costTable[2][faction].length; k++) {
            if ((unlockMask[1] & 1 << costTable[2][faction][k]) != 0) {
                queues[1][queueFill++] = costTable[2][faction][k];
            }
        }
        queueEnds[1] = (byte) queueFill;
        for (int queueSlot = 0; queueSlot < 2; queueSlot++) {
            // -1 marks an empty queue; updatePanel then ignores the queue keys.
            queueIndices[queueSlot] = (byte) (queueEnds[queueSlot] > 0 ? 0 : -1);
            queueStarts[queueSlot] = 0;
        }
        refreshHud();
    }

    static void refreshHud() {
        Unit factory = GameWorld.factories[0];
        if (factory != null && factory.health > 0) {
            hudFlags |= 2;
            hudValues[0] = factory.health;
        }
        hudValues[1] = GameWorld.playerCredits;
    }

    static void showMessage(int id, int arg, int ticks, boolean urgent) {
        // An urgent message, or one into an empty ticker, shows at once with its own ticks; the
        // queued ones stay.
        if (urgent || pendingCount == 0) {
            // An urgent message replaces the one on show.
            pendingCount = pendingCount == 0 ? 1 : pendingCount;
            msgIds[0] = id;
            msgArgs[0] = arg;
            hintTimer = ticks;
            return;
        }
        // At most 4 messages; any more are dropped.
        if (pendingCount < 4) {
            // A queued message shows for 50 ticks when it comes up, not for the ticks it was
            // given.
            msgIds[pendingCount] = id;
            msgArgs[pendingCount] = arg;
            pendingCount++;
        }
    }

    /** One frame of play. */
    static void updateState() {
        // startMode is a one-shot request, cleared once applied.
        if (startMode != 0) {
            setPhase(startMode, true);
            startMode = 0;
            ready = false;
        }
        if (ready) {
            refresh();
            ready = false;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if (flashTimer > 0 && !GameWorld.paused) {
            flashTimer--;
        }
        // The shown message ends when hintTimer reaches 0; the rest move up a slot.
        if (hintTimer > 0 && --hintTimer == 0 && pendingCount > 0) {
            // The world stops while the order-all message shows (SelectionController).
            GameWorld.paused = mode >= 6;
            pendingCount--;
            for (int i = 0; i < pendingCount; i++) {
                msgIds[i] = msgIds[i + 1];
                msgArgs[i] = msgArgs[i + 1];
            }
            if (pendingCount > 0) {
                hintTimer = 50;
            }
        }
        if (!GameWorld.paused) {
            totalPlayTime++;
            for (int i = 0; i < 16; i++) {
                if (cooldownValues[i] > 0) {
                    cooldownValues[i]--;
                }
                // Only the 16 power rows update, and only while the world runs.
                typeStatus[i] = (unlockMask[1] & 1 << i) == 0 ? -1 : cooldownValues[i] > 0 ? 1 : 0;
            }
        }
        hudValues[1] = GameWorld.playerCredits;
        // Locked input or loading stops the keys; timers and credits above still run.
        if (inputLocked || GameWorld.loadState != 0) {
            return;
        }
        switch (mode) {
            case 1:
                updatePlay();
                return;
            case 2:
                updatePanel();
                return;
            case 3:
                updateMenu();
                return;
            case 4:
                DialogScreen.handleInput();
                return;
            case 6:
                updateMap();
                return;
            case 7:
            case 8:
                updateTech();
                return;
            default:
                return;
        }
    }

    private static void updatePlay() {
        if (MainCanvas.pressed(32)) {
            menuIndex = 0;
            setPhase(3, true);
            return;
        }
        // Digit keys 1-6: a short press selects the hotkey group on release, holding it gives the
        // selection to it.
        for (int hotkeyGroup = 1; hotkeyGroup < 7; hotkeyGroup++) {
            // groupHold counts frames held; 12 frames turns the press into a group assignment.
            if (MainCanvas.pressed(128 << hotkeyGroup)) {
                groupHold = 0;
            } else if (MainCanvas.isReleased(128 << hotkeyGroup) && groupHold < 12) {
                GameWorld.selectGroup(hotkeyGroup);
                SelectionController.refreshSelectMode();
            } else if (MainCanvas.isHeld(128 << hotkeyGroup) && ++groupHold == 12) {
                GameWorld.setGroupForSelected(hotkeyGroup);
                GameWorld.selectGroup(hotkeyGroup);
                SelectionController.refreshSelectMode();
            }
        }
        SelectionController.update();
    }

    private static void updateMenu() {
        if (MainCanvas.pressed(524352) || MainCanvas.pressed(32)) {
            setPhase(1, false);
        } else if (MainCanvas.pressed(513)) {
            // Steps back with wrap-around: 0 goes to 3.
            menuIndex = (menuIndex + 3) % 4;
        } else if (MainCanvas.pressed(32770)) {
            menuIndex = (menuIndex + 1) % 4;
        } else if (MainCanvas.pressed(4112)) {
            switch (menuIndex) {
                case 0:
                case 1:
                    // Entry 0 needs bit 2 (build panel), entry 1 needs bit 4 (powers).
                    if ((hudFlags & 2 << menuIndex) != 0) {
                        activeQueue = menuIndex;
                        setPhase(2, true);
                    }
                    return;
                case 2:
                    rowOffset = 0;
                    rowBase = 0;
                    colIndex = 0;
                    setPhase(7, true);
                    return;
                default:
                    // The map is rendered before mode 6 so cacheImage is ready to draw.
                    if (GameWorld.minimapVisible) {
                        MapView.renderMinimap(false);
                        setPhase(6, true);
                    }
                    return;
            }
        }
    }

    private static int costOf(int entry) {
        // Field 15 is the price of a structure (entry - 50) or of a unit.
        return entry >= 50 ? GameWorld.getStructureValue(entry - 50, 15) : GameWorld.getUnitValue(entry, 15);
    }

    private static void updatePanel() {
        int queueSlot = activeQueue;
        if (subMode == 3 || subMode == 4) {
            // Targeting on the map: the cursor moves as in play, FIRE carries the command out.
            int action = SelectionController.getActionType();
            SelectionController.moveCursor();
            SelectionController.findTarget();
            if (MainCanvas.pressed(32)) {
                start(0);
            } else if (MainCanvas.pressed(4112) && subMode == 3 && action == 6 && pendingCommand != 0) {
                GameWorld.dispatchCommand(target, SelectionController.cursorX, SelectionController.cursorY, 0);
                setPhase(1, false);
            } else if (MainCanvas.pressed(4112) && subMode == 4 && action == 7) {
                // A structure is paid when placed; choosing it in sub mode 2 only checks the
                // credits.
                GameWorld.playerCredits -= GameWorld.getStructureValue(target, 15);
                GameWorld.spawnBuildingFull(true, target, SelectionController.cursorX, SelectionController.cursorY, 0, GameWorld.playerFaction);
                setPhase(1, false);
            }
            return;
        }
        if (MainCanvas.pressed(32)) {
            if (subMode == 0) {
                setPhase(1, false);
            } else {
                subMode = 0;
            }
            return;
        }
        if (queueIndices[queueSlot] < 0) {
            return;
        }
        int entry = queues[queueSlot][queueIndices[queueSlot]];
        if (subMode == 1) {
            if (MainCanvas.pressed(513) && highlight > 1) {
                highlight--;
            } else if (MainCanvas.pressed(32770) && highlight < 2) {
                highlight++;
            } else if (MainCanvas.pressed(4144)) {
                // Row 1 orders one unit, row 2 five; each is paid when queued.
                for (int i = highlight == 1 ? 1 : 5; i > 0 && GameWorld.playerCredits >= costOf(entry); i--) {
                    GameWorld.addQueueItem(entry, 0, costOf(entry), 0);
                }
                subMode = 0;
            }
            return;
        }
        if (subMode == 2) {
            if (MainCanvas.pressed(4144) && GameWorld.playerCredits >= costOf(entry)) {
                target = subTarget;
                subMode = 4;
            }
            return;
        }
        if (MainCanvas.pressed(513) && queueIndices[queueSlot] > 0) {
            queueIndices[queueSlot]--;
        } else if (MainCanvas.pressed(32770) && queueIndices[queueSlot] < queueEnds[queueSlot] - 1) {
            queueIndices[queueSlot]++;
        } else if (MainCanvas.pressed(2052) || MainCanvas.pressed(8200)) {
            // The queues swap only when both the build panel and the powers are open.
            if ((hudFlags & 6) == 6) {
                activeQueue = 1 - queueSlot;
            }
        } else if (MainCanvas.pressed(4144)) {
            // A power can be chosen only when ready (status 0).
            if (queueSlot == 1) {
                if (typeStatus[entry] == 0) {
                    target = entry;
                    pendingCommand = 1;
                    subMode = 3;
                }
            } else if (entry >= 50) {
                subTarget = entry - 50;
                subMode = 2;
            } else {
                highlight = 1;
                subMode = 1;
            }
        }
        // Keeps the cursor within the cellWidth entries shown: with cellWidth 3 and index 5 the
        // list starts at 3.
        if (queueIndices[queueSlot] < queueStarts[queueSlot]) {
            queueStarts[queueSlot] = queueIndices[queueSlot];
        } else if (queueIndices[queueSlot] >= queueStarts[queueSlot] + GameScreen.cellWidth) {
            queueStarts[queueSlot] = (byte) (queueIndices[queueSlot] - GameScreen.cellWidth + 1);
        }
    }

    private static void updateMap() {
        if (MainCanvas.pressed(32)) {
            setPhase(1, false);
        } else if (MainCanvas.pressed(2052) && (focusCol - 1) % 3 > 0) {
            focusCol--;
        } else if (MainCanvas.pressed(8200) && (focusCol - 1) % 3 < 2) {
            focusCol++;
        } else if (MainCanvas.pressed(513) && focusCol > 3) {
            focusCol -= 3;
        } else if (MainCanvas.pressed(32770) && focusCol < 7) {
            focusCol += 3;
        } else if (MainCanvas.pressed(4112)) {
            // The camera goes to the centre of the chosen third of the map; the cursor pans with it
            // from the middle of the view, so it lands there too.
            int x = (2 * ((focusCol - 1) % 3) + 1) * MapView.pixelWidth / 6;
            int y = (2 * ((focusCol - 1) / 3) + 1) * MapView.pixelHeight / 6;
            CameraController.setTarget(x - (GameScreen.viewWidth >> 1), y - (GameScreen.viewHeight >> 1));
            CameraController.offsetX = GameScreen.viewWidth >> 1;
            CameraController.offsetY = GameScreen.viewHeight >> 1;
            setPhase(1, false);
        }
    }

    private static boolean rowShown(int techRow) {
        return techRow < costTable[0][GameWorld.playerFaction].length && (unlockMask[0] & 1 << costTable[0][GameWorld.playerFaction][techRow]) != 0;
    }

    private static void updateTech() {
        int row = rowOffset + rowBase;
        if (mode == 8) {
            if (MainCanvas.pressed(32)) {
                mode = 7;
            } else if (MainCanvas.pressed(4144)) {
                int ability = TechSlots.slotTable[GameWorld.playerFaction][row][colIndex];
                int cost = GameWorld.getAbilityValue(ability, 0);
                if (GameWorld.playerCredits >= cost) {
                    GameWorld.playerCredits -= cost;
                    TechSlots.slotState[row][colIndex] = -1;
                    // Buying sets the ability's bit in allowedMask.
                    GameWorld.allowedMask |= 1 << ability;
                }
                mode = 7;
            }
            return;
        }
        if (MainCanvas.pressed(32)) {
            setPhase(1, false);
        } else if (MainCanvas.pressed(2052) || MainCanvas.pressed(8200)) {
            colIndex = 1 - colIndex;
        } else if (MainCanvas.pressed(4144) && TechSlots.slotState[row][colIndex] == -2) {
            mode = 8;
        } else {
            int step = MainCanvas.pressed(513) ? -1 : MainCanvas.pressed(32770) ? 1 : 0;
            // Skips rows not shown; with none in that direction the cursor stays.
            for (int r = row + step; step != 0 && r >= 0 && r < 6; r += step) {
                if (rowShown(r)) {
                    // Three rows show at a time; the cursor stays within them.
                    rowBase += r - row;
                    // rowBase stays in 0..2, the three rows on screen; past them the list scrolls
                    // instead.
                    if (rowBase < 0 || rowBase > 2) {
                        rowBase -= r - row;
                        rowOffset += r - row;
                    }
                    return;
                }
            }
        }
    }

    /** The ticker, the top bar and the open panel, over the map. */
    static void drawMessages(GfxPainter g) {
        Font.setFont(GameScreen.drawables[0]);
        int w = GameScreen.screenWidth;
        // The top bar shows in play, in the panels and in the command menu.
        topBarShown = mode == 1 || mode == 2 || mode == 3;
        if (topBarShown) {
            g.setColor(0);
            g.fillRect(0, 0, w, 16);
            text.clear();
            // TOP | RIGHT (24) sets the credits against the right edge.
            Font.drawText(text.appendInt(hudValues[1]), w - 4, 2, 24);
            // The warning shows 8 ticks and hides 8.
            if (flashTimer > 0 && flashTimer / 8 % 2 == 0) {
                Font.drawText(Font.getText(661, text), 4, 2, 20);
            }
        }
        if (pendingCount > 0 && hintTimer > 0) {
            Font.getText(msgIds[0], text);
            if (msgArgs[0] != -1) {
                // text now holds the buffer format returns.
                text = text.format(Font.getText(msgArgs[0], new TextBuffer("")));
            }
            Font.drawText(text, w >> 1, 34, 17);
        }
        switch (mode) {
            case 2:
                if (subMode < 3) {
                    drawPanel(g);
                } else if (subMode == 3) {
                    drawSoftKey(17, true, 0, false, GameWorld.playerFaction);
                }
                return;
            case 3:
                for (int i = 0; i < 4; i++) {
                    g.setColor(i == menuIndex ? 16776960 : 8421504);
                    g.drawRect(20, GameScreen.screenHeight - 100 + i * 18, w - 40, 16);
                    Font.drawText(Font.getText(i == 0 ? 103 : i == 1 ? 122 : i == 2 ? 143 : 144, text), w >> 1, GameScreen.screenHeight - 98 + i * 18, 17);
                }
                drawSoftKey(17, true, 0, false, GameWorld.playerFaction);
                return;
            case 4:
                DialogScreen.render(g);
                return;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, w, GameScreen.screenHeight);
                if (MapView.cacheImage != null) {
                    g.drawImage(MapView.cacheImage, w >> 1, 20, 17);
                }
                drawSoftKey(17, true, 0, false, GameWorld.playerFaction);
                return;
            case 7:
            case 8:
                drawTech(g);
                return;
            default:
                return;
        }
    }

    private static void drawPanel(GfxPainter g) {
        int queueSlot = activeQueue;
        Sprite icons = SpriteTable.entries[GameWorld.playerFaction == 1 ? 21 : 38];
        for (int i = queueStarts[queueSlot]; i < queueEnds[queueSlot] && i < queueStarts[queueSlot] + GameScreen.cellWidth; i++) {
            int y = 99 + (i - queueStarts[queueSlot]) * 39;
            int entry = queues[queueSlot][i];
            // The column stands at the right edge, the entry under the cursor 13 further left: each
            // box lies just inside the 40 x 39 frame TutorialManager puts round it, drawArrowRight's
            // at headerY - 14 and drawArrowLeft's at headerY - 27, from 19 above the row.
            int x = GameScreen.rightIconX - (i == queueIndices[queueSlot] ? 13 : 0);
            g.setColor(i == queueIndices[queueSlot] ? 16776960 : 8421504);
            g.drawRect(x, y - 18, 37, 37);
            if (queueSlot == 1) {
                icons.drawFrame(entry % 8, x + 18, y, 0);
                if (cooldownValues[entry] > 0) {
                    // The cooldown shows in units of 24 ticks: 100 ticks show 4.
                    Font.drawText(text.appendInt(cooldownValues[entry] / 24), x + 31, y, 10);
                    text.clear();
                }
            } else {
                if (subMode != 1 || i != queueIndices[queueSlot]) {
                    // The amount rows stand where the chosen entry's name goes.
                    Font.drawText(Font.getText(entry >= 50 ? 104 + entry - 50 : 32 + entry, text), GameScreen.labelRightX, y, 10);
                }
                text.clear();
                Font.drawText(text.appendInt(costOf(entry)), x + 31, y + 16, 40);
                text.clear();
                if (entry < 50 && GameWorld.queueCounts[0][entry] > 0) {
                    Font.drawText(text.appendInt(GameWorld.queueCounts[0][entry]), x + 31, y - 16, 24);
                    text.clear();
                }
            }
        }
        // Scroll markers where TutorialManager's banners frame them (drawBannerTop/Bottom).
        g.setColor(8421504);
        if (queueStarts[queueSlot] > 0) {
            g.fillRect(GameScreen.headerY - 10, 76, 27, 7);
        }
        if (queueStarts[queueSlot] + GameScreen.cellWidth < queueEnds[queueSlot]) {
            g.fillRect(GameScreen.headerY - 10, GameScreen.lastRowY + 1, 27, 7);
        }
        if (subMode == 1) {
            // As TutorialManager frames them (menuBoxX, menuTopY): 11 apart from 24 above the entry's row,
            // less 3 for the first two entries of the queue and 4 for the others.
            int x = GameScreen.viewWidth - 137 + 6;
            int y = 99 + (queueIndices[queueSlot] - queueStarts[queueSlot]) * 39 - 24 - (queueIndices[queueSlot] < 2 ? 3 : 4);
            for (int r = 1; r < 3; r++) {
                g.setColor(r == highlight ? 16776960 : 8421504);
                g.drawRect(x, y + r * 11, 61, 12);
                Font.drawText(text.appendInt(r == 1 ? 1 : 5), x + 30, y + r * 11, 17);
                text.clear();
            }
        }
        drawSoftKey(17, true, 0, false, GameWorld.playerFaction);
    }

    private static void drawTech(GfxPainter g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int shown = 0;
        for (int r = rowOffset; r < 6 && shown < 3; r++) {
            if (!rowShown(r)) {
                continue;
            }
            Font.drawText(Font.getText(32 + costTable[0][GameWorld.playerFaction][r], text), 4, 75 + shown * 62 + 18, 6);
            for (int c = 0; c < 2; c++) {
                int x = 50 + (c + 1) * 65 - 18;
                int y = 75 + shown * 62;
                int state = TechSlots.slotState[r][c];
                g.setColor(state == -1 ? 65280 : state == -2 ? 16777215 : 4210752);
                g.fillRect(x, y, 35, 35);
                if (r == rowOffset + rowBase && c == colIndex && blinkOn) {
                    g.setColor(16776960);
                    g.drawRect(x - 1, y - 1, 37, 37);
                }
            }
            shown++;
        }
        if (mode == 8) {
            text.clear();
            Font.drawText(text.appendInt(GameWorld.getAbilityValue(TechSlots.slotTable[GameWorld.playerFaction][rowOffset + rowBase][colIndex], 0)),
                    GameScreen.screenWidth >> 1, 270, 17);
        }
        drawSoftKey(17, true, 0, false, GameWorld.playerFaction);
    }

    /** A glint over a player structure that has just been finished. */
    static void drawMarker(GfxPainter g, int type, int x, int y) {
        // The glint shows 2 frames out of every 4.
        if (GameScreen.frameCount % 4 < 2) {
            g.setColor(16777215);
            g.drawLine(x - 4, y, x + 4, y);
            g.drawLine(x, y - 4, x, y + 4);
        }
    }

    static void drawSoftKey(int textId, boolean left, int raise, boolean blink, int palette) {
        drawSoftKeyText(Font.getText(textId, new TextBuffer("")), left, raise, blink, false, palette);
    }

    /**
     * A soft-key label in the bottom corner; palette picks the faction font. blink hides it on
     * every other 8 frames, framed puts a bar under it.
     */
    static void drawSoftKeyText(TextBuffer label, boolean left, int raise, boolean blink, boolean framed, int palette) {
        // Hidden in frames 8 to 15 of every 16.
        if (blink && GameScreen.frameCount / 8 % 2 == 1) {
            return;
        }
        Font.setFont(GameScreen.drawables[palette]);
        int y = GameScreen.screenHeight - 2 - raise;
        // BOTTOM | LEFT (36) or BOTTOM | RIGHT (40), 2 pixels in from the corner.
        Font.drawText(label, left ? 2 : GameScreen.screenWidth - 2, y, left ? 36 : 40);
        if (framed) {
            SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
        }
    }

    /** The objectives screen (GameState state 10). */
    static void update() {
        if (MainCanvas.pressed(524352) || MainCanvas.pressed(4144)) {
            GameState.setState(3);
        } else if (MainCanvas.pressed(2052) || MainCanvas.pressed(8200)) {
            // Flips the page between 1 and 2.
            page = 3 - page;
            selectedLine = -1;
        }
    }

    /**
     * Lists the active objectives of the shown page: page 1 those with field 8 = 1, page 2 the
     * others. Field 2 is the text, field 7 the state (2 done).
     */
    static void paint(GfxPainter g, boolean keepBackground, boolean withKeys) {
        if (!keepBackground) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        Font.setFont(GameScreen.drawables[0]);
        Font.drawText(Font.getText(titleTextId, text), GameScreen.screenWidth >> 1, 10, 17);
        int y = 40;
        for (int k = 0; k < 10; k++) {
            // Only the first 10 entries of the entity table are looked at.
            if (!EntityTable.isScriptActive(k) || (EntityTable.getScriptField(k, 8) == 1) != (page == 1)) {
                continue;
            }
            // Breaks at '|' (124), the line break of the texts, into the shared line table.
            lines = Font.wrap(Font.getText(EntityTable.getScriptField(k, 2), text), lines, GameScreen.screenWidth - 30, (short) 124);
            g.setColor(EntityTable.getScriptField(k, 7) == 2 ? 65280 : 16776960);
            g.fillRect(6, y + 3, 6, 6);
            Font.drawLines(text, lines, 1, lines[0], 18, y, 20);
            // Each objective takes its own line count plus 6 pixels.
            y += lines[0] * Font.lineHeight() + 6;
        }
        if (withKeys) {
            drawSoftKey(17, false, 0, false, GameWorld.playerFaction);
        }
    }
}
