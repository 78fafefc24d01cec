/*
 * Click handler that lets the user pick a date and then a time, and writes the result as text into
 * one of three TextViews chosen by the clicked view's tag. The constructor takes the starting
 * date, or now if none is given, and splits it into fields that seed both dialogs. timeMode starts
 * false and nothing shown sets it, so a click opens a DatePickerDialog. Its DateSelectionListener
 * checks the chosen day against a window around today and, if it fits, opens a 24-hour
 * TimePickerDialog. That dialog's TimeSelectionListener formats the date and time and writes them
 * into the field.
 */
package com.teltator.mobisoins.utils;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.teltator.mobisoins.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateTimeFieldPicker implements OnClickListener {
    private Context context;
    private Date date;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private boolean timeMode;

    public DateTimeFieldPicker(Context context, Date date) {
        super();
        this.context = context;
        // The kept date also sets the lower bound of the allowed window in onDateSet.
        this.date = (date == null) ? new Date() : date;

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(this.date);

        this.year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), which DatePickerDialog expects; paths
        // leading to TimeSelectionListener add 1 to it.
        this.month = cal.get(Calendar.MONTH);
        this.day = cal.get(Calendar.DAY_OF_MONTH);
        this.hour = cal.get(Calendar.HOUR_OF_DAY);
        this.minute = cal.get(Calendar.MINUTE);
        this.timeMode = false;
    }

    @Override
    public final void onClick(View v) {
        Dialog dialog = null;

        if (!timeMode) {
            // Before Lollipop the dialog is an anonymous subclass whose onStop only calls super,
            // so both branches open the same date picker.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dialog = new DatePickerDialog(context, new DateSelectionListener(v), year, month, day) {
                    @Override
                    protected final void onStop() {
                        super.onStop();
                    }
                };
            } else {
                dialog = new DatePickerDialog(context, new DateSelectionListener(v), year, month, day);
            }
        } else {
            // month + 1 hands TimeSelectionListener a 1-based month for display.
            dialog = new TimePickerDialog(context, new TimeSelectionListener(v, year, month + 1, day), hour, minute, true);
        }

        dialog.show();
    }

    /**
     * A new instance is made per click and keeps the clicked view so the time step writes back
     * into the same field; its time dialog is built on first valid selection and then reused.
     */
    final class DateSelectionListener implements OnDateSetListener {
        TimePickerDialog timeDialog;

        View view;

        DateSelectionListener(View view) {
            super();
            this.view = view;
        }

        @Override
        public final void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
            Calendar cls = Calendar.getInstance();

            // The date is read from the picker widget rather than the callback arguments; with a
            // null picker the current date is used.
            if (picker != null) {
                cls.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }

            // Both sides are cut to midnight so the range check compares whole days only.
            Date selectedDate = startOfDay(cls.getTime(), 0);
            boolean isValidDate = false;

            Date today = startOfDay(null, 0);
            // lower bound: start of the initial date's day if it is before today, otherwise yesterday; upper bound: tomorrow
            Date minDate = (DateTimeFieldPicker.this.date.compareTo(today) == 0) ? startOfDay(DateTimeFieldPicker.this.date, -1)
                    : (DateTimeFieldPicker.this.date.compareTo(today) < 0) ? startOfDay(DateTimeFieldPicker.this.date, 0) : startOfDay(null, -1);
            // The window is inclusive at both ends. If today is day D and the starting date is any
            // time later on D, it runs from D-1 to D+1; if the starting date is three days
            // earlier, from D-3 to D+1.
            Date maxDate = startOfDay(null, 1);

            if (selectedDate.compareTo(minDate) >= 0 && selectedDate.compareTo(maxDate) <= 0) {
                isValidDate = true;
            }

            if (isValidDate) {
                if (timeDialog == null) {
                    // Built from the callback's year, month and day, with month + 1 making the
                    // month 1-based.
                    timeDialog = new TimePickerDialog(context, new TimeSelectionListener(view, year, month + 1, dayOfMonth), hour, minute, true);
                }

                if (!timeDialog.isShowing()) {
                    timeDialog.show();
                }
            } else {
                // For an out-of-range day no time dialog opens and the field keeps its text.
                Toast.makeText(context, "Veuillez saisir une date valide", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returns local midnight of the given date, or of now when it is null, shifted by offset
         * days; Calendar.add rolls over month and year ends, so an offset of 1 on the last day of
         * a year gives the first of the next.
         */
        private Date startOfDay(Date date, Integer offset) {
            Calendar calendar = Calendar.getInstance();
            if (date != null) {
                calendar.setTime(date);
            }

            if (offset != null && offset != 0) {
                calendar.add(Calendar.DAY_OF_YEAR, offset);
            }

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }

    /**
     * Receives a 1-based month and only formats and writes text; it does not validate the values.
     */
    static final class TimeSelectionListener implements OnTimeSetListener {
        View view;

        int year, month, day;

        TimeSelectionListener(View rootView, int year, int month, int day) {
            super();
            this.view = rootView;
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public final void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            // Looks up the three fields among the clicked view and its descendants, since
            // findViewById searches that subtree.
            TextView debut = (TextView) view.findViewById(R.id.debut_value);
            TextView fin = (TextView) view.findViewById(R.id.fin_value);
            TextView temps_transport = (TextView) view.findViewById(R.id.temps_transport_value);

            if (view != null) {
                String text;

                // The switch is on the constant isoDate, so the year-month-day branch always runs:
                // hour 9 and minute 5 give a text ending in "09:05:00", with month and day padded
                // to two digits.
                switch (DisplayFormat.isoDate) {
                    case DisplayFormat.slashDate:
                        text = String.format("%d/%02d/%02d %02d:%02d:00", day, month, year, hourOfDay, minute);
                        break;

                    case DisplayFormat.timeOnly:
                        text = String.format("%02d:%02d", hourOfDay, minute);
                        break;

                    case DisplayFormat.isoDate:
                        text = String.format("%d-%02d-%02d %02d:%02d:00", year, month, day, hourOfDay, minute);
                        break;

                    default:
                        text = String.format("%d-%02d-%02d %02d:%02d:00", year, month, day, hourOfDay, minute);
                        break;

                }

                // Only a view tagged "debut", "fin" or "temps_transport" gets the text; any other
                // tag leaves every field unchanged.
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

        /**
         * Holds the int codes used to pick an output layout in onTimeSet.
         */
        static final class DisplayFormat {
            public static final int slashDate = 1;
            public static final int isoDate = 2;
            public static final int timeOnly = 3;

            protected DisplayFormat() {
                super();
            }
        }
    }
}
