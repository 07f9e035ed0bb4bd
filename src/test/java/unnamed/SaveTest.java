package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import com.ea.sdk.SDKMIDlet;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Pause, save and resume of a mission. The tests share one game and run in order: the first makes
 * no save, the second saves and loads, the last leaves the game by the phone's exit and starts it
 * again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveTest {

    @Test
    @Order(1)
    void pauseStopsTheWorldUntilResumedAndQuitLeavesTheMission() {
        toMission(1);
        orderAll(UP, 20);
        // Let the units start moving first, so the frozen positions below prove the pause and not
        // idle units.
        waitFor("units on the move", () -> GameWorld.frameCount > 60);
        press(SOFT_RIGHT);
        // In a mission the right soft key pauses: gameState 6 with menu 3.
        assertEquals(6, GameScreen.gameState);
        assertEquals(3, GameState.stateId);
        String frozen = positions();
        int ticks = GameWorld.frameCount;
        frames(24);
        assertEquals(frozen, positions());
        assertEquals(ticks, GameWorld.frameCount);
        // no save yet: the cursor steps over the Load row (index 2)
        press(DOWN, DOWN);
        assertEquals(3, GameState.cursor);

        press(SOFT_RIGHT);
        // Leaving the pause menu puts the game back in gameState 5, the running mission.
        assertEquals(5, GameScreen.gameState);
        frames(24);
        assertNotEquals(frozen, positions());

        // the phone pauses the game (a call comes in): the pause menu waits for the player
        canvas().hideNotify();
        assertTrue(SDKMIDlet.instance.paused);
        assertEquals(6, GameScreen.gameState);
        // Take the frozen positions only after the pause from the phone has taken effect.
        frames(3);
        frozen = positions();
        canvas().showNotify();
        frames(24);
        assertFalse(SDKMIDlet.instance.paused);
        // showNotify leaves the game in the pause menu; only the player resumes it.
        assertEquals(6, GameScreen.gameState);
        assertEquals(frozen, positions());

        // UP from the first row wraps to Quit mission, the last row.
        press(UP);
        assertEquals(660, pauseRow());
        // FIRE picks the row and the left soft key confirms.
        press(FIRE, SOFT_LEFT);
        toMainMenu();
    }

    @Test
    @Order(2)
    void aSavedMissionLoadsFromThePauseMenuAndFromTheMainMenu() {
        toMainMenu();
        press(DOWN);
        // With no save, DOWN from Play jumps past Load to a cursor above 1.
        assertTrue(GameState.cursor > 1, "Load is skipped while there is no save");
        press(UP);
        toMission(3);
        orderAll(RIGHT, 4);
        // Wait for the units to stop, or the saved snapshot would not match the loaded one.
        settle();
        press(SOFT_RIGHT, DOWN);
        assertEquals(707, pauseRow());
        press(FIRE, SOFT_LEFT);
        // Saving keeps the pause menu open.
        assertEquals(3, GameState.stateId);
        String saved = snapshot();
        int time = MissionHud.totalPlayTime;

        // play on: the units move away, and an infantry from the build panel is paid at once
        press(SOFT_RIGHT);
        orderAll(RIGHT, 8);
        // The left soft key only opens the menu once the order message is gone.
        waitFor("the order message gone", () -> MissionHud.pendingCount == 0);
        int credits = GameWorld.playerCredits;
        // The left soft key may need several presses to reach mode 3; stop after five.
        for (int i = 0; i < 5 && MissionHud.mode != 3; i++) {
            press(SOFT_LEFT);
        }
        press(FIRE, FIRE, FIRE);
        assertTrue(GameWorld.playerCredits < credits);
        assertNotEquals(saved, snapshot());

        // With a save present, two DOWNs reach Load (row 2).
        press(SOFT_RIGHT, DOWN, DOWN);
        assertEquals(706, pauseRow());
        press(FIRE, SOFT_LEFT);
        finishLoading();
        assertEquals(saved, snapshot());
        // Loading restores the saved play time, allowing less than 48 ticks for the frames run
        // since.
        assertTrue(MissionHud.totalPlayTime >= time && MissionHud.totalPlayTime < time + 48);
        // the player has the mission in hand again: the left soft key opens the command menu
        press(SOFT_LEFT);
        assertEquals(3, MissionHud.mode);

        quitMission();
        press(DOWN);
        assertEquals(1, GameState.cursor, "Load is offered once a save exists");
        press(FIRE);
        finishLoading();
        assertEquals(saved, snapshot());
        quitMission();
    }

    @Test
    @Order(3)
    void leavingTheGameInAMissionSavesItForTheNextStart() throws Exception {
        toMission(3);
        orderAll(RIGHT, 6);
        settle();
        String left = snapshot();

        // the phone closes the game, then starts it again: the entities are made anew
        SDKMIDlet old = SDKMIDlet.instance;
        // The phone's exit: destroyApp(true) cannot refuse, then initMIDlet starts a new game in
        // this JVM.
        MIDletBridge.getMIDletAccess(old).destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Wait for a new instance, so state left over from the old one cannot pass the check.
        waitFor("the game again", () -> SDKMIDlet.instance != old && GameScreen.gameState == 4);
        toMainMenu();
        press(DOWN);
        // The cursor stops on Load only because leaving the mission saved it.
        assertEquals(1, GameState.cursor);
        press(FIRE);
        finishLoading();
        assertEquals(left, snapshot());
    }

    /** Main menu, Play, the level select opened on the level, briefing, loading, first message. */
    private static void toMission(int level) {
        toMainMenu();
        // Set before FIRE so the level select opens on this level.
        GameScreen.firstCampaignProgress = level;
        GameScreen.selectedCampaign = level;
        GameScreen.gdiTreeUnlocked = -1;
        press(FIRE);
        waitFor("level select", () -> GameState.stateId == 6);
        // FIRE through level select and briefing until the state leaves 4; at most 20 presses.
        for (int i = 0; i < 20 && GameScreen.gameState == 4; i++) {
            press(FIRE);
        }
        finishLoading();
        waitFor("first message", () -> MissionHud.mode == 4);
        dismissMessages();
    }

    private static void toMainMenu() {
        // The tests share one game: start it only once, otherwise just wait for the menu.
        if (SDKMIDlet.instance == null) {
            GameDriver.toMainMenu();
        }
        waitFor("main menu", () -> GameScreen.gameState == 4 && GameState.stateId == 0);
        frames(10); // the menu slides in before it takes keys
    }

    /** Pause menu, Quit mission (the last row), confirm. */
    private static void quitMission() {
        // UP from the first row wraps to Quit mission; the left soft key confirms it.
        press(SOFT_RIGHT, UP, FIRE, SOFT_LEFT);
        toMainMenu();
    }

    private static void finishLoading() {
        waitFor("loading", () -> GameScreen.gameState == 8);
        // Press only after loading step 11, then stop at the first frame out of state 8.
        waitFor("level loaded", () -> GameScreen.loadingStep >= 11);
        for (int i = 0; i < 20 && GameScreen.gameState == 8; i++) {
            press(FIRE);
        }
        assertEquals(5, GameScreen.gameState);
    }

    private static void dismissMessages() {
        for (int i = 0; i < 20 && MissionHud.mode == 4; i++) {
            press(FIRE);
        }
        assertNotEquals(4, MissionHud.mode);
    }

    /** Moves the cursor for some frames, then holds FIRE: every unit is sent there. */
    private static void orderAll(int direction, int n) {
        hold(direction, n);
        hold(FIRE, 12);
        dismissMessages();
    }

    private static void hold(int key, int n) {
        // Key events are sent directly, so the key stays down across frames, which a press cannot
        // do.
        canvas().keyPressed(key);
        frames(n);
        canvas().keyReleased(key);
        // A few frames after release, so the next key is seen as a new press.
        frames(3);
    }

    private static void settle() {
        // A one-element array lets the lambda keep the previous reading between polls.
        String[] last = {""};
        waitFor("units at rest", () -> {
            String now = positions();
            boolean same = now.equals(last[0]);
            last[0] = now;
            frames(12);
            // True only when two readings 12 frames apart match; with no units it is true at once.
            return same;
        });
    }

    private static int pauseRow() {
        // Text id of each pause menu row by cursor index: 1 is Save (707), 2 Load (706), 6 Quit
        // (660).
        return new int[] {661, 707, 706, 654, 653, 658, 660}[GameState.cursor];
    }

    private static String positions() {
        StringBuilder sb = new StringBuilder();
        // Slots 0 to 63 hold units; structures follow up to 159.
        for (int i = 0; i < 64; i++) {
            if (GameWorld.entityPresent[i] == 1) {
                sb.append(i + "@" + GameWorld.entities[i].posX + "," + GameWorld.entities[i].posY + " ");
            }
        }
        return sb.toString();
    }

    /**
     * What the player sees of the mission: level, credits, the powers on offer, each unit with its
     * place, health and the stats of its type (speed, range, rate of fire, turret drawn, fires on
     * its own, size), and each structure with its place, health, whether it fires and its armour.
     */
    private static String snapshot() {
        StringBuilder sb = new StringBuilder("level " + GameWorld.currentLevel + " credits " + GameWorld.playerCredits
                + " powers " + MissionHud.queueEnds[1] + " enemy powers " + GameWorld.fogMask + " abilities "
                + GameWorld.enemyUpgrades + "\n");
        // Slots below 64 are units and the rest structures; the casts rely on this split.
        for (int i = 0; i < 160; i++) {
            if (GameWorld.entityPresent[i] != 1) {
                continue;
            }
            if (i < 64) {
                Unit u = (Unit) GameWorld.entities[i];
                sb.append("unit " + i + " type " + u.unitType + " team " + u.team + " at " + u.posX + "," + u.posY
                        + " health " + u.health + "/" + u.maxHealth + " speed " + u.moveSpeed + " range " + u.range
                        + " interval " + u.attackInterval + " turret " + u.hasTurret + " auto " + u.autoTargets
                        + " radius " + u.collisionRadius + "\n");
            } else {
                Creature c = (Creature) GameWorld.entities[i];
                sb.append("structure " + i + " type " + c.type + " side " + c.side + " at " + c.posX + "," + c.posY
                        + " health " + c.health + "/" + c.maxHealth + " fires " + c.attackable + " armour " + c.armorColumn
                        + "\n");
            }
        }
        return sb.toString();
    }
}
