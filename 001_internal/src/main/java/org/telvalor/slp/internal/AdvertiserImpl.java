package org.telvalor.slp.internal;

import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.Advertiser;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

/**
 * <dl> <dt>Module:</dt> <dd>SrvLoc specification implementation</dd>
 * <dt>Specification:</dt> <dd>Service Location Protocol (SLP) version 2 (RFC 2608)</dd>
 * </dl>
 * 
 * @see org.telvalor.slp.Advertiser Just an implementation
 */
public class AdvertiserImpl implements Advertiser {

    // Attributes

    private Locale iLocale;

    // Constructors

    public AdvertiserImpl(Locale pLocale) {
        iLocale = pLocale;
    }

    // Methods

    public java.util.Locale getLocale() {
        return iLocale;
    }

    /**
     * Registers pServiceUrl under every configured scope by streaming one registration to the
     * loopback address. A null URL or a null attribute vector is rejected; an empty vector is
     * passed on as given.
     */
    public void register(ServiceURL pServiceUrl, Vector pAttibutes) throws ServiceLocationException {
        if (pServiceUrl == null)
            throw new IllegalArgumentException();
        if (pAttibutes == null)
            throw new IllegalArgumentException();
        Vector scopes = SLPConfig.getGlobalSLPConfig().getConfiguredScopes();
        SLPServiceRegistration csrvreg = new SLPServiceRegistration(true, iLocale, pServiceUrl, scopes,
                pAttibutes);
        // Only an acknowledgement (function code 5) counts as an answer. A missing reply or any
        // other message type raises error 19 before the reply's own error code is checked.
        ServiceLocationMessage srvlocmsg = MessageDispatcherStreamed.dispatchStreamMsg(SLPConfig
                .getLoopback(), csrvreg, true);
        // no acknowledgement (function code 5) received
        if (srvlocmsg == null || srvlocmsg.getHeader().getFunctionCode() != 5)
            throw new ServiceLocationException((short) 19);
        short errorCode = srvlocmsg.getErrorCode();
        if (errorCode != 0)
            throw new ServiceLocationException(errorCode);
    }

    public void deregister(ServiceURL pServiceUrl) throws ServiceLocationException {
        if (pServiceUrl == null)
            throw new IllegalArgumentException("URL");
        Vector scopes = SLPConfig.getGlobalSLPConfig().getConfiguredScopes();
        // Uses the same loopback path and configured scopes as register, with null as the last
        // argument instead of an attribute list.
        SLPServiceDeregistration csrvdereg = new SLPServiceDeregistration(iLocale, pServiceUrl,
                scopes, null);
        ServiceLocationMessage srvlocmsg = MessageDispatcherStreamed.dispatchStreamMsg(SLPConfig
                .getLoopback(), csrvdereg, true);
        short errorCode = srvlocmsg.getErrorCode();
        if (errorCode != 0)
            throw new ServiceLocationException(errorCode);

    }

    public void addAttributes(ServiceURL pUrl, Vector pAttributes) throws ServiceLocationException {
        throw new RuntimeException("not implemented");

    }

    public void deleteAttributes(ServiceURL pUrl, Vector pAttributeIds)
            throws ServiceLocationException {
        throw new RuntimeException("not implemented");

    }

}
