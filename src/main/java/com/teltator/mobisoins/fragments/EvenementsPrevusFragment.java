/*
 * Lists the planned events of the patient held by the host DossierActivity, each with its libelle
 * and date-time, and opens SeanceFragment from them. Tapping a row passes that event to
 * openSeance, and the button passes none; both start a new séance.
 */
package com.teltator.mobisoins.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Évènements prévus ou déplacés du patient, proposés avant une nouvelle séance : toucher un
 * évènement ouvre sa séance, le bouton ouvre une séance non prévue.
 */
public final class EvenementsPrevusFragment extends BaseFragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_evenements_prevus, group, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a DossierActivity, otherwise the cast throws ClassCastException; the
		// list is final so the click listener below can use it.
		final List<Evenement> evenements = ((DossierActivity) activity).patient.getEvenementsPrevus();

		List<Map<String, String>> rows = new ArrayList<>();
		for (Evenement evenement : evenements) {
			Map<String, String> row = new HashMap<>();
			row.put("label", evenement.getLibelle());
			// With no date-time the value is null, which SimpleAdapter shows as empty text.
			row.put("value", evenement.getDatetime() != null ? DateUtils.formatDate(evenement.getDatetime(), "dd/MM/yyyy HH:mm") : null);
			rows.add(row);
		}

		ListView listView = (ListView) view.findViewById(R.id.evenements_prevus_list);
		listView.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
				new String[] { "label", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// Rows were built in list order, so position indexes the same event.
				openSeance(evenements.get(position));
			}
		});

		view.findViewById(R.id.btn_nouvelle_seance).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				openSeance(null);
			}
		});
	}

	/** Séance de l'évènement prévu choisi, ou nouvelle séance non prévue sans évènement */
	private void openSeance(Evenement evenement) {
		Bundle args = new Bundle();
		// isNouvelleSeance is true in both cases; only a planned event adds the evenement
		// argument.
		args.putBoolean("isNouvelleSeance", true);
		if (evenement != null) {
			// Stored as a Parcelable, so SeanceFragment receives the event through its arguments
			// Bundle.
			args.putParcelable("evenement", evenement);
		}
		((DossierActivity) activity).showFragment(SeanceFragment.newInstance(args));
	}
}
