package com.teltator.mobisoins.fragments;

import android.widget.Toast;

import com.teltator.mobisoins.R;

/**
 * Reports a PatientsSaveThread outcome on the UI thread.
 */
final class SaveDoneRunnable implements Runnable {
    final PatientsSaveThread thread;
    final boolean success;
    SaveDoneRunnable(PatientsSaveThread patientsSaveThread, boolean flag) {
        thread = patientsSaveThread;
        success = flag;
    }

    @Override
    public final void run() {
        // The count is the number received, not saved. It is used twice, to pick the plural and to
        // fill it, e.g. 1 or 5.
        int count = thread.patients.size();
        // Dismissed before the state check, so the dialog closes even when no toast follows.
        thread.fragment.dismissLoadingDialog();
        if (thread.fragment.activity == null || !thread.fragment.isAdded()) {
            return;
        }
        String msg = success ? thread.fragment.activity.getResources().getQuantityString(R.plurals.load_patients_msg, count, count) : thread.fragment.getString(R.string.error_load_patients);
        Toast.makeText(thread.fragment.activity, msg, Toast.LENGTH_SHORT).show();
    }
}
