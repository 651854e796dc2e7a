/*
 * Parses a SrvTypeRply (function code 10) into a list of ServiceType objects. A header with a
 * nonzero error code or the overflow flag stops parsing early and leaves the list empty. Otherwise
 * one comma-separated string is read, split, and each entry is converted in place.
 */
package org.telvalor.slp.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceType;

public class SLPServiceTypeReplyMessage implements ServiceLocationMessage
{

   private ServiceLocationHeader iHeader;

   private Vector iServiceTypes = new Vector();

   public SLPServiceTypeReplyMessage(SLPHeaderV2 pHeader,
         DataInputStream pStream) throws ServiceLocationException, IOException
   {
      if (pHeader.getFunctionCode() != 10)
         throw new ServiceLocationException((short) 19);
      this.iHeader = pHeader;
      if (pHeader.getErrorCode() != 0)
         return;
      if (pHeader.isOverflow())
         return;
      StringBuffer sb = new StringBuffer();
      pHeader.getString(sb, pStream);
      this.iServiceTypes = Utils.parseCommaSeparatedList(sb.toString(), true);
      int size = this.iServiceTypes.size();
      for (int i = 0; i < size; i++)
      {
         ServiceType servicetype = new ServiceType((String) this.iServiceTypes
               .elementAt(i));
         // Each string is replaced at its own index, so after the loop the vector holds
         // ServiceType objects rather than strings, and the reply count equals the number of
         // entries.
         this.iServiceTypes.setElementAt(servicetype, i);
      }
      pHeader.setNumberOfReplies(this.iServiceTypes.size());
   }

   public short getErrorCode()
   {
      return this.iHeader.getErrorCode();
   }

   public ServiceLocationHeader getHeader()
   {
      return this.iHeader;
   }

   public Vector getServiceTypes()
   {
      return this.iServiceTypes;
   }

}
