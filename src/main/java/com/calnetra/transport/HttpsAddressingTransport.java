/*
 * Same addressing transport as the HTTP variant, built on the kSOAP2 HTTPS transport.
 * callAddressed gives the context to the header writer, then runs the base call. During that call,
 * createRequestData adds the headers before serializing, and MtomHelper handles both sending and
 * response parsing. The writer's context is cleared in a finally block whether the call succeeds
 * or throws.
 */
package com.calnetra.transport;

import com.calnetra.client.mtom.MtomHelper;
import com.calnetra.addressing.AddressingHeaderWriter;
import com.calnetra.context.CallContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

public final class HttpsAddressingTransport extends HttpsTransportSE {

    AddressingHeaderWriter headerWriter = new AddressingHeaderWriter();

    public HttpsAddressingTransport(String host, int port, String file, int timeout) {
        // A port of zero or less becomes 443. For example, passing 0 connects on 443, while 8443
        // is kept.
        super(host, port > 0 ? port : 443, file, timeout);
    }

    // The response stream is pre-processed by MtomHelper before parsing
    @Override
    public final void parseResponse(SoapEnvelope envelope,
                                    InputStream inputStream,
                                    List cookies)
            throws IOException, XmlPullParserException {

        inputStream = MtomHelper.parseResponse(envelope, inputStream, cookies);

        super.parseResponse(envelope, inputStream, cookies);
    }

    @Override
    public final void sendData(byte[] requestData, ServiceConnection con, SoapEnvelope envelope) throws IOException {
        MtomHelper.send(requestData, con, envelope);
    }

    @Override
    public final byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
        // Adding headers here means they are present in the bytes the base method produces.
        headerWriter.addAddressingHeaders(envelope);

        return super.createRequestData(envelope, encoding);
    }

    public final List callAddressed(String soapAction, SoapEnvelope envelope, List headers, CallContext context)
            throws IOException, XmlPullParserException {

        headerWriter.context = context;

        try {
            return super.call(soapAction, envelope, headers, null);
        } finally {
            headerWriter.context = null;
        }

    }
}
