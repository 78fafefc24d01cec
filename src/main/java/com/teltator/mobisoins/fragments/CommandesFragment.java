/*
 * Shows the orders screen for the patient held by the hosting DossierActivity. Access is gated on
 * UserPermissions.COMMANDES, the title is built from the patient's name, and a CommandesFragment2
 * is placed in a child container. initData reads rootView, which onCreateView stores, so it must
 * run after the view is created. On detach, the support Fragment's child manager field is cleared
 * by reflection.
 */
package com.teltator.mobisoins.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

public class CommandesFragment extends PermissionFragment {
	private View rootView;
	private Patient patient;
	private TextView titleView;

	@Override
	public final Permission getPermission() {
		return buildPermission(UserPermissions.COMMANDES);
	}

	@Override
	public final void initViews() {
		setContentLayoutId(R.layout.fragment_commandes);
	}

	@Override
	public final void initData(Bundle savedInstanceState) {
		// Casts the host activity, so any host other than DossierActivity throws
		// ClassCastException here.
		this.patient = ((DossierActivity)this.activity).patient;
		this.titleView = (TextView)rootView.findViewById(R.id.commandes_title);
		this.updateTitle();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// Uses replace rather than add, so a repeated initData swaps the child instead of stacking
		// a second CommandesFragment2 in the container.
		transaction.replace(R.id.commandes_container, CommandesFragment2.newInstance(false), "commandes_container").commit();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initData looks up the title view through rootView rather than
        // getView().
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
	    return rootView;
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		// reset the child fragment manager field through reflection
		Field childFragmentManager;
		// A missing field mChildFragmentManager or denied access is rethrown unchecked.
		try {
			childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			// Nulls the private child manager reference on this instance. This depends on the
			// support library keeping that exact field name.
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public final void updateTitle() {
		String name = null;
		// name is always null here, so the title always comes from commandes_title formatted with
		// the patient's name.
		if (!StringUtils.isEmpty(name)) {
			titleView.setText(name);
		} else {
			titleView.setText(getResources().getString(R.string.commandes_title, patient.getNomPrenom()));
		}
	}
}
