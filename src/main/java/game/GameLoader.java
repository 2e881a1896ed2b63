/*
 * Reads and writes the game's data through one shared static input stream. openInput picks a loose
 * file or a packaged asset, byte readers decode little-endian values, and the line, token, block
 * and script parsers built on them feed loadConfig, loadFrameData, loadMoves, loadDefinitions and
 * loadLocalization. Because every reader uses that one stream, loaders run one after another, and
 * opening a file closes whatever was open before. saveProgress and loadSettings copy settings,
 * progress and unlocks to and from a PlayerProfile under matching property keys. The rest are thin
 * wrappers over the platform field for drawing, sound and music, plus a small generator that steps
 * its state to state*10 mod 2029.
 */
package game;

import app.io.Achievement;
import app.io.Codec;
import app.io.Report;
import app.io.Stats;
import app.io.StringMap;
import app.io.StringTable;
import app.io.StringTableGroup;
import app.io.Symbol;
import app.io.TableSet;
import app.net.MultiplayerSession;
import app.net.PlayerProfile;
import app.net.ServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Every member is static. Names used without qualification, such as current and the tuning fields
 * loadConfig assigns, are not declared here and so come from BattleState or its supertypes.
 */
public class GameLoader extends BattleState
{
  /**
   * The stream every read helper uses; it is null when nothing is open, and closeInput sets it
   * back to null.
   */
  private static InputStream input;
  /**
   * Number of filled entries in labels and labelValues; loadConfig resets it to 0 before reading
   * main.txt, so a reload replaces the table rather than appending to it.
   */
  private static int labelCount;
  /**
   * Set by setPlatform; the drawing, sound, file and profile wrappers all dereference it, so it
   * has to be set before any of them runs.
   */
  public static Platform platform;

  /** Move rows per fighter from main.txt's "M" groups, each group ended by a null. */
  static PhoneticName[][] moveLists = new PhoneticName[10][];
  /**
   * Built from main.txt's "P" group: one FrameData per row of six integers and three floats.
   */
  static FrameData[] moveSlots;
  /** The music track playing, -1 for none. */
  static int currentTrack = -1;
  /** The last voice or sound slot played. */
  static int stageSound;
  /** {bonus index, value} earned at each 20 levels of the journey; index -1 gives nothing. */
  static int[][] levelRewards = {};
  /**
   * Rebuilt by loadSettings: entry k holds the value of the last earned reward whose bonus index
   * is k, so bonus indices must stay within 0..7.
   */
  static int[] levelBonuses = new int[8];

  /**
   * English strings read from en.txt with the same line numbers as stringBuf; filled only when the
   * language is not "en". While it is null, the range lines of local.txt are read but not applied.
   */
  private static String[] localStrings;
  /**
   * When true, openInput looks for a loose file by its bare name before the packaged asset;
   * loadSettings sets it from the version comparison.
   */
  public static boolean useLocal = true;

  /**
   * Generator state for nextRandom, kept in 0..2028 by the mod. 0 maps to itself under seed*10 mod
   * 2029, so a zero state makes every later draw 0; seedRandom replaces an input of 0 with 577.
   */
  static int seed = (int)(System.currentTimeMillis() % 2029L);
  /**
   * Second state, used by randomSeeded, stepped the same way as seed but independently of it.
   */
  private static int seed2 = (int)(System.currentTimeMillis() % 2029L);
  /**
   * Characters with codes above 384 from the last font definition loaded, in file order;
   * readStringWithMap replaces such a character by its position here ORed with 0x800.
   */
  protected static String extraChars = "";

  /**
   * The file can hold at most 100 '$' labels. Lookups by name go through configValue.
   */
  private static String[] labels = new String[100];
  /**
   * Values parallel to labels: labelValues[i] belongs to labels[i].
   */
  private static float[] labelValues = new float[100];
  /**
   * Scratch rows for readBlockSet and readBlock, so a quoted line or a block may hold at most 100
   * strings.
   */
  private static String[] labelBuf = new String[100];
  /**
   * Scratch for readSets; a table section may hold at most 100 lines before its "#".
   */
  private static StringTableGroup tableBuf = new StringTableGroup(100);
  /**
   * Scratch for loadConfig's move groups; each group may hold at most 50 rows.
   */
  private static Object[] objBuf = new Object[50];
  /**
   * Lines of the language file by position. A "~NNNN" in later text inserts entry NNNN-1, so
   * "~0001" is the first line; at most 2048 lines fit.
   */
  private static String[] stringBuf = new String[2048];
  /**
   * Name-to-text map shared by script expansion, by loadMoves (move name to index), and by
   * loadCharsTable and actionNames (name to index).
   */
  static StringMap scriptLabels = new StringMap(256);
  /**
   * Codes above 127 met in a UTF-16 language file that had no place in extraChars;
   * loadLocalization prints them as a ';'-separated list for languages other than English.
   */
  private static StringMap unknownChars = new StringMap(256);
  /**
   * Scratch rectangles reused by the draw wrappers instead of allocating on every call; each call
   * overwrites them before handing them to the platform.
   */
  private static float[] rectA = new float[4];
  private static float[] rectB = new float[4];
  /**
   * Digits that toHex writes, indexed by nibble value.
   */
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
    'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Reads main.txt as comma-separated lines, switching on the first character of the first token:
   * "M<n>" starts n move groups, "$name,value" defines a tuning number and "P<n>" starts n
   * FrameData rows, while any other leading character is ignored. Once the file is closed, the
   * tuning fields are copied out of the '$' table by name.
   */
  protected static final void loadConfig()
  {
    labelCount = 0;
    openInput("main.txt");
    for (String[] tokens = readTokens(); tokens != null; tokens = readTokens())
      switch (tokens[0].charAt(0)) {
      case 'M':
        // For "M3" the count is 3; each group then runs until readTokens returns null at a "#"
        // line or at end of file.
        int groupCount = Integer.parseInt(tokens[0].substring(1));
        moveLists = new PhoneticName[groupCount][];
        for (int i = 0; i < groupCount; i++) {
          String[] row = readTokens();
          int m = 0;
          while (row != null) {
            // The first field goes through localize and the sixth becomes its position among
            // actionNames; an optional seventh field sets flags and an eighth sets the scale.
            PhoneticName sprite = new PhoneticName(localize(row[0]), row[1], row[2], row[3], row[4], indexOf(row[5], actionNames, actionNames.length));
            if (row.length > 6)
              sprite.setFlags(row[6]);
            if (row.length > 7)
              sprite.scale = Float.parseFloat(row[7]);
            objBuf[m] = sprite;
            row = readTokens();
            m++;
          }
          // Holds one slot more than the rows read and leaves it null, so code walking a group can
          // stop at the null.
          moveLists[i] = new PhoneticName[m + 1];
          System.arraycopy(objBuf, 0, moveLists[i], 0, m);
          moveLists[i][m] = null;
        }

        break;
      case '$':
        // "$CLOSE_DIST,40" stores label CLOSE_DIST with value 40.0; at most 100 such lines fit.
        labels[labelCount] = tokens[0].substring(1);
        labelValues[labelCount] = Float.parseFloat(tokens[1]);
        labelCount += 1;
        break;
      case 'P':
        int slotCount = Integer.parseInt(tokens[0].substring(1));
        moveSlots = new FrameData[slotCount];
        // Reads exactly slotCount rows after the header, each needing nine numeric fields.
        for (int i = 0; i < slotCount; i++) {
          String[] values = readTokens();
          moveSlots[i] = new FrameData(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]), Float.parseFloat(values[6]), Float.parseFloat(values[7]), Float.parseFloat(values[8]));
        }
      }
   closeInput();

    // Each name is found by a linear scan; a name missing from main.txt yields 0, truncated to int
    // where the field is an int.
    closeDist = (int)configValue("CLOSE_DIST");
    collisionYDiff = (int)configValue("COLL_Y_DIFF");
    freeCancelEnergy = configValue("FREE_CANCEL_ENERGY");
    recoveryEnergy = configValue("RECOVERY_ENERGY");
    lastChanceEnergy = configValue("LAST_CHANCE_ENERGY");
    dangerLife = configValue("DANGER_LIFE");
    plFadeSpeed = configValue("PLFADE_SPEED");
    throwPowerGain = configValue("THROW_PW_GAIN");
    recoveryRatio = configValue("RECOVERY_RATIO");
    standupInvCount = (int)configValue("STANDUP_INV_COUNT");
    safefallInvCount = (int)configValue("SAFEFALL_INV_COUNT");
    throwInvCount = (int)configValue("THROW_INV_COUNT");
    dashInvCount = (int)configValue("DASH_INV_COUNT");
    wakeupInvCount = (int)configValue("WAKEUP_INV_COUNT");
    meditateStartUpFrames = (int)configValue("MEDITATE_START_UP_FRAMES");
    powerInvCount = (int)configValue("POWER_INV_COUNT");
    throwEscapeFrames = (int)configValue("THROW_ESCAPE_FRAMES");
    blockFrames = (int)configValue("BLOCK_FRAMES");
    blockInvCount = (int)configValue("BLOCK_INV_COUNT");
    tauntThresholdFrames = (int)configValue("TAUNT_THRESHOLD_FRAMES");
    tauntDashCancelFrames = (int)configValue("TAUNT_DASH_CANCEL_FRAMES");
    recoveryPowerModifier = configValue("RECOVERY_POWER_MODIFIER");
    pwRecoveryPowerModifier = configValue("PW_RECOVERY_POWER_MODIFIER");
    knockedDownPowerModifier = configValue("KNOCKED_DOWN_POWER_MODIFIER");
    furyHits = (int)configValue("FURY_HITS");
    furyEvery = (int)configValue("FURY_EVERY");
    hitPowerLossSl = configValue("HIT_POWER_LOSS_SL");
    hitPowerLossBs = configValue("HIT_POWER_LOSS_BS");
    hitPowerLossK = configValue("HIT_POWER_LOSS_K");
    hitPowerLossDk = configValue("HIT_POWER_LOSS_DK");
    cancelPowerLoss = configValue("CANCEL_POWER_LOSS");
    pwCancelPowerLoss = configValue("PWCANCEL_POWER_LOSS");
    pwRecoveryPowerLoss = configValue("PWRECOVERY_POWER_LOSS");
    minPower = configValue("MIN_POWER");
    maxBlockDamage = (int)configValue("MAX_BLOCK_DAMAGE");
    blockDamageModifier = configValue("BLOCK_DAMAGE_MODIFIER");
    blockDelay = (int)configValue("BLOCK_DELAY");
    blockDelayEasy = (int)configValue("BLOCK_DELAY_EASY");
    blockHeal = configValue("BLOCK_HEAL");
    throwRange = configValue("THROW_RANGE");
    shakeValue = configValue("SHAKE_VAL");
    keyDelay = configValue("KEYDELAY");
    holdbackDelay = configValue("HOLDBACK_DELAY");
    keyDelayFirst = configValue("KEYDELAY_1ST");
    keyDelayPress = configValue("KEYDELAY_PRESS");
    throwEscapeDelay = configValue("THROW_ESC_DLY");
    pePowerMin = configValue("PE_PW_MIN");
    pePowerMulti = configValue("PE_PW_MULTI");
    peGain = configValue("PE_GAIN");
    peHitModifier = configValue("PE_HIT_MODIFIER");
    peGuardModifier = configValue("PE_GUARD_MODIFIER");
    peFuryModifier = configValue("PE_FURY_MODIFIER");
    peEaterModifier = configValue("PE_EATER_MODIFIER");
    peEaterGuard = configValue("PE_EATER_GUARD");
    furyEscapePowerRatio = configValue("FURY_ESCAPE_PWRATIO");
  }

  /**
   * Collects bytes up to a newline (byte 10) and drops every byte below 32, so a CR before the
   * newline vanishes: "abc\r\n" gives "abc" and an empty line gives "". A zero byte is treated
   * like end of file. Null means the stream ended, or could not be read, before anything was
   * collected; read errors are swallowed.
   */
  public static final String readLine()
  {
    StringBuffer buffer = new StringBuffer();
    int j = -1;
    try {
      j = readByte();
      while ((j > 0) && (j != 10)) {
        if (j >= 32) buffer.append((char)j);
        j = readByte();
      }
    } catch (Exception e) {
    }
    return (j <= 0) && (buffer.length() <= 0) ? null : buffer.toString();
  }

  /**
   * Nulling input lets openInput see that nothing is open; errors from close are ignored.
   */
  public static final void closeInput() {
    try {
      if (input != null) {
        input.close();
        input = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reads one quoted script block. On an IOException the trace is printed and "" is returned, the
   * same value readScriptText gives at end of file.
   */
  static final String readToken() {
    try {
      return readScriptText();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Stops the playing track (mode 1) but keeps currentTrack. A later playMusic with the same track
   * therefore makes no platform call.
   */
  public static final void stopMusic()
  {
    if (currentTrack >= 0)
      platform.playMusic(currentTrack, 1);
  }

  public static final long now()
  {
    return System.currentTimeMillis();
  }

  /**
   * Resets the session, rewinds the save buffer and clears the reset counter before
   * platform.startGame runs.
   */
  public static void resetState()
  {
    MultiplayerSession.resetState();
    saveBuffer.position = 0;
    current.resetCounter = 0;
    platform.startGame();
  }

  public static float getCurrentScale()
  {
    return platform.getCurrentScale();
  }

  static final void quit() {
    platform.quit();
  }

  /**
   * Writes every persisted setting into the local player's profile properties under short keys
   * that loadSettings reads back, then hands the profile to the platform to store. Int arrays are
   * written with joinInts and string lists with join.
   */
  public static void saveProgress()
  {
    PlayerProfile profile = MultiplayerSession.localPlayer;
    profile.properties.put("KUNI", MultiplayerSession.countryCode);
    profile.properties.put("UPVER", MultiplayerSession.clientVersion);
    profile.properties.put("SRVADR", MultiplayerSession.primaryHost);
    profile.properties.put("SRVLOC", String.valueOf(MultiplayerSession.connectStage));
    profile.properties.put("SRVPRT", String.valueOf(MultiplayerSession.altPort));
    profile.properties.put("TUT", String.valueOf(current.tutorialSeen));
    profile.properties.put("QUERY", String.valueOf(current.querySeen));
    profile.properties.put("NP_SUPPORT", String.valueOf(current.npSupport));
    profile.properties.put("VSMATCHES", String.valueOf(current.vsMatches));

    // A non-null keyMap selects keyboard bindings and side choices; otherwise the touch pad sizes
    // are saved. loadSettings chooses between the same two groups by Platform.touchControls
    // instead.
    if (Platform.keyMap != null) {
      profile.properties.put("SIDE0", String.valueOf(Platform.sideChoice[0]));
      profile.properties.put("SIDE1", String.valueOf(Platform.sideChoice[1]));
      for (int i = 0; i < Platform.keyMap.length; i++)
        profile.properties.put(Platform.controlKeys[i], joinInts(Platform.keyMap[i]));
    }
    else {
      profile.properties.put("BUTTSZ", String.valueOf(Platform.buttSize));
      profile.properties.put("PADSZ", String.valueOf(Platform.padSize));
      profile.properties.put("BTSHORT", String.valueOf(Platform.buttShort));
      profile.properties.put("PADA", String.valueOf(Platform.padAlpha));
    }

    profile.properties.put("BOUTS", String.valueOf(current.bouts));
    profile.properties.put("DIFF", String.valueOf(current.difficulty));
    profile.properties.put("SFX", String.valueOf(current.initCount));
    if (Platform.resolutionName.length() > 0)
      profile.properties.put("RESOL", Platform.resolutionName);
    profile.properties.put("CONTROL", String.valueOf(current.controlMode));
    profile.properties.put("FSKIP", String.valueOf(current.exitRequested));
    profile.properties.put("FREQ", String.valueOf(current.challengeFlag));
    profile.properties.put("CONTINUES", String.valueOf(current.continues));
    profile.properties.put("PLSIDE", String.valueOf(current.playerSide));
    profile.properties.put("PLCNTRL", String.valueOf(current.playerControl));
    profile.properties.put("PLARCA", String.valueOf(current.playerArcade));
    profile.properties.put("PLPAL", String.valueOf(current.playerPalette));
    profile.properties.put("CUSTOMI", String.valueOf(current.customI));
    profile.properties.put("SECRETI", String.valueOf(current.secretI));
    // A journey whose slot is negative has its key removed; a null report leaves any stored key
    // untouched.
    for (int i = 0; i < current.reports.length; i++)
      if (current.reports[i] != null)
        if (current.reports[i].slot < 0)
          profile.properties.remove("JRNY" + i);
        else
          profile.properties.put("JRNY" + i, current.reports[i].serialize(false));
    profile.properties.put("JSLOT", String.valueOf(current.jsSlot));
    profile.properties.put("HIGHEXP", String.valueOf(current.highExp));
    profile.properties.put("HIGHLVL", String.valueOf(current.highLevel));
    profile.properties.put("ACADATA", String.valueOf(current.academyData));
    profile.properties.put("GTIME", String.valueOf(frameCount));
    profile.properties.put("PL", joinInts(current.playerStats));
    profile.properties.put("PLT", joinInts(current.playerTitle));
    profile.properties.put("UNLF", joinInts(secretProgress));
    profile.properties.put("UNCOLORS", joinInts(durations));
    profile.properties.put("PLAYC", joinInts(current.bonusLevels));
    if (FightMenu.customChars) {
      StringBuffer buffer = new StringBuffer();
      buffer.setLength(0);
      // Custom colours are packed one letter per component as value/5 + 65, so 0 gives 'A', 50
      // gives 'K' and 125 gives 'Z'. 10 fighters × 3 sets × 6 components make 180 letters.
      // loadSettings multiplies back by 5, so each component comes back rounded down to a multiple
      // of 5.
      for (int i = 0; i < 10; i++) for (int m = 0; m < 3; m++) for (int n = 0; n < 6; n++)
            buffer.append((char)(current.customColors[i][m][n] / 5 + 65));
      profile.properties.put("CUSTCL", buffer.toString());
    }
    for (int i = 0; i < 10; i++)
      profile.properties.put("COMBO" + i, join(game.StringTable.scriptHistory[i]));
    profile.properties.put("CREDITS", String.valueOf(current.credits));
    profile.properties.put("NBOUTS", String.valueOf(current.numBouts));
    profile.properties.put("NREGION", String.valueOf(current.numRegion));
    profile.properties.put("NSTATUS", String.valueOf(current.numStatus));
    // Only unlocked achievements keep a key, holding their credit count. Locked ones are removed,
    // so loadSettings, which skips absent keys, does not grant them.
    for (Achievement achievement : Achievement.all) {
      if (achievement.unlocked)
        profile.properties.put(achievement.id, String.valueOf(achievement.credits));
      else {
        profile.properties.remove(achievement.id);
      }
    }
    profile.properties.put("ACHIEVE", joinInts(achievementProgress));

    // each rule is three values: type, target, state
    for (int i = 0; i < achievementProgress.length; i += 3) {
      // A rule of type 2 with a nonzero state marks its target's unlock slot in secretProgress;
      // negative slots from unlockOrder are skipped. secretProgress was already written under UNLF
      // above, so flags set here are stored by the next save.
      if ((achievementProgress[(i + 0)] == 2) && (achievementProgress[(i + 2)] != 0)) {
        int slot = unlockOrder[achievementProgress[(i + 1)]];
        if (slot >= 0)
          secretProgress[slot] = 1;
      }
    }
    profile.properties.put("LINKS", FightMenu.pendingNotice);
    // The server list is stored only when at least one server is known.
    if (MultiplayerSession.serverCount > 0)
      profile.properties.put("INFO", join(MultiplayerSession.serverList));
    profile.properties.put("LKREP", current.chatHistory);
    platform.saveProfile(profile);
  }

  /**
   * Folds each listed accented letter to a plain ASCII letter, passes printable ASCII (space
   * through '~') through unchanged and turns anything else into '?': 'Ö' gives 'O', 'þ' gives 's'
   * and a tab gives '?'.
   */
  public static char toAscii(char c)
  {
    switch (c) {
    case 'Ç':
      c = 'C'; break;
    case 'Ð':
      c = 'G'; break;
    case 'Ö':
      c = 'O'; break;
    case 'Ü':
      c = 'U'; break;
    case 'Ý':
      c = 'I'; break;
    case 'Þ':
      c = 'S'; break;
    case 'ç':
      c = 'c'; break;
    case 'ð':
      c = 'g'; break;
    case 'ö':
      c = 'o'; break;
    case 'ü':
      c = 'u'; break;
    case 'ý':
      c = 'i'; break;
    case 'þ':
      c = 's'; break;
    default:
      if ((c >= ' ') && (c <= '~')) break;
      c = '?';
    }

    return c;
  }

  /**
   * The first box is given by its centre and full width and height, the second by its centre and
   * half sizes. The first box's edges are clipped to the second, and the overlap is returned as a
   * fraction of the first box's area. Example: a first box at (0,0) sized 10×10 spans -5..5, and a
   * second at (5,0) with halves 5,5 spans 0..10; the overlap is 5×10 = 50, so the result is 50/100
   * = 0.5. Boxes that only touch give 0.
   */
  public static final float overlapArea(float x, float y, float width, float height, float otherX, float otherY, float otherHalfWidth, float otherHalfHeight)
  {
    float area = 0.0F;
    float left = x - width / 2.0F; float top = y - height / 2.0F;
    float right = x + width / 2.0F; float bottom = y + height / 2.0F;
    if (!(otherX - otherHalfWidth < left))
      left = otherX - otherHalfWidth;
    if (otherX + otherHalfWidth < right) right = otherX + otherHalfWidth;
    if (left > right) return area;
    if (!(otherY - otherHalfHeight < top))
      top = otherY - otherHalfHeight;
    if (otherY + otherHalfHeight < bottom) bottom = otherY + otherHalfHeight;
    if (top > bottom) return area;
    area = (right - left) * (bottom - top) / (width * height);
    return area;
  }

  /**
   * Returns the value of the first label equal to name, scanning only the labelCount filled
   * entries; an unknown name gives 0.
   */
  private static final float configValue(String name)
  {
    for (int i = 0; i < labelCount; i++) {
      if (!name.equals(labels[i])) continue; return labelValues[i];
    }
    return 0.0F;
  }

  /**
   * Copies rect into the shared rectA and draws with offset 0; the platform's return value is
   * passed through.
   */
  static final float drawText(String text, Rect rect, float[] color, int flags, 
    float scale)
  {
    rectA[0] = rect.left;
    rectA[1] = rect.top;
    rectA[2] = rect.width;
    rectA[3] = rect.height;
    return platform.drawText(text, rectA, color, flags, 0, scale);
  }

  /**
   * Same as drawText but forwards a caller-chosen offset.
   */
  static final float drawTextAt(String text, Rect rect, float[] color, int flags, int offset, 
    float scale)
  {
    rectA[0] = rect.left;
    rectA[1] = rect.top;
    rectA[2] = rect.width;
    rectA[3] = rect.height;
    return platform.drawText(text, rectA, color, flags, offset, scale);
  }

  /**
   * Parses comma-separated integers into values from index 0, stops at the array's length and
   * returns how many were stored; later entries keep their old values, and null text stores none.
   * "3,4,5" into an int[2] gives {3,4} and returns 2. StringTokenizer skips empty fields, and a
   * non-numeric field throws NumberFormatException.
   */
  public static int parseInts(String text, int[] values)
  {
    int m = 0;
    if (text != null) {
      StringTokenizer tokenizer = new StringTokenizer(text, ",");
      while ((tokenizer.hasMoreTokens()) && (m < values.length)) {
        values[m] = Integer.parseInt(tokenizer.nextToken());
        m++;
      }
    }

    return m;
  }

  /**
   * Same as parseInts for '|'-separated strings. StringTokenizer drops empty fields, so join
   * writes each empty string as a single space to keep its position.
   */
  public static int parseStrings(String text, String[] values) {
    int i = 0;
    if (text != null) {
      StringTokenizer tokenizer = new StringTokenizer(text, "|");
      while ((tokenizer.hasMoreTokens()) && (i < values.length)) {
        values[i] = tokenizer.nextToken();
        i++;
      }
    }
    return i;
  }

  /**
   * Appends the pieces of text split at c into tokens, starting at index count, and returns the
   * next free index. Empty pieces are kept, and the text after the last separator always adds one
   * piece: count 2 with "x;;y" and ';' stores "x", "", "y" at indices 2..4 and returns 5. tokens
   * must have room for every piece.
   */
  public static final int splitInto(String[] tokens, int count, String text, char c) {
    int start = 0;
    int pos = 0;
    int length = text.length();
    while (pos < length) {
      if (text.charAt(pos) == c) {
        tokens[count] = text.substring(start, pos);
        start = pos + 1;
        count++;
      }

      pos++;
    }
    tokens[count] = text.substring(start);
    count++;
    return count;
  }

  /**
   * Like splitInto but starts at index 0. When tokens is full it returns tokens.length and drops
   * the rest of text. With an 8-entry array, "32,0,0,8,12" gives five pieces and returns 5, and
   * "a,,b" keeps the empty middle piece.
   */
  public static final int splitBy(String[] tokens, String text, char c)
  {
    int count = 0;
    int index = 0;
    int k = 0;
    int m = text.length();
    while (k < m) {
      if (text.charAt(k) == c) {
        if (index >= tokens.length)
          return tokens.length;
        tokens[index] = text.substring(count, k);
        count = k + 1;
        index++;
      }
      k++;
    }
    if (index >= tokens.length)
      return tokens.length;
    tokens[index] = text.substring(count);
    index++;
    return index;
  }

  /**
   * Like readLine but decodes escapes: backslash-r becomes CR and backslash-n becomes LF inside
   * the string. After any other backslash, the next byte is dropped and a single backslash is
   * kept, so "a\x" reads as "a\". Bytes below 32 are skipped, and null means end of file was
   * reached with nothing collected.
   */
  private static final String readString()
  {
    StringBuffer buffer = new StringBuffer();
    int j = 0;
    try {
      for (j = readByte(); (j > 0) && (j != 10); j = readByte()) {
        if (j < 32)
          continue;
        if (j == 92) {
          switch (readByte()) {
          case 114:
            j = 13; break;
          case 110:
            j = 10; break;
          default:
            j = 92;
          }

        }

        buffer.append((char)j);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }return (buffer.length() == 0) && (j < 0) ? null : buffer.toString();
  }

  /**
   * kk is the hour of day from 1 to 24, so midnight prints as 24; the default locale and time zone
   * apply.
   */
  public static String formatDate(long time)
  {
    return new SimpleDateFormat("yyyy_MM_dd_kkmmss").format(new Date(time));
  }

  public static String formatDateWith(long time, String pattern)
  {
    return new SimpleDateFormat(pattern).format(new Date(time));
  }

  // Reads a UTF-16LE line; characters above 127 are mapped into extraChars or recorded
  private static final String readStringWithMap(StringMap map)
  {
    StringBuffer buffer = new StringBuffer();
    int j = 0;
    try {
      // Units are read low byte first. Without a map, a code found in extraChars becomes its
      // position ORed with 0x800 (the third extra character gives 0x802); any other code is
      // recorded in unknownChars and replaced by 127. With a map, the code is recorded there and
      // kept unchanged.
      for (j = readUnsignedShort(); (j > 0) && (j != 10); j = readUnsignedShort()) {
        if (j < 32)
          continue;
        if (j > 127) {
          if (map == null) {
            int index = extraChars.indexOf(j);
            if (index >= 0)
              j = index | 0x800;
            else {
              unknownChars.put(String.valueOf(j), null);
              j = 127;
            }
          } else {
            map.put(String.valueOf(j), null);
          }
        }
        buffer.append((char)j);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }return (buffer.length() == 0) && (j < 0) ? null : buffer.toString();
  }

  /**
   * Registers the trimmed key in table and replaces its first occurrence in value with "~" plus
   * four digits. The number is what table.put returns plus one, which matches the 1-based "~NNNN"
   * lookup in readLineSkipComments: if put returns 4, the key becomes "~0005". The trimmed key has
   * to occur in value, or substring throws.
   */
  private static String replaceKey(StringMap table, String key, String value)
  {
    key = key.trim();
    int i = table.put(key, null) + 1;
    int j = value.indexOf(key);
    return value.substring(0, j) + String.format("~%04d", new Object[] { Integer.valueOf(i) }) + 
      value.substring(j + key.length());
  }

  /**
   * Reads one line from the given stream: byte 10 ends it, bytes 0..13 are dropped so CRs vanish,
   * and each other byte becomes one char. At end of stream it returns null, discarding any text
   * after the last newline.
   */
  public static String readLineFrom(InputStream in) throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    for (int j = in.read(); j != -1; j = in.read()) {
      if (j == 10)
        return buffer.toString();
      if (j <= 13)
        continue;
      buffer.append((char)j);
    }

    return null;
  }

  /**
   * Writes two hex digits per byte, low nibble first, so 0x1F gives "F1" and {0x01, 0xAB} gives
   * "10BA"; null input gives null.
   */
  public static String toHex(byte[] bytes)
  {
    if (bytes != null) {
      StringBuffer buffer = new StringBuffer(bytes.length * 2);
      for (byte value : bytes) {
        buffer.append(HEX_DIGITS[(value & 0xF)]);
        buffer.append(HEX_DIGITS[((value & 0xF0) >> 4)]);
      }
      return buffer.toString();
    }
    return null;
  }

  /**
   * Joins with '|' up to the first null. An empty entry is written as " " so that parseStrings,
   * which drops empty fields, keeps its place. A separator follows every entry that is not last in
   * the array, so {"a","b",null} gives "a|b|".
   */
  public static String join(String[] values)
  {
    StringBuffer buffer = new StringBuffer();
    for (int j = 0; (j < values.length) && (values[j] != null); j++) {
      buffer.append(values[j].length() == 0 ? " " : values[j]);
      if (j < values.length - 1)
        buffer.append("|");
    }
    return buffer.toString();
  }

  /**
   * The key is indexed from 0 again for every value, so it must be at least as long as the longest
   * value.
   */
  public static String xorJoin(String[] values, String key) {
    // Pieces are concatenated with no separator; each byte of a value's platform-charset encoding
    // is XORed with the key character at the same position within that value.
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < values.length; i++) {
      byte[] bytes = values[i].getBytes();
      for (int j = 0; j < bytes.length; j++)
        buffer.append((char)(bytes[j] ^ key.charAt(j)));
    }
    return buffer.toString();
  }

  static final void fillRect(float x, float y, float width, float height, float[] color)
  {
    platform.drawPlainQuad(x, y, width, height, color);
  }

  /**
   * Overwrites the first three components of colour entry index and leaves any further component
   * as it was.
   */
  static final void setColor(int index, float red, float green, float blue) {
    Platform.colorValues[index][0] = red;
    Platform.colorValues[index][1] = green;
    Platform.colorValues[index][2] = blue;
  }

  /**
   * Of the ten fighter slots, those other than playerFont and enemyFont have their texture group
   * (slot+10) unloaded. The two chosen slots reload frame data from "<name>sp" and moves from
   * "<name>mv" when head is 0 or forceAll is set. Without forceAll, textures and sounds are then
   * loaded: the current stage's sprites, the chosen fighters' numbered textures and the effects
   * pool.
   */
  public static final void loadSlots(int playerFont, int enemyFont, boolean forceAll) {
    for (int j = 0; j < 10; j++) {
      if ((j != playerFont) && (j != enemyFont))
      {
        platform.unloadTextures(j + 10);
      } else
      {
        ElementPool spriteSlot = ElementPool.pool[j];
        String str = secretNames[j];
        if ((spriteSlot.head == 0) || forceAll) {
          loadFrameDataSafe(j, str + "sp", 2.0F);
          // The 72-entry moves table is reused when it already has that size and replaced
          // otherwise.
          if ((spriteSlot.bounds == null) || (spriteSlot.bounds.size != 72))
            spriteSlot.bounds = new StringTable(72);
          loadMoves(str + "mv", spriteSlot.bounds);
        }
      }
    }
    if (!forceAll) {
      for (int k = 0; k < FightEngine.allStages.length; k++) {
        Sprite[] stage = FightEngine.allStages[k];
        // Only the stage held in FightEngine.stageSprites gets textures (group index+200), and
        // each fighterSprites entry shares the matching frame handle; every other stage is
        // unloaded.
        if (stage == FightEngine.stageSprites) {
          for (int m = 0; m < stage.length; m++) {
            stage[m].frame = platform.loadTexture(stage[m].name, false, k + 200);
            FightEngine.fighterSprites[m].frame = stage[m].frame;
          }
        }
        else {
          platform.unloadTextures(k + 200);
        }
      }
      for (int k = 0; k < 10; k++) {
        ElementPool spriteSlot = ElementPool.pool[k];
        String str = secretNames[k];
        if ((k == playerFont) || (k == enemyFont)) {
          // Textures are named "<name>1" to "<name><head>" and go into indices 0..head-1, so
          // indices must be at least head long.
          for (int m = 1; m <= spriteSlot.head; m++) {
            spriteSlot.indices[(m - 1)] = platform.loadTexture(str + m, false, k + 10);
          }
          platform.loadSoundGroup(k + 1, true);
        } else {
          platform.loadSoundGroup(k + 1, false);
        }
      }
      // Pool 15 holds the effects, loaded as "fx1" to "fx<head>" into group 0.
      ElementPool effects = ElementPool.pool[15];
      for (int n = 1; n <= effects.head; n++) {
        effects.indices[(n - 1)] = platform.loadTexture("fx" + n, false, 0);
      }
      return;
    }
  }

  /**
   * The source rectangle, when given, goes through rectB; a null source is passed on as null.
   */
  static final void drawFrame(int textureId, Rect rect, float depth, Rect source, float[] color, int flags, float scale) {
    if (source != null) {
      rectB[0] = source.left;
      rectB[1] = source.top;
      rectB[2] = source.width;
      rectB[3] = source.height;
    }
    platform.drawRotatedSprite(textureId, rect.left, rect.top, depth, rect.width, rect.height, source == null ? null : rectB, scale, color, flags);
  }

  /**
   * Flags are fixed at 0; drawBoxOffset makes the same call with the caller's flags.
   */
  static final void drawBox(int textureId, Rect rect, Rect source, float[] color) {
    rectA[0] = rect.left;
    rectA[1] = rect.top;
    rectA[2] = rect.width;
    rectA[3] = rect.height;
    if (source == null)
      platform.drawSpriteAt(textureId, rectA, null, color, 0);
    else {
      rectB[0] = source.left;
      rectB[1] = source.top;
      rectB[2] = source.width;
      rectB[3] = source.height;
      platform.drawSpriteAt(textureId, rectA, rectB, color, 0);
    }
  }

  static final void drawBoxOffset(int textureId, Rect rect, Rect source, float[] color, int flags) {
    rectA[0] = rect.left;
    rectA[1] = rect.top;
    rectA[2] = rect.width;
    rectA[3] = rect.height;
    if (source != null) {
      rectB[0] = source.left;
      rectB[1] = source.top;
      rectB[2] = source.width;
      rectB[3] = source.height;
    }
    platform.drawSpriteAt(textureId, rectA, source == null ? null : rectB, color, flags);
  }

  /**
   * Prints any exception instead of throwing it. The slot then keeps whatever loadFrameData had
   * assigned before the failure, and the stream stays open until the next openInput or closeInput.
   */
  static final void loadFrameDataSafe(int fontIndex, String name, float scale)
  {
    try {
      loadFrameData(fontIndex, name, scale);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces the Platform that every wrapper here calls.
   */
  public static void setPlatform(Platform newPlatform, int mode) {
    platform = newPlatform;
  }

  /**
   * Writes the loaded localization tables back out in the layout loadLocalization reads: "=count"
   * headers, one quoted line per string and "#" after each block. Text is replaced by "~NNNN"
   * references registered in map. out is then closed, and every map key, with each CR written as a
   * literal backslash-r, goes to a .csv named with the language code as one line ending in ';' and
   * CR LF.
   */
  private static void saveCsv(OutputStream out, StringMap map) throws IOException
  {
    writeLine(out, "=" + tableSet.size);
    for (int j = 0; j < tableSet.size; j++) {
      for (int m = 0; m < tableSet.groups[j].size; m++) {
        String[] row = tableSet.groups[j].tables[m].strings;
        // The first column is replaced unless it holds "%m"; the third is replaced only when it is
        // not empty.
        writeLine(out, String.format("\"%s\",\"%s\",\"%s\"", new Object[] { row[0].indexOf("%m") < 0 ? replaceKey(map, row[0], row[0]) : row[0], row[1], row[2].length() > 0 ? replaceKey(map, row[2], row[2]) : row[2] }));
      }
      writeLine(out, "#");
    }
    writeLine(out, "=" + stringGroup.size);
    for (int group = 0; group < stringGroup.size; group++) {
      for (int k = 0; k < stringGroup.tables[group].size; k++) {
        String value = stringGroup.tables[group].strings[k];
        // For even entries, each piece between CR or '|' is replaced, and CRs are then written as
        // a literal backslash-r.
        if ((k & 0x1) == 0) {
          StringTokenizer keys = new StringTokenizer(value, "\r|");
          while (keys.hasMoreTokens()) {
            String key = keys.nextToken();
            if (key.length() <= 0)
              continue;
            value = replaceKey(map, key, value);
          }

          value = value.replace("\r", "\\r");
          writeQuoted(out, value);
        } else {
          // Odd entries are ';'-separated. When the first part is shorter than 8 chars, the second
          // part is the key instead, and one fewer remaining part is processed (two fewer if the
          // first part holds an apostrophe). Each further part longer than one char loses its
          // first char and is cut at any '/' before it is replaced.
          StringTokenizer parts = new StringTokenizer(value, ";");
          String part = parts.nextToken();
          int remaining = parts.countTokens();
          if (part.length() < 8) {
            remaining -= (part.indexOf('\'') < 0 ? 1 : 2);
            part = parts.nextToken();
          }
          String result = replaceKey(map, part, value);
          while (remaining-- > 0) {
            part = parts.nextToken();
            if (part.length() < 2)
              continue;
            if (part.indexOf('/') < 0)
              result = replaceKey(map, part.substring(1), result);
            else
              result = replaceKey(map, part.substring(1, part.indexOf('/')), result);
          }
          writeQuoted(out, result);
        }
      }
      writeLine(out, "#");
    }
    writeRows(out, map, stringTable);
    writeTable(out, map, menuGroup, 3);
    writeRows(out, map, menuTable);
    writeRows(out, map, itemTable);
    writeRows(out, map, labelTable);
    writeTable(out, map, listGroup, 1);
    writeRows(out, map, listTable);
    out.close();
    OutputStream csv = platform.openSaveStream("Norvovia_" + Platform.languageCode + ".csv", false);
    for (int i = 0; i < map.size; i++) {
      csv.write(map.keyAt(i).replace("\r", "\\r").getBytes());
      csv.write(59);
      csv.write(13);
      csv.write(10);
    }
    csv.close();
  }

  /**
   * Writes one "~NNNN" line per string and a closing "#", with no "=count" header, matching
   * readBlock.
   */
  private static void writeRows(OutputStream out, StringMap map, StringTable table)
    throws IOException
  {
    for (int j = 0; j < table.size; j++)
      writeIndexed(out, map, table.strings[j]);
    writeLine(out, "#");
  }

  /**
   * Writes an "=size" header, then each table's strings followed by "#", matching readBlocks. Only
   * the text after the first offset chars (3 for menuGroup, 1 for listGroup) becomes the
   * reference, so that prefix stays in front of it.
   */
  private static void writeTable(OutputStream out, StringMap map, StringTableGroup table, int offset) throws IOException
  {
    writeLine(out, "=" + table.size);
    for (int j = 0; j < table.size; j++) {
      for (int m = 0; m < table.tables[j].size; m++) {
        String str = table.tables[j].strings[m];
        str = replaceKey(map, str.substring(offset), str);
        writeQuoted(out, str);
      }
      writeLine(out, "#");
    }
  }

  /**
   * The whole trimmed string becomes one reference, numbered the same way as in replaceKey.
   */
  private static void writeIndexed(OutputStream out, StringMap map, String value) throws IOException
  {
    String str = String.format("~%04d", new Object[] { Integer.valueOf(map.put(value.trim(), null) + 1) });
    writeQuoted(out, str);
  }

  /**
   * OutputStream.write keeps only the low 8 bits of each char; the line ends with CR LF.
   */
  private static void writeLine(OutputStream out, String line) throws IOException
  {
    for (int j = 0; j < line.length(); j++) out.write(line.charAt(j));
    out.write(13);
    out.write(10);
  }

  /**
   * Reads target.size pairs of quoted script blocks from "<prefix>.mvs". The first block of each
   * pair is mapped in scriptLabels to the pair's index, and the second becomes target.strings at
   * that index. The stream is not closed here; the next openInput closes it. Past the end of the
   * file, both blocks read as "".
   */
  static final void loadMoves(String prefix, StringTable target)
  {
    try {
      openInput(prefix + ".mvs");
      for (int j = 0; j < target.size; j++) {
        String str = readToken();
        scriptLabels.put(str, String.valueOf(j));
        target.strings[j] = readToken();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Little-endian: the lowest byte goes to bytes[offset], so 0x0102 gives 02 01 followed by six
   * zero bytes.
   */
  public static void packLong(byte[] bytes, int offset, long value)
  {
    bytes[(offset + 0)] = (byte)(value >> 0);
    bytes[(offset + 1)] = (byte)(value >> 8);
    bytes[(offset + 2)] = (byte)(value >> 16);
    bytes[(offset + 3)] = (byte)(value >> 24);
    bytes[(offset + 4)] = (byte)(value >> 32);
    bytes[(offset + 5)] = (byte)(value >> 40);
    bytes[(offset + 6)] = (byte)(value >> 48);
    bytes[(offset + 7)] = (byte)(value >> 56);
  }

  /**
   * Eight hex digits fill colors in reverse order: "FF000080" gives colors[3] = 1.0, colors[2] =
   * colors[1] = 0 and colors[0] = 128/255 ≈ 0.502. hex needs at least 8 chars and colors at least
   * 4 entries.
   */
  static final void parseColor(float[] colors, String hex) {
    colors[3] = (Integer.parseInt(hex.substring(0, 2), 16) / 255.0F);
    colors[2] = (Integer.parseInt(hex.substring(2, 4), 16) / 255.0F);
    colors[1] = (Integer.parseInt(hex.substring(4, 6), 16) / 255.0F);
    colors[0] = (Integer.parseInt(hex.substring(6, 8), 16) / 255.0F);
  }

  /**
   * Has the platform fill profile, then reads back the keys saveProgress writes into the session,
   * platform, menu and current state, using defaults for missing keys. It returns true when it
   * completes.
   */
  public static boolean loadSettings(PlayerProfile profile)
  {
    platform.loadProfile(profile);
    // A two-letter countryName wins; otherwise the stored KUNI is used, or failing that the
    // default locale's country.
    MultiplayerSession.countryCode = MultiplayerSession.countryName.length() == 2 ? MultiplayerSession.countryName : profile.getStringOr("KUNI", Locale.getDefault().getCountry());
    MultiplayerSession.clientVersion = profile.getStringOr("UPVER", MultiplayerSession.VERSION);
    // Loose files are preferred only when the stored client version's digits exceed those of the
    // built-in VERSION, which is then raised to the stored one.
    useLocal = ServerConfig.parseDigits(MultiplayerSession.clientVersion) > ServerConfig.parseDigits(MultiplayerSession.VERSION);

    if (useLocal) {
      MultiplayerSession.VERSION = MultiplayerSession.clientVersion;
    }
    // A non-empty token replaces the host and sets stage 2. A loopback or private-network host
    // keeps its value with stage 2. Otherwise host, stage and port come from the profile, and a
    // stored stage 1 is loaded as 0.
    if (MultiplayerSession.token.length() > 0) {
      MultiplayerSession.primaryHost = MultiplayerSession.token;
      MultiplayerSession.connectStage = 2;
    } else if ((MultiplayerSession.primaryHost.equals("localhost")) || 
      (MultiplayerSession.primaryHost.startsWith("192.168."))) {
      MultiplayerSession.connectStage = 2;
    } else {
      MultiplayerSession.primaryHost = profile.getStringOr("SRVADR", MultiplayerSession.host);
      MultiplayerSession.connectStage = profile.getInt("SRVLOC", 0);
      MultiplayerSession.altPort = profile.getInt("SRVPRT", 27888);
      if (MultiplayerSession.connectStage == 1) MultiplayerSession.connectStage = 0;
    }

    if (!Platform.touchControls) {
      // Key bindings are read in controlKeys order; the loop stops at the first missing key and
      // leaves later bindings as they were.
      for (int i = 0; i < Platform.controlKeys.length; i++) {
        String value = profile.getString(Platform.controlKeys[i]);
        if (value == null) break;
        parseInts(value, Platform.keyMap[i]);
      }

      // Stored sides wrap modulo sideCount, so with 2 sides a stored 3 becomes 1. With more than
      // two sides side 0 is fixed to 2, and with more than three side 1 is fixed to 3.
      Platform.sideChoice[0] = (MultiplayerSession.localPlayer.getInt("SIDE0", 0) % Platform.sideCount);
      Platform.sideChoice[1] = (MultiplayerSession.localPlayer.getInt("SIDE1", 1) % Platform.sideCount);
      if (Platform.sideCount > 2) Platform.sideChoice[0] = 2;
      if (Platform.sideCount > 3) Platform.sideChoice[1] = 3;
    } else {
      Platform.buttSize = profile.getInt("BUTTSZ", Platform.defaultButtonSize);
      Platform.padSize = profile.getInt("PADSZ", Platform.defaultButtonSize);
      Platform.buttShort = profile.getInt("BTSHORT", 1);
      Platform.padAlpha = profile.getFloat("PADA", 0.7F);
    }
    // A name that is already set is kept, and the profile's NAME is used only when it is empty;
    // the first gamer-id option shows "<Not Set>" for an empty name.
    FightMenu.playerName = FightMenu.playerName.length() == 0 ? profile.getStringOr("NAME", "") : FightMenu.playerName;
    if (FightMenu.playerName.length() == 0)
      FightMenu.gamerIdOptions[0].text = "<Not Set>";
    else
      FightMenu.gamerIdOptions[0].text = FightMenu.playerName;
    FightMenu.pendingTag = profile.getStringOr("PWD", "");
    profile.playerName = FightMenu.playerName;
    profile.country = MultiplayerSession.countryCode;
    current.bouts = profile.getInt("BOUTS", 1);
    current.difficulty = profile.getInt("DIFF", 1);
    current.initCount = profile.getInt("SFX", 4);
    Platform.resolutionName = profile.getStringOr("RESOL", Platform.defaultResolution);

    current.tutorialSeen = profile.getIntProperty("TUT");
    current.querySeen = profile.getIntProperty("QUERY");
    current.npSupport = profile.getInt("NP_SUPPORT", 5);
    current.vsMatches = profile.getIntProperty("VSMATCHES");

    current.controlMode = profile.getIntProperty("CONTROL");
    current.readme = profile.getStringOr("README", "");
    current.exitRequested = profile.getIntProperty("FSKIP");
    current.challengeFlag = profile.getIntProperty("FREQ");
    current.continues = profile.getIntProperty("CONTINUES");
    current.playerSide = profile.getIntProperty("PLSIDE");
    current.playerControl = profile.getIntProperty("PLCNTRL");
    current.playerArcade = profile.getIntProperty("PLARCA");
    current.playerPalette = profile.getIntProperty("PLPAL");
    current.customI = profile.getIntProperty("CUSTOMI");
    current.secretI = profile.getIntProperty("SECRETI");

    current.highExp = profile.getIntProperty("HIGHEXP");
    current.highLevel = profile.getIntProperty("HIGHLVL");
    current.academyData = profile.getIntProperty("ACADATA");
    // GTIME is parsed as a long, so a non-numeric stored value throws NumberFormatException.
    frameCount = Long.parseLong(profile.getStringOr("GTIME", "0"));

    parseInts(profile.getString("PL"), current.playerStats);
    // A negative value in either of the first two stats is raised to 0.
    if (current.playerStats[0] < 0) current.playerStats[0] = 0;
    if (current.playerStats[1] < 0) current.playerStats[1] = 0;
    parseInts(profile.getString("PLT"), current.playerTitle);
    parseInts(profile.getString("UNLF"), secretProgress);
    parseInts(profile.getString("UNCOLORS"), durations);
    parseInts(profile.getString("PLAYC"), current.bonusLevels);
    for (int m = 0; m < 10; m++)
      parseStrings(profile.getString("COMBO" + m), game.StringTable.scriptHistory[m]);
    int freeSlot = -1;
    // For empty JRNY keys, the first index is remembered in freeSlot, and reports at index 1 and
    // above are cleared while index 0 keeps its object. A stored report is parsed into a reused or
    // new Report. When its flags are positive and its health exceeds 101, loadVitals runs and
    // current.report's flags, health and extra are zeroed.
    for (int slot = 0; slot < current.reports.length; slot++) {
      String journey = profile.getStringOr("JRNY" + slot, "");
      if (journey.length() == 0)
      {
        if (freeSlot < 0)
          freeSlot = slot;
        if (slot <= 0)
          continue;
        current.reports[slot] = null;
      }
      else
      {
        if (current.reports[slot] == null)
          current.reports[slot] = new Report();
        Report report = current.reports[slot];
        report.parse(journey, false);
        if ((report.flags <= 0) || (report.health <= 101)) continue;
        report.loadVitals();
        current.report.flags = 0; current.report.health = 0; current.report.extra = 0;
      }

    }

    // carries an older single-journey save over into the first free slot
    if ((freeSlot >= 0) && (profile.getIntProperty("ETLEVEL") > 0) && (profile.getIntProperty("ETFGHT") >= 0)) {
      if (current.reports[freeSlot] == null)
        current.reports[freeSlot] = new Report();
      Report report = current.reports[freeSlot];
      report.slot = profile.getIntProperty("ETFGHT");
      report.label = (FightMenu.playerName.length() == 0 ? secretNames[report.slot] : FightMenu.playerName);
      report.health = profile.getIntProperty("ETLEVEL");
      report.posX = profile.getIntProperty("LVLEXP");
      report.posY = profile.getIntProperty("TTLEXP");
      report.shield = profile.getIntProperty("ETLIFE");
      report.energy = profile.getIntProperty("ETPWSEL");
      report.health2 = profile.getIntProperty("ETEASY");
      report.flags = 0;
      report.score = 0;
      report.extra = 0;
      parseInts(profile.getString("ETPARA"), report.params);
      report.saveVitals();
      // Removing ETLEVEL makes the carry-over condition fail on later loads once the profile has
      // been saved again.
      profile.properties.remove("ETLEVEL");
    }

    current.jsSlot = profile.getIntProperty("JSLOT");
    Arrays.fill(levelBonuses, 0);
    // Grants one reward per 20 levels of highLevel, capped at levelRewards.length, so highLevel 45
    // grants rewards 0 and 1.
    int rewardCount = Math.min(current.highLevel / 20, levelRewards.length);
    for (int i = 0; i < rewardCount; i++) {
      int[] reward = levelRewards[i];
      if (reward[0] < 0)
        continue;
      levelBonuses[reward[0]] = reward[1];
    }

    String colors = profile.getString("CUSTCL");
    if (colors != null) {
      // perColor is the number of letters stored per component group, so 180 letters give 6. Only
      // the first six letters of each group are decoded, each as (letter - 'A') * 5, so 'C' gives
      // 10; a shorter string decodes fewer components and leaves the rest unchanged.
      int perColor = colors.length() / 30;
      int pos = 0;
      for (int fighter = 0; fighter < 10; fighter++)
        for (int set = 0; set < 3; set++)
          for (int n = 0; n < perColor; pos++) {
            if (n < 6)
              current.customColors[fighter][set][n] = ((colors.charAt(pos) - 'A') * 5);
            n++;
          }

    }

    current.credits = profile.getIntProperty("CREDITS");
    current.numBouts = profile.getInt("NBOUTS", 1);
    current.numRegion = profile.getInt("NREGION", 0);
    current.numStatus = profile.getInt("NSTATUS", 0);
    parseInts(profile.getString("ACHIEVE"), achievementProgress);
    FightMenu.pendingNotice = profile.getStringOr("LINKS", "");
    // Stored servers are used only when none are known yet; updateAvailable is set when any were
    // found.
    if (MultiplayerSession.serverCount == 0) {
      MultiplayerSession.serverCount = parseStrings(profile.getStringOr("INFO", ""), MultiplayerSession.serverList);
      MultiplayerSession.updateAvailable = (MultiplayerSession.serverCount > 0);
    }
    current.chatHistory = profile.getStringOr("LKREP", "");

    for (Achievement achievement : Achievement.all) {
      // "!" stands for a missing key, since saveProgress removes locked achievements. An
      // unparsable credit count becomes 1, and the unlock is still granted.
      String stored = profile.getStringOr(achievement.id, "!");
      if (!stored.equals("!")) {
        try {
          achievement.credits = Integer.parseInt(stored);
        } catch (Exception e) {
          achievement.credits = 1;
        }
        FightMenu.grantUnlock(achievement, false);
      }
    }
    // The FSKIP value loaded above is passed as the frame-rate setting.
    platform.setFrameRate(current.exitRequested);
    return true;
  }

  /** A copy of values grown (or cut) to length; new entries are 0. */
  public static int[] resize(int[] values, int length) {
    return Arrays.copyOf(values, length);
  }

  /** Height of a panel's title line in the current font. */
  static float titleHeight() {
    // Falls back to 20 when no font is set.
    return Platform.font == null ? 20 : Platform.font.glyphs.lineHeight * Platform.font.scale;
  }

  /** A line that arrives while its chat is not open. */
  public static void showNotification(String line) {
    platform.log(line);
  }

  /**
   * Unlike resize, length must not exceed values.length, or arraycopy throws
   * IndexOutOfBoundsException.
   */
  public static int[] copyOf(int[] values, int length) {
    int[] copy = new int[length];
    System.arraycopy(values, 0, copy, 0, length);
    return copy;
  }

  // "~NNNN" inserts entry NNNN of stringBuf; a "[name]" prefix keeps the line only where the platform supports name
  private static final String readLineSkipComments()
  {
    StringBuffer buffer = new StringBuffer();
    // Starting from "//" forces at least one pass; lines are read until one does not start with
    // "//".
    String line = "//";
    while (line.startsWith("//")) {
      buffer.setLength(0);
      int j = -1;
      try {
        for (j = readByte(); (j > 0) && (j != 10); j = readByte()) {
          if (j < 32) {
            continue;
          }
          // "~" must be followed by four ASCII digits, read as a 1-based index, so "~0012" inserts
          // stringBuf[11]. Bytes above 127 become '?'.
          if (j == 126) {
            int index = 0;
            index += (readByte() - 48) * 1000;
            index += (readByte() - 48) * 100;
            index += (readByte() - 48) * 10;
            index += readByte() - 48;
            buffer.append(stringBuf[(index - 1)]);
          } else {
            if (j > 127)
              j = 63;
            buffer.append((char)j);
          } }
      } catch (Exception e) {
      }
      // At end of file, the collected text is returned even if it is a comment line; if nothing
      // was collected, null is returned.
      if (j < 0)
        return buffer.length() > 0 ? buffer.toString().replace("\\r", "\r") : null;
      line = buffer.toString();
      // For "[name]text", the text is kept when Platform.isAvailable(name) and then goes through
      // the comment test again; otherwise the whole line is skipped like a comment. An empty line
      // is returned as "".
      if ((line.length() > 0) && (line.charAt(0) == '[')) {
        int end = line.indexOf(93);
        String platformName = line.substring(1, end);
        if ((end > 0) && (Platform.isAvailable(platformName))) {
          line = line.substring(end + 1); continue;
        }line = "//";
      }
    }

    // Each literal backslash-r in the text becomes a CR.
    return line.replace("\\r", "\r");
  }

  /**
   * Inverse of parseInts: {1,2,3} gives "1,2,3" and an empty array gives "".
   */
  public static String joinInts(int[] values)
  {
    StringBuffer buffer = new StringBuffer();
    for (int j = 0; j < values.length; j++) {
      buffer.append(values[j]);
      if (j < values.length - 1)
        buffer.append(",");
    }
    return buffer.toString();
  }

  /**
   * Reads "<name>.fko", a little-endian binary file, into the pool slot: a list of boxes, a second
   * list of boxes stored after the first in frames, and then the parts. Each part carries scaled
   * extents, a texture anchor and counts of boxes from each list. head ends as the highest anchor
   * plus one, the number of textures loadSlots loads for the slot. Referenced boxes are rewritten
   * in place from corners to a size plus an offset from the part's anchor point.
   */
  static final void loadFrameData(int fontIndex, String name, float scale)
    throws IOException
  {
    ElementPool spriteSlot = ElementPool.pool[fontIndex];

    openInput(name + ".fko");
    // A leading 16-bit value is read and discarded.
    readShort();

    // Box values are stored as 32-bit numbers but kept as shorts.
    int firstCount = readShort(); short[][] boxes = new short[firstCount][4];
    for (int i = 0; i < firstCount; i++) {
      short[] box = boxes[i];
      box[0] = ((short)readInt());
      box[1] = ((short)readInt());
      box[2] = ((short)readInt());
      box[3] = ((short)readInt());
    }

    int secondCount = readShort();
    // Frames from the second list sit after the first, so their indices are offset by firstCount.
    spriteSlot.frames = new Rect16[firstCount + secondCount];

    for (int i = 0; i < firstCount; i++) {
      spriteSlot.frames[i] = new Rect16();
      spriteSlot.frames[i].left = boxes[i][0];
      spriteSlot.frames[i].top = boxes[i][1];
      spriteSlot.frames[i].right = boxes[i][2];
      spriteSlot.frames[i].bottom = boxes[i][3];
    }
    for (int n = firstCount; n < firstCount + secondCount; n++) {
      spriteSlot.frames[n] = new Rect16();
      spriteSlot.frames[n].left = ((short)readInt());
      spriteSlot.frames[n].top = ((short)readInt());
      spriteSlot.frames[n].right = ((short)readInt());
      spriteSlot.frames[n].bottom = ((short)readInt());
    }
    int partCount = readShort();
    spriteSlot.parts = new Viewport[partCount];
    spriteSlot.count = partCount;
    spriteSlot.head = 0;
    for (int i = 0; i < partCount; i++) {
      Viewport frameTile = new Viewport();
      spriteSlot.parts[i] = frameTile;
      // offsetA to offsetD are x, w, y and h divided by scale, giving the left, right, top and
      // bottom edges; offsetE and offsetF are the scaled width and height. With scale 2, x 10 and
      // w 50 give offsetA 5, offsetB 25 and offsetE 20.
      frameTile.scaleX = (readShort() / scale);
      frameTile.scaleY = (readShort() / scale);
      frameTile.x = readInt();
      frameTile.y = readInt();
      frameTile.w = readInt();
      frameTile.h = readInt();
      frameTile.offsetA = (frameTile.x / scale);
      frameTile.offsetB = (frameTile.w / scale);
      frameTile.offsetC = (frameTile.y / scale);
      frameTile.offsetD = (frameTile.h / scale);
      frameTile.anchor = readShort();
      frameTile.boundLeft = readByte();
      frameTile.boundTop = readByte();
      frameTile.flags = readByte();
      // A negative anchor is treated as texture 0.
      if (frameTile.anchor < 0) {
        frameTile.anchor = 0;
      }
      if (frameTile.anchor >= spriteSlot.head)
        spriteSlot.head = (frameTile.anchor + 1);
      frameTile.offsetE = (frameTile.offsetB - frameTile.offsetA);
      frameTile.offsetF = (frameTile.offsetD - frameTile.offsetC);
      frameTile.boundRight = (frameTile.w - frameTile.x);
      frameTile.boundBottom = (frameTile.h - frameTile.y);

      // boxes are stored relative to this anchor: bottom centre, or the centre when flag 0x40 is set
      float centerX = (frameTile.offsetA + frameTile.offsetB) / 2.0F;
      float anchorY;
      if ((frameTile.flags & 0x40) == 0)
        anchorY = frameTile.offsetD;
      else {
        anchorY = (frameTile.offsetC + frameTile.offsetD) / 2.0F;
      }

      if (frameTile.boundLeft > 0) {
        frameTile.shortB = new short[frameTile.boundLeft];
        for (int k = 0; k < frameTile.boundLeft; k++) {
          int index = readShort();
          Rect16 region = spriteSlot.frames[index];
          frameTile.shortB[k] = ((short)index);
          // Corners become size and position. A box from 10,20 to 30,60 gets width 20 and height
          // 40, left 10+10-centerX, and top 20+40-anchorY (or 20+20-anchorY when flag 0x40 is
          // set); each result is truncated to short.
          region.right = ((short)(region.right - region.left));
          region.bottom = ((short)(region.bottom - region.top));
          region.left = ((short)(region.left + region.right / 2 - centerX));
          region.top = ((short)((frameTile.flags & 0x40) == 0 ? 
            region.top + region.bottom - anchorY : region.top + region.bottom / 2 - anchorY));
        }
      }
      if (frameTile.boundTop > 0) {
        frameTile.shortA = new short[frameTile.boundTop];
        for (int k = 0; k < frameTile.boundTop; k++) {
          // Indices for the second list are stored as read plus firstCount.
          int index = readShort() + firstCount;
          Rect16 region = spriteSlot.frames[index];
          frameTile.shortA[k] = ((short)index);
          region.right = ((short)(region.right - region.left));
          region.bottom = ((short)(region.bottom - region.top));
          region.left = ((short)(region.left + region.right / 2 - centerX));
          region.top = ((short)((frameTile.flags & 0x40) == 0 ? 
            region.top + region.bottom - anchorY : region.top + region.bottom / 2 - anchorY));
        }
      }
    }

    closeInput();
    // The texture index array is created only when absent, sized by this load's head.
    if (spriteSlot.indices == null)
      spriteSlot.indices = new int[spriteSlot.head];
  }

  /**
   * Writes the value's chars, the low byte of each, between double quotes, followed by CR LF.
   */
  private static void writeQuoted(OutputStream out, String value)
    throws IOException
  {
    out.write(34);
    for (int j = 0; j < value.length(); j++) {
      out.write(value.charAt(j));
    }
    out.write(34);
    out.write(13);
    out.write(10);
  }

  /**
   * nextRandom gives 0..1 inclusive, so after rounding both ends are reachable: with 33 and 125, a
   * draw of 0.5 gives 46 + 33 = 79.
   */
  public static final int randomInt(int min, int max) {
    return Math.round(nextRandom() * (max - min)) + min;
  }

  public static final int loadNextAsset(boolean discard) {
    return platform.loadNextAsset(discard);
  }

  // Collects the quoted values of one line; null at end of input or at "#"
  private static final StringTable readBlockSet()
  {
    String line = readLineSkipComments();
    if ((line == null) || (line.equals("#"))) {
      return null;
    }
    int length = line.length();
    int count = 0;
    int next;
    // At each '"', the text up to the next '"' is taken; any other char is skipped. "\"ab\",\"\""
    // gives "ab" and "".
    for (int pos = 0; pos < length; pos = next) {
      if (line.charAt(pos) == '"') {
        int start = pos + 1;
        next = start + 1;
        for (char c = line.charAt(start); c != '"'; next++) c = line.charAt(next);
        labelBuf[count] = line.substring(pos + 1, next - 1);
        count++;
      } else {
        next = pos;
      }
      next++;
    }

    StringTable table = new StringTable(count);
    System.arraycopy(labelBuf, 0, table.strings, 0, count);
    return table;
  }

  /**
   * Uses the same step as nextRandom but on seed2, so its sequence does not disturb seed.
   */
  public static final int randomSeeded(int min, int max) {
    seed2 = (seed2 * 10 % 2029);
    return Math.round(seed2 / 2028.0F * (max - min)) + min;
  }

  /**
   * Collects quoted lines as tables until "#" or end of file.
   */
  private static StringTableGroup readSets()
  {
    StringTable table = readBlockSet();
    int count = 0;
    while (table != null) {
      tableBuf.tables[count] = table;
      table = readBlockSet();
      count++;
    }
    StringTableGroup group = new StringTableGroup(count);
    System.arraycopy(tableBuf.tables, 0, group.tables, 0, count);
    return group;
  }

  /**
   * Expects "=N" followed by N groups, each ended by "#"; a first line not starting with "=" gives
   * null.
   */
  private static TableSet readTable()
  {
    String line = readLineSkipComments();
    if (!line.startsWith("="))
      return null;
    int m = Integer.parseInt(line.substring(1));
    TableSet table = new TableSet(m);
    for (int j = 0; j < m; j++)
      table.groups[j] = readSets();
    return table;
  }

  /**
   * Strips the first and last char of each line up to "#" or end of file, so "\"Start\"" gives
   * Start.
   */
  private static StringTable readBlock() {
    String str = readLineSkipComments();int i = 0;
    while ((str != null) && (!str.equals("#"))) {
      labelBuf[i] = str.substring(1, str.length() - 1);
      str = readLineSkipComments();
      i++;
    }
    StringTable table = new StringTable(i);
    System.arraycopy(labelBuf, 0, table.strings, 0, i);
    return table;
  }

  /**
   * Expects "=N" followed by N blocks, each ended by "#".
   */
  private static StringTableGroup readBlocks()
  {
    String line = readLineSkipComments();
    if (!line.startsWith("="))
      return null;
    int m = Integer.parseInt(line.substring(1));
    StringTableGroup group = new StringTableGroup(m);
    for (int j = 0; j < m; j++) {
      group.tables[j] = readBlock();
    }
    return group;
  }

  /**
   * Low byte first, so the bytes FF FE give 0xFEFF, the byte-order mark that loadLocalization
   * tests for. Returns -1 when either byte is missing.
   */
  private static final int readUnsignedShort() throws IOException
  {
    int j = -1;
    int low = input.read();
    if (low == -1)
      return j;
    int high = input.read();
    if (high == -1)
      return j;
    return high << 8 | low;
  }

  /**
   * Runs only while scriptLabels is empty. The file holds a count line and then that many pairs of
   * key and value lines. actionNames are then mapped to their indices, even when the file failed
   * to load.
   */
  static final void loadCharsTable(String name)
  {
    if (scriptLabels.size <= 0) {
      try {
        openInput(name);
        int count = Integer.parseInt(readLine());
        for (int i = 0; i < count; i++) {
          String key = readLine();
          String value = readLine();
          scriptLabels.put(key, value);
        }
        closeInput();
      } catch (Exception e) {
        e.printStackTrace();
      }
      for (int n = 0; n < actionNames.length; n++)
        scriptLabels.put(actionNames[n], String.valueOf(n));
    }
  }

  /**
   * Little-endian and signed, so FF FF gives -1.
   */
  private static final int readShort() throws IOException
  {
    return (short)(input.read() | input.read() << 8);
  }

  /**
   * Reads "<name>def.txt". A line holding a quote counts one more glyph page; any other line with
   * at least five comma-separated fields is a character record of up to eight shorts. Codes up to
   * 384 use metrics at code*8, while higher codes take the next wide record in order of appearance
   * and are appended to extraChars. Slot 6 of each record is overwritten with the current page,
   * counted from 0.
   */
  public static Stats loadDefinitions(String name)
  {
    Stats stats = new Stats();
    StringBuffer chars = new StringBuffer();
    String[] fields = new String[8];
    try {
      openInput(name + "def.txt");
      for (String line = readLine(); line != null; line = readLine()) {
        if (line.contains("\"")) {
          stats.glyphCount += 1;
        }
        else {
          int fieldCount = splitBy(fields, line, ',');
          if (fieldCount > 4) {
            int code = Integer.parseInt(fields[0]);
            short[] table;
            int offset;
            // codes above 384 get the next free entry of highStats
            if (code > 384) {
              chars.append((char)code);
              if (stats.wideMetrics == null)
                stats.wideMetrics = new short[32768];
              table = stats.wideMetrics;
              // The first wide character uses offset 0 and the second 8; 32768 shorts hold 4096
              // records.
              offset = (chars.length() - 1) * 8;
            } else {
              table = stats.metrics;
              offset = code * 8;
            }
            for (int k = 1; k < fieldCount; k++)
              table[(offset + k - 1)] = Short.parseShort(fields[k]);
            // The space record's third and fourth fields give spaceWidth and lineHeight, so
            // "32,0,0,8,20" gives 8 and 20.
            if (code == 32) {
              stats.spaceWidth = table[(offset + 2)];
              stats.lineHeight = table[(offset + 3)];
            }
            if (stats.glyphCount == 0) {
              table[(6 + offset)] = 0;
            } else {
              table[(6 + offset)] = ((short)(stats.glyphCount - 1));
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Without a space record, both values come from the first wide record, with its third field
    // times 0.6 as spaceWidth, or from metrics record 0 when there are no wide records.
    if (stats.lineHeight == 0.0F) {
      if (stats.wideMetrics != null) {
        stats.spaceWidth = (stats.wideMetrics[2] * 0.6F);
        stats.lineHeight = stats.wideMetrics[3];
      } else {
        stats.spaceWidth = stats.metrics[2];
        stats.lineHeight = stats.metrics[3];
      }
    }
    // extraChars is replaced only when this file had wide codes.
    if (chars.length() > 0) extraChars = chars.toString();
    return stats;
  }

  /**
   * Little-endian, so the bytes 01 00 00 00 give 1.
   */
  private static final int readInt() throws IOException
  {
    return input.read() | input.read() << 8 | input.read() << 16 | input.read() << 24;
  }

  /**
   * Keeps the text after the last '/' or '\', so "data/fx/main.txt" gives "main.txt"; a path with
   * neither is returned as it is.
   */
  public static final String stripPath(String path)
  {
    for (int j = path.length() - 1; j >= 0; j--) {
      char c = path.charAt(j);
      if ((c == '/') || (c == '\\')) {
        path = path.substring(j + 1);
        break;
      }

    }

    return path;
  }

  /**
   * Masks the byte to 0..255 and passes -1 through at end of stream.
   */
  private static final int readByte() throws IOException
  {
    int i = input.read();
    return i != -1 ? i & 0xFF : i;
  }

  /**
   * Closes any open stream first. With useLocal, the bare file name is tried as a loose file,
   * falling back to the packaged asset under the full name. Returns whether a stream is now open.
   */
  public static final boolean openInput(String name)
  {
    if (input != null) {
      closeInput();
    }
    if (useLocal) {
      String str = stripPath(name);
      input = platform.openFile(str);
      if (input == null)
        input = platform.openAsset(name);
    }
    else {
      input = platform.openAsset(name);
    }
    return input != null;
  }

  static final void logMessage(String msg)
  {
    platform.log(msg);
  }

  /**
   * 0 is replaced by 577 before use. seed takes the low 16 bits mod 2029 and seed2 does the same
   * for the next value, so 5000 gives 942 and 943.
   */
  public static void seedRandom(int seed)
  {
    if (seed == 0) seed = 577;
    GameLoader.seed = ((seed & 0xFFFF) % 2029);
    GameLoader.seed2 = ((seed + 1 & 0xFFFF) % 2029);
  }

  public static final void showError(String message)
  {
    platform.log(message);
  }

  /**
   * Reseeds the shared generator from the clock, which also changes the sequence that nextRandom
   * and randomInt give elsewhere; the characters lie in 33..125.
   */
  public static String randomString(int length)
  {
    StringBuffer buffer = new StringBuffer();
    seedRandom((int)(System.currentTimeMillis() & 0xFFFFF));
    for (int j = 0; j < length; j++)
      buffer.append((char)randomInt(33, 125));
    return buffer.toString();
  }

  /**
   * The loop computes hash*32 + c for each character, with long overflow wrapping. The 64-bit
   * result is packed little-endian and hex-encoded by toHex as 16 digits, each byte's low nibble
   * first.
   */
  public static String hashString(String text)
  {
    long hash = 1311862288733744077L;
    int j = text.length();
    byte[] bytes = new byte[8];
    for (int i = 0; i < j; i++) {
      hash += 31L * hash + text.charAt(i);
    }
    packLong(bytes, 0, hash);
    return toHex(bytes);
  }

  /**
   * Only stage sounds 1000..1999 are tracked. The previous one is stopped before switching.
   */
  public static final void playSound(int sound)
  {
    if ((sound >= 1000) && (sound < 2000)) {
      platform.stopSound(stageSound);
      stageSound = sound;
    }
    // Every sound is played, including ones outside the tracked range, and those stop nothing
    // first.
    platform.playSound(sound, 0);
  }

  public static boolean isAvailable(String name) {
    return Platform.isAvailable(name);
  }

  public static final String toLower(String text)
  {
    StringBuffer buffer = new StringBuffer(text);
    for (int j = 0; j < text.length(); j++) {
      char c = text.charAt(j);
      // 'I' maps to 'i' explicitly; every other char goes through Character.toLowerCase, which
      // does not depend on the default locale.
      switch (c) {
      case 'I':
        c = 'i'; break;
      default:
        c = Character.toLowerCase(c);
      }

      buffer.setCharAt(j, c);
    }
    return buffer.toString();
  }

  public static final void stopSound(int sound)
  {
    platform.stopSound(sound);
  }

  public static String toAsciiString(String text)
  {
    StringBuffer buffer = new StringBuffer(text);
    // The result has the same length as text, with each char folded by toAscii.
    for (int j = 0; j < text.length(); j++) buffer.setCharAt(j, toAscii(text.charAt(j)));
    return buffer.toString();
  }

  /**
   * At most one track plays (mode 2). Calling again with the same track does nothing.
   */
  public static final void playMusic(int track)
  {
    if (track != currentTrack) {
      if (currentTrack >= 0) platform.playMusic(currentTrack, 1);
      currentTrack = track;
      platform.playMusic(track, 2);
    }
  }

  static final void setFont(int font)
  {
    platform.setFont(font);
  }

  static final int getTextureWidth(int texture) {
    return platform.getTextureWidth(texture);
  }

  /**
   * Skips empty and "//" lines, and returns null at "#" or end of file. Tokens are split at
   * commas, so a quoted field cannot hold a comma. Surrounding quotes are removed and backslash-r
   * is turned into CR, so "\"Kick\",a,b" gives Kick, a and b.
   */
  private static final String[] readTokens()
  {
    String line = readLine();
    while ((line != null) && (line.startsWith("//") || line.length() == 0))
      line = readLine();
    if ((line == null) || (line.equals("#"))) {
      return null;
    }
    StringTokenizer tokenizer = new StringTokenizer(line, ",");
    String[] tokens = new String[tokenizer.countTokens()];
    for (int j = 0; j < tokens.length; j++) {
      String token = tokenizer.nextToken();
      if ((token.startsWith("\"")) && (token.endsWith("\"")))
        token = token.substring(1, token.length() - 1).replace("\\r", "\r");
      tokens[j] = token;
    }
    return tokens;
  }

  // Reads one quoted script block: "$\name$text$" defines a label, "$*name$" and "$name$" insert one
  private static final String readScriptText() throws IOException
  {
    // Skips to the first '"' (end of file there gives "") and collects text up to the closing
    // quote or end of file; outside labels, bytes 11..31 become spaces.
    StringBuffer text = new StringBuffer();
    StringBuffer label = new StringBuffer();
    int j = readByte();
    while ((j != 34) && (j != -1))
      j = readByte();
    if (j == -1) {
      return "";
    }
    while (true) {
      j = readByte();
      if ((j == -1) || (j == 34)) {
        break;
      }
      // Bytes up to 10 are dropped, so LF never reaches the text.
      if (j <= 10) {
        continue;
      }
      // "$\name$value$rest$" stores value under name and inserts it. Bytes up to 13 inside value,
      // CR included, become spaces, and rest is skipped. "$\HP$100$$" inserts 100, and a later
      // "$HP$" inserts 100 again.
      if (j == 36) {
        label.setLength(0);
        int i = readByte();
        if (i == 92)
        {
          for (i = readByte(); i != 36; i = readByte())
            label.append((char)i);
          String name = label.toString();
          label.setLength(0);
          for (i = readByte(); i != 36; i = readByte()) {
            if (i > 13) label.append((char)i); else {
              label.append(' ');
            }
          }
          String value = label.toString();
          scriptLabels.put(name, value);
          text.append(value);
          for (i = readByte(); i != 36; i = readByte());
        }
        else if (i == 42)
        {
          // "$*name$" inserts the stored value; when name is unknown, nothing is inserted and the
          // name is only logged.
          for (i = readByte(); i != 36; i = readByte())
            label.append((char)i);
          String name = label.toString();
          String value = scriptLabels.get(name);
          if (value == null) {
            showError("UNKNOWN SCRIPT LABEL: " + name);
          }
          else
            text.append(value);
        }
        else {
          // "$name$" inserts the stored value; when name is unknown, the name itself is inserted
          // and an error is logged.
          for (; (i != 36) && (i > 0); i = readByte())
            label.append((char)i);
          String name = label.toString();
          String value = scriptLabels.get(name);
          if (value != null) {
            text.append(value);
          } else {
            text.append(name);
            showError("UNKNOWN SCRIPT LABEL: " + name);
          }
        } } else if (j == 47) {
        j = readByte();
        if (j == 47)
          do
            j = readByte();
          while (j != 13 && j != -1);
        else
          text.append('/').append((char)j);
      } else {
        if (j < 32) {
          j = 32;
        }
        text.append((char)j);
      }
    }
    // Every block ends with this tail, including the blocks loadMoves uses as names.
    text.append("   Q");
    return text.toString();
  }

  /**
   * Steps seed to seed*10 mod 2029 and divides by 2028, giving 0..1 inclusive: seed 300 becomes
   * 3000 mod 2029 = 971, returned as about 0.479.
   */
  public static final float nextRandom()
  {
    seed = (seed * 10 % 2029);
    return seed / 2028.0F;
  }

  /**
   * Loads stringBuf from "<languageCode>.txt", maps English strings to those lines through the
   * ranges in local.txt, and then reads the rest of local.txt as the table sections. The sections
   * refer to strings as "~NNNN", so stringBuf has to be filled before they are parsed.
   */
  protected static final void loadLocalization()
  {
    OutputStream out;
    if (false)
      out = platform.openSaveStream("local.txt", false);
    else {
      out = null;
    }

    if (false) {
      openInput("tr.po");
      try {
        readShort();
        Symbol symbol = Symbol.intern("");
        while (true) {
          String line = readLineSkipComments();
          if (line == null) {
            writeLine(out, "=" + ((StringMap)null).size);
            for (int j = 0; j < ((StringMap)null).size; j++) {
              writeLine(out, ((StringMap)null).keyAt(j).replace("\r", "\\r"));
            }
            break;
          }
          if (line.startsWith("msgid \"")) {
            int end = line.indexOf('"', 7);
            if (end > 0) {
              String id = line.substring(7, end);
              symbol = Symbol.intern(id);
              ((StringMap)null).put(id, null);
            }
            continue;
          }
          if (line.startsWith("msgstr \"")) {
            int end = line.indexOf('"', 8);
            if ((end > 0) && 
              (end > 8)) {
              symbol.text = line.substring(8, end);
            }
          }
        }
      }
      catch (Exception e) {
      }
      closeInput();
    }
    if (true)
    {
      int count = 0;
      try {
        openInput(Platform.languageCode + ".txt");
        // a leading 0xFEFF marks a UTF-16 file
        boolean wide = readUnsignedShort() == 65279;
        // UTF-16 files are read with readStringWithMap. Byte files read their first line with
        // readLineSkipComments and the rest with readString, and their first two bytes have
        // already gone to the mark check.
        String line = wide ? readStringWithMap(null) : readLineSkipComments();
        count = 0;
        while (line != null) {
          // Lines are stored from index 0, so "~0001" in a later file inserts the first line.
          stringBuf[(count++)] = line.replace("\\r", "\r");
          line = wide ? readStringWithMap(null) : readString();
        }
        closeInput();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      if (!Platform.languageCode.equals("en")) {
        for (int k = 0; k < unknownChars.size; k++) {
          System.out.print(unknownChars.keyAt(k));
          System.out.print(";");
        }

        // en.txt is read line by line for as many lines as the language file had, and entry 0 is
        // then emptied.
        localStrings = new String[count];
        openInput("en.txt");
        for (int k = 0; k < count; k++) {
          localStrings[k] = readString();
        }
        if (count > 0)
          localStrings[0] = "";
        closeInput();
      }

      // each line "first-last" (or "first-?") maps english strings to the loaded ones
      openInput("local.txt");
      String line = readLineSkipComments();
      while (!line.equals("#")) {
        if (localStrings != null) {
          int dash = line.indexOf('-');
          // "5-7" maps indices 4 to 6: the Symbol for each English string gets the loaded string
          // as its text. A "-?" range runs to the last loaded line, and indices past count are
          // skipped.
          int first = Integer.parseInt(line.substring(0, dash)) - 1;
          String lastText = line.substring(dash + 1);
          int last = lastText.equals("?") ? count - 1 : Integer.parseInt(lastText) - 1;
          for (int i = first; i <= last && i < count; i++)
            Symbol.intern(localStrings[i]).text = stringBuf[i];
        }
        line = readLineSkipComments();
      }
    }
    else {
      openInput("local_" + Platform.languageCode + ".txt");
    }
    try {
      // The sections follow the "#" that ends the range list, in this fixed order; each reader
      // consumes exactly its own section, so the order here must match the file.
      tableSet = readTable();
      stringGroup = readBlocks();
      stringTable = readBlock();
      menuGroup = readBlocks();
      menuTable = readBlock();
      itemTable = readBlock();
      labelTable = readBlock();
      listGroup = readBlocks();
      listTable = readBlock();
      closeInput();
      if (false)
        saveCsv(out, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
