/*
 * Gives the SystemException fault type its own class for SoapEnvelope2's knownTypes table.
 * Property reads and the (Object) constructor defer to BaseFault, setProperty and setInnerText do
 * nothing, and getInnerText returns null.
 */
package com.teltator.mobisoins.service;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class SystemFault extends BaseFault implements KvmSerializable {

    public SystemFault() {
    }

    public SystemFault(Object paramOM) {
        super(paramOM);
    }

    public Object getProperty(int i) {
        return super.getProperty(i);
    }

    public int getPropertyCount() {
        return super.getPropertyCount();
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo m) {
        super.getPropertyInfo(i, hashtable, m);
    }

    @Override
    public String getInnerText() {
        return null;
    }

    @Override
    public void setInnerText(String s) {
    }

    @Override
    public void setProperty(int i, Object o) {
    }

}
