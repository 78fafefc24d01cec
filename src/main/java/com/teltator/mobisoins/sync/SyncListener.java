package com.teltator.mobisoins.sync;

import com.teltator.mobisoins.entities.DbMarker;

import java.util.List;

/**
 * Gestionnaire d'évènement de synchronisation
 */
public interface SyncListener {

    /**
     * Données à jour
     */
    void onDataReady(List<DataImportTask.ImportResult> results, DbMarker dbMarker, Boolean hasErrors);
}
