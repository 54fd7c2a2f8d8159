/*
 * Robolectric tests drive the review screens against the service started by StandIn, from a deal's
 * review list through the detail, full-screen picture, offer and review form screens. Each test
 * starts from setUp's new signed-in user with the home list loaded. A test builds a screen, clicks
 * its views, takes the next started intent and builds the following screen from it. Service
 * answers arrive asynchronously, so waitFor alternates main-looper idling with real sleeps until a
 * condition holds. Results are checked both on screen and directly in StandIn.state(), the
 * service's stored reviews, votes and completions.
 */
package com.garratec.cart.reviews;

import static com.garratec.cart.Screens.clickText;
import static com.garratec.cart.Screens.deal;
import static com.garratec.cart.Screens.loadHomeList;
import static com.garratec.cart.Screens.openAction;
import static com.garratec.cart.Screens.shownMessage;
import static com.garratec.cart.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.berrycart.R;
import com.custom.android.widget.LoadMoreListView;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.reviews.ReviewDetailActivity;
import com.garratec.cart.activities.reviews.ReviewImageDetailActivity;
import com.garratec.cart.activities.reviews.ReviewInfoActivity;
import com.garratec.cart.activities.reviews.ReviewSubmissionActivity;
import com.garratec.cart.activities.reviews.ReviewsListActivity;
import com.garratec.cart.activities.user.profile.UserProfileWebViewActivity;
import com.garratec.cart.custom.views.TouchImageView;
import com.garratec.cart.models.Review;
import com.garratec.cart.server.ServiceState;
import com.yanzhenjie.album.app.camera.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Review jobs: a deal's reviews, the vote, the full-screen picture, the offer text and writing a review. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    private Application mApp;
    /**
     * Email of the user signed in by setUp; tests look that user up in the service state to check
     * votes, reviews and action completions.
     */
    private String mEmail;

    @BeforeClass
    public static void startWebService() {
        // Started before any test; the later StandIn.start() calls in the tests only read its
        // baseUrl().
        StandIn.start();
    }

    /** A fresh signed-in user whose home list (get_ads near Anaheim) is in arrDeals. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A new user per test means this user has no earlier vote or review, which the vote test's
        // +1 counts and the form tests rely on.
        mEmail = StandIn.signInNewUser(mApp, "v");
        loadHomeList();
        // Deals 101, 103 and 105 are the ones the tests open; deal() is expected to return null
        // until the home list has loaded them.
        waitFor(() -> deal(101) != null && deal(103) != null && deal(105) != null);
    }

    @Test
    public void listSortsAndOpensTheReviewAndTheReviewersProfile() throws Exception {
        ReviewsListActivity list = openList(101);
        assertEquals("(2)", text(list, R.id.totalReviewsTextView));
        assertEquals("Crunchy and not too sweet", heading(list, 0));
        // The helpful count is shown with a leading plus sign.
        assertEquals("+1", rowText(list, 0, R.id.helpfulReviewsTextView));

        list.findViewById(R.id.newestButton).performClick();
        // Sorting reloads the list, so the wait checks both the row count and the new first
        // heading; the count alone could already match the old rows.
        waitFor(() -> rows(list) == 2 && "Good but pricey".equals(heading(list, 0)));
        assertEquals("by Dana on Jun 11, 2024", rowText(list, 0, R.id.reviewDateTextView));

        // A row click should start the detail screen with that row's Review as a serializable
        // extra.
        shadowOf(listView(list)).performItemClick(0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ReviewDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Good but pricey", ((Review) detail.getSerializableExtra("review_item_extra")).getReview_heading());

        // The avatar inside the row opens the reviewer's web profile; the link travels under the
        // same extra key as the review does.
        listView(list).getChildAt(0).findViewById(R.id.profileImageView).performClick();
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(UserProfileWebViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(StandIn.start().baseUrl() + "/profile/1", profile.getStringExtra("review_item_extra"));
    }

    @Test
    public void moreRowsLoadAtTheEndOfTheListAlsoAfterASortChange() throws Exception {
        // Adds reviews to deal 105, each from a new user, until there are at least 101, one more
        // than the first page of 100 rows, so reaching the end must load another page.
        while (StandIn.state().reviews(105).size() < 101) {
            String email = StandIn.newUser("v");
            post("post_review", "token=" + StandIn.state().user(email).token + "&action_id=1053&rating=4"
                    + "&review_heading=Bulk&review_detail=Fine");
        }
        // Read after posting, because the loop only ensures a lower bound on the count.
        int all = StandIn.state().reviews(105).size();
        ReviewsListActivity list = openList(105);
        assertEquals(100, rows(list));
        scrollToEnd(list, all);

        // After a sort change the list starts again at one page of 100 rows, and paging must work
        // again from there.
        list.findViewById(R.id.newestButton).performClick();
        waitFor(() -> rows(list) == 100);
        scrollToEnd(list, all);
    }

    @Test
    public void voteChangesTheCountsAtTheServiceAndInTheListOnReturn() throws Exception {
        // Kept as a controller so the list can be paused while the detail screen is open and
        // resumed afterwards, which is when it is expected to refresh.
        ActivityController<ReviewsListActivity> listScreen = Robolectric.buildActivity(ReviewsListActivity.class, listIntent(103)).setup();
        ReviewsListActivity list = listScreen.get();
        waitFor(() -> rows(list) >= 1);
        ServiceState.Review review = StandIn.state().reviews(103).get(0);
        // Row text looks like +N; dropping the first character gives N, for example "+3" gives 3.
        int yes = Integer.parseInt(rowText(list, 0, R.id.helpfulReviewsTextView).substring(1));
        // votes maps user ids to answers, as the check below reads "yes" under this user's id, so
        // its size is the number of voters.
        int all = review.votes.size();

        shadowOf(listView(list)).performItemClick(0);
        // Pausing the list mirrors it going to the background when the detail screen starts.
        listScreen.pause();
        ActivityController<ReviewDetailActivity> detailScreen = Robolectric.buildActivity(ReviewDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        ReviewDetailActivity detail = detailScreen.get();
        assertEquals(yes + " out of " + all + " found this review helpful.", text(detail, R.id.helpfulReviewsStatsTextView));
        detail.findViewById(R.id.btnYes).performClick();
        // The vote is sent asynchronously; the Saved message marks the service's answer.
        waitFor(() -> "Saved".equals(shownMessage()));
        assertEquals("yes", review.votes.get(StandIn.state().user(mEmail).id));

        // The reviewer's profile is visited and left before going back to the list.
        detail.findViewById(R.id.profileImageView).performClick();
        assertEquals(UserProfileWebViewActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming mimics coming back from the profile screen before the back button
        // is pressed.
        detailScreen.pause().resume();
        detail.findViewById(R.id.backButton).performClick();
        assertTrue(detail.isFinishing());
        // The detail screen is taken down fully before the list resumes, as on a real back
        // navigation.
        detailScreen.pause().stop().destroy();

        listScreen.resume();
        // The list must fetch the counts again on resume; the new vote adds one, so a row that
        // read +3 now reads +4.
        waitFor(() -> rows(list) > 0 && ("+" + (yes + 1)).equals(rowText(list, 0, R.id.helpfulReviewsTextView)));
        shadowOf(listView(list)).performItemClick(0);
        ReviewDetailActivity again = Robolectric.buildActivity(ReviewDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // A fresh detail screen shows this user's vote as the selected button and counts one more
        // voter: with 3 yes of 5 before, it reads 4 out of 6.
        assertTrue(again.findViewById(R.id.btnYes).isSelected());
        assertEquals((yes + 1) + " out of " + (all + 1) + " found this review helpful.", text(again, R.id.helpfulReviewsStatsTextView));
    }

    @Test
    public void thePictureOpensFullScreenAndZooms() throws Exception {
        // Built by hand rather than taken from a list, so only the fields the detail and picture
        // screens show are set; the picture URL points at the service so the image can load.
        Review review = new Review();
        review.setReview_id("3");
        review.setFirst_name("Sam");
        review.setReview_created("2024-03-20 17:45:00");
        review.setReview_picture(StandIn.start().baseUrl() + "/img/review-3.png");
        ReviewDetailActivity detail = Robolectric.buildActivity(ReviewDetailActivity.class,
                new Intent(mApp, ReviewDetailActivity.class).putExtra("review_item_extra", review)).setup().get();
        View picture = detail.findViewById(R.id.reviewPicture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();

        ReviewImageDetailActivity screen = Robolectric.buildActivity(ReviewImageDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        TouchImageView image = screen.findViewById(R.id.reviewPicture);
        View header = screen.findViewById(R.id.topImageView);
        // The image arrives asynchronously; taps are only tried once it is drawn.
        waitFor(() -> image.getDrawable() != null);
        assertEquals("Sam", text(screen, R.id.userNameTextView));
        assertEquals("Mar 20, 2024", text(screen, R.id.reviewDateTextView));

        // A tap shows or hides the header; zooming hides it and taps on the zoomed picture leave it hidden.
        tap(image, false);
        assertEquals(View.GONE, header.getVisibility());
        tap(image, false);
        assertEquals(View.VISIBLE, header.getVisibility());
        tap(image, true);
        assertTrue(image.isZoomed());
        assertEquals(View.GONE, header.getVisibility());
        tap(image, false);
        assertEquals(View.GONE, header.getVisibility());
        tap(image, true);
        assertFalse(image.isZoomed());
        tap(image, false);
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void theOfferTextOpensOnItsOwnScreen() throws Exception {
        ReviewSubmissionActivity form = openForm(105);
        form.findViewById(R.id.reviewOfferTextView).performClick();
        ReviewInfoActivity info = Robolectric.buildActivity(ReviewInfoActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        assertEquals("Earn $0.50 for a review", text(info, R.id.reviewOfferTextView));
        info.findViewById(R.id.backButton).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void writingAReviewPostsItWithItsPictureAndCompletesTheAction() throws Exception {
        ReviewSubmissionActivity form = openForm(105);
        // The offer value comes from the deal's action; openForm has already waited for it to be
        // filled.
        assertEquals("Earn $0.50", text(form, R.id.offerValueTextView));
        ((EditText) form.findViewById(R.id.reviewHeadingEditText)).setText("Rich and dark");
        // Submitting with only a heading is refused with the required-fields message.
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals(form.getString(R.string.stores_review_fields_required), shownMessage());

        ((RatingBar) form.findViewById(R.id.reviewRatingBar)).setRating(4);
        ((EditText) form.findViewById(R.id.reviewDetailEditText)).setText("Good with milk.");
        // The add-picture option is found by its text and should start the camera screen.
        clickText(form, form.getString(R.string.stores_add_picture));
        assertEquals(CameraActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // CameraActivity.sResult holds the callback the form registered; calling onAction with a
        // file path plays the camera's answer without running that screen.
        CameraActivity.sResult.onAction(photo().getPath());
        assertEquals("1 picture(s) added", text(form, R.id.picturesTextView));
        form.findViewById(R.id.btn_submit).performClick();
        // The completed mark becomes visible only once the service has answered the post.
        waitFor(() -> form.findViewById(R.id.action_completed).getVisibility() == View.VISIBLE);

        ServiceState.User user = StandIn.state().user(mEmail);
        ServiceState.Review mine = null;
        // Deal 105 also holds other users' reviews, so the scan keeps the last one whose userId is
        // this user's.
        for (ServiceState.Review rv : StandIn.state().reviews(105)) {
            mine = rv.userId.equals(user.id) ? rv : mine;
        }
        assertEquals("4|Rich and dark|Good with milk.|1", mine.rating + "|" + mine.heading + "|" + mine.detail + "|" + mine.pictures.size());
        // The first completion recorded for this user must be action 1053.
        assertEquals(1053, user.completions.get(0).actionId);
        // Index 2 is the same action position openForm passes to openAction; the locally held deal
        // must be marked as done as well.
        assertTrue(deal(105).getActions().get(2).isUser_completed());
        // The form closes itself after a delay; three seconds of looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(form.isFinishing());

        // Opened again, the form shows the review just written.
        ReviewSubmissionActivity again = openForm(105);
        // The second form loads the existing review asynchronously and fills its fields from it,
        // with the submit button hidden.
        waitFor(() -> "Rich and dark".equals(text(again, R.id.reviewHeadingEditText)));
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.reviewRatingBar)).getRating(), 0f);
        assertEquals(View.GONE, again.findViewById(R.id.btn_submit).getVisibility());
    }

    @Test
    public void anEarlierReviewOfTheDealFillsTheForm() throws Exception {
        // Posted straight to the service before the form opens, so the form can only learn of it
        // by loading it.
        post("post_review", "token=" + StandIn.state().user(mEmail).token + "&action_id=1053&rating=2"
                + "&review_heading=Too sweet&review_detail=Not for me.");
        ReviewSubmissionActivity form = openForm(105);
        assertEquals("Too sweet", text(form, R.id.reviewHeadingEditText));
        assertEquals("Not for me.", text(form, R.id.reviewDetailEditText));
        assertEquals(2f, ((RatingBar) form.findViewById(R.id.reviewRatingBar)).getRating(), 0f);
    }

    // ---------------------------------------------------------------- helpers

    private Intent listIntent(int adId) {
        // The list screen takes the whole deal object, as loaded into the home list, under
        // deal_item_extra.
        return new Intent(mApp, ReviewsListActivity.class).putExtra("deal_item_extra", deal(adId));
    }

    /** The deal's reviews as the deal page opens them, once the first page shows. */
    private ReviewsListActivity openList(int adId) throws InterruptedException {
        ReviewsListActivity list = Robolectric.buildActivity(ReviewsListActivity.class, listIntent(adId)).setup().get();
        waitFor(() -> rows(list) > 0);
        return list;
    }

    /** The Review action's screen with the extras the deal page sends, once the action shows. */
    private static ReviewSubmissionActivity openForm(int adId) throws InterruptedException {
        ReviewSubmissionActivity form = openAction(ReviewSubmissionActivity.class, adId, 2);
        // The offer text is filled from data the form loads, so while it is empty the form is not
        // ready.
        waitFor(() -> text(form, R.id.offerValueTextView).length() > 0);
        return form;
    }

    private static ListView listView(Activity list) {
        return list.findViewById(R.id.reviewsListView);
    }

    private static int rows(Activity list) {
        // Counts the adapter's items rather than child views, so rows off screen count too.
        return listView(list).getAdapter().getCount();
    }

    private static String rowText(Activity list, int position, int id) {
        ListView view = listView(list);
        // Asks the adapter for a new row view, so the text reflects the adapter's data at that
        // position whether or not the row is laid out.
        return ((TextView) view.getAdapter().getView(position, null, view).findViewById(id)).getText().toString();
    }

    private static String heading(Activity list, int position) {
        return rowText(list, position, R.id.reviewHeadingTextView);
    }

    /** Scrolls to the last row until the list holds all rows and no more load. */
    private static void scrollToEnd(Activity list, int all) throws InterruptedException {
        LoadMoreListView view = (LoadMoreListView) listView(list);
        waitFor(() -> {
            // Selecting the last row should make the list ask for the next page; it is repeated on
            // every poll because each page adds rows.
            view.setSelection(rows(list) - 1);
            return rows(list) == all;
        });
        // The request for the page after the last one comes back empty.
        for (int i = 0; i < 10; i++) {
            // waitFor with a condition that is already true skips its loop but still idles the
            // looper 10 ms once; with the sleep, ten rounds give the empty page's request time to
            // come back.
            waitFor(() -> true);
            Thread.sleep(20);
        }
        // If the empty page changed the rows, the count would differ from the service's total.
        assertEquals(all, rows(list));
    }

    /** A single tap (confirmed once the double-tap time has passed) or a double tap. */
    private static void tap(View view, boolean twice) {
        // Both taps share one down time and the events are offsets from it: presses at 0 and 100
        // ms, each released 50 ms after its press.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        // 500 ms of looper time passes the platform's double-tap timeout, so a single tap is
        // confirmed and acted on before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A camera picture: a small JPEG in the app's storage. */
    private File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2e9e4f);
        // A random name keeps photos from different runs apart in the same folder.
        File file = new File(mApp.getExternalFilesDir(null), UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Alternates 10 ms of looper time with 20 ms of real sleep so both main-thread work and
        // answers from other threads can arrive; 200 rounds allow about 4 s of real time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        // One more idle and check after the loop, so a condition that became true on the last
        // round still passes; otherwise the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void post(String call, String form) throws Exception {
        // Any HTTP status of 400 or more fails the test with the call's name.
        assertTrue(call + " refused", StandIn.post(call, form).getResponseCode() < 400);
    }
}
