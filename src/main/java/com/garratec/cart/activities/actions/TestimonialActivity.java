package com.garratec.cart.activities.actions;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garratec.cart.managers.ActionsManager;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Screen for a testimonial action. It shows the testimonial and submits completion with no user
 * selection.
 */
public class TestimonialActivity extends BaseActionActivity implements DataNotifier, Animation.AnimationListener
{
    private Animation animBounce;
    private LinearLayout actionCompletedLayout;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testimonial);

		// Set activity title.
		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText(getString(R.string.title_activity_testimonial));
		
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);
		
		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		
		actionCompletedLayout = (LinearLayout) findViewById(R.id.action_completed);
		
		animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
		animBounce.setAnimationListener(this);
		
		// Get the application instance.
        TheApp application = (TheApp) getApplication();                
        
        // Get the tracker.
        Tracker tracker = application.getDefaultTracker();
        
        // Sets the name of screen for which we track user's activities.
        tracker.setScreenName(TestimonialActivity.class.getCanonicalName());
        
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
	 * Needs a loaded action; it is called from onResume or after the "AD_INFO" notification.
	 */
	private void initializeViews()
	{
		// Submit button.
    	Button submitButton = (Button)findViewById(R.id.btn_submit);
    	// The button shows only when the action is not completed and the screen was not opened
    	// from my deals.
    	submitButton.setVisibility((action.isUser_completed()) ? View.GONE : View.VISIBLE);
		
		// Hide submit button if deal is completed or deal open it from my deals and action is not completed.
		if (this.isFromMyDeals && !action.isUser_completed())
			submitButton.setVisibility(View.GONE);
				
		// Offer value text view.
        TextView offerValueTextView = (TextView)findViewById(R.id.offerValueTextView);                
        offerValueTextView.setText("Earn " + action.getOffer_value());
        
        TextView testimonialByTextView = (TextView) findViewById(R.id.testimonialByTextView);
        testimonialByTextView.setText(action.getTestimonial_by());
        
        TextView testimonialTextView = (TextView) findViewById(R.id.testimonialTextView);
        testimonialTextView.setText(action.getTestimonial());
        // Lets the testimonial text scroll inside its own bounds.
        testimonialTextView.setMovementMethod(new ScrollingMovementMethod());
                
        ScrollView parentScrollView = (ScrollView) findViewById(R.id.parentScrollView);
        parentScrollView.setVisibility(View.VISIBLE);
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
     * Called when user submits the action.
     * @param v
     */
    public void onSubmitButtonClicked(View v)
    {
    	// Without a network only the dialog is shown. Otherwise completion is sent with an empty
    	// option string, since there is nothing to select.
    	if(AppUtils.isNetworkAvailable(TestimonialActivity.this))
        {    
    		// Complete action via action manager.
        	ActionsManager objActionsManager = new ActionsManager(TestimonialActivity.this, this);
			objActionsManager.completeAction(action.getAction_id(), "");
        	
	 		// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(TestimonialActivity.class.getCanonicalName(), "Submitting action starts.", "Action submitting started for Ad " + dealDetail.getAd_id());
            
            TheApp application = (TheApp) getApplication();                            
            Tracker tracker = application.getDefaultTracker();        		    		
    		tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.adActionCategory))
				        							.setAction(action.getAction_type())
				        							.setLabel(dealDetail.getTitle())
				        							.build());
        }
        else
        	AppUtils.showNetworkDialog(TestimonialActivity.this);
    }
    
	/**
	 * "AD_INFO" with non-null data builds the views. "success" marks the action completed. An
	 * empty or null message is a failure with no dialog, and any other text is shown to the user
	 * as the error.
	 */
	@Override
	public void notify(Object type, Object data) 
	{
		super.notify(type, data);
		
    	String message = (String) type;

    	if(!TextUtils.isEmpty(message) && message.equals("AD_INFO"))
    	{
    		if(data != null)
    			initializeViews();
    	}
        else if(!TextUtils.isEmpty(message) && message.equals("success"))
        {
        	// Writes the completed action back into the deal, and into the shared deal list unless
        	// launched from a nearby push ad, so other screens see the completion.
        	action.setUser_completed(true);
        	dealDetail.getActions().set(mSelectedActionPosition, action);

        	// If launched action not from nearby push ad then save the updated action, when the
        	// shared list still holds the deal's position.
        	if(!this.isFromNearbyPushAd && mSelectedDealPosition != -1 && mSelectedDealPosition < AppUtils.getInstance(getApplicationContext()).arrDeals.size())
        		AppUtils.getInstance(getApplicationContext()).arrDeals.set(mSelectedDealPosition, dealDetail);
        	
        	actionCompletedLayout.setVisibility(View.VISIBLE);
            // The end of this animation triggers finishing the screen.
            actionCompletedLayout.startAnimation(animBounce);
        	
	 		// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(TestimonialActivity.class.getCanonicalName(), "Success", "Action submitted successfully.");
        }
        else if(TextUtils.isEmpty(message))
        {
        	actionCompletedLayout.setVisibility(View.GONE);
        	
	 		// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(TestimonialActivity.class.getCanonicalName(), "Action submit failed.", "Unknown Error occurred.");
        }
        else
        {
        	actionCompletedLayout.setVisibility(View.GONE);
        	AppUtils.showInfoDialog(TestimonialActivity.this, "", message);
        	
	 		// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(TestimonialActivity.class.getCanonicalName(), "Action submit failed.", message);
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
					AppUtils.printLog("", "completed -> "+dealDetail.getActions().get(mSelectedActionPosition).isUser_completed());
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
