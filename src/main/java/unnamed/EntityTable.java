/*
 * Keeps level data in flat static arrays with a fixed stride per entry: trigger zones (19 ints),
 * triggers (5 shorts), links (5 shorts) and ten script slots (9 ints). Each table is allocated by
 * its init method, emptied by its clear method and filled record by record from a DataReader, with
 * entries addressed by base offset (index times stride). Zones are driven in two steps:
 * updateOverlap keeps each zone's count of matching live entities inside as entities move, and
 * tickObjects uses that count to arm, fire and re-arm zones. Fired zones can change an entity's
 * kind and queue an action through ActionQueue.
 */
package unnamed;

import java.io.IOException;

public final class EntityTable implements UiLayout {

    /** Trigger zone data: 32 entries * 19 ints = 608 */
    static int objectCount;
    /**
     * Zone fields by offset: 0-3 inclusive bounds, 4 type, 5 state (0 triggered, 1 armed, 2 done),
     * 6 inside count, 7 one-shot, 8 group filter, 9 filter compared with entity phase, 10 kind
     * filter, 11 filter compared with entity subState, 12 required count, 13 effect id, 14-17
     * effect args, 18 new kind.
     */
    static int[] objectData;

    /** Trigger data: 96 entries * 5 shorts = 480 */
    static int triggerCount;
    static short[] triggerData;

    /** Link data: 32 entries * 5 shorts = 160 */
    static int linkCount;
    static short[] linkData;

    /** Script data: 10 entries * 9 ints = 90 */
    static int[] scriptData;

    /** Number of timed scripts started */
    static byte activeScriptCount = 0;

    static void initObjects() {
        objectCount = 0;
        objectData = new int[608];
    }

    /**
     * Resets only the first objectCount entries and then empties the table; readObject writes all
     * 19 fields of every entry it adds, so zones loaded later never inherit values from these
     * defaults.
     */
    static void clearObjects() {
        int base = 0;
        for (int i = 0; i < objectCount; i++) {
            objectData[base] = 0;           // minX
            objectData[base + 1] = 0;       // minY
            objectData[base + 2] = 0;       // maxX
            objectData[base + 3] = 0;       // maxY
            objectData[base + 4] = 0;       // objectType
            objectData[base + 5] = 1;       // state (1=armed)
            objectData[base + 6] = 0;       // number of matching entities inside
            objectData[base + 7] = 0;       // one-shot flag
            objectData[base + 8] = -1;      // group filter
            objectData[base + 9] = -1;      // id filter
            objectData[base + 10] = -1;     // kind filter
            objectData[base + 12] = 1;      // required count
            objectData[base + 13] = -1;     // effect id
            objectData[base + 14] = -1;     // effect args
            objectData[base + 15] = -1;
            objectData[base + 16] = -1;
            objectData[base + 17] = -1;
            objectData[base + 18] = -1;     // new kind
            base += 19;
        }
        objectCount = 0;
    }

    /**
     * Every field is read before the capacity check, so the reader always advances by one full
     * zone record even when the record is dropped. Group and id filters are read as unsigned bytes
     * and cast to byte, so a stored 255 becomes -1, which matchesEntity treats as no filter.
     */
    static void readObject(DataReader reader) throws IOException {
        short objectType = reader.readShort();
        short x1 = reader.readShort();
        short y1 = reader.readShort();
        short dx = reader.readShort();
        short dy = reader.readShort();
        int state = reader.read();
        int oneShot = reader.read();
        byte groupFilter = (byte) reader.read();
        byte idFilter = (byte) reader.read();
        short kindFilter = reader.readShort();
        short stateFilter = reader.readShort();
        int requiredCount = reader.read();
        short effectId = reader.readShort();
        short newKind = reader.readShort();
        short effectArg1 = reader.readShort();
        short effectArg2 = reader.readShort();
        short effectArg3 = reader.readShort();
        short effectArg4 = reader.readShort();

        // With 32 zones loaded, the record already read is discarded silently.
        if (objectCount >= 32) {
            return;
        }

        int base = objectCount * 19;
        objectData[base] = x1;
        objectData[base + 1] = y1;
        // Bounds are kept as min and max rather than size: x1 = 10 and dx = 20 give minX 10 and
        // maxX 30, both inside.
        objectData[base + 2] = x1 + dx;
        objectData[base + 3] = y1 + dy;
        objectData[base + 4] = objectType;
        objectData[base + 5] = state;
        // The inside count starts at zero; entities are counted only when updateOverlap sees them
        // cross into the zone.
        objectData[base + 6] = 0;
        objectData[base + 7] = oneShot;
        objectData[base + 8] = groupFilter;
        objectData[base + 9] = idFilter;
        objectData[base + 10] = kindFilter;
        objectData[base + 11] = stateFilter;
        objectData[base + 12] = requiredCount;
        objectData[base + 13] = effectId;
        objectData[base + 14] = effectArg1;
        objectData[base + 15] = effectArg2;
        objectData[base + 16] = effectArg3;
        objectData[base + 17] = effectArg4;
        objectData[base + 18] = newKind;
        objectCount++;
    }

    /** Check if entity matches the trigger object's filter criteria */
    private static boolean matchesEntity(int base, Actor entity) {
        if (objectData[base + 11] != -1 && entity.subState != objectData[base + 11]) {
            return false;
        }
        if (objectData[base + 10] != -1 && entity.kind != objectData[base + 10]) {
            return false;
        }
        if (objectData[base + 8] != -1 && ((Unit) entity).assignedGroup != objectData[base + 8]) {
            return false;
        }
        if (objectData[base + 9] != -1 && entity.phase != objectData[base + 9]) {
            return false;
        }
        return true;
    }

    /** Check if point (x, y) is within trigger zone bounds */
    private static boolean containsPoint(int base, int x, int y) {
        return x >= objectData[base]
            && y >= objectData[base + 1]
            && x <= objectData[base + 2]
            && y <= objectData[base + 3];
    }

    /** Update overlap counters for all trigger zones based on entity position movement */
    static void updateOverlap(Actor entity, int oldX, int oldY) {
        int base = 0;
        for (int i = 0; i < objectCount; i++) {
            int triggerBufferIndex = base;
            if (matchesEntity(triggerBufferIndex, entity)) {
                if (containsPoint(triggerBufferIndex, entity.posX, entity.posY) && entity.getHealth() > 0) {
                    if (!containsPoint(triggerBufferIndex, oldX, oldY)) {
                        objectData[triggerBufferIndex + 6]++;
                    }
                } else if (containsPoint(triggerBufferIndex, oldX, oldY)) {
                    objectData[triggerBufferIndex + 6]--;
                }
            }
            base += 19;
        }
    }

    /** Tick all trigger zones (state machine + effect application) */
    static void tickObjects() {
        int base = 0;
        for (int i = 0; i < objectCount; i++) {
            int state = objectData[base + 5];

            switch (state) {
                case 0: // triggered -> re-arm once the count drops
                    if (objectData[base + 6] < objectData[base + 12]) {
                        objectData[base + 5] = 1; // armed
                    }
                    break;

                case 1: // armed -> fire once enough entities are inside
                    if (objectData[base + 6] >= objectData[base + 12]) {
                        // Change the kind of the first matching entity inside the zone
                        if (objectData[base + 18] > 0) {
                            for (int idx = 0; idx < 64; idx++) {
                                if (GameWorld.entityPresent[idx] == 1) {
                                    Actor nearby = GameWorld.entities[idx];
                                    if (matchesEntity(base, nearby) && containsPoint(base, nearby.posX, nearby.posY)) {
                                        // The new kind can move the entity between the zones' kind
                                        // filters: a living one leaves every zone under its old
                                        // kind and enters them again under the new one.
                                        int x = nearby.posX;
                                        if (nearby.getHealth() > 0) {
                                            // Moving the entity to Integer.MIN_VALUE puts it
                                            // outside every zone, so the call with its real x as
                                            // the old position removes it from zones that counted
                                            // it under the old kind.
                                            nearby.posX = Integer.MIN_VALUE;
                                            updateOverlap(nearby, x, nearby.posY);
                                        }
                                        nearby.kind = objectData[base + 18];
                                        nearby.posX = x;
                                        // Passing Integer.MIN_VALUE as the old x makes every zone
                                        // that matches the new kind count the entity as entering;
                                        // for a dead entity this call changes no count.
                                        updateOverlap(nearby, Integer.MIN_VALUE, nearby.posY);
                                        break;
                                    }
                                }
                            }
                        }

                        // Fire the zone's effect
                        if (objectData[base + 13] >= 0) {
                            ActionQueue.spawnAction(objectData[base + 13], objectData[base + 14],
                                objectData[base + 15], objectData[base + 16], objectData[base + 17]);
                        }

                        // One-shot zones are done for good, others can re-arm
                        if (objectData[base + 7] > 0) {
                            objectData[base + 5] = 2; // done
                        } else {
                            objectData[base + 5] = 0; // triggered
                        }
                    }
                    break;
            }

            base += 19;
        }
    }

    /**
     * 480 shorts hold the 96 triggers of 5 fields: event id, x, y, dx, dy.
     */
    static void initTriggers() {
        triggerCount = 0;
        triggerData = new short[480];
    }

    static void clearTriggers() {
        int base = 0;
        for (int i = 0; i < triggerCount; i++) {
            triggerData[base] = -1;
            triggerData[base + 1] = -1;
            triggerData[base + 2] = -1;
            triggerData[base + 3] = -1;
            triggerData[base + 4] = 0;
            base += 5;
        }
        triggerCount = 0;
    }

    /**
     * The five shorts are read before the capacity check so the reader stays aligned when the
     * table is full.
     */
    static void readTrigger(DataReader reader) throws IOException {
        short eventId = reader.readShort();
        short x = reader.readShort();
        short y = reader.readShort();
        short dx = reader.readShort();
        short dy = reader.readShort();

        if (triggerCount >= 96) {
            return;
        }

        int base = triggerCount * 5;
        triggerData[base] = eventId;
        triggerData[base + 1] = x;
        triggerData[base + 2] = y;
        triggerData[base + 3] = dx;
        triggerData[base + 4] = dy;
        triggerCount++;
    }

    /** Find first trigger matching eventId and return its base index */
    static int findTrigger(int eventId) {
        int base = 0;
        for (int i = 0; i < triggerCount; i++) {
            if (triggerData[base] == eventId) {
                return base;
            }
            base += 5;
        }
        return -1;
    }

    /**
     * 160 shorts hold the 32 links of 5 fields: source id, x, y, type and cooldown.
     */
    static void initLinks() {
        linkCount = 0;
        linkData = new short[160];
    }

    static void clearLinks() {
        int base = 0;
        for (int i = 0; i < linkCount; i++) {
            linkData[base] = -1;
            linkData[base + 1] = -1;
            linkData[base + 2] = -1;
            linkData[base + 3] = -1;
            linkData[base + 4] = 0;
            base += 5;
        }
        linkCount = 0;
    }

    /**
     * Reads three shorts and one byte per record before the capacity check; the cooldown of a new
     * link starts at 0.
     */
    static void readLink(DataReader reader) throws IOException {
        short sourceId = reader.readShort();
        short x = reader.readShort();
        short y = reader.readShort();
        short type = (short) reader.read();
        if (linkCount >= 32) {
            return;
        }
        int base = linkCount * 5;
        linkData[base] = sourceId;
        linkData[base + 1] = x;
        linkData[base + 2] = y;
        linkData[base + 3] = type;
        linkData[base + 4] = 0;
        linkCount++;
    }

    /** Tick link cooldowns */
    static int tickLinkCooldowns() {
        int base = 0;
        for (int i = 0; i < linkCount; i++) {
            if (linkData[base + 4] > 0) {
                linkData[base + 4]--;
            }
            base += 5;
        }
        return -1;
    }

    /** Find nearest link with optional type filter */
    static int findNearestLink(int filterType, int targetX, int targetY, boolean useFilter) {
        int bestDist = -1;
        int bestBase = -1;
        int base = 0;

        for (int i = 0; i < linkCount; i++) {
            int dist = -1;

            if (linkData[base + 4] <= 0 && (!useFilter || linkData[base + 3] == filterType)) {
                int srcX = linkData[base + 1];
                int srcY = linkData[base + 2];

                // Check collision map walkability
                byte[] collisionMap = GameWorld.getCollisionMap(filterType);
                int offsetX = GameWorld.getBuildingRegionInfo(filterType, 0);
                int offsetY = GameWorld.getBuildingRegionInfo(filterType, 1);
                int width = GameWorld.getBuildingRegionInfo(filterType, 2);
                int height = GameWorld.getBuildingRegionInfo(filterType, 3);

                // Positions become tile coordinates of 8 units after adding the region offset.
                int tileX = (srcX + offsetX) / 8;
                int tileY = (srcY + offsetY) / 8;
                int collisionIdx = 0;
                boolean isBlocked = false;

                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // The footprint is scanned row by row; a footprint cell of 12 over a map
                        // cell above 4 blocks the whole link.
                        if (collisionMap[collisionIdx] == 12 && MapView.cellAt(tileX + col, tileY + row) > 4) {
                            isBlocked = true;
                            break;
                        }
                        collisionIdx++;
                    }
                    if (isBlocked) {
                        break;
                    }
                }

                if (!isBlocked) {
                    // Example: target (0, 0) and a link at (30, 40) give distance 70.
                    dist = Math.abs(targetX - linkData[base + 1]) + Math.abs(targetY - linkData[base + 2]);
                } else {
                    dist = -1;
                }
            }

            // Only a strictly smaller distance replaces the best, so ties keep the earlier link.
            if (dist >= 0 && (bestDist < 0 || dist < bestDist)) {
                bestDist = dist;
                bestBase = base;
            }

            base += 5;
        }

        return bestBase;
    }

    /**
     * Ten slots of 9 ints: 0 active flag, 1 data type, 2 item index, 3 mode (0 timed, 1 plain), 4
     * and 5 start and end for timed scripts, 6 start for plain ones, 7 duration, end value or
     * state, 8 first page flag.
     */
    static void initScripts() {
        scriptData = new int[90];
    }

    /**
     * Zeroes all ten slots whatever was started, leaving activeScriptCount as it is.
     */
    static void clearScripts() {
        int base = 0;
        for (int i = 0; i < 10; i++) {
            scriptData[base] = 0;
            scriptData[base + 1] = 0;
            scriptData[base + 2] = 0;
            scriptData[base + 3] = 0;
            scriptData[base + 4] = 0;
            scriptData[base + 5] = 0;
            scriptData[base + 6] = 0;
            scriptData[base + 7] = 0;
            scriptData[base + 8] = 0;
            base += 9;
        }
    }

    /**
     * Negative values or a slot outside 0 to 9 make the call return without effect. Offset 6 is
     * left untouched; offset 7 takes the duration.
     */
    static void startTimedScript(int slot, int dataType, int itemIndex, int startValue, int endValue,
                                 int durationTicks, int firstPageFlag) {
        if (durationTicks < 0 || startValue < 0 || endValue < 0 || slot < 0 || slot >= 10) {
            return;
        }
        EntityTable.scriptData[slot * 9] = 1;
        EntityTable.scriptData[slot * 9 + 1] = dataType;
        EntityTable.scriptData[slot * 9 + 2] = itemIndex;
        EntityTable.scriptData[slot * 9 + 3] = 0;
        EntityTable.scriptData[slot * 9 + 4] = startValue;
        EntityTable.scriptData[slot * 9 + 5] = endValue;
        EntityTable.scriptData[slot * 9 + 7] = durationTicks;
        EntityTable.scriptData[slot * 9 + 8] = firstPageFlag;
        activeScriptCount++;
        MissionHud.showMessage(893, -1, 50, false);
    }

    /**
     * Unlike the timed variant, it leaves offsets 4 and 5 and activeScriptCount untouched, storing
     * the start in offset 6 and the end value in offset 7.
     */
    static void startScript(int slot, int dataType, int itemIndex, int startValue, int endValue,
                            int firstPageFlag) {
        if (endValue < 0 || startValue < 0 || slot < 0 || slot >= 10) {
            return;
        }
        EntityTable.scriptData[slot * 9] = 1;
        EntityTable.scriptData[slot * 9 + 1] = dataType;
        EntityTable.scriptData[slot * 9 + 2] = itemIndex;
        EntityTable.scriptData[slot * 9 + 3] = 1;
        EntityTable.scriptData[slot * 9 + 6] = startValue;
        EntityTable.scriptData[slot * 9 + 7] = endValue;
        EntityTable.scriptData[slot * 9 + 8] = firstPageFlag;
        MissionHud.showMessage(893, -1, 50, false);
    }

    /**
     * The message and flash timer are set only when the state moves into 2 from another value;
     * setting 2 again repeats neither. There is no slot check, so slot 10 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    static void setScriptState(int slot, int state) {
        if (scriptData[slot * 9 + 7] != 2 && state == 2) {
            MissionHud.showMessage(892, -1, 50, false);
            MissionHud.flashTimer = 7200;
        }
        scriptData[slot * 9 + 7] = state;
    }

    /**
     * fieldOffset is relative to the slot's base, so slot 2 with offset 7 reads index 25.
     */
    static int getScriptField(int slot, int fieldOffset) {
        return scriptData[slot * 9 + fieldOffset];
    }

    /**
     * A slot counts as active only with flag 1 and a nonzero offset 7, so a timed script started
     * with 0 ticks or a plain one with end value 0 reads as inactive.
     */
    static boolean isScriptActive(int slot) {
        return getScriptField(slot, 7) != 0 && getScriptField(slot, 0) == 1;
    }
}
