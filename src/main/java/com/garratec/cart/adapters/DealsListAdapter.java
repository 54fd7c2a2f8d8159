/*
 * Binds each DealDetail in a list to one recycled row, which shows either an in-house banner image
 * or a full ad card. For ad cards, getView fills the title, description line, savings, review
 * count and star rating, loads the thumbnail through the shared ImageLoader, and decides from the
 * deal's actions whether the review prompt is shown. Each call shows one of the two layouts and
 * hides the other, so a reused row does not keep the wrong mode.
 */
package com.garratec.cart.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garratec.cart.models.AdAction;
import com.garratec.cart.models.DealDetail;
import com.berrycart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class DealsListAdapter extends ArrayAdapter<DealDetail> {

	private Context context;
	private ArrayList<DealDetail> objects;

	public DealsListAdapter(Context context, int resource,
			ArrayList<DealDetail> objects) {
		super(context, resource, objects);

		this.context = context;
		this.objects = objects;

	}

	/**
	 * Rows are reused: a non-null convertView is refilled rather than inflated again, so each
	 * field that differs between deals has to be set again here.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflator.inflate(R.layout.deals_row_layout, parent,
					false);
		}

		RelativeLayout adsLayout = (RelativeLayout) convertView
				.findViewById(R.id.adsLayout);
		LinearLayout subscriptionBannerLayout = (LinearLayout) convertView
				.findViewById(R.id.subscriptionBannerLayout);

		final DealDetail model = objects.get(position);

		// In-house ads show only the banner image, and the ad card fields are not touched.
		if (model.isInHouseAd()) {

			adsLayout.setVisibility(View.GONE);
			subscriptionBannerLayout.setVisibility(View.VISIBLE);
			ImageView bannerImageView = (ImageView) convertView
					.findViewById(R.id.bannerImageView);

			ImageLoader.getInstance().displayImage(model.getImage(),
					bannerImageView);
		} else {

			adsLayout.setVisibility(View.VISIBLE);
			subscriptionBannerLayout.setVisibility(View.GONE);

			TextView titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			TextView line1TextView = (TextView) convertView
					.findViewById(R.id.line1TextView);
			TextView offerValueTextView = (TextView) convertView
					.findViewById(R.id.offerValueTextView);

			TextView helpfulReviewTextView = (TextView) convertView
					.findViewById(R.id.helpfulReviewTextView);

			ImageView thumbImageView = (ImageView) convertView
					.findViewById(R.id.thumbImageView);

			TextView totalReviewsTextView = (TextView) convertView
					.findViewById(R.id.totalReviewsTextView);
			RatingBar ratingBar = (RatingBar) convertView
					.findViewById(R.id.ratingBar);

			try {

				// The count is parsed and wrapped in parentheses, so "12" shows "(12)" and an
				// empty count shows "(0)". A non-numeric count or rating throws, and the exception
				// is caught and logged below; after a failed count the rating step is skipped.
				if (model.getReviews() != null) {
					totalReviewsTextView
							.setText(TextUtils
									.isEmpty(model.getReviews().reviews) ? "(0)"
									: "("
											+ Integer
													.parseInt(model
															.getReviews().reviews)
											+ ")");

					ratingBar
							.setRating(TextUtils
									.isEmpty(model.getReviews().rating) ? 0.0f
									: Float.parseFloat(model.getReviews().rating));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			titleTextView.setText(model.getTitle());
			line1TextView.setText(model.getLine1());
			offerValueTextView.setText(model.getTotal_offer_value()
					+ " Savings");

			if (!TextUtils.isEmpty(model.getImage())) {
				ImageLoader.getInstance().displayImage(model.getImage(),
						thumbImageView);
			} else {
				// No image: a recycled row must not keep, or still receive, the previous deal's.
				ImageLoader.getInstance().cancelDisplayTask(thumbImageView);
				thumbImageView.setImageDrawable(null);
			}

			// The prompt carries the deal's offer text and appears only when a "Review" action
			// exists that the user has not completed. Each action before the first Review hides
			// the view, and the break stops at that Review, so for [Survey, Review not completed]
			// the view is hidden and then shown.
			if (!TextUtils.isEmpty(model.getAd_offer_text())) {

				for (AdAction action : model.getActions()) {

					if (action.getAction_type().equalsIgnoreCase("Review")) {
						if (action.isUser_completed()) {

							helpfulReviewTextView.setVisibility(View.GONE);

						} else {
							helpfulReviewTextView.setText(model
									.getAd_offer_text());
							helpfulReviewTextView.setVisibility(View.VISIBLE);
						}
						break;
					} else {
						helpfulReviewTextView.setVisibility(View.GONE);
					}
				}
			} else {
				helpfulReviewTextView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
}
