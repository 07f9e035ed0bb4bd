package unnamed;

/**
 * The tech grid: 6 rows of 2 cells. A cell is -3 locked, -2 open for research, -1 researched, and
 * 0 or more while its research counts down. slotTable[faction][row][col] is the ability type a cell
 * grants (bit of GameWorld.allowedMask). Scripts open or close whole groups: group 0 unit types,
 * group 1 support powers, group 2 structure types (bits of GameState2.unlockMask).
 */
final class TechSlots {

    static int[][] slotState = new int[6][2];

    // Filled with GameState2.costTable from block 373.
    static byte[][][] slotTable = new byte[2][6][2];

    static void setSlotState(int group, int slot) {
        GameState2.unlockMask[group] |= 1 << slot;
    }

    static void clearSlotState(int group, int slot) {
        GameState2.unlockMask[group] &= ~(1 << slot);
    }
}
