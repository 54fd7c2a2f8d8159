/*
 * Binds each Review to a row showing the reviewer's thumbnail, vote count, heading, detail, rating
 * and a "by name on date" line, and opens the reviewer's profile page when the thumbnail is
 * tapped. The profile URL travels from the model to the click handler through the image view's
 * tag, so the listener needs no reference to the position or model. Empty heading, detail, picture
 * and thumbnail fields hide their views rather than show blanks.
 */
package com.garratec.cart.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garratec.cart.activities.user.profile.UserProfileWebViewActivity;
import com.garratec.cart.models.Review;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ReviewsListAdapter extends ArrayAdapter<Review> {

	private Context context;
	private ArrayList<Review> objects;

	public ReviewsListAdapter(Context context, int resource,
			ArrayList<Review> objects) {
		super(context, resource, objects);

		this.context = context;
		this.objects = objects;

	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflator.inflate(R.layout.reviews_row_layout, parent,
					false);
		}

		Review model = objects.get(position);

		ImageView profileImageView = (ImageView) convertView
				.findViewById(R.id.profileImageView);

		if (TextUtils.isEmpty(model.getProfile_picture_thumb())) {
			profileImageView.setVisibility(View.GONE);
		} else {
			profileImageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					model.getProfile_picture_thumb(), profileImageView);

			// The click handler below reads this tag, not the model, to build the profile intent.
			profileImageView.setTag(model.getWebview_profile());
		}

		TextView helpfulReviewsTextView = (TextView) convertView
				.findViewById(R.id.helpfulReviewsTextView);
		TextView reviewHeadingTextView = (TextView) convertView
				.findViewById(R.id.reviewHeadingTextView);
		TextView reviewDateTextView = (TextView) convertView
				.findViewById(R.id.reviewDateTextView);
		TextView reviewDetailTextView = (TextView) convertView
				.findViewById(R.id.reviewDetailTextView);

		ImageView cameraImageView = (ImageView) convertView
				.findViewById(R.id.cameraImageView);
		cameraImageView.setVisibility(TextUtils.isEmpty(model
				.getReview_picture()) ? View.GONE : View.VISIBLE);

		// Votes show with a plus sign, so "7" gives "+7" and an empty count gives "+0".
		helpfulReviewsTextView
				.setText(TextUtils.isEmpty(model.getReview_votes_count()) ? "+0"
						: "+"
								+ Integer.parseInt(model.getReview_votes_count()));
		reviewHeadingTextView.setText(model.getReview_heading());

		// The raw created string is kept as the fallback: if parsing fails, the exception is
		// logged and the unformatted value is shown.
		String dateString = model.getReview_created();
		try {

			// The stored form is year-month-day with a time. The output is a month abbreviation,
			// day and year in US English, with the time dropped.
			SimpleDateFormat input = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:ss", Locale.getDefault());
			Date date = input.parse(model.getReview_created());

			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy",
					Locale.US);

			dateString = formatter.format(date);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing first name shows as "Anonymous" in the byline.
		String name = TextUtils.isEmpty(model.getFirst_name()) ? "Anonymous"
				: model.getFirst_name();

		reviewDateTextView.setText("by " + name + " on " + dateString);
		reviewDetailTextView.setText(model.getReview_detail());

		reviewHeadingTextView.setVisibility(TextUtils.isEmpty(model
				.getReview_heading()) ? View.GONE : View.VISIBLE);
		reviewDetailTextView.setVisibility(TextUtils.isEmpty(model
				.getReview_detail()) ? View.GONE : View.VISIBLE);

		final RatingBar ratingBar = (RatingBar) convertView
				.findViewById(R.id.ratingBar);
		// An empty rating shows zero stars; otherwise the string is parsed as a float.
		ratingBar.setRating(TextUtils.isEmpty(model.getReview_rating()) ? 0.0f
				: Float.parseFloat(model.getReview_rating()));

		profileImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String url = (String) v.getTag();

				// The URL goes to the profile screen under the extra key "review_item_extra", and
				// the screen's canonical class name is then logged as a Flurry event.
				Intent intent = new Intent(context,
						UserProfileWebViewActivity.class);
				intent.putExtra("review_item_extra", url);
				context.startActivity(intent);

				AppUtils.logFlurryEvent(UserProfileWebViewActivity.class
						.getCanonicalName());
			}
		});
		return convertView;
	}
}
