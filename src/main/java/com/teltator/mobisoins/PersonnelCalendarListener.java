/*
 * Reacts to a date picked in the calendar dialog of PlanningsPersonnelActivity. With a network
 * connection it sets the title to the date as dd/MM/yyyy and requests the plannings for that date
 * as yyyy-MM-dd; without one it shows a connection error toast. Either way the calendar dialog is
 * dismissed when it exists.
 */
package com.teltator.mobisoins;

import android.view.View;
import android.widget.Toast;

import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Date;

final class PersonnelCalendarListener extends CaldroidListener {
	final PlanningsPersonnelActivity personnelActivity;

	PersonnelCalendarListener(final PlanningsPersonnelActivity personnelactivity) {
		super();
		personnelActivity = personnelactivity;
	}

	@Override
	public final void onSelectDate(Date date, View view) {
		if (AppUtils.isNetworkAvailable(personnelActivity, false)) {
			personnelActivity.setDateTitle(DateUtils.formatDate(date, "dd/MM/yyyy"));
			personnelActivity.loadAllUsersPlanning(DateUtils.formatDate(date, "yyyy-MM-dd"));

		} else {
			Toast.makeText(personnelActivity, R.string.error_impossible_connection, Toast.LENGTH_SHORT).show();
		}
		if (personnelActivity.calendarDialog != null) {
			personnelActivity.calendarDialog.getDialog().dismiss();
		}
	}
}
