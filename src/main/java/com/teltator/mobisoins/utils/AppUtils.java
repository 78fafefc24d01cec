/*
 * Static helpers shared across the app: starting activities and swapping the main fragment,
 * deciding from connectivity and preferences whether a sync may run, building and posting
 * notifications, reading package and device details, clearing caches, dumping logcat to a file,
 * and mapping the stored load-patients mode to a FullDataParameter. Settings come from the default
 * SharedPreferences under the keys force_wifi_only, pref_auto_sync, last_synchro and
 * load_patients_when_sync. File work is handed to FileUtils.
 */
package com.teltator.mobisoins.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.FullDataParameter;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.enumerations.NetworkType;

import java.io.File;
import java.io.IOException;

import org.acra.ACRA;

public final class AppUtils {

    /**
     * Starts target from the given context. Passing -1 as flags selects CLEAR_TOP | NEW_TASK,
     * which brings an existing instance forward and lets a non-activity context start it. Any
     * other value replaces the flags completely, and 0 means no flags.
     */
    public static <T> void launchActivity(
            Context from,
            Class<T> target,
            Bundle bundle,
            int flags
    ) {
        Intent intent = new Intent(from, target);
        if (bundle != null)
            intent.putExtras(bundle);

        if (flags != -1)
            intent.setFlags(flags);
        else
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        from.startActivity(intent);
    }

    /**
     * Puts fragment into R.id.content_frame under the tag ContentFragment and records the change
     * on the back stack, so Back restores the previous fragment. commit() runs asynchronously and
     * throws if it is called after the host activity has saved its state.
     */
    public static void replaceFragment(
            FragmentManager manager,
            Fragment fragment
    ) {
        FragmentTransaction tr = manager.beginTransaction();
        tr.replace(R.id.content_frame, fragment, "ContentFragment");
        tr.addToBackStack(null);
        tr.commit();
    }

    // Wi-Fi always counts; mobile data needs at least 3G and is refused when Wi-Fi only is forced,
    // unless that setting is ignored.
    public static boolean isNetworkAvailable(Context context, boolean ignoreForceWifiOnly) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean forceWifiSync = preferences.getBoolean("force_wifi_only", false);
        NetworkInfo networkInfo =
                ((ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {

            int networkType = networkInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                return networkInfo.isConnected();

            } else if ((!forceWifiSync || ignoreForceWifiOnly) && networkType == ConnectivityManager.TYPE_MOBILE) {
                // The mobile subtype is mapped to NetworkType and compared by ordinal, so only
                // constants declared at or after TYPE_3G pass. Any other connection type, such as
                // Ethernet, falls through to false.
                NetworkType netInfo = NetworkType.getNetworkType(networkInfo.getSubtype());

                return netInfo.ordinal() >= NetworkType.TYPE_3G.ordinal() && networkInfo.isConnected();
            }
        }

        return false;
    }

    public static boolean isAutoSyncEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the user has never changed the setting.
        return preferences.getBoolean("pref_auto_sync", true);
    }

    /**
     * Passes false so the Wi-Fi only setting is honoured. With that setting on, a 3G connection
     * makes this false.
     */
    public static boolean isSyncPossible(Context context) {
        return isNetworkAvailable(context, false) && isAutoSyncEnabled(context);
    }

    /**
     * Falls back to 1 after reporting the lookup failure through ACRA, so callers always get a
     * number.
     */
    public static int getVersionCode(Context context) {
        int version;

        try {
            version =
                        context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0)
                                .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ACRA.getErrorReporter()
                    .handleException(e);

            version = 1;
        }

        return version;
    }

    /**
     * DEFAULT_ALL gives the system sound, vibration and lights. setOnlyAlertOnce keeps updates to
     * a notification already shown silent, and setAutoCancel removes it when it is tapped.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String channelId) {
        int iconRes = getNotificationIcon();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setSmallIcon(iconRes).setDefaults(Notification.DEFAULT_ALL);
        builder.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.teltator_blue));
        return builder.setOnlyAlertOnce(true).setAutoCancel(true);
    }

    public static void sendNotification(Context context,
            String itemName,
            boolean isNotFound) {
        // Always posts with id 0, so each call replaces the previous notification instead of
        // adding another.
        TeltatorApplication.getNotificationManager()
                .notify(0, buildNotification(context, itemName, isNotFound));
    }

    private static Notification buildNotification(Context context,
            String itemName,
            boolean isNotFound) {
        Context appContext = context.getApplicationContext();
        // isNotFound picks the beacon title, otherwise the app name is shown. itemName always
        // becomes the body text.
        int titleId = isNotFound
                ? R.string.notification_beacon_title
                : R.string.app_name;

        NotificationCompat.Builder builder = createNotificationBuilder(context, "com.teltator.mobisoins.GENERAL");

        builder.setContentTitle(appContext.getResources().getString(titleId));
        builder.setContentText(itemName);

        return builder.build();
    }

    private static int getNotificationIcon() {
        // From Lollipop on, small icons are drawn as white silhouettes, hence a dedicated icon
        // there and the launcher icon on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? R.drawable.ic_notification_icon
                : R.drawable.ic_launcher;
    }

    public static boolean isProduction(String receivedUri) {
        // The check ignores case, so "Production" and "PRODUCTION" give true. Null or empty input
        // gives false.
        return !TextUtils.isEmpty(receivedUri) && "production".equals(receivedUri.toLowerCase());
    }

    public static void setViewEnabled(View view, boolean enabled) {
        // Children are handled depth-first before the group itself, so the whole subtree ends in
        // the same state.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewEnabled(group.getChildAt(i), enabled);
            }
        }
        view.setEnabled(enabled);
        // Buttons are also hidden with GONE when disabled, which frees their layout space, and
        // made visible again when enabled.
        if (view instanceof Button) {
            if (enabled)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        }
    }

    public static  String getVersionName(Context context) {
        PackageInfo packageInfo = null;
        try {
            Context appContext = context.getApplicationContext();
            packageInfo =
                    appContext.getPackageManager()
                            .getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exc) {
            exc.getMessage();
        }
        // Returns null when the package lookup fails.
        return packageInfo != null ? packageInfo.versionName : null;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it: maker M with model
        // M-10 gives "M-10", and with model 10 it gives "M 10". The prefix check is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return String.format("%s %s", manufacturer, model);
        }
    }

    public static boolean isAnthadineService (Service service) {
        // A null service gives false. Otherwise the software name must equal anthadine, ignoring
        // case, or utiliseDotNet must be true.
        return service != null &&
                (service.getLogiciel().equalsIgnoreCase("anthadine") ||
                        service.utiliseDotNet());
    }

    /**
     * When deleteFiles is set the files directory is cleared first, then the cache directories.
     * Any exception is swallowed, so a partial clear goes unreported.
     */
    public static void clearCaches(Context context, boolean deleteFiles) {
        try {
            if (deleteFiles) {
                FileUtils.clearFilesDirectory(context);
            }
            FileUtils.clearCacheDirectories(context);
        } catch (Exception exc) {
            exc.getMessage();
        }
    }

    public static File dumpLogcat() {
        File logcat = FileUtils.createFile(FileUtils.getLogFilePath());

        // Removes the previous dump and creates a fresh empty file at the same path.
        if (logcat.exists() && logcat.delete()) {
            logcat = FileUtils.createFile(FileUtils.getLogFilePath());
        }
        try {
            // Keeps MOBISOINS and ACRA at info and above and AndroidRuntime errors, and silences
            // every other tag. With -d, logcat dumps the current buffer and exits.
            Runtime.getRuntime().exec(
                    new String[] {
                            "logcat", "-d", "-f", logcat.getAbsolutePath(),
                            "MOBISOINS:I", "ACRA:I", "AndroidRuntime:E", "*:S"
                    });
        }  catch(IOException e) {
            e.getMessage();
        }
        // exec starts logcat and returns without waiting for it, so the file may still be filling
        // when it is returned. An IOException leaves the file empty.
        return logcat;
    }

    public static String getLastSynchro(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Null when no sync time has ever been stored.
        return prefs.getString("last_synchro", null);
    }

    private static int getLoadPatientsMode(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The mode is stored as a string. A missing value reads as 0, and a non-numeric one throws
        // NumberFormatException.
        return Integer.valueOf(prefs.getString("load_patients_when_sync", "0"));
    }

    private static boolean shouldLoadPatientsWhenSync(Context context) {
        int mode = getLoadPatientsMode(context);
        // Only modes 1 and 2 count here. Modes 3 and 4 also load data in getFullDataParameter but
        // are never reset.
        return mode == 1 || mode == 2;
    }

    public static void resetLoadPatientsMode(Context context) {
        // Sets the mode back to 0 only when it was 1 or 2. apply() writes asynchronously.
        if (shouldLoadPatientsWhenSync(context)) {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("load_patients_when_sync", "0");
            editor.apply();
        }
    }

    public static FullDataParameter getFullDataParameter(Context context) {
        FullDataParameter param = null;
        int mode = getLoadPatientsMode(context);
        // Mode 0 gives (false, false), modes 1 and 3 give (true, true), and modes 2 and 4 give
        // (true, false). Any other value returns null.
        switch (mode) {
            case 0:
                param = new FullDataParameter(false, false);
                break;
            case 1:
            case 3:
                param = new FullDataParameter(true, true);
                break;
            case 2:
            case 4:
                param = new FullDataParameter(true, false);
        }
        return param;
    }

    public static boolean isNotInitialized(final TeltatorApplication holder) {
        // True when the application object, its current service or its current user is missing.
        return holder == null || holder.currentService == null || holder.currentUser == null;
    }
}
