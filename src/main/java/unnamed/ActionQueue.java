package unnamed;

import java.io.IOException;

/**
 * Starts, steps and stops the running scripts (the rows of ScriptEngine.conditionResults) and
 * loads the level's script bank into ScriptEngine.scripts.
 *
 * The bank of level k is data block 300 + k, little-endian: s16 script count (at most 256), then
 * for each script, in id order, s16 length and that many s16 words of bytecode.
 */
public final class ActionQueue {
    /**
     * Per script id, the slot it runs in, or -1 when it does not run: a script runs once at most.
     */
    static short[] actionIndex;

    /**
     * Level -1 makes the table of running scripts; a level reads its bank. A level without a
     * bank block keeps the empty bank that clear() left.
     */
    static void loadForLevel(int level) {
        // Level -1 builds 32 slots of 9 shorts: 0 script id, 1 cursor, 2 state (0 free), 3 ticks
        // still to wait, 5 to 8 the start arguments. It must run before clearQueue, which writes
        // into every slot.
        if (level < 0) {
            ScriptEngine.conditionResults = new short[32][9];
            return;
        }
        try {
            DataReader reader = new DataReader(300 + level);
            short[][] bank = new short[reader.readShort()][];
            for (int i = 0; i < bank.length; i++) {
                bank[i] = new short[reader.readShort()];
                for (int j = 0; j < bank[i].length; j++) {
                    bank[i][j] = reader.readShort();
                }
            }
            reader.close();
            ScriptEngine.scripts = bank;
        } catch (IOException e) {
        }
    }

    /**
     * Level -1 makes the index of script ids; then no script of the level runs yet.
     */
    static void loadTriggers(int level) {
        if (level < 0) {
            // The index exists only after a call with level -1, and clearQueue writes into it, so
            // that call must come first.
            actionIndex = new short[256];
        }
        clearQueue();
    }

    /**
     * Drops the bank and stops every script.
     */
    static void clear() {
        ScriptEngine.scripts = new short[0][];
        clearQueue();
    }

    /**
     * Stops every script.
     */
    static void clearQueue() {
        for (int i = 0; i < 32; i++) {
            // Both id and state are reset, because slotOf treats a slot as free by state 0 alone.
            ScriptEngine.conditionResults[i][0] = -1;
            ScriptEngine.conditionResults[i][2] = 0;
        }
        for (int i = 0; i < 256; i++) {
            actionIndex[i] = -1;
        }
    }

    /**
     * The slot script id runs in, or else the first free slot; -1 when all 32 are taken.
     */
    static int slotOf(int id) {
        // A script that already runs is restarted in its own slot, which keeps every id in one
        // slot at most.
        if (actionIndex[id] >= 0) {
            return actionIndex[id];
        }
        for (int i = 0; i < 32; i++) {
            // The lowest slot with state 0 is taken.
            if (ScriptEngine.conditionResults[i][2] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * (Re)starts script id from its first instruction in the slot, with start arguments a-d.
     * Returns the slot, or -1 when there is none.
     */
    static int enqueueAction(int id, int slot, int a, int b, int c, int d) {
        if (slot < 0) {
            return -1;
        }
        short[] action = ScriptEngine.conditionResults[slot];
        action[0] = (short) id;
        action[1] = 0;
        // State 1 is the state updateQueue steps; cursor and wait start at 0.
        action[2] = 1;
        action[3] = 0;
        action[4] = 0;
        action[5] = (short) a;
        action[6] = (short) b;
        action[7] = (short) c;
        action[8] = (short) d;
        // The id indexes a 256-entry table, so it must lie in 0..255; spawnAction checks it
        // against the bank, which holds at most 256.
        actionIndex[id] = (short) slot;
        return slot;
    }

    /**
     * Starts script id of the bank (level start script, trigger zone effect, dialog). Returns its
     * slot, or -1 when the bank has no such script or no slot is free.
     */
    static int spawnAction(int id, int a, int b, int c, int d) {
        if (id < 0 || id >= ScriptEngine.scripts.length) {
            return -1;
        }
        return enqueueAction(id, slotOf(id), a, b, c, d);
    }

    /**
     * One step of the script in the slot: runs instructions until the script waits, reaches a
     * block that repeats, or ends. Returns 1 while it still runs, 0 once it has ended and its slot
     * is free.
     */
    static int runSlot(int slot) {
        short[] action = ScriptEngine.conditionResults[slot];
        // While the wait runs down, no instruction runs, yet the script counts as running.
        if (action[3] > 0) {
            action[3]--;
            return 1;
        }
        int id = action[0];
        short[] script = ScriptEngine.scripts[id];
        // A level ending inside the script may stop every script, this one too.
        for (int cursor = action[1]; cursor >= 0 && cursor < script.length && action[2] != 0; ) {
            int next = ScriptEngine.runCondition(slot, id, cursor);
            // A result equal to the cursor repeats that instruction next frame; a set wait resumes
            // at next after it. A negative result or one past the end ends the script.
            if (next == cursor || next >= 0 && action[3] > 0) {
                action[1] = (short) next;
                return 1;
            }
            cursor = next;
        }
        // A stop inside the script has already freed the slot, so nothing is cleared twice.
        if (action[2] != 0) {
            actionIndex[id] = -1;
            action[0] = -1;
            action[2] = 0;
        }
        return 0;
    }

    /**
     * Steps every script of state 1 once a frame; the AI script (state 4) is stepped by UnitAi.
     */
    static void updateQueue() {
        for (int i = 0; i < 32; i++) {
            // Only state 1; other states are stepped elsewhere or are free.
            if (ScriptEngine.conditionResults[i][2] == 1) {
                runSlot(i);
            }
        }
    }
}
