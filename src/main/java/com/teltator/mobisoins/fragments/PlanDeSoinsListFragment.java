/*
 * Lists the care plans of the DossierActivity's patient and opens the detail of the one tapped.
 * onActivityCreated takes the patient, user and service from the activity and builds a
 * PlanDeSoinsAdapter over a copy of the patient's plans. It either attaches that adapter with a
 * click listener or, when there are no plans, shows the message view. A tap puts the plan in a
 * bundle under "plandesoins" and replaces this list in the parent's plandesoins_container with a
 * PlanDeSoinsDetailFragment, added to the back stack so Back returns to the list.
 */
package com.teltator.mobisoins.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.PlanDeSoins;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.enumerations.TypeSoin;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to retrieve and show the list of plans de soins associated to a patient
 *
 */
public final class PlanDeSoinsListFragment extends BaseFragment {

    private View rootView;
    private Patient patient;
    private Utilisateur utilisateur;
    private Service service;

    private ListView listView;
    private TextView messageView;
    private List<PlanDeSoins> plans;
    private PlanDeSoinsAdapter adapter;

    /**
     * Taken from the parent fragment, the same manager that placed this list in
     * plandesoins_container, so the detail replaces the list inside that container.
     */
    private android.support.v4.app.FragmentManager fragmentManager;

    /**
     * These three values are saved under "patient", "user" and "service", while onActivityCreated takes them from
     * the activity again.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("patient", this.patient);
        outState.putParcelable("user", this.utilisateur);
        outState.putParcelable("service", this.service);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_plandesoins_list, container, false);

        return this.rootView;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This fragment only works as a child: with no parent fragment, getParentFragment returns
        // null and this line throws.
        this.fragmentManager = getParentFragment().getChildFragmentManager();

        // get the patient and user from main activity
        this.patient = ((DossierActivity) this.activity).patient;
        this.utilisateur = ((DossierActivity) this.activity).user;
        this.service = ((DossierActivity) this.activity).getService();

        // find the views
        this.listView = (ListView) this.rootView.findViewById(R.id.plandesoins_liste);
        this.messageView = (TextView) this.rootView.findViewById(R.id.plandesoins_list_message);

        // initiate the adapter for the list view
        this.plans = this.patient.getPlansDeSoins();
        this.adapter = new PlanDeSoinsAdapter(this.activity, this.plans);

        // The adapter is built even for an empty list but only attached when there is at least one
        // plan; otherwise the list keeps no adapter and only the message shows.
        if (this.plans.size() > 0){
            this.messageView.setVisibility(View.GONE);

            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map straight to the adapter's copied list, since the rows come
                    // only from this adapter.
                    PlanDeSoins plandesoins = adapter.getPlanAt(position);
                    Bundle dataBundle = new Bundle();
                    dataBundle.putParcelable("plandesoins", plandesoins);
                    PlanDeSoinsDetailFragment detailFragment = PlanDeSoinsDetailFragment.newInstance(dataBundle);

                    // The back stack entry named "plandesoins_list" lets Back pop the detail and
                    // bring this list back into the container.
                    fragmentManager.beginTransaction().replace(
                            R.id.plandesoins_container,
                            detailFragment,
                            "fragToLoad"
                    ).addToBackStack("plandesoins_list")
                            .commit();
                }
            });
        } else {
            this.messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps a row's three text views in the row's tag so a recycled row skips findViewById.
     */
    public static final class PlanDeSoinsViewHolder
    {
        public TextView libelle;
        public TextView resume;
        public TextView descriptif;
    }

    final class PlanDeSoinsAdapter extends BaseAdapter
    {
        private Context context;
        /**
         * A private copy of the plans, filled in the constructor; later changes to the patient's
         * list do not reach the adapter, which never calls notifyDataSetChanged.
         */
        private List<PlanDeSoins> items = new ArrayList<PlanDeSoins>();

        public PlanDeSoinsAdapter(Context context, List<PlanDeSoins> list)
        {
            this.context = context;

            for(PlanDeSoins p : list) {
                this.items.add(p);
            }
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public PlanDeSoins getPlanAt(int pos) {
            return this.items.get(pos);
        }

        @Override
        public long getItemId(int pos){
            // Row ids are the plans' own ids, not their positions.
            return this.getPlanAt(pos).getId();
        }

        @Override
        public Object getItem(int pos)
        {
            return this.getPlanAt(pos);
        }

        @Override
        public View getView(int pos, View view, ViewGroup vg)
        {
            PlanDeSoinsViewHolder planDeSoinsViewHolder = null;

            // A null view means no recycled row is available; a recycled one brings back the
            // holder stored as its tag.
            if(view == null) {
                // crée les éléments du menu
                view = LayoutInflater.from(this.context).inflate(R.layout.list_item_plan, null);

                planDeSoinsViewHolder = new PlanDeSoinsViewHolder();

                planDeSoinsViewHolder.libelle = (TextView)view.findViewById(R.id.item_plan_libelle);
                planDeSoinsViewHolder.resume = (TextView)view.findViewById(R.id.item_plan_resume);
                planDeSoinsViewHolder.descriptif = (TextView)view.findViewById(R.id.item_plan_descriptif);

                view.setTag(planDeSoinsViewHolder);
            } else {
                planDeSoinsViewHolder = (PlanDeSoinsViewHolder)view.getTag();
            }

            // remplit les données
            PlanDeSoins sp = this.getPlanAt(pos);
            String persoSoins;

            // With a liberal id the performer reads as the liberal's name followed by the staff
            // label in parentheses; without one it is the staff label alone.
            if(!StringUtils.isEmpty(sp.getLiberalId())){
                persoSoins = String.format("%s (%s)", sp.getNomLiberal(), sp.getLibellePersonnel());
            } else {
                persoSoins = sp.getLibellePersonnel();
            }

            // An unknown type id gives null and the title is just the performer; a known type
            // reads as its libellé, then "par", then the performer.
            TypeSoin typeSoin = TypeSoin.getById(sp.getType());

            planDeSoinsViewHolder.libelle.setText(
                    (typeSoin != null) ? String.format("%s par %s", typeSoin.getLibelle(), persoSoins)
                            : persoSoins);
            // The summary line shows getFrequence, while the detail screen's frequency pair shows
            // getPosologie.
            planDeSoinsViewHolder.resume.setText(sp.getFrequence());
            planDeSoinsViewHolder.descriptif.setText(sp.getDescriptif());

            return view;
        }
    }
}
