// Stand-in for Google Play services' map Projection (play-services-maps): works out the region a
// camera shows in a view of the given size, on the Web Mercator map whose world is 256 dp wide at
// zoom 0 and doubles with each zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mCamera;
    private final double mWidthDp;
    private final double mHeightDp;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        mCamera = camera;
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double worldDp = 256 * Math.pow(2, mCamera.zoom);
        LatLng target = mCamera.target;

        double west = -180;
        double east = 180;
        double lngSpan = 360 * mWidthDp / worldDp;
        if (lngSpan < 360) {
            west = target.longitude - lngSpan / 2;
            east = target.longitude + lngSpan / 2;
        }

        double y = mercatorY(target.latitude) * worldDp;
        double north = latitudeAt(Math.max(0, y - mHeightDp / 2) / worldDp);
        double south = latitudeAt(Math.min(worldDp, y + mHeightDp / 2) / worldDp);

        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** Fraction of the world's height from its top edge, 0..1. */
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    private static double latitudeAt(double fraction) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fraction))));
    }
}
