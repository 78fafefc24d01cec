/*
 * Records one patient visit. It takes the planning, event, patient and user held by
 * DossierActivity, or builds a new unscheduled event when none is given. loadSeance fills the
 * start, end, transport-time and mileage fields, and DetailAdapter and TraitementAdapter list the
 * event's care details. Ticking a detail goes through updateEtat, which changes the detail's state
 * and the shared selected-id lists, then reruns computeTimes. validate recomputes the times,
 * prunes details and stores the event, its neighbouring events and the planning locally; when sync
 * is possible it sends them through WsServiceTask, whose answer comes back in deliver. Outside
 * declarative mode, saveEvenement must first mark the visit as in progress.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.PlanningActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.SoinSelectionDialog;
import com.teltator.mobisoins.entities.Detail;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.PlanDeSoins;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Soin;
import com.teltator.mobisoins.entities.TypeEvenement;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.Vehicule;
import com.teltator.mobisoins.entities.adapters.VehiculeAdapter;
import com.teltator.mobisoins.entities.datasources.DetailDto;
import com.teltator.mobisoins.entities.datasources.EvenementDto;
import com.teltator.mobisoins.entities.datasources.PlanDeSoinsDto;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.entities.datasources.SoinDto;
import com.teltator.mobisoins.entities.datasources.TypeEvenementDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.entities.enumerations.TypeSoin;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.ExpandableHeightListView;
import com.teltator.mobisoins.libs.GpsLocationProvider;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateTimeFieldPicker;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.MileageEditListener;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.utils.TimePickerListener;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Implements ResultCallback so the WsServiceTask started in sendValidation hands its result back
 * to deliver. PermissionFragment supplies activity, canCreate, canUpdate and the content layout
 * hook used below.
 */
public class SeanceFragment extends PermissionFragment implements ResultCallback<Object>
{
    /*
     * Connecteurs
     */
    EvenementDto evenementDto;
    SoinDto soinDto;

    /**
     * Soin ids picked in SoinSelectionDialog. They are passed back to the dialog on each opening
     * and turned into new details by copyDetails in onActivityResult.
     */
    ArrayList<Integer> nouveauxSoinsIds = new ArrayList<>(); //bundle
    /**
     * Ids of soin details ticked as done. The same list object is handed to soinsAdapter, so its
     * rows show changes after notifyDataSetChanged without any copying.
     */
    ArrayList<Integer> selectedDetailsIds = new ArrayList<>(); //bundle
    /**
     * Same role as selectedDetailsIds for the treatment list, and shared by reference with
     * traitementsAdapter.
     */
    ArrayList<Integer> selectedTraitementsIds = new ArrayList<>(); //bundle
    /**
     * Result of the last computeTimes check; validate refuses to store anything while it is false.
     */
    boolean isTimeOk = true;
    /**
     * True when no event was found, so initData built a new unscheduled one with a negative id.
     */
    boolean nouvelle = false;
    boolean useNfc = false;
    /**
     * Read from the arguments; when true, any event supplied by the activity is dropped so a new
     * one is created.
     */
    boolean isNouvelleSeance = false;
    /**
     * Set for a new event not explicitly requested as a new session; it makes initData switch to
     * EvenementsPrevusFragment when the patient has planned events.
     */
    boolean shouldShowPrevus = false;
    boolean useBeacon = false;
    /**
     * While true, a beacon-started visit cannot be validated from the Valider button.
     */
    boolean beaconOutOfRegion = false;
    /**
     * When set, treatments are not built or listed here: no treatment detail is created and the
     * treatment list is hidden.
     */
    boolean externalTraitement = false;
    /**
     * Whether transport time and mileage belong to the previous event; refreshPrecedent recomputes
     * it from the planning for new events.
     */
    boolean first;
    /**
     * When true, isModeDeclaratif returns true whatever the service says, and computeTimes derives
     * transport from the planning or event date.
     */
    boolean previousMissing;
    ArrayList<Soin> soins = new ArrayList<>();
    PlanDeSoins planDeSoins;
    /**
     * Start and end computed by loadSeance and handed to the DateTimeFieldPicker listeners, which
     * open on these values.
     */
    Date debut, fin;
    /**
     * Transport time shown in its field and used as the initial value of the TimePickerListener.
     */
    Date tempsPrecedent;
    /*
     * Objets bundle
     */
    Planning planning;
    Evenement evenement;
    Evenement evenementPrecedent;
    Evenement evenementSuivant;
    Patient patient;
    Utilisateur utilisateur;
    Service service;
    /*
     * Contrôles
     */
    LinearLayout layoutInfos;
    ExpandableHeightListView listSoins;
    ExpandableHeightListView listTraitements;
    Spinner spinnerVehicule;
    LinearLayout layoutChoixVehicule;
    TextView tvDebut, tvFin, tvTempsTransport, tvKilometrage;
    CheckBox seanceNonRealisee, checkVehicule;
    EditText editComment;
    Button btnAjoutSoin, btnValider, btnAnnuler;
    LinearLayout layoutFinSeance;

    AlertDialog traitementDialog, commentDialog;
    /**
     * Created by showSoins only when there is at least one soin detail; null-checks elsewhere
     * cover the empty case.
     */
    DetailAdapter soinsAdapter;
    /**
     * Created only when treatments are listed (recent web service, no externalisation, at least
     * one treatment).
     */
    TraitementAdapter traitementsAdapter;

    View rootView;
    /**
     * Kept so onStop can cancel a validation still in flight.
     */
    WsServiceTask soapTask;
    TextView tvInfoTitle;
    TextView tvSoinsTitle;
    TextView tvTraitementsTitle;

    /**
     * Returns null when no application instance is available; callers check for null before asking
     * WsVersion for a minimum version.
     */
    private WsVersion getConfig()
    {
        return getApplicationInstance() != null ? getApplicationInstance().wsVersion : null;
    }

    /**
     * Arguments read in initData: isNouvelleSeance, evenement, listeSoins and planDeSoins.
     */
    public static SeanceFragment newInstance(Bundle bundle)
    {
        SeanceFragment fragment = new SeanceFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final Permission getPermission() {
        return buildPermission(UserPermissions.EVENEMENTS);
    }

    @Override
    public final void initViews() {
        setContentLayoutId(R.layout.fragment_seance_patient);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens; the comment field does not grab it
        // on entry.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept because initData looks up every control from this view, and the visibility helpers
        // and listeners use it later.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public final void initData(final Bundle savedInstanceState) {
        // Context comes from the host activity by cast, so this fragment works only inside
        // DossierActivity.
        planning = ((DossierActivity) activity).planning;
        evenement = ((DossierActivity) activity).evenement;
        patient = ((DossierActivity) activity).patient;
        utilisateur = ((DossierActivity) activity).user;
        service = ((DossierActivity) activity).resolveService(evenement);
        first = ((DossierActivity) activity).firstSeance;
        evenementPrecedent = ((DossierActivity) activity).previousEvenement;
        previousMissing = ((DossierActivity) activity).previous;
        useNfc = ((DossierActivity)activity).useNfc;
        useBeacon = ((DossierActivity)activity).useBeacon;
        // Treatment externalisation needs both a web service at least at the given version and the
        // service flag.
        externalTraitement = WsVersion.isAtLeast("1.84.0.0") && service.utiliseExternalisationTraitement();

        // An event passed in the arguments is used only when the activity supplies none, or when
        // isNouvelleSeance cleared the activity's one.
        if (getArguments() != null) {
            isNouvelleSeance = getArguments().getBoolean("isNouvelleSeance", false);
            if (isNouvelleSeance) {
                evenement = null;
            }
            if (evenement == null) {
                evenement = getArguments().getParcelable("evenement");
            }
            soins = getArguments().getParcelableArrayList("listeSoins");
            planDeSoins = getArguments().getParcelable("planDeSoins");
        }
        // No event to edit: a new unscheduled visit is built for the current patient, user and
        // service, dated from the planning.
        if (evenement == null) {
            nouvelle = true;
            Service currentService = ((DossierActivity) activity).getService();
            evenement = new Evenement();
            // nextNonPrevuId returns a negative id one below the lowest unscheduled id stored, so
            // local new events never clash with positive ids.
            int id = nextNonPrevuId();
            int currentDate = DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime()));

            // If today's end marker is still in the future, the visit joins that marker's round;
            // otherwise the round id is today's date as an integer.
            Evenement baliseFin = findBaliseFin(currentDate);
            if (baliseFin != null && baliseFin.getDatetime().after(GregorianCalendar.getInstance().getTime()))
                evenement.setTourneeId(baliseFin.getTourneeId());
            else
                evenement.setTourneeId(currentDate);

            evenement.setId(id);
            evenement.setIdBeforeUpdate(id);
            evenement.setTypeEvenementId(TypeEvenement.Type.VISITE_PATIENT.getId());
            evenement.setTypeEvenement(loadTypeEvenement());
            evenement.setPlanningId(currentDate);
            evenement.setDateSeanceId(planning.getId());
            evenement.setUserId(utilisateur.getId());
            evenement.setMaladeId(patient.getId());
            evenement.setLibelle(patient.getNomPrenom());
            evenement.setServiceId(currentService.getId());
            evenement.setService(currentService);
            evenement.setTypePersonnelSeance(getTypePersonnel());
            // The planning id is a date integer; formatting it gives the default event date before
            // times are computed.
            evenement.setDate(DateUtils.formatDateInt(planning.getId(), "yyyy-MM-dd HH:mm:ss"));
            evenement.setEtat(Etat.NonPrévu.GetId());
            evenement.setWarning(patient.isHasBMR());
            evenement.setSeanceLiberale(utilisateur.isLiberal(service));

            if (!isNouvelleSeance) {
                shouldShowPrevus = true;
            }
        }
        // Pending new details are cleared on each setup so selections from an earlier display are
        // not carried into this one.
        evenement.getNouveauxDetails().clear();

        seanceNonRealisee = (CheckBox)rootView.findViewById(R.id.seance_non_realisee);
        checkVehicule = (CheckBox)rootView.findViewById(R.id.seance_trajet_vehicule);
        layoutFinSeance = (LinearLayout) rootView.findViewById(R.id.layout_fin_seance);
        layoutInfos = (LinearLayout)rootView.findViewById(R.id.layout_infos);
        listSoins = (ExpandableHeightListView)rootView.findViewById(R.id.listview_details_soins);
        listTraitements = (ExpandableHeightListView)rootView.findViewById(R.id.listview_details_traitements);
        layoutChoixVehicule = (LinearLayout)rootView.findViewById(R.id.layout_seance_choix_vehicule);
        spinnerVehicule = (Spinner) rootView.findViewById(R.id.spinner_choix_vehicule);
        btnValider = (Button)rootView.findViewById(R.id.btnValider);
        btnAnnuler = (Button)rootView.findViewById(R.id.btnAnnuler);
        btnAjoutSoin = (Button)rootView.findViewById(R.id.btn_ajout_soin);
        tvInfoTitle = (TextView)rootView.findViewById(R.id.seance_category_info_title);
        tvSoinsTitle = (TextView)rootView.findViewById(R.id.seance_category_soins_title);
        tvTraitementsTitle = (TextView)rootView.findViewById(R.id.seance_category_traitements_title);
        tvDebut = (TextView)rootView.findViewById(R.id.debut_value);
        tvFin = (TextView)rootView.findViewById(R.id.fin_value);
        tvTempsTransport = (TextView)rootView.findViewById(R.id.temps_transport_value);
        tvKilometrage = (TextView)rootView.findViewById(R.id.kilometrage_value);
        editComment = (EditText)rootView.findViewById(R.id.edit_comment_seance);

        // Existing events that are done or new and not running are being edited rather than
        // created, so the button reads Modifier.
        if (!nouvelle && !evenement.isEnCours() && (Etat.getEtatsRealises().contains(evenement.getEtat()) || evenement.getEtat() == Etat.Nouveau.GetId()))
            btnValider.setText(R.string.btn_modifier);
        // Outside declarative mode the start time cannot be edited and the end time is not shown,
        // because the end is taken as the moment of validation.
        if (!isModeDeclaratif()) {
            tvDebut.setEnabled(false);
            layoutFinSeance.setVisibility(View.GONE);
        }
        else {
            layoutFinSeance.setVisibility(View.VISIBLE);
        }
        TextView tvTitre = (TextView)rootView.findViewById(R.id.seance_title);
        String titreSeance;
        if( !nouvelle ) {
            String date = evenement.getDate();
            titreSeance = String.format("Séance du %s à %s", DateUtils.formatDateOnly(date), DateUtils.getTimeOfDay(date));
        } else
            titreSeance = "Ajout d'une séance non prévue";
        tvTitre.setText(titreSeance);

        TextView tvCreneau = (TextView) rootView.findViewById(R.id.seance_creneau);
        if (evenement != null && evenement.isCreneau()) {
            tvCreneau.setVisibility(View.VISIBLE);
            tvCreneau.setText(getString(R.string.seance_creneau, DateUtils.getTimeOfDay(evenement.getCreneauMin()), DateUtils.getTimeOfDay(evenement.getCreneauMax())));
        }
        else {
            tvCreneau.setVisibility(View.GONE);
        }
        // After recreation, the fields, selections, event and flags come from the saved bundle
        // instead of being reloaded; the keys match onSaveInstanceState.
        if(savedInstanceState != null) {
            tvDebut.setText(savedInstanceState.getString("debut_seance"));
            tvFin.setText(savedInstanceState.getString("fin_seance"));
            tvTempsTransport.setText(savedInstanceState.getString("temps_transport"));
            tvKilometrage.setText(savedInstanceState.getString("kilometrage"));
            selectedDetailsIds = savedInstanceState.getIntegerArrayList("selected_details");
            selectedTraitementsIds = savedInstanceState.getIntegerArrayList("selected_details_traitements");
            nouveauxSoinsIds = savedInstanceState.getIntegerArrayList("nouveaux_details_ids");
            btnAjoutSoin.setText(savedInstanceState.getString("btn_ajout_soin_value"));
            evenement = savedInstanceState.getParcelable("evenement");
            evenementPrecedent = savedInstanceState.getParcelable("evenementPrecedent");
            editComment.setText(savedInstanceState.getString("commentaire"));
            first = savedInstanceState.getBoolean("firstSeance");
            previousMissing = savedInstanceState.getBoolean("previous");
            isTimeOk = savedInstanceState.getBoolean("isTimeOk");
            seanceNonRealisee.setChecked(savedInstanceState.getBoolean("seance_non_realisee"));
            checkVehicule.setChecked(savedInstanceState.getBoolean("seance_trajet_vehicule"));
            useNfc = savedInstanceState.getBoolean("useNfc");
            useBeacon = savedInstanceState.getBoolean("useBeacon");
        }
        else
        {
            loadSeance();
        }

        // Vehicle choice appears only for services that use vehicles; an event without a vehicle
        // inherits the one stored on the planning.
        if (service != null && service.isVehicules())
        {
            if (TextUtils.isEmpty(evenement.getVehiculeUtilise()))
                evenement.setVehiculeUtilise(planning.getVehiculeUtilise());

            List<Vehicule> vehicules = PlanningActivity.getVehicules(((DossierActivity) activity).getApplicationContext(), service.getId());
            if (vehicules != null && vehicules.size() > 0)
            {
                VehiculeAdapter adapter = new VehiculeAdapter(activity, vehicules);
                spinnerVehicule.setAdapter(adapter);
                // Preselects the spinner entry matching the event's vehicle registration.
                int offset = adapter.getItemPosition(evenement.getVehiculeUtilise());
                spinnerVehicule.setSelection(offset);
                spinnerVehicule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        Vehicule vehicule = (Vehicule) parent.getSelectedItem();
                        // Entries with a negative id are ignored; a real choice is copied to both
                        // the event and the planning, the planning is saved and times are
                        // recomputed.
                        if (vehicule.getId() >= 0)
                        {
                            String immatriculation = vehicule.getImmatriculation();
                            evenement.setVehiculeUtilise(immatriculation);
                            planning.setVehiculeUtilise(immatriculation);
                            PlanningActivity.updatePlanning(((DossierActivity)activity).getApplicationContext(), planning);
                            computeTimes();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        evenement.setVehiculeUtilise(null);
                    }
                });
                // The vehicle chooser is visible only while the personal-vehicle box is unticked;
                // ticking it clears the chosen vehicle and resets the spinner to its first entry.
                if (!checkVehicule.isChecked())
                    layoutChoixVehicule.setVisibility(View.VISIBLE);
                checkVehicule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked) {
                            evenement.setVehiculeUtilise(null);
                            spinnerVehicule.setSelection(0);
                        }
                        layoutChoixVehicule.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }
        // Computed after restore, since a restored event may differ from the one built above.
        final boolean isSeanceLiberale = evenement != null && evenement.isSeanceLiberale();
        // Existing events keep their own staff type when they have one; otherwise the current
        // user's type for this service is used.
        final int typePersonnelSeance = !nouvelle && evenement.getTypePersonnelSeance() > 0 ? evenement.getTypePersonnelSeance() : getTypePersonnel();

        // Leaves this screen for the list of planned visits; the listeners and lists set up below
        // are not attached in that case.
        if (shouldShowPrevus && patient.getEvenementsPrevus() != null && patient.getEvenementsPrevus().size() > 0) {
            ((DossierActivity)activity).showFragment(new EvenementsPrevusFragment());
            return;
        }

        // Ticking "not done" hides the soins, treatments and add-soin button, and unticking shows
        // them again.
        seanceNonRealisee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    setDetailsVisibility(View.GONE);
                else
                    setDetailsVisibility(View.VISIBLE);

                if(rootView != null)
                    rootView.invalidate();
            }
        });
        // For a new event, each soin passed in the arguments becomes a planned detail with ids -1,
        // -2, -3 and so on; with a care plan it also carries the plan's treatment, administration
        // and a quantity of "1".
        if (nouvelle)
        {
            if (soins != null && soins.size() > 0) {
                int i = 0;
                List<Detail> nouveauxDetails = new ArrayList<>();
                for(Soin s : soins) {
                    Detail detail = new Detail();
                    detail.setId(--i);
                    detail.setEvenementId(evenement.getId());
                    detail.setSoinId(s.getId());
                    detail.setEtat(Etat.Prévu.GetId());
                    if (planDeSoins != null) {
                        detail.setPlanDeSoins(planDeSoins);
                        detail.setTypesoin(planDeSoins.getType());
                        detail.setTraitement(planDeSoins.getTraitement());
                        detail.setAdministration(planDeSoins.getAdministration());
                        detail.setQuantite("1");
                    }
                    else
                        detail.setTypesoin(TypeSoin.Nursing.getId());
                    nouveauxDetails.add(detail);
                }
                evenement.setDetails(nouveauxDetails);
            }
            else {
                // INVISIBLE rather than GONE, so the list still takes up its space.
                listSoins.setVisibility(View.INVISIBLE);
            }

            // A care plan with a treatment adds one extra planned detail with id -1 and soin id
            // -1; getSoinLibelle returns the unknown-soin label for that soin id.
            if (!externalTraitement && planDeSoins != null && !StringUtils.isEmpty(planDeSoins.getTraitement())) {
                Detail detail = null;

                PlanDeSoins plan = planDeSoins;
                if (plan != null && !StringUtils.isEmpty(plan.getTraitement())) {
                    detail = new Detail();
                    detail.setId(-1);
                    detail.setEvenementId(evenement.getId());
                    detail.setSoinId(-1);
                    detail.setTraitement(plan.getTraitement());
                    detail.setPlanDeSoins(plan);
                    detail.setQuantite("1");
                    detail.setAdministration(plan.getAdministration());
                    detail.setTypesoin(plan.getType());
                    detail.setEtat(Etat.Prévu.GetId());
                }
                if (detail != null) {
                    List<Detail> details = evenement.getDetails();
                    details.add(detail);
                    evenement.setDetails(details);
                }
            }
        }
        if (getConfig() != null && WsVersion.isAtLeast("1.79.9.22")) {
            List<Detail> soins = evenement.getDetailsByType(Evenement.TypeDetail.SOIN);
            List<Detail> traitements = evenement.getDetailsByType(Evenement.TypeDetail.TRAITEMENT);
            showSoins(soins, isSeanceLiberale);
            if (!externalTraitement) {
                if (traitements.size() > 0) {
                    // Attaches stored care plans to treatments before the adapter builds its rows,
                    // since TraitementAdapter reads administration, posology and condition from
                    // the plan.
                    loadPlansDeSoins(traitements);
                    setTraitementsVisibility(View.VISIBLE);
                    traitementsAdapter = new TraitementAdapter(activity, traitements, selectedTraitementsIds, isSeanceLiberale);
                    listTraitements.setExpanded(true);
                    listTraitements.setAdapter(traitementsAdapter);
                    listTraitements.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                            final DetailAdapter.DetailItem item = traitementsAdapter.getItemAt(position);
                            final CheckBox box = (CheckBox)view.findViewById(R.id.item_detail_etat);

                            View dialog = LayoutInflater.from(activity).inflate(R.layout.dialog_traitement, null);
                            final TextView titreQuantite = (TextView) dialog.findViewById(R.id.dialog_traitement_quantite_title);
                            final EditText quantiteEdit = (EditText) dialog.findViewById(R.id.dialog_traitement_quantite_value);
                            TextView administration = (TextView) dialog.findViewById(R.id.dialog_traitement_administration_value);
                            TextView infosSup = (TextView) dialog.findViewById(R.id.dialog_traitement_infos_value);
                            TextView posologie = (TextView) dialog.findViewById(R.id.dialog_traitement_posologie_value);
                            final EditText commentaireEdit = (EditText) dialog.findViewById(R.id.dialog_traitement_comment_value);

                            // The quantity field clears itself on focus and shows the initial
                            // value as a hint; left empty on losing focus, it gets the initial
                            // value back.
                            final String quantiteInitiale = item.quantite;
                            if (item.detail != null) {
                                quantiteEdit.setText(quantiteInitiale);
                                quantiteEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (!hasFocus && TextUtils.isEmpty(quantiteEdit.getText().toString())) {
                                            quantiteEdit.setText(quantiteInitiale);
                                        }
                                        else if (hasFocus && quantiteEdit.getText().toString().equals(quantiteInitiale)) {
                                            quantiteEdit.setHint(quantiteInitiale);
                                            quantiteEdit.setText("");
                                        }
                                    }
                                });
                                administration.setText(item.detail.getAdministration());
                                PlanDeSoins plan = item.detail.getPlanDeSoins();
                                if (plan != null) {
                                    infosSup.setText(plan.getInfosComplete());
                                    posologie.setText(plan.getPosologie());
                                    if (!TextUtils.isEmpty(plan.getConditionParticuliere()))
                                        titreQuantite.setText(getContext().getString(R.string.dialog_traitement_quantite_title_detailed, plan.getConditionParticuliere()));
                                }
                            }
                            commentaireEdit.setText(item.commentaire);
                            traitementDialog = new AlertDialog.Builder(activity)
                                    .setCancelable(false)
                                    .setTitle(item.libelle)
                                    .setView(dialog)
                                    .setPositiveButton(R.string.administrer, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // An empty field keeps the initial quantity. For
                                            // example, clearing "2" and confirming still stores
                                            // "2".
                                            String newQuantity = TextUtils.isEmpty(quantiteEdit.getText().toString()) ? quantiteInitiale : quantiteEdit.getText().toString();
                                            if (item != null) {
                                                item.detail.setQuantite(newQuantity);
                                                item.quantite = newQuantity;
                                            }
                                            updateCommentaire(item, commentaireEdit.getText().toString(), false);
                                            // BUTTON_POSITIVE ticks the treatment and marks it
                                            // done or unscheduled, depending on the sign of its
                                            // id.
                                            updateEtat(item, box, true, which);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (item != null) {
                                                // Cancel restores the quantity and comment the item
                                                // was built with, then unticks the treatment if it
                                                // was ticked.
                                                item.detail.setQuantite(item.quantiteInitiale);
                                                item.quantite = item.quantiteInitiale;
                                            }
                                            updateCommentaire(item, item.commentaireInitial, false);
                                            updateEtat(item, box, true, which);
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    setTraitementsVisibility(View.GONE);
                }
            }
            else {
                setTraitementsVisibility(View.GONE);
            }
        }
        else {
            List<Detail> details = evenement.getDetailsByType(Evenement.TypeDetail.TOUT);
            showSoins(details, isSeanceLiberale);
            setTraitementsVisibility(View.GONE);
        }
        // Looked up again to attach the date and time listeners below.
        layoutFinSeance = (LinearLayout) rootView.findViewById(R.id.layout_fin_seance);
        LinearLayout layoutDebutSeance = (LinearLayout) rootView.findViewById(R.id.layout_debut_seance);
        LinearLayout layoutTempsTransport = (LinearLayout) rootView.findViewById(R.id.layout_temps_transport);
        LinearLayout layoutKilometrage = (LinearLayout) rootView.findViewById(R.id.layout_kilometrage);

        // Times can be edited only in declarative mode without NFC or beacon; otherwise tapping
        // the start shows a message.
        boolean modificationDateHeure = !useNfc && !useBeacon && isModeDeclaratif();
        if (modificationDateHeure)
        {
            if (tvDebut.isEnabled())
            {
                layoutDebutSeance.setOnClickListener(new DateTimeFieldPicker(activity, debut));
            }
        }
        else
        {
            layoutDebutSeance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity, R.string.seance_time_can_not_be_modified, Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (isModeDeclaratif())
            layoutFinSeance.setOnClickListener(new DateTimeFieldPicker(activity, fin));
        layoutTempsTransport.setOnClickListener(new TimePickerListener(activity, tempsPrecedent));
        layoutKilometrage.setOnClickListener(new MileageEditListener(activity));

        // The add button is enabled when any soin exists for the event's staff type or for the
        // current user's type.
        final boolean isAddSoinsVisible = hasSoins(typePersonnelSeance) || hasSoins(getTypePersonnel());
        if (isAddSoinsVisible) {
            btnAjoutSoin.setText(R.string.btn_ajout_soin);
            btnAjoutSoin.setEnabled(true);
            btnAjoutSoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoinSelectionDialog dialog = new SoinSelectionDialog();
                    // Request code 1 is the one onActivityResult checks for.
                    dialog.setTargetFragment(SeanceFragment.this, 1);
                    Bundle args = new Bundle();
                    args.putInt("typePersonnelSeance", typePersonnelSeance);
                    args.putInt("typePersonnel", getTypePersonnel());
                    args.putIntegerArrayList("nouveauxSoins", nouveauxSoinsIds);
                    args.putBoolean("isSeanceLiberale", isSeanceLiberale);
                    dialog.setArguments(args);
                    dialog.show(activity.getSupportFragmentManager(), null);
                }
            });
        }
        else {
            btnAjoutSoin.setText(R.string.btn_ajout_soin_empty);
            btnAjoutSoin.setEnabled(false);
        }

        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An event already synchronised (Traité) asks for confirmation before it is
                // validated again.
                if (evenement.getEtat() == Etat.Traité.GetId()) {
                    new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.alert_dialog_default_title)
                            .setMessage(R.string.alert_dialog_update_synchronized_event)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    validate();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
                else {
                    // Registers the event on the activity if the activity has none yet, before any
                    // validation path runs.
                    storeEvenement(evenement);
                    // A beacon-started visit can be validated here only while inside the region;
                    // NFC services pass control to the activity's NFC action instead of validating
                    // here.
                    if (service.isBeaconForPatient() && evenement.isStartedByBeacon()) {
                        if (!beaconOutOfRegion) {
                            validate();
                        }
                        else {
                            Toast.makeText(activity, "Validation en sortie de région uniquement", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (service.isNfc()) {
                        ((DossierActivity)activity).startNfcAction(-2707);
                    }
                    else {
                        validate();
                    }
                }
            }
        });
        btnAnnuler = (Button)rootView.findViewById(R.id.btnAnnuler);
        btnAnnuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel puts every detail back to Planning, drops new and selected items,
                // rebuilds both adapters from the event and reloads the fields.
                nouveauxSoinsIds.clear();
                selectedDetailsIds.clear();
                selectedTraitementsIds.clear();
                for (Detail d : evenement.getDetails()) {
                    d.setEtat(Etat.Planning.GetId());
                }
                evenement.getNouveauxDetails().clear();
                btnAjoutSoin.setText(R.string.btn_ajout_soin);
                if (soinsAdapter != null) {
                    soinsAdapter.clearItems();
                    soinsAdapter.addDetails(evenement.getDetailsByType(Evenement.TypeDetail.SOIN));
                    soinsAdapter.notifyDataSetChanged();
                }
                if (traitementsAdapter != null) {
                    traitementsAdapter.clearItems();
                    traitementsAdapter.addDetails(evenement.getDetailsByType(Evenement.TypeDetail.TRAITEMENT));
                    traitementsAdapter.notifyDataSetChanged();
                }
                evenement.setNotes("");
                loadSeance();
            }
        });
        // Without create or update permission the whole view is disabled and none of the start
        // logic below runs.
        if (!canCreate() && !canUpdate()) {
            AppUtils.setViewEnabled(rootView, false);
        }
        else if (planning != null)
        {
            // Outside declarative mode: a visit already running shows only Valider; otherwise both
            // buttons are hidden until the visit is started by saveEvenement, after a dialog or at
            // once with NFC.
            if (!isModeDeclaratif()) {
                if (evenement.isEnCours()) {
                    tvDebut.setText(evenement.getDate());
                    btnAnnuler.setVisibility(View.GONE);
                    btnValider.setVisibility(View.VISIBLE);
                }
                else {
                    btnAnnuler.setVisibility(View.GONE);
                    btnValider.setVisibility(View.GONE);
                    if (!useNfc) {
                        int titre = R.string.alert_dialog_start_event_title;
                        int message = R.string.alert_dialog_start_event_message;
                        // Events already done get the update wording instead of the start wording.
                        if (!nouvelle && (evenement != null && Etat.getEtatsRealises().contains(evenement.getEtat()))) {
                            titre = R.string.alert_dialog_update_event_title;
                            message = R.string.alert_dialog_update_event_message;
                        }
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(titre)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveEvenement();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which){

                                    }
                                })
                                .create();
                        dialog.show();
                    }
                    else {
                        saveEvenement();
                    }
                }
            } else {
                btnAnnuler.setVisibility(View.VISIBLE);
                btnValider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Open dialogs are dismissed on pause so they are not left attached to a window that is
        // being torn down.
        if (traitementDialog != null && traitementDialog.isShowing())
            traitementDialog.dismiss();

        if (commentDialog != null && commentDialog.isShowing())
            commentDialog.dismiss();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Stops a pending web-service call once the fragment is no longer visible.
        if(soapTask != null) soapTask.cancel(true);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here are read back in initData; field texts are saved as shown, so computeTimes can
        // reparse them after recreation.
        outState.putString("debut_seance", tvDebut.getText().toString());
        outState.putString("fin_seance", tvFin.getText().toString());
        outState.putString("temps_transport", tvTempsTransport.getText().toString());
        outState.putString("kilometrage", tvKilometrage.getText().toString());
        outState.putIntegerArrayList("selected_details", selectedDetailsIds);
        outState.putIntegerArrayList("selected_details_traitements", selectedTraitementsIds);
        outState.putIntegerArrayList("nouveaux_details_ids", nouveauxSoinsIds);
        outState.putString("btn_ajout_soin_value", btnAjoutSoin.getText().toString());
        outState.putParcelable("planning", planning);
        outState.putParcelable("evenement", evenement);
        outState.putParcelable("evenementPrecedent", evenementPrecedent);
        outState.putString("commentaire", editComment.getText().toString());
        outState.putBoolean("firstSeance", first);
        outState.putBoolean("previous", previousMissing);
        outState.putBoolean("isTimeOk", isTimeOk);
        outState.putBoolean("seance_non_realisee", seanceNonRealisee.isChecked());
        outState.putBoolean("seance_trajet_vehicule", checkVehicule.isChecked());
        outState.putBoolean("useNfc", useNfc);
        outState.putBoolean("useBeacon", useBeacon);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answer from SoinSelectionDialog; the returned ids replace earlier picks, and the button
        // shows how many were picked.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> soins = data.getIntegerArrayListExtra("soins");
            nouveauxSoinsIds = soins;
            if(soins != null && soins.size() > 0) {
                int value = soins.size();
                btnAjoutSoin.setText(getResources().getQuantityString(R.plurals.nouveaux_soins, value, value));
                List<Detail> nouveauxDetails = copyDetails(nouveauxSoinsIds);
                evenement.setNouveauxDetails(nouveauxDetails);
            }
            else {
                btnAjoutSoin.setText(R.string.btn_ajout_soin);
            }
        }
    }

    @Override
    public final void deliver(Object result) {
        // The entry key names the web service that answered: the JSON variant returns the stored
        // event, and the older one returns its id.
        final KeyValueEntry entry = (KeyValueEntry)result;
        if (entry.key.equals("ValideEvenementJSON") && entry.getValue() instanceof SoapPrimitive) {
            SoapPrimitive soapPrimitive = (SoapPrimitive)entry.getValue();
            if (!TextUtils.isEmpty(soapPrimitive.toString())) {
                // The server's copy replaces the local one: the local event is deleted by its
                // current id and the returned event is inserted, marked Traité.
                Evenement evenement = new com.google.gson.Gson().fromJson(soapPrimitive.toString(), Evenement.class);
                if (evenement != null) {
                    evenement.setEtat(Etat.Traité.GetId());
                    evenementDto = new EvenementDto(activity.getApplicationContext());
                    evenementDto.open();
                    try {
                        evenementDto.delete(this.evenement);
                        evenementDto.insert(evenement);
                    } catch (SQLException e) {
                        e.getMessage();
                    } finally {
                        evenementDto.close();
                    }
                }
            }
        }
        else if (entry.key.equals("ValideEvenement") && entry.getValue() instanceof SoapPrimitive) {
            // A non-negative id is the server id; the local event takes it if different, is marked
            // Traité and updated.
            int value = Integer.valueOf(((SoapPrimitive)entry.getValue()).toString());
            if (value >= 0) {
                if (evenement.getId() != value) {
                    evenement.setId(value);
                }
                evenement.setEtat(Etat.Traité.GetId());
                evenementDto = new EvenementDto(activity.getApplicationContext());
                evenementDto.open();
                try {
                    evenementDto.update(evenement);
                } catch (SQLException e) {
                    e.getMessage();
                } finally {
                    evenementDto.close();
                }
            }
        }
        // Showing the next fragment can fail with IllegalStateException when the activity's state
        // is already saved; the planning activity is then launched instead. The beacon
        // notification is sent either way.
        try {
            ((DossierActivity) activity).showFragment(new InfosPagerFragment());
        } catch (IllegalStateException e) {
            AppUtils.launchActivity(activity, PlanningActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        finally {
            if (useBeacon)
                AppUtils.sendNotification(activity, activity.getString(R.string.notification_seance_validee, patient.getCiviliteNom()), true);
        }
    }

    final void computeTimes() {
        // Times come from the field texts, so the fields must hold valid "yyyy-MM-dd HH:mm:ss"
        // values before this runs.
        Date start = DateUtils.parseDate(tvDebut.getText().toString(), "yyyy-MM-dd HH:mm:ss");
        // The end is the end field only in declarative mode for a visit not running; otherwise it
        // is the current time.
        Date end = isModeDeclaratif() && (evenement == null || !evenement.isEnCours())
                ? DateUtils.parseDate(tvFin.getText().toString(), "yyyy-MM-dd HH:mm:ss")
                : GregorianCalendar.getInstance().getTime();
        Date transport = DateUtils.parseTimeToday(tvTempsTransport.getText().toString());
        // With the previous visit missing, transport becomes a date-time: the field's time added
        // to the planning date for new events, or to the event date otherwise.
        if (previousMissing) {
            end = evenement.isEnCours() ? end : DateUtils.parseDate(tvFin.getText().toString(), "yyyy-MM-dd HH:mm:ss");
            if (nouvelle) {
                transport = DateUtils.addTime(DateUtils.formatDateInt(this.planning.getId(), "yyyy-MM-dd HH:mm:ss"), tvTempsTransport.getText().toString());
                refreshPrecedent(start);
            }
            else {
                transport = DateUtils.addTime(evenement.getDate(), tvTempsTransport.getText().toString());
            }
        }
        // Duration is end minus start, formatted by DateUtils; for example 09:00 to 09:45 gives 45
        // minutes.
        String duration = DateUtils.formatDifference(end, start);
        // When a previous event is known, it is replaced by the planning's last done event if
        // there is one.
        if (evenementPrecedent != null) {
            Evenement old = planning.getDernierEvenementRealise();
            if( old != null )
                evenementPrecedent = old;
        }
        // For new events the previous event and the first flag depend on the chosen start, so they
        // are recomputed from it.
        if( nouvelle )
            refreshPrecedent(start);

        // une séance ne peut pas finir avant son début ni durer plus de 6 heures
        boolean isDurationInvalid = end.getTime() < start.getTime() || DateUtils.getHoursBetween(start, end) > 6L;
        // Failing the check sets isTimeOk false and returns before the event is changed, so
        // validate stops on its own time check. For example a start of 10:00 with an end of 09:30
        // fails.
        if (isDurationInvalid) {
            if (isModeDeclaratif()) {
                Toast.makeText(activity, R.string.error_time_not_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.error_time_not_ok_non_declaratif, Toast.LENGTH_SHORT).show();
            }
            isTimeOk = false;
            return;
        }
        isTimeOk = true;

        // An event without a round takes the planning id, or its own date as an integer when there
        // is no planning; the same value becomes its planning id.
        if (evenement.getTourneeId() == 0) {
            int tourneeId = planning != null ? planning.getId() : DateUtils.toDateInt(evenement.getDatetime());
            evenement.setTourneeId(tourneeId);
            evenement.setPlanningId(tourneeId);
        }
        // The session-date id follows the computed start, so moving the start to another day moves
        // the event to that day's id.
        evenement.setDateSeanceId(DateUtils.toDateInt(start));
        evenement.setDate(DateUtils.formatDate(start, "yyyy-MM-dd HH:mm:ss"));
        evenement.setNotes(editComment.getText().toString());
        evenement.setDuree(duration);
        if (StringUtils.isEmpty(evenement.getUserId())) {
            evenement.setUserId(utilisateur.getId());
            evenement.setUserLibelle(utilisateur.getNomPrenom());
        }
        // Transport time and mileage describe the trip to this visit. When the previous event is
        // done they are stored on it and cleared here; otherwise they stay on this event, which
        // links to the previous one.
        if (first && evenementPrecedent != null) {
            if (Etat.getEtatsRealises().contains(evenementPrecedent.getEtat())) {
                if (nouvelle) {
                    evenementSuivant = planning.getEvenementSuivant(evenement);
                    if (evenementSuivant != null && Etat.getEtatsRealises().contains(evenementSuivant.getEtat())) {
                        // For a new event inserted before a done next event, trip values already
                        // on the previous event go either to this event or to the next one,
                        // depending on which type is paid.
                        if (!evenement.getTypeEvenement().isPaye() && evenementSuivant.getTypeEvenement().isPaye()) {
                            evenement.setTempsTransport(evenementPrecedent.getTempsTransport());
                            evenement.setNbkm(evenementPrecedent.getNbkm());
                        }
                        else {
                            evenementSuivant.setTempsTransport(evenementPrecedent.getTempsTransport());
                            evenementSuivant.setNbkm(evenementPrecedent.getNbkm());
                        }
                    }
                }
                // A round-start marker has its duration cleared when it takes the trip values.
                if (evenementPrecedent.getTypeEvenementId() == TypeEvenement.Type.BALISE_DEBUT.getId()) {
                    evenementPrecedent.setDuree(null);
                }
                evenement.setTempsTransport(null);
                evenementPrecedent.setTempsTransport(DateUtils.formatDate(transport, "yyyy-MM-dd HH:mm:ss"));
                evenementPrecedent.setNbkm(Float.parseFloat(tvKilometrage.getText().toString()));
            }
            else {
                evenement.setTempsTransport(DateUtils.formatDate(transport, "yyyy-MM-dd HH:mm:ss"));
                evenement.setNbkm(Float.parseFloat(tvKilometrage.getText().toString()));
                evenement.setPreviousEventId(evenementPrecedent.getId());
            }
        }
        else {
            evenement.setTempsTransport(DateUtils.formatDate(transport, "yyyy-MM-dd HH:mm:ss"));
            evenement.setNbkm(Float.parseFloat(tvKilometrage.getText().toString()));
        }

        // Records whether the personal-vehicle box is ticked.
        evenement.setVehicp(checkVehicule.isChecked());
        // A new event needs a planning row for its round; one is created in state Nouveau when
        // none exists for this user.
        if (nouvelle) {
            PlanningDto planningDto = new PlanningDto(activity);
            planningDto.open();
            try {
                Planning found = planningDto.get(evenement.getTourneeId(), utilisateur.getId());
                if (found == null) {
                    found = new Planning();
                    found.setId(evenement.getTourneeId());
                    found.setUserId(utilisateur.getId());
                    found.setEtat(Etat.Nouveau.GetId());
                    planningDto.insert(found);
                }
            } catch (Exception e) {
                e.getMessage();
            } finally {
                planningDto.close();
            }
        }
    }

    private void refreshPrecedent(Date debut) {
        // Previous event is the planning's last one before the given start; first holds only if
        // such an event exists and the planning says the first paid event starts there.
        this.evenementPrecedent = planning.getEvenementPrecedentBefore(debut);
        this.first = this.evenementPrecedent != null && planning.isFirstEventPaid(debut);
    }

    private void sendValidation(Evenement evenement, Evenement precedent, Evenement suivant) {
        // Events failing isValid are not sent. Neighbours are sent as JSON only when given;
        // otherwise their parameters are null.
        if (evenement != null && evenement.isValid()) {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            String evenementJSON = new com.google.gson.Gson().toJson(evenement);
            String precedentJSON = precedent != null ? new com.google.gson.Gson().toJson(precedent) : null;
            String suivantJSON = suivant != null ? new com.google.gson.Gson().toJson(suivant) : null;
            params.put("jsonEvent", evenementJSON);
            params.put("jsonPreviousEvent", precedentJSON);
            params.put("jsonNextEvent", suivantJSON);
            // Service name depends on the web-service version; deliver tells the two answers apart
            // by this key.
            String webService = getConfig() != null && WsVersion.isAtLeast("1.79.9.22") ? "ValideEvenementJSON" : "ValideEvenement";
            // Sends with the application's stored credentials and a progress message; the result
            // comes back in deliver.
            soapTask = new WsServiceTask(activity, this, ((TeltatorApplication)activity.getApplication()).credentials, webService, params, true, "Envoi des données");
            soapTask.execute();
        }
        else {
            Toast.makeText(activity, R.string.evenement_not_valid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the patient-visit event type; on a database error it reports to ACRA and returns null.
     */
    private TypeEvenement loadTypeEvenement() {
        TypeEvenementDto typeEvenementDto = new TypeEvenementDto(activity.getApplicationContext());
        typeEvenementDto.open();
        try {
            return typeEvenementDto.get(TypeEvenement.Type.VISITE_PATIENT.getId());
        } catch (SQLException e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            typeEvenementDto.close();
        }
        return null;
    }

    /**
     * Builds one unscheduled nursing detail per soin id that exists in the database, each with id
     * -1 and the current event id. Missing soins are skipped; any other failure returns null.
     */
    private List<Detail> copyDetails(List<Integer> selectedSoins) {
        List<Detail> detailsRealises = new ArrayList<>();
        soinDto = new SoinDto(activity.getApplicationContext());
        soinDto.open();
        try {
            Soin soin;
            Detail detail;
            for (Integer selectedSoinId : selectedSoins) {
                int soinId = selectedSoinId;
                soin = null;
                try {
                    soin = soinDto.get(soinId);
                } catch (SQLException e2) {
                    ACRA.getErrorReporter().handleException(e2);
                }
                if (soin != null) {
                    detail = new Detail();
                    detail.setId(-1);
                    detail.setEvenementId(evenement.getId());
                    detail.setSoinId(soinId);
                    detail.setEtat(Etat.NonPrévu.GetId());
                    detail.setTypesoin(TypeSoin.Nursing.getId());
                    detailsRealises.add(detail);
                }
            }
        } catch (Exception e) {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
            detailsRealises = null;
        } finally {
            soinDto.close();
        }
        return detailsRealises;
    }

    /**
     * Fills the time, mileage, comment and checkbox fields from the event and marks its done
     * details as selected; for a new event it only sets start and end.
     */
    private void loadSeance() {

        if (!nouvelle ) {
            if( evenement.getEtat() == Etat.Annulé.GetId() ) {
                seanceNonRealisee.setChecked(true);
                // validate stores "prefix | comment" for cancelled visits; keeping the second
                // field shows only the user's comment again.
                evenement.setNotes(StringUtils.secondPipeField(evenement.getNotes()));
                setDetailsVisibility(View.GONE);
            } else {
                seanceNonRealisee.setChecked(false);
                setDetailsVisibility(View.VISIBLE);
            }
            String kilometrage;
            // Start: the stored date for a running visit, the planned date in declarative mode,
            // otherwise now. The end adds the planned duration to it.
            if (evenement.isEnCours()) {
                debut = DateUtils.parseDate(evenement.getDate(), "yyyy-MM-dd HH:mm:ss");
            } else if (isModeDeclaratif()) {
                debut = DateUtils.parseDate(evenement.getDatePlan(), "yyyy-MM-dd HH:mm:ss");
            } else {
                debut = GregorianCalendar.getInstance().getTime();
            }
            fin = DateUtils.addTimeOfDay(debut, DateUtils.parseDate(evenement.getDureePlan(), "yyyy-MM-dd HH:mm:ss"));
            tempsPrecedent = DateUtils.parseDate(evenement.getTempsTransportPlan(), "yyyy-MM-dd HH:mm:ss");
            // Done visits show their real start and duration; transport and mileage come from the
            // previous event when it carries them.
            if (Etat.getEtatsRealises().contains(evenement.getEtat())) {
                debut = DateUtils.parseDate(evenement.getDate(), "yyyy-MM-dd HH:mm:ss");
                fin = DateUtils.addTimeOfDay(DateUtils.parseDate(evenement.getDate(), "yyyy-MM-dd HH:mm:ss"), DateUtils.parseDate(evenement.getDuree(), "yyyy-MM-dd HH:mm:ss"));
                if (first && evenementPrecedent != null) {
                    tempsPrecedent = DateUtils.parseDate(evenementPrecedent.getTempsTransport(), "yyyy-MM-dd HH:mm:ss");
                    kilometrage = String.valueOf(evenementPrecedent.getNbkm());
                } else {
                    tempsPrecedent = DateUtils.parseDate(evenement.getTempsTransport(), "yyyy-MM-dd HH:mm:ss");
                    kilometrage = String.valueOf(evenement.getNbkm());
                }
            }
            else {
                // Not-done visits show the planned mileage.
                kilometrage =  String.valueOf(evenement.getNbkmPlan());
            }
            checkVehicule.setChecked(evenement.isVehicp());

            tvDebut.setText(DateUtils.formatDate(debut, "yyyy-MM-dd HH:mm:ss"));
            tvFin.setText(DateUtils.formatDate(fin, "yyyy-MM-dd HH:mm:ss"));
            tvTempsTransport.setText(DateUtils.formatTime(tempsPrecedent));
            tvKilometrage.setText(kilometrage);
            if( !StringUtils.isEmpty(evenement.getNotes()) )
                editComment.setText(evenement.getNotes());
            else
                editComment.setText("");

            // The same version split as in initData; done details are added to the selected lists,
            // which the adapters read.
            if (getConfig() != null && WsVersion.isAtLeast("1.79.9.22")) {
                List<Detail> soins = evenement.getDetailsByType(Evenement.TypeDetail.SOIN);
                List<Detail> traitements = evenement.getDetailsByType(Evenement.TypeDetail.TRAITEMENT);
                if( !soins.isEmpty() ) {
                    for (Detail d : soins) {
                        if (Etat.getEtatsRealises().contains(d.getEtat()))
                            selectedDetailsIds.add(d.getId());
                    }
                }
                if (!traitements.isEmpty()) {
                    for (Detail d : traitements) {
                        if (Etat.getEtatsRealises().contains(d.getEtat()))
                            selectedTraitementsIds.add(d.getId());
                    }
                }
            } else {
                List<Detail> details = evenement.getDetailsByType(Evenement.TypeDetail.TOUT);
                if( !details.isEmpty() ) {
                    for( Detail d : details ) {
                        if(Etat.getEtatsRealises().contains(d.getEtat())) {
                            selectedDetailsIds.add(d.getId());
                        }
                    }
                }
            }
        } else {
            // A new visit cannot be marked as not done; its start and end both default to now, or
            // to the planning's date when the previous visit is missing.
            seanceNonRealisee.setVisibility(View.GONE);
            Date now = previousMissing && planning != null ? DateUtils.parseDateInt(planning.getId()) : GregorianCalendar.getInstance().getTime();
            debut = fin = now;
            tvDebut.setText(DateUtils.formatDate(debut, "yyyy-MM-dd HH:mm:ss"));
            tvFin.setText(DateUtils.formatDate(fin, "yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Lists are touched only if their adapter exists, so hidden lists stay hidden; the add button
     * always follows.
     */
    private void setDetailsVisibility(int visibility) {
        if (soinsAdapter != null)
            setSoinsVisibility(visibility);
        if (traitementsAdapter != null)
            setTraitementsVisibility(visibility);
        btnAjoutSoin.setVisibility(visibility);
    }

    private void setSoinsVisibility(int visibility) {
        tvSoinsTitle.setVisibility(visibility);
        listSoins.setVisibility(visibility);
    }

    private void setTraitementsVisibility(int visibility) {
        tvTraitementsTitle.setVisibility(visibility);
        listTraitements.setVisibility(visibility);
    }

    /**
     * An empty list hides the soin section; otherwise a new adapter is bound to the shared
     * selected-id list.
     */
    private void showSoins(List<Detail> detailsSoins, boolean isSeanceLiberale) {
        if (detailsSoins.size() > 0) {
            setSoinsVisibility(View.VISIBLE);
            soinsAdapter = new DetailAdapter(activity, detailsSoins, selectedDetailsIds, isSeanceLiberale);
            listSoins.setExpanded(true);
            listSoins.setAdapter(soinsAdapter);
            listSoins.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A plain click toggles the soin between done and not done through updateEtat.
                    DetailAdapter.DetailItem item = soinsAdapter.getItemAt(position);
                    CheckBox box = (CheckBox)view.findViewById(R.id.item_detail_etat);
                    TextView detailLibelle = (TextView)view.findViewById(R.id.item_detail_libelle);
                    detailLibelle.setSelected(true);
                    updateEtat(item, box, false, 0);
                }
            });
            // A long click opens a comment dialog: Valider stores the text, Supprimer restores the
            // item's initial comment, and Cancel keeps it as is.
            listSoins.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final DetailAdapter.DetailItem item = soinsAdapter.getItemAt(position);

                    View dialog = LayoutInflater.from(activity).inflate(R.layout.dialog_commentaire_detail, null);
                    final EditText commentaireEdit = (EditText) dialog.findViewById(R.id.edit_comment_detail);
                    commentaireEdit.setText(item.commentaire);

                    commentDialog = new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setTitle("Ajout de commentaire")
                            .setView(dialog)
                            .setPositiveButton(R.string.btn_valider, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String examComment = commentaireEdit.getText().toString();
                                    updateCommentaire(item, examComment, true);
                                }
                            })
                            .setNeutralButton(android.R.string.cancel, null)
                            .setNegativeButton(R.string.btn_supprimer, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateCommentaire(item, item.commentaireInitial, true);
                                }
                            })
                            .show();

                    CheckBox checkbox = (CheckBox)view.findViewById(R.id.item_detail_etat);
                    // The long click counts as consumed when the row has no checkbox or it is
                    // ticked; otherwise it returns false.
                    return checkbox == null || checkbox.isChecked();
                }
            });
        } else
            setSoinsVisibility(View.GONE);
    }

    /**
     * Details that already have a plan, or have no positive plan id, are skipped; the others get
     * their plan from the database when one is found.
     */
    private void loadPlansDeSoins(List<Detail> details) {
        if (details != null && details.size() > 0) {
            PlanDeSoinsDto planDeSoinsDto = new PlanDeSoinsDto(getApplicationInstance());
            planDeSoinsDto.open();
            try {
                for (Detail d : details) {
                    if (d.getPlanDeSoins() != null || d.getIdPlanDeSoin() == null || d.getIdPlanDeSoin() <= 0)
                        continue;
                    PlanDeSoins plan = planDeSoinsDto.get(d.getIdPlanDeSoin());
                    if (plan != null)
                        d.setPlanDeSoins(plan);
                }
            } catch (net.sqlcipher.SQLException e) {
                e.getMessage();
            } finally {
                planDeSoinsDto.close();
            }
        }
    }

    /**
     * For treatments, which says which dialog button was pressed. For soins, the checkbox state is
     * flipped. Ids above zero move between Réalisé and Planning; others move between NonPrévu and
     * Prévu.
     */
    private void updateEtat(DetailAdapter.DetailItem item, CheckBox box, boolean isTraitement, int which) {
        if (item == null || item.detail == null) return;
        Etat newEtat = null;
        boolean updateDuree = true;
        if (isTraitement) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                newEtat = item.detail.getId() > 0 ? Etat.Réalisé : Etat.NonPrévu;
                int realiseId = item.detail.getId();
                if (!selectedTraitementsIds.contains(realiseId)) {
                    selectedTraitementsIds.add(realiseId);
                }
                box.setChecked(true);
            }
            else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Cancelling on an unticked treatment changes nothing and skips the time
                // recomputation.
                if (!box.isChecked()) {
                    updateDuree = false;
                } else {
                    newEtat = item.detail.getId() > 0 ? Etat.Planning : Etat.Prévu;
                    int i = indexOfDetail(selectedTraitementsIds, item.detail);
                    selectedTraitementsIds.remove(i);
                    box.setChecked(false);
                }
            }
        }
        else {
            if (box.isChecked()) {
                box.setChecked(false);
                newEtat = item.detail.getId() > 0 ? Etat.Planning : Etat.Prévu;
                int i = indexOfDetail(selectedDetailsIds, item.detail);
                selectedDetailsIds.remove(i);
            }
            else {
                box.setChecked(true);
                newEtat = item.detail.getId() > 0 ? Etat.Réalisé : Etat.NonPrévu;
                int realiseId = item.detail.getId();
                selectedDetailsIds.add(realiseId);
            }
        }
        if (newEtat != null) {
            item.detail.setEtat(newEtat.GetId());
            item.etat = newEtat.GetId();
        }
        // Rows are redrawn from the updated items, and times are recomputed so any ticking or
        // unticking also checks and stores the times.
        refreshAdapters();
        if (updateDuree)
            computeTimes();
    }


    /**
     * Unscheduled events get ids below zero. For example, a lowest stored id of -3 gives -4; a
     * positive or zero result is treated as 0 and gives -1.
     */
    private int nextNonPrevuId()
    {
        evenementDto = new EvenementDto(activity.getApplicationContext());
        evenementDto.open();
        int lastId = 0;
        try
        {
            lastId = evenementDto.getLastIdEvenementsNonPrevus();
            lastId = lastId > 0 ? 0 : lastId;
        }
        catch (SQLException e)
        {
        }
        finally
        {
            evenementDto.close();
        }
        return lastId - 1;
    }

    /**
     * Returns the first end-of-round marker of the user's round in the sort order of Evenement, or
     * null when there is none or on a database error.
     */
    private Evenement findBaliseFin(int tourneeId)
    {
        evenementDto = new EvenementDto(activity.getApplicationContext());
        evenementDto.open();
        Evenement baliseFin = null;
        try
        {
            List<Evenement> evenements = evenementDto.getList(utilisateur.getId(), tourneeId);
            if (evenements != null && evenements.size() > 0)
            {
                Collections.sort(evenements);
                for (Evenement e : evenements)
                {
                    if (e.getTypeEvenementId() == TypeEvenement.Type.BALISE_FIN.getId())
                    {
                        baliseFin = e;
                        break;
                    }
                }
            }
        }
        catch (SQLException e)
        {
            e.getMessage();
        }
        finally
        {
            evenementDto.close();
        }
        return baliseFin;
    }

    /**
     * Same clamp as nextNonPrevuId: positive results become 0. validate then pre-decrements from
     * this value, so new details get ids below it.
     */
    private int getLastDetailId(Evenement evenement)
    {
        int lastId = 0;
        DetailDto detailDto = new DetailDto(activity.getApplicationContext());
        detailDto.open();
        try {
            lastId = detailDto.getLastId(evenement);
            lastId = lastId > 0 ? 0 : lastId;
        } catch (SQLException e) {
        } finally {
            detailDto.close();
        }
        return lastId;
    }

    /**
     * Wraps each Detail in a DetailItem built once, at construction or in addDetails. The checkbox
     * shows the item state and is forced on when its id is in selectedIds.
     */
    public class DetailAdapter extends BaseAdapter
    {
        protected List<DetailItem> items = new ArrayList<>();
        protected Context context;
        protected List<Integer> selectedIds;
        protected boolean seanceLiberale;

        public DetailAdapter(Context context, List<Detail> details, List<Integer> selectedIds, boolean seanceLiberale) {
            this.context = context;
            // Kept by reference, so updates to the fragment's selected lists show after
            // notifyDataSetChanged.
            this.selectedIds = selectedIds;
            this.seanceLiberale = seanceLiberale;
            for (Detail d : details) {
                items.add(new DetailItem(d));
            }
        }

        public final void clearItems() {
            this.items.clear();
        }

        public final void addDetails(List<Detail> details) {
            for (Detail d : details)
                this.items.add(new DetailItem(d));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public final DetailItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.list_item_detail, parent, false);
            }
            DetailItem item = getItemAt(position);
            CheckBox box = (CheckBox)row.findViewById(R.id.item_detail_etat);
            // Realised, moved and unscheduled states tick the box; cancelled and postponed ones
            // disable it; other states untick it.
            if (item.etat == Etat.Réalisé.GetId() || item.etat == Etat.Déplacé.GetId() || item.etat == Etat.NonPrévu.GetId())
            {
                box.setChecked(true);
            }
            else if (item.etat == Etat.Annulé.GetId() || item.etat == Etat.Reporté.GetId())
            {
                box.setEnabled(false);
            }
            else
            {
                box.setChecked(false);
            }
            if (selectedIds.contains(item.id)) {
                box.setChecked(true);
            }
            TextView tvLibelle = (TextView)row.findViewById(R.id.item_detail_libelle);
            tvLibelle.setText(item.libelle);
            TextView tvComment = (TextView)row.findViewById(R.id.item_detail_comment);
            tvComment.setText(item.commentaire);
            return row;
        }

        /**
         * Snapshot of a detail for one row; libelle is resolved once from the soin table, and the
         * initial comment and quantity are kept so dialogs can restore them.
         */
        final class DetailItem {
            public int id;
            public String libelle;
            public String commentaireInitial;
            public String commentaire;
            public int etat;
            public Detail detail;
            public int typeSoin;
            public String quantiteInitiale;
            public String quantite;

            /**
             * Items are equal when ids match, so two details with the same id count as the same
             * item.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj == null) return false;
                if (!(obj instanceof DetailItem)) return false;
                DetailItem item = (DetailItem)obj;
                return id == item.id;
            }

            @Override
            public int hashCode() {
                return id;
            }

            DetailItem(Detail detail) {
                this.id = detail.getId();
                this.libelle = "";

                // The label depends on the care type; for other type values it stays an empty
                // string.
                switch (detail.getTypesoin()) {
                    // soin seul
                    case 3:
                    case 4: {
                        this.libelle = getSoinLibelle(detail.getSoinId());
                    } break;
                    // soin associé à un traitement
                    case 5: {
                        String libSoin = getSoinLibelle(detail.getSoinId());
                        String libTrait = !StringUtils.isEmpty(detail.getTraitement()) ? detail.getTraitement() : getResources().getString(R.string.traitement_inconnu);
                        String administration = detail.getAdministration();
                        if (!StringUtils.isEmpty(administration))
                            this.libelle = String.format("%s + %s (%s)", libSoin, libTrait, administration);
                        else
                            this.libelle = String.format("%s + %s", libSoin, libTrait);
                    } break;
                    // traitement seul
                    case 6: {
                        this.libelle = !StringUtils.isEmpty(detail.getTraitement()) ? detail.getTraitement() : getResources().getString(R.string.traitement_inconnu);
                    } break;
                    default:
                        break;
                }
                // Current and initial values start equal; dialogs change only the current ones.
                this.commentaire = this.commentaireInitial = detail.getCommentaire();
                this.etat = detail.getEtat();
                this.detail = detail;
                this.typeSoin = detail.getTypesoin();
                this.quantite = this.quantiteInitiale = detail.getQuantite();
            }

        }

        /**
         * Looks up a soin's label; id -1 returns the unknown-soin label without a query. Liberal
         * sessions use the staff-type lookup and the label with cotation.
         */
        private String getSoinLibelle(int id) {
            String result = getResources().getString(R.string.soin_inconnu);
            if (id == -1)
                return result;
            SoinDto dto = new SoinDto(context);
            dto.open();
            try {
                if (seanceLiberale) {
                    int typePersonnel = utilisateur.getTypePersonnelGroupe(service);
                    Soin soin = dto.get(id, typePersonnel, null);
                    if (soin != null)
                        result = soin.getLibelleWithCotation();
                }
                else {
                    Soin soin = dto.get(id);
                    if (soin != null)
                        result = soin.getLibelle();
                }
            } catch (SQLException e) {
                ACRA.getErrorReporter().handleException(e);
            } catch (Exception e) {
                // Errors other than SQLException give a label naming the missing id.
                result = getResources().getString(R.string.soin_inconnu_id, id);
            } finally {
                dto.close();
            }
            return result;
        }
    }

    /**
     * Same items and checkbox rules as DetailAdapter, drawn with the treatment layout and plan
     * data.
     */
    public final class TraitementAdapter extends DetailAdapter {

        TraitementAdapter(Context context, List<Detail> details, List<Integer> selectedIds, boolean seanceLiberale) {
            super(context, details, selectedIds, seanceLiberale);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.list_item_detail_traitement, parent, false);
            }
            DetailItem item = getItemAt(position);
            CheckBox box = (CheckBox)row.findViewById(R.id.item_detail_etat);
            if (item.etat == Etat.Réalisé.GetId() || item.etat == Etat.Déplacé.GetId() || item.etat == Etat.NonPrévu.GetId())
            {
                box.setChecked(true);
            }
            else if (item.etat == Etat.Annulé.GetId() || item.etat == Etat.Reporté.GetId())
            {
                box.setEnabled(false);
            }
            else
            {
                box.setChecked(false);
            }
            if (selectedIds.contains(item.id)) {
                box.setChecked(true);
            }
            TextView tvLibelle = (TextView)row.findViewById(R.id.item_detail_libelle);
            TextView tvAdministration = (TextView)row.findViewById(R.id.item_detail_mode_administration);
            TextView tvCondition = (TextView)row.findViewById(R.id.item_detail_condition);
            TextView tvPosologie = (TextView)row.findViewById(R.id.item_detail_posologie);
            TextView tvComment = (TextView)row.findViewById(R.id.item_detail_comment);
            // Administration, posology and condition come from the care plan when present; without
            // one, posology reads "Traitement ponctuel".
            String traitementLibelle = item.detail.getTraitement();

            String traitementAdministration = item.detail.getAdministration();
            String traitementInfos = item.commentaire;
            String traitementCondition = null;
            String traitementPosologie = "Traitement ponctuel";
            PlanDeSoins plan = item.detail.getPlanDeSoins();
            if (plan != null) {
                traitementAdministration = plan.getAdministration();
                traitementPosologie = plan.getPosologie();
                traitementCondition = plan.getConditionParticuliere();
            }
            // The quantity is shown in brackets before the treatment, for example "[2] " followed
            // by the treatment name.
            tvLibelle.setText(String.format("[%s] %s", item.quantite, traitementLibelle));
            tvAdministration.setText(traitementAdministration);
            if (!TextUtils.isEmpty(traitementCondition)) {
                tvCondition.setVisibility(View.VISIBLE);
                tvCondition.setText(traitementCondition.toUpperCase(AppConfig.locale));
            }
            else {
                tvCondition.setVisibility(View.GONE);
            }
            tvPosologie.setText(traitementPosologie);
            tvComment.setText(traitementInfos);

            return row;
        }

    }

    /**
     * Any lookup failure counts as no soins, which disables the add button.
     */
    private boolean hasSoins(int typePersonnel) {
        soinDto = new SoinDto(activity.getApplicationContext());
        soinDto.open();
        try {
            return !soinDto.getList(typePersonnel).isEmpty();
        } catch (Exception e) {
            return false;
        } finally {
            soinDto.close();
        }
    }

    /**
     * Linear search for the detail's id in a selected-id list, returning its position.
     */
    private static int indexOfDetail(ArrayList<Integer> list, Detail detail) {
        int id = detail.getId();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == id)
                    return i;
            }
        }
        return 0;
    }

    /**
     * Changes both the detail and its row item; the list is redrawn only when asked, as the
     * treatment dialog redraws through updateEtat.
     */
    private void updateCommentaire(DetailAdapter.DetailItem item, String commentaire, boolean arefresh) {
        if (item != null) {
            item.detail.setCommentaire(commentaire);
            item.commentaire = commentaire;
        }
        if (arefresh)
            refreshAdapters();
    }

    /**
     * Staff type of the user for this service, or 0 when there is no user.
     */
    private int getTypePersonnel() {
        return utilisateur != null ? utilisateur.getTypePersonnelGroupe(service) : 0;
    }
    
    /**
     * Declarative when the service says so or when the previous visit is missing.
     */
    private boolean isModeDeclaratif() {
        return service.isModeDeclaratif() || previousMissing;
    }
    
    private void refreshAdapters() {
        if (soinsAdapter != null)
            soinsAdapter.notifyDataSetChanged();
        if (traitementsAdapter != null)
            traitementsAdapter.notifyDataSetChanged();
    }

    /**
     * The activity keeps the first event given to it; a later call does not replace it.
     */
    private void storeEvenement(Evenement e) {
        if (((DossierActivity)activity).evenement == null)
            ((DossierActivity)activity).evenement = e;
    }

    /**
     * Starts the visit: sets the user, planning, round and start date, marks it running and
     * records the GPS start, then inserts or updates it locally.
     */
    final void saveEvenement() {
        if (evenement != null) {
            evenement.setUserId(utilisateur.getId());
            evenement.setUserLibelle(utilisateur.getNomPrenom());
            evenement.setPlanningId(planning.getId());
            if (evenement.getTourneeId() == 0)
                evenement.setTourneeId(planning.getId());
            Date date = DateUtils.parseDate(tvDebut.getText().toString(), "yyyy-MM-dd HH:mm:ss");
            evenement.setDate(DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
            if (evenement.getDateSeanceId() == 0)
                evenement.setDateSeanceId(DateUtils.toDateInt(date));
            evenement.setStartedByBeacon(useBeacon);
            evenement.setEnCours(true);
            // A new local event, with a negative id, is stored as Nouveau.
            if (evenement.getId() < 0)
                evenement.setEtat(Etat.Nouveau.GetId());
            String gpsCoordinates = ((GpsLocationProvider)activity).getGpsPosition();
            evenement.setGpsDebut(gpsCoordinates);
            // When the previous visit is done and this one is not, the transport field is set to
            // the gap from the previous visit's end to this start. For example, an end at 09:45
            // and a start at 10:00 give 15 minutes.
            if (evenementPrecedent != null && Etat.getEtatsRealises().contains(evenementPrecedent.getEtat()) && !Etat.getEtatsRealises().contains(evenement.getEtat())) {
                Date start = DateUtils.addTimeOfDay(DateUtils.parseDate(evenementPrecedent.getDate(), "yyyy-MM-dd HH:mm:ss"), DateUtils.parseDate(evenementPrecedent.getDuree(), "yyyy-MM-dd HH:mm:ss"));
                String duration = DateUtils.formatDifference(date, start);
                tvTempsTransport.setText(DateUtils.getTimeOfDay(duration));
            }
            evenementDto = new EvenementDto(activity.getApplicationContext());
            evenementDto.open();
            try {
                // A new planning is stored first so the event has a planning row to belong to.
                if (planning.getEtat() == Etat.Nouveau.GetId()) {
                    PlanningDto planningDto = new PlanningDto(activity);
                    planningDto.open();
                    try {
                        if (!planningDto.exists(planning))
                            planningDto.insert(planning);
                    } catch (Exception e) {
                        e.getMessage();
                    } finally {
                        planningDto.close();
                    }
                }
                if (evenementDto.exists(evenement)) {
                    evenementDto.update(evenement);
                } else {
                    evenementDto.insert(evenement);
                }
                btnValider.setVisibility(View.VISIBLE);
            } catch (SQLiteException e) {
                e.getMessage();
            } finally {
                evenementDto.close();
            }
            // The activity keeps the started event, so the NFC or beacon flows can find it.
            this.storeEvenement(evenement);
        }
    }

    /**
     * Validates the visit: times and details are settled first, then mileage, vehicle and time
     * checks, then storage and sync.
     */
    public final void validate()
    {
        try
        {
            computeTimes();
            // For a new event, details still in a not-done state are dropped before saving.
            if (nouvelle && evenement.getDetails().size() > 0) {
                ArrayList<Detail> detailsARemove = new ArrayList<Detail>();
                for (Detail d : evenement.getDetails()) {
                    if (Etat.getEtatsNonRealises().contains(d.getEtat()))
                        detailsARemove.add(d);
                }
                for(Detail d : detailsARemove)
                    evenement.getDetails().remove(d);
            }
            //For nouveaux details
            if (evenement.getNouveauxDetails().size() > 0) {
                // New details are appended under fresh ids below getLastDetailId; ones already
                // present, by Detail equality, are not added twice.
                List<Detail> details = new ArrayList<>(evenement.getDetails());
                int lastId = getLastDetailId(evenement);
                for (Detail d : evenement.getNouveauxDetails()) {
                    if (!details.contains(d)) {
                        d.setId(--lastId);
                        details.add(d);
                    }
                }
                evenement.setDetails(details);
            }
            String gpsCoordinates = ((GpsLocationProvider) activity).getGpsPosition();
            evenement.setGpsFin(gpsCoordinates);
            // Existing visits ticked as not done get the prefix before their notes, or the prefix
            // alone when they have none.
            if( !nouvelle ) {
                if (seanceNonRealisee.isChecked()) {
                    String comment = evenement.getNotes();
                    String prefixe = getString(R.string.prefix_comment_evenement_non_realise);
                    if (StringUtils.isEmpty(comment)) {
                        evenement.setNotes(prefixe);
                    } else {
                        evenement.setNotes(String.format("%s | %s", prefixe, comment));
                    }
                }
                evenement.setUserId(utilisateur.getId());
                evenement.setUserLibelle(utilisateur.getNomPrenom());

                // The state falls back to NonPrévu only when the event is in a not-done state and
                // that state is Nouveau; any other state becomes Réalisé.
                if( !Etat.getEtatsNonRealises().contains(evenement.getEtat()) || evenement.getEtat() != Etat.Nouveau.GetId() )
                    evenement.setEtat(Etat.Réalisé.GetId());
                else
                    evenement.setEtat(Etat.NonPrévu.GetId());
            }
            else {
                evenement.setEtat(Etat.NonPrévu.GetId());
            }
            // Details still carrying the placeholder id -1 and a not-done state are dropped before
            // storage.
            if( evenement.getDetails().size() > 0 ) {
                ArrayList<Detail> detailsARemove = new ArrayList<Detail>();
                for (Detail d : evenement.getDetails()) {
                    if (d.getId() == -1 && Etat.getEtatsNonRealises().contains(d.getEtat()))
                        detailsARemove.add(d);
                }

                if (detailsARemove.size() > 0) {
                    for (Detail d : detailsARemove) {
                        evenement.getDetails().remove(d);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.getMessage();
            ACRA.getErrorReporter().handleException(e);
        }
        // Mileage checks run against the service settings; either error shows a message and stops
        // validation.
        switch (Evenement.checkKilometrage(service, tvKilometrage))
        {
            case ERROR_PREFERENCE_KM:
                Toast.makeText(getActivity(), R.string.error_kilometrage, Toast.LENGTH_SHORT).show();
                return;
            case ERROR_VALIDITY_KM:
                Toast.makeText(getActivity(), R.string.error_kilometrage_non_valid, Toast.LENGTH_SHORT).show();
                return;
        }
        // A vehicle-using service needs either the personal-vehicle box or a chosen vehicle.
        boolean vehiculeFilled = !(service != null && service.isVehicules() && !checkVehicule.isChecked() && TextUtils.isEmpty(evenement.getVehiculeUtilise()));
        if (!vehiculeFilled)
        {
            Toast.makeText(activity, R.string.error_vehicule_service, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isTimeOk) {
            PlanningDto planningDto = new PlanningDto(activity.getApplicationContext());
            boolean planningError = false;
            // A planning still in state Nouveau is inserted or updated first; failure stops the
            // event from being stored.
            if (planning != null && planning.getEtat() == Etat.Nouveau.GetId()) {
                planningDto.open();
                try {
                    if (!planningDto.exists(planning))
                        planningDto.insert(planning);
                    else
                        planningDto.update(planning);
                } catch (SQLException e) {
                    planningError = true;
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    planningDto.close();
                }
            }
            if (!planningError) {
                boolean evenementError = false;
                boolean enCours = evenement.isEnCours();
                evenementDto = new EvenementDto(activity.getApplicationContext());
                evenementDto.open();
                try {
                    // The visit stops being running or beacon-started before it is written.
                    if (enCours)
                        evenement.setEnCours(false);
                    if (evenement.isStartedByBeacon())
                        evenement.setStartedByBeacon(false);
                    // New events are inserted and existing ones updated. The next event, when this
                    // one is first, is updated too.
                    if (nouvelle) {
                        if (first && evenementSuivant != null) {
                            // Without network, a neighbour already marked Traité goes back to
                            // Réalisé so it is stored as not yet synchronised.
                            if (!AppUtils.isNetworkAvailable(activity, false) && evenementSuivant.getEtat() == Etat.Traité.GetId())
                                evenementSuivant.setEtat(Etat.Réalisé.GetId());

                            evenementDto.update(evenementSuivant);
                        }
                        evenementDto.insert(evenement);
                    } else {
                        evenementDto.update(evenement);
                    }
                    if (first && evenementPrecedent != null) {
                        if (!AppUtils.isNetworkAvailable(activity, false) && evenementPrecedent.getEtat() == Etat.Traité.GetId())
                            evenementPrecedent.setEtat(Etat.Réalisé.GetId());
                        evenementDto.update(evenementPrecedent);
                    }
                    // The round is finished when no event of this planning is left in a not-done
                    // state; then a planning not in state Nouveau is marked Réalisé.
                    boolean tourneeFinished = true;
                    List<Evenement> evenementList = evenementDto.getList(planning.getId());
                    for (Evenement e : evenementList) {
                        if (Etat.getEtatsNonRealises().contains(e.getEtat()))
                            tourneeFinished = false;
                    }
                    if( tourneeFinished && planning.getEtat() != Etat.Nouveau.GetId() ) {
                        planningDto.open();
                        try {
                            planning.setEtat(Etat.Réalisé.GetId());
                            planningDto.update(planning);
                        } catch (SQLException e) {
                            e.getMessage();
                        } finally {
                            planningDto.close();
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                    evenementError = true;
                    ACRA.getErrorReporter().handleException(e);
                    // On failure the running flag is put back so the visit can be validated again.
                    evenement.setEnCours(enCours);
                } finally {
                    evenementDto.close();
                }
                if (evenementError)
                    Toast.makeText(activity, R.string.error_evenement_validation, Toast.LENGTH_SHORT).show();
                else
                {
                    // On success the activity's current event is cleared and this one becomes its
                    // previous event, which the next visit can read.
                    nouveauxSoinsIds.clear();
                    selectedDetailsIds.clear();
                    ((DossierActivity)activity).evenement = null;
                    ((DossierActivity)activity).previousEvenement = evenement;
                    // When sync is possible, navigation waits for deliver; neighbours are sent
                    // only when this visit carries the trip values.
                    if (AppUtils.isSyncPossible(activity))
                    {
                        if (first) {
                            sendValidation(evenement, evenementPrecedent, evenementSuivant);
                            return;
                        } else {
                            sendValidation(evenement, null, null);
                            return;
                        }
                    }
                    // Offline path: a message, unless started by beacon, then the same navigation
                    // and beacon notification as deliver.
                    if (!useBeacon)
                        Toast.makeText(activity, R.string.seance_validation_ok, Toast.LENGTH_SHORT).show();

                    try {
                        ((DossierActivity) activity).showFragment(new InfosPagerFragment());
                    } catch (IllegalStateException e) {
                        AppUtils.launchActivity(activity, PlanningActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    finally {
                        if (useBeacon)
                            AppUtils.sendNotification(activity, activity.getString(R.string.notification_seance_validee, patient.getCiviliteNom()), true);
                    }
                }
            }
            else {
                Toast.makeText(activity, R.string.evenement_ko_error_planning, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            if (isModeDeclaratif()) {
                Toast.makeText(activity, R.string.error_time_not_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.error_time_not_ok_non_declaratif, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
