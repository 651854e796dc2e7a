/*
 * Builds DAAdvert messages byte by byte and runs them through SLPHeaderV2. It checks the parsed
 * URL, attributes and timestamp, and that a URL of the wrong type or a shortened length field
 * gives code 2. The last test makes this JVM's daemon a DA through a system property and asks it
 * for directory agents.
 */
package org.telvalor.slp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.telvalor.slp.ServiceLocationAttribute;
import org.telvalor.slp.ServiceLocationEnumeration;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

class SLPDAAdvertTest {

    static {
        System.setProperty("net.slp.isDA", "true"); // this JVM's daemon answers as a DA
    }

    /**
     * A DAAdvert (function 8) as RFC 2608 lays it out.
     */
    private static byte[] daAdvert(String pUrl, String pAttributes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeByte(8);
        out.write(new byte[8]); // length, set below; flags, reserved, extension offset
        out.writeShort(1234); // XID
        out.writeShort(2);
        out.writeBytes("en");
        out.writeShort(0); // error code
        out.writeInt(1000); // timestamp
        // Each field is a two-byte length and then its characters, in the order URL, scope list,
        // attribute list, SPI list; writeBytes writes one byte per char, so the length matches
        // only for ASCII strings.
        for (String field : new String[] { pUrl, "DEFAULT", pAttributes, "" }) {
            out.writeShort(field.length());
            out.writeBytes(field);
        }
        out.writeByte(0); // auth blocks
        byte[] advert = bytes.toByteArray();
        // Index 4 is the last byte of the three-byte length field, so only lengths under 256 fit;
        // the longest advert built here is 99 bytes.
        advert[4] = (byte) advert.length;
        return advert;
    }

    private static ServiceLocationMessage parse(byte[] pBytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pBytes));
        // The version byte is read here, and parseHeader gets the function byte and reads the rest
        // of the header from the stream.
        in.readUnsignedByte();
        SLPHeaderV2 header = new SLPHeaderV2();
        header.parseHeader(in.readUnsignedByte(), in);
        return header.parseMsg(in);
    }

    @Test
    void daAdvertGivesItsUrlAndAttributes() throws IOException {
        SLPDAAdvert advert = (SLPDAAdvert) parse(daAdvert("service:directory-agent://127.0.0.2", "(vendor=test),(scopes=a,b)"));
        assertEquals("service:directory-agent://127.0.0.2", advert.getUrl().toString());
        // The attribute list splits only at commas outside parentheses, so (scopes=a,b) stays one
        // attribute.
        assertEquals(List.of("(vendor=test)", "(scopes=a,b)"),
                advert.getAttributes().stream().map(pAttribute -> ((ServiceLocationAttribute) pAttribute).serialize()).toList());
        assertEquals(1000, advert.getTimestamp());
    }

    @Test
    void anAdvertOfAnotherTypeOrLongerThanItsLengthIsError2() throws IOException {
        // An advert whose URL is not of type directory-agent is refused with code 2.
        assertEquals(2, assertThrows(ServiceLocationException.class,
                () -> parse(daAdvert("service:printer://host", ""))).getErrorCode());
        byte[] truncated = daAdvert("service:directory-agent://127.0.0.2", "");
        // Lowering the declared length by 10 leaves the fields running past it, and parsing must
        // then fail with code 2.
        truncated[4] -= 10;
        assertEquals(2, assertThrows(ServiceLocationException.class, () -> parse(truncated)).getErrorCode());
    }

    /**
     * A daemon that is a DA answers DA discovery, here sent to it over TCP, with its DAAdvert.
     */
    @Test
    void aDADaemonAnswersDADiscoveryWithItsAdvert() {
        SLPDaemon.startServers();
        ServiceLocationEnumeration agents = new LocatorImplStreamed(Locale.ENGLISH).findServices(SLPDefaults.DA_SERVICE_TYPE,
                new Vector(List.of("DEFAULT")), "", new Vector(List.of("127.0.0.1")));
        assertEquals(new ServiceURL("service:directory-agent://127.0.0.1", 0), agents.nextElement());
    }
}
