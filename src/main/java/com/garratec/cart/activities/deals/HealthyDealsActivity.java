/*
 * Shows the deals list screen. It first gets the user's location from a live fix, the last known
 * fix, a typed zip code or a fixed fallback, then asks AdsManager and StoresManager for the deals
 * and store filters near it. Results come back later through the two notify methods, which refill
 * the shared AppUtils deal list behind the adapter, rebuild the filter popup, or send the user to
 * the login or contact screen. Lifecycle order matters: onStart checks the location permission and
 * starts a location request with a static fallback timer, onStop cancels that timer, and onPause
 * unregisters the broadcast receiver, stops location updates and cancels the tracked deal-loading
 * tasks. The store and tag filters live in mSelectedParentStoreId and mSelectedTagIDs, and
 * filterSelected decides whether a location fix reloads the filtered list or the full one.
 */
package com.garratec.cart.activities.deals;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HealthyDealsActivity extends BaseSliderFragmentActivity implements AdapterView.OnItemClickListener,
        DataNotifier, CallbackNotifier, View.OnClickListener {

    private ListView dealsListView;
    private Button filterButton;
    private View noOffersLayout;
    private ImageView tutorialOverlayImage;
    /**
     * Set false in onResume and true when a deal row is tapped. While it is true, notify ignores
     * list, store, location, user and rate results, so nothing changes behind an opened deal
     * screen.
     */
    private boolean isActivityPaused;
    /**
     * A retry alert; showZipcodeDialog dismisses it if it is showing before the zip code dialog
     * opens.
     */
    private AlertDialog retryAlert;
    /**
     * The parent store id of the active store filter; the empty string means no store is selected.
     * It is sent with every filtered load and logged as the view event's store.
     */
    private String mSelectedParentStoreId = "";
    /**
     * The checked tag ids, comma separated, for example "5,7". It starts as null, and it is
     * cleared to "" by Clear All; the posted check in the filter notify treats both as "no tags".
     */
    private String mSelectedTagIDs;
    /**
     * The filter popup. It stays null until the first store list arrives in notify, so every use
     * of it in the filter notify depends on that result having come first.
     */
    private QuickAction mFilterView;
    private TextView titleTextView;
    /**
     * Deal-loading tasks started by getDeals, kept so that onPause can cancel any that are still
     * running and then empty the list.
     */
    private ArrayList<AdsManager.GetDealstItemsTask> arrDealstItemsTasks;
    /**
     * True while a store or tag filter applies. When it is true, a location fix reloads the
     * filtered list, and the end of requestUpdates skips the unfiltered checkAds path.
     */
    private boolean filterSelected;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private DealsListAdapter adapter;
    /**
     * Wraps the location request; it is created the first time requestUpdates builds
     * locationResult, and its updates are removed in onPause and onDestroy.
     */
    private MyLocation myLocation;
    /**
     * What myLocation.getLocation last returned. When it is false and no location is stored yet,
     * the zip code dialog is shown instead of waiting for a fix.
     */
    private boolean isLocationEnabled;
    /**
     * Static, so a single fallback timer is shared by every instance of this screen;
     * requestUpdates cancels the old one before it schedules a new one.
     */
    private static Timer timer;
    /**
     * The zip code dialog. It is created once, on the first showZipcodeDialog call, and later
     * calls show the same instance again.
     */
    private AlertDialog alertDialog;
    /**
     * The callback given to myLocation. It is built once and reused on every requestUpdates call,
     * so a restart does not create a second listener.
     */
    private MyLocation.LocationResult locationResult;
    View mLayout;
    /**
     * A guard against overlapping unfiltered loads: getAds(boolean) sets it and returns early
     * while it is set. It is reset at the end of every notify(Object, Object) call, whatever the
     * result type.
     */
    private boolean loadingAds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_helthy_deals);

        mLayout = findViewById(R.id.mainLayout);

        // Resets the shared AppConstants.CURRENT_POSITION to 0 each time this screen is created.
        AppConstants.CURRENT_POSITION = 0;

        // Preferences used later to show the tutorial overlay only on the first deals load;
        // prefsEditor writes the flag back.
        prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Puts the menu fragment into the sliding panel behind the content; onTopButtonClicked
        // opens that panel.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_menu, new BehindFragment())
                .commit();

        setSlidingActionBarEnabled(true);

        // Publishes the sliding menu through a static field on AppUtils, so code outside this
        // activity can reach it.
        AppUtils.mSlidingMenu = getSlidingMenu();

        arrDealstItemsTasks = new ArrayList<>();

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(getString(R.string.title_activity_healthy_deals));

        filterButton = (Button) findViewById(R.id.right_button);
        filterButton.setText(getString(R.string.action_filter));
        filterButton.setVisibility(View.VISIBLE);
        filterButton.setSelected(false);

        // A store picked on the stores list opens this list filtered by that store.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("extra_parent_store_id"))) {
            mSelectedParentStoreId = getIntent().getStringExtra("extra_parent_store_id");
            filterSelected = true;
            // Adds the green dot beside the filter button, so the user can see that a store filter
            // is already active at launch.
            filterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.active_filter_green_circle), null);
        }

        tutorialOverlayImage = (ImageView) findViewById(R.id.tutorialOverlayImage);
        tutorialOverlayImage.setVisibility(View.GONE);
        tutorialOverlayImage.setOnClickListener(this);

        noOffersLayout = findViewById(R.id.no_offers_layout);

        dealsListView = (ListView) findViewById(R.id.dealsListView);
        // The adapter is built over the singleton AppUtils deal list, so deals cached from an
        // earlier visit show at once, and later code that edits that list edits what the list view
        // shows.
        adapter = new DealsListAdapter(this, R.layout.deals_row_layout, AppUtils.getInstance(getApplicationContext()).arrDeals);
        dealsListView.setAdapter(adapter);
        dealsListView.setOnItemClickListener(this);

        // Refreshes the current user before logUser reads AppUtils.mCurrentUser below.
        AppUtils.getInstance(getApplicationContext()).getCurrentUser();

        // The profile request gets this activity as its listener, so its answer arrives through
        // notify.
        ProfileManager profileManager = new ProfileManager(this, this);
        profileManager.getUserProfile();

        Tracker mTracker = ((TheApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName(HealthyDealsActivity.class.getCanonicalName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The receiver has to exist before onResume registers it, and onCreate always runs first.
        registerGCMReceiver();

        logUser();

    }

    // This method sets the user details to crashlytics
    private void logUser() {
        // Skipped when no user is loaded, so crash reports then carry no user details.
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

        // Runs on every start, not only on creation, so location is requested again and the
        // fallback timer is rescheduled after each return to this screen.
        checkLocationPermission();
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

        // Closes the zip code dialog while the screen is hidden; onStart can show it again through
        // the permission and location checks.
        if (alertDialog != null) {
            if (alertDialog.isShowing())
                alertDialog.cancel();
        }

        // The location fallback timer is started again by onStart.
        if (timer != null)
            timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so registration broadcasts are only
        // received while the screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // Clears the flag set by onItemClick, so results arriving after the user comes back from a
        // deal are applied again.
        isActivityPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This receiver was registered in onResume; onPause and onResume always come in pairs, so
        // it is registered at this point.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        // Stops the location listener, so no fix arrives while the screen is not in front;
        // requestUpdates starts it again from onStart.
        if (myLocation != null)
            myLocation.removeUpdates();

        // Cancels every tracked deal task that is still running and then empties the list, so a
        // load that finishes late cannot refill the list while the screen is paused.
        if (arrDealstItemsTasks != null && !arrDealstItemsTasks.isEmpty()) {
            for (int j = 0; j < arrDealstItemsTasks.size(); j++) {
                if (arrDealstItemsTasks.get(j) != null && !arrDealstItemsTasks.get(j).isCancelled()) {
                    arrDealstItemsTasks.get(j).cancel(true);
                }
            }
            arrDealstItemsTasks.clear();
        }

        // The shared progress dialog must not stay on screen above another activity.
        CustomProgressDialog.getInstance().hideDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes updates again in case the screen is destroyed without a pause before it.
        if (myLocation != null)
            myLocation.removeUpdates();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Set before navigating, so results that arrive while the next screen is open are ignored
        // by notify until onResume clears it.
        isActivityPaused = true;

        // The tapped position indexes the shared deal list directly, which works because the
        // adapter shows that same list.
        final DealDetail dealDetailObject = AppUtils.getInstance(getApplicationContext()).arrDeals.get(position);

        // In-house ads open their link in the banner web view; every other item opens the deal
        // screen with the deal object and its list position.
        if (dealDetailObject.isInHouseAd()) {
            //start for web view
            Intent intent = new Intent(HealthyDealsActivity.this, BannerViewActivity.class);
            intent.putExtra("banner_link", dealDetailObject.getLink());
            startActivity(intent);
            AppUtils.logFlurryEvent(BannerViewActivity.class.getCanonicalName(),
                    getString(R.string.bannerAdCatergory), "Banner clicked.");
        } else {
            //start deal activity
            Intent dIntent = new Intent(HealthyDealsActivity.this, DealsActivity.class);
            dIntent.putExtra("deal_item_extra", dealDetailObject);
            dIntent.putExtra("deal_item_position", position);
            dIntent.putExtra("from_my_deals", false);
            startActivity(dIntent);
            AppUtils.logFlurryEvent(DealsActivity.class.getCanonicalName(), AppUtils.getInstance
                    (getApplicationContext()).arrDeals.get(position).getAd_id(), "Ad Page opened.");

            Tracker mTracker = ((TheApp) getApplication()).getDefaultTracker();
            mTracker.setScreenName(DealsActivity.class.getCanonicalName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    /**
     * Requests the Location permission.
     * If the permission has been denied previously, a Snackbar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            AppUtils.printLog("", "Displaying location permission rationale to provide additional context.");
            Snackbar.make(mLayout, R.string.permission_location_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(getResources().getColor(R.color.white))
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(HealthyDealsActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    102);
                        }
                    })
                    .show();

            // The rationale snackbar waits for the user to act, so the zip code dialog is also
            // offered at once whenever location is off and no location is stored, and the user can
            // go on without granting.
            if (!isLocationEnabled && AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null) {
                CustomProgressDialog.getInstance().hideDialog();
                showZipcodeDialog();
            }
        } else {

            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    102);
        }
    }

    /**
     * Called from onStart. Before Android 6 (M) permissions are granted at install time, so
     * location is requested at once; on later versions it is requested only after the runtime
     * permission is held.
     */
    public void checkLocationPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppUtils.printLog("", "location permission has already been granted. Getting location.");
            requestUpdates();
        } else {
            // Check if the Location permission is already available.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Location permission has not been granted.
                requestLocationPermission();
            } else {
                AppUtils.printLog("", "location permission has already been granted. Getting location.");
                requestUpdates();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // 102 is the request code passed by requestLocationPermission, so only the location
        // request is handled here; other codes go to the superclass.
        if (requestCode == 102) {
            // Received permission result for location permission.
            AppUtils.printLog("", "Received response for location permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted
                AppUtils.printLog("", "location permission has now been granted. Showing preview.");
                Snackbar.make(mLayout, R.string.permision_available_location, Snackbar.LENGTH_SHORT).show();

                requestUpdates();

            } else {
                // When the zip code dialog is already open, the denial is not announced again, so
                // the user does not see a duplicate prompt.
                if (alertDialog == null || !alertDialog.isShowing()) {
                    Snackbar.make(mLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();

                    if (!isLocationEnabled && AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null) {
                        showZipcodeDialog();
                    }
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates the receiver that onResume registers; its onReceive does nothing. The registration
     * service is started only when Play services checks out.
     */
    private void registerGCMReceiver() {

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

            }

        };

        if (checkPlayServices()) {
            startService(new Intent(this, RegistrationIntentService.class));
        }
    }

    /**
     * Returns true only when Google Play services is available. For a problem the user can fix,
     * the library's error dialog is shown; in both failure cases the result is false, so the
     * registration service is not started.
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

    /**
     * Opens the sliding menu with animation; the layout calls it from the top button.
     */
    public void onTopButtonClicked(View v) {
        getSlidingMenu().showMenu(true);
    }

    public void hideSlidingMenu() {
        getSlidingMenu().showContent(true);
    }

    /**
     * Flips the button's selected state on every tap, even when the popup does not exist yet. The
     * popup is shown only once notify has built it, and only if it is not already showing.
     */
    public void onRightButtonClicked(View v) {
        filterButton.setSelected(!filterButton.isSelected());
        if (mFilterView != null) {
            if (!mFilterView.mWindow.isShowing()) {
                // show popup menu
                mFilterView.show(v);
                // Set animation style
                mFilterView.setAnimStyle(QuickAction.ANIM_REFLECT);
                AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(), "Click", "Filter View opened.");
            }
        }
    }

    /**
     * Rebuilds the popup from the store list; the list may be null when the store result was null.
     * isLocationEnabled is passed along to the popup's list.
     */
    private void initPopupWindow(ArrayList<ChildFilter> arrChildFilters) {
        mFilterView = new QuickAction(this, HealthyDealsActivity.this, QuickAction.VERTICAL);
        mFilterView.initExpandableListView(arrChildFilters, isLocationEnabled);
        // A store filter given by the stores list shows its name and can be cleared.
        if (filterSelected) {
            mFilterView.btnClearAllFilters.setVisibility(View.VISIBLE);
            // Scans the whole list for the selected store's id and sets the title to that store's
            // name; if no entry matches, the title stays unchanged.
            for (int i = 0; arrChildFilters != null && i < arrChildFilters.size(); i++) {
                if (mSelectedParentStoreId.equals(arrChildFilters.get(i).getParent_store_id())) {
                    titleTextView.setText(arrChildFilters.get(i).getStore_name());
                }
            }
        }
    }

    /**
     * Shows the progress dialog, starts a location request, and, when location is on, schedules a
     * fallback that uses the last known fix. Without an active filter it then loads deals if a
     * location is already stored, or asks for a zip code when location is off and none is stored.
     */
    private void requestUpdates() {
        CustomProgressDialog.getInstance().showDialog(this, "Please wait!", "Loading...");

        if (locationResult == null) {
            locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    //Got the location!
                    if (location != null) {
                        // The fix and its zip code are kept in the AppUtils singleton, where
                        // getDeals, the store request and the timer fallback read them.
                        AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = location;
                        AppUtils.getInstance(getApplicationContext()).mZipCode = getZipcodeFromLatLng(location);

                        // Both branches load deals. When deals are already cached, the progress
                        // dialog is hidden first so the cached list stays usable while it
                        // refreshes. An active filter is loaded again as it is.
                        if (filterSelected) {
                            getAds(mSelectedParentStoreId, mSelectedTagIDs);
                        } else if (AppUtils.getInstance(getApplicationContext()).arrDeals != null
                                && !AppUtils.getInstance(getApplicationContext()).arrDeals.isEmpty()) {
                            CustomProgressDialog.getInstance().hideDialog();
                            getDeals(location);
                        } else {
                            getDeals(location);
                        }
                        // The store list rebuilds the filter popup, so while a filter is active
                        // the popup, once built, is kept with its selection and Clear All.
                        if (!filterSelected || mFilterView == null) {
                            StoresManager storesManager = new StoresManager(HealthyDealsActivity.this, HealthyDealsActivity.this);
                            storesManager.getFiltersByLocation(AppUtils.getInstance(getApplicationContext()).mZipCode, true);
                        }

                        // Saves this fix through AppUtils.setUserInitialLocation after the loads
                        // above have been started.
                        AppUtils.setUserInitialLocation(HealthyDealsActivity.this, AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation);

                    } else {
                        CustomProgressDialog.getInstance().hideDialog();
                    }
                }
            };

            if (myLocation == null) {
                myLocation = new MyLocation();
            }
        }
        // Returns whether a fix can be expected; the result also decides below whether the
        // fallback timer runs and whether the zip code dialog is needed.
        isLocationEnabled = myLocation.getLocation(this, locationResult);

        if (isLocationEnabled) {
            // A timer that an earlier call started is stopped first, so none is left running
            if (timer != null)
                timer.cancel();
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread, so the work is moved to the
                    // UI thread, where the singleton and the views are touched.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The fallback acts only while no location has been stored. The
                            // deals-list result in notify cancels the timer once a load succeeds.
                            if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null) {
                                Location ll = getLastKnownLocation();
                                if (ll != null) {
                                    AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = ll;
                                    AppUtils.getInstance(getApplicationContext()).mZipCode = getZipcodeFromLatLng(ll);

                                    getAds(false);

                                    AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(),
                                            "Error", "Last Known Location for user " + AppUtils.mCurrentUser.getAppuser_id());
                                }

                            }
                        }
                    });
                }
            };
            // Timer delays are in milliseconds: the first check runs 15 seconds after scheduling,
            // and it repeats every 30 minutes until the timer is cancelled.
            timer.schedule(timerTask, 15000L, 1800000L);
        }

        if (!filterSelected) {
            if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
                checkAds();
            } else {
                // With location on but no fix yet, nothing is done here; the progress dialog stays
                // until gotLocation or the timer fallback loads deals.
                if (!isLocationEnabled) {
                    if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null) {
                        CustomProgressDialog.getInstance().hideDialog();
                        showZipcodeDialog();
                    }
                }
            }
        }
    }

    /**
     * Asks for a zip code when no usable location is available. Submitting sends the code to be
     * turned into a location, and Later closes the dialog, showing an info dialog if no zip code
     * is known at all.
     */
    private void showZipcodeDialog() {
        CustomProgressDialog.getInstance().hideDialog();

        if (retryAlert != null && retryAlert.isShowing()) {
            retryAlert.dismiss();
        }

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        // A throwaway LinearLayout is passed as the parent, so the inflated view gets layout
        // parameters without being attached to it.
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_zipcode, new LinearLayout(this));
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(mView);

        final EditText zipCodeInput = (EditText) mView.findViewById(R.id.editTextDialogUserInput);
        zipCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipCodeInput.setText("");
        zipCodeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(zipCodeInput, InputMethodManager.SHOW_FORCED);

        // Keeps Submit enabled only while at least 5 characters are entered: "1234" leaves it
        // disabled and "12345" enables it.
        zipCodeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() >= 5)
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        zipCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for the Done action, so the keyboard's default handling of Done is
                // skipped; other actions get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return true;
                }
                return false;
            }
        });

        alertBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_submit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The text is read before the field is cleared at the end of this
                                // handler.
                                final String zipCode = zipCodeInput.getText().toString();

                                CustomProgressDialog.getInstance().showDialog(HealthyDealsActivity.this, "Please wait!", "Loading...");
                                dialog.cancel();
                                hideKeyboard(HealthyDealsActivity.this, zipCodeInput, true);

                                // The code goes to ProfileManager with this activity as listener,
                                // so the location it finds comes back through notify.
                                getLatLngFromGeocoder(zipCode);

                                AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(), "Click", "Zipcode entered is: " + zipCode);

                                zipCodeInput.setText("");
                                zipCodeInput.clearFocus();
                            }
                        });

        alertBuilder.setNegativeButton(getString(R.string.action_later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        zipCodeInput.setText("");
                        dialog.cancel();
                        hideKeyboard(HealthyDealsActivity.this, zipCodeInput, false);
                        zipCodeInput.clearFocus();
                        // No location is known when the zip code is still empty or null, so the
                        // user is told why no deals can load.
                        if (TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode)) {
                            AppUtils.showInfoDialog(HealthyDealsActivity.this, getString(R.string.no_location_provided), getString(R.string.no_location_provided_message));
                        }
                    }
                });

        if (alertDialog == null) {
            alertDialog = alertBuilder.create();
        }

        // Sets the Submit state when the dialog appears, because the text watcher only reacts to
        // later edits; the field starts empty, so Submit starts disabled.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                if (zipCodeInput.getText().length() >= 5)
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        if (alertDialog != null) {
            // Does not show it again if it is already showing, so repeated calls never stack
            // dialogs.
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Resets the title to the general one, because a new zip code means a new area, where an
     * earlier store name may no longer apply.
     */
    private void getLatLngFromGeocoder(String zipCode) {
        CustomProgressDialog.getInstance().showDialog(this, "Please wait!", "Loading...");
        titleTextView.setText(getString(R.string.title_activity_healthy_deals));
        ProfileManager profileManager = new ProfileManager(this, this);
        profileManager.getLatLngFromGeocoder(zipCode);
    }

    /**
     * Reverse-geocodes with a US locale and takes the postal code of the first match. The result
     * is "" when there is no match or the lookup throws, and it can be null if that address has no
     * postal code; getDeals later treats both cases as empty.
     */
    private String getZipcodeFromLatLng(Location location) {
        String code = "";
        Geocoder geocoder = new Geocoder(this, Locale.US);
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addressList != null && !addressList.isEmpty()) {
                Address address = addressList.get(0);
                code = address.getPostalCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void notify(Object type, Object result) {
        // The first argument is always a String naming the result type, and it picks the branch
        // below.
        String res = (String) type;

        if (res.equals("RESULT_TYPE_ADS_LIST")) {

            // A deals list has arrived, so the last-known-location fallback is no longer needed,
            // and the zip code dialog is closed.
            if (timer != null) {
                timer.cancel();
            }

            if (alertDialog != null) {
                alertDialog.cancel();
            }

            if (!isActivityPaused) {

                AppUtils.printLog("", "Updating Ads list");

                ArrayList<DealDetail> arrDeals = (ArrayList<DealDetail>) result;

                // A non-empty result replaces the adapter contents; a null or empty result shows
                // the "no offers" layout instead.
                if (arrDeals != null && !arrDeals.isEmpty()) {

                    // Copies the current shared list before the adapter is cleared, because the
                    // adapter was built over that same list; the copy keeps the old entries and
                    // their loaded details for the merge below.
                    ArrayList<DealDetail> deals = new ArrayList<>();
                    deals.addAll(AppUtils.getInstance(getApplicationContext()).arrDeals);

                    adapter.clear();
                    for (int i = 0; i < arrDeals.size(); i++) {
                        adapter.add(arrDeals.get(i));
                    }
                    adapter.notifyDataSetChanged();

                    if (prefs != null) {
                        // "initial_launch" defaults to true, so the tutorial overlay appears on
                        // the first non-empty load; the flag is then written as false, and later
                        // loads hide the overlay.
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

                    // Keep the already loaded info for ads that exist in the list already
                    for (int i = 0; i < deals.size(); i++) {
                        DealDetail deal = deals.get(i);
                        // For each old deal whose details were loaded, the new entry with the same
                        // ad id gets those details copied onto it, so the new list does not lose
                        // them. The first match ends the inner search.
                        if (deal.isInfoLoaded()) {
                            for (int j = 0; j < AppUtils.getInstance(getApplicationContext()).arrDeals.size(); j++) {
                                DealDetail dl = AppUtils.getInstance(getApplicationContext()).arrDeals.get(j);
                                if (deal.getAd_id() == dl.getAd_id()) {
                                    dl.setActivation_date(deal.getActivation_date());
                                    dl.setActive(deal.getActive());
                                    dl.setBrand_id(deal.getBrand_id());
                                    dl.setBrand_user_approval_date(deal.getBrand_user_approval_date());
                                    dl.setBrand_user_approved(deal.getBrand_user_approved());
                                    dl.setCampaign_id(deal.getCampaign_id());
                                    dl.setCreated(deal.getCreated());
                                    dl.setCreated_by(deal.getCreated_by());
                                    dl.setDeleted(deal.getDeleted());
                                    dl.setExpiration_date(deal.getExpiration_date());
                                    dl.setIngredients(deal.getIngredients());
                                    dl.setMisc_details(deal.getMisc_details());
                                    dl.setTags(deal.getTags());
                                    dl.setBarcodes(deal.getBarcodes());
                                    dl.setInfoLoaded(true);

                                    // Set action details
                                    for (int k = 0; k < dl.getActions().size() && k < deal.getActions().size(); k++) {
                                        AdAction action = dl.getActions().get(k);
                                        AdAction loadedAction = deal.getActions().get(k);

                                        if (loadedAction.getAction_id() == action.getAction_id()) {
                                            action.setAnswers(loadedAction.getAnswers());
                                            action.setDescription(loadedAction.getDescription());
                                            action.setFact(loadedAction.getFact());
                                            action.setFact_by(loadedAction.getFact_by());
                                            action.setFb_caption(loadedAction.getFb_caption());
                                            action.setFb_description(loadedAction.getFb_description());
                                            action.setFb_image(loadedAction.getFb_image());
                                            action.setFb_link(loadedAction.getFb_link());
                                            action.setMax_instant_redemptions(loadedAction.getMax_instant_redemptions());
                                            action.setQuestion(loadedAction.getQuestion());
                                            action.setShuffle_flag(loadedAction.getShuffle_flag());
                                            action.setSurvey_type(loadedAction.getSurvey_type());
                                            action.setTestimonial(loadedAction.getTestimonial());
                                            action.setTestimonial_by(loadedAction.getTestimonial_by());
                                            action.setVideo_thumbnail(loadedAction.getVideo_thumbnail());
                                            action.setVideo_url(loadedAction.getVideo_url());

                                            dl.getActions().set(k, action);
                                        }
                                    }

                                    dl.setActions(dl.getActions());
                                    AppUtils.getInstance(getApplicationContext()).arrDeals.set(j, dl);
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    tutorialOverlayImage.setVisibility(View.GONE);
                    dealsListView.setVisibility(View.GONE);
                    noOffersLayout.setVisibility(View.VISIBLE);
                }
            }

            // Hidden for every deals-list result, including those ignored while the screen is
            // paused.
            CustomProgressDialog.getInstance().hideDialog();

        } else if (res.equals("RESULT_TYPE_RATE_PROMOTE")) {
            if (!isActivityPaused) {
                // Only stage 1 shows the rate-us dialog; any other value does nothing.
                int rateConditionStage = (int) result;
                if (rateConditionStage == 1) {//show rate us dialog
                    showRateUsPopup();
                }
            }

        } else if (res.equals("RESULT_TYPE_PARENT_STORES_LIST")) {
            if (!isActivityPaused) {
                ArrayList<ChildFilter> arrParentStores = (ArrayList<ChildFilter>) result;

                // The shared filter list is replaced in both cases; an empty or null result clears
                // it, and the popup is still rebuilt, with no stores in it.
                if (arrParentStores != null && !arrParentStores.isEmpty()) {
                    AppUtils.getInstance(getApplicationContext()).arrFilters.clear();
                    AppUtils.getInstance(getApplicationContext()).arrFilters.addAll(arrParentStores);
                    initPopupWindow(arrParentStores);
                } else {
                    AppUtils.getInstance(getApplicationContext()).arrFilters.clear();
                    initPopupWindow(arrParentStores);
                }

                // The tracking service is started or stopped on each store list result, according
                // to the shared flag.
                if (AppConstants.GPS_NEARBY_NOTIFY_ACTIVE) {
                    Intent serviceIntent = new Intent(getBaseContext(), UserTrackService.class);
                    startService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(getBaseContext(), UserTrackService.class);
                    stopService(serviceIntent);
                }
            }

        } else if (res.equals("RESULT_TYPE_USER_LOCATION")) {
            if (!isActivityPaused) {
                // True means a usable location is stored, so deals are reloaded. False falls back
                // to the last known fix, and then to a fixed default location and zip code, so a
                // load always starts.
                boolean updateAds = (boolean) result;

                if (updateAds) {
                    getAds(false);
                } else {
                    Location ll = getLastKnownLocation();
                    if (ll != null) {
                        AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = ll;
                        getAds(false);
                        AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(),
                                "Error", "Last Known Location for user " + AppUtils.mCurrentUser.getAppuser_id());
                    } else {
                        Location defLocation = new Location("network");
                        defLocation.setLatitude(33.8416068);
                        defLocation.setLongitude(-117.702148);
                        AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = defLocation;
                        AppUtils.getInstance(getApplicationContext()).mZipCode = "92808";
                        getAds(false);
                        AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(),
                                "Error", "Default Location for user " + AppUtils.mCurrentUser.getAppuser_id());
                    }
                }

            }

        } else if (res.equals("RESULT_TYPE_USER_INFO")) {
            if (!isActivityPaused) {
                Intent intent = null;
                String message = (String) result;
                // The message is compared word for word with the server's texts: an invalid token
                // clears the stored user and opens the login page, while an inactive user goes to
                // the contact screen.
                if (!TextUtils.isEmpty(message) && message.equals("invalid token, user does not exists.")) {
                    AppUtils.getInstance(getApplicationContext()).setCurrentUser("");
                    intent = new Intent(this, WelcomePagesActivity.class);
                    intent.putExtra("action_extra", "toLoginPage");
                } else if ((AppUtils.mCurrentUser != null && !AppUtils.mCurrentUser.isActive()) ||
                        (!TextUtils.isEmpty(message) && message.equals("User not active. Please contact support@mail.example for further information."))) {
                    intent = new Intent(this, ContactUsActivity.class);
                }
                if (intent != null) {
                    // FLAG_ACTIVITY_CLEAR_TASK is available from Honeycomb on; with it the new
                    // screen replaces the whole task, so Back cannot return here.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
            }
        }

        // Reset for every result type, which also ends the guard set by getAds(boolean).
        loadingAds = false;
    }

    @Override
    public void notify(Object type, int from, Object result) {
        // The first argument names the event; "from" tells which kind of popup entry was used, and
        // result carries the tapped ChildFilter.
        String res = (String) type;

        if (res.equals("filter_clicked")) {
            ChildFilter filter = (ChildFilter) result;

            switch (from) {
                // Store picked: the popup closes, the title shows the store's name, and the store
                // id is loaded together with any tags already checked.
                case 0:
                    mFilterView.btnClearAllFilters.setVisibility(View.VISIBLE);
                    mFilterView.hidePopup();

                    filterSelected = true;
                    titleTextView.setText(filter.getStore_name());

                    mSelectedParentStoreId = filter.getParent_store_id();
                    getAds(mSelectedParentStoreId, mSelectedTagIDs);
                    AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(), "Click",
                            "Store clicked with id : " + mSelectedParentStoreId);
                    break;
                // Tag toggled: the popup stays open so several tags can be changed, and each
                // change reloads the list with the store and the updated tag list.
                case 1:
                    filterSelected = true;
                    titleTextView.setText(getString(R.string.title_activity_healthy_deals));

                    if (filter.isChecked()) {
                        if (TextUtils.isEmpty(mSelectedTagIDs)) {
                            // The first checked tag starts the list, and later ones are appended:
                            // checking 5 and then 7 gives "5,7".
                            mSelectedTagIDs = "" + filter.getId();
                        } else
                            mSelectedTagIDs += "," + filter.getId();
                    } else {
                        // mSelectedTagIDs is a comma separated list. Only the whole entry is
                        // removed, so unchecking 1 in "2,1,12" leaves "2,12".
                        mSelectedTagIDs = ("," + mSelectedTagIDs + ",").replace("," + filter.getId() + ",", ",").replaceAll("^,+|,+$", "");
                    }

                    getAds(mSelectedParentStoreId, mSelectedTagIDs);
                    AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(), "Click", "Selected Tag ids : " + mSelectedTagIDs);
                    break;
                // Closes the popup and asks for a zip code; the posted check below sets
                // filterSelected again if a store or tags remain selected.
                case 2:
                    mFilterView.hidePopup();
                    filterSelected = false;

                    showZipcodeDialog();
                    break;
            }
        } else if (res.equals("clear_all_filters")) {
            // Clears every selection and reloads the unfiltered list through the guarded
            // getAds(boolean).
            filterSelected = false;
            mFilterView.btnClearAllFilters.setVisibility(View.GONE);
            mSelectedParentStoreId = "";
            mSelectedTagIDs = "";

            titleTextView.setText(getString(R.string.title_activity_healthy_deals));

            mFilterView.hidePopup();
            getAds(false);
        }

        // Posted so it runs after the branch above has finished. The filter state and badge are
        // then rebuilt from the store id and tag list alone, so case 2 setting filterSelected to
        // false is overridden while any selection remains. It is posted on the filter button,
        // which stays on screen when the popup has just been hidden.
        filterButton.post(new Runnable() {
            @Override
            public void run() {

                // Null and "" both count as no selection, so the initial null tag list and the
                // cleared "" behave the same.
                if (TextUtils.isEmpty(mSelectedParentStoreId) && TextUtils.isEmpty(mSelectedTagIDs)) {
                    filterSelected = false;
                    mFilterView.btnClearAllFilters.setVisibility(View.GONE);
                    filterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    filterSelected = true;
                    mFilterView.btnClearAllFilters.setVisibility(View.VISIBLE);
                    filterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.active_filter_green_circle), null);
                }
            }
        });

    }

    /**
     * Reloads when deals are cached or a location is stored. Otherwise, if location services are
     * off, it asks for a zip code; if they are on, the progress dialog stays up until a fix or the
     * timer fallback arrives.
     */
    private void checkAds() {
        CustomProgressDialog.getInstance().showDialog(this, "Please wait!", "Loading...");
        if (AppUtils.getInstance(getApplicationContext()).arrDeals != null
                && !AppUtils.getInstance(getApplicationContext()).arrDeals.isEmpty()) {
            CustomProgressDialog.getInstance().hideDialog();
            getAds(false);
        } else {
            if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
                getAds(false);
            } else {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = AppUtils.isLocationEnabled(locationManager);

                if (!gpsEnabled) {
                    if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null) {
                        CustomProgressDialog.getInstance().hideDialog();
                        showZipcodeDialog();
                    }
                }
            }
        }
    }

    /**
     * Unfiltered reload of deals and store filters. It does nothing while an earlier load is still
     * marked in progress, and without a network it closes the progress dialog and shows the
     * network dialog.
     */
    private void getAds(boolean hideProgress) {
        if (AppUtils.isNetworkAvailable(this)) {

            if (loadingAds) {
                return;
            }

            loadingAds = true;

            // Uses the stored location, which can still be null on this path; getDeals fills in a
            // default zip code if none is stored.
            getDeals(AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation);
            StoresManager storesManager = new StoresManager(HealthyDealsActivity.this, HealthyDealsActivity.this);
            storesManager.getFiltersByLocation(AppUtils.getInstance(getApplicationContext()).mZipCode, true);

            ProfileManager profileManager = new ProfileManager(this);
            // Logs the list view with the current store id and an empty tag list.
            profileManager.logEvent("view", mSelectedParentStoreId,
                    "ad_list", "");

            AppUtils.setUserInitialLocation(this, AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation);

        } else {
            CustomProgressDialog.getInstance().hideDialog();
            AppUtils.showNetworkDialog(this);
        }
    }

    /**
     * Filtered load for the given store id and comma separated tags. It does not check or set
     * loadingAds, so every filter change starts a request.
     */
    private void getAds(String parentStoreID, String tagID) {
        if (AppUtils.isNetworkAvailable(this)) {
            AdsManager adsManager = new AdsManager(this, this);
            adsManager.getDealsItems(parentStoreID, tagID, AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation);

            ProfileManager profileManager = new ProfileManager(this);
            profileManager.logEvent("view", mSelectedParentStoreId,
                    "ad_list", mSelectedTagIDs);
        } else {
            CustomProgressDialog.getInstance().hideDialog();
            AppUtils.showNetworkDialog(this);
        }
    }

    /**
     * When toggle is true the soft keyboard is flipped first; the hide call then runs only if the
     * view is still attached to a window.
     */
    private void hideKeyboard(Context context, View view, boolean toggle) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (toggle)
                imm.toggleSoftInput(0, 0);
            if (view.getWindowToken() != null)
                imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
        }
    }

    private void showInfoDialog(Context context, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showZipcodeDialog();
                    }
                })
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dealsListView.setVisibility(View.GONE);
                        noOffersLayout.setVisibility(View.VISIBLE);
                    }
                });

        if (retryAlert == null) {
            retryAlert = alertDialogBuilder.create();
        }

        if (retryAlert != null) {
            if (!retryAlert.isShowing()) {
                retryAlert.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        tutorialOverlayImage.setVisibility(View.GONE);
    }

    /**
     * Tries the GPS, network and passive providers in that order and returns the first cached fix.
     * It returns null when none has a fix, when the service is missing, or when the permission is
     * missing and a SecurityException is caught.
     */
    private Location getLastKnownLocation() { // get last known location
        Location ll = null;
        try {
            LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                ll = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (ll == null) {
                    ll = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (ll == null) {
                        ll = locationManager
                                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return ll;
    }

    private void showRateUsPopup() {
        // This local builder has the same name as the field, so it hides the zip code dialog field
        // inside this method.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.rate_us_popup_title));
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.rate_us_popup_message));

        alertDialog.setPositiveButton(Html.fromHtml("<b>" + getString(R.string.action_rate) + "</b>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppUtils.showGooglePlayLink(HealthyDealsActivity.this);
                AppUtils.logFlurryEvent("Rate us Popup", "Rate us button clicked", "Opening application in Google Play.");
            }
        });

        alertDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppUtils.logFlurryEvent("Rate us Popup", "No Thanks", "No thanks button clicked.");
            }
        });

        alertDialog.create().show();
    }

    /**
     * Reloads the current user, falls back to a default zip code when none is stored, and starts a
     * deals request for the given location. The task is added to arrDealstItemsTasks, so onPause
     * can cancel it.
     */
    private void getDeals(Location location) {
        AppUtils.getInstance(getApplicationContext()).getCurrentUser();

        if (TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode)) {
            AppUtils.getInstance(getApplicationContext()).mZipCode = "92808";
        }

        // When deals are cached, the progress dialog is closed first, so the cached list can be
        // used while the request runs; both branches start the same request.
        if (AppUtils.getInstance(getApplicationContext()).arrDeals != null && !AppUtils.getInstance(getApplicationContext()).arrDeals.isEmpty()) {
            CustomProgressDialog.getInstance().hideDialog();
            AdsManager adsManager = new AdsManager(this, this);
            arrDealstItemsTasks.add(adsManager.getDealsItems(location));
        } else {
            AdsManager adsManager = new AdsManager(this, this);
            arrDealstItemsTasks.add(adsManager.getDealsItems(location));
        }
    }
}
