package com.garratec.cart.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.cart.StandIn;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.utils.AppUtils;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeDealsTest {

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.signIn(app, "demo@shop-app.example", "berry123");
        AppUtils utils = AppUtils.getInstance(app);
        utils.arrDeals.clear();
        utils.mUserCurrentLocation = null;
        utils.mZipCode = "";
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsDealsNearTheFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HealthyDealsActivity activity = Robolectric.buildActivity(HealthyDealsActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.418);
        fix.setLongitude(-122.08);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        ListView list = activity.findViewById(com.berrycart.R.id.dealsListView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("ROW " + AppUtils.getInstance(app).arrDeals.get(i).getTitle() + " " + AppUtils.getInstance(app).arrDeals.get(i).getDistance());
        }
        System.out.println("EVENTS " + StandIn.state().events);
    }

    @Test
    public void zipDialog() throws Exception {
        HealthyDealsActivity activity = Robolectric.buildActivity(HealthyDealsActivity.class).setup().get();
        activity.onRequestPermissionsResult(102, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText zip = d.findViewById(com.berrycart.R.id.editTextDialogUserInput);
        zip.setText("94043");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = activity.findViewById(com.berrycart.R.id.dealsListView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("ZROW " + AppUtils.getInstance(app).arrDeals.get(i).getTitle() + " " + AppUtils.getInstance(app).arrDeals.get(i).getDistance());
        }
        System.out.println("ZLOC " + AppUtils.getInstance(app).mUserCurrentLocation + " " + AppUtils.getInstance(app).mZipCode);
    }
}
