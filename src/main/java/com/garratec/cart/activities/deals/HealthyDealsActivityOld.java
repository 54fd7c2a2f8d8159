/*
 * Shows a slide-menu screen listing nearby deals, loaded from the user's location and narrowed by
 * store and tag filters. onResume checks location permission and calls requestUpdates. That method
 * either takes a live fix, starts a timer that falls back to the last known fix, or asks for a
 * zipcode when no location can be had. Requests go through AdsManager, StoresManager and
 * ProfileManager; results arrive as string-typed calls to notify(Object, Object), which refill the
 * list, the filter popup or the user state, and the filter popup reports choices through
 * notify(Object, int, Object). Location, zipcode, deals and filters live in the AppUtils
 * singleton, so other screens share them, and isActivityPaused makes notify ignore results that
 * arrive after the screen is left.
 */
package com.garratec.cart.activities.deals;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.cart.activities.BannerViewActivity;
import com.garratec.cart.activities.ContactUsActivity;
import com.garratec.cart.activities.WelcomePagesActivity;
import com.garratec.cart.adapters.DealsListAdapter;
import com.garratec.cart.custom.views.CustomProgressDialog;
import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.fragments.BehindFragment;
import com.garratec.cart.gps.services.UserTrackService;
import com.garratec.cart.managers.AdsManager;
import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.managers.StoresManager;
import com.garratec.cart.models.AdAction;
import com.garratec.cart.models.ChildFilter;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.popover.QuickAction;
import com.garratec.cart.services.MyLocation;
import com.garratec.cart.services.RegistrationIntentService;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.CallbackNotifier;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own list item listener, result notifier, popup callback and click listener,
 * so every result and user action below lands in this one object and its fields.
 */
public class HealthyDealsActivityOld extends BaseSliderFragmentActivity implements AdapterView.OnItemClickListener, DataNotifier, CallbackNotifier, View.OnClickListener {

	private ListView dealsListView;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	private DealsListAdapter adapter;
	private ImageView tutorialOverlayImage;

	private TextView titleTextView;
	private Button filterButton;
	private QuickAction mFilterView;
	private AdsManager adsManager;
	/**
	 * Set by getAds(boolean) before it starts an unfiltered request and cleared at the end of
	 * every notify(Object, Object) call, so a second unfiltered request is skipped until some
	 * result arrives.
	 */
	private boolean loadingAds;

	/**
	 * Set in onItemClick before another screen opens and cleared in onResume; while true,
	 * notify(Object, Object) drops list, filter, location and user results instead of touching the
	 * views.
	 */
	private boolean isActivityPaused;
	/**
	 * Result of the last MyLocation.getLocation call; it decides whether the fallback timer starts
	 * and is handed to each new filter popup.
	 */
	private boolean isLocationEnabled;

	private MyLocation myLocation;
	private MyLocation.LocationResult locationResult;
	/**
	 * Every deals task started here is added to this list so onPause can cancel any that are still
	 * running and then empty it.
	 */
	private ArrayList<AdsManager.GetDealstItemsTask> arrDealstItemsTasks;
	/**
	 * The zipcode dialog, kept so onPause and an arriving ads list can close it.
	 */
	private android.app.AlertDialog alertDialog;

	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Static, so it is shared by every instance of this screen; requestUpdates replaces it, and
	 * notify and onPause cancel it.
	 */
	private static Timer timer;

	private View noOffersLayout;
	/**
	 * The store filter starts as "" and the tag ids start as null; tags are kept as a comma-joined
	 * id list such as "3,7,12", and both are sent with filtered ad requests.
	 */
	private String mSelectedParentStoreId = "", mSelectedTagIDs;
	/**
	 * True while a store or tag filter is chosen; requestUpdates then skips the location-based
	 * reload so the filtered list stays on screen.
	 */
	private boolean filterSelected;
	/**
	 * Retry dialog built by showInfoDialog; showZipcodeDialog dismisses it before opening its own
	 * dialog.
	 */
	private android.app.AlertDialog retryAlert;
	View mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helthy_deals);

		mLayout = (View) findViewById(R.id.mainLayout);

		AppConstants.CURRENT_POSITION = 0;

		prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// One editor is kept and reused by notify to store the initial_launch flag.
		prefsEditor = prefs.edit();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Places the menu fragment in the sliding menu's behind pane.
		ft.replace(R.id.content_menu, new BehindFragment());
		ft.commit();

		setSlidingActionBarEnabled(true);
		// Stored in a static AppUtils field so code outside this activity can reach this screen's
		// sliding menu.
		AppUtils.mSlidingMenu = getSlidingMenu();
		arrDealstItemsTasks = new ArrayList<AdsManager.GetDealstItemsTask>();

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_healthy_deals));

		// Filter button @Right side
		filterButton = (Button) findViewById(R.id.right_button);
		filterButton.setText(getString(R.string.action_filter));
		filterButton.setVisibility(View.VISIBLE);
		filterButton.setSelected(false);

		// Views
		tutorialOverlayImage = (ImageView) findViewById(R.id.tutorialOverlayImage);
		tutorialOverlayImage.setVisibility(View.GONE);
		// The overlay stays hidden until the first ads list arrives; a tap on it reaches onClick,
		// which hides it again.
		tutorialOverlayImage.setOnClickListener(this);

		noOffersLayout = findViewById(R.id.no_offers_layout);
		dealsListView = (ListView) findViewById(R.id.dealsListView);
		// The adapter is built on the app-wide arrDeals list, so deals loaded earlier show at
		// once, and onItemClick and notify index the same list the rows come from.
		adapter = new DealsListAdapter(this, R.layout.deals_row_layout, AppUtils.getInstance(getApplicationContext()).arrDeals);
		dealsListView.setAdapter(adapter);
		dealsListView.setOnItemClickListener(this);

		// Called before logUser, which reads AppUtils.mCurrentUser.
		AppUtils.getInstance(getApplicationContext()).getCurrentUser();

		// This activity is passed as both context and notifier, so the manager's results come back
		// to the notify methods below.
		adsManager = new AdsManager(this, this);

		ProfileManager profileManager = new ProfileManager(this, this);
		profileManager.getUserProfile();

		// Send Google Analytics Values
		Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
		tracker.setScreenName(HealthyDealsActivityOld.class.getCanonicalName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The receiver must exist before onResume registers it, and onCreate always runs before
		// onResume.
		registerGCMReceiver();
		logUser();
	}

	// log user
	private void logUser() {
		// Without a loaded user nothing is sent, so crash reports carry no user details.
		if (AppUtils.mCurrentUser != null) {
			Crashlytics.setUserIdentifier(AppUtils.mCurrentUser.getAppuser_id());
			Crashlytics.setUserEmail(AppUtils.mCurrentUser.getEmail());
			Crashlytics.setUserName(AppUtils.mCurrentUser.getFirst_name());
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

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver listens for the local "registrationComplete" broadcast only while the
		// screen is in front; onPause unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
		// Clears the flag set by onItemClick so results are applied again, then re-runs the
		// permission and location flow on every resume.
		isActivityPaused = false;
		checkLocationPermission();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		if (myLocation != null) {
			myLocation.removeUpdates();
		}

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.cancel();
		}

		// Each running deals request is cancelled so its result cannot reach a screen in the
		// background, and the list is emptied so later pauses do not revisit finished tasks.
		if (arrDealstItemsTasks != null && !arrDealstItemsTasks.isEmpty()) {
			for (int i = 0; i < arrDealstItemsTasks.size(); i++) {
				if (arrDealstItemsTasks.get(i) != null && !arrDealstItemsTasks.get(i).isCancelled()) {
					arrDealstItemsTasks.get(i).cancel(true);
				}
			}
			arrDealstItemsTasks.clear();
		}

		// Closes any progress dialog left open by checkAds or the zipcode submit.
		CustomProgressDialog.getInstance().hideDialog();

		// The location fallback timer is started again by onResume.
		if (timer != null) {
			timer.cancel();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the location updates held by MyLocation when the screen is destroyed.
		if (myLocation != null) {
			myLocation.removeUpdates();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Set before leaving so results that arrive while the next screen opens are ignored until
		// onResume clears the flag.
		isActivityPaused = true;
		// The position indexes arrDeals directly, because the adapter rows are built on that list.
		DealDetail dealDetail = AppUtils.getInstance(getApplicationContext()).arrDeals.get(position);
		// An in-house ad opens only its link in BannerViewActivity; any other deal opens
		// DealsActivity with the deal object, its position and from_my_deals set to false.
		if (dealDetail.isInHouseAd()) {
			Intent intent = new Intent(this, BannerViewActivity.class);
			intent.putExtra("banner_link", dealDetail.getLink());
			startActivity(intent);

			// Send Flurry event
			AppUtils.logFlurryEvent(BannerViewActivity.class.getCanonicalName(), getString(R.string.bannerAdCatergory), "Banner clicked.");

		} else {
			Intent intent = new Intent(this, DealsActivity.class);
			intent.putExtra("deal_item_extra", dealDetail);
			intent.putExtra("deal_item_position", position);
			intent.putExtra("from_my_deals", false);
			startActivity(intent);

			// Send Flurry event
			AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), AppUtils.getInstance(getApplicationContext()).arrDeals.get(position).getAd_id(), "Ad Page opened.");

			// Send Google Analytics Values
			Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
			tracker.setScreenName(DealsActivity.class.getCanonicalName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

	}

	/**
	 * Request code 102 is matched in onRequestPermissionsResult. When the system says a rationale
	 * is due, the request is sent only after the user taps the Snackbar action; otherwise it goes
	 * out at once.
	 */
	private void requestLocationPermission() {
		// Provide an additional rationale to the user. This would happen if
		// the user denied the
		// request previously, but didn't check the "Don't ask again" checkbox.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			AppUtils.printLog("", "Displaying location permission rationale to provide additional context.");

			Snackbar.make(mLayout, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.permission_location_rationale, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityCompat.requestPermissions(HealthyDealsActivityOld.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 102);
				}
			}).show();
		} else {
			// Directly ask for the permission. The callback for the
			// permission is a override method onRequestPermissionsResult
			// which is
			// called by the ActivityCompat.requestPermissions method.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 102);
		}
	}

	/**
	 * Checks the dynamically-controlled permission and requests location
	 * permission from the user if necessary. If the permission has been granted,
	 * location updates are requested.
	 */
	public void checkLocationPermission() {
		// Check if the Location permission has been granted
		int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Location permission is not granted
			// Permission is not available. Requesting location permission.
			requestLocationPermission();

		} else {
			// Location permissions have already been granted.
			AppUtils.printLog("", "location permission has already been granted. Getting location.");

			// Request updates.
			requestUpdates();
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Only code 102, sent by requestLocationPermission, is handled here; any other code goes
		// to the parent class.
		if (requestCode == 102) {
			// Location permission request.
			AppUtils.printLog("", "Received response for location permission request.");

			// Check if the only required permission has been granted
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Location permission has been granted.
				AppUtils.printLog("", "location permission has now been granted. Showing preview.");
				Snackbar.make(mLayout, R.string.permision_available_location, Snackbar.LENGTH_SHORT).show();
				// A fresh grant starts the same location flow that onResume uses when permission
				// was already granted.
				requestUpdates();

			} else {
				// A denial only shows a message; no zipcode dialog or ads load follows from here.
				Snackbar.make(mLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/**
	 * The receiver does nothing when the broadcast arrives; it exists so onResume and onPause have
	 * an object to register and unregister.
	 */
	private void registerGCMReceiver() {
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};

		// The registration service starts only when Play services are usable on the device.
		if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. An error the user can resolve shows the Play
	 * services error dialog with request code 9000, and any other error is just logged; both cases
	 * return false, so registration is skipped.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, 9000).show();
			} else {
				AppUtils.printLog("", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	public void onTopButtonClicked(View v) {
		getSlidingMenu().showMenu(true);
	}

	public void hideSlidingMenu() {
		getSlidingMenu().showContent(true);
	}

	public void onRightButtonClicked(View v) {
		filterButton.setSelected(!(filterButton.isSelected()));

		// The popup exists only once a store filter list has arrived in notify; until then, or
		// while it is already open, the click shows nothing.
		if (mFilterView == null || mFilterView.mWindow.isShowing()) {
			return;
		}

		mFilterView.show(v);
		mFilterView.setAnimStyle(QuickAction.ANIM_REFLECT);

		// Send Flurry event
		AppUtils.logFlurryEvent(HealthyDealsActivityOld.class.getCanonicalName(), "Click", "Filter View opened.");
	}

	/**
	 * A new popup is built for each filter list and replaces the previous one, and
	 * isLocationEnabled is passed in as it stands at that moment.
	 */
	private void initPopupWindow(ArrayList<ChildFilter> arr) {
		mFilterView = new QuickAction(this, this, QuickAction.VERTICAL);
		mFilterView.initExpandableListView(arr, isLocationEnabled);
	}

	/**
	 * Creates the location callback and MyLocation on the first call only, then asks MyLocation
	 * for a fix on every call.
	 */
	private void requestUpdates() {
		if (locationResult == null) {
			locationResult = new MyLocation.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					// A fix is stored, with its reverse-geocoded zipcode, in the AppUtils
					// singleton, where checkAds, getAds and the timer read it.
					if (location != null) {
						AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = location;
						AppUtils.getInstance(getApplicationContext()).mZipCode = getZipcodeFromLatLng(location);

						// Both branches start the same deals request; when deals are already
						// listed, the progress dialog is hidden first so the current list stays
						// usable while the new one loads.
						if (AppUtils.getInstance(getApplicationContext()).arrDeals == null || AppUtils.getInstance(getApplicationContext()).arrDeals.isEmpty()) {
							arrDealstItemsTasks.add(adsManager.getDealsItems(location));
						} else {
							CustomProgressDialog.getInstance().hideDialog();
							arrDealstItemsTasks.add(adsManager.getDealsItems(location));
						}
						StoresManager storesManager = new StoresManager(HealthyDealsActivityOld.this, HealthyDealsActivityOld.this);
						// Store filters for the new zipcode are requested together with the deals.
						storesManager.getFiltersByLocation(AppUtils.getInstance(getApplicationContext()).mZipCode, true);

						// Set user initial location.
						AppUtils.setUserInitialLocation(HealthyDealsActivityOld.this, AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation);
					} else {
						// With no fix, only the progress dialog is closed and nothing is loaded
						// here.
						CustomProgressDialog.getInstance().hideDialog();
					}

				}
			};
			if (myLocation == null) {
				myLocation = new MyLocation();
			}

		}

		// This result decides whether the fallback timer runs and, further down, whether the
		// zipcode dialog is needed.
		isLocationEnabled = myLocation.getLocation(HealthyDealsActivityOld.this, locationResult);

		// If no location arrives in time, fall back to the last known location.
		if (isLocationEnabled) {
			// Sets timer, after stopping the one an earlier call started (a granted permission
			// and the resume that follows both come here)
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			// The task only acts while no location has been stored. It then falls back to the last
			// known fix and loads ads. The first run is after 15000 ms and it repeats every 1000 *
			// 60 * 30 = 1,800,000 ms (30 minutes). The timer is static; notify() cancels whichever
			// timer is current when an ads list arrives, and onPause cancels it too.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null) {
								Location location = getLastKnownLocation();
								if (location != null) {
									AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = location;
									AppUtils.getInstance(getApplicationContext()).mZipCode = getZipcodeFromLatLng(location);

									// getAds respects loadingAds, so a tick that comes while an
									// unfiltered load is running starts nothing new.
									getAds(false);
									AppUtils.logFlurryEvent(HealthyDealsActivityOld.class.getCanonicalName(), "Error", "Last Known Location for user " + AppUtils.mCurrentUser.getAppuser_id());
								}
							}
						}
					});
				}
			};
			// Delay 15 Seconds + for getting ads
			// Repeat it every half an hour.
			timer.schedule(task, 15000, (1000 * 60 * 30));
		}

		// With a filter active, the filtered list is kept. Otherwise there are three cases: no
		// stored location and MyLocation not enabled opens the zipcode dialog; a stored location
		// goes to checkAds; a missing location with MyLocation enabled waits for the callback or
		// the timer.
		if (!filterSelected) {
			if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null && !isLocationEnabled && AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null) {

				CustomProgressDialog.getInstance().hideDialog();
				showZipcodeDialog();
			} else if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
				checkAds();
			}
		}

	}

	// Show dialog for zipcode entry.
	private void showZipcodeDialog() {
		// Closes the progress dialog and any retry dialog first, so only the zipcode dialog is on
		// screen.
		CustomProgressDialog.getInstance().hideDialog();
		if (retryAlert != null && retryAlert.isShowing()) {
			retryAlert.dismiss();
		}
		View editTextView = LayoutInflater.from(HealthyDealsActivityOld.this).inflate(R.layout.dialog_zipcode, new LinearLayout(HealthyDealsActivityOld.this));

		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(HealthyDealsActivityOld.this);
		alertDialogBuilder.setView(editTextView);
		final EditText zipCodeInput = (EditText) editTextView.findViewById(R.id.editTextDialogUserInput);
		// Accepts numeric input only, and the keyboard is forced open so the user can type
		// straight away.
		zipCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		zipCodeInput.setText("");
		zipCodeInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(zipCodeInput, InputMethodManager.SHOW_FORCED);

		zipCodeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The Submit button is enabled from five characters on: "1234" keeps it off,
				// "12345" turns it on, and longer input also passes.
				if (s.length() >= 5) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});

		zipCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Consumes the keyboard Done action, so Done neither submits nor closes the
				// dialog; only the buttons do.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					return true;
				}
				return false;
			}
		});

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(getString(R.string.action_submit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// get user input and set it to result
						// edit text
						String zipCode = zipCodeInput.getText().toString();
						CustomProgressDialog.getInstance().showDialog(HealthyDealsActivityOld.this, "Please wait!", "Loading...");
						dialog.cancel();
						hideKeyboard(HealthyDealsActivityOld.this, zipCodeInput, true);
						// The entered zipcode is turned into a location through ProfileManager,
						// and the progress dialog shown just before stays open meanwhile.
						getLatLngFromGeocoder(zipCode);

						// Send Flurry event
						AppUtils.logFlurryEvent(HealthyDealsActivityOld.class.getCanonicalName(), "Click", "Zipcode entered is: " + zipCode);

						// Clear text
						zipCodeInput.setText("");
						zipCodeInput.clearFocus();
					}

				})
				.setNegativeButton(getString(R.string.action_later), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						zipCodeInput.setText("");
						dialog.cancel();
						hideKeyboard(HealthyDealsActivityOld.this, zipCodeInput, false);
						zipCodeInput.clearFocus();

						// Choosing Later with no zipcode stored at all tells the user that no
						// location is known; if a zipcode from earlier exists, the current list
						// just stays.
						if (TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode)) {
							AppUtils.showInfoDialog(HealthyDealsActivityOld.this, getString(R.string.no_location_provided), getString(R.string.no_location_provided_message));
						}
					}
				});

		if (alertDialog == null) {
			alertDialog = alertDialogBuilder.create();
		}

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				// The button exists only once the dialog is shown, so its starting state is set
				// here, and the text watcher keeps it current afterwards.
				if (zipCodeInput.getText().length() >= 5) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});

		if (alertDialog != null && !alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	/**
	 * The title is reset because a new location replaces any store name shown in it;
	 * ProfileManager then resolves the text to coordinates, with this activity as its notifier.
	 */
	private void getLatLngFromGeocoder(String locationName) {

		// Show Progress dialog if it is not showing already
		CustomProgressDialog.getInstance().showDialog(HealthyDealsActivityOld.this, "Please wait!", "Loading...");

		titleTextView.setText(getString(R.string.title_activity_healthy_deals));

		ProfileManager profileManager = new ProfileManager(HealthyDealsActivityOld.this, this);
		profileManager.getLatLngFromGeocoder(locationName);
	}

	/**
	 * Returns the postal code of the first address the platform Geocoder finds for the point,
	 * using the US locale. If no address is found or the lookup throws, it returns ""; an address
	 * without a postal code can yield null.
	 */
	private String getZipcodeFromLatLng(Location location) {
		// Reverse geocode the location to get its postal code.
		String zipcode = "";

		Geocoder geocoder = new Geocoder(this, Locale.US);

		try {
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

			if (addresses != null && !addresses.isEmpty()) {
				zipcode = addresses.get(0).getPostalCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return zipcode;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("unchecked")
	@Override
	public void notify(Object notifierType, Object notifierData) {
		// Each result type is a fixed string; a type not handled below only clears loadingAds at
		// the end.
		String notifyingType = (String) notifierType;
		if (notifyingType.equals("RESULT_TYPE_ADS_LIST")) {
			// Any arriving ads list stops the fallback timer, even one that reaches a paused
			// screen, so the last-known-location load cannot fire later.
			if (timer != null) {
				timer.cancel();
			}
			if (alertDialog != null) {
				alertDialog.cancel();
			}
			if (!isActivityPaused) {
				AppUtils.printLog("", "Updating Ads list");
				ArrayList<DealDetail> arrAds = (ArrayList<DealDetail>) notifierData;
				if (arrAds != null && !arrAds.isEmpty()) {

					// Save Previously loaded Info
					ArrayList<DealDetail> arrPreviousDeals = new ArrayList<DealDetail>();
					// The old deals are copied out before the adapter is cleared because the merge
					// below still needs them after the refill; the merge then reads arrDeals, the
					// list the adapter was built on.
					arrPreviousDeals.addAll(AppUtils.getInstance(getApplicationContext()).arrDeals);

					// Clear Adapter and add values
					adapter.clear();
					for (int i = 0; i < arrAds.size(); i++) {
						adapter.add(arrAds.get(i));
					}

					adapter.notifyDataSetChanged();

					if (prefs != null) {

						// On the first run initial_launch is missing and reads as true, so the
						// tutorial overlay shows once and the flag is saved as false for later
						// runs.
						if (prefs.getBoolean("initial_launch", true)) {
							prefsEditor.putBoolean("initial_launch", false);
							tutorialOverlayImage.setVisibility(View.VISIBLE);
							prefsEditor.commit();
						} else {
							tutorialOverlayImage.setVisibility(View.GONE);
						}

					}
					dealsListView.setVisibility(View.VISIBLE);

					noOffersLayout.setVisibility(View.GONE);

					// Copy the already loaded info of previous deals into the current list
					for (int n = 0; n < arrPreviousDeals.size(); n++) {

						DealDetail previousDeal = arrPreviousDeals.get(n);

						// Only deals whose details were loaded earlier are merged. Each one is
						// matched against the new list by ad id, its detail fields are copied
						// across, and the search stops at the first match.
						if (previousDeal.isInfoLoaded()) {
							for (int m = 0; m < AppUtils.getInstance(getApplicationContext()).arrDeals.size(); m++) {

								DealDetail currentDeals = AppUtils.getInstance(getApplicationContext()).arrDeals.get(m);

								if (previousDeal.getAd_id() == currentDeals.getAd_id()) {
									currentDeals.setActivation_date(previousDeal.getActivation_date());
									currentDeals.setActive(previousDeal.getActive());
									currentDeals.setBrand_id(previousDeal.getBrand_id());
									currentDeals.setBrand_user_approval_date(previousDeal.getBrand_user_approval_date());
									currentDeals.setBrand_user_approved(previousDeal.getBrand_user_approved());
									currentDeals.setCampaign_id(previousDeal.getCampaign_id());
									currentDeals.setCreated(previousDeal.getCreated());
									currentDeals.setCreated_by(previousDeal.getCreated_by());
									currentDeals.setDeleted(previousDeal.getDeleted());
									currentDeals.setExpiration_date(previousDeal.getExpiration_date());
									currentDeals.setIngredients(previousDeal.getIngredients());
									currentDeals.setMisc_details(previousDeal.getMisc_details());
									currentDeals.setTags(previousDeal.getTags());
									currentDeals.setBarcodes(previousDeal.getBarcodes());
									currentDeals.setInfoLoaded(true);

									// Actions are paired by index and copied only when both have
									// the same action id, stopping at the shorter list: with 3 old
									// and 2 new actions, only indexes 0 and 1 are compared.
									for (int k = 0; k < currentDeals.getActions().size() && k < previousDeal.getActions().size(); k++) {
										AdAction currentAction = currentDeals.getActions().get(k);
										AdAction previousAction = previousDeal.getActions().get(k);
										if (previousAction.getAction_id() == currentAction.getAction_id()) {
											currentAction.setAnswers(previousAction.getAnswers());
											currentAction.setDescription(previousAction.getDescription());
											currentAction.setFact(previousAction.getFact());
											currentAction.setFact_by(previousAction.getFact_by());
											currentAction.setFb_caption(previousAction.getFb_caption());
											currentAction.setFb_description(previousAction.getFb_description());
											currentAction.setFb_image(previousAction.getFb_image());
											currentAction.setFb_link(previousAction.getFb_link());
											currentAction.setMax_instant_redemptions(previousAction.getMax_instant_redemptions());
											currentAction.setQuestion(previousAction.getQuestion());
											currentAction.setShuffle_flag(previousAction.getShuffle_flag());
											currentAction.setSurvey_type(previousAction.getSurvey_type());
											currentAction.setTestimonial(previousAction.getTestimonial());
											currentAction.setTestimonial_by(previousAction.getTestimonial_by());
											currentAction.setVideo_thumbnail(previousAction.getVideo_thumbnail());
											currentAction.setVideo_url(previousAction.getVideo_url());
											currentDeals.getActions().set(k, currentAction);
										}
									}
									currentDeals.setActions(currentDeals.getActions());
									AppUtils.getInstance(getApplicationContext()).arrDeals.set(m, currentDeals);
									break;
								}
							}

						}
					}

				} else {
					// An empty or missing list hides the list and the overlay and shows the
					// no-offers layout.
					tutorialOverlayImage.setVisibility(View.GONE);
					dealsListView.setVisibility(View.GONE);
					noOffersLayout.setVisibility(View.VISIBLE);
				}
			}

			// Hidden even while paused, so no progress dialog is left behind.
			CustomProgressDialog.getInstance().hideDialog();

		} else if (notifyingType.equals("RESULT_TYPE_RATE_PROMOTE")) {
			// Only the value 1 opens the rate popup.
			if (!isActivityPaused && (Integer) notifierData == 1) {
				showRateUsPopup();
			}
		} else if (notifyingType.equals("RESULT_TYPE_PARENT_STORES_LIST")) {
			if (!isActivityPaused) {
				ArrayList<ChildFilter> arrFilters = (ArrayList<ChildFilter>) notifierData;
				// The shared filter list is replaced, or emptied when nothing came back, and the
				// popup is rebuilt in both cases.
				if (arrFilters != null && !arrFilters.isEmpty()) {
					AppUtils.getInstance(getApplicationContext()).arrFilters.clear();
					AppUtils.getInstance(getApplicationContext()).arrFilters.addAll(arrFilters);
					initPopupWindow(arrFilters);
				} else {
					AppUtils.getInstance(getApplicationContext()).arrFilters.clear();
					initPopupWindow(arrFilters);
				}

				// If GPS nearby notification is enabled then start the service
				if (AppConstants.GPS_NEARBY_NOTIFY_ACTIVE) {
					startService(new Intent(getBaseContext(), UserTrackService.class));
				} else {
					stopService(new Intent(getBaseContext(), UserTrackService.class));
				}
			}
		} else if (notifyingType.equals("RESULT_TYPE_USER_LOCATION")) {
			if (!isActivityPaused) {
				boolean result = (Boolean) notifierData;
				// A true result loads ads for the stored location. Otherwise the last known fix is
				// tried, and without one a fixed default location and zipcode are stored so a list
				// can still load.
				if (result) {
					getAds(false);
				} else {
					// Last Known Location
					Location location = getLastKnownLocation();
					if (location != null) {
						AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = location;
						getAds(false);
						AppUtils.logFlurryEvent(HealthyDealsActivityOld.class.getCanonicalName(), "Error", "Last Known Location for user " + AppUtils.mCurrentUser.getAppuser_id());
					} else {
						// Fall back to a fixed default location
						Location defaultLocation = new Location("network");
						defaultLocation.setLatitude(33.8416068);
						defaultLocation.setLongitude(-117.702148);
						AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = defaultLocation;
						AppUtils.getInstance(getApplicationContext()).mZipCode = "92808";

						getAds(false);
						AppUtils.logFlurryEvent(HealthyDealsActivityOld.class.getCanonicalName(), "Error", "Default Location for user " + AppUtils.mCurrentUser.getAppuser_id());
					}
				}
			}
		} else if (notifyingType.equals("RESULT_TYPE_USER_INFO")) {
			if (!isActivityPaused) {
				Intent intent = null;
				String errorString = (String) notifierData;
				// The error is compared with exact server message texts. The invalid-token message
				// clears the stored user and opens the welcome pages at the login page; an
				// inactive user, or the inactive message, opens the contact screen.
				if (!TextUtils.isEmpty(errorString) && errorString.equals("invalid token, user does not exists.")) {
					AppUtils.getInstance(getApplicationContext()).setCurrentUser("");
					intent = new Intent(HealthyDealsActivityOld.this, WelcomePagesActivity.class);
					intent.putExtra("action_extra", "toLoginPage");
				} else if ((AppUtils.mCurrentUser != null && !AppUtils.mCurrentUser.isActive()) || (!TextUtils.isEmpty(errorString) && errorString.equals("User not active. Please contact support@shop.example for further information."))) {
					intent = new Intent(this, ContactUsActivity.class);
				}

				if (intent != null) {
					// Starts new intent and removes the previous and all below
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// NEW_TASK together with CLEAR_TASK empties the back stack, so back cannot
						// return here; before API 11 only NEW_TASK is set.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					// finish runs first, so this screen closes whatever the new activity does.
					finish();
					startActivity(intent);
					overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
				}
			}
		}

		// Reset after every result type, not only ads lists, so the next getAds(boolean) call can
		// start a request again.
		loadingAds = false;
	}

	@Override
	public void notify(Object type, int notificationType, Object data) {
		String notifyingType = (String) type;

		// Filter popup callbacks: notificationType 0 is a store pick, 1 a tag toggle and 2 a
		// location change.
		if (notifyingType.equals("filter_clicked")) {
			ChildFilter childFilter = (ChildFilter) data;

			switch (notificationType) {
				case 0:
					// A store pick shows Clear All, closes the popup, titles the screen with the
					// store name and loads ads for that store combined with the current tags.
					mFilterView.btnClearAllFilters.setVisibility(View.VISIBLE);
					mFilterView.hidePopup();
					filterSelected = true;
					titleTextView.setText(childFilter.getStore_name());
					mSelectedParentStoreId = childFilter.getParent_store_id();
					getAds(mSelectedParentStoreId, mSelectedTagIDs);

					// Send Flurry event
					AppUtils.logFlurryEvent(HealthyDealsActivityOld.class.getCanonicalName(), "Click", "Store clicked with id : " + mSelectedParentStoreId);
					break;

				case 1:
					// A tag toggle keeps the popup open, resets the title and reloads with the new
					// tag list and the current store.
					filterSelected = true;

					// Set title to default
					titleTextView.setText(getString(R.string.title_activity_healthy_deals));
					if (childFilter.isChecked()) {
						if (TextUtils.isEmpty(mSelectedTagIDs)) {
							// The first id starts the list with no comma; checking 12 on "3,7"
							// gives "3,7,12".
							mSelectedTagIDs = "" + childFilter.getId();
						} else {
							mSelectedTagIDs += ("," + childFilter.getId());
						}
					} else {
						// Only the whole entry is removed. For example, unchecking 7 in "3,7,12"
						// gives "3,12", and unchecking 1 in "2,1,12" gives "2,12".
						mSelectedTagIDs = ("," + mSelectedTagIDs + ",").replace("," + childFilter.getId() + ",", ",").replaceAll("^,+|,+$", "");
					}

					getAds(mSelectedParentStoreId, mSelectedTagIDs);

					// Send Flurry event
					AppUtils.logFlurryEvent(HealthyDealsActivityOld.class.getCanonicalName(), "Click", "Selected Tag ids : " + mSelectedTagIDs);
					break;
				case 2:
					mFilterView.hidePopup();
					// Clears the flag and opens the zipcode dialog; the posted check below sets
					// the flag again if a store or tag is still chosen.
					filterSelected = false;
					// Change location: ask for a new zipcode.
					showZipcodeDialog();

					break;
				default:
					break;
			}
		} else if (notifyingType.equals("clear_all_filters")) {
			// Clears both the store and the tags, then reloads the unfiltered list for the stored
			// location.
			filterSelected = false;
			mFilterView.btnClearAllFilters.setVisibility(View.GONE);
			mSelectedParentStoreId = "";
			mSelectedTagIDs = "";

			// Set title to default
			titleTextView.setText(getString(R.string.title_activity_healthy_deals));
			mFilterView.hidePopup();
			getAds(false);
		}

		// Posted to the button's queue, so it runs after this handling and derives the filter
		// state from both values. Example: clearing the last tag with no store leaves both empty,
		// so the flag goes false, Clear All is hidden and the green marker is removed.
		mFilterView.btnClearAllFilters.post(new Runnable() {

			@Override
			public void run() {

				if (TextUtils.isEmpty(mSelectedParentStoreId) && TextUtils.isEmpty(mSelectedTagIDs)) {
					filterSelected = false;

					mFilterView.btnClearAllFilters.setVisibility(View.GONE);
					// Clear Circle
					filterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				} else {
					filterSelected = true;

					mFilterView.btnClearAllFilters.setVisibility(View.VISIBLE);
					// Set Green Circle
					filterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.active_filter_green_circle), null);
				}
			}
		});

	}

	/**
	 * Shows progress first. With no deals yet and a stored location it loads them; with no deals
	 * and location services off it asks for a zipcode; with deals already listed it hides progress
	 * and reloads. With no deals, no fix and location services on, progress stays open until the
	 * location callback or the timer.
	 */
	private void checkAds() {
		// Show Progress Dialog
		CustomProgressDialog.getInstance().showDialog(HealthyDealsActivityOld.this, "Please wait!", "Loading...");

		if (AppUtils.getInstance(getApplicationContext()).arrDeals == null || AppUtils.getInstance(getApplicationContext()).arrDeals.isEmpty()) {
			if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
				getAds(false);
			} else if (!AppUtils.isLocationEnabled((LocationManager) getSystemService(Context.LOCATION_SERVICE)) && AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null) {
				CustomProgressDialog.getInstance().hideDialog();
				showZipcodeDialog();
			}
		} else {
			CustomProgressDialog.getInstance().hideDialog();
			getAds(false);
		}
	}

	/**
	 * Unfiltered load for the stored location and zipcode, guarded by loadingAds so only one runs
	 * until notify clears the flag. It also requests store filters, logs a view with the current
	 * store id and empty tags, and records the initial location.
	 */
	private void getAds(boolean displayDialog) {
		if (AppUtils.isNetworkAvailable(HealthyDealsActivityOld.this)) {
			if (!loadingAds) {
				loadingAds = true;

				arrDealstItemsTasks.add(adsManager.getDealsItems(AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation));
				StoresManager storesManager = new StoresManager(HealthyDealsActivityOld.this, HealthyDealsActivityOld.this);
				storesManager.getFiltersByLocation(AppUtils.getInstance(getApplicationContext()).mZipCode, true);

				// Log Event
				ProfileManager profileManager = new ProfileManager(HealthyDealsActivityOld.this);
				profileManager.logEvent("view", mSelectedParentStoreId, "ad_list", "");

				// Set user initial location.
				AppUtils.setUserInitialLocation(HealthyDealsActivityOld.this, AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation);
			}
		} else {
			// Without network, the progress dialog is closed and the network dialog is shown, and
			// loadingAds stays unchanged.
			CustomProgressDialog.getInstance().hideDialog();
			AppUtils.showNetworkDialog(HealthyDealsActivityOld.this);
		}
	}

	/**
	 * Filtered load with the given store id and tag list. It has no loadingAds guard, so each
	 * filter change sends its own request, and each one is tracked for cancellation in onPause.
	 */
	private void getAds(String parent_store_id, String tag_ids) {
		if (AppUtils.isNetworkAvailable(HealthyDealsActivityOld.this)) {
			arrDealstItemsTasks.add(adsManager.getDealsItems(parent_store_id, tag_ids, AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation));
			// Log Event
			ProfileManager profileManager = new ProfileManager(HealthyDealsActivityOld.this);
			profileManager.logEvent("view", mSelectedParentStoreId, "ad_list", mSelectedTagIDs);
		} else {
			CustomProgressDialog.getInstance().hideDialog();
			AppUtils.showNetworkDialog(HealthyDealsActivityOld.this);
		}
	}

	/**
	 * With the flag set, the keyboard is toggled first, as the Submit path does after the dialog
	 * forced it open; the hide request is sent only while the view is still attached to a window.
	 */
	private void hideKeyboard(Context context, View view, boolean isZeroVisibilityReq) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (isZeroVisibilityReq) {
				imm.toggleSoftInput(0, 0);
			}

			if (view.getWindowToken() != null) {
				imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
			}
		}
	}

	private void showInfoDialog(Context context, String title, String message) {
		// Setup an alertbox builder
		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(context);
		// set alert dialog title
		adb.setTitle(title);
		adb.setCancelable(false);

		// Show the message
		adb.setMessage(message);

		adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showZipcodeDialog();
			}
		});

		adb.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dealsListView.setVisibility(View.GONE);
				noOffersLayout.setVisibility(View.VISIBLE);
			}
		});

		if (retryAlert == null) {
			// show alert dialog
			retryAlert = adb.create();
		}

		if (retryAlert != null && !retryAlert.isShowing()) {
			retryAlert.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the tutorial overlay registers this listener, so any click here hides it.
		tutorialOverlayImage.setVisibility(View.GONE);

	}

	/**
	 * Tries the GPS, then the network, then the passive provider and returns the first stored fix.
	 * Returns null when none has one, when the location service is missing, or when the call
	 * throws SecurityException.
	 */
	private Location getLastKnownLocation() {
		Location l = null;
		try {
			LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (mLocationManager != null) {
				l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (l == null) {
					l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (l == null) {
						l = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					}
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return l;
	}

	/**
	 * Builds a non-cancelable rate prompt whose Rate label is bolded through Html.fromHtml. Rate
	 * opens the store listing through AppUtils, and both buttons log a Flurry event.
	 */
	private void showRateUsPopup() {
		// Setup an alertbox builder
		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(HealthyDealsActivityOld.this);
		// set alert dialog title
		adb.setTitle(getString(R.string.rate_us_popup_title));
		adb.setCancelable(false);

		// Show the message
		adb.setMessage(getString(R.string.rate_us_popup_message));

		// Bold the text
		String action = "<b>" + getString(R.string.action_rate) + "</b>";
		adb.setPositiveButton(Html.fromHtml(action), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppUtils.showGooglePlayLink(HealthyDealsActivityOld.this);

				AppUtils.logFlurryEvent("Rate us Popup", "Rate us button clicked", "Opening application in Google Play.");
			}
		});

		adb.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				AppUtils.logFlurryEvent("Rate us Popup", "No Thanks", "No thanks button clicked.");
			}
		});

		// show alert dialog
		adb.create().show();

	}

	@SuppressWarnings("unused")
	private void getAds() {
		if (TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode)) {
			// Default zipcode
			AppUtils.getInstance(getApplicationContext()).mZipCode = "92808";
		}
		RequestParams params = new RequestParams();
	}
}
