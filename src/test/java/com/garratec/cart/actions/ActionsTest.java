/*
 * Tests each deal action screen against StandIn. setUp signs in a new user and loads the home
 * list. Each test opens one action of one deal, chosen by ad id and action index, then acts on it
 * and checks three things: the action_completed banner, the cached deal's completed flag, and the
 * completion StandIn recorded for the user. Because setUp creates a new user for each test,
 * completions.get(0) is the first completion made in that test. The helpers open a screen and wait
 * for its offer text, submit and wait for the banner, tap or read choice rows, and play the
 * Facebook SDK's side of a share through onActivityResult.
 */
package com.garratec.cart.actions;

import static com.garratec.cart.Screens.deal;
import static com.garratec.cart.Screens.loadHomeList;
import static com.garratec.cart.Screens.openAction;
import static com.garratec.cart.Screens.shownMessage;
import static com.garratec.cart.Screens.text;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.actions.PostToFacebookActivity;
import com.garratec.cart.activities.actions.PostToTwitterActivity;
import com.garratec.cart.activities.actions.SurveyActivity;
import com.garratec.cart.activities.actions.TestimonialActivity;
import com.garratec.cart.activities.actions.ViewFactActivity;
import com.garratec.cart.activities.actions.WatchVideoActivity;
import com.garratec.cart.activities.deals.NearbyPushAdActivity;
import com.garratec.cart.custom.views.CustomCheckBox;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppUtils;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Deal action jobs: fact, testimonial, survey, quiz, Facebook share, video, Twitter, a repeated completion. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    private Application mApp;
    /**
     * This is the address signInNewUser returned for the current test; user() looks it up in
     * StandIn's state.
     */
    private String mEmail;

    @BeforeClass
    public static void startWebService() {
        StandIn.start();
    }

    /** A fresh signed-in user whose home list (get_ads near Anaheim) is in arrDeals. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
        mEmail = StandIn.signInNewUser(mApp, "a");
        loadHomeList();
        // The three deals the tests open must all be present in arrDeals before any action screen
        // is built from them.
        waitFor(() -> deal(103) != null && deal(101) != null && deal(102) != null);
    }

    @Test
    public void factSubmitCompletesTheActionAndCreditsCash() throws Exception {
        // This open is the helper below: ad id 102, action index 1.
        ViewFactActivity activity = open(ViewFactActivity.class, 102, 1);
        assertEquals("Earn $0.25", text(activity, R.id.offerValueTextView));
        assertEquals("Almond milk has half the calories of dairy milk.", text(activity, R.id.factTextView));
        // The balance is read before submitting; the screen shows Earn $0.25, so it must rise by
        // 25 cents.
        long earned = user().earnedCents;

        submitAndWaitForBanner(activity);
        assertTrue(deal(102).getActions().get(1).isUser_completed());
        assertEquals(earned + 25, user().earnedCents);
        assertEquals(1022, user().completions.get(0).actionId);
        // idleFor runs the main-looper tasks due within three seconds, which include the screen's
        // delayed finish after the banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testimonialSubmitCompletesTheActionAsPending() throws Exception {
        TestimonialActivity activity = open(TestimonialActivity.class, 103, 0);
        assertEquals("My kids ask for these every day.", text(activity, R.id.testimonialTextView));
        assertEquals("Maria, Anaheim", text(activity, R.id.testimonialByTextView));

        submitAndWaitForBanner(activity);
        assertTrue(deal(103).getActions().get(0).isUser_completed());
        // A testimonial credits its 30 cents as pending rather than earned.
        assertEquals(30, user().pendingCents);
    }

    @Test
    public void surveySendsTheChosenAnswerIdsAndNeedsOne() throws Exception {
        SurveyActivity activity = open(SurveyActivity.class, 101, 0);
        // Submitting with nothing picked only shows a message.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("You need to select an answer.", shownMessage());

        tapRow(activity, "Dessert");
        tapRow(activity, "Breakfast");
        // Picked in the opposite order, the checked rows still read top to bottom.
        assertEquals(Arrays.asList("Breakfast", "Dessert"), checkedRows(activity));
        submitAndWaitForBanner(activity);
        // The two picks are sent as their two ids joined by a comma.
        assertEquals("3,1", user().completions.get(0).answers);
    }

    @Test
    public void singleChoiceSurveySendsOnlyTheLastPick() throws Exception {
        SurveyActivity activity = open(SurveyActivity.class, 103, 1);
        // In this single-choice survey the second pick unchecks the first, so only Cocoa stays
        // checked and only its id is sent.
        tapRow(activity, "Honey");
        tapRow(activity, "Cocoa");
        assertEquals(Arrays.asList("Cocoa"), checkedRows(activity));
        submitAndWaitForBanner(activity);
        assertEquals("7", user().completions.get(0).answers);
    }

    @Test
    public void quizRefusesAWrongAnswerAndCompletesOnTheRightOne() throws Exception {
        // Action 0 of deal 102 is a quiz shown by SurveyActivity under the quiz title.
        SurveyActivity activity = open(SurveyActivity.class, 102, 0);
        assertEquals(mApp.getString(R.string.title_activity_quiz), text(activity, R.id.titleTextView));
        tapRow(activity, "About 10");
        activity.findViewById(R.id.btn_submit).performClick();
        // A wrong answer shows the title Incorrect! and records nothing on the service.
        assertEquals("Incorrect!", shownTitle());
        assertTrue(user().completions.isEmpty());

        tapRow(activity, "About 40");
        submitAndWaitForBanner(activity);
        assertEquals(1021, user().completions.get(0).actionId);
        assertEquals("5", user().completions.get(0).answers);
    }

    @Test
    public void surveyLeftAndResumedKeepsItsPicksCheckedAndSendsThem() throws Exception {
        SurveyActivity activity = open(SurveyActivity.class, 101, 0);
        tapRow(activity, "Dessert");
        // Pausing and resuming simulate leaving the screen and coming back; idle lets the work
        // posted on resume run.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Dessert"), checkedRows(activity));
        // Tapping Dessert again unchecks it, so only Snack is left to send.
        tapRow(activity, "Dessert");
        tapRow(activity, "Snack");
        assertEquals(Arrays.asList("Snack"), checkedRows(activity));
        submitAndWaitForBanner(activity);
        assertEquals("2", user().completions.get(0).answers);
    }

    @Test
    public void facebookShareCompletesOnlyWhenFacebookReportsSuccess() throws Exception {
        PostToFacebookActivity activity = open(PostToFacebookActivity.class, 102, 2);
        assertEquals("Green Valley Almond Milk", text(activity, R.id.adTitleTextView));
        assertEquals("My new favourite milk", text(activity, R.id.descriptionTextView));

        ShadowActivity.IntentForResult share = postToFacebook(activity);
        // The share intent's extras, flattened to a string, must contain the deal's link.
        assertTrue(share.intent.getExtras().toString().contains("https://www.shop-app.example/p/502"));
        // A cancel exception comes back as a cancel, and the screen answers it with its own retry
        // message.
        answerAsFacebook(activity, share, null, new FacebookOperationCanceledException());
        assertEquals("Ad posting to Facebook is cancelled. Please try again.", shownMessage());

        // Any other FacebookException shows its own message, and neither failure records a
        // completion.
        answerAsFacebook(activity, postToFacebook(activity), null, new FacebookException("Share failed"));
        assertEquals("Share failed", shownMessage());
        assertTrue(user().completions.isEmpty());

        // A post_id result with no error is the success case and produces RESULT_OK.
        Bundle posted = new Bundle();
        posted.putString("post_id", "100_200");
        answerAsFacebook(activity, postToFacebook(activity), posted, null);
        waitFor(() -> activity.findViewById(R.id.action_completed).getVisibility() == View.VISIBLE);
        assertEquals(1023, user().completions.get(0).actionId);
    }

    @Test
    public void facebookShareCompletedAfterTheHomeListIsGoneClosesTheScreen() throws Exception {
        PostToFacebookActivity activity = open(PostToFacebookActivity.class, 102, 2);
        ShadowActivity.IntentForResult share = postToFacebook(activity);
        // The home list is emptied while the share is still pending. The completion must still be
        // sent, the banner shown and the screen finished.
        AppUtils.getInstance(mApp).arrDeals.clear();
        Bundle posted = new Bundle();
        posted.putString("post_id", "100_201");
        answerAsFacebook(activity, share, posted, null);
        waitFor(() -> activity.findViewById(R.id.action_completed).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        assertEquals(1023, user().completions.get(0).actionId);
    }

    @Test
    public void videoOfTheOpenedDealUnlocksSubmitWhenPlayedToTheEnd() throws Exception {
        WatchVideoActivity activity = open(WatchVideoActivity.class, 101, 1);
        // Submitting before the video has ended only shows a message.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please watch complete video.", shownMessage());

        activity.findViewById(R.id.btn_play).performClick();
        VideoView video = activity.findViewById(R.id.videoView);
        // The player is given this deal's video URI once play is tapped.
        assertEquals("https://media.shop-app.example/video/101.mp4", shadowOf(video).getVideoURIString());
        // Calling the completion listener directly plays the part of the video reaching its end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        submitAndWaitForBanner(activity);
        assertEquals(1012, user().completions.get(0).actionId);
        assertTrue(deal(101).getActions().get(1).isUser_completed());
    }

    @Test
    public void videoOpenedFromANearbyPushHandsTheCompletedDealBack() throws Exception {
        // The intent carries the extras of a nearby push rather than those openAction uses. The
        // completed deal is then checked on NearbyPushAdActivity.dealDetail, a static field.
        Intent intent = new Intent(mApp, WatchVideoActivity.class).putExtra("deal_item_extra", deal(101))
                .putExtra("action_item_position", 1).putExtra("from_my_deals", false).putExtra("from_nearby_push_ad", true);
        WatchVideoActivity activity = Robolectric.buildActivity(WatchVideoActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_play).performClick();
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        submitAndWaitForBanner(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        assertTrue(NearbyPushAdActivity.dealDetail.getActions().get(1).isUser_completed());
    }

    @Test
    public void twitterScreenHasItsOwnTitleAndReturns() {
        PostToTwitterActivity activity = Robolectric.buildActivity(PostToTwitterActivity.class,
                new Intent(mApp, PostToTwitterActivity.class)).setup().get();
        assertEquals(mApp.getString(R.string.title_activity_post_to_twitter), text(activity, R.id.titleTextView));
        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completingAnActionAgainShowsTheServiceRefusal() throws Exception {
        // The cached deal is marked info-loaded and otherwise left as it is, while StandIn.post
        // records this action's completion directly. The screen therefore offers an action the
        // service already holds.
        DealDetail stale = deal(103);
        stale.setInfoLoaded(true);
        StandIn.post("complete_action", "token=" + AppUtils.mCurrentUser.getToken() + "&action_id=1032&answer_id=6");

        SurveyActivity activity = open(SurveyActivity.class, 103, 1);
        tapRow(activity, "Honey");
        activity.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "action already completed.".equals(shownMessage()));
        // On a device a dialog without the screen's window token is refused (BadTokenException).
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().token);
        // The refusal leaves the banner hidden and the count at the single completion posted
        // directly.
        assertEquals(View.GONE, activity.findViewById(R.id.action_completed).getVisibility());
        assertEquals(1, user().completions.size());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the action screen with the extras the deal page sends, and waits until the action shows. */
    private static <T extends Activity> T open(Class<T> screen, int adId, int actionIndex) throws InterruptedException {
        T activity = openAction(screen, adId, actionIndex);
        // The offer text appears once the action's data is on screen, so this wait returns a ready
        // screen.
        waitFor(() -> text(activity, R.id.offerValueTextView).length() > 0);
        return activity;
    }

    private void submitAndWaitForBanner(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> activity.findViewById(R.id.action_completed).getVisibility() == View.VISIBLE);
        // Asserting after the wait fails the test here if the banner is still hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_completed).getVisibility());
    }

    private static void tapRow(Activity activity, String answer) {
        ListView list = activity.findViewById(R.id.choiceListView);
        // Only rows the ListView has laid out are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (answer.equals(((TextView) row.findViewById(R.id.answerTextView)).getText().toString())) {
                // performItemClick goes through the list's item-click listener just as a tap does,
                // and idle then lets the check-box updates it posts run.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An answer with no matching row fails the test with its text.
        throw new AssertionError("no row " + answer);
    }

    /** The answers whose check box shows checked, top to bottom. */
    private static List<String> checkedRows(Activity activity) {
        ListView list = activity.findViewById(R.id.choiceListView);
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The checked state is read from each laid-out row's CustomCheckBox.
            if (((CustomCheckBox) row.findViewById(R.id.checkedImageView)).isChecked()) {
                checked.add(((TextView) row.findViewById(R.id.answerTextView)).getText().toString());
            }
        }
        return checked;
    }

    private static ShadowActivity.IntentForResult postToFacebook(PostToFacebookActivity activity) {
        activity.findViewById(R.id.btn_post_to_facebook).performClick();
        // Tapping post must start FacebookActivity for a result; the recorded request is returned
        // so answerAsFacebook replies to exactly that request.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(share);
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());
        return share;
    }

    /** Facebook's answer, built as its share activity builds it and handed back through onActivityResult. */
    private static void answerAsFacebook(Activity activity, ShadowActivity.IntentForResult share, Bundle results,
                                         FacebookException error) {
        // The SDK wraps results or error into an intent its own way. The result code is
        // RESULT_CANCELED when there is an error and RESULT_OK otherwise, and idle lets the
        // screen's callback run.
        Intent answer = NativeProtocol.createProtocolResultIntent(share.intent, results, error);
        shadowOf(activity).receiveResult(share.intent, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceState.User user() {
        // The user is looked up again on every call, so the balances and completions are always
        // current.
        return StandIn.state().user(mEmail);
    }

    private static String shownTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown; otherwise the title of the latest one.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }
}
