// Stand-in for Google Play services' GoogleMap (play-services-maps). Nothing is drawn: the map keeps
// the markers added to it, its camera (moved at once, animated or not) and its listeners.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Nothing here checks the calling thread, unlike Maps, which throws when a map is used off the
 * main thread.
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final SupportMapFragment mFragment;
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean mMyLocationEnabled;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnCameraChangeListener mCameraChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Removes every marker from the map.
     */
    public void clear() {
        mMarkers.clear();
    }

    /**
     * The markers now on the map, in the order added (stand-in only; read by tests).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.mPosition;
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCameraPosition = new CameraPosition(position.target, zoom);
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    /**
     * Nothing is drawn, so the camera arrives at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored and onFinish runs before this returns, where Maps calls it once the
     * animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Fixed here, while Maps gives a maximum that depends on the map type and place.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /**
     * The projection of the current camera onto the fragment's view (the screen's size before the
     * view is laid out).
     */
    public Projection getProjection() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        View view = mFragment.getView();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(mCameraPosition, width / metrics.density, height / metrics.density);
    }

    /**
     * Only kept, with no permission check, unlike Maps, which throws SecurityException without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * This listener, the adapter and the info window listener below are only kept; nothing here
     * calls them.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }
}
