package org.telvalor.slp.internal;

import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.Locator;
import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

/**
 * <dl> <dt>Module:</dt> <dd>SLP specification implementation</dd>
 * <dt>Specification:</dt> <dd>Service Location Protocol (SLP) version 2 (RFC 2608)</dd>
 * </dl>
 * 
 * Implementation of Locator interface
 * 
 */
public class LocatorImpl implements Locator {

    // Attributes

    /**
     * the Configuration
     */
    private SLPConfig iConfig;

    /**
     * The Locale
     */
    private Locale iLocale;

    // Constructors

    /**
     * LocatorImpl constructor
     * 
     * @param pLocale
     */
    LocatorImpl(Locale pLocale) {
        // Fields start out null in a constructor, so this test always passes and every instance
        // uses the global configuration.
        if (iConfig == null) {
            iConfig = SLPConfig.getGlobalSLPConfig();
        }
        iLocale = pLocale;
    }

    // Methods
    /**
     * Build the UA messages
     * 
     * @param pFunctionCode
     * @param pQueryStr
     * @param pNamingAuthority
     * @param pServiceUrl the service whose attributes are asked, or null
     * @param pServicetype
     * @param pScopes
     * @param pAttributeIds
     * @param pDiscoveryAgents
     * @return message list
     * @throws ServiceLocationException
     */
    private Vector createMessages(int pFunctionCode, String pQueryStr, String pNamingAuthority,
            ServiceURL pServiceUrl, ServiceType pServicetype, Vector pScopes, Vector pAttributeIds, Vector pDiscoveryAgents)
            throws ServiceLocationException {
        // build the request message
        ServiceLocationMessage request = null;
        // Only a null pDiscoveryAgents falls back to the preconfigured DAs. A non-null vector,
        // even an empty one, is used as given.
        Vector daAddresses = null;
        if (pDiscoveryAgents == null)
            daAddresses = SLPConfig.getGlobalSLPConfig().getPreconfiguredDAs();
        else
            daAddresses = pDiscoveryAgents;
        // addAll throws NullPointerException on a null vector, so pScopes must never be null here.
        // The public callers check this first.
        Vector saScopes = new Vector();
        saScopes.addAll(pScopes);
        // If it is a findServices based on a DA or SA type I will end
        // up
        // converting it to a dumb query based on SLPDefaults.DA_SERVICE_TYPE
        // and SLPDefaults.SA_SERVICE_TYPE
        // (1 = service request, 6 = attribute request, 9 = service type request)
        if ((pFunctionCode == 1 || pFunctionCode == 6)
                && (pServicetype.equals(SLPDefaults.DA_SERVICE_TYPE) || pServicetype
                        .equals(SLPDefaults.SA_SERVICE_TYPE))) {
            // For the DA and SA service types, both service and attribute requests go out as plain
            // service requests. Only a service request keeps its query. An attribute request gets
            // "", and its attribute ids are not sent. This is why the find methods also accept
            // SLPSAAdvert and SLPDAAdvert replies.
            String query = "";
            if (pFunctionCode == 1 && pQueryStr != null)
                query = pQueryStr;
            request = new SLPServiceRequestMessage(iLocale, pServicetype, pScopes, query);
        } else {
            // A function code other than 1, 6 or 9 matches no case, so request stays null when it
            // reaches the dispatcher.
            switch (pFunctionCode) {
            case 1:
                // We are looking for a service
                request = new SLPServiceRequestMessage(iLocale, pServicetype, pScopes, pQueryStr);
                break;
            case 9:
                // We are looking for the list of services present
                request = new SLPServiceTypeRequestMessage(iLocale, pNamingAuthority, pScopes);
                break;
            case 6:
                // A URL asks for the attributes of that one service, a type for those of all its services
                if (pServiceUrl != null)
                    request = new SLPAttributeRequestMessage(iLocale, pServiceUrl, pScopes,
                            pAttributeIds);
                else
                    request = new SLPAttributeRequestMessage(iLocale, pServicetype, pScopes,
                            pAttributeIds);
                break;
            }
        }
        // use the MessageDispatcher to send the request message
        // and retrieve all replies aggregated in a Vector.
        return MessageDispatcher.dispatchUAMsg(daAddresses, request, SLPConfig
                .getMulticastAddress());
    }

    // Locator implementation

    /**
     * @see org.telvalor.slp.Locator#findServices(org.telvalor.slp.ServiceType,
     *      java.util.Vector, java.lang.String)
     */
    public synchronized ServiceLocationEnumeration findServices(ServiceType pServicetype,
            Vector pScopes, String pQuery) throws ServiceLocationException {
        if (pServicetype == null) {
            throw new IllegalArgumentException("null type");
        }
        if (pScopes == null) {
            throw new IllegalArgumentException("null scopes");
        }
        if (pQuery == null) {
            throw new IllegalArgumentException("null query");
        }
        // Replies from several agents are merged into one list. Later duplicates (by equals) are
        // dropped, and the list is capped at maxResults in arrival order. Example: with maxResults
        // 2 and replies [a, b] then [b, c], the result is [a, b].
        Vector servicesResponse = createMessages(1, pQuery, null, null, pServicetype,
                pScopes, null, null);
        // We organize the results in a way to present a result
        // that is unique to the outside world and not dependent
        // on the number of discovery agents and ignore the duplicates
        Vector result = new Vector();
        int maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
        int totalServices = servicesResponse.size();
        for (int i = 0; i < totalServices; i++) {
            ServiceLocationMessage srvlocmsg = (ServiceLocationMessage) servicesResponse
                    .elementAt(i);
            short e = srvlocmsg.getErrorCode();
            if (e != 0 && servicesResponse.size() == 1)
                throw new ServiceLocationException(e);
            Vector urlList = null;
            // A service reply contributes its URL list, and an SA or DA advert contributes its own
            // single URL. Any other message type contributes nothing.
            if (srvlocmsg instanceof SLPServiceReplyMessage)
                urlList = ((SLPServiceReplyMessage) srvlocmsg).getServiceURLs();
            else if (srvlocmsg instanceof SLPSAAdvert) {// found an SA
                urlList = new Vector();
                urlList.addElement(((SLPSAAdvert) srvlocmsg).getUrl());
            } else if (srvlocmsg instanceof SLPDAAdvert) {// found a DA
                urlList = new Vector();
                urlList.addElement(((SLPDAAdvert) srvlocmsg).getUrl());
            }
            if (urlList != null) {
                int size = urlList.size();
                for (int m = 0; m < size; m++) {
                    // only add the ServiceUrl if it is not already in there
                    // (can
                    // happen if there are several different DAs answering the
                    // same query, then we get several copies of the same
                    // urls)
                    Object o = urlList.elementAt(m);
                    // contains is a linear scan, so merging n URLs costs on the order of n squared
                    // comparisons.
                    if (!result.contains(o) && result.size() < maxResults)
                        result.addElement(o);
                }
            }
        }
        return new ServiceLocationEnumerator(result);
    }
    /**
     * Same as the three-argument findServices, but the request goes to pDiscoveryAgents. Null here
     * means the preconfigured DAs.
     */
    public synchronized ServiceLocationEnumeration findServices(ServiceType pServicetype,
            Vector pScopes, String pQuery, Vector pDiscoveryAgents)
            throws ServiceLocationException {
        if (pServicetype == null) {
            throw new IllegalArgumentException("null type");
        }
        if (pScopes == null) {
            throw new IllegalArgumentException("null scopes");
        }
        if (pQuery == null) {
            throw new IllegalArgumentException("null query");
        }
        Vector servicesResponse = createMessages(1, pQuery, null, null, pServicetype,
                pScopes, null, pDiscoveryAgents);
        // We organize the results in a way to present a result
        // that is unique to the outside world and not dependent
        // on the number of discovery agents and ignore the duplicates
        Vector result = new Vector();
        int maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
        int totalServices = servicesResponse.size();
        for (int i = 0; i < totalServices; i++) {
            ServiceLocationMessage srvlocmsg = (ServiceLocationMessage) servicesResponse
                    .elementAt(i);
            short e = srvlocmsg.getErrorCode();
            if (e != 0 && servicesResponse.size() == 1)
                throw new ServiceLocationException(e);
            Vector urlList = null;
            if (srvlocmsg instanceof SLPServiceReplyMessage)
                urlList = ((SLPServiceReplyMessage) srvlocmsg).getServiceURLs();
            else if (srvlocmsg instanceof SLPSAAdvert) {// found an SA
                urlList = new Vector();
                urlList.addElement(((SLPSAAdvert) srvlocmsg).getUrl());
            } else if (srvlocmsg instanceof SLPDAAdvert) {// found a DA
                urlList = new Vector();
                urlList.addElement(((SLPDAAdvert) srvlocmsg).getUrl());
            }
            if (urlList != null) {
                int size = urlList.size();
                for (int m = 0; m < size; m++) {
                    // only add the ServiceUrl if it is not already in there
                    // (can
                    // happen if there are several different DAs answering the
                    // same query, then we get several copies of the same
                    // urls)
                    Object o = urlList.elementAt(m);
                    if (!result.contains(o) && result.size() < maxResults)
                        result.addElement(o);
                }
            }
        }
        return new ServiceLocationEnumerator(result);
    }
    /**
     * @see org.telvalor.slp.Locator#getLocale()
     */
    public Locale getLocale() {
        return iLocale;
    }

    /**
     * @see org.telvalor.slp.Locator#findServiceTypes(java.lang.String,
     *      java.util.Vector)
     */
    public ServiceLocationEnumeration findServiceTypes(String pNamingAuthority, Vector pScopes)
            throws ServiceLocationException {
        if (pNamingAuthority == null) {
            throw new IllegalArgumentException("Naming Authority");
        }
        if (pScopes == null) {
            throw new IllegalArgumentException("scopes");
        }
        // Every reply is cast to SLPServiceTypeReplyMessage, so a reply of any other type throws
        // ClassCastException.
        Vector servicesTypeResponse = createMessages(9, null,
                pNamingAuthority, null, null, pScopes, null, null);

        // Collect all the urls and eliminate repetitions
        // The results need to be unique (eliminate repetitions) and then limit
        // the number of entries to the maximum value
        Vector result = new Vector();
        int totalResponses = servicesTypeResponse.size();
        int maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
        for (int i = 0; i < totalResponses; i++) {
            SLPServiceTypeReplyMessage srvtype = (SLPServiceTypeReplyMessage) servicesTypeResponse
                    .elementAt(i);
            short e = srvtype.getErrorCode();
            if (e != 0 && servicesTypeResponse.size() == 1)
                throw new ServiceLocationException(e);
            // A reply with a null type list is skipped. Types are deduplicated and capped at
            // maxResults exactly as in findServices.
            Vector typeList = srvtype.getServiceTypes();
            if (typeList != null) {
                int size = typeList.size();
                for (int m = 0; m < size; m++) {
                    // only add the ServiceUrl if it is not already in there (can
                    // happen if there are several different DAs answering the
                    // same query, then we get several copies of the same urls)
                    Object o = typeList.elementAt(m);
                    if (!result.contains(o) && result.size() < maxResults)
                        result.addElement(o);
                }
            }
        }

        return new ServiceLocationEnumerator(result);
    }

    /**
     * @see org.telvalor.slp.Locator#findAttributes(org.telvalor.slp.ServiceURL,
     *      java.util.Vector, java.util.Vector)
     */
    public ServiceLocationEnumeration findAttributes(ServiceURL pServiceUrl,
            Vector pScopes, Vector pAttributeIds) throws ServiceLocationException {
        Vector responseMsg;
        int i;
        ServiceLocationMessage srvloc;
        short e;
        Vector attrList = new Vector();
        int maxResults = 0, totalResponses = 0;

        if (pServiceUrl == null) {
            throw new IllegalArgumentException("serviceurl");
        }

        if (pScopes == null) {
            throw new IllegalArgumentException("scopes");
        }

        if (pAttributeIds == null) {
            throw new IllegalArgumentException("attributeIds");
        }
        // The request names the URL, so an attribute reply holds that service's attributes. For
        // the DA and SA types it goes out as a service request by the URL's type, and only the
        // advert of this URL is taken. Only the first accepted reply is used.
        responseMsg = createMessages(6, null, null, pServiceUrl,
                pServiceUrl.getServiceType(), pScopes, pAttributeIds, null);
        totalResponses = responseMsg.size();
        maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();

        for (i = 0; i < totalResponses; i++) {
            srvloc = (ServiceLocationMessage) responseMsg.elementAt(i);
            e = srvloc.getErrorCode();
            // The error is thrown only when it comes in the sole reply. With several replies, a
            // reply carrying an error code is processed like any other.
            if (e != 0 && responseMsg.size() == 1)
                throw new ServiceLocationException(e);

            // An attribute reply is taken as is. An SA or DA advert is taken only when its URL
            // equals pServiceUrl; otherwise the loop moves on to the next reply. A reply of any
            // other type leaves attrList unchanged and still ends the loop.
            if (srvloc instanceof SLPAttributeReplyMessage) {
                attrList = ((SLPAttributeReplyMessage) srvloc).getAttributeList();
            } else if (srvloc instanceof SLPSAAdvert) {
                // We have an SAAdvert, see if the connection string is the one
                // we
                // are looking for
                SLPSAAdvert saAdvert = (SLPSAAdvert) srvloc;
                if (!pServiceUrl.equals(saAdvert.getUrl()))
                    continue;
                else
                    attrList = saAdvert.getAttributes();
            } else if (srvloc instanceof SLPDAAdvert) {
                // We have an DAAdvert, see if the connection string is the one
                // we
                // are looking for
                SLPDAAdvert daAdvert = (SLPDAAdvert) srvloc;
                if (!pServiceUrl.equals(daAdvert.getUrl()))
                    continue;
                else
                    attrList = daAdvert.getAttributes();
            }

            // Once we have the matching attributes we truncate the Vector to
            // maxAttributes and get out of the loop
            if (attrList.size() > maxResults)
                attrList.setSize(maxResults);
            // Ends the loop after the first accepted reply, so later replies are ignored. The
            // setSize above truncates the list. Example: with maxResults 3 and 5 attributes, the
            // first 3 are kept.
            break;
        }
        return new ServiceLocationEnumerator(attrList);
    }

    /**
     * @see org.telvalor.slp.Locator#findAttributes(org.telvalor.slp.ServiceType,
     *      java.util.Vector, java.util.Vector)
     */
    public ServiceLocationEnumeration findAttributes(ServiceType pServiceType,
            Vector pScopes, Vector pAttributeIds) throws ServiceLocationException {
        Vector responseMsg;
        int i;
        ServiceLocationMessage srvlocmsg;
        short e;
        // If maxResults is 0 or less, the loop below never runs and the result is empty.
        Vector results = new Vector();
        int maxResults = 0, totalResponses = 0;

        if (pServiceType == null) {
            throw new IllegalArgumentException("servicetype");
        }

        if (pScopes == null) {
            throw new IllegalArgumentException("scopes");
        }

        if (pAttributeIds == null) {
            throw new IllegalArgumentException("attributeIds");
        }
        responseMsg = createMessages(6, null, null, null,
                pServiceType, pScopes, pAttributeIds, null);

        totalResponses = responseMsg.size();
        maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
        // Attributes from all replies are concatenated without removing duplicates, and collection
        // stops once maxResults is reached. Example: with maxResults 4 and two replies of 3
        // attributes each, the result holds 3 + 1 = 4.
        for (i = 0; i < totalResponses && results.size() < maxResults; i++) {
            srvlocmsg = (ServiceLocationMessage) responseMsg.elementAt(i);
            e = srvlocmsg.getErrorCode();
            if (e != 0 && responseMsg.size() == 1)
                throw new ServiceLocationException(e);

            Vector attrList = null;
            if (srvlocmsg instanceof SLPAttributeReplyMessage) {
                attrList = ((SLPAttributeReplyMessage) srvlocmsg).getAttributeList();
            } else if (srvlocmsg instanceof SLPSAAdvert) {
                attrList = ((SLPSAAdvert) srvlocmsg).getAttributes();
            } else if (srvlocmsg instanceof SLPDAAdvert) {
                attrList = ((SLPDAAdvert) srvlocmsg).getAttributes();
            }
            // A reply of any other type adds no attributes
            int size = attrList == null ? 0 : attrList.size();
            for (int l = 0; l < size; l++) {
                results.add(attrList.elementAt(l));
                // Leaves the inner loop. The outer loop condition then stops further replies from
                // being read.
                if (results.size() >= maxResults)
                    break;
            }
        }
        return new ServiceLocationEnumerator(results);
    }

    public ServiceLocationEnumeration findAttributes(ServiceType pType, Vector pScopes,
            Vector pAttributeIds, Vector pDirectoryAgents) throws ServiceLocationException {
        throw new RuntimeException("not implemented");
    }

    public ServiceLocationEnumeration findAttributes(ServiceURL pURL, Vector pScopes,
            Vector pAttributeIds, Vector pDirectoryAgents) throws ServiceLocationException {
        throw new RuntimeException("not implemented");
    }

    public ServiceLocationEnumeration findServiceTypes(String pNamingAuthority, Vector pScopes,
            Vector pDirectoryAgent) throws ServiceLocationException {
        throw new RuntimeException("not implemented");
    }

}
