/*
 * Keeps the administration refusal box exclusive with the yes box and ties the refusal-reason
 * spinner to it: checking shows the spinner, and unchecking hides it.
 */
package com.teltator.mobisoins.dialogs;

import android.view.View;
import android.widget.CompoundButton;

final class AdministrationRefusListener implements CompoundButton.OnCheckedChangeListener
{

    final ValidationTraitementDialog dialog;

    AdministrationRefusListener(ValidationTraitementDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        if(flag)
        {
            dialog.administrationOkCheck.setChecked(false);
            dialog.motifRefusAdministrationSpinner.setVisibility(View.VISIBLE);
        }
        else
        {
            // Unchecking resets the spinner to position 0 and clears the stored motif (id -1 and
            // null), so a later save sees no stale reason.
            dialog.motifRefusAdministrationSpinner.setVisibility(View.GONE);
            dialog.motifRefusAdministrationSpinner.setSelection(0);
            dialog.traitement.setMotifRefusAdministrationId(-1);
            dialog.traitement.setMotifRefusAdministration(null);
        }
    }
}
