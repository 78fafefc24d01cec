/*
 * Stand-in for the number picker dialog library (not served by Maven), written for this project: an AlertDialog
 * holding an android.widget.NumberPicker, reporting the chosen number to its listener on OK.
 */
package com.michaelnovakjr.numberpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

public class NumberPickerDialog extends AlertDialog {

    /** Told the number chosen when the user confirms. */
    public interface OnNumberSetListener {
        void onNumberSet(int number);
    }

    private OnNumberSetListener listener;

    public NumberPickerDialog(Context context, int initialValue) {
        super(context);
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(Math.max(9999, initialValue));
        picker.setValue(initialValue);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
            if (listener != null) {
                listener.onNumberSet(picker.getValue());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setOnNumberSetListener(OnNumberSetListener listener) {
        this.listener = listener;
    }
}
