/*
 * Click handler that edits the mileage shown in the clicked view's kilometrage_value TextView
 * through a dialog. inputMode is fixed to textEntry, so the default branch runs. It opens an
 * AlertDialog with an EditText that shows the current value as a hint. OK copies any non-empty
 * input into the TextView, and Cancel only closes the dialog. The numberPicker branch would
 * instead show a NumberPickerDialog seeded from the current value.
 */
package com.teltator.mobisoins.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.teltator.mobisoins.R;
import com.michaelnovakjr.numberpicker.NumberPickerDialog;

public final class MileageEditListener implements View.OnClickListener {
    private Context context;

    public MileageEditListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        // Declared final so both dialog callbacks can capture it and write the new value back.
        final TextView mileageView = (TextView) v.findViewById(R.id.kilometrage_value);
        // This constant alone selects the branch below; changing it to numberPicker switches
        // dialogs.
        final int inputMode = MileageInputMode.textEntry;
        android.app.Dialog dialog = null;

        switch (inputMode) {
            case MileageInputMode.numberPicker:
                // The current text is parsed as a double and truncated, so "12.7" seeds the picker
                // with 12; non-numeric text throws NumberFormatException.
                int currentMileage = Double.valueOf(Double.parseDouble(mileageView.getText().toString())).intValue();
                NumberPickerDialog dlgNumPicker = new NumberPickerDialog(context, currentMileage);
                if (dlgNumPicker.getWindow() != null) {
                    // Keeps the soft keyboard hidden when the picker opens.
                    dlgNumPicker.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                dlgNumPicker.setTitle(R.string.dialog_kilometrage_title);
                dlgNumPicker.setOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
                    @Override
                    public final void onNumberSet(int newValue) {
                        mileageView.setText(String.valueOf(newValue));
                    }
                });
                dialog = dlgNumPicker;
                break;

            default:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(R.string.dialog_kilometrage_title);
                // Inflated with no parent because the AlertDialog supplies the container through
                // setView.
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_simple_edit_text_double, null);
                dialogBuilder.setView(dialogView);
                final EditText text = (EditText) dialogView.findViewById(R.id.edit_text);
                // The old value is shown as a hint, not as text, so the box starts empty and
                // pressing OK without typing keeps the old value.
                text.setHint(mileageView.getText().toString());
                text.setSelection(0);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        String newValue = text.getText().toString();
                        // Empty input is ignored; non-empty input is stored as typed, without any
                        // numeric parsing here.
                        if (!TextUtils.isEmpty(newValue)) {
                            mileageView.setText(newValue);
                        }
                    }
                });
                // A null listener means Cancel just dismisses the dialog.
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialog = dialogBuilder.create();
                break;
        }

        dialog.show();
    }

    /**
     * Holds the int codes that choose between the two dialog styles in onClick.
     */
    static final class MileageInputMode {
        public static final int numberPicker = 1;
        public static final int textEntry = 2;

        protected MileageInputMode() {
            super();
        }
    }
}
