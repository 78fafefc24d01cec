/*
 * Shows a month calendar of the patient's care history and opens the sessions of a tapped day.
 * onCreate builds the calendar either from the state saved in onSaveInstanceState or from the
 * current month plus a min/max range taken from the search_planning_history preference, then
 * installs a listener. Each month change asks GetPatientCalendarData for the days that have
 * plannings, and deliver stores them in planningDates and highlights them. A tap on a highlighted
 * day sends GetPatientPlannings through a batch, and onResult shows the returned events in a
 * SeanceInfoDialog. planningDates is the shared state: a tap on a day not in it gets a toast
 * instead of a request.
 */
package com.teltator.mobisoins.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.SeanceInfoDialog;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.CalendarFragment;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.ResultListener;
import com.teltator.mobisoins.webservice.WsServiceTask;
import com.teltator.mobisoins.webservice.WsTaskBatch;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapPrimitive;

public class CareHistoryFragment extends BaseFragment implements ResultCallback<Object>,
        ResultListener<Object> {

    /**
     * Saves and restores the calendar state.
     */
    private final String savedStateKey= "CALDROID_SAVED_STATE";

    /**
     * Calendar child fragment, created in onCreate; its state is saved in onSaveInstanceState
     * under savedStateKey and handed back to a new calendar on recreation.
     */
    private CalendarFragment calendarFragment;
    /**
     * Days with plannings as yyyy-MM-dd strings from GetPatientCalendarData; null until the first
     * reply, replaced by each reply, and read by both date taps and month changes.
     */
    private ArrayList<String> planningDates;
    /**
     * True when the preference index is 0: the calendar range then covers all history, so one
     * fetch of dates serves every month. It is set only on a fresh start, so after a restore it
     * stays false and each month change fetches again.
     */
    private boolean historySearchAll = false;

    public CareHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the host to be a DossierActivity; the patient id sent in every request comes
        // from it.
        dossierActivity = ((DossierActivity) activity);
        app = (TeltatorApplication) dossierActivity.getApplication();

        calendarFragment = new CalendarFragment();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(savedStateKey)) {
                // Restores the month, range and other calendar settings saved by
                // onSaveInstanceState, so no preference lookup happens on this path.
                calendarFragment.setArguments(savedInstanceState.getBundle(savedStateKey));
            }
        } else {
            android.os.Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based while the calendar takes 1 to 12, so January (0) is
            // passed as 1.
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("sixWeeksInCalendar", false);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // The preference is stored as a string and must parse as an integer, else
            // Integer.valueOf throws; the index picks the min and max dates of the calendar range.
            int historySearchIndex = Integer.valueOf(sharedPrefs.getString("search_planning_history", activity.getString(R.string.pref_search_planning_history)));
            historySearchAll = historySearchIndex == 0;
            args.putString("minDate", CalendarFragment.getMinDateString(historySearchIndex));
            args.putString("maxDate", CalendarFragment.getMaxDateString(historySearchIndex));

            calendarFragment.setArguments(args);
        }

        // Attach to the activity
        android.support.v4.app.FragmentTransaction t = getFragmentManager().beginTransaction();
        // replace removes whatever fragment the container holds before adding this calendar.
        t.replace(R.id.calendar1, calendarFragment);
        t.commit();

        com.roomorama.caldroid.CaldroidListener listener = new com.roomorama.caldroid.CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                boolean onLine = AppUtils.isNetworkAvailable(activity, false);

                if (onLine) {
                    String dateString = DateUtils.formatDate(date, "yyyy-MM-dd");

                    // Only days from the last GetPatientCalendarData reply trigger a request; any
                    // other day, or any tap before the first reply, shows the no-event toast.
                    if (planningDates != null &&
                            planningDates.size() > 0 &&
                            planningDates.contains(dateString)) {

                        // The batch reports to onResult with a map keyed by task name, which is
                        // why onResult looks up GetPatientPlannings.
                        WsTaskBatch batch = new WsTaskBatch(app.credentials, CareHistoryFragment.this.getActivity(), CareHistoryFragment.this);
                        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
                        data.put("indi_code", dossierActivity.patient.getId());
                        // Unlike the yyyy-MM-dd key checked above, the service receives the full
                        // date-time form.
                        data.put("strDate", DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
                        batch.addTask("GetPatientPlannings", data);

                        batch.executeAll();
                    } else {
                        Toast.makeText(activity, R.string.search_seance_no_event_planned, android.widget.Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(
                            activity,
                            R.string.error_impossible_connection,
                            android.widget.Toast.LENGTH_SHORT
                    ).show();
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {
                super.onChangeMonth(month, year);

                // In all-history mode the loaded dates already span the whole calendar, so they
                // are only re-applied, with no new request.
                if (historySearchAll && (planningDates != null && planningDates.size() > 0)) {
                    highlightDates(planningDates);
                } else {
                    boolean onLine = AppUtils.isNetworkAvailable(activity, false);
                    if (onLine) {
                        if (month > 0 && year > 0) {

                            // All-history mode asks for the calendar's full min/max range;
                            // otherwise the range is the shown month, e.g. the 1st to the 30th for
                            // a 30-day month, formatted with date4j's YYYY-MM-DD pattern.
                            final DateTime minDate = historySearchAll ?
                                    com.roomorama.caldroid.CalendarHelper.convertDateToDateTime(calendarFragment.getMinDate()) :
                                    DateTime.forDateOnly(year, month, 1).getStartOfMonth();

                            final DateTime maxDate = historySearchAll ?
                                    com.roomorama.caldroid.CalendarHelper.convertDateToDateTime(calendarFragment.getMaxDate()) :
                                    DateTime.forDateOnly(year, month, 1).getEndOfMonth();

                            LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
                            data.put("indi_code", dossierActivity.patient.getId());
                            data.put("minDateLimit", minDate.format("YYYY-MM-DD"));
                            data.put("maxDateLimit", maxDate.format("YYYY-MM-DD"));

                            // The task reports to deliver as a KeyValueEntry keyed by method name.
                            WsServiceTask task = new WsServiceTask(activity, CareHistoryFragment.this,
                                    app.credentials, "GetPatientCalendarData", data);
                            task.execute();
                        }
                    }
                }
            }
        };

        // Setup listener
        calendarFragment.setCaldroidListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_historique_soins, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (calendarFragment != null) {
            Bundle data = calendarFragment.getSavedStates();
            outState.putBundle(savedStateKey, data);
        }
    }

    private DossierActivity dossierActivity;
    private TeltatorApplication app;

    @Override
    public void onResult(Object value) {
        // Unchecked cast: the batch result is a map from task name to the raw SOAP value.
        Map<String, Object> map = (Map<String, Object>) value;
        Object resultObject = map.get("GetPatientPlannings");

        if (resultObject instanceof SoapPrimitive) {
            SoapPrimitive soapPrimitive = (SoapPrimitive) resultObject;
            com.google.gson.Gson gson = new com.google.gson.Gson();
            Type listType = new com.google.gson.reflect.TypeToken<ArrayList<Evenement>>() {}.getType();
            // The reply is a JSON array of Evenement objects carried in a SOAP primitive; other
            // value types are ignored.
            ArrayList<Evenement> eventList = gson.fromJson(soapPrimitive.toString(), listType);

            if (eventList != null && eventList.size() > 0) {

                // The dialog title uses the first event's date; a null or empty list shows
                // nothing.
                String displayDate = DateUtils.formatDateOnly(eventList.get(0).getDate());
                SeanceInfoDialog df = SeanceInfoDialog.newInstance(eventList, displayDate);
                df.show(getFragmentManager(), "dialog");

            }
        }
    }

    @Override
    public void deliver(Object value) {
        KeyValueEntry resultAsKeyValue = (KeyValueEntry) value;
        final String methodName = resultAsKeyValue.key;

        // Only GetPatientCalendarData results are handled here; any other key is ignored.
        if (methodName.equals("GetPatientCalendarData")) {
            if (resultAsKeyValue.getValue() instanceof SoapPrimitive) {
                SoapPrimitive soapPrimitive = (SoapPrimitive) resultAsKeyValue.getValue();
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type listType = new com.google.gson.reflect.TypeToken<ArrayList<String>>() {}.getType();
                // A JSON array of date strings that replaces the previous list; a reply that is
                // not a primitive leaves the old list in place.
                planningDates = gson.fromJson(soapPrimitive.toString(), listType);

                highlightDates(planningDates);

            }
        }
    }

    /**
     * Passes the date strings to the calendar to mark; does nothing if no calendar exists.
     */
    private void highlightDates(ArrayList<String> dates) {
        if (calendarFragment != null) {
            calendarFragment.setWorkedDates(dates);
        }
    }
}
