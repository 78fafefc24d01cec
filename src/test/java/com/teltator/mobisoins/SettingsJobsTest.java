/*
 * Covers the settings screen, the update check, the support actions and the changelog, each driven
 * from a launched screen against the standin.WsStandIn server. openSettings opens
 * TeltatorPreferenceActivity from a screen's menu and returns its preference fragment. typeSetting
 * and clickSetting then act on preferences as a user would, idling the main looper so dialogs and
 * listeners run. Results are read back from default SharedPreferences, the latest toast or dialog,
 * started intents and the records the server holds (held). The planning-retention tests seed past
 * plannings with pastPlanning and read them back as day ages with storedPlanningAges, using
 * SessionJobsTest.synchronizeFromMenu to sync.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings, support, update check and changelog, from the launcher against the stand-in. */
public class SettingsJobsTest extends AppTestBase {

    private static TeltatorApplication app() {
        return (TeltatorApplication) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Opens the settings screen from the given screen's menu and returns its preference fragment. */
    private static PreferenceFragmentCompat openSettings(android.app.Activity from) {
        // next returns the TeltatorPreferenceActivity that the menu started. The idle lets its
        // fragment transaction commit, otherwise findFragmentById would find nothing.
        shadowOf(from).clickMenuItem(R.id.action_settings);
        TeltatorPreferenceActivity settings = next(from, TeltatorPreferenceActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** Opens a text setting's dialog, types the value and presses OK, as a user does. */
    private static void typeSetting(PreferenceFragmentCompat settings, String key, String value) {
        // The idle after the click is needed because the edit dialog is shown through a fragment
        // transaction. Only after it commits can the fragment be found by the support preference
        // library's dialog tag.
        settings.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(value);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK saves through the preference's change listeners; idling lets their posted
        // work, such as a configuration request, start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a plain setting (a checkbox toggles, an action runs). */
    private static void clickSetting(PreferenceFragmentCompat settings, String key) {
        settings.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in holds under the given name. */
    private static JsonArray held(String name) {
        // Returns the JSON records that the server has received under this name, for example
        // "databases".
        return server.held(name);
    }

    // ---------------------------------------------------------------- job 5

    @Test
    public void job5_updateCheckAtLogin() {
        // use_mdm is turned off before launch, as in the other update and store-page tests here.
        prefs().edit().putBoolean("use_mdm", false).commit();
        LoginActivity login = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.alert_versionmanager_updatenow), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(login.getString(R.string.alert_versionmanager_ignorethisversion), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The neutral button is the reminder choice. Pressing it must keep the same offer from
        // appearing again on the next launch.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clears the latest dialog, so any dialog seen after the relaunch is a new one.
        ShadowDialog.reset();
        launch();
        // The first offer came well within this time; the reminder keeps the second one away.
        long end = System.currentTimeMillis() + 2000;
        // The update check answers asynchronously, so the looper is idled repeatedly for 2 s of
        // wall-clock time rather than once.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("reminder pending: no second offer", ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateNowOpensTheDownloadAddress() {
        prefs().edit().putBoolean("use_mdm", false).commit();
        LoginActivity login = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The address comes from the server's update answer, not from the app's resources.
        assertEquals("https://downloads.example/apk/mobisoins.apk", intent.getDataString());
    }

    // ---------------------------------------------------------------- job 51

    @Test
    public void job51_configureServerConnection() {
        LoginActivity login = launch();
        PreferenceFragmentCompat settings = openSettings(login);
        // Typing a custom address disables the list of known addresses; login then goes to
        // "localhost:9" and fails with the server-unreachable toast.
        typeSetting(settings, "ws_address_to_use", "localhost:9");
        assertFalse(settings.findPreference("ws_address_to_use_list").isEnabled());

        typeLogin(login, "infirmiere", "secret");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Le serveur configuré ne répond pas", ShadowToast.getTextOfLatestToast());

        // The click toggles the checkbox. The address list is enabled again, and the same login
        // now reaches PlanningActivity through the listed address.
        clickSetting(settings, "use_custom_ws_address");
        assertTrue(settings.findPreference("ws_address_to_use_list").isEnabled());
        typeLogin(login, "infirmiere", "secret");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, PlanningActivity.class);
    }

    @Test
    public void newAuthenticationMakesThePasswordCaseSensitive() {
        LoginActivity login = launch();
        // With the default authentication, "SECRET" is accepted for "secret", so the password is
        // not case-sensitive there.
        typeLogin(login, "infirmiere", "SECRET");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        app().clearSession();

        LoginActivity second = launch();
        // After turning on pref_new_authentication, the same upper-case password gets the server's
        // refusal message.
        clickSetting(openSettings(second), "pref_new_authentication");
        typeLogin(second, "infirmiere", "SECRET");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Identifiant ou mot de passe incorrect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiOnlyTakesMobileDataForNoNetwork() {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is mobile LTE and connected, so only the force_wifi_only setting can
        // make the app treat it as no network.
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE,
                android.telephony.TelephonyManager.NETWORK_TYPE_LTE, true, android.net.NetworkInfo.State.CONNECTED));
        LoginActivity login = launch();
        clickSetting(openSettings(login), "force_wifi_only");
        typeLogin(login, "infirmiere", "secret");
        shadowOf(Looper.getMainLooper()).idle();

        // The result is the same as a first login with no network at all: error_first_connection.
        assertEquals(login.getString(R.string.error_first_connection), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- job 52

    @Test
    public void job52_loadCustomerConfigurationByDatabaseCode() {
        LoginActivity login = launch();
        // Saving a database code makes the app fetch that customer's configuration from the server
        // and write it into the preferences checked below.
        typeSetting(openSettings(login), "database_to_use", "NORD");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(login.getString(R.string.connection_configured), ShadowToast.getTextOfLatestToast());
        assertEquals("NORD", prefs().getString("database_to_use", null));
        // The default passed to getBoolean is true, so false here proves the value was actually
        // stored.
        assertFalse(prefs().getBoolean("use_custom_ws_address", true));
        assertEquals("www.acme-hosting.example", prefs().getString("ws_address_to_use_list", null));
        assertEquals("60000", prefs().getString("ws_timeout", null));
        assertTrue(prefs().getBoolean("force_wifi_only", false));
        assertTrue(prefs().getBoolean("use_mdm", false));
    }

    @Test
    public void unknownDatabaseCodeGivesConfigurationNotFound() {
        LoginActivity login = launch();
        typeSetting(openSettings(login), "database_to_use", "inconnu");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(login.getString(R.string.configuration_not_found), ShadowToast.getTextOfLatestToast());
        // The default is false, so true proves the stored custom-address flag is kept when the
        // code is unknown.
        assertTrue(prefs().getBoolean("use_custom_ws_address", false));
    }

    @Test
    public void emptyDatabaseCodeIsRefusedAtLogin() {
        LoginActivity login = launch();
        typeSetting(openSettings(login), "database_to_use", "");
        // An empty code triggers no lookup and no toast when saved; it is refused only at login
        // with error_missing_basename.
        assertNull(ShadowToast.getTextOfLatestToast());

        typeLogin(login, "infirmiere", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.error_missing_basename), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- job 53

    @Test
    public void job53_clearLocalData() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        // The login created the local database file, which the clear-data action must delete after
        // confirmation.
        assertTrue(app().getDatabasePath("mobisoins.db").exists());

        clickSetting(openSettings(planning), "pref_clear_all_data");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app().getDatabasePath("mobisoins.db").exists());
    }

    /** A planning of the given day before today, as an earlier sync left it (treated). */
    private static void pastPlanning(int daysAgo) {
        // Today minus daysAgo, truncated to the day and turned into the int used as the planning
        // id; storedPlanningAges reads that id back as yyyyMMdd. For example, daysAgo 3 gives the
        // date three days before today, in state Traité for user P1.
        java.util.Calendar day = java.util.GregorianCalendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -daysAgo);
        PlanningActivity.savePlanning(app(), new com.teltator.mobisoins.entities.Planning(
                com.teltator.mobisoins.utils.DateUtils.toDateInt(com.teltator.mobisoins.utils.DateUtils.truncateToDay(day.getTime())),
                "P1", com.teltator.mobisoins.entities.enumerations.Etat.Traité.GetId()));
    }

    /** How many days before today the user's stored plannings are, oldest first. */
    private static java.util.List<Integer> storedPlanningAges() {
        com.teltator.mobisoins.entities.datasources.PlanningDto dto = new com.teltator.mobisoins.entities.datasources.PlanningDto(app());
        dto.open();
        java.util.List<Integer> ages = new java.util.ArrayList<>();
        try {
            java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd");
            // Each planning of user P1 becomes the number of days between its id date and today,
            // so today's planning gives 0.
            for (com.teltator.mobisoins.entities.Planning p : dto.getList("P1")) {
                ages.add((int) java.time.temporal.ChronoUnit.DAYS.between(
                        java.time.LocalDate.parse(String.valueOf(p.getId()), format), java.time.LocalDate.now()));
            }
        } finally {
            dto.close();
        }
        // Descending order puts the oldest planning first; for example, ages 0 and 3 become [3,
        // 0].
        java.util.Collections.sort(ages, java.util.Collections.reverseOrder());
        return ages;
    }

    @Test
    public void clearPreviousPlanningsFromSettings() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        // The sync brings today's planning (age 0), and the seeded one is 3 days old, hence [3,
        // 0].
        SessionJobsTest.synchronizeFromMenu(planning);
        pastPlanning(3);
        assertEquals(java.util.Arrays.asList(3, 0), storedPlanningAges());

        PreferenceFragmentCompat settings = openSettings(planning);
        clickSetting(settings, "pref_clear_all_previous_planning");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clearing previous plannings keeps only today's.
        assertEquals(java.util.Arrays.asList(0), storedPlanningAges());

        // Up tells the screen that opened the settings to go back to the planning.
        android.app.Activity screen = settings.getActivity();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // The settings screen returns RESULT_OK with goToPlanning so the screen that opened it can
        // go back to the planning.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("goToPlanning", false));
    }

    @Test
    public void settingsRecreatedShowOneScreen() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        shadowOf(planning).clickMenuItem(R.id.action_settings);
        // The settings activity is built from the intent the menu started, so recreate() can
        // simulate a configuration change on it.
        org.robolectric.android.controller.ActivityController<TeltatorPreferenceActivity> settings = org.robolectric.Robolectric
                .buildActivity(TeltatorPreferenceActivity.class, shadowOf(planning).getNextStartedActivity()).setup();

        settings.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // A single fragment means the settings fragment restored after recreation was not added a
        // second time.
        assertEquals(1, settings.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void syncDropsPastPlanningsBeyondTheRetentionSet() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        // Three treated plannings, 20, 10 and 3 days old, seeded before the retention is changed.
        pastPlanning(20);
        pastPlanning(10);
        pastPlanning(3);
        PreferenceFragmentCompat settings = openSettings(planning);
        clickSetting(settings, "retention_planning_time");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the position of "15" among the list's entry values instead of assuming its index.
        int fifteen = java.util.Arrays.asList(((android.support.v7.preference.ListPreference) settings
                .findPreference("retention_planning_time")).getEntryValues()).indexOf("15");
        choice.getListView().performItemClick(null, fifteen, fifteen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15", prefs().getString("retention_planning_time", null));

        SessionJobsTest.synchronizeFromMenu(planning);
        // Trace: with 15 days kept, the sync drops the 20-day planning (20 > 15), keeps 10 and 3,
        // and adds today's, giving [10, 3, 0].
        assertEquals(java.util.Arrays.asList(10, 3, 0), storedPlanningAges());
    }

    // ---------------------------------------------------------------- job 54

    @Test
    public void sendLogsStartsAnEmailToSupport() {
        LoginActivity login = launch();
        PreferenceFragmentCompat settings = openSettings(login);
        clickSetting(settings, "pref_send_logs");

        Intent chooser = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT. It is addressed to
        // AppConfig.supportEmails, its text names the database and server address in use, and it
        // attaches a stream.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(java.util.Arrays.asList(AppConfig.supportEmails), java.util.Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("[ demo => www.acme-hosting.example ]"));
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteLogsEmptiesTheLogFile() throws Exception {
        File log = new File(com.teltator.mobisoins.utils.FileUtils.getLogFilePath());
        // Fills the log file with 4096 zero bytes so the summary shown before deleting differs
        // from the one after.
        java.nio.file.Files.write(log.toPath(), new byte[4096]);
        LoginActivity login = launch();
        PreferenceFragmentCompat settings = openSettings(login);
        String before = settings.findPreference("pref_delete_logs").getSummary().toString();
        clickSetting(settings, "pref_delete_logs");

        assertEquals(0, log.length());
        assertFalse(before.equals(settings.findPreference("pref_delete_logs").getSummary().toString()));
    }

    @Test
    public void remoteHelpOpensQuickSupportStorePage() {
        PreferenceFragmentCompat settings = openSettings(launch());
        clickSetting(settings, "teamviewer");

        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.teamviewer.quicksupport.market", intent.getDataString());
    }

    @Test
    public void aboutOpensTheAppStorePage() {
        LoginActivity login = launch();
        prefs().edit().putBoolean("use_mdm", false).commit();
        PreferenceFragmentCompat settings = openSettings(login);
        clickSetting(settings, "app_version");

        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivity();
        // The about entry points to this app's own store page, built from its package name.
        assertEquals("market://details?id=" + login.getPackageName(), intent.getDataString());
    }

    /**
     * Depth-first search of the view tree for the changelog library's ChangeLogListView; it
     * returns the first match or null.
     */
    private static android.widget.ListView findChangeLog(android.view.View view) {
        if (view instanceof it.gmariotti.changelibs.library.view.ChangeLogListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findChangeLog(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void changelogDialogShowsTheChangelog() {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        shadowOf(planning).clickMenuItem(R.id.action_changelog);
        shadowOf(Looper.getMainLooper()).idle();

        android.support.v4.app.DialogFragment changelog = (android.support.v4.app.DialogFragment)
                planning.getSupportFragmentManager().findFragmentByTag("changelog");
        android.widget.ListView list = findChangeLog(changelog.getDialog().getWindow().getDecorView());
        // The changelog list fills asynchronously, so the test waits for more than one item before
        // reading them.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(list.getAdapter().getItem(i));
        }
        // The items' toString texts are joined and must contain the first release's entry; the
        // joined text is also the failure message.
        assertTrue(shown.toString(), shown.toString().contains("Première version"));
    }

    // ---------------------------------------------------------------- job 54

    @Test
    public void job54_sendDatabaseToSupport() throws Exception {
        PlanningActivity planning = loginToPlanning("infirmiere", "secret");
        // Sending the database uploads it to the server and then shows a toast, which is why the
        // test waits for the toast.
        clickSetting(openSettings(planning), "pref_send_db");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(planning.getString(R.string.send_db_success), ShadowToast.getTextOfLatestToast());
        JsonArray databases = held("databases");
        assertEquals(1, databases.size());
        // The server must hold exactly one database upload, named with the login and the database
        // file name.
        assertTrue(databases.get(0).getAsJsonObject().get("fileName").getAsString().endsWith("_infirmiere_mobisoins.db"));
    }
}
