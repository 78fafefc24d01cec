/*
 * Lists the medication follow-ups already held by the patient object, one row per entry, with no
 * database access. Each label is the treatment, with the quantity in parentheses when set. Each
 * value is the date and whether the follow-up was done.
 */
package com.teltator.mobisoins.fragments;

import android.text.TextUtils;

import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.SuiviMedicamenteux;

import java.util.List;
import java.util.Map;

/**
 * Suivi médicamenteux du patient (services Anthadine) : traitement, quantité, date et réalisation.
 */
public final class MedicamentsFragment extends PatientRowsFragment {

	@Override
	protected void addRows(Patient patient, List<Map<String, String>> rows) {
		for (SuiviMedicamenteux suivi : patient.getSuivisMedicamenteux()) {
			addRow(rows, TextUtils.isEmpty(suivi.getQuantite())
					? suivi.getTraitement() : String.format("%s (%s)", suivi.getTraitement(), suivi.getQuantite()),
					String.format("%s - %s", suivi.getDate(), suivi.isRealise() ? "réalisé" : "à réaliser"));
		}
	}
}
