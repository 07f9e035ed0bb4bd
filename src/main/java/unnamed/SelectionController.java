/*
 * Turns cursor input into unit commands once per tick, keeping all of its state in static fields
 * that its methods share. update moves the cursor through moveCursor unless a target is locked,
 * lets findTarget pick the nearest eligible entity inside an 8 by 8 reach box, then follows input
 * mask 4112 through press, hold and release; on release it carries out whatever getActionType
 * reports, mostly by giving orders to units in GameWorld slots 0 to 63. animateAction and
 * computeActionCode read the same getActionType result to choose the cursor animation. reset has
 * to run before the first update, because -1 marks "none" in the index and move-target fields and
 * the release path tests targetX and targetY against it. Slots 0 to 63 are read as Unit, 64 to 159
 * as Creature, and 160 to 445 as other actors.
 */
package unnamed;

/**
 * The Command and Control (C&amp;C) system.
 * Handles input from the player, commanding units, selecting targets, etc.
 *
 */
public final class SelectionController implements UiLayout {
    /**
     * The x-position of the in-game cursor.
     */
    static int cursorX = 0;
    /**
     * The y-position of the in-game cursor.
     */
    static int cursorY = 0;
    /**
     * The cursor x speed.
     */
    private static int dragX = 0;
    /**
     * The cursor y speed.
     */
    private static int dragY = 0;
    /**
     * true while the player has units selected.
     */
    static boolean selectMode = false;
    /**
     * true if cursor is locked to a target.
     */
    static boolean targetLocked = false;
    /**
     * The ticks the fire button is held down.
     */
    private static short holdTicks;
    /**
     * Ticks since the fire button was last pressed, capped at 6.
     */
    private static short cooldown;
    /**
     * Set on a quick repeated press; the next release is then ignored.
     */
    static boolean blocked;
    /**
     * The area that the current target must intersect with to
     * be considered within reach.
     */
    private static int[] reachArea = new int[4];
    /**
     * The current target identity index.
     */
    static int targetIndex;
    static int queuedIndex;
    /**
     * The target index locked while the fire button is held.
     */
    static int selectedIndex;
    /**
     * The x-position of move target.
     */
    static int targetX;
    /**
     * The y-position of move target.
     */
    static int targetY;
    /**
     * The frame id to display in animation.
     */
    private static int frame;
    /**
     * The frame ticks.
     */
    private static int frameTicks;
    /**
     * The last action animation/sprite id.
     */
    private static int lastAction;
    /**
     * The creature index the fire button was last pressed on.
     */
    static int lastTargetIndex;
    /**
     * Bits combined from the visible field of the active selected units.
     */
    private static int visibleSelectedMask;
    /**
     * The number of active selected units.
     */
    private static int activeCount;
    /**
     * Suspends fire button handling while set.
     */
    static boolean suspended;
    /**
     * Prevents locking onto a target while the fire button is held.
     */
    static boolean ignoreTarget;
    /**
     * The animation used for action type 4.
     *
     * @see #computeActionCode()
     */
    private static int actionCode;

    /**
     * Resets the cursor and selection state.
     */
    static void reset() {
        // The cursor is only recentred for a new game; in a saved game that is being loaded it
        // stays, and GameScreen.loadLevel then puts it back where the player left it.
        if (!GameState.gameLoaded)
        {
            cursorX = GameScreen.viewWidth / 2;
            cursorY = GameScreen.viewHeight / 2;
        }
        // Both speeds start at zero, so moveCursor begins from rest and a first held direction
        // gives a step of 3 pixels.
        dragX = 0;
        dragY = 0;
        // -1 means "no entity" for every index field and "no point" for targetX and targetY. The
        // release path in update skips the move order while targetX or targetY is -1, and
        // getActionType compares lastTargetIndex with targetIndex, so a stale value here could
        // turn a first press into action 8.
        targetIndex = -1;
        queuedIndex = -1;
        selectedIndex = -1;
        targetX = -1;
        targetY = -1;
        holdTicks = 0;
        // Starting at the cap of 6 means the first press after a reset is never counted as a quick
        // repeat, because a press sets blocked only when cooldown is below 6.
        cooldown = 6;
        blocked = false;
        selectMode = false;
        lastTargetIndex = -1;
        // The reach box is 8 wide and 8 high, with its origin 4 pixels left of and above the
        // cursor. For example, a cursor at (100, 50) gives a box from (96, 46) to (104, 54).
        reachArea = Util.setRect(reachArea,
                cursorX - 4, cursorY - 4, 8, 8);
        frame = 0;
        frameTicks = 0;
        // animateAction restarts its animation whenever the chosen id differs from lastAction.
        // None of the ids it picks from its switch is -1, so the first call after a reset always
        // starts at frame 0.
        lastAction = -1;
        visibleSelectedMask = 0;
        suspended = false;
        ignoreTarget = false;
    }

    /**
     * Handles cursor movement and the fire button for one tick.
     */
    static void update() {
        // While a target is locked the cursor stays where it is, and findTarget keeps the reach
        // box it had at the moment of locking.
        if (!targetLocked)
        {
            moveCursor();
        }
        // findTarget has to run before any getActionType call in this tick, because getActionType
        // reads the targetIndex that findTarget has just chosen.
        findTarget();
        if (!suspended)
        {
            // A fresh press does one of three things. If it lands on a kind 6 target while the
            // action is 1, it records that target in lastTargetIndex, so that a second press on
            // the same creature makes getActionType return 8. If the action is already 8, it
            // removes the creature unless its subState is 22. Otherwise it starts a hold and
            // checks how long ago the last one ended.
            if (MainCanvas.pressed(4112))
            {
                if (getActionType() == 1
                        && GameWorld.findEntityById(targetIndex).kind == 6)
                {
                    lastTargetIndex = targetIndex;
                }
                else if (getActionType() == 8)
                {
                    Actor actor = GameWorld.findEntityById(targetIndex);
                    if (actor.subState != 22)
                    {
                        GameWorld.removeEntity(actor);
                    }
                }
                else
                {
                    // cooldown counts the ticks without input 4112 since the last press. Pressing
                    // again before it climbs back to 6 sets blocked. For example, a press 3 ticks
                    // after a release sees cooldown 3, so the release that follows is ignored and
                    // only clears state.
                    holdTicks = 0;
                    if (cooldown < 6)
                    {
                        blocked = true;
                    }
                    cooldown = 0;
                }
            }
            // Each held tick adds one to holdTicks while nothing is locked. Once the count passes
            // 6, the hold becomes a lock, unless the press was blocked or ignoreTarget is set.
            if (MainCanvas.isHeld(4112))
            {
                if (!targetLocked)
                {
                    holdTicks++;
                    if (!blocked
                            && holdTicks > 6
                            && !ignoreTarget)
                    {
                        // Locking freezes the cursor, because update skips moveCursor while
                        // targetLocked is set, and it makes getActionType return 1 until the
                        // release.
                        targetLocked = true;
                        selectedIndex = targetIndex;

                        // Entity ids keep the slot index in their low 16 bits, as the masking
                        // before indexing GameWorld.entities shows. With no target, target stays
                        // -1 and each slot-range test below fails.
                        int target = -1;
                        if (selectedIndex != -1)
                        {
                            target = selectedIndex & 0xffff;
                        }
                        // The lock becomes a point lock when both of these hold. First, there is
                        // no target, or the target is a team 0 or team 3 unit, or it is a type 7
                        // creature. Second, the cell under the cursor is 4 or less, or the target
                        // is such a unit, a unit with flag 0x8000, a type 7 creature, or an entity
                        // in slot 64 or above with flag 0x8000. For example, with no target on
                        // cell 3 the cursor becomes the destination; with no target on cell 5
                        // nothing is stored. Any other target keeps selectedIndex as an entity
                        // lock.
                        if ((selectedIndex == -1
                                || (target >= 0
                                        && target < 64
                                        && (((Unit)GameWorld.entities[target]).team == 0
                                            || ((Unit)GameWorld.entities[target]).team == 3))
                                || (target >= 64
                                        && target < 160
                                        && ((Creature)GameWorld.entities[target]).type == 7))
                                && (MapView.cellAtPixel(cursorX, cursorY)
                                        <= 4
                                    || (target >= 0
                                            && target < 64
                                            && (
                                                        (
                                                            ((Unit)GameWorld.entities[target]).team == 0
                                                            || ((Unit)GameWorld.entities[target]).team == 3
                                                        )

                                                        || (
                                                            (
                                                                ((Unit)GameWorld.entities[target]).flags
                                                                & 0x8000
                                                            ) != 0
                                                        )
                                                    )
                                        )
                                    || (target >= 64
                                            && (
                                                    (
                                                        target < 160
                                                        && ((Creature)GameWorld.entities[target]).type == 7
                                                    )
                                                    || (
                                                        (((Creature)GameWorld.entities[target]).flags
                                                            & 0x8000
                                                        ) != 0
                                                    )
                                                )
                                )
                            ))
                        {
                                // A point lock stores the cursor as the destination and drops the
                                // entity, so the release orders units to move to this spot instead
                                // of attacking.
                                targetX = cursorX;
                                targetY = cursorY;
                                selectedIndex = -1;
                        }
                    }
                }
            }
            else
            {
                // The cap of 6 means that once 6 idle ticks have passed, a longer pause counts the
                // same as a short one.
                cooldown++;
                if (cooldown > 6)
                {
                    cooldown = 6;
                }
            }
            // The release runs the current action only when the press was not blocked. The reset
            // of the lock state after the switch happens on every release, so a blocked release
            // still unlocks the cursor.
            if (MainCanvas.isReleased(4112))
            {
                if (!blocked)
                {
                    // getActionType returns 1 whenever targetLocked is set, so a release that ends
                    // a lock always goes through the locked branch of case 1.
                    int command = getActionType();
                    switch (command)
                    {
                        case 0:
                        {
                            break;
                        }
                        case 1:
                        {
                            if (targetLocked)
                            {
                                // The world is paused before the message is shown, and the orders
                                // below are then given to the units.
                                GameWorld.paused = true;
                                Actor actor = GameWorld.findEntityById(selectedIndex);
                                // The message id depends on the locked entity: a hostile team 1
                                // unit, or a kind 13 object with slots[1] 1, slots[0] 1 or 2 and
                                // slots[3] above 0, gives 912; anything else, including no
                                // entity, gives 911.
                                if (actor != null
                                        && actor.kind != 13)
                                {
                                    if (actor.kind == 5
                                            && ((Unit)actor).team == 1)
                                    {
                                        MissionHud.showMessage(912, -1, 50, false);
                                    }
                                    else
                                    {
                                        MissionHud.showMessage(911, -1, 50, false);
                                    }
                                }
                                else if (actor != null
                                        && actor.kind == 13
                                        && actor.slots[1] == 1
                                        && (actor.slots[0] == 1
                                            || actor.slots[0] == 2
                                        )
                                        && actor.slots[3] > 0)
                                {
                                    MissionHud.showMessage(912, -1, 50, false);
                                }
                                else
                                {
                                    MissionHud.showMessage(911, -1, 50, false);
                                }
                                // This loop gives orders to every present team 0 unit, whether or
                                // not it is selected. Unit types 11 to 14 and units with flag
                                // 0x400 are skipped.
                                for (int i = 0;
                                        i < 64;
                                        i++)
                                {
                                    if (GameWorld.entityPresent[i] == 1
                                            && ((Unit)GameWorld.entities[i]).team == 0
                                            && ((Unit)GameWorld.entities[i]).unitType != 11
                                            && ((Unit)GameWorld.entities[i]).unitType != 12
                                            && ((Unit)GameWorld.entities[i]).unitType != 13
                                            && ((Unit)GameWorld.entities[i]).unitType != 14
                                            && (((Unit)GameWorld.entities[i]).flags & 0x400) == 0)
                                    {
                                        // A move order is given when there is no locked entity or
                                        // the entity is not hostile. Hostile here means a kind 13
                                        // object whose slots[1] is not 2, a team 1 unit, or a side
                                        // 1 creature. Any hostile entity instead makes each unit
                                        // get order 3 aimed at selectedIndex.
                                        if (actor == null
                                                || (
                                                        (
                                                            actor.kind != 13
                                                            || actor.slots[1] == 2
                                                        )
                                                        && (
                                                            actor.kind != 5
                                                            || ((Unit)actor).team != 1
                                                        )
                                                        && (
                                                            actor.kind != 6
                                                            || ((Creature)actor).side != 1
                                                        )
                                                )
                                            )
                                        {
                                            // After an entity lock that was not turned into a
                                            // point lock, targetX is still -1, so the unit gets no
                                            // order here.
                                            if (targetX != -1
                                                    && targetY != -1)
                                            {
                                                Unit unit = (Unit)GameWorld.entities[i];
                                                // Each unit keeps its offset from GameWorld.pointerX
                                                // and pointerY, halved until the sum of the absolute
                                                // values is 64 or less, so the group arrives spread
                                                // out but close together. For example, an offset of
                                                // (200, -40) becomes (100, -20) and then (50, -10),
                                                // whose sum of 60 stops the loop.
                                                int pathX = unit.posX - GameWorld.pointerX;
                                                int pathY = unit.posY - GameWorld.pointerY;
                                                while (Math.abs(pathX) + Math.abs(pathY) > 64)
                                                {
                                                    pathX >>= 1;
                                                    pathY >>= 1;
                                                }
                                                // Order 2 takes the spread-out destination, while
                                                // setOrderPoint gets the unspread point.
                                                // showTargetLine is set for every unit that receives
                                                // an order.
                                                unit.setOrder(2, -1, pathX + targetX, pathY + targetY);
                                                unit.setOrderPoint(targetX, targetY);

                                                unit.showTargetLine = true;
                                            }
                                        }
                                        else
                                        {
                                            Unit unit = (Unit)GameWorld.entities[i];

                                            int pathX = unit.posX - GameWorld.pointerX;
                                            int pathY = unit.posY - GameWorld.pointerY;
                                            while (Math.abs(pathX) + Math.abs(pathY) > 64)
                                            {
                                                pathX >>= 1;
                                                pathY >>= 1;
                                            }
                                            // The attack order passes the locked entity id, and
                                            // the spread destination is taken around the cursor
                                            // rather than around the entity.
                                            unit.setOrder(3, selectedIndex, pathX + cursorX, pathY + cursorY);

                                            unit.showTargetLine = true;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Without a lock, case 1 selects only the unit under the cursor.
                                // The masked slot must be below 64. With no target, -1 masks to
                                // 65535, and a friendly creature's slot is 64 or more, so in both
                                // cases the current selection is left unchanged.
                                int i = targetIndex & 0xffff;
                                int team = 0;
                                if (i < 64)
                                {
                                    int x;
                                    for (x = 0; x < 64; x++)
                                    {
                                        // All present units are deselected first, so the target
                                        // ends up as the only selected unit.
                                        if (GameWorld.entityPresent[x] == 1)
                                        {
                                            ((Unit)GameWorld.entities[x]).selected = false;
                                        }
                                    }
                                    Unit unit;
                                    if ((unit = (Unit)GameWorld.findEntityById(targetIndex)) != null)
                                    {
                                        unit.selected = true;
                                        selectMode = true;
                                        // team is never changed from 0, so a single selection
                                        // always records slot 0 as the selected group.
                                        GameWorld.selectedSlot = team;
                                    }
                                }
                            }
                            break;
                        }
                        case 2:
                        {
                            break;
                        }
                        case 3:
                        {
                            if (!targetLocked)
                            {
                                // computeUnitCenter(-1, 0) runs before the loop, which then
                                // measures each selected unit's offset from GameWorld.pointerX and
                                // pointerY using the same halving rule as the locked move.
                                GameWorld.computeUnitCenter(-1, 0);
                                for (int i = 0; i < 64; i++)
                                {
                                    Unit unit;
                                    if (GameWorld.entityPresent[i] == 1
                                            && (unit = (Unit)GameWorld.entities[i]).selected)
                                    {
                                        int formationDx = unit.posX - GameWorld.pointerX;
                                        int formationDy = unit.posY - GameWorld.pointerY;
                                        while (Math.abs(formationDx) + Math.abs(formationDy) > 64)
                                        {
                                            formationDx >>= 1;
                                            formationDy >>= 1;
                                        }

                                        unit.setOrder(2, -1, formationDx + cursorX, formationDy + cursorY);
                                        unit.setOrderPoint(cursorX, cursorY);

                                        unit.showTargetLine = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 4:
                        {
                            if (!targetLocked)
                            {
                                // Action 4 is the same group move as action 3, except that each
                                // selected unit gets order 3 carrying targetIndex, so the target
                                // entity goes with the spread destination.
                                GameWorld.computeUnitCenter(-1, 0);
                                for (int i = 0; i < 64; i++)
                                {
                                    Unit unit;
                                    if (GameWorld.entityPresent[i] == 1
                                            && (unit = (Unit)GameWorld.entities[i]).selected)
                                    {
                                        int formationDx = unit.posX - GameWorld.pointerX;
                                        int formationDy = unit.posY - GameWorld.pointerY;
                                        while (Math.abs(formationDx) + Math.abs(formationDy) > 64)
                                        {
                                            formationDx >>= 1;
                                            formationDy >>= 1;
                                        }
                                        unit.setOrder(3, targetIndex, formationDx + cursorX, formationDy + cursorY);

                                        unit.showTargetLine = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 5:
                        {
                            if (!targetLocked)
                            {
                                Actor actor = GameWorld.findEntityById(targetIndex);
                                // Only kind 13 objects with slots[0] of 0 or 3 pass this check;
                                // the group moves onto the object's position.
                                if (actor != null
                                        && (
                                                actor.kind != 13
                                                || actor.slots[0] == 0
                                                || actor.slots[0] == 3
                                                || actor.slots[0] == 2
                                        )
                                        && actor.kind == 13
                                        && (actor.slots[0] == 0
                                            || actor.slots[0] == 3))
                                {
                                    // The selected group is spread around the object's position
                                    // instead of the cursor, and setOrderPoint receives the
                                    // object's own position.
                                    GameWorld.computeUnitCenter(-1, 0);
                                    for (int i = 0; i < 64; i++)
                                    {
                                        Unit unit;
                                        if (GameWorld.entityPresent[i] == 1
                                                && (unit = (Unit)GameWorld.entities[i]).selected)
                                        {
                                            int formationDx = unit.posX - GameWorld.pointerX;
                                            int formationDy = unit.posY - GameWorld.pointerY;
                                            while (Math.abs(formationDx) + Math.abs(formationDy) > 64)
                                            {
                                                formationDx >>= 1;
                                                formationDy >>= 1;
                                            }

                                            unit.setOrder(2, -1, formationDx + actor.posX,
                                                    formationDy + actor.posY);
                                            unit.setOrderPoint(actor.posX, actor.posY);

                                            unit.showTargetLine = true;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 6:
                        {
                            break;
                        }
                        case 7:
                        {
                            break;
                        }
                        case 8:
                        {
                            break;
                        }
                        case 9:
                        {
                            break;
                        }
                        case 10:
                        {
                            // Action 10 has three outcomes. For unit types 11 to 14 it only clears
                            // HUD flag 2 and moves MissionHud to phase 1, and only when that flag
                            // is set. When GameWorld.gameOver is set, it toggles a cast request on
                            // the team 0 unit. In every other case the unit uses its ability
                            // directly.
                            Unit unit = (Unit)GameWorld.findEntityById(targetIndex);
                            if (unit.unitType >= 11
                                    && unit.unitType <= 14)
                            {
                                if ((MissionHud.hudFlags & 0x2) != 0)
                                {
                                    MissionHud.subMode = 0;
                                    MissionHud.hudFlags &= ~2;
                                    MissionHud.setPhase(1, true);
                                }
                            }
                            else if (GameWorld.gameOver)
                            {
                                int target_index = targetIndex & 0xffff;
                                if (target_index >= 0
                                        && target_index < 64)
                                {
                                    Unit targetUnit = (Unit)GameWorld.findEntityById(targetIndex);
                                    if (targetUnit != null
                                            && targetUnit.team == 0)
                                    {
                                        // A second release on a unit that already has a request
                                        // pending withdraws the request instead of making another
                                        // one.
                                        if (targetUnit.castRequested)
                                        {
                                            targetUnit.castRequested = false;
                                        }
                                        else
                                        {
                                            // Column 30 of the unit table gives the spell type,
                                            // and -1 means the unit has none. The request needs a
                                            // zero ability timer and the matching bit in
                                            // allowedMask; for example, spell type 3 tests bit
                                            // value 8.
                                            int spell_type = GameWorld.getUnitValue(targetUnit.unitType, 30);
                                            if (spell_type != -1
                                                    && targetUnit.abilityTimer == 0
                                                    && (GameWorld.allowedMask & (1 << spell_type)) != 0)
                                            {
                                                targetUnit.castRequested = true;
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                unit.useAbility(true);
                            }
                            break;
                        }
                    }
                }
                // These resets run after every release, so a lock or a point destination never
                // carries over into the next press.
                blocked = false;
                holdTicks = 0;
                targetLocked = false;
                selectedIndex = -1;
                targetX = -1;
                targetY = -1;
            }
        }
        // The selected units are counted again after the input is handled. Only present units with
        // health above 0 count. getActionType reads activeCount on later calls, and allows action
        // 10 only when exactly one selected unit is active.
        activeCount = 0;
        visibleSelectedMask = 0;

        for (int i = 0; i < 64; i++)
        {
            Actor actor;
            Unit unit;
            if (GameWorld.entityPresent[i] == 1
                    && (actor = GameWorld.getEntity(i)) != null
                    && (unit = (Unit)actor).health > 0
                    && unit.selected)
            {
                activeCount++;
                // The OR is only ever of 1 or 0, so the mask ends as 1 if any counted unit is
                // visible and 0 otherwise.
                visibleSelectedMask |= unit.visible ? 1 : 0;
                // The flag is only set here and never cleared, so a selectMode that was already
                // true stays true when no unit counts.
                selectMode = true;
            }
        }
    }

    /**
     * Draws the cursor animation for the current action.
     */
    static void animateAction() {
        // The cursor's world position is turned into screen space by subtracting the camera, with
        // the HUD height added vertically. For example, a cursor at (120, 80), a camera at (100,
        // 40) and hudHeight 16 draw at (20, 56).
        int dx = 0 + cursorX - CameraController.camX;
        int dy = GameScreen.hudHeight + cursorY - CameraController.camY;

        int animationId;
        // This call can clear lastTargetIndex as a side effect, like every other getActionType
        // call that does not return from its creature checks.
        int command = getActionType();
        Sprite spr = SpriteTable.entries[41];
        int id = 0;
        // Each action type has a fixed animation in sprite entry 41, except that type 4 uses the
        // actionCode prepared by computeActionCode and types 8 and 9 switch to sprite entry 11.
        // Type 6 depends on MissionHud.target: targets 4 and 5 give animation 6, and any other
        // target gives 18.
        switch (command)
        {
            case 0:
                animationId = 6;
                break;
            case 1:
                animationId = 0;
                break;
            case 2:
                animationId = 4;
                break;
            case 3:
                animationId = 1;
                break;
            case 4:
                animationId = actionCode;
                break;
            case 5:
                animationId = 5;
                break;
            case 6:
                switch (MissionHud.target)
                {
                    case 4:
                    case 5:
                        animationId = 6;
                        break;
                    default:
                        animationId = 18;
                        break;
                }
                break;
            case 8:
                animationId = 2;
                spr = SpriteTable.entries[11];
                break;
            case 9:
                animationId = 3;
                spr = SpriteTable.entries[11];
                break;
            case 7:
                animationId = 18;
                break;
            case 10:
                animationId = 2;
                break;
            default:
                animationId = 6;
                break;
        }
        // A change of animation restarts it at frame 0. Otherwise frameTicks grows by one per call
        // until it reaches the frame's duration, and the frame then advances, wrapping around by
        // the animation length. For example, with a duration of 3 the frame moves on at the third
        // call after the one that reset the count.
        if (animationId != lastAction)
        {
            lastAction = animationId;
            frame = 0;
            frameTicks = 0;
        }
        else
        {
            frameTicks++;
            if (frameTicks
                    >= spr.getFrameDuration(lastAction, frame))
            {
                frame = (frame + 1)
                    % spr.getAnimationLength(lastAction);
                frameTicks = 0;
            }
        }

        if (animationId >= 0)
        {
            spr.drawAnimationFrame(lastAction, frame, dx, dy, 0);

            if (command == 6)
            {
                Sprite markerSprite = SpriteTable.entries[38];
                // The marker sheet depends on playerFaction, and its frame is picked by level modulo 8.
                if (GameWorld.playerFaction == 1)
                {
                    markerSprite = SpriteTable.entries[21];
                }

                // The marker is drawn 22 pixels right of and 20 pixels above the cursor
                // animation's position.
                markerSprite.drawFrame(0 + MissionHud.target % 8, dx + 22, dy - 20, 0);
            }
        }
    }

    /**
     * Targeting cursor movement handling.
     */
    static void moveCursor() {
        // Each axis accelerates by 3 per held tick up to a speed of 26. From rest, a held
        // direction gives -3, -6 and so on, reaching -26 on the ninth tick, where -27 is clamped.
        // Pressing the opposite way first halves the speed, so -26 becomes -13 and then -10. Mask
        // 2052 is checked before 8200, so it wins when both are held.
        if (MainCanvas.isHeld(2052))
        {
            if (dragX > 0)
            {
                dragX /= 2;
            }
            dragX -= 3;
            if (dragX < -26)
            {
                dragX = -26;
            }
        }
        else if (MainCanvas.isHeld(8200))
        {
            if (dragX < 0)
            {
                dragX /= 2;
            }
            dragX += 3;
            if (dragX > 26)
            {
                dragX = 26;
            }
        }
        else
        {
            // With no direction held, the speed halves each tick, and integer division truncates
            // toward zero, so -26 drops to -13, -6, -3, -1 and then 0.
            dragX /= 2;
        }
        if (MainCanvas.isHeld(513))
        {
            if (dragY > 0)
            {
                dragY /= 2;
            }
            dragY -= 3;
            if (dragY < -26)
            {
                dragY = -26;
            }
        }
        else if (MainCanvas.isHeld(32770))
        {
            if (dragY < 0)
            {
                dragY /= 2;
            }
            dragY += 3;
            if (dragY > 26)
            {
                dragY = 26;
            }
        }
        else
        {
            dragY /= 2;
        }
        // Each bound is only applied while the cursor moves toward it. x is kept between 0 and
        // MapView.pixelWidth. y is kept at most MapView.pixelHeight and at least camY plus
        // bottomBarY.
        if (dragX > 0)
        {
            cursorX += dragX;
            if (cursorX > MapView.pixelWidth)
            {
                cursorX = MapView.pixelWidth;
            }

        }
        else if (dragX < 0)
        {
            cursorX += dragX;
            if (cursorX < 0)
            {
                cursorX = 0;
            }
        }
        if (dragY > 0)
        {
            cursorY += dragY;
            if (cursorY > MapView.pixelHeight)
            {
                cursorY = MapView.pixelHeight;
            }

        }
        else if (dragY < 0)
        {
            cursorY += dragY;
            if (cursorY < CameraController.camY + GameScreen.bottomBarY)
            {
                cursorY = CameraController.camY + GameScreen.bottomBarY;
            }
        }
    }

    /**
     * Find the nearest entity id to the cursor for targetting.
     *
     */
    static void findTarget() {
        // During a lock the reach box stays where it was when the lock began, so the target search
        // keeps looking at the locked spot.
        if (!targetLocked)
        {
            reachArea = Util.setRect(reachArea, cursorX - 4,
                    cursorY - 4, 8, 8);
        }
        // Targets are searched in tiers, and each tier runs only if the ones before it found
        // nothing: units, then kind 7 actors, then creatures, then kind 13 objects. Within a tier
        // the smallest Manhattan distance to the cursor wins. d_min of -1 means no candidate yet,
        // and a strict comparison keeps the earlier slot on a tie.
        int d_min = -1;
        targetIndex = -1;
        boolean check_units = true;
        // When the cursor is visible, GameWorld.isBlocked at the cursor decides whether the first
        // three tiers run at all. When it is hidden, they always run.
        if (GameScreen.cursorVisible)
        {
            check_units = GameWorld.isBlocked(cursorX, cursorY);
        }
        if (check_units)
        {
            for (int i = 0; i < 64; i++)
            {
                Unit unit;
                // A unit qualifies when it passes isTargetable with !selectMode, touches the reach
                // box and has visibleToPlayer set. !selectMode is the same flag the creature tier
                // uses to accept only side 0 creatures.
                if (GameWorld.entityPresent[i] == 1
                        && (unit = (Unit)GameWorld.entities[i]).isTargetable(
                                !selectMode)
                        && Util.rectsIntersect(unit.pixelBounds, reachArea)
                        && unit.visibleToPlayer)
                {
                    int dist = Math.abs(unit.posX - cursorX)
                        + Math.abs(unit.posY - cursorY);
                    if (d_min < 0
                            || d_min > dist)
                    {
                        d_min = dist;
                        targetIndex = unit.getId();
                    }
                }
                // Whenever a unit is the current nearest candidate, its damaged flag is set.
                if (targetIndex >= 0)
                {
                    ((Unit)GameWorld.findEntityById(targetIndex)).damaged = true;
                }
            }
            // This tier is reached only when no unit was found, so d_min is still -1 and the
            // nearest kind 7 actor is chosen from scratch. Actors with flag 0x400 or 0x10 are
            // skipped.
            if (targetIndex < 0)
            {
                for (int i = 160; i < 446; i++)
                {
                    if (GameWorld.entityPresent[i] == 1)
                    {
                        Actor actor = GameWorld.entities[i];
                        if ((actor.flags & 0x400) != 0
                                || (actor.flags & 0x10) != 0)
                        {
                            continue;
                        }
                        if (actor.kind == 7)
                        {
                            int[] box = actor.computeBounds(true);
                            if (Util.rectsIntersect(box, reachArea))
                            {
                                int dist = Math.abs(actor.posX
                                        - cursorX) + Math.abs(actor.posY - cursorY);
                                if (d_min < 0
                                        || d_min > dist)
                                {
                                    d_min = dist;
                                    targetIndex = actor.getId();
                                }
                            }
                        }
                    }
                    Actor actor;
                    if (targetIndex >= 0
                            && (actor = GameWorld.findEntityById(targetIndex))
                                != null
                            && actor.kind == 13)
                    {
                        (actor).slots[4] = 1;
                    }
                }
                // Creatures are searched only when neither units nor kind 7 actors gave a target.
                if (targetIndex < 0)
                {
                    for (int i = 64; i < 160; i++)
                    {
                        if (GameWorld.entityPresent[i] == 1)
                        {
                            Creature creature = (Creature)GameWorld.entities[i];
                            boolean friendlyOnly = !selectMode;
                            boolean targetable;
                            // Creatures with no health or with flag 0x10 never qualify. With no
                            // selection only side 0 creatures do. With a selection, side 1
                            // creatures with flag 0x8000 and any creature with flag 0x400 are left
                            // out.
                            if (creature.health <= 0)
                            {
                                targetable = false;
                            }
                            else if ((creature.flags & 0x10) != 0)
                            {
                                targetable = false;
                            }
                            else if (friendlyOnly)
                            {
                                targetable = creature.side == 0;
                            }
                            else if (creature.side == 1
                                    && (creature.flags & 0x8000) != 0)
                            {
                                targetable = false;
                            }
                            else if ((creature.flags & 0x400) != 0)
                            {
                                targetable = false;
                            }
                            else
                            {
                                targetable = true;
                            }
                            if (targetable
                                    && Util.rectsIntersect(creature.bounds, reachArea)
                                    && creature.alive)
                            {
                                int dist = Math.abs(creature.posX
                                        - cursorX) + Math.abs(creature.posY
                                        - cursorY);
                                if (d_min < 0
                                        || d_min > dist)
                                {
                                    d_min = dist;
                                    targetIndex = creature.getId();
                                }
                            }
                        }
                    }
                    // The chosen creature gets needsRedraw set.
                    if (targetIndex >= 0)
                    {
                        ((Creature)GameWorld.findEntityById(targetIndex)).needsRedraw =
                            true;
                    }
                }
            }
        }
        // Kind 13 objects are also searched when the unit pass was skipped, and setting slots[4]
        // to 1 marks the object that was found.
        if (targetIndex < 0)
        {
            // This final tier also runs when the visible cursor is not blocked, because then the
            // earlier tiers were skipped and targetIndex is still -1. d_min is still -1 here too,
            // since it only changes when a target is set.
            for (int i = 160; i < 446; i++)
            {
                if (GameWorld.entityPresent[i] == 1)
                {
                    Actor actor = GameWorld.entities[i];
                    if ((actor.flags & 0x400) != 0
                            || (actor.flags & 0x10) != 0)
                    {
                        continue;
                    }
                    if (actor.kind == 13)
                    {
                        int[] box = actor.computeBounds(true);
                        if (Util.rectsIntersect(box, reachArea))
                        {
                            int dist = Math.abs(actor.posX
                                    - cursorX) + Math.abs(actor.posY - cursorY);
                            if (d_min < 0
                                    || d_min > dist)
                            {
                                d_min = dist;
                                targetIndex = actor.getId();
                            }
                        }
                    }
                }
                Actor actor;
                if (targetIndex >= 0
                        && (actor = GameWorld.findEntityById(targetIndex))
                            != null
                        && actor.kind == 13)
                {
                    (actor).slots[4] = 1;
                }
            }
        }
    }

    /**
     * Commit the selected target to the selected group of units.
     */
    static void commitTarget() {
        // The group is stored under GameWorld.selectedSlot, which the unlocked case 1 in update
        // sets to 0.
        GameWorld.setGroupForSelected(GameWorld.selectedSlot);
    }

    /**
     * Refresh the select mode flag after an action.
     */
    static void refreshSelectMode() {
        // selectMode takes the result of selecting the stored group. The sprite is spawned at the
        // cursor only for a slot other than 0 and -1 whose group head still resolves to an entity.
        selectMode = GameWorld.selectGroup(GameWorld.selectedSlot);
        if (GameWorld.selectedSlot != 0
                && GameWorld.selectedSlot != -1
                && GameWorld.findEntityById(GameWorld.getGroupHead(GameWorld.selectedSlot))
                    != null)
        {
            GameWorld.spawnSprite(cursorX, cursorY);
        }
    }

    /**
     * Chooses the animation for action type 4 by comparing the damage
     * table entries of the selected units against the target.
     */
    static void computeActionCode() {
        // Any action type other than 4 returns at once, and so does a target that does not
        // resolve. In both cases actionCode keeps its previous value.
        if (getActionType() != 4)
        {
            return;
        }
        Actor actor;
        if ((actor = GameWorld.findEntityById(targetIndex))
                != null)
        {
            byte actions = 0;
            int targetDefense;
            int targetTactic;
            // Units use their unit table defence entry and attack damage byte; creatures use a fixed
            // defence column of 4 and their weapon's damage type; any other kind gets code 3.
            if (actor.kind == 5)
            {
                Unit unit = (Unit)actor;
                targetDefense = GameWorld.getUnitValue(unit.unitType,
                        7);
                targetTactic = GameWorld.getWeaponValue(unit.weaponType, 1);
            }
            else
            {
                if (actor.kind != 6)
                {
                    actionCode = 3;
                    return;
                }

                Creature targetCreature = (Creature)actor;
                targetDefense = 4;
                targetTactic = GameWorld.getWeaponValue(targetCreature.weaponType, 1);
            }
            // For each selected unit, damageTable is read in two directions: the unit's weapon
            // against the target's defence, and the target's weapon against the unit's defence.
            // Each result is compared with 64. The unit's defence is read directly from unitTable
            // at column 7 of a 34-entry row.
            int notPhysical = 0;
            int notSpecial = 0;
            int total = 0;
            int good_defense = 0;
            int good_tactic = 0;
            for (int i = 0; i < 64; i++)
            {
                Unit unit;
                if (GameWorld.entityPresent[i] == 1
                        && (unit = (Unit)GameWorld.entities[i]).selected)
                {
                    total++;
                    short defense = GameWorld.unitTable[unit
                        .unitType * 34 + 7];
                    int tactic = GameWorld.getWeaponValue(
                            unit.weaponType, 1);
                    if (Unit.damageTable[tactic][targetDefense] > 64)
                    {
                        notPhysical++;
                    }
                    if (Unit.damageTable[targetTactic][defense] < 64)
                    {
                        notSpecial++;
                    }
                    if (Unit.damageTable[tactic][targetDefense] < 64)
                    {
                        good_defense++;
                    }
                    if (Unit.damageTable[targetTactic][defense] > 64)
                    {
                        good_tactic++;
                    }
                }
            }
            // "Enough" means 2 units, or 1 when exactly one unit is selected. Bit 1 is set when
            // enough units deal more than 64. Bit 2 is set when every unit takes less than 64. Bit
            // 4 is set when every unit deals less than 64. Bit 8 is set when enough units take
            // more than 64.
            int majorityNeeded = 2;
            if (total == 1)
            {
                majorityNeeded = 1;
            }
            if (notPhysical >= majorityNeeded)
            {
                actions = 1;
            }
            // With no unit selected, total is 0, so both equality tests pass and the actions
            // become 6, which gives code 15.
            if (notSpecial == total)
            {
                actions |= 2;
            }
            if (good_defense == total)
            {
                actions |= 4;
            }
            if (good_tactic >= majorityNeeded)
            {
                actions |= 8;
            }
            // Only the listed bit combinations get their own code; any other mix, such as 5 or 7,
            // gets 17. For example, with three units, two of them dealing 80 and one dealing 50,
            // and all three taking 40, the actions are 1 plus 2, which is 3, and the code is 11.
            switch (actions)
            {
                case 1:
                    actionCode = 10;
                    break;
                case 2:
                    actionCode = 9;
                    break;
                case 3:
                    actionCode = 11;
                    break;
                case 4:
                    actionCode = 13;
                    break;
                case 6:
                    actionCode = 15;
                    break;
                case 8:
                    actionCode = 12;
                    break;
                case 9:
                    actionCode = 16;
                    break;
                case 12:
                    actionCode = 14;
                    break;
                default:
                    actionCode = 17;
                    break;
            }
        }
    }

    /**
     * Get the code for the action to perform with the fire button
     * at the current cursor position.
     *
     * @return the action code
     */
    static int getActionType() {
        // This method is called several times per tick by update, animateAction and
        // computeActionCode. A call that passes the creature checks without returning clears
        // lastTargetIndex, so moving off a creature cancels the second-press state that leads to
        // action 8.
        if (targetLocked)
        {
            return 1;
        }
        Actor actor;
        if ((actor = GameWorld.findEntityById(targetIndex))
                != null
                && actor.kind == 6)
        {
            Creature creature = (Creature)actor;
            // A side 0 creature whose subState is not 20, 21 or 22 gives 1, or 8 on a repeat press
            // unless its type is 7. In subStates 20 to 22 it gives 2. Any other creature falls
            // through to the general rules.
            if (creature.side == 0
                    && creature.subState != 20
                    && creature.subState != 22
                    && creature.subState != 21)
            {
                if (lastTargetIndex == targetIndex
                        && creature.type != 7)
                {
                    return 8;
                }
                return 1;
            }
            if (creature.side == 0
                    && (creature.subState == 20
                        || creature.subState == 22
                        || creature.subState == 21))
            {
                return 2;
            }
        }
        lastTargetIndex = -1;
        // MissionHud mode 2 with subMode 3 or 4 overrides the normal rules. Any other subMode
        // falls through to them.
        if (MissionHud.mode == 2)
        {
            if (MissionHud.subMode == 3)
            {
                if (MissionHud.target == 14)
                {
                    for (int i = 160; i < 446; i++)
                    {
                        if (GameWorld.entityPresent[i] == 1
                                && GameWorld.entities[i].kind == 13
                                && GameWorld.entities[i].slots[1] == 0
                                && (GameWorld.entities[i].slots[0] == 0
                                    || GameWorld.entities[i].slots[0] == 3))
                        {
                            int dx = cursorX - GameWorld.entities[i].posX;
                            int dy = cursorY - GameWorld.entities[i].posY;
                            // Level 14 only allows action 6 within the ability table range of an open
                            // kind 13 object.
                            if (
                                Util.approxDistance(dx, dy)
                                <= GameWorld.getAbilityValue(14,
                                    8))
                            {
                                return 6;
                            }
                        }
                    }
                    return 2;
                }
                // The cell under the cursor decides first for targets 11 and 9: a cell value above
                // 4 gives 2.
                if (MapView.cellAtPixel(cursorX, cursorY) > 4
                        && (MissionHud.target == 11
                            || MissionHud.target == 9))
                {
                    return 2;
                }
                if (MissionHud.target == 13)
                {
                    Actor hoveredActor;
                    if ((hoveredActor = GameWorld.findEntityById(targetIndex))
                            != null
                            && hoveredActor.kind == 5
                            && ((Unit)hoveredActor).team == 1)
                    {
                        return 6;
                    }
                    return 2;
                }
                // The two nested ifs return 2 only when the cursor is visible and its spot is not
                // blocked. A hidden cursor always goes on to the next rule.
                if (GameScreen.cursorVisible)
                if (!GameWorld.isBlocked(cursorX, cursorY))
                {
                    return 2;
                }
                return 6;
            }
            else if (MissionHud.subMode == 4)
            {
                if (GameScreen.cursorVisible)
                if (!GameWorld.isBlocked(cursorX, cursorY))
                {
                    return 2;
                }
                // In subMode 4 a blocked or hidden cursor still gives 2 on a cell above 4, and
                // gives 7 otherwise.
                if (MapView.cellAtPixel(cursorX, cursorY) > 4)
                {
                    return 2;
                }
                return 7;
            }
        }
        // With nothing selected the results are as follows: an unblocked visible cursor gives 2,
        // any target gives 1, and empty ground gives 0.
        if (!selectMode)
        {
            if (GameScreen.cursorVisible)
            if (!GameWorld.isBlocked(cursorX, cursorY))
            {
                return 2;
            }
            if (targetIndex >= 0)
            {
                return 1;
            }
            return 0;
        }
        else
        {
            if (GameScreen.cursorVisible)
            if (!GameWorld.isBlocked(cursorX, cursorY))
            {
                // A recurring rule here maps the cell under the cursor to an action: a value above
                // 4 gives 2, and any other value gives 3. For example, a cell value of 5 gives 2.
                if (MapView.cellAtPixel(cursorX, cursorY) > 4)
                {
                    return 2;
                }
                return 3;
            }
            Actor targetActor;
            if ((targetActor = GameWorld.findEntityById(targetIndex)) == null)
            {
                if (MapView.cellAtPixel(cursorX, cursorY) > 4)
                {
                    return 2;
                }
                return 3;
            }
            switch (targetActor.kind)
            {
                case 5:
                    Unit unit;
                    if ((unit = (Unit)targetActor).team == 0)
                    {
                        int type = GameWorld.getUnitValue(unit.unitType,
                                30);
                        // Action 10 needs the target to be the only active selected unit, with a
                        // zero ability timer and an allowed spell type. Spell type 0 also needs
                        // HUD flag 2, and otherwise gives 1.
                        if (unit.selected
                                && unit.abilityTimer == 0
                                && activeCount == 1
                                && type != -1
                                && (GameWorld.allowedMask & (1 << type)) != 0)
                        {
                            if (type != 0
                                    || (MissionHud.hudFlags & 0x2) != 0)
                            {
                                return 10;
                            }
                            return 1;
                        }
                        return 1;
                    }
                    else if (unit.team != 2
                            && unit.team != 3)
                    {
                        return 4;
                    }
                    if (MapView.cellAtPixel(cursorX, cursorY) > 4)
                    {
                        return 2;
                    }
                    return 3;
                case 6:
                    Creature targetCreature;
                    // Side 0 gives 1, side 2 gives 3, and any other side gives 4.
                    if ((targetCreature = (Creature)targetActor).side == 0)
                    {
                        return 1;
                    }
                    if (targetCreature.side == 2)
                    {
                        return 3;
                    }
                    return 4;
                case 7:
                    return 4;
                case 13:
                    // slots[0] of 0 or 3 gives 5, matching the only values that case 5 in update
                    // acts on. Otherwise, an object owned by 1 with slots[3] above 0 gives 4.
                    if (targetActor.slots[0] == 0
                            || targetActor.slots[0] == 3)
                    {
                        return 5;
                    }
                    short buildingOwner = targetActor.slots[1];
                    short buildingHealth = targetActor.slots[3];
                    // A kind 13 object with nothing left returns 2 whatever slots[1] holds.
                    if (buildingHealth <= 0)
                    {
                        return 2;
                    }
                    else if (buildingOwner == 1)
                    {
                        return 4;
                    }
                    else if (buildingOwner == 0)
                    {
                        return 2;
                    }
                    return 2;
                default:
                    // Kinds not listed here fall back to the same cell rule as empty ground.
                    if (MapView.cellAtPixel(cursorX, cursorY) > 4)
                    {
                        return 2;
                    }
                    return 3;
            }
        }
    }
}
