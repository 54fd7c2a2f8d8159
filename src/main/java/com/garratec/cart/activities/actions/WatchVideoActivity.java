/*
 * Shows an action's video thumbnail and reward, plays the video on request, and lets the user
 * submit the action only after playback has reached its end. onCompletion sets
 * mWatchVideoCompleted, which onSubmitButtonClicked checks before calling
 * ActionsManager.completeAction. The outcome comes back through notify. On "success", notify marks
 * the action completed in the deal and in the shared deal list, then plays the completed-badge
 * animation. When that animation ends, onAnimationEnd closes the screen after a delay. onError
 * resets the flag, so playback has to finish again before a submit is accepted.
 */
package com.garratec.cart.activities.actions;

import android.media.MediaPlayer;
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
import android.widget.TextView;
import android.widget.VideoView;

import com.garratec.cart.managers.ActionsManager;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

public class WatchVideoActivity extends BaseActionActivity implements
		Animation.AnimationListener, DataNotifier, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private ImageView videoThumbnail;
	private Button btnPlay;
	private VideoView videoView;
	private LinearLayout actionCompletedLayout;
	private Animation animBounce;
	private boolean mWatchVideoCompleted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_video);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_watch_video));
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.backButton);
		backLayout.setVisibility(View.VISIBLE);

		Button btnSubmit = (Button) findViewById(R.id.btn_submit);
		// Submit is hidden once the action is already completed.
		btnSubmit.setVisibility(action.isUser_completed() ? View.GONE
				: View.VISIBLE);
		// Together with the line above, submit shows only for an action that is neither completed
		// nor opened from my deals.
		if (isFromMyDeals && !action.isUser_completed()) {
			btnSubmit.setVisibility(View.GONE);
		}

		TextView offerValueTextView = (TextView) findViewById(R.id.offerValueTextView);
		offerValueTextView.setText("Earn " + action.getOffer_value());

		btnPlay = (Button) findViewById(R.id.btn_play);

		videoThumbnail = (ImageView) findViewById(R.id.video_thumbnail);
		ImageLoader.getInstance().displayImage(
				action.getVideo_thumbnail(),videoThumbnail);
		videoView = (VideoView) findViewById(R.id.videoView);
		// The video view stays hidden until play is pressed, so only the thumbnail shows at first.
		videoView.setVisibility(View.INVISIBLE);
		
		actionCompletedLayout = (LinearLayout) findViewById(R.id.action_completed);
		animBounce = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.zoom_out);
		// Registering this activity ties the end of the badge animation to closing the screen.
		animBounce.setAnimationListener(this);
		
		Tracker t = ((TheApp) getApplication()).getDefaultTracker();
		t.setScreenName(WatchVideoActivity.class.getCanonicalName());
		t.send(new HitBuilders.ScreenViewBuilder().build());

	}

	public void onTopButtonClicked(View view) {
		finish();
	}

	public void onPlayButtonClicked(View view) {
		// Hidden while playing; onCompletion and onError make it visible again.
		btnPlay.setVisibility(View.GONE);
		try {
			videoView.setVisibility(View.VISIBLE);
			// Any exception from parsing the URL or starting playback is only printed here.
			videoView.setVideoURI(Uri.parse(action.getVideo_url()));
			// Listeners are set before start so that completion or failure of this playback
			// reaches the activity.
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			videoView.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSubmitButtonClicked(View view) {
		// Only onCompletion sets this flag to true, so submitting requires a full playback in this
		// screen.
		if (mWatchVideoCompleted) {
			if (AppUtils.isNetworkAvailable(this)) {
				ActionsManager actionsManager = new ActionsManager(this, this);
				actionsManager.completeAction(action.getAction_id(), "");
				((TheApp) getApplication()).getDefaultTracker().send(
						new HitBuilders.EventBuilder()
								.setCategory(getString(R.string.adActionCategory))
								.setAction(action.getAction_type())
								.setLabel(dealDetail.getTitle()).build());
			} else {
				AppUtils.showNetworkDialog(this);
			}

		} else {
			AppUtils.showInfoDialog(this, "", "Please watch complete video.");
		}
	}

	@Override
	public void notify(Object type, Object data) {
		// The response text arrives in type, and data is not read. The cast assumes the notifier
		// passes a String.
		String strResponse = (String) type;
		// Only the exact text "success" counts as completion.
		if (!TextUtils.isEmpty(strResponse)
				&& strResponse.equals("success")) {
			action.setUser_completed(true);
			// Writes the updated action back into the deal at the selected action index, so the
			// deal reflects the completion.
			dealDetail.getActions().set(mSelectedActionPosition, action);
			// For a nearby push ad, or when the shared deal list no longer holds the deal's
			// position, that list is left unchanged.
			if (!isFromNearbyPushAd && mSelectedDealPosition != -1 && mSelectedDealPosition < AppUtils.getInstance(getApplicationContext()).arrDeals.size()) {
				AppUtils.getInstance(getApplicationContext()).arrDeals.set(
						mSelectedDealPosition, dealDetail);
			}
			
			// The end of this animation triggers onAnimationEnd, which closes the screen.
			actionCompletedLayout.setVisibility(View.VISIBLE);
			actionCompletedLayout.startAnimation(animBounce);

		} else {
			// An empty response hides the badge without a dialog. Any other text is shown to the
			// user as the message.
			if (TextUtils.isEmpty(strResponse)) {
				actionCompletedLayout.setVisibility(View.GONE);
			}else{
				actionCompletedLayout.setVisibility(View.GONE);
				AppUtils.showInfoDialog(this, "", strResponse);
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Keeps the completed badge on screen for 1.5 s after the bounce ends, then closes the
		// screen, handing the deal back when launched from a nearby push ad.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finishWithResult();
			}
		}, 1500);
	}
	

	@Override
	public void onAnimationRepeat(Animation animation) {
		

	}

	@Override
	public void onAnimationStart(Animation animation) {
		

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		// Restores the play button and thumbnail so the user can try again.
		btnPlay.setVisibility(View.VISIBLE);
		videoThumbnail.setVisibility(View.VISIBLE);
		// A failed playback withdraws any earlier completion, so a submit is refused until the
		// video plays to the end.
		mWatchVideoCompleted = false;
		// Returning true marks the error handled, so the player does not report completion
		// afterwards.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Restores the controls for replay and allows submit.
		btnPlay.setVisibility(View.VISIBLE);
		videoThumbnail.setVisibility(View.VISIBLE);
		mWatchVideoCompleted = true;

	}

}
