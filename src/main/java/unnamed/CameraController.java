/*
 * Keeps a camera's top-left position in map pixels and moves it once per update call, using one of
 * four modes. Mode 0 keeps the cursor inside a 24-pixel margin. Mode 1 glides to a target chosen
 * by setTarget. Mode 2 centres on the cursor. Mode 3 glides after an actor chosen by follow. In
 * modes 1 and 3 the cursor is carried along at a fixed offset from the camera. A screen shake
 * started by shake is layered on top after the mode step, and most paths clamp the camera to
 * 0..pixelWidth-viewWidth and 0..pixelHeight-viewHeight.
 */
package unnamed;

public final class CameraController implements UiLayout {
    /**
     * Top-left corner of the view in map pixels; SelectionController's cursor is compared against
     * and rewritten from these values.
     */
    public static int camX;
    public static int camY;
    /**
     * 0 follows the cursor margin, 1 glides to the target, 2 centres on the cursor, 3 follows an
     * actor; any other value leaves the camera still apart from shake.
     */
    public static int mode;
    public static int targetX;
    public static int targetY;

    /**
     * Largest Manhattan distance moveTowardTarget may cover in one call; modes 1 and 3 raise it by
     * 6 per update up to maxSpeed.
     */
    static int speed = 0;

    static int maxSpeed = 102;

    /**
     * Cursor position relative to the camera, captured so that gliding modes can rewrite the
     * cursor as camX + offsetX and keep it fixed on screen.
     */
    public static int offsetX;

    public static int offsetY;

    /**
     * Looked up through GameWorld.findEntityById on every mode 3 update.
     */
    public static int followId;

    private static boolean shaking = false;

    private static int shakeStep = 0;

    /**
     * Number of update calls the shake lasts; shakeAmpX and shakeAmpY bound the random part of
     * each jitter.
     */
    private static int shakeDuration = 0;

    private static int shakeAmpX;

    private static int shakeAmpY;

    /**
     * Restores the speed ramp to its starting values without changing mode or position.
     */
    public static void reset() {
        maxSpeed = 102;
        speed = 6;
    }

    /**
     * Clamps the target into the legal camera range before gliding, so a request of x = -30
     * becomes 0 and one past the map edge becomes pixelWidth - viewWidth.
     */
    public static void setTarget(int scrollGoalX, int scrollGoalY) {
        targetX = scrollGoalX < 0 ? 0 : scrollGoalX;
        targetY = scrollGoalY < 0 ? 0 : scrollGoalY;
        // The upper bound is the limit that update clamps camX to, the map edge.
        if (targetX > MapView.pixelWidth - GameScreen.viewWidth) {
            targetX = MapView.pixelWidth - GameScreen.viewWidth;
        }
        if (targetY > MapView.pixelHeight - GameScreen.viewHeight) {
            targetY = MapView.pixelHeight - GameScreen.viewHeight;
        }
        // Must be captured before mode 1 runs, because each later update overwrites the cursor
        // from camX + offsetX. Speed restarts at 6 so the glide eases in.
        offsetX = SelectionController.cursorX - camX;
        offsetY = SelectionController.cursorY - camY;
        speed = 6;
        setMode(1);
    }

    /**
     * Speed restarts at 6 so following eases in; the actor is looked up only when update runs.
     */
    public static void follow(int followedId) {
        followId = followedId;
        speed = 6;
        setMode(3);
    }

    /**
     * Setting the current mode again does nothing.
     */
    static void setMode(int cameraMode) {
        if (mode == cameraMode) {
            return;
        }
        mode = cameraMode;
    }

    static void update() {
        switch (mode) {
            // Each check moves only the edge the cursor crossed. For example, with viewWidth 240,
            // cursorX 300 and camX 0, the second test gives 300 + 24 - 240 = 84, so camX becomes
            // 84 and the cursor sits 24 px from the right edge. The top margin also subtracts
            // GameScreen.bottomBarY.
            case 0:
                if (camX > SelectionController.cursorX - 24) {
                    camX = SelectionController.cursorX - 24;
                    if (camX < 0) {
                        camX = 0;
                    }
                }
                if (camX < (SelectionController.cursorX + 24) - GameScreen.viewWidth) {
                    camX = (SelectionController.cursorX + 24) - GameScreen.viewWidth;
                    if (camX > MapView.pixelWidth - GameScreen.viewWidth) {
                        camX = MapView.pixelWidth - GameScreen.viewWidth;
                    }
                }
                if (camY > (SelectionController.cursorY - GameScreen.bottomBarY) - 24) {
                    camY = (SelectionController.cursorY - GameScreen.bottomBarY) - 24;
                    if (camY < 0) {
                        camY = 0;
                    }
                }
                if (camY < (SelectionController.cursorY + 24) - GameScreen.viewHeight) {
                    camY = (SelectionController.cursorY + 24) - GameScreen.viewHeight;
                    if (camY > MapView.pixelHeight - GameScreen.viewHeight) {
                        camY = MapView.pixelHeight - GameScreen.viewHeight;
                    }
                }
                break;
            case 1:
                boolean moveEnded = false;
                // The speed ramp after setTarget goes 12, 18, 24 and so on per update, capped at
                // maxSpeed (102 by default).
                speed += 6;
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
                // True means the camera stepped or landed by speed, so the glide ends only if it
                // had to be clamped to a map edge. False means it snapped from within 4 px, and
                // the glide always ends.
                if (moveTowardTarget()) {
                    if (camX < 0) {
                        camX = 0;
                        moveEnded = true;
                    }
                    if (camX > MapView.pixelWidth - GameScreen.viewWidth) {
                        camX = MapView.pixelWidth - GameScreen.viewWidth;
                        moveEnded = true;
                    }
                    if (camY < 0) {
                        camY = 0;
                        moveEnded = true;
                    }
                    if (camY > MapView.pixelHeight - GameScreen.viewHeight) {
                        camY = MapView.pixelHeight - GameScreen.viewHeight;
                        moveEnded = true;
                    }
                } else {
                    if (camX < 0) {
                        camX = 0;
                    }
                    if (camX > MapView.pixelWidth - GameScreen.viewWidth) {
                        camX = MapView.pixelWidth - GameScreen.viewWidth;
                    }
                    if (camY < 0) {
                        camY = 0;
                    }
                    if (camY > MapView.pixelHeight - GameScreen.viewHeight) {
                        camY = MapView.pixelHeight - GameScreen.viewHeight;
                    }
                    moveEnded = true;
                }
                // Carries the cursor with the camera, so it keeps the same screen position it had
                // when the glide began.
                SelectionController.cursorX = camX + offsetX;
                SelectionController.cursorY = camY + offsetY;
                if (moveEnded) {
                    setMode(0);
                }
                break;
            case 2:
                // Halving by shift centres the view; with viewWidth 240 and cursorX 500, camX
                // becomes 380 before clamping.
                camX = SelectionController.cursorX - (GameScreen.viewWidth >> 1);
                camY = SelectionController.cursorY - (GameScreen.viewHeight >> 1);
                if (camX < 0) {
                    camX = 0;
                }
                if (camX > MapView.pixelWidth - GameScreen.viewWidth) {
                    camX = MapView.pixelWidth - GameScreen.viewWidth;
                }
                if (camY < 0) {
                    camY = 0;
                }
                if (camY > MapView.pixelHeight - GameScreen.viewHeight) {
                    camY = MapView.pixelHeight - GameScreen.viewHeight;
                }
                break;
            case 3:
                Actor entityById = GameWorld.findEntityById(followId);
                // If the followed actor no longer exists, the camera drops back to cursor-margin
                // mode instead of holding a stale target.
                if (entityById == null) {
                    setMode(0);
                    break;
                }
                speed += 6;
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
                targetX = entityById.posX - (GameScreen.viewWidth >> 1);
                targetY = entityById.posY - (GameScreen.viewHeight >> 1);
                // The offset is re-captured on every update before the step, so the cursor keeps
                // its place in the view while following continues indefinitely.
                offsetX = SelectionController.cursorX - camX;
                offsetY = SelectionController.cursorY - camY;
                if (targetX < 0) {
                    targetX = 0;
                }
                if (targetX > MapView.pixelWidth - GameScreen.viewWidth) {
                    targetX = MapView.pixelWidth - GameScreen.viewWidth;
                }
                if (targetY < 0) {
                    targetY = 0;
                }
                if (targetY > MapView.pixelHeight - GameScreen.viewHeight) {
                    targetY = MapView.pixelHeight - GameScreen.viewHeight;
                }
                moveTowardTarget();
                SelectionController.cursorX = camX + offsetX;
                SelectionController.cursorY = camY + offsetY;
                break;
            default:
                break;
        }
        // Screen shake: jitter the camera, alternating direction each step
        if (shaking) {
            // When the step count reaches the duration, the state is cleared, but this call still
            // applies one jitter using step 0.
            if (shakeStep >= shakeDuration) {
                shaking = false;
                shakeStep = 0;
                shakeDuration = 0;
            }
            // Magnitude is Util.nextRandomBelow(amp) plus 2. The sign is positive on odd steps and
            // negative on even ones, so the view shakes back and forth.
            int jitterX = (Util.nextRandomBelow(shakeAmpX) + 2) * (shakeStep % 2 == 1 ? 1 : -1);
            int jitterY = (Util.nextRandomBelow(shakeAmpY) + 2) * (shakeStep % 2 == 1 ? 1 : -1);
            camX += jitterX;
            camY += jitterY;
            if (camX < 0) {
                camX = 0;
            }
            if (camX > MapView.pixelWidth - GameScreen.viewWidth) {
                camX = MapView.pixelWidth - GameScreen.viewWidth;
            }
            if (camY < 0) {
                camY = 0;
            }
            if (camY > MapView.pixelHeight - GameScreen.viewHeight) {
                camY = MapView.pixelHeight - GameScreen.viewHeight;
            }
            shakeStep++;
        }
    }

    /**
     * Uses the Manhattan distance to decide among three cases. At 4 px or less it snaps and
     * returns false. At speed or less it snaps and returns true. Otherwise it takes a step, which
     * also returns true.
     */
    private static boolean moveTowardTarget() {
        int dx = targetX - camX;
        int dy = targetY - camY;
        int distance = Math.abs(dx) + Math.abs(dy);
        if (distance <= 4) {
            camX = targetX;
            camY = targetY;
            return false;
        } else if (distance <= speed) {
            camX = targetX;
            camY = targetY;
            return true;
        } else {
            // Step scaled by the dominant axis, in 6-bit fixed point
            int absDx = Math.abs(dx);
            int denominator = absDx > Math.abs(dy) ? absDx : Math.abs(dy);
            int moveX = (dx * speed) << 6;
            moveX /= denominator;
            int moveY = (dy * speed) << 6;
            moveY /= denominator;
            camX = ((camX << 6) + moveX) >> 6;
            camY = ((camY << 6) + moveY) >> 6;
            return true;
        }
    }

    /**
     * Duration counts update calls, and the amplitudes are fixed at 10 horizontally and 5
     * vertically. The sound player's onTick receives shakeFrames * 1000 / 15, for example 2000 for
     * 30 frames.
     */
    public static void shake(int shakeFrames) {
        shakeStep = 0;
        shaking = true;
        shakeDuration = shakeFrames;
        shakeAmpX = 10;
        shakeAmpY = 5;
        if (shakeFrames > 0 && GameScreen.hintsOn) {
            GameScreen.soundPlayer.onTick((shakeFrames * 1000) / 15);
        }
    }
}
