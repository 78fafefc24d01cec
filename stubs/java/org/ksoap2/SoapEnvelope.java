/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.SoapEnvelope (ksoap2 is not
 * served by Maven). A SOAP 1.1 / 1.2 envelope: header elements (kxml2 kDOM) and a body, written to
 * an XmlSerializer and read back from an XmlPullParser.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;
    /** SOAP 1.2. */
    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The body read from the response (a kDOM Node here, an object in the subclasses). */
    public Object bodyIn;
    /** The body to send. */
    public Object bodyOut;
    /** The header elements read from the response; null when it had no Header. */
    public Element[] headerIn;
    /** The header elements to send, written in array order. */
    public Element[] headerOut;

    /** VER11 or VER12. */
    public int version;
    /** Namespace of the envelope elements of this version. */
    public String env;
    /** SOAP encoding namespace of this version. */
    public String enc;
    public String xsi;
    public String xsd;

    public SoapEnvelope(int version) {
        this.version = version;
        if (version == VER12) {
            env = ENV2003;
            enc = ENC2003;
        } else {
            env = ENV;
            enc = ENC;
        }
        xsi = XSI;
        xsd = XSD;
    }

    /**
     * Writes the whole envelope: prefixes i (xsi), d (xsd), c (enc) and v (env), the Header with
     * headerOut, then the Body.
     */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("c", enc);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Header");
        writeHeader(writer);
        writer.endTag(env, "Header");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    public void writeHeader(XmlSerializer writer) throws IOException {
        if (headerOut != null) {
            for (int i = 0; i < headerOut.length; i++) {
                headerOut[i].write(writer);
            }
        }
    }

    /**
     * Writes bodyOut when it is a kDOM node; the serialization envelope writes objects.
     */
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof Node) {
            ((Node) bodyOut).write(writer);
        }
    }

    /**
     * Reads an envelope of this version. The parser must have namespace processing on.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        parser.nextTag();
        headerIn = null;
        if (parser.getEventType() == XmlPullParser.START_TAG
                && env.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
            parseHeader(parser);
            parser.require(XmlPullParser.END_TAG, env, "Header");
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        parseBody(parser);
        parser.require(XmlPullParser.END_TAG, env, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, env, "Envelope");
    }

    /**
     * Called on the Header start tag; leaves the parser on its end tag. Every child element becomes
     * one entry of headerIn.
     */
    public void parseHeader(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextToken();
        Node headers = new Node();
        headers.parse(parser);
        int count = 0;
        for (int i = 0; i < headers.getChildCount(); i++) {
            if (headers.getElement(i) != null) {
                count++;
            }
        }
        headerIn = new Element[count];
        count = 0;
        for (int i = 0; i < headers.getChildCount(); i++) {
            Element element = headers.getElement(i);
            if (element != null) {
                headerIn[count++] = element;
            }
        }
    }

    /**
     * Called on the Body start tag; leaves the parser on its end tag. Here bodyIn becomes a kDOM
     * node holding the body's children.
     */
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextToken();
        Node body = new Node();
        body.parse(parser);
        bodyIn = body;
    }
}
