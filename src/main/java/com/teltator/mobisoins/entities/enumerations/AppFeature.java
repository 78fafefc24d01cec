package com.teltator.mobisoins.entities.enumerations;

/**
 * Liste des fonctionnalités nécessitant une information à l'utilisateur avant leur première utilisation
 */
@SuppressWarnings("unused")
public enum AppFeature {
    /**
     * Ids run 0 to 2 in declaration order, and each libelle differs from the others.
     */
    NFC(0, "nfc_shown"),
    BLE(1, "ble_shown"),
    GPS(2, "gps_shown");

    private int id;
    private String libelle;

    AppFeature(int id, String libelle) {
        this.id = id;
        this.libelle = libelle;
    }

    public final int getId() {
        return id;
    }

    public final String getLibelle() {
        return libelle;
    }
}
