/*
 * Reads and writes little-endian values in a fixed 0x8000-byte buffer through one cursor,
 * position, which reads and writes both advance and reset rewinds. Strings carry a signed two-byte
 * length, -1 for null, then one byte per char. Array methods write a 32-bit presence mask, then
 * only the elements that differ from a skip value. No method checks bounds, so running past the
 * buffer throws ArrayIndexOutOfBoundsException.
 */
package app.io;

import java.util.zip.Inflater;

public class ByteStream {
	public byte[] buffer;
	public int position;

	public ByteStream() {
		this.buffer = new byte[0x8000];
	}

	public ByteStream(byte[] data, int offset, int length) {
		this.buffer = new byte[0x8000];
		// A zero length copies all of data from index 0 and ignores offset; data longer than
		// 0x8000 bytes throws.
		if (length == 0) {
			System.arraycopy(data, 0, this.buffer, 0, data.length);
		} else {
			Inflater inflater = new Inflater();
			inflater.setInput(data, offset, length);
			inflater.finished();
			try {
				// At most 0x8000 inflated bytes are kept, and any failure is swallowed, leaving
				// the buffer zero-filled or partly filled.
				inflater.inflate(this.buffer);
			} catch (Exception e) {}
			inflater.end();
		}
	}

	public void reset() {
		this.position = 0;
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public void writeFloat(float value) {
		writeInt(Float.floatToIntBits(value));
	}

	public void writeByte(int value) {
		this.buffer[this.position++] = (byte) value;
	}

	public void writeString(String s) {
		if (null == s) {
			writeShort(-1);
			return;
		}
		int length = s.length();
		writeShort(length);
		for (int i = 0; i < length; i++) {
			int ch = s.charAt(i);
			// Only the low 8 bits of each char are kept, so chars above 0xFF do not round-trip.
			this.buffer[this.position++] = (byte) ch;
		}
	}

	public void writeBool(boolean b) {
		this.buffer[this.position++] = (byte) (b ? -1 : 0);
	}

	/**
	 * Bit i of the mask marks element i as written, so count must not exceed 32 because Java
	 * shifts an int by i mod 32. Example: a = {0, 5, 0}, skip 0, count 3 writes mask 2 followed by
	 * the single int 5.
	 */
	public void writeFloatArray(float a[], float skip, int count) {
		int mask = 0;
		for (int i = 0; i < count; i++) {
			if (a[i] != skip) mask |= 1 << i;
		}
		writeInt(mask);
		for (int i = 0; i < count; i++) {
			if (a[i] != skip) writeInt(Float.floatToIntBits(a[i]));
		}
	}

	public void writeIntArray(int a[], int skip, int count) {
		int mask = 0;
		for (int i = 0; i < count; i++) {
			if (a[i] != skip) mask |= 1 << i;
		}
		writeInt(mask);
		for (int i = 0; i < count; i++) {
			if (a[i] != skip) writeInt(a[i]);
		}
	}

	public void writeBoolArray(boolean a[], int count) {
		int mask = 0;
		for (int i = 0; i < count; i++) {
			if (a[i]) mask |= 1 << i;
		}
		writeInt(mask);
	}

	/**
	 * Example: 0x11223344 is written as 44 33 22 11.
	 */
	public void writeInt(int value) {
		this.buffer[this.position++] = (byte) (value >> 0);
		this.buffer[this.position++] = (byte) (value >> 8);
		this.buffer[this.position++] = (byte) (value >> 16);
		this.buffer[this.position++] = (byte) (value >> 24);
	}

	/**
	 * An element whose bit is clear gets skip and consumes no bytes.
	 */
	public void readFloatArray(float a[], float skip, int count) {
		int mask = readInt();
		for (int i = 0; i < count; i++) {
			a[i] = ((1 << i) & mask) != 0 ? readFloat() : skip;
		}
	}

	public void readIntArray(int a[], int skip, int count) {
		int mask = readInt();
		for (int i = 0; i < count; i++) {
			a[i] = ((1 << i) & mask) != 0 ? readInt() : skip;
		}
	}

	public void readBoolArray(boolean a[], int count) {
		int mask = readInt();
		for (int i = 0; i < count; i++) {
			a[i] = ((1 << i) & mask) != 0;
		}
	}

	public boolean readBool() {
		return this.buffer[this.position++] != 0;
	}

	public int readUnsignedByte() {
		return this.buffer[this.position++] & 0xff;
	}

	public void writeShort(int value) {
		this.buffer[this.position++] = (byte) (value >> 0);
		this.buffer[this.position++] = (byte) (value >> 8);
	}

	public int readInt() {
		int v0 = (this.buffer[this.position + 0] & 0xff) << 0;
		int v1 = (this.buffer[this.position + 1] & 0xff) << 8;
		int v2 = (this.buffer[this.position + 2] & 0xff) << 16;
		int v3 = (this.buffer[this.position + 3] & 0xff) << 24;
		this.position += 4;
		return v0 | v1 | v2 | v3;
	}

	public int readShort() {
		int v0 = (this.buffer[this.position + 0] & 0xff) << 0;
		int v1 = (this.buffer[this.position + 1] & 0xff) << 8;
		this.position += 2;
		// The short cast sign-extends, so FF FF reads as -1, which readString takes as null.
		return (short) (v0 | v1);
	}

	public String readString() {
		int length = readShort();
		if (length < 0) return null; // a negative length marks a null string
		// The cursor moves past the bytes first, then the String is built from that range with the
		// platform default charset.
		this.position += length;
		return length == 0 ? "" : new String(this.buffer, this.position - length, length);
	}
}
