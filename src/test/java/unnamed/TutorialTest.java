package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The tutorial (level 0) played with the keys: each task of its start script ends when the player
 * does what it asks, and the next one appears (TutorialManager task table, owner = step).
 */
class TutorialTest {

    @Test
    void tutorialTasksEndInTurnAsThePlayerFollowsThem() {
        toMission(0);
        assertEquals(0, task(1), "move the cursor");
        hold(RIGHT, 10);
        // A task that has ended no longer shows under its owner, so task gives -1.
        waitFor("the cursor task ends", () -> task(1) < 0);
        frames(6);
        assertEquals(-1, task(2), "group 1 is selected from the start, so 'select an infantry' ends at once");
        assertEquals(1, task(3), "move to the marked point");
        dismiss();
        cursorTo(208, 560);
        press(FIRE);
        waitFor("a unit at the point", () -> task(3) < 0);
        assertEquals(2, task(4), "attack the scout");
        dismiss();
        Unit scout = (Unit) GameWorld.findEntityByType(-1, 901);
        cursorTo(scout.posX, scout.posY);
        press(FIRE);
        waitFor("the scout in sight", () -> scout.visibleToPlayer);
        // The scout moves: aim again until the cursor offers the attack when FIRE goes.
        for (int i = 0; i < 5 && task(4) >= 0; i++) {
            // The scout keeps moving, so re-aim on every poll until the cursor offers the attack
            // (action 4).
            waitFor("cursor on the scout", () -> {
                cursorTo(scout.posX, scout.posY);
                return SelectionController.getActionType() == 4;
            });
            press(FIRE);
        }
        assertEquals(-1, task(4), "the attack order ends the task");
        assertEquals(5, task(5), "order an infantry");
        dismiss();
        press(SOFT_LEFT, FIRE, FIRE);
        dismiss();
        waitFor("the next entry's box inside the frame the tutorial puts round it (drawArrowRight)",
                () -> pixel(GameScreen.headerY - 14 + 1, 99 + 39) == 0x808080);
        press(FIRE);
        frames(10);
        assertEquals(1, GameWorld.queueCounts[0][0], "an infantry is in production");
        assertEquals(-1, task(5));
        assertEquals(3, task(6), "place a power plant");
        dismiss();
        press(SOFT_LEFT);
        // A second press is needed only when the first did not reach mode 3.
        if (MissionHud.mode != 3) {
            press(SOFT_LEFT);
        }
        press(FIRE);
        // Step down the first queue to entry 53; at most 10 presses.
        for (int i = 0; i < 10 && MissionHud.queues[0][MissionHud.queueIndices[0]] != 53; i++) {
            press(DOWN);
        }
        press(FIRE, FIRE);
        assertEquals(4, MissionHud.subMode, "placing");
        cursorTo(208, 784);
        press(FIRE);
        frames(10);
        assertEquals(-1, task(6));
        assertEquals(4, task(7), "make group 2");
        dismiss();
        hold('2', 20);
        press('2');
        frames(10);
        assertEquals(-1, task(7));
        assertEquals(12, task(0), "open the map");
        dismiss();
        assertFalse(GameWorld.gameOver);
        press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
        frames(10);
        assertEquals(-1, task(0), "opening the map ends the last task");
        // Ending the last task ends the tutorial, with its message shown in mode 4.
        assertTrue(GameWorld.gameOver, "its 'well done' page is queued");
        assertEquals(4, MissionHud.mode);

        // A follow task that got no marker, and a camera task whose unit is gone, step on: the
        // camera task takes the gone unit as selected (stage 3) and grouped (stage 5).
        int free = 0;
        // Needs a free slot (field 0 is 0) among the eight tasks.
        while (TutorialManager.tasks[free][0] != 0) {
            free++;
        }
        Actor target = GameWorld.findEntityById(GameWorld.getGroupHead(2));
        int[] follow = TutorialManager.tasks[free];
        // The follow task gets no marker (fields 7 and 9 are -1) and targets the head of group 2.
        follow[1] = 2;
        follow[2] = 40;
        follow[7] = -1;
        follow[9] = -1;
        follow[18] = target.getId();
        // Marked active only after its fields are set.
        follow[0] = 1;
        // No entity has id 12345, so the camera task's unit is gone.
        TutorialManager.addFocusCameraTask(-1, -1, -1, 12345, 2);
        int[] camera = TutorialManager.tasks[free + 1];
        assertEquals(12345, camera[14]);
        camera[17] = 3;
        assertDoesNotThrow(TutorialManager::updateTasks);
        camera[17] = 5;
        assertDoesNotThrow(TutorialManager::updateTasks);
    }

    /** Type of the active task with this owner, or -1 (owner 0: the message tasks' type 12). */
    private static int task(int owner) {
        for (int i = 0; i < 8; i++) {
            int[] t = TutorialManager.tasks[i];
            // Several tasks may have owner 0, so for owner 0 only type 12 counts.
            if (t[0] == 1 && t[2] == owner && (owner != 0 || t[1] == 12)) {
                return t[1];
            }
        }
        return -1;
    }

    /** A pixel of the screen as last painted. */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so the comparison is on RGB only.
        return rgb[0] & 0xffffff;
    }

    /** Closes the tutorial message pages. */
    private static void dismiss() {
        frames(6);
        for (int i = 0; i < 10 && MissionHud.mode == 4; i++) {
            press(FIRE);
        }
    }
}
