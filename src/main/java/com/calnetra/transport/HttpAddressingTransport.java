/*
 * Extends the kSOAP2 HTTP transport to add WS-Addressing headers and route traffic through
 * MtomHelper. callAddressed hands the context to the header writer, then runs the base call. The
 * base call invokes createRequestData, which writes the headers before serializing; sending and
 * response parsing both go through MtomHelper. The finally block clears the context, so a later
 * call with no new context sends no addressing headers.
 */
package com.calnetra.transport;

import com.calnetra.client.mtom.MtomHelper;
import com.calnetra.addressing.AddressingHeaderWriter;
import com.calnetra.context.CallContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

public final class HttpAddressingTransport extends HttpTransportSE {
    /**
     * Set only while callAddressed is running and reset to null afterwards.
     */
    protected CallContext requestContext;
    AddressingHeaderWriter headerWriter = new AddressingHeaderWriter();

    public HttpAddressingTransport(String url, int timeout) {
        super(url, timeout);
    }

    // The response stream is pre-processed by MtomHelper before parsing
    @Override
    public final void parseResponse(SoapEnvelope envelope,
                                    InputStream inputStream,
                                    List cookies)
            throws IOException, XmlPullParserException {

        // MtomHelper may return a different stream, and the base parser reads that returned
        // stream.
        inputStream = MtomHelper.parseResponse(envelope, inputStream, cookies);

        super.parseResponse(envelope, inputStream, cookies);
    }

    @Override
    public final void sendData(byte[] requestData, ServiceConnection con, SoapEnvelope envelope) throws IOException {
        MtomHelper.send(requestData, con, envelope);
    }

    @Override
    public final byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
        // Headers have to be on the envelope before the base method serializes it into bytes.
        headerWriter.addAddressingHeaders(envelope);

        return super.createRequestData(envelope, encoding);
    }

    public final List callAddressed(String soapAction, SoapEnvelope envelope, List headers, CallContext context)
            throws IOException, XmlPullParserException {

        headerWriter.context = context;
        requestContext = context;

        try {
            return super.call(soapAction, envelope, headers, null);
        } finally {
            // Reset even when the call throws, so a context from a failed call is never reused.
            requestContext = null;
            headerWriter.context = null;
        }

    }
}
