/*
 * Decodes standard Base64 text into bytes. A static block builds the 64-character alphabet and a
 * 128-entry reverse table. The decode methods all funnel into decodeRange, which checks the input,
 * strips the padding and unpacks each four-character group into up to three bytes.
 */
package app.io;

public class Codec {

    private final static String lineSeparator;
    private final static char[] base64Alphabet               = new char[64];
    private final static byte[] base64DecTable               = new byte[128];

    static {
        lineSeparator = System.getProperty("line.separator");
        char i = 'A';
        int idx = 0;
        while (i <= 'Z') {
            base64Alphabet[idx++] = i;
            i++;
        }
        i = 'a';
        while (i <= 'z') {
            base64Alphabet[idx++] = i;
            i++;
        }
        i = '0';
        while (i <= '9') {
            base64Alphabet[idx++] = i;
            i++;
        }
        base64Alphabet[idx++] = '+';
        base64Alphabet[idx++] = '/';
        // Every code not in the alphabet maps to -1, which decodeRange rejects. This includes '='
        // and whitespace, so padding is accepted only at the end.
        for (i = 0; i < base64DecTable.length; i++)
            base64DecTable[i] = -1;

        for (i = 0; i < 64; i++) {
            base64DecTable[base64Alphabet[i]] = (byte) i;
        }
    }

    public static byte[] decodeString(final String strData) {
        return decodeChars(strData.toCharArray());
    }

    public static byte[] decodeChars(final char[] data) {
        return decodeRange(data, 0, data.length);
    }

    public static byte[] decodeRange(final char[] data, final int start, int len) {
        if (len % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        while (len > 0 && data[start + len - 1] == '=') {
            len--;
        }
        // "TWE=" has length 4, drops to 3 after stripping, and yields 3 * 3 / 4 = 2 bytes. Empty
        // input gives an empty array.
        final int oLen = len * 3 / 4;
        final byte[] out = new byte[oLen];
        final int end = start + len;
        int index = 0;
        int ix = start;
        while (ix < end) {
            final char c0 = data[ix++];
            final char c1 = data[ix++];
            // A missing tail of the last group counts as zero bits
            final char c2 = ix < end ? data[ix++] : 'A';
            final char c3 = ix < end ? data[ix++] : 'A';
            // Codes above 127 are checked first because they would index past the 128-entry table.
            if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            final int b0 = base64DecTable[c0];
            final int b1 = base64DecTable[c1];
            final int b2 = base64DecTable[c2];
            final int b3 = base64DecTable[c3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            // The six-bit values are regrouped: b0 with the top two bits of b1, then the low four
            // of b1 with the top four of b2, then the low two of b2 with b3.
            final int o1 = b2 >>> 2 | (b1 & 0xF) << 4;
            final int o2 = (b2 & 3) << 6 | b3;
            out[index++] = (byte) (b1 >>> 4 | b0 << 2);
            // These oLen checks drop the bytes that padding left out of the last group.
            if (index < oLen) {
                out[index++] = (byte) o1;
            }
            if (index < oLen) {
                out[index++] = (byte) o2;
            }
        }
        return out;
    }
}
