/*
 * Keeps the full state of one fighter: effect entities, flag, timer and counter tables, the CPU
 * player state in ai, and many movement, combat and HUD values. writeState and readState are a
 * matched pair that saves and restores a fixed subset of these fields in one order with fixed
 * widths. A field added to one must be added at the same place in the other. applyAction turns an
 * action number into a sound code in the fighter's block of 1000, stops the previous sound and may
 * play the new one, while spin holds off later actions. setFacing sets cursorState, which getLabel
 * uses to pick a move's name.
 */
package game;

import app.io.ByteStream;
import app.io.Report;

class GameUnit {
    /**
     * Array sizes here are the ones the save format depends on. The 10 effects match the 10 mask
     * bits in writeEffects and readState, and the 32 flags, timers and counters match the counts
     * given to the array read and write calls.
     */
    GameUnit() {
        this.effects = new EntityData[10];
        this.flags = new boolean[32];
        this.timers = new int[32];
        this.counters = new int[32];
        this.frameData = new FrameData();
        this.transform = new Flags();
        this.attributes = new Attributes();
        this.colorScale = new float[4];
        this.elementRing = new ElementRing(8);
        this.tint = new float[4];
        this.ai = new StringTable();
        this.pending = new Sprite[8];
        // tint starts at 1 in all four entries, while colorScale stays all zero.
        this.tint[0] = 1.0f;
        this.tint[1] = 1.0f;
        this.tint[2] = 1.0f;
        this.tint[3] = 1.0f;
        for (int i = 0; i < 8; ++i) {
            this.pending[i] = new Sprite();
        }
        for (int j = 0; j < 10; ++j) {
            // Effect slots are created once and reused. A slot counts as present only while its
            // label is non-null.
            this.effects[j] = new EntityData(32, 4, 32);
        }
    }

    /**
     * Writes a 32-bit mask and then only the labelled effects, in index order. For example, labels
     * on effects 0 and 3 give mask 9 followed by two records. The array must have at least 10
     * entries.
     */
    static final void writeEffects(final EntityData[] array, final ByteStream byteStream) {
        // bit i marks that effect i has a label and is written
        int mask = 0;
        for (int i = 0; i < 10; ++i) {
            if (array[i].label != null) {
                mask |= 1 << i;
            }
        }
        byteStream.writeInt(mask);
        for (int j = 0; j < 10; ++j) {
            if (array[j].label != null) {
                array[j].writeTo(byteStream);
            }
        }
    }

    /**
     * Searches the first jointE entries of moves for one whose count equals id, and returns its
     * name in the variant chosen by cursorState. Returns the empty string when nothing matches,
     * including when jointE is 0.
     */
    final String getLabel(final int id) {
        for (int i = 0; i < this.jointE; ++i) {
            if (this.moves[i].count == id) {
                return this.moves[i].getName(this.cursorState);
            }
        }
        return "";
    }

    /**
     * While spin is above 0, every action except 2 is ignored, so a sound started with nonzero
     * spin cannot be replaced until spin drops to 0 or below.
     */
    final void applyAction(final int action, final int mode) {
        if (!(this.spin > 0.0f) || action == 2) {
            // -1 stops the current sound and clears actionCode and spin without playing anything.
            if (action == -1) {
                GameLoader.stopSound(this.actionCode);
                this.actionCode = 0;
                this.spin = 0.0f;
            }
            else {
                // Values above 1000 are used directly inside the fighter's block. For example,
                // fighterType 2 and action 1005 give 3 * 1000 + 1005 = 4005.
                if (action > 1000) {
                    GameLoader.stopSound(this.actionCode);
                    this.actionCode = (this.fighterType + 1) * 1000 + action;
                    this.spin = 0.0f;
                }
                else {
                    // Other values outside 0 to 6 return at once and leave the current sound
                    // playing.
                    if (action < 0 || action >= 7) {
                        return;
                    }
                    // The low bit of the random value adds a variant of 0 or 1. For actions 0, 1,
                    // 3 and 4 a random value of 0 returns without playing, but the old sound is
                    // already stopped by then and actionCode holds the base code.
                    final int randomSeeded = GameLoader.randomSeeded(0, 3);
                    GameLoader.stopSound(this.actionCode);
                    this.actionCode = (this.fighterType + 1) * 1000 + (randomSeeded & 0x1);
                    switch (action) {
                        case 0:
                        case 1: {
                            if (randomSeeded == 0) {
                                return;
                            }
                            // Example: fighterType 0, random 1 and an effects[0] scale of 5 give
                            // 1000 + 1 + 1003 = 2004. A scale of 4 or less uses 1001 instead.
                            this.actionCode += ((this.effects[0].transform.scale > 4.0f) ? 1003 : 1001);
                            break;
                        }
                        case 2: {
                            // From tier 2 up, the variant bit is dropped and the code is fixed at
                            // base + 1021. Below tier 2 it is base + bit + 1020. spin 150 then
                            // blocks other actions.
                            if (this.tier >= 2) {
                                this.actionCode = (this.fighterType + 1) * 1000 + 1021;
                            }
                            else {
                                this.actionCode += 1020;
                            }
                            this.spin = 150.0f;
                            break;
                        }
                        case 3:
                        case 4: {
                            if (randomSeeded == 0) {
                                return;
                            }
                            // An attributes scale of at most 5 picks +1010 with spin 25. Above 5
                            // it picks +1012 with spin 50.
                            if (this.attributes != null && !(this.attributes.scale > 5.0f)) {
                                this.spin = 25.0f;
                                this.actionCode += 1010;
                                break;
                            }
                            this.spin = 50.0f;
                            this.actionCode += 1012;
                            break;
                        }
                        default: {
                            this.actionCode += GameUnit.ACTION_OFFSETS[action];
                            this.spin = 0.0f;
                            break;
                        }
                    }
                }
                // The direct path for values above 1000 and the 0 to 6 path both end here. mode is
                // kept as timeScale, and only mode 0 starts the sound at once.
                this.timeScale = mode;
                if (mode == 0) {
                    GameLoader.playSound(this.actionCode);
                }
            }
        }
    }

    /**
     * Defines the save format in this order: the effects mask and records, six ints, the three
     * 32-entry tables, the target's slot (-1 if none), the attributes block, then the rest in this
     * exact sequence. readState must read the same types in the same order. Fields not written
     * here are not saved, such as offsetX to offsetZ, zoom, the pan values and the fight-state
     * block at the end of the class.
     */
    void writeState(final ByteStream byteStream) {
        writeEffects(this.effects, byteStream);
        byteStream.writeInt(this.handle);
        byteStream.writeInt(this.handleB);
        byteStream.writeInt(this.spawnCount);
        byteStream.writeInt(this.frameIndex);
        byteStream.writeInt(this.animFrame);
        byteStream.writeInt(this.animState);
        byteStream.writeBoolArray(this.flags, 32);
        byteStream.writeIntArray(this.timers, 0, 32);
        byteStream.writeIntArray(this.counters, 0, 32);
        byteStream.writeShort((this.target != null) ? this.target.slotP : -1);
        this.attributes.writeAttributes(byteStream);
        byteStream.writeShort(this.jointD);
        // jointF, poolB, seedA and stunTicks go out as single bytes and are read back unsigned.
        byteStream.writeByte(this.jointF);
        byteStream.writeByte(this.poolB);
        byteStream.writeFloat(this.scaleA);
        byteStream.writeFloat(this.scaleB);
        byteStream.writeFloat(this.scaleC);
        byteStream.writeBool(this.ready);
        // hp is a float but is stored as a short through an int cast, so the fraction is lost. For
        // example, 37.8 comes back as 37.
        byteStream.writeShort((int) this.hp);
        byteStream.writeShort(this.speed);
        byteStream.writeShort(this.level);
        byteStream.writeShort(this.ammo);
        byteStream.writeFloat(this.gravity);
        byteStream.writeFloat(this.factor);
        byteStream.writeShort(this.tier);
        byteStream.writeFloat(this.bias);
        byteStream.writeFloat(this.weight);
        byteStream.writeBool(this.locked);
        byteStream.writeShort(this.stepCount);
        byteStream.writeFloat(this.damping);
        byteStream.writeFloat(this.mass);
        byteStream.writeShort(this.stage);
        byteStream.writeBool(this.grounded);
        byteStream.writeFloat(this.startX);
        byteStream.writeFloat(this.startY);
        byteStream.writeFloat(this.startZ);
        byteStream.writeShort(this.phase);
        byteStream.writeFloat(this.velocityX);
        byteStream.writeFloat(this.velocityY);
        byteStream.writeFloat(this.velocityZ);
        byteStream.writeFloat(this.drag);
        byteStream.writeShort(this.group);
        byteStream.writeFloat(this.radiusA);
        byteStream.writeFloat(this.radiusB);
        byteStream.writeFloat(this.radiusC);
        byteStream.writeFloat(this.tilt);
        byteStream.writeFloat(this.sway);
        byteStream.writeShort(this.ownerId);
        byteStream.writeShort(this.kindB);
        byteStream.writeBool(this.visibleA);
        byteStream.writeByte(this.seedA);
        byteStream.writeShort(this.poolA);
        byteStream.writeShort(this.tokenA);
        byteStream.writeBool(this.enabledA);
        byteStream.writeShort(this.frameTotal);
        byteStream.writeShort(this.maxAmmo);
        byteStream.writeShort(this.lives);
        byteStream.writeString(this.title);
        byteStream.writeShort(this.hitCount);
        byteStream.writeShort(this.blockCount);
        byteStream.writeShort(this.delay);
        byteStream.writeBool(this.airborne);
        byteStream.writeShort(this.cooldown);
        byteStream.writeFloat(this.armour);
        byteStream.writeShort(this.layerA);
        byteStream.writeShort(this.layerB);
        byteStream.writeString(this.message);
        byteStream.writeShort(this.sizeA);
        byteStream.writeShort(this.sizeG);
        byteStream.writeFloat(this.gain);
        byteStream.writeShort(this.channel);
        byteStream.writeByte(this.stunTicks);
        byteStream.writeShort(this.jointA);
        byteStream.writeShort(this.jointB);
        byteStream.writeShort(this.jointC);
        byteStream.writeShort(this.hitsB);
        byteStream.writeShort(this.marks);
        byteStream.writeShort(this.pointsA);
        byteStream.writeShort(this.pointsB);
        byteStream.writeShort(this.hitsA);
    }

    /**
     * cursorState is 0, 1 or 2. Active gives 0 with touch controls and 1 without. Inactive gives 1
     * with touch and 2 without. Bit 4 is added when the value is nonzero and the platform reports
     * this side as locked. For example, inactive, no touch and locked gives 2 | 4 = 6.
     */
    public void setFacing(final boolean active) {
        int cursorState;
        if (active) {
            cursorState = (Platform.touchControls ? 0 : 1);
        }
        else {
            cursorState = (Platform.touchControls ? 1 : 2);
        }
        this.cursorState = cursorState;
        if (this.cursorState > 0 && GameLoader.platform.isLocked(this.side)) {
            this.cursorState |= 0x4;
        }
    }

    /**
     * Mirror of writeState. An effect whose mask bit is clear gets a null label, which marks it
     * absent for the next writeEffects. An effect whose bit is set reads its record from the
     * stream.
     */
    void readState(final ByteStream byteStream) {
        final int mask = byteStream.readInt();
        for (int i = 0; i < 10; ++i) {
            if ((1 << i & mask) != 0x0) {
                this.effects[i].readFrom(byteStream);
            }
            else {
                this.effects[i].label = null;
            }
        }
        this.handle = byteStream.readInt();
        this.handleB = byteStream.readInt();
        this.spawnCount = byteStream.readInt();
        this.frameIndex = byteStream.readInt();
        this.animFrame = byteStream.readInt();
        this.animState = byteStream.readInt();
        byteStream.readBoolArray(this.flags, 32);
        byteStream.readIntArray(this.timers, 0, 32);
        byteStream.readIntArray(this.counters, 0, 32);
        // The saved slot number is turned back into the target entity through EntityData.lookup.
        this.target = EntityData.lookup(byteStream.readShort());
        this.attributes.readAttributes(byteStream);
        this.jointD = byteStream.readShort();
        this.jointF = byteStream.readUnsignedByte();
        this.poolB = byteStream.readUnsignedByte();
        this.scaleA = byteStream.readFloat();
        this.scaleB = byteStream.readFloat();
        this.scaleC = byteStream.readFloat();
        this.ready = byteStream.readBool();
        this.hp = byteStream.readShort();
        this.speed = byteStream.readShort();
        this.level = byteStream.readShort();
        this.ammo = byteStream.readShort();
        this.gravity = byteStream.readFloat();
        this.factor = byteStream.readFloat();
        this.tier = byteStream.readShort();
        this.bias = byteStream.readFloat();
        this.weight = byteStream.readFloat();
        this.locked = byteStream.readBool();
        this.stepCount = byteStream.readShort();
        this.damping = byteStream.readFloat();
        this.mass = byteStream.readFloat();
        this.stage = byteStream.readShort();
        this.grounded = byteStream.readBool();
        this.startX = byteStream.readFloat();
        this.startY = byteStream.readFloat();
        this.startZ = byteStream.readFloat();
        this.phase = byteStream.readShort();
        this.velocityX = byteStream.readFloat();
        this.velocityY = byteStream.readFloat();
        this.velocityZ = byteStream.readFloat();
        this.drag = byteStream.readFloat();
        this.group = byteStream.readShort();
        this.radiusA = byteStream.readFloat();
        this.radiusB = byteStream.readFloat();
        this.radiusC = byteStream.readFloat();
        this.tilt = byteStream.readFloat();
        this.sway = byteStream.readFloat();
        this.ownerId = byteStream.readShort();
        this.kindB = byteStream.readShort();
        this.visibleA = byteStream.readBool();
        this.seedA = byteStream.readUnsignedByte();
        this.poolA = byteStream.readShort();
        this.tokenA = byteStream.readShort();
        this.enabledA = byteStream.readBool();
        this.frameTotal = byteStream.readShort();
        this.maxAmmo = byteStream.readShort();
        this.lives = byteStream.readShort();
        this.title = byteStream.readString();
        this.hitCount = byteStream.readShort();
        this.blockCount = byteStream.readShort();
        this.delay = byteStream.readShort();
        this.airborne = byteStream.readBool();
        this.cooldown = byteStream.readShort();
        this.armour = byteStream.readFloat();
        this.layerA = byteStream.readShort();
        this.layerB = byteStream.readShort();
        this.message = byteStream.readString();
        this.sizeA = byteStream.readShort();
        this.sizeG = byteStream.readShort();
        this.gain = byteStream.readFloat();
        this.channel = byteStream.readShort();
        this.stunTicks = byteStream.readUnsignedByte();
        this.jointA = byteStream.readShort();
        this.jointB = byteStream.readShort();
        this.jointC = byteStream.readShort();
        this.hitsB = byteStream.readShort();
        this.marks = byteStream.readShort();
        this.pointsA = byteStream.readShort();
        this.pointsB = byteStream.readShort();
        this.hitsA = byteStream.readShort();
    }

    static final int[] ACTION_OFFSETS;

    static {
        ACTION_OFFSETS = new int[] {};
    }

    int code;
    float factor;
    int tier;
    float bias;
    float weight;
    boolean locked;
    int stepCount;
    int[] history = new int[2];
    float offsetX;
    float offsetY;
    float offsetZ;
    float damping;
    float mass;
    float gravity;
    boolean grounded;
    float startX;
    float startY;
    float startZ;
    int phase;
    int stage;
    float velocityX;
    float velocityY;
    float velocityZ;
    float drag;
    /**
     * Holds the mode of the last applyAction call that reached the end of its path.
     */
    float timeScale;
    /**
     * While above 0, applyAction ignores every action but 2. It is set to 150 by action 2 and to
     * 25 or 50 by actions 3 and 4.
     */
    float spin;
    int frameIndex;
    int frameTotal;
    int ammo;
    int maxAmmo;
    int lives;
    String title;
    int hitCount;
    int blockCount;
    int stunTicks;
    int comboCount;
    boolean airborne;
    int cooldown;
    int delay;
    boolean dead;
    float armour;
    int animState;
    int animFrame;
    float zoom;
    float panX;
    float panY;
    float panZ;
    int rowIndex;
    int colIndex;
    int layer;
    EntityData target;
    /**
     * Current sound number, (fighterType + 1) * 1000 plus an offset. It is 0 after action -1.
     */
    int actionCode;
    int group;
    float radiusA;
    float radiusB;
    float radiusC;
    float tilt;
    float sway;
    int ownerId;
    int kindA;
    int kindB;
    int pointsA;
    int pointsB;
    int hitsA;
    int hitsB;
    int marks;
    boolean visibleA;
    int seedA;
    int seedB;
    int poolA;
    int poolB;
    /**
     * Set by setFacing to 0 to 2, optionally with bit 4. getLabel uses it to choose the name
     * variant.
     */
    int cursorState;
    boolean selectedA;
    int tokenA;
    int tokenB;
    boolean enabledA;
    int spawnCount;
    String name;
    int indexA;
    int indexB;
    int indexC;
    int indexD;
    float gain;
    int channel;
    float pitch;
    String spriteName;
    String soundName;
    int ticks;
    int layerA;
    int layerB;
    int countA;
    int countB;
    String message;
    int sizeA;
    int sizeB;
    int sizeC;
    int sizeD;
    int sizeE;
    int sizeF;
    int sizeG;
    int sizeH;
    int sizeI;
    int sizeJ;
    /**
     * Passed to platform.isLocked in setFacing.
     */
    int side;
    /**
     * Selects the block of 1000 sound numbers in applyAction; type 0 starts at 1000.
     */
    int fighterType;
    int handle;
    int handleB;
    int jointA;
    int jointB;
    int jointC;
    int jointD;
    /**
     * Number of leading entries of moves that getLabel searches.
     */
    int jointE;
    int jointF;
    float scaleA;
    float scaleB;
    float scaleC;
    boolean ready;
    float hp;
    int speed;
    int level;
    PhoneticName[] moves;
    /**
     * Ten reusable slots; a slot with a null label is treated as empty by the save format.
     */
    EntityData[] effects;
    boolean[] flags;
    int[] timers;
    int[] counters;
    FrameData frameData;
    Report report;
    Flags transform;
    Attributes attributes;
    ElementRing elementRing;
    Sprite[] pending;
    float[] tint;
    StringTable ai;
    float[] colorScale;

    // Fight state used by the scripts, the key handling, the CPU and the HUD.
    int customColor, totalScore, score, skillLevel, variant, handicap, action, aiLevel, armorType, attackMode, auraIndex, backKey, forwardKey, downKey, upKey, cancelFrames, cancelLevel, charge, colorIndex, comboDamage, comboHits, comboStart, comboTime, controlType, counter, damageTaken, damageTotal, editIndex, energy, fightState, flashPower, flashStart, flashTimer, flashCount, flashEnd, fsiftCount, furyLevel, health2, hitCounter, inputMask, invulnTimer, juggleCount, jumpPhase, lastDirKey, lastDirTime, lastLimitMove, lockMode, lockX, lockY, maxHealth, messageOffset, moveSetIndex, powerMode, releaseDelay, roundPhase, secret, stompChainCount, stunCounter, styleBits, timer, trailActive, trailCount, trailIndex, trailLength, trailOwner, trainingFlag, wakeupType, writeIndex, awards, blockStun, chainHits, comboTimer, counterFlag, customIndex, customSlot, difficulty, distance, eventFlags, forcePalette, frameCount, frameOffset, ghostMode, guardTimer, healthWidth, hitStun, limitBreaks, rank, recovery, roundWins, spacing, specialMask, stateTimer, velocityBoost, clock, tick, wins, losses, draws, perfects, textMode, drawMode, bonus, idleTime, downTime, paletteIndex, pose, idlePose, altPose, basePose;
    float censor, blockValue, drawScale, fadeEnd, fadeStart, flashRate, flashTime, guard, guardMeter, guardRecovery, invHigh, invincible, pivotX, power, pwRecovery, scaleX, scaleXTarget, scriptCounter1, scriptCounter2, scriptCounter3, snapFlag, snapOut, snapOutAlt, stun, throwSpeed, tintEnabled, wakeupTime, impulseX, impulseY, maxPower, freezeTime, cancelPenalty, hurtTime, guardTime, counterTime, stunTime, attackThreshold, damageScale, healthShown, healthTrail;
    float stamina, multiplier = 1;
    boolean forcedInput, fresh, controlled, altCostume, altStance, applyCurrentFrame, blocking, cancelable, exhausted, flagsMask, flipped, iconMoving, knockdown, powerLocked, powerUsed, pressed, recovered;
    String popupText;
    String nameText;
}
