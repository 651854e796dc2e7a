package org.telvalor.slp.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationAttribute;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

/**
 * According to RFC 2608, section 8, this class represents a
 * header for ver 2
 */
class SLPHeaderV2 extends ServiceLocationHeader implements Cloneable {

    protected static Hashtable optClasses = new Hashtable();

    /**
     * Offset of the first extension as read by parseHeader. serialize writes it back unchanged,
     * and 0 means no extensions.
     */
    private int extOff = 0;

    /**
     * Default constructor, sets the version to 2
     */
    public SLPHeaderV2() {
        super();
        super.setVersion(2);
    }

    
    /**
     * According to RFC 2608, section 8, this
     * constructor creates an outgoing
     * header with the specified function
     * id and locale.
     *
     * @param pFunctionCode Function code (AD,DA,...)
     * @param pFresh true if the fresh flag is to be set
     * @param pLocale Locale of the message
     * @throws ServiceLocationException if the packet length is too small
     */
    public SLPHeaderV2(int pFunctionCode, boolean pFresh, Locale pLocale) throws ServiceLocationException {
        super();
        super.setVersion(2);
        super.setFunctionCode(pFunctionCode);
        super.setLocale(pLocale);
        super.setXid(ServiceLocationHeader.getUniqueXID());
        super.setFresh(pFresh);

        // The tag is the language alone or language "-" country, e.g. "en" or "en-US".
        String langTag = pLocale.getCountry();
        langTag = pLocale.getLanguage() + (langTag.length() > 0 ? "-" + langTag : "");
        byte[] langTagBytes = Utils.getStringBytes(langTag, "UTF8");
        // For "en-US" this gives 14 + 5 = 19. The packet must leave at least 2 more bytes.
        int headerSize = HEADER_SIZE + langTagBytes.length;
        // at least two bytes must be available for the err code field
        // of a xxxASCMsg
        if ((super.getPacketLength() - headerSize) < 2) {
            throw new ServiceLocationException((short) 2);
        }
    }

    /**
     * Clones self
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The byte count restarts at header, tag and the 2-byte error code. The tag length here
        // comes from Locale.toString, whose "_" separator is one byte like the "-" used in
        // serialize, so both lengths agree when the locale has no variant.
        SLPHeaderV2 slpheaderv2 = (SLPHeaderV2) super.clone();
        byte[] langTagBytes = Utils.getStringBytes(super.getLocale().toString(), "UTF8");
        slpheaderv2.setNumberOfBytes(HEADER_SIZE + langTagBytes.length + 2);
        return slpheaderv2;
    }

    /**
     * According to RFC 2608, section 8, this
     * method serializes the whole header
     * into the specified ByteArrayOutputStream.
     * Keep in mind that the Service REPLY must contain at
     * least the error code, which could be a parsing (msg flow also) error!
     *
     * @param pStream The ByteArrayOutputStream to serialize into
     * @param pUsingMCast true if multicasting is used
     * @param pUsingStreams true if using StreamConnectors
     * @throws ServiceLocationException On parse error
     * @see ByteArrayOutputStream
     */
    @Override
    public void serialize(ByteArrayOutputStream pStream, boolean pUsingMCast, boolean pUsingStreams) throws ServiceLocationException {
        super.setMCast(pUsingMCast);
        String langTag = super.getLocale().getCountry();
        langTag = super.getLocale().getLanguage() + (langTag.length() > 0 ? "-" + langTag : "");
        byte[] langTagBytes = Utils.getStringBytes(langTag, "UTF8");

        // Length is 14 + lang tag length + [errorCode] +
        //     [prlist] + payload

        // if a previous responders list is present
        // we must check if we have enough (packet-) length available to
        // store it.

        // The prList-length (2 bytes) gets added in the serializePreviousResponders method,
        // so we must not add it here!!!

        int langTagSize = langTagBytes.length;
        // Error code, previous responders and payload are collected here first, so the total
        // length is known before the header that carries it is written.
        ByteArrayOutputStream extensionsOutputStream = new ByteArrayOutputStream();

        // serialize the error field in the case
        // of error codes here in the replies
        if (super.getFunctionCode() == 8 ||
                super.getFunctionCode() == 5 ||
                super.getFunctionCode() == 7 ||
                super.getFunctionCode() == 10 ||
                super.getFunctionCode() == 2) {
            // Codes 2, 5, 7, 8 and 10 each begin their body with a 2-byte error code. parseMsg
            // reads this field for every code except 11.
            putInt(super.getErrorCode(), extensionsOutputStream);
        }

        // calculate available length
        int availableSize = super.getPacketLength() -
                (HEADER_SIZE +
                        super.getPayload().length +
                        langTagSize);

        Vector previousRespondersList = super.getPreviousResponse();
        if (previousRespondersList != null) {
            // A null list writes no field at all. Unicast replaces an existing list with an empty
            // one, which writes only a zero length. Multicast sends the real list.
            previousRespondersList = pUsingMCast ? previousRespondersList : new Vector();
            serializePreviousResponders(previousRespondersList, extensionsOutputStream, availableSize);
        }

        //no error, append payload
        if (super.getErrorCode() == 0) {
            // With a nonzero error code the payload is dropped, so the body holds only the error
            // code and any responders list.
            extensionsOutputStream.write(super.getPayload(), 0, super.getPayload().length);
        }
        byte[] optionBytes = extensionsOutputStream.toByteArray();

        // calculate length
        super.setLength(HEADER_SIZE + langTagSize + optionBytes.length);

        // The length field is 24 bits wide, so 16777215 is the largest length it can hold.
        if (super.getLength() > MAX_MESSAGE_LENGTH) {
            throw new ServiceLocationException((short) 2, "size overflow - maximum size reached");
        }

        // overflow?
        if ((pUsingStreams == false) && (super.getLength() > super.getPacketLength())) {
            // data exceeds packet length
            super.setOverflow(true);

            // buffer exceeds packetlength
            super.setLength(super.getPacketLength());

            // truncate buffer
            byte[] msgBytes = new byte[super.getLength() - HEADER_SIZE - langTagSize];
            // Datagrams only: the length is clamped to the packet length, the body is cut to fit
            // and OVERFLOW is set. For example, packet length 1400 and a 5-byte tag leave 1381
            // body bytes. Streams are never cut.
            System.arraycopy(optionBytes, 0, msgBytes, 0, (super.getLength() - HEADER_SIZE - langTagSize));
            optionBytes = msgBytes;
        }

        // The fixed header is version 1, function 1, length 3, flags 1, reserved 1, extension
        // offset 3, XID 2 and tag length 2 bytes, which adds up to HEADER_SIZE (14); the tag bytes
        // and the body follow.
        pStream.write((byte) (0xFF & super.getVersion()));
        pStream.write((byte) (0xFF & super.getFunctionCode()));
        putInt24(super.getLength(), pStream);

        byte flags = NOFLAG;
        if (super.isOverflow()) {
            flags |= OVERFLOW;
        }
        if (super.isFresh()) {
            flags |= FRESH;
        }
        if (pUsingMCast) {
            flags |= MCAST;
        }
        pStream.write((byte) (0xFF & flags));
        // reserved
        pStream.write(0);

        // write next ext offset
        putInt24(this.extOff, pStream);

        // xid
        putInt(super.getXid(), pStream);

        // language
        putInt(langTagSize, pStream);
        pStream.write(langTagBytes, 0, langTagBytes.length);

        // retransmission list, etc.
        pStream.write(optionBytes, 0, optionBytes.length);
    }// serialize

    /**
     * According to RFC 2608, section 8, this method parses the whole header
     * into body-message.If the packet contains extensions, the offset
     * to the first one is stored in extOff
     *
     * @param pFunctionCode function code of the message
     * @param pStream DataInputStream to parse into
     * @throws ServiceLocationException if parsing goes bad
     * @throws IOException if reading from stream fails
     * @see DataInputStream
     */
    @Override
    public void parseHeader(int pFunctionCode, DataInputStream pStream) throws ServiceLocationException, IOException {
        super.setFunctionCode(pFunctionCode);
        // The caller has already read version and function code, so counting starts at 2.
        super.incrementNumberOfBytes(2);  // got version and function code already

        super.setLength(getInt24(pStream));

        // flags
        byte[] buf = new byte[2];
        pStream.readFully(buf, 0, 2);
        super.incrementNumberOfBytes(2);
        // Only the first of the two bytes carries flags; the second is reserved.
        byte flags = buf[0];
        super.setOverflow((flags & OVERFLOW) != 0);
        super.setFresh((flags & FRESH) != 0);
        super.setMCast((flags & MCAST) != 0);

        // ext offset
        extOff = getInt24(pStream);

        // An extension offset beyond the declared message length is rejected with code 2.
        if (extOff > super.getLength()) {
            throw new ServiceLocationException((short) 2);
        }

        // xid
        super.setXid((short) getInt(pStream));

        // lang tag
        StringBuffer stringbuffer = new StringBuffer();
        getString(stringbuffer, pStream);
        String langTag = stringbuffer.toString();
        // The tag is split at the first "-": "en-US" gives language "en" and country "US", while
        // "en" gives an empty country.
        int i = langTag.indexOf('-');
        if (i > -1) {
            super.setLocale(new Locale(langTag.substring(0, i), langTag.substring(i + 1)));
        } else {
            super.setLocale(new Locale(langTag, ""));
        }
        // Reset here; parseMsg reads the real error code from the body.
        super.setErrorCode((short) 0);
    } // parseHeader

    /**
     * According to RFC 2608, section 8,
     * this method parses the message based
     * on the header-body message
     *
     * @param pStream The DataInputStream to be parsed
     * @return a new ServiceLocationMessage (response/request)
     * @throws ServiceLocationException On parse error
     * @throws IOException if reading from stream fails
     * @see org.telvalor.slp.internal.ServiceLocationMessage
     */
    @Override
    public ServiceLocationMessage parseMsg(DataInputStream pStream) throws ServiceLocationException, IOException {
        ServiceLocationMessage msg = null;
        // Code 11 (SLPSAAdvert) has no error code field.
        if (super.getFunctionCode() != 11) {
            super.setErrorCode((short) getInt(pStream));
        }

        // dispatch on function code
        switch ((super.getFunctionCode())) {

            case 2:
                msg = new SLPServiceReplyMessage(this, pStream);
                break;

            case 10:
                msg = new SLPServiceTypeReplyMessage(this, pStream);
                break;

            case 7:
                msg = new SLPAttributeReplyMessage(this, pStream);
                break;

            case 8:
                msg = new SLPDAAdvert(this, pStream);
                break;

            case 11:
                msg = new SLPSAAdvert(this, pStream);
                break;

            case 5:
                super.setNumberOfReplies(1);
                // For code 5 the body is just the error code read above, so this header itself
                // serves as the message, with one reply.
                msg = this; // 'this' is the reply message
                break;

            default:
                //  Invalid message
                throw new ServiceLocationException((short) 2);
        } // inner switch
        // If the body parse counted more bytes than the header declared, the message is rejected.
        if (super.getNumberOfBytes() > super.getLength()) {
            throw new ServiceLocationException((short) 2);
        }
        return msg;
    } // parseMsg

    /**
     * According to RFC 2608, section 4.3, this method parses an url
     *
     * @param pStream DataInputStream to parse from
     * @param pErrorCode Error Code to set in exception, if happens
     * @return a new ServiceURL
     * @throws ServiceLocationException On parse error
     * @throws IOException if reading from stream fails
     * @see ServiceURL
     * @see DataInputStream
     */
    ServiceURL parseServiceURL(DataInputStream pStream, short pErrorCode) throws ServiceLocationException, IOException {
        // reserved
        byte[] buf = new byte[1];
        // A URL entry is reserved 1 byte, lifetime 2, URL length 2 plus the URL, then a 1-byte
        // auth block count.
        pStream.readFully(buf, 0, 1);
        super.incrementNumberOfBytes(1);  //reserved

        // lifetime
        int lifetime = getInt(pStream);

        // url len and url
        StringBuffer sb = new StringBuffer();
        getString(sb, pStream);

        /*get number of authentification blocks*/
        buf = new byte[1];
        pStream.readFully(buf, 0, 1);
        super.incrementNumberOfBytes(1);
        byte numOfAuths = buf[0];
        // Each auth block (RFC 2608, 9.2) is skipped: its descriptor, then its length, which
        // counts those 4 bytes too.
        for (int i = 0; i < (numOfAuths & 0xFF); i++) {
            getInt(pStream);
            int authBlockLength = getInt(pStream);
            pStream.readFully(new byte[authBlockLength - 4]);
            super.incrementNumberOfBytes(authBlockLength - 4);
        }

        String s = sb.toString();

        ServiceURL serviceurl = null;
        // create URL object
        try {
            serviceurl = new ServiceURL(s, lifetime);
        } catch (IllegalArgumentException e) {
            // A URL the ServiceURL constructor rejects is reported with the caller's error code.
            throw new ServiceLocationException(pErrorCode, e);
        }

        return serviceurl;

    } // parseServiceURL

    /**
     * According to RFC 2608, section 6.1, extensions start at the
     * offset stored in extOff. Extensions are currently not parsed.
     *
     * @param pStream The DataInputStream to be parsed from
     * @throws ServiceLocationException On parse error
     * @see DataInputStream
     */
    @Override
    public void parseOptions(DataInputStream pStream) throws ServiceLocationException, IOException, IllegalArgumentException {

        if (extOff == 0) {
            return;
        }
    } // parseOptions

    /**
     * According to RFC 2608, section 8.1, this method
     * serializes a list of previous responders into stream
     *
     * @param pPreviousRespondersList list of previous responder strings
     * @param pStream Stream to write to
     * @param pMaxSize max allowed size
     * @throws ServiceLocationException if the list exceeds the max allowed size
     */
    private void serializePreviousResponders(Vector pPreviousRespondersList, ByteArrayOutputStream pStream, int pMaxSize) throws ServiceLocationException {
        //put all responders in prRspBuf
        ByteArrayOutputStream prevRspBuf = new ByteArrayOutputStream();
        int size = pPreviousRespondersList.size();
        for (int i = 0; i < size; i++) {
            String s = (String) pPreviousRespondersList.elementAt(i);

            // leave out leading comma
            if (i > 0) s = "," + s;

            byte[] prevResponderBytes = Utils.getStringBytes(s, "UTF8");
            // pMaxSize shrinks with every entry, so each entry is checked against the space still
            // left. Running out raises code 100.
            if (prevResponderBytes.length > pMaxSize) {
                throw new ServiceLocationException((short) 100, "prev responders overflow");
            }
            prevRspBuf.write(prevResponderBytes, 0, prevResponderBytes.length);
            pMaxSize -= prevResponderBytes.length;
        }
        // write to stream
        byte[] previousRespondersBytes = prevRspBuf.toByteArray();
        putInt(previousRespondersBytes.length, pStream);
        pStream.write(previousRespondersBytes, 0, previousRespondersBytes.length);
        // Only the list bytes are counted here, not their 2-byte length prefix.
        super.incrementNumberOfBytes(previousRespondersBytes.length);
    }// serializePreviousResponders

    /**
     * According to RFC 2608, section 4.3, this method serializes a
     * ServiceURL into stream
     *
     * @param pServiceUrl ServiceURL to serialize
     * @param pSpiAuthBlock unused
     * @param pStream main Stream to append to
     * @param pUseMcast true if multicast requires return on fail
     * @return false if the url does not fit into the packet on mcast, true otherwise
     * @throws ServiceLocationException on serialization error
     */
    public boolean serializeServiceURL(ServiceURL pServiceUrl, Hashtable pSpiAuthBlock, ByteArrayOutputStream pStream, boolean pUseMcast) throws ServiceLocationException {


        // The entry is built in a temporary stream and written to pStream only if it fits. On
        // refusal the byte count is restored, so the caller can stop adding URLs without leaving a
        // partial entry.
        ByteArrayOutputStream serviceUrlStream = new ByteArrayOutputStream();
        //remind old bytecount
        int initialSize = super.getNumberOfBytes();

        byte[] serviceUrlBytes = Utils.getStringBytes(pServiceUrl.toString(), "UTF8");

        // reserved
        serviceUrlStream.write(
                0
        );
        super.incrementNumberOfBytes(1);
        // lifetime
        putInt(
                pServiceUrl.getLifetime(),
                serviceUrlStream
        );

        // auth?
        byte authBlockSize = 0;

        // serialize url
        putInt(serviceUrlBytes.length, serviceUrlStream);
        serviceUrlStream.write(serviceUrlBytes, 0, serviceUrlBytes.length);
        super.incrementNumberOfBytes(serviceUrlBytes.length);

        // append auth block
        //

        // we do not support authblock for url serialization
        serviceUrlStream.write(authBlockSize & 0xFF);
        super.incrementNumberOfBytes(1);
        // done the url/authblock-string
        serviceUrlBytes = serviceUrlStream.toByteArray();
        // Only multicast enforces the packet limit here.
        if (pUseMcast && super.getNumberOfBytes() > super.getPacketLength()) {
            super.setNumberOfBytes(initialSize);
            return false;
        }
        //now we know, this url will still fit in our Packet
        //this needed, because if we check the Packetlength after every attr,
        //we won't have enough bytes to serialize the authBlock,url stuff
        pStream.write(serviceUrlBytes, 0, serviceUrlBytes.length);
        return true;
    }// serializeServiceURL

    /**
     * The attribute list is followed by a 1-byte count of attribute authentication blocks, which
     * is read here.
     */
    public void parseAuthenticatedAttributeVector(Vector pVector, DataInputStream pStream, boolean pFlag) throws ServiceLocationException, IOException {
        parseAttributeVector(pVector, pStream);

        // get # of attribute authentication blocks
        byte[] numOfAttrAuthBytes = new byte[1];
        pStream.readFully(numOfAttrAuthBytes, 0, 1);
        super.incrementNumberOfBytes(1);
    }// parseAuthenticatedAttributeVector

    /**
     * Each comma-separated element becomes one ServiceLocationAttribute, appended to pVector in
     * order. The raw list bytes are returned.
     */
    public byte[] parseAttributeVector(Vector pVector, DataInputStream pStream) throws ServiceLocationException, IOException {
        StringBuffer sb = new StringBuffer();
        byte[] buf = getString(sb, pStream);
        Vector attributeElements = Utils.parseCommaSeparatedList(sb.toString(), false);
        int j = attributeElements.size();

        for (int i = 0; i < j; i++) {
            String s = (String) attributeElements.elementAt(i);
            pVector.addElement(new ServiceLocationAttribute(s));
        }

        return buf;
    }// parseAttributeVector

    void parseSignatureAndValidateAttributes(Vector pElements, DataInputStream pStream) throws ServiceLocationException, IOException {
        // signatures are not supported
    }

    /**
     * Attributes are serialized in enumeration order and joined by commas behind a 2-byte length.
     * The returned bytes exclude that prefix.
     */
    @Override
    public byte[] serializeAttributeVector(Vector pAttributes, ByteArrayOutputStream pStream, boolean pHasSecurity) throws ServiceLocationException {
        byte[] attrListBytes = null;
        int authBlockSize = 0;

        // collect the serialized attributes
        Vector attrList = new Vector();
        Enumeration enumeration = pAttributes.elements();
        while (enumeration.hasMoreElements()) {
            ServiceLocationAttribute srvlocattr = (ServiceLocationAttribute) enumeration.nextElement();
            attrList.addElement(srvlocattr.serialize());
        }
        String attrListStr =
                Utils.vectorToCommaSeparatedList(attrList);
        attrListBytes = Utils.getStringBytes(attrListStr, "UTF8");


        // write 2 byte SLP string containing length of attribute list
        putInt(attrListBytes.length, pStream);

        // write string
        pStream.write(attrListBytes, 0, attrListBytes.length);
        // increment pos
        super.incrementNumberOfBytes(attrListBytes.length);

        // authentication blocks not supported
        if (pHasSecurity) {
            // The auth block count byte is written, as 0, only when pHasSecurity is set.
            pStream.write((byte) (authBlockSize & 0xFF));
            // increment pos
            super.incrementNumberOfBytes(1);
        }

        return attrListBytes;
    }

    /**
     * This does the same as the overload with the auth table. pUsingDatagram decides whether the
     * packet limit is enforced, and on refusal the byte count is restored.
     */
    public boolean serializeServiceURL(ServiceURL pServiceUrl, ByteArrayOutputStream pStream, boolean pUsingDatagram) throws ServiceLocationException {
        ByteArrayOutputStream tmpBuff = new ByteArrayOutputStream();
        //remind old bytecount
        int initialSize = super.getNumberOfBytes();

        byte[] serviceUrlBytes = Utils.getStringBytes(pServiceUrl.toString(), "UTF8");

        // reserved
        tmpBuff.write(
                0
        );
        super.incrementNumberOfBytes(1);
        // lifetime
        putInt(
                pServiceUrl.getLifetime(),
                tmpBuff
        );

        // auth?
        byte numOfAuthBlocks = 0;

        // serialize url
        putInt(serviceUrlBytes.length, tmpBuff);
        tmpBuff.write(serviceUrlBytes, 0, serviceUrlBytes.length);
        super.incrementNumberOfBytes(serviceUrlBytes.length);

        // append auth block
        //
        // spi auth blocks not supported
        tmpBuff.write(numOfAuthBlocks & 0xFF);
        super.incrementNumberOfBytes(1);

        // done the url/authblock-string
        serviceUrlBytes = tmpBuff.toByteArray();
        if (pUsingDatagram && super.getNumberOfBytes() > super.getPacketLength()) {
            super.setNumberOfBytes(initialSize);
            return false;
        }
        //now we know, this url will still fit in our Packet
        //this needed, because if we check the Packetlength after every attr,
        //we won't have enough bytes to serialize the authBlock,url stuff
        pStream.write(serviceUrlBytes, 0, serviceUrlBytes.length);
        return true;
    }// serializeServiceURL

    //Constants
    private static final int MAX_MESSAGE_LENGTH =
            (((1 << 24) - 1));
    protected static final int FLAG_BYTE = 4;
    // flag constants
    protected static final int NOFLAG = 0x00;
    /**
     * Bits of the first flag byte: OVERFLOW 0x80, FRESH 0x40 and MCAST 0x20 can be combined.
     */
    protected static final int OVERFLOW = 0x80;
    protected static final int FRESH = 0x40;
    protected static final int MCAST = 0x20;
    // Octets in Body Header
    protected static final int HEADER_SIZE = 14;
}// SLPHeaderV2
