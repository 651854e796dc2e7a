/*
 * Parses a received advertisement by reading a four-byte timestamp, a URL string, scopes, an
 * attribute vector, an SPI string and a signature, and only then validating the URL. The URL's
 * lifetime comes from the global SLPConfig discovery settings. A malformed URL, or one whose type
 * differs from SLPDefaults.DA_SERVICE_TYPE, fails with error 2. A zero timestamp means going down,
 * and a zero XID means unsolicited.
 */
package org.telvalor.slp.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

class SLPDAAdvert implements ServiceLocationMessage
{
    private Vector             iAttributes;

    private ServiceLocationHeader    iHeader;

    private String             iSpis;

    private long               iTimestamp;

    private ServiceURL         iUrl;

    SLPDAAdvert(ServiceLocationHeader pHeader, DataInputStream pStream)
        throws ServiceLocationException, IOException
    {
        iAttributes = new Vector();
        iSpis = null;
        iTimestamp = 0L;
        iUrl = null;
        // Only function code 8 (DAAdvert) is accepted; any other code fails with error 19.
        if (pHeader.getFunctionCode() != 8) {
            throw new ServiceLocationException((short) 19);
        }
        iHeader = pHeader;
        SLPHeaderV2 slpheaderv2 = (SLPHeaderV2)pHeader;
        // Counts the four timestamp bytes, which are read straight from the stream below.
        pHeader.incrementNumberOfBytes(4);
        // This is an unsigned big-endian 32-bit value. Casting the first byte to long keeps large
        // values positive: bytes FF 00 00 01 give 4278190081.
        iTimestamp = ((long) (pStream.read() & 0xFF) << 24)
                   + ((pStream.read() & 0xFF) << 16)
                   + ((pStream.read() & 0xFF) << 8)
                   + (pStream.read() & 0xFF);
        StringBuffer sb = new StringBuffer();
        slpheaderv2.getString(sb, pStream);
        int urlLifetime = getDaUrlLifetime();
        // The URL text is taken out of sb before sb is passed to getString again for the scopes.
        String serviceurl = sb.toString();
        slpheaderv2.getString(sb, pStream);
        slpheaderv2.setScopes(Utils.parseCommaSeparatedList(sb.toString(),
                                                            true));
        Utils.unescapeScopeStrings(slpheaderv2.getScopes());
        slpheaderv2.parseAttributeVector(iAttributes, pStream);
        slpheaderv2.getString(sb, pStream);
        iSpis = sb.toString();
        Vector vect = new Vector();
        // The signature goes into a throwaway vector; this step only moves the stream past it.
        slpheaderv2.parseSignatureAndValidateAttributes(vect, pStream);
        try {
            iUrl = new ServiceURL(serviceurl, urlLifetime);
        } catch (IllegalArgumentException e) {
            throw new ServiceLocationException((short) 2);
        }
        ServiceType servicetype = iUrl.getServiceType();
        if (!servicetype.equals(SLPDefaults.DA_SERVICE_TYPE)) {
            throw new ServiceLocationException((short) 2);
        }
        slpheaderv2.setNumberOfReplies(1);
    }

    public Vector getAttributes()
    {
        return iAttributes;
    }

    /**
     * Returns interval plus granularity, capped at 0xFFFF, and returns 0xFFFF for a non-positive
     * interval. For example, 900 and 60 give 960, while 65500 and 100 give 65535.
     */
    private int getDaUrlLifetime()
    {
        int interval = SLPConfig.getGlobalSLPConfig()
                                .getActiveDiscoveryInterval();
        int granularity = SLPConfig.getGlobalSLPConfig()
                                   .getActiveDiscoveryGranularity();
        if (interval <= 0) {
            return 0xFFFF;
        }
        int lifetime = interval + granularity;
        return lifetime > 0xFFFF ? 0xFFFF : lifetime;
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

    public String getSpis()
    {
        return iSpis;
    }

    public long getTimestamp()
    {
        return iTimestamp;
    }

    public ServiceURL getUrl()
    {
        return iUrl;
    }

    public boolean isGoingDown()
    {
        return iTimestamp == 0L;
    }

    public boolean isUnsolicited()
    {
        return iHeader.getXid() == 0;
    }

    public void setIsUnsolicited(boolean flag)
    {
    }
}
