package com.teltator.mobisoins.webservice;

import android.content.DialogInterface;

/**
 * Classe d'ecoute de l'annulation du dialogue.
 */
final class CancelListener implements DialogInterface.OnCancelListener {
    /**
     * Le conteneur du batch parent.
     */
    final WsTaskBatch batch;

    /**
     * Constructeur
     * 
     * @param batch Le batch sur lequel repandre l'annulation
     */
    CancelListener(final WsTaskBatch batch) {
        this.batch = batch;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels every task and hides the batch dialog; each cancelled task then delivers null to
        // the batch.
        batch.cancelAll();
    }
}
