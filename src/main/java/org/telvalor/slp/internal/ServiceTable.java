package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

import org.telvalor.slp.ServiceLocationAttribute;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

/**
 * The SA's registrations, shared by every request handler, and the answers to requests made from
 * them. Every reply goes through the request's makeReply.
 */
class ServiceTable {

    /**
     * ServiceURL to the SLPServiceRegistration that holds its type, scopes and attributes.
     */
    private static final Hashtable cRegistrations = new Hashtable();

    /**
     * Seconds since 1970 when the daemon started, the timestamp of its DA adverts.
     */
    private static final int cBootTimestamp = (int) (System.currentTimeMillis() / 1000);

    /**
     * A fresh registration replaces the URL's entry. An update adds or replaces attributes of a
     * registered URL, and is error 13 for one that isn't.
     */
    ServiceLocationMessage register(SLPServiceRegistration pRegistration) {
        ServiceLocationMessage reply = pRegistration.makeReply(false);
        synchronized (cRegistrations) {
            SLPServiceRegistration registered = (SLPServiceRegistration) cRegistrations.get(pRegistration.getUrl());
            if (pRegistration.getHeader().isFresh()) {
                cRegistrations.put(pRegistration.getUrl(), pRegistration);
            } else if (registered == null) {
                reply.getHeader().setErrorCode((short) 13);
            } else {
                for (Object attribute : pRegistration.getAttributes()) {
                    removeAttributes(registered.getAttributes(), ((ServiceLocationAttribute) attribute).getId());
                    registered.getAttributes().addElement(attribute);
                }
            }
        }
        return reply;
    }

    /**
     * With no tags the URL is dropped; with tags, only those attributes.
     */
    ServiceLocationMessage deregister(SLPServiceDeregistration pDeregistration) {
        synchronized (cRegistrations) {
            SLPServiceRegistration registered = (SLPServiceRegistration) cRegistrations.get(pDeregistration.getUrl());
            if (pDeregistration.getTags().isEmpty()) {
                cRegistrations.remove(pDeregistration.getUrl());
            } else if (registered != null) {
                for (Object tag : pDeregistration.getTags()) {
                    removeAttributes(registered.getAttributes(), (String) tag);
                }
            }
        }
        return pDeregistration.makeReply();
    }

    /**
     * The URLs of the type asked, or of a type whose abstract type it is, in a common scope, whose
     * attributes match the LDAPv3 predicate. An empty predicate matches all; one that doesn't
     * parse is error 2.
     */
    ServiceLocationMessage findServices(SLPServiceRequestMessage pRequest) {
        Vector urls = new Vector();
        try {
            Filter filter = pRequest.getQuery().trim().isEmpty() ? null : Filter.create(pRequest.getQuery());
            for (SLPServiceRegistration registration : inScopes(pRequest.getHeader().getScopes())) {
                if (isOfType(registration, pRequest.getServiceType())
                        && (filter == null || matches(filter, registration.getAttributes()))) {
                    urls.addElement(registration.getUrl());
                }
            }
        } catch (LDAPException e) {
            return pRequest.getHeader().makeErrorReply(new ServiceLocationException((short) 2, e));
        }
        return pRequest.makeReply(urls);
    }

    /**
     * The types registered in a common scope: naming authority "" gives IANA types only, "*" all,
     * any other that authority's.
     */
    ServiceLocationMessage findServiceTypes(SLPServiceTypeRequestMessage pRequest) {
        Vector types = new Vector();
        String namingAuthority = pRequest.getNamingAuthority();
        for (SLPServiceRegistration registration : inScopes(pRequest.getHeader().getScopes())) {
            ServiceType type = registration.getUrl().getServiceType();
            if ((namingAuthority.equals("*") || type.getNamingAuthority().equalsIgnoreCase(namingAuthority))
                    && !types.contains(type)) {
                types.addElement(type);
            }
        }
        return pRequest.makeReply(types);
    }

    /**
     * The attributes of a URL, or of every service of a type, in a common scope: only the ids
     * asked, all when none.
     */
    ServiceLocationMessage findAttributes(SLPAttributeRequestMessage pRequest) {
        Vector attributes = new Vector();
        Vector serialized = new Vector();
        for (SLPServiceRegistration registration : inScopes(pRequest.getHeader().getScopes())) {
            if (pRequest.getUrl() != null ? !registration.getUrl().equals(pRequest.getUrl())
                    : !isOfType(registration, new ServiceType(pRequest.getServiceType()))) {
                continue;
            }
            for (Object element : registration.getAttributes()) {
                ServiceLocationAttribute attribute = (ServiceLocationAttribute) element;
                if ((pRequest.getTags().isEmpty() || containsIgnoreCase(pRequest.getTags(), attribute.getId()))
                        && !serialized.contains(attribute.serialize())) {
                    serialized.addElement(attribute.serialize());
                    attributes.addElement(attribute);
                }
            }
        }
        return pRequest.makeReply(attributes, null);
    }

    /**
     * The SA advert (function 11): service:service-agent://<interface address>, the configured
     * scopes and no attributes.
     */
    ServiceLocationMessage makeSAAdvert(SLPServiceRequestMessage pRequest, InetAddress pInterface) {
        ServiceLocationHeader header = pRequest.makeReply(new Vector()).getHeader();
        header.setFunctionCode(11);
        ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
        header.putString(SLPDefaults.SA_SERVICE_TYPE + "://" + pInterface.getHostAddress(), tmpBuf);
        Vector scopes = SLPConfig.getGlobalSLPConfig().getConfiguredScopes();
        Utils.escapeScopeStrings(scopes);
        header.serializeCommaSeparatedList(scopes, tmpBuf);
        header.serializeAttributeVector(new Vector(), tmpBuf, true);
        header.setPayload(tmpBuf.toByteArray());
        return header;
    }

    /**
     * The DA advert (function 8) that a DA answers DA discovery with: the time the daemon started
     * as timestamp, service:directory-agent://<interface address>, the configured scopes, no
     * attributes, no SPI and no auth blocks.
     */
    ServiceLocationMessage makeDAAdvert(SLPServiceRequestMessage pRequest, InetAddress pInterface) {
        ServiceLocationHeader header = pRequest.makeReply(new Vector()).getHeader();
        header.setFunctionCode(8);
        ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
        header.putInt(cBootTimestamp >>> 16, tmpBuf);
        header.putInt(cBootTimestamp & 0xFFFF, tmpBuf);
        header.putString(SLPDefaults.DA_SERVICE_TYPE + "://" + pInterface.getHostAddress(), tmpBuf);
        Vector scopes = SLPConfig.getGlobalSLPConfig().getConfiguredScopes();
        Utils.escapeScopeStrings(scopes);
        header.serializeCommaSeparatedList(scopes, tmpBuf);
        header.serializeAttributeVector(new Vector(), tmpBuf, false);
        header.putString("", tmpBuf);
        tmpBuf.write(0);
        header.setPayload(tmpBuf.toByteArray());
        return header;
    }

    private static ArrayList<SLPServiceRegistration> inScopes(Vector pScopes) {
        ArrayList<SLPServiceRegistration> registrations = new ArrayList<SLPServiceRegistration>();
        synchronized (cRegistrations) {
            for (Enumeration e = cRegistrations.elements(); e.hasMoreElements();) {
                SLPServiceRegistration registration = (SLPServiceRegistration) e.nextElement();
                for (Object scope : registration.getHeader().getScopes()) {
                    if (containsIgnoreCase(pScopes, (String) scope)) {
                        registrations.add(registration);
                        break;
                    }
                }
            }
        }
        return registrations;
    }

    private static boolean isOfType(SLPServiceRegistration pRegistration, ServiceType pType) {
        ServiceType type = pRegistration.getUrl().getServiceType();
        return type.equals(pType) || type.getAbstractTypeName().equalsIgnoreCase(pType.toString());
    }

    private static boolean containsIgnoreCase(Vector pStrings, String pString) {
        for (Object string : pStrings) {
            if (pString.equalsIgnoreCase((String) string)) {
                return true;
            }
        }
        return false;
    }

    private static void removeAttributes(Vector pAttributes, String pId) {
        pAttributes.removeIf(pAttribute -> ((ServiceLocationAttribute) pAttribute).getId().equalsIgnoreCase(pId));
    }

    /**
     * Evaluates the predicate against the attributes. A comparison of two integers is numeric;
     * every other comparison is the LDAP library's, on an entry holding that one value.
     */
    private static boolean matches(Filter pFilter, Vector pAttributes) throws LDAPException {
        switch (pFilter.getFilterType()) {
            case Filter.FILTER_TYPE_AND:
                for (Filter component : pFilter.getComponents()) {
                    if (!matches(component, pAttributes)) {
                        return false;
                    }
                }
                return true;
            case Filter.FILTER_TYPE_OR:
                for (Filter component : pFilter.getComponents()) {
                    if (matches(component, pAttributes)) {
                        return true;
                    }
                }
                return false;
            case Filter.FILTER_TYPE_NOT:
                return !matches(pFilter.getNOTComponent(), pAttributes);
            default:
                break;
        }
        for (Object element : pAttributes) {
            ServiceLocationAttribute attribute = (ServiceLocationAttribute) element;
            if (!attribute.getId().equalsIgnoreCase(pFilter.getAttributeName())) {
                continue;
            }
            if (pFilter.getFilterType() == Filter.FILTER_TYPE_PRESENCE) {
                return true;
            }
            Long asserted = toLong(pFilter.getAssertionValue());
            for (Object value : attribute.getValues()) {
                Long number = toLong((String) value);
                if (number != null && asserted != null) {
                    int comparison = number.compareTo(asserted);
                    if (pFilter.getFilterType() == Filter.FILTER_TYPE_GREATER_OR_EQUAL ? comparison >= 0
                            : pFilter.getFilterType() == Filter.FILTER_TYPE_LESS_OR_EQUAL ? comparison <= 0
                            : comparison == 0) {
                        return true;
                    }
                } else if (pFilter.matchesEntry(new Entry("", new Attribute(attribute.getId(), (String) value)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Long toLong(String pValue) {
        try {
            return pValue == null ? null : Long.valueOf(pValue.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
