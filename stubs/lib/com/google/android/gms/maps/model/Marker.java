// Stand-in for Google Play services' Marker (play-services-maps): a marker kept on a stand-in
// GoogleMap until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final List<Marker> mMapMarkers;

    /**
     * Made by the stand-in GoogleMap, which passes the list of markers it keeps.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mMapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Takes the marker off its map.
     */
    public void remove() {
        mMapMarkers.remove(this);
    }
}
