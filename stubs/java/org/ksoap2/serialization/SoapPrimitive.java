/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.serialization.SoapPrimitive
 * (ksoap2 is not served by Maven). A read element with text content only, kept as its text under
 * the element's namespace and name.
 */
package org.ksoap2.serialization;

public class SoapPrimitive extends AttributeContainer {

    /** Property value that makes the envelope leave the property's element out entirely. */
    public static final SoapPrimitive NullSkip = new SoapPrimitive(null, null, null);
    /** Property value written as an element marked xsi:nil (xsi:null before SOAP 1.2). */
    public static final SoapPrimitive NullNilElement = new SoapPrimitive(null, null, null);

    protected String namespace;
    protected String name;
    protected Object value;

    public SoapPrimitive(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The text content; null when there is no value.
     */
    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }
}
