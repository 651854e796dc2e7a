/*
 * Represents an attribute request in both directions. The stream constructor parses a received
 * message whose header has function code 6: the header, cast to SLPServerHeaderV2, reads the
 * previous responders, a URL-or-type string, the scopes, the tags and the SPI string, in that
 * order. The other two constructors build an outgoing request through initialize, which writes the
 * payload into a new SLPHeaderV2. makeReply turns a parsed request into a reply header.
 */
package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

class SLPAttributeRequestMessage
    implements ServiceLocationMessage
{
    private ServiceLocationHeader iHeader;

    /**
     * After the stream constructor succeeds, exactly one of iUrl and iServiceType is non-null;
     * both stay null on messages built for sending.
     */
    private ServiceURL iUrl = null;

    private String     iServiceType = null;

    /**
     * Holds the unescaped tags; it stays an empty vector unless the stream constructor fills it.
     */
    private Vector     iTags = new Vector();

    private String     iSpi = "";

    protected SLPAttributeRequestMessage()
    {
    }

    SLPAttributeRequestMessage(ServiceLocationHeader pHeader,
                               DataInputStream pStream)
        throws ServiceLocationException, IOException
    {
        if (pHeader.getFunctionCode() != 6) {
            throw new ServiceLocationException((short) 19);
        }
        iHeader = pHeader;
        SLPServerHeaderV2 headerv2 = (SLPServerHeaderV2)pHeader;
        StringBuffer sb = new StringBuffer();
        headerv2.parsePreviousResponders(pStream);
        headerv2.getString(sb, pStream);
        String urlOrType = sb.toString();
        // The string is tried as a service URL first, with lifetime 0. Only if ServiceURL rejects
        // it with IllegalArgumentException is it read as a service type, kept in the form
        // ServiceType.toString gives.
        try {
            iUrl = new ServiceURL(urlOrType, 0);
            iServiceType = null;
        } catch (IllegalArgumentException e) {
            ServiceType servicetype = new ServiceType(urlOrType);
            iServiceType = servicetype.toString();
            iUrl = null;
        }
        headerv2.parseScopes(pStream);
        headerv2.getString(sb, pStream);
        iTags = Utils.parseCommaSeparatedList(sb.toString(), true);
        Utils.unescapeTags(iTags);
        headerv2.getString(sb, pStream);
        iSpi = sb.toString();
    }

    SLPAttributeRequestMessage(Locale pLocale,
                               ServiceType pServiceType,
                               Vector pScopes,
                               Vector pAttributeIds)
        throws ServiceLocationException
    {
        initialize(pLocale, pServiceType.toString(), pScopes, pAttributeIds);
    }

    SLPAttributeRequestMessage(Locale pLocale,
                               ServiceURL pServiceUrl,
                               Vector pScopes,
                               Vector pAttributeIds)
        throws ServiceLocationException
    {
        initialize(pLocale, pServiceUrl.toString(), pScopes, pAttributeIds);
    }

    private void initialize(Locale pLocale,
                            String pService,
                            Vector pScopes,
                            Vector pAttributeIds)
        throws ServiceLocationException
    {
        SLPHeaderV2 slpheaderv2 = new SLPHeaderV2(6,
                                                  false,
                                                  pLocale);
        iHeader = slpheaderv2;
        // The clone is taken before escaping, so the header's scope list holds the scopes as they
        // were passed in, whatever escapeScopeStrings then does to pScopes.
        slpheaderv2.setScopes((Vector) pScopes.clone());
        slpheaderv2.setPreviousResponse(new Vector());
        // The payload follows the same order the stream constructor reads: service string, scopes,
        // tags, then an SPI string that is always empty here.
        ByteArrayOutputStream tmpBuff = new ByteArrayOutputStream();
        slpheaderv2.putString(pService, tmpBuff);
        Utils.escapeScopeStrings(pScopes);
        slpheaderv2.serializeCommaSeparatedList(pScopes, tmpBuff);
        Utils.escapeTags(pAttributeIds);
        slpheaderv2.serializeCommaSeparatedList(pAttributeIds, tmpBuff);
        String spi = "";
        slpheaderv2.putString(spi, tmpBuff);
        slpheaderv2.setPayload(tmpBuff.toByteArray());
    }

    ServiceLocationMessage makeReply(Vector pAttributeIds, Hashtable pAuth)
        throws ServiceLocationException
    {
        // The cast requires getHeader to return an SLPServerHeaderV2. The reply count is the
        // number of attribute values, and the payload is their serialized vector.
        SLPServerHeaderV2 header =
            ((SLPServerHeaderV2)getHeader()).makeReplyHeader();
        header.setNumberOfReplies(pAttributeIds.size());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        header.serializeAttributeVector(pAttributeIds, buf, false);
        header.setPayload(buf.toByteArray());
        return header;
    }

    @Override
    public short getErrorCode()
    {
        return iHeader.getErrorCode();
    }

    @Override
    public ServiceLocationHeader getHeader()
    {
        return iHeader;
    }

    public String getSpi()
    {
        return iSpi;
    }

    public String getServiceType()
    {
        return iServiceType;
    }

    public Vector getTags()
    {
        return iTags;
    }

    public ServiceURL getUrl()
    {
        return iUrl;
    }
}
