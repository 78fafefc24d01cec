package com.teltator.mobisoins.entities.enumerations;

import java.util.ArrayList;

/**
 * Énumération des différents états d'un évènement
 */
public enum Etat {

    /**
     * Ids start at 1 and are unique, so getById finds at most one match. toString returns the
     * libelle, which for NonPrévu differs from the constant name.
     */
    Prévu(1, "Prévu"),
    Réalisé(2, "Réalisé"),
    Annulé(3, "Annulé"),
    Reporté(4, "Reporté"),
    Déplacé(5, "Déplacé"),
    Planning(6, "Planning"),
    NonPrévu(7, "Non prévu"),
    Nouveau(8, "Nouveau"),
    Traité(9, "Traité");

    //region Attributs

    private int id;
    private String libelle;

    //endregion

    //region Constructeur

    Etat(int id, String libelle) {
        this.id = id;
        this.libelle = libelle;
    }

    //endregion

    //region Accesseurs

    public final int GetId() {
        return id;
    }

    public final String getLibelle() {
        return libelle;
    }

    //endregion

    //region Méthodes standards

    @Override
    public final String toString() {
        return libelle;
    }

    //endregion

    //region Méthodes métier

    /**
     * Récupère un état à partir de son ID
     * @param id    identifiant de l'état
     * @return      état
     */
    public static Etat getById(int id) {
        // An id outside 1 to 9 yields null, so callers must check the result.
        for (Etat etat : Etat.values())
            if(etat.GetId() == id)
                return etat;
        return null;
    }

    /**
     * Retourne la liste des ID des évènements réalisés
     * @return      tableau d'entiers
     */
    public static ArrayList<Integer> getEtatsRealises() {
        // This list and getEtatsNonRealises together cover all nine ids with no overlap. Reporté
        // counts as done, while Déplacé and Annulé do not.
        ArrayList<Integer> etats = new ArrayList<>();
        etats.add(Etat.Réalisé.GetId());
        etats.add(Etat.Reporté.GetId());
        etats.add(Etat.NonPrévu.GetId());
        etats.add(Etat.Traité.GetId());

        return etats;
    }

    public static ArrayList<Integer> getEtatsNonRealises() {
        ArrayList<Integer> etats = new ArrayList<>();
        etats.add(Etat.Prévu.GetId());
        etats.add(Etat.Planning.GetId());
        etats.add(Etat.Déplacé.GetId());
        etats.add(Etat.Nouveau.GetId());
        etats.add(Etat.Annulé.GetId());

        return etats;
    }

    /**
     * Retourne la liste des ID des états supprimables pour un planning
     * @return liste des ID des états supprimables
     */
    public static ArrayList<Integer> getEtatsPlanningsSupprimables() {
        ArrayList<Integer> etats = new ArrayList<>();
        etats.add(Etat.Prévu.GetId());
        etats.add(Etat.Planning.GetId());
        etats.add(Etat.Déplacé.GetId());
        etats.add(Etat.Annulé.GetId());
        etats.add(Etat.Nouveau.GetId());
        return etats;
    }

    public static ArrayList<Integer> getEtatsEvenementsSupprimables() {
        // Returns the same ids as for plannings, in a new ArrayList built on each call.
        return getEtatsPlanningsSupprimables();
    }

    //endregion

}
