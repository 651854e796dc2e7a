package org.telvalor.slp.internal;

import org.telvalor.slp.ServiceType;

/**
 * The service types of RFC 2608's agents.
 */
class SLPDefaults {

    static final ServiceType DA_SERVICE_TYPE = new ServiceType("service:directory-agent");

    static final ServiceType SA_SERVICE_TYPE = new ServiceType("service:service-agent");
}
