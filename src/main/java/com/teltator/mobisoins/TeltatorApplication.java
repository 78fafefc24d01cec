package com.teltator.mobisoins;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.enumerations.AppFeature;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.service.AsyncCallback;
import com.teltator.mobisoins.service.AsyncResult;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.webservice.Credentials;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Application de l'app : porte la session (utilisateur, service, identifiants, version du
 * WebService) partagée par tous les écrans, et démarre ACRA.
 */
@ReportsCrashes
public class TeltatorApplication extends Application {

    /** Build de production : pas de mode développeur (assets/dev.properties). */
    private static final boolean DEV_MODE = false;

    /** Clé de la base SQLCipher "mobisoins.db". */
    private static final String APP_KEY = "com.teltator.mobisoins";

    private static TeltatorApplication instance;

    // utilisateur connecté
    public Utilisateur currentUser;
    // service sélectionné
    public Service currentService;
    // identifiants de connexion au WebService
    public Credentials credentials;
    // version du WebService (null tant qu'aucun serveur n'a répondu)
    public WsVersion wsVersion;
    // version mineure du WebService (WsVersion.minor)
    public int wsMinorVersion;
    // données en attente de synchronisation
    public boolean dataPending;
    // vérification nfc
    public boolean nfcEnabled;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TeltatorApplication getInstance(Context context) {
        return (TeltatorApplication) context.getApplicationContext();
    }

    public static boolean isDevMode() {
        return DEV_MODE;
    }

    public static boolean isProduction() {
        return !DEV_MODE;
    }

    public static String getAppKey() {
        return APP_KEY;
    }

    /**
     * Sans configuration serveur (aucune version de WebService connue), l'application est hors
     * ligne et toutes les permissions passent.
     */
    public static boolean hasServerConfig(Context context) {
        return getInstance(context).wsVersion != null;
    }

    public static boolean isNewAuthentication(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_new_authentication", false);
    }

    /** Indique si l'information sur la fonctionnalité a déjà été montrée. */
    public static boolean isFeatureInfoShown(Context context, AppFeature feature) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(feature.getLibelle(), false);
    }

    public static void setFeatureInfoShown(Context context, AppFeature feature, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(feature.getLibelle(), shown).apply();
    }

    /** Gestionnaire des notifications de l'application. */
    public static NotificationManagerCompat getNotificationManager() {
        return NotificationManagerCompat.from(instance);
    }

    public final int getVersionCode() {
        return AppUtils.getVersionCode(this);
    }

    /** Fin de session : oubli de l'utilisateur, du service, des identifiants et du serveur. */
    public final void clearSession() {
        currentUser = null;
        currentService = null;
        credentials = null;
        wsVersion = null;
        wsMinorVersion = 0;
    }

    /**
     * Résultat de l'envoi de la base de données au support.
     */
    public static class ServiceListener implements AsyncCallback {
        private final Context context;

        public ServiceListener(TeltatorApplication application, Context context) {
            this.context = context;
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onResult(AsyncResult res) {
            boolean sent = res.error == null && Boolean.TRUE.equals(res.value);
            Toast.makeText(context, sent ? R.string.send_db_success : R.string.transfert_notification_upload_error,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
