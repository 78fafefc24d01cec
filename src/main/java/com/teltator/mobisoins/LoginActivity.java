/*
 * Runs the sign-in screen: the form builds credentials, then either calls the Login web service
 * or, offline, checks a hash against the locally cached user table. Both paths go through
 * checkVersion, which rejects unsupported web-service versions and otherwise calls storeUser.
 * storeUser saves the user and picks a service, either directly or through ServiceSelectionDialog.
 * onServiceSelected then records the connection and opens the planning screen. The current user,
 * service, credentials and WsVersion are shared through the application object and static
 * WsVersion fields, and the preferences hold the last login, password case rule and last
 * connection time.
 */
package com.teltator.mobisoins;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.ServiceDto;
import com.teltator.mobisoins.entities.datasources.UtilisateurDto;
import com.teltator.mobisoins.libs.BaseActivity;
import com.teltator.mobisoins.libs.BusProvider;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.TimeoutError;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.CryptoUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.Credentials;
import com.teltator.mobisoins.webservice.ResultListener;
import com.teltator.mobisoins.webservice.WsTaskBatch;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;

public class LoginActivity extends BaseActivity implements ResultListener<Object> {

    private EditText              emailField;
    private EditText              passwordField;
    /**
     * Messages from the login result, shown as toasts in onResult; only resetLoginForm empties the
     * list, so it holds them until then.
     */
    private List<String>          errors           = new ArrayList<String>();
    /**
     * Set once in initLayout; it decides whether cached services are read on click and whether
     * offline login can be tried at all.
     */
    private boolean               databaseExists   = false;
    /**
     * Filled from the local database on click, then replaced by the signed-in user's services in
     * storeUser; this is the list handed to the selection dialog.
     */
    private SoapEntityList<Service> services         = null;

    /**
     * Created in initLayout with the application context; every use opens the DTO and closes it in
     * a finally block.
     */
    protected ServiceDto serviceDto = null;
    protected UtilisateurDto utilisateurDto = null;

    public LoginActivity() {
        super(R.string.app_name, R.menu.menu_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait lock comes from a boolean resource, so it can vary by device configuration.
        if (getResources().getBoolean(R.bool.force_mode_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The update check only runs in production builds and when the "use_mdm" preference is
        // unset or false.
        if (TeltatorApplication.isProduction() && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_mdm", false)) {
            // Vérification de la disponibilité d'une nouvelle version
            com.winsontan520.wversionmanager.library.WVersionManager versionChecker = new com.winsontan520.wversionmanager.library.WVersionManager(LoginActivity.this);
            versionChecker.setVersionContentUrl(AppConfig.latestVersionUrl);
            versionChecker.setTitle(getString(R.string.alert_versionmanager_title));
            versionChecker.setUpdateNowLabel(getString(R.string.alert_versionmanager_updatenow));
            versionChecker.setRemindMeLaterLabel(getString(R.string.alert_versionmanager_remindmelater));
            versionChecker.setIgnoreThisVersionLabel(getString(R.string.alert_versionmanager_ignorethisversion));
            versionChecker.setReminderTimer(60);
            versionChecker.checkVersion();
        }
        // Registered here and unregistered in onPause, so onTimeOutDetected only receives bus
        // events while the screen is in the foreground.
        BusProvider.getBus().register(this);
        ((TeltatorApplication) getApplication()).nfcEnabled = !AppUtils.isAutoSyncEnabled(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public final void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Si une instance de l'application est déjà active, relancement de l'activité Planning
        if (((TeltatorApplication) getApplication()).currentUser != null) {
            // A user is already signed in, so the form is skipped and the planning screen is
            // opened in place of this one.
            AppUtils.launchActivity(this, PlanningActivity.class, null, -1);
            finish();
        }

        setDataPending(false);

        // vérifier s'il existe une base de données sqlite en cache
        databaseExists = getDatabasePath("mobisoins.db").exists();

        // Both DTOs use the application context, so they do not hold a reference to this activity.
        serviceDto = new ServiceDto(getApplicationContext());
        utilisateurDto = new UtilisateurDto(getApplicationContext());

        emailField = (EditText) findViewById(R.id.user_email);
        passwordField = (EditText) findViewById(R.id.user_password);

        emailField.setHint(R.string.hint_username);
        emailField.setEllipsize(TextUtils.TruncateAt.START);

        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setHint(R.string.hint_password);
        passwordField.setEllipsize(TextUtils.TruncateAt.START);

        // The last successful login, saved by storeUser, is shown in lower case using the app's
        // configured locale.
        if (this.getSavedLogin() != null) {
            emailField.setText(this.getSavedLogin().toLowerCase(AppConfig.locale));
        }

        Button btn = (Button) findViewById(R.id.connect);
        if (btn != null) {
            // The button is optional in the layout; without it the form has no way to submit.
            btn.setOnClickListener(clickListener);
        }
    }

    @Override
    public final void onResult(final Object object) {
        // The batch returns a map keyed by task name. The "Login" entry may be a user SoapObject,
        // a SoapFault or a plain error string; any other value leaves the message empty.
        Map<String, Object> result = (Map<String, Object>) object;
        String message             = "";

        if (result.get("Login") instanceof SoapObject) {
            Object soapObject   = result.get("Login");

            Utilisateur utilisateur = new Utilisateur((SoapObject) soapObject);

            final boolean caseSensitivePassword = utilisateur.isCaseSensitivePassword();

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = preferences.edit();
            // Stored so that an offline login later knows whether to keep the password's case when
            // rebuilding the local key.
            editor.putBoolean("password_case_sensitive", caseSensitivePassword);
            editor.apply();

            // checkVersion returns null when the version is accepted, and in that case it has
            // already stored the user and moved on to service selection.
            message = checkVersion(utilisateur);
        }

        else if (result.get("Login") instanceof SoapFault) {
            SoapFault fault = (SoapFault) result.get("Login");
            message = fault.faultstring;
        }

        else if (result.get("Login") instanceof String) {
            message = result.get("Login").toString();
        }

        if (!StringUtils.isEmpty(message)) {
            errors.add(message);
        }

        // Every collected error is shown, then the form and the error list are cleared so the next
        // attempt starts empty.
        if (!errors.isEmpty()) {
            for (final String error : errors) {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            resetLoginForm();
        }
    }

    private void startLogin(final Credentials credentials) {
        // This activity is both the context and the result listener, so the Login reply comes back
        // through onResult.
        final WsTaskBatch batch = new WsTaskBatch(credentials, this, this);

        final LinkedHashMap<String, String> soapProperties = new LinkedHashMap<String, String>();
        // The app's version code is sent as "build" with the login request.
        soapProperties.put("build", String.valueOf(((TeltatorApplication) getApplication()).getVersionCode()));

        batch.addTask("Login", soapProperties);
        batch.executeAll();
    }

    /**
     * Returns null when the server version is accepted (and the user is stored), otherwise a
     * localized error message. WsVersion is updated first so later code sees this server's
     * version.
     */
    private String checkVersion(final Utilisateur utilisateur) {
        String message = null;
        String version = utilisateur.getVersion();
        TeltatorApplication app = (TeltatorApplication) getApplication();
        // WsVersion is a static singleton; a later login re-parses the new version string into the
        // same instance, and the application keeps a reference to it.
        if (WsVersion.instance == null) {
            WsVersion.instance = new WsVersion(version);
        } else {
            WsVersion.currentVersion = version;
            WsVersion.parseVersion();
        }
        app.wsVersion = WsVersion.instance;

        final String[] versionComponents = version.split("\\.");
        // An empty version string splits into one empty element. In that case only the integer
        // web-service version is checked, and 17674 up to 17699 is accepted.
        if (versionComponents.length == 1 && TextUtils.isEmpty(versionComponents[0])) {
            int wsVersion = utilisateur.getWsVersion();
            if (wsVersion >= 17674 && wsVersion < 17700) {
                storeUser(utilisateur);
                return null;
            } else {
                return getString(R.string.error_ws_version);
            }
        }

        // Build and revision parts of the minimum accepted version for each supported minor line.
        final int min176 = WsVersion.getPart("1.76.7.4", WsVersion.VersionPart.BUILD);
        final int min177 = WsVersion.getPart("1.77.9.5", WsVersion.VersionPart.BUILD);
        final int min178 = WsVersion.getPart("1.78.9.4", WsVersion.VersionPart.BUILD);
        final int min179 = WsVersion.getPart("1.79.9.10", WsVersion.VersionPart.BUILD);
        final int min181 = WsVersion.getPart("1.81.0.1", WsVersion.VersionPart.BUILD);
        final int min183 = WsVersion.getPart("1.83.0.0", WsVersion.VersionPart.BUILD);
        final int min184 = WsVersion.getPart("1.84.0.0", WsVersion.VersionPart.BUILD);

        final int rev176 = WsVersion.getPart("1.76.7.4", WsVersion.VersionPart.REVISION);
        final int rev177 = WsVersion.getPart("1.77.9.5", WsVersion.VersionPart.REVISION);
        final int rev178 = WsVersion.getPart("1.78.9.4", WsVersion.VersionPart.REVISION);
        final int rev179 = WsVersion.getPart("1.79.9.10", WsVersion.VersionPart.REVISION);
        final int rev181 = WsVersion.getPart("1.81.0.1", WsVersion.VersionPart.REVISION);
        final int rev183 = WsVersion.getPart("1.83.0.0", WsVersion.VersionPart.REVISION);
        final int rev184 = WsVersion.getPart("1.84.0.0", WsVersion.VersionPart.REVISION);

        String ver = null;

        boolean isOlderVersion = true;
        try {
            // minor, build and revision are static fields filled by the parsing above; a version
            // with too few parts raises ArrayIndexOutOfBoundsException, which the catch treats as
            // too old.
            final int min = WsVersion.minor;
            final int build = WsVersion.build;
            final int revision = WsVersion.revision;
            ((TeltatorApplication) getApplication()).wsMinorVersion = min;
            switch (min) {
                case 84:
                    ver = "1.84.0.0";
                    isOlderVersion = isOlderVersion(build, revision, min184, rev184);
                    break;
                case 83:
                    ver = "1.83.0.0";
                    isOlderVersion = isOlderVersion(build, revision, min183, rev183);
                    break;
                case 81:
                case 82:
                    ver = "1.81.0.1";
                    isOlderVersion = isOlderVersion(build, revision, min181, rev181);
                    break;
                case 79:
                    ver = "1.79.9.10";
                    isOlderVersion = isOlderVersion(build, revision, min179, rev179);
                    break;
                case 78:
                    ver = "1.78.9.4";
                    isOlderVersion = isOlderVersion(build, revision, min178, rev178);
                    break;
                case 77:
                    ver = "1.77.9.5";
                    isOlderVersion = isOlderVersion(build, revision, min177, rev177);
                    break;
                case 76:
                case 1:
                    ver = "1.76.7.4";
                    isOlderVersion = isOlderVersion(build, revision, min176, rev176);
                    break;
                // For an unlisted minor, 84 or below (for example 80) is rejected with the generic
                // message because ver is null, while anything above (for example 85) is accepted.
                default:
                    isOlderVersion = min <= 84;
                    ver = null;
                    break;
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            isOlderVersion = true;
        }

        if (!isOlderVersion) {
            storeUser(utilisateur);
        } else {
            // When a reference version is known, the message names the minimum version required.
            message = !TextUtils.isEmpty(ver) ? getString(R.string.error_ws_version_2, ver) : getString(R.string.error_ws_version);
        }
        return message;
    }
    /**
     * Older means a lower build, or the same build with a lower revision. For example, build 9
     * revision 4 against reference 9 and 10 is older, while build 10 revision 0 is not.
     */
    private static boolean isOlderVersion(final int version, final int subversion, final int refVersion, final int refSubVersion) {
        return (version <= refVersion && (version != refVersion || subversion < refSubVersion));
    }

    /**
     * Also clears the errors list, which is the only place onResult's messages are discarded.
     */
    private void resetLoginForm() {
        emailField.setText("");
        passwordField.setText("");
        errors.clear();
    }

    /**
     * If the fragment manager refuses to show the dialog with IllegalStateException, as it does
     * once the activity state is saved, the session is logged out.
     */
    private void showServiceSelectionDialog() {
        try {
            final android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            ServiceSelectionDialog.newInstance(services).show(fm, "service");
        }
        catch(IllegalStateException e) {
            e.getMessage();
            logout();
        }
    }

    /**
     * Saves the user, then reads it back by its key so the application's current user is the
     * stored row. A SQL failure is reported through ACRA and ends with a connection error toast.
     */
    private void storeUser(final Utilisateur utilisateur) {
        Utilisateur user           = utilisateur;
        boolean     userIsAvailable = false;

        utilisateurDto.open();
        try {
            utilisateurDto.insertOrUpdate(utilisateur);
            user            = utilisateurDto.get(utilisateur.getCle());
            userIsAvailable = true;
        }
        catch (SQLException se) {
            ACRA.getErrorReporter().handleException(se);
        }
        finally {
            utilisateurDto.close();
        }

        if (userIsAvailable) {
            ((TeltatorApplication) getApplication()).currentUser = user;
            // Kept so initLayout can prefill the login field next time.
            savePreference("savedLogin", user.getLogin());
            services = user.getUserServices();
            // A single service is selected straight away, several open the chooser, and none shows
            // an error without clearing the form.
            if ((services != null) && !services.isEmpty()) {
                if (services.size() > 1) {
                    showServiceSelectionDialog();
                } else {
                    onServiceSelected(services.get(0));
                }
            } else {
                Toast.makeText(this,
                               R.string.error_missing_services,
                               Toast.LENGTH_SHORT).show();
            }
        }

        else {
            Toast.makeText(this,
                    R.string.error_impossible_connection,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user pick one of several services; the choice is handed back to the host
     * LoginActivity.
     */
    public static final class ServiceSelectionDialog extends android.support.v4.app.DialogFragment {

        public static ServiceSelectionDialog newInstance(final ArrayList<Service> services) {
            final ServiceSelectionDialog frag = new ServiceSelectionDialog();

            Bundle args = new Bundle();
            // The list travels as Parcelable arguments, so it is still there when the fragment is
            // recreated.
            args.putParcelableArrayList("services", services);


            frag.setArguments(args);

            return frag;
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            List<Service> services = null;

            // Without arguments the list is read from the local service table.
            if (getArguments() != null) {
                services = getArguments().getParcelableArrayList("services");
            }
            else {
                services = this.loadServices();
            }

            if (services != null) {
                // Sorting relies on Service being Comparable; the click handler reads the item
                // back from the adapter, so the tapped position always maps into this sorted
                // order.
                Collections.sort(services);
            }

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.getActivity());

            builder.setTitle(R.string.dialog_services_title);
            builder.setAdapter(new ServiceAdapter(this.getActivity(), services), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    dialogInterface.dismiss();
                    android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) dialogInterface;
                    Object item = dialog.getListView().getAdapter().getItem(which);
                    // The host must be a LoginActivity, because the cast would fail otherwise.
                    final LoginActivity activity = (LoginActivity) ServiceSelectionDialog.this.getActivity();
                    activity.onServiceSelected(item);
                }
            });

            return builder.create();
        }

        /**
         * If reading fails, the error goes to ACRA and the empty list created above is sorted and
         * returned.
         */
        private List<Service> loadServices() {
            final ServiceDto serviceDto = new ServiceDto(this.getActivity());
            SoapEntityList<Service> items = new SoapEntityList<Service>(Service.class);

            serviceDto.open();
            try {
                items = serviceDto.getList();
            }
            catch (Exception se) {
                ACRA.getErrorReporter().handleException(se);
            }
            finally {
                serviceDto.close();
            }

            Collections.sort(items);
            return items;
        }

        /**
         * One line per service, showing its label.
         */
        public final class ServiceAdapter extends ArrayAdapter<Service> {

            private Context context;

            ServiceAdapter(final Context context, final List<Service> items) {
                super(context, R.layout.dialog_list_services, items);

                this.context = context;
            }

            @Override
            public final View getView(final int position, final View convertView, final ViewGroup parent) {
                View rowView = convertView;

                // A recycled row is reused; a new one is inflated from the platform's single-text
                // list item only when none is given.
                if (rowView == null) {
                    final LayoutInflater inflater = LayoutInflater.from(this.context);
                    rowView                 = inflater.inflate(android.R.layout.simple_list_item_1, null);
                }

                final TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
                final Service  s        = (Service) getItem(position);

                if (s != null) {
                    textView.setText(s.getLibelle());
                }
                else {
                    // A null entry shows the "unknown" string in place of a label.
                    textView.setText(R.string.unknown);
                }

                return rowView;
            }
        }
    }

    @Subscribe
    public void onTimeOutDetected(final TimeoutError error) {
        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Completes sign-in for the chosen service. A user who is liberal for that service is refused
     * while the server version is below 1.79.9.9.
     */
    protected final void onServiceSelected(final Object object) {
        Service service = (Service) object;
        if (service != null) {

                Utilisateur currentUser = ((TeltatorApplication) getApplication()).currentUser;
                if (!currentUser.isLiberal(service) || !WsVersion.isBelow("1.79.9.9")) {
                    // The connection time is saved and the service set on the application before
                    // the planning screen is opened, which it then reads from there.
                    saveLastConnection();

                    ((TeltatorApplication) getApplication()).currentService = service;

                    AppUtils.launchActivity(this, PlanningActivity.class, null, -1);
                    finish();
                }
                else {
                    Toast.makeText(this, R.string.access_denied_liberaux, Toast.LENGTH_SHORT).show();
                    // The form is cleared after a refusal; the signed-in user stays set on the
                    // application.
                    resetLoginForm();
                }

        }
        else {
            Toast.makeText(this, "Erreur lors de la sélection du service", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * apply writes asynchronously, so the value is visible in memory at once but may reach disk
     * later.
     */
    private void savePreference(final String key, final String value) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns null when no login has been saved yet.
     */
    private String getSavedLogin() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("savedLogin", null);
    }

    /**
     * Validates the form, qualifies the login with a database name when needed, then logs in
     * online or falls back to the offline check against the local user table.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            // The keyboard is hidden first so the toasts that follow are not covered.
            if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }

            emailField          = (EditText) findViewById(R.id.user_email);
            passwordField       = (EditText) findViewById(R.id.user_password);

            String userEmail = emailField.getText().toString();
            String userPassword = passwordField.getText().toString();

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
            // The database name comes from preferences, with a resource string as the default.
            String codeBase = settings.getString("database_to_use", getString(R.string.pref_default_database));

            // Both fields must be neither empty nor made only of whitespace.
            final boolean credentialsAreNotBlank = !StringUtils.isEmpty(userEmail)
                    && !StringUtils.isBlank(userEmail)
                    && !StringUtils.isEmpty(userPassword)
                    && !StringUtils.isBlank(userPassword);

            if (credentialsAreNotBlank) {
                boolean baseIsNotDefined = false;
                // A login without "@" gets the configured base appended; for example "abc" with
                // base "demo" becomes "abc@demo". An empty value or "aucune" means no base, and
                // the attempt stops.
                if (!userEmail.contains("@")) {
                    if (StringUtils.isEmpty(codeBase)
                            || StringUtils.isBlank(codeBase)
                            || codeBase.equalsIgnoreCase("aucune")) {
                        baseIsNotDefined = true;
                        Toast.makeText(LoginActivity.this, R.string.error_missing_basename, Toast.LENGTH_SHORT).show();
                    }

                    else {
                        userEmail = String.format("%s@%s", userEmail, codeBase);
                    }
                }

                if (!baseIsNotDefined) {
                    // Cached services are loaded only when the local database file was found in
                    // initLayout.
                    if (databaseExists) {
                        serviceDto.open();
                        try {
                            services = serviceDto.getList();
                        }
                        catch (SQLException se) {
                            ACRA.getErrorReporter().handleException(se);
                        }
                        finally {
                            serviceDto.close();
                        }
                    }

                    // The credentials are kept on the application for the web-service calls that
                    // follow.
                    final Credentials credentials = new Credentials(getApplicationContext(), userEmail, userPassword);
                    ((TeltatorApplication) getApplication()).credentials = credentials;

                    // Si le réseau est disponible
                    if (AppUtils.isNetworkAvailable(getApplicationContext(), false)) {
                        // A network is available, so the server decides and the reply arrives in
                        // onResult.
                        startLogin(credentials);
                    }

                    else {
                        // The offline path rebuilds the key stored with the user: the login part
                        // before "@", upper-cased, and the password.
                        final boolean caseSensitive = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getBoolean("password_case_sensitive", false);
                        final String login = userEmail.split("@")[0].trim();

                        final String pass;
                        // The password keeps its case only when the new authentication mode is on
                        // and the last server reply said the password is case sensitive; otherwise
                        // it is upper-cased.
                        if (TeltatorApplication.isNewAuthentication(getApplicationContext()) && caseSensitive) {
                            pass = userPassword;
                        }
                        else {
                            pass = userPassword.toUpperCase(AppConfig.locale);
                        }

                        // For example, "abc@demo" with password "Pwd" in the case-insensitive mode
                        // gives "ABC@PWD@" before hashing.
                        final String clearData = String.format("%s@%s@", login.toUpperCase(AppConfig.locale), pass);
                        final String key       = CryptoUtils.sha1Hex(clearData, "vendor.example");

                        // Si la base locale existe
                        if (databaseExists) {
                            // vérifier que l'authentification est valide via la clé stockée dans la table utilisateur
                            utilisateurDto.open();
                            try {
                                final Utilisateur utilisateur = utilisateurDto.get(key);
                                // A matching stored key means the password was accepted before, so
                                // the same version check runs and, if it passes, stores the user
                                // and selects the service.
                                if ((utilisateur != null) && utilisateur.getCle().equals(key)) {
                                    final String message = checkVersion(utilisateur);
                                    if (!TextUtils.isEmpty(message)) {
                                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // lancer une récupération des autorisations sur le réseau
                                    if (AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
                                        startLogin(credentials);
                                    } else {
                                        Toast.makeText(LoginActivity.this,
                                                R.string.error_impossible_connection,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            catch (SQLException se) {
                                ACRA.getErrorReporter().handleException(se);
                            }
                            finally {
                                utilisateurDto.close();
                            }
                        }

                        // la base n'existe pas donc on ne peut pas se connecter
                        else {
                            // Without a local database there is nothing to check offline, so a
                            // first login needs the network.
                            Toast.makeText(LoginActivity.this,
                                    R.string.error_first_connection,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            else {
                // Shown when either field is empty or blank.
                Toast.makeText(LoginActivity.this, R.string.error_missing_username_password, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void saveLastConnection() {
        // Enregistrement de la dernière connexion
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Stored as local time in the form "yyyy-MM-dd HH:mm:ss".
        editor.putString("last_connection", DateUtils.formatDate(new Date() ,"yyyy-MM-dd HH:mm:ss"));
        editor.apply();
    }
}
