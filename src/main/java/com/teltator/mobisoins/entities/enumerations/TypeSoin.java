/*
 * Lists care types, each with a numeric id and a display label that toString also returns. getById
 * turns a stored id back into a constant. The two list helpers return the ids that belong to
 * treatment and act groupings, for use in id-based filters.
 */
package com.teltator.mobisoins.entities.enumerations;

import java.util.ArrayList;

/**
 * Liste des types de soins
 */
public enum TypeSoin {

    Consultation(1, "Consultation"),
    Examen(2, "Examen"),
    Nursing(3, "Nursing"),
    Acte(4, "Acte"),
    ActeTraitement(5, "Acte + Traitement"),
    Traitement(6, "Traitement"),
    Matériel(7, "Matériel"),
    Consommable(8, "Consommable"),
    AbsencePatient(9, "Absence patient"),
    /**
     * There is no id 10, so getById(10) returns null like any other unknown id.
     */
    PerOsPerCut(11, "Per-os / Per-cut"),
    Injection(12, "Injection"),
    SoinIDE(13, "Soin IDE"),
    SoinAIS(14, "Soin AIS");

    TypeSoin(int id, String libelle) {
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
     * Récupère un type de soin à partir de son ID
     * @param id    ID du type de soin
     * @return      type de soin
     */
    public static TypeSoin getById(int id) {
        // Linear scan over values(), returning the first constant whose id matches; null when none
        // does.
        for (TypeSoin type : TypeSoin.values())
            if(type.getId() == id)
                return type;
        return null;
    }

    /**
     * Builds a new list on every call, here [5, 6], so callers may change it without affecting
     * other callers.
     */
    public static ArrayList<Integer> getTypesTraitement() {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(TypeSoin.ActeTraitement.getId());
        types.add(TypeSoin.Traitement.getId());
        return types;
    }

    /**
     * Returns [4, 5, 6]; ActeTraitement and Traitement belong to both this grouping and the
     * treatment one.
     */
    public static ArrayList<Integer> getTypesActes() {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(TypeSoin.Acte.getId());
        types.add(TypeSoin.ActeTraitement.getId());
        types.add(TypeSoin.Traitement.getId());
        return types;
    }

}
