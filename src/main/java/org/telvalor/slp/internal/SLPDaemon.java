package org.telvalor.slp.internal;

import java.net.InetAddress;
import java.util.List;

import org.telvalor.slp.ServiceLocationException;

/**
 * The start: the SA's listeners on port 427, a datagram and a stream listener for each address of
 * net.slp.interfaces, and a stream listener on the loopback, where AdvertiserImpl registers.
 */
public class SLPDaemon {

    public static void main(String[] pArgs) throws InterruptedException {
        startServers();
        Thread.currentThread().join();
    }

    static void startServers() throws ServiceLocationException {
        List interfaces = SLPConfig.getGlobalSLPConfig().getInterfaces();
        for (Object address : interfaces) {
            new SLPDatagramServer((InetAddress) address).start();
            new SLPStreamServer((InetAddress) address).startServer();
        }
        if (!interfaces.contains(SLPConfig.getLoopback())) {
            new SLPStreamServer(SLPConfig.getLoopback()).startServer();
        }
    }
}
