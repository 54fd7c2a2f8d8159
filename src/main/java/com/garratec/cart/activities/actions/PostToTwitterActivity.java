/*
 * Shows a fixed Twitter posting screen: it sets the title, hides the top button, shows the back
 * button and records a screen view. Unlike the Facebook screen, it extends BaseActivity directly,
 * so it reads no deal or action from the Intent.
 */
package com.garratec.cart.activities.actions;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PostToTwitterActivity extends BaseActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_post_to_twitter);
	
	((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_post_to_twitter));
	((Button) findViewById(R.id.topButton)).setVisibility(View.GONE);
	((LinearLayout) findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
	
	Tracker mTracker = ((TheApp) getApplication()).getDefaultTracker();
	mTracker.setScreenName(PostToTwitterActivity.class.getCanonicalName());
	mTracker.send(new HitBuilders.ScreenViewBuilder().build());
   }
    
    /**
     * The public signature taking a View is the one an android:onClick layout attribute requires;
     * it just closes the screen.
     */
    public void onTopButtonClicked(View v) {
	   finish();
    }
}
