/*
 * Holds two independent flags, whether to load the full data and whether to filter it by service.
 * Being Serializable lets it be written out with Java object serialization.
 */
package com.teltator.mobisoins.entities;

import java.io.Serializable;

/**
 * Flags telling whether to load the full data and whether to filter it by service
 */
public class FullDataParameter implements Serializable {
    private boolean loadFullData;
    private boolean filterByService;

    public boolean isLoadFullData() {
        return loadFullData;
    }

    public void setLoadFullData(boolean loadFullData) {
        this.loadFullData = loadFullData;
    }

    public boolean isFilterByService() {
        return filterByService;
    }

    public void setFilterByService(boolean filterByService) {
        this.filterByService = filterByService;
    }

    /**
     * There is no no-argument constructor, so both flags must be chosen when the object is
     * created.
     */
    public FullDataParameter(boolean loadFullData, boolean filterByService) {
        this.loadFullData = loadFullData;
        this.filterByService = filterByService;
    }
}
