/*
 * Shows the open patient's title and name on the dossier home page. The patient is read from the
 * hosting DossierActivity once the activity exists.
 */
package com.teltator.mobisoins.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.libs.BaseFragment;

/**
 * Page d'accueil du dossier patient : le nom du patient ouvert.
 */
public final class HomeFragment extends BaseFragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		// The view is kept because onActivityCreated fills the name into it after inflation.
		view = inflater.inflate(R.layout.fragment_home, group, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no patient loaded, the label keeps its text from the layout.
		if (((DossierActivity) activity).patient != null) {
			((TextView) view.findViewById(R.id.home_patient)).setText(((DossierActivity) activity).patient.getCiviliteNom());
		}
	}
}
