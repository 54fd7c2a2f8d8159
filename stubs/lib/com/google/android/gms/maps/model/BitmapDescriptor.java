// Stand-in for Google Play services' BitmapDescriptor (play-services-maps): names the image of a
// marker (nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
