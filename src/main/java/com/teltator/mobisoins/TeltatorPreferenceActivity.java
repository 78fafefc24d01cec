/*
 * Settings screen built on the support preference library. The activity adds a root
 * SettingsFragment on first creation, and each time a nested PreferenceScreen is opened it pushes
 * another SettingsFragment rooted at that screen's key onto the back stack. Each fragment wires
 * click handlers for clearing data, exporting logs and the database, and opening store or
 * remote-support pages, and keeps list and text summaries in sync through one shared change
 * listener. Entering a new customer identifier while online starts ConfigLoadTask, which fetches a
 * JSON file in the background, parses it with Gson into CustomerPreference, and hands it back to
 * the fragment to write into the preferences. Leaving by Up returns RESULT_OK, with a goToPlanning
 * extra if data or plannings were cleared.
 */
package com.teltator.mobisoins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.teltator.mobisoins.libs.ClickablePreference;
import com.teltator.mobisoins.libs.VersionPreference;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.service.SoapServiceClient;
import com.teltator.mobisoins.service.UploadDbParams;
import com.teltator.mobisoins.sync.DatabaseHelper;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

/**
 * Activity that presents the application settings.
 */

public class TeltatorPreferenceActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Title of the root screen, captured in onCreate before any fragment changes the title; it is
     * restored when the user goes Up from a nested screen.
     */
    CharSequence rootTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Must be read before showPreferenceFragment runs, because that method sets the activity
        // title itself.
        rootTitle = getTitle();

        // After a recreation the fragment manager restores the screens that were shown.
        if (savedInstanceState == null) {
            showPreferenceFragment(getSupportFragmentManager(), null);
        }
    }

    /**
     * Called by the library when a nested PreferenceScreen is tapped. Returning true tells the
     * library the activity opened the screen, so it does no navigation of its own.
     */
    @Override
    public final boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen) {
        showPreferenceFragment(getSupportFragmentManager(), preferenceScreen);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up on the root screen is left to SettingsFragment, which returns the goToPlanning result.
        if ( id == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
            // The title is not part of the fragment transaction, so popping the back stack would
            // not restore it; it is reset explicitly before the pop.
            setTitle(rootTitle);
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With a null screen, the root fragment is added with no back-stack entry, so Back from the
     * root finishes the activity. With a screen, a new fragment rooted at the screen's key
     * replaces the current one and is back-stacked under that key, so Up or Back pops to the
     * previous screen. A null manager makes the method do nothing.
     */
    private void showPreferenceFragment(
            FragmentManager fragmentManager, PreferenceScreen screen) {
        if (fragmentManager == null) {
            return;
        }

        CharSequence title = rootTitle;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SettingsFragment mainPreferenceFragment = new SettingsFragment();

        if (screen == null) {
            // Uses add with no back-stack entry because this is the bottom of the stack.
            transaction.add(R.id.settings_content, mainPreferenceFragment);
        } else {
            title = screen.getTitle();
            Bundle args = new Bundle();
            // This is the argument key that PreferenceFragmentCompat reads as the rootKey given to
            // onCreatePreferences. The new fragment therefore inflates only the subtree under this
            // screen.
            args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", screen.getKey());
            mainPreferenceFragment.setArguments(args);

            transaction.replace(R.id.settings_content, mainPreferenceFragment, screen.getKey())
                    .addToBackStack(screen.getKey())
            ;
        }
        transaction.commit();

        setTitle(title);
    }

    /**
     * Gson target for a customer configuration file. Each SerializedName maps a JSON key to a
     * field. Keys missing from the JSON leave the field at its Java default (null, false or 0).
     */
    static class CustomerPreference {

        @com.google.gson.annotations.SerializedName("identifiant") String database;
        @com.google.gson.annotations.SerializedName("authenticatonV2") boolean authenticationv2;
        @com.google.gson.annotations.SerializedName("preprod") boolean preprod;
        @com.google.gson.annotations.SerializedName("customServer") boolean useCustomServer;
        @com.google.gson.annotations.SerializedName("teltatorServerUrl") String teltatorUrl;
        @com.google.gson.annotations.SerializedName("customServerUrl") String customUrl;
        /**
         * Converted to a string in onConfigLoaded and matched against the ws_timeout list values;
         * 0 when the key is absent.
         */
        @com.google.gson.annotations.SerializedName("timeout") int timeOut;
        @com.google.gson.annotations.SerializedName("wifi_only") boolean wifiOnly;
        @com.google.gson.annotations.SerializedName("use_mdm") boolean useMdm;
        @com.google.gson.annotations.SerializedName("auto_sync") boolean autoSync;

        /**
         * Gson uses a no-argument constructor when one exists, so autoSync stays true unless the
         * JSON sets auto_sync explicitly.
         */
        private CustomerPreference() {
            autoSync = true;
        }

        @Override
        public String toString() {
            // Gives the readable form that ConfigLoadTask logs when it has no listener.
            return "TeltatorCustomerPreference{" +
                         "database='" + database + '\'' +
                         ", authenticationv2=" + authenticationv2 +
                         ", preprod=" + preprod +
                         ", useCustomServer=" + useCustomServer +
                         ", teltatorUrl='" + teltatorUrl + '\'' +
                         ", customUrl='" + customUrl + '\'' +
                         ", timeOut=" + timeOut +
                         ", wifiOnly=" + wifiOnly +
                         ", useMdm=" + useMdm +
                         ", autoSync=" + autoSync +
                         '}';
        }
    }

    /**
     * Fragment showing the general preferences, or one of their nested screens.
     */
    public static final class SettingsFragment extends PreferenceFragmentCompat implements ConfigLoadTask.ConfigLoadListener {
        /**
         * Assigned in onViewCreated. Each stays null when the current screen (chosen by rootKey)
         * does not contain that key, because findPreference only searches the hierarchy shown by
         * this fragment.
         */
        CheckBoxPreference forceWifiOnlyPref;
        CheckBoxPreference mdmPref;
        CheckBoxPreference autoSyncPref;
        ListPreference wsAddressListPref;
        EditTextPreference wsAddressPref;
        ListPreference wsTimeoutPref;
        CheckBoxPreference newAuthenticationPref;
        CheckBoxPreference testingWsPref;
        CheckBoxPreference customWsPref;

        /**
         * Set by the clear-data and clear-plannings dialogs and read when Up is pressed. Each
         * fragment instance, including one for a nested screen, keeps its own flag.
         */
        boolean planningChanged = false;

        /**
         * Installs the shared change listener, then calls it once with the stored value so the
         * summary shows the current value immediately. The value is read with getString, so only
         * String-valued keys should be bound. For database_to_use, the stored value equals the
         * current text, so this first call never starts a config load.
         */
        private void bindPreferenceSummary(Preference preference) {
            if (preference == null) return;

            preference.setOnPreferenceChangeListener(valueChangeListener);

            valueChangeListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setHasOptionsMenu(true);
            // With readAgain false, the XML defaults are written only the first time, so existing
            // user values are not overwritten.
            PreferenceManager.setDefaultValues(getContext(), R.xml.pref_general, false);

            // rootKey is null for the root fragment and a screen key for a nested one.
            setPreferencesFromResource(R.xml.pref_general, rootKey);
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Removes the list dividers and their spacing.
            setDivider((Drawable) null);
            setDividerHeight(0);

            newAuthenticationPref = (CheckBoxPreference) findPreference("pref_new_authentication");
            testingWsPref = (CheckBoxPreference) findPreference("use_testing_ws");
            customWsPref = (CheckBoxPreference) findPreference("use_custom_ws_address");

            wsAddressListPref = (ListPreference) findPreference("ws_address_to_use_list");
            wsAddressPref = (EditTextPreference) findPreference("ws_address_to_use");
            wsTimeoutPref = (ListPreference) findPreference("ws_timeout");
            customWsPref = (CheckBoxPreference) findPreference("use_custom_ws_address");
            forceWifiOnlyPref = (CheckBoxPreference) findPreference("force_wifi_only");
            mdmPref = (CheckBoxPreference) findPreference("use_mdm");
            autoSyncPref = (CheckBoxPreference)findPreference("pref_auto_sync");
            Preference clearData = findPreference("pref_clear_all_data");

            // Each handler is attached only if its preference exists on the screen this fragment
            // shows.
            if ( clearData != null ) {
                clearData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Nothing is deleted until the user confirms with OK; Cancel just
                        // dismisses the dialog.
                        new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.settings_dialog_confirm_title)
                            .setMessage(R.string.settings_dialog_confirm_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    TeltatorApplication app = (TeltatorApplication)getActivity().getApplication();
                                    if ( app.getApplicationContext() != null ) {
                                        // The shared database helper is closed before the file is
                                        // deleted, so no open connection still refers to
                                        // mobisoins.db.
                                        DatabaseHelper.getInstance(app).close();
                                        app.getApplicationContext().deleteDatabase("mobisoins.db");
                                        AppUtils.clearCaches(app.getApplicationContext(), false);
                                    }
                                    // The NFC and pending-data flags are reset along with the data.
                                    // planningChanged makes the home action ask the caller to show
                                    // the planning.
                                    app.nfcEnabled = false;
                                    app.dataPending = false;
                                    planningChanged = true;
                                }})
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                        return true;
                    }
                });
            }

            Preference clearPlannings = findPreference("pref_clear_all_previous_planning");
            if ( clearPlannings != null ) {
                clearPlannings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.settings_dialog_confirm_title)
                            .setMessage(R.string.settings_dialog_confirm_message_plannings)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    TeltatorApplication app = (TeltatorApplication)getActivity().getApplication();
                                    // The DTO is opened for the clear and closed in finally, so it
                                    // is released even when clearing throws. planningChanged is
                                    // set whether or not the clear succeeded.
                                    PlanningDto dto = new PlanningDto(app.getApplicationContext());
                                    dto.open();
                                    try {
                                        dto.clearOldPlannings();
                                    } catch (Exception e) {
                                        e.getMessage();
                                    } finally {
                                        dto.close();
                                    }

                                    planningChanged = true;
                                }})
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                        return true;
                    }
                });
            }

            Preference sendLogs = findPreference("pref_send_logs");
            if ( sendLogs != null ) {
                sendLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // dump log file and send it
                        Context context = getActivity();
                        TeltatorApplication app = TeltatorApplication.getInstance(context);

                        // Sending logs requires a network; without one the user only gets a toast.
                        if (!AppUtils.isNetworkAvailable(context, false)) {
                            Toast.makeText(context, getString(R.string.must_be_connected), Toast.LENGTH_SHORT).show();
                        } else {
                            // The logcat dump is sent only if the returned file exists and is
                            // readable; otherwise an error toast is shown.
                            File f = AppUtils.dumpLogcat();
                            if (f.exists() && f.canRead()) {
                                String name = context.getString(R.string.app_name);
                                // The yyyyMMddhhmmss pattern gives a 14-character stamp that goes
                                // into the mail subject.
                                String logWhen = DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyyMMddhhmmss");
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                String database = sharedPreferences.getString("database_to_use", null);
                                String wsAddress = sharedPreferences.getString("ws_address_to_use", null);
                                boolean customWs = sharedPreferences.getBoolean("use_custom_ws_address", false);

                                // The body names the app, then a bracket pairing the database
                                // identifier with the server, then the sender. For example,
                                // database "abc" with no custom address gives "[ abc => " followed
                                // by the hosted-client label. An empty identifier or a missing
                                // user is replaced by a French placeholder.
                                String message = String.format("Fichier des traces %s %s envoyé par %s pour débogage.",
                                        name,
                                        String.format("[ %s => %s ]",
                                                TextUtils.isEmpty(database) ? "Identifiant inconnu" : database,
                                                !customWs ? "client hébergé Acme" : wsAddress),
                                        app.currentUser != null ? app.currentUser.getLogin() : "un utilisateur non authentifié");

                                // ACTION_SEND with type text/plain carries the support addresses,
                                // subject, body, and the dump file as an EXTRA_STREAM file URI.
                                // The chooser lets the user pick the sending app.
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, AppConfig.supportEmails);
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[DEBOGAGE " + name + " " + logWhen + "] Export du fichier des traces");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f));
                                context.startActivity(Intent.createChooser(emailIntent, "Exporter le fichier via..."));
                            } else {
                                Toast.makeText(context, "Impossible d'exporter le fichier", Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    }
                });
            }
            // Declared final so the click listener can refresh this preference's summary.
            final Preference deleteLogs = findPreference("pref_delete_logs");
            if ( deleteLogs != null ) {
                // The summary shows the current log size. After a successful delete it is
                // recomputed, so it shows what remains.
                deleteLogs.setSummary(getString(R.string.pref_delete_logs_summary_2, FileUtils.getLogFileSize()));
                deleteLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        boolean deleteOk = FileUtils.deleteRecursively(FileUtils.createFile(FileUtils.getLogFilePath()));
                        if (deleteOk) {
                            deleteLogs.setSummary(getString(R.string.pref_delete_logs_summary_2, FileUtils.getLogFileSize()));
                        } else {
                            Toast.makeText(getActivity(), "Impossible de supprimer le fichier", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
            }
            Preference sendDb = findPreference("pref_send_db");
            if ( sendDb != null ) {
                sendDb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        TeltatorApplication app = (TeltatorApplication)getActivity().getApplication();
                        Context context = app.getApplicationContext();
                        // Upload needs both a network and stored credentials; otherwise a toast is
                        // shown. currentUser is dereferenced below for the filename and login.
                        if ( AppUtils.isNetworkAvailable(context, false) && app.credentials != null ) {
                            SoapServiceClient client = new SoapServiceClient(context, new TeltatorApplication.ServiceListener(app, context), app.credentials);
                            File dbFile = app.getDatabasePath("mobisoins.db");
                            if ( dbFile.isFile() ) {
                                try {
                                    byte[] buf = FileUtils.readFileBytes(dbFile);
                                    // Produces "<yyyyMMddhhmm stamp>_<login>_mobisoins.db". For
                                    // example, login "u1" gives the stamp followed by
                                    // "_u1_mobisoins.db".
                                    String filename = String.format("%s_%s_%s",
                                            DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyyMMddhhmm"),
                                            app.currentUser.getLogin(),
                                            "mobisoins.db");

                                    com.calnetra.client.mtom.ByteStream data = new com.calnetra.client.mtom.ByteStream(buf);
                                    // The file's full bytes are wrapped and sent asynchronously by
                                    // the SOAP client, with the byte count passed as a Long. Any
                                    // failure while reading or preparing the upload is caught
                                    // here.
                                    client.executeAsync(
                                            new UploadDbParams(client, data, filename, Long.valueOf(buf.length), app.currentUser.getLogin()));
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                            }
                        } else {
                            Toast.makeText(context, app.getString(R.string.must_be_connected), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                });
            }
            // At view creation the list is disabled when the custom address is checked and
            // enabled; later changes are handled by customWsToggleListener.
            if ( customWsPref != null ) {
                customWsPref.setOnPreferenceClickListener(customWsToggleListener);
                // automatically disable list if custom address is used
                if (customWsPref.isChecked( ) & customWsPref.isEnabled( )) {
                    findPreference("ws_address_to_use_list").setEnabled(false);
                }
            }

            // Opens the store page for this app only in production builds and when MDM is not
            // checked. The listener returns false on every path.
            final VersionPreference version = (VersionPreference) findPreference("app_version");
            if ( version != null ) {
                version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if ( !TeltatorApplication.isProduction() || (mdmPref != null && mdmPref.isChecked()) ) {
                            return false;
                        }

                        final String appPackageName = getActivity().getPackageName();
                        Intent market = new Intent(Intent.ACTION_VIEW);
                        market.setData(Uri.parse("market://details?id=" + appPackageName));
                        try {
                            startActivity(market);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), R.string.google_play_not_installed, Toast.LENGTH_SHORT).show();
                        }

                        return false;
                    }
                });
            }

            ClickablePreference teamViewerPref = (ClickablePreference) findPreference("teamviewer");
            if ( teamViewerPref != null ) {
                teamViewerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // check if TeamViewer is installed
                        String teamViewerPackageName = "com.teamviewer.quicksupport.market";
                        // getLaunchIntentForPackage returns null when the package is not
                        // installed. In that case the code falls back to the store page for that
                        // package.
                        Intent teamViewer = getActivity().getPackageManager().
                                getLaunchIntentForPackage(teamViewerPackageName);

                        if (teamViewer == null) {
                            teamViewer = new Intent(Intent.ACTION_VIEW);
                            teamViewer.setData(Uri.parse("market://details?id="+teamViewerPackageName));
                        }
                        // NEW_TASK starts the other app in its own task instead of on top of the
                        // settings stack.
                        teamViewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(teamViewer);

                        return false;
                    }
                });
            }

            // bind summary values to their preferences
            bindPreferenceSummary(findPreference("database_to_use"));
            bindPreferenceSummary(findPreference("ws_address_to_use"));
            bindPreferenceSummary(findPreference("ws_address_to_use_list"));
            bindPreferenceSummary(findPreference("ws_timeout"));
            bindPreferenceSummary(findPreference("search_planning_history"));
            bindPreferenceSummary(findPreference("retention_planning_time"));
            bindPreferenceSummary(findPreference("messagerie_sync_time"));
            bindPreferenceSummary(findPreference("pref_auto_logout"));
            // Every key bound here must hold a String value, because bindPreferenceSummary reads
            // it with getString.
            bindPreferenceSummary(findPreference("load_patients_when_sync"));
        }

        @Override
        public final boolean onOptionsItemSelected(MenuItem item) {
            // Home reaches the fragment only when the activity did not handle it, which is when
            // the back stack is empty (see the activity's handler). The settings activity then
            // finishes with RESULT_OK.
            if (item.getItemId() == android.R.id.home) {
                Intent intent = null;

                if (planningChanged) {
                    intent = new Intent();
                    intent.putExtra("goToPlanning", true);
                }

                // When nothing was cleared, the intent is null, so the result carries no extras.
                getActivity().setResult(RESULT_OK, intent);
                getActivity().finish();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * The library toggles the checkbox before calling this listener, so isChecked is already
         * the new state. onConfigLoaded also calls this listener directly after setChecked, to
         * sync the list's enabled state.
         */
        private Preference.OnPreferenceClickListener customWsToggleListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cbp = (CheckBoxPreference) preference;
                // disable the address list if a custom address is used
                findPreference("ws_address_to_use_list").setEnabled((!cbp.isChecked()) );

                return true;
            }
        };

        /**
         * A preference value change listener that updates the preference's summary
         * to reflect its new value.
         */
        private Preference.OnPreferenceChangeListener valueChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // EditText and List preferences pass their new value as a String.
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 for an unknown value, which leaves the summary
                    // null.
                    int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    if (listPreference.getEntries() != null && listPreference.getEntries().length > 0) {
                        preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
                    }
                } else {
                    // A remote config load happens only when online and only for the
                    // database_to_use text field. The value is trimmed and must be non-empty, not
                    // "aucun", and different from the stored text, ignoring case. For example,
                    // stored "ABC" with new input " abc " trims to "abc", which matches, so no
                    // load starts.
                    if (AppUtils.isNetworkAvailable(getContext(), false) &&
                            preference instanceof EditTextPreference && preference.getKey().equals("database_to_use")) {
                        String oldValue = ((EditTextPreference) preference).getText();
                        if (!TextUtils.isEmpty(stringValue)) {
                            stringValue = stringValue.trim();
                            if (!stringValue.equalsIgnoreCase("aucun") &&
                                    !stringValue.equalsIgnoreCase(oldValue)) {
                                // The fragment is the listener. Results arrive on the UI thread
                                // through onPostExecute, into onConfigLoaded or onConfigError.
                                new ConfigLoadTask(getContext(), SettingsFragment.this, stringValue).execute();
                            }
                        }
                    }
                    // Only the summary uses the trimmed text. Returning true lets the library
                    // store the value as it was passed in.
                    preference.setSummary(stringValue);
                }
                return true;
            }
        };

        /**
         * When the configuration is loaded, save custom values then save the values in preferences.
         */

        @Override
        public final void onConfigLoaded(CustomerPreference config) {
            // Any exception in the block below, including one caused by a preference field that is
            // null on this screen, replaces the success toast with the configuration-error toast.
            int textToShow;
            try {
                newAuthenticationPref.setChecked(config.authenticationv2);
                testingWsPref.setChecked(config.preprod);
                customWsPref.setChecked(config.useCustomServer);
                forceWifiOnlyPref.setChecked(config.wifiOnly);
                mdmPref.setChecked(config.useMdm);
                autoSyncPref.setChecked(config.autoSync);

                // Without a custom server, the list takes the server URL from the file and the
                // text field is reset to the default address resource. With a custom server, the
                // text takes the custom URL and the list is set to the fixed hosted address.
                if ( !config.useCustomServer ) {
                    // save server url
                    wsAddressListPref.setValue(config.teltatorUrl);
                    wsAddressListPref.setSummary(getEntryLabel(wsAddressListPref, config.teltatorUrl));
                    String defaultValue = getString(R.string.pref_default_ws_address);
                    wsAddressPref.setText(defaultValue);
                    wsAddressPref.setSummary(defaultValue);
                } else {
                    // save custom server url
                    wsAddressPref.setText( config.customUrl );
                    wsAddressPref.setSummary(config.customUrl);
                    // save list value as the default server and its entry label
                    wsAddressListPref.setValue("www.acme-hosting.example");
                    wsAddressListPref.setSummary(getEntryLabel(wsAddressListPref, "www.acme-hosting.example"));
                }
                // and trigger toggle listener
                customWsPref.getOnPreferenceClickListener().onPreferenceClick(customWsPref);
                // save timeout value and label
                String teltatorTimeout = String.valueOf(config.timeOut);
                // The timeout number becomes a list value. For example, 30 gives "30", and the
                // summary becomes that entry's label, or null if "30" is not among the list
                // values.
                wsTimeoutPref.setValue(teltatorTimeout);
                wsTimeoutPref.setSummary(getEntryLabel(wsTimeoutPref, teltatorTimeout));

                textToShow = R.string.connection_configured;
            } catch (Exception e) {
                e.getMessage();
                textToShow = R.string.error_configuration;
            }

            Toast.makeText(getContext(), textToShow, Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onConfigError(String s) {
            Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns the display label for a list value. It returns null for a null preference, an
         * empty value, a value not found in the list, or an index past the end of the entries.
         */
        private static CharSequence getEntryLabel(ListPreference listPref, String value) {
            CharSequence result = null;
            if ( listPref != null && !TextUtils.isEmpty(value) ) {
                int idx = listPref.findIndexOfValue(value);
                if (listPref.getEntries() != null && idx >= 0 && listPref.getEntries().length > idx) {
                    result = listPref.getEntries()[idx];
                }
            }
            return result;
        }
    }

    /**
     * Loads a customer configuration file from the server.
     */
    static final class ConfigLoadTask extends AsyncTask<String, Void, Object> {
        /**
         * Context for resources and the dev IP; configName is the identifier typed by the user.
         */
        Context context;
        String configName;
        ConfigLoadListener listener;

        /**
         * Implemented by SettingsFragment; called on the UI thread from onPostExecute.
         */
        interface ConfigLoadListener {
            void onConfigLoaded(CustomerPreference config);
            void onConfigError(String error);
        }

        ConfigLoadTask(Context context, ConfigLoadListener listener, String configName) {
            this.context = context;
            this.listener = listener;
            this.configName = configName;
        }

        @Override
        protected final Object doInBackground(String... params) {
            // The execute parameters are ignored; the name given to the constructor is used.
            return loadConfig(configName);
        }

        @Override
        protected final void onPostExecute(Object o) {
            super.onPostExecute(o);

            // A CustomerPreference goes to onConfigLoaded and a String goes to onConfigError as a
            // message. A null result (empty name or an exception) produces no callback.
            if ( listener != null ) {
                if ( o instanceof CustomerPreference) {
                    listener.onConfigLoaded( (CustomerPreference)o );
                } else if ( o instanceof String ) {
                    listener.onConfigError( o.toString() );
                }
            } else {
                Log.i("MOBISOINS", o.toString());
            }
        }

        /**
         * Returns a parsed CustomerPreference, a localized error message String, or null.
         */
        private Object loadConfig(String filename) {
            if ( TextUtils.isEmpty(filename) ) return null;

            Context app = context.getApplicationContext();
            // Dev mode builds the base from the developer IP; otherwise the configured APK URL is
            // used. For example, name "ABC" gives "<base>/configs/abc.json", because the name is
            // lowercased.
            String teltatorServerURL = TeltatorApplication.isDevMode() ? String.format("http://%s/apk", FileUtils.getDevIp(context)) : com.teltator.mobisoins.AppConfig.apkUrl;
            String configUrl = String.format("%s/configs/%s.json", teltatorServerURL, filename.toLowerCase());

            com.google.gson.Gson jsonMapper = new com.google.gson.Gson();

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(configUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-length", "0");
                urlConnection.setUseCaches(false);
                urlConnection.setAllowUserInteraction(false);
                // Connecting and reading may each wait up to 60 seconds; this runs on the
                // background thread.
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                urlConnection.connect();

                // retrieve response...
                int status = urlConnection.getResponseCode();

                // 200 and 201 share the parsing path. 404 yields the not-found message, and every
                // other status yields the generic error message.
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        // Lines are joined without separators, which JSON parsing tolerates
                        // because line breaks only appear between tokens.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();

                        return jsonMapper.fromJson(sb.toString(), CustomerPreference.class);
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        return app.getString(R.string.configuration_not_found);
                    default:
                        return app.getString(R.string.error_configuration);
                }
            } catch (Exception e) {
                e.getMessage();
            } finally {
                // Runs on every path, including the returns inside the switch, so the connection
                // is always released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Reached only when an exception was caught above.
            return null;
        }
    };
}
