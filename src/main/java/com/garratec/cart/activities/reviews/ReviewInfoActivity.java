/*
 * Shows a text passed as the string extra review_item_extra on a plain screen whose header has a
 * back button in place of the top button.
 */
package com.garratec.cart.activities.reviews;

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

public class ReviewInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_review_info);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView
				.setText(getString(R.string.title_activity_review_info));

		// Swaps the header's top button for the back layout. onTopButtonClicked closes the screen.
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);

		// Analytics
		// Get tracker.
		Tracker t = ((TheApp) getApplication()).getDefaultTracker();
		// Set screen name.
		t.setScreenName(ReviewInfoActivity.class.getCanonicalName());
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// A missing extra gives null, which a TextView shows as empty text.
		String review = getIntent().getStringExtra("review_item_extra");
		TextView reviewOfferTextView = (TextView) findViewById(R.id.reviewOfferTextView);
		reviewOfferTextView.setText(review);
	}

	/**
	 * Closes this screen
	 * 
	 * @param v
	 */
	public void onTopButtonClicked(View v) {
		finish();
	}
}
