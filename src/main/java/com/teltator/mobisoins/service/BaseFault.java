package com.teltator.mobisoins.service;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

/**
 * Contract type for System.Exception, the root of SystemFault, SoapRecord and
 * MessageSecurityFault. It carries only Message and reads it as MobisoinsFault does; only the
 * namespace of the serialized member differs.
 */
public class BaseFault extends MobisoinsFault {

    public BaseFault() {
    }

    /**
     * paramOM must be null or a SoapObject; anything else throws ClassCastException.
     */
    public BaseFault(Object paramOM) {
        super(paramOM);
    }

    /**
     * Index 0 is the only property; any other index leaves m unchanged. The members of a
     * serialized System.Exception are unqualified.
     */
    @Override
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo m) {
        super.getPropertyInfo(i, hashtable, m);
        if (i == 0) {
            m.namespace = "";
        }
    }
}
