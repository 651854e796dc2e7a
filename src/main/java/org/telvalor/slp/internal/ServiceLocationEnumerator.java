/*
 * Presents a Vector's elements as a service location enumeration. next and nextElement both
 * advance the same underlying enumeration, so mixing the two calls walks one shared position and
 * skips no element.
 */
package org.telvalor.slp.internal;

import java.util.Enumeration;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;

/**
 * An enumeration interface on a vector.
 */

public class ServiceLocationEnumerator implements ServiceLocationEnumeration
{

   private Enumeration iEnumeration;

   public ServiceLocationEnumerator(Vector pVector)
   {
      super();
      if (pVector != null)
      {
         iEnumeration = pVector.elements();
      }
      else
      {
         // A null vector gives an enumeration whose hasMoreElements is false from the start, so
         // callers need no null check.
         iEnumeration = new Vector().elements();
      }
   }

   /**
    * Same as nextElement. Past the end, the Vector enumeration throws NoSuchElementException.
    */
   public Object next() throws ServiceLocationException
   {
      return iEnumeration.nextElement();
   }

   public boolean hasMoreElements()
   {
      return iEnumeration.hasMoreElements();
   }

   public Object nextElement()
   {
      return iEnumeration.nextElement();
   }

}
