/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.serialization.SoapObject
 * (ksoap2 is not served by Maven). An element with child elements: its namespace and name, its
 * attributes, and its properties (one per child, in document order) as PropertyInfo.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;
import java.util.Vector;

public class SoapObject extends AttributeContainer implements KvmSerializable {

    protected String namespace;
    protected String name;
    /** The PropertyInfo of each property, in order; the value is held in the PropertyInfo. */
    protected Vector properties = new Vector();
    protected String innerText;

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds a property without a namespace; its declared type is the value's class.
     */
    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        info.setValue(value);
        return addProperty(info);
    }

    /**
     * Adds the given PropertyInfo itself (not a copy).
     */
    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.addElement(propertyInfo);
        return this;
    }

    public Object getProperty(int index) {
        return ((PropertyInfo) properties.elementAt(index)).getValue();
    }

    /**
     * The value of the first property with this name.
     *
     * @throws RuntimeException when there is no such property
     */
    public Object getProperty(String name) {
        int index = propertyIndex(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return getProperty(index);
    }

    /**
     * The value of the first property with this name, or defaultThing when there is none.
     */
    public Object getPropertySafely(String name, Object defaultThing) {
        int index = propertyIndex(name);
        return index < 0 ? defaultThing : getProperty(index);
    }

    public boolean hasProperty(String name) {
        return propertyIndex(name) >= 0;
    }

    /**
     * The value as text; null for a null (nil) value.
     *
     * @throws RuntimeException when there is no such property
     */
    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    public String getPropertyAsString(int index) {
        Object value = getProperty(index);
        return value == null ? null : value.toString();
    }

    /**
     * The value as text, or "" when the property is absent or null.
     */
    public String getPropertySafelyAsString(String name) {
        int index = propertyIndex(name);
        if (index < 0) {
            return "";
        }
        Object value = getProperty(index);
        return value == null ? "" : value.toString();
    }

    /**
     * The text of a SoapPrimitive value, or "" when the value is not a SoapPrimitive (null, or an
     * element with children).
     *
     * @throws RuntimeException when there is no such property
     */
    public String getPrimitivePropertyAsString(String name) {
        Object value = getProperty(name);
        return value instanceof SoapPrimitive ? value.toString() : "";
    }

    /**
     * Like getPrimitivePropertyAsString, but "" also when the property is absent.
     */
    public String getPrimitivePropertySafelyAsString(String name) {
        if (!hasProperty(name)) {
            return "";
        }
        return getPrimitivePropertyAsString(name);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public void setProperty(int index, Object value) {
        ((PropertyInfo) properties.elementAt(index)).setValue(value);
    }

    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        PropertyInfo property = (PropertyInfo) this.properties.elementAt(index);
        info.name = property.name;
        info.namespace = property.namespace;
        info.type = property.type;
        info.multiRef = property.multiRef;
        info.setValue(property.getValue());
    }

    public String getInnerText() {
        return innerText;
    }

    public void setInnerText(String innerText) {
        this.innerText = innerText;
    }

    private int propertyIndex(String name) {
        for (int i = 0; i < properties.size(); i++) {
            if (name.equals(((PropertyInfo) properties.elementAt(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * name{property=value; ...}
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < properties.size(); i++) {
            PropertyInfo property = (PropertyInfo) properties.elementAt(i);
            text.append(property.name).append('=').append(property.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
