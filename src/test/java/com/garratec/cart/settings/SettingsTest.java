package com.garratec.cart.settings;

import static com.garratec.cart.settings.SideMenuTest.dialog;
import static com.garratec.cart.settings.SideMenuTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.berrycart.R;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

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

    private static final String SAM = "sam@shop-app.example";
    private static final String GRAPH_FIELDS = "id,name,email,gender";

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    private Application app;
    private User sam;
    private Executor mSdkExecutor;
    private final List<Runnable> mSdkTasks = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sam = StandIn.state().user(SAM);
        sam.facebookId = "";
        sam.paypalEmail = "";
        sam.emailNotify = "1";
        sam.phoneNotify = "0";
        sam.nearbyNotify = "1";
        AppUtils._instance = null;
        StandIn.signIn(app, SAM, "berry123");
        AppConstants.APP_STATUS_CHECKED = true;
        AppConstants.CURRENT_POSITION = 5;
        // Graph requests stay with the test, which answers them as Facebook would.
        mSdkExecutor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(mSdkTasks::add);
    }

    @After
    public void restore() {
        FacebookSdk.setExecutor(mSdkExecutor);
        AccessToken.setCurrentAccessToken(null);
        StandIn.start().setUnavailable(false);
        StandIn.state().user("demo@shop-app.example").facebookId = "";
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void paypalEmailIsSavedToTheProfile() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        click(settings, R.id.paypalSettingLayout);
        LinkToPaypalActivity paypal = next(settings, LinkToPaypalActivity.class);
        ((EditText) paypal.findViewById(R.id.paypalEmail)).setText("sam.pay@shop-app.example");
        click(paypal, R.id.btn_next);
        waitFor(() -> dialog("Email Saved") != null);
        assertNotNull(dialog("Email Saved"));
        assertEquals("sam.pay@shop-app.example", sam.paypalEmail);
        assertEquals("1", sam.nearbyNotify);
        controller.pause().resume();
        assertEquals("sam.pay@shop-app.example", text(settings, R.id.paypalLinkedText));
    }

    @Test
    public void notificationFlagsAreShownAndSaved() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.notificationsSettingLayout);
        NotificationsActivity notifications = next(settings, NotificationsActivity.class);
        CheckBox email = notifications.findViewById(R.id.emailNotifyCheckBox);
        CheckBox phone = notifications.findViewById(R.id.phoneNotifyCheckBox);
        CheckBox nearby = notifications.findViewById(R.id.nearbyNotifyCheckBox);
        assertTrue(email.isChecked() && !phone.isChecked() && nearby.isChecked());
        phone.performClick();
        nearby.performClick();
        click(notifications, R.id.right_button);
        waitFor(() -> dialog("Notifications saved") != null);
        assertNotNull(dialog("Notifications saved"));
        assertEquals("1", sam.emailNotify);
        assertEquals("1", sam.phoneNotify);
        assertEquals("0", sam.nearbyNotify);
    }

    @Test
    public void aboutShowsTheAppVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.aboutSettingLayout);
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals("Version 1.0", text(about, R.id.versionTextView));
    }

    /** Answers the SDK's login screen as FacebookActivity does, with a token for this Facebook user. */
    private static void answerLogin(Activity activity, String facebookId) throws Exception {
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                Arrays.asList("public_profile", "email", "user_friends"), null, null, new Date(System.currentTimeMillis() + 3600000L), null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the app's Graph /me request with this body, as the SDK does when Facebook replies. */
    private void answerGraph(String body) throws Exception {
        GraphRequest me = null;
        for (Runnable task : new ArrayList<>(mSdkTasks)) {
            try {
                Field owner = task.getClass().getDeclaredField("this$0");
                owner.setAccessible(true);
                if (owner.get(task) instanceof GraphRequestAsyncTask) {
                    Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
                    requests.setAccessible(true);
                    GraphRequest request = ((GraphRequestBatch) requests.invoke(owner.get(task))).get(0);
                    if (GRAPH_FIELDS.equals(request.getParameters().getString("fields"))) {
                        me = request;
                    }
                }
            } catch (NoSuchFieldException notAnAsyncTask) {
                // another SDK job
            }
        }
        mSdkTasks.clear();
        assertNotNull("no Graph /me request", me);
        Method parse = GraphResponse.class.getDeclaredMethod("createResponsesFromString", String.class,
                HttpURLConnection.class, GraphRequestBatch.class);
        parse.setAccessible(true);
        List<?> responses = (List<?>) parse.invoke(null, body, null, new GraphRequestBatch(me));
        me.getCallback().onCompleted((GraphResponse) responses.get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void facebookLinkThroughTheSdkIsSavedAndKept() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        assertEquals(settings.getString(R.string.not_linked_text), text(settings, R.id.facebookLinkedText));
        click(settings, R.id.facebookSettingLayout);
        answerLogin(settings, "fb-1001");
        assertNotNull(dialog("Linking to Facebook..."));
        answerGraph("{\"id\":\"fb-1001\",\"name\":\"Sam Berry\"}");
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
        sam.facebookId = "fb-1001";
        StandIn.signIn(app, SAM, "berry123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.linked_text), text(settings, R.id.facebookLinkedText));
        click(settings, R.id.facebookSettingLayout);
        dialog("Disconnect Facebook from your account?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> sam.facebookId.isEmpty() && settings.getString(R.string.not_linked_text)
                .equals(text(settings, R.id.facebookLinkedText)));
        assertEquals("", sam.facebookId);
        assertEquals(settings.getString(R.string.setting_facebook_text), text(settings, R.id.facebookText));
        assertEquals("", AppUtils.mCurrentUser.getFacebook_id());
    }

    @Test
    public void failedLinkOrUnlinkKeepsTheSettingAndTheScreen() throws Exception {
        // Refused: the Facebook account belongs to another user.
        StandIn.state().user("demo@shop-app.example").facebookId = "fb-2002";
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.facebookSettingLayout);
        answerLogin(settings, "fb-2002");
        answerGraph("{\"id\":\"fb-2002\"}");
        waitFor(() -> dialog("Something went wrong while linking your facebook account.") != null);
        assertNotNull(dialog("Something went wrong while linking your facebook account."));
        assertEquals("", sam.facebookId);
        assertEquals(settings.getString(R.string.not_linked_text), text(settings, R.id.facebookLinkedText));

        // The service is down: a second try (with the token kept) fails the same way.
        StandIn.start().setUnavailable(true);
        click(settings, R.id.facebookSettingLayout);
        assertNull(dialog("Disconnect Facebook from your account?"));
        answerGraph("{\"id\":\"fb-3003\"}");
        waitFor(() -> dialog("Linking to Facebook...") == null);
        assertNotNull(dialog("Something went wrong while linking your facebook account."));

        // Unlinking while the service is down leaves the link.
        sam.facebookId = "fb-1001";
        AppUtils.mCurrentUser.setFacebook_id("fb-1001");
        click(settings, R.id.facebookSettingLayout);
        dialog("Disconnect Facebook from your account?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog("Unlinking Facebook...") == null);
        assertEquals("fb-1001", sam.facebookId);
        assertEquals("fb-1001", AppUtils.mCurrentUser.getFacebook_id());
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.logoutSettingLayout);
        assertNull(AppUtils.mCurrentUser);
        assertFalse(app.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).contains("current_user"));
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void editProfileSavesEveryField() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.profileSettingLayout);
        ProfileActivity profile = next(settings, ProfileActivity.class);
        assertEquals(SAM, text(profile, R.id.emailTextView));
        ((EditText) profile.findViewById(R.id.firstNameEditText)).setText("Samantha");
        ((EditText) profile.findViewById(R.id.lastNameEditText)).setText("Berry");
        ((EditText) profile.findViewById(R.id.zipCodeEditText)).setText("92807");
        ((Spinner) profile.findViewById(R.id.genderTextView)).setSelection(2);
        click(profile, R.id.dobTextView);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-05-07", text(profile, R.id.dobTextView));
        click(profile, R.id.right_button);
        waitFor(() -> dialog("Profile Saved") != null);
        assertNotNull(dialog("Profile Saved"));
        assertEquals("Samantha Berry 92807 F 1990-05-07",
                sam.firstName + " " + sam.lastName + " " + sam.zipCode + " " + sam.sex + " " + sam.birthdate);
        // The flags the screen does not show are kept.
        assertEquals("1 0 1", sam.emailNotify + " " + sam.phoneNotify + " " + sam.nearbyNotify);
        assertEquals("Samantha", AppUtils.mCurrentUser.getFirst_name());
    }

    @Test
    public void reviewerProfilePageLoadsTheReviewsLink() {
        String link = StandIn.start().baseUrl() + "/profile/1";
        Intent intent = new Intent(app, UserProfileWebViewActivity.class).putExtra("review_item_extra", link);
        UserProfileWebViewActivity page = Robolectric.buildActivity(UserProfileWebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.profileWebView);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        assertNotNull(dialog("Loading..."));
        shadowOf(web).getWebViewClient().onPageFinished(web, link);
        assertNull(dialog("Loading..."));
        click(page, R.id.backButton);
        assertTrue(page.isFinishing());
    }
}
