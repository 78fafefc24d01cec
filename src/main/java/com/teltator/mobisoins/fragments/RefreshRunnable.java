/*
 * Runs on the UI thread after LoadTransmissionsThread finishes: it closes the progress dialog,
 * shows a toast with either a plural count of the loaded transmissions or a load error, then
 * reloads the list from the patient.
 */
package com.teltator.mobisoins.fragments;

import android.widget.Toast;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;

final class RefreshRunnable implements Runnable {
    final LoadTransmissionsThread thread;
    final boolean success;
    
    RefreshRunnable(LoadTransmissionsThread thread, boolean success) {
        this.thread = thread;
        this.success = success;
    }
    
    @Override
    public final void run() {
        TransmissionsFragment2 fragment = thread.fragment;
        fragment.dismissProgress();
        // The toast needs a non-null activity and isAdded() to be true; the reload below runs either
        // way.
        if ((DossierActivity) fragment.activity != null && fragment.isAdded()) {
            // The plural form and the number both come from items.size(), taken after the thread
            // has replaced items with the rows read back from the database.
            Toast.makeText((DossierActivity) fragment.activity,
                    success ? ((DossierActivity) fragment.activity).getResources().getQuantityString(R.plurals.load_transmissions_msg,
                            thread.items.size(),
                            Integer.valueOf(thread.items.size()))
                            : fragment.getString(R.string.error_load_transmissions), Toast.LENGTH_SHORT).show();
        }
        fragment.reloadTransmissions();
    }
}
