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

    static void initSlots() {
        tasks = new int[8][];
        for (int _i0 = 0; _i0 < 8; _i0++) {
            tasks[_i0] = new int[25];
            tasks[_i0][0] = 0;
            tasks[_i0][2] = 0;
        }
    }

    static void resetSlots() {
        for (int _i0 = 0; _i0 < 8; _i0++) {
            tasks[_i0][0] = 0;
            tasks[_i0][2] = 0;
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
        int _sel1;
        for (int _i0 = 0; _i0 < 8; _i0++) {
            if (tasks[_i0][0] == 1) {
                int _sel0 = tasks[_i0][1];
                _sel1 = 0;
                switch (_sel0) {

                    // case 0: timed task
                    case 0: {
                        _sel1 = _i0;
                        // The frame count runs only while tasks[i][7] is 0. addMoveTask sets it to
                        // 1, and drawTasks clears it once any direction is held. The timer
                        // therefore starts on the first directional input.
                        if (tasks[_sel1][7] == 0) {
                            tasks[_sel1][5]++;
                        }
                        if (tasks[_sel1][5] > tasks[_sel1][6]) {
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                            // Ending the timed task lifts the selection suspension that
                            // addMoveTask set.
                            SelectionController.suspended = false;
                        }
                        break;
                    }

                    // case 1: wait for a player unit to reach the marked point
                    case 1: {
                        _sel1 = _i0;
                        // Most tasks cycle tasks[i][5] through 0..3. Drawing picks the second
                        // sprite frame when it is above 2, so the hint blinks once every four
                        // frames.
                        tasks[_sel1][5]++;
                        if (tasks[_sel1][5] >= 4) {
                            tasks[_sel1][5] = 0;
                        }
                        // The message in [9] is queued only once. It is then set to -1 even when
                        // loadState blocks the queue, so the message is dropped rather than
                        // retried.
                        if (tasks[_sel1][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        int _spawnI;
                        for (_spawnI = 0; _spawnI < 64; _spawnI++) {
                            if (GameWorld.entityPresent[_spawnI] != 1) {
                                continue;
                            }
                            Unit _spawnPlayer = (Unit) GameWorld.entities[_spawnI];
                            if (_spawnPlayer.team != 0) {
                                continue;
                            }
                            int _spawnDX = tasks[_sel1][3] - _spawnPlayer.posX;
                            int _spawnDY = tasks[_sel1][4] - _spawnPlayer.posY;
                            // The nearness test uses Manhattan distance, with 60 world units for
                            // completion. The draw side uses 30 from the cursor to show the arrow.
                            if (Math.abs(_spawnDX) + Math.abs(_spawnDY) < 60) {
                                tasks[_sel1][0] = 0;
                                tasks[_sel1][2] = 0;
                                if (tasks[_sel1][7] != -1) {
                                    // The marker id is -1 when no entity could be allocated. That
                                    // case skips removal.
                                    Actor _spawnArrowEnt = GameWorld.findEntityById(tasks[_sel1][7]);
                                    Object _spawnArrow = null;
                                    GameWorld.removeEntity(_spawnArrowEnt);
                                }
                                break;
                            }
                        }
                        break;
                    }

                    // case 2: marker follows the target entity until the attack action or the target is gone
                    case 2: {
                        _sel1 = _i0;
                        if (tasks[_sel1][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        tasks[_sel1][5]++;
                        if (tasks[_sel1][5] >= 4) {
                            tasks[_sel1][5] = 0;
                        }
                        int uclick = 0;
                        // Case 2 also completes on a released press in attack action, unless
                        // selection is blocked.
                        if (SelectionController.getActionType() == 4 && MainCanvas.isReleased(4112) && !SelectionController.blocked) {
                            uclick = 1;
                        }
                        // A target id of 0 or less means a fixed point with no entity to follow.
                        // The task then ends only through the attack action.
                        if (tasks[_sel1][18] > 0) {
                            Actor _qEntity;
                            // A target that can no longer be found counts as done, so the task
                            // never waits on a vanished entity.
                            if ((_qEntity = GameWorld.findEntityById(tasks[_sel1][18])) == null) {
                                uclick = 1;
                            } else {
                                // This looks up the marker each frame. A task that got no
                                // marker (id -1) follows its target without one.
                                Actor _qArrow = GameWorld.findEntityById(tasks[_sel1][7]);
                                if (_qArrow != null) {
                                    _qArrow.posX = _qEntity.posX;
                                    // The marker is kept 16 pixels above the target, matching its
                                    // placement when the task was added.
                                    _qArrow.posY = _qEntity.posY - 16;
                                }
                                switch (_qEntity.kind) {
                                    case 5: {
                                        Unit _seen = (Unit) _qEntity;
                                        Object _seenObj = null;
                                        // Units count as dead at health 0 or below, creatures only
                                        // below 0.
                                        if (_seen.health <= 0) { uclick = 1; }
                                        break;
                                    }
                                    case 6: {
                                        Creature _cm = (Creature) _qEntity;
                                        Object _cmObj = null;
                                        if (_cm.health < 0) { uclick = 1; }
                                        break;
                                    }
                                }
                            }
                        }
                        if (uclick != 0) {
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                            if (tasks[_sel1][7] != -1) {
                                Actor _qArrow2 = GameWorld.findEntityById(tasks[_sel1][7]);
                                Object _qArrowObj2 = null;
                                GameWorld.removeEntity(_qArrow2);
                            }
                        }
                        break;
                    }

                    // case 3: waiting until more creatures of the type exist
                    case 3: {
                        _sel1 = _i0;
                        tasks[_sel1][5]++;
                        if (tasks[_sel1][5] >= 4) {
                            tasks[_sel1][5] = 0;
                        }
                        if (tasks[_sel1][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        // The second message plays once, when the player opens sub mode 2 with
                        // this type as the target.
                        if (tasks[_sel1][10] >= 0
                                && MissionHud.mode == 2 && MissionHud.subMode == 2
                                && MissionHud.subTarget == tasks[_sel1][6]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][10] = -1;
                        }
                        int _cre3 = 0;
                        // Creatures occupy entity slots 64 to 159, and player units 0 to 63. The
                        // casts depend on that split.
                        for (int _ci = 64; _ci < 160; _ci++) {
                            if (GameWorld.entityPresent[_ci] != 1) {
                                continue;
                            }
                            Creature _cEnt = (Creature) GameWorld.entities[_ci];
                            if (_cEnt.type == tasks[_sel1][6] && _cEnt.side == 0) {
                                _cre3++;
                            }
                        }
                        // [7] holds the creature count taken when the task was added. Any new
                        // creature of the type on side 0 ends the task.
                        if (_cre3 > tasks[_sel1][7]) {
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                        }
                        break;
                    }

                    // case 4: blink until the given slot is selected
                    case 4: {
                        _sel1 = _i0;
                        tasks[_sel1][5]++;
                        // Case 4 flips the shared blink flag every two frames. It leaves the flag
                        // on at the end so the blinked item stays visible.
                        if (tasks[_sel1][5] >= 2) {
                            tasks[_sel1][5] = 0;
                            MissionHud.blinkOn = !MissionHud.blinkOn;
                        }
                        if (tasks[_sel1][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        if (GameWorld.selectedSlot == tasks[_sel1][8]) {
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                            MissionHud.blinkOn = true;
                        }
                        break;
                    }

                    // case 5: wait until queue progress for the type has started
                    case 5: {
                        _sel1 = _i0;
                        tasks[_sel1][5]++;
                        if (tasks[_sel1][5] >= 4) {
                            tasks[_sel1][5] = 0;
                        }
                        if (tasks[_sel1][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        if (tasks[_sel1][10] >= 0
                                && MissionHud.mode == 2 && MissionHud.subMode == 1
                                && MissionHud.queues[0][MissionHud.queueIndices[0]] == tasks[_sel1][6]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][10] = -1;
                        }
                        // queueProgress of -1 means not started. Any other value ends the task.
                        if (GameWorld.queueProgress[0][tasks[_sel1][6]] != -1) {
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                        }
                        break;
                    }

                    // case 6: waiting for player to select any unit of type
                    case 6: {
                        _sel1 = _i0;
                        if (tasks[_sel1][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        tasks[_sel1][5]++;
                        if (tasks[_sel1][5] >= 4) {
                            tasks[_sel1][5] = 0;
                        }
                        int _cnt6 = 0;
                        for (int _si6 = 0; _si6 < 64; _si6++) {
                            if (GameWorld.entityPresent[_si6] != 1) {
                                continue;
                            }
                            Unit _p6 = (Unit) GameWorld.entities[_si6];
                            if (_p6.unitType == tasks[_sel1][6] && _p6.team == 0 && _p6.selected) {
                                _cnt6++;
                            }
                        }
                        if (_cnt6 > 0) {
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                        }
                        break;
                    }

                    // case 7: wait for the target to be chosen in sub mode 3 or 4
                    case 7: {
                        _sel1 = _i0;
                        tasks[_sel1][5]++;
                        if (tasks[_sel1][5] >= 4) {
                            tasks[_sel1][5] = 0;
                        }
                        if (tasks[_sel1][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        // Choosing the target in sub mode 3 plays [10] and ends the task. Sub mode
                        // 4 plays [8] instead. Whichever happens first ends it.
                        if (tasks[_sel1][10] >= 0
                                && MissionHud.mode == 2 && MissionHud.subMode == 3
                                && MissionHud.target == tasks[_sel1][6]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][10] = -1;
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                        }
                        if (tasks[_sel1][8] >= 0
                                && MissionHud.mode == 2 && MissionHud.subMode == 4
                                && MissionHud.target == tasks[_sel1][6]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][8], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][8] = -1;
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                        }
                        break;
                    }

                    // case 9: waiting for the grid cell at (row, col) to change
                    case 9: {
                        _sel1 = _i0;
                        tasks[_sel1][5]++;
                        if (tasks[_sel1][5] >= 4) {
                            tasks[_sel1][5] = 0;
                        }
                        if (tasks[_sel1][8] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][8], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][8] = -1;
                        }
                        // Hint messages [9] and [10] play when the cursor reaches the target cell
                        // in mode 7 or mode 8 respectively.
                        if (tasks[_sel1][9] >= 0
                                && MissionHud.mode == 7
                                && MissionHud.rowBase + MissionHud.rowOffset == tasks[_sel1][4]
                                && MissionHud.colIndex == tasks[_sel1][3]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        if (tasks[_sel1][10] >= 0
                                && MissionHud.mode == 8
                                && MissionHud.rowBase + MissionHud.rowOffset == tasks[_sel1][4]
                                && MissionHud.colIndex == tasks[_sel1][3]) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][10] = -1;
                        }
                        // Row [4] and column [3] must be within the grid. Any value above -2 ends
                        // the task.
                        if (TechSlots.slotState[tasks[_sel1][4]][tasks[_sel1][3]] > -2) {
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                        }
                        break;
                    }

                    // case 10: MissionHud.focusCol check for grid column alignment
                    case 10: {
                        _sel1 = _i0;
                        tasks[_sel1][5]++;
                        if (tasks[_sel1][5] >= 4) {
                            tasks[_sel1][5] = 0;
                        }
                        if (tasks[_sel1][9] >= 0) {
                            if (GameWorld.loadState == 0) {
                                DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            tasks[_sel1][9] = -1;
                        }
                        if (MissionHud.focusCol == tasks[_sel1][3]) {
                            tasks[_sel1][0] = 0;
                            tasks[_sel1][2] = 0;
                        }
                        break;
                    }

                    // case 11: staged message sequence
                    case 11: {
                        _sel1 = _i0;
                        int _stage11 = tasks[_sel1][17];
                        // Any entity attached through [7] is updated by this task every frame,
                        // whatever the stage.
                        Actor _entity11 = GameWorld.findEntityById(tasks[_sel1][7]);
                        if (_entity11 != null) {
                            _entity11.update();
                        }
                        switch (_stage11) {
                            case 0: {
                                // Stage 0 only advances while the game is running and a first
                                // message is set. The first message itself is never queued here.
                                if (!GameWorld.gameOver && tasks[_sel1][9] >= 0) {
                                    tasks[_sel1][9] = -1;
                                    tasks[_sel1][17] = 1;
                                }
                                break;
                            }
                            case 1: {
                                // Stages 1 and 2 queue their fixed texts only after gameOver.
                                // Stage 2 then jumps straight to 12.
                                if (GameWorld.gameOver && GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(144, 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tasks[_sel1][5] = 0;
                                    tasks[_sel1][17] = 2;
                                }
                                break;
                            }
                            case 2: {
                                if (GameWorld.gameOver && GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(145, 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tasks[_sel1][5] = 0;
                                    tasks[_sel1][17] = 12;
                                }
                                break;
                            }
                            // The task ends only once the dialog accepts input. It then disables
                            // building and selecting, which addMessageTask had enabled. The owner
                            // id is not cleared.
                            case 12: {
                                if (!DialogScreen.inputReady) {
                                    break;
                                }
                                tasks[_sel1][0] = 0;
                                GameWorld.canBuild = false;
                                GameWorld.canSelect = false;
                                break;
                            }
                        }
                        break;
                    }

                    // case 12: show the first message, wait for the paused flag, show the second message
                    case 12: {
                        _sel1 = _i0;
                        // Stage 1 keeps polling the paused flag. Stage 2 sets the stage back to 1
                        // while also freeing the slot.
                        switch (tasks[_sel1][17]) {
                            case 0: {
                                if (GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tasks[_sel1][17] = 1;
                                }
                                break;
                            }
                            case 1: {
                                new StringBuffer().append(" Level._b5IsPressed = ").append(GameWorld.paused).toString();
                                if (GameWorld.paused) {
                                    tasks[_sel1][17] = 2;
                                }
                                break;
                            }
                            // The slot is freed only after the second message is queued, so a busy
                            // load state delays the end.
                            case 2: {
                                if (GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(tasks[_sel1][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tasks[_sel1][17] = 1;
                                    tasks[_sel1][0] = 0;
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
                        _sel1 = _i0;
                        int _stage13 = tasks[_sel1][17];
                        int _entityIdx = 0;
                        switch (_stage13) {
                            case 0: {
                                if (tasks[_sel1][9] >= 0) {
                                    if (GameWorld.loadState == 0) {
                                        DialogScreen.enqueue(tasks[_sel1][9], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    }
                                    tasks[_sel1][9] = -1;
                                    tasks[_sel1][17] = 1;
                                }
                                break;
                            }
                            case 1: {
                                int _cx = -1;
                                int _cy = -1;
                                // This finds the first player unit whose phase equals [14].
                                // Position -1 on either axis means no match, and the stage waits.
                                for (int _i13 = 0; _i13 < 64; _i13++) {
                                    if (GameWorld.entityPresent[_i13] != 1) {
                                        continue;
                                    }
                                    Unit _p = (Unit) GameWorld.entities[_i13];
                                    if (_p.phase == tasks[_sel1][14]) {
                                        int _px = _p.posX;
                                        _cx = _px;
                                        _cy = _p.posY;
                                        break;
                                    }
                                }
                                if (_cx != -1 && _cy != -1) {
                                    // The camera target centres the unit in the view and is
                                    // clamped to the map edges. For example, a unit at x 50 with
                                    // view width 240 gives -70, which is clamped to 0.
                                    int _camX = _cx - (GameScreen.viewWidth >> 1);
                                    int _camY = _cy - (GameScreen.viewHeight >> 1);
                                    if (_camX < 0) { _camX = 0; }
                                    if (_camX > MapView.pixelWidth - GameScreen.viewWidth) {
                                        _camX = MapView.pixelWidth - GameScreen.viewWidth;
                                    }
                                    if (_camY < 0) { _camY = 0; }
                                    if (_camY > MapView.pixelHeight - GameScreen.viewHeight) {
                                        _camY = MapView.pixelHeight - GameScreen.viewHeight;
                                    }
                                    CameraController.setTarget(_camX, _camY);
                                    tasks[_sel1][17] = 2;
                                }
                                break;
                            }
                            case 2: {
                                // The marker is spawned only after the camera reaches its target,
                                // so it appears on screen.
                                if (CameraController.camX != CameraController.targetX || CameraController.camY != CameraController.targetY) {
                                    break;
                                }
                                Actor _ent13 = GameWorld.allocEntity(2);
                                // If no entity can be allocated, the stage is retried on the next
                                // frame.
                                if (_ent13 == null) {
                                    break;
                                }
                                int _cx = -1;
                                int _cy = -1;
                                for (int _i13 = 0; _i13 < 64; _i13++) {
                                    if (GameWorld.entityPresent[_i13] != 1) {
                                        continue;
                                    }
                                    Unit _p = (Unit) GameWorld.entities[_i13];
                                    if (_p.phase == tasks[_sel1][14]) {
                                        int _px = _p.posX;
                                        _cx = _px;
                                        _cy = _p.posY;
                                        break;
                                    }
                                }
                                // This repeats the unit search, because the unit may have moved
                                // during the scroll. If no unit matches, the marker is placed at
                                // (-1, -1).
                                _ent13.configure(_cx, _cy, 11, 0, 0, 2, -1, 0);
                                tasks[_sel1][7] = _ent13.getNetId();
                                tasks[_sel1][5] = 0;
                                tasks[_sel1][17] = 3;
                                break;
                            }
                            case 3: {
                                // A unit for [14] that is gone counts as selected, so the task
                                // never waits on a vanished unit.
                                Unit _u13 = (Unit) GameWorld.findEntityByType(5, tasks[_sel1][14]);
                                if (_u13 != null && !_u13.selected) {
                                    break;
                                }
                                GameWorld.removeEntityById(tasks[_sel1][7]);
                                // Without a second message the task stays in stage 3. The marker
                                // is removed again on each later frame.
                                if (tasks[_sel1][10] < 0) {
                                    break;
                                }
                                if (GameWorld.loadState == 0) {
                                    DialogScreen.enqueue(tasks[_sel1][10], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                }
                                tasks[_sel1][10] = -1;
                                tasks[_sel1][5] = 0;
                                tasks[_sel1][17] = 4;
                                break;
                            }
                            case 4: {
                                if (MissionHud.mode == 3) {
                                    tasks[_sel1][5] = 0;
                                    tasks[_sel1][17] = 5;
                                }
                                break;
                            }
                            case 5: {
                                // The task ends when the unit's group (corpseState) reaches [8]. With no
                                // third message set, it stays here indefinitely. A unit that is
                                // gone counts as grouped.
                                Unit _u13 = (Unit) GameWorld.findEntityByType(5, tasks[_sel1][14]);
                                if (_u13 != null && _u13.corpseState != tasks[_sel1][8]) {
                                    break;
                                }
                                if (tasks[_sel1][11] >= 0) {
                                    if (GameWorld.loadState == 0) {
                                        DialogScreen.enqueue(tasks[_sel1][11], 29, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    }
                                    tasks[_sel1][11] = -1;
                                    // The slot is freed without clearing the owner id, so
                                    // cancelTask with owner 0 still matches it.
                                    tasks[_sel1][0] = 0;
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
        for (int _i0 = 0; _i0 < 8; _i0++) {
            if (tasks[_i0][0] == 1) {
                int _sel0 = tasks[_i0][1];
                int _sel1 = 0;
                switch (_sel0) {
                    default: {
                        break;
                    }

                    // case 0: direction arrows; a held direction clears [7]
                    case 0: {
                        // Screen position equals world position minus the camera offset, shifted
                        // down by the HUD height.
                        int screenX = 0 + SelectionController.cursorX - CameraController.camX;
                        int screenY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                        _sel1 = _i0;
                        Sprite arrowSpr = SpriteTable.entries[9];
                        // Holding a direction swaps its arrow to the pressed frame. It also clears
                        // [7], which starts the timer in updateTasks.
                        if (MainCanvas.isHeld(513)) {
                            tasks[_sel1][7] = 0;
                            arrowSpr.drawFrame(32, screenX, screenY - 32, 0);
                        } else {
                            arrowSpr.drawFrame(31, screenX, screenY - 32, 0);
                        }
                        if (MainCanvas.isHeld(2052)) {
                            tasks[_sel1][7] = 0;
                            arrowSpr.drawFrame(38, screenX - 32, screenY, 0);
                        } else {
                            arrowSpr.drawFrame(37, screenX - 32, screenY, 0);
                        }
                        if (MainCanvas.isHeld(8200)) {
                            tasks[_sel1][7] = 0;
                            arrowSpr.drawFrame(34, screenX + 32, screenY, 0);
                        } else {
                            arrowSpr.drawFrame(33, screenX + 32, screenY, 0);
                        }
                        if (MainCanvas.isHeld(32770)) {
                            tasks[_sel1][7] = 0;
                            arrowSpr.drawFrame(36, screenX, screenY + 32, 0);
                        } else {
                            arrowSpr.drawFrame(35, screenX, screenY + 32, 0);
                        }
                        break;
                    }

                    // case 1: arrow near cursor
                    case 1: {
                        _sel1 = _i0;
                        int _selScreenX = 0;
                        int _selScreenY = 0;
                        int _selDX = tasks[_sel1][3] - SelectionController.cursorX;
                        int _selDY = tasks[_sel1][4] - SelectionController.cursorY;
                        // The arrow shows only while the cursor is within 30 units, Manhattan
                        // distance, of the point, and only in mode 1.
                        if (Math.abs(_selDX) + Math.abs(_selDY) >= 30) break;
                        Sprite _selSprite = SpriteTable.entries[9];
                        int _selCursorX = 0 + SelectionController.cursorX - CameraController.camX;
                        int _selCursorY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                        if (MissionHud.mode == 1) {
                            if (tasks[_sel1][5] > 2) {
                                _selSprite.drawFrame(40, _selCursorX, _selCursorY + 24, 0);
                            } else {
                                _selSprite.drawFrame(39, _selCursorX, _selCursorY + 24, 0);
                            }
                        }
                        break;
                    }

                    // case 2: arrow near cursor in attack action
                    case 2: {
                        _sel1 = _i0;
                        int _atkDX = tasks[_sel1][3] - SelectionController.cursorX;
                        int _atkDY = tasks[_sel1][4] - SelectionController.cursorY;
                        // This draws only while the attack action is active.
                        if (SelectionController.getActionType() != 4) break;
                        if (Math.abs(_atkDX) + Math.abs(_atkDY) >= 30) break;
                        Sprite _atkSprite = SpriteTable.entries[9];
                        int _atkCursorX = 0 + SelectionController.cursorX - CameraController.camX;
                        int _atkCursorY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                        if (MissionHud.mode == 1) {
                            if (tasks[_sel1][5] > 2) {
                                _atkSprite.drawFrame(40, _atkCursorX, _atkCursorY + 24, 0);
                            } else {
                                _atkSprite.drawFrame(39, _atkCursorX, _atkCursorY + 24, 0);
                            }
                        }
                        break;
                    }

                    // case 3: queue highlight, or arrow and labels
                    case 3: {
                        GfxPainter g = painter;
                        _sel1 = _i0;
                        if (MissionHud.mode == 2) {
                            if (MissionHud.subMode != 2 && MissionHud.activeQueue == 0 && MissionHud.subMode != 5) {
                                byte _qp = MissionHud.queueIndices[0];
                                byte _qs = MissionHud.queueStarts[0];
                                byte[] _qq = MissionHud.queues[0];
                                int _ux = 99;
                                byte _qe = MissionHud.queueEnds[0];
                                int _qf = 0;
                                // A queue entry matches the task's type either directly or with 50
                                // added, so both forms of the type are highlighted.
                                if (_qp != -1 && (_qq[_qp] == tasks[_sel1][6] || _qq[_qp] - 50 == tasks[_sel1][6])) {
                                    // Queue entries sit 39 pixels apart, starting at 99, counted
                                    // from the first visible index. For example, entry 3 with
                                    // start 1 is at 99 + 2*39 = 177.
                                    int _uy = 99 + (_qp - _qs) * 39;
                                    _qf = 1;
                                    if (tasks[_sel1][5] > 0 && MissionHud.subMode != 2 && MissionHud.subMode != 5) {
                                        drawArrowLeft(_sel1, _uy, g);
                                    }
                                } else {
                                    // This scans only the cellWidth visible entries, from
                                    // queueStarts onward. The flag _qf limits the highlight to the
                                    // first match.
                                    for (int _q0 = _qs; _q0 < _qs + GameScreen.cellWidth; _q0++) {
                                        if ((_qq[_q0] == tasks[_sel1][6] || _qq[_q0] - 50 == tasks[_sel1][6]) && _qf == 0) {
                                            _qf = 1;
                                            if (tasks[_sel1][5] > 0 && MissionHud.subMode != 2 && MissionHud.subMode != 5) {
                                                drawArrowRight(_sel1, _ux, g);
                                            }
                                        }
                                        _ux += 39;
                                    }
                                }
                                // When the type is not visible, a banner above or below points
                                // toward it. Here the type number is compared with the first and
                                // last visible entries, so the queue is assumed sorted by type.
                                if (_qf == 0 && tasks[_sel1][6] < _qq[_qs] && tasks[_sel1][5] > 0) {
                                    drawBannerTop(_sel1, g);
                                }
                                // The bottom banner is shown only if entries exist past the
                                // visible window, which keeps the index within queueEnds.
                                if (_qf == 0 && _qs + GameScreen.cellWidth < _qe
                                        && tasks[_sel1][6] >= _qq[_qs + GameScreen.cellWidth]
                                        && tasks[_sel1][5] > 0) {
                                    drawBannerBottom(_sel1, g);
                                }
                            }
                            break;
                        }
                        // In mode 1, an arrow and two fixed labels are drawn at the bottom centre
                        // instead of the queue highlight.
                        if (MissionHud.mode == 1) {
                            Sprite _modSprite = SpriteTable.entries[9];
                            int _modFrame;
                            if (tasks[_sel1][5] > 2) {
                                _modFrame = 78;
                            } else {
                                _modFrame = 79;
                            }
                            Font.setFont(GameScreen.drawables[0]);
                            int _modTH = Font.lineHeight();
                            _modSprite.drawFrame(_modFrame, GameScreen.screenWidth >> 1, GameScreen.screenHeight - _modTH, 0);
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
                        _sel1 = _i0;
                        if (MissionHud.mode == 2) {
                            if (MissionHud.subMode != 1 && MissionHud.subMode != 2 && MissionHud.activeQueue == 0) {
                                byte _qp = MissionHud.queueIndices[0];
                                byte _qs = MissionHud.queueStarts[0];
                                byte[] _qq = MissionHud.queues[0];
                                int _ux = 99;
                                int _qf = 0;
                                if (_qp != -1 && (_qq[_qp] == tasks[_sel1][6] || _qq[_qp] - 50 == tasks[_sel1][6])) {
                                    _qf = 1;
                                    drawArrowLeft(_sel1, 99 + (_qp - _qs) * 39, g);
                                } else {
                                    for (int _q0 = _qs; _q0 < _qs + GameScreen.cellWidth; _q0++) {
                                        if ((_qq[_q0] == tasks[_sel1][6] || _qq[_q0] - 50 == tasks[_sel1][6]) && _qf == 0) {
                                            _qf = 1;
                                            drawArrowRight(_sel1, _ux, g);
                                        }
                                        _ux += 39;
                                    }
                                }
                                // In this case the type number is compared with the start index
                                // itself rather than with the queue entry there.
                                if (_qf == 0 && tasks[_sel1][6] < _qs && tasks[_sel1][5] > 0) {
                                    drawBannerTop(_sel1, g);
                                }
                                if (_qf == 0 && tasks[_sel1][6] >= _qs + GameScreen.cellWidth && tasks[_sel1][5] > 0) {
                                    drawBannerBottom(_sel1, g);
                                }
                            }
                            if (MissionHud.subMode == 1) {
                                int _slHighlight = tasks[_sel1][8];
                                int _slType = tasks[_sel1][6];
                                if (_slHighlight > 0
                                        && _slType == MissionHud.queues[MissionHud.activeQueue][MissionHud.queueIndices[MissionHud.activeQueue]]) {
                                    byte _slCur = MissionHud.queueIndices[MissionHud.activeQueue];
                                    byte _slBase = MissionHud.queueStarts[MissionHud.activeQueue];
                                    int _slStatusY = GameScreen.rightEdgeX;
                                    int _slQTH = 0;
                                    // The base y starts 40 pixels above the current queue entry.
                                    // It moves down 16 pixels for every slot index below the
                                    // highlighted one, because the loop adds 16 only when _slI is
                                    // not the highlighted slot.
                                    int _slBaseY = 99 + (_slCur - _slBase) * 39 - 48 + 8;
                                    for (int _slI = 1; _slI < 7; _slI++) {
                                        if (_slI == _slHighlight) {
                                            // Nothing is drawn on frames where the timer is 0, so
                                            // the box blinks with the 0..3 timer.
                                            if (tasks[_sel1][5] <= 0) break;
                                            int _slMenuTH = 0;
                                            int _slY;
                                            // Entries at queue index 2 or above put the menu 33
                                            // pixels higher, and then move it 29 pixels lower
                                            // below, than entries 0 and 1. The net result is 4
                                            // pixels lower, against 3 pixels higher for entries 0
                                            // and 1.
                                            if (_slCur < 2) {
                                                _slY = 99 + (_slCur - _slBase) * 39 - 5 - 19;
                                            } else {
                                                _slY = 99 + (_slCur - _slBase) * 39 - 5 - 33 - 19;
                                            }
                                            int _slH = GameScreen.viewWidth - 137 + 6;
                                            if (MissionHud.queueIndices[MissionHud.activeQueue] < 2) {
                                                _slY -= 3;
                                            } else {
                                                _slY += 29;
                                            }
                                            // Each menu row is 11 pixels tall. Slot 1 is therefore
                                            // 11 pixels below _slY.
                                            int _slY2 = _slY + _slI * 11;
                                            g.setColor(16776960);
                                            // When MissionHud.highlight matches this task's slot,
                                            // the menu row is framed. Otherwise the box at the
                                            // status position is framed instead.
                                            if (MissionHud.highlight == _slHighlight) {
                                                g.drawRect(_slH, _slY2, 61, 12);
                                            } else {
                                                g.drawRect(_slStatusY - 18, _slBaseY - 8, 36, 16);
                                            }
                                            break;
                                        }
                                        _slBaseY += 16;
                                    }
                                }
                            }
                            break;
                        }
                        if (MissionHud.mode == 1) {
                            Sprite _modSprite = SpriteTable.entries[9];
                            int _modFrame;
                            if (tasks[_sel1][5] > 2) {
                                _modFrame = 43;
                            } else {
                                _modFrame = 44;
                            }
                            Font.setFont(GameScreen.drawables[0]);
                            int _modTH = Font.lineHeight();
                            _modSprite.drawFrame(_modFrame, GameScreen.screenWidth >> 1, GameScreen.screenHeight - _modTH, 0);
                            Font.getText(103, blankText);
                            Font.drawText(blankText, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 45, 33);
                            Font.getText(121, blankText);
                            Font.drawText(blankText, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 33);
                        }
                        break;
                    }

                    // case 6: player unit selection: arrow over unselected units + arrow at cursor
                    case 6: {
                        _sel1 = _i0;
                        int _slSel6 = SelectionController.targetIndex & 0xFFFF;
                        Sprite _slSpr6 = SpriteTable.entries[11];
                        for (int _slI6 = 0; _slI6 < 64; _slI6++) {
                            if (GameWorld.entityPresent[_slI6] != 1) {
                                continue;
                            }
                            Unit _slP6 = (Unit) GameWorld.entities[_slI6];
                            if (_slP6.unitType == tasks[_sel1][6] && _slP6.team == 0 && !_slP6.selected) {
                                int _slSx6 = 0 + _slP6.posX - CameraController.camX;
                                int _slSy6 = GameScreen.hudHeight + _slP6.posY - CameraController.camY;
                                if (MissionHud.mode == 1) {
                                    if (tasks[_sel1][5] > 2) {
                                        _slSpr6.drawFrame(2, _slSx6, _slSy6 - 24, 0);
                                    } else {
                                        _slSpr6.drawFrame(3, _slSx6, _slSy6 - 24, 0);
                                    }
                                }
                            }
                        }
                        if (_slSel6 >= 0 && _slSel6 < 64) {
                            // findEntityById receives the full targetIndex. Only the low 16 bits
                            // are range-checked against the 64 unit slots.
                            Unit _slSel6P = (Unit) GameWorld.findEntityById(SelectionController.targetIndex);
                            if (_slSel6P != null && _slSel6P.unitType == tasks[_sel1][6]) {
                                Sprite _slArrowSpr6 = SpriteTable.entries[9];
                                int _slArrowX6 = 0 + SelectionController.cursorX - CameraController.camX;
                                int _slArrowY6 = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                                if (MissionHud.mode == 1) {
                                    if (tasks[_sel1][5] > 2) {
                                        _slArrowSpr6.drawFrame(40, _slArrowX6, _slArrowY6 + 24, 0);
                                    } else {
                                        _slArrowSpr6.drawFrame(39, _slArrowX6, _slArrowY6 + 24, 0);
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // case 7: queue highlight, or arrow while the type's status is 0
                    case 7: {
                        GfxPainter g = painter;
                        _sel1 = _i0;
                        int _slType7 = tasks[_sel1][6];
                        if (MissionHud.mode == 2) {
                            if (MissionHud.subMode != 3 && MissionHud.subMode != 4 && MissionHud.activeQueue == 1) {
                                byte _q7p = MissionHud.queueIndices[1];
                                byte _q7s = MissionHud.queueStarts[1];
                                byte[] _q7q = MissionHud.queues[1];
                                int _q7ux = 99;
                                int _q7f = 0;
                                if (_q7p != -1 && (_q7q[_q7p] == tasks[_sel1][6] || _q7q[_q7p] - 50 == tasks[_sel1][6])) {
                                    int _q7uy = 99 + (_q7p - _q7s) * 39;
                                    _q7f = 1;
                                    drawArrowLeft(_sel1, _q7uy, g);
                                } else {
                                    for (int _q7q0 = _q7s; _q7q0 < _q7s + GameScreen.cellWidth; _q7q0++) {
                                        if ((_q7q[_q7q0] == _slType7 || _q7q[_q7q0] - 50 == _slType7) && _q7f == 0) {
                                            _q7f = 1;
                                            drawArrowRight(_sel1, _q7ux, g);
                                        }
                                        _q7ux += 39;
                                    }
                                }
                                // The same index comparison is used for queue 1.
                                if (_q7f == 0 && _slType7 < _q7s && tasks[_sel1][5] > 0) {
                                    drawBannerTop(_sel1, g);
                                }
                                if (_q7f == 0 && _slType7 >= _q7s + GameScreen.cellWidth && tasks[_sel1][5] > 0) {
                                    drawBannerBottom(_sel1, g);
                                }
                            }
                            break;
                        }
                        // typeStatus must have an entry for every type number used by case 7
                        // tasks.
                        if (MissionHud.mode == 1 && MissionHud.typeStatus[_slType7] == 0) {
                            Sprite _q7spr = SpriteTable.entries[9];
                            if (tasks[_sel1][5] > 2) {
                                _q7spr.drawFrame(78, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
                            } else {
                                _q7spr.drawFrame(79, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
                            }
                        }
                        break;
                    }

                    // case 9: grid cell hints in mode 7, arrow in mode 1
                    case 9: {
                        GfxPainter g = painter;
                        _sel1 = _i0;
                        // Outside modes 7 and 8, only mode 1 draws a hint.
                        if (MissionHud.mode != 7 && MissionHud.mode != 8) {
                            if (MissionHud.mode == 1) {
                                if (tasks[_sel1][5] > 2) {
                                    SpriteTable.entries[42].drawFrame(18, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 33, 0);
                                } else {
                                    SpriteTable.entries[42].drawFrame(19, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 33, 0);
                                }
                            }
                            break;
                        }
                        if (MissionHud.mode == 7) {
                            int _slA = 0;
                            int _slB = 1;
                            // This counts the rows between the current rowOffset and the target
                            // row whose cost entry has its bit set in unlockMask[0]. The counter
                            // starts at 1. If the count passes 3, the target is shown as lying
                            // beyond the visible rows.
                            if (tasks[_sel1][4] > MissionHud.rowOffset) {
                                for (int _slC = MissionHud.rowOffset + 1; _slC < tasks[_sel1][4] + 1; _slC++) {
                                    // The index is _slC - 1 because rows are 1-based in the loop.
                                    // costTable[0][spawnX] must therefore hold at least
                                    // tasks[i][4] entries.
                                    byte _slCP = MissionHud.costTable[0][GameWorld.spawnX][_slC - 1];
                                    if ((MissionHud.unlockMask[0] & 1 << _slCP) != 0) {
                                        _slB++;
                                    }
                                }
                            }
                            // A target row above the current offset shows only the upper hint
                            // sprite. The box is not drawn.
                            if (tasks[_sel1][4] < MissionHud.rowOffset) {
                                SpriteTable.entries[41].drawFrame(3, 220, 70, 0);
                                break;
                            }
                            if (_slB > 3) {
                                SpriteTable.entries[41].drawFrame(2, 220, 230, 0);
                                break;
                            }
                            if (tasks[_sel1][5] > 2) {
                                int _slTC = 0;
                                int _slTR;
                                int _slTS;
                                // The visible row index of the target is counted the same way.
                                // With offset 0 the counting starts at row 1 from 0. Otherwise it
                                // starts at the offset row from -1, so the first unlocked row
                                // counted maps to 0.
                                if (MissionHud.rowOffset == 0) {
                                    _slTS = 0;
                                    _slTR = 1;
                                } else {
                                    _slTR = MissionHud.rowOffset;
                                    _slTS = -1;
                                }
                                while (_slTR < tasks[_sel1][4] + 1) {
                                    byte _slTR2 = MissionHud.costTable[0][GameWorld.spawnX][_slTR - 1];
                                    if ((MissionHud.unlockMask[0] & 1 << _slTR2) != 0) {
                                        _slTS++;
                                    }
                                    _slTR++;
                                }
                                g.setColor(16776960);
                                // Columns are spaced 65 pixels apart and visible rows 62 apart.
                                // For example, column 0 and visible row 0 give a 37x37 box at (96,
                                // 74).
                                g.drawRect(50 + (tasks[_sel1][3] + 1) * 65 - 19, 75 + _slTS * 62 - 1, 37, 37);
                            }
                        }
                        break;
                    }

                    // case 10: blinking box over one of nine map sections
                    case 10: {
                        GfxPainter g = painter;
                        _sel1 = _i0;
                        if (MissionHud.mode == 6) {
                            int _forceW = GameScreen.screenWidth - 20;
                            int _forceH = (GameScreen.screenHeight - 100) - 20;
                            int _forceWidth = MapView.cellCols;
                            int _forceHeight = MapView.cellRows;
                            int _forceRatio1 = 0;
                            int _forceRatio;
                            int _forceRatio2 = 0;
                            int _forceDrawW = 0;
                            int _forceDrawH = 0;
                            // The map is fitted into a box 20 pixels smaller than the screen on
                            // each axis, using whichever axis gives the smaller scale, in
                            // thousandths. For example, a 220x200 box and a 110x50 cell map give
                            // 2000 against 4000, so the scale is 2000 and the drawn map is
                            // 220x100. Both cellCols and cellRows must be non-zero here.
                            if (_forceW * 1000 / _forceWidth <= _forceH * 1000 / _forceHeight) {
                                _forceRatio = _forceW * 1000 / _forceWidth;
                            } else {
                                _forceRatio = _forceH * 1000 / _forceHeight;
                            }
                            _forceDrawW = _forceWidth * _forceRatio / 1000;
                            _forceDrawH = _forceHeight * _forceRatio / 1000;
                            // The drawn map is centred horizontally across the whole screen and
                            // vertically within the box, which starts 20 pixels from the top.
                            int _forceMapX = (GameScreen.screenWidth - _forceDrawW) / 2;
                            int _forceMapY = 20 + (_forceH - _forceDrawH) / 2;
                            int _forceOX = 0;
                            int _forceOY = 0;
                            // Sections 1 to 9 run left to right, then top to bottom, in thirds of
                            // the drawn map. Any other value leaves the offset at 0, the same as
                            // section 1.
                            switch (tasks[_sel1][3]) {
                                case 1: {
                                    _forceOX = 0;
                                    _forceOY = 0;
                                    break;
                                }
                                case 2: {
                                    _forceOX = _forceDrawW / 3;
                                    _forceOY = 0;
                                    break;
                                }
                                case 3: {
                                    _forceOX = (_forceDrawW << 1) / 3;
                                    _forceOY = 0;
                                    break;
                                }
                                case 4: {
                                    _forceOY = _forceDrawH / 3;
                                    _forceOX = 0;
                                    break;
                                }
                                case 5: {
                                    _forceOX = _forceDrawW / 3;
                                    _forceOY = _forceDrawH / 3;
                                    break;
                                }
                                case 6: {
                                    _forceOX = (_forceDrawW << 1) / 3;
                                    _forceOY = _forceDrawH / 3;
                                    break;
                                }
                                case 7: {
                                    _forceOY = (_forceDrawH << 1) / 3;
                                    _forceOX = 0;
                                    break;
                                }
                                case 8: {
                                    _forceOX = _forceDrawW / 3;
                                    _forceOY = (_forceDrawH << 1) / 3;
                                    break;
                                }
                                case 9: {
                                    _forceOX = (_forceDrawW << 1) / 3;
                                    _forceOY = (_forceDrawH << 1) / 3;
                                    break;
                                }
                            }
                            // The box is pushed out by 5 pixels and made 10 pixels wider and
                            // taller, so it frames the section with a 5-pixel margin on every
                            // side.
                            _forceOX -= 5;
                            _forceOY -= 5;
                            g.setColor(16776960);
                            // The box is drawn only on even frames, which makes it blink at half
                            // the frame rate.
                            if (GameScreen.frameCount % 2 == 0) {
                                g.drawRect(_forceOX + _forceMapX, _forceOY + _forceMapY, _forceDrawW / 3 + 10, _forceDrawH / 3 + 10);
                            }
                            break;
                        }
                        if (MissionHud.mode == 1) {
                            Sprite _forceArrow1 = SpriteTable.entries[42];
                            if (tasks[_sel1][5] > 2) {
                                _forceArrow1.drawFrame(20, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
                            } else {
                                _forceArrow1.drawFrame(21, GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
                            }
                        }
                        break;
                    }

                    // case 11: blinking label and sprite before stage 7
                    case 11: {
                        _sel1 = _i0;
                        // Nothing is drawn after game over or outside mode 1. The label blinks
                        // every two frames while the stage is below 7.
                        if (GameWorld.gameOver || MissionHud.mode != 1) break;
                        Sprite _diaSprite = SpriteTable.entries[42];
                        if (GameScreen.frameCount / 2 % 2 == 0 && tasks[_sel1][17] < 7) {
                            Font.setFont(GameScreen.drawables[0]);
                            Font.getText(143, blankText);
                            Font.drawText(blankText, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 45, 33);
                            _diaSprite.drawFrame(0, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 22, 0);
                        } else {
                            _diaSprite.drawFrame(1, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 22, 0);
                        }
                        break;
                    }

                    // case 13: stage overlays
                    case 13: {
                        GfxPainter g = painter;
                        _sel1 = _i0;
                        switch (tasks[_sel1][17]) {
                            // Only stages 4 and 5 draw an overlay.
                            case 4: {
                                Sprite _helpSprite13 = SpriteTable.entries[42];
                                if (GameScreen.frameCount / 2 % 2 == 0) {
                                    _helpSprite13.drawFrame(10, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 22, 0);
                                } else {
                                    _helpSprite13.drawFrame(11, (GameScreen.screenWidth >> 1) - 11, GameScreen.screenHeight - 22, 0);
                                }
                                break;
                            }
                            case 5: {
                                // The box width is the width of text 73 plus half a font height,
                                // and it is centred 36 pixels right of the clamped cursor. Each
                                // step of tasks[i][8] moves the box down 11 pixels, so a value of
                                // 1 puts it at the first row. For example, with [8]=3 the box sits
                                // 22 pixels lower than with [8]=1.
                                int _tipW13 = Font.stringWidth(Font.getText(73, Util.emptyText)) + (Font.lineHeight() >> 1);
                                int _mpx13 = 0 + SelectionController.cursorX - CameraController.camX;
                                int _mpy13 = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
                                // The cursor position is clamped to 32..viewWidth-96 horizontally
                                // and 96..viewHeight-90 vertically, so the box stays within the
                                // view near every edge.
                                if (_mpx13 < 32) { _mpx13 = 32; }
                                if (_mpx13 > GameScreen.viewWidth - 96) {
                                    _mpx13 = GameScreen.viewWidth - 96;
                                }
                                if (_mpy13 < 96) { _mpy13 = 96; }
                                if (_mpy13 > GameScreen.viewHeight - 90) {
                                    _mpy13 = GameScreen.viewHeight - 90;
                                }
                                g.setColor(52224);
                                if (GameScreen.frameCount / 2 % 2 == 0) {
                                    g.drawRect(_mpx13 + 36 - (_tipW13 >> 1),
                                            _mpy13 + (Font.lineHeight() >> 1) + 22 + 11 * (tasks[_sel1][8] - 1),
                                            _tipW13, Font.lineHeight() - 3);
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
     * This frames the queue entry at vertical position x. It is drawn only on frames where the
     * timer is non-zero.
     */
    private static void drawArrowLeft(int i, int x, GfxPainter fbDraw) {
        if (tasks[i][5] > 0) {
            fbDraw.setColor(16776960);
            fbDraw.drawRect(GameScreen.headerY - 27, x - 19, 40, 39);
        }
    }

    /**
     * This is the same frame as drawArrowLeft, but 13 pixels further right, for entries found in
     * the visible scan.
     */
    private static void drawArrowRight(int i, int x, GfxPainter fbDraw) {
        if (tasks[i][5] > 0) {
            fbDraw.setColor(16776960);
            fbDraw.drawRect(GameScreen.headerY - 14, x - 19, 40, 39);
        }
    }

    /**
     * The top banner is drawn at y 75. drawBannerBottom draws at gridRight. Both blink with the
     * timer.
     */
    private static void drawBannerTop(int i, GfxPainter fbDraw) {
        if (tasks[i][5] > 0) {
            fbDraw.setColor(16776960);
            fbDraw.drawRect(GameScreen.headerY - 11, 75, 28, 8);
        }
    }

    private static void drawBannerBottom(int i, GfxPainter fbDraw) {
        if (tasks[i][5] > 0) {
            fbDraw.setColor(16776960);
            fbDraw.drawRect(GameScreen.headerY - 11, GameScreen.lastRowY, 28, 8);
        }
    }

    // ── findFreeSlot ───────────────────────────────────────────
    private static int findFreeSlot() {
        for (int _i2 = 0; _i2 < 8; _i2++) {
            if (tasks[_i2][0] == 0) {
                return _i2;
            }
        }
        return -1;
    }

    // ── cancelTask ──────────────────────
    // Deactivates task slots where tasks[i][2]==ownerId.
    // Case 0 also lifts the selection suspension; case 1 and case 2 also remove the associated
    // marker entity (tasks[i][7]).
    static void cancelTask(int ownerId) {
        // Every slot with this owner is cancelled. Owner 0 also matches free slots and tasks added
        // without an owner.
        for (int _i0 = 0; _i0 < 8; _i0++) {
            if (tasks[_i0][2] == ownerId) {
                tasks[_i0][0] = 0;
                tasks[_i0][2] = 0;
                switch (tasks[_i0][1]) {

                    // case 0: lift the selection suspension that addMoveTask set
                    case 0:
                        SelectionController.suspended = false;
                        break;

                    // case 1: remove marker entity if present
                    case 1:
                    // case 2: remove marker entity if present
                    case 2:
                        // Only move and follow tasks own a marker entity to remove. Other types
                        // leave their entities alone.
                        if (tasks[_i0][7] != -1) {
                            GameWorld.removeEntity(GameWorld.findEntityById(tasks[_i0][7]));
                        }
                }
            }
        }
    }

    // ── addMoveTask ──────────────────────────────────────────
    // type=0: duration in tasks[i][6], suspends SelectionController
    static void addMoveTask(int ownerId, int duration) {
        // Tasks with owners are added only when the tutorial is on. The intro, message and camera
        // tasks are always added.
        if (!GameScreen.tutorialOn) {
            return;
        }
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 0;
            tasks[_slot][5] = 0;
            tasks[_slot][6] = duration;
            // The timer stays frozen until a direction is held, as drawTasks clears this flag.
            tasks[_slot][7] = 1;
            SelectionController.suspended = true;
        }
    }

    // ── addSpawnTask ────────────────────────────────────────
    // type=1: param1=x, param2=y, spawns a marker entity
    static void addSpawnTask(int ownerId, int x, int y, int messageId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        Actor _marker;
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 1;
            tasks[_slot][5] = 0;
            tasks[_slot][3] = x;
            tasks[_slot][4] = y;
            tasks[_slot][9] = messageId;
            // If allocation fails, the marker id is set to -1, which removal checks for.
            if ((_marker = GameWorld.allocEntity(2)) != null) {
                _marker.configure(x, y, 11, 0, 0, 2, -1, 0);
                tasks[_slot][7] = _marker.getNetId();
            } else {
                tasks[_slot][7] = -1;
            }
        }
    }

    // ── addFollowTask ──────────────────────────────────────
    // type=2 (follow): param1=x, param2=y (or from entity), param3=messageId,
    //                  param4=entityNetId (if >0)
    static void addFollowTask(int ownerId, int x, int y, int messageId, int targetId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        Actor _marker;
        Actor _target;
        int _value;
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 2;
            tasks[_slot][18] = targetId;
            tasks[_slot][3] = x;
            tasks[_slot][4] = y;
            if (targetId > 0) {
                // If the target cannot be found, the slot is released again and nothing is
                // spawned.
                if ((_target = GameWorld.findEntityByType(-1, targetId)) == null) {
                    tasks[_slot][0] = 0;
                    tasks[_slot][2] = 0;
                    return;
                }
                tasks[_slot][3] = _target.posX;
                _value = _target.posY;
                tasks[_slot][4] = _value;
                // The target's network id replaces the passed id. updateTasks looks it up with
                // findEntityById.
                _value = _target.getNetId();
                tasks[_slot][18] = _value;
            }
            tasks[_slot][9] = messageId;
            tasks[_slot][5] = 0;
            if ((_marker = GameWorld.allocEntity(2)) != null) {
                // The marker is placed 16 pixels above the target, as updateTasks does when it
                // follows.
                _marker.configure(tasks[_slot][3], tasks[_slot][4] - 16, 12, 6, 0, 4, -1, 0);
                tasks[_slot][7] = _marker.getNetId();
            } else {
                tasks[_slot][7] = -1;
            }
        }
    }

    // ── addWaitTurnTask ────────────────────────────────
    // type=4: waits for the selected slot to equal param1
    // param1=slot index, param2=messageId
    static void addWaitTurnTask(int ownerId, int selectedSlot, int messageId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 4;
            tasks[_slot][8] = selectedSlot;
            tasks[_slot][9] = messageId;
        }
    }

    // ── addLockTask ──────────────────────────────────────
    // type=9: waits for the grid cell at (row=y, col=x) to change
    // p[8], p[9], p[10] = messageIds
    static void addLockTask(int ownerId, int x, int y, int slot, int messageId, int messageId2) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 9;
            tasks[_slot][5] = 0;
            tasks[_slot][3] = x;
            tasks[_slot][4] = y;
            tasks[_slot][8] = slot;
            tasks[_slot][9] = messageId;
            tasks[_slot][10] = messageId2;
        }
    }

    // ── addIntroTask ─────────────────────────────────────
    // type=12: two-message sequence, stage in slot [17]
    //          param0=messageId1, param1=messageId2
    static void addIntroTask(int messageId, int messageId2) {
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = 0;
            tasks[_slot][1] = 12;
            tasks[_slot][5] = 0;
            tasks[_slot][6] = 0;
            tasks[_slot][9] = messageId;
            tasks[_slot][10] = messageId2;
            tasks[_slot][17] = 0;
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
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 10;
            tasks[_slot][5] = 0;
            tasks[_slot][9] = -1;
            tasks[_slot][8] = targetSlot;
            tasks[_slot][3] = column;
        }
    }

    // ── addCountTask ─────────────────────────────────────
    // type=3: waits until count of creatures of type p[6] exceeds p[7]
    //          messageId1 in p[9], messageId2 in p[10]
    static void addCountTask(int ownerId, int unitType, int messageId, int messageId2) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 3;
            tasks[_slot][5] = 0;
            tasks[_slot][6] = unitType;
            tasks[_slot][9] = messageId;
            tasks[_slot][10] = messageId2;
            // The current creature count is stored in [7]. The task ends only once the count rises
            // above it.
            int _fecount3 = 0;
            for (int _i3 = 64; _i3 < 160; _i3++) {
                if (GameWorld.entityPresent[_i3] == 1) {
                    Creature _c16 = (Creature) GameWorld.entities[_i3];
                    if (_c16.type == unitType && _c16.side == 0) {
                        _fecount3++;
                    }
                }
            }
            tasks[_slot][7] = _fecount3;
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
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 5;
            tasks[_slot][5] = 0;
            tasks[_slot][6] = unitType;
            tasks[_slot][8] = highlightSlot;
            tasks[_slot][9] = messageId;
            tasks[_slot][10] = messageId2;
            int _count = 0;
            for (int _i4 = 0; _i4 < 64; _i4++) {
                if (GameWorld.entityPresent[_i4] == 1) {
                    Unit _u4 = (Unit) GameWorld.entities[_i4];
                    if (_u4.unitType == unitType && _u4.team == 0) {
                        _count++;
                    }
                }
            }
            tasks[_slot][7] = _count;
            MissionHud.activeQueue = 0;
            // A positive highlight slot is pushed to MissionHud so that case 5 can draw the menu
            // box.
            if (tasks[_slot][8] > 0) {
                MissionHud.highlight = tasks[_slot][8];
            }
            if (MissionHud.mode == 2 && MissionHud.subMode == 1) {
                MissionHud.start(0);
            }
            if (MissionHud.mode == 2 && MissionHud.subMode == 5) {
                MissionHud.start(0);
            }
        }
    }

    // ── addIdleTask ──────────────────────────────────────
    // type=6: waits for any player unit of type p[6] to be selected
    // param1=unitType, param2=messageId
    static void addIdleTask(int ownerId, int unitType, int messageId) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][5] = 0;
            tasks[_slot][1] = 6;
            tasks[_slot][6] = unitType;
            tasks[_slot][9] = messageId;
        }
    }

    // ── addPauseTask ─────────────────────────────────────
    // type=7: waits for target p[6] to be chosen in sub mode 3 or 4
    // param1=unitType, param2=messageId1, param3=messageId2, param4=messageId3
    static void addPauseTask(int ownerId, int unitType, int messageId, int messageId2, int slot) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = ownerId;
            tasks[_slot][1] = 7;
            tasks[_slot][5] = 0;
            tasks[_slot][6] = unitType;
            tasks[_slot][9] = messageId;
            tasks[_slot][10] = messageId2;
            tasks[_slot][8] = slot;
            // Case 7 works on queue 1. An open sub mode 3 or 4 is restarted so the choice has to
            // be made again.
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
        int _slot = findFreeSlot();
        new StringBuffer().append(" Tutorial index = ").append(_slot).toString();
        new StringBuffer().append(" message0 = ").append(message0)
                .append(" message1 = ").append(message1)
                .append(" message2 = ").append(message2)
                .append(" message3 = ").append(message3)
                .append(" message4 = ").append(message4).toString();
        if (_slot >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = 0;
            tasks[_slot][1] = 11;
            tasks[_slot][5] = 0;
            tasks[_slot][6] = 0;
            // The message sequence enables all these controls. Stage 12 turns building and
            // selecting off again.
            GameWorld.minimapVisible = true;
            GameWorld.canAttack = true;
            GameWorld.canMove = true;
            GameWorld.canBuild = true;
            GameWorld.canSelect = true;
            tasks[_slot][9] = message0;
            new StringBuffer().append(" message0 = ").append(tasks[_slot][9])
                    .append(" message1 = ").append(tasks[_slot][10])
                    .append(" message2 = ").append(tasks[_slot][11])
                    .append(" message3 = ").append(tasks[_slot][12])
                    .append(" message4 = ").append(tasks[_slot][19]).toString();
            tasks[_slot][10] = message1;
            new StringBuffer().append(" message0 = ").append(tasks[_slot][9])
                    .append(" message1 = ").append(tasks[_slot][10])
                    .append(" message2 = ").append(tasks[_slot][11])
                    .append(" message3 = ").append(tasks[_slot][12])
                    .append(" message4 = ").append(tasks[_slot][19]).toString();
            tasks[_slot][11] = message2;
            new StringBuffer().append(" message0 = ").append(tasks[_slot][9])
                    .append(" message1 = ").append(tasks[_slot][10])
                    .append(" message2 = ").append(tasks[_slot][11])
                    .append(" message3 = ").append(tasks[_slot][12])
                    .append(" message4 = ").append(tasks[_slot][19]).toString();
            tasks[_slot][12] = message3;
            new StringBuffer().append(" message0 = ").append(tasks[_slot][9])
                    .append(" message1 = ").append(tasks[_slot][10])
                    .append(" message2 = ").append(tasks[_slot][11])
                    .append(" message3 = ").append(tasks[_slot][12])
                    .append(" message4 = ").append(tasks[_slot][19]).toString();
            tasks[_slot][19] = message4;
            new StringBuffer().append(" message0 = ").append(tasks[_slot][9])
                    .append(" message1 = ").append(tasks[_slot][10])
                    .append(" message2 = ").append(tasks[_slot][11])
                    .append(" message3 = ").append(tasks[_slot][12])
                    .append(" message4 = ").append(tasks[_slot][19]).toString();
            // [20] to [22] and [14] to [16] are stored here. updateTasks reads none of them for
            // type 11.
            tasks[_slot][20] = extra0;
            tasks[_slot][21] = extra1;
            tasks[_slot][22] = extra2;
            tasks[_slot][14] = unit0;
            tasks[_slot][15] = unit1;
            tasks[_slot][16] = unit2;
            tasks[_slot][17] = 0;
            new StringBuffer().append(" unit0 = ").append(tasks[_slot][14])
                    .append(" uni1=").append(tasks[_slot][15])
                    .append(" unit2=").append(tasks[_slot][16]).toString();
        }
    }

    // ── addFocusCameraTask ──────────────────────────
    // type=13: camera-focus tutorial task
    // param1=messageId1, param2=messageId2, param3=messageId3, param4=unitId,
    // param5=move step to wait for
    static void addFocusCameraTask(int messageId, int messageId2, int messageId3, int unitId, int selectedSlot) {
        int _slot;
        if ((_slot = findFreeSlot()) >= 0) {
            tasks[_slot][0] = 1;
            tasks[_slot][2] = 0;
            tasks[_slot][1] = 13;
            tasks[_slot][5] = 0;
            tasks[_slot][6] = 0;
            tasks[_slot][9] = messageId;
            tasks[_slot][10] = messageId2;
            tasks[_slot][11] = messageId3;
            tasks[_slot][14] = unitId;
            // [8] holds the move step that stage 5 waits for. [14] identifies the unit by its
            // phase value.
            tasks[_slot][8] = selectedSlot;
            tasks[_slot][17] = 0;
        }
    }
}
