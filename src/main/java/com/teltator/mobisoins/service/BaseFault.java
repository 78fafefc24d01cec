package com.teltator.mobisoins.service;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Contract type for System.Exception, the root of SystemFault, SoapRecord and
 * MessageSecurityFault. It carries only Message, like MobisoinsFault.
 */
public class BaseFault extends Exception implements KvmSerializable {

    /**
     * This field is separate from Throwable's own message, so getMessage() returns null.
     */
    public java.lang.String message = null;

    public BaseFault() {
    }

    /**
     * paramOM must be null or a SoapObject; anything else throws ClassCastException.
     */
    public BaseFault(Object paramOM) {
        if (paramOM == null) {
            return;
        }
        SoapObject soapObject = (SoapObject) paramOM;
        java.lang.Object obj;

        // message
        if (soapObject.hasProperty("Message")) {
            obj = soapObject.getProperty("Message");

            if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive soapPrimitive = (SoapPrimitive) obj;
                if (soapPrimitive.toString() != null) {
                    this.message = soapPrimitive.toString();
                }
            } else if (obj != null && obj instanceof java.lang.String) {
                this.message = (java.lang.String) obj;
            }
        }
    }

    public Object getProperty(int i) {
        switch (i) {
            case 0:
                if (this.message != null) {
                    return this.message;
                } else {
                    // An unset message yields NullSkip, so SoapXmlUtils.toElement omits the
                    // property.
                    return SoapPrimitive.NullSkip;
                }
            default:
                return null;
        }
    }

    public int getPropertyCount() {
        return 1;
    }

    public void setProperty(int i, Object o) {
    }

    /**
     * Index 0 is the only property; any other index leaves m unchanged. The members of a
     * serialized System.Exception are unqualified.
     */
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo m) {
        switch (i) {
            case 0:
                m.type = PropertyInfo.STRING_CLASS;
                m.name = "Message";
                m.namespace = "";
                break;
            default:
                break;
        }
    }

    public String getInnerText() {
        return null;
    }

    public void setInnerText(String s) {
    }

}
