/*
 * Builds or parses a service deregistration. The client constructor writes scopes, URL and tags
 * into a payload; the server constructor reads the same fields back from the stream through an
 * SLPServerHeaderV2. makeReply answers with the reply header.
 */
package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

/**
 * A SrvDeReg message (function 4): scope list, URL entry and tag list. No tags drop the whole
 * registration; tags drop only those attributes.
 */
public class SLPServiceDeregistration implements ServiceLocationMessage {

    private ServiceLocationHeader iHeader;

    private ServiceURL iUrl;

    private Vector iTags = new Vector();

    public SLPServiceDeregistration(Locale pLocale, ServiceURL pServiceUrl, Vector pScopes, Vector pTags)
            throws ServiceLocationException {
        // Function code 4.
        SLPHeaderV2 slpheaderv2 = new SLPHeaderV2(4, false, pLocale);
        iHeader = slpheaderv2;
        iUrl = pServiceUrl;
        // The clone is taken before escaping, so the header keeps the scopes as passed, while
        // pScopes itself is escaped in place below; AdvertiserImpl passes a fresh Vector from
        // getConfiguredScopes each time.
        slpheaderv2.setScopes((Vector) pScopes.clone());
        ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
        Utils.escapeScopeStrings(pScopes);
        // Wire order is scope list, URL entry, tag list; the server constructor reads them back in
        // this order.
        slpheaderv2.serializeCommaSeparatedList(pScopes, tmpBuf);
        slpheaderv2.serializeServiceURL(pServiceUrl, tmpBuf, false);
        // A null pTags becomes an empty list. Tags are cloned before escaping, so unlike pScopes
        // the caller's Vector is left unchanged.
        Vector tags = pTags == null ? new Vector() : (Vector) pTags.clone();
        Utils.escapeTags(tags);
        slpheaderv2.serializeCommaSeparatedList(tags, tmpBuf);
        slpheaderv2.setPayload(tmpBuf.toByteArray());
    }

    /**
     * Requires an SLPServerHeaderV2; any other header type fails the cast below.
     */
    SLPServiceDeregistration(ServiceLocationHeader pHeader, DataInputStream pStream)
            throws ServiceLocationException, IOException {
        iHeader = pHeader;
        SLPServerHeaderV2 slpserverheaderv2 = (SLPServerHeaderV2) pHeader;
        slpserverheaderv2.parseScopes(pStream);
        iUrl = slpserverheaderv2.parseServiceURL(pStream, (short) 2);
        StringBuffer sb = new StringBuffer();
        slpserverheaderv2.getString(sb, pStream);
        iTags = Utils.parseCommaSeparatedList(sb.toString(), true);
        // Tags are unescaped in place, reversing escapeTags on the sending side.
        Utils.unescapeTags(iTags);
    }

    /**
     * The acknowledgement (function 5).
     */
    ServiceLocationMessage makeReply() {
        // The reply header itself serves as the acknowledgement message and carries no payload of
        // its own.
        return ((SLPServerHeaderV2) iHeader).makeReplyHeader();
    }

    public ServiceURL getUrl() {
        return iUrl;
    }

    public Vector getTags() {
        return iTags;
    }

    @Override
    public ServiceLocationHeader getHeader() {
        return iHeader;
    }

    @Override
    public short getErrorCode() {
        return iHeader.getErrorCode();
    }
}
