/*
 * Month calendar built on Caldroid that marks worked days and disables the others. The factory
 * methods put the month, the year, a Monday week start and optional "yyyy-MM-dd" min and max
 * bounds into the arguments. setWorkedDates parses worked-day strings and gives those in range the
 * worked-day background. It then fills disableDates with every other day from getMinDate to
 * getMaxDate, except today, and refreshes the view. Each grid adapter is a CellAdapter, whose
 * customizeTextView picks each cell's text colour and background from its disabled, selected and
 * today states.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.utils.DateUtils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class CalendarFragment extends CaldroidFragment {
	private boolean showAllDates;
	private View rootView;
	
	public final class CellAdapter extends CaldroidGridAdapter {

		CellAdapter(Context context, int month, int year,
				Map<String, Object> minDateTime, Map<String, Object> maxDateTime) {
			super(context, month, year, minDateTime, maxDateTime);
		}

		@Override
		public final void customizeTextView(int position, CellView cellView) {
			cellView.setTextColor(Color.BLACK);
			// setBackgroundResource below can replace the cell's padding with the drawable's own,
			// so the four paddings are read first and restored on the last line.
			int topPadding = cellView.getPaddingTop();
			int leftPadding = cellView.getPaddingLeft();
			int bottomPadding = cellView.getPaddingBottom();
			int rightPadding = cellView.getPaddingRight();

			DateTime dateTime = datetimeList.get(position);
			// Days from neighbouring months that fill out the grid are drawn in grey.
			if (dateTime.getMonth().intValue() != month) {
				cellView.setTextColor(ContextCompat.getColor(
						CalendarFragment.this.getContext(), R.color.caldroid_darker_gray));
			}

			boolean shouldResetDisabledView = false;
			boolean shouldResetSelectedView = false;

			// Check for disabled dates
			if ((minDateTime != null && dateTime.lt(minDateTime))
					|| (maxDateTime != null && dateTime.gt(maxDateTime))
					|| (disableDates != null && disableDatesMap
							.containsKey(dateTime))) {

				shouldResetDisabledView = true;
				cellView.setTextColor(CaldroidFragment.disabledTextColor);
				// A value of -1 means no custom disabled drawable was configured, so the default
				// disable_cell background is used.
				if (CaldroidFragment.disabledBackgroundDrawable == -1) {
					cellView.setBackgroundResource(R.drawable.disable_cell);
				} else {
					cellView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
				}

				// Mark today among disabled dates
				if (dateTime.equals(getToday())) {
					cellView.setBackgroundResource(R.drawable.blue_border_disabled);
				}
			}

			// Check for selected dates
			if (selectedDates != null
					&& this.selectedDatesMap
							.containsKey(dateTime)) {
				// A selected cell only skips the default background below; nothing in this method
				// draws the selection itself.
				shouldResetSelectedView = true;
			}

			// Default background for enabled, unselected dates
			if (!shouldResetDisabledView && !shouldResetSelectedView) {
				if (dateTime.equals(getToday())) {
					cellView.setBackgroundResource(R.drawable.blue_border);
				} else {
					cellView.setBackgroundResource(R.drawable.cell_bg);
				}
			}

			// Set text
			cellView.setText(String.format("%d", dateTime.getDay()));

			// Runs after the defaults, so per-date entries win, such as the worked-day drawable
			// that updateDates puts in backgroundForDateTimeMap.
			setCustomResources(dateTime, cellView, cellView);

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
		// The same count becomes both bounds: 0 widens each bound by one month, a positive value
		// keeps the current month, and a negative value sets no bound.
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
		// Calendar.MONTH is zero-based, so one is added to give a month from 1 to 12.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("squareTextViewCell", true);
		args.putBoolean("sixWeeksInCalendar", false);
		args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
		// A negative count leaves the key out, so the calendar gets no lower bound (and likewise
		// no upper bound below).
		if (min_past_days >= 0)
			args.putString("minDate", formatMinDate(min_past_days));
		if (max_future_days >= 0)
			args.putString("maxDate", formatMaxDate(max_future_days));
		calendarFragment.setArguments(args);
		return calendarFragment;
	}
	
	/**
	 * With no minDateTime, this falls back to the first day of the displayed month.
	 */
	public final Date getMinDate() {
		return CalendarHelper
				.convertDateTimeToDate((minDateTime == null) ? DateTime.forDateOnly(
						year, month, 1).getStartOfMonth() : minDateTime);
	}
	
	/**
	 * With no maxDateTime, this falls back to the last day of the displayed month.
	 */
	public final Date getMaxDate() {		
		return CalendarHelper
				.convertDateTimeToDate((maxDateTime == null) ? DateTime.forDateOnly(
						year, month, 1).getEndOfMonth() : maxDateTime);
	}
	
	private static String formatMinDate(int min_past_days) {
		DateTime date = DateTime
				.today(AppConfig.timeZone).getStartOfMonth();		
		// Any positive count keeps the start of the current month; 0 or less moves the bound back
		// to the start of the previous month.
		if (min_past_days <= 0) {
			date = date.minus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay);
		}
		return DateUtils.formatDate(CalendarHelper.convertDateTimeToDate(date), "yyyy-MM-dd");
	}

	private static String formatMaxDate(int max_future_days) {
		DateTime date = DateTime
				.today(AppConfig.timeZone).getEndOfMonth();		
		if (max_future_days <= 0) {
			// LastDay overflow clamps the result: from the 31st, adding a month into a 30-day
			// month lands on the 30th instead of spilling into the month after.
			date = date.plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
		}
		return DateUtils.formatDate(CalendarHelper.convertDateTimeToDate(date), "yyyy-MM-dd");		
	}
	
	/**
	 * Public access to the same bound strings the factories build, with the same rules.
	 */
	public static String getMinDateString(int min_past_days) {
		return formatMinDate(min_past_days);		
	}

	public static String getMaxDateString(int max_future_days) {
		return formatMaxDate(max_future_days);		
	}

	private void updateDates(ArrayList<String> worked_dates) {
		ArrayList<DateTime> loadedDates = new ArrayList<DateTime>();
		disableDates.clear();

		// A null or empty list keeps whatever backgroundForDateTimeMap already holds. disableDates
		// is cleared either way.
		if (worked_dates != null && worked_dates.size() > 0) {
			backgroundForDateTimeMap.clear();			

			for (String date_str : worked_dates) {								
				DateTime cell_date = CalendarHelper.getDateTimeFromString(
						date_str, "yyyy-MM-dd");

				// Every parsed date is kept, even one out of range, so the loop below never adds a
				// worked day to disableDates.
				loadedDates.add(cell_date);

				// Only dates inside minDateTime to maxDateTime, both ends included, get the
				// worked-day drawable.
				boolean isInRange = cell_date.gteq(minDateTime) && cell_date.lteq(maxDateTime);
								
				if (isInRange) {
					Context context = null;
					if (getActivity() != null) context = getActivity().getApplicationContext();
					else if (getContext() != null) context = getContext().getApplicationContext();
					// Without a context from getActivity() or getContext(), the date gets no drawable.
					if (context != null)
						backgroundForDateTimeMap.put(
								cell_date,
								ContextCompat.getDrawable(
										context, R.drawable.cell_workedday_bg));
				}
			}
		}

		// Disable every date in range that was not worked, except today
		DateTime cal_untill = CalendarHelper.convertDateToDateTime(getMaxDate()), date = CalendarHelper
				.convertDateToDateTime(getMinDate());

		// Walks one day at a time from getMinDate to getMaxDate, both included. With worked days
		// on the 3rd and 10th of a 30-day range and today elsewhere in it, 27 days are disabled.
		while (date.lteq(cal_untill)) {
			if (!loadedDates.contains(date)
					&& !date.equals(CalendarHelper.convertDateToDateTime(new Date()))) {
				disableDates.add(date);
			}
			date = date.plusDays(1);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Bundle.getBoolean returns false for a missing key, and the factories here never set
			// showAllDates.
			showAllDates = getArguments().getBoolean("showAllDates");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// rootView is the view kept by onCreateView; making it transparent lets the host's
		// background show through.
		rootView.setBackgroundColor(Color.TRANSPARENT);
		Button left = getLeftArrowButton();
		Button right = getRightArrowButton();

		// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			left.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_arrow));
			right.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_arrow));
		} else {
			left.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_arrow));
			right.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_arrow));
		}
	}
	
	@Override
	public final CaldroidGridAdapter getNewDatesGridAdapter(int startMonth, int startYear) {
		// Unless showAllDates is set, a non-empty dateInMonthsList replaces the contents of
		// disableDates before each adapter is built.
		if (!showAllDates) {
			if (dateInMonthsList != null && dateInMonthsList.size() != 0) {
				// Because this runs for each new adapter, changing month can replace the set that
				// updateDates built.
				disableDates.clear();
				for (DateTime item : dateInMonthsList) {
					disableDates.add(item);
				}
			}
		}

		return new CellAdapter(getActivity(), startMonth, startYear, getCaldroidData(), extraData);
	}


	public final void setWorkedDates(ArrayList<String> worked_dates) {
		updateDates(worked_dates);
		// refreshView redraws the grid so the new disabled set and backgrounds appear.
		refreshView();
	}
	
	public static CalendarFragment newDefaultInstance() {
		// Counts of 0 make the range run from the start of the previous month to the end of the
		// next one.
		return createInstance(0, 0);
	}
}
