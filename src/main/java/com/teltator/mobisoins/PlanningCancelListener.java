/*
 * Bridges the Android dialog cancel callback to the planning screen.
 */
package com.teltator.mobisoins;

/**
 * Forwards a dialog cancel to its PlanningActivity through stopFormatMode.
 */
final class PlanningCancelListener implements android.content.DialogInterface.OnCancelListener {
    final PlanningActivity planningActivity;

    PlanningCancelListener(final PlanningActivity planningactivity) {
        planningActivity = planningactivity;
    }

    @Override
    public final void onCancel(android.content.DialogInterface dialog) {
		// The dialog argument is ignored, so any dialog given this listener ends format mode when
		// cancelled.
		planningActivity.stopFormatMode();
    }
}
