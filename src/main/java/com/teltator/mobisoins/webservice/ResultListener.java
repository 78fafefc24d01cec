package com.teltator.mobisoins.webservice;

/**
 * Classe d'ecoute d'un resultat de web service.
 */
public interface ResultListener<T> {
    /**
     * Action a entreprendre lorsqu'un resultat de WS est disponible.
     * 
     * @param result Resultat
     */
    void onResult(final T result);
}
