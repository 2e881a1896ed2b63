package game;

class StringTable {
    static {
        getCache = new String[10][100];
    }
    
    StringTable() {
        this.entries = new String[100];
        this.buf = new String[256][16];
    }
    
    int valueA;
    int valueB;
    int valueC;
    int valueD;
    int valueE;
    int valueF;
    boolean flagG;
    boolean flagH;
    int valueI;
    int valueJ;
    int valueK;
    public boolean enabled;
    public int maxLength;
    public int count;
    public int offsetO;
    public int offsetP;
    public String labelQ;
    public int indexR;
    String[] entries;
    int bufferB;
    int bufferC;
    int bufferD;
    int bufferE;
    int bufferF;
    int bufferG;
    int bufferH;
    float ratioI;
    float ratioJ;
    float ratioK;
    boolean loaded;
    boolean mode;
    boolean pending;
    boolean cursor;
    boolean limit;
    boolean depth;
    boolean extra;
    String textS;
    int lengthU;
    boolean ready;
    String nameW;
    int xIndex;
    int yIndex;
    int zIndex;
    String[][] buf;
    static String[][] getCache;
    static int instanceCount;
}
