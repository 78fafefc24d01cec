/*
 * Adapter contract for lists and spinners whose items are replaced through setItems.
 */
package com.teltator.mobisoins.libs;

import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

public interface ItemListAdapter<T extends Object> extends ListAdapter, SpinnerAdapter {

	public void setItems(List<T> items);

}
