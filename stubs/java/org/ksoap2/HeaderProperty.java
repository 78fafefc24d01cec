/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.HeaderProperty (ksoap2 is not
 * served by Maven). One HTTP header, as sent with a request or read from a response.
 */
package org.ksoap2;

public class HeaderProperty {
    private String key;
    private String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The header name; null for the status line of a response.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
