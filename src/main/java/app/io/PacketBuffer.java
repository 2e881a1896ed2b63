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

    public PacketBuffer(final int limit) {
        buffer = new byte[limit];
    }

    public PacketBuffer(final String packet) {
        buffer = new byte[4096];
        position = 4;
        writeString(packet);
    }

    public PacketBuffer(final byte[] buffer) {
        this.buffer = buffer;
    }

    public static int writeUtf8(final String arg, final byte[] buffer, final int offset) {
        final int len = arg.length();

        int ap;
        int i;
        for (i = 0, ap = offset + 1; i < len; ++i) {
            int data = arg.charAt(i);
            if (data < 128) {
                buffer[ap++] = (byte) data;
            } else if (data <= 2047) {
                buffer[ap++] = (byte) (192 | data >> 6);
                buffer[ap++] = (byte) (128 | data & 63);
            } else if (data <= '\uffff') {
                buffer[ap++] = (byte) (224 | data >> 12);
                buffer[ap++] = (byte) (128 | data >> 6 & 63);
                buffer[ap++] = (byte) (128 | data & 63);
            } else if (data <= 1114111) {
                buffer[ap++] = (byte) (240 | data >> 18);
                buffer[ap++] = (byte) (128 | data >> 12 & 63);
                buffer[ap++] = (byte) (128 | data >> 6 & 63);
                buffer[ap++] = (byte) (128 | data & 63);
            } else {
                buffer[ap++] = (byte) data;
            }
        }
        // Length prefix byte, capped at 255: the string is cut before the character that would pass it
        int size = ap - 1 - offset;
        if (size > 255) {
            size = 255;
            while ((buffer[offset + 1 + size] & 0xC0) == 128) size--;
        }

        buffer[offset] = (byte) size;
        return size;
    }

    public static String toAsciiString(final byte[] array, final int held) {
        final StringBuffer s = new StringBuffer();
        for (int j = 4; j < held - 4; j++) {
            int k = array[j] & 0xFF;
            if (k < 32 || k > 126)
                k = ' ';
            s.append((char) k);
        }

        return s.toString();
    }

    public static String decodeUtf8(final byte[] array, int offset, final int heat) {
        final int max = offset + heat;
        sharedBuilder.setLength(0);
        while (offset < max) {
            int character = array[offset++] & 0xFF;
            if (character < 128)
                sharedBuilder.append((char) character);
            else if (character < 194)
                sharedBuilder.append('?');
            else if (character < 224) {
                final int data = array[offset++] & 0xFF;
                if ((data & 0xC0) == 128)
                    sharedBuilder.append((char) (((character & 0x1F) << 6) + (data & 0x3F)));
            } else if (character < 240) {
                int data = array[offset++] & 0xFF;
                if ((data & 0xC0) == 128 && (character != 224 || data >= 160)) {
                    final int holder = array[offset++] & 0xFF;
                    if ((holder & 0xC0) == 128) {
                        final int actual = ((character & 0xF) << 12) + ((data & 0x3F) << 6) + (holder & 0x3F);
                        sharedBuilder.append((char) actual);
                    }
                }
            } else if (character < 245) {
                int data = array[offset++] & 0xFF;
                if ((data & 0xC0) == 128 && (character != 240 || data >= 144) && (character != 244 || data < 144)) {
                    final int holder = array[offset++] & 0xFF;
                    if ((holder & 0xC0) == 128) {
                        final int last = array[offset++] & 0xFF;
                        if ((last & 0xC0) == 128) {
                            final int actual = ((character & 0x7) << 18) + ((data & 0x3F) << 12) + ((holder & 0x3F) << 6) + (last & 0x3F);
                            sharedBuilder.appendCodePoint(actual);
                        }
                    }
                }
            } else {
                sharedBuilder.append('?');
            }
        }

        return sharedBuilder.toString();
    }

    public int readIntAt(final int location) {
        return (buffer[location] & 0xFF) << 0 |
                (buffer[location + 1] & 0xFF) << 8 |
                (buffer[location + 2] & 0xFF) << 16 |
                (buffer[location + 3] & 0xFF) << 24;
    }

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

    public String getStringOrDefault(final String key, final String fail) {
        final int location = findKey(key, 6);
        if (location < 0)
            return fail;
        return new String(buffer, location, lastValueSize);
    }

    public void writeIntAt(final int loc, final int value) {
        buffer[loc + 0] = (byte) (value >> 0);
        buffer[loc + 1] = (byte) (value >> 8);
        buffer[loc + 2] = (byte) (value >> 16);
        buffer[loc + 3] = (byte) (value >> 24);
    }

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

    public boolean matchesType(final String value) {
        return buffer[5] == value.charAt(0);
    }

    public int readShort() {
        final int val = (short) ((buffer[position + 0] & 0xFF) << 0) | (buffer[position + 1] & 0xFF) << 8;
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
        final int location = readIntAt(position);
        position += 4;
        return location;
    }

    public int readByte() {
        return buffer[position++];
    }

}
