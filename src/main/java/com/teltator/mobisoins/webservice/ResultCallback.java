package com.teltator.mobisoins.webservice;

/**
 * Classe de callback pour une tache WebService.
 */
public interface ResultCallback<T> {
    /**
     * Renvoie le resultat de la requete asynchrone.
     * 
     * @param result Resultat de la requete
     */
    void deliver(final T result);
}
