package org.telvalor.slp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.telvalor.slp.internal.LocatorImplStreamedTest.results;
import static org.telvalor.slp.internal.LocatorImplStreamedTest.vector;

import java.util.Locale;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

class MaxResultsTest {

    static {
        System.setProperty("net.slp.maxResults", "1");
    }

    @Test
    void findServicesGivesAtMostMaxResults() {
        SLPDaemon.startServers();
        AdvertiserImpl advertiser = new AdvertiserImpl(Locale.ENGLISH);
        advertiser.register(new ServiceURL("service:max-test://host1", 60), new Vector());
        advertiser.register(new ServiceURL("service:max-test://host2", 60), new Vector());
        // Both URLs are registered, so a size of 1 shows that the limit cut the results.
        assertEquals(1, results(new LocatorImplStreamed(Locale.ENGLISH)
                .findServices(new ServiceType("service:max-test"), vector("DEFAULT"), "", vector("127.0.0.1"))).size());
    }
}
