/*
 * Lists the user permissions the app checks. Each has a numeric id and a key string, which
 * toString also returns. The nested Action enum names the operations that can be applied to a
 * permission, again with a key string each.
 */
package com.teltator.mobisoins.entities.enumerations;

/**
 * Liste des permissions
 */
public enum UserPermissions {

    /**
     * Key strings do not always follow the constant name: NFC uses "GESTION_BADGES_NFC", and
     * TRAITEMENTS_VERIFICATION uses "TRAITEMENTS_VERIFICATION_ADMINISTRATION". Text comparisons
     * must therefore use getLibelle or toString, not name().
     */
    NFC(0, "GESTION_BADGES_NFC"),
    INFORMATIONS_MEDICALES(1, "MOBISOINS_INFOS_MEDICALES"),
    EVENEMENTS(2, "MOBISOINS_EVENEMENTS"),
    TRANSMISSIONS(3, "MOBISOINS_TRANSMISSIONS"),
    CONSTANTES(4, "MOBISOINS_CONSTANTES"),
    COMMANDES(5, "MOBISOINS_COMMANDES"),
    EVALUATIONS(6, "MOBISOINS_EVALUATIONS"),
    GED(7, "GED"),
    INTERVENANTS(8, "MOBISOINS_INTERVENANTS"),
    TRAITEMENTS(9, "MOBISOINS_TRAITEMENTS"),
    SUIVIS(10, "MOBISOINS_SUIVIS"),
    CONTACTS(11, "MOBISOINS_CONTACTS"),
    MESSAGERIE(12, "MOBISOINS_MESSAGERIE"),
    PLANNINGS_AUTRES_SOIGNANTS(13, "MOBISOINS_PLANNINGS_AUTRES_SOIGNANTS"),
    TRAITEMENTS_ADMINISTRATION(14, "TRAITEMENTS_ADMINISTRATION"),
    TRAITEMENTS_VERIFICATION(15, "TRAITEMENTS_VERIFICATION_ADMINISTRATION");

    private int id;
    private String libelle;

    public final int getId() {
        return id;
    }

    public final String getLibelle() {
        return libelle;
    }

    UserPermissions(int id, String libelle) {
        this.id = id;
        this.libelle = libelle;
    }

    /**
     * Returning the key here lets a permission be written directly where its key string is
     * expected.
     */
    @Override
    public final String toString() {
        return libelle;
    }

    /**
     * Enumération des différentes actions possibles sur une permission
     */
    public enum Action {

        /**
         * Action keys are lowercase, which differs from the constant names.
         */
        VIEW(0, "view"),
        INSERT(1, "insert"),
        UPDATE(2, "update"),
        DELETE(3, "delete"),
        /**
         * SELF_UPDATE and SELF_DELETE have keys ending in "IfAuthor" rather than the constant
         * name, so look them up by getLibelle.
         */
        SELF_UPDATE(4, "updateIfAuthor"),
        SELF_DELETE(5, "deleteIfAuthor");

        private int id;
        private String libelle;

        public final int getId() {
            return id;
        }

        public final String getLibelle() {
            return libelle;
        }

        Action(int id, String libelle) {
            this.id = id;
            this.libelle = libelle;
        }

        /**
         * As with the outer enum, printing an Action gives its key string.
         */
        @Override
        public final String toString() {
            return libelle;
        }
    }
}
