/*
 * Builds and parses the SrvReg message (header function code 3) in two directions. The first
 * constructor checks the attributes, puts the scopes on a new SLPHeaderV2 and writes URL, service
 * type, scopes and attributes into one payload. The second constructor reads the same four fields
 * back, in the same order, from a server-side header and stream. Getters expose the result, and
 * makeReply delegates to the server header.
 */
package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationAttribute;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;
import org.telvalor.slp.ServiceURL;

/**
 * This class represents a SrvReg message, that is serializing and deserializing
 * it. Serialization happens in the first constructor and deserialization in
 * the second one.
 */
public class SLPServiceRegistration implements ServiceLocationMessage
{

   private ServiceLocationHeader iHeader;

   private ServiceURL iUrl;

   private String iServiceType = "";

   private Vector iAttributes = new Vector();

   private Hashtable iUrlSignature;

   public SLPServiceRegistration(boolean pFresh, Locale pLocale,
         ServiceURL pServiceUrl, Vector pScopes, Vector pAttributes)
         throws ServiceLocationException
   {
      this.iUrl = pServiceUrl;
      int size = pAttributes.size();
      Object obj;
      // Every element must be a ServiceLocationAttribute, and the check runs before any header is
      // built, so a vector such as [attr, "x"] fails with IllegalArgumentException and nothing is
      // serialized.
      for (int i = 0; i < size; i++)
      {
         obj = pAttributes.elementAt(i);
         if (!(obj instanceof ServiceLocationAttribute))
            throw new IllegalArgumentException();
      }
      SLPHeaderV2 slpheaderv2 = new SLPHeaderV2(3, pFresh, pLocale);
      this.iHeader = slpheaderv2;
      // The clone is taken before escapeScopeStrings is called on pScopes, so that call does not
      // affect the header's scope list, while the payload gets the escaped form.
      slpheaderv2.setScopes((Vector) pScopes.clone());
      ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
      // The payload field order here must match the parsing order in the second constructor: URL,
      // service type string, scopes, then attributes.
      slpheaderv2.serializeServiceURL(pServiceUrl, tmpBuf, false);
      ServiceType servicetype = pServiceUrl.getServiceType();
      slpheaderv2.putString(servicetype.toString(), tmpBuf);
      this.iServiceType = servicetype.toString();
      Utils.escapeScopeStrings(pScopes);
      slpheaderv2.serializeCommaSeparatedList(pScopes, tmpBuf);
      slpheaderv2.serializeAttributeVector(pAttributes, tmpBuf, true);
      slpheaderv2.setPayload(tmpBuf.toByteArray());
   }

   public SLPServiceRegistration(ServiceLocationHeader pHeader,
         DataInputStream pStream) throws ServiceLocationException, IOException
   {
      // Any other function code is rejected with error code 19 before the header is stored.
      if (pHeader.getFunctionCode() != 3)
         throw new ServiceLocationException((short) 19);
      this.iHeader = pHeader;
      // The header must be an SLPServerHeaderV2; any other header type fails here with a
      // ClassCastException.
      SLPServerHeaderV2 slpserverheaderv2 = (SLPServerHeaderV2) this
            .getHeader();
      StringBuffer sb = new StringBuffer();
      this.iUrl = slpserverheaderv2.parseServiceURL(pStream, (short) 3);
      slpserverheaderv2.getString(sb, pStream);
      ServiceType servicetype = new ServiceType(sb.toString());
      this.iServiceType = servicetype.toString();
      // When the sent type is not a service: URL type and differs from the URL's own type, the URL
      // takes the sent type, so getUrl and getServiceType then agree.
      if ((!servicetype.isServiceURL())
            && (!servicetype.equals(this.iUrl.getServiceType())))
         this.iUrl.setServiceType(servicetype);
      slpserverheaderv2.parseScopes(pStream);
      slpserverheaderv2.parseAuthenticatedAttributeVector(this.iAttributes,
            pStream, false);
   }

   ServiceLocationMessage makeReply(boolean flag)
   {
      // The reply header built from this request's header is itself returned as the reply message.
      return ((SLPServerHeaderV2) this.iHeader).makeReplyHeader();
   }

   public short getErrorCode()
   {
      return this.iHeader.getErrorCode();
   }

   public ServiceLocationHeader getHeader()
   {
      return this.iHeader;
   }

   public Vector getAttributes()
   {
      return this.iAttributes;
   }

   public String getServiceType()
   {
      return this.iServiceType;
   }

   public ServiceURL getUrl()
   {
      return this.iUrl;
   }

   public Hashtable getUrlSignature()
   {
      return this.iUrlSignature;
   }
}
