/*
 * Checks register when the test never calls SLPDaemon.startServers: the call must throw a
 * ServiceLocationException with error code 19.
 */
package org.telvalor.slp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

class AdvertiserImplWithoutDaemonTest {

    @Test
    void registerWithNoDaemonIsANetworkError() {
        ServiceLocationException error = assertThrows(ServiceLocationException.class,
                () -> new AdvertiserImpl(Locale.ENGLISH).register(new ServiceURL("service:x://host", 60), new Vector()));
        assertEquals(19, error.getErrorCode());
    }
}
