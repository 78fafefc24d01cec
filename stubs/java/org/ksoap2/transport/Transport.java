/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.transport.Transport (ksoap2 is
 * not served by Maven). Turns an envelope into request bytes and parses a response stream into the
 * envelope; HttpTransportSE does the HTTP part.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class Transport {

    protected String url;
    /** Connect and read timeout in milliseconds. */
    protected int timeout;

    /** When set, requestDump and responseDump keep the text of the last call. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public Transport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public List call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        return call(soapAction, envelope, null);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers)
            throws IOException, XmlPullParserException {
        return call(soapAction, envelope, headers, null);
    }

    /**
     * Sends the envelope with the HTTP headers (HeaderProperty) and parses the response into it.
     *
     * @param outputFile when not null, the response body is also saved to this file
     * @return the response headers as HeaderProperty
     */
    public abstract List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile)
            throws IOException, XmlPullParserException;

    /**
     * The serialized envelope in the given encoding.
     */
    protected byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer writer = new KXmlSerializer();
        writer.setOutput(out, encoding);
        envelope.write(writer);
        writer.flush();
        return out.toByteArray();
    }

    /**
     * Parses the response stream into the envelope (namespace processing on, encoding from the
     * XML declaration, UTF-8 by default).
     */
    protected void parseResponse(SoapEnvelope envelope, InputStream inputStream)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(inputStream, null);
        envelope.parse(parser);
    }
}
