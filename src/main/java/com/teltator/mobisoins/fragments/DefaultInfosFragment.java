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
import com.teltator.mobisoins.entities.InfoPatient;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.datasources.InfoPatientDto;
import com.teltator.mobisoins.libs.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Onglet d'informations générales du patient : identité, coordonnées, référent, puis les
 * informations ("Infos") enregistrées localement.
 */
public final class DefaultInfosFragment extends BaseFragment {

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
		addRow(rows, "Patient", patient.getCiviliteNom());
		addRow(rows, "Date de naissance", patient.getAge() > 0
				? String.format("%s (%d ans)", patient.getDateNaissance(), patient.getAge()) : patient.getDateNaissance());
		addRow(rows, "Adresse", patient.getAdresse());
		addRow(rows, "Téléphone", patient.getTel());
		addRow(rows, "Portable", patient.getTelPortable());
		if (patient.getReferent() != null) {
			addRow(rows, "Référent", patient.getReferent().getNom());
			addRow(rows, "Téléphone du référent", patient.getReferent().getTelpro());
		}

		InfoPatientDto dao = new InfoPatientDto(activity.getApplicationContext());
		dao.open();
		try {
			for (InfoPatient info : dao.getInfosByPatientId(patient.getId())) {
				addRow(rows, info.getLabel(), TextUtils.isEmpty(info.getComment())
						? info.getData() : String.format("%s\n%s", info.getData(), info.getComment()));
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
