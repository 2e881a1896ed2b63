/*
 * Holds static connection settings and two input helpers: validateUsername returns an error
 * message or null, and parseDigits turns a version-like string into an int.
 */
package app.net;

// ---- Server configuration ----

public class ServerConfig {

    public static int port = 27887;
    public static String host = "game-server.example";
    public static String primaryHost = host;
    public static int altPort = 27888;
    public static String token = "";

    /**
     * Returns its argument unchanged; both messages below pass through it.
     */
    private static String identity(String text) {
        return text;
    }

    /**
     * Accepts 4 to 15 ASCII letters, digits or underscores and returns null then. Length is
     * checked first, so abc gets the length message; \r separates the two parts of each message.
     */
    public static String validateUsername(String name) {
        int minLen = 4;
        int maxLen = 15;

        if (name.length() < minLen || name.length() > maxLen) {
            return String.format(identity("USERNAME MUST BE\rBETWEEN %d-%d CHARS"), Integer.valueOf(minLen), Integer.valueOf(maxLen));
        }

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c < 'a' || c > 'z')
                    && (c < 'A' || c > 'Z')
                    && (c < '0' || c > '9')
                    && c != '_') {
                return identity("INVALID USERNAME\rUSE A-Z LETTERS,DIGITS AND '_' ONLY");
            }
        }

        return null;
    }

    /**
     * Reads every digit from the right and ignores the rest, so 1.05 gives 105 and v2.1 gives 21.
     * Null or fewer than three chars gives -1, a string with no digits gives 0, and digits too
     * many for an int wrap around.
     */
    public static final int parseDigits(String str) {
        int result;

        if (str == null || str.length() < 3) {
            result = -1;
        } else {
            result = 0;
            int position = str.length() - 1;
            int multiplier = 1;

            while (position >= 0) {
                int charVal = str.charAt(position);
                if (charVal >= '0' && charVal <= '9') {
                    charVal -= '0';
                    result += charVal * multiplier;
                    multiplier *= 10;
                }
                position--;
            }
        }

        return result;
    }
}
