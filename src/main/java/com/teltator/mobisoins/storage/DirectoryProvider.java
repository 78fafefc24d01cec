package com.teltator.mobisoins.storage;

import java.io.File;

/**
 * Classe abstraite pour la résolution d'un dossier
 */
public abstract class DirectoryProvider {

    /**
     * Résolution du dossier demandé
     * @param path Le chemin relatif
     * @return Le fichier correspondant
     */
    public abstract File resolveDirectory(String path);
}
