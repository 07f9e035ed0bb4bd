/*
 * Runs up to eight tutorial tasks, each stored as one int row of tasks. The add methods claim a
 * row through findFreeSlot, write its type, owner and parameters, and some of them spawn a marker
 * entity or restart MissionHud. Each updateTasks call advances every active row, queues its
 * messages through DialogScreen and frees the row once its condition holds. Each drawTasks call
 * paints the hints for the same rows, and the four small helpers draw the queue boxes. initSlots
 * must run before anything else, because every method indexes tasks, and rows are shared between
 * update and draw: draw case 0 clears a flag that update case 0 waits on, and update case 12 sets
 * GameWorld.gameOver, which update case 11 waits on.
 */
package unnamed;

/**
 * Tutorial task slots: each slot waits for a condition in the game, shows its
 * messages and on-screen hints, and frees itself once the condition is met.
 */
public final class TutorialManager implements UiLayout {

    // 8 task slots of 25 ints each:
    // [0]=active flag, [1]=task type, [2]=owner id, [5]=timer, [17]=stage;
    // the other entries depend on the task type
    static int[][] tasks;

    // reusable text buffer for drawing tutorial labels
    private static TextBuffer blankText = new TextBuffer("");

    /**
     * Allocates the eight 25-int rows. Every other method indexes tasks directly, so this must run
     * before any of them. New int arrays already hold zeros, so the two writes only restate the
     * free, ownerless state that findFreeSlot and cancelTask test.
     */
    static void initSlots() {
        tasks = new int[8][];
        for (int taskSlot = 0; taskSlot < 8; taskSlot++) {
            tasks[taskSlot] = new int[25];
            tasks[taskSlot][0] = 0;
            tasks[taskSlot][2] = 0;
        }
    }

    /**
     * Frees every slot for reuse without reallocating, so initSlots must have run first. Only the
     * active flag and the owner are cleared. A task added later to a slot therefore sees the
     * previous occupant's values in every entry its add method does not write, including the timer
     * [5] and the stage [17].
     */
    static void resetSlots() {
        for (int taskSlot = 0; taskSlot < 8; taskSlot++) {
            tasks[taskSlot][0] = 0;
            tasks[taskSlot][2] = 0;
        }
    }

    // ── updateTasks ────────────────────────────────
    // case 0: counts frames while [7]==0, ends once the count exceeds [6]
    // case 1: ends when a player unit comes near the point ([3],[4])
    // case 2: ends on the attack action or when the followed entity is gone or dead
    // case 3: ends when more units of type [6] exist than when the task was added
    // case 4: blinks and ends when the selected slot equals [8]
    // case 5: ends when queue progress for type [6] has started
    // case 6: ends when a player unit of type [6] is selected
    // case 7: ends when target [6] is chosen in sub mode 3 or 4
    // case 9: ends when grid cell ([4],[3]) is greater than -2
    // case 10: ends when the focus column equals [3]
    // case 11: staged message sequence
    // case 12: two-message sequence waiting on the paused flag
    // case 13: staged camera / selection sequence
    static void updateTasks() {
        int currentSlot;
        // Slots with active flag 0 are skipped, so a task ends simply by writing 0 to [0]. Slots
        // are handled in index order, and one call advances each active slot at most one step.
        for (int taskSlot = 0; taskSlot < 8; taskSlot++) {
            if (tasks[taskSlot][0] == 1) {
                // The type picks a case below. A type with no case here, such as 8, leaves the
                // slot active but changes nothing in it.
                int slotTaskType = tasks[taskSlot][1];
                currentSlot = 0;
                switch (slotTaskType) {

                    // case 0: timed task
                    case 0: {
                        // The hold flag [7] is set to 1 by addMoveTask and cleared by drawTasks
                        // case 0 when one of its four inputs is held. Until that happens the
                        // counter [5] does not advance, so the countdown starts only after the
                        // player has pressed one of those inputs.
                        currentSlot = taskSlot;
                        if (tasks[currentSlot][7] == 0) {
                            tasks[currentSlot][5]++;
                        }
                        // The task ends once the count passes the duration [6]. For example, with
                        // a duration of 30 it ends on the 31st counted update, and with 0 it ends
                        // on the first. Ending the task lifts the SelectionController suspension
                        // that addMoveTask turned on.
                        if (tasks[currentSlot][5] > tasks[currentSlot][6]) {
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                            SelectionController.suspended = false;
                        }
                        break;
                    }

                    // case 1: wait for a player unit to reach the marked point
                    case 1: {
                        currentSlot = taskSlot;
                        // This blink timer runs 1, 2, 3, 0 and then repeats. drawTasks shows its
                        // alternate frame only when [5] is above 2, which is one update in four,
                        // and draws the queue boxes whenever it is above 0.
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 4) {
                            tasks[currentSlot][5] = 0;
                        }
                        // The first message [9] is shown at most once. It is reset to -1 even when
                        // loadState is not 0, so a message that falls during loading is dropped
                        // rather than retried. Every enqueue call in this class passes the same
                        // arguments after the message id.
                        if (tasks[currentSlot][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        int unitEntitySlot;
                        // Only entity slots 0 to 63 are scanned here. The cast to Unit relies on
                        // those slots holding Unit objects whenever entityPresent is 1, and units
                        // on any team other than 0 are skipped.
                        for (unitEntitySlot = 0; unitEntitySlot < 64; unitEntitySlot++) {
                            if (GameWorld.entityPresent[unitEntitySlot] != 1) {
                                continue;
                            }
                            Unit checkedUnit = (Unit) GameWorld.entities[unitEntitySlot];
                            if (checkedUnit.team != 0) {
                                continue;
                            }
                            int pointOffsetX = tasks[currentSlot][3] - checkedUnit.posX;
                            int pointOffsetY = tasks[currentSlot][4] - checkedUnit.posY;
                            // Closeness is measured as Manhattan distance below 60. With the point
                            // at (200,150), a unit at (240,170) gives 40+20=60 and the task keeps
                            // waiting, while a unit at (235,170) gives 55 and ends it.
                            if (Math.abs(pointOffsetX) + Math.abs(pointOffsetY) < 60) {
                                tasks[currentSlot][0] = 0;
                                tasks[currentSlot][2] = 0;
                                // [7] is -1 when addReachPointTask could not allocate a marker,
                                // and in that case nothing is removed. The break stops the scan
                                // once the first unit is close enough, so the marker is removed
                                // only once.
                                if (tasks[currentSlot][7] != -1) {
                                    Actor markerActor = GameWorld.findEntityById(tasks[currentSlot][7]);
                                    GameWorld.removeEntity(markerActor);
                                }
                                break;
                            }
                        }
                        break;
                    }

                    // case 2: marker follows the target entity until the attack action or the target is gone
                    case 2: {
                        currentSlot = taskSlot;
                        if (tasks[currentSlot][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 4) {
                            tasks[currentSlot][5] = 0;
                        }
                        int followDone = 0;
                        // The task ends when the action type is 4, input code 4112 is released and
                        // selection is not blocked, whether or not a target is being followed.
                        // drawTasks case 2 shows its cursor arrow only under the same action type.
                        if (SelectionController.getActionType() == 4 && MainCanvas.isReleased(4112) && !SelectionController.blocked) {
                            followDone = 1;
                        }
                        // [18] holds the entity id that addFollowTask stored. At 0 or below there
                        // is no target, so only the action check can end the task, and the marker
                        // stays where it was created.
                        if (tasks[currentSlot][18] > 0) {
                            Actor followedActor;
                            if ((followedActor = GameWorld.findEntityById(tasks[currentSlot][18])) == null) {
                                followDone = 1;
                            } else {
                                // This looks up the marker each frame. A task that got no
                                // marker (id -1) follows its target without one.
                                Actor markerActor = GameWorld.findEntityById(tasks[currentSlot][7]);
                                if (markerActor != null) {
                                    // The marker is kept 16 pixels above the target on every
                                    // update, the same offset addFollowTask used when creating it.
                                    // [3] and [4] are not updated here, so they keep the target's
                                    // starting position.
                                    markerActor.posX = followedActor.posX;
                                    markerActor.posY = followedActor.posY - 16;
                                }
                                // Kind 5 is cast to Unit and kind 6 to Creature. Any other kind
                                // cannot end the task through health. A unit ends the task at
                                // health 0 or below, while a creature ends it only below 0.
                                switch (followedActor.kind) {
                                    case 5: {
                                        Unit followedUnit = (Unit) followedActor;
                                        if (followedUnit.health <= 0) { followDone = 1; }
                                        break;
                                    }
                                    case 6: {
                                        Creature followedCreature = (Creature) followedActor;
                                        if (followedCreature.health < 0) { followDone = 1; }
                                        break;
                                    }
                                }
                            }
                        }
                        if (followDone != 0) {
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                            // This is the same marker cleanup that cancelTask runs for types 1 and
                            // 2. A missing marker id of -1 skips it.
                            if (tasks[currentSlot][7] != -1) {
                                Actor markerActor = GameWorld.findEntityById(tasks[currentSlot][7]);
                                GameWorld.removeEntity(markerActor);
                            }
                        }
                        break;
                    }

                    // case 3: waiting until more creatures of the type exist
                    case 3: {
                        currentSlot = taskSlot;
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 4) {
                            tasks[currentSlot][5] = 0;
                        }
                        if (tasks[currentSlot][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        // The second message [10] is queued once, when MissionHud is in mode 2 and
                        // sub mode 2 and its subTarget equals the type [6]. It is independent of
                        // whether the task has ended yet.
                        if (tasks[currentSlot][10] >= 0
                                && MissionHud.mode == 2 && MissionHud.subMode == 2
                                && MissionHud.subTarget == tasks[currentSlot][6]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][10] = -1;
                        }
                        int creatureCount = 0;
                        // Slots 64 to 159 are cast to Creature, so they must hold Creature objects
                        // whenever they are present. Only creatures on side 0 with the task's type
                        // are counted.
                        for (int creatureSlot = 64; creatureSlot < 160; creatureSlot++) {
                            if (GameWorld.entityPresent[creatureSlot] != 1) {
                                continue;
                            }
                            Creature countedCreature = (Creature) GameWorld.entities[creatureSlot];
                            if (countedCreature.type == tasks[currentSlot][6] && countedCreature.side == 0) {
                                creatureCount++;
                            }
                        }
                        // [7] is the count recorded by addCountTask when the task was added. For
                        // example, with two matching creatures at that time, [7] is 2 and the task
                        // ends once a third exists. Losses made after that point must be made up
                        // before the count can pass the baseline.
                        if (creatureCount > tasks[currentSlot][7]) {
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                        }
                        break;
                    }

                    // case 4: blink until the given slot is selected
                    case 4: {
                        currentSlot = taskSlot;
                        // This timer wraps at 2 instead of 4, so [5] runs 1, 0, 1, 0 and
                        // MissionHud.blinkOn flips on every second update.
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 2) {
                            tasks[currentSlot][5] = 0;
                            MissionHud.blinkOn = !MissionHud.blinkOn;
                        }
                        if (tasks[currentSlot][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        // The slot in [8] comes from addSelectGroupTask. Ending the task forces
                        // blinkOn to true, whichever phase the blinking stopped in.
                        if (GameWorld.selectedSlot == tasks[currentSlot][8]) {
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                            MissionHud.blinkOn = true;
                        }
                        break;
                    }

                    // case 5: wait until queue progress for the type has started
                    case 5: {
                        currentSlot = taskSlot;
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 4) {
                            tasks[currentSlot][5] = 0;
                        }
                        if (tasks[currentSlot][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        // The second message needs mode 2, sub mode 1 and the current entry of
                        // queue 0 equal to the type [6]. addHighlightTask sets activeQueue to 0 so
                        // that this queue is the one in use.
                        if (tasks[currentSlot][10] >= 0
                                && MissionHud.mode == 2 && MissionHud.subMode == 1
                                && MissionHud.queues[0][MissionHud.queueIndices[0]] == tasks[currentSlot][6]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][10] = -1;
                        }
                        // The task ends when queueProgress for queue 0 at index [6] is anything
                        // other than -1. The type must therefore be a valid index into that row.
                        if (GameWorld.queueProgress[0][tasks[currentSlot][6]] != -1) {
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                        }
                        break;
                    }

                    // case 6: waiting for player to select any unit of type
                    case 6: {
                        currentSlot = taskSlot;
                        if (tasks[currentSlot][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 4) {
                            tasks[currentSlot][5] = 0;
                        }
                        // Only team 0 units of type [6] that are currently selected are counted.
                        // One such unit is enough to end the task. drawTasks case 6 marks the
                        // unselected ones meanwhile.
                        int selectedOfType = 0;
                        for (int unitEntitySlot = 0; unitEntitySlot < 64; unitEntitySlot++) {
                            if (GameWorld.entityPresent[unitEntitySlot] != 1) {
                                continue;
                            }
                            Unit checkedUnit = (Unit) GameWorld.entities[unitEntitySlot];
                            if (checkedUnit.unitType == tasks[currentSlot][6] && checkedUnit.team == 0 && checkedUnit.selected) {
                                selectedOfType++;
                            }
                        }
                        if (selectedOfType > 0) {
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                        }
                        break;
                    }

                    // case 7: wait for the target to be chosen in sub mode 3 or 4
                    case 7: {
                        currentSlot = taskSlot;
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 4) {
                            tasks[currentSlot][5] = 0;
                        }
                        if (tasks[currentSlot][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        // There are two ways to finish: sub mode 3 while [10] is still set, or sub
                        // mode 4 while [8] is still set, each with the target equal to [6]. Each
                        // way queues its own message. If a caller passes a negative id for one of
                        // them, that sub mode cannot end the task.
                        if (tasks[currentSlot][10] >= 0
                                && MissionHud.mode == 2 && MissionHud.subMode == 3
                                && MissionHud.target == tasks[currentSlot][6]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][10] = -1;
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                        }
                        if (tasks[currentSlot][8] >= 0
                                && MissionHud.mode == 2 && MissionHud.subMode == 4
                                && MissionHud.target == tasks[currentSlot][6]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][8], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][8] = -1;
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                        }
                        break;
                    }

                    // case 9: waiting for the grid cell at (row, col) to change
                    case 9: {
                        currentSlot = taskSlot;
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 4) {
                            tasks[currentSlot][5] = 0;
                        }
                        // [8] is the start message and is queued on the first update. [9] follows
                        // in HUD mode 7 and [10] in mode 8, each only while the HUD row (rowBase +
                        // rowOffset) equals [4] and colIndex equals [3].
                        if (tasks[currentSlot][8] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][8], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][8] = -1;
                        }
                        if (tasks[currentSlot][9] >= 0
                                && MissionHud.mode == 7
                                && MissionHud.rowBase + MissionHud.rowOffset == tasks[currentSlot][4]
                                && MissionHud.colIndex == tasks[currentSlot][3]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        if (tasks[currentSlot][10] >= 0
                                && MissionHud.mode == 8
                                && MissionHud.rowBase + MissionHud.rowOffset == tasks[currentSlot][4]
                                && MissionHud.colIndex == tasks[currentSlot][3]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][10] = -1;
                        }
                        // [4] is used as the row and [3] as the column. The task waits while the
                        // cell holds -2 or less, and any value of -1 or higher ends it.
                        if (TechSlots.slotState[tasks[currentSlot][4]][tasks[currentSlot][3]] > -2) {
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                        }
                        break;
                    }

                    // case 10: MissionHud.focusCol check for grid column alignment
                    case 10: {
                        currentSlot = taskSlot;
                        tasks[currentSlot][5]++;
                        if (tasks[currentSlot][5] >= 4) {
                            tasks[currentSlot][5] = 0;
                        }
                        if (tasks[currentSlot][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[currentSlot][9] = -1;
                        }
                        // addFocusTask writes -1 into [9], so tasks it creates queue no message
                        // above. Only focusCol reaching the column [3] ends this type.
                        if (MissionHud.focusCol == tasks[currentSlot][3]) {
                            tasks[currentSlot][0] = 0;
                            tasks[currentSlot][2] = 0;
                        }
                        break;
                    }

                    // case 11: staged message sequence
                    case 11: {
                        currentSlot = taskSlot;
                        int messageStage = tasks[currentSlot][17];
                        // The entity whose id is in [7] is updated from here on every call, before
                        // the stage logic, when findEntityById finds it.
                        Actor attachedActor = GameWorld.findEntityById(tasks[currentSlot][7]);
                        if (attachedActor != null) {
                            attachedActor.update();
                        }
                        switch (messageStage) {
                            case 0: {
                                // Stage 0 only clears message 0 and moves on once gameOver is
                                // false; it does not queue that message. Stages 1 and 2 then wait
                                // for gameOver, which updateTasks case 12 sets when an intro task
                                // ends. Each of them queues one fixed text id (144, then 145) and
                                // resets the timer.
                                if (!GameWorld.gameOver && tasks[currentSlot][9] >= 0) {
                                    tasks[currentSlot][9] = -1;
                                    tasks[currentSlot][17] = 1;
                                }
                                break;
                            }
                            case 1: {
                                if (GameWorld.gameOver && GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(144, 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tasks[currentSlot][5] = 0;
                                    tasks[currentSlot][17] = 2;
                                }
                                break;
                            }
                            // Stage 2 jumps straight to 12. No stage between them has a case here,
                            // and drawTasks case 11 hides its blinking label once the stage is 7
                            // or more.
                            case 2: {
                                if (GameWorld.gameOver && GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(145, 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tasks[currentSlot][5] = 0;
                                    tasks[currentSlot][17] = 12;
                                }
                                break;
                            }
                            // Stage 12 waits for DialogScreen.inputReady and then frees the slot.
                            // It turns off canBuild and canSelect, which addMessageTask turned on.
                            // The owner is already 0, so it is not cleared again.
                            case 12: {
                                if (!DialogScreen.inputReady) {
                                    break;
                                }
                                tasks[currentSlot][0] = 0;
                                GameWorld.canBuild = false;
                                GameWorld.canSelect = false;
                                break;
                            }
                        }
                        break;
                    }

                    // case 12: show the first message, wait for the paused flag, show the second message
                    case 12: {
                        currentSlot = taskSlot;
                        switch (tasks[currentSlot][17]) {
                            case 0: {
                                // Unlike most cases, this stage queues [9] without testing its
                                // sign. During loading it does not advance, so the first message
                                // is retried on the next update rather than dropped.
                                if (GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tasks[currentSlot][17] = 1;
                                }
                                break;
                            }
                            case 1: {
                                new StringBuffer().append(" Level._b5IsPressed = ").append(GameWorld.paused).toString();
                                // addIntroTask cleared paused when the task was added, so this
                                // stage waits until something sets it again after that.
                                if (GameWorld.paused) {
                                    tasks[currentSlot][17] = 2;
                                }
                                break;
                            }
                            case 2: {
                                if (GameWorld.loadState == 0) {
                                    // The second message is likewise retried until loadState is 0.
                                    // Queuing it frees the slot in the same step.
                                    DialogScreen.enqueue(tasks[currentSlot][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tasks[currentSlot][17] = 1;
                                    tasks[currentSlot][0] = 0;
                                    // gameOver is set as the task ends. addIntroTask cleared it,
                                    // together with paused, when the task started.
                                    GameWorld.gameOver = true;
                                }
                                break;
                            }
                        }
                        break;
                    }

                    // case 13: scroll camera to a unit, mark it, wait for its selection and move step
                    case 13: {
                        currentSlot = taskSlot;
                        // The stages run in order: 0 queues the first message, 1 aims the camera
                        // at the unit, 2 waits for the camera and places a marker, 3 waits for the
                        // unit to be selected, 4 waits for HUD mode 3, and 5 waits for the unit's
                        // group.
                        int cameraStage = tasks[currentSlot][17];
                        switch (cameraStage) {
                            case 0: {
                                // If [9] is negative, stage 0 never advances and the task stays
                                // here until the slot is reset.
                                if (tasks[currentSlot][9] >= 0) {
                                    if (GameWorld.loadState == 0) {
                                        DialogScreen.enqueue(tasks[currentSlot][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    }
                                    tasks[currentSlot][9] = -1;
                                    tasks[currentSlot][17] = 1;
                                }
                                break;
                            }
                            case 1: {
                                int unitPosX = -1;
                                int unitPosY = -1;
                                // The unit is found by matching Unit.phase against [14], taking
                                // the first match in slots 0 to 63. If none matches, the stage
                                // repeats on the next update.
                                for (int unitEntitySlot = 0; unitEntitySlot < 64; unitEntitySlot++) {
                                    if (GameWorld.entityPresent[unitEntitySlot] != 1) {
                                        continue;
                                    }
                                    Unit checkedUnit = (Unit) GameWorld.entities[unitEntitySlot];
                                    if (checkedUnit.phase == tasks[currentSlot][14]) {
                                        int foundPosX = checkedUnit.posX;
                                        unitPosX = foundPosX;
                                        unitPosY = checkedUnit.posY;
                                        break;
                                    }
                                }
                                if (unitPosX != -1 && unitPosY != -1) {
                                    // The goal centres the unit in the view and is then clamped to
                                    // the map. For example, with a unit at (100,400), a 240x280
                                    // view and a 1000x600 map, x gives 100-120=-20 and is raised
                                    // to 0, while y gives 260, which is within the limit of 320.
                                    // Because the upper clamp runs last, a map narrower than the
                                    // view leaves a negative goal.
                                    int cameraGoalX = unitPosX - (GameScreen.viewWidth >> 1);
                                    int cameraGoalY = unitPosY - (GameScreen.viewHeight >> 1);
                                    if (cameraGoalX < 0) { cameraGoalX = 0; }
                                    if (cameraGoalX > MapView.pixelWidth - GameScreen.viewWidth) {
                                        cameraGoalX = MapView.pixelWidth - GameScreen.viewWidth;
                                    }
                                    if (cameraGoalY < 0) { cameraGoalY = 0; }
                                    if (cameraGoalY > MapView.pixelHeight - GameScreen.viewHeight) {
                                        cameraGoalY = MapView.pixelHeight - GameScreen.viewHeight;
                                    }
                                    CameraController.setTarget(cameraGoalX, cameraGoalY);
                                    tasks[currentSlot][17] = 2;
                                }
                                break;
                            }
                            case 2: {
                                // The stage waits until the camera sits exactly on its target.
                                // CameraController moves it there.
                                if (CameraController.camX != CameraController.targetX || CameraController.camY != CameraController.targetY) {
                                    break;
                                }
                                // If no entity can be allocated, the task stays in stage 2 and
                                // tries again on the next update.
                                Actor markerActor = GameWorld.allocEntity(2);
                                if (markerActor == null) {
                                    break;
                                }
                                int unitPosX = -1;
                                int unitPosY = -1;
                                for (int unitEntitySlot = 0; unitEntitySlot < 64; unitEntitySlot++) {
                                    if (GameWorld.entityPresent[unitEntitySlot] != 1) {
                                        continue;
                                    }
                                    Unit checkedUnit = (Unit) GameWorld.entities[unitEntitySlot];
                                    if (checkedUnit.phase == tasks[currentSlot][14]) {
                                        int foundPosX = checkedUnit.posX;
                                        unitPosX = foundPosX;
                                        unitPosY = checkedUnit.posY;
                                        break;
                                    }
                                }
                                // The unit is looked up again because it may have moved while the
                                // camera travelled. If it is gone, the marker is placed at
                                // (-1,-1). The marker uses the same configure arguments as the one
                                // addReachPointTask creates.
                                markerActor.configure(unitPosX, unitPosY, 11, 0, 0, 2, -1, 0);
                                tasks[currentSlot][7] = markerActor.getId();
                                tasks[currentSlot][5] = 0;
                                tasks[currentSlot][17] = 3;
                                break;
                            }
                            case 3: {
                                // A unit for [14] that is gone counts as selected, so the task
                                // never waits on a vanished unit.
                                Unit markedUnit = (Unit) GameWorld.findEntityByType(5, tasks[currentSlot][14]);
                                if (markedUnit != null && !markedUnit.selected) {
                                    break;
                                }
                                // The marker is removed as soon as the unit is selected or gone,
                                // even if [10] is negative. In that case the stage stays at 3 and
                                // the removal is repeated on each update.
                                GameWorld.removeEntityById(tasks[currentSlot][7]);
                                if (tasks[currentSlot][10] < 0) {
                                    break;
                                }
                                if (GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(tasks[currentSlot][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                }
                                tasks[currentSlot][10] = -1;
                                tasks[currentSlot][5] = 0;
                                tasks[currentSlot][17] = 4;
                                break;
                            }
                            case 4: {
                                // Stage 4 waits for MissionHud mode 3. drawTasks case 13 blinks
                                // its stage-4 sprite meanwhile, and after the move to stage 5 it
                                // frames the menu row chosen by [8].
                                if (MissionHud.mode == 3) {
                                    tasks[currentSlot][5] = 0;
                                    tasks[currentSlot][17] = 5;
                                }
                                break;
                            }
                            case 5: {
                                // The task ends when the unit's group (assignedGroup) reaches [8]. With no
                                // third message set, it stays here indefinitely. A unit that is
                                // gone counts as grouped.
                                Unit markedUnit = (Unit) GameWorld.findEntityByType(5, tasks[currentSlot][14]);
                                if (markedUnit != null && markedUnit.assignedGroup != tasks[currentSlot][8]) {
                                    break;
                                }
                                if (tasks[currentSlot][11] >= 0) {
                                    if (GameWorld.loadState == 0) {
                                        DialogScreen.enqueue(tasks[currentSlot][11], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    }
                                    tasks[currentSlot][11] = -1;
                                    tasks[currentSlot][0] = 0;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    // ── drawTasks ─────────────────────────────────────────────────
    // case 0: direction arrows around the cursor
    // case 1: arrow at the cursor when it is near the point
    // case 2: arrow at the cursor in attack action when it is near the point
    // case 3: queue highlight boxes, or arrow and labels in mode 1
    // case 5: queue highlight boxes and slot box, or arrow and labels in mode 1
    // case 6: arrows over unselected units of the type and at the cursor
    // case 7: queue highlight boxes, or arrow in mode 1
    // case 9: grid cell hints in mode 7, arrow in mode 1
    // case 10: blinking box over one ninth of the map, or arrow in mode 1
    // case 11: blinking label and sprite
    // case 13: blinking sprite or box depending on the stage
    static void drawTasks(GfxPainter painter) {
        // Each active slot is drawn separately. The timer [5] that updateTasks advances sets the
        // blink phase for most types, and types 4 and 12 draw nothing.
        for (int taskSlot = 0; taskSlot < 8; taskSlot++) {
            if (tasks[taskSlot][0] == 1) {
                int slotTaskType = tasks[taskSlot][1];
                int currentSlot = 0;
                switch (slotTaskType) {
                    default: {
                        break;
                    }

                    // case 0: direction arrows; a held direction clears [7]
                    case 0: {
                        // Map coordinates become screen coordinates by subtracting the camera and
                        // adding the HUD height. For example, cursor (300,200), camera (200,100)
                        // and hudHeight 20 give (100,120). The four arrows sit 32 pixels away from
                        // the cursor on each side.
                        int screenX = 0 + SelectionController.cursorX - CameraController.camX;
                        int screenY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                        currentSlot = taskSlot;
                        Sprite arrowSpr = SpriteTable.entries[9];
                        // Each of the four inputs is drawn with an alternate frame while it is
                        // held, and holding any one of them clears the hold flag [7]. That starts
                        // the countdown in updateTasks case 0.
                        if (MainCanvas.isHeld(513)) {
                            tasks[currentSlot][7] = 0;
                            arrowSpr.drawFrame(32, screenX, screenY - 32, 0);
                        } else {
                            arrowSpr.drawFrame(31, screenX, screenY - 32, 0);
                        }
                        if (MainCanvas.isHeld(2052)) {
                            tasks[currentSlot][7] = 0;
                            arrowSpr.drawFrame(38, screenX - 32, screenY, 0);
                        } else {
                            arrowSpr.drawFrame(37, screenX - 32, screenY, 0);
                        }
                        if (MainCanvas.isHeld(8200)) {
                            tasks[currentSlot][7] = 0;
                            arrowSpr.drawFrame(34, screenX + 32, screenY, 0);
                        } else {
                            arrowSpr.drawFrame(33, screenX + 32, screenY, 0);
                        }
                        if (MainCanvas.isHeld(32770)) {
                            tasks[currentSlot][7] = 0;
                            arrowSpr.drawFrame(36, screenX, screenY + 32, 0);
                        } else {
                            arrowSpr.drawFrame(35, screenX, screenY + 32, 0);
                        }
                        break;
                    }

                    // case 1: arrow near cursor
                    case 1: {
                        currentSlot = taskSlot;
                        int cursorOffsetX = tasks[currentSlot][3] - SelectionController.cursorX;
                        int cursorOffsetY = tasks[currentSlot][4] - SelectionController.cursorY;
                        // The arrow appears only while the cursor is within Manhattan distance 30
                        // of the point. With the point at (120,80), a cursor at (100,90) gives 30
                        // and nothing is drawn, while (105,90) gives 25. It is also drawn only in
                        // HUD mode 1, 24 pixels below the cursor.
                        if (Math.abs(cursorOffsetX) + Math.abs(cursorOffsetY) >= 30) break;
                        Sprite hintSprite = SpriteTable.entries[9];
                        int cursorScreenX = 0 + SelectionController.cursorX - CameraController.camX;
                        int cursorScreenY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                        if (MissionHud.mode == 1) {
                            if (tasks[currentSlot][5] > 2) {
                                hintSprite.drawFrame(40, cursorScreenX, cursorScreenY + 24, 0);
                            } else {
                                hintSprite.drawFrame(39, cursorScreenX, cursorScreenY + 24, 0);
                            }
                        }
                        break;
                    }

                    // case 2: arrow near cursor in attack action
                    case 2: {
                        currentSlot = taskSlot;
                        int cursorOffsetX = tasks[currentSlot][3] - SelectionController.cursorX;
                        int cursorOffsetY = tasks[currentSlot][4] - SelectionController.cursorY;
                        // This is the same test as case 1, but it also requires action type 4, the
                        // action that ends the task in updateTasks case 2. [3] and [4] hold the
                        // target's starting position, not its current one.
                        if (SelectionController.getActionType() != 4) break;
                        if (Math.abs(cursorOffsetX) + Math.abs(cursorOffsetY) >= 30) break;
                        Sprite hintSprite = SpriteTable.entries[9];
                        int cursorScreenX = 0 + SelectionController.cursorX - CameraController.camX;
                        int cursorScreenY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                        if (MissionHud.mode == 1) {
                            if (tasks[currentSlot][5] > 2) {
                                hintSprite.drawFrame(40, cursorScreenX, cursorScreenY + 24, 0);
                            } else {
                                hintSprite.drawFrame(39, cursorScreenX, cursorScreenY + 24, 0);
                            }
                        }
                        break;
                    }

                    // case 3: queue highlight, or arrow and labels
                    case 3: {
                        GfxPainter g = painter;
                        currentSlot = taskSlot;
                        // Queue 0 is highlighted only while it is the active queue and the sub
                        // mode is neither 2 nor 5.
                        if (MissionHud.mode == 2) {
                            if (MissionHud.subMode != 2 && MissionHud.activeQueue == 0 && MissionHud.subMode != 5) {
                                byte currentQueuePos = MissionHud.queueIndices[0];
                                byte firstVisiblePos = MissionHud.queueStarts[0];
                                byte[] queueEntries = MissionHud.queues[0];
                                int entryY = 99;
                                byte queueEndPos = MissionHud.queueEnds[0];
                                int typeFound = 0;
                                // An entry matches when it equals the type or the type plus 50, so
                                // type 3 matches entries 3 and 53. A match at the current position
                                // is framed at y = 99 + (position - first visible)*39; for
                                // example, first visible 2 and position 4 give 177.
                                if (currentQueuePos != -1 && (queueEntries[currentQueuePos] == tasks[currentSlot][6] || queueEntries[currentQueuePos] - 50 == tasks[currentSlot][6])) {
                                    int currentEntryY = 99 + (currentQueuePos - firstVisiblePos) * 39;
                                    typeFound = 1;
                                    if (tasks[currentSlot][5] > 0 && MissionHud.subMode != 2 && MissionHud.subMode != 5) {
                                        drawArrowLeft(currentSlot, currentEntryY, g);
                                    }
                                } else {
                                    // This scans only the cellWidth visible entries, from
                                    // queueStarts onward. The flag typeFound limits the highlight to the
                                    // first match.
                                    for (int scanPos = firstVisiblePos; scanPos < firstVisiblePos + GameScreen.cellWidth; scanPos++) {
                                        if ((queueEntries[scanPos] == tasks[currentSlot][6] || queueEntries[scanPos] - 50 == tasks[currentSlot][6]) && typeFound == 0) {
                                            typeFound = 1;
                                            if (tasks[currentSlot][5] > 0 && MissionHud.subMode != 2 && MissionHud.subMode != 5) {
                                                drawArrowRight(currentSlot, entryY, g);
                                            }
                                        }
                                        entryY += 39;
                                    }
                                }
                                // These banner checks run only when no visible entry matched. The
                                // top banner appears when the type is less than the value of the
                                // first visible entry. The bottom banner appears when entries
                                // exist past the window and the type is at least the value of the
                                // first hidden entry. For example, with cellWidth 4, start 0 and
                                // end 6, entry 4 is the first hidden one.
                                if (typeFound == 0 && tasks[currentSlot][6] < queueEntries[firstVisiblePos] && tasks[currentSlot][5] > 0) {
                                    drawBannerTop(currentSlot, g);
                                }
                                if (typeFound == 0 && firstVisiblePos + GameScreen.cellWidth < queueEndPos
                                        && tasks[currentSlot][6] >= queueEntries[firstVisiblePos + GameScreen.cellWidth]
                                        && tasks[currentSlot][5] > 0) {
                                    drawBannerBottom(currentSlot, g);
                                }
                            }
                            break;
                        }
                        // In HUD mode 1 the sprite shows frame 78 when [5] is 3 and frame 79
                        // otherwise. Two text lines, ids 103 and 122, are drawn through the shared
                        // blankText, one 45 pixels above the bottom of the screen and one at the
                        // bottom.
                        if (MissionHud.mode == 1) {
                            Sprite hintSprite = SpriteTable.entries[9];
                            int hintFrame;
                            if (tasks[currentSlot][5] > 2) {
                                hintFrame = 78;
                            } else {
                                hintFrame = 79;
                            }
                            Font.setFont(GameScreen.drawables[0]);
                            int labelLineHeight = Font.lineHeight();
                            hintSprite.drawFrame(hintFrame, GameScreen.screenWidth >> 1, GameScreen.screenHeight - labelLineHeight, 0);
                            Font.getText(103, blankText);
                            Font.drawText(blankText, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 45, 33);
                            Font.getText(122, blankText);
                            Font.drawText(blankText, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 33);
                        }
                        break;
                    }

                    // case 5: queue highlight + slot highlight box
                    case 5: {
                        GfxPainter g = painter;
                        currentSlot = taskSlot;
                        if (MissionHud.mode == 2) {
                            // This queue highlight is skipped in sub modes 1 and 2, while the menu
                            // box below is drawn only in sub mode 1.
                            if (MissionHud.subMode != 1 && MissionHud.subMode != 2 && MissionHud.activeQueue == 0) {
                                byte currentQueuePos = MissionHud.queueIndices[0];
                                byte firstVisiblePos = MissionHud.queueStarts[0];
                                byte[] queueEntries = MissionHud.queues[0];
                                int entryY = 99;
                                int typeFound = 0;
                                if (currentQueuePos != -1 && (queueEntries[currentQueuePos] == tasks[currentSlot][6] || queueEntries[currentQueuePos] - 50 == tasks[currentSlot][6])) {
                                    typeFound = 1;
                                    // The helper tests [5] itself, so this box blinks just like
                                    // the ones that case 3 guards.
                                    drawArrowLeft(currentSlot, 99 + (currentQueuePos - firstVisiblePos) * 39, g);
                                } else {
                                    for (int scanPos = firstVisiblePos; scanPos < firstVisiblePos + GameScreen.cellWidth; scanPos++) {
                                        if ((queueEntries[scanPos] == tasks[currentSlot][6] || queueEntries[scanPos] - 50 == tasks[currentSlot][6]) && typeFound == 0) {
                                            typeFound = 1;
                                            drawArrowRight(currentSlot, entryY, g);
                                        }
                                        entryY += 39;
                                    }
                                }
                                // Here the banner tests compare [6] with window positions: with
                                // the start index for the top banner, and with start + cellWidth
                                // for the bottom one.
                                if (typeFound == 0 && tasks[currentSlot][6] < firstVisiblePos && tasks[currentSlot][5] > 0) {
                                    drawBannerTop(currentSlot, g);
                                }
                                if (typeFound == 0 && tasks[currentSlot][6] >= firstVisiblePos + GameScreen.cellWidth && tasks[currentSlot][5] > 0) {
                                    drawBannerBottom(currentSlot, g);
                                }
                            }
                            if (MissionHud.subMode == 1) {
                                int menuHighlight = tasks[currentSlot][8];
                                int wantedType = tasks[currentSlot][6];
                                // The menu box needs a positive menu slot [8], which
                                // addHighlightTask also pushed into MissionHud.highlight, and the
                                // wanted type must be the current entry of the active queue.
                                if (menuHighlight > 0
                                        && wantedType == MissionHud.queues[MissionHud.activeQueue][MissionHud.queueIndices[MissionHud.activeQueue]]) {
                                    byte activeQueuePos = MissionHud.queueIndices[MissionHud.activeQueue];
                                    byte activeQueueStart = MissionHud.queueStarts[MissionHud.activeQueue];
                                    int statusBoxX = GameScreen.rightEdgeX;
                                    // The base y starts 40 pixels above the current queue entry.
                                    // It moves down 16 pixels for every slot index below the
                                    // highlighted one, because the loop adds 16 only when menuRow is
                                    // not the highlighted slot.
                                    int statusBoxY = 99 + (activeQueuePos - activeQueueStart) * 39 - 48 + 8;
                                    for (int menuRow = 1; menuRow < 7; menuRow++) {
                                        if (menuRow == menuHighlight) {
                                            // Nothing is drawn on frames where [5] is 0. A slot
                                            // above 6 is never reached by the loop, so it draws no
                                            // box.
                                            if (tasks[currentSlot][5] <= 0) break;
                                            int menuTopY;
                                            // activeQueuePos equals queueIndices[activeQueue], so
                                            // both adjustments follow the same test. Positions
                                            // below 2 end up 27 pixels above the entry, and others
                                            // 28. For example, position 0 with start 0 gives 72,
                                            // and menu row 3 is then at 72+33=105, framed 61x12 at
                                            // x viewWidth-131.
                                            if (activeQueuePos < 2) {
                                                menuTopY = 99 + (activeQueuePos - activeQueueStart) * 39 - 5 - 19;
                                            } else {
                                                menuTopY = 99 + (activeQueuePos - activeQueueStart) * 39 - 5 - 33 - 19;
                                            }
                                            int menuBoxX = GameScreen.viewWidth - 137 + 6;
                                            if (MissionHud.queueIndices[MissionHud.activeQueue] < 2) {
                                                menuTopY -= 3;
                                            } else {
                                                menuTopY += 29;
                                            }
                                            // Each menu row is 11 pixels tall. Slot 1 is therefore
                                            // 11 pixels below menuTopY.
                                            int menuRowY = menuTopY + menuRow * 11;
                                            g.setColor(16776960);
                                            // When MissionHud.highlight matches this task's slot,
                                            // the menu row is framed. Otherwise the box at the
                                            // status position is framed instead.
                                            if (MissionHud.highlight == menuHighlight) {
                                                g.drawRect(menuBoxX, menuRowY, 61, 12);
                                            } else {
                                                // As an example, with position equal to start,
                                                // statusBoxY begins at 59 and menu slot 3 adds 16
                                                // twice to reach 91. The 36x16 box is then drawn at
                                                // (rightEdgeX-18, 83).
                                                g.drawRect(statusBoxX - 18, statusBoxY - 8, 36, 16);
                                            }
                                            break;
                                        }
                                        statusBoxY += 16;
                                    }
                                }
                            }
                            break;
                        }
                        if (MissionHud.mode == 1) {
                            Sprite hintSprite = SpriteTable.entries[9];
                            int hintFrame;
                            if (tasks[currentSlot][5] > 2) {
                                hintFrame = 43;
                            } else {
                                hintFrame = 44;
                            }
                            Font.setFont(GameScreen.drawables[0]);
                            int labelLineHeight = Font.lineHeight();
                            hintSprite.drawFrame(hintFrame, GameScreen.screenWidth >> 1, GameScreen.screenHeight - labelLineHeight, 0);
                            Font.getText(103, blankText);
                            Font.drawText(blankText, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 45, 33);
                            Font.getText(121, blankText);
                            Font.drawText(blankText, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 33);
                        }
                        break;
                    }

                    // case 6: player unit selection: arrow over unselected units + arrow at cursor
                    case 6: {
                        currentSlot = taskSlot;
                        // Masking keeps the low 16 bits of targetIndex. The arrow at the cursor is
                        // considered only when those bits fall in 0 to 63, the unit slot range,
                        // and the full id is then looked up.
                        int targetLowBits = SelectionController.targetIndex & 0xFFFF;
                        Sprite unitArrowSprite = SpriteTable.entries[11];
                        for (int unitEntitySlot = 0; unitEntitySlot < 64; unitEntitySlot++) {
                            if (GameWorld.entityPresent[unitEntitySlot] != 1) {
                                continue;
                            }
                            Unit checkedUnit = (Unit) GameWorld.entities[unitEntitySlot];
                            // Every team 0 unit of the wanted type that is not yet selected gets
                            // an arrow 24 pixels above it, only in HUD mode 1. Sprite 11
                            // alternates between frames 2 and 3.
                            if (checkedUnit.unitType == tasks[currentSlot][6] && checkedUnit.team == 0 && !checkedUnit.selected) {
                                int unitScreenX = 0 + checkedUnit.posX - CameraController.camX;
                                int unitScreenY = GameScreen.hudHeight + checkedUnit.posY - CameraController.camY;
                                if (MissionHud.mode == 1) {
                                    if (tasks[currentSlot][5] > 2) {
                                        unitArrowSprite.drawFrame(2, unitScreenX, unitScreenY - 24, 0);
                                    } else {
                                        unitArrowSprite.drawFrame(3, unitScreenX, unitScreenY - 24, 0);
                                    }
                                }
                            }
                        }
                        if (targetLowBits >= 0 && targetLowBits < 64) {
                            // The cast to Unit relies on any entity found for such an id being a
                            // Unit.
                            Unit pointedUnit = (Unit) GameWorld.findEntityById(SelectionController.targetIndex);
                            if (pointedUnit != null && pointedUnit.unitType == tasks[currentSlot][6]) {
                                Sprite hintSprite = SpriteTable.entries[9];
                                int cursorScreenX = 0 + SelectionController.cursorX - CameraController.camX;
                                int cursorScreenY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                                if (MissionHud.mode == 1) {
                                    if (tasks[currentSlot][5] > 2) {
                                        hintSprite.drawFrame(40, cursorScreenX, cursorScreenY + 24, 0);
                                    } else {
                                        hintSprite.drawFrame(39, cursorScreenX, cursorScreenY + 24, 0);
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // case 7: queue highlight, or arrow while the type's status is 0
                    case 7: {
                        GfxPainter g = painter;
                        currentSlot = taskSlot;
                        int wantedType = tasks[currentSlot][6];
                        if (MissionHud.mode == 2) {
                            // This case reads queue 1, the queue that addTargetChoiceTask makes
                            // active, and skips sub modes 3 and 4, which are the ones where
                            // updateTasks case 7 can finish.
                            if (MissionHud.subMode != 3 && MissionHud.subMode != 4 && MissionHud.activeQueue == 1) {
                                byte currentQueuePos = MissionHud.queueIndices[1];
                                byte firstVisiblePos = MissionHud.queueStarts[1];
                                byte[] queueEntries = MissionHud.queues[1];
                                int entryY = 99;
                                int typeFound = 0;
                                if (currentQueuePos != -1 && (queueEntries[currentQueuePos] == tasks[currentSlot][6] || queueEntries[currentQueuePos] - 50 == tasks[currentSlot][6])) {
                                    int currentEntryY = 99 + (currentQueuePos - firstVisiblePos) * 39;
                                    typeFound = 1;
                                    drawArrowLeft(currentSlot, currentEntryY, g);
                                } else {
                                    for (int scanPos = firstVisiblePos; scanPos < firstVisiblePos + GameScreen.cellWidth; scanPos++) {
                                        if ((queueEntries[scanPos] == wantedType || queueEntries[scanPos] - 50 == wantedType) && typeFound == 0) {
                                            typeFound = 1;
                                            drawArrowRight(currentSlot, entryY, g);
                                        }
                                        entryY += 39;
                                    }
                                }
                                if (typeFound == 0 && wantedType < firstVisiblePos && tasks[currentSlot][5] > 0) {
                                    drawBannerTop(currentSlot, g);
                                }
                                if (typeFound == 0 && wantedType >= firstVisiblePos + GameScreen.cellWidth && tasks[currentSlot][5] > 0) {
                                    drawBannerBottom(currentSlot, g);
                                }
                            }
                            break;
                        }
                        // In HUD mode 1 the arrow appears only while typeStatus for the wanted
                        // type is 0. It uses frames 78 and 79 at the bottom centre and draws no
                        // labels.
                        if (MissionHud.mode == 1 && MissionHud.typeStatus[wantedType] == 0) {
                            Sprite hintSprite = SpriteTable.entries[9];
                            if (tasks[currentSlot][5] > 2) {
                                hintSprite.drawFrame(78, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
                            } else {
                                hintSprite.drawFrame(79, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
                            }
                        }
                        break;
                    }

                    // case 9: grid cell hints in mode 7, arrow in mode 1
                    case 9: {
                        GfxPainter g = painter;
                        currentSlot = taskSlot;
                        // Outside modes 7 and 8, only mode 1 draws anything for this type: sprite
                        // 42, frame 18 or 19, 11 pixels left of centre and 33 pixels above the
                        // bottom. Mode 8 draws nothing.
                        if (MissionHud.mode != 7 && MissionHud.mode != 8) {
                            if (MissionHud.mode == 1) {
                                if (tasks[currentSlot][5] > 2) {
                                    SpriteTable.entries[42].drawFrame(18, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 33, 0);
                                } else {
                                    SpriteTable.entries[42].drawFrame(19, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 33, 0);
                                }
                            }
                            break;
                        }
                        if (MissionHud.mode == 7) {
                            // unlockedRowCount starts at 1 and adds each unlocked row from
                            // rowOffset+1 up to the target row [4]. More than 3 replaces the box
                            // with frame 2 at (220,230), and a target above rowOffset gives frame
                            // 3 at (220,70).
                            int unlockedRowCount = 1;
                            if (tasks[currentSlot][4] > MissionHud.rowOffset) {
                                for (int scanRow = MissionHud.rowOffset + 1; scanRow < tasks[currentSlot][4] + 1; scanRow++) {
                                    // The index is scanRow - 1 because rows are 1-based in the loop.
                                    // costTable[0][playerFaction] must therefore hold at least
                                    // tasks[i][4] entries.
                                    byte rowUnlockBit = MissionHud.costTable[0][GameWorld.playerFaction][scanRow - 1];
                                    // << binds tighter than &, so this tests the single bit
                                    // rowUnlockBit of unlockMask[0].
                                    if ((MissionHud.unlockMask[0] & 1 << rowUnlockBit) != 0) {
                                        unlockedRowCount++;
                                    }
                                }
                            }
                            if (tasks[currentSlot][4] < MissionHud.rowOffset) {
                                SpriteTable.entries[41].drawFrame(3, 220, 70, 0);
                                break;
                            }
                            if (unlockedRowCount > 3) {
                                SpriteTable.entries[41].drawFrame(2, 220, 230, 0);
                                break;
                            }
                            // The box is drawn only when [5] is 3. visibleTargetRow counts the
                            // unlocked rows up to the target. For example, with rowOffset 0, [4]=2
                            // and rows 1 and 2 unlocked, it is 2, and with [3]=1 the 37x37 box is
                            // at (161,198). With rowOffset 2, [4]=3 and both rows unlocked, the
                            // count starts at -1 and ends at 1, giving y 136.
                            if (tasks[currentSlot][5] > 2) {
                                int countRow;
                                int visibleTargetRow;
                                if (MissionHud.rowOffset == 0) {
                                    visibleTargetRow = 0;
                                    countRow = 1;
                                } else {
                                    countRow = MissionHud.rowOffset;
                                    visibleTargetRow = -1;
                                }
                                while (countRow < tasks[currentSlot][4] + 1) {
                                    byte rowUnlockBit = MissionHud.costTable[0][GameWorld.playerFaction][countRow - 1];
                                    if ((MissionHud.unlockMask[0] & 1 << rowUnlockBit) != 0) {
                                        visibleTargetRow++;
                                    }
                                    countRow++;
                                }
                                g.setColor(16776960);
                                g.drawRect(50 + (tasks[currentSlot][3] + 1) * 65 - 19, 75 + visibleTargetRow * 62 - 1, 37, 37);
                            }
                        }
                        break;
                    }

                    // case 10: blinking box over one of nine map sections
                    case 10: {
                        GfxPainter g = painter;
                        currentSlot = taskSlot;
                        if (MissionHud.mode == 6) {
                            // The map is fitted into the screen minus 20 pixels of width and 120
                            // of height. The scale is kept ×1000 so integer division keeps three
                            // decimal places, and a cellCols or cellRows of 0 would throw
                            // ArithmeticException.
                            int fitBoxW = GameScreen.screenWidth - 20;
                            int fitBoxH = (GameScreen.screenHeight - 100) - 20;
                            int mapCols = MapView.cellCols;
                            int mapRows = MapView.cellRows;
                            int mapScale;
                            int drawnMapW = 0;
                            int drawnMapH = 0;
                            // The smaller of the two scales wins, so the whole map fits. For
                            // example, a 240x320 screen gives a 220x200 box, and a 40x50 map gives
                            // scales 5500 and 4000. The scale 4000 draws the map 160x200 at
                            // (40,20).
                            if (fitBoxW * 1000 / mapCols <= fitBoxH * 1000 / mapRows) {
                                mapScale = fitBoxW * 1000 / mapCols;
                            } else {
                                mapScale = fitBoxH * 1000 / mapRows;
                            }
                            drawnMapW = mapCols * mapScale / 1000;
                            drawnMapH = mapRows * mapScale / 1000;
                            int drawnMapX = (GameScreen.screenWidth - drawnMapW) / 2;
                            int drawnMapY = 20 + (fitBoxH - drawnMapH) / 2;
                            int sectionOffsetX = 0;
                            int sectionOffsetY = 0;
                            // Sections 1 to 9 run in rows of three from the top left. Any other
                            // value leaves both offsets at 0, the same as section 1. With the
                            // 160x200 example, section 5 is offset by (53,66).
                            switch (tasks[currentSlot][3]) {
                                case 1: {
                                    sectionOffsetX = 0;
                                    sectionOffsetY = 0;
                                    break;
                                }
                                case 2: {
                                    sectionOffsetX = drawnMapW / 3;
                                    sectionOffsetY = 0;
                                    break;
                                }
                                case 3: {
                                    sectionOffsetX = (drawnMapW << 1) / 3;
                                    sectionOffsetY = 0;
                                    break;
                                }
                                case 4: {
                                    sectionOffsetY = drawnMapH / 3;
                                    sectionOffsetX = 0;
                                    break;
                                }
                                case 5: {
                                    sectionOffsetX = drawnMapW / 3;
                                    sectionOffsetY = drawnMapH / 3;
                                    break;
                                }
                                case 6: {
                                    sectionOffsetX = (drawnMapW << 1) / 3;
                                    sectionOffsetY = drawnMapH / 3;
                                    break;
                                }
                                case 7: {
                                    sectionOffsetY = (drawnMapH << 1) / 3;
                                    sectionOffsetX = 0;
                                    break;
                                }
                                case 8: {
                                    sectionOffsetX = drawnMapW / 3;
                                    sectionOffsetY = (drawnMapH << 1) / 3;
                                    break;
                                }
                                case 9: {
                                    sectionOffsetX = (drawnMapW << 1) / 3;
                                    sectionOffsetY = (drawnMapH << 1) / 3;
                                    break;
                                }
                            }
                            // Pulling the corner back 5 pixels and adding 10 to the size makes the
                            // box extend 5 pixels past the section on every side. It is drawn only
                            // on even frameCount values, so it blinks every frame.
                            sectionOffsetX -= 5;
                            sectionOffsetY -= 5;
                            g.setColor(16776960);
                            if (GameScreen.frameCount % 2 == 0) {
                                g.drawRect(sectionOffsetX + drawnMapX, sectionOffsetY + drawnMapY, drawnMapW / 3 + 10, drawnMapH / 3 + 10);
                            }
                            break;
                        }
                        if (MissionHud.mode == 1) {
                            Sprite hintSprite = SpriteTable.entries[42];
                            if (tasks[currentSlot][5] > 2) {
                                hintSprite.drawFrame(20, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
                            } else {
                                hintSprite.drawFrame(21, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
                            }
                        }
                        break;
                    }

                    // case 11: blinking label and sprite before stage 7
                    case 11: {
                        currentSlot = taskSlot;
                        // Nothing is drawn once gameOver is set or while the HUD is not in mode 1.
                        // updateTasks case 11 waits in stages 1 and 2 for gameOver, so the hint
                        // stops showing during those waits.
                        if (GameWorld.gameOver || MissionHud.mode != 1) break;
                        Sprite hintSprite = SpriteTable.entries[42];
                        // frameCount/2%2 is 0 on two frames and 1 on the next two, so frame counts
                        // 0 and 1 show the label (text 143) with frame 0, and 2 and 3 show frame 1
                        // alone. From stage 7 onward only frame 1 is drawn.
                        if (GameScreen.frameCount / 2 % 2 == 0 && tasks[currentSlot][17] < 7) {
                            Font.setFont(GameScreen.drawables[0]);
                            Font.getText(143, blankText);
                            Font.drawText(blankText, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 45, 33);
                            hintSprite.drawFrame(0, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 22, 0);
                        } else {
                            hintSprite.drawFrame(1, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 22, 0);
                        }
                        break;
                    }

                    // case 13: stage overlays
                    case 13: {
                        GfxPainter g = painter;
                        currentSlot = taskSlot;
                        switch (tasks[currentSlot][17]) {
                            // Stage 4 is where updateTasks case 13 waits for HUD mode 3. Frames 10
                            // and 11 swap every two frames.
                            case 4: {
                                Sprite hintSprite = SpriteTable.entries[42];
                                if (GameScreen.frameCount / 2 % 2 == 0) {
                                    hintSprite.drawFrame(10, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 22, 0);
                                } else {
                                    hintSprite.drawFrame(11, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 22, 0);
                                }
                                break;
                            }
                            case 5: {
                                // The box width is the width of text 73 plus half a line height.
                                // For example, a 50-pixel text with a line height of 14 gives 57.
                                // The cursor's screen position is clamped so that the box stays
                                // within the view margins.
                                int tipBoxWidth = Font.stringWidth(Font.getText(73, Util.emptyText)) + (Font.lineHeight() >> 1);
                                int clampedCursorX = 0 + SelectionController.cursorX - CameraController.camX;
                                int clampedCursorY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                                if (clampedCursorX < 32) { clampedCursorX = 32; }
                                if (clampedCursorX > GameScreen.viewWidth - 96) {
                                    clampedCursorX = GameScreen.viewWidth - 96;
                                }
                                if (clampedCursorY < 96) { clampedCursorY = 96; }
                                if (clampedCursorY > GameScreen.viewHeight - 90) {
                                    clampedCursorY = GameScreen.viewHeight - 90;
                                }
                                g.setColor(52224);
                                if (GameScreen.frameCount / 2 % 2 == 0) {
                                    // The row comes from [8], the group that updateTasks case 13
                                    // waits for: each step adds 11 pixels. For example, with a
                                    // line height of 14, [8]=1 puts the top at cursor y + 29, and
                                    // [8]=2 at + 40.
                                    g.drawRect(clampedCursorX + 36 - (tipBoxWidth >> 1),
                                            clampedCursorY + (Font.lineHeight() >> 1) + 22 + 11 * (tasks[currentSlot][8] - 1),
                                            tipBoxWidth, Font.lineHeight() - 3);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * This frames the queue entry at vertical position entryY. It is drawn only on frames where the
     * timer is non-zero.
     */
    private static void drawArrowLeft(int taskSlot, int entryY, GfxPainter boxPainter) {
        if (tasks[taskSlot][5] > 0) {
            boxPainter.setColor(16776960);
            boxPainter.drawRect(GameScreen.headerY - 27, entryY - 19, 40, 39);
        }
    }

    /**
     * This draws the same 40x39 box as drawArrowLeft but 13 pixels further right. Cases 3, 5 and 7
     * use it for a match found in the scan, and the left one for a match at the current position.
     */
    private static void drawArrowRight(int taskSlot, int entryY, GfxPainter boxPainter) {
        if (tasks[taskSlot][5] > 0) {
            boxPainter.setColor(16776960);
            boxPainter.drawRect(GameScreen.headerY - 14, entryY - 19, 40, 39);
        }
    }

    /**
     * Both banners are 28x8 at x headerY-11: the top one at the fixed y 75 and the bottom one at
     * lastRowY. Like the arrow boxes, they are skipped on frames where [5] is 0.
     */
    private static void drawBannerTop(int taskSlot, GfxPainter boxPainter) {
        if (tasks[taskSlot][5] > 0) {
            boxPainter.setColor(16776960);
            boxPainter.drawRect(GameScreen.headerY - 11, 75, 28, 8);
        }
    }

    private static void drawBannerBottom(int taskSlot, GfxPainter boxPainter) {
        if (tasks[taskSlot][5] > 0) {
            boxPainter.setColor(16776960);
            boxPainter.drawRect(GameScreen.headerY - 11, GameScreen.lastRowY, 28, 8);
        }
    }

    // ── findFreeSlot ───────────────────────────────────────────
    private static int findFreeSlot() {
        // The lowest free index is returned. When all eight slots are active it returns -1, and
        // each add method then does nothing, so the task is dropped without any signal to the
        // caller.
        for (int taskSlot = 0; taskSlot < 8; taskSlot++) {
            if (tasks[taskSlot][0] == 0) {
                return taskSlot;
            }
        }
        return -1;
    }

    // ── cancelTask ──────────────────────
    // Deactivates task slots where tasks[i][2]==ownerId.
    // Case 0 also lifts the selection suspension; case 1 and case 2 also remove the associated
    // marker entity (tasks[i][7]).
    static void cancelTask(int ownerId) {
        // A task matches when its owner equals ownerId, whether or not it is active. An ownerId of
        // 0 therefore matches the intro, message and camera tasks, which store owner 0, and also
        // every free slot, whose owner is reset to 0.
        for (int taskSlot = 0; taskSlot < 8; taskSlot++) {
            if (tasks[taskSlot][2] == ownerId) {
                tasks[taskSlot][0] = 0;
                tasks[taskSlot][2] = 0;
                // The type cleanup runs after the flags are cleared. Type 1 falls through into
                // type 2, so both remove their marker, and other types need no cleanup.
                switch (tasks[taskSlot][1]) {

                    // case 0: lift the selection suspension that addMoveTask set
                    case 0:
                        SelectionController.suspended = false;
                        break;

                    // case 1: remove marker entity if present
                    case 1:
                    // case 2: remove marker entity if present
                    case 2:
                        if (tasks[taskSlot][7] != -1) {
                            GameWorld.removeEntity(GameWorld.findEntityById(tasks[taskSlot][7]));
                        }
                }
            }
        }
    }

    // ── addMoveTask ──────────────────────────────────────────
    // type=0: duration in tasks[i][6], suspends SelectionController
    static void addMoveTask(int ownerId, int duration) {
        // When the tutorial is off, every add method that has this check does nothing.
        // addIntroTask, addMessageTask and addFocusCameraTask have no such check and run
        // regardless.
        if (!GameScreen.tutorialOn) {
            return;
        }
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 0;
            tasks[newSlot][5] = 0;
            tasks[newSlot][6] = duration;
            // The hold flag 1 keeps updateTasks case 0 from counting until drawTasks case 0 sees a
            // held input. The suspension stays on until that countdown ends or cancelTask removes
            // the task, and it is not set when no slot was free.
            tasks[newSlot][7] = 1;
            SelectionController.suspended = true;
        }
    }

    // ── addReachPointTask ────────────────────────────────────────
    // type=1: param1=x, param2=y, spawns a marker entity
    static void addReachPointTask(int ownerId, int x, int y, int messageId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        Actor markerActor;
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 1;
            tasks[newSlot][5] = 0;
            tasks[newSlot][3] = x;
            tasks[newSlot][4] = y;
            tasks[newSlot][9] = messageId;
            // If allocation fails, [7] is -1. The task still works without a marker, and
            // updateTasks and cancelTask skip the removal in that case.
            if ((markerActor = GameWorld.allocEntity(2)) != null) {
                markerActor.configure(x, y, 11, 0, 0, 2, -1, 0);
                tasks[newSlot][7] = markerActor.getId();
            } else {
                tasks[newSlot][7] = -1;
            }
        }
    }

    // ── addFollowTask ──────────────────────────────────────
    // type=2 (follow): param1=x, param2=y (or from entity), param3=messageId,
    //                  param4=entity id (if >0)
    static void addFollowTask(int ownerId, int x, int y, int messageId, int targetId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        Actor markerActor;
        Actor followedEntity;
        int targetValue;
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 2;
            // [18] first takes the raw targetId. When it is positive, the entity is looked up and
            // [18] is replaced by its getId(), the id that updateTasks case 2 passes to
            // findEntityById.
            tasks[newSlot][18] = targetId;
            tasks[newSlot][3] = x;
            tasks[newSlot][4] = y;
            if (targetId > 0) {
                if ((followedEntity = GameWorld.findEntityByType(-1, targetId)) == null) {
                    // If a positive target cannot be found, the slot is freed at once: no marker
                    // is allocated and no message is stored.
                    tasks[newSlot][0] = 0;
                    tasks[newSlot][2] = 0;
                    return;
                }
                tasks[newSlot][3] = followedEntity.posX;
                targetValue = followedEntity.posY;
                tasks[newSlot][4] = targetValue;
                targetValue = followedEntity.getId();
                tasks[newSlot][18] = targetValue;
            }
            tasks[newSlot][9] = messageId;
            tasks[newSlot][5] = 0;
            if ((markerActor = GameWorld.allocEntity(2)) != null) {
                // The marker starts 16 pixels above the point, the same offset updateTasks case 2
                // keeps while following, and uses different configure arguments from the
                // reach-point marker.
                markerActor.configure(tasks[newSlot][3], tasks[newSlot][4] - 16, 12, 6, 0, 4, -1, 0);
                tasks[newSlot][7] = markerActor.getId();
            } else {
                tasks[newSlot][7] = -1;
            }
        }
    }

    // ── addSelectGroupTask ────────────────────────────────
    // type=4: waits for the selected slot to equal param1
    // param1=slot index, param2=messageId
    static void addSelectGroupTask(int ownerId, int selectedSlot, int messageId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 4;
            // The timer [5] is not reset here, so the first blink toggle in updateTasks case 4
            // depends on the value the slot last held.
            tasks[newSlot][8] = selectedSlot;
            tasks[newSlot][9] = messageId;
        }
    }

    // ── addGridCellTask ──────────────────────────────────────
    // type=9: waits for the grid cell at (row=y, col=x) to change
    // p[8], p[9], p[10] = messageIds
    static void addGridCellTask(int ownerId, int x, int y, int startMessageId, int messageId, int messageId2) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 9;
            tasks[newSlot][5] = 0;
            tasks[newSlot][3] = x;
            tasks[newSlot][4] = y;
            // The three messages are queued in order: [8] on the first update, [9] when HUD mode 7
            // rests on the cell, and [10] when mode 8 does.
            tasks[newSlot][8] = startMessageId;
            tasks[newSlot][9] = messageId;
            tasks[newSlot][10] = messageId2;
        }
    }

    // ── addIntroTask ─────────────────────────────────────
    // type=12: two-message sequence, stage in slot [17]
    //          param0=messageId1, param1=messageId2
    static void addIntroTask(int messageId, int messageId2) {
        // The owner is 0, so only cancelTask(0) reaches this task. Clearing gameOver and paused
        // makes stage 1 wait for a fresh pause and keeps gameOver false until the task ends; when
        // no slot is free, neither flag changes.
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = 0;
            tasks[newSlot][1] = 12;
            tasks[newSlot][5] = 0;
            tasks[newSlot][6] = 0;
            tasks[newSlot][9] = messageId;
            tasks[newSlot][10] = messageId2;
            tasks[newSlot][17] = 0;
            GameWorld.gameOver = false;
            GameWorld.paused = false;
        }
    }

    // ── addFocusTask ───────────────────────────────────
    // type=10: waits for MissionHud.focusCol to equal the column
    static void addFocusTask(int ownerId, int column, int targetSlot) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 10;
            tasks[newSlot][5] = 0;
            // Writing -1 into [9] suppresses the message block of updateTasks case 10. [8] is
            // stored, but neither case 10 reads it in this class.
            tasks[newSlot][9] = -1;
            tasks[newSlot][8] = targetSlot;
            tasks[newSlot][3] = column;
        }
    }

    // ── addCountTask ─────────────────────────────────────
    // type=3: waits until count of creatures of type p[6] exceeds p[7]
    //          messageId1 in p[9], messageId2 in p[10]
    static void addCountTask(int ownerId, int unitType, int messageId, int messageId2) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 3;
            tasks[newSlot][5] = 0;
            tasks[newSlot][6] = unitType;
            tasks[newSlot][9] = messageId;
            tasks[newSlot][10] = messageId2;
            int creatureCount = 0;
            for (int creatureSlot = 64; creatureSlot < 160; creatureSlot++) {
                if (GameWorld.entityPresent[creatureSlot] == 1) {
                    Creature countedCreature = (Creature) GameWorld.entities[creatureSlot];
                    if (countedCreature.type == unitType && countedCreature.side == 0) {
                        creatureCount++;
                    }
                }
            }
            // The count at this moment becomes the baseline that updateTasks case 3 must exceed.
            // Creatures that already exist therefore do not satisfy the task.
            tasks[newSlot][7] = creatureCount;
            // Adding the task switches to queue 0 and restarts MissionHud if a sub mode is already
            // open. That lets the player reach the sub mode again, which triggers the second
            // message.
            MissionHud.activeQueue = 0;
            if (MissionHud.mode == 2 && MissionHud.subMode != 0) {
                MissionHud.start(0);
            }
        }
    }

    // ── addHighlightTask ───────────────────────────
    // type=5: waits until queue progress for type p[6] has started;
    //         sets MissionHud.highlight to p[8] when positive
    static void addHighlightTask(int ownerId, int unitType, int highlightSlot, int messageId, int messageId2) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 5;
            tasks[newSlot][5] = 0;
            tasks[newSlot][6] = unitType;
            tasks[newSlot][8] = highlightSlot;
            tasks[newSlot][9] = messageId;
            tasks[newSlot][10] = messageId2;
            int matchingUnitCount = 0;
            for (int unitEntitySlot = 0; unitEntitySlot < 64; unitEntitySlot++) {
                if (GameWorld.entityPresent[unitEntitySlot] == 1) {
                    Unit checkedUnit = (Unit) GameWorld.entities[unitEntitySlot];
                    if (checkedUnit.unitType == unitType && checkedUnit.team == 0) {
                        matchingUnitCount++;
                    }
                }
            }
            tasks[newSlot][7] = matchingUnitCount;
            // Queue 0 is the one that updateTasks case 5 and drawTasks case 5 read.
            MissionHud.activeQueue = 0;
            // A positive highlight slot is pushed to MissionHud so that case 5 can draw the menu
            // box.
            if (tasks[newSlot][8] > 0) {
                MissionHud.highlight = tasks[newSlot][8];
            }
            // The HUD is restarted with start(0) when it is already in sub mode 1, where the
            // second message is checked, or in sub mode 5.
            if (MissionHud.mode == 2 && MissionHud.subMode == 1) {
                MissionHud.start(0);
            }
            if (MissionHud.mode == 2 && MissionHud.subMode == 5) {
                MissionHud.start(0);
            }
        }
    }

    // ── addSelectTypeTask ──────────────────────────────────────
    // type=6: waits for any player unit of type p[6] to be selected
    // param1=unitType, param2=messageId
    static void addSelectTypeTask(int ownerId, int unitType, int messageId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][5] = 0;
            tasks[newSlot][1] = 6;
            tasks[newSlot][6] = unitType;
            tasks[newSlot][9] = messageId;
        }
    }

    // ── addTargetChoiceTask ─────────────────────────────────────
    // type=7: waits for target p[6] to be chosen in sub mode 3 or 4
    // param1=unitType, param2=messageId1, param3=messageId2, param4=messageId3
    static void addTargetChoiceTask(int ownerId, int unitType, int messageId, int messageId2, int subModeFourMessageId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = ownerId;
            tasks[newSlot][1] = 7;
            tasks[newSlot][5] = 0;
            tasks[newSlot][6] = unitType;
            tasks[newSlot][9] = messageId;
            tasks[newSlot][10] = messageId2;
            tasks[newSlot][8] = subModeFourMessageId;
            // Queue 1 becomes active, the queue that drawTasks case 7 highlights. The HUD is
            // restarted when it is already in sub mode 3 or 4, the two sub modes that updateTasks
            // case 7 watches.
            MissionHud.activeQueue = 1;
            if (MissionHud.mode == 2 && (MissionHud.subMode == 3 || MissionHud.subMode == 4)) {
                MissionHud.start(0);
            }
        }
    }

    // ── addMessageTask ──────────────────────────────────
    // type=11: staged message sequence
    // GameWorld.minimapVisible, canAttack, canMove, canBuild, canSelect set to true
    static void addMessageTask(int message0, int message1, int message2, int message3, int message4,
            int extra0, int extra1, int extra2, int unit0, int unit1, int unit2) {
        // Owner 0 means only cancelTask(0) reaches this task. When no slot is free, none of the
        // GameWorld flags below change.
        int newSlot = findFreeSlot();
        new StringBuffer().append(" Tutorial index = ").append(newSlot).toString();
        new StringBuffer().append(" message0 = ").append(message0)
                .append(" message1 = ").append(message1)
                .append(" message2 = ").append(message2)
                .append(" message3 = ").append(message3)
                .append(" message4 = ").append(message4).toString();
        if (newSlot >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = 0;
            tasks[newSlot][1] = 11;
            tasks[newSlot][5] = 0;
            tasks[newSlot][6] = 0;
            // All five flags are turned on when the task starts. Stage 12 of updateTasks case 11
            // later turns canBuild and canSelect back off.
            GameWorld.minimapVisible = true;
            GameWorld.canAttack = true;
            GameWorld.canMove = true;
            GameWorld.canBuild = true;
            GameWorld.canSelect = true;
            tasks[newSlot][9] = message0;
            new StringBuffer().append(" message0 = ").append(tasks[newSlot][9])
                    .append(" message1 = ").append(tasks[newSlot][10])
                    .append(" message2 = ").append(tasks[newSlot][11])
                    .append(" message3 = ").append(tasks[newSlot][12])
                    .append(" message4 = ").append(tasks[newSlot][19]).toString();
            tasks[newSlot][10] = message1;
            new StringBuffer().append(" message0 = ").append(tasks[newSlot][9])
                    .append(" message1 = ").append(tasks[newSlot][10])
                    .append(" message2 = ").append(tasks[newSlot][11])
                    .append(" message3 = ").append(tasks[newSlot][12])
                    .append(" message4 = ").append(tasks[newSlot][19]).toString();
            tasks[newSlot][11] = message2;
            new StringBuffer().append(" message0 = ").append(tasks[newSlot][9])
                    .append(" message1 = ").append(tasks[newSlot][10])
                    .append(" message2 = ").append(tasks[newSlot][11])
                    .append(" message3 = ").append(tasks[newSlot][12])
                    .append(" message4 = ").append(tasks[newSlot][19]).toString();
            tasks[newSlot][12] = message3;
            new StringBuffer().append(" message0 = ").append(tasks[newSlot][9])
                    .append(" message1 = ").append(tasks[newSlot][10])
                    .append(" message2 = ").append(tasks[newSlot][11])
                    .append(" message3 = ").append(tasks[newSlot][12])
                    .append(" message4 = ").append(tasks[newSlot][19]).toString();
            tasks[newSlot][19] = message4;
            new StringBuffer().append(" message0 = ").append(tasks[newSlot][9])
                    .append(" message1 = ").append(tasks[newSlot][10])
                    .append(" message2 = ").append(tasks[newSlot][11])
                    .append(" message3 = ").append(tasks[newSlot][12])
                    .append(" message4 = ").append(tasks[newSlot][19]).toString();
            tasks[newSlot][20] = extra0;
            tasks[newSlot][21] = extra1;
            tasks[newSlot][22] = extra2;
            tasks[newSlot][14] = unit0;
            tasks[newSlot][15] = unit1;
            tasks[newSlot][16] = unit2;
            // Stage 0 is the entry stage of updateTasks case 11, which needs [9] to be 0 or more
            // to leave it.
            tasks[newSlot][17] = 0;
            new StringBuffer().append(" unit0 = ").append(tasks[newSlot][14])
                    .append(" uni1=").append(tasks[newSlot][15])
                    .append(" unit2=").append(tasks[newSlot][16]).toString();
        }
    }

    // ── addFocusCameraTask ──────────────────────────
    // type=13: camera-focus tutorial task
    // param1=messageId1, param2=messageId2, param3=messageId3, param4=unitId,
    // param5=move step to wait for
    static void addFocusCameraTask(int messageId, int messageId2, int messageId3, int unitId, int awaitedGroup) {
        // Owner 0 means only cancelTask(0) reaches this task. [14] is matched against Unit.phase
        // in updateTasks case 13, [8] is compared there with assignedGroup, and drawTasks case 13
        // also uses [8] to choose the framed row. When no slot is free, the call does nothing.
        int newSlot;
        if ((newSlot = findFreeSlot()) >= 0) {
            tasks[newSlot][0] = 1;
            tasks[newSlot][2] = 0;
            tasks[newSlot][1] = 13;
            tasks[newSlot][5] = 0;
            tasks[newSlot][6] = 0;
            tasks[newSlot][9] = messageId;
            tasks[newSlot][10] = messageId2;
            tasks[newSlot][11] = messageId3;
            tasks[newSlot][14] = unitId;
            tasks[newSlot][8] = awaitedGroup;
            tasks[newSlot][17] = 0;
        }
    }
}
