/*
 * Declares the user agent's lookups: services by type, scopes and query; service types by naming
 * authority; and attributes by service URL or by service type. Each lookup has a second form that
 * adds a Vector of directory agents. Every form returns a ServiceLocationEnumeration, whose next
 * may throw the unchecked ServiceLocationException.
 */
package org.telvalor.slp;

import java.util.Locale;
import java.util.Vector;

/**
 * The user agent's API: services, service types and attributes, found through the DAs given or
 * configured, or by multicast.
 */
public interface Locator {

    Locale getLocale();

    ServiceLocationEnumeration findServices(ServiceType pServiceType, Vector pScopes, String pQuery)
            throws ServiceLocationException;

    /**
     * Same lookup as the form above, with the directory agents to ask passed in pDirectoryAgents.
     */
    ServiceLocationEnumeration findServices(ServiceType pServiceType, Vector pScopes, String pQuery,
            Vector pDirectoryAgents) throws ServiceLocationException;

    ServiceLocationEnumeration findServiceTypes(String pNamingAuthority, Vector pScopes)
            throws ServiceLocationException;

    ServiceLocationEnumeration findServiceTypes(String pNamingAuthority, Vector pScopes,
            Vector pDirectoryAgents) throws ServiceLocationException;

    /**
     * The attribute lookup comes in two pairs: these take one service URL, and the pair below
     * takes a whole service type.
     */
    ServiceLocationEnumeration findAttributes(ServiceURL pServiceUrl, Vector pScopes, Vector pAttributeIds)
            throws ServiceLocationException;

    ServiceLocationEnumeration findAttributes(ServiceURL pServiceUrl, Vector pScopes, Vector pAttributeIds,
            Vector pDirectoryAgents) throws ServiceLocationException;

    ServiceLocationEnumeration findAttributes(ServiceType pServiceType, Vector pScopes, Vector pAttributeIds)
            throws ServiceLocationException;

    ServiceLocationEnumeration findAttributes(ServiceType pServiceType, Vector pScopes, Vector pAttributeIds,
            Vector pDirectoryAgents) throws ServiceLocationException;
}
