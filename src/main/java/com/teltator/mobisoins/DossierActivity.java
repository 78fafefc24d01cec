/*
 * Shows a patient's record screen and drives NFC badge operations on it. onCreate takes the
 * patient, planning, event, flags and an optional content fragment from the intent extras, and the
 * user and service from the application; with no extras it shows an error toast and finishes. An
 * NFC action runs in two steps: startNfcAction sets the read, erase or validation flags, turns on
 * write mode and opens a dialog, then onNewIntent acts on the next tag discovered according to
 * those flags. The event bus is registered in onResume and unregistered in onPause, and the static
 * active flag covers onStart to onStop.
 */
package com.teltator.mobisoins;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.ServiceDto;
import com.teltator.mobisoins.fragments.SeanceFragment;
import com.teltator.mobisoins.libs.BusProvider;
import com.teltator.mobisoins.libs.TeltatorNavigationActivity;
import com.teltator.mobisoins.libs.TimeoutError;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.nfc.nfchelper.NFC;
import com.teltator.nfc.nfchelper.NfcHelper;
import com.squareup.otto.Subscribe;

import java.util.List;

import net.sqlcipher.SQLException;

public class DossierActivity extends TeltatorNavigationActivity {

	public Evenement evenement;
	public Patient patient;
	public Planning planning;
	public boolean previous;
	public Utilisateur user;
	/**
	 * Read from the "seances_enabled" extra, which defaults to true, and passed with userService
	 * to buildMenuItems.
	 */
	private boolean seancesEnabled;
	public boolean firstSeance;
	/**
	 * Fragment qui contient la séance en cours
	 */
	private Fragment fragment;

	private Service userService;
	/**
	 * Once this is non-null, resolveService returns it whatever event it is given. Nothing in this
	 * class clears it, so the first non-null result from onCreate or onResume is kept.
	 */
	private Service cachedService;

	public boolean pending = false;
	/**
	 * Static, so every instance shares it, and whichever onStart or onStop ran last decides the
	 * value.
	 */
	private static boolean active;

	/**
	 * Holds the result of nfcHelper.writeModeEnable. It is false whenever nfcHelper is null, so
	 * onNewIntent ignores every tag in that case.
	 */
	private boolean writeModeEnabled = false;
	private boolean eraseMode = false;
	private boolean readMode = false;
	private boolean badgeValidation = false;
	private NfcHelper nfcHelper = null;
	private AlertDialog nfcDialog;

	public Evenement previousEvenement;
	public boolean useNfc;
	public boolean useBeacon;

	public DossierActivity() {
		super(R.string.app_name);
	}

	public static boolean isActive() {
		return active;
	}

    @Override
    public final List<NavigationItem> getMenuItems() {
        return buildMenuItems(seancesEnabled, userService);
    }

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		boolean finish = false;
		if (bundle != null) {
			// Only the "fragment" key is matched without regard to case; "patient" and
			// "evenementPrecedent" must match exactly.
			for (String key : bundle.keySet()) {
				if (key.equalsIgnoreCase("fragment"))
					fragment = (Fragment) bundle.getSerializable(key);
				if (key.equals("patient")) {
					patient = bundle.getParcelable(key);
					if (patient != null)
						title = patient.getNomPrenom();
				}
				if (key.equals("evenementPrecedent"))
					previousEvenement = bundle.getParcelable(key);
			}

			planning = bundle.getParcelable("planning");
			evenement = bundle.getParcelable("evenement");
			// Both are read before resolveService below, so that its fallback uses this
			// userService.
			user = ((TeltatorApplication) this.getApplication()).currentUser;
			userService = ((TeltatorApplication) this.getApplication()).currentService;
			firstSeance = bundle.getBoolean("first_seance", false);
			seancesEnabled = bundle.getBoolean("seances_enabled", true);
			previous = bundle.getBoolean("previous", false);
			useNfc = bundle.getBoolean("useNfc", false);
			useBeacon = bundle.getBoolean("useBeacon", false);

			// cachedService is still null here, so this returns the event's service when an event
			// was passed, and otherwise the main or patient service.
			cachedService = resolveService(evenement);
		} else
			finish = true;

		if (fragment != null)
			this.contentFragment = fragment;

		super.onCreate(savedInstanceState);

		// With no extras, userService stays null, so no NfcHelper is created below even though
		// finish() has been requested.
		if (finish) {
			Toast.makeText(this, R.string.error_common, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		if (userService != null && userService.isNfc()) {
			nfcHelper = new NfcHelper(this);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem nfcMenuItem = menu.findItem(R.id.action_nfc);
		// user is only dereferenced once every earlier condition holds.
		final boolean visibility = userService != null && userService.isNfc() && nfcHelper != null
				&& nfcHelper.isNfcEnabled() && user.isNfcAdmin(userService);
		nfcMenuItem.setVisible(visibility);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_nfc_read:
            case R.id.action_nfc_write:
            case R.id.action_nfc_erase:
                final int id = item.getItemId();
                startNfcAction(id);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (nfcHelper == null) {
			return;
		}

		// Tags are handled only while writeModeEnabled is true. startNfcAction sets it through
		// enableWriteMode. Cancelling the NFC dialog clears it, and so does resuming with an NFC
		// service.
		if (writeModeEnabled) {

			// Test that the built intent match the NFC operation
			if (patient != null
					&& (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent
							.getAction()))) {
				Tag detectedTag = intent
						.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				nfcHelper.setTag(detectedTag);

				// patient was already checked non-null above, so maladeId is always the patient's
				// id here.
				String maladeId = patient == null ? null : patient
						.getId();

				if (readMode) {

					final String readTagId = nfcHelper.readTag();

					if (nfcDialog != null && nfcDialog.isShowing()) {
						nfcDialog.dismiss();
					}
					// An empty or null read shows the empty-tag message, even in validation mode.
					if (!StringUtils.isEmpty(readTagId)) {
						if (!badgeValidation) {
							showInfoDialog(readTagId);
						} else {

							// In validation mode nothing is shown unless the fragment from the
							// extras is a SeanceFragment and an event exists; the NFC dialog has
							// already been dismissed either way. The tag's content must equal the
							// event's malade id before the fragment tagged "ContentFragment" is
							// validated.
							if (this.fragment instanceof SeanceFragment
									&& evenement != null) {

								if (evenement.getMaladeId().equals(readTagId)) {
									// Get the Fragment associated
									// with the
									// activity
									Fragment currentFragment = getSupportFragmentManager()
											.findFragmentByTag(
													"ContentFragment");

									if (currentFragment instanceof SeanceFragment) {
										((SeanceFragment) currentFragment).validate();
									} else {
										Toast.makeText(
												this,
												R.string.nfc_validation_error,
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(
											this,
											R.string.dossier_nfc_error_patient,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else {
						showInfoDialog(getString(R.string.nfchelper_empty_tag));
					}
				} else {
					String successMessage = null;
					String failureMessage = null;

					// If the helper returns a value matched by no case below, the default branch
					// runs and no message appears.
					int success = -1;

					if (eraseMode) {
						successMessage = getString(R.string.nfc_erase_success);
						failureMessage = getString(R.string.nfc_erase_error);
						success = nfcHelper.clearTagWithEmptyCheck();
					} else {
						successMessage = getString(R.string.nfc_write_success);
						failureMessage = getString(R.string.nfc_write_error);
						success = nfcHelper.writeTagWithEmptyCheck(maladeId);

					}
					if (nfcDialog != null && nfcDialog.isShowing()) {
						nfcDialog.dismiss();
					}

					String message = null;

					switch (success) {
					case NFC.RESULT_SUCCESS:
						message = successMessage;
						showInfoDialog(message);
						break;

					case NFC.RESULT_ERROR:
						message = failureMessage;
						showInfoDialog(message);
						break;

					// On a tag that is not empty, the helper asks for confirmation itself. An
					// erase passes a null payload, while a write passes the patient id again.
					case NFC.RESULT_NOT_EMPTY:

						if (eraseMode) {
							nfcHelper.showConfirmEmptyTagActionDialog(NFC.ACTION_CLEAR,
									null, successMessage, failureMessage);
						} else {
							nfcHelper.showConfirmEmptyTagActionDialog(NFC.ACTION_WRITE,
									maladeId, successMessage, failureMessage);
						}
						break;

					default:
						break;
					}

				}

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bus registration is paired with the unregister call in onPause, so onTimeOutDetected
		// only receives events while the activity is in the foreground.
		BusProvider.getBus().register(this);
		if (userService == null)
			userService = ((TeltatorApplication) this.getApplication()).currentService;

		// Covers the case where onCreate's resolution returned null. It retries with the current
		// event.
		if (this.cachedService == null)
			this.cachedService = this.getService();

        // Any NFC action started before the pause is dropped, so the user must start it again from
        // the menu.
        if(userService != null && userService.isNfc()){
            disableWriteMode();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getBus().unregister(this);
	}

	@Override
	public final void onResult(Object event){
        super.onResult(event);
	}

	@Subscribe
	public void onTimeOutDetected(TimeoutError data) {
		super.showResultSnackbar(data);
	}

	/**
	 * The read, write and erase cases come from onOptionsItemSelected; the -2707 case is reached
	 * only by calling this method directly. Any other id returns before write mode or the dialog
	 * change.
	 */
	public final void startNfcAction(int id) {

		boolean badgeToDisplay = false;

		// The mode flags are reset on each call, so writing is the mode left when neither read nor
		// erase is chosen.
		readMode = false;
		eraseMode = false;
		badgeValidation = false;

		switch (id) {
		case R.id.action_nfc_read:
			readMode = true;
			break;

		case R.id.action_nfc_write:
			// nothing to do
			break;

		case R.id.action_nfc_erase:
			eraseMode = true;
			break;

		case -2707:
			readMode = true;
			badgeValidation = true;
			badgeToDisplay = true;
			break;

		default:
			return;
		}
		// The dialog is shown even when write mode could not be enabled. In that case the next tag
		// is ignored.
		enableWriteMode();

		nfcDialog = createNfcDialog(badgeToDisplay);
		nfcDialog.show();
	}

	/**
	 * Cancelling the dialog turns write mode off, so a later tag is not acted on with stale flags.
	 */
	private AlertDialog createNfcDialog(boolean displayBadgeButton) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						disableWriteMode();
					}
				});

		View inflater = View.inflate(this, R.layout.dialog_nfc, null);
		dialogBuilder.setView(inflater);

		if (displayBadgeButton) {
			// Only offered in validation mode, this button validates the current séance fragment
			// without reading any tag.
			dialogBuilder.setPositiveButton(
					R.string.dialog_nfc_no_badge_validation,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SeanceFragment currentFragment = (SeanceFragment) getSupportFragmentManager()
									.findFragmentByTag("ContentFragment");
							currentFragment.validate();
						}
					});
			dialogBuilder.setNegativeButton(R.string.dialog_cancel, null);
		}

		return dialogBuilder.create();
	}

	private void showInfoDialog(String message) {
		new AlertDialog.Builder(this)
				.setIcon(NFC.ICON)
				.setTitle(R.string.nfchelper_dialog_infotag_title)
				.setMessage(message)
				.setPositiveButton(R.string.close, null).create().show();
	}

	/**
	 * Both methods store the helper's return value instead of the requested state. A failed toggle
	 * therefore leaves the flag false.
	 */
	private void enableWriteMode() {
		this.writeModeEnabled = nfcHelper != null
				&& nfcHelper.writeModeEnable(true);
	}

	private void disableWriteMode() {
		this.writeModeEnabled = nfcHelper != null
				&& nfcHelper.writeModeEnable(false);
	}

    public final Service getService() {

        return this.resolveService(this.evenement);
    }

    /**
     * Priority order is the cached service, then the event's service, then a patient service that
     * differs from the main service, then the main service. Example: with main id "A" and patient
     * serviceId "B", loadService("B") runs, and if it returns null, A is returned. With no main
     * service, nothing is loaded and null is returned.
     */
    public final Service resolveService(Evenement evenement) {

        if (this.cachedService != null)
            return this.cachedService;

        if (evenement != null)
            return evenement.getService();

        Service mainService = this.userService != null
                ? this.userService
                : ((TeltatorApplication) this.getApplication()).currentService;

        Service pendingService = null;
        if (patient != null && patient.getServiceId() != null){
            if (mainService != null && !patient.getServiceId().equals(mainService.getId()))
                pendingService = loadService(patient.getServiceId());
        }

        return  pendingService != null ? pendingService : mainService;
    }
    /**
     * The DTO is closed in finally on every path. A SQLException from get is swallowed and turns
     * into a null result.
     */
    private Service loadService(String serviceId) {

        ServiceDto serviceDto = new ServiceDto(this.getApplicationContext());
        serviceDto.open();
        try {
            return serviceDto.get(serviceId);
        }catch (SQLException ex){
            ex.getMessage();
        }
        finally {
            serviceDto.close();
        }
        return null;
    }
}
