/*
 * Stand-in for the marker interface of the WSDL runtime library (not served by Maven), written for this project:
 * objects that implement it get an Id when SoapEnvelope2 writes them.
 */
package com.wsdl.runtime.serialization;

public interface IdentifiableObject {
}
