/*
 * Holds the game's global battle and menu state in static fields plus one shared instance,
 * current, and gives the frame loop and menus their helpers. showMessage and askQuestion post a
 * message or a yes/no question. drawOverlay draws it and times it down each frame, and onButton
 * answers it by handing the chosen code to runCommand or to a screen change. Chats keep parallel
 * per-chat arrays that addChat, addChatMessage, switchToChat and compactChats keep in step. A
 * fixed pool of 100 entity slots, free when empty or unlabelled, is filled by spawnEntity and
 * spawnProjectile and run by runEntityScripts. saveState and loadState write and read the battle
 * snapshot in one fixed field order, so both must change together.
 */
package game;

import app.io.Achievement;
import app.io.ByteStream;
import app.io.ReplayRecord;
import app.io.Report;
import app.io.StringTable;
import app.io.StringTableGroup;
import app.io.Symbol;
import app.io.TableSet;
import app.net.MultiplayerSession;

public class BattleState
{

	/**
	 * Index into the per-chat arrays of the chat being shown; compactChats remaps it when empty
	 * chats are removed.
	 */
	public static int currentChat;

	/**
	 * Number of filled entries in textLines, as returned by GameLoader.splitInto in setText and
	 * showText.
	 */
	public static int textLineCount;

	static GameUnit incomingFighter;

	static GameUnit activeFighter;

	static boolean paused;

	static GameUnit fighter1;

	static GameUnit fighter2;

	// Tuning values that loadConfig reads from main.txt (the "$NAME,value" rows), named for their keys.
	static int closeDist, collisionYDiff, standupInvCount, dashInvCount, wakeupInvCount,
	    meditateStartUpFrames, powerInvCount, throwEscapeFrames, blockFrames, blockInvCount,
	    tauntDashCancelFrames, furyHits, furyEvery, maxBlockDamage, blockDelayEasy;
	static float freeCancelEnergy, recoveryEnergy, lastChanceEnergy, dangerLife, plFadeSpeed,
	    throwPowerGain, recoveryRatio, recoveryPowerModifier, pwRecoveryPowerModifier,
	    knockedDownPowerModifier, hitPowerLossSl, hitPowerLossBs, hitPowerLossK, hitPowerLossDk,
	    cancelPowerLoss, pwCancelPowerLoss, pwRecoveryPowerLoss, minPower, blockDamageModifier,
	    blockHeal, throwRange, shakeValue, keyDelay, holdbackDelay, keyDelayFirst, keyDelayPress,
	    throwEscapeDelay, pePowerMin, peGain, peGuardModifier, peFuryModifier, peEaterModifier,
	    peEaterGuard, furyEscapePowerRatio;
	/** The fighter the CPU plays this frame and its opponent. */
	static GameUnit aiFighter;

	static GameUnit aiOpponent;

	/** The side whose keys are being handled. */
	public static int menuFocus;

	/** Offline extras: chat and the debug keys. */
	public static boolean chatEnabled, debugMode;

	public static int menuState;

	/**
	 * Recomputed by every drawOverlay call from time: it is true for the first half of every 4
	 * units, so at speed 1.0 it flips every 2 frames.
	 */
	static boolean blinkOn;

	static boolean showFinalScore;

	static boolean freeze;

	static float pulseA;

	static float pulseB;

	/**
	 * Text of the posted message or question, null when none; drawOverlay shows it with any
	 * network status text appended on its own line.
	 */
	public static String message;

	/**
	 * checkRatePrompt compares this against 14400 and 54000 and sets it back to 0 whenever it
	 * posts a question.
	 */
	public static long idleTicks;

	/**
	 * Time left on a plain message. drawOverlay subtracts 17 from it each frame while a message
	 * exists, and onButton only dismisses the message once it is at or below 0. askQuestion sets
	 * it to -1.
	 */
	static int messageTimer;

	/**
	 * Code acted on when the message closes. For a plain message, values above 500 go to
	 * runCommand and others to FightMenu.changeScreen. For a question, the chosen answer (0 or 1)
	 * is added to it before runCommand.
	 */
	public static int nextCommand;

	public static int savedCounter;

	/**
	 * 0 for a plain timed message, 1 for a question with two answer buttons.
	 */
	public static int messageMode;

	/** Current Cursor Position on Message Ask */
	public static int messageOpt;

	/** Frames before the answer buttons of a question are shown */
	public static int optionsDelay;

	/**
	 * Flags of the input opened by startInput: bit 1 selects the chat layout, and any of the bits
	 * in 0x18 makes drawOverlay mask the typed text.
	 */
	public static int inputFlags;

	/**
	 * Incremented once per drawOverlay call; pulse multiplies it by 16.666 to estimate elapsed
	 * milliseconds.
	 */
	public static long frameCount;

	/** Cleared once something has been drawn over the screen this frame */
	static boolean screenFree;

	/**
	 * Whether the splash image is drawn behind the loading percentage; drawOverlay clears it once
	 * progress reads 0 or 100.
	 */
	public static boolean showLoadingBackground;

	/**
	 * In mode 1, incoming lines for another chat only mark that chat. In mode 2, chatTimer counts
	 * down in drawOverlay and closes chat when it reaches 0.
	 */
	public static int chatMode;

	public static int textMode;

	public static String chatName;

	/**
	 * Set to 400 by each new chat line; drawOverlay counts it down only while chatMode is 2.
	 */
	public static int chatTimer;

	public static int cursor;

	static Tile[][] tiles;

	static TableSet tableSet;

	static StringTableGroup stringGroup;

	public static StringTable stringTable;

	static FrameData[] fighterConfigs;

	public static boolean hidePauseText;

	public static String statusText;

	public static boolean finished;

	static StringTableGroup menuGroup;

	static StringTable menuTable;

	static StringTable itemTable;

	static StringTable labelTable;

	static StringTableGroup listGroup;

	static StringTable listTable;

	public static boolean ready;

	public static boolean active;

	/**
	 * Added to time by every drawOverlay call, and written first in the battle snapshot.
	 */
	public static float speed = 1.0F;

	/**
	 * The single shared instance. It is built during static initialization while later static
	 * fields are still unset, so the constructor only touches instance fields and reset(), which
	 * checks current for null.
	 */
	public static BattleState current = new BattleState();

	static float time = 0.0F;

	static float pulseFast = 0.0F;

	static float pulseSlow = 0.0F;

	/**
	 * Per-chat line buffers, kept parallel with chatKeys (chat titles), unreadCounts (lines stored
	 * per buffer) and unreadTimers (1 marks a chat with new lines from others). addChat grows all
	 * four together and compactChats rebuilds all four.
	 */
	public static StringTableGroup chatBuffer = new StringTableGroup( 6 );

	public static int[] unreadTimers = new int[6];

	public static StringTable chatKeys = new StringTable( 6 );

	public static int[] unreadCounts = new int[6];

	/**
	 * Lines of the text viewer, filled by setText and showText by splitting on carriage returns.
	 */
	public static StringTable textLines = new StringTable( 100 );

	public static int selection = 0;

	/**
	 * The two fighters, indexed by side; runEntityScripts and canDash reach the opponent through
	 * the other index.
	 */
	public static GameUnit fighters[] = { new GameUnit(), new GameUnit() };

	protected static int lastPlayer1 = -1;

	protected static int lastPlayer2 = -1;

	/**
	 * Left, top, width and height of the two answer buttons. onButton hit-tests around their
	 * centres, and drawOverlay draws them at these boxes.
	 */
	private static final float optionButtons[][] = { { 92.0F, 126.0F, 50.0F, 30.0F }, { 172.0F, 126.0F, 50.0F, 30.0F } };

	public static Sprite actionEffects[] = new Sprite[100];

	/**
	 * Fixed pool of 100 entity slots. A slot is free when it is null or its label is null;
	 * spawnEntity and spawnProjectile take the first free one, and loadState clears every label
	 * before restoring.
	 */
	static EntityData entities[] = new EntityData[100];

	/**
	 * In-memory snapshot written by saveState, and read by loadState when it is given no byte
	 * array.
	 */
	public static ByteStream saveBuffer = new ByteStream();

	/**
	 * Evaluates to 80 / tan(0.17453...), about 80 / 0.1763, which is roughly 453.7.
	 */
	public static final float focalLength = (float) ( 80.0 / Math.tan( 0.17453289031982422 ) );

	/**
	 * Doubles the angle whose tangent is 120 / focalLength and converts it to degrees: atan(120 /
	 * 453.7) is about 0.2586 rad, and times 360 / π that is about 29.6.
	 */
	public static final float FOV_DEGREES = (float) ( Math.atan2( 120.0, BattleState.focalLength ) * 360.0 / 3.141592025756836 );

	static final String actionNames[] = { "STAND", "WALK_FORW", "DUCK", "JUMP", "JUMP_REST", "CHANGE_WAY", "LOOK", "POW_UP",
			"DEATH", "BLOCK", "STUNNED", "WIN", "DASH", "STUNNED_ST", "BEGINNING", "THROW", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "MEGA", "",
			"", "", "", "", "", "", "", "", "SPRITE_1", "SPRITE_2", "SPRITE_3",
			"SPRITE_4", "SPRITE_5", "SPRITE_6", "SPRITE_7", "SPRITE_8", "SPRITE_9", "NONE", "NONE2", "PAIN_STAND",
			"DAMAGE", "FALL", "STAND_UP", "SAFE_FALL", "", "GUARD", "UNSAFE_FALL", "TIME_UP", "SHORT_FALL", "DEAD",
			"TAG", "BREAKER", "WAKEUP", "FALL_BACK", "DRAW", "WALK_BACK", "TORSO_ATTACK", "THROW_ESCAPE" };

	static final String actionLabels[] = { "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "" };

	static int tileSize = 32;

	static int tileHeight = 40;

	static float stepX = 16.0F;

	static float stepY = 24.0F;

	static float groundOffset = -4.0F;

	static float maxDistance = 100.0F;

	static float closeDistance = 25.0F;

	static float friction = 0.04F;

	static float maxVelocity = 3.0F;

	static float gravity = 0.35F;

	static float airFriction = 0.08F;

	static int hitStop = 5;

	static int blockStop = 3;

	static int spriteSize = 64;

	static int comboWindow = 7;

	static float pePowerMulti = 18;

	static int dashFrames = 15;

	static int jumpStartFrames = 4;

	static int safefallInvCount = 7;

	static int throwInvCount = 20;

	static int tauntThresholdFrames = 7;

	static int tagFrames = 3;

	static int wakeupFrames = 20;

	static float chipDamage = 0.33F;

	static float guardDamageScale = 0.9F;

	static float counterBonus = 0.33F;

	static float comboDecay = 0.1F;

	static float counterScale = 1.5F;

	static float throwDamageScale = 0.6F;

	static float peHitModifier = 1.0F;

	static float pushBack = 0.5F;

	static float blockPushDistance = 2.5F;

	static float airPushBack = 0.5F;

	static float wallBounce = 0.5F;

	static int breakerCost = 3;

	static int tagCost = 3;

	static float powerGainHit = 0.04F;

	static float powerGainBlock = 0.05F;

	static float powerGainCounter = 0.08F;

	static float powerGainDamage = 0.1F;

	static float soulGainHit = 0.075F;

	static float soulGainKo = 0.2F;

	static float armorRegen = 0.1F;

	static float lifeRegen = 0.1F;

	static int roundMoveStep = 4;

	static int roundStartDelay = 40;

	static float timeScaleStep = 0.1F;

	static int roundRepeatTime = 900;

	static int blockDelay = 6;

	static int maxSkillLevel = 8;

	static float power = 1.0F;

	static float superChargeTotalLevel = 50.0F;

	static float healingPointPerLevel = 2.0F;

	static float maxDefense = 12.0F;

	static float maxSpeed = 20.0F;

	static float megaPhysicLevel = 8.0F;

	static float soulFactor = 1.0F;

	static float levelIncrement = 7.0F;

	/**
	 * Has 11 rows, matching lockCount and the 11 entries of lockNames; only the first row lists
	 * any values.
	 */
	public static final int[][] locked = {
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 200, 201, 202, 203, 204 },
			{}, {}, {}, {}, {}, {}, {}, {}, {}, {} };

	public static final String[] lockNames = { "", "", "", "", "", "", "", "", "", "", "" };

	public static int lockCount = 11;

	public static final int[] unlockOrder = {};

	/** Unlock state of each character (0 = needs an unlock, -1 = never available) */
	public static int secretState[] = { 1, 1, 1, 1, 0, 0, 0, 0, 0, -1 };

	public static boolean updateSecrets = false;

	/**
	 * A nonzero entry makes isUnlocked accept a character whose secretState is 0 without checking
	 * its achievement.
	 */
	public static int[] secretProgress = new int[10];

	public static final int[] secretOrder = {};

	/**
	 * Indexed like secretState; isUnlocked joins "unlock_" with the entry to form the achievement
	 * id it looks up.
	 */
	public static final String secretNames[] = { "", "kanae", "brandon", "shin", "duke", "nagashapa", "rungard", "jaman", "", "mirei" };

	public static final String fighterNames[] = { "", "KANAE", "BRANDON", "SHIN", "ANDRE", "NAGASHAPA", "RUNGARD", "JAMAN", "ALPEREN",
			"MIREI" };

	static TableSet soundSet[] = { null, null, null, new TableSet( 0 ), new TableSet( 0 ), null, null, new TableSet( 0 ) };

	static String[][] playerNames = new String[10][5];

	static String[][] bossNames = new String[10][5];

	public static int[] unlocked = new int[12];

	static int[] durations = { 2, 2, 2, 2, 3, 3, 2, 3, 2, 2, 2, 2 };

	/**
	 * One row per fighter id, each with 3 to 5 entries. getSpriteFrameId uses the row entry at the
	 * fighter's colour id, wrapped to the row length, as the frame id for pose 0.
	 */
	static final int[][] spriteOffsets =
	{
		{ 0, 1280, 1792, 3072 },
		{ 0, 1792, 2560, 3072 },
		{ 0, 2560, 2048, 3072 },
		{ 0, 1792, 2304, 3072 },
		{ 0, 2560, 2048, 3072 },
		{ 0, 1280, 1792, 2560, 3072 },
		{ 0, 2560, 2048, 3072 },
		{ 0, 2304, 1792, 1280, 3072 },
		{ 0, 1792, 3072 },
		{ 0, 2304, 1536, 3072 } };

	static final FrameData defaultConfig = new FrameData( 6, 6, 10, 10, 2, 1.3F, 0.8F, 0.5F, 100.0F );

	static Symbol[] colorOptionLabels = { symbol( "Color Bias 1" ), symbol( "Color Bias 2" ), symbol( "Color Bias 3" ),
			symbol( "Color Bias 4" ), symbol( "Contrass" ), symbol( "Saturation" ) };

	static final int[][] statTable = {};

	static final int[][][] screenModes =
	{
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } },
		{ {}, {}, {}, { 0, 0, 1024, 768 } } };

	static final String[] statNames = { "", "", "", "" };

	static Symbol[] statLabels = { symbol( "Strength" ), symbol( "Armour" ), symbol( "Energy" ), symbol( "Soul Factor" ) };

	static Symbol[] perkNames = { symbol( "Level +30" ), symbol( "Counter +%5" ), symbol( "Counter +%10" ),
			symbol( "Counter +%15" ), symbol( "Life Steal" ), symbol( "Fast Learner" ), symbol( "Roll the Dice Again" ),
			symbol( "Child of Sun" ), symbol( "Vampire" ), symbol( "Berserk" ), symbol( "Boss Hunter" ), symbol( "Shocker" ),
			symbol( "Block Master" ), symbol( "Credit +1" ) };

	static Symbol[] perkDescriptions = { symbol( "Gain 30 Level experience immediately and skip next boss fight." ),
			symbol( "" ), symbol( "" ), symbol( "" ),
			symbol( "Heal as much as some portion of the damage you dealt to your opponents." ),
			symbol( "Gain %50 more experience with each blow." ), symbol( "" ),
			symbol( "Gain 'Apollo Boss' Powers! But lose %25 of all your stats." ),
			symbol( "Heal same amount of damage you dealt to your opponents!" ),
			symbol( "Get a Max Power meter and gain healing and movement speed bonus when your health falls below %25." ),
			symbol( "Tone down Bosses' abilities like healing rate, total armour hits..." ),
			symbol( "With %50 chance your initial normal attack is registered as a Counter Hit!" ),
			symbol( "Blocking becomes easier and Power Blocks cost no Power Bar energy." ), symbol( "" ) };

	static final int[][][] stageSets =
	{
		{ { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 } },
		{ { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 0, 2 } },
		{ { 0, 2 }, { 1, 2 }, { 2, 1 }, { 3, 1 }, { 3, 2 }, { 0, 1 }, { 1, 1 } },
		{ { 0, 1 }, { 1, 1 }, { 2, 2 }, { 3, 2 }, { 0, 2 }, { 1, 2 } },
		{ { 0, 2 }, { 1, 2 }, { 2, 2 }, { 3, 2 } },
		{ { 0, 2 }, { 1, 2 }, { 2, 2 }, { 3, 2 }, { 0, 3 }, { 1, 3 } },
		{ { 0, 2 }, { 1, 2 }, { 2, 2 }, { 3, 2 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 } } };

	static final int[][][] stageBonuses =
	{
		{ { 100, 0 }, { 100, 0 }, { 101, 0 }, { 105, 0 }, { 106, 0 } },
		{ { 100, 0 }, { 100, 0 }, { 101, 0 }, { 104, 0 }, { 105, 0 }, { 106, 0 }, { 106, 0 } },
		{ { 112, 0 }, { 100, 0 }, { 101, 0 }, { 102, 0 }, { 104, 0 }, { 109, 0 }, { 105, 0 }, { 110, 0 }, { 106, 0 } },
		{ { 111, 0 }, { 112, 0 }, { 101, 0 }, { 102, 0 }, { 102, 0 }, { 109, 0 }, { 104, 0 }, { 105, 0 }, { 110, 0 }, { 106, 0 } },
		{ { 112, 0 }, { 111, 0 }, { 101, 0 }, { 102, 0 }, { 103, 0 }, { 104, 0 }, { 109, 0 }, { 105, 0 }, { 110, 0 }, { 106, 0 } },
		{ { 112, 0 }, { 111, 0 }, { 101, 0 }, { 102, 0 }, { 103, 0 }, { 104, 0 }, { 109, 0 }, { 105, 0 }, { 110, 0 }, { 106, 0 } },
		{ { 108, 0 }, { 107, 0 }, { 101, 0 }, { 102, 0 }, { 103, 0 }, { 109, 0 }, { 105, 0 }, { 111, 0 }, { 112, 0 }, { 110, 0 }, { 106, 0 } } };

	static final int[] bossBonuses = { 0, 107, 108, 113 };

	static Symbol[] bossTitles = { symbol( "" ), symbol( "SHADOW BOSS" ), symbol( "APOLLO BOSS" ), symbol( "DEMONIC BOSS" ),
			symbol( "ANGELIC BOSS" ), symbol( "" ), symbol( "TITAN" ) };

	static final float[][] difficultyScales = { { 1.0F, 0.9F, 1.0F }, { 1.15F, 0.7F, 1.5F }, { 1.3F, 0.65F, 1.5F },
			{ 1.45F, 0.6F, 1.5F }, { 1.55F, 0.55F, 1.6F }, { 1.65F, 0.5F, 1.75F } };

	static final int matchups[][] =
	{
		{ 2, 1, -1, 0 }, { 6, 1, -1, 0 }, { 7, 1, -1, 0 }, { 4, 1, -1, 0 }, { 3, 1, -1, 0 }, { 5, 1, -1, 0 }, { 0, 1, -1, 0 }, {},
		{ 9, 1, -1, 0 }, { 8, 1, -1, 0 }, { 6, 2, 0, 0 }, { 0, 2, -1, 0 }, { 7, 2, 0, 1 }, { 2, 2, 1, 0 }, { 5, 2, 1, 0 }, { 1, 2, -1, 0 }, {},
		{ 4, 2, 1, 0 }, { 9, 2, -1, 0 }, { 8, 2, -1, 0 }, { 0, 3, 0, 0 }, { 4, 3, 0, 0 }, { 6, 3, 0, 1 }, { 7, 3, 0, 0 }, { 3, 3, -1, 0 },
		{ 5, 3, 1, 0 }, { 2, 3, 0, 0 }, { 1, 3, -1, 0 }, { 9, 3, -1, 0 }, {}, { 4, 4, 0, 0 }, { 7, 4, 1, 0 }, { 0, 4, 1, 1 }, { 6, 4, 1, 0 },
		{ 2, 4, 0, 1 }, { 5, 4, 1, 0 }, { 3, 4, -1, 0 }, {}, { 9, 4, -1, 0 }, { 8, 4, -1, 0 }, { 3, 5, -1, 0 }, { 2, 5, 0, 0 }, { 4, 5, 0, 0 },
		{ 0, 5, 0, 1 }, { 6, 5, 0, 0 }, {}, { 7, 5, 0, 1 }, { 1, 5, -1, 0 }, { 9, 5, -1, 0 }, { 8, 5, -1, 0 }, { 2, 6, 0, 1 }, { 4, 6, 0, 0 },
		{ 6, 6, 0, 1 }, { 3, 6, -1, 0 }, { 5, 6, 1, 0 }, { 7, 6, 0, 1 }, { 0, 6, 0, 1 }, { 1, 6, -1, 0 }, {}, {} };

	static final int[][] unsafe =
	{
		{ -80, 20 }, { -80, 25 }, { -80, 20 }, { -80, 20 },
		{ -70, 20 }, { -70, 20 }, { -80, 0 }, { -70, 50 }, { -60, 20 }, { -80, 25 }, new int[2]
	};

	/** Achievement entries as triples of (type, target, progress) */
	public static int[] achievementProgress =
	{
		1, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 0, 1, 5, 0, 1, 6, 0,
		2, 0, 0, 2, 1, 0, 2, 2, 0, 2, 3, 0, 2, 4, 0, 2, 5, 0, 2, 6, 0, 2, 7, 0, 2, 8, 0,
		4, 8, 0, 3, 10, 0, 3, 25, 0, 3, 50, 0, 3, 100, 0,
		10, 15, 0, 9, 25, 0, 5, 100, 0, 6, 100, 0, 7, 100, 0, 8, 50, 0,
		11, 500, 0, 12, 500, 0, 13, 0, 0, 4, 9, 0 };

	static final int[][] teamSlots = { { 0, 2 }, { 1, 2 }, { 0, 3 }, { 1, 3 } };

	static final float[][] playerColors = { { 0.1F, 0.1F, 0.8F, 0.8F }, { 0.1F, 0.8F, 0.1F, 0.8F }, { 0.8F, 0.1F, 0.1F, 0.8F },
			{ 0.8F, 0.8F, 0.1F, 0.8F } };

	static final float[] shadowColor = { 0.0F, 0.0F, 0.0F, 0.5F };

	static final float[] yellow = { 1.0F, 1.0F, 0.0F, 1.0F };

	static final float[] paleYellow = { 0.8F, 0.8F, 0.3F, 1.0F };

	static final float[] red = { 1.0F, 0.0F, 0.0F, 1.0F };

	static final float[] blue = { 0.1F, 0.3F, 1.0F, 1.0F };

	static final float[] cyan = { 0.0F, 1.0F, 1.0F, 1.0F };

	static final float[] white = { 1.0F, 1.0F, 1.0F, 1.0F };

	static final float[] redTint = { 1.0F, 0.0F, 0.0F, 0.6F };

	static final float[] greenTint = { 0.0F, 1.0F, 0.0F, 0.6F };

	static final float[] yellowTint = { 1.0F, 1.0F, 0.0F, 0.65F };

	static final float[] fadeSteps = { 1.0F, 0.9F, 0.8F, 0.7F, 0.6F, 0.55F, 0.5F, 0.45F, 0.4F, 0.4F };

	/**
	 * Shared rectangles returned by textArea. Each call overwrites the one it returns, so a result
	 * is valid only until the next call that uses the same rectangle.
	 */
	static Rect rect0 = new Rect();

	static Rect rect1 = new Rect();

	static Rect rect2 = new Rect();

	/**
	 * Shared by texQuad and tint, so a result of either one is overwritten by the next call to
	 * either one.
	 */
	private static float[] texBuffer = new float[4];

	/**
	 * Reused by every quad call; use the returned array before calling quad again.
	 */
	private static float[] quadBuffer = new float[4];

	static final int[] bonusTable = { 0, 3, 10, 0, 0, 1, 2, 1, 7 };

	/**
	 * drawOverlay draws this across the screen whenever it holds text; clearDebug empties it.
	 */
	private static StringBuffer debugLogBuffer = new StringBuffer();

	int roundTimer;

	int roundNumber;

	float cameraX;

	float cameraY;

	float cameraZoom;

	float cameraTargetZoom;



	public boolean slowMotion;

	public boolean inputEnabled;

	float shakeX;

	float shakeY;

	float shakePower;

	float shakeDecay;

	int freezeTimer;

	int slowTimer;

	int matchTimer;

	public String inputTitle;

	public String inputText;

	public int inputLimit;

	public int inputIcon;

	public int inputPanel;

	/**
	 * Frames during which drawOverlay still shows the last typed character of a masked input;
	 * decremented once per frame drawn.
	 */
	public int revealTimer;

	public int bestScore;

	public float timeScale;

	public int supportCount;

	/**
	 * Bit 1 is set when the rate link is opened (command 400) and bit 2 after a contribution
	 * (command 1600); checkRatePrompt tests both bits.
	 */
	public int promptFlags;

	/**
	 * Set by commands 1600 and 1601 from the local player's level, bonusLevel and, for 1601, the
	 * unlocked achievements.
	 */
	public int bonusPoints;

	public int coins;

	public int pendingAction;

	public int comboCounter;

	public boolean comboActive;

	public int exitRequested;

	public int donatePending;

	public int wins;

	public int losses;

	public int draws;

	public boolean online;

	public String profileName;

	public int rank;

	public int rating;

	public int purchases;

	public int streak;

	/**
	 * Saved as a slot number (-1 for none) and restored through entityAt, together with
	 * endProjectile.
	 */
	EntityData startProjectile;

	EntityData endProjectile;

	/**
	 * Minimum spacing for canDash's close-range case; saved as one unsigned byte, so only values 0
	 * to 255 survive a snapshot.
	 */
	public int dashThreshold;

	float stageLeft;

	float stageRight;

	public boolean showHud;

	boolean suddenDeath;

	int hitCount;

	int blockCount;

	public int ammo;

	int hitPause;

	int stageIndex;

	int healCount;

	int roundsPlayed;

	/**
	 * Read as flags by drawOverlay: the 0x100 bit shows the demonstration banner, and the 0x1000
	 * bit is set by loadReplay. The values 512 and 32 are compared exactly, for the demo prompt
	 * and the paused text.
	 */
	public int mode;

	public boolean teamMode;

	public int menuIndex;

	public int musicVolume;

	public int soundVolume;

	public int vibration;

	public int language;

	public int controlScheme;

	public String deviceId;

	public int playTime;

	public int sessionCount;

	public int bonusLevel;

	public int arcadeLevel;

	public int arcadeStage;

	public int[] stanceIndex = new int[2];

	public int[] moveIndexes = new int[2];

	/**
	 * reports[0] is the same object as report; the constructor sets both.
	 */
	Report[] reports = new Report[5];

	public String versionText = "";

	public String lastVersionText = "";

	public int[] ranks = new int[10];

	public int[][][] cmds;

	/**
	 * Two rows of 16 values, written and read whole with each battle snapshot.
	 */
	public float[][] moveBoxes;

	/**
	 * Holds the dateStamps of liked replays, each followed by '|'. Command 1800 appends to it, and
	 * loadReplay marks a replay liked when its stamp is found here.
	 */
	public String chatHistory;

	public int maxRounds;

	public int roundsWon;

	int lastHitId;

	int lastTargetId;

	public int difficulty;

	public int initCount;

	public int playerCount;

	String scoreText;

	String timeText;

	String comboText;

	int combo;

	public Report report;

	// Match, journey and profile state kept in the profile or shown by the menus and the HUD.
	public int[] fighterIds = new int[2];
	public int[] fighterSlots = new int[2];
	public int[] colorIds = new int[2];
	public int[] scores = new int[2];
	public int[] stageIndexes = new int[2];
	public int[] selectionStates = new int[2];

	public int[] playerStats = new int[4];
	public int[] playerTitle = new int[4];
	public int[] bonusLevels = new int[10];
	public int[] roundsWonBy = new int[10];
	public int[] counters = new int[32];
	public float[][] tints = new float[2][8];
	public float[][] customScales = new float[10][8];
	public int[][][] colorPresets = new int[10][3][6];
	public int[][][] customColors = new int[10][3][6];
	public int[][][] customPresets = new int[10][3][6];
	public int[][][] trainingSets = new int[10][1][];
	public int[][] loadouts = new int[2][6];
	public int controlMode, credits, continues, unlockMask, leadSide,
			numRegion, jsSlot = -1, challengeFlag, autoMeter, highLevel, highExp, newsId, tutorialSeen, querySeen, npSupport,
			vsMatches, bouts, playerSide, playerControl, playerArcade, playerPalette, customI, secretI, academyData,
			numBouts, numStatus, unlockMode, cameraMode, cameraSide, floorY, allowHold,
			powerOverride, focusSlot = -1, cpuLevel, lastWinner = -1, layoutStyle, stageProgress, launchCount, bestLevel,
			bestLevelNumber, wakeUp, savedPalette, captchaPending, replayTick, continueCount, popupState, wallCount,
			bonusA, bonusB, resetCounter, hudFlags, showDamage, battleId, themeIndex, round, opponentControl, totalRounds,
			brightness, autoSelect, captchaImage, savedColorPreset, savedPower, savedFighterId, savedSlot, pendingStage,
			playbackPos, rounds,
			continueFlag, playerSlot, savedFighter,
			savedColorId, savedCustomIndex, savedAuraIndex, tutorialStep, caretTimer, speedSetting, rewardTimer, bonusDelay,
			winner, regenMode;
	public boolean timerEnabled, timerRunning, roundStarting, roundActive, recordEnabled, needsRefresh,
			calibrating, controlsDirty, flagThree, bgShaderLocked;
	/**
	 * timeLeft goes into the snapshot as a short, so only its whole part survives saveState and
	 * loadState.
	 */
	public float potionRate, originY, cameraOffset, timeLeft;
	public String readme = "", damageText, comboDamageText, maxDamageText, levelText = "", levelLabel = "",
			stageName = "", savedResolution = "";
	public Report opponent;
	public final Progress progress = new Progress();
	public final Bonus bonus = new Bonus();

	/** Progress of the current campaign run. */
	public static class Progress
	{
		public int stage, score, bonusRounds;

		public int[] itemCounts = new int[8];
	}

	/** Experience and boss reward of the last journey fight. */
	public static class Bonus
	{
		public float expGain;

		public int bossIndex, bonusKind;
	}

	/**
	 * Sets a profile's starting values and ends with reset(), which clears the shared message
	 * state. While current is still being built, reset skips the input text.
	 */
	public BattleState()
	{
		cmds = new int[10][3][6];
		moveBoxes = new float[2][16];
		chatHistory = "";
		maxRounds = 1;
		roundsWon = 1;
		lastHitId = -1;
		lastTargetId = -1;
		difficulty = 3;
		stanceIndex[0] = 1;
		stanceIndex[1] = 0;
		initCount = 4;
		playerCount = 1;
		scoreText = "   0(    0)";
		timeText = "   0";
		comboText = "   0";
		combo = 0;
		report = new Report();
		reports[0] = report;
		reset();
	}

	/**
	 * Moves from toward to by the fraction step, snapping to the target once the gap is under 1.
	 * lerp(0, 10, 0.5) gives 5 and lerp(9.5, 10, 0.5) gives 10, so repeated calls settle instead
	 * of creeping forever.
	 */
	static final float lerp( float from, float to, float step )
	{
		float diff = to - from;

		return Math.abs( diff ) < 1 ? to : from + diff * step;
	}

	/**
	 * Registers a chat titled title and returns its index, or -1 for a null or empty title. It
	 * reuses the first slot whose title is null, creating its line buffer if missing; otherwise it
	 * grows all four chat arrays by one and uses the new last slot. It does not check for an
	 * existing chat with the same title; callers search first. The line count is reset to 0, so a
	 * reused buffer is overwritten from its start.
	 */
	private static int addChat( String title )
	{
		int idx = -1;

		if ( title != null && title.length() != 0 )
		{
			int total = chatKeys.size;

			for ( int i = 0; i < total; ++i )
				if ( chatKeys.strings[i] == null )
				{
					idx = i;
					break;
				}

			if ( idx < 0 )
			{
				// total still holds the old size here, which is exactly the index of the slot
				// being added: with 6 slots all taken, the new chat goes to index 6.
				int size = total + 1;

				unreadCounts = GameLoader.resize( unreadCounts, size );
				unreadTimers = GameLoader.resize( unreadTimers, size );

				chatBuffer.reserve( size );
				chatBuffer.tables[size - 1] = new StringTable( 100 );

				chatKeys.reserve( size );
			}
			else
			{
				if ( chatBuffer.tables[idx] == null )
					chatBuffer.tables[idx] = new StringTable( 100 );

				total = idx;
			}

			chatKeys.strings[total] = title;
			unreadCounts[total] = 0;

			return total;
		}

		return -1;
	}

	/**
	 * Returns the first index below max whose name equals logName, or -1. logName must not be
	 * null; null entries in names never match.
	 */
	public static final int indexOf( String logName, String[] names, int max )
	{
		for ( int i = 0; i < max; ++i )
			if ( logName.equals( names[i] ) )
				return i;

		return -1;
	}

	/**
	 * Fills and returns the shared rect0, so the result is valid only until rect0 is next written.
	 */
	static final Rect textArea( float x, float y, float w, float h )
	{
		rect0.left = x;
		rect0.top = y;
		rect0.width = w;
		rect0.height = h;

		return rect0;
	}

	/**
	 * Like the four-argument form, but which picks rect0, rect1 or rect2 (any value other than 0
	 * or 1 gives rect2), so up to three areas can be held at once.
	 */
	static final Rect textArea( float x, float y, float w, float h, int which )
	{
		Rect area;

		if ( which == 0 )
			area = rect0;
		else if ( which == 1 )
			area = rect1;
		else
			area = rect2;

		area.left = x;
		area.top = y;
		area.width = w;
		area.height = h;

		return area;
	}

	/**
	 * Takes the first free entity slot, creating the EntityData if the slot has never been used.
	 * It sets position to (x, y) and zeroes velocity, friction and mass, with a 500 tick duration.
	 * layer sets both scaleCount and globalScale. Returns null when all 100 slots are taken.
	 */
	static final EntityData spawnProjectile( float x, float y, int spriteId, int layer )
	{
		EntityData event = null;
		int i;

		for ( i = 0; i < 100; ++i )
		{
			if ( entities[i] == null )
			{
				event = new EntityData( 0, 0, 4 );
				entities[i] = event;
				break;
			}

			if ( entities[i].label == null )
			{
				event = entities[i];
				break;
			}
		}

		if ( event != null )
		{
			event.posX = x;
			event.posY = y;
			event.posZ = 0;
			event.velX = 0;
			event.velZ = 0;
			event.velY = 0;
			event.scaleCount = layer;
			event.globalScale = layer;
			event.slotIndex = i;

			event.angleX = 1f;
			event.angleY = 1f;
			event.angleZ = 0;
			event.friction = 0;
			event.mass = 0;

			event.rangeLimit = 10000;

			// All 16 matrix entries are zeroed, and the three int and float extras are set to -1.
			for ( int j = 0; j < 16; ++j )
				event.matrix[j] = 0;

			event.intArray[0] = -1;
			event.intArray[1] = -1;
			event.intArray[2] = -1;
			event.floatArray[0] = -1f;
			event.floatArray[1] = -1f;
			event.floatArray[2] = -1f;

			event.state = 0;
			event.repeat = 1;
			// A slot counts as taken only while its label is non-null, so spriteId must index a
			// non-null name in ElementPool.pool[15]; otherwise the slot stays free and can be
			// handed out again.
			event.label = ElementPool.pool[15].bounds.strings[spriteId];
			event.tick = 0;
			event.spriteId = spriteId;
			event.duration = 500;
			event.owner = ElementPool.pool[15];
			// mode -1 makes runEntityScripts run this entity with no fighters bound.
			event.mode = -1;
			event.colorValues[0] = 1f;
			event.colorValues[1] = 1f;
			event.colorValues[2] = 1f;
			event.colorValues[3] = 1f;

			return event;
		}

		return null;
	}

	/**
	 * Carries out a command code chosen by a closed message or an answered question. clearStatus
	 * runs first, so the old message is gone and input is re-enabled before the command acts, and
	 * any message the command posts stays up. Unknown codes only close the message: answering
	 * option 1 to the question posted with 400 runs 401, which does nothing more. Only 700 and 701
	 * leave the switch by break, and so also copy MultiplayerSession.VERSION into versionText.
	 */
	private static void runCommand( int cmd )
	{
		clearStatus();

		switch ( cmd )
		{
			case 100:
				current.initCount = 0;
				GameLoader.platform.playMusic( 0, 0 );
				return;

			case 200:
				current.exitRequested = 1;
				GameLoader.platform.setFrameRate( 1 );
				return;

			case 300:
				current.pendingAction = 0;
				FightMenu.changeScreen( 1 );
				return;

			case 400:
			{
				GameLoader.platform.openUrl( MultiplayerSession.latestUrl );
				// Bit 1 stops checkRatePrompt from asking to rate again.
				current.promptFlags |= 1;
				return;
			}

			case 500:
				current.supportCount++;
				current.donatePending = 1;
				FightMenu.openStore( 0 );
				return;

			case 501:
				current.supportCount++;
				return;

			case 600:
				// resumes the arcade game at its fighter select
				FightMenu.resumeArcade();
				FightMenu.changeScreen( 2 );
				return;

			case 601:
				current.pendingAction = 0;
				return;

			// Joins the lines of ChangeLog.txt with '\r' so showText splits them back into viewer
			// lines; if the file cannot be opened, nothing is shown.
			case 700:
				if ( GameLoader.openInput( "ChangeLog.txt" ) )
				{
					StringBuffer changeLog = new StringBuffer();

					for ( String line = GameLoader.readLine(); line != null; line = GameLoader.readLine() )
						changeLog.append( line ).append( '\r' );

					GameLoader.closeInput();

					showText( changeLog.toString() );
				}
				break;

			case 701:
				break;

			case 1100:
				FightMenu.runCommand( FightMenu.arena.selected );
				return;

			case 1200:
				FightMenu.playReplay( 28, (ReplayRecord) null );
				return;

			case 1300:
				MultiplayerSession.downloadUpdate();
				return;

			case 1500:
				FightMenu.showFriends();
				return;

			case 1600:
			{
				MultiplayerSession.donate();
				GameLoader.platform.submitAchievement( Achievement.netThanks );
				// Example: level 4 with bonusLevel 2 gives 11 points. Bit 2 set on its own makes
				// checkRatePrompt's second question fail its flag test.
				current.bonusPoints = MultiplayerSession.localPlayer.level + current.bonusLevel + 5;
				current.promptFlags |= 2;
				return;
			}

			case 1601:
			{
				Achievement[] all = Achievement.all;
				// Starts at 5 and adds 5 per unlocked achievement. With 3 unlocked, level 4 and
				// bonusLevel 2, the total is 5 + 15 + 4 + 2 = 26.
				int points = 5;

				for ( Achievement achievement : all )
					if ( achievement.unlocked )
						points += 5;

				current.bonusPoints = points + ( MultiplayerSession.localPlayer.level + current.bonusLevel );
				return;
			}

			case 1700:
				MultiplayerSession.startReplayUpload( FightMenu.selectedUser, FightMenu.selectedId, FightMenu.selectedReplay );
				FightMenu.selectedReplay = null;
				return;

			case 1701:
				MultiplayerSession.startConnect( FightMenu.selectedUser, FightMenu.selectedId );
				FightMenu.selectedReplay = null;
				return;

			case 1800:
			{
				// Records the replay as liked and saves it, so loadReplay later finds its stamp.
				// It then falls through to 1801, which clears the selected replay and the search.
				current.chatHistory = current.chatHistory + FightMenu.selectedReplay.dateStamp + "|";
				GameLoader.saveProgress();
			}
				// falls through

			case 1801:
				FightMenu.selectedReplay = null;
				FightMenu.setSearch( "" );
				return;

			case 1950:
				MultiplayerSession.sendAccept();
				return;

			case 1951:
				MultiplayerSession.sendHint( "" );
				return;

			case 1975:
				FightMenu.openGallery();
				return;

			case 1990:
				current.report.resetAll();
				GameLoader.saveProgress();
				FightMenu.changeScreen( 23 );
				return;

			case 2000:
				MultiplayerSession.disconnect();
				return;

			default:
				return;
		}

		current.versionText = MultiplayerSession.VERSION;
	}

	/**
	 * Handles a key or tap while a message or question is shown; a tap position with x and y both
	 * at or below 0 means a key press. A plain message closes only once messageTimer has run out,
	 * and its nextCommand then runs: codes above 500 through runCommand, others as a screen
	 * number. A question ignores all input until optionsDelay reaches 0.
	 */
	public static void onButton( int key, float x, float y )
	{
		if ( optionsDelay <= 0 || messageMode == 0 )
		{
			if ( messageMode == 0 )
			{
				if ( messageTimer <= 0 )
				{
					messageTimer = 0;
					message = null;
					messageMode = 0;
					current.inputEnabled = true;

					if ( nextCommand > 0 )
					{
						if ( nextCommand > 500 )
							runCommand( nextCommand );
						else
							FightMenu.changeScreen( nextCommand );

						nextCommand = 0;
					}
				}
			}
			else if ( !( x > 0 ) && !( y > 0 ) )
			{
				// Keys 5 and 6 switch between the two answers, and keys 1 to 4 confirm the
				// highlighted one by running nextCommand + messageOpt. For a question asked with
				// 1600, confirming answer 1 runs 1601. A negative messageOpt makes keys do
				// nothing.
				if ( messageOpt >= 0 )
				{
					if ( key != 5 && key != 6 )
					{
						if ( key >= 1 && key <= 4 )
						{
							runCommand( nextCommand + messageOpt );
							GameLoader.playSound( 24 );
						}
					}
					else
					{
						messageOpt ^= 1;
						GameLoader.playSound( 27 );
					}
				}
			}
			else
			{
				// 2 Buttons: Affirmative + Negative
				float margin = Platform.scale * Platform.dpiY * 0.5F;

				// Each button's box is widened by a margin of half Platform.scale times
				// Platform.dpiY, so near misses still count. Tapping the highlighted answer
				// confirms it; tapping the other one only moves the highlight.
				for ( int i = 0; i < optionButtons.length; ++i )
				{
					float box[] = optionButtons[i];

					if ( GameLoader.overlapArea( box[0] + box[2] / 2f, box[1] + box[3] / 2f, box[2], box[3], x, y, margin, margin ) > 0 )
					{
						if ( i == messageOpt )
						{
							runCommand( nextCommand + i );
							GameLoader.playSound( 24 );
						}
						else
						{
							messageOpt ^= 1;
							GameLoader.playSound( 27 );
						}
					}
				}
			}
		}
	}

	/**
	 * Prepares a replay for playback: it inflates the replay into the shared recorder and copies
	 * the match setup from fixed byte positions. Bytes 0 and 1 are the fighter ids, 2 and 3 the
	 * fighter types, 4 the local player id, 7 and 8 the colour ids, 9 healCount, and 10 a packed
	 * flag byte. mode becomes 4096 (0x1000), which drawOverlay tests for its replay overlays.
	 */
	public static void loadReplay( ReplayRecord replay )
	{
		MultiplayerSession.replayRecorder.inflateFrom( replay );
		// A replay counts as liked when its dateStamp already appears in chatHistory, where
		// command 1800 stores liked stamps.
		MultiplayerSession.replayRecorder.liked = current.chatHistory.contains( replay.dateStamp ) ? 1 : 0;

		FightEngine.pendingFrame = 0;
		current.pendingAction = 0;
		current.report.index = 0;

		current.fighterIds[0] = replay.byteAt( 0 );
		current.fighterIds[1] = replay.byteAt( 1 );

		fighters[0].fighterType = replay.byteAt( 2 );
		fighters[1].fighterType = replay.byteAt( 3 );

		// In the flag byte, bits 0-2 give side 0's colour index, bits 3-5 side 1's, and bits 6 and
		// 7 each side's alternate costume. Example: 0x5A gives colours 2 and 3, with the alternate
		// costume on side 0 only.
		final int flags = replay.byteAt( 10 );

		fighters[0].colorIndex = flags & 7;
		fighters[1].colorIndex = flags >> 3 & 7;
		fighters[0].altCostume = ( flags & 0x40 ) != 0;
		fighters[1].altCostume = ( flags & 0x80 ) != 0;
		fighters[0].stunCounter = 0;
		fighters[1].stunCounter = 0;
		MultiplayerSession.localPlayer.playerId = replay.byteAt( 4 );
		current.colorIds[0] = replay.byteAt( 7 );
		current.colorIds[1] = replay.byteAt( 8 );
		current.healCount = replay.byteAt( 9 );
		current.mode = 4096;
	}

	/**
	 * Posts a plain message that blocks input until onButton dismisses it after timer runs out.
	 * The timer drops by 17 per drawn frame, so 2000 lasts about 118 frames. A cmd at or below 0
	 * is stored as 0, so nothing runs when the message closes.
	 */
	public static void showMessage( String text, int timer, int cmd )
	{
		message = text;
		messageMode = 0;
		messageTimer = timer;
		nextCommand = cmd <= 0 ? 0 : cmd;

		current.inputEnabled = false;
	}

	/**
	 * Posts a two-answer question with answer opt highlighted; its buttons appear and accept input
	 * only after delay drawn frames. Answer 0 runs cmd and answer 1 runs cmd + 1.
	 */
	public static void askQuestion( String text, int cmd, int opt, int delay )
	{
		message = text;
		messageMode = 1;
		optionsDelay = delay;
		messageTimer = -1;
		messageOpt = opt;
		nextCommand = cmd;

		current.inputEnabled = false;
	}

	/**
	 * Opens a text input with a starting text, title, flags and length limit. Flag bit 1 picks the
	 * small chat field at the top of the screen and lets touch devices use the UI thread;
	 * otherwise a larger dialog field is used. showTextInput's result goes into inputPanel, and
	 * drawOverlay draws the typed text itself only when it is 0. A null text also prunes empty
	 * chats through compactChats.
	 */
	public static void startInput( String title, String text, int flags, int limit )
	{
		current.inputText = text;
		inputFlags = flags;
		current.inputTitle = title;
		current.inputLimit = limit;
		current.inputIcon = 0;

		if ( ( flags & 1 ) != 0 )
		{
			Platform.useUiThread = Platform.touchSupported;
			current.inputPanel = GameLoader.platform.showTextInput( 5, 6, 310, 28 );
		}
		else
		{
			Platform.useUiThread = false;
			current.inputPanel = GameLoader.platform.showTextInput( 25, 50, 270, 40 );
		}

		if ( text == null )
			compactChats();
	}

	/**
	 * Stores a chat line. A message from someone else is filed under the sender's name instead of
	 * chat, so each conversation stays keyed by the other player. The search stops at the first
	 * matching title or the first empty one, and addChat is called whenever no title matched. Each
	 * chat keeps at most 100 lines; when it is full, the oldest line is dropped and the rest shift
	 * up one.
	 */
	public static void addChatMessage( String sender, String chat, String text )
	{
		if ( !sender.equals( MultiplayerSession.localPlayer.playerName ) )
			chat = sender;

		int last = -1;
		int idx = 0;
		boolean found;

		while ( true )
		{
			if ( idx >= chatKeys.size )
			{
				idx = last;
				found = false;
				break;
			}

			if ( chatKeys.strings[idx] == null )
			{
				found = false;
				break;
			}

			if ( chatKeys.strings[idx].equals( chat ) )
			{
				found = true;
				break;
			}

			last = idx;
			idx++;
		}

		if ( !found )
			idx = addChat( chat );

		if ( idx >= 0 )
		{
			// Outside chat mode 1, the chat that got the line becomes the shown one and its
			// unreadTimers entry clears. In mode 1, a line from someone else only sets that entry
			// to 1.
			if ( chatMode != 1 && idx >= 0 )
			{
				currentChat = idx;
				unreadTimers[idx] = 0;
			}
			else if ( chatMode == 1 && idx >= 0 && !sender.equals( MultiplayerSession.localPlayer.playerName ) )
				unreadTimers[idx] = 1;

			String line = sender + ": " + text;

			if ( unreadCounts[idx] >= 100 )
			{
				// Drop the oldest line
				for ( int i = 0; i < 99; ++i )
					chatBuffer.tables[idx].strings[i] = chatBuffer.tables[idx].strings[i + 1];

				chatBuffer.tables[idx].strings[99] = line;
			}
			else
				chatBuffer.tables[idx].strings[unreadCounts[idx]++] = line;

			// Restarts the 400 frame countdown that closes chat mode 2 in drawOverlay.
			chatTimer = 400;
			GameLoader.showNotification( line );
		}
	}

	/**
	 * Restores a battle snapshot written by saveState, from the given bytes or from saveBuffer
	 * when data is null. Fields are read in exactly the order saveState writes them: global values
	 * first, then the live entities, the two projectile slots, every fighter sprite's index and
	 * colour, and finally both fighters.
	 */
	public static void loadState( byte[] data, int offset, int length )
	{
		ByteStream buffer;

		if ( data == null )
			buffer = saveBuffer;
		else
			buffer = new ByteStream( data, offset, length );

		buffer.reset();
		speed = buffer.readFloat();
		current.slowMotion = buffer.readBool();
		BattleHud.tick = buffer.readShort();
		GameLoader.seed = buffer.readInt();
		savedCounter = buffer.readInt();
		current.matchTimer = buffer.readShort();
		current.timeLeft = buffer.readShort();
		current.teamMode = buffer.readBool();
		current.timeScale = buffer.readFloat();
		current.stageLeft = buffer.readFloat();
		current.stageRight = buffer.readFloat();
		current.cameraX = buffer.readFloat();
		current.cameraY = buffer.readFloat();
		current.cameraZoom = buffer.readFloat();
		current.cameraTargetZoom = buffer.readFloat();
		current.shakePower = buffer.readFloat();
		current.shakeX = buffer.readFloat();
		current.shakeY = buffer.readFloat();
		current.shakeDecay = buffer.readFloat();
		current.roundNumber = buffer.readShort();
		current.freezeTimer = buffer.readShort();
		current.stageIndex = buffer.readShort();
		current.suddenDeath = buffer.readBool();
		current.slowTimer = buffer.readShort();
		current.comboCounter = buffer.readShort();
		current.comboActive = buffer.readBool();
		current.dashThreshold = buffer.readUnsignedByte();
		buffer.readFloatArray( current.moveBoxes[0], 0.0F, 16 );
		buffer.readFloatArray( current.moveBoxes[1], 0.0F, 16 );

		// Number of saved entities; each is stored as its slot byte followed by the entity's own
		// fields.
		final int count = buffer.readUnsignedByte();

		// Every label is cleared first, so slots missing from the snapshot become free.
		for ( int i = 0; i < 100; ++i )
			if ( entities[i] != null )
				entities[i].label = null;

		for ( int i = 0; i < count; ++i )
		{
			final int idx = buffer.readUnsignedByte();

			// An index outside the pool is still read, into a throwaway entity, so the fields
			// after it stay aligned; a slot byte can reach 255 while the pool has 100 slots.
			if ( idx < 0 || idx >= entities.length )
			{
				new EntityData( 0, 0, 4 ).readFrom( buffer );
				continue;
			}

			if ( entities[idx] == null )
				entities[idx] = new EntityData( 0, 0, 4 );

			final EntityData event = entities[idx];

			event.readFrom( buffer );
			// owner and slotIndex are set here rather than read from the stream, to the same
			// values spawnEntity uses.
			event.owner = ElementPool.pool[15];
			event.slotIndex = idx;
		}

		// A slot number of -1, or any other out-of-range number, gives null.
		current.startProjectile = entityAt( buffer.readShort() );
		current.endProjectile = entityAt( buffer.readShort() );

		// Assumes FightEngine.spriteCount is the same as when the snapshot was written.
		for ( int i = 0; i < FightEngine.spriteCount; ++i )
		{
			final Sprite s = FightEngine.fighterSprites[i];

			s.index = buffer.readInt();
			buffer.readFloatArray( s.color, 1.0F, 4 );
		}

		fighters[0].readState( buffer );
		fighters[1].readState( buffer );
	}

	/**
	 * Copies the first four values of b into a; both arrays need at least four entries.
	 */
	static final void copy4( float a[], float b[] )
	{
		a[0] = b[0];
		a[1] = b[1];
		a[2] = b[2];
		a[3] = b[3];
	}

	/**
	 * Fills the text viewer from the first size strings, splitting each on '\r' and appending
	 * after the lines already added, so {"a\rb", "c"} gives three lines.
	 */
	public static void setText( String text[], int size )
	{
		textLineCount = 0;
		textMode = 1;

		for ( int i = 0; i < size; ++i )
			textLineCount = GameLoader.splitInto( textLines.strings, textLineCount, text[i], '\r' );
	}

	/**
	 * Writes the overlap of a and b into r and returns whether it counts as a hit. Zero width in x
	 * still passes (left equal to right), but y needs top strictly below bottom. r is written even
	 * when false is returned. Example: a spans x 0-10 and b spans 10-20, giving r.left = r.right =
	 * 10, so the y test decides.
	 */
	static final boolean intersect( Rect16 a, Rect16 b, Rect16 r )
	{
		boolean hit = false;

		if ( a.left < b.left )
			r.left = b.left;
		else
			r.left = a.left;

		if ( a.right < b.right )
			r.right = a.right;
		else
			r.right = b.right;

		if ( r.left <= r.right )
		{
			if ( a.top < b.top )
				r.top = b.top;
			else
				r.top = a.top;

			if ( a.bottom < b.bottom )
				r.bottom = a.bottom;
			else
				r.bottom = b.bottom;

			if ( r.top < r.bottom )
				hit = true;
		}

		return hit;
	}

	/**
	 * Returns -1, 1 or 0; zero gives 0.
	 */
	static final float sign( float val )
	{
		return val < 0f ? -1 : val > 0f ? 1 : 0;
	}

	/**
	 * Returns a sprite frame id for a side and a pose from 0 to 6. A fighter with ghostMode above
	 * 0 gets 5120. Otherwise pose 0 takes its spriteOffsets row entry at its colour id, and poses
	 * 1 to 6 map to fixed ids. The colour id is wrapped in place to the row length: fighter 8's
	 * row has 3 entries, so colour 4 becomes 1 and pose 0 gives 1792.
	 */
	static final int getSpriteFrameId( int side, int pose )
	{
		int id;

		if ( fighters[side].ghostMode > 0 )
			id = 5120;
		else
		{
			final int table[] = spriteOffsets[current.fighterIds[side]];

			current.colorIds[side] %= table.length;

			id = ( new int[] { table[current.colorIds[side]], 3584, 3328, 3840, 4096, 4352, 4608 } )[pose];
		}

		return id;
	}

	/**
	 * Sets up an entity slot labelled name and returns its index, or -1. With pos below 0 it takes
	 * the first free slot as spawnProjectile does. Otherwise it reuses entities[pos], which must
	 * be below 100, whatever it holds, and returns -1 if that slot has never been created. The
	 * entity starts at the origin with scale 1, spriteId Integer.MIN_VALUE and mode -1.
	 */
	static final int spawnEntity( String name, int pos )
	{
		int resultIndex = -1;

		EntityData event;

		if ( pos < 0 )
		{
			pos = 0;

			while ( true )
			{
				if ( pos >= 100 )
				{
					event = null;
					break;
				}

				if ( entities[pos] == null )
				{
					event = new EntityData( 0, 0, 4 );
					entities[pos] = event;
					break;
				}

				if ( entities[pos].label == null )
				{
					event = entities[pos];
					break;
				}

				pos++;
			}
		}
		else
			event = entities[pos];

		if ( event != null )
		{
			event.posX = 0;
			event.posY = 0;
			event.posZ = 0;
			event.velX = 0;
			event.velZ = 0;
			event.velY = 0;
			event.scaleCount = 1;
			event.globalScale = 1f;
			event.slotIndex = pos;

			event.angleX = 1f;
			event.angleY = 1f;
			event.angleZ = 0;
			event.friction = 0;
			event.mass = 0;

			event.rangeLimit = 10000;

			for ( int j = 0; j < 16; ++j )
				event.matrix[j] = 0;

			event.intArray[0] = -1;
			event.intArray[1] = -1;
			event.intArray[2] = -1;
			event.floatArray[0] = -1f;
			event.floatArray[1] = -1f;
			event.floatArray[2] = -1f;

			event.state = 0;
			event.repeat = 1;
			event.label = name;
			event.tick = 0;
			event.spriteId = Integer.MIN_VALUE;
			event.duration = 500;
			event.owner = ElementPool.pool[15];
			event.mode = -1;

			return pos;
		}

		return resultIndex;
	}

	/**
	 * Makes the chat titled title the shown one and clears its unreadTimers entry, or creates it
	 * with addChat when no chat has that title. chatName is set either way; if addChat returns -1
	 * for an empty title, currentChat stays unchanged.
	 */
	public static void switchToChat( String title )
	{
		for ( int i = 0; i < chatKeys.size; ++i )
			if ( chatKeys.strings[i] != null && chatKeys.strings[i].equals( title ) )
			{
				currentChat = i;
				unreadTimers[i] = 0;
				chatName = title;

				return;
			}

		chatName = title;

		final int idx = addChat( title );

		if ( idx >= 0 )
			currentChat = idx;
	}

	/**
	 * Runs once per frame to advance the shared timers and draw everything above the game: loading
	 * progress, mode banners, the debug log, the current message or question, the search spinner,
	 * text input and the chat timeout. screenFree starts true and is cleared by anything drawn
	 * across the screen. The input field and chat countdown are handled only while it stays true.
	 */
	public static void drawOverlay( boolean force )
	{
		screenFree = true;
		time += BattleState.speed;
		blinkOn = time % 4.0F < 2.0F;
		pulseFast = pulse( 500.0F );
		pulseSlow = pulse( 1000.0F );
		frameCount += 1L;
		Platform.likeButtonVisible = false;

		// A result above 0 selects the loading branch; while it is taken, nothing below it is
		// drawn, messages and input included.
		if ( GameLoader.loadNextAsset( false ) > 0 )
		{
			screenFree = false;

			if ( FightMenu.screenState != 3 || FightMenu.loadingVisible )
			{
				int progress = GameLoader.loadNextAsset( true );

				// Once progress reads 0 or 100, the splash background is switched off.
				if ( progress == 0 || progress == 100 )
					showLoadingBackground = false;

				if ( FightMenu.screenState != 3 && progress != 100 )
				{
					if ( showLoadingBackground )
						GameLoader.platform.drawSpriteAt( GameLoader.platform.findTexture( FightMenu.splashImage ),
								GameLoader.quad( 0.0F, 0.0F, 320.0F, 240.0F ), GameLoader.texQuad( 0.0F, 0.0F, 768.0F, 512.0F ), null, 0 );

					GameLoader.setFont( FightMenu.impactFont );
					GameLoader.drawText( localize( "LOADING %" ) + progress, GameLoader.textArea( 0.0F, 10.0F, 320.0F, 230.0F ), null, 3, 0.3F );
				}
			}
		}
		else
		{
			if ( FightMenu.screenState == 17 )
			{
				float alpha = 0.0001F * ( pulseSlow * ((EntityData) Widget.widgets[0]).alpha );

				GameLoader.setFont( FightMenu.impactFont );
				GameLoader.drawText( Platform.touchControls ? localize( "TOUCH TO START" )
						: Platform.keyboardConnected ? localize( "PRESS ANY KEY" ) : localize( "PRESS ANY BUTTON" ),
						GameLoader.textArea( 0.0F, 30.0F, 320.0F, 230.0F ), tint( 1.0F, 1.0F, 1.0F, alpha ), 3, 0.5F );
			}
			else if ( ( current.mode & 0x100 ) != 0 && FightMenu.screenState == 0 )
			{
				GameLoader.setFont( FightMenu.oreFont );
				GameLoader.drawText( localize( "DEMONSTRATION" ), GameLoader.textArea( 0.0F, -50.0F, 320.0F, 240.0F ),
						tint( 1.0F, 1.0F, 1.0F, pulseSlow ), 3, 1.0F );
			}
			else if ( current.mode == 512 && Demo.replay != null && FightMenu.screenState == 0 && FightMenu.arena == null )
			{
				Rect area = GameLoader.textArea( 10.0F, 10.0F, 320.0F, 240.0F );

				Platform.demoButtonVisible = true;
				GameLoader.setFont( FightMenu.oreFont );

				if ( Platform.touchControls && !Demo.playing )
					GameLoader.drawText( localize( "Tap here to &4Watch&7 Demo" ), area, tint( 1.0F, 1.0F, 1.0F, pulseSlow ), 0, 0.33F );
				else
					GameLoader.drawText( Demo.playing ? localize( "DEMONSTRATION" )
							: localize( "Press &4" ) + Platform.confirmLabel + localize( "&7 to Watch Demo" ), area,
							Demo.playing ? Platform.colorHighlight : tint( 1.0F, 1.0F, 1.0F, pulseSlow ), 0,
							Demo.playing ? 0.5F : 0.33F );
			}
			else if ( current.mode == 32 && paused && !hidePauseText )
			{
				GameLoader.setFont( FightMenu.oreFont );
				GameLoader.drawText( localize( "&4PAUSED\r\r&2SL&7 Load State\r&1BS&7 Save State\r&3K&7 One Frame" ),
						GameLoader.textArea( 0.0F, -50.0F, 320.0F, 240.0F ), null, 3, 0.75F );
			}
			else if ( FightMenu.screenState == 31 && ( current.mode & 0x1000 ) != 0 && FightMenu.screenState == 0 )
			{
				GameLoader.setFont( FightMenu.miniFont );

				String label = "";

				if ( MultiplayerSession.replayRecorder.liked == 1 )
				{
					label = localize( "You Liked this Match" );
					GameLoader.drawText( label, GameLoader.textArea( 18.0F, 42.0F, 320.0F, 40.0F ), Platform.colorRed, 0, 1.0F );
				}
				else if ( MultiplayerSession.replayRecorder.getDuration() > 50000 )
				{
					Platform.likeButtonVisible = true;
					label = localize( "Like this Match" );
					GameLoader.drawText( label, GameLoader.textArea( 18.0F, 42.0F, 320.0F, 40.0F ),
							GameLoader.tint( 1.0F, 1.0F, 1.0F, 0.3F + 0.7F * pulseFast ), 0, 1.0F );
				}

				if ( label.length() > 0 )
					GameLoader.drawBox( FightMenu.starTextures[MultiplayerSession.replayRecorder.liked & 1],
							GameLoader.textArea( 5.0F, 40.0F, 12.0F, 12.0F ), null, Platform.colorDefault );
			}

			// Holds when the 0x1000 bit is set without the 0x100 bit; the replay speed,
			// Platform.pendingFrames + 1, is then shown with its button.
			if ( Platform.isMobile && FightMenu.screenState == 0 && ( current.mode & 0x1100 ) == 4096 )
			{
				GameLoader.setFont( FightMenu.impactFont );
				GameLoader.drawText( "", GameLoader.textArea( 200.0F, 180.0F, 120.0F, 80.0F ), null, 0, 0.5F );
				GameLoader.setFont( FightMenu.impactFont );
				GameLoader.drawText( localize( "Speed X" ) + ( Platform.pendingFrames + 1 ),
						GameLoader.textArea( 200.0F, 180.0F, 110.0F, 16.0F ), Platform.colorDefault, 3, 0.25F );
				Platform.speedButtonVisible = true;
			}
			else
				Platform.speedButtonVisible = false;

			if ( debugLogBuffer.length() > 0 )
			{
				GameLoader.setFont( FightMenu.impactFont );
				GameLoader.drawText( debugLogBuffer.toString(), textArea( 1.0F, 1.0F, 320.0F, 240.0F ), null, 8, 0.7F );
			}

			// Network status text is added on its own line after the message, or shown alone when
			// there is no message.
			String text = message;

			if ( MultiplayerSession.statusText != null )
			{
				if ( text == null )
					text = MultiplayerSession.statusText;
				else
					text = text + "\r" + MultiplayerSession.statusText;
			}

			if ( FightMenu.screenState == 14 && MultiplayerSession.localPlayer.ready && MultiplayerSession.remotePlayer.ready )
				text = ( text == null ? "" : text + "\r" ) + localize( "STARTING MATCH..." );

			// Away from mobile, a status shown while sessionState is 0 gets a hint that the cancel
			// key aborts it.
			if ( MultiplayerSession.sessionState == 0 && MultiplayerSession.statusText != null && !Platform.isMobile )
				text = text + localize( "\r\rPress " ) + Platform.cancelLabel + localize( " to cancel" );

			// Plain messages run down by 17 per frame here; onButton dismisses them once this
			// reaches 0 or below.
			if ( message != null )
				messageTimer -= 17;

			if ( text != null )
			{
				if ( text.length() > 0 )
					GameLoader.platform.drawSpriteAt( Platform.uiTexture, GameLoader.quad( 0.0F, 80.0F, 320.0F, 80.0F ),
							GameLoader.texQuad( 0.0F, 620.0F, 256.0F, 185.0F ), null, 0 );

				GameLoader.setFont( FightMenu.impactFont );

				// A question's text pulses between alpha 0.6 and 1.0, against 0.5 to 1.0 for plain
				// messages. Its answer buttons appear only after optionsDelay has counted down to
				// 0, one step per frame.
				if ( messageMode != 0 )
				{
					GameLoader.drawText( text, GameLoader.textArea( 0.0F, 84.0F, 320.0F, 80.0F ),
							GameLoader.tint( 1.0F, 1.0F, 1.0F, pulseSlow * 0.4F + 0.6F ), 1, 0.35F );

					if ( optionsDelay > 0 )
						optionsDelay--;
					else
						for ( int i = 0; i < optionButtons.length; ++i )
						{
							float box[] = optionButtons[i];
							// Answer i's button art starts at x = 192 + 128 i in the UI texture,
							// so answer 1 uses x 320.
							float source[] = quad( i * 128 + 192, 960.0F, 128.0F, 64.0F );

							GameLoader.platform.drawSpriteAt( Platform.uiTexture, box, source, null, 0 );

							// The highlighted answer is drawn again on top, with an alpha pulsing
							// between 0.1 and 0.5.
							if ( i == messageOpt )
								GameLoader.platform.drawSpriteAt( Platform.uiTexture, box, source,
										GameLoader.tint( 1.0F, 1.0F, 1.0F, 0.4F * pulseSlow + 0.1F ), 4864 );
						}
				}
				else
					GameLoader.drawText( text, GameLoader.textArea( 0.0F, 80.0F, 320.0F, 80.0F ),
							GameLoader.tint( 1.0F, 1.0F, 1.0F, pulseSlow * 0.5F + 0.5F ), 3, 0.35F );

				screenFree = false;
			}

			// The spinner steps through 16 frames across the texture every 4 frames and swaps
			// between two rows every 32. At frameCount 70 it uses column 64 and row 806.
			if ( MultiplayerSession.isSearching() && ( FightMenu.screenState == 2 || FightMenu.screenState == 0 || FightMenu.screenState == 11 ) )
				GameLoader.platform.drawSpriteAt( Platform.uiTexture,
						FightMenu.screenState == 11 ? quad( 55.0F, 105.0F, 32.0F, 32.0F ) : quad( 152.0F, 1.0F, 16.0F, 16.0F ),
						texQuad( ( frameCount / 4L & 0xfL ) * 64L, 806L + ( frameCount / 32L & 1L ) * 64L, 64.0F, 64.0F ), null, 0 );

			if ( screenFree )
			{
				if ( current.inputText != null )
				{
					// Chat input shows the chat name before the text, with an underscore cursor
					// shown for 8 of every 16 time units.
					if ( inputFlags == 1 )
					{
						String line = localize( "" ) + chatName + ": " + current.inputText;

						if ( time % 16.0F < 8.0F )
							line = line + "_";

						GameLoader.setFont( FightMenu.impactFont );

						if ( current.inputPanel == 0 )
							GameLoader.drawText( line, textArea( 15.0F, Platform.chatY + 3.0F, 290.0F, 30.0F ), null, 16, 0.85F );
					}
					else
					{
						String shown;

						// Password fields only show the last typed character for a moment
						if ( ( inputFlags & 0x18 ) != 0 )
						{
							// Example: "abc" shows as "**c" while revealTimer runs and as "***"
							// after it; an empty text shows nothing.
							int length = current.inputText.length();

							shown = "";

							for ( int i = 0; i < length - 1; ++i )
								shown = shown + "*";

							if ( current.revealTimer > 0 )
							{
								current.revealTimer--;

								if ( length > 0 )
									shown = shown + current.inputText.substring( length - 1 );
							}
							else if ( length > 0 )
								shown = shown + "*";
						}
						else
							shown = current.inputText;

						String withCursor = time % 16.0F < 8.0F ? shown + "_" : shown;

						int top;

						// With a keyboard connected the dialog is drawn at y 80, otherwise at y
						// 10.
						if ( Platform.keyboardConnected )
							top = 80;
						else
							top = 10;

						GameLoader.platform.drawSpriteAt( Platform.uiTexture, GameLoader.quad( 0.0F, top, 320.0F, Platform.isMobile ? 90 : 80 ),
								GameLoader.texQuad( 0.0F, 620.0F, 256.0F, 185.0F ), null, 0 );
						GameLoader.setFont( FightMenu.impactFont );
						GameLoader.drawText( current.inputTitle, textArea( 30.0F, top + 5, 280.0F, 32.0F ), Platform.colorDefault, 2, 0.4F );

						if ( current.inputIcon != 0 )
							GameLoader.platform.drawSpriteAt( current.inputIcon, GameLoader.quad( 220.0F, top + 12, 64.0F, 16.0F ), null, null, 0 );

						if ( current.inputPanel == 0 )
							GameLoader.drawText( withCursor, textArea( 30.0F, top + 40, 280.0F, 32.0F ),
									GameLoader.tint( 1.0F, 1.0F, 1.0F, pulseSlow * 0.5F + 0.5F ), 2, 0.35F );
					}

					screenFree = false;
				}

				if ( chatMode > 0 )
				{
					// Only chat mode 2 keeps its timer; any other open mode zeroes it, so chat
					// never times out here in those modes.
					if ( chatMode != 2 )
						chatTimer = 0;

					if ( chatTimer > 0 )
					{
						chatTimer--;

						// When the countdown ends, chat closes and the input text is dropped.
						if ( chatTimer == 0 )
						{
							chatMode = 0;
							inputFlags = 0;
							current.inputText = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Reports an event of kind type with a value to the achievement table and returns true when it
	 * recorded or reported an entry. Entries are triples of kind, target and progress, and
	 * checkItem receives the triple's position. Kinds 1, 2, 3 and 4 may scan past non-matching
	 * entries of their kind; every other kind acts only on the first entry of its kind and
	 * returns.
	 */
	public static boolean updateAchievement( GameUnit fighter, int type, int value )
	{
		boolean done = false;

		for ( int i = 0; i < achievementProgress.length; i += 3 )
		{
			if ( achievementProgress[i] == type )
			{
				switch ( type )
				{
					// Kinds 1, 2 and 4 act once, on the entry whose target equals value. If its
					// progress is still 0 the result is true, but progress becomes 1 only when
					// checkItem succeeds, so a failed report is tried again next time.
					case 1:
					case 2:
					case 4:
						if ( achievementProgress[i + 1] == value )
						{
							if ( achievementProgress[i + 2] == 0 )
							{
								if ( GameLoader.platform.checkItem( i / 3, 0 ) )
									achievementProgress[i + 2] = 1;

								done = true;
							}

							return done;
						}
						break;

					// Kind 3 is a threshold: the first entry with a target at or below value and
					// no progress yet stores value as its progress. With targets 10, 25, 50 and
					// 100 and value 30, one call fills the 10 entry and the next call fills the 25
					// entry.
					case 3:
						if ( value >= achievementProgress[i + 1] && achievementProgress[i + 2] == 0
								&& GameLoader.platform.checkItem( i / 3, 0 ) )
						{
							achievementProgress[i + 2] = value;
							return true;
						}
						break;

					case 5:
					case 6:
					case 7:
					case 8:
					case 11:
					case 12:
						// Counting kinds accept only an event with no fighter, one from the active
						// player in mode 17 or 1041, or one from the local player while a session
						// is running.
						if ( fighter != null && ( fighter.side != FightMenu.activePlayer || current.mode != 17 && current.mode != 1041 )
								&& ( fighter.side != MultiplayerSession.localPlayer.playerId || MultiplayerSession.sessionState <= 0 ) )
							return done;

						// A null fighter flushes the count: stored progress is sent through
						// checkItem and zeroed if that succeeds.
						if ( fighter == null )
						{
							int progress = achievementProgress[i + 2];

							if ( progress > 0 && GameLoader.platform.checkItem( i / 3, progress ) )
							{
								achievementProgress[i + 2] = 0;
								done = true;
							}

							return done;
						}

						// A negative value adds its size to progress without reporting, so -3 adds
						// 3 for a later flush.
						if ( value < 0 )
						{
							achievementProgress[i + 2] += -value;
							return true;
						}

						// A positive value is reported directly and adds 1 to progress on success.
						if ( GameLoader.platform.checkItem( i / 3, value ) )
						{
							achievementProgress[i + 2]++;
							done = true;
						}

						return done;

					case 9:
					case 10:
						// Kinds 9 and 10 count only in an online session with matchMode 0, and
						// only for the local player's side.
						if ( MultiplayerSession.sessionState != 0 && MultiplayerSession.matchMode == 0
								&& fighter.side == MultiplayerSession.localPlayer.playerId && GameLoader.platform.checkItem( i / 3, value ) )
						{
							achievementProgress[i + 2]++;
							done = true;
						}

						return done;

					case 13:
					{
						// Kind 13 treats value as a bit number and reports each bit once: value 3
						// sets bit 8 in progress.
						int bit = 1 << value;

						if ( ( achievementProgress[i + 2] & bit ) == 0 && GameLoader.platform.checkItem( i / 3, 1 ) )
						{
							achievementProgress[i + 2] = bit | achievementProgress[i + 2];
							done = true;
						}

						return done;
					}

					default:
						break;
				}
			}
		}

		return done;
	}

	/**
	 * Returns the shared quadBuffer filled with x, y, w and h.
	 */
	static float[] quad( float x, float y, float w, float h )
	{
		quadBuffer[0] = x;
		quadBuffer[1] = y;
		quadBuffer[2] = w;
		quadBuffer[3] = h;

		return quadBuffer;
	}

	/**
	 * Keeps values strictly inside (-1, 1) and turns anything else into its sign: 0.4 stays 0.4,
	 * 2.5 gives 1, and -1 gives -1.
	 */
	static final float unitClamp( float val )
	{
		return Math.abs( val ) < 1 ? val : sign( val );
	}

	/**
	 * Replaces the viewer text with one string split on '\r'.
	 */
	public static void showText( String text )
	{
		textLineCount = 0;
		textMode = 1;
		textLineCount = GameLoader.splitInto( textLines.strings, textLineCount, text, '\r' );
	}

	/**
	 * Returns texBuffer filled with x, y, w and h; tint writes the same array.
	 */
	static float[] texQuad( float x, float y, float w, float h )
	{
		texBuffer[0] = x;
		texBuffer[1] = y;
		texBuffer[2] = w;
		texBuffer[3] = h;

		return texBuffer;
	}

	/**
	 * Rises from 0 to 1 and back over period milliseconds, taking frameCount × 16.666 as elapsed
	 * time. The angle stays between 0 and π, so the result is never negative. With period 1000,
	 * frame 30 gives about 1 and frame 60 about 0.
	 */
	static final float pulse( float period )
	{
		return (float) Math.sin( frameCount * 16.666F % period * 3.141592F / period );
	}

	/**
	 * Returns the entity in a slot, or null for any index outside the pool, such as the -1 that
	 * saveState writes for no entity.
	 */
	static final EntityData entityAt( int index )
	{
		return index < 0 || index >= entities.length ? null : entities[index];
	}

	/**
	 * Interns the text through Symbol.intern and returns that symbol's text.
	 */
	public static final String localize( String s )
	{
		return Symbol.intern( s ).text;
	}

	/**
	 * True when ammo is above 0 or stunCounter is above 4. Otherwise it needs the fighter not
	 * blocking, the opponent's distance within closeDistance (25), and the fighter's spacing at
	 * least dashThreshold.
	 */
	static boolean canDash( GameUnit fighter )
	{
		return current.ammo > 0 || fighter.stunCounter > 4
				|| !fighter.blocking && fighters[1 - fighter.side].distance <= closeDistance && fighter.spacing >= current.dashThreshold;
	}

	/**
	 * Returns the shared texBuffer holding the colour, so a following texQuad call overwrites it;
	 * pass it on before building another.
	 */
	static final float[] tint( float r, float g, float b, float a )
	{
		texBuffer[0] = r;
		texBuffer[1] = g;
		texBuffer[2] = b;
		texBuffer[3] = a;

		return texBuffer;
	}

	public static final Symbol symbol( String text )
	{
		return Symbol.intern( text );
	}

	/**
	 * Ids outside 0 to 9, and characters with a negative secretState, are never unlocked. Any
	 * positive state is unlocked at once. State 0 needs either a nonzero secretProgress entry or
	 * an unlocked achievement named "unlock_" plus secretNames at that id.
	 */
	public static boolean isUnlocked( int secretId )
	{
		boolean ok = true;

		if ( secretId >= 0 && secretId < 10 && secretState[secretId] >= 0 )
		{
			if ( secretState[secretId] == 0 && secretProgress[secretId] == 0 )
			{
				Achievement achievement = Achievement.findById( "unlock_" + secretNames[secretId] );

				if ( achievement == null || !achievement.unlocked )
					ok = false;
			}
		}
		else
			ok = false;

		return ok;
	}

	/**
	 * Drops any message, question and pending command and closes the text input. The null check on
	 * current lets the constructor call this while current is still being built.
	 */
	public static void reset()
	{
		message = null;
		messageTimer = 0;
		nextCommand = 0;
		inputFlags = 0;
		messageMode = 0;

		if ( current != null )
			current.inputText = null;
	}

	public static final void clearDebug()
	{
		debugLogBuffer.setLength( 0 );
	}

	/**
	 * Runs the script of each live entity in slot order, first setting its animation's next to 0.
	 * An entity with mode 0 or 1 runs with that fighter as ScriptEngine.fighter1 and the other as
	 * fighter2, so mode 1 pairs fighters[1] with fighters[0]. Mode -1 runs with neither.
	 */
	static final void runEntityScripts()
	{
		for ( int i = 0; i < 100; ++i )
		{
			final EntityData event = entities[i];

			if ( event != null && event.label != null )
			{
				event.animation.next = 0;

				if ( event.mode >= 0 )
				{
					ScriptEngine.fighter1 = fighters[event.mode];
					ScriptEngine.fighter2 = fighters[event.mode ^ 1];
				}
				else
				{
					ScriptEngine.fighter1 = null;
					ScriptEngine.fighter2 = null;
				}

				ScriptEngine.runScript( event );
			}
		}
	}

	/**
	 * Closes the message or question without running its command, and re-enables input.
	 */
	public static void clearStatus()
	{
		message = null;
		messageMode = 0;
		messageTimer = 0;
		nextCommand = 0;
		current.inputEnabled = true;
	}

	/**
	 * Posts at most one support question and returns true only if it did; either question resets
	 * idleTicks. The rate question needs a mobile device, promptFlags bit 1 clear and idleTicks
	 * above 14400. The contribution question needs idleTicks above 54000, promptFlags & 3 other
	 * than 2, and a menu state other than 0. It also needs no keyboard, a level below 5,
	 * Achievement.totalQuantity() of 0 and no purchases.
	 */
	public static boolean checkRatePrompt()
	{
		boolean ask = true;

		if ( ( current.promptFlags & 1 ) == 0 && idleTicks > 14400L && Platform.isMobile )
		{
			askQuestion( localize( "Are you enjoying Norvovia?\rPlease rate us to support our development." ), 400, 0, 50 );
			idleTicks = 0L;
		}
		else if ( ( current.promptFlags & 3 ) != 2 && idleTicks > 54000L && !FightMenu.isMenuState( 0 ) && !Platform.keyboardConnected )
		{
			if ( MultiplayerSession.localPlayer.level < 5 && Achievement.totalQuantity() == 0 && current.purchases == 0 )
			{
				askQuestion( localize( "Are you enjoying Norvovia?\rWould you like to contribute?" ), 1600, 0, 50 );
				idleTicks = 0L;
			}
			else
				ask = false;
		}
		else
			ask = false;

		return ask;
	}

	/** Removes the chats that have no messages */
	static void compactChats()
	{
		// Keeps only the chats that hold at least one line, in their old order, and remaps
		// currentChat; if the shown chat is dropped, the first kept chat is selected. Line counts
		// {3, 0, 5} with chat 2 shown become {3, 5} with chat 1 shown. Nothing changes when every
		// chat has lines.
		int idx = 0;
		final int count = chatKeys.size;
		int active = 0;

		for ( int i = 0; i < count; ++i )
			if ( unreadCounts[i] > 0 )
				++active;

		if ( active != count )
		{
			final int counts[] = new int[count];
			final int timers[] = new int[count];
			final StringTableGroup buffers = new StringTableGroup( count );
			final StringTable keys = new StringTable( count );
			int selected = 0;

			for ( int i = 0; i < count; ++i )
				if ( unreadCounts[i] > 0 )
				{
					if ( currentChat == i )
						selected = idx;

					counts[idx] = unreadCounts[i];
					timers[idx] = unreadTimers[i];
					buffers.tables[idx] = chatBuffer.tables[i];
					keys.strings[idx] = chatKeys.strings[i];
					idx++;
				}

			unreadCounts = counts;
			unreadTimers = timers;
			chatBuffer = buffers;
			chatKeys = keys;
			currentChat = selected;
		}
	}

	/**
	 * Writes the battle snapshot into saveBuffer in the exact order loadState reads it. The entity
	 * count is unknown until the loop ends, so a zero byte is written first and patched
	 * afterwards; the count fits in a byte because the pool has 100 slots. Entities with sprite id
	 * 9 are left out, so a restore frees their slots. Projectile references are stored as slot
	 * numbers, -1 for none.
	 */
	public static void saveState()
	{
		final int none = -1;
		final ByteStream buffer = saveBuffer;

		buffer.reset();

		buffer.writeFloat( speed );
		buffer.writeBool( current.slowMotion );
		buffer.writeShort( BattleHud.tick );
		buffer.writeInt( GameLoader.seed );
		buffer.writeInt( savedCounter );
		buffer.writeShort( current.matchTimer );
		// The cast keeps only the whole part of timeLeft.
		buffer.writeShort( (int) current.timeLeft );
		buffer.writeBool( current.teamMode );
		buffer.writeFloat( current.timeScale );
		buffer.writeFloat( current.stageLeft );
		buffer.writeFloat( current.stageRight );
		buffer.writeFloat( current.cameraX );
		buffer.writeFloat( current.cameraY );
		buffer.writeFloat( current.cameraZoom );
		buffer.writeFloat( current.cameraTargetZoom );
		buffer.writeFloat( current.shakePower );
		buffer.writeFloat( current.shakeX );
		buffer.writeFloat( current.shakeY );
		buffer.writeFloat( current.shakeDecay );
		buffer.writeShort( current.roundNumber );
		buffer.writeShort( current.freezeTimer );
		buffer.writeShort( current.stageIndex );
		buffer.writeBool( current.suddenDeath );
		buffer.writeShort( current.slowTimer );
		buffer.writeShort( current.comboCounter );
		buffer.writeBool( current.comboActive );
		buffer.writeByte( current.dashThreshold );
		buffer.writeFloatArray( current.moveBoxes[0], 0.0F, 16 );
		buffer.writeFloatArray( current.moveBoxes[1], 0.0F, 16 );

		// Placeholder for the entity count, filled in below
		final int countPos = buffer.position;

		buffer.writeByte( 0 );

		int count = 0;

		for ( int i = 0; i < 100; ++i )
		{
			final EntityData event = entities[i];

			if ( event != null && event.label != null && event.spriteId != 9 )
			{
				buffer.writeByte( i );
				event.writeTo( buffer );
				count++;
			}
		}

		buffer.buffer[countPos] = (byte) count;

		buffer.writeShort( current.startProjectile != null ? current.startProjectile.slotIndex : -1 );
		buffer.writeShort( current.endProjectile != null ? current.endProjectile.slotIndex : none );

		for ( int i = 0; i < FightEngine.spriteCount; ++i )
		{
			final Sprite s = FightEngine.fighterSprites[i];

			buffer.writeInt( s.index );
			buffer.writeFloatArray( s.color, 1.0F, 4 );
		}

		fighters[0].writeState( buffer );
		fighters[1].writeState( buffer );
	}
}
