/*
 * Creates, edits or deletes one planning event for the current user and service. onCreateDialog
 * reads the factory arguments and builds the AlertDialog, choosing its buttons from the event's
 * state and the user's permission. onActivityCreated then fills the fields from the event, or
 * builds a new unplanned event, and wires the pickers and vehicle listeners. On confirmation the
 * kilometre and vehicle checks run, then saveEvenement validates the times, copies the field
 * values into the event and its neighbours, writes them through the DTOs and returns a result to
 * the target fragment. Fields are package-visible so the two vehicle listeners can change
 * evenement, planning and the vehicle row.
 */
package com.teltator.mobisoins.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.PlanningActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.TypeEvenement;
import com.teltator.mobisoins.entities.Vehicule;
import com.teltator.mobisoins.entities.adapters.VehiculeAdapter;
import com.teltator.mobisoins.entities.datasources.EvenementDto;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.entities.datasources.TypeEvenementDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.GpsLocationProvider;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateTimeFieldPicker;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.MileageEditListener;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.utils.TimePickerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.acra.ACRA;

/**
 * Instances must come from a newInstance factory, because onCreateDialog reads planning, previous
 * and the optional events from the arguments Bundle.
 */
public final class EvenementDialog extends DialogFragment {

    /**
     * Event being edited. When none is passed in, onActivityCreated builds a new one.
     * saveEvenement sets it to null when the time check fails.
     */
    Evenement evenement;

    LinearLayout choixVehiculeLayout;
    Spinner vehiculeSpinner;
    /**
     * Day planning whose id is a date integer: it is turned into a Date with
     * DateUtils.parseDateInt and copied into dateSeanceId.
     */
    Planning planning;
    /**
     * Set at the end of onCreateDialog, from the event when one was passed, otherwise from the
     * application's current service.
     */
    Service service;
    /**
     * Type chosen in the type spinner. saveEvenement dereferences it when newEvent is true, so a
     * new event needs a selection before confirming.
     */
    TypeEvenement typeEvenement;
    CheckBox nonRealiseCheckBox;
    CheckBox trajetVehiculeCheckBox;
    EvenementDto evenementDto;
    PlanningDto planningDto;
    TeltatorApplication application;
    TextView debutTextView, finTextView, tempsTransportTextView, kilometrageTextView;

    /**
     * Values initially shown and handed to the pickers. saveEvenement does not use them; it
     * re-parses the text views.
     */
    Date debut, fin, tempsTransport;
    EditText commentEditText;

    /**
     * Neighbouring events whose transport time and mileage may be rewritten when this event is the
     * first session.
     */
    Evenement evenementPrecedent, evenementSuivant;

    /**
     * valid holds the result of saveEvenement's time check. firstSeance starts true when a
     * previous event is passed and is recomputed by updatePrecedent. newEvent is set in
     * onCreateDialog. previous comes from the arguments and means the entry is for the planning's
     * own day rather than now.
     */
    boolean valid = true, firstSeance = false, newEvent = false, previous = false;

    View dialogView;

    /**
     * Factory for a new event: with no "evenement" key in the bundle, onCreateDialog marks the
     * dialog as newEvent.
     */
    public static EvenementDialog newInstance(Planning planning, boolean previous) {
        final EvenementDialog dialog = new EvenementDialog();

        final Bundle bundle = new Bundle();
        bundle.putParcelable("planning", planning);
        bundle.putBoolean("previous", previous);

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Same as the factory above, but passing a previous event makes onCreateDialog set firstSeance
     * to true.
     */
    public static EvenementDialog newInstance(Planning planning, boolean previous,
                                              Evenement evenementPrecedent) {

        final EvenementDialog dialog = new EvenementDialog();

        final Bundle bundle = new Bundle();
        bundle.putParcelable("planning", planning);
        bundle.putBoolean("previous", previous);
        bundle.putParcelable("evenementPrecedent", evenementPrecedent);

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Factory for editing an existing event, with no previous event so firstSeance stays false.
     */
    public static EvenementDialog newInstance(Evenement evenement,
                                              Planning planning, boolean previous) {
        final EvenementDialog dialog = new EvenementDialog();

        final Bundle bundle = new Bundle();
        bundle.putParcelable("evenement", evenement);
        bundle.putParcelable("planning", planning);
        bundle.putBoolean("previous", previous);

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Editing factory that also passes the previous event, which makes the dialog start as a first
     * session.
     */
    public static EvenementDialog newInstance(Evenement evenement,
                                              Planning planning, boolean previous, Evenement evenementPrecedent) {
        final EvenementDialog dialog = new EvenementDialog();

        final Bundle bundle = new Bundle();
        bundle.putParcelable("evenement", evenement);
        bundle.putParcelable("planning", planning);
        bundle.putBoolean("previous", previous);
        bundle.putParcelable("evenementPrecedent", evenementPrecedent);

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * False when no event is loaded yet, so for a new event it is false until onActivityCreated
     * creates one.
     */
    private boolean isBaliseDebut() {
        return evenement != null
                && evenement.getTypeEvenementId() == TypeEvenement.Type.BALISE_DEBUT
                .getId();
    }

    private boolean isConsigneGeosoin() {
        return evenement != null
                && evenement.getTypeEvenementId() == TypeEvenement.Type.CONSIGNE_GEOSOIN
                .getId();
    }

    /**
     * Builds the EVENEMENTS permission for the application's current user and service.
     */
    private Permission getEvenementsPermission() {
        final UserPermissions namePermission = UserPermissions.EVENEMENTS;
        final TeltatorApplication application = TeltatorApplication.getInstance(getActivity().getApplicationContext());
        return new Permission(application.currentUser, application.currentService, namePermission);
    }

    /**
     * Runs before onActivityCreated and sets the dialogView, newEvent and service fields that it
     * relies on.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        boolean enabled, existEvent = false;

        if (arguments != null) {
            evenement = arguments.getParcelable("evenement");
            evenementPrecedent = arguments.getParcelable("evenementPrecedent");
            planning = arguments.getParcelable("planning");

            boolean hasPreviousButtonClicked = false;

            if (evenementPrecedent != null) {
                firstSeance = true;
            }

            // The "previous" flag defaults to false when the key is absent.
            previous = arguments.getBoolean("previous", hasPreviousButtonClicked);
        }

        // An event already in one of the realised states is only being modified, which affects the
        // positive button label below.
        if ((evenement != null) && Etat.getEtatsRealises().contains(evenement.getEtat())) {
            existEvent = true;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_evenement_title);
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_evenement,
                null);

        builder.setView(dialogView);

        // Label choice: "check consigne" for a consigne event, "modifier" for a realised event,
        // otherwise OK.
        int resource = R.string.btn_modifier;
        if (isConsigneGeosoin()) {
            resource = R.string.check_consigne;
        } else if (!existEvent) {
            resource = android.R.string.ok;
        }

        // With no server configuration every user may create events; otherwise the permission's
        // canCreate decides.
        if (!TeltatorApplication.hasServerConfig(getActivity().getApplicationContext())) {
            enabled = true;
        } else {
            getEvenementsPermission();
            enabled = getEvenementsPermission().canCreate();
        }

        // Without permission, no positive button is added, an access-denied toast is shown and
        // every view in the layout is disabled.
        if (enabled) {
            builder.setPositiveButton(resource,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                final DialogInterface dialog,
                                final int id) {

                            // Consigne events skip the mileage and vehicle checks.
                            if (!isConsigneGeosoin()) {
                                // Add the Validation Check
                                switch (Evenement.checkKilometrage(service, kilometrageTextView)) {
                                    case ERROR_PREFERENCE_KM:
                                        if (!isBaliseDebut() && !(newEvent && typeEvenement != null
                                                && typeEvenement.getId() == TypeEvenement.Type.BALISE_DEBUT.getId())) {
                                            Toast.makeText(getActivity(),
                                                    R.string.error_kilometrage,
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        break;
                                    case ERROR_VALIDITY_KM:
                                        Toast.makeText(getActivity(),
                                                R.string.error_kilometrage_non_valid,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    default:
                                        break;
                                }

                                // A service that uses vehicles needs either the trajet checkbox
                                // checked or a vehicle chosen.
                                if (!isVehiculeValid(EvenementDialog.this)) {
                                    Toast.makeText(getActivity(),
                                            R.string.error_vehicule_service,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // The result is sent with RESULT_OK after saveEvenement returns,
                            // carrying the evenement, neighbours and firstSeance it left;
                            // evenement is null if the time check failed.
                            saveEvenement(EvenementDialog.this);

                            final Intent intent = new Intent();
                            intent.putExtra("firstSeance", firstSeance);
                            intent.putExtra("evenement", evenement);
                            intent.putExtra("evenementPrecedent",
                                    evenementPrecedent);
                            intent.putExtra(
                                    "evenementSuivant", evenementSuivant);

                            // The caller must have set a target fragment with a request code; the
                            // code is passed back unchanged.
                            getTargetFragment().onActivityResult(
                                    getTargetRequestCode(),
                                    Activity.RESULT_OK,
                                    intent);
                        }
                    }
            );
        } else {
            Toast.makeText(getActivity(),
                    R.string.access_denied,
                    Toast.LENGTH_SHORT).show();
            AppUtils.setViewEnabled(dialogView, false);
        }

        // Only unplanned (NonPrévu) events get a delete button.
        if ((evenement != null)
                && (evenement.getEtat() == com.teltator.mobisoins.entities.enumerations.Etat.NonPrévu
                .GetId())) {
            builder.setNeutralButton(R.string.btn_supprimer,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                final DialogInterface dialog,
                                final int id) {
                            // After deletion the target receives RESULT_OK with a null intent,
                            // unlike the save path.
                            deleteEvenement(EvenementDialog.this);

                            getTargetFragment().onActivityResult(
                                    getTargetRequestCode(),
                                    Activity.RESULT_OK,
                                    null);
                        }
                    }
            );
        }
        // Cancel only dismisses; nothing is written.
        builder.setNegativeButton(android.R.string.cancel, null);

        final Dialog dialog = builder.create();

        // The soft keyboard stays hidden when the dialog opens.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // newEvent is set only when no event was passed but a planning was; with neither, both
        // stay unset and the default title remains.
        if (evenement != null) {
            dialog.setTitle(evenement.getLibelle());
        } else if (planning != null) {
            newEvent = true;
            dialog.setTitle(R.string.dialog_evenement_title_new_event);
        }

        // Casting the host to PlanningActivity means the dialog can only be hosted by that
        // activity.
        service = (((evenement == null) ? ((TeltatorApplication) ((PlanningActivity) getActivity())
                .getApplication()).currentService : evenement.getService()));

        return dialog;
    }

    /**
     * Fills the views after the dialog is built. Existing events are read from their recorded or
     * planned values, and new events are created here.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        application = (TeltatorApplication) ((PlanningActivity) getActivity())
                .getApplication();

        final LinearLayout debutLayout, finLayout, tempsTransportLayout, kilometrageLayout;

        debutTextView = (TextView) dialogView
                .findViewById(R.id.debut_value);
        finTextView = (TextView) dialogView
                .findViewById(R.id.fin_value);
        tempsTransportTextView = (TextView) dialogView
                .findViewById(R.id.temps_transport_value);
        kilometrageTextView = (TextView) dialogView
                .findViewById(R.id.kilometrage_value);
        commentEditText = (EditText) dialogView
                .findViewById(R.id.edit_comment_seance);

        nonRealiseCheckBox = (CheckBox) dialogView
                .findViewById(R.id.evenement_non_realise);
        trajetVehiculeCheckBox = (CheckBox) dialogView
                .findViewById(R.id.seance_trajet_vehicule);

        choixVehiculeLayout = (LinearLayout) dialogView.findViewById(R.id.layout_seance_choix_vehicule);
        vehiculeSpinner = (Spinner) dialogView.findViewById(R.id.spinner_choix_vehicule);

        if (evenement != null) {
            String kilometrage;

            // Cancelled (Annulé) events open with "not done" checked and the time and mileage rows
            // hidden. The in-memory notes are replaced before they are shown.
            if (evenement.getEtat() == com.teltator.mobisoins.entities.enumerations.Etat.Annulé
                    .GetId()) {
                nonRealiseCheckBox.setChecked(true);

                final String notes = StringUtils.secondPipeField(evenement.getNotes());
                evenement.setNotes(notes);

                setLayoutsVisibility(View.GONE);
            } else {
                nonRealiseCheckBox.setChecked(false);
                setLayoutsVisibility(View.VISIBLE);
            }

            // Realised events show recorded values, and the end is the start plus the duration's
            // time of day: a start of 09:15 with a duration of 00:45 gives an end of 10:00.
            if (Etat.getEtatsRealises().contains(evenement.getEtat())) {
                debut = DateUtils.parseDate(evenement.getDate(), "yyyy-MM-dd HH:mm:ss");

                fin = DateUtils.addTimeOfDay(
                        DateUtils.parseDate(evenement.getDate(), "yyyy-MM-dd HH:mm:ss"),
                        DateUtils.parseDate(evenement.getDuree(), "yyyy-MM-dd HH:mm:ss"));

                // For the first session, the transport time and mileage are stored on the previous
                // event, so they are read from it.
                if (firstSeance && (evenementPrecedent != null)) {
                    tempsTransport = DateUtils.parseDate(
                            evenementPrecedent.getTempsTransport(),
                            "yyyy-MM-dd HH:mm:ss");
                    kilometrage = String.valueOf(evenementPrecedent.getNbkm());
                } else {
                    tempsTransport = DateUtils.parseDate(
                            evenement.getTempsTransport(),
                            "yyyy-MM-dd HH:mm:ss");
                    kilometrage = String.valueOf(evenement.getNbkm());
                }
            } else {
                // Not yet realised: the start is the planned date in declarative mode or when
                // previous is set, otherwise the current time. The end adds the planned duration,
                // and transport and mileage come from the plan.
                debut = (isDeclaratifOrPrevious() ? DateUtils.parseDate(evenement.getDatePlan(),
                        "yyyy-MM-dd HH:mm:ss") : GregorianCalendar.getInstance().getTime());

                fin = DateUtils.addTimeOfDay(debut,
                        DateUtils.parseDate(evenement.getDureePlan(), "yyyy-MM-dd HH:mm:ss"));
                tempsTransport = DateUtils.parseDate(
                        evenement.getTempsTransportPlan(),
                        "yyyy-MM-dd HH:mm:ss");
                kilometrage = String.valueOf(evenement.getNbkmPlan());
            }

            trajetVehiculeCheckBox.setChecked(evenement.isVehicp());

            debutTextView.setText(DateUtils.formatDate(debut, "yyyy-MM-dd HH:mm:ss"));
            finTextView.setText(DateUtils.formatDate(fin, "yyyy-MM-dd HH:mm:ss"));
            tempsTransportTextView.setText(DateUtils
                    .formatTime(tempsTransport));
            kilometrageTextView.setText(kilometrage);

            if (!StringUtils.isEmpty(evenement.getNotes())) {
                commentEditText.setText(evenement.getNotes());
            }
        } else {

            // New event: start and end both begin at the planning's day when previous is set,
            // otherwise at the current time.
            final Date date = (previous ? DateUtils.parseDateInt(planning.getId())
                    : GregorianCalendar.getInstance().getTime());

            debut = date;
            fin = debut;

            debutTextView.setText(DateUtils.formatDate(debut, "yyyy-MM-dd HH:mm:ss"));

            finTextView.setText(DateUtils.formatDate(fin, "yyyy-MM-dd HH:mm:ss"));

            final Service service = application.currentService;

            // Builds a new unplanned event for the current user and service.
            evenement = new Evenement();

            // Unplanned events get negative ids, one below the lowest existing one (see
            // getNewEventId).
            final int id = getNewEventId();
            final int todayId = DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime()));

            boolean tourneeIdFound = false;
            // If today's end marker is still in the future, the new event joins that marker's
            // round; otherwise the round id is today's date integer.
            final Evenement evenementBaliseFin = findBaliseFin(todayId);

            if ((evenementBaliseFin != null)
                    && evenementBaliseFin.getDatetime().after(GregorianCalendar.getInstance().getTime())) {
                tourneeIdFound = true;
            }

            if (tourneeIdFound) {
                evenement.setTourneeId(evenementBaliseFin.getTourneeId());
            } else {
                evenement.setTourneeId(todayId);
            }

            evenement.setId(id);
            evenement.setIdBeforeUpdate(id);
            // planningId is today's date integer, while dateSeanceId starts as the planning's id
            // and is replaced with the chosen start day in saveEvenement.
            evenement.setPlanningId(todayId);
            evenement.setDateSeanceId(planning.getId());
            evenement.setUserId(application.currentUser.getId());
            evenement.setServiceId(service.getId());
            evenement.setService(service);
            // Uses the service field assigned in onCreateDialog, not the local variable from the
            // application.
            evenement.setTypePersonnelSeance(application.currentUser
                    .getTypePersonnelGroupe(this.service));
            evenement.setDate(DateUtils.formatDateInt(planning.getId(), "yyyy-MM-dd HH:mm:ss"));
            evenement
                    .setEtat(com.teltator.mobisoins.entities.enumerations.Etat.NonPrévu
                            .GetId());
        }

        // Consigne events have no trajet checkbox.
        if (isConsigneGeosoin()) {
            trajetVehiculeCheckBox.setVisibility(View.GONE);
        } else {
            trajetVehiculeCheckBox.setVisibility(View.VISIBLE);

            // Vehicle selection applies only when the service uses vehicles. An event without a
            // vehicle takes the planning's vehicle.
            final boolean useVehiculePref = service != null && service.isVehicules();
            if (useVehiculePref) {
                if (TextUtils.isEmpty(evenement.getVehiculeUtilise())) {
                    evenement.setVehiculeUtilise(planning.getVehiculeUtilise());
                }

                final List<Vehicule> vehicules = PlanningActivity.getVehicules(getActivity().getApplicationContext(), service.getId());

                // The spinner and trajet listener are wired only when the service has at least one
                // vehicle. The vehicle row shows while the trajet checkbox is unchecked.
                if ((vehicules != null) && (vehicules.size() > 0)) {
                    final VehiculeAdapter adapter = new VehiculeAdapter(getActivity(),
                            vehicules);

                    vehiculeSpinner.setAdapter(adapter);
                    vehiculeSpinner.setSelection(adapter.getItemPosition(evenement.getVehiculeUtilise()));
                    vehiculeSpinner.setOnItemSelectedListener(new VehiculeSelectedListener(this));

                    if (!trajetVehiculeCheckBox.isChecked()) {
                        choixVehiculeLayout.setVisibility(View.VISIBLE);
                    }

                    trajetVehiculeCheckBox.setOnCheckedChangeListener(new VehiculeCheckedListener(this));
                }
            }
        }

        // Existing events, including any that were unplanned, go through this branch; new events
        // get the type spinner and all pickers below.
        if (!newEvent) {
            debutLayout = (LinearLayout) dialogView
                    .findViewById(R.id.layout_debut_seance);
            debutLayout.setOnClickListener(new DateTimeFieldPicker(getActivity(), debut));

            // The "not done" checkbox applies to every type except start marker, end marker and
            // consigne. Toggling it hides or shows the time and mileage rows.
            if (!newEvent
                    && (evenement.getTypeEvenementId() != TypeEvenement.Type.BALISE_DEBUT
                    .getId())
                    && (evenement.getTypeEvenementId() != TypeEvenement.Type.BALISE_FIN
                    .getId())
                    && (evenement.getTypeEvenementId() != TypeEvenement.Type.CONSIGNE_GEOSOIN
                    .getId())) {
                nonRealiseCheckBox.setVisibility(View.VISIBLE);
                nonRealiseCheckBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    final CompoundButton buttonView,
                                    final boolean isChecked) {
                                if (isChecked) {
                                    setLayoutsVisibility(View.GONE);
                                } else {
                                    setLayoutsVisibility(View.VISIBLE);
                                }
                            }
                        });
            } else {
                nonRealiseCheckBox.setVisibility(View.GONE);
            }

            // Start markers show only their start. Consigne events hide every time row and lock
            // the comment. Other types get pickers for end, transport time and mileage.
            if (!isBaliseDebut()) {
                if (isConsigneGeosoin()) {
                    final TextView categoryComment = (TextView) dialogView
                            .findViewById(R.id.seance_category_comment_title);
                    categoryComment.setVisibility(View.GONE);

                    commentEditText.setEnabled(false);

                    setLayoutsVisibility(View.GONE);
                } else {
                    finLayout = (LinearLayout) dialogView
                            .findViewById(R.id.layout_fin_seance);
                    tempsTransportLayout = (LinearLayout) dialogView
                            .findViewById(R.id.layout_temps_transport);
                    kilometrageLayout = (LinearLayout) dialogView
                            .findViewById(R.id.layout_kilometrage);

                    finLayout
                            .setOnClickListener(new DateTimeFieldPicker(
                                    getActivity(), fin));
                    tempsTransportLayout
                            .setOnClickListener(new TimePickerListener(getActivity(),
                                    tempsTransport));
                    kilometrageLayout
                            .setOnClickListener(new MileageEditListener(getActivity()));
                }
            } else {

                // For a start marker, the end, transport time and mileage rows are hidden.
                View dialogView = this.dialogView;
                if (dialogView == null) {
                    dialogView = getActivity().getLayoutInflater().inflate(
                            R.layout.dialog_evenement, null);
                }

                finLayout = (LinearLayout) dialogView
                        .findViewById(R.id.layout_fin_seance);
                tempsTransportLayout = (LinearLayout) dialogView
                        .findViewById(R.id.layout_temps_transport);
                kilometrageLayout = (LinearLayout) dialogView
                        .findViewById(R.id.layout_kilometrage);

                finLayout.setVisibility(View.GONE);
                tempsTransportLayout.setVisibility(View.GONE);
                kilometrageLayout.setVisibility(View.GONE);
            }
        } else {
            // New event: the type spinner is shown, and focus is moved to its title.
            if (planning != null) {
                final TextView typeEvenementTitle = (TextView) dialogView
                        .findViewById(R.id.seance_category_type_title);

                final Spinner typeSpinner = (Spinner) dialogView
                        .findViewById(R.id.choix_type_evenement);

                typeEvenementTitle.setVisibility(View.VISIBLE);
                typeSpinner.setVisibility(View.VISIBLE);

                typeEvenementTitle.setFocusable(true);
                typeEvenementTitle.setFocusableInTouchMode(true);
                typeEvenementTitle.requestFocus();

                // The list comes from getTypesEvenementAvailable, so the excluded types cannot be
                // created here.
                final ArrayAdapter<TypeEvenement> typesEvenementsAdapter = new ArrayAdapter<>(
                        getActivity(), android.R.layout.simple_spinner_item, getTypesEvenementAvailable());

                typesEvenementsAdapter
                        .setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

                typeSpinner.setAdapter(typesEvenementsAdapter);
                typeSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(
                                    final AdapterView<?> parent,
                                    final View view, final int position,
                                    final long id) {
                                // Each selection overwrites typeEvenement, which saveEvenement
                                // reads for a new event.
                                typeEvenement = (TypeEvenement) typeSpinner.getSelectedItem();
                            }

                            @Override
                            public void onNothingSelected(
                                    final AdapterView<?> arg0) {
                            }
                        });

                debutLayout = (LinearLayout) dialogView
                        .findViewById(R.id.layout_debut_seance);
                finLayout = (LinearLayout) dialogView
                        .findViewById(R.id.layout_fin_seance);
                tempsTransportLayout = (LinearLayout) dialogView
                        .findViewById(R.id.layout_temps_transport);
                kilometrageLayout = (LinearLayout) dialogView
                        .findViewById(R.id.layout_kilometrage);

                debutLayout
                        .setOnClickListener(new DateTimeFieldPicker(getActivity(),
                                debut));
                finLayout.setOnClickListener(new DateTimeFieldPicker(getActivity(),
                        fin));
                // The transport time picker gets no initial value for a new event.
                tempsTransportLayout
                        .setOnClickListener(new TimePickerListener(getActivity(),
                                null));
                kilometrageLayout
                        .setOnClickListener(new MileageEditListener(getActivity()));
            }
        }
    }

    /**
     * Reads every event type and drops visit, non-réalisé, consigne and absence, then sorts the
     * rest in their natural order. Returns an empty list when nothing remains.
     */
    private List<TypeEvenement> getTypesEvenementAvailable() {
        final List<TypeEvenement> typesEvenement = new ArrayList<>();

        final TypeEvenementDto evenementDto = new TypeEvenementDto(getActivity()
                .getApplicationContext());
        evenementDto.open();

        for (final TypeEvenement typeEvenement : evenementDto.getList()) {
            final List<Integer> typesEvenementsTreated = new ArrayList<>();
            typesEvenementsTreated.add(TypeEvenement.Type.VISITE_PATIENT
                    .getId());
            typesEvenementsTreated.add(TypeEvenement.Type.NON_REALISE
                    .getId());
            typesEvenementsTreated.add(TypeEvenement.Type.CONSIGNE_GEOSOIN
                    .getId());
            typesEvenementsTreated.add(TypeEvenement.Type.ABSENCE_PATIENT
                    .getId());

            if (!typesEvenementsTreated.contains(typeEvenement.getId())) {
                typesEvenement.add(typeEvenement);
            }
        }
        evenementDto.close();

        if (typesEvenement.size() > 0) {
            Collections.sort(typesEvenement);
        }

        return typesEvenement;
    }

    /**
     * Finds the event just before the given date. firstSeance is true only when such an event
     * exists and the planning reports the event at that date as the first paid one.
     */
    private void updatePrecedent(final Date date) {
        evenementPrecedent = planning.getEvenementPrecedentBefore(date);

        firstSeance = evenementPrecedent != null
                && planning.isFirstEventPaid(date);
    }

    /**
     * Shows or hides the start, end, transport time and mileage rows and the info title together.
     */
    private void setLayoutsVisibility(final int visibility) {
        final LinearLayout debutLayout, finLayout, tempsTransportLayout, kilometrageLayout;
        debutLayout = (LinearLayout) dialogView
                .findViewById(R.id.layout_debut_seance);
        finLayout = (LinearLayout) dialogView
                .findViewById(R.id.layout_fin_seance);
        tempsTransportLayout = (LinearLayout) dialogView
                .findViewById(R.id.layout_temps_transport);
        kilometrageLayout = (LinearLayout) dialogView
                .findViewById(R.id.layout_kilometrage);

        final TextView categoryInfo = (TextView) dialogView.findViewById(R.id.seance_category_info_title);

        debutLayout.setVisibility(visibility);
        finLayout.setVisibility(visibility);
        tempsTransportLayout.setVisibility(visibility);
        kilometrageLayout.setVisibility(visibility);

        categoryInfo.setVisibility(visibility);
    }

    /**
     * Reads the last unplanned id, treats a positive value or a query failure as 0, then returns
     * one less. For example, a last id of -3 gives -4, and 0 gives -1.
     */
    private int getNewEventId() {
        int id = 0;

        evenementDto = new EvenementDto(getActivity().getApplicationContext());
        evenementDto.open();
        try {
            id = evenementDto.getLastIdEvenementsNonPrevus();
            if (id > 0) {
                id = 0;
            }
        } catch (final SQLException e) {
        } finally {
            evenementDto.close();
        }

        return --id;
    }

    /**
     * Expects service to be set; it is assigned in onCreateDialog before this can be reached.
     */
    private boolean isDeclaratifOrPrevious() {
        return service.isModeDeclaratif() || previous;
    }

    /**
     * Loads the user's events for the given day, sorts them and returns the first end marker.
     * Returns null when there is none or the query fails.
     */
    private Evenement findBaliseFin(final int todayId) {
        Evenement value = null;

        evenementDto = new EvenementDto(getActivity().getApplicationContext());
        evenementDto.open();
        try {
            final List<Evenement> evenements = evenementDto.getList(application.currentUser.getId(), todayId);

            if ((evenements != null) && (evenements.size() > 0)) {
                Collections.sort(evenements);

                for (final Evenement evenement : evenements) {
                    if (evenement.getTypeEvenementId() == TypeEvenement.Type.BALISE_FIN
                            .getId()) {
                        value = evenement;
                        break;
                    }
                }
            }
        } catch (final SQLException e) {
            e.getMessage();
        } finally {
            evenementDto.close();
        }

        return value;
    }

    /**
     * Passes when there is no service, when the service does not use vehicles, when the trajet box
     * is checked, or when a vehicle registration is set.
     */
    private static boolean isVehiculeValid(EvenementDialog dialog) {
        return (dialog.service == null) || !dialog.service.isVehicules()
                || dialog.trajetVehiculeCheckBox.isChecked() || !TextUtils.isEmpty(dialog.evenement.getVehiculeUtilise());
    }

    /**
     * Steps, in order: parse the displayed values, anchor the transport time for a past day,
     * compute the duration, refresh the neighbours, fill the type of a new event, check the times,
     * copy the values into the events, then persist them.
     */
    private static void saveEvenement(EvenementDialog dialog) {

        // On recupere les valeurs à sauvegarder ou comparer
        final Date debutDate = DateUtils.parseDate(
                dialog.debutTextView.getText().toString(),
                "yyyy-MM-dd HH:mm:ss");
        final Date finDate = DateUtils.parseDate(dialog.finTextView
                .getText().toString(), "yyyy-MM-dd HH:mm:ss");
        // By default the transport time text is read as a time on the current day.
        Date tempsTransportDate = DateUtils
                .parseTimeToday(dialog.tempsTransportTextView.getText().toString());

        // When entering for a past day, the transport time is added to the planning's date (new
        // event) or the event's date (existing event) instead.
        if (dialog.previous) {
            if (dialog.newEvent) {
                final String date = DateUtils.formatDateInt(dialog.planning.getId(), "yyyy-MM-dd HH:mm:ss");
                final String tempsTransport = dialog.tempsTransportTextView
                        .getText().toString();
                tempsTransportDate = DateUtils.addTime(date, tempsTransport);

                dialog.updatePrecedent(debutDate);
            } else {
                final String date = dialog.evenement.getDate();
                final String tempsTransport = dialog.tempsTransportTextView
                        .getText().toString();
                tempsTransportDate = DateUtils.addTime(date, tempsTransport);
            }
        }

        // Duration is the end minus the start, for example 45 minutes for 09:15 to 10:00. It is
        // computed before validation and applied only if valid.
        final String duree = DateUtils.formatDifference(finDate, debutDate);

        // When a previous event is known, it is replaced by the planning's last realised event
        // before this one, if there is one.
        if (dialog.evenementPrecedent != null) {
            Evenement value = null;
            if (dialog.planning != null) {
                value = dialog.planning
                        .getEvenementRealisePrecedentBefore(dialog.evenement.getDatetime());
            }

            if (value != null) {
                dialog.evenementPrecedent = value;
            }
        }

        // A new event gets its neighbours from the chosen start, and its label and type from the
        // spinner selection. Its session day becomes the start date.
        if (dialog.newEvent) {
            dialog.updatePrecedent(debutDate);

            dialog.evenement.setLibelle(dialog.typeEvenement.getLibelle());
            dialog.evenement.setTypeEvenementId(dialog.typeEvenement.getId());
            dialog.evenement.setTypeEvenement(dialog.typeEvenement);

            dialog.evenement.setDateSeanceId(DateUtils.toDateInt(debutDate));
        }

        if (dialog.isBaliseDebut() || dialog.isConsigneGeosoin()) {
            dialog.valid = true;
        } else {
            // The end must not be before the start, and the two may be at most 6 hours apart. For
            // example, 08:00 to 15:00 is 7 hours and fails. On failure evenement becomes null,
            // which also routes to the not-valid message below.
            final long hours = DateUtils.getHoursBetween(debutDate, finDate);

            if (!((finDate.getTime() >= debutDate.getTime()) && (hours <= 6))) {
                if (dialog.isDeclaratifOrPrevious()) {
                    Toast.makeText(
                            dialog.getActivity(),
                            R.string.error_time_not_ok,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            dialog.getActivity(),
                            R.string.error_time_not_ok_non_declaratif,
                            Toast.LENGTH_SHORT).show();
                }
                dialog.valid = false;

                dialog.evenement = null;
            } else {
                dialog.valid = true;
            }
        }

        if (dialog.valid) {
            // A consigne event is dated at the moment of saving, not at the displayed start.
            final Date debut = dialog.isConsigneGeosoin() ? GregorianCalendar
                    .getInstance().getTime() : debutDate;
            dialog.evenement.setDate(DateUtils.formatDate(debut, "yyyy-MM-dd HH:mm:ss"));

            if (!dialog.isBaliseDebut() && !dialog.isConsigneGeosoin()) {
                dialog.evenement.setDuree(duree);
            }

            dialog.evenement.setNotes(dialog.commentEditText.getText().toString());

            // First session: when the network is available or the previous event is not Traité,
            // the transport time and mileage go onto the previous event. Otherwise they stay on
            // this event, which is linked to the previous one by its id.
            if (dialog.firstSeance) {
                if (AppUtils.isNetworkAvailable(dialog.getActivity(), false)
                        || (dialog.evenementPrecedent.getEtat() != com.teltator.mobisoins.entities.enumerations.Etat.Traité
                        .GetId())) {
                    // When a new event is inserted before a realised next event, an unpaid new
                    // event followed by a paid one takes the previous event's transport time and
                    // mileage; otherwise the next event takes them.
                    if (dialog.newEvent) {
                        dialog.evenementSuivant = dialog.planning
                                .getEvenementSuivant(dialog.evenement);

                        if ((dialog.evenementSuivant != null)
                                && Etat.getEtatsRealises().contains(dialog.evenementSuivant.getEtat())) {
                            if (!dialog.evenement.getTypeEvenement().isPaye()
                                    && dialog.evenementSuivant.getTypeEvenement().isPaye()) {
                                dialog.evenement
                                        .setTempsTransport(dialog.evenementPrecedent.getTempsTransport());
                                dialog.evenement.setNbkm(dialog.evenementPrecedent.getNbkm());
                            } else {
                                dialog.evenementSuivant
                                        .setTempsTransport(dialog.evenementPrecedent.getTempsTransport());
                                dialog.evenementSuivant.setNbkm(dialog.evenementPrecedent.getNbkm());
                            }
                        }
                    }

                    if (dialog.isBaliseDebut()) {
                        // A start marker clears the previous event's duration.
                        dialog.evenementPrecedent.setDuree(null);
                    }

                    dialog.evenementPrecedent.setTempsTransport(DateUtils.formatDate(tempsTransportDate, "yyyy-MM-dd HH:mm:ss"));
                    // Float.parseFloat throws NumberFormatException if the mileage text is not a
                    // number.
                    dialog.evenementPrecedent.setNbkm(Float
                            .parseFloat(dialog.kilometrageTextView.getText().toString()));
                } else {
                    dialog.evenement.setTempsTransport(DateUtils.formatDate(tempsTransportDate, "yyyy-MM-dd HH:mm:ss"));
                    dialog.evenement.setNbkm(Float
                            .parseFloat(dialog.kilometrageTextView.getText().toString()));
                    dialog.evenement
                            .setPreviousEventId(dialog.evenementPrecedent
                                    .getId());
                }
            } else {
                dialog.evenement.setTempsTransport(DateUtils.formatDate(tempsTransportDate, "yyyy-MM-dd HH:mm:ss"));
                dialog.evenement.setNbkm(Float
                        .parseFloat(dialog.kilometrageTextView.getText().toString()));
            }

            // Consigne events carry no transport time.
            if (dialog.isConsigneGeosoin()) {
                dialog.evenement.setTempsTransport(null);
            }

            // A "not done" event keeps its notes behind a prefix, in the form "prefix | notes".
            // secondPipeField strips it when a cancelled event is loaded.
            if (dialog.nonRealiseCheckBox.isChecked()) {
                final String notes = dialog.evenement.getNotes();
                final String contenu = dialog.getString(R.string.prefix_comment_evenement_non_realise);

                dialog.evenement.setNotes(String.format("%s | %s", contenu, notes));
                // A "not done" event is stored as Réalisé with its notes prefixed.
                dialog.evenement.setEtat(Etat.Réalisé.GetId());
            } else {
                // Otherwise, existing events become Réalisé unless they are unplanned, and new
                // events stay NonPrévu.
                if (!dialog.newEvent) {
                    if (dialog.evenement.getEtat() != Etat.NonPrévu.GetId()) {
                        dialog.evenement.setEtat(Etat.Réalisé.GetId());
                    } else {
                        dialog.evenement
                                .setEtat(Etat.NonPrévu.GetId());
                    }
                } else {
                    dialog.evenement.setEtat(Etat.NonPrévu.GetId());
                }
            }

            // The hosting activity must implement GpsLocationProvider, or this cast throws.
            final String gps = ((GpsLocationProvider) dialog.getActivity()).getGpsPosition();
            dialog.evenement.setGpsFin(gps);

            // Records whether the trajet checkbox was checked.
            dialog.evenement.setVehicp(dialog.trajetVehiculeCheckBox.isChecked());
        }

        // Persistence requires a non-null event that passes its own isValid. A null event comes
        // from the time check above.
        if ((dialog.evenement != null) && dialog.evenement.isValid()) {
            if (dialog.valid) {
                boolean error = false;

                // A planning still in the Nouveau state is inserted, or updated if it already
                // exists for this user. If that write fails, the event is not written.
                if ((dialog.planning != null)
                        && (dialog.planning.getEtat() == Etat.Nouveau.GetId())) {
                    dialog.planningDto = new PlanningDto(dialog.getActivity()
                            .getApplicationContext());
                    dialog.planningDto.open();

                    try {
                        if (!dialog.planningDto.exists(dialog.planning.getId(), dialog.application.currentUser.getId())) {
                            dialog.planningDto.insert(dialog.planning);
                        } else {
                            dialog.planningDto.update(dialog.planning);
                        }
                    } catch (final SQLException e) {
                        ACRA.getErrorReporter().handleException(e);
                        error = true;
                    } finally {
                        dialog.planningDto.close();
                    }
                }

                if (!error) {
                    dialog.evenementDto = new EvenementDto(dialog.getActivity()
                            .getApplicationContext());
                    dialog.evenementDto.open();

                    try {
                        // New event: the rewritten next event is updated first, then the new one
                        // is inserted. Existing event: it is updated. In both cases the previous
                        // event is then updated for a first session.
                        if (dialog.newEvent) {
                            if (dialog.firstSeance && (dialog.evenementSuivant != null)) {
                                dialog.evenementDto
                                        .update(dialog.evenementSuivant);
                            }

                            dialog.evenementDto.insert(dialog.evenement);
                        } else {
                            dialog.evenementDto.update(dialog.evenement);
                        }

                        if (dialog.firstSeance && (dialog.evenementPrecedent != null)) {
                            dialog.evenementDto.update(dialog.evenementPrecedent);
                        }
                    } catch (final SQLException e) {
                        e.getMessage();
                        ACRA.getErrorReporter().handleException(e);
                        error = true;
                    } finally {
                        dialog.evenementDto.close();
                    }

                    if (error) {
                        Toast.makeText(dialog.getActivity(),
                                R.string.evenement_ko,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // On success, a new event is added to the planning's list, which is
                        // re-sorted. A start marker clears the planning's vehicle, and the
                        // planning is then saved through PlanningActivity.
                        if (dialog.newEvent) {
                            final List<Evenement> evenements = dialog.planning.getEvenements();
                            evenements.add(dialog.evenement);

                            Collections.sort(evenements);

                            dialog.planning.setEvenements(evenements);
                        }

                        if (dialog.isBaliseDebut()) {
                            dialog.planning.setVehiculeUtilise(null);
                        }
                        PlanningActivity.savePlanning(dialog.getActivity().getApplicationContext(), dialog.planning);
                    }
                } else {
                    Toast.makeText(dialog.getActivity(),
                            R.string.evenement_ko_error_planning,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (dialog.isDeclaratifOrPrevious()) {
                    Toast.makeText(dialog.getActivity(), R.string.error_time_not_ok, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            dialog.getActivity(),
                            R.string.error_time_not_ok_non_declaratif,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(dialog.getActivity(), R.string.evenement_not_valid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the event through its DTO. The event is removed from the planning only when the
     * delete did not throw; otherwise a toast is shown.
     */
    private static void deleteEvenement(EvenementDialog dialog) {

        dialog.evenementDto = new EvenementDto(dialog.getActivity().getApplicationContext());
        dialog.evenementDto.open();

        boolean error = false;
        try {
            dialog.evenementDto.delete(dialog.evenement);
        } catch (final SQLException e) {
            error = true;
            ACRA.getErrorReporter().handleException(e);
        } finally {
            dialog.evenementDto.close();
        }

        if (!error) {
            dialog.planning.removeEvenementNonPrevu(dialog.evenement);
        } else {
            Toast.makeText(dialog.getActivity(),
                    R.string.dialog_evenement_delete_event_not_possible,
                    Toast.LENGTH_SHORT).show();
        }
    }

}
