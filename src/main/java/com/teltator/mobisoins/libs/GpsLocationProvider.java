package com.teltator.mobisoins.libs;

/**
 * Activité capable de fournir la position GPS courante ("latitude, longitude"), ou null.
 */
public interface GpsLocationProvider {

	String getGpsPosition();

}
