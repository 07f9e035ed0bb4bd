/*
 * End-to-end campaign tests that drive one running game through key presses and frame steps, then
 * check its static state fields. Tests 1 and 2 each leave the game on the main menu, where the
 * next test picks it up, and test 3 plays the mission that test 2 started. Values that the game
 * keeps private are read through reflection via declared. The local pressUntil shadows the
 * GameDriver version so that every state change gets two extra frames before the next check.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Play from the main menu: the mission map, briefings, mission setup and loading, and the upgrade
 * tree after a won mission. The tests run in order on one game (one JVM per test class).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CampaignTest {

    @Test
    @Order(1)
    void playOpensTheMissionMapWhereOnlyUnlockedMissionsStart() {
        toMainMenu();
        // From the main menu, FIRE on the first entry opens the mission map, state 6.
        pressUntil(FIRE, "mission map", () -> GameState.stateId == 6);
        assertEquals(0, cell(), "the map opens on the first mission");

        // cell() converts the map cursor into a mission index, so UP from mission 0 lands on
        // mission 1.
        press(UP);
        assertEquals(1, cell());
        press(FIRE);
        frames(5);
        assertEquals(6, GameState.stateId, "a locked mission does not start");
        // DOWN, DOWN, RIGHT from mission 1 reaches cell 6, which is checked here because a second
        // faction's missions are laid out in their own column.
        press(DOWN, DOWN, RIGHT);
        assertEquals(6, cell(), "the other faction's first mission");
        press(FIRE);
        frames(5);
        assertEquals(6, GameState.stateId, "locked until mission 2 is won");

        press(LEFT, UP);
        assertEquals(0, cell());
        pressUntil(FIRE, "briefing", () -> GameState.stateId == 8);
        assertEquals(0, GameWorld.currentLevel);
        // SOFT_RIGHT backs out one level at a time: first from briefing to map, then from map to
        // main menu (state 0), which is where test 2 expects to start.
        pressUntil(SOFT_RIGHT, "back to the map", () -> GameState.stateId == 6);
        pressUntil(SOFT_RIGHT, "back to the menu", () -> GameState.stateId == 0);
    }

    @Test
    @Order(2)
    void briefingPagesThenSetupAndLoadingStartTheMission() {
        waitFor("main menu", () -> GameScreen.gameState == 4 && GameState.stateId == 0);
        pressUntil(FIRE, "mission map", () -> GameState.stateId == 6);
        pressUntil(FIRE, "briefing", () -> GameState.stateId == 8);
        // The briefing is paged, and each page is compared to its text id: page one is text 259
        // and page two is 260.
        assertEquals(text(259), shownPage());
        press(FIRE);
        assertEquals(8, GameState.stateId, "FIRE turns to the second page");
        assertEquals(text(260), shownPage());
        pressUntil(FIRE, "mission setup", () -> GameState.stateId == 25);
        assertArrayEquals(new int[] {3, 4}, previewUnits(), "the faction's units from index 3");

        // Mission 0 has to load as the current level, and its starting player units sorted by type
        // must be 0, 0, 0 and 11.
        startSetupMission(0);
        assertEquals(List.of(0, 0, 0, 11), playerUnits());
    }

    @Test
    @Order(3)
    void wonMissionOpensTheUpgradeTreeAndTheNextMission() {
        waitFor("mission 0", () -> GameScreen.gameState == 5 && GameWorld.currentLevel == 0);
        // The game is in mission 0 from test 2, and the cheat ends the mission as won.
        winMission();
        assertEquals(1, GameScreen.firstCampaignProgress);
        // Tree bits are stored one per node: 0x21 is bit 0 plus bit 5.
        assertEquals(0x21, GameScreen.gdiTreeUnlocked, "nodes 0 and 5 come with the first win");
        pressUntil(FIRE, "upgrade tree", () -> GameState.stateId == 24);
        assertEquals(0, GameWorld.playerFaction, "faction 0's tree");

        // Node 2 (column 0, row 2) needs node 1 first.
        press(DOWN, DOWN, FIRE, SOFT_LEFT);
        frames(5);
        assertEquals(0x21, GameScreen.gdiTreeUnlocked);
        // After UP moves to node 1 and it is bought, bit 1 gets added, so 0x21 becomes 0x23.
        press(SOFT_RIGHT, UP, FIRE, SOFT_LEFT);
        assertEquals(0x23, GameScreen.gdiTreeUnlocked, "node 1 bought");
        settle("mission map", () -> GameState.stateId == 6);
        assertEquals(1, cell(), "the map opens on the newly opened mission");
        // Both progress and the tree mask are checked in the stored record, not only in memory, so
        // the save is proven to happen when the tree closes.
        int[] settings = settingsRecord();
        assertEquals(1, settings[0], "progress saved");
        assertEquals(0x23, settings[6], "tree saved");

        pressUntil(FIRE, "briefing", () -> GameState.stateId == 8);
        pressUntil(FIRE, "mission setup", () -> GameState.stateId == 25);
        startSetupMission(1);
        assertEquals(0x23, GameWorld.playerColorCode, "the mission carries the tree");
        // Nodes 0, 1 and 5 give the infantry Stun and Self-repair and the light tanks Power shot,
        // researched from the start; node 2, not bought, would give the officers Damage boost.
        waitFor("the start script's first step", () -> TechSlots.slotState[0][1] == -1);
        assertEquals(-1, TechSlots.slotState[0][0]);
        assertEquals(-1, TechSlots.slotState[1][0]);
        assertEquals(-2, TechSlots.slotState[2][0], "open for research only");
        // Masking with bits 1, 4, 12 and 13 means the expected value shows that 1, 12 and 13 are
        // allowed and 4 is not.
        assertEquals(1 << 1 | 1 << 12 | 1 << 13, GameWorld.allowedMask & (1 << 1 | 1 << 4 | 1 << 12 | 1 << 13));
        // Compared with mission 0, the carried tree adds one unit of type 1.
        assertEquals(List.of(0, 0, 0, 1, 11), playerUnits());
    }

    /** From state 25: confirm, load, and press FIRE at the end of loading. */
    private static void startSetupMission(int level) {
        pressUntil(FIRE, "loading", () -> GameScreen.gameState == 8);
        waitFor("loading done", () -> GameScreen.loadingStep == 11);
        pressUntil(FIRE, "mission", () -> GameScreen.gameState == 5);
        assertEquals(level, GameWorld.currentLevel);
    }

    /** Enters the instant-win cheat (cheats are a JAD switch) and waits for the closing dialog. */
    private static void winMission() {
        try {
            // The flag is set through reflection because the code cannot assign it directly; this
            // matches what the descriptor switch would do.
            declared(GameScreen.class, "cheatsEnabled").set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A few frames are let pass so the flag takes effect before the digits are typed.
        frames(3);
        press('2', '3', '4', '5');
        waitFor("closing dialog", () -> GameState.stateId == 27);
        assertTrue(GameWorld.levelCompleted);
    }

    /** GameDriver.pressUntil, then two frames more (see settle). */
    private static void pressUntil(int key, String what, BooleanSupplier cond) {
        GameDriver.pressUntil(key, what, cond);
        frames(2);
    }

    /** Waits for cond, then two frames more: the game thread may still be setting the screen up. */
    private static void settle(String what, BooleanSupplier cond) {
        waitFor(what, cond);
        frames(2);
    }

    private static int cell() {
        // The selected row and column index a table of mission ids, so a grid position is turned
        // into the mission number that the assertions use.
        return UiLayout.stateTransitions[(Integer) field(GameState.class, "selectedRow")][(Integer) field(GameState.class, "selectedCol")];
    }

    private static String shownPage() {
        return field(DialogScreen.class, "pageText").toString();
    }

    private static String text(int id) {
        return Font.getText(id, (TextBuffer) null).toString();
    }

    private static int[] previewUnits() {
        frames(2);
        // Only the first itemCount entries are shown, so the id array is cut to that length; the
        // two frames before it let the setup screen fill the array.
        return Arrays.copyOf((int[]) field(GameState.class, "menuItemIds"), (Integer) field(GameState.class, "itemCount"));
    }

    private static List<Integer> playerUnits() {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < GameWorld.entities.length; i++) {
            // Only entity slots that are marked present and hold a team-0 Unit count, so empty
            // slots and enemy units get skipped.
            if (GameWorld.entityPresent[i] == 1 && GameWorld.entities[i] instanceof Unit && ((Unit) GameWorld.entities[i]).team == 0) {
                types.add((int) ((Unit) GameWorld.entities[i]).unitType);
            }
        }
        // Sorting makes the result independent of slot order, so the assertions can compare
        // against a fixed list.
        types.sort(null);
        return types;
    }

    /** The ints of the settings record (GameScreen.writeSettings), the three booleans skipped. */
    private static int[] settingsRecord() {
        // The record is read little-endian, which this decoding expects from how the settings are
        // written.
        ByteBuffer b = ByteBuffer.wrap(Font.readRecord(1)).order(ByteOrder.LITTLE_ENDIAN);
        int[] v = new int[9];
        for (int i = 0; i < 9; i++) {
            // There are five ints at offsets 0 to 16, then three boolean bytes at 20 to 22, so the
            // ints from index 5 on are shifted by 3: index 5 is at 23 and index 8 is at 35.
            v[i] = b.getInt(i < 5 ? 4 * i : 4 * i + 3);
        }
        return v;
    }

    private static Object field(Class<?> c, String name) {
        try {
            return declared(c, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
