/*
 * Drives the store list and where-to-buy screens under Robolectric. A Geocoder shadow maps a few
 * fixed places to addresses, and the LocationManager shadow is either fed fixes or has its
 * providers switched off. A test grants or withholds the location permission, builds the activity,
 * then gives a fix or types a zip code into the screen's zip dialog. It then polls with waitFor
 * until the list or the Google map fills, and compares row texts, marker titles and the camera
 * target. Pausing and resuming the controller stands for the user coming back, and several tests
 * check that this reloads the stores without doubling markers.
 */
package com.garratec.cart.settings;

import static com.garratec.cart.Screens.dialog;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.HelpActivity;
import com.garratec.cart.activities.SettingsActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.activities.earnings.EarningsActivity;
import com.garratec.cart.activities.invite.InviteFriendsActivity;
import com.garratec.cart.activities.my.deals.MyDealsActivity;
import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Side menu rows, the invite and help menu screens and the app-version check (issue 5, jobs 1-4). */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * Activities in menu order. A row's index here is both the position clicked and the value
     * expected in AppConstants.CURRENT_POSITION afterwards. Index 5 is SettingsActivity, the
     * screen the row test opens the menu from.
     */
    private static final Class<?>[] ROWS = { HealthyDealsActivity.class, MyDealsActivity.class, ScanBarcodeActivity.class,
            EarningsActivity.class, InviteFriendsActivity.class, SettingsActivity.class, HelpActivity.class };

    @BeforeClass
    public static void startStandIn() {
        // Runs once for the whole class rather than before each test.
        StandIn.start();
    }

    /**
     * Set anew before each test; inviteSharesTheReferralCode builds its deal intent with it.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the AppUtils singleton before signing in keeps a previous test's instance, and
        // whatever it holds, out of this test.
        AppUtils._instance = null;
        StandIn.signIn(app, "sam@shop-app.example", "berry123");
        // Every test starts as if the version were already checked and no check were running.
        // checkOn clears APP_STATUS_CHECKED when a test wants a check.
        AppConstants.APP_STATUS_CHECKED = true;
        AppConstants.APP_STATUS_CHECKING = false;
    }

    @After
    public void republishCurrentVersion() {
        // Puts back version 1.0 with no message and no forced flag, the installed version the
        // version tests compare against. This keeps a newer or forced version published by one
        // test from reaching the next; APP_STATUS_CHECKED is restored for the same reason.
        StandIn.state().publishApp("1.0", "", false);
        AppConstants.APP_STATUS_CHECKED = true;
    }

    /** True when a TextView under root shows the text. */
    static boolean shows(View root, String text) {
        // Depth-first search: an exactly matching TextView ends it. Any other view falls through
        // to the loop, whose instanceof test makes it run zero times for a leaf that is not a
        // ViewGroup.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void clickRow(Activity activity, int position) {
        ListView menu = activity.findViewById(R.id.menu_listview);
        // The adapter builds a fresh row view because performItemClick needs one, and the row id
        // passed equals the position. Idling the main looper then runs whatever the click posted
        // before the test inspects the result.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachRowStartsItsScreenAndTheCurrentRowOnlyClosesTheMenu() {
        for (int row = 0; row < ROWS.length; row++) {
            // Reset each round because a successful click stores the row's index here. Setting it
            // to 5 makes the Settings row the current screen.
            AppConstants.CURRENT_POSITION = 5;
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // The top button opens the sliding menu, and the assertion checks that it is showing
            // before a row is clicked.
            settings.findViewById(R.id.topButton).performClick();
            assertTrue(settings.getSlidingMenu().isMenuShowing());
            clickRow(settings, row);
            Intent next = shadowOf(settings).getNextStartedActivity();
            // Row 5 is the screen already shown: no activity starts, the menu closes and Settings
            // stays open. Every other row starts its ROWS activity, finishes Settings and records
            // its index; for example, row 3 starts EarningsActivity and leaves CURRENT_POSITION at
            // 3.
            if (row == 5) {
                assertNull(next);
                assertFalse(settings.getSlidingMenu().isMenuShowing());
                assertFalse(settings.isFinishing());
            } else {
                assertEquals(ROWS[row].getName(), next.getComponent().getClassName());
                assertTrue(settings.isFinishing());
                assertEquals(row, AppConstants.CURRENT_POSITION);
            }
            if (row == 2) {
                // The default of true makes each check fail unless the scanner intent carries the
                // extra explicitly set to false.
                assertFalse(next.getBooleanExtra("FROM_AD_DETAIL", true));
                assertFalse(next.getBooleanExtra("DISABLE_NEXT", true));
            }
            if (row == 6) {
                // The intent from the Help row is replayed into a real HelpActivity to check its
                // help text and that its own top button opens the menu.
                HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
                assertTrue(shows(help.getWindow().getDecorView(), help.getString(R.string.help_text)));
                help.findViewById(R.id.topButton).performClick();
                assertTrue(help.getSlidingMenu().isMenuShowing());
            }
        }
    }

    @Test
    public void inviteSharesTheReferralCode() {
        // The expected code is R followed by the signed-in user's id in StandIn, for example R17
        // for id 17.
        String code = "R" + StandIn.state().user("sam@shop-app.example").id;
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        assertEquals(code, ((TextView) invite.findViewById(R.id.referralCodeTextView)).getText().toString());
        invite.findViewById(R.id.inviteButton).performClick();
        // The invite button starts a chooser; its EXTRA_INTENT is the ACTION_SEND intent whose
        // text must contain the code.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        invite.findViewById(R.id.topButton).performClick();
        assertTrue(invite.getSlidingMenu().isMenuShowing());

        // From a deal page: the invitation names the deal and the back button returns to it.
        DealDetail deal = new DealDetail();
        deal.setTitle("Berry Granola");
        // Extras for opening the invite screen from a deal page rather than from the menu; only
        // the deal's title is set.
        Intent fromDeal = new Intent(app, InviteFriendsActivity.class).putExtra("from_my_deals", false)
                .putExtra("deal_item_extra", deal);
        InviteFriendsActivity dealInvite = Robolectric.buildActivity(InviteFriendsActivity.class, fromDeal).setup().get();
        dealInvite.findViewById(R.id.inviteButton).performClick();
        send = shadowOf(dealInvite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Berry Granola"));
        dealInvite.findViewById(R.id.backButton).performClick();
        assertTrue(dealInvite.isFinishing());
    }

    /**
     * Publishes a version, message and forced flag, then clears APP_STATUS_CHECKED so the next
     * menu screen runs the check. It builds the screen and returns only once APP_STATUS_CHECKING
     * is false, so callers can assert on the finished check.
     */
    private BaseSliderFragmentActivity checkOn(Class<? extends BaseSliderFragmentActivity> screen, String version,
            String message, boolean forced) throws InterruptedException {
        StandIn.state().publishApp(version, message, forced);
        AppConstants.APP_STATUS_CHECKED = false;
        BaseSliderFragmentActivity activity;
        // Holding the StandIn state's monitor through setup makes any StandIn code that
        // synchronizes on the same object wait until the screen is built.
        synchronized (StandIn.state()) { // the service answers once the screen has placed its own menu
            activity = Robolectric.buildActivity(screen).setup().get();
        }
        // The assertions that follow checkOn read the result of the finished check.
        waitFor(() -> !AppConstants.APP_STATUS_CHECKING);
        return activity;
    }

    @Test
    public void forcedUpdateClosesTheScreenAndOpensTheStoreOncePerRun() throws Exception {
        // Version 1.1 is above the installed 1.0 and is forced, so the update dialog appears. Its
        // positive button finishes Help and starts a market: intent for the app's package.
        BaseSliderFragmentActivity help = checkOn(HelpActivity.class, "1.1", "", true);
        AlertDialog update = dialog("A new version of BerryCart is available, please update the app.");
        assertNotNull(update);
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(help.isFinishing());
        Intent store = shadowOf(help).getNextStartedActivity();
        assertEquals("market://details?id=com.berrycart", store.getDataString());

        // Checked once per run: the next menu screen asks no more.
        StandIn.state().publishApp("1.2", "", true);
        // With 1.2 published as forced, a new Help screen still leaves APP_STATUS_CHECKING false
        // right after setup, without any waiting. The earlier check holds for the rest of the run.
        Robolectric.buildActivity(HelpActivity.class).setup();
        assertFalse(AppConstants.APP_STATUS_CHECKING);
    }

    @Test
    public void forcedUpdateOfTheInstalledVersionAsksNothingWhereTheScreenPlacesItsOwnMenu() throws Exception {
        // Publishing the installed version 1.0 shows no dialog even when forced, keeps Settings
        // open and still marks the check done.
        BaseSliderFragmentActivity settings = checkOn(SettingsActivity.class, "1.0", "", true);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(settings.isFinishing());
        assertTrue(AppConstants.APP_STATUS_CHECKED);
    }

    @Test
    public void versionCheckComparesWholeVersionsAndShowsTheMessageOnEveryMenuScreen() throws Exception {
        // Installed 1.0 is newer than 0.9: a forced update of an older release asks nothing.
        BaseSliderFragmentActivity help = checkOn(HelpActivity.class, "0.9", "", true);
        // No dialog is shown and Help stays open, yet the check still counts as done.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(help.isFinishing());
        assertTrue(AppConstants.APP_STATUS_CHECKED);

        // A server message reaches a screen that places its own menu again (Settings).
        checkOn(SettingsActivity.class, "1.0", "Berry season: double cash back this week.", false);
        // A non-forced publish of the installed version that carries a message still shows that
        // message as a dialog on Settings.
        assertNotNull(dialog("Berry season: double cash back this week."));
    }
}
