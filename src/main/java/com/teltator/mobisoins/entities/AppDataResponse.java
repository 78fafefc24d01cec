package com.teltator.mobisoins.entities;

import com.b.a.a.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Response container whose list fields all start as empty ArrayLists, so a freshly built instance
 * holds no null lists. Any of them can still be reassigned later, including to null.
 */
public class AppDataResponse {
    
    @c(a = "Success")
    public boolean Success;
    
    /**
     * The field is named UpdateData while its annotation string is "UpdatedData". Renaming either
     * one leaves the other unchanged.
     */
    @c(a = "UpdatedData")
    public boolean UpdateData;
    
    @c(a = "TypeEvenements")
    public List<TypeEvenement> TypeEvenements = new ArrayList<TypeEvenement>();
    
    @c(a = "Soins")
    public List<Soin> Soins = new ArrayList<Soin>();

    @c(a = "CategoriesSoin")
    public List<CategorieSoin> CategoriesSoin = new ArrayList<CategorieSoin>();

    @c(a = "TypesConstante")
    public List<TypeConstante> TypesConstante = new ArrayList<TypeConstante>();

    @c(a = "DonneesStd")
    public List<DonneeStandard> DonneesStd = new ArrayList<DonneeStandard>();

    @c(a = "ActionsStd")
    public List<ActionStandard> ActionsStd = new ArrayList<ActionStandard>();

    @c(a = "ResultatsStd")
    public List<ResultatStandard> ResultatsStd = new ArrayList<ResultatStandard>();
    
    @c(a = "Cibles")
    public List<Cible> Cibles = new ArrayList<Cible>();

    @c(a = "Services")
    public List<Service> Services = new ArrayList<Service>();

    @c(a = "Plannings")
    public List<Planning> Plannings = new ArrayList<Planning>();

    @c(a = "Patients")
    public List<Patient> Patients = new ArrayList<Patient>();
    
    @c(a = "Consommables")
    public List<CategorieConsommable> Consommables = new ArrayList<CategorieConsommable>();
    
    @c(a = "TypesPersonnel")
    public List<TypePersonnel> TypesPersonnel = new ArrayList<TypePersonnel>();
    
    @c(a = "Personnels")
    public List<Personnel> Personnels = new ArrayList<Personnel>();
    
    @c(a = "MessagesInternes")
    public List<MessageInterne> MessagesInternes = new ArrayList<MessageInterne>();

    @c(a = "Commandes")
    public List<Commande> Commandes = new ArrayList<Commande>();
    
    @c(a = "ThemesGed")
    public List<ThemeGed> ThemesGed = new ArrayList<ThemeGed>();

    @c(a = "ConditionnementsConsommables")
    public List<Conditionnement> ConditionnementsConsommables = new ArrayList<Conditionnement>();

    /**
     * Order templates reuse the Commande type rather than a class of their own, and Commande
     * carries its own modele flag.
     */
    @c(a = "ModelesBonDeCommande")
    public List<Commande> ModelesBonDeCommande = new ArrayList<Commande>();

    @c(a = "TypeEvaluations")
    public List<TypeEvaluation> TypeEvaluations = new ArrayList<TypeEvaluation>();
    
    @c(a = "Vehicules")
    public List<Vehicule> Vehicules = new ArrayList<Vehicule>();
    
    @c(a = "ModesAdministration")
    public List<ModeAdministration> ModesAdministration = new ArrayList<ModeAdministration>();
    
    @c(a = "MotifRefus")
    public List<MotifRefus> MotifRefus = new ArrayList<MotifRefus>();
    
    @c(a = "AttributPrescriptions")
    public List<AttributPrescription> AttributPrescriptions = new ArrayList<AttributPrescription>();

    @c(a = "ConditionTraitements")
    public List<ConditionTraitement> ConditionTraitements = new ArrayList<ConditionTraitement>();
    
    @c(a = "EvenementsValides")
    public List<EvenementValide> EvenementsValides = new ArrayList<EvenementValide>();
    
    /**
     * Markers has no initializer, so unlike the lists above it stays null until assigned.
     */
    @c(a = "Markers")
    public DbMarker Markers;
}
