/*
 * Holds the username and the password for the web service, where the constructor stores only a
 * transformed form of the password, never the plain one.
 */
package com.teltator.mobisoins.webservice;

import android.content.Context;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.utils.CryptoUtils;

import java.util.Locale;

/**
 * Encapsulation des identifiants de connexion au WebService.
 */
public final class Credentials {
    public String username;
    public String password;
    private Context context;

    public Credentials() {
    }

    /**
     * Constructeur. Construit et chiffre le password.
     */
    public Credentials(final Context context, final String username, final String password) {
        this.context = context;
        this.username = username;
        // The branch depends on the application's authentication mode at construction time;
        // Locale.ENGLISH keeps the uppercasing, and so the SHA-1 digest, the same on every device
        // locale.
        this.password = TeltatorApplication.isNewAuthentication(this.context) ?
                CryptoUtils.encryptAes(password) :
                CryptoUtils.sha1Hex(password.toUpperCase(Locale.ENGLISH), "vendor.example");
    }

}
