package com.garratec.cart.activities.actions;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garratec.cart.adapters.SurveyQuizListAdapter;
import com.garratec.cart.custom.views.CheckableRelativeLayout;
import com.garratec.cart.managers.ActionsManager;
import com.garratec.cart.models.AdAction;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Screen for a survey or quiz action. When the action type is "Quiz" one answer is kept,
 * checked locally and its id sent to the server; any other type collects a set of options whose
 * ids are sent to the server.
 */
public class SurveyActivity extends BaseActionActivity implements DataNotifier, Animation.AnimationListener, RadioGroup.OnCheckedChangeListener 
{
    private SurveyQuizListAdapter adapter;
    private Animation animBounce;
    private LinearLayout actionCompletedLayout;
    private ListView choiceListView;
    /**
     * Last tapped quiz answer, set by a row tap or by onCheckedChanged; read only on the "Quiz"
     * path.
     */
    private AdAction.SurveyAnswer mSelectedAnswer;
    /**
     * Survey options in the order they were first tapped; that order is the order of the ids sent
     * on submit.
     */
    ArrayList<AdAction.SurveyAnswer> mSelectedSurveyOptions;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);
		
		// Set activity title.
		TextView title = (TextView) findViewById(R.id.titleTextView);
		
		// Check for action type to show activity title.
		if(action.getAction_type().equals("Quiz"))
			title.setText(getString(R.string.title_activity_quiz));
		else
			title.setText(getString(R.string.title_activity_survey));
		
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);
		
		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		
		actionCompletedLayout = (LinearLayout) findViewById(R.id.action_completed);
		
		// This listener's onAnimationEnd is what closes the screen after a successful submit.
		animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
		animBounce.setAnimationListener(this);
		
		// Created once here and never reassigned, so the row click handler and submit can use it
		// without a null check.
		mSelectedSurveyOptions = new ArrayList<AdAction.SurveyAnswer>();
		
		// Get the application instance.
        TheApp application = (TheApp) getApplication();                
        
        // Get the tracker.
        Tracker tracker = application.getDefaultTracker();
        
        // Sets the name of screen for which we track user's activities.
        tracker.setScreenName(SurveyActivity.class.getCanonicalName());
        
        // Sends the data with a ScreenViewBuilder to mark it as loaded page.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Runs on every resume, so once info is loaded the list, adapter and any shuffle are rebuilt
	 * each time the screen returns.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Retrieve ad info if not loaded.
		if(dealDetail != null && !dealDetail.isInfoLoaded())
		{
			// Get deal detail to get actions.
			getDealInfo();
		}
		else if(dealDetail != null && dealDetail.isInfoLoaded()) // If deal info already loaded then go for initializing list  
			initializeListView();
	}

    /**
     * Initializes all the questions and their choices with their options and also set adapter to layout elements.
     */
    @SuppressLint("ClickableViewAccessibility")
	private void initializeListView()
    {
    	// The button shows only when the action is not completed and the screen was not opened
    	// from my deals.
    	Button submitButton = (Button)findViewById(R.id.btn_submit);
    	submitButton.setVisibility((action.isUser_completed()) ? View.GONE : View.VISIBLE);
		
		// Hide submit button if deal is completed or deal open it from my deals and action is not completed.
		if (this.isFromMyDeals && !action.isUser_completed())
			submitButton.setVisibility(View.GONE);
		
        // Offer value text view.
        TextView offerValueTextView = (TextView)findViewById(R.id.offerValueTextView);                
        offerValueTextView.setText("Earn " + action.getOffer_value());
        
        TextView questionTextView = (TextView)findViewById(R.id.questionTextView);
        questionTextView.setText( action.getQuestion() );
                
        ScrollView parentScrollView = (ScrollView) findViewById(R.id.parentScrollView);
        parentScrollView.setVisibility(View.VISIBLE);
            
        // List view for choices and set their type(Multiple or Single) as well.
        choiceListView = (ListView) findViewById(R.id.choiceListView);
        // Lets the outer ScrollView intercept touches again. Returning false leaves the event
        // unconsumed, so the ListView still gets its item clicks.
        choiceListView.setOnTouchListener(new View.OnTouchListener() 
        {            
            public boolean onTouch(View v, MotionEvent event) 
            {
                v.getParent().requestDisallowInterceptTouchEvent(false);            
                return false;
            }
        });
        
        // Survey type "0" means single choice; any other value gives multiple choice. The adapter
        // receives the same mode.
        if(action.getSurvey_type().equals("0"))
        	choiceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        else
        	choiceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // Shuffles the action's own list in place before the adapter is built, so a clicked
        // position still indexes the same answer that row shows.
        if(action.getShuffle_flag().equals("1"))
        	Collections.shuffle(action.getAnswers());
        
        // Set list view adapter to show choices in rows.
        adapter = new SurveyQuizListAdapter(SurveyActivity.this, R.layout.survey_quiz_row_layout, action.getAnswers(), choiceListView.getChoiceMode());                
        // Rows must not take focus, or item clicks would not reach this listener.
        choiceListView.setItemsCanFocus(false);                
        choiceListView.setAdapter(adapter);
        // The new adapter clears the list's checks, so the answers picked before the screen left
        // are checked again.
        for (AdAction.SurveyAnswer answer : mSelectedSurveyOptions)
        	choiceListView.setItemChecked(action.getAnswers().indexOf(answer), true);
        if(mSelectedAnswer != null)
        	choiceListView.setItemChecked(action.getAnswers().indexOf(mSelectedAnswer), true);
        choiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
            {            	
                // Get current view layout.
                CheckableRelativeLayout parentView = (CheckableRelativeLayout) view;
                AppUtils.printLog("", "parentView.isChecked() -> " + parentView.isChecked());
                
                    // A quiz keeps only the latest tap. A multiple-choice survey toggles, so
                    // tapping the same row twice removes that option again.
                    if(action.getAction_type().equals("Quiz"))
                    	mSelectedAnswer = action.getAnswers().get(position);
                    else
                    {
                    	// A single-choice survey keeps only the row the list now checks.
                    	if(choiceListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE)
                    		mSelectedSurveyOptions.clear();
                    	// If option is already selected then remove it otherwise add it.
	                    if(mSelectedSurveyOptions.contains(action.getAnswers().get(position)))
	                    	mSelectedSurveyOptions.remove(action.getAnswers().get(position));
	                    else
	                    	mSelectedSurveyOptions.add(action.getAnswers().get(position));
                    }
            }
        });
        
        // A ListView inside a ScrollView does not size to its content, so its height is set to the
        // full content height and all rows show. This waits until the list is laid out, since the
        // rows are measured at its width.
        choiceListView.post(new Runnable() 
        {
            public void run() 
            {
                setListViewHeightBasedOnChildren(choiceListView);
            }
        });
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
     * Called when user submits an answer.
     * @param v
     */
    public void onSubmitButtonClicked(View v)
    {
    	// If action type is Quiz.
    	if(action.getAction_type().equals("Quiz"))
    	{
    		 // A correct_anwer of "0" marks a wrong answer, and any other value is accepted.
    		 // Returning keeps the selection so the user can try again.
    		 if(mSelectedAnswer != null)
    	 	 {
        		 // Check for the correct answer id.
    	 		 if(mSelectedAnswer.correct_anwer.equals("0"))
    	 		 { 
    	 		   AppUtils.showInfoDialog(SurveyActivity.this, "Incorrect!", "Give it another try.");
    	 		   return;
    	 		 }
        		 else
        			 submitAction();
    	 	 }		
    		 else
    		 {
    			 AppUtils.showInfoDialog(SurveyActivity.this, "Quiz", "You need to select an answer.");
    			 return;
    		 }
    	}
    	else
    	{
    		// A survey needs at least one option before it can be submitted.
    		if(mSelectedSurveyOptions == null || mSelectedSurveyOptions.isEmpty())
  	 		 { 
  	 		   AppUtils.showInfoDialog(SurveyActivity.this, "Survey", "You need to select an answer.");
  	 		   return;
  	 		 }
    		else
    			submitAction();
    	}    	
    }
    
    /**
     * Call the action manager to complete the action.
     */
    private void submitAction()
    {
    	// Without a network only the dialog is shown and nothing is sent.
    	if(AppUtils.isNetworkAvailable(SurveyActivity.this))
        {            	       	
			// Complete action via action manager.
        	ActionsManager objActionsManager = new ActionsManager(SurveyActivity.this, this);
        	
        	// A quiz sends the id of the answer chosen, so the server can check it as well.
        	if(action.getAction_type().equals("Quiz"))
        		objActionsManager.completeAction(action.getAction_id(), "" + mSelectedAnswer.answer_id);
        	else
        	{
        		// Comma-separated ids in tap order, for example ids 4, 7 and 9 give "4,7,9".
        		StringBuilder options = new StringBuilder();
        		
        		// Show all the option ids sending to server which user has selected.
        		for (int i = 0; i < mSelectedSurveyOptions.size(); i++) 
        		{
        			if(i == 0)
        				options.append(mSelectedSurveyOptions.get(i).answer_id);
        			else
        				options.append("," + mSelectedSurveyOptions.get(i).answer_id);
				}
        		
        		AppUtils.printLog("", "options ->" + options.toString());
        		objActionsManager.completeAction(action.getAction_id(), options.toString());
        	}
        	
        	// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(SurveyActivity.class.getCanonicalName(), "Submitting action starts.", "Action submitting started for Ad " + dealDetail.getAd_id());
            
            TheApp application = (TheApp) getApplication();                            
            Tracker tracker = application.getDefaultTracker();        		    		
    		tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.adActionCategory))
				        							.setAction(action.getAction_type())
				        							.setLabel(dealDetail.getTitle())
				        							.build());
        }
        else
        	AppUtils.showNetworkDialog(SurveyActivity.this);
    }
    
	/**
	 * "AD_INFO" with non-null data builds the list after the deal fetch. "success" marks the
	 * action completed. An empty or null message is a failure with no dialog, and any other text
	 * is shown to the user as the error.
	 */
	@Override
	public void notify(Object type, Object data) 
	{
		super.notify(type, data);
		
    	String message = (String) type;
    	
    	if(!TextUtils.isEmpty(message) && message.equals("AD_INFO"))
    	{
    		if(data != null)
                initializeListView();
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
        	
        	// The end of this animation triggers finishing the screen.
        	actionCompletedLayout.setVisibility(View.VISIBLE);
            actionCompletedLayout.startAnimation(animBounce);
            
            // Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(SurveyActivity.class.getCanonicalName(), "Success", "Action submitted successfully.");
        }
        else if(TextUtils.isEmpty(message))
        {
        	actionCompletedLayout.setVisibility(View.GONE);
        	
        	// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(SurveyActivity.class.getCanonicalName(), "Action submit failed.", "Unknown Error occurred.");
        }
        else
        {
        	actionCompletedLayout.setVisibility(View.GONE);
        	AppUtils.showInfoDialog(SurveyActivity.this, "", message);
        	
        	// Log event for the ad action activities for analytics.
            AppUtils.logFlurryEvent(SurveyActivity.class.getCanonicalName(), "Action submit failed.", message);
        }
	}

	@Override
	public void onAnimationStart(Animation animation) { }

	@Override
	public void onAnimationEnd(Animation animation) 
	{
		// Waits 1500 ms after the animation so the completed view stays visible. Push-ad launches
		// return through finishWithResult instead of a plain finish.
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

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		// Each radio button's tag must hold its SurveyAnswer; it becomes the quiz selection just
		// like a row tap.
		RadioButton rb = (RadioButton) group.findViewById(checkedId);		
		mSelectedAnswer = (AdAction.SurveyAnswer) rb.getTag();
	}
	
	 /**
     * Sets list view height according to its content to adjust the scroller position.
     * @param listView
     */
    private void setListViewHeightBasedOnChildren(ListView listView) 
    {
    	// The adapter is null until the list is initialized, so there is nothing to measure yet.
    	if (adapter == null) 
    		return;        

    	// Rows are measured at most as wide as the list, so long answers wrap as they will on
    	// screen; the height is left unconstrained so each row reports its natural height.
    	int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
    	int totalHeight = 0;
    	View view = null;
        for (int i = 0; i < adapter.getCount(); i++) 
        {            	
    		// A null convertView makes the adapter create a fresh row for each measurement.
    		view = adapter.getView(i, null, listView);

        	if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so count - 1. For example, 3 rows of 60 px with a 2 px
        // divider give 180 + 2 * 2 = 184.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

        // Set scroller postion to top.
        ScrollView scrollView = (ScrollView) findViewById(R.id.parentScrollView);
        // After the height change the outer scroller is moved back to the top so the question is
        // visible first.
        scrollView.fullScroll(View.FOCUS_UP);
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Sets the choice list view height according to its content.
     */
    private void setListViewHeightBasedOnChildren() 
    {
        int totalHeight = 0;                                                                
            
        for (int i = 0; i < adapter.getCount(); i++) 
        {                        
            View listItem = adapter.getView(i, null, choiceListView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
            
            AppUtils.printLog("HEIGHT" + i, String.valueOf(totalHeight));
        }
        
        android.view.ViewGroup.LayoutParams params = choiceListView.getLayoutParams();
        params.height =  totalHeight + (choiceListView.getDividerHeight() * (adapter.getCount() - 1));
        
        AppUtils.printLog("HEIGHT", String.valueOf(totalHeight));
        
        choiceListView.setLayoutParams(params);
        choiceListView.requestLayout();           
    }
}
