package org.telvalor.slp;

/**
 * A service type: "service:printer:lpr" (abstract type service:printer), "service:printer",
 * "service:printer:lpr.acme" (naming authority acme), or a plain type such as "http".
 */
public class ServiceType {

    private static final String SERVICE_PREFIX = "service:";

    private String iType;

    public ServiceType(String pType) {
        iType = pType;
    }

    /**
     * True for a type with the "service:" prefix.
     */
    public boolean isServiceURL() {
        return iType.toLowerCase().startsWith(SERVICE_PREFIX);
    }

    /**
     * The part behind the '.' of a type name, "" for an IANA type.
     */
    public String getNamingAuthority() {
        String name = isServiceURL() ? iType.substring(SERVICE_PREFIX.length()) : iType;
        for (String part : name.split(":")) {
            int dot = part.indexOf('.');
            if (dot >= 0) {
                return part.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * "service:printer" for "service:printer:lpr"; a type without a concrete part is its own
     * abstract type.
     */
    public String getAbstractTypeName() {
        int colon = isServiceURL() ? iType.indexOf(':', SERVICE_PREFIX.length()) : -1;
        return colon < 0 ? iType : iType.substring(0, colon);
    }

    @Override
    public boolean equals(Object pObject) {
        return pObject instanceof ServiceType && iType.equalsIgnoreCase(pObject.toString());
    }

    @Override
    public int hashCode() {
        return iType.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return iType;
    }
}
