package org.telvalor.slp;

import java.util.Locale;
import java.util.Vector;

/**
 * The service agent's API: registrations with the SA on this machine.
 */
public interface Advertiser {

    Locale getLocale();

    void register(ServiceURL pServiceUrl, Vector pAttributes) throws ServiceLocationException;

    void deregister(ServiceURL pServiceUrl) throws ServiceLocationException;

    void addAttributes(ServiceURL pUrl, Vector pAttributes) throws ServiceLocationException;

    void deleteAttributes(ServiceURL pUrl, Vector pAttributeIds) throws ServiceLocationException;
}
