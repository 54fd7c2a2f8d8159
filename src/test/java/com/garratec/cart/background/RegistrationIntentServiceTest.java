/*
 * Runs RegistrationIntentService under Robolectric against the StandIn service and checks both
 * outcomes of push registration. The success case compares the token InstanceID yields for the
 * default sender id with the one AppUtils keeps, then with the device record on the server user
 * and with the sentTokenToServer preference. The failure case makes StandIn unavailable, waits for
 * the registrationComplete local broadcast and checks that the preference now holds false. Both
 * tests null AppUtils._instance before signing in, so neither reuses the AppUtils instance of an
 * earlier test.
 */
package com.garratec.cart.background;

import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.services.RegistrationIntentService;
import com.garratec.cart.utils.AppUtils;
import com.google.android.gms.iid.InstanceID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration: the InstanceID token is stored and sent to the service. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Test
    public void tokenIsStoredAndRegisteredWithTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils._instance = null;
        StandIn.signIn(app, "demo@shop-app.example", "berry123");
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
                .create().handleIntent();

        // Asks InstanceID again with the same sender id and the "GCM" scope; the asserts rely on
        // it returning the same token the service received.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(token, AppUtils.getRegistrationId(app));
        ServiceState.User user = StandIn.state().user("demo@shop-app.example");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The send to the server can finish after handleIntent returns, so the preference is
        // awaited before the device record and the flag are read.
        waitFor(() -> prefs.contains("sentTokenToServer"));
        assertEquals(token, user.device.get("google_token"));
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
    }

    @Test
    public void aFailedRegistrationIsNotKeptAsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils._instance = null;
        StandIn.signIn(app, "demo@shop-app.example", "berry123");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // an earlier token was sent
        prefs.edit().putBoolean("sentTokenToServer", true).apply();
        // A one-element array lets the anonymous receiver set a flag that the lambda below can
        // read, since captured locals must be effectively final.
        boolean[] complete = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] = true;
            }
        }, new IntentFilter("registrationComplete"));
        // From here StandIn calls fail; the finally block turns it back even if the wait throws,
        // so later tests get a working service.
        StandIn.start().setUnavailable(true);
        try {
            Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
                    .create().handleIntent();
            waitFor(() -> complete[0]);
        } finally {
            StandIn.start().setUnavailable(false);
        }
        // The default of true makes this fail if the key was removed instead of set to false, so
        // only a stored false passes.
        assertFalse(prefs.getBoolean("sentTokenToServer", true));
    }
}
