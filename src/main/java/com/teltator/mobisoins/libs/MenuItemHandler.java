/*
 * Callback contract for reacting to a chosen options menu item.
 */
package com.teltator.mobisoins.libs;

import android.view.MenuItem;

public interface MenuItemHandler {

	public void handleItem(MenuItem item);

}
