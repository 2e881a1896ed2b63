/*
 * Checks PacketBuffer's write and read sides against each other: named strings and ints come back
 * by key after beginPacket, an absent key or a length running past the data yields the default,
 * and an over-long UTF-8 string is cut on a character boundary.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PacketBufferTest {
    @Test
    public void namedValuesWrittenAreFoundByKey() {
        PacketBuffer packet = new PacketBuffer("L");
        packet.writeNamedString("NAME", "Kaz");
        packet.writeNamedInt("WINS", 12);
        StringBuilder longValue = new StringBuilder();
        // 200 letters cycling a to z, a value far longer than the short ones above.
        for (int i = 0; i < 200; i++) {
            longValue.append((char) ('a' + i % 26));
        }
        packet.writeNamedString("NEWS", longValue.toString());
        packet.beginPacket();

        assertTrue(packet.matchesType("L"));
        assertFalse(packet.matchesType("M"));
        assertEquals("Kaz", packet.getStringOrDefault("NAME", "?"));
        assertEquals("12", packet.getStringOrDefault("WINS", "?"));
        assertEquals(longValue.toString(), packet.getStringOrDefault("NEWS", "?"));
        assertEquals("?", packet.getStringOrDefault("RANK", "?"));
    }

    @Test
    public void lengthsThatRunPastTheBufferAreNotFound() {
        PacketBuffer packet = new PacketBuffer("L");
        packet.writeNamedString("NAME", "Kaz");
        packet.beginPacket();
        // the value's length byte now claims more than the buffer holds
        packet.buffer[11] = 120;
        // A 16-byte copy whose limit is its whole length, so the claimed length of 120 reaches
        // beyond the end.
        PacketBuffer small = new PacketBuffer(java.util.Arrays.copyOf(packet.buffer, 16));
        small.limit = 16;
        assertEquals("?", small.getStringOrDefault("NAME", "?"));
    }

    /** A UTF-8 string past 255 bytes is cut at its length prefix, before the character that would not fit whole. */
    @Test
    public void aLongUtf8StringIsCutOnAWholeCharacter() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append('\u00e9');
        }
        PacketBuffer packet = new PacketBuffer();
        packet.writeUtf8String(text.toString());
        packet.writeUtf8String("next");
        // Masked to read unsigned; 200 two-byte characters are 400 bytes, so a cut on whole
        // characters leaves an even size of at most 254.
        int size = packet.buffer[0] & 0xff;
        String kept = PacketBuffer.decodeUtf8(packet.buffer, 1, size);
        assertEquals(size, kept.getBytes(StandardCharsets.UTF_8).length);
        // The second string's length byte sits at size + 1, right after the first string's bytes,
        // and its text at size + 2.
        assertEquals("next", PacketBuffer.decodeUtf8(packet.buffer, size + 2, packet.buffer[size + 1]));
    }
}
