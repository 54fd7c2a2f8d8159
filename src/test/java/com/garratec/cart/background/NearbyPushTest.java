package com.garratec.cart.background;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.garratec.cart.StandIn;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.gps.services.UserTrackService;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Location tracking (UserTrackService + Locationer) and the nearby-store push it sends. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPushTest {

    // Fresh Fields Market and Green Basket, Anaheim (seed stores 1 and 2)
    private static final double[] FRESH_FIELDS = {33.8584, -117.7449};
    private static final double[] GREEN_BASKET = {33.8545, -117.7843};

    private Application mApp;
    private List<JsonObject> mPushes;
    private long mTime;

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StandIn.signIn(mApp, "sam@shop-app.example", "berry123");
        AppUtils.storeRegistrationId(mApp, "push-token-sam");
        AppUtils.getInstance(mApp).mUserCurrentLocation = null;
        AppConstants.GPS_NEARBY_NOTIFY_ACTIVE = true;
        AppConstants.GPS_MIN_UPDATE_TIME = 5 * 60 * 1000;
        AppConstants.GPS_MIN_UPDATE_DISTANCE = 500;
        mPushes = StandIn.state().pushes;
        mTime = System.currentTimeMillis();
    }

    @Test
    public void homeScreenStartsTrackingAndAFixNearAStoreSendsItsPush() throws Exception {
        AppUtils.getInstance(mApp).mUserCurrentLocation = fix(FRESH_FIELDS, 0);
        Robolectric.buildActivity(HealthyDealsActivity.class).setup();
        Intent tracking = null;
        for (int i = 0; i < 100 && tracking == null; i++) {
            shadowOf(getMainLooper()).idle();
            Intent started = shadowOf(mApp).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(UserTrackService.class.getName())) {
                tracking = started;
            }
            Thread.sleep(50);
        }
        assertTrue("the store reply starts tracking", tracking != null);

        Robolectric.buildService(UserTrackService.class, tracking).create().startCommand(0, 1);
        assertEquals(5 * 60 * 1000, gpsRequest().getIntervalMillis());
        int before = mPushes.size();
        sendFix(fix(GREEN_BASKET, 0));
        waitFor(() -> mPushes.size() > before);

        JsonObject push = mPushes.get(mPushes.size() - 1);
        assertEquals("Green Basket", push.get("store_name").getAsString());
        assertEquals("33.8545", push.get("lat").getAsString());
        assertEquals("push-token-sam", push.get("push_token").getAsString());
        // the server's "gps" settings (timer 60000 ms, distance 100 m) re-register the updates
        assertEquals(60000, gpsRequest().getIntervalMillis());
        assertEquals(100f, gpsRequest().getMinUpdateDistanceMeters(), 0f);
    }

    private Location fix(double[] place, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place[0]);
        location.setLongitude(place[1]);
        location.setSpeed(speed);
        location.setAccuracy(10);
        mTime += 10 * 60 * 1000;
        location.setTime(mTime);
        return location;
    }

    private void sendFix(Location location) {
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    private android.location.LocationRequest gpsRequest() {
        return shadowOf(mApp.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
    }
}
