/*
 * Exposes SystemFault's property reads through ksoap2's KvmSerializable interface by forwarding
 * index-based getProperty, getPropertyCount and getPropertyInfo to the superclass. Calls to
 * setProperty and setInnerText change nothing, and the inner text always reads as null.
 */
package com.teltator.mobisoins.service;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class SoapRecord extends SystemFault implements KvmSerializable {
    public SoapRecord() {
    }

    public SoapRecord(Object obj) {
        super(obj);
    }

    @Override
    public Object getProperty(int i) {
        return super.getProperty(i);
    }

    @Override
    public int getPropertyCount() {
        return super.getPropertyCount();
    }

    @Override
    public void setProperty(int i, Object obj) {
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hashtable,
                                PropertyInfo propertyInfo) {
        super.getPropertyInfo(i, hashtable, propertyInfo);
    }

    @Override
    public String getInnerText() {
        return null;
    }

    @Override
    public void setInnerText(String str) {
    }
}
