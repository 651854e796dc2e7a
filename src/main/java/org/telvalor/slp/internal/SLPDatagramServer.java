/*
 * Runs as a daemon thread that receives datagrams on one socket and hands each packet to an
 * SLPRequestHandler on the shared ThreadPool. The constructor gets the socket from
 * getMulticastSocket and joins the configured multicast group when the socket is a
 * MulticastSocket. run loops forever and rebuilds the socket after a receive error. Buffers are
 * sized by the configured MTU, so DatagramSocket.receive truncates longer datagrams.
 */
package org.telvalor.slp.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.telvalor.slp.ServiceLocationException;

public class SLPDatagramServer extends Thread
{

    private int iPacketSize;

    private InetAddress iInetaddress;

    private DatagramSocket iDatagramSocket;

    /**
     * In broadcast-only mode every instance shares this socket while it stays open, so all such
     * servers read from one socket.
     */
    private static DatagramSocket cBroadcastSocket;

    public SLPDatagramServer(InetAddress pInetAddress)
    {
        setDaemon(true);
        iPacketSize = SLPConfig.getGlobalSLPConfig().getMTU();
        iDatagramSocket = getMulticastSocket(pInetAddress);
        iInetaddress = pInetAddress;
        if (iDatagramSocket instanceof MulticastSocket)
        {
            MulticastSocket multicastsocket = (MulticastSocket)iDatagramSocket;
            try
            {
                // A failed join is only printed, and the server goes on using the socket that did
                // not join.
                multicastsocket.joinGroup(SLPConfig.getMulticastAddress());
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
    }

    /**
     * 得到多播socket
     * <p>
     *   如果配置广播有效，生成一个广播socket；否则，生成一个多播socket
     * </p>
     * @param pInetAddress 绑定网络接口
     * @return DatagramSocket
     * @throws ServiceLocationException 17 when the socket can't be created
     */
    private DatagramSocket getMulticastSocket(InetAddress pInetAddress)
    {
        DatagramSocket socket = null;
        if(SLPConfig.getGlobalSLPConfig().isBroadcastOnly())
        {
            try
            {
                //  如果广播socket已经存在且未关闭，那么直接返回；否则，生成一个新的广播socket
                if(cBroadcastSocket != null && !cBroadcastSocket.isClosed())
                {
                    socket = cBroadcastSocket;
                }
                else
                {
                    socket = new DatagramSocket(427, SLPConfig.getBroadcastAddress());
                    cBroadcastSocket = socket;
                }
            }
            catch(SocketException e)
            {
                throw new ServiceLocationException((short) 17, e);
            }
        }
        else
        {
            MulticastSocket multicastSocket = null;
            try
            {
                // Each server gets its own multicast socket on port 427. The TTL comes from the
                // multicast radius setting, and pInetAddress picks the interface for outgoing
                // multicast.
                multicastSocket = new MulticastSocket(427);
                multicastSocket.setTimeToLive(SLPConfig.getGlobalSLPConfig().getMulticastRadius());
                multicastSocket.setInterface(pInetAddress);
            }
            catch(IOException e)
            {
                // A socket that can't be created is error 17; a setting that fails is only printed
                if (multicastSocket == null)
                {
                    throw new ServiceLocationException((short) 17, e);
                }
                e.printStackTrace();
            }
            socket = multicastSocket;
        }
        return socket;
    }

    @Override
    public void run()
    {

        setName("SLP " + (SLPConfig.getGlobalSLPConfig().isBroadcastOnly() ? "Broadcast" : "")
                + "Multicast Datagram Listener:" + iDatagramSocket.getLocalAddress() + '/'
                + iDatagramSocket.getLocalPort());
        while (true)
        {
            // Each packet gets a fresh buffer because the packet is passed to another thread; a
            // shared buffer would be overwritten by the next receive while still being handled.
            byte buffer[] = new byte[iPacketSize];
            DatagramPacket datagrampacket = new DatagramPacket(buffer,
                    iPacketSize);
            try
            {
                iDatagramSocket.receive(datagrampacket);
                // Handling runs on the pool, so the loop goes straight back to receive. The
                // handler also gets the interface address this server was created for.
                ThreadPool.getInstance().execute(
                        new SLPRequestHandler(datagrampacket, iInetaddress));
            }
            catch (IOException ioexception)
            {
                // After a receive error the socket is closed and rebuilt, rejoining the multicast
                // group, and the loop goes on. A socket that can't be rebuilt ends the listener
                // with error 17.
                iDatagramSocket.close();
                // Closing first matters in broadcast mode: the shared socket is reused only while
                // open, so closing it makes getMulticastSocket bind a new one.
                iDatagramSocket = getMulticastSocket(iInetaddress);
                try
                {
                    if (iDatagramSocket instanceof MulticastSocket)
                    {
                        MulticastSocket multicastsocket = (MulticastSocket) iDatagramSocket;
                        multicastsocket.joinGroup(SLPConfig
                                .getMulticastAddress());
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }

    }

}
