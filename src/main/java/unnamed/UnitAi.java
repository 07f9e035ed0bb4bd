/*
 * Drives the computer side, team 1, from updateCycle, which is called repeatedly and counts its
 * own calls. Every 8 calls it handles help calls, advances groups along trigger routes and may run
 * a script slot. Every 16 unpaused calls it tries one automatic cast, and every 280 calls it tries
 * one ability. Groups live in slotTable, and moveGroup is the shared step that gives group members
 * a destination. It is used by help calls, route following and attackPoi. capturePoi spends
 * enemyCredits to place a building at a link point.
 */
package unnamed;

public final class UnitAi
    implements UiLayout
{

    /**
     * Resets all 64 groups to no members, not moving and no trigger, and also clears turnCounter
     * and aiScriptSlot. aiCounter, periodCounter and cooldowns keep their values.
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
        aiScriptSlot = -1;
    }

    static void updateCycle()
    {
        turnCounter++;
        aiCounter++;
        periodCounter++;
        // Each of the 16 ability cooldowns drops by one per call, but only while MissionHud.mode
        // is below 4.
        for(int i = 0; i < 16; i++)
            if(cooldowns[i] > 0 && MissionHud.mode < 4)
                cooldowns[i]--;

        if(turnCounter >= 8)
        {
            // Column 2 of each populated group is zeroed so that the idle count below starts fresh
            // on every pass.
            for(int groupSlot = 0; groupSlot < 64; groupSlot++)
                if(slotTable[groupSlot][0] > 0 && slotTable[groupSlot][2] > 0)
                    slotTable[groupSlot][2] = 0;

            Actor creatureCaller = null;
            Actor unitCaller = null;
            if(helpCallsEnabled)
            {
                // Units and buildings flagged since the last cycle may call for help
                for(int alertedIndex = 0; alertedIndex < 64; alertedIndex++)
                {
                    // Only the last alerted unit whose unit table entry 11 is set becomes the
                    // caller; every alerted flag is cleared either way.
                    if(GameWorld.entityPresent[alertedIndex] != 1 || ((Unit)GameWorld.entities[alertedIndex]).team != 1 || !((Unit)GameWorld.entities[alertedIndex]).hitAlert)
                        continue;
                    // unitTable has 34 entries per unit type. For example, type 2 starts at 68, so
                    // entry 11 is at 79.
                    int unitRowBase = ((Unit)GameWorld.entities[alertedIndex]).unitType * 34;
                    if(GameWorld.unitTable[unitRowBase + 11] > -1)
                        unitCaller = (Unit)GameWorld.entities[alertedIndex];
                    ((Unit)GameWorld.entities[alertedIndex]).hitAlert = false;
                }

                // Slots 64 to 159 hold creatures; the last one hit with structure table entry 11
                // set becomes the caller.
                for(int creatureIndex = 64; creatureIndex < 160; creatureIndex++)
                {
                    if(GameWorld.entityPresent[creatureIndex] != 1 || ((Creature)GameWorld.entities[creatureIndex]).side != 1 || !((Creature)GameWorld.entities[creatureIndex]).wasHit)
                        continue;
                    int hitCreatureType = ((Creature)GameWorld.entities[creatureIndex]).type;
                    if(GameWorld.getStructureValue(hitCreatureType, 11) > -1)
                        creatureCaller = (Creature)GameWorld.entities[creatureIndex];
                    ((Creature)GameWorld.entities[creatureIndex]).wasHit = false;
                }

                if(creatureCaller != null)
                {
                    int creatureCallerId = creatureCaller.getId();
                    int rallyPointX = 0;
                    int rallyPointY = 0;
                    for(int creatureAttackerIndex = 0; creatureAttackerIndex < 64; creatureAttackerIndex++)
                    {
                        if(GameWorld.entityPresent[creatureAttackerIndex] != 1 || ((Unit)GameWorld.entities[creatureAttackerIndex]).team != 0 || ((Unit)GameWorld.entities[creatureAttackerIndex]).targetId != creatureCallerId)
                            continue;
                        // The rally point is the midpoint between the first team 0 unit targeting
                        // the caller and the caller, because + binds before >>. For example, (100,
                        // 200) and (140, 260) give (120, 230).
                        rallyPointX = ((Unit)GameWorld.entities[creatureAttackerIndex]).posX + creatureCaller.posX >> 1;
                        rallyPointY = ((Unit)GameWorld.entities[creatureAttackerIndex]).posY + creatureCaller.posY >> 1;
                        break;
                    }

                    // When no attacker was found both values stay 0 and no help is sent. The same
                    // happens if either midpoint coordinate is 0.
                    if(rallyPointX != 0 && rallyPointY != 0)
                    {
                        for(int helperIndex = 0; helperIndex < 64; helperIndex++)
                        {
                            // Helpers must be team 1 with order type 1, no target and flag 0x4000
                            // clear, and lie within a Manhattan distance of 360 from the caller.
                            if(GameWorld.entityPresent[helperIndex] != 1 || ((Unit)GameWorld.entities[helperIndex]).team != 1 || ((Unit)GameWorld.entities[helperIndex]).orderType != 1 || ((Unit)GameWorld.entities[helperIndex]).targetId >= 0 || (((Unit)GameWorld.entities[helperIndex]).flags & 0x4000) != 0)
                                continue;
                            int dx = ((Unit)GameWorld.entities[helperIndex]).posX - creatureCaller.posX;
                            int dy = ((Unit)GameWorld.entities[helperIndex]).posY - creatureCaller.posY;
                            if(Math.abs(dx) + Math.abs(dy) < 360)
                            {
                                // The old group's count is lowered before the move. A unit already
                                // in group 63 is decremented and then incremented, so group 63's
                                // count stays correct.
                                if(((Unit)GameWorld.entities[helperIndex]).assignedGroup > 0 && slotTable[((Unit)GameWorld.entities[helperIndex]).assignedGroup][0] > 0)
                                    slotTable[((Unit)GameWorld.entities[helperIndex]).assignedGroup][0]--;
                                slotTable[63][0]++;
                                ((Unit)GameWorld.entities[helperIndex]).assignedGroup = 63;
                            }
                        }

                        // Filter 1 orders only members with order type 1. Trigger -1 leaves the
                        // group with no route trigger.
                        moveGroup(63, -1, rallyPointX, rallyPointY, 1);
                    }
                }
                if(unitCaller != null)
                {
                    int unitCallerId = unitCaller.getId();
                    int attackerId = -1;
                    int attackerX = 0;
                    int attackerY = 0;
                    for(int unitAttackerIndex = 0; unitAttackerIndex < 64; unitAttackerIndex++)
                    {
                        if(GameWorld.entityPresent[unitAttackerIndex] != 1 || ((Unit)GameWorld.entities[unitAttackerIndex]).team != 0 || ((Unit)GameWorld.entities[unitAttackerIndex]).targetId != unitCallerId)
                            continue;
                        attackerId = ((Unit)GameWorld.entities[unitAttackerIndex]).getId();
                        attackerX = ((Unit)GameWorld.entities[unitAttackerIndex]).posX;
                        attackerY = ((Unit)GameWorld.entities[unitAttackerIndex]).posY;
                        break;
                    }

                    // The same zero check applies: without an attacker found, no defender is
                    // redirected.
                    if(attackerX != 0 && attackerY != 0)
                    {
                        for(int defenderIndex = 0; defenderIndex < 64; defenderIndex++)
                        {
                            if(GameWorld.entityPresent[defenderIndex] != 1 || ((Unit)GameWorld.entities[defenderIndex]).team != 1 || ((Unit)GameWorld.entities[defenderIndex]).orderType != 1 || ((Unit)GameWorld.entities[defenderIndex]).targetId >= 0)
                                continue;
                            int dx = ((Unit)GameWorld.entities[defenderIndex]).posX - unitCaller.posX;
                            int dy = ((Unit)GameWorld.entities[defenderIndex]).posY - unitCaller.posY;
                            // Only the first qualifying defender within distance 180 receives the
                            // attacker's id, because of the break.
                            if(Math.abs(dx) + Math.abs(dy) < 180)
                            {
                                ((Unit)GameWorld.entities[defenderIndex]).targetId = attackerId;
                                ((Unit)GameWorld.entities[defenderIndex]).showTargetLine = false;
                                break;
                            }
                        }

                    }
                }
            }
            for(int memberIndex = 0; memberIndex < 64; memberIndex++)
            {
                if(GameWorld.entityPresent[memberIndex] != 1)
                    continue;
                // A member counts as idle when it is team 1, has order type 1 and no target, and
                // its group has members and is marked as moving.
                if(((Unit)GameWorld.entities[memberIndex]).assignedGroup > 0 && ((Unit)GameWorld.entities[memberIndex]).team == 1 && slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][0] > 0 && slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][1] == 1 && ((Unit)GameWorld.entities[memberIndex]).orderType == 1 && ((Unit)GameWorld.entities[memberIndex]).targetId < 0)
                {
                    slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][2]++;
                    // Once the idle count reaches the member count the whole group has arrived.
                    // Entry 3 of its trigger then names the next trigger on its route.
                    if(slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][2] >= slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][0])
                        if(slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][3] > 0)
                        {
                            int triggerOffset = EntityTable.findTrigger(slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][3]);
                            if(triggerOffset != -1)
                            {
                                short nextTriggerId = EntityTable.triggerData[triggerOffset + 3];
                                if(nextTriggerId > 0)
                                {
                                    int nextTriggerOffset = EntityTable.findTrigger(nextTriggerId);
                                    if(nextTriggerOffset != -1)
                                    {
                                        // Because nextTriggerId is positive, moveGroup looks the
                                        // trigger up again and uses its coordinates masked to 0 to
                                        // 65535.
                                        moveGroup(((Unit)GameWorld.entities[memberIndex]).assignedGroup, nextTriggerId, EntityTable.triggerData[nextTriggerOffset + 1], EntityTable.triggerData[nextTriggerOffset + 2], -1);
                                        ((Unit)GameWorld.entities[memberIndex]).showTargetLine = false;
                                    } else
                                    {
                                        // Any break in the route chain, here and in the branches
                                        // below, clears the moving flag, so the group stops being
                                        // counted.
                                        slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][1] = 0;
                                    }
                                } else
                                {
                                    slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][1] = 0;
                                }
                            } else
                            {
                                slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][1] = 0;
                            }
                        } else
                        {
                            slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][1] = 0;
                        }
                }
            }

            // The script slot runs only when one is set, scripting is enabled and its condition
            // result entry 2 equals 4.
            if(aiScriptSlot >= 0 && aiScriptEnabled && ScriptEngine.conditionResults[aiScriptSlot] != null && ScriptEngine.conditionResults[aiScriptSlot][2] == 4)
                ActionQueue.runSlot(aiScriptSlot);
            turnCounter = 0;
        }
        // The counter keeps climbing while paused, so the scan runs on the first unpaused call. At
        // most one unit casts per scan, because the first success ends it.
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
        // Ability indices 0 to 7 are used normally and 8 to 15 when enemyFaction is 1; stops after the
        // first success.
        if(periodCounter >= 280)
        {
            int firstAbility = 0;
            if(GameWorld.enemyFaction == 1)
                firstAbility = 8;
            // The empty-bodied loop stops at the first ability that fires. periodCounter is reset
            // whether or not any ability fired.
            for(int abilityIndex = firstAbility; abilityIndex < 8 + firstAbility && !tryAbility(abilityIndex); abilityIndex++);
            periodCounter = 0;
        }
    }

    /**
     * Sends team 1 members of slot groupSlot (optionally only order type orderFilter) toward (groupDestX, groupDestY), or toward
     * trigger triggerId's position when it exists.
     */
    static void moveGroup(int groupSlot, int triggerId, int groupDestX, int groupDestY, int orderFilter)
    {
        // Slot 0 and negative slots are ignored. Elsewhere, assignedGroup 0 means the unit belongs
        // to no group.
        if(groupSlot <= 0)
            return;
        if(triggerId > 0)
        {
            int triggerOffset = EntityTable.findTrigger(triggerId);
            if(triggerOffset != -1)
            {
                // Masking with 0xffff reads the stored shorts as unsigned, so coordinates up to
                // 65535 survive; a stored -1 becomes 65535.
                groupDestX = EntityTable.triggerData[triggerOffset + 1] & 0xffff;
                groupDestY = EntityTable.triggerData[triggerOffset + 2] & 0xffff;
            }
        }
        // After this call the loop treats GameWorld.pointerX and pointerY as the group centre.
        GameWorld.computeUnitCenter(groupSlot, 1);
        for(int memberIndex = 0; memberIndex < 64; memberIndex++)
        {
            if(GameWorld.entityPresent[memberIndex] != 1)
                continue;
            // Skips non-members, units not on team 1, units with flag 0x400 set and, when
            // orderFilter is 0 or more, units with a different order type.
            if(((Unit)GameWorld.entities[memberIndex]).assignedGroup != groupSlot || ((Unit)GameWorld.entities[memberIndex]).team != 1 || ((((Unit)GameWorld.entities[memberIndex]).flags & 0x400) != 0 || orderFilter >= 0 && ((Unit)GameWorld.entities[memberIndex]).orderType != orderFilter))
                continue;
            int centerOffsetX = ((Unit)GameWorld.entities[memberIndex]).posX - GameWorld.pointerX;
            // Halving both offsets together keeps the member's direction from the centre. For
            // example, (80, 40) sums to 120, which becomes (40, 20) summing to 60, so the loop
            // stops there.
            int centerOffsetY = ((Unit)GameWorld.entities[memberIndex]).posY - GameWorld.pointerY;
            // Shrink the offset from the group centre until it fits within 64
            for(; Math.abs(centerOffsetX) + Math.abs(centerOffsetY) > 64; centerOffsetY >>= 1)
                centerOffsetX >>= 1;

            ((Unit)GameWorld.entities[memberIndex]).setOrder(2, -1, centerOffsetX + groupDestX, centerOffsetY + groupDestY);
            // The group is marked as moving toward triggerId only when at least one member was
            // ordered.
            slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][1] = 1;
            slotTable[((Unit)GameWorld.entities[memberIndex]).assignedGroup][3] = triggerId;
        }

    }

    /**
     * Returns true only when a command was dispatched or the rally ability ran; cooldown and fog
     * bit abilityIndex block it.
     */
    public static boolean tryAbility(int abilityIndex)
    {
        if(cooldowns[abilityIndex] > 0)
            return false;
        int aimX = -1;
        int aimY = -1;
        // Bit abilityIndex of fogMask blocks the ability. For example, index 3 is blocked when bit
        // value 8 is set.
        if((GameWorld.fogMask & 1 << abilityIndex) != 0)
            return false;
        switch(abilityIndex)
        {
        case 7:
        // Aims at the first living team 1 unit that has a target.
        case 8:
            for(int j = 0; j < 64; j++)
                if(GameWorld.entityPresent[j] == 1 && ((Unit)GameWorld.entities[j]).team == 1 && ((Unit)GameWorld.entities[j]).health > 0 && ((Unit)GameWorld.entities[j]).targetId != -1)
                {
                    aimX = ((Unit)GameWorld.entities[j]).posX;
                    aimY = ((Unit)GameWorld.entities[j]).posY;
                    break;
                }

            break;

        case 0:
        case 2:
        case 3:
        case 10:
        case 13:
            // Uses the head of the first of groups 1 to 3 that has one. Ability 13 instead rallies
            // that head to a factory and returns true without aiming.
            Actor groupHead = null;
            for(int groupNumber = 1; groupNumber < 4; groupNumber++)
            {
                groupHead = GameWorld.findEntityById(GameWorld.getGroupHead(groupNumber));
                if(groupHead != null)
                {
                    if(abilityIndex == 13)
                    {
                        ((Unit)groupHead).rallyToFactory();
                        GameWorld.updateStatBar(1, 13);
                        return true;
                    }
                    aimX = groupHead.posX;
                    aimY = groupHead.posY;
                    break;
                }
            }

            break;

        default:
            // Indices 1, 4, 5, 6, 9, 11, 12, 14 and 15 never fire.
            return false;
        }
        // The aim is dispatched when either coordinate is positive, so -1, -1 (nothing found)
        // returns false.
        if(aimX > 0 || aimY > 0)
        {
            GameWorld.dispatchCommand(abilityIndex, aimX, aimY, 1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Places building type buildingType at the nearest link to (nearX, nearY) if enemyCredits,
     * the structure limit and every required stat bit allow it.
     */
    public static void capturePoi(int buildingType, int nearX, int nearY)
    {
        // Structure value 15 is the cost and value 3 is a bitmask of required stats. Bit i
        // requires getStat(6, i, 1) to be nonzero. For example, mask 5 (binary 101) requires stats
        // 0 and 2.
        int structureCost = GameWorld.getStructureValue(buildingType, 15);
        if(structureCost > GameWorld.enemyCredits)
        {
            return;
        }
        if(GameWorld.enemyStructureCount >= GameWorld.enemyStructureLimit)
            return;
        int requiredMask = GameWorld.getStructureValue(buildingType, 3);
        // A type with mask 0 can never be placed.
        if(requiredMask == 0)
            return;
        int statIndex = 0;
        boolean requirementsMet = true;
        for(int remainingMask = requiredMask; remainingMask != 0; remainingMask >>= 1)
        {
            if((remainingMask & 1) != 0 && GameWorld.getStat(6, statIndex, 1) == 0)
            {
                requirementsMet = false;
                break;
            }
            statIndex++;
        }

        if(!requirementsMet)
            return;
        if(nearX <= 0 || nearY <= 0)
        {
            return;
        } else
        {
            // A link found with the flag set to true is preferred; the search falls back to false.
            int linkOffset = EntityTable.findNearestLink(buildingType, nearX, nearY, true);
            if(linkOffset < 0)
                linkOffset = EntityTable.findNearestLink(buildingType, nearX, nearY, false);
            if(linkOffset < 0)
                return;
            Creature placedBuilding = GameWorld.spawnBuilding(buildingType, EntityTable.linkData[linkOffset + 1], EntityTable.linkData[linkOffset + 2], GameWorld.enemyFaction);
            if(placedBuilding != null)
            {
                // Link entry 4 is set to 48, the building keeps the link offset in pathNode, and
                // the cost is read again and subtracted.
                EntityTable.linkData[linkOffset + 4] = 48;
                placedBuilding.pathNode = (short)linkOffset;
                GameWorld.enemyCredits -= GameWorld.getStructureValue(buildingType, 15);
                GameWorld.statValues[1]++;
            }
            return;
        }
    }

    /**
     * Area areaNumber from 1 to 9 picks one cell of a 3 by 3 grid over the map, read row by row from the
     * top left.
     */
    static void attackPoi(int groupSlot, int areaNumber)
    {
        // An areaNumber outside 1 to 9 leaves the box at 0, 0, 0, 0, so only things exactly at (0,
        // 0) match and the fallback target is (0, 0).
        int areaLeft = 0;
        int areaTop = 0;
        int areaRight = 0;
        int areaBottom = 0;
        switch(areaNumber)
        {
        case 1:
            areaLeft = 0;
            areaTop = 0;
            areaRight = MapView.pixelWidth / 3;
            areaBottom = MapView.pixelHeight / 3;
            break;

        case 2:
            areaLeft = MapView.pixelWidth / 3;
            areaTop = 0;
            areaRight = 2 * MapView.pixelWidth / 3;
            areaBottom = MapView.pixelHeight / 3;
            break;

        case 3:
            areaLeft = 2 * MapView.pixelWidth / 3;
            areaTop = 0;
            areaRight = MapView.pixelWidth;
            areaBottom = MapView.pixelHeight / 3;
            break;

        case 4:
            areaLeft = 0;
            areaTop = MapView.pixelHeight / 3;
            areaRight = MapView.pixelWidth / 3;
            areaBottom = 2 * MapView.pixelHeight / 3;
            break;

        case 5:
            areaLeft = MapView.pixelWidth / 3;
            areaTop = MapView.pixelHeight / 3;
            areaRight = 2 * MapView.pixelWidth / 3;
            areaBottom = 2 * MapView.pixelHeight / 3;
            break;

        case 6:
            areaLeft = 2 * MapView.pixelWidth / 3;
            areaTop = MapView.pixelHeight / 3;
            areaRight = MapView.pixelWidth;
            areaBottom = 2 * MapView.pixelHeight / 3;
            break;

        case 7:
            areaLeft = 0;
            areaTop = 2 * MapView.pixelHeight / 3;
            areaRight = MapView.pixelWidth / 3;
            areaBottom = MapView.pixelHeight;
            break;

        case 8:
            areaLeft = MapView.pixelWidth / 3;
            areaTop = 2 * MapView.pixelHeight / 3;
            areaRight = 2 * MapView.pixelWidth / 3;
            areaBottom = MapView.pixelHeight;
            break;

        case 9:
            areaLeft = 2 * MapView.pixelWidth / 3;
            areaTop = 2 * MapView.pixelHeight / 3;
            areaRight = MapView.pixelWidth;
            areaBottom = MapView.pixelHeight;
            break;
        }
        // For example, with a 300 by 240 map, area 5 spans x 100 to 200 and y 80 to 160, with its
        // centre at (150, 120).
        int areaCenterX = (areaRight + areaLeft) / 2;
        int areaCenterY = (areaBottom + areaTop) / 2;
        int bestEnemyIndex = -1;
        // 10000 acts as the highest health, so the first enemy always beats it.
        short bestHealth = 10000;
        int bestExperience = -1;
        // bestPriority is the best priority found: 1 for order type 3, 2 for any other enemy, 9 for none;
        // ties on health go to higher experience.
        int bestPriority = 9;
        // Pick the weakest enemy in the area, preferring those with order type 3
        for(int enemyIndex = 0; enemyIndex < 64; enemyIndex++)
        {
            // Box edges are inclusive. Units with flag 0x10 and units not on team 0 are skipped.
            if(GameWorld.entityPresent[enemyIndex] != 1 || (((Unit)GameWorld.entities[enemyIndex]).flags & 0x10) != 0 || ((Unit)GameWorld.entities[enemyIndex]).posX < areaLeft || ((Unit)GameWorld.entities[enemyIndex]).posX > areaRight || ((Unit)GameWorld.entities[enemyIndex]).posY < areaTop || ((Unit)GameWorld.entities[enemyIndex]).posY > areaBottom || ((Unit)GameWorld.entities[enemyIndex]).team != 0)
                continue;
            // An order type 3 enemy always replaces a priority 2 pick. One that fails to beat the
            // current priority 1 pick reaches the else branch, which rejects it because
            // bestPriority is 1.
            if(((Unit)GameWorld.entities[enemyIndex]).orderType == 3 && (bestPriority == 1 && (bestHealth == ((Unit)GameWorld.entities[enemyIndex]).health && bestExperience < ((Unit)GameWorld.entities[enemyIndex]).experience || bestHealth > ((Unit)GameWorld.entities[enemyIndex]).health) || bestPriority > 1))
            {
                bestPriority = 1;
                bestEnemyIndex = enemyIndex;
                bestHealth = ((Unit)GameWorld.entities[enemyIndex]).health;
                bestExperience = ((Unit)GameWorld.entities[enemyIndex]).experience;
            } else
            if(bestPriority > 2 || bestPriority == 2 && (bestHealth == ((Unit)GameWorld.entities[enemyIndex]).health && bestExperience < ((Unit)GameWorld.entities[enemyIndex]).experience || bestHealth > ((Unit)GameWorld.entities[enemyIndex]).health))
            {
                bestPriority = 2;
                bestEnemyIndex = enemyIndex;
                bestHealth = ((Unit)GameWorld.entities[enemyIndex]).health;
                bestExperience = ((Unit)GameWorld.entities[enemyIndex]).experience;
            }
        }

        if(bestPriority <= 2)
        {
            moveGroup(groupSlot, -1, GameWorld.entities[bestEnemyIndex].posX, GameWorld.entities[bestEnemyIndex].posY, -1);
            (new StringBuffer()).append("CapturePOI(").append(groupSlot).append(",").append(areaNumber).append(") - Enemies found! Attacking them!").toString();
            return;
        }
        int foundNodeIndex = -1;
        // Slots 160 to 445 are searched for kind 13 inside the box, and the first match is used.
        for(int nodeCandidate = 160; nodeCandidate < 446; nodeCandidate++)
        {
            if(GameWorld.entityPresent[nodeCandidate] == 1 && GameWorld.entities[nodeCandidate].kind == 13 && GameWorld.entities[nodeCandidate].posX >= areaLeft && GameWorld.entities[nodeCandidate].posX <= areaRight && GameWorld.entities[nodeCandidate].posY >= areaTop && GameWorld.entities[nodeCandidate].posY <= areaBottom)
            {
                foundNodeIndex = nodeCandidate;
                break;
            }
        }

        if(foundNodeIndex != -1)
        {
            moveGroup(groupSlot, -1, GameWorld.entities[foundNodeIndex].posX, GameWorld.entities[foundNodeIndex].posY, -1);
            (new StringBuffer()).append("CapturePOI(").append(groupSlot).append(",").append(areaNumber).append(") - No enemy units, so capturing node").toString();
            return;
        } else
        {
            moveGroup(groupSlot, -1, areaCenterX, areaCenterY, -1);
            (new StringBuffer()).append("CapturePOI(").append(groupSlot).append(",").append(areaNumber).append(") - Nothing found! Just going there!").toString();
            return;
        }
    }

    /**
     * 64 groups of 4 columns: column 0 is the member count, 1 is the moving flag set by moveGroup,
     * 2 is the idle count for the current pass and 3 is the route trigger id, where -1 means none.
     */
    public static int[][] slotTable;
    /**
     * 16 entries, one per ability index. A positive value blocks tryAbility.
     */
    public static int[] cooldowns;
    public static int turnCounter;
    private static int aiCounter;
    private static int periodCounter;
    /**
     * -1 means no script slot.
     */
    public static int aiScriptSlot;
    public static boolean helpCallsEnabled;
    public static boolean aiScriptEnabled;
}
