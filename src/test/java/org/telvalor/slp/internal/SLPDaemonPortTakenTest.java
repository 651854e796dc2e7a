package org.telvalor.slp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;
import org.telvalor.slp.ServiceLocationException;

class SLPDaemonPortTakenTest {

    /**
     * The datagram listener can't have port 427 that another socket holds: the start fails with
     * error 17, as it does for the stream listener.
     */
    @Test
    void aTakenDatagramPortFailsTheStartWithError17() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(427)) {
            assertEquals(17, assertThrows(ServiceLocationException.class, SLPDaemon::startServers).getErrorCode());
        }
    }
}
