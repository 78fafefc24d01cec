/*
 * Copies the vehicle picked in the EvenementDialog spinner into both the event and the planning,
 * and saves the planning at once so the choice persists before the dialog is confirmed. Items with
 * a negative id change nothing; losing the selection clears only the event's vehicle.
 */
package com.teltator.mobisoins.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.teltator.mobisoins.PlanningActivity;
import com.teltator.mobisoins.entities.Vehicule;

final class VehiculeSelectedListener implements AdapterView.OnItemSelectedListener {
    final EvenementDialog dialog;

    VehiculeSelectedListener(final EvenementDialog evenementDialog) {
        dialog = evenementDialog;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                     final long id) {
        final Vehicule vehicule = (Vehicule) parent.getSelectedItem();

        if (vehicule.getId() >= 0) {
            final String immatriculation = vehicule.getImmatriculation();

            dialog.evenement.setVehiculeUtilise(immatriculation);
            dialog.planning.setVehiculeUtilise(immatriculation);

            PlanningActivity.savePlanning(dialog.getActivity().getApplicationContext(), dialog.planning);
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        dialog.evenement.setVehiculeUtilise(null);
    }
}
