/*
 * Carries eight optional lists of locally created records, one per kind, for the synchronisation
 * request. Each field has a plain getter and setter, and the class holds no other logic. Java
 * serialization of an instance also needs every element actually stored in these lists to be
 * serializable.
 */
package com.teltator.mobisoins.entities;

import java.io.Serializable;
import java.util.List;

/**
 * Données locales à envoyer au serveur lors de la synchronisation (champ "data" de
 * {@link AppDataRequest}). A list left unset is null and is then left out of the JSON.
 */
public class DataPackage implements Serializable {

    private List<Planning> plannings;
    private List<Evenement> evenements;
    private List<Transmission> transmissions;
    private List<Constante> constantes;
    private List<Commande> commandes;
    private List<Evaluation> evaluations;
    private List<Entretien> entretiens;
    /**
     * This list holds SeanceTraitement elements, but the field and its accessors are named
     * traitements, getTraitements and setTraitements rather than after the element type.
     */
    private List<SeanceTraitement> traitements;

    public List<Planning> getPlannings() { return plannings; }
    public void setPlannings(List<Planning> value) { this.plannings = value; }
    public List<Evenement> getEvenements() { return evenements; }
    public void setEvenements(List<Evenement> value) { this.evenements = value; }
    public List<Transmission> getTransmissions() { return transmissions; }
    public void setTransmissions(List<Transmission> value) { this.transmissions = value; }
    public List<Constante> getConstantes() { return constantes; }
    public void setConstantes(List<Constante> value) { this.constantes = value; }
    public List<Commande> getCommandes() { return commandes; }
    public void setCommandes(List<Commande> value) { this.commandes = value; }
    public List<Evaluation> getEvaluations() { return evaluations; }
    public void setEvaluations(List<Evaluation> value) { this.evaluations = value; }
    public List<Entretien> getEntretiens() { return entretiens; }
    public void setEntretiens(List<Entretien> value) { this.entretiens = value; }
    public List<SeanceTraitement> getTraitements() { return traitements; }
    public void setTraitements(List<SeanceTraitement> value) { this.traitements = value; }
}
