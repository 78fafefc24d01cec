/*
 * Runs on a background thread to save a downloaded list of transmissions into the local database
 * and then read the patient's stored list back. Each item is written with insertOrUpdate. Only if
 * every write succeeds is the data source reopened, and items is then refilled with the rows
 * loaded by patient id, service id and social flag. The list is pushed into the patient, and a
 * RefreshRunnable carrying the success flag is posted to the UI thread. A null or empty list only
 * closes the progress dialog.
 */
package com.teltator.mobisoins.fragments;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.entities.datasources.TransmissionDto;

import java.util.Collection;
import java.util.List;

import net.sqlcipher.SQLException;

import org.acra.ACRA;

final class LoadTransmissionsThread extends Thread {
    final List items;
    final TransmissionsFragment2 fragment;
    
    LoadTransmissionsThread(TransmissionsFragment2 fragment, List items) {
        super();
        this.fragment = fragment;
        this.items = items;
    }
    
    @Override
    public final void run() {
        boolean error = false;
        
        // Without a parent host the flag stays false, so regular transmissions are loaded.
        boolean social = false;
        if (fragment.host != null) {
            social = fragment.host.social;
        }
        
        if (items != null && items.size() > 0) {
            TransmissionDto dto = new TransmissionDto(((DossierActivity) fragment.activity)
                    .getApplicationContext());
            dto.open();
            
            try {
                for (Object o : items) {
                    dto.insertOrUpdate((Transmission) o,
                            false);
                }
            } catch (SQLException sqle) {
                error = true;
                sqle.getMessage();
                
                ACRA.getErrorReporter().handleException(sqle);
            } finally {
                dto.close();
            }
            
            if (!error) {
                dto.open();
                try {
                    // try to load the transmissions again from the database.
                    Collection loaded = dto.getListByPatientId(
                            fragment.patient.getId(),
                            fragment.service.getId(), social);
                    // items is refilled in place, so RefreshRunnable counts the reloaded rows
                    // rather than the downloaded ones.
                    items.clear();
                    items.addAll(loaded);
                } catch (SQLException sqle) {
                    error = true;
                    sqle.getMessage();
                    
                    ACRA.getErrorReporter().handleException(sqle);
                } finally {
                    dto.close();
                }
            }
            
            // After a failed write the reload is skipped, and the patient receives the downloaded
            // list as it came.
            fragment.patient.updateTransmissions(items,
                    social);
            
            ((DossierActivity) fragment.activity).runOnUiThread(new RefreshRunnable(this, !error));
        } else {
            this.fragment.dismissProgress();
        }
    }
}
