/*
 * Contract for building a typed object from a kSOAP response object.
 */
package com.teltator.mobisoins.libs;

import org.ksoap2.serialization.SoapObject;

public interface SoapObjectFactory<T> {
	
	public T create(SoapObject soap);

}
