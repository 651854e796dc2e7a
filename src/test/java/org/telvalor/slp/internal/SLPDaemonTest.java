/*
 * Starts the daemon, registers a service through AdvertiserImpl, then looks up
 * service:service-agent with no address list and expects exactly one agent, the one at 127.0.0.1.
 */
package org.telvalor.slp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

class SLPDaemonTest {

    /**
     * The listeners that main starts answer: the loopback stream listener acknowledges a
     * registration, and the datagram listener answers SA discovery.
     */
    @Test
    void daemonAnswersOnItsStreamAndDatagramListeners() throws Exception {
        SLPDaemon.startServers();
        // A failed registration throws here, so the lookup runs only after the daemon has accepted
        // it.
        new AdvertiserImpl(Locale.ENGLISH).register(new ServiceURL("service:test://host", 60), new Vector());
        ServiceLocationEnumeration agents = new LocatorImplStreamed(Locale.ENGLISH)
                .findServices(new ServiceType("service:service-agent"), new Vector(Collections.singleton("DEFAULT")), "");
        assertEquals(new ServiceURL("service:service-agent://127.0.0.1", 0), agents.nextElement());
        // The enumeration must end after that one URL, so no second agent may answer.
        assertEquals(false, agents.hasMoreElements());
    }
}
