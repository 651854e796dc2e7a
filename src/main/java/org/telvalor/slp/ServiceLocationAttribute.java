package org.telvalor.slp;

import java.util.Vector;

/**
 * One element of an SLP attribute list: "(id=v1,v2)", or a keyword "id" with no values. Ids and
 * values stay in their wire form, escapes included.
 */
public class ServiceLocationAttribute {

    private String iId;

    private Vector iValues = new Vector();

    public ServiceLocationAttribute(String pAttribute) {
        String attribute = pAttribute.trim();
        if (!attribute.startsWith("(")) {
            iId = attribute;
            return;
        }
        int equals = attribute.indexOf('=');
        int end = attribute.endsWith(")") ? attribute.length() - 1 : attribute.length();
        if (equals < 0) {
            iId = attribute.substring(1, end).trim();
            return;
        }
        iId = attribute.substring(1, equals).trim();
        for (String value : attribute.substring(equals + 1, end).split(",")) {
            iValues.addElement(value.trim());
        }
    }

    public String getId() {
        return iId;
    }

    public Vector getValues() {
        return iValues;
    }

    /**
     * The wire form: "(id=v1,v2)", or the id alone for a keyword.
     */
    public String serialize() {
        return iValues.isEmpty() ? iId : "(" + iId + "=" + String.join(",", iValues) + ")";
    }
}
