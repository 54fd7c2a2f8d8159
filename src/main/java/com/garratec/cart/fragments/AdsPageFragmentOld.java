/*
 * Shows one deal as a page: its title, image, rating and review count, the action buttons that
 * earn its offer, a list of coupon offers, and buttons to redeem, share or find where to buy.
 * onCreate picks the deal by position from one of two shared lists held by AppUtils, chosen by the
 * from-my-deals flag, and the resulting dealDetail then drives onCreateView, initViews and
 * setAdActions. setAdActions reveals and configures one AdActionButton per action type and runs
 * again in onResume, so button state is read afresh from the deal's actions each time the page
 * returns to the front. Every button click goes through onClick, which dispatches by view id to a
 * handler that starts another activity and logs analytics events. Emailing an offer link goes
 * through notify, which also handles the posted result.
 */
package com.garratec.cart.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.garratec.cart.activities.deals.DealDetailActivity;
import com.garratec.cart.activities.deals.DealsActivity;
import com.garratec.cart.activities.invite.InviteFriendsActivity;
import com.garratec.cart.activities.reviews.ReviewSubmissionActivity;
import com.garratec.cart.activities.reviews.ReviewsListActivity;
import com.garratec.cart.custom.views.AdActionButton;
import com.garratec.cart.managers.ActionsManager;
import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.models.AdAction;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.models.DealDetail.DealOffers;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Acts as its own click listener for every header, action and bottom button, and as the
 * DataNotifier that offer rows and ActionsManager report to.
 */
public class AdsPageFragmentOld extends Fragment implements OnClickListener,
		DataNotifier {

	/**
	 * Labels shown beside each action button when that action is instant, meaning its validation
	 * value is "0"; only setAdActions changes their visibility.
	 */
	private TextView mWatchVideoInstantText;
	private TextView mSurveyInstantText;
	private TextView mQuizInstantText;
	private TextView mTestimonialInstantText;
	private TextView mFacebookInstantText;
	private TextView mViewFactInstantText;
	private TextView mRatingInstantText;

	/**
	 * One button per supported action type, revealed only when the deal lists an action of that
	 * type; each carries that action's index in the deal's action list, its id, its offer value as
	 * text, its completion as the selected state and its instant flag.
	 */
	private AdActionButton btnWatchVideos;
	private AdActionButton btnSurvey;
	private AdActionButton btnQuiz;
	private AdActionButton btnFacebook;
	private AdActionButton btnTestimonial;
	private AdActionButton btnViewFact;
	private AdActionButton btnRating;

	private TextView berrycartOffersHeadingText;

	/**
	 * Copy of the deal's actions, cleared and refilled on each setAdActions call, so it must be
	 * created before initViews runs.
	 */
	private ArrayList<AdAction> actionsList;
	/**
	 * Offers copied from the selected deal in onCreate.
	 */
	private ArrayList<DealOffers> arrCouponOffers;

	/**
	 * Index into whichever shared deal list isFromMyDeals selects; -1 means no position was given
	 * and no lookup is done.
	 */
	private int mSelectedDealPosition;
	private boolean isFromMyDeals;
	/**
	 * Deal shown by this page; it starts as an empty DealDetail so it is non-null even when no
	 * deal is found, and onResume may replace it from the shared list.
	 */
	private DealDetail dealDetail;

	/**
	 * Packs the position, the flag and the serializable deal into the argument bundle; onCreate
	 * reads the position and flag back to find the deal.
	 */
	public static AdsPageFragmentOld newInstance(Context context, int position,
			boolean isFromMyDeals, DealDetail dealsDetail) {
		AdsPageFragmentOld f = new AdsPageFragmentOld();

		Bundle args = new Bundle();
		args.putInt("deal_item_position", position);
		args.putBoolean("from_my_deals", isFromMyDeals);
		args.putSerializable("deal_item_extra",
				dealsDetail);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the position falls back to -1 and the flag to false, which skips the
		// lookup below and leaves the empty DealDetail in place.
		mSelectedDealPosition = getArguments() != null ? getArguments().getInt(
				"deal_item_position") : -1;
		isFromMyDeals = (getArguments() != null) ? getArguments().getBoolean(
				"from_my_deals") : false;

		arrCouponOffers = new ArrayList<DealOffers>();
		dealDetail = new DealDetail();

		// The position is checked against the size of the list it indexes, so a value such as 5 on
		// a list of 3 deals leaves the empty DealDetail shown.
		if ((AppUtils.getInstance(getActivity().getApplicationContext()).arrMyDeals != null)
				&& (mSelectedDealPosition != -1)) {
			// The flag picks the list: arrMyDeals when the page belongs to the my-deals flow,
			// arrDeals otherwise.
			if (isFromMyDeals) {
				if (mSelectedDealPosition < AppUtils
						.getInstance(getActivity().getApplicationContext()).arrMyDeals
						.size()) {

					dealDetail = AppUtils.getInstance(
							getActivity().getApplicationContext()).arrMyDeals
							.get(mSelectedDealPosition);

					if (dealDetail != null) {
						if (dealDetail.getOffers() != null) {
							arrCouponOffers.addAll(dealDetail.getOffers());
						}
						// Each successful lookup records an ad view event keyed by the deal's ad
						// id.
						ProfileManager manager = new ProfileManager(
								getActivity());
						manager.logEvent("view", "" + dealDetail.getAd_id(),
								"ad_view", "");
					}
				}
			} else {
				if (mSelectedDealPosition < AppUtils
						.getInstance(getActivity().getApplicationContext()).arrDeals
						.size()) {

					dealDetail = AppUtils.getInstance(
							getActivity().getApplicationContext()).arrDeals
							.get(mSelectedDealPosition);
					if (dealDetail != null) {
						if (dealDetail.getOffers() != null) {
							arrCouponOffers.addAll(dealDetail.getOffers());
						}
						ProfileManager manager = new ProfileManager(
								getActivity());
						manager.logEvent("view", "" + dealDetail.getAd_id(),
								"ad_view", "");
					}

				}
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ads_page, container, false);

		// set top header
		TextView titleTextView = (TextView) v
				.findViewById(R.id.titleTextView);
		// The shared header's title and top button are hidden; only the back button and the right
		// button, labelled with the "more" text, remain.
		titleTextView.setText(getString(R.string.title_activity_deals));
		titleTextView.setVisibility(View.GONE);

		Button topButton = (Button) v
				.findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);

		LinearLayout backButton = (LinearLayout) v
				.findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		Button rightButton = (Button) v.findViewById(R.id.right_button);
		rightButton.setText(getString(R.string.action_more));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);

		TextView dealTitleTextView = (TextView) v
				.findViewById(R.id.dealTitleTextView);
		TextView line1TextView = (TextView) v
				.findViewById(R.id.line1TextView);
		TextView line2TextView = (TextView) v
				.findViewById(R.id.line2TextView);

		final ImageView thumbImageView = (ImageView) v
				.findViewById(R.id.thumbImageView);
		// Tapping the thumbnail opens the detail screen with the position and flag rather than the
		// deal object, the same pair this page was built from; onRightButtonClicked does the same
		// behind a null check.
		thumbImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.logFlurryEvent(
						DealDetailActivity.class.getCanonicalName(),
						dealDetail.getAd_id(), "Ad Detail Loaded");

				Intent intent = new Intent(getActivity(),
						DealDetailActivity.class);
				intent.putExtra("deal_item_position",
						mSelectedDealPosition);
				intent.putExtra("from_my_deals",
						isFromMyDeals);
				startActivity(intent);
			}
		});

		LinearLayout ratingLayout = (LinearLayout) v
				.findViewById(R.id.ratingLayout);

		// Both the first text line and the rating area open the review list through onClick.
		line1TextView.setOnClickListener(this);
		ratingLayout.setOnClickListener(this);

		TextView totalReviewsTextView = (TextView) v
				.findViewById(R.id.totalReviewsTextView);
		RatingBar ratingBar = (RatingBar) v
				.findViewById(R.id.ratingBar);

		Button btnShareDeal = (Button) v
				.findViewById(R.id.btnShareDeal);
		btnShareDeal.setOnClickListener(this);

		Button btnRedeem = (Button) v
				.findViewById(R.id.btnRedeem);
		btnRedeem.setOnClickListener(this);

		Button btnWhereToBuy = (Button) v
				.findViewById(R.id.btnWhereToBuy);
		btnWhereToBuy.setOnClickListener(this);

		// set the data
		if (dealDetail != null) {
			dealTitleTextView.setText(dealDetail.getTitle());
			line1TextView.setText(dealDetail.getLine1());
			line2TextView.setText(dealDetail.getLine2());
			// The image is fetched by the shared ImageLoader from the deal's image value straight
			// into the thumbnail.
			ImageLoader.getInstance().displayImage(dealDetail.getImage(),
					thumbImageView);

			if (dealDetail.getReviews() != null) {
				// An empty review count shows "(0)"; otherwise the string is parsed as an integer,
				// so "12" shows "(12)" and "012" also shows "(12)". An empty rating gives 0 stars,
				// otherwise "3.5" gives three and a half.
				totalReviewsTextView
						.setText(TextUtils.isEmpty(dealDetail.getReviews().reviews) ? "(0)"
								: "("
										+ Integer.parseInt(dealDetail
												.getReviews().reviews) + ")");
				ratingBar
						.setRating(TextUtils
								.isEmpty(dealDetail.getReviews().rating) ? 0
								: Float.parseFloat(dealDetail.getReviews().rating));
			}

		}

		// Type 1 shows redeem and where-to-buy, any other type hides them. The block below runs
		// afterwards and overrides redeem, so on a non-my-deals page with type 2 redeem ends up
		// visible while where-to-buy stays hidden.
		if (dealDetail.getType() == 1) {
			btnRedeem.setVisibility(View.VISIBLE);
			btnWhereToBuy.setVisibility(View.VISIBLE);

		} else {
			btnRedeem.setVisibility(View.GONE);
			btnWhereToBuy.setVisibility(View.GONE);
		}

		// From my deals, the action strip and redeem are hidden and share is shown, with the
		// bottom buttons centred vertically; otherwise the strip and redeem are shown and share is
		// hidden.
		if (isFromMyDeals) {
			((HorizontalScrollView) v.findViewById(R.id.actionButtonsView))
					.setVisibility(View.GONE);
			btnRedeem.setVisibility(View.GONE);
			btnShareDeal.setVisibility(View.VISIBLE);

			LinearLayout bottomLayout = (LinearLayout) v
					.findViewById(R.id.bottom_buttons);
			bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
		} else {
			((HorizontalScrollView) v.findViewById(R.id.actionButtonsView))
					.setVisibility(View.VISIBLE);
			btnRedeem.setVisibility(View.VISIBLE);
			btnShareDeal.setVisibility(View.GONE);
		}

		// Created before initViews because initViews calls setAdActions, which clears and refills
		// it.
		actionsList = new ArrayList<AdAction>();
		initViews(v);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both branches rerun setAdActions only when the position still fits the current list. The
		// non-my-deals branch reloads dealDetail from arrDeals first, while the my-deals branch
		// keeps the object picked in onCreate.
		if (isFromMyDeals) {

			if (getActivity() != null
					&& AppUtils.getInstance(getActivity()
							.getApplicationContext()).arrMyDeals != null
					&& mSelectedDealPosition != -1
					&& mSelectedDealPosition < AppUtils
							.getInstance(getActivity().getApplicationContext()).arrMyDeals
							.size()) {

				setAdActions();
			}
		} else {
			if (getActivity() != null
					&& AppUtils.getInstance(getActivity()
							.getApplicationContext()).arrDeals != null
					&& mSelectedDealPosition != -1
					&& mSelectedDealPosition < AppUtils
							.getInstance(getActivity().getApplicationContext()).arrDeals
							.size()) {
				dealDetail = AppUtils
						.getInstance(getActivity().getApplicationContext()).arrDeals
						.get(mSelectedDealPosition);

				setAdActions();
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Binds the instant labels and action buttons, routes their clicks to onClick, then fills them
	 * with setAdActions and builds the offer rows; the bindings must come first because
	 * setAdActions writes through these fields.
	 */
	private void initViews(View v) {
		berrycartOffersHeadingText = (TextView) v
				.findViewById(R.id.berrycart_offers_text);

		mWatchVideoInstantText = (TextView) v
				.findViewById(R.id.watch_video_instant_text);
		mSurveyInstantText = (TextView) v
				.findViewById(R.id.survey_instant_text);
		mQuizInstantText = (TextView) v
				.findViewById(R.id.quiz_instant_text);
		mFacebookInstantText = (TextView) v
				.findViewById(R.id.facebook_instant_text);
		mTestimonialInstantText = (TextView) v
				.findViewById(R.id.testimonial_instant_text);
		mViewFactInstantText = (TextView) v
				.findViewById(R.id.view_fact_instant_text);
		mRatingInstantText = (TextView) v
				.findViewById(R.id.rating_instant_text);

		btnWatchVideos = (AdActionButton) v
				.findViewById(R.id.btn_watch_videos);
		btnSurvey = (AdActionButton) v
				.findViewById(R.id.btn_surevey);
		btnQuiz = (AdActionButton) v
				.findViewById(R.id.btn_quiz);
		btnFacebook = (AdActionButton) v
				.findViewById(R.id.btn_facebook);
		btnTestimonial = (AdActionButton) v
				.findViewById(R.id.btn_testimonial);
		btnViewFact = (AdActionButton) v
				.findViewById(R.id.btn_view_fact);
		btnRating = (AdActionButton) v
				.findViewById(R.id.btn_rating);

		btnWatchVideos.setOnClickListener(this);
		btnSurvey.setOnClickListener(this);
		btnQuiz.setOnClickListener(this);
		btnFacebook.setOnClickListener(this);
		btnTestimonial.setOnClickListener(this);
		btnViewFact.setOnClickListener(this);
		btnRating.setOnClickListener(this);

		setAdActions();

		initializeNonBerryCartOffers(v);
	}

	/**
	 * Adds one inflated row per offer of dealDetail to offersListView; a null or empty offer list
	 * adds nothing. Rows are inflated without a parent because addView attaches them afterwards,
	 * hence the lint suppression.
	 */
	@SuppressLint("InflateParams")
	private void initializeNonBerryCartOffers(View v) {

		LinearLayout offersListView = (LinearLayout) v
				.findViewById(R.id.offersListView);

		if (dealDetail.getOffers() != null && !dealDetail.getOffers().isEmpty()) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			for (int i = 0; i < dealDetail.getOffers().size(); i++) {
				View layout = inflater.inflate(
						R.layout.deal_coupons_row_layout, null);

				final DealDetail.DealOffers offer = dealDetail.getOffers()
						.get(i);

				TextView offerTypeText = (TextView) layout
						.findViewById(R.id.offer_type_text);
				TextView storeNameText = (TextView) layout
						.findViewById(R.id.store_name_text);
				TextView offerTitleText = (TextView) layout
						.findViewById(R.id.offer_title_text);
				TextView offerValueText = (TextView) layout
						.findViewById(R.id.offer_value_text);
				TextView offerValidityText = (TextView) layout
						.findViewById(R.id.offer_validity_text);

				LinearLayout emailLinkLayout = (LinearLayout) layout
						.findViewById(R.id.emailLinkLayout);
				// The email link area appears only for offers whose show_link is set.
				emailLinkLayout.setVisibility(offer.show_link ? View.VISIBLE
						: View.GONE);

				Button emailLinkButton = (Button) layout
						.findViewById(R.id.btn_email_link);

				View dividerView = layout.findViewById(R.id.divider_view);

				// Every row but the last shows a divider: with three offers, rows 0 and 1 get one
				// and row 2 does not.
				dividerView
						.setVisibility((i != dealDetail.getOffers().size() - 1) ? View.VISIBLE
								: View.GONE);

				offerTypeText.setText(offer.deal_type);
				storeNameText.setText(offer.store_name);
				offerTitleText.setText(offer.text);
				// The amount is shown after a dollar sign, so an amount of 5 shows as "$5".
				offerValueText.setText("$" + offer.amount);
				offerValidityText.setText(offer.date_range);

				// The button hands its own offer to notify, which does the network check and the
				// request.
				emailLinkButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AdsPageFragmentOld.this.notify("email_link", offer);
					}
				});

				offersListView.addView(layout);
			}
		}

	}

	/**
	 * Rebuilds actionsList from dealDetail and configures the button for each action type found.
	 * Buttons are only ever made visible here, never hidden, so a button revealed once stays
	 * visible for the life of this view. The offers heading is hidden whether or not the deal has
	 * actions.
	 */
	private void setAdActions() {
		actionsList.clear();

		if (dealDetail.getActions() != null
				&& dealDetail.getActions().size() > 0) {
			actionsList.addAll(dealDetail.getActions());
			berrycartOffersHeadingText.setVisibility(View.GONE);

			// The loop index i is the action's position in the deal's list and is stored on the
			// button; the click handlers pass it on as action_item_position. If two actions share
			// a type, the later one overwrites that button's settings. Null actions, empty types
			// and unknown types are skipped.
			for (int i = 0; i < dealDetail.getActions().size(); i++) {
				AdAction action = dealDetail.getActions().get(i);
				if (action != null
						&& !TextUtils.isEmpty(action.getAction_type())) {
					if (action.getAction_type().equals(
							"Survey")) {
						btnSurvey.setVisibility(View.VISIBLE);
						btnSurvey.setIndex(i);
						btnSurvey.setActionId(action.getAction_id());
						btnSurvey.setText(action.getOffer_value());
						// The selected state mirrors whether the user completed the action;
						// onRedeemButtonClicked reads it back.
						btnSurvey.setSelected(action.isUser_completed());
						// An action counts as instant when its validation equals "0".
						btnSurvey.setInstant(action.getValidation().equals("0"));
						// The survey and quiz labels use INVISIBLE, which keeps their space in the
						// layout, while the other labels below use GONE.
						mSurveyInstantText
								.setVisibility(btnSurvey.isInstant() ? View.VISIBLE
										: View.INVISIBLE);
					} else if (action.getAction_type().equals(
							"Quiz")) {
						btnQuiz.setVisibility(View.VISIBLE);
						btnQuiz.setIndex(i);
						btnQuiz.setActionId(action.getAction_id());
						btnQuiz.setText(action.getOffer_value());
						btnQuiz.setSelected(action.isUser_completed());
						btnQuiz.setInstant(action.getValidation().equals("0"));
						mQuizInstantText
								.setVisibility(btnQuiz.isInstant() ? View.VISIBLE
										: View.INVISIBLE);
					} else if (action.getAction_type().equals(
							"Facebook Share")) {
						btnFacebook.setVisibility(View.VISIBLE);
						btnFacebook.setIndex(i);
						btnFacebook.setActionId(action.getAction_id());
						btnFacebook.setText(action.getOffer_value());
						btnFacebook.setSelected(action.isUser_completed());
						btnFacebook.setInstant(action.getValidation().equals(
								"0"));
						mFacebookInstantText
								.setVisibility(btnFacebook.isInstant() ? View.VISIBLE
										: View.GONE);
					} else if (action.getAction_type().equals(
							"Video")) {
						btnWatchVideos.setVisibility(View.VISIBLE);
						btnWatchVideos.setIndex(i);
						btnWatchVideos.setActionId(action.getAction_id());
						btnWatchVideos.setText(action.getOffer_value());
						btnWatchVideos.setSelected(action.isUser_completed());
						btnWatchVideos.setInstant(action.getValidation()
								.equals("0"));
						mWatchVideoInstantText
								.setVisibility(btnWatchVideos.isInstant() ? View.VISIBLE
										: View.GONE);
					} else if (action.getAction_type().equals(
							"Testimonial")) {
						btnTestimonial.setVisibility(View.VISIBLE);
						btnTestimonial.setIndex(i);
						btnTestimonial.setActionId(action.getAction_id());
						btnTestimonial.setText(action.getOffer_value());
						btnTestimonial.setSelected(action.isUser_completed());
						btnTestimonial.setInstant(action.getValidation()
								.equals("0"));
						mTestimonialInstantText
								.setVisibility(btnTestimonial.isInstant() ? View.VISIBLE
										: View.GONE);
					} else if (action.getAction_type().equals(
							"Fact")) {
						btnViewFact.setVisibility(View.VISIBLE);
						btnViewFact.setIndex(i);
						btnViewFact.setActionId(action.getAction_id());
						btnViewFact.setText(action.getOffer_value());
						btnViewFact.setSelected(action.isUser_completed());
						btnViewFact.setInstant(action.getValidation().equals(
								"0"));
						mViewFactInstantText
								.setVisibility(btnViewFact.isInstant() ? View.VISIBLE
										: View.GONE);
					} else if (action.getAction_type().equals(
							"Review")) {
						btnRating.setVisibility(View.VISIBLE);
						btnRating.setIndex(i);
						btnRating.setActionId(action.getAction_id());
						btnRating.setText(action.getOffer_value());
						btnRating.setSelected(action.isUser_completed());
						btnRating.setInstant(action.getValidation().equals("0"));
						mRatingInstantText
								.setVisibility(btnRating.isInstant() ? View.VISIBLE
										: View.GONE);
					}
				}

			}
		} else {
			berrycartOffersHeadingText.setVisibility(View.GONE);
		}
	}

	/**
	 * onClicks
	 */

	public void onWatchVideosButtonClicked(View v) {
		// The video screen opens only when the action at the button's stored index has a non-empty
		// video URL; otherwise the tap does nothing and nothing is logged.
		if (dealDetail != null
				&& !TextUtils.isEmpty(dealDetail.getActions()
						.get(btnWatchVideos.getIndex()).getVideo_url())) {
			Intent intent = new Intent(getActivity(), WatchVideoActivity.class);
			intent.putExtra("deal_item_position",
					mSelectedDealPosition);
			intent.putExtra("action_item_position",
					btnWatchVideos.getIndex());
			intent.putExtra("from_my_deals",
					isFromMyDeals);
			startActivity(intent);
			AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
					btnWatchVideos.getActionId(), "Watch Video opened");
			ProfileManager manager = new ProfileManager(getActivity());
			manager.logEvent("view", "" + btnWatchVideos.getActionId(),
					"action_view", "");
		}

	}

	/**
	 * Each action handler sends the deal position, the action's index in the deal's actions and
	 * the flag, then logs an analytics event and a view event keyed by the action id.
	 */
	public void onSurveyButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), SurveyActivity.class);
		intent.putExtra("deal_item_position",
				mSelectedDealPosition);
		intent.putExtra("action_item_position",
				btnSurvey.getIndex());
		intent.putExtra("from_my_deals", isFromMyDeals);
		startActivity(intent);
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
				btnSurvey.getActionId(), "Survey opened");
		ProfileManager manager = new ProfileManager(getActivity());
		manager.logEvent("view", "" + btnSurvey.getActionId(), "action_view",
				"");
	}

	/**
	 * The quiz opens the same SurveyActivity as the survey; the two differ only in the action
	 * index passed.
	 */
	public void onQuizButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), SurveyActivity.class);
		intent.putExtra("action_item_position",
				btnQuiz.getIndex());
		intent.putExtra("deal_item_position",
				mSelectedDealPosition);
		intent.putExtra("from_my_deals", isFromMyDeals);
		startActivity(intent);
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
				btnQuiz.getActionId(), "Quiz opened");
		ProfileManager manager = new ProfileManager(getActivity());
		manager.logEvent("view", "" + btnQuiz.getActionId(), "action_view", "");
	}

	public void onTestimonialButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), TestimonialActivity.class);
		intent.putExtra("deal_item_position",
				mSelectedDealPosition);
		intent.putExtra("action_item_position",
				btnTestimonial.getIndex());
		intent.putExtra("from_my_deals", isFromMyDeals);
		startActivity(intent);
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
				btnTestimonial.getActionId(), "Testimonial opened");
		ProfileManager manager = new ProfileManager(getActivity());
		manager.logEvent("view", "" + btnTestimonial.getActionId(),
				"action_view", "");
	}

	public void onFacebookButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), PostToFacebookActivity.class);
		intent.putExtra("deal_item_position",
				mSelectedDealPosition);
		intent.putExtra("action_item_position",
				btnFacebook.getIndex());
		intent.putExtra("from_my_deals", isFromMyDeals);
		startActivity(intent);
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
				btnFacebook.getActionId(), "Post to Facebook opened");
		ProfileManager manager = new ProfileManager(getActivity());
		manager.logEvent("view", "" + btnFacebook.getActionId(), "action_view",
				"");
	}

	public void onViewFactButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), ViewFactActivity.class);
		intent.putExtra("deal_item_position",
				mSelectedDealPosition);
		intent.putExtra("action_item_position",
				btnViewFact.getIndex());
		intent.putExtra("from_my_deals", isFromMyDeals);
		startActivity(intent);
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
				btnViewFact.getActionId(), "View Fact opened");
		ProfileManager manager = new ProfileManager(getActivity());
		manager.logEvent("view", "" + btnViewFact.getActionId(), "action_view",
				"");
	}

	/**
	 * The review action opens the review submission screen, separate from the review list reached
	 * from line1 and the rating area.
	 */
	public void onRatingButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), ReviewSubmissionActivity.class);
		intent.putExtra("deal_item_position",
				mSelectedDealPosition);
		intent.putExtra("action_item_position",
				btnRating.getIndex());
		intent.putExtra("from_my_deals", isFromMyDeals);
		startActivity(intent);
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
				btnRating.getActionId(), "Rating Submission opened");
		ProfileManager manager = new ProfileManager(getActivity());
		manager.logEvent("view", "" + btnRating.getActionId(), "action_view",
				"");
	}

	/**
	 * Starts the Twitter posting screen with no extras.
	 */
	public void onTwitterButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), PostToTwitterActivity.class);
		startActivity(intent);
	}

	/**
	 * Passes the whole deal as a serializable extra rather than its position, and logs the click
	 * with the ad id.
	 */
	public void onWhereToBuyButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), WhereToBuyActivity.class);
		intent.putExtra("deal_item_extra", dealDetail);
		startActivity(intent);
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
				dealDetail.getAd_id(), "Where to Buy Clicked");
	}

	public void onRedeemButtonClicked(View v) {
		// On a my-deals page redeem opens the invite screen with the deal, the same as the share
		// button.
		if (isFromMyDeals) {
			Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
			intent.putExtra("from_my_deals", isFromMyDeals);
			intent.putExtra("deal_item_extra", dealDetail);
			startActivity(intent);
		} else {
			// Scanning is allowed when at least one action button is selected and not instant. For
			// example, a completed survey with validation "0" alone gives the dialog, while a
			// completed quiz with validation "1" opens the scanner.
			if ((btnFacebook.isSelected() && !btnFacebook.isInstant())
					|| (btnQuiz.isSelected() && !btnQuiz.isInstant())
					|| (btnSurvey.isSelected() && !btnSurvey.isInstant())
					|| (btnViewFact.isSelected() && !btnViewFact.isInstant())
					|| (btnTestimonial.isSelected() && !btnTestimonial
							.isInstant())
					|| (btnWatchVideos.isSelected() && !btnWatchVideos
							.isInstant())
					|| (btnRating.isSelected() && !btnRating.isInstant())) {
				Intent intent = new Intent(getActivity(),
						ScanBarcodeActivity.class);
				intent.putExtra("FROM_AD_DETAIL", true);
				intent.putExtra("DISABLE_NEXT", false);
				startActivity(intent);
				// The redeem click is logged only when the scanner actually opens.
				AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(),
						dealDetail.getAd_id(), "Redeem Clicked");
			} else {
				AppUtils.showInfoDialog(getActivity(), "",
						getString(R.string.complete_to_redeem));
			}
		}
	}

	/**
	 * Opens the invite screen with the flag and the serializable deal.
	 */
	public void onShareDealButtonClicked(View v) {
		Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
		intent.putExtra("from_my_deals", isFromMyDeals);
		intent.putExtra("deal_item_extra", dealDetail);
		startActivity(intent);
	}

	/**
	 * Same navigation as tapping the thumbnail, but it does nothing when the fragment is detached
	 * or the deal is null.
	 */
	public void onRightButtonClicked(View v) {
		if (getActivity() != null && dealDetail != null) {
			AppUtils.logFlurryEvent(
					DealDetailActivity.class.getCanonicalName(),
					dealDetail.getAd_id(), "Ad Detail Loaded");

			Intent intent = new Intent(getActivity(), DealDetailActivity.class);
			intent.putExtra("deal_item_position",
					mSelectedDealPosition);
			intent.putExtra("from_my_deals",
					isFromMyDeals);
			startActivity(intent);
		}
	}

	/**
	 * Handles the back button by finishing the host activity; a detached fragment does nothing.
	 */
	public void onTopButtonClicked(View v) {
		// finish current activity
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id to the handler for each view wired in onCreateView and initViews;
		// the offer rows' email buttons use their own listeners and never pass through here.
		switch (v.getId()) {
		case R.id.backButton:
			onTopButtonClicked(v);
			break;

		case R.id.right_button:
			onRightButtonClicked(v);
			break;

		case R.id.btnRedeem:
			onRedeemButtonClicked(v);
			break;

		case R.id.btnShareDeal:
			onShareDealButtonClicked(v);
			break;

		case R.id.btnWhereToBuy:
			onWhereToBuyButtonClicked(v);
			break;

		case R.id.btn_watch_videos:
			onWatchVideosButtonClicked(v);
			break;

		case R.id.btn_surevey:
			onSurveyButtonClicked(v);
			break;

		case R.id.btn_quiz:
			onQuizButtonClicked(v);
			break;

		case R.id.btn_testimonial:
			onTestimonialButtonClicked(v);
			break;

		case R.id.btn_facebook:
			onFacebookButtonClicked(v);
			break;

		case R.id.btn_view_fact:
			onViewFactButtonClicked(v);
			break;

		case R.id.btn_rating:
			onRatingButtonClicked(v);
			break;

		case R.id.line1TextView:
		case R.id.ratingLayout:
			// The review list opens whenever the review count string is non-empty, so "0" still
			// opens it; a null reviews object or an empty count shows an info dialog instead.
			if(dealDetail.getReviews() != null && !TextUtils.isEmpty(dealDetail.getReviews().reviews)){
				Intent intent = new Intent(getActivity(), ReviewsListActivity.class);
				intent.putExtra("deal_item_extra", dealDetail);
				startActivity(intent);
			} else {
				AppUtils.showInfoDialog(getActivity(), "", "This product doesn't have any reviews this time.");
			}
			break;
		}
	}

	@Override
	public void notify(Object messageType, Object data) {
		// messageType is cast to String, so callers must pass a String: "email_link" comes from an
		// offer row with its offer, "email_link_posted" carries a result string.
		String type = (String) messageType;
		if (type.equals("email_link")) {
			// Without a network connection the network dialog is shown and no request is made;
			// ActionsManager receives this fragment as its notifier.
			if (AppUtils.isNetworkAvailable(getActivity())) {
				DealOffers offer = (DealDetail.DealOffers) data;
				ActionsManager manager = new ActionsManager(getActivity(), this);
				manager.emailLink(offer.offer_id);
			} else {
				AppUtils.showNetworkDialog(getActivity());
			}
		} else if (type.equals("email_link_posted")) {
			String result = (String) data;
			// Only a result of exactly "success" shows the confirmation; any other value shows
			// nothing.
			if(result.equals("success")) {
				AppUtils.showInfoDialog(getActivity(), "", "A link has been sent to your email address.");
			}
		}
	}
}
