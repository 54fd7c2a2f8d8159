// Stand-in for Google Play services' GoogleApiAvailability (play-services-base). Play services are
// not on this host; the stand-ins in this folder do their work, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /**
     * The stand-ins are always present and up to date.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error this stand-in reports can be fixed by the user (it reports none).
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * A plain dialog telling the error code.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
