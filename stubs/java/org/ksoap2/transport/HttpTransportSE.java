/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.transport.HttpTransportSE
 * (ksoap2 is not served by Maven). Posts the envelope over HttpURLConnection: text/xml with a
 * SOAPAction header for SOAP 1.1, application/soap+xml for SOAP 1.2, plus the caller's headers.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE extends Transport {

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    /**
     * The request is built (createRequestData) before the HTTP headers are set, so the content
     * type follows the envelope's version as written. An error status with an XML body (a SOAP
     * fault) is parsed like any response; another error status throws an IOException.
     */
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile)
            throws IOException, XmlPullParserException {
        if (soapAction == null) {
            soapAction = "\"\"";
        }
        byte[] requestData = createRequestData(envelope, "UTF-8");
        requestDump = debug ? new String(requestData, "UTF-8") : null;
        responseDump = null;

        ServiceConnection connection = getServiceConnection();
        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
        } else {
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        }
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                HeaderProperty header = (HeaderProperty) headers.get(i);
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.setRequestMethod("POST");
        sendData(requestData, connection, envelope);

        byte[] responseData;
        List responseHeaders;
        try {
            int status = connection.getResponseCode();
            responseHeaders = connection.getResponseProperties();
            InputStream inputStream;
            if (status >= 400) {
                inputStream = connection.getErrorStream();
                String contentType = headerValue(responseHeaders, "Content-Type");
                if (inputStream == null || contentType == null || contentType.indexOf("xml") < 0) {
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
            } else {
                inputStream = connection.openInputStream();
            }
            responseData = readAll(inputStream);
        } finally {
            connection.disconnect();
        }

        if (debug) {
            responseDump = new String(responseData, "UTF-8");
        }
        if (outputFile != null) {
            OutputStream fileStream = new FileOutputStream(outputFile);
            try {
                fileStream.write(responseData);
            } finally {
                fileStream.close();
            }
        }
        parseResponse(envelope, new ByteArrayInputStream(responseData), responseHeaders);
        return responseHeaders;
    }

    /**
     * Parses the response; headers are the response headers (HeaderProperty), for subclasses
     * that look at the content type.
     */
    protected void parseResponse(SoapEnvelope envelope, InputStream inputStream, List headers)
            throws IOException, XmlPullParserException {
        parseResponse(envelope, inputStream);
    }

    /**
     * Writes the request body with a fixed Content-Length.
     */
    protected void sendData(byte[] requestData, ServiceConnection connection, SoapEnvelope envelope)
            throws IOException {
        connection.setRequestProperty("Content-Length", "" + requestData.length);
        connection.setFixedLengthStreamingMode(requestData.length);
        OutputStream outputStream = connection.openOutputStream();
        outputStream.write(requestData, 0, requestData.length);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * A new connection to url for each call.
     */
    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE(url, timeout);
    }

    private static String headerValue(List headers, String key) {
        for (int i = 0; i < headers.size(); i++) {
            HeaderProperty header = (HeaderProperty) headers.get(i);
            if (key.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        return out.toByteArray();
    }
}
