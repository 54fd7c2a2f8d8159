/*
 * Builds the help screen on the sliding-menu base. It sets the layout, turns on the sliding action
 * bar, stores the menu in the shared AppUtils.mSlidingMenu field, sets the title and reports a
 * screen view to the analytics tracker. The top button opens the menu instead of closing the
 * screen.
 */
package com.garratec.cart.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Side menu screen (row "Help") with the app's help text.
 */
public class HelpActivity extends BaseSliderFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The menu itself is placed by BaseSliderFragmentActivity.
        setSlidingActionBarEnabled(true);
        // InviteFriendsActivity stores its menu in this field the same way, so it holds the menu
        // of whichever of these screens was created last.
        AppUtils.mSlidingMenu = getSlidingMenu();

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_help));

        Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(HelpActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onTopButtonClicked(View v) {
        getSlidingMenu().showMenu(true);
    }
}
