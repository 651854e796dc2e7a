/*
 * Stand-in directory agent, for trying DA discovery on this machine: no directory agent can be
 * installed here. It is not part of the SLP stack and keeps no registrations.
 *
 *   java stubs/DirectoryAgent.java ADDRESS [ATTRIBUTES]
 *
 * It listens for UDP on ADDRESS:427 and answers each service request for service:directory-agent
 * with a DAAdvert (RFC 2608, 8.5) built from the request: its XID and language tag, error 0, the
 * time it started as timestamp, URL service:directory-agent://ADDRESS, scope DEFAULT, ATTRIBUTES
 * as attribute list (e.g. "(vendor=test),(version=2)"), an empty SPI and no auth blocks. Like a
 * DA it keeps quiet when ADDRESS is in the request's previous-responder list, and it ignores every
 * other message.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DirectoryAgent {

    public static void main(String[] pArgs) throws IOException {
        String address = pArgs[0];
        String attributes = pArgs.length > 1 ? pArgs[1] : "";
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true); // beside an SA's wildcard socket on port 427
        socket.bind(new InetSocketAddress(address, 427));
        System.out.println("stand-in directory agent on " + address + ":427");
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[1400], 1400);
            socket.receive(packet);
            try {
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                int version = in.readUnsignedByte();
                int function = in.readUnsignedByte();
                in.skipBytes(8); // length, flags, reserved, extension offset
                int xid = in.readUnsignedShort();
                String language = readString(in);
                if (version != 2 || function != 1) {
                    continue;
                }
                boolean responded = Arrays.asList(readString(in).split(",")).contains(address);
                if (responded || !readString(in).equalsIgnoreCase("service:directory-agent")) {
                    continue;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(body);
                out.writeShort(0); // error code
                out.writeInt(timestamp);
                writeString(out, "service:directory-agent://" + address);
                writeString(out, "DEFAULT");
                writeString(out, attributes);
                writeString(out, ""); // SPI list
                out.writeByte(0); // auth blocks
                byte[] tag = language.getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream advert = new ByteArrayOutputStream();
                DataOutputStream header = new DataOutputStream(advert);
                int length = 14 + tag.length + body.size();
                header.writeByte(2);
                header.writeByte(8); // DAAdvert
                header.writeByte(length >> 16);
                header.writeShort(length & 0xFFFF);
                header.writeShort(0); // flags, reserved
                header.writeByte(0);
                header.writeShort(0); // extension offset
                header.writeShort(xid);
                header.writeShort(tag.length);
                header.write(tag);
                body.writeTo(advert);
                socket.send(new DatagramPacket(advert.toByteArray(), advert.size(), packet.getSocketAddress()));
            } catch (IOException e) {
                System.err.println("dropped a message that doesn't parse: " + e);
            }
        }
    }

    private static String readString(DataInputStream pIn) throws IOException {
        byte[] bytes = new byte[pIn.readUnsignedShort()];
        pIn.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream pOut, String pString) throws IOException {
        byte[] bytes = pString.getBytes(StandardCharsets.UTF_8);
        pOut.writeShort(bytes.length);
        pOut.write(bytes);
    }
}
