/*
 * A preference whose row is inflated from the settings_toolbar layout instead of the default
 * preference layout; the class is marked deprecated.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.teltator.mobisoins.R;

/**
 * Custom preference wrapping a Toolbar
 */
@Deprecated
public class ToolbarPreference extends Preference {

    public ToolbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.settings_toolbar);
    }
}
