/*
 * Shows the ad that a nearby-location push notification points to, once the user taps that push.
 * onCreate reads the ad id from the intent extras, clears the shared static deal and logs a push
 * click. onResume then either asks AdsManager for the ad, whose answer comes back through notify
 * under the key "AD_INFO", or redraws from the deal already held. initViews fills the header,
 * rating, offer rows and per-type action buttons from that deal, and the click handlers open each
 * action's screen with the deal and the action's list position. Emailing an offer link also runs
 * through notify: a row tap sends "email_link", and the manager's reply arrives as
 * "email_link_posted".
 */
package com.garratec.cart.activities.deals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garratec.cart.activities.WhereToBuyActivity;
import com.garratec.cart.activities.actions.PostToFacebookActivity;
import com.garratec.cart.activities.actions.PostToTwitterActivity;
import com.garratec.cart.activities.actions.SurveyActivity;
import com.garratec.cart.activities.actions.TestimonialActivity;
import com.garratec.cart.activities.actions.ViewFactActivity;
import com.garratec.cart.activities.actions.WatchVideoActivity;
import com.garratec.cart.activities.invite.InviteFriendsActivity;
import com.garratec.cart.activities.reviews.ReviewSubmissionActivity;
import com.garratec.cart.activities.reviews.ReviewsListActivity;
import com.garratec.cart.custom.views.AdActionButton;
import com.garratec.cart.managers.ActionsManager;
import com.garratec.cart.managers.AdsManager;
import com.garratec.cart.managers.NearbyLocationPushManager;
import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.models.AdAction;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.models.DealDetail.DealOffers;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the click listener for the views it wires up, and as the DataNotifier handed to
 * AdsManager and ActionsManager, so their results come back in through notify.
 */
public class NearbyPushAdActivity extends BaseActivity implements OnClickListener,DataNotifier {

	/**
	 * Static, so the action screens can hand the updated deal back. onResume fetches only while it
	 * is null; otherwise it fills the views from the held deal without a fetch.
	 */
	public static DealDetail dealDetail;
	/**
	 * Copy of the deal's actions, cleared and refilled by setAdActions on each initViews pass that
	 * has a deal.
	 */
	private ArrayList<AdAction> actionsList;
	/**
	 * One button per action type. setAdActions stores on each button the action's position in the
	 * deal's action list, its id, whether the user completed it and whether it is instant, and the
	 * click and redeem handlers read those back.
	 */
	private AdActionButton btnWatchVideos, btnSurvey, btnQuiz, btnFacebook,
			btnTestimonial, btnViewFact, btnRating;
	/**
	 * Each label beside an action button shows only when that action is instant (validation "0").
	 * The last field is the offers heading, which setAdActions hides.
	 */
	private TextView mWatchVideoInstantText, mSurveyInstantText,
			mQuizInstantText, mFacebookInstantText, mTestimonialInstantText,
			mViewFactInstantText, mRatingInstantText, berrycartOffersHeadingText;
	/**
	 * Refilled from the deal's offers at the end of each initViews pass; the offer rows themselves
	 * are drawn straight from dealDetail.
	 */
	private ArrayList<DealOffers> arrCouponOffers;
	/**
	 * Ad id from the push extras; onResume uses it to fetch the ad while no deal is held.
	 */
	private String adId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_push_ad);
		AppUtils.getInstance(getApplicationContext()).getCurrentUser();
		Bundle extras = getIntent().getExtras();
		// Besides the ad id, the push id and the lat and long strings from these extras are only
		// passed on to the click log below.
		adId = extras.getString("push_notification_ad_id");
		// A new push shows its own ad, not the one an earlier push left here.
		dealDetail = null;
		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText(getString(R.string.title_activity_deals));
		title.setVisibility(View.GONE);
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);
		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.right_button);
		btnRight.setText(getString(R.string.action_more));
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		// The push click is logged only when the network is up; offline, the event is dropped
		// rather than kept for later. The last argument is the current time in epoch milliseconds,
		// as a string.
		if(AppUtils.isNetworkAvailable(NearbyPushAdActivity.this)){
			NearbyLocationPushManager manager = new NearbyLocationPushManager(NearbyPushAdActivity.this);
			manager.logPushEvent("click", extras.getString("push_id"), adId,
					extras.getString("lat"), extras.getString("long"), ""+Calendar.getInstance().getTimeInMillis());
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period counts as one analytics
		// session.
		FlurryAgent.onStartSession(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The first resume after onCreate always fetches, because onCreate cleared dealDetail.
		// Later resumes, such as coming back from an action screen, redraw from whatever deal is
		// held, with no fetch.
		if (dealDetail == null) {
			AdsManager adsManager = new AdsManager(NearbyPushAdActivity.this, NearbyPushAdActivity.this);
			// The result is delivered through notify under "AD_INFO", and that is what draws the
			// views.
			adsManager.getAdInfoWithAdId(adId, true);
		}
		else {
			initViews();
		}
	}
	/**
	 * Looks up every view again and redraws from dealDetail. It runs on each resume with a held
	 * deal and on each fetch result, which is why the lists it fills are cleared first.
	 */
	private void initViews() {
		// * Title Text 
		TextView dealTitleTextView = (TextView) findViewById(R.id.dealTitleTextView);
		// * Description 1
		TextView line1TextView = (TextView) findViewById(R.id.line1TextView);
		// * Description 2
		TextView line2TextView = (TextView) findViewById(R.id.line2TextView);
		// * Thumb Image
		ImageView thumbImageView = (ImageView) findViewById(R.id.thumbImageView);		
		thumbImageView.setOnClickListener(this);
		
		// * Rating area opens the reviews list
		LinearLayout mainView = (LinearLayout) findViewById(R.id.ratingLayout);
		// The first description line and the rating area both lead to the reviews list through
		// onClick.
		line1TextView.setOnClickListener(this);
		mainView.setOnClickListener(this);
		//Total Reviews
	    TextView totalReviewsTextView = (TextView) findViewById(R.id.totalReviewsTextView);
	    // * Rating Bar
	    RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		Button btnShareDeal = (Button) findViewById(R.id.btnShareDeal);	
		btnShareDeal.setOnClickListener(this);
		Button btnRedeem = (Button) findViewById(R.id.btnRedeem);
		btnRedeem.setOnClickListener(this);
		Button btnWhereToBuy = (Button) findViewById(R.id.btnWhereToBuy);
		btnWhereToBuy.setOnClickListener(this);
		// * Populate Data
		if(dealDetail != null ) {
			dealTitleTextView.setText(dealDetail.getTitle());
			line1TextView.setText(dealDetail.getLine1());
			line2TextView.setText(dealDetail.getLine2());		
			ImageLoader.getInstance().displayImage(dealDetail.getImage(), thumbImageView);
			if(dealDetail.getReviews() != null){				
				// The count and rating arrive as strings. For example, "12" and "3.5" show "(12)"
				// and three and a half stars, while an empty count shows "(0)" and an empty rating
				// shows 0. parseInt and parseFloat throw NumberFormatException on non-numeric
				// text.
				int reviews = TextUtils.isEmpty(dealDetail.getReviews().reviews) ? 0 : Integer.parseInt(dealDetail.getReviews().reviews);
				totalReviewsTextView.setText(TextUtils.isEmpty(dealDetail.getReviews().reviews) ? "(0)" : "("+reviews+")");
				ratingBar.setRating(TextUtils.isEmpty(dealDetail.getReviews().rating) ? 0 : Float.parseFloat(dealDetail.getReviews().rating));
			}
			// Deal type 1 shows Redeem and Where to Buy; every other type hides both here.
			if (dealDetail.getType()==1) {
				btnRedeem.setVisibility(View.VISIBLE);
				btnWhereToBuy.setVisibility(View.VISIBLE);
			}
			else {
				btnRedeem.setVisibility(View.GONE);
				btnWhereToBuy.setVisibility(View.GONE);
				
			}
		}
		HorizontalScrollView actionButtonsView = (HorizontalScrollView) findViewById(R.id.actionButtonsView);
		// * Action Buttons
					actionButtonsView.setVisibility(View.VISIBLE);
					btnRedeem.setVisibility(View.VISIBLE);
					btnShareDeal.setVisibility(View.GONE);
					// A new list is made on each pass, and setAdActions also clears it before
					// refilling.
					actionsList = new ArrayList<AdAction>();
					berrycartOffersHeadingText = (TextView) findViewById(R.id.berrycart_offers_text);
					mWatchVideoInstantText = (TextView) findViewById(R.id.watch_video_instant_text);
					mSurveyInstantText = (TextView) findViewById(R.id.survey_instant_text);
					mQuizInstantText = (TextView) findViewById(R.id.quiz_instant_text);
					mFacebookInstantText = (TextView) findViewById(R.id.facebook_instant_text);
					mTestimonialInstantText = (TextView) findViewById(R.id.testimonial_instant_text);
					mViewFactInstantText = (TextView) findViewById(R.id.view_fact_instant_text);
					mRatingInstantText = (TextView) findViewById(R.id.rating_instant_text);
					btnWatchVideos = (AdActionButton) findViewById(R.id.btn_watch_videos);
					btnSurvey = (AdActionButton) findViewById(R.id.btn_surevey);
					btnQuiz = (AdActionButton) findViewById(R.id.btn_quiz);
					btnFacebook = (AdActionButton) findViewById(R.id.btn_facebook);
					btnTestimonial = (AdActionButton) findViewById(R.id.btn_testimonial);
					btnViewFact = (AdActionButton) findViewById(R.id.btn_view_fact);
					btnRating = (AdActionButton) findViewById(R.id.btn_rating);
				btnWatchVideos.setOnClickListener(this);
	            btnSurvey.setOnClickListener(this);
	            btnQuiz.setOnClickListener(this);
	            btnFacebook.setOnClickListener(this);
	            btnTestimonial.setOnClickListener(this);
	            btnViewFact.setOnClickListener(this);
	            btnRating.setOnClickListener(this);
			// Action buttons and offer rows are set up only when a deal is held.
			if (dealDetail != null) {
				setAdActions();
				initializeNonBerryCartOffers();
			}
			arrCouponOffers = new ArrayList<DealOffers>();
			if (dealDetail.getOffers() != null) {
				arrCouponOffers.addAll(dealDetail.getOffers());
			}
	}
	@SuppressLint("InflateParams")
	private void initializeNonBerryCartOffers() {
		LinearLayout couponListLayout = (LinearLayout) findViewById(R.id.offersListView);
		// Rebuilt on every pass (each onResume), so the rows of the last pass go first.
		couponListLayout.removeAllViews();
		View view;
		// A null or empty offer list leaves the container with no rows.
		if (dealDetail.getOffers()!=null && !dealDetail.getOffers().isEmpty()) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < dealDetail.getOffers().size(); i++) {
				// Inflated without a parent, so the row gets the container's default layout params
				// when it is added below.
				view = inflater.inflate(R.layout.deal_coupons_row_layout, null);
				// Final so that the email button's listener can pass this exact offer.
				final DealOffers offer = dealDetail.getOffers().get(i);
				TextView mOfferType = (TextView) view
						.findViewById(R.id.offer_type_text);
				TextView storeNameText = (TextView) view
						.findViewById(R.id.store_name_text);
				TextView offerTitleText = (TextView) view
						.findViewById(R.id.offer_title_text);
				TextView offerValueText = (TextView) view
						.findViewById(R.id.offer_value_text);
				TextView offerValidityText = (TextView) view
						.findViewById(R.id.offer_validity_text);
				LinearLayout emailLinkLayout = (LinearLayout) view.findViewById(R.id.emailLinkLayout);
				// The email-link area shows only for offers with show_link set.
				emailLinkLayout.setVisibility(offer.show_link ? View.VISIBLE : View.GONE);
				Button btnEmailLink = (Button) view.findViewById(R.id.btn_email_link);
				View dividerView = view.findViewById(R.id.divider_view);
				// A divider follows every row but the last. With three offers, rows 0 and 1 show
				// it and row 2 does not.
				dividerView.setVisibility((i == dealDetail.getOffers().size()-1) ? View.GONE : View.VISIBLE);
				
				mOfferType.setText(offer.deal_type);
				storeNameText.setText(offer.store_name);
				offerTitleText.setText(offer.text);
				// The amount is shown as given, after a "$" prefix: "2.50" becomes "$2.50", with
				// no formatting or rounding.
				offerValueText.setText("$" + offer.amount);
				offerValidityText.setText(offer.date_range);
				btnEmailLink.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Routed through notify, so the network check and the ActionsManager call
						// live in one place.
						NearbyPushAdActivity.this.notify("email_link", offer);
					}
				});
				couponListLayout.addView(view);
			}
		}
	}
	/**
	 * Shows the button that matches each action's type. Types are compared exactly and
	 * case-sensitively, and a null action, an empty type or an unknown type is skipped. If two
	 * actions share a type, the later one overwrites that button's index and state. Buttons are
	 * only ever made visible here, never hidden.
	 */
	private void setAdActions() {
		this.actionsList.clear();
		if (dealDetail.getActions() != null && dealDetail.getActions().size()>0) {
			actionsList.addAll(dealDetail.getActions());
			berrycartOffersHeadingText.setVisibility(View.GONE);
			AdAction adAction;
			for (int i = 0; i < dealDetail.getActions().size(); i++) {
				adAction = dealDetail.getActions().get(i);
				if (adAction != null) {
					if (!TextUtils.isEmpty(adAction.getAction_type())) {
						//* Set Survey
						if (adAction.getAction_type().equals("Survey")) {
							btnSurvey.setVisibility(View.VISIBLE);
							// The index is the action's position in dealDetail.getActions(). The
							// click handler sends it as "action_item_position", so the action
							// screen picks the same entry. Selected means the user completed the
							// action; instant means its validation equals "0".
							btnSurvey.setIndex(i);
							btnSurvey.setActionId(adAction.getAction_id());
							btnSurvey.setText(adAction.getOffer_value());
							btnSurvey.setSelected(adAction.isUser_completed());
							btnSurvey.setInstant(adAction.getValidation().equals("0"));
							mSurveyInstantText.setVisibility(btnSurvey.isInstant() ? View.VISIBLE : View.GONE);
						} 
						//* Set Quiz
						else if (adAction.getAction_type().equals("Quiz")) {
							btnQuiz.setVisibility(View.VISIBLE);
							btnQuiz.setIndex(i);
							btnQuiz.setActionId(adAction.getAction_id());
							btnQuiz.setText(adAction.getOffer_value());
							btnQuiz.setSelected(adAction.isUser_completed());
							btnQuiz.setInstant(adAction.getValidation().equals("0"));
							mQuizInstantText.setVisibility(btnQuiz.isInstant() ? View.VISIBLE : View.GONE);
						} 
						//* Set Facebook
						else if (adAction.getAction_type().equals("Facebook Share")) {
							btnFacebook.setVisibility(View.VISIBLE);
							btnFacebook.setIndex(i);
							btnFacebook.setActionId(adAction.getAction_id());
							btnFacebook.setText(adAction.getOffer_value());
							btnFacebook.setSelected(adAction.isUser_completed());
							btnFacebook.setInstant(adAction.getValidation().equals("0"));
							mFacebookInstantText.setVisibility(btnFacebook.isInstant() ? View.VISIBLE : View.GONE);
						} 
						//* Set Watch Video
						else if (adAction.getAction_type().equals("Video")) {
							btnWatchVideos.setVisibility(View.VISIBLE);
							btnWatchVideos.setIndex(i);
							btnWatchVideos.setActionId(adAction.getAction_id());
							btnWatchVideos.setText(adAction.getOffer_value());
							btnWatchVideos.setSelected(adAction.isUser_completed());
							btnWatchVideos.setInstant(adAction.getValidation().equals("0"));
							mWatchVideoInstantText.setVisibility(btnWatchVideos.isInstant() ? View.VISIBLE : View.GONE);
						} 
						//* Set testimonial
						else if (adAction.getAction_type().equals("Testimonial")) {
							btnTestimonial.setVisibility(View.VISIBLE);
							btnTestimonial.setIndex(i);
							btnTestimonial.setActionId(adAction.getAction_id());
							btnTestimonial.setText(adAction.getOffer_value());
							btnTestimonial.setSelected(adAction.isUser_completed());
							btnTestimonial.setInstant(adAction.getValidation().equals("0"));
							mTestimonialInstantText.setVisibility(btnTestimonial.isInstant() ? View.VISIBLE : View.GONE);
						} 
						//* Set View facts
						else if (adAction.getAction_type().equals("Fact")) {
							btnViewFact.setVisibility(View.VISIBLE);
							btnViewFact.setIndex(i);
							btnViewFact.setActionId(adAction.getAction_id());
							btnViewFact.setText(adAction.getOffer_value());
							btnViewFact.setSelected(adAction.isUser_completed());
							btnViewFact.setInstant(adAction.getValidation().equals("0"));
							mViewFactInstantText.setVisibility(btnViewFact.isInstant() ? View.VISIBLE : View.GONE);
						} 
						//* Set Rating
						else if (adAction.getAction_type().equals("Review")) {
							btnRating.setVisibility(View.VISIBLE);
							btnRating.setIndex(i);
							btnRating.setActionId(adAction.getAction_id());
							btnRating.setText(adAction.getOffer_value());
							btnRating.setSelected(adAction.isUser_completed());
							btnRating.setInstant(adAction.getValidation().equals("0"));
							mRatingInstantText.setVisibility(btnRating.isInstant() ? View.VISIBLE : View.GONE);
						} 
					}
				}
			}
		}
		else {
			berrycartOffersHeadingText.setVisibility(View.GONE);
		}
		
	}
	@Override
	public void onBackPressed() {
		// System back always leads to HealthyDealsActivity. CLEAR_TOP drops any screens above an
		// existing instance of it, and this screen finishes first so it is not left on the stack.
		Intent intent = new Intent(NearbyPushAdActivity.this, HealthyDealsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		finish();
		startActivity(intent);
	}
	
	public void onWatchVideosButtonClicked(View view) {
		// Opens the video screen only when a deal is held and the action at the button's stored
		// index has a video url; otherwise the tap does nothing.
		if (dealDetail==null || TextUtils.isEmpty(dealDetail.getActions().get(btnWatchVideos.getIndex()).getVideo_url())) return;
		Intent intent = new Intent(NearbyPushAdActivity.this, WatchVideoActivity.class);
		// Each action screen gets the whole deal plus the action's list position, with flags
		// marking that it was opened from a nearby push ad and not from My Deals.
		intent.putExtra("deal_item_extra", dealDetail);
		intent.putExtra(
				"action_item_position",
				btnWatchVideos.getIndex());
		intent.putExtra("from_my_deals", false);
		intent.putExtra("from_nearby_push_ad", true);
		startActivity(intent);
		// Each open is logged twice: once as a Flurry event and once as a ProfileManager "view"
		// event keyed by the action id.
		AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), btnWatchVideos.getActionId() , "Watch Video opened");
		ProfileManager manager = new ProfileManager(NearbyPushAdActivity.this);
		manager.logEvent("view", btnWatchVideos.getActionId()+"", "action_view", "");
	}
	
	public void onSurveyButtonClicked(View view) {
		Intent intent = new Intent(NearbyPushAdActivity.this,
				SurveyActivity.class);
		intent.putExtra("deal_item_extra", dealDetail);
		intent.putExtra("action_item_position",
				btnSurvey.getIndex());
		intent.putExtra("from_my_deals", false);
		intent.putExtra("from_nearby_push_ad", true);
		startActivity(intent);
		AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), btnSurvey.getActionId() ,"Survey opened");
		ProfileManager manager = new ProfileManager(NearbyPushAdActivity.this);
		manager.logEvent("view", btnSurvey.getActionId()+"", "action_view", "");
	}

	public void onQuizButtonClicked(View view) {
		// The quiz shares SurveyActivity with the survey; the position passed decides which action
		// it shows.
		Intent intent = new Intent(NearbyPushAdActivity.this, SurveyActivity.class);
		intent.putExtra("deal_item_extra", dealDetail);
		intent.putExtra("action_item_position",
				btnQuiz.getIndex());
		intent.putExtra("from_my_deals", false);
		intent.putExtra("from_nearby_push_ad", true);
		startActivity(intent);
		AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), btnQuiz.getActionId() ,"Quiz opened");
		ProfileManager manager = new ProfileManager(NearbyPushAdActivity.this);
		manager.logEvent("view", btnQuiz.getActionId()+"", "action_view", "");
	}

	public void onTestimonialButtonClicked(View view) {
		Intent intent = new Intent(NearbyPushAdActivity.this,
				TestimonialActivity.class);
		intent.putExtra("deal_item_extra", dealDetail);
		intent.putExtra("action_item_position",
				btnTestimonial.getIndex());
		intent.putExtra("from_my_deals", false);
		intent.putExtra("from_nearby_push_ad", true);
		startActivity(intent);
		AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), btnTestimonial.getActionId() ,"Testimonial opened");
		ProfileManager manager = new ProfileManager(NearbyPushAdActivity.this);
		manager.logEvent("view", btnTestimonial.getActionId()+"", "action_view", "");
	}

	public void onFacebookButtonClicked(View view) {
		Intent intent = new Intent(NearbyPushAdActivity.this,
				PostToFacebookActivity.class);
		intent.putExtra("deal_item_extra", dealDetail);
		intent.putExtra("action_item_position",
				btnFacebook.getIndex());
		intent.putExtra("from_my_deals", false);
		intent.putExtra("from_nearby_push_ad", true);
		startActivity(intent);
		AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), btnFacebook.getActionId() ,"Post to Facebook opened");
		ProfileManager manager = new ProfileManager(NearbyPushAdActivity.this);
		manager.logEvent("view", btnFacebook.getActionId()+"", "action_view", "");
	}

	public void onViewFactButtonClicked(View view) {
		Intent intent = new Intent(NearbyPushAdActivity.this,                                                     
				ViewFactActivity.class);
		intent.putExtra("deal_item_extra", dealDetail);
		intent.putExtra("action_item_position",
				btnViewFact.getIndex());
		intent.putExtra("from_my_deals", false);
		intent.putExtra("from_nearby_push_ad", true);
		// The only action screen here that is started for a result, with request code 3432.
		startActivityForResult(intent, 3432);
		AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), btnViewFact.getActionId() ,"View Fact opened");
		ProfileManager manager = new ProfileManager(NearbyPushAdActivity.this);
		manager.logEvent("view", btnViewFact.getActionId()+"", "action_view", "");
	}

	public void onRatingButtonClicked(View view) {
		Intent intent = new Intent(NearbyPushAdActivity.this, ReviewSubmissionActivity.class);
		intent.putExtra("deal_item_extra", dealDetail);
		intent.putExtra("action_item_position",
				btnRating.getIndex());
		intent.putExtra("from_my_deals", false);
		intent.putExtra("from_nearby_push_ad", true);
		startActivity(intent);
		AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), btnRating.getActionId() ,"Rating Submission opened");
		ProfileManager manager = new ProfileManager(NearbyPushAdActivity.this);
		manager.logEvent("view", btnRating.getActionId()+"", "action_view", "");
	}

	public void onTwitterButtonClicked(View view) {
		// Opens the Twitter screen with no deal and no extras.
		Intent intent = new Intent(NearbyPushAdActivity.this, PostToTwitterActivity.class);
		startActivity(intent);
	}
	public void onWhereToBuyButtonClicked(View view){
		// Does nothing until the ad has loaded.
		if (dealDetail != null) {
			Intent intent = new Intent(NearbyPushAdActivity.this, WhereToBuyActivity.class);
			intent.putExtra("deal_item_extra", dealDetail);
			startActivity(intent);
			AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), dealDetail.getAd_id(), "Where to Buy Clicked");			
		}
	}
	public void onRedeemButtonClicked(View view) {
		// Redeem opens the barcode scanner only when at least one action button is both selected
		// (completed by the user) and not instant. For example, a completed survey whose
		// validation is "1" opens the scanner. If only instant actions are completed, or none at
		// all, an info dialog asks the user to complete one first.
		if ((btnFacebook.isSelected()&&!btnFacebook.isInstant())
				|| (btnQuiz.isSelected()&&!btnQuiz.isInstant())
				|| (btnSurvey.isSelected()&&!btnSurvey.isInstant())
				|| (btnViewFact.isSelected()&&!btnViewFact.isInstant())
				|| (btnTestimonial.isSelected()&&!btnTestimonial.isInstant())
				|| (btnWatchVideos.isSelected()&&!btnWatchVideos.isInstant())
				|| (btnRating.isSelected()&&!btnRating.isInstant())) {
			Intent intent = new Intent(NearbyPushAdActivity.this, ScanBarcodeActivity.class);
			intent.putExtra("FROM_AD_DETAIL", true);
			intent.putExtra("DISABLE_NEXT", false);
			startActivity(intent);
			AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), dealDetail.getAd_id(), "Redeem Clicked");
		}
		else {
			AppUtils.showInfoDialog(NearbyPushAdActivity.this, "", getString(R.string.complete_to_redeem));			
		}
	}
	public void onShareDealButtonClicked(View view) {
		Intent intent = new Intent(NearbyPushAdActivity.this, InviteFriendsActivity.class);
		intent.putExtra("from_my_deals", false);
		intent.putExtra("deal_item_extra", dealDetail);
		startActivity(intent);
	}	
	
	public void onRightButtonClicked(View view) {
		// Does nothing until the ad has loaded. A tap on the thumbnail takes the same path.
		if(dealDetail != null) {
			AppUtils.logFlurryEvent(NearbyPushAdActivity.class.getCanonicalName(), dealDetail.getAd_id(), "Ad Detail Loaded");
			Intent intent = new Intent(this, DealDetailActivity.class);
			intent.putExtra("deal_item_extra", dealDetail);
			intent.putExtra("from_my_deals", false);
			intent.putExtra("from_nearby_push_ad", true);
			startActivity(intent);
		}
	}
	/**
	 * The header back button only finishes this screen, unlike system back, which goes to
	 * HealthyDealsActivity.
	 */
	public void onTopButtonClicked(View view) {
		finish();
	}
	@Override
	public void onClick(View v) {
		// Dispatches clicks for every view whose listener is this activity; an id with no case
		// falls through the empty default.
		switch (v.getId()) {
		case R.id.backButton : onTopButtonClicked(v);
		break;
		case R.id.right_button : onRightButtonClicked(v);
		break;
		case R.id.btnRedeem : onRedeemButtonClicked(v);
		break;
		case R.id.btnShareDeal : onShareDealButtonClicked(v);
		break;
		case R.id.ratingLayout:
		case R.id.line1TextView:
			// The reviews list opens only when the deal has a non-empty review count string, so
			// "0" still opens it. Missing or empty reviews show an info dialog instead.
			if (dealDetail.getReviews()!=null && !TextUtils.isEmpty(dealDetail.getReviews().reviews)) {
				Intent intent = new Intent(NearbyPushAdActivity.this, ReviewsListActivity.class);
				intent.putExtra("deal_item_extra", dealDetail);
				intent.putExtra("from_nearby_push_ad", true);
				startActivity(intent);
		}
			else {
				AppUtils.showInfoDialog(NearbyPushAdActivity.this, "", "This product doesn't have any reviews this time.");
			}
			break;
		case R.id.btnWhereToBuy : onWhereToBuyButtonClicked(v);
		break;
		case R.id.thumbImageView : onRightButtonClicked(v);
		break;
		case R.id.btn_facebook : onFacebookButtonClicked(v);
		break;
		case R.id.btn_quiz : onQuizButtonClicked(v);
		break;
		case R.id.btn_rating : onRatingButtonClicked(v);
		break;
		case R.id.btn_surevey : onSurveyButtonClicked(v);
		break;
		case R.id.btn_testimonial : onTestimonialButtonClicked(v);
		break;
		case R.id.btn_view_fact : onViewFactButtonClicked(v);
		break;
		case R.id.btn_watch_videos : onWatchVideosButtonClicked(v);
		break;
		default :
		}
	}
	@Override
	public void notify(Object key, Object value) {
		final String KEY = (String) key;
		if (KEY.equals("AD_INFO")) {
			if (value!= null) {
				// A non-null result replaces the held deal, marks it loaded and no longer loading,
				// and redraws.
				dealDetail = (DealDetail) value;
				dealDetail.setInfoLoaded(true);
				dealDetail.setCurrenltyLoadingInfo(false);
				initViews();
			}
			else {
				// A null result keeps any held deal but marks it not loaded and no longer loading;
				// the views are not redrawn.
				if (dealDetail != null) {
					dealDetail.setInfoLoaded(false);
					dealDetail.setCurrenltyLoadingInfo(false);
				}
			}
		}
		else if (KEY.equals("email_link")) {
			// Offline, a network dialog is shown and no request is made.
			if (AppUtils.isNetworkAvailable(NearbyPushAdActivity.this)) {
				DealOffers offer = (DealOffers) value;
				ActionsManager actionsManager = new ActionsManager(NearbyPushAdActivity.this, NearbyPushAdActivity.this);
				actionsManager.emailLink(offer.offer_id);
			}
			else {
				AppUtils.showNetworkDialog(NearbyPushAdActivity.this);
			}
		}
		else if (KEY.equals("email_link_posted")) {
			String response = (String) value;
			// Only the exact reply "success" shows the confirmation; any other reply shows nothing
			// here.
			if (response.equals("success")) {

				AppUtils.showInfoDialog(NearbyPushAdActivity.this, "", "A link has been sent to your email address.");
	}
		
		
	}
}
}
