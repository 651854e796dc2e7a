package org.telvalor.slp.internal;

import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.Locator;
import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

/**
 * Locator interface implementation 
 */
public class LocatorImpl implements Locator {

	// Locator's locale
	private Locale iLocale;
	// SLP configuration data
	private SLPConfig iConfig;

	/**
	 * LocatorImpl constructor 
	 * @param pLocale The Locator's locale
	 */
	LocatorImpl(Locale pLocale) {

		// iConfig is always null when the constructor starts, so the global configuration is
		// always taken here.
		if (iConfig == null)
			iConfig = SLPConfig.getGlobalSLPConfig();
		iLocale = pLocale;

	}

	/**
	 * Private method to create and send service requests
	 * 
	 * @param pFunctionCode  Function code for the request
	 * @param pQueryStr  LDAPv3 query string
	 * @param pNamingAuthority   Naming Authority
	 * @param pServiceUrl  Service whose attributes are requested, or null
	 * @param pServicetype  SLP Service being looked for
	 * @param pScopes  SLP Scopes configured
	 * @param pAttributeIds  Attributes requested
	 * @param pDiscoveryAgents  Discovery agents configured
	 * @return Vector<ServiceLocationMessage> Vector containing the reply messages 
	 * @throws ServiceLocationException Error up to the caller
	 */
	private Vector createMessages(int pFunctionCode, String pQueryStr, String pNamingAuthority, ServiceURL pServiceUrl, ServiceType pServicetype,
			Vector pScopes, Vector pAttributeIds, Vector pDiscoveryAgents) throws ServiceLocationException {
		// pServicetype may be null only with function code 9, as findServiceTypes passes it. The
		// function-code test below runs first, so equals is never called on it in that case.
		ServiceLocationMessage request = null;
		// Collect the DA addresses to send the request to
		Vector daAddresses = null;
		// Supplied discovery agents are preferred over the preconfigured DAs
		if (pDiscoveryAgents == null)
			daAddresses = SLPConfig.getGlobalSLPConfig().getPreconfiguredDAs();
		else
			daAddresses = pDiscoveryAgents;

		// Copy the scopes
		Vector saScopes = new Vector();
		// Public callers reject null scopes before reaching here; addAll throws on a null
		// collection.
		saScopes.addAll(pScopes);
		/*
		 * when looking for DAs (resp. SAs) with function code 1 (service request)
		 * or 6 (attribute request), always send a service request message; the
		 * query string is only used for function code 1
		 */
		if ((pFunctionCode == 1 || pFunctionCode == 6)
				&& (pServicetype.equals(SLPDefaults.DA_SERVICE_TYPE) || pServicetype
						.equals(SLPDefaults.SA_SERVICE_TYPE))) {
			// For a DA or SA type lookup, the query defaults to an empty string, so a null query
			// never reaches the message. Code 6 for these types is also sent as a service request
			// with an empty query, and pAttributeIds is not used.
			String query = "";
			if (pFunctionCode == 1) {
				if (pQueryStr != null) {
					query = pQueryStr;
				}
			}
			request = new SLPServiceRequestMessage(iLocale, pServicetype, pScopes, query);
		} else {
			switch (pFunctionCode) {
			case 1:
				// Outside DA and SA lookups, the query is passed as given; the public findServices
				// methods reject null first.
				request = new SLPServiceRequestMessage(iLocale, pServicetype, pScopes, pQueryStr);
				break;
			case 6:
				// A URL asks for the attributes of that one service, a type for those of all its services
				if (pServiceUrl != null)
					request = new SLPAttributeRequestMessage(iLocale, pServiceUrl, pScopes, pAttributeIds);
				else
					request = new SLPAttributeRequestMessage(iLocale, pServicetype, pScopes, pAttributeIds);
				break;
			case 9:
				// Code 9 uses only the naming authority and scopes; the service type, query and
				// attribute ids are ignored.
				request = new SLPServiceTypeRequestMessage(iLocale, pNamingAuthority, pScopes);
				break;
			default:
				break;
			}
		}

		// Dispatch the message and get the response
		return MessageDispatcher.dispatchUAMsg(daAddresses, request, SLPConfig.getMulticastAddress());
	}

	/**
	 * Find all services of the given service type in the specified scopes and
	 * matching the specified predicate.
	 * <p>
	 * The predicate represents a conjunction of attribute assertions, and thus
	 * all attribute assertions of the predicate must be satisfied.
	 * 
	 * @param pServicetype The type of the services
	 * @param pScopes A Vector of Scope strings, specifying the scopes in which the discovery should
	 *  take place
	 * @param pQuery LDAPv2 Query string
	 * @return A ServiceLocationEnumeration, containing the ServiceURL instances for the matching
	 *  service instances
	 * @throws ServiceLocationException Find services failed, exception error code specific of the problem
	 */
	@Override
	public synchronized ServiceLocationEnumeration findServices(ServiceType pServicetype, Vector pScopes, String pQuery)
			throws ServiceLocationException {
		// All three arguments are required. The query may be empty but not null, because
		// createMessages passes it on unchanged for ordinary service types.
		if (pServicetype == null)
			throw new IllegalArgumentException("null type");
		if (pScopes == null)
			throw new IllegalArgumentException("null scopes");
		if (pQuery == null)
			throw new IllegalArgumentException("null query");
		Vector servicesResponse = createMessages(1, pQuery, null, null, pServicetype,
				pScopes, null, null);
		// retrieve service url's from the SLPServiceMessages
		Vector result = new Vector();
		// The configured maximum caps the number of distinct URLs gathered across all replies.
		// Later replies are still scanned but add nothing once the cap is reached.
		int maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
		int totalServices = servicesResponse.size();
		for (int i = 0; i < totalServices; i++) {

			ServiceLocationMessage srvlocmsg = (ServiceLocationMessage) (servicesResponse.elementAt(i));
			// retrieve error code from the SLPServiceMessage
			short e = srvlocmsg.getErrorCode();
			// In case of error from SLPServiceReplyMessage, no any result
			// returned
			if (e != 0 && servicesResponse.size() == 1) {
				throw new ServiceLocationException(e);
			}

			Vector urlList = null;
			// A service reply adds its whole URL list; an SA or DA advert adds its single URL. Any
			// other message type adds nothing.
			if (srvlocmsg instanceof SLPServiceReplyMessage) {
				urlList = ((SLPServiceReplyMessage) srvlocmsg).getServiceURLs();
			} else if (srvlocmsg instanceof SLPSAAdvert) {
				urlList = new Vector();
				urlList.addElement(((SLPSAAdvert) srvlocmsg).getUrl());
			} else if (srvlocmsg instanceof SLPDAAdvert) {
				urlList = new Vector();
				urlList.addElement(((SLPDAAdvert) srvlocmsg).getUrl());
			}
			if (urlList != null) {
				int size = urlList.size();
				for (int m = 0; m < size; m++) {
					Object o = urlList.elementAt(m);
					// contains compares with equals, so a URL reported by several agents is kept
					// once, in first-seen order. With replies [a, b] then [b, c], a limit of 2
					// gives [a, b] and a limit of 3 gives [a, b, c].
					if (!result.contains(o) && result.size() < maxResults) {
						result.addElement(o);
					}

				}
			}
		}
		// Empty when no agent replied or no reply carried URLs.
		return new ServiceLocationEnumerator(result);
	}

	/**
	 * Find all services of the given service type in the specified scopes and
	 * matching the specified predicate, with specified list of Directory Agents.
	 * <p>
	 * The predicate represents a conjunction of attribute assertions, and thus
	 * all attribute assertions of the predicate must be satisfied.
	 * 
	 * @param pServicetype The type of the services
	 * @param pScopes A Vector of Scope strings, specifying the scopes in which the discovery should
	 *  take place
	 * @param pQuery LDAPv2 Query string
	 * @param pDiscoveryAgents List of directory agent address, in form IP address:port.
	 * @return A ServiceLocationEnumeration, containing the ServiceURL instances for the matching
	 *  service instances
	 * @throws ServiceLocationException Find services failed, exception error code specific of the problem
	 */
	@Override
	public synchronized ServiceLocationEnumeration findServices(ServiceType pServicetype, Vector pScopes, String pQuery,
			Vector pDiscoveryAgents) throws ServiceLocationException {
		if (pServicetype == null)
			throw new IllegalArgumentException("null type");
		if (pScopes == null)
			throw new IllegalArgumentException("null scopes");
		if (pQuery == null)
			throw new IllegalArgumentException("null query");
		// Same as the three-argument version, except the given agent addresses replace the
		// preconfigured DAs; a null list falls back to them.
		Vector servicesResponse = createMessages(1, pQuery, null, null, pServicetype,
				pScopes, null, pDiscoveryAgents);

		// retrieve service url's from the SLPServiceMessages
		Vector result = new Vector();
		// Same cap on distinct URLs as in the three-argument version.
		int maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
		int totalServices = servicesResponse.size();
		for (int i = 0; i < totalServices; i++) {
			ServiceLocationMessage srvlocmsg = (ServiceLocationMessage) (servicesResponse.elementAt(i));
			// retrieve error code from the SLPServiceMessage
			short e = srvlocmsg.getErrorCode();
			// In case of error from SLPServiceReplyMessage, no any result
			// returned
			if (e != 0 && servicesResponse.size() == 1) {
				throw new ServiceLocationException(e);
			}

			Vector urlList = null;
			if (srvlocmsg instanceof SLPServiceReplyMessage) {
				urlList = ((SLPServiceReplyMessage) srvlocmsg).getServiceURLs();
			} else if (srvlocmsg instanceof SLPSAAdvert) {
				urlList = new Vector();
				urlList.addElement(((SLPSAAdvert) srvlocmsg).getUrl());
			} else if (srvlocmsg instanceof SLPDAAdvert) {
				urlList = new Vector();
				urlList.addElement(((SLPDAAdvert) srvlocmsg).getUrl());
			}
			if (urlList != null) {
				int size = urlList.size();
				for (int m = 0; m < size; m++) {
					Object o = urlList.elementAt(m);
					// Deduplicated by equals and capped, as in the three-argument version.
					if (!result.contains(o) && result.size() < maxResults) {
						result.addElement(o);
					}

				}
			}
		}
		return new ServiceLocationEnumerator(result);
	}

	/**
	 * Find all service types that have services registered in the specified
	 * scopes.
	 * <p>
	 * The Naming Authority string controls the set of registered service types
	 * returned. If the Naming Authority string is set to "null", then returned
	 * set of service types contains service types associated with the default
	 * naming authority for the scopes specified. (the IANA Naming Authority)
	 * <p>
	 * If the Naming Authority string is set to "*", then the returned set of
	 * service types contains all service types of all Naming Authorities for
	 * the default language.
	 * <p>
	 * Note: If the Naming Authority string is set to "*", then the <i>service
	 * types</i> in the returned ServiceType instances are opaque strings to
	 * identify the service types; these strings should be used only for passing
	 * back as input to the SLP SrvTypeRqst message.  They should not be parsed
	 * into abstract/concrete type names.
	 * 
	 * @param pNamingAuthority  The naming authority to select
	 * @param pScopes  A Vector of Scope strings, specifying the scopes in which the service
	 *  types are to be advertised
	 * @return A ServiceLocationEnumeration instance, containing the ServiceType instances for
	 *  matching service instances
	 * @throws ServiceLocationException FindServiceTypes failed, failure error code specific of the problem
	 */
	@Override
	public ServiceLocationEnumeration findServiceTypes(String pNamingAuthority, Vector pScopes)
			throws ServiceLocationException {
		// A null naming authority is rejected here, so only a non-null string reaches the request.
		if (pNamingAuthority == null)
			throw new IllegalArgumentException("Naming Authority");
		if (pScopes == null)
			throw new IllegalArgumentException("scopes");
		// Send the request and get the response
		Vector servicesTypeResponse = createMessages(9, null, pNamingAuthority,
				null, null, pScopes, null, null);

		Vector result = new Vector();
		// retrieve the Service Types from the vector
		int totalResponses = servicesTypeResponse.size();
		int maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
		for (int i = 0; i < totalResponses; i++) {
			// Every reply to a code 9 request is cast to a service type reply; any other message
			// type fails the cast.
			SLPServiceTypeReplyMessage srvtype = (SLPServiceTypeReplyMessage) servicesTypeResponse.elementAt(i);
			// retrieve error code from SLPServiceTypeReplyMessage
			short e = srvtype.getErrorCode();
			if (e != 0 && servicesTypeResponse.size() == 1)
				throw new ServiceLocationException(e);
			Vector typeList = srvtype.getServiceTypes();
			if (typeList != null) {
				int size = typeList.size();
				for (int m = 0; m < size; m++) {
					Object o = typeList.elementAt(m);
					// Service types are deduplicated by equals and capped at the configured
					// maximum, in first-seen order.
					if (!result.contains(o) && result.size() < maxResults) {
						result.addElement(o);
					}

				}
			}
		}
		return new ServiceLocationEnumerator(result);
	}

	/**
	 * Get the attributes registered for a service.
	 * <p>
	 * The returned Vector must contain exactly one element for each requested
	 * attribute.
	 * <p>
	 * All the attributes returned must belong to the locale of this instance of
	 * an SLP service.
	 * 
	 * @param pServiceUrl The URL of the service for which the attributes are sought.
	 * @param pScopes A Vector of Scope strings, specifying the scopes in which the discovery should
	 *  take place
	 * @param pAttributeIds The list of attribute ids of the attributes sought. The attributes must
	 *  belong to the locale of this instance of an SLP service (as given the
	 *  getLocale() method)
	 * @return A ServiceLocationEnumeration containing the attributes ; if no attributes are
	 *  requested, the Vector is empty (the Vector must not contain any elements). 
	 * @throws ServiceLocationException FindAttributes failed, failure error code specific of the problem
	 */
	@Override
	public ServiceLocationEnumeration findAttributes(ServiceURL pServiceUrl, Vector pScopes, Vector pAttributeIds)
			throws ServiceLocationException {
		if (pServiceUrl == null)
			throw new IllegalArgumentException("serviceurl");
		if (pScopes == null)
			throw new IllegalArgumentException("scopes");
		if (pAttributeIds == null)
			throw new IllegalArgumentException("attributeIds");

		// The request names the URL, so an attribute reply holds that service's attributes. For the
		// DA and SA types it goes out as a service request by the URL's type, and the adverts are
		// matched back to the URL.
		Vector responseMsg = createMessages(6, null, null, pServiceUrl, pServiceUrl
				.getServiceType(), pScopes, pAttributeIds, null);

		// Starts empty, so when no reply matches the result is an empty enumeration.
		Vector attrList = new Vector();
		int totalResponses = responseMsg.size();
		int maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
		// At most one reply is used. The loop stops at the first attribute reply, at the first SA
		// or DA advert whose URL equals pServiceUrl, or at any other message type. Adverts for
		// other URLs are skipped.
		int i = 0;
		// take the attributes of the first usable response
		while (i < totalResponses) {
			// A non-zero error code throws only when it comes from the sole reply. With several
			// replies the error is ignored and the reply is still examined.
			ServiceLocationMessage srvloc = (ServiceLocationMessage) responseMsg.elementAt(i);
			// retrieve error code from the SLPServiceMessage
			short e = srvloc.getErrorCode();
			// In case of error from SLPServiceReplyMessage, no any result
			// returned
			if (e != 0 && responseMsg.size() == 1)
				throw new ServiceLocationException(e);

			if (!(srvloc instanceof SLPAttributeReplyMessage)) {
				if (srvloc instanceof SLPSAAdvert) {
					SLPSAAdvert saAdvert = (SLPSAAdvert) srvloc;
					if (pServiceUrl.equals(saAdvert.getUrl())) {
						attrList = saAdvert.getAttributes();
						break;
					}
				} else if (srvloc instanceof SLPDAAdvert) {
					SLPDAAdvert daAdvert = (SLPDAAdvert) srvloc;
					if (pServiceUrl.equals(daAdvert.getUrl())) {
						attrList = daAdvert.getAttributes();
						break;
					}
				} else {
					break;
				}
			} else {
				attrList = ((SLPAttributeReplyMessage) srvloc).getAttributeList();
				break;
			}
			i++;
		}

		// setSize drops the tail beyond the configured maximum. For example, 7 attributes with a
		// limit of 5 keep the first 5.
		if (attrList.size() > maxResults)
			attrList.setSize(maxResults);

		return new ServiceLocationEnumerator(attrList);
	}

	/**
	 * Get the attributes of all the services of the specified service type in
	 * the specified scopes and matching the specified predicate.
	 * <p>
	 * The predicate represents a conjunction of attribute assertions, and thus
	 * all attribute assertions of the predicate must be satisfied.
	 * <p>
	 * Unlike the findAttributes method, which returns the attributes on a
	 * per-service basis, this method returns a flat merged list of all
	 * attributes of all services of the service type.
	 * 
	 * @param pServiceType The type of the services
	 * @param pScopes A Vector of Scope strings, specifying the scopes in which the discovery should
	 *  take place
	 * @param pAttributeIds The list of attribute ids of the attributes sought. The attributes must
	 *  belong to the locale of this instance of an SLP service (as given the getLocale() method)
	 * @return A ServiceLocationEnumeration containing the attributes; if no attributes are requested,
	 *  the Vector is empty (the Vector must not contain any elements). 
	 * @throws ServiceLocationException FindAttributes failed
	 */
	@Override
	public ServiceLocationEnumeration findAttributes(ServiceType pServiceType, Vector pScopes, Vector pAttributeIds)
			throws ServiceLocationException {
		if (pServiceType == null)
			throw new IllegalArgumentException("servicetype");
		if (pScopes == null)
			throw new IllegalArgumentException("scopes");
		if (pAttributeIds == null)
			throw new IllegalArgumentException("attributeIds");

		// pServiceType is never null here, so the DA and SA check in createMessages can compare
		// against it.
		Vector responseMsg = createMessages(6, null, null, null, pServiceType, pScopes,
				pAttributeIds, null);

		Vector results = new Vector();
		int totalResponses = responseMsg.size();
		int maxResults = SLPConfig.getGlobalSLPConfig().getMaximumResults();
		// The limit is checked per reply and per attribute, so at most maxResults attributes are
		// returned. For example, a limit of 3 with replies of 2 and 2 attributes keeps both from
		// the first and one from the second.
		for (int i = 0; i < totalResponses && results.size() < maxResults; i++) {
			// Same sole-reply error rule as the URL variant of findAttributes.
			ServiceLocationMessage srvlocmsg = (ServiceLocationMessage) responseMsg.elementAt(i);
			// retrieve error code from the SLPServiceMessage
			short e = srvlocmsg.getErrorCode();
			// In case of error from SLPServiceReplyMessage, no any result
			// returned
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
				// Attributes are appended without deduplication, so the same attribute from
				// several services appears once per service.
				results.add(attrList.elementAt(l));
				if (results.size() >= maxResults) {
					break;
				}
			}
		}

		return new ServiceLocationEnumerator(results);

	}

	/**
	 * Get the locale for the service that this instance of an SLP service is
	 * advertising.
	 * 
	 * @return The SLP service a locale
	 */
	@Override
	public Locale getLocale() {
		return iLocale;
	}

	/**
	 * Find all service types that have services registered in the specified
	 * scopes with specified list of Directory Agents.
	 * <p>
	 * The Naming Authority string controls the set of registered service types
	 * returned. If the Naming Authority string is set to "null", then returned
	 * set of service types contains service types associated with the default
	 * naming authority for the scopes specified. (the IANA Naming Authority)
	 * <p>
	 * If the Naming Authority string is set to "*", then the returned set of
	 * service types contains all service types of all Naming Authorities for
	 * the default language.
	 * <p>
	 * Note: If the Naming Authority string is set to "*", then the <i>service
	 * types</i> in the returned ServiceType instances are opaque strings to
	 * identify the service types; these strings should be used only for passing
	 * back as input to the SLP SrvTypeRqst message.  They should not be parsed
	 * into abstract/concrete type names.
	 * 
	 * @param pNamingAuthority The naming authority to select
	 * @param pScopes The Vector of Scope strings, specifying the scopes in which the service
	 *  types are to be advertised
	 * @param pDirectoryAgent The List of Directory Agents, specifying the scopes in which the
	 *  service types are to be advertised
	 * @return ServiceLocationEnumeration instance, containing the ServiceType instances for
	 *  matching service instances 
	 * @throws ServiceLocationException FindServiceTypes failed
	 */
	@Override
	public ServiceLocationEnumeration findServiceTypes(String pNamingAuthority, Vector pScopes, Vector pDirectoryAgent)
			throws ServiceLocationException {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Get the attributes registered for a service.
	 * <p>
	 * The returned Vector must contain exactly one element for each requested
	 * attribute.
	 * <p>
	 * All the attributes returned must belong to the locale of this instance of
	 * an SLP service.
	 * 
	 * @param pURL The URL of the service for which the attributes are sought.
	 * @param pScopes The Vector of Scope strings, specifying the scopes in which the
	 *  discovery should take place
	 * @param pAttributeIds The list of attribute ids of the attributes sought. The attributes must
	 *  belong to the locale of this instance of an SLP service (as given the getLocale() method)
	 * @param pDirectoryAgents The list of Directory Agents, specifying the scopes in which the
	 *  discovery should take place
	 * @return A ServiceLocationEnumeration, containing the attributes; if no attributes are
	 *  requested, the Vector is empty (the Vector must not contain any elements) 
	 * @throws ServiceLocationException FindAttributes failed
	 */
	@Override
	public ServiceLocationEnumeration findAttributes(ServiceURL pURL, Vector pScopes, Vector pAttributeIds,
			Vector pDirectoryAgents) throws ServiceLocationException {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Get the attributes of all the services of the specified service type in
	 * the specified scopes and matching the specified predicate.
	 * <p>
	 * The predicate represents a conjunction of attribute assertions, and thus
	 * all attribute assertions of the predicate must be satisfied.
	 * <p>
	 * Unlike the findAttributes method, which returns the attributes on a
	 * per-service basis, this method returns a flat merged list of all
	 * attributes of all services of the service type.
	 * 
	 * @param pType The type of the services sought. If the value is "null", then this method behaves
	 *  as the findServiceTypes method would with the naming authority string set to null; it returns
	 *  the attributes of all service types in the naming authority defined as "the default naming
	 *  authority for the default locale". It is anticipated that the Locator is unlikely to support
	 *  default attributes and hence it is unlikely that this definition of null will be useful.
	 *  To find the attributes of service types of other naming authorities, this method must be
	 *  explicitly used with a param service type ("service:foo.bar") whose naming is that space.
	 * @param pScopes The scopes, expressed as a Vector of Scope strings, in which the discovery
	 *  should take place
	 * @param pAttributeIds The attribute ids of the attributes that are sought; the attributes must
	 *  belong to the locale of this instance of an SLP service (as given the getLocale() method)
	 * @param pDirectoryAgents The list of Directory Agents, specifying the scopes in which the service
	 *  types are to be advertised
	 * @return A ServiceLocationEnumeration, containing the attributes; if no attributes are
	 *  requested, the Vector is empty (the Vector must not contain any elements)
	 * @throws ServiceLocationException FindAttributes failed
	 */
	@Override
	public ServiceLocationEnumeration findAttributes(ServiceType pType, Vector pScopes, Vector pAttributeIds,
			Vector pDirectoryAgents) throws ServiceLocationException {
		throw new RuntimeException("not implemented");
	}
}
