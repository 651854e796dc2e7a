/*
 * Parses an SA advert reply from the stream into a URL and an attribute list, while the scopes go
 * onto the shared header. Fields are read in wire order: URL, scope list, then authenticated
 * attributes.
 */
package org.telvalor.slp.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

/**
 * An SA advert (function 11): URL, scope list, attribute list and auth block count, with no error
 * code field.
 */
class SLPSAAdvert implements ServiceLocationMessage {

    private ServiceLocationHeader iHeader;

    private ServiceURL iUrl;

    private Vector iAttributes = new Vector();

    SLPSAAdvert(SLPHeaderV2 pHeader, DataInputStream pStream) throws ServiceLocationException, IOException {
        iHeader = pHeader;
        StringBuffer sb = new StringBuffer();
        pHeader.getString(sb, pStream);
        try {
            // The advert carries no lifetime, so 0 is used; a string without "://" after at least
            // one character is rejected by ServiceURL and reported as error 2.
            iUrl = new ServiceURL(sb.toString(), 0);
        } catch (IllegalArgumentException e) {
            throw new ServiceLocationException((short) 2, e);
        }
        pHeader.getString(sb, pStream);
        pHeader.setScopes(Utils.parseCommaSeparatedList(sb.toString(), true));
        // The parsed scopes are unescaped in place in the Vector the header now holds.
        Utils.unescapeScopeStrings(pHeader.getScopes());
        pHeader.parseAuthenticatedAttributeVector(iAttributes, pStream, false);
        // One advert always counts as one reply.
        pHeader.setNumberOfReplies(1);
    }

    public ServiceURL getUrl() {
        return iUrl;
    }

    public Vector getAttributes() {
        return iAttributes;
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
