/*
 * Shows the newest stored follow-up entry (Entretien) of one TypeSuivi for a patient inside
 * DossierActivity, lets the user open an older one fetched from the web service, and lets
 * permitted users write a new one. initData reads the arguments, picks the current entry with
 * findEntretien, and showEntretien with updateHeader fills the labels and buttons. The search
 * action opens SuiviDialog with request code 1, and the id it returns triggers a "GetSuivi" call.
 * The add button opens the nested SuiviEditDialog with request code 2, which stores a new entry
 * under a negative temporary id. onActivityResult merges that entry into the sorted list and sends
 * it with "ValideSuivi", and deliver later applies the id returned by the server, so
 * pendingEntretien is state shared between the request and its answer.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.SuiviDialog;
import com.teltator.mobisoins.entities.Entretien;
import com.teltator.mobisoins.entities.InfoSuivi;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.Personnel;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.TypePersonnel;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.EntretienDto;
import com.teltator.mobisoins.entities.datasources.PersonnelDto;
import com.teltator.mobisoins.entities.enumerations.TypeSuivi;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.utils.TimePickerListener;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.SQLException;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * Displays the latest follow-up (suivi) of a patient for a given type and lets the user
 * consult older ones or add a new one.
 */
public final class SuiviFragment extends PermissionFragment implements ResultCallback<Object> {

    /**
     * Types for which updateHeader hides the add button whatever the user's rights; every other
     * type still has to pass the group, version and permission checks there.
     */
    private static final List<TypeSuivi> typesWithoutCreation = Arrays.asList(TypeSuivi.PREADMISSION, TypeSuivi.MEDECIN);

    Button backButton;
    TextView labelView;
    TextView msgView;
    TextView whoView;
    TextView whenView;
    TextView valueView;
    TextView valueMedView;
    Button addButton;
    Patient patient;
    Service service;
    TypeSuivi typeSuivi;
    /**
     * Starts non-null, but initData replaces it with the argument list, which may be null;
     * saveEntretien and findEntretien both handle a null list.
     */
    List<Entretien> entretiens = new ArrayList<>();
    /**
     * Newest stored entry of this type; the back button returns the display to it after an older
     * entry was shown.
     */
    Entretien currentEntretien;
    /**
     * Last entry returned by the edit dialog; deliver reads it when the "ValideSuivi" answer
     * arrives, so it must be set before syncEntretien runs.
     */
    Entretien pendingEntretien;
    InfoSuivi infoSuivi;
    /**
     * Older entry received from "GetSuivi", shown with the back button instead of the add button.
     */
    Entretien fetchedEntretien;
    Utilisateur utilisateur;
    /**
     * Computed once in initData from usesDotNet(patient); selects which patient list the search
     * action reads and which label strings the header uses.
     */
    boolean isHad;
    View rootView;

    /**
     * Créé une instance du Fragment
     *
     * @param patient    patient correspondant à l'écran
     * @param entretiens liste des entretiens du patient
     * @return Fragment
     */
    public static SuiviFragment newInstance(TypeSuivi typeSuivi, Patient patient, ArrayList<Entretien> entretiens) {
        // Keys written here ("type", "patient", "entretiens") are the ones initData reads back.
        SuiviFragment fragment = new SuiviFragment();

        // Supply arguments
        Bundle args = new Bundle();
        args.putSerializable("type", typeSuivi);
        args.putParcelable("patient", patient);
        args.putParcelableArrayList("entretiens", entretiens);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Permission getPermission() {
        // The same SUIVIS permission is rebuilt in updateHeader to check canCreate before offering
        // the add button.
        return buildPermission(UserPermissions.SUIVIS);
    }

    @Override
    public void initViews() {
        setContentLayoutId(R.layout.fragment_infos_suivi);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never takes part in the options menu, so onPrepareOptionsMenu
        // and onOptionsItemSelected would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initData looks every view up in it and onActivityResult
        // invalidates it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Without arguments typeSuivi, patient and entretiens keep their previous values.
        if (getArguments() != null) {
            typeSuivi = (TypeSuivi) getArguments().getSerializable("type");
            patient = getArguments().getParcelable("patient");
            entretiens = getArguments().getParcelableArrayList("entretiens");
        }

        utilisateur = getApplicationInstance().currentUser;
        // The host activity must be a DossierActivity; any other host makes this cast throw
        // ClassCastException.
        service = ((DossierActivity) activity).getService();

        this.isHad = usesDotNet(patient);

        msgView = (TextView) rootView.findViewById(R.id.suivi_msg);
        labelView = (TextView) rootView.findViewById(R.id.suivi_label);
        whoView = (TextView) rootView.findViewById(R.id.suivi_who);
        whenView = (TextView) rootView.findViewById(R.id.suivi_when);
        valueView = (TextView) rootView.findViewById(R.id.suivi_value);
        valueMedView = (TextView) rootView.findViewById(R.id.suivi_value_med);
        backButton = (Button) rootView.findViewById(R.id.suivi_back);
        addButton = (Button) rootView.findViewById(R.id.btn_ajout_suivi);

        // The current entry is chosen before the first display; passing false puts the header in
        // "newest" mode with the add button logic.
        this.currentEntretien = findEntretien(typeSuivi);
        showEntretien(this.currentEntretien, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The search action is shown only when canAccess() returns true.
        menu.findItem(R.id.action_search).setVisible(canAccess());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The network is checked here because the item chosen in the dialog is then fetched
            // from the web service.
            if (AppUtils.isNetworkAvailable(activity, false)) {
                // Retrieve data
                List<InfoSuivi> myInfoSuivis;

                // Each type reads one patient list; INFIRMIER and the default case switch list on
                // isHad, e.g. AUTRES with isHad false reads getEvolutionMedicalesSSIAD().
                switch (typeSuivi) {
                    case MEDECIN:
                        myInfoSuivis = patient.getInfoSuivisMedecin();
                        break;
                    case SOCIAL:
                        myInfoSuivis = patient.getInfoSuivisSociaux();
                        break;
                    case PSY:
                        myInfoSuivis = patient.getInfosSuivisPsy();
                        break;
                    case PREADMISSION:
                        myInfoSuivis = patient.getInfoSuivisPreAdmissions();
                        break;
                    case DIETETIQUE:
                        myInfoSuivis = patient.getInfosSuivisDietetiques();
                        break;
                    case INFIRMIER:
                        myInfoSuivis = isHad ? patient.getInfoSuivisInfirmier() : patient.getDiagnosticsInfirmier();
                        break;
                    default:
                        myInfoSuivis = isHad ? patient.getAutresInfoSuivis() : patient.getEvolutionMedicalesSSIAD();
                        break;
                }

                // Copying into a fresh list turns a null or empty source into an empty list, so
                // one size check below covers both.
                ArrayList<InfoSuivi> mySuivis = new ArrayList<>();
                if (myInfoSuivis != null && myInfoSuivis.size() > 0) {
                    for (InfoSuivi ee : myInfoSuivis) {
                        mySuivis.add(ee);
                    }
                }

                if (mySuivis.size() > 0) {
                    // Opens the suivis dialog
                    final SuiviDialog suivisDialog = SuiviDialog.newInstance(mySuivis, typeSuivi, isHad);
                    // Request code 1 sends the dialog's answer to the first case of
                    // onActivityResult.
                    suivisDialog.setTargetFragment(this, 1);
                    suivisDialog.show(getFragmentManager(), "dialog_suivis");
                } else {
                    // With no entries the dialog is not opened; only a toast chosen by isHad
                    // appears.
                    Toast.makeText(getActivity(), isHad ? R.string.alert_dialog_suivis_none_had : R.string.alert_dialog_suivis_none, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.error_need_valid_connection, Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method from Dialog
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 are the ones given to setTargetFragment in this class; any other code goes
        // to the base class.
        switch (requestCode) {
            case 1:
                // Result from SuiviDialog
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // -1 is the default when the extra is absent; the else branch shows the same
                    // toast for a missing id and for a missing network.
                    long idSuivi = data.getLongExtra("idSuivi", -1);
                    if (idSuivi != -1 && AppUtils.isNetworkAvailable(activity, false)) {
                        // The id is sent as its decimal text, e.g. 42 becomes "42".
                        LinkedHashMap<String, String> args = new LinkedHashMap<>();
                        args.put("id", String.valueOf(idSuivi));
                        // The answer arrives in deliver under the key "GetSuivi".
                        new WsServiceTask(activity, this, ((TeltatorApplication) activity.getApplication()).credentials, "GetSuivi", args, true).execute();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_lost_connection, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 2:
                // Result from SuiviEditDialog
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // This is kept as a field because the "ValideSuivi" answer in deliver reads
                    // it later to replace its temporary id.
                    pendingEntretien = data.getParcelableExtra("entretien");
                    // May be null, since the edit dialog only builds an InfoSuivi when it was
                    // opened with an existing entry.
                    infoSuivi = data.getParcelableExtra("infosuivi");

                    if (pendingEntretien != null) {
                        // The entry is merged into the list before findEntretien runs, so the
                        // freshly written entry can become the current one.
                        saveEntretien(pendingEntretien);
                        if (infoSuivi != null) {
                            patient.addInfoSuivi(infoSuivi);
                        }

                        // Forces a redraw of the whole fragment view after the list changed.
                        rootView.invalidate();
                        // Recomputed rather than taken from pendingEntretien, so the displayed
                        // entry is always the first match in the sorted list.
                        this.currentEntretien = findEntretien(typeSuivi);
                        showEntretien(this.currentEntretien, false);

                        // Try to sync data
                        if (AppUtils.isSyncPossible(activity)) {
                            // When sync is not possible the entry stays stored locally with its
                            // negative temporary id only.
                            syncEntretien(pendingEntretien);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void deliver(Object resultObject) {
        // Every answer is expected as a KeyValueEntry whose key names the web-service call that
        // produced it.
        KeyValueEntry keyValue = (KeyValueEntry) resultObject;

        // A "GetSuivi" answer that is not a SoapPrimitive is ignored and the display stays as it
        // was.
        if (keyValue.key.equals("GetSuivi")) {
            // On recupere le suivi
            if (keyValue.getValue() instanceof SoapPrimitive) {
                SoapPrimitive result = (SoapPrimitive) keyValue.getValue();
                // Transformation de l'objet entretien
                this.fetchedEntretien = new com.google.gson.Gson().fromJson(result.toString(), Entretien.class);
                // Affichage
                this.showEntretien(this.fetchedEntretien, true);
            }

            return;
        } else if (keyValue.key.equals("ValideSuivi")) {
            if (keyValue.getValue() instanceof SoapPrimitive) {
                SoapPrimitive result = (SoapPrimitive) keyValue.getValue();
                // Integer.valueOf throws NumberFormatException if the answer is not an integer; a
                // negative value marks a rejected entry and changes nothing, e.g. "-3" gives
                // status false.
                int newId = Integer.valueOf(result.toString());
                boolean status = (newId < 0) ? false : true;

                // Result
                if (status && this.pendingEntretien.getId() != newId) {
                    // Modification de l'ID temporaire
                    this.pendingEntretien.setId(newId);

                    // A fresh EntretienDto is opened for this single update and closed in the
                    // finally block on every path.
                    EntretienDto connector = new EntretienDto(this.activity.getApplicationContext());
                    connector.open();
                    try {
                        // The local row is updated first, then the in-memory list is refreshed
                        // through saveEntretien.
                        connector.update(this.pendingEntretien);
                        this.saveEntretien(this.pendingEntretien);
                    } catch (Exception err) {
                        err.getMessage();
                    } finally {
                        connector.close();
                    }
                }

                return;
            }
        }
    }

    /**
     * Insertion ou mise à jour de l'entretien sauvegardé.
     *
     * @param entretien nouvel entretien à enregistrer
     */
    private void saveEntretien(Entretien entretien) {
        // On met à jour les données de la page avec l'entretien
        if (this.entretiens == null) {
            this.entretiens = new ArrayList<>();
        }

        boolean isUpdate = false;
        int indexUpdate = -1;
        // An element is replaced when its id equals the argument's idBeforeUpdate; e.g. ids [10,
        // -2] and an entry with idBeforeUpdate -2 replace index 1, while an entry matching no id
        // is appended.
        for (int i = 0; i < this.entretiens.size(); i++) {
            if (this.entretiens.get(i).getId() == entretien.getIdBeforeUpdate()) {
                isUpdate = true;
                indexUpdate = i;
                break;
            }
        }

        if (isUpdate) {
            // Remove then add at the same index keeps the element's position before the sort
            // below.
            this.entretiens.remove(indexUpdate);
            this.entretiens.add(indexUpdate, entretien);
        } else {
            this.entretiens.add(entretien);
        }

        // Sorted after every change with Entretien's natural order reversed; findEntretien relies
        // on this order because it returns the first match.
        Collections.sort(this.entretiens, Collections.reverseOrder());
    }

    /**
     * Recherche le premier entretien de la liste correspondant au type de suivi.
     *
     * @param typeSuivi type de suivi recherché
     * @return l'entretien trouvé, ou null
     */
    private Entretien findEntretien(TypeSuivi typeSuivi) {
        // Returns null for a null or empty list and when nothing matches; showEntretien then
        // switches to the empty state.
        Entretien entretien = null;
        if (this.entretiens != null && this.entretiens.size() > 0) {
            switch (typeSuivi) {
                case MEDECIN:
                    // The cases below compare disc codes; only DIETETIQUE uses
                    // TypeSuivi.getRealDiscCode(), the others compare fixed values, and
                    // PREADMISSION accepts three of them.
                    for (Entretien myEntretien : this.entretiens) {
                        if (myEntretien.getDiscCode() == 2) {
                            entretien = myEntretien;
                            break;
                        }
                    }
                    break;
                case PREADMISSION:
                    for (Entretien myEntretien : this.entretiens) {
                        if (myEntretien.getDiscCode() == 0 || myEntretien.getDiscCode() == 1 || myEntretien.getDiscCode() == 13) {
                            entretien = myEntretien;
                            break;
                        }
                    }
                    break;
                case DIETETIQUE:
                    for (Entretien myEntretien : this.entretiens) {
                        if (myEntretien.getDiscCode() == TypeSuivi.DIETETIQUE.getRealDiscCode()) {
                            entretien = myEntretien;
                            break;
                        }
                    }
                    break;
                case SOCIAL:
                    for (Entretien myEntretien : this.entretiens) {
                        if (myEntretien.getDiscCode() == 3) {
                            entretien = myEntretien;
                            break;
                        }
                    }
                    break;
                case PSY:
                    for (Entretien myEntretien : this.entretiens) {
                        if (myEntretien.getDiscCode() == 4) {
                            entretien = myEntretien;
                            break;
                        }
                    }
                    break;
                case INFIRMIER:
                    for (Entretien myEntretien : this.entretiens) {
                        if (myEntretien.getDiscCode() != 2 && myEntretien.getDiscCode() == 5) {
                            // Among code-5 entries this keeps the first that is not an evolution,
                            // or, when isHad, the first flagged isSuiviInfirmier; e.g. isHad false
                            // with [evolution, non-evolution] picks the second.
                            entretien = (this.isHad && myEntretien.isSuiviInfirmier()) || !myEntretien.isEvolution() ? myEntretien : entretien;
                            // entretien starts null and is only ever replaced by a qualifying
                            // entry, so the break fires on the first match.
                            if (entretien != null) {
                                break;
                            }
                        }
                    }
                    break;
                default:
                    for (Entretien myEntretien : this.entretiens) {
                        if (myEntretien.getDiscCode() != 2 && myEntretien.getDiscCode() == 5) {
                            // When isHad, takes the first code-5 entry not flagged
                            // isSuiviInfirmier; otherwise the first code-5 entry marked as an
                            // evolution.
                            entretien = (this.isHad ? !myEntretien.isSuiviInfirmier() : myEntretien.isEvolution()) ? myEntretien : entretien;
                            if (entretien != null) {
                                break;
                            }
                        }
                    }
                    break;
            }
        }

        return entretien;
    }

    /**
     * Show the message if no data is available. Otherwise, show the data list.
     *
     * @param isEmpty Is the data list empty ?
     */
    private void toggleEmptyState(boolean isEmpty) {
        // msgView and the detail views are shown as opposite groups; showEntretien may hide
        // valueMedView again right after.
        if (isEmpty) {
            msgView.setVisibility(View.VISIBLE);
            whoView.setVisibility(View.GONE);
            whenView.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
            valueMedView.setVisibility(View.GONE);
        } else {
            msgView.setVisibility(View.GONE);
            whoView.setVisibility(View.VISIBLE);
            whenView.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);
            valueMedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set up the view to display proper values based on given informations and user privileges.
     * If this is a selected record, we use it instead of the one saved in db.
     */
    private void showEntretien(final Entretien entretien, boolean isOldValue) {
        // The header is updated first, also for a null entry, so msgView already holds the right
        // "no follow-up" text when the empty state shows it.
        updateHeader(entretien, isOldValue);

        if (entretien != null) {
            toggleEmptyState(false);

            // Personnel Name
            String personnelName = ((typeSuivi == TypeSuivi.MEDECIN) && !StringUtils.isEmpty(entretien.getNomMedecin())) ? entretien.getNomMedecin() : entretien.getNomPersonnel();
            whoView.setText(personnelName);

            // Date
            whenView.setText(String.format(getResources().getString(R.string.date_entretien), DateUtils.formatDateOnly(entretien.getDate())));

            // Data
            valueView.setText(entretien.getData());

            // Data Medicales
            if (!TextUtils.isEmpty(entretien.getDataMedicales())) {
                valueMedView.setVisibility(View.VISIBLE);
                if (canSeeMedicalData(entretien, typeSuivi, this.utilisateur, this.service)) {
                    if (typeSuivi != TypeSuivi.DIETETIQUE) {
                        valueMedView.setTextColor(ContextCompat.getColor(getContext(), R.color.teltator_red));
                    }

                    valueMedView.setText(entretien.getDataMedicales());
                } else {
                    valueMedView.setVisibility(View.GONE);
                }
            } else {
                valueMedView.setVisibility(View.GONE);
            }
        } else {
            toggleEmptyState(true);
        }
    }

    /**
     * Check if current user can access desired data
     *
     * @param entretien Entretien
     * @param typeSuivi Type Suivi à afficher
     * @param service   Service en cours
     * @return true si l'utilisateur peut voir le suivi
     */
    private boolean canSeeMedicalData(Entretien entretien, TypeSuivi typeSuivi, Utilisateur utilisateur, Service service) {
        // Stays false when any argument is null.
        boolean status = false;

        if (entretien != null && typeSuivi != null && utilisateur != null && service != null) {
            // DIETETIQUE is always visible; PSY and SOCIAL need the writer's staff group to equal
            // the user's group for this service; other types need isMedicalUser(service).
            if (typeSuivi == TypeSuivi.DIETETIQUE) {
                status = true;
            } else if (typeSuivi == TypeSuivi.PSY || typeSuivi == TypeSuivi.SOCIAL) {
                Personnel personnel = this.getPersonnel(entretien.getPersonnelId());
                // A writer not found in the local database leaves the status false.
                status = (personnel != null) ? ((personnel.getTypePersonnelGroupe(service) == utilisateur.getTypePersonnelGroupe(service)) ? true : status) : status;
            } else {
                status = utilisateur.isMedicalUser(service);
            }
        }

        return status;
    }

    /**
     * Loads the personnel with the given id from the local database
     *
     * @param idPersonnel ID du personnel que l'on souhaite rechercher
     * @return Personnel, or null if not found
     */
    private Personnel getPersonnel(String idPersonnel) {
        // Opens and closes its own connector on each call; an SQLException from the lookup returns
        // null.
        Personnel personnel = null;
        PersonnelDto connector = new PersonnelDto(this.getApplicationInstance());
        connector.open();
        try {
            personnel = connector.get(idPersonnel);
        } catch (SQLException e) {
            e.getMessage();
        } finally {
            connector.close();
        }

        return personnel;
    }

    /**
     * Update header informations : Button and Label view
     *
     * @param entretien Entretien
     * @param isOldValue Entretien est-il une ancienne valeur ?
     */
    private void updateHeader(Entretien entretien, boolean isOldValue) {
        // Two modes: a non-null entry with isOldValue shows the back button and a dated label;
        // anything else, including a null entry, takes the "newest" branch.
        if (entretien != null && isOldValue) {
            int descId, infoMsgId;

            addButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);

            // Define button listener
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEntretien(currentEntretien, false);
                }
            });

            // Define header information
            switch (typeSuivi) {
                case MEDECIN:
                    descId = isHad ? R.string.suivi_label_old_medecin_had : R.string.suivi_label_old_medecin;
                    infoMsgId = isHad ? R.string.no_suivi_medecin_had : R.string.no_suivi_medecin;
                    break;
                case PREADMISSION:
                    descId = R.string.suivi_label_old_preadmission_had;
                    infoMsgId = R.string.no_suivi_preadmission_had;
                    break;
                case DIETETIQUE:
                    descId = R.string.suivi_label_old_dietetique_had;
                    infoMsgId = R.string.no_suivi_dietetique_had;
                    break;
                case SOCIAL:
                    descId = R.string.suivi_label_old_social_had;
                    infoMsgId = R.string.no_suivi_social_had;
                    break;
                case PSY:
                    descId = R.string.suivi_label_old_psy_had;
                    infoMsgId = R.string.no_suivi_psy_had;
                    break;
                case INFIRMIER:
                    descId = isHad ? R.string.suivi_label_old_infirmier_had : R.string.suivi_label_old_infirmier;
                    infoMsgId = isHad ? R.string.no_suivi_infirmier_had : R.string.no_suivi_infirmier;
                    break;
                default:
                    descId = isHad ? R.string.suivi_label_old_autres_had : R.string.suivi_label_old_autres;
                    infoMsgId = isHad ? R.string.no_suivi_autres_had : R.string.no_suivi_autres;
                    break;
            }

            // Insert parameters in label
            String desc = DateUtils.reformatDateTime(entretien.getDate(), "dd/MM/yyyy '\u00e0' HH:mm");
            labelView.setText(getResources().getString(descId, desc));
            msgView.setText(infoMsgId);
        } else {
            int descId, infoMsgId;

            // The add button appears only if the type allows creation, INFIRMIER is limited to
            // users in TypePersonnel.getGroupIDE(), WsVersion is known and at least the given
            // version, and SUIVIS grants canCreate; any failed check hides it.
            if (!typesWithoutCreation.contains(typeSuivi)) {
                // Manage button add creation
                if (typeSuivi != TypeSuivi.INFIRMIER || utilisateur.getTypePersonnelGroupe(service) == TypePersonnel.getGroupIDE()) {
                    if (WsVersion.instance != null && WsVersion.isAtLeast("1.79.9.16") && this.buildPermission(UserPermissions.SUIVIS).canCreate()) {
                        addButton.setVisibility(View.VISIBLE);
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // currentEntretien goes in as the dialog's original entry, from
                                // which saveSuivi later builds the InfoSuivi returned with the
                                // result.
                                final SuiviEditDialog dialog = SuiviEditDialog.newInstance(utilisateur, patient, service, typeSuivi, currentEntretien);
                                // Request code 2 routes the dialog's result to the second case of
                                // onActivityResult.
                                dialog.setTargetFragment(SuiviFragment.this, 2);
                                dialog.show(getFragmentManager(), "dialog_suivi");
                            }
                        });
                    } else {
                        addButton.setVisibility(View.GONE);
                    }
                } else {
                    addButton.setVisibility(View.GONE);
                }
            } else {
                addButton.setVisibility(View.GONE);
            }

            // The back button is only needed while an older entry is displayed.
            backButton.setVisibility(View.GONE);

            // Define header information
            switch (typeSuivi) {
                case MEDECIN:
                    descId = isHad ? R.string.suivi_label_medecin_had : R.string.suivi_label_medecin;
                    infoMsgId = isHad ? R.string.no_suivi_medecin_had : R.string.no_suivi_medecin;
                    break;
                case PREADMISSION:
                    descId = R.string.suivi_label_preadmission_had;
                    infoMsgId = R.string.no_suivi_preadmission_had;
                    break;
                case DIETETIQUE:
                    descId = R.string.suivi_label_dietetique_had;
                    infoMsgId = R.string.no_suivi_dietetique_had;
                    break;
                case SOCIAL:
                    descId = R.string.suivi_label_social_had;
                    infoMsgId = R.string.no_suivi_social_had;
                    break;
                case PSY:
                    descId = R.string.suivi_label_psy_had;
                    infoMsgId = R.string.no_suivi_psy_had;
                    break;
                case INFIRMIER:
                    descId = isHad ? R.string.suivi_label_infirmier_had : R.string.suivi_label_infirmier;
                    infoMsgId = isHad ? R.string.no_suivi_infirmier_had : R.string.no_suivi_infirmier;
                    break;
                default:
                    descId = isHad ? R.string.suivi_label_autres_had : R.string.suivi_label_autres;
                    infoMsgId = isHad ? R.string.no_suivi_autres_had : R.string.no_suivi_autres;
                    break;
            }

            // In this mode the label carries no date argument, unlike the older-entry branch.
            labelView.setText(descId);
            msgView.setText(infoMsgId);
        }
    }

    /**
     * Synchronisation de la nouvelle entretien sur le serveur. Si l'Id récupéré est différent de
     * l'Id du éléments ajouté en base alors sa modification sera automatiquement envoyé
     *
     * @param entretien Nouvel élément à synchronisé
     */
    private void syncEntretien(Entretien entretien) {
        // The whole entry, temporary id included, is serialised by Gson into the single
        // "jsonSuivi" argument.
        LinkedHashMap<String, String> args = new LinkedHashMap<>();
        // The server's answer comes back in deliver under "ValideSuivi", where a new id
        // replaces the temporary one.
        args.put("jsonSuivi", new com.google.gson.Gson().toJson(entretien));
        // Credentials are read from the application of the host, which must be a DossierActivity.
        new WsServiceTask(this.getActivity(), this, ((TeltatorApplication) ((DossierActivity) activity).getApplication()).credentials, "ValideSuivi", args, true).execute();
    }

    /**
     * Dialog used to enter a new follow-up.
     */
    public final static class SuiviEditDialog extends android.support.v4.app.DialogFragment {
        private TypeSuivi typeSuivi;
        private Utilisateur utilisateur;
        private Patient patient;
        private Service service;
        /**
         * newInstance always stores false, so onCreateDialog takes the branch that creates a new
         * entry.
         */
        private boolean isUpdate;
        /**
         * Set from AppUtils.isAnthadineService(service); decides whether the medical field can be
         * shown and how createEntretien sets the evolution flag.
         */
        private boolean isMedicalService;
        /**
         * Created lazily and reused by saveSuivi and nextTemporaryId, each of which opens and
         * closes it.
         */
        private EntretienDto entretienDto;
        private View dialogView;
        private EditText pbiniEdit;
        private EditText pbmedEdit;
        private TextView pbiniLabel;
        private TextView pbmedLabel;
        private TextView dureeValue;
        private LinearLayout dureeLayout;
        private LinearLayout pbmedLayout;
        /**
         * The new entry being edited, returned to the fragment on a valid save.
         */
        private Entretien entretien;
        /**
         * The entry displayed when the dialog was opened; may be null, in which case no InfoSuivi
         * is built.
         */
        private Entretien originalEntretien;
        private InfoSuivi infoSuivi;

        /**
         * The passed entry is stored under "entretien" and, with isUpdate false, becomes
         * originalEntretien rather than the entry being edited.
         */
        public static SuiviEditDialog newInstance(Utilisateur utilisateur, Patient patient, Service service, TypeSuivi typeSuivi, Entretien fetchedEntretien) {
            final SuiviEditDialog suiviEditDialog = new SuiviEditDialog();
            final Bundle arguments = new Bundle();

            arguments.putParcelable("utilisateur", utilisateur);
            arguments.putParcelable("patient", patient);
            arguments.putParcelable("service", service);
            arguments.putSerializable("typeSuivi", typeSuivi);
            arguments.putParcelable("entretien", fetchedEntretien);
            arguments.putBoolean("isUpdate", false);

            suiviEditDialog.setArguments(arguments);

            return suiviEditDialog;
        }

        private EntretienDto getEntretienDto() {
            if (entretienDto == null) {
                entretienDto = new EntretienDto(this.getActivity().getApplicationContext());
            }

            return entretienDto;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() != null) {
                utilisateur = getArguments().getParcelable("utilisateur");
                patient = getArguments().getParcelable("patient");
                service = getArguments().getParcelable("service");
                typeSuivi = (TypeSuivi) getArguments().getSerializable("typeSuivi");
                isUpdate = getArguments().getBoolean("isUpdate", false);
                // Computed before createEntretien runs, because the evolution flag depends on it.
                isMedicalService = AppUtils.isAnthadineService(this.service);

                if (!isUpdate) {
                    originalEntretien = getArguments().getParcelable("entretien");
                    // createEntretien dereferences service, patient and utilisateur, so all three
                    // must be present in the arguments.
                    entretien = createEntretien();
                } else {
                    entretien = getArguments().getParcelable("entretien");
                }

                // Guarantees a non-null entry for the update branch when no entry was passed.
                entretien = (entretien != null) ? entretien : createEntretien();
            }

            // Create builder
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            // typeSuivi must be non-null here, since its display name fills the title.
            builder.setTitle(getString(R.string.dialog_suivi_title, new Object[]{typeSuivi.getRealName()}));

            // Inflate and set the layout for the dialog
            dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_suivi, null);
            builder.setView(this.dialogView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On sauvegarde les données de l'entretien lors de la validation
                    boolean status = saveSuivi();

                    // On notifie le fragment de l'evenement, pour entretenir l'historique
                    if (status) {
                        Intent intent = new Intent();
                        intent.putExtra("entretien", entretien);
                        intent.putExtra("infosuivi", infoSuivi);
                        // The target's onActivityResult is called directly with the request code
                        // set in updateHeader, carrying both the entry and the possibly null
                        // InfoSuivi.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A cancel sends RESULT_CANCELED with null data, which the fragment's second
                    // case ignores.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    dismiss();
                }
            });
            return builder.create();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Guards against onCreateDialog not having inflated the layout.
            if (dialogView != null) {
                // Init views
                dureeLayout = (LinearLayout) dialogView.findViewById(R.id.layout_dialog_suivi_duree);
                pbmedLayout = (LinearLayout) dialogView.findViewById(R.id.layout_dialog_suivi_pbmed);

                pbiniLabel = (TextView) dialogView.findViewById(R.id.dialog_suivi_pbini_label);
                pbmedLabel = (TextView) dialogView.findViewById(R.id.dialog_suivi_pbmed_label);
                dureeValue = (TextView) dialogView.findViewById(R.id.dialog_suivi_duree_value);
                pbiniEdit = (EditText) dialogView.findViewById(R.id.edit_dialog_suivi_pbini);
                pbmedEdit = (EditText) dialogView.findViewById(R.id.edit_dialog_suivi_pbmed);

                if (typeSuivi != null) {
                    // On travaille ici sur le label pour savoir quelle est le type de suivi
                    pbiniLabel.setText((typeSuivi == TypeSuivi.DIETETIQUE) ? R.string.dialog_suivi_pbini_diet : R.string.dialog_suivi_pbini);
                    pbmedLabel.setText((typeSuivi == TypeSuivi.DIETETIQUE) ? R.string.dialog_suivi_pbmed_diet : R.string.dialog_suivi_pbmed);

                    // In such a service the medical field starts hidden and is shown only for
                    // DIETETIQUE or when the user's group matches: SOCIAL, MEDECIN by equality,
                    // PSY by membership in getGroupPsy().
                    if (isMedicalService) {
                        pbmedLayout.setVisibility(View.GONE);
                        // Without a user or service the medical field stays hidden.
                        if (utilisateur != null && service != null) {
                            int userGroup = utilisateur.getTypePersonnelGroupe(service);
                            boolean isAuthorized = false;

                            switch (typeSuivi) {
                                case SOCIAL:
                                    isAuthorized = (userGroup == TypePersonnel.getGroupSocial()) ? true : isAuthorized;
                                    break;
                                case PSY:
                                    isAuthorized = TypePersonnel.getGroupPsy().contains(userGroup) ? true : isAuthorized;
                                    break;
                                case MEDECIN:
                                    isAuthorized = (userGroup == TypePersonnel.getGroupMedecin()) ? true : isAuthorized;
                                    break;
                            }

                            // On reliste pour faire simple
                            if (typeSuivi == TypeSuivi.DIETETIQUE || isAuthorized) {
                                pbmedLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Pas la peine d'afficher plus d'informations que necessaire
                        pbmedLayout.setVisibility(View.GONE);
                    }
                }

                // The picker writes the chosen time into dureeValue, which saveSuivi turns into
                // the duration with DateUtils.getTodayWithTime.
                dureeLayout.setOnClickListener(new TimePickerListener(getActivity(), dureeValue, null));
            }
        }

        private Entretien createEntretien() {
            Entretien entretien = new Entretien();
            // A negative temporary id, used until the server returns the real one.
            int ID = this.nextTemporaryId();

            entretien.setId(ID);
            // Both ids start at the same temporary value. idBeforeUpdate is what saveEntretien
            // matches on, so the entry can still be found after deliver swaps in the server id.
            entretien.setIdBeforeUpdate(ID);
            entretien.setServiceId(service.getId());
            entretien.setMaladeId(patient.getId());
            entretien.setPersonnelId(utilisateur.getId());
            entretien.setDiscCode(typeSuivi.getRealDiscCode());
            // Stamped with the current time in "yyyy-MM-dd HH:mm:ss" form.
            entretien.setDate(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
            // True outside an isAnthadineService service, or for AUTRES and INFIRMIER; e.g. SOCIAL
            // in such a service gives false. findEntretien filters on this flag.
            entretien.setEvolution(!isMedicalService || typeSuivi == TypeSuivi.AUTRES || typeSuivi == TypeSuivi.INFIRMIER);
            entretien.setNomPersonnel(utilisateur.getPersonnelNameSansCivilite());
            // Also read by findEntretien: only INFIRMIER entries carry this flag.
            entretien.setSuiviInfirmier(typeSuivi == TypeSuivi.INFIRMIER);

            return entretien;
        }

        private boolean saveSuivi() {
            // Covers the case where onCreateDialog ran without arguments.
            entretien = (entretien != null) ? entretien : createEntretien();

            // Form values are copied in on every OK press, so the entry always reflects the last
            // text typed.
            entretien.setData(pbiniEdit.getText().toString());
            entretien.setDataMedicales(pbmedEdit.getText().toString());
            entretien.setDuree(DateUtils.getTodayWithTime(dureeValue.getText().toString()));

            // Validation du formulaire
            boolean status = false;
            if (entretien != null) {
                // Si c'est un suivi diet alors on tente d'enregistrer que les données medicales
                status = ((entretien.getDiscCode() == TypeSuivi.DIETETIQUE.getRealDiscCode()) ? !TextUtils.isEmpty(entretien.getDataMedicales()) : !TextUtils.isEmpty(entretien.getData()));
            }

            if (status) {
                // On recupere les connecteurs necessaire
                EntretienDto connector = this.getEntretienDto();
                connector.open();

                try {
                    // The connector stays open for the InfoSuivi conversion below and is closed in
                    // the finally block on every path.
                    connector.insertOrUpdate(entretien);
                    // On créé un infosuivi si necessaire
                    if (this.originalEntretien != null) {
                        // The InfoSuivi is built from the entry shown before editing, not from the
                        // new one, and is returned to the fragment with it.
                        this.infoSuivi = new InfoSuivi(this.originalEntretien);
                        connector.transformEntretienIntoInfoSuivi(this.originalEntretien, this.infoSuivi);
                    }
                } catch (Exception err) {
                    err.getMessage();
                    // Any storage failure turns the result into false, so the fragment is not
                    // notified.
                    status = false;
                } finally {
                    connector.close();
                }
            } else {
                Toast.makeText(this.getActivity(), "Suivi non valide", Toast.LENGTH_SHORT).show();
            }

            return status;
        }

        /**
         * Temporary ids are negative: returns one below the lowest one already stored.
         */
        private int nextTemporaryId() {
            // Opens and closes the shared connector around a single lookup.
            EntretienDto connector = this.getEntretienDto();
            connector.open();

            int id = 0;
            try {
                // Examples: a stored -3 gives -4; a stored 7 is clamped to 0 and gives -1, as does
                // a failed query that leaves id at 0.
                id = connector.getLastIdEntretienTemporaire();
                if (id > 0) {
                    id = 0;
                }
            } catch (android.database.SQLException e) {
            } finally {
                connector.close();
            }

            return id - 1;
        }
    }
}
