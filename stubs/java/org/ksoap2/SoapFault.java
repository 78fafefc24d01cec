/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.SoapFault (ksoap2 is not served
 * by Maven). A SOAP fault read from a response body. It reads both layouts: SOAP 1.1
 * (faultcode, faultstring, faultactor, detail) and SOAP 1.2 (Code/Value, Reason/Text, Node,
 * Detail), which fill the same fields.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault extends IOException {

    /** The fault code, e.g. "soap:Client" or, for SOAP 1.2, the Code/Value text "env:Sender". */
    public String faultcode;
    /** The human readable reason (SOAP 1.2: the first Reason/Text). */
    public String faultstring;
    /** The faultactor (SOAP 1.2: the Node). */
    public String faultactor;
    /** The detail (SOAP 1.2: Detail) element; its children are the detail entries. */
    public Element detail;

    public int version;

    public SoapFault(int version) {
        this.version = version;
    }

    /**
     * Called on the Fault start tag; leaves the parser on its end tag.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.nextTag();
        while (event == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("detail".equals(name) || "Detail".equals(name)) {
                detail = new Element().createElement(parser.getNamespace(), name);
                // Element.parse leaves the parser on the token after the end tag.
                detail.parse(parser);
                event = parser.getEventType();
                if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
                    event = parser.nextTag();
                }
                continue;
            }
            if ("faultcode".equals(name)) {
                faultcode = parser.nextText();
            } else if ("faultstring".equals(name)) {
                faultstring = parser.nextText();
            } else if ("faultactor".equals(name) || "Node".equals(name)) {
                faultactor = parser.nextText();
            } else if ("Code".equals(name)) {
                faultcode = readChildText(parser, "Value");
            } else if ("Reason".equals(name)) {
                faultstring = readChildText(parser, "Text");
            } else {
                skip(parser);
            }
            event = parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "Fault");
    }

    /**
     * Returns the text of the first child called childName of the current element, and leaves the
     * parser on the current element's end tag.
     */
    private static String readChildText(XmlPullParser parser, String childName)
            throws IOException, XmlPullParserException {
        String text = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (text == null && childName.equals(parser.getName())) {
                text = parser.nextText();
            } else {
                skip(parser);
            }
        }
        return text;
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int level = 1;
        while (level > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                level++;
            } else if (event == XmlPullParser.END_TAG) {
                level--;
            }
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "' detail: " + detail;
    }
}
