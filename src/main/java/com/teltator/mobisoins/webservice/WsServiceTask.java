package com.teltator.mobisoins.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.libs.AppException;
import com.teltator.mobisoins.libs.BusProvider;
import com.teltator.mobisoins.libs.LoggingCountDownTimer;
import com.teltator.mobisoins.libs.TimeoutError;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.FileUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.acra.ACRA;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Tache asynchrone d'execution d'un appel de web service.
 */
public class WsServiceTask extends AsyncTask<Object, Void, Object> implements LoadingIndicator {
    /**
     * Weak references so a pending call does not keep the context or callback alive; either may
     * read null later.
     */
    private WeakReference<Context> contextRef;

    private Context getContext() {
        if (this.contextRef != null) {
            return this.contextRef.get();
        } else {
            return null;
        }
    }

    private WeakReference<ResultCallback<Object>> callbackRef;

    private ResultCallback<Object> getCallback() {
        if (this.contextRef != null) {
            return this.callbackRef.get();
        } else {
            return null;
        }
    }

    /**
     * Encapsulation de la tache au sein d'un WsTaskBatch.
     */
    private WsTaskBatch batch;

    private String methodName;

    private LinkedHashMap<String, String> params;

    private boolean showDialog;

    /**
     * Le message de la boite de progression.
     */
    private String dialogMessage;

    /**
     * Indique le niveau de securite de la requete HTTP, ainsi que l'endpoint
     * correspondant.
     */
    private EndpointType endpointType;

    /**
     * Le code de la base du niveau de securite.
     */
    enum EndpointType {
        SECURE(1, ""),
        BASIC(2, "/basic");

        /**
         * Code du type d'endpoint.
         */
        private int code;

        /**
         * Le chemin correspondant (sera ajoute dans l'url de base).
         */
        String path;

        /**
         * The path is appended to the base URL, so SECURE adds nothing and BASIC adds "/basic".
         */
        private EndpointType(final int code, final String endpoint) {
            this.code = code;
            this.path = endpoint;
        }

        @Override
        public String toString() {
            // Returns the path, not the constant name.
            return this.path;
        }
    }

    /**
     * L'url du WebService.
     */
    private String endpointUrl;

    /**
     * L'url interne.
     */
    private String url = null;

    /**
     * Indique si le WebService doit etre interrompu.
     */
    private CountDownTimer timer;

    /**
     * Classe de dialogue de chargement.
     */
    private ProgressDialog progressDialog;

    /**
     * Les identifients de connexion au WebService.
     */
    private Credentials credentials;

    public boolean silent;

    private boolean useCache;

    /**
     * Le timeout du WebService en ms.
     */
    private int timeoutMs;

    protected boolean timeoutEnabled;

    /**
     * Constructeur principal, sans dialogue.
     */
    public WsServiceTask(final Context context, final ResultCallback<Object> callback,
            final Credentials credentials, final String methodName,
            final LinkedHashMap<String, String> params) {
        super();

        this.silent = false;
        this.useCache = TeltatorApplication.isDevMode();

        this.timeoutEnabled = true;
        this.contextRef = new WeakReference<Context>(context);
        this.callbackRef = new WeakReference<ResultCallback<Object>>(callback);

        this.methodName = methodName;
        this.params = params;
        this.credentials = credentials;
        this.endpointType = EndpointType.SECURE;
        // endpointType must be set before buildUrl, which appends its path.
        this.endpointUrl = buildUrl();
        // A non-numeric ws_timeout preference throws NumberFormatException out of this
        // constructor.
        this.timeoutMs = getTimeout();
    }

    /**
     * Constructeur pour un batch de WS.
     * 
     * @param batch Le batch supervisant l'execution
     */
    public WsServiceTask(final Context context, final ResultCallback<Object> callback,
            final Credentials credentials, final String methodName,
            final LinkedHashMap<String, String> params, final WsTaskBatch batch) {
        this(context, callback, credentials, methodName, params);
        // Set after delegation so this task reports its timeout to the batch and runs silent.
        this.batch = batch;
    }

    /**
     * Constructeur minimal avec dialogue de chargement. Les parametres sont
     * passes par reference.
     * 
     * @param context Le contexte/activite appelante
     * @param methodName Le nom du service web
     * @param params Les parametres lies a la methode
     * @param showDialog Indique si le dialogue de chargement va etre affiche
     */
    public WsServiceTask(final Context context, final ResultCallback<Object> callback,
            final Credentials credentials, final String methodName,
            final LinkedHashMap<String, String> params, final boolean showDialog) {
        this(context, callback, credentials, methodName, params);
        this.showDialog = showDialog;
    }

    /**
     * Constructeur avec dialogue de chargement. Les parametres sont passes par
     * reference.
     * 
     * @param dialogMessage Le message à afficher dans la boite de chargement
     */
    public WsServiceTask(final Context context, final ResultCallback<Object> callback,
            final Credentials credentials, final String methodName,
            final LinkedHashMap<String, String> params, final boolean showDialog,
            final String dialogMessage) {
        this(context, callback, credentials, methodName, params, showDialog);
        this.dialogMessage = dialogMessage;
    }

    /**
     * Fait une copie du WebService passe via parametre.
     * 
     * @param copy La tache a copier
     */
    private WsServiceTask(final Context context, final ResultCallback<Object> callback,
            final WsServiceTask copy) {
        this(context, callback, copy.credentials, copy.methodName, copy.params,
                copy.showDialog, copy.dialogMessage);
        // A re-sent copy runs silent, bypasses the cache and always shows its dialog. Endpoint
        // type reverts to SECURE and the batch is not carried over.
        this.silent = true;
        this.useCache = false;
        this.showDialog = true;
    }

    /**
     * Fait une copie du WebService passe via parametre, sans changer l'ecouteur
     * de resultat.
     * 
     * @param copy La tache a copier
     */
    public WsServiceTask(final WsServiceTask copy) {
        // Context and callback come from the original's weak references and may already be null.
        this(copy.getContext(), copy.getCallback(), copy);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!this.silent) {
            // Tasks inside a batch are always silent; the batch shows its own dialog.
            this.silent = this.batch != null;
        }

        if (this.timeoutEnabled) {
            // On commence le countdown de la tache
            final String tag = this.methodName;
            boolean debug = false;
            if (this.getContext() != null) {
                Context context = this.getContext();

                if (FileUtils.loadDevProperties(context) != null) {
                    debug = Boolean.valueOf(
                            FileUtils.loadDevProperties(context).getProperty("dev.ws_call_debug"));
                }
            }

            // Re-reads the preference, so the timer can differ from the transport timeout fixed at
            // construction.
            final long performancetTimer = this.getTimeout();
            final AsyncTask<Object, Void, Object> task = this;

            // If the task is still running at expiry, cancel(true) interrupts it and, inside a
            // batch, every sibling; onCancelled then delivers null.
            timer = new LoggingCountDownTimer(tag, performancetTimer) {
                @Override
                public void onFinish() {
                    if (task.getStatus() == Status.RUNNING) {
                        task.cancel(true);
                        if (batch != null) {
                            batch.cancelAll();
                        }
                    }
                }
            };
            timer.start();
        }

        // Affiche le dialogue de chargement si demande
        if (this.showDialog) {
            show();
        }
    }

    @Override
    protected Object doInBackground(final Object... params) {
        Object result = null;

        try {
            // The message becomes the result string; it is not thrown to the caller.
            if (this.credentials == null) {
                throw new AppException(
                        "Erreur service web : les identifiants de connexion au service web sont nuls, reconnectez-vous");
            }

            // A 3 s connect probe fails unreachable hosts fast instead of waiting for the full
            // transport timeout.
            if (!isServerReachable()) {
                throw new AppException("Le serveur configuré ne répond pas");
            }

            // SOAP action, e.g. method "GetPatients" gives the namespace followed by
            // "IServiceMobisoins/GetPatients".
            url = "http://www.vendor.example/ws/".concat(String.format("%s/%s",
                    "IServiceMobisoins", methodName));
            SoapObject request =
                    new SoapObject("http://www.vendor.example/ws/", methodName);

            // LinkedHashMap order is kept, so properties are added in the order the caller
            // inserted them.
            if (this.params != null && this.params.size() > 0) {
                for (Map.Entry<String, String> param : this.params.entrySet()) {
                    request.addProperty(param.getKey(), param.getValue());
                }
            }

            SoapSerializationEnvelope envelope;
            switch (this.endpointType) {
                // default sits with SECURE, so any other type gets SOAP 1.2.
                default:
                case SECURE:
                    envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                    break;

                case BASIC:
                    envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    break;
            }

            // Header SOAP SECURITE
            final String nSpace =
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
            // Exactly six slots, filled at indexes 0 to 5 below; another header needs a larger
            // array.
            Element[] header = new Element[6];
            Element h = new Element().createElement(nSpace, "Security");
            h.setAttribute(null, "mustUnderstand", "1");
            {
                Element h2 = new Element().createElement(nSpace, "UsernameToken");
                h2.setAttribute(null, "Id", "UsernameToken-1");
                {
                    Element h3 = new Element().createElement(null, "n0:Username");
                    h3.addChild(Node.TEXT, this.credentials.username);
                    h2.addChild(Node.ELEMENT, h3);

                    h3 = new Element().createElement(null, "n0:Password");
                    h3.setAttribute(null, "Type",
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
                    // Already transformed by Credentials, then sent as PasswordText.
                    h3.addChild(Node.TEXT, this.credentials.password);
                    h2.addChild(Node.ELEMENT, h3);
                }
                h.addChild(Node.ELEMENT, h2);
            }
            header[0] = h;

            // Header SOAP Action
            h = new Element().createElement("http://www.w3.org/2005/08/addressing", "Action");
            h.addChild(Node.TEXT, this.url);
            header[1] = h;

            // Header SOAP Uri
            h = new Element().createElement("http://www.w3.org/2005/08/addressing", "To");
            h.addChild(Node.TEXT, this.endpointUrl);
            header[2] = h;

            // Notre header
            h = new Element().createElement("http://www.vendor.example/ws/", "Date");
            // Date.toString formats in the device's default time zone.
            final String date = GregorianCalendar.getInstance().getTime().toString();
            h.addChild(Node.TEXT, date);
            header[3] = h;

            // Notre header
            h = new Element().createElement("http://www.vendor.example/ws/", "AppVersion");
            // "[NC]" when the context is gone; an empty version name is sent as "0".
            String appVersion = "[NC]";
            if (getContext() != null) {
                appVersion = AppUtils.getVersionName(getContext());
            }

            h.addChild(Node.TEXT, StringUtils.isEmpty(appVersion) ?
                    "0" : appVersion);
            header[4] = h;

            // Notre header
            h = new Element().createElement("http://www.vendor.example/ws/", "DeviceName");
            final String deviceName = AppUtils.getDeviceName();
            h.addChild(Node.TEXT, StringUtils.isEmpty(deviceName) ?
                    "Unknown" :
                    deviceName);
            header[5] = h;

            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            envelope.headerOut = header;
            envelope.bodyOut = request;

            List<HeaderProperty> headers = new ArrayList<HeaderProperty>();

            // Asks the server to close the connection after each call instead of keeping it alive.
            headers.add(new HeaderProperty("Connection", "close"));

            if (!TextUtils.isEmpty(endpointUrl)) {
                // Reinstalls the default TLS socket factory before every call.
                TrustAllCertificates.usePlatformTrustManagers();

                // Uses the timeout read at construction, in ms.
                final HttpTransportSE ht = new HttpTransportSE(this.endpointUrl, this.timeoutMs);
                if (headers.size() > 0) {
                    ht.call(this.url, envelope, headers);
                } else {
                    ht.call(this.url, envelope);
                }
                result = envelope.getResponse();
            } else {
                result = getErrorMessage(R.string.error_ws_no_url);
            }

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends InterruptedIOException, so this catch must stay ahead
            // of that one or timeouts would read as cancellations.
            new StringBuilder("WS Timeout Error : ").append(e.getMessage());
            result = getErrorMessage(R.string.error_ws_timeout);
        } catch (SSLException e) {
            new StringBuilder("WS SSL Exception : ").append(e.getMessage());
            // Connection timeouts map to the timeout message, resets to the network message; only
            // other SSL errors go to ACRA.
            if (e.getMessage().contains("Connection timed out")) {
                result = getErrorMessage(R.string.error_ws_timeout);
            } else if (e.getMessage().contains("Connection reset by peer")) {
                result = getErrorMessage(R.string.error_ws_network);
            } else {
                result = getErrorMessage(R.string.error_ws_ssl);
                ACRA.getErrorReporter().handleException(e);
            }
        } catch (SoapFault e) {
            // The SoapFault itself is the result, so receivers must check the result's type.
            result = e;
        } catch (InterruptedIOException e) {
            // Raised when cancel(true) interrupts the call; the result stays null.
            Log.i("MOBISOINS",
                    String.format("%s : WsMobisoinsTask \"%s\" canceled", e.getMessage(),
                            this.methodName));
        } catch (AppException e) {
            // AppException messages are passed through as the user-facing result.
            result = e.getMessage();
            new StringBuilder("Connection Web Service Error : ").append(e.getMessage());
        } catch (Exception e) {
            new StringBuilder("Connection Web Service Error : ").append(e.getMessage());
            result = getErrorMessage(R.string.error_no_ws_access);
        }
        // One of: the SOAP response, a SoapFault, an error String, or null after interruption.
        return result;
    }

    /**
     * Passe le résultat dans une key/value pair.
     */
    @Override
    protected void onPostExecute(final Object result) {
        super.onPostExecute(result);
        // AsyncTask calls only one of onPostExecute and onCancelled, so each task delivers exactly
        // once.
        deliverResult(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A null result keyed by the method name still lets a batch count this task as done.
        deliverResult(null);

        // envoie un évènement pour notifier
        BusProvider.getBus().post(new TimeoutError(this, showTimeoutError()));
    }

    /**
     * @return Indique si on doit afficher l'erreur de Timeout à l'utilisateur.
     */
    private boolean showTimeoutError() {
        List<String> lockedMethods = new ArrayList<String>();
        lockedMethods.add("Synchronize");
        lockedMethods.add("GetPatients");

        // Only timeouts of Synchronize and GetPatients are flagged for display.
        return !TextUtils.isEmpty(methodName) && lockedMethods.size() > 0 && lockedMethods.contains(methodName);
    }

    /**
     * Interface LoadingIndicator
     */

    @Override
    public final void show() {
        if (this.getContext() != null) {
            String message = StringUtils.isEmpty(this.dialogMessage) ?
                    this.getContext().getString(R.string.alert_message_default) :
                    this.dialogMessage;

            // Context must be able to host a dialog.
            this.progressDialog = ProgressDialog.show(this.getContext(), null, message);
        }
    }

    @Override
    public final void hide() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ex) {
            // Dismissing after the window has been detached throws IllegalArgumentException; fall
            // back to cancel and drop the reference.
            if (this.progressDialog != null) {
                this.progressDialog.cancel();
            }
            this.progressDialog = null;
        }
    }

    /**
     * Envoie le resultat de la requete au delegue.
     * 
     * @param result Le resultat a delivrer (null si timeout)
     */
    private void deliverResult(final Object result) {
        // Decompte stoppe
        if (timer != null) {
            // Stops the timer so it cannot later cancel a finished task or its batch.
            timer.cancel();
        }

        // Transmission du resultat au delegue
        KeyValueEntry entry = new KeyValueEntry(this.methodName, result);
        // The method name key lets WsTaskBatch store each result by service.
        if (this.getCallback() != null) {
            this.getCallback().deliver(entry);
        }

        // Et on cache le dialogue
        if (this.showDialog) {
            // Hides only a dialog this task itself opened.
            hide();
        }
    }

    /**
     * Verifie que le serveur WebService est accessible grace a un timeout socket.
     * 
     * @return boolean Indique si le serveur est joignable
     */
    private boolean isServerReachable() {
        try {
            Socket socket = new Socket();
            // Any IOException here, including a malformed URL, reports the server as unreachable.
            URL url = new URL(buildUrl());

            // Si on ne trouve pas de port, connexion sur le port HTTPS
            int port = url.getPort() == -1 ? 443 : url.getPort();

            socket.connect(new InetSocketAddress(url.getHost(), port), 3000);
            socket.close();
            return true;
        } catch (IOException e) {
            e.getMessage();
        }

        return false;
    }

    /**
     * @param resId L'id de la ressource descriptive de l'erreur
     * @return String Le message d'erreur
     */
    private String getErrorMessage(final int resId) {
        if (this.getContext() != null) {
            return getContext().getString(resId);
        } else {
            // Fallback when the context has been collected.
            return "Erreur";
        }
    }

    /**
     * Construit l'url du WebService.
     * 
     * @return String L'url du WebService
     */
    private String buildUrl() {
        if (this.getContext() == null) {
            // Without a context there is no URL, and the call is later reported as unreachable.
            return null;
        }

        if (TeltatorApplication.isDevMode()) {
            return String.format("https://%s/WsMobisoins/ServiceMobisoins.svc",
                    FileUtils.getDevIp(this.getContext()));
        } else {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(getContext());

            boolean preProduction = preferences.getBoolean("use_testing_ws", false);
            boolean customHost = preferences.getBoolean("use_custom_ws_address", false);
            String databaseName = preferences.getString("database_to_use", "");

            String host = "";
            String path = "";

            if (customHost) {
                host = preferences.getString("ws_address_to_use",
                        getContext().getString(R.string.pref_default_ws_address));
            } else {
                host = preferences.getString("ws_address_to_use_list",
                        getContext().getString(R.string.pref_default_ws_address));

                if (!StringUtils.isEmpty(databaseName)) {
                    // The database name is appended only to a list-chosen host, never to a custom
                    // one.
                    host = host.concat("/").concat(databaseName);
                }
            }

            // on accède au serveur de pré-production
            if (preProduction) {
                path = path.concat("/PreProduction/WsMobisoins/ServiceMobisoins.svc");
            } else {
                path = path.concat("/WsMobisoins/ServiceMobisoins.svc");
            }

            // Reconstruction de l'adresse du WebService pour tenir compte
            // du niveau de sécurité voulu
            return "https://" + host.trim() + path + this.endpointType.path;
        }
    }

    /**
     * Renvoie le timeout du WebService.
     * 
     * @return int Le timeout a utiliser (en ms)
     */
    private int getTimeout() {
        if (getContext() == null) {
            // 2 × 60 × 1000 = 120000 ms when no context is available.
            return 2 * 60 * 1000;
        }

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // Stored as a string in ms; a non-numeric value throws NumberFormatException.
        return Integer.valueOf(
                preferences.getString("ws_timeout",
                        getContext().getString(R.string.pref_default_ws_timeout)));
    }
}
