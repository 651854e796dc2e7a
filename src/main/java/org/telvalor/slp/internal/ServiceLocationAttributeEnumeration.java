/*
 * Pulls messages lazily from the wrapped enumeration and buffers the attributes of attribute
 * replies, SA adverts and DA adverts, handing them out one at a time. hasMoreElements returns
 * false once nextElement has handed out the configured maximum number of results, even if
 * attributes are still buffered.
 */
package org.telvalor.slp.internal;

import java.util.Enumeration;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;

/**
 * This class provides an enumeration interface over the attributes contained
 * in a sequence of service location messages.
 */

class ServiceLocationAttributeEnumeration implements ServiceLocationEnumeration
{

   private Enumeration iEnumeration;

   private int iTotalResults = 0;

   private int iMaxResults = SLPConfig.getGlobalSLPConfig()
         .getMaximumResults();

   private Vector iList = new Vector();

   public ServiceLocationAttributeEnumeration(Enumeration pEnumeration)
   {
      this.iEnumeration = pEnumeration;
   }

   public Object next() throws ServiceLocationException
   {
      getNext();
      if (this.iList.size() == 0)
         return null;
      return this.iList.remove(0);
   }

   public boolean hasMoreElements()
   {
      getNext();
      if (this.iTotalResults >= this.iMaxResults || this.iList.size() <= 0)
         return false;
      return true;
   }

   private void getNext()
   {
      if (this.iList.size() == 0)
      {
         // Messages are consumed until one adds at least one attribute or the source runs out, so
         // messages with empty attribute lists are passed over.
         while (this.iList.size() == 0
               && this.iEnumeration.hasMoreElements())
         {
            ServiceLocationMessage srvlocmsg = (ServiceLocationMessage) this.iEnumeration
                  .nextElement();
            short e = srvlocmsg.getErrorCode();
            // An error is thrown only when it comes from the last message and no result has been
            // counted yet; error messages that come earlier are passed over.
            if (e != 0 && !(this.iEnumeration.hasMoreElements())
                  && this.iTotalResults == 0)
               throw new ServiceLocationException(e);
            Vector attrList = null;
            if (srvlocmsg instanceof SLPAttributeReplyMessage)
               attrList = ((SLPAttributeReplyMessage) srvlocmsg)
                     .getAttributeList();
            else if (srvlocmsg instanceof SLPSAAdvert)
               attrList = ((SLPSAAdvert) srvlocmsg).getAttributes();
            else if (srvlocmsg instanceof SLPDAAdvert)
               attrList = ((SLPDAAdvert) srvlocmsg).getAttributes();
            this.iList.addAll(attrList);
         }
      }
   }

   public Object nextElement()
   {
      getNext();
      if (iList.size() == 0)
         return null;
      // Only nextElement counts toward the limit; next takes from the same buffer without
      // counting.
      iTotalResults++;
      return this.iList.remove(0);
   }

}
