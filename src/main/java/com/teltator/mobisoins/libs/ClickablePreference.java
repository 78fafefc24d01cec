/*
 * A Preference that adds nothing to the inherited behaviour; its only constructor takes context
 * and attributes, the form used when preferences are inflated from XML.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

public class ClickablePreference extends Preference {

	public ClickablePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
