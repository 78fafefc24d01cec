/*
 * Builds the rows of the patient's general information tab: fixed identity and contact fields, the
 * referent's name and phone when one is set, then each info stored locally for the patient, read
 * through InfoPatientDto.
 */
package com.teltator.mobisoins.fragments;

import android.database.SQLException;
import android.text.TextUtils;

import com.teltator.mobisoins.entities.InfoPatient;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.datasources.InfoPatientDto;

import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Onglet d'informations générales du patient : identité, coordonnées, référent, puis les
 * informations ("Infos") enregistrées localement.
 */
public final class DefaultInfosFragment extends PatientRowsFragment {

	@Override
	protected void addRows(Patient patient, List<Map<String, String>> rows) {
		addRow(rows, "Patient", patient.getCiviliteNom());
		// An age of 74 appends " (74 ans)" to the birth date; an age of 0 or less shows the date
		// alone.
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
				// A non-empty comment goes on a second line under the data.
				addRow(rows, info.getLabel(), TextUtils.isEmpty(info.getComment())
						? info.getData() : String.format("%s\n%s", info.getData(), info.getComment()));
			}
		} catch (SQLException e) {
			// A query error is reported to ACRA; rows added before it stay, and finally still
			// closes the DAO.
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dao.close();
		}
	}
}
