/*
 * Sends the device's location and push-notification events to a web service in the background. A
 * caller builds the manager with a Context, then calls sendCurrentLocation or logPushEvent. Each
 * call starts a new AsyncTask that reads the user token through AppUtils, builds a GET URL with
 * query parameters and passes it to a WebServiceClient. Each task counts a non-empty response body
 * as success, and no result is passed back to the caller. The store name sits in a field between
 * the call and the task, so a second call made before the first task runs replaces it.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.garratec.cart.services.NetworkUnavailableException;
import com.garratec.cart.services.NotHttpOkMethodResponseException;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;

import java.net.URLEncoder;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NearbyLocationPushManager {
    public static final String TAG = NearbyLocationPushManager.class.getName();

    private WebServiceClient client;
    private Context context;
    /**
     * Written on the caller's thread by sendCurrentLocation and read later on the worker thread.
     * If it is null, URLEncoder.encode throws, the catch-all handler takes it, and that task's
     * result is null.
     */
    private String storeName;

    public NearbyLocationPushManager(Context context, DataNotifier dataNotifier) {

        this.context = context;
        client = new WebServiceClient();
    }

    public NearbyLocationPushManager(Context context) {

        this.context = context;
        client = new WebServiceClient();
    }

    /**
     * Stores the store name first because SendCurrentLocationTask reads the field rather than
     * taking it as a parameter.
     */
    public void sendCurrentLocation(Location location, String storeName) {
        this.storeName = storeName;

        SendCurrentLocationTask sendCurrentLocationTask = new SendCurrentLocationTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Android 3.0 and above: run on the shared thread pool
            sendCurrentLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
        } else {
            sendCurrentLocationTask.execute(location);
        }
    }

    /**
     * The six strings are passed by position; the task reads them as params[0] through params[5]
     * and appends them to the query exactly as given.
     */
    public void logPushEvent(String eventType, String pushId, String adId, String currentLatitude, String currentLongitude, String serverEventtime) {
        LogPushEventTask logPushEventTask = new LogPushEventTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Android 3.0 and above: run on the shared thread pool
            logPushEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventType, pushId, adId, currentLatitude, currentLongitude, serverEventtime);
        } else {
            logPushEventTask.execute(eventType, pushId, adId, currentLatitude, currentLongitude, serverEventtime);
        }
    }

    /**
     * Returns 1 when the response body is non-empty and -1 when it is empty or any exception is
     * thrown. There is no onPostExecute override, so the result goes unused.
     */
    private class LogPushEventTask extends AsyncTask<String, Void, Integer> {
        private String responseString = "";
        /**
         * Each task creates its own client instead of using the manager's field.
         */
        private WebServiceClient client = new WebServiceClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(String... params) {
            try {

                String userToken = AppUtils.getCurrentUserToken(context);

                StringBuilder builder = new StringBuilder();
                // Unlike the nearby-location URL, this one adds the "?" itself before token=.
                builder.append(AppConstants.UPDATE_PUSH_NEARBY_URL + "?token=" + userToken + "&event_type=" + params[0] + "&push_id=" + params[1] + "&ad_id=" + params[2] + "&lat=" + params[3] + "&long=" + params[4] + "&event_time=" + params[5]);
                responseString = client.doGet(builder.toString());

                if (!TextUtils.isEmpty(responseString)) {
                    return 1;
                } else {
                    return -1;
                }
            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
            } catch (NotHttpOkMethodResponseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1;
        }
    }

    /**
     * Yields true for a non-empty response and false for an empty one.
     */
    private class SendCurrentLocationTask extends AsyncTask<Location, Void, Boolean> {
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Location... coords) {
            // stays null when the request fails with an exception
            Boolean valid = null;
            try {

                String userToken = AppUtils.getCurrentUserToken(context);

                // Only the first Location passed to execute is used.
                Location coord = coords[0];
                StringBuilder builder = new StringBuilder();
                // Only store_name is URL-encoded; for example, "A & B" becomes "A+%26+B". The
                // numeric Location fields go in as Java's default string form.
                builder.append(AppConstants.GET_PUSH_NEARBY_URL + "token=" + userToken + "&lat=" + coord.getLatitude() + "&long=" + coord.getLongitude() + "&push_token=" + AppUtils.getRegistrationId(context.getApplicationContext()) + "&type=android&speed=" + coord.getSpeed() + "&accuracy=" + coord.getAccuracy() + "&location_update_time=" + coord.getTime() + "&signal_type=" + coord.getProvider() + "&altitude=" + coord.getAltitude() + "&app_version=" + AppUtils.getAppVersionName(context) + "&store_name=" + URLEncoder.encode(storeName, "UTF-8"));
                responseString = client.doGet(builder.toString());
                AppUtils.printLog(TAG, "" + responseString);

                if (!TextUtils.isEmpty(responseString)) {
                    valid = true;
                } else {
                    valid = false;
                }

            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
            } catch (NotHttpOkMethodResponseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return valid;
        }

        /**
         * Runs on the main thread with the Boolean from doInBackground, which may be null, but
         * does nothing with it.
         */
        @Override
        protected void onPostExecute(Boolean isValid) {
            super.onPostExecute(isValid);

        }
    }
}
