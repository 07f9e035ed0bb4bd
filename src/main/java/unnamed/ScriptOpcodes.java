/*
 * Implements handlers for script opcodes. Most read their operands from
 * ScriptEngine.scripts[bankScriptId], starting one entry past the opcode at the given cursor, and
 * resolve each through ScriptEngine.evalOperand. They then return the cursor just past those
 * operands, so the caller can go on to the next entry. Condition handlers write 1 or 0 into
 * ScriptEngine.conditionResults[scriptIndex][4], and the two block handlers read that slot after
 * each ScriptEngine.runCondition call. Action handlers scan GameWorld entity slots, treating 0..63
 * as Unit and 64..159 as Creature, and change selection, flags, orders, groups, tech slots or
 * spawns. They share state through GameWorld, UnitAi.slotTable, TechSlots and Util.bounds.
 */
package unnamed;

public final class ScriptOpcodes implements UiLayout {
   /**
    * Runs an all-of block. Each condition is checked in turn through runCondition, and the loop
    * stops at the first one that leaves the result slot at 0 or below. The subConditionCount
    * entries that follow run as actions only if every condition passed. Either way, the method
    * returns index + blockLength, so the whole block is skipped in one step.
    */
   static int evalAllOf(int scriptIndex, int bankScriptId, int index) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      // Block header: total block length, condition count, action count.
      int cursor = index + 1;
      short blockLength = script[cursor++];
      short conditionCount = script[cursor++];
      short subConditionCount = script[cursor++];
      // Kept as an int flag. With a conditionCount of 0 the loop body never runs, so the actions
      // run without any test.
      int conditionsMet = 1;

      for(int i = 0; i < conditionCount; ++i) {
         // runCondition returns the cursor of the next entry, and the pass or fail outcome is read
         // from the result slot below.
         int next = ScriptEngine.runCondition(scriptIndex, bankScriptId, cursor);
         if (ScriptEngine.conditionResults[scriptIndex][4] <= 0) {
            conditionsMet = 0;
            break;
         }
         // The cursor moves only past a passing condition. A failing one leaves it behind, which
         // does no harm because the return jumps by blockLength instead.
         cursor = next;
      }

      if (conditionsMet != 0) {
         for(int i = 0; i < subConditionCount; ++i) {
            // Each action returns the cursor of the entry after it, so the actions are walked in
            // order without knowing their sizes.
            cursor = ScriptEngine.runCondition(scriptIndex, bankScriptId, cursor);
            if (cursor < 0) {
               // A negative cursor from any action is passed up as -1 instead of the block end.
               return -1;
            }
         }
      }

      // blockLength is counted from the opcode's own position. For example, an opcode at index 10
      // with blockLength 12 returns 22, the entry after the block.
      return index + blockLength;
   }

   /**
    * Reads the same header and runs the same condition loop as evalAllOf, but the return value
    * carries the outcome. It returns index + blockLength when a condition fails or an action gives
    * a negative cursor, and index itself when everything passed. For example, with index 10 and
    * blockLength 12, a failure returns 22 and a success returns 10, the opcode's own position.
    */
   static int evalAnyOf(int scriptIndex, int bankScriptId, int index) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      int cursor = index + 1;
      short blockLength = script[cursor++];
      short conditionCount = script[cursor++];
      short subConditionCount = script[cursor++];
      boolean skipBlock = false;

      int i;
      for(i = 0; i < conditionCount; ++i) {
         int next = ScriptEngine.runCondition(scriptIndex, bankScriptId, cursor);
         if (ScriptEngine.conditionResults[scriptIndex][4] <= 0) {
            skipBlock = true;
            break;
         }
         cursor = next;
      }

      // A failed condition skips the actions entirely; they run only when every condition passed.
      if (skipBlock) {
         return index + blockLength;
      } else {
         // The loop variable i from the condition loop is reused here, and skipBlock is reused to
         // record an action failure.
         for(i = 0; i < subConditionCount; ++i) {
            cursor = ScriptEngine.runCondition(scriptIndex, bankScriptId, cursor);
            if (cursor < 0) {
               // The loop stops at the first negative cursor, so later actions in the block do not
               // run.
               skipBlock = true;
               break;
            }
         }

         if (skipBlock) {
            return index + blockLength;
         } else {
            return index;
         }
      }
   }

   /**
    * Sets or clears unit selection by type and team. A negative targetType or targetColor matches
    * any value. When selected is greater than 0, matches are selected and select mode is turned
    * on; otherwise matches are deselected. Any match resets GameWorld.selectedSlot to 0.
    */
   static int applyPieceFlags(int scriptIndex, int bankScriptId, int index) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++index;
      short typeOperand = script[index++];
      short colorOperand = script[index++];
      short selectedOperand = script[index++];
      int targetType = ScriptEngine.evalOperand(scriptIndex, typeOperand);
      int targetColor = ScriptEngine.evalOperand(scriptIndex, colorOperand);
      int selected = ScriptEngine.evalOperand(scriptIndex, selectedOperand);

      // Only slots whose entityPresent entry is 1 are cast to Unit, so empty slots are never read.
      for(int i = 0; i < 64; ++i) {
         if (GameWorld.entityPresent[i] == 1) {
            Unit unit = (Unit)GameWorld.entities[i];
            // For example, targetColor -1 with targetType 3 matches type-3 units of every team.
            if ((targetColor < 0 || targetColor == unit.team) && (targetType < 0 || targetType == unit.unitType)) {
               if (selected > 0) {
                  unit.selected = true;
                  SelectionController.selectMode = true;
               } else {
                  unit.selected = false;
               }

               GameWorld.selectedSlot = 0;
            }
         }
      }

      // After a deselect, select mode is worked out again from whether any team 0 unit is still
      // selected. For example, deselecting type 3 leaves it on if a team 0 unit of type 5 stays
      // selected.
      if (selected <= 0) {
         int selectedCount = 0;

         Unit unit;
         for(int i = 0; i < 64; ++i) {
            if (GameWorld.entityPresent[i] == 1 && (unit = (Unit)GameWorld.entities[i]).team == 0 && unit.selected) {
               ++selectedCount;
            }
         }

         if (selectedCount > 0) {
            SelectionController.selectMode = true;
         } else {
            SelectionController.selectMode = false;
         }
      }

      // index has moved past the opcode and three operands, four entries in all.
      return index;
   }

   /**
    * Tags units inside the rectangle with the assignment group, up to maxAssignments. Team 1 units
    * also add to the group's count in UnitAi.slotValues. Team 0 units are tagged without counting.
    */
   static int assignPieceStatus(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short unitTypeOperand = script[scriptCursor++];
      short minX = script[scriptCursor++];
      short minY = script[scriptCursor++];
      short maxX = script[scriptCursor++];
      short maxY = script[scriptCursor++];
      short teamOperand = script[scriptCursor++];
      short assignmentId = script[scriptCursor++];
      // maxCount is the limit on how many units this call tags across both passes.
      short maxCount = script[scriptCursor++];
      int unitType = ScriptEngine.evalOperand(scriptIndex, unitTypeOperand);
      int resolvedMinX = ScriptEngine.evalOperand(scriptIndex, minX);
      int resolvedMinY = ScriptEngine.evalOperand(scriptIndex, minY);
      int resolvedMaxX = ScriptEngine.evalOperand(scriptIndex, maxX);
      int resolvedMaxY = ScriptEngine.evalOperand(scriptIndex, maxY);
      int teamId = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      int assignment = ScriptEngine.evalOperand(scriptIndex, assignmentId);
      int maxAssignments;
      // A negative limit becomes 64, the number of unit slots, which means no effective cap.
      if ((maxAssignments = ScriptEngine.evalOperand(scriptIndex, maxCount)) < 0) {
         maxAssignments = 64;
      }

      // assigned counts tags across both passes, so pass two only gets the room that pass one
      // left.
      int assigned = 0;
      // The bounds are staged in the shared Util.bounds array that rectContains reads. Any
      // other user of that array between here and the loops would change the test.
      Util.bounds[0] = resolvedMinX;
      Util.bounds[1] = resolvedMinY;
      Util.bounds[2] = resolvedMaxX;
      Util.bounds[3] = resolvedMaxY;

      int entityIndex;
      Unit unit;
      for(entityIndex = 0; entityIndex < 64; ++entityIndex) {
         if (GameWorld.entityPresent[entityIndex] == 1) {
            unit = (Unit)GameWorld.entities[entityIndex];
            if (unitType >= 0) {
               // The typed branch skips units with flag bit 1024 set. The untyped branch below
               // does not test that bit.
               if (unit.unitType == unitType && unit.team == teamId && Util.rectContains(Util.bounds, unit.posX, unit.posY) && (unit.flags & 1024) == 0) {
                  if (assigned < maxAssignments) {
                     // Pass one only takes team 1 units not yet in a group (assignedGroup zero or
                     // below).
                     if (unit.team == 1 && unit.assignedGroup <= 0) {
                        UnitAi.slotTable[assignment][0]++;
                        // assignedGroup is a byte, so assignment values above 127 wrap to negative
                        // numbers when stored.
                        unit.assignedGroup = (byte)assignment;
                        ++assigned;
                     } else if (unit.team == 0) {
                        unit.assignedGroup = (byte)assignment;
                        ++assigned;
                     }
                  }
               }
            } else if (unit.team == teamId && Util.rectContains(Util.bounds, unit.posX, unit.posY) && assigned < maxAssignments) {
               if (unit.team == 1 && unit.assignedGroup <= 0) {
                  UnitAi.slotTable[assignment][0]++;
                  unit.assignedGroup = (byte)assignment;
                  ++assigned;
               } else if (unit.team == 0) {
                  unit.assignedGroup = (byte)assignment;
                  ++assigned;
               }
            }
         }
      }

      // Pass two moves team 1 units that are already in some other group into this one, updating
      // both counts. For example, with assignment 2 and a cap of 3: if pass one tagged one new
      // unit, pass two can move up to two units from group 1. Each move lowers slotTable[1][0] and
      // raises slotTable[2][0].
      if (assigned < maxAssignments) {
         for(entityIndex = 0; entityIndex < 64; ++entityIndex) {
            if (GameWorld.entityPresent[entityIndex] == 1) {
               unit = (Unit)GameWorld.entities[entityIndex];
               if (unitType >= 0) {
                  // The test unit.assignedGroup != assignment keeps pass two from counting a unit
                  // that is already in the target group.
                  if (unit.unitType == unitType && unit.team == teamId && Util.rectContains(Util.bounds, unit.posX, unit.posY) && (unit.flags & 1024) == 0 && assigned < maxAssignments && unit.team == 1 && unit.assignedGroup != assignment) {
                     // This branch lowers the old count for an assignedGroup of zero or above. The
                     // untyped branch below does so only above zero.
                     if (unit.assignedGroup >= 0 && UnitAi.slotTable[unit.assignedGroup][0] > 0) {
                        UnitAi.slotTable[unit.assignedGroup][0]--;
                     }

                     UnitAi.slotTable[assignment][0]++;
                     unit.assignedGroup = (byte)assignment;
                     ++assigned;
                  }
               } else if (unit.team == teamId && Util.rectContains(Util.bounds, unit.posX, unit.posY) && assigned < maxAssignments && unit.team == 1 && unit.assignedGroup != assignment) {
                  if (unit.assignedGroup > 0 && UnitAi.slotTable[unit.assignedGroup][0] > 0) {
                     UnitAi.slotTable[unit.assignedGroup][0]--;
                  }

                  UnitAi.slotTable[assignment][0]++;
                  unit.assignedGroup = (byte)assignment;
                  ++assigned;
               }
            }
         }
      }

      // The cursor has moved past the opcode and eight operands.
      return scriptCursor;
   }

   /**
    * Compares a unit count from GameWorld.getStat with category 5 against a value. A count operand
    * of 0 or above selects one stat index; a negative one sums indices 0..16. Operator codes 0..5
    * mean ==, !=, <, >, <= and >=, and any other code writes 0.
    */
   static int compareUnitCount(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short countOperand = script[scriptCursor++];
      short teamOperand = script[scriptCursor++];
      short typeOperand = script[scriptCursor++];
      short operatorCode = script[scriptCursor++];
      int type = ScriptEngine.evalOperand(scriptIndex, typeOperand);
      int count = ScriptEngine.evalOperand(scriptIndex, countOperand);
      int team = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      // The compared value comes from passing the already resolved typeOperand result through
      // evalOperand a second time.
      int value = ScriptEngine.evalOperand(scriptIndex, type);
      int totalCount = 0;
      int it;
      if (count >= 0) {
         totalCount = GameWorld.getStat(5, count, team);
      } else {
         for(it = 0; it < 17; ++it) {
            totalCount += GameWorld.getStat(5, it, team);
         }
      }

      // For example, operator 2 with a totalCount of 3 and a value of 5 gives 3 < 5, so the result
      // is 1.
      if ((operatorCode == 0 && totalCount == value) ||
             (operatorCode == 1 && totalCount != value) ||
             (operatorCode == 2 && totalCount < value) ||
             (operatorCode == 3 && totalCount > value) ||
             (operatorCode == 4 && totalCount <= value) ||
             (operatorCode == 5 && totalCount >= value)) {
         ScriptEngine.conditionResults[scriptIndex][4] = 1;
      } else {
         ScriptEngine.conditionResults[scriptIndex][4] = 0;
      }

      // Four operands are consumed whichever branch runs.
      return scriptCursor;
   }

   /**
    * Works the same way as compareUnitCount but reads category 6. A negative count operand sums
    * indices 0..7, eight entries.
    */
   static int compareTypeCount(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short countOperand = script[scriptCursor++];
      short teamOperand = script[scriptCursor++];
      short typeOperand = script[scriptCursor++];
      short operatorCode = script[scriptCursor++];
      int type = ScriptEngine.evalOperand(scriptIndex, typeOperand);
      int count = ScriptEngine.evalOperand(scriptIndex, countOperand);
      int team = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      // As in compareUnitCount, the compared value is the resolved typeOperand result passed
      // through evalOperand again.
      int value = ScriptEngine.evalOperand(scriptIndex, type);
      int totalCount = 0;
      int it;
      if (count >= 0) {
         totalCount = GameWorld.getStat(6, count, team);
      } else {
         for(it = 0; it < 8; ++it) {
            totalCount += GameWorld.getStat(6, it, team);
         }
      }

      if ((operatorCode == 0 && totalCount == value) ||
             (operatorCode == 1 && totalCount != value) ||
             (operatorCode == 2 && totalCount < value) ||
             (operatorCode == 3 && totalCount > value) ||
             (operatorCode == 4 && totalCount <= value) ||
             (operatorCode == 5 && totalCount >= value)) {
         ScriptEngine.conditionResults[scriptIndex][4] = 1;
      } else {
         ScriptEngine.conditionResults[scriptIndex][4] = 0;
      }

      return scriptCursor;
   }

   /**
    * Writes 1 when any of the eight TutorialManager.tasks rows has a 1 in entry 0 and the resolved
    * operand in entry 2, and writes 0 otherwise. It takes one operand.
    */
   static int checkSlotActive(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      int slotIndex = ScriptEngine.evalOperand(scriptIndex, script[scriptCursor++]);
      boolean active = false;

      // The scan stops at the first matching row; a single match is enough.
      for(int i = 0; i < 8; ++i) {
         if (TutorialManager.tasks[i][0] == 1 && TutorialManager.tasks[i][2] == slotIndex) {
            active = true;
            break;
         }
      }

      if (active) {
         ScriptEngine.conditionResults[scriptIndex][4] = 1;
      } else {
         ScriptEngine.conditionResults[scriptIndex][4] = 0;
      }

      return scriptCursor;
   }

   /**
    * Changes tech availability. With groupId 3 and slotId 31, the mode sets tier limits and the
    * state of slot row 0. With groupId 3 and any other slot, it marks one table entry. With any
    * other groupId, a positive mode sets a slot and its cooldown, and a mode of 0 or below clears
    * it.
    */
   static int applyTechRule(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short groupIdOperand = script[scriptCursor++];
      short slotIdOperand = script[scriptCursor++];
      short modeOperand = script[scriptCursor++];
      short timeoutOperand = script[scriptCursor++];
      int groupId = ScriptEngine.evalOperand(scriptIndex, groupIdOperand);
      int slotId = ScriptEngine.evalOperand(scriptIndex, slotIdOperand);
      int mode = ScriptEngine.evalOperand(scriptIndex, modeOperand);
      int timeout = ScriptEngine.evalOperand(scriptIndex, timeoutOperand);
      int i;
      int j;
      if (groupId == 3) {
         if (slotId == 31) {
            // Modes 1 and 3 have the same effect, and mode 4 and unlisted modes change nothing.
            switch(mode) {
               case 0:
                  GameWorld.maxTier = 0;
                  TechSlots.slotState[0][0] = -3;
                  TechSlots.slotState[0][1] = -3;
                  break;
               case 1:
               case 3:
                  GameWorld.maxTier = 2;
                  break;
               case 2:
                  GameWorld.maxTier = 1;
                  TechSlots.slotState[0][1] = -3;
                  break;
               case 4:
               default:
                  break;
               case 5:
                  TechSlots.slotState[0][0] = -1;
                  GameWorld.playerTier = 1;
                  // Mode 5 also calls attachRider on the player's factory, factories[0], as it
                  // raises playerTier to 1.
                  GameWorld.factories[0].attachRider();
                  break;
               case 6:
                  TechSlots.slotState[0][0] = -1;
                  TechSlots.slotState[0][1] = -1;
                  GameWorld.playerTier = 2;
            }
         } else {
            // Scans the 6 by 2 table for the current faction, with i and j indexing both slotTable
            // and slotState.
            for(i = 0; i < 6; ++i) {
               for(j = 0; j < 2; ++j) {
                  // Only the first table entry equal to slotId for the current playerFaction is changed.
                  // The method returns at once, even for a mode that changes nothing.
                  if (TechSlots.slotTable[GameWorld.playerFaction][i][j] == slotId) {
                     // Mode 0 writes -3 and mode 1 writes -2. Mode 4 writes -1 and also sets bit
                     // slotId in allowedMask.
                     if (mode == 0) {
                        TechSlots.slotState[i][j] = -3;
                     } else if (mode == 1) {
                        TechSlots.slotState[i][j] = -2;
                     } else if (mode == 4) {
                        TechSlots.slotState[i][j] = -1;
                        GameWorld.allowedMask |= 1 << slotId;
                     }

                     return scriptCursor;
                  }
               }
            }
         }
      } else if (mode > 0) {
         // The timeout operand only matters for groups 1 and 4.
         TechSlots.setSlotState(groupId, slotId);
         if (groupId == 1) {
            // A timeout of -1 takes the limit from the power table value times 24; for example, a
            // value of 5 gives 120.
            if (timeout == -1) {
               MissionHud.cooldownValues[slotId] = 24 * GameWorld.getPowerValue(slotId, 0);
            } else {
               MissionHud.cooldownValues[slotId] = timeout;
            }
         } else if (groupId == 4) {
            // The enemy's power charges as the player's does, on UnitAi's timer.
            UnitAi.cooldowns[slotId] = timeout == -1 ? 24 * GameWorld.getPowerValue(slotId, 0) : timeout;
         }
      } else {
         // Reached when groupId is not 3 and mode is 0 or below.
         TechSlots.clearSlotState(groupId, slotId);
      }

      // Four operands are consumed on every path, including the early return inside the slot scan.
      return scriptCursor;
   }

   /**
    * Sets the result to 1 only when the first record whose entry 4 equals type also holds value in
    * entry 5. For example, if record 2 is the first with that type, it compares objectData[42] and
    * objectData[43], at offset 38.
    */
   static int findRecordMatch(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short typeOperand = script[scriptCursor++];
      short valueOperand = script[scriptCursor++];
      int type = ScriptEngine.evalOperand(scriptIndex, typeOperand);
      int value = ScriptEngine.evalOperand(scriptIndex, valueOperand);
      // Each object record spans 19 entries.
      int offset = 0;
      // The result is cleared first, so it stays 0 when no record has the type.
      ScriptEngine.conditionResults[scriptIndex][4] = 0;

      for(int i = 0; i < EntityTable.objectCount; ++i) {
         if (EntityTable.objectData[offset + 4] == type) {
            if (value == EntityTable.objectData[offset + 5]) {
               ScriptEngine.conditionResults[scriptIndex][4] = 1;
            }
            // The search stops at the first record of that type even when its value differs, so
            // later records of the same type are never checked.
            break;
         }
         offset += 19;
      }

      return scriptCursor;
   }

   /**
    * The reverse of checkSlotActive, using the same eight-row scan. It writes 1 only when no
    * active row holds the slot operand.
    */
   static int checkSlotInactive(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      int slotIndex = ScriptEngine.evalOperand(scriptIndex, script[scriptCursor++]);
      boolean active = false;

      for(int i = 0; i < 8; ++i) {
         if (TutorialManager.tasks[i][0] == 1 && TutorialManager.tasks[i][2] == slotIndex) {
            active = true;
            break;
         }
      }

      if (!active) {
         ScriptEngine.conditionResults[scriptIndex][4] = 1;
      } else {
         ScriptEngine.conditionResults[scriptIndex][4] = 0;
      }

      return scriptCursor;
   }

   /**
    * Writes value into entry 5 of the first record whose entry 4 equals type, using the same
    * 19-entry stride as findRecordMatch. If no record matches, nothing changes.
    */
   static int updateRecordValue(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short typeOperand = script[scriptCursor++];
      short valueOperand = script[scriptCursor++];
      int type = ScriptEngine.evalOperand(scriptIndex, typeOperand);
      int value = ScriptEngine.evalOperand(scriptIndex, valueOperand);
      int offset = 0;

      for(int i = 0; i < EntityTable.objectCount; ++i) {
         if (EntityTable.objectData[offset + 4] == type) {
            EntityTable.objectData[offset + 5] = value;
            break;
         }
         offset += 19;
      }

      return scriptCursor;
   }

   /**
    * Gives an order to every unit matching the assignedGroup, team and type filters. Zero or a
    * negative assignedGroup, or a negative team or type, matches all.
    */
   static int applyPieceEffects(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short assignedGroupOperand = script[scriptCursor++];
      short teamOperand = script[scriptCursor++];
      short unitTypeOperand = script[scriptCursor++];
      short modeOperand = script[scriptCursor++];
      short targetIdOperand = script[scriptCursor++];
      short posXOperand = script[scriptCursor++];
      short posYOperand = script[scriptCursor++];
      short probabilityOperand = script[scriptCursor++];
      int assignedGroup = ScriptEngine.evalOperand(scriptIndex, assignedGroupOperand);
      int team = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      int unitType = ScriptEngine.evalOperand(scriptIndex, unitTypeOperand);
      int mode = ScriptEngine.evalOperand(scriptIndex, modeOperand);
      int targetId = ScriptEngine.evalOperand(scriptIndex, targetIdOperand);
      int posX = ScriptEngine.evalOperand(scriptIndex, posXOperand);
      int posY = ScriptEngine.evalOperand(scriptIndex, posYOperand);
      int probability = ScriptEngine.evalOperand(scriptIndex, probabilityOperand);
      // For team 0 this gives 1, and for team 1 it gives 0. A team of -1 gives (0) % 2, which is
      // 0.
      int enemyTeam = (team + 1) % 2;
      // Mode 3 without a target, or mode 9 without both coordinates, gets a target chosen here.
      if (mode == 3 && targetId == -1 || mode == 9 && (posX == -1 || posY == -1)) {
         // probability acts as a percentage chance of falling back to the enemy factory. For
         // example, with 30, rolls from 30 upward pick a random unit and lower rolls pick the
         // factory.
         if (Util.nextRandomBelow(100) >= probability) {
            // Pick a random living enemy unit, starting at a random slot.
            int j = 0;
            // Starting at a random slot and wrapping with % 64 visits each unit slot once, so
            // early slots are not favoured.
            int start = Util.nextRandomBelow(64);
            while (j < 64) {
               int slot = (start + j) % 64;
               ++j;
               if (GameWorld.entityPresent[slot] != 1) {
                  continue;
               }

               Unit candidate = (Unit)GameWorld.entities[slot];
               // Skips units not on enemyTeam (only when team is 0 or above), dead units, and
               // types 11 to 14 and 7. When team is negative, a unit of any team can be picked.
               if (team >= 0 && candidate.team != enemyTeam || candidate.health <= 0 || candidate.unitType >= 11 && candidate.unitType <= 14 || candidate.unitType == 7) {
                  continue;
               }

               targetId = candidate.getId();
               if (mode == 9) {
                  posX = candidate.posX;
                  posY = candidate.posY;
               }
               break;
            }

            // targetId is still -1 only if no candidate passed the filter, so the enemy factory is
            // used instead.
            if (targetId == -1) {
               targetId = GameWorld.factories[enemyTeam].getId();
               if (mode == 9) {
                  posX = GameWorld.factories[enemyTeam].posX;
                  posY = GameWorld.factories[enemyTeam].posY;
               }
            }
         } else {
            targetId = GameWorld.factories[enemyTeam].getId();
            if (mode == 9) {
               posX = GameWorld.factories[enemyTeam].posX;
               posY = GameWorld.factories[enemyTeam].posY;
            }
         }
      } else if (mode != 8) {
         Actor target;
         // Coordinates of 0 or below are filled in from the target found. When no target is found,
         // the given coordinates are kept and targetId becomes -1.
         if ((target = GameWorld.findEntityByType(-1, targetId)) != null) {
            targetId = target.getId();
            if (posX <= 0) {
               posX = target.posX;
            }

            if (posY <= 0) {
               posY = target.posY;
            }
         } else {
            targetId = -1;
         }
      }

      // Every matching unit gets the same order, target and position.
      for(int j = 0; j < 64; ++j) {
         if (GameWorld.entityPresent[j] == 1) {
            Unit unit = (Unit)GameWorld.entities[j];
            if ((assignedGroup <= 0 || unit.assignedGroup == assignedGroup)
                   && (team < 0 || unit.team == team)
                   && (unitType < 0 || unit.unitType == unitType)) {
               unit.setOrder(mode, targetId, posX, posY);
            }
         }
      }

      return scriptCursor;
   }

   /**
    * Counts Unit slots 0..63 whose type and team match and whose position lies inside an inclusive
    * box, then compares the count using operator codes 0..5. For example, with minX 0 and maxX 10,
    * a unit at x = 10 is counted.
    */
   static int countPiecesInArea(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short unitTypeOperand = script[scriptCursor++];
      short teamOperand = script[scriptCursor++];
      short minXOperand = script[scriptCursor++];
      short minYOperand = script[scriptCursor++];
      short maxXOperand = script[scriptCursor++];
      short maxYOperand = script[scriptCursor++];
      short typeOperand = script[scriptCursor++];
      short operatorCode = script[scriptCursor++];
      int type = ScriptEngine.evalOperand(scriptIndex, typeOperand);
      int unitType = ScriptEngine.evalOperand(scriptIndex, unitTypeOperand);
      int team = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      int minX = ScriptEngine.evalOperand(scriptIndex, minXOperand);
      int minY = ScriptEngine.evalOperand(scriptIndex, minYOperand);
      int maxX = ScriptEngine.evalOperand(scriptIndex, maxXOperand);
      int maxY = ScriptEngine.evalOperand(scriptIndex, maxYOperand);
      // As in the other compare opcodes, the resolved typeOperand result is passed through
      // evalOperand once more to get the compared value.
      int value = ScriptEngine.evalOperand(scriptIndex, type);
      int count = 0;

      for(int i = 0; i < 64; ++i) {
         if (GameWorld.entityPresent[i] == 1) {
            Unit unit;
            // A negative unitType or team matches any value.
            if ((unit = (Unit)GameWorld.entities[i]).unitType == unitType || unitType < 0) {
               if ((unit.team == team || team < 0) && unit.posX >= minX && unit.posX <= maxX && unit.posY >= minY && unit.posY <= maxY) {
                  ++count;
               }
            }
         }
      }

      if ((operatorCode == 0 && count == value) ||
             (operatorCode == 1 && count != value) ||
             (operatorCode == 2 && count < value) ||
             (operatorCode == 3 && count > value) ||
             (operatorCode == 4 && count <= value) ||
             (operatorCode == 5 && count >= value)) {
         ScriptEngine.conditionResults[scriptIndex][4] = 1;
      } else {
         ScriptEngine.conditionResults[scriptIndex][4] = 0;
      }

      return scriptCursor;
   }

   /**
    * The same as countPiecesInArea, except that it scans slots 64..159 as Creature and matches on
    * their type and side fields.
    */
   static int countUnitsInArea(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short unitTypeOperand = script[scriptCursor++];
      short teamOperand = script[scriptCursor++];
      short minXOperand = script[scriptCursor++];
      short minYOperand = script[scriptCursor++];
      short maxXOperand = script[scriptCursor++];
      short maxYOperand = script[scriptCursor++];
      short typeOperand = script[scriptCursor++];
      short operatorCode = script[scriptCursor++];
      int type = ScriptEngine.evalOperand(scriptIndex, typeOperand);
      int unitType = ScriptEngine.evalOperand(scriptIndex, unitTypeOperand);
      int team = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      int minX = ScriptEngine.evalOperand(scriptIndex, minXOperand);
      int minY = ScriptEngine.evalOperand(scriptIndex, minYOperand);
      int maxX = ScriptEngine.evalOperand(scriptIndex, maxXOperand);
      int maxY = ScriptEngine.evalOperand(scriptIndex, maxYOperand);
      int value = ScriptEngine.evalOperand(scriptIndex, type);
      int count = 0;

      // The range 64..159 covers the 96 slots above the unit slots.
      for(int i = 64; i < 160; ++i) {
         if (GameWorld.entityPresent[i] == 1) {
            Creature creature;
            if ((creature = (Creature)GameWorld.entities[i]).type == unitType || unitType < 0) {
               if ((creature.side == team || team < 0) && creature.posX >= minX && creature.posX <= maxX && creature.posY >= minY && creature.posY <= maxY) {
                  ++count;
               }
            }
         }
      }

      if ((operatorCode == 0 && count == value) ||
             (operatorCode == 1 && count != value) ||
             (operatorCode == 2 && count < value) ||
             (operatorCode == 3 && count > value) ||
             (operatorCode == 4 && count <= value) ||
             (operatorCode == 5 && count >= value)) {
            ScriptEngine.conditionResults[scriptIndex][4] = 1;
      } else {
         ScriptEngine.conditionResults[scriptIndex][4] = 0;
      }

      return scriptCursor;
   }

   /**
    * ORs flag bits into matching units, where a negative team matches every unit.
    */
   static int setPieceFlags(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short teamOperand = script[scriptCursor++];
      short flagsOperand = script[scriptCursor++];
      // The raw entry is masked to an unsigned 16-bit value before evalOperand, so an entry of -1
      // becomes 65535, not -1.
      int flags = flagsOperand & '\uffff';
      int team = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      int targetFlags = ScriptEngine.evalOperand(scriptIndex, flags);

      for(int i = 0; i < 64; ++i) {
         if (GameWorld.entityPresent[i] == 1) {
            Unit unit;
            if ((unit = (Unit)GameWorld.entities[i]).team == team || team < 0) {
               unit.flags |= targetFlags;
               // Bit 1024 also deselects the unit; the other opcodes here also treat this bit as a
               // unit exclusion.
               if ((targetFlags & 1024) != 0) {
                  unit.selected = false;
               }

               // Bit 16384 also clears the unit's current target by setting targetId to -1.
               if ((targetFlags & 16384) != 0) {
                  unit.targetId = -1;
               }
            }
         }
      }

      return scriptCursor;
   }

   /**
    * Clears the given bits on matching units, reading the flags operand the same way as
    * setPieceFlags. Unlike setPieceFlags, it does not restore selection or target.
    */
   static int clearPieceFlags(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short teamOperand = script[scriptCursor++];
      short flagsOperand = script[scriptCursor++];
      int flags = flagsOperand & '\uffff';
      int team = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      int targetFlags = ScriptEngine.evalOperand(scriptIndex, flags);

      for(int i = 0; i < 64; ++i) {
         if (GameWorld.entityPresent[i] == 1) {
            Unit unit = (Unit)GameWorld.entities[i];
            if (unit.team == team || team < 0) {
               // For example, flags of 1024 remove only bit 1024 and leave other bits as they are.
               unit.flags &= ~targetFlags;
            }
         }
      }

      return scriptCursor;
   }

   /**
    * Spawns up to count units at the position of the entity found by findEntityByType(117,
    * sourceType). If no source is found, or count is 0 or below, nothing is spawned.
    */
   static int spawnPieces(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short phaseOperand = script[scriptCursor++];
      short unitTypeOperand = script[scriptCursor++];
      short sourceTypeOperand = script[scriptCursor++];
      // One operand entry between sourceType and spawnMode is skipped and never read.
      ++scriptCursor;
      short spawnModeOperand = script[scriptCursor++];
      short groupOperand = script[scriptCursor++];
      short countOperand = script[scriptCursor++];
      int phase = ScriptEngine.evalOperand(scriptIndex, phaseOperand);
      int unitType = ScriptEngine.evalOperand(scriptIndex, unitTypeOperand);
      int sourceType = ScriptEngine.evalOperand(scriptIndex, sourceTypeOperand);
      int spawnMode = ScriptEngine.evalOperand(scriptIndex, spawnModeOperand);
      int group = ScriptEngine.evalOperand(scriptIndex, groupOperand);
      int count = ScriptEngine.evalOperand(scriptIndex, countOperand);
      Actor source;
      if ((source = GameWorld.findEntityByType(117, sourceType)) != null) {
         while(count > 0) {
            Unit spawned = null;
            // A group of 0 or below is passed as byte 0.
            if (group > 0) {
               spawned = GameWorld.spawnUnit(unitType, source.posX, source.posY, spawnMode, 0, (byte)group);
            } else {
               spawned = GameWorld.spawnUnit(unitType, source.posX, source.posY, spawnMode, 0, (byte)0);
            }

            // The first null spawn ends the loop, so fewer than count units may be created.
            if (spawned == null) {
               break;
            }

            if (spawned != null && phase > 0) {
               spawned.phase = phase;
            }

            // Team 1 units that end up with a positive assignedGroup add to the group's count,
            // keeping slotTable in step the way assignPieceStatus does.
            if (spawned.team == 1 && spawned.assignedGroup > 0) {
               UnitAi.slotTable[group][0]++;
            }

            --count;
         }
      }

      return scriptCursor;
   }

   /**
    * Takes no operands, so it returns the cursor one past the opcode.
    */
   static int resetSlotPlacement(int index) {
      ++index;
      GameWorld.reloadRequested = true;
      // Sets reloadRequested and clears loadingFlag before the units are reset.
      GameWorld.loadingFlag = false;

      for(int i = 0; i < 64; ++i) {
         if (GameWorld.entityPresent[i] == 1) {
            Unit unit;
            // Only team 0 units in subState 1 are reset, each getting order 0 with no target or
            // position.
            if ((unit = (Unit)GameWorld.entities[i]).team == 0 && unit.subState == 1) {
               unit.setOrder(0, -1, -1, -1);
            }
         }
      }

      return index;
   }

   /**
    * Finds the first unit of type 11 or 13 whose phase equals crawlerId and burrows or unburrows
    * it. Only that one unit changes. If none matches, the allowedMask update is skipped as well.
    */
   static int changeDeployState(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short crawlerIdOperand = script[scriptCursor++];
      short deployStateOperand = script[scriptCursor++];
      short modeOperand = script[scriptCursor++];
      int crawlerId = ScriptEngine.evalOperand(scriptIndex, crawlerIdOperand);
      int deployState = ScriptEngine.evalOperand(scriptIndex, deployStateOperand);
      int mode = ScriptEngine.evalOperand(scriptIndex, modeOperand);
      int i = 0;

      while(i < 64) {
         if (GameWorld.entityPresent[i] != 1 || ((Unit)GameWorld.entities[i]).unitType != 11 && ((Unit)GameWorld.entities[i]).unitType != 13 || ((Unit)GameWorld.entities[i]).phase != crawlerId) {
            ++i;
            continue;
         }

         // A deploy state of 1 burrows the unit, paints territory and draws an 8-sized collision
         // tile at its position. Any other value only unburrows it.
         if (deployState == 1) {
            ((Unit)GameWorld.entities[i]).toggleBurrow(true);
            ((Unit)GameWorld.entities[i]).paintTerritory(true);
            GameWorld.drawCollisionTile(((Unit)GameWorld.entities[i]).posX, ((Unit)GameWorld.entities[i]).posY, 8);
         } else {
            ((Unit)GameWorld.entities[i]).toggleBurrow(false);
         }

         (new StringBuffer()).append("Crawler_ChangeDeployState(id=").append(crawlerId).append(",deploy=").append(deployState).append(")").toString();
         // Mode 1 clears bit 0 of allowedMask, and any other mode sets it.
         if (mode == 1) {
            GameWorld.allowedMask &= ~1;
         } else {
            GameWorld.allowedMask |= 1;
         }
         break;
      }

      return scriptCursor;
   }

   /**
    * Counts living units of exactly this team and assignedGroup; negative values here match only
    * units holding that same value. The count is compared using operator codes 0..5.
    */
   static int countPiecesMatching(int scriptIndex, int bankScriptId, int scriptCursor) {
      short[] script = ScriptEngine.scripts[bankScriptId];
      ++scriptCursor;
      short assignedGroupOperand = script[scriptCursor++];
      short teamOperand = script[scriptCursor++];
      short typeOperand = script[scriptCursor++];
      short operatorCode = script[scriptCursor++];
      int assignedGroup = ScriptEngine.evalOperand(scriptIndex, assignedGroupOperand);
      int team = ScriptEngine.evalOperand(scriptIndex, teamOperand);
      int value = ScriptEngine.evalOperand(scriptIndex, typeOperand);
      // count is a short, which is enough because at most 64 slots are counted.
      short count = 0;

      for(int i = 0; i < 64; ++i) {
         // Dead units, with health of 0 or below, are not counted even if their slot is present.
         if (GameWorld.entityPresent[i] == 1 && ((Unit)GameWorld.entities[i]).team == team && ((Unit)GameWorld.entities[i]).assignedGroup == assignedGroup && ((Unit)GameWorld.entities[i]).health > 0) {
            ++count;
         }
      }

      if ((operatorCode == 0 && count == value) ||
             (operatorCode == 1 && count != value) ||
             (operatorCode == 2 && count < value) ||
             (operatorCode == 3 && count > value) ||
             (operatorCode == 4 && count <= value) ||
             (operatorCode == 5 && count >= value)) {
         ScriptEngine.conditionResults[scriptIndex][4] = 1;
      } else {
         ScriptEngine.conditionResults[scriptIndex][4] = 0;
      }

      return scriptCursor;
   }
}
