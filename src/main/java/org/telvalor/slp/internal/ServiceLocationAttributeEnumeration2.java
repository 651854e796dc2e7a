/*
 * Pulls messages lazily and buffers their attributes like the unfiltered enumeration, except that
 * SA and DA adverts contribute only when their URL equals the given ServiceURL. Attribute replies
 * are taken whatever URL they relate to. Results are handed out one at a time, and hasMoreElements
 * turns false after the configured maximum number of nextElement calls.
 */
package org.telvalor.slp.internal;

import java.util.Enumeration;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

/**
 * This class provides an enumeration interface over the attributes contained
 * in a sequence of service location messages, limited to the advertisements
 * of a given ServiceURL.
 */

class ServiceLocationAttributeEnumeration2 implements
      ServiceLocationEnumeration
{

   private Enumeration iEnumeration;

   private int iTotalResults = 0;

   private int iMaxResults = SLPConfig.getGlobalSLPConfig()
         .getMaximumResults();

   private Vector iList = new Vector();

   private ServiceURL iServiceUrl;

   public ServiceLocationAttributeEnumeration2(ServiceURL pServiceUrl,
         Enumeration pEnumeration)
   {
      this.iEnumeration = pEnumeration;
      this.iServiceUrl = pServiceUrl;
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
      // With a maximum of 2, this returns false after two nextElement calls, even when more
      // attributes are buffered.
      if (this.iTotalResults >= this.iMaxResults || this.iList.size() <= 0)
         return false;
      return true;
   }

   private void getNext()
   {
      if (this.iList.size() == 0)
      {
         while (this.iList.size() == 0
               && this.iEnumeration.hasMoreElements())
         {
            ServiceLocationMessage srvlocmsg = (ServiceLocationMessage) this.iEnumeration
                  .nextElement();
            short e = srvlocmsg.getErrorCode();
            // The error is thrown only for the last message when nothing has been counted yet, so
            // a failing message followed by others does not stop the enumeration.
            if (e != 0 && !(this.iEnumeration.hasMoreElements())
                  && this.iTotalResults == 0)
               throw new ServiceLocationException(e);
            Vector attrList = null;
            if (srvlocmsg instanceof SLPAttributeReplyMessage)
               attrList = ((SLPAttributeReplyMessage) srvlocmsg)
                     .getAttributeList();
            else if (srvlocmsg instanceof SLPSAAdvert)
            {
               SLPSAAdvert saAdvert = (SLPSAAdvert) srvlocmsg;
               // An advert for another URL is skipped with continue, and the loop moves on to the
               // next message while the buffer is still empty.
               if (!(this.iServiceUrl.equals(saAdvert.getUrl())))
                  continue;
               attrList = saAdvert.getAttributes();
            }
            else if (srvlocmsg instanceof SLPDAAdvert)
            {
               SLPDAAdvert daAdvert = (SLPDAAdvert) srvlocmsg;
               if (!(this.iServiceUrl.equals(daAdvert.getUrl())))
                  continue;
               attrList = daAdvert.getAttributes();
            }
            this.iList.addAll(attrList);
         }
      }
   }

   public Object nextElement()
   {
      getNext();
      if (this.iList.size() == 0)
         return null;
      // Only nextElement advances the count that is checked against the maximum; next does not.
      iTotalResults++;
      return this.iList.remove(0);
   }

}
