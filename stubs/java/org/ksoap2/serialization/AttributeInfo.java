/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.serialization.AttributeInfo
 * (ksoap2 is not served by Maven). One XML attribute: name, namespace ("" for none) and value.
 */
package org.ksoap2.serialization;

public class AttributeInfo extends PropertyInfo {

    public AttributeInfo() {
    }
}
