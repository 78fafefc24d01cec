/*
 * Counts down inactivity time and calls logout on the activity first passed to getInstance when
 * the time runs out. One shared instance is kept until cancelTimer clears it, so the next
 * getInstance reads the durations again.
 */
package com.teltator.mobisoins.libs;

import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.utils.FileUtils;

public final class AutoLogoutTimer extends CountDownTimer {

	private long					timeoutMillis;

	private TeltatorBaseActivity			activity;

	static AutoLogoutTimer			instance;

	boolean							active	= false;

	private AutoLogoutTimer(long startMillis, long intervalMillis) {
		super(startMillis, intervalMillis);
		this.timeoutMillis = startMillis;
	}

	public static AutoLogoutTimer getInstance(TeltatorBaseActivity activity) {
		if (instance == null) {
			// Outside dev mode, the start comes from the pref_auto_logout string preference,
			// 1800000 ms (30 minutes) by default, with a 60000 ms tick. In dev mode the dev
			// properties supply both values, or 10000 ms and 1000 ms when there are none.
			instance = new AutoLogoutTimer(
					activity,
					TeltatorApplication.isDevMode() ? FileUtils.loadDevProperties(activity) == null ? 10000L : Long.valueOf(FileUtils.loadDevProperties(activity).getProperty("dev.autologout_startime")) : Long.valueOf(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("pref_auto_logout", "1800000")),
					TeltatorApplication.isDevMode() ? FileUtils.loadDevProperties(activity) == null ? 1000L : Long.valueOf(FileUtils.loadDevProperties(activity).getProperty("dev.autologout_interval")) : 60000L);
		}
		return instance;
	}

	private AutoLogoutTimer(TeltatorBaseActivity activity, long startMillis, long intervalMillis) {
		this(startMillis, intervalMillis);
		this.activity = activity;
	}

	public final void cancelTimer() {
		if (instance != null) {
			instance.cancel();
			instance = null;
			active = false;
		}
	}

	/**
	 * A stored duration of 0 or less means there is no auto logout.
	 */
	final boolean hasTimeout() {
		return timeoutMillis > 0L;
	}

	@Override
	public final void onFinish() {
		if (activity != null) {
			activity.logout();
		}
	}

	@Override
	public final void onTick(long millisUntilFinished) {
		new StringBuilder("Milliseconds before closing application : ").append(millisUntilFinished).append(" ms (").append(toString()).append(")");
	}

}
