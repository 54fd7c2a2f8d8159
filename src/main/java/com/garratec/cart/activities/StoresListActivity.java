/*
 * Shows stores as a list or as map markers, for a zipcode taken from a device location fix, a
 * reverse-geocoded location, or one the user types. onCreate builds the views, asks for the map
 * asynchronously, starts a location lookup and schedules a zipcode prompt for when no location is
 * known; onResume then picks a saved zipcode, a known location or a fresh lookup. Store results
 * come back through notify: one result type fills the list adapter, the other places map markers,
 * which wait in a field until onMapReady if the map isn't ready yet. The zipcode, user location
 * and store list are shared through the AppUtils singleton, which the geocoding methods write and
 * the other methods read. A progress dialog is shown before each lookup and hidden by a result, a
 * failure or a prompt.
 */
package com.garratec.cart.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.adapters.StoresListAdapter;
import com.garratec.cart.custom.views.CustomProgressDialog;
import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.fragments.BehindFragment;
import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.managers.StoresManager;
import com.garratec.cart.models.StoreModel;
import com.garratec.cart.services.MyLocation;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.garratec.cart.utils.PermissionUtils;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the data notifier for the profile and store managers, the list click listener, the map
 * and my-location callbacks, and the permission result callback.
 */
public class StoresListActivity
		extends BaseSliderFragmentActivity
		implements DataNotifier, AdapterView.OnItemClickListener, GoogleMap.OnMyLocationButtonClickListener,
		OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback
{
	private Button						listButton, mapButton;
	private FrameLayout					mapLayout;
	private ListView					storesListView;
	public Context						mContext;
	private StoresListAdapter			adapter;
	/**
	 * Stores that arrived before the map was ready; onMapReady turns them into markers.
	 */
	private ArrayList<StoreModel>		arrStores;
	/**
	 * Store id to marker, used only by addMarkersToMapWithBounds to add and remove markers as they
	 * enter or leave the visible region.
	 */
	private HashMap<Number, Marker>		visibleMarkers		= new HashMap<>();
	/**
	 * Created once on the first failed zipcode lookup and reused afterwards.
	 */
	private AlertDialog					retryDialog;
	/**
	 * Location callback, built once in requestLocationUpdates and passed to every getLocation
	 * call, including the restart in onResume.
	 */
	private MyLocation.LocationResult	locationResult;
	private MyLocation					myLocation;

	/**
	 * Camera target for recentering; filled lazily by onMapRecenterButtonClicked.
	 */
	private Location					currentLocation;
	/**
	 * Null until onMapReady, so every map call checks it first.
	 */
	private GoogleMap					mMapView;
	private static final int			LOCATION_PERMISSION_REQUEST_CODE	= 1;
	/**
	 * Zoom used when recentering on the user; addMarkersToMapWithBounds uses its own zoom of 8.
	 */
	private static final int			MAP_ZOOM							= 11;
	/**
	 * The zipcode prompt, created by the first showZipcodeDialog call and reused afterwards.
	 */
	private AlertDialog					alertDialog;
	/**
	 * What getLocation last returned; false makes onResume fall back to the zipcode prompt.
	 */
	private boolean						isLocationEnabled;
	/**
	 * Static, so it belongs to the class rather than to one screen; onDestroy cancels it.
	 */
	private static Timer				timer;

	/**
	 * Flag indicating whether a requested permission has been denied after
	 * returning in {@link #onRequestPermissionsResult(int, String[], int[])}.
	 */
	private boolean						mPermissionDenied	= false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stores_list);

		// Puts the sliding side menu's content in place before the slider is enabled.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_menu, new BehindFragment()).commit();
		setSlidingActionBarEnabled(true);

		// Stores this screen's sliding menu in a shared static field.
		AppUtils.mSlidingMenu = getSlidingMenu();

		((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_stores_list));
		((Button) findViewById(R.id.topButton)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.backButton)).setVisibility(View.GONE);

		listButton = (Button) findViewById(R.id.list_button);
		mapButton = (Button) findViewById(R.id.map_button);
		mapLayout = (FrameLayout) findViewById(R.id.mapLayout);
		storesListView = (ListView) findViewById(R.id.storesListView);

		// The list is the starting view; the map and list buttons switch between the two.
		mapLayout.setVisibility(View.GONE);
		storesListView.setVisibility(View.VISIBLE);

		mContext = this;

		// Stays up until notify, the location callback, a failed lookup or one of the zipcode
		// dialogs hides it.
		CustomProgressDialog.getInstance().showDialog(StoresListActivity.this, "Please wait!", "Loading...");
		SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
		// The map arrives later in onMapReady, so store results may come before it.
		mapFrag.getMapAsync(this);

		// The adapter starts from the shared store list, so stores found earlier show at once.
		adapter = new StoresListAdapter(this, R.layout.stores_row_layout, AppUtils.getInstance(
				getApplicationContext()).arrStores, false);
		storesListView.setAdapter(adapter);
		storesListView.setOnItemClickListener(this);

		// Runs before onResume, so myLocation is already set when onResume restarts the lookup.
		requestLocationUpdates();

		Tracker t = ((TheApp) getApplication()).getDefaultTracker();
		t.setScreenName(StoresListActivity.class.getCanonicalName());
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The profile comes back through notify, which hides the progress dialog whatever the
		// result type.
		new ProfileManager(this, this).getUserProfile();

		// Order of preference: a saved zipcode, then a known location, then a new location lookup.
		if (!TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode))
		{
			getStores(AppUtils.getInstance(getApplicationContext()).mZipCode);
		}
		else if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null)
		{
			// A location without a zipcode makes checkStores reverse-geocode it into one.
			checkStores();
		}		
		else
		{
			// The lookup that onPause stopped starts again while no location is known.
			isLocationEnabled = myLocation.getLocation(this, locationResult);

			// The null and empty checks repeat what the earlier branches already guarantee, so
			// only isLocationEnabled decides.
			if (!isLocationEnabled
					&& AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null
					&& TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode))
			{
				// Location services are off and nothing else is known, so the user has to type a
				// zipcode.
				CustomProgressDialog.getInstance().hideDialog();
				showZipcodeDialog();
			}
		}
	}


@Override
protected void onPause() {

	// Stops location updates while the screen is hidden; onResume may start them again.
	if (myLocation != null) {
		myLocation.removeUpdates();
	}
	super.onPause();

}

	@Override
	protected void onDestroy() {

		if (myLocation != null) {
			myLocation.removeUpdates();
		}
		// The zipcode reminder ends with the screen.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}



	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// Everything below needs the map, so it is set up here rather than in onCreate.
		mMapView=googleMap;

		mMapView.setOnMyLocationButtonClickListener(this);
		enableMyLocation();

		mMapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null from both methods keeps the map's default info window with the
				// marker's title and snippet.
				return null;
			}

			// Defines the contents of the InfoWindow
			@Override
			public View getInfoContents(Marker marker) {

				return null;

			}
		});

		mMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
			}
		});
		// Adds markers for stores that setUpMapIfNeeded kept while the map was still loading.
		if (arrStores != null && !arrStores.isEmpty()) {
			addStoreMarkers(arrStores);
		}
	}

	/**
	 * Enables the My Location layer if the fine location permission has been granted.
	 */
	private void enableMyLocation() {
		// Called once the map is ready and again after the permission is granted; the second call
		// then reaches setMyLocationEnabled.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission to access the location is missing.
			PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
					Manifest.permission.ACCESS_FINE_LOCATION, true);
		} else if (mMapView != null) {
			// Access to the location has been granted to the app.
			mMapView.setMyLocationEnabled(true);
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {
		Toast.makeText(this, "MyLocation button clicked", Toast.LENGTH_SHORT).show();
		// Return false so that we don't consume the event and the default behavior still occurs
		// (the camera animates to the user's current position).
		return false;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode)
		{
			case LOCATION_PERMISSION_REQUEST_CODE:
			{
				// The request code must match the one passed in enableMyLocation, or the result
				// falls through to default.
				if (PermissionUtils.isPermissionGranted(permissions, grantResults,
						Manifest.permission.ACCESS_FINE_LOCATION))
				{
					// Enable the my location layer if the permission has been granted.
					enableMyLocation();
				}
				else
				{
					// Display the missing permission error dialog when the fragments resume.
					mPermissionDenied = true;
				}

				break;
			}

			default:
				break;

		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// The denial dialog is a fragment, so it is shown here after the fragments have resumed
		// instead of inside the permission callback.
		if (mPermissionDenied) {
			// Permission was not granted, display error dialog.
			showMissingPermissionError();
			mPermissionDenied = false;
		}
	}

	/**
	 * Displays a dialog with error message explaining that the location permission is missing.
	 */
	private void showMissingPermissionError() {
		PermissionUtils.PermissionDeniedDialog
				.newInstance(true).show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Loads stores from the best thing known: the saved zipcode first, then a zipcode
	 * reverse-geocoded from the saved location.
	 */
	private void checkStores()
	{
		CustomProgressDialog.getInstance().showDialog(StoresListActivity.this, "Please wait!", "Loading...");

		// With no stores yet, the progress dialog stays up while the request runs.
		if (AppUtils.getInstance(getApplicationContext()).arrStores == null
				|| AppUtils.getInstance(getApplicationContext()).arrStores.isEmpty())
		{
			// Only when location services are also off does the zipcode prompt appear; with them
			// on, the location callback is left to finish the work.
			if (!TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode))
			{
				getStores(AppUtils.getInstance(getApplicationContext()).mZipCode);
			}
			else if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null)
			{
				getStores(getZipcodeFromLatLng(AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation));
			}
			else if (!AppUtils.isLocationEnabled((LocationManager) getSystemService(LOCATION_SERVICE))
					&& AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null
					&& TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode))
			{
				// Nothing to look up and no way to find a location, so the prompt replaces the
				// spinner.
				CustomProgressDialog.getInstance().hideDialog();
				showZipcodeDialog();
			}
		}
		else
		{
			// Stores are already on screen, so the spinner goes at once and the refresh happens
			// silently.
			CustomProgressDialog.getInstance().hideDialog();

			if (!TextUtils.isEmpty(AppUtils.getInstance(getApplicationContext()).mZipCode))
			{
				getStores(AppUtils.getInstance(getApplicationContext()).mZipCode);
			}
			else if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null)
			{
				getStores(getZipcodeFromLatLng(AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation));
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void getStores(String zipcode)
	{
		// An empty zipcode comes from a failed or non-US reverse geocode, for example a location
		// abroad, and leads to the retry dialog.
		if (TextUtils.isEmpty(zipcode))
		{
			CustomProgressDialog.getInstance().hideDialog();
			showRetryZipcodeDialog(this, getString(R.string.zipcode_not_found), getString(R.string.zipcode_not_found_message));
		}
		else
		{
			if (AppUtils.isNetworkAvailable(this))
			{
				// A retry dialog still on screen from an earlier failure is closed once a valid
				// zipcode is in hand.
				if (retryDialog != null && retryDialog.isShowing())
				{
					retryDialog.dismiss();
				}

				// Two requests go out for the same zipcode, differing only in the flag; their
				// results return to notify under different result types.
				new StoresManager(StoresListActivity.this, this).getStoresByLocation(zipcode, true);
				new StoresManager(StoresListActivity.this, this).getStoresByLocation(zipcode, false);
			}
			else
			{
				CustomProgressDialog.getInstance().hideDialog();
				AppUtils.showNetworkDialog(StoresListActivity.this);
			}
		}
	}

	private void setUpMapIfNeeded(final ArrayList<StoreModel> arrStores)
	{
		// Map and fragment calls must run on the UI thread; runOnUiThread runs the block at once
		// when already there, and posts it otherwise.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mMapView == null)
				{
					// Keep the stores until the map is ready; onMapReady adds their markers.
					StoresListActivity.this.arrStores = arrStores;
					// Asks for the map again; onMapReady then reads the stores kept above.
					SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
					mapFrag.getMapAsync(StoresListActivity.this);

				}
				else
				{
					addStoreMarkers(arrStores);
				}
			}
		});
	}

	private void addStoreMarkers(ArrayList<StoreModel> arrStores)
	{
		// The markers of an earlier result are replaced, not kept under the new ones.
		if (mMapView != null)
		{
			// clear also drops markers that addMarkersToMapWithBounds put in visibleMarkers.
			mMapView.clear();
		}

		for (int i = 0; i < arrStores.size(); i++)
		{
			StoreModel storeModel = arrStores.get(i);

			LatLng latLng = new LatLng(storeModel.getLatitude(), storeModel.getLongitude());

			// The snippet reads as "address, city, state, zip", which the default info window
			// shows under the store name.
			String description = storeModel.getAddress() + ", "
					+ storeModel.getCity() + ", "
					+ storeModel.getState() + ", "
					+ storeModel.getZip();

			if (mMapView != null)
			{
				mMapView.addMarker(new MarkerOptions().position(latLng)
						.title(storeModel.getStore_name())
						.snippet(description)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
			}
		}
		// The camera then moves to the user's location, not to the stores.
		onMapRecenterButtonClicked(null);
	}

	public void onTopButtonClicked(View v)
	{
		getSlidingMenu().showMenu(true);
	}

	public void hideSlidingMenu()
	{
		getSlidingMenu().showContent(true);
	}

	public void onMapButtonClicked(View v)
	{
		mapButton.setTextColor(getResources().getColor(R.color.map_button_select));
		listButton.setTextColor(getResources().getColor(R.color.gray));

		mapLayout.setVisibility(View.VISIBLE);
		storesListView.setVisibility(View.GONE);
	}

	public void onListButtonClicked(View v)
	{
		mapButton.setTextColor(getResources().getColor(R.color.gray));
		listButton.setTextColor(getResources().getColor(R.color.map_button_select));

		mapLayout.setVisibility(View.GONE);
		storesListView.setVisibility(View.VISIBLE);
	}

	public void onMapRecenterButtonClicked(View v)
	{
		// currentLocation follows the shared user location once that is known. Until then the
		// 0,0 fallback is used.
		if (currentLocation == null || AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null)
		{
			if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null)
			{
				currentLocation = AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation;
			}
			else
			{
				// Without any known location the camera goes to latitude 0, longitude 0.
				currentLocation = new Location(LocationManager.GPS_PROVIDER);
				currentLocation.setLatitude(0.00);
				currentLocation.setLongitude(0.00);
			}
		}

		if (mMapView != null)
		{
			final LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

			final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM);
			// Animates over 2000 ms at zoom 11 and does nothing until the map is ready.
			mMapView.animateCamera(update, 2000, null);
		}
	}

	@Override
	public void notify(Object message, Object data)
	{
		// Every message is expected to be a String; another type would fail this cast.
		String resultType = (String) message;

		if (resultType.equals("RESULT_TYPE_PARENT_STORES_LIST"))
		{
			@SuppressWarnings("unchecked")
			ArrayList<StoreModel> arrStores = (ArrayList<StoreModel>) data;

			if (arrStores != null && !arrStores.isEmpty())
			{
				// A non-empty parent list replaces the whole list view; a null or empty one leaves
				// the current entries in place.
				adapter.clear();

				for (int i = 0; i < arrStores.size(); i++)
				{
					StoreModel storeModel = arrStores.get(i);
					adapter.add(storeModel);
				}

				adapter.notifyDataSetChanged();
			}
		}
		else if (resultType.equals("RESULT_TYPE_CHILD_STORES_LIST"))
		{
			@SuppressWarnings("unchecked")
			ArrayList<StoreModel> arrStores = (ArrayList<StoreModel>) data;

			// A non-empty child list becomes map markers; an empty one keeps the old markers.
			if (arrStores != null && !arrStores.isEmpty())
			{
				setUpMapIfNeeded(arrStores);
			}
		}

		// Hides the spinner for any message, including the profile result asked for in onResume.
		CustomProgressDialog.getInstance().hideDialog();
	}

	private void requestLocationUpdates()
	{
		// The callback and the MyLocation object are made once; later calls only start another
		// lookup.
		if (locationResult == null)
		{
			locationResult = new MyLocation.LocationResult()
			{
				@Override
				public void gotLocation(Location location)
				{
					// A null fix only hides the spinner, leaving the timer to prompt for a
					// zipcode.
					if (location != null)
					{
						if (AppUtils.getInstance(getApplicationContext()).arrStores == null
								|| AppUtils.getInstance(getApplicationContext()).arrStores.isEmpty())
						{
							// Both branches reverse-geocode the fix and refresh stores; with
							// stores already shown, the spinner is hidden first.
							getStores(getZipcodeFromLatLng(location));
						}
						else
						{
							CustomProgressDialog.getInstance().hideDialog();
							getStores(getZipcodeFromLatLng(location));
						}
					}
					else
					{
						CustomProgressDialog.getInstance().hideDialog();
					}
				}
			};

			if (myLocation == null)
			{
				myLocation = new MyLocation();
			}
		}

		// A false result means no location provider could be used, so no zipcode reminder is
		// scheduled here; onResume shows the prompt instead.
		isLocationEnabled = myLocation.getLocation(this, locationResult);
		if (isLocationEnabled)
		{
			timer = new Timer();

			// Ask for a zipcode if no location has been found after 10 seconds, then every 30 minutes
			TimerTask timerTask = new TimerTask()
			{

				@Override
				public void run()
				{
					// TimerTask runs on the timer's own thread, so the dialogs are shown through
					// the UI thread.
					StoresListActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation == null)
							{
								if (retryDialog != null && retryDialog.isShowing())
								{
									retryDialog.dismiss();
								}
								showZipcodeDialog();
							}
						}
					});
				}
			};

			// First run after 10000 ms, that is 10 seconds, then every 30 * 60 * 1000 = 1,800,000
			// ms, that is 30 minutes.
			timer.schedule(timerTask, 10000, 30 * 60 * 1000);
		}
	}

	private void showZipcodeDialog()
	{
		CustomProgressDialog.getInstance().hideDialog();

		// A new view and new listeners are built on each call, but the dialog created on the first
		// call is kept.
		View promptView = LayoutInflater.from(StoresListActivity.this).inflate(R.layout.dialog_zipcode, new LinearLayout(this));

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StoresListActivity.this);

		alertDialogBuilder.setView(promptView);

		final EditText zipCodeInput = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);
		zipCodeInput.setText("");
		zipCodeInput.requestFocus();
		zipCodeInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Submit is enabled from five characters on: "1234" keeps it disabled, "12345"
				// enables it.
				if (s.length() >= 5)
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				else
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});

		zipCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The Next key only hides the keyboard; it doesn't submit.
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					hideKeyboard(StoresListActivity.this, zipCodeInput, false);
					return true; // consume.
				}
				return false; // pass on to other listeners.
			}
		});

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(getString(R.string.action_submit), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						CustomProgressDialog.getInstance().showDialog(StoresListActivity.this, "Please wait!", "Loading...");

						// The spinner is shown before the geocode, which blocks this thread until
						// it answers.
						dialog.cancel();
						hideKeyboard(StoresListActivity.this, zipCodeInput, true);
						validateZipcode(zipCodeInput.getText().toString());
					}
				})
				.setNegativeButton(getString(R.string.action_later), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Later gives up on the zipcode and tells the user no location was given.
						zipCodeInput.setText("");

						dialog.cancel();
						hideKeyboard(StoresListActivity.this, zipCodeInput, true);

						AppUtils.showInfoDialog(StoresListActivity.this, getString(R.string.no_location_provided), getString(R.string.no_location_provided_message));
					}
				});

		// create alert dialog
		if (alertDialog == null)
		{
			// Only the first builder is turned into a dialog, so its view and buttons are the ones
			// shown each time.
			alertDialog = alertDialogBuilder.create();
		}

		// The show listener is replaced on each call; it reads the field built in this call.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				if (zipCodeInput.getText().length() >= 5)
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				else
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
		});
		// An already open prompt isn't shown a second time, for example when the timer fires while
		// it is up.
		if (alertDialog != null && !alertDialog.isShowing())
		{
			alertDialog.show();
		}
	}

	private void validateZipcode(String zipCodeInput)
	{
		CustomProgressDialog.getInstance().showDialog(StoresListActivity.this, "Please wait!", "Loading...");

		Geocoder geoCoder = new Geocoder(StoresListActivity.this, Locale.getDefault());
		try
		{
			// Only the best match is used.
			List<Address> addresses = geoCoder.getFromLocationName(zipCodeInput, 1);
			if (addresses != null && !addresses.isEmpty())
			{
				Address address = addresses.get(0);

				// Only US results are accepted; any other country leads to the retry dialog.
				if (address.getCountryCode().equalsIgnoreCase("US"))
				{
					final Location location = new Location(LocationManager.GPS_PROVIDER);
					location.setLatitude(address.getLatitude());
					location.setLongitude(address.getLongitude());

					// The saved zipcode is the one the geocoder returns, which may differ from
					// what was typed.
					AppUtils.getInstance(getApplicationContext()).mZipCode = address.getPostalCode();
					AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = location;

					getStores(address.getPostalCode());
				}
				else
				{
					CustomProgressDialog.getInstance().hideDialog();
					showRetryZipcodeDialog(this, getString(R.string.zipcode_not_found), getString(R.string.zipcode_not_found_message));
				}
			}
			else
			{
				CustomProgressDialog.getInstance().hideDialog();
				showRetryZipcodeDialog(this, getString(R.string.zipcode_not_found), getString(R.string.zipcode_not_found_message));
			}
		}
		catch (Exception e)
		{
			// Any failure, including a geocoder IOException or a missing country code, ends in the
			// retry dialog.
			e.printStackTrace();
			CustomProgressDialog.getInstance().hideDialog();
			showRetryZipcodeDialog(this, getString(R.string.zipcode_not_found), getString(R.string.zipcode_not_found_message));
		}
	}

	private String getZipcodeFromLatLng(Location location)
	{
		// Stays empty unless a US address is found, and getStores turns an empty zipcode into the
		// retry dialog.
		String zipcode = "";

		Geocoder geoCoder = new Geocoder(StoresListActivity.this, Locale.getDefault());
		try
		{
			List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty())
			{
				Address address = addresses.get(0);

				// A non-US address returns the empty zipcode without a dialog; getStores then
				// shows one.
				if (address.getCountryCode().equalsIgnoreCase("US"))
				{
					final Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
					currentLocation.setLatitude(address.getLatitude());
					currentLocation.setLongitude(address.getLongitude());

					// Besides returning the zipcode, this replaces the shared zipcode and
					// location, using the address's coordinates rather than the raw fix.
					zipcode = address.getPostalCode();
					AppUtils.getInstance(getApplicationContext()).mZipCode = address.getPostalCode();
					AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation = currentLocation;
				}
			}
			else
			{
				// With no address, this dialog and the one getStores shows for the empty zipcode
				// are the same reused dialog, so it appears once.
				CustomProgressDialog.getInstance().hideDialog();
				showRetryZipcodeDialog(this, getString(R.string.zipcode_not_found), getString(R.string.zipcode_not_found_message));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			CustomProgressDialog.getInstance().hideDialog();
			showRetryZipcodeDialog(this, getString(R.string.zipcode_not_found), getString(R.string.zipcode_not_found_message));
		}

		return zipcode;
	}

	private void hideKeyboard(Context context, View view, boolean forced)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
		{
			// toggleSoftInput flips the keyboard's current state rather than only hiding it.
			if (forced)
			{
				inputMethodManager.toggleSoftInput(0, 0);
			}
			else
			{
				// The window token is null while the view isn't attached to a window.
				if (view.getWindowToken() != null)
				{
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}
	}

	private void showRetryZipcodeDialog(Context context, String title, String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		// Not cancelable, so the user must choose Retry or Dismiss.
		alert.setCancelable(false);
		alert.setMessage(message);

		alert.setPositiveButton("Retry",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						// Retry reopens the zipcode prompt.
						showZipcodeDialog();
					}
				});

		alert.setNegativeButton("Dismiss",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});

		// Only the first call builds the dialog, so its title and message stay those of that first
		// call.
		if (retryDialog == null)
		{
			retryDialog = alert.create();
		}

		if (retryDialog != null && !retryDialog.isShowing())
		{
			retryDialog.show();
		}
	}

	/**
	 * Keeps markers only for shared stores inside the visible region: missing ones are added and
	 * recorded by store id, those outside are removed.
	 */
	private void addMarkersToMapWithBounds()
	{
		if (mMapView != null && AppUtils.getInstance(getApplicationContext()).arrStores != null)
		{
			// The region is read once, before any camera move in this method.
			final LatLngBounds bounds = mMapView.getProjection().getVisibleRegion().latLngBounds;
			LatLng latLng = null;

			for (StoreModel storeModel : AppUtils.getInstance(getApplicationContext()).arrStores)
			{
				if (bounds.contains(new LatLng(storeModel.getLatitude(), storeModel.getLongitude())))
				{
					// A store already marked is skipped, so repeated calls don't stack duplicate
					// markers.
					if (!visibleMarkers.containsKey(storeModel.getId()))
					{
						latLng = new LatLng(storeModel.getLatitude(), storeModel.getLongitude());

						String description = storeModel.getAddress() + ", "
								+ storeModel.getCity() + ", "
								+ storeModel.getState() + ", "
								+ storeModel.getZip();

						MarkerOptions markerOptions = new MarkerOptions()
								.position(latLng)
								.title(storeModel.getStore_name())
								.snippet(description)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));

						visibleMarkers.put(storeModel.getId(), mMapView.addMarker(markerOptions));
					}
				}
				else
				{
					// Logged for every store outside the region, whether or not it had a marker.
					AppUtils.printLog("", "removing already add store -> " + storeModel.getId());

					if (visibleMarkers.containsKey(storeModel.getId()))
					{
						visibleMarkers.get(storeModel.getId()).remove();
						visibleMarkers.remove(storeModel.getId());
					}
				}
			}

			// The camera goes to the last store that got a new marker, at zoom 8; if none were
			// added it stays where it is. For example, with three stores in view of which one is
			// new, it centers on that one.
			if (latLng != null)
			{
				CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(8).build();
				mMapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 8);
				mMapView.moveCamera(update);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The deals list is shared, so it is emptied before the next screen loads deals for the
		// chosen store.
		AppUtils.getInstance(getApplicationContext()).arrDeals.clear();

		Intent intent = new Intent(this, HealthyDealsActivity.class);
		// The tapped position indexes the shared store list the adapter was built from.
		intent.putExtra("extra_parent_store_id",
				AppUtils.getInstance(getApplicationContext()).arrStores.get(position).getParent_store_id());
		startActivity(intent);
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}
}
