/*
 * Builds and reads network packets in a byte array: a four-byte header area, then length-prefixed
 * strings, little-endian ints and name/value pairs. Writers advance position. beginPacket appends
 * four zero bytes and sets limit; resetToHeader zeroes that trailer and rewinds position to 4 for
 * reading. The static lastValueSize and sharedBuilder belong to every instance, so use findKey's
 * size, or a string from decodeUtf8 or readSharedString, before the next such call.
 */
package app.io;

import java.net.InetSocketAddress;

public class PacketBuffer {

    public static int lastValueSize;
    public byte[] buffer;

    public int limit;
    public int position;
    public InetSocketAddress remoteAddress;
    public static StringBuffer sharedBuilder = new StringBuffer();

    public PacketBuffer() {
        buffer = new byte[4096];
    }

    /**
     * The argument sets only the capacity; the limit field stays 0.
     */
    public PacketBuffer(final int limit) {
        buffer = new byte[limit];
    }

    /**
     * Leaves bytes 0-3 for the header and writes the type as the first string. A one-character
     * type puts its length at byte 4 and its character at byte 5.
     */
    public PacketBuffer(final String packet) {
        buffer = new byte[4096];
        position = 4;
        writeString(packet);
    }

    /**
     * Keeps the given array itself, so writes here change the caller's array.
     */
    public PacketBuffer(final byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Puts a one-byte length at offset, writes the UTF-8 bytes after it, and returns that length.
     * The array needs room for the whole encoded text, up to three bytes per char, even when the
     * length is capped.
     */
    public static int writeUtf8(final String text, final byte[] buffer, final int offset) {
        final int len = text.length();

        int pos;
        int i;
        for (i = 0, pos = offset + 1; i < len; ++i) {
            int ch = text.charAt(i);
            if (ch < 128) {
                buffer[pos++] = (byte) ch;
            } else if (ch <= 2047) {
                buffer[pos++] = (byte) (192 | ch >> 6);
                buffer[pos++] = (byte) (128 | ch & 63);
            } else if (ch <= '\uffff') {
                buffer[pos++] = (byte) (224 | ch >> 12);
                buffer[pos++] = (byte) (128 | ch >> 6 & 63);
                buffer[pos++] = (byte) (128 | ch & 63);
            } else if (ch <= 1114111) {
                buffer[pos++] = (byte) (240 | ch >> 18);
                buffer[pos++] = (byte) (128 | ch >> 12 & 63);
                buffer[pos++] = (byte) (128 | ch >> 6 & 63);
                buffer[pos++] = (byte) (128 | ch & 63);
            } else {
                buffer[pos++] = (byte) ch;
            }
        }
        // Length prefix byte, capped at 255: the string is cut before the character that would pass it
        int size = pos - 1 - offset;
        if (size > 255) {
            size = 255;
            while ((buffer[offset + 1 + size] & 0xC0) == 128) size--;
        }

        buffer[offset] = (byte) size;
        return size;
    }

    /**
     * Covers bytes 4 up to length - 4, skipping the header and the four-byte trailer. Any byte
     * outside 32-126 becomes a space.
     */
    public static String toAsciiString(final byte[] array, final int length) {
        final StringBuffer s = new StringBuffer();
        for (int j = 4; j < length - 4; j++) {
            int k = array[j] & 0xFF;
            if (k < 32 || k > 126)
                k = ' ';
            s.append((char) k);
        }

        return s.toString();
    }

    /**
     * Decodes into the shared builder. Lead bytes 128-193 and 245 or above become '?'; a sequence
     * with a bad continuation byte is dropped with no marker.
     */
    public static String decodeUtf8(final byte[] array, int offset, final int length) {
        final int max = offset + length;
        sharedBuilder.setLength(0);
        while (offset < max) {
            int lead = array[offset++] & 0xFF;
            if (lead < 128)
                sharedBuilder.append((char) lead);
            else if (lead < 194)
                sharedBuilder.append('?');
            else if (lead < 224) {
                final int second = array[offset++] & 0xFF;
                if ((second & 0xC0) == 128)
                    sharedBuilder.append((char) (((lead & 0x1F) << 6) + (second & 0x3F)));
            } else if (lead < 240) {
                int second = array[offset++] & 0xFF;
                if ((second & 0xC0) == 128 && (lead != 224 || second >= 160)) {
                    final int third = array[offset++] & 0xFF;
                    if ((third & 0xC0) == 128) {
                        final int codePoint = ((lead & 0xF) << 12) + ((second & 0x3F) << 6) + (third & 0x3F);
                        sharedBuilder.append((char) codePoint);
                    }
                }
            } else if (lead < 245) {
                int second = array[offset++] & 0xFF;
                // Lead 240 needs a second byte of at least 144 and lead 244 one below 144. This
                // rejects overlong forms and keeps code points at or under 0x10FFFF.
                if ((second & 0xC0) == 128 && (lead != 240 || second >= 144) && (lead != 244 || second < 144)) {
                    final int third = array[offset++] & 0xFF;
                    if ((third & 0xC0) == 128) {
                        final int fourth = array[offset++] & 0xFF;
                        if ((fourth & 0xC0) == 128) {
                            final int codePoint = ((lead & 0x7) << 18) + ((second & 0x3F) << 12) + ((third & 0x3F) << 6) + (fourth & 0x3F);
                            sharedBuilder.appendCodePoint(codePoint);
                        }
                    }
                }
            } else {
                sharedBuilder.append('?');
            }
        }

        return sharedBuilder.toString();
    }

    /**
     * Little-endian: bytes 01 00 00 00 read as 1.
     */
    public int readIntAt(final int location) {
        return (buffer[location] & 0xFF) << 0 |
                (buffer[location + 1] & 0xFF) << 8 |
                (buffer[location + 2] & 0xFF) << 16 |
                (buffer[location + 3] & 0xFF) << 24;
    }

    /**
     * Reads entries laid out as key length byte, key bytes, value length byte (or -3 then a 4-byte
     * length), value. Returns the value's start and leaves its size in lastValueSize. Returns -1
     * on no match, a negative length, or a value running past the array.
     */
    public int findKey(final String key, int index) {
        final int keyLen = key.length();
        while (index < limit) {
            int keyMatches = 0;
            final int keyLenActual = buffer[index++];
            if (keyLenActual == keyLen) {
                keyMatches = 1;
                for (int i = 0; i < keyLen; ++i)
                    if (key.charAt(i) != buffer[index + i]) {
                        keyMatches = 0;
                        break;
                    }
            } else if (keyLenActual < 0) return -1;
            index += keyLenActual;
            lastValueSize = buffer[index++];
            // -3 marks a 4-byte value length that follows
            if (lastValueSize == -3) {
                if (index < 0 || index > buffer.length - 4) {
                    return -1;
                }
                lastValueSize = readIntAt(index);
                index += 4;
                if (lastValueSize < 0) {
                    return -1;
                }
            } else if (lastValueSize < 0) {
                return -1;
            }
            if (lastValueSize > buffer.length - index) {
                return -1;
            }
            if (keyMatches != 0) {
                return index;
            }
            index += lastValueSize;
        }
        return -1;
    }

    public String getStringOrDefault(final String key, final String fallback) {
        // Pairs start at 6, after the header and a one-character type. The value is decoded with
        // the platform default charset.
        final int location = findKey(key, 6);
        if (location < 0)
            return fallback;
        return new String(buffer, location, lastValueSize);
    }

    public void writeIntAt(final int loc, final int value) {
        buffer[loc + 0] = (byte) (value >> 0);
        buffer[loc + 1] = (byte) (value >> 8);
        buffer[loc + 2] = (byte) (value >> 16);
        buffer[loc + 3] = (byte) (value >> 24);
    }

    /**
     * Lengths up to 127 take one byte. Longer ones take the marker -3 (253 when read unsigned) and
     * then a 4-byte int. Each char keeps only its low 8 bits.
     */
    public void writeString(final String value) {
        final int len = value.length();
        if (len > 127) {
            buffer[position++] = -3;
            writeInt(len);
        } else {
            buffer[position++] = (byte) len;
        }
        for (int i = 0; i < len; ++i) {
            buffer[position++] = (byte) value.charAt(i);
        }
    }

    /**
     * When limit is above 4, clears the trailer, rewinds to 4 and returns true. Otherwise position
     * goes to 0 and it returns false.
     */
    public boolean resetToHeader() {
        final boolean header = limit > 4;
        if (header) {
            buffer[limit - 1] = 0;
            buffer[limit - 2] = 0;
            buffer[limit - 3] = 0;
            buffer[limit - 4] = 0;
            position = 4;
        } else {
            position = 0;
        }
        return header;
    }

    /**
     * Unlike readString, returns null for a zero or negative size. Each byte becomes one char from
     * 0 to 255, the size is clamped to the bytes left, and the builder is shared.
     */
    public String readSharedString() {
        int size = buffer[position++] & 0xFF;
        if (size == 0)
            return null;

        if (size == 253) {
            size = readExtendedLength();
        }
        if (size <= 0 || position >= buffer.length)
            return null;
        if (size > buffer.length - position) {
            size = buffer.length - position;
        }

        sharedBuilder.setLength(size);
        for (int i = 0; i < size; ++i) {
            sharedBuilder.setCharAt(i, (char) (buffer[position + i] & 0xFF));
        }

        position += size;
        return sharedBuilder.toString();
    }

    public void writeInt(final int value) {
        writeIntAt(position, value);
        position += 4;
    }

    public void writeUtf8String(final String value) {
        // Skips the length byte and the counted bytes. After a cap at 255, this leaves out any
        // bytes written past the cut.
        position += writeUtf8(value, buffer, position) + 1;
    }

    public void writeNamedInt(final String name, final int value) {
        writeString(name);
        writeString(String.valueOf(value));
    }

    public void writeNamedString(final String name, final String value) {
        writeString(name);
        writeString(value);
    }

    /**
     * The four zero bytes are counted in limit; resetToHeader and toAsciiString treat them as the
     * trailer.
     */
    public void beginPacket() {
        buffer[position + 0] = 0;
        buffer[position + 1] = 0;
        buffer[position + 2] = 0;
        buffer[position + 3] = 0;
        limit = position + 4;
    }

    public void writeByte(final int value) {
        buffer[(position++)] = (byte) (value & 255);
    }

    /**
     * Compares only the first character of type with byte 5.
     */
    public boolean matchesType(final String type) {
        return buffer[5] == type.charAt(0);
    }

    public int readShort() {
        final int val = (buffer[position + 0] & 0xFF) << 0 | (buffer[position + 1] & 0xFF) << 8;
        position += 2;
        return val;
    }

    int readExtendedLength() {
        final int val = readIntAt(position);
        position += 4;
        return val;
    }

    public String getAsciiPayload() {
        return toAsciiString(buffer, limit);
    }

    /**
     * Returns "" when the size is 0 or no bytes remain, and clamps the size to the bytes left.
     */
    public String readString() {
        int size = buffer[position++] & 0xFF;
        if (size == 253) {
            size = readInt();
        }
        String value;
        if (size <= 0 || position >= buffer.length) {
            value = "";
        } else {
            if (size > buffer.length - position) {
                size = buffer.length - position;
            }
            value = new String(buffer, position, size);
            position += size;
        }
        return value;
    }

    public int readInt() {
        final int value = readIntAt(position);
        position += 4;
        return value;
    }

    public int readByte() {
        return buffer[position++];
    }

}
