/*
 * Holds the fields of an SLP message header and the big-endian read and write helpers that
 * subclasses use to encode and decode bodies, keeping a running byte count in iNumberOfBytes.
 * Transaction IDs come from one class-wide 16-bit counter. makeReplyHeader clones a request header
 * into its reply and maps the function code, and makeErrorReply builds on it to give an error-only
 * reply. The abstract methods leave serializing and parsing each message kind to subclasses.
 */
package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;

/**
 * The fields of an SLP header and the stream helpers the messages use. Every helper but
 * putInteger adds what it reads or writes to the byte count. A header is itself a message: an
 * acknowledgement has no other body.
 */
public abstract class ServiceLocationHeader implements ServiceLocationMessage, Cloneable {

    /**
     * Shared by all headers and advanced only under the class lock in getUniqueXID; it is seeded
     * from the low 16 bits of nanoTime.
     */
    private static int cLastXid = (int) (System.nanoTime() & 0xFFFF);

    private int iVersion;

    private int iFunctionCode;

    private int iLength;

    private boolean iOverflow;

    private boolean iFresh;

    private boolean iMCast;

    private short iXid;

    private Locale iLocale;

    private short iErrorCode;

    /**
     * Starts as an empty array, the same value makeReplyHeader resets it to.
     */
    private byte[] iPayload = new byte[0];

    /**
     * Null unless set; the multicast path stores its live responder Vector here.
     */
    private Vector iPreviousResponse;

    private Vector iScopes = new Vector();

    private int iNumberOfReplies;

    private int iNumberOfBytes;

    /**
     * Defaults to the configured MTU when the header is built.
     */
    private int iPacketLength = SLPConfig.getGlobalSLPConfig().getMTU();

    public abstract void serialize(ByteArrayOutputStream pStream, boolean pUsingMCast, boolean pUsingStreams)
            throws ServiceLocationException;

    public abstract void parseHeader(int pFunctionCode, DataInputStream pStream)
            throws ServiceLocationException, IOException;

    public abstract ServiceLocationMessage parseMsg(DataInputStream pStream)
            throws ServiceLocationException, IOException;

    public abstract void parseOptions(DataInputStream pStream)
            throws ServiceLocationException, IOException, IllegalArgumentException;

    public abstract byte[] serializeAttributeVector(Vector pAttributes, ByteArrayOutputStream pStream,
            boolean pHasSecurity) throws ServiceLocationException;

    /**
     * XID 0 marks an unsolicited advert, so it is never handed out.
     */
    public static synchronized short getUniqueXID() {
        // Masking wraps 0xFFFF to 0, which is then bumped to 1. The short cast makes values above
        // 0x7FFF negative, so 0x8000 gives -32768.
        cLastXid = (cLastXid + 1) & 0xFFFF;
        if (cLastXid == 0) {
            cLastXid = 1;
        }
        return (short) cLastXid;
    }

    public static String getBytesString(byte[] pBytes, String pEncoding) throws ServiceLocationException {
        try {
            return new String(pBytes, pEncoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name becomes SLP error 2.
            throw new ServiceLocationException((short) 2, e);
        }
    }

    /**
     * Writes 2 bytes, big-endian, without counting them.
     */
    public static void putInteger(int pValue, ByteArrayOutputStream pStream) {
        // Only the low 16 bits are kept, so 0x12345 writes 0x23 then 0x45.
        pStream.write((pValue >> 8) & 0xFF);
        pStream.write(pValue & 0xFF);
    }

    public void putInt(int pValue, ByteArrayOutputStream pStream) {
        putInteger(pValue, pStream);
        iNumberOfBytes += 2;
    }

    public void putInt24(int pValue, ByteArrayOutputStream pStream) {
        // The high byte goes first, then putInt writes two bytes and counts 2, and the 1 added
        // here makes 3 in all; 0x010203 writes 01 02 03.
        pStream.write((pValue >> 16) & 0xFF);
        putInt(pValue, pStream);
        iNumberOfBytes += 1;
    }

    public int getInt(DataInputStream pStream) throws IOException {
        iNumberOfBytes += 2;
        return pStream.readUnsignedShort();
    }

    public int getInt24(DataInputStream pStream) throws IOException {
        iNumberOfBytes += 1;
        // Java evaluates the left operand first, so the high byte is read before the short,
        // matching the order putInt24 writes.
        return (pStream.readUnsignedByte() << 16) | getInt(pStream);
    }

    /**
     * Reads a 2-byte length and that many UTF-8 bytes into the emptied buffer.
     */
    public byte[] getString(StringBuffer pBuffer, DataInputStream pStream) throws ServiceLocationException, IOException {
        // The length is unsigned, from 0 to 65535; readFully throws EOFException if the stream
        // ends early, and the count grows by 2 plus the length.
        byte[] bytes = new byte[getInt(pStream)];
        pStream.readFully(bytes);
        iNumberOfBytes += bytes.length;
        // Any earlier buffer contents are discarded, and the raw bytes are also returned to the
        // caller.
        pBuffer.setLength(0);
        pBuffer.append(getBytesString(bytes, "UTF8"));
        return bytes;
    }

    public void putString(String pString, ByteArrayOutputStream pStream) throws ServiceLocationException {
        // The prefix is the UTF-8 byte length, not the char count, so "é" gives 2.
        byte[] bytes = Utils.getStringBytes(pString, "UTF8");
        putInt(bytes.length, pStream);
        pStream.write(bytes, 0, bytes.length);
        iNumberOfBytes += bytes.length;
    }

    public void serializeCommaSeparatedList(Vector pList, ByteArrayOutputStream pStream) throws ServiceLocationException {
        putString(Utils.vectorToCommaSeparatedList(pList), pStream);
    }

    /**
     * A clone of this header as the reply to its request: the reply function code, error 0, no
     * payload and no previous-responder list. A reply's own code stays.
     */
    ServiceLocationHeader makeReplyHeader() {
        ServiceLocationHeader reply;
        try {
            // Object.clone is shallow, so the reply shares the request's scopes Vector and locale.
            reply = (ServiceLocationHeader) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // Request codes map to their replies per RFC 2608: service request 1 to reply 2,
        // registration 3 and deregistration 4 both to acknowledgement 5, attribute request 6 to 7,
        // and type request 9 to 10.
        switch (iFunctionCode) {
            case 1:
                reply.setFunctionCode(2);
                break;
            case 3:
            case 4:
                reply.setFunctionCode(5);
                break;
            case 6:
                reply.setFunctionCode(7);
                break;
            case 9:
                reply.setFunctionCode(10);
                break;
            default:
                break;
        }
        reply.setErrorCode((short) 0);
        // Clearing these keeps the request's body and responder list out of the reply.
        reply.setPayload(new byte[0]);
        reply.setPreviousResponse(null);
        return reply;
    }

    /**
     * The reply header with the exception's error code, 2 for any other exception.
     */
    public ServiceLocationMessage makeErrorReply(Exception pException) {
        ServiceLocationHeader reply = makeReplyHeader();
        // For example, a ServiceLocationException with code 13 yields 13, while an IOException
        // yields 2.
        reply.setErrorCode(pException instanceof ServiceLocationException
                ? ((ServiceLocationException) pException).getErrorCode() : (short) 2);
        return reply;
    }

    @Override
    public ServiceLocationHeader getHeader() {
        return this;
    }

    @Override
    public short getErrorCode() {
        return iErrorCode;
    }

    public void setErrorCode(short pErrorCode) {
        iErrorCode = pErrorCode;
    }

    public int getVersion() {
        return iVersion;
    }

    public void setVersion(int pVersion) {
        iVersion = pVersion;
    }

    public int getFunctionCode() {
        return iFunctionCode;
    }

    public void setFunctionCode(int pFunctionCode) {
        iFunctionCode = pFunctionCode;
    }

    public int getLength() {
        return iLength;
    }

    public void setLength(int pLength) {
        iLength = pLength;
    }

    public boolean isOverflow() {
        return iOverflow;
    }

    public void setOverflow(boolean pOverflow) {
        iOverflow = pOverflow;
    }

    public boolean isFresh() {
        return iFresh;
    }

    public void setFresh(boolean pFresh) {
        iFresh = pFresh;
    }

    public boolean isMCast() {
        return iMCast;
    }

    public void setMCast(boolean pMCast) {
        iMCast = pMCast;
    }

    public short getXid() {
        return iXid;
    }

    public void setXid(short pXid) {
        iXid = pXid;
    }

    public Locale getLocale() {
        return iLocale;
    }

    public void setLocale(Locale pLocale) {
        iLocale = pLocale;
    }

    public byte[] getPayload() {
        return iPayload;
    }

    public void setPayload(byte[] pPayload) {
        iPayload = pPayload;
    }

    public Vector getPreviousResponse() {
        return iPreviousResponse;
    }

    public void setPreviousResponse(Vector pPreviousResponse) {
        iPreviousResponse = pPreviousResponse;
    }

    public Vector getScopes() {
        return iScopes;
    }

    public void setScopes(Vector pScopes) {
        iScopes = pScopes;
    }

    public int getNumberOfReplies() {
        return iNumberOfReplies;
    }

    public void setNumberOfReplies(int pNumberOfReplies) {
        iNumberOfReplies = pNumberOfReplies;
    }

    public int getNumberOfBytes() {
        return iNumberOfBytes;
    }

    public void setNumberOfBytes(int pNumberOfBytes) {
        iNumberOfBytes = pNumberOfBytes;
    }

    /**
     * For bytes that a caller writes or reads without these helpers, which already add to the
     * count themselves.
     */
    public void incrementNumberOfBytes(int pIncrement) {
        iNumberOfBytes += pIncrement;
    }

    public int getPacketLength() {
        return iPacketLength;
    }

    public void setPacketLength(int pPacketLength) {
        iPacketLength = pPacketLength;
    }
}
