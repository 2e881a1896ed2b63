/*
 * Round-trips ReplayRecord: a header and inputs are written, the record with player names, scores
 * and teams goes through a PacketBuffer, and a third record built with inflateFrom reads the
 * header and the same inputs back in order.
 */
package app.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReplayRecordTest {
    /** A match recorded frame by frame, sent as a packet and read back plays the same inputs. */
    @Test
    public void aRecordedMatchSentAndReadBackReplaysTheSameInputs() {
        ReplayRecord recorded = new ReplayRecord();
        recorded.writeHeader(3, 5, 1, 2, 2, 0, 1, 2, 0, 3, 17);
        for (int frame = 0; frame < 600; frame++) {
            // Every 50th frame writes 0x1234, the rest frame / 20 masked to 0..63, so large and
            // small values are mixed.
            recorded.writeVarInt(frame % 50 == 0 ? 0x1234 : frame / 20 & 0x3f);
        }
        recorded.playerOne = "KAZ";
        recorded.playerTwo = "CPU";
        recorded.redScore = 2;
        recorded.blueScore = 1;
        recorded.team1 = 4;
        recorded.team2 = 7;
        // 0x40000 bytes of room for the whole record.
        PacketBuffer packet = new PacketBuffer(0x40000);
        recorded.writeTo(packet);

        // Rewound so readFrom starts at the first byte writeTo put.
        packet.position = 0;
        ReplayRecord received = new ReplayRecord();
        received.readFrom(packet);
        assertEquals("KAZ", received.playerOne);
        assertEquals("CPU", received.playerTwo);
        assertEquals(2, received.redScore);
        assertEquals(4, received.team1);
        assertEquals(7, received.team2);

        ReplayRecord played = new ReplayRecord();
        played.inflateFrom(received);
        // The test resets the write position and calls markCompressed before any read; the
        // header's first argument (3) and last (17) are then checked.
        played.resetWritePosition();
        played.markCompressed();
        assertEquals(3, played.byteAt(0));
        assertEquals(17, played.getMapId());
        for (int frame = 0; frame < 600; frame++) {
            assertEquals(frame % 50 == 0 ? 0x1234 : frame / 20 & 0x3f, played.readVarInt());
        }
    }

    /** A replay of a few frames, whose deflated form is longer than itself, reads back, an input of 0xff among them. */
    @Test
    public void aShortReplayReadsBackEveryInput() {
        int[] inputs = {0xff, 7, 0x1234};
        ReplayRecord recorded = new ReplayRecord();
        // The same header as above, followed by only three inputs.
        recorded.writeHeader(3, 5, 1, 2, 2, 0, 1, 2, 0, 3, 17);
        for (int input : inputs) {
            recorded.writeVarInt(input);
        }
        PacketBuffer packet = new PacketBuffer(0x40000);
        recorded.writeTo(packet);
        packet.position = 0;
        ReplayRecord received = new ReplayRecord();
        received.readFrom(packet);

        ReplayRecord played = new ReplayRecord();
        played.inflateFrom(received);
        played.resetWritePosition();
        played.markCompressed();
        // Each input comes back in the order it was written.
        for (int input : inputs) {
            assertEquals(input, played.readVarInt());
        }
    }
}
