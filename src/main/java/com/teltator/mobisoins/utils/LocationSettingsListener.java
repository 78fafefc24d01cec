/*
 * Dialog click listener that opens the system location source settings screen, whichever button
 * was pressed, starting it from the context given at construction.
 */
package com.teltator.mobisoins.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class LocationSettingsListener implements DialogInterface.OnClickListener {
    final LocationHelper helper;
    final Context context;

    public LocationSettingsListener(LocationHelper helper, Context context) {
        this.helper = helper;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }
}
