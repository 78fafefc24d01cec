package com.teltator.mobisoins.fragments;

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
import com.teltator.mobisoins.libs.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Onglet des informations complémentaires du patient : accès au domicile et situation.
 */
public final class ExtraInfosFragment extends BaseFragment {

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
		addRow(rows, "Informations d'adresse", patient.getInfosAdresse());
		addRow(rows, "Complément d'adresse", patient.getComplementAdresse());
		addRow(rows, "Commentaire d'adresse", patient.getCommentaireAdresse());
		addRow(rows, "Réseau au domicile", patient.isReseauAuDomicile() ? "Oui" : "Non");
		addRow(rows, "Clé au service", patient.isCleAuService() ? "Oui" : "Non");
		addRow(rows, "Situations", patient.getSituations());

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
