/*
 * Stand-in for the game's server, which can't be had: a small UDP server on this machine that
 * lets the online code run. Each client that sends is kept in order of arrival, and clients 0 and
 * 1, 2 and 3, ... are paired. A named request gets a named reply of the same hidden type: a request
 * naming a player (NAME) is refused (ERR 1) when that name was first used from another device
 * (UUID), else it gets no error, its session hash, its side in the pair and whether it hosts; a
 * match frame (type 36) goes on to the paired client; a replay chunk (type 35) is acknowledged with
 * its offset and kept: a match's ('R') under its match id, an upload ('U', match id -1) once whole
 * under its date and both players' names; a replay request (type 35, 'D' or 'd', naming a match id,
 * a date or a name) is answered with the kept bytes from the asked offset on.
 *
 * Start: java -cp target/classes server.GameServer [port]   (port 27888 by default)
 */
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.io.PacketBuffer;
import app.io.ReplayRecord;

public class GameServer implements Runnable {
    private final DatagramSocket socket;
    private final List<SocketAddress> clients = new ArrayList<>();
    private final Map<String, byte[]> replays = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<SocketAddress, byte[]> uploads = new HashMap<>();

    public GameServer(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 27888).run();
    }

    public void run() {
        byte[] data = new byte[16384];
        while (!socket.isClosed()) {
            DatagramPacket received = new DatagramPacket(data, data.length);
            try {
                socket.receive(received);
                answer(received.getSocketAddress(), Arrays.copyOf(data, received.getLength()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(SocketAddress from, byte[] data) throws IOException {
        int index = clients.indexOf(from);
        if (index < 0) {
            clients.add(from);
            index = clients.size() - 1;
        }
        int peer = index ^ 1;
        if (data.length > 5 && data[4] == 36) {
            if (peer < clients.size()) {
                send(clients.get(peer), data, data.length);
            }
            return;
        }
        if (data.length > 5 && data[4] == 35) {
            PacketBuffer request = new PacketBuffer(data);
            request.limit = data.length;
            transfer(from, request, data[5]);
            return;
        }
        PacketBuffer request = new PacketBuffer(data);
        request.limit = data.length;
        String name = request.getStringOrDefault("NAME", null);
        String device = request.getStringOrDefault("UUID", "");
        boolean refused = name != null && !device.equals(accounts.getOrDefault(name, device));
        PacketBuffer reply = reply();
        reply.writeNamedInt("ERR", refused ? 1 : 0);
        if (refused) {
            send(from, reply, 0);
            return;
        }
        if (name != null) {
            accounts.put(name, device);
        }
        reply.writeNamedInt("HASH", index + 1);
        reply.writeNamedInt("PLID", index & 1);
        reply.writeNamedInt("HOSTED", peer < clients.size() && (index & 1) == 0 ? 1 : 0);
        send(from, reply, index + 1);
    }

    /** A replay chunk to keep, or a request for the kept bytes of a match. */
    private void transfer(SocketAddress from, PacketBuffer request, byte step) throws IOException {
        request.position = 6;
        int match = request.readInt();
        int count = request.readInt();
        int offset = request.readInt();
        int size = request.readInt();
        if (step == 'R' || step == 'U') {
            byte[] replay = step == 'R' ? replays.computeIfAbsent(String.valueOf(match), key -> new byte[size])
                    : uploads.computeIfAbsent(from, key -> new byte[size]);
            System.arraycopy(request.buffer, request.position, replay, offset, Math.min(count, replay.length - offset));
            if (step == 'U' && offset + count >= replay.length) {
                // a whole upload: found again by its date or either player's name
                ReplayRecord record = new ReplayRecord();
                record.readFrom(new PacketBuffer(uploads.remove(from)));
                replays.put(record.dateStamp, replay);
                replays.put(record.playerOne, replay);
                replays.put(record.playerTwo, replay);
            }
            PacketBuffer ack = reply();
            ack.writeNamedInt("APTR", offset);
            send(from, ack, 0);
            return;
        }
        byte[] replay = replays.get(request.readString());
        int length = replay == null ? 0 : Math.max(0, Math.min(1000, replay.length - offset));
        PacketBuffer chunk = new PacketBuffer();
        chunk.writeInt(0);
        chunk.writeByte(35);
        chunk.writeByte(step);
        chunk.writeInt(match);
        chunk.writeInt(length);
        chunk.writeInt(offset);
        chunk.writeInt(replay == null ? 0 : replay.length);
        if (length > 0) {
            System.arraycopy(replay, offset, chunk.buffer, chunk.position, length);
        }
        send(from, chunk.buffer, chunk.position + length);
    }

    /** A reply of the client's hidden packet type; its values start at offset 6, where the client looks. */
    private static PacketBuffer reply() {
        PacketBuffer reply = new PacketBuffer("");
        reply.writeByte(0);
        return reply;
    }

    private void send(SocketAddress to, PacketBuffer packet, int hash) throws IOException {
        packet.writeIntAt(0, hash);
        packet.beginPacket();
        send(to, packet.buffer, packet.limit);
    }

    private void send(SocketAddress to, byte[] data, int length) throws IOException {
        socket.send(new DatagramPacket(data, length, to));
    }
}
