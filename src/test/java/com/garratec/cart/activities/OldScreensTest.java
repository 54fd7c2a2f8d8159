package com.garratec.cart.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.deals.HealthyDealsActivityOld;
import com.garratec.cart.scanner.ScanBarcodeActivityOld;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The earlier home and redeem screens, kept in the manifest, still open as their newer twins are opened. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @BeforeClass
    public static void startWebService() {
        StandIn.start();
    }

    @Test
    public void earlierHomeAndRedeemScreensOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        StandIn.signIn(app, "demo@shop-app.example", "berry123");

        Activity home = Robolectric.buildActivity(HealthyDealsActivityOld.class,
                new Intent(app, HealthyDealsActivityOld.class)).setup().get();
        Intent redeemIntent = new Intent(app, ScanBarcodeActivityOld.class)
                .putExtra("FROM_AD_DETAIL", false).putExtra("DISABLE_NEXT", false);
        Activity redeem = Robolectric.buildActivity(ScanBarcodeActivityOld.class, redeemIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.title_activity_healthy_deals), title(home));
        assertEquals(app.getString(R.string.title_activity_scan_barcode), title(redeem));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
    }
}
