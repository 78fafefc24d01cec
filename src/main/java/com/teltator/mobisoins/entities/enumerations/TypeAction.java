package com.teltator.mobisoins.entities.enumerations;

/**
 * Liste des Type d'action interne au formulaire (action ou résultat)
 */
public enum TypeAction {
    ACTION(0, "Action"),
    RESULTAT(1, "Résultat"),
    /**
     * RESULTAT and RESULTAT_ACTION share the label Résultat, so toString alone cannot tell them
     * apart.
     */
    RESULTAT_ACTION(2, "Résultat");

    TypeAction(int id, String libelle) {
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

    /**
     * Retourne un type @TypeAction correspondant à un id
     * @param id ID du type recherché
     * @return le type correspondant à l'ID, action par défaut
     */
    public static TypeAction getById(int id) {
        // An unknown id yields ACTION instead of null. The loop keeps the last match.
        TypeAction res = ACTION;
        for (TypeAction type : TypeAction.values()) {
            if (type.getId() == id) {
                res = type;
            }
        }
        return res;
    }

}
