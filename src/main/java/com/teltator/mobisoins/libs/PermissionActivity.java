package com.teltator.mobisoins.libs;

import android.os.Bundle;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;

/**
 * Base for screens gated by a Permission. Without a server config every screen counts as readable.
 */
public abstract class PermissionActivity extends BaseActivity {

	protected int contentLayout;

	public PermissionActivity(int header) {
		super(header);
	}

	public PermissionActivity(String title) {
		super(title);
	}

	public PermissionActivity(int header, int menuResId) {
		super(header, menuResId);
	}

	public PermissionActivity(String title, int menuResId) {
		super(title, menuResId);
	}

	public final void setContentLayout(int rid) {
		contentLayout = rid;
	}

	// Shows the access denied layout when the user may not read this screen
	@Override
	public void initLayout(Bundle savedInstanceState) {
		// initViews runs before the layout is chosen, so it also runs when access is denied.
		initViews();

		setContentView(canAccess() ? contentLayout
				: R.layout.activity_access_denied);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skips initData when access is denied, so data loading never runs behind the access
		// denied layout.
		if (!canAccess())
			return;
		
		initData();
	}

	public abstract void initViews();

	public abstract void initData();

	public abstract Permission getPermission();

	public final Permission buildPermission(UserPermissions permission) {
		return new Permission(((TeltatorApplication) getApplication()).currentUser,
				((TeltatorApplication) getApplication()).currentService, permission);
	}

	public final boolean isOffline() {
		return !TeltatorApplication.hasServerConfig(getApplicationContext());
	}

	/**
	 * canAccess is checked in both initLayout and onCreate, and getPermission may be called twice
	 * here, so its result should not change between calls.
	 */
	public final boolean canAccess() {
		return isOffline()
				|| (getPermission() != null && getPermission().canRead());
	}
}
