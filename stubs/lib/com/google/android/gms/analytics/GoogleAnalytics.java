// Stand-in for Google Play services' GoogleAnalytics (play-services-analytics), which is not served
// in a form this app can use. It hands out Trackers that keep the hits they are sent; nothing leaves
// the device.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared analytics instance of the app. One Tracker per tracking id.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;
    private static Context sAppContext;

    private final Map<String, Tracker> mTrackers = new HashMap<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // One instance per application (a new application starts with no trackers).
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sAppContext != appContext) {
            sInstance = new GoogleAnalytics();
            sAppContext = appContext;
        }
        return sInstance;
    }

    /**
     * Returns the tracker for the given tracking id, created on first use.
     */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
