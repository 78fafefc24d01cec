/*
 * An abstract CountDownTimer that ticks once per second and logs the remaining milliseconds with
 * its label on each tick. Subclasses still supply onFinish.
 */
package com.teltator.mobisoins.libs;

import android.os.CountDownTimer;
import android.util.Log;

/**
 * Timer générique journalisant chaque tick
 */
public abstract class LoggingCountDownTimer extends CountDownTimer {

	private CharSequence s;

	protected LoggingCountDownTimer(CharSequence s, long millisInFuture) {
		// The second argument is the tick interval in milliseconds, so onTick fires about every
		// second until millisInFuture elapses.
		super(millisInFuture, 1000);
		this.s = s;
	}

	@Override
	public void onTick(long timeInMilliseconds) {
		Log.i("MOBISOINS", String.format("AsyncTaskCountDownTimer \"%s\" Ticks remaining : %d ms", s, timeInMilliseconds));
	}
}
