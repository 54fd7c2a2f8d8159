/*
 * Shows one review passed in the intent as a Review under review_item_extra: the author's picture,
 * heading, date, text, rating, vote counts and any review picture. The Yes and No buttons start
 * from the user's stored vote. Choosing a different one sends a new vote through ReviewsManager,
 * whose reply comes back to notify and is shown in a dialog. Tapping the picture or the author's
 * image opens the full-image screen or the author's profile page.
 */
package com.garratec.cart.activities.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garratec.cart.activities.user.profile.UserProfileWebViewActivity;
import com.garratec.cart.managers.ReviewsManager;
import com.garratec.cart.models.Review;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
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

public class ReviewDetailActivity extends BaseActivity implements DataNotifier {

	private Button btnYes;
	private Button btnNo;
	/**
	 * Set once in onCreate from the intent and read by the click handlers. The intent must carry
	 * this extra, or onCreate cannot fill the screen.
	 */
	Review review;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_review_detail);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_review_detail));

		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);

		// Analytics
		// Get tracker.
		Tracker t = ((TheApp) getApplication()).getDefaultTracker();
		// Set screen name.
		t.setScreenName(ReviewDetailActivity.class.getCanonicalName());
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		review = (Review) getIntent().getExtras().get("review_item_extra");

		TextView helpfulReviewsTextView = (TextView) findViewById(R.id.helpfulReviewsTextView);
		TextView reviewHeadingTextView = (TextView) findViewById(R.id.reviewHeadingTextView);
		TextView reviewDateTextView = (TextView) findViewById(R.id.reviewDateTextView);
		TextView reviewDetailTextView = (TextView) findViewById(R.id.reviewDetailTextView);
		TextView helpfulReviewsStatsTextView = (TextView) findViewById(R.id.helpfulReviewsStatsTextView);

		ImageView profileImageView = (ImageView) findViewById(R.id.profileImageView);
		// With no profile thumb, the author image is hidden rather than loaded.
		if (TextUtils.isEmpty(review.getProfile_picture_thumb())) {
			profileImageView.setVisibility(View.GONE);
		} else {
			profileImageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					review.getProfile_picture_thumb(), profileImageView);
		}

		// The camera icon and the picture view both depend only on whether a full review picture
		// is present.
		ImageView cameraImageView = (ImageView) findViewById(R.id.cameraImageView);
		cameraImageView
				.setVisibility(TextUtils
						.isEmpty(review.getReview_picture()) ? View.GONE
						: View.VISIBLE);

		ImageView reviewPicture = (ImageView) findViewById(R.id.reviewPicture);
		reviewPicture
				.setVisibility(TextUtils
						.isEmpty(review.getReview_picture()) ? View.GONE
						: View.VISIBLE);
		// Both branches load getReview_picture, not the thumb. When both fields are empty, nothing
		// is loaded.
		if (!TextUtils.isEmpty(review.getReview_picture_thumb())) {
			ImageLoader.getInstance().displayImage(
					review.getReview_picture(), reviewPicture);
		} else if (!TextUtils.isEmpty(review.getReview_picture())) {
			ImageLoader.getInstance().displayImage(
					review.getReview_picture(), reviewPicture);
		}

		// An empty vote count shows "+0". Otherwise the count is parsed, so "007" shows "+7", and
		// a non-numeric value throws NumberFormatException.
		helpfulReviewsTextView
				.setText(TextUtils.isEmpty(review.getReview_votes_count()) ? "+0"
						: "+" + Integer.parseInt(review.getReview_votes_count()));

		reviewHeadingTextView.setText(review.getReview_heading());

		// If parsing fails, the exception is caught and the raw created string is shown. A parsed
		// value is rewritten as abbreviated month, day and year in US English.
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
		reviewDateTextView.setText("by "
				+ (TextUtils.isEmpty(review.getFirst_name()) ? "Anonymous"
						: review.getFirst_name()) + " on " + reviewDate);

		reviewDetailTextView.setText(review.getReview_detail());

		// Uses the raw count strings, not the parsed value used for the badge above.
		helpfulReviewsStatsTextView.setText(review.getReview_votes_count()
				+ " out of " + review.getAll_review_votes_count()
				+ " found this review helpful.");
		
		RatingBar reviewRatingBar = (RatingBar) findViewById(R.id.ratingBar);
		// An empty rating gives 0 stars. Any other value must parse as a float.
		reviewRatingBar.setRating(TextUtils
				.isEmpty(review.getReview_rating()) ? 0.0f : Float
				.parseFloat(review.getReview_rating()));
		
		reviewHeadingTextView.setVisibility(TextUtils
				.isEmpty(review.getReview_heading()) ? View.GONE
				: View.VISIBLE);
		reviewDetailTextView.setVisibility(TextUtils
				.isEmpty(review.getReview_detail()) ? View.GONE
				: View.VISIBLE);

		btnYes = (Button) findViewById(R.id.btnYes);
		btnNo = (Button) findViewById(R.id.btnNo);

		// A stored vote of "1" selects Yes and "0" selects No. Any other value, or no vote, leaves
		// both buttons unselected.
		btnYes.setSelected(false);
		btnNo.setSelected(false);
		if (review.isUser_voted()
				&& !TextUtils.isEmpty(review.getUser_voted_value())) {
			if (review.getUser_voted_value().equals("1")) {
				btnYes.setSelected(true);
				btnNo.setSelected(false);
			}

			if (review.getUser_voted_value().equals("0")) {
				btnYes.setSelected(false);
				btnNo.setSelected(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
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

	/**
	 * Tapping the button that is already selected does nothing, so the same vote is not sent
	 * twice. The selection flips before voteReview checks the network.
	 */
	public void onYesButtonClicked(View v) {
		if (!btnYes.isSelected()) {
			btnYes.setSelected(true);
			btnNo.setSelected(false);

			voteReview("yes");
		}
	}

	public void onNoButtonClicked(View v) {
		if (!btnNo.isSelected()) {
			btnYes.setSelected(false);
			btnNo.setSelected(true);

			voteReview("no");
		}
	}

	/**
	 * Sets the shared AppUtils.isUserVoted flag before the request. The review id becomes a string
	 * by concatenation, and the vote is sent as "yes" or "no".
	 */
	private void voteReview(String vote) {
		if (AppUtils.isNetworkAvailable(this)) {
			AppUtils.isUserVoted = true;

			ReviewsManager manager = new ReviewsManager(this, this);
			manager.voteReview(review.getReview_id() + "",
					review.getAd_id(), vote);
		} else {
			AppUtils.showNetworkDialog(this);
		}
	}

	public void onReviewPictureClicked(View v) {
		Intent intent = new Intent(this, ReviewImageDetailActivity.class);
		intent.putExtra("review_item_extra", review);

		startActivity(intent);
		
		// Add Flurry analytics
		AppUtils.logFlurryEvent(ReviewImageDetailActivity.class.getCanonicalName());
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

	/**
	 * response carries the message: "success" in any case shows "Saved", other text is shown as
	 * the error, and an empty message gets the generic error.
	 */
	@Override
	public void notify(Object response, Object result) {
		// Only this message decides which dialog appears; the result argument is not read.
		String message = (String) response;

		if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("success")) {
			AppUtils.showInfoDialog(this, "", "Saved");
		} else if (!TextUtils.isEmpty(message)) {
			AppUtils.showInfoDialog(this,
					getString(R.string.error_heading),
					message);
		} else {
			AppUtils.showInfoDialog(this,
					getString(R.string.error_heading),
					getString(R.string.error_message));
		}
	}
}
