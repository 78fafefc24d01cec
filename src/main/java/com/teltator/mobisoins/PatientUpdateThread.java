/*
 * Thread that writes each Patient of the given list back to the local database through PatientDto.
 * A null or empty list does nothing. Otherwise the DTO is opened once, patients are updated in
 * list order, and an SQLException stops the loop and is sent to ACRA. The DTO is closed in the
 * finally block whether the loop ends or fails.
 */
package com.teltator.mobisoins;

import android.database.SQLException;

import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.datasources.PatientDto;

import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;

final class PatientUpdateThread extends Thread {
    final PlanningActivity planningActivity;
    final List patients;

    PatientUpdateThread(final PlanningActivity planningactivity, final List list) {
        super();
        planningActivity = planningactivity;
        patients = list;
    }

    @Override
    public final void run() {
        if (patients != null && patients.size() > 0) {
        	PatientDto patientDto = new PatientDto(planningActivity.getApplicationContext());
			patientDto.open();
            try {
	            for (final Iterator i = patients.iterator(); i.hasNext(); ) {
	                final Patient patient = (Patient) i.next();
	                patientDto.update(patient);
	            }
            
            } catch (SQLException se) {
				se.getMessage();
            	ACRA.getErrorReporter().handleException(se);
            
            } finally{
				patientDto.close();
            }
        }
    }
}
