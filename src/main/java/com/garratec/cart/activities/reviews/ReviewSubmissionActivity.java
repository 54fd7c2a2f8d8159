package com.garratec.cart.activities.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garratec.cart.activities.actions.BaseActionActivity;
import com.garratec.cart.managers.ActionsManager;
import com.garratec.cart.managers.ReviewsManager;
import com.garratec.cart.models.MyReview;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;

import java.util.ArrayList;

/**
 * Screen for a review action. It shows the user's earlier review of the deal if there is one,
 * posts a new review (stars, heading, text and optional pictures) and then completes the action.
 */
public class ReviewSubmissionActivity extends BaseActionActivity implements DataNotifier, Animation.AnimationListener
{
	private Animation animBounce;
	private LinearLayout actionCompletedLayout;
	private RatingBar mRatingBar;
	private EditText mHeadingView, mDetailView;
	private TextView mPicturesTextView;
	/**
	 * Paths of the pictures taken for this review, sent with it.
	 */
	private ArrayList<String> mReviewImages = new ArrayList<String>();
	private boolean mMyReviewRequested;
	/**
	 * Set once the server has saved the review, so a retry only completes the action.
	 */
	private boolean mReviewPosted;
	/**
	 * Set when the completion request goes out; the next "success" is the completed action.
	 */
	private boolean mCompletingAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_submission);

		// Set activity title.
		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText(getString(R.string.title_activity_review_submission));
		
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);
		
		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		
		actionCompletedLayout = (LinearLayout) findViewById(R.id.action_completed);
		mRatingBar = (RatingBar) findViewById(R.id.reviewRatingBar);
		mHeadingView = (EditText) findViewById(R.id.reviewHeadingEditText);
		mDetailView = (EditText) findViewById(R.id.reviewDetailEditText);
		mPicturesTextView = (TextView) findViewById(R.id.picturesTextView);
		
		animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
		animBounce.setAnimationListener(this);
		
		// Get the application instance.
        TheApp application = (TheApp) getApplication();                
        
        // Get the tracker.
        Tracker tracker = application.getDefaultTracker();
        
        // Sets the name of screen for which we track user's activities.
        tracker.setScreenName(ReviewSubmissionActivity.class.getCanonicalName());
        
        // Sends the data with a ScreenViewBuilder to mark it as loaded page.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Runs on every resume: fetches deal info if it is not loaded yet, otherwise builds the views
	 * right away.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
				
		// Retrieve ad info if not loaded.
		if(dealDetail != null && !dealDetail.isInfoLoaded())
		{
			// Get deal detail.
			getDealInfo();
		}
		else if(dealDetail != null && dealDetail.isInfoLoaded()) // If deal info already loaded then go for initializing views.  
			initializeViews();
	}

	/**
	 * Needs a loaded action; it is called from onResume or after the "AD_INFO" notification. The
	 * user's earlier review is shown once: from the action, or else asked from the server.
	 */
	private void initializeViews()
	{
		// Submit button.
    	Button submitButton = (Button)findViewById(R.id.btn_submit);
    	submitButton.setVisibility((action.isUser_completed()) ? View.GONE : View.VISIBLE);
		
		// Hide submit button if deal is completed or deal open it from my deals and action is not completed.
		if (this.isFromMyDeals && !action.isUser_completed())
			submitButton.setVisibility(View.GONE);
				
		// Offer value text view.
        TextView offerValueTextView = (TextView)findViewById(R.id.offerValueTextView);                
        offerValueTextView.setText("Earn " + action.getOffer_value());
        
        // The offer text opens on its own screen when the action has one.
        TextView reviewOfferTextView = (TextView) findViewById(R.id.reviewOfferTextView);
        reviewOfferTextView.setVisibility(TextUtils.isEmpty(action.getReview_offer_text()) ? View.GONE : View.VISIBLE);
                
        ScrollView parentScrollView = (ScrollView) findViewById(R.id.parentScrollView);
        parentScrollView.setVisibility(View.VISIBLE);
        
        if (!mMyReviewRequested)
        {
        	mMyReviewRequested = true;
        	if (action.getMy_review() != null)
        		showMyReview(action.getMy_review());
        	else if (AppUtils.isNetworkAvailable(ReviewSubmissionActivity.this))
        		new ReviewsManager(ReviewSubmissionActivity.this, this).getMyReviews(dealDetail.getAd_id() + "");
        }
	}

	/**
	 * Fills the form with the user's earlier review of this deal.
	 */
	private void showMyReview(MyReview myReview)
	{
		mRatingBar.setRating(TextUtils.isEmpty(myReview.getRating()) ? 0 : Float.parseFloat(myReview.getRating()));
		mHeadingView.setText(myReview.getReview_heading());
		mDetailView.setText(myReview.getReview_detail());
		
		if (!TextUtils.isEmpty(myReview.getReview_picture()))
		{
			ImageView reviewPicture = (ImageView) findViewById(R.id.reviewPicture);
			reviewPicture.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(myReview.getReview_picture(), reviewPicture);
		}
	}
	
	/**
	 * On top button clicked.
	 * @param v
	 */
	public void onTopButtonClicked(View v)
	{
		finish();
	}
	
	/**
	 * Opens the action's review offer text.
	 * @param v
	 */
	public void onReviewInfoClicked(View v)
	{
		Intent intent = new Intent(this, ReviewInfoActivity.class);
		intent.putExtra("review_item_extra", action.getReview_offer_text());
		startActivity(intent);
	}
	
	/**
	 * Takes a picture with the camera and adds it to the review.
	 * @param v
	 */
	public void onAddPictureClicked(View v)
	{
		Album.camera(this) // Image capture.
				.image()
				.onResult(new Action<String>() {
					@Override
					public void onAction(@NonNull String result) {
						mReviewImages.add(result);
						mPicturesTextView.setText(getString(R.string.stores_pictures_added, mReviewImages.size()));
					}
				})
				.start();
	}
	
	 /**
     * Called when user submits the review. The stars, the heading and the text are required.
     * @param v
     */
    public void onSubmitButtonClicked(View v)
    {
    	int rating = (int) mRatingBar.getRating();
    	String heading = mHeadingView.getText().toString().trim();
    	String detail = mDetailView.getText().toString().trim();
    	
    	if (rating == 0 || TextUtils.isEmpty(heading) || TextUtils.isEmpty(detail))
    	{
    		AppUtils.showInfoDialog(ReviewSubmissionActivity.this, getString(R.string.title_failed), getString(R.string.stores_review_fields_required));
    	}
    	else if(AppUtils.isNetworkAvailable(ReviewSubmissionActivity.this))
        {
    		// A review the server already saved is not sent twice; only the action is completed.
    		if (mReviewPosted)
    			completeReviewAction();
    		else
    			new ReviewsManager(ReviewSubmissionActivity.this, this).postReview(action.getAction_id() + "", rating + "",
    					heading, detail, mReviewImages.size() + "", mReviewImages, "/api/post_review");
        	
	 		// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(ReviewSubmissionActivity.class.getCanonicalName(), "Submitting action starts.", "Action submitting started for Ad " + dealDetail.getAd_id());
            
            TheApp application = (TheApp) getApplication();                            
            Tracker tracker = application.getDefaultTracker();        		    		
    		tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.adActionCategory))
				        							.setAction(action.getAction_type())
				        							.setLabel(dealDetail.getTitle())
				        							.build());
        }
        else
        	AppUtils.showNetworkDialog(ReviewSubmissionActivity.this);
    }
    
    private void completeReviewAction()
    {
    	mCompletingAction = true;
    	// Complete action via action manager.
    	ActionsManager objActionsManager = new ActionsManager(ReviewSubmissionActivity.this, this);
    	objActionsManager.completeAction(action.getAction_id(), "");
    }
    
	/**
	 * "AD_INFO" with non-null data builds the views and "MY_REVIEW" fills the earlier review. The
	 * first "success" is the saved review, which then completes the action; the one after it
	 * marks the action completed. An empty or null message is a failure with no dialog, and any
	 * other text is shown to the user as the error.
	 */
	@Override
	public void notify(Object object1, Object object2) 
	{
		super.notify(object1, object2);
		
    	String message = (String) object1;

    	if(!TextUtils.isEmpty(message) && message.equals("AD_INFO"))
    	{
    		if(object2 != null)
    			initializeViews();
    	}
    	else if(!TextUtils.isEmpty(message) && message.equals("MY_REVIEW"))
    	{
    		if(object2 != null)
    		{
    			action.setMy_review((MyReview) object2);
    			showMyReview((MyReview) object2);
    		}
    	}
        else if(!TextUtils.isEmpty(message) && message.equals("success") && !mCompletingAction)
        {
        	mReviewPosted = true;
        	completeReviewAction();
        }
        else if(!TextUtils.isEmpty(message) && message.equals("success"))
        {
        	// Writes the completed action back into the deal, and into the shared deal list unless
        	// launched from a nearby push ad, so other screens see the completion.
        	action.setUser_completed(true);
        	dealDetail.getActions().set(mSelectedActionPosition, action);

        	// If launched action not from nearby push ad then save the updated action.
        	if(!this.isFromNearbyPushAd)
        		AppUtils.getInstance(getApplicationContext()).arrDeals.set(mSelectedDealPosition, dealDetail);
        	
        	actionCompletedLayout.setVisibility(View.VISIBLE);
            // The end of this animation triggers finishing the screen.
            actionCompletedLayout.startAnimation(animBounce);
        	
	 		// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(ReviewSubmissionActivity.class.getCanonicalName(), "Success", "Action submitted successfully.");
        }
        else if(TextUtils.isEmpty(message))
        {
        	actionCompletedLayout.setVisibility(View.GONE);
        	
	 		// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(ReviewSubmissionActivity.class.getCanonicalName(), "Action submit failed.", "Unknown Error occurred.");
        }
        else
        {
        	actionCompletedLayout.setVisibility(View.GONE);
        	AppUtils.showInfoDialog(ReviewSubmissionActivity.this, "", message);
        	
	 		// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(ReviewSubmissionActivity.class.getCanonicalName(), "Action submit failed.", message);
        }
	}

	@Override
	public void onAnimationStart(Animation animation) { }

	@Override
	public void onAnimationEnd(Animation animation) 
	{
		// Waits 1500 ms after the animation so the completed view stays visible. Push-ad launches
		// return through finishWithResult, others simply finish.
		new Handler().postDelayed(new Runnable()
		{
			public void run() 
			{
				// If launched from nearby push ad then no need to update the Ad detail list but just send the information back.
				if(!isFromNearbyPushAd)
				{
					AppUtils.printLog("", "completed -> "+AppUtils.getInstance(getApplicationContext()).arrDeals.get(mSelectedDealPosition).getActions().get(mSelectedActionPosition).isUser_completed());
					finish();
				}
				else
				{
					AppUtils.printLog("", "completed -> "+dealDetail.getActions().get(mSelectedActionPosition).isUser_completed());
					finishWithResult();
				}            
		    }
		}, 1500); 

	}

	@Override
	public void onAnimationRepeat(Animation animation) { }
}
