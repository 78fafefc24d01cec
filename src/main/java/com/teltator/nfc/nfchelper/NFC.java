package com.teltator.nfc.nfchelper;

/**
 * Constantes librairie NFC
 */
public final class NFC
{
    // ========================================
    // Constantes de NFC
    // ========================================
    /** Encoding des message NFC */
    public static final String MSG_CHARSET = "UTF-8";
    /** Encoding des type (ou mimetype) message NFC */
    public static final String TYPE_CHARSET = "US-ASCII";
    /** Type (ou mimetype) des message utilisés pour les étiquettes */
    public static final String MIME_TYPE = "application/com.teltator.mobisoins";
    /** Résultat = succès */
    public static final int RESULT_SUCCESS = 1;
    /** Résultat = erreur */
    public static final int RESULT_ERROR = 0;
    /** Résultat = non pris en compte car l'étiquette n'est pas vide */
    public static final int RESULT_NOT_EMPTY = -1;

    /** Actions possibles (correspond au nom des méthodes de la librairie NfcHelper) */
    public static final int
            ACTION_CLEAR = 2, ACTION_WRITE = 3;

    /** Icone des dialogues (action lecture et écriture) */
    public final static int ICON = R.drawable.ic_nfc_logo;


}
