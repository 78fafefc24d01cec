package com.teltator.mobisoins.fragments;

import android.database.SQLException;

import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.datasources.PatientDto;

import java.util.List;

import org.acra.ACRA;

/**
 * Writes the loaded patients off the UI thread, then posts the outcome back with runOnUiThread.
 */
final class PatientsSaveThread extends Thread {
    final PlanningPersonnelFragment fragment;
    final List patients;
    PatientsSaveThread(PlanningPersonnelFragment planningPersonnelFragment, List list) {
        super();
        fragment = planningPersonnelFragment;
        patients = list;
    }

    @Override
    public final void run() {
        boolean saveDone = false;

        // A null or empty list posts nothing.
        if (patients != null && patients.size() > 0) {
            PatientDto pdto = new PatientDto(fragment.activity.getApplicationContext());
            pdto.open();
            try {
                // save to database
                for (Patient p : (List<Patient>) patients) {
                    pdto.update(p);
                }
                saveDone = true;
            } catch (SQLException e) {
                e.getMessage();
                ACRA.getErrorReporter().handleException(e); // Send error to ACRA
            } finally {
                pdto.close();
            }
            fragment.activity.runOnUiThread(new SaveDoneRunnable(this, saveDone));
        }
    }
}
