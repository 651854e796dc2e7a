/*
 * Builds and parses the SrvTypeRqst message (function code 9) and builds its reply. The naming
 * authority is a length-prefixed field, followed by the scope list; a length of 0 means empty and
 * 65535 means all authorities. The server constructor rejects a request whose authority is "iana",
 * and makeReply writes the given types into a reply header.
 */
package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;

class SLPServiceTypeRequestMessage implements ServiceLocationMessage
{

   private ServiceLocationHeader iHeader;

   private Vector iServiceTypes = new Vector();

   private String iNamingAuthority;

   public SLPServiceTypeRequestMessage(ServiceLocationHeader pHeader,
         DataInputStream pStream) throws ServiceLocationException, IOException
   {
      if (pHeader.getFunctionCode() != 9)
         throw new ServiceLocationException((short) 19);
      this.iHeader = pHeader;
      this.iNamingAuthority = "";
      SLPServerHeaderV2 headerv2 = (SLPServerHeaderV2) pHeader;
      // Previous responders precede the naming authority in the stream, so the order of these
      // three parse calls matches the layout of the message.
      headerv2.parsePreviousResponders(pStream);
      this.iNamingAuthority = parseNamingAuthority(headerv2, pStream, "UTF8");
      // parseNamingAuthority returns the authority in lowercase, so "IANA" in any case is rejected
      // with error code 2 before the scopes are parsed.
      if (this.iNamingAuthority.equalsIgnoreCase("iana"))
         throw new ServiceLocationException((short) 2);
      headerv2.parseScopes(pStream);
   }

   private String parseNamingAuthority(ServiceLocationHeader pSrvLocHeader,
         DataInputStream pStream, String pEncoding)
         throws ServiceLocationException, IOException
   {
      int length = pSrvLocHeader.getInt(pStream);
      if (length == 0)
         return "";
      if (length == 65535)
         return "*"; // means all naming authorities
      else
      {
         byte[] authorityBytes = new byte[length];
         pStream.readFully(authorityBytes, 0, length);
         // The bytes are read directly from the stream rather than through the header, so the
         // header's byte count is advanced by hand to stay in step.
         pSrvLocHeader.incrementNumberOfBytes(length);
         return ServiceLocationHeader.getBytesString(authorityBytes, pEncoding)
               .toLowerCase();
      }
   }

   public SLPServiceTypeRequestMessage(Locale pLocale, String pNamingAuthority,
         Vector pScopes) throws ServiceLocationException
   {
      this.iServiceTypes = new Vector();
      SLPHeaderV2 slpheaderv2 = new SLPHeaderV2(9, false, pLocale);
      this.iHeader = slpheaderv2;
      // The field keeps the caller's spelling, while the payload carries the lowercased form; "*"
      // is sent as the marker length 65535 with no string bytes.
      this.iNamingAuthority = pNamingAuthority;
      slpheaderv2.setScopes((Vector) pScopes.clone());
      String namingAuthorityLower = pNamingAuthority.toLowerCase();
      slpheaderv2.setPreviousResponse(new Vector());
      ByteArrayOutputStream tmpBuff = new ByteArrayOutputStream();
      if (namingAuthorityLower.length() <= 0)
         slpheaderv2.putInt(0, tmpBuff);
      else if (namingAuthorityLower.equals("*"))
         slpheaderv2.putInt(65535, tmpBuff); // all naming authorities
      else
         slpheaderv2.putString(namingAuthorityLower, tmpBuff);
      // Here the escaping runs on the header's own cloned scope list, and that same list is then
      // serialized.
      Utils.escapeScopeStrings(slpheaderv2.getScopes());
      slpheaderv2.serializeCommaSeparatedList(slpheaderv2.getScopes(), tmpBuff);
      slpheaderv2.setPayload(tmpBuff.toByteArray());
   }

   /**
    * Writes the types as one comma-separated string, the list that SLPServiceTypeReplyMessage
    * reads.
    */
   public ServiceLocationMessage makeReply(Vector pServiceTypes)
         throws ServiceLocationException
   {
      SLPServerHeaderV2 rspHeader = ((SLPServerHeaderV2) this.getHeader())
            .makeReplyHeader();
      rspHeader.setNumberOfReplies(pServiceTypes.size());
      ByteArrayOutputStream typeBuffer = new ByteArrayOutputStream();
      rspHeader.serializeCommaSeparatedList(pServiceTypes, typeBuffer);
      rspHeader.setPayload(typeBuffer.toByteArray());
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

   public String getNamingAuthority()
   {
      return this.iNamingAuthority;
   }

   public Vector getServiceTypes()
   {
      return this.iServiceTypes;
   }

}
