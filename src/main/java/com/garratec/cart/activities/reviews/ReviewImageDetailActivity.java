/*
 * Shows a review's picture full screen in a zoomable TouchImageView. Above it sits a header with
 * the author's picture, name and date, all taken from the Review passed as review_item_extra. Two
 * listeners on the picture drive the header: moving a zoomed picture hides it, and a tap toggles
 * it only while the picture is unzoomed. The author's image opens the profile page screen.
 */
package com.garratec.cart.activities.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.cart.activities.user.profile.UserProfileWebViewActivity;
import com.garratec.cart.custom.views.TouchImageView;
import com.garratec.cart.models.Review;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReviewImageDetailActivity extends BaseActivity {

	Review review;
	private TouchImageView reviewPicture;
	/**
	 * Header row whose visibility the two picture listeners change. Only a tap on an unzoomed
	 * picture shows it again after it is hidden.
	 */
	private LinearLayout topImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_review_image_detail);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView
				.setText(getString(R.string.title_activity_review_image_detail));

		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);

		// Analytics
		// Get tracker.
		Tracker t = ((TheApp) getApplication()).getDefaultTracker();
		// Set screen name.
		t.setScreenName(ReviewImageDetailActivity.class.getCanonicalName());
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// Read once from the intent; the intent must carry a Review under this key.
		review = (Review) getIntent().getExtras().get("review_item_extra");

		topImageView = (LinearLayout) findViewById(R.id.topImageView);

		TextView userNameTextView = (TextView) findViewById(R.id.userNameTextView);
		TextView reviewDateTextView = (TextView) findViewById(R.id.reviewDateTextView);

		ImageView profileImageView = (ImageView) findViewById(R.id.profileImageView);
		if (TextUtils.isEmpty(review.getProfile_picture_thumb())) {
			profileImageView.setVisibility(View.GONE);
		} else {
			profileImageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					review.getProfile_picture_thumb(), profileImageView);
		}

		// Same conversion as the review detail screen: the raw created string is kept when parsing
		// fails.
		String reviewDate = review.getReview_created();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",
					Locale.getDefault());
			Date date = new Date();
			date = sdf.parse(review.getReview_created());

			sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

			reviewDate = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing first name shows as Anonymous.
		userNameTextView
				.setText((TextUtils.isEmpty(review.getFirst_name()) ? "Anonymous"
						: review.getFirst_name()));
		reviewDateTextView.setText(reviewDate);

		reviewPicture = (TouchImageView) findViewById(R.id.reviewPicture);

		// Loads the full review picture, not the thumb, into the zoomable view.
		ImageLoader.getInstance().displayImage(review.getReview_picture(),
				reviewPicture);

		// hide the header while a zoomed picture is moved
		reviewPicture.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
			@Override
			public void onMove() {
				// Moving an unzoomed picture leaves the header as it is. This listener never shows
				// the header.
				if (reviewPicture.isZoomed()) {
					topImageView.setVisibility(View.GONE);
				}
			}
		});

		// toggle the header on tap when the picture is not zoomed
		reviewPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps on a zoomed picture are ignored and leave the header unchanged.
				if (!reviewPicture.isZoomed()) {
					if (topImageView.getVisibility() == View.VISIBLE) {
						topImageView.setVisibility(View.GONE);
					} else {
						topImageView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Add Flurry analytics
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Add Flurry analytics
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Closes this screen
	 * 
	 * @param v
	 */
	public void onTopButtonClicked(View v) {
		finish();
	}

	public void onProfileImageClicked(View v) {
		Intent intent = new Intent(this, UserProfileWebViewActivity.class);
		// Same key name as the Review extra, but here it carries the value from
		// getWebview_profile.
		intent.putExtra("review_item_extra", review.getWebview_profile());

		startActivity(intent);
		
		// Add Flurry analytics
		AppUtils.logFlurryEvent(UserProfileWebViewActivity.class.getCanonicalName());
	}
}
