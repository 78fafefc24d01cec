package com.teltator.mobisoins.webservice;

import android.content.DialogInterface;

/**
 * Classe d'ecoute du click d'annulation.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
    /**
     * Le conteneur du batch parent.
     */
    final WsTaskBatch batch;

    /**
     * Constructeur
     * 
     * @param batch Le batch sur lequel repandre l'annulation
     */
    CancelClickListener(final WsTaskBatch batch) {
        this.batch = batch;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Cancelling rather than dismissing fires the dialog's OnCancelListener, where the batch
        // actually gets cancelled.
        dialog.cancel();
    }
}
