/*
 * Supplies the address-access and situation rows of the patient tab to PatientRowsFragment, which
 * builds the list from them; addRow drops any row whose value is empty.
 */
package com.teltator.mobisoins.fragments;

import com.teltator.mobisoins.entities.Patient;

import java.util.List;
import java.util.Map;

/**
 * Onglet des informations complémentaires du patient : accès au domicile et situation.
 */
public final class ExtraInfosFragment extends PatientRowsFragment {

	@Override
	protected void addRows(Patient patient, List<Map<String, String>> rows) {
		addRow(rows, "Informations d'adresse", patient.getInfosAdresse());
		addRow(rows, "Complément d'adresse", patient.getComplementAdresse());
		addRow(rows, "Commentaire d'adresse", patient.getCommentaireAdresse());
		// The booleans always produce "Oui" or "Non", so these two rows appear even when every
		// text field is empty.
		addRow(rows, "Réseau au domicile", patient.isReseauAuDomicile() ? "Oui" : "Non");
		addRow(rows, "Clé au service", patient.isCleAuService() ? "Oui" : "Non");
		addRow(rows, "Situations", patient.getSituations());
	}
}
