/*
 * Gates a fragment screen on the user's read permission. onCreate calls initViews; onCreateView
 * inflates contentLayoutId or the access-denied layout; onActivityCreated calls initData only when
 * canAccess holds. Offline mode, meaning no server config, grants every check. Subclasses supply
 * getPermission, usually through buildPermission, and must set contentLayoutId before the view is
 * created.
 */
package com.teltator.mobisoins.libs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;

public abstract class PermissionFragment extends BaseFragment {
	protected int contentLayoutId;
	
	/**
	 * @param contentLayoutId
	 *            the contentLayoutId to set
	 */
	public final void setContentLayoutId(int contentLayoutId) {
		this.contentLayoutId = contentLayoutId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view exists, whatever canAccess returns.
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a denied read, the access-denied layout is inflated instead of contentLayoutId.
		return inflater.inflate(canAccess() ? contentLayoutId
				: R.layout.fragment_access_denied, container, false);
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps initData from running on the access-denied layout.
		if (!canAccess())
			return;

		initData(savedInstanceState);
	}

	/**
	 * Method to initialize view elements
	 */
	public abstract void initViews();

	/**
	 * Method to initialize data
	 */
	public abstract void initData(Bundle savedInstanceState);

	/** @return the item permission */
	public abstract Permission getPermission();

	/**
	 * @param permission
	 *            The permissions to check
	 * @return The constructed permission object
	 */
	public final Permission buildPermission(UserPermissions permission) {
		return new Permission(getApplicationInstance().currentUser,
				getApplicationInstance().currentService, permission);
	}

	public final boolean isOffline() {
		// Needs an attached activity, and so does every can* check below.
		return !TeltatorApplication.hasServerConfig(getActivity().getApplicationContext());
	}
	
	public final boolean canCreate() {
		// When online, a null permission denies the action, and getPermission may be called twice.
		return isOffline()
				|| (getPermission() != null && getPermission().canCreate());
	}

	public final boolean canAccess() {
		return isOffline()
				|| (getPermission() != null && getPermission().canRead());
	}

	public final boolean canUpdate() {
		return isOffline()
				|| (getPermission() != null && getPermission().canUpdate());
	}
}
