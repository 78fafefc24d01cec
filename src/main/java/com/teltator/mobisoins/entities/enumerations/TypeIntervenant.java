package com.teltator.mobisoins.entities.enumerations;

/**
 *  Énumération des différents types d'intervenants
 */
public enum TypeIntervenant{
    Connexe(0, "Connexe"),
    /**
     * The libelle carries an accent that the constant name lacks, so name() and toString() differ.
     */
    Liberal(1, "Libéral"),
    Service(2, "Service");

    TypeIntervenant(int id, String libelle) {
        this.id = id;
        this.libelle = libelle;
    }

    private int id;
    private String libelle;

    public final int getId() {
        return id;
    }

    public final String getLibelle() {
        return libelle;
    }

    @Override
    public final String toString() {
        return libelle;
    }

    //region Méthodes métier

    /**
     * Récupère un type d'intervenant à partir de son ID
     * @param id    ID du type d'intervenant
     * @return      type d'intervenant
     */
    public static TypeIntervenant getTypeById(int id) {
        // Ids run 0 to 2. Any other id returns null.
        for (TypeIntervenant type : TypeIntervenant.values()) {
            if (type.getId() == id)
                return type;
        }
        return null;
    }

    /**
     * Récupère le libellé lié à un type d'intervenant
     * @param id    ID du type d'intervenant
     * @return      libellé du type d'intervenant
     */
    public static String getLibelle(int id) {
        // Returns a plural group heading, not the instance libelle. An unknown id yields null, and
        // the default branch cannot be reached for the declared constants.
        for (TypeIntervenant type : TypeIntervenant.values()) {
            if (type.getId() == id) {
                switch (type) {
                    case Connexe:
                        return "Intervenants connexes";
                    case Liberal:
                        return "Intervenants libéraux";
                    case Service:
                        return "Personnels du service";
                    default:
                        return "Intervenants inconnus";
                }
            }
        }
        return null;
    }

    //endregion
}
