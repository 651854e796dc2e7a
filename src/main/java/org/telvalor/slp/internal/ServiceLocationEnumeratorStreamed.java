/*
 * Sends a user agent's request and collects every reply into a Vector that the inherited
 * enumerator then walks. When DAs are known, each one gets the request over a stream connection
 * and contributes one reply. With none, the request is multicast to port 427 in rounds, one per
 * configured multicast timeout. The request header's previous-responder list is the same Vector
 * the rounds fill, so each resend serializes the responders gathered so far. Any IOException from
 * either path becomes error 19.
 */
package org.telvalor.slp.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;

/**
 * The replies to a user agent's request: from each DA over TCP, or, with no DA, by multicast
 * convergence (RFC 2608, 6.3).
 */
class ServiceLocationEnumeratorStreamed extends ServiceLocationEnumerator {

    private ServiceLocationEnumeratorStreamed(Vector pReplies) {
        super(pReplies);
    }

    static ServiceLocationEnumeratorStreamed dispatchUAMsg(Vector pDAs, ServiceLocationMessage pMsg,
            InetAddress pMulticastAddress) throws ServiceLocationException {
        Vector replies = new Vector();
        try {
            if (!pDAs.isEmpty()) {
                // Each entry is a host string resolved with InetAddress.getByName, and the replies
                // are added in the order of pDAs.
                for (Object da : pDAs) {
                    replies.addElement(MessageDispatcherStreamed.dispatchStreamMsg(
                            InetAddress.getByName((String) da), pMsg, true));
                }
            } else {
                multicast(pMsg, pMulticastAddress, replies);
            }
        } catch (IOException e) {
            throw new ServiceLocationException((short) 19, e);
        }
        return new ServiceLocationEnumeratorStreamed(replies);
    }

    /**
     * One round per multicast timeout. Each round names the responders so far, so they keep quiet,
     * and the rounds stop after one that brings no new responder.
     */
    private static void multicast(ServiceLocationMessage pMsg, InetAddress pMulticastAddress, Vector pReplies)
            throws IOException {
        ServiceLocationHeader header = pMsg.getHeader();
        Vector responders = new Vector();
        // Set before the first serialize, so round one carries an empty list and later rounds
        // carry every address added below.
        header.setPreviousResponse(responders);
        SLPConfig config = SLPConfig.getGlobalSLPConfig();
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int timeout : config.getMulticastTimeouts()) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                header.serialize(request, true, false);
                socket.send(new DatagramPacket(request.toByteArray(), request.size(), pMulticastAddress, 427));
                int known = responders.size();
                // The deadline is fixed per round, so left shrinks with each packet: with a 2000
                // ms timeout and a reply at 600 ms, the next wait is at most 1400 ms.
                long end = System.currentTimeMillis() + timeout;
                for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
                    // left is always above 0 here, because a socket timeout of 0 would block
                    // without limit.
                    socket.setSoTimeout((int) left);
                    DatagramPacket packet = new DatagramPacket(new byte[config.getMTU()], config.getMTU());
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    ServiceLocationMessage reply;
                    try {
                        reply = MessageDispatcherStreamed.readMsg(new DataInputStream(
                                new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength())));
                    } catch (ServiceLocationException | IOException e) {
                        continue; // a reply that doesn't parse is dropped
                    }
                    // Replies to other transactions arriving on this socket are dropped by XID.
                    if (reply.getHeader().getXid() != header.getXid()) {
                        continue;
                    }
                    pReplies.addElement(reply);
                    String responder = packet.getAddress().getHostAddress();
                    if (!responders.contains(responder)) {
                        responders.addElement(responder);
                    }
                }
                // For example, if round one hears A and B and round two hears only A again, the
                // count stays 2 and the rounds end before the next timeout is used.
                if (responders.size() == known) {
                    break;
                }
            }
        }
    }
}
