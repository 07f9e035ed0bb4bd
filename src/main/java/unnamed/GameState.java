/*
 * Drives the front-end and in-game menu screens as one static state machine keyed by stateId: the
 * main menu, the language and option lists, the pause menu, a 6×6 level-select grid, an eight-node
 * upgrade tree, a mode and unit briefing, a scrolling credits text and several yes/no prompts.
 * setState(id) prepares one screen (label widths, timers, wrapped text, backdrops), update() runs
 * once per tick to read MainCanvas key masks, move cursors and switch screens, and paint(g) draws
 * whatever stateId names. Screens change through leaveState(), which does per-state cleanup and
 * clears stateId and cursor, followed by setState or GameScreen.setState. All state lives in
 * static fields shared by the three, so update and paint must agree on these values within a tick.
 * initMenus must run before setState(3), which fills the label arrays it creates; initPages must
 * run before pages are painted; and moreGames must be set before states 0 and 2.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

/**
 * All members are static, so the class acts as one shared menu controller; UiLayout supplies the
 * stateTransitions grid, the colorDark and colorLight ramps and the panelCoords tables that update
 * and paint read.
 */
public final class GameState implements UiLayout {
    /** Identifier of the active menu state, -1 when none. */
    public static int stateId;
    /** Index of the highlighted entry in the active menu. */
    public static int cursor;
    /** Index of the first main-menu entry shown in the scrolling window. */
    private static int firstVisible = 0;
    /** Separator text appended after each credits line. */
    private static TextBuffer separatorText = new TextBuffer("|");
    /** Credits text assembled while state 14 is active. */
    private static TextBuffer pendingText = null;
    /**
     * True when the level record or the progress record is missing, that is when there is no save
     * to load (the name reads the other way round). While true, entry 706 is
     * hidden: index 1 of mainMenuIds and index 2 of inventoryIds are skipped by the cursor and
     * left out of the drawn lists.
     */
    static boolean hasSaveData;
    /**
     * Number of selectable languages, read by the state 1 cursor and list. It is the divisor in
     * the state 1 down-wrap, so it must be positive before that state takes a key press.
     */
    public static int languageCount;
    /**
     * Set to mainMenuIds.length (6) by initMenus; state 0 wraps an up-move past the first entry to
     * mainMenuCount − 1.
     */
    private static int mainMenuCount;
    /**
     * Set to inventoryIds.length (7) by initMenus and used as the modulus for the state 3 cursor
     * and as the row count in paintMenu.
     */
    private static int headerMenuCount;
    /**
     * Set to optionIds.length (5) by initMenus; state 7 wraps its cursor with it, and paintMenu
     * drops one row from it while gameState is 6.
     */
    private static int bottomMenuCount;
    /**
     * Set by the restart prompt (states 21 and 26) before entering state 25. There, on the first
     * tick, it makes the mode come from level column 19 and is then cleared, provided that column
     * is not −1. While it is set, the gate that blocks list actions when the mode disagrees with
     * column 19 is lifted.
     */
    public static boolean restartRequested = false;
    /**
     * In state 25, true while the selection sits on the mode pair rather than on the unit list:
     * the list item is shaded, texts 257 or 258 replace the item details, and the panel lines
     * animate. A down press clears it; an up press at option 0, a mode switch, a confirm or a
     * restart sets it.
     */
    public static boolean cursorLocked = false;
    /** Current Y scroll offset for state 14 text. */
    private static int scrollOffset = 40;
    /** Current Y scroll offset for state 5 text. */
    private static int scrollY = 0;
    /**
     * Private and not reassigned in this class, so seedRandom reseeds from the clock on each call.
     */
    private static boolean seedEnabled = true;
    /** Height of the scrollable text, used to limit scrolling. */
    private static int scrollLimit = 0;
    /** Selected row in the level-select grid. */
    private static int selectedRow = 1;
    /** Selected column in the level-select grid. */
    private static int selectedCol = 1;
    /**
     * Set after a saved game is resumed, either from main-menu entry 706 or from the state 23
     * prompt; this class does not clear it.
     */
    public static boolean gameLoaded = false;
    // kept only for the saved game (GameScreen.saveProgress / loadProgress)
    static boolean helpShown;
    /**
     * Horizontal offset of the highlighted item in the state 25 list. Each move sets it to 0, and
     * each tick adds 3 while it is below 10, so it runs 0, 3, 6, 9, 12 and then stays at 12.
     */
    private static int itemSlide = 0;
    /**
     * Filled by the state 0 paint each frame: frames 13–16 for the four direction masks, replaced
     * by 92–95 while the matching mask (513, 32770, 2052, 8200) is held.
     */
    private static int[] arrowFrames = new int[4];
    /**
     * Cursor row in the upgrade tree, 0 to 2.
     */
    private static byte treeRow = 0;
    /**
     * Cursor column in the upgrade tree, 0 to 2. Column 1 has no node at row 0, so the move code
     * keeps row 0 to columns 0 and 2.
     */
    private static byte treeColumn = 0;
    /**
     * Advanced by 3 on each state 24 tick and reset to 0 on each cursor move.
     */
    private static int moveTimer = 0;
    /**
     * Set when a tree node is bought; paint then blinks that node and hides the cursor marker.
     * setState(0) clears it.
     */
    public static boolean choiceMade = false;
    /**
     * Bit index 0–7 of the highlighted tree node, recomputed from treeColumn and treeRow on every
     * state 24 tick.
     */
    private static int selectedNode = 0;
    /**
     * True while state 24 shows the detail page for selectedNode instead of the whole tree. A
     * confirm press opens it, and a purchase or the 524352 press closes it.
     */
    private static boolean detailView = false;
    /**
     * −1 when idle. A purchase sets it to 28; state 24 then counts it down once per tick and
     * enters the level select when it reaches 0, so the blinking node stays on screen for 28
     * ticks.
     */
    private static int confirmTimer = -1;
    /**
     * In state 25, picks which level column feeds modeUnitMask (16 when true, 17 when false) and
     * how the unit list is filtered. In state 24, it decides whether moving up out of column 1
     * lands on column 2 or column 0.
     */
    public static boolean hardMode = true;
    /**
     * Number of 11-pixel middle pieces in a main-menu button. setState(0) derives it from the
     * widest label and rounds it up to an even count.
     */
    private static int buttonSegments = 0;
    /**
     * Vertical slide-in offset of the main menu. It starts at half the screen height minus 40 and
     * loses 22 per tick; input and the selection blink wait until it is 0.
     */
    private static int menuTranslate = 0;
    /**
     * Gap between main-menu rows. It starts at 96 and shrinks by 6 per tick to a floor of 32.
     */
    private static int menuSpacing = 0;
    /**
     * Confirm countdown, −1 when idle. State 0 arms it with 8 and acts when it reaches 0; state 25
     * arms it with 22 and starts the level at 1. Paint uses its parity to blink the chosen row or
     * mode.
     */
    private static int selectTimer = -1;
    /**
     * Y positions of the 20 drifting sprites on the main menu.
     */
    private static int[] driftY = new int[20];
    /**
     * Per-sprite drift speed, +1 or −1 pixel per tick.
     */
    private static int[] driftSpeed = new int[20];
    /**
     * Index into menuItemIds of the item shown in detail in state 25, from 0 to itemCount − 1.
     */
    private static int selectedOption = 0;
    /**
     * Pulse counter for the glow over purchasable tree nodes. It steps by 20 from 1 up to 501 and
     * then returns to 1; paint folds values above 254 into 508 − value, so the alpha rises and
     * then falls.
     */
    private static int pulseAlpha = 1;
    /**
     * Output of Font.wrap for the title and credits text; element 0 holds the line count that is
     * read before Font.drawLines.
     */
    static short[] lineBreaks = new short[128];
    /**
     * Line count of the wrapped level-select title, copied from lineBreaks[0].
     */
    private static int titleLineCount = 0;
    /**
     * Main-menu entries in screen order. The index of each id is also its bit in the state 0
     * visibleMask, so 706 must stay at index 1 and 651 at index 2 unless the mask constants in
     * paint change with them.
     */
    private static final int[] mainMenuIds = {649, 706, 651, 653, 654, 655};
    /**
     * Item ids of the state 25 list, rebuilt every tick. It has room for 10 ids, so the costTable
     * filter must list at most 10 entries.
     */
    private static int[] menuItemIds;
    /**
     * Number of filled entries in menuItemIds.
     */
    private static int itemCount;
    /**
     * With hardMode clear, how many of the leading menuItemIds come from the first three costTable
     * entries. Paint treats options below this count as buildings, reading structureTable, and the
     * rest as units.
     */
    private static int visibleCount;
    /**
     * Option list in row order. Indexes 0, 1 and 3 are toggles whose label is the id when on and
     * id + 1 when off, and index 4 (683) is hidden while gameState is 6.
     */
    private static final int[] optionIds;
    /**
     * Pause-menu entries in row order. Index 2 (706) is hidden while there is no save, and both
     * the state 3 cursor and paintMenu test for it by index.
     */
    private static final int[] inventoryIds;
    /**
     * Page elements allocated by initPages; paintPage and the page navigation in update both index
     * this array.
     */
    static PageElement[] pageElements;
    /**
     * Number of pageElements entries that paintPage scans; initPages resets it to 0.
     */
    static int elementCount;
    /**
     * Number of page indexes that the left and right presses cycle through in states 14 and 17;
     * initPages resets it to 0.
     */
    static int pageCount;
    /**
     * Page shown in state 17, moved by the shared page navigation; setState(17) resets it to 0.
     */
    private static int pageIndex;
    /**
     * Index of the element that paintPage holds back to draw last, or −1 when there is none.
     */
    private static int deferredElement;
    /**
     * Pause-menu labels, one per inventoryIds entry, filled by setState(3) and drawn by paintMenu.
     */
    private static TextBuffer[] headerLabels;
    /**
     * Option labels, one per optionIds entry. setState(3) fills them, and the state 7 toggle
     * handlers rewrite indexes 0, 1 and 3.
     */
    private static TextBuffer[] menuLabels;
    /**
     * Widest pause-menu label plus 28 pixels of padding, used as the paintMenu box width.
     */
    private static int menuWidth;
    /**
     * Widest language name plus 28 pixels, used as the box width for the in-game language list.
     */
    private static int languageWidth;
    /**
     * Widest option label plus 28 pixels, used as the box width for the in-game option list.
     */
    private static int optionWidth;
    /**
     * Dereferenced without a null check in states 0 and 2, so it must be assigned before
     * setState(0) or setState(2).
     */
    public static MoreGamesMenu moreGames;
    /** Set when the more-games component took this frame's key press; GameScreen clears it. */
    public static boolean keyHandled;
    /** Hardware profiles read from "/hdr", and the one highlighted in the picker (GameScreen 13). */
    public static int hardwareCount;
    public static int hardwareIndex;
    /**
     * Cleared by initMenus.
     */
    public static boolean menusInitialized;
    /**
     * Shared scratch buffer that most paint and update branches refill. Its content is only
     * meaningful right after the Font.getText call that filled it.
     */
    private static TextBuffer scratchText;
    public static short[] scratchWidths;
    /**
     * Text id typed out in state 18. Each setState sets it to −1, and state 18 leaves at once
     * while it is −1.
     */
    private static int textId;
    /**
     * Line-end offsets for the state 18 text, with the line count in element 0; leaveState clears
     * it when leaving state 18.
     */
    static short[] wordEnds;
    /**
     * Line ends revealed so far in state 18, with the count in element 0, rebuilt on each tick
     * from wordEnds and typedChars.
     */
    private static short[] visibleLines;
    /**
     * Number of characters revealed so far in state 18.
     */
    private static short typedChars;
    /**
     * Menu id tables by menu; the state 0 paint reads menuTables[0], which is mainMenuIds.
     */
    private static int[][] menuTables;

    static {
        int[] extraIds = {669, 670};
        // Capacity of the state 25 item list; the per-tick filter writes from index 0 upward.
        menuItemIds = new int[10];
        itemCount = 0;
        visibleCount = 0;
        optionIds = new int[]{677, 675, 650, 681, 683};
        inventoryIds = new int[]{661, 707, 706, 654, 653, 658, 660};
        pageIndex = -1;
        deferredElement = -1;
        moreGames = null;
        scratchWidths = new short[128];
        wordEnds = new short[20];
        visibleLines = new short[20];
        // Index 0 must stay mainMenuIds, because the state 0 paint walks it with the same indexes
        // that cursor and firstVisible use.
        menuTables = new int[][]{mainMenuIds, optionIds, optionIds, inventoryIds};
    }

    /**
     * Allocates 196 empty page elements and empties the page table. It must run before paintPage
     * or the state 14 and 17 page navigation touch pageElements.
     */
    static void initPages() {
        pageElements = new PageElement[196];
        for (int i = 0; i < 196; i++) {
            pageElements[i] = new PageElement();
        }
        elementCount = 0;
        pageCount = 0;
        GameWorld.loadZoneMap(372);
    }

    /**
     * Draws the elements of one page in table order. With selectableOnly set, elements whose
     * initialized flag is false are skipped. A type-128 element with a title is held back and drawn
     * last, so it ends up on top. Only one is held back per call; with several on a page, only the
     * last of them is drawn.
     */
    static void paintPage(GfxPainter g, int page, boolean selectableOnly) {
        // Reset on every call, so an element held back on an earlier page is not drawn here.
        deferredElement = -1;
        for (int i = 0; i < elementCount; i++) {
            if ((!selectableOnly || pageElements[i].initialized) && page == pageElements[i].pageNumber) {
                // such an element is drawn last, on top of the others
                if (pageElements[i].mode == 128 && pageElements[i].titleItem != -1) {
                    deferredElement = i;
                } else {
                    pageElements[i].draw();
                }
            }
        }
        if (deferredElement != -1) {
            pageElements[deferredElement].draw();
        }
    }

    /**
     * Sizes the label arrays from the id tables and records the counts. It must run before
     * setState(3), which stores into headerLabels and menuLabels, and before state 0 wraps its
     * cursor through mainMenuCount.
     */
    public static void initMenus() {
        mainMenuCount = mainMenuIds.length;
        headerLabels = new TextBuffer[headerMenuCount = inventoryIds.length];
        menuLabels = new TextBuffer[bottomMenuCount = optionIds.length];
        scratchText = new TextBuffer("");
        menusInitialized = false;
    }

    /**
     * Enters screen id. Most cases set stateId, reset the cursor and prepare what paint needs;
     * textId is reset for every id. Ids 11, 12 and unlisted ones return without touching stateId,
     * so after leaveState they leave it at −1. Id 18 hands over to state 0.
     */
    public static void setState(int id) {
        textId = -1;
        switch (id) {
            case 0:
                {
                    // Resets the sprite table and repaints the backdrop before the menu is
                    // rebuilt; the backdrop is skipped while MapView.graphics is null.
                    SpriteTable.reset();
                    if (MapView.graphics != null) {
                        paintBackdrop(MapView.graphics);
                    }
                    moreGames.buildMenu(true);
                    cursor = 0;
                    firstVisible = 0;
                    stateId = id;
                    int[] ids = mainMenuIds;
                    int widest = 0;
                    Font.setFont(GameScreen.drawables[5]);
                    // Measures every main-menu label in font 5, including ones that paint hides,
                    // so the button width is the same whichever entries are shown.
                    for (int k = 0; k < ids.length; k++) {
                        int width;
                        if ((width = Font.stringWidth(scratchText = Font.getText(ids[k], scratchText))) > widest) {
                            widest = width;
                        }
                    }
                    // The button length is widest / 11 + 1 pieces, raised to an even count so that
                    // half of it centres on the label. Example: widest 50 gives 4 + 1 = 5, which
                    // is odd, so 6; widest 60 gives 5 + 1 = 6, which stays 6.
                    if ((buttonSegments = widest / 11 + 1) % 2 == 1) {
                        buttonSegments++;
                    }
                    // Slide-in start. With screenHeight 320 this is 120; update subtracts 22 per
                    // tick, reaching 10 after five ticks and clamping to 0 on the sixth.
                    menuTranslate = (GameScreen.screenHeight >> 1) - 40;
                    // The row gap starts at 96, and update shrinks it through 90 … 36, then to 30,
                    // which is clamped to 32, so it settles after 11 ticks.
                    menuSpacing = 96;
                    // Gives each drift sprite a new random height and direction.
                    initDrift();
                    choiceMade = false;
                    selectTimer = -1;
                    // Restarts sound 23 only when music is enabled, clearing whatever played
                    // before.
                    if (GameScreen.musicEnabled) {
                        GameScreen.soundPlayer.clearCurrent();
                        GameScreen.soundPlayer.playSound(23);
                    }
                    // Rechecked on every entry, so a save written or deleted since the last visit
                    // changes which entries are shown.
                    if (!Font.isRecordEmpty(GameScreen.levelRecordId) && !Font.isRecordEmpty(GameScreen.progressRecordId)) {
                        hasSaveData = false;
                        return;
                    }
                    hasSaveData = true;
                    return;
                }
            case 1:
                // Starts on the active language, so a confirm without moving keeps it.
                cursor = Font.currentLanguage();
                stateId = id;
                return;
            case 2:
                Font.loadResource(17);
                moreGames.buildMenu(false);
                cursor = 0;
                stateId = id;
                return;
            case 3:
                {
                    // Widths are rebuilt from zero on each entry, because the language or the
                    // toggle states may have changed the labels since the last visit.
                    menuWidth = 0;
                    languageWidth = 0;
                    optionWidth = 0;
                    Font.setFont(GameScreen.drawables[0]);
                    // Same save test as in state 0. It is needed here because the pause menu hides
                    // entry 706 by the same flag.
                    if (!Font.isRecordEmpty(GameScreen.levelRecordId) && !Font.isRecordEmpty(GameScreen.progressRecordId)) {
                        hasSaveData = false;
                    } else {
                        hasSaveData = true;
                    }
                    // Language names come from Font.getEntry(k, 0) rather than from text ids, and
                    // only the widest one is kept.
                    for (int k = 0; k < languageCount; k++) {
                        Font.getEntry(k, 0, scratchText);
                        int width;
                        if ((width = Font.stringWidth(scratchText)) > languageWidth) {
                            languageWidth = width;
                        }
                    }
                    for (int k = 0; k < bottomMenuCount; k++) {
                        // Toggle rows show their id when on and id + 1 when off, read from
                        // hintsOn, musicEnabled and orderLinesOn.
                        switch (optionIds[k]) {
                            case 675:
                                if (!GameScreen.hintsOn) {
                                    menuLabels[k] = Font.getText(optionIds[k] + 1, menuLabels[k]);
                                    break;
                                }
                                menuLabels[k] = Font.getText(optionIds[k], menuLabels[k]);
                                break;
                            case 677:
                                if (!GameScreen.musicEnabled) {
                                    menuLabels[k] = Font.getText(optionIds[k] + 1, menuLabels[k]);
                                    break;
                                }
                                menuLabels[k] = Font.getText(optionIds[k], menuLabels[k]);
                                break;
                            case 681:
                                if (!GameScreen.orderLinesOn) {
                                    menuLabels[k] = Font.getText(optionIds[k] + 1, menuLabels[k]);
                                    break;
                                }
                                menuLabels[k] = Font.getText(optionIds[k], menuLabels[k]);
                                break;
                            default:
                                menuLabels[k] = Font.getText(optionIds[k], menuLabels[k]);
                                break;
                        }
                        int width;
                        if ((width = Font.stringWidth(menuLabels[k])) > optionWidth) {
                            optionWidth = width;
                        }
                    }
                    // Pause labels are fetched in inventoryIds order, so headerLabels[k] matches
                    // inventoryIds[k] and the state 3 cursor index.
                    for (int k = 0; k < headerMenuCount; k++) {
                        headerLabels[k] = Font.getText(inventoryIds[k], headerLabels[k]);
                        int width;
                        if ((width = Font.stringWidth(headerLabels[k])) > menuWidth) {
                            menuWidth = width;
                        }
                    }
                    // Adds 28 pixels of padding to each width; a widest label of 100 gives a box
                    // 128 wide.
                    menuWidth += 28;
                    languageWidth += 28;
                    optionWidth += 28;
                    cursor = 0;
                    stateId = id;
                    return;
                }
            case 4:
                // Resets sprite 9 to palette 0; the state 24 and 25 paint switch that sprite's
                // palette by faction.
                SpriteTable.entries[9].selectPalette(0);
                cursor = 0;
                stateId = id;
                // The text scroll restarts at the top.
                scrollY = 0;
                return;
            case 5:
                SpriteTable.entries[9].selectPalette(0);
                cursor = 0;
                stateId = id;
                scrollY = 0;
                return;
            // Draws the static level-select backdrop once into MapView.graphics: a solid fill,
            // frame 105 of sprite 9 and frame 0 of sprite 37. The state 6 paint starts each frame
            // by drawing MapView.sourceImage.
            case 6:
                {
                    SpriteTable.entries[9].selectPalette(0);
                    cursor = 0;
                    stateId = id;
                    GfxPainter g;
                    Sprite.setRenderer(g = MapView.graphics);
                    Font.setGraphics(g);
                    Sprite levelIcons = SpriteTable.entries[37];
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(1464494);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    SpriteTable.entries[9].drawFrame(105, 0, 0, 0);
                    levelIcons.drawFrame(0, 7, 75, 0);
                    // Makes sure sprites 38 and 21 are loaded; loadResources skips any sprite
                    // whose flag 0x800 is already set.
                    loadResources();
                    // Puts the grid cursor on the cell holding selectedCampaign, taking the first
                    // match in row-major order. When no cell matches, selectedRow and selectedCol
                    // keep their values from the last visit.
                    for (int row = 0; row < 6; row++) {
                        for (int col = 0; col < 6; col++) {
                            if (UiLayout.stateTransitions[row][col] == GameScreen.selectedCampaign) {
                                selectedRow = row;
                                selectedCol = col;
                                return;
                            }
                        }
                    }
                    return;
                }
            case 7:
                cursor = 0;
                stateId = id;
                return;
            case 8:
            case 27:
                stateId = id;
                paintBackdrop(MapView.graphics);
                return;
            // Counts scripts 0–9 that are active and have field 8 equal to 1, stopping once two
            // are found. Only whether the count is zero matters: none gives title 666, otherwise
            // 665.
            case 10:
                {
                    stateId = id;
                    MissionHud.page = 1;
                    int found = 0;
                    for (int k = 0; k < 10 && found < 2; k++) {
                        if (EntityTable.isScriptActive(k) && EntityTable.getScriptField(k, 8) == 1) {
                            found++;
                        }
                    }
                    if (found == 0) {
                        MissionHud.titleTextId = 666;
                        return;
                    }
                    MissionHud.titleTextId = 665;
                    return;
                }
            case 11:
                return;
            case 12:
                return;
            case 13:
                SpriteTable.entries[9].selectPalette(0);
                stateId = id;
                cursor = 0;
                return;
            case 14:
                scrollOffset = 0;
                stateId = id;
                (pendingText = new TextBuffer(10000, 0)).clear();
                for (int k = 578; k <= 648; k++) {
                    pendingText = pendingText.append(Font.getText(k, scratchText));
                    pendingText = pendingText.append(separatorText);
                }
                return;
            // Resets the vertical scroll and opens the first page; the left and right presses in
            // update then move between pages.
            case 17:
                scrollOffset = 0;
                pageIndex = 0;
                stateId = id;
                return;
            case 18:
                // Id 18 does not set stateId to 18 itself: it resets sprite 9's palette and
                // re-enters state 0.
                SpriteTable.entries[9].selectPalette(0);
                setState(0);
                return;
            case 19:
                stateId = id;
                return;
            case 20:
                stateId = id;
                return;
            case 21:
                stateId = id;
                // Wraps the prompt to screenWidth − 5 on entry; the state 21 paint wraps it again
                // on each frame.
                Font.wrap(scratchText = Font.getText(658, scratchText), scratchWidths, GameScreen.screenWidth - 5, (short) 124);
                return;
            case 22:
                stateId = id;
                Font.wrap(scratchText = Font.getText(707, scratchText), scratchWidths, GameScreen.screenWidth - 5, (short) 124);
                return;
            case 23:
                stateId = id;
                Font.wrap(scratchText = Font.getText(706, scratchText), scratchWidths, GameScreen.screenWidth - 5, (short) 124);
                return;
            case 24:
                // Starts the tree cursor at column 0, row 0 and clears the screen to the backdrop.
                treeRow = 0;
                treeColumn = 0;
                stateId = id;
                paintBackdrop(MapView.graphics);
                return;
            case 25:
                // hardMode is true unless level column 19 is exactly 1, so both −1 and 0 start in
                // hard mode.
                hardMode = GameWorld.levelInfo(GameWorld.currentLevel, 19) != 1;
                stateId = id;
                selectedOption = 0;
                // selectTimer is shared with state 0, so it is cleared here before state 25 counts
                // it down.
                selectTimer = -1;
                return;
            case 26:
                stateId = id;
                Font.wrap(scratchText = Font.getText(659, scratchText), scratchWidths, GameScreen.screenWidth - 5, (short) 124);
                return;
            default:
                return;
        }
    }

    /**
     * Undoes state-specific setup, then sets stateId to −1 and cursor to 0. update calls it before
     * most setState calls, so each screen starts from a cleared cursor.
     */
    public static void leaveState() {
        switch (stateId) {
            case 4:
                // Leaving state 4 or 5 reinitialises the game systems through
                // GameWorld.initSystems.
                GameWorld.initSystems();
                break;
            case 5:
                GameWorld.initSystems();
                break;
            case 14:
                // Drops the credits buffer that setState(14) built.
                pendingText = null;
                break;
            case 18:
                // Clears the typing arrays, so the next text starts with no revealed lines.
                for (int i = 0; i < 20; i++) {
                    visibleLines[i] = wordEnds[i] = 0;
                }
                break;
            default:
                break;
        }
        stateId = -1;
        cursor = 0;
    }

    /**
     * Runs one tick for the current screen. Key masks are tested with MainCanvas.pressed for
     * single presses and with isHeld for repeating scrolls. States 14 and 17 break out of the
     * switch into the shared page navigation at the end; every other state returns from inside the
     * switch.
     */
    public static void update() {
        switch (stateId) {
            case 0:
                updateDrift();
                // A press arms the timer even while the menu slides in. Once the slide has
                // finished, the action fires on the ninth tick: the press tick takes the timer to
                // 7, seven more ticks reach 0, and the next tick acts.
                if (selectTimer == -1 && MainCanvas.pressed(4144)) {
                    selectTimer = 8;
                }
                if (menuSpacing > 32 && (menuSpacing -= 6) < 32) {
                    menuSpacing = 32;
                }
                // While the menu is sliding, the tick ends here, so cursor moves and the confirm
                // countdown wait until the slide finishes.
                if (menuTranslate > 0) {
                    if ((menuTranslate -= 22) < 0) {
                        menuTranslate = 0;
                    }
                    return;
                }
                if (selectTimer > 0) {
                    selectTimer--;
                    return;
                }
                if (selectTimer == 0) {
                    selectTimer = -1;
                    // The action is chosen by the id under the cursor, not by its index, so
                    // reordering mainMenuIds keeps each action with its entry.
                    switch (mainMenuIds[cursor]) {
                        case 4:
                            leaveState();
                            setState(13);
                            break;
                        case 649:
                            {
                                leaveState();
                                loadResources();
                                // Counts the set bits 0–7 of gdiTreeUnlocked; the faction test
                                // below compares progress against this count.
                                int gdiCount = 0;
                                for (int bit = 0; bit <= 7; bit++) {
                                    if ((GameScreen.gdiTreeUnlocked & 1 << bit) != 0) {
                                        gdiCount++;
                                    }
                                }
                                int faction;
                                // Picks the faction for the tree screen. It is 0 when firstCampaignProgress
                                // is positive and exceeds the gdiTreeUnlocked bit count minus 2.
                                // Otherwise it is 1 when secondCampaignProgress − 6 exceeds the
                                // nodTreeUnlocked bit count, and −1 otherwise, which opens the
                                // level select directly. Example: firstCampaignProgress 3 with bits 0b0101
                                // set gives 3 > 2 − 2, so faction 0.
                                if (GameScreen.firstCampaignProgress > gdiCount - 2 && GameScreen.firstCampaignProgress > 0) {
                                    faction = 0;
                                } else {
                                    // Same bit count for nodTreeUnlocked. Example:
                                    // secondCampaignProgress 9 with two bits set gives 9 − 6 = 3 >
                                    // 2, so faction 1.
                                    int nodCount = 0;
                                    for (int bit = 0; bit <= 7; bit++) {
                                        if ((GameScreen.nodTreeUnlocked & 1 << bit) != 0) {
                                            nodCount++;
                                        }
                                    }
                                    faction = GameScreen.secondCampaignProgress - 6 > nodCount ? 1 : -1;
                                }
                                if (faction != -1) {
                                    // The faction reaches the tree screen through
                                    // GameWorld.playerFaction. The main-menu paint resets playerFaction to 0
                                    // every frame, so it is set only after the menu has been left.
                                    GameWorld.playerFaction = faction;
                                    setState(24);
                                    return;
                                }
                                // With faction −1, the level select opens directly, without the
                                // tree.
                                setState(6);
                                return;
                            }
                        case 651:
                            // Settings are written before switching to state 2.
                            GameScreen.saveSettings();
                            leaveState();
                            setState(2);
                            return;
                        case 652:
                            // Only missions 0–11 start; for any other value the tick ends without
                            // a state change. A valid mission sets currentLevel, loads the
                            // column-18 resource unless it is −1, and starts the column-12 dialog.
                            if (GameScreen.selectedMission >= 0 && GameScreen.selectedMission < 12) {
                                leaveState();
                                int music;
                                if ((music = GameWorld.levelInfo(GameWorld.currentLevel = GameScreen.selectedMission, 18)) != -1) {
                                    Font.loadResource(music);
                                }
                                DialogScreen.start(GameWorld.levelInfo(GameWorld.currentLevel, 12), true, true);
                                return;
                            }
                            break;
                        case 653:
                            leaveState();
                            setState(7);
                            return;
                        case 654:
                            leaveState();
                            setState(17);
                            return;
                        case 655:
                            leaveState();
                            setState(14);
                            return;
                        case 656:
                            return;
                        case 706:
                            // Runs only when a save exists, that is while hasSaveData is false. It
                            // reads the head of the level record, loads the column-18 resource for
                            // the saved level and hands over to GameScreen state 8.
                            if (!hasSaveData) {
                                readLevelHead();
                                int music;
                                if ((music = GameWorld.levelInfo(GameWorld.currentLevel, 18)) != -1) {
                                    Font.loadResource(music);
                                }
                                GameScreen.setState(8);
                                gameLoaded = true;
                                return;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Either of these masks opens the exit prompt, state 13.
                if (MainCanvas.pressed(524288) || MainCanvas.pressed(524352)) {
                    leaveState();
                    setState(13);
                    return;
                }
                // Up move. The cursor steps back, skipping 651 while more games are unavailable
                // and 706 while there is no save. Example with both hidden: from 653 at index 3,
                // index 2 is 651 so it goes to 1, and index 1 is 706 so it goes to 0. Below 0 the
                // cursor wraps to the last entry.
                if (MainCanvas.pressed(513)) {
                    if (--cursor >= 0 && !moreGames.isAvailable() && mainMenuIds[cursor] == 651) {
                        cursor--;
                    }
                    if (cursor >= 0 && hasSaveData && mainMenuIds[cursor] == 706) {
                        cursor--;
                    }
                    if (cursor < 0) {
                        cursor = mainMenuCount - 1;
                    }
                    // The scroll window follows the cursor up when the cursor moves above the
                    // first shown entry.
                    if (cursor < firstVisible) {
                        firstVisible = cursor;
                    }
                    // Counts the shown entries from firstVisible through the cursor. If there are
                    // more than 4, the window moves so the cursor is the fourth shown entry.
                    // Example: with all six shown and the cursor wrapped to index 5, the count is
                    // 6, and walking back four shown entries sets firstVisible to 2.
                    int shown = 0;
                    for (int k = firstVisible; k < mainMenuIds.length; k++) {
                        if ((moreGames.isAvailable() || mainMenuIds[k] != 651) && (!hasSaveData || mainMenuIds[k] != 706)) {
                            shown++;
                        }
                        if (k == cursor) {
                            break;
                        }
                    }
                    if (shown > 4) {
                        firstVisible = cursor;
                        int counted = 0;
                        for (int k = cursor; k >= 0; k--) {
                            if ((moreGames.isAvailable() || mainMenuIds[k] != 651) && (!hasSaveData || mainMenuIds[k] != 706)) {
                                counted++;
                            }
                            if (counted == 4) {
                                firstVisible = k;
                                return;
                            }
                        }
                    }
                    return;
                }
                // Down move. A wrap past the end resets the window to the top. 706 is tested
                // before 651 because they sit at indexes 1 and 2, so both can be skipped in one
                // press: from index 0 with both hidden, the cursor ends on 3.
                if (MainCanvas.pressed(32770)) {
                    if (++cursor >= mainMenuCount) {
                        cursor = 0;
                        firstVisible = 0;
                    }
                    if (hasSaveData && mainMenuIds[cursor] == 706) {
                        cursor++;
                    }
                    if (!moreGames.isAvailable() && mainMenuIds[cursor] == 651) {
                        cursor++;
                    }
                    // Same window rule as for the up move. With firstVisible 0 and the cursor
                    // reaching index 4 while all entries are shown, the count is 5, so
                    // firstVisible becomes 1.
                    int shown = 0;
                    for (int k = firstVisible; k < mainMenuIds.length; k++) {
                        if ((moreGames.isAvailable() || mainMenuIds[k] != 651) && (!hasSaveData || mainMenuIds[k] != 706)) {
                            shown++;
                        }
                        if (k == cursor) {
                            break;
                        }
                    }
                    if (shown > 4) {
                        firstVisible = cursor;
                        int counted = 0;
                        for (int k = cursor; k >= 0; k--) {
                            if ((moreGames.isAvailable() || mainMenuIds[k] != 651) && (!hasSaveData || mainMenuIds[k] != 706)) {
                                counted++;
                            }
                            if (counted == 4) {
                                firstVisible = k;
                                return;
                            }
                        }
                    }
                    return;
                }
                return;
            case 1:
                // A confirm does not leave the list; the cursor stays on the chosen language.
                if (MainCanvas.pressed(4144)) {
                    // The chosen language goes into the settings record at
                    // once. When MessageQueue.mode is 4, the current dialog is reloaded.
                    Font.setLanguage(cursor);
                    MissionHud.selectedLine = -1;
                    GameScreen.saveSettings();
                    if (MissionHud.mode == 4) {
                        DialogScreen.loadCurrent();
                        return;
                    }
                } else {
                    if (MainCanvas.pressed(524352)) {
                        leaveState();
                        if (GameScreen.gameState == 6) {
                            setState(3);
                        }
                        setState(7);
                        return;
                    }
                    if (MainCanvas.pressed(513)) {
                        // Up wraps from 0 to languageCount − 1, and down wraps by modulo, so three
                        // languages run 0, 1, 2, 0.
                        if (--cursor < 0) {
                            cursor = languageCount - 1;
                            return;
                        }
                    } else if (MainCanvas.pressed(32770)) {
                        cursor = (cursor + 1) % languageCount;
                    }
                }
                return;
            case 2:
                // While the more-games component is active, each tick flushes it; once it is
                // inactive, the menu returns to state 0.
                if (moreGames.isActive()) {
                    moreGames.flush();
                    return;
                }
                leaveState();
                setState(0);
                return;
            case 3:
                // Pause-menu confirm, dispatched by the id under the cursor. Entry 706 opens the
                // load prompt only when a save exists; otherwise the press does nothing.
                if (MainCanvas.pressed(4144)) {
                    switch (inventoryIds[cursor]) {
                        case 653:
                            leaveState();
                            setState(7);
                            return;
                        case 654:
                            leaveState();
                            setState(17);
                            return;
                        case 657:
                            GameScreen.setState(5);
                            return;
                        case 658:
                            leaveState();
                            setState(21);
                            return;
                        case 660:
                            leaveState();
                            setState(19);
                            break;
                        case 661:
                            leaveState();
                            setState(10);
                            return;
                        case 706:
                            if (!hasSaveData) {
                                leaveState();
                                setState(23);
                                return;
                            }
                            return;
                        case 707:
                            leaveState();
                            setState(22);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Back from the pause menu resumes play through GameScreen.setState(5). If
                // isPaused is set, the route depends on wasPaused. With wasPaused set, it goes to
                // column 20's dialog when that value is positive, otherwise to the tree if the
                // level is completed or to the level select, both with gameState 4. Without
                // wasPaused, it opens the state 26 prompt with gameState 7. With isPaused clear,
                // stateId stays 3.
                if (MainCanvas.pressed(524352)) {
                    // With music on, soundId is zeroed and the game timer reset before play
                    // resumes.
                    if (GameScreen.musicEnabled) {
                        GameScreen.soundId = 0;
                        GameWorld.resetTimer();
                    }
                    GameScreen.setState(5);
                    if (GameScreen.isPaused) {
                        if (GameScreen.wasPaused) {
                            if (GameWorld.levelInfo(GameWorld.currentLevel, 20) > 0) {
                                DialogScreen.start(GameWorld.levelInfo(GameWorld.currentLevel, 20), false, false);
                                return;
                            }
                            if (GameWorld.levelCompleted) {
                                setState(24);
                                GameScreen.gameState = 4;
                                return;
                            }
                            setState(6);
                            GameScreen.gameState = 4;
                            return;
                        }
                        leaveState();
                        setState(26);
                        GameScreen.gameState = 7;
                        return;
                    }
                } else if (MainCanvas.pressed(513)) {
                    // Up wraps by adding headerMenuCount − 1: from 0 with 7 entries, (0 + 6) % 7 =
                    // 6.
                    cursor = (cursor + headerMenuCount - 1) % headerMenuCount;
                    // Index 2 holds 706, which is hidden while there is no save.
                    if (hasSaveData && cursor == 2) {
                        cursor--;
                        return;
                    }
                } else if (MainCanvas.pressed(32770)) {
                    // Down wraps by modulo. Index 2 (706) is stepped over while there is no save,
                    // so 1 goes to 3.
                    cursor = (cursor + 1) % headerMenuCount;
                    if (hasSaveData && cursor == 2) {
                        cursor++;
                    }
                }
                return;
            case 4:
                return;
            case 5:
                // Confirm goes to GameScreen state 8. Back goes to GameScreen state 4, re-enters
                // the main menu and restarts its sound 23.
                if (MainCanvas.pressed(4144)) {
                    leaveState();
                    GameScreen.setState(8);
                    return;
                }
                if (MainCanvas.pressed(524352)) {
                    leaveState();
                    GameScreen.setState(4);
                    setState(0);
                    if (GameScreen.musicEnabled) {
                        GameScreen.soundPlayer.clearCurrent();
                        GameScreen.soundPlayer.playSound(23);
                        return;
                    }
                } else if (MainCanvas.isHeld(32770)) {
                    // Holding down scrolls 10 pixels per tick while more than a screen of the
                    // scrollLimit height lies below the offset. Holding up scrolls back toward 0
                    // in steps of 10.
                    if (scrollLimit - scrollY > GameScreen.screenHeight) {
                        scrollY += 10;
                        return;
                    }
                } else if (MainCanvas.isHeld(513) && scrollY > 0) {
                    scrollY -= 10;
                }
                return;
            case 6:
                if (MainCanvas.pressed(4144)) {
                    // A cell is playable when it is not −1 and one of these holds: it is 0–5 and
                    // at most firstCampaignProgress, it is 6–11 and at most secondCampaignProgress, or it is 12 or
                    // above. With firstCampaignProgress at 2, cells 3–5 stay locked. Paint repeats this test
                    // for the grid icons and the cursor frame, so keep them matching.
                    if (UiLayout.stateTransitions[selectedRow][selectedCol] != -1
                            && (UiLayout.stateTransitions[selectedRow][selectedCol] <= GameScreen.firstCampaignProgress
                            || UiLayout.stateTransitions[selectedRow][selectedCol] >= 6)
                            && (UiLayout.stateTransitions[selectedRow][selectedCol] <= GameScreen.secondCampaignProgress
                            || UiLayout.stateTransitions[selectedRow][selectedCol] >= 12
                            || UiLayout.stateTransitions[selectedRow][selectedCol] < 6)) {
                        // Columns 15 and 16 are masked to 16 bits, so a value of −1 becomes
                        // 0xffff. The mission's column-18 resource is loaded unless it is −1, and
                        // then its column-12 dialog starts.
                        GameWorld.selectedSlot = GameWorld.levelInfo(GameWorld.currentLevel = UiLayout.stateTransitions[selectedRow][selectedCol], 15) & 0xffff;
                        GameWorld.modeUnitMask = GameWorld.levelInfo(GameWorld.currentLevel, 16) & 0xffff;
                        int music;
                        if ((music = GameWorld.levelInfo(GameWorld.currentLevel, 18)) != -1) {
                            Font.loadResource(music);
                        }
                        DialogScreen.start(GameWorld.levelInfo(GameWorld.currentLevel, 12), false, true);
                        return;
                    }
                    return;
                }
                if (MainCanvas.pressed(524352)) {
                    leaveState();
                    setState(0);
                    return;
                }
                // The grid cursor wraps on all four sides. Rows and columns run 0–5, so up from
                // row 0 lands on 5 and right from column 5 lands on 0.
                if (MainCanvas.pressed(513)) {
                    if (--selectedRow < 0) {
                        selectedRow = 5;
                        return;
                    }
                } else if (MainCanvas.pressed(32770)) {
                    if (++selectedRow == 6) {
                        selectedRow = 0;
                        return;
                    }
                } else if (MainCanvas.pressed(8200)) {
                    if (++selectedCol == 6) {
                        selectedCol = 0;
                        return;
                    }
                } else if (MainCanvas.pressed(2052) && --selectedCol < 0) {
                    selectedCol = 5;
                }
                return;
            case 7:
                if (MainCanvas.pressed(4144)) {
                    // Option confirm, dispatched by the id under the cursor.
                    switch (optionIds[cursor]) {
                        // 650 opens the language list.
                        case 650:
                            leaveState();
                            setState(1);
                            return;
                        case 675:
                            // The assignment both flips hintsOn and picks the label: on gives text
                            // 675 and off 676, written into menuLabels[1], which paintMenu draws
                            // in game. Settings are saved, onTick(100) runs when hints turn on,
                            // and lockInput(3) follows.
                            if (GameScreen.hintsOn = !GameScreen.hintsOn) {
                                menuLabels[1] = Font.getText(optionIds[1], menuLabels[1]);
                            } else {
                                menuLabels[1] = Font.getText(optionIds[1] + 1, menuLabels[1]);
                            }
                            GameScreen.saveSettings();
                            if (GameScreen.hintsOn) {
                                GameScreen.soundPlayer.onTick(100);
                            }
                            MainCanvas.lockInput(3);
                            return;
                        case 677:
                            // Flips musicEnabled and rewrites menuLabels[0] with 677 or 678.
                            // Turning music on enables the player and restarts a sound: in game,
                            // 25 or 24 chosen by wasPaused; outside the game, 23. Turning it off
                            // stops the current sound.
                            if (GameScreen.musicEnabled = !GameScreen.musicEnabled) {
                                menuLabels[0] = Font.getText(optionIds[0], menuLabels[0]);
                            } else {
                                menuLabels[0] = Font.getText(optionIds[0] + 1, menuLabels[0]);
                            }
                            if (GameScreen.musicEnabled) {
                                GameScreen.soundPlayer.setEnabled(GameScreen.musicEnabled);
                                if (GameScreen.gameState == 6) {
                                    if (GameScreen.wasPaused) {
                                        GameScreen.soundPlayer.clearCurrent();
                                        GameScreen.soundPlayer.playSound(25);
                                    } else {
                                        GameScreen.soundPlayer.clearCurrent();
                                        GameScreen.soundPlayer.playSound(24);
                                    }
                                } else {
                                    GameScreen.soundPlayer.clearCurrent();
                                    GameScreen.soundPlayer.playSound(23);
                                }
                            } else {
                                GameScreen.soundPlayer.stopSound();
                            }
                            MainCanvas.lockInput(3);
                            return;
                        case 679:
                            // Flips tutorialOn, saves, and resumes SelectionController. Each of
                            // the eight tutorial tasks whose field 0 is 1 gets fields 0 and 2
                            // cleared. For task types 1 and 2, the entity whose id is in field 7
                            // is also removed, unless that field is −1.
                            GameScreen.tutorialOn = !GameScreen.tutorialOn;
                            GameScreen.saveSettings();
                            SelectionController.suspended = false;
                            for (int k = 0; k < 8; k++) {
                                if (TutorialManager.tasks[k][0] == 1) {
                                    TutorialManager.tasks[k][0] = 0;
                                    TutorialManager.tasks[k][2] = 0;
                                    int taskType = TutorialManager.tasks[k][1];
                                    switch (taskType) {
                                        case 1:
                                        case 2:
                                            if (TutorialManager.tasks[k][7] != -1) {
                                                Actor actor = GameWorld.findEntityById(TutorialManager.tasks[k][7]);
                                                GameWorld.removeEntity(actor);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            return;
                        case 681:
                            // Flips orderLinesOn, stores label 681 or 682 at menuLabels[3] and
                            // saves.
                            if (GameScreen.orderLinesOn = !GameScreen.orderLinesOn) {
                                menuLabels[3] = Font.getText(optionIds[3], menuLabels[3]);
                            } else {
                                menuLabels[3] = Font.getText(optionIds[3] + 1, menuLabels[3]);
                            }
                            GameScreen.saveSettings();
                            return;
                        case 683:
                            // 683 opens the reset prompt (state 20) only outside gameState 6,
                            // where that row is hidden in any case.
                            if (GameScreen.gameState != 6) {
                                leaveState();
                                setState(20);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Back returns to the pause menu in game and to the main menu otherwise.
                if (MainCanvas.pressed(524352)) {
                    leaveState();
                    if (GameScreen.gameState == 6) {
                        setState(3);
                        return;
                    }
                    setState(0);
                    return;
                }
                // Up wraps from 0 to the last row. In game, row 4 (683) is hidden, so the wrap
                // lands on 3.
                if (MainCanvas.pressed(513)) {
                    if (--cursor < 0) {
                        cursor = bottomMenuCount - 1;
                    }
                    if (GameScreen.gameState == 6 && optionIds[cursor] == 683) {
                        cursor--;
                        return;
                    }
                } else if (MainCanvas.pressed(32770)) {
                    // Down wraps by modulo. In game, reaching row 4 wraps straight to 0.
                    cursor = (cursor + 1) % bottomMenuCount;
                    if (GameScreen.gameState == 6 && optionIds[cursor] == 683) {
                        cursor = 0;
                    }
                }
                return;
            case 8:
            case 27:
                DialogScreen.handleInput();
                return;
            case 10:
                MissionHud.update();
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                // In the exit prompt, mask 32 saves settings and asks the MIDlet to stop; back
                // returns to the main menu.
                if (MainCanvas.pressed(32)) {
                    GameScreen.saveSettings();
                    SDKMIDlet.requestStop();
                    return;
                }
                if (MainCanvas.pressed(524352)) {
                    leaveState();
                    setState(0);
                    return;
                }
                return;
            case 14:
                // Held keys scroll 10 pixels per tick. Down stops once the text left below the
                // offset is no more than screenHeight − 70. Example: screenHeight 320 and
                // scrollLimit 480 allow scrolling while 480 − offset > 250, so the offset stops at
                // 230.
                if (MainCanvas.isHeld(32770)) {
                    if (scrollLimit - scrollOffset > GameScreen.screenHeight - 50 - 20) {
                        scrollOffset += 10;
                    }
                    break;
                }
                if (MainCanvas.isHeld(513)) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 10;
                    }
                    break;
                }
                // Back is read with isHeld here, unlike on the other screens.
                if (MainCanvas.isHeld(524352)) {
                    leaveState();
                    if (GameScreen.gameState == 6) {
                        setState(3);
                        break;
                    }
                    setState(0);
                }
                break;
            case 17:
                break;
            case 18:
                {
                    // Leaves for the main menu when there is no text or on a confirm press, and
                    // also resets selectedMission to −1.
                    if (textId == -1 || MainCanvas.pressed(4144)) {
                        leaveState();
                        setState(0);
                        GameScreen.selectedMission = -1;
                    }
                    Font.getText(textId, scratchText);
                    // reveal one more character, skipping spaces
                    if (typedChars < scratchText.length()) {
                        typedChars++;
                        while (scratchText.charAt(typedChars) == ' ') {
                            typedChars++;
                        }
                    }
                    // Rebuilds visibleLines: every line whose end in wordEnds lies before
                    // typedChars is copied whole, and the next slot gets typedChars. Example:
                    // wordEnds {2, 10, 25} and typedChars 14 give visibleLines[0] = 1, [1] = 10
                    // and [2] = 14.
                    visibleLines[0] = 0;
                    int line;
                    for (line = 1; typedChars > wordEnds[line] && line < wordEnds[0] + 1; line++) {
                        visibleLines[0] = (short) line;
                        visibleLines[line] = wordEnds[line];
                    }
                    visibleLines[line] = typedChars;
                    return;
                }
            case 19:
                // Mask 32 leaves the game for GameScreen state 4; back returns to the pause menu.
                if (MainCanvas.pressed(32)) {
                    leaveState();
                    GameScreen.setState(4);
                    return;
                }
                if (MainCanvas.pressed(524352)) {
                    leaveState();
                    setState(3);
                }
                return;
            case 20:
                if (MainCanvas.pressed(32)) {
                    // Resets campaign progress and tree unlocks, saves settings and deletes the
                    // six save records. secondCampaignProgress −1 keeps cells 6–11 locked, since a
                    // cell of 6 is neither ≤ −1 nor ≥ 12. With the level and progress records
                    // gone, the resume entry is hidden the next time the menus check.
                    GameScreen.firstCampaignProgress = 0;
                    GameScreen.secondCampaignProgress = -1;
                    GameScreen.selectedCampaign = 0;
                    GameScreen.selectedFaction = 0;
                    GameScreen.selectedMission = -1;
                    GameScreen.gdiTreeUnlocked = 0;
                    GameScreen.nodTreeUnlocked = 0;
                    GameWorld.playerColorCode = 0;
                    GameScreen.saveSettings();
                    Font.deleteRecord(GameScreen.levelRecordId);
                    Font.deleteRecord(GameScreen.aiRecordId);
                    Font.deleteRecord(GameScreen.buildingsRecordId);
                    Font.deleteRecord(GameScreen.unitsRecordId);
                    Font.deleteRecord(GameScreen.creaturesRecordId);
                    Font.deleteRecord(GameScreen.progressRecordId);
                    leaveState();
                    // Either answer returns to the options list.
                    setState(7);
                    return;
                }
                if (MainCanvas.pressed(524352)) {
                    leaveState();
                    setState(7);
                    return;
                }
                return;
            case 21:
            case 26:
                // Restart: systems are reset, sprites 38 and 21 loaded, the sprite table reset and
                // GameScreen put in state 4. The mode screen (state 25) then opens with
                // restartRequested and cursorLocked set.
                if (MainCanvas.pressed(32)) {
                    GameWorld.initSystems();
                    loadResources();
                    SpriteTable.reset();
                    GameScreen.setState(4);
                    restartRequested = true;
                    cursorLocked = true;
                    setState(25);
                    return;
                }
                if (MainCanvas.pressed(524352)) {
                    new StringBuffer().append("_state = ").append(stateId).toString();
                    // Back from the state 26 prompt goes to the level select; back from state 21
                    // goes to the pause menu.
                    if (stateId == 26) {
                        leaveState();
                        setState(6);
                        return;
                    }
                    leaveState();
                    setState(3);
                }
                return;
            case 22:
                // Saving is refused while MissionHud.mode is 4 or 5, which is also when paint
                // shows text 921 and no confirm key. If a reload is pending with loadState 0, a
                // fade starts and the load state advances first.
                if (MainCanvas.pressed(32) && MissionHud.mode != 5 && MissionHud.mode != 4) {
                    GameScreen.isPaused = false;
                    if (GameWorld.reloadRequested && GameWorld.loadState == 0) {
                        Util.setFade(true, 3, true);
                        GameWorld.loadState = 2;
                        GameWorld.loadingFlag = true;
                        GameWorld.advanceLoadState();
                    }
                    // The progress record is deleted, and then each part is written in this order:
                    // progress, units, creatures, buildings, level, ai.
                    Font.deleteRecord(GameScreen.progressRecordId);
                    GameScreen.saveProgress();
                    GameScreen.saveUnits();
                    GameScreen.saveCreatures();
                    GameScreen.saveBuildings();
                    GameScreen.saveLevel();
                    GameScreen.saveAi();
                    leaveState();
                    setState(3);
                    return;
                }
                if (MainCanvas.pressed(524352)) {
                    leaveState();
                    setState(3);
                }
                return;
            case 23:
                if (MainCanvas.pressed(32)) {
                    // Clears the screen to black before reading the level head and handing over to
                    // GameScreen state 8.
                    GameWorld.initSystems();
                    MapView.graphics.setColor(0);
                    MapView.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    MapView.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    readLevelHead();
                    GameScreen.setState(8);
                    gameLoaded = true;
                    return;
                }
                if (MainCanvas.pressed(524352)) {
                    leaveState();
                    setState(3);
                }
                return;
            case 24:
                {
                    moveTimer += 3;
                    // pulseAlpha steps 1, 21, … 501 and then restarts at 1, since 521 exceeds 508.
                    if ((pulseAlpha += 20) > 508) {
                        pulseAlpha = 1;
                    }
                    // Unlock bits of the tree for playerFaction: nodTreeUnlocked when it is 1,
                    // gdiTreeUnlocked otherwise.
                    int unlocked = GameScreen.gdiTreeUnlocked;
                    if (GameWorld.playerFaction == 1) {
                        unlocked = GameScreen.nodTreeUnlocked;
                    }
                    // column 0 and 2 hold three nodes each, column 1 holds two
                    selectedNode = treeColumn * 3 + treeRow - (treeColumn > 0 ? 1 : 0);
                    // With every bit set (−1) and no purchase pending, the tree is skipped in
                    // favour of the level select; the rest of this tick still runs with stateId 6.
                    if (unlocked == -1 && confirmTimer == -1) {
                        setState(6);
                        confirmTimer = -1;
                    }
                    if (confirmTimer == -1) {
                        if (!detailView) {
                            // In the tree view, a confirm opens the detail page for the
                            // highlighted node.
                            if (MainCanvas.pressed(4144)) {
                                detailView = true;
                                return;
                            }
                            // When none of the four moves is pressed, mask 524352 ends the tick
                            // without leaving the tree.
                            if (!MainCanvas.pressed(513) && !MainCanvas.pressed(32770) && !MainCanvas.pressed(2052) && !MainCanvas.pressed(8200)) {
                                if (MainCanvas.pressed(524352)) {
                                    return;
                                }
                            } else if (MainCanvas.pressed(513)) {
                                // Up moves one row. Column 1 has no row-0 node, so reaching row 0
                                // there switches column as the hardMode field describes.
                                if (treeRow > 0) {
                                    treeRow--;
                                    moveTimer = 0;
                                    if (treeColumn == 1 && treeRow == 0) {
                                        if (!hardMode) {
                                            treeColumn = 0;
                                            return;
                                        }
                                        treeColumn = 2;
                                        return;
                                    }
                                }
                            } else if (MainCanvas.pressed(32770)) {
                                // Down moves to row 1 or row 2; from row 2 nothing happens.
                                if (treeRow == 0) {
                                    treeRow++;
                                    moveTimer = 0;
                                    return;
                                }
                                if (treeRow == 1) {
                                    treeRow++;
                                    moveTimer = 0;
                                    return;
                                }
                            } else if (MainCanvas.pressed(2052)) {
                                // At row 0, left and right jump between columns 0 and 2, skipping
                                // column 1; on rows 1 and 2 they step one column within 0–2.
                                if (treeRow != 0) {
                                    if (treeColumn > 0) {
                                        treeColumn--;
                                        moveTimer = 0;
                                        return;
                                    }
                                } else if (treeColumn == 2) {
                                    treeColumn = 0;
                                    moveTimer = 0;
                                    return;
                                }
                            } else if (MainCanvas.pressed(8200)) {
                                if (treeRow != 0) {
                                    if (treeColumn < 2) {
                                        treeColumn++;
                                        moveTimer = 0;
                                        return;
                                    }
                                } else if (treeColumn == 0) {
                                    treeColumn = 2;
                                    moveTimer = 0;
                                    return;
                                }
                            }
                        } else if (MainCanvas.pressed(32)) {
                            // Purchase rule, repeated by the detail view in paint: the node must
                            // not be owned. In column 1, row 1 needs node 0 or node 5, and row 2
                            // needs node 3. In columns 0 and 2, rows 1 and 2 need the node above
                            // (selectedNode − 1). Example: column 0, row 2 is node 2 and needs bit
                            // 1.
                            if ((unlocked & 1 << selectedNode) == 0 && (treeColumn != 1 || (treeRow != 1 || (unlocked & 0x20) != 0 || (unlocked & 1) != 0)
                                    && (treeRow != 2 || (unlocked & 1 << selectedNode - 1) != 0))
                                    && (treeColumn == 1 || treeRow <= 0 || (unlocked & 1 << selectedNode - 1) != 0)) {
                                choiceMade = true;
                                // Starts the 28-tick countdown; choiceMade makes paint blink the
                                // new node while it runs.
                                confirmTimer = 28;
                                int updated = unlocked | 1 << selectedNode;
                                if (GameWorld.playerFaction == 1) {
                                    GameScreen.nodTreeUnlocked = updated;
                                    // Unlocks are also merged into playerColorCode: the tree used
                                    // when playerFaction is 1 goes into bits 8–15, the other into bits
                                    // 0–7. nodTreeUnlocked bits 0b101 add 0x500.
                                    GameWorld.playerColorCode |= GameScreen.nodTreeUnlocked << 8;
                                } else {
                                    GameScreen.gdiTreeUnlocked = updated;
                                    GameWorld.playerColorCode |= GameScreen.gdiTreeUnlocked;
                                }
                                // Settings are saved so the unlock persists.
                                GameScreen.saveSettings();
                                detailView = false;
                                return;
                            }
                        } else if (MainCanvas.pressed(524352)) {
                            detailView = false;
                            return;
                        }
                    } else if (--confirmTimer == 0) {
                        leaveState();
                        setState(6);
                    }
                    return;
                }
            case 25:
                {
                    // 1 when level column 19 is −1, otherwise 0.
                    int noRecommendation = GameWorld.levelInfo(GameWorld.currentLevel, 19) == -1 ? 1 : 0;
                    int faction = 0;
                    // Level column 0 picks the faction side, 1 or 0, which selects the costTable
                    // row and the sprites.
                    if (GameWorld.levelInfo(GameWorld.currentLevel, 0) == 1) {
                        faction = 1;
                    }
                    // modeUnitMask follows the mode, from column 16 in hard mode and column 17
                    // otherwise.
                    if (hardMode) {
                        GameWorld.modeUnitMask = GameWorld.levelInfo(GameWorld.currentLevel, 16) & 0xffff;
                    } else {
                        GameWorld.modeUnitMask = GameWorld.levelInfo(GameWorld.currentLevel, 17) & 0xffff;
                    }
                    // When column 19 is not −1, the first tick after a restart takes the mode from
                    // it (0 gives hard mode, any other value not) and then clears
                    // restartRequested. Example: column 19 equal to 0 sets hardMode and reads
                    // modeUnitMask from column 16.
                    if (noRecommendation == 0) {
                        if (restartRequested) {
                            if (GameWorld.levelInfo(GameWorld.currentLevel, 19) == 0) {
                                hardMode = true;
                            } else {
                                hardMode = false;
                            }
                            restartRequested = false;
                        }
                        if (hardMode) {
                            GameWorld.modeUnitMask = GameWorld.levelInfo(GameWorld.currentLevel, 16) & 0xffff;
                        } else {
                            GameWorld.modeUnitMask = GameWorld.levelInfo(GameWorld.currentLevel, 17) & 0xffff;
                        }
                    }
                    // The countdown armed by a confirm runs from 22 down to 1. At 1 the level
                    // starts through GameScreen state 8, and sprite 21 is released when column 0
                    // is 0, sprite 38 otherwise.
                    if (selectTimer > 0) {
                        if (selectTimer != 1) {
                            selectTimer--;
                            return;
                        }
                        GameScreen.setState(8);
                        if (GameWorld.levelInfo(GameWorld.currentLevel, 0) == 0) {
                            SpriteTable.entries[21].release();
                        } else {
                            SpriteTable.entries[38].release();
                        }
                        confirmTimer = -1;
                    }
                    // Left or right flips the mode at any time, moves the selection back onto the
                    // mode pair, resets the list position and reloads modeUnitMask for the new
                    // mode.
                    if (!MainCanvas.pressed(2052) && !MainCanvas.pressed(8200)) {
                        if (MainCanvas.pressed(524352)) {
                            leaveState();
                            // Back replays the level's column-12 dialog when that value is
                            // positive; otherwise it opens the level select.
                            if (GameWorld.levelInfo(GameWorld.currentLevel, 12) > 0) {
                                DialogScreen.start(GameWorld.levelInfo(GameWorld.currentLevel, 12), false, true);
                            } else {
                                setState(6);
                            }
                        } else if (MainCanvas.pressed(4144)) {
                            // List actions are allowed only after a restart or when column 19
                            // matches the chosen mode: 0 for hard, 1 otherwise. Example: column 19
                            // equal to 1 with hardMode set ignores the press.
                            if (!restartRequested && GameWorld.levelInfo(GameWorld.currentLevel, 19) != (hardMode ? 0 : 1)) {
                                return;
                            }
                            // Arms the 22-tick start countdown once; later presses during the
                            // countdown only refresh selectedSlot from column 15.
                            if (selectTimer == -1) {
                                selectTimer = 22;
                                selectedOption = 0;
                                cursorLocked = true;
                            }
                            GameWorld.selectedSlot = GameWorld.levelInfo(GameWorld.currentLevel, 15) & 0xffff;
                        } else if (MainCanvas.pressed(32770)) {
                            if (!restartRequested && GameWorld.levelInfo(GameWorld.currentLevel, 19) != (hardMode ? 0 : 1)) {
                                return;
                            }
                            // The first down press moves from the mode pair into the list; later
                            // ones advance, stopping at itemCount − 1. Example: with three items,
                            // successive presses give 0, 1, 2, 2.
                            if (cursorLocked) {
                                cursorLocked = false;
                            } else if (++selectedOption == itemCount) {
                                selectedOption--;
                            }
                            itemSlide = 0;
                        } else if (MainCanvas.pressed(513)) {
                            if (!restartRequested && GameWorld.levelInfo(GameWorld.currentLevel, 19) != (hardMode ? 0 : 1)) {
                                return;
                            }
                            // An up press at the first item moves back to the mode pair; the
                            // option index stays at least 0.
                            if (selectedOption <= 0) {
                                cursorLocked = true;
                            }
                            if (--selectedOption < 0) {
                                selectedOption = 0;
                            }
                            itemSlide = 0;
                        }
                    } else {
                        hardMode = !hardMode;
                        cursorLocked = true;
                        selectedOption = 0;
                        if (hardMode) {
                            GameWorld.modeUnitMask = GameWorld.levelInfo(GameWorld.currentLevel, 16) & 0xffff;
                        } else {
                            GameWorld.modeUnitMask = GameWorld.levelInfo(GameWorld.currentLevel, 17) & 0xffff;
                        }
                    }
                    if (itemSlide < 10) {
                        itemSlide += 3;
                    }
                    // The list is rebuilt every tick from unitTables[0][faction]. In hard mode it
                    // holds entries from index 3 whose bit is clear in modeUnitMask. Otherwise
                    // the first three entries come first, each listed when its bit is clear in
                    // selectedSlot and counted in visibleCount. After them come entries from index
                    // 3 whose bit is clear in modeUnitMask and whose id is not 0, 4, 5 or 9.
                    // Paint draws the first visibleCount items with the building frames and texts.
                    itemCount = 0;
                    visibleCount = 0;
                    for (int k = 0; k < MissionHud.costTable[0][faction].length; k++) {
                        // With hardMode clear, entries 0–2 whose bit is clear in selectedSlot are
                        // counted. These same entries are listed first, so the first visibleCount
                        // items are exactly them. Example: ids 0, 1 and 2 with selectedSlot 2 (bit
                        // 1 set) count ids 0 and 2, giving visibleCount 2.
                        if (k < 3 && !hardMode && (1 << MissionHud.costTable[0][faction][k] & GameWorld.selectedSlot) == 0) {
                            visibleCount++;
                        }
                        // Example: with hardMode clear, k = 1 takes the selectedSlot test, and k =
                        // 4 holding id 7 is listed when bit 7 of modeUnitMask is clear. With
                        // hardMode set, entries below index 3 fail the second clause and are never
                        // listed.
                        if (k >= 3 && !hardMode || hardMode
                                ? (hardMode || (1 << MissionHud.costTable[0][faction][k] & GameWorld.modeUnitMask) == 0 && MissionHud.costTable[0][faction][k] != 0
                                && MissionHud.costTable[0][faction][k] != 5 && MissionHud.costTable[0][faction][k] != 4 && MissionHud.costTable[0][faction][k] != 9)
                                && (!hardMode || k >= 3 && (1 << MissionHud.costTable[0][faction][k] & GameWorld.modeUnitMask) == 0)
                                : (1 << MissionHud.costTable[0][faction][k] & GameWorld.selectedSlot) == 0) {
                            menuItemIds[itemCount++] = MissionHud.costTable[0][faction][k];
                        }
                    }
                    return;
                }
            default:
                return;
        }
        // page navigation shared by states 14 and 17
        if (MainCanvas.pressed(2052)) {
            if (--pageIndex < 0) {
                pageIndex = pageCount - 1;
            }
            while (!pageElements[pageIndex].initialized) {
                if (--pageIndex < 0) {
                    pageIndex = pageCount - 1;
                }
            }
        } else if (MainCanvas.pressed(8200)) {
            if (++pageIndex >= pageCount) {
                pageIndex = 0;
            }
            while (!pageElements[pageIndex].initialized) {
                if (++pageIndex >= pageCount) {
                    pageIndex = 0;
                }
            }
        } else if (MainCanvas.pressed(524352)) {
            // Back leaves the pages for the pause menu in game, or for the main menu otherwise.
            leaveState();
            if (GameScreen.gameState == 6) {
                setState(3);
                return;
            }
            setState(0);
        }
    }

    /**
     * Draws the current screen; a stateId with no case draws nothing. Besides drawing, it writes
     * scratchText, scratchWidths, lineBreaks, titleLineCount and arrowFrames, sets scrollLimit in
     * state 14, and resets playerFaction to 0 in state 0.
     */
    public static void paint(GfxPainter g) {
        switch (stateId) {
            case 0:
                {
                    // bit k set means main-menu entry k is shown
                    int visibleMask = -1;
                    // −5 clears bit 2 (651, while more games are unavailable) and ~2 clears bit 1
                    // (706, while there is no save), matching the mainMenuIds order.
                    if (!moreGames.isAvailable()) {
                        visibleMask = -5;
                    }
                    if (hasSaveData) {
                        visibleMask &= ~2;
                    }
                    // Rows start 40 pixels below centerTextY plus the slide offset, so the list
                    // drops into place as menuTranslate falls to 0.
                    int top = GameScreen.centerTextY + menuTranslate + 40;
                    int length = menuTables[0].length;
                    int y = top;
                    int centerX = GameScreen.screenWidth >> 1;
                    paintHeaderBackground(true);
                    if (stateId == 0) {
                        paintDrift(g, false);
                    }
                    int shown = 0;
                    int k;
                    // At most four shown entries are drawn, starting at firstVisible; hidden
                    // entries are skipped without using a slot.
                    for (k = firstVisible; k < length && shown < 4; k++) {
                        if ((visibleMask & 1 << k) != 0) {
                            shown++;
                            // Once the slide has ended, the highlighted row uses font 6, blinking
                            // with the confirm countdown: a selectTimer of −1 or an even value
                            // gives font 6, an odd value font 5. Example: 7 % 2 = 1, so font 5 on
                            // that tick.
                            if (k == cursor && menuTranslate == 0 && selectTimer % 2 < 1) {
                                Font.setFont(GameScreen.drawables[6]);
                            } else if (k != cursor - 1 && k != cursor + 1) {
                                Font.setFont(GameScreen.drawables[5]);
                            } else {
                                Font.setFont(GameScreen.drawables[5]);
                            }
                            // Once firstCampaignProgress is positive, the first entry shows text 652 but
                            // still runs the 649 action.
                            if (menuTables[0][k] == 649 && GameScreen.firstCampaignProgress > 0) {
                                Font.getText(652, scratchText);
                            } else {
                                Font.getText(menuTables[0][k], scratchText);
                            }
                            if (menuTables[0][k] == 651) {
                                Font.setFont(GameScreen.drawables[7]);
                            }
                            if (k == cursor && menuTranslate == 0) {
                                // The highlighted label wraps to twice the distance from the
                                // centre to the right edge: on a 240-wide screen, (240 − 120) << 1
                                // = 240.
                                int wrapWidth = GameScreen.screenWidth - centerX << 1;
                                scratchWidths = Font.wrap(scratchText, scratchWidths, wrapWidth, (short) 124);
                            }
                            if (stateId == 0) {
                                if ((visibleMask & 1 << k) != 0) {
                                    if (k == cursor && menuTranslate == 0) {
                                        // A label that wraps to more than one line is drawn as
                                        // lines without a button; a single line gets paintAltRow's
                                        // button behind it. Rows other than the highlighted one
                                        // get paintRowHighlight.
                                        if (scratchWidths[0] > 1) {
                                            Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], centerX, y, 17);
                                        } else {
                                            paintAltRow(g, centerX, y);
                                            Font.drawText(scratchText, centerX, y, 17);
                                        }
                                    } else {
                                        paintRowHighlight(g, centerX, y);
                                        Font.drawText(scratchText, centerX, y, 17);
                                    }
                                    y += menuSpacing;
                                }
                            } else {
                                if (k == cursor && menuTranslate == 0) {
                                    if (scratchWidths[0] > 1) {
                                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], centerX, y, 17);
                                    } else {
                                        paintAltRow(g, centerX, y);
                                        Font.drawText(scratchText, centerX, y, 17);
                                    }
                                } else {
                                    paintRowHighlight(g, centerX, y);
                                    Font.drawText(scratchText, centerX, y, 17);
                                }
                                y += 32;
                            }
                        }
                    }
                    // An up arrow (frame 3) appears when entries are scrolled off above; a down
                    // arrow (frame 2) appears when the loop stopped before the end of the table.
                    if (firstVisible > 0) {
                        SpriteTable.entries[41].drawFrame(3, GameScreen.screenWidth >> 1, top - 12, 0);
                    }
                    if (k < length) {
                        SpriteTable.entries[41].drawFrame(2, GameScreen.screenWidth >> 1, y, 0);
                    }
                    SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                    MissionHud.drawSoftKey(21, true, 0, false, 0);
                    MissionHud.drawSoftKey(19, false, 0, false, 0);
                    // Default arrow frames are 13–16, replaced by 92–95 while each corresponding
                    // mask is held.
                    arrowFrames[0] = 13;
                    arrowFrames[1] = 14;
                    arrowFrames[2] = 15;
                    arrowFrames[3] = 16;
                    if (MainCanvas.isHeld(513)) {
                        arrowFrames[0] = 92;
                    }
                    if (MainCanvas.isHeld(32770)) {
                        arrowFrames[1] = 93;
                    }
                    if (MainCanvas.isHeld(2052)) {
                        arrowFrames[2] = 94;
                    }
                    if (MainCanvas.isHeld(8200)) {
                        arrowFrames[3] = 95;
                    }
                    GameWorld.playerFaction = 0;
                    return;
                }
            case 1:
                {
                    // In game, the language list uses the boxed paintMenu layout; otherwise it is
                    // drawn over the header background with title 650.
                    if (GameScreen.gameState == 6) {
                        paintMenu(g, true);
                        return;
                    }
                    if (GameScreen.gameState != 6) {
                        paintHeaderBackground(true);
                        Font.setFont(GameScreen.drawables[5]);
                        scratchText = Font.getText(650, scratchText);
                        int titleY = 106 + Font.lineHeight();
                        Font.drawText(scratchText, GameScreen.screenWidth >> 1, titleY, 1);
                    } else {
                        Util.drawRepeated(g, Integer.MIN_VALUE, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        int length = optionIds.length;
                        int boxHeight = ((length << 1) + 1) * Font.lineHeight();
                        int boxX = GameScreen.screenWidth - menuWidth >> 1;
                        int boxY = GameScreen.screenHeight - boxHeight >> 1;
                        g.setColor(2097152);
                        g.fillRect(boxX, boxY, menuWidth, boxHeight);
                        g.setColor(10485760);
                        g.drawRect(boxX, boxY, menuWidth, boxHeight);
                    }
                    Font.setFont(GameScreen.drawables[0]);
                    int lineHeight = Font.lineHeight();
                    int y = 160;
                    for (int k = 0; k < languageCount; k++) {
                        Font.getEntry(k, 0, scratchText);
                        // The highlighted language uses font 7 with anchor 17; the others use font
                        // 0 with anchor 1.
                        if (k == cursor) {
                            Font.setFont(GameScreen.drawables[7]);
                            Font.drawText(scratchText, GameScreen.screenWidth >> 1, y, 17);
                            Font.setFont(GameScreen.drawables[0]);
                        } else {
                            Font.drawText(scratchText, GameScreen.screenWidth >> 1, y, 1);
                        }
                        y += lineHeight;
                    }
                    SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                    MissionHud.drawSoftKey(17, false, 0, false, 0);
                    MissionHud.drawSoftKey(21, true, 0, false, 0);
                    return;
                }
            case 2:
                if (moreGames.isActive()) {
                    moreGames.sendPacket(g);
                }
                return;
            case 3:
                paintMenu(g, false);
                return;
            case 4:
                return;
            case 5:
                Font.drawText(scratchText = Font.getText(668, scratchText), GameScreen.screenWidth >> 1, 35, 1);
                MissionHud.drawSoftKeyText(Font.getText(658, scratchText), true, 0, false, false, GameWorld.playerFaction == 0 ? 0 : 1);
                MissionHud.drawSoftKeyText(Font.getText(4, scratchText), false, 0, false, false, GameWorld.playerFaction == 0 ? 0 : 1);
                return;
            case 6:
                {
                    Sprite.setRenderer(g);
                    Font.setGraphics(g);
                    Sprite levelIcons = SpriteTable.entries[37];
                    g.drawImage(MapView.sourceImage, 0, 0, 0);
                    // Level number of the selected cell, −1 for an empty cell.
                    byte level = UiLayout.stateTransitions[selectedRow][selectedCol];
                    int lockedColor = -1518305152;
                    TextBuffer titleBuffer = new TextBuffer("");
                    TextBuffer nameBuffer = new TextBuffer("");
                    TextBuffer descriptionBuffer = new TextBuffer("");
                    TextBuffer title = Font.getText(886, titleBuffer);
                    TextBuffer name;
                    TextBuffer description;
                    // Name text level + 154 and description level + 125 are shown only for cells
                    // 0–5 up to firstCampaignProgress and for cells 6–11 up to
                    // secondCampaignProgress. Every other cell, including 12 and above, shows
                    // texts 888 and 889 and is shaded. Example: level 3 within progress gives
                    // texts 157 and 128.
                    if (level != -1 && (level <= GameScreen.firstCampaignProgress && level < 6 || level <= GameScreen.secondCampaignProgress && level < 12 && level >= 6)) {
                        GameWorld.levelInfo(level, 0);
                        name = Font.getText(level + 154, nameBuffer);
                        description = Font.getText(level + 125, descriptionBuffer);
                    } else {
                        name = Font.getText(888, nameBuffer);
                        description = Font.getText(889, descriptionBuffer);
                        Util.drawRepeated(g, lockedColor, 15 + selectedCol * 35, 75 + selectedRow * 20, 35, 20);
                    }
                    SpriteTable.entries[9].drawFrame(104, 0, 0, 0);
                    Font.setFont(GameScreen.drawables[0]);
                    // The title is wrapped to 95 pixels and drawn centred at (50, 20).
                    Font.wrap(title, lineBreaks, 95, (short) 124);
                    titleLineCount = lineBreaks[0];
                    Font.drawLines(title, lineBreaks, 1, titleLineCount, 50, 20, 3);
                    Font.drawText(name, 100, 35, 3);
                    // The description box is 180 wide, centred horizontally and vertically centred
                    // on y 250. Its height is lineHeight × lines + 4: with a 12-pixel line and 3
                    // lines that is 40, so boxY is 250 − 20 = 230.
                    if (description.length() > 0) {
                        Font.setFont(GameScreen.drawables[0]);
                        scratchWidths = Font.wrap(description, scratchWidths, 180, (short) 124);
                        int boxX = (GameScreen.screenWidth - 180) / 2;
                        int boxY = 250 - (Font.lineHeight() * scratchWidths[0] + 4) / 2;
                        // Fills the box with 8-pixel tiles of frame 136, 24 across and height / 8
                        // + 1 down, clipped to the box so the last row and column are cut off.
                        g.setClip(boxX, boxY, 184, Font.lineHeight() * scratchWidths[0] + 4);
                        for (int col = 0; col < 24; col++) {
                            for (int row = 0; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 1; row++) {
                                SpriteTable.entries[9].drawFrame(136, boxX + (col << 3), boxY + (row << 3), 0);
                            }
                        }
                        // Top and bottom borders of frame 141 sit 3 pixels outside the box; the
                        // bottom border is drawn with transform 2.
                        g.setClip(boxX, boxY - 3, 184, Font.lineHeight() * scratchWidths[0] + 4 + 6);
                        for (int col = -1; col < 25; col++) {
                            SpriteTable.entries[9].drawFrame(141, boxX + (col << 3), boxY - 3, 0);
                            SpriteTable.entries[9].drawFrame(141, boxX + (col << 3), boxY + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
                        }
                        // Left and right borders use transforms 7 and 4 and are clipped to the box
                        // height.
                        g.setClip(boxX - 3, boxY, 190, Font.lineHeight() * scratchWidths[0] + 4);
                        for (int row = -1; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 2; row++) {
                            SpriteTable.entries[9].drawFrame(141, boxX - 3, boxY + (row << 3), 7);
                            SpriteTable.entries[9].drawFrame(141, boxX + 184 + 3, boxY + (row << 3), 4);
                        }
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        // The corner pieces of frame 142 are drawn after the clip is reset,
                        // because they overlap the box edges.
                        SpriteTable.entries[9].drawFrame(142, boxX, boxY - 3, 1);
                        SpriteTable.entries[9].drawFrame(142, boxX - 3, boxY + (Font.lineHeight() * scratchWidths[0] + 4), 6);
                        SpriteTable.entries[9].drawFrame(142, boxX + 180 + 4, boxY - 3, 0);
                        SpriteTable.entries[9].drawFrame(142, boxX + 180 + 4, boxY + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
                        // The text is centred at boxX + 92, the middle of the 184-pixel clip
                        // width.
                        Font.drawLines(description, scratchWidths, 1, scratchWidths[0], boxX + 90 + 2, boxY + 2, 1);
                    }
                    for (int row = 0; row < 6; row++) {
                        for (int col = 0; col < 6; col++) {
                            byte cell;
                            if ((cell = UiLayout.stateTransitions[row][col]) != -1 && (cell <= GameScreen.firstCampaignProgress || cell >= 6)
                                    && (cell <= GameScreen.secondCampaignProgress || cell >= 12 || cell < 6)) {
                                // Level column 0 picks the icon pair: faction 1 uses idle frame 1
                                // and animated frame 0, any other value idle frame 2 and animated
                                // frame 1.
                                int cellFaction = GameWorld.levelInfo(cell, 0);
                                int activeFrame = 1;
                                if (cellFaction == 1) {
                                    activeFrame = 0;
                                }
                                int idleFrame = 2;
                                if (cellFaction == 1) {
                                    idleFrame = 1;
                                }
                                if (cell != GameScreen.firstCampaignProgress && cell != GameScreen.secondCampaignProgress) {
                                    // Each grid cell sits at (15 + col × 35, 75 + row × 20) and is
                                    // 35 by 20, with the icon at its centre (+17, +10). Cells
                                    // equal to firstCampaignProgress or secondCampaignProgress animate, switching part
                                    // every 4 frames.
                                    levelIcons.drawFrame(idleFrame, 15 + col * 35 + 17, 75 + row * 20 + 10, 0);
                                } else {
                                    levelIcons.drawAnimationFrame(activeFrame, GameScreen.frameCount / 4 % 2, 15 + col * 35 + 17, 75 + row * 20 + 10, 0);
                                }
                            }
                        }
                    }
                    g.setClip(13, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    byte current;
                    // Cursor frame 3 marks a playable cell and frame 2 a locked one, using the
                    // same test as update. Each alternates two animation parts every 4 frames and
                    // is clipped to x 13 and beyond.
                    if ((current = UiLayout.stateTransitions[selectedRow][selectedCol]) != -1 && (current <= GameScreen.firstCampaignProgress || current >= 6)
                            && (current <= GameScreen.secondCampaignProgress || current >= 12 || current < 6)) {
                        levelIcons.drawAnimationFrame(3, GameScreen.frameCount / 4 % 2, 15 + selectedCol * 35 + 17, 75 + selectedRow * 20 + 10, 0);
                    } else {
                        levelIcons.drawAnimationFrame(2, GameScreen.frameCount / 4 % 2, 15 + selectedCol * 35 + 17, 75 + selectedRow * 20 + 10, 0);
                    }
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                    MissionHud.drawSoftKey(21, true, 0, false, 0);
                    MissionHud.drawSoftKey(17, false, 0, false, 0);
                    return;
                }
            case 7:
                {
                    // In game, the options use paintMenu; otherwise the rows are right-aligned at
                    // screenWidth − 20 with anchor 24 and spaced by font 7's line height.
                    if (GameScreen.gameState == 6) {
                        paintMenu(g, true);
                        return;
                    }
                    int y = GameScreen.screenHeight >> 1;
                    int x = GameScreen.screenWidth - 20;
                    int anchor = 24;
                    Font.setFont(GameScreen.drawables[7]);
                    int lineHeight = Font.lineHeight();
                    Font.setFont(GameScreen.drawables[0]);
                    if (GameScreen.gameState != 6) {
                        paintHeaderBackground(true);
                    } else {
                        paintFill(g, Integer.MIN_VALUE);
                        int boxHeight = 15 + (optionIds.length - 2) * (Font.lineHeight() + 4);
                        if (Font.currentLanguage() > 0) {
                            boxHeight += Font.lineHeight();
                        }
                        int boxX = GameScreen.screenWidth - menuWidth >> 1;
                        y = GameScreen.screenHeight - boxHeight >> 1;
                        anchor = 1;
                        g.setColor(2097152);
                        g.fillRect(boxX, y, menuWidth, boxHeight);
                        g.setColor(10485760);
                        g.drawRect(boxX, y, menuWidth, boxHeight);
                        x = GameScreen.screenWidth >> 1;
                        y += 15;
                    }
                    // Each row uses font 7 when the cursor is on its index and font 0 otherwise;
                    // the toggle rows pick id or id + 1 from the same flags that setState(3)
                    // reads.
                    if (cursor == 0) {
                        Font.setFont(GameScreen.drawables[7]);
                    } else {
                        Font.setFont(GameScreen.drawables[0]);
                    }
                    if (GameScreen.musicEnabled) {
                        Font.getText(optionIds[0], scratchText);
                    } else {
                        Font.getText(optionIds[0] + 1, scratchText);
                    }
                    Font.drawText(scratchText, x, y, anchor);
                    if (GameScreen.gameState == 6) {
                        y += 4 + Font.lineHeight();
                    } else {
                        y += lineHeight;
                    }
                    if (cursor == 1) {
                        Font.setFont(GameScreen.drawables[7]);
                    } else {
                        Font.setFont(GameScreen.drawables[0]);
                    }
                    if (GameScreen.hintsOn) {
                        Font.getText(optionIds[1], scratchText);
                    } else {
                        Font.getText(optionIds[1] + 1, scratchText);
                    }
                    Font.drawText(scratchText, x, y, anchor);
                    if (GameScreen.gameState == 6) {
                        y += 4 + Font.lineHeight();
                    } else {
                        y += lineHeight;
                    }
                    if (GameScreen.gameState != 6) {
                        if (cursor == 2) {
                            Font.setFont(GameScreen.drawables[7]);
                        } else {
                            Font.setFont(GameScreen.drawables[0]);
                        }
                        Font.getText(optionIds[2], scratchText);
                        Font.drawText(scratchText, x, y, anchor);
                        if (GameScreen.gameState == 6) {
                            y += 4 + Font.lineHeight();
                        } else {
                            y += lineHeight;
                        }
                    }
                    if (cursor == 3) {
                        Font.setFont(GameScreen.drawables[7]);
                    } else {
                        Font.setFont(GameScreen.drawables[0]);
                    }
                    if (GameScreen.orderLinesOn) {
                        Font.getText(optionIds[3], scratchText);
                    } else {
                        Font.getText(optionIds[3] + 1, scratchText);
                    }
                    // The order-lines label wraps to x pixels, and y then advances by one line
                    // height per wrapped line, so a two-line label pushes row 4 down by two lines.
                    int wrapWidth = x;
                    if (GameScreen.gameState == 6) {
                        wrapWidth = GameScreen.screenWidth;
                    }
                    if ((scratchWidths = Font.wrap(scratchText, scratchWidths, wrapWidth, (short) 124))[0] > 1) {
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], x, y, anchor);
                    } else {
                        Font.drawText(scratchText, x, y, anchor);
                    }
                    if (GameScreen.gameState == 6) {
                        y += (4 + Font.lineHeight()) * scratchWidths[0];
                    } else {
                        y += lineHeight * scratchWidths[0];
                    }
                    // Row 4 (683) is drawn only outside gameState 6, matching the cursor skip in
                    // update.
                    if (GameScreen.gameState != 6) {
                        if (cursor == 4) {
                            Font.setFont(GameScreen.drawables[7]);
                        } else {
                            Font.setFont(GameScreen.drawables[0]);
                        }
                        Font.getText(optionIds[4], scratchText);
                        Font.drawText(scratchText, x, y, anchor);
                    }
                    Sprite buttons = SpriteTable.entries[40];
                    buttons.drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                    if (GameScreen.gameState != 6) {
                        MissionHud.drawSoftKey(21, true, 0, false, 0);
                    } else if (cursor != 4) {
                        MissionHud.drawSoftKey(21, true, 0, false, 0);
                    }
                    MissionHud.drawSoftKey(17, false, 0, false, 0);
                    if (GameScreen.gameState != 6) {
                        scratchText = Font.getText(653, scratchText);
                        Font.setFont(GameScreen.drawables[5]);
                        Font.drawText(scratchText, 120, 106 + Font.lineHeight(), 1);
                        return;
                    }
                    scratchText = Font.getText(653, scratchText);
                    Font.setFont(GameScreen.drawables[5]);
                    Font.drawText(scratchText, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 3, 1);
                    return;
                }
            case 8:
            case 27:
                {
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    Sprite background = SpriteTable.entries[32];
                    background.drawFrame(0, 0, 0, 0);
                    DialogScreen.render(g);
                    return;
                }
            case 10:
                MissionHud.paint(g, false, true);
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                paintHeaderBackground(true);
                scratchText = Font.getText(17, scratchText);
                Font.setFont(GameScreen.drawables[5]);
                Font.drawText(scratchText, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 1);
                SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                MissionHud.drawSoftKey(19, false, 0, false, 0);
                MissionHud.drawSoftKey(21, true, 0, false, 0);
                return;
            case 14:
                {
                    // Credits: the text built by setState(14) is formatted with appVersion and
                    // wrapped on every frame, 200 pixels wide on a portrait screen and 280
                    // otherwise.
                    TextBuffer text = pendingText;
                    int wrapWidth;
                    if (GameScreen.screenHeight > GameScreen.screenWidth) {
                        wrapWidth = 200;
                    } else {
                        wrapWidth = 280;
                    }
                    g.drawImage(MapView.sourceImage, 0, 0, 0);
                    Font.setFont(GameScreen.drawables[0]);
                    TextBuffer formatted;
                    Font.wrap(formatted = text.format(GameScreen.appVersion), lineBreaks, wrapWidth, (short) 124);
                    short lineCount = lineBreaks[0];
                    // Lines are clipped to the band from y 50 down to 38 pixels above the bottom,
                    // and drawing starts at y 50 − scrollOffset.
                    g.setClip(0, 50, GameScreen.screenWidth, GameScreen.screenHeight - 50 - 38);
                    Font.drawLines(formatted, lineBreaks, 1, lineCount, 20, 50 - scrollOffset, 20);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // scrollLimit is recomputed on each frame from the line count, and update's
                    // scroll check reads it on the next tick. Example: 40 lines of 12 pixels give
                    // 480.
                    scrollLimit = lineCount * Font.lineHeight();
                    scratchText = Font.getText(655, scratchText);
                    Font.setFont(GameScreen.drawables[5]);
                    Font.drawText(scratchText, GameScreen.screenWidth >> 1, 8, 17);
                    Font.setFont(GameScreen.drawables[0]);
                    // An up arrow appears once the text is scrolled; a down arrow appears while
                    // more than screenHeight − 58 pixels of text remain below the offset. Holding
                    // a key switches its arrow to the pressed frame.
                    if (scrollOffset > 0) {
                        int arrowFrame;
                        if (MainCanvas.isHeld(513)) {
                            arrowFrame = 1;
                        } else {
                            arrowFrame = 3;
                        }
                        SpriteTable.entries[41].drawFrame(arrowFrame, GameScreen.screenWidth - 30, 50, 0);
                    }
                    if (scrollLimit - scrollOffset > GameScreen.screenHeight - 20 - 38) {
                        int arrowFrame;
                        if (MainCanvas.isHeld(32770)) {
                            arrowFrame = 0;
                        } else {
                            arrowFrame = 2;
                        }
                        SpriteTable.entries[41].drawFrame(arrowFrame, GameScreen.screenWidth - 30, GameScreen.screenHeight - 38, 0);
                    }
                    SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                    MissionHud.drawSoftKey(17, false, 0, false, 0);
                    return;
                }
            case 17:
                {
                    int palette = 0;
                    // In game, the pages are drawn over a dimmed fill tinted by faction, and
                    // palette 1 is used for faction 1; otherwise they are drawn over background
                    // frame 0.
                    if (GameScreen.gameState == 6) {
                        paintFill(g, Integer.MIN_VALUE);
                        Util.drawRepeated(g, GameWorld.playerFaction == 0 ? -2147206540 : -2137587712, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        if (GameWorld.playerFaction == 1) {
                            palette = 1;
                        }
                    } else {
                        Sprite background = SpriteTable.entries[32];
                        background.drawFrame(0, 0, 0, 0);
                    }
                    // Only the initialized elements of the current page are drawn.
                    paintPage(g, pageIndex, true);
                    SpriteTable.entries[40].selectPalette(palette);
                    SpriteTable.entries[40].drawFrame(17, 0, 149, 0);
                    SpriteTable.entries[40].drawFrame(17, GameScreen.screenWidth, 149, 1);
                    SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                    MissionHud.drawSoftKey(17, false, 0, false, palette);
                    return;
                }
            case 18:
                paintHeaderBackground(true);
                Font.getText(textId, scratchText);
                Font.drawLines(scratchText, visibleLines, 1, visibleLines[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                MissionHud.drawSoftKeyText(Font.getText(6, scratchText), true, 0, false, false, 0);
                return;
            case 19:
                // Prompts 19, 21, 26, 22 and 23 share one layout: a dimmed fill, the wrapped text
                // centred on screen, font 5 for faction 0 and font 7 otherwise, and soft keys
                // tinted by faction.
                paintFill(g, -671088640);
                scratchText = Font.getText(695, scratchText);
                if (GameWorld.playerFaction == 0) {
                    Font.setFont(GameScreen.drawables[5]);
                } else {
                    Font.setFont(GameScreen.drawables[7]);
                }
                Font.wrap(scratchText, scratchWidths, GameScreen.screenWidth - 5, (short) 124);
                Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                SpriteTable.entries[40].drawFrameAtAnchor(23, 0, GameScreen.screenHeight - 25, 0, 0);
                MissionHud.drawSoftKey(19, false, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
                MissionHud.drawSoftKey(21, true, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
                return;
            case 20:
                paintHeaderBackground(true);
                scratchText = Font.getText(684, scratchText);
                Font.setFont(GameScreen.drawables[0]);
                scratchWidths = Font.wrap(scratchText, scratchWidths, GameScreen.screenWidth, (short) 124);
                Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                MissionHud.drawSoftKey(19, false, 0, false, 0);
                MissionHud.drawSoftKey(21, true, 0, false, 0);
                return;
            case 21:
            case 26:
                paintFill(g, -671088640);
                if (stateId == 26) {
                    scratchText = Font.getText(659, scratchText);
                } else {
                    scratchText = Font.getText(658, scratchText);
                }
                if (GameWorld.playerFaction == 0) {
                    Font.setFont(GameScreen.drawables[5]);
                } else {
                    Font.setFont(GameScreen.drawables[7]);
                }
                Font.wrap(scratchText, scratchWidths, GameScreen.screenWidth - 5, (short) 124);
                Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                SpriteTable.entries[40].drawFrameAtAnchor(23, 0, GameScreen.screenHeight - 25, 0, 0);
                MissionHud.drawSoftKey(19, false, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
                MissionHud.drawSoftKey(21, true, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
                return;
            case 22:
                paintFill(g, -671088640);
                // While MissionHud.mode is 4 or 5, the save prompt shows text 921 instead of 707
                // and leaves out the confirm soft key, matching update, which ignores the confirm
                // in that case.
                if (MissionHud.mode != 5 && MissionHud.mode != 4) {
                    scratchText = Font.getText(707, scratchText);
                } else {
                    scratchText = Font.getText(921, scratchText);
                }
                if (GameWorld.playerFaction == 0) {
                    Font.setFont(GameScreen.drawables[5]);
                } else {
                    Font.setFont(GameScreen.drawables[7]);
                }
                Font.wrap(scratchText, scratchWidths, GameScreen.screenWidth - 5, (short) 124);
                Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                SpriteTable.entries[40].drawFrameAtAnchor(23, 0, GameScreen.screenHeight - 25, 0, 0);
                MissionHud.drawSoftKey(19, false, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
                if (MissionHud.mode != 5 && MissionHud.mode != 4) {
                    MissionHud.drawSoftKey(21, true, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
                }
                return;
            case 23:
                paintFill(g, -671088640);
                scratchText = Font.getText(706, scratchText);
                if (GameWorld.playerFaction == 0) {
                    Font.setFont(GameScreen.drawables[5]);
                } else {
                    Font.setFont(GameScreen.drawables[7]);
                }
                Font.wrap(scratchText, scratchWidths, GameScreen.screenWidth - 5, (short) 124);
                Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                SpriteTable.entries[40].drawFrameAtAnchor(23, 0, GameScreen.screenHeight - 25, 0, 0);
                MissionHud.drawSoftKey(19, false, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
                MissionHud.drawSoftKey(21, true, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
                return;
            case 24:
                {
                    Sprite.setRenderer(g);
                    Font.setGraphics(g);
                    SpriteTable.entries[32].drawFrame(0, 0, 0, 0);
                    int palette = 0;
                    // The tree paint follows playerFaction: faction 0 uses sprite 38, the
                    // gdiTreeUnlocked bits and title 709; faction 1 uses sprite 21,
                    // nodTreeUnlocked, title 710 and palette 1.
                    int unlocked = GameScreen.gdiTreeUnlocked;
                    scratchText = Font.getText(709, scratchText);
                    int centerX = GameScreen.viewWidth >> 1;
                    Sprite tree;
                    if (GameWorld.playerFaction == 0) {
                        tree = SpriteTable.entries[38];
                    } else {
                        tree = SpriteTable.entries[21];
                    }
                    if (GameWorld.playerFaction == 1) {
                        palette = 1;
                        unlocked = GameScreen.nodTreeUnlocked;
                        scratchText = Font.getText(710, scratchText);
                    }
                    Font.setFont(GameScreen.drawables[0]);
                    SpriteTable.entries[9].selectPalette(palette);
                    if (!detailView) {
                        SpriteTable.entries[9].drawFrame(137, 0, 10, 0);
                        // The title box is as wide as the text, capped at 170; a 200-pixel title
                        // is wrapped to 170.
                        int boxWidth = Font.stringWidth(scratchText) > 170 ? 170 : Font.stringWidth(scratchText);
                        scratchWidths = Font.wrap(scratchText, scratchWidths, boxWidth, (short) 124);
                        g.setClip(40, 16, boxWidth + 4, Font.lineHeight() * scratchWidths[0] + 4);
                        for (int col = 0; col < (boxWidth + 4) / 8 + 1; col++) {
                            for (int row = 0; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 1; row++) {
                                SpriteTable.entries[9].drawFrame(136, 40 + (col << 3), 16 + (row << 3), 0);
                            }
                        }
                        g.setClip(40, 13, boxWidth + 4, Font.lineHeight() * scratchWidths[0] + 4 + 6);
                        for (int col = -1; col < (boxWidth + 4) / 8 + 2; col++) {
                            SpriteTable.entries[9].drawFrame(141, 40 + (col << 3), 13, 0);
                            SpriteTable.entries[9].drawFrame(141, 40 + (col << 3), 16 + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
                        }
                        g.setClip(37, 16, boxWidth + 4 + 6, Font.lineHeight() * scratchWidths[0] + 4);
                        for (int row = -1; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 2; row++) {
                            SpriteTable.entries[9].drawFrame(141, 37, 16 + (row << 3), 7);
                            SpriteTable.entries[9].drawFrame(141, 40 + (boxWidth + 4) + 3, 16 + (row << 3), 4);
                        }
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 40 + boxWidth / 2 + 2, 18, 1);
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        SpriteTable.entries[9].drawFrame(142, 40, 13, 1);
                        SpriteTable.entries[9].drawFrame(142, 37, 16 + (Font.lineHeight() * scratchWidths[0] + 4), 6);
                        SpriteTable.entries[9].drawFrame(142, boxWidth + 40 + 4, 13, 0);
                        SpriteTable.entries[9].drawFrame(142, boxWidth + 40 + 4, 16 + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
                        g.setColor(16753152);
                        // Connector lines run at centreX ± 74 and centreX ± 1, from y 76 down to
                        // about 205, with the left side in one colour and the right side in
                        // another.
                        g.drawLine((GameScreen.viewWidth >> 1) - 74, 76, (GameScreen.viewWidth >> 1) - 74 + 74 + 1, 76);
                        g.drawLine((GameScreen.viewWidth >> 1) - 74, 78, (GameScreen.viewWidth >> 1) - 74 + 74 - 1, 78);
                        g.drawLine((GameScreen.viewWidth >> 1) - 74 - 1, 76, (GameScreen.viewWidth >> 1) - 74 - 1, 203);
                        g.drawLine((GameScreen.viewWidth >> 1) - 74 + 1, 76, (GameScreen.viewWidth >> 1) - 74 + 1, 203);
                        g.drawLine((GameScreen.viewWidth >> 1) - 1, 79, (GameScreen.viewWidth >> 1) - 1, 205);
                        g.setColor(9765119);
                        g.drawLine((GameScreen.viewWidth >> 1) + 1, 79, (GameScreen.viewWidth >> 1) + 1, 205);
                        g.drawLine(GameScreen.viewWidth >> 1, 76, (GameScreen.viewWidth >> 1) + 74 + 1, 76);
                        g.drawLine((GameScreen.viewWidth >> 1) + 1, 78, (GameScreen.viewWidth >> 1) + 74 + 1, 78);
                        g.drawLine((GameScreen.viewWidth >> 1) + 74 + 1, 76, (GameScreen.viewWidth >> 1) + 74 + 1, 203);
                        g.drawLine((GameScreen.viewWidth >> 1) + 74 - 1, 76, (GameScreen.viewWidth >> 1) + 74 - 1, 203);
                        // When node 0 is owned, frame 10 pieces scroll along the top-left
                        // connector and frame 9 pieces run down the left and centre connectors.
                        // The left strip is clipped to 126 pixels when node 1 is owned and to 81
                        // otherwise; the centre strip to 144 when node 3 is owned. frameCount % 20
                        // moves the pieces one pixel per frame with a 20-pixel period.
                        if ((unlocked & 1) > 0) {
                            for (int step = 0; step < 5; step++) {
                                g.setClip(centerX - 74, 77, 74, 1);
                                tree.drawFrame(10, centerX - 74 - 20 + step * 20 + GameScreen.frameCount % 20, 77, 0);
                            }
                            for (int step = 0; step < 12; step++) {
                                if ((unlocked & 2) > 0) {
                                    g.setClip(centerX - 72 - 2, 77, 1, 126);
                                } else {
                                    g.setClip(centerX - 72 - 2, 77, 1, 81);
                                }
                                tree.drawFrame(9, centerX - 72 - 2, 60 + step * 20 + GameScreen.frameCount % 20, 0);
                                if ((unlocked & 8) > 0) {
                                    g.setClip(centerX, 77, 1, 144);
                                } else {
                                    g.setClip(centerX, 77, 1, 81);
                                }
                                tree.drawFrame(9, centerX, 40 + step * 20 + GameScreen.frameCount % 20 + 3, 0);
                            }
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        }
                        // Mirror of the left side for node 5 on the right, with node 6 lengthening
                        // the right strip.
                        if ((unlocked & 0x20) > 0) {
                            for (int step = 0; step < 5; step++) {
                                g.setClip(centerX, 77, 74, 1);
                                tree.drawFrame(10, centerX + 74 - step * 20 - GameScreen.frameCount % 20, 77, 0);
                            }
                            for (int step = 0; step < 12; step++) {
                                if ((unlocked & 0x40) > 0) {
                                    g.setClip(centerX + 72 + 2, 77, 1, 126);
                                } else {
                                    g.setClip(centerX + 72 + 2, 77, 1, 81);
                                }
                                tree.drawFrame(9, centerX + 72 + 2, 60 + step * 20 + GameScreen.frameCount % 20, 0);
                                if ((unlocked & 8) > 0) {
                                    g.setClip(centerX, 77, 1, 144);
                                } else {
                                    g.setClip(centerX, 77, 1, 81);
                                }
                                tree.drawFrame(9, centerX, 60 + step * 20 + GameScreen.frameCount % 20 + 3, 0);
                            }
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        }
                        for (int node = 0; node < 8; node++) {
                            int available = 0;
                            int blocked = 0;
                            // Owned nodes use palette 0 and the others palette 1. The just-bought
                            // node swaps the two on frames where frameCount % 6 is 0–2, so it
                            // blinks every three frames.
                            if (choiceMade && node == selectedNode) {
                                if (GameScreen.frameCount % 6 != 0 && GameScreen.frameCount % 6 != 1 && GameScreen.frameCount % 6 != 2) {
                                    tree.selectPalette((unlocked & 1 << node) > 0 ? 1 : 0);
                                } else {
                                    tree.selectPalette((unlocked & 1 << node) > 0 ? 0 : 1);
                                }
                            } else {
                                tree.selectPalette((unlocked & 1 << node) > 0 ? 0 : 1);
                            }
                            int nodeX = 0;
                            int nodeY = 0;
                            switch (node) {
                                case 0:
                                case 1:
                                case 2:
                                    // Nodes 0–2 (column 0) and 5–7 (column 2) are available when
                                    // the node is not owned and is either the first in its column
                                    // or below an owned node. A lower node is blocked when neither
                                    // it nor the node above is owned.
                                    if ((node == 0 || (unlocked & 1 << node - 1) > 0) && (unlocked & 1 << node) == 0) {
                                        available = 1;
                                    }
                                    if (node > 0 && (unlocked & 1 << node - 1) == 0 && (unlocked & 1 << node) == 0) {
                                        blocked = 1;
                                    }
                                    // Column 0 sits at centreX − 92 with rows at y 60 + 63 × node,
                                    // so node 2 is at y 186.
                                    nodeX = centerX - 90 - 2;
                                    nodeY = 60 + node * 63;
                                    break;
                                case 3:
                                case 4:
                                    // Node 3 is available when node 0 or node 5 is owned and node
                                    // 3 is not; node 4 is available when node 3 is owned and node
                                    // 4 is not. These conditions match the purchase rule in
                                    // update.
                                    if (node == 3 && ((unlocked & 1) > 0 || (unlocked & 0x20) > 0) && (unlocked & 8) == 0
                                            || node == 4 && (unlocked & 8) > 0 && (unlocked & 0x10) == 0) {
                                        available = 1;
                                    }
                                    if (node == 3 && (unlocked & 1) == 0 && (unlocked & 0x20) == 0
                                            || node == 4 && (unlocked & 8) == 0 && (unlocked & 0x10) == 0) {
                                        blocked = 1;
                                    }
                                    nodeX = centerX - 18;
                                    // Column 1 nodes sit at centreX − 18: node 3 at y 123 (row 1)
                                    // and node 4 at y 186 (row 2).
                                    nodeY = 60 + 63 * (node - 2);
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    if ((node == 5 || (unlocked & 1 << node - 1) > 0) && (unlocked & 1 << node) == 0) {
                                        available = 1;
                                    }
                                    if (node > 5 && (unlocked & 1 << node - 1) == 0 && (unlocked & 1 << node) == 0) {
                                        blocked = 1;
                                    }
                                    nodeX = centerX + 54 + 2;
                                    nodeY = 60 + 63 * (node - 5);
                                    break;
                                default:
                                    break;
                            }
                            // Blocked nodes use palette 2 and get lock frame 8 at their top right.
                            if (blocked != 0) {
                                tree.selectPalette(2);
                            }
                            tree.drawFrame(node, nodeX + 18, nodeY + 17, 0);
                            if (blocked != 0) {
                                tree.drawFrame(8, nodeX + 37 + 1, nodeY - 2, 0);
                            }
                            // Available nodes get a pulsing overlay of one-pixel stripes, 2 pixels
                            // apart, over a 29 × 30 area. The alpha is pulseAlpha folded at 254,
                            // so 301 gives 508 − 301 = 207, and it goes in the top byte above a
                            // fixed colour.
                            if (available != 0) {
                                int alpha;
                                if (pulseAlpha > 254) {
                                    alpha = 508 - pulseAlpha;
                                } else {
                                    alpha = pulseAlpha;
                                }
                                int color = alpha << 24 | 0x429ae8;
                                int top = nodeY + 3;
                                int left = nodeX + 3;
                                g.setClip(left, top, 29, 30);
                                int line;
                                for (line = 0; line < 15; line++) {
                                    Util.drawRepeated(g, color, left, top + (line << 1), 29, 1);
                                }
                                Util.drawRepeated(g, color, left, top + (line << 1), 29, 1);
                                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            }
                        }
                        // The cursor marker is hidden once a node has been bought.
                        if (!choiceMade) {
                            int markerX = 0;
                            switch (treeColumn) {
                                case 0:
                                    markerX = centerX - 90 - 3;
                                    break;
                                case 1:
                                    markerX = centerX - 18 - 1;
                                    break;
                                case 2:
                                    markerX = centerX + 54 + 1;
                                    break;
                                default:
                                    break;
                            }
                            // Marker y uses the row step of 63, so row 2 is at y 186.
                            int markerY = 60 + treeRow * 63;
                            SpriteTable.entries[9].drawAnimationFrame(16, GameScreen.frameCount / 2 % 2, markerX, markerY, 0);
                        }
                        // The text id is 711 + 16 × palette + 2 × selectedNode; the detail view
                        // reads id + 1 as the second text of the pair. Example: palette 1 and node
                        // 3 give 733.
                        scratchText = Font.getText(711 + (palette << 4) + (selectedNode << 1), scratchText);
                        // Hint text 890 is appended to the node text in the info box at the
                        // bottom.
                        TextBuffer hint = Font.getText(890, (TextBuffer) null);
                        scratchText = scratchText.concat(hint);
                        SpriteTable.entries[9].drawFrame(137, 200, 240, 0);
                        scratchWidths = Font.wrap(scratchText, scratchWidths, 170, (short) 124);
                        g.setClip(33, 240, 174, Font.lineHeight() * scratchWidths[0] + 4);
                        for (int col = 0; col < 22; col++) {
                            for (int row = 0; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 1; row++) {
                                SpriteTable.entries[9].drawFrame(136, 33 + (col << 3), 240 + (row << 3), 0);
                            }
                        }
                        g.setClip(33, 237, 174, Font.lineHeight() * scratchWidths[0] + 4 + 6);
                        for (int col = -1; col < 23; col++) {
                            SpriteTable.entries[9].drawFrame(141, 33 + (col << 3), 237, 0);
                            SpriteTable.entries[9].drawFrame(141, 33 + (col << 3), 240 + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
                        }
                        g.setClip(30, 240, 180, Font.lineHeight() * scratchWidths[0] + 4);
                        for (int row = -1; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 2; row++) {
                            SpriteTable.entries[9].drawFrame(141, 30, 240 + (row << 3), 7);
                            SpriteTable.entries[9].drawFrame(141, 210, 240 + (row << 3), 4);
                        }
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 120, 242, 1);
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        SpriteTable.entries[9].drawFrame(142, 33, 237, 1);
                        SpriteTable.entries[9].drawFrame(142, 30, 240 + (Font.lineHeight() * scratchWidths[0] + 4), 6);
                        SpriteTable.entries[9].drawFrame(142, 207, 237, 0);
                        SpriteTable.entries[9].drawFrame(142, 207, 240 + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
                        SpriteTable.entries[40].selectPalette(palette);
                        SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                        MissionHud.drawSoftKey(21, true, 0, false, palette);
                    } else {
                        tree.drawFrame(selectedNode, centerX, 40, 0);
                        scratchWidths = Font.wrap(scratchText = Font.getText(711 + (selectedNode << 1) + (palette << 4), scratchText), scratchWidths, 170, (short) 124);
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], centerX, 75, 1);
                        // The detail view also shows text 759 + treeColumn, with the node's second
                        // text below it, offset by one line more than the height of that block.
                        scratchWidths = Font.wrap(scratchText = Font.getText(759 + treeColumn, scratchText), scratchWidths, 215, (short) 124);
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 20, 110, 0);
                        int offset = 0 + (scratchWidths[0] + 1) * Font.lineHeight();
                        scratchWidths = Font.wrap(scratchText = Font.getText(711 + (palette << 4) + 1 + (selectedNode << 1), scratchText), scratchWidths, 215, (short) 124);
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 20, offset + 110, 0);
                        SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                        MissionHud.drawSoftKey(17, false, 0, false, palette);
                        // Same purchase test as in update. When it passes, text 891 blinks in
                        // 24-frame phases and the confirm soft key is drawn.
                        if ((unlocked & 1 << selectedNode) == 0 && (treeColumn != 1 || (treeRow != 1 || (unlocked & 0x20) != 0 || (unlocked & 1) != 0)
                                && (treeRow != 2 || (unlocked & 1 << selectedNode - 1) != 0))
                                && (treeColumn == 1 || treeRow <= 0 || (unlocked & 1 << selectedNode - 1) != 0)) {
                            if (GameScreen.frameCount / 24 % 2 == 0) {
                                scratchWidths = Font.wrap(scratchText = Font.getText(891, scratchText), scratchWidths, GameScreen.screenWidth, (short) 124);
                                Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], GameScreen.screenWidth / 2, 245 + 2 * Font.lineHeight(), 1);
                            }
                            MissionHud.drawSoftKey(21, true, 0, false, palette);
                        }
                    }
                    // Resets the tree sprite to palette 1 at the end of each frame.
                    tree.selectPalette(1);
                    return;
                }
            case 25:
                {
                    Sprite.setRenderer(g);
                    Font.setGraphics(g);
                    Font.setFont(GameScreen.drawables[0]);
                    g.drawImage(MapView.sourceImage, 0, 0, 0);
                    // Column 19 of the level, −1 when unset.
                    int recommended = GameWorld.levelInfo(GameWorld.currentLevel, 19);
                    int faction = 0;
                    if (GameWorld.levelInfo(GameWorld.currentLevel, 0) == 1) {
                        faction = 1;
                    }
                    Sprite units;
                    Sprite icons;
                    // Faction 0 draws units from sprite 38 and icons from sprite 21; faction 1
                    // swaps them and sets sprite 9 to palette 1.
                    if (faction == 0) {
                        units = SpriteTable.entries[38];
                        icons = SpriteTable.entries[21];
                        SpriteTable.entries[9].selectPalette(0);
                    } else {
                        units = SpriteTable.entries[21];
                        icons = SpriteTable.entries[38];
                        SpriteTable.entries[9].selectPalette(1);
                    }
                    units.selectPalette(0);
                    icons.selectPalette(0);
                    units.drawFrame(77, GameScreen.screenWidth >> 1, 115, 0);
                    SpriteTable.entries[9].drawFrame(137, 0, 10, 0);
                    scratchWidths = Font.wrap(scratchText = Font.getText(861, scratchText), scratchWidths, 170, (short) 124);
                    g.setClip(40, 16, 174, Font.lineHeight() * scratchWidths[0] + 4);
                    for (int col = 0; col < 22; col++) {
                        for (int row = 0; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 1; row++) {
                            SpriteTable.entries[9].drawFrame(136, 40 + (col << 3), 16 + (row << 3), 0);
                        }
                    }
                    g.setClip(40, 13, 174, Font.lineHeight() * scratchWidths[0] + 4 + 6);
                    for (int col = -1; col < 23; col++) {
                        SpriteTable.entries[9].drawFrame(141, 40 + (col << 3), 13, 0);
                        SpriteTable.entries[9].drawFrame(141, 40 + (col << 3), 16 + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
                    }
                    g.setClip(37, 16, 180, Font.lineHeight() * scratchWidths[0] + 4);
                    for (int row = -1; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 2; row++) {
                        SpriteTable.entries[9].drawFrame(141, 37, 16 + (row << 3), 7);
                        SpriteTable.entries[9].drawFrame(141, 217, 16 + (row << 3), 4);
                    }
                    Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 127, 18, 1);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    scratchText = Font.getText(895, scratchText);
                    Sprite leftSprite = SpriteTable.entries[43];
                    Sprite rightSprite;
                    int leftFrame;
                    int rightFrame;
                    // Mode pair: sprite 43 and the faction's sprite fill the left (centre − 50)
                    // and right (centre + 50) slots and swap sides with hardMode. Frame 4 or 6 of
                    // sprite 43 marks the left slot in hard mode and the right slot otherwise.
                    if (faction == 0) {
                        rightSprite = units;
                        leftFrame = 0;
                        rightFrame = 74;
                    } else {
                        rightSprite = SpriteTable.entries[21];
                        leftFrame = 2;
                        rightFrame = 72;
                    }
                    if (!hardMode) {
                        if (faction == 0) {
                            leftSprite = units;
                            rightSprite = SpriteTable.entries[43];
                            leftFrame = 72;
                            rightFrame = 1;
                        } else {
                            leftSprite = SpriteTable.entries[21];
                            rightSprite = SpriteTable.entries[43];
                            leftFrame = 74;
                            rightFrame = 3;
                        }
                        if (faction == 0) {
                            SpriteTable.entries[43].drawFrame(4, (GameScreen.screenWidth >> 1) + 50, 115, 0);
                        } else {
                            SpriteTable.entries[43].drawFrame(6, (GameScreen.screenWidth >> 1) + 50, 115, 0);
                        }
                    } else if (faction == 0) {
                        SpriteTable.entries[43].drawFrame(4, (GameScreen.screenWidth >> 1) - 50, 115, 0);
                    } else {
                        SpriteTable.entries[43].drawFrame(6, (GameScreen.screenWidth >> 1) - 50, 115, 0);
                    }
                    if (!hardMode && recommended != -1) {
                        units.selectPalette(2);
                    }
                    // While cursorLocked is set, both slots use palette 0. Otherwise the left slot
                    // takes palette 1 in hard mode and palette 2 otherwise, and the right slot
                    // takes the other one.
                    if (cursorLocked) {
                        leftSprite.selectPalette(0);
                    } else if (hardMode) {
                        leftSprite.selectPalette(1);
                    } else {
                        leftSprite.selectPalette(2);
                    }
                    // During the start countdown in hard mode, the left slot is drawn only on odd
                    // selectTimer values, so it blinks; otherwise it is drawn on every frame. The
                    // right slot below follows the same rule for the other mode.
                    if (selectTimer > 0 && hardMode && selectTimer % 2 != 0 || !hardMode || selectTimer == -1) {
                        leftSprite.drawFrame(leftFrame, (GameScreen.screenWidth >> 1) - 50, 115, 0);
                    }
                    units.selectPalette(0);
                    if (hardMode && recommended != -1) {
                        units.selectPalette(2);
                    }
                    if (cursorLocked) {
                        rightSprite.selectPalette(0);
                    } else if (hardMode) {
                        rightSprite.selectPalette(2);
                    } else {
                        rightSprite.selectPalette(1);
                    }
                    if (selectTimer > 0 && !hardMode && selectTimer % 2 != 0 || hardMode || selectTimer == -1) {
                        rightSprite.drawFrame(rightFrame, (GameScreen.screenWidth >> 1) + 50, 115, 0);
                    }
                    units.selectPalette(0);
                    // Frame 153 marks the right slot when column 19 is 0 and the left slot for any
                    // other value except −1.
                    if (recommended != -1) {
                        if (recommended == 0) {
                            SpriteTable.entries[9].drawFrame(153, (GameScreen.screenWidth >> 1) + 50, 115, 0);
                        } else {
                            SpriteTable.entries[9].drawFrame(153, (GameScreen.screenWidth >> 1) - 50, 115, 0);
                        }
                    }
                    Font.drawText(scratchText, (GameScreen.screenWidth >> 1) - 50, 65, 3);
                    if (selectTimer > 0 && !hardMode && selectTimer % 2 == 0) {
                        units.selectPalette(1);
                    } else {
                        units.selectPalette(0);
                    }
                    Font.drawText(scratchText = Font.getText(896, scratchText), (GameScreen.screenWidth >> 1) + 50, 65, 3);
                    units.selectPalette(0);
                    SpriteTable.entries[9].drawFrame(142, 40, 13, 1);
                    SpriteTable.entries[9].drawFrame(142, 37, 16 + (Font.lineHeight() * scratchWidths[0] + 4), 6);
                    SpriteTable.entries[9].drawFrame(142, 214, 13, 0);
                    SpriteTable.entries[9].drawFrame(142, 214, 16 + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
                    int frameBase = 0;
                    int descriptionId = 0;
                    int isBuilding = 0;
                    int iconOffset = 0;
                    int listY = 166;
                    if (faction == 0) {
                        iconOffset = -5;
                    }
                    // List area: the faction strip frame 76 at y 162 and at y 228, clipped above y
                    // 289, then a dark column 65 pixels wide starting at y 162.
                    g.setClip(0, 0, GameScreen.screenWidth, 289);
                    if (faction == 0) {
                        units.drawFrame(76, 0, 162, 0);
                        units.drawFrame(76, 0, 228, 0);
                    } else {
                        SpriteTable.entries[21].drawFrame(76, 0, 162, 0);
                        SpriteTable.entries[21].drawFrame(76, 0, 228, 0);
                    }
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    Util.drawRepeated(g, -16777216, 0, 162, 65, 121);
                    // The shown item is drawn at (32, 184). Unit frames start at 15 (10 for
                    // faction 1) and building frames at 83 (80 for faction 1), plus the item id;
                    // for example, faction 1 building id 2 uses frame 82. Unless cursorLocked is
                    // set, the item slides in by itemSlide; while it is set, the item is shaded.
                    if (selectedOption >= 0 && (restartRequested || GameWorld.levelInfo(GameWorld.currentLevel, 19) == (hardMode ? 0 : 1))) {
                        int frame;
                        if (selectedOption >= visibleCount && !hardMode || hardMode) {
                            if (faction == 1) {
                                frameBase = -5;
                            }
                            frame = frameBase + 15;
                        } else {
                            if (faction == 1) {
                                frameBase = -3;
                            }
                            frame = frameBase + 83;
                        }
                        listY += 18;
                        if (cursorLocked) {
                            units.drawFrame(frame + menuItemIds[selectedOption], 32, 184, 0);
                        } else {
                            units.drawFrame(frame + menuItemIds[selectedOption], 32 + itemSlide, 184, 0);
                        }
                        if (cursorLocked) {
                            Util.drawRepeated(g, -855638016, 14, 166, 38, 38);
                        }
                        listY += 20;
                    }
                    int nameId;
                    int infoId;
                    int iconFrame;
                    // Unit entries read unitTable at 34 values per id, field 32; buildings read
                    // structureTable at 22 per id, field 20. Unit id 3 gives index 3 × 34 + 32 =
                    // 134. A unit field value of 21 switches to icon frame 83 and info text 107 or
                    // 104.
                    if (selectedOption >= visibleCount && !hardMode || hardMode) {
                        if (faction == 1) {
                            frameBase = -5;
                        }
                        // Name text is 32 + id for units and 104 + id for buildings. A unit's
                        // descriptionId is 782 for faction 0 or 797 otherwise, plus field 30,
                        // minus 1, so a field-30 value of 2 gives 783 for faction 0.
                        nameId = 32 + menuItemIds[selectedOption];
                        descriptionId = (faction == 0 ? 782 : 797) + GameWorld.getUnitValue(menuItemIds[selectedOption], 30) - 1;
                        infoId = 32 + GameWorld.unitTable[menuItemIds[selectedOption] * 34 + 32];
                        iconFrame = 15 + GameWorld.unitTable[menuItemIds[selectedOption] * 34 + 32] + iconOffset;
                    } else {
                        if (faction == 1) {
                            frameBase = -3;
                        }
                        nameId = 104 + menuItemIds[selectedOption];
                        isBuilding = 1;
                        infoId = 32 + GameWorld.structureTable[menuItemIds[selectedOption] * 22 + 20];
                        iconFrame = 15 + GameWorld.structureTable[menuItemIds[selectedOption] * 22 + 20] + iconOffset;
                    }
                    if ((selectedOption >= visibleCount && !hardMode || hardMode) && GameWorld.unitTable[menuItemIds[selectedOption] * 34 + 32] == 21) {
                        iconFrame = 83;
                        if (faction == 0) {
                            infoId = 107;
                        } else {
                            infoId = 104;
                        }
                    }
                    // The next item is previewed below the shown one, and the item after it
                    // further down, each shaded, and only while list actions are allowed.
                    if (selectedOption < itemCount - 1 && (restartRequested || GameWorld.levelInfo(GameWorld.currentLevel, 19) == (hardMode ? 0 : 1))) {
                        listY += 18;
                        int frame;
                        if (selectedOption + 1 >= visibleCount && !hardMode || hardMode) {
                            if (faction == 1) {
                                frameBase = -5;
                            }
                            frame = frameBase + 15;
                        } else {
                            if (faction == 1) {
                                frameBase = -3;
                            }
                            frame = frameBase + 83;
                        }
                        if (restartRequested || GameWorld.levelInfo(GameWorld.currentLevel, 19) == (hardMode ? 0 : 1)) {
                            units.drawFrame(frame + menuItemIds[selectedOption + 1], 32, listY, 0);
                            Util.drawRepeated(g, -855638016, 13, listY - 18, 38, 38);
                            listY += 20;
                        }
                    }
                    // Text area: text 256 when list actions are blocked; 257 or 258, by mode,
                    // while the selection is on the mode pair; otherwise the item's name,
                    // description and info.
                    if (!restartRequested && GameWorld.levelInfo(GameWorld.currentLevel, 19) != (hardMode ? 0 : 1)) {
                        scratchWidths = Font.wrap(scratchText = Font.getText(256, scratchText), scratchWidths, 165, (short) 124);
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 147, 225, 3);
                    } else if (cursorLocked) {
                        if (hardMode) {
                            scratchText = Font.getText(257, scratchText);
                        } else {
                            scratchText = Font.getText(258, scratchText);
                        }
                        scratchWidths = Font.wrap(scratchText, scratchWidths, 165, (short) 124);
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 147, 225, 3);
                    } else {
                        scratchText = Font.getText(nameId, scratchText);
                        int textY = 165;
                        // Building text starts at y 187 and skips the description line; unit text
                        // starts at y 165.
                        if (isBuilding != 0) {
                            textY = 187;
                        }
                        Font.setFont(GameScreen.drawables[0]);
                        Font.drawText(scratchText, 70, textY, 4);
                        if (isBuilding == 0) {
                            // The unit line reads "-", then text 24, then ": ", then the
                            // description text, wrapped to 165 pixels; the label line below it
                            // moves down by that line count.
                            scratchText = new TextBuffer("-");
                            TextBuffer label = Font.getText(24, (TextBuffer) null);
                            scratchText = (scratchText = scratchText.concat(label)).concat(": ");
                            TextBuffer value = Font.getText(descriptionId, label);
                            scratchWidths = Font.wrap(scratchText = scratchText.concat(value), scratchWidths, 165, (short) 124);
                            Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 70, textY + Font.lineHeight(), 4);
                        }
                        int lineY = textY + Font.lineHeight();
                        scratchText = new TextBuffer("-");
                        if (isBuilding == 0) {
                            lineY += Font.lineHeight() * scratchWidths[0];
                        }
                        TextBuffer label = Font.getText(850, (TextBuffer) null);
                        scratchWidths = Font.wrap(scratchText = scratchText.concat(label), scratchWidths, 170, (short) 124);
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 70, lineY, 4);
                        scratchWidths = Font.wrap(scratchText = Font.getText(infoId, scratchText), scratchWidths, 115, (short) 124);
                        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 79, 249, 4);
                        icons.drawFrame(iconFrame, 204, 258, 0);
                    }
                    if (selectedOption < itemCount - 2 && (restartRequested || GameWorld.levelInfo(GameWorld.currentLevel, 19) == (hardMode ? 0 : 1))) {
                        int frame;
                        if (selectedOption + 2 >= visibleCount && !hardMode || hardMode) {
                            if (faction == 1) {
                                frameBase = -5;
                            }
                            frame = frameBase + 15;
                        } else {
                            if (faction == 1) {
                                frameBase = -3;
                            }
                            frame = frameBase + 83;
                        }
                        listY += 18;
                        units.drawFrame(frame + menuItemIds[selectedOption + 2], 32, listY, 0);
                        Util.drawRepeated(g, -855638016, 14, listY - 18, 38, 38);
                    }
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // Colour-ramp lines: one set stepping upward from above y 162, the other
                    // ending at y 289. Faction 0 uses colorDark and faction 1 colorLight, both
                    // read in reverse.
                    for (int k = 0; k < UiLayout.colorDark.length; k++) {
                        if (faction == 0) {
                            g.setColor(UiLayout.colorDark[UiLayout.colorDark.length - k - 1]);
                        } else {
                            g.setColor(UiLayout.colorLight[UiLayout.colorDark.length - k - 1]);
                        }
                        g.drawLine(0, 164 - k - 2, GameScreen.screenWidth, 164 - k - 2);
                        g.drawLine(0, 289 - UiLayout.colorDark.length + k, GameScreen.screenWidth, 289 - UiLayout.colorDark.length + k);
                    }
                    if (faction == 0) {
                        SpriteTable.entries[43].drawFrame(5, 0, 289, 0);
                    } else {
                        SpriteTable.entries[43].drawFrame(7, 0, 289, 0);
                    }
                    // While the selection is on the mode pair, frames 10 and 9 scroll along the
                    // panelCoords lines, shifted 100 pixels right when hardMode is clear. A and B
                    // hold horizontal lines as (x1, y, x2, fourth value not read) and scroll right
                    // and left. C and D hold vertical lines as (x, bottom, third value not read,
                    // top) and scroll up and down.
                    if (cursorLocked) {
                        int shift = 0;
                        if (!hardMode) {
                            shift = 100;
                        }
                        for (int k = 0; k < UiLayout.panelCoordsA.length / 4; k++) {
                            int x1 = UiLayout.panelCoordsA[k << 2] + shift;
                            int y1 = UiLayout.panelCoordsA[(k << 2) + 1];
                            int x2 = UiLayout.panelCoordsA[(k << 2) + 2] + shift;
                            g.setClip(x1, y1, x2 - x1, 1);
                            for (int step = -2; step < (x2 - x1) / 20 + 2; step++) {
                                units.drawFrame(10, x1 + step * 20 + GameScreen.frameCount % 20, y1, 0);
                            }
                        }
                        for (int k = 0; k < UiLayout.panelCoordsB.length / 4; k++) {
                            int x1 = UiLayout.panelCoordsB[k << 2] + shift;
                            int y1 = UiLayout.panelCoordsB[(k << 2) + 1];
                            int x2 = UiLayout.panelCoordsB[(k << 2) + 2] + shift;
                            g.setClip(x1, y1, x2 - x1, 1);
                            for (int step = -2; step < (x2 - x1) / 20 + 2; step++) {
                                units.drawFrame(10, x2 - step * 20 - GameScreen.frameCount % 20, y1, 0);
                            }
                        }
                        for (int k = 0; k < UiLayout.panelCoordsC.length / 4; k++) {
                            int x = UiLayout.panelCoordsC[k << 2] + shift;
                            int bottom = UiLayout.panelCoordsC[(k << 2) + 1];
                            int top = UiLayout.panelCoordsC[(k << 2) + 3];
                            g.setClip(x, top, 1, bottom - top);
                            for (int step = -2; step < (bottom - top) / 20 + 2; step++) {
                                units.drawFrame(9, x, bottom - step * 20 - GameScreen.frameCount % 20, 0);
                            }
                        }
                        for (int k = 0; k < UiLayout.panelCoordsD.length / 4; k++) {
                            int x = UiLayout.panelCoordsD[k << 2] + shift;
                            int bottom = UiLayout.panelCoordsD[(k << 2) + 1];
                            int top = UiLayout.panelCoordsD[(k << 2) + 3];
                            g.setClip(x, top, 1, bottom - top);
                            for (int step = -2; step < (bottom - top) / 20 + 2; step++) {
                                units.drawFrame(9, x, top + step * 20 + GameScreen.frameCount % 20, 0);
                            }
                        }
                    }
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    if (faction == 1) {
                        SpriteTable.entries[40].selectPalette(1);
                    } else {
                        SpriteTable.entries[40].selectPalette(0);
                    }
                    SpriteTable.entries[40].drawFrameAtAnchor(0, 0, GameScreen.screenHeight - 25, 0, 0);
                    int palette = 0;
                    if (faction == 1) {
                        palette = 1;
                    }
                    // Frame 13 at (8, 180) appears while the list has focus. Frame 14 at (8, 264)
                    // and the confirm soft key appear only while list actions are allowed.
                    if (!cursorLocked) {
                        SpriteTable.entries[9].drawFrame(13, 8, 180, 0);
                    }
                    if (restartRequested || GameWorld.levelInfo(GameWorld.currentLevel, 19) == (hardMode ? 0 : 1)) {
                        SpriteTable.entries[9].drawFrame(14, 8, 264, 0);
                    }
                    MissionHud.drawSoftKey(17, false, 0, false, palette);
                    if (restartRequested || GameWorld.levelInfo(GameWorld.currentLevel, 19) == (hardMode ? 0 : 1)) {
                        MissionHud.drawSoftKey(21, true, 0, false, palette);
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Reseeds Util's generator from the system clock while seedEnabled is set.
     */
    public static void seedRandom() {
        if (!seedEnabled) {
            return;
        }
        Util.setRandomSeed(System.currentTimeMillis());
    }

    /**
     * The parameter is ignored. Frame 2 is drawn when the language is 1, frame 1 otherwise.
     */
    public static void paintHeaderBackground(boolean unused) {
        Sprite background = SpriteTable.entries[32];
        if (Font.currentLanguage() == 1) {
            background.drawFrame(2, 0, 0, 0);
            return;
        }
        background.drawFrame(1, 0, 0, 0);
    }

    /**
     * Draws a boxed menu over a dimmed screen: the pause menu when optionsMenu is false, and
     * otherwise the option list, or the language list in state 1. Fonts and colours follow
     * playerFaction, and a title box, corner ornaments and soft keys are drawn around the menu.
     */
    private static void paintMenu(GfxPainter g, boolean optionsMenu) {
        paintFill(g, Integer.MIN_VALUE);
        if (GameWorld.playerFaction == 0) {
            Font.setFont(GameScreen.drawables[3]);
        } else {
            Font.setFont(GameScreen.drawables[1]);
        }
        int count;
        int width;
        // The visible row count sets the box size. In game, the option list drops its last row
        // (683), and the pause menu drops 706 while there is no save.
        if (optionsMenu) {
            if (stateId == 1) {
                count = languageCount;
                width = languageWidth;
            } else {
                count = bottomMenuCount;
                if (GameScreen.gameState == 6) {
                    count--;
                }
                width = optionWidth;
            }
        } else {
            count = headerMenuCount;
            if (hasSaveData) {
                count--;
            }
            width = menuWidth;
        }
        // The box is centred. Example: with lineHeight 12, six rows and a 320-pixel screen, the
        // rows take 96 pixels and start at y 112, and the fill extends 15 pixels above and below
        // them.
        int left = GameScreen.screenWidth - width >> 1;
        int y = GameScreen.screenHeight - count * (Font.lineHeight() + 4) >> 1;
        Util.drawRepeated(g, GameWorld.playerFaction == 0 ? -2147206540 : -2137587712, left, y - 15, width, (Font.lineHeight() + 4) * count + 30);
        // Layered border, one rectangle per ramp colour, layer k drawn k pixels further out. For
        // faction 1, layer 0 takes the third colorLight entry from the end. The outermost layer is
        // drawn twice, the second time 2 pixels inward.
        for (int k = UiLayout.colorDark.length - 1; k >= 0; k--) {
            if (GameWorld.playerFaction == 0) {
                g.setColor(UiLayout.colorDark[UiLayout.colorDark.length - k - 1]);
            } else if (k == 0) {
                g.setColor(UiLayout.colorLight[UiLayout.colorDark.length - 3]);
            } else {
                g.setColor(UiLayout.colorLight[UiLayout.colorDark.length - k - 1]);
            }
            if (k == UiLayout.colorDark.length - 1) {
                g.drawRect(left - k, y - 15 - k, width + (k << 1) - 2, (Font.lineHeight() + 4) * count + 2 * (k + 15) - 2);
                g.drawRect(left - k + 2, y - 15 - k + 2, width + (k << 1) - 2, (Font.lineHeight() + 4) * count + 2 * (k + 15) - 2);
            } else {
                g.drawRect(left - k, y - 15 - k, width + (k << 1), (Font.lineHeight() + 4) * count + 2 * (k + 15));
            }
        }
        // Ornament frame 163 goes at the top-right corner and, with transform 3, at the
        // bottom-left corner.
        SpriteTable.entries[9].drawFrame(163, left + width - 14, y - 15 - 4, 0);
        SpriteTable.entries[9].drawFrame(163, left + 14 + 1, y + (Font.lineHeight() + 4) * count + 15 + 4 + 1, 3);
        // The hidden row is added back so the loop walks every index and skips the hidden one by
        // index: row 4 of the options in game, and row 2 of the pause menu in game without a save.
        // Example: that pause menu draws 6 rows from indexes 0–6, skipping 2.
        if (optionsMenu && stateId != 1) {
            count++;
        }
        if (!optionsMenu && hasSaveData) {
            count++;
        }
        for (int k = 0; k < count; k++) {
            if ((!optionsMenu || GameScreen.gameState != 6 || k != 4 || stateId == 1) && (GameScreen.gameState != 6 || optionsMenu || !hasSaveData || k != 2)) {
                // The highlighted row gets a white frame and font 0, after which the faction font
                // is restored.
                if (k == cursor) {
                    g.setColor(16777215);
                    g.drawRect(left + 1, y - 1, width - 2, Font.lineHeight() + 4);
                    Font.setFont(GameScreen.drawables[0]);
                    if (optionsMenu) {
                        if (stateId == 1) {
                            Font.getEntry(k, 0, scratchText);
                            Font.drawText(scratchText, GameScreen.screenWidth >> 1, y, 1);
                        } else {
                            Font.drawText(menuLabels[k], GameScreen.screenWidth >> 1, y, 1);
                        }
                    } else {
                        Font.drawText(headerLabels[k], GameScreen.screenWidth >> 1, y, 1);
                    }
                    if (GameWorld.playerFaction == 0) {
                        Font.setFont(GameScreen.drawables[3]);
                    } else {
                        Font.setFont(GameScreen.drawables[1]);
                    }
                } else if (optionsMenu) {
                    if (stateId == 1) {
                        Font.getEntry(k, 0, scratchText);
                        Font.drawText(scratchText, GameScreen.screenWidth >> 1, y, 1);
                    } else {
                        Font.drawText(menuLabels[k], GameScreen.screenWidth >> 1, y, 1);
                    }
                } else {
                    Font.drawText(headerLabels[k], GameScreen.screenWidth >> 1, y, 1);
                }
                y += Font.lineHeight() + 4;
            }
        }
        // Title box at the top: text 650 for the language list, 653 for the options and 696 for
        // the pause menu, wrapped to 142 pixels and framed with the same tile, border and corner
        // frames as the other boxes.
        SpriteTable.entries[9].drawFrame(137, 0, 10, 0);
        if (optionsMenu) {
            if (stateId == 1) {
                scratchText = Font.getText(650, scratchText);
            } else {
                scratchText = Font.getText(653, scratchText);
            }
        } else {
            scratchText = Font.getText(696, scratchText);
        }
        scratchWidths = Font.wrap(scratchText, scratchWidths, 142, (short) 124);
        g.setClip(40, 16, 146, Font.lineHeight() * scratchWidths[0] + 4);
        for (int col = 0; col < 19; col++) {
            for (int row = 0; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 1; row++) {
                SpriteTable.entries[9].drawFrame(136, 40 + (col << 3), 16 + (row << 3), 0);
            }
        }
        g.setClip(40, 13, 146, Font.lineHeight() * scratchWidths[0] + 4 + 6);
        for (int col = -1; col < 20; col++) {
            SpriteTable.entries[9].drawFrame(141, 40 + (col << 3), 13, 0);
            SpriteTable.entries[9].drawFrame(141, 40 + (col << 3), 16 + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
        }
        g.setClip(37, 16, 152, Font.lineHeight() * scratchWidths[0] + 4);
        for (int row = -1; row < (Font.lineHeight() * scratchWidths[0] + 4) / 8 + 2; row++) {
            SpriteTable.entries[9].drawFrame(141, 37, 16 + (row << 3), 7);
            SpriteTable.entries[9].drawFrame(141, 189, 16 + (row << 3), 4);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        SpriteTable.entries[9].drawFrame(142, 40, 13, 1);
        SpriteTable.entries[9].drawFrame(142, 37, 16 + (Font.lineHeight() * scratchWidths[0] + 4), 6);
        SpriteTable.entries[9].drawFrame(142, 186, 13, 0);
        SpriteTable.entries[9].drawFrame(142, 186, 16 + (Font.lineHeight() * scratchWidths[0] + 4) + 3, 2);
        Font.setFont(GameScreen.drawables[0]);
        Font.drawLines(scratchText, scratchWidths, 1, scratchWidths[0], 113, 18, 1);
        // Soft-key bar frame 23, with key 17 on the option and language lists and key 19 on the
        // pause menu, plus the confirm key.
        SpriteTable.entries[40].drawFrameAtAnchor(23, 0, GameScreen.screenHeight - 25, 0, 0);
        if (optionsMenu) {
            MissionHud.drawSoftKey(17, false, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
        } else {
            MissionHud.drawSoftKey(19, false, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
        }
        MissionHud.drawSoftKey(21, true, 0, false, GameWorld.playerFaction == 0 ? 0 : 1);
    }

    /**
     * Tiles frame 154 every 21 pixels across width and ends with one tile flush at width − 21; the
     * second and third parameters are not read. Example: width 50 draws tiles at x 0, 21 and 29.
     */
    public static void drawBar(int width, int unusedX, int unusedHeight, int y) {
        Sprite sprite = SpriteTable.entries[9];
        for (int x = 0; x + 21 < width; x += 21) {
            sprite.drawFrame(154, x, y, 0);
        }
        sprite.drawFrame(154, width - 21, y, 0);
    }

    /**
     * Covers the whole screen with Util.drawRepeated in the given colour.
     */
    private static void paintFill(GfxPainter g, int color) {
        Util.drawRepeated(g, color, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws a main-menu button centred on x: a cap (frame 1), then buttonSegments middle pieces
     * (frame 2) 11 pixels apart, then the cap mirrored with transform 1. Example: 6 segments at x
     * 120 start the cap at 120 − 33 − 11 = 76, the middles run from 87 to 142, and the mirrored
     * cap is at 164.
     */
    private static void paintRowHighlight(GfxPainter g, int x, int y) {
        Sprite.setRenderer(g);
        int left = x - buttonSegments / 2 * 11 - 11;
        Sprite buttons;
        (buttons = SpriteTable.entries[40]).drawFrame(1, left, y, 0);
        left += 11;
        for (int k = 0; k < buttonSegments; k++) {
            buttons.drawFrame(2, left, y, 0);
            left += 11;
        }
        buttons.drawFrame(1, left + 11, y, 1);
    }

    /**
     * Same geometry as paintRowHighlight. The frame choice below uses sprite 40 (frames 1 and 2)
     * on odd countdown ticks and sprite 56 (frames 0 and 1) otherwise, including when idle.
     */
    private static void paintAltRow(GfxPainter g, int x, int y) {
        Sprite.setRenderer(g);
        int left = x - buttonSegments / 2 * 11 - 11;
        Sprite buttons = SpriteTable.entries[40];
        int endFrame;
        int middleFrame;
        // blink between the two button styles while the selection is confirmed
        if (selectTimer > 0 && selectTimer % 2 >= 1) {
            endFrame = 1;
            middleFrame = 2;
        } else {
            buttons = SpriteTable.entries[56];
            endFrame = 0;
            middleFrame = 1;
        }
        buttons.drawFrame(endFrame, left, y, 0);
        left += 11;
        for (int k = 0; k < buttonSegments; k++) {
            buttons.drawFrame(middleFrame, left, y, 0);
            left += 11;
        }
        buttons.drawFrame(endFrame, left + 11, y, 1);
    }

    /**
     * Gives each of the 20 drift sprites a random start y below screenHeight and a speed of (0 or
     * 1) × 2 − 1, that is −1 or +1.
     */
    static void initDrift() {
        for (int i = 0; i < 20; i++) {
            driftY[i] = Util.nextRandomBelow(GameScreen.screenHeight);
            driftSpeed[i] = (Util.nextRandomBelow(2) << 1) - 1;
        }
    }

    /**
     * Moves each sprite by its speed and reverses it when nextRandomBelow(40) returns 0. At the
     * screen edges it bounces: y is clamped to 0 or screenHeight and the speed is forced away from
     * that edge.
     */
    static void updateDrift() {
        for (int i = 0; i < 20; i++) {
            driftY[i] = driftY[i] + driftSpeed[i];
            if (Util.nextRandomBelow(40) == 0) {
                driftSpeed[i] = -driftSpeed[i];
            }
            if (driftY[i] < 0) {
                driftY[i] = 0;
                driftSpeed[i] = 1;
            }
            if (driftY[i] > GameScreen.screenHeight) {
                driftY[i] = GameScreen.screenHeight;
                driftSpeed[i] = -1;
            }
        }
    }

    /**
     * Draws the 20 sprites at the screen's centre x, alternating frames 20 and 21 by index; the
     * second parameter is not read.
     */
    static void paintDrift(GfxPainter g, boolean unused) {
        Sprite sprite = SpriteTable.entries[28];
        for (int i = 0; i < 20; i++) {
            int frame;
            if (i % 2 == 0) {
                frame = 0;
            } else {
                frame = 1;
            }
            sprite.drawFrame(frame + 20, GameScreen.screenWidth >> 1, driftY[i], 0);
        }
    }

    /**
     * Loads sprites 38 and 21 when their flag 0x800 is clear. Each gets flags 0x407 and its data
     * from DataReader 108 or 71, then its images from ids 109 + k or 72 + k for blocks 1 onward,
     * with block 0 set to −1. For example, block 1 of sprite 38 is image 110. frameIds is sized
     * from sprite 38's block count and reused for sprite 21.
     */
    private static void loadResources() {
        int[] frameIds;
        (frameIds = new int[SpriteTable.imageBlockCounts[38]])[0] = -1;
        if ((SpriteTable.entries[38].flags & 0x800) == 0) {
            SpriteTable.entries[38].flags |= 0x407;
            try {
                DataReader reader = new DataReader(108);
                try {
                    SpriteTable.entries[38].load(reader);
                } finally {
                    reader.close();
                }
            } catch (IOException ex) {
                // a missing sprite pack leaves the sprite without data
            }
            // Runs garbage collection between reading the sprite data and loading its images.
            System.gc();
            for (int k = 1; k < SpriteTable.imageBlockCounts[38]; k++) {
                frameIds[k] = k + 109;
            }
            SpriteTable.entries[38].frames = DataReader.loadImages(109, frameIds);
        }
        if ((SpriteTable.entries[21].flags & 0x800) == 0) {
            SpriteTable.entries[21].flags |= 0x407;
            try {
                DataReader reader = new DataReader(71);
                try {
                    SpriteTable.entries[21].load(reader);
                } finally {
                    reader.close();
                }
            } catch (IOException ex) {
                // a missing sprite pack leaves the sprite without data
            }
            System.gc();
            for (int k = 1; k < SpriteTable.imageBlockCounts[21]; k++) {
                frameIds[k] = k + 72;
            }
            SpriteTable.entries[21].frames = DataReader.loadImages(72, frameIds);
        }
    }

    /**
     * Clears the screen to black and draws frame 0 of sprite 32 when that sprite exists.
     */
    private static void paintBackdrop(GfxPainter g) {
        Sprite.setRenderer(g);
        Font.setGraphics(g);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (SpriteTable.entries[32] != null) {
            SpriteTable.entries[32].drawFrame(0, 0, 0, 0);
        }
    }

    /**
     * Reads the head of the level record that a resume needs before the level loads.
     */
    private static void readLevelHead() {
        // Eleven values are read in a fixed order, which must match the layout written
        // by GameScreen.saveLevel.
        GameScreen.serializedBuffer = Font.readRecord(GameScreen.levelRecordId);
        // Moves the read position back to the start before the fixed-order reads.
        GameScreen.resetBufferPos();
        GameWorld.currentLevel = GameScreen.readInt();
        new StringBuffer().append(" _crt_level read as ").append(GameWorld.currentLevel).toString();
        GameScreen.loadDelayCounter = GameScreen.readInt();
        GameScreen.frameCount = GameScreen.readInt();
        GameScreen.combatStartFrame = GameScreen.readInt();
        GameScreen.lastCombatFrame = GameScreen.readInt();
        GameScreen.soundId = GameScreen.readInt();
        // The seventh value is a boolean; changing its read type would shift every later field.
        GameWorld.missionStarted = GameScreen.readBool();
        GameWorld.playerFaction = GameScreen.readInt();
        GameWorld.enemyFaction = GameScreen.readInt();
        GameWorld.startSetupDone = GameScreen.readInt();
        GameWorld.unreadSavedValue = GameScreen.readInt();
    }
}
