/*
 * Plays level 1 in a single game that @BeforeAll starts once, so each test begins in the HUD
 * state, with the credits, selections and orders the previous test left, and the @Order numbers
 * must stay in sequence. Game state is read straight from the game's static fields rather than
 * from the screen, and keys go in through GameDriver. The helpers at the end find units by
 * scanning the 64 unit slots and open command menu rows by counting DOWN presses.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One mission (level 1: a crawler, three infantry and a light tank against a raider guarding the
 * enemy base) played through its HUD in order: income, the command menu, orders, building and
 * production.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MissionTest {

    @BeforeAll
    static void startMission() {
        // Runs once for the whole class; the mission it enters is never restarted between tests.
        toMission(1);
    }

    @Test
    @Order(1)
    void unitsSentOntoACreditSiteCaptureItAndItPaysCredits() {
        // Scans slots 160 to 445 for present entities of kind 13 and keeps the one with the
        // greatest posY. The strict comparison keeps the earlier slot on a tie. If none is found,
        // site stays null and the next assertion throws.
        Actor found = null;
        for (int i = 160; i < 446; i++) {
            Actor a = GameWorld.entities[i];
            if (GameWorld.entityPresent[i] == 1 && a.kind == 13 && (found == null || a.posY > found.posY)) {
                found = a;
            }
        }
        // The credit site next to the starting units.
        Actor site = found;
        assertEquals(2, site.slots[1], "neutral at the start");
        assertTrue(unit(0, 0).selected, "the starting group is selected");
        cursorTo(site.posX, site.posY);
        assertEquals(5, SelectionController.getActionType(), "go to the site");
        // Credits are read just before FIRE so both payouts are checked as exact steps of 300 from
        // this value. Any other change to credits in between keeps the equality false until
        // waitFor times out.
        int gold = GameWorld.playerCredits;
        press(FIRE);
        assertEquals(2, unit(0, 0).orderType);
        waitFor("capture", () -> site.slots[1] == 0);
        waitFor("first payout", () -> GameWorld.playerCredits == gold + 300);
        waitFor("next payout", () -> GameWorld.playerCredits == gold + 600);
        frames(2);
        assertEquals(gold + 600, MissionHud.hudValues[1], "credits shown");
    }

    @Test
    @Order(2)
    void commandMenuOpensBuildPowersTechAndMap() {
        assertEquals(1, MissionHud.mode);
        assertTrue(MissionHud.topBarShown);
        press(SOFT_LEFT);
        assertEquals(3, MissionHud.mode);
        press(SOFT_LEFT);
        assertEquals(1, MissionHud.mode, "the left soft key closes the menu");

        command(0);
        assertEquals(2, MissionHud.mode);
        assertEquals(0, MissionHud.activeQueue);
        // Level 1 offers infantry, light tanks and officers, then the six structures.
        assertArrayEquals(new byte[] {0, 1, 2, 50, 51, 52, 53, 54, 55}, java.util.Arrays.copyOf(MissionHud.queues[0], MissionHud.queueEnds[0]));
        press(SOFT_LEFT);
        assertEquals(1, MissionHud.mode, "back to play");

        command(1);
        assertEquals(2, MissionHud.mode);
        assertEquals(1, MissionHud.activeQueue);
        assertEquals(0, MissionHud.queueEnds[1], "no support powers on level 1");
        press(SOFT_LEFT);
        assertEquals(1, MissionHud.mode);

        command(2);
        // The first pause of the world brings the level's second advice page; it closes to the grid.
        waitFor("advice page", () -> MissionHud.mode == 4);
        for (int i = 0; i < 10 && MissionHud.mode == 4; i++) {
            press(FIRE);
        }
        assertEquals(7, MissionHud.mode);
        assertTrue(GameWorld.paused, "the tech grid stops the world, and the income with it");
        int gold = GameWorld.playerCredits;
        // The first FIRE on the grid asks for confirmation and the second pays. The cost is read
        // back from getAbilityValue(13, 0), so the check holds whatever that price is.
        press(FIRE);
        assertEquals(8, MissionHud.mode, "research asks for confirmation");
        press(FIRE);
        assertEquals(gold - GameWorld.getAbilityValue(13, 0), GameWorld.playerCredits);
        assertEquals(-1, TechSlots.slotState[0][0]);
        assertTrue((GameWorld.allowedMask & 1 << 13) != 0, "self repair researched");
        press(SOFT_LEFT);
        assertEquals(1, MissionHud.mode);
        assertFalse(GameWorld.paused);

        // The tank's x is kept so the end of the test can show that the FIRE choosing the map
        // section did not also send a move order.
        Unit tank = unit(1, 0);
        int x = tank.posX;
        command(3);
        assertEquals(6, MissionHud.mode);
        assertNotNull(MapView.cacheImage, "the minimap");
        press(FIRE);
        assertEquals(1, MissionHud.mode);
        // The middle section: the camera centres on it and the cursor lands there.
        waitFor("camera", () -> CameraController.mode == 0);
        assertEquals(288, SelectionController.cursorX);
        assertEquals(416, SelectionController.cursorY);
        // The camera centres vertically on row 416: half the view height is taken off it, by a
        // right shift that rounds down for an odd height.
        assertEquals(416 - (GameScreen.viewHeight >> 1), CameraController.camY);
        frames(24);
        assertEquals(x, tank.posX, 1, "the FIRE that picks the section orders no unit");
    }

    @Test
    @Order(3)
    void selectMoveGroupAndAttack() {
        Unit tank = unit(1, 0);
        Unit infantry = unit(0, 0);
        cursorTo(tank.posX, tank.posY);
        press(FIRE);
        assertTrue(tank.selected);
        assertFalse(infantry.selected, "a press on a unit selects it alone");

        // Digit keys go in as their character codes. This one is held for 20 frames, while the
        // short presses of the same digits below recall a group instead.
        hold('3', 20);
        assertEquals(3, tank.assignedGroup, "holding 3 makes the selection group 3");
        assertTrue(tank.selected);
        press('1');
        assertTrue(infantry.selected);
        assertFalse(tank.selected);
        press('3');
        assertTrue(tank.selected);
        assertFalse(infantry.selected);

        int y = tank.posY;
        int infantryY = infantry.posY;
        cursorTo(256, 420);
        press(FIRE);
        assertEquals(2, tank.orderType);
        Unit raider = unit(5, 1);
        cursorTo(raider.posX, raider.posY);
        waitFor("tank moving north", () -> tank.posY < y - 100);
        // The infantry may shift by up to 8 px without failing, so only a real move of the
        // unselected units is caught.
        assertEquals(infantryY, infantry.posY, 8, "only the selection moves");

        waitFor("raider in sight", () -> raider.visibleToPlayer);
        int health = raider.health;
        // The raider moves: the player aims again until the cursor offers the attack when FIRE goes.
        for (int i = 0; i < 5 && tank.orderType != 3; i++) {
            waitFor("cursor on the raider", () -> {
                cursorTo(raider.posX, raider.posY);
                return SelectionController.getActionType() == 4;
            });
            press(FIRE);
        }
        assertEquals(3, tank.orderType);
        assertEquals(raider.getId(), tank.targetId);
        waitFor("raider hit", () -> raider.health < health);
    }

    @Test
    @Order(4)
    void holdingFireOrdersEveryUnitAndTheWorldRunsAgain() {
        Unit tank = unit(1, 0);
        Unit crawler = unit(11, 0);
        cursorTo(tank.posX, tank.posY + 80);
        hold(FIRE, 12);
        assertTrue(GameWorld.paused, "the order is given on a paused world");
        assertTrue(MissionHud.pendingCount > 0 && MissionHud.hintTimer > 0, "the order message shows");
        // Slots 0 to 63 hold units; every present team-0 unit other than the crawler must carry
        // the move order.
        for (int i = 0; i < 64; i++) {
            Unit u = (Unit) GameWorld.entities[i];
            if (GameWorld.entityPresent[i] == 1 && u.team == 0 && u != crawler) {
                assertEquals(2, u.orderType, "unit " + i + " ordered");
            }
        }
        assertNotEquals(2, crawler.orderType);
        int y = tank.posY;
        frames(10);
        assertEquals(y, tank.posY, "nothing moves while the message shows");
        waitFor("message gone", () -> MissionHud.pendingCount == 0);
        assertFalse(GameWorld.paused);
        waitFor("tank moving", () -> tank.posY > y + 20);
    }

    @Test
    @Order(5)
    void powerPlantIsPlacedPaidAndBuilt() {
        command(0);
        // If the build list opens on its first entry, six DOWN presses reach index 6, which in the
        // level 1 queue 0, 1, 2, 50, 51, 52, 53 is 53.
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals(53, MissionHud.queues[0][MissionHud.queueIndices[0]], "power plant");
        press(FIRE, FIRE);
        assertEquals(4, MissionHud.subMode, "placing");
        cursorTo(208, 784);
        assertEquals(7, SelectionController.getActionType(), "free ground");
        // Waiting for a payout first keeps one from landing between reading gold and the FIRE,
        // which would spoil the exact 500 check.
        afterPayout();
        int gold = GameWorld.playerCredits;
        press(FIRE);
        assertEquals(1, MissionHud.mode);
        assertEquals(gold - 500, GameWorld.playerCredits);
        Creature plant = null;
        for (int i = 64; i < 160; i++) {
            Creature c = (Creature) GameWorld.entities[i];
            if (GameWorld.entityPresent[i] == 1 && c.type == 3 && c.side == 0) {
                plant = c;
            }
        }
        assertNotNull(plant, "a player power plant");
        assertTrue(plant.active, "under construction");
        assertTrue(MapView.cellAtPixel(208, 784) > 4, "its footprint blocks the ground");
        Creature built = plant;
        waitFor("built", () -> !built.active);
        assertEquals(built.maxHealth, built.health);
    }

    @Test
    @Order(6)
    void infantryOrderedAtTheBaseIsPaidAndAppears() {
        int infantry = count(0, 0);
        command(0);
        // FIRE on the open build panel is expected to show the order rows (subMode 1), not
        // placement as for the power plant.
        press(FIRE);
        assertEquals(1, MissionHud.subMode, "order rows");
        afterPayout();
        int gold = GameWorld.playerCredits;
        press(FIRE);
        assertEquals(gold - 200, GameWorld.playerCredits);
        assertEquals(1, GameWorld.queueCounts[0][0]);
        press(SOFT_LEFT);
        waitFor("infantry", () -> count(0, 0) == infantry + 1);
        assertTrue(MissionHud.pendingCount > 0 && MissionHud.hintTimer > 0, "the ready message shows");
        waitFor("ticker empty", () -> MissionHud.pendingCount == 0);
    }

    /** Moves the cursor with the arrow keys until it is within 4 px of (x, y). */

    /** Opens row n of the command menu (0 build, 1 powers, 2 tech, 3 map). */
    private static void command(int n) {
        // Each call starts from play mode: the left soft key must open the command menu (mode 3).
        // The menu is taken to open on its first row, so n DOWN presses select row n before FIRE.
        press(SOFT_LEFT);
        assertEquals(3, MissionHud.mode);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits for the held site's payout, so none comes during the next few seconds. */
    private static void afterPayout() {
        // Relies on the site captured in the first test paying 300 at a time; it times out if that
        // site no longer pays.
        int gold = GameWorld.playerCredits;
        waitFor("payout", () -> GameWorld.playerCredits == gold + 300);
    }

    /**
     * Returns the first present unit of the given type and team in slots 0 to 63, or null, which
     * the callers dereference without a check.
     */
    private static Unit unit(int type, int team) {
        for (int i = 0; i < 64; i++) {
            Unit u = (Unit) GameWorld.entities[i];
            if (GameWorld.entityPresent[i] == 1 && u.unitType == type && u.team == team) {
                return u;
            }
        }
        return null;
    }

    private static int count(int type, int team) {
        int n = 0;
        for (int i = 0; i < 64; i++) {
            Unit u = (Unit) GameWorld.entities[i];
            if (GameWorld.entityPresent[i] == 1 && u.unitType == type && u.team == team) {
                n++;
            }
        }
        return n;
    }
}
