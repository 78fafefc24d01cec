/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.serialization.PropertyInfo
 * (ksoap2 is not served by Maven). Name, namespace, type and value of one property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class OBJECT_CLASS = Object.class;
    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class LONG_CLASS = Long.class;

    /** Element name of the property. */
    public String name;
    /** Element namespace; null writes the element without a namespace of its own. */
    public String namespace;
    /**
     * The declared type: normally a Class; when the runtime class of the value differs (or
     * implicitTypes is off) the envelope writes an xsi:type.
     */
    public Object type = OBJECT_CLASS;
    /** Written as a reference (href) to a separate element after the body instead of inline. */
    public boolean multiRef;

    protected Object value;

    public PropertyInfo() {
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
