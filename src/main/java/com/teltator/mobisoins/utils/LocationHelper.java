/*
 * Process-wide holder of the device location, created once by getInstance and kept in a static
 * field. It holds the application context and the LocationManager only through weak references,
 * and looks the manager up again when it is needed. fetchLastKnownLocation checks the
 * fine-location permission, reads the last known GPS or network fix and records which providers
 * are on. getLocationString calls it on each call and formats the result, while isLocationEnabled
 * only rechecks the providers. The class serves as its own LocationListener.
 */
package com.teltator.mobisoins.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class LocationHelper implements LocationListener {

    private final String gpsProvider = LocationManager.GPS_PROVIDER;
    private final String networkProvider = LocationManager.NETWORK_PROVIDER;

    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private boolean locationAvailable = false;

    private WeakReference<Context> contextRef;
    private WeakReference<LocationManager> locationManagerRef;

    private Location lastLocation;

    /**
     * Created lazily and never cleared, so the first context passed to getInstance sets the
     * initial contextRef.
     */
    private static LocationHelper instance = null;

    private Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        }
        return null;
    }

    /**
     * Replaces the held context with the application context of the one given.
     */
    public void setContext(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public LocationManager getLocationManager() {
        if (locationManagerRef != null) {
            return locationManagerRef.get();
        }
        return null;
    }

    private void setLocationManager(LocationManager obj) {
        if (obj != null) {
            locationManagerRef = new WeakReference<>(obj);
        }
    }

    private LocationHelper(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        fetchLastKnownLocation();
    }

   /**
    * The constructor already fetches a location, so the first call does that work.
    */
   public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isLocationEnabled() {
        // The manager is looked up only when the weak reference is empty. With no context left,
        // both flags become false.
        if (getContext() != null && getLocationManager() == null) {
            setLocationManager((LocationManager)getContext()
                    .getSystemService(Context.LOCATION_SERVICE));
        }

        gpsEnabled = getLocationManager() != null && getLocationManager().isProviderEnabled(gpsProvider);
        networkEnabled = getLocationManager() != null && getLocationManager().isProviderEnabled(networkProvider);
        locationAvailable = gpsEnabled || networkEnabled;
        return locationAvailable;

    }

    // Prefers the GPS location and falls back to the network one
    private Location fetchLastKnownLocation() {
        try {

            if (getContext() != null) {
                setLocationManager((LocationManager)getContext()
                        .getSystemService(Context.LOCATION_SERVICE));
                // Only ACCESS_FINE_LOCATION is checked. Without it the method returns the
                // lastLocation it already holds.
                if (getLocationManager() != null &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    gpsEnabled = getLocationManager().isProviderEnabled(gpsProvider);
                    networkEnabled = getLocationManager().isProviderEnabled(networkProvider);

                    if (gpsEnabled || networkEnabled) {
                        locationAvailable = true;

                        Location networkLocation = null;
                        if (networkEnabled) {
                            // Each enabled provider gets a single-update request before its cached
                            // fix is read. The finally block below removes this listener, which
                            // also cancels any of those requests that have not fired yet.
                            getLocationManager().requestSingleUpdate(networkProvider, this, null);
                            networkLocation = getLocationManager().getLastKnownLocation(networkProvider);
                        }
                        if (gpsEnabled) {
                            getLocationManager().requestSingleUpdate(gpsProvider, this, null);
                            lastLocation = getLocationManager().getLastKnownLocation(gpsProvider);
                            // GPS wins. The network fix is used only when GPS has none or is off,
                            // and if both are empty lastLocation ends up null.
                            if (lastLocation == null && networkLocation != null) {
                                lastLocation = networkLocation;
                            }
                        } else {
                            lastLocation = networkLocation;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions, such as a SecurityException from the provider calls, are printed, and
            // the method still returns lastLocation.
            ex.printStackTrace();
        } finally {
            stopUpdates();
        }
        return lastLocation;
    }

    public void stopUpdates() {
        if (getContext() != null && getLocationManager() != null &&
                android.support.v4.content.ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocationManager().removeUpdates(this);
        }
    }

    public String getLocationString() {
        lastLocation = fetchLastKnownLocation();
        if (lastLocation == null) {
            return null;
        }
        // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, for example
        // "1.500000, -2.250000". Returns null when no fix is known.
        return String.format(Locale.US, "%f, %f", lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Can arrive from the single-update requests while the listener is registered, replacing
        // the fix that getLocationString returns.
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {
        Log.i("MOBISOINS", String.format("Provider [%s] is enabled", provider));
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i("MOBISOINS", String.format("Provider [%s] is disabled", provider));
    }


}
