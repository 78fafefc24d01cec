/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.transport.ServiceConnection
 * (ksoap2 is not served by Maven). The HTTP connection one SOAP call is posted over.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ServiceConnection {

    void disconnect() throws IOException;

    /**
     * The response headers as HeaderProperty, one per value; the status line has a null key.
     */
    List getResponseProperties() throws IOException;

    int getResponseCode() throws IOException;

    void setRequestProperty(String key, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    /** The request body length is known: it is sent with a Content-Length. */
    void setFixedLengthStreamingMode(int contentLength);

    /** The request body length is not known: it is sent chunked. */
    void setChunkedStreamingMode();

    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    /** The body of an error response, or null when there is none. */
    InputStream getErrorStream();
}
