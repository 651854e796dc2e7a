package org.telvalor.slp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.telvalor.slp.internal.LocatorImplStreamedTest.attribute;
import static org.telvalor.slp.internal.LocatorImplStreamedTest.results;
import static org.telvalor.slp.internal.LocatorImplStreamedTest.vector;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

class AdvertiserImplTest {

    private final AdvertiserImpl iAdvertiser = new AdvertiserImpl(Locale.ENGLISH);

    private final LocatorImplStreamed iLocator = new LocatorImplStreamed(Locale.ENGLISH);

    @BeforeAll
    static void startDaemon() {
        SLPDaemon.startServers();
    }

    /**
     * An empty tag Vector asks for every attribute of the URL.
     */
    private List<String> attributes(ServiceURL pUrl) {
        return results(iLocator.findAttributes(pUrl, vector("DEFAULT"), new Vector(), vector("127.0.0.1")));
    }

    private List<String> services(String pType) {
        return results(iLocator.findServices(new ServiceType(pType), vector("DEFAULT"), "", vector("127.0.0.1")));
    }

    @Test
    void registerMakesTheServiceFindableAndAFreshOneReplacesIt() {
        ServiceURL url = new ServiceURL("service:register-test://host", 60);
        iAdvertiser.register(url, vector(attribute("(color=red,blue)"), attribute("duplex")));
        assertEquals(List.of(url.toString()), services("service:register-test"));
        assertEquals(List.of("(color=red,blue)", "duplex"), attributes(url));

        // Registering a URL that is already registered drops all its old attributes, so only
        // color=green is left, not the three values merged.
        iAdvertiser.register(url, vector(attribute("(color=green)")));
        assertEquals(List.of("(color=green)"), attributes(url));
    }

    @Test
    void registerRefusesNulls() {
        assertThrows(IllegalArgumentException.class, () -> iAdvertiser.register(null, new Vector()));
        assertThrows(IllegalArgumentException.class, () -> iAdvertiser.register(new ServiceURL("service:x://host", 60), null));
    }

    @Test
    void deregisterRemovesTheService() {
        ServiceURL url = new ServiceURL("service:deregister-test://host", 60);
        iAdvertiser.register(url, new Vector());
        // After deregistering, the type lookup finds nothing, so no entry for the URL is left
        // behind.
        iAdvertiser.deregister(url);
        assertEquals(List.of(), services("service:deregister-test"));
    }

    @Test
    void addAttributesJoinsOrReplacesAndNeedsARegisteredUrl() {
        ServiceURL url = new ServiceURL("service:add-test://host", 60);
        iAdvertiser.register(url, vector(attribute("(color=red)"), attribute("(ppm=12)")));
        // An attribute whose id matches an existing one ignoring case replaces it, so COLOR=green
        // takes the place of color=red; the kept ppm stays first and the new ones follow in the
        // order given.
        iAdvertiser.addAttributes(url, vector(attribute("(COLOR=green)"), attribute("(tray=2)")));
        assertEquals(List.of("(ppm=12)", "(COLOR=green)", "(tray=2)"), attributes(url));
        assertEquals(List.of(url.toString()), services("service:add-test"));

        // Adding attributes to a URL that was never registered throws code 13 instead of
        // registering it.
        ServiceLocationException error = assertThrows(ServiceLocationException.class,
                () -> iAdvertiser.addAttributes(new ServiceURL("service:add-test://unknown", 60), vector(attribute("a"))));
        assertEquals(13, error.getErrorCode());
    }

    @Test
    void deleteAttributesDropsOnlyThoseIds() {
        ServiceURL url = new ServiceURL("service:delete-test://host", 60);
        iAdvertiser.register(url, vector(attribute("(color=red)"), attribute("duplex"), attribute("(tray=2)")));
        // Ids match ignoring case, so TRAY removes tray; the URL stays findable after its
        // attributes shrink.
        iAdvertiser.deleteAttributes(url, vector("duplex", "TRAY"));
        assertEquals(List.of("(color=red)"), attributes(url));
        assertEquals(List.of(url.toString()), services("service:delete-test"));
    }
}
