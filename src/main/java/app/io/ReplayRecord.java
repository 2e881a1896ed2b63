/*
 * Holds one match replay: a 16-byte header from writeHeader, then frame bytes appended through
 * writeVarInt, writeTwoBytes and writeBytes. writeTo deflates everything after the header and
 * writes metadata (date, names, scores, time, teams, payload length) into a packet buffer, with
 * the payload at offset 0x100. readFrom reads that layout back, and inflateFrom expands another
 * record's payload into this one. dataSize doubles as the mode: zero for a raw recording, positive
 * for a stored compressed payload.
 */
package app.io;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

import game.GameLoader;
import app.net.MultiplayerSession;
import app.net.ServerConfig;

public class ReplayRecord {
	/**
	 * The three-argument constructor shares the caller's array rather than copying it.
	 */
	private byte data[];
	public String mapName;
	public String dateStamp; /* date and time the replay was recorded */
	public String playerOne = "";
	public String playerTwo = "";
	/**
	 * Output limit for inflateFrom; a negative value from the one-argument constructor leaves data
	 * null until readFrom allocates it.
	 */
	private int capacity;
	public int redScore;
	public int blueScore;
	public int gameTime;
	public int team1;
	public int team2;
	public int dataSize;
	private int dataStart; /* offset of the record data inside data */
	public int sequence;
	/** The line shown in replay lists, and whether the player liked the match (1) or not (0). */
	public String label = "";
	public int liked;
	/** 4 when the match ended by a disconnect. */
	public int state;
	private int position; /* current read/write position */
	private int inflatedSize; /* length of the inflated data */

	public ReplayRecord() {
		data = new byte[0x40000];
		capacity = 0x40000;
	}

	public ReplayRecord(int cap) {
		if (cap >= 0) data = new byte[cap];
		capacity = cap;
	}

	public ReplayRecord(byte data[], int offset, int cap) {
		this.data = data;
		// Skipping 0x100 matches the metadata area writeTo puts before the payload, so shortAt and
		// byteAt land on the payload's header.
		dataStart = offset + 0x100;
		position = dataStart;
		capacity = cap;
	}

	/* the 16-byte header stays uncompressed, the rest is deflated */
	private byte[] compress() {
		Deflater def = new Deflater();
		def.setInput(data, 0x10, position - 0x10);
		def.finish();
		// Only bytes 0x10 up to position are deflated into a scratch array of 1.5 times position,
		// e.g. 6144 for position 0x1000.
		byte[] compData = new byte[position * 3 / 2];
		int len = def.deflate(compData, 0, compData.length);
		def.end();
		byte[] out = new byte[0x10 + len];
		System.arraycopy(compData, 0, out, 0x10, len);
		System.arraycopy(data, 0, out, 0, 0x10);
		return out;
	}

	public byte[] copyHeader() {
		// A record from the first two constructors has position 0 until writeHeader runs.
		if (position < 0x10) return null;
		byte[] head = new byte[0x10];
		System.arraycopy(data, 0, head, 0, 0x10);
		return head;
	}

	public void loadBytes(byte[] buffer, int bytes, boolean raw) {
		// raw skips the 0x100-byte metadata area, which bytes includes, so bytes - off payload
		// bytes are copied.
		int off = (raw) ? 0x100 : 0;
		System.arraycopy(buffer, off, data, 0, bytes - off);
	}

	private boolean compressed;

	public void markCompressed() {
		compressed = true;
	}

	/* a 0xff marker byte is followed by a two-byte big-endian value; 0xff itself is written so too */
	public int readVarInt() {
		// Until markCompressed runs, this returns 0 without consuming a byte.
		if (!compressed) return 0;
		byte b = data[position++];
		if (b == -1) {
			int v0 = data[position + 0] & 0xff;
			int v1 = data[position + 1] & 0xff;
			position += 2;
			return (v0 << 8) | v1;
		}
		return b & 0xff;
	}

	/**
	 * Example: 300 is written as FF 01 2C and read back as (1 << 8) | 0x2C. 255 also needs the
	 * escape, FF 00 FF, because a lone FF is the marker. Only the low 16 bits survive.
	 */
	public void writeVarInt(int v) {
		if (v >= 0xff) {
			data[position++] = (byte) 0xff;
			data[position++] = (byte) (v >> 8);
		}
		data[position++] = (byte) v;
	}

	public void writeHeader(int fighter1, int fighter2, int palette1, int palette2, int rounds, int color1, int color2, int stage, int flags, int frameDelay, int map) {
		// A record holding a compressed payload gets a fresh array and dataSize 0, so the next
		// writeTo compresses the new recording.
		if (this.dataSize > 0) {
			this.data = new byte[0x40000];
			this.dataSize = 0;
		}
		if (MultiplayerSession.versionNumber <= 0) MultiplayerSession.versionNumber = ServerConfig.parseDigits(MultiplayerSession.VERSION);
		this.data[0x0] = (byte) fighter1;
		this.data[0x1] = (byte) fighter2;
		this.data[0x2] = (byte) palette1;
		this.data[0x3] = (byte) palette2;
		this.data[0x4] = (byte) rounds;
		// The map id is stored low byte first in bytes 5 and 6, where getMapId reads it through
		// shortAt.
		this.data[0x5] = (byte) (map & 0xff);
		this.data[0x6] = (byte) (map >> 8 & 0xff);
		this.data[0x7] = (byte) color1;
		this.data[0x8] = (byte) color2;
		this.data[0x9] = (byte) stage;
		this.data[0xa] = (byte) flags;
		this.data[0xb] = (byte) frameDelay;
		this.data[0xc] = 0x0;
		this.data[0xd] = 0x0;
		this.data[0xe] = (byte) (MultiplayerSession.versionNumber & 0xff);
		this.data[0xf] = (byte) (MultiplayerSession.versionNumber >> 8 & 0xff);
		this.position = 0x10;
		// a new recording: its date is stamped when it is saved
		this.dateStamp = null;
	}

	public void readFrom(PacketBuffer buf) {
		int pos = buf.position;
		this.dateStamp = buf.readString();
		this.playerOne = buf.readString();
		this.playerTwo = buf.readString();
		this.redScore = buf.readInt();
		this.blueScore = buf.readInt();
		this.gameTime = buf.readInt();
		// Team bytes are read signed, so values above 127 become negative.
		this.team1 = buf.buffer[buf.position++];
		this.team2 = buf.buffer[buf.position++];
		this.dataSize = buf.readInt();
		// buildTitle needs a non-null date, so a null date string in the buffer throws here.
		buildTitle();
		inflatedSize = 0;
		if (dataStart == 0) {
			// The payload starts 0x100 bytes after the metadata. Example: a buffer of 0x1000 bytes
			// with pos 0 allows at most 0xF00 bytes.
			if (dataSize < 0 || dataSize > buf.buffer.length - (pos + 0x100)) throw new IllegalArgumentException("invalid replay data size: " + dataSize);
			// An existing array is reused, and if it is shorter than dataSize the copy throws.
			if (data == null) data = new byte[dataSize];
			System.arraycopy(buf.buffer, pos + 0x100, this.data, 0, dataSize);
			pos += 0x100;
			buf.position = pos + dataSize;
		}
	}

	public void copyFrom(ReplayRecord other) {
		this.dateStamp = other.dateStamp;
		this.playerOne = other.playerOne;
		this.playerTwo = other.playerTwo;
		this.redScore = other.redScore;
		this.blueScore = other.blueScore;
		this.gameTime = other.gameTime;
		this.team1 = other.team1;
		this.team2 = other.team2;
		this.dataSize = other.dataSize;
		buildTitle();
	}

	/**
	 * v holds a value low byte first and uses writeVarInt's encoding, so readVarInt returns (v[1]
	 * << 8) | v[0].
	 */
	public void writeTwoBytes(byte[] v) {
		if (v[1] != 0 || v[0] == -1) {
			data[position++] = (byte) 0xff;
			data[position++] = v[1];
		}
		data[position++] = v[0];
	}

	public void writeBytes(byte[] src, int off, int len) {
		System.arraycopy(src, off, data, position, len);
		position += len;
	}

	public int byteAt(int i) {
		return data[dataStart + i];
	}

	public void resetWritePosition() {
		position = 0x10;
	}

	public void writeTo(PacketBuffer buf) {
		byte[] bytes = data;
		int offset = dataStart;
		// A fresh recording is compressed on its first write, and dataSize becomes the compressed
		// length.
		if (dataSize == 0) {
			bytes = compress();
			offset = 0;
			dataSize = bytes.length;
		}
		if (dateStamp == null) dateStamp = GameLoader.formatDateWith(System.currentTimeMillis(), "yyyy_MM_dd_kk_mm_ss");
		buf.writeString(dateStamp);
		buf.writeString(playerOne);
		buf.writeString(playerTwo);
		buf.writeInt(redScore);
		buf.writeInt(blueScore);
		buf.writeInt(gameTime);
		buf.writeByte(team1);
		buf.writeByte(team2);
		buf.writeInt(dataSize);
		// This is an absolute offset, so the metadata must start at position 0 and fit in the
		// first 0x100 bytes, the gap readFrom skips.
		buf.position = 0x100;
		if (dataSize > 0) {
			System.arraycopy(bytes, offset, buf.buffer, 0x100, dataSize);
			buf.position += dataSize;
		}
	}

	public void inflateFrom(ReplayRecord other) {
		copyFrom(other);
		inflatedSize = 0;
		Inflater inf = new Inflater();
		inf.setInput(other.data, other.dataStart + 0x10, other.dataSize - 0x10);
		inf.finished();
		try {
			// Output goes after this record's header and is limited to capacity - 0x10 bytes.
			// inflatedSize is the byte count produced.
			inflatedSize = inf.inflate(data, 0x10, capacity - 0x10);
		} catch (Exception ex) {
			// On failure inflatedSize stays 0, the header is not copied and dataSize keeps the
			// source's value.
			ex.printStackTrace();
			return;
		} finally {
			inf.end();
		}
		System.arraycopy(other.data, other.dataStart, data, 0x0, 0x10);
		// dataSize 0 makes sameContent compare inflated bytes and makes a later writeTo
		// recompress.
		dataSize = 0;
	}

	public int getDuration() {
		// Example: position 0x10 + 1200 gives 1200 * 100 / 12 = 10000.
		return (position - 0x10) * 0x64 / 12;
	}

	public int getMapId() {
		return shortAt(0x5);
	}

	public int shortAt(int off) {
		return data[dataStart + off] & 0xff | (data[dataStart + off + 1] & 0xff) << 8;
	}

	public boolean sameContent(ReplayRecord other) {
		// Two stored payloads match only at equal length with identical bytes, header included.
		// Otherwise both sides need inflated data, and only frame bytes up to the shorter inflated
		// size are compared.
		if (dataSize > 0 && other.dataSize > 0) {
			if (dataSize != other.dataSize) return false;
		} else if (inflatedSize <= 0 || other.inflatedSize <= 0) {
			return false;
		}
		int start;
		int end;
		if (dataSize > 0 && other.dataSize > 0) {
			start = 0;
			end = dataSize;
		} else {
			start = 0x10;
			end = Math.min(inflatedSize, other.inflatedSize);
		}
		for (int i = start; i < end; i++) {
			if (other.data[other.dataStart + i] != this.data[dataStart + i]) return false;
		}
		return true;
	}

	public int getInflatedDuration() {
		return (inflatedSize - 0x10) * 0x64 / 12;
	}

	public boolean isSameVersion(int version) {
		// Integer division makes non-negative versions within the same block of MAX_PLAYERS
		// consecutive numbers compare equal.
		int a = getVersion() / MultiplayerSession.MAX_PLAYERS;
		int b = version / MultiplayerSession.MAX_PLAYERS;
		return a == b;
	}

	public int getVersion() {
		return shortAt(0xe);
	}

	public String title;

	public void buildTitle() {
		// Underscores are dropped from the date. team1 0 gives &1 to player one and &2 to player
		// two, team1 1 swaps them, and any other value gives &2 to both. Example: team1 0 with
		// names P and Q appends " &1P&4 vs  &2Q".
		this.title = this.dateStamp.replace("_", "") + (team1 == 0 ? " &1" : " &2") + playerOne + "&4 vs " + (team1 == 1 ? " &1" : " &2") + playerTwo;
	}
}
