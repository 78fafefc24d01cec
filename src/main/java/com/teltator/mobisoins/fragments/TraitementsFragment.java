/*
 * Shows the patient's treatment sessions behind the TRAITEMENTS permission. initViews gives
 * PermissionFragment the content layout, and onCreateView keeps the root view the base class
 * returns. initData titles the page with the patient's name, reloads the sessions from the local
 * database into the patient object, then places a TraitementsListFragment child in the container.
 */
package com.teltator.mobisoins.fragments;

import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.datasources.SeanceTraitementDto;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.PermissionFragment;

import org.acra.ACRA;

/**
 * Séances de traitement du patient (externalisation des traitements), protégées par le droit
 * TRAITEMENTS. Les séances sont relues de la base puis listées par {@link TraitementsListFragment}.
 */
public class TraitementsFragment extends PermissionFragment {
	private View rootView;

	@Override
	public final Permission getPermission() {
		return buildPermission(UserPermissions.TRAITEMENTS);
	}

	@Override
	public final void initViews() {
		setContentLayoutId(R.layout.fragment_traitements);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept so initData can find the title view in it.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	public final void initData(Bundle savedInstanceState) {
		Patient patient = ((DossierActivity) activity).patient;
		((TextView) rootView.findViewById(R.id.traitements_title))
				.setText(getResources().getString(R.string.traitements_title, patient.getNomPrenom()));

		SeanceTraitementDto dao = new SeanceTraitementDto(activity.getApplicationContext());
		dao.open();
		try {
			// The sessions are stored on the shared patient object before the child list is
			// created. On a database error the patient keeps its previous sessions and the error
			// goes to ACRA.
			patient.setSeancesTraitement(dao.getList(patient.getId()));
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dao.close();
		}

		getChildFragmentManager().beginTransaction()
				.replace(R.id.traitements_container, new TraitementsListFragment(), "traitements_container")
				.commit();
	}
}
