/*
 * Tests that location tracking sends a nearby-store push only when the server's "gps" settings
 * allow it. setUp grants location, signs in, stores a push token, clears the saved location and
 * resets the static GPS constants and the mTime clock. fix() builds fixes ten minutes apart on
 * that clock, and sendFix delivers one through the shadow LocationManager and runs the main
 * looper. gps() changes one key of the saved settings, so each test sets only the rule it
 * exercises. Results are read from StandIn's pushes list, the toasts shown, the intervals of
 * registered GPS requests and the daily-sent flag.
 */
package com.garratec.cart.background;

import static android.os.Looper.getMainLooper;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.garratec.cart.StandIn;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.gps.services.UserTrackService;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Location tracking (UserTrackService + Locationer) and the nearby-store push it sends. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPushTest {

    // Fresh Fields Market and Green Basket, Anaheim (seed stores 1 and 2)
    private static final double[] FRESH_FIELDS = {33.8584, -117.7449};
    /**
     * Each place is a {latitude, longitude} pair, read in that order by fix().
     */
    private static final double[] GREEN_BASKET = {33.8545, -117.7843};
    // Green Basket Farm & Deli, San Diego (seed store 7)
    private static final double[] FARM_AND_DELI = {32.7100, -117.1700};

    private Application mApp;
    /**
     * Same list object as StandIn's state pushes, so size checks see pushes added after this
     * point.
     */
    private List<JsonObject> mPushes;
    /**
     * Test clock in milliseconds. It starts at the current time, and fix() advances it by ten
     * minutes per fix.
     */
    private long mTime;

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppUtils._instance = null;
        StandIn.signIn(mApp, "sam@shop-app.example", "berry123");
        AppUtils.storeRegistrationId(mApp, "push-token-sam");
        AppUtils.getInstance(mApp).mUserCurrentLocation = null;
        // These statics outlive a test, so each run sets them again. The five-minute interval is
        // what UserTrackService must register before any server settings replace it.
        AppConstants.GPS_NEARBY_NOTIFY_ACTIVE = true;
        AppConstants.GPS_MIN_UPDATE_TIME = 5 * 60 * 1000;
        AppConstants.GPS_MIN_UPDATE_DISTANCE = 500;
        mPushes = StandIn.state().pushes;
        mTime = System.currentTimeMillis();
    }

    @Test
    public void homeScreenStartsTrackingAndAFixNearAStoreSendsItsPush() throws Exception {
        // A saved position near Fresh Fields gives the home screen a location for its store
        // request.
        AppUtils.getInstance(mApp).mUserCurrentLocation = fix(FRESH_FIELDS, 0);
        Robolectric.buildActivity(HealthyDealsActivity.class).setup();
        // the store reply starts tracking
        Intent[] tracking = new Intent[1];
        // getNextStartedService removes one started intent per call, so the loop skips other
        // services until UserTrackService's intent appears. The one-element array lets the lambda
        // keep that intent.
        waitFor(() -> {
            Intent started = shadowOf(mApp).getNextStartedService();
            if (started != null && new ComponentName(mApp, UserTrackService.class).equals(started.getComponent())) {
                tracking[0] = started;
            }
            return tracking[0] != null;
        });

        // Starting the service with the captured intent registers GPS updates at the interval set
        // in setUp.
        Robolectric.buildService(UserTrackService.class, tracking[0]).create().startCommand(0, 1);
        assertTrue(gpsIntervals().contains(5 * 60 * 1000L));
        int before = mPushes.size();
        sendFix(fix(GREEN_BASKET, 0));
        waitFor(() -> mPushes.size() > before);

        JsonObject push = mPushes.get(mPushes.size() - 1);
        assertEquals("Green Basket", push.get("store_name").getAsString());
        assertEquals("33.8545", push.get("lat").getAsString());
        assertEquals("push-token-sam", push.get("push_token").getAsString());
        // the server's "gps" settings (timer 60000 ms, distance 100 m) re-register the updates
        assertTrue(gpsIntervals().contains(60000L) && !gpsIntervals().contains(5 * 60 * 1000L));
    }

    @Test
    public void fixesOutsideTheRulesSendNoPushAndAnInactiveFeatureStopsTracking() throws Exception {
        ServiceController<UserTrackService> service = Robolectric.buildService(UserTrackService.class).create();
        String today = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
        // A push delay of 0 means only the rule under test can block each of the next fixes.
        gps("push_delay", "0");
        gps("speed", "20");
        // A speed of 25 is over the limit of 20 just saved.
        sendFix(fix(FRESH_FIELDS, 25));
        assertNoLookup("too fast");
        // Removes today's name from the weekday list; for example, on a Monday the list no longer
        // contains Monday.
        gps("days", "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday".replace(today, ""));
        sendFix(fix(GREEN_BASKET, 0));
        assertNoLookup("not a notify day");
        // Puts today back as the only notify day, so the next fixes test their own rule alone.
        gps("days", today);
        AppUtils.storeRegistrationId(mApp, "");
        sendFix(fix(FRESH_FIELDS, 0));
        assertNoLookup("no push token");
        AppUtils.storeRegistrationId(mApp, "push-token-sam");
        // With a limit of one push per day, one saved sending already reaches the limit.
        AppUtils.saveNotificationSentToday(mApp);
        sendFix(fix(GREEN_BASKET, 0));
        assertNoLookup("daily limit reached");

        // With tracking switched off, a fix shows no toast at all and the service must stop
        // itself.
        gps("active", "0");
        sendFix(fix(FRESH_FIELDS, 0));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anEarlierFixDoesNotMoveThePushOfALaterOne() throws Exception {
        gps("speed", "20");
        Robolectric.buildService(UserTrackService.class).create();
        // This fix is rejected for speed but still counts as the service's first fix. The San
        // Diego fix comes 10 minutes later and the Green Basket fix 2 h 20 min after the first, so
        // only the last one clears the 2-hour delay.
        sendFix(fix(FRESH_FIELDS, 25));
        assertNoLookup("too fast");
        // the push delay (2 hours) counts from the service's first fix
        sendFix(fix(FARM_AND_DELI, 0));
        assertNoLookup("within the push delay");
        mTime += 2 * 60 * 60 * 1000;
        int before = mPushes.size();
        sendFix(fix(GREEN_BASKET, 0));
        waitFor(() -> mPushes.size() > before);

        // The first new push is Green Basket's, so the earlier San Diego fix was not sent later in
        // its place.
        assertEquals("Green Basket", mPushes.get(before).get("store_name").getAsString());
        assertEquals("33.8545", mPushes.get(before).get("lat").getAsString());
    }

    @Test
    public void aStoreNameWithAnAmpersandReachesTheServerWhole() throws Exception {
        gps("speed", "20");
        Robolectric.buildService(UserTrackService.class).create();
        int before = mPushes.size();
        sendFix(fix(FARM_AND_DELI, 0));
        waitFor(() -> mPushes.size() > before);

        // The whole name, including "& Deli", must arrive, so the ampersand cannot cut the store
        // name short in the request.
        assertEquals("Green Basket Farm & Deli", mPushes.get(before).get("store_name").getAsString());
    }

    @Test
    public void aFixFarFromEveryStoreSendsNoPush() throws Exception {
        // Sets a 500 m geofence around each store.
        gps("gf_radius", "500");
        Robolectric.buildService(UserTrackService.class).create();
        // about 5 miles north of Fresh Fields Market: the stores come back, none inside the 500 m fence
        sendFix(fix(new double[] {33.93, -117.745}, 0));
        // The stores-available toast shows that the lookup ran. The daily flag staying false shows
        // that no push was recorded.
        waitFor(() -> ShadowToast.showedToast("local stores available..."));
        assertFalse(AppUtils.isNotificationSentToday(mApp));
    }

    @Test
    public void theDailyPushLimitCountsOnlyTodaysPushes() {
        // The default time zone and the push limit are process-wide, so both are restored in
        // finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            AppConstants.PUSH_LIMIT_PER_DAY = 2;
            // Etc/GMT+12 is UTC−12, because the sign in Etc zone names is inverted.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            AppUtils.saveNotificationSentToday(mApp);
            AppUtils.saveNotificationSentToday(mApp);
            assertTrue(AppUtils.isNotificationSentToday(mApp));
            // 26 hours east: a later day
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // Under UTC+14 the two saved sendings fall on the previous day, so they no longer
            // count.
            assertFalse(AppUtils.isNotificationSentToday(mApp));
            AppUtils.saveNotificationSentToday(mApp);
            assertFalse("one push of two sent today", AppUtils.isNotificationSentToday(mApp));
        } finally {
            TimeZone.setDefault(zone);
            AppConstants.PUSH_LIMIT_PER_DAY = 1;
        }
    }

    /** The server's "gps" settings as the last store reply saved them, with one value changed. */
    private void gps(String key, String value) throws Exception {
        // With nothing saved yet, the helper starts from a full default set. org.json accepts the
        // single quotes and unquoted keys in this text.
        JSONObject gps = new JSONObject(AppUtils.getGPSParameter(mApp).isEmpty()
                ? "{active:'1',days:'Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday',speed:'20',gf_radius:'500',"
                + "push_limit:'1',push_delay:'2',timer:'60000',distance:'100'}" : AppUtils.getGPSParameter(mApp));
        // put replaces any existing value for the key, so only that one setting changes.
        AppUtils.saveGPSParameters(mApp, gps.put(key, value).toString());
    }

    /** The fix was taken (its time is shown) but no store lookup started. */
    private static void assertNoLookup(String rule) {
        // sendFix clears toasts first, so exactly one toast, the fix-time one, means no lookup
        // ran. A second toast, such as the stores-available one, fails the count.
        assertEquals(rule, 1, ShadowToast.shownToastCount());
        assertTrue(rule, ShadowToast.getTextOfLatestToast().startsWith("currentLocationTime"));
    }

    private Location fix(double[] place, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place[0]);
        location.setLongitude(place[1]);
        location.setSpeed(speed);
        location.setAccuracy(10);
        // Advancing before stamping puts consecutive fixes ten minutes apart. The elapsed time is
        // the same value in nanoseconds, 1 ms being 1,000,000 ns.
        mTime += 10 * 60 * 1000;
        location.setTime(mTime);
        location.setElapsedRealtimeNanos(mTime * 1000000);
        return location;
    }

    private void sendFix(Location location) {
        // Clearing toasts here means the toast count covers only this fix.
        ShadowToast.reset();
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper runs the location callbacks posted by the simulated fix before
        // the test checks results.
        shadowOf(getMainLooper()).idle();
    }

    private List<Long> gpsIntervals() {
        List<Long> intervals = new ArrayList<>();
        // Collects the interval of every GPS request currently registered, so a test can tell
        // which update settings are active.
        for (LocationRequest request : shadowOf(mApp.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER)) {
            intervals.add(request.getIntervalMillis());
        }
        return intervals;
    }
}
