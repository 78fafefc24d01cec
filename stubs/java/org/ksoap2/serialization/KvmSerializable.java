/*
 * Stand-in for ksoap2 written for this project: replaces
 * org.ksoap2.serialization.KvmSerializable (ksoap2 is not served by Maven). An object the envelope
 * writes property by property.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    /**
     * Fills info with the name, namespace and type of property index.
     */
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    /** Text content of the element, besides its properties. */
    String getInnerText();

    void setInnerText(String innerText);
}
