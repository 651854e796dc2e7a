package org.telvalor.slp.internal;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides an enumeration interface over the service types contained in a sequence of
 * service type replies. A type already given is dropped.
 */
class ServiceLocationServiceTypeEnumeration extends ServiceLocationServiceEnumeration {

    ServiceLocationServiceTypeEnumeration(Enumeration pEnumeration) {
        super(pEnumeration);
    }

    @Override
    Vector getResults(ServiceLocationMessage pMsg) {
        if (pMsg instanceof SLPServiceTypeReplyMessage) {
            return ((SLPServiceTypeReplyMessage) pMsg).getServiceTypes();
        }
        return new Vector();
    }
}
