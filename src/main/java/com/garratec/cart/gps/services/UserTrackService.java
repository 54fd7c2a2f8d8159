package com.garratec.cart.gps.services;

import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;

/**
 * Tracks the user's location in the background for the nearby store notifications. Fixes go to a
 * Locationer, which may ask for new update intervals or for the service to stop.
 */
public class UserTrackService extends Service implements DataNotifier {

    private static final String TAG = "UserTrackService";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager mLocationManager;
    private Locationer mLocationer;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mLocationer = new Locationer(this, this);
        requestLocationUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * (Re)registers the Locationer with the current GPS_MIN_UPDATE_TIME and GPS_MIN_UPDATE_DISTANCE.
     */
    private void requestLocationUpdates() {
        mLocationManager.removeUpdates(mLocationer);
        for (String provider : PROVIDERS) {
            try {
                mLocationManager.requestLocationUpdates(provider, AppConstants.GPS_MIN_UPDATE_TIME,
                        AppConstants.GPS_MIN_UPDATE_DISTANCE, mLocationer);
            } catch (IllegalArgumentException e) {
                // The device has no such provider
                AppUtils.printLog(TAG, provider + ": " + e.getMessage());
            } catch (SecurityException e) {
                // Without the location permission there is nothing to track
                AppUtils.printLog(TAG, "" + e.getMessage());
                stopSelf();
                return;
            }
        }
    }

    @Override
    public void notify(Object sender, Object result) {
        if (AppConstants.UPDATE_GPS_PARAMETERS.equals(sender)) {
            requestLocationUpdates();
        } else if (AppConstants.STOP_LOCATION_SERVICE.equals(sender)) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(mLocationer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
