package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.PlanningActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.EvenementDialog;
import com.teltator.mobisoins.dialogs.PatientDialog;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.TypeEvenement;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.adapters.EvenementAdapter;
import com.teltator.mobisoins.entities.datasources.EvenementDto;
import com.teltator.mobisoins.entities.datasources.PatientDto;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.entities.datasources.TypeEvenementDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.MenuItemHandler;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.acra.ACRA;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Planning screen for the current user's tour. It lists the events of one Planning, opens visits
 * through DossierActivity, sends event validations and patient requests to the web service, and
 * keeps the planning's Etat in step with its events. Request codes given to the dialogs are 1 for
 * events, 2 for adding a patient and 3 for loading patients.
 */
public final class PlanningPersonnelFragment extends android.support.v4.app.ListFragment
        implements ResultCallback<Object>, MenuItemHandler, View.OnClickListener {

    private EvenementAdapter adapter;
    public Planning planning;
    private PlanningDto planningDto;
    private boolean seancesEnabled = true;
    private boolean previous = false;
    private boolean newPlanning = false;
    private boolean firstSeance = false;
    /**
     * Listener handed to the visit screen for events that are not running.
     */
    private BaseFragment defaultListener = new InfosPagerFragment();
    /**
     * Only the events dialog is kept here. openVisitDialog refuses to open a visit while
     * dialogFragment.isAdded() is true.
     */
    private android.support.v4.app.DialogFragment dialogFragment = null;
    private TextView validationText;
    private Button sendButton;
    private Evenement currentEvent;
    private Utilisateur user;
    private Dialog confirmDialog;
    private ProgressDialog loadingDialog;
    /**
     * Set only when onAttach(Context) receives a PlanningActivity. Most methods use it without a null
     * check.
     */
    public PlanningActivity activity;

    private Service getService() {
        return ((TeltatorApplication) activity.getApplication()).currentService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlanningActivity) {
            activity = (PlanningActivity) context;
            // Registering here lets PlanningActivity reach this fragment through planningFragment.
            activity.planningFragment = this;
        }
    }

    @Override
    public void handleItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_event_hp:
                dialogFragment = null;
                Evenement p = getPrecedentEvent();
                // An event dialog opens only when no event is pending and at least one event type
                // is stored locally. Otherwise the user is sent back to the running event, if
                // there is one.
                if (canOpenEvent(p) && hasEventTypes()) {
                    firstSeance = planning.isFirstSeance(p, GregorianCalendar.getInstance().getTime());
                    // For a first seance the dialog also gets the previous event, so its result
                    // can carry neighbours for validation (request code 1).
                    dialogFragment = firstSeance ? EvenementDialog.newInstance(planning, previous, getPrecedentEvent()) : EvenementDialog.newInstance(planning, previous);
                    dialogFragment.setTargetFragment(this, 1);
                    dialogFragment.show(getFragmentManager(), "dialog");
                } else if (getCurrentEvent() != null) {
                    confirmEvent(getCurrentEvent(), true);
                }
                break;
            case R.id.action_add_event:
                // Adding from this item is limited to users for whom isLiberal holds in the
                // current service. action_add_seance has no such check.
                if (user != null && getService() != null && user.isLiberal(getService())) {
                    showAddSeanceDialog();
                }
                break;
            case R.id.action_add_seance:
                showAddSeanceDialog();
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_load_data:
                android.support.v4.app.DialogFragment dialogFragment = PatientDialog.newMultipleInstance();
                dialogFragment.setTargetFragment(this, 3);
                dialogFragment.show(getFragmentManager(), "dialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Arguments override the defaults: seances_enabled defaults to true, previous to false.
        if (getArguments() != null) {
            planning = getArguments().getParcelable("planning");
            seancesEnabled = getArguments().getBoolean("seances_enabled", true);
            previous = getArguments().getBoolean("previous", false);
        }

        return inflater.inflate(
                R.layout.fragment_planning_personnel, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bind to the views
        validationText = (TextView) getView().findViewById(R.id.text_planning_valide);
        sendButton = (Button) getView().findViewById(R.id.btn_send_new_planning);

        user = ((TeltatorApplication) activity.getApplication()).currentUser;

        dialogFragment = null;

        // Null, cancelled and new plannings are all treated as new. A null planning is created for
        // today's date int and owned by the current user. A cancelled one is reset to Nouveau in
        // memory only; nothing is written here.
        if (planning == null || (planning.getEtat() == Etat.Annulé.GetId()) || planning.getEtat() == Etat.Nouveau.GetId()) {
            newPlanning = true;
            if (planning == null) {
                planning = new Planning(
                        DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime())),
                        ((TeltatorApplication) activity.getApplication()).currentUser.getId(),
                        Etat.Nouveau.GetId());
            } else if (planning.getEtat() == Etat.Annulé.GetId()) {
                planning.setEtat(Etat.Nouveau.GetId());
            }
            validationText.setVisibility(View.VISIBLE);
            validationText.setText(R.string.no_evenement_text);
        }

        adapter = new EvenementAdapter(activity, planning);
        setListAdapter(adapter);
        // A running event in the planning whose id is one below this one is prompted first, before
        // this planning's own events.
        Evenement runningEv = findRunningEvent(planning);
        if (runningEv != null) {
            confirmEvent(runningEv, true);
        }
        if (planning.getEvenements().size() > 0) {
            // update and bind Send button
            if (planning.getEtat() == Etat.Nouveau.GetId()) {
                updateSendButton();
            }
            if (planning.isComplete()) {
                showPlanningValidated();
            }
            // activity.pendingEventAlert decides whether this prompt appears; the dialog's "no"
            // button clears it. A null current event shows nothing.
            confirmEvent(getCurrentEvent(), activity.pendingEventAlert);
        } else if (!newPlanning) {
            showPlanningValidated();
        }

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> listView, View view,
                                           int position, long id) {
                // Directions are offered only with network, only for VISITE_PATIENT events, and
                // only when the patient is found locally.
                if (AppUtils.isNetworkAvailable(activity, false)) {
                    final Evenement ev = ((EvenementAdapter) getListAdapter()).getRealItem(position);
                    if (ev != null && ev.getTypeEvenementId() == TypeEvenement.Type.VISITE_PATIENT.getId()) {
                        final Patient p = loadPatient(ev);
                        if (p != null) {
                            String start = p.getAdresse();
                            String end = activity.getStartAddress();
                            if (!StringUtils.isEmpty(start)) {
                                if (!TextUtils.isEmpty(start)) {
                                    // Spaces in the patient address become '+', e.g. "12 rue des
                                    // Lilas" gives "12+rue+des+Lilas". All whitespace is removed
                                    // from the start address.
                                    start = start.replace(' ', '+');
                                    end = end != null ? end.replaceAll("\\s", "") : null;

                                    Uri uri;
                                    if (StringUtils.isEmpty(end)) {
                                        uri = Uri.parse("geo:0,0?q=" + start);
                                    } else {
                                        uri = Uri.parse("http://maps.google.com/maps?saddr=" + end + "&daddr=" + start);
                                    }
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    // The Maps app is targeted explicitly. If launching it throws,
                                    // the same uri is retried with any app that handles
                                    // ACTION_VIEW.
                                    mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                    if (getActivity() != null && mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        try {
                                            startActivity(mapIntent);
                                        } catch (ActivityNotFoundException e) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                            } catch (ActivityNotFoundException e2) {
                                                Toast.makeText(getActivity(), "Vous n'avez pas d'application de cartes", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(activity, R.string.planning_direction_no_address, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(activity, R.string.planning_direction_no_network, Toast.LENGTH_SHORT).show();
                }
                // The long click is always consumed, even when nothing was opened.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            // The activity is told before the list is redrawn.
            activity.onPlanningResumed();
        }

        refreshPlanning();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_new_planning:
                // Mark the planning as completed
                if (planning.hasEventStarted()) {
                    // A started event blocks finalising, and the user is sent back to the current
                    // event instead.
                    confirmEvent(getCurrentEvent(), true);
                } else {
                    new android.support.v7.app.AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.alert_dialog_finalize_planning_confirm_title)
                            .setMessage(R.string.alert_dialog_finalize_planning_confirm_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    planningDto = new PlanningDto(activity.getApplicationContext());
                                    planningDto.open();
                                    try {
                                        // The Etat is set in memory before the write.
                                        // refreshPlanning runs in finally, so the list is redrawn
                                        // even when the update fails.
                                        planning.setEtat(Etat.Réalisé.GetId());
                                        planningDto.update(planning);
                                    } catch (SQLException e) {
                                        ACRA.getErrorReporter().handleException(e); // Send error to ACRA
                                    } finally {
                                        planningDto.close();
                                        refreshPlanning();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // events dialog result
                if (resultCode == Activity.RESULT_OK) {
                    // When no sync is possible the event is not sent; only the list is redrawn. A
                    // deletion comes back without data and is only redrawn as well.
                    if (data != null && AppUtils.isSyncPossible(activity)) {
                        firstSeance = data.getBooleanExtra("firstSeance", false);
                        currentEvent = data.getParcelableExtra("evenement");
                        Evenement prev = data.getParcelableExtra("evenementPrecedent");
                        Evenement next = data.getParcelableExtra("evenementSuivant");
                        // Neighbouring events are sent only for a first seance; otherwise both are
                        // null.
                        if (firstSeance) {
                            validateEvent(currentEvent, prev, next);
                        } else {
                            validateEvent(currentEvent, null, null);
                        }
                    } else {
                        refreshPlanning();
                    }
                }
                break;
            case 2: // patients dialog (Add patient) result
                if (resultCode == Activity.RESULT_OK) {
                    Patient p = data.getParcelableExtra("patient");
                    firstSeance = data.getBooleanExtra("firstSeance", false);
                    // Online, the patient is fetched again and the visit opens from
                    // deliver("GetPatient"), which reads firstSeance from the field. Offline,
                    // the visit opens with the patient returned by the dialog.
                    if (AppUtils.isSyncPossible(activity)) {
                        final String id = p.getId();
                        try {
                            // Without a service the result is dropped with no message.
                            if (getService() == null) return;
                            LinkedHashMap<String, String> values = new LinkedHashMap<>();
                            values.put("serv_code", getService().getId());
                            values.put("indi_code", id);
                            String msg = getActivity().getApplicationContext().getString(R.string.alert_message_get_patient);
                            WsServiceTask wst = new WsServiceTask(activity, this, ((TeltatorApplication) activity.getApplication()).credentials, "GetPatient", values, true, msg);
                            wst.execute();
                        } catch (NullPointerException e) {
                            e.getMessage();
                            Toast.makeText(activity, "Erreur: impossible de charger le patient #" + id, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        openPatientVisit(planning, p, getPrecedentEvent(), firstSeance, false);
                    }
                }
                break;
            case 3: // patients dialog (load patients) result
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> identifiants = data.getStringArrayListExtra("listeIdentifiants");
                    if (AppUtils.isNetworkAvailable(activity, false)) {
                        try {
                            if (getService() == null) return;
                            LinkedHashMap<String, String> values = new LinkedHashMap<>();
                            values.put("serv_code", getService().getId());
                            // The identifier list goes to the web service as a single JSON string.
                            values.put("jsonListeIdentifiants", new com.google.gson.Gson().toJson(identifiants));
                            WsServiceTask wst = new WsServiceTask(activity, this, ((TeltatorApplication) activity.getApplication()).credentials, "GetPatients", values);
                            // This dialog is dismissed by deliver on failure, or by
                            // SaveDoneRunnable once the patients are saved.
                            loadingDialog = ProgressDialog.show(getContext(), null, activity.getApplicationContext().getString(R.string.alert_message_load_patients));
                            wst.execute();
                        } catch (NullPointerException e) {
                            e.getMessage();
                            Toast.makeText(activity, "Erreur: impossible de charger les patients", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.must_be_connected_simple, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Redraws the list and derives the planning Etat. A complete planning becomes Traité when
     * synchronized, otherwise Réalisé, and is persisted. firstSeance is reset at the end, so
     * callers must read it before this runs.
     */
    public void refreshPlanning() {
        // Planning ids are date ints. The activity is told only when a new planning is today's.
        if (newPlanning && planning.getId() == DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime()))) {
            activity.onTodayPlanningShown();
        }
        if (planning.isComplete()) {
            planningDto = new PlanningDto(activity.getApplicationContext());
            planningDto.open();
            try {
                if (planning.isSynchronized()) {
                    planning.setEtat(Etat.Traité.GetId());
                } else {
                    planning.setEtat(Etat.Réalisé.GetId());
                }
                planningDto.update(planning);
                showPlanningValidated();
            } catch (SQLException e) {
                ACRA.getErrorReporter().handleException(e); // Send error to ACRA
            } finally {
                planningDto.close();
            }
        }
        // update and bind Send button
        if (planning.getEtat() == Etat.Nouveau.GetId()) {
            updateSendButton();
        }
        adapter.refresh(planning);
        firstSeance = false;
    }

    /**
     * For a complete planning, events and consignes are cleared from memory only, then the list is
     * redrawn.
     */
    public void resetAndRefresh() {
        if (planning.isComplete()) {
            planning.getEvenements().clear();
            planning.getConsignes().clear();
        }
        refreshPlanning();
    }

    public void onEventClicked(View view) {
        // The clicked view carries a map under tag_event_data holding "evenement" and, optionally,
        // "evenementPrecedent".
        dialogFragment = null;
        @SuppressWarnings("unchecked")
        HashMap<String, Object> data = (HashMap<String, Object>) view.getTag(R.id.tag_event_data);
        Evenement ev = (Evenement) data.get("evenement");
        Patient p = null;

        if (ev.getTypeEvenementId() == TypeEvenement.Type.VISITE_PATIENT.getId()) {
            p = loadPatient(ev);
        }
        // With seances disabled, only VISITE_PATIENT events react, by opening the patient's
        // dossier. Other types are ignored.
        if (seancesEnabled) {
            Evenement prev = (Evenement) data.get("evenementPrecedent");
            if (canStartEventWithPrevious(planning, prev, ev)) {
                Evenement realisePrec = planning.getDernierEvenementRealise();
                // If the clicked event is itself the last realised one, the reference is the
                // realised event before its time, so the event is never compared with itself.
                final Evenement prevFirstSeance = realisePrec != null && ev.equals(realisePrec)
                        ? planning.getEvenementRealisePrecedentBefore(ev.getDatetime()) : realisePrec;
                // Declarative services decide the first seance from the reference event. Others
                // ask the planning with the current time.
                firstSeance = getService().isModeDeclaratif() ? planning.isFirstSeance(prevFirstSeance, ev) : planning.isFirstEventPaid(GregorianCalendar.getInstance().getTime());
                if (ev.getTypeEvenementId() == TypeEvenement.Type.VISITE_PATIENT.getId()) {
                    // A running visit reopens with a SeanceFragment listener; other visits use
                    // defaultListener.
                    openVisit(planning, p, ev, prevFirstSeance, firstSeance, previous, (ev.isEnCours() ? new SeanceFragment() : defaultListener));
                } else {
                    // Editing an already realised non-visit event asks for confirmation first.
                    if (Etat.getEtatsRealises().contains(ev.getEtat())) {
                        new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.alert_dialog_update_event_title)
                                .setMessage(R.string.alert_dialog_update_event_message_2)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        showEventDialog(ev, prevFirstSeance);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .create()
                                .show();
                    } else {
                        showEventDialog(ev, prevFirstSeance);
                    }
                }
            } else {
                // confirm start new Event
                if (getCurrentEvent() != null) {
                    confirmEvent(getCurrentEvent(), true);
                }
            }
        } else {
            if (ev.getTypeEvenementId() == TypeEvenement.Type.VISITE_PATIENT.getId()) {
                Bundle args = new Bundle();
                args.putParcelable("patient", p);
                args.putBoolean("seances_enabled", seancesEnabled);
                openDossier(args);
            }
        }
    }

    private void showEventDialog(Evenement ev, Evenement prev) {
        dialogFragment = firstSeance ? EvenementDialog.newInstance(ev, planning, previous, prev) : EvenementDialog.newInstance(ev, planning, previous);
        dialogFragment.setTargetFragment(this, 1);
        // Nothing is shown when the fragment manager is null.
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), "dialog");
        }
    }

    private void openDossier(Bundle args) {
        // An IllegalStateException from the fragment manager call is ignored, so DossierActivity
        // is launched regardless, with request code -1.
        try {
            activity.getSupportFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            e.getMessage();
        }
        AppUtils.launchActivity(activity, DossierActivity.class, args, -1);
    }

    private void openPatientVisit(final Planning planning, Patient patient, Evenement prevEvenement, boolean firstSeance, boolean previous) {
        startVisit(planning, patient, null, prevEvenement,
                firstSeance, previous, null);
    }

    public void openVisit(Planning planning, Patient patient, Evenement evenement, Evenement prevEvenement, boolean firstSeance, boolean previous, BaseFragment listener) {
        startVisit(planning, patient, evenement, prevEvenement,
                firstSeance, previous, listener);
    }

    /**
     * openPatientVisit and openVisit come here with check, useNfc and useBeacon all false.
     * openVisitWithCheck sets useNfc, and startVisitWithCheck sets useBeacon.
     */
    private void startVisit(Planning planning, Patient patient, Evenement evenement, Evenement prevEvenement, boolean firstSeance, boolean previous, BaseFragment listener) {
        openVisitChecked(planning, patient, evenement, prevEvenement, firstSeance, previous, listener, false, false);
    }

    @Deprecated
    public void startVisitWithCheck(Planning planning, Patient patient, Evenement evenement, Evenement prevEvenement, boolean firstSeance, boolean previous, BaseFragment listener, boolean check) {
        openVisitDialog(planning, patient, evenement, prevEvenement, firstSeance, previous, listener, check,
                false, true);

    }

    private void openVisitChecked(Planning planning, Patient patient, Evenement evenement, Evenement prevEvenement, boolean firstSeance, boolean previous, BaseFragment listener, boolean check, boolean useNfc) {
        openVisitDialog(planning, patient, evenement, prevEvenement, firstSeance, previous, listener, check, useNfc, false);
    }

    public void openVisitWithCheck(final Planning planning, Patient patient, Evenement ev, Evenement prev, boolean firstSeance, boolean previous, BaseFragment listener, boolean check) {
        openVisitChecked(planning, patient, ev, prev, firstSeance, previous, listener, check, true);
    }

    /**
     * Central visit opener. useNfc and useBeacon are stored under their own names. With check
     * false the start rules are skipped, but a running event still redirects.
     */
    private void openVisitDialog(Planning planning, Patient patient, Evenement evenement, Evenement prevEvenement, boolean firstSeance,
                                 boolean previous, BaseFragment listener, boolean check, boolean useNfc, boolean useBeacon) {
        if (dialogFragment != null && dialogFragment.isAdded()) {
            return;
        }
        // Listener handed to the visit screen, the default one when none is given
        BaseFragment seanceListener = listener != null ? listener : defaultListener;
        if (patient == null) {
            // Used in the message when no current service is set.
            String serviceName = "en cours";
            Service curService = TeltatorApplication.getInstance(getActivity().getApplicationContext()).currentService;
            String msg;
            if (curService != null) {
                serviceName = curService.getLibelle().trim();
            }
            msg = String.format("Patient inconnu dans le service %s", serviceName);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        } else {
            // A running event in the neighbouring planning wins: any other target, or no target,
            // is redirected to it. Otherwise a started event in this planning redirects unless the
            // target is that same instance.
            Evenement runningEv = findRunningEvent(planning);
            if (runningEv != null) {
                if (evenement == null || !evenement.equals(runningEv)) {
                    showNotValidatedDialog(runningEv, true, useNfc, useBeacon);
                    return;
                }
            } else if (planning.hasEventStarted() && (evenement == null || evenement != getCurrentEvent())) {
                showNotValidatedDialog(getCurrentEvent(), true, useNfc, useBeacon);
                return;
            }
            // Pass planning and selected event to DossierActivity
            if (!check || canStartEventWithPrevious(planning, prevEvenement, evenement)) {
                Bundle args = new Bundle();
                args.putSerializable("fragment", seanceListener);
                args.putParcelable("patient", patient);
                args.putParcelable("planning", planning);
                // Optional extras are put only when non-null.
                if (evenement != null) {
                    args.putParcelable("evenement", evenement);
                }
                args.putBoolean("first_seance", firstSeance);
                args.putBoolean("previous", previous);
                args.putBoolean("useNfc", useNfc);
                args.putBoolean("useBeacon", useBeacon);
                if (prevEvenement != null) {
                    args.putParcelable("evenementPrecedent", prevEvenement);
                }
                openDossier(args);
            }
        }
    }

    /**
     * Looks only at the planning in activity.plannings whose id is this one's minus one, and
     * returns its first event that isEnCours. Returns null if there is no such planning, it has no
     * events, or none is running. This planning's own running event comes from getCurrentEvent.
     */
    private Evenement findRunningEvent(Planning planning) {
        Evenement current = null;
        if ( activity.plannings != null && activity.plannings.size() > 0 ) {
            Planning prevPlanning = null;
            for (Planning p : activity.plannings) {
                if (p.getId() == (planning.getId()-1)){
                    prevPlanning = p;
                    break;
                }
            }
            if (prevPlanning != null && prevPlanning.getEvenements() != null && prevPlanning.getEvenements().size() > 0) {
                for (Evenement ev : prevPlanning.getEvenements()) {
                    if (ev.isEnCours()) {
                        // Found running event
                        current = ev;
                        break;
                    }
                }
            }
        }
        return current;
    }

    /**
     * Returns null for a blank malade id, a missing patient or a SQL error; the error is reported
     * to ACRA.
     */
    private Patient loadPatient(Evenement evenement) {
        Patient p = null;
        if (!StringUtils.isBlank(evenement.getMaladeId())) {
            PatientDto pdto = new PatientDto(activity.getApplicationContext());
            pdto.open();
            try {
                p = pdto.get(evenement.getMaladeId(), evenement.getServiceId());
            } catch (SQLException e) {
                ACRA.getErrorReporter().handleException(e); // Send error to ACRA
            } finally {
                pdto.close();
            }
        }
        return p;
    }

    /**
     * Hides the send button in both cases. Only the unsynchronized case flags the activity.
     */
    private void showPlanningValidated() {
        validationText.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        // If planning is not synchronized, show complete/validate message
        if (!planning.isSynchronized()) {
            activity.setPlanningToSync(true);
            validationText.setText(R.string.planning_valide);
        }
        // Else, show synchronized message
        else {
            validationText.setText(R.string.planning_synchronise);
        }
    }

    /**
     * There are three states. An unsynchronized planning with at least one own event shows the
     * button. A planning with only foreign events hides both views. Otherwise (synchronized or
     * empty) the text is shown.
     */
    private void updateSendButton() {
        boolean hasOnlyForeignEvents = hasOnlyForeignEvents(planning);
        if (!planning.isSynchronized() && planning.getEvenements().size() > 0 && !hasOnlyForeignEvents) {
            validationText.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(this);
        } else if (hasOnlyForeignEvents) {
            validationText.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            validationText.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * An event is foreign when its tourneeId differs from the planning id. For example, 3 foreign
     * out of 3 gives true, and 2 out of 3 gives false. A null planning or empty list gives false.
     */
    private static boolean hasOnlyForeignEvents(final Planning planning) {
        boolean result = false;
        if (planning != null && planning.getEvenements() != null && planning.getEvenements().size() > 0) {
            int foreignEvents = 0;
            for (Evenement ev : planning.getEvenements()) {
                if (planning.getId() != ev.getTourneeId()) {
                    foreignEvents++;
                }
            }
            result = foreignEvents == planning.getEvenements().size();
        }
        return result;
    }

    private Evenement getPrecedentEvent() {
        // The reference is the current time, not a selected event.
        return planning.getEvenementPrecedentBefore(GregorianCalendar.getInstance().getTime());
    }

    /**
     * Returns false for an empty list and also on SQLException.
     */
    private boolean hasEventTypes() {
        boolean result = false;
        TypeEvenementDto dto = new TypeEvenementDto(activity.getApplicationContext());
        dto.open();
        try {
            result = dto.getList() != null && !dto.getList().isEmpty();
        } catch (SQLException e) {
            // ignore
        } finally {
            dto.close();
        }
        return result;
    }

    private void showAddSeanceDialog() {
        Evenement prev = getPrecedentEvent();
        // Same gate as the event item: refused while an event is pending, in which case the user
        // is sent to the running one.
        if (canOpenEvent(prev)) {
            firstSeance = planning.isFirstSeance(prev, GregorianCalendar.getInstance().getTime());
            android.support.v4.app.DialogFragment dialogFragment = firstSeance ? PatientDialog.newInstance(planning, previous, getPrecedentEvent()) : PatientDialog.newInstance(planning, previous);
            dialogFragment.setTargetFragment(this, 2);
            dialogFragment.show(getFragmentManager(), "dialog");
        } else if (getCurrentEvent() != null) {
            confirmEvent(getCurrentEvent(), true);
        }
    }

    private void confirmEvent(Evenement evenement, boolean previous) {
        // Always passes useNfc and useBeacon as false.
        showNotValidatedDialog(evenement, previous, false, false);
    }

    private void showNotValidatedDialog(final Evenement evenement, final boolean previous, final boolean useNfc, final boolean useBeacon) {
        // Nothing is shown for a null event or when previous is false. Only one prompt is kept: an
        // earlier one is dismissed and replaced.
        if (evenement != null && previous) {
            if (confirmDialog != null) {
                if (confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }
                confirmDialog = null;
            }
            confirmDialog = new android.support.v7.app.AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.alert_dialog_event_not_validated_title)
                    .setMessage(R.string.alert_dialog_event_not_validated_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Patient p = loadPatient(evenement);
                            Evenement prev = planning.getEvenementPrecedent(evenement);
                            boolean firstSeance = planning.isFirstSeance(prev, evenement);
                            // The running event's visit is reopened through the entry point the
                            // caller used, with check false so the start rules do not refuse it
                            // again.
                            if (useNfc) {
                                openVisitWithCheck(planning, p, evenement, prev, firstSeance, PlanningPersonnelFragment.this.previous, new SeanceFragment(), false);
                            } else if (useBeacon) {
                                startVisitWithCheck(planning, p, evenement, prev, firstSeance, PlanningPersonnelFragment.this.previous, new SeanceFragment(), false);
                            } else {
                                openVisit(planning, p, evenement, prev, firstSeance, PlanningPersonnelFragment.this.previous, new SeanceFragment());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining clears pendingEventAlert, so the screen setup stops
                            // prompting.
                            activity.pendingEventAlert = false;
                            dialog.dismiss();
                        }
                    })
                    .create();
            if (!confirmDialog.isShowing())
                confirmDialog.show();
        }
    }

    /**
     * Returns the first non-realised event that isEnCours, or null for a null planning or when
     * none is running.
     */
    private Evenement getCurrentEvent() {
        Evenement res = null;
        if (planning != null && planning.getEvenementsNonRealises().size() > 0) {
            for (Evenement ev : planning.getEvenementsNonRealises()) {
                if (ev.isEnCours()) {
                    res = ev;
                    break;
                }
            }
        }
        return res;
    }

    private boolean canOpenEvent(Evenement ref) {
        return canStartEvent(planning, ref);
    }

    private boolean canStartEvent(Planning planning, Evenement evt) {
        // enabled is false without a service or while an event is pending. In that case an
        // unvalidated previous event refuses the start instead of only warning.
        return isEventAllowed(planning, evt,
                getService() != null && !hasPendingEvent());
    }

    private boolean canStartEventWithPrevious(Planning planning, Evenement prev, Evenement evt) {
        if (getService() == null) return false;
        // Can't open an event while another one is in progress
        if (isAnotherEventPending(evt)) {
            return false;
        }
        Evenement evenement = prev;
        // In non-declarative mode with previous false, the last realised event replaces prev as
        // the reference when they differ.
        if (!previous && planning != null && !getService().isModeDeclaratif()) {
            Evenement derniereRealise = planning.getDernierEvenementRealise();
            if (derniereRealise != null && !derniereRealise.equals(prev)) {
                evenement = derniereRealise;
            }
        }
        // An end marker can't be started while earlier events are not validated
        if (evt != null && evt.getTypeEvenementId() == TypeEvenement.Type.BALISE_FIN.getId()) {
            if (hasUnvalidatedPrevious(planning, evt)) {
                Toast.makeText(activity, R.string.evenement_non_valide, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // A null evt makes enabled false, so any warning refuses.
        return isEventStartable(planning, evenement, evt, evt != null);
    }

    private boolean isEventAllowed(Planning planning, Evenement evt,  boolean enabled) {
        return isEventStartable(planning, evt, null, enabled);
    }

    /**
     * Worked cases for a planning dated today or later whose previous event is unvalidated and not
     * CONSIGNE_GEOSOIN. Started and enabled: toast, true. Started and not enabled: toast, false.
     * Not started: toast, false. Past plannings and a null planning give true with no toast.
     */
    private boolean isEventStartable(Planning planning, Evenement previousEvent, Evenement target, boolean enabled) {
        boolean result = true;
        if (planning != null) {
            // Plannings of past days are not checked
            if (planning.getId() < DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime()))) {
                return true;
            }
            // Warn when the previous event is not validated yet
            if (previousEvent != null && previousEvent.getTypeEvenementId() != TypeEvenement.Type.CONSIGNE_GEOSOIN.getId()
                    && Etat.getEtatsNonRealises().contains(previousEvent.getEtat())) {
                int msgId;
                if (planning.isStarted(target)) {
                    msgId = R.string.evenement_precedent_non_valide;
                } else {
                    // The planning is not started
                    msgId = R.string.error_planning_not_started;
                    result = false;
                }
                Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
                if (!enabled) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Only non-declarative services allow one event at a time. The target itself does not count as
     * another.
     */
    private boolean isAnotherEventPending(Evenement evenement) {
        boolean previous = false;
        if (getService() != null && !getService().isModeDeclaratif()) {
            Evenement curEvent = getCurrentEvent();
            if (curEvent != null && !curEvent.equals(evenement)) {
                previous = true;
            }
        }
        return previous;
    }

    /**
     * Same rule as isAnotherEventPending, but any running event counts.
     */
    private boolean hasPendingEvent() {
        return getService() != null && !getService().isModeDeclaratif() && getCurrentEvent() != null;
    }

    /**
     * Compares dates parsed as "yyyy-MM-dd HH:mm:ss". In non-declarative mode the reference is the
     * first non-realised BALISE_FIN, or getDerniereBaliseFin if there is none. In declarative mode
     * it is the given event. Returns true when any non-realised event dated strictly before the
     * reference has a non-realised Etat. An unstarted planning gives false.
     */
    private boolean hasUnvalidatedPrevious(Planning planning, Evenement evenement) {
        boolean unvalidated = false;
        if (!planning.isStarted()) return false;
        if (getService() != null && evenement != null && planning.getEvenementsNonRealises() != null && planning.getEvenementsNonRealises().size() > 0) {
            Evenement referenceEvent = evenement;
            if (!getService().isModeDeclaratif()) {
                referenceEvent = planning.getDerniereBaliseFin();
            }
            if (!getService().isModeDeclaratif()) {
                for (Evenement ev : planning.getEvenementsNonRealises()) {
                    if (ev.getTypeEvenementId() == TypeEvenement.Type.BALISE_FIN.getId()) {
                        referenceEvent = ev;
                        break;
                    }
                }
            }
            Date endBalise = DateUtils.parseDate(referenceEvent.getDate(), "yyyy-MM-dd HH:mm:ss");
            for (Evenement ev : planning.getEvenementsNonRealises()) {
                if (DateUtils.parseDate(ev.getDate(), "yyyy-MM-dd HH:mm:ss").before(endBalise) &&
                        Etat.getEtatsNonRealises().contains(ev.getEtat())) {
                    unvalidated = true;
                }
            }
        }
        return unvalidated;
    }

    private void validateEvent(Evenement evenement, Evenement previous, Evenement next) {
        // Only valid events are sent. Absent neighbours are sent as null entries.
        if (evenement != null && evenement.isValid()) {
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            String jsonEvent = new com.google.gson.Gson().toJson(evenement);
            String jsonPrevious = previous != null ? new com.google.gson.Gson().toJson(previous) : null;
            String jsonNext = next != null ? new com.google.gson.Gson().toJson(next) : null;
            values.put("jsonEvent", jsonEvent);
            values.put("jsonPreviousEvent", jsonPrevious);
            values.put("jsonNextEvent", jsonNext);
            WsServiceTask wst = new WsServiceTask(activity, this, ((TeltatorApplication) activity.getApplication()).credentials, "ValideEvenement", values);
            wst.execute();
        } else
            Toast.makeText(activity, R.string.evenement_not_valid, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void deliver(Object result) {
        // Every branch ends in refreshPlanning, including unknown keys.
        KeyValueEntry keyResult = (KeyValueEntry) result;
        switch (keyResult.key) {
            case "ValideEvenement":
                if (keyResult.getValue() instanceof SoapPrimitive) {
                    int idEvenement = Integer.valueOf(((SoapPrimitive) keyResult.getValue()).toString());
                    // Reply id rules. A negative id changes nothing. 0 keeps the local id. A
                    // positive id replaces it. For example, "42" sets id 42 and Etat Traité, while
                    // "-1" leaves currentEvent as it is.
                    boolean validationOK = idEvenement >= 0;
                    if (validationOK && currentEvent != null) {
                        // Update event (validate & set id received from WS)
                        if (idEvenement > 0) {
                            currentEvent.setId(idEvenement);
                        }
                        currentEvent.setEtat(Etat.Traité.GetId());
                        EvenementDto dto = new EvenementDto(activity.getApplicationContext());
                        dto.open();
                        try {
                            dto.update(currentEvent);
                            // idBeforeUpdate follows the id only after a successful write.
                            currentEvent.setIdBeforeUpdate(currentEvent.getId());
                        } catch (SQLException e) {
                            e.getMessage();
                            ACRA.getErrorReporter().handleException(e); // Send error to ACRA
                        } finally {
                            dto.close();
                        }
                    }
                } else if (keyResult.getValue() instanceof SoapFault) {
                    SoapFault soapFault = (SoapFault) keyResult.getValue();
                    Toast.makeText(activity, soapFault.faultstring, Toast.LENGTH_SHORT).show();
                } else if (keyResult.getValue() instanceof String) {
                    Toast.makeText(activity, keyResult.getValue().toString(), Toast.LENGTH_LONG).show();
                }
                break;
            case "GetPatient":
                if (keyResult.getValue() instanceof SoapPrimitive) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) keyResult.getValue();
                    Patient patient = null;
                    try {
                        patient = new com.google.gson.Gson().fromJson(soapPrimitive.toString(), Patient.class);
                        PatientDto pdto = new PatientDto(activity.getApplicationContext());
                        pdto.open();
                        try {
                            pdto.update(patient);
                            // The saved patient is read back from the local store before the visit
                            // opens. On a SQL error the parsed one is used.
                            patient = pdto.get(patient.getId(), patient.getServiceId());
                        } catch (SQLException e) {
                            e.getMessage();
                            ACRA.getErrorReporter().handleException(e); // Send error to ACRA
                        } finally {
                            pdto.close();
                        }
                        // Start the visit
                        openPatientVisit(planning, patient, getPrecedentEvent(), firstSeance, previous);
                    } catch (IllegalStateException | com.google.gson.JsonParseException e) {
                        Toast.makeText(activity, R.string.error_data_json, Toast.LENGTH_SHORT).show();
                    }
                } else if (keyResult.getValue() instanceof SoapFault) {
                    SoapFault soapFault = (SoapFault) keyResult.getValue();
                    Toast.makeText(activity, soapFault.faultstring, Toast.LENGTH_SHORT).show();
                } else if (keyResult.getValue() instanceof String) {
                    Toast.makeText(activity, keyResult.getValue().toString(), Toast.LENGTH_LONG).show();
                }
                break;
            case "GetPatients":
                String msg = null;
                // When saving starts, the saving thread dismisses the loading dialog
                boolean savingStarted = false;
                if (keyResult.getValue() instanceof SoapPrimitive) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) keyResult.getValue();
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    com.google.gson.reflect.TypeToken<ArrayList<Patient>> gsonType = new com.google.gson.reflect.TypeToken<ArrayList<Patient>>() {};
                    try {
                        ArrayList<Patient> patients = gson.fromJson(soapPrimitive.toString(), gsonType.getType());
                        // Set before the thread starts, so this method does not dismiss the dialog
                        // while saving is under way.
                        savingStarted = true;
                        new PatientsSaveThread(this, patients).start();
                    } catch (IllegalStateException | com.google.gson.JsonParseException e) {
                        msg = getActivity().getApplicationContext().getString(R.string.error_data_json);
                    }
                } else if (keyResult.getValue() instanceof SoapFault) {
                    msg = ((SoapFault) keyResult.getValue()).faultstring;
                } else if (keyResult.getValue() instanceof String) {
                    msg = keyResult.getValue().toString();
                }
                if (!savingStarted) {
                    dismissLoadingDialog();
                    if (!TextUtils.isEmpty(msg)) {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
        refreshPlanning();
    }

    /**
     * Package-private so SaveDoneRunnable can close the dialog. Does nothing when the dialog is
     * not showing.
     */
    final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
