/*
 * Sends one SLP message to port 427 at a given address over a fresh TCP socket and optionally
 * reads back one reply. The request is fully serialized into memory before the socket is opened.
 * Connect and read both use the configured TCP timeout.
 */
package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.telvalor.slp.ServiceLocationException;

/**
 * Sends one message over TCP to port 427 and reads the one reply.
 */
class MessageDispatcherStreamed {

    /**
     * A failure to connect, write or read is error 19.
     */
    static ServiceLocationMessage dispatchStreamMsg(InetAddress pAddress, ServiceLocationMessage pMsg,
            boolean pExpectReply) throws ServiceLocationException {
        int timeout = SLPConfig.getGlobalSLPConfig().getTCPTimeout();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Built before connecting, so a serialization failure never opens a socket.
        pMsg.getHeader().serialize(request, false, true);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(pAddress, 427), timeout);
            // The same timeout bounds the connect above and each blocking read in readMsg.
            socket.setSoTimeout(timeout);
            socket.getOutputStream().write(request.toByteArray());
            // A null return here means no reply was asked for, not a failure.
            if (!pExpectReply) {
                return null;
            }
            return readMsg(new DataInputStream(socket.getInputStream()));
        } catch (IOException e) {
            // Any connect, write, read or timeout failure surfaces as error 19 with the
            // IOException as its cause.
            throw new ServiceLocationException((short) 19, e);
        }
    }

    /**
     * Parses one reply, version byte first.
     */
    static ServiceLocationMessage readMsg(DataInputStream pStream) throws ServiceLocationException, IOException {
        // The version byte is consumed but not checked.
        pStream.readUnsignedByte(); // version
        SLPHeaderV2 header = new SLPHeaderV2();
        header.parseHeader(pStream.readUnsignedByte(), pStream);
        return header.parseMsg(pStream);
    }
}
