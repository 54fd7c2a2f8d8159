package com.berrycart;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the Facebook SDK, Flurry and the image loader that the screens use,
 * and holds the Google Analytics tracker.
 */
public class TheApp extends Application {

    private static final String FLURRY_API_KEY = "BERRYCART_FLURRY_API_KEY";
    private static final String GA_TRACKING_ID = "UA-00000000-1";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        new FlurryAgent.Builder().build(this, FLURRY_API_KEY);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * The app's Google Analytics tracker, created on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(GA_TRACKING_ID);
        }
        return mTracker;
    }
}
