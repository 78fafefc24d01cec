/*
 * A preference that shows the installed app's version name as its summary and is set up once in
 * the constructor.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import org.acra.ACRA;

/**
 * Préférence affichant la version de l'application
 */
public class VersionPreference extends Preference {

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        PackageManager packageManager = context.getPackageManager();
        // With no package manager no summary is set at all. Otherwise the finally block sets the
        // summary on both paths: the version name when the lookup succeeds, or "indisponible" when
        // the package is not found, after the error is reported through ACRA.
        if (packageManager != null) {
            String versionName = "indisponible";
            try {
                versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                setSummary(versionName);
            }
        }

    }
}
