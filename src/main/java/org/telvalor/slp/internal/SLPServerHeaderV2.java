/*
 * Server-side header that turns incoming requests into message objects and builds their replies.
 * parseMsg picks the message class by function code, and each class's constructor reads its own
 * payload through this header, using the helpers below for the previous responder and scope lists.
 */
package org.telvalor.slp.internal;

import java.io.DataInputStream;
import java.io.IOException;

import org.telvalor.slp.ServiceLocationException;

/**
 * The SA's header: it parses the requests that the listeners receive and makes their replies.
 */
class SLPServerHeaderV2 extends SLPHeaderV2 {

    /**
     * Requests carry no error code field. Any code but 1, 3, 4, 6 and 9 is error 2.
     */
    @Override
    public ServiceLocationMessage parseMsg(DataInputStream pStream) throws ServiceLocationException, IOException {
        ServiceLocationMessage msg;
        // Each constructor receives this header, so fields such as scopes that they parse end up
        // on it.
        switch (getFunctionCode()) {
            case 1:
                msg = new SLPServiceRequestMessage(this, pStream);
                break;
            case 3:
                msg = new SLPServiceRegistration(this, pStream);
                break;
            case 4:
                msg = new SLPServiceDeregistration(this, pStream);
                break;
            case 6:
                msg = new SLPAttributeRequestMessage(this, pStream);
                break;
            case 9:
                msg = new SLPServiceTypeRequestMessage(this, pStream);
                break;
            default:
                throw new ServiceLocationException((short) 2);
        }
        // Checked only after a message parsed without error: consuming more bytes than the
        // header's length field allows is still error 2.
        if (getNumberOfBytes() > getLength()) {
            throw new ServiceLocationException((short) 2);
        }
        return msg;
    }

    void parsePreviousResponders(DataInputStream pStream) throws ServiceLocationException, IOException {
        StringBuffer sb = new StringBuffer();
        getString(sb, pStream);
        // The responder list is stored as split, with no unescaping.
        setPreviousResponse(Utils.parseCommaSeparatedList(sb.toString(), true));
    }

    void parseScopes(DataInputStream pStream) throws ServiceLocationException, IOException {
        StringBuffer sb = new StringBuffer();
        getString(sb, pStream);
        setScopes(Utils.parseCommaSeparatedList(sb.toString(), true));
        // Scopes are unescaped in place after the split, so the header holds their plain form.
        Utils.unescapeScopeStrings(getScopes());
    }

    /**
     * Narrows the return type so reply builders can use this class's methods; the cast throws
     * ClassCastException if the parent returns another header type.
     */
    @Override
    SLPServerHeaderV2 makeReplyHeader() {
        return (SLPServerHeaderV2) super.makeReplyHeader();
    }
}
