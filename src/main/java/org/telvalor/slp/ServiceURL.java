package org.telvalor.slp;

/**
 * A service URL such as "service:printer:lpr://host" with its lifetime in seconds. Its service
 * type is the part before "://" unless one is set.
 */
public class ServiceURL {

    private String iUrl;

    private int iLifetime;

    private ServiceType iServiceType;

    public ServiceURL(String pUrl, int pLifetime) {
        int separator = pUrl.indexOf("://");
        if (separator <= 0) {
            throw new IllegalArgumentException("not a service URL: " + pUrl);
        }
        iUrl = pUrl;
        iLifetime = pLifetime;
        iServiceType = new ServiceType(pUrl.substring(0, separator));
    }

    public ServiceType getServiceType() {
        return iServiceType;
    }

    public void setServiceType(ServiceType pServiceType) {
        iServiceType = pServiceType;
    }

    public int getLifetime() {
        return iLifetime;
    }

    @Override
    public boolean equals(Object pObject) {
        return pObject instanceof ServiceURL && iUrl.equals(pObject.toString());
    }

    @Override
    public int hashCode() {
        return iUrl.hashCode();
    }

    @Override
    public String toString() {
        return iUrl;
    }
}
