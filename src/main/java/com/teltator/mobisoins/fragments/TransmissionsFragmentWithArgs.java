/*
 * Builds a TransmissionsFragment with its arguments set before it is attached, so initData can
 * read the "sociale" flag from them.
 */
package com.teltator.mobisoins.fragments;

import android.os.Bundle;

public class TransmissionsFragmentWithArgs extends TransmissionsFragment {

	public static TransmissionsFragmentWithArgs newInstance(Bundle args) {
		TransmissionsFragmentWithArgs fragment = new TransmissionsFragmentWithArgs();
		fragment.setArguments(args);
		return fragment;
	}
}
