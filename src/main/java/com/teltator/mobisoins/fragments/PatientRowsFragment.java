/*
 * Base for the patient information tabs. The list layout is inflated first. Once the activity
 * exists, the subclass fills label/value rows for the DossierActivity patient and a two-line
 * SimpleAdapter shows them, with the empty view taking over when no row was kept. Subclasses only
 * implement addRows and call addRow.
 */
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
 * Page d'informations du patient : des lignes libellé / valeur (une ligne sans valeur n'est pas
 * affichée), dans une liste avec sa vue vide.
 */
public abstract class PatientRowsFragment extends BaseFragment {

	/**
	 * Kept from onCreateView so onActivityCreated can find the list and its empty view.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_patient_list, group, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		List<Map<String, String>> rows = new ArrayList<>();
		addRows(((DossierActivity) activity).patient, rows);

		ListView listView = (ListView) view.findViewById(R.id.list_items);
		// The "label" and "value" keys map to the two text lines, so they must match the keys that
		// addRow writes.
		listView.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
				new String[] { "label", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setEmptyView(view.findViewById(R.id.no_items));
	}

	/** Ajoute les lignes de la page pour ce patient. */
	protected abstract void addRows(Patient patient, List<Map<String, String>> rows);

	protected static void addRow(List<Map<String, String>> rows, String label, String value) {
		// Null or empty values add nothing, so optional fields leave no blank rows.
		if (!TextUtils.isEmpty(value)) {
			Map<String, String> row = new HashMap<>();
			row.put("label", label);
			row.put("value", value);
			rows.add(row);
		}
	}
}
