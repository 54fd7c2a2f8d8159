/*
 * Robolectric tests that drive the older home screen, HealthyDealsActivityOld, and the older
 * scanner screen, ScanBarcodeActivityOld, through their lifecycles after signing in through
 * StandIn. openHome builds the home screen on top of signedIn, which first clears the shared
 * AppUtils lists and location. It then grants fine location, simulates a GPS fix and waits until
 * deals and filters arrive, so each home test starts from a loaded list. The tests click through
 * list rows, the filter popup and lifecycle steps. They assert on screen titles, live Timer
 * threads, reloaded deal details and the tag ids recorded in StandIn's event log.
 */
package com.garratec.cart.activities;

import static com.garratec.cart.Screens.next;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.deals.DealDetailActivity;
import com.garratec.cart.activities.deals.DealsActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivityOld;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.scanner.ScanBarcodeActivityOld;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppUtils;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The earlier home and redeem screens, kept in the manifest, still open as their newer twins are opened. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @BeforeClass
    public static void startWebService() {
        // StandIn is started once for the whole class, before any test, since every test signs in
        // through it.
        StandIn.start();
    }

    @Test
    public void earlierHomeAndRedeemScreensOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These permissions are granted before either screen is built, so their setup already sees
        // location, camera and storage as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        StandIn.signIn(app, "demo@shop-app.example", "berry123");

        Activity home = Robolectric.buildActivity(HealthyDealsActivityOld.class,
                new Intent(app, HealthyDealsActivityOld.class)).setup().get();
        Intent redeemIntent = new Intent(app, ScanBarcodeActivityOld.class)
                .putExtra("FROM_AD_DETAIL", false).putExtra("DISABLE_NEXT", false);
        Activity redeem = Robolectric.buildActivity(ScanBarcodeActivityOld.class, redeemIntent).setup().get();
        // Idling the main looper runs the work that setup posted, so the title views hold their
        // final text before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.title_activity_healthy_deals), title(home));
        assertEquals(app.getString(R.string.title_activity_scan_barcode), title(redeem));
    }

    @Test
    public void earlierHomeStopsItsLocationFallbackTimerWithTheScreen() throws Exception {
        // Counts Timer threads before the screen exists. The final wait compares against this
        // baseline rather than zero, so timers left by other code do not fail the test.
        int before = timerThreads();
        Application app = signedIn();
        ActivityController<HealthyDealsActivityOld> home = Robolectric.buildActivity(HealthyDealsActivityOld.class).setup();
        // The grant and the result callback both happen while the screen is paused, which is the
        // order a device delivers them in.
        home.pause(); // the location prompt, which the user allows
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.get().onRequestPermissionsResult(102, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The test ends only once the Timer thread count is back at the starting figure. Any timer
        // the screen starts during the grant or these resume and pause cycles must therefore end
        // when the screen is destroyed.
        home.resume().pause().resume().pause().stop().destroy();
        waitFor(() -> timerThreads() <= before);
    }

    @Test
    public void earlierHomeTakesTheNewActionOfADealWhoseDetailIsLoaded() throws Exception {
        // openHome returns with more than three deals loaded, so row and index 3 exist.
        ActivityController<HealthyDealsActivityOld> controller = openHome();
        HealthyDealsActivityOld home = controller.get();
        ListView list = home.findViewById(R.id.dealsListView);
        list.performItemClick(list.getChildAt(3), 3, 3);
        DealsActivity deals = Robolectric.buildActivity(DealsActivity.class, next(home)).setup().get();
        deals.findViewById(R.id.right_button).performClick();
        Robolectric.buildActivity(DealDetailActivity.class, next(deals)).setup();
        // shown is the same list object as AppUtils' arrDeals, so the waits below see entries that
        // the screen later replaces.
        List<DealDetail> shown = AppUtils.getInstance(home).arrDeals;
        waitFor(() -> shown.get(3).isInfoLoaded(), 8000);
        DealDetail loaded = shown.get(3);
        // The service's detail has three actions, so removing index 2 leaves the cached entry with
        // two. That makes it stale while it still reports its info as loaded.
        loaded.getActions().remove(2); // loaded before the service added the deal's last action

        // Resuming is the trigger under test. The screen must put a new DealDetail at index 3, not
        // patch the old one, which is why the wait checks identity and then counts three actions.
        controller.pause().resume();
        waitFor(() -> shown.get(3) != loaded, 8000);
        assertEquals(3, shown.get(3).getActions().size());
        assertTrue(shown.get(3).isInfoLoaded());
    }

    @Test
    public void earlierHomeKeepsTheOtherTagsWhenOneIsUnchecked() throws Exception {
        HealthyDealsActivityOld home = openHome().get();
        ServiceState state = StandIn.state();
        // Marks where the event log ends now, so only events produced by this test's clicks are
        // searched.
        int from = state.events.size();
        home.findViewById(R.id.right_button).performClick();
        ExpandableListView groups = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.scroller);
        // getFlatListPosition turns a packed group or child position into the row index that
        // performItemClick takes. Clicking group 1 here expands it, and only then do its children
        // get rows.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        // Checking tags 2, 1 and 12 and then unchecking 1 leaves tags 2 and 12. The wait compares
        // strings, so the event must carry exactly "2,12".
        for (int child : new int[] {1, 0, 11, 0}) { // Gluten-Free (tag 2), Organic (1), B-Corp (12), Organic off
            groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child)), child);
        }
        waitFor(() -> {
            // Reads the log under the state object's monitor, because events can arrive from other
            // threads while the test waits.
            synchronized (state) {
                return state.events.subList(from, state.events.size()).stream()
                        .anyMatch(e -> e.has("tag_ids") && e.get("tag_ids").getAsString().equals("2,12"));
            }
        }, 8000);
    }

    /**
     * Clears deals, filters and the stored location in the AppUtils singleton. Otherwise data left
     * by an earlier test could satisfy openHome's wait before this screen has loaded anything.
     */
    private static Application signedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.signIn(app, "demo@shop-app.example", "berry123");
        AppUtils.getInstance(app).arrDeals.clear();
        AppUtils.getInstance(app).arrFilters.clear();
        AppUtils.getInstance(app).mUserCurrentLocation = null;
        return app;
    }

    /** The earlier home, location allowed and a GPS fix in Mountain View, with its list and filters loaded. */
    private static ActivityController<HealthyDealsActivityOld> openHome() throws Exception {
        Application app = signedIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<HealthyDealsActivityOld> home = Robolectric.buildActivity(HealthyDealsActivityOld.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.418);
        fix.setLongitude(-122.08);
        // Stamping the fix with the current time makes it read as a current position, not an old
        // one.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // More than three deals are needed for the click at index 3, and at least one filter is
        // needed for the tag popup.
        waitFor(() -> AppUtils.getInstance(app).arrDeals.size() > 3 && !AppUtils.getInstance(app).arrFilters.isEmpty(), 8000);
        return home;
    }

    private static int timerThreads() {
        // java.util.Timer names its threads "Timer-0", "Timer-1" and so on, so this counts the
        // Timer threads alive in the process.
        return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static String title(Activity activity) {
        // Both older screens show their title in titleTextView, so one helper serves both asserts.
        return ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
    }
}
