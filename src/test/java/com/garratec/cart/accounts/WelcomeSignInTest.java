/*
 * Covers the welcome pager and signing in from it. One test registers from the first page,
 * verifies through StandIn, signs in from the pager with the address already filled in, and then
 * has the home screen list deals for a simulated GPS fix. signedOut calls StandIn.settle and then
 * clears the preferences, the current user, and the deals and location cached on the AppUtils
 * singleton, so no test sees a list or position loaded by another. pageButton reaches a page's
 * views through the pager's adapter. The pager test also checks that a page's button visibility
 * survives recreating the activity.
 */
package com.garratec.cart.accounts;

import static com.garratec.cart.Screens.dialogSaying;
import static com.garratec.cart.Screens.idle;
import static com.garratec.cart.Screens.nextScreen;
import static com.garratec.cart.Screens.open;
import static com.garratec.cart.Screens.register;
import static com.garratec.cart.Screens.signIn;
import static com.garratec.cart.Screens.tap;
import static com.garratec.cart.Screens.type;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.WelcomePagesActivity;
import com.garratec.cart.activities.authentication.CreateAccountActivity;
import com.garratec.cart.activities.authentication.LoginActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The welcome pager and signing in from it, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeSignInTest {

    @BeforeClass
    public static void startWebService() {
        StandIn.start();
    }

    @Before
    public void signedOut() {
        StandIn.settle();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        AppUtils.mCurrentUser = null;
        // arrDeals and mUserCurrentLocation live on the AppUtils singleton and outlast activities,
        // so they must be emptied by hand.
        AppUtils.getInstance(app).arrDeals.clear();
        AppUtils.getInstance(app).mUserCurrentLocation = null;
    }

    @Test
    public void accountRegisteredAndVerifiedThroughTheAppSignsInToTheNearestDeals() throws Exception {
        String email = "lee.ward@mail.example";
        WelcomePagesActivity welcome = open(WelcomePagesActivity.class, new Intent());
        pageButton(welcome, 0, R.id.create_account_button).performClick();
        CreateAccountActivity create = open(CreateAccountActivity.class, nextScreen(welcome));
        register(create, email, "secret77", "secret77");
        Intent toLogin = nextScreen(create);
        // Registration must not leave the password in preferences; the same check is repeated
        // after sign-in.
        assertFalse(prefs().contains(LoginActivity.EXTRA_PASSWORD));
        // The login screen opened from the intent registration starts shows verify_email_message.
        dialogSaying(open(LoginActivity.class, toLogin).getString(R.string.verify_email_message));
        // The account stays unverified until followVerificationLink is called.
        assertFalse(StandIn.state().user(email).verified);
        StandIn.followVerificationLink(email);

        welcome = open(WelcomePagesActivity.class, new Intent());
        pageButton(welcome, 0, R.id.sign_in_button).performClick();
        LoginActivity login = open(LoginActivity.class, nextScreen(welcome));
        // Login opened from the pager arrives with the registered address already in its email
        // field, so only the password is typed.
        assertEquals(email, ((TextView) login.findViewById(R.id.email)).getText().toString());
        type(login, R.id.password, "secret77");
        tap(login, R.id.sign_in_button);
        Intent home = nextScreen(login);
        assertEquals(HealthyDealsActivity.class.getName(), home.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK makes the deals screen the root of a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertEquals(email, AppUtils.mCurrentUser.getEmail());
        assertFalse(prefs().contains(LoginActivity.EXTRA_PASSWORD));

        // the home screen gets its location from the device: the Value Mart in Anaheim
        Application app = RuntimeEnvironment.getApplication();
        // The location permission and an enabled GPS provider are set before HealthyDealsActivity
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HealthyDealsActivity deals = open(HealthyDealsActivity.class, home);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.847);
        here.setLongitude(-117.793);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        final ListView list = deals.findViewById(R.id.dealsListView);
        // Waits up to 15000 ms for at least six rows. The loop below skips in-house ads, and
        // exactly five titles are expected, so at least one of the rows is an ad.
        waitFor(() -> list.getAdapter().getCount() >= 6, 15000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DealDetail deal = (DealDetail) list.getAdapter().getItem(i);
            if (!deal.isInHouseAd()) {
                titles.add(deal.getTitle());
            }
        }
        // These are the non-ad titles in the exact order the list shows them.
        assertEquals(Arrays.asList("Green Valley Almond Milk", "Sunny Oat Bars", "Berry Crunch Granola",
                "Cocoa Dream Bites", "Bay Kombucha"), titles);
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        signIn(login, "demo@shop-app.example", "berry999");
        // A wrong password gives login_failed_error_message, starts no screen and leaves no
        // current user.
        dialogSaying(login.getString(R.string.login_failed_error_message));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppUtils.mCurrentUser);
    }

    @Test
    public void pagerOpenedFromSignInShowsTheLastPageAndPagesKeepTheirPlaceWhenRecreated() throws Exception {
        // The toLoginPage action_extra makes the pager start on page 7, whose sign-in button must
        // be visible.
        ActivityController<WelcomePagesActivity> controller = Robolectric.buildActivity(WelcomePagesActivity.class,
                new Intent().putExtra("action_extra", "toLoginPage")).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        assertEquals(7, pager.getCurrentItem());
        assertEquals(View.VISIBLE, pageButton(controller.get(), 7, R.id.sign_in_button).getVisibility());

        // Page 3 hides create_account_button. recreate rebuilds the activity and its fragments,
        // and the button must still be GONE afterwards.
        pager.setCurrentItem(3, false);
        idle();
        assertEquals(View.GONE, pageButton(controller.get(), 3, R.id.create_account_button).getVisibility());
        controller.recreate();
        idle();
        assertEquals(View.GONE, pageButton(controller.get(), 3, R.id.create_account_button).getVisibility());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    private static View pageButton(WelcomePagesActivity welcome, int page, int button) {
        // idle first lets pending fragment transactions finish, so the page's fragment has a view.
        idle();
        ViewPager pager = welcome.findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // instantiateItem returns the fragment the adapter already holds for this position, or
        // creates one. getView is null when that page has not been laid out, and the assertion
        // then reports the page number.
        View view = ((Fragment) adapter.instantiateItem(pager, page)).getView();
        assertTrue("page " + page + " is shown", view != null);
        return view.findViewById(button);
    }
}
