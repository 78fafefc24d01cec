/*
 * Turns a spinner into a multi-choice field. setAdapter keeps the adapter and the listener and
 * sizes the checked array to the adapter. performClick opens a checkbox dialog on that array, and
 * each tick updates it. Closing the dialog rebuilds the shown text and notifies the listener. The
 * spinner itself only ever shows a one-item adapter holding the joined labels.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste déroulante à choix multiple : le toucher ouvre la liste des éléments de l'adaptateur avec
 * des cases à cocher, le champ affiche les éléments cochés séparés par {@link #SEPARATOR}, et le
 * listener reçoit la sélection à la fermeture de la liste.
 */
public class MultiSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {

	public static final String SEPARATOR = ", ";

	private SpinnerAdapter items;
	/**
	 * One flag per adapter position, given to the dialog as the initial state and set by onClick
	 * on each tick.
	 */
	private boolean[] selected;
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sélection initiale ; null : aucun élément coché */
	public void setSelectedItems(boolean[] selectedItems) {
		selected = selectedItems;
	}

	public void setAdapter(SpinnerAdapter adapter, MultiSpinnerListener multiSpinnerListener) {
		items = adapter;
		listener = multiSpinnerListener;
		// A selection that was never set, or whose size differs from the adapter's, is replaced by
		// all unchecked; for example, a 3-flag array with a 4-item adapter is dropped.
		if (selected == null || selected.length != adapter.getCount()) {
			selected = new boolean[adapter.getCount()];
		}
		refreshText();
	}

	@Override
	public boolean performClick() {
		if (items == null) {
			// Before setAdapter has been called, the normal spinner behaviour applies.
			return super.performClick();
		}
		CharSequence[] labels = new CharSequence[items.getCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = String.valueOf(items.getItem(i));
		}
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(labels, selected, this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK cancels rather than dismisses, so onCancel runs. OK, Back and
						// touching outside therefore all refresh the text and notify the listener.
						dialog.cancel();
					}
				})
				.setOnCancelListener(this)
				.show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		refreshText();
		if (listener != null) {
			listener.onItemsSelected(items, selected);
		}
	}

	private void refreshText() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				labels.add(String.valueOf(items.getItem(i)));
			}
		}
		// The shown entry is the checked labels joined with SEPARATOR; for example, items A and C
		// checked give "A, C".
		super.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new String[] { StringUtils.join(labels, SEPARATOR) }));
	}

	public interface MultiSpinnerListener {
		void onItemsSelected(SpinnerAdapter adapter, boolean[] selected);
	}
}
