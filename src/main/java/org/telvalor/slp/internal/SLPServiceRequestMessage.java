/*
 * Builds and parses the SrvRqst message (function code 1) and builds its reply. The client
 * constructor writes service type, scopes, query and an empty SPI as the payload. The server
 * constructor reads the previous responders and then the same four strings, in that order.
 * makeReply turns a list of URLs into a reply header whose payload starts with a URL count,
 * cutting the list short and setting the overflow flag when a URL does not fit.
 */
package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

public class SLPServiceRequestMessage implements ServiceLocationMessage
{

   private ServiceLocationHeader iHeader;

   private ServiceURL iUrl;

   private Vector iServiceURLs = new Vector();

   private ServiceType iServiceType = null;

   private String iQuery = "";

   private String iSpi = "";

   public SLPServiceRequestMessage(Locale pLocale, ServiceType pServiceType,
         Vector pScopes, String pQuery) throws ServiceLocationException
   {
      this.iServiceURLs = new Vector();
      SLPHeaderV2 slpheaderv2 = new SLPHeaderV2(1, false, pLocale);
      this.iHeader = slpheaderv2;
      // The header gets a clone taken before escapeScopeStrings is called on pScopes, so only the
      // payload sees the escaped scopes.
      slpheaderv2.setScopes((Vector) pScopes.clone());
      slpheaderv2.setPreviousResponse(new Vector());
      ByteArrayOutputStream tmpBuff = new ByteArrayOutputStream();
      Utils.escapeScopeStrings(pScopes);
      String spi = "";
      slpheaderv2.putString(pServiceType.toString(), tmpBuff);
      slpheaderv2.serializeCommaSeparatedList(pScopes, tmpBuff);
      slpheaderv2.putString(pQuery, tmpBuff);
      slpheaderv2.putString(spi, tmpBuff);
      slpheaderv2.setPayload(tmpBuff.toByteArray());
   }

   public SLPServiceRequestMessage(ServiceLocationHeader pHeader,
         DataInputStream pStream) throws ServiceLocationException, IOException
   {
      if (pHeader.getFunctionCode() != 1)
         throw new ServiceLocationException((short) 19);
      this.iHeader = pHeader;
      ((SLPServerHeaderV2) pHeader).parsePreviousResponders(pStream);
      StringBuffer sb = new StringBuffer();
      pHeader.getString(sb, pStream);
      String serviceType = sb.toString();
      // An empty service type is rejected with error code 2.
      if (serviceType.length() <= 0)
         throw new ServiceLocationException((short) 2);
      this.iServiceType = new ServiceType(serviceType);
      pHeader.getString(sb, pStream);
      pHeader.setScopes(Utils.parseCommaSeparatedList(sb.toString(), true));
      pHeader.getString(sb, pStream);
      this.iQuery = sb.toString();
      pHeader.getString(sb, pStream);
      this.iSpi = sb.toString();
   }

   public ServiceLocationMessage makeReply(Vector pUrls)
         throws ServiceLocationException
   {
      SLPServerHeaderV2 rspHeader = ((SLPServerHeaderV2) this.getHeader())
            .makeReplyHeader();
      rspHeader.setNumberOfReplies(pUrls.size());
      ByteArrayOutputStream urlTempBuffer = new ByteArrayOutputStream();
      int totalUrls = pUrls.size();
      // The count is written first as a placeholder that holds the full list size; on overflow it
      // is rewritten below.
      rspHeader.putInt(totalUrls, urlTempBuffer);
      Enumeration enumeration = pUrls.elements();
      int urlsWritten = 0;
      while (enumeration.hasMoreElements())
      {
         ServiceURL serviceurl = (ServiceURL) enumeration.nextElement();
         // A false result means this URL could not be added; the loop then stops, so all later
         // URLs are dropped as well.
         if (rspHeader.serializeServiceURL(serviceurl, null,
               urlTempBuffer, true))
            urlsWritten++;
         else
         {
            rspHeader.setOverflow(true);
            // The first two bytes of the buffer are the placeholder count, and they are replaced
            // by the number of URLs written. For example, with 5 URLs where the third fails, the
            // count 5 becomes 2 and the two written URLs follow it.
            byte[] urlBytes = urlTempBuffer.toByteArray();
            urlTempBuffer.reset();
            ServiceLocationHeader.putInteger(urlsWritten, urlTempBuffer);
            urlTempBuffer.write(urlBytes, 2, urlBytes.length - 2);
            break;
         }
      }
      rspHeader.setPayload(urlTempBuffer.toByteArray());
      return rspHeader;
   }

   public short getErrorCode()
   {
      return this.iHeader.getErrorCode();
   }

   public ServiceLocationHeader getHeader()
   {
      return this.iHeader;
   }

   public String getQuery()
   {
      return this.iQuery;
   }

   public ServiceType getServiceType()
   {
      return this.iServiceType;
   }

   public Vector getServiceURLs()
   {
      return this.iServiceURLs;
   }

   public String getSpi()
   {
      return this.iSpi;
   }

   public ServiceURL getUrl()
   {
      return this.iUrl;
   }
}
