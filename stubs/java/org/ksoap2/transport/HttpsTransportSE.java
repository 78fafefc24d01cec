/*
 * Stand-in for ksoap2 written for this project: replaces org.ksoap2.transport.HttpsTransportSE
 * (ksoap2 is not served by Maven). HttpTransportSE to https://host:port/file over
 * HttpsURLConnection.
 */
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {

    /**
     * @param file the path, starting with "/"
     * @param timeout connect and read timeout in milliseconds
     */
    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
    }
}
