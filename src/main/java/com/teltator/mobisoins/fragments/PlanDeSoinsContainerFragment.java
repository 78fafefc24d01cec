/*
 * Shows the care plans of the DossierActivity's patient, declaring the EVENEMENTS permission
 * through getPermission. initViews sets the content layout and onCreateView keeps the view
 * returned by the superclass. initData then sets the title from the patient's name and puts a
 * PlanDeSoinsListFragment into plandesoins_container through this fragment's child manager. The
 * list later swaps itself for a detail fragment in that same container. onDetach clears the
 * support Fragment's child manager by reflection.
 */
package com.teltator.mobisoins.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.utils.StringUtils;

import java.lang.reflect.Field;

/**
 * Container fragment for the list of plan de soins and the details of a plan
 *
 */
public class PlanDeSoinsContainerFragment extends PermissionFragment {

    private View rootView;
    private Patient patient;
    private TextView titleView;

    @Override
    public final Permission getPermission() {
        return buildPermission(UserPermissions.EVENEMENTS);
    }

    @Override
    public final void initViews() {
        this.setContentLayoutId(R.layout.fragment_plandesoins);
    }

    @Override
    public final void initData(final Bundle savedInstanceState) {
        // get data
        this.patient = ((DossierActivity) this.activity).patient;

        // rootView is only set in onCreateView, so initData must run after it or this lookup
        // throws a NullPointerException.
        this.titleView = (TextView) this.rootView.findViewById(R.id.plandesoins_title);

        // retrieve eventual passed data selectedPlanDeSoinsId
        String selectedPlanDeSoinsId = null;

        if(!StringUtils.isEmpty(selectedPlanDeSoinsId)) {
            this.titleView.setText(selectedPlanDeSoinsId);
        } else {
            this.titleView.setText(getResources().getString(R.string.plandesoins_title, this.patient.getNomPrenom()));
        }

        // replace removes whatever already sits in the container, so running initData again still
        // leaves a single list fragment there.
        getChildFragmentManager().beginTransaction().replace(R.id.plandesoins_container, new PlanDeSoinsListFragment(), "plandesoins_list").commit();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        this.rootView = super.onCreateView(inflater, container, savedInstanceState);

        return this.rootView;
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        // reset the private field "mChildFragmentManager" of the support Fragment through reflection
        try {
            // With the field cleared, the support Fragment creates a new child manager on its next
            // attach instead of keeping the one bound to the detached host.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // Both reflection failures are rethrown unchecked, so a support library without this
            // private field makes every detach crash.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
