package game;

/**
 * The CPU player's state for one fighter: the running input script, the current wait, walk or
 * guard step, distances to the opponent and the reflex timers.
 */
class StringTable {
    static {
        scriptHistory = new String[10][100];
    }
    
    StringTable() {
        this.script = new String[100];
        this.commands = new String[256][16];
    }
    
    int delay;
    int waitMode;
    int commandCount;
    int stateId;
    int level;
    int timer;
    boolean canAct;
    boolean busy;
    int aggression;
    int step;
    int repeats;
    public boolean isClose;
    public int progress;
    public int distance;
    public int triggerMode;
    public int requiredHits;
    public String inputQueue;
    public int heldKey;
    String[] script;
    int scriptLength;
    int keyHold;
    int reactionDelay;
    int releaseTimer;
    int holdFrames;
    int rangeIndex;
    int specialCooldown;
    float gap;
    float walkTarget;
    float wallDistance;
    boolean isNear;
    boolean isFar;
    boolean canHit;
    boolean holding;
    boolean holdMode;
    boolean opponentFell;
    boolean opponentRising;
    String moveName;
    int stepType;
    boolean opponentFalling;
    String waitCondition;
    int scriptPos;
    int groupIndex;
    int superChoice;
    String[][] commands;
    static String[][] scriptHistory;
    static int historyIndex;
}
