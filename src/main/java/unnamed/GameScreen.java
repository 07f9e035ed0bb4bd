/*
 * Runs the game's top-level screen state machine and its save system. update does one tick: it
 * handles a rotated or resized canvas, then reads the cheat digits when cheats are enabled, then
 * runs the branch for gameState. paint draws the view that matches the same value. setState runs
 * the leave action of the old state and the enter action of the new one before it stores the new
 * value. Static fields hold all shared state: layout coordinates, settings, the cheat mask, and
 * serializedBuffer with its cursor writePos, which every read and write helper moves. Each save
 * method writes its fields in a fixed order, and its load partner must read them back in that same
 * order.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;

/**
 * Apart from the constructor, every member is static, so update, paint and the save methods all
 * work on one shared set of fields.
 */
public final class GameScreen implements UiLayout {
    /**
     * Set once in the startup state from the MIDlet-Version property, which SDKMIDlet.readProperty
     * returns.
     */
    public static TextBuffer appVersion;

    // pixel layout from screen size
    static int screenWidth = 240;
    /**
     * These defaults fit a 240 by 320 portrait canvas. On the first tick where the real canvas
     * size differs, update replaces both values and rebuilds the derived coordinates.
     */
    static int screenHeight = 320;
    // the map view is drawn from screen y hudHeight down, under the black top bar
    static int hudHeight = 28;
    static int viewWidth = GameScreen.screenWidth;
    /**
     * The view covers the full width and, at the defaults, 320 - 28 = 292 pixels of height.
     */
    static int viewHeight = GameScreen.screenHeight - GameScreen.hudHeight;
    static int mapWidth = GameScreen.viewWidth;
    /**
     * Size of the off-screen map image made in startup loading step 0; MapView also takes these
     * values as its own view size.
     */
    static int mapHeight = GameScreen.viewHeight;
    static int rightEdgeX;
    /**
     * This line also assigns rightEdgeX, which is declared above with no initialiser. At width
     * 240, rightEdgeX becomes 210 and rightEdgeInnerX becomes 211. Outside this line, only
     * recomputeLayout sets rightEdgeX.
     */
    static int rightEdgeInnerX = (GameScreen.rightEdgeX = GameScreen.screenWidth - 30) + 1;
    // an x: the line the tutorial frames of the HUD queue column are placed from
    static int headerY = GameScreen.screenWidth - 25;
    /**
     * 202 at the default width of 240.
     */
    static int rightIconX = GameScreen.screenWidth - 38;
    /**
     * Integer division: at height 320 this is (320 - 99 - 20) / 39 = 201 / 39 = 5, and the
     * remainder of 6 pixels is dropped.
     */
    static int cellWidth = (GameScreen.screenHeight - 99 - 20) / 39;
    /**
     * 39 rows of cellWidth pixels, which is 195 at the default height.
     */
    private static int rowsHeight = 39 * GameScreen.cellWidth;
    /**
     * 99 + 195 - 39 + 14 = 269 at the defaults.
     */
    static int lastRowY = 99 + GameScreen.rowsHeight - 39 + 14;
    /**
     * 210 - 14 - 10 - 23 = 163 at the default width.
     */
    static int labelRightX = GameScreen.rightEdgeX - 14 - 10 - 23;
    private static int barMargin = 35;
    /**
     * Baseline of the loading label: 320 + 5 - 35 = 290 at the defaults. Only class loading sets
     * this field and loadingBarY below; recomputeLayout does not change them, so they keep the
     * values from the first screen size.
     */
    private static int loadingTextY = GameScreen.screenHeight + 5 - GameScreen.barMargin;
    /**
     * Top of the 3-pixel loading bar, 285 at the default height.
     */
    private static int loadingBarY = GameScreen.screenHeight - GameScreen.barMargin;
    // view y of the top HUD's lower edge (screen y 64): the cursor stays below it
    static int bottomBarY = 64 - GameScreen.hudHeight;
    /**
     * Index into loadingTips; setState(8) chooses it for the level about to load.
     */
    private static int loadingTipIndex = 0;
    // help pages (GameState.paintPage) shown as tips while a level loads
    private static int[] loadingTips = {1, 14, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
            22, 23, 27};
    /**
     * Vertical anchor for centred text, 40 pixels above the middle: (320 >> 1) - 40 = 120 at the
     * defaults.
     */
    static short centerTextY = (short) ((GameScreen.screenHeight >> 1) - 40);
    /**
     * The startup state sets this from SoundPlayer.getInstance. Every music and sound call here
     * uses it, so those calls need startup to have run first; only onPause checks it for null.
     */
    public static SoundPlayer soundPlayer;
    /**
     * The canvas given to the constructor. update and paint read its width and height on every
     * call to detect rotation and resizing.
     */
    private static MainCanvas canvas;
    /**
     * Eight font objects built at startup. Entries 0 to 4 come from the images in otherBlocks with
     * data block 10. Entries 5 to 7 come from stateBlocks with data block 12.
     */
    public static Object[] drawables;
    /**
     * Images loaded from block 7 that fonts 5 to 7 are built on.
     */
    private static ImageCanvas[] stateBlocks;
    /**
     * Images loaded from block 0 that fonts 0 to 4 are built on.
     */
    private static ImageCanvas[] otherBlocks;
    /**
     * Shared scratch text. Several paint paths, the hardware soft key and drawCenteredText
     * overwrite it, so its content only holds until the next text lookup.
     */
    public static TextBuffer textBuffer = new TextBuffer("");
    /**
     * Current top-level state. Change it through setState so the leave and enter actions run; the
     * saved-game branch of state 8 is the only place that assigns it directly.
     */
    public static int gameState;
    /**
     * Saved in the progress record together with isPaused. When a saved game finishes loading, the
     * two flags decide which GameState screen opens.
     */
    public static boolean wasPaused;
    public static boolean isPaused = false;
    /**
     * Canvas size read on the last tick that was not held for rotation. paint clears exactly this
     * area.
     */
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * Receives the result of Font.wrap in drawCenteredText. Element 0 holds the line count, which
     * both drawLines and the return value use.
     */
    private static short[] textWidths = new short[128];
    /**
     * Step counter shared by the startup loader (state 2) and the level loaders (states 8 and 9).
     * drawOverlay turns it into the width of the progress bar.
     */
    static int loadingStep;
    /**
     * Set to 12 once at startup and never changed here. States 8 and 9 also use it as the number
     * of steps on the loading bar.
     */
    private static int loadingStepCount;
    /**
     * Counts ticks after the last startup step; at 40 the loader moves to state 3. It is also
     * stored in the level record.
     */
    static int loadDelayCounter;
    /**
     * Raised by one at the end of each update that finishes normally. Ticks that are held or that
     * throw do not count. Saved and restored with the level record.
     */
    static int frameCount = 0;
    static int lastAutoCastFrame = 0;
    /**
     * Start time of the splash timer. The startup state sets it, and it is set again when the
     * splash ends.
     */
    private static long gameTimeMs;
    /**
     * Campaign progress, written to and read from the settings record. Cheat 0 sets this to 5 and
     * secondCampaignProgress to 11.
     */
    static int firstCampaignProgress = 0;
    /**
     * Starts at -1, and startup resets it to -1 before it reads the settings record.
     */
    static int secondCampaignProgress = -1;
    static int selectedCampaign = 0;
    static int selectedMission = -1;
    static int selectedFaction = 0;
    /**
     * Saved in settings as the third boolean.
     */
    public static boolean tutorialOn = true;
    /**
     * Chosen on the sound question screen of state 3. Every playSound call in this class checks it
     * first.
     */
    static boolean musicEnabled = false;
    /**
     * When music resumes during play, this picks track 25 instead of 24. Each completed level load
     * clears it.
     */
    static boolean altMusic = false;
    static boolean inGameFlag = false;
    /**
     * Cleared at the end of every level load and stored in the level record.
     */
    static int combatStartFrame = 0;
    static int lastCombatFrame = 0;
    /**
     * Stored in the level record; each level load resets it.
     */
    static int soundId = 0;
    /**
     * orderLinesOn and hintsOn are the first and second booleans in the settings record.
     */
    static boolean orderLinesOn = true;
    static boolean hintsOn = true;
    /**
     * Set by the confirm key once the sound choice is made; state 3 then moves to state 4. No code
     * here clears it again.
     */
    private static boolean introDone = false;
    /**
     * Index of the last hardware profile chosen, or -1 if none yet. detectHardware receives it
     * when the splash ends, and the settings record stores it.
     */
    static int savedHardware = -1;
    /**
     * Counts paints, not updates, for the blinking prompt in state 3.
     */
    private static int blinkCounter = 0;
    /**
     * Set once the player answers the sound question. From then on state 3 shows the fading intro
     * instead of the question.
     */
    private static boolean soundChoiceMade = false;
    /**
     * Cleared while cheat 4 is active and set again once it is off.
     */
    static boolean cursorVisible = true;

    // record store ids
    private static int settingsRecordId = 1;
    /**
     * Record ids passed to Font.writeRecord and Font.readRecord. Each save method writes one
     * record, and its load partner reads that same record.
     */
    public static int levelRecordId = 2;
    public static int unitsRecordId = 3;
    public static int creaturesRecordId = 4;
    public static int buildingsRecordId = 5;
    public static int aiRecordId = 6;
    public static int progressRecordId = 7;

    /**
     * The default size of 70 matches writeSettings(), which writes 9 ints and 3 booleans, 39 bytes
     * in all. The spare bytes keep the end guards in writeInt and readInt from tripping.
     */
    public static byte[] serializedBuffer = new byte[70];
    /**
     * Byte cursor into serializedBuffer, shared by every read and write helper. Each save and load
     * method resets it before use. The startup settings read is the exception: it starts at
     * whatever value the cursor has, which is 0 at class load.
     */
    private static int writePos = 0;
    /**
     * Bit masks stored in settings. Startup packs both into GameWorld.playerColorCode, with
     * nodTreeUnlocked in the second byte. Cheat 9 sets both to 255.
     */
    public static int gdiTreeUnlocked = 0;
    public static int nodTreeUnlocked = 0;
    // set once level resources are loaded
    private static boolean levelLoaded = false;
    // set while the screen is wider than the layout (rotated)
    private static boolean resizeHold = false;
    private static int loadMode = 3;

    // cheat system state
    private static TextBuffer[] cheatCodes = {new TextBuffer("1234"), new TextBuffer("2345"), new TextBuffer("3456"),
            new TextBuffer("1337"), new TextBuffer("4567"), new TextBuffer("4321"), new TextBuffer("8765"),
            new TextBuffer("7654"), new TextBuffer("6543"), new TextBuffer("5432")};
    /**
     * Display names of the ten cheats. Index i here matches cheatCodes[i] and bit i of
     * activeCheats.
     */
    private static TextBuffer[] cheatNames = {new TextBuffer("UNLOCK_ALL_LEVELS"), new TextBuffer("INSTANT_WIN"),
            new TextBuffer("INSTANT_LOOSE"), new TextBuffer("GOD_MODE"), new TextBuffer("REVEAL_MAP"),
            new TextBuffer("SHOW ALL ACHIVEMENTS"), new TextBuffer("GIVE MONEY"), new TextBuffer("INSTANT_BUILD"),
            new TextBuffer("INSTANT_RESEARCH"), new TextBuffer("ALL_ABILITIES")};
    /**
     * Read from the Enable-Cheats application property at startup. While it is false,
     * isCheatActive always returns false and update never fills the digit ring.
     */
    private static boolean cheatsEnabled = false;
    /**
     * Ring holding the last ten digit characters typed. cheatInputPos is the slot for the next
     * digit, so the newest digit sits just before it.
     */
    private static char[] cheatInput = new char[10];
    private static int cheatInputPos;
    /**
     * Number of ticks the cheat strip stays visible. A match sets it to 20, and each tick with
     * cheats enabled lowers it by one.
     */
    private static int cheatDisplayTimer;
    /**
     * Bit i set means cheat i is on; a matching code flips that bit.
     */
    private static int activeCheats;

    /**
     * Stores the canvas in the static field that update and paint read. It also creates the
     * more-games menu that onKeyPressed checks.
     */
    public GameScreen(MainCanvas canvas) {
        GameScreen.canvas = canvas;
        GameState.moreGames = new MoreGamesMenu();
    }

    /**
     * setState(0) runs the leave action of the current state. The next update then runs the whole
     * startup branch again, including font loading and the settings read.
     */
    public static void resetToMenu() {
        setState(0);
    }

    /**
     * Reads a stored data block through DataReader. It does not use serializedBuffer or writePos.
     */
    public static byte[] loadRecord(int id) {
        return DataReader.loadData(id);
    }

    /**
     * Rederives every size-dependent coordinate from screenWidth and screenHeight, using the
     * same formulas as the field initialisers. mapHeight here uses the full screen height, not
     * viewHeight.
     */
    private static void recomputeLayout() {
        // Callers must set screenWidth, screenHeight, hudHeight, viewWidth and viewHeight before
        // calling this, because mapWidth copies viewWidth and bottomBarY uses hudHeight.
        mapWidth = viewWidth;
        mapHeight = screenHeight;
        rightEdgeInnerX = (rightEdgeX = screenWidth - 30) + 1;
        headerY = screenWidth - 25;
        rightIconX = screenWidth - 38;
        labelRightX = rightEdgeX - 14 - 10 - 23;
        bottomBarY = 64 - hudHeight;
        cellWidth = (screenHeight - 99 - 20) / 39;
        rowsHeight = 39 * cellWidth;
        lastRowY = 99 + rowsHeight - 39 + 14;
        centerTextY = (short) ((screenHeight >> 1) - 40);
    }

    /**
     * Advances one tick; now is the current time in milliseconds. The order within a tick is:
     * rotation and resize check, then cheat keys, then the branch for gameState. Any exception in
     * the tick is caught and dropped, and that tick's frameCount increment is skipped too.
     */
    public final void update(long now) {
        try {
            // A canvas wider than the layout is treated as rotated to landscape. The game pauses
            // and every later frame is skipped until the width is back within screenWidth. At
            // that point it resumes once.
            if(((Displayable) canvas).getWidth() > screenWidth) {
                System.out.println("in update");
                resizeHold = true;
                // onPause runs on every held tick for as long as the canvas stays wide, not just
                // the first one.
                onPause();
            } else if(resizeHold) {
                // Runs once, on the first tick where the width fits the layout again, before the
                // hold flag is cleared.
                onResume();
                resizeHold = false;
            }
            // A held tick does no state work and counts no frame.
            if(resizeHold) {
                return;
            }

            // re-read canvas size in case it changed
            canvasWidth = ((Displayable) canvas).getWidth();
            canvasHeight = ((Displayable) canvas).getHeight();
            // When the canvas size differs from the stored size, both values are replaced and
            // every derived coordinate is rebuilt. For example, at 240 by 400, viewHeight becomes
            // 372 and cellWidth becomes (400 - 119) / 39 = 7.
            if(screenWidth != canvasWidth || screenHeight != canvasHeight) {
                screenWidth = canvasWidth;
                screenHeight = canvasHeight;
                // hudHeight is reset to the fixed bar height of 28 before viewHeight and
                // bottomBarY are derived from it.
                hudHeight = 28;
                viewWidth = screenWidth;
                viewHeight = screenHeight - hudHeight;
                recomputeLayout();
            }

            // The cheat ring only receives digits while the application property has enabled
            // cheats.
            if(cheatsEnabled) {
                if(cheatDisplayTimer > 0) {
                    cheatDisplayTimer--;
                }
                // 130944 is the OR of 128 << 0 through 128 << 9, the ten bits the loop below
                // tests. So this block only runs on a tick where at least one digit was pressed.
                if(MainCanvas.pressed(130944)) {
                    // record the digit keys hit this tick
                    for(int digitKey = 0; digitKey < 10; digitKey++) {
                        // Bit 128 << k stands for digit k. If several digits are pressed in the
                        // same tick, they go into the ring in ascending order.
                        if(MainCanvas.pressed(128 << digitKey)) {
                            // Stores the character for the digit: digitKey + 48 gives '0' to '9'. The
                            // slot wraps at 10, so only the newest 10 digits are kept.
                            cheatInput[cheatInputPos++] = (char) (digitKey + 48);
                            // Wraps the write slot back to 0, so the ring only ever holds the ten
                            // newest digits.
                            if(cheatInputPos >= 10) {
                                cheatInputPos = 0;
                            }
                        }
                    }
                    // match the digit ring against each code
                    for(int cheatIndex = 0; cheatIndex < 10; cheatIndex++) {
                        TextBuffer code;
                        // Matching walks the code from its last character backwards and compares
                        // it with the ring from the newest digit. For pos = len - 1, the index
                        // (cheatInputPos - (len - pos) + 10) % 10 is the slot just before the
                        // write slot. Example: with cheatInputPos 3 and a four-digit code, pos 3
                        // checks slot 2 and pos 0 checks slot (3 - 4 + 10) % 10 = 9. Adding 10
                        // keeps the index non-negative for codes up to ten characters long.
                        int len = (code = cheatCodes[cheatIndex]).length();
                        int pos;
                        for(pos = len - 1; pos >= 0
                                && code.charAt(pos) == cheatInput[(cheatInputPos - (len - pos) + 10) % 10]; pos--) {}
                        // pos reaches -1 only if every character matched. The first mismatch stops
                        // the walk with pos at 0 or higher.
                        if(pos == -1) {
                            // Shows the cheat strip for the next 20 ticks.
                            cheatDisplayTimer = 20;
                            int cheat = cheatIndex;
                            // XOR flips the bit, so typing the same code again turns the cheat
                            // off. The checks below read the whole mask, so whenever any code
                            // matches, they act for every active cheat among 0, 1, 4 and 6.
                            activeCheats ^= 1 << cheat;
                            if(isCheatActive(0)) {
                                // Cheat 0 writes 5 and 11 as the two campaign progress values;
                                // they are saved with the next settings write.
                                firstCampaignProgress = 5;
                                secondCampaignProgress = 11;
                            }
                            // Cheat 1 only acts during play (state 5). It locks input in mode 2
                            // and calls GameWorld.startLevelFlow(0).
                            if(isCheatActive(1) && gameState == 5) {
                                MainCanvas.lockInput(2);
                                GameWorld.startLevelFlow(0);
                            }
                            if(isCheatActive(6)) {
                                // Cheat 6 adds 300000 to both credit counters every time it
                                // applies.
                                GameWorld.playerCredits += 300000;
                                GameWorld.playerSiteTally += 300000;
                            }
                            if(isCheatActive(4)) {
                                // Cheat 4 hides the cursor and calls markPixelRectBlocked over the
                                // whole grid, MapView.cellCols by MapView.cellRows.
                                cursorVisible = false;
                                GameWorld.markPixelRectBlocked(0, 0, MapView.cellCols, MapView.cellRows);
                            } else if(!isCheatActive(4)) {
                                cursorVisible = true;
                            }
                            // Cheats 7, 8 and 9 are tested by index, not by the mask. So every
                            // match of their code acts, whether the bit has just turned on or off;
                            // for 7 and 8 that means flipping the mute flag.
                            if(cheat == 7) {
                                GameWorld.soundMuted = !GameWorld.soundMuted;
                            }
                            if(cheat == 8) {
                                GameWorld.musicMuted = !GameWorld.musicMuted;
                            }
                            // Cheat 9 sets both tree masks to all eight bits (255) and
                            // GameWorld.allowedMask to its low sixteen bits (65535).
                            if(cheat == 9) {
                                new StringBuffer().append("_gdiTreeUnlocked : ")
                                        .append(Integer.toBinaryString(gdiTreeUnlocked))
                                        .append("   _nodTreeUnlocked : ")
                                        .append(Integer.toBinaryString(nodTreeUnlocked)).toString();
                                gdiTreeUnlocked = 255;
                                nodTreeUnlocked = 255;
                                new StringBuffer().append("_gdiTreeUnlocked : ")
                                        .append(Integer.toBinaryString(gdiTreeUnlocked))
                                        .append("   _nodTreeUnlocked : ")
                                        .append(Integer.toBinaryString(nodTreeUnlocked)).toString();
                                GameWorld.allowedMask = 65535;
                            }
                        }
                    }
                }
            }

            // States with no branch here, such as 10 and 12, do nothing on update. paint also has
            // no case for them, so they show only the black clear and the cheat strip.
            switch(gameState) {
                // Startup: builds the sprite table, the eight fonts, the sound player, the
                // hardware list, menus and pages, then reads the settings record and the cheat
                // property, and finally moves to the splash state. It runs again whenever
                // gameState is set back to 0.
                case 0: {
                    SpriteTable.createEntries();
                    String version = SDKMIDlet.readProperty("MIDlet-Version");
                    appVersion = new TextBuffer(version);
                    drawables = new Object[8];
                    // Each file list starts with -1. The result of loadImages is indexed 0 to 2
                    // for this list and 0 to 4 for the list below, one image per list entry.
                    int[] files = {-1, 8, 9};
                    // Data block 12 is shared by fonts 5 to 7; block 10, loaded below, is shared
                    // by fonts 0 to 4.
                    byte[] buffer = DataReader.loadData(12);
                    stateBlocks = DataReader.loadImages(7, files);
                    drawables[5] = Font.createFont(stateBlocks[0], buffer);
                    drawables[6] = Font.createFont(stateBlocks[1], buffer);
                    drawables[7] = Font.createFont(stateBlocks[2], buffer);
                    int[] menuFiles = {-1, 1, 2, 3, 4};
                    byte[] fontBlock = DataReader.loadData(10);
                    otherBlocks = DataReader.loadImages(0, menuFiles);
                    drawables[0] = Font.createFont(otherBlocks[0], fontBlock);
                    drawables[1] = Font.createFont(otherBlocks[1], fontBlock);
                    drawables[2] = Font.createFont(otherBlocks[2], fontBlock);
                    drawables[3] = Font.createFont(otherBlocks[3], fontBlock);
                    drawables[4] = Font.createFont(otherBlocks[4], fontBlock);
                    (soundPlayer = SoundPlayer.getInstance()).requestStop();
                    // The /hdr resource is read with one read call into 1024 zeroed bytes. If the
                    // read is short or throws an IOException, the unread bytes stay zero and
                    // parseHardwareList still runs on the buffer.
                    byte[] header = new byte[1024];
                    try {
                        InputStream resourceAsStream;
                        (resourceAsStream = this.getClass().getResourceAsStream("/hdr")).read(header);
                        resourceAsStream.close();
                    } catch(IOException ex) {}
                    // The parsed header gives hardwareCount, which limits the hardware picker in
                    // state 13.
                    GameState.hardwareCount = Font.parseHardwareList(header);
                    GameState.initMenus();
                    SpriteTable.setDefaultFlags();
                    SpriteTable.reloadCore();
                    Util.scratchBuffer = new int[1034];
                    GameState.initPages();
                    // gameState is set to -1 first, which matches no case in setState, so no leave
                    // action runs. setState(1) then has no enter action either.
                    gameState = -1;
                    setState(1);
                    // Resets the loader before state 2 starts. loadingStepCount stays 12 for the
                    // rest of the run.
                    loadingStep = 0;
                    loadingStepCount = 12;
                    loadDelayCounter = 0;
                    // These defaults stay in effect when no settings record exists yet.
                    firstCampaignProgress = 0;
                    secondCampaignProgress = -1;
                    selectedCampaign = 0;
                    selectedMission = -1;
                    // Reads the settings in the order writeSettings wrote them: five ints, three
                    // booleans, then four ints. The reads do not reset writePos first, so they
                    // depend on it still being 0, its value at class load.
                    if(!Font.isRecordEmpty(settingsRecordId)) {
                        // The settings record replaces serializedBuffer, and the reads below walk
                        // it with readInt and readBool.
                        serializedBuffer = Font.readRecord(settingsRecordId);
                        firstCampaignProgress = readInt();
                        secondCampaignProgress = readInt();
                        selectedCampaign = readInt();
                        selectedFaction = readInt();
                        selectedMission = readInt();
                        orderLinesOn = readBool();
                        hintsOn = readBool();
                        tutorialOn = readBool();
                        savedHardware = readInt();
                        gdiTreeUnlocked = readInt();
                        nodTreeUnlocked = readInt();
                        // The language is the last field and goes straight to Font.
                        Font.setLanguage(readInt());
                        // Packs both tree masks into one value, with nodTreeUnlocked shifted into
                        // bits 8 to 15. For example, 255 and 3 give 255 | 768 = 1023.
                        GameWorld.playerColorCode = gdiTreeUnlocked | nodTreeUnlocked << 8;
                    }

                    // cheat-enable flag from the JAD property
                    try {
                        String jadVal;
                        // The value is trimmed and upper-cased before the compare, so "on" and "
                        // On " also enable cheats. A missing property, any other value, or any
                        // exception leaves cheats off.
                        if((jadVal = SDKMIDlet.readProperty("Enable-Cheats")) != null) {
                            cheatsEnabled = jadVal.trim().toUpperCase().equals("ON");
                        } else {
                            cheatsEnabled = false;
                        }
                    } catch(Exception ex) {
                        cheatsEnabled = false;
                    }
                    // reset cheat input ring + mask
                    activeCheats = 0;
                    // Fills the ring with '\0', which matches no digit, so no code can match until
                    // all of its digits have been typed.
                    for(int inputSlot = 0; inputSlot < 10; inputSlot++) {
                        cheatInput[inputSlot] = '\0';
                    }
                    cheatInputPos = 0;
                    // Starts the three-second splash timer.
                    gameTimeMs = System.currentTimeMillis();
                    // Rebuilds the layout from the current sizes before the first frame that uses
                    // them.
                    recomputeLayout();
                    GameState.seedRandom();
                    break;
                }
                // Splash. After 3000 ms, a detected hardware profile goes straight to loading;
                // otherwise the picker opens with entry 0 highlighted.
                case 1:
                    // splash is shown for three seconds
                    if(now - gameTimeMs > 3000L) {
                        int hardware;
                        // detectHardware receives the saved index; a negative result means no
                        // profile was found.
                        if((hardware = Font.detectHardware(savedHardware)) < 0) {
                            GameState.hardwareIndex = 0;
                            setState(13);
                            gameTimeMs = now;
                            // Entry 0 is applied immediately, before the player confirms any
                            // choice in the picker.
                            Font.selectHardware(GameState.hardwareIndex);
                        } else {
                            Font.selectHardware(hardware);
                            savedHardware = hardware;
                            setState(gameState + 1);
                            gameTimeMs = now;
                        }
                    }
                    // Once the splash has moved on to state 2, the splash image is dropped and a
                    // garbage collection is requested.
                    if(gameState == 2) {
                        SpriteTable.splashImage = null;
                        System.gc();
                    }
                    break;
                // Startup loading runs one step per tick, so the bar can be redrawn between steps.
                case 2:
                    // load one step per frame
                    if(loadingStep == loadingStepCount) {
                        // After the last step, the loader waits 40 more ticks and then enters
                        // state 3. The test uses ==, so loadDelayCounter must start at 0, which
                        // the startup state ensures.
                        if(++loadDelayCounter == 40) {
                            setState(gameState + 1);
                        }
                        break;
                    }
                    if(loadMode == 10 && (loadingStep % 3 == 0 || loadingStep % 5 == 0)) {
                        break;
                    }
                    System.gc();
                    switch(loadingStep) {
                        // Step 0 creates the world tables and the off-screen map image, then sets
                        // up the render tables.
                        case 0:
                            GameWorld.initEntitySlots();
                            GameWorld.loadRuleTables();
                            GameWorld.loadBuildingRegions();
                            // The image is mapWidth by mapHeight, while the black fill below
                            // covers screenWidth by screenHeight.
                            MapView.sourceImage = Font.createImage(mapWidth, mapHeight);
                            MapView.viewWidth = mapWidth;
                            MapView.viewHeight = mapHeight;
                            (MapView.graphics = MapView.sourceImage.createGraphics()).setColor(0);
                            MapView.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // -1 means no level is loaded yet; state 8 later loads
                            // GameWorld.currentLevel.
                            GameWorld.currentLevel = -1;
                            GameWorld.startSetupDone = 2;
                            GameWorld.unreadSavedValue = 2;
                            // Sets bits 0, 1 and 10 (0x403) in sprite entry 27's flags and leaves
                            // its other bits unchanged.
                            SpriteTable.entries[27].flags |= 0x403;
                            // Two pixel buffers of 12288 ints each and a 64 by 64 shade table.
                            RenderTables.overlayPixels = new int[12288];
                            RenderTables.unitPixels = new int[12288];
                            RenderTables.blendTable = new byte[4096];
                            // Fills blendTable[ty * 64 + tx] with ty * tx * 7 / 252, capped at 63.
                            // For example, ty = tx = 32 gives 7168 / 252 = 28, while ty = tx = 63
                            // gives 110, which is stored as 63. Any product ty * tx of 2304 or
                            // more reaches the cap.
                            for(int ty = 0; ty < 64; ty++) {
                                for(int tx = 0; tx < 64; tx++) {
                                    int index = (ty << 6) + tx;
                                    int shade;
                                    if((shade = ty * tx * 7 / 252) > 63) {
                                        shade = 63;
                                    }
                                    RenderTables.blendTable[index] = (byte) shade;
                                }
                            }
                            // The colour ramp tables start empty, and rampColorCount 0 means none
                            // are in use.
                            RenderTables.rampColors = new int[32];
                            RenderTables.colorTable = new int[32][256];
                            RenderTables.rampColorCount = 0;
                            RenderTables.lightData = new short[700];
                            RenderTables.fillColor = 39398550;
                            break;
                        // Steps 1 to 9 each call loadStepSprites once, nine calls in total.
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            SpriteTable.loadStepSprites();
                            break;
                        // Step 10 loads the action queue and triggers for level -1, then builds
                        // the object, trigger, link, script and particle tables.
                        case 10:
                            ActionQueue.loadForLevel(-1);
                            ActionQueue.loadTriggers(-1);
                            EntityTable.initObjects();
                            EntityTable.initTriggers();
                            EntityTable.initLinks();
                            EntityTable.initScripts();
                            Util.initParticles();
                            break;
                        case 11: {
                            // The AI slot table is 64 rows of 4 ints and the cooldown table is 16
                            // ints, the same sizes saveAi and loadAi walk.
                            UnitAi.slotTable = new int[64][4];
                            UnitAi.cooldowns = new int[16];
                            UnitAi.resetSlots();
                            TutorialManager.initSlots();
                            // Seeds the random generator from the clock and switches Font to mode
                            // 2 in the last startup step.
                            Util.setRandomSeed(System.currentTimeMillis());
                            Font.setMode(2);
                            break;
                        }
                        default:
                            break;
                    }
                    // The step counter advances only after a step has run. DataReader's buffers
                    // are released after every step, and a collection follows.
                    loadingStep++;
                    DataReader.releaseBuffers();
                    System.gc();
                    break;
                // Sound question first, then the intro, which lasts until the confirm key is
                // pressed.
                case 3:
                    // sound on/off choice, then the intro
                    if(!soundChoiceMade) {
                        // Key bit 64 chooses no music and bit 32 chooses music. Both make the same
                        // Util.setFade(false, 20, true) call and start the drift animation.
                        if(MainCanvas.pressed(64)) {
                            musicEnabled = false;
                            soundChoiceMade = true;
                            Util.setFade(false, 20, true);
                            GameState.initDrift();
                        } else if(MainCanvas.pressed(32)) {
                            musicEnabled = true;
                            soundChoiceMade = true;
                            Util.setFade(false, 20, true);
                            GameState.initDrift();
                        }
                    } else {
                        Util.stepFade();
                        // The key that ends the intro is only checked after the choice is made, so
                        // pressing it during the question does not skip anything.
                        if(MainCanvas.pressed(4112)) {
                            introDone = true;
                        }
                        GameState.updateDrift();
                    }
                    // Moves to state 4. Because the old state is 3, setState(4) does not restart
                    // the music.
                    if(introDone) {
                        setState(gameState + 1);
                    }
                    break;
                case 4:
                    GameState.update();
                    // onKeyPressed sets keyHandled when the more-games menu took the key. It is
                    // cleared here, after GameState.update has seen it for one tick.
                    if(GameState.keyHandled) {
                        GameState.keyHandled = false;
                    }
                    break;
                case 5:
                    // Play state: the whole world tick runs inside GameWorld.updateFrame.
                    GameWorld.updateFrame();
                    break;
                // States 6, 7 and 11 all hand the tick to GameState.update. State 6 also draws the
                // world underneath in paint.
                case 6:
                    GameState.update();
                    break;
                case 7:
                    GameState.update();
                    break;
                // Level loading: GameWorld.loadLevel receives the current step. If it throws, the
                // trace is printed and the tick continues, so the checks below still run.
                case 8:
                    if(loadMode != 10 || loadingStep % 3 != 0 && loadingStep % 5 != 0) {
                        try {
                            GameWorld.loadLevel(GameWorld.currentLevel, loadingStep);
                        } catch(Exception ex) {
                            new StringBuffer().append("_loadingStatus : ").append(loadingStep).toString();
                            ex.printStackTrace();
                        }
                    }
                    // At step 11 the level is ready. A new game waits for the confirm key and then
                    // starts play. A saved game waits for the same key, then moves to step 12,
                    // which the block below handles in the same tick.
                    if(loadingStep == 11) {
                        levelLoaded = true;
                        if(!GameState.gameLoaded) {
                            // A new game renders the minimap with true before play starts; a
                            // loaded game renders it with false.
                            if(MainCanvas.pressed(4112)) {
                                MapView.renderMinimap(true);
                                setState(5);
                                MissionHud.startMode = 1;
                            }
                        } else if(MainCanvas.pressed(4112)) {
                            MapView.renderMinimap(false);
                            loadingStep++;
                        }
                        // These level-start resets, including the music restart when music is on,
                        // run on every tick spent at step 11.
                        altMusic = false;
                        inGameFlag = true;
                        combatStartFrame = 0;
                        lastCombatFrame = 0;
                        soundId = 0;
                        // The first assignment is overwritten, so soundId always starts a
                        // level at 21.
                        soundId = 21;
                        if(musicEnabled) {
                            soundPlayer.clearCurrent();
                            soundPlayer.playSound(24);
                        }
                    }
                    // Saved game: starts play with setState(5). If isPaused is set, it then
                    // chooses a GameState screen from the saved flags and assigns gameState
                    // directly, so setState's enter actions for states 4 and 7 do not run.
                    // gameLoaded is only cleared when isPaused is false.
                    if(loadingStep == 12 && GameState.gameLoaded) {
                        setState(5);
                        MissionHud.startMode = 1;
                        if(isPaused) {
                            if(wasPaused) {
                                // A positive value in levelInfo field 20 starts that dialog and
                                // leaves gameState at 5.
                                if(GameWorld.levelInfo(GameWorld.currentLevel, 20) > 0) {
                                    DialogScreen.start(GameWorld.levelInfo(GameWorld.currentLevel, 20),
                                            false, false);
                                    break;
                                }
                                // A completed level opens GameState screen 24; otherwise screen 6
                                // opens. Both run under top state 4.
                                if(GameWorld.levelCompleted) {
                                    GameState.setState(24);
                                    gameState = 4;
                                    break;
                                }
                                GameState.setState(6);
                                gameState = 4;
                                break;
                            }
                            // isPaused set without wasPaused leaves the current GameState screen
                            // and opens screen 26 under top state 7.
                            GameState.leaveState();
                            GameState.setState(26);
                            gameState = 7;
                            break;
                        }
                        GameState.gameLoaded = false;
                    }
                    break;
                case 9:
                    // State 9 waits for loadingStep, which setState(9) reset to 0, to reach 10,
                    // and then enters state 10.
                    if(loadingStep == 10) {
                        setState(10);
                    }
                    break;
                case 11:
                    GameState.update();
                    break;
                // Hardware picker. The confirm key applies and saves the highlighted profile, then
                // starts loading. The other two keys move the highlight and wrap around at the
                // ends.
                case 13:
                    // hardware profile picker
                    if(MainCanvas.pressed(4144)) {
                        Font.selectHardware(GameState.hardwareIndex);
                        savedHardware = GameState.hardwareIndex;
                        setState(2);
                        break;
                    }
                    if(MainCanvas.pressed(513)) {
                        // Stepping back from entry 0 wraps to the last entry; with 3 profiles, 0
                        // goes to 2.
                        if(--GameState.hardwareIndex < 0) {
                            GameState.hardwareIndex = GameState.hardwareCount - 1;
                        }
                        break;
                    }
                    if(MainCanvas.pressed(32770)) {
                        // Stepping forward wraps by modulo; with 3 profiles, 2 goes to 0.
                        GameState.hardwareIndex = (GameState.hardwareIndex + 1) % GameState.hardwareCount;
                    }
                    break;
                default:
                    break;
            }
            frameCount++;
            return;
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * Draws the current state. If the canvas is wider than the layout, only the rotate message is
     * drawn. Otherwise the canvas is cleared black, Font and Sprite are pointed at g, the state's
     * view is drawn, and the cheat strip goes on top. Exceptions are swallowed, so whatever was
     * drawn before the failure stays on screen.
     */
    public static void paint(GfxPainter g) {
        try {
            if(((Displayable) canvas).getWidth() > screenWidth) {
                // rotated screen: show a message only
                int landscapeWidth = screenHeight;
                // In landscape the stored portrait sizes are swapped, so at 240 by 320 the message
                // area is 320 wide and 240 high.
                int landscapeHeight = screenWidth;
                // Hardware text 3 of the active profile, wrapped to 10 pixels less than the
                // landscape width and drawn at the centre of the area with anchor 3.
                TextBuffer message = Font.getHardwareText(Font.getHardwareIndex(), 3, null);
                Font.setFont(drawables[5]);
                short[] lines = Font.wrap(message, null, landscapeWidth - 10, (short) 124);
                g.setColor(0);
                g.setClip(0, 0, landscapeWidth, landscapeHeight);
                g.fillRect(0, 0, landscapeWidth, landscapeHeight);
                Font.setGraphics(g);
                Font.drawLines(message, lines, 1, lines[0], landscapeWidth / 2, landscapeHeight / 2, 3);
                return;
            }
            // Clears the area of the canvas size that update last read.
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            Font.setGraphics(g);
            Sprite.setRenderer(g);
            switch(gameState) {
                // Splash image, centred on the screen.
                case 1:
                    g.drawImage(SpriteTable.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                    break;
                // Startup loading here, and states 8 and 9 below, all use drawGameView: the map
                // image, the loading label and the progress bar.
                case 2:
                    drawGameView(g);
                    break;
                case 3: {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // After the sound choice, four layers are drawn in this order: the intro
                    // overlay, the blinking prompt, the drift layer, and the fade on top.
                    if(soundChoiceMade) {
                        drawOverlay(g);
                        // The prompt shows for 24 paints and hides for 3. Counts 0 to 23 draw it,
                        // 24 and 25 only count up, and 26 resets to 0 without drawing.
                        if(blinkCounter < 24) {
                            blinkCounter++;
                            Font.setFont(drawables[0]);
                            Font.getText(16, textBuffer);
                            int width = screenWidth;
                            // Font.wrap stores the line count in element 0. A prompt that needs
                            // more than one line is drawn line by line; a single line uses
                            // drawText. Both are placed 30 pixels above the bottom edge with
                            // anchor 33.
                            if((GameState.lineBreaks = Font.wrap(textBuffer, GameState.lineBreaks, width,
                                    (short) 124))[0] > 1) {
                                Font.drawLines(textBuffer, GameState.lineBreaks, 1, GameState.lineBreaks[0],
                                        screenWidth >> 1, screenHeight - 30, 33);
                            } else {
                                Font.drawText(textBuffer, screenWidth >> 1, screenHeight - 30, 33);
                            }
                        } else if(blinkCounter < 26) {
                            blinkCounter++;
                        } else {
                            blinkCounter = 0;
                        }
                        GameState.paintDrift(g, false);
                        Util.drawFade(g);
                        break;
                    }
                    // Before the choice: text 20 centred on the screen, sprite 40 near the bottom,
                    // and two soft keys labelled with texts 19 and 21.
                    if(!soundChoiceMade) {
                        // title screen with the sound on/off question
                        Font.setFont(drawables[5]);
                        Font.getText(20, textBuffer);
                        Font.drawText(textBuffer, screenWidth >> 1, screenHeight >> 1, 17);
                        SpriteTable.entries[40].drawFrameAtAnchor(0, 0, screenHeight - 25, 0, 0);
                        MissionHud.drawSoftKey(19, false, 0, false, 0);
                        MissionHud.drawSoftKey(21, true, 0, false, 0);
                    }
                    break;
                }
                case 4:
                    GameState.paint(g);
                    break;
                case 5:
                    // Play and pause both draw the world; the pause state then draws the GameState
                    // screen on top.
                    drawScene(g);
                    break;
                case 6:
                    drawScene(g);
                    GameState.paint(g);
                    break;
                case 7:
                    GameState.paint(g);
                    break;
                case 8:
                    drawGameView(g);
                    break;
                case 9:
                    drawGameView(g);
                    break;
                case 11:
                    GameState.paint(g);
                    break;
                // Vertically centred hardware list. y starts at half the screen height minus half
                // the list height, so 4 entries with 16-pixel lines on a 320-pixel screen start at
                // 160 - 32 = 128.
                case 13: {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    Font.setFont(drawables[0]);
                    int lineHeight = Font.lineHeight();
                    int y = (screenHeight >> 1) - (lineHeight * GameState.hardwareCount >> 1);
                    for(int i = 0; i < GameState.hardwareCount; i++) {
                        Font.getHardwareText(i, 0, textBuffer);
                        // The highlighted entry is drawn in font 7, and font 0 is restored for the
                        // remaining entries.
                        if(i == GameState.hardwareIndex) {
                            Font.setFont(drawables[7]);
                            Font.drawText(textBuffer, screenWidth >> 1, y, 17);
                            Font.setFont(drawables[0]);
                        } else {
                            Font.drawText(textBuffer, screenWidth >> 1, y, 1);
                        }
                        y += lineHeight;
                    }
                    // The soft key shows hardware text 1 of the highlighted profile, reusing
                    // textBuffer.
                    MissionHud.drawSoftKeyText(Font.getHardwareText(GameState.hardwareIndex, 1, textBuffer), true, 0,
                            false, false, 0);
                    break;
                }
                default:
                    break;
            }
            // cheat strip
            if(cheatsEnabled && cheatDisplayTimer > 0) {
                // Draws all ten cheat names in 20-pixel rows from y = 5 down to 185. Active cheats
                // use font 0 and inactive ones font 1.
                int y = 5;
                for(int i = 0; i < 10; i++) {
                    if(isCheatActive(i)) {
                        Font.setFont(drawables[0]);
                        Font.drawText(cheatNames[i], 3, y, 0);
                    } else {
                        Font.setFont(drawables[1]);
                        Font.drawText(cheatNames[i], 3, y, 0);
                    }
                    y += 20;
                }
            }
            return;
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * Called on pause and when the canvas turns to landscape. It clears the selection and any
     * pending HUD command, and stops sound. If GameWorld.loadState is 1 or 2, it forces it to 3,
     * sets the fade to reverse with a maximum of 20, and clears reloadRequested. Active play
     * (state 5) becomes the pause state 6; other states are left as they are.
     */
    public static void onPause() {
        SelectionController.targetLocked = false;
        SelectionController.selectedIndex = -1;
        SelectionController.targetIndex = -1;
        SelectionController.lastTargetIndex = -1;
        MissionHud.pendingCommand = 0;
        try {
            // Stopping sound has its own try block, so a failing player does not stop the rest of
            // the pause work.
            if(soundPlayer != null) {
                soundPlayer.stopSound();
            }
        } catch(Exception ex) {}
        if(GameWorld.loadState > 0 && GameWorld.loadState < 3) {
            Util.fadeReverse = true;
            Util.fadeIn = false;
            Util.fadeMax = 20;
            GameWorld.loadState = 3;
            GameWorld.reloadRequested = false;
        }
        // setState(6) locks input and opens GameState screen 3.
        if(gameState == 5) {
            setState(6);
        }
    }

    /**
     * Sleeps 500 ms on the calling thread. If music is on, it then restarts the track for the
     * current state: 23 in states 4, 9 and 10, and 24 or 25 in states 5 and 6. Other states play
     * nothing.
     */
    public static void onResume() {
        try {
            Thread.sleep(500L);
        } catch(Exception ex) {}
        if(musicEnabled && (gameState == 4 || gameState == 9 || gameState == 10)) {
            soundPlayer.clearCurrent();
            soundPlayer.playSound(23);
        }
        if(musicEnabled && (gameState == 5 || gameState == 6)) {
            // altMusic selects track 25; otherwise track 24 plays, the same track a finished level
            // load starts.
            if(altMusic) {
                soundPlayer.clearCurrent();
                soundPlayer.playSound(25);
                return;
            }
            soundPlayer.clearCurrent();
            soundPlayer.playSound(24);
        }
    }

    /**
     * Writes only the settings record.
     */
    public static void saveSettings() {
        writeSettings();
    }

    /**
     * Runs once when the main loop ends. The settings are always written. A mission that is being
     * played or is paused is written to the six game records the way the pause menu's save does,
     * so it can be resumed from the main menu.
     */
    public static void saveAll() {
        // Settings are always written. The six game records follow only in states 5 and 6, and
        // only when the HUD mode is neither 4 nor 5.
        writeSettings();
        if((gameState == 5 || gameState == 6) && MissionHud.mode != 5 && MissionHud.mode != 4) {
            // The progress record is deleted before it is written again.
            Font.deleteRecord(progressRecordId);
            saveProgress();
            saveUnits();
            saveCreatures();
            saveBuildings();
            saveLevel();
            saveAi();
        }
    }

    /**
     * Mask 64 and mask 524288 open the pause menu from play. While Util.fadeLevel is positive, any
     * other key first locks input.
     */
    public static void onKeyPressed(int keyCode) {
        // The key goes to the more-games menu only when GameState is on screen 2 and that menu is
        // active. A result of 1 marks the key as handled for the next update. The switch below
        // sees the key either way.
        if(GameState.moreGames != null && GameState.stateId == 2 && GameState.moreGames.isActive()
                && GameState.moreGames.readByte(keyCode) == 1) {
            GameState.keyHandled = true;
        }
        switch(gameState) {
            case 5:
                if(Util.fadeLevel > 0 && keyCode != 64) {
                    MainCanvas.lockInput(0);
                }
                // Every other key stops here. The two pause keys reach setState(6), which locks
                // input in mode 2.
                if(keyCode != 64 && keyCode != 524288) {
                    break;
                }
                setState(6);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the world and leaves font 0 selected for the GameState screen that the pause state
     * paints on top.
     */
    private static void drawScene(GfxPainter g) {
        GameWorld.paint(g);
        Font.setFont(drawables[0]);
    }

    /**
     * Used by loading states 2, 8 and 9. The label shows text 19 while the level is loading and
     * text 16 once it is loaded. It disappears when loadingStep equals loadingStepCount. In state
     * 8 a help page from loadingTips is drawn as well. The progress bar is drawn only until
     * levelLoaded is set.
     */
    private static void drawGameView(GfxPainter g) {
        if(MapView.sourceImage != null) {
            g.drawImage(MapView.sourceImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // loading label while steps remain
        if(loadingStep != loadingStepCount) {
            Font.setFont(drawables[0]);
            if(levelLoaded) {
                Font.getText(16, textBuffer);
            } else {
                Font.getText(19, textBuffer);
            }
            Font.drawText(textBuffer, screenWidth >> 1, loadingTextY, 17);
            if(gameState == 8) {
                GameState.paintPage(g, loadingTips[loadingTipIndex], false);
            }
        }
        if(!levelLoaded) {
            drawOverlay(g);
        }
    }

    /**
     * Draws the header background outside state 8 once the sound choice is made, and draws the
     * loading bar in states 2, 8 and 9.
     */
    private static void drawOverlay(GfxPainter g) {
        if(gameState != 8 && soundChoiceMade) {
            GameState.paintHeaderBackground(true);
        }
        // loading progress bar
        if(gameState == 2 || gameState == 8 || gameState == 9) {
            int barY = loadingBarY;
            // Each step is screenWidth / 12 + 1 pixels wide, which is 21 at width 240. The + 1
            // makes the twelve steps cover at least the full width: 252 pixels against 240.
            int stepWidth = screenWidth / loadingStepCount + 1;
            // The bar is revealed through the clip rather than by shortening the fill. At step 5
            // the clip is 21 * 6 = 126 pixels wide, and a step of -1 gives 21 * 13 = 273, the
            // whole bar.
            if(loadingStep == -1) {
                g.setClip(0, 0, stepWidth * (loadingStepCount + 1), screenHeight);
            } else {
                g.setClip(0, 0, stepWidth * (loadingStep + 1), screenHeight);
            }
            g.setColor(1711328256);
            g.fillRect(0, barY, screenWidth, 3);
            // The clip is reset to the full screen so later drawing is not limited to the bar's
            // width.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Changes the top state in three phases. First comes the leave action of the old state:
     * GameState.leaveState for 4, 6 and 11, plus an input lock for 6. Then the enter action of the
     * new state runs, and the assignment comes last. Enter actions therefore still see the old
     * gameState, which state 4 uses to decide whether to restart the music.
     */
    static void setState(int newState) {
        switch(gameState) {
            case 4:
                GameState.leaveState();
                break;
            case 6:
                GameState.leaveState();
                MainCanvas.lockInput(2);
                break;
            case 11:
                GameState.leaveState();
                break;
            default:
                break;
        }
        switch(newState) {
            // Loading starts in font mode 1.
            case 2: {
                Font.setMode(1);
                break;
            }
            // State 3 starts a fade with (true, 1, true) and steps it once, before the first
            // update of state 3 runs.
            case 3:
                Util.setFade(true, 1, true);
                Util.stepFade();
                break;
            case 4: {
                Font.setMode(16);
                // Track 23 restarts unless the old state is 3 or 10.
                if(gameState != 3 && gameState != 10 && musicEnabled) {
                    soundPlayer.stopSound();
                    soundPlayer.clearCurrent();
                    soundPlayer.playSound(23);
                }
                // On entry, sprite entry 9 gets palette 0 and GameState opens screen 0.
                SpriteTable.entries[9].selectPalette(0);
                GameState.setState(0);
                break;
            }
            case 5:
                MainCanvas.lockInput(5);
                break;
            // Entering pause clears the same selection fields that onPause clears, locks input in
            // mode 2 and opens GameState screen 3.
            case 6:
                SelectionController.targetLocked = false;
                SelectionController.selectedIndex = -1;
                SelectionController.targetIndex = -1;
                SelectionController.lastTargetIndex = -1;
                MissionHud.pendingCommand = 0;
                MainCanvas.lockInput(2);
                GameState.setState(3);
                break;
            // wasPaused selects screen 18, otherwise screen 0 opens. The sprite table is reset in
            // both cases.
            case 7:
                if(wasPaused) {
                    GameState.setState(18);
                } else {
                    GameState.setState(0);
                }
                SpriteTable.reset();
                break;
            // Level load: stops sound, marks the level as not loaded, picks a loading tip, moves
            // the camera to 0,0, resets the game state and restarts the step counter and sync
            // counter.
            case 8:
                soundPlayer.stopSound();
                levelLoaded = false;
                // first two levels have fixed tips, the rest a random one
                if(GameWorld.currentLevel == 0) {
                    loadingTipIndex = 0;
                } else if(GameWorld.currentLevel == 1) {
                    loadingTipIndex = 1;
                } else {
                    // Levels 0 and 1 show tip indexes 0 and 1, which are pages 1 and 14. Other
                    // levels take an index from Util.nextRandomRange(0, 20).
                    loadingTipIndex = Util.nextRandomRange(0, 20);
                }
                CameraController.camX = 0;
                CameraController.camY = 0;
                GameWorld.resetGameState();
                loadingStep = 0;
                GameWorld.checkSyncCounter = 0;
                MainCanvas.lockInput(2);
                break;
            case 9:
                loadingStep = 0;
                MainCanvas.lockInput(2);
                break;
            // States 11 and 12 open GameState screens 12 and 13. Leaving 11 calls leaveState;
            // leaving 12 does not.
            case 11:
                GameState.setState(12);
                break;
            case 12:
                GameState.setState(13);
                break;
            default:
                break;
        }
        // The assignment happens last, after both switches.
        gameState = newState;
    }

    /**
     * Moves the shared cursor back to the start of serializedBuffer.
     */
    public static void resetBufferPos() {
        writePos = 0;
    }

    /**
     * Stores value little-endian, so 0x01020304 becomes the bytes 04 03 02 01. The guard refuses
     * any write that would reach the last byte, so in a buffer of length n the last int can start
     * at n - 5. A refused write is silent and does not move the cursor.
     */
    private static void writeInt(int value) {
        if(writePos + 4 >= serializedBuffer.length) {
            new StringBuffer().append("int BUFFER_SIZE too small!").append(writePos).toString();
            return;
        }
        for(int i = 0; i < 4; i++) {
            serializedBuffer[writePos++] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * One byte: 1 for true, 0 for false. Unlike the multi-byte writers, this guard allows the
     * buffer's last byte.
     */
    private static void writeBool(boolean value) {
        if(writePos >= serializedBuffer.length) {
            return;
        }
        serializedBuffer[writePos++] = (byte) (value ? 1 : 0);
    }

    /**
     * Low byte first, with the same one-byte margin as writeInt.
     */
    private static void writeShort(short value) {
        if(writePos + 2 >= serializedBuffer.length) {
            new StringBuffer().append("short BUFFER_SIZE too small!").append(writePos).toString();
            return;
        }
        for(int i = 0; i < 2; i++) {
            serializedBuffer[writePos++] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Eight bytes, lowest first. Each byte is masked with 0xff before the shift moves on to the
     * next.
     */
    private static void writeLong(long value) {
        if(writePos + 8 >= serializedBuffer.length) {
            new StringBuffer().append("long BUFFER_SIZE too small!").append(writePos).toString();
            return;
        }
        for(int i = 0; i < 8; i++) {
            serializedBuffer[writePos++] = (byte) (int) (value & 0xffL);
            value >>= 8;
        }
    }

    /**
     * Copies the byte unchanged; it may use the buffer's last byte.
     */
    private static void writeByte(byte value) {
        if(writePos >= serializedBuffer.length) {
            new StringBuffer().append("int BUFFER_SIZE too small!").append(writePos).toString();
            return;
        }
        serializedBuffer[writePos++] = value;
    }

    /**
     * Reads four bytes lowest first, masking each with 0xff so its sign bit does not spread; bytes
     * 04 03 02 01 give 0x01020304. If fewer than five bytes remain from writePos, it returns 0 and
     * leaves the cursor where it is.
     */
    public static int readInt() {
        if(writePos + 4 >= serializedBuffer.length) {
            return 0;
        }
        int value = 0;
        for(int i = 0; i < 4; i++) {
            value += (serializedBuffer[writePos++] & 0xff) << (i << 3);
        }
        return value;
    }

    /**
     * Same scheme over eight bytes. The cast to long before the shift keeps shifts of 32 to 56
     * bits in the upper half instead of wrapping.
     */
    private static long readLong() {
        if(writePos + 8 >= serializedBuffer.length) {
            return 0L;
        }
        long value = 0L;
        for(int i = 0; i < 8; i++) {
            value += ((long) (serializedBuffer[writePos++] & 0xff)) << (i << 3);
        }
        return value;
    }

    /**
     * Only a stored 1 reads as true. Any other byte, and the end of the buffer, read as false.
     */
    public static boolean readBool() {
        if(writePos >= serializedBuffer.length) {
            return false;
        }
        if(serializedBuffer[writePos++] == 1) {
            return true;
        }
        return false;
    }

    /**
     * The compound += narrows back to short, which restores the sign: bytes FF FF add up to 65535,
     * stored as -1.
     */
    private static short readShort() {
        if(writePos + 2 >= serializedBuffer.length) {
            return 0;
        }
        short value = 0;
        for(int i = 0; i < 2; i++) {
            value += (serializedBuffer[writePos++] & 0xff) << (i << 3);
        }
        return value;
    }

    /**
     * Returns the stored signed byte, or 0 past the end of the buffer.
     */
    private static byte readByte() {
        if(writePos >= serializedBuffer.length) {
            return 0;
        }
        return serializedBuffer[writePos++];
    }

    /**
     * The fixed part is 295 bytes: 52 ints and 2 booleans before the long, then 8 bytes for the
     * long, 14 ints and 2 booleans after it (25 + 84 + 8 + 4 + 28 + 32 + 8 + 8 + 40 + 4 + 1 + 4 +
     * 1 + 40 + 8). Then there is one byte per tile and one per cell, plus the spare byte. loadLevel()
     * reads the fields in this exact order.
     */
    static void saveLevel() {
        int size = 295 + (MapView.tileData.length + MapView.cells.length) + 1;
        serializedBuffer = new byte[size];
        writePos = 0;
        // The current level is written first, and loadLevel reads it first.
        writeInt(GameWorld.currentLevel);
        writeInt(loadDelayCounter);
        writeInt(frameCount);
        writeInt(combatStartFrame);
        writeInt(lastCombatFrame);
        writeInt(soundId);
        writeBool(GameWorld.missionStarted);
        writeInt(GameWorld.playerFaction);
        writeInt(GameWorld.enemyFaction);
        writeInt(GameWorld.startSetupDone);
        writeInt(GameWorld.unreadSavedValue);
        writeInt(GameWorld.playerCredits);
        writeInt(GameWorld.playerSiteTally);
        writeInt(GameWorld.powerProduced);
        writeInt(GameWorld.powerUsed);
        writeInt(GameWorld.unitsBuilt);
        writeInt(GameWorld.unitsLost);
        writeInt(GameWorld.enemiesKilled);
        writeInt(GameWorld.buildingsBuilt);
        writeInt(GameWorld.buildingsLost);
        writeInt(GameWorld.buildingsDestroyed);
        writeInt(GameWorld.creditsEarned);
        writeInt(GameWorld.allowedMask);
        writeInt(GameWorld.creditsSpent);
        // Only the low 32 bits of elapsedTicks are stored; loadLevel reads them back with readInt.
        writeInt((int) GameWorld.elapsedTicks);
        writeInt(GameWorld.objectiveState);
        writeInt(GameWorld.objectiveTimer);
        writeInt(GameWorld.playerColorCode);
        writeInt(GameWorld.fogMask);
        writeInt(GameWorld.enemyUpgrades);
        for(int i = 0; i < 2; i++) {
            writeInt(MissionHud.teamScores[i]);
        }
        writeInt(GameWorld.selectedSlot);
        for(int i = 0; i < 7; i++) {
            writeInt(GameWorld.groupHeads[i]);
        }
        for(int i = 0; i < 8; i++) {
            writeInt(GameWorld.lastTickDelta[i]);
        }
        // The record's only 8-byte field; loadLevel reads it with readLong at the same position.
        writeLong(GameWorld.lastTickTimestamp);
        writeInt(GameWorld.frameCount);
        writeInt(GameWorld.checkSyncCounter);
        for(int i = 0; i < 10; i++) {
            writeInt(GameWorld.statValues[i]);
        }
        writeInt(GameWorld.processingSlot);
        writeBool(GameWorld.reloadRequested);
        writeInt(GameWorld.loadState);
        writeBool(GameWorld.loadingFlag);
        // Camera block. loadLevel also rebuilds the selection cursor from camX + offsetX and camY
        // + offsetY.
        writeInt(CameraController.camX);
        writeInt(CameraController.camY);
        writeInt(CameraController.mode);
        writeInt(CameraController.targetX);
        writeInt(CameraController.targetY);
        writeInt(CameraController.speed);
        writeInt(CameraController.maxSpeed);
        writeInt(CameraController.offsetX);
        writeInt(CameraController.offsetY);
        writeInt(CameraController.followId);
        // One byte per map tile and one per cell: the variable tail counted in the size at the top
        // of the method.
        for(int i = 0; i < MapView.tileData.length; i++) {
            writeByte(MapView.tileData[i]);
        }
        for(int i = 0; i < MapView.cells.length; i++) {
            writeByte(MapView.cells[i]);
        }
        Font.writeRecord(levelRecordId, serializedBuffer);
    }

    /**
     * Saves the units in entity slots 0 to 63 in two passes. Pass one writes each present unit
     * into a scratch buffer of 604 bytes per unit and works out each unit's byte size from its
     * array lengths. If those sizes do not add up to the bytes actually written, the method
     * returns without writing the record; this happens, for example, when a guard refused writes
     * because a unit outgrew its share. Pass two builds the record from a shared header followed
     * by each unit's size and bytes.
     */
    static void saveUnits() {
        // Present units are counted first so the size table and the scratch buffer can be
        // allocated.
        int count = 0;
        for(int i = 0; i < 64; i++) {
            if(GameWorld.entityPresent[i] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        writePos = 0;
        GameScreen.serializedBuffer = new byte[count * 604];
        int index = -1;
        // index is the position among present units and slot is the entity slot. The size table
        // and the record both follow index order.
        for(int slot = 0; slot < 64; slot++) {
            if(GameWorld.entityPresent[slot] == 1) {
                index++;
                // Each unit starts with its slot number, so loadUnits can put it back in the same
                // slot.
                writeInt(slot);
                writeInt(GameWorld.entities[slot].kind);
                writeByte(((Unit) GameWorld.entities[slot]).unitType);
                writeShort((short) GameWorld.entities[slot].posX);
                writeShort((short) GameWorld.entities[slot].posY);
                writeInt(((Unit) GameWorld.entities[slot]).health);
                writeInt(((Unit) GameWorld.entities[slot]).maxHealth);
                writeInt(GameWorld.entities[slot].subState);
                writeInt(GameWorld.entities[slot].timer);
                // team is written here and again after animTimer. loadUnits reads both, and the
                // second read is the value that stays.
                writeByte(((Unit) GameWorld.entities[slot]).team);
                writeInt(GameWorld.entities[slot].phase);
                writeInt(GameWorld.entities[slot].spriteId);
                writeInt(GameWorld.entities[slot].animSeq);
                writeInt(GameWorld.entities[slot].groupId);
                writeInt(GameWorld.entities[slot].flags);
                writeInt(GameWorld.entities[slot].textId);
                writeInt(GameWorld.entities[slot].bubbleOffset);
                writeInt(GameWorld.entities[slot].direction);
                // Variable arrays are written as an int length followed by the elements, with
                // length 0 for null. Path elements are written as shorts.
                if(((Unit) GameWorld.entities[slot]).path != null) {
                    writeInt(((Unit) GameWorld.entities[slot]).path.length);
                    for(int i = 0; i < ((Unit) GameWorld.entities[slot]).path.length; i++) {
                        writeShort(((Unit) GameWorld.entities[slot]).path[i]);
                    }
                } else {
                    writeInt(0);
                }
                if(GameWorld.entities[slot].params != null) {
                    writeInt(GameWorld.entities[slot].params.length);
                    for(int i = 0; i < GameWorld.entities[slot].params.length; i++) {
                        writeInt(GameWorld.entities[slot].params[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(GameWorld.entities[slot].animFrame);
                writeInt(GameWorld.entities[slot].animTimer);
                writeByte(((Unit) GameWorld.entities[slot]).team);
                writeShort(((Unit) GameWorld.entities[slot]).orderX);
                writeShort(((Unit) GameWorld.entities[slot]).orderY);
                writeShort(((Unit) GameWorld.entities[slot]).moveSpeed);
                writeInt(((Unit) GameWorld.entities[slot]).targetId);
                writeInt(((Unit) GameWorld.entities[slot]).range);
                writeInt(((Unit) GameWorld.entities[slot]).damage);
                writeInt(((Unit) GameWorld.entities[slot]).attackCooldown);
                writeInt(((Unit) GameWorld.entities[slot]).attackTimer);
                writeInt(((Unit) GameWorld.entities[slot]).armor);
                writeByte((byte) ((Unit) GameWorld.entities[slot]).weaponType);
                writeByte(((Unit) GameWorld.entities[slot]).armorType);
                writeInt(((Unit) GameWorld.entities[slot]).sightRange);
                writeInt(((Unit) GameWorld.entities[slot]).buildProgress);
                writeBool(((Unit) GameWorld.entities[slot]).selected);
                writeShort((short) ((Unit) GameWorld.entities[slot]).waypointId);
                writeShort((short) ((Unit) GameWorld.entities[slot]).waypointWait);
                writeShort(((Unit) GameWorld.entities[slot]).rallyX);
                writeShort(((Unit) GameWorld.entities[slot]).rallyY);
                writeByte((byte) ((Unit) GameWorld.entities[slot]).orderType);
                writeBool(((Unit) GameWorld.entities[slot]).wasMoving);
                writeBool(((Unit) GameWorld.entities[slot]).attacking);
                writeBool(((Unit) GameWorld.entities[slot]).guarding);
                writeBool(((Unit) GameWorld.entities[slot]).retreating);
                writeBool(((Unit) GameWorld.entities[slot]).harvesting);
                writeByte(((Unit) GameWorld.entities[slot]).cargo);
                writeInt(((Unit) GameWorld.entities[slot]).cargoAmount);
                writeInt(((Unit) GameWorld.entities[slot]).harvestTimer);
                writeInt(((Unit) GameWorld.entities[slot]).productionItem);
                writeInt(((Unit) GameWorld.entities[slot]).productionTimer);
                writeInt(((Unit) GameWorld.entities[slot]).productionCost);
                if(((Unit) GameWorld.entities[slot]).productionQueue != null) {
                    writeInt(((Unit) GameWorld.entities[slot]).productionQueue.length);
                    for(int i = 0; i < ((Unit) GameWorld.entities[slot]).productionQueue.length; i++) {
                        writeInt(((Unit) GameWorld.entities[slot]).productionQueue[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeByte(((Unit) GameWorld.entities[slot]).queueLength);
                writeInt(((Unit) GameWorld.entities[slot]).upgradeLevel);
                if(((Unit) GameWorld.entities[slot]).upgrades != null) {
                    writeInt(((Unit) GameWorld.entities[slot]).upgrades.length);
                    for(int i = 0; i < ((Unit) GameWorld.entities[slot]).upgrades.length; i++) {
                        writeByte(((Unit) GameWorld.entities[slot]).upgrades[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(((Unit) GameWorld.entities[slot]).experience);
                writeInt(((Unit) GameWorld.entities[slot]).bonusLevel);
                writeInt(((Unit) GameWorld.entities[slot]).killCount);
                writeShort(((Unit) GameWorld.entities[slot]).slots[2]);
                writeShort(((Unit) GameWorld.entities[slot]).slots[3]);
                writeBool(((Unit) GameWorld.entities[slot]).deployed);
                writeByte(((Unit) GameWorld.entities[slot]).assignedGroup);
                writeByte(((Unit) GameWorld.entities[slot]).stance);
                writeShort(((Unit) GameWorld.entities[slot]).slots[0]);
                writeShort(((Unit) GameWorld.entities[slot]).slots[1]);
                writeShort((short) ((Unit) GameWorld.entities[slot]).pathIndex);
                writeShort(((Unit) GameWorld.entities[slot]).pathLength);
                writeShort(((Unit) GameWorld.entities[slot]).blockedX);
                writeShort(((Unit) GameWorld.entities[slot]).blockedY);
                writeBool(((Unit) GameWorld.entities[slot]).stuck);
                writeShort(((Unit) GameWorld.entities[slot]).stuckTimer);
                writeInt(((Unit) GameWorld.entities[slot]).lastAttacker);
                writeInt(((Unit) GameWorld.entities[slot]).lastHitTime);
                writeBool(((Unit) GameWorld.entities[slot]).hitAlert);
                writeShort(((Unit) GameWorld.entities[slot]).regenTimer);
                writeByte((byte) ((Unit) GameWorld.entities[slot]).abilityId);
                writeByte((byte) ((Unit) GameWorld.entities[slot]).abilityRank);
                writeByte(((Unit) GameWorld.entities[slot]).abilityState);
                writeInt(((Unit) GameWorld.entities[slot]).abilityCooldown);
                writeShort(((Unit) GameWorld.entities[slot]).abilityRange);
                writeInt(((Unit) GameWorld.entities[slot]).abilityTarget);
                writeInt(((Unit) GameWorld.entities[slot]).abilityTimer);
                writeBool(((Unit) GameWorld.entities[slot]).cloaked);
                writeBool(((Unit) GameWorld.entities[slot]).stunned);
                writeBool(((Unit) GameWorld.entities[slot]).burning);
                writeBool(((Unit) GameWorld.entities[slot]).poisoned);
                writeBool(((Unit) GameWorld.entities[slot]).shielded);
                writeShort(((Unit) GameWorld.entities[slot]).effectTimer);
                writeShort(((Unit) GameWorld.entities[slot]).effectStrength);
                writeInt(((Unit) GameWorld.entities[slot]).effectSource);
                writeBool(((Unit) GameWorld.entities[slot]).transported);
                writeBool(((Unit) GameWorld.entities[slot]).garrisoned);
                int ordersLength = 0;
                int pathLength = 0;
                int queueLength = 0;
                int upgradesLength = 0;
                if(GameWorld.entities[slot].params != null) {
                    ordersLength = GameWorld.entities[slot].params.length;
                }
                if(((Unit) GameWorld.entities[slot]).path != null) {
                    pathLength = ((Unit) GameWorld.entities[slot]).path.length;
                }
                if(((Unit) GameWorld.entities[slot]).productionQueue != null) {
                    queueLength = ((Unit) GameWorld.entities[slot]).productionQueue.length;
                }
                if(((Unit) GameWorld.entities[slot]).upgrades != null) {
                    upgradesLength = ((Unit) GameWorld.entities[slot]).upgrades.length;
                }
                // Byte size of the unit just written: the fixed fields plus the four variable
                // arrays. With all arrays empty it is 4 * 43 + 2 * 22 + 15 + 14 = 245 bytes; a
                // 10-step path adds 20 and three params add 12.
                sizes[index] = 4 * (ordersLength + 43 + queueLength) + 2 * (pathLength + 22) + 15
                        + (upgradesLength + 14);
            }
        }
        // The scratch bytes move to a local variable, and the shared field stays null until the
        // record buffer replaces it.
        byte[] entityData = GameScreen.serializedBuffer;
        GameScreen.serializedBuffer = null;
        int total = 0;
        for(int i = 0; i < count; i++) {
            total += sizes[i];
        }
        // Compares the sum of the per-unit sizes with the bytes actually written. On a mismatch
        // the save is abandoned, so a shifted record is never written.
        if(total != writePos) {
            new StringBuffer().append("[RMS] Different dimensions:  temp_counter:").append(total).append("   _pos:")
                    .append(writePos).toString();
            return;
        }
        writePos = 0;
        GameScreen.serializedBuffer = new byte[908 + 4 * (272 + GameWorld.unitCounts.length + 1) + 10880
                + 4 * (count + 1) + total + 2 + 4 + 1];
        // Record layout from here: idCounter, 454 posX shorts, the unitCounts length and values,
        // queueData as 4 by 680 ints, queueProgress and queueCounts as 4 by 17 ints each,
        // queuedUnitCount, the unit count, then a size and the bytes for each unit. loadUnits
        // reads in exactly this order.
        writeShort(Actor.idCounter);
        // posX is saved for all 454 entity slots, not just the unit slots.
        for(int i = 0; i < 454; i++) {
            writeShort((short) GameWorld.entities[i].posX);
        }
        writeInt(GameWorld.unitCounts.length);
        for(int i = 0; i < GameWorld.unitCounts.length; i++) {
            writeInt(GameWorld.unitCounts[i]);
        }
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 680; j++) {
                writeInt(GameWorld.queueData[i][j]);
            }
        }
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 17; j++) {
                writeInt(GameWorld.queueProgress[i][j]);
            }
        }
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 17; j++) {
                writeInt(GameWorld.queueCounts[i][j]);
            }
        }
        writeInt(GameWorld.queuedUnitCount);
        // The unit count comes before the per-unit blocks; loadUnits reads it to know how many
        // blocks follow.
        writeInt(count);
        // Each unit's bytes are copied from the scratch buffer between start and end, where end is
        // the running sum of the sizes.
        if(count > 0) {
            int start = 0;
            int end = 0;
            for(int i = 0; i < count; i++) {
                end += sizes[i];
                writeInt(sizes[i]);
                for(int j = start; j < end; j++) {
                    GameScreen.serializedBuffer[writePos++] = entityData[j];
                }
                start = end;
            }
        }
        Font.writeRecord(unitsRecordId, GameScreen.serializedBuffer);
    }

    /**
     * Saves creatures in slots 64 to 159 with the same two-pass scheme as saveUnits, using 352
     * scratch bytes per creature. The record holds the count, then a size and the bytes for each
     * creature, plus one spare byte.
     */
    static void saveCreatures() {
        int count = 0;
        for(int i = 64; i < 160; i++) {
            if(GameWorld.entityPresent[i] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        writePos = 0;
        GameScreen.serializedBuffer = new byte[count * 352];
        int index = -1;
        for(int slot = 64; slot < 160; slot++) {
            if(GameWorld.entityPresent[slot] == 1) {
                index++;
                writeInt(slot);
                writeInt(((Creature) GameWorld.entities[slot]).kind);
                writeByte(((Creature) GameWorld.entities[slot]).type);
                writeShort((short) ((Creature) GameWorld.entities[slot]).posX);
                writeShort((short) ((Creature) GameWorld.entities[slot]).posY);
                writeInt(((Creature) GameWorld.entities[slot]).health);
                writeInt(((Creature) GameWorld.entities[slot]).maxHealth);
                writeInt(((Creature) GameWorld.entities[slot]).subState);
                writeInt(((Creature) GameWorld.entities[slot]).timer);
                writeByte(((Creature) GameWorld.entities[slot]).side);
                writeInt(((Creature) GameWorld.entities[slot]).attackTargetId);
                writeInt(((Creature) GameWorld.entities[slot]).spriteId);
                writeInt(((Creature) GameWorld.entities[slot]).animSeq);
                writeInt(((Creature) GameWorld.entities[slot]).groupId);
                if(((Creature) GameWorld.entities[slot]).slots != null) {
                    writeInt(((Creature) GameWorld.entities[slot]).slots.length);
                    for(int i = 0; i < ((Creature) GameWorld.entities[slot]).slots.length; i++) {
                        writeShort(((Creature) GameWorld.entities[slot]).slots[i]);
                    }
                } else {
                    writeInt(0);
                }
                if(((Creature) GameWorld.entities[slot]).params != null) {
                    writeInt(((Creature) GameWorld.entities[slot]).params.length);
                    for(int i = 0; i < ((Creature) GameWorld.entities[slot]).params.length; i++) {
                        writeInt(((Creature) GameWorld.entities[slot]).params[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(((Creature) GameWorld.entities[slot]).animFrame);
                writeInt(((Creature) GameWorld.entities[slot]).animTimer);
                writeInt(((Creature) GameWorld.entities[slot]).flags);
                writeInt(((Creature) GameWorld.entities[slot]).textId);
                writeInt(((Creature) GameWorld.entities[slot]).speed);
                writeInt(((Creature) GameWorld.entities[slot]).direction);
                // lootTable is written as its length followed by the values. loadCreatures always
                // creates a new array for it, of length 0 when the stored length is 0.
                writeInt(((Creature) GameWorld.entities[slot]).lootTable.length);
                for(int i = 0; i < ((Creature) GameWorld.entities[slot]).lootTable.length; i++) {
                    writeInt(((Creature) GameWorld.entities[slot]).lootTable[i]);
                }
                writeByte(((Creature) GameWorld.entities[slot]).variant);
                writeByte(((Creature) GameWorld.entities[slot]).behavior);
                writeShort(((Creature) GameWorld.entities[slot]).spawnX);
                writeShort(((Creature) GameWorld.entities[slot]).spawnY);
                // Two longs, 16 bytes in all, the only 8-byte fields of a creature.
                writeLong(((Creature) GameWorld.entities[slot]).spawnTime);
                writeLong(((Creature) GameWorld.entities[slot]).lastActionTime);
                writeBool(((Creature) GameWorld.entities[slot]).aggressive);
                writeBool(((Creature) GameWorld.entities[slot]).fleeing);
                writeBool(((Creature) GameWorld.entities[slot]).hungry);
                writeInt(((Creature) GameWorld.entities[slot]).lastTarget);
                writeInt(((Creature) GameWorld.entities[slot]).entityTableA);
                writeInt(((Creature) GameWorld.entities[slot]).attackDamage);
                writeInt(((Creature) GameWorld.entities[slot]).attackTicks);
                writeInt(((Creature) GameWorld.entities[slot]).wanderTimer);
                writeInt(((Creature) GameWorld.entities[slot]).wanderX);
                writeInt(((Creature) GameWorld.entities[slot]).wanderY);
                writeBool(((Creature) GameWorld.entities[slot]).sleeping);
                writeBool(((Creature) GameWorld.entities[slot]).tamed);
                writeByte(((Creature) GameWorld.entities[slot]).mood);
                writeByte(((Creature) GameWorld.entities[slot]).age);
                writeByte(((Creature) GameWorld.entities[slot]).packSize);
                writeBool(((Creature) GameWorld.entities[slot]).leader);
                writeInt(((Creature) GameWorld.entities[slot]).packId);
                writeByte(((Creature) GameWorld.entities[slot]).animation);
                writeInt(((Creature) GameWorld.entities[slot]).animationTimer);
                // direction was already written as an int above. This second copy is a single
                // byte, and loadCreatures keeps the byte.
                writeByte(((Creature) GameWorld.entities[slot]).direction);
                writeShort(((Creature) GameWorld.entities[slot]).respawnTimer);
                writeBool(((Creature) GameWorld.entities[slot]).despawning);
                int ordersLength = 0;
                int pathLength = 0;
                int lootLength = 0;
                if(((Creature) GameWorld.entities[slot]).params != null) {
                    ordersLength = ((Creature) GameWorld.entities[slot]).params.length;
                }
                if(((Creature) GameWorld.entities[slot]).slots != null) {
                    pathLength = ((Creature) GameWorld.entities[slot]).slots.length;
                }
                if(((Creature) GameWorld.entities[slot]).lootTable != null) {
                    lootLength = ((Creature) GameWorld.entities[slot]).lootTable.length;
                }
                // Per-creature size. With empty slots, params and loot it is 4 * 28 + 2 * 5 + 7 +
                // 16 + 9 = 154 bytes.
                sizes[index] = 4 * (ordersLength + 28 + lootLength) + 2 * (pathLength + 5) + 7 + 16 + 9;
            }
        }
        byte[] entityData = GameScreen.serializedBuffer;
        GameScreen.serializedBuffer = null;
        int total = 0;
        for(int i = 0; i < count; i++) {
            total += sizes[i];
        }
        if(total != writePos) {
            new StringBuffer().append("Different dimensions:  temp_counter:").append(total).append("   _pos:")
                    .append(writePos).toString();
            return;
        }
        writePos = 0;
        // Record layout: the count int, then a size int per creature followed by its bytes, then
        // one spare byte for the guards.
        GameScreen.serializedBuffer = new byte[4 * (count + 1) + total + 1];
        writeInt(count);
        if(count > 0) {
            int start = 0;
            int end = 0;
            for(int i = 0; i < count; i++) {
                end += sizes[i];
                writeInt(sizes[i]);
                for(int j = start; j < end; j++) {
                    GameScreen.serializedBuffer[writePos++] = entityData[j];
                }
                start = end;
            }
        }
        Font.writeRecord(creaturesRecordId, GameScreen.serializedBuffer);
    }

    /**
     * Saves buildings in slots 160 to 445, 286 slots in all, with the same two-pass scheme and 265
     * scratch bytes per building.
     */
    static void saveBuildings() {
        int count = 0;
        for(int i = 160; i < 446; i++) {
            if(GameWorld.entityPresent[i] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        writePos = 0;
        GameScreen.serializedBuffer = new byte[count * 265];
        int index = -1;
        for(int slot = 160; slot < 446; slot++) {
            if(GameWorld.entityPresent[slot] == 1) {
                index++;
                writeInt(slot);
                writeInt(GameWorld.entities[slot].kind);
                writeShort((short) GameWorld.entities[slot].posX);
                writeShort((short) GameWorld.entities[slot].posY);
                writeInt(GameWorld.entities[slot].progress);
                writeInt(GameWorld.entities[slot].resourceTimer);
                writeInt(GameWorld.entities[slot].subState);
                writeInt(GameWorld.entities[slot].timer);
                writeByte((byte) GameWorld.entities[slot].layer);
                writeInt(GameWorld.entities[slot].phase);
                writeInt(GameWorld.entities[slot].spriteId);
                writeInt(GameWorld.entities[slot].animSeq);
                writeInt(GameWorld.entities[slot].groupId);
                writeInt(GameWorld.entities[slot].flags);
                writeInt(GameWorld.entities[slot].textId);
                writeInt(GameWorld.entities[slot].bubbleOffset);
                writeInt(GameWorld.entities[slot].direction);
                if(GameWorld.entities[slot].slots != null) {
                    writeInt(GameWorld.entities[slot].slots.length);
                    for(int i = 0; i < GameWorld.entities[slot].slots.length; i++) {
                        writeShort(GameWorld.entities[slot].slots[i]);
                    }
                } else {
                    writeInt(0);
                }
                if(GameWorld.entities[slot].params != null) {
                    writeInt(GameWorld.entities[slot].params.length);
                    for(int i = 0; i < GameWorld.entities[slot].params.length; i++) {
                        writeInt(GameWorld.entities[slot].params[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(GameWorld.entities[slot].animFrame);
                writeInt(GameWorld.entities[slot].animTimer);
                int ordersLength = 0;
                int pathLength = 0;
                if(GameWorld.entities[slot].params != null) {
                    ordersLength = GameWorld.entities[slot].params.length;
                }
                if(GameWorld.entities[slot].slots != null) {
                    pathLength = GameWorld.entities[slot].slots.length;
                }
                // Per building: 18 ints (72 bytes), posX, posY and the slots as shorts, and the
                // layer byte. With no slots or params that is 72 + 4 + 1 = 77 bytes.
                sizes[index] = 4 * (ordersLength + 18) + 2 * (pathLength + 2) + 1;
            }
        }
        byte[] entityData = GameScreen.serializedBuffer;
        GameScreen.serializedBuffer = null;
        int total = 0;
        for(int i = 0; i < count; i++) {
            total += sizes[i];
        }
        if(total != writePos) {
            new StringBuffer().append("Different dimensions:  temp_counter:").append(total).append("   _pos:")
                    .append(writePos).toString();
            return;
        }
        writePos = 0;
        GameScreen.serializedBuffer = new byte[4 * (count + 1) + total + 1];
        writeInt(count);
        if(count > 0) {
            int start = 0;
            int end = 0;
            for(int i = 0; i < count; i++) {
                end += sizes[i];
                writeInt(sizes[i]);
                for(int j = start; j < end; j++) {
                    GameScreen.serializedBuffer[writePos++] = entityData[j];
                }
                start = end;
            }
        }
        Font.writeRecord(buildingsRecordId, GameScreen.serializedBuffer);
    }

    /**
     * Writes the AI, path finder, script and trigger state into one record of 35578 bytes. The
     * fields take 35574 bytes, which leaves room for the guards. loadAi reads the same order.
     */
    static void saveAi() {
        writePos = 0;
        serializedBuffer = new byte[35578];
        writeInt(UnitAi.aiScriptSlot);
        for(int i = 0; i < 64; i++) {
            for(int j = 0; j < 4; j++) {
                writeInt(UnitAi.slotTable[i][j]);
            }
        }
        writeInt(UnitAi.turnCounter);
        writeBool(UnitAi.helpCallsEnabled);
        writeBool(UnitAi.aiScriptEnabled);
        for(int i = 0; i < 16; i++) {
            writeInt(UnitAi.cooldowns[i]);
        }
        // 720 node shorts, then the two path finder cursors, then the 120 by 256 path bytes; those
        // 30720 bytes make up most of the record.
        for(int i = 0; i < 720; i++) {
            writeShort(PathFinder.nodeData[i]);
        }
        writeInt(PathFinder.readPos);
        writeInt(PathFinder.writePos);
        for(int i = 0; i < 120; i++) {
            for(int j = 0; j < 256; j++) {
                writeByte(PathFinder.pathData[i][j]);
            }
        }
        for(int i = 0; i < 32; i++) {
            for(int j = 0; j < 9; j++) {
                writeShort(ScriptEngine.conditionResults[i][j]);
            }
        }
        for(int i = 0; i < 256; i++) {
            writeShort(ActionQueue.actionIndex[i]);
        }
        // Only entries 5 and 6 of each object's 19-int record are saved, for 32 objects.
        for(int i = 0; i < 32; i++) {
            writeInt(EntityTable.objectData[i * 19 + 5]);
            writeInt(EntityTable.objectData[i * 19 + 6]);
        }
        writeInt(EntityTable.objectCount);
        for(int i = 0; i < 480; i++) {
            writeShort(EntityTable.triggerData[i]);
        }
        Font.writeRecord(aiRecordId, serializedBuffer);
    }

    /**
     * 1301 bytes are written into a 1302-byte buffer, which leaves exactly the one spare byte the
     * guards need. Adding a field means growing the buffer to match.
     */
    public static void saveProgress() {
        writePos = 0;
        serializedBuffer = new byte[1302];
        for(int i = 0; i < 6; i++) {
            for(int j = 0; j < 2; j++) {
                writeInt(TechSlots.slotState[i][j]);
            }
        }
        for(int i = 0; i < 90; i++) {
            writeInt(EntityTable.scriptData[i]);
        }
        // activeScriptCount is stored as one byte, and loadProgress reads it back with readByte.
        writeByte(EntityTable.activeScriptCount);
        writeInt(MissionHud.totalPlayTime);
        for(int i = 0; i < 16; i++) {
            writeInt(MissionHud.cooldownValues[i]);
        }
        for(int i = 0; i < 8; i++) {
            for(int j = 0; j < 25; j++) {
                writeInt(TutorialManager.tasks[i][j]);
            }
        }
        writeInt(MissionHud.lastLevel);
        writeBool(GameState.helpShown);
        writeBool(wasPaused);
        writeBool(isPaused);
        writeBool(GameWorld.levelCompleted);
        writeInt(GameWorld.totalScore);
        for(int i = 0; i < 3; i++) {
            writeInt(MissionHud.unlockMask[i]);
        }
        Font.writeRecord(progressRecordId, serializedBuffer);
    }

    /**
     * Restores the progress record in the order saveProgress wrote it. If the record is empty,
     * every value stays unchanged.
     */
    public static void loadProgress() {
        if(Font.isRecordEmpty(progressRecordId)) {
            return;
        }
        serializedBuffer = Font.readRecord(progressRecordId);
        writePos = 0;
        for(int i = 0; i < 6; i++) {
            for(int j = 0; j < 2; j++) {
                TechSlots.slotState[i][j] = readInt();
            }
        }
        for(int i = 0; i < 90; i++) {
            EntityTable.scriptData[i] = readInt();
        }
        EntityTable.activeScriptCount = readByte();
        MissionHud.totalPlayTime = readInt();
        for(int i = 0; i < 16; i++) {
            MissionHud.cooldownValues[i] = readInt();
        }
        for(int i = 0; i < 8; i++) {
            for(int j = 0; j < 25; j++) {
                TutorialManager.tasks[i][j] = readInt();
            }
        }
        MissionHud.lastLevel = readInt();
        GameState.helpShown = readBool();
        // wasPaused and isPaused decide, at step 12 of state 8, which screen a loaded game opens.
        wasPaused = readBool();
        isPaused = readBool();
        GameWorld.levelCompleted = readBool();
        GameWorld.totalScore = readInt();
        for(int i = 0; i < 3; i++) {
            MissionHud.unlockMask[i] = readInt();
        }
    }

    /**
     * Restores the level record in the order saveLevel wrote it; an empty record leaves the world
     * unchanged. Tiles and cells are read over the current MapView array lengths, so those arrays
     * must already be the saved size.
     */
    public static void loadLevel() {
        if(Font.isRecordEmpty(levelRecordId)) {
            return;
        }
        serializedBuffer = Font.readRecord(levelRecordId);
        writePos = 0;
        GameWorld.currentLevel = readInt();
        new StringBuffer().append(" _crt_level read as ").append(GameWorld.currentLevel).toString();
        loadDelayCounter = readInt();
        frameCount = readInt();
        combatStartFrame = readInt();
        lastCombatFrame = readInt();
        soundId = readInt();
        GameWorld.missionStarted = readBool();
        GameWorld.playerFaction = readInt();
        GameWorld.enemyFaction = readInt();
        GameWorld.startSetupDone = readInt();
        GameWorld.unreadSavedValue = readInt();
        GameWorld.playerCredits = readInt();
        GameWorld.playerSiteTally = readInt();
        GameWorld.powerProduced = readInt();
        GameWorld.powerUsed = readInt();
        GameWorld.unitsBuilt = readInt();
        GameWorld.unitsLost = readInt();
        GameWorld.enemiesKilled = readInt();
        GameWorld.buildingsBuilt = readInt();
        GameWorld.buildingsLost = readInt();
        GameWorld.buildingsDestroyed = readInt();
        GameWorld.creditsEarned = readInt();
        GameWorld.allowedMask = readInt();
        GameWorld.creditsSpent = readInt();
        // The stored 32 bits go back into elapsedTicks.
        GameWorld.elapsedTicks = readInt();
        GameWorld.objectiveState = readInt();
        GameWorld.objectiveTimer = readInt();
        GameWorld.playerColorCode = readInt();
        GameWorld.fogMask = readInt();
        GameWorld.enemyUpgrades = readInt();
        for(int i = 0; i < 2; i++) {
            MissionHud.teamScores[i] = readInt();
        }
        GameWorld.selectedSlot = readInt();
        for(int i = 0; i < 7; i++) {
            GameWorld.groupHeads[i] = readInt();
        }
        for(int i = 0; i < 8; i++) {
            GameWorld.lastTickDelta[i] = readInt();
        }
        GameWorld.lastTickTimestamp = readLong();
        GameWorld.frameCount = readInt();
        GameWorld.checkSyncCounter = readInt();
        for(int i = 0; i < 10; i++) {
            GameWorld.statValues[i] = readInt();
        }
        GameWorld.processingSlot = readInt();
        GameWorld.reloadRequested = readBool();
        GameWorld.loadState = readInt();
        GameWorld.loadingFlag = readBool();
        CameraController.camX = readInt();
        CameraController.camY = readInt();
        CameraController.mode = readInt();
        CameraController.targetX = readInt();
        CameraController.targetY = readInt();
        CameraController.speed = readInt();
        CameraController.maxSpeed = readInt();
        CameraController.offsetX = readInt();
        CameraController.offsetY = readInt();
        CameraController.followId = readInt();
        // The cursor is not saved; it is rebuilt from the camera, so camX 100 with offsetX 40
        // gives cursorX 140.
        SelectionController.cursorX = CameraController.camX + CameraController.offsetX;
        SelectionController.cursorY = CameraController.camY + CameraController.offsetY;
        for(int i = 0; i < MapView.tileData.length; i++) {
            MapView.tileData[i] = readByte();
        }
        for(int i = 0; i < MapView.cells.length; i++) {
            MapView.cells[i] = readByte();
        }
    }

    /**
     * Restores units. It clears presence for slots 0 to 63, reads the shared header (idCounter,
     * posX of all 454 entities, unit counts and queues), then reads each saved unit back into its
     * own slot. Only fields are set, so an entity object must already exist in every slot.
     */
    public static void loadUnits() {
        if(Font.isRecordEmpty(unitsRecordId)) {
            return;
        }
        serializedBuffer = Font.readRecord(unitsRecordId);
        writePos = 0;
        Actor.idCounter = readShort();
        for(int i = 0; i < 64; i++) {
            GameWorld.entityPresent[i] = 0;
        }
        // posX is restored for all 454 slots. For present creatures and buildings, their own
        // records later overwrite posX again.
        for(int i = 0; i < 454; i++) {
            GameWorld.entities[i].posX = readShort();
        }
        // unitCounts is replaced by a new array of the saved length rather than filled in place.
        GameWorld.unitCounts = new int[readInt()];
        for(int i = 0; i < GameWorld.unitCounts.length; i++) {
            GameWorld.unitCounts[i] = readInt();
        }
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 680; j++) {
                GameWorld.queueData[i][j] = readInt();
            }
        }
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 17; j++) {
                GameWorld.queueProgress[i][j] = readInt();
            }
        }
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 17; j++) {
                GameWorld.queueCounts[i][j] = readInt();
            }
        }
        GameWorld.queuedUnitCount = readInt();
        int count;
        if((count = readInt()) > 0) {
            for(int n = 0; n < count; n++) {
                // record size, not needed when reading
                readInt();
                // The slot number that saveUnits wrote at the start of the block.
                int slot = readInt();
                GameWorld.entityPresent[slot] = 1;
                GameWorld.entities[slot].kind = readInt();
                ((Unit) GameWorld.entities[slot]).unitType = readByte();
                // The type's stats first, as at a level start; the saved values below overwrite them.
                GameWorld.entities[slot].think();
                GameWorld.entities[slot].posX = readShort();
                GameWorld.entities[slot].posY = readShort();
                ((Unit) GameWorld.entities[slot]).health = (short) readInt();
                ((Unit) GameWorld.entities[slot]).maxHealth = (short) readInt();
                GameWorld.entities[slot].subState = readInt();
                GameWorld.entities[slot].timer = readInt();
                ((Unit) GameWorld.entities[slot]).team = readByte();
                GameWorld.entities[slot].phase = readInt();
                GameWorld.entities[slot].spriteId = readInt();
                GameWorld.entities[slot].animSeq = readInt();
                GameWorld.entities[slot].groupId = (short) readInt();
                GameWorld.entities[slot].flags = readInt();
                GameWorld.entities[slot].textId = readInt();
                GameWorld.entities[slot].bubbleOffset = readInt();
                GameWorld.entities[slot].direction = (byte) readInt();
                // A saved length of 0 restores the array as null. Both null and empty arrays were
                // saved with length 0.
                int pathLength;
                if((pathLength = readInt()) > 0) {
                    ((Unit) GameWorld.entities[slot]).path = new byte[pathLength];
                    // Path entries were written as shorts and are cut back to bytes here.
                    for(int i = 0; i < pathLength; i++) {
                        ((Unit) GameWorld.entities[slot]).path[i] = (byte) readShort();
                    }
                } else {
                    ((Unit) GameWorld.entities[slot]).path = null;
                }
                int ordersLength;
                if((ordersLength = readInt()) > 0) {
                    GameWorld.entities[slot].params = new int[ordersLength];
                    for(int i = 0; i < ordersLength; i++) {
                        GameWorld.entities[slot].params[i] = readInt();
                    }
                } else {
                    GameWorld.entities[slot].params = null;
                }
                GameWorld.entities[slot].animFrame = readInt();
                GameWorld.entities[slot].animTimer = readInt();
                ((Unit) GameWorld.entities[slot]).team = readByte();
                ((Unit) GameWorld.entities[slot]).orderX = readShort();
                ((Unit) GameWorld.entities[slot]).orderY = readShort();
                ((Unit) GameWorld.entities[slot]).moveSpeed = readShort();
                ((Unit) GameWorld.entities[slot]).targetId = readInt();
                ((Unit) GameWorld.entities[slot]).range = readInt();
                ((Unit) GameWorld.entities[slot]).damage = readInt();
                ((Unit) GameWorld.entities[slot]).attackCooldown = (short) readInt();
                ((Unit) GameWorld.entities[slot]).attackTimer = readInt();
                ((Unit) GameWorld.entities[slot]).armor = readInt();
                ((Unit) GameWorld.entities[slot]).weaponType = readByte();
                ((Unit) GameWorld.entities[slot]).armorType = readByte();
                ((Unit) GameWorld.entities[slot]).sightRange = readInt();
                ((Unit) GameWorld.entities[slot]).buildProgress = readInt();
                ((Unit) GameWorld.entities[slot]).selected = readBool();
                ((Unit) GameWorld.entities[slot]).waypointId = readShort();
                ((Unit) GameWorld.entities[slot]).waypointWait = readShort();
                ((Unit) GameWorld.entities[slot]).rallyX = readShort();
                ((Unit) GameWorld.entities[slot]).rallyY = readShort();
                ((Unit) GameWorld.entities[slot]).orderType = readByte();
                ((Unit) GameWorld.entities[slot]).wasMoving = readBool();
                ((Unit) GameWorld.entities[slot]).attacking = readBool();
                ((Unit) GameWorld.entities[slot]).guarding = readBool();
                ((Unit) GameWorld.entities[slot]).retreating = readBool();
                ((Unit) GameWorld.entities[slot]).harvesting = readBool();
                ((Unit) GameWorld.entities[slot]).cargo = readByte();
                ((Unit) GameWorld.entities[slot]).cargoAmount = readInt();
                ((Unit) GameWorld.entities[slot]).harvestTimer = readInt();
                ((Unit) GameWorld.entities[slot]).productionItem = readInt();
                ((Unit) GameWorld.entities[slot]).productionTimer = readInt();
                ((Unit) GameWorld.entities[slot]).productionCost = readInt();
                int queueLength;
                if((queueLength = readInt()) > 0) {
                    ((Unit) GameWorld.entities[slot]).productionQueue = new int[queueLength];
                    for(int i = 0; i < queueLength; i++) {
                        ((Unit) GameWorld.entities[slot]).productionQueue[i] = readInt();
                    }
                } else {
                    ((Unit) GameWorld.entities[slot]).productionQueue = null;
                }
                ((Unit) GameWorld.entities[slot]).queueLength = readByte();
                ((Unit) GameWorld.entities[slot]).upgradeLevel = readInt();
                int upgradesLength;
                if((upgradesLength = readInt()) > 0) {
                    ((Unit) GameWorld.entities[slot]).upgrades = new byte[upgradesLength];
                    for(int i = 0; i < upgradesLength; i++) {
                        ((Unit) GameWorld.entities[slot]).upgrades[i] = readByte();
                    }
                } else {
                    ((Unit) GameWorld.entities[slot]).upgrades = null;
                }
                ((Unit) GameWorld.entities[slot]).experience = readInt();
                ((Unit) GameWorld.entities[slot]).bonusLevel = (byte) readInt();
                ((Unit) GameWorld.entities[slot]).killCount = readInt();
                ((Unit) GameWorld.entities[slot]).slots[2] = readShort();
                ((Unit) GameWorld.entities[slot]).slots[3] = readShort();
                ((Unit) GameWorld.entities[slot]).deployed = readBool();
                ((Unit) GameWorld.entities[slot]).assignedGroup = readByte();
                ((Unit) GameWorld.entities[slot]).stance = readByte();
                ((Unit) GameWorld.entities[slot]).slots[0] = readShort();
                ((Unit) GameWorld.entities[slot]).slots[1] = readShort();
                ((Unit) GameWorld.entities[slot]).pathIndex = readShort();
                ((Unit) GameWorld.entities[slot]).pathLength = readShort();
                ((Unit) GameWorld.entities[slot]).blockedX = readShort();
                ((Unit) GameWorld.entities[slot]).blockedY = readShort();
                ((Unit) GameWorld.entities[slot]).stuck = readBool();
                ((Unit) GameWorld.entities[slot]).stuckTimer = readShort();
                ((Unit) GameWorld.entities[slot]).lastAttacker = readInt();
                ((Unit) GameWorld.entities[slot]).lastHitTime = readInt();
                ((Unit) GameWorld.entities[slot]).hitAlert = readBool();
                ((Unit) GameWorld.entities[slot]).regenTimer = readShort();
                ((Unit) GameWorld.entities[slot]).abilityId = readByte();
                ((Unit) GameWorld.entities[slot]).abilityRank = readByte();
                ((Unit) GameWorld.entities[slot]).abilityState = readByte();
                ((Unit) GameWorld.entities[slot]).abilityCooldown = (short) readInt();
                ((Unit) GameWorld.entities[slot]).abilityRange = readShort();
                ((Unit) GameWorld.entities[slot]).abilityTarget = readInt();
                ((Unit) GameWorld.entities[slot]).abilityTimer = readInt();
                ((Unit) GameWorld.entities[slot]).cloaked = readBool();
                ((Unit) GameWorld.entities[slot]).stunned = readBool();
                ((Unit) GameWorld.entities[slot]).burning = readBool();
                ((Unit) GameWorld.entities[slot]).poisoned = readBool();
                ((Unit) GameWorld.entities[slot]).shielded = readBool();
                ((Unit) GameWorld.entities[slot]).effectTimer = readShort();
                ((Unit) GameWorld.entities[slot]).effectStrength = readShort();
                ((Unit) GameWorld.entities[slot]).effectSource = readInt();
                ((Unit) GameWorld.entities[slot]).transported = readBool();
                ((Unit) GameWorld.entities[slot]).garrisoned = readBool();
                // Types 11 to 14 are registered again in the factories table at their saved
                // team, because that table is not saved.
                Unit unit;
                if((unit = (Unit) GameWorld.entities[slot]).unitType == 11 || unit.unitType == 12
                        || unit.unitType == 13 || unit.unitType == 14) {
                    GameWorld.factories[unit.team] = (Unit) GameWorld.entities[slot];
                }
            }
        }
    }

    /**
     * Restores creatures in slots 64 to 159 the same way. think() runs once the type has been
     * read, so the saved fields that follow overwrite what it sets.
     */
    public static void loadCreatures() {
        if(Font.isRecordEmpty(creaturesRecordId)) {
            return;
        }
        serializedBuffer = Font.readRecord(creaturesRecordId);
        writePos = 0;
        int count = readInt();
        for(int i = 64; i < 160; i++) {
            GameWorld.entityPresent[i] = 0;
        }
        if(count > 0) {
            for(int n = 0; n < count; n++) {
                // record size, not needed when reading
                readInt();
                int slot = readInt();
                GameWorld.entityPresent[slot] = 1;
                ((Creature) GameWorld.entities[slot]).kind = readInt();
                ((Creature) GameWorld.entities[slot]).type = readByte();
                GameWorld.entities[slot].think();
                ((Creature) GameWorld.entities[slot]).posX = readShort();
                ((Creature) GameWorld.entities[slot]).posY = readShort();
                ((Creature) GameWorld.entities[slot]).health = (short) readInt();
                ((Creature) GameWorld.entities[slot]).maxHealth = (short) readInt();
                ((Creature) GameWorld.entities[slot]).subState = readInt();
                ((Creature) GameWorld.entities[slot]).timer = readInt();
                ((Creature) GameWorld.entities[slot]).side = readByte();
                ((Creature) GameWorld.entities[slot]).attackTargetId = readInt();
                ((Creature) GameWorld.entities[slot]).spriteId = readInt();
                ((Creature) GameWorld.entities[slot]).animSeq = readInt();
                ((Creature) GameWorld.entities[slot]).groupId = (short) readInt();
                int pathLength;
                if((pathLength = readInt()) > 0) {
                    ((Creature) GameWorld.entities[slot]).slots = new short[pathLength];
                    for(int i = 0; i < pathLength; i++) {
                        ((Creature) GameWorld.entities[slot]).slots[i] = readShort();
                    }
                } else {
                    ((Creature) GameWorld.entities[slot]).slots = null;
                }
                int ordersLength;
                if((ordersLength = readInt()) > 0) {
                    ((Creature) GameWorld.entities[slot]).params = new int[ordersLength];
                    for(int i = 0; i < ordersLength; i++) {
                        ((Creature) GameWorld.entities[slot]).params[i] = readInt();
                    }
                } else {
                    ((Creature) GameWorld.entities[slot]).params = null;
                }
                ((Creature) GameWorld.entities[slot]).animFrame = readInt();
                ((Creature) GameWorld.entities[slot]).animTimer = readInt();
                ((Creature) GameWorld.entities[slot]).flags = readInt();
                ((Creature) GameWorld.entities[slot]).textId = readInt();
                ((Creature) GameWorld.entities[slot]).speed = readInt();
                ((Creature) GameWorld.entities[slot]).direction = (byte) readInt();
                // lootTable is always recreated, with length 0 when nothing was stored.
                int lootLength = readInt();
                ((Creature) GameWorld.entities[slot]).lootTable = new int[lootLength];
                for(int i = 0; i < lootLength; i++) {
                    ((Creature) GameWorld.entities[slot]).lootTable[i] = readInt();
                }
                ((Creature) GameWorld.entities[slot]).variant = readByte();
                ((Creature) GameWorld.entities[slot]).behavior = readByte();
                ((Creature) GameWorld.entities[slot]).spawnX = readShort();
                ((Creature) GameWorld.entities[slot]).spawnY = readShort();
                ((Creature) GameWorld.entities[slot]).spawnTime = readLong();
                ((Creature) GameWorld.entities[slot]).lastActionTime = readLong();
                ((Creature) GameWorld.entities[slot]).aggressive = readBool();
                ((Creature) GameWorld.entities[slot]).fleeing = readBool();
                ((Creature) GameWorld.entities[slot]).hungry = readBool();
                ((Creature) GameWorld.entities[slot]).lastTarget = readInt();
                ((Creature) GameWorld.entities[slot]).entityTableA = readInt();
                ((Creature) GameWorld.entities[slot]).attackDamage = readInt();
                ((Creature) GameWorld.entities[slot]).attackTicks = readInt();
                ((Creature) GameWorld.entities[slot]).wanderTimer = readInt();
                ((Creature) GameWorld.entities[slot]).wanderX = readInt();
                ((Creature) GameWorld.entities[slot]).wanderY = readInt();
                ((Creature) GameWorld.entities[slot]).sleeping = readBool();
                ((Creature) GameWorld.entities[slot]).tamed = readBool();
                ((Creature) GameWorld.entities[slot]).mood = readByte();
                ((Creature) GameWorld.entities[slot]).age = readByte();
                ((Creature) GameWorld.entities[slot]).packSize = readByte();
                ((Creature) GameWorld.entities[slot]).leader = readBool();
                ((Creature) GameWorld.entities[slot]).packId = readInt();
                ((Creature) GameWorld.entities[slot]).animation = readByte();
                ((Creature) GameWorld.entities[slot]).animationTimer = readInt();
                ((Creature) GameWorld.entities[slot]).direction = readByte();
                ((Creature) GameWorld.entities[slot]).respawnTimer = readShort();
                ((Creature) GameWorld.entities[slot]).despawning = readBool();
            }
        }
    }

    /**
     * Restores buildings in slots 160 to 445. Unlike units and creatures, no think() call runs
     * before the fields are set.
     */
    public static void loadBuildings() {
        if(Font.isRecordEmpty(buildingsRecordId)) {
            return;
        }
        serializedBuffer = Font.readRecord(buildingsRecordId);
        writePos = 0;
        int count = readInt();
        for(int i = 160; i < 446; i++) {
            GameWorld.entityPresent[i] = 0;
        }
        if(count > 0) {
            for(int n = 0; n < count; n++) {
                // record size, not needed when reading
                readInt();
                int slot = readInt();
                GameWorld.entityPresent[slot] = 1;
                GameWorld.entities[slot].kind = readInt();
                GameWorld.entities[slot].posX = readShort();
                GameWorld.entities[slot].posY = readShort();
                GameWorld.entities[slot].progress = readInt();
                GameWorld.entities[slot].resourceTimer = readInt();
                GameWorld.entities[slot].subState = readInt();
                GameWorld.entities[slot].timer = readInt();
                GameWorld.entities[slot].layer = readByte();
                GameWorld.entities[slot].phase = readInt();
                GameWorld.entities[slot].spriteId = readInt();
                GameWorld.entities[slot].animSeq = readInt();
                GameWorld.entities[slot].groupId = (short) readInt();
                GameWorld.entities[slot].flags = readInt();
                GameWorld.entities[slot].textId = readInt();
                GameWorld.entities[slot].bubbleOffset = readInt();
                GameWorld.entities[slot].direction = (byte) readInt();
                int pathLength;
                if((pathLength = readInt()) > 0) {
                    GameWorld.entities[slot].slots = new short[pathLength];
                    for(int i = 0; i < pathLength; i++) {
                        GameWorld.entities[slot].slots[i] = readShort();
                    }
                } else {
                    GameWorld.entities[slot].slots = null;
                }
                int ordersLength;
                if((ordersLength = readInt()) > 0) {
                    GameWorld.entities[slot].params = new int[ordersLength];
                    for(int i = 0; i < ordersLength; i++) {
                        GameWorld.entities[slot].params[i] = readInt();
                    }
                } else {
                    GameWorld.entities[slot].params = null;
                }
                GameWorld.entities[slot].animFrame = readInt();
                GameWorld.entities[slot].animTimer = readInt();
            }
        }
    }

    /**
     * Restores the AI record. Between the path data and the script tables, it reloads the action
     * queue and triggers for GameWorld.currentLevel, which loadLevel restores, so that value must
     * already hold the saved level. The saved condition results and action indexes are read after
     * the reload and overwrite the freshly loaded ones.
     */
    public static void loadAi() {
        if(Font.isRecordEmpty(aiRecordId)) {
            return;
        }
        serializedBuffer = Font.readRecord(aiRecordId);
        writePos = 0;
        UnitAi.aiScriptSlot = readInt();
        for(int i = 0; i < 64; i++) {
            for(int j = 0; j < 4; j++) {
                UnitAi.slotTable[i][j] = readInt();
            }
        }
        UnitAi.turnCounter = readInt();
        UnitAi.helpCallsEnabled = readBool();
        UnitAi.aiScriptEnabled = readBool();
        for(int i = 0; i < 16; i++) {
            UnitAi.cooldowns[i] = readInt();
        }
        for(int i = 0; i < 720; i++) {
            PathFinder.nodeData[i] = readShort();
        }
        PathFinder.readPos = readInt();
        PathFinder.writePos = readInt();
        for(int i = 0; i < 120; i++) {
            for(int j = 0; j < 256; j++) {
                PathFinder.pathData[i][j] = readByte();
            }
        }
        ActionQueue.clear();
        ActionQueue.loadForLevel(GameWorld.currentLevel);
        ActionQueue.loadTriggers(GameWorld.currentLevel);
        for(int i = 0; i < 32; i++) {
            for(int j = 0; j < 9; j++) {
                ScriptEngine.conditionResults[i][j] = readShort();
            }
        }
        for(int i = 0; i < 256; i++) {
            ActionQueue.actionIndex[i] = readShort();
        }
        for(int i = 0; i < 32; i++) {
            EntityTable.objectData[i * 19 + 5] = readInt();
            EntityTable.objectData[i * 19 + 6] = readInt();
        }
        EntityTable.objectCount = readInt();
        for(int i = 0; i < 480; i++) {
            EntityTable.triggerData[i] = readShort();
        }
    }

    /**
     * Writes 39 bytes (the language last) into a fresh 70-byte buffer. Startup reads them back
     * in this order.
     */
    public static void writeSettings() {
        writePos = 0;
        serializedBuffer = new byte[70];
        writeInt(firstCampaignProgress);
        writeInt(secondCampaignProgress);
        writeInt(selectedCampaign);
        writeInt(selectedFaction);
        writeInt(selectedMission);
        writeBool(orderLinesOn);
        writeBool(hintsOn);
        writeBool(tutorialOn);
        writeInt(savedHardware);
        writeInt(gdiTreeUnlocked);
        writeInt(nodTreeUnlocked);
        writeInt(Font.currentLanguage());
        Font.writeRecord(settingsRecordId, serializedBuffer);
    }

    /**
     * Returns true only when cheats are enabled and bit cheat of activeCheats is set. While cheats
     * are off, a set bit is ignored.
     */
    public static boolean isCheatActive(int cheat) {
        if(!cheatsEnabled) {
            return false;
        }
        if((activeCheats & 1 << cheat) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears one bit of the mask; does nothing while cheats are disabled.
     */
    public static void clearCheat(int cheat) {
        if(!cheatsEnabled) {
            return;
        }
        activeCheats &= ~(1 << cheat);
    }

    /**
     * A square or wider size counts as landscape and calls onPause. A taller size calls onResume,
     * which sleeps 500 ms and restarts music when it is on.
     */
    public static void onSizeChanged(int width, int height) {
        if(width >= height) {
            System.out.println("here in the appscreen size methos method of gameimple");
            onPause();
            return;
        }
        onResume();
    }

    /**
     * Looks up text textId, wraps it to 196 pixels and draws it centred on x = 120 from y. Returns
     * the height used, the line count times the line height; for example, 3 lines of 14 pixels
     * return 42. The text passes through the shared textBuffer and textWidths, so the call changes
     * both.
     */
    public static int drawCenteredText(int textId, int y, Object font) {
        Font.getText(textId, GameScreen.textBuffer);
        TextBuffer text = GameScreen.textBuffer;
        Font.setFont(font);
        // textWidths is passed in and then replaced by the array Font.wrap returns.
        textWidths = Font.wrap(text, textWidths, 196, (short) 124);
        Font.drawLines(text, textWidths, 1, textWidths[0], 120, y, 17);
        return textWidths[0] * Font.lineHeight();
    }
}
