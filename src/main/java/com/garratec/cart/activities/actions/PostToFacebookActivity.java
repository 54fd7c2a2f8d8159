/*
 * Shows a deal's Facebook share action, lets the user share it, and marks the action complete once
 * the share succeeds. onResume either loads the deal through the base getDealInfo or builds the
 * views at once; notify builds them when "AD_INFO" arrives. A successful share calls
 * completeActionTask, whose ActionsManager reply of "success" marks the action done and plays a
 * zoom animation. When the animation ends, the screen closes after 1.5 seconds. Facebook results
 * reach the share callback only because onActivityResult passes them to callbackManager.
 */
package com.garratec.cart.activities.actions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garratec.cart.managers.ActionsManager;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PostToFacebookActivity extends BaseActionActivity implements Animation.AnimationListener, DataNotifier {
	protected static final String TAG = "PostToFacebookActivity";

	/**
	 * Set by initializeViews and read by shouldPostToFacebook, so the views must be built before a
	 * share can carry the right image.
	 */
	private String adImageLink;
	CallbackManager callbackManager;
	ShareDialog shareDialog;
	private LinearLayout actionCompletedLayout;
	private Animation animBounce;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_to_facebook);

		// The share callback is registered here in onCreate, before any share dialog can be shown.
		initializeFacebook();

		((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_post_to_facebook));
		((Button) findViewById(R.id.topButton)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.backButton)).setVisibility(View.VISIBLE);

		actionCompletedLayout = (LinearLayout) findViewById(R.id.action_completed);
		animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
		// The listener ties the end of the completion animation to closing the screen in
		// onAnimationEnd.
		animBounce.setAnimationListener(PostToFacebookActivity.this);

		Tracker mTracker = ((TheApp) getApplication()).getDefaultTracker();
		mTracker.setScreenName(PostToFacebookActivity.class.getCanonicalName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}



	/**
	 * Requires non-null action and dealDetail. The post button shows only for an action the user
	 * has not completed, and from My Deals it is hidden in both cases.
	 */
	private void initializeViews() {
		Button btnPostToFacebook = (Button) findViewById(R.id.btn_post_to_facebook);
		btnPostToFacebook.setVisibility(action.isUser_completed() ? View.GONE : View.VISIBLE);
		if(isFromMyDeals && !action.isUser_completed()){
			btnPostToFacebook.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.offerValueTextView)).setText("Earn " + action.getOffer_value());
		((TextView) findViewById(R.id.adTitleTextView)).setText(action.getFb_caption());
		((TextView) findViewById(R.id.descriptionTextView)).setText(action.getFb_description());

		// The action's own Facebook image takes priority; the deal image is used only when that is
		// empty.
		adImageLink = dealDetail.getImage();
		if (!TextUtils.isEmpty(action.getFb_image())) {
			adImageLink = action.getFb_image();
		}

		ImageView adImageView = (ImageView) findViewById(R.id.adImageView);
		ImageLoader.getInstance().displayImage(adImageLink, adImageView);

		((ScrollView) findViewById(R.id.parentScrollView)).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the screen: a loaded deal builds the views directly,
		// otherwise the fetch's "AD_INFO" reply builds them in notify.
		if (dealDetail != null && !dealDetail.isInfoLoaded()) {
			getDealInfo();
		} else if (dealDetail != null && dealDetail.isInfoLoaded()) {
			initializeViews();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// call super onActivityResult to relay to fragment
		super.onActivityResult(requestCode, resultCode, data);

		// relay the request result's to facebook's callbackmanager
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onTopButtonClicked(View v) {
		finish();
	}

	public void onPostButtonClicked(View v) {
		shouldPostToFacebook();
	}

	private void initializeFacebook() {
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				completeActionTask();
			}

			@Override
			public void onCancel() {
				AppUtils.showInfoDialog(PostToFacebookActivity.this, "Failed", "Ad posting to Facebook is cancelled. Please try again.");
			}

			@Override
			public void onError(FacebookException error) {
				if (error != null) {
					AppUtils.showInfoDialog(PostToFacebookActivity.this, getString(R.string.error_heading), error.getMessage());
				} else {
					AppUtils.showInfoDialog(PostToFacebookActivity.this, getString(R.string.error_heading), getString(R.string.error_message));
				}
			}
		});
	}

	private void shouldPostToFacebook() {
		// When the dialog cannot show link content, nothing happens and no event is sent. The
		// analytics event is sent as soon as the dialog opens, before the user finishes or
		// cancels.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(action.getFb_caption())
					.setContentDescription(action.getFb_description()).setImageUrl(Uri.parse(adImageLink))
					.setContentUrl(Uri.parse(action.getFb_link())).build();

			shareDialog.show(linkContent);

			Tracker t = ((TheApp) getApplication()).getDefaultTracker();
			t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.adActionCategory))
					.setAction(action.getAction_type()).setLabel(dealDetail.getTitle()).build());
		}
	}

	private void completeActionTask() {
		if (AppUtils.isNetworkAvailable(PostToFacebookActivity.this)) {
			ActionsManager actionsManager = new ActionsManager(PostToFacebookActivity.this, PostToFacebookActivity.this);
			actionsManager.completeAction(action.getAction_id(), "");
		} else {
			AppUtils.showNetworkDialog(PostToFacebookActivity.this);
		}
	}


	@Override
	public void notify(Object type, Object data) {
		// The base class runs first so that dealDetail and action already hold the fetched data
		// when initializeViews reads them.
		super.notify(type, data);
		String notificationType = (String) type;
		// Reply types: "AD_INFO" builds the views, "success" completes the action, an empty or
		// null type hides the overlay, and any other string is shown to the user as a message.
		if (notificationType != null && !TextUtils.isEmpty(notificationType) && notificationType.equals("AD_INFO")) {
			if (data != null) {
				initializeViews();
			}
		} else if (notificationType != null && !TextUtils.isEmpty(notificationType) && notificationType.equals("success")) {
			// Marks the action done and writes it into the deal and, except for push ads, into
			// arrDeals at the same positions when that list still holds the deal's position.
			action.setUser_completed(true);
			dealDetail.getActions().set(mSelectedActionPosition, action);
			if(!isFromNearbyPushAd && mSelectedDealPosition != -1 && mSelectedDealPosition < AppUtils.getInstance(getApplicationContext()).arrDeals.size()) {
			AppUtils.getInstance(getApplicationContext()).arrDeals.set(mSelectedDealPosition, dealDetail);
			}
			// Starting the animation leads to onAnimationEnd, which closes the screen.
			actionCompletedLayout.setVisibility(View.VISIBLE);
			actionCompletedLayout.startAnimation(animBounce);
		} else if (TextUtils.isEmpty(notificationType)) {
			actionCompletedLayout.setVisibility(View.GONE);
		} else {
			actionCompletedLayout.setVisibility(View.GONE);
			// Strings other than the known types are treated as the message to display.
			AppUtils.showInfoDialog(PostToFacebookActivity.this, "", notificationType);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The 1500 ms delay keeps the completed overlay on screen. Push-ad launches close through
		// finishWithResult so NearbyPushAdActivity gets the updated deal; other launches already
		// wrote it into arrDeals in notify.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(!isFromNearbyPushAd) {
					AppUtils.printLog("", "completed -> " + dealDetail.getActions().get(mSelectedActionPosition).isUser_completed());
					finish();
				}else{
					AppUtils.printLog("", "completed -> " + dealDetail.getActions().get(mSelectedActionPosition).isUser_completed());
					finishWithResult();
				}
			};
		}, 1500);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
