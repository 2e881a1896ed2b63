/*
 * Sends and receives packets over NIO channels, using TCP in mode 1 and UDP in mode 0, and stages
 * bytes in one 16 KB direct buffer. Callers bind with bindPort, set the peer with connect, send
 * with sendTo or send, and poll receive. Over TCP each packet is a frame of two marker bytes, a
 * two-byte little-endian length and 1020 bytes copied from the caller. receive puts frames back
 * together in a stream buffer. The static connected flag switches UDP to channel reads and writes.
 * The server channel is static, so every instance shares it.
 */
package app.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Transport
{
	/**
	 * Payload length of the frame being assembled, or -1 while its header has not yet been read.
	 */
	private int pendingLength = -1;
	private int mode          = 0;
 
	private PacketBuffer streamBuffer;
	private DatagramChannel udpChannel;
	private static ServerSocketChannel serverChannel;
	private SocketChannel tcpChannel;
	private ByteBuffer buffer;
	
	public  InetSocketAddress remoteAddress;
	public static boolean connected = false;
	public static boolean logTraffic = false;
	/** Set on old platforms, where online play is turned off. */
	public static boolean legacyMode = false;
	
	// ----------------------------------------------------------
	
	public boolean send(byte[] buff, int len)
	{
		return sendTo(remoteAddress, buff, len);
	}
	
	// ----------------------------------------------------------
	
	public boolean isTcpDisconnected()
	{
		// True only in TCP mode with no open channel. That is before connect succeeds, or after a
		// read hits an error or end of stream, or after a write throws an IOException.
		return (tcpChannel == null) && (mode == 1);
	}
	
	// ----------------------------------------------------------
	
	public Transport(int mode)
	{
		streamBuffer = (mode == 1) ? (new PacketBuffer(16384)) : null;
		this.mode = mode;
		
		if (buffer == null)
		{
			buffer = ByteBuffer.allocateDirect(16384);	
		}
	}
	
	// ----------------------------------------------------------
	
	public final int bindPort(int port, int maxPort, int timeout)
	{
		// Tries each port from port up to maxPort and moves on after a SocketException, such as a
		// port already in use. Returns the bound port, -1 on any other error, or maxPort + 1 when
		// every port failed.
		int res = port;
		
		while (res <= maxPort)
		{
			try
			{
				if (mode == 1)
				{
					// TCP server socket
					
					serverChannel = ServerSocketChannel.open();
					serverChannel.socket().bind(new InetSocketAddress(res));
		
					// A positive timeout keeps the socket blocking with that SO_TIMEOUT in
					// milliseconds; otherwise the channel is made non-blocking.
					if (timeout > 0)
					{
						serverChannel.socket().setSoTimeout(timeout);
					}
					else
					{
						serverChannel.configureBlocking(false);
					}
				}
				else
				{
					// UDP Datagram channel
					
					udpChannel = DatagramChannel.open();
					udpChannel.socket().bind(new InetSocketAddress(res));
				
					if (timeout > 0)
					{
						udpChannel.socket().setSoTimeout(timeout);
					}
					else
					{
						udpChannel.configureBlocking(false);
					}
				}
				
				break;	
			}
			catch (SocketException se)
			{
				close();
				res++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				res = -1;
				close();
				break;
			}
		}
		
		return res;
	}
	
	// ----------------------------------------------------------
	
	public final int connect(String host, int port)
	{
		remoteAddress = new InetSocketAddress(host, port);
		
		if (mode != 0)
		{
			if (tcpChannel != null)
			{
				try
				{
					tcpChannel.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		
			tcpChannel = null;
			
			// The connect is polled 30 times, 100 ms apart, so it gives up after about 3 seconds
			// and returns -1. A return of 1 means connected.
			int timeout = 30;
			SocketChannel tempChannel = null;
			
			try
			{
				tempChannel = SocketChannel.open();
				tempChannel.configureBlocking(false);
				
				tempChannel.socket().setTcpNoDelay(true);
				tempChannel.socket().setSendBufferSize(1024);
				tempChannel.socket().setReceiveBufferSize(1024);
				tempChannel.connect(remoteAddress);
			}
			catch (Exception e)
			{
				try
				{
					tempChannel.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				return -1;
			}
			
			try
			{
				do
				{
					if (tempChannel.finishConnect())
					{
						tcpChannel = tempChannel;
						return 1;
					}
					
					Thread.sleep(100L);
				}
				while (--timeout != 0);
				
				tempChannel.close();
				
				return -1;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				tempChannel.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return -1;
		}
		else
		// UDP connection is not verified
		{
			// UDP has no handshake, so this returns 0 at once. The channel is reconnected to the
			// new peer only when connected is set, and -1 comes back only if that reconnect fails.
			if (connected)
			{
				try
				{	
					udpChannel.disconnect();
					udpChannel.connect(remoteAddress);
					
					return 0;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return -1;
				}
			}
			else
			{
				return 0;
			}
		}
	}
	
	// ----------------------------------------------------------
	
	
	public final boolean receive(PacketBuffer pb)
	{
		((Buffer) buffer).clear();
			
		if (tcpChannel == null)
		{
			if (udpChannel == null)
			{
				return false;
			}
			
			((Buffer) buffer).limit(Math.min(buffer.capacity(), pb.buffer.length));
			
			try
			{
				// The limit set above keeps the copy into pb.buffer in bounds. Unconnected
				// receives report each sender. Connected reads credit the packet to remoteAddress.
				if (!connected)
				{
					SocketAddress addr = udpChannel.receive(buffer);
					
					if (addr == null)
					{
						return false;
					}
					
					pb.remoteAddress = (InetSocketAddress) addr;
					pb.limit = buffer.position();
				}
				else
				{
					int recv = udpChannel.read(buffer);
					
					if (recv <= 0)
					{
						return false;
					}
					
					pb.limit = recv;
					pb.remoteAddress = remoteAddress;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			
			((Buffer) buffer).rewind();
			buffer.get(pb.buffer, 0, pb.limit);
		}
		else
		{
			int recv = -1;
			// Reads no more than the free space left in the stream buffer. When that space is 0,
			// the read gets nothing and parsing goes on with the bytes already stored.
			int space = streamBuffer.buffer.length - streamBuffer.position;
			
			((Buffer) buffer).limit(Math.min(buffer.capacity(), space));
			
			try
			{
				recv = tcpChannel.read(buffer);	
			}
			catch (IOException e)
			{
				// treated as a closed connection
			}
			catch (Exception e)
			{
				e.printStackTrace();
				recv = -1;
			}
			
			// A read of 0 with room left means nothing new arrived. A negative count drops the
			// channel.
			if (recv == 0 && space > 0)
			{
				return false;
			}
			else if (recv < 0)
			{
				tcpChannel = null;
				return false;
			}
			
			((Buffer) buffer).rewind();
			buffer.get(streamBuffer.buffer, streamBuffer.position, recv);
			streamBuffer.position += recv;
			
			if (pendingLength < 0)
			{
				if (streamBuffer.position < 4 )
				{
					return false;
				}
							
				// The length is little-endian, so bytes 44 and 1 give 44 | 1 << 8 = 300. A bad
				// marker or a length that won't fit throws away everything stored.
				pendingLength = streamBuffer.buffer[2] &0xff | (streamBuffer.buffer[3] &0xff) << 8;
				
				// ensure correct packet id
				
				if (streamBuffer.buffer[0] != 84 || streamBuffer.buffer[1] != 80
						|| pendingLength > pb.buffer.length
						|| pendingLength + 4 > streamBuffer.buffer.length)
				{
					streamBuffer.position = 0;
					pendingLength = -1;
					return false;
				}
			}
			
			// A frame is at least 1024 bytes. A 300-byte payload waits until 1024 bytes are
			// stored, and a 2000-byte payload needs 2004.
			if (pendingLength < 0 || streamBuffer.position < Math.max(1024, pendingLength + 4))
			{
				return false;
			}
			
			System.arraycopy(streamBuffer.buffer, 4, pb.buffer, 0, pendingLength);
			// The frame's padding goes with it; the remaining bytes shift to the front so the next
			// frame starts at index 0.
			int frame = Math.max(1024, pendingLength + 4);
			System.arraycopy(streamBuffer.buffer, frame, streamBuffer.buffer, 0, streamBuffer.position - frame);
			
			streamBuffer.position -= frame;
			
			pb.remoteAddress = remoteAddress;
			pb.limit = pendingLength;
			pb.position = 0;
			
			// Only one packet comes back per call; another complete frame waits in the stream
			// buffer for the next call.
			pendingLength = -1;
		}
			
		// Logging reads pb.buffer[5] and skips packets whose sixth byte is '.' or 'p'.
		if (logTraffic && (".p".indexOf(pb.buffer[5]) < 0))
		{
			System.out.println((mode == 1 ? "[TCP]" : "[UDP]") + remoteAddress + " << " + PacketBuffer.toAsciiString(pb.buffer, pb.limit));
		}
		
		return true;
	}
	
	// ----------------------------------------------------------
	
	public final boolean sendTo(InetSocketAddress target, byte[] buff, int len)
	{
		((Buffer) buffer).clear();
		
		// The TCP frame always carries 1020 bytes of buff, whatever len is, so buff must hold at
		// least 1020 bytes. Only the low 16 bits of len fit in the header.
		if (mode != 0)
		{
			buffer.put((byte)'T');
			buffer.put((byte)'P');
			buffer.put((byte)len);
			buffer.put((byte)(len >> 8));
			buffer.put(buff, 0, 1020);
		}
		else
		{
			buffer.put(buff, 0, len);
		}
		
		((Buffer) buffer).flip();

		try
		{
			if (mode != 0)
			{
				if (tcpChannel == null)
				{
					return false;
				}
				
				while (buffer.hasRemaining())
				{
					tcpChannel.write(buffer);
				}
			}
			else
			{
				if (target == null)
				{
					return false;
				}
				
				// When connected is set, write goes to the channel's connected peer, and target is
				// only checked for null.
				if (connected)
				{
					udpChannel.write(buffer);
				}
				else
				{
					udpChannel.send(buffer, target);
				}
			}
		}
		catch (IOException e)
		{
			// Any IOException, in UDP mode as well, drops the TCP channel.
			tcpChannel = null;
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		if (logTraffic && (".p".indexOf(buff[5]) < 0))
		{
			System.out.println((mode == 1 ? "[TCP]" : "[UDP]") + target + " >> " + PacketBuffer.toAsciiString(buff, len) + ":" + len);
		}
		
		return true;
	}
	
	// ----------------------------------------------------------
	
	public void close()
	{
		try
		{
			if (tcpChannel != null)
			{
				tcpChannel.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		tcpChannel = null;
		
		// Mode 1 closes the static server channel shared by all instances, while mode 0 closes
		// only this instance's UDP channel.
		if (mode == 1 && serverChannel != null)
		{
			try
			{
				serverChannel.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			serverChannel = null;
		}
		else if (mode == 0 && udpChannel != null)
		{
			try
			{
				udpChannel.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			udpChannel = null;
		}
	}

	// ----------------------------------------------------------
	
	public int getMode()
	{
		return this.mode;
	}
	
	// ----------------------------------------------------------
}
