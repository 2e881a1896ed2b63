package game;

import app.io.Symbol;
import app.net.MultiplayerSession;

/**
 * The fight core and the frame loop. Each frame update() turns both sides' held keys into key
 * presses, lets the CPU think, runs the key handling, every active part's script and the stage
 * entities, and moves the round on; draw() draws the stage, the fighters' parts, the effects and
 * the HUD. The fighter state machine, meter, hit-stop, facing, push boxes, damage, knockdown and
 * the building of hit boxes and draw sprites from the part tables live here too.
 */
public class FightEngine extends FightMenu {
    /** The stages: their layers' texture, position (x, y, depth), size and source rectangle. */
    static Sprite[][] allStages = {
            {new Sprite("stage1", 256, 120, 0, 512, 240, 0, 0, 512, 256), new Sprite("floor1", 256, 212, 0, 512, 56, 0, 0, 512, 64)},
            {new Sprite("stage2", 256, 120, 0, 512, 240, 0, 0, 512, 256), new Sprite("floor2", 256, 212, 0, 512, 56, 0, 0, 512, 64)},
            {new Sprite("stage3", 256, 120, 0, 512, 240, 0, 0, 512, 256), new Sprite("floor3", 256, 212, 0, 512, 56, 0, 0, 512, 64)}};
    /** The current stage's layers, and the copies drawn for them (shader and colour per layer). */
    static Sprite[] stageSprites;
    static Sprite[] fighterSprites;
    static int spriteCount;

    static {
        setStageSprites(0);
    }
    /** Home stage of each fighter. */
    static int[] stageSpriteIndex = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0};
    /** The stage layer being edited by the debug keys, -1 for none. */
    static int currentRound = -1;
    static float spriteYOffset;
    /** The side this device plays. */
    static int playerIndex;
    /** The replay frame being played. */
    static int pendingFrame;
    /** A saved fight state and the replay taken with it (debug keys). */
    static byte[] audioBufferA, audioBufferB;
    static Symbol[] itemTypes = perkNames;

    private static final Sprite[] drawList = new Sprite[256];
    private static int drawCount;
    private static int frameId;

    /** After the GL context is (re)made: the HUD's textures and on-screen controls. */
    public static void loadHud() {
        BattleHud.loadHud();
    }

    /** The first frame after the platform's startGame: the HUD is made ready (the stage is the match's). */
    public static void start(boolean first) {
        if (first) {
            loadHud();
        }
    }

    private static void setStageSprites(int stage) {
        stageSprites = allStages[Math.max(0, Math.min(stage, allStages.length - 1))];
        spriteCount = stageSprites.length;
        fighterSprites = new Sprite[16];
        for (int i = 0; i < fighterSprites.length; i++) {
            fighterSprites[i] = new Sprite();
        }
        for (int i = 0; i < spriteCount; i++) {
            fighterSprites[i].copyFrom(stageSprites[i]);
        }
    }

    /** The versus screen: both chosen fighters' parts and scripts are loaded. */
    public static void loadFighters() {
        GameLoader.loadSlots(current.fighterIds[0], current.fighterIds[1], false);
    }

    /** Loads both fighters and the stage and starts the first round. */
    static void startMatch() {
        setStageSprites(current.stageIndex - 1);
        GameLoader.loadSlots(current.fighterIds[0], current.fighterIds[1], false);
        for (int side = 0; side < 2; side++) {
            GameUnit f = fighters[side];
            f.fighterType = current.fighterIds[side];
            f.name = secretNames[f.fighterType];
            f.side = side;
            f.roundWins = 0;
            f.score = 0;
            f.awards = 0;
            // a training dummy acts as its menu's Action says (applyTrainingSetup): idle, CPU, guard, record, replay, jump or crouch
            if ((current.mode & 0x20) == 0) {
                f.controlType = f.aiLevel > 0 || (current.mode & 0x100) != 0 ? 1 : 0;
            }
            if (f.controlType == 1) {
                AiController.initAi(f, true);
            }
        }
        current.roundNumber = 0;
        current.winner = -1;
        // Show Helpers' damage readout, before the first hit
        current.damageText = current.comboDamageText = current.maxDamageText = "0";
        if (MultiplayerSession.sessionState > 0) {
            MultiplayerSession.prepareSync();
        }
        resetFight(false);
        arena = null;
        screenState = 0;
        GameLoader.playMusic(current.stageIndex + 1);
    }

    /** Starts a round: both fighters back at their marks, full health, the intro to come. */
    static void resetFight(boolean keepTimer) {
        for (int side = 0; side < 2; side++) {
            GameUnit f = fighters[side];
            for (int slot = 0; slot < 10; slot++) {
                f.effects[slot].label = null;
            }
            resetHitbox(f, 0, side == 0 ? 196 : 316, 10, side == 0 ? 1 : -1);
            f.effects[0].owner = ElementPool.pool[f.fighterType];
            f.effects[0].shadows = true;
            f.frameData = moveSlots != null && f.fighterType < moveSlots.length ? moveSlots[f.fighterType] : defaultConfig;
            // the fighter's move list (main.txt's M group), its end marked by null
            f.moves = moveLists[f.fighterType];
            f.jointE = f.moves.length - 1;
            f.hp = (int) InputHandler.maxFallSpeed;
            // the colour chosen on the select screens (the versus screen's animState)
            f.animFrame = f.animState;
            // the power select's styles equip the super moves: 28 or 29, and 30 or 31
            f.history[0] = f.styleBits & 1;
            f.history[1] = 2 + (f.styleBits >> 1 & 1);
            f.healthShown = f.healthTrail = f.hp;
            // the levels where the meter (BattleHud.drawHealthSegments) marks them: 8 power a unit of the P row
            f.impulseX = f.frameData.frames[f.history[0]] * 8;
            f.impulseY = f.frameData.frames[f.history[1]] * 8;
            f.maxPower = (f.frameData.frames[f.history[1]] + f.frameData.frames[4]) * 8;
            f.power = Math.min(f.power, f.maxPower);
            f.roundPhase = 0;
            f.hitStun = f.blockStun = f.comboHits = f.hitCount = 0;
            f.freezeTime = 0;
            f.knockdown = false;
            f.setFacing(f.cursorState > 0);
            changeState(f, 0, true);
        }
        for (int i = 0; i < 100; i++) {
            if (entities[i] != null) {
                entities[i].label = null;
            }
        }
        if (!keepTimer) {
            current.timeLeft = 99;
        }
        current.timerEnabled = current.mode != 32 && current.mode != 512;
        current.roundStarting = true;
        current.startProjectile = null;
        current.endProjectile = null;
        current.cameraX = 96;
        BattleHud.tick = 0;
    }

    /** Time is up: the round is decided on health. */
    static void timeOver() {
        for (int side = 0; side < 2; side++) {
            if (fighters[side].ready) {
                changeState(fighters[side], 6, true);
            }
        }
    }

    /** An online match is ready: side - 1 is this device's side, and both pick their fighters. */
    public static void runCommand(int side) {
        playerIndex = side - 1;
        activePlayer = playerIndex;
        changeScreen(2);
    }

    public static void update() {
        pulseA = pulseFast;
        pulseB = pulseSlow;
        // a screen asked for while no menu panel is up (at the start, or from the fight)
        if (nextScreen >= 0) {
            if (pauseFrames > 0) {
                pauseFrames--;
            } else {
                enterScreen();
            }
            return;
        }
        if (screenState != 0) {
            Widget.drawRange(0, 60, false);
            return;
        }
        BattleState.frameCount++;
        if (MultiplayerSession.sessionState > 1) {
            int step = MultiplayerSession.update(Platform.inputBits[playerIndex]);
            if (step == 1) {
                return;
            }
            for (int side = 0; side < 2; side++) {
                Platform.inputBits[side] = MultiplayerSession.readPacketInt(side);
            }
        } else if ((current.mode & 0x1000) != 0) {
            int input = MultiplayerSession.replayRecorder.readVarInt();
            Platform.inputBits[0] = input & 0xff;
            Platform.inputBits[1] = input >> 8 & 0xff;
        }
        BattleHud.tick++;
        frameId++;
        for (int side = 0; side < 2; side++) {
            GameUnit f = fighters[side];
            fighter1 = f;
            fighter2 = fighters[side ^ 1];
            if (f.controlType != 0) {
                AiController.think(f, fighter2);
            }
            if (f.controlType == 3 && Platform.inputWritePos < Platform.inputBuffer.length) {
                // Record: the player's keys, for the dummy to replay
                Platform.inputBuffer[Platform.inputWritePos++] = Platform.inputBits[side ^ 1];
            } else if (f.controlType == 4 && Platform.inputWritePos > 0) {
                // Replay: the recorded keys, back and forward swapped as the dummy faces the other way
                int bits = Platform.inputBuffer[Platform.inputReadPos++ % Platform.inputWritePos];
                Platform.inputBits[side] = bits & ~0x30 | (bits & 0x10) << 1 | (bits & 0x20) >> 1;
            }
            readKeys(side);
        }
        // a paused training fight takes its keys but stands still, but for One Frame (keyHeld)
        if (paused) {
            if (!InputHandler.keyHeld) {
                return;
            }
            InputHandler.keyHeld = false;
        }
        for (int side = 0; side < 2; side++) {
            fighter1 = fighters[side];
            fighter2 = fighters[side ^ 1];
            menuFocus = side;
            InputHandler.updateCombat();
        }
        for (int side = 0; side < 2; side++) {
            GameUnit f = fighters[side];
            fighter1 = f;
            fighter2 = fighters[side ^ 1];
            for (int slot = 0; slot < 10; slot++) {
                EntityData part = f.effects[slot];
                if (part.label == null) {
                    continue;
                }
                part.drawFrame = 0;
                if (part.zeroTimer > 0) {
                    part.zeroTimer--;
                } else {
                    ScriptEngine.runScript(part);
                }
            }
            countDown(f);
        }
        runEntityScripts();
        resolveHits(fighters[0], fighters[1]);
        resolveHits(fighters[1], fighters[0]);
        if (fighters[0].roundPhase == 0 && fighters[1].roundPhase == 0 && !current.roundStarting
                && (current.startProjectile == null || current.startProjectile.label == null)) {
            fighters[0].roundPhase = fighters[1].roundPhase = 1;
            current.startProjectile = null;
        }
        float middle = (fighters[0].effects[0].posX + fighters[1].effects[0].posX) / 2;
        current.cameraX = Math.max(0, Math.min(192, middle - 160));
        current.stageLeft = current.cameraX + 16;
        current.stageRight = current.cameraX + 304;
        separateFighters(fighters[0].effects[0], fighters[1].effects[0], 0);
        separateFighters(fighters[1].effects[0], fighters[0].effects[0], 0);
        if (MultiplayerSession.sessionState > 1 || (current.mode & 0x1000) == 0) {
            MultiplayerSession.replayRecorder.writeVarInt(Platform.inputBits[0] | Platform.inputBits[1] << 8);
        }
        fighter1 = fighters[0];
        fighter2 = fighters[1];
        BattleHud.updateHud();
        updateRound();
    }

    /**
     * An attacking part (its hit power above 0) that touches the opponent's body lands once: both
     * stand still a moment, and the opponent takes the damage, the move's hit stun and a pain
     * state, or guards (guard or walking back), takes main.txt's fraction of it up to its cap and its block stun.
     */
    private static void resolveHits(GameUnit attacker, GameUnit victim) {
        EntityData body = victim.effects[0];
        for (EntityData part : attacker.effects) {
            if (part.label == null || part.transform.scale <= 0 || victim.roundPhase != 1 || !overlapsAny(part, body)) {
                continue;
            }
            float damage = part.transform.scale;
            part.transform.scale = 0;
            boolean guarded = victim.action == 9 || victim.action == 59 || victim.action == 69;
            syncHitState(attacker, part, guarded ? blockStop : hitStop, true);
            syncHitState(victim, body, guarded ? blockStop : hitStop, true);
            if (guarded) {
                victim.blockStun = blockFrames;
                applyDamage(victim, attacker, part, Math.min(maxBlockDamage, damage * blockDamageModifier), 1);
                if (victim.hp > 0) {
                    changeState(victim, 59, true);
                }
            } else {
                // the move's hit stun (HS, its hit power unless the script gives one)
                victim.hitStun = (int) part.transform.ratioB;
                // the hit the victim took (the academy's trial steps look at it)
                victim.attributes.copyFrom(part);
                AiController.checkHitStep(victim, attacker);
                applyDamage(victim, attacker, part, damage, 0);
                if (victim.hp > 0) {
                    changeState(victim, 54, true);
                }
                AiController.resetAfterHit(victim, attacker);
            }
        }
    }

    /**
     * A frame of a fighter's clocks: its key history grows older by a tick, hit stun, block stun
     * and hit-stop run down, and once a victim has recovered its combo is over and the health
     * bar's shown value and trail catch up.
     */
    static void countDown(GameUnit f) {
        f.tick++;
        if (f.hitStun > 0) {
            f.hitStun--;
        } else if ((f.comboHits > 0 || f.healthShown != f.hp) && f.ready) {
            f.comboHits = f.comboDamage = 0;
            f.healthShown = f.hp;
            f.applyCurrentFrame = true;
        }
        if (f.blockStun > 0) {
            f.blockStun--;
        }
        if (f.freezeTime > 0) {
            f.freezeTime--;
        }
    }

    /** Key presses and releases of one side since the last frame. */
    private static void readKeys(int side) {
        int bits = Platform.inputBits[side];
        int changed = bits ^ Platform.inputPrev[side];
        menuFocus = side;
        for (int key = 1; key <= 10; key++) {
            int bit = 1 << (key - 1);
            if ((changed & bit) != 0) {
                if ((bits & bit) != 0) {
                    InputHandler.handleKeyPress(key, bits);
                } else {
                    InputHandler.handleKeyRelease(key, bits);
                }
            }
        }
        Platform.inputPrev[side] = bits;
    }

    /** Once a round is decided (a win or draw pose) and its banner is gone: the next round, or the result screen. */
    private static void updateRound() {
        if (fighters[0].roundPhase < 2 && fighters[1].roundPhase < 2) {
            return;
        }
        // a draw is decided once side 0's pass has built its banner (side 1 may take the draw pose a frame before)
        boolean decided = fighters[0].action == 11 || fighters[1].action == 11
                || (fighters[0].action == 68 || fighters[1].action == 68) && current.endProjectile != null;
        // the result's banner: the knockout effect, or the winner's name (widget 60)
        Widget banner = Widget.widgets[60];
        if (!decided || current.endProjectile != null && current.endProjectile.label != null || banner != null && banner.label != null) {
            return;
        }
        if (current.winner >= 0) {
            GameLoader.playMusic(1);
            if (current.recordEnabled && (current.mode & 0x1100) == 0) {
                // the fight just played goes to the fight log
                saveReplay(MultiplayerSession.replayRecorder, false);
            }
            if (MultiplayerSession.sessionState > 0) {
                MultiplayerSession.reportResult(current.winner == playerIndex ? 1 : current.winner == 2 ? 0 : -1, fighters[playerIndex].score);
            }
            // replays and demos to the main menu, arcade to the winner, the journey to its rewards,
            // versus to its result menu
            changeScreen((current.mode & 0x1100) != 0 ? 1 : current.mode == 17 || current.mode == 1030 ? 4 : current.mode == 1041 ? 21 : 22);
        } else {
            resetFight(false);
        }
    }

    public static void draw() {
        if (screenState == 0) {
            drawScene();
        }
    }

    /** The stage, the fighters, their effects and the HUD (also behind the pause and result menus). */
    static void drawScene() {
        float cameraX = current.cameraX;
        for (int i = 0; i < spriteCount; i++) {
            Sprite layer = fighterSprites[i];
            GameLoader.platform.drawRotatedSprite(layer.frame, layer.posX - cameraX, layer.posY, layer.z, layer.width,
                    layer.height, GameLoader.texQuad(layer.u0, layer.v0, layer.u1, layer.v1), 0, layer.color, layer.index);
        }
        for (int side = 0; side < 2; side++) {
            GameUnit f = fighters[side];
            collect(f.elementRing);
            for (int slot = 0; slot < 10; slot++) {
                if (f.effects[slot].label != null) {
                    collect(f.effects[slot].animation);
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            if (entities[i] != null && entities[i].label != null) {
                collect(entities[i].animation);
            }
        }
        // higher order first, as Sprite.sortAndPickFirst orders them
        for (int i = 1; i < drawCount; i++) {
            Sprite s = drawList[i];
            int j = i - 1;
            while (j >= 0 && drawList[j].order < s.order) {
                drawList[j + 1] = drawList[j];
                j--;
            }
            drawList[j + 1] = s;
        }
        for (int i = 0; i < drawCount; i++) {
            Sprite s = drawList[i];
            GameLoader.platform.drawRotatedSprite(s.frame, s.posX - cameraX, s.posY, s.z, s.width, s.height,
                    GameLoader.texQuad(s.u0, s.v0, s.u1, s.v1), s.rotation, s.color, s.index);
        }
        // the afterimages the scripts add during the next update are drawn with the next scene
        drawCount = 0;
        Widget.drawRange(0, 60, true);
        BattleHud.drawHud();
    }

    private static void collect(ElementRing ring) {
        for (int i = 0; i < ring.next && drawCount < drawList.length; i++) {
            Slot slot = ring.elements[i];
            if (slot.layer >= 0 && slot.sprite.frame >= 0) {
                drawList[drawCount++] = slot.sprite;
            }
        }
    }

    /**
     * Puts a fighter into a state: its body runs the state's script from the start. Without
     * restart nothing happens when the fighter is already in that state.
     */
    static void changeState(GameUnit f, int state, boolean restart) {
        if (!restart && f.action == state) {
            return;
        }
        EntityData body = f.effects[0];
        f.action = state;
        f.frameCount = 0;
        // the move the body is in, by its state's name (the academy's trial steps compare it)
        body.nameText = actionNames[Math.max(0, Math.min(state, actionNames.length - 1))];
        f.cancelLevel = 0;
        // standing, walking, crouching, jumping and the guard poses take new input
        f.ready = state <= 4 || state == 7 || state == 9 || state == 69;
        if (f.ready) {
            // the CPU's last reaction to it (AiController) is over: it may choose again
            fighters[f.side ^ 1].pressed = false;
        }
        if (body.owner != null && body.owner.bounds != null && state >= 0 && state < body.owner.bounds.size) {
            body.label = body.owner.bounds.strings[state];
            body.levelB = 0;
            body.levelA = 0;
            body.valueB = state;
            body.flagBits = 0;
            java.util.Arrays.fill(body.floatArray, -1);
        }
    }

    /** Adds to a fighter's power, which stays between 0 and its maximum. */
    static void addMeter(GameUnit f, float amount) {
        f.power = Math.max(0, Math.min(f.maxPower, f.power + amount));
    }

    /** Hit-stop: the part (or every part of the fighter) stands still for some frames. */
    static void syncHitState(GameUnit f, EntityData part, float frames, boolean allParts) {
        if (allParts) {
            for (EntityData each : f.effects) {
                each.zeroTimer = Math.max(each.zeroTimer, frames);
            }
        } else {
            part.pendingZeroTimer = frames;
        }
        f.freezeTime = Math.max(f.freezeTime, frames);
    }

    /** Turns a part to face the opponent; a fighter's back and forward keys follow. */
    static void checkFacing(EntityData part, GameUnit self, GameUnit opponent) {
        if (opponent == null) {
            return;
        }
        float other = opponent.effects[0].posX;
        if (other != part.posX) {
            part.scaleCount = other > part.posX ? 1 : -1;
        }
        if (self != null) {
            self.backKey = part.scaleCount > 0 ? 5 : 6;
            self.forwardKey = 11 - self.backKey;
        }
    }

    /** Keeps two bodies from overlapping after a move, pushing the other one; both stay on the stage. */
    static void separateFighters(EntityData mover, EntityData other, float step) {
        float gap = 30.0F;
        float distance = other.posX - mover.posX;
        if (Math.abs(distance) < gap && Math.abs(other.posY - mover.posY) < 60.0F) {
            float push = (gap - Math.abs(distance)) * (distance >= 0 ? 1 : -1);
            other.posX += push;
            if (other.posX < current.stageLeft || other.posX > current.stageRight) {
                other.posX = Math.max(current.stageLeft, Math.min(current.stageRight, other.posX));
                mover.posX = other.posX - gap * (distance >= 0 ? 1 : -1);
            }
        }
        mover.posX = Math.max(current.stageLeft, Math.min(current.stageRight, mover.posX));
    }

    /** Puts a fighter's part at a place, facing a side, with no motion, script or boxes yet. */
    static void resetHitbox(GameUnit f, int slot, float x, float y, int facing) {
        EntityData part = f.effects[slot];
        part.posX = x;
        part.posY = y;
        part.posZ = part.velX = part.velY = part.velZ = 0;
        part.offsetX = part.offsetY = part.accelX = part.accelY = 0;
        part.angleX = part.angleY = 1;
        part.angleZ = 0;
        part.scaleCount = facing;
        part.globalScale = facing;
        part.slotIndex = slot;
        part.owner = f.effects[0].owner;
        part.alpha = 10000;
        part.zeroTimer = part.pendingZeroTimer = 0;
        part.flagBits = 0;
        java.util.Arrays.fill(part.floatArray, -1);
        part.drawFrame = 0;
        part.bodyCount = part.limbCount = 0;
        part.animation.next = 0;
        for (int i = 0; i < 16; i++) {
            part.matrix[i] = 0;
        }
        part.colorValues[0] = part.colorValues[1] = part.colorValues[2] = part.colorValues[3] = 1;
    }

    /**
     * A hit: the victim loses health, scaled down as the combo grows, and both sides gain power.
     * A victim out of health ends the round.
     */
    static void applyDamage(GameUnit victim, GameUnit attacker, EntityData hitter, float damage, int type) {
        if (damage > 0) {
            float scale = Math.max(0.2F, 1.0F - 0.1F * victim.comboHits);
            int loss = Math.max(1, Math.round(damage * scale));
            victim.hp = Math.max(0, victim.hp - loss);
            // a guarded hit (type 1) is no part of a combo
            if (type == 0 && ++victim.comboHits > 1) {
                // the attacker's combo counter on the HUD, fading after the last hit
                attacker.popupText = victim.comboHits + " HITS";
                attacker.soundName = "";
                attacker.drawScale = 1;
            }
            victim.damageTaken += loss;
            victim.comboDamage += loss;
            // the training's damage readout (Show Helpers): this hit, its combo, the best combo
            current.damageText = String.valueOf(loss);
            current.comboDamageText = String.valueOf(victim.comboDamage);
            if (victim.comboDamage > Integer.parseInt(current.maxDamageText)) {
                current.maxDamageText = current.comboDamageText;
            }
            attacker.hitCount++;
            addMeter(attacker, loss * 0.5F);
            addMeter(victim, loss * 0.25F);
            if (victim.hp <= 0 && victim.roundPhase == 1) {
                victim.roundPhase = attacker.roundPhase = 2;
                changeState(victim, 8, true);
            }
        } else {
            victim.hp = Math.min((int) InputHandler.maxFallSpeed, victim.hp - Math.round(damage));
        }
    }

    /** The victim is knocked down: its combo ends and it gets up later. */
    static void applyKnockdown(GameUnit victim, GameUnit attacker) {
        victim.knockdown = true;
        victim.juggleCount = 0;
        victim.comboHits = 0;
        attacker.hitCount = 0;
    }

    /** Whether one of a's attack boxes overlaps one of b's hurt boxes. */
    static boolean overlapsAny(EntityData a, EntityData b) {
        for (int i = 0; i < a.limbCount; i++) {
            BodyPart attack = a.bodies[i];
            for (int j = 0; j < b.bodyCount; j++) {
                BodyPart hurt = b.limbs[j];
                float ax = a.posX + attack.first * a.scaleCount;
                float bx = b.posX + hurt.first * b.scaleCount;
                float ay = a.posY - attack.second;
                float by = b.posY - hurt.second;
                if (Math.abs(ax - bx) * 2 < attack.third + hurt.third && Math.abs(ay - by) * 2 < attack.fourth + hurt.fourth) {
                    return true;
                }
            }
        }
        return false;
    }

    static void setStatusFlag(GameUnit f, int mask, boolean on) {
        if (on) {
            f.eventFlags |= mask;
        } else {
            f.eventFlags &= ~mask;
        }
    }

    /** The power aura of a level (0 to 2) around the fighter. */
    static void showAura(GameUnit f, int level) {
        EntityData body = f.effects[0];
        EntityData aura = spawnProjectile(body.posX, 192.0F - body.posY - 50.0F, 13 + level, body.scaleCount);
        if (aura != null) {
            aura.mode = f.side;
        }
    }

    /** The boxes of a part: its base boxes hurt, its alternate boxes hit. */
    static void buildHitboxes(EntityData e, int partIndex) {
        Viewport part = e.owner.parts[partIndex];
        e.bodyCount = copyBoxes(e.owner, part.shortB, part.boundLeft, e.limbs);
        e.limbCount = copyBoxes(e.owner, part.shortA, part.boundTop, e.bodies);
    }

    private static int copyBoxes(ElementPool bank, short[] boxes, int count, BodyPart[] out) {
        int n = 0;
        for (int i = 0; i < count && out != null && n < out.length; i++) {
            Rect16 box = bank.frames[boxes[i]];
            BodyPart p = out[n++];
            p.first = box.left;
            p.second = box.top;
            p.third = box.right;
            p.fourth = box.bottom;
        }
        return n;
    }

    /** Makes a slot's sprite from a part: its texture, source rectangle, place and size. */
    static void buildSprite(Viewport part, Slot slot, int texture, boolean screen) {
        Sprite s = slot.sprite;
        float scale = slot.scale == 0 ? 1 : Math.abs(slot.scale);
        float facing = slot.scale < 0 ? -1 : 1;
        s.frame = texture;
        s.u0 = part.offsetA;
        s.v0 = part.offsetC;
        s.u1 = part.offsetE;
        s.v1 = part.offsetF;
        s.width = part.offsetE * slot.sx * scale * facing;
        s.height = part.offsetF * slot.sy * scale;
        s.posX = slot.x + (slot.vx + part.scaleX) * scale * facing;
        float y = slot.y + slot.vy;
        s.posY = screen ? y : 192.0F - y - (part.scaleY + part.offsetF / 2) * scale;
        s.z = 0;
        s.rotation = slot.rot;
    }

    /** The same for the part the slot's sprite shows; the sprite is returned. */
    static Sprite buildSpriteFromCursor(Slot slot) {
        Viewport part = slot.owner.parts[Math.max(0, Math.min(slot.layer, slot.owner.parts.length - 1))];
        buildSprite(part, slot, slot.owner.indices[part.anchor], false);
        return slot.sprite;
    }

    /** The afterimages of a fighter, older ones fainter. */
    static void drawHitSparks(GameUnit f) {
        for (int i = 0; i < f.trailCount; i++) {
            Sprite s = f.pending[(f.trailIndex + i) % Math.max(1, f.trailLength)];
            s.color[0] = f.tint[0];
            s.color[1] = f.tint[1];
            s.color[2] = f.tint[2];
            s.color[3] = f.tint[3] * (i + 1) / (f.trailCount + 1);
            if (drawCount < drawList.length) {
                drawList[drawCount++] = s;
            }
        }
    }

    /** Shows a fighter in a pose style (the select screens): its stand script restarts. */
    static void setAnimation(GameUnit f, int style) {
        f.styleBits = style;
        changeState(f, 0, true);
    }

    /** Sets a fighter's power to none or a level's cost (1, 2) or the full bar (3). */
    static void setPowerLevel(GameUnit f, int level) {
        f.power = level <= 0 ? 0 : level == 1 ? f.impulseX : level == 2 ? f.impulseY : f.maxPower;
    }

    /** Leaves a trial for the trial menu. */
    static void exitTrial() {
        // the course is done (its menu item shows it, and it is saved)
        current.academyData |= 1 << questIndex;
        current.mode = 0;
        changeScreen(19);
    }

    /** Journey experience for the current fighter. */
    static void addTime(float experience) {
        current.report.posX += experience;
        current.report.posY += experience;
    }

    /** Bonus points for a fighter's score. */
    static void addBonus(GameUnit f, float points) {
        f.score += (int) points;
    }

    /** A journey reward picked after a fight: one point on the stat it names. */
    static void grantReward(int reward) {
        current.report.params[(reward - 1) & 3]++;
        GameLoader.saveProgress();
    }

    /** A fighter's body, as its script last drew it, at a place on the screen (the select screens). */
    static void drawFighter(GameUnit f, int x, int y) {
        ElementRing ring = f.effects[0].animation;
        for (int i = 0; i < ring.next; i++) {
            Sprite s = ring.elements[i].sprite;
            GameLoader.platform.drawRotatedSprite(s.frame, x + s.posX - f.effects[0].posX, y + s.posY - 182, 0, s.width, s.height,
                    GameLoader.texQuad(s.u0, s.v0, s.u1, s.v1), s.rotation, s.color, s.index);
        }
    }

    /** A short notice over the fight: the HUD fades it in and out. */
    static void showTextAt(String text, int line) {
        BattleHud.message = text;
        BattleHud.noticeTimer = 3000;
    }
}
