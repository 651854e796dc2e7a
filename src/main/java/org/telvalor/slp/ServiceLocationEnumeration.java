package org.telvalor.slp;

import java.util.Enumeration;

/**
 * The results of a Locator request.
 */
public interface ServiceLocationEnumeration extends Enumeration {

    Object next() throws ServiceLocationException;
}
