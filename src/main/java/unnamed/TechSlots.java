package unnamed;

/**
 * The tech grid: 6 rows of 2 cells. A cell is -3 locked, -2 open for research, -1 researched, and
 * 0 or more while its research counts down. slotTable[faction][row][col] is the ability type a cell
 * grants (bit of GameWorld.allowedMask). Scripts open or close whole groups: group 0 unit types,
 * group 1 support powers, group 2 structure types (bits of MissionHud.unlockMask); group 4 the
 * enemy's support powers (bits of GameWorld.fogMask, set while closed) and group 5 its unit
 * abilities (bits of GameWorld.enemyUpgrades).
 */
final class TechSlots {

    static int[][] slotState = new int[6][2];

    // Filled with MissionHud.costTable from block 373.
    static byte[][][] slotTable = new byte[2][6][2];

    /**
     * Opens a cell's ability. Group 4 clears its bit, because GameWorld.fogMask marks an enemy
     * power as closed. Slot is a bit index, 0 to 31.
     */
    static void setSlotState(int group, int slot) {
        if (group == 4) {
            GameWorld.fogMask &= ~(1 << slot);
        } else if (group == 5) {
            GameWorld.enemyUpgrades |= 1 << slot;
        } else {
            MissionHud.unlockMask[group] |= 1 << slot;
        }
    }

    /**
     * Closes a cell's ability, exactly undoing setSlotState for the same group and slot.
     */
    static void clearSlotState(int group, int slot) {
        if (group == 4) {
            GameWorld.fogMask |= 1 << slot;
        } else if (group == 5) {
            GameWorld.enemyUpgrades &= ~(1 << slot);
        } else {
            MissionHud.unlockMask[group] &= ~(1 << slot);
        }
    }
}
