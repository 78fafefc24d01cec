/*
 * Shows the signed-in carer's supply orders. The screen is gated by the COMMANDES permission and
 * sets its content layout. It then turns the toolbar into an action bar with an up button and
 * loads CommandesFragment2 in carer mode into the orders container.
 */
package com.teltator.mobisoins;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.fragments.CommandesFragment2;
import com.teltator.mobisoins.libs.PermissionActivity;

/**
 * Commandes de consommables du soignant connecté ({@link CommandesFragment2} en mode soignant).
 */
public class CommandesSoignantActivity extends PermissionActivity {

	public CommandesSoignantActivity() {
		super(R.string.title_activity_commandes_soignant);
	}

	@Override
	public final Permission getPermission() {
		return buildPermission(UserPermissions.COMMANDES);
	}

	@Override
	public final void initViews() {
		setContentLayout(R.layout.activity_commandes_soignant);
	}

	@Override
	public final void initLayout(Bundle savedInstanceState) {
		super.initLayout(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar can return null, for example under a theme without an action bar, so
		// the home and up buttons are enabled only when one exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public final void initData() {
		// The call uses replace with a fixed tag, so running this again leaves a single orders
		// fragment in the container. The true argument selects the carer mode.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.commandes_container, CommandesFragment2.newInstance(true), "commandes_container")
				.commit();
	}
}
