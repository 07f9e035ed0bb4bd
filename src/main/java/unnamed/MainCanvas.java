/*
 * Serves as the single game Canvas, turning key callbacks into per-frame bitmask state and
 * forwarding painting to GameScreen. Key callbacks set pending press, repeat and release masks and
 * append press and release events to a 16-slot ring queue. Each updateInput call folds the pending
 * masks into held, pressed and released masks for the static queries, then drains the queue and
 * hands press events to GameScreen.onKeyPressed. lockInput wipes all of this and makes the
 * callbacks ignore keys for a number of updateInput calls.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
    private static MainCanvas instance = null;

    private GfxPainter currentScreen;
    public GameScreen controller;

    /** Circular key event queue */
    private int[] keyEventTypes = new int[16];
    private int[] keyCodes = new int[16];
    private long[] keyTimes = new long[16];
    private int queueTail = 0;
    private int queueHead = 0;

    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int pendingPressed;
    private static int pendingRepeated;
    private static int pendingReleased;
    private static int inputLockFrames;

    private boolean initialized = false;

    public static MainCanvas getInstance() {
        return instance;
    }

    public static long getTimeMillis() {
        // Subtracts the MIDlet's totalPausedMillis from the wall clock; key timestamps use the
        // same formula.
        return System.currentTimeMillis() - SDKMIDlet.instance.totalPausedMillis;
    }

    public MainCanvas() {
        instance = this;
    }

    public final void updateInput() {
        if (inputLockFrames > 0) {
            inputLockFrames--;
        }

        int previousHeldKeys = heldKeys;
        // Releases are cleared before presses are added, so a key pressed and released between two
        // updates is held and pressed in the first update, and its release stays pending and is
        // reported in the next.
        heldKeys &= ~pendingReleased;
        heldKeys |= pendingPressed;

        // Keys held now that were not held before this update
        pressedKeys = heldKeys & ~previousHeldKeys;

        // Every release since the last update is reported, except one for a key that was pressed
        // in the same interval: that key is held for this frame and released in the next.
        releasedKeys = pendingReleased & ~pendingPressed;

        // Releases of keys pressed this frame stay pending for the next update
        pendingReleased &= pendingPressed;

        pendingPressed = 0;
        pendingRepeated = 0;

        // Process queued key events
        while (queueTail != queueHead) {
            int eventType = keyEventTypes[queueHead];

            // Event types 3 and 4 carry the flag directly;
            // otherwise the key code is mapped via keyToFlag
            int flag = keyEventTypes[queueHead] != 3 && keyEventTypes[queueHead] != 4
                    ? keyToFlag(keyCodes[queueHead])
                    : keyCodes[queueHead];

            queueHead++;
            if (queueHead == 16) {
                queueHead = 0;
            }

            // Only press events reach GameScreen; release events are dequeued and dropped here. An
            // unmapped key arrives as flag 0.
            if (eventType == 1) {
                GameScreen.onKeyPressed(flag);
            }
        }
    }

    /** Map a J2ME key code to an internal bitmask flag */
    private static int keyToFlag(int aKey) {
        if (aKey == -1024) return 0x4000000;
        if (aKey == -1024) return 0x8000000;
        if (aKey == -1024) return 0x10000000;
        if (aKey == -1024) return 0x20000000;
        if (aKey == -1024) return 0x40000000;
        if (aKey == -1024) return Integer.MIN_VALUE;
        if (aKey == -1) return 1;        // UP
        if (aKey == -2) return 2;        // DOWN
        if (aKey == -3) return 4;        // LEFT
        if (aKey == -4) return 8;        // RIGHT
        if (aKey == -5) return 16;       // FIRE
        if (aKey == -6) return 32;       // SOFT_LEFT
        if (aKey == -11) return 0x800000;
        if (aKey == -7) return 64;       // SOFT_RIGHT
        if (aKey == -13) return 0x200000;
        if (aKey == -14) return 0x400000;
        if (aKey == 4098) return 0x100000;
        if (aKey == -8) return 0x80000;
        // Subtraction binds tighter than the shift, so key '3' (51) gives 128 << 3 = 1024.
        if (aKey >= 48 && aKey <= 57) return 128 << aKey - 48; // 0-9 keys
        if (aKey == 42) return 0x20000;  // *
        if (aKey == 35) return 0x40000;  // #
        return 0;
    }

    /**
     * Arguments may combine several flags; any one of them being set returns true.
     */
    public static boolean isHeld(int aKey) {
        return (heldKeys & aKey) != 0;
    }

    /**
     * True only for the update in which the key became held, not while it stays down.
     */
    public static boolean pressed(int aKey) {
        return (pressedKeys & aKey) != 0;
    }

    public static boolean isReleased(int aKey) {
        return (releasedKeys & aKey) != 0;
    }

    /**
     * Must be called after the canvas is constructed, since it dereferences instance. The frames
     * count down once per updateInput call.
     */
    public static void lockInput(int aFrames) {
        inputLockFrames = aFrames;

        // Clear all input state
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        pendingPressed = 0;
        pendingRepeated = 0;
        pendingReleased = 0;

        // Clear key event queue
        instance.queueTail = instance.queueHead;
    }

    protected final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }

        enqueueKey(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedMillis);
        pendingPressed |= keyToFlag(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }

        pendingReleased |= keyToFlag(keyCode);
        enqueueKey(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedMillis);
    }

    /**
     * Only records the repeat bit; nothing is queued.
     */
    protected final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }

        pendingRepeated |= keyToFlag(keyCode);
    }

    /**
     * When the queue is full the oldest event is dropped by moving the head, so the 16 slots hold
     * at most 15 unread events.
     */
    private void enqueueKey(int eventType, int keyCode, long time) {
        keyEventTypes[queueTail] = eventType;
        keyCodes[queueTail] = keyCode;
        keyTimes[queueTail] = time;

        queueTail++;
        if (queueTail == 16) {
            queueTail = 0;
        }

        // Overflow: advance head
        if (queueTail == queueHead) {
            queueHead++;
            if (queueHead == 16) {
                queueHead = 0;
            }
        }
    }

    protected final void paint(Graphics g) {
        // Stays a no-op until init has created both the controller and the screen, and while the
        // MIDlet is paused.
        if (controller == null || currentScreen == null) {
            return;
        }
        if (SDKMIDlet.instance.paused) {
            return;
        }

        // The Graphics object is handed over on every paint because it is supplied anew with each
        // call.
        currentScreen.setGraphics(g);
        try {
            Font.setGraphics(currentScreen);
            GameScreen.paint(currentScreen);
        } catch (Exception e) {
            // Silently ignore update/render errors
        }
    }

    /**
     * Repeated calls do nothing; the screen is created last, so paint keeps returning until setup
     * has finished.
     */
    public final void init() {
        if (initialized) {
            return;
        }

        controller = new GameScreen(this);
        GameScreen.resetToMenu();

        setFullScreenMode(true);

        currentScreen = Font.createScreen();
        initialized = true;
    }

    protected final void hideNotify() {
        SDKMIDlet.instance.pause();
    }

    protected final void showNotify() {
        SDKMIDlet.instance.resume();
    }
}
