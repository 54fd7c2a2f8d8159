// Stand-in for Google Play services' analytics Tracker (play-services-analytics). It sends nothing:
// every hit is kept, with the current screen name, in the order sent, so that a test can read them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the hits the app sends. Hit parameters use the Measurement Protocol names ("&t" hit type,
 * "&cd" screen name, "&ec"/"&ea"/"&el" event, "&exd"/"&exf" exception).
 */
public class Tracker {

    private final String mTrackingId;
    private String mScreenName;
    private final List<Map<String, String>> mSentHits = new ArrayList<>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * Sets the screen name that is attached to every following hit.
     */
    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Keeps a copy of the hit, with the tracking id and the current screen name added.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", mScreenName);
        }
        mSentHits.add(hit);
    }

    /**
     * The hits sent so far, oldest first (stand-in only; read by tests).
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(mSentHits));
    }
}
