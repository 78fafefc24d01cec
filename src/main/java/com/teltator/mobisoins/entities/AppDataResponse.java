/*
 * Gson target for the JSON reply that brings the app's reference and working data in one payload:
 * a Success flag, an update flag and one list per entity kind, each bound to the server's key by
 * its SerializedName annotation. Each list starts as an empty ArrayList. Gson builds the object
 * through the implicit no-arg constructor, so the initializers run first, and a key missing from
 * the JSON leaves an empty list rather than null.
 */
package com.teltator.mobisoins.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppDataResponse {
    
    /**
     * Gson leaves a field untouched when its key is absent, so a reply without Success reads as
     * false.
     */
    @SerializedName(value = "Success")
    public boolean Success;
    
    /**
     * The JSON key is UpdatedData while the Java field is UpdateData. Renaming the field does not
     * affect parsing because the annotation fixes the key, but changing the annotation value does.
     */
    @SerializedName(value = "UpdatedData")
    public boolean UpdateData;
    
    @SerializedName(value = "TypeEvenements")
    public List<TypeEvenement> TypeEvenements = new ArrayList<TypeEvenement>();
    
    @SerializedName(value = "Soins")
    public List<Soin> Soins = new ArrayList<Soin>();

    @SerializedName(value = "CategoriesSoin")
    public List<CategorieSoin> CategoriesSoin = new ArrayList<CategorieSoin>();

    @SerializedName(value = "TypesConstante")
    public List<TypeConstante> TypesConstante = new ArrayList<TypeConstante>();

    @SerializedName(value = "DonneesStd")
    public List<DonneeStandard> DonneesStd = new ArrayList<DonneeStandard>();

    @SerializedName(value = "ActionsStd")
    public List<ActionStandard> ActionsStd = new ArrayList<ActionStandard>();

    @SerializedName(value = "ResultatsStd")
    public List<ResultatStandard> ResultatsStd = new ArrayList<ResultatStandard>();
    
    @SerializedName(value = "Cibles")
    public List<Cible> Cibles = new ArrayList<Cible>();

    @SerializedName(value = "Services")
    public List<Service> Services = new ArrayList<Service>();

    @SerializedName(value = "Plannings")
    public List<Planning> Plannings = new ArrayList<Planning>();

    @SerializedName(value = "Patients")
    public List<Patient> Patients = new ArrayList<Patient>();
    
    /**
     * The Consommables key holds CategorieConsommable entries, each carrying its own consumables
     * and sub-categories, not a flat list of consumables.
     */
    @SerializedName(value = "Consommables")
    public List<CategorieConsommable> Consommables = new ArrayList<CategorieConsommable>();
    
    @SerializedName(value = "TypesPersonnel")
    public List<TypePersonnel> TypesPersonnel = new ArrayList<TypePersonnel>();
    
    @SerializedName(value = "Personnels")
    public List<Personnel> Personnels = new ArrayList<Personnel>();
    
    @SerializedName(value = "MessagesInternes")
    public List<MessageInterne> MessagesInternes = new ArrayList<MessageInterne>();

    @SerializedName(value = "Commandes")
    public List<Commande> Commandes = new ArrayList<Commande>();
    
    @SerializedName(value = "ThemesGed")
    public List<ThemeGed> ThemesGed = new ArrayList<ThemeGed>();

    @SerializedName(value = "ConditionnementsConsommables")
    public List<Conditionnement> ConditionnementsConsommables = new ArrayList<Conditionnement>();

    /**
     * Decoded with the same Commande type as the Commandes list, so the same parcel, equality and
     * validation rules apply to these entries.
     */
    @SerializedName(value = "ModelesBonDeCommande")
    public List<Commande> ModelesBonDeCommande = new ArrayList<Commande>();

    @SerializedName(value = "TypeEvaluations")
    public List<TypeEvaluation> TypeEvaluations = new ArrayList<TypeEvaluation>();
    
    @SerializedName(value = "Vehicules")
    public List<Vehicule> Vehicules = new ArrayList<Vehicule>();
    
    @SerializedName(value = "ModesAdministration")
    public List<ModeAdministration> ModesAdministration = new ArrayList<ModeAdministration>();
    
    @SerializedName(value = "MotifRefus")
    public List<MotifRefus> MotifRefus = new ArrayList<MotifRefus>();
    
    @SerializedName(value = "AttributPrescriptions")
    public List<AttributPrescription> AttributPrescriptions = new ArrayList<AttributPrescription>();

    @SerializedName(value = "ConditionTraitements")
    public List<ConditionTraitement> ConditionTraitements = new ArrayList<ConditionTraitement>();
    
    @SerializedName(value = "EvenementsValides")
    public List<EvenementValide> EvenementsValides = new ArrayList<EvenementValide>();
    
    /**
     * Unlike the lists, Markers is a single object with no initializer, so it stays null unless
     * the reply includes it.
     */
    @SerializedName(value = "Markers")
    public DbMarker Markers;
}
