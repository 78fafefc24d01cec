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
import com.teltator.mobisoins.entities.ReunionPluriProfessionnelle;
import com.teltator.mobisoins.entities.datasources.ReunionPluriProfessionnelleDto;
import com.teltator.mobisoins.libs.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Onglet HAD du patient : dossier (IPP, entrée, facturation) et réunions pluriprofessionnelles
 * enregistrées localement.
 */
public final class HadInfosFragment extends BaseFragment {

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
		addRow(rows, "Numéro IPP", patient.getNumeroIPP());
		addRow(rows, "Date d'entrée", patient.getDateDebutDossierDeDemande());
		addRow(rows, "Dernière facturation", patient.getDateDerniereFacturation());

		ReunionPluriProfessionnelleDto dao = new ReunionPluriProfessionnelleDto(activity.getApplicationContext());
		dao.open();
		try {
			for (ReunionPluriProfessionnelle reunion : dao.getList(patient.getId())) {
				addRow(rows, String.format("Réunion du %s", reunion.getDate()), TextUtils.isEmpty(reunion.getParticipants())
						? reunion.getData() : String.format("%s\n%s", reunion.getData(), reunion.getParticipants()));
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
