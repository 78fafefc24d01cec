/*
 * Tracks a spinner's choice for a TransmissionsListFragment form. Each selection replaces the
 * holder's selectedStandards with the single DonneeStandard at that adapter position. A null item
 * leaves the previous selection untouched.
 */
package com.teltator.mobisoins.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.teltator.mobisoins.entities.DonneeStandard;

final class DonneeStandardSelectionListener implements AdapterView.OnItemSelectedListener {
	final TransmissionsListFragment.FormHolder formHolder;

	DonneeStandardSelectionListener(com.teltator.mobisoins.fragments.TransmissionsListFragment.FormHolder holder) {
		formHolder = holder;
	}
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		DonneeStandard d = formHolder.standardsAdapter.getItemAt(position);
		if (d != null) {
			formHolder.selectedStandards.clear();
			formHolder.selectedStandards.add(d);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
