/*
 * Runs one pooled game-world object whose integer kind selects its behaviour in every method.
 * setKind resets the fields and allocates the per-kind slots and params arrays, readState loads
 * saved state, think and onSpawn finish setup, update advances one tick and render draws it. Kinds
 * 5 and 6 are handled by casting this to Unit or Creature, and kind 105 by casting it to
 * OrderTask, so those classes must be the runtime type for such actors. The other kinds are
 * effects such as projectiles, beams, particle trails, popups and area strikes. They keep their
 * state in the two arrays and take themselves out through GameWorld.removeEntity. Actors refer to
 * one another by the packed id from getId, and they share static state in GameWorld, RenderTables,
 * SpriteTable and the camera, so setKind must run before any init or configure method that writes
 * into the arrays.
 */
package unnamed;

import java.io.IOException;

public class Actor implements UiLayout {
   /**
    * Last value returned by nextId; nextId masks it to 12 bits, so ids cycle through 0 to 4095.
    */
   public static short idCounter = 0;
   /**
    * One text buffer shared by every actor; drawBubble refills it through Font.getText and wraps
    * it, so its contents are only valid until the next drawBubble call.
    */
   private static TextBuffer bubbleText;
   /**
    * Line table reused by Font.wrap in drawBubble; drawBubble passes element 0 to Font.drawLines
    * as the line count.
    */
   private static short[] bubbleLines = new short[128];
   /**
    * High 16 bits of the packed id from getId. Kind 13 rendering also compares it with the
    * selected entity's groupId to decide whether a building stays highlighted.
    */
   short groupId;
   /**
    * Index of this actor in GameWorld.entities and the low 16 bits of getId. Kind 7 blasts use it
    * to skip themselves, and creature capture compares it with the low half of a unit's targetId.
    */
   short slotIndex;
   /**
    * Behaviour selector read by every switch in this class. reset sets it to -1, which release
    * treats as already released, while the constructor leaves it at 0.
    */
   int kind;
   int phase;
   /**
    * Bit set read across kinds. The low 3 bits go to the sprite draw call, 8 stops update, 16
    * stops render, 32 marks a finished animation cycle and 128 animates kinds that have no case of
    * their own. 512 removes a finished kind 2 or 16 effect, 2048 holds the last frame and 8192
    * skips the HUD offset. 16384 stops a creature from targeting, and 32768 makes applyDamage
    * ignore the actor and keeps it out of targeting.
    */
   int flags;
   int posX;
   int posY;
   int layer;
   int subState;
   /**
    * General counter whose meaning depends on kind, such as a creature's retarget delay, the fuse
    * of kind 7, a beam's age or a build counter.
    */
   int timer;
   /**
    * Countdown used by kind 13 sites whose slots[0] is 3; it restarts at 200 after each tally and
    * triggers smoke when it reaches 33.
    */
   int resourceTimer;
   /**
    * Capture progress for kind 13 sites (threshold 150) and type 7 creatures (threshold 200);
    * drawHealthBar also draws it as its fill.
    */
   int progress;
   /**
    * One of eight facings, 0 to 7, as produced by directionOf and stepped by turnToward; many
    * animation sequences are chosen as a base value plus this facing.
    */
   byte direction;
   /**
    * Per-kind short storage allocated by setKind, initParticles or performAttack. Its layout
    * differs per kind: for example, kind 103 keeps a target point, a type, damage and packed ids,
    * and kind 107 keeps a table of 7-short particle records.
    */
   short[] slots;
   /**
    * Per-kind int storage, usually a stage number in params[0] followed by counters, a light slot
    * or a team, as written by the init methods.
    */
   int[] params;
   /**
    * Extra lift for the bubble drawn by drawBubble; it is subtracted from the bubble's top.
    */
   int bubbleOffset;
   /**
    * Text id last chosen by drawBubble.
    */
   int textId;
   /**
    * Index into SpriteTable.entries; -1 means there is nothing to draw. drawSprite returns early
    * on -1, but setAnimation and advanceFrame need a valid index.
    */
   int spriteId;
   /**
    * Current animation sequence, the frame within it, and the ticks left on that frame;
    * advanceFrame moves them on and isAnimDone reads animTimer.
    */
   int animSeq;
   int animFrame;
   int animTimer;

   /**
    * Returns the next id in a 12-bit cycle by incrementing and masking; from 4095 the sum 4096
    * masked with 4095 gives 0, so the sequence starts again at 0.
    */
   public static short nextId() {
      return idCounter = (short)(idCounter + 1 & 4095);
   }

   /**
    * Creates an actor bound to a fixed entity slot. Unlike reset it leaves kind at 0 rather than
    * -1, and groupId and subState keep their default of 0, so setKind is what gives the actor its
    * real behaviour.
    */
   public Actor(int slot) {
      this.slotIndex = (short)slot;
      this.kind = 0;
      this.phase = 0;
      this.flags = 0;
      this.posX = 0;
      this.posY = 0;
      this.layer = 0;
      this.timer = 0;
      this.progress = 0;
      this.params = null;
      this.slots = null;
      this.spriteId = 0;
      this.animSeq = 0;
      this.animFrame = 0;
      this.animTimer = 0;
      this.direction = 0;
      this.bubbleOffset = 0;
      this.textId = 0;
   }

   /**
    * Clears per-instance state and drops both arrays so setKind can allocate fresh ones; groupId,
    * slotIndex, subState and resourceTimer keep their values.
    */
   public final void reset() {
      this.kind = -1;
      this.phase = 0;
      this.flags = 0;
      this.posX = 0;
      this.posY = 0;
      this.layer = 0;
      this.timer = 0;
      this.progress = 0;
      this.params = null;
      this.slots = null;
      this.spriteId = 0;
      this.animSeq = 0;
      this.animFrame = 0;
      this.animTimer = 0;
      this.direction = 0;
      this.bubbleOffset = 0;
      this.textId = 0;
   }

   /**
    * Switches the actor to a new kind. Only a real change of kind resets the fields and allocates
    * the per-kind arrays; calling it with the current kind keeps the arrays and their contents. In
    * both cases subState and spriteId become -1 and flags become 0, so callers must set a sprite
    * before animating.
    */
   public final void setKind(int newKind) {
      if (this.kind != newKind) {
         this.reset();
         switch (newKind) {
            case 2:
            case 16:
               // Kinds 2 and 16 keep a light slot in params[0], where -1 means none, and a start
               // delay in params[1].
               this.params = new int[2];
               this.params[0] = -1;
               this.params[1] = 0;
               break;
            case 13:
               // Kind 13 keeps seven shorts: type, owner, maximum health, current health, a
               // highlight flag, the team currently capturing (2 means none) and a play-once flag
               // for the idle sequence. params holds the ids of two helper actors.
               this.slots = new short[7];
               this.params = new int[2];
               this.slots[4] = 0;
               this.slots[5] = 2;
               break;
            case 103:
               // Kind 103 projectiles use 16 shorts, filled by initProjectile.
               this.slots = new short[16];
               break;
            case 105:
               // Kind 105 task popups keep mode, lifetime, text id, anchor flags and owner unit id
               // in that order.
               this.slots = new short[5];
               break;
            case 106:
               // Kind 106 uses six ints: stage, a tick count, the falling y, the fall speed, a
               // value set to 4 and later -1, and the light slot.
               this.params = new int[6];
               break;
            case 109:
               // Kind 109 beams keep type, start point, end point, an animated flag, a start delay
               // and a colour, as written by initDelayedBeam.
               this.slots = new short[8];
               break;
            case 111:
               // Kind 111 bombardment uses 16 shorts, filled by initBombardment.
               this.slots = new short[16];
               break;
            case 113:
               // Kind 113 bolts keep the attack type, start point, end point and the slot of their
               // trail actor.
               this.slots = new short[6];
               break;
            case 118:
               // Kind 118 popups use the first three slots of the kind 105 layout: icon frame,
               // lifetime and text id.
               this.slots = new short[3];
               break;
            case 119:
               this.params = new int[6];
               break;
            case 120:
               this.params = new int[6];
               break;
            case 121:
               // Kind 121 markers keep a stage and a countdown, where -1 means no end.
               this.params = new int[2];
               break;
            case 122:
               // Kind 122 mines keep a stage and the owning team.
               this.slots = new short[2];
               break;
            case 125:
               // Kind 125 keeps only the sequence to play.
               this.slots = new short[1];
               break;
            case 126:
               // Kind 126 pulses keep a stage, a delay before the strike and, in params[4], the
               // team they spare.
               this.params = new int[6];
               break;
            case 127:
               this.params = new int[2];
               break;
            default:
               break;
         }
      }

      // The kind is assigned after the switch because reset sets it to -1. subState -1 is the
      // value before start, which some init or think steps overwrite.
      this.kind = newKind;
      this.subState = -1;
      this.spriteId = -1;
      this.flags = 0;
   }

   /**
    * Detaches an actor from shared world state before its slot is reused; an actor already at kind
    * -1 is skipped.
    */
   public final void release() {
      if (this.kind == -1) {
         return;
      }
      this.phase = 0;
      switch (this.kind) {
         // Units run their own release logic in Unit.onRelease.
         case 5:
            ((Unit)this).onRelease();
            return;
         case 6: {
            Creature creature = (Creature)this;
            // A creature removes its attached actor and redraws its footprint into the collision
            // map with value 0. Only after the footprint is cleared does updateBlockedUnits run.
            GameWorld.removeEntityById(creature.attachedId);
            creature.attachedId = -1;
            creature.pathNode = -1;
            GameWorld.drawBuildingCollision(creature.posX, creature.posY, 0 + creature.type, 0);
            GameWorld.updateBlockedUnits();
            return;
         }
         // Clears the task's text reference.
         case 105:
            ((OrderTask)this).target = null;
            break;
         default:
            break;
      }
   }

   /**
    * Restores saved state for the current kind, so setKind must already have set kind and
    * allocated the arrays. Values are read in a fixed order that must match the writer: phase, x
    * and y, then the kind-specific bytes.
    */
   public final void readState(DataReader in) throws IOException {
      this.phase = in.readInt();
      // Java evaluates the two readInt calls left to right, x then y. setPosition also updates the
      // overlap table when the actor is a unit.
      this.setPosition(in.readInt(), in.readInt());
      switch (this.kind) {
         case 0:
         case 1:
            this.spriteId = in.read();
            this.animSeq = in.read();
            // Flags are OR-ed in, so bits set earlier are kept.
            this.flags |= in.read();
            this.layer = in.read();
            // Kind 1 reads one more byte, which render uses as the palette index.
            if (this.kind == 1) {
               this.animFrame = in.read();
               return;
            }
            break;
         case 2:
         case 16:
            this.spriteId = in.read();
            this.animSeq = in.read();
            this.flags |= in.read();
            this.layer = in.read();
            return;
         case 5:
            ((Unit)this).readUnitState(in);
            return;
         case 6: {
            Creature creature = (Creature)this;
            creature.type = (byte)in.read();
            creature.side = (byte)in.read();
            creature.variant = (byte)in.read();
            return;
         }
         case 7:
            this.subState = in.read();
            return;
         case 13:
            // Kind 13 reads type and owner as bytes, then one int that sets both maximum and
            // current health, so a loaded building starts at full health.
            this.slots[0] = (byte)in.read();
            this.slots[1] = (byte)in.read();
            this.slots[2] = this.slots[3] = (short)in.readInt();
            break;
         default:
            break;
      }
   }

   /**
    * Finishes setup once the kind-specific fields are known. Units apply their stats, creatures
    * refresh their status, and kinds 7 and 13 choose their sprite and layer.
    */
   public final void think() {
      switch (this.kind) {
         case 5:
            ((Unit)this).applyStats();
            return;
         case 6:
            ((Creature)this).refreshStatus();
            return;
         case 7:
            this.layer = 3;
            this.spriteId = 12;
            return;
         case 13: {
            // Clears the highlight and capture progress, then picks the sprite by building type.
            // Types 1 and 2 have their own sheets, while types 0 and 3 share sheet 39 and choose a
            // sequence from the owner and the faction values.
            this.slots[4] = 0;
            this.progress = 0;
            this.layer = 3;
            this.animSeq = 0;
            if (this.slots[0] != 0 && this.slots[0] != 3) {
               if (this.slots[0] == 2) {
                  this.spriteId = 45;
               } else if (this.slots[0] == 1) {
                  // Type 1 uses sheet 0 and spawns two helpers: a persistent kind 121 marker
                  // (duration -1) placed 56 pixels up and 3 to the left, and a kind 124 glow.
                  // Their ids go into params so that update can remove them when the site releases
                  // its units.
                  this.spriteId = 0;
                  Actor marker = GameWorld.allocEntity(121);
                  marker.spawnAt(-1, this.posX - 3, this.posY - 56);
                  this.params[0] = marker.getId();
                  Actor glow = GameWorld.allocEntity(124);
                  glow.progress = 0;
                  glow.layer = 2;
                  glow.animSeq = 0;
                  glow.subState = 0;
                  glow.spriteId = 28;
                  glow.posX = this.posX;
                  glow.posY = this.posY;
                  this.params[1] = glow.getId();
               }
            } else {
               this.spriteId = 39;
               if (this.slots[0] == 0) {
                  // For type 0 the sequence depends on the owner in slots[1], playerFaction and
                  // enemyFaction. An owner of 2 matches none of the branches and keeps the
                  // sequence that refreshStatus sets.
                  if (this.slots[1] != 0 || GameWorld.playerFaction != 0) {
                     if (this.slots[1] == 0 && GameWorld.playerFaction == 1) {
                        this.setAnimation(20);
                     } else if (this.slots[1] == 1 && GameWorld.enemyFaction == 0) {
                        if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                           this.setAnimation(13);
                        } else {
                           this.setAnimation(6);
                        }
                     } else if (this.slots[1] == 1 && GameWorld.enemyFaction == 1) {
                        if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                           this.setAnimation(27);
                        } else {
                           this.setAnimation(20);
                        }
                     } else if (this.slots[1] == 1 && GameWorld.enemyFaction == 0) {
                        if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                           this.setAnimation(13);
                        } else {
                           this.setAnimation(6);
                        }
                     }
                  } else {
                     this.setAnimation(6);
                  }

                  // Clearing bit 2048 lets the chosen sequence loop instead of holding its last
                  // frame; refreshStatus then overrides the sequence when the owner is neutral.
                  this.flags &= -2049;
                  this.refreshStatus();
               } else {
                  // Type 3 makes the same owner and faction choice from a different set of
                  // sequences.
                  if (this.slots[1] == 0 && GameWorld.playerFaction == 0) {
                     this.setAnimation(32);
                  } else if (this.slots[1] != 0 || GameWorld.playerFaction != 1) {
                     if (this.slots[1] == 1 && GameWorld.enemyFaction == 0) {
                        if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                           this.setAnimation(36);
                        } else {
                           this.setAnimation(32);
                        }
                     } else if (this.slots[1] == 1 && GameWorld.enemyFaction == 1) {
                        if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                           this.setAnimation(44);
                        } else {
                           this.setAnimation(40);
                        }
                     }
                  } else {
                     this.setAnimation(40);
                  }

                  this.flags &= -2049;
                  this.refreshStatus();
               }
            }

            // Resets the play-once flag that update uses for type 1 sites.
            this.slots[6] = 0;
            break;
         }
         default:
            break;
      }
   }

   /**
    * Runs once an actor has been placed; configure calls it after setting position and sprite.
    * Kind 13 records the building in the statistics and, for types 0 and 3, also raises the
    * mission event count.
    */
   public final void onSpawn() {
      switch (this.kind) {
         case 2:
         case 16:
            return;
         case 5:
            ((Unit)this).spawn();
            return;
         case 6:
            ((Creature)this).onPlaced();
            return;
         case 13:
            this.refreshStatus();
            GameWorld.incrementStat(13, this.slots[0], this.slots[1]);
            if (this.slots[0] != 3 && this.slots[0] != 0) {
               break;
            }
            MissionHud.eventCount++;
            break;
         default:
            break;
      }
   }

   /**
    * Advances one tick of behaviour for the current kind; bit 8 in flags freezes the actor
    * entirely.
    */
   public final void update() {
      if ((this.flags & 8) != 0) {
         return;
      }
      switch (this.kind) {
         case 2:
         case 16: {
            // params[1] counts down a start delay. With delay 2 the ticks go 2 to 1, then 1 to 0,
            // then at 0 the animation restarts and the value becomes -1; from then on the effect
            // runs every tick.
            int lightSlot = this.params[0];
            int delay = this.params[1];
            if (delay >= 0) {
               if (delay == 0) {
                  this.setAnimation(this.animSeq);
               }
               delay--;
            } else {
               // While the effect runs, an attached light dims by 15 per tick as long as it is
               // positive, and its clip area is refreshed.
               if (lightSlot > 0) {
                  if (RenderTables.lightData[lightSlot + 5] > 0) {
                     RenderTables.lightData[lightSlot + 5] -= 15;
                  }
                  RenderTables.clipToLight(lightSlot, false);
               }
               this.advanceFrame();
               // With bit 512 set the effect removes itself at the end of its cycle, first zeroing
               // its light so the light does not stay behind.
               if ((this.flags & 512) != 0 && this.isAnimDone()) {
                  if (lightSlot > 0) {
                     RenderTables.lightData[lightSlot + 5] = 0;
                     RenderTables.clipToLight(lightSlot, false);
                  }
                  GameWorld.removeEntity(this);
               }
            }
            this.params[1] = delay;
            return;
         }
         case 5:
            ((Unit)this).updateUnit();
            return;
         case 6: {
            Creature creature = (Creature)this;
            // subStates 20 to 22 run a removal sequence. 20 moves to 21 at once, 21 waits for the
            // current animation to finish, and 22 pays the refund and removes the creature.
            switch (creature.subState) {
               case 20:
                  creature.subState = 21;
                  break;
               case 21:
                  creature.advanceFrame();
                  if (creature.isAnimDone()) {
                     creature.subState = 22;
                  }
                  break;
               case 22: {
                  // The refund is half of the structure table cost, scaled by remaining health. Example:
                  // cost 400 at 50 of 100 health refunds 400*50/200, which is 100.
                  int refund = creature.health * GameWorld.getStructureValue(creature.type, 15) / (2 * creature.maxHealth);
                  // The refund is shown as a floating number followed by a dollar sign at the
                  // creature's position.
                  TextBuffer refundText = new TextBuffer(64, 1);
                  Util.appendNumber(refundText, refund, 0);
                  refundText.append("$");
                  GameWorld.spawnEntityWithListener(0, creature.posX, creature.posY, 60, refundText, -1);
                  GameWorld.playerCredits += refund;
                  GameWorld.playerStructureCount--;
                  GameWorld.removeEntity(creature);
                  break;
               }
               default:
                  break;
            }

            // The alive flag is the visibility test used by render and by the attached actor. Side
            // 0 is always shown; other sides are shown when computeCoverage of their bounds
            // returns 40 or more.
            if (creature.side == 0) {
               creature.alive = true;
            } else if (GameWorld.computeCoverage(creature.getFrameBounds()) >= 40) {
               creature.alive = true;
            } else {
               creature.alive = false;
            }

            // While a creature is under construction (active, with health, and not in subState 2),
            // timer climbs by 4 per tick toward structure value 15; with a value of 400 that takes
            // 100 ticks. A positive build cooldown for the side, or soundMuted for side 0, fills
            // the timer at once.
            if (creature.active && creature.health > 0 && creature.subState != 2) {
               creature.advanceFrame();
               if (GameWorld.buildingCooldowns[creature.side] > 0 || GameWorld.soundMuted && creature.side == 0) {
                  creature.timer = GameWorld.getStructureValue(creature.type, 15);
               }
               creature.timer += 4;
               if (creature.timer >= GameWorld.getStructureValue(creature.type, 15)) {
                  creature.active = false;
                  // On completion each type switches to its finished sheet, and types 4 to 7 also
                  // recompute their bounds.
                  switch (creature.type) {
                     case 0:
                        creature.spriteId = 44;
                        break;
                     case 1:
                        creature.spriteId = 51;
                        break;
                     case 2:
                        creature.spriteId = 50;
                        break;
                     case 3:
                        creature.spriteId = 48;
                        break;
                     case 4:
                        creature.spriteId = 53;
                        creature.resizeBounds();
                        break;
                     case 5:
                        creature.spriteId = 52;
                        creature.resizeBounds();
                        break;
                     case 6:
                        creature.spriteId = 53;
                        creature.resizeBounds();
                        break;
                     case 7:
                        creature.spriteId = 54;
                        creature.resizeBounds();
                        break;
                     default:
                        break;
                  }
                  // setState(0) returns the creature to the idle state, which uses timer for its
                  // own count, so timer is cleared.
                  creature.setState(0);
                  creature.timer = 0;
               }
               return;
            }

            // Type 7 creatures can be captured. The scan range is 70, widened to 160 within 240
            // frames of their last action.
            if (creature.type == 7) {
               short capturer = 2;
               short count = 0;
               int range = 70;
               if (GameScreen.frameCount - creature.lastActionTime < 240L) {
                  range = 160;
               }

               // counts nearby units; a second team in range stops the scan and blocks capture
               for (int i = 0; i < 64; i++) {
                  if (GameWorld.entityPresent[i] != 1 || !creature.inRange(GameWorld.entities[i], range) || ((Unit)GameWorld.entities[i]).health <= 0) {
                     continue;
                  }
                  Unit unit = (Unit)GameWorld.entities[i];
                  // Nearby units of type 7 whose deployTimer has reached 16 are put into state 11
                  // with that timer cleared, the same as in the kind 13 capture scan.
                  if (unit.unitType == 7 && unit.deployTimer >= 16) {
                     unit.setState(11);
                     unit.deployTimer = 0;
                  }
                  count++;
                  if (capturer != ((Unit)GameWorld.entities[i]).team && capturer == 2) {
                     capturer = (short)((Unit)GameWorld.entities[i]).team;
                     continue;
                  }
                  if (capturer == ((Unit)GameWorld.entities[i]).team || capturer == 2) {
                     continue;
                  }
                  capturer = 2;
                  break;
               }

               // capturer stays 2 when no unit, or more than one team, is in range. A single
               // foreign team adds its unit count each tick, restarting from 0 when the capturing
               // team changes, and at 200 the creature changes side; for example, 4 units capture
               // it in 50 ticks. The creature's own side in range resets the progress.
               if (capturer != creature.side) {
                  if (capturer != 2) {
                     if (creature.captureTeam != capturer) {
                        creature.captureTeam = capturer;
                        creature.progress = 0;
                     }
                     creature.progress += count;
                     if (creature.progress >= 200) {
                        creature.captureTeam = 2;
                        creature.progress = 0;
                        creature.side = (byte)capturer;
                        // side and variant follow the capturing team and that team's faction
                        // value. The sequence base is 16 for variant 0 and 40 for variant 1, plus
                        // the facing.
                        if (capturer == 0 && GameWorld.playerFaction == 0) {
                           creature.side = 0;
                           creature.variant = 0;
                           creature.setAnimation(16 + creature.direction);
                        } else if (capturer == 0 && GameWorld.playerFaction == 1) {
                           creature.side = 0;
                           creature.variant = 1;
                           creature.setAnimation(40 + creature.direction);
                        } else if (capturer == 1 && GameWorld.enemyFaction == 0) {
                           creature.side = 1;
                           creature.variant = 0;
                           creature.setAnimation(16 + creature.direction);
                        } else if (capturer == 1 && GameWorld.enemyFaction == 1) {
                           creature.side = 1;
                           creature.variant = 1;
                           creature.setAnimation(40 + creature.direction);
                        }
                        // The new owner drops the hold flag, forgets its old target and returns to
                        // idle.
                        creature.flags &= -2049;
                        creature.attackTargetId = -1;
                        creature.subState = 0;
                        // Units of the new side within range that were aiming at this creature,
                        // matched by the low 16 bits of their targetId, stop targeting it.
                        for (int i = 0; i < 64; i++) {
                           if (GameWorld.entityPresent[i] == 1 && creature.inRange(GameWorld.entities[i], range) && ((Unit)GameWorld.entities[i]).health > 0
                                 && ((Unit)GameWorld.entities[i]).team == creature.side) {
                              int targetSlot = ((Unit)GameWorld.entities[i]).targetId & 65535;
                              if (creature.slotIndex == targetSlot) {
                                 ((Unit)GameWorld.entities[i]).targetId = -1;
                              }
                           }
                        }
                     }
                  } else {
                     creature.progress = 0;
                     creature.captureTeam = 2;
                  }
               } else {
                  creature.progress = 0;
               }
            }

            // The attached actor gets bit 16 (hidden) while the cursor is visible and the creature
            // is not, and also whenever the creature itself carries bit 16.
            if (creature.attachedId > 0) {
               Actor attached = GameWorld.findEntityById(creature.attachedId);
               if (GameScreen.cursorVisible) {
                  if (creature.alive) {
                     attached.flags &= -17;
                  } else {
                     attached.flags |= 16;
                  }
               }
               if ((creature.flags & 16) != 0) {
                  attached.flags |= 16;
               }
            }

            // Combat state machine, skipped when bit 8 is set. attackTicks counts up to speed plus
            // one and acts as the reload counter.
            if ((creature.flags & 8) == 0) {
               if (creature.attackTicks <= creature.speed) {
                  creature.attackTicks++;
               }
               if (creature.spriteId >= 0) {
                  creature.advanceFrame();
               }
               switch (creature.subState) {
                  case 0: {
                     // The idle-animation branch runs only for types outside 0 to 7 that are not
                     // busy. idleTimer is refilled from Util.nextRandomRange(24, 240) each time a
                     // new idle sequence starts.
                     if (creature.type != 0 && creature.type != 3 && creature.type != 6 && creature.type != 2 && creature.type != 1
                           && creature.type != 4 && creature.type != 5 && creature.type != 7 && !creature.busy) {
                        creature.idleTimer--;
                        if (creature.idleTimer <= 0 && creature.isAnimDone()) {
                           creature.idleTimer = (byte)Util.nextRandomRange(24, 240);
                           if (creature.type == 6) {
                              creature.setAnimation(17);
                           } else if (creature.type == 7 && creature.side != 2) {
                              if (creature.variant == 0) {
                                 creature.setAnimation(16);
                              } else {
                                 creature.setAnimation(40);
                              }
                           } else {
                              creature.setAnimation(0);
                           }
                        } else if (creature.idleTimer > 0 && creature.isAnimDone()) {
                           creature.chooseFrame();
                        }
                     }
                     // Attackable creatures search for a target once every 5 ticks: timer is reset
                     // to 4 and the search runs when it drops below 0. The creature's range value
                     // serves as both the search range and the preferred range, and bit 16384
                     // suppresses the search.
                     if (creature.attackable) {
                        creature.timer--;
                        if (creature.timer < 0) {
                           creature.timer = 4;
                           Actor found;
                           if ((creature.flags & 16384) == 0
                                 && (found = creature.findTarget(creature.side, creature.entityTableA, creature.entityTableA, 16, false)) != null) {
                              // If the search returns a creature of the same side, the target is
                              // cleared and the tick ends.
                              if (found.kind == 6 && ((Creature)found).side == creature.side) {
                                 creature.attackTargetId = -1;
                                 return;
                              }
                              if (creature.health > 0) {
                                 creature.attackTargetId = found.getId();
                                 creature.setState(1);
                              }
                           }
                        }
                     }
                     return;
                  }
                  case 1: {
                     Actor target;
                     boolean lost;
                     // A target is kept only while it exists, has health and is not a same-side
                     // creature. It must also lie within the range value by Manhattan distance and
                     // lack bit 32768, and the creature must lack bit 16384. Otherwise the
                     // creature drops the target and returns to idle.
                     if ((target = GameWorld.findEntityById(creature.attackTargetId)) != null && target.getHealth() > 0
                           && (target.kind != 6 || ((Creature)target).side != creature.side)) {
                        int dist = Math.abs(target.posX - creature.posX) + Math.abs(target.posY - creature.posY);
                        if (dist <= creature.entityTableA && (target.flags & 32768) == 0 && (creature.flags & 16384) == 0) {
                           lost = false;
                        } else {
                           creature.timer = 0;
                           creature.attackTargetId = -1;
                           creature.setState(0);
                           lost = true;
                        }
                     } else {
                        creature.timer = 0;
                        creature.attackTargetId = -1;
                        // When the target is gone, the creature waits for its animation to finish
                        // before going idle.
                        if (creature.isAnimDone()) {
                           creature.setState(0);
                        }
                        lost = true;
                     }
                     if (!lost) {
                        // lastTarget, when set, overrides where the creature aims, while damage
                        // still goes to attackTargetId.
                        Actor aim = GameWorld.findEntityById(creature.attackTargetId);
                        if (creature.lastTarget != -1) {
                           aim = GameWorld.findEntityById(creature.lastTarget);
                        }
                        if (aim != null) {
                           byte wanted = directionOf(aim.posX - creature.posX, aim.posY - creature.posY);
                           // A creature with a nonzero moveStep turns one step toward the wanted
                           // facing on every third tick, when timer exceeds 2, and does not fire
                           // until it faces the target. Other creatures snap to the facing at
                           // once.
                           if (creature.moveStep != 0 && wanted != creature.direction) {
                              if (creature.timer > 2) {
                                 creature.direction = turnToward(wanted, creature.direction);
                                 creature.chooseFrame();
                                 creature.timer = 0;
                              }
                           } else {
                              creature.direction = wanted;
                           }
                           if (creature.moveStep != 0) {
                              creature.timer++;
                              if (creature.direction != wanted) {
                                 return;
                              }
                           }
                           int[] firstPoint;
                           // Shots start from the sprite's type-0 attach points with indexes 0 and
                           // 1. Element 2 is positive only when the current frame defines such a
                           // point, so the animation frames decide when shots go out.
                           if ((firstPoint = creature.getSpriteFrameBounds(0, 0))[2] > 0) {
                              ((Actor)creature).performAttack(creature.side, creature.getBeamColor(), creature.weaponType, creature.attackDamage,
                                    creature.attackTargetId, firstPoint[0], firstPoint[1]);
                           }
                           int[] secondPoint;
                           if ((secondPoint = creature.getSpriteFrameBounds(0, 1))[2] > 0) {
                              ((Actor)creature).performAttack(creature.side, creature.getBeamColor(), creature.weaponType, creature.attackDamage,
                                    creature.attackTargetId, secondPoint[0], secondPoint[1]);
                           }
                           // Once attackTicks passes speed, the attack sequence for the type plus
                           // the facing is started if it is not already playing, and the reload
                           // count restarts.
                           if (creature.attackTicks > creature.speed) {
                              int attackAnim = 17;
                              switch (creature.type) {
                                 case 0:
                                 case 1:
                                 case 2:
                                 case 3:
                                 case 4:
                                 case 5:
                                    attackAnim = 8;
                                    break;
                                 case 6:
                                    attackAnim = 25;
                                    break;
                                 case 7:
                                    if (creature.variant == 0) {
                                       attackAnim = 24;
                                       break;
                                    }
                                    attackAnim = 48;
                                    break;
                                 default:
                                    break;
                              }
                              if (creature.animSeq != attackAnim + creature.direction) {
                                 creature.setAnimation(attackAnim + creature.direction);
                              }
                              creature.attackTicks = 0;
                              return;
                           }
                           // Between attacks, a finished animation hands over to chooseFrame.
                           if (creature.isAnimDone()) {
                              creature.chooseFrame();
                           }
                        }
                     }
                     return;
                  }
                  // States 2 and 4 finish removal, with false and true respectively. State 3
                  // counts 15 ticks and then moves to state 2.
                  case 2:
                     creature.finishRemoval(false);
                     return;
                  case 3:
                     creature.timer++;
                     if (creature.timer > 14) {
                        creature.setState(2);
                     }
                     break;
                  case 4:
                     creature.finishRemoval(true);
                     return;
                  default:
                     break;
               }
            }
            return;
         }
         // Kind 7 is a charge that goes off after being hit: applyDamage makes subState negative
         // and sets a fuse in timer. When the fuse reaches 0, every other present actor within
         // Manhattan distance 75 takes -subState times (100 minus distance); with subState -3 at
         // distance 25 that is 225. The charge is removed on the next tick, and render spawns the
         // explosion while timer is 0.
         case 7: {
            if (this.subState < 0) {
               this.timer--;
               if (this.timer == 0) {
                  int centerX = this.posX;
                  int centerY = this.posY;
                  for (int i = 0; i < 454; i++) {
                     Actor other;
                     int dist;
                     if (GameWorld.entityPresent[i] == 1 && i != this.slotIndex
                           && (dist = Math.abs((other = GameWorld.entities[i]).posX - centerX) + Math.abs(other.posY - centerY)) < 75) {
                        // Charges hit here start their own fuse based on their distance from this
                        // one, so charges set each other off in a chain.
                        other.applyDamage(-this.subState * (100 - dist), 1, this.getId());
                     }
                  }
                  return;
               }
               if (this.timer < 0) {
                  GameWorld.removeEntity(this);
               }
            }
            return;
         }
         // Kind 13 sites: types 0 and 3 can be captured, and every owned site earns by type. The
         // owner is read before the capture step, so a change of owner affects income only from
         // the next tick.
         case 13: {
            this.advanceFrame();
            short owner = this.slots[1];
            Unit healer = null;
            // The scan covers unit slots 0 to 63 within 100. The last type 9 unit found becomes
            // the healer, and heroes whose deployTimer has reached 16, as well as team 3, do not
            // count toward capture.
            if (this.slots[0] == 0 || this.slots[0] == 3) {
               short capturer = 2;
               short count = 0;
               // counts nearby units; a second team in range stops the scan and blocks capture
               for (int i = 0; i < 64; i++) {
                  if (GameWorld.entityPresent[i] != 1 || !this.inRange(GameWorld.entities[i], 100) || ((Unit)GameWorld.entities[i]).health <= 0) {
                     continue;
                  }
                  Unit unit = (Unit)GameWorld.entities[i];
                  if (unit.unitType == 7 && unit.deployTimer >= 16) {
                     unit.setState(11);
                     unit.deployTimer = 0;
                  }
                  if (unit.unitType == 9) {
                     healer = (Unit)GameWorld.entities[i];
                  }
                  if (unit.hero && unit.deployTimer >= 16 || unit.team == 3) {
                     continue;
                  }
                  count++;
                  if (capturer != ((Unit)GameWorld.entities[i]).team && capturer == 2) {
                     capturer = (short)((Unit)GameWorld.entities[i]).team;
                     continue;
                  }
                  if (capturer == ((Unit)GameWorld.entities[i]).team || capturer == 2) {
                     continue;
                  }
                  capturer = 2;
                  break;
               }

               // A single foreign team adds its unit count each tick and takes the site at 150;
               // for example, 3 units need 50 ticks. A contested or empty area, or the owner's own
               // units, resets progress and sets the capturing team back to 2.
               if (capturer != owner) {
                  if (capturer != 2) {
                     if (this.slots[5] != capturer) {
                        this.slots[5] = capturer;
                        this.progress = 0;
                     }
                     this.progress += count;
                     if (this.progress >= 150) {
                        // Types 0 and 3 pick their new sequence from the capturing team and the
                        // faction values, then clear the hold flag.
                        if (this.slots[0] == 0) {
                           this.progress = 0;
                           this.slots[1] = capturer;
                           if (capturer == 0 && GameWorld.playerFaction == 0) {
                              this.setAnimation(6);
                           } else if (capturer != 0 || GameWorld.playerFaction != 1) {
                              if (capturer == 1 && GameWorld.enemyFaction == 0) {
                                 if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                                    this.setAnimation(13);
                                 } else {
                                    this.setAnimation(6);
                                 }
                              } else if (capturer == 1 && GameWorld.enemyFaction == 1) {
                                 if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                                    this.setAnimation(27);
                                 } else {
                                    this.setAnimation(20);
                                 }
                              }
                           } else {
                              this.setAnimation(20);
                           }
                           this.flags &= -2049;
                           this.refreshStatus();
                        } else {
                           this.progress = 0;
                           this.slots[1] = capturer;
                           if (capturer == 0 && GameWorld.playerFaction == 0) {
                              this.setAnimation(32);
                           } else if (capturer != 0 || GameWorld.playerFaction != 1) {
                              if (capturer == 1 && GameWorld.enemyFaction == 0) {
                                 if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                                    this.setAnimation(36);
                                 } else {
                                    this.setAnimation(32);
                                 }
                              } else if (GameWorld.playerFaction == GameWorld.enemyFaction) {
                                 this.setAnimation(44);
                              } else {
                                 this.setAnimation(40);
                              }
                           } else {
                              this.setAnimation(40);
                           }
                           this.flags &= -2049;
                           this.refreshStatus();
                        }
                     }
                  } else {
                     this.progress = 0;
                     this.slots[5] = 2;
                     this.refreshStatus();
                  }
               } else {
                  this.progress = 0;
                  this.slots[5] = 2;
                  this.refreshStatus();
               }
            }

            // Owned sites produce: type 0 every 140 ticks, type 3 every 200 ticks through
            // resourceTimer, and type 1 releases the units it holds.
            if (owner != 2) {
               switch (this.slots[0]) {
                  case 0:
                     this.timer--;
                     if (this.timer <= 0) {
                        this.timer = 140;
                        // When bit 21 of allowedMask is set and the type 9 unit nearby is damaged,
                        // the payout heals it by 100, capped at its maximum, instead of granting
                        // credits; 450 of 500 becomes 500.
                        if ((GameWorld.allowedMask & 2097152) != 0 && healer != null && healer.health != healer.maxHealth) {
                           healer.health = healer.health + 100 <= healer.maxHealth ? (short)(healer.health + 100) : healer.maxHealth;
                           GameWorld.spawnOwnedPopup(50, 0, healer.posX, healer.posY, 40, 92, 33, healer.getId());
                           return;
                        }
                        // Otherwise the owner gains 300 credits, and only the player gets a popup.
                        if (owner == 0) {
                           GameWorld.playerCredits += 300;
                           GameWorld.spawnTextPopup(this.posX, this.posY, 60, 857);
                           return;
                        }
                        if (owner == 1) {
                           GameWorld.enemyCredits += 300;
                           return;
                        }
                     }
                     break;
                  case 1:
                     // slots[6] makes the idle sequence start once instead of restarting every
                     // tick.
                     if (this.slots[6] == 0) {
                        this.setAnimation(0);
                        this.slots[6] = 1;
                     }
                     // When the site's health is used up while it still has an owner, it becomes
                     // neutral and hands every placed unit within 200 to team 0, removing their
                     // markers. The helper marker and glow are removed only if at least one unit
                     // was released.
                     if (this.slots[1] != 2 && this.slots[3] <= 0) {
                        this.slots[1] = 2;
                        boolean released = false;
                        for (int i = 0; i < 64; i++) {
                           if (GameWorld.entityPresent[i] == 1 && this.inRange(GameWorld.entities[i], 200) && ((Unit)GameWorld.entities[i]).placed) {
                              ((Unit)GameWorld.entities[i]).changeTeam(0);
                              ((Unit)GameWorld.entities[i]).placed = false;
                              GameWorld.removeEntityById(((Unit)GameWorld.entities[i]).markerId);
                              released = true;
                           }
                        }
                        if (released) {
                           GameWorld.removeEntityById(this.params[0]);
                           GameWorld.removeEntityById(this.params[1]);
                        }
                        this.setAnimation(1);
                     }
                     break;
                  case 3:
                     // Smoke appears when the countdown is at 33. Each time the countdown reaches
                     // 0, the owner's site tally grows by one and the count restarts at 200.
                     if (this.resourceTimer == 33) {
                        Actor smoke = GameWorld.allocEntity(2);
                        smoke.configure(this.posX + 5, this.posY - 20, 39, 47, 512, 4, -1, 0);
                     }
                     this.resourceTimer--;
                     if (this.resourceTimer <= 0) {
                        this.resourceTimer = 200;
                        if (owner == 0) {
                           GameWorld.playerSiteTally++;
                           GameWorld.spawnTextPopup(this.posX, this.posY - 50, 40, 869);
                           return;
                        }
                        if (owner == 1) {
                           GameWorld.enemySiteTally++;
                           return;
                        }
                     }
                     break;
                  default:
                     break;
               }
            }
            return;
         }
         // Kind 103 projectiles. The slots hold the target x and y, the type, team, damage, speed
         // and splash radius, the packed target and source ids, gravity, vertical speed and
         // height, the trail slot, and a hit flag in slots[15].
         case 103: {
            short projectileType = this.slots[2];
            boolean hit = this.slots[15] == 1;
            switch (projectileType) {
               case 1:
               case 6:
                  // Types 1 and 6 fly an arc: each tick the height grows by the vertical speed,
                  // which then drops by the gravity. With speed 5 and gravity 1 the height goes 5,
                  // 9, 12.
                  if (this.slots[14] >= 0) {
                     GameWorld.getEntity(this.slots[14]).updateParticles(this.posX, this.posY, this.slots[13]);
                  }
                  if (!hit) {
                     this.advanceFrame();
                     this.slots[13] += this.slots[12];
                     this.slots[12] -= this.slots[11];
                  }
                  break;
               case 3:
                  if (this.slots[14] >= 0) {
                     GameWorld.getEntity(this.slots[14]).updateParticles(this.posX, this.posY, 0);
                  }
                  break;
               case 9:
                  if (this.slots[14] >= 0) {
                     GameWorld.getEntity(this.slots[14]).updateParticles(this.posX, this.posY, 0);
                  }
                  break;
               default:
                  break;
            }

            // moveToward returns 1 on arrival, and slots[15] makes sure the hit is applied only
            // once.
            if (this.moveToward(this.slots[5], false) == 1 && !hit) {
               int damageType = GameWorld.getWeaponValue(projectileType, 1);
               // Ids are rebuilt from their two 16-bit halves: a low half of 5 and a high half of
               // 3 give 3 << 16 | 5, which is 196613.
               int sourceId = this.slots[9] & 65535 | this.slots[10] << 16;
               int targetId = this.slots[7] & 65535 | this.slots[8] << 16;
               Actor target;
               if ((target = GameWorld.findEntityById(targetId)) != null) {
                  // Type 4 deals half damage, and type 9 also spawns a flash.
                  if (projectileType == 4) {
                     target.applyDamage(this.slots[4] >> 1, damageType, sourceId);
                  } else {
                     Actor flash;
                     if (projectileType == 9 && (flash = GameWorld.allocEntity(2)) != null) {
                        flash.configure(this.posX, this.posY, 10, 3, 512, 4, -1, 0);
                     }
                     target.applyDamage(this.slots[4], damageType, sourceId);
                  }
                  target.spawnHitEffect(1, 0, 0, 0);
               }
               // A positive splash radius also damages everything near the point of impact.
               if (this.slots[6] > 0) {
                  GameWorld.damageNearby(this.posX, this.posY, this.slots[6], this.slots[4], damageType, sourceId);
               }
               int impactAnim;
               // An impact effect is spawned only when weapon value 7 is zero or more.
               if ((impactAnim = GameWorld.getWeaponValue(projectileType, 7)) >= 0) {
                  Actor impact;
                  if ((impact = GameWorld.allocEntity(2)) != null) {
                     impact.configure(this.posX, this.posY, GameWorld.getWeaponValue(projectileType, 6), impactAnim, 512, 4, -1, 0);
                  }
                  if (GameScreen.hintsOn && GameWorld.loadState == 0 && projectileType == 6) {
                     GameScreen.soundPlayer.onTick(300);
                  }
               }
               this.slots[15] = 1;
               hit = true;
            }

            // Types that leave a trail stay until the trail reports all its particles done, and
            // then both are removed; other types are removed at once.
            if (hit) {
               if (projectileType == 1 || projectileType == 6 || projectileType == 3 || projectileType == 9) {
                  if (this.slots[14] < 0) {
                     GameWorld.removeEntity(this);
                     return;
                  }
                  Actor trail;
                  if (!(trail = GameWorld.getEntity(this.slots[14])).particlesDone()) {
                     return;
                  }
                  GameWorld.removeEntity(trail);
               }
               GameWorld.removeEntity(this);
            }
            return;
         }
         // Kind 105 task popups. A lifetime of 32760 never counts down. Mode 1 follows its owner
         // unit and ends when that unit is gone, and when its lifetime runs out it also clears the
         // owner's linkedUnit.
         case 105: {
            OrderTask task = (OrderTask)this;
            short[] data = task.slots;
            int lifetime;
            if ((lifetime = data[1]) != 32760) {
               lifetime--;
            }
            short mode;
            if ((mode = data[0]) == 1 && data[4] != -1) {
               Unit owner;
               if ((owner = (Unit)GameWorld.findEntityByType(5, data[4])) != null) {
                  if (lifetime <= 0) {
                     owner.linkedUnit = null;
                  }
               } else {
                  lifetime = 0;
               }
            }
            if (lifetime <= 0) {
               GameWorld.removeEntity(task);
               return;
            }
            switch (mode) {
               // Mode 0 rises one pixel per tick, because timer is reset to 1 and reaches 0 again
               // on the next tick.
               case 0:
                  task.timer--;
                  if (task.timer <= 0) {
                     task.posY--;
                     task.timer = 1;
                  }
                  break;
               case 1: {
                  Actor owner;
                  if ((owner = GameWorld.findEntityByType(5, data[4])) != null) {
                     // Mode 1 sits at the top edge of its owner's sprite bounds.
                     task.posY = owner.computeBounds(false)[1];
                     task.posX = owner.posX;
                  }
                  break;
               }
               default:
                  break;
            }
            // The lifetime is written back as a short.
            data[1] = (short)lifetime;
            return;
         }
         // Kind 106 strike in three stages: stage 0 falls from 400 above, stage 1 plays the impact
         // with a brightening light and deals one area hit, and stage 2 repeats area damage until
         // its time is up.
         case 106: {
            switch (this.params[0]) {
               case 0:
                  this.params[2] += this.params[3];
                  // On landing the sprite holds its last frame and a light is placed centred on
                  // the strike.
                  if (this.params[2] >= this.posY) {
                     this.params[0] = 1;
                     this.params[2] = this.posY;
                     this.spriteId = 55;
                     this.setAnimation(0);
                     this.flags |= 2048;
                     int lightSlot;
                     // Slot indices from findFreeLightSlot are tested with > 0, so slot 0 is
                     // treated as none. Offsets +1..+6 of lightData form one light record.
                     if ((lightSlot = RenderTables.findFreeLightSlot()) > 0) {
                        RenderTables.lightData[lightSlot + 5] = 100;
                        RenderTables.lightData[lightSlot + 1] = 6;
                        RenderTables.lightData[lightSlot + 4] = 24;
                        RenderTables.lightData[lightSlot + 6] = 1;
                        int lightX = this.posX;
                        int lightY = this.posY;
                        Sprite lightSprite = SpriteTable.entries[3];
                        lightSprite.computeBounds(RenderTables.lightData[lightSlot + 1], lightX, lightY, 0);
                        // The light record stores its top-left corner, found by subtracting half
                        // the light sprite's size from the centre; a frame 40 wide centred at x
                        // 100 gives a left edge of 80.
                        int left = lightX - (Sprite.bounds[2] - Sprite.bounds[0] >> 1);
                        int top = lightY - (Sprite.bounds[3] - Sprite.bounds[1] >> 1);
                        RenderTables.lightData[lightSlot + 2] = (short)left;
                        RenderTables.lightData[lightSlot + 3] = (short)top;
                        this.params[5] = lightSlot;
                        return;
                     }
                     // -1 marks that there is no light, so later stages skip light updates.
                     this.params[5] = -1;
                     return;
                  }
                  // The fall speed grows by one per tick up to 32. Starting from 4, the 400-pixel
                  // fall takes 25 ticks (4 + 5 + ... + 28).
                  this.params[3]++;
                  if (this.params[3] > 32) {
                     this.params[3] = 32;
                     return;
                  }
                  break;
               case 1: {
                  int lightSlot;
                  // The light brightens by 25 per tick up to a cap of 250.
                  if ((lightSlot = this.params[5]) > 0 && RenderTables.lightData[lightSlot + 5] < 250) {
                     RenderTables.lightData[lightSlot + 5] += 25;
                     if (RenderTables.lightData[lightSlot + 5] >= 250) {
                        RenderTables.lightData[lightSlot + 5] = 250;
                     }
                     RenderTables.clipToLight(lightSlot, false);
                  }
                  // Frames 3 and 9 of the impact sequence start and end a screen fade.
                  if (this.animFrame == 3) {
                     Util.setFade(true, 5, false);
                  }
                  if (this.animFrame == 9) {
                     Util.setFade(false, 20, false);
                  }
                  this.advanceFrame();
                  if (GameScreen.hintsOn && GameWorld.loadState == 0) {
                     GameScreen.soundPlayer.onTick(1000);
                  }
                  // When the impact ends, every present actor within the ability radius takes
                  // damage, except kind 13 type 1 sites. The sprite is then hidden and stage 2
                  // begins with the light set to 200.
                  if (this.isAnimDone()) {
                     int centerX = this.posX;
                     int centerY = this.posY;
                     // Radius, damage and damage type come from ability row 10, columns 4, 5 and
                     // 3.
                     int radius = GameWorld.getAbilityValue(10, 4);
                     int damage = GameWorld.getAbilityValue(10, 5);
                     int damageType = GameWorld.getAbilityValue(10, 3);
                     for (int i = 0; i < 454; i++) {
                        if (GameWorld.entityPresent[i] == 1) {
                           int dist = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
                           if (dist < radius && (GameWorld.entities[i].kind != 13 || GameWorld.entities[i].slots[0] != 1)) {
                              GameWorld.entities[i].applyDamage(damage, damageType, this.getId());
                           }
                        }
                     }
                     this.spriteId = -1;
                     this.params[0] = 2;
                     this.timer = 0;
                     this.params[4] = -1;
                     int slot;
                     if ((slot = this.params[5]) > 0) {
                        RenderTables.lightData[slot + 5] = 200;
                        RenderTables.clipToLight(slot, false);
                     }
                     return;
                  }
                  break;
               }
               case 2:
                  this.timer++;
                  // After the impact, damage repeats every ability table value (10,10) ticks until the
                  // lifetime (10,6) ends.
                  if (this.timer > GameWorld.getAbilityValue(10, 10)) {
                     int centerX = this.posX;
                     int centerY = this.posY;
                     int radius = GameWorld.getAbilityValue(10, 8);
                     int damage = GameWorld.getAbilityValue(10, 9);
                     int damageType = GameWorld.getAbilityValue(10, 7);
                     for (int i = 0; i < 454; i++) {
                        if (GameWorld.entityPresent[i] == 1) {
                           int dist = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
                           if (dist < radius && (GameWorld.entities[i].kind != 13 || GameWorld.entities[i].slots[0] != 1)) {
                              GameWorld.entities[i].applyDamage(damage, damageType, this.getId());
                           }
                        }
                     }
                     this.timer = 0;
                  }
                  // params[1] counts the ticks of stage 2; once it passes ability value (10,6),
                  // the light is cleared and the strike removes itself.
                  this.params[1]++;
                  if (this.params[1] > GameWorld.getAbilityValue(10, 6)) {
                     int lightSlot;
                     if ((lightSlot = this.params[5]) > 0) {
                        RenderTables.lightData[lightSlot + 5] = 0;
                        RenderTables.clipToLight(lightSlot, false);
                     }
                     GameWorld.removeEntity(this);
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         case 107:
            return;
         // Kind 109 beams wait slots[6] ticks, then live 7 ticks for types 0 and 5 or 14 ticks for
         // type 10. Any other type has lifetime 0 and is removed after one tick.
         case 109: {
            if (this.slots[6] > 0) {
               this.slots[6]--;
               return;
            }
            boolean animated = this.slots[5] == 1;
            if (animated && !this.isAnimDone()) {
               this.advanceFrame();
            }
            int lifetime = 0;
            switch (this.slots[0]) {
               case 0:
               case 5:
                  lifetime = 7;
                  break;
               case 10:
                  lifetime = 14;
                  break;
               default:
                  break;
            }
            this.timer++;
            if (this.timer >= lifetime) {
               GameWorld.removeEntity(this);
            }
            return;
         }
         // Kind 111 bombardment flies toward the waypoint in slots[0..1] at speed slots[8], first
         // the target and then the exit point, feeding its dust trail as it goes.
         case 111: {
            this.advanceFrame();
            int arrived;
            // A result of 0 means still moving. The facing sequence is set when the direction
            // changes, and the dust follows at the stored offset and height.
            if ((arrived = this.moveToward(this.slots[8], false)) == 0) {
               if (this.animSeq != 0 + this.direction) {
                  this.setAnimation(0 + this.direction);
                  this.slots[14] = 0;
                  this.slots[15] = 0;
               }
               if (this.slots[13] != -1) {
                  Actor dust = GameWorld.getEntity(this.slots[13]);
                  dust.updateParticles(this.posX + this.slots[14], this.posY + this.slots[15], this.slots[12]);
               }
            } else if (arrived == 1) {
               // On reaching a waypoint that lies more than twice the speed from the target, which
               // is the exit point, the actor removes itself; otherwise it turns toward the exit.
               if (Math.abs(this.slots[2] - this.posX) + Math.abs(this.slots[3] - this.posY) > this.slots[8] << 1) {
                  GameWorld.removeEntity(this);
                  return;
               }
               this.slots[0] = this.slots[4];
               this.slots[1] = this.slots[5];
            }
            // subState 0 waits until the actor is within slots[6] of the target. After that one
            // shell is fired every slots[10] ticks until slots[11] shells are gone; with
            // initBombardment's values that is five shells.
            if (this.subState == 0) {
               if (Math.abs(this.slots[2] - this.posX) + Math.abs(this.slots[3] - this.posY) <= this.slots[6]) {
                  this.subState = 1;
                  this.timer = 0;
                  return;
               }
            } else if (this.subState >= 1 && this.subState < 1 + this.slots[11]) {
               this.timer++;
               if (this.timer >= this.slots[10]) {
                  this.subState++;
                  this.timer = 0;
                  int damage = GameWorld.getWeaponValue(this.slots[9], 0);
                  Actor shell = GameWorld.allocEntity(103);
                  int startX;
                  int startY;
                  int targetX;
                  int targetY;
                  // With sheet 25 the shells aim at the target with up to 20 pixels of scatter;
                  // otherwise they drop straight down near the actor's own position.
                  if (this.spriteId == 25) {
                     startX = this.posX;
                     startY = this.posY - this.slots[12];
                     targetX = this.slots[2] + Util.nextRandomRange(-20, 20);
                     targetY = this.slots[3] + Util.nextRandomRange(-20, 20);
                  } else {
                     startX = this.posX + Util.nextRandomRange(-20, 20);
                     startY = this.posY - this.slots[12];
                     targetX = startX;
                     targetY = this.posY + Util.nextRandomRange(-20, 20);
                  }
                  if (shell != null) {
                     // Each shell starts slots[12] above the actor, carries target id -1, and gets
                     // its damage from weapon value 0.
                     shell.initProjectile(this.slots[9], this.slots[7], startX, startY, targetX, targetY, -1, damage, this.getId());
                  }
               }
            }
            return;
         }
         // Kind 113 bolts last while their trail still has live particles and a nonzero segment
         // count; otherwise both the trail and the bolt are removed.
         case 113: {
            Actor trail;
            (trail = GameWorld.getEntity(this.slots[5])).updateParticles(this.posX, this.posY, 0);
            this.timer++;
            if (!trail.particlesDone()) {
               if (trail.slots[1] != 0) {
                  return;
               }
            }
            GameWorld.removeEntity(trail);
            GameWorld.removeEntity(this);
            return;
         }
         case 117:
            return;
         // Kind 118 popups count down like kind 105 and rise one pixel per tick.
         case 118: {
            short[] data = this.slots;
            int lifetime;
            if ((lifetime = data[1]) != 32760) {
               lifetime--;
            }
            if (lifetime <= 0) {
               GameWorld.removeEntity(this);
               return;
            }
            this.timer--;
            if (this.timer <= 0) {
               this.posY--;
               this.timer = 1;
            }
            data[1] = (short)lifetime;
            return;
         }
         // Kind 119 runs in stages. Stage 0 sets up the animation, 1 waits for it and stamps a
         // crater into the map, and 2 keeps a fade going and shakes the camera. Stage 3 deals two
         // area hits, from ability 2's two sets of radius, damage and type, on its first tick and
         // removes itself after 8 ticks.
         case 119: {
            switch (this.params[0]) {
               case 0:
                  this.spriteId = 28;
                  this.setAnimation(0);
                  this.flags |= 2048;
                  this.params[0] = 1;
                  return;
               case 1:
                  this.advanceFrame();
                  if (this.isAnimDone()) {
                     int sheet;
                     int frame;
                     // The crater sheet and frame depend on MapView.activeLayer.
                     if (MapView.activeLayer == 30) {
                        sheet = 33;
                        frame = 2;
                     } else {
                        sheet = 34;
                        frame = 22;
                     }
                     GameWorld.queueCommand(this.posX, this.posY, sheet, frame, 64, 2);
                     Sprite crater = SpriteTable.entries[sheet];
                     crater.computeBounds(frame, this.posX, this.posY, 0);
                     MapView.setClip(Sprite.bounds);
                     this.setAnimation(1);
                     this.params[0] = 2;
                     this.timer = 0;
                     return;
                  }
                  break;
               case 2:
                  this.timer++;
                  // Ticks 1 to 5 keep the fade going; tick 6 starts the fade back and shakes the
                  // camera.
                  if (this.timer < 6) {
                     Util.setFade(true, 1, false);
                  }
                  if (this.timer == 6) {
                     Util.setFade(false, 10, false);
                     CameraController.shake(24);
                  }
                  this.advanceFrame();
                  if (this.isAnimDone()) {
                     this.setAnimation(12);
                     this.params[0] = 3;
                     this.timer = 0;
                     this.flags &= -2049;
                     return;
                  }
                  break;
               case 3:
                  if (this.timer == 0) {
                     {
                        int centerX = this.posX;
                        int centerY = this.posY;
                        int radius = GameWorld.getAbilityValue(2, 4);
                        int damage = GameWorld.getAbilityValue(2, 5);
                        int damageType = GameWorld.getAbilityValue(2, 3);
                        for (int i = 0; i < 454; i++) {
                           if (GameWorld.entityPresent[i] == 1) {
                              int dist = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
                              if (dist < radius && (GameWorld.entities[i].kind != 13 || GameWorld.entities[i].slots[0] != 1)) {
                                 GameWorld.entities[i].applyDamage(damage, damageType, this.getId());
                              }
                           }
                        }
                     }
                     {
                        int centerX = this.posX;
                        int centerY = this.posY;
                        int radius = GameWorld.getAbilityValue(2, 8);
                        int damage = GameWorld.getAbilityValue(2, 9);
                        int damageType = GameWorld.getAbilityValue(2, 7);
                        for (int i = 0; i < 454; i++) {
                           if (GameWorld.entityPresent[i] == 1) {
                              int dist = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
                              if (dist < radius && (GameWorld.entities[i].kind != 13 || GameWorld.entities[i].slots[0] != 1)) {
                                 GameWorld.entities[i].applyDamage(damage, damageType, this.getId());
                              }
                           }
                        }
                     }
                  }
                  this.timer++;
                  this.advanceFrame();
                  if (this.timer == 8) {
                     GameWorld.removeEntity(this);
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         // Kind 120 falls 10 pixels per tick to params[2], which initDrop sets 400 below the
         // start, so the fall takes 40 ticks; after its landing animation it stuns units in range.
         case 120: {
            switch (this.params[0]) {
               case 0:
                  this.spriteId = 28;
                  this.setAnimation(6);
                  this.flags |= 2048;
                  this.params[0] = 1;
                  return;
               case 1:
                  this.advanceFrame();
                  if (this.posY < this.params[2]) {
                     this.posY += 10;
                     return;
                  }
                  this.posY = this.params[2];
                  this.setAnimation(3);
                  this.params[0] = 2;
                  return;
               case 2:
                  this.advanceFrame();
                  if (this.isAnimDone()) {
                     int centerX = this.posX;
                     int centerY = this.posY;
                     int radius = GameWorld.getAbilityValue(3, 4);
                     int stun = GameWorld.getAbilityValue(3, 5);
                     // Only living units without bit 16 whose unitType is outside 11 to 14 are
                     // stunned. Each gets stunTicks and a marker at its type-3 attach point that
                     // lasts as long as the stun.
                     for (int i = 0; i < 454; i++) {
                        if (GameWorld.entityPresent[i] == 1 && GameWorld.entities[i].kind == 5 && ((Unit)GameWorld.entities[i]).health > 0
                              && (((Unit)GameWorld.entities[i]).flags & 16) == 0
                              && (((Unit)GameWorld.entities[i]).unitType < 11 || ((Unit)GameWorld.entities[i]).unitType > 14)) {
                           int dist = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
                           if (dist < radius) {
                              Unit unit = (Unit)GameWorld.entities[i];
                              unit.stunTicks = stun;
                              Actor marker = GameWorld.allocEntity(121);
                              int[] point = unit.getSpriteFrameBounds(3, 0);
                              marker.spawnAt(stun, point[0], point[1]);
                           }
                        }
                     }
                     GameWorld.removeEntity(this);
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         // Kind 121 markers count params[1] down unless it is -1. A marker at -1 stays until
         // something removes it by id, while a positive duration removes it when the count reaches
         // 0.
         case 121: {
            int stage = this.params[0];
            if (this.params[1] != -1) {
               this.params[1]--;
            }
            switch (stage) {
               case 0:
                  this.spriteId = 28;
                  this.setAnimation(4);
                  this.params[0] = 1;
                  return;
               case 1:
                  this.advanceFrame();
                  if (this.params[1] == 0) {
                     GameWorld.removeEntity(this);
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         // Kind 122 mines check unit slots 0 to 63 every tick. Any unit of another team within the
         // radius is damaged, and if any unit was hit the mine explodes and removes itself.
         case 122: {
            switch (this.slots[0]) {
               case 0:
                  this.timer = 0;
                  this.spriteId = 28;
                  this.setAnimation(7);
                  this.slots[0] = 1;
                  return;
               case 1: {
                  this.advanceFrame();
                  int centerX = this.posX;
                  int centerY = this.posY;
                  int radius = GameWorld.getAbilityValue(5, 4);
                  int damage = GameWorld.getAbilityValue(5, 5);
                  int damageType = GameWorld.getAbilityValue(5, 3);
                  boolean triggered = false;
                  for (int i = 0; i < 64; i++) {
                     if (GameWorld.entityPresent[i] == 1 && ((Unit)GameWorld.entities[i]).team != this.slots[1]
                           && Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY) < radius) {
                        triggered = true;
                        GameWorld.entities[i].applyDamage(damage, damageType, this.getId());
                     }
                  }
                  if (triggered) {
                     this.spawnExplosion(1, 0, true, 0, 0, 0);
                     GameWorld.removeEntity(this);
                  }
                  break;
               }
               default:
                  break;
            }
            return;
         }
         case 123:
            this.advanceFrame();
            return;
         // Kind 124 glows start sequence 12 once and then loop it.
         case 124: {
            switch (this.subState) {
               case 0:
                  this.setAnimation(12);
                  this.subState = 1;
                  return;
               case 1:
                  this.advanceFrame();
                  break;
               default:
                  break;
            }
            return;
         }
         // Kind 125 plays the sequence stored in slots[0] once and then removes itself.
         case 125: {
            switch (this.subState) {
               case 0:
                  this.setAnimation(this.slots[0]);
                  this.subState = 1;
                  return;
               case 1:
                  this.advanceFrame();
                  if (this.isAnimDone()) {
                     GameWorld.removeEntity(this);
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         // Kind 126 pulses wait params[1] ticks and play their strike. They then damage units of
         // any team other than params[4] within the radius, spawning a kind 127 spark on each one.
         case 126: {
            switch (this.params[0]) {
               case 0:
                  this.spriteId = 28;
                  this.setAnimation(2);
                  this.params[0] = 1;
                  return;
               case 1:
                  this.advanceFrame();
                  if (this.params[1] > 0) {
                     this.params[1]--;
                     return;
                  }
                  this.setAnimation(3);
                  this.params[0] = 2;
                  return;
               case 2:
                  this.advanceFrame();
                  if (this.isAnimDone()) {
                     int centerX = this.posX;
                     int centerY = this.posY;
                     int radius = GameWorld.getAbilityValue(14, 4);
                     int damage = GameWorld.getAbilityValue(14, 5);
                     int damageType = GameWorld.getAbilityValue(14, 3);
                     for (int i = 0; i < 64; i++) {
                        if (GameWorld.entityPresent[i] == 1 && GameWorld.entities[i].kind == 5 && ((Unit)GameWorld.entities[i]).team != this.params[4]) {
                           int dist = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
                           if (dist < radius) {
                              Actor victim;
                              (victim = (Unit)GameWorld.entities[i]).applyDamage(damage, damageType, this.getId());
                              Actor spark = GameWorld.allocEntity(127);
                              spark.layer = 5;
                              spark.posX = victim.posX;
                              spark.posY = victim.posY;
                              spark.spriteId = 10;
                              spark.setAnimation(3);
                              spark.flags |= 2048;
                           }
                        }
                     }
                     GameWorld.removeEntity(this);
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         // Kind 127 sparks are removed after one cycle.
         case 127:
            this.advanceFrame();
            if (this.isAnimDone()) {
               GameWorld.removeEntity(this);
            }
            return;
         default:
            // Kinds without a case of their own animate only when bit 128 is set and they have a
            // sprite.
            if ((this.flags & 128) != 0 && this.spriteId >= 0) {
               this.advanceFrame();
            }
            return;
      }
   }

   /**
    * Draws the actor for its kind in screen space, that is, world position minus the camera plus
    * the HUD height unless bit 8192 is set. Bit 16 hides the actor.
    */
   public final void render(GfxPainter painter) {
      if ((this.flags & 16) != 0) {
         return;
      }
      switch (this.kind) {
         case 0:
            this.drawRaw();
            return;
         case 1:
            // The palette is selected for this one draw and then set back to 0, because every
            // actor using the sheet shares it.
            SpriteTable.entries[this.spriteId].selectPalette(this.animFrame);
            this.drawRaw();
            SpriteTable.entries[this.spriteId].selectPalette(0);
            return;
         case 2:
         case 16:
            // Delayed effects stay hidden until their delay has run out.
            if (this.params[1] < 0) {
               this.drawSprite();
            }
            return;
         case 5:
            // While cursorVisible is set, a unit appears only once it has been seen: team 0 at
            // once, other teams when computeCoverage of their bounds reaches 40. visibleToPlayer
            // is only ever set here, so a unit that has been seen stays drawn.
            if (GameScreen.cursorVisible) {
               Unit unit;
               if (!(unit = (Unit)this).visibleToPlayer && (unit.team == 0 || GameWorld.computeCoverage(this.getFrameBounds()) >= 40)) {
                  unit.visibleToPlayer = true;
               }
               if (unit.visibleToPlayer) {
                  unit.drawStatus(painter);
               }
               return;
            }
            ((Unit)this).drawStatus(painter);
            return;
         case 6:
            if (GameScreen.cursorVisible) {
               Creature creature;
               if (!(creature = (Creature)this).alive && (creature.side == 0 || GameWorld.computeCoverage(this.getFrameBounds()) >= 40)) {
                  creature.alive = true;
               }
               if (((Creature)this).alive) {
                  ((Creature)this).drawCreature(painter);
               }
               return;
            }
            ((Creature)this).drawCreature(painter);
            return;
         case 7:
            // Kind 7 draws while armed with a positive subState or while its fuse is running; at
            // timer 0 it spawns the explosion instead.
            if (this.subState > 0) {
               this.drawSprite();
               return;
            }
            if (this.timer > 0) {
               this.drawSprite();
               return;
            }
            if (this.timer == 0) {
               this.spawnExplosion(1, 0, true, 0, 0, 0);
            }
            return;
         case 13: {
            this.drawSprite();
            Actor selected;
            // The highlight flag is dropped once the selected entity is gone or belongs to another
            // group.
            if (this.slots[4] == 1 && ((selected = GameWorld.findEntityById(SelectionController.targetIndex)) == null || selected.groupId != this.groupId)) {
               this.slots[4] = 0;
            }
            // Capturable types 0 and 3 show capture progress against the threshold of 150 while
            // the capturing team is 0, or while it is 1 and the site is visible enough.
            if ((this.slots[0] == 0 || this.slots[0] == 3)
                  && (this.slots[5] == 0 || this.slots[5] == 1 && GameWorld.computeCoverage(this.getFrameBounds()) >= 40)) {
               this.drawHealthBar(painter, 150);
            }
            // Other types show a 72-pixel health bar while highlighted and alive. The fill is
            // health * 72 / maxHealth, so 30 of 120 fills 18 pixels, and its colour follows the
            // owner.
            if (this.slots[0] != 0 && this.slots[0] != 3 && this.slots[4] != 0 && this.slots[3] > 0) {
               int[] bounds = this.computeBounds(false);
               short owner = this.slots[1];
               short maxHealth = this.slots[2];
               short health = this.slots[3];
               int barX = this.posX - 36 - CameraController.camX;
               int barY = bounds[1] - 4 - 1 - CameraController.camY + GameScreen.hudHeight;
               int color = 16776960;
               if (owner == 0) {
                  color = 65280;
               } else if (owner == 1) {
                  color = 16711680;
               }
               painter.setColor(color);
               // A maximum of 0 skips the fill, which would otherwise divide by zero.
               if (maxHealth != 0) {
                  painter.fillRect(barX, barY, health * 72 / maxHealth, 4);
               }
               if (owner == 2) {
                  color = 16566528;
               }
               painter.setColor(color);
               painter.drawRect(barX, barY, 72, 4);
            }
            // Types 0 and 3 clear the highlight after every draw.
            if (this.slots[0] == 0 || this.slots[0] == 3) {
               this.slots[4] = 0;
            }
            return;
         }
         case 14:
            return;
         case 103: {
            short projectileType = this.slots[2];
            switch (projectileType) {
               case 1:
               case 6: {
                  // Arcing projectiles draw a ground frame picked by Util.directionIndex from the
                  // remaining offset and the vertical speed, where 16 means no such frame. The
                  // body itself is drawn raised by its height in drawSprite.
                  int dx = this.slots[0] - this.posX;
                  int dy = this.slots[1] - this.posY;
                  short height = this.slots[13];
                  int shadowDir = Util.directionIndex(dx, dy, this.slots[12]);
                  Sprite sheet = SpriteTable.entries[this.spriteId];
                  if (shadowDir != 16) {
                     sheet.drawFrame(shadowDir + 26, this.posX - CameraController.camX, this.posY + GameScreen.hudHeight - CameraController.camY - height, 0);
                  }
                  if (this.slots[14] >= 0) {
                     GameWorld.getEntity(this.slots[14]).drawParticles(painter);
                  }
                  this.drawSprite();
                  return;
               }
               case 2:
               case 4:
                  this.drawSprite();
                  return;
               case 3:
                  if (this.slots[14] >= 0) {
                     GameWorld.getEntity(this.slots[14]).drawParticles(painter);
                  }
                  // Type 3 draws a directional frame at raw world coordinates.
                  SpriteTable.entries[this.spriteId].drawFrame(4 + this.direction, this.posX, this.posY, 0);
                  return;
               case 9:
                  if (this.slots[14] >= 0) {
                     GameWorld.getEntity(this.slots[14]).drawParticles(painter);
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         case 105: {
            // Kind 105 popups. Mode 0 draws one line of text on a box sized to the text, and mode
            // 1 draws a framed 94-pixel box with wrapped text. Text id -1 uses the task's own text
            // buffer, and ids 857 and 869 get a suffix text appended.
            OrderTask task = (OrderTask)this;
            short[] data = task.slots;
            short mode = data[0];
            int boxWidth = 0;
            TextBuffer suffixBuffer = new TextBuffer("");
            Font.setFont(GameScreen.drawables[0]);
            int lineHeight = Font.lineHeight();
            TextBuffer text;
            if (data[2] == -1) {
               text = task.target;
            } else {
               text = Font.getText(data[2], GameScreen.textBuffer);
            }
            if (data[2] == 857) {
               text = text.concat(Font.getText(872, suffixBuffer));
            } else if (data[2] == 869) {
               text = text.concat(Font.getText(873, suffixBuffer));
            }
            if (text != null) {
               switch (mode) {
                  case 0:
                     boxWidth = Font.stringWidth(text) + 4;
                     break;
                  case 1:
                     boxWidth = 94;
                     break;
                  default:
                     break;
               }
               int boxHeight = lineHeight + 2;
               int screenX = 0 + task.posX - CameraController.camX;
               int screenY = GameScreen.hudHeight + task.posY - CameraController.camY;
               // keeps the box on screen according to its anchor flags
               if ((data[3] & 4) != 0) {
                  if (screenX <= 0) {
                     if (screenX + boxWidth / 2 >= 0) {
                        screenX = 1;
                     } else {
                        screenX = -boxWidth - 4;
                     }
                  } else if (screenX + boxWidth + 2 >= GameScreen.viewWidth) {
                     if (screenX + boxWidth / 2 + 2 <= GameScreen.viewWidth) {
                        screenX = GameScreen.viewWidth - boxWidth - 2;
                     } else {
                        screenX = GameScreen.viewWidth;
                     }
                  }
               } else if ((data[3] & 1) != 0) {
                  if (screenX - boxWidth / 2 < 0) {
                     if (screenX >= 0) {
                        screenX = boxWidth / 2;
                     } else {
                        screenX = -boxWidth - 4;
                     }
                  } else if (screenX + boxWidth / 2 > GameScreen.viewWidth) {
                     if (screenX <= GameScreen.viewWidth + boxWidth / 2) {
                        screenX = GameScreen.viewWidth - boxWidth;
                     } else {
                        screenX = GameScreen.viewWidth + boxWidth;
                     }
                  }
               } else if ((data[3] & 8) != 0) {
                  if (screenX + boxWidth < 0) {
                     if (screenX + boxWidth + boxWidth / 2 > 0) {
                        screenX = -boxWidth;
                     } else {
                        screenX = boxWidth * -2 - 4;
                     }
                  } else if (screenX > GameScreen.viewWidth) {
                     if (screenX - boxWidth / 2 < GameScreen.viewWidth) {
                        screenX = GameScreen.viewWidth;
                     } else {
                        screenX = GameScreen.viewWidth + boxWidth + 2;
                     }
                  }
               }
               switch (mode) {
                  case 0:
                     // Mode 0 draws a box centred on x with its bottom row at y, then the text
                     // using the anchor flags.
                     Util.drawRepeated(painter, -1610612736, screenX - (boxWidth >> 1), screenY - (boxHeight - 1), boxWidth, boxHeight);
                     Font.drawText(text, screenX, screenY, data[3]);
                     break;
                  case 1: {
                     Sprite frameSprite = SpriteTable.entries[9];
                     // Mode 1 wraps the text to 90 pixels and keeps the box below y 33, or below
                     // 48 when the mission top bar is shown. It tiles the 8-pixel background, the
                     // edges and the corners from sheet 9 under three clip rectangles, and resets
                     // the clip to the full screen before drawing the last pieces and the text.
                     MessageBox.lineTable = Font.wrap(text, MessageBox.lineTable, 90, (short)124);
                     int top;
                     if ((top = screenY - (Font.lineHeight() * MessageBox.lineTable[0] + 4 + 11)) < 33 && !MissionHud.topBarShown) {
                        top = 33;
                     } else if (MissionHud.topBarShown && top < 48) {
                        top = 48;
                     }
                     painter.setClip(screenX, top, 94, Font.lineHeight() * MessageBox.lineTable[0] + 4);
                     for (int column = 0; column < 12; column++) {
                        for (int row = 0; row < (Font.lineHeight() * MessageBox.lineTable[0] + 4) / 8 + 1; row++) {
                           SpriteTable.entries[9].drawFrame(136, screenX + (column << 3), top + (row << 3), 0);
                        }
                     }
                     painter.setClip(screenX, top - 3, 94, Font.lineHeight() * MessageBox.lineTable[0] + 4 + 6);
                     for (int column = -1; column < 13; column++) {
                        SpriteTable.entries[9].drawFrame(141, screenX + (column << 3), top - 3, 0);
                        SpriteTable.entries[9].drawFrame(141, screenX + (column << 3), top + (Font.lineHeight() * MessageBox.lineTable[0] + 4) + 3, 2);
                     }
                     painter.setClip(screenX - 3, top, 100, Font.lineHeight() * MessageBox.lineTable[0] + 4);
                     for (int row = -1; row < (Font.lineHeight() * MessageBox.lineTable[0] + 4) / 8 + 2; row++) {
                        SpriteTable.entries[9].drawFrame(141, screenX - 3, top + (row << 3), 7);
                        SpriteTable.entries[9].drawFrame(141, screenX + 94 + 3, top + (row << 3), 4);
                     }
                     painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                     frameSprite.drawFrame(165, screenX, top + ((Font.lineHeight() * MessageBox.lineTable[0] + 4) / 8 << 3) + 4, 0);
                     SpriteTable.entries[9].drawFrame(142, screenX, top - 3, 1);
                     SpriteTable.entries[9].drawFrame(142, screenX - 3, top + (Font.lineHeight() * MessageBox.lineTable[0] + 4), 6);
                     SpriteTable.entries[9].drawFrame(142, screenX + 90 + 4, top - 3, 0);
                     SpriteTable.entries[9].drawFrame(142, screenX + 90 + 4, top + (Font.lineHeight() * MessageBox.lineTable[0] + 4) + 3, 2);
                     Font.drawLines(text, MessageBox.lineTable, 1, MessageBox.lineTable[0], screenX + 45 + 2, top + 2, 1);
                     return;
                  }
                  default:
                     break;
               }
            }
            return;
         }
         case 106: {
            switch (this.params[0]) {
               // Kind 106 draws the falling body at params[2] during stage 0, and its animation
               // during stage 1.
               case 0: {
                  int screenX = this.posX - CameraController.camX;
                  int screenY = GameScreen.hudHeight + this.params[2] - CameraController.camY;
                  SpriteTable.entries[55].drawFrame(0, screenX, screenY, 0);
                  return;
               }
               case 1:
                  if (this.spriteId >= 0) {
                     this.drawSprite();
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         case 107:
            return;
         case 109: {
            // Kind 109 beams appear once their delay is over. On the last tick of their lifetime
            // only a coloured line is drawn; before that a white line is drawn and stamped with a
            // dot sprite at each Bresenham step, three dots per step for type 10.
            if (this.slots[6] <= 0) {
               int startX = this.slots[1] - CameraController.camX;
               int startY = this.slots[2] + GameScreen.hudHeight - CameraController.camY;
               int endX = this.slots[3] - CameraController.camX;
               int endY = this.slots[4] + GameScreen.hudHeight - CameraController.camY;
               boolean animated = this.slots[5] == 1;
               if (animated && !this.isAnimDone()) {
                  this.drawSprite();
               }
               int color;
               int dotFrame;
               // A colour value of 0 in slots[7] picks one line colour and dot frame; any other
               // value picks the second pair.
               if (this.slots[7] == 0) {
                  color = 3407871;
                  dotFrame = 69;
               } else {
                  color = 16716544;
                  dotFrame = 70;
               }
               int lifetime = 0;
               switch (this.slots[0]) {
                  case 0:
                  case 5:
                     lifetime = 7;
                     break;
                  case 10:
                     lifetime = 14;
                     break;
                  default:
                     break;
               }
               if (this.timer == lifetime - 1) {
                  painter.setColor(color);
                  painter.drawLine(startX, startY, endX, endY);
                  return;
               }
               Sprite dots = SpriteTable.entries[28];
               painter.setColor(16777215);
               painter.drawLine(startX, startY, endX, endY);
               // Bresenham walk along the beam, stamping a dot sprite per step
               boolean steep;
               // Swapping the axes for steep lines, and the ends for leftward lines, lets the loop
               // always step x forward by one pixel.
               if (steep = Math.abs(endY - startY) > Math.abs(endX - startX)) {
                  int swap = startX;
                  startX = startY;
                  startY = swap;
                  swap = endX;
                  endX = endY;
                  endY = swap;
               }
               if (startX > endX) {
                  int swap = startX;
                  startX = endX;
                  endX = swap;
                  swap = startY;
                  startY = endY;
                  endY = swap;
               }
               int deltaX = endX - startX;
               int deltaY = Math.abs(endY - startY);
               int error = deltaX / 2;
               int stepY = startY < endY ? 1 : -1;
               int currentY = startY;
               for (int currentX = startX; currentX < endX; currentX++) {
                  if (steep) {
                     dots.drawFrame(dotFrame, currentY, currentX, 0);
                  } else {
                     dots.drawFrame(dotFrame, currentX, currentY, 0);
                  }
                  if (this.slots[0] == 10) {
                     if (steep) {
                        dots.drawFrame(dotFrame, currentY, currentX + 2, 0);
                        dots.drawFrame(dotFrame, currentY, currentX - 2, 0);
                     } else {
                        dots.drawFrame(dotFrame, currentX - 2, currentY, 0);
                        dots.drawFrame(dotFrame, currentX + 2, currentY, 0);
                     }
                  }
                  // The error term starts at half the x span and loses the y span on each step.
                  // Over a span of 10 by 4, y advances after steps 1, 3, 6 and 8, counting from 0.
                  if ((error -= deltaY) < 0) {
                     currentY += stepY;
                     error += deltaX;
                  }
               }
            }
            return;
         }
         case 111: {
            // Kind 111 draws a facing frame from sheet 4 at ground level, with one set of frames
            // for sheet 25 and another for other sheets, then draws its own sprite.
            Sprite sheet = SpriteTable.entries[4];
            if (this.spriteId == 25) {
               sheet.drawFrame(11 + this.direction, 0 + this.posX - CameraController.camX, GameScreen.hudHeight + this.posY - CameraController.camY, 0);
            } else {
               sheet.drawFrame(19 + this.direction, 0 + this.posX - CameraController.camX, GameScreen.hudHeight + this.posY - CameraController.camY, 0);
            }
            // drawSprite reads this.posY, so y is lifted by the height for drawing and restored
            // afterwards.
            int savedY = this.posY;
            this.posY -= this.slots[12];
            this.drawSprite();
            this.posY = savedY;
            return;
         }
         case 113: {
            // Kind 113 draws its trail. For type 3 it then draws the bolt head during the first
            // three ticks and, on tick 2, a spark at the end point chosen by the main direction of
            // travel.
            Actor trail = GameWorld.getEntity(this.slots[5]);
            trail.drawParticles(painter);
            Sprite sheet = SpriteTable.entries[this.spriteId];
            short boltType = this.slots[0];
            if (boltType == 3) {
               if (this.timer < 3) {
                  sheet.drawFrame(4 + this.direction, this.posX, this.posY, 0);
               }
               if (this.timer > 1 && this.timer < 3) {
                  Sprite sparks = SpriteTable.entries[18];
                  int startX = this.slots[1] - CameraController.camX;
                  int startY = this.slots[2] + GameScreen.hudHeight - CameraController.camY;
                  int endX = this.slots[3] - CameraController.camX;
                  int endY = this.slots[4] + GameScreen.hudHeight - CameraController.camY;
                  int deltaX = endX - startX;
                  int deltaY = endY - startY;
                  int sparkFrame;
                  if (Math.abs(deltaX) > Math.abs(deltaY)) {
                     if (deltaX > 0) {
                        sparkFrame = 24;
                     } else {
                        sparkFrame = 26;
                     }
                  } else if (deltaY > 0) {
                     sparkFrame = 25;
                  } else {
                     sparkFrame = 23;
                  }
                  sparks.drawFrame(sparkFrame, endX, endY, 0);
               }
            }
            return;
         }
         case 117:
            return;
         case 118: {
            // Kind 118 measures its text and centres an icon above the popup position, clamped to
            // the view width using that text width; the icon sheet depends on playerFaction.
            short[] data = this.slots;
            Font.setFont(GameScreen.drawables[0]);
            int lineHeight = Font.lineHeight();
            int textWidth = Font.stringWidth(GameScreen.textBuffer = Font.getText(data[2], GameScreen.textBuffer)) + 4;
            int boxHeight = lineHeight + 2;
            int screenX = 0 + this.posX - CameraController.camX;
            int screenY = GameScreen.hudHeight + this.posY - CameraController.camY;
            if (screenX - textWidth / 2 < 0) {
               if (screenX >= 0) {
                  screenX = textWidth / 2;
               } else {
                  screenX = -textWidth - 4;
               }
            } else if (screenX + textWidth / 2 > GameScreen.viewWidth) {
               if (screenX <= GameScreen.viewWidth + textWidth / 2) {
                  screenX = GameScreen.viewWidth - textWidth / 2;
               } else {
                  screenX = GameScreen.viewWidth + textWidth;
               }
            }
            Sprite icons;
            if (GameWorld.playerFaction == 0) {
               icons = SpriteTable.entries[38];
            } else {
               icons = SpriteTable.entries[21];
            }
            // The icon sits 10 pixels above a text-height box that is never drawn here.
            icons.drawFrame(data[0], screenX, screenY - boxHeight - 10, 32);
            return;
         }
         case 119: {
            switch (this.params[0]) {
               case 0:
                  return;
               case 1:
               case 2:
               case 3:
                  if (this.spriteId >= 0) {
                     this.drawSprite();
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         case 120: {
            switch (this.params[0]) {
               case 0:
                  return;
               case 1:
               case 2:
                  if (this.spriteId >= 0) {
                     this.drawSprite();
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         case 121: {
            switch (this.params[0]) {
               // Kind 121 markers are drawn only in stage 1.
               case 1:
                  if (this.spriteId >= 0) {
                     this.drawSprite();
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         case 122: {
            switch (this.slots[0]) {
               case 1:
                  // In stage 1, a kind 122 mine is drawn only when it belongs to team 0.
                  if (this.slots[1] == 0 && this.spriteId >= 0) {
                     this.drawSprite();
                     return;
                  }
                  break;
               case 2:
                  if (this.spriteId >= 0) {
                     this.drawSprite();
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         case 123:
            this.drawSprite();
            return;
         case 124: {
            switch (this.subState) {
               case 0:
                  return;
               case 1:
                  this.drawSprite();
                  break;
               default:
                  break;
            }
            return;
         }
         case 125: {
            switch (this.subState) {
               case 1:
                  this.drawSprite();
                  break;
               default:
                  break;
            }
            return;
         }
         case 126: {
            switch (this.params[0]) {
               case 0:
                  return;
               case 1:
               case 2:
                  if (this.spriteId >= 0) {
                     this.drawSprite();
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         case 127: {
            switch (this.params[0]) {
               case 1:
                  if (this.spriteId >= 0) {
                     this.drawSprite();
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         default:
            this.drawSprite();
            return;
      }
   }

   /**
    * Draws a wrapped text bubble at the cursor position. Team 0 units with a ready ability show
    * that ability's name after gameOver, enemy units show their type text once idleTime reaches
    * 28, and kind 13 types 0 and 3 show their own text. In every other case it returns without
    * drawing.
    */
   public final void drawBubble() {
      switch (this.kind) {
         case 5: {
            Unit unit = (Unit)this;
            int ability = GameWorld.getUnitValue(unit.unitType, 30);
            // An ability bubble needs gameOver, a zero abilityTimer and the ability's bit in
            // allowedMask; ability 3, for example, needs bit 3, value 8.
            if (GameWorld.gameOver && unit.team == 0 && unit.abilityTimer == 0 && ability > 0 && (1 << ability & GameWorld.allowedMask) != 0) {
               this.textId = 119;
               bubbleText = Font.getText(this.textId, bubbleText);
               TextBuffer abilityName = Font.getText(Unit.abilityTextId(ability), new TextBuffer(""));
               bubbleText = bubbleText.append(abilityName);
               break;
            }
            if (unit.idleTime < 28) {
               return;
            }
            this.computeBounds(false);
            if (unit.team == 1) {
               this.textId = 32 + unit.unitType;
               bubbleText = Font.getText(this.textId, bubbleText);
               break;
            }
            return;
         }
         case 13:
            if (this.slots[0] == 0) {
               this.computeBounds(false);
               this.textId = 883;
               bubbleText = Font.getText(this.textId, bubbleText);
               break;
            }
            if (this.slots[0] == 3) {
               this.computeBounds(false);
               this.textId = 884;
               bubbleText = Font.getText(this.textId, bubbleText);
               break;
            }
            return;
         default:
            return;
      }

      // The bubble follows the cursor but stays away from the screen edges: x below 60 becomes 62
      // and x beyond the width minus 60 becomes the width minus 62. Its top is 30 plus
      // bubbleOffset above the cursor, and the text wraps at 120 pixels.
      int screenX = 0 + SelectionController.cursorX - CameraController.camX;
      int screenY = GameScreen.hudHeight + SelectionController.cursorY - CameraController.camY;
      int centerX;
      if (screenX < 60) {
         centerX = 62;
      } else if (screenX > GameScreen.screenWidth - 60) {
         centerX = GameScreen.screenWidth - 60 - 2;
      } else {
         centerX = screenX;
      }
      int top = screenY - this.bubbleOffset - 30;
      Font.setFont(GameScreen.drawables[0]);
      bubbleLines = Font.wrap(bubbleText, bubbleLines, 120, (short)124);
      Font.drawLines(bubbleText, bubbleLines, 1, bubbleLines[0], centerX, top, 1);
   }

   /**
    * Starts a sequence at frame 0 with that frame's duration and clears the finished bit; spriteId
    * must already be a valid index into SpriteTable.entries.
    */
   public final void setAnimation(int sequence) {
      this.animSeq = sequence;
      this.animFrame = 0;
      this.animTimer = SpriteTable.entries[this.spriteId].getFrameDuration(this.animSeq, this.animFrame);
      this.flags &= -33;
   }

   /**
    * Counts the frame timer down and moves to the next frame when it reaches 0. Past the last
    * frame it wraps to 0, or stays on the last frame when bit 2048 is set, and sets bit 32. A
    * 3-frame sequence at 2 ticks per frame finishes its cycle on the sixth call. Bit 32 is cleared
    * again on the next call, so a looping animation reports done for one tick.
    */
   public final void advanceFrame() {
      // flag 2048 holds the last frame, flag 32 marks a finished cycle
      if (this.animTimer != 0 && (this.flags & 2080) != 2080) {
         this.flags &= -33;
         this.animTimer--;
         if (this.animTimer <= 0) {
            Sprite sheet = SpriteTable.entries[this.spriteId];
            this.animFrame++;
            if (this.animFrame >= sheet.getAnimationLength(this.animSeq)) {
               if ((this.flags & 2048) != 0) {
                  this.animFrame--;
               } else {
                  this.animFrame = 0;
               }
               this.flags |= 32;
            }
            this.animTimer = sheet.getFrameDuration(this.animSeq, this.animFrame);
         }
      }
   }

   /**
    * True for an actor with no animation (timer 0) and for the tick after a cycle ends; a held
    * animation stays done because advanceFrame stops touching it.
    */
   public final boolean isAnimDone() {
      return this.animTimer == 0 || (this.flags & 32) != 0;
   }

   /**
    * Draws the current animation frame at its screen position; kind 103 arcing types 1, 6 and 9
    * are drawn raised by the height in slots[13].
    */
   public final void drawSprite() {
      if (this.spriteId < 0) {
         return;
      }
      int screenX = this.posX - CameraController.camX;
      int screenY = this.posY - CameraController.camY;
      if ((this.flags & 8192) == 0) {
         screenY += GameScreen.hudHeight;
      }
      Sprite sheet = SpriteTable.entries[this.spriteId];
      if (this.kind == 103) {
         if (this.slots[2] != 1 && this.slots[2] != 6 && this.slots[2] != 9) {
            sheet.drawAnimationFrame(this.animSeq, this.animFrame, screenX, screenY, this.flags & 7);
            return;
         }
         sheet.drawAnimationFrame(this.animSeq, this.animFrame, screenX, screenY - this.slots[13], this.flags & 7);
         return;
      }
      sheet.drawAnimationFrame(this.animSeq, this.animFrame, screenX, screenY, this.flags & 7);
   }

   /**
    * Marks the sheets this actor needs by setting bit 1024 together with a palette value in the
    * sheet's flags. A sheet that has bit 2048 set and a different number of loaded palette bits is
    * released first.
    */
   public final void markSpriteDirty() {
      switch (this.kind) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 13:
         case 16:
            if (this.spriteId >= 0) {
               SpriteTable.entries[this.spriteId].flags |= 1025;
               return;
            }
            break;
         case 5: {
            // Units take their palette value from getSideIndex; unit type 8 sets bits 1027
            // directly, without the release check.
            int colorCount = ((Unit)this).getSideIndex();
            switch (((Unit)this).unitType) {
               case 8:
                  SpriteTable.entries[this.spriteId].flags |= 1027;
                  return;
               default:
                  if (this.spriteId >= 0) {
                     int loaded = 0;
                     byte available = SpriteTable.imageBlockCounts[this.spriteId];
                     for (int i = 0; i < 3 && i < available; i++) {
                        if ((SpriteTable.entries[this.spriteId].flags & 1 << i) != 0) {
                           loaded++;
                        }
                     }
                     if (loaded != colorCount && (SpriteTable.entries[this.spriteId].flags & 2048) != 0) {
                        SpriteTable.entries[this.spriteId].release();
                     }
                     SpriteTable.entries[this.spriteId].flags |= 1024 | colorCount;
                     return;
                  }
                  return;
            }
         }
         case 6: {
            Creature creature = (Creature)this;
            int colorCount = 1;
            // Creatures of the player's side load 1 palette and others 2. When playerFaction and enemyFaction
            // are equal, the test for side 1 is inverted.
            if (creature.side == 0) {
               if (creature.variant == GameWorld.playerFaction) {
                  colorCount = 1;
               } else {
                  colorCount = 2;
               }
            } else if (creature.side == 1) {
               if (GameWorld.playerFaction != GameWorld.enemyFaction) {
                  if (creature.variant == GameWorld.enemyFaction) {
                     colorCount = 1;
                  } else {
                     colorCount = 2;
                  }
               } else if (creature.variant != GameWorld.enemyFaction) {
                  colorCount = 1;
               } else {
                  colorCount = 2;
               }
            }
            // The loaded count is the number of set bits among the low three flag bits, limited by
            // the sheet's image block count.
            if (this.spriteId >= 0) {
               int loaded = 0;
               byte available = SpriteTable.imageBlockCounts[this.spriteId];
               for (int i = 0; i < 3 && i < available; i++) {
                  if ((SpriteTable.entries[this.spriteId].flags & 1 << i) != 0) {
                     loaded++;
                  }
               }
               if (loaded != colorCount && (SpriteTable.entries[this.spriteId].flags & 2048) != 0) {
                  SpriteTable.entries[this.spriteId].release();
               }
               SpriteTable.entries[this.spriteId].flags |= 1024 | colorCount;
               return;
            }
            break;
         }
         case 7:
            // Kind 7 needs its own sheet 12 and sheet 19, which spawnExplosion uses for smoke.
            SpriteTable.entries[12].flags |= 1025;
            SpriteTable.entries[19].flags |= 1025;
            break;
         default:
            break;
      }
   }

   /**
    * Writes the bounds of the current frame into the shared static Sprite.bounds and returns that
    * same array, so the next bounds call overwrites it. With raised set, the top of a kind 13 type
    * 0 site is moved down by 55 in that shared array.
    */
   public final int[] computeBounds(boolean raised) {
      Sprite sheet = SpriteTable.entries[this.spriteId];
      sheet.computeBounds(sheet.getFrameIndex(this.animSeq, this.animFrame), this.posX, this.posY, 0);
      int[] bounds = Sprite.bounds;
      if (this.kind == 13 && raised && this.slots[0] == 0) {
         bounds[1] += 55;
         return bounds;
      }
      return Sprite.bounds;
   }

   public final int[] getBounds() {
      return this.computeBounds(false);
   }

   /**
    * Same as computeBounds but for frame 0 of the current sequence.
    */
   public final int[] getFrameBounds() {
      Sprite sheet = SpriteTable.entries[this.spriteId];
      sheet.computeBounds(sheet.getFrameIndex(this.animSeq, 0), this.posX, this.posY, 0);
      return Sprite.bounds;
   }

   /**
    * Health as used by targeting and chains: real health for units, creatures and kind 13 sites
    * (slots[3]), 1 for kind 7, and 0 for every other kind.
    */
   public final int getHealth() {
      switch (this.kind) {
         case 5:
            return ((Unit)this).health;
         case 6:
            return ((Creature)this).health;
         case 7:
            return 1;
         case 13:
            return this.slots[3];
         default:
            return 0;
      }
   }

   /**
    * Packs groupId into the high 16 bits and slotIndex into the low 16; groupId 3 and slot 5 give
    * 196613. Other actors store this value to refer back to this one.
    */
   public final int getId() {
      return (this.groupId & 65535) << 16 | this.slotIndex & 65535;
   }

   /**
    * Units also update the overlap table from their old position to the new one, so a unit's
    * position must change through this method.
    */
   public final void setPosition(int newX, int newY) {
      if (this.kind == 5) {
         int oldX = this.posX;
         int oldY = this.posY;
         this.posX = newX;
         this.posY = newY;
         EntityTable.updateOverlap((Unit)this, oldX, oldY);
         return;
      }
      this.posX = newX;
      this.posY = newY;
   }

   /**
    * Moves toward the point in slots[0..1] by speed and returns 1 on arrival, 0 otherwise. Within
    * 4 pixels, or within one step, it snaps onto the point. Otherwise it steps along the longer
    * axis by speed in 1/64 fixed point: dx 30, dy -10 and speed 6 give steps of 384 and -128, so x
    * moves 6 and y moves -2.
    */
   private int moveToward(int speed, boolean unusedMoveFlag) {
      short targetX = this.slots[0];
      short targetY = this.slots[1];
      int dx = targetX - this.posX;
      int dy = targetY - this.posY;
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int dist;
      if ((dist = absX + absY) <= 4) {
         this.posX = targetX;
         this.posY = targetY;
         return 1;
      }
      this.direction = directionOf(dx, dy);
      if (dist <= speed) {
         this.posX = targetX;
         this.posY = targetY;
         return 1;
      }
      int major = absX > absY ? absX : absY;
      int stepX = (dx * speed << 6) / major;
      int stepY = (dy * speed << 6) / major;
      int nextX = (this.posX << 6) + stepX >> 6;
      int nextY = (this.posY << 6) + stepY >> 6;
      this.posX = nextX;
      this.posY = nextY;
      return 0;
   }

   /**
    * Turns one step from current toward target around the 8 facings, taking the shorter way and
    * wrapping at 7 and 0; from 7 toward 1 the result is 0.
    */
   public static byte turnToward(byte target, byte current) {
      if (current == target) {
         return current;
      }
      byte next;
      if (current > target) {
         if (current - target >= 7 - current + target) {
            next = (byte)(current + 1);
         } else {
            next = (byte)(current - 1);
         }
      } else if (target - current < 7 - target + current) {
         next = (byte)(current + 1);
      } else {
         next = (byte)(current - 1);
      }
      if (next > 7) {
         next = 0;
      }
      if (next < 0) {
         next = 7;
      }
      return next;
   }

   /**
    * Maps an offset to one of 8 facings: 2 for mostly +x, 6 for -x, 4 for +y, 0 for -y, and the
    * odd values between them. A diagonal is chosen when twice the minor axis exceeds the major
    * one, so dx 10, dy 3 gives 2 while dx 10, dy 6 gives 3.
    */
   public static byte directionOf(int dx, int dy) {
      if (Math.abs(dx) >= Math.abs(dy)) {
         if (dx >= 0) {
            if (Math.abs(dx) >= Math.abs(dy << 1)) {
               return 2;
            }
            if (dy >= 0) {
               return 3;
            }
            return 1;
         }
         if (Math.abs(dx) >= Math.abs(dy << 1)) {
            return 6;
         }
         if (dy >= 0) {
            return 5;
         }
         return 7;
      }
      if (dy >= 0) {
         if (Math.abs(dy) >= Math.abs(dx << 1)) {
            return 4;
         }
         if (dx >= 0) {
            return 3;
         }
         return 5;
      }
      if (Math.abs(dy) >= Math.abs(dx << 1)) {
         return 0;
      }
      if (dx >= 0) {
         return 1;
      }
      return 7;
   }

   /**
    * Routes damage by kind. Bit 32768 or a negative amount makes the call do nothing; otherwise
    * the combat is recorded first.
    */
   public void applyDamage(int damage, int damageType, int sourceId) {
      if ((this.flags & 32768) != 0) {
         return;
      }
      if (damage < 0) {
         return;
      }
      GameWorld.noteCombat();
      switch (this.kind) {
         case 5:
            ((Unit)this).takeDamage(damage, damageType);
            return;
         case 6:
            ((Creature)this).applyDamage(damage, damageType, sourceId);
            return;
         case 7: {
            // A kind 7 charge that is hit arms once: subState turns negative and the fuse is 1
            // tick. When another charge set it off, the fuse is 1 + distance*4/75 instead, so two
            // charges 50 apart give 3 ticks.
            if (this.subState >= 0) {
               Actor source = GameWorld.findEntityById(sourceId);
               this.subState = -this.subState;
               if (source != null && source.kind == 7) {
                  this.timer = 1 + (Math.abs(source.posX - this.posX) + Math.abs(source.posY - this.posY) << 2) / 75;
               } else {
                  this.timer = 1;
               }
               if (GameScreen.hintsOn && GameWorld.loadState == 0) {
                  GameScreen.soundPlayer.onTick(200);
               }
            }
            return;
         }
         case 13: {
            // Kind 13 types other than 0 and 3 take damage scaled by column 4 of the damage table
            // in 1/64ths, where 64 leaves it unchanged. Type 2 plays a damage sequence and an
            // explosion each time health crosses a quarter of its maximum: at a maximum of 400,
            // health 320 hit for 40 falls below 300 and plays sequence 1.
            if (this.slots[0] != 0 && this.slots[0] != 3) {
               int dealt = damage * Unit.damageTable[damageType][4] >> 6;
               short health = this.slots[3];
               int remaining;
               if (this.slots[0] == 2) {
                  if (health > this.slots[2] * 3 / 4 && health - dealt < this.slots[2] * 3 / 4) {
                     remaining = health - dealt;
                     this.setAnimation(1);
                     this.spawnExplosion(5, 25, true, 0, 0, 0);
                  } else if (health > (this.slots[2] << 1) / 4 && health - dealt < (this.slots[2] << 1) / 4) {
                     remaining = health - dealt;
                     this.setAnimation(2);
                     this.spawnExplosion(5, 25, true, 0, 0, 0);
                  } else if (health > this.slots[2] / 4 && health - dealt < this.slots[2] / 4) {
                     remaining = health - dealt;
                     this.setAnimation(3);
                     this.spawnExplosion(5, 25, true, 0, 0, 0);
                  } else if (health - dealt < 1) {
                     remaining = health - dealt;
                     this.setAnimation(4);
                     this.spawnExplosion(5, 25, true, 0, 0, 0);
                     GameWorld.stampWreck(this.posX, this.posY, 9);
                  } else {
                     remaining = health - dealt;
                  }
               } else if ((remaining = health - dealt) <= 0) {
                  remaining = 0;
                  this.spawnExplosion(1, 0, true, 0, 0, 0);
                  if (this.slots[0] == 1) {
                     GameWorld.stampWreck(this.posX, this.posY, 10);
                  }
               }
               this.slots[3] = (short)remaining;
               break;
            }
            return;
         }
         default:
            break;
      }
   }

   /**
    * Finds the best target for team within range, the one with the lowest scoreTarget value. It
    * scans units in slots 0 to 63, creatures in 64 to 159 and kind 13 sites in 160 to 445, and
    * keeps the earlier slot on a tie. A unit whose deployTimer is 16 or more gets null unless its
    * orderType is 9.
    */
   final Actor findTarget(int team, int range, int preferredRange, int sightParam, boolean includeNeutral) {
      if (this.kind == 5 && ((Unit)this).deployTimer >= 16 && ((Unit)this).orderType != 9) {
         return null;
      }
      int bestScore = -1;
      int bestIndex = -1;
      int teamMask;
      // teamMask has bit n set for each team n that may be attacked. Teams 0 and 3 attack team 1,
      // and team 1 attacks teams 0 and 3, plus team 2 when includeNeutral is set. Team 2 attacks
      // team 1 only when includeNeutral is set.
      switch (team) {
         case 0:
            teamMask = 2;
            break;
         case 1:
            teamMask = 9;
            if (includeNeutral) {
               teamMask = 13;
            }
            break;
         case 2:
            if (includeNeutral) {
               teamMask = 2;
               break;
            }
            return null;
         case 3:
            teamMask = 2;
            break;
         default:
            return null;
      }

      for (int i = 0; i < 64; i++) {
         if (GameWorld.entityPresent[i] == 1) {
            Unit unit = (Unit)GameWorld.entities[i];
            int dist;
            // A unit counts only if it is alive and lacks bit 32768. It must also be attackable by
            // this actor according to canAttack, have a deployTimer below 16, and be in line of
            // sight.
            if ((1 << unit.team & teamMask) != 0 && unit.health > 0 && (unit.flags & 32768) == 0
                  && (dist = Math.abs(unit.posX - this.posX) + Math.abs(unit.posY - this.posY)) < range && canAttack(unit, this) && unit.deployTimer < 16
                  && MapView.hasLineOfSight(this, unit, sightParam)) {
               int score = this.scoreTarget(unit, preferredRange, dist, sightParam);
               if (bestScore < 0 || score < bestScore) {
                  bestScore = score;
                  bestIndex = i;
                  // showTargetLine is cleared on each unit that becomes the best so far.
                  unit.showTargetLine = false;
               }
            }
         }
      }

      for (int i = 64; i < 160; i++) {
         if (GameWorld.entityPresent[i] == 1) {
            Creature creature = (Creature)GameWorld.entities[i];
            int dist;
            if ((1 << creature.side & teamMask) != 0 && creature.health > 0 && (creature.flags & 32768) == 0
                  && (dist = Math.abs(creature.posX - this.posX) + Math.abs(creature.posY - this.posY)) < range && MapView.hasLineOfSight(this, creature, sightParam)) {
               int score = this.scoreTarget(creature, preferredRange, dist, sightParam);
               if (bestScore < 0 || score < bestScore) {
                  bestScore = score;
                  bestIndex = i;
               }
            }
         }
      }

      for (int i = 160; i < 446; i++) {
         Actor building;
         int dist;
         // Sites count when their type is other than 0 and 3, when a type 2 site still has health,
         // and when their owner is in the mask. No line-of-sight test is made here, but
         // scoreTarget penalises a site that is out of sight.
         if (GameWorld.entityPresent[i] == 1 && (building = GameWorld.entities[i]).kind == 13 && building.slots[0] != 0 && building.slots[0] != 3
               && (building.slots[0] != 2 || building.slots[3] > 0) && (1 << building.slots[1] & teamMask) != 0
               && (dist = Math.abs(building.posX - this.posX) + Math.abs(building.posY - this.posY)) < range) {
            int score = this.scoreTarget(building, preferredRange, dist, sightParam);
            if (bestScore < 0 || score < bestScore) {
               bestScore = score;
               bestIndex = i;
            }
         }
      }

      if (bestIndex != -1) {
         return GameWorld.entities[bestIndex];
      }
      return null;
   }

   /**
    * Note the argument order: target first, attacker second. Creatures may attack units and
    * creatures. Units use the bits of unit value 26: creatures need bit 2 and kind 7 needs bit 16,
    * while units and kind 13 sites of type 1 or 2 with an owner other than 0 and positive health
    * are allowed outright. Every other attacker gets false.
    */
   public static boolean canAttack(Actor target, Actor attacker) {
      if (attacker != null && target != null) {
         if (attacker.kind == 6) {
            if (target.kind != 5 && target.kind != 6) {
               return false;
            }
            return true;
         }
         if (attacker.kind != 5) {
            return false;
         }
         int targetMask = GameWorld.getUnitValue(((Unit)attacker).unitType, 26);
         switch (target.kind) {
            case 5:
               return true;
            case 6:
               if ((targetMask & 2) != 0) {
                  return true;
               }
               return false;
            case 7:
               if ((targetMask & 16) != 0) {
                  return true;
               }
               return false;
            case 13:
               if (target.slots[0] != 2 && target.slots[0] != 1 || target.slots[1] == 0 || target.slots[3] <= 0) {
                  break;
               }
               return true;
            default:
               break;
         }
         return false;
      }
      return false;
   }

   /**
    * Lower scores are better. The score is distance times 64 divided by a factor from
    * targetFactors, with distance raised to at least preferredRange, and preferredRange added when
    * the target is out of sight. Distance 40, preferred 60 and factor 2 give 1920 in sight and
    * 3200 out of sight.
    */
   private int scoreTarget(Actor target, int preferredRange, int dist, int sightParam) {
      int row = 0;
      byte factor = 1;
      // The factor row is unitType * 25 for a unit attacker and 23 * (17 + type) for a creature
      // attacker. The column is the target's unit type or creature type, and every other case
      // keeps factor 1.
      if (this.kind == 5) {
         Unit unit = (Unit)this;
         row = unit.unitType * 25;
      } else if (this.kind == 6) {
         Creature creature;
         switch ((creature = (Creature)this).type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               row = 23 * (17 + creature.type);
               break;
            default:
               break;
         }
      }
      switch (target.kind) {
         case 5: {
            Unit unit = (Unit)target;
            factor = GameWorld.targetFactors[row + unit.unitType];
            break;
         }
         case 6: {
            Creature creature;
            switch ((creature = (Creature)target).type) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 6:
                  factor = GameWorld.targetFactors[row + creature.type];
                  break;
               default:
                  break;
            }
            break;
         }
         default:
            break;
      }
      if (MapView.hasLineOfSight(this, target, sightParam)) {
         if (dist < preferredRange) {
            return (preferredRange << 6) / factor;
         }
         return (dist << 6) / factor;
      }
      return (preferredRange + dist << 6) / factor;
   }

   /**
    * Places and starts an effect: sets position, sheet, sequence, flags and layer, and for kinds 2
    * and 16 stores the light slot and start delay before running onSpawn. For kinds 2 and 16,
    * animTimer 0 leaves the animation still until update restarts it at the end of the delay.
    */
   public final void configure(int posX, int posY, int sheet, int sequence, int newFlags, int newLayer, int lightSlot, int delay) {
      this.posX = posX;
      this.posY = posY;
      this.spriteId = sheet;
      this.animSeq = sequence;
      this.flags = newFlags;
      this.layer = newLayer;
      if (this.kind == 2 || this.kind == 16) {
         this.animFrame = 0;
         this.animTimer = 0;
         this.params[0] = lightSlot;
         this.params[1] = delay;
      }
      this.onSpawn();
   }

   /**
    * Draws frame animSeq of the sheet directly, using the sequence number as a frame index, for
    * kinds 0 and 1.
    */
   private void drawRaw() {
      int screenX = this.posX - CameraController.camX;
      int screenY = this.posY - CameraController.camY;
      if ((this.flags & 8192) == 0) {
         screenY += GameScreen.hudHeight;
      }
      SpriteTable.entries[this.spriteId].drawFrame(this.animSeq, screenX, screenY, this.flags & 7);
   }

   /**
    * Sets up a kind 103 projectile. Speed and splash come from weapon values 2 and 3, and the ids
    * are split into 16-bit halves. Types 1 and 6 scatter the landing point by up to 14 pixels and
    * fly an arc with gravity 1, whose starting vertical speed comes from Util.halfProduct of the
    * flight's tick count (longer axis divided by speed) and the gravity. Types 1, 3, 6 and 9 get a
    * kind 107 trail, and slots[14] is -1 when none can be allocated.
    */
   private void initProjectile(int projectileType, int team, int startX, int startY, int targetX, int targetY, int targetId, int damage, int sourceId) {
      this.layer = 3;
      this.posX = startX;
      this.posY = startY;
      this.slots[0] = (short)targetX;
      this.slots[1] = (short)targetY;
      this.slots[2] = (short)projectileType;
      this.slots[3] = (short)team;
      this.slots[4] = (short)damage;
      this.slots[5] = (short)GameWorld.getWeaponValue(projectileType, 2);
      this.slots[6] = (short)GameWorld.getWeaponValue(projectileType, 3);
      this.slots[7] = (short)targetId;
      this.slots[8] = (short)(targetId >> 16);
      this.slots[9] = (short)sourceId;
      this.slots[10] = (short)(sourceId >> 16);
      this.slots[15] = 0;
      switch (projectileType) {
         case 1:
         case 6: {
            this.slots[0] = (short)(targetX + Util.nextRandomRange(-14, 14));
            this.slots[1] = (short)(targetY + Util.nextRandomRange(-14, 14));
            this.slots[13] = 0;
            this.slots[11] = 1;
            int absX = Math.abs(targetX - startX);
            int absY = Math.abs(targetY - startY);
            int major = absX > absY ? absX : absY;
            this.slots[12] = (short)Util.halfProduct(major / this.slots[5], this.slots[11]);
            Actor trail;
            if ((trail = GameWorld.allocEntity(107)) != null) {
               trail.initParticles((short)0, startX, startY, 0);
               this.slots[14] = trail.slotIndex;
            } else {
               this.slots[14] = -1;
            }
            this.spriteId = 10;
            this.setAnimation(20);
            this.flags &= -2049;
            return;
         }
         case 3: {
            Actor trail;
            if ((trail = GameWorld.allocEntity(107)) != null) {
               trail.initParticles((short)1, startX, startY, 0);
               this.slots[14] = trail.slotIndex;
            } else {
               this.slots[14] = -1;
            }
            this.spriteId = 24;
            this.direction = directionOf(targetX - startX, targetY - startY);
            return;
         }
         case 9: {
            Actor trail;
            if ((trail = GameWorld.allocEntity(107)) != null) {
               trail.initParticles((short)2, startX, startY, 0);
               this.slots[14] = trail.slotIndex;
            } else {
               this.slots[14] = -1;
            }
            this.spriteId = 47;
            this.setAnimation(24);
            this.flags &= -2049;
            return;
         }
         default:
            this.spriteId = GameWorld.getWeaponValue(projectileType, 4);
            this.setAnimation(GameWorld.getWeaponValue(projectileType, 5));
            return;
      }
   }

   /**
    * Carries out one attack from this actor on targetId, starting from fromX, fromY; a negative
    * damage takes the weapon's base value. Units first apply passives and modifiers, and unitType
    * 11 and 13 cycle through a combo of weapons. attackType then chooses how the attack is
    * delivered: a beam, a chained bolt, a slash or a projectile.
    */
   private void performAttack(int team, int beamColor, int attackType, int damage, int targetId, int fromX, int fromY) {
      Actor target;
      if ((target = GameWorld.findEntityById(targetId)) == null) {
         return;
      }
      if (damage < 0) {
         damage = GameWorld.getWeaponValue(attackType, 0);
      }
      if (this.kind == 5) {
         Unit unit;
         (unit = (Unit)this).triggerPassive(target);
         // A unit with buff bit 1 but not bit 2 does not attack units; triggerPassive has already
         // run by this point.
         if ((unit.buffFlags & 1) != 0 && (unit.buffFlags & 2) == 0 && target.kind == 5) {
            return;
         }
         if (unit.enraged) {
            damage = GameWorld.getAbilityValue(19, 5);
         }
         if (unit.empowered) {
            damage = GameWorld.getAbilityValue(10, 5);
            unit.empowered = false;
         }
         // The combo step picks weapon 0, 4 or 1 and its attach point, then moves on unless
         // comboLocked is set, wrapping to 0 after the tier value. With a tier of 2 the steps go
         // 0, 1, 2, 0.
         if (unit.unitType == 11 || unit.unitType == 13) {
            int comboLength = unit.team == 0 ? GameWorld.playerTier : GameWorld.upgradeLevelA;
            switch (unit.comboStep) {
               case 0: {
                  unit.weaponType = 0;
                  int[] point;
                  fromX = (point = unit.getSpriteFrameBounds(0, 0))[0];
                  fromY = point[1];
                  break;
               }
               case 1: {
                  unit.weaponType = 4;
                  int[] point;
                  fromX = (point = unit.getSpriteFrameBounds(4, Util.nextRandomBelow(2)))[0];
                  fromY = point[1];
                  break;
               }
               case 2: {
                  unit.weaponType = 1;
                  int[] point;
                  fromX = (point = unit.getSpriteFrameBounds(5, 0))[0];
                  fromY = point[1];
                  break;
               }
               default:
                  break;
            }
            attackType = unit.weaponType;
            if (!unit.comboLocked) {
               unit.comboStep++;
               if (unit.comboStep > comboLength) {
                  unit.comboStep = 0;
               }
            }
         }
      }

      // Beams and bolts end at the target's type-3 attach point.
      int[] hitPoint = target.getSpriteFrameBounds(3, 0);
      int chainsLeft = 4;
      switch (attackType) {
         // Type 0 is an instant beam. unitType 2 and 15 deal half damage, and for unitType 6 the
         // beam's timer starts at 3, so it lives a shorter time.
         case 0: {
            Actor beam = GameWorld.allocEntity(109);
            if (this.kind == 5 && (((Unit)this).unitType == 2 || ((Unit)this).unitType == 15)) {
               damage >>= 1;
            }
            if (beam != null) {
               beam.initBeam(0, fromX, fromY, hitPoint[0], hitPoint[1], beamColor);
            }
            if (this.kind == 5 && ((Unit)this).unitType == 6 && beam != null) {
               beam.timer = 3;
            }
            target.applyDamage(damage, 0, this.getId());
            return;
         }
         // Type 3 hits at once and builds a kind 113 bolt with a kind 107 trail that has one
         // segment per 4 pixels of Manhattan length. Each segment is a 7-short record after an
         // 8-short header.
         case 3: {
            target.applyDamage(damage, GameWorld.getWeaponValue(attackType, 1), this.getId());
            target.spawnHitEffect(1, 0, 0, 0);
            Actor bolt;
            if ((bolt = GameWorld.allocEntity(113)) != null) {
               int endX = hitPoint[0];
               int endY = hitPoint[1];
               if (attackType == 3) {
                  endY -= 14;
               }
               bolt.slots[0] = (short)attackType;
               bolt.slots[1] = (short)fromX;
               bolt.slots[2] = (short)fromY;
               bolt.slots[3] = (short)endX;
               bolt.slots[4] = (short)endY;
               Actor trail = GameWorld.allocEntity(107);
               bolt.slots[5] = trail.slotIndex;
               bolt.spriteId = 24;
               bolt.posX = endX;
               bolt.posY = endY;
               int dx = endX - fromX;
               int dy = endY - fromY;
               bolt.direction = directionOf(dx, dy);
               int segments = (Math.abs(dx) + Math.abs(dy)) / 4;
               trail.slots = new short[8 + segments * 7];
               if (attackType == 3) {
                  trail.slots[0] = 1;
               }
               trail.slots[1] = (short)segments;
               trail.slots[2] = 0;
               trail.slots[3] = (short)endX;
               trail.slots[4] = (short)endY;
               trail.slots[5] = 0;
               trail.slots[7] = 0;
               if (attackType == 3) {
                  trail.slots[6] = 9;
               }
               trail.spriteId = 24;
               bolt.timer = 0;
               // fixed-point walk from the hit point back to the shooter
               int pointX = endX << 6;
               int pointY = endY << 6;
               int sourceX = fromX << 6;
               int sourceY = fromY << 6;
               int total = Math.abs(sourceX - pointX) + Math.abs(sourceY - pointY);
               if (segments != 0) {
                  int stepX = (sourceX - pointX) / segments;
                  int stepY = (sourceY - pointY) / segments;
                  int ninth = total / 9;
                  for (int segment = 0; segment < segments; segment++) {
                     // Each segment's life is 9 minus the ninths of the way already walked from
                     // the hit point, capped at 4. Segments near the hit point live 4 ticks, and
                     // one 7/9 of the way toward the shooter lives 2. Type 3 also stores travelled
                     // + 62 as the segment's frame.
                     int travelled = (total - (Math.abs(sourceX - pointX) + Math.abs(sourceY - pointY))) / ninth;
                     int life;
                     if ((life = 9 - travelled) > 4) {
                        life = 4;
                     }
                     trail.setParticle(segment, 0, (short)life);
                     trail.setParticle(segment, 1, (short)(pointX >> 6));
                     trail.setParticle(segment, 2, (short)(pointY >> 6));
                     trail.setParticle(segment, 3, (short)0);
                     trail.setParticle(segment, 4, (short)0);
                     if (attackType == 3) {
                        trail.setParticle(segment, 5, (short)(travelled + 62));
                     }
                     trail.setParticle(segment, 6, (short)0);
                     pointX += stepX;
                     pointY += stepY;
                  }
               }
               return;
            }
            break;
         }
         // Type 5 beams the target, then arcs to up to 4 more present actors in slots 0 to 159
         // within weapon value (5,3) of the first target, unless that target is the unit's queued
         // target. Actors of kinds other than 5 and 6 pass the filter; units and creatures must be
         // alive and belong neither to this team nor to team 2.
         case 5: {
            Actor beam;
            if ((beam = GameWorld.allocEntity(109)) != null) {
               beam.initBeam(5, fromX, fromY, hitPoint[0], hitPoint[1], beamColor);
            }
            target.applyDamage(damage, 0, this.getId());
            target.spawnHitEffect(1, 0, 0, 0);
            if (this.kind == 5 && ((Unit)this).queuedTarget != targetId) {
               for (int i = 0; i < 160; i++) {
                  if (GameWorld.entityPresent[i] == 1) {
                     if (chainsLeft <= 0) {
                        return;
                     }
                     Actor other;
                     Unit otherUnit;
                     Creature otherCreature;
                     if ((other = GameWorld.getEntity(i)).kind == 5
                           ? (otherUnit = (Unit)other).health > 0 && otherUnit.team != team && otherUnit.team != 2
                           : other.kind != 6 || (otherCreature = (Creature)other).health > 0 && otherCreature.side != team && otherCreature.side != 2) {
                        int dist = Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY);
                        if (dist <= GameWorld.getWeaponValue(5, 3) && target.getId() != other.getId()) {
                           Actor arc;
                           if ((arc = GameWorld.allocEntity(109)) != null) {
                              int[] otherPoint = other.getSpriteFrameBounds(3, 0);
                              arc.initBeam(5, hitPoint[0], hitPoint[1], otherPoint[0], otherPoint[1], beamColor);
                              other.applyDamage(damage, 0, this.getId());
                           }
                           chainsLeft--;
                        }
                     }
                  }
               }
               return;
            }
            break;
         }
         // Type 7 adds bonusDamage to the hit and uses it up, which requires a Unit attacker. It
         // then hops up to 4 times, measuring each hop from the last actor hit and delaying each
         // arc 7 ticks more than the last, and sets weaponType back to 0 after hopping.
         case 7: {
            Unit unit = (Unit)this;
            Actor beam;
            if ((beam = GameWorld.allocEntity(109)) != null) {
               beam.initBeam(5, fromX, fromY, hitPoint[0], hitPoint[1], beamColor);
            }
            int totalDamage = damage + unit.bonusDamage;
            unit.bonusDamage = 0;
            target.applyDamage(totalDamage, 0, this.getId());
            target.spawnHitEffect(1, 0, 0, 0);
            if (unit.queuedTarget != targetId) {
               int jumpsLeft = 4;
               int delay = 0;
               for (int i = 0; i < 160; i++) {
                  if (GameWorld.entityPresent[i] == 1) {
                     if (jumpsLeft <= 0) {
                        break;
                     }
                     Actor other;
                     Unit otherUnit;
                     Creature otherCreature;
                     if (((other = GameWorld.getEntity(i)).kind == 5
                           ? (otherUnit = (Unit)other).health > 0 && otherUnit.team != team && otherUnit.team != 2
                           : other.kind != 6 || (otherCreature = (Creature)other).health > 0 && otherCreature.side != team && otherCreature.side != 2)
                           && Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY) <= GameWorld.getWeaponValue(5, 3)
                           && target.getId() != other.getId()) {
                        Actor arc = GameWorld.allocEntity(109);
                        delay += 7;
                        if (arc != null) {
                           int[] otherPoint = other.getSpriteFrameBounds(3, 0);
                           arc.initDelayedBeam(5, hitPoint[0], hitPoint[1], otherPoint[0], otherPoint[1], delay, beamColor);
                        }
                        other.applyDamage(totalDamage, 0, this.getId());
                        target = other;
                        hitPoint = other.getSpriteFrameBounds(3, 0);
                        jumpsLeft--;
                     }
                  }
               }
               ((Unit)this).weaponType = 0;
               return;
            }
            break;
         }
         // Type 8 spawns a kind 125 slash. A sweeping unit damages every actor within sweepRange
         // and in sight (range 10, or 16 for heroes) whose direction matches its turret or body
         // facing. The damage is damage times ability value (9,5), and sweepAttack is cleared
         // afterwards.
         case 8: {
            Actor slash;
            if ((slash = GameWorld.allocEntity(125)) != null) {
               int damageType = GameWorld.getWeaponValue(8, 1);
               if (this.kind == 5 && ((Unit)this).sweepAttack) {
                  slash.initHitEffect(fromX, fromY, 8 + ((Unit)this).turretFacing);
                  int sourceId = this.getId();
                  Unit unit = (Unit)this;
                  for (int i = 0; i < 160; i++) {
                     if (GameWorld.entityPresent[i] == 1) {
                        Actor other;
                        int dx = (other = GameWorld.entities[i]).posX - this.posX;
                        int dy = other.posY - this.posY;
                        int sight = 10;
                        if (unit.hero) {
                           sight = 16;
                        }
                        if (Math.abs(dx) + Math.abs(dy) <= unit.sweepRange && MapView.hasLineOfSight(this, other, sight)) {
                           byte dir = directionOf(dx, dy);
                           if (unit.hasTurret && unit.turretFacing == dir || ((Actor)unit).direction == dir) {
                              other.applyDamage(damage * GameWorld.getAbilityValue(9, 5), damageType, sourceId);
                           }
                        }
                     }
                  }
                  ((Unit)this).sweepAttack = false;
                  return;
               }
               if (this.kind == 5) {
                  slash.initHitEffect(fromX, fromY, ((Unit)this).turretFacing);
               } else {
                  slash.initHitEffect(fromX, fromY, 16 + ((Creature)this).direction);
               }
               target.applyDamage(damage, damageType, this.getId());
               return;
            }
            break;
         }
         // Type 9, like any type without a case of its own, launches a kind 103 projectile toward
         // the target's hit point.
         case 9: {
            Actor projectile;
            if ((projectile = GameWorld.allocEntity(103)) != null) {
               projectile.initProjectile(attackType, team, fromX, fromY, hitPoint[0], hitPoint[1], targetId, damage, this.getId());
               return;
            }
            break;
         }
         // Type 10 fires a beam and resets weaponType to 0, so this case also needs a Unit
         // attacker.
         case 10: {
            Actor beam;
            if ((beam = GameWorld.allocEntity(109)) != null) {
               beam.initBeam(10, fromX, fromY, hitPoint[0], hitPoint[1], beamColor);
            }
            target.applyDamage(damage, 0, this.getId());
            ((Unit)this).weaponType = 0;
            return;
         }
         default: {
            Actor projectile;
            if ((projectile = GameWorld.allocEntity(103)) != null) {
               projectile.initProjectile(attackType, team, fromX, fromY, hitPoint[0], hitPoint[1], targetId, damage, this.getId());
            }
            break;
         }
      }
   }

   final void fireProjectile(int team, int beamColor, int attackType, int damage, int targetId, int[] point) {
      this.performAttack(team, beamColor, attackType, damage, targetId, point[0], point[1]);
   }

   /**
    * Spawns a smoke effect with a bright light, then pieces - 1 delayed puffs scattered by spread.
    * Each puff waits between pieces/2 and pieces*2 ticks. offsetX lies in -spread..spread and
    * offsetY's range follows it: spread 25 with offsetX 10 gives -35..35, and with offsetX -10
    * gives -15..15. The light slot is handed to the smoke, which dims and clears it.
    */
   protected final void spawnExplosion(int pieces, int spread, boolean reservedFlag, int reservedA, int reservedB, int reservedC) {
      Actor smoke = GameWorld.allocEntity(2);
      this.posX = this.posX;
      this.posY = this.posY;
      int lightSlot;
      if ((lightSlot = RenderTables.findFreeLightSlot()) > 0) {
         RenderTables.lightData[lightSlot + 5] = 250;
         RenderTables.lightData[lightSlot + 1] = 2;
         RenderTables.lightData[lightSlot + 4] = 26;
         RenderTables.lightData[lightSlot + 6] = 1;
         int lightX = this.posX + 3;
         int lightY = this.posY + 3;
         Sprite lightSprite = SpriteTable.entries[3];
         lightSprite.computeBounds(RenderTables.lightData[lightSlot + 1], lightX, lightY, 0);
         int left = lightX - (Sprite.bounds[2] - Sprite.bounds[0] >> 1);
         int top = lightY - (Sprite.bounds[3] - Sprite.bounds[1] >> 1);
         RenderTables.lightData[lightSlot + 2] = (short)left;
         RenderTables.lightData[lightSlot + 3] = (short)top;
      }
      if (smoke != null) {
         smoke.configure(this.posX, this.posY, 19, 0, 512, 4, lightSlot, 0);
         for (; pieces > 1; pieces--) {
            int delay = Util.nextRandomRange(pieces >> 1, pieces << 1);
            int offsetX = Util.nextRandomRange(-spread, spread);
            int offsetY;
            if (offsetX != spread && offsetX != -spread) {
               offsetY = Util.nextRandomRange(-spread - offsetX, spread + offsetX);
            } else {
               offsetY = 0;
            }
            Actor puff;
            if ((puff = GameWorld.allocEntity(2)) != null) {
               puff.configure(this.posX + offsetX, this.posY + offsetY, 19, 0, 512, 4, -1, delay);
            }
         }
      }
      this.posX = this.posX;
      this.posY = this.posY;
   }

   /**
    * Fills the popup layout used by kinds 105 and 118; setKind must already have allocated the
    * slots. A lifetime of 32760 never expires.
    */
   public final void initTextPopup(int mode, int posX, int posY, int lifetime, int text) {
      this.posX = posX;
      this.posY = posY;
      this.layer = 5;
      short[] data;
      (data = this.slots)[0] = (short)mode;
      data[1] = (short)lifetime;
      data[2] = (short)text;
      this.timer = 0;
   }

   /**
    * Sets up a kind 107 particle table. Mode 0 has 15 records (8 + 15*7 = 113 shorts) and mode 2
    * has 10 records (78 shorts). The header holds mode, record count, next write index, last
    * emitter x, y and height, the sequence, and a done flag. Other modes keep the existing array,
    * so it must already be there.
    */
   private void initParticles(short mode, int posX, int posY, int height) {
      switch (mode) {
         case 0:
            this.slots = new short[113];
            this.slots[0] = mode;
            this.slots[1] = 15;
            this.slots[2] = 0;
            this.slots[3] = (short)posX;
            this.slots[4] = (short)posY;
            this.slots[5] = (short)height;
            this.slots[7] = 0;
            this.slots[6] = 0;
            this.spriteId = 18;
            break;
         case 2:
            this.slots = new short[78];
            this.slots[0] = mode;
            this.slots[1] = 10;
            this.slots[2] = 0;
            this.slots[3] = (short)posX;
            this.slots[4] = (short)posY;
            this.slots[5] = (short)height;
            this.slots[7] = 0;
            this.slots[6] = 24;
            this.spriteId = 47;
            break;
         default:
            break;
      }
      this.posX = posX;
      this.posY = posY;
      for (int i = 0; i < this.slots[1]; i++) {
         this.setParticle(i, 0, (short)0);
         this.setParticle(i, 1, (short)0);
         this.setParticle(i, 2, (short)0);
         this.setParticle(i, 3, (short)0);
         this.setParticle(i, 4, (short)0);
         this.setParticle(i, 5, (short)0);
         this.setParticle(i, 6, (short)0);
      }
   }

   /**
    * Ages every live particle: its life drops by 1 and its frame steps on when its own timer runs
    * out. The done flag in slots[7] is set unless some particle is still alive. Modes 0 and 2 also
    * emit one particle at the emitter with small jitter, and report done when the emitter has not
    * moved since the last call; mode 1 only ages its records.
    */
   private void updateParticles(int posX, int posY, int height) {
      Sprite sheet = SpriteTable.entries[this.spriteId];
      short sequence = this.slots[6];
      switch (this.slots[0]) {
         case 0: {
            this.slots[7] = 1;
            for (int i = 0; i < this.slots[1]; i++) {
               if (this.getParticle(i, 0) > 0) {
                  this.setParticle(i, 0, (short)(this.getParticle(i, 0) - 1));
                  if (this.getParticle(i, 0) > 0) {
                     this.slots[7] = 0;
                     this.animTimer = this.getParticle(i, 6);
                     this.animTimer--;
                     if (this.animTimer <= 0) {
                        this.animFrame = this.getParticle(i, 5) + 1;
                        this.setParticle(i, 5, (short)this.animFrame);
                        this.animTimer = sheet.getFrameDuration(this.slots[6], this.animFrame);
                     }
                     this.setParticle(i, 6, (short)this.animTimer);
                  }
               }
            }
            int emitX = posX + Util.nextRandomRange(-1, 1);
            int emitY = posY + Util.nextRandomRange(-1, 1);
            int emitZ = height + Util.nextRandomRange(-1, 1);
            this.emitParticle((short)sheet.getAnimationLength(sequence), (short)emitX, (short)emitY, (short)emitZ, sequence, true);
            this.slots[3] = (short)posX;
            this.slots[4] = (short)posY;
            this.slots[5] = (short)height;
            if (this.posX == posX && this.posY == posY) {
               this.slots[7] = 1;
            }
            this.posX = posX;
            this.posY = posY;
            return;
         }
         case 1:
            this.slots[7] = 1;
            for (int i = 0; i < this.slots[1]; i++) {
               if (this.getParticle(i, 0) > 0) {
                  this.setParticle(i, 0, (short)(this.getParticle(i, 0) - 1));
                  if (this.getParticle(i, 0) > 0) {
                     this.slots[7] = 0;
                     this.setParticle(i, 5, (short)(this.getParticle(i, 5) + 1));
                  }
               }
            }
            break;
         case 2: {
            this.slots[7] = 1;
            for (int i = 0; i < this.slots[1]; i++) {
               if (this.getParticle(i, 0) > 0) {
                  this.setParticle(i, 0, (short)(this.getParticle(i, 0) - 1));
                  if (this.getParticle(i, 0) > 0) {
                     this.slots[7] = 0;
                     this.animTimer = this.getParticle(i, 6);
                     this.animTimer--;
                     if (this.animTimer <= 0) {
                        this.animFrame = this.getParticle(i, 5) + 1;
                        this.setParticle(i, 5, (short)this.animFrame);
                        this.animTimer = sheet.getFrameDuration(this.slots[6], this.animFrame);
                     }
                     this.setParticle(i, 6, (short)this.animTimer);
                  }
               }
            }
            int emitX = posX + Util.nextRandomRange(-2, 2);
            int emitY = posY + Util.nextRandomRange(-2, 2);
            int emitZ = height + Util.nextRandomRange(-1, 1);
            this.emitParticle((short)sheet.getAnimationLength(sequence), (short)emitX, (short)emitY, (short)emitZ, sequence, false);
            this.slots[3] = (short)posX;
            this.slots[4] = (short)posY;
            this.slots[5] = (short)height;
            if (this.posX == posX && this.posY == posY) {
               this.slots[7] = 1;
            }
            this.posX = posX;
            this.posY = posY;
            return;
         }
         default:
            break;
      }
   }

   /**
    * Draws live particles offset by the camera. Mode 1 draws frames by their stored index and adds
    * a frame 4 further on for frames past 67. For the first particle past frame 66 it also draws
    * one white line from the particle before it to the stored end point. Other modes draw each
    * record's animation frame raised by its height.
    */
   private void drawParticles(GfxPainter painter) {
      int offsetX = 0 - CameraController.camX;
      int offsetY = GameScreen.hudHeight - CameraController.camY;
      boolean linkDrawn = false;
      Sprite sheet = SpriteTable.entries[this.spriteId];
      if (this.slots[0] == 1) {
         for (int i = 0; i < this.slots[1]; i++) {
            if (this.getParticle(i, 0) > 0) {
               short frame;
               int previous;
               if ((frame = this.getParticle(i, 5)) > 66 && !linkDrawn && (previous = i - 1) >= 0) {
                  painter.setColor(16777215);
                  int lineX = this.getParticle(previous, 1) + offsetX;
                  int lineY = this.getParticle(previous, 2) + offsetY;
                  painter.drawLine(lineX, lineY, this.slots[3] + offsetX, this.slots[4] + offsetY);
                  linkDrawn = true;
               }
               if (frame > 67) {
                  sheet.drawFrame(this.getParticle(i, 5) + 4, this.getParticle(i, 1) + offsetX, this.getParticle(i, 2) + offsetY, 0);
               }
               sheet.drawFrame(this.getParticle(i, 5), this.getParticle(i, 1) + offsetX, this.getParticle(i, 2) + offsetY, 0);
            }
         }
         return;
      }
      for (int i = 0; i < this.slots[1]; i++) {
         if (this.getParticle(i, 0) > 0) {
            sheet.drawAnimationFrame(this.slots[6], this.getParticle(i, 5), this.getParticle(i, 1) + offsetX, this.getParticle(i, 2) + offsetY - this.getParticle(i, 3), 0);
         }
      }
   }

   /**
    * Writes one particle at the ring index in slots[2] and advances the index modulo the record
    * count, so the oldest record is overwritten. A random start frame from 0 to 4 shortens the
    * particle's life by the same amount.
    */
   private void emitParticle(short life, short posX, short posY, short posZ, short sequence, boolean randomStart) {
      short index = this.slots[2];
      this.setParticle(index, 1, posX);
      this.setParticle(index, 2, posY);
      this.setParticle(index, 3, posZ);
      this.setParticle(index, 4, (short)0);
      int startFrame = 0;
      if (randomStart) {
         startFrame = 0 + Util.nextRandomRange(0, 4);
      }
      this.setParticle(index, 5, (short)startFrame);
      this.setParticle(index, 0, (short)(life - startFrame));
      this.animTimer = SpriteTable.entries[this.spriteId].getFrameDuration(sequence, startFrame);
      this.setParticle(index, 6, (short)this.animTimer);
      this.slots[2] = (short)((index + 1) % this.slots[1]);
   }

   // particle records are 7 shorts each, stored after the 8 header slots
   private short getParticle(int index, int field) {
      // Record 2, field 5, for example, is at 8 + 14 + 5 = 27.
      return this.slots[8 + index * 7 + field];
   }

   private void setParticle(int index, int field, short value) {
      this.slots[8 + index * 7 + field] = value;
   }

   private boolean particlesDone() {
      if (this.slots[7] == 1) {
         return true;
      }
      return false;
   }

   private void initBeam(int beamType, int fromX, int fromY, int toX, int toY, int color) {
      this.initDelayedBeam(beamType, fromX, fromY, toX, toY, 0, color);
   }

   /**
    * Sets up a kind 109 beam ending at toX, toY, which also becomes its position. update and
    * render hold the beam back for delay ticks, and slots[5] 0 means it plays no sprite animation.
    */
   private void initDelayedBeam(int beamType, int fromX, int fromY, int toX, int toY, int delay, int color) {
      this.layer = 5;
      this.timer = 0;
      this.flags = 0;
      this.slots[0] = (short)beamType;
      this.slots[1] = (short)fromX;
      this.slots[2] = (short)fromY;
      this.slots[6] = (short)delay;
      this.slots[7] = (short)color;
      this.posX = this.slots[3] = (short)toX;
      this.posY = this.slots[4] = (short)toY;
      this.slots[5] = 0;
   }

   /**
    * Sets up a kind 125 effect that will play the sequence in slots[0] once from sheet 47, holding
    * its last frame.
    */
   private void initHitEffect(int posX, int posY, int sequence) {
      this.posX = posX;
      this.posY = posY;
      this.slots[0] = (short)sequence;
      this.subState = 0;
      this.spriteId = 47;
      this.layer = 5;
      this.flags |= 2048;
   }

   /**
    * Sets up a kind 111 bombardment. The start point is the target divided by half of
    * MapView.pixelWidth (or pixelHeight) and multiplied by the whole value: with a width of 240, x
    * 500 gives 500/120*240 = 960. The exit waypoint lies 1500 further along the same
    * Manhattan-scaled direction. Fixed values set speed 9, weapon 6, one shell every 3 ticks, 5
    * shells, height 128 and an approach radius of 256.
    */
   public final void initBombardment(int team, int targetX, int targetY) {
      this.layer = 6;
      this.spriteId = 25;
      this.slots[7] = (short)team;
      this.posX = targetX / (MapView.pixelWidth >> 1) * MapView.pixelWidth;
      this.posY = targetY / (MapView.pixelHeight >> 1) * MapView.pixelHeight;
      int dx = targetX - this.posX;
      int dy = targetY - this.posY;
      int dist = Math.abs(dx) + Math.abs(dy);
      this.slots[0] = (short)targetX;
      this.slots[1] = (short)targetY;
      this.slots[4] = (short)(this.posX + dx * 1500 / dist);
      this.slots[5] = (short)(this.posY + dy * 1500 / dist);
      this.slots[2] = (short)targetX;
      this.slots[3] = (short)targetY;
      this.slots[8] = 9;
      this.slots[9] = 6;
      this.slots[10] = 3;
      this.slots[11] = 5;
      this.slots[12] = 128;
      this.slots[6] = 256;
      Actor dust;
      if ((dust = GameWorld.allocEntity(107)) != null) {
         dust.initParticles((short)0, this.posX, this.posY, 128);
      }
      this.slots[13] = dust != null ? dust.slotIndex : -1;
      this.slots[14] = 0;
      this.slots[15] = 0;
      this.subState = 0;
   }

   /**
    * Sets up a kind 122 mine for team; stage 0 makes update start its animation.
    */
   public final void initMine(int team, int posX, int posY) {
      this.layer = 2;
      this.posX = posX;
      this.posY = posY;
      this.slots[1] = (short)team;
      this.slots[0] = 0;
   }

   /**
    * True when Util.approxDistance of the offset is at most range.
    */
   public final boolean inRange(Actor other, int range) {
      if (range >= Util.approxDistance(other.posX - this.posX, other.posY - this.posY)) {
         return true;
      }
      return false;
   }

   /**
    * Draws a 72 by 8 bar above the sprite, filled to progress * 72 / maxProgress; with a maximum
    * of 150 and progress 75 it fills 36 pixels.
    */
   public final void drawHealthBar(GfxPainter painter, int maxProgress) {
      int[] bounds = this.computeBounds(false);
      int barX = this.posX - 36 - CameraController.camX;
      int barY = bounds[1] - 4 - 1 - CameraController.camY + GameScreen.hudHeight;
      int frameColor = 65280;
      painter.setColor(16777215);
      painter.fillRect(barX, barY, this.progress * 72 / maxProgress, 8);
      painter.setColor(frameColor);
      painter.drawRect(barX, barY, 72, 8);
   }

   /**
    * Neutral sites (owner 2) go back to sequence 0, or to sequence 29 for type 3.
    */
   private void refreshStatus() {
      if (this.slots[1] == 2) {
         this.setAnimation(0);
         if (this.slots[0] == 3) {
            this.setAnimation(29);
         }
      }
   }

   /**
    * Sets up a kind 106 strike at posX, posY, with params[2] starting 400 above as the falling y
    * and a starting speed of 4.
    */
   public final void initMeteor(int posX, int posY) {
      this.layer = 5;
      this.posX = posX;
      this.posY = posY;
      this.timer = 0;
      this.params[0] = 0;
      this.params[1] = 0;
      this.params[2] = this.posY - 400;
      this.params[3] = 4;
      this.params[4] = 4;
   }

   /**
    * Sets up a kind 120 drop that starts 400 above posY and lands at posY, stored in params[2].
    */
   public final void initDrop(int posX, int posY) {
      this.layer = 5;
      this.posX = posX;
      this.posY = posY - 400;
      this.params[0] = 0;
      this.params[1] = 0;
      this.params[2] = posY;
      this.params[3] = 4;
      this.params[4] = 4;
   }

   /**
    * Sets up a kind 121 marker; a duration of -1 keeps it until it is removed by id.
    */
   public final void spawnAt(int duration, int posX, int posY) {
      this.layer = 5;
      this.posX = posX;
      this.posY = posY;
      this.params[0] = 0;
      this.params[1] = duration;
   }

   /**
    * Sets up a kind 126 pulse with a delay from ability value (14,6) and the team whose units it
    * spares.
    */
   public final void initPulse(int team, int posX, int posY) {
      this.layer = 5;
      this.posX = posX;
      this.posY = posY;
      this.params[0] = 0;
      this.params[1] = GameWorld.getAbilityValue(14, 6);
      this.params[2] = 0;
      this.params[3] = 0;
      this.params[4] = team;
   }

   /**
    * Starts sequence 9 of sheet 28 on layer 6 with all flags cleared.
    */
   public final void initImpact(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
      this.spriteId = 28;
      this.flags = 0;
      this.layer = 6;
      this.setAnimation(9);
   }

   /**
    * Spawns a small spark and a short light at this actor; as in spawnExplosion, the light slot is
    * handed to the spark.
    */
   protected final void spawnHitEffect(int reservedA, int reservedB, int reservedC, int reservedD) {
      Actor spark = GameWorld.allocEntity(2);
      this.posX = this.posX;
      this.posY = this.posY;
      int lightSlot;
      if ((lightSlot = RenderTables.findFreeLightSlot()) > 0) {
         RenderTables.lightData[lightSlot + 5] = 250;
         RenderTables.lightData[lightSlot + 1] = 1;
         RenderTables.lightData[lightSlot + 4] = 26;
         RenderTables.lightData[lightSlot + 6] = 1;
         int lightX = this.posX + 3;
         int lightY = this.posY + 3;
         SpriteTable.entries[3].computeBounds(RenderTables.lightData[lightSlot + 1], lightX, lightY, 0);
         int left = lightX - (Sprite.bounds[2] - Sprite.bounds[0] >> 1);
         int top = lightY - (Sprite.bounds[3] - Sprite.bounds[1] >> 1);
         RenderTables.lightData[lightSlot + 2] = (short)left;
         RenderTables.lightData[lightSlot + 3] = (short)top;
      }
      if (spark != null) {
         spark.configure(this.posX, this.posY, 19, 3, 512, 6, lightSlot, 0);
      }
      this.posX = this.posX;
      this.posY = this.posY;
   }

   /**
    * Returns x, y and a found flag for the index-th attach point of pointType on the current
    * frame. Type 4 reads the unit's turret sprite and position instead, so it needs a Unit.
    */
   public final int[] getSpriteFrameBounds(int pointType, int index) {
      if (pointType != 4) {
         return findAttachPoint(pointType, this.spriteId, this.animSeq, this.animFrame, this.posX, this.posY, index);
      }
      Unit unit = (Unit)this;
      return findAttachPoint(pointType, unit.turretSprite, unit.turretAnim, unit.turretFrame, unit.turretX, unit.turretY, index);
   }

   /**
    * Looks up the frame id through the sequence table, then scans that frame's attach points in
    * pointOffsets order and returns the index-th point of the wanted type, offset by baseX and
    * baseY. If there is none, it returns the base position with -1 as the third element, which
    * callers test.
    */
   private static int[] findAttachPoint(int pointType, int sheetIndex, int sequence, int frame, int baseX, int baseY, int index) {
      Sprite sheet;
      int frameId = (sheet = SpriteTable.entries[sheetIndex]).animFrame[sheet.animStart[sequence] + frame] & 255;
      int pointCount = sheet.pointOffsets[frameId + 1] - sheet.pointOffsets[frameId];
      int matched = 0;
      for (int i = 0; i < pointCount; i++) {
         int point = sheet.pointOffsets[frameId] + i;
         if (pointType == (sheet.pointTypes[point] & 255) && index <= matched++) {
            return new int[]{baseX + sheet.pointX[point], baseY + sheet.pointY[point], 1};
         }
      }
      int[] result;
      (result = new int[3])[0] = baseX;
      result[1] = baseY;
      result[2] = -1;
      return result;
   }

   /**
    * Writes the same params as initMeteor.
    */
   public final void initBlast(int posX, int posY) {
      this.layer = 5;
      this.posX = posX;
      this.posY = posY;
      this.params[0] = 0;
      this.params[1] = 0;
      this.params[2] = this.posY - 400;
      this.params[3] = 4;
      this.params[4] = 4;
   }
}
