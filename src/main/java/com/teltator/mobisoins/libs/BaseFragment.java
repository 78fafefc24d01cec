package com.teltator.mobisoins.libs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.datasources.ServiceDto;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.webservice.Credentials;

import java.io.Serializable;

public abstract class BaseFragment extends Fragment implements Serializable {
	public FragmentActivity activity;
	protected TeltatorApplication application;

	@Override	
	public final void onAttach(Context context) {
		super.onAttach(context);
		// activity and application stay null when the context is not an FragmentActivity.
		// getApplicationInstance fills application later.
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
			application = (TeltatorApplication) activity.getApplication();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Items are hidden only when this menu contains them, so menus without them are
		// unaffected.
		MenuItem searchView = menu.findItem(R.id.action_search);
		if (searchView != null)
			searchView.setVisible(false);

		MenuItem updateMenu = menu.findItem(R.id.action_update);
		if (updateMenu != null)
			updateMenu.setVisible(false);
	}

	/** @return The current user session credentials */
	public final Credentials getSession() {
		return getApplicationInstance().credentials;
	}

	/** @return The application instance */
	public final TeltatorApplication getApplicationInstance() {
		// Covers the case where attaching did not set application.
		if (application == null)
			application = TeltatorApplication.getInstance(getActivity().getApplicationContext());
		return application;
	}
	
	
	/**
	 * @param serviceId The id of the service to return.
	 * @return Service The service to return.
	 */
	private Service getService(String serviceId) {
		// Uses activity, so the fragment must be attached to an FragmentActivity.
		ServiceDto dto = new ServiceDto(activity.getApplicationContext());
		return dto.get(serviceId);
	}
	
	/**
	 * @param patient The patient whose service is checked
	 * @return Whether the service uses dot net
	 */
	public final boolean usesDotNet(Patient patient) {
		Service service = null;
		if (patient != null && !TextUtils.isEmpty(patient.getServiceId()))
			service = getService(patient.getServiceId());

		// A service found for the patient decides. Otherwise the current service does. The
		// software name is compared without regard to case.
		if (service != null)
			return service.getLogiciel().equalsIgnoreCase("anthadine")
					|| service.utiliseDotNet();
		else
			return AppUtils.isAnthadineService(getApplicationInstance().currentService);
	
	}
	
}
