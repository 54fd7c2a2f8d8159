/*
 * Shows one deal's details from the inherited dealDetail. onCreate fills the title, first line and
 * image and wires the buttons. onResume either calls getDealInfo while the info is not loaded or
 * fills everything through initializeViews. Later, notify with "AD_INFO" and non-null data also
 * calls initializeViews. That method sets the ingredients, the tag icons laid out by
 * initializeTags in rows of up to four, and the HTML extras, and only then reveals parentView. The
 * barcode, reviews and share actions each pass dealDetail as "deal_item_extra".
 */
package com.garratec.cart.activities.deals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garratec.cart.activities.actions.BaseActionActivity;
import com.garratec.cart.activities.invite.InviteFriendsActivity;
import com.garratec.cart.activities.reviews.ReviewsListActivity;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;

public class DealDetailActivity extends BaseActionActivity implements DataNotifier {

	/**
	 * Stays null when the intent lacks "from_my_deals"; the Boolean.TRUE.equals check treats that
	 * null as false.
	 */
	private Boolean isFromMyDeals;
	private RatingBar ratingBar;
	private TextView totalReviewsTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_detail);
		if( getIntent().hasExtra("from_my_deals")){
			isFromMyDeals = getIntent().getBooleanExtra("from_my_deals", false);
		}
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_deals));
		titleTextView.setVisibility(View.GONE);
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);
		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);

		Button rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setText(getString(R.string.action_check_barcodes));
		rightButton.setVisibility(View.VISIBLE);
		
		//Google analytics
		Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
		tracker.setScreenName(DealDetailActivity.class.getCanonicalName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		TextView dealTitleTextView = (TextView) findViewById(R.id.dealTitleTextView);
		TextView line1TextView = (TextView) findViewById(R.id.line1TextView);
		dealTitleTextView.setText(dealDetail.getTitle());
		line1TextView.setText(dealDetail.getLine1());

		ImageView thumbImageView = (ImageView) findViewById(R.id.thumbImageView);
		ImageLoader.getInstance().displayImage(dealDetail.getImage(), thumbImageView);

		// Tapping the thumbnail behaves like tapping the rating: it opens the reviews or explains
		// that there are none.
		thumbImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onRatingClicked(view);
			}
		});

		totalReviewsTextView = (TextView) findViewById(R.id.totalReviewsTextView);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		
		Button shareDealButton = (Button) findViewById(R.id.btnShareDeal);
		// The share button appears only when the caller passed "from_my_deals" as true.
		shareDealButton.setVisibility(Boolean.TRUE.equals(isFromMyDeals)?View.VISIBLE:View.GONE);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dealDetail.getReviews() != null) {
			// The review count is parsed as an int and then wrapped in parentheses, and empty text
			// shows "(0)". Example: "7" becomes "(7)". A missing rating gives 0 stars.
			totalReviewsTextView.setText(TextUtils.isEmpty(dealDetail.getReviews().reviews) ? "(0)" : "(" + Integer.parseInt(dealDetail.getReviews().reviews) + ")");
			ratingBar.setRating(TextUtils.isEmpty(dealDetail.getReviews().rating) ? 0f : Float.parseFloat(dealDetail.getReviews().rating));
		}

		// When the info is not yet loaded, getDealInfo is called and the views wait for notify
		// with "AD_INFO"; otherwise they are filled right away.
		if (dealDetail != null && !dealDetail.isInfoLoaded()) {
			getDealInfo();
		} else if (dealDetail != null && dealDetail.isInfoLoaded()) {
			initializeViews();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Flurry session start
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Flurry session end
		FlurryAgent.onEndSession(this);
	}
	
	private void initializeViews() {
		TextView dealTitleTextView = (TextView) findViewById(R.id.dealTitleTextView);
		TextView line1TextView = (TextView) findViewById(R.id.line1TextView);
		TextView ingredientsTextView = (TextView) findViewById(R.id.ingredientsTextView);
		TextView titleIngredientsTextView = (TextView) findViewById(R.id.titleIngredientsTextView);

		dealTitleTextView.setText(dealDetail.getTitle());
		line1TextView.setText(dealDetail.getLine1());

		if (dealDetail.getReviews() != null) {
			totalReviewsTextView.setText(TextUtils.isEmpty(dealDetail.getReviews().reviews) ? "(0)" : "(" + Integer.parseInt(dealDetail.getReviews().reviews) + ")");
			ratingBar.setRating(TextUtils.isEmpty(dealDetail.getReviews().rating) ? 0f : Float.parseFloat(dealDetail.getReviews().rating));
		}

		// The ingredients heading is hidden with empty text, so no bare label is left on screen.
		if (!TextUtils.isEmpty(dealDetail.getIngredients())) {
			ingredientsTextView.setText(dealDetail.getIngredients());
			titleIngredientsTextView.setVisibility(View.VISIBLE);
		}
		else {
			ingredientsTextView.setText("");
			titleIngredientsTextView.setVisibility(View.GONE);
		}

		initializeTags();
		WebView miscDetailsWebView = (WebView) findViewById(R.id.miscDetailsWebView);
		if (!TextUtils.isEmpty(dealDetail.getMisc_details())) {
			miscDetailsWebView.setVisibility(View.VISIBLE);
			// The HTML is loaded with a null base URL and UTF-8 encoding; the view is shown only
			// when there is content.
			miscDetailsWebView.loadDataWithBaseURL(null, dealDetail.getMisc_details(), "text/html", "utf-8", null);
		}
		else {
			miscDetailsWebView.setVisibility(View.GONE);
		}
		
		LinearLayout parentView = (LinearLayout)findViewById(R.id.parentView);
		// Shown last, after every field is filled.
		parentView.setVisibility(View.VISIBLE);
		
	}

	@SuppressLint("InflateParams")
	private void initializeTags() {
		LinearLayout tagsLayout = (LinearLayout) findViewById(R.id.tagsLayout);
		// Removing the old views first keeps repeated calls, from onResume and from notify, from
		// stacking duplicate tags.
		tagsLayout.removeAllViews();
		if (dealDetail.getTags() != null) {
			Integer[] tagArray = dealDetail.getTags();
			// Sorted ascending so icons appear in tag-id order.
			Arrays.sort(tagArray);
			
			final int rowItemMargin = (int) getResources().getDimension(R.dimen.activity_normal_margin);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemLayoutParams.setMargins(rowItemMargin, 0, rowItemMargin, 0);
			LinearLayout tagsRowsLayout = null;
			for (int i = 0; i < tagArray.length; i++) {
				int tagId = tagArray[i];
				// A new row starts on the first tag and whenever the current row already holds
				// four, so no row exceeds four items.
				if (tagsRowsLayout == null || tagsRowsLayout.getChildCount() == 4) {
					tagsRowsLayout = new LinearLayout(DealDetailActivity.this);
					tagsRowsLayout.setOrientation(LinearLayout.HORIZONTAL);
					tagsRowsLayout.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					rowLayoutParams.gravity = Gravity.CENTER;
					rowLayoutParams.setMargins(0, 0, 0, rowItemMargin);
					tagsRowsLayout.setLayoutParams(rowLayoutParams);
				}
				View tagItemView = inflater.inflate(R.layout.tag_layout, null);
				TextView tagTitleText = (TextView) tagItemView.findViewById(R.id.tagTitleText);
				tagTitleText.setVisibility(View.VISIBLE);
				ImageView tagImage = (ImageView) tagItemView.findViewById(R.id.tagImage);
				tagImage.setVisibility(View.VISIBLE);
				// Ids 1 to 12 set an icon and a label; any other id keeps the inflated layout's
				// defaults.
				switch (tagId) {
					case 1:
						tagImage.setImageResource(R.drawable.tag_organic);
						tagTitleText.setText(getString(R.string.tag_organic));
						break;
					case 2:
						tagImage.setImageResource(R.drawable.tag_gluten_free);
						tagTitleText.setText(getString(R.string.tag_gluten_free));
						break;
					case 3:
						tagImage.setImageResource(R.drawable.tag_nongmo);
						tagTitleText.setText(getString(R.string.tag_non_gmo));
						break;
					case 4:
						tagImage.setImageResource(R.drawable.tag_vegan);
						tagTitleText.setText(getString(R.string.tag_vegan));
						break;
					case 5:
						tagImage.setImageResource(R.drawable.tag_nodairy);
						tagTitleText.setText(getString(R.string.tag_dairy_free));
						break;
					case 6:
						tagImage.setImageResource(R.drawable.tag_nosoy);
						tagTitleText.setText(getString(R.string.tag_soy_free));
						break;
					case 7:
						tagImage.setImageResource(R.drawable.tag_nut_free);
						tagTitleText.setText(getString(R.string.tag_nut_free));
						break;
					case 8:
						tagImage.setImageResource(R.drawable.tag_sprouted);
						tagTitleText.setText(getString(R.string.tag_sprouted));
						break;
					case 9:
						tagImage.setImageResource(R.drawable.tag_rainforest);
						tagTitleText.setText(getString(R.string.tag_rainforest));
						break;
					case 10:
						tagImage.setImageResource(R.drawable.tag_kosher);
						tagTitleText.setText(getString(R.string.tag_kosher));
						break;
					case 11:
						tagImage.setImageResource(R.drawable.tag_fair_trade);
						tagTitleText.setText(getString(R.string.tag_fair_trade));
						break;
					case 12:
						tagImage.setImageResource(R.drawable.tag_bcorp);
						tagTitleText.setText(getString(R.string.tag_b_corp));
						break;
				}
				tagsRowsLayout.addView(tagItemView, itemLayoutParams);
				// With fewer than 12 tags, the row is removed and re-added after every item, so
				// partly filled rows appear; the current row is the newest, so it stays last. With
				// 12 or more, a row is attached only when its count reaches 4. Example: 6 tags
				// attach a row of 4, then a row of 2.
				if (tagsRowsLayout.getChildCount() % 4 == 0 || (tagsRowsLayout.getChildCount() < 4 && tagArray.length < 4) || (tagsRowsLayout.getChildCount() < 8 && tagArray.length < 8)
						|| (tagsRowsLayout.getChildCount() < 12 && tagArray.length < 12)) {
					tagsLayout.removeView(tagsRowsLayout);
					tagsLayout.addView(tagsRowsLayout);
				}
			}
		}
	}

	public void onTopButtonClicked(View view) {
		finish();
	}

	public void onRightButtonClicked(View view) {
		Intent intent = new Intent(DealDetailActivity.this, ScanBarcodeActivity.class);
		intent.putExtra("deal_item_extra", dealDetail);
		// Both flags go to ScanBarcodeActivity together with the deal.
		intent.putExtra("FROM_AD_DETAIL", true);
		intent.putExtra("DISABLE_NEXT", true);
		startActivity(intent);
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), "Click", "Check Barcode Button Cliked");
	}

	public void onRatingClicked(View view) {
		// Reviews open only when the count text is non-empty; otherwise an info dialog with no
		// title is shown.
		if (dealDetail.getReviews() != null && !TextUtils.isEmpty(dealDetail.getReviews().reviews)) {
			Intent intent = new Intent(DealDetailActivity.this, ReviewsListActivity.class);
			intent.putExtra("deal_item_extra", dealDetail);
			startActivity(intent);
		}
		else {
			AppUtils.showInfoDialog(DealDetailActivity.this, "", "This product doesn't have any reviews this time.");
		}

	}
	
	public void onShareDealButtonClicked(View view) {
		Intent intent = new Intent(DealDetailActivity.this, InviteFriendsActivity.class);
		// Forwards the same flag this screen received, which may be null.
		intent.putExtra("from_my_deals", isFromMyDeals);
		intent.putExtra("deal_item_extra", dealDetail);
		startActivity(intent);
	}
	

	@Override
	public void notify(Object type, Object data) {
		super.notify(type, data);
		// type must be a non-null String. Anything else throws here or on the equals below.
		String flag = (String) type;
		// Only "AD_INFO" with non-null data refreshes the views; other types are left to the
		// superclass call above.
		if (flag.equals("AD_INFO")) {
			if (data != null) {
				initializeViews();
			}
		}
	}
}
