package com.teltator.mobisoins.libs;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.utils.DateUtils;
import com.roomorama.caldroid.CellView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Caldroid calendar that tints worked days and builds its cells with CellAdapter.
 */
public final class CalendarFragment extends com.roomorama.caldroid.a_2 {
	private boolean showAllDates;
	private View rootView;
	
	public final class CellAdapter extends com.roomorama.caldroid.b {

		CellAdapter(Context context, int month, int year,
				Map<String, Object> minDateTime, Map<String, Object> maxDateTime) {
			super(context, month, year, minDateTime, maxDateTime);
		}

		@Override
		public final void a(int position, CellView cellView) {
			cellView.setTextColor(Color.BLACK);
			// Padding is saved first because setBackgroundResource can replace it with the
			// drawable's own padding. It is restored at the end.
			int topPadding = cellView.getPaddingTop();
			int leftPadding = cellView.getPaddingLeft();
			int bottomPadding = cellView.getPaddingBottom();
			int rightPadding = cellView.getPaddingRight();

			a.a.a_2 dateTime = b.get(position);
			if (dateTime.b().intValue() != c) {
				cellView.setTextColor(android.support.v4.content.a_2.c(
						CalendarFragment.this.h(), R.color.caldroid_darker_gray));
			}

			boolean shouldResetDisabledView = false;
			boolean shouldResetSelectedView = false;

			// Check for disabled dates
			if ((j != null && dateTime.a(j))
					|| (k != null && dateTime.c(k))
					|| (f != null && h
							.containsKey(dateTime))) {

				shouldResetDisabledView = true;
				cellView.setTextColor(com.roomorama.caldroid.a_2.ao);
				if (com.roomorama.caldroid.a_2.an == -1) {
					cellView.setBackgroundResource(R.drawable.disable_cell);
				} else {
					cellView.setBackgroundResource(com.roomorama.caldroid.a_2.an);
				}

				// Mark today among disabled dates
				if (dateTime.equals(d())) {
					// Set after the disabled background so today keeps its own marker even when
					// disabled.
					cellView.setBackgroundResource(R.drawable.blue_border_disabled);
				}
			}

			// Check for selected dates
			if (g != null
					&& this.i
							.containsKey(dateTime)) {
				// A selected cell gets no background from this method.
				shouldResetSelectedView = true;
			}

			// Default background for enabled, unselected dates
			if (!shouldResetDisabledView && !shouldResetSelectedView) {
				if (dateTime.equals(d())) {
					cellView.setBackgroundResource(R.drawable.blue_border);
				} else {
					cellView.setBackgroundResource(R.drawable.cell_bg);
				}
			}

			// Set text
			cellView.setText(String.format("%d", dateTime.c()));

			a(dateTime, cellView, cellView);

			cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
		}
	}
	
	/**
	 * Empty constructor (Mandatory for fragment)
	 */
	public CalendarFragment() {
		super();
	}

	/**
	 * Instantiate new instance from current date
	 * @return new instance
	 */
	public static CalendarFragment newInstance(int max_future_days) {
		// Both bounds get the same count.
		return createInstance(max_future_days, max_future_days);
	}

	/**
	 * Instantiate new instance
	 * @return new instance
	 */
	private static CalendarFragment createInstance(int min_past_days, int max_future_days) {
		CalendarFragment calendarFragment = new CalendarFragment();
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so March (2) is stored as 3.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("squareTextViewCell", true);
		args.putBoolean("sixWeeksInCalendar", false);
		args.putInt("startDayOfWeek", com.roomorama.caldroid.a_2.ah);
		// A negative count leaves that bound out of the arguments entirely.
		if (min_past_days >= 0)
			args.putString("minDate", formatMinDate(min_past_days));
		if (max_future_days >= 0)
			args.putString("maxDate", formatMaxDate(max_future_days));
		calendarFragment.e(args);
		return calendarFragment;
	}
	
	public final Date getMinDate() {
		return com.roomorama.caldroid.d
				.a((ay == null) ? a.a.a_2.a(
						av, au, 1).j() : ay);
	}
	
	public final Date getMaxDate() {		
		return com.roomorama.caldroid.d
				.a((az == null) ? a.a.a_2.a(
						av, au, 1).k() : az);
	}
	
	private static String formatMinDate(int min_past_days) {
		a.a.a_2 date = a.a.a_2
				.c(AppConfig.timeZone).j();		
		if (min_past_days <= 0) {
			date = date.b(0, 1, 0, 0, 0, 0, 0, a.a.a_2.a_3.b);
		}
		return DateUtils.formatDate(com.roomorama.caldroid.d.a(date), "yyyy-MM-dd");
	}

	private static String formatMaxDate(int max_future_days) {
		a.a.a_2 date = a.a.a_2
				.c(AppConfig.timeZone).k();		
		if (max_future_days <= 0) {
			date = date.a(0, 1, 0, 0, 0, 0, 0, a.a.a_2.a_3.a);
		}
		return DateUtils.formatDate(com.roomorama.caldroid.d.a(date), "yyyy-MM-dd");		
	}
	
	public static String getMinDateString(int min_past_days) {
		return formatMinDate(min_past_days);		
	}

	public static String getMaxDateString(int max_future_days) {
		return formatMaxDate(max_future_days);		
	}

	private void updateDates(ArrayList<String> worked_dates) {
		ArrayList<a.a.a_2> loadedDates = new ArrayList<a.a.a_2>();
		aw.clear();

		// A null or empty list keeps whatever aD already holds. aw is cleared either way.
		if (worked_dates != null && worked_dates.size() > 0) {
			aD.clear();			

			for (String date_str : worked_dates) {								
				a.a.a_2 cell_date = com.roomorama.caldroid.d.a(
						date_str, "yyyy-MM-dd");

				// Every parsed date is kept, even one out of range, so the loop below never adds a
				// worked day to aw.
				loadedDates.add(cell_date);

				boolean isInRange = cell_date.d(ay) && cell_date.b(az);
								
				if (isInRange) {
					Context context = null;
					if (i() != null) context = i().getApplicationContext();
					else if (h() != null) context = h().getApplicationContext();
					// Without a context from i() or h(), the date gets no drawable.
					if (context != null)
						aD.put(
								cell_date,
								android.support.v4.content.a_2.a(
										context, R.drawable.cell_workedday_bg));
				}
			}
		}

		// Disable every date in range that was not worked, except today
		a.a.a_2 cal_untill = com.roomorama.caldroid.d.a(getMaxDate()), date = com.roomorama.caldroid.d
				.a(getMinDate());

		while (date.b(cal_untill)) {
			if (!loadedDates.contains(date)
					&& !date.equals(com.roomorama.caldroid.d.a(new Date()))) {
				aw.add(date);
			}
			date = date.a(1);
		}
	}

	@Override
	public final void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		if (q_2 != null) {
			// getBoolean gives false for a missing key. showAllDates also stays false when there
			// are no arguments.
			showAllDates = q_2.getBoolean("showAllDates");
		}
	}

	@Override
	public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.a(inflater, container, savedInstanceState);
		return rootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		rootView.setBackgroundColor(Color.TRANSPARENT);
		Button left = ap;
		Button right = aq;

		// setBackground exists only from API 16. Older versions need the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			left.setBackground(android.support.v4.content.a_2.a(h(), R.drawable.left_arrow));
			right.setBackground(android.support.v4.content.a_2.a(h(), R.drawable.right_arrow));
		} else {
			left.setBackgroundDrawable(j().getDrawable(R.drawable.left_arrow));
			right.setBackgroundDrawable(j().getDrawable(R.drawable.right_arrow));
		}
	}
	
	@Override
	public final com.roomorama.caldroid.b b(int startMonth, int startYear) {
		// Unless showAllDates is set, a non-empty aA replaces the contents of aw before each
		// adapter is built.
		if (!showAllDates) {
			if (aA != null && aA.size() != 0) {
				aw.clear();
				for (a.a.a_2 item : aA) {
					aw.add(item);
				}
			}
		}

		return new CellAdapter(i(), startMonth, startYear, Y(), aC);
	}


	public final void setWorkedDates(ArrayList<String> worked_dates) {
		updateDates(worked_dates);
		aa();
	}
	
	public static CalendarFragment newDefaultInstance() {
		// A count of 0 sets both minDate and maxDate.
		return createInstance(0, 0);
	}
}
