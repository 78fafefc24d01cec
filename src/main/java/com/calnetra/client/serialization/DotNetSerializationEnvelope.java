/*
 * Adds to the MTOM envelope a namespace constant and two maps, from objects to string ids and
 * back, available to subclasses.
 */
package com.calnetra.client.serialization;

import com.calnetra.client.mtom.MtomSoapEnvelope;

import java.util.HashMap;

public class DotNetSerializationEnvelope extends MtomSoapEnvelope {
    private final String namespace = "http://schemas.microsoft.com/2003/10/Serialization/";
    protected HashMap<Object, String> objectIds = new HashMap<Object, String>();
    protected HashMap<String, Object> idObjects = new HashMap<String, Object>();
}
