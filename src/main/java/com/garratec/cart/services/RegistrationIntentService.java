/*
 * Fetches a GCM registration token and reports it, with device details and the signed-in user's
 * token, to the server's /api/register_device endpoint. The path runs from onHandleIntent to
 * sendRegistrationToServer, which builds the form data and starts AsyncHttpPost; its background
 * step posts the form and its main-thread step reads the reply. The outcome is kept as the
 * "sentTokenToServer" flag in the default SharedPreferences and announced with a local
 * "registrationComplete" broadcast. If anything in onHandleIntent or sendRegistrationToServer
 * throws, the flag is set false and no broadcast is sent.
 */
package com.garratec.cart.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.R;
import com.google.android.gms.iid.InstanceID;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The token request uses the sender id from resources and the "GCM" scope and blocks
            // until it returns; IntentService runs onHandleIntent on a worker thread, so blocking
            // here does not stall the UI.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            sendRegistrationToServer(token);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Mark the token as not sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

    }

    /**
     * Stores the GCM registration token locally and registers the device with the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        // The token is stored before the request is built because google_token below is read back
        // from that storage rather than taken from the parameter.
        AppUtils.storeRegistrationId(getApplicationContext(), token);

        // Concatenating with "" turns a null ANDROID_ID into the string "null" instead of a null
        // map value.
        String device_udid = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        HashMap<String, String> mData = new HashMap<String, String>();

        mData.put("token", AppUtils.mCurrentUser.getToken());
        mData.put("device_udid", device_udid);
        mData.put("google_token", AppUtils.getRegistrationId(getApplicationContext()));
        mData.put("type", AppUtils.isTablet(this));
        mData.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        mData.put("operating_system", Build.VERSION.RELEASE);
        mData.put("app_version", "" + AppUtils.getAppVersionName(RegistrationIntentService.this));
        // Location is optional: without one, lat and long are sent as empty strings, so the form
        // always carries both keys.
        if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
            mData.put("lat", "" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLatitude());
            mData.put("long", "" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLongitude());
        } else {
            mData.put("lat", "");
            mData.put("long", "");
        }
        // execute returns at once and the POST runs on the AsyncTask's thread, so onHandleIntent
        // can finish before the server answers.
        new AsyncHttpPost(mData).execute(new String[]{AppConstants.BASE_URL + "/api/register_device"});
    }


    /**
     * Declared as an inner class so onPostExecute can use the enclosing service as a Context. It
     * form-posts mData to the URL in params[0] and passes the body of a 200 reply, or "" for
     * anything else, on to onPostExecute.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {
        private HashMap<String, String> mData = null;// post data

        /**
         * constructor
         */
        public AsyncHttpPost(HashMap<String, String> data) {
            mData = data;
        }

        /**
         * background
         */
        @Override
        protected String doInBackground(String... params) {
            byte[] result = null;
            // Starting from "" means any exception below leaves the result empty, which
            // onPostExecute treats as a failure.
            String str = "";
            DefaultHttpClient client = (DefaultHttpClient) WebClientDevWrapper.getNewHttpClient();
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                    System.getProperty("http.agent"));
            HttpPost post = new HttpPost(params[0]);// in this case, params[0]
            // is URL
            try {
                // set up post data
                ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                // HashMap iteration order is unspecified, so the order of fields in the posted
                // form is not fixed.
                Iterator<String> it = mData.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    nameValuePair.add(new BasicNameValuePair(key, mData.get(key)));
                }
                post.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));

                HttpResponse response = client.execute(post);
                StatusLine status = response.getStatusLine();
                // Only status 200 counts. A 201 or 204, for example, also yields "" and stores
                // false.
                if (status.getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toByteArray(entity);

                    str = new String(result, HTTP.UTF_8);
                } else {
                    str = "";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }

            // str is non-empty only when a 200 body was read and decoded without an exception.
            return str;
        }

        /**
         * on getting result
         */
        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, after doInBackground returns.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RegistrationIntentService.this);
            // An empty result (a failed post) stores false. The broadcast below is sent either way.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws when "message" is absent, and the catch below stores false.
                    // The comparison ignores case, so "Success" also counts.
                    String success = jsonObject.getString("message");
                    if (success.equalsIgnoreCase("success")) {
                        sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                    } else {
                        sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                }
            } else {
                sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            }
            // The broadcast carries no extras; a receiver has to read the "sentTokenToServer" flag
            // to learn the outcome.
            Intent registrationComplete = new Intent("registrationComplete");
            LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);
        }
    }
}
