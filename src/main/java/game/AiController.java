/*
 * Drives computer-controlled and scripted fighters and runs combo trials. Each frame, think does
 * one of four things: it steps a space-separated trial script token by token, plays out a queued
 * key string, follows a fixed control type, or, for a CPU, measures the gap and picks states,
 * guards and attacks from weighted per-level tables. The chosen keys land in Platform.inputBits
 * through press, release and queueInput. Command rows parsed by runScript wait in the ai record
 * until processQueue pops them, and updateState then runs the state that row or decision selected.
 * loadMove and advanceCombo load a trial's steps and count the player's matching moves against
 * them. All working state is static and reached through aiFighter and aiState, so each helper acts
 * on whichever fighter was set last.
 */
package game;


/**
 * Every field is static, so one set of tables and scratch buffers serves both fighters. Callers
 * set aiFighter and aiState for the unit in question before using the input helpers.
 */
public class AiController extends BattleState {
   /** While a key handler is busy the platform keeps its keys; chained marks a trial that restarts
    * with a pending script whose suffix is pendingSuffix. */
   public static boolean busy, chained;
   static String pendingSuffix = "";
   /** Power a CPU needs before it spends it, and how fast its guard time wears off. */
   static float powerCost = 50.0F, decayRate = 0.5F;

   /**
    * The ai record of the fighter being processed. think, loadMove, advanceCombo and runScript
    * (when given a unit) set it. The CPU path of think sets it to null at its end, so code reached
    * afterwards from elsewhere must set it again before use.
    */
   static StringTable aiState;
   /**
    * Body entities (effects[0]) of the two fighters, refreshed at the start of each think call and
    * read by updateState and chooseAttack.
    */
   static EntityData selfBody;
   static EntityData opponentBody;
   /**
    * The attack or projectile that guard states 5 and 6 answer. noThreat drops it once its label
    * is null or its scale is no longer above zero. enterState(6) reads it, so it must be set
    * before that state is entered.
    */
   static EntityData threat;
   /**
    * While this is set and still live, state 7 skips reactToProjectile, so one projectile or one
    * opponent body triggers a single reaction.
    */
   static EntityData dodgeTarget;
   /**
    * Null unless the modifier field holds a quote code. applyModifiers then sets it to the empty
    * string, and loadMove replaces that with the trial's last header field, which then stops
    * counting as a step.
    */
   public static String finalMessage;
   /**
    * Holds the opponent script of the last loaded step that had a fifth '/' part, or null when
    * that step had none.
    */
   public static String opponentScript;
   /**
    * When false, restartRound loads the next trial; when true, it rewinds the current one instead.
    * loadMove and restartRound both clear it.
    */
   public static boolean practiceMode;
   /**
    * Scratch buffers for GameLoader.splitBy: parts holds '|' or '/' pieces (up to 64) and fields
    * holds the ';' fields of a trial header (up to 16). Any later split overwrites them; runScript
    * also splits into parts.
    */
   static String[] parts = new String[64];
   static String[] fields = new String[16];
   /**
    * Per-step trial data filled by loadMove and indexed by step: the move name to match, the char
    * code of the step's leading character, the required repeat count (at least 1) and the display
    * name.
    */
   public static String[] stepMoves = new String[16];
   public static int[] stepTypes = new int[16];
   public static int[] stepCounts = new int[16];
   public static String[] stepNames = new String[16];
   /**
    * Index of the trial loaded last, or -1 before any has loaded. restartRound loads selectedTrial
    * + 1 after a trial is cleared.
    */
   public static int selectedTrial = -1;
   static final int[][] MOVE_SLOTS;
   /**
    * Key strings chosen by action id minus 16: processQueue uses ids 16 to 22 and chooseAttack
    * uses ids 16 to 27. Entries with '+' and '-' are hold strings, pressed and released one key
    * per frame.
    */
   static final String[] ACTIONS;
   /**
    * Per fighterType, the command scripts that runScript parses. '|' separates rows and ';'
    * separates a row's words. "repeat;X" copies the previous row, "if;X" empties the queue when X
    * is false, and a word gN in a choice row expands script N-1 of the same fighter. think tries
    * the scripts starting with "if" in order; chooseAttack runs a random one of the others.
    */
   static final String[][] SCRIPTS;
   /**
    * Reached through negative move ids in TARGET_TABLE: id -1 selects entry 0 and -4 selects entry
    * 3. An entry without '|' is queued as keys. An entry with '|' runs as a script, and its
    * leading if can reject it.
    */
   static String[] SPECIAL_SCRIPTS;
   /**
    * Per fighterType, the key string tryCounter queues when no power move was picked.
    */
   static final String[] FALLBACKS;
   /**
    * Indexed [aggression > 0 ? 1 : 0][level]. rollWeighted turns a row into reaction 0 (none), 1
    * (state 5) or 2 (a counter or state 6). Higher levels move weight to the later reactions; for
    * example, with level 0 calm at {60, 15, 5}, rolls under 60 give no reaction. State 6 also uses
    * entry 0 as its threshold for blocking again.
    */
   static final int[][][] GUARD_WEIGHTS;
   /**
    * Uses the same indexing. rollWeighted picks the TARGET_TABLE column for chooseAttack, where
    * column 3 means no attack this time. At aggressive level 4, {3, 3, 95, 0}, the running sum
    * already reaches 101, so column 3 never comes up and most rolls give column 2.
    */
   static final int[][][] ATTACK_WEIGHTS;
   /**
    * Per level, the minimum and maximum pause frames before long inputs, with row 1 used when
    * Platform.touchControls is set.
    */
   static final int[][][] DASH_WEIGHTS;
   /**
    * Per fighterType: entries 0 to 3 are the TARGET_TABLE range indexes for close, near, middle
    * and far gaps. Entry 4 is the range index state 4 uses for its attack, entry 5 is the near
    * distance and entry 6 the far distance. For type 0, a gap under 50 is near and one over 170 is
    * far.
    */
   static final int[][] FRAME_DATA;
   /**
    * Indexed [fighterType][range index][column] to a list of move ids. Ids 28 to 32 need power, 16
    * to 27 map to ACTIONS, 7 queues a fixed hold string only at long range, and negative ids point
    * into SPECIAL_SCRIPTS. A range row with a fourth column holds counters, indexed by the
    * opponent body's stateC.
    */
   static final int[][][][] TARGET_TABLE;
   private static final String[] STATE_NAMES;

   static {
      MOVE_SLOTS = new int[][]{{5, 0, 3}, {4, 7, 3}, {0, 3, 3}, {2, 4, 3}, {1, 6, 3}, {7, 2, 3}, {8, 8, 3}};
      ACTIONS = new String[]{"A", "B", "C", "D", "2+A+A-2-", "2+B+B-2-", "2+C+C-2-", "2+D+D-2-", "A", "B", "C", "D"};
      SCRIPTS = new String[][]{{"walk;40|6+D+D-6-", "act;D_SL|repeat;[1,2]|g1", "act;D_K|repeat;[1,3]|g1",
            "2+D+D-2-|act;SL|22A", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;26D;22A;44;g1;g3"},
            {"walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|g1", "act;D_K|repeat;[1,3]|26A;26B",
            "2+D+D-2-|6+C+C-6-|act;D_SL|act;BS", "act;D_SL|repeat;[1,2]|act;SL|26A;8 #12 26A",
            "act;D_SL|repeat;[1,2]|act;SL|g1",
            "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;44;46A;46B;g1;g2;g3;g4;g5;g6"},
            {"walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|walk;40|6+D+D-6-", "act;D_BS|repeat;[1,3]",
            "2+D+D-2-|act;D_K|act;D_SL|26A", "act;D_SL|act;D_K|repeat;[1,3]|g4;66",
            "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|46A;26A;24C;44;426C;g1;g2;g4"},
            {"walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|g1", "act;D_SL|repeat;[1,3]|44",
            "2+D+D-2-|act;D_K|act;K|22B", "walk;40|act;D_SL|22B|6A|act;SL|22B|g4",
            "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|22A;22B;24C;44;26B;44;g1;g2;g3;g4"},
            {"walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]", "act;D_SL|repeat;[1,2]", "2+D+D-2-|act;D_SL|repeat;[1,3]",
            "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|24A;24B;46A;44;44;g1;g2"},
            {"act;D_K|repeat;[1,3]|44", "act;D_SL|repeat;[1,3]",
            "act;SL|act;D_K|act;SL|act;D_K|act;SL|act;D_K|act;SL|walk;40|6+D+D-6-",
            "2+D+D-2-|act;D_K|act;SL|walk;40|6+D+D-6-",
            "if;ai.fell|walk;[135,195]|waitfor;ai.canbehit|22A;22C;44;44;g1;g3"},
            {"act;D_K|repeat;[1,3]|walk;40|6+D+D-6-", "act;D_SL|repeat;[1,3]",
            "2+D+D-2-|act;D_K|act;D_SL|26A|act;D_K|act;D_SL|26B;g1;26D",
            "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26A;26B;28A;24C;26C;g1"},
            {"walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|g1", "act;D_SL|repeat;[1,3]",
            "2+D+D-2-|act;D_K|act;D_SL|26A|act;BS",
            "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|24C;462A;462B;44;66;g1;g2;g3"},
            {"walk;40|6+D+D-6-", "act;D_K|repeat;[1,2]|g1", "act;D_SL|repeat;[1,2]|BS", "act;SL|repeat;[1,2]|D_BS",
            "22B|repeat;[1,2]|46A", "2+D+D-2-|act;D_SL|26C;26A|22A;22B",
            "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|22B;22B;62A;44;44;g1;g2;g3;g4;g5"},
            {"walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|g1", "act;D_K|repeat;[1,3]|26A;26B",
            "2+D+D-2-|6+C+C-6-|act;D_SL|act;BS", "act;D_SL|repeat;[1,2]|act;SL|26A;8 #12 26A",
            "act;D_SL|repeat;[1,2]|act;SL|g1",
            "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;44;46A;46B;g1;g2;g3;g4;g5;g6"}};
      SPECIAL_SCRIPTS = new String[]{"8 #12 26A", "if;ai.p2|8 #18 26D", "if;ai.p1|8 #18 24D", "84 #18 B"};
      FALLBACKS = new String[]{"46B", "26A", "26A", "22A", "46B", "22C", "28A", "26A", "22B"};
      GUARD_WEIGHTS = new int[][][]{{{60, 15, 5}, {35, 45, 20}, {10, 50, 40}, {1, 49, 50}, {1, 40, 59}},
            {{50, 25, 5}, {30, 50, 20}, {5, 45, 50}, {1, 39, 60}, {1, 24, 74}}};
      ATTACK_WEIGHTS = new int[][][]{
            {{40, 25, 5, 30}, {40, 25, 25, 20}, {35, 25, 30, 10}, {33, 33, 33, 0}, {33, 33, 33, 0}},
            {{50, 20, 10, 20}, {25, 30, 35, 10}, {20, 20, 60, 0}, {10, 10, 80, 0}, {3, 3, 95, 0}}};
      DASH_WEIGHTS = new int[][][]{{{16, 20}, {8, 16}, {4, 8}, {0, 1}, {0, 1}},
            {{25, 30}, {16, 24}, {8, 15}, {0, 7}, {0, 1}}};
      FRAME_DATA = new int[][]{{0, 0, 1, 1, 2, 50, 170}, {0, 0, 1, 1, 2, 50, 180}, {0, 1, 2, 2, 3, 50, 180},
            {0, 0, 1, 1, 2, 50, 180}, {0, 1, 2, 2, 3, 50, 180}, {0, 0, 1, 2, 3, 50, 190}, {0, 0, 1, 1, 2, 50, 180},
            {0, 0, 1, 1, 2, 50, 180}, {0, 0, 1, 1, 2, 50, 150}, {0, 0, 1, 1, 2, 50, 180}};
      TARGET_TABLE = new int[][][][]{{{{70, 21, 20, 17, 16, 70, 40}, {33, 37, 40}, {28, 30, 31, 32}},
            {{7, 34, 35, 38, 39, 40}, {34, 35, 38, 39, 40, 34, 35, 40}, {40, 29, 31, 32}}, {{24}, {25}, {25}}},
            {{{70, 21, 20, 17, 16, 18, 70, 22, 40}, {-1, 33, 34, 34, 35, 37, 38, 40}, {28, 29, 30, 31, 32}},
            {{7, 34, 34, 34, 35}, {34, 34, 35}, {28, 31}}, {{25}, {36}, {36}}},
            {{{70}, {37}, {28, 30, 32}}, {{70, 21, 18, 20, 17, 16, 70, 22}, {33, 34, 35}, {28, 30, 31}},
            {{7, 36, 38, 36, 38}, {36, 38}, {30, 31, -2}}, {{25}, {36}, {29}}},
            {{{70, 21, 18, 20, 17, 16, 70, 22, 37}, {33, 33, 37, 36}, {28, 29, 30, 31, 32}},
            {{7, 34, 35, 36}, {34, 35, 36}, {36, 28, 32}}, {{25, 26, 24}, {35, 26}, {35, 24}}},
            {{{70}, {37, 37, 38}, {38, 28, 29, 30, 31, 32}, {35, 36, 35}},
            {{70, 21, 20, 18, 17, 16, 70, 18, 22}, {33, 34, 34, 38, 38}, {38, 29, 30, 31, 32}, {35, 36, 35}},
            {{7, 33}, {33}, {31, 32}, {35, 36, 35}}, {{25, 24, 26}, {37}, {37}}},
            {{{70, 21, 20, 18, 17, 16, 70, 18, 22}, {37, 38}, {28, 29, 30, 31, 32}},
            {{7, 33}, {33, 34, 35, 37, 36}, {28, 30, 31, 32}},
            {{7, 33, -4}, {33, 34, 35, -4, 36, -4}, {28, 30, 31, 32}}, {{24, 25, 26}, {25}, {25}}},
            {{{70, 21, 18, 20, 17, 16, 70, 22, 22}, {35, 36, 39, 39}, {28, 29, 30, 31, 32}},
            {{7, 35, 33, 40}, {35, 33, 40, 39}, {30, 31, 32}}, {{25, 33, 34, 34}, {26, 34, 38, 37}, {24, 34, 33}}},
            {{{70, 21, 18, 20, 17, 16, 70, 22, 22}, {33, 34, 37}, {29, 30, -3, 32}},
            {{7, 35, 34}, {34, 35, 36, 37, 39}, {30, 31, -3, 32}}, {{25}, {26}, {28}}},
            {{{70, 21, 18, 20, 17, 16, 37, 22, 37}, {37, 37, 38}, {28, 29, 30, 31, 32}},
            {{39, 36, 36}, {36, 38, 39}, {31, 29}}, {{25, 24}, {24, 25}, {25, 24}}},
            {{{70, 21, 20, 17, 16, 18, 70, 22, 40}, {-1, 33, 34, 34, 35, 37, 38, 40}, {28, 29, 30, 31, 32}},
            {{7, 34, 34, 34, 35}, {34, 34, 35}, {28, 31}}, {{25}, {36}, {36}}}};
      STATE_NAMES = new String[]{"null", "wait", "walkto", "waitfor", "jump", "guard", "block", "idle", "walk", "dash"};
   }

   // Picks an index with probability proportional to the given percentage weights.
   private static int rollWeighted(int[] weights) {
      // Each weight claims the next slice of the roll. The last index takes every roll past the
      // running sum, so its own weight is never read and a row need not sum to 100. With {60, 15,
      // 5}, rolls 0-59 give 0, rolls 60-74 give 1, and the rest give 2.
      int roll = GameLoader.randomInt(0, 100);
      int index = 0;
      int sum = 0;

      while(index < weights.length - 1) {
         sum += weights[index];
         if(roll < sum) {
            return index;
         }

         ++index;
      }

      return weights.length - 1;
   }

   private static String chooseValue(int first, int second, String fallback) {
      // Returns first for rolls under 33, second for rolls under 66, and the fallback otherwise.
      // Callers pass single digits, which state 7 reads as a state number to enter, and a key
      // string as the fallback to queue.
      int roll = GameLoader.randomInt(0, 100);
      if(roll < 33) {
         fallback = String.valueOf(first);
      } else if(roll < 66) {
         fallback = String.valueOf(second);
      }

      return fallback;
   }

   private static String chooseEither(int first, int second) {
      // Splits evenly between two single-digit state numbers, returned as text for the same use as
      // chooseValue.
      return String.valueOf(GameLoader.randomInt(0, 100) >= 50?first:second);
   }

   static final void initAi(GameUnit unit, boolean unused) {
      // Starts in decision state 7 with an idle timer of 60-100 frames and an empty command queue.
      unit.ai.stateId = 7;
      unit.ai.timer = GameLoader.randomInt(60, 100);
      unit.ai.commandCount = 0;
      unit.ai.holding = false;
      unit.ai.aggression = 0;
      unit.ai.triggerMode = 0;
      unit.ai.scriptLength = 0;
      // an opponent whose body carries no hit power (0, or a spent negative one) can be hit
      unit.attackThreshold = -1;
      // In mode 17, the level follows the count of set bits 0-8 of unlockMask. With fewer than two
      // bits, the level is that count plus difficulty minus 2, but not below 0. Otherwise every
      // three bits beyond two add one to difficulty, capped at 4; for example, five bits with
      // difficulty 1 give (5-2)/3 + 1 = 2.
      if(current.mode == 17) {
         int cleared = 0;

         for(int bit = 0; bit < 9; ++bit) {
            if((current.unlockMask & 1 << bit) != 0) {
               ++cleared;
            }
         }

         if(cleared < 2) {
            unit.ai.level = Math.max(cleared + (current.difficulty - 2), 0);
            return;
         }

         cleared -= 2;
         unit.ai.level = Math.min(4, cleared / 3 + current.difficulty);
         return;
      }

      if(current.mode == 256) {
         unit.ai.level = 2;
      } else if(current.mode == 1041) {
         // With a stage above zero the level is rank - 1. Otherwise it is score divided by 200
         // (300 with touch controls), so a score of 650 gives level 3 without touch. Both are
         // capped at 4, the last row of the per-level tables.
         unit.ai.level = current.progress.stage > 0?Math.min(4, unit.rank - 1):Math.min(4, current.progress.score / (Platform.touchControls?300:200));
      } else if(current.mode == 512) {
         unit.ai.level = 1;
      } else {
         unit.ai.level = current.difficulty;
      }

   }

   // Appends key presses to the active fighter's input queue.
   static final void queueInput(String keys) {
      // Writes to aiFighter, not to a passed unit, so callers set aiFighter first.
      if(aiFighter.ai != null) {
         // 69 is 'E'. Each 'E' is replaced by the same randomly chosen A or B throughout the
         // string.
         if(keys.indexOf(69) > 0) {
            keys = keys.replace('E', GameLoader.randomInt(0, 1) == 0?'A':'B');
         }

         if(keys.length() > 0) {
            // 43 is '+'. Strings written as key+ and key- pairs put think into hold mode, where
            // each pair presses or releases one key per frame.
            aiFighter.ai.holdMode = keys.indexOf(43) > 0;
            // Appends, so a new string runs after any keys still waiting.
            aiFighter.ai.inputQueue = aiFighter.ai.inputQueue == null?keys:aiFighter.ai.inputQueue + keys;
            aiFighter.ai.heldKey = 0;
            int[] range = DASH_WEIGHTS[Platform.touchControls?1:0][aiFighter.ai.level];
            // Longer strings get a random pause from DASH_WEIGHTS, by level, before their first
            // key; a fighter with control type 0 always gets one frame.
            aiFighter.ai.holdFrames = keys.length() > 3?GameLoader.randomInt(range[0], range[1]):0;
            if(aiFighter.controlType == 0) {
               aiFighter.ai.holdFrames = 1;
            }
         }
      }

   }

   // Splits a '|' separated script into the command queue; returns false if an "if" condition fails.
   static final boolean runScript(String script, GameUnit unit, int group) {
      boolean done = false;
      // With a unit, its ai record becomes aiState and side-0 units are refused. With null, the
      // current aiState is used.
      if(unit != null) {
         aiState = unit.ai;
         if(unit.side == 0) {
            return done;
         }
      }

      // Each '|' piece becomes one row of aiState.commands after the rows already queued. An empty
      // string marks the end of a row's words, and processQueue relies on that marker.
      int count = GameLoader.splitBy(parts, script, '|');
      int part = 0;

      while(true) {
         if(part >= count) {
            // Reached only when every piece was taken; the group number is stored on the ai
            // record.
            aiState.groupIndex = group;
            done = true;
            break;
         }

         int tokens = GameLoader.splitBy(aiState.commands[aiState.commandCount], parts[part], ';');
         // A repeat row is not kept. It evaluates its count n and appends n-1 copies of the
         // previous row, so that row runs n times in all.
         if(aiState.commands[aiState.commandCount][0].equals("repeat")) {
            int times = evaluateCondition(aiState.commands[aiState.commandCount][1]) - 1;

            for(int copy = 0; copy < times; ++copy) {
               int pos = 0;

               while(aiState.commands[aiState.commandCount - 1][pos].length() > 0) {
                  aiState.commands[aiState.commandCount][pos] = aiState.commands[aiState.commandCount - 1][pos];
                  ++pos;
               }

               aiState.commands[aiState.commandCount++][pos] = "";
            }
         } else if(aiState.commands[aiState.commandCount][0].equals("if")) {
            // A false condition empties the whole queue, including rows queued before this call,
            // and the method returns false. A true condition row is overwritten by the next piece.
            if(evaluateCondition(aiState.commands[aiState.commandCount][1]) == 0) {
               aiState.commandCount = 0;
               break;
            }
         } else {
            aiState.commands[aiState.commandCount++][tokens] = "";
         }

         ++part;
      }

      return done;
   }

   public static void loadMove(int set, int trial) {
      StringBuffer buffer = new StringBuffer();
      app.io.StringTable trialSet = stringGroup.tables[set];
      // Trial tables store two strings per trial: the page text at trial*2 and the ';' header at
      // trial*2+1. A trial index past the last pair ends the trial through exitTrial.
      if(trialSet.size > 0) {
         if(trial < trialSet.size / 2) {
            String header = stringGroup.tables[set].strings[trial * 2 + 1];
            int first = 1;
            int fieldCount = GameLoader.splitBy(fields, header, ';');
            BattleHud.textOffset = 0;
            BattleHud.title = fields[0];
            FightEngine.setPowerLevel(fighters[FightMenu.activePlayer], 0);
            // Both fighters are set to control type 0 before the modifiers run, so a C or c code
            // can then override either one.
            fighters[0].controlType = 0;
            fighters[1].controlType = 0;
            fighters[0].cursorState = 1;
            fighters[1].cursorState = 1;
            current.maxRounds = 1;
            current.regenMode = 1;
            current.unlockMode = 0;
            current.autoMeter = 3;
            int lineCount = GameLoader.splitBy(parts, stringGroup.tables[set].strings[trial * 2], '|');

            for(int line = 0; line < lineCount; ++line) {
               BattleHud.pageTexts[line] = parts[line];
            }

            // The null after the last page marks the end of the page list.
            BattleHud.pageTexts[lineCount] = null;
            BattleHud.currentText = parts[0];
            BattleHud.trialStepCount = fieldCount - 1;
            BattleHud.pageIndex = 0;
            BattleHud.highlightCount = 0;
            BattleHud.scale2 = 1.0F;
            setText(BattleHud.pageTexts, lineCount);
            BattleState.menuState = 0;
            aiState = fighters[FightMenu.activePlayer].ai;
            aiState.requiredHits = 0;
            aiState.scriptLength = 0;
            aiState.triggerMode = 0;
            aiState.keyHold = 0;
            resetInput(FightMenu.activePlayer);
            finalMessage = null;
            practiceMode = false;
            // a short leading field holds trial modifiers
            if(fields[0].length() < 8 && fields[0].charAt(0) < '\u007f' && fields[0].charAt(0) != '~') {
               first = 2;
               --BattleHud.trialStepCount;
               BattleHud.title = fields[1];
               applyModifiers(fields[0]);
            }

            // The quote modifier set finalMessage to the empty string, so the last header field is
            // taken as the closing message and is not counted as a step.
            if(finalMessage != null) {
               finalMessage = fields[fieldCount - 1];
               --BattleHud.trialStepCount;
               --fieldCount;
            }

            if(aiState.requiredHits > 0) {
               BattleHud.title += "\r(" + aiState.requiredHits + localize(" HITS)");
            }

            selectedTrial = trial;
            // Step -1 makes advanceCombo, called at the end, start the first step.
            aiState.step = -1;
            BattleHud.menuOffsetX = 50.0F;
            BattleHud.menuStartX = 50.0F;

            for(int field = first; field < fieldCount; ++field) {
               // Each step field is split on '/' into: type character plus name, input notation,
               // an optional repeat count, the move name, and an optional opponent script. With
               // three parts the move name sits at index 2; with four or more the count comes
               // first.
               int partCount = GameLoader.splitBy(parts, fields[field], '/');
               BattleHud.slotValues[field - first] = parts[1];
               buffer.setLength(0);

               // mirror the directional notation for the other side
               for(int pos = 0; pos < parts[1].length(); ++pos) {
                  // For example "236A" becomes "214A"; characters other than 1, 3, 4, 6, 7 and 9
                  // are copied unchanged.
                  char key = parts[1].charAt(pos);
                  switch(key) {
                  case '1':
                     key = '3';
                     break;
                  case '3':
                     key = '1';
                     break;
                  case '4':
                     key = '6';
                     break;
                  case '6':
                     key = '4';
                     break;
                  case '7':
                     key = '9';
                     break;
                  case '9':
                     key = '7';
                     break;
                  default:
                     break;
                  }

                  buffer.append(key);
               }

               BattleHud.slotDefaults[field - first] = buffer.toString();
               // A count of 0 is stored as 1; the label shows a count only when it is above 1.
               int count = partCount > 3?Integer.parseInt(parts[2]):1;
               stepCounts[field - first] = count == 0?1:count;
               stepNames[field - first] = parts[0].substring(1);
               stepTypes[field - first] = parts[0].charAt(0);
               stepMoves[field - first] = partCount > 3?parts[3]:parts[2];
               fighters[FightMenu.activeSide].ai.scriptLength = 0;
               if(partCount > 4) {
                  // A fifth part scripts the opponent for this step and sets it to control type 0.
                  // The opponent's script length is cleared first, so a step without one leaves it
                  // unscripted.
                  loadScript(fighters[FightMenu.activeSide], parts[4]);
                  fighters[FightMenu.activeSide].controlType = 0;
                  opponentScript = parts[4];
               } else {
                  opponentScript = null;
               }

               BattleHud.slotLabels[field - first] = parts[0].substring(1) + (count > 1?" (0/" + count + ")":"");
               GameLoader.platform.setFont(FightMenu.colorFont);
               // The label and input columns grow to the widest text measured at 0.3 scale,
               // starting from 50.
               float nameWidth = GameLoader.platform.measureText(BattleHud.slotLabels[field - first]) * 0.3F;
               if(nameWidth > BattleHud.menuOffsetX) {
                  BattleHud.menuOffsetX = nameWidth;
               }

               GameLoader.platform.setFont(FightMenu.symbolFont);
               float inputWidth = GameLoader.platform.measureText(parts[1]) * 0.3F;
               if(inputWidth > BattleHud.menuStartX) {
                  BattleHud.menuStartX = inputWidth;
               }
            }

            showMessage("", 1000, 0);
            advanceCombo();
            GameLoader.platform.checkOption(true, trial % 2);
            return;
         }

         FightEngine.exitTrial();
      }

   }

   public static void advanceCombo() {
      aiState = fighters[FightMenu.activePlayer].ai;
      // Called once per matched move. A step below trialStepCount advances; anything past that
      // ends the trial.
      if(aiState.step < BattleHud.trialStepCount) {
         int finished = aiState.step;
         // -1 means a freshly loaded trial: start step 0 with its repeat count.
         if(finished < 0) {
            aiState.repeats = stepCounts[0];
            aiState.progress = 0;
            aiState.step = 0;
         } else {
            ++aiState.progress;
            // Example with two steps and counts {1, 3}: the first match finishes step 0 and moves
            // to step 1 with repeats 3. The next two matches only update its label to (1/3) and
            // (2/3), and the third finishes the trial.
            if(aiState.progress == aiState.repeats) {
               ++aiState.step;
               if(aiState.step == BattleHud.trialStepCount) {
                  // Finishing the last step with fewer hits than requiredHits undoes the step
                  // change and resets comboCount, so the last step has to be done again.
                  if(fighters[FightMenu.activePlayer].comboHits < aiState.requiredHits) {
                     aiState.progress = 0;
                     --aiState.step;
                     fighters[FightMenu.activePlayer].comboCount = 0;
                     return;
                  }

                  if(aiState.repeats > 1) {
                     BattleHud.slotLabels[finished] = stepNames[finished] + " (" + aiState.progress + "/" + aiState.repeats + ")";
                  }

                  // restartRound either loads the next trial or, in practice, rewinds this one.
                  restartRound();
               } else {
                  if(aiState.repeats > 1) {
                     BattleHud.slotLabels[finished] = stepNames[finished] + " (" + aiState.progress + "/" + aiState.repeats + ")";
                  }

                  aiState.repeats = stepCounts[aiState.step];
                  aiState.progress = 0;
                  GameLoader.playSound(24);
               }

               if(aiState.stepType != 45) {
                  BattleHud.scroll(-0.125F);
               }
            } else {
               if(aiState.repeats > 1) {
                  BattleHud.slotLabels[finished] = stepNames[finished] + " (" + aiState.progress + "/" + aiState.repeats + ")";
               }

               BattleHud.blinkCounter = 20;
            }
         }

         // stepType and moveName are what checkStep and the other check methods compare each move
         // against.
         int stepIndex = aiState.step;
         aiState.stepType = stepTypes[stepIndex];
         aiState.moveName = stepMoves[stepIndex];
         BattleHud.highlightCount = stepIndex;
      } else {
         FightEngine.exitTrial();
      }

   }

   static void resetInput(int player) {
      // Clears every input record of the player and drops flags 0 to 8, so no key stays held
      // between script steps or trials.
      Platform.inputBits[player] = 0;
      Platform.inputPrev[player] = 0;
      Platform.inputHeld[player] = 0;
      Platform.inputRepeat[player] = 0;
      Platform.inputTimer[player] = 0;

      for(int key = 0; key <= 8; ++key) {
         fighters[player].flags[key] = false;
      }

   }

   public static void restartRound() {
      // Outside practice, both players' inputs are cleared and the next trial is loaded. In
      // practice, the active player's step count restarts, its script stops and practice ends;
      // that branch uses aiState as set before the call.
      if(!practiceMode) {
         for(int player = 0; player < 2; ++player) {
            resetInput(player);
         }

         GameLoader.playSound(14);
         loadMove(FightMenu.questIndex, selectedTrial + 1);
      } else {
         initFighter(fighters[FightMenu.activePlayer]);
         practiceMode = false;
         aiState.scriptLength = 0;
         aiState.scriptPos = 0;
         aiState.triggerMode = 0;
         resetInput(FightMenu.activePlayer);
      }

   }

   public static void initFighter(GameUnit unit) {
      // Rewinds step tracking to step 0 without touching the rest of the trial, and resets the
      // first label to (0/n) when that step repeats.
      unit.ai.step = 0;
      unit.ai.repeats = stepCounts[0];
      unit.ai.progress = 0;
      unit.ai.stepType = stepTypes[0];
      unit.ai.moveName = stepMoves[0];
      if(unit.ai.repeats > 1) {
         BattleHud.slotLabels[0] = stepNames[0] + " (0/" + unit.ai.repeats + ")";
      }

      BattleHud.highlightCount = 0;
   }

   // Returns true when there is no live attack to respond to.
   private static boolean noThreat() {
      // A threat counts as live while its label is set and its scale is above zero. A dead one is
      // dropped here so the guard states can end.
      boolean gone = true;
      if(threat != null) {
         if(threat.label != null && !(threat.transform.scale <= 0.0F)) {
            gone = false;
         } else {
            threat = null;
         }
      }

      return gone;
   }

   private static EntityData findProjectile(GameUnit unit) {
      // Index 0 is the fighter's own body, so the search starts at 1 and returns the first live
      // projectile.
      for(int body = 1; body < unit.effects.length; ++body) {
         EntityData candidate = unit.effects[body];
         if(candidate.label != null && candidate.projectile && candidate.transform.scale > 0.0F) {
            return candidate;
         }
      }

      return null;
   }

   private static String reactToProjectile() {
      String reaction = null;
      EntityData projectile = findProjectile(aiOpponent);
      String input;
      if(projectile != null) {
         // Distance is measured between the projectile and aiFighter's body. A one-digit result is
         // a state number for state 7 to enter; a longer result is a key string to queue.
         float distance = Math.abs(projectile.posX - aiFighter.effects[0].posX);
         // The sprite name is tested as a substring of a ';'-joined list, and the two lists get
         // separate responses with per-fighterType distance cut-offs. For example, type 0 at
         // distance 100 from the first list enters state 6 or 5, or queues "24A".
         if("MagicHigh;MagicAir;HugeBomb;BombFast;BombSlow;IceBolt;".contains(projectile.spriteName)) {
            threat = projectile;
            dodgeTarget = projectile;
            switch(aiFighter.fighterType) {
            case 0:
               if(distance < 130.0F) {
                  input = chooseValue(6, 5, "24A");
               } else {
                  input = chooseValue(6, 5, "22B");
               }
               break;
            case 4:
               if(distance < 60.0F) {
                  input = chooseEither(6, 5);
               } else if(distance < 170.0F) {
                  input = "26B";
               } else {
                  // Type 4 ignores distant projectiles and falls back to the body check below.
                  input = null;
               }
               break;
            default:
               if(distance < 130.0F) {
                  input = chooseEither(6, 5);
               } else {
                  input = "86 #22 B";
               }
            }
         } else if(";MagicLow;SneakBombSlow;SneakBombFast;".contains(projectile.spriteName)) {
            threat = projectile;
            dodgeTarget = projectile;
            switch(aiFighter.fighterType) {
            case 0:
               if(distance < 130.0F) {
                  input = chooseValue(6, 5, "86 #19 B");
               } else {
                  input = "86";
               }
               break;
            case 4:
               if(distance < 60.0F) {
                  input = chooseEither(6, 5);
               } else if(distance < 160.0F) {
                  input = "26A";
               } else {
                  input = null;
               }
               break;
            default:
               if(distance < 130.0F) {
                  input = chooseEither(6, 5);
               } else {
                  input = "86 #22 B";
               }
            }
         } else {
            input = null;
         }
      } else {
         input = null;
      }

      // Without a projectile response, the opponent's body becomes dodgeTarget. When its stateC is
      // 1 and the gap is near or close, "2+D+D-2-" is returned. When stateC is 1 but the gap is
      // larger, dodgeTarget stays set and null is returned. Any other stateC clears dodgeTarget.
      if(input == null || input.length() == 0) {
         dodgeTarget = aiOpponent.effects[0];
         switch(aiOpponent.effects[0].transform.stateC) {
         case 1:
            if(!aiState.isNear && !aiState.isClose) {
               return reaction;
            }

            return "2+D+D-2-";
         default:
            dodgeTarget = null;
         }
      }

      reaction = input;
      return reaction;
   }

   private static void enterState(int newState, String argument) {
      switch(newState) {
      case 4:
         queueInput("8+6+6-8-");
         // The timer sets how many frames state 4 holds forward before it tries an attack with
         // range index FRAME_DATA entry 4.
         aiState.timer = GameLoader.randomInt(2, 5) + 16;
         break;
      case 5:
         press(aiFighter.backKey);
         break;
      case 6:
         // Reads threat, so state 6 may only be entered with threat set; stateC 1 adds the down
         // key.
         if(threat.transform.stateC == 1) {
            press(aiFighter.downKey);
         }

         press(1);
         press(3);
         break;
      case 8:
      case 9:
         // States 8 and 9 get a timer that shrinks with level: 120-160 frames at level 0, 40-80 at
         // level 4.
         aiState.timer = GameLoader.randomInt(120 - aiState.level * 20, 160 - aiState.level * 20);
         break;
      default:
         break;
      }

      // The new state takes effect from the next updateState call.
      aiState.stateId = newState;
   }

   static final void checkStepReset(GameUnit unit) {
      // Mode 512 only. stepType holds the char code of the step's leading character (set in
      // loadMove), and steps of type 45 or 66 restart from step 0 whenever this is called for the
      // active player.
      if(unit.side == FightMenu.activePlayer && current.mode == 512 && (unit.ai.stepType == 45 || unit.ai.stepType == 66)) {
         initFighter(unit);
      }

   }

   static final void checkStep(GameUnit unit, int type) {
      // Advances when the active player's body move name equals the step's moveName and the step
      // type matches the one the caller reports.
      if(unit.side == FightMenu.activePlayer && current.mode == 512 && unit.ai.stepType == type && unit.effects[0].nameText.equals(unit.ai.moveName)) {
         advanceCombo();
      }

   }

   static final void checkThrowStep(GameUnit attacker, GameUnit target) {
      // Type 71 steps advance when the attacker is on the active side and the target, at
      // comboCount 1, is in the move that its own step record names.
      if(attacker.side == FightMenu.activeSide && current.mode == 512 && target.effects[0].nameText.equals(target.ai.moveName) && target.comboCount == 1 && target.ai.stepType == 71) {
         advanceCombo();
      }

   }

   static final void checkHitStep(GameUnit attacker, GameUnit target) {
      // The attacker's owner move name is compared with the step move kept in the target's ai
      // record. Only the first hit (comboCount at most 1) counts, for types 42 and 45, or for 49
      // when the attack is bold.
      if(attacker.side == FightMenu.activeSide && current.mode == 512 && attacker.attributes.owner != null && attacker.attributes.owner.nameText.equals(target.ai.moveName) && target.comboCount <= 1 && (target.ai.stepType == 42 || target.ai.stepType == 45 || target.ai.stepType == 49 && attacker.attributes.bold)) {
         advanceCombo();
      }

   }

   static final void tryCounter(GameUnit unit) {
      // Control type 1 only, and queueInput acts on aiFighter, which must be this unit. A busy
      // unit whose comboTimer turned positive is freed and made ready; otherwise units at level 2
      // and up try to punish while comboTimer is negative and canHit holds.
      if(unit.controlType == 1) {
         if(unit.ai.busy && unit.comboTimer > 0) {
            unit.ai.busy = false;
            unit.ready = true;
         } else if(unit.ai.level > 1 && unit.comboTimer < 0 && unit.ai.canHit) {
            String input;
            if(unit.ai.aggression > 0) {
               input = selectAction(unit, unit.ai.rangeIndex, 2);
               // With aggression, a move from column 2 of the current range is taken only when its
               // input uses D. Otherwise, on half the rolls and within a gap of 100, the fighter's
               // FALLBACKS string is queued.
               if(input != null && input.length() > 0 && input.contains("D")) {
                  queueInput(input);
               } else {
                  input = null;
               }
            } else {
               input = null;
            }

            if(input == null && GameLoader.randomSeeded(0, 99) < 50 && unit.ai.gap < 100.0F && (unit.ai.aggression > 0 || unit.ai.level > 1)) {
               String fallback = FALLBACKS[unit.fighterType];
               if(fallback.length() > 0) {
                  queueInput(fallback);
               }
            }
         }
      }

   }

   // Runs one frame of scripted or computer control for the fighter.
   static final void think(GameUnit fighter, GameUnit opponent) {
      int index = 0;
      // Caches both bodies and the shared pointers; every helper called below acts through them.
      selfBody = fighter.effects[0];
      opponentBody = opponent.effects[0];
      BattleState.aiFighter = fighter;
      BattleState.aiOpponent = opponent;
      aiState = fighter.ai;
      // While a script is loaded the CPU branch never runs; after the script step only queued keys
      // are played.
      if(aiState.scriptLength > 0) {
         // Each key token sets delay to 1, so the next token waits one frame while the key is
         // down.
         if(aiState.delay > 0) {
            --aiState.delay;
            return;
         }

         boolean advance;
         // By default the next token runs only once queued keys are done and the fighter is ready;
         // the wait modes below override this.
         if(aiState.inputQueue == null && fighter.ready) {
            advance = true;
         } else {
            advance = false;
         }

         // triggerMode, set by an H token, adds an automatic response every frame. Mode 1 presses
         // key 4 while stunTime is positive and mode 2 while hurtTime is positive. Mode 3 presses
         // keys 1, 2, 4 and back under its listed conditions, and mode 4 presses 1 and 2 together
         // when power and the other conditions allow.
         switch(aiState.triggerMode) {
         case 1:
            if(fighter.stunTime > 0.0F) {
               press(4);
            }
            break;
         case 2:
            if(fighter.hurtTime > 0.0F) {
               press(4);
            }
            break;
         case 3:
            if(fighter.animState == 54 && fighter.comboTimer < 0 && !fighter.knockdown && fighter.jumpPhase == 1 && fighter.attributes.owner.hitCount == 0 && fighter.ai.inputQueue == null) {
               press(1);
               press(2);
               press(4);
               press(fighter.backKey);
               fighter.ai.heldKey = 0;
               fighter.ai.holdFrames = 0;
            }
            break;
         case 4:
            if(fighter.animState != 15 && fighter.animState != 9 && selfBody.transform.scale == 0.0F && selfBody.posY == 10.0F && fighter.idleTime > 10 && fighter.power >= powerCost && fighter.comboTimer > 0 && fighter.throwSpeed == 0 && opponent.animState != 52) {
               // If only one of keys 1 and 2 is down, both are released this frame so they can be
               // pressed together on the next one.
               if((Platform.inputBits[fighter.side] & 3) != 0 && (Platform.inputBits[fighter.side] & 3) != 3) {
                  Platform.inputBits[fighter.side] &= ~3;
                  break;
               }

               press(1);
               press(2);
            }
            break;
         default:
            break;
         }

         GameUnit unit = fighter;
         // A positive waitMode counts frames, and the next token runs on the frame it reaches 0;
         // "A.10" presses A and then waits about ten frames.
         if(aiState.waitMode > 0) {
            --aiState.waitMode;
            if(aiState.waitMode == 0) {
               advance = true;
            } else {
               advance = false;
            }
         } else if(aiState.waitMode == -1) {
            if(fighter.recovery > 0 && fighter.effects[0].transform.phase == 1) {
               aiState.waitMode = 0;
               advance = true;
            } else {
               advance = false;
            }
         } else if(aiState.waitMode == -2) {
            if(fighter.counterTime > 0.0F) {
               press(1);
               press(2);
               Platform.inputHeld[fighter.side] = 0;
               aiState.waitMode = 0;
            }

            advance = false;
         } else if(aiState.waitMode == -3) {
            if(fighter.animState == 0 && advance) {
               aiState.waitMode = 0;
            } else {
               advance = false;
            }
         } else if(aiState.waitMode == -11) {
            if(opponentBody.transform.phase == 2) {
               aiState.waitMode = 0;
               advance = true;
            } else {
               if(aiState.triggerMode != 5) {
                  EntityData incoming = InputHandler.findTargetMove(fighter, opponent, false);
                  if(incoming != null) {
                     if(incoming.transform.stateC == 1) {
                        press(fighter.downKey);
                     }

                     press(incoming.scaleCount < 0?5:6);
                  }
               }

               advance = false;
            }
         } else if(aiState.waitMode == -12) {
            if(opponent.animState == 3 && Math.abs(opponentBody.velY) < 4.0F && Math.abs(selfBody.posX - opponentBody.posX) < 140.0F) {
               aiState.waitMode = 0;
               advance = true;
            } else {
               advance = false;
            }
         } else if(aiState.waitMode == -4) {
            if(aiState.distance < 0) {
               advance = Math.abs(fighter.effects[0].posX - opponent.effects[0].posX) > -aiState.distance;
               if(!advance && fighter.ready) {
                  press(fighter.backKey);
               } else {
                  resetInput(fighter.side);
               }
            } else if(aiState.distance > 0) {
               advance = Math.abs(fighter.effects[0].posX - opponent.effects[0].posX) < aiState.distance;
               if(!advance && fighter.ready) {
                  press(fighter.forwardKey);
               } else {
                  resetInput(fighter.side);
               }
            }
         }

         // Tokens run one per frame, since every token except the fighter selectors 0 and 1 sets
         // advance to false. Inputs and flags are cleared before each token, so a token's keys
         // last only until the next one.
         while(advance) {
            Platform.inputBits[unit.side] = 0;
            Platform.inputHeld[unit.side] = 0;

            for(int key = 0; key < unit.flags.length; ++key) {
               unit.flags[key] = false;
            }

            // At the end of the script, scripted control stops and normal control resumes next
            // frame.
            if(fighter.ai.scriptPos >= fighter.ai.scriptLength) {
               fighter.ai.scriptLength = 0;
               fighter.ai.holding = false;
               resetInput(fighter.side);
               break;
            }

            String token = fighter.ai.script[fighter.ai.scriptPos++];
            // Each suffix picks the wait mode listed above. ?N also stores N, negated when the
            // fighters are already closer than N, so ?80 at a gap of 50 backs away until farther
            // than 80.
            if(token.contains(".")) {
               aiState.waitMode = Integer.parseInt(token.substring(token.indexOf(46) + 1));
            } else if(token.contains(",")) {
               aiState.waitMode = -1;
            } else if(token.contains("*")) {
               aiState.waitMode = -2;
            } else if(token.contains("_")) {
               aiState.waitMode = -3;
            } else if(token.contains("?")) {
               aiState.waitMode = -4;
               aiState.distance = Integer.parseInt(token.substring(token.indexOf(63) + 1));
               if(Math.abs(unit.effects[0].posX - opponent.effects[0].posX) < aiState.distance) {
                  aiState.distance = -aiState.distance;
               }
            } else if(token.contains("%")) {
               aiState.waitMode = -11;
            } else if(token.contains("'")) {
               aiState.waitMode = -12;
            } else {
               aiState.waitMode = 0;
            }

            if(token.contains("+")) {
               aiState.holding = true;
            }

            if(token.contains("-")) {
               aiState.holding = false;
            }

            // The first character selects the action. Digits 2-9 are numpad directions resolved
            // through the unit's own back and forward keys, so scripts work on either side; 5
            // releases everything.
            switch(token.charAt(0)) {
            // 0 and 1 switch the target fighter and read the next token in the same frame; later
            // tokens and the queue then act on that fighter.
            case '0':
               unit = fighters[0];
               BattleState.aiFighter = unit;
               aiState = unit.ai;
               advance = true;
               continue;
            case '1':
               unit = fighters[1];
               BattleState.aiFighter = unit;
               aiState = unit.ai;
               advance = true;
               continue;
            case '2': {
               press(unit.downKey);
               aiState.delay = 1;
               int downKey = unit.downKey;
               advance = false;
               continue;
            }
            case '3':
               press(unit.backKey);
               press(unit.downKey);
               aiState.delay = 1;
               advance = false;
               continue;
            case '4':
               press(unit.backKey);
               aiState.delay = 1;
               advance = false;
               continue;
            case '5':
               resetInput(unit.side);
               aiState.delay = 1;
               advance = false;
               continue;
            case '6':
               press(unit.forwardKey);
               aiState.delay = 1;
               advance = false;
               continue;
            case '7':
               press(unit.backKey);
               press(unit.upKey);
               aiState.delay = 1;
               advance = false;
               continue;
            case '8':
               press(unit.upKey);
               aiState.delay = 1;
               advance = false;
               continue;
            case '9':
               press(unit.forwardKey);
               press(unit.upKey);
               aiState.delay = 1;
               advance = false;
               continue;
            case '<':
               queueInput("44");
               advance = false;
               continue;
            case '>':
               queueInput("66");
               advance = false;
               continue;
            case 'A':
               press(1);
               aiState.delay = 1;
               advance = false;
               continue;
            case 'B':
               press(2);
               aiState.delay = 1;
               advance = false;
               continue;
            case 'C':
               press(3);
               aiState.delay = 1;
               advance = false;
               continue;
            case 'D':
               press(4);
               aiState.delay = 1;
               advance = false;
               continue;
            case 'E':
               press(1);
               press(2);
               aiState.delay = 1;
               advance = false;
               continue;
            case 'F':
               press(3);
               press(4);
               aiState.delay = 1;
               advance = false;
               continue;
            case 'H':
               // H with a digit sets triggerMode. H0 stops the script, clears the unit's input,
               // rewinds the opponent's trial step and ends practice.
               aiState.triggerMode = token.charAt(1) - 48;
               if(aiState.triggerMode == 0) {
                  aiState.scriptLength = 0;
                  resetInput(unit.side);
                  initFighter(opponent);
                  practiceMode = false;
               }
               break;
            case 'P':
            // The digit picks move id digit - '1' + 28, so P1 is 28 and P2 is 29. In practice with
            // keyHold set, the move's key string is queued instead of the state being changed
            // directly.
            case 'p':
               if(practiceMode && aiState.keyHold > 0) {
                  queueInput(unit.getLabel(token.charAt(1) + 28 - 49));
                  advance = false;
                  continue;
               }

               FightEngine.changeState(unit, token.charAt(1) + 28 - 49, true);
               advance = false;
               continue;
            case 'S':
            // Queues the key string of move id digit - '1' + 33, with 'E' replaced by A for
            // lowercase and B for uppercase.
            case 's':
               queueInput(unit.getLabel(token.charAt(1) + 33 - 49).replace('E', token.charAt(0) == 's'?'A':'B'));
               advance = false;
               continue;
            case 'V':
            case 'v': {
               // V and W hold forward through the flag and press key 3 or key 1.
               unit.flags[unit.forwardKey] = true;
               press(3);
               aiState.delay = 1;
               int forwardKey = unit.forwardKey;
               advance = false;
               continue;
            }
            case 'W':
            case 'w': {
               unit.flags[unit.forwardKey] = true;
               press(1);
               aiState.delay = 1;
               int forwardKey = unit.forwardKey;
               advance = false;
               continue;
            }
            case 'Z':
               // Z0 empties power. Z1 and Z2 set it to impulseX or impulseY, the amounts checked
               // for the two power tiers, and Z3 fills it to maxPower.
               switch(token.charAt(1)) {
               case '0':
                  unit.power = 0.0F;
                  advance = false;
                  continue;
               case '1':
                  unit.power = unit.impulseX;
                  advance = false;
                  continue;
               case '2':
                  unit.power = unit.impulseY;
                  advance = false;
                  continue;
               case '3':
                  unit.power = unit.maxPower;
                  break;
               default:
                  break;
               }

               advance = false;
               continue;
            case '^':
               // ^ loops the script back to its first token.
               aiState.scriptPos = 0;
               advance = false;
               continue;
            case 'a': {
               press(unit.downKey);
               press(1);
               aiState.delay = 1;
               int downKey = unit.downKey;
               advance = false;
               continue;
            }
            case 'b': {
               press(unit.downKey);
               press(2);
               aiState.delay = 1;
               int downKey = unit.downKey;
               advance = false;
               continue;
            }
            case 'c': {
               press(unit.downKey);
               press(3);
               aiState.delay = 1;
               int downKey = unit.downKey;
               advance = false;
               continue;
            }
            case 'd': {
               press(unit.downKey);
               press(4);
               aiState.delay = 1;
               int downKey = unit.downKey;
               advance = false;
               continue;
            }
            default:
               break;
            }

            advance = false;
         }

         // A script step that queued no keys ends the frame. Otherwise the queued keys are played
         // below for the fighter the script last selected.
         if(aiState.inputQueue == null) {
            return;
         }

         fighter = unit;
      }

      if(aiState.inputQueue != null) {
         // Keys play one at a time: a pressed key is released after releaseTimer frames, a pause
         // counts down holdFrames, and only then is the next character taken.
         if(aiState.heldKey > 0) {
            if(aiState.releaseTimer > 0) {
               --aiState.releaseTimer;
            } else {
               release(aiState.heldKey);
               aiState.heldKey = 0;
            }
         } else if(aiState.holdFrames > 0) {
            // Pause frames count only while the body's zeroTimer is not positive, and all keys
            // stay released during the pause.
            if(fighter.effects[0].zeroTimer <= 0.0F) {
               --aiState.holdFrames;
            }

            Platform.inputBits[fighter.side] = 0;
         } else if(aiState.inputQueue.length() == 0) {
            // An emptied queue is dropped so scripts and the CPU can act again.
            aiState.inputQueue = null;
            release(aiState.heldKey);
         } else {
            char next = aiState.inputQueue.charAt(0);

            int pos;
            for(pos = 1; next == ' '; ++pos) {
               next = aiState.inputQueue.charAt(pos);
            }

            // "#n " sets a pause of n frames before the next key
            if(next == '#') {
               int end;
               for(end = pos; aiState.inputQueue.charAt(end) != ' '; ++end) {
               }

               // The pause is n - 1 frames on top of the current one: "#12 26A" waits 11 more
               // frames, then plays 2, 6 and A. The number must end with a space.
               aiState.holdFrames = Integer.parseInt(aiState.inputQueue.substring(pos, end)) - 1;
               ++end;
               aiState.inputQueue = aiState.inputQueue.substring(end);
               return;
            }

            aiState.inputQueue = aiState.inputQueue.substring(pos);
            int code = InputHandler.resolveKeyValue(fighter, next);
            // In hold mode each key is followed by '+' to press or '-' to release, one pair per
            // frame: "2+D+D-2-" presses down, presses D, releases D, then releases down.
            if(aiState.holdMode) {
               if(aiState.inputQueue == null) {
                  release(code);
                  return;
               }

               if(aiState.inputQueue.charAt(0) == '+') {
                  press(code);
               } else {
                  release(code);
               }

               aiState.inputQueue = aiState.inputQueue.substring(1);
               if(aiState.inputQueue.length() == 0) {
                  aiState.inputQueue = null;
               }

               return;
            }

            // Outside hold mode the key is pressed now and released keyHold frames later; a trial
            // D modifier sets keyHold.
            press(code);
            aiState.heldKey = code;
            aiState.releaseTimer = aiState.keyHold;
         }
      } else if(fighter.controlType != 0) {
         // Fixed control types: 2 guards while guardTime lasts and 5 guards always; 3 and 4 do
         // nothing; 6 holds up and 7 holds down. Any other type, including 1, runs the CPU.
         switch(fighter.controlType) {
         case 2:
         case 5: {
            if(!(fighter.guardTime > 0.0F) && fighter.controlType != 5) {
               break;
            }

            for(int key = 0; key <= 8; ++key) {
               release(key);
            }

            // guardTime wears down only on frames when the opponent is ready and not in animState
            // 59.
            if(fighter.controlType == 2 && opponent.ready && opponent.animState != 59) {
               fighter.guardTime -= decayRate;
            }

            EntityData incoming = InputHandler.findTargetMove(fighter, opponent, false);
            if(incoming != null) {
               if(incoming.transform.stateC == 1) {
                  press(fighter.downKey);
               }

               // The sign of the attack's scaleCount picks key 5 or 6, and attacks with stateC 1
               // add the down key.
               press(incoming.scaleCount < 0?5:6);
            }
            break;
         }
         case 3:
         case 4:
            break;
         case 6:
            for(; index < 8; ++index) {
               release(index);
            }

            press(fighter.upKey);
            break;
         case 7:
            for(; index < 8; ++index) {
               release(index);
            }

            press(fighter.downKey);
            break;
         default: {
            // Senses the situation for this frame: the gap, whether the opponent body can be hit,
            // and the close, near and far bands from FRAME_DATA.
            int[] ranges = FRAME_DATA[fighter.fighterType];
            aiState.gap = Math.abs(selfBody.posX - opponentBody.posX);
            aiState.opponentRising = opponentBody.posY > 10.0F && opponentBody.velY > 0.0F;
            aiState.opponentFalling = opponentBody.posY > 30.0F && opponentBody.velY < 0.0F;
            // canHit needs the opponent body's scale in (attackThreshold, 0] and a hitCounter
            // below 7 - level, so a level 4 CPU stops at 3.
            aiState.canHit = opponentBody.transform.scale <= 0.0F && opponentBody.transform.scale > fighter.attackThreshold && opponent.hitCounter < 7 - aiState.level;
            aiState.isClose = aiState.gap <= 45.0F && opponentBody.posY == 10.0F && opponentBody.transform.scale == 0.0F;
            aiState.isNear = aiState.gap < ranges[5];
            aiState.isFar = aiState.gap > ranges[6];
            aiState.canAct = fighter.ready && selfBody.posY == 10.0F;
            if(current.mode == 1041 && current.progress.stage <= 0) {
               aiState.aggression = 0;
            } else {
               // aggression is 1 when hp is under 30 or mode bit 0x1000 is set, plus one when the
               // opponent's roundWins has reached maxRounds. It is 0 in mode 1041 while the stage
               // is not above 0.
               aiState.aggression = !(fighter.hp < 30.0F) && (current.mode & 0x1000) == 0?0:1;
               if(opponent.roundWins >= current.maxRounds) {
                  ++aiState.aggression;
               }
            }

            aiState.opponentFell = opponent.comboTimer < 0 && opponentBody.posY < 10.0F;
            // Measured from the opponent's posX or from 512 minus posX, chosen by the sign of the
            // body's scaleCount.
            aiState.wallDistance = opponentBody.scaleCount > 0?opponentBody.posX:512.0F - opponentBody.posX;
            // Example for type 0: a gap of 100 is neither close, near (under 50) nor far (over
            // 170), so ranges[2] = 1 becomes the range index.
            aiState.rangeIndex = ranges[aiState.isClose?0:(aiState.isNear?1:(aiState.isFar?3:2))];
            // With an empty queue and the fighter able to act, the first if-script whose
            // conditions hold fills the queue.
            if(aiState.canAct && aiState.commandCount == 0) {
               for(; index < SCRIPTS[fighter.fighterType].length; ++index) {
                  String script = SCRIPTS[fighter.fighterType][index];
                  if(script.startsWith("if") && runScript(script, null, index + 1)) {
                     break;
                  }
               }
            }

            // Reflex checks: each one that fires presses its keys and skips the queue and state
            // machine this frame. roll is 1 to 3 and the first check needs level > roll - 1, so
            // level 0 passes only on roll 1, while level 2 and up pass on any roll.
            int stunRoll = GameLoader.randomInt(1, aiState.aggression > 0?2:3);
            int roll = GameLoader.randomInt(1, 3);
            if(aiState.level > roll - 1 && (fighter.stunTime == stunRoll || fighter.counterFlag > 0 && fighter.stunTime > 0.0F)) {
               press(4);
               break;
            }

            if(fighter.wakeupTime <= 0.0F && fighter.downTime >= roll && GameLoader.randomInt(1, 4 - aiState.aggression) == 1 && aiState.level > 1) {
               press(1);
               press(2);
               break;
            }

            if(fighter.counterTime == roll && GameLoader.randomInt(1, 4 - aiState.aggression) == 1 && aiState.superChoice < 2 && aiState.level > 1) {
               press(1);
               press(2);
               break;
            }

            if(fighter.hurtTime > 2.0F && fighter.hurtTime <= aiState.level + 3 && roll == 1) {
               press(4);
               break;
            }

            // The low byte of frameCount must be under level * 64, so this never fires at level 0
            // and always fires at level 4.
            if(fighter.animState == 13 && (fighter.frameCount & 0xff) < aiState.level * 64) {
               queueInput("46");
               break;
            }

            // Pops the next command row, then runs the current state.
            processQueue();
            updateState(aiState.stateId);
            // aiState is cleared after each CPU frame; later callers must set it again.
            aiState = null;
            break;
         }
         }
      }

   }

   private static final void press(int key) {
      // Keys are numbered from 1 and map to bit key - 1 of aiFighter's input word. A key of 0 or
      // below is ignored, so loops that release keys may start at 0.
      if(key > 0) {
         Platform.inputBits[aiFighter.side] |= 1 << key - 1;
      }

   }

   private static final void release(int key) {
      if(key > 0) {
         Platform.inputBits[aiFighter.side] &= ~(1 << key - 1);
      }

   }

   // Applies the trial modifier codes, each a letter followed by a digit.
   private static void applyModifiers(String modifiers) {
      // Each code reads the character after it before the switch, even codes the switch ignores,
      // so every code needs its digit. Unknown characters advance by one.
      for(int pos = 0; pos < modifiers.length(); ++pos) {
         int value = modifiers.charAt(pos + 1) - 48;
         switch(modifiers.charAt(pos)) {
         case '#':
            // '#' takes two digits: "#15" requires 15 combo hits.
            aiState.requiredHits = value * 10 + modifiers.charAt(pos + 2) - 48;
            pos += 2;
            break;
         case '\'':
            // The quote code only flags that the last header field is a closing message; loadMove
            // fills it in.
            finalMessage = "";
            ++pos;
            break;
         case 'B':
            // B sets the auto meter; B0 also empties the player's power.
            current.autoMeter = value;
            if(value == 0) {
               fighters[FightMenu.activePlayer].power = 0.0F;
            }

            ++pos;
            break;
         case 'C':
            fighters[FightMenu.activePlayer].controlType = value;
            ++pos;
            break;
         case 'D':
            aiState.keyHold = value;
            ++pos;
            break;
         case 'H':
            current.regenMode = value;
            ++pos;
            break;
         case 'P':
            FightEngine.setPowerLevel(fighters[FightMenu.activePlayer], value);
            ++pos;
            break;
         case 'U':
            current.unlockMode = value;
            ++pos;
            break;
         case 'Z':
            // BattleHud.scale2 starts at 0.75 and grows by 0.05 per step, so Z5 gives 1.0.
            BattleHud.scale2 = value * 0.05F + 0.75F;
            ++pos;
            break;
         case 'c':
            fighters[FightMenu.activeSide].controlType = value;
            ++pos;
            break;
         default:
            break;
         }
      }

   }

   // Evaluates a number or an "ai.*" condition; returns 0 when false.
   private static int evaluateCondition(String expression) {
      int result = 1;
      // The expression is parsed from its start. An empty first word means the text is a plain
      // value for readNumber, such as a repeat count or a walk distance.
      ScriptEngine.scriptPosition = 0;
      ScriptEngine.scriptText = expression;
      String word = ScriptEngine.runCommand(0);
      if(word.length() == 0) {
         result = (int)ScriptEngine.readNumber(0);
      } else if(word.equals("ai")) {
         // Skips the separator after "ai" before the key name.
         ++ScriptEngine.scriptPosition;
         String key = ScriptEngine.readIdentifier();
         if(key.equals("fell")) {
            if(!aiState.opponentFell) {
               result = 0;
            }
         } else if(key.equals("canbehit")) {
            if(!aiState.canHit) {
               result = 0;
            }
         } else if(key.equals("wall")) {
            if(!(aiState.wallDistance <= ScriptEngine.readNumber(0))) {
               result = 0;
            }
         } else if(key.equals("walk")) {
            // ai.walk N holds when the gap is within 10 of N: with N at 60, gaps from 50 to 70
            // pass.
            int target = (int)ScriptEngine.readNumber(0);
            if(aiState.gap < target - 10 || aiState.gap > target + 10) {
               result = 0;
            }
         } else if(key.equals("p")) {
            // ai.pN holds when history[0] is N-1 and power covers impulseX, or when history[1] is
            // N-1 and power covers impulseY.
            int slot = (int)ScriptEngine.readNumber(0) - 1;
            result = aiFighter.history[0] == slot && aiFighter.power >= aiFighter.impulseX || aiFighter.history[1] == slot && aiFighter.power >= aiFighter.impulseY?1:0;
         } else if(key.equals("pw")) {
            if(!(aiFighter.power >= ScriptEngine.readNumber(0))) {
               result = 0;
            }
         } else if(!key.equals("cntr")) {
            result = 0;
         }
      } else {
         result = Integer.parseInt(expression);
      }

      return result;
   }

   // Takes commands off the queue until one starts an action.
   static final boolean processQueue() {
      boolean started = false;
      // An empty queue returns false.
      if(aiState.commandCount != 0) {
         if(!aiState.busy) {
            String[] command = new String[16];
            // busy stays set while the popped row's state runs; the states clear it when they
            // finish.
            aiState.busy = true;
            aiState.stateId = 0;

            while(aiState.commandCount > 0) {
               int tokens;
               // Copies the first row up to its empty marker, then shifts every later row up by
               // one.
               for(tokens = 0; aiState.commands[0][tokens].length() > 0; ++tokens) {
                  command[tokens] = aiState.commands[0][tokens];
               }

               for(int row = 0; row < aiState.commandCount - 1; ++row) {
                  for(int column = 0; column < aiState.commands[0].length; ++column) {
                     aiState.commands[row][column] = aiState.commands[row + 1][column];
                  }
               }

               --aiState.commandCount;
               // wait enters state 1 with a frame count and may press a named key at once.
               if(command[0].equals("wait")) {
                  aiState.stateId = 1;
                  aiState.timer = evaluateCondition(command[1]);
                  if(command[2].length() > 0) {
                     press(InputHandler.resolveKeyName(aiFighter, command[2]));
                  }

                  return true;
               }

               if(command[0].equals("waitfor")) {
                  aiState.stateId = 3;
                  aiState.waitCondition = command[1];
                  return true;
               }

               if(!command[0].equals("act")) {
                  // walk enters state 2 with a target gap. A true if row moves on to the next row;
                  // a false one drops the whole queue.
                  if(command[0].equals("walk")) {
                     aiState.stateId = 2;
                     aiState.walkTarget = evaluateCondition(command[1]);
                     return true;
                  }

                  if(command[0].equals("if")) {
                     if(evaluateCondition(command[1]) == 0) {
                        break;
                     }
                     continue;
                  }

                  // Any other row is a list of choices, and one word is picked at random, such as
                  // one of the six in "26B;26D;22A;44;g1;g3". gN expands script N-1 of this
                  // fighter into the queue and moves on; other words are queued as keys.
                  --tokens;
                  String choice = command[GameLoader.randomInt(0, tokens)];
                  if(choice.charAt(0) == 'g') {
                     int group = Integer.parseInt(choice.substring(1));
                     runScript(SCRIPTS[aiFighter.fighterType][group - 1], aiFighter, group);
                     continue;
                  }

                  queueInput(choice);
                  // A following wait or waitfor row is started at once, so the wait overlaps the
                  // keys.
                  if(aiState.commandCount != 0 && (aiState.commands[0][0].equals("waitfor") || aiState.commands[0][0].equals("wait"))) {
                     continue;
                  }

                  return true;
               }

               // act rows run only when ready and on the ground (posY 10). Action ids 16 to 22
               // queue ACTIONS, and any other found id queues nothing. If the fighter is not
               // ready, the queue is dropped.
               if(aiFighter.ready && aiFighter.effects[0].posY == 10.0F) {
                  int action = indexOf(command[1], actionNames, actionNames.length);
                  if(action < 0) {
                     GameLoader.showError("AI invalid act name:" + command[1]);
                  } else if(action >= 16 && action <= 22) {
                     queueInput(ACTIONS[action - 16]);
                  }

                  return true;
               }
               break;
            }

            // Reached when the queue was dropped or emptied: back to state 7, no longer busy.
            aiState.stateId = 7;
            aiState.commandCount = 0;
            aiState.busy = false;
            return started;
         }

         // While busy, an earlier command is still running, which counts as started. busy is
         // cleared by states 0 (a token row's input has run), 1, 2 and 3 when they finish.
         started = true;
      }

      return started;
   }

   static final void resetAfterHit(GameUnit fighter, GameUnit opponent) {
      // Only for control types above 0: returns to state 7 with a level-based timer, empties the
      // queue and rolls superChoice from 0 to 2. aiFighter is set first because queueInput and
      // release act through it.
      if(fighter.controlType > 0) {
         aiFighter = fighter;
         fighter.ai.stateId = 7;
         fighter.ai.timer = GameLoader.randomInt(120 - fighter.ai.level * 20, 160 - fighter.ai.level * 20);
         fighter.ai.commandCount = 0;
         fighter.ai.superChoice = GameLoader.randomInt(0, 2);
         fighter.ai.inputQueue = null;
         fighter.ai.holding = false;
         fighter.ai.groupIndex = 0;
         // A last-resort input is queued when all of these hold: hp is under a random 1-7, the
         // opponent's comboHits exceeds a random 0-2, the fighter is not knocked down, and it is
         // at aggression 2 or the opponent is under 15 hp.
         if(fighter.hp < GameLoader.randomInt(1, 7) && opponent.comboHits > GameLoader.randomInt(0, 2) && !fighter.knockdown && (fighter.ai.aggression > 1 || opponent.hp < 15.0F)) {
            queueInput("4268D");
         }

         for(int key = 0; key <= 8; ++key) {
            release(key);
         }
      }

   }

   public static void loadScript(GameUnit unit, String script) {
      // Tokens are space separated, and a null script ends scripted control. A new script starts
      // at its first token with no wait or delay, and is also stored in StringTable.scriptHistory
      // under the fighter type.
      unit.ai.scriptLength = script != null?GameLoader.splitBy(unit.ai.script, script, ' '):0;
      unit.ai.scriptPos = 0;
      unit.ai.waitMode = 0;
      unit.ai.delay = 0;
      unit.ai.holding = false;
      resetInput(unit.side);
      if(script != null) {
         game.StringTable.scriptHistory[unit.fighterType][game.StringTable.historyIndex] = script;
      }

   }

   static final boolean updateState(int state) {
      boolean handled = true;
      switch(state) {
      case 0:
         // State 0 follows an act or choice row and keeps input clear until the queued keys
         // finish.
         Platform.inputBits[aiFighter.side] = 0;
         if(aiFighter.ready && aiState.inputQueue == null) {
            // the queued input of a token row has run: the next row may start
            aiState.busy = false;
         }
         // With no rows left, the fighter returns to the decision state.
         if(aiFighter.ready && aiState.commandCount == 0) {
            aiState.stateId = 7;
         }
         break;
      case 1:
         // State 1 ends after its frame count and goes to state 0.
         if(--aiState.timer <= 0) {
            aiState.busy = false;
            aiState.stateId = 0;
         }
         break;
      case 2:
         // State 2 walks to within 5 of walkTarget and gives up, dropping the queue, if the
         // opponent body's scale is above zero. With a target of 55, a gap of 70 walks forward, 52
         // stops and 45 backs off.
         if(opponentBody.transform.scale > 0.0F) {
            aiState.busy = false;
            aiState.stateId = 7;
            aiState.commandCount = 0;
            break;
         }

         if(aiState.gap > aiState.walkTarget - 5.0F && aiState.gap < aiState.walkTarget + 5.0F) {
            aiState.busy = false;
            aiState.stateId = 0;
            release(aiFighter.forwardKey);
            release(aiFighter.backKey);
            break;
         }

         if(aiState.gap < aiState.walkTarget - 5.0F) {
            release(aiFighter.forwardKey);
            press(aiFighter.backKey);
            break;
         }

         press(aiFighter.forwardKey);
         release(aiFighter.backKey);
         break;
      case 3:
         // State 3 polls its condition every frame.
         if(evaluateCondition(aiState.waitCondition) != 0) {
            aiState.stateId = 0;
            aiState.busy = false;
         }
         break;
      case 4:
         // State 4 holds forward for its timer. Then, if airborne and ready, it picks an attack
         // using range FRAME_DATA entry 4.
         if(aiState.timer > 0) {
            --aiState.timer;
            press(aiFighter.forwardKey);
            break;
         }

         if(aiFighter.ready && selfBody.posY > 10.0F) {
            chooseAttack(FRAME_DATA[aiFighter.fighterType][4]);
         }

         release(5);
         release(6);
         aiState.stateId = 7;
         aiState.timer = 0;
         return handled;
      case 5:
         // State 5 holds back, adding down for stateC 1 threats, until the threat is gone.
         if(noThreat()) {
            release(aiFighter.backKey);
            release(aiFighter.downKey);
            aiState.stateId = 7;
            return handled;
         }

         if(threat.transform.stateC == 1) {
            press(aiFighter.backKey);
            press(aiFighter.downKey);
            break;
         }

         press(aiFighter.backKey);
         release(aiFighter.downKey);
         break;
      case 6:
         // State 6 holds keys 1 and 3 while the threat is live and animState is not 9.
         if(!noThreat() && aiFighter.animState != 9) {
            if(threat.transform.stateC == 1) {
               press(1);
               press(3);
               press(aiFighter.downKey);
               break;
            }

            press(1);
            press(3);
            break;
         }

         // In animState 9 with threat still set, a roll above the first guard weight re-enters
         // state 6; at level 0 calm that means rolls above 60.
         if(aiFighter.animState == 9 && threat != null && GameLoader.randomInt(0, 100) > GUARD_WEIGHTS[aiState.aggression > 0?1:0][aiState.level][0]) {
            enterState(6, "");
            break;
         }

         release(1);
         release(3);
         release(aiFighter.downKey);
         aiState.stateId = 7;
         return handled;
      case 7: {
         // State 7 is the decision state. States 8 and 9 call it first; since their stateId is not
         // 7, they stop at the stateId check below and skip the idle timer.
         release(8);
         release(4);
         // A dodgeTarget whose label is gone or whose scale is not above zero no longer blocks
         // reactions.
         if(dodgeTarget != null && (dodgeTarget.label == null || dodgeTarget.transform.scale <= 0.0F)) {
            dodgeTarget = null;
         }

         // Projectile reactions need level 2 and up or some aggression, and reactionDelay counts
         // down before them. A one-digit reply enters that state; a longer one is queued.
         if(aiState.canAct && dodgeTarget == null && (aiState.level > 1 || aiState.aggression > 0)) {
            if(aiState.reactionDelay > 0) {
               --aiState.reactionDelay;
            } else {
               String reaction = reactToProjectile();
               if(reaction != null) {
                  if(reaction.length() == 1) {
                     enterState(reaction.charAt(0) - 48, reaction.substring(1));
                  } else {
                     queueInput(reaction);
                  }

                  return false;
               }
            }
         }

         EntityData incoming = InputHandler.findTargetMove(aiFighter, aiOpponent, false);
         // An incoming attack with no live threat: rollWeighted on GUARD_WEIGHTS gives 0 for none,
         // 1 for guard (only if canAct) and 2 for counter or block. With counterFlag at level 2
         // and up, a 0 is rerolled to 0 or 1.
         if(noThreat() && incoming != null && aiFighter.ready) {
            threat = incoming;
            int[][] options = TARGET_TABLE[aiFighter.fighterType][aiState.rangeIndex];
            boolean canCounter = options.length > 3 && aiState.canAct;
            int reaction = rollWeighted(GUARD_WEIGHTS[aiState.aggression > 0?1:0][aiState.level]);
            if(reaction == 0 && aiFighter.counterFlag > 0 && aiState.level > 1) {
               reaction = GameLoader.randomInt(0, 1);
            }

            if(reaction == 1 && aiState.canAct) {
               enterState(5, "");
               return handled;
            }

            if(reaction == 2) {
               // Counters need a fourth column for this range and are indexed by the opponent
               // body's stateC. They are tried when randomInt(0, 3) is below 2 if aggressive and
               // below 1 otherwise; else state 6 blocks.
               if(canCounter && aiState.canAct && GameLoader.randomInt(0, 3) < (aiState.aggression > 0?2:1)) {
                  queueInput(aiFighter.getLabel(options[3][opponentBody.transform.stateC]));
                  return handled;
               }

               enterState(6, "");
               return handled;
            }
         } else if(aiState.gap > 90.0F && aiState.gap < 140.0F && !aiOpponent.pressed && aiState.canAct) {
            aiOpponent.pressed = true;
            if(GameLoader.randomInt(0, 6) < 3) {
               enterState(4, "");
               return handled;
            }
         } else {
            // Close and able to hit: when randomInt(0, 2) is 0, D is queued held with forward or
            // with back.
            if(aiState.isClose && aiState.canAct && aiState.canHit && GameLoader.randomInt(0, 2) == 0) {
               queueInput(GameLoader.randomInt(0, 1) == 0?"6+D+D-6-":"4+D+D-4-");
               return handled;
            }

            // Otherwise the CPU attacks from the current range once reactionDelay has run out; the
            // delay counts down only on frames when the fighter can act.
            if(!aiOpponent.pressed && aiState.canHit && selfBody.posY == 10.0F) {
               if(aiState.reactionDelay > 0) {
                  if(aiState.canAct) {
                     --aiState.reactionDelay;
                  }
               } else {
                  chooseAttack(aiState.rangeIndex);
               }
            }
         }

         // A branch above changed state, or the caller is state 8 or 9: stop here.
         if(aiState.stateId != 7) {
            return false;
         }

         // While the idle timer runs, keys 5 and 6 are released each frame.
         if(aiState.timer > 0) {
            --aiState.timer;
            release(5);
            release(6);
            return false;
         }

         int pick = GameLoader.randomInt(0, 2);
         // Index 0 of randomInt(0, 2) gives state 9, and 1 or 2 give state 8.
         enterState((new int[]{9, 8, 8})[pick], "");
         return handled;
      }
      case 8:
         if(updateState(7)) {
            return false;
         }

         // State 8 walks forward until its timer runs out or the gap is 40 or less, and drops back
         // to 7 as soon as the opponent's comboTimer is positive.
         if(aiOpponent.comboTimer > 0) {
            aiState.stateId = 7;
            break;
         }

         if(aiState.timer > 0 && aiState.gap > 40.0F) {
            --aiState.timer;
            press(aiFighter.forwardKey);
            release(aiFighter.backKey);
            break;
         }

         aiState.stateId = 7;
         aiState.timer = GameLoader.randomInt(120 - aiState.level * 20, 160 - aiState.level * 20);
         break;
      case 9:
         if(updateState(7)) {
            return false;
         }

         // State 9 queues "66" while able to act, until the timer ends or the gap is 50 or less;
         // afterwards state 7 waits only 1-10 frames.
         if(aiState.timer > 0 && aiState.gap > 50.0F) {
            --aiState.timer;
            if(aiState.canAct) {
               queueInput("66");
            }
            break;
         }

         aiState.stateId = 7;
         aiState.timer = GameLoader.randomInt(1, 10);
         release(5);
         release(6);
         break;
      default:
         break;
      }

      return false;
   }

   static final String selectAction(GameUnit unit, int rangeIndex, int column) {
      // Scans the list for the given range and column forward or backward at random. It returns
      // the key string of the first usable move, "" when a special script was queued, or null.
      int step = -1;
      int[] moves = TARGET_TABLE[unit.fighterType][rangeIndex][column];
      int end;
      int pos;
      if(GameLoader.randomInt(0, 1) == 0) {
         end = moves.length;
         pos = 0;
         step = 1;
      } else {
         pos = moves.length - 1;
         end = -1;
      }

      for(; pos != end; pos += step) {
         int moveId = moves[pos];
         // Non-negative ids, and any id while not ready, are looked up among the unit's first
         // jointE moves by their count field.
         if(moveId >= 0 || !unit.ready) {
            int slot = 0;
            PhoneticName move;
            while(true) {
               if(slot >= unit.jointE) {
                  move = null;
                  break;
               }

               move = unit.moves[slot];
               if(move.count == moveId) {
                  break;
               }

               ++slot;
            }

            // A move fits when the body is low (posY under 20) and the move has no alternate, or
            // when the body is high and the move has another or alternate form.
            if(move != null && (unit.effects[0].posY < 20.0F && !move.hasAlternate || unit.effects[0].posY >= 20.0F && (move.hasOther || move.hasAlternate))) {
               // Ids 28-29 give tier 0, 30-31 give tier 1 and 32 gives tier 2. Tiers 0 and 1
               // accept only the id equal to history[tier] + 28, so with history[1] = 2 only id 30
               // passes in tier 1.
               int tier = (moveId - 28) / 2;
               if(tier >= 0 && tier < 2 && moveId != unit.history[tier] + 28) {
                  continue;
               }

               // Power tiers need power of at least impulseX or impulseY, or canDash for tier 2;
               // ids above 32 need nothing.
               if(tier == 0 && unit.power >= unit.impulseX || tier == 1 && unit.power >= unit.impulseY || tier == 2 && canDash(unit)) {
                  return move.getName(unit.cursorState);
               }

               if(moveId > 32) {
                  return move.getName(unit.cursorState);
               }
            }
         } else {
            // Negative ids: -1 maps to SPECIAL_SCRIPTS[0]. A script whose if fails is skipped, and
            // the scan goes on.
            String script = SPECIAL_SCRIPTS[-moveId - 1];
            if(script.indexOf("|") < 0) {
               return script;
            }

            if(runScript(script, null, 0)) {
               return "";
            }
         }
      }

      return null;
   }

   // Picks an attack for the given range band and queues its input.
   static final boolean chooseAttack(int rangeIndex) {
      boolean handled = true;
      int column;
      // At aggression 2, column 2 is used directly; otherwise ATTACK_WEIGHTS picks one, and column
      // 3 skips attacking and returns false.
      if(aiState.aggression > 1) {
         column = 2;
      } else {
         column = rollWeighted(ATTACK_WEIGHTS[aiState.aggression > 0?1:0][aiState.level]);
      }

      if(column != 3) {
         boolean chosen = false;
         int moveId = 0;

         while(!chosen) {
            int[] moves = TARGET_TABLE[aiFighter.fighterType][rangeIndex][column];
            // Near or close, a pass of the loop runs a random non-if script from SCRIPTS instead
            // when randomInt(0, 2) is 0.
            if((aiState.isNear || aiState.isClose) && GameLoader.randomInt(0, 2) == 0) {
               String[] scripts = SCRIPTS[aiFighter.fighterType];

               String script;
               do {
                  script = scripts[GameLoader.randomInt(0, scripts.length - 1)];
               } while(script.startsWith("if"));

               runScript(script, null, 0);
               return handled;
            }

            moveId = moves[GameLoader.randomInt(0, moves.length - 1)];
            if(moveId >= 0 || !aiFighter.ready) {
               PhoneticName move = null;

               for(int slot = 0; slot < aiFighter.jointE; ++slot) {
                  PhoneticName candidate = aiFighter.moves[slot];
                  if(candidate.count == moveId) {
                     move = candidate;
                     break;
                  }
               }

               // Power ids 28-32: superChoice 0 or 1 allows 28-29, replaced by history[0] + 28
               // when the list has it; superChoice 2 allows 30-31 the same way with history[1]. Id
               // 32 passes unchanged, and every other case becomes -1.
               if(moveId >= 28 && moveId <= 32) {
                  int superId = aiFighter.history[0] + 28;
                  if(moveId < 32) {
                     if(moveId >= 28 && moveId <= 29 && aiFighter.ai.superChoice < 2) {
                        if(moveId != superId) {
                           int pos = 0;
                           while(true) {
                              if(pos >= moves.length) {
                                 moveId = -1;
                                 break;
                              }

                              if(moves[pos] == superId) {
                                 moveId = superId;
                                 break;
                              }

                              ++pos;
                           }
                        }
                     } else if(moveId >= 30 && moveId <= 31 && aiFighter.ai.superChoice == 2) {
                        int secondId = aiFighter.history[1] + 28;
                        if(moveId != secondId) {
                           int pos = 0;
                           while(true) {
                              if(pos >= moves.length) {
                                 moveId = -1;
                                 break;
                              }

                              if(moves[pos] == secondId) {
                                 moveId = secondId;
                                 break;
                              }

                              ++pos;
                           }
                        }
                     } else {
                        moveId = -1;
                     }
                  }

                  // A fitting, affordable power move is chosen and superChoice is rerolled.
                  // Otherwise a new column is drawn from the calm weights, never column 3, and the
                  // loop picks again.
                  if(moveId >= 28 && moveId <= 32 && move != null && (aiFighter.effects[0].posY < 20.0F && !move.hasAlternate || aiFighter.effects[0].posY >= 20.0F && (move.hasOther || move.hasAlternate))) {
                     int tier = (moveId - 28) / 2;
                     if(tier == 0 && aiFighter.power >= aiFighter.impulseX || tier == 1 && aiFighter.power >= aiFighter.impulseY || tier == 2 && canDash(aiFighter)) {
                        aiFighter.ai.superChoice = GameLoader.randomInt(0, 2);
                        chosen = true;
                     }
                  }

                  if(!chosen) {
                     do {
                        column = rollWeighted(ATTACK_WEIGHTS[0][aiState.level]);
                     } while(column == 3);
                  }
                  continue;
               }

               // Moves with hasGreen need powerCost and an expired specialCooldown. When picked,
               // the cooldown restarts at 1-4, or at -1 if the fighter is not ready; otherwise
               // another id is drawn.
               if(move != null && move.hasGreen) {
                  if(aiState.specialCooldown <= 0 && aiFighter.power >= powerCost) {
                     aiState.specialCooldown = aiFighter.ready?GameLoader.randomInt(1, 4):-1;
                     chosen = aiFighter.ready;
                  }
                  continue;
               }

               // Id 0 is never chosen, so the loop draws again.
               if(moveId > 0) {
                  chosen = true;
               }
               continue;
            }

            String script = SPECIAL_SCRIPTS[-moveId - 1];
            if(script.indexOf("|") < 0) {
               queueInput(script);
               return handled;
            }

            if(runScript(script, null, 0)) {
               return handled;
            }
         }

         // Marks the opponent pressed, so state 7 does not start another attack until the mark is
         // cleared.
         aiOpponent.pressed = true;
         // A fighter that is not ready stops here unless it has recovery left, the column is not 0
         // and bit 3 of comboTimer is clear.
         if(!aiFighter.ready && (aiFighter.ready || aiFighter.recovery <= 0 || column == 0 || (aiFighter.comboTimer & 8) != 0)) {
            return chosen;
         }

         if(column == 1) {
            selfBody.matrix[5] = GameLoader.randomInt(1, 2);
         }

         // Ids 16-27 are ACTIONS entries, queued only when ready.
         if(moveId >= 16 && moveId <= 27) {
            if(aiFighter.ready) {
               queueInput(ACTIONS[moveId - 16]);
            }

            return handled;
         }

         // Id 7 is used only at range: over 120 when calm, over 200 at aggression 1, and never at
         // aggression 2.
         if(moveId == 7) {
            if(aiState.aggression == 0 && aiState.gap > 120.0F || aiState.aggression == 1 && aiState.gap > 200.0F) {
               queueInput("D+C+C-D-");
            }

            return handled;
         }

         // Every other id plays its key string, and each such attack counts specialCooldown down
         // by one.
         queueInput(aiFighter.getLabel(moveId));
         --aiState.specialCooldown;
         return handled;
      }

      return false;
   }
}
