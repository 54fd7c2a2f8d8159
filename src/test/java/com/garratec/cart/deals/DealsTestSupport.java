/*
 * Base for the deal tests: it starts StandIn once per class, signs in the demo user before each
 * test and empties the AppUtils lists and place that an earlier test may have left. The helpers
 * open the home list with location granted and a simulated GPS fix, tap a row to open the deal
 * pager, flip to a page and find its fragment, and check the component and ad id of an Intent.
 * DeviceGeocoder is registered as a shadow by the class's Config; it answers place-name lookups
 * from a list that tests fill and that each sign-in clears.
 */
package com.garratec.cart.deals;

import static com.garratec.cart.Screens.idle;
import static com.garratec.cart.Screens.next;
import static com.garratec.cart.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.deals.DealsActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.fragments.AdsPageFragment;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Shared steps of the deal tests: sign-in (demo's before each test), the device's location and geocoder. */
@Config(shadows = DealsTestSupport.DeviceGeocoder.class)
abstract class DealsTestSupport {

    /**
     * Set afresh before each test by signInDemo.
     */
    Application app;

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Before
    public void signInDemo() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signIn(app, "demo@shop-app.example");
    }

    /** Signs in and forgets an earlier test's lists and place; the rate prompt only comes where a test asks. */
    static void signIn(Application app, String email) throws Exception {
        // ratePrompted is set before signing in, so the sign-in itself never brings up the prompt;
        // a test that wants it clears the flag afterwards.
        StandIn.state().user(email).ratePrompted = true;
        StandIn.signIn(app, email, "berry123");
        AppUtils utils = AppUtils.getInstance(app);
        utils.arrDeals.clear();
        utils.arrMyDeals.clear();
        utils.arrFilters.clear();
        utils.mUserCurrentLocation = null;
        // With an empty zip and a null location, the home screen has no earlier place to reuse.
        utils.mZipCode = "";
        DeviceGeocoder.sAddresses.clear();
    }

    /** Lets background work that must change nothing run for a second. */
    static void settle() throws InterruptedException {
        // The deadline is fixed first; the condition below turns true only once a full second has
        // passed.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end, 8000);
    }

    /** The home screen as the intent starts it, location allowed and a GPS fix in Mountain View, with its list loaded. */
    static ActivityController<HealthyDealsActivity> openHome(Application app, Intent intent) throws InterruptedException {
        // The permission is granted before setup, so the activity starts already allowed to use
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<HealthyDealsActivity> home = Robolectric.buildActivity(HealthyDealsActivity.class, intent).setup();
        // The fix is simulated after setup, once the activity exists to receive it.
        locate(app);
        // More than one row means deals arrived besides the banner row at position 0.
        waitFor(() -> ((ListView) home.get().findViewById(R.id.dealsListView)).getCount() > 1, 8000);
        return home;
    }

    static ActivityController<HealthyDealsActivity> openHome(Application app) throws InterruptedException {
        return openHome(app, new Intent(app, HealthyDealsActivity.class));
    }

    static void locate(Application app) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.418);
        fix.setLongitude(-122.08);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    static List<String> titles(Application app) {
        return AppUtils.getInstance(app).arrDeals.stream().map(DealDetail::getTitle).collect(Collectors.toList());
    }

    /** The deal pages as a tap on the deal's row of the home list opens them. */
    static DealsActivity openDeal(Application app, String title) throws InterruptedException {
        HealthyDealsActivity home = openHome(app).get();
        // A title's index in arrDeals is also its row, banner included, so Berry Crunch Granola
        // gives position 3.
        int position = titles(app).indexOf(title);
        ListView list = home.findViewById(R.id.dealsListView);
        // The position is passed as both position and id, as a real tap would; next(home) then
        // returns the intent the tap started.
        list.performItemClick(list.getChildAt(position), position, position);
        return Robolectric.buildActivity(DealsActivity.class, next(home)).setup().get();
    }

    /** Swipes to the page at the position. */
    static AdsPageFragment page(DealsActivity deals, int position) {
        ((ViewPager) deals.findViewById(R.id.ads_pager)).setCurrentItem(position, false);
        // idle() runs pending work, so the page's fragment and view exist before the fragments are
        // searched.
        idle();
        for (Fragment fragment : deals.getSupportFragmentManager().getFragments()) {
            // Each fragment in the manager is cast to a page; a page whose view is gone does not
            // count.
            AdsPageFragment page = (AdsPageFragment) fragment;
            if (page.mSelectedDealPosition == position && page.getView() != null) {
                return page;
            }
        }
        throw new AssertionError("no page " + position);
    }

    static void assertScreen(Intent intent, Class<?> screen, int adId) {
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        // An adId of 0 or less skips the deal extra, for screens that get none.
        if (adId > 0) {
            org.junit.Assert.assertEquals(adId, ((DealDetail) intent.getSerializableExtra("deal_item_extra")).getAd_id());
        }
    }

    /** The device's geocoder (Robolectric has none for names): knows the zip codes a test gives. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so the shadow and the tests share one list; signIn clears it.
         */
        static final List<Address> sAddresses = new ArrayList<>();

        static void knows(String zip, double lat, double lng) {
            Address address = new Address(Locale.US);
            address.setPostalCode(zip);
            address.setLatitude(lat);
            address.setLongitude(lng);
            sAddresses.add(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Matches the trimmed name exactly against each postal code and keeps at most
            // maxResults; an unknown zip gives an empty list.
            return sAddresses.stream().filter(a -> a.getPostalCode().equals(name.trim())).limit(maxResults).collect(Collectors.toList());
        }

        /** A fix is not turned into an address. */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
            return new ArrayList<>();
        }
    }
}
