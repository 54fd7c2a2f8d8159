/*
 * Drives the e-mail account screens through Robolectric. The Screens helpers type into fields and
 * press buttons, and StandIn.state() exposes the service's users, outbox and reset requests so the
 * tests can check them. Before each test, signedOut clears the app's preferences and the static
 * current user, so every test starts signed out. Refusals are confirmed by refusedWith, which
 * dismisses the expected dialog and asserts that nothing was started. Successes are read from the
 * intent nextScreen returns and from what StandIn recorded.
 */
package com.garratec.cart.accounts;

import static com.garratec.cart.Screens.dialogSaying;
import static com.garratec.cart.Screens.nextScreen;
import static com.garratec.cart.Screens.open;
import static com.garratec.cart.Screens.press;
import static com.garratec.cart.Screens.register;
import static com.garratec.cart.Screens.signIn;
import static com.garratec.cart.Screens.tap;
import static com.garratec.cart.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.ContactUsActivity;
import com.garratec.cart.activities.authentication.CreateAccountActivity;
import com.garratec.cart.activities.authentication.LoginActivity;
import com.garratec.cart.activities.authentication.PasswordResetActivity;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E-mail sign-in, registration, password reset, resending the verification mail and the contact page. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * StandIn.start runs once for the whole class, not once per test.
     */
    @BeforeClass
    public static void startWebService() {
        StandIn.start();
    }

    /**
     * Removes any remembered address, password or signed-in user, so no test inherits a session
     * from one that ran before it.
     */
    @Before
    public void signedOut() {
        // commit writes synchronously, so the cleared preferences are in place before the next
        // screen opens and reads them.
        prefs().edit().clear().commit();
        AppUtils.mCurrentUser = null;
    }

    /**
     * This is the same preferences file the app uses, so tests can read or seed what the screens
     * store.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Looks up the dialog showing exactly this message, dismisses it with its positive button, and
     * asserts that the screen started no other activity.
     */
    private static void refusedWith(Activity screen, String message) throws Exception {
        press(dialogSaying(message), DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity removes the intent it returns, so each check only sees what was
        // started since the previous one.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signInChecksTheFieldsBeforeAsking() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // Each form breaks one rule and is paired by index with the refusal it must cause: an
        // address without an at sign, an empty password, and a password shorter than the accepted
        // one.
        String[][] forms = {{"demo.shop-app.example", "berry123"}, {"demo@shop-app.example", ""},
                {"demo@shop-app.example", "berry"}};
        int[] refusals = {R.string.error_invalid_email, R.string.error_field_password_empty, R.string.error_invalid_password};
        // The same login screen is reused for every form, because each refusal must leave it open.
        for (int i = 0; i < forms.length; i++) {
            signIn(login, forms[i][0], forms[i][1]);
            refusedWith(login, login.getString(refusals[i]));
        }
    }

    @Test
    public void registrationChecksTheFieldsAndRefusesAnExistingAccount() throws Exception {
        CreateAccountActivity create = open(CreateAccountActivity.class, new Intent());
        // The rules broken are, in order: an empty confirmation, an address without a domain
        // ending, a short password, and a mismatched confirmation. The last form is valid, but its
        // address already exists, so that refusal has to come from the service rather than from
        // the form checks.
        String[][] forms = {{"demo@shop-app.example", "berry123", ""}, {"demo@shop-app", "berry123", "berry123"},
                {"demo@shop-app.example", "berry", "berry"}, {"demo@shop-app.example", "berry123", "berry124"},
                {"demo@shop-app.example", "berry123", "berry123"}};
        int[] refusals = {R.string.error_required_fields_message, R.string.error_invalid_email,
                R.string.error_invalid_password, R.string.error_password_not_match,
                R.string.error_account_already_exists_message};
        for (int i = 0; i < forms.length; i++) {
            register(create, forms[i][0], forms[i][1], forms[i][2]);
            refusedWith(create, create.getString(refusals[i]));
        }
    }

    /**
     * A correct ending registers exactly as typed, with no prompt. A reset request for that
     * address records it unchanged. An ending of .con triggers the .com prompt, and accepting the
     * prompt registers the corrected address.
     */
    @Test
    public void dotComIsOfferedOnlyForAMistypedEnding() throws Exception {
        CreateAccountActivity create = open(CreateAccountActivity.class, new Intent());
        register(create, "jo.connor@mail.example", "secret77", "secret77");
        // Reaching the next screen here shows the registration went through without any dialog
        // appearing first.
        nextScreen(create);
        assertNotNull(StandIn.state().user("jo.connor@mail.example"));

        PasswordResetActivity reset = open(PasswordResetActivity.class, new Intent());
        type(reset, R.id.email, "jo.connor@mail.example");
        tap(reset, R.id.reset_password_button);
        nextScreen(reset);
        assertEquals("jo.connor@mail.example", lastResetFor());

        create = open(CreateAccountActivity.class, new Intent());
        register(create, "kim.lane@mail.con", "secret77", "secret77");
        // The positive button accepts the suggested ending.
        press(dialogSaying("Did you mean to enter .com?"), DialogInterface.BUTTON_POSITIVE);
        nextScreen(create);
        // The stored user has the .com address, so the screen replaced the ending before it sent
        // the request.
        assertNotNull(StandIn.state().user("kim.lane@mail.com"));
    }

    /**
     * Reads the email field of the newest recorded reset request. With none recorded, get(-1)
     * throws, so call this only after a reset has reached the service.
     */
    private static String lastResetFor() {
        return StandIn.state().resetRequests.get(StandIn.state().resetRequests.size() - 1).get("email").getAsString();
    }

    /**
     * An unknown address gets no_match_message and the screen stays open. A known address is
     * recorded, the reset screen finishes, and the intent it starts opens login showing the
     * success message.
     */
    @Test
    public void passwordResetTellsAnUnknownAddressAndSendsAKnownOneBackToSignIn() throws Exception {
        PasswordResetActivity reset = open(PasswordResetActivity.class, new Intent());
        type(reset, R.id.email, "nobody@mail.example");
        tap(reset, R.id.reset_password_button);
        refusedWith(reset, reset.getString(R.string.no_match_message));

        type(reset, R.id.email, "sam@shop-app.example");
        tap(reset, R.id.reset_password_button);
        // The started intent is kept and reopened as the login screen, so the success message is
        // checked on the screen the reset actually hands over to.
        Intent back = nextScreen(reset);
        assertEquals("sam@shop-app.example", lastResetFor());
        assertTrue(reset.isFinishing());
        LoginActivity login = open(LoginActivity.class, back);
        dialogSaying(login.getString(R.string.reset_password_success_message));
    }

    @Test
    public void verificationMailIsResentToTheAddressTyped() throws Exception {
        String email = "ann.moss@mail.example";
        CreateAccountActivity create = open(CreateAccountActivity.class, new Intent());
        register(create, email, "secret77", "secret77");
        nextScreen(create);
        // an address stored by an earlier sign-in on this device
        prefs().edit().putString(LoginActivity.EXTRA_EMAIL, "sam@shop-app.example").commit();

        LoginActivity login = open(LoginActivity.class, new Intent());
        signIn(login, email, "secret77");
        // The positive button asks for the mail to be sent again, and the screen then confirms
        // with verification_email_sent.
        press(dialogSaying(login.getString(R.string.login_verify_email_message)), DialogInterface.BUTTON_POSITIVE);
        dialogSaying(login.getString(R.string.verification_email_sent));
        // Another account's address was stored under EXTRA_EMAIL beforehand. Counting verification
        // mails to the typed address should give one from registration plus one from the resend,
        // so 2. A resend to the stored address would leave the count at 1.
        int mails = 0;
        for (ServiceState.Mail mail : StandIn.state().outbox) {
            mails += mail.to.equals(email) && mail.subject.startsWith("Verify") ? 1 : 0;
        }
        assertEquals(2, mails);
    }

    /**
     * Setting active to "0" disables the account on the service. The finally block puts back "1"
     * even if an assertion fails, so later tests can still sign in with it.
     */
    @Test
    public void disabledAccountIsSentToTheContactPage() throws Exception {
        StandIn.state().user("sam@shop-app.example").active = "0";
        try {
            LoginActivity login = open(LoginActivity.class, new Intent());
            signIn(login, "sam@shop-app.example", "berry123");
            Intent contact = nextScreen(login);
            assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
            // NEW_TASK together with CLEAR_TASK starts the contact page on an emptied task, so
            // Back cannot return to the login screen.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, contact.getFlags());

            ContactUsActivity page = open(ContactUsActivity.class, contact);
            String support = page.getString(R.string.contact_us_email);
            // The page's message must contain the support address taken from the app's resources.
            assertTrue(((TextView) page.findViewById(R.id.contactMessageTextView)).getText().toString().contains(support));
            tap(page, R.id.emailSupportButton);
            Intent mail = shadowOf(page).getNextStartedActivity();
            // ACTION_SENDTO with a mailto URI is only answered by e-mail apps.
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:" + support, mail.getDataString());
            tap(page, R.id.topButton);
            assertTrue(page.isFinishing());
        } finally {
            StandIn.state().user("sam@shop-app.example").active = "1";
        }
    }
}
