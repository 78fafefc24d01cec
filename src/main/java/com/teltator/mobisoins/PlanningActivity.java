/*
 * Main screen after sign-in. It loads the user's plannings from the local database and shows one
 * in a PlanningPersonnelFragment, chosen from the intent's planning or else today's. It reloads
 * and re-shows that planning after each data import. The menu actions open other screens, switch
 * the current service, or start NFC badge erasing: showFormatTagDialog enables write mode, then
 * the next discovered tag is erased in onNewIntent. Static helpers let other screens save or read
 * plannings and vehicles, each opening and closing its own DTO.
 */
package com.teltator.mobisoins;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Vehicule;
import com.teltator.mobisoins.entities.datasources.PlanningDto;
import com.teltator.mobisoins.entities.datasources.VehiculeDto;
import com.teltator.mobisoins.fragments.PlanningPersonnelFragment;
import com.teltator.mobisoins.libs.GpsLocationProvider;
import com.teltator.mobisoins.libs.NfcBaseActivity;
import com.teltator.mobisoins.sync.DataImportTask.ImportResult;
import com.teltator.mobisoins.entities.DbMarker;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.acra.ACRA;

/**
 * Écran principal après la connexion : le planning du jour de l'utilisateur
 * ({@link PlanningPersonnelFragment}) et les actions du menu principal.
 */
public class PlanningActivity extends NfcBaseActivity implements GpsLocationProvider {

	/** Plannings de l'utilisateur enregistrés localement */
	public List<Planning> plannings;

	/** Fragment du planning affiché, renseigné par le fragment lui-même */
	public PlanningPersonnelFragment planningFragment;

	/** Proposer la reprise de l'évènement en cours à l'affichage du planning */
	public boolean pendingEventAlert = true;

	/**
	 * Drives the visibility of the event menu in onPrepareOptionsMenu. showPlanning sets it from
	 * the shown planning's id, and onTodayPlanningShown sets it to true.
	 */
	private boolean todayPlanningShown = false;

	/**
	 * True only while NFC write mode was successfully enabled. onNewIntent uses it to treat a
	 * discovered tag as one to erase rather than pass it to the base class.
	 */
	private boolean formatMode = false;

	/**
	 * Kept so it can be dismissed once a tag has been erased.
	 */
	private AlertDialog nfcDialog;

	@Override
	public void initLayout(Bundle savedInstanceState) {
		// Retour d'un autre écran lors de la déconnexion
		if (getIntent().getBooleanExtra("EXIT", false)) {
			// Returning before setContentView means nothing of the planning screen is built on the
			// way out.
			logout();
			return;
		}

		setContentView(R.layout.activity_planning);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// Session perdue : la déconnexion est faite à la reprise (TeltatorBaseActivity.onResume)
		if (AppUtils.isNotInitialized((TeltatorApplication) getApplication())) {
			// The layout is in place, but no plannings are loaded and no fragment is added.
			return;
		}

		Planning planning = getIntent().getParcelableExtra("planning");
		// Defaults to true when the extra is absent.
		pendingEventAlert = getIntent().getBooleanExtra("showStartedEventDialog", true);

		// This must run before findPlanning, because it fills the plannings list that findPlanning
		// searches.
		refresh();

		// On recreation the fragment manager restores the existing fragment, so only a fresh start
		// adds one. A planning passed in the intent wins over today's.
		if (savedInstanceState == null) {
			showPlanning(planning != null ? planning : findPlanning(getTodayId()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both references are stored in inherited fields. The secondary menu may not exist, so its
		// item can be null.
		firstNfcAdminItem = menu.findItem(R.id.action_format_tag_nfc);
		secondNfcAdminItem = secondaryMenu != null ? secondaryMenu.findItem(R.id.action_format_tag_nfc) : null;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		setMessagerieMenuVisible(menu, hasMessagerie);
		setMenuItemVisible(menu, R.id.action_commandes_soignant, hasConsommables);
		// The format item is shown only when an NFC helper exists and NFC is enabled.
		setNfcMenuVisible(menu, nfcHelper != null && nfcHelper.isNfcEnabled());
		// Données en attente d'envoi (BaseActivity.setDataPending) : icône de synchronisation
		MenuItem sync = menu.findItem(R.id.action_refresh_data);
		if (sync != null) {
			sync.setIcon(((TeltatorApplication) getApplication()).dataPending ? R.drawable.ic_action_sync_pending : R.drawable.ic_action_sync);
		}
		// The add-event actions are offered only while today's planning is displayed.
		setEventMenuVisible(todayPlanningShown);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// All three add actions go to the fragment. The item is still reported as handled when
			// no fragment is attached.
			case R.id.action_add_event:
			case R.id.action_add_event_hp:
			case R.id.action_add_seance:
				if (planningFragment != null) {
					planningFragment.handleItem(item);
				}
				return true;
			case R.id.action_change_service:
				showServicesDialog();
				return true;
			case R.id.action_messagerie:
				startActivity(new Intent(this, MessagerieActivity.class));
				return true;
			case R.id.action_plannings_soignant:
				startActivity(new Intent(this, PlanningsPersonnelActivity.class));
				return true;
			case R.id.action_commandes_soignant:
				startActivity(new Intent(this, CommandesSoignantActivity.class));
				return true;
			case R.id.action_format_tag_nfc:
				showFormatTagDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Écran principal : pas d'écran parent, l'application passe en arrière-plan
		moveTaskToBack(true);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only in format mode is a discovered tag erased here. Every other intent goes to the base
		// class.
		if (formatMode && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			nfcHelper.setTag(tag);
			if (nfcDialog != null && nfcDialog.isShowing()) {
				nfcDialog.dismiss();
			}
			// The result of clearTag picks the success or the error toast.
			Toast.makeText(this, nfcHelper.clearTag() ? R.string.nfc_erase_success : R.string.nfc_erase_error,
					Toast.LENGTH_SHORT).show();
			// Write mode ends after one tag, so each format dialog erases at most one badge.
			stopFormatMode();
			return;
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onDataReady(List<ImportResult> results, DbMarker marker, Boolean hasErrors) {
		super.onDataReady(results, marker, hasErrors);
		// Affichage des plannings importés
		refresh();
		// The currently displayed planning is kept after an import. Without one, today's planning
		// is used.
		Planning displayed = planningFragment != null ? planningFragment.planning : null;
		// If that planning is no longer in the reloaded list, findPlanning returns null and
		// showPlanning treats the null as today's planning.
		showPlanning(findPlanning(displayed != null ? displayed.getId() : getTodayId()));
	}

	/** Vue d'un évènement du planning touchée (android:onClick des lignes du planning) */
	public void onEventClicked(View view) {
		if (planningFragment != null) {
			planningFragment.onEventClicked(view);
		}
	}

	/** Synchronisation de toutes les données */
	public final void refreshAllData(boolean fullDataRequested) {
		synchronize(fullDataRequested);
	}

	/** Rechargement des plannings enregistrés */
	public final void refresh() {
		PlanningDto dto = new PlanningDto(getApplicationContext());
		dto.open();
		try {
			// On an SQLException the previous list, possibly null, is kept and the error is
			// reported to ACRA.
			plannings = dto.getList(((TeltatorApplication) getApplication()).currentUser.getId());
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// open is called before the try block, so close runs whether the query succeeds or
			// fails.
			dto.close();
		}
	}

	/** Le fragment du planning reprend la main : les plannings sont relus */
	public final void onPlanningResumed() {
		refresh();
	}

	/** Le planning affiché est celui du jour : les ajouts d'évènements sont proposés */
	public final void onTodayPlanningShown() {
		todayPlanningShown = true;
		setEventMenuVisible(true);
	}

	/** Planning réalisé mais pas encore envoyé */
	public final void setPlanningToSync(boolean toSync) {
		setDataPending(toSync);
	}

	/** Point de départ des itinéraires : la position courante */
	public final String getStartAddress() {
		return getGpsPosition();
	}

	public static void savePlanning(Context context, Planning planning) {
		PlanningDto dto = new PlanningDto(context);
		dto.open();
		try {
			// Updates the row when the planning is already stored, and inserts it otherwise.
			if (dto.exists(planning)) {
				dto.update(planning);
			} else {
				dto.insert(planning);
			}
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dto.close();
		}
	}

	public static void updatePlanning(Context context, Planning planning) {
		PlanningDto dto = new PlanningDto(context);
		dto.open();
		try {
			dto.update(planning);
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dto.close();
		}
	}

	public static List<Vehicule> getVehicules(Context context, String serviceId) {
		// The method returns null when the query fails.
		List<Vehicule> vehicules = null;
		VehiculeDto dto = new VehiculeDto(context);
		dto.open();
		try {
			vehicules = dto.getList(serviceId);
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			dto.close();
		}
		return vehicules;
	}

	/** Fin du formatage d'un badge NFC (badge traité ou dialogue annulé) */
	final void stopFormatMode() {
		formatMode = nfcHelper != null && nfcHelper.writeModeEnable(false);
	}

	private void showFormatTagDialog() {
		// Format mode is on only when a helper exists and enabling write mode reported success.
		formatMode = nfcHelper != null && nfcHelper.writeModeEnable(true);
		nfcDialog = new AlertDialog.Builder(this)
				.setView(View.inflate(this, R.layout.dialog_nfc, null))
				.setOnCancelListener(new PlanningCancelListener(this))
				.create();
		nfcDialog.show();
	}

	private void showServicesDialog() {
		// The copy fixes the order, so the dialog index "which" maps to the same service that
		// labelled the row.
		final List<Service> services = new ArrayList<Service>(((TeltatorApplication) getApplication()).currentUser.getUserServices());
		String[] libelles = new String[services.size()];
		for (int i = 0; i < services.size(); i++) {
			libelles[i] = services.get(i).getLibelle();
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_services_title)
				.setItems(libelles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((TeltatorApplication) getApplication()).currentService = services.get(which);
						// Rebuilds the screen so that it runs again under the newly chosen
						// service.
						recreate();
					}
				})
				.show();
	}

	private void showPlanning(Planning planning) {
		int todayId = getTodayId();
		Bundle args = new Bundle();
		args.putParcelable("planning", planning);
		// Example with today's id 7: a planning with id 5 gives enabled true and previous true, id
		// 7 gives enabled true and previous false, id 9 gives enabled false. A null planning is
		// enabled.
		args.putBoolean("enabled", planning == null || planning.getId() <= todayId);
		args.putBoolean("previous", planning != null && planning.getId() < todayId);
		// A null planning counts as today's, so the event menu stays available.
		todayPlanningShown = planning == null || planning.getId() == todayId;

		PlanningPersonnelFragment fragment = new PlanningPersonnelFragment();
		fragment.setArguments(args);
		// The fixed tag makes the new fragment replace the one shown before.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.planning_container, fragment, "fragmentToReload")
				.commit();
	}

	private Planning findPlanning(int id) {
		if (plannings != null) {
			for (Planning p : plannings) {
				// Linear scan that returns the first planning whose id matches, or null.
				if (p.getId() == id) {
					return p;
				}
			}
		}
		return null;
	}

	private static int getTodayId() {
		// Today's id comes from the current date truncated to the start of the day, the same key
		// the planning ids are compared with in showPlanning.
		return DateUtils.toDateInt(DateUtils.truncateToDay(GregorianCalendar.getInstance().getTime()));
	}
}
