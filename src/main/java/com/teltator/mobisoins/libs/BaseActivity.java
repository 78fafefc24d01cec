/*
 * Base screen for the app's activities: it sets the title, fills and shows or hides menu items by
 * subclass and network state, and sends pending local records to a SOAP web service, then applies
 * the answer. On each resume, onPostResume calls refreshData, which checks the DAOs on a
 * background thread and sets the application's dataPending flag on the UI thread. synchronize
 * reads the stored markers and the records to send into the list fields, serializes an
 * AppDataRequest to JSON and queues a single "Synchronize" task. onResult reads those same list
 * fields to delete what was sent, applies validated events and queues Get* follow-ups for the
 * patients concerned, and it receives the answers to those follow-ups. It also starts a
 * DataImportTask whose results reach onDataReady, which writes the per-type markers. State shared
 * with the rest of the app lives on TeltatorApplication: currentUser, currentService, credentials,
 * dataPending and nfcEnabled.
 */
package com.teltator.mobisoins.libs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.teltator.mobisoins.CommandesSoignantActivity;
import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.TeltatorPreferenceActivity;
import com.teltator.mobisoins.LoginActivity;
import com.teltator.mobisoins.MessagerieActivity;
import com.teltator.mobisoins.PlanningActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.ChangelogDialog;
import com.teltator.mobisoins.entities.AppDataRequest;
import com.teltator.mobisoins.entities.AppDataResponse;
import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.Constante;
import com.teltator.mobisoins.entities.DataPackage;
import com.teltator.mobisoins.entities.DbMarker;
import com.teltator.mobisoins.entities.Entretien;
import com.teltator.mobisoins.entities.Evaluation;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.EvenementValide;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.SeanceTraitement;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.CommandeDto;
import com.teltator.mobisoins.entities.datasources.ConstanteDto;
import com.teltator.mobisoins.entities.datasources.DbMarkerDto;
import com.teltator.mobisoins.entities.datasources.EntretienDto;
import com.teltator.mobisoins.entities.datasources.EvaluationDto;
import com.teltator.mobisoins.entities.datasources.EvenementDto;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.entities.datasources.SeanceTraitementDto;
import com.teltator.mobisoins.entities.datasources.TransmissionDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.fragments.CommandesFragment2;
import com.teltator.mobisoins.fragments.PlanningPersonnelFragment;
import com.teltator.mobisoins.sync.DataImportTask;
import com.teltator.mobisoins.sync.DataImportTask.ImportResult;
import com.teltator.mobisoins.sync.DataImportTask.SyncType;
import com.teltator.mobisoins.sync.SyncListener;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.LocationHelper;
import com.teltator.mobisoins.utils.NetworkInfoReceiver;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.Credentials;
import com.teltator.mobisoins.webservice.ResultListener;
import com.teltator.mobisoins.webservice.WsTaskBatch;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * classe de base pour chaque activité
 */
public abstract class BaseActivity extends TeltatorBaseActivity implements SyncListener, ResultListener<Object>, SyncCallback, ConnectivityFilters {
    /**
     * Request code passed to startActivityForResult when the preferences screen opens;
     * onActivityResult here only forwards to super, so this class never checks the value.
     */
    private static int settingsRequestCode = 1;

    /**
     * Obtained in onCreate through getInstance, re-pointed at this activity in onResume and
     * stopped in onPause; getGpsPosition reads its location string.
     */
    public LocationHelper locationHelper;

    // gère les évènements
    private EvenementDto evenementDto;
    /**
     * Each list field below holds what the last synchronize call gathered to send. onResult
     * deletes or refetches exactly these records after the server answers, so they must be filled
     * by synchronize before any Synchronize result arrives.
     */
    private List<Evenement> evenements;
    // gère les plannings
    private PlanningDto planningDto;
    private List<Planning> plannings;
    // gère les transmissions
    private TransmissionDto transmissionDto;
    private List<Transmission> transmissions;
    // gère les constantes
    private ConstanteDto constanteDto;
    private List<Constante> constantes;
    // gère les commandes
    private CommandeDto commandeDto;
    /**
     * Patient and caregiver orders are kept in two fields even though synchronize merges them into
     * one package list. onResult deletes them separately and queues GetCommandes or
     * GetCommandesSoignant depending on which of the two is non-empty.
     */
    private List<Commande> commandesPatient;
    private List<Commande> commandesSoignant;
    // gère les évaluations
    private EvaluationDto evaluationDto;
    private List<Evaluation> evaluations;
    // gère les entretiens
    private EntretienDto entretienDto;
    private List<Entretien> entretiens;
    // gère les séances de traitements
    private SeanceTraitementDto seanceTraitementDto;
    private List<SeanceTraitement> seancesTraitement;

    // utilisateur connecté
    private Utilisateur user;
    // service sélectionné
    private Service service;
    // menu principal
    protected Menu menu;
    // menu secondaire
    protected Menu secondaryMenu;

    /**
     * Cached by setMessagerieMenuVisible so setMessageIcon can swap its icon later; while it is
     * null, setMessageIcon does nothing.
     */
    private MenuItem messagerieItem;

    // id du menu
    private int menuResId = R.menu.menu_dossier;

    // titre de la page
    private String titleText;
    /**
     * Zero means no string resource was given; getTitleText then falls back to titleText or, if
     * that is empty too, to the application name.
     */
    private int titleResId;

    /**
     * Shared network test behind synchronize and the PlanningActivity refresh and load-data menu
     * items.
     */
    private boolean hasNetwork() {
        return AppUtils.isNetworkAvailable(getApplicationContext(), false);
    }

    /**
     * Subclasses pass their title as a string resource or a plain string, and optionally a menu
     * resource; without one, menu_dossier is inflated.
     */
    public BaseActivity(int resId) {
        titleResId = resId;
    }

    public BaseActivity(int resId, int menuResId) {
        titleResId = resId;
        this.menuResId = menuResId;
    }

    public BaseActivity(String title) {
        titleText = title;
    }

    public BaseActivity(String title, int menuResId) {
        titleText = title;
        this.menuResId = menuResId;
    }

    /**
     * Registered in onResume and unregistered in onPause, so title and menu updates from
     * connectivity changes happen only while this screen is in the foreground.
     */
    protected final OnlineStateReceiver networkReceiver = new OnlineStateReceiver();

    /**
     * Connectivity callbacks that switch the title suffix and the network-dependent menu items
     * together; every setter it calls accepts null menus, so it can fire before
     * onCreateOptionsMenu has run.
     */
    final class OnlineStateReceiver extends NetworkInfoReceiver {
        @Override
        public final void onNetworkAvailable() {
            setTitle(getTitleText());
            setMenuItemVisible(secondaryMenu, R.id.action_search_planning, true);
            setSoignantPlanningVisible(true);
            setLoadDataVisible(true);
            setRefreshMenuVisible(true);
        }

        @Override
        public final void onNetworkUnavailable() {
            // getTitleText rebuilds the base title each time, so the suffix is not stacked on
            // repeated calls: a page titled "Planning" shows "Planning (hors-ligne)", and
            // onNetworkAvailable restores plain "Planning".
            setTitle(String.format("%s (%s)", getTitleText(), "hors-ligne"));
            setMenuItemVisible(secondaryMenu, R.id.action_search_planning, false);
            setSoignantPlanningVisible(false);
            setLoadDataVisible(false);
            setRefreshMenuVisible(false);
        }
    }

    // libellé de la page
    public String getTitleText() {
        // A resource id wins over the constructor string and overwrites the cached titleText. The
        // application name is used only when there is no usable resource and titleText is empty.
        // Example: titleResId 0 with titleText "Messages" gives "Messages".
        String title = null;

        // The || short-circuits when titleResId is 0, so getString is never called with id 0.
        if ((titleResId == 0 || StringUtils.isEmpty(getString(titleResId))) && StringUtils.isEmpty(titleText)) {
            title = getResources().getString(R.string.app_name);
        }
        else {
            if (titleResId != 0) {
                // The resolved resource string is cached in titleText, so later reads of the field
                // match the displayed title.
                titleText = getString(titleResId);
            }
            title = titleText;
        }
        return title;
    }

    /**
     * Chargement de la page et initialisation
     */
    public void initLayout(Bundle savedInstanceState) {
        // Default layout for screens that do not override it. It runs last in onCreate, after
        // user, service, DAOs and title are set, so overrides can rely on them.
        setContentView(R.layout.activity_login);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialisation du gestionnaire de connexion
        locationHelper = LocationHelper.getInstance(this);

        // récupération de l'utilisateur actuel
        user = ((TeltatorApplication) getApplication()).currentUser;
        // user and service are copies of the application fields taken at creation.
        // onPrepareOptionsMenu uses these copies, while applyEventMenuVisible, synchronize and
        // onResult read currentService from the application again.
        service = ((TeltatorApplication) getApplication()).currentService;
        // initialisation CRUD B/D si on n'est pas sur l'écran de connexion
        if (!(this instanceof LoginActivity)) {
            // The DAOs are created only off the login screen. On LoginActivity they stay null, and
            // refreshData, the only caller here that is guarded, returns at once there.
            planningDto = new PlanningDto(getApplicationContext());
            transmissionDto = new TransmissionDto(getApplicationContext());
            constanteDto = new ConstanteDto(getApplicationContext());
            commandeDto = new CommandeDto(getApplicationContext());
            evenementDto = new EvenementDto(getApplicationContext());
            evaluationDto = new EvaluationDto(getApplicationContext());
            entretienDto = new EntretienDto(getApplicationContext());
            seanceTraitementDto = new SeanceTraitementDto(getApplicationContext());
        }

        // affichage du libellé de la page
        setTitle(getTitleText());

        // initLayout comes after setTitle so that a subclass layout sees the title already set.
        initLayout(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            locationHelper.stopUpdates();
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            // ne fait rien
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // locationHelper comes from getInstance, so its context is pointed back at this activity
        // on each resume. Exceptions from the context change or from receiver registration are
        // ignored.
        try {
            locationHelper.setContext(this);
            registerReceiver(networkReceiver, CONNECTIVITY_CHANGE_FILTER);
        } catch (Exception e) {
            // ne fait rien
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Re-checking pending data after every resume keeps the pending indicator in line with the
        // database when the user returns from another screen.
        refreshData();
    }

    @Override
    public void onBackPressed() {
        // The back key and the home icon share goBack, so back opens the parent activity instead
        // of only popping this one.
        goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super; the settings request code is not acted on here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(menuResId, menu);
        // The reference is kept for the visibility setters. secondaryMenu is not assigned in this
        // class, which is why every setter tolerates a null menu.
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //résolution des droits sur le changement de service
        setMenuItemVisible(menu, R.id.action_change_service,
            user != null && user.getUserServices() != null && user.getUserServices().size() > 1 && service != null && !service.isFiltrageListePatient());

        // The change-service item above is shown only for a user with more than one service whose
        // current service does not filter the patient list; for example, two services with
        // filtering off make it visible. For PlanningActivity, refresh and load-data follow the
        // current network state each time the menu is prepared.
        if (this instanceof PlanningActivity) {
            // gestion de l'affichage de la synchronisation
            setRefreshMenuVisible(hasNetwork());
            // gestion de l'affichage du chargement des données
            setLoadDataVisible(hasNetwork());
        }
        else if (this instanceof MessagerieActivity) {
            // Both stored menus are updated rather than the menu passed in, so the new-message
            // item is shown wherever it was inflated.
            setNewMessageVisible(this.menu);
            setNewMessageVisible(this.secondaryMenu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Gestion des actions du menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true and consume the click; any other id falls through to
        // super.
        switch (item.getItemId()) {
            case R.id.action_changelog:
                new ChangelogDialog().show(getSupportFragmentManager(), "changelog");
                return true;
            case R.id.action_settings:
                // Opens the preferences screen for a result using the shared request code.
                startActivityForResult(new Intent(this, TeltatorPreferenceActivity.class), settingsRequestCode);
                return true;
            // The cast holds for PlanningActivity, the only class for which applyRefreshVisible
            // toggles this item. The NFC flag is cleared before the full refresh starts.
            case R.id.action_refresh_data:
                // extinction du flag de vérification nfc
                ((TeltatorApplication) getApplication()).nfcEnabled = false;
                ((PlanningActivity) this).refreshAllData(false);

                return true;
            // Disconnect and quit share one path: the NFC flag is cleared at once and logout runs
            // 300 ms later on the thread that handled the click, after this method has returned
            // true.
            case R.id.action_disconnect:
            case R.id.action_quit:
                // extinction du flag de vérification nfc
                ((TeltatorApplication) getApplication()).nfcEnabled = false;
                // démarrage de la tache différée
                new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public final void run() {
                            logout();
                        }
                    },
                    300);

                return true;
            // The action bar up button takes the same route as the back key.
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Vérification s'il y a des données à synchroniser
     */
    public final void refreshData() {
        // The indicator is cleared first and is only turned back on by the background thread. The
        // login screen has no DAOs, so it is skipped.
        if (!(this instanceof LoginActivity)) {
            setDataPending(false);
            // déclenchement de la tâche asynchrone
            new Thread() {
                @Override
                public final void run() {
                    // Local lists leave those of a running sync untouched. The DAOs are shared
                    // with the UI thread, so they are read under the activity lock.
                    List<Constante> constantes = BaseActivity.this.constantes;
                    List<Transmission> transmissions = BaseActivity.this.transmissions;
                    List<Evenement> evenements = BaseActivity.this.evenements;
                    List<Planning> plannings = BaseActivity.this.plannings;
                    List<Commande> commandesPatient = BaseActivity.this.commandesPatient;
                    List<Commande> commandesSoignant = BaseActivity.this.commandesSoignant;
                    List<Evaluation> evaluations = BaseActivity.this.evaluations;
                    List<Entretien> entretiens = BaseActivity.this.entretiens;
                    List<SeanceTraitement> seancesTraitement = BaseActivity.this.seancesTraitement;
                    // The application's dataPending field is the pending-data flag written by
                    // setDataPending. The nine lists are reloaded only while it is false.
                    if (!((TeltatorApplication) getApplication()).dataPending) {
                        // Locking the activity uses the same monitor as the synchronized methods
                        // synchronize and onResult, so this reload cannot interleave with their
                        // reads and deletes.
                        synchronized (BaseActivity.this) {
                            constantes = getConstantesToSync();
                            transmissions = getTransmissionsToSync();
                            evenements = getRealizedEvenements();
                            plannings = getPlanningsToSync();
                            commandesPatient = getCommandesPatientToSync();
                            commandesSoignant = getCommandesSoignantToSync();
                            evaluations = getEvaluationsToSync();
                            entretiens = getEntretiensToSync();
                            seancesTraitement = getSeancesToSync();
                        }
                    }

                    // Pending means at least one category has something to send. When dataPending
                    // was already true, the lists are not reloaded and the lists kept by the
                    // last sync decide.
                    boolean refresh = (evenements != null && evenements.size() > 0) ||
                        (plannings != null && plannings.size() > 0) ||
                        (transmissions != null && transmissions.size() > 0) ||
                        (constantes != null && constantes.size() > 0) ||
                        (commandesPatient != null && commandesPatient.size() > 0) ||
                        (commandesSoignant != null && commandesSoignant.size() > 0) ||
                        (evaluations != null && evaluations.size() > 0) ||
                        (entretiens != null && entretiens.size() > 0) ||
                        (seancesTraitement != null && seancesTraitement.size() > 0);

                    // This thread only ever sets the flag to true; false was set before it
                    // started. Example: one pending constante makes refresh true and turns the
                    // indicator on.
                    if (refresh) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDataPending(true);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    // récupération de l'info de localisation
    public final String getGpsPosition() {
        // Returns null when no helper exists or location is disabled, so callers must accept a
        // null position.
        String res = null;

        if (locationHelper != null && locationHelper.isLocationEnabled()) {
            res = locationHelper.getLocationString();
        }

        return res;
    }

    /**
     * Checks both the menu and the item for null, so ids that are absent from a given menu
     * resource are ignored.
     */
    public static void setMenuItemVisible(Menu menu, int menuItemId, boolean visible) {
        if (menu != null) {
            MenuItem item = menu.findItem(menuItemId);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Applied to both menus; applyRefreshVisible only acts when this is a PlanningActivity.
     */
    public final void setRefreshMenuVisible(boolean visible) {
        applyRefreshVisible(menu, visible);
        applyRefreshVisible(secondaryMenu, visible);
    }

    private void applyRefreshVisible(Menu menu, boolean visible) {
        if (this instanceof PlanningActivity) {
            setMenuItemVisible(menu, R.id.action_refresh_data, visible);
        }
    }

    public final void setEventMenuVisible(boolean visible) {
        applyEventMenuVisible(menu, visible);
        applyEventMenuVisible(secondaryMenu, visible);
    }

    /**
     * Hiding only hides add_event, and the hp and seance sub-items are left as they were. When
     * shown with a user present, the sub-items depend on isLiberal for the application's current
     * service. Example: a liberal user shows add_event and hides hp and seance. With no current
     * service, liberal stays false and both sub-items are shown.
     */
    private void applyEventMenuVisible(Menu menu, boolean visible) {
        setMenuItemVisible(menu, R.id.action_add_event, visible);
        if (visible && user != null) {
            boolean liberal = false;
            Service service = ((TeltatorApplication) getApplication()).currentService;

            if (service != null) {
                liberal = user.isLiberal(service);
            }
            if (liberal) {
                setMenuItemVisible(menu, R.id.action_add_event_hp, false);
                setMenuItemVisible(menu, R.id.action_add_seance, false);
            }
            else {
                setMenuItemVisible(menu, R.id.action_add_event_hp, true);
                setMenuItemVisible(menu, R.id.action_add_seance, true);
            }
        }
    }

    /**
     * Load-data visibility is applied to both menus, and changes only on PlanningActivity.
     */
    public final void setLoadDataVisible(boolean visible) {
        applyLoadDataVisible(menu, visible);
        applyLoadDataVisible(secondaryMenu, visible);
    }

    private void applyLoadDataVisible(Menu menu, boolean visible) {
        if (this instanceof PlanningActivity) {
            setMenuItemVisible(menu, R.id.action_load_data, visible);
        }
    }

    /**
     * Makes the new-message item visible on MessagerieActivity only; nothing here hides it again.
     */
    private void setNewMessageVisible(Menu menu) {
        if (this instanceof MessagerieActivity) {
            setMenuItemVisible(menu, R.id.action_new_message, true);
        }
    }

    /**
     * Takes an explicit menu, unlike the two-menu setters, and only acts on PlanningActivity.
     */
    public final void setNfcMenuVisible(Menu menu, boolean visible) {
        if (this instanceof PlanningActivity) {
            setMenuItemVisible(menu, R.id.action_format_tag_nfc, visible);
        }
    }

    /**
     * The menu must be non-null because findItem is called on it directly. The found item is
     * cached for setMessageIcon, and its icon is refreshed only when it is shown and a current
     * user exists.
     */
    public final void setMessagerieMenuVisible(Menu menu, boolean visible) {
        messagerieItem = menu.findItem(R.id.action_messagerie);
        if (messagerieItem != null) {
            messagerieItem.setVisible(visible);
            if (visible)
                // mise à jour de l'icone du menu messagerie
                if (((TeltatorApplication) getApplication()).currentUser != null) {
                    setMessageIcon(((TeltatorApplication) getApplication()).currentUser.hasNewMessages());
                }
        }
    }

    /**
     * Synchronisation des données
     */
    public final synchronized void synchronize(boolean fullDataRequested) {
        // The method is synchronized on the activity, like onResult and the reload in refreshData.
        // Offline, it only clears caches and shows a toast, leaving the list fields as they were.
        DbMarker marker = null;

        // Caches are cleared before the network test, so this happens even when no synchronization
        // follows.
        AppUtils.clearCaches(getApplicationContext(), false);

        if (hasNetwork()) {
            marker = new DbMarker();

            // Stored markers are read only when the database file exists. Otherwise, or when
            // reading throws SQLException, the fresh DbMarker created above is sent.
            if (hasLocalDatabase()) {
                DbMarkerDto dataDao = new DbMarkerDto(getApplicationContext());

                dataDao.open();

                try {
                    marker = dataDao.getMarkers();
                    // An empty marker table also falls back to a default marker instead of sending
                    // null.
                    if (marker == null) {
                        marker = new DbMarker();
                    }
                } catch (SQLException e) {
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    dataDao.close();
                }
            }

            // affectation des informations de session et de connexion
            WsTaskBatch executor = new WsTaskBatch(((TeltatorApplication) getApplication()).credentials, this, this);
            // Both values are read from the application now, and getId is called on each below, so
            // a logged-in user and a selected service are needed here.
            Service service = ((TeltatorApplication) getApplication()).currentService;
            Utilisateur currentUser = ((TeltatorApplication) getApplication()).currentUser;

            // These assignments fill the fields that onResult later reads. getPlanningsToSync also
            // updates planning states and removes blank past plannings before it returns the list
            // to send.
            plannings = getPlanningsToSync();
            evenements = getRealizedEvenements();
            transmissions = getTransmissionsToSync();
            constantes = getConstantesToSync();
            commandesPatient = getCommandesPatientToSync();
            commandesSoignant = getCommandesSoignantToSync();
            evaluations = getEvaluationsToSync();
            entretiens = getEntretiensToSync();
            seancesTraitement = getSeancesToSync();

            // pack stays null when nothing is pending, so the request then carries only markers
            // and request data. Patient and soignant orders travel in the package's one list.
            DataPackage pack = null;
            if ((plannings != null && plannings.size() > 0) ||
                (evenements != null && evenements.size() > 0) ||
                (transmissions != null && transmissions.size() > 0) ||
                (constantes != null && constantes.size() > 0) ||
                (commandesPatient != null && commandesPatient.size() > 0) ||
                (commandesSoignant != null && commandesSoignant.size() > 0) ||
                (evaluations != null && evaluations.size() > 0) ||
                (entretiens != null && entretiens.size() > 0) ||
                (seancesTraitement != null && seancesTraitement.size() > 0)) {
                pack = new DataPackage();

                if (plannings.size() > 0) {
                    pack.setPlannings(plannings);
                }
                if (evenements.size() > 0) {
                    pack.setEvenements(evenements);
                }
                if (transmissions.size() > 0) {
                    pack.setTransmissions(transmissions);
                }
                if (constantes.size() > 0) {
                    pack.setConstantes(constantes);
                }
                // Patient and caregiver orders are merged into one package list. Example: two
                // patient orders and one caregiver order give three commandes in the package,
                // while the two fields stay separate for onResult.
                List<Commande> commandes = new ArrayList<Commande>(commandesPatient);
                commandes.addAll(commandesSoignant);
                if (commandes.size() > 0) {
                    pack.setCommandes(commandes);
                }
                if (evaluations.size() > 0) {
                    pack.setEvaluations(evaluations);
                }
                if (entretiens.size() > 0) {
                    pack.setEntretiens(entretiens);
                }
                if (seancesTraitement.size() > 0) {
                    pack.setTraitements(seancesTraitement);
                }
            }
            /**
             * initialisation du marqueur de mise à jour dans la tâche à envoyer
             */
            marker = DbMarker.applyServicePreferencesToMarker(marker, service);

            // The request names the user, the service and the app build. needData is set from
            // fullDataRequested.
            AppDataRequest data = new AppDataRequest();
            data.setPersonnelId(currentUser.getId());
            data.setServiceId(service.getId());
            data.setApplicationBuild(((TeltatorApplication) getApplication()).getVersionCode());
            data.setNeedData(fullDataRequested);

            data.setMarkers(marker);
            data.setData(pack);
            // Client timestamp in local time as yyyy-MM-dd HH:mm:ss, taken when the request is
            // built.
            data.setDate(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));

            /**
             * CHARGEMENT DE LA MAJ
             */
            if (fullDataRequested) {
                // Only a full request adds the full-data parameter and resets the patient-load
                // mode; an ordinary sync leaves both unchanged.
                data.setFullData(AppUtils.getFullDataParameter(BaseActivity.this));

                // init de la clef de rechargement de la liste des patients
                AppUtils.resetLoadPatientsMode(BaseActivity.this);
            }

            // nouveau paramètre de synchronisation: données ou grande synchro
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // The whole request, package and markers included, travels as JSON in one string
            // parameter named data.
            params.put("data", new com.google.gson.Gson().toJson(data));

            // The single task is answered in onResult under the key "Synchronize".
            executor.addTask("Synchronize", params);

            // The batch was built with this activity as its listener, and the answer arrives in
            // onResult in a map keyed by task name.
            executor.executeAll();
        }
        else {
            // Offline, no fields are reassigned, so a later onResult still sees the lists from the
            // previous run.
            Toast.makeText(this, R.string.must_be_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns an empty list when there is no current user, the user id is empty, or the query
     * throws SQLException, because the list is created before the query.
     */
    private List<Evenement> getRealizedEvenements() {
        String personnelId = null;
        EvenementDto eventDto;
        List<Evenement> events = new ArrayList<Evenement>();

        if (((TeltatorApplication) getApplication()).currentUser != null) {
            personnelId = ((TeltatorApplication) getApplication()).currentUser.getId();
        }
        if (!TextUtils.isEmpty(personnelId)) {
            // traitement des données
            eventDto = evenementDto;

            eventDto.open();
            try {
                events = eventDto.getEvenementsRealises(personnelId);
            } catch (SQLException e) {
                e.getMessage();
            } finally {
                eventDto.close();
            }
        }

        return events;
    }

    private boolean hasLocalDatabase() {
        // Only checks that the database file exists on disk.
        File db = getDatabasePath("mobisoins.db");

        return db.exists();
    }

    /**
     * First normalizes every planning of the user, then queries the ones to send. A synchronized
     * planning is set to Traité. An unsynchronized, complete one is set to Réalisé. An
     * unsynchronized, incomplete, blank one is deleted when its id is below DateUtils.toDateInt of
     * today at midnight, so today's blank planning is kept. On SQLException an empty list is
     * returned.
     */
    private List<Planning> getPlanningsToSync() {
        String personnelId = null;
        List<Planning> plannings = new ArrayList<Planning>();

        if (((TeltatorApplication) getApplication()).currentUser != null) {
            personnelId = ((TeltatorApplication) getApplication()).currentUser.getId();
        }
        if (!StringUtils.isEmpty(personnelId)) {
            planningDto.open();
            try {
                plannings = planningDto.getList(personnelId);

                if (plannings != null && plannings.size() > 0) {
                    for (Planning item : plannings) {
                        if (item.isSynchronized()) {
                            if (item.getEtat() != Etat.Traité.GetId()) {
                                item.setEtat(Etat.Traité.GetId());
                            }

                            // update is called even when the state was already right, so every
                            // synchronized planning is written back.
                            planningDto.update(item);
                        }
                        else {
                            if (item.isComplete()) {
                                if (item.getEtat() != Etat.Réalisé.GetId()) {
                                    item.setEtat(Etat.Réalisé.GetId());
                                }

                                planningDto.update(item);
                            }
                            else {
                                // suppression du planning à l'état vierge
                                if (item.isEmpty() &&
                                    item.getId() < DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime()))) {
                                    planningDto.delete(item);
                                }
                            }
                        }
                    }
                }

                // The list to send comes from a second query after these updates, so it sees the
                // states just set and no longer holds deleted plannings.
                plannings = planningDto.getListToSend(personnelId);
            } catch (SQLException e) {
                plannings = new ArrayList<Planning>();
                ACRA.getErrorReporter().handleException(e);
            } finally {
                planningDto.close();
            }
        }

        return plannings;
    }

    /**
     * Combines flagged transmissions with those that have temporary children; contains keeps a
     * transmission found by both queries only once. On SQLException the error is reported and
     * whatever was gathered is returned.
     */
    private List<Transmission> getTransmissionsToSync() {
        List<Transmission> trans = new ArrayList<Transmission>();

        transmissionDto.open();
        try {
            trans = transmissionDto.getListWithFlag();

            List<Transmission> trans2 = transmissionDto.getListWithTempChildren();
            if (trans2 != null && trans2.size() > 0) {
                for (Transmission item : trans2) {
                    if (!trans.contains(item)) {
                        trans.add(item);
                    }
                }
            }
        } catch (SQLException e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            transmissionDto.close();
        }

        return trans;
    }

    /**
     * Same pattern as the other getters: on SQLException the error goes to ACRA and the empty list
     * is returned, so this category adds nothing to the package.
     */
    private List<Constante> getConstantesToSync() {
        List<Constante> allCst = new ArrayList<Constante>();

        constanteDto.open();
        try {
            allCst = constanteDto.getListToSend();
        } catch (SQLException e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            constanteDto.close();
        }

        return allCst;
    }

    /**
     * Patient and caregiver orders each open and close the shared commandeDto separately, one
     * after the other.
     */
    private List<Commande> getCommandesPatientToSync() {
        List<Commande> allCde = new ArrayList<Commande>();

        commandeDto.open();
        try {
            allCde = commandeDto.getListCommandePatientToSend();
        } catch (SQLException e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            commandeDto.close();
        }

        return allCde;
    }

    /**
     * Caregiver orders are read apart from patient orders so onResult can delete each set and
     * refetch it with a different task.
     */
    private List<Commande> getCommandesSoignantToSync() {
        List<Commande> allCde = new ArrayList<Commande>();

        commandeDto.open();
        try {
            allCde = commandeDto.getListCommandeSoignantToSend();
        } catch (SQLException e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            commandeDto.close();
        }

        return allCde;
    }

    /**
     * Evaluations to send; an SQLException yields an empty list after it is reported.
     */
    private List<Evaluation> getEvaluationsToSync() {
        List<Evaluation> allEval = new ArrayList<Evaluation>();

        evaluationDto.open();
        try {
            allEval = evaluationDto.getListToSend();
        } catch (SQLException e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            evaluationDto.close();
        }

        return allEval;
    }

    /**
     * Interviews to send; same empty-list behaviour on SQLException.
     */
    private List<Entretien> getEntretiensToSync() {
        List<Entretien> allEnt = new ArrayList<Entretien>();

        entretienDto.open();
        try {
            allEnt = entretienDto.getListToSend();
        } catch (SQLException e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            entretienDto.close();
        }

        return allEnt;
    }

    /**
     * Treatment sessions are always gathered; whether they are deleted after sending depends on
     * the service in onResult.
     */
    private List<SeanceTraitement> getSeancesToSync() {
        List<SeanceTraitement> allSeance = new ArrayList<SeanceTraitement>();

        seanceTraitementDto.open();
        try {
            allSeance = seanceTraitementDto.getListToSend();
        } catch (SQLException e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            seanceTraitementDto.close();
        }

        return allSeance;
    }

    /**
     * Notification de modification sur les données du managers
     *
     * @param dataPending
     */
    public final void setDataPending(boolean dataPending) {
        ((TeltatorApplication) getApplication()).dataPending = dataPending;

        // The options menu is invalidated so it is prepared again with the new flag value.
        supportInvalidateOptionsMenu();
    }

    /**
     * Appelé lors de la réception du résultat du webservice
     *
     * @param res
     */
    @Override
    public synchronized void onResult(Object res) {
        // Handles both the Synchronize answer and the later batch of Get* answers. Keys absent
        // from the map give null, so each instanceof test below skips what this batch did not
        // contain; in the follow-up call synchroRes is null.
        Map mappedResults = (Map) res;

        Object synchroRes = mappedResults.get("Synchronize");
        Object trsRes = mappedResults.get("GetTransmissions");
        Object csts = mappedResults.get("GetConstantes");
        Object cdes = mappedResults.get("GetCommandes");
        Object cdesS = mappedResults.get("GetCommandesSoignant");
        Object evals = mappedResults.get("GetEvaluations");
        Object ents = mappedResults.get("GetSuivis");
        Object seances = mappedResults.get("GetSeancesTraitement");

        // Distinct patient ids from the sent transmissions, constantes, patient orders,
        // evaluations, interviews and sessions, in order of first appearance; plannings, events
        // and caregiver orders add none. Example: transmissions for P1 and P2 plus a constante for
        // P1 give [P1, P2]. These ids form the body of the follow-up requests.
        List<String> maladeIds = new ArrayList<String>();

        // traitement des transmissions validées
        for (Transmission item : transmissions) {
            if (!maladeIds.contains(item.getMaladeId())) {
                maladeIds.add(item.getMaladeId());
            }
        }

        for (Constante cst : constantes) {
            if (!maladeIds.contains(cst.getMaladeId())) {
                maladeIds.add(cst.getMaladeId());
            }
        }

        for (Commande cde : commandesPatient) {
            if (!maladeIds.contains(cde.getMaladeId())) {
                maladeIds.add(cde.getMaladeId());
            }
        }

        for (Evaluation evi : evaluations) {
            if (!maladeIds.contains(evi.getMaladeId())) {
                maladeIds.add(evi.getMaladeId());
            }
        }

        for (Entretien ei : entretiens) {
            if (!maladeIds.contains(ei.getMaladeId())) {
                maladeIds.add(ei.getMaladeId());
            }
        }

        for (SeanceTraitement si : seancesTraitement) {
            if (!maladeIds.contains(si.getPatientId())) {
                maladeIds.add(si.getPatientId());
            }
        }

        // A SoapPrimitive carries the JSON text of an AppDataResponse.
        if (synchroRes instanceof SoapPrimitive) {
            Service service = ((TeltatorApplication) getApplication()).currentService;

            // Synchro
            SoapPrimitive soapResponse = (SoapPrimitive) synchroRes;
            String jsonResponse = soapResponse.toString();

            AppDataResponse resp = new com.google.gson.Gson().fromJson(jsonResponse, AppDataResponse.class);

            // On success each sent category is deleted locally inside its own try. A failure sets
            // dataPending to true, and success sets it to false.
            if (resp.Success) {
                // traitement des plannings envoyés
                PlanningDto planningDao = planningDto;
                if (plannings.size() > 0) {
                    planningDao.open();

                    try {
                        // The update_ok toast and the fragment refresh happen only when plannings
                        // were part of the sent data.
                        planningDao.delete(plannings);

                        Toast.makeText(this, getResources().getString(R.string.update_ok), Toast.LENGTH_SHORT).show();

                        // récupération du fragment en cours et on le rafraichit
                        Fragment detail = getSupportFragmentManager().findFragmentByTag("fragmentToReload");
                        if (detail != null) {
                            if (detail instanceof PlanningPersonnelFragment) {
                                PlanningPersonnelFragment planningFragment = (PlanningPersonnelFragment) detail;

                                planningFragment.activity.refresh();

                                //on reload si ce planning contient le jour concerné
                                if (plannings.contains(planningFragment.planning)) {
                                    planningFragment.resetAndRefresh();
                                }
                            }
                        }
                        // plus de données à synchroniser
                        setDataPending(false);
                    } catch (SQLException e) {
                        setDataPending(true);
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                    } finally {
                        planningDao.close();
                    }
                }

                // traitement des transmissions validées
                TransmissionDto trsDao = transmissionDto;
                // Sent transmissions are deleted locally with their children, so their temporary
                // ids are not sent again; GetTransmissions below brings back the server's copies.
                if (transmissions.size() > 0) {
                    trsDao.open();

                    try {
                        // deleteSynchronized receives exactly the transmissions gathered for this
                        // sync, not ones created since.
                        trsDao.deleteSynchronized(transmissions);

                        // plus de données à synchroniser
                        setDataPending(false);
                    } catch (SQLException e) {
                        setDataPending(true);
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                    } finally {
                        trsDao.close();
                    }
                }

                // traitement des constantes validées
                ConstanteDto cstDao = constanteDto;
                if (constantes.size() > 0) {
                    cstDao.open();

                    try {
                        // Removes the sent constantes; the server's copies come back through
                        // GetConstantes when that task is queued below.
                        cstDao.delete(constantes);

                        // plus de données à synchroniser
                        setDataPending(false);
                    } catch (SQLException e) {
                        setDataPending(true);
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                    } finally {
                        cstDao.close();
                    }
                }

                // traitement des commandes validées
                CommandeDto cdlDao = commandeDto;
                if (commandesPatient.size() > 0) {
                    cdlDao.open();

                    try {
                        // Patient and caregiver orders are deleted in separate transactions on the
                        // same DAO, so a failure in one does not stop the other.
                        cdlDao.delete(commandesPatient);

                        // plus de données à synchroniser
                        setDataPending(false);
                    } catch (SQLException e) {
                        setDataPending(true);
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                    } finally {
                        cdlDao.close();
                    }
                }
                if (commandesSoignant.size() > 0) {
                    cdlDao.open();

                    try {
                        cdlDao.delete(commandesSoignant);

                        // plus de données à synchroniser
                        setDataPending(false);
                    } catch (SQLException e) {
                        setDataPending(true);
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                    } finally {
                        cdlDao.close();
                    }
                }

                // traitement des évaluations validées
                EvaluationDto evaDao = evaluationDto;
                if (evaluations.size() > 0) {
                    evaDao.open();

                    try {
                        // Sent evaluations are removed here and may be fetched again below with
                        // GetEvaluations.
                        evaDao.delete(evaluations);

                        // plus de données à synchroniser
                        setDataPending(false);
                    } catch (SQLException e) {
                        setDataPending(true);
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                    } finally {
                        evaDao.close();
                    }
                }

                // traitement des entretiens validés
                EntretienDto entDao = entretienDto;
                if (entretiens.size() > 0) {
                    entDao.open();

                    try {
                        // Sent interviews are removed, and GetSuivis below is queued because this
                        // list is non-empty.
                        entDao.delete(entretiens);

                        // plus de données à synchroniser
                        setDataPending(false);
                    } catch (SQLException e) {
                        setDataPending(true);
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                    } finally {
                        entDao.close();
                    }
                }

                // traitement des séances de traitement validées
                if (service != null) {
                    SeanceTraitementDto seanceDao = seanceTraitementDto;
                    if (service.utiliseExternalisationTraitement() && seancesTraitement.size() > 0) {
                        seanceDao.open();
                        try {
                            seanceDao.delete(seancesTraitement);

                            // plus de données à synchroniser
                            setDataPending(false);
                        } catch (SQLException e) {
                            setDataPending(true);
                            e.getMessage();
                            ACRA.getErrorReporter().handleException(e);
                        } finally {
                            seanceDao.close();
                        }
                    }
                }

                // Server-validated events are applied after the local deletions, using ids from
                // the response.
                applyValidatedEvenements(resp);

                // A second batch with its own executor is sent only when at least one patient id
                // was collected; its answers come back into this same method.
                if (maladeIds.size() > 0) {
                    // affectation des informations de session et de connexion
                    Credentials credentials = ((TeltatorApplication) getApplication()).credentials;
                    WsTaskBatch executor = new WsTaskBatch(credentials, this, this);

                    // One map is cleared and refilled before each addTask call.
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    // Téléchargement des transmissions de la base
                    // s'il y a des transmission envoyée ou si on utilise les transmissions
                    if ((transmissions != null && transmissions.size() > 0) ||
                        (service != null && (service.isTransmissions() || service.isTransmissionsNarratives()))) {
                        params.clear();
                        params.put("data", new com.google.gson.Gson().toJson(maladeIds));
                        executor.addTask("GetTransmissions", params);
                    }

                    // Téléchargement des constantes
                    // s'il y a des constantes envoyées ou si on utilise les constantes
                    if ((constantes != null && constantes.size() > 0) ||
                        (service != null && service.isConstantes())) {
                        params.clear();
                        params.put("data", new com.google.gson.Gson().toJson(maladeIds));
                        executor.addTask("GetConstantes", params);
                    }

                    // Téléchargement des évaluations
                    // s'il y a des évaluations envoyées ou si on utilise les évaluations
                    if ((evaluations != null && evaluations.size() > 0) ||
                        (service != null && service.isEvaluations())) {
                        params.clear();
                        params.put("data", new com.google.gson.Gson().toJson(maladeIds));
                        executor.addTask("GetEvaluations", params);
                    }

                    // Téléchargement des commandes
                    if (service != null && service.isConsommables()) {
                        if (commandesPatient != null && commandesPatient.size() > 0) {
                            params.clear();
                            params.put("data", new com.google.gson.Gson().toJson(maladeIds));
                            params.put("serv_code", ((TeltatorApplication) getApplication()).currentService.getId());
                            executor.addTask("GetCommandes", params);
                        }
                        if (commandesSoignant != null && commandesSoignant.size() > 0) {
                            params.clear();
                            params.put("data", ((TeltatorApplication) getApplication()).currentUser.getId());
                            params.put("serv_code", ((TeltatorApplication) getApplication()).currentService.getId());
                            executor.addTask("GetCommandesSoignant", params);
                        }
                    }

                    // Téléchargement des suivis d'entretien
                    if (entretiens != null && entretiens.size() > 0) {
                        params.clear();
                        params.put("data", new com.google.gson.Gson().toJson(maladeIds));
                        params.put("serv_code", ((TeltatorApplication) getApplication()).currentService.getId());
                        executor.addTask("GetSuivis", params);
                    }

                    // Téléchargement des séances si le service utilise l'externalisation
                    if (service != null && service.utiliseExternalisationTraitement() && seancesTraitement != null && seancesTraitement.size() > 0) {
                        params.clear();
                        params.put("data", new com.google.gson.Gson().toJson(maladeIds));
                        params.put("serv_code", ((TeltatorApplication) getApplication()).currentService.getId());
                        executor.addTask("GetSeancesTraitement", params);
                    }

                    executor.executeAll();
                }
            }
            else {
                // The server refused the data: nothing is deleted locally, so the records are
                // gathered again on the next sync; the import and timestamp below still run.
                Toast.makeText(this, "Les données envoyées n'ont pas été mises à jour", Toast.LENGTH_SHORT).show();
            }

            // import des données reçues
            DataImportTask task = new DataImportTask(BaseActivity.this, ((TeltatorApplication) getApplication()).currentUser, resp, BaseActivity.this);
            task.execute();

            // mise à jour du marqueur
            SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            SharedPreferences.Editor editor = preferences.edit();
            // last_synchro records when this answer was processed, not whether the data was
            // accepted.
            editor.putString("last_synchro", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            editor.apply();
        }
        else if (synchroRes instanceof SoapFault) {
            SoapFault soapResponse = (SoapFault) synchroRes;
            String error = soapResponse.faultstring;

            // When the fault text reports that the service cannot process the Synchronize action,
            // the message is replaced and the user is logged out before the toast is shown.
            if (soapResponse.faultstring.contains("Impossible de traiter le message contenant Action \'http://www.soins.example/ws/IServiceMobisoins/Synchronize\'")) {
                error = "Mise à jour du service web requise";
                // déconnexion de l'utilisateur
                logout();
            }

            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        else if (synchroRes instanceof String) {
            // A plain string result is shown as is, with the longer toast duration.
            Toast.makeText(this, (String) synchroRes, Toast.LENGTH_LONG).show();
        }

        // traitement des transmissions reçues
        if (trsRes instanceof SoapObject) {
            SoapObject soapResponse = (SoapObject) trsRes;
            // SoapEntityList turns the SOAP object into Transmission instances; an empty result
            // leaves the database untouched.
            SoapEntityList<Transmission> resp = new SoapEntityList<Transmission>(Transmission.class);
            List<Transmission> trs = resp.fromSoapObject(soapResponse);

            if (trs.size() > 0) {
                TransmissionDto transmissionDao = transmissionDto;
                transmissionDao.open();

                try {
                    /**
                     * pour chaque transmission, on sauvegarde si existante, sinon on insère
                     */
                    transmissionDao.updateList(trs);

                } catch (SQLException e) {
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    transmissionDao.close();
                }
            }
        }

        // traitement des constantes reçues
        if (csts instanceof SoapObject) {
            SoapObject soapResponse = (SoapObject) csts;
            // Received constantes are saved through updateList in a single open and close of the
            // DAO.
            SoapEntityList<Constante> resp = new SoapEntityList<Constante>(Constante.class);
            List<Constante> cstList = resp.fromSoapObject(soapResponse);

            if (cstList.size() > 0) {
                ConstanteDto constanteDao = constanteDto;
                constanteDao.open();
                try {
                    constanteDao.updateList(cstList);
                } catch (SQLException e) {
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    constanteDao.close();
                }
            }
        }

        // traitement des commandes reçues du patient
        if (cdes instanceof SoapObject) {
            SoapObject soapResponse = (SoapObject) cdes;
            SoapEntityList<Commande> resp = new SoapEntityList<Commande>(Commande.class);
            List<Commande> cmds = resp.fromSoapObject(soapResponse);

            // Patient and caregiver orders received go through the same updateCommandes path.
            updateCommandes(cmds);
        }

        // traitement des commandes reçues du soignant
        if (cdesS instanceof SoapObject) {
            SoapObject soapResponse = (SoapObject) cdesS;
            SoapEntityList<Commande> resp = new SoapEntityList<Commande>(Commande.class);
            List<Commande> cmds = resp.fromSoapObject(soapResponse);

            updateCommandes(cmds);
        }

        // traitement des évaluations reçues
        if (evals instanceof SoapObject) {
            SoapObject soapResponse = (SoapObject) evals;
            SoapEntityList<Evaluation> resp = new SoapEntityList<Evaluation>(Evaluation.class);
            List<Evaluation> trs = resp.fromSoapObject(soapResponse);

            if (trs.size() > 0) {
                EvaluationDto evaDao = evaluationDto;
                evaDao.open();

                try {
                    // Evaluations are saved with insertList, unlike the other categories, which
                    // use updateList.
                    evaDao.insertList(trs);
                } catch (SQLException e) {
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    evaDao.close();
                }
            }
        }

        // traitement des suivis d'entretien reçus
        if (ents instanceof SoapObject) {
            SoapObject soapResponse = (SoapObject) ents;
            SoapEntityList<Entretien> resp = new SoapEntityList<Entretien>(Entretien.class);
            // Received interviews are saved with updateList on the shared interview DAO.
            List<Entretien> trs = resp.fromSoapObject(soapResponse);

            if (trs.size() > 0) {
                EntretienDto entDao = entretienDto;
                entDao.open();

                try {
                    entDao.updateList(trs);
                } catch (SQLException e) {
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    entDao.close();
                }
            }
        }

        // traitement des séances de traitement reçues
        if (seances instanceof SoapObject) {
            SoapObject soapResponse = (SoapObject) seances;
            SoapEntityList<SeanceTraitement> resp = new SoapEntityList<SeanceTraitement>(SeanceTraitement.class);
            // Received sessions are saved with updateList.
            List<SeanceTraitement> trs = resp.fromSoapObject(soapResponse);

            if (trs.size() > 0) {
                SeanceTraitementDto seanceDao = seanceTraitementDto;
                seanceDao.open();

                try {
                    seanceDao.updateList(trs);
                } catch (SQLException e) {
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    seanceDao.close();
                }
            }
        }
    }

    /**
     * Enregistrement du paramètre de dernière synchro
     */
    @Override
    public void onDataReady(List<ImportResult> results, DbMarker marker, Boolean hasErrors) {
        // Markers are written only when the import reported no errors and gave a marker. The
        // last-sync time is always updated, then each successful ImportResult updates the marker
        // column of its type. Example: Soins succeeded and Cibles failed gives updateLastSynchro
        // plus updateNatuso only. Types missing from the chain are ignored, and any exception is
        // reported with the DAO still closed.
        if (!hasErrors && marker != null) {
            DbMarkerDto dataDao = new DbMarkerDto(getApplicationContext());
            dataDao.open();

            try {
                marker.updateLastSynchro();
                dataDao.updateLastSynchro(marker);

                if (results != null && results.size() > 0) {
                    for (ImportResult res : results) {
                        if (res.success) {
                            // The chain tests one type after another, so each result updates at
                            // most one marker.
                            if (res.dataType.equals(SyncType.CategoriesSoin)) {
                                // On initialise les données de marquage
                                dataDao.updateNacate(marker);
                            }
                            else {
                                if (res.dataType.equals(SyncType.Soins)) {
                                    // On initialise les données de marquage
                                    dataDao.updateNatuso(marker);
                                }
                                else {
                                    if (res.dataType.equals(SyncType.TypeEvenements)) {
                                        // On initialise les données de marquage
                                        dataDao.updateTypeve(marker);
                                    }
                                    else {
                                        if (res.dataType.equals(SyncType.TypesConstante)) {
                                            // On initialise les données de marquage
                                            dataDao.updateCsttyp(marker);
                                        }
                                        else {
                                            if (res.dataType.equals(SyncType.Cibles)) {
                                                // On initialise les données de marquage
                                                dataDao.updateCibl(marker);
                                            }
                                            else {
                                                if (res.dataType.equals(SyncType.DonneesStd)) {
                                                    // On initialise les données de marquage
                                                    dataDao.updateDstd(marker);
                                                }
                                                else {
                                                    if (res.dataType.equals(SyncType.ActionsStd)) {
                                                        // On initialise les données de marquage
                                                        dataDao.updateActi(marker);
                                                    }
                                                    else {
                                                        if (res.dataType.equals(SyncType.ResultatsStd)) {
                                                            // On initialise les données de marquage
                                                            dataDao.updateResu(marker);
                                                        }
                                                        else {
                                                            if (res.dataType.equals(SyncType.Consommables)) {
                                                                // On initialise les données de marquage
                                                                dataDao.updatePema(marker);
                                                            }
                                                            else {
                                                                if (res.dataType.equals(SyncType.TypesPersonnel)) {
                                                                    // On initialise les données de marquage
                                                                    dataDao.updateTyperso(marker);
                                                                }
                                                                else {
                                                                    if (res.dataType.equals(SyncType.TypeEvaluations)) {
                                                                        // On initialise les données de marquage
                                                                        dataDao.updateTfev(marker);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                dataDao.close();
            }
        }
    }

    /**
     * For each validated event, the local event is looked up by oldId and marked Traité. Its id is
     * replaced by newId only when oldId is zero or negative; for example, oldId -3 and newId 120
     * gives an event with id 120. Ids not found locally are skipped, and the pending flag changes
     * only when the list is non-empty.
     */
    private void applyValidatedEvenements(AppDataResponse res) {
        // traitement des évènements validés
        if (res.EvenementsValides != null && res.EvenementsValides.size() > 0) {
            EvenementDto evtDao = evenementDto;
            evtDao.open();

            try {
                Evenement evt;
                for (EvenementValide item : res.EvenementsValides) {
                    evt = evtDao.get(item.oldId);

                    if (evt != null) {
                        if (item.oldId <= 0) {
                            evt.setId(item.newId);
                        }
                        evt.setEtat(Etat.Traité.GetId());

                        evtDao.update(evt);
                    }
                }

                // On désactive le bouton pour signifier qu'il n'a pas de données à synchroniser
                setDataPending(false);
            } catch (SQLException e) {
                // On réactive le bouton pour signifier qu'il y a des données à synchroniser
                setDataPending(true);

                e.getMessage();
            } finally {
                evtDao.close();
            }
        }
    }

    /**
     * A null or empty list does nothing; otherwise the orders are saved with updateList in one
     * open and close.
     */
    private void updateCommandes(List<Commande> cmds) {
        if (cmds != null && cmds.size() > 0) {
            CommandeDto cdeDao = commandeDto;
            cdeDao.open();

            try {
                cdeDao.updateList(cmds);
            } catch (SQLException e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                cdeDao.close();
            }
        }
    }

    /**
     * Mise à jour de l'icone du menu messagerie
     *
     * @param newMessage
     */
    public final void setMessageIcon(boolean newMessage) {
        // Only works after setMessagerieMenuVisible has cached the item; a red icon marks new
        // messages.
        if (messagerieItem != null) {
            if (newMessage) {
                messagerieItem.setIcon(R.drawable.ic_action_email_new_red);
            }
            else {
                messagerieItem.setIcon(R.drawable.ic_action_email);
            }
        }
    }

    /**
     * retour à l'écran d'avant
     */
    private void goBack() {
        // The login screen just finishes. On CommandesSoignantActivity with a back stack, a
        // visible fragment other than CommandesFragment2 is popped and the activity stays.
        // Otherwise the parent activity is started and this one finishes.
        if (!(this instanceof LoginActivity)) {
            if (this instanceof CommandesSoignantActivity) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null && fm.getBackStackEntryCount() > 0) {
                    List<Fragment> fragments = fm.getFragments();

                    // parcours des fragments à la recherche du fragment détail
                    for (Fragment frag : fragments) {
                        if (frag != null && !(frag instanceof CommandesFragment2) && frag.isVisible()) {
                            fm.popBackStack();
                            return;
                        }
                    }
                }
            }
            startActivity(NavUtils.getParentActivityIntent(this));
        }

        finish();
    }

    /**
     * Gestion de la visibilité des icones de recherche pour tous les soignants et les plannings du soignant
     *
     * @param visible
     */
    public final void setSoignantPlanningVisible(boolean visible) {
        // Applied to both menus; OnlineStateReceiver uses it to hide caregiver planning search
        // while offline.
        setMenuItemVisible(menu, R.id.action_plannings_soignant, visible);
        setMenuItemVisible(secondaryMenu, R.id.action_plannings_soignant, visible);
    }

}
