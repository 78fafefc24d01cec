/*
 * Dialog click listener that records, through TeltatorApplication, that the GPS feature
 * information has been shown, whichever button was pressed, and keeps the helper and context it
 * was built with.
 */
package com.teltator.mobisoins.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.entities.enumerations.AppFeature;

public final class GpsFeatureListener implements DialogInterface.OnClickListener {
    final LocationHelper helper;
    final Context context;

    public GpsFeatureListener(LocationHelper helper, Context context) {
        this.helper = helper;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TeltatorApplication.setFeatureInfoShown(context, AppFeature.GPS, true);
    }
}
