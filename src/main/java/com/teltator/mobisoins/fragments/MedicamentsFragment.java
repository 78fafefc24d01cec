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
import com.teltator.mobisoins.entities.SuiviMedicamenteux;
import com.teltator.mobisoins.libs.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suivi médicamenteux du patient (services Anthadine) : traitement, quantité, date et réalisation.
 */
public final class MedicamentsFragment extends BaseFragment {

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
		for (SuiviMedicamenteux suivi : ((DossierActivity) activity).patient.getSuivisMedicamenteux()) {
			Map<String, String> row = new HashMap<>();
			row.put("label", TextUtils.isEmpty(suivi.getQuantite())
					? suivi.getTraitement() : String.format("%s (%s)", suivi.getTraitement(), suivi.getQuantite()));
			row.put("value", String.format("%s - %s", suivi.getDate(), suivi.isRealise() ? "réalisé" : "à réaliser"));
			rows.add(row);
		}

		ListView listView = (ListView) view.findViewById(R.id.list_items);
		listView.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
				new String[] { "label", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setEmptyView(view.findViewById(R.id.no_items));
	}
}
