/*
 * Runs Facebook sign-in and sign-up on the login and create-account screens with the real Facebook
 * SDK in place. facebookLogin taps the button and answers the SDK's login activity,
 * answerFacebookGraph supplies the profile JSON the SDK's graph request gets back, and the outcome
 * is read from dialogs, started intents and StandIn's users and outbox. Every test follows the
 * same order: tap, answer the login, answer the graph request, then inspect. holdFacebookRequests
 * in signedOut and releaseFacebookRequests in restore bracket each test. Clearing the access token
 * makes each test begin without a Facebook session.
 */
package com.garratec.cart.accounts;

import static com.garratec.cart.Screens.answerFacebookGraph;
import static com.garratec.cart.Screens.answerFacebookLogin;
import static com.garratec.cart.Screens.dialogSaying;
import static com.garratec.cart.Screens.holdFacebookRequests;
import static com.garratec.cart.Screens.nextScreen;
import static com.garratec.cart.Screens.open;
import static com.garratec.cart.Screens.press;
import static com.garratec.cart.Screens.releaseFacebookRequests;
import static com.garratec.cart.Screens.tap;
import static com.garratec.cart.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.berrycart.R;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.authentication.CreateAccountActivity;
import com.garratec.cart.activities.authentication.LoginActivity;
import com.garratec.cart.activities.authentication.ValidEmailActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.models.GraphUser;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Facebook sign-in and sign-up through the real SDK; the test hands in Facebook's answers where the SDK gets them. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAccountTest {

    /**
     * StandIn.start runs once for the whole class, not once per test.
     */
    @BeforeClass
    public static void startWebService() {
        StandIn.start();
    }

    @Before
    public void signedOut() {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE).edit().clear().commit();
        AppUtils.mCurrentUser = null;
        // A token left over from an earlier test would let the SDK skip its login activity.
        // facebookLogin would then have nothing to answer, and the test would take a different
        // path.
        AccessToken.setCurrentAccessToken(null);
        // restore releases this again; it runs after each test even when the test fails.
        holdFacebookRequests();
    }

    @After
    public void restore() {
        releaseFacebookRequests();
    }

    /** Taps the Facebook button and answers the SDK's login screen for this user (none if his token is current). */
    private static void facebookLogin(Activity screen, int button, String facebookId) throws Exception {
        // peekNextStartedActivity leaves the intent in the queue so answerFacebookLogin can take
        // it. When nothing was started, the current token was used and there is no login to
        // answer.
        tap(screen, button);
        if (shadowOf(screen).peekNextStartedActivity() != null) {
            answerFacebookLogin(screen, facebookId);
        }
    }

    /**
     * Both screens are checked the same way, with the button ids paired to the screens by index.
     */
    @Test
    public void facebookButtonsGoToTheSdkAndACancelReachesTheScreen() throws Exception {
        Activity[] screens = {open(LoginActivity.class, new Intent()), open(CreateAccountActivity.class, new Intent())};
        int[] buttons = {R.id.facebook_login_button, R.id.facebook_signup_button};
        for (int i = 0; i < screens.length; i++) {
            tap(screens[i], buttons[i]);
            Intent sdk = shadowOf(screens[i]).getNextStartedActivity();
            assertEquals(FacebookActivity.class.getName(), sdk.getComponent().getClassName());
            // receiveResult delivers the cancel through the screen's onActivityResult, which is
            // where the SDK's callback receives it.
            shadowOf(screens[i]).receiveResult(sdk, Activity.RESULT_CANCELED, null);
            press(dialogSaying("Facebook Login cancelled."), DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * The first graph answer has no email, so the user is sent to ValidEmailActivity carrying the
     * GraphUser. The address typed there registers with the Facebook id and account source
     * "Android". After verification, a second Facebook login whose profile includes the email
     * lands on HealthyDealsActivity as that user.
     */
    @Test
    public void facebookUserWithoutEmailGivesOneRegistersWithHisIdAndThenSignsIn() throws Exception {
        String email = "jo.connor.fb@mail.example";
        LoginActivity login = open(LoginActivity.class, new Intent());
        facebookLogin(login, R.id.facebook_login_button, "fb-4711");
        answerFacebookGraph("{\"id\":\"fb-4711\",\"name\":\"Jo\"}");
        Intent toAskEmail = nextScreen(login);
        // The GraphUser travels as a serializable extra named fb_user, and its id must survive the
        // trip.
        assertEquals("fb-4711", ((GraphUser) toAskEmail.getSerializableExtra("fb_user")).getId());

        ValidEmailActivity askEmail = open(ValidEmailActivity.class, toAskEmail);
        type(askEmail, R.id.email, email);
        tap(askEmail, R.id.submit_button);
        // The negative button on verify_email_message dismisses it. The screen then starts
        // LoginActivity and finishes itself.
        press(dialogSaying(askEmail.getString(R.string.verify_email_message)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LoginActivity.class.getName(), nextScreen(askEmail).getComponent().getClassName());
        assertTrue(askEmail.isFinishing());
        ServiceState.User registered = StandIn.state().user(email);
        assertEquals("fb-4711", registered.facebookId);
        assertEquals("Android", registered.accountSource);
        // Marks the address verified in StandIn. An unverified account instead gets the verify
        // prompt, as unverifiedFacebookSignUpResendsTheMailToHisOwnAddress shows.
        StandIn.followVerificationLink(email);

        login = open(LoginActivity.class, new Intent());
        facebookLogin(login, R.id.facebook_login_button, "fb-4711");
        answerFacebookGraph("{\"id\":\"fb-4711\",\"name\":\"Jo Connor\",\"email\":\"" + email + "\"}");
        assertEquals(HealthyDealsActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals("fb-4711", AppUtils.mCurrentUser.getFacebook_id());
    }

    /**
     * The same profile goes through sign-up twice. The first time creates the account, and the
     * intent it starts carries account_created set to true. The second time finds the verified
     * account and signs in straight to HealthyDealsActivity.
     */
    @Test
    public void facebookSignUpRegistersAndSignsInAnAccountThatExists() throws Exception {
        String email = "kai.fb@mail.example";
        String graph = "{\"id\":\"fb-5150\",\"name\":\"Kai Berg\",\"email\":\"" + email + "\"}";
        CreateAccountActivity create = open(CreateAccountActivity.class, new Intent());
        facebookLogin(create, R.id.facebook_signup_button, "fb-5150");
        answerFacebookGraph(graph);
        assertTrue(nextScreen(create).getBooleanExtra("account_created", false));
        // The new account is stored under the Facebook email together with the Facebook id.
        assertEquals("fb-5150", StandIn.state().user(email).facebookId);
        StandIn.followVerificationLink(email);

        create = open(CreateAccountActivity.class, new Intent());
        facebookLogin(create, R.id.facebook_signup_button, "fb-5150");
        answerFacebookGraph(graph);
        assertEquals(HealthyDealsActivity.class.getName(), nextScreen(create).getComponent().getClassName());
        assertEquals(email, AppUtils.mCurrentUser.getEmail());
    }

    /**
     * Two failures must each leave the create form visible with its top button enabled. A graph
     * answer holding only an id produces the generic error. A lost connection when the graph
     * answer arrives produces the coverage prompt, which is declined.
     */
    @Test
    public void facebookSignUpThatCannotGoOnGivesTheFormBack() throws Exception {
        CreateAccountActivity create = open(CreateAccountActivity.class, new Intent());
        facebookLogin(create, R.id.facebook_signup_button, "fb-7070");
        answerFacebookGraph("{\"id\":\"fb-7070\"}");
        press(dialogSaying("An error occurred, please try again."), DialogInterface.BUTTON_POSITIVE);
        formIsShown(create);

        // the connection drops while Facebook sends the profile
        facebookLogin(create, R.id.facebook_signup_button, "fb-7070");
        // The WiFi entry, the mobile entry and the active network are all cleared, so whichever
        // one the app asks about reports no connection.
        ConnectivityManager network = (ConnectivityManager) create.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setActiveNetworkInfo(null);
        answerFacebookGraph("{\"id\":\"fb-7070\",\"name\":\"Ola Nord\",\"email\":\"ola.fb@mail.example\"}");
        // The negative button declines turning the network on, which should lead back to the form.
        press(dialogSaying("You don't have any network coverage, do you want to turn on?"), DialogInterface.BUTTON_NEGATIVE);
        formIsShown(create);
    }

    /**
     * idleFor runs the main-looper tasks due within one second, so a delayed re-show of the form
     * has already run before the checks.
     */
    private static void formIsShown(Activity create) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, create.findViewById(R.id.create_account_form).getVisibility());
        assertTrue(create.findViewById(R.id.topButton).isEnabled());
    }

    /**
     * The account is created directly through StandIn.post with this Facebook id and is never
     * verified. The Facebook sign-up finds it and offers to resend the mail.
     */
    @Test
    public void unverifiedFacebookSignUpResendsTheMailToHisOwnAddress() throws Exception {
        String email = "lee.fb@mail.example";
        StandIn.post("register", "email=" + email + "&password=berry123&facebook_id=fb-6262");
        CreateAccountActivity create = open(CreateAccountActivity.class, new Intent());
        facebookLogin(create, R.id.facebook_signup_button, "fb-6262");
        answerFacebookGraph("{\"id\":\"fb-6262\",\"name\":\"Lee Park\",\"email\":\"" + email + "\"}");
        // The outbox size before the resend is the index the new mail must take, so the check
        // reads exactly that mail's recipient.
        int mails = StandIn.state().outbox.size();
        press(dialogSaying(create.getString(R.string.login_verify_email_message)), DialogInterface.BUTTON_POSITIVE);
        dialogSaying(create.getString(R.string.verification_email_sent));
        assertEquals(email, StandIn.state().outbox.get(mails).to);
    }

    /**
     * StandIn knows neither the id nor the email in this profile. The user is sent to
     * ValidEmailActivity, and the email Facebook supplied is carried along inside the GraphUser.
     */
    @Test
    public void unknownFacebookUserIsAskedForHisEmail() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        facebookLogin(login, R.id.facebook_login_button, "fb-0000");
        answerFacebookGraph("{\"id\":\"fb-0000\",\"name\":\"No Body\",\"email\":\"nobody.fb@mail.example\",\"gender\":\"female\"}");
        Intent askEmail = nextScreen(login);
        assertEquals(ValidEmailActivity.class.getName(), askEmail.getComponent().getClassName());
        assertEquals("nobody.fb@mail.example", ((GraphUser) askEmail.getSerializableExtra("fb_user")).getEmail());
    }
}
