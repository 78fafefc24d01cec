/*
 * Shows which staff of the current service have a planning on a chosen day, behind the
 * PLANNINGS_AUTRES_SOIGNANTS permission. initData starts a GetAllUsersPlanning web request for
 * today. deliver receives the answer, and parsePlannings turns its JSON map of ids to Planning
 * into Personnel keys by reading each id from the local database. PersonnelAdapter is then
 * refreshed from the map's keys. Tapping a row opens a SeanceInfoDialog of that person's patient
 * events, and the search menu item opens a calendar whose listener reloads the list for another
 * date. While resumed, the activity also listens on the event bus for timeout errors.
 */
package com.teltator.mobisoins;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.teltator.mobisoins.dialogs.SeanceInfoDialog;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.Personnel;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.datasources.PersonnelDto;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.BaseActivity;
import com.teltator.mobisoins.libs.BusProvider;
import com.teltator.mobisoins.libs.CalendarFragment;
import com.teltator.mobisoins.libs.PermissionActivity;
import com.teltator.mobisoins.libs.TimeoutError;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Implements ResultCallback so the web service task can hand its answer to deliver.
 */
public class PlanningsPersonnelActivity extends PermissionActivity implements ResultCallback<Object> {

	/**
	 * Set when the search item opens the calendar; PersonnelCalendarListener dismisses it after a
	 * date is picked, and it is null before that.
	 */
	CalendarFragment calendarDialog;
	
	private Service service;
	/**
	 * Replaced on each GetAllUsersPlanning answer; row clicks look a person up here, which depends
	 * on how Personnel implements equals and hashCode.
	 */
	private Hashtable<Personnel, Planning> planningsByPersonnel = new Hashtable<Personnel, Planning>();
	/**
	 * Rows shown in the list, rebuilt from the map's keys on each answer.
	 */
	private ArrayList<Personnel> personnelList = new ArrayList<Personnel>();
	private PersonnelAdapter adapter;
	
	TextView titleView;
	TextView userMessage;
	ListView userList;

	/** Constructeur par défaut. */
	public PlanningsPersonnelActivity() {
		super(R.string.title_activity_working_user, R.menu.menu_main);
	}

	@Override
	public final Permission getPermission() {
		// sélection du droit d'accès
		return buildPermission(UserPermissions.PLANNINGS_AUTRES_SOIGNANTS);
	}

	@Override
	public final void initViews() {
		// define the layout
		setContentLayout(R.layout.activity_plannings_personnel);
	}

	@Override
	public final void initData() {
		// get the current service from the application
		service = ((TeltatorApplication) getApplication()).currentService;

		// Get the views
		titleView = (TextView) findViewById(R.id.working_user_title);
		userMessage = (TextView) findViewById(R.id.working_user_msg);
		userList = (ListView) findViewById(R.id.list_working_user);

		// check the application data
		if (AppUtils.isNotInitialized((TeltatorApplication) getApplication())) {
			Toast.makeText(this, R.string.reconnect, Toast.LENGTH_SHORT).show();
			logout();
			return;
		}
		// set the title
		setDateTitle(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "dd/MM/yyyy"));
		if (AppUtils.isNetworkAvailable(this, false)) {
			// The DateTime pattern YYYY-MM-DD gives the same four-digit year, two-digit month and
			// day text that PersonnelCalendarListener builds with yyyy-MM-dd, so the request date
			// has one form either way.
			loadAllUsersPlanning(com.roomorama.caldroid.CalendarHelper.convertDateToDateTime(GregorianCalendar.getInstance().getTime()).format("YYYY-MM-DD"));
		} else {
			Toast.makeText(this, R.string.must_be_connected_to_see_user_planning, Toast.LENGTH_SHORT).show();
		}
		
		// Rows are taken from whatever the map holds at this moment; the request started above
		// answers later through deliver.
		if (planningsByPersonnel != null) {
			userMessage.setVisibility(View.GONE);
			for (Map.Entry<Personnel, Planning> entry : planningsByPersonnel.entrySet()) {
				personnelList.add(entry.getKey());
			}
			// The adapter is built here even while the map holds nothing, because deliver only
			// refreshes it through updateItems and needs it non-null.
			adapter = new PersonnelAdapter(this, personnelList);
			userList.setAdapter(adapter);
			userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// The clicked person comes from the tag that getView stores on the row, not
					// from the position.
					Personnel user = (Personnel) view.getTag(R.id.tag_user_data);

					// A listed person with no entry in the map gets a toast instead of a dialog.
					if (planningsByPersonnel.containsKey(user)) {
						Planning planning = (Planning) planningsByPersonnel.get(user);

						List<Evenement> evenementsList = planning.getEvenementsPatient();
						// The dialog is given the date of the first event, so a null or empty
						// event list opens nothing.
						if (evenementsList != null && evenementsList.size() > 0) {
							final SeanceInfoDialog dialog = SeanceInfoDialog.newInstance((ArrayList<Evenement>) evenementsList, DateUtils.formatDateOnly(evenementsList
									.get(0).getDate()), true);
							dialog.show(getSupportFragmentManager(), "dialog");
						}
					} else {
						Toast.makeText(PlanningsPersonnelActivity.this, R.string.working_user_nothing_to_show, Toast.LENGTH_SHORT).show();
					}
				}
			});

		} else {
			userMessage.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public final void initLayout(Bundle savedInstanceState) {
		super.initLayout(savedInstanceState);
		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The up button is enabled only when an action bar is present.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while in the foreground, so TimeoutError events posted while paused do
		// not reach onTimeOutDetected.
		BusProvider.getBus().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getBus().unregister(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The search item appears only when canAccess grants the permission.
		BaseActivity.setMenuItemVisible(menu, R.id.action_search_planning, canAccess());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search_planning:
			calendarDialog = CalendarFragment.newDefaultInstance();
			final Bundle calendarSettings = new Bundle();

			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from 0, so one is added: January is passed as 1.
			calendarSettings.putInt("month", cal.get(Calendar.MONTH) + 1);
			calendarSettings.putInt("year", cal.get(Calendar.YEAR));
			calendarSettings.putBoolean("sixWeeksInCalendar", false);
			calendarSettings.putBoolean("showAllDates", true);
			calendarDialog.setArguments(calendarSettings);
			// The listener reloads the list for the picked date and closes the dialog through the
			// calendarDialog field.
			calendarDialog.setCaldroidListener(new PersonnelCalendarListener(this));
			calendarDialog.show(getSupportFragmentManager(), "CALENDAR");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Returning true marks the search item as handled.
		return true;
	}

	@Override
	public final void deliver(Object response) {
		// Every response is cast to KeyValueEntry; its key names the web method, and only
		// GetAllUsersPlanning answers are acted on.
		KeyValueEntry entry = (KeyValueEntry) response;
		
		if (entry.key.equals("GetAllUsersPlanning")) {
			Object objectResponse = entry.getValue();
			
			// The value type tells the outcome: a SoapPrimitive carries the JSON text, a SoapFault
			// a server error, a String another error message; any other type is ignored.
			if (objectResponse instanceof SoapPrimitive) {
				// le service s'est correctement exécuté
				SoapPrimitive result = (SoapPrimitive) objectResponse;
				String jsonResult = result.toString();
				// On malformed or empty JSON, parsePlannings returns an empty map, so the else
				// branch below empties the list.
				planningsByPersonnel = parsePlannings(jsonResult);

				if(planningsByPersonnel != null && planningsByPersonnel.size() > 0){
					
					Hashtable<Personnel, Planning> planningsPersonnel = planningsByPersonnel;
					ArrayList<Personnel> persons = new ArrayList<Personnel>();
					
					if (planningsPersonnel != null && planningsPersonnel.size() > 0) {
						for (Map.Entry<Personnel, Planning> entry1 : planningsPersonnel.entrySet()) {
							persons.add(entry1.getKey());
						}
					}
					// personnelList now points at a new list, which the adapter takes over in
					// updateItems.
					personnelList = persons;
					
					// updateItems first clears the adapter's current list, which is the previous
					// personnelList object, then keeps and sorts this new list in place.
					adapter.updateItems(personnelList);
					
					if(personnelList != null && personnelList.size() > 0){
						userMessage.setVisibility(View.GONE);
					}else{
						userMessage.setVisibility(View.VISIBLE);
					}
				}else{
					
					// personnelList and the adapter share one list object here, so clearing it and
					// passing it back leaves the adapter empty.
					personnelList.clear();
					adapter.updateItems(personnelList);
					userMessage.setVisibility(View.VISIBLE);
				}

			} else if (objectResponse instanceof SoapFault) {
				// une exception SOAP s'est produite
				SoapFault soapFault = (SoapFault) objectResponse;
				// Shows the server's fault text.
				Toast.makeText(this, soapFault.faultstring, Toast.LENGTH_SHORT).show();

			} else if (objectResponse instanceof String) {
				// une exception diverse s'est produite
				Toast.makeText(this, objectResponse.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Subscribe
	public void onTimeOutDetected(TimeoutError error) {
		// Shows the timeout through the base class snackbar.
		super.showResultSnackbar(error);
	}

	/**
	 * Fills the working_user_title format string with the date text; called for today from
	 * initData and for a picked date by the calendar listener.
	 */
	void setDateTitle(String date) {
		titleView.setText(String.format(getString(R.string.working_user_title), date));
	}

	/**
	 * LinkedHashMap keeps insertion order, so serv_code is sent before strDate; this activity is
	 * passed to WsServiceTask, and the answer comes back through deliver.
	 */
	void loadAllUsersPlanning(String date) {
		// Without a current service, no request is sent and a toast asks the user to reconnect.
		if (service != null) {
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("serv_code", service.getId());
			params.put("strDate", date);
			String notification = getString(R.string.alert_message_get_working_users_2);
			
			WsServiceTask serviceTask = new WsServiceTask(this, this, ((TeltatorApplication) getApplication()).credentials, "GetAllUsersPlanning", params, true, notification);
			serviceTask.execute();
		}else{
			Toast.makeText(this, "Erreur: service inexistant, reconnectez-vous", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Expects a JSON object keyed by personnel id with Planning values; ids with no local
	 * Personnel are dropped, so two ids in the JSON can yield fewer than two entries. Empty input
	 * or malformed JSON returns an empty table, with a toast for the JSON errors.
	 */
	private Hashtable<Personnel, Planning> parsePlannings(String string) {
		Hashtable<Personnel, Planning> result = new Hashtable<Personnel, Planning>();
		if (!TextUtils.isEmpty(string)) {
			try {
				Gson gson = new Gson();
				// The TypeToken subclass keeps the generic HashMap<String, Planning> type, so Gson
				// builds Planning values instead of generic maps.
				HashMap<String, Planning> map = (HashMap<String, Planning>) gson.fromJson(string,
						new com.google.gson.reflect.TypeToken<HashMap<String, Planning>>() {
						}.getType());
				if (map != null) {
					Set<Map.Entry<String, Planning>> set = map.entrySet();
					for (Map.Entry<String, Planning> entry : set) {
						// Each id costs one database open and close through findPersonnel.
						Personnel key = findPersonnel(entry.getKey());
						if(key != null){
							result.put(key, entry.getValue());
						}
					}
				}
			} catch (IllegalStateException ex) {
				Toast.makeText(this, R.string.error_data_json, Toast.LENGTH_SHORT).show();
			} catch (com.google.gson.JsonParseException ex) {
				Toast.makeText(this, R.string.error_data_json, Toast.LENGTH_SHORT).show();
			}
		}
		return result;
	}

	/**
	 * Opens a PersonnelDto for a single lookup and closes it in finally; any exception from get
	 * yields null, which parsePlannings treats as an unknown id.
	 */
	private Personnel findPersonnel(String id) {
		PersonnelDto personnelDto = new PersonnelDto(this);
		personnelDto.open();
		Personnel personnel = null;
		try {
			personnel = personnelDto.get(id);
		} catch (Exception se) {
			se.getMessage();
		} finally {
			personnelDto.close();
		}

		return personnel;
	}
	
	/**
	 * Holds the list it is given rather than a copy, so sorting and clearing act on the caller's
	 * list object.
	 */
	final public class PersonnelAdapter extends BaseAdapter {
		private List<Personnel> personnel = new ArrayList<Personnel>();
		protected Context context;

		/**
		 * Adaptateur de la liste du {@link Personnel}.
		 *
		 * @param context
		 * @param selected
		 */
		public PersonnelAdapter(Context context, List<Personnel> selected) {
			super();
			this.context = context;
			personnel = selected;
			sortItems();
		}

		/**
		 * Trie la liste du personnel.
		 */
		private void sortItems() {
			if (personnel != null && personnel.size() > 0) {
				// Collections.sort uses the natural ordering of Personnel and sorts the shared
				// list in place.
				Collections.sort(personnel);
			}

		}
		
		
		/**
		 * Permet de vider la liste des data affiché
		 */
		private void clearItems() {
			personnel.clear();
		}

		public void updateItems(List<Personnel> items) {
			clearItems();
			personnel = items;
			sortItems();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return personnel.size();
		}

		@Override
		public Object getItem(int position) {
			return getPersonnelAt(position);
		}

		/**
		 * Obtention d'un {@link Personnel} à partir de sa position dans l'adaptateur.
		 *
		 * @param position
		 * @return personnel
		 */
		private Personnel getPersonnelAt(int position) {
			return personnel.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across updates.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final UserViewHolder userHolder;
			// A new row inflates the two-line platform layout and caches its text views under
			// tag_user_holder; a recycled row reuses them.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, null);
				userHolder = new UserViewHolder();
				userHolder.nameView = (TextView) view.findViewById(android.R.id.text1);
				userHolder.typeView = (TextView) view.findViewById(android.R.id.text2);
				view.setTag(R.id.tag_user_holder, userHolder);
			} else {
				userHolder = (UserViewHolder) view.getTag(R.id.tag_user_holder);
			}
			final Personnel personnel = getPersonnelAt(position);
			userHolder.nameView.setText(String.format("%s %s", personnel.getNom(), personnel.getPrenom()));
			userHolder.typeView.setText(personnel.getTypePersonnel().getLibelle());
			// Re-tagged on every bind, so a recycled row always carries the person it now shows,
			// which the click listener reads.
			view.setTag(R.id.tag_user_data, personnel);
			return view;
		}
	}

	/**
	 * Caches the two text views of a list row.
	 */
	protected static final class UserViewHolder {
		TextView nameView;
		TextView typeView;
	}
}
