/*
 * Holds one player's account and session data as a Hashtable of string keys and string values,
 * plus typed fields the rest of the program reads. readProperties fills the table from a
 * PacketBuffer, and loadFromProperties then copies known keys into the fields, so the fields pick
 * up the table's values only when that second call runs. The get helpers turn a missing key into a
 * default and parse a present one as a number.
 */
package app.net;

import app.io.PacketBuffer;
import app.io.Report;

import java.util.Hashtable;
import java.util.Locale;

public class PlayerProfile {

    private static final String[] packetKeys = {"PID", "PLID", "RPNG", "QM", "ACC", "MSGID", "CHAT", "CAPT",
            "RES", "PNTS", "UUID", "MTCID", "LPARAM", "JRNY", "RSN", "NAME", "PWD", "MAC", "UUID",
            "MODE", "VER", "STORE", "DEV", "DEVFLG", "KUNI", "LOCIP", "LOCPORT", "GTIME",
            "PLAYC", "MAXEXP", "HIGHEXP", "HIGHLVL", "ACADE", "NBOUTS", "NSKILL", "NREGION", "NEASY",
            "OP", "APTR", "ACK", "BFLAGS", "PRS"};

    private static final String[] storeKeys = {"NAME", "PWD", "MAC", "UUID", "VER", "LSTLGN",
            "FAVLST", "PASS", "SRVINFO", "LSTLS", "LSTMC", "LASTIP", "SCORE", "WINS", "LOSES",
            "DRAWS", "MATCHES", "DISCON", "OFFMSG", "DEVELOPER", "PRS", "DEV", "DEVFLG",
            "KUNI", "GTIME", "PLAYC", "HIGHEXP", "HIGHLVL", "ACADE", "BANNED"};

    public static int maxPacketSize = 0x800;

    public int slot;
    public String playerName = "";
    public String password = "";
    public String uuid = "";
    /**
     * Raw key to value strings; every getter casts values to String, so only strings may be stored
     * here.
     */
    public Hashtable properties = new Hashtable();
    public int playerId;
    public int sessionA;
    public int sessionB;
    public int rank;
    public int sessionD;
    public int sessionE;
    public int sessionF;
    /** Session hash the server gave at login; written at the start of every packet. */
    public int sessionHash;
    /** 0 offline, 1 logging in, 2 logged in, 3 opponent assigned, 5 in a match. */
    public int connectionState;
    public int selection;
    public int retryCount;
    public int bouts;
    // Lobby and menu state of this player as the menus show it.
    public int level, theme, region, resultChoice, frameCount, fighterId, speed, lobbyState, menuStep, state,
            fighterSlot, colorPreset, selectedRow, id, rounds, playerLevel, readyFlag, rating,
            screenWidth = 320, screenHeight = 240, palette, power, moveIndex, seed;
    public String chatText = "", flags = "";
    public boolean isHuman;
    public Report connection;
    public int score;
    public int wins;
    public int losses;
    public int draws;
    public int matches;
    public int disconnects;
    public String ignoreList = "";
    public String favoriteList = "";
    public String country;
    public int matchCount;
    public int disconnectCount;
    public int peerPing = 9999;
    public boolean ready;
    public boolean banned;
    public long lastLogin;
    public String platform = "PC";
    public String storeName = "MTS";
    public String osName = "Unknown";
    public int flagTexture;
    public int pingTime;
    public int clientVersion;

    /**
     * A missing key gives the default; a present value that is not a number makes the parse throw
     * NumberFormatException, the same in getInt and getLong.
     */
    public float getFloat(String key, float defaultValue) {
        String value = (String) properties.get(key);
        return value != null ? Float.parseFloat(value) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        String value = (String) properties.get(key);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        String value = (String) properties.get(key);
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    public String getString(String key) {
        return (String) properties.get(key);
    }

    public String getStringOr(String key, String defaultValue) {
        String value = (String) properties.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Must run after properties is filled. For absent keys, the name keeps its current value,
     * password and UUID become empty, country becomes zz, platform PC and store MTS.
     */
    public void loadFromProperties() {
        playerName = getStringOr("NAME", playerName);
        password = getStringOr("PWD", "");
        // toUpperCase with no locale uses the default locale, unlike the country below, which
        // fixes Locale.US.
        uuid = getStringOr("UUID", "").toUpperCase();
        playerId = getIntProperty("ID");
        slot = -1;
        score = getIntProperty("SCORE");
        wins = getIntProperty("WINS");
        losses = getIntProperty("LOSES");
        draws = getIntProperty("DRAWS");
        matchCount = getIntProperty("MATCHES");
        disconnectCount = getIntProperty("DISCON");
        // Example: a KUNI of US gives us, and no KUNI gives zz.
        country = getStringOr("KUNI", "ZZ").toLowerCase(Locale.US);
        flagTexture = 0;
        pingTime = getIntProperty("PING");
        banned = (getIntProperty("BANNED") != 0);
        platform = getStringOr("DEV", "PC");
        storeName = getStringOr("DEVFLG", "MTS");
        // Through parseDigits, a VER of 1.05 gives 105, and a missing or too-short VER gives -1.
        clientVersion = ServerConfig.parseDigits(getString("VER"));
        lastLogin = getLong("LSTLGN", 0L);
        ignoreList = getStringOr("IGNORELST", "");
        favoriteList = getStringOr("FAVLST", "");
        // Relies on platform being set above: a DEV of PC, or no DEV, reads as Windows, and any
        // other value is used as it is.
        osName = platform.equals("PC") ? "Windows" : platform;
    }

    /**
     * Reads alternating key and value strings until a null key. A pair whose value is null is
     * skipped but reading goes on, and a repeated key overwrites the earlier value.
     */
    public void readProperties(PacketBuffer in) {
        while (true) {
            String key = in.readSharedString();
            if (key == null) {
                return;
            }
            String value = in.readSharedString();
            if (value == null) {
                continue;
            }
            properties.put(key, value);
        }
    }

    /**
     * Like getInt with a default of 0, so a missing key and a stored 0 look the same.
     */
    public int getIntProperty(String key) {
        String value = (String) properties.get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
