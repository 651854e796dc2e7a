/*
 * Turns a sequence of SLP messages into one result at a time. getNext pulls messages from the
 * wrapped enumeration until iList holds a result not seen before, and getResults, which subclasses
 * override, picks what each message adds. iFound keeps every result already buffered, so equal
 * results from later replies are dropped.
 */
package org.telvalor.slp.internal;

import java.util.Enumeration;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;

/**
 * This class provides an enumeration interface over the service URLs contained in a sequence of
 * service location messages: service replies and SA and DA adverts. A URL already given is
 * dropped.
 */
class ServiceLocationServiceEnumeration implements ServiceLocationEnumeration {

    private Enumeration iEnumeration;

    /**
     * Counted by nextElement only, not by next; hasMoreElements stops once it reaches iMaxResults.
     */
    private int iTotalResults = 0;

    private int iMaxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();

    private Vector iList = new Vector();

    private Vector iFound = new Vector();

    ServiceLocationServiceEnumeration(Enumeration pEnumeration) {
        iEnumeration = pEnumeration;
    }

    @Override
    public Object next() throws ServiceLocationException {
        getNext();
        if (iList.size() == 0) {
            return null;
        }
        return iList.remove(0);
    }

    @Override
    public boolean hasMoreElements() {
        getNext();
        // With iMaxResults 2, after two nextElement calls this is false even when iList still
        // holds results.
        return iTotalResults < iMaxResults && iList.size() > 0;
    }

    @Override
    public Object nextElement() {
        getNext();
        if (iList.size() == 0) {
            return null;
        }
        iTotalResults++;
        return iList.remove(0);
    }

    /**
     * The results one message brings.
     */
    Vector getResults(ServiceLocationMessage pMsg) {
        Vector results = new Vector();
        if (pMsg instanceof SLPServiceReplyMessage) {
            results.addAll(((SLPServiceReplyMessage) pMsg).getServiceURLs());
        } else if (pMsg instanceof SLPSAAdvert) {
            results.addElement(((SLPSAAdvert) pMsg).getUrl());
        } else if (pMsg instanceof SLPDAAdvert) {
            results.addElement(((SLPDAAdvert) pMsg).getUrl());
        }
        return results;
    }

    private void getNext() {
        while (iList.size() == 0 && iEnumeration.hasMoreElements()) {
            ServiceLocationMessage srvlocmsg = (ServiceLocationMessage) iEnumeration.nextElement();
            short e = srvlocmsg.getErrorCode();
            // An error code throws only when it comes in the last message and no result has been
            // counted yet; otherwise that message's results are still read.
            if (e != 0 && !iEnumeration.hasMoreElements() && iTotalResults == 0) {
                throw new ServiceLocationException(e);
            }
            for (Object result : getResults(srvlocmsg)) {
                // Compares with equals, so ServiceURLs match by URL string and ServiceTypes
                // without regard to case.
                if (!iFound.contains(result)) {
                    iFound.addElement(result);
                    iList.addElement(result);
                }
            }
        }
    }
}
