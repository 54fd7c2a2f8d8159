/*
 * Exercises HealthyDealsActivity against StandIn: the order of deals near a GPS fix or a typed zip
 * code, filtering by store and tag through the popover's expandable list, the rate dialog, and
 * what the screen does when the account is rejected or disabled. Expected lists are built with
 * banner(), because each one begins with the banner row. Filters are changed with tap(), which
 * expands a group and then picks a child, and results are awaited on AppUtils.arrDeals through
 * titles(). Tests that change the service user restore it in finally.
 */
package com.garratec.cart.deals;

import static com.garratec.cart.Screens.click;
import static com.garratec.cart.Screens.idle;
import static com.garratec.cart.Screens.next;
import static com.garratec.cart.Screens.text;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.BannerViewActivity;
import com.garratec.cart.activities.ContactUsActivity;
import com.garratec.cart.activities.WelcomePagesActivity;
import com.garratec.cart.activities.deals.DealDetailActivity;
import com.garratec.cart.activities.deals.DealsActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppUtils;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home deals list: location, its rows, filters, the rate prompt, the account check. */
@RunWith(RobolectricTestRunner.class)
public class HomeDealsTest extends DealsTestSupport {

    /**
     * After the banner, this is ad 102, 104, 101, 105, 103.
     */
    private static final List<String> NEAR_MOUNTAIN_VIEW = banner("Green Valley Almond Milk", "Bay Kombucha",
            "Berry Crunch Granola", "Cocoa Dream Bites", "Sunny Oat Bars");

    @Test
    public void listsTheDealsNearTheFixAndOpensThem() throws Exception {
        AppUtils.mCurrentUser.setEarned_cash(0); // stale until the profile refresh
        // The zeroed user is stored, so the earned-cash assert below passes only if the profile
        // refresh replaced it.
        AppUtils.getInstance(app).setCurrentUser(new Gson().toJson(AppUtils.mCurrentUser));
        HealthyDealsActivity home = openHome(app).get();

        assertEquals(NEAR_MOUNTAIN_VIEW, titles(app));
        ListView list = home.findViewById(R.id.dealsListView);
        // Row 0 is the banner, so row 1 is the first deal.
        View row = list.getChildAt(1);
        assertEquals("Green Valley Almond Milk", text(row, R.id.titleTextView));
        assertEquals("$1.25 Savings", text(row, R.id.offerValueTextView));
        ImageView thumb = row.findViewById(R.id.thumbImageView);
        waitFor(() -> thumb.getDrawable() != null, 8000);
        assertNotNull("image from the stand-in", thumb.getDrawable());
        // The user's earned cents divided by 100 give the dollars the app keeps, e.g. 250 cents
        // become 2.5.
        assertEquals(StandIn.state().user("demo@shop-app.example").earnedCents / 100.0, AppUtils.mCurrentUser.getEarned_cash(), 0.001);

        list.performItemClick(row, 1, 1);
        Intent page = next(home);
        assertScreen(page, DealsActivity.class, 102);
        // The page intent carries the row position, 1, along with ad 102.
        assertEquals(1, page.getIntExtra("deal_item_position", -1));
        // The banner row opens BannerViewActivity without a deal, so 0 skips the ad id check.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent bannerPage = next(home);
        assertScreen(bannerPage, BannerViewActivity.class, 0);
        BannerViewActivity banner = Robolectric.buildActivity(BannerViewActivity.class, bannerPage).setup().get();
        assertEquals("https://www.shop-app.example/invite", shadowOf((WebView) banner.findViewById(R.id.bannerWebView)).getLastLoadedUrl());
    }

    @Test
    public void zipCodeLocatesTheDealsWhenLocationIsRefused() throws Exception {
        // The geocoder shadow knows only the zips a test registers.
        DeviceGeocoder.knows("94043", 37.422, -122.0841);
        HealthyDealsActivity home = Robolectric.buildActivity(HealthyDealsActivity.class).setup().get();
        // Answering the permission request as denied makes the screen ask for a zip code in a
        // dialog.
        home.onRequestPermissionsResult(102, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("94043");
        // The zip's point is close to the GPS fix, so the expected list matches the located case.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(app).size() > 1, 8000);
        assertEquals(NEAR_MOUNTAIN_VIEW, titles(app));

        DeviceGeocoder.knows("92808", 33.859, -117.742);
        ExpandableListView groups = openFilter(home);
        tap(groups, 2, -1); // the Zip Code group asks again
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("92808");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait also requires a list that differs from the first one, so the old list is not
        // read before the reload lands.
        waitFor(() -> titles(app).size() > 1 && !titles(app).equals(NEAR_MOUNTAIN_VIEW), 8000);
        // Around the second point, ads 101 and 103 lead the order.
        assertEquals(banner("Berry Crunch Granola", "Sunny Oat Bars", "Bay Kombucha", "Cocoa Dream Bites",
                "Green Valley Almond Milk"), titles(app));
    }

    @Test
    public void filtersByStoreAndTagAndClearingRestoresTheList() throws Exception {
        ActivityController<HealthyDealsActivity> controller = openHome(app);
        HealthyDealsActivity home = controller.get();
        ExpandableListView groups = openFilter(home);
        assertEquals("Bay Grocers", AppUtils.getInstance(app).arrFilters.get(0).getStore_name()); // nearest first
        // Group 0, child 0 picks the first store, which leaves two deals after the banner.
        tap(groups, 0, 0);
        waitFor(() -> titles(app).size() == 3, 8000);
        assertEquals(banner("Green Valley Almond Milk", "Bay Kombucha"), titles(app));
        assertEquals("Bay Grocers", text(home, R.id.titleTextView));
        Button filter = home.findViewById(R.id.right_button);
        // Index 2 of getCompoundDrawables is the right-hand drawable, the badge shown while a
        // filter is set.
        assertNotNull("filter badge", filter.getCompoundDrawables()[2]);
        tap(groups, 1, 4); // Dairy-Free, tag 5
        // Store and tag combine, leaving one deal after the banner.
        waitFor(() -> titles(app).size() == 2, 8000);

        // back from a deal page, a new fix keeps the filter and the popover its Clear All
        ListView list = home.findViewById(R.id.dealsListView);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Row 1 is opened and the activity is taken through a full stop and restart, as when the
        // user comes back from the pages.
        controller.pause().stop().restart().start().resume();
        // A new fix after the restart must keep the filter; settle() gives any reload time to land
        // before the list is read.
        locate(app);
        settle();
        assertEquals(banner("Green Valley Almond Milk"), titles(app));
        filter.performClick();
        View clearAll = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnClearAllFilters);
        assertTrue(clearAll.isShown());

        clearAll.performClick();
        // Clearing brings back the full list, then the badge and the default title are checked.
        waitFor(() -> titles(app).size() == NEAR_MOUNTAIN_VIEW.size(), 8000);
        assertEquals(NEAR_MOUNTAIN_VIEW, titles(app));
        assertNull(filter.getCompoundDrawables()[2]);
        assertEquals(home.getString(R.string.title_activity_healthy_deals), text(home, R.id.titleTextView));
    }

    @Test
    public void filterPopoverReopenedWithAnOpenGroupFitsBelowItsButton() throws Exception {
        HealthyDealsActivity home = openHome(app).get();
        ExpandableListView groups = openFilter(home);
        tap(groups, 1, -1); // the twelve product attributes
        shadowOf(app).getLatestPopupWindow().dismiss(); // a tap outside closes it
        View filter = home.findViewById(R.id.right_button);
        filter.performClick();
        idle();
        int[] at = new int[2];
        filter.getLocationOnScreen(at);
        // The space below is the screen height minus the button's top and its height, e.g. 1920 -
        // 100 - 80 leaves 1740 px, and the open group list must fit in it.
        int below = app.getResources().getDisplayMetrics().heightPixels - at[1] - filter.getHeight();
        assertTrue(groups.getHeight() + " > " + below, groups.getHeight() <= below);
    }

    @Test
    public void aStoreFromTheStoresListOpensItsDeals() throws Exception {
        // A store id extra makes the screen start filtered to one store, as the title and badge
        // below show.
        HealthyDealsActivity home = openHome(app, new Intent(app, HealthyDealsActivity.class).putExtra("extra_parent_store_id", "40")).get();
        // Filters load apart from the deals, so arrFilters is awaited before the list is compared.
        waitFor(() -> !AppUtils.getInstance(app).arrFilters.isEmpty(), 8000);
        assertEquals(banner("Green Valley Almond Milk", "Bay Kombucha"), titles(app));
        assertEquals("Bay Grocers", text(home, R.id.titleTextView));
        assertNotNull("filter badge", ((Button) home.findViewById(R.id.right_button)).getCompoundDrawables()[2]);
        openFilter(home);
        assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnClearAllFilters).isShown());
    }

    @Test
    public void uncheckingATagKeepsTheOtherTags() throws Exception {
        ExpandableListView groups = openFilter(openHome(app).get());
        tap(groups, 1, 1); // Gluten-Free, tag 2
        waitFor(() -> titles(app).size() == 2, 8000);
        tap(groups, 1, 0); // Organic, tag 1
        waitFor(() -> titles(app).size() == 1, 8000);
        tap(groups, 1, 11); // B-Corp, tag 12
        // With no change of size to wait for, settle() gives the B-Corp request time to finish
        // before Organic is unchecked.
        settle();
        tap(groups, 1, 0); // Organic off: tags 2 and 12 remain
        waitFor(() -> titles(app).size() == 2, 8000);
        assertEquals(banner("Sunny Oat Bars"), titles(app));
    }

    @Test
    public void ratePromptLeadsToTheStore() throws Exception {
        ServiceState.User sam = StandIn.state().user("sam@shop-app.example");
        // signIn sets ratePrompted, so the flag is cleared on the next line, after it.
        signIn(app, sam.email);
        sam.ratePrompted = false; // the service prompts once, after the first redeem
        ServiceState.Proof proof = new ServiceState.Proof();
        // One proof is added and removed in finally, so the user counts as having redeemed only
        // for this test.
        sam.proofs.add(proof);
        try {
            HealthyDealsActivity home = openHome(app).get();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.rate_us_popup_title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The dialog must close before the store intent is read.
            waitFor(() -> !dialog.isShowing(), 8000);
            // The intent opens the store listing for the app's own package name.
            assertEquals("market://details?id=" + app.getPackageName(), next(home).getDataString());
        } finally {
            sam.proofs.remove(proof);
        }
    }

    @Test
    public void invalidTokenOrDisabledAccountLeavesTheList() throws Exception {
        AppUtils.getInstance(app).setCurrentUser("{\"token\":\"expired\",\"appuser_id\":\"1\"}");
        Intent welcome = next(openHomeUntilItLeaves());
        assertScreen(welcome, WelcomePagesActivity.class, 0);
        assertEquals("toLoginPage", welcome.getStringExtra("action_extra"));
        // The rejected token is also removed from storage and reads back as empty.
        assertEquals("", AppUtils.getCurrentUserToken(app));

        ServiceState.User demo = StandIn.state().user("demo@shop-app.example");
        signIn(app, demo.email);
        // active "0" has the service report the account as disabled; finally sets it back to "1".
        demo.active = "0";
        try {
            Intent contact = next(openHomeUntilItLeaves());
            assertScreen(contact, ContactUsActivity.class, 0);
            // The flags are compared for equality, so the contact screen must replace the task
            // with exactly these two flags set.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, contact.getFlags());
        } finally {
            demo.active = "1";
        }
    }

    @Test
    public void aDealWhoseDetailIsLoadedTakesItsNewActionOnRefresh() throws Exception {
        ActivityController<HealthyDealsActivity> controller = openHome(app);
        HealthyDealsActivity home = controller.get();
        ListView list = home.findViewById(R.id.dealsListView);
        // Row 3 is ad 101; its page index in the pager is also 3.
        list.performItemClick(list.getChildAt(3), 3, 3);
        DealsActivity deals = Robolectric.buildActivity(DealsActivity.class, next(home)).setup().get();
        page(deals, 3);
        // Building the detail screen is enough; it loads the full information into entry 3 of
        // arrDeals.
        Robolectric.buildActivity(DealDetailActivity.class, click(deals, deals.findViewById(R.id.right_button))).setup();
        List<DealDetail> shown = AppUtils.getInstance(app).arrDeals;
        waitFor(() -> shown.get(3).isInfoLoaded(), 8000);
        DealDetail loaded = shown.get(3);
        loaded.getActions().remove(2); // loaded before the service added the deal's last action

        controller.pause().stop().restart().start().resume();
        // The refresh puts a new object in slot 3; identity, not equality, shows that it was
        // replaced.
        waitFor(() -> shown.get(3) != loaded, 8000);
        assertEquals(3, shown.get(3).getActions().size());
        // The fresh entry is marked loaded as well, so the refresh keeps the detail.
        assertTrue(shown.get(3).isInfoLoaded());
    }

    @Test
    public void theLocationFallbackTimerStopsWithTheScreen() throws Exception {
        // Counts threads carrying java.util.Timer's default "Timer-" names before the screen
        // exists.
        int before = timerThreads();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The screen starts with location granted and is then destroyed; the wait below expects
        // its timer thread to end with it.
        Robolectric.buildActivity(HealthyDealsActivity.class).setup().pause().stop().destroy();
        // Using <= allows for timers from earlier tests that end in the meantime.
        waitFor(() -> timerThreads() <= before);
    }

    private static int timerThreads() {
        return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private HealthyDealsActivity openHomeUntilItLeaves() throws InterruptedException {
        HealthyDealsActivity home = Robolectric.buildActivity(HealthyDealsActivity.class).setup().get();
        // The screen finishes itself when it rejects the account; the caller reads the intent it
        // started.
        waitFor(home::isFinishing, 8000);
        return home;
    }

    private ExpandableListView openFilter(HealthyDealsActivity home) throws InterruptedException {
        waitFor(() -> !AppUtils.getInstance(app).arrFilters.isEmpty(), 8000);
        home.findViewById(R.id.right_button).performClick();
        // The filter groups are the popover's expandable list, found by its scroller id.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.scroller);
    }

    /** Taps the group's header, then the child row, as the user does in the filter popover. */
    private static void tap(ExpandableListView groups, int group, int child) {
        // An already expanded group is not tapped, since a second tap would collapse it.
        if (!groups.isGroupExpanded(group)) {
            // Flat positions count each visible header and child row above, so the packed group
            // position is converted before clicking.
            groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        }
        // A negative child only opens the group, as the Zip Code group needs.
        if (child >= 0) {
            groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
        }
    }

    /** The in-house banner, then these deals. */
    private static List<String> banner(String... deals) {
        List<String> titles = new ArrayList<>(Arrays.asList(deals));
        // The banner title goes to index 0, matching row 0 of the home list.
        titles.add(0, "Invite friends, earn $2");
        return titles;
    }
}
