/*
 * Shows one deal's ad page: its title, text lines, thumbnail, review summary, coupon offer rows
 * and a row of action buttons (survey, quiz, video, Facebook share, testimonial, fact, review).
 * newInstance sets the deal, its list position and the my-deals flag, then logs an ad view.
 * onCreateView binds the views, initViews wires the action buttons and fills them through
 * setAdActions, and onResume reloads the deal by position from the shared lists in AppUtils and
 * fills them again. Every registered click goes through the single onClick switch to a handler
 * that starts the matching activity with the deal and the button's action index as extras, then
 * logs events. An offer row's email-link button is routed through notify, the DataNotifier
 * callback that also receives the email result passed back from ActionsManager.
 */
package com.garratec.cart.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AdsPageFragment extends Fragment implements View.OnClickListener, DataNotifier {

    /**
     * Deal shown on this page; onResume may replace it with the copy held in AppUtils for
     * mSelectedDealPosition.
     */
    public DealDetail dealDetail;
    /**
     * Index into AppUtils.arrMyDeals when isFromMyDeals is true, otherwise into AppUtils.arrDeals;
     * onResume reads the deal back at this index, and the handlers pass it on as
     * deal_item_position.
     */
    public int mSelectedDealPosition;

    /**
     * Each action button stores the index of its action in dealDetail.getActions(), its action id,
     * its completed state (selected) and its instant flag; setAdActions fills them and
     * onRedeemButtonClicked reads them.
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
     * Labels shown beside each action button only when that action is instant, that is, when its
     * validation is "0".
     */
    private TextView mWatchVideoInstantText;
    private TextView mSurveyInstantText;
    private TextView mQuizInstantText;
    private TextView mFacebookInstantText;
    private TextView mTestimonialInstantText;
    private TextView mViewFactInstantText;
    private TextView mRatingInstantText;

    /**
     * Copy of the deal's offers taken in newInstance; empty when the deal or its offer list is
     * null.
     */
    private ArrayList<DealDetail.DealOffers> arrCouponOffers;
    /**
     * Copy of the deal's actions, cleared and refilled on each setAdActions call.
     */
    private ArrayList<AdAction> actionsList;
    /**
     * True when the page is opened from the user's own deals; it hides the action buttons and
     * Redeem, shows Share instead, and selects which AppUtils list onResume reads.
     */
    private boolean isFromMyDeals;

    /**
     * context is cast to Activity for ProfileManager, so it must be an Activity whenever
     * dealDetail is non-null or the cast throws. The fields are set straight on the new instance,
     * and the "ad_view" event is logged here at creation, not when the page is first displayed.
     * With a null dealDetail, the offer list stays empty and nothing is logged.
     */
    public static AdsPageFragment newInstance(Context context, int selectedDealPosition, boolean isFromMyDeals, DealDetail dealDetail) {
        AdsPageFragment fragment = new AdsPageFragment();
        fragment.mSelectedDealPosition = selectedDealPosition;
        fragment.isFromMyDeals = isFromMyDeals;
        fragment.arrCouponOffers = new ArrayList<>();
        fragment.dealDetail = dealDetail;
        if (fragment.dealDetail != null) {
            if (fragment.dealDetail.getOffers() != null) {
                fragment.arrCouponOffers.addAll(fragment.dealDetail.getOffers());
            }

            ProfileManager manager = new ProfileManager((Activity) context);
            manager.logEvent("view", "" + fragment.dealDetail.getAd_id(), "ad_view", "");
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container; the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_ads_page, container, false);

        TextView title = (TextView) view.findViewById(R.id.dealTitleTextView);
        TextView tvLine1 = (TextView) view.findViewById(R.id.line1TextView);
        TextView tvLine2 = (TextView) view.findViewById(R.id.line2TextView);
        ImageView imageViewDealThumb = (ImageView) view.findViewById(R.id.thumbImageView);
        // Tapping the thumbnail opens the deal detail screen with the same extras and event that
        // onRightButtonClicked uses.
        imageViewDealThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logFlurryEvent(DealDetailActivity.class.getCanonicalName(), dealDetail.getAd_id(), "Ad Detail Loaded");
                Intent intent = new Intent(getActivity(), DealDetailActivity.class);
                intent.putExtra("deal_item_position", mSelectedDealPosition);
                intent.putExtra("deal_item_extra", dealDetail);
                intent.putExtra("from_my_deals", isFromMyDeals);
                startActivity(intent);
            }
        });

        LinearLayout linearLayoutRating = (LinearLayout) view.findViewById(R.id.ratingLayout);
        // Both the first text line and the rating row open the reviews list through the shared
        // case in onClick.
        tvLine1.setOnClickListener(this);
        linearLayoutRating.setOnClickListener(this);

        TextView totalReviews = (TextView) view.findViewById(R.id.totalReviewsTextView);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

        Button btnShareDeal = (Button) view.findViewById(R.id.btnShareDeal);
        btnShareDeal.setOnClickListener(this);

        Button btnRedeem = (Button) view.findViewById(R.id.btnRedeem);
        btnRedeem.setOnClickListener(this);

        Button btnWhereToBuy = (Button) view.findViewById(R.id.btnWhereToBuy);
        btnWhereToBuy.setOnClickListener(this);

        if (dealDetail != null) {
            title.setText(dealDetail.getTitle());
            tvLine1.setText(dealDetail.getLine1());
            tvLine2.setText(dealDetail.getLine2());
            ImageLoader.getInstance().displayImage(dealDetail.getImage(), imageViewDealThumb);

            if (dealDetail.getReviews() != null) {
                // The review count and rating arrive as strings. A count of "12" shows as "(12)"
                // and an empty one as "(0)". A rating of "4.5" fills four and a half stars, and an
                // empty rating shows zero.
                totalReviews.setText(TextUtils.isEmpty(dealDetail.getReviews().reviews) ? "(0)" : "(" + Integer.parseInt(dealDetail.getReviews().reviews) + ")");
                ratingBar.setRating(TextUtils.isEmpty(dealDetail.getReviews().rating) ? 0 : Float.parseFloat(dealDetail.getReviews().rating));
            }

            // Type 1 shows Redeem and Where to Buy, and any other type hides both. The my-deals
            // block below runs afterwards, so its setting is the one that stands for Redeem, while
            // Where to Buy keeps the setting made here.
            if (dealDetail.getType() == 1) {
                btnRedeem.setVisibility(View.VISIBLE);
                btnWhereToBuy.setVisibility(View.VISIBLE);
            } else {
                btnRedeem.setVisibility(View.GONE);
                btnWhereToBuy.setVisibility(View.GONE);
            }
        }

        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.actionButtonsView);
        // Opened from my deals: the action button row and Redeem are hidden and Share Deal is
        // shown. Otherwise the row and Redeem are shown and Share is hidden.
        if (isFromMyDeals) {
            horizontalScrollView.setVisibility(View.GONE);
            btnRedeem.setVisibility(View.GONE);
            btnShareDeal.setVisibility(View.VISIBLE);
            ((LinearLayout) view.findViewById(R.id.bottom_buttons)).setGravity(Gravity.CENTER_VERTICAL);
        } else {
            horizontalScrollView.setVisibility(View.VISIBLE);
            btnRedeem.setVisibility(View.VISIBLE);
            btnShareDeal.setVisibility(View.GONE);
        }
        // Must exist before initViews, because setAdActions clears this list on its first line.
        actionsList = new ArrayList<AdAction>();
        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the button fields used by setAdActions are already bound. It
        // is skipped when the page was built with no deal.
        if (getActivity() != null && dealDetail != null) {
            DealDetail dealDetail = null;
            try {
                // Any failure to read the shared list, such as a position beyond its end, is
                // caught and printed, and the current deal is kept. Only a non-null result
                // replaces it, after which the buttons are set again so their indices match the
                // fresh action list.
                dealDetail = isFromMyDeals ? AppUtils.getInstance(getActivity().getApplicationContext()).arrMyDeals.get(mSelectedDealPosition) : AppUtils.getInstance(getActivity().getApplicationContext()).arrDeals.get(mSelectedDealPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dealDetail != null) {
                this.dealDetail = dealDetail;
            }
            setAdActions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the action buttons and their instant labels to fields, registers this fragment as
     * their click listener, and fills the buttons and offer rows only when a deal is present.
     */
    private void initViews(View view) {
        berrycartOffersHeadingText = (TextView) view.findViewById(R.id.berrycart_offers_text);

        mWatchVideoInstantText = (TextView) view.findViewById(R.id.watch_video_instant_text);
        mSurveyInstantText = (TextView) view.findViewById(R.id.survey_instant_text);
        mQuizInstantText = (TextView) view.findViewById(R.id.quiz_instant_text);
        mFacebookInstantText = (TextView) view.findViewById(R.id.facebook_instant_text);
        mTestimonialInstantText = (TextView) view.findViewById(R.id.testimonial_instant_text);
        mViewFactInstantText = (TextView) view.findViewById(R.id.view_fact_instant_text);
        mRatingInstantText = (TextView) view.findViewById(R.id.rating_instant_text);

        btnWatchVideos = (AdActionButton) view.findViewById(R.id.btn_watch_videos);
        btnSurvey = (AdActionButton) view.findViewById(R.id.btn_surevey);
        btnQuiz = (AdActionButton) view.findViewById(R.id.btn_quiz);
        btnFacebook = (AdActionButton) view.findViewById(R.id.btn_facebook);
        btnTestimonial = (AdActionButton) view.findViewById(R.id.btn_testimonial);
        btnViewFact = (AdActionButton) view.findViewById(R.id.btn_view_fact);
        btnRating = (AdActionButton) view.findViewById(R.id.btn_rating);

        btnWatchVideos.setOnClickListener(this);
        btnSurvey.setOnClickListener(this);
        btnQuiz.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);
        btnTestimonial.setOnClickListener(this);
        btnViewFact.setOnClickListener(this);
        btnRating.setOnClickListener(this);

        if (dealDetail != null) {
            setAdActions();
            initializeNonBerryCartOffers(view);
        }
    }

    /**
     * Builds one row per offer into offersListView; nothing is added when the offer list is null
     * or empty.
     */
    @SuppressLint("InflateParams")
    private void initializeNonBerryCartOffers(View view) {
        LinearLayout linearLayoutOffers = (LinearLayout) view.findViewById(R.id.offersListView);
        if (dealDetail.getOffers() != null && !dealDetail.getOffers().isEmpty()) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < dealDetail.getOffers().size(); i++) {

                // Inflated with no parent, which the lint suppression above covers; addView below
                // attaches it with default layout parameters.
                View couponRowView = inflater.inflate(R.layout.deal_coupons_row_layout, null);

                // Held final so each row's click listener keeps its own offer.
                final DealDetail.DealOffers offer = dealDetail.getOffers().get(i);

                TextView offerType = (TextView) couponRowView.findViewById(R.id.offer_type_text);
                TextView storeName = (TextView) couponRowView.findViewById(R.id.store_name_text);
                TextView offerTitle = (TextView) couponRowView.findViewById(R.id.offer_title_text);
                TextView offerValue = (TextView) couponRowView.findViewById(R.id.offer_value_text);
                TextView offerValidity = (TextView) couponRowView.findViewById(R.id.offer_validity_text);
                LinearLayout emailLinkLayout = (LinearLayout) couponRowView.findViewById(R.id.emailLinkLayout);
                // The email-link section appears only for offers whose show_link is true.
                emailLinkLayout.setVisibility(offer.show_link ? View.VISIBLE : View.GONE);

                Button emailLinkButton = (Button) couponRowView.findViewById(R.id.btn_email_link);

                View viewDivider = couponRowView.findViewById(R.id.divider_view);
                // The divider is hidden under the last row only. With three offers, rows 0 and 1
                // show it and row 2 does not.
                viewDivider.setVisibility(i == dealDetail.getOffers().size() - 1 ? View.GONE : View.VISIBLE);

                offerType.setText(offer.deal_type);
                storeName.setText(offer.store_name);
                offerTitle.setText(offer.text);
                // The amount is shown as stored, with a dollar sign in front: an amount of "5"
                // reads "$5".
                offerValue.setText("$" + offer.amount);
                offerValidity.setText(offer.date_range);

                emailLinkButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Sends the tap through notify as an "email_link" message, so the network
                        // check and the request are handled in one place.
                        AdsPageFragment.this.notify("email_link", offer);
                    }
                });
                linearLayoutOffers.addView(couponRowView);
            }
        }

    }

    /**
     * Maps each action by its action_type string onto its button: it shows the button, stores the
     * action's position i in the list and its id, sets the label to the offer value, marks it
     * selected when the user has completed it, and marks it instant when validation is "0". Null
     * actions, empty types and unrecognised types are skipped. Buttons are only made visible here,
     * never hidden again.
     */
    private void setAdActions() {
        actionsList.clear();
        if (dealDetail.getActions() != null && dealDetail.getActions().size() > 0) {
            actionsList.addAll(dealDetail.getActions());

            berrycartOffersHeadingText.setVisibility(View.GONE);

            // When a type appears more than once, the later action overwrites the button. With
            // actions [Survey, Video, Survey], btnSurvey ends with index 2 and btnWatchVideos with
            // index 1.
            for (int i = 0; i < dealDetail.getActions().size(); i++) {
                AdAction action = dealDetail.getActions().get(i);
                if (action != null && !TextUtils.isEmpty(action.getAction_type())) {
                    if (action.getAction_type().equals("Survey")) {
                        btnSurvey.setVisibility(View.VISIBLE);
                        btnSurvey.setIndex(i);
                        btnSurvey.setActionId(action.getAction_id());
                        btnSurvey.setText(action.getOffer_value());
                        btnSurvey.setSelected(action.isUser_completed());
                        btnSurvey.setInstant(action.getValidation().equals("0"));
                        mSurveyInstantText.setVisibility(btnSurvey.isInstant() ? View.VISIBLE : View.GONE);
                    } else if (action.getAction_type().equals("Quiz")) {
                        btnQuiz.setVisibility(View.VISIBLE);

                        btnQuiz.setIndex(i);
                        btnQuiz.setActionId(action.getAction_id());
                        btnQuiz.setText(action.getOffer_value());
                        btnQuiz.setSelected(action.isUser_completed());
                        btnQuiz.setInstant(action.getValidation().equals("0"));
                        mQuizInstantText.setVisibility(btnQuiz.isInstant() ? View.VISIBLE : View.GONE);
                    } else if (action.getAction_type().equals("Facebook Share")) {
                        btnFacebook.setVisibility(View.VISIBLE);

                        btnFacebook.setIndex(i);
                        btnFacebook.setActionId(action.getAction_id());
                        btnFacebook.setText(action.getOffer_value());
                        btnFacebook.setSelected(action.isUser_completed());
                        btnFacebook.setInstant(action.getValidation().equals("0"));
                        mFacebookInstantText.setVisibility(btnFacebook.isInstant() ? View.VISIBLE : View.GONE);
                    } else if (action.getAction_type().equals("Video")) {
                        btnWatchVideos.setVisibility(View.VISIBLE);

                        btnWatchVideos.setIndex(i);
                        btnWatchVideos.setActionId(action.getAction_id());
                        btnWatchVideos.setText(action.getOffer_value());
                        btnWatchVideos.setSelected(action.isUser_completed());
                        btnWatchVideos.setInstant(action.getValidation().equals("0"));
                        mWatchVideoInstantText.setVisibility(btnWatchVideos.isInstant() ? View.VISIBLE : View.GONE);
                    } else if (action.getAction_type().equals("Testimonial")) {
                        btnTestimonial.setVisibility(View.VISIBLE);

                        btnTestimonial.setIndex(i);
                        btnTestimonial.setActionId(action.getAction_id());
                        btnTestimonial.setText(action.getOffer_value());
                        btnTestimonial.setSelected(action.isUser_completed());
                        btnTestimonial.setInstant(action.getValidation().equals("0"));
                        mTestimonialInstantText.setVisibility(btnTestimonial.isInstant() ? View.VISIBLE : View.GONE);
                    } else if (action.getAction_type().equals("Fact")) {
                        btnViewFact.setVisibility(View.VISIBLE);

                        btnViewFact.setIndex(i);
                        btnViewFact.setActionId(action.getAction_id());
                        btnViewFact.setText(action.getOffer_value());
                        btnViewFact.setSelected(action.isUser_completed());
                        btnViewFact.setInstant(action.getValidation().equals("0"));
                        mViewFactInstantText.setVisibility(btnViewFact.isInstant() ? View.VISIBLE : View.GONE);
                    } else if (action.getAction_type().equals("Review")) {
                        btnRating.setVisibility(View.VISIBLE);

                        btnRating.setIndex(i);
                        btnRating.setActionId(action.getAction_id());
                        btnRating.setText(action.getOffer_value());
                        btnRating.setSelected(action.isUser_completed());
                        btnRating.setInstant(action.getValidation().equals("0"));
                        mRatingInstantText.setVisibility(btnRating.isInstant() ? View.VISIBLE : View.GONE);
                    }
                }
            }
        } else {
            berrycartOffersHeadingText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the video only when the action at the button's index has a non-empty video URL;
     * otherwise the tap does nothing. After the activity starts, an analytics event and an
     * "action_view" profile event are logged with the button's action id, as in the other action
     * handlers.
     */
    public void onWatchVideosButtonClicked(View view) {
        if (dealDetail != null && !TextUtils.isEmpty(dealDetail.getActions().get(btnWatchVideos.getIndex()).getVideo_url())) {
            Intent intent = new Intent(getActivity(), WatchVideoActivity.class);
            intent.putExtra("deal_item_extra", dealDetail);
            intent.putExtra("action_item_position", btnWatchVideos.getIndex());
            intent.putExtra("from_my_deals", isFromMyDeals);
            startActivity(intent);
            AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), btnWatchVideos.getActionId(), "Watch Video opened");
            ProfileManager profileManager = new ProfileManager(getActivity());
            profileManager.logEvent("view", "" + btnWatchVideos.getActionId(), "action_view", "");
        }
    }

    /**
     * Survey and quiz both open SurveyActivity; action_item_position tells it which action in the
     * passed deal to show.
     */
    public void onSurveyButtonClicked(View view) {
        Intent intent = new Intent(getActivity(), SurveyActivity.class);
        intent.putExtra("deal_item_position", mSelectedDealPosition);
        intent.putExtra("deal_item_extra", dealDetail);
        intent.putExtra("action_item_position", btnSurvey.getIndex());
        intent.putExtra("from_my_deals", isFromMyDeals);
        startActivity(intent);
        AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), btnSurvey.getActionId(), "Survey opened");
        ProfileManager profileManager = new ProfileManager(getActivity());
        profileManager.logEvent("view", "" + btnSurvey.getActionId(), "action_view", "");
    }

    public void onQuizButtonClicked(View view) {
        Intent intent = new Intent(getActivity(), SurveyActivity.class);
        intent.putExtra("deal_item_position", mSelectedDealPosition);
        intent.putExtra("deal_item_extra", dealDetail);
        intent.putExtra("action_item_position", btnQuiz.getIndex());
        intent.putExtra("from_my_deals", isFromMyDeals);
        startActivity(intent);
        AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), btnQuiz.getActionId(), "Quiz opened");
        ProfileManager profileManager = new ProfileManager(getActivity());
        profileManager.logEvent("view", "" + btnQuiz.getActionId(), "action_view", "");
    }

    /**
     * Same pattern as the survey handler: the deal, its list position, the action index and the
     * my-deals flag go as extras, then both events are logged.
     */
    public void onTestimonialButtonClicked(View view) {
        Intent intent = new Intent(getActivity(), TestimonialActivity.class);
        intent.putExtra("deal_item_position", mSelectedDealPosition);
        intent.putExtra("deal_item_extra", dealDetail);
        intent.putExtra("action_item_position", btnTestimonial.getIndex());
        intent.putExtra("from_my_deals", isFromMyDeals);
        startActivity(intent);
        AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), btnTestimonial.getActionId(), "Testimonial opened");
        ProfileManager profileManager = new ProfileManager(getActivity());
        profileManager.logEvent("view", "" + btnTestimonial.getActionId(), "action_view", "");
    }

    public void onFacebookButtonClicked(View view) {
        Intent intent = new Intent(getActivity(), PostToFacebookActivity.class);
        intent.putExtra("deal_item_position", mSelectedDealPosition);
        intent.putExtra("deal_item_extra", dealDetail);
        intent.putExtra("action_item_position", btnFacebook.getIndex());
        intent.putExtra("from_my_deals", isFromMyDeals);
        startActivity(intent);
        AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), btnFacebook.getActionId(), "Post to Facebook opened");
        ProfileManager profileManager = new ProfileManager(getActivity());
        profileManager.logEvent("view", "" + btnFacebook.getActionId(), "action_view", "");
    }

    public void onViewFactButtonClicked(View view) {
        Intent intent = new Intent(getActivity(), ViewFactActivity.class);
        intent.putExtra("deal_item_position", mSelectedDealPosition);
        intent.putExtra("deal_item_extra", dealDetail);
        intent.putExtra("action_item_position", btnViewFact.getIndex());
        intent.putExtra("from_my_deals", isFromMyDeals);
        startActivity(intent);
        AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), btnViewFact.getActionId(), "View Fact opened");
        ProfileManager profileManager = new ProfileManager(getActivity());
        profileManager.logEvent("view", "" + btnViewFact.getActionId(), "action_view", "");
    }

    /**
     * The Review action opens review submission rather than the reviews list, which is reached
     * from the rating row.
     */
    public void onRatingButtonClicked(View view) {
        Intent intent = new Intent(getActivity(), ReviewSubmissionActivity.class);
        intent.putExtra("deal_item_position", mSelectedDealPosition);
        intent.putExtra("deal_item_extra", dealDetail);
        intent.putExtra("action_item_position", btnRating.getIndex());
        intent.putExtra("from_my_deals", isFromMyDeals);
        startActivity(intent);
        AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), btnRating.getActionId(), "Rating Submission opened");
        ProfileManager profileManager = new ProfileManager(getActivity());
        profileManager.logEvent("view", "" + btnRating.getActionId(), "action_view", "");
    }

    /**
     * Starts the Twitter screen with no extras and logs nothing.
     */
    public void onTwitterButtonClicked(View view) {
        startActivity(new Intent(getActivity(), PostToTwitterActivity.class));
    }

    /**
     * Only the deal itself is passed; no position or my-deals flag is sent.
     */
    public void onWhereToBuyButtonClicked(View view) {
        Intent intent = new Intent(getActivity(), WhereToBuyActivity.class);
        intent.putExtra("deal_item_extra", dealDetail);
        startActivity(intent);
        AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), dealDetail.getAd_id(), "Where to Buy Clicked");
    }

    /**
     * On the my-deals page this opens the invite screen instead of redeeming.
     */
    public void onRedeemButtonClicked(View view) {
        if (isFromMyDeals) {
            Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
            intent.putExtra("from_my_deals", isFromMyDeals);
            intent.putExtra("deal_item_extra", dealDetail);
            startActivity(intent);
        // Redeeming needs at least one completed action that is not instant
        } else if (((btnFacebook.isSelected() && !btnFacebook.isInstant())
                || (btnQuiz.isSelected() && !btnQuiz.isInstant())
                || (btnSurvey.isSelected() && !btnSurvey.isInstant())
                || (btnViewFact.isSelected() && !btnViewFact.isInstant())
                || (btnTestimonial.isSelected() && !btnTestimonial.isInstant())
                || (btnWatchVideos.isSelected() && !btnWatchVideos.isInstant())
                || (btnRating.isSelected() && !btnRating.isInstant()))) {
            // A completed Quiz with validation "1" is enough to reach the scanner. A completed
            // Survey with validation "0" alone is not, and the info dialog below shows instead.
            Intent intent = new Intent(getActivity(), ScanBarcodeActivity.class);
            intent.putExtra("FROM_AD_DETAIL", true);
            intent.putExtra("DISABLE_NEXT", false);
            startActivity(intent);
            AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), dealDetail.getAd_id(), "Redeem Clicked");
        } else {
            AppUtils.showInfoDialog(getActivity(), "", getString(R.string.complete_to_redeem));
        }
    }

    public void onShareDealButtonClicked(View view) {
        Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
        intent.putExtra("from_my_deals", isFromMyDeals);
        intent.putExtra("deal_item_extra", dealDetail);
        startActivity(intent);
    }

    /**
     * Opens the deal detail screen only when attached to an activity and a deal is present.
     */
    public void onRightButtonClicked(View view) {
        if (getActivity() != null && dealDetail != null) {
            AppUtils.logFlurryEvent(DealDetailActivity.class.getCanonicalName(), dealDetail.getAd_id(), "Ad Detail Loaded");
            Intent intent = new Intent(getActivity(), DealDetailActivity.class);
            intent.putExtra("deal_item_position", mSelectedDealPosition);
            intent.putExtra("deal_item_extra", dealDetail);
            intent.putExtra("from_my_deals", isFromMyDeals);
            startActivity(intent);
        }
    }

    /**
     * Closes the hosting activity, if any.
     */
    public void onTopButtonClicked(View view) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Routes clicks by view id to the handler methods. Views with any id not listed here are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_facebook:
                onFacebookButtonClicked(view);
                break;
            case R.id.btn_quiz:
                onQuizButtonClicked(view);
                break;
            case R.id.btn_rating:
                onRatingButtonClicked(view);
                break;
            case R.id.btn_surevey:
                onSurveyButtonClicked(view);
                break;
            case R.id.btn_testimonial:
                onTestimonialButtonClicked(view);
                break;
            case R.id.btn_view_fact:
                onViewFactButtonClicked(view);
                break;
            case R.id.btn_watch_videos:
                onWatchVideosButtonClicked(view);
                break;
            case R.id.line1TextView:
            case R.id.ratingLayout:

                // The reviews list opens whenever the count string is non-empty, so a count of "0"
                // still opens it; a null reviews object or an empty count shows the info dialog.
                if (dealDetail != null && dealDetail.getReviews() != null && !TextUtils.isEmpty(dealDetail.getReviews().reviews)) {

                    Intent intent = new Intent(getActivity(), ReviewsListActivity.class);
                    intent.putExtra("deal_item_extra", dealDetail);
                    startActivity(intent);
                } else {
                    AppUtils.showInfoDialog(getActivity(), "", "This product doesn't have any reviews this time.");
                }

                break;
            case R.id.right_button:
                onRightButtonClicked(view);
                break;
            case R.id.backButton:
                onTopButtonClicked(view);
                break;
            case R.id.btnRedeem:
                onRedeemButtonClicked(view);
                break;
            case R.id.btnShareDeal:
                onShareDealButtonClicked(view);
                break;
            case R.id.btnWhereToBuy:
                onWhereToBuyButtonClicked(view);
                break;
        }
    }

    /**
     * Handles two messages: "email_link" from an offer row, carrying a DealOffers, and
     * "email_link_posted", carrying a String result. The data is cast to the type each message
     * expects.
     */
    @Override
    public void notify(Object messageType, Object data) {
        // messageType must be a String. Unknown types are ignored.
        String type = (String) messageType;
        if (type.equals("email_link")) {
            // Without a network connection, the network dialog is shown and no request is made.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                DealDetail.DealOffers offer = (DealDetail.DealOffers) data;
                // This fragment is passed as the notifier, so ActionsManager can report back
                // through this same method.
                ActionsManager manager = new ActionsManager(getActivity(), this);
                manager.emailLink(offer.offer_id);
            } else {
                AppUtils.showNetworkDialog(getActivity());
            }
        } else if (type.equals("email_link_posted")) {
            String result = (String) data;
            // Only "success" shows a confirmation; any other result, or none when the request
            // failed, is silent.
            if ("success".equals(result)) {
                AppUtils.showInfoDialog(getActivity(), "", "A link has been sent to your email address.");
            }
        }
    }
}
