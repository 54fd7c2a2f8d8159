package com.garratec.cart.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.StoresListActivity;
import com.garratec.cart.utils.AppUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoresTest.ZipGeocoder.class)
public class StoresTest {

    /** The device's geocoder for these tests: knows two US zip codes and their centre points. */
    @Implements(Geocoder.class)
    public static class ZipGeocoder {
        private static final String[][] ZIPS = {{"92808", "33.8584", "-117.7449"}, {"94043", "37.4056", "-122.0775"}};

        private static List<Address> address(String[] zip) {
            Address a = new Address(Locale.US);
            a.setCountryCode("US");
            a.setPostalCode(zip[0]);
            a.setLatitude(Double.parseDouble(zip[1]));
            a.setLongitude(Double.parseDouble(zip[2]));
            return new ArrayList<>(Collections.singletonList(a));
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            String[] nearest = ZIPS[0];
            for (String[] zip : ZIPS) {
                if (Math.abs(Double.parseDouble(zip[1]) - lat) < Math.abs(Double.parseDouble(nearest[1]) - lat)) {
                    nearest = zip;
                }
            }
            return address(nearest);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            for (String[] zip : ZIPS) {
                if (zip[0].equals(name.trim())) {
                    return address(zip);
                }
            }
            return new ArrayList<>();
        }
    }

    private Context mContext;

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Before
    public void signIn() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AppUtils._instance = null;
        StandIn.signIn(mContext, "demo@shop-app.example", "berry123");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void storesNearTheUsersLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<StoresListActivity> controller = Robolectric.buildActivity(StoresListActivity.class).setup();
        StoresListActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix(37.40, -122.08));
        final ListView list = activity.findViewById(R.id.storesListView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.titleTextView)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.adsCountTextView)).getText());
        }
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapview);
        System.out.println("dialog " + ShadowAlertDialog.getLatestAlertDialog());
    }
}
