/*
 * Implements the Locator lookups by checking each caller's arguments and building one request
 * message in createMessages. That message is handed to
 * ServiceLocationEnumeratorStreamed.dispatchUAMsg, and the reply enumeration it returns is wrapped
 * in a result-specific enumeration. Every public lookup comes in two forms: one sends to the
 * directory agents the caller names, and the other, which passes null, falls back to the globally
 * preconfigured ones. The only state is the locale fixed at construction, which every request
 * carries; the findServices pair is synchronized and the other lookups are not.
 */
package org.telvalor.slp.internal;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.Locator;
import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

public class LocatorImplStreamed implements Locator {
    
    /**
     * Set once by the constructor and never reassigned, so every message built by this instance
     * uses the same locale.
     */
    private Locale iLocale;
    
    /*************************************************************************
     * Ctor
     * @param pLocale
     ************************************************************************/
    public LocatorImplStreamed(final Locale pLocale) {
        // Stored as given, with no null check.
        iLocale = pLocale;
    }
    
    // function codes: 1 = service request, 6 = attribute request, 9 = service type request
    private Enumeration createMessages(final int pFunctionCode, final String pQueryString, final String pNamingAuthority, final ServiceURL pServiceUrl, final ServiceType pServiceType,
            final Vector pScopes, final Vector pAttributeIds, final Vector pDiscoveryAgents) throws ServiceLocationException {
        
        ServiceLocationMessage request = null;
        Vector daAddresses;
        // Only null falls back to the global list, so an explicit but empty vector is passed on
        // unchanged.
        if (pDiscoveryAgents != null) {
            daAddresses = pDiscoveryAgents;
        } else {
            daAddresses = SLPConfig.getGlobalSLPConfig().getPreconfiguredDAs();
        }
        Vector saScopes = new Vector();
        // Every message below is built from pScopes itself, not from this copy.
        saScopes.addAll(pScopes);
        // A service request (1) or attribute request (6) whose type equals the DA or SA service
        // type becomes a service request. For example, findAttributes with the DA type yields an
        // SLPServiceRequestMessage, and the attribute ids are not sent. The ServiceURL forms of
        // findAttributes pass a null type, so they never take this branch.
        if ((pFunctionCode == 1 || pFunctionCode == 6)
                && pServiceType != null
                && (pServiceType.equals(SLPDefaults.DA_SERVICE_TYPE) || pServiceType.equals(SLPDefaults.SA_SERVICE_TYPE))) {
            // requests for DA or SA types are always sent as service requests
            String query = "";
            // Only a service request carries the caller's query; for an attribute request the
            // query stays the empty string.
            if (pFunctionCode == 1 && pQueryString != null) {
                query = pQueryString;
            }
            request = new SLPServiceRequestMessage(iLocale, pServiceType, pScopes, query);
        } else {
            switch (pFunctionCode) {
            // Each public method passes 1, 6 or 9, so one case below always assigns request.
            case 6:
                // The URL form takes precedence; the URL-based callers pass a null type and the
                // type-based callers pass a null URL, so exactly one of the two is set here.
                if (pServiceUrl != null) {
                    request = new SLPAttributeRequestMessage(iLocale, pServiceUrl, pScopes, pAttributeIds);
                } else {
                    request = new SLPAttributeRequestMessage(iLocale, pServiceType, pScopes, pAttributeIds);
                }
                break;
            case 1:
                // Unlike the DA/SA branch, the query is passed through as is; findServices has
                // already rejected a null query.
                request = new SLPServiceRequestMessage(iLocale, pServiceType, pScopes, pQueryString);
                break;
            case 9:
                // Only the naming authority and scopes matter for a type request; its callers pass
                // null for query, URL, type and attribute ids.
                request = new SLPServiceTypeRequestMessage(iLocale, pNamingAuthority, pScopes);
                break;
            }
        }

        // Sends the single request to the chosen directory agents and the configured multicast
        // address, and returns the raw reply enumeration that each public method then wraps.
        return ServiceLocationEnumeratorStreamed.dispatchUAMsg(daAddresses, request, SLPConfig.getMulticastAddress());
    }
    
    /*************************************************************************
     * @see org.telvalor.slp.Locator#findServices(org.telvalor.slp.ServiceType, java.util.Vector, java.lang.String)
     ************************************************************************/
    @Override
    public synchronized ServiceLocationEnumeration findServices(final ServiceType pServiceType, final Vector pScopes, final String pQuery) throws ServiceLocationException {
        // These checks throw IllegalArgumentException before any message is built; an empty scope
        // vector passes them.
        if (pServiceType == null) { throw new IllegalArgumentException("null type"); }
        if (pScopes == null) { throw new IllegalArgumentException("null scopes"); }
        if (pQuery == null) { throw new IllegalArgumentException("null query"); }

        // Function code 1 with null directory agents, so the request goes to the globally
        // preconfigured DAs.
        return new ServiceLocationServiceEnumeration(createMessages(1, pQuery, null, null, pServiceType, pScopes, null, null));
    }

    /*************************************************************************
     * @see org.telvalor.slp.Locator#findServices(org.telvalor.slp.ServiceType, java.util.Vector, java.lang.String, java.util.Vector)
     ************************************************************************/
    @Override
    public synchronized ServiceLocationEnumeration findServices(final ServiceType pServiceType, final Vector pScopes, final String pQuery, final Vector pDiscoveryAgents) throws ServiceLocationException {
        if (pServiceType == null) { throw new IllegalArgumentException("null type"); }
        if (pScopes == null) { throw new IllegalArgumentException("null scopes"); }
        if (pQuery == null) { throw new IllegalArgumentException("null query"); }

        // Same service request as the three-argument form, but the caller's directory-agent vector
        // is used instead of the global one.
        return new ServiceLocationServiceEnumeration(createMessages(1, pQuery, null, null, pServiceType, pScopes, null, pDiscoveryAgents));
    }

    /*************************************************************************
     * @see org.telvalor.slp.Locator#getLocale()
     ************************************************************************/
    @Override
    public Locale getLocale() {
        // Not synchronized; the field is written only in the constructor.
        return iLocale;
    }

    /*************************************************************************
     * @see org.telvalor.slp.Locator#findServiceTypes(java.lang.String, java.util.Vector)
     ************************************************************************/
    @Override
    public ServiceLocationEnumeration findServiceTypes(final String pNamingAuthority, final Vector pScopes) throws ServiceLocationException {
        // The exception message carries only the name of the bad argument.
        if (pNamingAuthority == null) { throw new IllegalArgumentException("Naming Authority"); }
        if (pScopes == null) { throw new IllegalArgumentException("scopes"); }

        // Function code 9 with null directory agents, wrapped so that replies are enumerated as
        // service types.
        return new ServiceLocationServiceTypeEnumeration(createMessages(9, null, pNamingAuthority, null, null, pScopes, null, null));
    }

    /*************************************************************************
     * @see org.telvalor.slp.Locator#findServiceTypes(java.lang.String, java.util.Vector, java.util.Vector)
     ************************************************************************/
    @Override
    public ServiceLocationEnumeration findServiceTypes(final String pNamingAuthority, final Vector pScopes, final Vector pDirectoryAgent) throws ServiceLocationException {
        if (pNamingAuthority == null) { throw new IllegalArgumentException("Naming Authority"); }
        if (pScopes == null) { throw new IllegalArgumentException("scopes"); }

        // Same type request as above, sent to the caller's directory agents.
        return new ServiceLocationServiceTypeEnumeration(createMessages(9, null, pNamingAuthority, null, null, pScopes, null, pDirectoryAgent));
    }

    /*************************************************************************
     * @see org.telvalor.slp.Locator#findAttributes(org.telvalor.slp.ServiceURL, java.util.Vector, java.util.Vector)
     ************************************************************************/
    @Override
    public ServiceLocationEnumeration findAttributes(final ServiceURL pServiceUrl, final Vector pScopes, final Vector pAttributeIds) throws ServiceLocationException {
        if (pServiceUrl == null) { throw new IllegalArgumentException("serviceurl"); }
        if (pScopes == null) { throw new IllegalArgumentException("scopes"); }
        if (pAttributeIds == null) { throw new IllegalArgumentException("attributeIds"); }

        // The URL goes both into the message and into the wrapper, which therefore has the URL the
        // attributes were requested for.
        return new ServiceLocationAttributeEnumeration2(pServiceUrl, createMessages(6, null, null, pServiceUrl, null, pScopes, pAttributeIds, null));
    }

    /*************************************************************************
     * @see org.telvalor.slp.Locator#findAttributes(org.telvalor.slp.ServiceURL, java.util.Vector, java.util.Vector, java.util.Vector)
     ************************************************************************/
    @Override
    public ServiceLocationEnumeration findAttributes(final ServiceURL pServiceUrl, final Vector pScopes, final Vector pAttributeIds, final Vector pDirectoryAgents) throws ServiceLocationException {
        if (pServiceUrl == null) { throw new IllegalArgumentException("serviceurl"); }
        if (pScopes == null) { throw new IllegalArgumentException("scopes"); }
        if (pAttributeIds == null) { throw new IllegalArgumentException("attributeIds"); }

        // Same as the three-argument URL form, but the caller's directory agents override the
        // global list.
        return new ServiceLocationAttributeEnumeration2(pServiceUrl, createMessages(6, null, null, pServiceUrl, null, pScopes, pAttributeIds, pDirectoryAgents));
    }

    /*************************************************************************
     * @see org.telvalor.slp.Locator#findAttributes(org.telvalor.slp.ServiceType, java.util.Vector, java.util.Vector)
     ************************************************************************/
    @Override
    public ServiceLocationEnumeration findAttributes(final ServiceType pServiceType, final Vector pScopes, final Vector pAttributeIds) throws ServiceLocationException {
        if (pServiceType == null) { throw new IllegalArgumentException("servicetype"); }
        if (pScopes == null) { throw new IllegalArgumentException("scopes"); }
        if (pAttributeIds == null) { throw new IllegalArgumentException("attributeIds"); }

        // Type-based lookup uses a wrapper that gets no URL. If the type is the DA or SA type,
        // createMessages sends a service request instead of an attribute request.
        return new ServiceLocationAttributeEnumeration(createMessages(6, null, null, null, pServiceType, pScopes, pAttributeIds, null));
    }

    /*************************************************************************
     * @see org.telvalor.slp.Locator#findAttributes(org.telvalor.slp.ServiceType, java.util.Vector, java.util.Vector, java.util.Vector)
     ************************************************************************/
    @Override
    public ServiceLocationEnumeration findAttributes(final ServiceType pServiceType, final Vector pScopes, final Vector pAttributeIds, final Vector pDirectoryAgents) throws ServiceLocationException {
        if (pServiceType == null) { throw new IllegalArgumentException("servicetype"); }
        if (pScopes == null) { throw new IllegalArgumentException("scopes"); }
        if (pAttributeIds == null) { throw new IllegalArgumentException("attributeIds"); }

        // Same as the three-argument type form, sent to the caller's directory agents.
        return new ServiceLocationAttributeEnumeration(createMessages(6, null, null, null, pServiceType, pScopes, pAttributeIds, pDirectoryAgents));
    }
}
