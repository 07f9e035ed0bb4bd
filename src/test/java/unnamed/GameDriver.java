package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ea.sdk.SDKMIDlet;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;

/**
 * Runs the game under MicroEmulator's headless host, as the player would, and presses its keys.
 * The screen is the game's 240x320, as in the README's start command: the default device is
 * 176x220, where the fixed 240-wide layouts overrun the screen and MicroEmulator's drawRGB, which
 * does not clip, throws (seen in the briefing and mission-setup paint).
 * Surefire gives every test class a fresh JVM with its own home (see pom.xml), so each class
 * starts with no settings and no saves.
 */
final class GameDriver {
    /**
     * These codes go straight to the canvas's keyPressed. Digits are passed as their char values,
     * for example '3' is 51.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    private GameDriver() {
    }

    /**
     * synchronized with the flag, so the host is launched once per JVM even if two callers race.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            // Record stores from an earlier run in the same home would otherwise be read back at
            // startup.
            deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
            // The system class loader lets the tests see the same static fields the game writes. A
            // separate loader would give separate copies.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "com.ea.sdk.SDKMIDlet",
                    "--propertiesjad", "target/classes/game.jad", "--resizableDevice", "240", "320"});
        }
        waitFor("the MIDlet", () -> SDKMIDlet.instance != null && canvas() != null);
    }

    /** Starts the game and answers the start-up questions: hardware, then no sound. */
    static void toMainMenu() {
        toMainMenu(false);
    }

    /** Starts the game and answers the start-up questions: hardware, then sound on (left soft key) or off. */
    static void toMainMenu(boolean sound) {
        start();
        // State 13 is skipped when the game goes straight to the sound choice, state 3.
        waitFor("hardware choice", () -> GameScreen.gameState == 13 || GameScreen.gameState == 3);
        if (GameScreen.gameState == 13) {
            press(FIRE);
        }
        waitFor("sound choice", () -> GameScreen.gameState == 3);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        // FIRE is pressed until the game leaves state 3, however many pages it shows.
        while (GameScreen.gameState == 3) {
            press(FIRE);
        }
        waitFor("main menu", () -> GameScreen.gameState == 4 && GameState.stateId == 0);
    }

    static MainCanvas canvas() {
        return (MainCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
    }

    /** Presses and releases a key, a few frames apart. */
    static void press(int key) {
        canvas().keyPressed(key);
        frames(3);
        canvas().keyReleased(key);
        frames(3);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Presses the key until the game shows what is wanted: a press made while the game locks its
     * input after a change of screen is lost.
     */
    static void pressUntil(int key, String what, BooleanSupplier shown) {
        // Up to five presses are made, each followed by up to 20 frames of polling. waitFor then
        // gives the full timeout and fails with the name.
        for (int i = 0; i < 5 && !shown.getAsBoolean(); i++) {
            press(key);
            for (int f = 0; f < 20 && !shown.getAsBoolean(); f++) {
                frames(1);
            }
        }
        waitFor(what, shown);
    }

    static void frames(int n) {
        try {
            // A frame is taken as 45 ms of sleep. Nothing syncs this with the game loop, so waits
            // are approximate.
            Thread.sleep(45L * n);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Every wait gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            frames(1);
        }
    }

    /**
     * From the main menu into mission {@code level} as the player gets there: Play, the level
     * select (opened on the level), the briefing pages, the loading screen and the first message pages.
     * Progress is set as a save holding it would (the level open, the upgrade trees complete but
     * Defense I, which would research the infantry's self-repair that MissionTest researches).
     */
    static void toMission(int level) {
        toMainMenu();
        // Levels below 6 count toward the first campaign, the rest toward the second.
        if (level < 6) {
            GameScreen.firstCampaignProgress = level;
        } else {
            GameScreen.secondCampaignProgress = level;
        }
        GameScreen.selectedCampaign = level;
        // ~0x20 sets every bit except bit 5.
        GameScreen.gdiTreeUnlocked = ~0x20;
        GameScreen.nodTreeUnlocked = -1;
        press(FIRE);
        waitFor("level select", () -> GameState.stateId == 6);
        // At most 20 presses are made, so a stuck screen ends in the waitFor below, not in an
        // endless loop.
        for (int i = 0; i < 20 && GameScreen.gameState == 4; i++) {
            press(FIRE);
        }
        waitFor("level loaded", () -> GameScreen.loadingStep >= 11);
        for (int i = 0; i < 20 && GameScreen.gameState == 8; i++) {
            press(FIRE);
        }
        waitFor("first message", () -> MissionHud.mode == 4);
        for (int i = 0; i < 20 && MissionHud.mode == 4; i++) {
            press(FIRE);
        }
        waitFor("play", () -> MissionHud.mode == 1);
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file or a missing path, so those are only deleted.
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    /** Moves the mission cursor to a map point by holding the arrows, as the player does. */
    static void cursorTo(int x, int y) {
        for (int i = 0; i < 200; i++) {
            int dx = x - SelectionController.cursorX;
            int dy = y - SelectionController.cursorY;
            // The cursor counts as arrived within 4 px on both axes.
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            int far = Math.max(Math.abs(dx), Math.abs(dy));
            // The axis with the larger distance is moved first. The hold is 5 frames beyond 120
            // px, 2 beyond 40 and 1 otherwise, so the cursor does not overshoot. After 200 holds
            // the move fails.
            hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN), far > 120 ? 5 : far > 40 ? 2 : 1);
        }
        fail("cursor stops at " + SelectionController.cursorX + "," + SelectionController.cursorY);
    }

    /** Holds a key for n frames. */
    static void hold(int key, int n) {
        canvas().keyPressed(key);
        frames(n);
        canvas().keyReleased(key);
        frames(4);
    }

    /** A field that a class keeps to itself, opened for the test. */
    static java.lang.reflect.Field declared(Class<?> c, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
