/*
 * Front-end tests that drive the main menu of one shared running game through key presses and read
 * its static state, directly or through reflection. Each test begins at the main menu and must end
 * there, because the BeforeEach hook only waits for the menu and does not rebuild it. Test order
 * is not fixed, so the shared settings record and cheat flag get put back or rechecked by the
 * tests that touch them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import com.ea.sdk.SDKMIDlet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main menu and the screens it opens: options, language, help, credits, more games; cheats. */
class FrontEndTest {
    // main-menu indexes (GameState.mainMenuIds)
    static final int PLAY = 0, MORE_GAMES = 2, OPTIONS = 3, HELP = 4, CREDITS = 5;

    /**
     * Static, so toMainMenu runs once for the whole class and later tests reuse the game that is
     * already running.
     */
    private static boolean started;

    @BeforeEach
    void atMainMenu() {
        if (!started) {
            started = true;
            toMainMenu();
        }
        waitFor("main menu", () -> GameScreen.gameState == 4 && GameState.stateId == 0);
        frames(10); // the menu slides in before it takes keys
    }

    /** Moves the main-menu cursor to the entry and opens it. */
    static void open(int entry, int state) {
        // The loop is capped at six presses, one full pass over the menu, so a missing entry fails
        // the assertion and never loops forever.
        for (int i = 0; i < 6 && GameState.cursor != entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, GameState.cursor);
        press(FIRE);
        waitFor("state " + state, () -> GameState.stateId == state);
    }

    static void backToMenu() {
        press(SOFT_RIGHT);
        waitFor("main menu", () -> GameScreen.gameState == 4 && GameState.stateId == 0);
    }

    /** Holds a key for n frames. */
    static void hold(int key, int n) {
        // Press and release go straight to the canvas with frames stepped in between, so
        // repeat-while-held handling gets tested, which press cannot do.
        canvas().keyPressed(key);
        frames(n);
        canvas().keyReleased(key);
        frames(3);
    }

    /**
     * Passing null as owner reads a static field; an object reads that object's field.
     */
    static Object get(Object owner, Class<?> c, String name) {
        try {
            return declared(c, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            declared(c, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    @Test
    void mainMenuMovesOpensEachEntryAndAsksBeforeQuitting() {
        assertTrue(GameState.hasSaveData, "no save yet: Load game is hidden");
        press(DOWN);
        assertEquals(MORE_GAMES, GameState.cursor, "the hidden Load game is skipped");
        press(UP);
        assertEquals(PLAY, GameState.cursor);
        press(UP);
        assertEquals(CREDITS, GameState.cursor, "up from the first entry wraps to the last");
        press(DOWN);
        assertEquals(PLAY, GameState.cursor);

        // Each pair is a menu index and the state id it should open; frames(10) before each one
        // waits out the menu slide-in after returning.
        int[][] entries = {{PLAY, 6}, {MORE_GAMES, 2}, {OPTIONS, 7}, {HELP, 17}, {CREDITS, 14}};
        for (int[] e : entries) {
            frames(10);
            open(e[0], e[1]);
            backToMenu();
        }

        frames(10);
        press(SOFT_RIGHT);
        waitFor("quit prompt", () -> GameState.stateId == 13);
        backToMenu();
        assertTrue(SDKMIDlet.isRunning(), "backing out of the prompt keeps the game running");
    }

    @Test
    void optionTogglesFlipTheirFlagsAndTheSavedOnesSurviveARestart() {
        open(OPTIONS, 7);
        boolean sound = GameScreen.musicEnabled;
        // The starting value is kept and then flipped twice, so the test leaves sound as it found
        // it.
        press(FIRE); // 677 Sound
        // Making the music player can hold the game for a while; then the keys are locked for 3 frames.
        waitFor("the menu music started", () -> SoundPlayer.getInstance().currentId == (sound ? -1 : 23));
        frames(4);
        assertEquals(!sound, GameScreen.musicEnabled);
        press(FIRE);
        frames(4);
        assertEquals(sound, GameScreen.musicEnabled);

        press(DOWN); // 675 Vibration
        press(FIRE);
        frames(4);
        assertFalse(GameScreen.hintsOn);
        press(DOWN, DOWN); // 681 Order lines
        press(FIRE);
        assertFalse(GameScreen.orderLinesOn);
        byte[] record = Font.readRecord(1);
        // Offsets 20 to 22 are the three boolean bytes that CampaignTest's settingsRecord skips.
        assertEquals(70, record.length);
        assertEquals(0, record[20], "orderLinesOn");
        assertEquals(0, record[21], "hintsOn");
        assertEquals(1, record[22], "tutorialOn");

        press(DOWN, FIRE); // 683 Reset progress asks first
        waitFor("reset prompt", () -> GameState.stateId == 20);
        // SOFT_RIGHT declines the prompt, so progress is not reset for the other tests.
        press(SOFT_RIGHT);
        waitFor("options", () -> GameState.stateId == 7);
        backToMenu();

        // restart (a fresh start has the buffer cursor at 0): startup reads the settings back
        GameScreen.hintsOn = true;
        GameScreen.orderLinesOn = true;
        GameScreen.tutorialOn = false;
        GameScreen.resetBufferPos();
        GameScreen.gameState = 0;
        waitFor("restarted menu", () -> GameScreen.gameState == 4 && GameState.stateId == 0);
        assertFalse(GameScreen.hintsOn);
        assertFalse(GameScreen.orderLinesOn);
        assertTrue(GameScreen.tutorialOn);
    }

    @Test
    void languagePickerOpensAppliesTheLanguageAndReturns() {
        open(OPTIONS, 7);
        press(DOWN, DOWN); // 650 Language
        press(FIRE);
        waitFor("language picker", () -> GameState.stateId == 1);
        assertEquals(1, GameState.languageCount);
        press(DOWN);
        assertEquals(0, GameState.cursor, "one language: the cursor stays on it");
        // The record is deleted first, so finding a 70-byte record after FIRE proves that the pick
        // wrote it.
        Font.deleteRecord(1);
        press(FIRE);
        assertEquals(0, Font.currentLanguage());
        assertEquals("Language", Font.getText(650, null).toString());
        byte[] record = Font.readRecord(1);
        assertEquals(70, record.length, "the pick is saved at once");
        // Offset 35 is the ninth int of the record, and it holds the chosen language index 0.
        assertEquals(0, record[35]);
        press(SOFT_RIGHT);
        waitFor("options", () -> GameState.stateId == 7);
        backToMenu();
    }

    @Test
    void helpPagesTurnBothWaysAndWrap() {
        open(HELP, 17);
        // There are 28 pages, indexes 0 to 27, which is why LEFT from 0 wraps to 27.
        assertEquals(28, GameState.pageCount);
        assertEquals(0, get(null, GameState.class, "pageIndex"));
        press(RIGHT);
        assertEquals(1, get(null, GameState.class, "pageIndex"));
        press(LEFT, LEFT);
        assertEquals(27, get(null, GameState.class, "pageIndex"), "left from the first page wraps to the last");
        press(RIGHT);
        assertEquals(0, get(null, GameState.class, "pageIndex"), "right from the last page wraps to the first");
        backToMenu();
    }

    @Test
    void creditsScrollToTheirEndAndBack() {
        open(CREDITS, 14);
        // Once the first line break is above 60, the credits text has been laid out and the scroll
        // limits are valid.
        waitFor("credits drawn", () -> GameState.lineBreaks[0] > 60);
        TextBuffer text = (TextBuffer) get(null, GameState.class, "pendingText");
        assertTrue(text.format(GameScreen.appVersion).toString().startsWith("RTS MIDlet|Version 1.0.0|"));
        hold(DOWN, 80);
        int offset = (Integer) get(null, GameState.class, "scrollOffset");
        int limit = (Integer) get(null, GameState.class, "scrollLimit");
        assertTrue(offset > 0, "scrolled");
        // After 80 held frames the view has to sit in a 10-pixel window that ends between 80 and
        // 70 pixels above the screen height, showing that scrolling stopped at the end.
        assertTrue(limit - offset <= GameScreen.screenHeight - 70, "scrolled to the end");
        assertTrue(limit - offset > GameScreen.screenHeight - 80, "and no further");
        hold(UP, 5);
        assertTrue((Integer) get(null, GameState.class, "scrollOffset") < offset, "scrolled back up");
        backToMenu();
    }

    @Test
    void moreGamesListsTheEntriesMovesAndCloses() {
        open(MORE_GAMES, 2);
        assertTrue(GameState.moreGames.isActive());
        // The entry list sits two levels down (the NetPeer's socket, then its entries), so both
        // private fields are read with their owners.
        Object socket = get(GameState.moreGames, NetPeer.class, "socket");
        TextBuffer[] entries = (TextBuffer[]) get(socket, BaseSocket.class, "entries");
        assertEquals(4, entries.length);
        assertEquals("Harbour Tycoon", entries[0].toString());
        press(DOWN);
        assertEquals(1, get(socket, BaseSocket.class, "cursor"));
        press(UP, UP);
        assertEquals(3, get(socket, BaseSocket.class, "cursor"), "up from the first entry wraps");
        backToMenu();
        assertFalse(GameState.moreGames.isActive());
    }

    @Test
    void cheatCodesWorkOnlyWhenTheDescriptorEnablesThem() {
        assertEquals("OFF", SDKMIDlet.readProperty("Enable-Cheats"));
        // With cheats off, the complete code has no effect.
        type("1337"); // GOD_MODE
        assertFalse(GameScreen.isCheatActive(3));
        // These three digits would be the start of the code if they were buffered.
        type("133");

        set(GameScreen.class, "cheatsEnabled", true); // as with Enable-Cheats: ON
        try {
            // Only 7 is typed after enabling, so "1337" could complete only if digits typed while
            // cheats were off had been kept.
            type("7");
            assertEquals(0, get(null, GameScreen.class, "activeCheats"), "digits typed while off were not kept");
            type("1337");
            assertTrue(GameScreen.isCheatActive(3));
            assertEquals(1 << 3, get(null, GameScreen.class, "activeCheats"));
            // Typing the same code again toggles bit 3 off.
            type("1337");
            assertFalse(GameScreen.isCheatActive(3), "the same code again turns it off");
        } finally {
            set(GameScreen.class, "cheatsEnabled", false);
        }
        assertEquals(0, GameState.stateId, "digits 1, 3 and 7 do nothing in the menu");
    }
}
