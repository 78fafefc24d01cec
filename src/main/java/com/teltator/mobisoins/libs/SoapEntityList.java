/*
 * List of entities that fromSoapObject fills from each child SoapObject of a SOAP response. It
 * makes a fresh instance of the entity class, calls create on it and appends the result. An entity
 * that cannot be instantiated is reported to ACRA and skipped. The list itself is returned, so
 * calls can be chained.
 */
package com.teltator.mobisoins.libs;

import java.util.ArrayList;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapObject;

public final class SoapEntityList<T extends SoapObjectFactory<T>> extends ArrayList<T> {

	private Class<T> entityClass;
	
	public SoapEntityList(Class<T> objectClass) {
		entityClass = objectClass;		
	}
	
	public final SoapEntityList<T> fromSoapObject(SoapObject soObject) {	
		int count = soObject.getPropertyCount();		
		for(int i = 0; i < count; i++) {
			SoapObject soObjectItem = (SoapObject) soObject.getProperty(i);	
			T entity = null;
			try {
				// Needs an accessible no-argument constructor on the entity class; otherwise the
				// exception is reported and that item is skipped.
				entity = entityClass.newInstance().create(soObjectItem);
			} catch (InstantiationException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleException(e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleException(e);
			}
			if (entity != null) add(entity);
		}
		return this;
	}
}
