/*
 * When the administration yes box becomes checked, this unchecks the refusal box in the same
 * ValidationTraitementDialog, so at most one stays checked.
 */
package com.teltator.mobisoins.dialogs;

import android.widget.CompoundButton;

final class AdministrationOkListener implements CompoundButton.OnCheckedChangeListener
{

    final ValidationTraitementDialog dialog;

    AdministrationOkListener(ValidationTraitementDialog dialog)
    {

        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        if(flag)
        {
            dialog.administrationRefusCheck.setChecked(false);
        }
    }
}
