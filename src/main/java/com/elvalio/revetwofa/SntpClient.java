/*
 * One requestTime call sends a 48-byte client packet stamped with the wall clock and reads the
 * reply into the same buffer. It rejects a reply with the wrong mode, a reply that is too short,
 * or a reply that does not echo the sent timestamp. It then computes the clock offset and stores
 * the network time together with the elapsedRealtime at the moment of the reply. The getters are
 * meaningful only after a call returns true; a false return leaves the previous values as they
 * were. A caller gets the current time as getNtpTime() plus elapsedRealtime() minus
 * getNtpTimeReference().
 */
package com.elvalio.revetwofa;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP (RFC 4330) client: asks a time server over UDP port 123 for the current time. After a
 * successful requestTime, getNtpTime() was the network time at elapsedRealtime
 * getNtpTimeReference().
 */

public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    /**
     * Byte offsets in the 48-byte header of the three 64-bit timestamps used here.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    /** Seconds from the NTP epoch (1900) to the Unix epoch (1970). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * Both stay 0 until the first successful request.
     */
    private long mNtpTime;
    private long mNtpTimeReference;

    /**
     * Returns true when the server answered within timeout (milliseconds).
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // The first byte holds leap indicator 0, version 3 in bits 3 to 5 and mode 3 in bits 0
            // to 2: 3 | 24 = 27.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
            long requestTime = System.currentTimeMillis();
            // The round trip is timed with the monotonic elapsedRealtime, so a wall-clock change
            // during the wait cannot skew it.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            // The server echoes these 8 bytes in its originate field; the loop below compares them
            // to reject replies to any other request.
            byte[] sent = new byte[8];
            System.arraycopy(buffer, TRANSMIT_TIME_OFFSET, sent, 0, 8);
            socket.send(request);

            // The reply overwrites the request bytes in the shared buffer, which is why the sent
            // stamp was copied first.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // The client's receive time is the send time plus the monotonic elapsed time, not a
            // second wall-clock read.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // The low three bits must hold mode 4 (server), and a reply shorter than 48 bytes
            // would leave old request bytes in the buffer.
            if ((buffer[0] & 0x7) != NTP_MODE_SERVER || response.getLength() < NTP_PACKET_SIZE) {
                return false;
            }
            for (int i = 0; i < 8; i++) {
                if (buffer[ORIGINATE_TIME_OFFSET + i] != sent[i]) {
                    return false;
                }
            }
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // offset = ((server receive - client send) + (server send - client receive)) / 2
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

            // Example: sent at 1000 and received at 1100, with the server receiving at 1550 and
            // sending at 1560, gives an offset of (550 + 460) / 2 = 505 and a network time of 1605
            // at the reply.
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
        } catch (Exception e) {
            // Any failure returns false without touching the stored values: an unknown host, a
            // timeout once timeout ms pass with no reply, or an I/O error.
            return false;
        } finally {
            // Runs on every path, including the early false returns inside the try.
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }

    public long getNtpTime() {
        return mNtpTime;
    }

    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    /** NTP timestamp: 32 bits of seconds since 1900, then 32 bits of fraction, big-endian. */
    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            // Java bytes are signed, so & 0xff stops a byte such as 0x80 from sign-extending into
            // the upper bits.
            seconds = (seconds << 8) | (buffer[offset + i] & 0xff);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xff);
        }
        // The fraction counts 1/2^32 seconds and is truncated to milliseconds: 0x80000000 gives
        // 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L;
    }

    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        // The leftover milliseconds scale to a 32-bit fraction: 250 ms gives 0x40000000.
        long fraction = (time % 1000) * 0x100000000L / 1000;
        // The lowest byte goes to the highest index, making each 4-byte field big-endian; the
        // (byte) cast keeps only the low 8 bits.
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
