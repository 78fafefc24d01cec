/*
 * Stand-in for the app-update checker library (not served by Maven), written for this project. It fetches the
 * version JSON from its URL ({"version_code": int, "content": text, "url": download address}), and when that
 * version is newer than the installed one, not ignored and no reminder is pending, offers the update dialog with the
 * texts the caller sets: update now (opens the download address), remind me later (after the reminder timer),
 * ignore this version.
 */
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WVersionManager {

    static final String PREF_REMINDER_TIME = "w.reminder.time";
    static final String PREF_IGNORE_VERSION_CODE = "w.ignore.version.code";

    private final Activity activity;
    private String versionContentUrl;
    private String title;
    private String updateNowLabel;
    private String remindMeLaterLabel;
    private String ignoreThisVersionLabel;
    private int reminderTimer;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String versionContentUrl) {
        this.versionContentUrl = versionContentUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateNowLabel(String updateNowLabel) {
        this.updateNowLabel = updateNowLabel;
    }

    public void setRemindMeLaterLabel(String remindMeLaterLabel) {
        this.remindMeLaterLabel = remindMeLaterLabel;
    }

    public void setIgnoreThisVersionLabel(String ignoreThisVersionLabel) {
        this.ignoreThisVersionLabel = ignoreThisVersionLabel;
    }

    /** @param minutes how long "remind me later" defers the next offer */
    public void setReminderTimer(int minutes) {
        this.reminderTimer = minutes;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** Fetches the version JSON in the background unless a reminder is still pending. */
    public void checkVersion() {
        if (versionContentUrl == null || System.currentTimeMillis() <= prefs().getLong(PREF_REMINDER_TIME, 0L)) {
            return;
        }
        new VersionContentRequest().execute(versionContentUrl);
    }

    private int installedVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            return 0;
        }
    }

    private void onVersionContent(String json) {
        if (json == null || activity.isFinishing()) {
            return;
        }
        try {
            JSONObject content = new JSONObject(json);
            final int versionCode = content.getInt("version_code");
            final String url = content.optString("url", null);
            if (versionCode <= installedVersionCode() || versionCode == prefs().getInt(PREF_IGNORE_VERSION_CODE, 0)) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(content.optString("content", ""))
                    .setPositiveButton(updateNowLabel, (dialog, which) -> {
                        if (url != null) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    })
                    .setNeutralButton(remindMeLaterLabel, (dialog, which) -> prefs().edit()
                            .putLong(PREF_REMINDER_TIME, System.currentTimeMillis() + reminderTimer * 60000L).apply())
                    .setNegativeButton(ignoreThisVersionLabel, (dialog, which) -> prefs().edit()
                            .putInt(PREF_IGNORE_VERSION_CODE, versionCode).apply())
                    .show();
        } catch (JSONException ex) {
            // Not a version document: nothing to offer.
        }
    }

    private class VersionContentRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? out.toString("UTF-8") : null;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String json) {
            onVersionContent(json);
        }
    }
}
