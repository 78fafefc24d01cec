/*
 * Reads NFC tags only when the application's current service uses NFC. onCreate decides once
 * whether the helper is built, and onNewIntent, onResume and onPause skip their work when it is
 * absent. Foreground dispatch starts in onResume and stops in onPause. The one-time information
 * dialogs are kept in fields so that onDestroy can dismiss them.
 */
package com.teltator.mobisoins.libs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.PlanningActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.enumerations.AppFeature;
import com.teltator.nfc.nfchelper.NFC;
import com.teltator.nfc.nfchelper.NfcHelper;

/**
 * Activité de base gérant la lecture de tags NFC via {@link NfcHelper}, lorsque le service courant utilise le NFC.
 */
public abstract class NfcBaseActivity extends BaseActivity implements NfcHelper.IReadableTag {

	/** Lecteur NFC */
	protected NfcHelper			nfcHelper;

	/**
	 * Current service taken from the application; a null or non-NFC service turns off all handling
	 * here.
	 */
	private Service				appService;

	/** Options réservées aux administrateurs NFC (menu principal et menu secondaire) */
	protected MenuItem			firstNfcAdminItem;
	protected MenuItem			secondNfcAdminItem;

	/** Message au cas où la lecture NFC n'est pas supportée */
	private AlertDialog		unsupportedDialog;

	/** Message proposant l'activation du NFC */
	private AlertDialog		activateDialog;

	/** Appel de la classe parente avec le titre et le menu par défaut */
	public NfcBaseActivity() {
		super(R.string.app_name, R.menu.menu_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appService = ((TeltatorApplication) getApplication()).currentService;
		// Returning here leaves nfcHelper null, and the other lifecycle methods check for that.
		if (appService == null || !appService.isNfc()) return;

		nfcHelper = new NfcHelper(this, this);

		// A ready but disabled reader gets the offer to switch NFC on; a reader that is not ready
		// gets the unsupported notice.
		if (nfcHelper.isNfcReady()) {
			if (nfcHelper.isNfcEnabled()) {
				/* Parse NDEF tag */
				nfcHelper.handleIntent(getIntent());
			} else {
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setIcon(NFC.ICON)
					.setMessage(R.string.alert_dialog_nfc_activate_message)
					.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// The dedicated NFC settings action exists only from Jelly Bean (API
							// 16), so older devices open the wireless settings screen.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
							} else {
								startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
							}
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.create();

				// Both dialogs share the AppFeature.NFC flag, so whichever shows first sets it and
				// neither appears again while it stays set.
				if (!TeltatorApplication.isFeatureInfoShown(getApplicationContext(), AppFeature.NFC)) {
					activateDialog = dialog;
					dialog.show();
					TeltatorApplication.setFeatureInfoShown(getApplicationContext(), AppFeature.NFC, true);
				}
			}

		} else {
			/* Signaler que NFC n'est pas supporté */
			if (!TeltatorApplication.isFeatureInfoShown(getApplicationContext(), AppFeature.NFC)) {
				unsupportedDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alert_dialog_default_title)
					.setMessage(R.string.nfc_no_support)
					.setNeutralButton(R.string.continuer, null)
					.create();
				unsupportedDialog.show();

				TeltatorApplication.setFeatureInfoShown(getApplicationContext(), AppFeature.NFC, true);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		/* Parse NDEF tag */
		if (appService == null || !appService.isNfc() || nfcHelper == null) return;
		// Tags that arrive while the activity is in front come through here and are parsed like
		// the launch intent.
		nfcHelper.handleIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up a service set after onCreate; dispatch still needs the helper built there.
		if (appService == null) appService = ((TeltatorApplication) getApplication()).currentService;
		if (appService == null || !appService.isNfc() || nfcHelper == null) return;
		nfcHelper.setupForegroundDispatch();
	}

	@Override
	public void onPause() {
		// Stops the dispatch started in onResume before the parent pause runs.
		if (appService != null && appService.isNfc() && nfcHelper != null) nfcHelper.stopForegroundDispatch();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Dismissing dialogs that are still showing keeps them from outliving the activity window.
		if (unsupportedDialog != null && unsupportedDialog.isShowing()) {
			unsupportedDialog.dismiss();
		}
		if (activateDialog != null && activateDialog.isShowing()) {
			activateDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * For a PlanningActivity with NFC switched on, enables both admin items only when the current
	 * user is an NFC administrator of the current service; items left null are skipped.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* Options réservées aux administrateurs NFC */
		if (this instanceof PlanningActivity && nfcHelper != null && nfcHelper.isNfcEnabled() && appService != null) {
			Utilisateur user = ((TeltatorApplication) getApplication()).currentUser;
			boolean nfcAdmin = appService.isNfc() && user != null && user.isNfcAdmin(appService);
			setMenuItemEnabled(firstNfcAdminItem, nfcAdmin);
			setMenuItemEnabled(secondNfcAdminItem, nfcAdmin);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private static void setMenuItemEnabled(MenuItem item, boolean enabled) {
		if (item != null) {
			item.setEnabled(enabled);
		}
	}

	@Override
	public void onTagReadSuccess(String text) {
		// Null or empty tag text is ignored; other text is shown through the helper's dialog
		// handling.
		if (text != null && !"".equals(text)) {
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.nfchelper_dialog_title)
				.setMessage("Contenu Tag: " + text)
				.setNeutralButton(android.R.string.ok, null)
				.create();

			nfcHelper.showDialog(dialog);
		}
	}

}
