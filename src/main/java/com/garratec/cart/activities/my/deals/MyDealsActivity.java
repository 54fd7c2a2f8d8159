/*
 * Shows the user's redeemed deals in a list inside a sliding-menu screen, and refreshes them from
 * the server each time the screen resumes. The list adapter is built over the shared AppUtils
 * arrMyDeals list, so deals cached from an earlier visit show at once while a refresh runs. Both
 * managers report back through notify. MyAdsManager returns the deal list, and ProfileManager
 * returns a message that can send the user to the login or contact screen. Refreshed deals are
 * merged with any detail already loaded for the same ad id, so that detail survives the refresh.
 */
package com.garratec.cart.activities.my.deals;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.cart.activities.ContactUsActivity;
import com.garratec.cart.activities.WelcomePagesActivity;
import com.garratec.cart.activities.deals.DealsActivity;
import com.garratec.cart.adapters.DealsListAdapter;
import com.garratec.cart.custom.views.CustomProgressDialog;
import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.fragments.BehindFragment;
import com.garratec.cart.managers.MyAdsManager;
import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.models.AdAction;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Implements DataNotifier so both managers can call back into notify with a result-type string and
 * a payload.
 */
public class MyDealsActivity extends BaseSliderFragmentActivity implements AdapterView.OnItemClickListener,
		DataNotifier {
	/** my ads adapter **/
	private DealsListAdapter adapter;

	/** my ads manager **/
	private MyAdsManager adsManager;

	private TextView titleTextView;

	private ListView dealsListView;

	/**
	 * True while a deal-list request is out, and getMyAds checks it so a second request is not
	 * sent. notify clears it after every callback, whatever the result type.
	 */
	private boolean loadingAds;

	/**
	 * Set when a deal is opened and cleared in onResume. While it is set, notify skips the list
	 * update and the user-info redirect, but it still hides the dialog for a deal-list result.
	 */
	private boolean isActivityPaused;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_deals);

		AppConstants.CURRENT_POSITION = 1;

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_menu, new BehindFragment()).commit();

		setSlidingActionBarEnabled(true);

		// Stores this activity's sliding menu in a static AppUtils field, replacing any menu
		// another screen stored there.
		AppUtils.mSlidingMenu = getSlidingMenu();

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_my_deals));

		dealsListView = (ListView) findViewById(R.id.dealsListView);

		// The adapter is handed the shared arrMyDeals list, which onItemClick and the merge in
		// notify also read by index.
		adapter = new DealsListAdapter(this, R.layout.deals_row_layout,
				AppUtils.getInstance(getApplicationContext()).arrMyDeals);
		dealsListView.setAdapter(adapter);
		dealsListView.setOnItemClickListener(this);

		AppUtils.getInstance(getApplicationContext()).getCurrentUser();

		// The profile request gets this activity as its DataNotifier. notify's
		// RESULT_TYPE_USER_INFO branch handles an invalid or inactive user.
		ProfileManager profileManager = new ProfileManager(this, this);
		profileManager.getUserProfile();

		// Only builds the manager here. The deal request itself is made by getMyAds from onResume,
		// which runs after onCreate.
		adsManager = new MyAdsManager(this, this);
		CustomProgressDialog.getInstance().showDialog(this, "Please wait!",
				"Loading...");

		// Analytics
		// Get tracker.
		Tracker t = ((TheApp) getApplication()).getDefaultTracker();
		// Set screen name.
		t.setScreenName(MyDealsActivity.class.getCanonicalName());
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Add Flurry analytics
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Add Flurry analytics
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared so that results arriving after returning from a deal screen update the list
		// again.
		isActivityPaused = false;

		// The dialog is shown first, then hidden at once when cached deals exist, so it stays up
		// only for a load with nothing to show; both branches still refresh. Example: returning
		// with 3 cached deals hides the dialog while getMyAds fetches quietly. With a null or
		// empty list, the dialog stays until notify or the offline branch hides it.
		CustomProgressDialog.getInstance().showDialog(this, "Please wait!",
				"Loading...");
		if (AppUtils.getInstance(getApplicationContext()).arrMyDeals != null
				&& !AppUtils
						.getInstance(getApplicationContext()).arrMyDeals
						.isEmpty()) {
			CustomProgressDialog.getInstance().hideDialog();
			getMyAds();
		} else {
			getMyAds();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses any loading dialog still showing once the screen leaves the foreground.
		CustomProgressDialog.getInstance().hideDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Set before leaving so that a deal-list result arriving while the deal screen is open
		// does not rebuild this list.
		isActivityPaused = true;

		Intent intent = new Intent(this, DealsActivity.class);
		// Passes the clicked deal from arrMyDeals by row position, along with that position and a
		// flag telling DealsActivity it was opened from this list.
		intent.putExtra(
				"deal_item_extra",
				AppUtils.getInstance(getApplicationContext()).arrMyDeals
						.get(position));
		intent.putExtra("deal_item_position", position);
		intent.putExtra("from_my_deals", true);
		startActivity(intent);

		// Add Flurry analytics
		AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), AppUtils.getInstance(getApplicationContext()).arrMyDeals.get(position).getAd_id(), "Ad Page opened.");
		
		// Analytics
		// Get tracker.
		Tracker t = ((TheApp) getApplication()).getDefaultTracker();
		// Set screen name.
		t.setScreenName(DealsActivity.class.getCanonicalName());
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Animates the sliding menu to the list of categories
	 * 
	 * @param v
	 */
	public void onTopButtonClicked(View v) {
		getSlidingMenu().showMenu(true);
	}

	public void hideSlidingMenu() {
		getSlidingMenu().showContent(true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void notify(Object resultType, Object result) {
		// The cast throws ClassCastException if a non-String result type is passed. Unknown type
		// strings fall through to the loadingAds reset.
		String type = (String) resultType;

		if (type.equals("RESULT_TYPE_ADS_LIST")) {
			if (!isActivityPaused) {
				ArrayList<DealDetail> deals = (ArrayList<DealDetail>) result;
				ArrayList<DealDetail> oldDeals;

				// A null or empty refresh hides the list and shows a notice. The cached arrMyDeals
				// entries are left untouched in this branch.
				if (deals == null || deals.isEmpty()) {
					dealsListView.setVisibility(View.GONE);

					AppUtils.showInfoDialog(this, "", "No offers have been redeemed yet.");
				} else {
					// Snapshot of the cached deals, taken before the adapter is cleared, so
					// details loaded earlier can be matched afterwards against the refreshed
					// entries in arrMyDeals.
					oldDeals = new ArrayList<DealDetail>();
					oldDeals
							.addAll(AppUtils
									.getInstance(
											getApplicationContext()).arrMyDeals);

					adapter.clear();
					for (int i = 0; i < deals.size(); i++) {
						adapter.add(deals.get(i));
					}
					adapter.notifyDataSetChanged();
					dealsListView.setVisibility(View.VISIBLE);

					// Only old deals whose detail was already loaded are merged; all others stay
					// as the refresh returned them. Example: cached ad 12 has its detail loaded,
					// and the refresh returns ad 12 with bare fields. The inner loop finds it by
					// ad id, copies the detail fields and matching actions across, and marks it
					// loaded.
					for (int i = 0; i < oldDeals.size(); i++) {
						DealDetail oldDeal = oldDeals.get(i);

						if (oldDeal.isInfoLoaded()) {
							// find the new deal details and update its info
							for (int j = 0; j < AppUtils
									.getInstance(getApplicationContext()).arrMyDeals
									.size(); j++) {
								DealDetail newDeal = AppUtils
										.getInstance(getApplicationContext()).arrMyDeals
										.get(j);

								// Ad ids are compared with ==. The break means only the first
								// matching entry is updated.
								if (oldDeal.getAd_id() == newDeal.getAd_id()) {
									newDeal.setActivation_date(oldDeal
											.getActivation_date());
									newDeal.setActive(oldDeal.getActive());
									newDeal.setBrand_id(oldDeal.getBrand_id());
									newDeal.setBrand_user_approval_date(oldDeal
											.getBrand_user_approval_date());
									newDeal.setBrand_user_approved(oldDeal
											.getBrand_user_approved());
									newDeal.setCampaign_id(oldDeal
											.getCampaign_id());
									newDeal.setCreated(oldDeal.getCreated());
									newDeal.setCreated_by(oldDeal
											.getCreated_by());
									newDeal.setDeleted(oldDeal.getDeleted());
									newDeal.setExpiration_date(oldDeal
											.getExpiration_date());
									newDeal.setIngredients(oldDeal
											.getIngredients());
									newDeal.setMisc_details(oldDeal
											.getMisc_details());
									newDeal.setTags(oldDeal.getTags());
									newDeal.setBarcodes(oldDeal.getBarcodes());
									newDeal.setInfoLoaded(true);

									// Actions are paired by position, not by searching. Fields are
									// copied only where both lists hold the same action id at
									// index k; positions past the end of the old list are left
									// as the refresh returned them.
									for (int k = 0; k < newDeal.getActions()
											.size() && k < oldDeal.getActions().size(); k++) {
										AdAction newAction = newDeal
												.getActions().get(k);
										AdAction oldAction = oldDeal
												.getActions().get(k);

										if (newAction.getAction_id() == oldAction
												.getAction_id()) {
											newAction
													.setAnswers(oldAction
															.getAnswers());
											newAction
													.setDescription(oldAction
															.getDescription());
											newAction.setFact(oldAction
													.getFact());
											newAction
													.setFact_by(oldAction
															.getFact_by());
											newAction
													.setFb_caption(oldAction
															.getFb_caption());
											newAction
													.setFb_description(oldAction
															.getFb_description());
											newAction.setFb_image(oldAction
													.getFb_image());
											newAction.setFb_link(oldAction
													.getFb_link());
											newAction
													.setMax_instant_redemptions(oldAction
															.getMax_instant_redemptions());
											newAction
													.setQuestion(oldAction
															.getQuestion());
											newAction
													.setShuffle_flag(oldAction
															.getShuffle_flag());
											newAction
													.setSurvey_type(oldAction
															.getSurvey_type());
											newAction
													.setTestimonial(oldAction
															.getTestimonial());
											newAction
													.setTestimonial_by(oldAction
															.getTestimonial_by());
											newAction
													.setVideo_thumbnail(oldAction
															.getVideo_thumbnail());
											newAction
													.setVideo_url(oldAction
															.getVideo_url());
											newDeal.getActions().set(k,
													newAction);
										}
									}
									newDeal.setActions(newDeal.getActions());

									AppUtils
											.getInstance(
													getApplicationContext()).arrMyDeals
											.set(j, newDeal);
									break;
								}
							}
						}
					}
				}
			}

			// Hidden whether or not the list was updated, so a result that arrives while paused
			// still clears the dialog.
			CustomProgressDialog.getInstance().hideDialog();
		} else if (type.equals("RESULT_TYPE_USER_INFO")) {
			if (!isActivityPaused) {
				Intent intent = null;
				String message = (String) result;

				// The reply message is compared literally. The invalid-token text blanks the
				// stored user and opens the welcome pages at the login step. An inactive user,
				// known from mCurrentUser or from the exact inactive-user text, is sent to the
				// contact screen. Any other message leaves the user here.
				if (!TextUtils.isEmpty(message)
						&& message.equals("invalid token, user does not exists.")) {
					AppUtils.getInstance(getApplicationContext())
							.setCurrentUser("");
					intent = new Intent(this, WelcomePagesActivity.class);
					intent.putExtra("action_extra",
							"toLoginPage");
				} else if ((AppUtils.mCurrentUser != null && !AppUtils.mCurrentUser
						.isActive())
						|| (!TextUtils.isEmpty(message) && message
								.equals("User not active. Please contact support@shop.example for further information."))) {
					intent = new Intent(this, ContactUsActivity.class);
				}

				if (intent != null) {
					// On Honeycomb and later the task is cleared, so the back stack is emptied
					// along with this finished screen. Older versions only get a new task.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					finish();
					startActivity(intent);
					overridePendingTransition(R.anim.left_to_right,
							R.anim.right_to_left);
				}
			}
		}

		// Reset for every result type, so a profile reply also lets getMyAds send a new deal
		// request.
		loadingAds = false;
	}

	/** Method to call the ad pages api via network manager **/
	private void getMyAds() {
		// Sends at most one deal request at a time. When offline, it hides the loading dialog and
		// shows the network dialog instead, leaving loadingAds unchanged.
		if (AppUtils.isNetworkAvailable(this)) {
			if (!loadingAds) {
				loadingAds = true;

				adsManager.getMyDeals();
			}
		} else {
			CustomProgressDialog.getInstance().hideDialog();
			AppUtils.showNetworkDialog(this);
		}
	}


}
