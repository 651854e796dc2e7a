/*
 * Parses a SrvRply (function code 2) from a header and stream into a list of service URLs. The URL
 * list is read only when the header's error code is 0; otherwise the list stays empty and callers
 * read the error through getErrorCode.
 */
package org.telvalor.slp.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

class SLPServiceReplyMessage implements ServiceLocationMessage
{

   private Vector iServiceURLs = new Vector();

   private ServiceLocationHeader iHeader = null;

   public SLPServiceReplyMessage(SLPHeaderV2 pHeader, DataInputStream pStream)
         throws ServiceLocationException, IOException
   {
      this.iHeader = null;
      if (pHeader.getFunctionCode() != 2)
         throw new ServiceLocationException((short) 19);
      this.iHeader = pHeader;
      this.iServiceURLs = new Vector();
      if (pHeader.getErrorCode() == 0)
      {
         // The leading count decides how many URLs are parsed, and the header's reply count is
         // then set to the number added, so a count of 0 gives an empty list and 0 replies.
         int size = pHeader.getInt(pStream);
         for (int i = 0; i < size; i++)
         {
            ServiceURL serviceurl = pHeader.parseServiceURL(pStream, (short) 2);
            this.iServiceURLs.addElement(serviceurl);
         }
         pHeader.setNumberOfReplies(this.iServiceURLs.size());
      }
   }

   public ServiceLocationHeader getHeader()
   {
      return this.iHeader;
   }

   public short getErrorCode()
   {
      return this.iHeader.getErrorCode();
   }

   public Vector getServiceURLs()
   {
      return this.iServiceURLs;
   }

}
