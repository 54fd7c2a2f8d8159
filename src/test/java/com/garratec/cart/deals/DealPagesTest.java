/*
 * Drives the deal pager, the full detail screen and the redeemed-deals list through the sign-in
 * and openDeal of DealsTestSupport, asserting on the Intent each tap produces. Pages are picked by
 * list position, which follows the home order in the class comment: page 1 is ad 102, page 3 is ad
 * 101 and page 4 is ad 105. Analytics are read back from StandIn's event log through count().
 * Completions and proofs are added to the service user for a single test and removed in finally,
 * because that state is shared across tests.
 */
package com.garratec.cart.deals;

import static com.garratec.cart.Screens.click;
import static com.garratec.cart.Screens.next;
import static com.garratec.cart.Screens.shownMessage;
import static com.garratec.cart.Screens.text;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.WelcomePagesActivity;
import com.garratec.cart.activities.WhereToBuyActivity;
import com.garratec.cart.activities.actions.PostToFacebookActivity;
import com.garratec.cart.activities.actions.SurveyActivity;
import com.garratec.cart.activities.actions.TestimonialActivity;
import com.garratec.cart.activities.actions.ViewFactActivity;
import com.garratec.cart.activities.actions.WatchVideoActivity;
import com.garratec.cart.activities.deals.DealDetailActivity;
import com.garratec.cart.activities.deals.DealsActivity;
import com.garratec.cart.activities.invite.InviteFriendsActivity;
import com.garratec.cart.activities.my.deals.MyDealsActivity;
import com.garratec.cart.activities.reviews.ReviewSubmissionActivity;
import com.garratec.cart.activities.reviews.ReviewsListActivity;
import com.garratec.cart.fragments.AdsPageFragment;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Deal pages and their buttons, the full detail, the redeemed deals. Home list: banner, 102, 104, 101, 105, 103. */
@RunWith(RobolectricTestRunner.class)
public class DealPagesTest extends DealsTestSupport {

    @Test
    public void eachActionButtonOpensItsScreen() throws Exception {
        DealsActivity deals = openDeal(app, "Berry Crunch Granola");
        View granola = page(deals, 3).getView();
        assertEquals("$0.50", text(granola, R.id.btn_surevey));
        // For ad 101 the action positions are 0 survey, 1 video and 2 rating. The video screen is
        // opened without a deal position, so assertAction expects the -1 default there.
        assertAction(click(deals, granola.findViewById(R.id.btn_surevey)), SurveyActivity.class, 101, 0, 3);
        assertAction(click(deals, granola.findViewById(R.id.btn_watch_videos)), WatchVideoActivity.class, 101, 1, -1);
        assertAction(click(deals, granola.findViewById(R.id.btn_rating)), ReviewSubmissionActivity.class, 101, 2, 3);
        // Action event ids follow the form completion() assumes, ad id times ten plus a number, so
        // 1013 is the rating just tapped on ad 101. The wait comes first because the event arrives
        // in the background; the exact count of one then shows the tap was logged once.
        waitFor(() -> count("1013", "action_view") > 0, 8000);
        assertEquals(1, count("1013", "action_view"));

        View bites = page(deals, 4).getView();
        assertAction(click(deals, bites.findViewById(R.id.btn_facebook)), PostToFacebookActivity.class, 105, 0, 4);
        assertAction(click(deals, bites.findViewById(R.id.btn_testimonial)), TestimonialActivity.class, 105, 1, 4);
        View milk = page(deals, 1).getView();
        assertAction(click(deals, milk.findViewById(R.id.btn_quiz)), SurveyActivity.class, 102, 0, 1);
        assertAction(click(deals, milk.findViewById(R.id.btn_view_fact)), ViewFactActivity.class, 102, 1, 1);
    }

    @Test
    public void pageButtonsOpenTheirScreens() throws Exception {
        DealsActivity deals = openDeal(app, "Berry Crunch Granola");
        View granola = page(deals, 3).getView();
        // Where-to-buy and the reviews list get only the deal, so assertScreen checks the ad id
        // and nothing more.
        assertScreen(click(deals, granola.findViewById(R.id.btnWhereToBuy)), WhereToBuyActivity.class, 101);
        assertEquals("(2)", text(granola, R.id.totalReviewsTextView));
        assertScreen(click(deals, granola.findViewById(R.id.ratingLayout)), ReviewsListActivity.class, 101);

        // Opening page 3 logs an ad_view for 101; the count is taken once it has arrived, so the
        // later compare starts from a settled value.
        waitFor(() -> count("101", "ad_view") > 0, 8000);
        long views = count("101", "ad_view");
        Intent more = click(deals, deals.findViewById(R.id.right_button));
        assertScreen(more, DealDetailActivity.class, 101);
        // The pager position, 3, is passed on; the detail test later expects entry 3 of arrDeals
        // to hold the loaded detail.
        assertEquals(3, more.getIntExtra("deal_item_position", -1));
        assertFalse(more.getBooleanExtra("from_my_deals", true));
        // settle() waits a full second, so an extra ad_view sent in the background would reach the
        // log before the second count.
        settle();
        assertEquals("More is no second view of the page", views, count("101", "ad_view"));
    }

    @Test
    public void redeemNeedsACompletedActionThatIsNotInstant() throws Exception {
        ServiceState.User demo = StandIn.state().user("demo@shop-app.example");
        // the granola video (instant), the milk quiz (checked at redeem)
        List<ServiceState.Completion> done = Arrays.asList(completion(1012), completion(1021));
        // Completions go onto the live service user and are taken off in finally, since StandIn's
        // state outlives this test.
        demo.completions.addAll(done);
        try {
            DealsActivity deals = openDeal(app, "Berry Crunch Granola");
            View granola = page(deals, 3).getView();
            // A completed action shows as a selected button on the page.
            assertTrue(granola.findViewById(R.id.btn_watch_videos).isSelected());
            // Ad 101's only completion is the instant video, which does not qualify, so redeem
            // shows the complete_to_redeem message instead of opening the scanner.
            granola.findViewById(R.id.btnRedeem).performClick();
            assertEquals(deals.getString(R.string.complete_to_redeem), shownMessage());

            // Ad 102 has the quiz completion, so its redeem opens the scanner; assertScreen gets 0
            // because the scan intent carries no deal extra to compare.
            Intent scan = click(deals, page(deals, 1).getView().findViewById(R.id.btnRedeem));
            assertScreen(scan, ScanBarcodeActivity.class, 0);
            assertTrue(scan.getBooleanExtra("FROM_AD_DETAIL", false));
            assertFalse(scan.getBooleanExtra("DISABLE_NEXT", true));
        } finally {
            demo.completions.removeAll(done);
        }
    }

    @Test
    public void emailLinkMailsTheOfferAndTellsTheUser() throws Exception {
        AdsPageFragment granola = page(openDeal(app, "Berry Crunch Granola"), 3);
        List<ServiceState.Mail> outbox = StandIn.state().outbox;
        // Taking the outbox size before the tap lets the wait see the new mail even when earlier
        // tests already sent some.
        int mails = outbox.size();
        granola.getView().findViewById(R.id.btn_email_link).performClick();
        // The mail and the alert can arrive at different times, so one condition waits for both
        // and for the message text.
        waitFor(() -> outbox.size() > mails && ShadowAlertDialog.getLatestAlertDialog() != null && shownMessage().startsWith("A link"), 8000);
        ServiceState.Mail mail = outbox.get(outbox.size() - 1);
        assertEquals("demo@shop-app.example", mail.to);
        assertTrue(mail.text.startsWith("Save $1.00 on any Berry Crunch Granola at Fresh Fields Market"));
        assertEquals("A link has been sent to your email address.", shownMessage());

        granola.notify("email_link_posted", null); // what ActionsManager hands back when the request fails
        // A null result must leave the page resumed.
        assertTrue(granola.isResumed());
    }

    @Test
    public void dealDetailLoadsTheFullInformation() throws Exception {
        DealsActivity deals = openDeal(app, "Berry Crunch Granola");
        page(deals, 3);
        // The detail screen is built from the intent the More button produced, so it gets the same
        // extras a real tap passes.
        DealDetailActivity detail = Robolectric.buildActivity(DealDetailActivity.class,
                click(deals, deals.findViewById(R.id.right_button))).setup().get();
        // Fields are read only after parentView turns visible, which happens once the detail has
        // been filled in.
        waitFor(() -> detail.findViewById(R.id.parentView).getVisibility() == View.VISIBLE, 8000);

        assertEquals("Oats, honey, dried berries", text(detail, R.id.ingredientsTextView));
        // The tags layout holds one row container; child 1 of that row is the second tag.
        ViewGroup tags = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.tagsLayout)).getChildAt(0);
        assertEquals(2, tags.getChildCount());
        assertEquals("Non-GMO", text(tags.getChildAt(1), R.id.tagTitleText));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.miscDetailsWebView).getVisibility());
        // Share stays hidden when the detail is opened from the home pages; the redeemed-deals
        // test below taps it on the detail opened from that list.
        assertEquals(View.GONE, detail.findViewById(R.id.btnShareDeal).getVisibility());
        assertTrue("kept for the pages", AppUtils.getInstance(app).arrDeals.get(3).isInfoLoaded());

        Intent check = click(detail, detail.findViewById(R.id.right_button));
        assertScreen(check, ScanBarcodeActivity.class, 101);
        // From the detail screen the scanner gets DISABLE_NEXT true, while redeem on a page sends
        // false.
        assertTrue(check.getBooleanExtra("DISABLE_NEXT", false));
        assertScreen(click(detail, detail.findViewById(R.id.thumbImageView)), ReviewsListActivity.class, 101);
    }

    @Test
    public void redeemedDealsListAndTheirPages() throws Exception {
        ServiceState.User demo = StandIn.state().user("demo@shop-app.example");
        // The user's proofs are copied, then cleared so the list starts empty, and the copy is put
        // back in finally.
        List<ServiceState.Proof> earlier = new ArrayList<>(demo.proofs);
        demo.proofs.clear();
        ServiceState.Proof proof = new ServiceState.Proof();
        // A proof naming ad 103 makes that deal the only redeemed one.
        proof.adIds.add(103);
        try {
            ActivityController<MyDealsActivity> controller = Robolectric.buildActivity(MyDealsActivity.class).setup();
            MyDealsActivity mine = controller.get();
            // With no proofs the screen shows a dialog and keeps the list hidden.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000);
            assertEquals("No offers have been redeemed yet.", shownMessage());
            assertFalse(mine.findViewById(R.id.dealsListView).isShown());

            demo.proofs.add(proof);
            // Pausing and resuming makes the screen load its list again, now with the proof.
            controller.pause().resume();
            ListView list = mine.findViewById(R.id.dealsListView);
            waitFor(() -> list.getChildCount() > 0, 8000);
            assertEquals("Sunny Oat Bars", text(list.getChildAt(0), R.id.titleTextView));
            list.performItemClick(list.getChildAt(0), 0, 0);
            // next(mine) is the intent the row tap started; with one redeemed deal, that deal is
            // page 0.
            DealsActivity deals = Robolectric.buildActivity(DealsActivity.class, next(mine)).setup().get();
            View page = page(deals, 0).getView();
            // A redeemed deal shows neither the redeem button nor the action buttons, only share.
            assertEquals(View.GONE, page.findViewById(R.id.btnRedeem).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.actionButtonsView).getVisibility());
            Intent share = click(deals, page.findViewById(R.id.btnShareDeal));
            assertScreen(share, InviteFriendsActivity.class, 103);
            // from_my_deals is true here, the opposite of the pages reached from the home list.
            assertTrue(share.getBooleanExtra("from_my_deals", false));

            DealDetailActivity detail = Robolectric.buildActivity(DealDetailActivity.class,
                    click(deals, deals.findViewById(R.id.right_button))).setup().get();
            assertScreen(click(detail, detail.findViewById(R.id.btnShareDeal)), InviteFriendsActivity.class, 103);

            // back on the list, which refreshes: a new action of the deal whose detail is loaded
            List<DealDetail> mineShown = AppUtils.getInstance(app).arrMyDeals;
            // Waits for the detail to fill the first entry, so the change below applies to a
            // loaded deal.
            waitFor(() -> mineShown.get(0).isInfoLoaded(), 8000);
            DealDetail loaded = mineShown.get(0);
            // With one action removed two remain, so the later count of 3 can only come from a
            // fresh load.
            loaded.getActions().remove(2); // loaded before the service added the deal's last action
            controller.pause().resume();
            // The refresh puts a new DealDetail in slot 0; the identity check is how the wait
            // knows it has finished.
            waitFor(() -> mineShown.get(0) != loaded, 8000);
            assertEquals(3, mineShown.get(0).getActions().size());
        } finally {
            demo.proofs.remove(proof);
            demo.proofs.addAll(earlier);
        }
    }

    @Test
    public void redeemedDealsSendAnInvalidTokenToTheWelcomePages() throws Exception {
        // The stored user carries a token the service does not accept.
        AppUtils.getInstance(app).setCurrentUser("{\"token\":\"expired\",\"appuser_id\":\"1\"}");
        MyDealsActivity mine = Robolectric.buildActivity(MyDealsActivity.class).setup().get();
        // The screen finishes itself on the rejection; next(mine) then returns the intent it
        // started.
        waitFor(mine::isFinishing, 8000);
        Intent welcome = next(mine);
        assertScreen(welcome, WelcomePagesActivity.class, 0);
        assertEquals("toLoginPage", welcome.getStringExtra("action_extra"));
    }

    private static ServiceState.Completion completion(int actionId) {
        ServiceState.Completion done = new ServiceState.Completion();
        // Integer division gives the ad: 1012 / 10 = 101 and 1021 / 10 = 102.
        done.adId = actionId / 10;
        done.actionId = actionId;
        return done;
    }

    private static long count(String objectId, String page) {
        ServiceState state = StandIn.state();
        // Reads under the state's monitor, since the log can be written from the service's thread
        // while the test counts.
        synchronized (state) {
            // Counts every event whose object_id and page both match the arguments.
            return state.events.stream().filter(e -> e.get("object_id").getAsString().equals(objectId)
                    && e.get("page").getAsString().equals(page)).count();
        }
    }

    /** The extras BaseActionActivity reads: the deal, its action, the list position (-1: not sent). */
    private static void assertAction(Intent intent, Class<?> screen, int adId, int action, int position) {
        assertScreen(intent, screen, adId);
        assertEquals(action, intent.getIntExtra("action_item_position", -1));
        assertEquals(position, intent.getIntExtra("deal_item_position", -1));
        // Home pages send from_my_deals false; the default of true makes the check fail if the
        // extra is missing.
        assertFalse(intent.getBooleanExtra("from_my_deals", true));
    }
}
