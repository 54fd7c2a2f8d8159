/*
 * Tests NearbyPushAdActivity, the screen a nearby-store push opens. Each test first asks StandIn
 * for a push through the push-nearby URL and then opens the screen with the same extras the
 * notification carries. It checks the deal text, the number of offer rows, the click event
 * recorded on that push and the intents the two buttons start. setUp discards the AppUtils
 * singleton and signs in again, so state from one test does not leak into the next.
 */
package com.garratec.cart.background;

import static com.garratec.cart.Screens.text;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.actions.SurveyActivity;
import com.garratec.cart.activities.deals.DealDetailActivity;
import com.garratec.cart.activities.deals.NearbyPushAdActivity;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The deal screen a nearby-store push opens. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPushAdActivityTest {

    private Application mApp;

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Dropping the singleton left by an earlier test before signing in keeps cached deals and
        // the user token from carrying over.
        AppUtils._instance = null;
        StandIn.signIn(mApp, "demo@shop-app.example", "berry123");
    }

    @Test
    public void pushOpensItsDealLogsTheClickAndLeadsToTheDealScreens() throws Exception {
        JsonObject push = push("Green Basket");
        NearbyPushAdActivity screen = open(push).get();
        // The deal loads in the background, so the test waits for the title before checking any
        // other field.
        waitFor(() -> "Berry Crunch Granola".equals(text(screen, R.id.dealTitleTextView)));
        assertEquals("Whole-grain clusters", text(screen, R.id.line1TextView));
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.offersListView)).getChildCount());
        // Push ids act as a 1-based index into StandIn's pushes list: push_id 1 is element 0.
        JsonObject sent = StandIn.state().pushes.get(push.get("push_id").getAsInt() - 1);
        // The click is logged asynchronously, so the test waits for the first event before reading
        // it.
        waitFor(() -> sent.getAsJsonArray("events").size() > 0);
        JsonObject click = sent.getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("click", click.get("event_type").getAsString());
        // The ad id arrives in the event as a string, "101", while the detail intent below carries
        // it as an int.
        assertEquals("101", click.get("ad_id").getAsString());

        screen.findViewById(R.id.right_button).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DealDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, ((DealDetail) detail.getSerializableExtra("deal_item_extra")).getAd_id());
        // The flag tells the detail screen it was reached from a nearby push; the default of false
        // would make a missing extra fail here.
        assertTrue(detail.getBooleanExtra("from_nearby_push_ad", false));

        screen.findViewById(R.id.btn_surevey).performClick();
        Intent survey = shadowOf(screen).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        // The default of -1 makes a missing extra fail; the survey must open at action position 0.
        assertEquals(0, survey.getIntExtra("action_item_position", -1));
    }

    @Test
    public void resumeKeepsOneRowPerOfferAndASecondPushShowsItsOwnDeal() throws Exception {
        ActivityController<NearbyPushAdActivity> first = open(push("Green Basket"));
        waitFor(() -> "Berry Crunch Granola".equals(text(first.get(), R.id.dealTitleTextView)));
        // A pause and resume must not add the offers a second time, so the row count stays at 1.
        first.pause().resume();
        assertEquals(1, ((LinearLayout) first.get().findViewById(R.id.offersListView)).getChildCount());

        // A second push for another store must show that store's deal, not the one loaded for the
        // first screen.
        NearbyPushAdActivity second = open(push("Bay Grocers")).get();
        waitFor(() -> "Green Valley Almond Milk".equals(text(second, R.id.dealTitleTextView)));
        assertEquals("Green Valley Almond Milk", text(second, R.id.dealTitleTextView));
    }

    /** Asks the stand-in for a push near the store, as Locationer does. */
    private JsonObject push(String store) throws Exception {
        // Only spaces in the store name are encoded, so "Green Basket" becomes "Green%20Basket".
        // The coordinates and push token are fixed values.
        String reply = new WebServiceClient().doGet(AppConstants.GET_PUSH_NEARBY_URL + "token=" + AppUtils.getCurrentUserToken(mApp)
                + "&store_name=" + store.replace(" ", "%20") + "&lat=33.85&long=-117.78&push_token=t");
        return JsonParser.parseString(reply).getAsJsonObject();
    }

    /** Opens the screen as the push notification does. */
    private ActivityController<NearbyPushAdActivity> open(JsonObject push) {
        // The ad and push ids and both coordinates are passed as strings, taken from the push
        // reply.
        Intent intent = new Intent(mApp, NearbyPushAdActivity.class)
                .putExtra("push_notification_ad_id", push.get("ad_id").getAsString())
                .putExtra("push_id", push.get("push_id").getAsString())
                .putExtra("lat", "33.85")
                .putExtra("long", "-117.78");
        return Robolectric.buildActivity(NearbyPushAdActivity.class, intent).setup();
    }
}
