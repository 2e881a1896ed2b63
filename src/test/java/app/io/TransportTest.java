/*
 * Sends two short packets over a loopback TCP connection, has the accepting socket echo the raw
 * bytes, and checks that Transport.receive yields each packet's text in order with the padding
 * dropped.
 */
package app.io;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TransportTest {
    /** Short packets sent over TCP, each in its padded 1024-byte frame, arrive one after another. */
    @Test
    public void shortTcpPacketsArriveOneAfterAnother() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            Transport link = new Transport(1);
            assertEquals(1, link.connect("localhost", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                for (String text : new String[] {"first", "second"}) {
                    byte[] packet = new byte[1024];
                    System.arraycopy(text.getBytes(), 0, packet, 0, text.length());
                    // Only the text's length is given; the rest of the 1024-byte array stays zero.
                    link.sendTo(null, packet, text.length());
                }
                // the peer sends the two frames back as they came
                InputStream in = peer.getInputStream();
                byte[] frames = new byte[2048];
                // read can return fewer bytes than asked, so it loops until both 1024-byte frames,
                // 2048 bytes, are in.
                for (int read = 0; read < frames.length; ) {
                    read += in.read(frames, read, frames.length - read);
                }
                peer.getOutputStream().write(frames);

                for (String text : new String[] {"first", "second"}) {
                    PacketBuffer received = new PacketBuffer();
                    // Polls up to 200 times, 10 ms apart (about 2 seconds), until a packet
                    // arrives.
                    for (int poll = 0; poll < 200 && !link.receive(received); poll++) {
                        Thread.sleep(10);
                    }
                    assertEquals(text, new String(received.buffer, 0, received.limit));
                }
            }
            link.close();
        }
    }
}
