/*
 * Provides an X509TrustManager whose check methods have empty bodies and whose issuer list is
 * empty, plus a static helper that replaces the process-wide default socket factory of
 * HttpsURLConnection. The helper builds a TLS context with the platform's default managers;
 * failures are printed and sent to the ACRA error reporter instead of being thrown.
 */
package com.teltator.mobisoins.webservice;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.acra.ACRA;

/**
 * Gestionnaire de confiance acceptant tous les certificats.
 */
public final class TrustAllCertificates implements X509TrustManager {

    /**
     * One shared zero-length array, returned by every call to getAcceptedIssuers.
     */
    private static final X509Certificate[] acceptedIssuers = new X509Certificate[] {};

    @Override
    public final void checkClientTrusted(final X509Certificate[] chain,
            final String authType) {
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain,
            final String authType) {
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    /**
     * Installe par defaut une fabrique de sockets TLS utilisant les
     * gestionnaires de confiance de la plateforme.
     */
    public static void usePlatformTrustManagers() {
        // Install the platform trust managers
        try {
            final SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null for the key and trust managers makes SSLContext fall back to the
            // platform defaults.
            sc.init(null, null, new SecureRandom());
            // This applies to every HttpsURLConnection opened afterwards in the process, not only
            // to one connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        } catch (final KeyManagementException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }
    }
}
