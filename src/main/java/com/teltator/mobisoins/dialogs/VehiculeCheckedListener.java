/*
 * Keeps the EvenementDialog's vehicle choice in step with its trajet checkbox. Checking it clears
 * the event's vehicle and resets the spinner to the first item, and the vehicle row shows only
 * while unchecked.
 */
package com.teltator.mobisoins.dialogs;

import android.view.View;
import android.widget.CompoundButton;

final class VehiculeCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final EvenementDialog dialog;

    VehiculeCheckedListener(final EvenementDialog evenementDialog) {
        dialog = evenementDialog;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            dialog.evenement.setVehiculeUtilise(null);
            dialog.vehiculeSpinner.setSelection(0);
        }

        dialog.choixVehiculeLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }
}
