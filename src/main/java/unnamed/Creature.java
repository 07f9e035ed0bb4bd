package unnamed;

/**
 * Typed unit actor with health, side, health bar and a map footprint.
 */
public final class Creature extends Actor {
    /** Collision box. */
    int[]   bounds;
    /** Unit type; row index into GameWorld.structureTable. */
    byte    type;
    /** Team side. */
    byte    side;
    /** Faction variant used to pick frames and palettes. */
    byte    variant;
    /** Active flag. */
    public boolean active         = false;
    /** Current health. */
    short   health;
    /** Max health. */
    short   maxHealth;
    /** Frame count of the last hit while charging. */
    long    lastActionTime;
    /** Time of the last damage taken. */
    long    timestamp;
    /** Low-health flag (set when health < 50%). */
    boolean lowHealth             = false;
    boolean attackable;
    boolean canMove;
    int     speed;
    int     attackDamage;
    int     defense;
    /** Column into Unit.damageTable. */
    int     armorColumn;
    int     weaponType;
    /** Target index in entity list. */
    int     attackTargetId;
    int     pathIndex;
    /** Whether the health bar and marker are drawn next frame. */
    boolean needsRedraw;
    boolean wasHit;
    byte    idleTimer;
    byte    frameIndex;
    byte    moveStep;
    /** Selected flag. */
    boolean selected;
    /** Last movement target (-1 = none). */
    int     lastTarget    = -1;
    byte    stepCount;
    int     waitTicks;
    byte    pauseTimer;
    /** Index into EntityTable.linkData (-1 = none). */
    short   pathNode;
    /** Alive flag. */
    boolean alive;
    int     captureTeam = 2;
    /** Ticks since the last shot; the attack animation plays once it passes speed. */
    int     attackTicks;
    /** Attack range in pixels: column 8, in tiles, times 8. */
    int     entityTableA;
    /** Id of the entity shown with this structure (-1 = none); hidden with it under fog. */
    int     attachedId = -1;
    /** Set while an idle animation must not be interrupted. */
    boolean busy;
    // state kept only for the saved game (GameScreen.saveCreatures / loadCreatures)
    int[]   lootTable = new int[0];
    byte    behavior;
    short   spawnX;
    short   spawnY;
    long    spawnTime;
    boolean aggressive;
    boolean fleeing;
    boolean hungry;
    int     wanderTimer;
    int     wanderX;
    int     wanderY;
    boolean sleeping;
    boolean tamed;
    byte    mood;
    byte    age;
    byte    packSize;
    boolean leader;
    int     packId;
    byte    animation;
    int     animationTimer;
    short   respawnTimer;
    boolean despawning;

    public Creature(int initState) {
        super(initState);
        resetStructure();
    }

    /** Resets the unit to its idle state. */
    public final void resetStructure() {
        this.layer = 0;
        this.type     = -1;
        this.side      = 0;
        this.health    = 0;
        this.maxHealth = 0;
        this.attackable        = false;
        this.canMove       = false;
        this.speed    = 0;
        this.attackDamage    = 0;
        this.defense    = 0;
        this.armorColumn    = 0;
        this.weaponType   = 0;
        this.attackTargetId   = -1;
        this.pathIndex       = 0;
        this.needsRedraw = false;
        super.subState    = 6;
        this.bounds      = null;
        // bounds is dropped before a collection is requested so the old array can be reclaimed
        // before the new one is allocated.
        System.gc();
        this.bounds       = new int[4];
        this.wasHit     = false;
        this.idleTimer     = (byte)-1;
        this.frameIndex = this.moveStep = 0;
        this.selected   = false;
        this.lastTarget = -1;
        this.waitTicks        = 0;
        super.flags       = 0;
        this.pauseTimer        = 0;
        this.pathNode    = -1;
    }

    /**
     * Loads stats from the stats table row matching this unit's type.
     */
    public final void refreshStatus() {
        this.layer = 3;
        // Each stats row is 22 shorts; columns 9 to 14 hold health, speed, attack, defense, the
        // damage-table column and weapon.
        int base = type * 22;
        short[] t = GameWorld.structureTable;
        this.health    = t[base + 9];
        this.maxHealth = t[base + 9];
        this.speed       = t[base + 10];
        this.attackDamage       = t[base + 11];
        this.defense       = t[base + 12];
        this.armorColumn       = t[base + 13];
        this.weaponType = t[base + 14];
        this.attackable           = false;
        this.canMove          = false;
        this.timer     = 0;
        this.attackTicks = 0;
        this.entityTableA = t[base + 8] << 3;
        this.attackTargetId      = -1;
        this.pathIndex          = -1;
        this.pathNode       = -1;
        this.needsRedraw    = false;
        switch (this.type) {
            case 0 -> { this.spriteId = 44; this.attackable = true; this.canMove = true; }
            case 1 -> { this.spriteId = 51; this.attackable = true; this.canMove = true; }
            case 2 -> { this.spriteId = 50; this.attackable = true; this.canMove = true; }
            case 3 -> { this.spriteId = 48; this.attackable = true; this.canMove = true; }
            case 4 -> { this.spriteId = 53; this.attackable = true; this.canMove = false; }
            case 5 -> { this.spriteId = 52; this.attackable = true; this.canMove = true; }
            case 6 -> { this.spriteId = 53; this.attackable = true; this.canMove = false; }
            case 7 -> { this.spriteId = 54; this.attackable = true; this.canMove = true;
                                        this.wasHit = false; this.idleTimer = (byte)-1; }
        }
        // Type 7 keeps its own sprite and flags and skips the active override and reset below.
        if (this.type == 7) {
            return;
        }
        if (this.active) {
            this.spriteId = 49;
            this.setState(0);
        }
        this.wasHit     = false;
        this.idleTimer = (byte)-1;
    }

    /**
     * Places the unit on the map and initialises its per-turn state.
     */
    public final void onPlaced() {
        GameWorld.drawCollisionTile(this.posX, this.posY, 0 + this.type);
        this.updateTiles(true);
        if (GameScreen.cursorVisible && this.side == 0) {
            // Column 8 is a range in tiles; shifting by 3 turns it into pixels at 8 per tile, the
            // same scale updateTiles divides by.
            int range = GameWorld.getStructureValue(this.type, 8) << 3;
            GameWorld.markCircleBlocked(this.posX, this.posY, range);
        }
        GameWorld.incrementStat(6, this.type, this.side);
        MissionHud.refresh();
        this.setState(0);
        this.moveStep = 0;
        this.selected = false;
        this.lastTarget = -1;
        this.waitTicks = 0;
        this.pathNode = -1;

        // Pick the sprite frame for this unit's side.
        Sprite sp = SpriteTable.entries[this.spriteId];
        this.applySide(sp);
        if (this.side == 0) {
            GameWorld.playerStructureCount++;
        }
        if (this.side == 1) {
            GameWorld.enemyStructureCount++;
        }
        this.pauseTimer = 0;
        this.alive    = true;
        // Type 7 picks its animation from side and variant and returns before the active-unit
        // animation below.
        if (this.type == 7) {
            if (this.side == 2) {
                this.setAnimation(0x00);
            } else if (this.variant == 0) {
                this.setAnimation(0x10);
            } else if (this.variant == 1) {
                this.setAnimation(0x28);
            }
            this.timer = 0;
            this.setState(0);
            return;
        }
        if (this.active) {
            this.setAnimation(0x00);
        }
    }

    /**
     * Draws the unit, its health bar and, when highlighted and not active, a marker.
     */
    public final void drawCreature(GfxPainter painter) {
        // Flag bit 0x10 skips all drawing, including the needsRedraw reset at the end, so the
        // marker request survives to the next drawn frame.
        if ((this.flags & 0x10) != 0) return;
        Sprite sp = SpriteTable.entries[this.spriteId];
        if (this.type != 7) this.applySide(sp);
        if (this.type == 7 && super.progress > 0 && this.captureTeam != 2) this.drawHealthBar(painter, 200);
        // In action state 3 the sprite is hidden every third timer tick, giving a blink.
        if (this.subState != 3 || this.timer % 3 != 0)
            this.drawSprite();
        if (this.needsRedraw || this.health < this.maxHealth
                || GameWorld.ghostTimers[this.side][this.type] > 0 || this.active) {
            if (this.type != 7) {
                int barX = this.posX - 36 - CameraController.camX;
                int barY = this.bounds[1] - 4 - 15 - CameraController.camY + GameScreen.hudHeight;
                int clr  = 0xFFFF00;
                if      (this.side == 0) clr = 0x0AB10A;
                else if (this.side == 1) clr = 0xFF0000;
                painter.setColor(clr);
                // The bar scale uses the larger of health and maxHealth so the filled width never
                // exceeds the 72-pixel frame.
                int maxHp = this.maxHealth;
                if (this.health > maxHp) maxHp = this.health;
                // A zero maxHealth skips the fill to avoid dividing by zero.
                if (this.maxHealth != 0) {
                    if (!this.active) {
                        painter.fillRect(barX, barY, this.health * 72 / maxHp, 4);
                    } else {
                        // For an active unit the bar shows timer progress against column 15 of the
                        // stats row instead of health.
                        painter.fillRect(barX, barY,
                                this.timer * 72 / GameWorld.getStructureValue(this.type, 15), 4);
                    }
                }
                if      (this.side == 0) painter.setColor(0x056905);
                else if (this.side == 1) painter.setColor(0x960000);
                painter.drawRect(barX, barY, 72, 4);
                if (this.maxHealth != 0)
                    painter.drawRect(barX, barY, this.health * 72 / maxHp, 4);
            }
        }
        if (this.needsRedraw && !this.active
                && (this.type == 0 || this.type == 3 || this.type == 6
                 || this.type == 2 || this.type == 1 || this.type == 4
                 || this.type == 5 || this.type == 7)) {
            int glintX = this.posX - CameraController.camX;
            int glintY = this.posY - CameraController.camY + GameScreen.hudHeight;
            MissionHud.drawMarker(painter, this.type, glintX, glintY);
        }
        this.needsRedraw = false;
    }

    /**
     * Selects the sprite frame matching this unit's side and variant.
     */
    private void applySide(Sprite sp) {
        int frame = 0;
        if (this.side == 0) {
            // Side 0 uses frame 0 only when its variant equals playerFaction; side 1 compares with
            // enemyFaction, and the comparison inverts when both factions are equal so the two sides
            // still get different frames.
            frame = this.variant == GameWorld.playerFaction ? 0 : 1;
        } else if (this.side == 1) {
            frame = (GameWorld.playerFaction != GameWorld.enemyFaction)
                    ? (this.variant == GameWorld.enemyFaction ? 0 : 1)
                    : (this.variant != GameWorld.enemyFaction ? 0 : 1);
        }
        sp.selectPalette(frame);
    }

    /** The projectile kind of a shot, by art faction as units choose theirs by type. */
    final int getBeamColor() {
        return this.variant;
    }

    /** Refreshes the collision box and insets it by 8 pixels. */
    public final void resizeBounds() {
        // The box is inset 8 pixels on the left, right and top; the bottom edge is left as is.
        this.bounds = Util.copyRect(this.bounds, this.getBounds());
        this.bounds[0] = this.bounds[0] + 8;
        this.bounds[2] = this.bounds[2] - 8;
        this.bounds[1] = this.bounds[1] + 8;
    }

    /**
     * Updates the map cells within this unit's range.
     *
     * @param mark {@code true} = mark occupied, {@code false} = clear occupied
     */
    public final void updateTiles(boolean mark) {
        int tileX = this.posX / 8;
        int tileY = this.posY / 8;
        int range = GameWorld.getStructureValue(this.type, 8);
        // Types 0 to 6 leave the map untouched when marking but still clear cells when unmarking;
        // type 7 does both.
        if (this.type == 0 || this.type == 3 || this.type == 6
                || this.type == 2 || this.type == 1 || this.type == 4
                || this.type == 5) {
            if (mark) return;
        }
        // Marked cells hold side plus one, so 0 stays free for cleared cells.
        int value = 1 + this.side;
        if (!mark) value = 0;
        // The square runs from range below to one below range above the centre tile, so range 2
        // covers 4 by 4 tiles; only cells with a value up to 4 are overwritten.
        for (int y = tileY - range; y < tileY + range; y++) {
            for (int x = tileX - range; x < tileX + range; x++) {
                if (MapView.cellAt(x, y) <= 4) MapView.setCell(x, y, value);
            }
        }
    }

    /**
     * Applies incoming damage scaled by the damage table.
     * Triggers death via setState(2) when health reaches 0.
     */
    public final void applyDamage(int baseDamage, int damageType, int source) {
        GameWorld.noteCombat();
        if ((this.flags & 0x8000) != 0) return;

        if (this.side == 0) {
            if (this.idleTimer < 0) this.wasHit = false;
            this.idleTimer = 14;
            if (GameScreen.isCheatActive(3)) return;
        } else {
            this.wasHit = true;
        }

        // The product is shifted right by 6, so a table entry of 64 passes the damage through
        // unchanged; e.g. base 20 with entry 96 gives 30. Damage is scaled before the health
        // check, so an already dead unit still has its hit side effects applied above.
        int scaled = baseDamage * Unit.damageTable[damageType][this.armorColumn] >> 6;
        if (this.health <= 0) return;

        // Type 7 never loses health here; a fifth of the scaled damage builds up in the
        // capture progress, which drawCreature shows as a bar of width 200.
        if (this.type == 7) {
            super.progress += scaled / 5;
            this.lastActionTime = GameScreen.frameCount;
            return;
        }

        this.health = (short)(this.health - scaled);
        this.timestamp = MainCanvas.getTimeMillis();
        if (this.health <= 0) {
            // Reward all nearby units of other sides
            int count = 0;
            // Two passes keep the count final before any reward is handed out, so each rewarded
            // unit receives the same count; the second pass relies on the flags set in the first.
            byte[] counted = new byte[64];
            for (int i = 0; i < 64; i++) {
                Unit u = (Unit) GameWorld.entities[i];
                // Only units of another side with positive health within a Manhattan distance
                // under 120 pixels are counted, e.g. 70 across and 40 down is 110 and qualifies.
                if (u.team != this.side && u.health > 0
                        && Math.abs(u.posX - this.posX)
                           + Math.abs(u.posY - this.posY) < 120) {
                    counted[i] = 1; count++;
                }
            }
            for (int i = 0; i < 64; i++) {
                if (counted[i] == 1) ((Unit) GameWorld.entities[i]).gainExperience(6, this.type, count);
            }
            this.health = 0;
            this.setState(2);
        } else if (this.health < this.maxHealth >> 1
                && this.type != 0 && this.type != 3 && this.type != 6
                && this.type != 2 && this.type != 1 && this.type != 4
                && this.type != 5 && this.type != 7) {
            this.setAnimation(0x2b + this.type);
            this.lowHealth = true;
        }
    }

    /**
     * Switches to a new action state; state 2 is death, state 4 is removal.
     */
    public final void setState(int newState) {
        // Re-entering the current state is a no-op, so the state-2 and state-4 stat decrements run
        // once per transition.
        if (this.subState == newState) return;
        // Leaving state 1 clears the selection.
        switch (this.subState) {
            case 1: this.selected = false; break;
        }
        this.layer = 3;
        this.flags = this.flags & ~0x800;
        switch (newState) {
            case 0 -> {
                this.timer = 0;
                this.chooseFrame();
                this.resizeBounds();
            }
            case 1 -> {
                this.timer = 0;
                this.chooseFrame();
                this.resizeBounds();
            }
            case 2 -> {
                this.layer = 3;
                this.flags = this.flags | 0x800;
                if (this.spriteId != 49) {
                    int deathAnim = 0;
                    switch (this.type) {
                        case 0, 1, 2, 3, 4, 5 -> deathAnim = 16;
                        case 6 -> deathAnim = 33;
                        case 7 -> deathAnim = 56;
                    }
                    if (this.animSeq != deathAnim) this.setAnimation(deathAnim);
                }
                this.resizeBounds();
                if (this.health > 0) this.health = 0;
                // pathNode is an offset into linkData records of five entries; the bounds check
                // keeps the write to slot 4 inside the filled records, and -1 skips it.
                final int nodeBase = this.pathNode;
                if (nodeBase >= 0 && nodeBase < EntityTable.linkCount * 5) {
                    EntityTable.linkData[nodeBase + 4] = 48;
                }
                GameWorld.decrementStat(6, this.type, this.side);
                if (this.side == 0) GameWorld.playerStructureCount--;
                if (this.side == 1) GameWorld.enemyStructureCount--;
                switch (this.type) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                        // The death case returns early, so subState is set on each branch here
                        // rather than after the switch.
                        this.spawnExplosion(1, 0, true, 0, 0, 0); this.subState = newState; return;
                    default:
                        this.spawnExplosion(5, 0x19, true, 0, 0, 0); this.subState = newState; return;
                }
            }
            case 3 -> {
                this.timer = 0;
                this.chooseFrame();
                this.resizeBounds();
            }
            case 4 -> {
                this.layer = 3;
                this.flags = this.flags | 0x800;
                GameWorld.decrementStat(6, this.type, this.side);
                if (this.side == 0) GameWorld.playerStructureCount--;
                if (this.side == 1) GameWorld.enemyStructureCount--;
            }
        }
        this.subState = newState;
    }

    /**
     * Removes the unit once its animation is done or its health is below 0.
     * A silent removal refunds part of the cost; otherwise an effect is spawned.
     */
    final void finishRemoval(boolean silent) {
        // Removal waits for the death animation unless health has gone below zero; at exactly zero
        // the unit stays until the animation ends.
        if (!this.isAnimDone() && this.health >= 0) return;
        if (this.side == 0) {
            int row = GameWorld.getStat(6, this.type, this.side);
            if (row == 0) MissionHud.refresh();
        }
        if (silent) {
            // A silent removal refunds 65 percent of column 15, e.g. 200 gives 130, credited to
            // side 0 as playerCredits or side 1 as enemyCredits; other sides get nothing.
            int cost = GameWorld.getStructureValue(this.type, 15) * 65 / 100;
            if (this.side == 0)      GameWorld.playerCredits += cost;
            else if (this.side == 1) GameWorld.enemyCredits += cost;
        }
        // The entity is removed before the effect is queued, using posX and posY, which are still
        // set on this object.
        GameWorld.removeEntity(this);
        int group = switch (this.type) {
            case 0, 1, 2, 3, 4, 5, 7 -> 0;
            default                  -> 10;
        };
        if (!silent) {
            GameWorld.queueCommand(this.posX, this.posY, 2, group, 0, 1);
            SpriteTable.entries[2].computeBounds(group, this.posX, this.posY, 0);
            MapView.setClip(Sprite.bounds);
        }
    }

    /** Selects the animation from the unit type and facing direction. */
    public final void chooseFrame() {
        if (this.active) super.direction = 0;
        int baseIdle = 0;
        int base = 0;
        switch (this.type) {
            case 0, 1, 2, 3, 4, 5 -> base = baseIdle + super.direction;
            case 6 -> base = baseIdle + super.direction + 17;
            case 7 -> base = (this.variant == 0 ? 16 : 40) + super.direction;
        }
        this.setAnimation(base);
    }

    /** Returns 0 for types 0 to 2 and 1 otherwise. */
    final int isReady() {
        return switch (this.type) {
            case 0, 1, 2 -> 0;
            default      -> 1;
        };
    }
}
