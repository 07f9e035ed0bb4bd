/*
 * Combat units: each one runs a two-layer state machine that updateUnit drives once per tick. The
 * first layer is subState, changed only through setState. It covers idle, moving, engaging, dying,
 * corpse, waiting for a path, firing, and the burrow and deploy transitions. The second layer is
 * orderType, set through setOrder, and it decides which moves and attacks to request. Stats come
 * from GameWorld.unitTable through applyStats, which reads unitType, so the type must be set
 * first, for example by readUnitState. Positions, paths and targets are kept in pixels, the map in
 * 8-pixel cells, and distances are Manhattan sums.
 */
package unnamed;

import java.io.IOException;

public final class Unit extends Actor {
	/**
	 * Rows are picked by the damageType given to takeDamage and columns by the armor class at
	 * unitTable[type * 34 + 7]. A value of 64 means full damage, because takeDamage shifts the
	 * product right by 6. For example, amount 20 with row 0 and armor class 1 gives 20 * 51 >> 6 =
	 * 15.
	 */
	public static final int[][] damageTable = {{96, 51, 64, 96, 51}, {96, 96, 64, 51, 32}, {96, 64, 96, 64, 32},
			{96, 64, 64, 64, 96}};
	/**
	 * Selects this unit's 34-entry block in unitTable. Types 11 to 14 are registered as
	 * GameWorld.factories[team] and get the burrow and territory behaviour.
	 */
	byte unitType;
	/**
	 * Team 0 is counted in playerUnitCount and team 1 in enemyCount. Several checks treat team 3
	 * like team 0, and crushing never hits team 2.
	 */
	byte team;
	/**
	 * Set by ability 1. While it is positive, updateUnit spends each tick only counting it down,
	 * unless the unit is already dying.
	 */
	public int stunTicks = 0;
	short health;
	short maxHealth;
	short moveSpeed;
	int sightRange;
	/**
	 * While chasing, a unit that gets farther than this from its home point (slots[2], slots[3])
	 * drops its target.
	 */
	int leashRange;
	/**
	 * Manhattan attack reach. While buffFlags bit 1 is set it can be swapped for an ability value,
	 * and baseRange holds the value to restore.
	 */
	public int range;
	int attackInterval;
	int damage;
	int weaponType;
	private boolean packBonus;
	boolean enraged;
	private boolean showTypeLabel = false;
	/**
	 * Veteran level from 0 to 3. gainExperience raises it only while it is at most 2, and it is
	 * also read from saved state.
	 */
	byte bonusLevel;
	/**
	 * Regeneration fires once regenTimer exceeds 24 times this value.
	 */
	byte regenDelay;
	int xpThreshold;
	int experience;
	/**
	 * Kept on the unit that placed a mark, so leaving the dying state can unmark the victim.
	 */
	private int markedUnitId = 0;
	/**
	 * Kept on the marked unit, so the marker can be released when the mark ends.
	 */
	private int markedByUnitId = 0;
	private int markTimer = 0;
	boolean poisoned;
	private int baseRange;
	/**
	 * Bit 1 arms marking (set by ability 7) and bit 2 records that a mark has been placed.
	 * attemptAttack and the mark expiry clear the whole byte.
	 */
	byte buffFlags;
	boolean xpAura;
	private boolean hasteAura;
	private boolean weaponBoosted;
	boolean empowered;
	private boolean marked;
	private boolean marking = false;
	short damagePerLevel;
	short intervalCutPerLevel;
	short regenAmount;
	short regenMinLevel;
	short riderState;
	/**
	 * Counts consecutive ticks on which damaged was still set when updateUnit ran, and resets to 0
	 * otherwise.
	 */
	int hitTicks = 0;
	byte assignedGroup;
	public boolean placed;
	public int markerId;
	boolean hero;
	boolean autoTargets;
	boolean selected;
	boolean damaged;
	boolean visible = false;
	boolean hasTurret;
	byte turretFacing;
	int turretFlags;
	int turretSprite;
	int turretAnim;
	int turretFrame;
	int turretFrameTimer;
	int turretX;
	int turretY;
	/**
	 * Copy of getBounds refreshed by refreshPixelPos. Index 1 is used as the top edge for icons,
	 * bars and the shield effect.
	 */
	int[] pixelBounds;
	byte collisionRadius;
	int targetId;
	/**
	 * Waypoints as byte pairs of map cell coordinates. The pair at pathIndex is the current one,
	 * pathIndex drops by 2 at each arrival, and index 0 holds the destination. Cell 10 maps to
	 * pixel 10 * 8 + 4 = 84.
	 */
	public byte[] path;
	/**
	 * PathFinder request handle, or -1 when no request is pending.
	 */
	int pathHandle;
	public int pathIndex;
	/**
	 * Order 5 is the dead order. setOrder returns at once while it is set, so a dying unit cannot
	 * be given new orders.
	 */
	int orderType;
	short orderX;
	short orderY;
	boolean hitAlert;
	byte hitAlertTimer;
	byte castTimer;
	/**
	 * Ticks until the next target search. A search reloads it with 2, and losing a target sets it
	 * to 6, which gives a short pause.
	 */
	short retargetTimer;
	short stepCounter;
	private short shieldTick;
	private short poisonTicks;
	short regenTimer;
	public short deployTimer;
	/**
	 * Ticks since the last shot. updateUnit caps it at twice attackInterval, and attemptAttack
	 * compares it with the scaled interval.
	 */
	short attackCooldown;
	short slowTimer;
	short idleTime;
	boolean attackOnMove;
	short auxStat;
	int queuedTarget;
	int queuedCount;
	boolean wasMoving;
	/**
	 * -1 means no shield. Otherwise it loses 1 point every 3 ticks and soaks damage in takeDamage
	 * before health does.
	 */
	public short shieldHealth;
	public short shieldMax;
	byte flyState;
	byte shieldFlag;
	byte ignoreFlag;
	int abilityRank;
	short sightBonus;
	Actor shieldEffect;
	int waypointId;
	int waypointWait;
	boolean layersDrawn = false;
	boolean crushed = false;
	public boolean showTargetLine = false;
	public boolean deployed = false;
	public boolean castRequested = false;
	public boolean visibleToPlayer;
	public short abilityId;
	public short abilityCooldown;
	public int abilityTimer;
	public int abilityCharge;
	public boolean abilityReady;
	/**
	 * Ticks left on the damage buff from boostAllies, or -1 for none. While it is above -1, shots
	 * deal damage times buffMultiplier.
	 */
	private int buffTimer = -1;
	private int buffMultiplier = -1;
	private int iconX = 0;
	private int iconY = 0;
	public boolean sweepAttack;
	int sweepRange;
	int bonusDamage;
	int comboStep;
	boolean comboLocked;
	private int moveDelay = 0;
	private int moveDelayReset;
	private int rushTimer = 0;
	private int alarmCooldown;
	boolean deployable = false;
	public Actor linkedUnit = null;
	/**
	 * For team 0, a unit whose slotIndex equals element 0 charges its ability without the upgrade
	 * bit.
	 */
	static int[] placedUnitSlots = {-1, -1};
	/**
	 * Added to body animation indices. It is 101 for types 12 and 14, so they use a separate block
	 * of animations.
	 */
	private int facingOffset = 0;
	// unit state kept only for the saved game (GameScreen.saveUnits / loadUnits)
	int armor;
	byte armorType;
	int attackTimer;
	int buildProgress;
	short rallyX;
	short rallyY;
	boolean attacking;
	boolean guarding;
	boolean retreating;
	boolean harvesting;
	byte cargo;
	int cargoAmount;
	int harvestTimer;
	int productionItem;
	int productionTimer;
	int productionCost;
	int[] productionQueue;
	byte queueLength;
	int upgradeLevel;
	byte[] upgrades;
	int killCount;
	byte stance;
	short pathLength;
	short blockedX;
	short blockedY;
	boolean stuck;
	short stuckTimer;
	int lastAttacker;
	int lastHitTime;
	byte abilityState;
	short abilityRange;
	int abilityTarget;
	boolean cloaked;
	boolean stunned;
	boolean burning;
	boolean shielded;
	short effectTimer;
	short effectStrength;
	int effectSource;
	boolean transported;
	boolean garrisoned;

	/**
	 * Starts the slot from the same defaults resetUnit restores when the slot is reused.
	 */
	public Unit(int id) {
		super(id);
		resetUnit();
	}

	/**
	 * Restores defaults and allocates fresh arrays. pixelBounds and slots hold 4 entries each:
	 * slots[0..1] is the current move point and slots[2..3] the home point. path holds 64 bytes,
	 * room for 32 waypoints. The old arrays are dropped before System.gc so they can be reclaimed
	 * before the new ones are allocated.
	 */
	public final void resetUnit() {
		phase = 0;
		unitType = -1;
		team = 0;
		direction = 0;
		hitAlert = false;
		hitAlertTimer = -1;
		health = 0;
		maxHealth = 0;
		moveSpeed = 0;
		alarmCooldown = 0;
		hasTurret = false;
		autoTargets = false;
		selected = false;
		assignedGroup = 0;
		turretSprite = -1;
		turretAnim = -1;
		turretFrame = -1;
		turretFrameTimer = -1;
		// Kind 5 marks an entity as a Unit. Other code casts to Unit only after checking for this
		// value.
		kind = 5;
		pixelBounds = null;
		slots = null;
		path = null;
		System.gc();
		pixelBounds = new int[4];
		slots = new short[4];
		attackOnMove = false;
		targetId = -1;
		orderType = 0;
		path = new byte[64];
		pathHandle = -1;
		pathIndex = -1;
		orderX = -1;
		orderY = -1;
		bonusLevel = 0;
		regenDelay = 1;
		xpThreshold = 1;
		experience = 0;
		xpAura = false;
		weaponBoosted = false;
		empowered = false;
		packBonus = false;
		enraged = false;
		hasteAura = false;
		buffFlags = 0;
		marked = false;
		marking = false;
		damagePerLevel = 0;
		intervalCutPerLevel = 0;
		regenAmount = 0;
		regenMinLevel = 0;
		regenTimer = 0;
		hero = false;
		auxStat = 0;
		attackCooldown = 0;
		abilityCharge = 0;
		abilityReady = false;
		buffTimer = -1;
		buffMultiplier = -1;
		queuedTarget = -1;
		queuedCount = 0;
		wasMoving = false;
		shieldHealth = -1;
		shieldMax = -1;
		shieldTick = 0;
		poisonTicks = 0;
		shieldFlag = 0;
		ignoreFlag = 0;
		shieldEffect = null;
		abilityRank = 0;
		flags = 0;
		waypointId = -1;
		waypointWait = 0;
		deployed = false;
		deployable = false;
		deployTimer = 0;
		placed = false;
	}

	/**
	 * Clears veteran, aura, mark, buff and ability state. Health, stats, position and orders are
	 * left unchanged.
	 */
	public final void refreshStatus() {
		bonusLevel = 0;
		experience = 0;
		xpAura = false;
		weaponBoosted = false;
		empowered = false;
		poisoned = false;
		buffFlags = 0;
		packBonus = false;
		enraged = false;
		hasteAura = false;
		buffFlags = 0;
		marked = false;
		marking = false;
		attackCooldown = 0;
		abilityCharge = 0;
		abilityReady = false;
		queuedTarget = -1;
		abilityRank = 0;
		placed = false;
	}

	/**
	 * Reads six bytes in a fixed order: type, team, direction, group, bonus level and placed flag.
	 * applyStats must run afterwards to load the stats for the type read here.
	 */
	public final void readUnitState(DataReader reader) throws IOException {
		selected = false;
		unitType = (byte) reader.read();
		team = (byte) reader.read();
		direction = (byte) reader.read();
		assignedGroup = (byte) reader.read();
		bonusLevel = (byte) reader.read();
		placed = (byte) reader.read() != 0;
		facingOffset = 0;

		// Types 11 to 14 become the team's factory and join group 4. For team 0 the type is
		// swapped by difficulty. In hard mode 12 becomes 11 and 14 becomes 13. Otherwise 11
		// becomes 12, 13 becomes 14, and facingOffset is set to 101 for the alternate animation
		// block.
		if (unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) {
			GameWorld.factories[team] = this;
			assignedGroup = 4;

			if (team == 0) {
				if (GameState.hardMode) {
					if (unitType == 12) {
						unitType = 11;
						return;
					}

					if (unitType == 14) {
						unitType = 13;
						return;
					}
				} else {
					if (unitType == 11) {
						unitType = 12;
					} else if (unitType == 13) {
						unitType = 14;
					}
					facingOffset = 101;
				}
			}
		}
	}

	/**
	 * Loads every table stat for unitType and clears transient effects, then sets sprite, turret
	 * and collision radius per type. It must run after unitType and direction are set, because
	 * turrets copy direction into turretFacing.
	 */
	public final void applyStats() {
		// Each unit type owns 34 consecutive entries in unitTable, so stat k of type t is at t
		// * 34 + k.
		int base = unitType * 34;
		maxHealth = health = GameWorld.unitTable[base];
		moveSpeed = GameWorld.unitTable[base + 1];
		sightRange = GameWorld.unitTable[base + 2];
		leashRange = GameWorld.unitTable[base + 3];
		range = GameWorld.unitTable[base + 4];
		baseRange = range;
		attackInterval = GameWorld.unitTable[base + 5];
		weaponType = GameWorld.unitTable[base + 8];
		damage = GameWorld.unitTable[base + 6];
		experience = 0;
		xpAura = false;
		weaponBoosted = false;
		empowered = false;
		poisoned = false;
		buffFlags = 0;
		packBonus = false;
		enraged = false;
		hasteAura = false;
		buffFlags = 0;
		marked = false;
		marking = false;
		xpThreshold = GameWorld.unitTable[base + 12];
		damagePerLevel = GameWorld.unitTable[base + 13];
		intervalCutPerLevel = GameWorld.unitTable[base + 14];
		regenAmount = GameWorld.unitTable[base + 15];
		regenMinLevel = GameWorld.unitTable[base + 16];
		regenDelay = (byte) GameWorld.unitTable[base + 17];
		auxStat = GameWorld.unitTable[base + 22];
		abilityRank = GameWorld.unitTable[base + 26];
		hero = GameWorld.unitTable[base + 18] == 1;
		sightBonus = GameWorld.unitTable[base + 27];
		abilityId = GameWorld.unitTable[base + 28];
		abilityCooldown = GameWorld.unitTable[base + 29];
		moveDelayReset = GameWorld.unitTable[base + 31];
		poisonTicks = 0;
		abilityTimer = 0;
		timer = 0;
		idleTime = 0;
		stepCounter = 0;
		retargetTimer = 0;
		regenTimer = 0;
		deployTimer = 0;
		slowTimer = 0;
		moveDelay = 0;
		showTypeLabel = false;
		hasTurret = false;
		autoTargets = true;
		selected = false;
		collisionRadius = 5;
		showTargetLine = false;
		linkedUnit = null;
		riderState = 0;
		// The group assigned from the saved state or the type setup is registered with the world
		// here.
		GameWorld.setEntityGroup(this, assignedGroup);
		facingOffset = 0;
		deployable = false;
		markTimer = 0;

		// Turret types draw their turret with the same sprite as the body. The turret starts
		// facing the body direction, and turret types get the larger collision radius of 8.
		switch (unitType) {
		case 0:
			autoTargets = false;
			spriteId = 14;
			break;

		case 1:
			hasTurret = true;
			spriteId = 8;
			turretSprite = 8;
			turretFacing = direction;
			collisionRadius = 8;
			break;

		case 2:
			autoTargets = false;
			spriteId = 7;
			break;

		case 3:
			hasTurret = true;
			spriteId = 17;
			turretSprite = 17;
			turretFacing = direction;
			collisionRadius = 8;
			break;

		case 4:
			spriteId = 15;
			autoTargets = false;
			collisionRadius = 8;
			break;

		case 5:
			spriteId = 22;
			autoTargets = false;
			collisionRadius = 8;
			break;

		case 6:
			spriteId = 23;
			autoTargets = true;
			collisionRadius = 8;
			break;

		case 7:
			hasTurret = true;
			spriteId = 16;
			turretSprite = 16;
			turretFacing = direction;
			autoTargets = true;
			collisionRadius = 8;
			deployable = true;
			break;

		case 8:
			autoTargets = true;
			hasTurret = true;
			spriteId = 13;
			turretSprite = 13;
			turretFacing = direction;
			collisionRadius = 8;
			break;

		case 9:
			hasTurret = true;
			spriteId = 20;
			turretSprite = 20;
			turretFacing = direction;
			autoTargets = true;
			collisionRadius = 8;
			break;

		case 10:
		case 13:
		case 14:
			if (unitType == 14) {
				facingOffset = 101;
			}
			spriteId = 46;
			autoTargets = true;
			queuedTarget = -1;
			collisionRadius = 8;
			deployed = false;
			break;

		case 11:
		case 12:
			if (unitType == 12) {
				facingOffset = 101;
			}
			spriteId = 36;
			autoTargets = true;
			queuedTarget = -1;
			collisionRadius = 8;
			deployed = false;
			break;

		case 15:
			autoTargets = false;
			spriteId = 7;
			showTypeLabel = true;
			break;

		default:
			break;
		}

		damaged = false;
		pathHandle = -1;
		pathIndex = -1;
		hitAlert = false;
		hitAlertTimer = -1;
		attackOnMove = false;
		// One more than the interval, so the first attemptAttack check (cooldown greater than
		// interval) passes at once.
		attackCooldown = (short) (attackInterval + 1);
		// The charge starts full, so an unlocked passive becomes ready on the first updateUnit
		// tick.
		abilityCharge = abilityCooldown;
		abilityReady = false;
		buffTimer = -1;
		buffMultiplier = -1;
		queuedTarget = -1;
		queuedCount = 0;
		wasMoving = false;
		comboStep = 0;
	}

	/**
	 * Registers a newly placed unit in the world counters and the overlap table, then gives it a
	 * guard order at its current position.
	 */
	public final void spawn() {
		// Forces the previous order away from 5 before setOrder runs. A recycled slot left at
		// order 5 would otherwise make setOrder return without doing anything.
		orderType = -1;
		GameWorld.incrementStat(5, unitType, team);

		if (team == 0) {
			GameWorld.playerUnitCount++;
		}

		if (team == 1) {
			GameWorld.enemyCount++;
		}

		// Order 0 falls to setOrder's default branch, which sets guard order 1 and makes the
		// current position the home point.
		setOrder(0, -1, -1, -1);
		revealSight();
		EntityTable.updateOverlap(this, posX, posY);
		shieldHealth = -1;
		shieldMax = -1;
		shieldTick = 0;
		poisonTicks = 0;
		shieldFlag = 0;
		ignoreFlag = 0;
		shieldEffect = null;

		// Team 0 is always visible. Other teams are visible only when GameWorld.computeCoverage
		// over the frame bounds reaches 40.
		if (team == 0) {
			visibleToPlayer = true;
		} else if (GameWorld.computeCoverage(getFrameBounds()) >= 40) {
			visibleToPlayer = true;
		} else {
			visibleToPlayer = false;
		}

		if (unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) {
			GameWorld.factories[team] = this;
			assignedGroup = 4;
		}

		// Placed units get a kind-121 marker entity at sprite point 3. markerId lets onRelease
		// remove it later.
		if (placed) {
			Actor marker = GameWorld.allocEntity(121);
			int[] markerPos = getSpriteFrameBounds(3, 0);
			marker.spawnAt(-1, markerPos[0], markerPos[1]);
			markerId = marker.getId();
		}
	}

	/**
	 * Called when the slot is freed. The placed marker and a live shield effect follow the unit,
	 * so they are removed with it; shieldHealth above 0 means the effect entity is still its own.
	 */
	final void onRelease() {
		if (placed) {
			GameWorld.removeEntityById(markerId);
		}

		if (shieldHealth > 0) {
			GameWorld.removeEntity(shieldEffect);
		}
	}

	/**
	 * Runs one tick. It does unit upkeep first, then the subState behaviour, then animation, then
	 * the order logic, and finally ends an expired buff. The order logic sees the state this
	 * tick's behaviour left behind.
	 */
	public final void updateUnit() {
		if (team == 0) {
			visibleToPlayer = true;
		} else if (GameWorld.computeCoverage(getFrameBounds()) >= 40) {
			visibleToPlayer = true;
		} else {
			visibleToPlayer = false;
		}

		// Flag 8 freezes the unit. Only the visibility update above still runs.
		if ((flags & 8) != 0) {
			return;
		}

		if (damaged) {
			hitTicks++;
		} else {
			hitTicks = 0;
		}

		// A stun uses up the whole tick. A unit in dying state 3 or corpse state 4 has its stun
		// cleared so the death can play out.
		if (stunTicks > 0) {
			if (subState != 3 && subState != 4) {
				stunTicks--;
				return;
			}
			stunTicks = 0;
		}

		// a marked unit does nothing else until its mark runs out
		if (marked && health > 0) {
			// markTimer was set to 150000 / maxHealth when the mark was placed, so a 300-health
			// target stays marked for 500 ticks. When it reaches 0, the marker is released and its
			// buffFlags cleared.
			markTimer--;
			if (markTimer != 0) {
				return;
			}
			marked = false;
			if (GameWorld.findEntityById(markedByUnitId) != null) {
				((Unit) GameWorld.findEntityById(markedByUnitId)).marking = false;
				((Unit) GameWorld.findEntityById(markedByUnitId)).buffFlags = 0;
			}
		}

		// The shield effect entity follows the unit 6 pixels below the top of its bounds.
		// shieldTick rolls over every 3 ticks, so a 90-point shield with no incoming damage lasts
		// 270 ticks. The effect is removed once the unit or the shield is depleted.
		if (shieldHealth >= 0) {
			shieldEffect.posX = posX;
			shieldEffect.posY = pixelBounds[1] + 6;
			shieldTick++;
			if (shieldTick % 3 == 0) {
				shieldTick = 0;
				shieldHealth--;
			}
			if (health <= 0 || shieldHealth <= 0) {
				shieldHealth = -1;
				shieldTick = 0;
				GameWorld.removeEntity(shieldEffect);
			}
		}

		// A cast requested elsewhere runs here once, with its announcement popup.
		if (castRequested) {
			useAbility(true);
			castRequested = false;
		}

		if (abilityTimer > 0) {
			abilityTimer--;
		}

		if (buffTimer > -1) {
			buffTimer--;
		}

		// Team 0 uses the player upgrade mask and every other team uses the enemy mask. Bit 0x4000
		// gives an aura from a same-team type-2 unit within 110, and bit 0x10000 gives one from a
		// type-4 unit. The popup shows only on the tick an aura turns on.
		int upgrades = team == 0 ? GameWorld.allowedMask : GameWorld.enemyUpgrades;
		boolean nearXpAura = false;
		boolean nearHasteAura = false;

		for (int i = 0; i < 64; i++) {
			Unit other = (Unit) GameWorld.entities[i];

			if ((upgrades & 0x4000) != 0 && unitType != 2 && GameWorld.entityPresent[i] == 1 && other.unitType == 2
					&& other.team == team && inRange(other, 110)) {
				if (!xpAura) {
					GameWorld.spawnTextPopup(posX, posY, 40, 81);
				}
				xpAura = true;
				nearXpAura = true;
			}

			if ((upgrades & 0x10000) != 0 && unitType != 4 && GameWorld.entityPresent[i] == 1 && other.unitType == 4
					&& other.team == team && inRange(other, 110)) {
				if (!hasteAura) {
					GameWorld.spawnTextPopup(posX, posY, 40, 83);
				}
				hasteAura = true;
				nearHasteAura = true;
			}
		}

		// An aura turns off on the first tick that finds no source in range.
		if (!nearXpAura) {
			xpAura = false;
		}

		if (!nearHasteAura) {
			hasteAura = false;
		}

		boolean abilityUnlocked;

		// The ability unlocks when bit abilityId is set in the team's mask. For example, ability
		// 12 needs bit 4096.
		switch (team) {
		case 0:
			// For team 0, a unit whose slotIndex equals placedUnitSlots charges its ability even without
			// the upgrade bit.
			abilityUnlocked = (GameWorld.allowedMask & 1 << abilityId) != 0 || slotIndex == placedUnitSlots[0];
			break;
		case 1:
			abilityUnlocked = (GameWorld.enemyUpgrades & 1 << abilityId) != 0;
			break;
		default:
			abilityUnlocked = false;
			break;
		}

		// The charge grows by one per tick until it reaches abilityCooldown. Abilities 12, 15, 18,
		// 19 and 20 then just become ready, to be spent by triggerPassive or on death. Ability 13
		// heals at once, but only if the full recovery fits under maxHealth. Otherwise the charge
		// stays full and the check repeats every tick.
		if (abilityUnlocked && abilityId != -1 && !abilityReady) {
			if (abilityCharge >= abilityCooldown) {
				switch (abilityId) {
				case 12:
					abilityReady = true;
					break;
				case 13:
					{
						int recovery = GameWorld.getAbilityValue(abilityId, 5);

						if (health < maxHealth - recovery) {
							health += recovery;
							GameWorld.spawnOwnedPopup(47, 0, posX, posY, 40, 79, 33, getId());
							abilityReady = false;
							abilityCharge = 0;
						}
						break;
					}
				case 15:
					abilityReady = true;
					break;
				case 18:
					abilityReady = true;
					break;
				case 19:
					abilityReady = true;
					break;
				case 20:
					abilityReady = true;
					break;
				default:
					break;
				}
			} else {
				abilityCharge++;
			}
		}

		// Counts down the factory alarm limiter that takeDamage sets.
		if ((unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) && team == 0 && alarmCooldown > 0) {
			alarmCooldown--;
		}

		// While marking is armed, the unit uses the ability's range against Unit targets and its
		// own range against anything else.
		if ((buffFlags & 1) != 0) {
			Actor other;

			if ((other = GameWorld.findEntityById(targetId)) != null && other.kind == 5) {
				range = GameWorld.getAbilityValue(7, 4);
			} else {
				range = baseRange;
			}
		}

		// useAbility case 6 sets abilityTimer to value (6, 2), and the boost ends once the timer
		// falls to (6, 2) minus (6, 5). With 100 and 30, the weapon reverts after 30 ticks.
		if (unitType == 5 && weaponBoosted
				&& abilityTimer - (GameWorld.getAbilityValue(6, 2) - GameWorld.getAbilityValue(6, 5)) < 1) {
			weaponType = 1;
			weaponBoosted = false;
		}

		// Type 5 gets the pack bonus with bit 0x20000 of the player mask when at least two other
		// same-team type-5 units are within 100. The scan stops counting at two.
		if (unitType == 5 && (GameWorld.allowedMask & 0x20000) != 0) {
			int packCount = 0;

			for (int i = 0; i < 64; i++) {
				if (GameWorld.entityPresent[i] != 1) {
					continue;
				}

				Unit other = (Unit) GameWorld.entities[i];

				if (other.unitType != 5 || other.team != team || other == this || !inRange(GameWorld.entities[i], 100)) {
					continue;
				}

				if (++packCount >= 2) {
					break;
				}
			}

			if (packCount >= 2) {
				if (!packBonus) {
					packBonus = true;
					GameWorld.spawnOwnedPopup(46, 0, posX, posY, 40, 89, 33, getId());
				}
			} else {
				packBonus = false;
			}
		}

		// Poison hits on every tick where poisonTicks is a multiple of the interval, starting at
		// tick 0. A duration of 60 with an interval of 20 deals three hits, at ticks 0, 20 and 40.
		// The damage goes through takeDamage with damage row 1.
		if (poisoned) {
			int poisonDuration = GameWorld.getAbilityValue(18, 2);
			int poisonInterval = GameWorld.getAbilityValue(18, 3);
			int poisonDamage = GameWorld.getAbilityValue(18, 4);

			if (poisonTicks < poisonDuration) {
				if (poisonTicks % poisonInterval == 0) {
					takeDamage(poisonDamage, 1);
				}
				poisonTicks++;
			} else {
				poisonTicks = 0;
				poisoned = false;
			}
		}

		// Cooldown, regeneration and slow only advance for units that are not dying. With
		// regenDelay 1, healing fires on the 25th tick and then the timer restarts. Regeneration
		// requires bonusLevel to be at least regenMinLevel, unless TechSlots.slotState[0][0] is
		// -1.
		if (subState != 3 && subState != 4) {
			attackCooldown++;
			if (attackCooldown > attackInterval << 1) {
				attackCooldown = (short) (attackInterval << 1);
			}

			regenTimer++;
			if (regenTimer > 24 * regenDelay) {
				if ((bonusLevel >= regenMinLevel || TechSlots.slotState[0][0] == -1) && health < maxHealth && health > 0) {
					health += regenAmount;
					if (health > maxHealth) {
						health = maxHealth;
					}
				}
				regenTimer = 0;
			}

			slowTimer--;
			if (slowTimer < 0) {
				slowTimer = 0;
			}
		}

		if (rushTimer > 0) {
			rushTimer--;
		}

		switch (subState) {
		case 0:
			// Idle. Deployable units count deployTimer up to 16 and then play the deploy state 10.
			// Types 12 and 14 burrow after 15 idle ticks.
			if (deployable && deployTimer < 16) {
				deployTimer++;
				if (deployTimer >= 16) {
					setState(10);
				}
			}
			alignTurret();
			timer++;
			idleTime++;
			if (idleTime > 14 && (unitType == 12 || unitType == 14) && !deployed) {
				toggleBurrow(true);
			}
			break;

		case 1:
			{
				// Moving. A unit that is holding a mark does not move or fire at all.
				boolean canMove = true;

				if (!marking) {
					// Turret units first turn their body one step toward the move point. They
					// stand still until the body faces it, unless the point is within 4 pixels.
					if (hasTurret) {
						int dx = slots[0] - posX;
						int dy = slots[1] - posY;
						byte dir;

						if (Math.abs(dx) + Math.abs(dy) > 4 && (dir = Actor.directionOf(dx, dy)) != direction) {
							direction = Actor.turnToward(dir, direction);
							playWalkAnim();
							if (dir != direction) {
								canMove = false;
							}
						}
					}

					// Deploy-capable types turn the same way, but they wait while a deploy
					// animation (88 to 95 plus offset) is still playing. The break leaves the
					// whole state switch.
					if (unitType == 11 || unitType == 12 || unitType == 13 || unitType == 10 || unitType == 14) {
						int dx = slots[0] - posX;
						int dy = slots[1] - posY;
						byte dir;

						if (Math.abs(dx) + Math.abs(dy) > 4 && (dir = Actor.directionOf(dx, dy)) != direction) {
							// wait for the deploy animation to finish before turning
							if (animSeq + facingOffset >= 88 && animSeq + facingOffset <= 95 && !isAnimDone()) {
								break;
							}
							direction = Actor.turnToward(dir, direction);
							playDeployAnim();
							if (dir != direction) {
								canMove = false;
							}
						}
					}

					if (canMove) {
						revealSight();
						int oldX = posX;
						int oldY = posY;
						// Movement happens only on ticks where moveDelay is 0, so each move covers
						// moveSpeed times (moveDelayReset + 1). With a reset of 2, the unit moves
						// every third tick by three times moveSpeed, averaging moveSpeed per tick.
						// When slowed, the step is half of moveSpeed and no multiplier is applied.
						int step = moveSpeed * (moveDelayReset + 1);

						if (slowTimer > 0) {
							step = moveSpeed * 50 / 100;
						}

						if (rushTimer > 0) {
							step *= GameWorld.getPowerValue(13, 5);
						}

						// The countdown runs before stepToward reads it. A reset of 2 gives moves
						// on the 2nd, 5th, 8th tick and so on after entering the state.
						if (moveDelay > 0) {
							moveDelay--;
						} else {
							moveDelay = moveDelayReset;
						}

						// A nonzero result means the path is finished or blocked. The unit goes
						// idle, and the order logic then decides what comes next.
						if (stepToward(step) != 0) {
							setState(0);
							crushNearby();
							EntityTable.updateOverlap(this, oldX, oldY);
							break;
						}

						playWalkAnim();
						stepCounter++;
						int dustFrame;

						// Every fifth step of a visible, unhidden unit drops a dust entity at each
						// track point. A point whose third bounds entry is not positive is
						// skipped. Layer 30 uses dust frame 15 and other layers frame 14.
						if (MapView.activeLayer == 30) {
							dustFrame = 15;
						} else {
							dustFrame = 14;
						}

						if (stepCounter > 4 && visibleToPlayer) {
							stepCounter = 0;

							if ((flags & 0x10) == 0) {
								int[] leftTrack;

								if ((leftTrack = getSpriteFrameBounds(1, 0))[2] > 0) {
									Actor dust;
									(dust = GameWorld.allocEntity(2)).configure(leftTrack[0], leftTrack[1], 28, dustFrame, 512, 2, -1, 0);
									dust.layer = 8;
								}

								int[] rightTrack;

								if ((rightTrack = getSpriteFrameBounds(1, 1))[2] > 0) {
									Actor dust;
									(dust = GameWorld.allocEntity(2)).configure(rightTrack[0], rightTrack[1], 28, dustFrame, 512, 2, -1, 0);
									dust.layer = 8;
								}
							}
						}

						crushNearby();
						EntityTable.updateOverlap(this, oldX, oldY);
					}

					// Rushing units never fire. Otherwise a live target in range and in line of
					// sight stops the turning code. A mounted turret turns one step toward it. An
					// unmounted body more than 2 direction steps off skips the shot. Type 6 is
					// exempt from facing. The shot is a moving attack, so firing state 7 keeps the
					// unit walking.
					if (rushTimer <= 0) {
						if (autoTargets && targetId != -1) {
							Actor target;

							if ((target = GameWorld.findEntityById(targetId)) != null && target.getHealth() > 0) {
								int dx = target.posX - posX;
								int dy = target.posY - posY;
								int dist = Math.abs(dx) + Math.abs(dy);
								int reach = 10;

								if (hero) {
									reach = 16;
								}

								if (dist <= range && MapView.hasLineOfSight(this, target, reach)) {
									byte dir;

									if (((dir = Actor.directionOf(dx, dy)) != direction || isMounted() && dir != turretFacing)
											&& unitType != 6) {
										if (isMounted()) {
											turretFacing = Actor.turnToward(dir, turretFacing);
											playWalkAnim();
										} else if (Math.abs(direction - dir) > 2) {
											break;
										}
									}

									if (isAnimDone() && (!isMounted() || turretFacing == dir)) {
										attemptAttack(true);
									}
									break;
								}

								if (canMove) {
									alignTurret();
								}
							}
							break;
						}

						if (canMove) {
							alignTurret();
						}
					}
				}
				break;
			}

		// Engaging. A deployable unit that has finished deploying first plays the undeploy state
		// 11. Either way its deploy count starts over.
		case 2:
			if (deployable) {
				if (deployTimer >= 16) {
					setState(11);
				} else {
					followTarget();
				}
				deployTimer = 0;
				break;
			}
			followTarget();
			break;

		case 3:
			// A crushed unit leaves a splat on frame 1 of its death animation, facing the opposite
			// way. For direction 6: 6 + 4 = 10, which wraps to 2, giving splat frame 14.
			if (crushed && animFrame == 1) {
				int splatDir;

				if ((splatDir = direction + 4) > 7) {
					splatDir = splatDir - 7 - 1;
				}

				int splatFrame = splatDir + 12;
				GameWorld.queueCommand(posX, posY, 2, splatFrame, 0, 1);
				Sprite splat = SpriteTable.entries[2];
				splat.computeBounds(splatFrame, posX, posY, 0);
				MapView.setClip(Sprite.bounds);
			}

			// Turret units wait for both the body and the turret death animations to finish before
			// becoming a corpse.
			if (isAnimDone() && (!hasTurret || hasTurret && turretAnimDone())) {
				setState(4);
			}
			break;

		case 4:
			// timer was loaded from stat 9 in setState(4). The corpse is removed once that count
			// runs out and the animation is done. Losing the player's factory this way clears its
			// HUD values.
			timer--;

			if (isAnimDone() && timer < 0) {
				if (team == 0 && GameWorld.factories[0] == this) {
					MissionHud.hudFlags &= ~2;
					MissionHud.hudValues[0] = 0;
					MissionHud.refreshHud();
					if (MissionHud.mode == 2) {
						MissionHud.setPhase(1, true);
					}
				}
				GameWorld.removeEntity(this);
			}
			break;

		case 5:
			{
				int status;

				// State 2 from PathFinder means the path is ready. readPath returns the index of
				// the first pair to walk, and a negative index means there is nothing to walk.
				// State -1 means the request failed, and the unit falls back to guarding.
				if ((status = PathFinder.getNodeState(pathHandle)) == 2) {
					pathIndex = PathFinder.readPath(pathHandle, path);
					pathHandle = -1;

					if (pathIndex >= 0) {
						readPathPoint(pathIndex);
						setState(1);
						break;
					}

					setState(0);
					break;
				}

				if (status == -1) {
					setOrder(1, -1, -1, -1);
				}
				break;
			}

		case 7:
			{
				// A moving attack keeps walking at plain moveSpeed while firing.
				if (attackOnMove) {
					revealSight();
					int oldX = posX;
					int oldY = posY;
					int step = moveSpeed;

					if (slowTimer > 0) {
						step = moveSpeed * 50 / 100;
					}

					if (stepToward(step) != 0) {
						attackOnMove = false;
					}

					crushNearby();
					EntityTable.updateOverlap(this, oldX, oldY);
				}

				boolean finished = false;

				// Type 3 fires two rounds. The first comes at cooldown 0, which is the tick after
				// attemptAttack sets -1, and uses barrel point 0. The second comes at cooldown 2
				// from barrel point 1, which also ends the attack.
				if (unitType == 3) {
					if (attackCooldown == 2 || attackCooldown == 0) {
						if (turretAnim != 64 + turretFacing && (flags & 0x100) == 0) {
							setAnim(64 + turretFacing);
						}

						fireProjectile(team, projectileKind(), weaponType, damage * (buffTimer > -1 ? buffMultiplier : 1), targetId,
								getSpriteFrameBounds(4, attackCooldown == 2 ? 1 : 0));

						if (attackCooldown == 2) {
							finished = true;
						}
					}
				} else if (unitType == 4) {
					// Type 4 fires at cooldown 0 and at cooldown 5. The shift applies to the
					// buffed total, so damage 30 gives 15 per round and 30 in all. Each round
					// starts from a random one of two points.
					if (attackCooldown == 5 || attackCooldown == 0) {
						if (animSeq != 16 + direction && (flags & 0x100) == 0) {
							setAnimation(16 + direction);
						}

						fireProjectile(team, projectileKind(), weaponType, damage * (buffTimer > -1 ? buffMultiplier : 1) >> 1,
								targetId, getSpriteFrameBounds(0, Util.nextRandomBelow(2)));

						if (attackCooldown == 5) {
							finished = true;
						}
					}
				} else if (unitType != 2 && unitType != 15) {
					// The other types fire on the frame index given by stat 21, counting turret
					// frames when mounted and body frames otherwise. A negative stat means frame
					// 0, and weapon 10 fires on frame 6. The attack ends when that animation
					// finishes.
					int fireFrame = GameWorld.getUnitValue(unitType, 21);

					if (weaponType == 10) {
						fireFrame = 6;
					}

					if (isMounted()) {
						if (fireFrame < 0) {
							fireFrame = 0;
						}

						if (turretFrame == fireFrame) {
							fireProjectile(team, projectileKind(), weaponType, damage * (buffTimer > -1 ? buffMultiplier : 1),
									targetId, getSpriteFrameBounds(4, 0));
						}
					} else {
						if (fireFrame < 0) {
							fireFrame = 0;
						}

						if (animFrame == fireFrame) {
							fireProjectile(team, projectileKind(), weaponType, damage * (buffTimer > -1 ? buffMultiplier : 1),
									targetId, getSpriteFrameBounds(0, 0));
						}
					}

					if (isAnimDone() && !isMounted() || turretAnimDone() && isMounted()) {
						finished = true;
					}
				} else {
					// Types 2 and 15 fire two projectiles on the same frame, one from each of
					// sprite points 0 and 1.
					int fireFrame;

					if ((fireFrame = GameWorld.getUnitValue(unitType, 21)) < 0) {
						fireFrame = 0;
					}

					if (animFrame == fireFrame) {
						fireProjectile(team, projectileKind(), weaponType, damage * (buffTimer > -1 ? buffMultiplier : 1),
								targetId, getSpriteFrameBounds(0, 0));
						fireProjectile(team, projectileKind(), weaponType, damage * (buffTimer > -1 ? buffMultiplier : 1),
								targetId, getSpriteFrameBounds(0, 1));
					}

					if (isAnimDone()) {
						finished = true;
					}
				}

				if (finished) {
					// The cooldown is restored after setState, so the count since this shot
					// survives the change of state.
					short savedCooldown = attackCooldown;

					if (attackOnMove) {
						setState(1);
					} else {
						setState(2);
					}

					attackCooldown = savedCooldown;
				}
				break;
			}

		case 8:
			// After the unburrow animation, the order that caused it resumes. That is a move to
			// orderX and orderY, an attack on the target, or a fresh copy of the current order.
			if (isAnimDone()) {
				if (orderType == 2 && orderX != -1 && orderY != -1) {
					moveToPoint(orderX, orderY);
					break;
				}

				if (orderType == 3) {
					if (targetId != -1) {
						attackTarget(targetId, -1, -1);
						break;
					}
					setOrder(9, targetId, -1, -1);
					break;
				}

				setOrder(orderType, targetId, orderX, orderY);
			}
			break;

		case 9:
			// Burrowing first turns the body to direction 5, one step per tick, waiting out any
			// playing deploy animation. After that it claims territory and marks the collision
			// tile.
			if (direction != 5) {
				if (animSeq >= 88 && animSeq <= 95 && !isAnimDone()) {
					break;
				}
				direction = Actor.turnToward((byte) 5, direction);
				playDeployAnim();
				break;
			}

			paintTerritory(true);
			GameWorld.drawCollisionTile(posX, posY, 8);
			targetId = -1;
			retargetTimer = 6;
			// The flag and animation are set after setState, so the burrowed pose is the last
			// animation set.
			setState(0);
			flags |= 0x800;
			setAnimation(96 + facingOffset);
			break;

		case 10:
			// When the deploy animation ends, team 1 units get flag 0x10. isTargetable, drawStatus
			// and crushNearby all skip units with that flag.
			if (isAnimDone()) {
				if (team == 1) {
					flags |= 0x10;
				}
				setState(0);
			}
			break;

		case 11:
			if (isAnimDone()) {
				setState(0);
			}
			break;

		default:
			break;
		}

		if (spriteId >= 0) {
			advanceFrame();
		}

		// advance the turret layer's own animation
		if (hasTurret && turretSprite >= 0) {
			// When both 0x800 (hold) and 0x20 (finished) are set, the turret stays frozen on its
			// last frame. Otherwise, running past the last frame either holds it (0x800) or wraps
			// to 0, and sets 0x20, which turretAnimDone reads.
			if (turretFrameTimer != 0 && (turretFlags & 0x820) != 2080) {
				turretFlags &= ~0x20;
				turretFrameTimer--;

				if (turretFrameTimer <= 0) {
					Sprite sprite = SpriteTable.entries[turretSprite];
					turretFrame++;

					if (turretFrame >= sprite.getAnimationLength(turretAnim)) {
						if ((turretFlags & 0x800) != 0) {
							turretFrame--;
						} else {
							turretFrame = 0;
						}
						turretFlags |= 0x20;
					}

					turretFrameTimer = sprite.getFrameDuration(turretAnim, turretFrame);
				}
			}

			// Turret draw position comes from sprite point 2 and is refreshed every tick.
			int[] turretPos = getSpriteFrameBounds(2, 0);
			turretX = turretPos[0];
			turretY = turretPos[1];
		}

		switch (orderType) {
		case 1:
			{
				// Guard. With a target, the unit gives it up if it strays past leashRange from
				// home while moving, or if the target is gone. In range with line of sight, it
				// unburrows if deployed and otherwise engages, unless it is in a burrow
				// transition. In range without line of sight, or idle while out of range, it paths
				// to the target.
				if (targetId != -1) {
					if (subState == 1 && Math.abs(slots[2] - posX) + Math.abs(slots[3] - posY) > leashRange) {
						targetId = -1;
						retargetTimer = 6;
						setState(0);
						break;
					}

					Actor target;

					if ((target = GameWorld.findEntityById(targetId)) == null || target.getHealth() <= 0) {
						targetId = -1;
						setState(0);
						retargetTimer = 6;
						break;
					}

					if (subState != 2 && subState != 7 && Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= range) {
						int reach = 10;

						if (hero) {
							reach = 16;
						}

						if (MapView.hasLineOfSight(this, target, reach)) {
							if (deployed) {
								toggleBurrow(false);
							} else if (subState != 9 && subState != 8) {
								setState(2);
							}
						} else if (subState != 5 && subState != 1) {
							moveTo(target.posX, target.posY);
						}
					} else if (subState == 0) {
						moveTo(target.posX, target.posY);
					}
				} else if (subState == 0 && Math.abs(posX - slots[2]) + Math.abs(posY - slots[3]) > leashRange >> 1
						&& retargetTimer <= 4) {
					moveTo(slots[2], slots[3]);
				}

				retargetTimer--;

				if (retargetTimer <= 0) {
					retargetTimer = 2;
					int reach = 10;

					if (hero) {
						reach = 16;
					}

					if ((flags & 0x4000) == 0) {
						// The search radius shrinks with distance from home. Sight 100 and 30
						// pixels out gives 70, so the unit stops picking targets far beyond its
						// home point.
						int searchRange = sightRange - (Math.abs(slots[2] - posX) + Math.abs(slots[3] - posY));
						Actor found;

						if ((found = findTarget(team, searchRange, range, reach, false)) != null) {
							targetId = found.getId();
						}
					}
				}
				break;
			}

		case 2:
			// Move order. When the path is used up, an idle unit first steps away from any idle
			// unit it overlaps, then switches to guard once clear. Rush mode ends on arrival.
			if (subState != 5) {
				if (subState == 0) {
					if (pathIndex < 0) {
						if (avoidCollision()) {
							setOrder(1, -1, -1, -1);
						}

						if (rushTimer > 0) {
							rushTimer = 0;
						}
						break;
					}

					// An idle unit with path left, for example after a blocked step, requests a
					// new route to path[0..1], which is the destination.
					moveTo(((path[0] & 0xff) << 3) + 4, ((path[1] & 0xff) << 3) + 4);
					break;
				}

				// Moving units with autoTargets pick the nearest target within the smaller of
				// range and sightRange without changing their order. The movement code then fires
				// at it while walking.
				if (autoTargets) {
					retargetTimer--;

					if (retargetTimer <= 0) {
						retargetTimer = 2;
						int reach = 10;

						if (hero) {
							reach = 16;
						}

						int searchRange = range > sightRange ? sightRange : range;
						Actor found;

						if ((flags & 0x4000) == 0 && (found = findTarget(team, searchRange, range, reach, false)) != null
								&& targetId != found.getId()) {
							targetId = found.getId();
							showTargetLine = false;
						}
					}
				}
			}
			break;

		case 3:
			{
				// Attack order. Without a target, the unit spreads out when idle and then falls to
				// guard.
				if (targetId == -1) {
					if (subState == 0 && avoidCollision()) {
						setOrder(0, -1, -1, -1);
					}
					showTargetLine = false;
					break;
				}

				Actor target;

				if ((target = GameWorld.findEntityById(targetId)) != null && target.getHealth() > 0 && (flags & 0x4000) == 0) {
					// A creature on this unit's own side is not attacked.
					if (target.kind == 6 && ((Creature) target).side == team) {
						targetId = -1;
						setState(0);
						showTargetLine = false;
						break;
					}

					if (subState != 2 && subState != 7 && Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= range) {
						int reach = 10;

						if (hero) {
							reach = 16;
						}

						if (MapView.hasLineOfSight(this, target, reach)) {
							setState(2);
							break;
						}

						if (subState != 5 && subState != 1) {
							moveTo(target.posX, target.posY);
						}
						break;
					}

					if (subState == 0) {
						moveTo(target.posX, target.posY);
						break;
					}

					if (subState == 1) {
						int dx = posX - target.posX;
						int dy = posY - target.posY;

						// While closing in, the end of the remaining path is compared with the
						// target's position. If the gap exceeds 24 plus a random value from
						// nextRandomBelow(24), the unit stops, and the next tick paths again from
						// idle. For example, a gap of 50 always exceeds 24 + 23 and so always
						// triggers a new path.
						if (Math.abs(dx) + Math.abs(dy) < sightRange) {
							// distance from the target to the end of the current path
							int goalDx = slots[0] - target.posX;
							int goalDy = slots[1] - target.posY;
							int index = pathIndex;

							while (index >= 0) {
								index -= 2;

								if (index >= 0) {
									goalDx = ((path[index] & 0xff) << 3) + 4 - target.posX;
									goalDy = ((path[index + 1] & 0xff) << 3) + 4 - target.posY;
								}
							}

							if (Math.abs(goalDx) + Math.abs(goalDy) > 24 + Util.nextRandomBelow(24)) {
								setState(0);
							}
						}
					}
					break;
				}

				targetId = -1;

				// A dead kind-13 target turns the unit to guarding. Any other lost target just
				// leaves it idle.
				if (target != null && target.kind == 13 && target.getHealth() <= 0) {
					setOrder(1, -1, -1, -1);
				} else {
					setState(0);
				}

				showTargetLine = false;
				break;
			}

		case 6:
			{
				// Order 6 only holds targetId and ends when the entity no longer exists.
				Actor target = GameWorld.findEntityById(targetId);

				if (target == null) {
					targetId = -1;

					if (subState == 0 && avoidCollision()) {
						setOrder(0, -1, -1, -1);
					}
				}
				break;
			}

		case 8:
			if (subState != 5) {
				// Waypoint order. After arriving, the unit waits waypointWait ticks, fighting
				// anything it sees. Then it reads the next waypoint id from triggerData[index + 3]
				// and follows it, or guards if the trigger is missing.
				if (subState == 0) {
					if (pathIndex < 0) {
						if (waypointWait > 0) {
							waypointWait--;

							if (targetId != -1) {
								Actor target;

								if ((target = GameWorld.findEntityById(targetId)) != null && target.getHealth() > 0) {
									if (subState != 2 && subState != 7
											&& Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= range) {
										int reach = 10;

										if (hero) {
											reach = 16;
										}

										if (MapView.hasLineOfSight(this, target, reach)) {
											setState(2);
											break;
										}

										targetId = -1;
										break;
									}

									targetId = -1;
									break;
								}

								targetId = -1;
								retargetTimer = 6;
								break;
							}

							retargetTimer--;

							if (retargetTimer <= 0) {
								retargetTimer = 2;
								int reach = 10;

								if (hero) {
									reach = 16;
								}

								Actor found;

								if ((flags & 0x4000) == 0 && (found = findTarget(team, sightRange, range, reach, false)) != null) {
									targetId = found.getId();
								}
							}
							break;
						}

						int triggerIndex;

						if ((triggerIndex = EntityTable.findTrigger(waypointId)) >= 0) {
							int nextWaypoint;

							if ((nextWaypoint = EntityTable.triggerData[triggerIndex + 3] & 0xffff) >= 0) {
								setOrder(8, nextWaypoint, -1, -1);
								break;
							}

							setOrder(1, -1, -1, -1);
							break;
						}

						setOrder(1, -1, -1, -1);
						break;
					}

					moveTo(((path[0] & 0xff) << 3) + 4, ((path[1] & 0xff) << 3) + 4);
					break;
				}

				// While walking between waypoints, the unit engages targets in range and line of
				// sight and searches within the smaller of range and sightRange.
				if (targetId != -1) {
					Actor target;

					if ((target = GameWorld.findEntityById(targetId)) != null && target.getHealth() > 0) {
						if (subState != 2 && subState != 7 && Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= range) {
							int reach = 10;

							if (hero) {
								reach = 16;
							}

							if (MapView.hasLineOfSight(this, target, reach)) {
								setState(2);
								break;
							}

							targetId = -1;
							break;
						}

						retargetTimer--;

						if (retargetTimer <= 0) {
							retargetTimer = 2;
							int reach = 10;

							if (hero) {
								reach = 16;
							}

							int searchRange = range > sightRange ? sightRange : range;
							Actor found;

							if ((flags & 0x4000) == 0 && (found = findTarget(team, searchRange, range, reach, false)) != null
									&& targetId != found.getId()) {
								targetId = found.getId();
							}
						}
						break;
					}

					targetId = -1;
					retargetTimer = 6;
					break;
				}

				retargetTimer--;

				if (retargetTimer <= 0) {
					retargetTimer = 2;
					int reach = 10;

					if (hero) {
						reach = 16;
					}

					Actor found;

					if ((flags & 0x4000) == 0 && (found = findTarget(team, sightRange, range, reach, false)) != null) {
						targetId = found.getId();
					}
				}
			}
			break;

		case 9:
			// Order 9 chases without the retarget flag for findTarget, and order 10 passes it.
			updateChase(false);
			break;

		case 10:
			updateChase(true);
			break;

		case 11:
			{
				// Hold position. The unit never paths. It fires only at targets already in range
				// with line of sight, unburrowing first if deployed.
				if (targetId != -1) {
					Actor target;

					if ((target = GameWorld.findEntityById(targetId)) == null || target.getHealth() <= 0) {
						targetId = -1;
						setState(0);
						retargetTimer = 6;
						break;
					}

					if (subState != 2 && subState != 7 && Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= range) {
						int reach = 10;

						if (hero) {
							reach = 16;
						}

						if (MapView.hasLineOfSight(this, target, reach)) {
							if (deployed) {
								toggleBurrow(false);
								break;
							}

							if (subState != 9 && subState != 8) {
								setState(2);
							}
							break;
						}
					}
				}

				retargetTimer--;

				if (retargetTimer <= 0) {
					retargetTimer = 2;
					int reach = 10;

					if (hero) {
						reach = 16;
					}

					Actor found;

					if ((flags & 0x4000) == 0 && (found = findTarget(team, sightRange, range, reach, false)) != null) {
						targetId = found.getId();
					}
				}
				break;
			}

		default:
			break;
		}

		// buffTimer was decremented at the top of the tick. Reaching 0 here ends the buff, so a
		// buff of N ticks covers N ticks of shots.
		if (buffTimer == 0) {
			buffTimer = -1;
			buffMultiplier = -1;
		}
	}

	/**
	 * Draws lines for team-0 units with showTargetLine set: one to the move point for a selected
	 * unit under a move order, and one to its target. World coordinates are shifted by the camera,
	 * and y also by the HUD height. HUD mode 5 hides both lines.
	 */
	public final void drawPath(GfxPainter painter) {
		if (health <= 0) {
			return;
		}

		if (!showTargetLine) {
			return;
		}

		if (selected && orderType == 2 && orderX != -1 && orderY != -1 && team == 0 && MissionHud.mode != 5) {
			painter.setColor(16777215);
			painter.drawLine(0 + posX - CameraController.camX, GameScreen.hudHeight + posY - CameraController.camY,
					0 + orderX - CameraController.camX, GameScreen.hudHeight + orderY - CameraController.camY);
		}

		Actor target;

		if ((target = GameWorld.findEntityById(targetId)) != null && team == 0 && MissionHud.mode != 5) {
			painter.setColor(16711680);
			painter.drawLine(0 + posX - CameraController.camX, GameScreen.hudHeight + posY - CameraController.camY,
					0 + target.posX - CameraController.camX, GameScreen.hudHeight + target.posY - CameraController.camY);
		}
	}

	/**
	 * Draws the body, turret and overlays: type label, status icons, rank, ability and health
	 * bars, shield bar, cast label and rush text. Hidden units (flag 0x10) draw nothing.
	 */
	public final void drawStatus(GfxPainter painter) {
		if ((flags & 0x10) != 0) {
			return;
		}

		// Icons start 10 pixels left of the unit and above its bounds. Each active aura or buff
		// icon moves iconX right by 20.
		iconX = posX - 10 - CameraController.camX;
		iconY = pixelBounds[1] - 3 - 1 - CameraController.camY + GameScreen.hudHeight;
		Sprite body = SpriteTable.entries[spriteId];
		int palette = 0;

		if (team == 0) {
			palette = 0;
		} else if (team == 1) {
			// Team 1 uses palette 1 only when playerFaction equals enemyFaction.
			if (GameWorld.playerFaction != GameWorld.enemyFaction) {
				palette = 0;
			} else {
				palette = 1;
			}
		}

		body.selectPalette(palette);

		if (!layersDrawn) {
			drawSprite();
		}

		if (hasTurret) {
			if (deployTimer < 16) {
				int x = turretX - CameraController.camX;
				int y = turretY - CameraController.camY;

				if ((flags & 0x2000) == 0) {
					y += GameScreen.hudHeight;
				}

				Sprite turret = SpriteTable.entries[turretSprite];
				turret.drawAnimationFrame(turretAnim, turretFrame, x, y, turretFlags & 7);
			}
		}

		if (showTypeLabel) {
			int x = posX - CameraController.camX;
			int y = pixelBounds[1] - CameraController.camY + GameScreen.hudHeight - 20;
			Font.setFont(GameScreen.drawables[0]);
			Font.drawText(Font.getText(886 - unitType, (TextBuffer) null), x, y, 1);
		}

		if (GameWorld.playerFaction == 1 && marked) {
			Sprite icons = SpriteTable.entries[21];

			// Each icon block lowers iconY by another 6 for turret units, so with several icons
			// the offsets add up.
			if (hasTurret) {
				iconY -= 6;
			}

			icons.drawFrame(53, iconX + 35, iconY - 5, 0);
		}

		if (poisoned && GameWorld.playerFaction == 1) {
			Sprite icons = SpriteTable.entries[21];

			if (hasTurret) {
				iconY -= 6;
			}

			icons.drawFrame(47, iconX + 35, iconY - 5, 0);
		}

		Sprite iconSprite;

		if (GameWorld.playerFaction == 0) {
			iconSprite = SpriteTable.entries[38];
		} else {
			iconSprite = SpriteTable.entries[21];
		}

		iconSprite.selectPalette(0);

		if (hasTurret) {
			iconY -= 6;
		}

		if (xpAura && team == 0) {
			iconSprite.drawFrame(57, iconX, iconY, 0);
			iconX += 20;
		}

		if (hasteAura && team == 0) {
			iconSprite.drawFrame(61, iconX, iconY, 0);
			iconX += 20;
		}

		if (buffTimer > -1 && team == 0) {
			iconSprite.drawFrame(68, iconX, iconY, 0);
			iconX += 20;
		}

		if (bonusLevel != 0) {
			if (health > 0) {
				int x = posX - 10 - CameraController.camX - 5;
				int y = pixelBounds[1] - 3 - 1 - CameraController.camY + GameScreen.hudHeight;
				Sprite rankIcons = SpriteTable.entries[9];

				if (bonusLevel == 1) {
					rankIcons.drawFrame(63, x, y, 0);
				} else if (bonusLevel >= 2) {
					rankIcons.drawFrame(76, x, y, 0);
				}
			}
		}

		if (selected || damaged || castRequested) {
			if (health > 0) {
				int x = posX - 10 - CameraController.camX;
				int y = pixelBounds[1] - 3 - 1 - CameraController.camY + GameScreen.hudHeight;

				if (shieldHealth > 0) {
					y -= 15;
				} else if (hasTurret) {
					y -= 6;
				}

				int ability;

				// Team-0 units with an unlocked ability show a 20-pixel charge bar above the
				// health bar. charged = cooldown - abilityTimer. With a cooldown of 200 and 50
				// ticks left, it fills 150 * 20 / 200 = 15 pixels. A pending cast makes the fill
				// blink, hidden 3 frames out of every 6.
				if ((ability = GameWorld.getUnitValue(unitType, 30)) != -1 && (1 << ability & GameWorld.allowedMask) != 0
						&& team == 0) {
					painter.setColor(26763);
					int cooldown;
					int charged = (cooldown = GameWorld.getAbilityValue(ability, 2)) - abilityTimer;

					if (cooldown > 0) {
						painter.drawRect(x, y, 20, 3);

						// the charge bar blinks while a cast is pending
						if (charged > 0 && (!castRequested || GameScreen.frameCount % 6 / 3 != 0)) {
							painter.fillRect(x, y, charged * 20 / cooldown, 3);
							painter.setColor(354565);
							painter.drawRect(x, y, charged * 20 / cooldown, 3);
						}
					}

					y -= 3;
				}

				short maxHp = maxHealth;

				// Overhealed units scale the bar by their current health, so the fill never
				// exceeds 20 pixels. At 150 of 300 health the fill is 10 pixels.
				if (health > maxHp) {
					maxHp = health;
				}

				if (team == 0) {
					painter.setColor(700682);
				} else if (team != 2 && team != 3) {
					painter.setColor(16711680);
				} else {
					painter.setColor(16776960);
				}

				if (maxHp != 0) {
					painter.fillRect(x, y, health * 20 / maxHp, 3);
				}

				if (team == 0) {
					painter.setColor(354565);
				} else if (team != 2 && team != 3) {
					painter.setColor(9830400);
				} else {
					painter.setColor(16566528);
				}

				painter.drawRect(x, y, 20, 3);

				if (maxHp != 0) {
					painter.drawRect(x, y, health * 20 / maxHp, 3);
				}
			}
		}

		// Shield bar drawn 6 pixels above the health bar's base, scaled by shieldHealth out of
		// shieldMax.
		if (shieldHealth >= 0) {
			if (health > 0 && shieldHealth >= 0 && (selected || damaged)) {
				int x = posX - 10 - CameraController.camX;
				int y = pixelBounds[1] - 6 - CameraController.camY + GameScreen.hudHeight - 3;
				y -= 6;
				painter.setColor(96);
				painter.drawRect(x, y, 20, 3);
				painter.fillRect(x, y, shieldHealth * 20 / shieldMax, 3);
				painter.setColor(96);
				painter.drawRect(x, y, 20, 3);

				if (shieldHealth != 0) {
					painter.drawRect(x, y, shieldHealth * 20 / shieldMax, 3);
				}
			}
		}

		if (castRequested) {
			int ability = GameWorld.getUnitValue(unitType, 30);
			TextBuffer text;
			int width = Font.stringWidth(text = Font.getText(abilityTextId(ability), new TextBuffer(""))) + 4;
			int height = Font.lineHeight() + 2;
			int x = 0 + posX - CameraController.camX;
			int y = GameScreen.hudHeight + posY - CameraController.camY;
			Util.drawRepeated(painter, -1610612736, x, y, width, height);
			Font.drawText(text, x, y, 0);
		}

		if (rushTimer > 0) {
			int x = 0 + posX - CameraController.camX;
			int y = GameScreen.hudHeight + pixelBounds[1] - CameraController.camY - 20;
			TextBuffer text = Font.getText(885, (TextBuffer) null);
			Font.setFont(GameScreen.drawables[0]);
			short[] lines = Font.wrap(text, null, GameScreen.screenWidth >> 1, (short) 124);
			Font.drawLines(text, lines, 1, lines[0], x, y, 1);
		}

		// The damaged flag lasts one drawn frame. Bars shown for damage reappear only if it is set
		// again.
		damaged = false;
	}

	/**
	 * Returns 1 except for team 1 when both factions are equal, which gives 2. This matches the
	 * palette choice in drawStatus.
	 */
	public final int getSideIndex() {
		int side = 1;

		if (team == 0) {
			side = 1;
		} else if (team == 1) {
			if (GameWorld.playerFaction != GameWorld.enemyFaction) {
				side = 1;
			} else {
				side = 2;
			}
		}

		return side;
	}

	/**
	 * Dead units and units with flag 0x400 or 0x10 can never be targeted. With checkOwn set, only
	 * team 0 qualifies. Otherwise team 1 units with flag 0x8000 are excluded.
	 */
	public final boolean isTargetable(boolean checkOwn) {
		if (health <= 0) {
			return false;
		}

		if ((flags & 0x400) != 0) {
			return false;
		}

		if ((flags & 0x10) != 0) {
			return false;
		}

		if (checkOwn) {
			if (team == 0) {
				return true;
			}
			return false;
		}

		if (team == 1 && (flags & 0x8000) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Every state change goes through here. It runs exit effects for the old state, then entry
	 * effects for the new one, and stores subState last, so the code above still sees the old
	 * state. Leaving states 8 to 11 is refused until their animation finishes, so callers must
	 * retry on later ticks.
	 */
	public final void setState(int newState) {
		if (subState == newState) {
			return;
		}

		switch (subState) {
		case 0:
			wasMoving = false;
			break;
		case 1:
			wasMoving = true;
			break;
		case 2:
			if (attackOnMove) {
				wasMoving = true;
			}
			break;
		case 3:
			// Leaving the dying state releases any mark this unit held or carried and restores its
			// range. A shield is kept only if the unit is alive with shield left.
			if (GameWorld.findEntityById(markedUnitId) != null) {
				((Unit) GameWorld.findEntityById(markedUnitId)).marked = false;
			}

			if (GameWorld.findEntityById(markedByUnitId) != null) {
				((Unit) GameWorld.findEntityById(markedByUnitId)).marking = false;
				((Unit) GameWorld.findEntityById(markedByUnitId)).buffFlags = 0;
				range = baseRange;
				new StringBuffer().append(" _fire_range = ").append(range).toString();
			}

			if (health > 0 && shieldHealth > 0) {
				break;
			}

			shieldHealth = -1;
			shieldTick = 0;
			GameWorld.removeEntity(shieldEffect);
			break;
		case 8:
		case 9:
			if (!isAnimDone()) {
				return;
			}
			break;
		case 10:
		case 11:
			if (!isAnimDone()) {
				return;
			}
			break;
		default:
			break;
		}

		// Default draw layer. Corpse state 4 lowers it to 1.
		layer = 3;

		// Flag 0x800 holds the last animation frame, and a burrowed unit keeps it.
		if (!deployed) {
			flags &= ~0x800;
		}

		turretFlags &= ~0x800;

		switch (newState) {
		case 0:
		case 5:
			playIdleAnim();
			// Idle and path-wait both restart the idle counters. timer starts at minus
			// nextRandomRange(100, 200).
			timer = -Util.nextRandomRange(100, 200);
			idleTime = 0;
			break;

		case 1:
			playWalkAnim();
			stepCounter = 0;
			moveDelay = moveDelayReset;
			break;

		case 2:
			playIdleAnim();
			break;

		case 3:
			{
				// Entering death zeroes health and plays the death animation with a ground effect.
				// Turret types also play turret animation 72. Flag 0x100 suppresses all of these
				// animations.
				health = 0;

				if ((flags & 0x100) == 0) {
					flags |= 0x800;
					turretFlags |= 0x800;

					switch (unitType) {
					case 0:
					case 2:
					case 4:
					case 5:
					case 6:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						GameWorld.allocEntity(2).configure(posX, posY + 10, 19, 1, 512, 4, -1, 0);
						setAnimation(24 + facingOffset + direction);
						break;

					case 1:
					case 3:
					case 7:
					case 8:
					case 9:
						setAnim(72 + turretFacing);
						GameWorld.allocEntity(2).configure(posX, posY + 10, 19, 1, 512, 4, -1, 0);
						setAnimation(24 + facingOffset + direction);
						break;

					default:
						break;
					}
				}

				deployTimer = 0;
				slowTimer = 0;

				// A ready ability 20 makes the death an explosion that damages everything within
				// its radius.
				if (abilityId == 20 && abilityReady) {
					GameWorld.spawnOwnedPopup(49, 0, posX, posY, 40, 91, 33, getId());
					int radius = GameWorld.getAbilityValue(20, 4);
					int amount = GameWorld.getAbilityValue(20, 5);
					GameWorld.damageNearby(posX, posY, radius, amount, 1, getId());
				}

				// Types 1, 2, 8 and 15 leave debris frame 8, and types 3, 4 and 9 leave frame 9.
				// Other types leave none.
				int debrisFrame;

				switch (unitType) {
				case 1:
				case 2:
				case 8:
				case 15:
					debrisFrame = 8;
					break;
				case 3:
				case 4:
				case 9:
					debrisFrame = 9;
					break;
				default:
					debrisFrame = -1;
					break;
				}

				if (debrisFrame != -1) {
					GameWorld.queueCommand(posX, posY, 2, debrisFrame, 0, 1);
					Sprite debris = SpriteTable.entries[2];
					debris.computeBounds(debrisFrame, posX, posY, 0);
					MapView.setClip(Sprite.bounds);
				}
				break;
			}

		case 4:
			// The corpse is counted out of the team totals here, not when health first reached 0.
			EntityTable.updateOverlap(this, posX, posY);
			layer = 1;
			// The corpse time comes from the stat table and is counted down in updateUnit state 4.
			timer = GameWorld.getUnitValue(unitType, 9);

			if ((flags & 0x100) == 0) {
				flags |= 0x800;
				turretFlags |= 0x800;

				switch (unitType) {
				case 0:
				case 2:
				case 15:
					setAnimation(32 + direction);
					break;

				case 1:
				case 3:
				case 7:
				case 8:
				case 9:
					setAnimation(32 + direction);
					setAnim(80 + turretFacing);
					break;

				case 4:
				case 5:
				case 6:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					setAnimation(32 + facingOffset + direction);
					break;

				default:
					break;
				}

				if (hasTurret) {
					switch (unitType) {
					case 11:
					case 13:
						setAnim(80 + turretFacing);
						break;
					default:
						break;
					}
				}
			}

			GameWorld.decrementStat(5, unitType, team);

			if (team == 0) {
				GameWorld.playerUnitCount--;
			}

			if (team == 1) {
				GameWorld.enemyCount--;
			}
			break;

		// Undeploying reveals a team-1 unit again, then shares the animation setup with deploying.
		// Animation 88 is the deploy animation and 104 the undeploy one.
		case 11:
			if (team == 1) {
				flags &= ~0x10;
			}
			// fall through
		case 10:
			if (deployable && (flags & 0x100) == 0) {
				flags |= 0x800;

				if (newState == 10) {
					setAnimation(88 + direction);
				} else if (newState == 11) {
					setAnimation(104 + direction);
				}
			}
			break;

		default:
			break;
		}

		refreshPixelPos();
		subState = newState;
	}

	/**
	 * Writes into the existing array through Util.copyRect, so code holding pixelBounds sees the
	 * new bounds.
	 */
	private void refreshPixelPos() {
		pixelBounds = Util.copyRect(pixelBounds, getBounds());
	}

	/**
	 * Applies damage scaled by damageTable. A shield soaks damage first. At zero health, the XP is
	 * shared out and the unit gets the dead order. Any hit restarts regeneration and resets an
	 * unfinished deploy count.
	 */
	public final void takeDamage(int amount, int damageType) {
		regenTimer = 0;

		if (deployable && deployTimer < 16) {
			deployTimer = 0;
		}

		shieldFlag = 0;

		// For team 0, hitAlert is cleared only when the previous alert timer has expired, and the
		// timer restarts at 14. Cheat 3 makes team-0 units take no damage at all.
		if (team == 0) {
			if (hitAlertTimer < 0) {
				hitAlert = false;
			}

			hitAlertTimer = 14;

			if (GameScreen.isCheatActive(3)) {
				return;
			}
		} else {
			hitAlert = true;
		}

		int base = unitType * 34;
		short armorClass = GameWorld.unitTable[base + 7];
		// For example, 40 damage of type 1 against armor class 4 gives 40 * 32 >> 6 = 20.
		int dealt = amount * damageTable[damageType][armorClass] >> 6;

		// alarmCooldown rate-limits the alert to one per 130 ticks. updateUnit counts it down.
		if ((unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) && team == 0 && alarmCooldown == 0) {
			MissionHud.showMessage(867, -1, 50, true);
			alarmCooldown = 130;
		}

		if (health > 0) {
			// With 10 shield points, a 25-point hit empties the shield and takes 15 health.
			if (shieldHealth > 0) {
				if (dealt <= shieldHealth) {
					shieldHealth -= dealt;
				} else {
					health -= dealt - shieldHealth;
					shieldHealth = 0;
				}
			} else {
				health -= dealt;
			}

			if (health <= 0) {
				health = 0;
				int witnesses = 0;
				byte[] nearby = new byte[64];

				// enemies close by share the experience for the kill
				for (int i = 0; i < 64; i++) {
					Unit other;

					if ((other = (Unit) GameWorld.entities[i]).team != team && other.health > 0
							&& Math.abs(other.posX - posX) + Math.abs(other.posY - posY) < 120) {
						witnesses++;
						nearby[i] = 1;
					}
				}

				for (int i = 0; i < 64; i++) {
					if (nearby[i] == 1) {
						((Unit) GameWorld.entities[i]).gainExperience(5, unitType, witnesses);
					}
				}

				// Order 5 makes setOrder enter dying state 3 and lock out any further orders.
				setOrder(5, -1, -1, -1);
				GameWorld.clearEntityGroup(this);
			}
		}
	}

	/**
	 * Starts a turret animation from frame 0 and clears the finished bit. Used only for turret
	 * layers.
	 */
	final void setAnim(int newAnim) {
		turretAnim = newAnim;
		turretFrame = 0;
		turretFrameTimer = SpriteTable.entries[turretSprite].getFrameDuration(turretAnim, turretFrame);
		turretFlags &= ~0x20;
	}

	/**
	 * Finished when the frame timer is 0 or the finished bit set by the turret animation step in
	 * updateUnit is present.
	 */
	private boolean turretAnimDone() {
		if (turretFrameTimer != 0 && (turretFlags & 0x20) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Selection frame made of three nested rectangles, 50 by 20 plus two outer borders. It is not
	 * drawn for dead, hidden or unseen units.
	 */
	public final void drawRing(GfxPainter painter) {
		if (selected) {
			if (health <= 0) {
				return;
			}

			if ((flags & 0x10) != 0) {
				return;
			}

			if (!visibleToPlayer) {
				return;
			}

			int x = posX - CameraController.camX;
			int y = posY - CameraController.camY + GameScreen.hudHeight;
			int top = y - 5;
			int left = x - 25;
			int darkColor = 184645;
			int lightColor = 10222532;
			painter.setColor(darkColor);
			painter.drawRect(left, top, 50, 20);
			painter.setColor(lightColor);
			painter.drawRect(left - 1, top - 1, 52, 22);
			painter.setColor(darkColor);
			painter.drawRect(left - 2, top - 2, 54, 24);
		}
	}

	private void setTargetPos(int x, int y) {
		slots[0] = (short) x;
		slots[1] = (short) y;
	}

	/**
	 * Converts a path cell pair to the pixel centre of the cell. Cell 5 becomes 5 * 8 + 4 = 44.
	 */
	private void readPathPoint(int index) {
		slots[0] = (short) (((path[index] & 0xff) << 3) + 4);
		slots[1] = (short) (((path[index + 1] & 0xff) << 3) + 4);
	}

	private void setHomePos(int x, int y) {
		slots[2] = (short) x;
		slots[3] = (short) y;
	}

	public final void setOrderPoint(int x, int y) {
		orderX = (short) x;
		orderY = (short) y;
	}

	/**
	 * Clamps the goal into the map, from 1 to size minus 1. A pending request is reused with
	 * updateRequest instead of queuing a new one. A failed request gives guard order 0. Otherwise
	 * the unit waits in state 5 until the path arrives.
	 */
	private void moveTo(int x, int y) {
		if (x >= MapView.pixelWidth) {
			x = MapView.pixelWidth - 1;
		}

		if (x <= 0) {
			x = 1;
		}

		if (y >= MapView.pixelHeight) {
			y = MapView.pixelHeight - 1;
		}

		if (y <= 0) {
			y = 1;
		}

		if (pathHandle != -1) {
			pathHandle = PathFinder.updateRequest(pathHandle, posX, posY, x, y);
		} else {
			pathHandle = PathFinder.enqueueRequest(posX, posY, x, y);
		}

		if (pathHandle == -1) {
			setOrder(0, -1, -1, -1);
			return;
		}

		setState(5);
	}

	/**
	 * Turns the turret one step toward the body each call. The turning animation (56 plus facing)
	 * restarts only when it changes.
	 */
	private void alignTurret() {
		if (hasTurret && direction != turretFacing) {
			turretFacing = Actor.turnToward(direction, turretFacing);

			if (turretAnim != 56 + turretFacing) {
				setAnim(56 + turretFacing);
			}
		}
	}

	/**
	 * Starts an attack once the cooldown exceeds the scaled interval. For example, interval 30
	 * with the haste aura gives 30 * 70 / 100 = 21. A team timer with power value 20 then gives 21
	 * * 80 / 100 = 16. Otherwise the queued target is dropped.
	 */
	private void attemptAttack(boolean whileMoving) {
		short elapsed = attackCooldown;
		int hastePercent = 100;
		int teamPercent = 100;

		if (hasteAura) {
			hastePercent = 70;
		}

		if (GameWorld.markOfKaneTimers[team] > 0) {
			teamPercent = 100 - GameWorld.getPowerValue(8, 5);
		}

		if (elapsed > attackInterval * hastePercent / 100 * teamPercent / 100) {
			// The -1 makes updateUnit's increment bring the cooldown to 0 on the next tick. The
			// two-shot unit types use that 0 to fire their first round.
			attackCooldown = -1;
			int anim = 64;

			switch (unitType) {
			case 0:
			case 2:
			case 4:
			case 5:
			case 10:
			case 12:
			case 14:
			case 15:
				anim = 16;
				break;

			// Type 6 against a unit that is not type 4, 9 or 11 to 14 either keeps its
			// marked-attack animation (buffFlags bit 2) or places a new mark. A new mark has a
			// duration of 150000 / maxHealth, so a 500-health target stays marked for 300 ticks.
			// Any other case ends marking mode.
			case 6:
				{
					Actor target;

					if ((target = GameWorld.findEntityById(targetId)).kind == 5 && ((Unit) target).unitType != 11
							&& ((Unit) target).unitType != 12 && ((Unit) target).unitType != 13
							&& ((Unit) target).unitType != 14 && ((Unit) target).unitType != 9
							&& ((Unit) target).unitType != 4) {
						if ((buffFlags & 2) != 0) {
							anim = 48;
							break;
						}

						if ((buffFlags & 1) != 0 && !((Unit) target).marked) {
							anim = 40;
							((Unit) target).marked = true;
							((Unit) target).markTimer = 150000 / ((Unit) target).maxHealth;
							markedUnitId = target.getId();
							((Unit) target).markedByUnitId = getId();
							marking = true;
							buffFlags |= 2;
							abilityTimer = GameWorld.getAbilityValue(7, 2);
							break;
						}
					}

					buffFlags = 0;
					anim = 16;
					break;
				}

			case 9:
				if (weaponType == 10) {
					anim = 97;
				}
				break;

			case 11:
			case 13:
				if (!isMounted()) {
					anim = 16;
				}
				break;

			default:
				break;
			}

			// Recorded so firing state 7 knows whether to keep walking and which state to return
			// to afterwards.
			attackOnMove = whileMoving;
			regenTimer = 0;

			if (isMounted()) {
				if ((flags & 0x100) == 0) {
					setAnim(anim + turretFacing);
				}
			} else if ((flags & 0x100) == 0) {
				setAnimation(anim + facingOffset + direction);
			}

			// Enters firing state 7, whose frame checks release the projectiles.
			spawnHitEffect(1, 0, 0, 0);
			setState(7);
			return;
		}

		queuedTarget = -1;
	}

	// 0: still moving, 1: reached the end of the path, 2: blocked
	private int stepToward(int maxStep) {
		// A map cell value above 4 means blocked. A unit already standing on a blocked cell may
		// move onto another blocked one, so it cannot get stuck.
		short tx = slots[0];
		short ty = slots[1];
		int dx = tx - posX;
		int dy = ty - posY;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		int dist = adx + ady;
		boolean startBlocked = false;
		int result;

		if (moveDelay > 0) {
			result = 0;
		} else {
			if (MapView.cellAtPixel(posX, posY) > 4) {
				startBlocked = true;
			}

			// Within 4 pixels, or within one step, the unit snaps onto the waypoint.
			if (dist <= 4) {
				if (!startBlocked && MapView.cellAtPixel(tx, ty) > 4) {
					result = 2;
				} else {
					posX = tx;
					posY = ty;
					result = 1;
				}
			} else {
				direction = Actor.directionOf(dx, dy);

				if (dist <= maxStep) {
					if (!startBlocked && MapView.cellAtPixel(tx, ty) > 4) {
						result = 2;
					} else {
						posX = tx;
						posY = ty;
						result = 1;
					}
				} else {
					// The step is scaled so the longer axis moves maxStep. For dx 30, dy 10 and
					// step 6, the major axis is 30, giving a move of 6 and 2.
					int major = adx > ady ? adx : ady;
					int stepX = dx * maxStep / major;
					int stepY = dy * maxStep / major;
					posX += stepX;
					posY += stepY;
					result = 0;
				}
			}
		}

		if (result == 2) {
			return 2;
		}

		// On arrival, the next pair (2 bytes lower) becomes the target. After the last one, the
		// target point is cleared to -1, -1.
		if (result == 1) {
			pathIndex -= 2;

			if (pathIndex >= 0) {
				readPathPoint(pathIndex);
				return 0;
			}

			setTargetPos(-1, -1);
			return 1;
		}

		return 0;
	}

	/**
	 * Returns true when this unit overlaps no idle unit. Otherwise it starts a sidestep and
	 * returns false. The spacing is twice the summed radii, so 64 for two radius-8 units. The
	 * sidestep goes spacing minus own radius in a random one of 8 directions, with up to 30 tries
	 * to find an open cell.
	 */
	private boolean avoidCollision() {
		for (int i = 0; i < 64; i++) {
			Actor other;

			if (GameWorld.entityPresent[i] == 1 && (other = GameWorld.entities[i]) != this && other.kind == 5
					&& other.subState == 0) {
				int spacing = (collisionRadius + ((Unit) other).collisionRadius) << 1;

				if (Math.abs(posX - other.posX) + Math.abs(posY - other.posY) < spacing) {
					int tries = 30;
					int nx;
					int ny;

					do {
						int dir = Util.nextRandomBelow(64) & 7;
						nx = posX + Util.dirX[dir] * (spacing - collisionRadius);
						ny = posY + Util.dirY[dir] * (spacing - collisionRadius);
						tries--;
					} while (MapView.cellAtPixel(nx, ny) > 4 && tries > 0);

					setTargetPos(nx, ny);
					setState(1);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Sight is revealed only for teams 0 and 3 while the cursor is visible.
	 */
	private void revealSight() {
		if (GameScreen.cursorVisible && (team == 0 || team == 3)) {
			GameWorld.markCircleBlocked(posX, posY, sightRange);
		}
	}

	/**
	 * Handles engaging state 2. If the target is in range and in line of sight, the unit turns one
	 * step toward it, moving the turret if mounted and the body otherwise. It attacks once facing
	 * it. A target out of range leaves the unit idle for the order logic to chase. A lost target
	 * is cleared.
	 */
	private void followTarget() {
		Actor target;

		if ((target = GameWorld.findEntityById(targetId)) != null && target.getHealth() > 0) {
			int dx = target.posX - posX;
			int dy = target.posY - posY;
			int reach = 10;

			if (hero) {
				reach = 16;
			}

			if (Math.abs(dx) + Math.abs(dy) <= range && MapView.hasLineOfSight(this, target, reach)) {
				byte dir;

				if ((dir = Actor.directionOf(dx, dy)) != direction || isMounted() && dir != turretFacing) {
					if (isMounted()) {
						turretFacing = Actor.turnToward(dir, turretFacing);
					} else {
						direction = Actor.turnToward(dir, direction);
					}

					if ((flags & 0x100) == 0) {
						// Turret types use aim animation 40 plus turretFacing. Bodies use
						// animation 0 plus offset plus direction.
						int anim = 0;

						switch (unitType) {
						case 0:
						case 2:
						case 15:
							anim = 0;
							break;

						case 1:
						case 3:
						case 7:
						case 8:
						case 9:
							anim = 40;
							break;

						case 4:
						case 5:
						case 6:
							anim = 0;
							break;

						case 10:
						case 12:
						case 14:
							anim = 0;
							break;

						case 11:
						case 13:
							if (isMounted()) {
								anim = 40;
							}
							break;

						default:
							break;
						}

						if (isMounted()) {
							if (turretAnim != anim + turretFacing) {
								setAnim(anim + turretFacing);
							}
						} else {
							if (animSeq != anim + facingOffset + direction) {
								setAnimation(anim + facingOffset + direction);
							}

							refreshPixelPos();
						}
					}
				}

				if (isMounted()) {
					if (turretFacing == dir) {
						attemptAttack(false);
						return;
					}
				} else if (direction == dir) {
					attemptAttack(false);
				}
				return;
			}

			setState(0);
			return;
		}

		targetId = -1;

		if (target != null && target.kind == 13 && target.getHealth() <= 0) {
			setOrder(1, -1, -1, -1);
			return;
		}

		setState(0);
	}

	/**
	 * Runs per hit with the victim. Ready passives are spent here. Ability 12 switches the shot to
	 * weapon 5. Ability 15 switches to weapon 1 against units whose stat 7 is 1, and otherwise
	 * uses weapon 4. Ability 18 poisons the victim. Ability 19 enrages a deployed unit.
	 */
	public final void triggerPassive(Actor victim) {
		if (abilityId != -1) {
			switch (abilityId) {
			case 12:
				if (abilityReady) {
					abilityReady = false;
					abilityCharge = 0;
					weaponType = 5;
					return;
				}
				weaponType = 0;
				return;

			case 15:
				{
					new StringBuffer().append("Mammoth passive ability _bIsPassiveAbilityActivated = ").append(abilityReady)
							.toString();
					Actor target = GameWorld.findEntityById(targetId);

					if (target.kind == 5) {
						Unit targetUnit = (Unit) GameWorld.findEntityById(targetId);

						if (abilityReady && GameWorld.getUnitValue(targetUnit.unitType, 7) == 1) {
							GameWorld.spawnOwnedPopup(49, 0, posX, posY, 40, 82, 33, getId());
							abilityReady = false;
							abilityCharge = 0;
							weaponType = 1;
							return;
						}

						weaponType = 4;
					}
					return;
				}

			case 18:
				if (abilityReady && victim.kind == 5) {
					GameWorld.spawnOwnedPopup(47, 0, posX, posY, 40, 93, 33, getId());
					abilityReady = false;
					abilityCharge = 0;
					((Unit) victim).poisoned = true;
					((Unit) victim).poisonTicks = 0;
					new StringBuffer().append("Passive ability for scorpion interval: ").append(abilityCooldown).toString();
				}
				return;

			case 19:
				if (abilityReady && deployTimer >= 16) {
					GameWorld.spawnOwnedPopup(48, 0, posX, posY, 40, 90, 33, getId());
					enraged = true;
					abilityReady = false;
					abilityCharge = 0;
					return;
				}
				enraged = false;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Chase behaviour for orders 9 and 10. It engages targets within the leash. With no target it
	 * finishes its path, then guards once clear of other units. While moving it retargets and
	 * moves its home point to each new target.
	 */
	private void updateChase(boolean retarget) {
		if (subState == 5) {
			return;
		}

		if (targetId != -1) {
			if (subState == 1 && Math.abs(slots[2] - posX) + Math.abs(slots[3] - posY) > leashRange) {
				targetId = -1;
				retargetTimer = 6;
				setState(0);
				return;
			}

			Actor target;

			if ((target = GameWorld.findEntityById(targetId)) != null && target.getHealth() > 0) {
				if (subState != 2 && subState != 7 && Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= range) {
					int reach = 10;

					if (hero) {
						reach = 16;
					}

					if (MapView.hasLineOfSight(this, target, reach)) {
						setState(2);
						return;
					}

					if (subState != 5 && subState != 1) {
						moveTo(target.posX, target.posY);
					}
					return;
				}

				if (subState == 0) {
					moveTo(target.posX, target.posY);
				}
				return;
			}

			targetId = -1;
			setState(0);
			retargetTimer = 6;
			return;
		}

		if (subState == 0) {
			if (pathIndex >= 0) {
				moveTo(((path[0] & 0xff) << 3) + 4, ((path[1] & 0xff) << 3) + 4);
				return;
			}

			if (avoidCollision()) {
				setOrder(1, -1, -1, -1);
				return;
			}
		} else {
			retargetTimer--;

			if (retargetTimer <= 0) {
				retargetTimer = 2;
				int reach = 10;

				if (hero) {
					reach = 16;
				}

				int searchRange = range > sightRange ? sightRange : range;
				Actor found;

				if ((flags & 0x4000) == 0 && (found = findTarget(team, searchRange, range, reach, retarget)) != null
						&& targetId != found.getId()) {
					targetId = found.getId();
					showTargetLine = false;
					setHomePos(found.posX, found.posY);
				}
			}
		}
	}

	/**
	 * Leaving guard clears the home point. Leaving the dead order is impossible. The order point
	 * is cleared before the new order runs.
	 */
	public final void setOrder(int newOrder, int target, int x, int y) {
		switch (this.orderType) {
		case 1:
			setHomePos(-1, -1);
			break;

		case 5:
			return;

		default:
			break;
		}

		orderX = -1;
		orderY = -1;
		this.orderType = newOrder;

		switch (newOrder) {
		// A burrowed unit stores the move point so unburrow state 8 can resume the move once its
		// animation ends.
		case 2:
			if (deployed) {
				toggleBurrow(false);
				setOrderPoint(x, y);
			}

			moveToPoint(x, y);
			return;

		case 3:
			if (deployed) {
				toggleBurrow(false);
			}

			if (target != -1) {
				attackTarget(target, x, y);
				return;
			}

			// An attack order without a target becomes a chase toward x, y.
			setOrder(9, target, x, y);
			return;

		case 5:
			targetId = -1;
			setState(3);
			return;

		case 6:
			if (health > 0) {
				Actor other = GameWorld.findEntityById(target);

				if (other == null) {
					setOrder(0, -1, -1, -1);
					return;
				}

				targetId = target;
			}
			return;

		// Waypoint order. The target parameter is a trigger id, whose triggerData entries give the
		// position (index + 1, + 2) and the wait time (index + 4).
		case 8:
			if (health > 0 && !deployed) {
				targetId = -1;
				retargetTimer = 0;
				int triggerIndex = EntityTable.findTrigger(target);
				waypointId = target;

				if (triggerIndex < 0) {
					setOrder(0, -1, -1, -1);
					return;
				}

				waypointWait = EntityTable.triggerData[triggerIndex + 4] & 0xffff;
				moveTo(EntityTable.triggerData[triggerIndex + 1] & 0xffff, EntityTable.triggerData[triggerIndex + 2] & 0xffff);
			}
			return;

		case 9:
		case 10:
			if (health > 0 && !deployed) {
				// A chase with no point, where x and y are both negative, becomes a guard order.
				if (x < 0 && y < 0) {
					setOrder(0, -1, -1, -1);
					return;
				}

				moveTo(x, y);
			}
			return;

		case 11:
			stopOrders();
			return;

		// Order 0 and any unlisted order become guard order 1 at the current position.
		default:
			this.orderType = 1;
			stopOrders();
			return;
		}
	}

	/**
	 * Clears target and path and goes idle. The current position becomes the home point that guard
	 * leash checks use.
	 */
	private void stopOrders() {
		if (health <= 0) {
			return;
		}

		targetId = -1;
		retargetTimer = 0;
		pathIndex = -1;
		setState(0);
		setHomePos(posX, posY);
	}

	private void moveToPoint(int x, int y) {
		if (health <= 0) {
			return;
		}

		targetId = -1;
		retargetTimer = 0;
		moveTo(x, y);
	}

	/**
	 * If the target cannot be attacked, the unit falls back to a move order toward x, y, unless
	 * the target is kind 13 with slots[3] at or below 0. Otherwise it engages at once when in
	 * range and in line of sight, or else paths to x, y, defaulting to the target's position.
	 */
	private void attackTarget(int target, int x, int y) {
		if (health <= 0) {
			return;
		}

		int reach = 10;

		if (hero) {
			reach = 16;
		}

		Actor other;

		if ((other = GameWorld.findEntityById(target)) == null) {
			setOrder(0, -1, -1, -1);
			return;
		}

		if (!Actor.canAttack(other, this)) {
			if (other.kind != 13 || other.slots[3] > 0) {
				setOrder(2, -1, x, y);
			}
			return;
		}

		targetId = target;

		if (Math.abs(other.posX - posX) + Math.abs(other.posY - posY) <= range && MapView.hasLineOfSight(this, other, reach)) {
			setState(2);
			return;
		}

		if (x == -1 && y == -1) {
			x = other.posX;
			y = other.posY;
		}

		moveTo(x, y);
	}

	/**
	 * Sets the standing pose. Nothing changes while animations are locked (flag 0x100) or while
	 * burrowed. Marking type 6 uses pose 56, and a deployed type 7 uses pose 96.
	 */
	private void playIdleAnim() {
		if ((flags & 0x100) != 0) {
			return;
		}

		if (deployed) {
			return;
		}

		flags &= ~0x800;
		turretFlags &= ~0x800;

		switch (unitType) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 15:
			setAnimation(0 + direction);
			break;

		case 1:
		case 3:
		case 8:
		case 9:
			setAnimation(0 + direction);
			setAnim(40 + turretFacing);
			break;

		case 6:
			{
				Actor target;

				if ((target = GameWorld.findEntityById(targetId)) != null && (buffFlags & 1) != 0 && target.kind == 5) {
					setAnimation(56 + direction);
					break;
				}

				setAnimation(0 + direction);
				break;
			}

		case 7:
			if (deployTimer >= 16) {
				setAnimation(96 + direction);
			} else {
				setAnimation(0 + direction);
			}
			setAnim(40 + turretFacing);
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			setAnimation(0 + facingOffset + direction);
			break;

		default:
			break;
		}

		if (hasTurret) {
			switch (unitType) {
			case 11:
			case 13:
				setAnim(40 + turretFacing);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Walking pose: body 8 plus offset plus direction, and turret 56 plus facing. A deployed type
	 * 7 walks with pose 96. Animations restart only when they change.
	 */
	private void playWalkAnim() {
		if ((flags & 0x100) != 0) {
			return;
		}

		flags &= ~0x800;
		turretFlags &= ~0x800;
		int turretBase = 0;
		int bodyAnim;

		switch (unitType) {
		case 0:
		case 2:
		case 15:
			bodyAnim = 8;
			break;

		case 7:
			if (deployTimer >= 16) {
				bodyAnim = 96;
			} else {
				bodyAnim = 8;
			}
			turretBase = 56;
			break;

		default:
			bodyAnim = 8;
			turretBase = 56;
			break;
		}

		if (animSeq != bodyAnim + facingOffset + direction) {
			setAnimation(bodyAnim + facingOffset + direction);
		}

		if (hasTurret && turretAnim != turretBase + turretFacing) {
			setAnim(turretBase + turretFacing);
		}

		refreshPixelPos();
	}

	/**
	 * Turning pose for deploy-capable types, which is animation 88 plus offset. The move and
	 * burrow turning code both wait on it.
	 */
	private void playDeployAnim() {
		if ((flags & 0x100) != 0) {
			return;
		}

		flags &= ~0x800;
		turretFlags &= ~0x800;

		if (animSeq != 88 + facingOffset + direction) {
			setAnimation(88 + facingOffset + direction);
		}

		if (hasTurret && turretAnim != 56 + turretFacing) {
			setAnim(56 + turretFacing);
		}

		refreshPixelPos();
	}

	/**
	 * Only types with stat 19 above 0 crush. An enemy unit of a team other than 2 with stat 20
	 * above 0 within 16 pixels dies at once and leaves a splat. Hidden units and team 0 under
	 * cheat 3 are spared. Props in slots 160 to 189 within 32 pixels advance one animation once,
	 * and flag 8 prevents repeats.
	 */
	private void crushNearby() {
		int crushPower = GameWorld.getUnitValue(unitType, 19);

		if (crushPower > 0) {
			for (int i = 0; i < 64; i++) {
				Actor other;
				Unit victim;

				if (GameWorld.entityPresent[i] == 1 && (other = GameWorld.entities[i]).kind == 5
						&& (victim = (Unit) other).team != team && victim.team != 2 && victim.health > 0) {
					int crushable = GameWorld.getUnitValue(victim.unitType, 20);

					if (GameScreen.isCheatActive(3) && victim.team == 0) {
						crushable = 0;
					}

					if ((victim.flags & 0x10) != 0) {
						crushable = 0;
					}

					if (crushable > 0 && Math.abs(posX - victim.posX) + Math.abs(posY - victim.posY) <= 16) {
						gainExperience(5, victim.unitType, 1);
						victim.health = 0;
						victim.setOrder(5, -1, 0, 0);
						victim.crushed = true;
					}
				}
			}

			for (int i = 160; i < 190; i++) {
				Actor prop;

				if (GameWorld.entityPresent[i] == 1 && ((prop = GameWorld.entities[i]).flags & 8) == 0
						&& Math.abs(posX - prop.posX) + Math.abs(posY - prop.posY) <= 32) {
					prop.setAnimation(prop.animSeq + 1);
					prop.flags |= 8;
				}
			}
		}
	}

	/**
	 * Source 5 awards stat 10 of the victim type and source 6 stat 15, multiplied by 1.5 under the
	 * XP aura and divided among sharers. Value 40 with the aura, shared by 2, gives 40 * 150 / 100
	 * / 2 = 30.
	 */
	final void gainExperience(int source, int victimType, int sharedBy) {
		if (source == 5) {
			if (xpAura) {
				experience += GameWorld.getUnitValue(victimType, 10) * 150 / 100 / sharedBy;
			} else {
				experience += GameWorld.getUnitValue(victimType, 10) / sharedBy;
			}
		} else if (source == 6) {
			if (xpAura) {
				experience += GameWorld.getUnitValue(victimType, 15) * 150 / 100 / sharedBy;
			} else {
				experience += GameWorld.getUnitValue(victimType, 15) / sharedBy;
			}
		}

		// On each level up the current damage is multiplied again. Damage 20 with 10 per level
		// becomes 22, then 22 * 120 / 100 = 26. The interval is recomputed from the table value.
		// With 30, a cut of 10 per level and level 2, it becomes 24.
		if (experience >= xpThreshold && bonusLevel <= 2) {
			bonusLevel++;
			experience = 0;

			if (damage < 0) {
				damage = GameWorld.getWeaponValue(weaponType, 0);
			}

			damage = damage * (100 + bonusLevel * damagePerLevel) / 100;
			attackInterval = GameWorld.getUnitValue(unitType, 5);
			attackInterval = attackInterval * (100 - bonusLevel * intervalCutPerLevel) / 100;
		}
	}

	/**
	 * Moves the unit to the centre of a free cell that MapView.findFreeCell finds within 16 cells
	 * of its current cell, if there is one.
	 */
	public final void relocate() {
		if (MapView.findFreeCell(posX / 8, posY / 8, 16)) {
			setPosition((MapView.resultX << 3) + 4, (MapView.resultY << 3) + 4);
			refreshPixelPos();
		}
	}

	public final Unit spawnUnit(int type, int level) {
		Unit spawned;

		// Teams 0 and 3 spawn team-0 units. Successful spawns are counted per team in unitCounts.
		if (team != 0 && team != 3) {
			spawned = GameWorld.spawnUnit(type, posX, posY, team, direction, (byte) level);
		} else {
			spawned = GameWorld.spawnUnit(type, posX, posY, 0, direction, (byte) level);
		}

		if (spawned != null) {
			if (team == 0) {
				GameWorld.unitCounts[2]++;
			} else if (team == 1) {
				GameWorld.unitCounts[3]++;
			}
		}

		return spawned;
	}

	/**
	 * Writes team + 1 into every passable cell (value 4 or below) of a 34-by-34 cell square around
	 * the unit. Team 3 writes 1, like team 0, and releasing writes 0. A team-1 unit at cell 20, 20
	 * claims cells 3 to 36 on both axes with value 2.
	 */
	public final void paintTerritory(boolean claim) {
		int cx = posX / 8;
		int cy = posY / 8;
		int cellVal;

		if ((cellVal = team) == 3) {
			cellVal = 0;
		}

		cellVal++;

		if (!claim) {
			cellVal = 0;
		}

		for (int ty = cy - 17; ty < cy + 17; ty++) {
			for (int tx = cx - 17; tx < cx + 17; tx++) {
				if (MapView.cellAt(tx, ty) <= 4) {
					MapView.setCell(tx, ty, cellVal);
				}
			}
		}
	}

	/**
	 * Only types 11 to 14 burrow, and never while already turning into place. Teams 0 and 3 need
	 * bit 0 of the player mask. Burrowing hands the turning and claiming to state 9. Unburrowing
	 * releases the territory and collision at once, then plays animation 97 in state 8.
	 */
	public final void toggleBurrow(boolean deploy) {
		if (unitType != 11 && unitType != 12 && unitType != 13 && unitType != 14 || subState == 9) {
			return;
		}

		if (team != 0 && team != 3 || (GameWorld.allowedMask & 1) != 0) {
			if (deploy && !deployed) {
				flags |= 0x800;
				deployed = true;
				setState(9);
				return;
			}

			if (!deploy && deployed) {
				deployed = false;
				paintTerritory(false);
				GameWorld.drawBuildingCollision(posX, posY, 8, 0);
				setState(8);
				flags |= 0x800;
				setAnimation(97 + facingOffset);
			}
		}
	}

	/**
	 * Heals same-side units and creatures in slots 0 to 159 within the ability range, capping each
	 * at its maximum. Each healed one gets an effect above it. The cooldown is read from ability
	 * 5's table entry.
	 */
	private void healNearby() {
		int cx = posX;
		int cy = posY;
		int healRange = GameWorld.getAbilityValue(2, 4);
		int healAmount = GameWorld.getAbilityValue(2, 5);

		for (int i = 0; i < 160; i++) {
			if (GameWorld.entityPresent[i] == 1 && GameWorld.entities[i].kind == 5 && ((Unit) GameWorld.entities[i]).team == team
					&& ((Unit) GameWorld.entities[i]).health > 0) {
				int dist = Math.abs(GameWorld.entities[i].posX - cx) + Math.abs(GameWorld.entities[i].posY - cy);

				if (dist < healRange && ((Unit) GameWorld.entities[i]).health < ((Unit) GameWorld.entities[i]).maxHealth) {
					Unit ally = (Unit) GameWorld.entities[i];
					ally.health = (short) (ally.health + healAmount > ally.maxHealth ? (int) ally.maxHealth : ally.health + healAmount);
					int fx = ally.posX - 10 - 5;
					int fy = ally.pixelBounds[1] - 3 - 1;
					GameWorld.allocEntity(2).configure(fx, fy, 28, 11, 512, 4, -1, 3);
				}
			} else if (GameWorld.entityPresent[i] == 1 && GameWorld.entities[i].kind == 6
					&& ((Creature) GameWorld.entities[i]).side == team) {
				int dist = Math.abs(GameWorld.entities[i].posX - cx) + Math.abs(GameWorld.entities[i].posY - cy);

				if (dist < healRange && ((Creature) GameWorld.entities[i]).health < ((Creature) GameWorld.entities[i]).maxHealth) {
					Creature creature = (Creature) GameWorld.entities[i];
					creature.health = (short) (creature.health + healAmount > creature.maxHealth ? (int) creature.maxHealth
							: creature.health + healAmount);
					int fx = creature.posX - 10 - 5;
					int fy = creature.bounds[1] - 3 - 1;
					GameWorld.allocEntity(2).configure(fx, fy, 28, 11, 512, 4, -1, 3);
				}
			}
		}

		GameWorld.allocEntity(2).configure(cx, cy, 28, 10, 512, 6, -1, 0);
		abilityTimer = GameWorld.getAbilityValue(5, 2);
	}

	/**
	 * Gives every living same-team unit within range a damage multiplier for a number of ticks.
	 * updateUnit counts it down and firing state 7 applies it.
	 */
	private void boostAllies() {
		int cx = posX;
		int cy = posY;
		int boostRange = GameWorld.getAbilityValue(4, 4);
		int boostAmount = GameWorld.getAbilityValue(4, 5);
		int boostTicks = GameWorld.getAbilityValue(4, 7);

		for (int i = 0; i < 64; i++) {
			if (GameWorld.entityPresent[i] == 1 && GameWorld.entities[i].kind == 5 && ((Unit) GameWorld.entities[i]).team == team
					&& ((Unit) GameWorld.entities[i]).health > 0
					&& Math.abs(GameWorld.entities[i].posX - cx) + Math.abs(GameWorld.entities[i].posY - cy) <= boostRange) {
				new StringBuffer().append(" Damage increased unit! amount ").append(boostAmount).toString();
				((Unit) GameWorld.entities[i]).buffTimer = boostTicks;
				((Unit) GameWorld.entities[i]).buffMultiplier = boostAmount;
			}
		}

		GameWorld.allocEntity(2).configure(cx, cy, 28, 10, 512, 6, -1, 0);
		abilityTimer = GameWorld.getAbilityValue(5, 2);
	}

	// makes every enemy that targets this unit lose it
	private void resetTargetsAll() {
		// Counts the unit as deployed, stops it, and then clears this unit's id from every enemy
		// unit and creature outside team 2.
		deployTimer = 16;
		targetId = -1;
		setState(0);
		setOrder(0, -1, -1, -1);
		int selfId = getId();

		for (int i = 0; i < 160; i++) {
			if (GameWorld.entityPresent[i] == 1) {
				Actor other;

				if ((other = GameWorld.entities[i]).kind == 5) {
					Unit unit;

					if ((unit = (Unit) other).team != team && unit.team != 2 && unit.targetId == selfId) {
						unit.targetId = -1;
					}
				} else {
					Creature creature;

					if (other.kind == 6 && (creature = (Creature) other).side != team && creature.side != 2
							&& creature.attackTargetId == selfId) {
						creature.attackTargetId = -1;
					}
				}
			}
		}

		abilityTimer = GameWorld.getAbilityValue(8, 2);
	}

	/**
	 * Draws the ground shadow, frame 17 of sprite 28, for living, unhidden and visible units.
	 */
	public final void drawShadow() {
		if ((flags & 0x10) != 0) {
			return;
		}

		if (health <= 0) {
			return;
		}

		if (!visibleToPlayer) {
			return;
		}

		SpriteTable.entries[28].drawFrameAtAnchor(17, 0 + posX - CameraController.camX,
				GameScreen.hudHeight + posY - CameraController.camY, 0, 17);
	}

	/**
	 * Runs the ability given by stat 30 of the unit type and sets abilityTimer as its cooldown.
	 * announce shows the text popup that abilityTextId also names.
	 */
	final void useAbility(boolean announce) {
		switch (GameWorld.getUnitValue(unitType, 30)) {
		case 0:
			return;

		case 1:
			{
				if (announce) {
					GameWorld.spawnTextPopup(posX, posY, 40, 85);
				}

				int cx = posX;
				int cy = posY;
				int radius = GameWorld.getAbilityValue(1, 4);
				int duration = GameWorld.getAbilityValue(1, 7);

				// Stuns living, unhidden enemy units outside types 11 to 14 within the radius.
				// Each one gets a kind-121 marker that lasts as long as the stun.
				for (int i = 0; i < 454; i++) {
					if (GameWorld.entityPresent[i] == 1 && GameWorld.entities[i].kind == 5
							&& ((Unit) GameWorld.entities[i]).team != team && ((Unit) GameWorld.entities[i]).health > 0
							&& (((Unit) GameWorld.entities[i]).flags & 0x10) == 0
							&& (((Unit) GameWorld.entities[i]).unitType < 11 || ((Unit) GameWorld.entities[i]).unitType > 14)) {
						int dist = Math.abs(GameWorld.entities[i].posX - cx) + Math.abs(GameWorld.entities[i].posY - cy);

						if (dist < radius) {
							Unit victim = (Unit) GameWorld.entities[i];
							victim.stunTicks = duration;
							Actor stunMarker = GameWorld.allocEntity(121);
							int[] markerPos = victim.getSpriteFrameBounds(3, 0);
							stunMarker.spawnAt(duration, markerPos[0], markerPos[1]);
						}
					}
				}

				GameWorld.allocEntity(2).configure(cx, cy, 28, 8, 512, 6, -1, 0);
				abilityTimer = GameWorld.getAbilityValue(1, 2);
				return;
			}

		case 2:
			if (announce) {
				GameWorld.spawnTextPopup(posX, posY, 40, 84);
			}
			healNearby();
			return;

		case 3:
			if (announce) {
				GameWorld.spawnTextPopup(posX, posY, 40, 86);
			}
			weaponType = 7;
			bonusDamage = GameWorld.getAbilityValue(3, 5);
			abilityTimer = GameWorld.getAbilityValue(3, 2);
			return;

		case 4:
			if (announce) {
				GameWorld.spawnTextPopup(posX, posY, 40, 87);
			}
			boostAllies();
			return;

		case 5:
			{
				if (announce) {
					GameWorld.spawnTextPopup(posX, posY, 40, 88);
				}

				int cx = posX;
				int cy = posY;
				int radius = GameWorld.getAbilityValue(5, 4);
				int shieldAmount = GameWorld.getAbilityValue(5, 6);

				// Shields living same-team units other than type 4 that have no shield. Each gets
				// full shieldHealth equal to shieldMax and a kind-123 effect that updateUnit keeps
				// on the unit.
				for (int i = 0; i < 454; i++) {
					if (GameWorld.entityPresent[i] == 1 && GameWorld.entities[i].kind == 5
							&& ((Unit) GameWorld.entities[i]).team == team && ((Unit) GameWorld.entities[i]).health > 0
							&& ((Unit) GameWorld.entities[i]).unitType != 4
							&& Math.abs(GameWorld.entities[i].posX - cx) + Math.abs(GameWorld.entities[i].posY - cy) < radius
							&& ((Unit) GameWorld.entities[i]).shieldHealth <= 0) {
						Unit ally = (Unit) GameWorld.entities[i];
						new StringBuffer().append("unit type = ").append(ally.unitType).toString();
						ally.shieldHealth = (short) shieldAmount;
						ally.shieldMax = ally.shieldHealth;
						ally.shieldTick = 0;
						ally.shieldEffect = GameWorld.allocEntity(123);
						ally.shieldEffect.initImpact(ally.posX, ally.pixelBounds[1] + 6);
					}
				}

				abilityTimer = GameWorld.getAbilityValue(5, 2);
				return;
			}

		case 6:
			if (announce) {
				GameWorld.spawnTextPopup(posX, posY, 40, 94);
			}
			// The boost is reverted by the weaponBoosted check in updateUnit.
			weaponBoosted = true;
			weaponType = 2;
			abilityTimer = GameWorld.getAbilityValue(6, 2);
			return;

		case 7:
			// Arms marking only when no mark state is active. attemptAttack then places the mark
			// on the next suitable shot.
			if (buffFlags == 0) {
				if (announce) {
					GameWorld.spawnTextPopup(posX, posY, 40, 97);
				}

				if (buffFlags == 0) {
					buffFlags |= 1;
				}
				return;
			}
			break;

		case 8:
			// Allowed only before the unit has finished deploying.
			if (deployable && deployTimer < 16) {
				if (announce) {
					GameWorld.spawnTextPopup(posX, posY, 40, 95);
				}
				resetTargetsAll();
				return;
			}
			break;

		case 9:
			if (announce) {
				GameWorld.spawnTextPopup(posX, posY, 40, 96);
			}
			sweepAttack = true;
			sweepRange = GameWorld.getAbilityValue(9, 4);
			abilityTimer = GameWorld.getAbilityValue(9, 2);
			break;

		case 10:
			if (announce) {
				GameWorld.spawnTextPopup(posX, posY, 40, 98);
			}
			empowered = true;
			// Weapon 10 fires on frame 6 in state 7 and gives type 9 attack animation 97.
			weaponType = 10;
			abilityTimer = GameWorld.getAbilityValue(10, 2);
			return;

		default:
			break;
		}
	}

	/**
	 * Sends the unit to its team's factory under a move order. While rushTimer runs, steps are
	 * multiplied, firing is suppressed and drawStatus shows the rush text. Arriving clears it.
	 */
	public final void rallyToFactory() {
		int x = GameWorld.factories[team].posX;
		int y = GameWorld.factories[team].posY;
		rushTimer = GameWorld.getPowerValue(13, 6);
		setOrder(2, -1, x, y);
	}

	/**
	 * Types 11 and 13 gain a turret layer drawn with the body sprite. Facing -1 matches no
	 * direction, so alignTurret turns it and sets the animation at once.
	 */
	final void attachRider() {
		if (unitType != 11 && unitType != 13) {
			return;
		}

		hasTurret = true;
		turretSprite = spriteId;
		turretFacing = -1;
		alignTurret();
	}

	/**
	 * Turret types other than 11 and 13 always aim with the turret. Types 11 and 13 do so only
	 * while riderState is 1.
	 */
	private boolean isMounted() {
		if (!hasTurret) {
			return false;
		}

		if (unitType != 11 && unitType != 13) {
			return true;
		}

		if (riderState == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Lets a unit cast on its own using the enemy upgrade mask, once abilityTimer is 0. wantedTeam
	 * 0 means a team-0 unit in radius triggers the cast. Support abilities (2, 4, 5) first look
	 * for a team-1 unit, which for healing must be under 300 health. Ability 7 casts at most once
	 * every 56 frames across all units.
	 */
	final boolean tryAutoCast() {
		int ability = GameWorld.getUnitValue(unitType, 30);

		if (abilityTimer == 0 && ability != -1 && ability != 0 && (1 << ability & GameWorld.enemyUpgrades) != 0) {
			int wantedTeam = 0;
			int radius = 0;
			int maxHp = 10000;

			switch (ability) {
			case 1:
				wantedTeam = 0;
				radius = GameWorld.getAbilityValue(ability, 4);
				break;

			case 2:
				wantedTeam = 1;
				radius = GameWorld.getAbilityValue(ability, 4);
				maxHp = 300;
				break;

			case 3:
			case 6:
			case 8:
			case 9:
			case 10:
				wantedTeam = 0;
				radius = range;
				break;

			case 4:
			case 5:
				wantedTeam = 1;
				radius = GameWorld.getAbilityValue(ability, 4);
				break;

			case 7:
				if (GameScreen.frameCount - GameScreen.lastAutoCastFrame < 56) {
					return false;
				}
				wantedTeam = 0;
				radius = range;
				break;

			default:
				break;
			}

			for (int i = 0; i < 64; i++) {
				if (GameWorld.entityPresent[i] == 1 && ((Unit) GameWorld.entities[i]).team == wantedTeam
						&& ((Unit) GameWorld.entities[i]).health > 0 && ((Unit) GameWorld.entities[i]).health < maxHp
						&& !((Unit) GameWorld.entities[i]).marked
						&& Math.abs(GameWorld.entities[i].posX - posX) + Math.abs(GameWorld.entities[i].posY - posY) < radius) {
					if (wantedTeam == 0) {
						if (ability == 7) {
							GameScreen.lastAutoCastFrame = GameScreen.frameCount;
						}

						if (visibleToPlayer) {
							useAbility(true);
						} else {
							useAbility(false);
						}
						return true;
					}

					// an ally needs support; look for an enemy near it instead
					wantedTeam = 0;
					radius = 3 * range;
					maxHp = 10000;
					i = 0;
				}
			}
		}

		return false;
	}

	/**
	 * Types 0 to 4, 11, 12 and 15 fire projectile kind 0, and the rest kind 1.
	 */
	private int projectileKind() {
		switch (unitType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 11:
		case 12:
		case 15:
			return 0;
		default:
			return 1;
		}
	}

	/**
	 * Maps an ability number to the popup text id that useAbility announces it with. Unknown
	 * numbers give 0.
	 */
	static int abilityTextId(int ability) {
		int textId = 0;

		switch (ability) {
		case 1:
			textId = 85;
			break;
		case 2:
			textId = 84;
			break;
		case 3:
			textId = 86;
			break;
		case 4:
			textId = 87;
			break;
		case 5:
			textId = 88;
			break;
		case 6:
			textId = 94;
			break;
		case 7:
			textId = 97;
			break;
		case 8:
			textId = 95;
			break;
		case 9:
			textId = 96;
			break;
		case 10:
			textId = 98;
			break;
		default:
			break;
		}

		return textId;
	}

	/**
	 * Moves the unit between teams. It transfers the stat counters, selection, groups and the
	 * team-1 AI slot count. updateOverlap is called once with health 0 under the old team and
	 * again with health restored under the new one.
	 */
	public final void changeTeam(int newTeam) {
		if (team == newTeam) {
			return;
		}

		GameWorld.decrementStat(5, unitType, team);
		GameWorld.incrementStat(5, unitType, newTeam);
		byte oldGroup = this.assignedGroup;
		selected = false;

		if (team == 0) {
			GameWorld.playerUnitCount--;
			GameWorld.clearEntityGroup(this);
		}

		if (team == 1) {
			GameWorld.enemyCount--;
		}

		if (this.assignedGroup > 0 && team == 1) {
			byte group = this.assignedGroup;

			if (UnitAi.slotTable[group][0] > 0) {
				UnitAi.slotTable[group][0]--;
			}
		}

		short savedHealth = this.health;
		this.health = 0;
		EntityTable.updateOverlap(this, posX, posY);
		team = (byte) newTeam;

		if (team == 0) {
			GameWorld.playerUnitCount++;
			GameWorld.setEntityGroup(this, oldGroup);
		}

		if (team == 1) {
			GameWorld.enemyCount++;
		}

		this.health = savedHealth;
		EntityTable.updateOverlap(this, posX, posY);

		// A factory becomes the new team's factory. If it is burrowed, its territory is painted
		// over with the new team's value.
		if (unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) {
			GameWorld.factories[team] = this;

			if (deployed) {
				paintTerritory(true);
				GameWorld.drawCollisionTile(posX, posY, 8);
			}
		}
	}
}
