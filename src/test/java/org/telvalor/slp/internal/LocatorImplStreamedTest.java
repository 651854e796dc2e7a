/*
 * Registers two printers with the daemon of this JVM once, then checks LocatorImplStreamed's
 * lookups both through the calls without an address list and through the ones sent to 127.0.0.1.
 * The static vector, attribute and results helpers also serve the other test classes of this
 * package. The last test bypasses the locator and writes a service request straight to UDP port
 * 427 to see whether the daemon answers.
 */
package org.telvalor.slp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telvalor.slp.ServiceLocationAttribute;
import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

class LocatorImplStreamedTest {

    private static final String LPR = "service:printer:lpr://host1";

    private static final String IPP = "service:printer:ipp.acme://host2";

    private final LocatorImplStreamed iLocator = new LocatorImplStreamed(Locale.ENGLISH);

    @BeforeAll
    static void registerPrinters() throws Exception {
        SLPDaemon.startServers();
        AdvertiserImpl advertiser = new AdvertiserImpl(Locale.ENGLISH);
        // Only LPR has the keyword attribute duplex, ppm=12 and color red; IPP has ppm=9, color
        // blue and the naming authority acme in its type, and the predicate and type tests rely on
        // these values.
        advertiser.register(new ServiceURL(LPR, 60), vector(attribute("(color=red)"), attribute("(ppm=12)"), attribute("duplex")));
        advertiser.register(new ServiceURL(IPP, 60), vector(attribute("(color=blue)"), attribute("(ppm=9)")));
    }

    static Vector vector(Object... pElements) {
        return new Vector(List.of(pElements));
    }

    static ServiceLocationAttribute attribute(String pAttribute) {
        return new ServiceLocationAttribute(pAttribute);
    }

    /**
     * The results in the order given, attributes in their wire form.
     */
    static List<String> results(ServiceLocationEnumeration pResults) {
        List<String> results = new ArrayList<String>();
        while (pResults.hasMoreElements()) {
            Object result = pResults.nextElement();
            // Attributes are turned back into their wire string so tests can compare them with the
            // strings they were built from; anything else is compared through toString.
            results.add(result instanceof ServiceLocationAttribute ? ((ServiceLocationAttribute) result).serialize() : result.toString());
        }
        return results;
    }

    private Set<String> services(String pType, Vector pScopes, String pQuery) {
        return new TreeSet<String>(results(iLocator.findServices(new ServiceType(pType), pScopes, pQuery, vector("127.0.0.1"))));
    }

    @Test
    void findServicesByMulticastMatchesTheTypeOrItsAbstractType() {
        // The abstract type service:printer finds both concrete printer types, while the concrete
        // type finds only its own.
        assertEquals(Set.of(LPR, IPP), new TreeSet<String>(results(iLocator.findServices(new ServiceType("service:printer"), vector("DEFAULT"), ""))));
        assertEquals(List.of(LPR), results(iLocator.findServices(new ServiceType("service:printer:lpr"), vector("DEFAULT"), "")));
    }

    @Test
    void findServicesThroughEachDADropsDuplicates() {
        // The same address is listed twice, so the count of 2 shows that repeated URLs are merged,
        // not just that both printers appear.
        List<String> found = results(iLocator.findServices(new ServiceType("service:printer"), vector("DEFAULT"), "", vector("127.0.0.1", "127.0.0.1")));
        assertEquals(Set.of(LPR, IPP), new TreeSet<String>(found));
        assertEquals(2, found.size());
    }

    @Test
    void predicateComparesIntegersAsNumbersAndRefusesBadSyntax() {
        // ppm is compared as a number: 12>=10 holds for LPR and 9>=10 fails for IPP; BL* matches
        // blue ignoring case, and duplex=* matches LPR because the keyword is present.
        assertEquals(Set.of(LPR), services("service:printer", vector("DEFAULT"), "(&(color=red)(ppm>=10))"));
        assertEquals(Set.of(LPR, IPP), services("service:printer", vector("DEFAULT"), "(ppm>=9)"));
        assertEquals(Set.of(IPP), services("service:printer", vector("DEFAULT"), "(&(!(color=red))(ppm<=9))"));
        assertEquals(Set.of(LPR, IPP), services("service:printer", vector("DEFAULT"), "(|(color=BL*)(duplex=*))"));
        // A filter with an unclosed parenthesis is refused with code 2 instead of matching
        // nothing.
        ServiceLocationException error = assertThrows(ServiceLocationException.class,
                () -> services("service:printer", vector("DEFAULT"), "(color=red"));
        assertEquals(2, error.getErrorCode());
    }

    @Test
    void onlyAScopeInCommonFindsTheServices() {
        assertEquals(Set.of(), services("service:printer", vector("OTHER"), ""));
        // Scope names compare ignoring case, and one shared scope among those asked for is enough.
        assertEquals(Set.of(LPR, IPP), services("service:printer", vector("other", "default"), ""));
    }

    @Test
    void findServiceTypesByNamingAuthority() {
        // An empty naming authority gives only types that have none, "acme" gives only its own
        // type, and "*" gives both.
        assertEquals(List.of("service:printer:lpr"), results(iLocator.findServiceTypes("", vector("DEFAULT"), vector("127.0.0.1"))));
        assertEquals(List.of("service:printer:ipp.acme"), results(iLocator.findServiceTypes("acme", vector("DEFAULT"), vector("127.0.0.1"))));
        assertEquals(Set.of("service:printer:lpr", "service:printer:ipp.acme"),
                new TreeSet<String>(results(iLocator.findServiceTypes("*", vector("DEFAULT"), vector("127.0.0.1")))));
        // The lambda wraps results as well, so the code-2 error counts whether it comes from the
        // call itself or while enumerating.
        ServiceLocationException error = assertThrows(ServiceLocationException.class,
                () -> results(iLocator.findServiceTypes("IANA", vector("DEFAULT"), vector("127.0.0.1"))));
        assertEquals(2, error.getErrorCode());
    }

    @Test
    void findAttributesByUrlAndByTypeWithTheIdsAsked() {
        // The lookup URL has lifetime 0 yet finds the entry registered with 60, and the empty id
        // list returns all three attributes in the order they were registered.
        assertEquals(List.of("(color=red)", "(ppm=12)", "duplex"),
                results(iLocator.findAttributes(new ServiceURL(LPR, 0), vector("DEFAULT"), new Vector())));
        // By type, the id COLOR matches color in both printers, and only that attribute comes
        // back.
        assertEquals(Set.of("(color=red)", "(color=blue)"),
                new TreeSet<String>(results(iLocator.findAttributes(new ServiceType("service:printer"), vector("DEFAULT"), vector("COLOR")))));
    }

    @Test
    void aResponderInThePreviousResponderListKeepsQuiet() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Each receive waits at most 500 ms, so a daemon that stays quiet makes answered
            // return false.
            socket.setSoTimeout(500);
            assertTrue(answered(socket, new Vector()));
            assertFalse(answered(socket, vector("127.0.0.2", "127.0.0.1")));
        }
    }

    private static boolean answered(DatagramSocket pSocket, Vector pResponders) throws Exception {
        SLPServiceRequestMessage request = new SLPServiceRequestMessage(Locale.ENGLISH, new ServiceType("service:printer"), vector("DEFAULT"), "");
        // The previous-responder list is set on the header before it serializes, so it is part of
        // the bytes sent.
        request.getHeader().setPreviousResponse(pResponders);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        request.getHeader().serialize(bytes, true, false);
        pSocket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), 427));
        try {
            // Any datagram counts as an answer; its content is not checked.
            pSocket.receive(new DatagramPacket(new byte[1400], 1400));
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }
}
