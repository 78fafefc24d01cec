/*
 * Stand-in for ksoap2 written for this project: replaces
 * org.ksoap2.serialization.AttributeContainer (ksoap2 is not served by Maven). The XML attributes
 * of a read element, or the attributes to write on an element.
 */
package org.ksoap2.serialization;

import java.util.Vector;

public class AttributeContainer {

    protected Vector attributes = new Vector();

    public int getAttributeCount() {
        return attributes.size();
    }

    /**
     * Copies name, namespace, type and value of attribute index into info.
     */
    public void getAttributeInfo(int index, AttributeInfo info) {
        AttributeInfo attribute = (AttributeInfo) attributes.elementAt(index);
        info.name = attribute.name;
        info.namespace = attribute.namespace;
        info.type = attribute.type;
        info.setValue(attribute.getValue());
    }

    public void addAttribute(AttributeInfo attribute) {
        attributes.addElement(attribute);
    }
}
