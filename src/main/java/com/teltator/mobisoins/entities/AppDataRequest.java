/*
 * Carries the parameters of an application data load request: whether data is needed, database
 * markers, a data package, a date string, full-load options, personnel and service ids, and the
 * app build number. The class holds state only, apart from one overload that builds the full-load
 * options from two flags.
 */
package com.teltator.mobisoins.entities;

import java.io.Serializable;

/**
 * Paramètre de la requête de chargement des données de l'application
 */
public class AppDataRequest implements Serializable {

    /**
     * Java serialization writes every field below, so any non-null DbMarker, DataPackage or
     * FullDataParameter held here must itself be Serializable or writing throws
     * NotSerializableException.
     */
    private boolean needData;
    private DbMarker markers;
    private DataPackage data;
    private String date;
    private FullDataParameter fullData;
    private String personnelId;
    private String serviceId;
    /**
     * Stays 0 until set, since an int field has no unset state.
     */
    private int applicationBuild;

    public String getPersonnelId() { return personnelId; }
    public void setPersonnelId(String value) { this.personnelId = value; }
    public String getServiceId() { return serviceId; }
    public void setServiceId(String value) { this.serviceId = value; }
    public int getApplicationBuild() { return applicationBuild; }
    public void setApplicationBuild(int value) { this.applicationBuild = value; }
    public boolean isNeedData() { return needData; }
    public void setNeedData(boolean value) {
        this.needData = value;
    }
    public DbMarker getMarkers() {
        return markers;
    }
    public void setMarkers(DbMarker value) {
        this.markers = value;
    }
    public DataPackage getData() {
        return data;
    }
    public void setData(DataPackage value) {
        this.data = value;
    }
    public String getDate() { return date; }
    public void setDate(String value) {
        this.date = value;
    }
    public FullDataParameter getFullData() {
        return fullData;
    }
    public void setFullData(FullDataParameter value) {
        this.fullData = value;
    }

    /**
     * Création du paramètre de chargement complet des données
     */
    public void setFullData(boolean loadFullData, boolean filterByService) {
        // Replaces any earlier FullDataParameter with one built from the two flags.
        this.fullData = new FullDataParameter(loadFullData, filterByService);
    }
}
