/*
 * Shares one intent filter that matches network connectivity change broadcasts.
 */
package com.teltator.mobisoins.libs;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

public interface ConnectivityFilters {
	public static final IntentFilter	CONNECTIVITY_CHANGE_FILTER	= new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

}
