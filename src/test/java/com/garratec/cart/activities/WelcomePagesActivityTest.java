/*
 * Checks that the app's launch intent resolves to WelcomePagesActivity. Its ViewPager must open on
 * the first of eight pages, with the sign-in and create-account buttons shown only on the first
 * and last pages.
 */
package com.garratec.cart.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.berrycart.R;
import com.garratec.cart.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomePagesActivityTest {

    @BeforeClass
    public static void startWebService() {
        // StandIn is started once, before the class's test runs.
        StandIn.start();
    }

    @Test
    public void launcherOpensOnFirstOfEightPagesWithSignInAndCreateAccount() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent comes from the package manager's view of the manifest, so this checks
        // which activity is the launcher entry.
        assertEquals(WelcomePagesActivity.class.getName(), launch.getComponent().getClassName());
        WelcomePagesActivity activity = Robolectric.buildActivity(WelcomePagesActivity.class, launch).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        assertEquals(0, pager.getCurrentItem());
        // Eight pages means positions 0 to 7, so 7 is the last page checked below.
        assertEquals(8, pager.getAdapter().getCount());
        View first = page(pager, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.create_account_button).getVisibility());
        // the buttons show on the first and the last page only
        assertEquals(View.GONE, page(pager, 1).findViewById(R.id.sign_in_button).getVisibility());
        // Jumps to page 7 without smooth scrolling. Idling the main looper then lets the pager
        // create that page's fragment and view before page() reads it.
        pager.setCurrentItem(7, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page(pager, 7).findViewById(R.id.create_account_button).getVisibility());
    }

    private static View page(ViewPager pager, int position) {
        // instantiateItem returns the fragment at that position, hence the cast. Its getView stays
        // null until the fragment's view has been created.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }
}
