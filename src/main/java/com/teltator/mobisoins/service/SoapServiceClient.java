/*
 * Sends SOAP requests to one web service endpoint and runs them off the UI thread. The constructor
 * derives the endpoint URL and timeout from preferences. execute asks a RequestBuilder for the
 * envelope, opens a transport for the call, and lets sendRequest add the security, addressing and
 * device headers and send it. It then logs the traffic in debug mode and either turns a fault body
 * into an exception or hands the body back to the builder for parsing. executeAsync and UploadTask
 * wrap this blocking work and report to the shared listener.
 */
package com.teltator.mobisoins.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.FileUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.Credentials;
import com.calnetra.context.CallContext;
import com.calnetra.transport.HttpAddressingTransport;
import com.calnetra.transport.HttpsAddressingTransport;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.SSLException;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.transport.Transport;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public final class SoapServiceClient {
    protected Context context;
    /**
     * Receives onStarted before and onResult after each background call, both from executeAsync
     * and from UploadTask, which reads this field directly.
     */
    AsyncCallback listener;
    /**
     * Copied onto each new transport in execute; when true, the request and response dumps are
     * logged.
     */
    public boolean debugEnabled = false;
    public boolean useSoap12 = true;
    /**
     * Passed as the HTTP headers of every call. It stays null unless a caller assigns it.
     */
    public List<HeaderProperty> headerOut;
    private String endpointUrl;
    private Credentials credentials;
    /**
     * The full constructor replaces this with the ws_timeout preference, so 60000 remains only for
     * the no-argument constructor.
     */
    private int timeoutMs = 60000;

    /**
     * Leaves context, listener, endpoint and credentials unset. execute needs the endpoint, which
     * only the three-argument constructor builds.
     */
    public SoapServiceClient() {
    }

    public SoapServiceClient(Context ctx, AsyncCallback callback, Credentials authCredentials) {
        context = ctx;
        listener = callback;
        String endpoint;

        // Dev mode uses a device-specific host from FileUtils; otherwise the host comes from
        // preferences.
        if (TeltatorApplication.isDevMode()) {
            endpoint = String.format("https://%s/WsMobisoins/ServiceMobisoins.svc", FileUtils.getDevIp(context));
        } else {
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean useCustomWsAddress = defaultSharedPreferences.getBoolean("use_custom_ws_address", false);
            final String databaseName = defaultSharedPreferences.getString("database_to_use", "");
            String serviceBaseUrl;
            if (useCustomWsAddress) {
                serviceBaseUrl = defaultSharedPreferences
                        .getString("ws_address_to_use", context.getString(R.string.pref_default_ws_address));
            } else {
                serviceBaseUrl = defaultSharedPreferences
                        .getString("ws_address_to_use_list", context.getString(R.string.pref_default_ws_address));
                if (!StringUtils.isEmpty(databaseName)) {
                    serviceBaseUrl += "/" + databaseName;
                }
            }
            endpoint = "https://" + serviceBaseUrl.trim() + "/WsMobisoins/ServiceMobisoins.svc";
        }

        // Every endpoint gets the /basic suffix. Both branches above start with https, so
        // createTransport always takes its HTTPS branch for URLs built here.
        this.endpointUrl = endpoint + "/basic";
        // Integer.valueOf throws NumberFormatException when the stored timeout is not a whole
        // number, and the constructor then fails.
        this.timeoutMs =
                Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this.context)
                        .getString("ws_timeout", context.getString(R.string.pref_default_ws_timeout)));
        this.credentials = authCredentials;
    }

    /**
     * Throws IllegalArgumentException when the endpoint is not a valid URI.
     */
    private Transport createTransport() {
        try {
            URI uri = new URI(endpointUrl);
            if (uri.getScheme().equalsIgnoreCase("https")) {
                // URI.getPort returns -1 when the URL names no port, and in that case the HTTPS
                // default 443 is used.
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                return new HttpsAddressingTransport(uri.getHost(), port, uri.getPath(), timeoutMs);
            }

            return new HttpAddressingTransport(endpointUrl, timeoutMs);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Builds the bare envelope that each RequestBuilder starts from. useSoap12 picks the version
     * value, and dotNet is always on.
     */
    protected final SoapEnvelope2 createEnvelope() {
        SoapEnvelope2 envelope = new SoapEnvelope2((byte) 0);
        envelope.soapVersion = useSoap12 ? 2 : 0;
        envelope.dotNet = true;
        return envelope;
    }

    private List sendRequest(String soapAction, SoapEnvelope2 soapEnvelope2, Transport transport,
                             CallContext callContext)
            throws Exception {
        // SoapCallParams bundles the context, credentials and endpoint; its session decides
        // whether a security header is added.
        SoapCallParams callParams = new SoapCallParams(context, credentials, endpointUrl);
        List list = new ArrayList();
        // Headers the builder already put on the envelope, such as Patient and Service, stay
        // first, and the ones built here follow.
        if (soapEnvelope2.headerOut != null && soapEnvelope2.headerOut.length > 0) {
            list.addAll(Arrays.asList(soapEnvelope2.headerOut));
        }
        Element[] addedHeaders;

        // index of the next header slot; the WS-Security header takes the first one when present
        int i2 = 0;
        // With a session the array has six slots with Security first; without one it has five. So
        // DeviceName lands at index 5 or 4, and no slot is left empty either way.
        if (callParams.session != null) {
            addedHeaders = new Element[6];
            Element security =
                    new Element().createElement(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "Security");
            security.setAttribute(null, "mustUnderstand", "1");
            Element usernameToken = new Element().createElement(
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                    "UsernameToken");
            usernameToken.setAttribute(null, "Id", "UsernameToken-1");
            security.addChild(Node.ELEMENT, usernameToken);
            Element username =
                    new Element().createElement(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "Username");
            username.addChild(Node.TEXT, callParams.session.username);
            usernameToken.addChild(Node.ELEMENT, username);
            Element password =
                    new Element().createElement(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "Password");
            password.setAttribute(null, "Type",
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
            // The PasswordText type means the password is sent as given, unhashed. This is why
            // execute masks it in debug logs.
            password.addChild(Node.TEXT, callParams.session.password);
            usernameToken.addChild(Node.ELEMENT, password);
            addedHeaders[0] = security;
            i2 = 1;
        } else {
            addedHeaders = new Element[5];
        }
        Element action = new Element().createElement("http://www.w3.org/2005/08/addressing", "Action");
        action.addChild(Node.TEXT, soapAction);
        addedHeaders[i2] = action;
        int i3 = i2 + 1;
        Element to = new Element().createElement("http://www.w3.org/2005/08/addressing", "To");
        to.addChild(Node.TEXT, callParams.endpoint);
        addedHeaders[i3] = to;
        int i4 = i3 + 1;
        Element date = new Element().createElement("http://www.provider.example/ws/", "Date");
        // The timestamp uses the default Date.toString text in the device's time zone, not an XML
        // date format.
        date.addChild(Node.TEXT, GregorianCalendar.getInstance().getTime().toString());
        addedHeaders[i4] = date;
        int i5 = i4 + 1;
        Element appVersion = new Element().createElement("http://www.provider.example/ws/", "AppVersion");
        String applicationVersionName = AppUtils.getVersionName(callParams.context);
        // An empty version name is sent as 0, and below an empty device name is sent as Unknown,
        // so these headers never go out blank.
        if (StringUtils.isEmpty(applicationVersionName)) {
            applicationVersionName = "0";
        }
        appVersion.addChild(Node.TEXT, applicationVersionName);
        addedHeaders[i5] = appVersion;
        int i6 = i5 + 1;
        Element deviceNameHeader = new Element().createElement("http://www.provider.example/ws/", "DeviceName");
        String deviceName = AppUtils.getDeviceName();
        if (StringUtils.isEmpty(deviceName)) {
            deviceName = "Unknown";
        }
        deviceNameHeader.addChild(Node.TEXT, deviceName);
        addedHeaders[i6] = deviceNameHeader;
        list.addAll(Arrays.asList(addedHeaders));
        // The envelope's header array is replaced by the merged list, so sendRequest must run once
        // per envelope; a second run would add its headers again.
        soapEnvelope2.headerOut = (Element[]) list.toArray(new Element[list.size()]);
        try {
            // createTransport returns only these two transport types, so the cast in the else
            // branch matches the HTTPS one.
            return transport instanceof HttpAddressingTransport ?
                    ((HttpAddressingTransport) transport)
                            .callAddressed(soapAction, soapEnvelope2, headerOut, callContext)
                    :
                    ((HttpsAddressingTransport) transport)
                            .callAddressed(soapAction, soapEnvelope2, headerOut, callContext);
        } catch (SocketTimeoutException e) {
            // Each failure is rethrown as a plain Exception that carries only the original
            // message, so callers see the text but not the original exception type.
            throw new Exception(e.getMessage());
        } catch (SSLException e2) {
            throw new Exception(e2.getMessage());
        } catch (SoapFault e3) {
            throw new Exception(e3.getMessage());
        } catch (Exception e4) {
            throw new Exception(e4.getMessage());
        }
    }

    final Object execute(RequestBuilder requestBuilder, String soapAction, CallContext callContext)
            throws Exception {
        // Each call gets a new transport, which picks up the current debugEnabled value.
        Transport transport = createTransport();
        transport.debug = debugEnabled;
        SoapEnvelope2 envelope = requestBuilder.buildEnvelope();
        try {
            sendRequest(soapAction, envelope, transport, callContext);
        } finally {
            // The finally block logs the dumps even when sending threw, so a failed exchange can
            // be inspected before the exception propagates.
            if (transport.debug) {
                // The pattern keeps each Password start tag, with any namespace prefix and
                // attributes, and replaces the text after it up to the next angle bracket. So a
                // Password element holding abc is logged holding ****.
                if (transport.requestDump != null) {
                    // mask the password of the security header
                    Log.i("requestDump", transport.requestDump
                            .replaceAll("(<(?:\\w+:)?Password\\b[^>]*>)[^<]*", "$1****"));
                }
                if (transport.responseDump != null) {
                    Log.i("responseDump", transport.responseDump);
                }
            }
        }

        // The result is read from envelope.bodyIn after the send.
        Object body = envelope.bodyIn;
        if (body instanceof SoapFault) {
            throw toException((SoapFault) body, envelope);
        }
        return requestBuilder.parseResponse(envelope, body);
    }

    /**
     * Runs callee off the UI thread and hands back an AsyncResult. The callee's exceptions never
     * escape; they go into the result's error. listener.onStarted() is called on the UI thread
     * before the work starts.
     */
    public final <T> AsyncTask<Void, Void, AsyncResult<T>> executeAsync(
            final Functions.ThrowingSupplier<T> callee) {
        return new AsyncTask<Void, Void, AsyncResult<T>>() {

            @Override
            protected final void onPreExecute() {
                // listener must be non-null, and only the three-argument constructor sets it.
                listener.onStarted();
            }

            @Override
            protected final AsyncResult<T> doInBackground(Void... voidArr) {
                return loadResult();
            }

            @Override
            protected final void onPostExecute(AsyncResult<T> tAsyncResult) {
                // The listener gets the result whether the callee returned or threw; value stays
                // null when error is set.
                listener.onResult(tAsyncResult);
            }

            private AsyncResult<T> loadResult() {
                AsyncResult<T> tAsyncResult = new AsyncResult<>();
                try {
                    tAsyncResult.value = callee.get();
                } catch (Exception e) {
                    // The stack trace is printed and the exception is kept in the result, so a
                    // failed call does not end the background work with an uncaught exception.
                    e.printStackTrace();
                    tAsyncResult.error = e;
                }
                return tAsyncResult;
            }
        }.execute(new Void[0]);
    }

    /**
     * Only the first child of the fault detail is examined. The security exception type is checked
     * before the service's own exception type. If neither matches, the detail is empty, or the
     * lookup throws, the result is a plain Exception with the fault string.
     */
    private static Exception toException(SoapFault fault, SoapEnvelope2 soapEnvelope2) {
        if (fault.detail != null && fault.detail.getChildCount() > 0) {
            Element child = (Element) fault.detail.getChild(0);
            try {
                SoapObject findChildObject =
                        soapEnvelope2.findChildObject(child,
                                "http://schemas.datacontract.org/2004/07/System.ServiceModel.Security",
                                "MessageSecurityException");
                if (findChildObject != null) {
                    return new MessageSecurityFault(findChildObject);
                }
                SoapObject findChildObject2 = soapEnvelope2
                        .findChildObject(child, "http://schemas.datacontract.org/2004/07/WsMobisoins",
                                "MobisoinsException");
                if (findChildObject2 != null) {
                    return new MobisoinsFault(findChildObject2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new Exception(fault.faultstring);
    }

    /**
     * For each execute call, buildEnvelope is called once before sending. parseResponse receives
     * only a body that is not a fault.
     */
    interface RequestBuilder {

        SoapEnvelope2 buildEnvelope();

        /**
         * obj is the envelope's bodyIn. The returned value becomes execute's result, which each
         * caller casts to its own type.
         */
        Object parseResponse(SoapEnvelope2 soapEnvelope2, Object obj);
    }
}
