package unnamed;

/**
 * AI driver for team 1: regroups slot members, answers calls for help and fires abilities on fixed
 * tick periods.
 */
public final class UnitAi
    implements UiLayout
{

    /**
     * Clears all 64 slots; column 3 holds the trigger a slot is heading to, so -1 marks it as
     * having none.
     */
    static void resetSlots()
    {
        for(int i = 0; i < 64; i++)
        {
            slotTable[i][0] = 0;
            slotTable[i][1] = 0;
            slotTable[i][2] = 0;
            slotTable[i][3] = -1;
        }

        turnCounter = 0;
        selectedSlot = -1;
    }

    /**
     * Called once per tick; three counters fire work every 8, 16 and 280 ticks respectively.
     */
    static void updateCycle()
    {
        turnCounter++;
        aiCounter++;
        periodCounter++;
        // Cooldowns only tick down while the game phase is below 4.
        for(int i = 0; i < 16; i++)
            if(cooldowns[i] > 0 && MissionHud.mode < 4)
                cooldowns[i]--;

        // Every 8 ticks the per-slot arrival counts (column 2) are reset before being recounted
        // below.
        if(turnCounter >= 8)
        {
            for(int l = 0; l < 64; l++)
                if(slotTable[l][0] > 0 && slotTable[l][2] > 0)
                    slotTable[l][2] = 0;

            Actor obj = null;
            Actor obj1 = null;
            if(captureAllowed)
            {
                // Units and buildings flagged since the last cycle may call for help
                for(int i1 = 0; i1 < 64; i1++)
                {
                    // Only the last alerted unit whose unit table entry 11 is set becomes the
                    // caller; every alerted flag is cleared either way.
                    if(GameWorld.entityPresent[i1] != 1 || ((Unit)GameWorld.entities[i1]).team != 1 || !((Unit)GameWorld.entities[i1]).hitAlert)
                        continue;
                    int i3 = ((Unit)GameWorld.entities[i1]).unitType * 34;
                    if(GameWorld.unitTable[i3 + 11] > -1)
                        obj1 = (Unit)GameWorld.entities[i1];
                    ((Unit)GameWorld.entities[i1]).hitAlert = false;
                }

                // Slots 64 to 159 hold creatures; the last one hit with structure table entry 11
                // set becomes the caller.
                for(int i2 = 64; i2 < 160; i2++)
                {
                    if(GameWorld.entityPresent[i2] != 1 || ((Creature)GameWorld.entities[i2]).side != 1 || !((Creature)GameWorld.entities[i2]).wasHit)
                        continue;
                    int j3 = ((Creature)GameWorld.entities[i2]).type;
                    if(GameWorld.getStructureValue(j3, 11) > -1)
                        obj = (Creature)GameWorld.entities[i2];
                    ((Creature)GameWorld.entities[i2]).wasHit = false;
                }

                if(obj != null)
                {
                    int j1 = obj.getNetId();
                    int j2 = 0;
                    int l2 = 0;
                    for(int k3 = 0; k3 < 64; k3++)
                    {
                        if(GameWorld.entityPresent[k3] != 1 || ((Unit)GameWorld.entities[k3]).team != 0 || ((Unit)GameWorld.entities[k3]).targetId != j1)
                            continue;
                        // Rally point is the midpoint between the caller and the first team 0 unit
                        // targeting it, e.g. x 100 and 300 give 200.
                        j2 = ((Unit)GameWorld.entities[k3]).posX + obj.posX >> 1;
                        l2 = ((Unit)GameWorld.entities[k3]).posY + obj.posY >> 1;
                        break;
                    }

                    // A zero coordinate is treated as "no attacker found", so an attacker exactly
                    // on an axis is ignored.
                    if(j2 != 0 && l2 != 0)
                    {
                        for(int l3 = 0; l3 < 64; l3++)
                        {
                            // Idle team 1 units with order type 1, no target and flag 0x4000 clear
                            // within 360 Manhattan distance are moved into slot 63.
                            if(GameWorld.entityPresent[l3] != 1 || ((Unit)GameWorld.entities[l3]).team != 1 || ((Unit)GameWorld.entities[l3]).orderType != 1 || ((Unit)GameWorld.entities[l3]).targetId >= 0 || (((Unit)GameWorld.entities[l3]).flags & 0x4000) != 0)
                                continue;
                            int dx = ((Unit)GameWorld.entities[l3]).posX - obj.posX;
                            int dy = ((Unit)GameWorld.entities[l3]).posY - obj.posY;
                            if(Math.abs(dx) + Math.abs(dy) < 360)
                            {
                                // Leaving the old slot keeps that slot's member count in column 0
                                // consistent.
                                if(((Unit)GameWorld.entities[l3]).corpseState > 0 && slotTable[((Unit)GameWorld.entities[l3]).corpseState][0] > 0)
                                    slotTable[((Unit)GameWorld.entities[l3]).corpseState][0]--;
                                slotTable[63][0]++;
                                ((Unit)GameWorld.entities[l3]).corpseState = 63;
                            }
                        }

                        moveGroup(63, -1, j2, l2, 1);
                    }
                }
                // For a building caller only the first idle unit within 180 is sent, straight at
                // the attacker's id.
                if(obj1 != null)
                {
                    int k1 = obj1.getNetId();
                    int k2 = -1;
                    int i3 = 0;
                    int k3 = 0;
                    for(int i4 = 0; i4 < 64; i4++)
                    {
                        if(GameWorld.entityPresent[i4] != 1 || ((Unit)GameWorld.entities[i4]).team != 0 || ((Unit)GameWorld.entities[i4]).targetId != k1)
                            continue;
                        k2 = ((Unit)GameWorld.entities[i4]).getNetId();
                        i3 = ((Unit)GameWorld.entities[i4]).posX;
                        k3 = ((Unit)GameWorld.entities[i4]).posY;
                        break;
                    }

                    if(i3 != 0 && k3 != 0)
                    {
                        for(int l4 = 0; l4 < 64; l4++)
                        {
                            if(GameWorld.entityPresent[l4] != 1 || ((Unit)GameWorld.entities[l4]).team != 1 || ((Unit)GameWorld.entities[l4]).orderType != 1 || ((Unit)GameWorld.entities[l4]).targetId >= 0)
                                continue;
                            int dx = ((Unit)GameWorld.entities[l4]).posX - obj1.posX;
                            int dy = ((Unit)GameWorld.entities[l4]).posY - obj1.posY;
                            if(Math.abs(dx) + Math.abs(dy) < 180)
                            {
                                ((Unit)GameWorld.entities[l4]).targetId = k2;
                                ((Unit)GameWorld.entities[l4]).showTargetLine = false;
                                break;
                            }
                        }

                    }
                }
            }
            // Counts idle members of moving slots; once all have arrived the slot follows the next
            // trigger in its chain, or stops moving (column 1 = 0).
            for(int j2 = 0; j2 < 64; j2++)
            {
                if(GameWorld.entityPresent[j2] != 1)
                    continue;
                if(((Unit)GameWorld.entities[j2]).corpseState > 0 && ((Unit)GameWorld.entities[j2]).team == 1 && slotTable[((Unit)GameWorld.entities[j2]).corpseState][0] > 0 && slotTable[((Unit)GameWorld.entities[j2]).corpseState][1] == 1 && ((Unit)GameWorld.entities[j2]).orderType == 1 && ((Unit)GameWorld.entities[j2]).targetId < 0)
                {
                    slotTable[((Unit)GameWorld.entities[j2]).corpseState][2]++;
                    // Column 2 counts arrivals this cycle and column 0 the member total, so the
                    // slot advances once every member is idle.
                    if(slotTable[((Unit)GameWorld.entities[j2]).corpseState][2] >= slotTable[((Unit)GameWorld.entities[j2]).corpseState][0])
                        if(slotTable[((Unit)GameWorld.entities[j2]).corpseState][3] > 0)
                        {
                            int i5 = EntityTable.findTrigger(slotTable[((Unit)GameWorld.entities[j2]).corpseState][3]);
                            if(i5 != -1)
                            {
                                short word0 = EntityTable.triggerData[i5 + 3];
                                if(word0 > 0)
                                {
                                    int k5 = EntityTable.findTrigger(word0);
                                    if(k5 != -1)
                                    {
                                        moveGroup(((Unit)GameWorld.entities[j2]).corpseState, word0, EntityTable.triggerData[k5 + 1], EntityTable.triggerData[k5 + 2], -1);
                                        ((Unit)GameWorld.entities[j2]).showTargetLine = false;
                                    } else
                                    {
                                        slotTable[((Unit)GameWorld.entities[j2]).corpseState][1] = 0;
                                    }
                                } else
                                {
                                    slotTable[((Unit)GameWorld.entities[j2]).corpseState][1] = 0;
                                }
                            } else
                            {
                                slotTable[((Unit)GameWorld.entities[j2]).corpseState][1] = 0;
                            }
                        } else
                        {
                            slotTable[((Unit)GameWorld.entities[j2]).corpseState][1] = 0;
                        }
                }
            }

            if(selectedSlot >= 0 && scanEnabled && ScriptEngine.conditionResults[selectedSlot] != null && ScriptEngine.conditionResults[selectedSlot][2] == 4)
                ActionQueue.runSlot(selectedSlot);
            turnCounter = 0;
        }
        // Tries each live, unstunned team 1 unit in index order and stops after the first one that
        // uses an ability.
        if(aiCounter >= 16 && !GameWorld.paused)
        {
            int j = 0;
            do
            {
                if(j >= 64)
                    break;
                if(GameWorld.entityPresent[j] == 1 && ((Unit)GameWorld.entities[j]).team == 1 && ((Unit)GameWorld.entities[j]).health > 0 && ((Unit)GameWorld.entities[j]).stunTicks <= 0 && ((Unit)GameWorld.entities[j]).tryAutoCast())
                    break;
                j++;
            } while(true);
            aiCounter = 0;
        }
        // Ability indices 0 to 7 are used normally and 8 to 15 when spawnY is 1; stops after the
        // first success.
        if(periodCounter >= 280)
        {
            int k = 0;
            if(GameWorld.spawnY == 1)
                k = 8;
            for(int l = k; l < 8 + k && !tryAbility(l); l++);
            periodCounter = 0;
        }
    }

    /**
     * Sends team 1 members of slot i (optionally only order type i1) toward (k, l), or toward
     * trigger j's position when it exists.
     */
    static void moveGroup(int i, int j, int k, int l, int i1)
    {
        if(i <= 0)
            return;
        if(j > 0)
        {
            int l1 = EntityTable.findTrigger(j);
            if(l1 != -1)
            {
                // Trigger coordinates are stored as shorts; masking with 0xffff reads them as
                // unsigned.
                k = EntityTable.triggerData[l1 + 1] & 0xffff;
                l = EntityTable.triggerData[l1 + 2] & 0xffff;
            }
        }
        GameWorld.computeUnitCenter(i, 1);
        for(int i2 = 0; i2 < 64; i2++)
        {
            if(GameWorld.entityPresent[i2] != 1)
                continue;
            if(((Unit)GameWorld.entities[i2]).corpseState != i || ((Unit)GameWorld.entities[i2]).team != 1 || ((((Unit)GameWorld.entities[i2]).flags & 0x400) != 0 || i1 >= 0 && ((Unit)GameWorld.entities[i2]).orderType != i1))
                continue;
            int i3 = ((Unit)GameWorld.entities[i2]).posX - GameWorld.pointerX;
            int j3 = ((Unit)GameWorld.entities[i2]).posY - GameWorld.pointerY;
            // Shrink the offset from the group centre until it fits within 64
            for(; Math.abs(i3) + Math.abs(j3) > 64; j3 >>= 1)
                i3 >>= 1;

            ((Unit)GameWorld.entities[i2]).setOrder(2, -1, i3 + k, j3 + l);
            // Marks the slot as moving and remembers its trigger so the 8-tick pass can chain to
            // the next one.
            slotTable[((Unit)GameWorld.entities[i2]).corpseState][1] = 1;
            slotTable[((Unit)GameWorld.entities[i2]).corpseState][3] = j;
        }

    }

    /**
     * Returns true only when a command was dispatched or the rally ability ran; cooldown and fog
     * bit i block it.
     */
    public static boolean tryAbility(int i)
    {
        if(cooldowns[i] > 0)
            return false;
        int k = -1;
        int l = -1;
        if((GameWorld.fogMask & 1 << i) != 0)
            return false;
        switch(i)
        {
        case 7:
        case 8:
            for(int j = 0; j < 64; j++)
                if(GameWorld.entityPresent[j] == 1 && ((Unit)GameWorld.entities[j]).team == 1 && ((Unit)GameWorld.entities[j]).health > 0 && ((Unit)GameWorld.entities[j]).targetId != -1)
                {
                    k = ((Unit)GameWorld.entities[j]).posX;
                    l = ((Unit)GameWorld.entities[j]).posY;
                    break;
                }

            break;

        case 0:
        case 2:
        case 3:
        case 10:
        case 13:
            Actor creature = null;
            // Takes the first existing group head among groups 1 to 3.
            for(int i1 = 1; i1 < 4; i1++)
            {
                creature = GameWorld.findEntityById(GameWorld.getGroupHead(i1));
                if(creature != null)
                {
                    if(i == 13)
                    {
                        ((Unit)creature).rallyToFactory();
                        GameWorld.updateStatBar(1, 13);
                        return true;
                    }
                    k = creature.posX;
                    l = creature.posY;
                    break;
                }
            }

            break;

        default:
            return false;
        }
        // Position (0, 0) means no target was found.
        if(k > 0 || l > 0)
        {
            GameWorld.dispatchCommand(i, k, l, 1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Places building type i at the nearest link to (j, k) if stone, the worker limit and every
     * required stat bit allow it.
     */
    public static void capturePoi(int i, int j, int k)
    {
        int l = GameWorld.getStructureValue(i, 15);
        if(l > GameWorld.stoneCount)
        {
            return;
        }
        if(GameWorld.workerCount >= GameWorld.foodLimit)
            return;
        int i1 = GameWorld.getStructureValue(i, 3);
        if(i1 == 0)
            return;
        int j1 = 0;
        boolean flag = true;
        // Bit n of the requirement mask needs stat (6, n) to be nonzero, e.g. mask 5 needs stats 0
        // and 2.
        for(int k1 = i1; k1 != 0; k1 >>= 1)
        {
            if((k1 & 1) != 0 && GameWorld.getStat(6, j1, 1) == 0)
            {
                flag = false;
                break;
            }
            j1++;
        }

        if(!flag)
            return;
        if(j <= 0 || k <= 0)
        {
            return;
        } else
        {
            // First searches links with the true flag, then falls back to the false flag.
            int l1 = EntityTable.findNearestLink(i, j, k, true);
            if(l1 < 0)
                l1 = EntityTable.findNearestLink(i, j, k, false);
            if(l1 < 0)
                return;
            Creature creature = GameWorld.spawnBuilding(i, EntityTable.linkData[l1 + 1], EntityTable.linkData[l1 + 2], GameWorld.spawnY);
            if(creature != null)
            {
                // Marks the link as taken and ties the building to it.
                EntityTable.linkData[l1 + 4] = 48;
                creature.pathNode = (short)l1;
                GameWorld.stoneCount -= GameWorld.getStructureValue(i, 15);
                GameWorld.statValues[1]++;
            }
            return;
        }
    }

    /**
     * Area j from 1 to 9 picks one cell of a 3 by 3 grid over the map, read row by row from the
     * top left.
     */
    static void attackPoi(int i, int j)
    {
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        switch(j)
        {
        case 1:
            k = 0;
            l = 0;
            i1 = MapView.pixelWidth / 3;
            j1 = MapView.pixelHeight / 3;
            break;

        case 2:
            k = MapView.pixelWidth / 3;
            l = 0;
            i1 = 2 * MapView.pixelWidth / 3;
            j1 = MapView.pixelHeight / 3;
            break;

        case 3:
            k = 2 * MapView.pixelWidth / 3;
            l = 0;
            i1 = MapView.pixelWidth;
            j1 = MapView.pixelHeight / 3;
            break;

        case 4:
            k = 0;
            l = MapView.pixelHeight / 3;
            i1 = MapView.pixelWidth / 3;
            j1 = 2 * MapView.pixelHeight / 3;
            break;

        case 5:
            k = MapView.pixelWidth / 3;
            l = MapView.pixelHeight / 3;
            i1 = 2 * MapView.pixelWidth / 3;
            j1 = 2 * MapView.pixelHeight / 3;
            break;

        case 6:
            k = 2 * MapView.pixelWidth / 3;
            l = MapView.pixelHeight / 3;
            i1 = MapView.pixelWidth;
            j1 = 2 * MapView.pixelHeight / 3;
            break;

        case 7:
            k = 0;
            l = 2 * MapView.pixelHeight / 3;
            i1 = MapView.pixelWidth / 3;
            j1 = MapView.pixelHeight;
            break;

        case 8:
            k = MapView.pixelWidth / 3;
            l = 2 * MapView.pixelHeight / 3;
            i1 = 2 * MapView.pixelWidth / 3;
            j1 = MapView.pixelHeight;
            break;

        case 9:
            k = 2 * MapView.pixelWidth / 3;
            l = 2 * MapView.pixelHeight / 3;
            i1 = MapView.pixelWidth;
            j1 = MapView.pixelHeight;
            break;
        }
        int k1 = (i1 + k) / 2;
        int l1 = (j1 + l) / 2;
        int i2 = 0;
        int j2 = -1;
        short word0 = 10000;
        int k2 = -1;
        // l2 is the best priority found: 1 for order type 3, 2 for any other enemy, 9 for none;
        // ties on health go to higher experience.
        int l2 = 9;
        // Pick the weakest enemy in the area, preferring those with order type 3
        for(int i3 = 0; i3 < 64; i3++)
        {
            if(GameWorld.entityPresent[i3] != 1 || (((Unit)GameWorld.entities[i3]).flags & 0x10) != 0 || ((Unit)GameWorld.entities[i3]).posX < k || ((Unit)GameWorld.entities[i3]).posX > i1 || ((Unit)GameWorld.entities[i3]).posY < l || ((Unit)GameWorld.entities[i3]).posY > j1 || ((Unit)GameWorld.entities[i3]).team != 0)
                continue;
            if(((Unit)GameWorld.entities[i3]).orderType == 3 && (l2 == 1 && (word0 == ((Unit)GameWorld.entities[i3]).health && k2 < ((Unit)GameWorld.entities[i3]).experience || word0 > ((Unit)GameWorld.entities[i3]).health) || l2 > 1))
            {
                l2 = 1;
                j2 = i3;
                word0 = ((Unit)GameWorld.entities[i3]).health;
                k2 = ((Unit)GameWorld.entities[i3]).experience;
            } else
            if(l2 > 2 || l2 == 2 && (word0 == ((Unit)GameWorld.entities[i3]).health && k2 < ((Unit)GameWorld.entities[i3]).experience || word0 > ((Unit)GameWorld.entities[i3]).health))
            {
                l2 = 2;
                j2 = i3;
                word0 = ((Unit)GameWorld.entities[i3]).health;
                k2 = ((Unit)GameWorld.entities[i3]).experience;
            }
        }

        if(l2 <= 2)
        {
            moveGroup(i, -1, GameWorld.entities[j2].posX, GameWorld.entities[j2].posY, -1);
            (new StringBuffer()).append("CapturePOI(").append(i).append(",").append(j).append(") - Enemies found! Attacking them!").toString();
            return;
        }
        int j3 = -1;
        // Falls back to the first kind 13 entity in the area, then to the area centre.
        for(int k3 = 160; k3 < 446; k3++)
        {
            if(GameWorld.entityPresent[k3] == 1 && GameWorld.entities[k3].kind == 13 && GameWorld.entities[k3].posX >= k && GameWorld.entities[k3].posX <= i1 && GameWorld.entities[k3].posY >= l && GameWorld.entities[k3].posY <= j1)
            {
                j3 = k3;
                break;
            }
        }

        if(j3 != -1)
        {
            moveGroup(i, -1, GameWorld.entities[j3].posX, GameWorld.entities[j3].posY, -1);
            (new StringBuffer()).append("CapturePOI(").append(i).append(",").append(j).append(") - No enemy units, so capturing node").toString();
            return;
        } else
        {
            moveGroup(i, -1, k1, l1, -1);
            (new StringBuffer()).append("CapturePOI(").append(i).append(",").append(j).append(") - Nothing found! Just going there!").toString();
            return;
        }
    }

    public static int[][] slotTable;
    public static int[] cooldowns;
    public static int turnCounter;
    private static int aiCounter;
    private static int periodCounter;
    public static int selectedSlot;
    public static boolean captureAllowed;
    public static boolean scanEnabled;
}
