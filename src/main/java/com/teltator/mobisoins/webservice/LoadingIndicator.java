package com.teltator.mobisoins.webservice;

/**
 * Interface du loader.
 */
public interface LoadingIndicator {
    /**
     * Affiche le loader.
     */
    public void show();

    /**
     * Cache le loader.
     */
    public void hide();
}
