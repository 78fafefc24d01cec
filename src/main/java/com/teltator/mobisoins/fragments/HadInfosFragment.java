/*
 * Builds the HAD tab rows in two steps. It first adds three file fields from the patient, then
 * adds one row per meeting read from the local database for this patient id, in the order the data
 * source returns them.
 */
package com.teltator.mobisoins.fragments;

import android.database.SQLException;
import android.text.TextUtils;

import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.ReunionPluriProfessionnelle;
import com.teltator.mobisoins.entities.datasources.ReunionPluriProfessionnelleDto;

import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Onglet HAD du patient : dossier (IPP, entrée, facturation) et réunions pluriprofessionnelles
 * enregistrées localement.
 */
public final class HadInfosFragment extends PatientRowsFragment {

	@Override
	protected void addRows(Patient patient, List<Map<String, String>> rows) {
		addRow(rows, "Numéro IPP", patient.getNumeroIPP());
		addRow(rows, "Date d'entrée", patient.getDateDebutDossierDeDemande());
		addRow(rows, "Dernière facturation", patient.getDateDerniereFacturation());

		// The data source is opened and closed around the read. A database error is reported
		// through ACRA and keeps the rows already added, so the file fields still show.
		ReunionPluriProfessionnelleDto dao = new ReunionPluriProfessionnelleDto(activity.getApplicationContext());
		dao.open();
		try {
			for (ReunionPluriProfessionnelle reunion : dao.getList(patient.getId())) {
				// When participants are present they go on a second line under the meeting text;
				// otherwise the value is the meeting text alone.
				addRow(rows, String.format("Réunion du %s", reunion.getDate()), TextUtils.isEmpty(reunion.getParticipants())
						? reunion.getData() : String.format("%s\n%s", reunion.getData(), reunion.getParticipants()));
			}
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dao.close();
		}
	}
}
