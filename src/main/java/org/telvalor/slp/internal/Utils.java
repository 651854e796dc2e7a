/*
 * Converts between SLP's comma-separated wire strings and Vectors, and adds or removes \HH escapes
 * on the elements of a Vector in place. The parse and join methods undo each other for elements
 * with no comma in them. Escaping elements before joining them keeps reserved characters, commas
 * among them, from being read as separators. getStringBytes turns a charset name the JVM lacks
 * into a ServiceLocationException with code 2.
 */
package org.telvalor.slp.internal;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;

/**
 * String helpers for SLP's wire format: comma-separated lists and RFC 2608's \HH escapes.
 */
class Utils {

    /** Reserved in scopes (RFC 2608, 6.4.1), besides control characters. */
    private static final String SCOPE_RESERVED = "(),\\!<=>~;*+";

    /** Reserved in attribute tags; '*' stays, since it is the tags' wildcard. */
    private static final String TAG_RESERVED = "(),\\!<=>~";

    static byte[] getStringBytes(String pString, String pEncoding) throws ServiceLocationException {
        try {
            return pString.getBytes(pEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new ServiceLocationException((short) 2, e);
        }
    }

    /**
     * Splits at commas. A plain list (scopes, types, tags) splits at every comma; an attribute list
     * does not split at a comma inside parentheses. An empty string is an empty list.
     */
    static Vector parseCommaSeparatedList(String pList, boolean pPlain) {
        Vector elements = new Vector();
        int depth = 0;
        int start = 0;
        // The loop runs one step past the end and reads a comma there, so the last element is
        // added by the same branch as the others; in attribute mode "a,(b,c)" gives "a" and
        // "(b,c)".
        for (int i = 0; i <= pList.length(); i++) {
            char c = i < pList.length() ? pList.charAt(i) : ',';
            if (!pPlain && c == '(') {
                depth++;
            } else if (!pPlain && c == ')') {
                depth--;
            } else if (c == ',' && depth <= 0) {
                // Empty pieces are dropped, so "a,,b" gives two elements and "" or "," gives none;
                // with more ')' than '(' the depth goes below zero and commas still split.
                if (i > start) {
                    elements.addElement(pList.substring(start, i));
                }
                start = i + 1;
            }
        }
        return elements;
    }

    static String vectorToCommaSeparatedList(Vector pList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pList.size(); i++) {
            // Elements are appended through their string form with no escaping, so callers escape
            // first when an element may hold a comma.
            sb.append(i > 0 ? "," : "").append(pList.elementAt(i));
        }
        return sb.toString();
    }

    static void escapeScopeStrings(Vector pScopes) {
        escape(pScopes, SCOPE_RESERVED);
    }

    static void unescapeScopeStrings(Vector pScopes) {
        unescape(pScopes);
    }

    static void escapeTags(Vector pTags) {
        escape(pTags, TAG_RESERVED);
    }

    static void unescapeTags(Vector pTags) {
        unescape(pTags);
    }

    private static void escape(Vector pStrings, String pReserved) {
        for (int i = 0; i < pStrings.size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (char c : pStrings.elementAt(i).toString().toCharArray()) {
                // Control characters, DEL and every reserved character lie below 0x80, so %02X
                // always gives two digits; in a scope "a,b" becomes "a\2Cb".
                if (c < 0x20 || c == 0x7F || pReserved.indexOf(c) >= 0) {
                    sb.append(String.format("\\%02X", (int) c));
                } else {
                    sb.append(c);
                }
            }
            // Each element is replaced by a String, whatever its type was before.
            pStrings.setElementAt(sb.toString(), i);
        }
    }

    private static void unescape(Vector pStrings) {
        for (int i = 0; i < pStrings.size(); i++) {
            String s = pStrings.elementAt(i).toString();
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < s.length(); j++) {
                // A backslash is decoded only when two hex digits follow it, so "\z" or a trailing
                // "\4" is copied as it stands; any \HH decodes, not just reserved characters, so
                // "\41" becomes "A".
                if (s.charAt(j) == '\\' && j + 2 < s.length() && isHex(s, j + 1) && isHex(s, j + 2)) {
                    sb.append((char) Integer.parseInt(s.substring(j + 1, j + 3), 16));
                    // Skips the two digits just read; the loop's own increment then moves on past
                    // them.
                    j += 2;
                } else {
                    sb.append(s.charAt(j));
                }
            }
            pStrings.setElementAt(sb.toString(), i);
        }
    }

    private static boolean isHex(String pString, int pIndex) {
        // Character.digit takes upper and lower case, so \2c and \2C decode to the same character.
        return Character.digit(pString.charAt(pIndex), 16) >= 0;
    }
}
