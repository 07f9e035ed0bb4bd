package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Tech research, support powers, the enemy AI, the script machine, and winning and losing a mission. */
class BattleTest {
    /**
     * The game's state is static and shared by every test, so toMainMenu runs only once per class.
     * leave() brings each test back to the main menu.
     */
    private static boolean started;

    private static void menu() {
        if (!started) {
            started = true;
            toMainMenu();
        }
    }

    /**
     * From the main menu into a mission, as a player whose saved progress reaches that level (the
     * upgrade tree complete, the level select opening on it): Play, briefing, mode choice, loading,
     * the advisor's first messages.
     */
    private static void play(int level) {
        play(level, -1);
    }

    /** As play(level), with the given nodes of the upgrade tree bought. */
    private static void play(int level, int tree) {
        menu();
        // The saved progress and the selected campaign both set to the level, so the level select
        // opens on it.
        GameScreen.firstCampaignProgress = level;
        GameScreen.selectedCampaign = level;
        GameScreen.gdiTreeUnlocked = tree;
        pressUntil(FIRE, "level select", () -> GameState.stateId == 6);
        // Presses through the briefing and the mode choice until loading starts (gameState 8).
        while (GameScreen.gameState != 8) {
            press(FIRE);
        }
        // Presses are held back until loading has reached step 11.
        waitFor("level loaded", () -> GameScreen.loadingStep >= 11);
        while (GameScreen.gameState == 8) {
            press(FIRE);
        }
        waitFor("first message", () -> MissionHud.mode == 4);
        dismissMessages();
        assertEquals(level, GameWorld.currentLevel);
    }

    /** Back to the main menu: from a mission (out of its panels) by Quit mission, from other screens by Back. */
    @AfterEach
    void leave() {
        // At most four rounds, so a screen that never leaves fails the final wait instead of
        // looping.
        for (int i = 0; i < 4 && GameState.stateId != 0; i++) {
            if (GameScreen.gameState == 5) {
                // FIRE turns a message page and Back closes any other panel, until play mode 1 or
                // ten tries.
                for (int j = 0; j < 10 && MissionHud.mode != 1; j++) {
                    press(MissionHud.mode == 4 ? FIRE : SOFT_LEFT);
                    frames(10);
                }
                pressUntil(SOFT_RIGHT, "pause menu", () -> GameState.stateId == 3);
                pressUntil(UP, "Quit mission", () -> GameState.cursor == 6);
                pressUntil(FIRE, "quit question", () -> GameState.stateId == 19);
                pressUntil(SOFT_LEFT, "main menu", () -> GameState.stateId == 0);
            } else {
                // Copied into a local so the lambda compares against the screen that was shown
                // before Back.
                int shown = GameState.stateId;
                pressUntil(SOFT_RIGHT, "the screen before", () -> GameState.stateId != shown);
            }
        }
        waitFor("main menu", () -> GameState.stateId == 0);
    }

    /** Reads the advisor's message pages to their end. */
    private static void dismissMessages() {
        frames(6);
        // Six frames after each press let the next page appear before mode is read again.
        while (MissionHud.mode == 4) {
            press(FIRE);
            frames(6);
        }
    }

    /** Entities of a kind present on the map; with a team, only the living ones of that team. */
    private static List<Actor> present(int kind, int team) {
        List<Actor> list = new ArrayList<>();
        for (int i = 0; i < 454; i++) {
            Actor a = GameWorld.entities[i];
            // With team < 0, health is not checked. Units (kind 5) carry their team, and other
            // kinds their side.
            if (GameWorld.entityPresent[i] == 1 && a.kind == kind
                    && (team < 0 || a.getHealth() > 0 && (kind == 5 ? ((Unit) a).team : ((Creature) a).side) == team)) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * Deals each a lethal hit (its health in siege damage, which no armour lessens) through the
     * game's own damage routine, Actor.applyDamage, from the pause menu so that the world stands
     * still; the game's own death and removal code does the rest.
     */
    private static void destroy(List<Actor> targets) {
        pressUntil(SOFT_RIGHT, "pause menu", () -> GameState.stateId == 3);
        for (Actor a : targets) {
            a.applyDamage(a.getHealth() + 1, 3, -1);
        }
        pressUntil(SOFT_RIGHT, "play", () -> GameScreen.gameState == 5);
    }

    @Test
    void researchInTheTechGridGivesInfantryItsStun() {
        play(2, ~1); // every node but Attack I, which would research the stun from the start
        // The cursor starts on the head of group 1, an infantry unit; a click selects it.
        Unit infantry = (Unit) GameWorld.findEntityById(SelectionController.targetIndex);
        assertEquals(0, infantry.unitType);
        frames(8);
        press(FIRE);
        frames(8);
        assertTrue(infantry.selected);
        assertEquals(1, SelectionController.getActionType(), "no stun before research");

        int credits = GameWorld.playerCredits;
        pressUntil(SOFT_LEFT, "command menu", () -> MissionHud.mode == 3);
        // The third entry of the command menu.
        press(DOWN, DOWN, FIRE);
        dismissMessages();
        assertEquals(7, MissionHud.mode, "the tech grid");
        // Level 2 offers Infantry, Light tank, Officer and Scout: the Battle tank's row is hidden.
        press(DOWN, DOWN, DOWN);
        // Three steps from row 0 end on row 4, one past the third row, because the hidden row is
        // skipped.
        assertEquals(4, MissionHud.rowOffset + MissionHud.rowBase, "the cursor skips the hidden row");
        press(UP, UP, UP);
        assertEquals(0, MissionHud.rowOffset + MissionHud.rowBase);
        // Column 1 of row 0, which is cell slotState[0][1] and bit 1 of allowedMask.
        press(RIGHT, FIRE);
        assertEquals(8, MissionHud.mode, "asks to confirm the cost");
        press(FIRE);
        assertEquals(7, MissionHud.mode);
        assertEquals(credits - GameWorld.getAbilityValue(1, 0), GameWorld.playerCredits);
        assertEquals(-1, TechSlots.slotState[0][1]);
        assertEquals(2, GameWorld.allowedMask & 2);
        press(SOFT_LEFT);
        assertEquals(1, MissionHud.mode, "Back returns to play");

        frames(8);
        assertEquals(10, SelectionController.getActionType(), "the cursor offers the stun");
        press(FIRE);
        frames(4);
        assertTrue(infantry.abilityTimer > 0, "the stun was used and recharges");
    }

    @Test
    void aSupportPowerStrikesWhereTheCursorPointsAndThenRecharges() {
        play(3);
        assertEquals(1, MissionHud.unlockMask[1], "the start script offers the bombardment");
        assertTrue(MissionHud.cooldownValues[0] > 0, "charging from the start");
        MissionHud.cooldownValues[0] = 0; // as if it had charged for its 90 seconds
        frames(2);
        pressUntil(SOFT_LEFT, "command menu", () -> MissionHud.mode == 3);
        // The second entry of the command menu.
        press(DOWN, FIRE);
        assertEquals(2, MissionHud.mode);
        assertEquals(1, MissionHud.activeQueue, "the Powers panel");
        press(FIRE);
        assertEquals(3, MissionHud.subMode, "targeting");
        int y0 = SelectionController.cursorY;
        while (SelectionController.cursorY > y0 - 40) {
            press(UP);
        }
        frames(4);
        assertEquals(6, SelectionController.getActionType(), "open ground in sight can be targeted");
        // Copied before firing because the lambda below needs fixed values.
        int x = SelectionController.cursorX, y = SelectionController.cursorY;
        press(FIRE);

        assertEquals(1, MissionHud.mode);
        // Cooldowns count frames, 24 to the second, so a 90-second charge is 2160. The 30 allows
        // for frames that passed after the strike.
        assertTrue(MissionHud.cooldownValues[0] > 24 * GameWorld.getPowerValue(0, 0) - 30, "recharging");
        assertEquals(1, MissionHud.typeStatus[0]);
        assertEquals(1, present(111, -1).size(), "the bomber is on its way");
        waitFor("shells bursting at the cursor point", () -> present(2, -1).stream()
                .anyMatch(a -> Math.abs(a.posX - x) + Math.abs(a.posY - y) < 60));
    }

    @Test
    void theEnemySendsWavesAtThePlayerAndDefendsItsBase() {
        play(3);
        List<Actor> defenders = present(5, 1);
        List<Actor> player = present(5, 0);
        // Field 2 holds the script's step and field 3 its remaining wait, so zeroing field 3 ends
        // the wait at once.
        int slot = UnitAi.aiScriptSlot;
        assertEquals(4, ScriptEngine.conditionResults[slot][2], "the AI script is stepped by UnitAi");
        assertTrue(ScriptEngine.conditionResults[slot][3] > 0, "waiting for the first wave");
        ScriptEngine.conditionResults[slot][3] = 0; // the wait is over

        // A wave shows as more living enemy units than the defenders counted at the start.
        waitFor("a wave", () -> present(5, 1).size() > defenders.size());
        frames(4);
        List<Actor> wave = present(5, 1);
        // What remains are only the newly arrived units.
        wave.removeAll(defenders);
        for (Actor a : wave) {
            Unit u = (Unit) a;
            assertTrue(u.unitType == 5 || u.unitType == 8, "a wave type of level 3");
            assertEquals(3, u.orderType, "ordered to attack");
            assertTrue(player.stream().anyMatch(p -> p.getId() == u.targetId), "a player unit");
        }
        // Waiting until the wave has fought shows that the defenders did not join it.
        waitFor("the wave hurting the player", () -> player.stream().anyMatch(p -> ((Unit) p).health < ((Unit) p).maxHealth));
        for (Actor a : defenders) {
            assertEquals(1, ((Unit) a).orderType, "the defenders stay on guard");
            assertEquals(2, ((Unit) a).assignedGroup);
        }

        // A player unit is ordered onto the war factory and its first shot lands: the defenders come.
        Actor factory = present(6, 1).stream().filter(c -> ((Creature) c).type == 2).findFirst().get();
        Unit attacker = (Unit) present(5, 0).stream().filter(p -> ((Unit) p).unitType != 11).findFirst().get();
        pressUntil(SOFT_RIGHT, "pause menu", () -> GameState.stateId == 3);
        attacker.setOrder(3, factory.getId(), factory.posX, factory.posY);
        // The hit names the attacker, as its first shot would.
        factory.applyDamage(20, 0, attacker.getId());
        pressUntil(SOFT_RIGHT, "play", () -> GameScreen.gameState == 5);
        waitFor("the defenders rushing to the factory", () -> defenders.stream()
                .allMatch(d -> ((Unit) d).assignedGroup == 63 && ((Unit) d).orderType == 2));
    }

    @Test
    void inALaterMissionTheEnemyCallsDownItsMeteorAndItsUnitsOverchargeTheirWeapons() {
        play(3);
        Actor head = GameWorld.findEntityById(GameWorld.getGroupHead(1));
        int slot = UnitAi.aiScriptSlot;
        ScriptEngine.conditionResults[slot][3] = 0; // the wait for the first wave is over

        assertTrue(UnitAi.cooldowns[10] > 0, "the meteor charging from the start");
        UnitAi.cooldowns[10] = 0; // as if it had charged for its 180 seconds
        waitFor("the enemy's meteor", () -> !present(106, -1).isEmpty());
        Actor meteor = present(106, -1).get(0);
        assertTrue(Math.abs(meteor.posX - head.posX) + Math.abs(meteor.posY - head.posY) < 40, "aimed at the player's group");
        // For a 180-second charge that is 4320 frames. The wider margin of 300 covers the wait for
        // the meteor to appear.
        assertTrue(UnitAi.cooldowns[10] > 24 * GameWorld.getPowerValue(10, 0) - 300, "recharging");
        waitFor("an overcharged raider", () -> present(5, 1).stream()
                .anyMatch(u -> ((Unit) u).unitType == 5 && ((Unit) u).weaponType == 2 && ((Unit) u).abilityTimer > 0));
    }

    @Test
    void zonesPopupsGroupsPlacedUnitsBoostsAndMarksKeepToTheirOwnSide() throws Exception {
        play(3);
        pressUntil(SOFT_RIGHT, "pause menu", () -> GameState.stateId == 3);
        Unit enemy = (Unit) present(5, 1).get(0);
        Unit player = (Unit) present(5, 0).stream().filter(u -> ((Unit) u).unitType == 0).findFirst().get();

        // A repeating zone that gives the unit firing it a new kind counts it out, and re-arms.
        int[] o = EntityTable.objectData;
        // A record is 19 ints: corners at 0 to 3, type 77 at 4, state at 5 (1 armed, 2 done) and
        // count at 6. Field 7 is 0 here but 1 in the one-shot zone of the script test, and field
        // 18 gives the new kind.
        int[] zone = {enemy.posX - 8, enemy.posY - 8, enemy.posX + 8, enemy.posY + 8, 77, 1, 0, 0, -1, -1, 5, -1, 1, -1, 0, 0, 0, 0, 99};
        System.arraycopy(zone, 0, o, 0, 19);
        EntityTable.objectCount = 1;
        // The old position (-100,-100) is outside the zone, so the unit counts as entering it.
        EntityTable.updateOverlap(enemy, -100, -100);
        EntityTable.tickObjects();
        assertEquals(99, enemy.kind);
        assertEquals(0, o[6], "counted out under its new kind");
        EntityTable.tickObjects();
        assertEquals(1, o[5], "armed again");
        // Restores the kind and removes the zone so that the checks below see neither.
        enemy.kind = 5;
        EntityTable.objectCount = 0;

        // An enemy's shot takes no popup slot.
        int popups = present(118, -1).size();
        GameWorld.spawnOwnedPopup(0, 0, enemy.posX, enemy.posY, 0, 0, 33, enemy.getId());
        assertEquals(popups, present(118, -1).size());

        // A unit put in no group (-1) leaves it again.
        Unit member = (Unit) present(5, 0).get(2);
        GameWorld.setEntityGroup(member, -1);
        assertDoesNotThrow(() -> GameWorld.clearEntityGroup(member));

        // Each side keeps one unit placed by power 9: placing again replaces only its own.
        int subMode = MissionHud.subMode;
        // dispatchCommand runs as in targeting mode with the cursor hidden. Both are put back
        // afterwards.
        MissionHud.subMode = 3;
        GameScreen.cursorVisible = false;
        GameWorld.dispatchCommand(9, player.posX, player.posY - 32, 0);
        int own = placed(0);
        // The last argument is the side doing the placing.
        GameWorld.dispatchCommand(9, enemy.posX, enemy.posY + 32, 1);
        int theirs = placed(1);
        assertNotNull(GameWorld.findEntityById(own), "the enemy's placing leaves the player's");
        GameWorld.dispatchCommand(9, player.posX + 32, player.posY - 32, 0);
        assertNull(GameWorld.findEntityById(own), "the player's second replaces the first");
        assertNotNull(GameWorld.findEntityById(theirs));
        MissionHud.subMode = subMode;
        GameScreen.cursorVisible = true;

        // An enemy officer's damage boost goes to its own side.
        Unit officer = GameWorld.spawnUnit(2, enemy.posX + 8, enemy.posY + 8, 1, 0, (byte) 0);
        officer.useAbility(false);
        assertEquals(GameWorld.getAbilityValue(4, 7), declared(Unit.class, "buffTimer").getInt(enemy));

        // A mark that runs out while its marker lives lets the marked unit act again.
        declared(Unit.class, "marked").setBoolean(enemy, true);
        // Two frames, so the mark runs out shortly after play resumes.
        declared(Unit.class, "markTimer").setInt(enemy, 2);
        declared(Unit.class, "markedByUnitId").setInt(enemy, player.getId());
        // The mark only counts down while play runs.
        pressUntil(SOFT_RIGHT, "play", () -> GameScreen.gameState == 5);
        waitFor("the mark running out", () -> {
            try {
                return !declared(Unit.class, "marked").getBoolean(enemy);
            } catch (ReflectiveOperationException e) {
                // The lambda cannot throw a checked exception, so the failure is wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Net id of the living unit that power 9 placed for a side, or -1. */
    private static int placed(int team) {
        // Type 6 with bonusLevel 2 identifies a unit placed by power 9.
        return present(5, team).stream().filter(u -> ((Unit) u).unitType == 6 && ((Unit) u).bonusLevel == 2)
                .mapToInt(Actor::getId).findFirst().orElse(-1);
    }

    @Test
    void theStartScriptSetsTheObjectiveAndKeepsWatchingTheMission() {
        play(1);
        // actionIndex maps the level's start script to its running slot.
        int slot = ActionQueue.actionIndex[GameWorld.levelInfo(1, 10)];
        assertEquals(1, ScriptEngine.conditionResults[slot][2], "the start script runs every frame");
        short loop = ScriptEngine.conditionResults[slot][1];
        frames(10);
        assertEquals(1, ScriptEngine.conditionResults[slot][2]);
        // Field 1 is unchanged after 10 frames, so the script keeps returning to the same step.
        assertEquals(loop, ScriptEngine.conditionResults[slot][1], "on its win/lose watch");

        pressUntil(SOFT_RIGHT, "pause menu", () -> GameState.stateId == 3);
        pressUntil(FIRE, "the objectives screen", () -> GameState.stateId == 10);
        assertTrue(EntityTable.isScriptActive(0));
        assertEquals(1, MissionHud.page);
        assertEquals(1, EntityTable.getScriptField(0, 8), "listed on the first page");
        assertEquals("Destroy all 2 Red structures.", Font.getText(EntityTable.getScriptField(0, 2), new TextBuffer("")).toString());
        assertEquals(1, EntityTable.getScriptField(0, 7), "not done yet");
        GfxPainter g = Font.createScreen();
        // A 240 by 320 image to draw into.
        g.setGraphics(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        assertDoesNotThrow(() -> MissionHud.paint(g, false, false), "the screen draws the objective's text");
        pressUntil(FIRE, "pause menu", () -> GameState.stateId == 3);
        pressUntil(SOFT_RIGHT, "play", () -> GameScreen.gameState == 5);
    }

    @Test
    void scriptMachineBlocksOperandsWaitsAndTriggerZones() {
        // t is a record type. a to d are the operand codes that read start arguments a to d.
        final short t = 50, a = -32768, b = -32767, c = -32766, d = -32765;
        menu();
        ActionQueue.clear();
        EntityTable.clearObjects();
        // The action 24 9 0 0 0 0 0 0 starts a timed objective, which counts up activeScriptCount.
        ScriptEngine.scripts = new short[][] {
            // all-of, then any-of: length 15, 1 condition (the record of type t holds a), 1 action
            {1, 15, 1, 1, 9, t, a, 24, 9, 0, 0, 0, 0, 0, 0, 2, 15, 1, 1, 9, t, a, 24, 9, 0, 0, 0, 0, 0, 0, 0},
            {21, b, 24, 9, 0, 0, 0, 0, 0, 0, 0},
            {25, c, d, 24, 9, 0, 0, 0, 0, 0, 0, 0},
        };
        int[] o = EntityTable.objectData;
        // Record 0: a one-shot zone (100,100)-(140,140) starting script 2 with a-d = 0, 0, 5, 2.
        int[] zone = {100, 100, 140, 140, 77, 1, 0, 1, -1, -1, -1, -1, 1, 2, 0, 0, 5, 2, -1};
        System.arraycopy(zone, 0, o, 0, 19);
        // Record 1: type t, value 1 in field 5, read by the blocks' condition.
        o[19 + 4] = t;
        o[19 + 5] = 1;
        EntityTable.objectCount = 2;
        try {
            // all-of runs its action once and moves on; any-of runs it again on every step.
            int slot = ActionQueue.spawnAction(0, 1, 0, 0, 0);
            int before = EntityTable.activeScriptCount;
            assertEquals(1, ActionQueue.runSlot(slot));
            // Plus 2 because the all-of block and then the any-of block act in the same step.
            assertEquals(before + 2, EntityTable.activeScriptCount);
            assertEquals(1, ActionQueue.runSlot(slot));
            assertEquals(before + 3, EntityTable.activeScriptCount);
            o[19 + 5] = 0;
            // runSlot returns 0 once the script has ended.
            assertEquals(0, ActionQueue.runSlot(slot), "any-of ends once its condition fails");
            assertEquals(before + 3, EntityTable.activeScriptCount);
            // The condition's operand is start argument a: with a = 0 it now passes, with 1 not.
            slot = ActionQueue.spawnAction(0, 0, 0, 0, 0);
            assertEquals(1, ActionQueue.runSlot(slot));
            // With a = 0 the record's 0 matches again, and both blocks act in this one step.
            assertEquals(before + 5, EntityTable.activeScriptCount);
            // Stops the script, whose any-of block would otherwise keep acting.
            ActionQueue.clearQueue();

            // wait b = 3 steps, then the action
            before = EntityTable.activeScriptCount;
            slot = ActionQueue.spawnAction(1, 0, 3, 0, 0);
            // With b = 3, four steps report the script as still running without acting; the fifth
            // acts and ends.
            for (int i = 0; i < 4; i++) {
                assertEquals(1, ActionQueue.runSlot(slot));
            }
            assertEquals(before, EntityTable.activeScriptCount);
            assertEquals(0, ActionQueue.runSlot(slot));
            assertEquals(before + 1, EntityTable.activeScriptCount);

            // A unit walking into the zone fires its effect once, with the zone's arguments.
            Unit walker = new Unit(99);
            walker.kind = 5;
            walker.health = 100;
            walker.posX = 120;
            walker.posY = 120;
            EntityTable.updateOverlap(walker, 60, 60);
            EntityTable.tickObjects();
            assertEquals(2, o[5], "done");
            // The zone only queues script 2, and updateQueue runs it.
            ActionQueue.updateQueue();
            assertEquals(2, EntityTable.getScriptField(5, 7), "arguments c and d reached the script");
            // One more than after the wait script ended.
            assertEquals(before + 2, EntityTable.activeScriptCount);
            // The unit leaves the zone and comes back in, which would fire a repeating zone a
            // second time.
            walker.posX = 60;
            EntityTable.updateOverlap(walker, 120, 120);
            walker.posX = 120;
            EntityTable.updateOverlap(walker, 60, 120);
            EntityTable.tickObjects();
            // An actionIndex of -1 means script 2 was not started again.
            assertEquals(-1, ActionQueue.actionIndex[2], "a one-shot zone does not fire again");
        } finally {
            // Resets the replaced scripts and records so that they do not reach later tests.
            ActionQueue.clear();
            EntityTable.clearObjects();
            EntityTable.clearScripts();
        }
    }

    @Test
    void destroyingEveryEnemyStructureWinsAndOpensTheNextMission() {
        play(1);
        destroy(present(6, 1));
        // State 27 is the closing page.
        waitFor("the closing page", () -> GameState.stateId == 27);
        assertEquals(2, EntityTable.getScriptField(0, 7), "objective done");
        assertEquals(2, GameScreen.firstCampaignProgress);
        // The first byte of settings record 1 holds the campaign progress.
        assertEquals(2, Font.readRecord(1)[0], "progress saved in the settings record");
        pressUntil(FIRE, "level select", () -> GameState.stateId == 6);
        pressUntil(FIRE, "the next briefing", () -> GameState.stateId == 8);
        assertEquals(2, GameWorld.currentLevel);
    }

    @Test
    void losingEveryUnitAndStructureLoses() {
        play(1);
        List<Actor> all = present(5, 0);
        all.addAll(present(6, 0));
        destroy(all);
        waitFor("mission failed", () -> GameState.stateId == 26);
        // gameState 7 goes with the failure screen, state 26.
        assertEquals(7, GameScreen.gameState);
        assertEquals(1, GameScreen.firstCampaignProgress, "no progress");
    }
}
