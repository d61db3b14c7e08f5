// STAND-IN for PCAPdroid's UDP exporter, which can't run here. Sends a PCAP file to 127.0.0.1 the
// way the exporter does: the 24-byte global header as the first datagram, then one datagram per
// packet record (its 16-byte header and data).
// Run: java stubs/PcapUdpExporter.java FILE [PORT, default 5123]
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads a PCAP file, takes byte order from its magic number, then sends the 24-byte header and
 * each record as its own UDP datagram to the local host.
 */
public final class PcapUdpExporter {
    public static void send(Path file, int port) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        ByteBuffer pcap = ByteBuffer.wrap(bytes);
        int magic = pcap.getInt(0);
        // Microsecond or nanosecond magic, written in either byte order.
        if (magic == 0xd4c3b2a1 || magic == 0x4d3cb2a1) pcap.order(ByteOrder.LITTLE_ENDIAN);
        else if (magic != 0xa1b2c3d4 && magic != 0xa1b23c4d) throw new IOException("not a PCAP file: " + file);
        InetSocketAddress collector = new InetSocketAddress("127.0.0.1", port);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, 0, 24, collector));
            for (int offset = 24, length; offset + 16 <= bytes.length; offset += length) {
                length = 16 + pcap.getInt(offset + 8);
                socket.send(new DatagramPacket(bytes, offset, length, collector));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        send(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 5123);
    }
}
