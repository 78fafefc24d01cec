/*
 * Click handler that shows a 24-hour TimePickerDialog and writes the chosen time as "HH:mm". The
 * dialog opens at the hour and minute taken from a given Date, or at 00:00 when the Date is null.
 * The result goes into an explicit target TextView when one was given. Otherwise it goes into one
 * of three fields inside the clicked view, chosen by the view's tag.
 */
package com.teltator.mobisoins.utils;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teltator.mobisoins.R;

import java.util.Calendar;
import java.util.Date;

public final class TimePickerListener implements OnClickListener {
    Context context;
    int hour;
    int minute;
    TextView target;

    /**
     * Leaves context and target null and the time at 00:00.
     */
    public TimePickerListener() {
        super();
    }

    public TimePickerListener(Context context, Date date) {
        // Passes a null target, so results go through the tag-based lookup.
        this(context, null, date);
    }

    public TimePickerListener(Context context, TextView target, Date date) {
        super();
        this.context = context;
        this.target = target;

        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
        } else {
            this.hour = 0;
            this.minute = 0;
        }
    }

    @Override
    public final void onClick(View view) {
        // Each click builds a new dialog from the stored hour and minute, which onTimeSet never
        // updates, so it always reopens at the starting time.
        new TimePickerDialog(context, new TimeSelectionHandler(view, target), hour, minute, true).show();
    }

    public final class TimeSelectionHandler implements OnTimeSetListener {
        View view;
        TextView target;

        private TimeSelectionHandler(View view) {
            super();
            this.view = view;
        }

        public TimeSelectionHandler(View view, TextView target) {
            this(view);
            this.target = target;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public final void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            if (view != null) {
                String text;
                // Hour 7 and minute 5 give "07:05".
                text = String.format("%02d:%02d", hourOfDay, minute);

                // An explicit target takes priority and the view's tag is then ignored.
                if (target != null) {
                    target.setText(text);
                } else {
                    TextView debut = (TextView) view.findViewById(R.id.debut_value);
                    TextView fin = (TextView) view.findViewById(R.id.fin_value);
                    TextView temps_transport = (TextView) view.findViewById(R.id.temps_transport_value);

                    // Only the tags "debut", "fin" and "temps_transport" pick a field; any other
                    // tag writes nothing.
                    if (view.getTag().equals("debut")) {
                        debut.setText(text);
                    }

                    if (view.getTag().equals("fin")) {
                        fin.setText(text);
                    }

                    if (view.getTag().equals("temps_transport")) {
                        temps_transport.setText(text);
                    }
                }
            }
        }
    }
}
