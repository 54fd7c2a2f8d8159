/*
 * Robolectric tests open the settings hub and the screens it leads to, and check both the screens
 * and the service's stored user record. signIn resets that fixed user's link, PayPal and notify
 * fields, clears the static AppUtils instance, signs in again and holds Facebook requests. The
 * Facebook tests then answer the login and graph requests by hand through answerFacebookLogin and
 * answerFacebookGraph, which fixes the order of each step. restore releases those requests and
 * undoes the outage and the other account's Facebook id set by the failure test, so later tests
 * are not affected.
 */
package com.garratec.cart.settings;

import static com.garratec.cart.Screens.answerFacebookGraph;
import static com.garratec.cart.Screens.answerFacebookLogin;
import static com.garratec.cart.Screens.dialog;
import static com.garratec.cart.Screens.holdFacebookRequests;
import static com.garratec.cart.Screens.next;
import static com.garratec.cart.Screens.releaseFacebookRequests;
import static com.garratec.cart.Screens.tap;
import static com.garratec.cart.Screens.text;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.AboutActivity;
import com.garratec.cart.activities.NotificationsActivity;
import com.garratec.cart.activities.SettingsActivity;
import com.garratec.cart.activities.authentication.LoginActivity;
import com.garratec.cart.activities.earnings.LinkToPaypalActivity;
import com.garratec.cart.activities.user.profile.ProfileActivity;
import com.garratec.cart.activities.user.profile.UserProfileWebViewActivity;
import com.garratec.cart.server.ServiceState.User;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings hub, Facebook link and unlink, logout, edit profile and the reviewer page (issue 5, jobs 5-7). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The account every test signs in as.
     */
    private static final String SAM = "sam@shop-app.example";

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    private Application app;
    /**
     * The service's record for that user, read after screens save; the assertions rely on it
     * showing the saved values.
     */
    private User sam;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sam = StandIn.state().user(SAM);
        // Resets the fields the tests change, so each test starts unlinked, with no PayPal email,
        // and with notify flags 1, 0, 1.
        sam.facebookId = "";
        sam.paypalEmail = "";
        sam.emailNotify = "1";
        sam.phoneNotify = "0";
        sam.nearbyNotify = "1";
        // Cleared before signing in so no AppUtils instance built in an earlier test is reused.
        AppUtils._instance = null;
        StandIn.signIn(app, SAM, "berry123");
        AppConstants.APP_STATUS_CHECKED = true;
        AppConstants.CURRENT_POSITION = 5;
        // Facebook requests wait until a test answers them; restore releases them.
        holdFacebookRequests();
    }

    @After
    public void restore() {
        releaseFacebookRequests();
        // Undoes the outage and the other account's Facebook id that made linking fail in the
        // failure test.
        StandIn.start().setUnavailable(false);
        StandIn.state().user("demo@shop-app.example").facebookId = "";
    }

    @Test
    public void paypalEmailIsSavedToTheProfile() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        tap(settings, R.id.paypalSettingLayout);
        LinkToPaypalActivity paypal = next(settings, LinkToPaypalActivity.class);
        ((EditText) paypal.findViewById(R.id.paypalEmail)).setText("sam.pay@shop-app.example");
        tap(paypal, R.id.btn_next);
        waitFor(() -> dialog("Email Saved") != null);
        assertNotNull(dialog("Email Saved"));
        // The save must reach the service and leave the notify flags as they were.
        assertEquals("sam.pay@shop-app.example", sam.paypalEmail);
        assertEquals("1", sam.nearbyNotify);
        // Pausing and resuming makes the hub show the new email.
        controller.pause().resume();
        assertEquals("sam.pay@shop-app.example", text(settings, R.id.paypalLinkedText));
    }

    @Test
    public void notificationFlagsAreShownAndSaved() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.notificationsSettingLayout);
        NotificationsActivity notifications = next(settings, NotificationsActivity.class);
        CheckBox email = notifications.findViewById(R.id.emailNotifyCheckBox);
        CheckBox phone = notifications.findViewById(R.id.phoneNotifyCheckBox);
        CheckBox nearby = notifications.findViewById(R.id.nearbyNotifyCheckBox);
        // Matches the flags set in signIn: 1, 0, 1.
        assertTrue(email.isChecked() && !phone.isChecked() && nearby.isChecked());
        // Toggling phone and nearby should save 1, 1, 0.
        phone.performClick();
        nearby.performClick();
        tap(notifications, R.id.right_button);
        waitFor(() -> dialog("Notifications saved") != null);
        assertNotNull(dialog("Notifications saved"));
        assertEquals("1", sam.emailNotify);
        assertEquals("1", sam.phoneNotify);
        assertEquals("0", sam.nearbyNotify);
    }

    @Test
    public void aboutShowsTheAppVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.aboutSettingLayout);
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals("Version 1.0", text(about, R.id.versionTextView));
    }

    @Test
    public void facebookLinkThroughTheSdkIsSavedAndKept() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Starts unlinked because signIn cleared facebookId.
        assertEquals(settings.getString(R.string.not_linked_text), text(settings, R.id.facebookLinkedText));
        tap(settings, R.id.facebookSettingLayout);
        // Answers the held login with this Facebook id; the screen then shows its progress dialog
        // while it waits for the graph answer.
        answerFacebookLogin(settings, "fb-1001");
        assertNotNull(dialog("Linking to Facebook..."));
        // The id in the graph answer is the one expected in the service afterwards, and the
        // progress dialog must close once the success dialog opens.
        answerFacebookGraph("{\"id\":\"fb-1001\",\"name\":\"Sam Berry\"}");
        waitFor(() -> dialog("Successfully linked to Facebook.") != null);
        assertNotNull(dialog("Successfully linked to Facebook."));
        assertNull(dialog("Linking to Facebook..."));
        assertEquals("fb-1001", sam.facebookId);
        // Still linked when the screen comes back (the menu screens reload the stored user).
        controller.pause().resume();
        assertEquals(settings.getString(R.string.linked_text), text(settings, R.id.facebookLinkedText));
    }

    @Test
    public void facebookUnlink() throws Exception {
        // Linked in the service before signing in again, so the signed-in user loads with the
        // link.
        sam.facebookId = "fb-1001";
        StandIn.signIn(app, SAM, "berry123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.linked_text), text(settings, R.id.facebookLinkedText));
        tap(settings, R.id.facebookSettingLayout);
        // When linked, the tap asks for confirmation instead of starting a login; the positive
        // button unlinks.
        dialog("Disconnect Facebook from your account?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs both the service record and the label to change.
        waitFor(() -> sam.facebookId.isEmpty() && settings.getString(R.string.not_linked_text)
                .equals(text(settings, R.id.facebookLinkedText)));
        assertEquals("", sam.facebookId);
        assertEquals(settings.getString(R.string.setting_facebook_text), text(settings, R.id.facebookText));
        // The in-memory current user loses the id too, not only the service record.
        assertEquals("", AppUtils.mCurrentUser.getFacebook_id());
    }

    @Test
    public void failedLinkOrUnlinkKeepsTheSettingAndTheScreen() throws Exception {
        // Refused: the Facebook account belongs to another user.
        StandIn.state().user("demo@shop-app.example").facebookId = "fb-2002";
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.facebookSettingLayout);
        answerFacebookLogin(settings, "fb-2002");
        answerFacebookGraph("{\"id\":\"fb-2002\"}");
        waitFor(() -> dialog("Something went wrong while linking your facebook account.") != null);
        assertNotNull(dialog("Something went wrong while linking your facebook account."));
        assertEquals("", sam.facebookId);
        assertEquals(settings.getString(R.string.not_linked_text), text(settings, R.id.facebookLinkedText));

        // The service is down: a second try (with the token kept) fails the same way.
        StandIn.start().setUnavailable(true);
        tap(settings, R.id.facebookSettingLayout);
        // Still unlinked, so the tap does not ask about disconnecting.
        assertNull(dialog("Disconnect Facebook from your account?"));
        // Only a graph answer is given here; no second login answer is sent.
        answerFacebookGraph("{\"id\":\"fb-3003\"}");
        // Waits for the progress dialog to close, then checks that the error dialog was shown.
        waitFor(() -> dialog("Linking to Facebook...") == null);
        assertNotNull(dialog("Something went wrong while linking your facebook account."));

        // Unlinking while the service is down leaves the link.
        sam.facebookId = "fb-1001";
        AppUtils.mCurrentUser.setFacebook_id("fb-1001");
        tap(settings, R.id.facebookSettingLayout);
        dialog("Disconnect Facebook from your account?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog("Unlinking Facebook...") == null);
        // Both copies keep the id after the failed unlink.
        assertEquals("fb-1001", sam.facebookId);
        assertEquals("fb-1001", AppUtils.mCurrentUser.getFacebook_id());
    }

    @Test
    public void facebookAnswerWithoutAnIdIsReportedAndFreesTheScreen() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.facebookSettingLayout);
        answerFacebookLogin(settings, "fb-1001");
        answerFacebookGraph("{\"name\":\"Sam Berry\"}");
        // The error dialog replaces the progress dialog.
        assertNotNull(dialog("An error occurred, please try again."));
        assertNull(dialog("Linking to Facebook..."));
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.logoutSettingLayout);
        assertNull(AppUtils.mCurrentUser);
        // The stored user is removed from shared preferences, not only from the static field.
        assertFalse(app.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).contains("current_user"));
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TOP removes screens above an existing login screen in the task, and the hub
        // finishes too.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void editProfileSavesEveryField() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.profileSettingLayout);
        ProfileActivity profile = next(settings, ProfileActivity.class);
        assertEquals(SAM, text(profile, R.id.emailTextView));
        ((EditText) profile.findViewById(R.id.firstNameEditText)).setText("Samantha");
        ((EditText) profile.findViewById(R.id.lastNameEditText)).setText("Łaski");
        ((EditText) profile.findViewById(R.id.zipCodeEditText)).setText("92807");
        ((Spinner) profile.findViewById(R.id.genderTextView)).setSelection(2);
        tap(profile, R.id.dobTextView);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 appears as 05 in the date text.
        picker.updateDate(1990, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so work queued by the dialog click runs before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-05-07", text(profile, R.id.dobTextView));
        tap(profile, R.id.right_button);
        waitFor(() -> dialog("Profile Saved") != null);
        assertNotNull(dialog("Profile Saved"));
        // The last name carries a non-ASCII letter and must come back unchanged; spinner position
        // 2 must be saved as F.
        assertEquals("Samantha Łaski 92807 F 1990-05-07",
                sam.firstName + " " + sam.lastName + " " + sam.zipCode + " " + sam.sex + " " + sam.birthdate);
        // The flags the screen does not show are kept.
        assertEquals("1 0 1", sam.emailNotify + " " + sam.phoneNotify + " " + sam.nearbyNotify);
        // The in-memory current user is updated as well.
        assertEquals("Samantha", AppUtils.mCurrentUser.getFirst_name());
    }

    @Test
    public void reviewerProfilePageLoadsTheReviewsLink() {
        // The same form of link that the reviews list passes.
        String link = StandIn.start().baseUrl() + "/profile/1";
        Intent intent = new Intent(app, UserProfileWebViewActivity.class).putExtra("review_item_extra", link);
        UserProfileWebViewActivity page = Robolectric.buildActivity(UserProfileWebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.profileWebView);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // The loading dialog stays up until the page reports finished; Robolectric's WebView
        // fetches nothing, so the test calls onPageFinished on the client itself.
        assertNotNull(dialog("Loading..."));
        shadowOf(web).getWebViewClient().onPageFinished(web, link);
        assertNull(dialog("Loading..."));
        tap(page, R.id.backButton);
        assertTrue(page.isFinishing());
    }
}
