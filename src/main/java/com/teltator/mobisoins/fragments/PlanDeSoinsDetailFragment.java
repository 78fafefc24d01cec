/*
 * Shows one care plan and, when the current user may act on it, a button that starts a new session
 * for it. onActivityCreated reads the user and service from DossierActivity, looks up every label
 * and value view, and takes the plan from the "plandesoins" argument. It fills eight label/value
 * pairs through setDetailText and bindValue, which hide a pair whose text is empty. It then
 * decides whether the button shows from the user's rights on the plan and, through
 * hasOngoingEvent, from whether one of the user's stored events is still in progress. A click
 * hands a SeanceFragment to the activity.
 */
package com.teltator.mobisoins.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.PlanDeSoins;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.TypePersonnel;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.EvenementDto;
import com.teltator.mobisoins.entities.enumerations.TypeSoin;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.List;

/**
 * Fragment to show detail of a plan de soins
 *
 */
public final class PlanDeSoinsDetailFragment extends BaseFragment {

    private View rootView;
    private Utilisateur utilisateur;
    private Service service;
    private PlanDeSoins planDeSoins;
    /**
     * Each label is shown or hidden together with the value view of the same field.
     */
    private TextView validiteLabel, dureeLabel, typeLabel, descriptifLabel, frequenceLabel, infosLabel, prescripteurLabel, conditionLabel;
    private TextView validiteValue, dureeValue, typeValue, descriptifValue, frequenceValue, infosValue, prescripteurValue, conditionValue;
    private Button createEventButton;

    /**
     * Keys 1 to 8 that setDetailText maps to one label/value pair; a number outside its switch
     * cases changes nothing.
     */
    static final class DetailFieldIds {
        public static final int VALIDITE = 1;
        public static final int DUREE = 2;
        public static final int TYPE = 3;
        public static final int DESCRIPTIF = 4;
        public static final int FREQUENCE = 5;
        public static final int INFOS = 6;
        public static final int PRESCRIPTEUR = 7;
        public static final int CONDITION = 8;

        private static final int[] FIELD_IDS =
                new int[]{VALIDITE, DUREE, TYPE, DESCRIPTIF, FREQUENCE, INFOS, PRESCRIPTEUR, CONDITION};

        protected DetailFieldIds() {
        }
    }

    /**
     * Callers put the plan under the key "plandesoins" (see the list fragment), which is the key
     * read back in onActivityCreated.
     */
    public static PlanDeSoinsDetailFragment newInstance(Bundle data) {
        // The bundle becomes the fragment's arguments, which the framework restores if it
        // recreates this fragment.
        PlanDeSoinsDetailFragment fragment = new PlanDeSoinsDetailFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        // Kept so onActivityCreated can look up the detail views after inflation.
        this.rootView = inflater.inflate(R.layout.fragment_details_plandesoins, container, false);

        return this.rootView;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get the user and service from main activity
        this.utilisateur = ((DossierActivity) this.activity).user;
        // Both casts need the host activity to be a DossierActivity, else a ClassCastException is
        // thrown here.
        this.service = ((DossierActivity) this.activity).getService();

        // find the views
        this.validiteValue = (TextView) this.rootView.findViewById(R.id.plandesoins_validite_value);
        this.dureeValue = (TextView) this.rootView.findViewById(R.id.plandesoins_duree_value);
        this.typeValue = (TextView) this.rootView.findViewById(R.id.plandesoins_type_value);
        this.descriptifValue = (TextView) this.rootView.findViewById(R.id.plandesoins_descriptif_value);
        this.frequenceValue = (TextView) this.rootView.findViewById(R.id.plandesoins_frequence_value);
        this.infosValue = (TextView) this.rootView.findViewById(R.id.plandesoins_infos_value);
        this.prescripteurValue = (TextView) this.rootView.findViewById(R.id.plandesoins_prescripteur_value);
        this.conditionValue = (TextView) this.rootView.findViewById(R.id.plandesoins_condition_value);
        this.validiteLabel = (TextView) this.rootView.findViewById(R.id.plandesoins_validite_label);
        this.dureeLabel = (TextView) this.rootView.findViewById(R.id.plandesoins_duree_label);
        this.typeLabel = (TextView) this.rootView.findViewById(R.id.plandesoins_type_label);
        this.descriptifLabel = (TextView) this.rootView.findViewById(R.id.plandesoins_descriptif_label);
        this.frequenceLabel = (TextView) this.rootView.findViewById(R.id.plandesoins_frequence_label);
        this.infosLabel = (TextView) this.rootView.findViewById(R.id.plandesoins_infos_label);
        this.prescripteurLabel = (TextView) this.rootView.findViewById(R.id.plandesoins_prescripteur_label);
        this.conditionLabel = (TextView) this.rootView.findViewById(R.id.plandesoins_condition_label);
        this.createEventButton = (Button) this.rootView.findViewById(R.id.btn_plandesoins_create_event);

        // retrieve the PlanDeSoins object
        if (this.getArguments() != null ) {
            // With no arguments or no "plandesoins" entry the plan stays null and the block below
            // is skipped, leaving every view as the layout inflated it.
            this.planDeSoins = this.getArguments().getParcelable("plandesoins");
        }

        // Used only by the third access rule below.
        boolean isIde = this.utilisateur.getTypePersonnelGroupe(this.service) == TypePersonnel.getGroupIDE();

        // fill the fields with his details
        if (this.planDeSoins != null) {
            String dateDebut = this.planDeSoins.getDateDebut();
            String dateFin = this.planDeSoins.getDateFin();
            // Worked cases: both dates give "A partir du D jusqu'au F", only the end gives
            // "Jusqu'au F", only the start gives "A partir du D", and neither leaves the empty
            // string, which hides the validity pair; dates go through DateUtils.formatDateOnly.
            String validite = "";

            if (!StringUtils.isEmpty(dateDebut)) {
                validite = String.format( "A partir du %s", DateUtils.formatDateOnly(dateDebut));
                if (!StringUtils.isEmpty(dateFin)) {
                    validite = validite + String.format(" jusqu'au %s", DateUtils.formatDateOnly(dateFin));
                }
            } else if (!StringUtils.isEmpty(dateFin)) {
                validite = validite + String.format( "Jusqu'au %s", DateUtils.formatDateOnly(dateFin));
            }

            String type;

            // A plan with a liberal id gets the suffix, so a staff label such as infirmier becomes
            // infirmier libéral(e) before bindValue capitalizes it.
            if(!TextUtils.isEmpty(this.planDeSoins.getLiberalId())) {
                type = "%s libéral(e)";
            } else {
                type = "%s";
            }

            this.setDetailText(DetailFieldIds.VALIDITE, validite);
            this.setDetailText(DetailFieldIds.DUREE, this.planDeSoins.getDuree());
            this.setDetailText(DetailFieldIds.TYPE, String.format(type, this.planDeSoins.getLibellePersonnel()));
            this.setDetailText(DetailFieldIds.DESCRIPTIF, this.planDeSoins.getDescriptif());
            this.setDetailText(DetailFieldIds.FREQUENCE, this.planDeSoins.getPosologie());
            this.setDetailText(DetailFieldIds.INFOS, this.planDeSoins.getInfos());
            this.setDetailText(DetailFieldIds.PRESCRIPTEUR, this.planDeSoins.getPrescription());
            this.setDetailText(DetailFieldIds.CONDITION, this.planDeSoins.getConditionParticuliere());

            // A liberal user can only pass the first rule, and only as the plan's liberal owner; a
            // non-liberal user passes on any plan without a liberal id if either the personnel
            // groups match or the user is in the IDE group, so the second and third rules differ
            // only in the group test.
            if( /* is libéral and owner of plan */
                    (    (this.utilisateur.isLiberal(this.service))
                            && (this.utilisateur.getId()).equals(this.planDeSoins.getLiberalId()) ) ||

                    /* is not libéral and libéral group not in plan, must have same group */
                    (    (!this.utilisateur.isLiberal(this.service))
                            && (TextUtils.isEmpty(this.planDeSoins.getLiberalId()))
                            && (this.utilisateur.getTypePersonnelGroupe(this.service)
                            == this.planDeSoins.getTypePersonnelGroupe())) ||

                    /*
                    is not libéral, no libéral in plan
                    and current user is ide: can add events on other groups plandesoins
                    */
                    (    (!this.utilisateur.isLiberal(this.service))
                            && (TextUtils.isEmpty(this.planDeSoins.getLiberalId()))
                            && isIde ) ) {

                // create event button click listener (on call : create event)
                setVisible(this.createEventButton, !this.hasOngoingEvent());

                // The listener is attached whether or not the line above hid the button because an
                // event is in progress; a GONE view receives no clicks.
                this.createEventButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The bundle always carries isNouvelleSeance set to true and the plan's
                        // care list under listeSoins.
                        Bundle quickActionDataBundle = new Bundle();
                        // stuff bundle to notify it is plan de soins creating a new seance
                        quickActionDataBundle.putBoolean(
                                "isNouvelleSeance", true);

                        // planDeSoins is read from the fragment field at click time, not copied
                        // when the listener is created.
                        quickActionDataBundle.putParcelableArrayList(
                                "listeSoins",
                                planDeSoins.getListeSoins());

                        // The whole plan is added only for types listed by
                        // TypeSoin.getTypesActes(); other plans reach SeanceFragment with just the
                        // flag and the care list.
                        if( TypeSoin.getTypesActes().contains(planDeSoins.getType()) ) {
                            quickActionDataBundle.putParcelable(
                                    "planDeSoins", planDeSoins);
                        }

                        // The session screen goes through the activity's showFragment, not through
                        // the parent's child manager that holds the list and detail.
                        SeanceFragment seanceFragment = SeanceFragment.newInstance(quickActionDataBundle);

                        // open the seance fragment
                        ((DossierActivity) activity).showFragment(seanceFragment);
                    }
                });
            } else {
                // Users failing all three rules do not see the button.
                setVisible(this.createEventButton, false);
            }

        }
    }

    /**
     * Hides with GONE, never INVISIBLE, so a hidden view takes no space in the layout.
     */
    private static void setVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Routes a DetailFieldIds key to its label/value pair; the view fields are null until
     * onActivityCreated looks them up, so calls must come after that.
     */
    private void setDetailText(int detailId, String value) {
        switch (detailId) {
            case DetailFieldIds.VALIDITE:
                bindValue(this.validiteLabel, this.validiteValue, value);
                break;
            case DetailFieldIds.DUREE:
                bindValue(this.dureeLabel, this.dureeValue, value);
                break;
            case DetailFieldIds.TYPE:
                bindValue(this.typeLabel, this.typeValue, value);
                break;
            case DetailFieldIds.DESCRIPTIF:
                bindValue(this.descriptifLabel, this.descriptifValue, value);
                break;
            case DetailFieldIds.FREQUENCE:
                bindValue(this.frequenceLabel, this.frequenceValue, value);
                break;
            case DetailFieldIds.INFOS:
                bindValue(this.infosLabel, this.infosValue, value);
                break;
            case DetailFieldIds.PRESCRIPTEUR:
                bindValue(this.prescripteurLabel, this.prescripteurValue, value);
                break;
            case DetailFieldIds.CONDITION:
                bindValue(this.conditionLabel, this.conditionValue, value);
                break;
        }
    }

    /**
     * Empty text, as judged by StringUtils.isEmpty, hides caption and value together; otherwise
     * both show and the text passes through StringUtils.capitalize first.
     */
    private static void bindValue(View caption, TextView value, String text) {
        if (!StringUtils.isEmpty(text)) {
            setVisible(caption, true);
            setVisible(value, true);
            value.setText(StringUtils.capitalize(text));
        } else {
            setVisible(caption, false);
            setVisible(value, false);
        }
    }

    /**
     * Opens an EvenementDto on the application context, loads the events stored for the user's id
     * and returns true at the first one whose isEnCours holds; a null or empty list, or any
     * exception thrown while reading, gives false.
     */
    private boolean hasOngoingEvent() {
        EvenementDto evenementDto = new EvenementDto(((DossierActivity) this.activity).getApplicationContext());

        evenementDto.open();

        try {
            List<Evenement> evenementList = evenementDto.getList(this.utilisateur.getId());

            if (evenementList != null) {
                if (evenementList.size() > 0) {
                    for (Evenement evenement : evenementList) {
                        if (evenement.isEnCours()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            // Runs on every path, including the early return from the loop, so once open succeeds
            // the DTO is closed.
            evenementDto.close();
        }

        return false;
    }
}
