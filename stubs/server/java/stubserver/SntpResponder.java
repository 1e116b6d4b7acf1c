/*
 * Stand-in for the NTP servers behind pool.ntp.org, which can't be had here: an SNTP (RFC 4330)
 * server on 127.0.0.1 that answers each client request with this machine's clock. The hosts file
 * beside this folder points pool.ntp.org at 127.0.0.1.
 */
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SntpResponder {
    /** Seconds from the NTP epoch (1900) to the Unix epoch (1970). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;
    private final int port;
    private DatagramSocket socket;

    public SntpResponder(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(System.getProperty("stubserver.address", "127.0.0.1"), port));
        Thread thread = new Thread(this::serve, "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] request = new byte[48];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(request, request.length);
            try {
                socket.receive(packet);
                if (packet.getLength() < 48) {
                    continue;
                }
                long received = System.currentTimeMillis();
                byte[] reply = new byte[48];
                // Leap indicator 0, the client's version, mode 4 (server); stratum 1, the client's
                // poll interval, precision about a microsecond; reference id "LOCL".
                reply[0] = (byte) ((request[0] & 0x38) | 4);
                reply[1] = 1;
                reply[2] = request[2];
                reply[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes("US-ASCII"), 0, reply, 12, 4);
                putTimestamp(reply, 16, received);
                // The originate timestamp is the client's transmit timestamp, as it sent it.
                System.arraycopy(request, 40, reply, 24, 8);
                putTimestamp(reply, 32, received);
                putTimestamp(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** NTP timestamp: 32 bits of seconds since 1900, then 32 bits of fraction, big-endian. */
    private static void putTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + 3 - i] = (byte) (seconds >> (8 * i));
            buffer[offset + 7 - i] = (byte) (fraction >> (8 * i));
        }
    }
}
