/*
 * Loads the user's redeemed ads in a background task and hands them to a DataNotifier as one flat
 * list of DealDetail. The reply holds an ads array of groups, each with its own ads array, and
 * every inner entry is mapped with Gson and appended in order. The started task is returned to the
 * caller, and the result reaches the callback tagged RESULT_TYPE_ADS_LIST.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.services.NetworkUnavailableException;
import com.garratec.cart.services.NotHttpOkMethodResponseException;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyAds Manager makes the API call to server to get the user's ads.
 * Get my ads list API
 */

//API 11 or higher is required here
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyAdsManager {

    public static final String TAG = MyAdsManager.class.getCanonicalName();
    private Activity parentActivity;
    private WebServiceClient client;
    private DataNotifier callBack;

    //Constructor
    public MyAdsManager(Activity context, DataNotifier callBack) {
        parentActivity = context;
        client = new WebServiceClient();
        this.callBack = callBack;
    }

    //Calls API get my ads
    public GetMyAdstItems getMyDeals() {
        // The task is returned after starting, so the caller holds the running AsyncTask and can
        // use its cancel or getStatus.
        GetMyAdstItems getMyDealsTask = new GetMyAdstItems();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getMyDealsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            getMyDealsTask.execute();
        }

        return getMyDealsTask;
    }


    //Task for getting all ads list
    //Parameters: None
    //Result: Boolean true or false
    public class GetMyAdstItems extends AsyncTask<String, Void, Boolean> {
        /**
         * Null until a non-empty body arrives, and the callback then receives null.
         */
        private ArrayList<DealDetail> adsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String result = client.doGet(
                        "/api/get_redeemed_ads?token=[USER_TOKEN]".replace("[USER_TOKEN]",
                                AppUtils.mCurrentUser.getToken()));

                AppUtils.printLog(TAG, "Response for get_my_ads "
                        + result);

                //Result from server
                if (!TextUtils.isEmpty(result)) {

                    adsList = new ArrayList<DealDetail>();

                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray parentJsons = jsonObject.getJSONArray("ads");


                    // Groups are flattened: two groups with 2 and 3 inner ads give a list of 5
                    // entries.
                    for (int i = 0; i < parentJsons.length(); i++) {
                        JSONObject object = parentJsons.getJSONObject(i);

                        JSONArray jsonArray = object.getJSONArray("ads");

                        Gson gson = new Gson();

                        for (int j = 0; j < jsonArray.length(); j++) {

                            JSONObject obj = jsonArray.getJSONObject(j);

                            DealDetail deal = gson.fromJson(obj.toString(),
                                    DealDetail.class);

                            adsList.add(deal);
                        }
                    }
                } else
                    return false;

                //Returning true as the API call succeeded
                return true;

            } catch (JSONException e) {
                // Each failure type is printed and logged as an Error event, and the method then
                // returns false.
                e.printStackTrace();
                AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(), "Error", e.getMessage());
            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
                AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(), "Error", e.getMessage());
            } catch (NotHttpOkMethodResponseException e) {
                e.printStackTrace();
                AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(), "Error", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logFlurryEvent(HealthyDealsActivity.class.getCanonicalName(), "Error", e.getMessage());
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is passed whatever the result. It may be partly filled if an entry failed
            // to parse.
            super.onPostExecute(result);

            //Passing to callback
            callBack.notify("RESULT_TYPE_ADS_LIST", adsList);
        }
    }
}
