package org.telvalor.slp;

/**
 * An SLP failure with its RFC 2608 error code. Unchecked, since the enumerations throw it from
 * Enumeration methods.
 */
public class ServiceLocationException extends RuntimeException {

    private short iErrorCode;

    public ServiceLocationException(short pErrorCode) {
        this(pErrorCode, "SLP error " + pErrorCode);
    }

    public ServiceLocationException(short pErrorCode, String pMessage) {
        super(pMessage);
        iErrorCode = pErrorCode;
    }

    public ServiceLocationException(short pErrorCode, Throwable pCause) {
        super("SLP error " + pErrorCode, pCause);
        iErrorCode = pErrorCode;
    }

    public short getErrorCode() {
        return iErrorCode;
    }
}
