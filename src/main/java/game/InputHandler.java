/*
 * Turns key presses and releases into a key history per fighter, and on each updateCombat call
 * drives fighter1's fight state from that history and its held-key flags. handleKeyPress and
 * handleKeyRelease set the flags and append characters through pushKey to a 32-slot ring: timers
 * holds the key, counters the tick and writeIndex the next slot to write. updateCombat first lets
 * checkRoundEnd settle a finished round. It then reads the ring through recentKeys, recentPair,
 * recentTriple, hasRecentInput, tryCancelInput and tryMoveCommand (which uses matchInputSequence)
 * to pick moves, recoveries, escapes and normal attacks. The scanners share the static cursor,
 * keyBuffer, frameBuffer and buttonVariant, so each scan overwrites what the last one left.
 * runCommand feeds typed keys into the open text prompt, and handleMenuKey handles escape and
 * space for menus and paused practice.
 */
package game;

import app.io.StringTable;
import app.io.Symbol;
import app.net.MultiplayerSession;
import app.net.ServerConfig;

/**
 * Maps key input into the fighting engine.
 * Queues key events per fighter, matches them against move input sequences with directional commands,
 * and handles the menu and debug keys during the match (save/load state, pause, editing).
 */
public class InputHandler extends BattleState {
    /** Frame stepping while paused, demo play, and the offline chat target. */
    static boolean keyHeld, demoMode, musicOn = true;
    /**
     * Sprint parameters written when A and C start state 9: matrix[2] gets 3, or 2 in altStance,
     * matrix[3] gets 2 * sprintSpeed minus that (3 or 4), and matrix[4] gets sprintSpeed.
     */
    static int sprintSpeed = 3, sprintSpeedAlt = 2;
    /** The health cap of a fighter. */
    static float maxFallSpeed = 100.0F;
    /**
     * Recipient handed to MultiplayerSession.sendChat when runCommand confirms a chat prompt
     * (inputFlags 1).
     */
    static String chatTarget = "";
    /**
     * Single-entry array; the P debug key clears the label of its only entry.
     */
    static EntityData[] projectiles = {new EntityData(0, 0, 0)};


    // keyChars[i] is the character queued for action i = 1..8; index 0 (space) is the "nothing" slot.
    // 1..4 are the buttons A,B,C,D and 5..8 are back, forward, up and down on the number pad.
    public static final char[] keyChars = {
				          ' ', // nothing
				          'A', 'B', 'C', 'D', // attack buttons
				          '4', '6', '8', '2' // back, forward, up, down
				      };
    // Key names resolved by resolveKeyName, in the same order as keyChars.
    public static final String[] keyNames = {
				          "", "A", "B", "C", "D", "BACK", "FORW", "UP", "DOWN"
				      };
    /* One-hot mask per action: bit (action - 1). Slots 5 and 6 are refreshed from the
          fighter's current back and forward keys before use. */
    private static int[] bitMasks = new int[]{ 0, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };

    static boolean[] pressed = new boolean[32];
    // index into the fighter's 32-slot key history, left behind by the scanners
    static int cursor = 0;

    // button variant of the last matched sequence: 1 for A, 2 for B, -1 otherwise
    static float buttonVariant = -1.0F;

    /**
     * Shared result of recentKeys, which writes at most eight keys plus a '\0' terminator, so each
     * call overwrites the last result and callers must read it before scanning again.
     */
    static char[] keyBuffer = new char[32]; // keys collected by recentKeys

    // history slots consumed by the last matched sequence
    private static int[] frameBuffer = new int[32];
    // first password entry, kept until it is confirmed
    private static String pendingPassword = "";

    /**
     * Linear search of keyChars slots 1..8. A char found nowhere, including space and '\0', leaves
     * i at 9, which is folded to 0. Example: '6' gives 6, 'A' gives 1, '=' gives 0.
     */
    static final int indexOfKey(char c) {
        int i;
        for (i = 1; i <= 8 && keyChars[i] != c; i++) {
        }
        if (i > 8) {
            i = 0;
        }
        return i;
    }

    /** Maps a key char to its button or direction key; zero if it is not a known key. */
    static final int resolveKeyValue(GameUnit f, char c) {
        int i;
        for (i = 1; i <= 8; i++) {
            if (keyChars[i] == c) {
                // Slots 5 and 6 are relative directions, so they are swapped for the fighter's raw
                // key code, which updateCombat sets to 5 or 6 by facing. Example: '4' (back) with
                // backKey 6 returns 6, while buttons and up/down return their own slot.
                if (i == 5) {
                    i = f.backKey;
                } else if (i == 6) {
                    i = f.forwardKey;
                }
                return i;
            }
        }
        // A char with no slot, such as '=' or '\0', resolves to 0.
        return 0;
    }

    /** Resolves a key name to the action number. */
    static final int resolveKeyName(GameUnit f, String s) {
        // The whole keyNames table is searched, so the empty name at index 0 and any result
        // outside 1..8 both end up as 0 through the default case.
        int i = InputHandler.indexOf(s, InputHandler.keyNames, InputHandler.keyNames.length);
        switch (i) {
            case 2:
            case 3:
            case 4:
                return i;
            // BACK and FORW resolve through the current facing, so the result is a raw key code 5
            // or 6, not the slot index. Example: "BACK" with backKey 6 returns 6.
            case 5:
                return f.backKey;
            case 6:
                return f.forwardKey;
            // A (1), UP (7) and DOWN (8) also return their own index here; only values outside
            // 1..8 are reset.
            default:
                if (i <= 0 || i > 8) {
                    i = 0;
                }
                return i;
        }
    }

    /**
     * Returns the opponent's lowest-indexed active part that is within reach of the fighter,
     * or null when there is none or the fighter's state flags forbid it.
     *
     * @param f         the fighter looking for a target
     * @param target    the opponent
     * @param checkMask also require the fighter to hold toward the opponent, or to be in a
     *                  grounded crouch state while holding down
     */
    static final EntityData findTargetMove(GameUnit f, GameUnit target, boolean checkMask) {
        EntityData e = null;
        // Either eventFlags bit 0x001 or 0x200 on the searching fighter blocks every target, so
        // the result is null.
        if ((f.eventFlags & 0x201) == 0) {
            int side;
            // side is the flag index of the direction key pointing at the opponent: 5 when the
            // opponent's main-part x (posX) is greater, otherwise 6. 11 - side is the opposite key,
            // so holding both directions never qualifies.
            if (target.effects[0].posX > f.effects[0].posX) {
                side = 5;
            } else {
                side = 6;
            }

            // Scanning from part 9 down to part 0 and overwriting e on each hit leaves the lowest
            // qualifying index as the result. Parts 5..9 skip the 130-unit distance test. Example:
            // with the fighter's main part at x 200, opponent part 2 at x 250 is 50 away and
            // passes, part 3 at x 400 is 200 away and fails, and part 7 at x 400 still passes on
            // distance.
            for (int i = 9; i >= 0; i--) {
                EntityData cand = target.effects[i];
                // The checkMask clause does not depend on i, so it admits every part or none.
                // Within it, holding the toward key without the opposite one is enough, as is the
                // altStance case: grounded at posY 10, in state 2 or 59, with key 8 held.
                if (cand.label != null && cand.transform.scale > 0.0F
                        && (Math.abs(cand.posX - f.effects[0].posX) < 130.0F || i > 4)
                        && (!checkMask
                        || f.flags[side] && !f.flags[11 - side]
                        || f.altStance && f.effects[0].posY == 10.0F && (f.action == 2 || f.action == 59) && f.flags[8])) {
                    e = cand;
                }
            }
        }

        return e;
    }

    /**
     * Runs one tick of fighter1's control: it sets back and forward keys from facing, lands stray
     * airborne states, settles round end and round start, counts the clock, then reacts to input.
     * The reactions form else-if chains, so branch order decides which input wins when several
     * match.
     */
    public static final void updateCombat() {
        EntityData e = InputHandler.fighter1.effects[0];
        // scaleCount above 0 makes key 5 the back key, otherwise key 6; eventFlags bit 0x100 swaps
        // them. forwardKey is then 11 minus backKey, so the pair is always 5 and 6 in some order.
        // Example: scaleCount 1 with 0x100 set gives back 6 and forward 5.
        InputHandler.fighter1.backKey = e.scaleCount > 0 ? 5 : 6;
        // In demo mode with a controlType other than 1, the wakeup, recovery, snap-out and
        // throw-escape branches below fire without their button input.
        boolean allowSingleTap = InputHandler.demoMode && InputHandler.fighter1.controlType != 1;

        if ((InputHandler.fighter1.eventFlags & 0x100) != 0) {
            InputHandler.fighter1.backKey = 11 - InputHandler.fighter1.backKey;
        }

        InputHandler.fighter1.forwardKey = 11 - InputHandler.fighter1.backKey;
        // posY 10 is the ground height tested throughout this class. In these states, a main part
        // that sinks below it while velY is negative is put back on the ground and returned to
        // state 0.
        if ((InputHandler.fighter1.action == 3 || InputHandler.fighter1.action == 4 || InputHandler.fighter1.action == 9 || InputHandler.fighter1.action >= 24
                && InputHandler.fighter1.action <= 26) && e.posY < 10.0F && e.velY < 0.0F) {
            e.posY = 10.0F;
            FightEngine.changeState(InputHandler.fighter1, 0, true);
        }

        // Keys no older than keyDelayPress ticks, newest first. Only the newest is used: rowI0 is
        // its slot 1..8, or 0.
        char[] recent = recentKeys(InputHandler.fighter1, InputHandler.keyDelayPress);
        // An empty history gives recent[0] == '\0', so rowI0 starts at 0.
        int rowI0 = indexOfKey(recent[0]);

        // With musicOn and controlType 0, the lowest-numbered held key code 1..8 replaces the
        // buffered key, so a held button keeps attacking. A held direction code 5..8 can also land
        // here, and then the non-button path below is taken.
        if (musicOn && InputHandler.fighter1.controlType == 0) {
            for (int key = 1; key <= 8; key++) {
                if (InputHandler.fighter1.flags[key]) {
                    rowI0 = key;
                    break; // a held key takes precedence over the buffered one
                }
            }
        }

        // A true result means the round result is still being shown, so the rest of the tick is
        // skipped.
        if (checkRoundEnd()) {
            return;
        } else {
            // Start-of-round setup runs once per round. It needs roundStarting set, fighter1 in
            // phase 0 and both fighters in state 0, and it clears roundStarting at the end.
            if (InputHandler.fighter1.roundPhase == 0 && current.roundStarting && InputHandler.fighter1.action == 0 && InputHandler.fighter2.action == 0) {
                // Round 0 spawns effect 20 with matrix[1] 0. Rounds above 2 * maxRounds - 1 spawn
                // effect 25, and the rest spawn effect 24 with matrix[1] set to the round number.
                // Example: maxRounds 2 gives effect 24 for rounds 1..3 and effect 25 from round 4.
                if (current.roundNumber == 0) {
                    GameLoader.platform.checkOption(false, 0);
                    current.startProjectile = InputHandler.spawnProjectile(256.0F, 125.0F, 20, 1);
                    current.startProjectile.matrix[1] = 0.0F;
                } else if (current.roundNumber > current.maxRounds * 2 - 1) {
                    current.startProjectile = InputHandler.spawnProjectile(256.0F, 125.0F, 25, 1);
                } else {
                    current.startProjectile = InputHandler.spawnProjectile(256.0F, 125.0F, 24, 1);
                    current.startProjectile.matrix[1] = current.roundNumber;
                }

                // Outside modes 32 and 512 the intro effect stays and the screen shake starts at
                // -160. In those two modes the intro is dropped at once and both fighters enter
                // phase 1 on this tick.
                if (current.mode != 32 && current.mode != 512) {
                    BattleHud.shakeOffset = -160;
                } else {
                    if (Widget.widgets[0] != null) {
                        Widget.widgets[0].state = -1;
                    }

                    current.startProjectile.label = null;
                    InputHandler.fighter1.roundPhase = 1;
                    InputHandler.fighter2.roundPhase = 1;
                    current.startProjectile = null;
                    BattleHud.shakeOffset = 0;
                }

                current.roundStarting = false;
                current.roundActive = false;
                // The HUD is shown unless mode bit 4096 is set.
                current.showHud = (current.mode & 4096) == 0;
            }

            // Input is read only outside hit and block stun, in round phase 1, and while the main
            // part's zeroTimer is not positive. Every other case returns at the end of this if.
            if (InputHandler.fighter1.hitStun <= 0
                    && InputHandler.fighter1.blockStun <= 0
                    && InputHandler.fighter1.roundPhase == 1
                    && !(e.zeroTimer > 0.0F)) {
                // The clock drops by 0.016666668 (1/60) per tick, only while fighter1 is side 0
                // and neither fighter is frozen. Example: timeLeft 0.01 becomes about -0.0067, is
                // clamped to 0, puts both fighters in phase 2, calls timeOver and ends the tick.
                if (current.timerEnabled && InputHandler.fighter1.side == 0 && InputHandler.fighter1.freezeTime <= 0 && InputHandler.fighter2.freezeTime <= 0) {
                    current.timeLeft -= 0.016666668F;
                    if (current.timeLeft < 0.0F) {
                        current.timeLeft = 0.0F;
                        InputHandler.fighter1.roundPhase = 2;
                        InputHandler.fighter2.roundPhase = 2;
                        FightEngine.timeOver();
                        return;
                    }
                }

                // From state 19, a back or forward double tap within tauntDashCancelFrames frames
                // switches to state 12. tryCancelInput also stores the tap direction in matrix[5].
                if (InputHandler.fighter1.action == 19 && InputHandler.fighter1.frameCount < InputHandler.tauntDashCancelFrames && tryCancelInput(InputHandler.fighter1, (int) InputHandler.keyDelay)) {
                    FightEngine.changeState(InputHandler.fighter1, 12, true);
                } else {
                    // Commands are tried when the fighter is free (ready) or inside a cancel
                    // window (cancelLevel above 0). A started move ends the tick.
                    if (InputHandler.fighter1.ready || InputHandler.fighter1.cancelLevel > 0) {
                        if (tryMoveCommand(InputHandler.fighter1, e)) {
                            return;
                        }

                        // A free fighter's double tap becomes state 12, as above. A fighter in a
                        // level 3 cancel window in states 33..41 stops here, so autoMeter, regen
                        // and the chain below do not run.
                        if (InputHandler.fighter1.ready) {
                            if (tryCancelInput(InputHandler.fighter1, (int) InputHandler.keyDelay)) {
                                FightEngine.changeState(InputHandler.fighter1, 12, true);
                                return;
                            }
                        } else if (InputHandler.fighter1.cancelLevel == 3 && InputHandler.fighter1.action >= 33 && InputHandler.fighter1.action <= 41) {
                            return;
                        }

                        // autoMeter 1 gives the opponent impulseX, 2 gives impulseY and 3 gives
                        // maxPower. It applies only while the opponent is not exhausted and either
                        // has none of eventFlags bits 0x1dc05 or has taken more than one hit.
                        if (InputHandler.fighter1.ready
                                && !InputHandler.fighter2.exhausted
                                && current.autoMeter > 0
                                && current.autoMeter < 4
                                && ((InputHandler.fighter2.eventFlags & 0x1dc05) == 0 || InputHandler.fighter2.hitCount > 1)) {
                            // fills the opponent's meter to the level chosen for the match
                            InputHandler.fighter2.power = current.autoMeter == 1
                                    ? InputHandler.fighter2.impulseX
                                    : current.autoMeter == 2
                                    ? InputHandler.fighter2.impulseY
                                    : InputHandler.fighter2.maxPower;
                        }
                    }

                    // regenMode 2 adds 1 hp per tick, capped at maxFallSpeed, but only once the
                    // shown health has caught up with hp. Setting the trail and shown values to hp
                    // keeps that test true on later ticks. Example: hp 99.5 becomes 100 and stays
                    // there.
                    if (InputHandler.fighter1.ready && current.regenMode == 2 && InputHandler.fighter1.healthShown == InputHandler.fighter1.hp) {
                        InputHandler.fighter1.hp = Math.min(maxFallSpeed, InputHandler.fighter1.hp + 1.0F);
                        InputHandler.fighter1.healthTrail = InputHandler.fighter1.hp;
                        InputHandler.fighter1.healthShown = InputHandler.fighter1.hp;
                    }

                    // With a 2-tick window, recentPair packs the two newest keys only when both
                    // are at most 2 ticks old, so its values mean two buttons pressed together.
                    // 17217 is 67 << 8 | 65 and 16707 is 65 << 8 | 67, which is C and A in either
                    // order; 16961 and 16706 are A and B in either order.
                    int rowPair = recentPair(InputHandler.fighter1, 2.0F);
                    // State 9 with matrix[0] equal to 1 is a sprint already running.
                    if (InputHandler.fighter1.action == 9 && e.matrix[0] == 1.0F) {
                        // matrix[1] records the height: 2 airborne (posY above 10), 1 crouching
                        // with down held, 0 standing.
                        e.matrix[1] = e.posY > 10.0F ? 2 : InputHandler.fighter1.flags[InputHandler.fighter1.downKey] ? 1 : 0;
                        // Holding A and C with at least recoveryEnergy meter keeps state 9 going,
                        // draining 0.15 meter per tick except under the stated health and sprite
                        // condition.
                        if (InputHandler.fighter1.flags[1] && InputHandler.fighter1.flags[3] && !(InputHandler.fighter1.power < recoveryEnergy)) {
                            // The drain is skipped when hp is at or below dangerLife, or when
                            // report.slots[5] is 112.
                            if (InputHandler.fighter1.hp > dangerLife
                                    && (InputHandler.fighter1.report == null || InputHandler.fighter1.report.slots[5] != 112)) {
                                FightEngine.addMeter(InputHandler.fighter1, -0.15F);
                            }
                        } else {
                            // Releasing A or C, or meter below recoveryEnergy, ends the sprint. If
                            // matrix[5] is 0 the fighter drops to state 4 airborne, 2 crouching
                            // with down held, or 0 standing. matrix[0] is cleared either way, so
                            // this branch is not taken again.
                            if (e.matrix[5] == 0.0F) {
                                FightEngine.changeState(
                                        InputHandler.fighter1,
                                        e.posY > 10.0F ? 4 : InputHandler.fighter1.flags[InputHandler.fighter1.downKey] ? 2 : 0,
                                        true
                                );
                            }
                            e.matrix[0] = 0.0F;
                        }
                    } else if (InputHandler.fighter1.ready && InputHandler.fighter1.flags[1] && InputHandler.fighter1.flags[3]) {
                        // A and C held by a free fighter start state 9. matrix[15] records the
                        // start tick, matrix[0] and matrix[5] are reset, and matrix[2..4] get the
                        // sprint parameters described at sprintSpeed.
                        int sprintParam = !InputHandler.fighter1.altStance ? InputHandler.sprintSpeed : InputHandler.sprintSpeedAlt;
                        e.matrix[1] = e.posY > 10.0F ? 2 : InputHandler.fighter1.flags[InputHandler.fighter1.downKey] ? 1 : 0;
                        e.matrix[15] = InputHandler.fighter1.tick;
                        e.matrix[0] = 0.0F;
                        e.matrix[5] = 0.0F;
                        e.matrix[2] = sprintParam;
                        e.matrix[3] = InputHandler.sprintSpeed * 2 - sprintParam;
                        e.matrix[4] = InputHandler.sprintSpeed;
                        FightEngine.changeState(InputHandler.fighter1, 9, true);
                    } else if (InputHandler.fighter1.action == 9 && e.matrix[5] == 1.0F && (rowPair == 17217 || rowPair == 16707)) {
                        // During state 9 with matrix[5] equal to 1, pressing A and C together
                        // refreshes matrix[15] to the current tick.
                        e.matrix[15] = InputHandler.fighter1.tick;
                    } else if (!InputHandler.fighter1.ready && InputHandler.fighter1.cancelLevel < 3) {
                        // A fighter that is not free and is below cancel level 3 gets defensive
                        // options, tried in this order with the first match winning: wakeup, power
                        // recovery, snap out, recovery, throw escape, power or fury escape, then
                        // the two transitions to states 19 and 7.
                        boolean recoverRequested = rowPair == 16961 || rowPair == 16706;
                        boolean escapeRequested = rowPair == 17217 || rowPair == 16707;
                        // Wakeup needs wakeupTime above 0 and one of these: C or D held, the demo
                        // tap, or mode 32 with this fighter on the active side and tutorialStep
                        // above 0.
                        if (InputHandler.fighter1.wakeupTime > 0.0F
                                && (InputHandler.fighter1.flags[3] || InputHandler.fighter1.flags[4] || allowSingleTap || current.mode == 32 && InputHandler.fighter1.side == FightMenu.activeSide && current.tutorialStep > 0)) {
                            InputHandler.fighter1.wakeupTime = 0.0F;
                            BattleHud.startFade(InputHandler.fighter1, cyan, InputHandler.plFadeSpeed, 1.0F, 0.0F);
                            FightEngine.changeState(InputHandler.fighter1, 66, true);
                            InputHandler.fighter1.applyAction(GameLoader.randomSeeded(0, 1) + 1080, 3);
                            current.frameCount = 0;
                            InputHandler.fighter1.flags[4] = false;
                            // recentPair left cursor on the newest history slot. Clearing its key
                            // stops the same press from firing another branch on the next tick.
                            InputHandler.fighter1.timers[InputHandler.cursor] = 0;
                            // When an AI chain is pending and its suffix contains "H1", wakeup
                            // also resets the opponent's AI and this fighter's script position and
                            // trigger mode, and ends the chain.
                            if (AiController.chained && AiController.pendingSuffix.contains("H1")) {
                                AiController.initFighter(InputHandler.fighter2);
                                AiController.resetInput(InputHandler.fighter1.side);
                                InputHandler.fighter1.ai.scriptPos = 0;
                                InputHandler.fighter1.ai.triggerMode = 0;
                                AiController.chained = false;
                            }
                        } else if ((recoverRequested || allowSingleTap)
                                && InputHandler.fighter1.pwRecovery > 0.0F
                                && InputHandler.fighter1.power >= recoveryEnergy
                                && !InputHandler.fighter1.exhausted) {
                            // Power recovery needs an A+B press or the demo tap, a pending
                            // pwRecovery, at least recoveryEnergy meter, and a fighter that is not
                            // exhausted.
                            AiController.checkStep(InputHandler.fighter1, InputHandler.fighter1.powerMode > 0 ? 80 : 112);
                            BattleHud.startFade(InputHandler.fighter1, red, InputHandler.plFadeSpeed, 1.0F, 0.0F);
                            BattleHud.spawnEffect(symbol("Power Recovery"), InputHandler.fighter1.side == 1, 2);
                            GameLoader.playSound(1202);
                            // Effect 13 spawns at screen y 192 - posY - 50, so a grounded part
                            // (posY 10) gives 132. The other escapes place their effects with the
                            // same formula.
                            InputHandler.spawnProjectile(e.posX, 192.0F - e.posY - 50.0F, 13, 0);
                            // The guard meter drops by pwRecoveryPowerLoss but never below minGuard.
                            InputHandler.fighter1.guardMeter = Math.max(InputHandler.minPower, InputHandler.fighter1.guardMeter - InputHandler.pwRecoveryPowerLoss);
                            AiController.checkStep(InputHandler.fighter1, InputHandler.fighter1.powerMode > 0 ? 80 : 112);
                            // Airborne fighters land in state 57. Grounded ones return to state 0
                            // with matrix[5] cleared. The snap-out and recovery branches repeat
                            // this split.
                            if (e.posY > 10.0F) {
                                FightEngine.changeState(InputHandler.fighter1, 57, true);
                            } else {
                                e.matrix[5] = 0.0F;
                                FightEngine.changeState(InputHandler.fighter1, 0, true);
                            }

                            // Adds 10 to cancelPenalty unless the opponent's difficulty is above
                            // 1.
                            InputHandler.fighter1.cancelPenalty += InputHandler.fighter2.difficulty > 1 ? 0 : 10;
                            InputHandler.fighter1.recovered = true;
                            InputHandler.fighter1.invulnTimer = -2;
                            InputHandler.fighter1.pwRecovery = 0.0F;
                            // The entry test required meter >= recoveryEnergy, so this never goes
                            // negative.
                            InputHandler.fighter1.power = InputHandler.fighter1.power - InputHandler.recoveryEnergy;
                            // Clearing the A, B and D flags and the two newest history keys spends
                            // the pair, so it cannot fire again while still held. The slot before
                            // cursor wraps from 0 to 31 through & 0x1f.
                            InputHandler.fighter1.flags[1] = false;
                            InputHandler.fighter1.flags[2] = false;
                            InputHandler.fighter1.flags[4] = false;
                            InputHandler.fighter1.timers[InputHandler.cursor] = 0;
                            InputHandler.fighter1.timers[InputHandler.cursor - 1 & 0x1f] = 0;
                        } else if ((recoverRequested || escapeRequested || allowSingleTap)
                                && InputHandler.fighter1.snapOutAlt > 0.0F
                                && InputHandler.fighter1.snapOut <= 0.0F) {
                            // Snap out accepts A+B, A+C or the demo tap when snapOutAlt is
                            // positive and snapOut is not. It sets guardRecovery to 20 in the air
                            // and 2 on the ground, then zeroes both snap-out values so it cannot
                            // repeat.
                            BattleHud.startFade(InputHandler.fighter1, blue, InputHandler.plFadeSpeed, 1.0F, 0.0F);
                            BattleHud.spawnEffect(symbol("Snap Out!"), InputHandler.fighter1.side == 1, 1);
                            GameLoader.playSound(1201);
                            InputHandler.fighter1.applyAction(GameLoader.randomSeeded(0, 1) + 1080, 4);
                            InputHandler.spawnProjectile(e.posX, 192.0F - e.posY - 50.0F, 13, 0);
                            if (e.posY > 10.0F) {
                                FightEngine.changeState(InputHandler.fighter1, 57, true);
                                InputHandler.fighter1.guardRecovery = 20.0F;
                            } else {
                                e.matrix[5] = 0.0F;
                                FightEngine.changeState(InputHandler.fighter1, 0, true);
                                InputHandler.fighter1.guardRecovery = 2.0F;
                            }

                            InputHandler.fighter1.snapOut = 0.0F;
                            InputHandler.fighter1.snapOutAlt = 0.0F;
                            InputHandler.fighter1.flags[1] = false;
                            InputHandler.fighter1.flags[2] = false;
                            InputHandler.fighter1.flags[4] = false;
                            InputHandler.fighter1.timers[InputHandler.cursor] = 0;
                            InputHandler.fighter1.timers[InputHandler.cursor - 1 & 0x1f] = 0;
                        } else if (recoverRequested
                                && InputHandler.fighter1.action != 15
                                && InputHandler.fighter1.action != 9
                                && e.transform.scale == 0.0F
                                && e.posY == 10.0F
                                && !InputHandler.fighter1.exhausted
                                && InputHandler.fighter1.frameCount > 8
                                && InputHandler.fighter1.power >= recoveryEnergy
                                && InputHandler.fighter1.guardTimer > 0
                                && InputHandler.fighter1.freezeTime == 0
                                && InputHandler.fighter2.action != 52) {
                            // Recovery needs all of these: an A+B press; a grounded main part with
                            // scale 0; more than 8 frames in a state other than 15 or 9; at least
                            // recoveryEnergy meter; guardTimer above 0; no freeze; an opponent not
                            // in state 52. It costs recoveryEnergy through addMeter.
                            FightEngine.addMeter(InputHandler.fighter1, InputHandler.fighter1.powerMode > 0 ? -recoveryEnergy : -recoveryEnergy);
                            BattleHud.startFade(InputHandler.fighter1, InputHandler.fighter1.powerMode > 0 ? yellow : paleYellow, InputHandler.plFadeSpeed, 1.0F, 0.0F);
                            BattleHud.spawnEffect(symbol("Recovery"), InputHandler.fighter1.side == 1, 1);
                            copy4(InputHandler.spawnProjectile(e.posX, 192.0F - e.posY - 50.0F, 13, 0).colorValues,
                                    InputHandler.fighter1.powerMode > 0 ? yellow : paleYellow);
                            GameLoader.playSound(1201);
                            AiController.checkStep(InputHandler.fighter1, InputHandler.fighter1.powerMode > 0 ? 82 : 114);
                            if (e.posY > 10.0F) {
                                FightEngine.changeState(InputHandler.fighter1, 57, true);
                            } else {
                                e.matrix[5] = 0.0F;
                                FightEngine.changeState(InputHandler.fighter1, 0, true);
                            }

                            // damageScale shrinks by recoveryRatio when the fighter has already
                            // recovered or the opponent is not free, so repeated recoveries
                            // compound. Example: ratio 0.9 applied twice leaves 0.81.
                            if (InputHandler.fighter1.recovered || !InputHandler.fighter2.ready) {
                                InputHandler.fighter1.damageScale *= InputHandler.recoveryRatio;
                            }

                            InputHandler.fighter1.recovered = true;
                            InputHandler.fighter1.invulnTimer = -2;
                            InputHandler.fighter1.flags[1] = false;
                            InputHandler.fighter1.flags[2] = false;
                            InputHandler.fighter1.flags[4] = false;
                            InputHandler.fighter1.timers[InputHandler.cursor] = 0;
                            InputHandler.fighter1.timers[InputHandler.cursor - 1 & 0x1f] = 0;
                            // Combo counters reset unless eventFlags bit 0x1000 is set.
                            if ((InputHandler.fighter1.eventFlags & 0x1000) == 0) {
                                InputHandler.fighter1.comboHits = 0;
                                InputHandler.fighter1.comboTime = 0;
                                InputHandler.fighter1.comboDamage = 0;
                                InputHandler.fighter1.comboStart = 0;
                            }
                        } else if (InputHandler.fighter1.throwSpeed > 0.0F && (allowSingleTap || hasRecentInput(InputHandler.fighter1, InputHandler.throwEscapeDelay, 68))) {
                            // Throw escape needs throwSpeed above 0 and either a D press (68)
                            // within throwEscapeDelay ticks, found by hasRecentInput, or the demo
                            // tap. Both fighters enter state 71, with matrix[5] 0 for this fighter
                            // and 1 for the opponent.
                            GameLoader.playSound(23);
                            FightEngine.syncHitState(InputHandler.fighter1, InputHandler.fighter1.effects[0], 30.0F, true);
                            FightEngine.syncHitState(InputHandler.fighter2, InputHandler.fighter2.effects[0], 30.0F, true);
                            FightEngine.changeState(InputHandler.fighter1, 71, true);
                            FightEngine.changeState(InputHandler.fighter2, 71, true);
                            InputHandler.fighter1.effects[0].matrix[5] = 0.0F;
                            InputHandler.fighter2.effects[0].matrix[5] = 1.0F;
                            InputHandler.fighter1.applyAction(GameLoader.randomSeeded(0, 1) + 1070, 0);
                            InputHandler.fighter1.throwSpeed = 0.0F;
                            InputHandler.spawnProjectile(e.posX, 192.0F - e.posY - 50.0F, 6, e.scaleCount);
                            BattleHud.spawnEffect(symbol("Throw Escape"), InputHandler.fighter1.side == 1, 3);
                            GameLoader.playSound(1203);
                            if (AiController.chained && AiController.pendingSuffix.contains("H1")) {
                                AiController.initFighter(InputHandler.fighter2);
                                InputHandler.fighter1.ai.scriptPos = 0;
                                InputHandler.fighter1.ai.triggerMode = 0;
                                AiController.chained = false;
                            }
                        } else if (InputHandler.fighter1.action == 54
                                && InputHandler.fighter1.guardTimer < 0
                                && !InputHandler.fighter1.exhausted
                                && (matchInputSequence(InputHandler.fighter1, "4268D", null)
                                || InputHandler.fighter1.flags[InputHandler.fighter1.backKey] && recentTriple(InputHandler.fighter1, InputHandler.keyDelayPress) != 0)
                                && InputHandler.fighter1.roundPhase == 1) {
                            // Reached from state 54 with guardTimer below 0, in phase 1, without
                            // exhaustion, after the sequence 4,2,6,8,D or with back held while the
                            // three newest keys are buttons within keyDelayPress. Nothing happens
                            // unless the owner's energy is 0.
                            if (InputHandler.fighter1.attributes.owner.energy == 0) {
                                // Against an opponent whose rage exceeds furyHits, the cost is
                                // multiplied by furyEscapePowerRatio.
                                float escCost = InputHandler.fighter2.level > InputHandler.furyHits
                                        ? InputHandler.fighter1.maxPower * InputHandler.furyEscapePowerRatio
                                        : InputHandler.fighter1.maxPower;
                                GameLoader.playSound(30);
                                FightEngine.syncHitState(InputHandler.fighter1, InputHandler.fighter1.effects[0], 20.0F, true);
                                FightEngine.syncHitState(InputHandler.fighter2, InputHandler.fighter2.effects[0], 40.0F, true);
                                InputHandler.spawnProjectile(e.posX, 192.0F - e.posY - 50.0F, 11, e.scaleCount);
                                FightEngine.changeState(InputHandler.fighter1, 65, true);
                                // Exhaustion is judged on the meter before the deduction, and the
                                // deduction stops at 0. Example: maxPower 100, ratio 0.5 and an
                                // opponent above furyHits give escCost 50. With 40 meter the
                                // fighter becomes exhausted, gets guardRecovery 10000 only if 40
                                // exceeds recoveryEnergy, and ends with 0 meter.
                                if (InputHandler.fighter1.power < escCost) {
                                    InputHandler.fighter1.exhausted = true;
                                }

                                // This tests the meter before deduction. Above recoveryEnergy the escape
                                // gets 10000 guard recovery, otherwise 30.
                                if (InputHandler.fighter1.power > InputHandler.recoveryEnergy) {
                                    InputHandler.fighter1.guardRecovery = 10000.0F;
                                    if (InputHandler.fighter2.level > InputHandler.furyHits) {
                                        BattleHud.spawnEffect(symbol("FURY ESCAPE!"), InputHandler.fighter1.side == 1, 2);
                                    } else {
                                        BattleHud.spawnEffect(symbol("POWER ESCAPE!"), InputHandler.fighter1.side == 1, 3);
                                    }
                                } else {
                                    InputHandler.fighter1.guardRecovery = 30.0F;
                                    BattleHud.spawnEffect(symbol("UNSAFE ESCAPE!"), InputHandler.fighter1.side == 1, 3);
                                }

                                InputHandler.fighter1.power = Math.max(
                                        0.0F,
                                        InputHandler.fighter1.power - escCost
                                );
                                GameLoader.playSound(1203);
                                // Here only an AI chain in trigger mode 5 is reset, unlike the
                                // "H1" suffix test used by wakeup and throw escape.
                                if (AiController.chained && InputHandler.fighter1.ai.triggerMode == 5) {
                                    AiController.initFighter(InputHandler.fighter2);
                                    InputHandler.fighter1.ai.scriptPos = 0;
                                    InputHandler.fighter1.ai.triggerMode = 0;
                                    AiController.resetInput(InputHandler.fighter1.side);
                                    AiController.chained = false;
                                }
                            }
                        } else if (InputHandler.fighter1.flags[3]
                                && InputHandler.fighter1.flags[4]
                                && InputHandler.fighter1.frameCount < InputHandler.tauntDashCancelFrames
                                && (InputHandler.fighter1.action == 15 || InputHandler.fighter1.action == 18)) {
                            // C and D held within tauntDashCancelFrames frames of state 15 or 18
                            // switch to state 19.
                            FightEngine.changeState(InputHandler.fighter1, 19, true);
                        } else if (InputHandler.fighter1.flags[2]
                                && InputHandler.fighter1.flags[4]
                                && e.posY == 10.0F
                                && InputHandler.fighter1.frameCount < InputHandler.tauntDashCancelFrames
                                && !InputHandler.fighter1.exhausted
                                && (InputHandler.fighter1.action == 15
                                || InputHandler.fighter1.action == 17
                                || InputHandler.fighter1.cursorState == 0
                                && InputHandler.fighter1.action >= 33
                                && InputHandler.fighter1.action <= 39)) {
                            // B and D held on the ground within tauntDashCancelFrames frames, by a
                            // fighter that is not exhausted, lead here. The fighter must be in
                            // state 15 or 17, or in 33..39 with cursorState 0. The applied action
                            // is reset before state 7.
                            InputHandler.fighter1.applyAction(-1, 0);
                            FightEngine.changeState(InputHandler.fighter1, 7, true);
                        }
                    } else if (e.posY == 10.0F) {
                        // A free, grounded fighter: facing is checked first, then the newest key
                        // chooses between movement and a normal attack.
                        FightEngine.checkFacing(e, InputHandler.fighter1, InputHandler.fighter2);
                        // rowI0 outside 1..4 means no button: it is 0 or a held direction code.
                        if (rowI0 < 1 || rowI0 > 4) {
                            if (InputHandler.fighter1.cancelLevel < 3) {
                                // The target is looked up even when up is held, but up (flags[7])
                                // wins and gives state 3 unless eventFlags bit 64 is set.
                                // Otherwise a reachable target gives state 59, facing against the
                                // opponent's main-part scaleCount.
                                EntityData target = findTargetMove(InputHandler.fighter1, InputHandler.fighter2, true);
                                if (InputHandler.fighter1.flags[7]) {
                                    if ((InputHandler.fighter1.eventFlags & 64) == 0) {
                                        FightEngine.changeState(InputHandler.fighter1, 3, true);
                                    }
                                } else if (target != null) {
                                    FightEngine.changeState(InputHandler.fighter1, 59, false);
                                    InputHandler.fighter1.effects[0].scaleCount = -InputHandler.fighter2.effects[0].scaleCount;
                                } else if (InputHandler.fighter1.flags[InputHandler.fighter1.downKey]) {
                                    // Down enters crouch state 2 and sets matrix[5] to 1 only on
                                    // entry.
                                    if (InputHandler.fighter1.action != 2) {
                                        e.matrix[5] = 1.0F;
                                        FightEngine.changeState(InputHandler.fighter1, 2, true);
                                    }
                                } else if (InputHandler.fighter1.action != 59) {
                                    // In state 59 nothing changes here. Otherwise forward walks
                                    // (state 1), back enters 69, and no direction returns to idle
                                    // 0 unless the fighter is in 2, 3 or 5.
                                    if (InputHandler.fighter1.flags[InputHandler.fighter1.forwardKey]) {
                                        FightEngine.changeState(InputHandler.fighter1, 1, false);
                                    } else if (InputHandler.fighter1.flags[InputHandler.fighter1.backKey]) {
                                        FightEngine.changeState(InputHandler.fighter1, 69, false);
                                    } else if (InputHandler.fighter1.action != 3 && InputHandler.fighter1.action != 2 && InputHandler.fighter1.action != 5) {
                                        FightEngine.changeState(InputHandler.fighter1, 0, false);
                                    }
                                }
                            }
                        } else {
                            // With cursorState 0, A becomes B when down is held without forward,
                            // or when back is held.
                            if (InputHandler.fighter1.cursorState == 0 && rowI0 == 1) {
                                if (InputHandler.fighter1.flags[InputHandler.fighter1.downKey] && !InputHandler.fighter1.flags[InputHandler.fighter1.forwardKey]) {
                                    rowI0 = 2;
                                } else if (InputHandler.fighter1.flags[InputHandler.fighter1.backKey]) {
                                    rowI0 = 2;
                                }
                            }

                            // Standing A..C map to states 16..18 and crouching A..C to 20..22.
                            // Example: C with down held gives 3 + 20 - 1 = 22.
                            int moveState = rowI0 + 16 - 1;
                            if (InputHandler.fighter1.flags[InputHandler.fighter1.downKey]) {
                                moveState = rowI0 + 20 - 1;
                            }

                            // Button D does not use moveState. It picks 70 crouching or 15
                            // standing. Either clears the newest history slot left by recentPair:
                            // the press is spent.
                            if (rowI0 < 4) {
                                FightEngine.changeState(InputHandler.fighter1, moveState, false);
                            } else if (rowI0 == 4) {
                                FightEngine.changeState(InputHandler.fighter1, InputHandler.fighter1.flags[InputHandler.fighter1.downKey] ? 70 : 15, false);
                            }
                            InputHandler.fighter1.timers[InputHandler.cursor] = 0;
                        }
                    } else if (rowI0 >= 1 && rowI0 <= 4) {
                        // In the air a button picks state 24..27 (rowI0 + 23); under cursorState
                        // 0, A becomes B unless forward is held. The state is entered only when
                        // its script string in the owner's bounds is longer than 10 characters.
                        // Example: D in the air checks string 27.
                        if (InputHandler.fighter1.cursorState == 0 && rowI0 == 1 && !InputHandler.fighter1.flags[InputHandler.fighter1.forwardKey]) {
                            rowI0 = 2;
                        }

                        int aerialMoveState = rowI0 + 24 - 1;
                        if (e.owner.bounds.strings[aerialMoveState].length() > 10) {
                            FightEngine.changeState(InputHandler.fighter1, rowI0 + 24 - 1, false);
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Applies one typed key or keyboard command to the open text prompt and does nothing while
     * none is open. Prompts come from startInput and are routed on confirm by inputFlags: 1 chat,
     * bit 2 username, bit 8 first password, bit 16 password check, bit 4 commands. The bits are
     * tested in the order 2, 8, 16, 4.
     */
    public static final void runCommand(int op) {
        // Message type used when menu state 11 is showing; otherwise messages use 0.
        int typeValue = 11;

        if (current.inputText != null) {
            // Negative codes move the on-screen keyboard selection by -op. Code 27 abandons the
            // prompt, resets the flags and compacts the chat list.
            if (op < 0) {
                Platform.moveKeyboardSelection(-op);
            } else if (op == 27) {
                current.inputText = null;
                inputFlags = 0;
                chatMode = 0;
                BattleState.compactChats();
            } else if (op == 10) {
                // Code 10 confirms. An empty chat prompt closes, while an empty prompt of any
                // other kind stays open and nothing happens.
                if (current.inputText.length() == 0 && inputFlags == 1) {
                    current.inputText = null;
                    inputFlags = 0;
                    chatMode = 0;
                } else if (current.inputText.length() != 0) {
                    String paramValue;
                    // A successful send sets chatMode 2 and a failed one 0; either way the prompt
                    // closes.
                    if (inputFlags == 1) {
                        if (MultiplayerSession.sendChat(chatTarget, current.inputText)) {
                            current.inputText = null;
                            chatMode = 2;
                        } else {
                            current.inputText = null;
                            chatMode = 0;
                        }

                        inputFlags = 0;
                    } else if ((inputFlags & 2) != 0) {
                        // validateUsername returns a message for a rejected name; it is shown and
                        // the prompt closes. With an empty uuid an accepted name leads to a
                        // password prompt (flag 8, 15 chars). Otherwise the name is stored with
                        // PWD " " and saved, and a connection starts unless screenState is 7.
                        paramValue = ServerConfig.validateUsername(current.inputText);
                        if (paramValue != null) {
                            showMessage(localize(paramValue), 500, !FightMenu.isMenuState(11) ? 0 : typeValue);
                            inputFlags = 0;
                            current.inputText = null;
                        } else if (MultiplayerSession.uuid.length() == 0) {
                            FightMenu.playerName = current.inputText;
                            startInput(localize("ENTER A PASSWORD:"), "", 8, 15);
                        } else {
                            FightMenu.playerName = current.inputText;
                            FightMenu.gamerIdOptions[0] = Symbol.intern(FightMenu.playerName);
                            MultiplayerSession.localPlayer.properties.put("NAME", FightMenu.playerName);
                            MultiplayerSession.localPlayer.properties.put("PWD", " ");
                            GameLoader.saveProgress();
                            if (FightMenu.screenState != 7) {
                                MultiplayerSession.startConnect(FightMenu.playerName, FightMenu.pendingTag);
                            }

                            inputFlags = 0;
                            current.inputText = null;
                        }
                    } else if ((inputFlags & 8) != 0) {
                        // A first password under 4 characters is rejected and closes the prompt.
                        // Otherwise it is kept in pendingPassword and a second prompt with flag 16
                        // opens.
                        if (current.inputText.length() < 4) {
                            showMessage(localize("PASSWORD IS TOO SHORT (MIN 6 CHARS)"), 500, !FightMenu.isMenuState(11) ? 0 : typeValue);
                            inputFlags = 0;
                            current.inputText = null;
                        } else {
                            InputHandler.pendingPassword = current.inputText;
                            startInput(localize("RE-ENTER YOUR PASSWORD:"), "", 16, 15);
                        }
                    } else if ((inputFlags & 16) != 0) {
                        // The second entry must equal pendingPassword. On a match, the password's
                        // hash becomes pendingTag and the PWD property, progress is saved, and a
                        // connection starts unless screenState is 7. Both outcomes close the
                        // prompt.
                        if (!current.inputText.equals(InputHandler.pendingPassword)) {
                            showMessage(
                                    localize("PASSWORDS DIFFERENT\rPLEASE TRY AGAIN."),
                                    500,
                                    !FightMenu.isMenuState(11) ? 0 : typeValue
                            );
                        } else {
                            FightMenu.gamerIdOptions[0].text = FightMenu.playerName;
                            FightMenu.pendingTag = GameLoader.hashString(InputHandler.pendingPassword);
                            MultiplayerSession.localPlayer.properties.put("NAME", FightMenu.playerName);
                            MultiplayerSession.localPlayer.properties.put("PWD", FightMenu.pendingTag);
                            GameLoader.saveProgress();
                            if (FightMenu.screenState != 7) {
                                MultiplayerSession.startConnect(FightMenu.playerName, FightMenu.pendingTag);
                            }
                        }

                        inputFlags = 0;
                        current.inputText = null;
                    } else if ((inputFlags & 4) != 0) {
                        // Commands are routed by menu state: 28 renames; 31 connects with
                        // "C|20|<text>|0"; menu 2 in mode 1041 creates a fighter, and a refusal
                        // returns with the prompt still open; a pending captcha is answered; "*N"
                        // spawns effect N at 256,125; anything else loads as an AI script for
                        // fighters[0].
                        if (FightMenu.isMenuState(28)) {
                            FightMenu.renamePlayer(current.inputText);
                        } else if (FightMenu.isMenuState(31)) {
                            MultiplayerSession.startConnectWithParams(FightMenu.playerName, FightMenu.pendingTag, "C|20|" + current.inputText + "|0");
                        } else if (FightMenu.isMenuState(2) && current.mode == 1041) {
                            if (!FightMenu.createFighter(current.inputText)) {
                                return;
                            }
                        } else if (current.captchaPending != 0) {
                            MultiplayerSession.startCaptchaConnect(FightMenu.playerName, FightMenu.pendingTag, current.inputText);
                            current.captchaPending = 0;
                        } else if (current.inputText.startsWith("*")) {
                            try {
                                // "*12" spawns effect 12, while "*abc" throws
                                // NumberFormatException, which is caught below, so nothing spawns.
                                InputHandler.spawnProjectile(256.0F, 125.0F, Integer.parseInt(current.inputText.substring(1)), 1);
                            } catch (NumberFormatException e) {
                                // no effect number: nothing to spawn
                            }
                        } else {
                            AiController.loadScript(InputHandler.fighters[0], current.inputText);
                        }

                        inputFlags = 0;
                        current.inputText = null;
                    }
                }
            } else if (op == 8) {
                // Code 8 drops the last character; an empty prompt is left alone.
                if (current.inputText.length() > 0) {
                    current.inputText = current.inputText.substring(0, current.inputText.length() - 1);
                }
            } else if (current.inputText.length() < current.inputLimit) {
                // Other codes are added only while the text is shorter than inputLimit. Flag
                // values 2 and 3 accept only digits, letters and underscore. Codes above 384 are
                // looked up in extraChars: position p is stored as p | 2048 (position 5 becomes
                // char 2053), and an unknown code becomes '?'.
                if (inputFlags > 1 && inputFlags < 4) {
                    if ((op < 48 || op > 57) && (op < 65 || op > 90) && (op < 97 || op > 122) && op != 95) {
                        return;
                    }
                } else if (op > 384) {
                    int paramIndex = GameLoader.extraChars.indexOf(op);
                    if (paramIndex < 0) {
                        op = 63; // characters outside the extra table become '?'
                    } else {
                        op = paramIndex | 2048;
                    }
                }

                // Codes below 32 are dropped. An added character resets caretTimer to 60.
                if (op >= 32) {
                    current.inputText += (char) op;
                    current.caretTimer = 60;
                }
            }
        }
    }

    /**
     * Routes a key press for the focused fighter, fighters[menuFocus], after handleMenuKey has had
     * first refusal. Codes up to 8 are fight keys, 9 and 10 replay a move's input string, and
     * higher codes are debug hotkeys that work only offline with chatEnabled.
     */
    public static final void handleKeyPress(int keyCode, int modifiers) {
        if (!handleMenuKey(keyCode)) {
            GameUnit f;
            int n;
            String str;
            float dt;
            int n4;
            f = fighters[menuFocus];
            if (keyCode <= 8) {
                f.flags[keyCode] = true;
                int action;
                // Raw direction codes become facing-relative slots: the back key becomes 5 and the
                // forward key 6.
                if (keyCode == f.backKey) {
                    action = 5;
                } else if (keyCode == f.forwardKey) {
                    action = 6;
                } else {
                    action = keyCode;
                }

                // With cursorState above 1, a direction press clears releaseDelay and records the
                // key and the clock. A forward press that follows a back press by more than 40
                // clock units queues '=' in place of the forward key and returns.
                if (f.cursorState > 1 && (action == 5 || action == 6)) {
                    f.releaseDelay = 0;
                    if (action == 6 && f.lastDirKey == f.backKey && f.clock - f.lastDirTime > 40) {
                        pushKey(f, '=');
                        f.lastDirTime = f.clock;
                        f.lastDirKey = keyCode;
                        return;
                    }

                    f.lastDirTime = f.clock;
                    f.lastDirKey = keyCode;
                }

                // Below cursorState 4, the slot's keyChars character is queued. Otherwise a
                // direction is combined with the held keys into a number-pad digit: back gives '1'
                // with down held, '7' with up, else '4'; forward gives '3', '9' or '6'; up gives
                // '9' or '7' with forward or back held, else '8'; down gives '3', '1' or '2'.
                if (f.cursorState < 4) {
                    pushKey(f, keyChars[action]);
                } else {
                    switch (action) {
                        case 1:
                            n = 65;
                            break;
                        case 2:
                            n = 66;
                            break;
                        case 3:
                            n = 67;
                            break;
                        case 4:
                            n = 68;
                            break;
                        case 5:
                            // Modifier bits follow 1 << (key - 1), so 0x80 is key 8 (down) and
                            // 0x40 is key 7 (up). Down is tested first, so back with both held
                            // gives '1'.
                            n = (modifiers & 0x80) != 0 ? 49 : (modifiers & 0x40) != 0 ? 55 : 52;
                            break;
                        case 6:
                            n = (modifiers & 0x80) != 0 ? 51 : (modifiers & 0x40) != 0 ? 57 : 54;
                            break;
                        case 7:
                            // The back and forward bits come from the current backKey and
                            // forwardKey, so the same raw key reads as back or forward depending
                            // on facing. Forward is tested first.
                            n = (1 << f.forwardKey - 1 & modifiers) != 0 ? 57 : (1 << f.backKey - 1 & modifiers) != 0 ? 55 : 56;
                            break;
                        case 8:
                            n = (1 << f.forwardKey - 1 & modifiers) != 0 ? 51 : (1 << f.backKey - 1 & modifiers) != 0 ? 49 : 50;
                            break;
                        default:
                            n = 0;
                    }

                    pushKey(f, (char) n);
                }
            } else if (keyCode > 8 && keyCode <= 10) {
                // Key 9 replays the input string of the move in history[0], and key 10 the move in
                // history[1]. The string is label history[...] + 28, queued one character at a
                // time. tryMoveCommand compares these history values against move.count - 28.
                str = f.getLabel(f.history[keyCode - 8 - 1] + 28);

                for (n4 = 0; n4 < str.length(); n4++) {
                    pushKey(f, str.charAt(n4));
                }
            } else if (MultiplayerSession.sessionState <= 0 && chatEnabled) {
                // Debug hotkeys, offline only.
                if (FightEngine.currentRound >= 0) {
                    // editing the selected stage sprite
                    Sprite r = FightEngine.stageSprites[FightEngine.currentRound];
                    // Sprite edits step 2 units per key press in demo mode and 0.25 otherwise.
                    dt = demoMode ? 2.0F : 0.25F;
                    switch (keyCode) {
                        case 65: // 'A'
                            r.posX -= dt;
                            break;
                        case 68: // 'D'
                            r.posX += dt;
                            break;
                        case 69: // 'E'
                            r.width -= dt;
                            break;
                        case 70: // 'F'
                            r.height += dt;
                            break;
                        case 71: // 'G'
                            r.height -= dt;
                            break;
                        // H resets position and depth to 0 and size to 512 by 256.
                        case 72: // 'H'
                            r.posX = 0.0F;
                            r.posY = 0.0F;
                            r.z = 0.0F;
                            r.width = 512.0F;
                            r.height = 256.0F;
                            break;
                        case 74: // 'J': ends editing and logs the sprite list
                            FightEngine.currentRound = -1;

                            // Each sprite is logged as one constructor line with texture name,
                            // position, depth, size and integer texture coordinates.
                            for (n4 = 0; n4 < FightEngine.spriteCount; n4++) {
                                Sprite sprite = FightEngine.stageSprites[n4];
                                GameLoader.showError("new RenderListItem(\"" + Platform.textureCache[sprite.frame].name
                                        + "\"," + sprite.posX
                                        + "," + sprite.posY
                                        + "," + sprite.z
                                        + "," + sprite.width
                                        + "," + sprite.height
                                        + "," + (int) sprite.u0
                                        + "," + (int) sprite.v0
                                        + "," + (int) sprite.u1
                                        + "," + (int) sprite.v1 + "),");
                            }
                            break;
                        case 81: // 'Q'
                            r.z += dt;
                            break;
                        case 82: // 'R'
                            r.width += dt;
                            break;
                        case 83: // 'S'
                            r.posY -= dt;
                            break;
                        case 87: // 'W'
                            r.posY += dt;
                            break;
                        case 90: // 'Z'
                            r.z -= dt;
                    }
                } else if (paused && keyCode == 79) { // O
                    // O while paused sets keyHeld, as C does among handleMenuKey's paused practice
                    // keys.
                    keyHeld = true;
                    return;
                } else if (keyCode == 75) { // K: save state
                    saveState();
                    FightEngine.showTextAt("State Saved", 0);
                    return;
                } else if (keyCode == 76) { // L: load state
                    loadState(null, 0, 0);
                    FightEngine.showTextAt("State Loaded", 0);
                    return;
                } else if (keyCode == 74) { // J: switches between game modes 4096 and 17
                    // Leaving 17 for 4096 also restores the state from audioBufferA and the replay
                    // from audioBufferB. In any other mode J does nothing.
                    if ((current.mode & 4096) != 0) {
                        current.mode = 17;
                        return;
                    }

                    if (current.mode == 17) {
                        current.mode = 4096;
                        loadState(FightEngine.audioBufferA, 0, 0);
                        MultiplayerSession.replayRecorder.loadBytes(FightEngine.audioBufferB, FightEngine.audioBufferB.length, false);
                        return;
                    }
                } else {
                    // C reloads both fighters' slots, then the "fxmv" move table into pool entry
                    // 15, then the config, and logs a message with the current time.
                    if (keyCode == 67) { // C: reload fighter data
                        GameLoader.loadSlots(current.fighterIds[0], current.fighterIds[1], true);
                        str = "fxmv";
                        GameLoader.loadMoves(str, ElementPool.pool[15].bounds);
                        GameLoader.loadConfig();
                        GameLoader.showError("Fighter Data Reloaded!" + System.currentTimeMillis());
                        return;
                    }

                    // P toggles pause and clears keyHeld. It also resets speed to 1, clears the
                    // first projectile's label and rewinds replayTick to 0.
                    if (keyCode == 80) { // P
                        if (paused) {
                            paused = false;
                            keyHeld = false;
                        } else {
                            keyHeld = false;
                            paused = true;
                        }

                        speed = 1.0F;
                        projectiles[0].label = null;
                        current.replayTick = 0;
                        return;
                    }

                    // B steps displayFlags through 0, 1, 2, 3 and back to 0.
                    if (keyCode == 66) { // B
                        BattleHud.displayFlags = (BattleHud.displayFlags + 1 & 3);
                        return;
                    }

                    // Z opens a 200-character prompt with flag 4, filled with the stored combo
                    // script for this fighter type. On confirm it goes through runCommand's flag 4
                    // routing.
                    if (keyCode == 90) { // Z: combo string
                        String s = game.StringTable.scriptHistory[f.fighterType][game.StringTable.historyIndex];
                        startInput("COMBO-" + game.StringTable.historyIndex, s == null ? "" : s, 4, 200);
                        return;
                    }

                    // X opens the same kind of prompt prefilled with "*", so a typed number spawns
                    // that effect on confirm.
                    if (keyCode == 88) { // X: execute command
                        startInput("Execute", "*", 4, 200);
                        return;
                    }

                    // E flips bit 4 of cursorState, which switches handleKeyPress and
                    // handleKeyRelease between plain key characters and number-pad digits.
                    if (keyCode == 69) { // E
                        f.cursorState ^= 4;
                        FightEngine.showTextAt("Stick Motions:" + (f.cursorState > 3 ? "Enabled" : "Disabled"), 0);
                        return;
                    }

                    // In mode 17, V marks one random fighter as defeated: it draws indexes from
                    // randomInt(0, 8) until it hits a bit not yet set in unlockMask. It runs only
                    // while the mask is below 511, which has all nine bits set. In other modes it
                    // sets hp to 100 and calls addTime with 20.
                    if (keyCode == 86) { // V
                        if (current.mode == 17) {
                            if (current.unlockMask < 511) {
                                int index;
                                do {
                                    index = GameLoader.randomInt(0, 8);
                                } while ((current.unlockMask & 1 << index) != 0);

                                FightEngine.showTextAt(fighterNames[index] + " Defeated!", 0);
                                current.unlockMask |= 1 << index;
                            }
                        } else {
                            f.hp = 100.0F;
                            FightEngine.addTime(20.0F);
                        }

                        return;
                    }

                    // N sets hp to 100 and calls addTime with -20.
                    if (keyCode == 78) { // N
                        f.hp = 100.0F;
                        FightEngine.addTime(-20.0F);
                        return;
                    }

                    // M adds one item of the type chosen by the button held on activeFighter (A 1,
                    // B 2, C 3, none 0) and shows the new count.
                    if (keyCode == 77) { // M
                        int item = 0; // item slot chosen by the held button
                        if (activeFighter.flags[1]) {
                            item = 1;
                        } else if (activeFighter.flags[2]) {
                            item = 2;
                        } else if (activeFighter.flags[3]) {
                            item = 3;
                        }
                        current.progress.itemCounts[item]++;
                        FightEngine.showTextAt(FightEngine.itemTypes[item].text + ":" + current.progress.itemCounts[item], 0);
                    }
                }
            }
        }
    }

    /**
     * Checks whether the key was pressed within the given number of ticks.
     *
     * @param f the fighter whose key history is searched
     * @param t the time window in ticks
     * @param k the key character
     * @return true if the key is found in the window
     */
    static final boolean hasRecentInput(GameUnit f, float t, int k) {
        // Walks back from the newest slot while keys are at most t ticks old, stopping before it
        // returns to writeIndex, so at most 31 slots are read. The shared cursor is left on the
        // match or where the walk stopped. Example: t 5 at tick 100 finds a 'D' (68) pushed at
        // tick 97.
        cursor = f.writeIndex - 1 & 0x1f;
        boolean pressed;

        for (pressed = false; f.tick - f.counters[cursor] <= t && cursor != f.writeIndex; cursor = cursor - 1 & 0x1f) {
            if (k == f.timers[cursor]) {
                pressed = true;
                break;
            }
        }

        return pressed;
    }

    /**
     * Detects a grounded double tap of back or forward within the given window and records
     * its direction (-1 for back, 1 for forward) on the fighter's main part.
     *
     * @param f the fighter
     * @param n the time window in ticks
     * @return true if the double tap was found
     */
	static final boolean tryCancelInput(GameUnit f, int n) {
        boolean b = true;
        // Only a grounded main part (posY 10) qualifies. The fighter named "rungard" never does.
        if (f.effects[0].posY == 10.0F && !f.name.equals("rungard")) {
            int m = f.writeIndex - 1 & 0x1f;
            int v = f.counters[m];
            // The newest key must be younger than n / 3 ticks (integer division: n 12 gives 4). It
            // must be '4' or '6' (52 or 54) and equal the key before it, which may be at most n
            // ticks older. Example: n 12 at tick 102, newest '6' at 100 and previous '6' at 92
            // give matrix[5] 1 and true.
            if (f.tick - v < n / 3) {
                int k = f.timers[m];
                // --m changes m itself and can make it -1 when the newest slot is 0. Every use
                // masks it with 0x1f, which gives slot 31.
                if ((k == 52 || k == 54) && k == f.timers[--m & 0x1f] && v - f.counters[m & 0x1f] <= n) {
                    f.effects[0].matrix[5] = k == 52 ? -1 : 1;
                    return b;
                }
            }
        }

        return false;
    }

	/**
	 * Looks for a move command of the fighter whose input sequence matches the key history
	 * and starts it.
	 *
	 * @param f the fighter
	 * @param e the fighter's main part
	 * @return true if a move was started
	 */
	static final boolean tryMoveCommand(GameUnit f, EntityData e) {
        boolean success = false;
        // For commands, posY above 20 counts as airborne. In the air only moves with hasAlternate
        // or hasOther are considered; on the ground only moves without hasAlternate.
        boolean airDash = e.posY > 20.0F;
        // eventFlags bit 0x80 blocks every command.
        if ((f.eventFlags & 0x80) == 0) {
            // Moves are tried from the highest index down, so a later move in the list wins over
            // an earlier one whose input also matches.
            for (int n = f.jointE - 1; n >= 0; n--) {
                PhoneticName move = f.moves[n];
                if (!move.hasAlternate && !airDash || airDash && (move.hasAlternate || move.hasOther)) {
                    // Each move has a list of encoded sequences for the current cursorState. The
                    // list ends at size or at the first empty string, and the first sequence that
                    // matches is kept in str1.
                    StringTable keySeq = move.getEncoded(f.cursorState);
                    boolean matched = false;
                    String str1 = "";

                    for (int j = 0; j < keySeq.size && !matched; j++) {
                        str1 = keySeq.strings[j];
                        if (str1.length() == 0) {
                            break;
                        }

                        matched = matchInputSequence(f, str1, InputHandler.frameBuffer);
                    }

                    // After a match, the move's kind is gated in this order. hasBlue needs
                    // history[0] equal to move.count - 28, at least impulseX meter and no
                    // exhaustion. Otherwise hasRed needs the same with history[1] and impulseY.
                    // Otherwise hasGreen needs canDash. A move with none of the three passes.
                    if (matched
                            && (!move.hasBlue
                            ? (!move.hasRed
                            ? (!move.hasGreen || canDash(f))
                            : f.history[1] == move.count - 28
                            && f.power >= f.impulseY
                            && !f.exhausted)
                            : f.history[0] == move.count - 28 && f.power >= f.impulseX && !f.exhausted)) {
                        // The move's script runs from position 0. A 'D' result followed by the
                        // number 0 or 2 refuses the move and leaves the history untouched.
                        ScriptEngine.scriptPosition = 0;
                        if (ScriptEngine.runScriptFor(f, InputHandler.fighters[f.side ^ 1], e, e.owner.bounds.strings[move.count]) == 'D') {
                            int result = (int) ScriptEngine.readNumber(1);
                            if (result == 0 || result == 2) {
                                return success;
                            }
                        }

                        // Cancel level 1 lets a move cancel the current one. Outside power mode
                        // this costs freeCancelEnergy meter unless the fighter is in state 12 or states
                        // 33..41.
                        if (f.cancelLevel == 1) {
                            // Refusing here also skips the history clearing below, so the same
                            // keys can match again on a later tick if they are still inside the
                            // windows.
                            if (f.powerMode == 0 && (f.power < freeCancelEnergy || f.exhausted) && (f.action != 12) && (f.action < 33 || f.action > 41)) {
                                return success;
                            }

                            // In states 33..41, only super, hyper or dash moves may cancel, at the
                            // pwCancelPowerLoss guard cost plus 5 penalty.
                            if (f.action >= 33 && f.action <= 41) {
                                if (!move.hasBlue && !move.hasRed && !move.hasGreen) {
                                    return false;
                                }

                                f.guardMeter -= pwCancelPowerLoss;
                                f.cancelPenalty += 5;
                            } else {
                                f.guardMeter -= cancelPowerLoss;
                            }

                            // The fade starts on fighter1, although the cost is taken from f.
                            if (f.powerMode == 0 && f.action != 12 && (f.action < 33 || f.action > 41)) {
                                f.power -= freeCancelEnergy;
                                BattleHud.startFade(InputHandler.fighter1, cyan, InputHandler.plFadeSpeed * 1.5F, 1.0F, 0.0F);
                                BattleHud.spawnEffect(symbol("Free Cancel"), f.side == 1, 1);
                            }
                        } else if ((f.cancelLevel >= 2 && f.action == move.count)
                                || (f.cancelLevel == 3 && f.action >= 33 && f.action <= 41)) {
                            // At cancel level 2 or more a move cannot cancel into itself, and at
                            // level 3 no command starts from states 33..41.
                            return success;
                        }

                        // Ground moves start at posY 10, so a fighter up to 20 units high is put
                        // back on the ground.
                        if (!airDash) {
                            e.posY = 10.0F;
                        }

                        // Moves with hasLeftWord count as limit breaks: the counter rises, the
                        // move is recorded on the fighter and its main part, and achievement 5
                        // advances. Other moves clear both records.
                        if (move.hasLeftWord) {
                            BattleHud.spawnEffect(symbol("Limit Break"), f.side == 1, 1);
                            f.limitBreaks++;
                            f.lastLimitMove = move.count;
                            e.limitMove = move.count;
                        } else {
                            e.limitMove = 0;
                            f.lastLimitMove = 0;
                        }

                        if (move.hasLeftWord) {
                            updateAchievement(f, 5, 1);
                        }

                        FightEngine.changeState(f, move.count, true);
                        // matrix[5] takes move.scale when it is 0 or more, otherwise the match's
                        // button variant (1 for A, 2 for B) when one is set. When that value is 1
                        // and textY starts with 'S', String.replace turns every 'S' in textY into
                        // 's', not only the first.
                        if (move.scale >= 0.0F) {
                            e.matrix[5] = move.scale;
                            if (e.textY.startsWith("S") && move.scale == 1.0F) {
                                e.textY = e.textY.replace('S', 's');
                            }
                        } else if (InputHandler.buttonVariant >= 0.0F) {
                            e.matrix[5] = InputHandler.buttonVariant;
                            if (e.textY.startsWith("S") && InputHandler.buttonVariant == 1.0F) {
                                e.textY = e.textY.replace('S', 's');
                            }
                        }

                        // clear the history slots used by the matched sequence
                        int t = str1.length();
                        // matchInputSequence stores exactly one slot per character, so the first
                        // str1.length() entries of frameBuffer are valid. A zeroed tick makes a
                        // slot look too old to every scanner.
                        for (int k = 0; k < t; k++) {
                            int v = InputHandler.frameBuffer[k];
                            f.counters[v] = 0;
                            f.timers[v] = 0;
                        }

                        success = true;
                        return success;
                    }
                }
            }
        }

        return success;
    }

    /**
     * True if every character of the sequence is found in the key history, newest first.
     * Walks backwards through the history, recording the matched slots into {@code out}.
     *
     * @param f        the fighter whose key history is walked
     * @param sequence the characters to match; 'E' matches A or B
     * @param out      receives the matched slot indexes, or null
     * @return true if every character matched; the last one must be fresher than
     *         {@code firstKeyWindow} and each gap within {@code inputWindow} ticks
     */
    static final boolean matchInputSequence(GameUnit f, String sequence, int[] out) {
        // Matching runs from the sequence's last character backwards against the history, starting
        // at the newest slot and skipping keys that do not match.
        int t = sequence.length() - 1;
        if (t < 0) {
            return false;
        }
        int m = f.writeIndex - 1 & 0x1f;
        int now = f.tick;
        char key = sequence.charAt(t);
        boolean freshAnchor = true;
        int j = 0;

        // At most 32 slots are read, going round the ring past writeIndex if needed. Example:
        // "26A" at tick 101 with keyDelay 10 and keyDelayFirst 5, history newest first 'A'@100,
        // '6'@96, '2'@90. 'A' is 1 old (the anchor, variant 1), '6' is 4 before it and '2' 6
        // before that, so the result is true with three slots in out. A '4' at 98 between them
        // would be skipped.
        for (int i = 32; i > 0; i--) {
            char candidate = (char) f.timers[m];
            int idleTicks = now - f.counters[m];
            // Any slot, matched or not, more than keyDelay ticks older than the last matched key
            // (or than the current tick before the first match) ends the search with false. This
            // bounds the gaps and the unmatched keys between them.
            if (idleTicks > keyDelay) {
                return false;
            }

            if (candidate == key || (key == 'E' && (candidate == 'A' || candidate == 'B'))) {
                // The first matched slot is the anchor and sets buttonVariant. buttonVariant keeps
                // that value even if the rest of the sequence then fails, so it reflects only the
                // last call.
                if (freshAnchor) {
                    if (idleTicks >= keyDelayFirst) { // the last key is too old
                        return false;
                    }

                    if (candidate == 'A') {
                        buttonVariant = 1.0F;
                    } else if (candidate == 'B') {
                        buttonVariant = 2.0F;
                    } else if (candidate == 'C') {
                        buttonVariant = -1.0F;
                    } else {
                        buttonVariant = -1.0F;
                    }

                    freshAnchor = false;
                }

                if (out != null) {
                    // Slots are stored in match order, newest first.
                    out[j++] = m;
                }

                t--;
                if (t < 0) { // every character matched
                    return true;
                }

                key = sequence.charAt(t);
                now = f.counters[m]; // the next gap is measured from the matched key
            }

            m = m - 1 & 0x1f;
        }

        return false;
    }

    /**
     * Walks the 32-slot key history from the newest key backward while keys are within
     * the time window, until the write position or eight keys are reached.
     *
     * @param f  the fighter whose history is read
     * @param sp the time window in ticks
     * @return keyBuffer filled with up to 8 keys and a trailing '\0'
     */
    static final char[] recentKeys(GameUnit f, float sp) {
        cursor = f.writeIndex - 1 & 0x1f;

        int count = 0;
        // count stops at 8, so with the terminator at most nine of keyBuffer's 32 entries are
        // written. cursor is left on the first slot not taken.
        while (f.tick - f.counters[cursor] <= sp && count < 8 && cursor != f.writeIndex) {
            InputHandler.keyBuffer[count] = (char) f.timers[cursor];
            count++;
            cursor = cursor - 1 & 0x1f;
        }

        InputHandler.keyBuffer[count] = 0;
        return InputHandler.keyBuffer;
    }

    /**
     * Converts a mask of held raw keys (bit key - 1) into a mask of slots, using facing to decide
     * which raw key is back and which is forward. Example: backKey 6 makes bitMasks[5] 0x20, so a
     * held raw key 6 comes out as slot 5, bit 0x10. Slot 8 lands in bit 7, the sign bit of the
     * returned byte.
     */
    static final byte buildInputMask(GameUnit f, int mask) {
        int b = 0;
        // Slots 5 and 6 must be refreshed first, because bitMasks is shared with buildMaskValue
        // and holds the facing of the last call.
        InputHandler.bitMasks[5] = 1 << f.backKey - 1;
        InputHandler.bitMasks[6] = 1 << f.forwardKey - 1;

        for (int i = 1; i <= 8; i++) {
            if ((InputHandler.bitMasks[i] & mask) != 0) {
                b |= 1 << i - 1;
            }
        }

        return (byte) b;
    }

    /**
     * Packs the two newest keys of the history into one word: the newest in the low byte,
     * the previous one in the byte above it.
     *
     * @param f     the fighter whose history is read
     * @param limit the time window in ticks both keys must fall within
     * @return newest | previous &lt;&lt; 8, or 0 if either key is older than the limit
     */
    static final int recentPair(GameUnit f, float limit) {
        cursor = f.writeIndex - 1 & 0x1f;
        // cursor is left on the newest slot, which updateCombat relies on when it clears
        // timers[cursor] after using a pair. Example: with limit 2 at tick 50, keys at 49 and 48
        // are packed, but a key at 47 gives 0.
        return f.tick - f.counters[cursor] > limit || f.tick - f.counters[cursor - 1 & 0x1f] > limit
                ? 0
                : f.timers[cursor] | f.timers[cursor - 1 & 0x1f] << 8;
    }

    /**
     * Stores the key and the current tick at writeIndex and advances it modulo 32, so the 33rd key
     * overwrites the oldest; writeIndex 31 wraps to 0.
     */
    static final void pushKey(GameUnit f, char c) {
        f.timers[f.writeIndex] = c;
        f.counters[f.writeIndex] = f.tick;
        f.writeIndex = f.writeIndex + 1 & 0x1f;
    }

    /**
     * Resolves the end of a round once the opponent's phase reaches 2.
     *
     * @return true while the round result is still pending and input must be skipped
     */
    private static boolean checkRoundEnd() {
        boolean ended = false;
        // Nothing happens until the opponent's round phase reaches 2.
        if (InputHandler.fighter2.roundPhase >= 2) {
            // && binds tighter than ||, so the outcome is checked when fighter1 is airborne, or is
            // neither free nor in state 7. A free or state-7 fighter on the ground is sent to
            // state 6 by the else below.
            if (!InputHandler.fighter1.ready && InputHandler.fighter1.action != 7 || InputHandler.fighter1.effects[0].posY != 10.0F) {
                // The result is settled only for these state pairs: fighter1 in 6 with the
                // opponent in 58, 63, 6, 61, 68 or 11, or both fighters in 58 or 63 in any
                // combination.
                if (InputHandler.fighter1.action == 6
                        && (InputHandler.fighter2.action == 58 || InputHandler.fighter2.action == 63 || InputHandler.fighter2.action == 6
                        || InputHandler.fighter2.action == 61 || InputHandler.fighter2.action == 68 || InputHandler.fighter2.action == 11)
                        || InputHandler.fighter1.action == 58 && InputHandler.fighter2.action == 58
                        || InputHandler.fighter1.action == 58 && InputHandler.fighter2.action == 63
                        || InputHandler.fighter1.action == 63 && InputHandler.fighter2.action == 58
                        || InputHandler.fighter1.action == 63 && InputHandler.fighter2.action == 63) {
                    // Mode 512 moves the active player's side into states 11 and 68 and keeps
                    // input skipped.
                    if (current.mode == 512) {
                        if (InputHandler.fighter1.side == FightMenu.activePlayer) {
                            FightEngine.changeState(InputHandler.fighter1, 11, true);
                            FightEngine.changeState(InputHandler.fighter2, 68, true);
                        }

                        ended = true;
                    } else if (current.endProjectile != null && current.endProjectile.label != null && InputHandler.fighter2.action != 11) {
                        // While the end effect is still showing and the opponent is not in state
                        // 11, input stays skipped.
                        ended = true;
                    } else {
                        current.endProjectile = null;
                        speed = 1.0F;
                        boolean paramHasHit;
                        // hp is compared as truncated integers, so 40.9 against 40.2 is a draw. On
                        // a draw fighter1 in state 6 goes to 68; on a loss it goes to 61.
                        if ((int) InputHandler.fighter2.hp >= (int) InputHandler.fighter1.hp) {
                            if (InputHandler.fighter1.action == 6) {
                                FightEngine.changeState(InputHandler.fighter1, (int) InputHandler.fighter2.hp == (int) InputHandler.fighter1.hp ? 68 : 61, true);
                            }

                            // A draw is announced and scored only while fighter1 is side 0. Both
                            // fighters gain a round win, and the opponent copies fighter1's state
                            // unless it is in 63 or 58. A loss, or a draw while fighter1 is side
                            // 1, counts nothing here.
                            if ((int) InputHandler.fighter2.hp == (int) InputHandler.fighter1.hp && InputHandler.fighter1.side == 0) {
                                Widget.create(60, 3, 0);
                                Widget w = Widget.setText(
                                        60,
                                        "Y0 Y-20 SetFont(red) SetFontColor(FFFF0000) Sx0(Sx+2.5 PT0Q)8 (Sx-1 PT0Q)2 (PT0Q)70 (Sx-4.5 PT0Q)4 Sx0 (Q)90 D-100 ..,"
                                );
                                w.lines[0] = localize("EVENLY\rMATCHED!");
                                current.endProjectile = w;
                                current.frameCount = 0;
                                GameLoader.playSound(1110);
                                if (InputHandler.fighter2.action != 63 && InputHandler.fighter2.action != 58) {
                                    FightEngine.changeState(InputHandler.fighter2, InputHandler.fighter1.action, true);
                                }

                                InputHandler.fighter1.roundWins++;
                                InputHandler.fighter2.roundWins++;
                                paramHasHit = true;
                            } else {
                                paramHasHit = false;
                            }
                        } else {
                            // A win adds 102 / (maxRounds + 1) to the score, plus 24 / (maxRounds
                            // + 1) when hp equals maxFallSpeed, using integer division. Example:
                            // maxRounds 2 gives 34, plus 8 at full health.
                            current.frameCount = 0;
                            InputHandler.fighter1.roundWins++;
                            InputHandler.fighter1.score += 102 / (current.maxRounds + 1);
                            if (InputHandler.fighter1.hp == maxFallSpeed) {
                                InputHandler.fighter1.score += 24 / (current.maxRounds + 1);
                            }

                            GameLoader.showError("SCORE" + InputHandler.fighter1.side + ":" + InputHandler.fighter1.score);
                            FightEngine.changeState(InputHandler.fighter1, 11, true);
                            Widget.create(60, 3, 0);
                            // An opponent in state 63 gets effect 26 and advances achievement 10.
                            // Otherwise a banner shows the winner's name in red for side 0 or blue
                            // for side 1, and sound fighterType + 1000 plays.
                            if (InputHandler.fighter2.action == 63) {
                                current.endProjectile = InputHandler.spawnProjectile(0.0F, 0.0F, 26, 1);
                                updateAchievement(InputHandler.fighter1, 10, 1);
                            } else {
                                Widget w = Widget.setText(
                                        60,
                                        "Y0 Y-20 SetFont(red) Sx0(Sx+2.5 PT0Q)8 (Sx-1 PT0Q)2 (PT0Q)70 (Sx-4.5 PT0Q)4 Sx0 ..,"
                                );
                                w.lines[0] = fighterNames[InputHandler.fighter1.fighterType];
                                if (w.textColor == null) {
                                    w.textColor = new float[4];
                                }

                                w.textColor[0] = InputHandler.fighter1.side == 0 ? 1.0F : 0.1F;
                                w.textColor[1] = 0.1F;
                                w.textColor[2] = InputHandler.fighter1.side == 0 ? 0.1F : 1.0F;
                                w.textColor[3] = 1.0F;
                                GameLoader.playSound(InputHandler.fighter1.fighterType + 1000);
                            }

                            paramHasHit = true;
                        }

                        if (paramHasHit) {
                            // The match ends once either fighter has more than maxRounds wins;
                            // with maxRounds 1 the second win ends it. winner is the side with
                            // more wins, or 2 when they are equal.
                            if (InputHandler.fighter1.roundWins > current.maxRounds || InputHandler.fighter2.roundWins > current.maxRounds) {
                                current.winner = InputHandler.fighter1.roundWins > InputHandler.fighter2.roundWins
                                        ? InputHandler.fighter1.side
                                        : InputHandler.fighter1.roundWins == InputHandler.fighter2.roundWins
                                        ? 2
                                        : InputHandler.fighter2.side;
                                GameLoader.playMusic(1);
                                // The replay duration divided by 1000 is compared with (2 *
                                // maxRounds + 1) * 20 and * 30. Example: maxRounds 2 sets award
                                // bit 65536 under 100 and bit 131072 over 150.
                                int seconds = MultiplayerSession.replayRecorder.getDuration() / 1000;
                                if (seconds < (current.maxRounds * 2 + 1) * 20) {
                                    InputHandler.fighter1.awards |= 65536;
                                } else if (seconds > (current.maxRounds * 2 + 1) * 30) {
                                    InputHandler.fighter1.awards |= 131072;
                                }

                                // Online matches where both ratings are above 5000 also set award
                                // bit 262144.
                                if (MultiplayerSession.sessionState > 0 && MultiplayerSession.localPlayer.rating > 5000 && MultiplayerSession.remotePlayer.rating > 5000) {
                                    InputHandler.fighter1.awards |= 262144;
                                }

                                if (current.mode == 1041 && InputHandler.fighter1.side == FightMenu.activePlayer) {
                                    // The campaign bonus is max(25, 80 - stage / 4) times the
                                    // profile multiplier. For example, stage 40 gives 70, and
                                    // stage 220 or later gives 25. It is the fight's experience.
                                    current.bonus.expGain = InputHandler.fighter1.bonus = (int) (Math.max(25, 80 - current.progress.stage / 4) * InputHandler.fighter1.multiplier);
                                    if (current.progress.bonusRounds > 0) {
                                        FightEngine.addTime(20.0F);
                                        FightEngine.addBonus(InputHandler.fighter1, InputHandler.fighter2.hitCount * 10);
                                    }
                                } else if (MultiplayerSession.sessionState > 0) {
                                    MultiplayerSession.queueInput(4, null, 2000);
                                }

                                GameLoader.platform.checkOption(!MultiplayerSession.isConnected(), 0);
                            }

                            // Only a win, or a draw scored while fighter1 is side 0, advances
                            // roundNumber and rewinds replayTick.
                            current.replayTick = 0;
                            current.roundNumber++;
                        }
                    }
                }
            } else {
                FightEngine.changeState(InputHandler.fighter1, 6, true);
            }
        }

        // A settled round returns false, so updateCombat goes on with this tick.
        return ended;
    }

    /**
     * Handles the quick keys of the paused practice mode and the back and select keys of the menus.
     *
     * @param keyCode the key code
     * @return true if the key was consumed
     */
    private static boolean handleMenuKey(int keyCode) {
        // In paused practice mode with chat off, the player's keys 1..4 are always consumed (the
        // dummy's are not theirs). B saves, A loads when a state exists, C sets keyHeld, and D does nothing.
        if (paused && current.mode == 32 && keyCode >= 1 && keyCode <= 4 && !BattleState.chatEnabled && menuFocus == FightMenu.activePlayer) {
            if (keyCode == 2) {
                saveState();
                FightEngine.showTextAt(localize("State Saved"), 0);
                paused = false;
                return true;
            }

            if (keyCode == 1) {
                if (saveBuffer.position > 0) {
                    loadState(null, 0, 0);
                    FightEngine.showTextAt(localize("State Loaded"), 0);
                    paused = false;
                    return true;
                }

                GameLoader.playSound(32);
                return true;
            }

            if (keyCode == 3) {
                keyHeld = true;
                return true;
            }

            if (keyCode == 4) {
                return true;
            }
        }

        // Only escape (27) and space (32) are handled from here on. Every other key returns false
        // and goes on to the fight and debug keys.
        if (keyCode != 27 && keyCode != 32) {
            return false;
        } else {
            // chatMode 1 closes the on-screen keyboard and consumes the key. A higher chatMode is
            // lowered to 1 and handling continues.
            if (chatMode > 0) {
                if (chatMode == 1) {
                    Platform.closeKeyboard();
                    return true;
                }

                chatMode = 1;
            }

            // Online, escape asks whether to leave, adding a points warning in session state 2
            // with match mode 0. In session state 1 with match mode 0, on a screen whose shorter
            // side is 320 or less, escape only plays sound 32. Space opens text input.
            if (MultiplayerSession.sessionState > 0) {
                if (keyCode == 27) {
                    int screen = Math.min(MultiplayerSession.localPlayer.screenWidth, MultiplayerSession.localPlayer.screenHeight);
                    if (MultiplayerSession.sessionState == 1 && MultiplayerSession.matchMode == 0 && screen <= 320) {
                        GameLoader.playSound(32);
                    } else {
                        askQuestion(MultiplayerSession.sessionState == 2 && MultiplayerSession.matchMode == 0
                                ? localize("Leaving an Online Game?\rYou may lose points!")
                                : localize("Leaving an Online Game?"), 2000, 1, 50);
                    }
                } else {
                    Platform.showTextInput("");
                }
            } else {
                int n;
                // The offline back target n is 8 when mode bit 32 is set, 7 in mode 0 and 13
                // otherwise, replaced by 26 when a gamepad is connected and menu 12 is showing.
                if ((current.mode & 32) != 0) {
                    n = 8;
                } else if (current.mode == 0) {
                    n = 7;
                } else {
                    n = 13;
                }

                if (Platform.gamepadConnected && FightMenu.isMenuState(12)) {
                    n = 26;
                }

                // During a fight (menu 0) in mode 512, space restarts a chained fight when a
                // suffix is pending, no HUD text is shown and screenState is 0; both phases are
                // reset to 1. Any other key here opens screen 13.
                if (FightMenu.isMenuState(0)) {
                    if (FightEngine.current.mode == 512) {
                        if (keyCode == 32 && AiController.pendingSuffix != null && BattleHud.currentText == null && FightMenu.screenState == 0) {
                            FightEngine.resetFight(false);
                            AiController.chained = true;
                            current.roundStarting = true;
                            fighters[0].roundPhase = 1;
                            fighters[1].roundPhase = 1;
                            current.startProjectile = null;
                        } else {
                            FightMenu.changeScreen(13);
                        }
                    } else if (keyCode == 32 && n == 13) {
                        // The fighter list opens at the opponent's id + 1, or at fighter 0's id +
                        // 1 when no side is active.
                        FightMenu.listOffset = current.fighterIds[FightMenu.activeSide >= 0 ? FightMenu.activeSide ^ 1 : 0] + 1;
                        FightMenu.changeScreen(10);
                    } else if (current.mode == 32) {
                        // Only mode exactly 32 gets here: space toggles pause, and escape unpauses
                        // and opens screen 8.
                        if (keyCode == 32) {
                            paused = !paused;
                        } else if (keyCode == 27) {
                            paused = false;
                            FightMenu.changeScreen(8);
                        }
                    } else {
                        FightMenu.changeScreen(n);
                    }
                } else if (!FightMenu.isMenuState(8) && !FightMenu.isMenuState(13)) {
                    // Menus 12, 26 and 9 skip this chain. With touch controls and continueCount 1
                    // the key bumps the count and returns to the fight; otherwise it opens screen
                    // n.
                    if (!FightMenu.isMenuState(12) && !FightMenu.isMenuState(26) && !FightMenu.isMenuState(9)) {
                        if (FightMenu.isMenuState(1)) {
                            if (keyCode == 27 && Platform.keyboardConnected) {
                                FightMenu.changeScreen(16);
                            }
                        } else if (FightMenu.isMenuState(10)) {
                            // In menu 10, escape opens screen 9, and space with n equal to 13
                            // returns to the fight (screen 0).
                            if (keyCode == 27) {
                                FightMenu.changeScreen(9);
                            } else if (n == 13) {
                                FightMenu.changeScreen(0);
                            }
                        } else if (FightMenu.isMenuState(27)) {
                            FightMenu.changeScreen(FightMenu.backScreenCode);
                        } else if (!FightMenu.isMenuState(11) && !FightMenu.isMenuState(28) && !FightMenu.isMenuState(31) && !FightMenu.isMenuState(27)) {
                            // Reached only for menus other than 11, 28, 31 and 27. In menu 14,
                            // escape clears the hint: the same remote name as last time raises
                            // ignoreLevel, while a new name is stored with level 1.
                            if (FightMenu.isMenuState(14)) {
                                if (keyCode == 27) {
                                    MultiplayerSession.sendHint("");
                                    if (MultiplayerSession.remotePlayer.playerName.equals(FightMenu.accountData)) {
                                        ++FightMenu.ignoreLevel;
                                    } else {
                                        FightMenu.accountData = MultiplayerSession.remotePlayer.playerName;
                                        FightMenu.ignoreLevel = 1;
                                    }
                                }
                            } else if (FightMenu.isMenuState(2)) {
                                // Escape in menu 2 asks before exiting in mode 17 once anything is
                                // unlocked, opens screen 32 in mode 1041, and opens screen 1
                                // otherwise.
                                if (keyCode == 27) {
                                    if (current.mode == 17 && current.unlockMask > 0) {
                                        askQuestion(localize("Will you exit to Main Menu?"), 300, 1, 0);
                                    } else if (current.mode == 1041) {
                                        FightMenu.changeScreen(32);
                                    } else {
                                        FightMenu.changeScreen(1);
                                    }
                                }
                            } else if (FightMenu.isMenuState(21)) {
                                // In menu 21, a win by the active player with chat enabled rolls
                                // new opponents, and a winner below 0 returns to screen 1;
                                // otherwise nothing happens.
                                if (chatEnabled && current.winner == FightMenu.activePlayer) {
                                    FightMenu.rollOpponents();
                                } else if (current.winner < 0) {
                                    FightMenu.changeScreen(1);
                                }
                            } else if (!FightMenu.isMenuState(24) && !FightMenu.isMenuState(32)) {
                                // Escape from any menu except 1, 3, 4, 5 and 6 returns to screen
                                // 1. Menus 24 and 32 go to screen 23 on either key.
                                if (!FightMenu.isMenuState(3) && !FightMenu.isMenuState(4) && !FightMenu.isMenuState(6)
                                        && !FightMenu.isMenuState(5) && !FightMenu.isMenuState(1)
                                        && keyCode == 27) {
                                    FightMenu.changeScreen(1);
                                }
                            } else {
                                FightMenu.changeScreen(23);
                            }
                        } else if (MultiplayerSession.isSearching()) {
                            // Menus 11, 28 and 31: a running search is stopped. Otherwise menu 28
                            // returns to pendingScreen and the others to screen 15.
                            MultiplayerSession.stopSearch();
                        } else {
                            FightMenu.changeScreen(FightMenu.isMenuState(28) ? FightMenu.pendingScreen : 15);
                        }
                    } else if (current.continueCount == 1 && Platform.touchControls) {
                        ++current.continueCount;
                        FightMenu.changeScreen(0);
                    } else {
                        FightMenu.changeScreen(n);
                    }
                } else if (keyCode == 27 && FightMenu.isMenuState(8)) {
                    // Escape in menu 8 abandons the setup: campaign mode resets the stage, other
                    // modes clear unlockMask, then screen 1 opens.
                    if (current.mode == 1041) {
                        current.progress.stage = 0;
                    } else {
                        current.unlockMask = 0;
                    }

                    FightMenu.changeScreen(1);
                } else {
                    // Space in menu 8, or either key in menu 13, starts the fight on screen 0;
                    // menu 8 applies the training setup first.
                    if (FightMenu.isMenuState(8)) {
                        FightMenu.applyTrainingSetup();
                    }

                    FightMenu.changeScreen(0);
                }
            }

            // Every escape or space that reaches this point counts as consumed, even when no
            // branch acted.
            return true;
        }
    }

    /**
     * Packs the three newest keys of the history when all are buttons A..D within the time window.
     *
     * @param f the fighter whose history is read
     * @param t the time window in ticks
     * @return newest | second &lt;&lt; 8 | third &lt;&lt; 16, or 0
     */
    static final int recentTriple(GameUnit f, float t) {
        cursor = f.writeIndex - 1 & 0x1f;
        int k0 = f.timers[cursor];
        int k1 = f.timers[cursor - 1 & 0x1f];
        int k2 = f.timers[cursor - 2 & 0x1f];
        // Only buttons count: all three newest keys must be 65..68 and at most t ticks old.
        // Example: newest 'D', then 'C', then 'A' pack as 68 | 67 << 8 | 65 << 16 = 4277060.
        // cursor is left on the newest slot.
        return k0 >= 65 && k0 <= 68 && k1 >= 65 && k1 <= 68 && k2 >= 65 && k2 <= 68 && f.tick - f.counters[cursor] <= t && f.tick - f.counters[cursor - 1 & 0x1f] <= t && f.tick - f.counters[cursor - 2 & 0x1f] <= t ? k0 | k1 << 8 | k2 << 16 : 0;
    }

    /** Translates a packed action bitmask back to the held-key mask,
     * using the fighter's current back and forward keys */
    static final int buildMaskValue(GameUnit f, int mask) {
        // Inverse of buildInputMask: slot bit i - 1 sets that slot's raw-key bit. Example: with
        // backKey 6, slot 5's bit 0x10 becomes 0x20. Only bits 0..7 of mask are read, so the
        // sign-extended high bits of a byte from buildInputMask are ignored.
        int b = 0;
        InputHandler.bitMasks[5] = 1 << f.backKey - 1;
        InputHandler.bitMasks[6] = 1 << f.forwardKey - 1;

        for (int i = 1; i <= 8; i++) {
            if ((1 << i - 1 & mask) != 0) {
                b |= InputHandler.bitMasks[i];
            }
        }

        return b;
    }

    /**
     * Handles a key release; with stick motions enabled it queues the direction that is still held.
     *
     * @param keyCode   the released key (1..4 buttons, 5..8 directions)
     * @param modifiers the keys still held
     */
    public static final void handleKeyRelease(int keyCode, int modifiers) {
        GameUnit f = fighters[menuFocus];
        if (keyCode <= 8) {
            // The held flag is cleared under the raw code, before the code is remapped. With
            // cursorState above 1, releasing the last pressed direction sets releaseDelay to 8.
            f.flags[keyCode] = false;
            if (f.cursorState > 1 && f.lastDirKey == keyCode) {
                f.releaseDelay = 8;
            }

            int n = 0;
            // In number-pad mode the release queues the direction still held. Releasing back or
            // forward while down is held and up is not queues '2'. Releasing up or down while back
            // is held queues '4', or '6' when forward is held. Otherwise nothing is queued.
            if (f.cursorState >= 4) {
                if (keyCode == f.backKey) {
                    keyCode = 5;
                } else if (keyCode == f.forwardKey) {
                    keyCode = 6;
                }

                switch (keyCode) {
                    case 5:
                    case 6:
                        if ((modifiers & 64) == 0 && (modifiers & 128) != 0) {
                            n = 50; // '2'
                        }
                    default:
                        break;
                    case 7:
                    case 8:
                        if ((1 << f.backKey - 1 & modifiers) != 0) {
                            n = 52; // '4'
                        } else if ((1 << f.forwardKey - 1 & modifiers) != 0) {
                            n = 54; // '6'
                        }
                }

                if (n != 0) {
                    pushKey(f, (char) n);
                }
            }
        }
    }
}
