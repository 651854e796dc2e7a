/*
 * Reply message (function 7) that wraps an already parsed header.
 */
package org.telvalor.slp.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;

/**
 * An attribute reply (function 7). With error 0 it carries the attribute list; the SA's reply has
 * no auth block count.
 */
class SLPAttributeReplyMessage implements ServiceLocationMessage {

    private ServiceLocationHeader iHeader;

    private Vector iAttributeList = new Vector();

    SLPAttributeReplyMessage(SLPHeaderV2 pHeader, DataInputStream pStream) throws ServiceLocationException, IOException {
        iHeader = pHeader;
        // On a non-zero error code nothing more is read, so the list stays empty and the reply
        // count is left as the header had it.
        if (pHeader.getErrorCode() == 0) {
            pHeader.parseAttributeVector(iAttributeList, pStream);
            // The reply count becomes the number of attributes parsed, for example 3 for
            // "(a=1),(b=2),c".
            pHeader.setNumberOfReplies(iAttributeList.size());
        }
    }

    public Vector getAttributeList() {
        return iAttributeList;
    }

    @Override
    public ServiceLocationHeader getHeader() {
        return iHeader;
    }

    @Override
    public short getErrorCode() {
        return iHeader.getErrorCode();
    }
}
