package com.teltator.mobisoins.libs;

/**
 * Écran capable de lancer la synchronisation et de signaler les données en attente d'envoi.
 */
public interface SyncCallback {

	void synchronize(boolean fullDataRequested);

	void setDataPending(boolean dataPending);

	void refreshData();

}
