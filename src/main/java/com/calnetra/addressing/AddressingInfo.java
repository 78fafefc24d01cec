/*
 * Holds the WS-Addressing settings for one call. A null replyTo falls back to the anonymous URI,
 * and null referenceParameters adds no reference parameters.
 */
package com.calnetra.addressing;

import java.util.ArrayList;

import org.kxml2.kdom.Element;

public final class AddressingInfo {

    public static final String ADDRESSING_NAMESPACE_URI = "http://www.w3.org/2005/08/addressing";

    public static final String ADDRESSING_ANONYMOUS_URI = "http://www.w3.org/2005/08/addressing/anonymous";

    public boolean enabled;

    public String action;

    public String to;

    public String replyTo;

    public ArrayList<Element> referenceParameters;

}
