/*
 * Builds the medical tab rows in two steps. It first adds the doctor details and scores from the
 * patient. It then adds one row per current treatment read from the local database, labelled with
 * the treatment's full name and valued with its dosage.
 */
package com.teltator.mobisoins.fragments;

import android.database.SQLException;
import android.text.TextUtils;

import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.TraitementEnCours;
import com.teltator.mobisoins.entities.datasources.TraitementEnCoursDto;

import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Onglet des informations médicales du patient : médecin traitant, dépendance, BMR, puis les
 * traitements en cours enregistrés localement.
 */
public final class InfosMedicalesFragment extends PatientRowsFragment {

	@Override
	protected void addRows(Patient patient, List<Map<String, String>> rows) {
		addRow(rows, "Médecin", patient.getNomMedecin());
		addRow(rows, "Adresse du médecin", patient.getAdresseMedecin());
		addRow(rows, "Téléphone du médecin", patient.getTelMedecin());
		// Zero or negative scores count as unset and produce no row, because addRow only filters
		// empty strings and "0" would otherwise show.
		if (patient.getGir() > 0) {
			addRow(rows, "GIR", String.valueOf(patient.getGir()));
		}
		if (patient.getDernierIK() > 0) {
			// With a date, a score of 3 shows as "3 (date)"; without a date it is just "3".
			addRow(rows, "Dernier IK", TextUtils.isEmpty(patient.getDateDernierIK())
					? String.valueOf(patient.getDernierIK()) : String.format("%d (%s)", patient.getDernierIK(), patient.getDateDernierIK()));
		}
		if (patient.getDernierAVQ() > 0) {
			addRow(rows, "Dernier AVQ", String.valueOf(patient.getDernierAVQ()));
		}
		if (patient.isHasBMR()) {
			addRow(rows, "BMR", "Oui");
		}

		// A database error is reported through ACRA and keeps the rows built so far; the finally
		// block closes the source in every case.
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
	}
}
