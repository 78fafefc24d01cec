/*
 * Keeps the verification refusal box exclusive with the yes box and ties the verification
 * refusal-reason spinner to it: checking shows the spinner, and unchecking hides it.
 */
package com.teltator.mobisoins.dialogs;

import android.view.View;
import android.widget.CompoundButton;

final class VerificationRefusListener implements CompoundButton.OnCheckedChangeListener
{


    final ValidationTraitementDialog dialog;

    VerificationRefusListener(ValidationTraitementDialog dialog)
    {

        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        if(flag)
        {
            dialog.verificationOkCheck.setChecked(false);
            dialog.motifRefusVerificationSpinner.setVisibility(View.VISIBLE);
        }
        else
        {
            // Unchecking resets the spinner to position 0 and clears the stored verification motif
            // (id -1 and null), so a later save sees no stale reason.
            dialog.motifRefusVerificationSpinner.setVisibility(View.GONE);
            dialog.motifRefusVerificationSpinner.setSelection(0);
            dialog.traitement.setMotifRefusVerificationAdministrationId(-1);
            dialog.traitement.setMotifRefusVerification(null);
        }
    }
}
