/*
 * A multi-choice dialog of the soins that can be added to a seance. It reads the soins for the
 * seance's staff type and then for the user's staff type, with liberal acts when the seance is
 * liberal. Soins found in both lists appear once. Ids passed in "nouveauxSoins" start checked, the
 * selection list follows each tick, and OK sends it to the target fragment's onActivityResult.
 * Cancel sends nothing.
 */
package com.teltator.mobisoins.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Soin;
import com.teltator.mobisoins.entities.datasources.SoinDto;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

/**
 * Choix des soins ajoutés à une séance : les soins du type de personnel de la séance et ceux du
 * type de personnel de l'utilisateur (actes libéraux pour une séance libérale). Les soins déjà
 * choisis sont cochés ; la validation renvoie au fragment cible les identifiants cochés dans
 * l'extra "soins".
 */
public final class SoinSelectionDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int typePersonnelSeance = args.getInt("typePersonnelSeance");
		final int typePersonnel = args.getInt("typePersonnel");
		final boolean isSeanceLiberale = args.getBoolean("isSeanceLiberale", false);
		final ArrayList<Integer> selection = new ArrayList<Integer>();
		// This argument is optional. When it is missing, no soin starts checked.
		if (args.getIntegerArrayList("nouveauxSoins") != null) {
			selection.addAll(args.getIntegerArrayList("nouveauxSoins"));
		}

		final List<Soin> soins = new ArrayList<Soin>();
		SoinDto soinDto = new SoinDto(getActivity().getApplicationContext());
		soinDto.open();
		try {
			// The seance type's soins come first. addSoins then drops any of the user type's soins
			// whose id is already listed.
			addSoins(soins, soinDto.getList(typePersonnelSeance, isSeanceLiberale));
			addSoins(soins, soinDto.getList(typePersonnel, isSeanceLiberale));
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			soinDto.close();
		}

		String[] libelles = new String[soins.size()];
		boolean[] checked = new boolean[soins.size()];
		for (int i = 0; i < soins.size(); i++) {
			libelles[i] = soins.get(i).getLibelle();
			checked[i] = selection.contains(soins.get(i).getId());
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.btn_ajout_soin)
				.setMultiChoiceItems(libelles, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// soinId is an Integer, so the remove below removes that value, not the
						// element at that index.
						Integer soinId = soins.get(which).getId();
						// The check keeps the same id from being added twice.
						if (isChecked && !selection.contains(soinId)) {
							selection.add(soinId);
						} else if (!isChecked) {
							selection.remove(soinId);
						}
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent data = new Intent();
						data.putIntegerArrayListExtra("soins", selection);
						// A target fragment must have been set. The list sent back includes any
						// preselected ids that are still checked.
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/** Ajoute les soins absents de la liste */
	private static void addSoins(List<Soin> soins, List<Soin> ajouts) {
		for (Soin soin : ajouts) {
			boolean present = false;
			for (Soin s : soins) {
				// Quadratic scan that keeps the first soin met for each id, in its original
				// position.
				if (s.getId() == soin.getId()) {
					present = true;
					break;
				}
			}
			if (!present) {
				soins.add(soin);
			}
		}
	}
}
