/*
 * Shows the reviews of one deal, which is passed in through the intent, in a list that loads more
 * rows as the user scrolls. onCreate fills the header from the deal's review summary, wires up the
 * list and the sort control, and then loads the first page. A full reload goes through getReviews,
 * which empties the list and resets the end-of-list flag before asking ReviewsManager for results.
 * Scrolling asks for the next page at an offset equal to the rows already held. Results come back
 * through notify, which appends rows and ends the list's load-more state, and every request reuses
 * the sort key in mCurrentSort.
 */
package com.garratec.cart.activities.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garratec.cart.adapters.ReviewsListAdapter;
import com.garratec.cart.custom.views.SegmentedGroup;
import com.garratec.cart.managers.ReviewsManager;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.models.Review;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.custom.android.widget.LoadMoreListView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class ReviewsListActivity extends BaseActivity implements DataNotifier, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener
{
	private ReviewsListAdapter adapter;
	private ArrayList<Review> arrReviews;
	private LoadMoreListView reviewsListView;
	private DealDetail dealDetail;
	/**
	 * Offset sent with the next request: 0 for a fresh load, otherwise the number of reviews
	 * already in arrReviews.
	 */
	private int mStartOffset;
	/**
	 * Sort key passed to ReviewsManager; it starts as "mostuseful", the sort control switches it,
	 * and load-more requests keep using it.
	 */
	private String mCurrentSort = "mostuseful";
	/**
	 * Set once a page comes back empty. After that, load-more requests are skipped until the list
	 * is loaded again from the start.
	 */
	private boolean isLastReview = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reviews_list);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_reviews_list));

		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		
		Tracker myTracker = ((TheApp) getApplication()).getDefaultTracker();
		myTracker.setScreenName(ReviewsListActivity.class.getCanonicalName());
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());

		//Get the Deal detail 
		dealDetail = (DealDetail) getIntent().getExtras().get("deal_item_extra");
		TextView dealTitleTextView = (TextView) findViewById(R.id.dealTitleTextView);
		dealTitleTextView.setText(dealDetail.getTitle());
		
		TextView totalReviewsTextView = (TextView) findViewById(R.id.totalReviewsTextView);
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);

		if(dealDetail.getReviews() != null)
		{
			// The summary holds the count and the rating as strings. An empty count shows as "(0)"
			// and an empty rating shows as zero stars; otherwise a count of "12" becomes "(12)".
			int totalReviews = (TextUtils.isEmpty(dealDetail.getReviews().reviews) ? 0 : Integer.parseInt(dealDetail.getReviews().reviews));
			totalReviewsTextView.setText(TextUtils.isEmpty(dealDetail.getReviews().reviews) ? "(0)" : "("+totalReviews+")");
			ratingBar.setRating(TextUtils.isEmpty(dealDetail.getReviews().rating) ? 0 : Float.parseFloat(dealDetail.getReviews().rating));
		}

		arrReviews = new ArrayList<Review>();
		reviewsListView = (LoadMoreListView) findViewById(R.id.reviewsListView);
		reviewsListView.setOnItemClickListener(this);
		reviewsListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				// The next page starts after the rows already held, so with 20 rows loaded the
				// offset is 20.
				mStartOffset = arrReviews.size();
				if(AppUtils.isNetworkAvailable(ReviewsListActivity.this) && !isLastReview)
				{
					new ReviewsManager(ReviewsListActivity.this, ReviewsListActivity.this).getReviewsByAdId(dealDetail.getAd_id()+"", mCurrentSort, mStartOffset+"", false);
				}
				else
				{
					// With no network, or once an empty page has been seen, no request is sent,
					// but the list is still told the load is complete, just as it would be after a
					// response.
					reviewsListView.onLoadMoreComplete();
				}
			}
		});
		adapter = new ReviewsListAdapter(this, R.layout.reviews_row_layout, arrReviews);
		reviewsListView.setAdapter(adapter);
		
		
	    SegmentedGroup segmentedSorting = (SegmentedGroup) findViewById(R.id.segmentedSorting);
	    segmentedSorting.setOnCheckedChangeListener(this);
	    
	    //Load the reviews by "Helpful" at the start
		mStartOffset = 0;
		getReviews(mCurrentSort);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// AppUtils.isUserVoted is a static flag set outside this screen. Clearing it here means
		// each vote causes only one reload from the first page.
		if (AppUtils.isUserVoted)
		{
			AppUtils.isUserVoted = false;
			mStartOffset = 0;
			getReviews(mCurrentSort);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void getReviews(String key)
	{
		if(AppUtils.isNetworkAvailable(this))
		{
			// A full reload drops every row held and clears the end flag, so paging starts again
			// from mStartOffset, which every caller sets to 0 first.
			arrReviews.clear();
			adapter.clear();
			isLastReview = false;
			new ReviewsManager(this, this).getReviewsByAdId(dealDetail.getAd_id()+"", key, mStartOffset+"", true);
		}
		else
		{
			AppUtils.showNetworkDialog(this);
		}
	}

	public void onTopButtonClicked(View v)
	{
		finish();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Either button reloads from the first page with its own sort key; any other id changes
		// nothing.
		switch (checkedId)
        {
            case R.id.mostHelpfulButton:
            	//Show the Helpful Reviews
            	mStartOffset = 0;
            	mCurrentSort = "mostuseful";
        	    getReviews(mCurrentSort);
                break;
            case R.id.newestButton:
            	//Show the newest Reviews
            	mStartOffset = 0;
            	mCurrentSort = "newest";
        	    getReviews(mCurrentSort);
                break;
        }	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions at or past the number of loaded reviews are ignored, so only a loaded review
		// opens the detail screen.
		if(arrReviews != null && position < arrReviews.size())
		{
			Intent intent = new Intent(this, ReviewDetailActivity.class);
			intent.putExtra("review_item_extra", arrReviews.get(position));
			startActivity(intent);
			AppUtils.logFlurryEvent(ReviewDetailActivity.class.getCanonicalName());
		}
	}

	@Override
	public void notify(Object event, Object data) {
		// Only the "REVIEWS_LIST" event is handled, and event must be a String for this cast.
		if(((String)event).equals("REVIEWS_LIST"))
		{
			ArrayList<Review> reviews = (ArrayList<Review>) data;
			// A non-empty page is appended in order. An empty page marks the end, so later scrolls
			// send no request. A null page changes nothing.
			if(reviews != null && ! reviews.isEmpty())
			{
				for (int count = 0; count < reviews.size(); count++) {
					adapter.add(reviews.get(count));
				}
				adapter.notifyDataSetChanged();
			}
			else if(reviews != null && reviews.isEmpty())
			{
				isLastReview = true;
			}
			// This runs for every handled response, whether the page is full, empty or null, so
			// the list always leaves its loading state.
			reviewsListView.onLoadMoreComplete();
		}
	}
}
