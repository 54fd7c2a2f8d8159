package com.garratec.cart.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garratec.cart.utils.AppUtils;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows the app's name and installed version. Opened from the settings screen.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_about));

        // versionName of the installed package, as the app check in BehindFragment reads it.
        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        versionTextView.setText(getString(R.string.about_version, AppUtils.getAppVersionName(this)));

        Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(AboutActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onTopButtonClicked(View view) {
        finish();
    }
}
