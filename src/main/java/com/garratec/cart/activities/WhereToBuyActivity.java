package com.garratec.cart.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.cart.adapters.StoresListAdapter;
import com.garratec.cart.managers.StoresManager;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.models.StoreModel;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.garratec.cart.utils.PermissionUtils;
import com.berrycart.BaseFragmentActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.flurry.android.FlurryAgent;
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
import java.util.Map;

/**
 * This Activity represents the Where To Buy Screen of the Application
 * it shows the stores of a deal on a map and in a list
 */

public class WhereToBuyActivity extends BaseFragmentActivity implements DataNotifier,
        LocationListener, GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Zoom used when recentering on the user. The bounds-based marker method uses zoom 8 instead.
     */
    private static final int MAP_ZOOM = 11;
    private DealDetail dealItem;
    private StoresListAdapter adapter;

    private Button listButton;
    private Button mapButton;
    private ListView storesListView;
    private FrameLayout mapLayout;

    private ArrayList<StoreModel> arrStores;
    private ArrayList<StoreModel> storesObjectList;
    public Context mContext;

    private GoogleMap mMapView;

    /**
     * Keyed by store id, so each store gets at most one marker from addMarkersToMapWithBounds.
     */
    private HashMap<Number, Marker> visibleMarkers = new HashMap<>();

    private LatLng currentLocation;

    private LocationManager locationManager;
    private String provider;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    View mLayout;

    private boolean mPermissionDenied = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_where_to_buy);
        mLayout = findViewById(R.id.mainLayout);
        // The extra is required: dealItem is dereferenced below and in getStores without a null
        // check.
        dealItem = (DealDetail) getIntent().getSerializableExtra("deal_item_extra");
        TextView title = (TextView)findViewById(R.id.titleTextView);
        title.setText(getString(R.string.title_activity_where_to_buy));
        Button top = (Button)findViewById(R.id.topButton);
        top.setVisibility(View.GONE);
        LinearLayout backButton = (LinearLayout)findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);

        listButton = (Button)findViewById(R.id.list_button);
        mapButton = (Button)findViewById(R.id.map_button);

        Button buyOnlineBtn = (Button)findViewById(R.id.buy_online_button);

        // The selected state reflects whether an online store URL exists. The click handler checks
        // the URL again before acting.
        if (TextUtils.isEmpty(dealItem.getOnline_store_url())) {
            buyOnlineBtn.setSelected(false);
        }
        else {
            buyOnlineBtn.setSelected(true);
        }

        mapLayout = (FrameLayout)findViewById(R.id.mapLayout);
        storesListView = (ListView)findViewById(R.id.storesListView);
        mContext = this;
        storesObjectList = new ArrayList<>();

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
        // The map arrives asynchronously, possibly before or after the stores response. For that
        // reason arrStores is kept and checked in onMapReady.
        supportMapFragment.getMapAsync(this);

        // The adapter is backed by storesObjectList. addStoreMarkers refills it through clear and
        // add.
        adapter = new StoresListAdapter(this, R.layout.stores_row_layout, storesObjectList, true);
        storesListView.setAdapter(adapter);

        // Get the shared instance of the GoogleAnalytics object.
        TheApp application = (TheApp) getApplication();
        // Get Tracker.
        Tracker mTracker = application.getDefaultTracker();
        // Set screen name for tracking the current activity.
        mTracker.setScreenName(WhereToBuyActivity.class.getCanonicalName());
        // Need to call the send method so that the Google Analytics can track on the tracked screen
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapView = googleMap;
        mMapView.setOnMyLocationButtonClickListener(this);
        enableMyLocation();
        if(mMapView != null) {
            mMapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    float currentZoom = mMapView.getCameraPosition().zoom;
                    // Zoom details are logged only above zoom level 4.
                    if (!(currentZoom <= 4)) {
                        AppUtils.printLog("MIN ZOOM", "Max Zoom:" + mMapView.getMaxZoomLevel());
                        AppUtils.printLog("MAX ZOOM", "Min Zoom:" + mMapView.getMinZoomLevel());
                        AppUtils.printLog("Current Zoom Level:", "currentZoom:" + mMapView.getCameraPosition().zoom);
                    }
                }
            });
        }

        // Adds stores that arrived before the map was ready. setUpMapIfNeeded stored them in
        // arrStores.
        if (arrStores!=null && !arrStores.isEmpty()) {
            addStoreMarkers(arrStores);
        }
    }

    private void enableMyLocation() {
        // Check if location permissions are granted and if so enable the
        // location data layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppUtils.printLog("", "location permission has already been granted. Getting location.");
            if (mMapView != null) {
                mMapView.setMyLocationEnabled(true);
            }
            requestLocationUpdates();
            return;
        }

        // Check if the location access has been granted for Android Mashmallow of above
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        }
        else if (mMapView != null){
            // Access to the location has been granted to the app.
            mMapView.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        }
        else {
            // Display the missing permission error dialog when the fragments resume.
            mPermissionDenied = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            // The flag is cleared so the dialog shows once per denial.
            mPermissionDenied = false;
        }
        else {
            // Updates are requested on every resume because onPause removes them.
            requestLocationUpdates();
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
     * Adds markers to the visible region of the map with stores list.
     */
    private void addMarkersToMapWithBounds() {

        // Markers are kept only for stores inside the visible region. A store is added once when
        // it enters and removed when it leaves. The camera centres on the last store newly added
        // in this pass.
        if (mMapView != null && storesObjectList != null) {
            final LatLngBounds mapBounds = mMapView.getProjection().getVisibleRegion().latLngBounds;
            LatLng center = null;

            for (StoreModel storesModel : storesObjectList) {
                LatLng currentPosition = new LatLng(storesModel.getLatitude(),
                        storesModel.getLongitude());

                if (mapBounds.contains(currentPosition)) {
                    if (!visibleMarkers.containsKey(storesModel.getId())) {
                        center = new LatLng(storesModel.getLatitude(),
                                storesModel.getLongitude());
                        String details = storesModel.getAddress() + ", " + storesModel.getCity() +
                                    ", " + storesModel.getState() + ", " + storesModel.getZip();

                        MarkerOptions options = new MarkerOptions()
                                .position(center)
                                .title(storesModel.getStore_name())
                                .snippet(details)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
                        visibleMarkers.put(storesModel.getId(), mMapView.addMarker(options));
                    }
                } else if (visibleMarkers.containsKey(storesModel.getId())) {
                    // The marker is removed from the map first, then from the lookup, so no map
                    // marker is left untracked.
                    visibleMarkers.get(storesModel.getId()).remove();
                    visibleMarkers.remove(storesModel.getId());
                }
            }

            if (center != null) {
                CameraPosition position = new CameraPosition.Builder().target(center).zoom(8).build();
                mMapView.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                mMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 8));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flurry Analytics
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Flurry Analytics
        FlurryAgent.onEndSession(this);
    }

    /**
     * This method requests location updates based on location criteria
    */
    private void requestLocationUpdates() {

        // The provider is chosen once per activity. An enabled provider is preferred, falling back
        // to the best one overall.
        if (locationManager==null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Use the best provider, preferring an enabled one
            provider = locationManager.getBestProvider(criteria, false);
            if (!TextUtils.isEmpty(locationManager.getBestProvider(criteria, true))) {
                provider = locationManager.getBestProvider(criteria, true);
            }
        }

        // first try to load the stored user location
        if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
            getStores(AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation);
        }
        // otherwise request location updates
        else if (locationManager != null && AppUtils.isLocationEnabled(locationManager)) {
                try {
                    // Without the location permission this throws SecurityException. The exception
                    // is logged and no updates are registered.
                    locationManager.requestLocationUpdates(provider, 1800000, 10000, this); // 30 minutes and 10 km
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * With no network, stores are never requested and a dialog is shown instead. With network,
     * results come back through notify.
     */
    private void getStores(Location location) {
        if (AppUtils.isNetworkAvailable(this)) {
            new StoresManager(this, this).getStoresByAdId("" + dealItem.getAd_id(), location);
        }
        else {
            AppUtils.showNetworkDialog(this);
        }
    }

    /**
     * This method keeps the stores list and adds the store markers, loading the map first if needed
     */
    private void setUpMapIfNeeded(ArrayList<StoreModel> storeModels)
    {
        // Stored so onMapReady can add these markers if the map is not ready yet.
        arrStores = storeModels;
        if (mMapView == null)
        {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
            supportMapFragment.getMapAsync(this);
        }
        else {
            addStoreMarkers(storeModels);
        }
    }

    /**
     * This method adds store markers on the map based on the stores list
     */
    private void addStoreMarkers(ArrayList<StoreModel> storeModels) {
        // The list and the map are cleared first so they mirror only the latest stores response.
        adapter.clear();
        if (mMapView != null) {
            mMapView.clear();
        }
        for (int i = 0; i < storeModels.size(); i++) {
            StoreModel storesModel = storeModels.get(i);
            adapter.add(storesModel);
            LatLng currentPosition = new LatLng(storesModel.getLatitude(),
                    storesModel.getLongitude());
            String details = storesModel.getAddress() + ", " + storesModel.getCity() +
                    ", " + storesModel.getState() + ", " + storesModel.getZip();
            if (mMapView != null) {
                mMapView.addMarker(new MarkerOptions()
                        .position(currentPosition)
                        .title(storesModel.getStore_name())
                        .snippet(details)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
            }
        }
        // Called with null because this is not a click. The camera recenters once the markers are
        // in place.
        onMapRecenterButtonClicked(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * This call back method is called when the top button is clicked
     * it closes the screen
     */
    public void onTopButtonClicked(View view)
    {
        finish();
    }

    /**
     * This call back method is called when Map button is clicked
     * shows the map and hides the stores list
     */

    public void onMapButtonClicked(View view)
    {
        mapButton.setTextColor(getResources().getColor(R.color.map_button_select));
        listButton.setTextColor(getResources().getColor(R.color.gray));
        mapLayout.setVisibility(View.VISIBLE);
        storesListView.setVisibility(View.GONE);
    }

    /**
     * This call back method is called when List button is clicked
     * shows the stores list and hides the map
     */
    public void onListButtonClicked(View view)
    {
        listButton.setTextColor(getResources().getColor(R.color.map_button_select));
        mapButton.setTextColor(getResources().getColor(R.color.gray));
        mapLayout.setVisibility(View.GONE);
        storesListView.setVisibility(View.VISIBLE);
    }

    /**
     * This call back method is called when the ReCenter TextView is clicked in the Where To Buy screen
     * it centers the Map on the current location
     */
    public void onMapRecenterButtonClicked(View view)
    {
        // currentLocation is resolved only once. The stored user location is tried first,
        // otherwise 0,0 is used. It is replaced only by onLocationChanged.
        if(currentLocation == null) {
            if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
                currentLocation = new LatLng(AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLatitude(), AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLongitude());
            } else {
                currentLocation = new LatLng(0.0, 0.0);
            }
        }

        if (mMapView != null) {
            CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngZoom(currentLocation, MAP_ZOOM);
            // Animates to MAP_ZOOM over 2000 ms with no completion callback.
            mMapView.animateCamera(cameraPosition, 2000, null);
        }
    }

    /**
     * This method is called when the Buy Online button is clicked in the Where To Buy screen
     * it loads the url of Web site in the default browser of the device
     */
    public void onBuyOnlineButtonClicked(View view)
    {
        if(!TextUtils.isEmpty(dealItem.getOnline_store_url())) {
            Uri uri = Uri.parse(dealItem.getOnline_store_url());
            // NEW_TASK opens the URL in the browser's own task.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            AppUtils.logFlurryEvent(WhereToBuyActivity.class.getCanonicalName(), "Buy Online Button Cicked", "");
            // Get the shared instance of the GoogleAnalytics object.
            TheApp application = (TheApp) getApplication();
            // Get Tracker.
            Tracker mTracker = application.getDefaultTracker();
            Map<String, String> event = new HashMap<>();
            if (AppUtils.mCurrentUser != null) {
                // The app user id is attached only when a user is signed in.
                event.put("flurry_appuser_id", "Appuser id is : " + AppUtils.mCurrentUser.getAppuser_id());
            }
            event.put("flurry_event", "Buy Online Button Cicked");
            mTracker.send(event);
        }
    }

    /**
     * Receives the stores list and sets up the map with it
     */
    @Override
    public void notify(Object type, Object data) {
        // The cast only checks that data is an ArrayList. Element types fail later, on read, if
        // they are not StoreModel.
        ArrayList<StoreModel> storeModels = (ArrayList<StoreModel>) data;
        if (storeModels != null) {
            setUpMapIfNeeded(storeModels);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location!=null) {
            // Every location change updates the recenter target and fetches stores again.
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            getStores(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }
}
