/*
 * Drives the store list and where-to-buy screens under Robolectric. A Geocoder shadow maps a few
 * fixed places to addresses, and the LocationManager shadow is either fed fixes or has its
 * providers switched off. A test grants or withholds the location permission, builds the activity,
 * then gives a fix or types a zip code into the screen's zip dialog. It then polls with waitFor
 * until the list or the Google map fills, and compares row texts, marker titles and the camera
 * target. Pausing and resuming the controller stands for the user coming back, and several tests
 * check that this reloads the stores without doubling markers.
 */
package com.garratec.cart.stores;

import static com.garratec.cart.Screens.clickText;
import static com.garratec.cart.Screens.ok;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.StoresListActivity;
import com.garratec.cart.activities.WhereToBuyActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Stores near the user (list and map) and where to buy a deal, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoresTest.ZipGeocoder.class)
public class StoresTest {

    /** The device's geocoder here (Robolectric's finds nothing): two US zip codes, one of Paris, their centres and a US town without a zip code. */
    @Implements(Geocoder.class)
    public static class ZipGeocoder {
        /**
         * Each row holds a zip code, a latitude and a longitude. Only 75001 gets country FR, and
         * 92808's row also supplies the town returned for Anaheim.
         */
        private static final double[][] ZIPS = {{92808, 33.8584, -117.7449}, {94043, 37.4056, -122.0775}, {75001, 48.8606, 2.3376}};

        /**
         * Builds a one-element mutable list from a row. The country is FR only for 75001, the
         * postal code is the row's first value as a whole number, and the position is the row's
         * centre.
         */
        private static List<Address> address(double[] zip) {
            Address address = new Address(Locale.US);
            address.setCountryCode(zip[0] == 75001 ? "FR" : "US");
            address.setPostalCode("" + (int) zip[0]);
            address.setLatitude(zip[1]);
            address.setLongitude(zip[2]);
            return new ArrayList<>(Arrays.asList(address));
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Only latitude is compared, and only the two US rows compete. A latitude of 37.40 is
            // 0.0056 from 94043 and 3.54 from 92808, so it gives 94043, while 33.85 gives 92808;
            // the Paris row is never returned here.
            return address(Math.abs(lat - ZIPS[0][1]) < Math.abs(lat - ZIPS[1][1]) ? ZIPS[0] : ZIPS[1]);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // A name equal to a zip code returns that zip's address, and Anaheim returns 92808's
            // address with no postal code. Any other name, such as 00000, returns an empty list.
            for (double[] zip : ZIPS) {
                if (name.equals("" + (int) zip[0])) {
                    return address(zip);
                }
            }
            List<Address> town = address(ZIPS[0]);
            town.get(0).setPostalCode(null);
            return name.equals("Anaheim") ? town : new ArrayList<>();
        }
    }

    private Context mContext;
    /**
     * Taken from the application in each set-up; giveFix and the provider switches work through
     * its shadow.
     */
    private LocationManager mLocationManager;

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Before
    public void signIn() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Cleared before signing in so each test gets a new AppUtils instance;
        // aZipCodeFindsTheStoresWhenTheLocationIsOff later reads the zip code stored on it.
        AppUtils._instance = null;
        StandIn.signIn(mContext, "demo@shop-app.example", "berry123");
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private void grantLocation() {
        // Granted on the application shadow before the screen asks. Tests that skip this see the
        // permission request or the zip-code path instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void giveFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamping the fix with the current wall time and elapsed real time makes it look like a
        // fresh reading.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Robolectric's shadow LocationManager passes the simulated fix to the listeners
        // registered for its provider.
        shadowOf(mLocationManager).simulateLocation(location);
    }

    private static GoogleMap map(FragmentActivity activity) {
        // A one-slot array lets the lambda store the map. Idling the main looper runs the
        // getMapAsync callback; if it never ran, the slot stays null.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each position gets a fresh view from the adapter, with no recycled view passed in,
            // and the text of the child with the given id is read.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Joins title and snippet as "title / address", the form the tests compare against.
            titles.add(marker.getTitle() + " / " + marker.getSnippet());
        }
        return titles;
    }

    /** A progress dialog is up. */
    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Robolectric keeps dismissed dialogs in the shown list, so isShowing is checked as
            // well.
            if (dialog.isShowing() && dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    private static AlertDialog zipDialog() {
        AlertDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The zip dialog is recognised by its input field. The loop keeps the last one still
            // showing, and null means none is up.
            if (dialog.isShowing() && dialog.findViewById(R.id.editTextDialogUserInput) != null) {
                shown = (AlertDialog) dialog;
            }
        }
        return shown;
    }

    @Test
    public void storesNearTheUserAreListedAndMappedAndOpenTheirDeals() throws Exception {
        grantLocation();
        // Permission is granted before setup. The fix near 94043 comes only after the screen is up
        // and the main looper is idle.
        ActivityController<StoresListActivity> controller = Robolectric.buildActivity(StoresListActivity.class).setup();
        StoresListActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        giveFix(37.40, -122.08);
        ListView list = activity.findViewById(R.id.storesListView);
        GoogleMap map = map(activity);
        // Polls until the list has rows and the map holds all three markers.
        waitFor(() -> list.getAdapter().getCount() > 0 && map.getMarkers().size() == 3, 4000);

        // chains nearest first with their rebates; the chains' locations within 50 miles on the map
        assertEquals(Arrays.asList("Bay Grocers", "Green Basket", "Fresh Fields Market"), rows(list, R.id.titleTextView));
        assertEquals(Arrays.asList("2 rebates", "3 rebates", "4 rebates"), rows(list, R.id.adsCountTextView));
        assertEquals(Arrays.asList("Bay Grocers / 1500 Shoreline Blvd, Mountain View, CA, 94043",
                "Green Basket / 250 Castro St, Mountain View, CA, 94043",
                "Fresh Fields Market / 4800 Foothill Expy, Los Altos, CA, 94022"), titles(map));
        // The camera sits on 94043's centre, 37.4056, not on the fix at 37.40, so the map is aimed
        // at the geocoded zip centre.
        assertEquals(37.4056, map.getCameraPosition().target.latitude, 1e-6);

        // back on the screen the stores are loaded again: the map keeps one marker per store
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        // Moving the camera to 0,0 first lets the wait detect the reload recentring the map. Three
        // markers afterwards means the earlier markers were not kept alongside new ones.
        controller.pause().resume();
        waitFor(() -> map.getCameraPosition().target.latitude != 0, 4000);
        assertEquals(3, map.getMarkers().size());

        // Row 0, Bay Grocers, opens the deals screen with parent store id 40.
        shadowOf(list).performItemClick(0);
        Intent deals = shadowOf(activity).getNextStartedActivity();
        assertEquals(HealthyDealsActivity.class.getName(), deals.getComponent().getClassName());
        assertEquals("40", deals.getStringExtra("extra_parent_store_id"));
    }

    @Test
    public void aZipCodeFindsTheStoresWhenTheLocationIsOff() throws Exception {
        // Both providers are off and no permission is granted, and in that state the screen shows
        // the zip dialog.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StoresListActivity activity = Robolectric.buildActivity(StoresListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // an unknown zip code: the retry dialog, whose Retry asks again
        AlertDialog zip = zipDialog();
        ((EditText) zip.findViewById(R.id.editTextDialogUserInput)).setText("00000");
        // The geocoder knows no place named 00000 and returns nothing, so the dialog titled
        // zipcode_not_found follows. Its positive button brings the zip dialog back.
        zip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.zipcode_not_found), shadowOf(retry).getTitle());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        zip = zipDialog();
        ((EditText) zip.findViewById(R.id.editTextDialogUserInput)).setText("92808");
        // 92808 resolves to its centre; the list fills with the three stores for it, and the zip
        // code is kept on AppUtils.
        zip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = activity.findViewById(R.id.storesListView);
        waitFor(() -> list.getAdapter().getCount() > 0, 4000);
        assertEquals(Arrays.asList("Fresh Fields Market", "Green Basket", "Value Mart"), rows(list, R.id.titleTextView));
        assertEquals("92808", AppUtils.getInstance(mContext).mZipCode);
    }

    @Test
    public void theLocationIsLookedForAgainWhenTheUserComesBack() throws Exception {
        grantLocation();
        ActivityController<StoresListActivity> controller = Robolectric.buildActivity(StoresListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and resume happen before any fix, yet the list still fills from the fix given
        // afterwards.
        controller.pause().resume();
        giveFix(37.40, -122.08);
        ListView list = controller.get().findViewById(R.id.storesListView);
        waitFor(() -> list.getAdapter().getCount() > 0, 4000);
    }

    /** A zip code of Paris, then a town without one: each time the zip code is asked again, nothing left loading. */
    @Test
    public void aPlaceWithoutAUsZipCodeAsksAgain() throws Exception {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StoresListActivity activity = Robolectric.buildActivity(StoresListActivity.class).setup().get();
        // Waits out any initial progress dialog, so the loop's check sees only what each place
        // leaves behind.
        waitFor(() -> !loading(), 4000);
        // 75001 resolves to a FR address and Anaheim to one with no postal code. Both must end at
        // the not-found dialog with no progress dialog still showing.
        for (String place : new String[] {"75001", "Anaheim"}) {
            AlertDialog zip = zipDialog();
            ((EditText) zip.findViewById(R.id.editTextDialogUserInput)).setText(place);
            zip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.zipcode_not_found), shadowOf(retry).getTitle());
            assertFalse(loading());
            retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The user left before any location was found: 10 s later the screen's zip code reminder must not come up. */
    @Test
    public void theZipCodeReminderEndsWithTheScreen() throws Exception {
        grantLocation();
        // The screen goes through pause, stop and destroy before any fix arrives.
        Robolectric.buildActivity(StoresListActivity.class).setup().pause().stop().destroy();
        // Thread.sleep takes milliseconds, so this sleeps 12 s, past the 10 s reminder. Idling the
        // main looper then runs anything due, and no zip dialog may be showing.
        Thread.sleep(12000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(zipDialog());
    }

    /** Recentring the map before any location is known, then giving a zip code: the map goes there. */
    @Test
    public void theMapRecentresOnTheZipCodeGivenLater() throws Exception {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<StoresListActivity> controller = Robolectric.buildActivity(StoresListActivity.class).setup();
        StoresListActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the zip dialog leaves the screen with no location. The recentre action is
        // then used while none is known.
        zipDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ok();
        activity.findViewById(R.id.map_button).performClick();
        clickText(activity, activity.getString(R.string.stores_recenter));

        // Coming back brings the zip dialog up again. 92808 must move the camera to 33.8584, the
        // centre of that zip code.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog zip = zipDialog();
        ((EditText) zip.findViewById(R.id.editTextDialogUserInput)).setText("92808");
        zip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() > 0 && map.getCameraPosition().target.latitude != 0, 4000);
        assertEquals(33.8584, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void aDeniedLocationPermissionIsExplainedAndClosesTheScreen() throws Exception {
        ActivityController<StoresListActivity> controller = Robolectric.buildActivity(StoresListActivity.class).setup();
        StoresListActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no permission granted, the screen first requests fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered by hand. After the resume, the explanation shows in the
        // DialogFragment tagged "dialog", and its positive button finishes the screen.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog denied = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals(activity.getString(R.string.permissions_not_granted), ((TextView) denied.findViewById(android.R.id.message)).getText().toString());
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whereToBuyListsAndMapsTheNearbyStoresCarryingTheDeal() throws Exception {
        DealDetail deal = new DealDetail();
        // The deal goes in as deal_item_extra with only its ad id set.
        deal.setAd_id(102);
        ActivityController<WhereToBuyActivity> controller = Robolectric.buildActivity(WhereToBuyActivity.class,
                new Intent(mContext, WhereToBuyActivity.class).putExtra("deal_item_extra", deal)).setup();
        WhereToBuyActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // the user grants the permission asked for; the screen resumes and waits for a fix
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Grants the permission first and then reports it, as after the user accepts. The fix at
        // 33.85 that follows the resume is geocoded to 92808.
        grantLocation();
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        giveFix(33.85, -117.75);

        ListView list = activity.findViewById(R.id.storesListView);
        GoogleMap map = map(activity);
        waitFor(() -> list.getAdapter().getCount() > 0, 4000);
        assertTrue(map.isMyLocationEnabled());
        // Only two stores come back; each appears in the list and on the map with the same
        // address.
        assertEquals(Arrays.asList("Green Basket", "Value Mart"), rows(list, R.id.titleTextView));
        assertEquals(Arrays.asList("2400 Berry Ln, Anaheim, CA, 92807", "800 Orchard Ave, Anaheim, CA, 92807"),
                rows(list, R.id.addressTextView));
        assertEquals(Arrays.asList("Green Basket / 2400 Berry Ln, Anaheim, CA, 92807",
                "Value Mart / 800 Orchard Ave, Anaheim, CA, 92807"), titles(map));

        // back on the screen, a new fix loads the stores again: one marker per store
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        // As on the store list, a reload after resume plus a new fix must leave exactly one marker
        // per store.
        controller.pause().resume();
        giveFix(33.86, -117.75);
        waitFor(() -> map.getCameraPosition().target.latitude != 0, 4000);
        assertEquals(2, map.getMarkers().size());
    }
}
