/*
 * Keeps the state of a running level in static fields and drives it through loading, the per-frame
 * update and drawing. Entities sit in a fixed pool of 454 slots split by kind: allocEntity hands
 * out a free slot with a new groupId, findEntityById checks that groupId against the high part of
 * a key, and removeEntity frees the slot. Map sprite records from the zone file go into a byte
 * buffer linked into per-cell lists, so renderFrame visits only cells near the camera and merges
 * them with depth-sorted entities before drawing fog. loadRuleTables, initEntitySlots and
 * resetGameState must run before loadLevel steps through its phases, since loadLevel reads the
 * level table, the pool and the arrays resetGameState allocates.
 */
package unnamed;

import java.io.IOException;

// Holds the world state of a running level: entity slots, production queues,
// map command lists and the per-frame update and render passes.
public final class GameWorld implements UiLayout
{

 /**
  * Resource id of each level's zone file, indexed by level number; loadLevel accepts levels 0 to
  * 11, so only the first twelve entries are read.
  */
 private static short[] zoneResourceIds =
 {
  153, 156, 159, 162, 165, 168, 171, 174, 177,
  180, 183, 186, 189, 192, 195, 198
 };
 /**
  * Resource ids passed to MapView.loadTiles, one per level, indexed the same way as
  * zoneResourceIds.
  */
 private static short[] tileResourceIds =
 {
  151, 154, 157, 160, 163, 166, 169, 172,
  175, 178, 181, 184, 187, 190, 193, 196
 };
 /**
  * Resource ids passed to MapView.loadCells, one per level, indexed the same way as
  * zoneResourceIds.
  */
 private static short[] cellResourceIds =
 {
  152, 155, 158, 161, 164, 167, 170, 173,
  176, 179, 182, 185, 188, 191, 194, 197
 };
 public static boolean requestedLoad = false;
 /**
  * Set by startLevelFlow when a won level advanced campaign progress; it then picks GameState 24
  * over 6.
  */
 public static boolean levelCompleted = false;
 /**
  * Stays -1 while no level is set: loadLevel sets it to -1 for a level outside 0 to 11 and to the
  * level number at phase 10 of a new game. startLevelFlow reads it to choose which progress to
  * advance and which closing dialog to show.
  */
 public static int currentLevel = -1;
 public static long elapsedTicks = 0L;
 /**
  * Columns 0 and 1 of the level table, set at phase 0 of loadLevel.
  */
 static int playerFaction;
 static int enemyFaction;
 static boolean paused = false;
 public static int startSetupDone;
 public static int unreadSavedValue;
 public static boolean needsRedraw;
 /**
  * Player's credit reserve, taken from column 2 of the level table; addQueueItem subtracts each
  * team 0 build cost from it when the entry is queued.
  */
 static int playerCredits;
 static int playerSiteTally;
 static int playerUnitCount;
 static int enemyStructureLimit;
 /**
  * announceWoundedUnits picks a wounded unit only while this is 0, and then sets it to 140.
  */
 static int shopCooldown = 0;
 /**
  * Number of wounded-unit picks announceWoundedUnits has made; it picks while the value is at most
  * 3. resetGameState starts it at 3 on most levels, which leaves one pick, and at 0 on levels 2
  * and 6, which leaves four.
  */
 private static int healAnnouncements = 0;
 static int pendingTarget = -1;
 public static boolean canAttack = true;
 public static boolean canMove = true;
 public static boolean canBuild = true;
 public static boolean canSelect = true;
 public static boolean minimapVisible = false;
 static int playerStructureCount;
 static int enemy1base;
 static int enemyCredits;
 static int enemySiteTally;
 static int enemyCount;
 static int goldMineCount;
 static int enemyStructureCount;
 static int enemy2base;
 /**
  * loadLevel starts playerTier at 0 with maxTier 2; upgradeTier raises it one step at a time.
  */
 static int playerTier;
 static int upgradeLevelA;
 static int maxTier;
 static int upgradeLevelB;
 /**
  * Frame counter for the blinking pause symbol in renderFrame; updateFrame resets it on each
  * unpaused frame, so the blink starts fresh after every pause.
  */
 static short bobbing = 0;
 public static boolean gameOver = false;
 public static boolean tutorialActive = false;
 /**
  * Bit set tested by announceWoundedUnits against unit table column 30; loadLevel starts it at 1.
  */
 public static int allowedMask;
 public static int enemyUpgrades;
 public static int levelUnlockMask;
 public static int modeUnitMask;
 public static int uiFlags;
 public static int fogMask;
 public static int playerColorCode;
 static int selectedSlot;
 /**
  * Entity id key of the head unit of each group, or -1. Groups 0 and -1 mean no group, so
  * getGroupHead and setEntityGroup do not touch entry 0 through them.
  */
 static int[] groupHeads = new int[7];
 /**
  * Eight millisecond accumulators: every world frame adds the time since lastTickTimestamp to each
  * one, and loadLevel zeroes them and stamps the start time.
  */
 static int[] lastTickDelta = new int[8];
 static long lastTickTimestamp;
 static int frameCount;
 /**
  * The entity update pass, ghost decay and frameCount advance only on frames where this is 0.
  */
 static int checkSyncCounter = 0;
 public static int[] statValues = new int[10];
 public static int processingSlot = 0;
 public static boolean reloadRequested = false;
 public static int loadState = 0;
 public static boolean loadingFlag = false;
 // mission state kept only for the saved game (GameScreen.saveLevel / loadLevel, saveProgress)
 static boolean missionStarted;
 static int powerProduced;
 static int powerUsed;
 static int unitsBuilt;
 static int unitsLost;
 static int enemiesKilled;
 static int buildingsBuilt;
 static int buildingsLost;
 static int buildingsDestroyed;
 static int creditsEarned;
 static int creditsSpent;
 static int objectiveState;
 static int objectiveTimer;
 static int totalScore;
 /**
  * Per announcement slot, frames until that slot may be announced again, reloaded from
  * announceIntervals after each announcement.
  */
 private static int[] announceCooldowns = new int[4];
 /**
  * Candidate unit per announcement slot, filled during one announceWoundedUnits call and cleared
  * at its end; within this class only slot 2 is ever given a candidate.
  */
 private static Actor[] attackTargets = new Actor[4];
 /**
  * Slot announced last; the slot search in announceWoundedUnits skips it so another slot gets a
  * turn first.
  */
 private static int lastAttackSlot = -1;
 /**
  * Frames left before the next announcement may be made; set to 600 after each one.
  */
 private static int attackDelay = 0;
 private static int[] announceIntervals = {300, 600, 600, 600};
 /**
  * Slot of the unit trainUnit spawned for each team, or -1. trainUnit removes that unit before
  * spawning the next, and removeEntity clears the entry when the unit goes.
  */
 private static int[] trainedSlots = new int[4];
 public static Actor[] squadLeaders = new Actor[4];

 public static boolean soundMuted = false;
 public static boolean musicMuted = false;

 private static int comboCompletions = 0;    // How many times the key combination was completed.
 private static int comboKeyStep = 0;    // Current step in the key combination.
 /**
  * Set by resetGameState; while it is true, updateFrame watches for the three-key combination.
  */
 private static boolean enableLevelOverride = false;

 private static int[] saveSlotKeys = new int[3];

 /**
  * Entity objects are created once by initEntitySlots and reused; entityPresent holds 1 for a live
  * slot and 0 for a free one.
  */
 static Actor[] entities;
 static byte[] entityPresent;
 /**
  * Counters kept by incrementStat and decrementStat, 29 per team for 4 teams: unit types from
  * index 0, with index 16 counting types 11 to 14 together, kind 6 types from 17 and kind 13 types
  * from 25.
  */
 public static int[] unitCounts;
 /**
  * Per team, eight counters that decayGhostTimers lowers by one on each entity-update frame until
  * they reach 0.
  */
 public static short[][] ghostTimers;
 /**
  * Each team's build queue, 170 entries of four ints. A remaining value of -1 marks a free entry,
  * and 0 a finished one waiting for a factory.
  */
 public static int[][] queueData;
 /**
  * Remaining cost of the active entry of each unit type per team, kept in step with that entry, or
  * -1 when no entry of the type is active.
  */
 public static int[][] queueProgress;
 /**
  * Number of entries of each type per team that are queued and not yet finished.
  */
 public static int[][] queueCounts;
 /**
  * Team 0 entries queued and not yet spawned; idleUnitCount counts, each frame, the finished team
  * 0 entries that found no factory.
  */
 public static int queuedUnitCount = 0;
 public static int idleUnitCount = 0;
 /**
  * While a team's value is above 0, updateFrame finishes that team's active builds at once instead
  * of counting them down; setCooldown starts it from the power table.
  */
 public static int[] buildingCooldowns = new int[4];
 public static int[] markOfKaneTimers = new int[4];
 /**
  * Unit that spawns each team's finished builds; team 0 falls back to entry 3 when its own is
  * missing or dead.
  */
 public static Unit[] factories = new Unit[4];
 /**
  * Slot of the last entity allocEntity handed out; placeTeamUnit and trainUnit read it right after
  * spawnUnit to remember the new unit.
  */
 private static int lastCreatedSlot = -1;

 /**
  * Five-byte map sprite records: fields byte, x and y within the 64-pixel cell, then sprite sheet
  * and frame, or the two bytes of an entity slot.
  */
 static byte[] mapCmdBuffer = null;
 /**
  * The first 2 × cellCount shorts hold the head and tail node position of each cell's list; after
  * them come two-short nodes holding the next node position and a record offset. -1 ends a list.
  */
 private static short[] spatialHeads = null;
 /**
  * Next free node position in spatialHeads; cmdBufferLen is the next free byte in mapCmdBuffer.
  */
 private static int cmdWritePos = 0;
 static int cmdBufferLen = 0;
 private static int spawnCounter = 0;
 /**
  * Inclusive range of 64-pixel cells that collectVisibleRecords scans, set by setDirtyRegion.
  */
 private static int dirtyMinX;
 private static int dirtyMinY;
 private static int dirtyMaxX;
 private static int dirtyMaxY;

 /**
  * Sort lists for one frame: list A holds map sprite records and list B entities. Keys are depth
  * keys and values locate the record or the slot; each list holds up to 320 entries.
  */
 private static int[] sortKeysA = new int[320];
 private static int[] sortValuesA = new int[320];
 private static int sortCountA = 0;
 private static int[] sortKeysB = new int[320];
 private static int[] sortValuesB = new int[320];
 private static int sortCountB = 0;
 /**
  * The camera view rectangle, used to decide which units count as visible.
  */
 private static int[] viewRect = new int[4];

 static short[] structureTable;
 private static byte[] weaponTable;
 static short[] unitTable;
 static byte[] targetFactors;
 private static short[] powerTable;
 private static short[] levelTable;
 private static short[] abilityTable;
 /**
  * Four shorts per building region (x offset, y offset, columns and rows of its collision map) for
  * 11 regions.
  */
 static short[] buildingRegionInfo = new short[44];
 /**
  * Per region, one collision code per 8-pixel cell, row by row, as read by loadBuildingRegions.
  */
 private static byte[][] collisionMaps = new byte[11][];
 /**
  * Four 256-byte blocks, one per tile quarter, each mapping a neighbour pattern to a fog piece
  * number.
  */
 private static byte[] fogCornerTable;
 private static ImageCanvas fogImage;
 /**
  * Result of computeUnitCenter, -1 when no unit matched.
  */
 static int pointerX;
 static int pointerY;


 /**
  * Returns the per-level state to its start values and allocates the queue, ghost and count arrays
  * that initSystems and loadLevel then fill, so it has to run before them.
  */
 static void resetGameState()
 {
  levelCompleted = false;
  queueData = new int[4][680];
  queueProgress = new int[4][17];
  queueCounts = new int[4][17];
  ghostTimers = new short[4][8];

  MapView.resetClip();
  selectedSlot = 1;
  processingSlot = 0;
  bobbing = 0;

  unitCounts = new int[116];
  for (int k = 0; k < 4; k++)
  {
   // -1 in queueData marks every entry free for addQueueItem, and -1 in queueProgress means no
   // type is in progress.
   Util.fillInts(queueProgress[k], -1);
   Util.fillInts(queueData[k], -1);
   Util.fillInts(queueCounts[k], 0);
   squadLeaders[k] = null;
  }

  Util.fillInts(trainedSlots, -1);

  for (int i = 0; i < 4; i++)
  {
   factories[i] = null;
  }
  // Neither team starts with a placed unit for placeTeamUnit to replace.
  Unit.placedUnitSlots[0] = Unit.placedUnitSlots[1] = -1;

  MapView.cacheImage = null;

  queuedUnitCount = 0;
  idleUnitCount = 0;
  MissionHud.hintTimer = 0;
  reloadRequested = false;
  loadState = 0;
  loadingFlag = false;
  soundMuted = false;
  musicMuted = false;
  paused = false;
  MissionHud.inputLocked = false;
  shopCooldown = 0;

  if (currentLevel != 2 && currentLevel != 6)
  {
   healAnnouncements = 3;
  }
  else
  {
   healAnnouncements = 0;
  }
  elapsedTicks = 0L;
  needsRedraw = false;
  comboCompletions = 0;
  comboKeyStep = 0;
  enableLevelOverride = true;

  saveSlotKeys[0] = -1;
  saveSlotKeys[1] = -1;
  saveSlotKeys[2] = -1;
  minimapVisible = false;
  MissionHud.pendingCount = 0;
  MissionHud.ready = true;
  canAttack = false;
  canMove = false;
  canBuild = false;
  canSelect = false;
  GameScreen.isPaused = false;
 }


 /**
  * Clears the level-wide systems and releases every entity slot before a level is loaded;
  * loadLevel calls it at phase 0.
  */
 static void initSystems()
 {
  RenderTables.lightCount = 0;
  RenderTables.fillColor = 39398550;

  // Light records are 7 shorts each, so 504 is the start of record 72. Records 72 to 99 get fixed
  // default values, while lightCount starts again from 0 for the zone's own lights.
  int index = 504;
  for (int i = 72; i < 100; i++)
  {
   RenderTables.lightData[index    ] = 0;
   RenderTables.lightData[index + 1] = 6;
   RenderTables.lightData[index + 2] = 0;
   RenderTables.lightData[index + 3] = 0;
   RenderTables.lightData[index + 4] = 0;
   RenderTables.lightData[index + 5] = 0;
   index += 7;
  }

  UnitAi.resetSlots();

  for (int ghostTeam = 0; ghostTeam < 4; ghostTeam++)
  {
   for (int ghostIndex = 0; ghostIndex < 8; ghostIndex++)
   {
    ghostTimers[ghostTeam][ghostIndex] = 0;
   }
  }

  for (int statSlot = 0; statSlot < 10; statSlot++)
  {
   statValues[statSlot] = 0;
  }

  MapView.releaseTiles();
  MapView.releaseCells();
  Util.resetFade();
  MissionHud.clearState();

  // Only live units and buildings are reset, through their own reset methods; slots from 160 up
  // are reset whether live or not.
  for (int entitySlot = 0; entitySlot < 64; entitySlot++)
  {
   if (entityPresent[entitySlot] == 1)
   {
    entityPresent[entitySlot] = 0;
    ((Unit) entities[entitySlot]).resetUnit();
   }
  }

  for (int entitySlot = 64; entitySlot < 160; entitySlot++)
  {
   if (entityPresent[entitySlot] == 1)
   {
    entityPresent[entitySlot] = 0;
    ((Creature) entities[entitySlot]).resetStructure();
   }
  }

  for (int entitySlot = 160; entitySlot < 446; entitySlot++)
  {
   entityPresent[entitySlot] = 0;
   entities[entitySlot].reset();
  }

  for (int entitySlot = 446; entitySlot < 454; entitySlot++)
  {
   entityPresent[entitySlot] = 0;
   entities[entitySlot].reset();
  }

  EntityTable.clearObjects();
  EntityTable.clearTriggers();
  EntityTable.clearLinks();
  EntityTable.clearScripts();
  ActionQueue.clearQueue();
  TutorialManager.resetSlots();
  Util.stopParticles();

  soundMuted = false;
  musicMuted = false;
  levelCompleted = false;
  paused = false;
 }

 /**
  * Runs in the entity-update part of a frame, both in updateFrame and in the catch-up loop of
  * advanceLoadState.
  */
 private static void decayGhostTimers()
 {
  for (int ghostTeam = 0; ghostTeam < 4; ghostTeam++)
  {
   for (int ghostIndex = 0; ghostIndex < 8; ghostIndex++)
   {
    if (ghostTimers[ghostTeam][ghostIndex] > 0)
    {
     ghostTimers[ghostTeam][ghostIndex]--;
    }
   }
  }
 }


 /**
  * Load the given level step by step.
  *
  * @param level the level index
  * @param phase 0 sets up the level, 1 to 9 load sprite entries, 10 finishes the level
  */
 static void loadLevel(int level, int phase)
 {
  // Each call clears any pending reload. Phase 0 returns after setup; phases 1 to 9 each load one
  // batch of sprites and advance GameScreen.loadingStep; phase 10 starts the level. Phase 10 and
  // above then share the random animation start at the end.
  System.gc();

  reloadRequested = false;
  loadState = 0;
  loadingFlag = false;
  if (phase == 0)
  {
   // A level outside 0 to 11 loads nothing and leaves currentLevel at -1.
   if (level >= 0 && level < 12)
   {
    lastTickTimestamp = MainCanvas.getTimeMillis();
    for (int tickSlot = 0; tickSlot < 8; tickSlot++)
    {
     lastTickDelta[tickSlot] = 0;
    }

    frameCount = 0;
    initSystems();
    GameScreen.clearCheat(2);
    GameScreen.clearCheat(1);
    GameScreen.clearCheat(4);

    MapView.loadTiles(tileResourceIds[level]);
    MapView.loadCells(cellResourceIds[level]);
    playerFaction = levelInfo(level, 0);
    enemyFaction = levelInfo(level, 1);

    // Packs the two unlock values, the second shifted up by 8 bits.
    playerColorCode = GameScreen.gdiTreeUnlocked | GameScreen.nodTreeUnlocked << 8;
    selectedSlot = 0;
    MissionHud.sceneStep = 1;

    for (int unitCountIndex = 0; unitCountIndex < 116; unitCountIndex++)
    {
     unitCounts[unitCountIndex] = 0;
    }

    // No group has a head until units join it.
    for (int headGroup = 0; headGroup < 7; headGroup++)
    {
     groupHeads[headGroup] = -1;
    }

    // Copy the values of the level table.
    playerCredits = levelInfo(level, 2);
    playerSiteTally = levelInfo(level, 3);
    enemyCredits = levelInfo(level, 4);
    enemySiteTally = levelInfo(level, 5);
    playerUnitCount = 0;
    playerStructureCount = 0;
    enemyCount = 0;
    enemyStructureCount = 0;
    enemyStructureLimit = levelInfo(level, 6);
    goldMineCount = levelInfo(level, 7);
    enemy1base = levelInfo(level, 8);
    enemy2base = levelInfo(level, 9);
    levelUnlockMask = levelInfo(level, 15) & 0xffff;

    // Hard mode takes the unit mask from column 16, normal mode from column 17.
    if (GameState.hardMode)
    {
     modeUnitMask = levelInfo(level, 16) & 0xffff;
    }
    else
    {
     modeUnitMask = levelInfo(level, 17) & 0xffff;
    }
    uiFlags = 0;
    fogMask = 65535;
    playerTier = 0;
    upgradeLevelA = 0;
    maxTier = 2;
    upgradeLevelB = 2;
    allowedMask = 1;
    enemyUpgrades = 0;

    MissionHud.reset();
    PathFinder.reset();

    // Reads map sprite records, lights, triggers, links and the actors placed on the map; page
    // elements go to GameState.
    loadZoneMap(zoneResourceIds[level]);
    DataReader.releaseBuffers();
    System.gc();

    // A saved game replaces the placed entities with the saved ones and marks units of type 7 as
    // heroes; a new game lets every live entity think once instead.
    if (GameState.gameLoaded)
    {
     GameScreen.loadProgress();
     GameScreen.loadUnits();
     GameScreen.loadCreatures();
     GameScreen.loadBuildings();
     for (int entitySlot = 0; entitySlot < 64; entitySlot++)
     {
      if (entityPresent[entitySlot] == 1 && ((Unit) entities[entitySlot]).unitType == 7)
      {
       ((Unit) entities[entitySlot]).hero = true;
      }
     }
    }
    else
    {
     for (int entitySlot = 0; entitySlot < 454; entitySlot++)
     {
      if (entityPresent[entitySlot] == 1)
      {
       entities[entitySlot].think();
      }
     }
    }

    // Tells GameScreen to call the next phase.
    GameScreen.loadingStep = 1;
    SpriteTable.updateFlags();
    SpriteTable.resetCore();
    return;
   }
   currentLevel = -1;
   return;
  }

  if (phase <= 9)
  {
   SpriteTable.loadStepSprites();
   GameScreen.loadingStep++;
   return;
  }

  if (phase == 10)
  {
   // Sprite entry 9 is set to palette 0 before the level starts.
   Sprite sprite = SpriteTable.entries[9];
   sprite.selectPalette(0);

   // onSpawn runs only for a new game; restored entities skip it.
   if (!GameState.gameLoaded)
   {
    for (int entitySlot = 0; entitySlot < 454; entitySlot++)
    {
     if (entityPresent[entitySlot] == 1)
     {
      entities[entitySlot].onSpawn();
     }
    }
   }
   UnitAi.helpCallsEnabled = true;
   UnitAi.aiScriptEnabled = true;
   CameraController.reset();
   SelectionController.reset();
   CameraController.setMode(0);
   // A saved game restores level and AI state and loads the font from column 18 unless that column
   // is -1.
   if (GameState.gameLoaded)
   {
    GameScreen.loadLevel();
    GameScreen.loadAi();
    int fontId;
    if ((fontId = levelInfo(level, 18)) != -1)
    {
     Font.loadResource(fontId);
    }
   }
   else
   {
    // A new game spawns the action in column 10 and, when column 11 is not negative, queues that
    // action too. The queued action's condition field 2 is set to 4, and its slot becomes the AI
    // script slot, or -1 when there is none.
    ActionQueue.spawnAction(levelInfo(level, 10), 0, 0, 0, 0);
    int actionId = levelInfo(level, 11);
    int startActionSlot;
    if (actionId < 0)
    {
     startActionSlot = -1;
    }
    else
    {
     int created = ActionQueue.enqueueAction(actionId, ActionQueue.slotOf(actionId), 0, 0, 0, 0);
     ScriptEngine.conditionResults[created][2] = 4;
     startActionSlot = created;
    }
    UnitAi.aiScriptSlot = startActionSlot;
    currentLevel = level;
   }

   // renderFrame draws nothing while forceRedraw is set.
   MapView.forceRedraw = true;
   // Builds a colour ramp for each colour collected from the zone's light records, splitting the
   // packed value into its three 8-bit channels.
   for (int colorSlot = 0; colorSlot < RenderTables.rampColorCount; colorSlot++)
   {
    RenderTables.buildColorRamp(colorSlot, RenderTables.rampColors[colorSlot] >> 16 & 0xff,
      RenderTables.rampColors[colorSlot] >> 8 & 0xff, RenderTables.rampColors[colorSlot] & 0xff);
   }

   // The zone loader fills at most 24 ramp colours, so entries 24 to 27 are free for these fixed
   // ones.
   RenderTables.rampColors[24] = 65280;
   RenderTables.buildColorRamp(24, RenderTables.rampColors[24] >> 16 & 0xff, RenderTables.rampColors[24] >> 8 & 0xff, RenderTables.rampColors[24] & 0xff);
   RenderTables.rampColors[25] = 13421823;
   RenderTables.buildColorRamp(25, RenderTables.rampColors[25] >> 16 & 0xff, RenderTables.rampColors[25] >> 8 & 0xff, RenderTables.rampColors[25] & 0xff);
   RenderTables.rampColors[26] = 16746496;
   RenderTables.buildColorRamp(26, RenderTables.rampColors[26] >> 16 & 0xff, RenderTables.rampColors[26] >> 8 & 0xff, RenderTables.rampColors[26] & 0xff);
   RenderTables.rampColors[27] = 16746496;
   RenderTables.buildColorRamp(27, RenderTables.rampColors[27] >> 16 & 0xff, RenderTables.rampColors[27] >> 8 & 0xff, RenderTables.rampColors[27] & 0xff);

   // Group 1 is preferred when it has a head. Otherwise selectedSlot stays 0, getGroupHead returns
   // -1, no leader is found and the camera is left where it is.
   if (getGroupHead(1) != -1)
   {
    selectedSlot = 1;
   }
   Actor groupLeader = (Unit) findEntityById(getGroupHead(selectedSlot));
   if (groupLeader != null && !GameState.gameLoaded)
   {
    // Centre the camera on the leader of the selected group.
    int viewLeft = groupLeader.posX - (GameScreen.viewWidth >> 1);
    int viewTop = groupLeader.posY - (GameScreen.viewHeight >> 1);
    // Clamps the view to the map. With a view 240 pixels wide and a leader at x = 100, viewLeft is
    // 100 - 120 = -20 and becomes 0.
    if (viewLeft < 0)
    {
     viewLeft = 0;
    }
    if (viewLeft > MapView.pixelWidth - GameScreen.viewWidth)
    {
     viewLeft = MapView.pixelWidth - GameScreen.viewWidth;
    }
    if (viewTop < 0)
    {
     viewTop = 0;
    }
    if (viewTop > MapView.pixelHeight - GameScreen.viewHeight)
    {
     viewTop = MapView.pixelHeight - GameScreen.viewHeight;
    }
    CameraController.setTarget(viewLeft, viewTop);
    CameraController.camX = viewLeft;
    CameraController.camY = viewTop;
    int cursorX = SelectionController.cursorX - viewLeft;
    int cursorY = SelectionController.cursorY - viewTop;
    SelectionController.cursorX = CameraController.camX + cursorX;
    SelectionController.cursorY = CameraController.camY + cursorY;
    SelectionController.refreshSelectMode();
    MainCanvas.lockInput(1);
   }
   GameScreen.loadingStep = 11;
  }

  // Only phase 10 and later reach this point; phases 0 to 9 return earlier.
  MissionHud.renderMode = 1;
  for (int entitySlot = 64; entitySlot < 446; entitySlot++)
  {
   // Slots 64 to 445 are buildings and other actors; units keep the frame they have.
   if (entityPresent[entitySlot] == 1 && entities[entitySlot].spriteId > 0)
   {
    Sprite sprite = SpriteTable.entries[entities[entitySlot].spriteId];
    // Start on a random frame.
    if (sprite.getAnimationLength(entities[entitySlot].animSeq) > 0)
    {
     entities[entitySlot].animFrame = (short) Util.nextRandomRange(0, sprite.getAnimationLength(entities[entitySlot].animSeq));
    }
   }
  }

  System.gc();
 }

 /**
  * Parse the given zone map file into data structures suitable for random access
  * at runtime.
  *
  * @param resourceId - the resource ID number of the file to load.
  */
 static void loadZoneMap(int resourceId)
 {
  // Any exception while reading ends the parse; whatever was read up to then stays in place.
  try
  {
   int cellCount = MapView.blocksWide * MapView.blocksHigh;
   // The old arrays are dropped and collected before the new ones are allocated.
   mapCmdBuffer = null;
   spatialHeads = null;
   System.gc();
   mapCmdBuffer = new byte[5000];
   // Room for the head and tail pair of every cell plus cellCount + 1000 nodes; -1 marks every
   // list empty.
   Util.fillShorts(spatialHeads = new short[(cellCount << 1) + 1000 << 1], (short) -1);

   cmdBufferLen = 0;
   // The first part of the spatial array holds the head and tail of each cell's list.
   cmdWritePos = cellCount << 1;

   DataReader zoneStream = null;
   try
   {
    zoneStream = new DataReader(resourceId);
    while (zoneStream.available() > 0)
    {
     int recordType = zoneStream.read() & 0xff;
     // Record 128 starts a new page and 112 adds an element to the last page started. A bad
     // element record is skipped, and reading goes on with the next byte as a record type.
     if (recordType == 128 || recordType == 112)
     {
      try
      {
       GameState.pageElements[GameState.elementCount].mode = recordType;
       if (recordType == 128)
       {
        GameState.pageElements[GameState.elementCount].initialized = zoneStream.readShort() == 1;
        GameState.pageElements[GameState.elementCount].titleItem = zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].item1 = zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].item2 = zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].item3 = zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].item4 = zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].item5 = zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].pageNumber = GameState.pageCount;
        GameState.pageCount++;
       }
       else
       {
        GameState.pageElements[GameState.elementCount].spriteSet = zoneStream.read() & 0xff;
        zoneStream.read();
        GameState.pageElements[GameState.elementCount].spriteFrame = zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].flags = zoneStream.read();
        // Offsets are stored relative to a point 120 right and 160 down.
        GameState.pageElements[GameState.elementCount].offsetX = 120 + zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].offsetY = 160 + zoneStream.readShort();
        GameState.pageElements[GameState.elementCount].pageNumber = GameState.pageCount - 1;
       }
       GameState.elementCount++;
      }
      catch (Exception e)
      {
      }
     }
     // A static sprite placed on the map.
     else if (recordType == 0)
     {
      if (recordType == 0)
      {
       zoneStream.readShort();
       short x = zoneStream.readShort();
       short y = zoneStream.readShort();
       int spriteId = zoneStream.read();
       int frame = zoneStream.read() & 0xff;
       int flags = zoneStream.read() & 0xff;
       int layer;
       // Layers 0 to 2 get flag 0x40, which keeps them out of renderFrame's sort and leaves them
       // to renderOverlay.
       if ((layer = zoneStream.read() & 0xff) <= 2)
       {
        flags |= 0x40;
       }
       queueCommand(x, y, spriteId, frame, flags, layer);
      }
      else
      {
       Actor entity;
       (entity = allocEntity(recordType)).readState(zoneStream);
       short slot;
       int slotHigh = (slot = entity.slotIndex) >> 8 & 0xff;
       int slotLow = slot & 0xff;
       int flags = 128;
       entity.flags |= 0x1000;
       if (entity.layer <= 2 && entity.kind == 0)
       {
        entity.flags |= 0x2000;
        flags = 192;
       }
       queueCommand(entity.posX, entity.posY, slotHigh, slotLow, flags, entity.layer);
      }
      spawnCounter++;
     }
     else if (recordType == 4)
     {
      EntityTable.readTrigger(zoneStream);
     }
     else if (recordType == 12)
     {
      EntityTable.readLink(zoneStream);
     }
     else if (recordType == 101)
     {
      zoneStream.readShort();
      RenderTables.lightOffsetX = zoneStream.readShort();
      RenderTables.lightOffsetY = zoneStream.readShort();
      zoneStream.readShort();
      zoneStream.readShort();

      // 5 bits per channel, stored as 9 bits per channel.
      short color = zoneStream.readShort();
      // For example, fields 31, 16 and 0 give 248 << 18 | 128 << 9 | 0.
      RenderTables.fillColor = (color >> 10 & 0x1f) << 3 << 18 | (color >> 5 & 0x1f) << 3 << 9
        | (color & 0x1f) << 3;
     }
     else if (recordType == 102)
     {
      short regionId = zoneStream.readShort();
      short regionX = zoneStream.readShort();
      short regionY = zoneStream.readShort();
      zoneStream.readShort();
      short regionSize = zoneStream.readShort();
      int red = zoneStream.read() & 0xff;
      int green = zoneStream.read() & 0xff;
      int blue = zoneStream.read() & 0xff;
      int extraA = zoneStream.read() & 0xff;
      int extraB = zoneStream.read() & 0xff;

      // At most 72 light records are kept; extra ones are read and dropped. The colour is added to
      // rampColors when it is new and one of the 24 entries is still free.
      if (RenderTables.lightCount < 72)
      {
       int colorKey = red << 16 | green << 8 | blue;
       int colorSlot;
       for (colorSlot = 0; colorSlot < RenderTables.rampColorCount && RenderTables.rampColors[colorSlot] != colorKey; colorSlot++)
       {
       }

       if (colorSlot == RenderTables.rampColorCount && RenderTables.rampColorCount < 24)
       {
        RenderTables.rampColors[colorSlot] = colorKey;
        RenderTables.rampColorCount++;
       }
       // When the colour could not be added, the light uses ramp entry 0.
       int matchedColor;
       for (matchedColor = 0; matchedColor < RenderTables.rampColorCount && RenderTables.rampColors[matchedColor] != colorKey; matchedColor++)
       {
       }
       int colorEntry;
       if (matchedColor == RenderTables.rampColorCount)
       {
        colorEntry = 0;
       }
       else
       {
        colorEntry = matchedColor;
       }

       // Record layout: id, size, x, y, ramp entry and the two extra values.
       int regionRecord = RenderTables.lightCount * 7;
       RenderTables.lightData[regionRecord] = regionId;
       RenderTables.lightData[regionRecord + 1] = regionSize;
       RenderTables.lightData[regionRecord + 2] = regionX;
       RenderTables.lightData[regionRecord + 3] = regionY;
       RenderTables.lightData[regionRecord + 4] = (short) colorEntry;
       RenderTables.lightData[regionRecord + 5] = (short) extraA;
       RenderTables.lightData[regionRecord + 6] = (short) extraB;
       RenderTables.lightCount++;
      }
     }
     else if (recordType == 108)
     {
      EntityTable.readObject(zoneStream);
     }
     else if (recordType == 116)
     {
      PathFinder.readZone(zoneStream);
     }
     else
     {
      // Any other record type allocates an actor of that kind, which reads its own fields; if no
      // slot is free this throws and the parse ends.
      allocEntity(recordType).readState(zoneStream);
     }
    }
   }
   catch (Exception e)
   {
   }
   zoneStream.close();
   DataReader.releaseBuffers();
   System.gc();
   return;
  }
  catch (Exception e)
  {
   return;
  }
 }

 /**
  * Switches the music towards combat, doing nothing while a dialog or fade runs. Outside state 21
  * it jumps there at full volume. In state 21 it arms an 18-frame delay when inGameFlag is set.
  * Once 18 frames have passed, it plays sound 25 and sets wasPaused, which marks combat as on.
  * Otherwise, while combat is on, it refreshes lastCombatFrame.
  */
 public static void noteCombat()
 {
  if (MissionHud.dialogTimer > 0)
  {
   return;
  }

  if (Util.fadeLevel > 0)
  {
   return;
  }

  if (GameScreen.soundId != 21)
  {
   GameScreen.soundPlayer.setScale(100);
   GameScreen.lastCombatFrame = GameScreen.frameCount;
   GameScreen.combatStartFrame = GameScreen.frameCount;
   GameScreen.wasPaused = true;
   GameScreen.inGameFlag = false;
   GameScreen.soundId = 21;
   return;
  }
  if (GameScreen.inGameFlag && GameScreen.combatStartFrame == 0)
  {
   GameScreen.combatStartFrame = GameScreen.frameCount;
   GameScreen.wasPaused = false;
   GameScreen.inGameFlag = false;
   return;
  }
  if (GameScreen.combatStartFrame > 0 && GameScreen.frameCount - GameScreen.combatStartFrame >= 18)
  {
   GameScreen.wasPaused = true;
   GameScreen.inGameFlag = false;
   GameScreen.lastCombatFrame = GameScreen.frameCount;
   if (GameScreen.musicEnabled)
   {
    GameScreen.soundPlayer.stopSound();
    GameScreen.soundPlayer.clearCurrent();
    GameScreen.soundPlayer.playSound(25);
   }
   GameScreen.combatStartFrame = 0;
   return;
  }
  if (GameScreen.wasPaused)
  {
   GameScreen.lastCombatFrame = GameScreen.frameCount;
  }
 }


 /**
  * Called once per entity-update frame while music is on. soundId works as a volume ramp: 1 to 20
  * fade in 5 percent per frame, -20 to -1 fade out the same way, 21 is steady, and 0 restarts
  * sound 24 and begins the fade in.
  */
 static void updateCombatMusic()
 {
  if (MissionHud.dialogTimer > 0)
  {
   return;
  }

  if (Util.fadeLevel > 0)
  {
   return;
  }

  // Is any unit targeting something, or any of the actor kinds 111, 115 or 106 present?
  boolean active = false;
  for (int entitySlot = 0; entitySlot < 64; entitySlot++)
  {
   if (entityPresent[entitySlot] == 1 && ((Unit) entities[entitySlot]).targetId != -1)
   {
    active = true;
    break;
   }
  }

  if (!active)
  {
   for (int entitySlot = 160; entitySlot < 446; entitySlot++)
   {
    if (entityPresent[entitySlot] == 1
      && (entities[entitySlot].kind == 111 || entities[entitySlot].kind == 115 || entities[entitySlot].kind == 106))
    {
     active = true;
     break;
    }
   }
  }

  if (active)
  {
   noteCombat();
  }

  // Starting from 0, the following frames set the scale to 5, 10 and so on, reaching 100 when
  // soundId is 20; after that it is 21 and holds.
  if (GameScreen.soundId != 0 && (GameScreen.soundId < 0 || GameScreen.soundId == 21 || !GameScreen.wasPaused))
  {
   if (GameScreen.soundId != 21)
   {
    GameScreen.soundPlayer.setScale(5 * (GameScreen.soundId < 0 ? -GameScreen.soundId : GameScreen.soundId));
    GameScreen.soundId++;
    return;
   }
   if (GameScreen.wasPaused)
   {
    // More than 37 frames without combat after the last note starts the fade out from -20.
    if (GameScreen.frameCount - GameScreen.lastCombatFrame > 37 && !active)
    {
     GameScreen.soundId = -20;
     return;
    }
   }
   else
   {
    if (active)
    {
     noteCombat();
     return;
    }
    // With no combat, exactly 18 frames after the delay was armed, the music goes back to waiting
    // for the next note.
    if (GameScreen.frameCount - GameScreen.combatStartFrame == 18)
    {
     GameScreen.inGameFlag = true;
     GameScreen.combatStartFrame = 0;
    }
   }
   return;
  }
  // Reached when soundId is 0, or during a fade in while combat is marked on: sound 24 starts
  // again from volume 0 and combat is marked off.
  GameScreen.soundPlayer.setScale(0);
  GameScreen.wasPaused = false;
  GameScreen.inGameFlag = true;
  GameScreen.lastCombatFrame = 0;
  GameScreen.soundPlayer.stopSound();
  if (GameScreen.musicEnabled)
  {
   GameScreen.soundPlayer.clearCurrent();
   GameScreen.soundPlayer.playSound(24);
  }
  GameScreen.soundId++;
 }

 /**
  * Runs one game frame: the key combination, pause and reload handling, then the world update in a
  * fixed order. That order is HUD, tutorial, AI, link cooldowns, build queues, timers and camera,
  * the entity pass, objects and actions, and finally view, path search, particles and fade.
  */
 static void updateFrame()
 {
  // Each key press advances or resets comboKeyStep. The third correct press counts a completion
  // and shows message 120, up to three completions per level.
  if (enableLevelOverride && comboCompletions < 3 && MainCanvas.pressed(2097151))
  {
   switch (comboKeyStep)
   {
   case 0:
    if (MainCanvas.pressed(4112))
    {
     comboKeyStep = 1;
     break;
    }
    comboKeyStep = 0;
    break;

   case 1:
    if (MainCanvas.pressed(32))
    {
     comboKeyStep = 2;
     break;
    }
    comboKeyStep = 0;
    break;

   case 2:
    if (MainCanvas.pressed(4112))
    {
     comboKeyStep = 0;
     comboCompletions++;
     MissionHud.showMessage(120, -1, 50, false);
     break;
    }
    comboKeyStep = 0;
    break;

   default:
    break;
   }
  }

  // While paused, only the HUD, camera, view, tutorial and flash timer move; the world stands
  // still.
  if (paused)
  {
   MissionHud.updateState();
   CameraController.update();
   MapView.updateView();
   MapView.redrawClip();
   TutorialManager.updateTasks();
   if (MissionHud.flashTimer > 0)
   {
    MissionHud.flashTimer--;
   }
   return;
  }

  // A reload in progress takes the whole frame.
  if (loadState > 0)
  {
   advanceLoadState();
   return;
  }

  bobbing = 0;
  long nowMillis = MainCanvas.getTimeMillis();
  for (int tickSlot = 0; tickSlot < 8; tickSlot++)
  {
   lastTickDelta[tickSlot] += nowMillis - lastTickTimestamp;
  }
  lastTickTimestamp = nowMillis;

  try
  {
   MissionHud.updateState();
   TutorialManager.updateTasks();
   UnitAi.updateCycle();
   EntityTable.tickLinkCooldowns();
   idleUnitCount = 0;
   // Each queue entry is 4 ints: type, remaining cost, extra value, active flag.
   for (int queueTeam = 0; queueTeam < 4; queueTeam++)
   {
    for (int i = 0; i < 170; i++)
    {
     int entryBase = i << 2;

     // Active entries with cost left count down by 4 a frame, so a cost of 100 finishes after 25
     // frames. Team 2 entries do not count down here.
     if (queueData[queueTeam][entryBase + 1] > 0 && queueData[queueTeam][entryBase + 3] > 0)
     {
      if (queueTeam != 2)
      {
       // During a building cooldown, or for team 0 while soundMuted is set, the entry finishes at
       // once.
       if (buildingCooldowns[queueTeam] <= 0 && (!soundMuted || queueTeam != 0))
       {
        queueData[queueTeam][entryBase + 1] -= 4;
        queueProgress[queueTeam][queueData[queueTeam][entryBase]] -= 4;
       }
       else
       {
        queueData[queueTeam][entryBase + 1] = 0;
        queueProgress[queueTeam][queueData[queueTeam][entryBase]] = 0;
       }
       // A finished entry keeps 0 as its remaining value and is spawned on a later frame by the
       // branch below.
       if (queueData[queueTeam][entryBase + 1] <= 0)
       {
        queueData[queueTeam][entryBase + 1] = 0;
        queueData[queueTeam][entryBase + 3] = -1;
        int entryType = queueData[queueTeam][entryBase];
        queueCounts[queueTeam][entryType]--;
        if (queueTeam == 0)
        {
         MissionHud.showMessage(865, 32 + queueData[queueTeam][entryBase], 50, false);
        }
        if (queueCounts[queueTeam][entryType] > 0)
        {
         // Activate the next queued entry of the same type.
         for (int nextEntry = 0; nextEntry < 170; nextEntry++)
         {
          int nextBase = nextEntry << 2;
          if (queueData[queueTeam][nextBase + 1] > 0 && queueData[queueTeam][nextBase] == entryType)
          {
           queueData[queueTeam][nextBase + 3] = 1;
           queueProgress[queueTeam][entryType] = queueData[queueTeam][nextBase + 1];
           break;
          }
         }
        }
        else
        {
         queueProgress[queueTeam][entryType] = -1;
        }
       }
      }
     }
     else if (queueData[queueTeam][entryBase + 1] == 0)
     {
      // A finished entry waits until its team has a living factory; team 0 may use the factory in
      // entry 3, whose health is not checked.
      int factoryTeam = queueTeam;
      Unit factory = factories[factoryTeam] != null && factories[factoryTeam].health > 0 ? factories[factoryTeam]
        : factoryTeam == 0 && factories[3] != null ? factories[3] : null;
      if (factory != null)
      {
       factory.spawnUnit(queueData[queueTeam][entryBase], queueData[queueTeam][entryBase + 2]);
       // -1 frees the entry for addQueueItem.
       queueData[queueTeam][entryBase + 1] = -1;
       if (queueTeam == 0)
       {
        queuedUnitCount--;
       }
       new StringBuffer().append(" Finished building unit at slot ").append(i).toString();
      }
      else if (queueTeam == 0)
      {
       idleUnitCount++;
      }
     }
    }
    if (buildingCooldowns[queueTeam] > 0)
    {
     buildingCooldowns[queueTeam]--;
    }
   }
   updateMarkTimers();
   CameraController.update();

   if (checkSyncCounter == 0)
   {
    if (GameScreen.musicEnabled)
    {
     updateCombatMusic();
    }
    updateAllEntities();
    decayGhostTimers();
    announceWoundedUnits();
    frameCount++;
   }
   EntityTable.tickObjects();
   ActionQueue.updateQueue();
   // Once game state 4 or 7 is set, as startLevelFlow does, view, path search, particles and fade
   // stop.
   if (GameScreen.gameState == 4 || GameScreen.gameState == 7)
   {
    return;
   }
   MapView.updateView();
   MapView.redrawClip();
   PathFinder.stepPathSearch();
   Util.updateParticles();
   Util.stepFade();
   return;
  }
  catch (Exception e)
  {
   // An exception skips the rest of this frame.
   return;
  }
 }

 /**
  * Updates every live slot in slot order: units first, then buildings, other actors and orders.
  */
 private static void updateAllEntities()
 {
  for (int slot = 0; slot < 454; slot++)
  {
   if (entityPresent[slot] == 1)
   {
    entities[slot].update();
   }
  }
 }

 /**
  * Posts an announcement through spawnPickup at most once per 600 frames. The candidate for slot 2
  * is a team 0 unit that renderFrame marked visible, with ability timer 0, below full health, and
  * whose unit table column 30 names a bit set in allowedMask. For example, column 30 = 2 needs bit
  * 1 << 2; at level start the mask is 1, so no unit qualifies.
  */
 private static void announceWoundedUnits()
 {
  if (attackDelay <= 0)
  {
   boolean announced = false;
   for (int entitySlot = 0; entitySlot < 64; entitySlot++)
   {
    if (entityPresent[entitySlot] == 1)
    {
     Unit unit = (Unit) entities[entitySlot];
     int maskBit = getUnitValue(unit.unitType, 30);
     if (unit.team == 0 && unit.visible && unit.abilityTimer == 0 && maskBit != -1 && maskBit != 0
       && (1 << maskBit & allowedMask) != 0 && unit.health < unit.maxHealth && shopCooldown == 0
       && healAnnouncements <= 3)
     {
      attackTargets[2] = unit;
      shopCooldown = 140;
      healAnnouncements++;
     }
    }
   }
   // Slots are tried in order, skipping the one announced last, those without a candidate and
   // those still cooling down.
   int announceSlot = 0;
   while (announceSlot < 4)
   {
    if (announceSlot == lastAttackSlot || attackTargets[announceSlot] == null || announceCooldowns[announceSlot] > 0)
    {
     announceSlot++;
     continue;
    }
    spawnPickup(1, 60, getPortraitId(announceSlot), 20, ((Unit) attackTargets[announceSlot]).phase);
    lastAttackSlot = announceSlot;
    announceCooldowns[announceSlot] = announceIntervals[announceSlot];
    attackDelay = 600;
    announced = true;
    break;
   }
   // If no other slot qualified, the last slot may be announced again once its own cooldown has
   // run out.
   if (!announced && lastAttackSlot >= 0 && attackTargets[lastAttackSlot] != null
     && announceCooldowns[lastAttackSlot] <= 0)
   {
    spawnPickup(1, 60, getPortraitId(lastAttackSlot), 20, ((Unit) attackTargets[lastAttackSlot]).phase);
    announceCooldowns[lastAttackSlot] = announceIntervals[lastAttackSlot];
    attackDelay = 600;
   }
  }
  else
  {
   attackDelay--;
  }
  // Cooldowns tick on every call, and candidates are dropped so each scan starts empty.
  for (int announceSlot = 0; announceSlot < 4; announceSlot++)
  {
   if (announceCooldowns[announceSlot] > 0)
   {
    announceCooldowns[announceSlot]--;
   }
   attackTargets[announceSlot] = null;
  }
 }

 /**
  * Portrait id for an announcement slot: 153 for slot 2 and -1 for the rest.
  */
 private static int getPortraitId(int announceSlot)
 {
  switch (announceSlot)
  {
  case 2:
   return 153;
  default:
   return -1;
  }
 }

 /**
  * Draw the map sprites, entities, fog and overlays.
  *
  * @param gfx the painter to draw with.
  */
 static void renderFrame(GfxPainter gfx)
 {
  // Nothing is drawn while the level is still being set up, or while advanceLoadState runs the
  // world unseen.
  if (MapView.forceRedraw)
  {
   return;
  }
  if (loadState == 2)
  {
   return;
  }

  try
  {
   MapView.drawWrapEdges(gfx);
   gfx.setClip(0, GameScreen.hudHeight, GameScreen.viewWidth, GameScreen.viewHeight);
   Sprite.setRenderer(gfx);
   // The cell search uses the same margins as Util.bounds below (70 left, 53 up, 93 right, 100
   // down), so sprites reaching into the view from outside it are kept.
   setDirtyRegion(CameraController.camX, CameraController.camY, GameScreen.viewWidth, GameScreen.viewHeight);

   // Static map sprites.
   sortCountA = 0;
   collectVisibleRecords(false);
   // sortPairs takes the index of the last entry, hence count - 1.
   Util.sortPairs(sortKeysA, sortValuesA, sortCountA - 1);

   // Entities.
   sortCountB = 0;
   Util.setRect(viewRect, CameraController.camX, CameraController.camY, GameScreen.viewWidth, GameScreen.viewHeight);
   Util.setRect(Util.bounds, CameraController.camX - 70, CameraController.camY - 53,
     GameScreen.viewWidth + 70 + 93, GameScreen.viewHeight + 53 + 100);

   for (int j = 0; j < 454; j++)
   {
    if (entityPresent[j] == 1)
    {
     Actor entity = entities[j];

     // Units are marked not visible first and visible again only when their position is inside the
     // view itself, not just inside the margin.
     if (j < 64)
     {
      ((Unit) entity).visible = false;
     }

     // Entities with a bit of 0x3000 set are left out; kind 111 is tested at its position raised
     // by slots[12].
     if ((entity.flags & 0x3000) == 0
       && (entity.kind == 111 ? Util.rectContains(Util.bounds, entity.posX, entity.posY - entity.slots[12])
         : Util.rectContains(Util.bounds, entity.posX, entity.posY)))
     {
      if (j < 64 && Util.rectContains(viewRect, entity.posX, entity.posY))
      {
       ((Unit) entity).visible = true;
      }
      // Same key layout as map records (layer in bits 24 to 26, y and x in 12 bits each), so
      // sorting orders by layer, then row, then column. Layer 1 at (40, 300) gives 16777216 +
      // 1228800 + 40 = 18006056.
      int depthKey = (entity.layer & 7) << 24 | (entity.posY & 0xfff) << 12 | entity.posX & 0xfff;
      sortKeysB[sortCountB] = depthKey;
      sortValuesB[sortCountB] = j;
      sortCountB++;
     }
    }
   }

   Util.sortPairs(sortKeysB, sortValuesB, sortCountB - 1);

   int p = 0;
   int q = 0;
   boolean ringsDrawn = false;

   // Merge both sorted lists while drawing.
   while (sortCountA > 0 && sortCountB > 0)
   {
    // On equal keys the entity is drawn before the map record.
    if (sortKeysA[p] < sortKeysB[q])
    {
     drawSpriteRecord(gfx, sortValuesA[p], true);
     p++;
     sortCountA--;
     continue;
    }
    // Just before the first unit, the shadows and rings of all units are drawn, so every ring lies
    // beneath every unit; if no unit is in the list they are not drawn.
    if (!ringsDrawn && entities[sortValuesB[q]].kind == 5)
    {
     for (int j = 0; j < 64; j++)
     {
      Actor unit;
      if (entityPresent[j] == 1 && (unit = entities[j]).kind == 5)
      {
       ((Unit) unit).drawShadow();
       ((Unit) unit).drawRing(gfx);
      }
     }
     ringsDrawn = true;
    }
    entities[sortValuesB[q]].render(gfx);
    q++;
    sortCountB--;
   }

   while (sortCountA > 0)
   {
    drawSpriteRecord(gfx, sortValuesA[p], true);
    p++;
    sortCountA--;
   }

   while (sortCountB > 0)
   {
    if (!ringsDrawn && entities[sortValuesB[q]].kind == 5)
    {
     for (int j = 0; j < 64; j++)
     {
      Actor unit;
      if (entityPresent[j] == 1 && (unit = entities[j]).kind == 5)
      {
       ((Unit) unit).drawShadow();
       ((Unit) unit).drawRing(gfx);
      }
     }
     ringsDrawn = true;
    }
    entities[sortValuesB[q]].render(gfx);
    q++;
    sortCountB--;
   }

   // Order lines go over all sprites.
   for (int j = 0; j < 64; j++)
   {
    Actor pathUnit;
    if (entityPresent[j] == 1 && (pathUnit = entities[j]).kind == 5 && GameScreen.orderLinesOn)
    {
     ((Unit) pathUnit).drawPath(gfx);
    }
   }

   gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   Util.drawParticles(gfx);
   // Fills the HUD band at the top of the screen.
   Util.drawRepeated(gfx, -16777216, 0, 0, GameScreen.screenWidth, GameScreen.hudHeight);

   if (SelectionController.targetIndex != SelectionController.queuedIndex)
   {
    SelectionController.queuedIndex = SelectionController.targetIndex;
    SelectionController.computeActionCode();
   }

   // Fog pass over the 32-pixel tiles in view. A tile's state is flag 8 of the second of its two
   // tileData entries.
   if (GameScreen.cursorVisible)
   {
    int col1 = CameraController.camX / 32;
    int row1 = CameraController.camY / 32;
    int col2 = (CameraController.camX + GameScreen.viewWidth) / 32;
    int row2 = (CameraController.camY + GameScreen.viewHeight) / 32;

    if (col1 < 0)
    {
     col1 = 0;
    }
    if (row1 < 0)
    {
     row1 = 0;
    }
    if (col2 >= MapView.widthTiles)
    {
     col2 = MapView.widthTiles - 1;
    }
    if (row2 >= MapView.heightTiles)
    {
     row2 = MapView.heightTiles - 1;
    }

    int[] corners = new int[4];
    int drawY = (row1 << 5) - CameraController.camY + GameScreen.hudHeight;

    // Each tile takes two entries in the tile data.
    int xStep = MapView.widthTiles << 1;
    for (int yIndex = row1; yIndex <= row2; yIndex++)
    {
     int drawX = (col1 << 5) - CameraController.camX;
     // Index of the flag entry of the first tile in this row.
     int positionIndex = (yIndex * MapView.widthTiles + col1 << 1) + 1;

     for (int xIndex = col1; xIndex <= col2; xIndex++)
     {
      // One bit per neighbour: top left, top, top right, left, right, bottom left, bottom, bottom right.
      int directionCode = 0;
      // Edge bits are set first, so the && below skips any read past the map border; edges count
      // as lacking flag 8. The left edge value 41 sets top left, left and bottom left.
      if (xIndex <= 0)
      {
       directionCode = 41;
      }
      if (xIndex >= MapView.widthTiles - 1)
      {
       directionCode |= 0x94;
      }
      if (yIndex <= 0)
      {
       directionCode |= 7;
      }
      if (yIndex >= MapView.heightTiles - 1)
      {
       directionCode |= 0xe0;
      }

      if ((directionCode & 1) == 0 && (MapView.tileData[positionIndex - xStep - 2] & 8) == 0)
      {
       directionCode |= 1;
      }
      if ((directionCode & 2) == 0 && (MapView.tileData[positionIndex - xStep] & 8) == 0)
      {
       directionCode |= 2;
      }
      if ((directionCode & 4) == 0 && (MapView.tileData[positionIndex - xStep + 2] & 8) == 0)
      {
       directionCode |= 4;
      }
      if ((directionCode & 8) == 0 && (MapView.tileData[positionIndex - 2] & 8) == 0)
      {
       directionCode |= 8;
      }
      if ((directionCode & 0x10) == 0 && (MapView.tileData[positionIndex + 2] & 8) == 0)
      {
       directionCode |= 0x10;
      }
      if ((directionCode & 0x20) == 0 && (MapView.tileData[positionIndex + xStep - 2] & 8) == 0)
      {
       directionCode |= 0x20;
      }
      if ((directionCode & 0x40) == 0 && (MapView.tileData[positionIndex + xStep] & 8) == 0)
      {
       directionCode |= 0x40;
      }
      if ((directionCode & 0x80) == 0 && (MapView.tileData[positionIndex + xStep + 2] & 8) == 0)
      {
       directionCode |= 0x80;
      }

      // The tile itself lacks flag 8.
      boolean centreClear = (MapView.tileData[positionIndex] & 8) == 0;

      if (directionCode != 0 || centreClear)
      {
       // When all neighbours and the tile itself lack flag 8, one full 32-pixel piece is drawn.
       if (directionCode == 255 && centreClear)
       {
        gfx.drawRegion(fogImage, 32, 0, 32, 32, 0, drawX, drawY, 0);
       }
       else
       {
        // Pick a 16x16 piece for each quarter of the tile.
        if (centreClear)
        {
         // Each quarter depends on the three neighbours touching it, e.g. 0xb is top left, top and
         // left for the top left quarter. When the tile itself lacks flag 8, the other bits are
         // forced on, which selects a different set of entries.
         corners[0] = fogCornerTable[directionCode & 0xb | 0xd0] & 0xff;
         corners[1] = fogCornerTable[256 + (directionCode & 0x16 | 0x68)] & 0xff;
         corners[2] = fogCornerTable[512 + (directionCode & 0x68 | 0x16)] & 0xff;
         corners[3] = fogCornerTable[768 + (directionCode & 0xd0 | 0xb)] & 0xff;
        }
        else
        {
         corners[0] = fogCornerTable[directionCode & 0xb] & 0xff;
         corners[1] = fogCornerTable[256 + (directionCode & 0x16)] & 0xff;
         corners[2] = fogCornerTable[512 + (directionCode & 0x68)] & 0xff;
         corners[3] = fogCornerTable[768 + (directionCode & 0xd0)] & 0xff;
        }
        for (int t = 0; t < 4; t++)
        {
         if (corners[t] != 0)
         {
          // Piece number: the low 2 bits are the column and the rest the row of 16-pixel pieces in
          // fogImage, so 6 gives the piece at (32, 16); 0 draws nothing.
          gfx.drawRegion(fogImage, (corners[t] & 3) << 4, corners[t] >> 2 << 4, 16, 16, 0,
            drawX + ((t & 1) << 4), drawY + (t >> 1 << 4), 0);
         }
        }
       }
      }
      drawX += 32;
      positionIndex += 2;
     }
     drawY += 32;
    }
   }

   // Blinking pause symbol.
   if (paused)
   {
    // Shown on frames 1 to 13 and hidden on 14 to 20; the count restarts at 21.
    if (++bobbing < 14)
    {
     gfx.setColor(16777215);
     Util.drawRepeated(gfx, -1728053248, 107, 280, 10, 30);
     Util.drawRepeated(gfx, -1728053248, 123, 280, 10, 30);
     gfx.drawRect(107, 280, 10, 30);
     gfx.drawRect(123, 280, 10, 30);
    }
    else if (bobbing == 21)
    {
     bobbing = 0;
    }
   }

   // The cursor belongs to the map layer: the HUD and the fade are drawn over it.
   SelectionController.animateAction();
   // Messages are skipped in GameState 10 and in GameScreen state 6.
   if (GameState.stateId != 10 && GameScreen.gameState != 6)
   {
    MissionHud.drawMessages(gfx);
   }
   Util.drawFade(gfx);
   return;
  }
  catch (Exception e)
  {
   return;
  }
 }

 /**
  * Draws the mission view (GameScreen.drawScene): the map frame with its HUD, then the tutorial
  * hints, which frame parts of the HUD and so come last.
  *
  * @param gfx the painter to draw with.
  */
 static void paint(GfxPainter gfx)
 {
  renderFrame(gfx);
  TutorialManager.drawTasks(gfx);
 }

 /**
  * Draws the flag 0x40 map records that renderFrame leaves out, with no painter and without the
  * HUD offset, ordered by layer and then by buffer offset.
  */
 static void renderOverlay()
 {
  sortCountA = 0;
  collectVisibleRecords(true);
  Util.sortPairs(sortKeysA, sortValuesA, sortCountA - 1);

  for (int c = 0; c < sortCountA; c++)
  {
   drawSpriteRecord(null, sortValuesA[c], false);
  }
 }

 /**
  * Puts a team 0 unit into a group and ignores other teams. Types 11 to 14 keep their own group,
  * yet may still become head of the named one. The first unit joining an empty group becomes its
  * head, and joining the selected group selects the unit.
  */
 public static void setEntityGroup(Unit entity, int group)
 {
  if (entity.team != 0)
  {
   return;
  }

  if (entity.unitType != 11 && entity.unitType != 12 && entity.unitType != 13 && entity.unitType != 14)
  {
   entity.assignedGroup = (byte) group;
  }

  if (group != -1 && group != 0)
  {
   if (groupHeads[group] == -1)
   {
    groupHeads[group] = entity.getId();
   }
   if (selectedSlot == group)
   {
    entity.selected = true;
   }
  }
 }


 /**
  * Removes a team 0 unit, other than types 11 to 14, from its group. It deselects the unit when
  * its group is the selected one and, if the unit led the group, lets releaseGroupSlot pick a new
  * head.
  */
 public static void clearEntityGroup(Unit entity)
 {
  if (entity.team != 0)
  {
   return;
  }

  if (entity.unitType != 11 && entity.unitType != 12 && entity.unitType != 13 && entity.unitType != 14)
  {
   byte freedGroup = -1;
   if (entity.assignedGroup > 0 && groupHeads[entity.assignedGroup] == entity.getId())
   {
    freedGroup = entity.assignedGroup;
    groupHeads[entity.assignedGroup] = -1;
   }

   if (selectedSlot == entity.assignedGroup)
   {
    entity.selected = false;
   }

   entity.assignedGroup = 0;

   // The new head is searched only after assignedGroup is 0, so this unit cannot be picked again.
   if (freedGroup != -1)
   {
    releaseGroupSlot(freedGroup);
   }
  }
 }


 /**
  * Moves every selected unit into the group. A unit that led a different group gives up that head.
  * The last such group is recorded and gets a new head after the loop, when the moved units no
  * longer belong to it.
  */
 public static void setGroupForSelected(int group)
 {
  byte freedGroup = -1;
  for (int i = 0; i < 64; i++)
  {
   Unit entity;
   if (entityPresent[i] == 1 && (entity = (Unit) entities[i]).selected)
   {
    if (group != entity.assignedGroup && entity.assignedGroup > 0 && entity.getId() == groupHeads[entity.assignedGroup])
    {
     freedGroup = entity.assignedGroup;
     groupHeads[entity.assignedGroup] = -1;
    }
    setEntityGroup(entity, group);
   }
  }

  if (freedGroup != -1)
  {
   releaseGroupSlot(freedGroup);
  }
 }


 /**
  * Selects the team 0 units of the group, except those with flag 0x400, deselects every other live
  * unit, and returns whether any was selected. Group 0 or -1 only clears selectedSlot and leaves
  * selections as they are.
  */
 public static boolean selectGroup(int group)
 {
  if (group != 0 && group != -1)
  {
   boolean found = false;
   for (int i = 0; i < 64; i++)
   {
    if (entityPresent[i] == 1)
    {
     Unit entity = (Unit) entities[i];
     if (entity.assignedGroup == group && entity.team == 0 && (entity.flags & 0x400) == 0)
     {
      entity.selected = true;
      found = true;
     }
     else
     {
      entity.selected = false;
     }
    }
   }
   selectedSlot = group;
   return found;
  }
  selectedSlot = 0;
  return false;
 }


 /**
  * Groups 0 and -1 have no head; callers pass the result to findEntityById, which turns -1 into
  * null.
  */
 static int getGroupHead(int group)
 {
  if (group != -1 && group != 0)
  {
   return groupHeads[group];
  }
  return -1;
 }


 // Pick a new head for the group, or deselect the group when it is empty.
 private static void releaseGroupSlot(int group)
 {
  groupHeads[group] = -1;

  // The first living team 0 member in slot order becomes head.
  for (int i = 0; i < 64; i++)
  {
   Unit entity;
   if (entityPresent[i] == 1 && (entity = (Unit) entities[i]).assignedGroup == group && entity.team == 0
     && entity.health > 0)
   {
    groupHeads[group] = entity.getId();
    break;
   }
  }

  if (groupHeads[group] == -1 && selectedSlot == group)
  {
   selectedSlot = 0;
  }
 }


 /**
  * Returns null when all 64 unit slots are taken. The new unit first gets order 2 to its own spot;
  * in groups 1 to 6 of team 0 it is then sent to its leader, or becomes the leader when the group
  * has none. Types 11 to 14 are put into group 4.
  */
 static Unit spawnUnit(int unittype, int spawnX, int spawnY, int team, int direction, byte group)
 {
  Unit newunit;
  if ((newunit = (Unit) allocEntity(5)) != null)
  {
   newunit.unitType = (byte) unittype;
   newunit.team = (byte) team;
   newunit.posX = spawnX;
   newunit.posY = spawnY;
   ((Actor) newunit).direction = (byte) direction;
   if (newunit.unitType != 11 && newunit.unitType != 12 && newunit.unitType != 14 && newunit.unitType != 13)
   {
    newunit.assignedGroup = group;
   }
   else
   {
    newunit.assignedGroup = 4;
   }
   newunit.bonusLevel = 0;
   newunit.applyStats();
   newunit.spawn();
   newunit.setOrder(2, -1, spawnX, spawnY);
   if (group > 0 && group < 7 && team == 0)
   {
    // Send the new unit to the leader of its group.
    Unit groupHeadUnit;
    if ((groupHeadUnit = (Unit) findEntityById(getGroupHead(group))) == null)
    {
     groupHeads[group] = newunit.getId();
     groupHeadUnit = newunit;
    }
    if (groupHeadUnit != newunit)
    {
     int leaderGoalX = groupHeadUnit.posX;
     int leaderGoalY = groupHeadUnit.posY;
     // A moving leader is joined at the first waypoint of its path, stored in 8-pixel cells: bytes
     // 12 and 30 give (96, 240).
     if (groupHeadUnit.pathIndex > 0)
     {
      leaderGoalX = (groupHeadUnit.path[0] & 0xff) << 3;
      leaderGoalY = (groupHeadUnit.path[1] & 0xff) << 3;
     }
     newunit.setOrder(2, -1, leaderGoalX, leaderGoalY);
    }
   }
  }
  return newunit;
 }

 /**
  * Places an inactive building of side 1.
  */
 static Creature spawnBuilding(int type, int x, int y, int variant)
 {
  return spawnBuildingFull(false, type, x, y, 1, variant);
 }

 /**
  * Switches a building to its construction look: sprite 49, sub-state 20 and animation 1. Of its
  * flags, only 0x800 is kept.
  */
 static void startConstruction(Actor e)
 {
  Actor entity = (Creature) e;
  entity.spriteId = 49;
  entity.flags &= 0x800;
  entity.subState = 20;
  entity.setAnimation(1);
 }

 /**
  * Returns null when all 96 building slots are taken. type also indexes collisionMaps, so it must
  * be below 11. After placing, any living unit near a cell of code 12 in the footprint is told to
  * relocate.
  */
 static Creature spawnBuildingFull(boolean startActive, int type, int positionX, int positionY, int buildSide, int buildVariant)
 {
  Creature structure;
  if ((structure = (Creature) allocEntity(6)) != null)
  {
   structure.active = startActive;
   structure.type = (byte) type;
   structure.setPosition(positionX, positionY);
   structure.side = (byte) buildSide;
   structure.variant = (byte) buildVariant;
   structure.refreshStatus();
   structure.onPlaced();

   byte[] collisionMap = collisionMaps[type];
   int offsetX = getBuildingRegionInfo(type, 0);
   int offsetY = getBuildingRegionInfo(type, 1);
   int width = getBuildingRegionInfo(type, 2);
   int height = getBuildingRegionInfo(type, 3);
   // Footprint origin in 8-pixel collision cells.
   int mapStartX = (positionX + offsetX) / 8;
   int mapStartY = (positionY + offsetY) / 8;

   int colIdx = 0;

   for (int y = 0; y < height; y++)
   {
    for (int x = 0; x < width; x++)
    {
     // Move living units off the cells with code 12.
     if (collisionMap[colIdx] == 12)
     {
      int unitTileStartPixelX = mapStartX + x << 3;
      int unitTileStartPixelY = mapStartY + y << 3;

      for (int j = 0; j < 64; j++)
      {
       Unit blockingUnit;
       // A unit blocks when it is strictly within 8 pixels of the cell's edges: for a cell at x =
       // 96, that is x from 89 to 111.
       if (entityPresent[j] == 1 && (blockingUnit = (Unit) entities[j]).health > 0
         && blockingUnit.posX > unitTileStartPixelX - 8 && blockingUnit.posX < unitTileStartPixelX + 8 + 8
         && blockingUnit.posY > unitTileStartPixelY - 8 && blockingUnit.posY < unitTileStartPixelY + 8 + 8)
       {
        blockingUnit.relocate();
       }
      }
     }
     colIdx++;
    }
   }
  }
  return structure;
 }


 /**
  * Text popup with no owner and no extra effect.
  */
 static void spawnTextPopup(int x, int y, int popupLifetime, int popupText)
 {
  spawnOwnedPopup(-1, 0, x, y, popupLifetime, popupText, 33, 0);
 }

 /**
  * Queues an order task carrying the lifetime and text when one of the 8 order slots is free.
  * Unless the owner is a team 1 unit or popupMode is -1, it also starts a kind 118 popup actor.
  */
 static void spawnOwnedPopup(int popupMode, int ignoredMode, int x, int y, int popupLifetime, int popupText,
   int ignoredTarget, int popupOwnerId)
 {
  OrderTask entity;
  if ((entity = (OrderTask) allocEntity(105)) != null)
  {
   entity.configure(0, x, y, popupLifetime, popupText, null, 33, 0);
  }
  Actor effect;
  Unit owner;
  // An owner on team 1 gets no popup, so no slot is taken for one.
  if (popupOwnerId != -1 && (owner = (Unit) findEntityById(popupOwnerId)) != null && owner.team == 1)
  {
   return;
  }
  if (popupMode != -1 && (effect = allocEntity(118)) != null)
  {
   effect.initTextPopup(popupMode, x, y, popupLifetime, popupText);
  }
 }

 /**
  * Mode 0 order task at a position, with value 20.
  */
 static Actor spawnSprite(int x, int y)
 {
  return spawnEntityWithListener(0, x, y, 20, null, 0);
 }

 /**
  * Returns null when all 8 order slots are busy.
  */
 static Actor spawnEntityWithListener(int faction, int spawnX, int spawnY, int creatureType, TextBuffer listener, int id)
 {
  OrderTask action;
  if ((action = (OrderTask) allocEntity(105)) != null)
  {
   action.configure(0, spawnX, spawnY, creatureType, -1, listener, 33, id);
  }
  return action;
 }

 /**
  * Mode 1 order task with no position; announceWoundedUnits uses it with a 60-frame delay and a
  * portrait id.
  */
 static Actor spawnPickup(int faction, int delay, int creatureType, int matchType, int id)
 {
  OrderTask action;
  if ((action = (OrderTask) allocEntity(105)) != null)
  {
   action.configure(1, 0, 0, delay, creatureType, null, matchType, id);
  }
  return action;
 }

 // Slots 0-63 hold units, 64-159 buildings, 160-445 other actors and 446-453 orders.
 static void initEntitySlots()
 {
  // Each slot gets its object once; allocEntity then only renews the object's groupId and kind and
  // marks the slot live.
  entityPresent = new byte[454];
  entities = new Actor[454];

  for (int entitySlot = 0; entitySlot < 64; entitySlot++)
  {
   entities[entitySlot] = new Unit(entitySlot);
   entityPresent[entitySlot] = 0;
  }
  for (int entitySlot = 64; entitySlot < 160; entitySlot++)
  {
   entities[entitySlot] = new Creature(entitySlot);
   entityPresent[entitySlot] = 0;
  }
  for (int entitySlot = 160; entitySlot < 446; entitySlot++)
  {
   entities[entitySlot] = new Actor(entitySlot);
   entityPresent[entitySlot] = 0;
  }
  for (int entitySlot = 446; entitySlot < 454; entitySlot++)
  {
   entities[entitySlot] = new OrderTask(entitySlot);
   entityPresent[entitySlot] = 0;
  }
 }

 /**
  * Raw slot access with no presence check.
  */
 static Actor getEntity(int index)
 {
  return entities[index];
 }

 // The low 16 bits of the key are the slot, the high bits the slot's generation.
 static Actor findEntityById(int key)
 {
  if (key < 0)
  {
   return null;
  }
  int keySlot = key & 0xffff;

  // The key must match the groupId that allocEntity gave the slot when it was last taken, so a key
  // from an earlier occupant fails unless the two values agree. Key 0x30005 means slot 5 with
  // groupId 3.
  if (entityPresent[keySlot] == 1 && entities[keySlot].groupId == key >> 16)
  {
   return entities[keySlot];
  }
  return null;
 }

 /**
  * Finds the first live entity whose phase equals key, searching units for kind 5, buildings for
  * kind 6 and every slot otherwise.
  */
 static Actor findEntityByType(int entityKind, int key)
 {
  if (key == -1)
  {
   return null;
  }

  if (entityKind != -1 && (entityKind == 5 || entityKind == 6))
  {
   if (entityKind == 5)
   {
    for (int entitySlot = 0; entitySlot < 64; entitySlot++)
    {
     if (entityPresent[entitySlot] == 1 && entities[entitySlot].phase == key)
     {
      return entities[entitySlot];
     }
    }
   }
   else if (entityKind == 6)
   {
    for (int entitySlot = 64; entitySlot < 160; entitySlot++)
    {
     if (entityPresent[entitySlot] == 1 && entities[entitySlot].phase == key)
     {
      return entities[entitySlot];
     }
    }
   }
  }
  else
  {
   for (int entitySlot = 0; entitySlot < 454; entitySlot++)
   {
    if (entityPresent[entitySlot] == 1 && entities[entitySlot].phase == key)
    {
     return entities[entitySlot];
    }
   }
  }

  return null;
 }

 /**
  * Unknown or stale ids do nothing, since removeEntity ignores null.
  */
 static void removeEntityById(int id)
 {
  removeEntity(findEntityById(id));
 }

 /**
  * Release a slot for re-use.
  * @param removedActor The entity to remove.
  */
 static void removeEntity(Actor removedActor)
 {
  if (removedActor == null)
  {
   return;
  }

  // The id is read before release so that the selection target can be compared with it.
  int removedEntityId = removedActor.getId();
  short removedSlot;
  // Removing the slot held in placedUnitSlots clears it, so placeTeamUnit will not remove the slot
  // again.
  if ((removedSlot = removedActor.slotIndex) == Unit.placedUnitSlots[0] || removedSlot == Unit.placedUnitSlots[1])
  {
   Unit.placedUnitSlots[removedSlot == Unit.placedUnitSlots[0] ? 0 : 1] = -1;
  }

  if (SelectionController.targetIndex == removedEntityId)
  {
   SelectionController.targetIndex = -1;
  }

  if (removedActor.kind == 5)
  {
   Unit unit;
   // A team 1 unit leaving a group lowers that group's count in UnitAi.slotTable, but not below 0.
   if ((unit = (Unit) removedActor).assignedGroup > 0 && unit.team == 1)
   {
    byte redGroup = unit.assignedGroup;
    if (UnitAi.slotTable[redGroup][0] > 0)
    {
     UnitAi.slotTable[redGroup][0]--;
    }
   }

   if (trainedSlots[unit.team] == removedSlot)
   {
    trainedSlots[unit.team] = -1;
   }
  }

  // Clearing presence makes the slot available to the next allocEntity call.
  entityPresent[removedSlot] = 0;
  removedActor.release();
 }

 /**
  * Takes the first free slot of the range for the kind: units 0-63, buildings 64-159, kind 105
  * 446-453, kind 16 160-189, all others 190-445. Returns null when the range is full.
  */
 static Actor allocEntity(int kind)
 {
  int freeSlot = -1;

  if (kind == 5)
  {
   for (int entitySlot = 0; entitySlot < 64; entitySlot++)
   {
    if (entityPresent[entitySlot] == 0)
    {
     freeSlot = entitySlot;
     break;
    }
   }
  }
  else if (kind == 6)
  {
   for (int entitySlot = 64; entitySlot < 160; entitySlot++)
   {
    if (entityPresent[entitySlot] == 0)
    {
     freeSlot = entitySlot;
     break;
    }
   }
  }
  else if (kind == 105)
  {
   for (int entitySlot = 446; entitySlot < 454; entitySlot++)
   {
    if (entityPresent[entitySlot] == 0)
    {
     freeSlot = entitySlot;
     break;
    }
   }
  }
  else if (kind == 16)
  {
   for (int entitySlot = 160; entitySlot < 190; entitySlot++)
   {
    if (entityPresent[entitySlot] == 0)
    {
     freeSlot = entitySlot;
     break;
    }
   }
  }
  else
  {
   int firstFree = -1;

   // Prefer a free slot that last held the same kind, else take the first free one.
   for (int entitySlot = 190; entitySlot < 446; entitySlot++)
   {
    if (entityPresent[entitySlot] == 0)
    {
     if (firstFree == -1)
     {
      firstFree = entitySlot;
     }
     if (entities[entitySlot].kind == kind)
     {
      freeSlot = entitySlot;
      break;
     }
    }
   }

   if (freeSlot == -1)
   {
    freeSlot = firstFree;
   }
  }

  if (freeSlot < 0)
  {
   return null;
  }

  // The slot's groupId becomes the value that findEntityById compares against the high part of
  // ids.
  lastCreatedSlot = freeSlot;
  Actor entity = entities[freeSlot];
  entity.groupId = Actor.nextId();
  entity.setKind(kind);
  entityPresent[freeSlot] = 1;
  return entity;
 }

 /**
  * Counts one more of a type for a team in unitCounts: kind 6 at 17 + attr, kind 5 at attr (types
  * 11 to 14 also at 16), and kind 13 at 25 + attr. Team 1 building 2 lands at 29 + 19 = 48. Other
  * kinds are ignored.
  */
 public static void incrementStat(int type, int attr, int team)
 {
  if (type == 6)
  {
   unitCounts[team * 29 + (attr + 17)]++;
   return;
  }

  if (type == 5)
  {
   if (attr >= 11 && attr <= 14)
   {
    unitCounts[team * 29 + 16]++;
   }
   unitCounts[team * 29 + attr]++;
   return;
  }
  if (type == 13)
  {
   unitCounts[team * 29 + (attr + 25)]++;
  }
 }


 /**
  * Counts one less, with the same index layout as incrementStat.
  */
 public static void decrementStat(int type, int attr, int team)
 {
  if (type == 6)
  {
   unitCounts[team * 29 + (attr + 17)]--;
   return;
  }
  if (type == 5)
  {
   if (attr >= 11 && attr <= 14)
   {
    unitCounts[team * 29 + 16]--;
   }
   unitCounts[team * 29 + attr]--;
   return;
  }
  if (type == 13)
  {
   unitCounts[team * 29 + (attr + 25)]--;
  }
 }

 /**
  * Reads the same counters; for units, the shared counter 16 is reached only with attr 16. Other
  * kinds return -1.
  */
 public static int getStat(int type, int attr, int team)
 {
  if (type == 6)
  {
   return unitCounts[team * 29 + (attr + 17)];
  }
  if (type == 5)
  {
   return unitCounts[team * 29 + attr];
  }
  if (type == 13)
  {
   return unitCounts[team * 29 + (attr + 25)];
  }
  return -1;
 }

 /**
  * Append a 5 byte map sprite record and link it into the list of its 64x64 cell.
  *
  * @return the position of the new list node.
  */
 static int queueCommand(int x, int y, int sheetOrSlotHigh, int frameOrSlotLow, int flags, int mode)
 {
  // The fields byte keeps flag bits 0 to 2 and 6 to 7 and puts the layer in bits 3 to 5; 0x80
  // marks an entity record and 0x40 an overlay record.
  int fields = flags & 0xc7 | (mode & 7) << 3;

  int base = cmdBufferLen;
  mapCmdBuffer[base] = (byte) fields;
  // Only the offset within the 64-pixel cell is stored; the cell comes from the list the record
  // hangs in. x = 200, y = 70 stores 8 and 6 and, with 10 cells per row, joins list 1 × 10 + 3 =
  // 13 at head index 26.
  mapCmdBuffer[base + 1] = (byte) (x & 0x3f);
  mapCmdBuffer[base + 2] = (byte) (y & 0x3f);
  mapCmdBuffer[base + 3] = (byte) sheetOrSlotHigh;
  mapCmdBuffer[base + 4] = (byte) frameOrSlotLow;
  cmdBufferLen += 5;

  int link = (y >> 6) * MapView.blocksWide + (x >> 6) << 1;

  // The new node ends the list and points at the record.
  spatialHeads[cmdWritePos] = -1;
  spatialHeads[cmdWritePos + 1] = (short) base;

  short head = spatialHeads[link];
  short next = spatialHeads[link + 1];

  // In an empty list the new node is also the head; otherwise the old tail links to it. Either way
  // it becomes the tail, so records keep file order within a cell.
  if (head == -1)
  {
   spatialHeads[link] = (short) cmdWritePos;
  }

  if (next != -1)
  {
   spatialHeads[next] = (short) cmdWritePos;
  }

  spatialHeads[link + 1] = (short) cmdWritePos;

  return (cmdWritePos += 2) - 2;
 }

 /**
  * Set up the range of 64x64 cells around the view that are searched for map sprites.
  *
  * @param x - the top left X of the view.
  * @param y - the top left Y of the view.
  * @param w - the width of the view.
  * @param h - the height of the view.
  */
 static void setDirtyRegion(int x, int y, int w, int h)
 {
  // x = 100 and w = 240 give cells 30 >> 6 = 0 to 433 >> 6 = 6 before clamping.
  dirtyMinX = x - 70 >> 6;
  dirtyMinY = y - 53 >> 6;
  dirtyMaxX = x + w + 93 >> 6;
  dirtyMaxY = y + h + 100 >> 6;

  if (dirtyMinX < 0)
  {
   dirtyMinX = 0;
  }
  if (dirtyMinY < 0)
  {
   dirtyMinY = 0;
  }
  if (dirtyMaxX >= MapView.blocksWide)
  {
   dirtyMaxX = MapView.blocksWide - 1;
  }
  if (dirtyMaxY >= MapView.blocksHigh)
  {
   dirtyMaxY = MapView.blocksHigh - 1;
  }
 }

 /**
  * Collect the map sprite records of the cells in the dirty region into the first sort list.
  *
  * @param overlayPass - true collects only records with flag 0x40, false only the others.
  */
 private static void collectVisibleRecords(boolean overlayPass)
 {
  for (int y = dirtyMinY; y <= dirtyMaxY; y++)
  {
   for (int x = dirtyMinX; x <= dirtyMaxX; x++)
   {
    int cellHeadPos = y * MapView.blocksWide + x << 1;

    short head = spatialHeads[cellHeadPos];

    // Walks one cell's list from its head.
    while (head != -1)
    {
     short cmdOffset = spatialHeads[head + 1];
     byte flagsByte = mapCmdBuffer[cmdOffset];
     int kind = flagsByte >> 3 & 7;

     int encoded;

     // Overlay keys order by layer, then by offset in the buffer, which is file order.
     if (overlayPass && (flagsByte & 0x40) != 0)
     {
      encoded = (kind & 7) << 16 | cmdOffset;
     }
     else
     {
      if (overlayPass || (flagsByte & 0x40) != 0)
      {
       head = spatialHeads[head];
       continue;
      }
      // Map records get the same key layout as entity depth keys, built from the cell origin plus
      // the stored offset, so both sort lists merge in one order.
      int recordPixelX = (x << 6) + mapCmdBuffer[cmdOffset + 1];
      encoded = (kind & 7) << 24 | ((y << 6) + mapCmdBuffer[cmdOffset + 2] & 0xfff) << 12 | recordPixelX & 0xfff;
     }

     // The value keeps cell row, cell column (8 bits each) and record offset for drawSpriteRecord.
     int packed = (y & 0xff) << 24 | (x & 0xff) << 16 | cmdOffset & 0xffff;

     sortKeysA[sortCountA] = encoded;
     sortValuesA[sortCountA] = packed;
     sortCountA++;
     head = spatialHeads[head];
    }
   }
  }
 }

 /**
  * Draw one map sprite record, or the entity it refers to.
  *
  * @param gfx     the painter for entities.
  * @param packed  cell row, cell column and record offset.
  * @param belowHud whether to shift the sprite below the HUD.
  */
 private static void drawSpriteRecord(GfxPainter gfx, int packed, boolean belowHud)
 {
  int coordsIndex = packed & 0xffff;
  byte flagsByte = mapCmdBuffer[coordsIndex];
  byte sheetOrSlotHigh = mapCmdBuffer[coordsIndex + 3];
  int frameOrSlotLow = mapCmdBuffer[coordsIndex + 4] & 0xff;

  // Static record: the screen position is cell origin plus stored offset minus the camera, and the
  // low three flag bits go to drawFrame.
  if ((flagsByte & 0x80) == 0)
  {
   int cellPixelY = packed >>> 24 << 6;
   int xPos = (mapCmdBuffer[coordsIndex + 1] & 0xff) + ((packed >> 16 & 0xff) << 6) - CameraController.camX;
   int yPos = (mapCmdBuffer[coordsIndex + 2] & 0xff) + cellPixelY - CameraController.camY;

   if (belowHud)
   {
    yPos += GameScreen.hudHeight;
   }

   SpriteTable.entries[sheetOrSlotHigh].drawFrame(frameOrSlotLow, xPos, yPos, flagsByte & 7);
   return;
  }

  // Entity records keep the entity's slot in the two sprite bytes.
  entities[(sheetOrSlotHigh & 0xff) << 8 | frameOrSlotLow & 0xff].render(gfx);
 }

 /**
  * Loads the fog data and the rule tables. An IOException stops loading and leaves the later
  * tables as they were. Sizes in shorts: structures 176 (8 rows of 22), units 578 (17 of 34),
  * powers 187 (17 of 11), levels 252 (12 of 21) and abilities 176 (22 of 8).
  */
 static void loadRuleTables()
 {
  try
  {
   fogCornerTable = DataReader.loadData(21);
   System.gc();
   fogImage = DataReader.loadImage(22);
   System.gc();

   DataReader reader14 = new DataReader(14);
   structureTable = null;
   structureTable = Util.readShorts(reader14, 176, structureTable, 0);
   reader14.close();

   weaponTable = DataReader.loadData(15);

   DataReader reader16 = new DataReader(16);
   unitTable = null;
   unitTable = Util.readShorts(reader16, 578, unitTable, 0);
   reader16.close();

   targetFactors = DataReader.loadData(17);
   System.gc();

   DataReader reader18 = new DataReader(18);
   powerTable = null;
   powerTable = Util.readShorts(reader18, 187, powerTable, 0);
   reader18.close();

   DataReader reader19 = new DataReader(19);
   levelTable = null;
   levelTable = Util.readShorts(reader19, 252, levelTable, 0);
   reader19.close();

   DataReader reader20 = new DataReader(20);
   abilityTable = null;
   abilityTable = Util.readShorts(reader20, 176, abilityTable, 0);
   reader20.close();

   DataReader.releaseBuffers();
   System.gc();
   return;
  }
  catch (IOException e)
  {
   return;
  }
 }

 /**
  * Weapon table: 8 signed bytes per row.
  */
 public static int getWeaponValue(int tableRow, int tableColumn)
 {
  return weaponTable[(tableRow << 3) + tableColumn];
 }

 public static int getStructureValue(int tableRow, int tableColumn)
 {
  // Row widths: the structure table has 22 shorts per row, the unit table 34, the power table 11.
  return structureTable[tableRow * 22 + tableColumn];
 }

 public static int getUnitValue(int tableRow, int tableColumn)
 {
  return unitTable[tableRow * 34 + tableColumn];
 }

 public static int getPowerValue(int tableRow, int tableColumn)
 {
  return powerTable[tableRow * 11 + tableColumn];
 }

 public static int getAbilityValue(int tableRow, int tableColumn)
 {
  // Reads abilityTable with 8 shorts per row.
  return abilityTable[(tableRow << 3) + tableColumn];
 }

 public static int levelInfo(int tableRow, int tableColumn)
 {
  // Reads levelTable, 21 shorts per level. Columns 0-1 are the player's and the enemy's
  // factions, 2-9 the starting reserves and counts, 10-11 the start actions, 15-17 the packed
  // ids, 18 the font and 20 the closing dialog.
  return levelTable[tableRow * 21 + tableColumn];
 }

 /**
  * Reads the 11 building collision maps from resources 361 to 371. Each map starts with an x
  * offset and a y offset as shorts and column and row counts as bytes. A region that fails to load
  * is skipped, and the others still load.
  */
 static void loadBuildingRegions()
 {
  for (int regionIndex = 0; regionIndex < 11; regionIndex++)
  {
   int region = regionIndex;
   int sheetId = regionIndex + 361;
   try
   {
    DataReader reader;
    short sheetOffsetX = (reader = new DataReader(sheetId)).readShort();
    short sheetOffsetY = reader.readShort();
    int sheetCols = reader.read() & 0xff;
    int sheetRows = reader.read() & 0xff;
    int sheetCells = sheetCols * sheetRows;

    int infoBase = region << 2;
    buildingRegionInfo[infoBase] = sheetOffsetX;
    buildingRegionInfo[infoBase + 1] = sheetOffsetY;
    buildingRegionInfo[infoBase + 2] = (short) sheetCols;
    buildingRegionInfo[infoBase + 3] = (short) sheetRows;

    // Example: a row of 3 columns reads two bytes, and the high nibble of the second is dropped.
    byte[] regionCells = collisionMaps[region] = new byte[sheetCells];

    // Two 4 bit cells per byte, low nibble first; each row starts on a new byte.
    int cellRowStart = 0;
    int nibbleByte = 0;
    for (int rowIndex = 0; rowIndex < sheetRows; rowIndex++)
    {
     boolean needByte = true;
     for (int col = 0; col < sheetCols; col++)
     {
      if (needByte)
      {
       nibbleByte = reader.read();
      }
      needByte = !needByte;
      regionCells[cellRowStart + col] = (byte) (nibbleByte & 0xf);
      nibbleByte >>= 4;
     }
     cellRowStart += sheetCols;
    }
    reader.close();
    System.gc();
   }
   catch (Exception e)
   {
    new StringBuffer().append("Exception on LoadBuildingCollisionMap(").append(region).append("):").toString();
   }
  }
  DataReader.releaseBuffers();
  System.gc();
 }

 /**
  * Offsets 0 to 3: x offset, y offset, columns, rows.
  */
 static int getBuildingRegionInfo(int region, int offset)
 {
  return buildingRegionInfo[(region << 2) + offset];
 }

 static byte[] getCollisionMap(int region)
 {
  return collisionMaps[region];
 }

 /**
  * Writes a region's non-zero collision codes into MapView cells, with the region's top left at
  * the 8-pixel cell holding (cx + x offset, cy + y offset); zero cells leave the map as it is.
  */
 static void drawCollisionTile(int cx, int cy, int region)
 {
  int regionOffX = getBuildingRegionInfo(region, 0);
  int regionOffY = getBuildingRegionInfo(region, 1);
  int regionCols = getBuildingRegionInfo(region, 2);
  int regionRows = getBuildingRegionInfo(region, 3);

  byte[] regionCells = collisionMaps[region];

  int firstCellX = (cx + regionOffX) / 8;
  int firstCellY = (cy + regionOffY) / 8;
  int collisionCursor = 0;

  for (int regionRow = 0; regionRow < regionRows; regionRow++)
  {
   int regionCol = 0;
   while (regionCol < regionCols)
   {
    if (regionCells[collisionCursor] != 0)
    {
     MapView.setCell(firstCellX + regionCol, firstCellY + regionRow, regionCells[collisionCursor]);
    }
    regionCol++;
    collisionCursor++;
   }
  }
 }

 /**
  * Sets back to 0 the same cells that drawCollisionTile writes for this region and position.
  */
 static void drawBuildingCollision(int cx, int cy, int region, int ignoredArg)
 {
  int regionOffX = getBuildingRegionInfo(region, 0);
  int regionOffY = getBuildingRegionInfo(region, 1);
  int regionCols = getBuildingRegionInfo(region, 2);
  int regionRows = getBuildingRegionInfo(region, 3);

  byte[] regionCells = collisionMaps[region];

  int firstCellX = (cx + regionOffX) / 8;
  int firstCellY = (cy + regionOffY) / 8;
  int collisionCursor = 0;

  for (int regionRow = 0; regionRow < regionRows; regionRow++)
  {
   int regionCol = 0;
   while (regionCol < regionCols)
   {
    if (regionCells[collisionCursor] != 0)
    {
     MapView.setCell(firstCellX + regionCol, firstCellY + regionRow, 0);
    }
    regionCol++;
    collisionCursor++;
   }
  }
 }

 /**
  * Sets flag 8 on the 32-pixel tiles within a disc around the point, measured in whole tiles. A
  * radius under 32 marks nothing; radius 70 gives a tile radius of 2 and marks the 13 tiles within
  * distance 2 of the centre tile.
  */
 static void markCircleBlocked(int x, int y, int radius)
 {
  int pointCol = x / 32;
  int centreRow = y / 32;
  int tileRadius = radius / 32;
  int centreCol = pointCol;
  int firstCol = pointCol - tileRadius;
  int firstRow = centreRow - tileRadius;
  int lastCol = centreCol + tileRadius;
  int lastRow = centreRow + tileRadius;
  if (tileRadius > 0)
  {
   if (firstCol < 0)
   {
    firstCol = 0;
   }
   if (firstRow < 0)
   {
    firstRow = 0;
   }
   if (lastCol >= MapView.widthTiles)
   {
    lastCol = MapView.widthTiles - 1;
   }
   if (lastRow >= MapView.heightTiles)
   {
    lastRow = MapView.heightTiles - 1;
   }
   for (int blockRow = firstRow; blockRow <= lastRow; blockRow++)
   {
    int tileCursor = (blockRow * MapView.widthTiles + firstCol << 1) + 1;
    for (int blockCol = firstCol; blockCol <= lastCol; blockCol++)
    {
     if ((blockCol - centreCol) * (blockCol - centreCol) + (blockRow - centreRow) * (blockRow - centreRow) <= tileRadius * tileRadius)
     {
      MapView.tileData[tileCursor] |= 8;
     }
     tileCursor += 2;
    }
   }
  }
 }

 /**
  * Sets flag 8 on an inclusive range of tiles, clamped to the map.
  */
 static void markRectBlocked(int firstCol, int firstRow, int lastCol, int lastRow)
 {
  if (firstCol < 0)
  {
   firstCol = 0;
  }
  if (firstRow < 0)
  {
   firstRow = 0;
  }
  if (lastCol >= MapView.widthTiles)
  {
   lastCol = MapView.widthTiles - 1;
  }
  if (lastRow >= MapView.heightTiles)
  {
   lastRow = MapView.heightTiles - 1;
  }
  for (int blockRow = firstRow; blockRow <= lastRow; blockRow++)
  {
   int tileCursor = (blockRow * MapView.widthTiles + firstCol << 1) + 1;
   for (int blockCol = firstCol; blockCol <= lastCol; blockCol++)
   {
    MapView.tileData[tileCursor] |= 8;
    tileCursor += 2;
   }
  }
 }

 static void markPixelRectBlocked(int x0, int y0, int x1, int y1)
 {
  markRectBlocked(x0 / 32, y0 / 32, x1 / 32, y1 / 32);
 }

 /**
  * Reports flag 8 of the 32-pixel tile under a pixel; points off the map report false.
  */
 static boolean isBlocked(int x, int y)
 {
  if (x >= 0 && y >= 0 && x < MapView.pixelWidth && y < MapView.pixelHeight)
  {
   if ((MapView.tileData[(y / 32 * MapView.widthTiles + x / 32 << 1) + 1] & 8) == 0)
   {
    return false;
   }
   return true;
  }
  return false;
 }

 // Percentage of the rectangle's area that lies on blocked tiles.
 static int computeCoverage(int[] rect)
 {
  // rect holds left, top, right and bottom. The area is cut at 32-pixel tile lines, and each piece
  // counts as blocked when the tile under its centre is. An empty rectangle reports 100; for [0,
  // 0, 32, 32] the single 32 by 32 piece gives 100 or 0.
  int coverLeft = rect[0];
  int coverTop = rect[1];
  int coverWidth = rect[2] - rect[0];
  int coverHeight = rect[3] - rect[1];
  int totalArea = 0;
  int blockedArea = 0;
  int firstCol = coverLeft / 32;
  int firstRow = coverTop / 32;
  int pieceLeft = coverLeft;
  int pieceTop = coverTop;
  int pieceRight = firstCol + 1 << 5;
  int pieceBottom = firstRow + 1 << 5;
  if (pieceRight > coverLeft + coverWidth)
  {
   pieceRight = coverLeft + coverWidth;
  }
  if (pieceBottom > coverTop + coverHeight)
  {
   pieceBottom = coverTop + coverHeight;
  }
  while (pieceTop < coverTop + coverHeight)
  {
   totalArea += (pieceRight - pieceLeft) * (pieceBottom - pieceTop);
   if (isBlocked((pieceLeft + pieceRight) / 2, (pieceTop + pieceBottom) / 2))
   {
    blockedArea += (pieceRight - pieceLeft) * (pieceBottom - pieceTop);
   }
   if ((pieceLeft = pieceRight + 1) >= coverLeft + coverWidth)
   {
    pieceLeft = coverLeft;
    if ((pieceRight = firstCol + 1 << 5) > coverLeft + coverWidth)
    {
     pieceRight = coverLeft + coverWidth;
    }
    pieceTop = pieceBottom + 1;
    pieceBottom += 32;
    if (pieceBottom > coverTop + coverHeight)
    {
     pieceBottom = coverTop + coverHeight;
    }
    continue;
   }
   pieceRight += 32;
   if (pieceRight > coverLeft + coverWidth)
   {
    pieceRight = coverLeft + coverWidth;
   }
  }
  if (totalArea == 0)
  {
   return 100;
  }
  return blockedArea * 100 / totalArea;
 }

 /**
  * Has every deployed unit, other than types 11 to 14, paint its territory again.
  */
 static void updateBlockedUnits()
 {
  for (int i = 0; i < 64; i++)
  {
   if (entityPresent[i] == 1
     && ((Unit) entities[i]).unitType != 11 && ((Unit) entities[i]).unitType != 12
     && ((Unit) entities[i]).unitType != 13 && ((Unit) entities[i]).unitType != 14
     && ((Unit) entities[i]).deployed)
   {
    ((Unit) entities[i]).paintTerritory(true);
   }
  }
 }

 /**
  * End the running level and move on to the next screen.
  *
  * @param endReason 0 when the level was won, 1 saves the settings when no transition is running.
  */
 static void startLevelFlow(int endReason)
 {
  levelCompleted = false;
  reloadRequested = false;
  loadState = 0;
  loadingFlag = false;

  // wasPaused here records whether the level was won.
  GameScreen.wasPaused = endReason == 0;
  GameScreen.isPaused = true;

  if (MissionHud.transitionType == 6)
  {
   MissionHud.setPhase(1, true);
  }
  else if (endReason == 1)
  {
   GameScreen.saveSettings();
  }

  if (GameScreen.wasPaused)
  {
   GameState.hasSaveData = false;
   // Progress advances only when the won level is the next one not yet beaten. This is tracked by
   // firstCampaignProgress for levels below 5 and by secondCampaignProgress from level 6 on.
   if (currentLevel < 11)
   {
    switch (currentLevel)
    {
    case 0:
     // Winning level 0 for the first time also sets bits 0x21 of the first unlock value, the one
     // loadLevel packs into the low bits of playerColorCode.
     if (GameScreen.firstCampaignProgress == currentLevel)
     {
      GameScreen.gdiTreeUnlocked |= 0x21;
      GameScreen.selectedCampaign = ++GameScreen.firstCampaignProgress;
      levelCompleted = true;
     }
     break;
    case 1:
     if (GameScreen.firstCampaignProgress == currentLevel)
     {
      GameScreen.firstCampaignProgress++;
      // Winning level 1 opens the second chain at level 6.
      GameScreen.secondCampaignProgress = 6;
      GameScreen.selectedCampaign = GameScreen.firstCampaignProgress;
      levelCompleted = true;
     }
     break;
    default:
     // Example: with firstCampaignProgress at 3, winning level 3 moves it and selectedCampaign to
     // 4 and sets levelCompleted; winning level 2 again changes nothing.
     if (GameScreen.firstCampaignProgress == currentLevel && currentLevel < 5)
     {
      GameScreen.selectedCampaign = ++GameScreen.firstCampaignProgress;
      levelCompleted = true;
      break;
     }
     if (GameScreen.secondCampaignProgress == currentLevel)
     {
      GameScreen.selectedCampaign = ++GameScreen.secondCampaignProgress;
      levelCompleted = true;
     }
     break;
    }
    GameScreen.saveSettings();
   }
   else
   {
    GameScreen.saveSettings();
   }
  }
  // A won level then shows the dialog from level column 20 when that is above 0, else goes to
  // GameState 24 when progress advanced or 6 when not. A level that was not won leaves the state
  // and goes to 26.
  GameScreen.setState(7);
  if (GameScreen.wasPaused)
  {
   if (levelInfo(currentLevel, 20) > 0)
   {
    DialogScreen.start(levelInfo(currentLevel, 20), false, false);
    return;
   }
   if (levelCompleted)
   {
    GameState.setState(24);
    GameScreen.gameState = 4;
    return;
   }
   GameState.setState(6);
   GameScreen.gameState = 4;
   return;
  }
  GameState.leaveState();
  GameState.setState(26);
 }

 // Average position of the team's living units in the group, or of the selected units when the group is -1.
 static void computeUnitCenter(int key, int team)
 {
  pointerX = -1;
  pointerY = -1;

  int count = 0;
  int meanX = 0;
  int meanY = 0;
  for (int i = 0; i < 64; i++)
  {
   Unit entity;
   if (entityPresent[i] == 1 && (entity = (Unit) entities[i]).team == team && entity.health > 0
     && (key == -1 && entity.selected || key != -1 && entity.assignedGroup == key))
   {
    count++;
    meanX += entity.posX;
    meanY += entity.posY;
   }
  }
  // Integer mean: units at x 100 and 131 give 115.
  if (count > 0)
  {
   pointerX = meanX / count;
   pointerY = meanY / count;
  }
 }

 static void updateStatBar(int team, int powerId)
 {
  if (team == 0)
  {
   if (MissionHud.cooldownValues[powerId] <= 10 && MissionHud.cooldownValues[powerId] >= 0)
   {
    // Power table column 0 is scaled by 24 ticks. A team 0 bar restarts only when it is between 0 and
    // 10.
    MissionHud.cooldownValues[powerId] = 24 * getPowerValue(powerId, 0);
    return;
   }
  }
  else if (team == 1)
  {
   // Team 1 bars restart whatever their value; other teams have no bar here.
   UnitAi.cooldowns[powerId] = 24 * getPowerValue(powerId, 0);
  }
 }

 /**
  * Each power handler below restarts its own bar, numbered by its power table row: blast 2, drop
  * 3, pulse 14, bombardment 0, meteor 10.
  */
 static void callBlast(int team, int posX, int posY)
 {
  allocEntity(119).initBlast(posX, posY);
  updateStatBar(team, 2);
 }

 static void callDrop(int team, int posX, int posY)
 {
  allocEntity(120).initDrop(posX, posY);
  updateStatBar(team, 3);
 }

 /**
  * Fires from the first of the team's kind 13 actors whose first data value is 0 or 3 and that
  * lies within power row 14 column 8 of the cursor; the cooldown restarts only when one is found.
  */
 static void callPulse(int team)
 {
  for (int n = 160; n < 454; n++)
  {
   if (entityPresent[n] == 1
     && entities[n].kind == 13
     && entities[n].slots[1] == team
     && (entities[n].slots[0] == 0 || entities[n].slots[0] == 3)
     && Util.approxDistance(SelectionController.cursorX - entities[n].posX,
       SelectionController.cursorY - entities[n].posY) <= getPowerValue(14, 8))
   {
    allocEntity(126).initPulse(team, entities[n].posX, entities[n].posY);
    updateStatBar(team, 14);
    return;
   }
  }
 }

 /**
  * Leaves a wreck on the ground: frame of sprite 2 is stamped into the map at (x, y), the same way
  * a dead unit leaves its debris.
  */
 static void stampWreck(int x, int y, int frame)
 {
  queueCommand(x, y, 2, frame, 0, 1);
  SpriteTable.entries[2].computeBounds(frame, x, y, 0);
  MapView.setClip(Sprite.bounds);
 }

 /**
  * Clears the two frame stamps of the combat music switch, as at level start, so the music that
  * restarts after the pause menu does not count from before the pause.
  */
 static void resetTimer()
 {
  GameScreen.combatStartFrame = 0;
  GameScreen.lastCombatFrame = 0;
 }

 /**
  * Clears HUD cooldowns 8 to 15 except 12, then restarts bar 12 for team 0.
  */
 static void resetPowerCooldowns(int team)
 {
  for (int i = 8; i < 16; i++)
  {
   if (i != 12)
   {
    MissionHud.cooldownValues[i] = 0;
    new StringBuffer().append("i : ").append(i).toString();
   }
  }
  updateStatBar(0, 12);
 }

 static void callBombardment(int team, int posX, int posY)
 {
  allocEntity(111).initBombardment(team, posX, posY);
  updateStatBar(team, 0);
 }

 static void callMeteor(int team, int x, int y)
 {
  allocEntity(106).initMeteor(x, y);
  updateStatBar(team, 10);
 }

 /**
  * Gives every unit of the side, except type 4, that is within range a shield of the absorb value
  * and a kind 123 impact effect at its position, then restarts bar 7.
  */
 static void applyRangeEffect(int side, int x, int y)
 {
  int shieldRange = getPowerValue(7, 4);
  int shieldTimer = getPowerValue(7, 5);
  int shieldAbsorb = getPowerValue(7, 6);
  new StringBuffer().append("range = ").append(shieldRange).append(" timer = ").append(shieldTimer).append(" absorbtion = ")
    .append(shieldAbsorb).toString();
  for (int i = 0; i < 64; i++)
  {
   if (entityPresent[i] == 1 && ((Unit) entities[i]).unitType != 4 && ((Unit) entities[i]).team == side)
   {
    // Manhattan distance, compared with column 4 of power table row 7.
    int unitDistance = Math.abs(entities[i].posX - x) + Math.abs(entities[i].posY - y);
    new StringBuffer().append(" distance = ").append(unitDistance).toString();
    if (unitDistance < shieldRange)
    {
     ((Unit) entities[i]).shieldHealth = (short) shieldAbsorb;
     ((Unit) entities[i]).shieldMax = (short) shieldAbsorb;
     ((Unit) entities[i]).shieldEffect = allocEntity(123);
     ((Unit) entities[i]).shieldEffect.initImpact(entities[i].posX, entities[i].posY);
    }
   }
  }
  updateStatBar(side, 7);
 }

 /**
  * Three mines: one at the point and two 20 pixels down-left and down-right of it.
  */
 static void layMines(int team, int x, int y)
 {
  allocEntity(122).initMine(team, x, y);
  allocEntity(122).initMine(team, x - 20, y + 20);
  allocEntity(122).initMine(team, x + 20, y + 20);
  updateStatBar(team, 5);
 }

 /**
  * Sets flag 8 on every tile, raises UI flag 0x10 and restarts bar 4 for team 0.
  */
 static void fillBlockedTiles(int team)
 {
  for (int y = 0; y < MapView.heightTiles; y++)
  {
   for (int x = 0; x < MapView.widthTiles; x++)
   {
    MapView.tileData[(y * MapView.widthTiles + x << 1) + 1] |= 8;
   }
  }
  uiFlags |= 0x10;
  MissionHud.setPhase(1, true);
  updateStatBar(0, 4);
 }

 /**
  * Acts only in HUD sub-mode 3 and on a cell code of at most 4. With the cursor shown, team 0
  * needs a tile with flag 8, and teams 2 and 3 are refused; team 1 passes. Each team keeps one
  * placed unit: the old one is removed and counted off before a type 6 unit with bonus level 2 is
  * spawned in group 5.
  */
 static void placeTeamUnit(int team, int posX, int posY)
 {
  if (MissionHud.subMode == 3)
  {
   if (GameScreen.cursorVisible && (!isBlocked(posX, posY) || team != 0) && team != 1)
   {
    return;
   }
   if (MapView.cellAtPixel(posX, posY) > 4)
   {
    return;
   }
   if (Unit.placedUnitSlots[team] != -1)
   {
    int slot = Unit.placedUnitSlots[team];
    Actor unit = entities[slot];
    if (team == 0)
    {
     playerUnitCount--;
    }
    else
    {
     enemyCount--;
    }
    removeEntity(unit);
   }
   spawnUnit(6, posX, posY, team, 0, (byte) 5).bonusLevel = 2;
   // removeEntity clears this entry when the unit is removed later.
   Unit.placedUnitSlots[team] = lastCreatedSlot;
   updateStatBar(team, 9);
  }
 }

 /**
  * Apply damage to every entity closer than span to the point, except kind 13 actors
  * whose first data value is 1.
  */
 static void damageNearby(int posX, int posY, int span, int hitDamage, int hitDamageType, int hitSource)
 {
  for (int n = 0; n < 454; n++)
  {
   Actor entity;
   // Manhattan distance: with span 50, an entity 30 right and 25 down (distance 55) is missed.
   if (entityPresent[n] == 1 && (entities[n].kind != 13 || entities[n].slots[0] != 1)
     && Math.abs((entity = entities[n]).posX - posX) + Math.abs(entity.posY - posY) < span)
   {
    entity.applyDamage(hitDamage, hitDamageType, hitSource);
   }
  }
 }

 /**
  * Step the reload: fade out, run the world without drawing, then fade back in.
  */
 public static void advanceLoadState()
 {
  switch (loadState)
  {
  // State 1 fades out until the fade is full.
  case 1:
   Util.stepFade();
   if (Util.fadeLevel >= Util.fadeMax)
   {
    loadState = 2;
    return;
   }
   break;
  // In state 2 the world runs frame after frame inside this one call, with no drawing, music or
  // announcements. It stops when something in the update changes loadState, which refreshes the
  // view and starts a fade in, or when the game state becomes 4 or 7. An exception drops only that
  // frame.
  case 2:
   while (loadState == 2)
   {
    try
    {
     long nowMillis = MainCanvas.getTimeMillis();
     for (int tickSlot = 0; tickSlot < 8; tickSlot++)
     {
      lastTickDelta[tickSlot] += nowMillis - lastTickTimestamp;
     }
     lastTickTimestamp = nowMillis;

     MissionHud.updateState();
     TutorialManager.updateTasks();
     EntityTable.tickLinkCooldowns();
     UnitAi.updateCycle();
     CameraController.update();
     if (checkSyncCounter == 0)
     {
      updateAllEntities();
      decayGhostTimers();
      frameCount++;
     }
     EntityTable.tickObjects();
     ActionQueue.updateQueue();
     if (GameScreen.gameState != 4 && GameScreen.gameState != 7)
     {
      if (loadState != 2)
      {
       MapView.updateView();
       MapView.redrawClip();
       Util.setFade(false, 20, true);
      }
      PathFinder.stepPathSearch();
      Util.updateParticles();
      continue;
     }
     return;
    }
    catch (Exception e)
    {
    }
   }
   break;
  // State 3 fades back in; at 0, normal frames resume.
  case 3:
   Util.stepFade();
   if (Util.fadeLevel <= 0)
   {
    loadState = 0;
   }
   break;
  default:
   break;
  }
 }

 /**
  * Start a fade that leads into a reload, if one was requested.
  */
 public static void requestReload()
 {
  // Acts only when a reload was requested and none is running; updateFrame then hands each
  // following frame to advanceLoadState.
  if (reloadRequested && loadState == 0)
  {
   Util.setFade(true, 20, true);
   loadState = 1;
   loadingFlag = true;
  }
 }

 /**
  * Counts down each team's timer set by updateStatUpgrade.
  */
 private static void updateMarkTimers()
 {
  for (int i = 0; i < 4; i++)
  {
   if (markOfKaneTimers[i] > 0)
   {
    markOfKaneTimers[i]--;
    new StringBuffer().append(" _mark_of_kane_active for ").append(i).append(" ").append(markOfKaneTimers[i])
      .toString();
   }
  }
 }

 /**
  * Raises the player tier by one, up to maxTier (2 after loadLevel); reaching tier 1 attaches a
  * rider to team 0's factory.
  */
 public static void upgradeTier()
 {
  if (playerTier < maxTier)
  {
   playerTier++;
   new StringBuffer().append("Upgraded player tier to ").append(playerTier + 1).toString();
   if (playerTier == 1)
   {
    factories[0].attachRider();
   }
  }
 }

 /**
  * Starts team 0's timer from power row 8 column 6 and restarts bar 8.
  */
 static void updateStatUpgrade()
 {
  markOfKaneTimers[0] = getPowerValue(8, 6);
  updateStatBar(0, 8);
 }

 /**
  * While this cooldown runs, updateFrame finishes the team's active builds at once.
  */
 static void setCooldown(int cooldownTeam)
 {
  buildingCooldowns[cooldownTeam] = getPowerValue(6, 5);
  updateStatBar(cooldownTeam, 6);
 }

 /**
  * Shakes the camera for column 6 of power row 1 times 24 frames, then damages every live unit and
  * building except kind 13; hero units also have deployTimer reset and enter state 11.
  */
 static void applyUpgradeBonus()
 {
  int shakeSeconds = getPowerValue(1, 6);
  CameraController.shake(shakeSeconds * 24);

  int blastDamage = getPowerValue(1, 5);
  int blastDamageType = getPowerValue(2, 3);
  for (int i = 0; i < 160; i++)
  {
   if (entityPresent[i] == 1 && entities[i].kind != 13)
   {
    entities[i].applyDamage(blastDamage, blastDamageType, -1);
    if (entities[i].kind == 5 && ((Unit) entities[i]).hero)
    {
     ((Unit) entities[i]).deployTimer = 0;
     ((Unit) entities[i]).setState(11);
    }
   }
  }
 }

 /**
  * Tests a ninth of the map (sectors 1 to 9, row by row) for units and kind 13 actors.
  *
  * @param sector    the ninth of the map
  * @param markerRule    0 fails on any kind 13 actor there, above 1 needs one there
  * @param requiredTeam -1 fails on any unit there, else this team needs a unit there
  * @return whether the sector passes
  */
 static boolean canPlaceAt(int sector, int markerRule, int requiredTeam)
 {
  // Example: a map 960 pixels wide puts sector 5 between x = 320 and 640. Edges are inclusive, so
  // a unit at x = 320 lies in both sectors 4 and 5. Any other sector leaves all four edges at 0.
  int sectorLeft = 0;
  int sectorTop = 0;
  int sectorRight = 0;
  int sectorBottom = 0;
  switch (sector)
  {
  case 1:
   sectorLeft = 0;
   sectorTop = 0;
   sectorRight = MapView.pixelWidth / 3;
   sectorBottom = MapView.pixelHeight / 3;
   break;
  case 2:
   sectorLeft = MapView.pixelWidth / 3;
   sectorTop = 0;
   sectorRight = (MapView.pixelWidth << 1) / 3;
   sectorBottom = MapView.pixelHeight / 3;
   break;
  case 3:
   sectorLeft = (MapView.pixelWidth << 1) / 3;
   sectorTop = 0;
   sectorRight = MapView.pixelWidth;
   sectorBottom = MapView.pixelHeight / 3;
   break;
  case 4:
   sectorLeft = 0;
   sectorTop = MapView.pixelHeight / 3;
   sectorRight = MapView.pixelWidth / 3;
   sectorBottom = (MapView.pixelHeight << 1) / 3;
   break;
  case 5:
   sectorLeft = MapView.pixelWidth / 3;
   sectorTop = MapView.pixelHeight / 3;
   sectorRight = (MapView.pixelWidth << 1) / 3;
   sectorBottom = (MapView.pixelHeight << 1) / 3;
   break;
  case 6:
   sectorLeft = (MapView.pixelWidth << 1) / 3;
   sectorTop = MapView.pixelHeight / 3;
   sectorRight = MapView.pixelWidth;
   sectorBottom = (MapView.pixelHeight << 1) / 3;
   break;
  case 7:
   sectorLeft = 0;
   sectorTop = (MapView.pixelHeight << 1) / 3;
   sectorRight = MapView.pixelWidth / 3;
   sectorBottom = MapView.pixelHeight;
   break;
  case 8:
   sectorLeft = MapView.pixelWidth / 3;
   sectorTop = (MapView.pixelHeight << 1) / 3;
   sectorRight = (MapView.pixelWidth << 1) / 3;
   sectorBottom = MapView.pixelHeight;
   break;
  case 9:
   sectorLeft = (MapView.pixelWidth << 1) / 3;
   sectorTop = (MapView.pixelHeight << 1) / 3;
   sectorRight = MapView.pixelWidth;
   sectorBottom = MapView.pixelHeight;
   break;
  default:
   break;
  }
  int count = 0;
  for (int i = 0; i < 64; i++)
  {
   // Units with flag 0x10 are ignored.
   if (entityPresent[i] == 1
     && (((Unit) entities[i]).flags & 0x10) == 0
     && ((Unit) entities[i]).posX >= sectorLeft && ((Unit) entities[i]).posX <= sectorRight
     && ((Unit) entities[i]).posY >= sectorTop && ((Unit) entities[i]).posY <= sectorBottom)
   {
    if (requiredTeam == -1)
    {
     return false;
    }
    if (((Unit) entities[i]).team == requiredTeam)
    {
     count++;
    }
   }
  }
  if (requiredTeam != -1 && count == 0)
  {
   return false;
  }
  boolean markerFound = false;
  for (int i = 160; i < 446; i++)
  {
   // Only kind 13 actors whose first data value is 0 or 3 count; markerRule 1 neither needs nor
   // forbids them.
   if (entityPresent[i] == 1 && entities[i].kind == 13 && (entities[i].slots[0] == 0 || entities[i].slots[0] == 3)
     && entities[i].posX >= sectorLeft && entities[i].posX <= sectorRight
     && entities[i].posY >= sectorTop && entities[i].posY <= sectorBottom)
   {
    if (markerRule == 0)
    {
     return false;
    }
    markerFound = true;
   }
  }
  if (markerRule > 1 && !markerFound)
  {
   return false;
  }
  return true;
 }


 /**
  * Takes the first free entry (remaining -1) and pays the cost at once. The entry starts active
  * only when it is the only one of its type; later ones wait until updateFrame activates them in
  * turn. With all 170 entries taken, nothing is queued or paid. Two type 3 entries of cost 80 give
  * progress 80, with the first active and the second waiting.
  */
 static void addQueueItem(int type, int player, int cost, int unitLevel)
 {
  for (int i = 0; i < 170; i++)
  {
   int entryBase = i << 2;
   if (queueData[player][entryBase + 1] == -1)
   {
    queueData[player][entryBase] = type;
    queueData[player][entryBase + 1] = cost;
    queueData[player][entryBase + 2] = unitLevel;
    queueCounts[player][type]++;
    if (player == 0)
    {
     queuedUnitCount++;
     // Team 0 pays from playerCredits and team 1 from enemyCredits. The cost is taken when the entry
     // is queued, and it is not checked against the reserve.
     playerCredits -= cost;
    }
    else if (player == 1)
    {
     enemyCredits -= cost;
    }
    if (queueCounts[player][type] == 1)
    {
     queueProgress[player][type] = cost;
     queueData[player][entryBase + 3] = 1;
     return;
    }
    queueData[player][entryBase + 3] = -1;
    return;
   }
  }
 }


 /**
  * The action number equals the power table row whose bar the handler restarts, e.g. 7 applies the
  * range effect and restarts bar 7. Actions 1, 4 and numbers without a case do nothing.
  */
 static void dispatchCommand(int action, int cmdX, int cmdY, int team)
 {
  switch (action)
  {
  case 0:
   callBombardment(team, cmdX, cmdY);
   return;
  case 1:
  case 4:
   return;
  case 2:
   callBlast(team, cmdX, cmdY);
   return;
  case 3:
   callDrop(team, cmdX, cmdY);
   return;
  case 5:
   layMines(team, cmdX, cmdY);
   return;
  case 6:
   setCooldown(team);
   return;
  case 7:
   applyRangeEffect(team, cmdX, cmdY);
   return;
  case 9:
   placeTeamUnit(team, cmdX, cmdY);
   return;
  case 10:
   callMeteor(team, cmdX, cmdY);
   break;
  case 11:
   trainUnit(team, cmdX, cmdY);
   return;
  case 14:
   callPulse(team);
   return;
  default:
   break;
  }
 }

 /**
  * Spawns a type 10 unit in group 6, replacing the team's previous one, and restarts bar 11; a
  * cell code above 4 under the point refuses.
  */
 static void trainUnit(int team, int trainX, int trainY)
 {
  if (MapView.cellAtPixel(trainX, trainY) > 4)
  {
   return;
  }
  // Works the same way: one trained unit per team, tracked in trainedSlots.
  if (trainedSlots[team] != -1)
  {
   if (team == 0)
   {
    playerUnitCount--;
   }
   else
   {
    enemyCount--;
   }
   int trainedSlot = trainedSlots[team];
   removeEntity(entities[trainedSlot]);
  }

  spawnUnit(10, trainX, trainY, team, 0, (byte) 6);
  trainedSlots[team] = lastCreatedSlot;
  updateStatBar(team, 11);
 }

}
