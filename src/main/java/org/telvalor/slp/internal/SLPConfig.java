/*
 * Holds the SLP settings as one lazily built global instance. Each field initializer reads its
 * System property when that instance is first created, before the constructor body runs. The
 * constructor resolves the interface names and the multicast address, falls back to the loopback
 * when no interface is given, and parses the multicast timeouts. The listeners and dispatchers
 * read their values through getGlobalSLPConfig.
 */
package org.telvalor.slp.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;

/**
 * The settings, read once from the System properties under RFC 2614's names.
 */
class SLPConfig {

    /**
     * Set once by getGlobalSLPConfig and never replaced, so later property changes have no effect.
     */
    private static SLPConfig cGlobalConfig;

    /**
     * Kept as the raw string; it is split afresh on every getConfiguredScopes call.
     */
    private String iScopes = System.getProperty("net.slp.useScopes", "DEFAULT");

    private Vector iDAAddresses = Utils.parseCommaSeparatedList(System.getProperty("net.slp.DAAddresses", ""), true);

    private int iMaxResults = Integer.getInteger("net.slp.maxResults", -1).intValue();

    private List iInterfaces = new ArrayList();

    private int iMTU = Integer.getInteger("net.slp.MTU", 1400).intValue();

    private boolean iBroadcastOnly = Boolean.getBoolean("net.slp.isBroadcastOnly");

    private int iMulticastRadius = Integer.getInteger("net.slp.multicastTTL", 255).intValue();

    private boolean iDA = Boolean.getBoolean("net.slp.isDA");

    private int iActiveDiscoveryInterval = Integer.getInteger("net.slp.DAActiveDiscoveryInterval", 900).intValue();

    private int[] iMulticastTimeouts;

    private InetAddress iMulticastAddress;

    private SLPConfig() {
        try {
            // Any name that fails to resolve, here or the multicast address, aborts construction
            // with error 17.
            for (Object address : Utils.parseCommaSeparatedList(System.getProperty("net.slp.interfaces", ""), true)) {
                iInterfaces.add(InetAddress.getByName((String) address));
            }
            iMulticastAddress = InetAddress.getByName(System.getProperty("net.slp.multicastAddress", "239.255.255.253"));
        } catch (UnknownHostException e) {
            throw new ServiceLocationException((short) 17, e);
        }
        // With no interfaces configured, the loopback is the only entry, so SLPDaemon's loop
        // starts its datagram and stream listeners there and skips the extra loopback stream
        // listener.
        if (iInterfaces.isEmpty()) {
            iInterfaces.add(getLoopback());
        }
        // The default gives five rounds of 3000 ms each.
        Vector timeouts = Utils.parseCommaSeparatedList(System.getProperty("net.slp.multicastTimeouts",
                "3000,3000,3000,3000,3000"), true);
        iMulticastTimeouts = new int[timeouts.size()];
        for (int i = 0; i < iMulticastTimeouts.length; i++) {
            // A non-numeric entry makes Integer.parseInt throw NumberFormatException out of the
            // constructor.
            iMulticastTimeouts[i] = Integer.parseInt(((String) timeouts.elementAt(i)).trim());
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    static synchronized SLPConfig getGlobalSLPConfig() {
        if (cGlobalConfig == null) {
            cGlobalConfig = new SLPConfig();
        }
        return cGlobalConfig;
    }

    static InetAddress getLoopback() {
        return InetAddress.getLoopbackAddress();
    }

    static InetAddress getMulticastAddress() {
        return getGlobalSLPConfig().iMulticastAddress;
    }

    /**
     * Always the limited broadcast address; the lookup of a literal address is not expected to
     * fail, but would still map to error 17.
     */
    static InetAddress getBroadcastAddress() {
        try {
            return InetAddress.getByName("255.255.255.255");
        } catch (UnknownHostException e) {
            throw new ServiceLocationException((short) 17, e);
        }
    }

    /**
     * A new Vector each call: callers escape it in place.
     */
    Vector getConfiguredScopes() {
        return Utils.parseCommaSeparatedList(iScopes, true);
    }

    /**
     * Unlike getConfiguredScopes, this returns the same Vector on every call.
     */
    Vector getPreconfiguredDAs() {
        return iDAAddresses;
    }

    /**
     * -1, the default, means no limit.
     */
    int getMaximumResults() {
        // For example, -1 gives Integer.MAX_VALUE, while 0 stays 0.
        return iMaxResults < 0 ? Integer.MAX_VALUE : iMaxResults;
    }

    List getInterfaces() {
        return iInterfaces;
    }

    int getMTU() {
        return iMTU;
    }

    boolean isBroadcastOnly() {
        return iBroadcastOnly;
    }

    int getMulticastRadius() {
        return iMulticastRadius;
    }

    boolean isDA() {
        return iDA;
    }

    int getActiveDiscoveryInterval() {
        return iActiveDiscoveryInterval;
    }

    int getActiveDiscoveryGranularity() {
        return 15;
    }

    /**
     * Milliseconds that a TCP connection waits to connect or read.
     */
    int getTCPTimeout() {
        return 20000;
    }

    int getServerSocketQueueLength() {
        return 50;
    }

    /**
     * One multicast round per entry, each waiting that many milliseconds for replies.
     */
    int[] getMulticastTimeouts() {
        // Returns the internal array itself, so callers must not change its entries.
        return iMulticastTimeouts;
    }
}
