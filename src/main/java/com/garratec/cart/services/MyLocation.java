package com.garratec.cart.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Finds the user's location once: the first fix from the GPS or the network provider, or, when
 * none arrives in time, the newest last known location of the two (null if there is none). The
 * result is handed to a LocationResult on the main thread.
 */
public class MyLocation {

    private static final long FIX_TIMEOUT = 20000;

    private LocationManager mLocationManager;
    private LocationResult mLocationResult;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts the lookup. Returns false, and never calls back, when no provider is enabled or the
     * location permission is missing.
     */
    public boolean getLocation(Context context, LocationResult result) {
        mLocationResult = result;
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (mLocationManager == null) {
            return false;
        }

        // A lookup still running is replaced by this one
        removeUpdates();

        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!gpsEnabled && !networkEnabled) {
            return false;
        }

        try {
            if (gpsEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            }
            if (networkEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            removeUpdates();
            return false;
        }

        mHandler.postDelayed(getLastLocation, FIX_TIMEOUT);
        return true;
    }

    /**
     * Stops the lookup; the LocationResult is not called any more.
     */
    public void removeUpdates() {
        mHandler.removeCallbacks(getLastLocation);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locationListener);
        }
    }

    private void deliver(Location location) {
        removeUpdates();
        if (mLocationResult != null) {
            mLocationResult.gotLocation(location);
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * No fix in time: the newer of the providers' last known locations, or null.
     */
    private final Runnable getLastLocation = new Runnable() {
        @Override
        public void run() {
            Location gpsLocation = null;
            Location networkLocation = null;
            try {
                gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            if (gpsLocation != null && networkLocation != null) {
                deliver(gpsLocation.getTime() >= networkLocation.getTime() ? gpsLocation : networkLocation);
            } else {
                deliver(gpsLocation != null ? gpsLocation : networkLocation);
            }
        }
    };

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
