package org.telvalor.slp.internal;

/**
 * An SLP message, parsed or to be sent, with the header that carries it.
 */
public interface ServiceLocationMessage {

    ServiceLocationHeader getHeader();

    short getErrorCode();
}
