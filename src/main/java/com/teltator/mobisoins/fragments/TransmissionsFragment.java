/*
 * Hosts the transmissions screen for the DossierActivity patient, gated on
 * UserPermissions.TRANSMISSIONS. The title is built from the patient's name, and the child list is
 * chosen by web service version. The "sociale" argument sets the public social flag before the
 * child is created. onDetach clears the support Fragment's child manager field by reflection.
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
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.utils.StringUtils;

import java.lang.reflect.Field;

public class TransmissionsFragment extends PermissionFragment {
	private Patient patient;
	private TextView titleView;

	/**
	 * Public so other classes can read it. It stays false when no arguments are supplied.
	 */
	public boolean social = false;

	@Override
	public final Permission getPermission() {
		return buildPermission(UserPermissions.TRANSMISSIONS);
	}

	@Override
	public final void initViews() {
		setContentLayoutId(R.layout.fragment_transmissions);
	}

	@Override
	public final void initData(Bundle savedInstanceState) {
		patient = ((DossierActivity)this.activity).patient;
		// Uses getView(), so initData must run after onCreateView has returned the view.
		titleView = (TextView)getView().findViewById(R.id.transmissions_title);
        if (getArguments() != null) {
            // The argument key is spelled "sociale", and callers must use that spelling to set
            // social.
            social = getArguments().getBoolean("sociale", false);
        }
		// A null name makes updateTitle fall back to the patient-based default title.
		updateTitle(null);

		BaseFragment container = null;
		if (WsVersion.isAtLeast("1.84.0.0")) {
			container = new TransmissionsListFragment();
		} else {
			container = new TransmissionsFragment2();
		}

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.transmissions_container, container, "trans_container").commit();
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public final void onDetach() {
		super.onDetach();

		// reset the child fragment manager field through reflection
		Field childFragmentManager;
		// Any reflection failure is rethrown unchecked, so a missing field mChildFragmentManager crashes here instead
		// of passing silently.
		try {
			childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public final void updateTitle(String name) {
		// A non-empty name replaces the title verbatim. A null or empty name restores
		// transmissions_title formatted with the patient's name.
		if (!StringUtils.isEmpty(name)) {
			titleView.setText(name);
		} else {
			titleView.setText(getResources().getString(R.string.transmissions_title, patient.getNomPrenom()));
		}
	}
}
