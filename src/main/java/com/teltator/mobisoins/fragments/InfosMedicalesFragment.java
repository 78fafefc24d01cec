package com.teltator.mobisoins.fragments;

import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.TraitementEnCours;
import com.teltator.mobisoins.entities.datasources.TraitementEnCoursDto;
import com.teltator.mobisoins.libs.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Onglet des informations médicales du patient : médecin traitant, dépendance, BMR, puis les
 * traitements en cours enregistrés localement.
 */
public final class InfosMedicalesFragment extends BaseFragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_patient_list, group, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Patient patient = ((DossierActivity) activity).patient;

		List<Map<String, String>> rows = new ArrayList<>();
		addRow(rows, "Médecin", patient.getNomMedecin());
		addRow(rows, "Adresse du médecin", patient.getAdresseMedecin());
		addRow(rows, "Téléphone du médecin", patient.getTelMedecin());
		if (patient.getGir() > 0) {
			addRow(rows, "GIR", String.valueOf(patient.getGir()));
		}
		if (patient.getDernierIK() > 0) {
			addRow(rows, "Dernier IK", TextUtils.isEmpty(patient.getDateDernierIK())
					? String.valueOf(patient.getDernierIK()) : String.format("%d (%s)", patient.getDernierIK(), patient.getDateDernierIK()));
		}
		if (patient.getDernierAVQ() > 0) {
			addRow(rows, "Dernier AVQ", String.valueOf(patient.getDernierAVQ()));
		}
		if (patient.isHasBMR()) {
			addRow(rows, "BMR", "Oui");
		}

		TraitementEnCoursDto dao = new TraitementEnCoursDto(activity.getApplicationContext());
		dao.open();
		try {
			for (TraitementEnCours traitement : dao.getListByPatientId(patient.getId())) {
				addRow(rows, traitement.getCompleteLibelle(), traitement.getPosologieComplete());
			}
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dao.close();
		}

		ListView listView = (ListView) view.findViewById(R.id.list_items);
		listView.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
				new String[] { "label", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setEmptyView(view.findViewById(R.id.no_items));
	}

	private static void addRow(List<Map<String, String>> rows, String label, String value) {
		if (!TextUtils.isEmpty(value)) {
			Map<String, String> row = new HashMap<>();
			row.put("label", label);
			row.put("value", value);
			rows.add(row);
		}
	}
}
