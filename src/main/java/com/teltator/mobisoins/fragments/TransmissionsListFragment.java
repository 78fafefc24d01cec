/*
 * Lists the patient's care or social transmissions inside TransmissionsFragment. The parent's
 * social flag and rights decide the labels, whether rows open a detail and whether the add button
 * shows. Rows come from the patient object held by DossierActivity. The update menu item fetches
 * every transmission from the web service; a received list is saved by TransmissionsSaveThread,
 * which calls updateCount so the list reloads. The add form builds one transmission with a single
 * data entry, using ids below the last stored ones, inserts it in the database, adds it to the
 * patient and reloads the list.
 */
package com.teltator.mobisoins.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Cible;
import com.teltator.mobisoins.entities.Donnee;
import com.teltator.mobisoins.entities.DonneeStandard;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.CibleDto;
import com.teltator.mobisoins.entities.datasources.DonneeDto;
import com.teltator.mobisoins.entities.datasources.TransmissionDto;
import com.teltator.mobisoins.entities.enumerations.TypeAction;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.acra.ACRA;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Liste des transmissions du patient pour un WebService 1.84 ou plus (enfant de
 * {@link TransmissionsFragment}). Le détail s'ouvre dans {@link TransmissionDetailsFragment2}, la
 * saisie se fait avec une seule donnée standard par transmission.
 */
public final class TransmissionsListFragment extends BaseFragment implements ResultCallback<Object> {

	// Patient dont les transmissions sont listées
	Patient patient;
	// Service courant
	Service service;
	// Parent TransmissionsFragment
	TransmissionsFragment host;

	/**
	 * Author stored on each data entry that saveTransmission creates.
	 */
	private Utilisateur user;
	private TransmissionsAdapter adapter;
	private TextView messageView;
	/**
	 * Shown while the web-service call and the save run; dismissProgress closes it from deliver or
	 * updateCount.
	 */
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_transmissions_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These references are taken from the hosting activity and the parent each time the
		// activity is created. The parent must be a TransmissionsFragment, or the cast throws.
		patient = ((DossierActivity) activity).patient;
		service = ((DossierActivity) activity).getService();
		user = ((DossierActivity) activity).user;
		host = (TransmissionsFragment) getParentFragment();
		host.updateTitle(null);

		ListView listView = (ListView) getView().findViewById(R.id.transmissions_list_donnees);
		Button addButton = (Button) getView().findViewById(R.id.transmissions_cible_btn_addcible);
		messageView = (TextView) getView().findViewById(R.id.transmissions_list_message);

		// In social mode only the labels change here; the row click and the cible choices are left
		// out further down.
		if (host.social) {
			((TextView) getView().findViewById(R.id.transmission_cible_liste_libelle))
					.setText(R.string.transmission_sociale_liste_libelle);
			addButton.setText(R.string.transmission_sociale_btn_add);
		}

		adapter = new TransmissionsAdapter(activity);
		listView.setAdapter(adapter);
		// The adapter must exist before reloadTransmissions, which clears and refills it.
		reloadTransmissions();

		// Only care transmissions open a detail; social rows get no click handler at all.
		if (!host.social) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final Transmission transmission = adapter.getItem(position);
					// A transmission whose cible is not resolved cannot be opened and only raises
					// a toast.
					if (transmission.getCible() != null) {
						// Le détail montre les actions ou les résultats de la transmission, au choix
						final TypeAction[] types = { TypeAction.ACTION, TypeAction.RESULTAT };
						new AlertDialog.Builder(activity)
								.setItems(new String[] { types[0].getLibelle(), types[1].getLibelle() }, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Bundle args = new Bundle();
										args.putParcelable("transmission", transmission);
										// which is the index chosen in the two-item list, 0 for
										// actions and 1 for results, so the matching type id goes
										// to the detail fragment.
										args.putInt("type", types[which].getId());
										// The parent's child manager swaps this list for the
										// detail in their shared container. The back stack entry
										// brings the list back on Back.
										getParentFragment().getChildFragmentManager().beginTransaction()
												.replace(R.id.transmissions_container, TransmissionDetailsFragment2.newInstance(args), "fragToLoad")
												.addToBackStack("trans_list").commit();
									}
								})
								.show();
					} else {
						Toast.makeText(activity, R.string.error_cible_inconnue_transmission, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		// Cibles are read once per activity creation. The add button needs create rights and, for
		// care transmissions, at least one cible, since the form's cible spinner would otherwise
		// be empty.
		final List<Cible> cibles = loadCibles();
		if (host.canCreate() && (host.social || !cibles.isEmpty())) {
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showForm(cibles);
				}
			});
		} else {
			addButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem actionUpdate = menu.findItem(R.id.action_update);
		if (actionUpdate != null) {
			// The update item follows the parent's access right. The item may be absent from the
			// menu, hence the null check.
			actionUpdate.setVisible(host.canAccess());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.action_update) {
			return super.onOptionsItemSelected(item);
		}
		// Without a network only a toast shows; the item is consumed either way.
		if (AppUtils.isNetworkAvailable(activity, false)) {
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			// The service takes a JSON array of patient ids; here it holds this patient's id
			// alone, with the service code and the social flag as text.
			params.put("jsonListeIdentifiants", new com.google.gson.Gson().toJson(Collections.singletonList(patient.getId())));
			params.put("serv_code", service.getId());
			params.put("sociale", Boolean.toString(host.social));
			progressDialog = ProgressDialog.show(getContext(), null, "Récupération des transmissions");
			// This fragment is passed as the result callback, so the answer comes back through
			// deliver. The progress dialog stays open until deliver or updateCount closes it.
			new WsServiceTask(activity, this, getSession(), "GetAllTransmissions", params).execute();
		} else {
			Toast.makeText(getActivity(), R.string.error_need_valid_connection, Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * Une liste non vide reçue de "GetAllTransmissions" est enregistrée par
	 * {@link TransmissionsSaveThread}, qui rappelle updateCount. Tout autre résultat ferme la
	 * progression.
	 */
	@Override
	public void deliver(Object resultObject) {
		KeyValueEntry result = (KeyValueEntry) resultObject;
		String msg = null;
		// Only a SoapPrimitive answer to this call is parsed as JSON. A SoapFault or a plain
		// string becomes the toast message, and any other value only closes the progress dialog.
		if (result.key.equals("GetAllTransmissions") && result.getValue() instanceof SoapPrimitive) {
			try {
				Type type = new com.google.gson.reflect.TypeToken<ArrayList<Transmission>>() {
				}.getType();
				ArrayList<Transmission> list = new com.google.gson.Gson().fromJson(result.getValue().toString(), type);
				// Saving runs on its own thread and the progress dialog stays open for it. The
				// return skips the dismiss below, leaving updateCount to close the dialog.
				new TransmissionsSaveThread(this, list).start();
				return;
			} catch (IllegalStateException e) {
				// Both kinds of parsing failure give the same message.
				msg = getString(R.string.error_data_json);
			} catch (com.google.gson.JsonParseException e) {
				msg = getString(R.string.error_data_json);
			}
		} else if (result.getValue() instanceof SoapFault) {
			msg = ((SoapFault) result.getValue()).faultstring;
		} else if (result.getValue() instanceof String) {
			msg = result.getValue().toString();
		}
		dismissProgress();
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/** Fin de l'enregistrement des transmissions reçues */
	final void updateCount(boolean ok, int count) {
		dismissProgress();
		// The save thread may finish after the fragment has left its activity, so the toast only
		// shows while it is attached. The count both picks the plural form and fills the number in
		// the text.
		if (activity != null && isAdded()) {
			Toast.makeText(activity, ok ? getResources().getQuantityString(R.plurals.load_transmissions_msg, count, count)
					: getString(R.string.error_load_transmissions), Toast.LENGTH_SHORT).show();
		}
		reloadTransmissions();
	}

	final void dismissProgress() {
		// Does nothing if no dialog was opened or it is already closed, since deliver and
		// updateCount can both reach this.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void reloadTransmissions() {
		// The list mirrors the patient's in-memory transmissions for the current mode. A null list
		// leaves it empty and shows the message view.
		List<Transmission> transmissions = host.social ? patient.getTransmissionsSociales() : patient.getTransmissions();
		adapter.clear();
		if (transmissions != null) {
			adapter.addAll(transmissions);
		}
		messageView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** Saisie d'une nouvelle transmission : cible, donnée standard et texte */
	private void showForm(final List<Cible> cibles) {
		View formView = LayoutInflater.from(activity).inflate(R.layout.dialog_transmission_form, null);
		final FormHolder holder = new FormHolder(formView);

		// Social transmissions take only text, so both spinners are hidden and holder.cible stays
		// null.
		if (host.social) {
			holder.cibleSpinner.setVisibility(View.GONE);
			holder.standardSpinner.setVisibility(View.GONE);
		} else {
			List<String> libelles = new ArrayList<String>();
			for (Cible cible : cibles) {
				libelles.add(cible.getLibelle());
			}
			holder.cibleSpinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item, libelles));
			holder.cibleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Choosing a cible resets the chosen standards and rebuilds the standard
					// spinner from that cible's own list, so a standard from the previous cible
					// cannot stay selected.
					holder.cible = cibles.get(position);
					holder.selectedStandards.clear();
					holder.standardsAdapter = new StandardsAdapter(activity, holder.cible.getDonneesStd());
					holder.standardSpinner.setAdapter(holder.standardsAdapter);
					holder.standardSpinner.setOnItemSelectedListener(new DonneeStandardSelectionListener(holder));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_cible_title)
				.setView(formView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK saves at once; Cancel only closes the dialog.
						saveTransmission(holder);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void saveTransmission(FormHolder holder) {
		Transmission transmission = new Transmission();
		transmission.setId(nextTransmissionId());
		transmission.setMaladeId(patient.getId());
		transmission.setServiceId(service.getId());
		transmission.setSociale(host.social);
		if (host.social) {
			// Social transmissions carry cible id -1 and no cible object; care ones take the cible
			// chosen in the spinner.
			transmission.setCibleId(-1);
		} else {
			transmission.setCible(holder.cible);
			transmission.setCibleId(holder.cible.getId());
		}
		transmission.setDate(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
		// The single data entry gets the new transmission's id, the current user and time, the
		// standards chosen in the form and the typed text.
		transmission.addDonnee(new Donnee(nextDonneeId(), transmission.getId(), user, GregorianCalendar.getInstance().getTime(),
				holder.selectedStandards, holder.texteField.getText().toString()));
		transmission.setFlag(true);

		TransmissionDto dto = new TransmissionDto(activity.getApplicationContext());
		dto.open();
		try {
			dto.insert(transmission);
			// The patient gets the transmission only after a successful insert, so the list never
			// shows an unsaved one. The list is reloaded either way.
			patient.addTransmission(transmission);
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
			Toast.makeText(activity, R.string.error_insert_new_transmission, Toast.LENGTH_SHORT).show();
		} finally {
			dto.close();
		}
		reloadTransmissions();
	}

	/** Un de moins que le dernier identifiant enregistré */
	private int nextTransmissionId() {
		int lastId = 0;
		TransmissionDto dto = new TransmissionDto(activity.getApplicationContext());
		dto.open();
		try {
			lastId = dto.getLastId();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dto.close();
		}
		// A last id of 0, the start value that a database error also leaves, gives -1; a last id
		// of -4 gives -5.
		return lastId - 1;
	}

	private int nextDonneeId() {
		int lastId = 0;
		DonneeDto dto = new DonneeDto(activity.getApplicationContext());
		dto.open();
		try {
			lastId = dto.getLastId();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dto.close();
		}
		// Same rule as nextTransmissionId, applied to the data entries.
		return lastId - 1;
	}

	private List<Cible> loadCibles() {
		List<Cible> cibles = new ArrayList<Cible>();
		CibleDto dto = new CibleDto(activity.getApplicationContext());
		dto.open();
		try {
			cibles = dto.getList();
		} catch (SQLException e) {
			// On a database error the empty list is returned, which hides the add button for care
			// transmissions.
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dto.close();
		}
		return cibles;
	}

	/** Vues et choix du formulaire de saisie */
	static final class FormHolder {
		final Spinner cibleSpinner;
		final Spinner standardSpinner;
		final EditText texteField;
		/**
		 * Filled by the standard spinner's listener and cleared on each cible change, then passed
		 * as-is to the new data entry.
		 */
		final List<DonneeStandard> selectedStandards = new ArrayList<DonneeStandard>();
		StandardsAdapter standardsAdapter;
		/**
		 * Null until a cible is selected, and always null in social mode.
		 */
		Cible cible;

		FormHolder(View formView) {
			cibleSpinner = (Spinner) formView.findViewById(R.id.form_transmission_cible);
			standardSpinner = (Spinner) formView.findViewById(R.id.form_transmission_standard);
			texteField = (EditText) formView.findViewById(R.id.form_transmission_texte);
		}
	}

	/** Données standards de la cible choisie */
	static final class StandardsAdapter extends ArrayAdapter<String> {
		/**
		 * Positions in this list match the labels added below, so getItemAt maps a spinner
		 * position back to its standard.
		 */
		private final List<DonneeStandard> standards;

		StandardsAdapter(Context context, List<DonneeStandard> standards) {
			super(context, R.layout.support_simple_spinner_dropdown_item);
			this.standards = standards;
			for (DonneeStandard standard : standards) {
				add(standard.getLibelle());
			}
		}

		DonneeStandard getItemAt(int position) {
			return standards.get(position);
		}
	}

	/** Ligne : cible (ou rien pour une transmission sociale) et texte de la première donnée */
	private final class TransmissionsAdapter extends ArrayAdapter<Transmission> {

		TransmissionsAdapter(Context context) {
			// text1 is the view the base adapter fills from toString; getView then overwrites both
			// lines.
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Transmission item = getItem(position);
			// Only the first data entry is shown. The title is the cible for a care transmission
			// with a known cible, otherwise that entry's creation info; a transmission without
			// entries shows blank lines.
			Donnee donnee = item.getDonnees() != null && item.getDonnees().size() > 0 ? item.getDonnees().get(0) : null;
			((TextView) view.findViewById(android.R.id.text1)).setText(!host.social && item.getCible() != null
					? item.getCible().getLibelle() : (donnee != null ? donnee.getInfosCreation() : null));
			((TextView) view.findViewById(android.R.id.text2)).setText(donnee != null ? donnee.getTexte() : null);
			return view;
		}
	}
}
