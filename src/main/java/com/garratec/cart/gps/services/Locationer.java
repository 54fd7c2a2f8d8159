/*
 * Reacts to each location fix by refreshing GPS tuning values from stored JSON into AppConstants,
 * and then decides whether to look for nearby stores. When the feature is active, a fix qualifies
 * on the first run, or once the push delay has passed since the persisted initial location. A
 * qualifying fix runs a background request for stores around it. When the response is non-empty,
 * the closest store inside the geofence is chosen, a push is sent, and the persisted location and
 * the sent-today flag are updated. The field lastKnowLocation and the persisted initial location
 * are shared across these steps and must change together.
 */
package com.garratec.cart.gps.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garratec.cart.managers.NearbyLocationPushManager;
import com.garratec.cart.models.ChildFilter;
import com.garratec.cart.services.NetworkUnavailableException;
import com.garratec.cart.services.NotHttpOkMethodResponseException;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Locationer implements LocationListener, DataNotifier {

    private static final String DEBUG_TAG = "Locationer";
    /**
     * Receives UPDATE_GPS_PARAMETERS when the timer or distance changes and STOP_LOCATION_SERVICE
     * when the feature is inactive.
     */
    private DataNotifier notifier;
    private Context context;
    /**
     * Last location used for the nearby store check.
     */
    private Location lastKnowLocation;

    /**
     * Both arguments are kept as given; context is used for preferences, toasts and the push
     * manager.
     */
    public Locationer(Context context, DataNotifier notifier) {
        this.context = context;
        this.notifier = notifier;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored entirely, so no settings are refreshed and nothing is stopped.
        if (location != null) {
            String _parameters = AppUtils.getGPSParameter(context);
            if (!TextUtils.isEmpty(_parameters)) {
                try {
                    // getString throws on a missing key; the catch below then leaves the values
                    // assigned before that key as updated and those after it unchanged.
                    JSONObject jsonObject = new JSONObject(_parameters);
                    AppConstants.GPS_NEARBY_NOTIFY_ACTIVE = jsonObject.getString("active").equalsIgnoreCase("1");
                    AppConstants.GPS_NEARBY_NOTIFY_DAYS = (TextUtils.isEmpty(jsonObject.getString("days"))) ? AppConstants.GPS_NEARBY_NOTIFY_DAYS : jsonObject.getString("days");
                    // An empty speed falls back to 80, and an empty days value keeps the current
                    // days string.
                    AppConstants.GPS_SPEED = (TextUtils.isEmpty(jsonObject.getString("speed"))) ? 80.0f : Float.parseFloat(jsonObject.getString("speed"));
                    AppConstants.GEO_FENCE_RADIUS = Float.parseFloat(jsonObject.getString("gf_radius"));
                    AppConstants.PUSH_LIMIT_PER_DAY = Integer.parseInt(jsonObject.getString("push_limit"));
                    // An empty push_delay defaults to 2 hours; for example "2" becomes 2 *
                    // 3,600,000 = 7,200,000 ms on the next line.
                    AppConstants.PUSH_DELAY = (TextUtils.isEmpty(jsonObject.getString("push_delay"))) ? 2.0 : Double.parseDouble(jsonObject.getString("push_delay"));
                    // hours to milliseconds
                    AppConstants.PUSH_DELAY = AppConstants.PUSH_DELAY * 1000 * 60 * 60;

                    long new_time = Long.parseLong(jsonObject.getString("timer"));
                    long new_distance = Long.parseLong(jsonObject.getString("distance"));

                    // The notifier is told only on a real change, so repeated identical settings
                    // do not make it re-register updates.
                    if (new_time != AppConstants.GPS_MIN_UPDATE_TIME || new_distance != AppConstants.GPS_MIN_UPDATE_DISTANCE) {
                        AppConstants.GPS_MIN_UPDATE_TIME = new_time;
                        AppConstants.GPS_MIN_UPDATE_DISTANCE = new_distance;
                        notifier.notify(AppConstants.UPDATE_GPS_PARAMETERS, "");
                    }

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            if (AppConstants.GPS_NEARBY_NOTIFY_ACTIVE) {
                // The first fix seeds both the in-memory and the persisted initial location. Every
                // later fix measures the push delay from the persisted one.
                if (lastKnowLocation == null) {
                    lastKnowLocation = location;
                    AppUtils.setUserInitialLocation(context, lastKnowLocation);
                }

                // This is a reference comparison; it is false only while the field still holds
                // this very fix object, as right after seeding, or when nothing is persisted yet.
                boolean _lastKnownLocationAlreadyChanged = AppUtils.getUserInitialLocation(context) != null && lastKnowLocation != location;

                if (_lastKnownLocationAlreadyChanged) {
                    lastKnowLocation = AppUtils.getUserInitialLocation(context);
                }
                // Both times are epoch milliseconds from Location.getTime, so the difference
                // compares directly with PUSH_DELAY in ms.
                long timeDiff = location.getTime() - lastKnowLocation.getTime();

                AppUtils.printLog("", "Server time: " + timeDiff);

                // The fix time is formatted in the device time zone only for the log and the toast
                // below.
                TimeZone timeZone = Calendar.getInstance().getTimeZone();
                Log.d("Time zone: ", timeZone.getDisplayName());

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

                sdf.setTimeZone(timeZone);

                String date = sdf.format(new Date(location.getTime()));

                AppUtils.printLog("", "Time: " + date);

                Toast.makeText(context, "currentLocationTime : " + date, Toast.LENGTH_LONG).show();

                // A store check runs on a seeding fix or when nothing is persisted; otherwise it
                // waits until, for example, 7,200,000 ms have passed since the persisted location.
                if (_lastKnownLocationAlreadyChanged == false || timeDiff >= AppConstants.PUSH_DELAY) {
                    updateUserLocationToNotify(location);
                }

            } else {
                // With the feature inactive, every non-null fix asks the notifier to stop the
                // service.
                notifier.notify(AppConstants.STOP_LOCATION_SERVICE, "");
            }
        }
    }

    /**
     * All gates must pass before any request: speed at or below GPS_SPEED, no notification sent
     * today, allowed weekday, push registration, user token and network.
     */
    private void updateUserLocationToNotify(final Location location) {
        try {
            if (location.getSpeed() <= AppConstants.GPS_SPEED && !AppUtils.isNotificationSentToday(context)) {
                // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 indexes arrDays from 0 to 6;
                // the days setting is matched with a substring test.
                if (!TextUtils.isEmpty(AppConstants.GPS_NEARBY_NOTIFY_DAYS) && AppConstants.GPS_NEARBY_NOTIFY_DAYS.contains(AppConstants.arrDays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1])) {
                    String registrationId = AppUtils.getRegistrationId(context.getApplicationContext());
                    String tokenId = AppUtils.getCurrentUserToken(context);
                    if (!TextUtils.isEmpty(registrationId) && !registrationId.equalsIgnoreCase("no_token") && !TextUtils.isEmpty(tokenId) && AppUtils.isNetworkAvailable(context)) {
                        Toast.makeText(context, "getting stores...", Toast.LENGTH_SHORT).show();
                        // An empty cached zip code is replaced with a fixed default inside the
                        // task.
                        getNearbyStoresByLocation(AppUtils.getInstance(context.getApplicationContext()).mZipCode, location);
                    }
                }
            }
        } catch (Throwable exp) {
            AppUtils.printLog("Devon", exp.getMessage());
            Toast.makeText(context, "updateUserLocationToNotify#Exception...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread from onPostExecute; any parse failure is caught here and only shown as
     * a toast.
     */
    private void checkNearbyStoresAndNotify(String serverResponse, Location location, boolean allowOnlyOnSpeed) {
        try {
            Toast.makeText(context, "checking nearby stores...", Toast.LENGTH_SHORT).show();
            if (!TextUtils.isEmpty(serverResponse)) {
                JSONObject rootObject = new JSONObject(serverResponse);
                JSONArray jsonArray = rootObject.getJSONArray("stores");
                if (jsonArray != null && jsonArray.length() > 0) {
                    Toast.makeText(context, "local stores available...", Toast.LENGTH_SHORT).show();
                    Gson gson = new Gson();
                    ArrayList<ChildFilter> storeList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        storeList.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), ChildFilter.class));
                    }

                    //Measuring fence distance in MILES. Therefore GEO_FENCE_RADIUS is converted from metres to KM and then into MILES.
                    double GEO_FENCE_DISTANCE = AppConstants.GEO_FENCE_RADIUS / 1000.0F * AppConstants.KM_TO_MILES_MULITPLIER;
                    // Stores outside the fence are skipped, so this can be null and then nothing
                    // is sent or saved.
                    ChildFilter closestStore = closestStore(GEO_FENCE_DISTANCE, storeList);
                    if (closestStore != null) {
                        // On a hit, the fix becomes the new baseline, persisted so the next push
                        // delay is measured from here, and today is marked sent, which blocks the
                        // gate in updateUserLocationToNotify.
                        lastKnowLocation = location;
                        // This class is passed as the push manager's notifier, so its callbacks
                        // reach the empty notify at the end of this class.
                        NearbyLocationPushManager locationPushManager = new NearbyLocationPushManager(context, this);
                        locationPushManager.sendCurrentLocation(lastKnowLocation, closestStore.getStore_name());
                        AppUtils.setUserInitialLocation(context, lastKnowLocation);
                        AppUtils.saveNotificationSentToday(context);
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            Toast.makeText(context, "exception in checking stores...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get the store whose distance best matches the target distance
     *
     * @param targetDistance distance in miles we are searching for
     * @param locationList   list of stores to search through
     * @return the closest matching store within the target distance, or null if there is none.
     */
    private ChildFilter closestStore(double targetDistance, ArrayList<ChildFilter> locationList) {
        double closest = Double.MAX_VALUE;
        ChildFilter closestLocation = null;

        for (ChildFilter location : locationList) {
            // The score is truncated to an int, so for example 2.7 and 2.2 both become 2 and the
            // earlier store keeps the spot because the test below is strict.
            double source = (int) Math.abs(((AppConstants.GPS_MIN_UPDATE_DISTANCE / 1000) * AppConstants.KM_TO_MILES_MULITPLIER) - location.getDistance() - targetDistance);
            // Only stores whose reported distance is within the target qualify, whatever their
            // score.
            if (source < closest && location.getDistance() <= targetDistance) {
                closest = source;
                closestLocation = location;
            }
        }

        return closestLocation;
    }


    /**
     * Get nearby stores from the server
     *
     * @param zip zip code of the place
     * @param location the fix to look around
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void getNearbyStoresByLocation(String zip, Location location) {
        GetNearByStoresTask getNearByStores = new GetNearByStoresTask(location);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            /** Run on the thread pool so the task runs in parallel on Android 3.0 and above. */
            getNearByStores.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zip);
        else
            getNearByStores.execute(zip);
    }

    /**
     * Fetches stores for one fix off the UI thread and hands the raw response back to the UI
     * thread through str.
     */
    private class GetNearByStoresTask extends AsyncTask<String, Void, Integer> {
        private String str;
        /**
         * Each task creates its own client.
         */
        private WebServiceClient client = new WebServiceClient();
        private final Location mLocation;

        GetNearByStoresTask(Location location) {
            mLocation = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset on the UI thread before the background work, so an empty str in onPostExecute
            // means no response arrived.
            str = "";
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                String storesData = "";
                String tokenId = AppUtils.getCurrentUserToken(context);

                String url =
                        "/api/get_parent_stores.json?token=[TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LONG]&miles=50&limit=100";

                url = url.replace("[TOKEN]", tokenId);
                // params[0] is the zip passed to execute; an empty one is replaced with a fixed
                // default.
                url = url.replace("[ZIPCODE]", TextUtils.isEmpty(params[0]) ? "92808" : params[0]);
                url = url.replace("[LAT]", "" + mLocation.getLatitude());
                url = url.replace("[LONG]", "" + mLocation.getLongitude());

                storesData = client.doGet(url);
                // str is set before parsing, so a response that later fails JSON parsing still
                // reaches checkNearbyStoresAndNotify.
                str = storesData;

                AppUtils.printLog(DEBUG_TAG, "" + storesData);

                if (!TextUtils.isEmpty(storesData)) {
                    JSONObject jsonObject = new JSONObject(storesData);
                    // The GPS settings and the store list are saved only on a success message, and
                    // the stores only when the array is non-empty.
                    if (jsonObject.getString("message").equals("success")) {
                        if (jsonObject.has("gps")) {
                            AppUtils.saveGPSParameters(context, jsonObject.getJSONObject("gps").toString());
                        }
                        if (jsonObject.getJSONArray("stores").length() > 0) {
                            AppUtils.saveParentStores(context, storesData);
                        }
                    }
                    // Any non-empty response returns 1, even when the message is not success.
                    return 1;
                } else
                    return -1;
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
                return -1;
            } catch (NotHttpOkMethodResponseException e) {
                e.printStackTrace();
                return -1;
            } catch (Exception exp) {
                exp.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The result code is ignored; only a non-empty response triggers the check.
            if (!TextUtils.isEmpty(str)) {
                checkNearbyStoresAndNotify(str, mLocation, true);
            }
        }
    }

    /**
     * Provider events are ignored; only fixes drive this class.
     */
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
    public void notify(Object key, Object value) {

    }
}
