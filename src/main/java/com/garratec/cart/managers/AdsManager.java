/*
 * Fetches ad and deal data from the web service on background AsyncTasks and hands each parsed
 * result to the DataNotifier given at construction. Each public method stores any input its task
 * needs in a manager field, creates a fresh task, and runs it on the thread pool executor, or with
 * execute() on older releases. Each task builds a relative URL with the current user's token,
 * calls WebServiceClient.doGet off the main thread, and parses the JSON with org.json and Gson. It
 * then reports on the main thread in onPostExecute under a string key. Failures are caught and
 * logged, and the callback then receives null or default values.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.models.AdAction;
import com.garratec.cart.models.CompletedAction;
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
 * TargetApi keeps lint quiet about executeOnExecutor, which needs API 11; every call to it is also
 * guarded by a runtime SDK check. The location field is shared by all tasks and read when a task
 * runs, not when it is created, so a later call can change what an earlier, still-running task
 * sees. Each ad-info task keeps the showDialog value it was created with.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AdsManager {

    /**
     * Log tag passed to AppUtils.printLog along with each raw response.
     */
    public static final String TAG = AdsManager.class.getCanonicalName();

    /**
     * Receives each task's result under a string key. Three of the four tasks skip the notify when
     * it is null.
     */
    private DataNotifier callBack;
    /**
     * Supplies the application context for AppUtils and the window that the progress dialogs
     * attach to.
     */
    private Activity parentActivity;
    /**
     * One client is shared by every task this manager starts, and those tasks may run at the same
     * time on the thread pool.
     */
    private WebServiceClient client;
    /**
     * Set by both getDealsItems overloads on the calling thread, and overwritten from a background
     * thread by GetStorePendingAdsTask.
     */
    private Location location;
    /**
     * Used only to hand the flag to the next GetActionsByAdIdTask through that task's field
     * initializer.
     */
    private boolean showDialog;


    /**
     * Only creates the shared client. No request is made until one of the get methods is called.
     */
    public AdsManager(Activity activity, DataNotifier callBack) {
        this.parentActivity = activity;
        client = new WebServiceClient();
        this.callBack = callBack;
    }

    /**
     * this method gets healthy deals items
     *
     * @param parentStoreId parent store id to filter by, may be empty
     * @param tagIds        tag ids to filter by, may be empty
     * @param location      location
     * @return AsyncTask
     */
    public GetDealstItemsTask getDealsItems(String parentStoreId, String tagIds, Location location) {
        // Outside the simulator the task dereferences this location for lat and long. A null value
        // throws inside doInBackground, is caught, and the callback receives a null list.
        this.location = location;
        GetDealstItemsTask task = new GetDealstItemsTask();
        // Both strings are passed even when empty, so doInBackground always takes its filtered
        // branch for this overload and reads params[0] and params[1].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentStoreId, tagIds);
        else
            task.execute(parentStoreId, tagIds);
        // The running task is returned so the caller can cancel it or check its status.
        return task;
    }

    /**
     * this method gets healthy deal items
     *
     * @param location location
     * @return AsyncTask
     */
    public GetDealstItemsTask getDealsItems(Location location) {
        this.location = location;
        GetDealstItemsTask task = new GetDealstItemsTask();
        // No arguments means params has length zero, so doInBackground takes the branch that adds
        // no store or tag filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
        return task;
    }

    /**
     * Gets the ad info with the given ad_id
     *
     * @param adId       ad_id of th ad whose info is required
     * @param showDialog show progress dialog or not while fetching the data
     */
    public void getAdInfoWithAdId(String adId, boolean showDialog) {
        // The task created below keeps this value, so a later call does not change it.
        this.showDialog = showDialog;
        // The new task copies showDialog during construction, before it is started here.
        GetActionsByAdIdTask task = new GetActionsByAdIdTask();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adId);
        else
            task.execute(adId);
    }

    /**
     * Gets the pending actions of the ad with the given ad_id.
     *
     * @param adId ad_id of the ad whose pending actions are required.
     */
    public void getPendingActionsWithAdId(String adId) {
        // This task does not use showDialog or location, and it shows no dialog.
        GetPendingActionsByAdIdTask task = new GetPendingActionsByAdIdTask();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adId);
        else
            task.execute(adId);
    }

    /**
     * Gets the list of pending ads for the user
     */
    public void getPendingAds() {
        // Takes no arguments. The task reads the location from AppUtils itself and always shows a
        // dialog.
        GetStorePendingAdsTask task = new GetStorePendingAdsTask();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * this method gets healthy deals items
     */
    public class GetDealstItemsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Stays null if the request fails or returns an empty body. Otherwise it is created before
         * parsing starts, so a later parse error can leave it partly filled.
         */
        private ArrayList<DealDetail> adsList;
        /**
         * Keeps its default of 0 when the response has no rate_promote key or the request fails.
         */
        private int ratePromote;

        public GetDealstItemsTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The default zip code is written into the shared AppUtils instance, so later
                // requests that read mZipCode get it too.
                if (TextUtils.isEmpty(AppUtils.getInstance(parentActivity.getApplicationContext()).mZipCode)) {
                    AppUtils.getInstance(parentActivity.getApplicationContext()).mZipCode = "92808";
                }

                String url;
                String res;
                // A non-empty params array only comes from the two-argument overload, which always
                // passes exactly two strings.
                if (params != null && params.length != 0) {
                    // The simulator branch ignores the location field and mZipCode and sends fixed
                    // values.
                    if (AppUtils.isSimulator()) {
                        url = "/api/get_ads?token=[USER_TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LNG]&miles=50&limit=100&type=1";
                        res = url.replace("[USER_TOKEN]", AppUtils.mCurrentUser.getToken())
                                .replace("[ZIPCODE]", "92808")
                                .replace("[LAT]", "37.422006") // fixed coordinates on the simulator
                                .replace("[LNG]", "-122.084095");
                        // Filters are appended only when non-empty, as raw text. For example,
                        // params[0] "12" adds "&parent_store_id=12" after "type=1".
                        if (!TextUtils.isEmpty(params[0])) {
                            res = res + "&parent_store_id=" + params[0];
                        }
                        if (!TextUtils.isEmpty(params[1])) {
                            res = res + "&tag_ids=" + params[1];
                        }
                        res = client.doGet(res);
                    } else {
                        url = "/api/get_ads?token=[USER_TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LNG]&miles=50&limit=100&type=1";
                        // Latitude and longitude become strings through double concatenation. For
                        // example, 33.5 becomes "33.5".
                        res = url.replace("[USER_TOKEN]", AppUtils.mCurrentUser.getToken())
                                .replace("[ZIPCODE]", AppUtils.getInstance(parentActivity.getApplicationContext()).mZipCode)
                                .replace("[LAT]", location.getLatitude() + "")
                                .replace("[LNG]", location.getLongitude() + "");
                        if (!TextUtils.isEmpty(params[0])) {
                            res = res + "&parent_store_id=" + params[0];
                        }
                        if (!TextUtils.isEmpty(params[1])) {
                            res = res + "&tag_ids=" + params[1];
                        }
                        res = client.doGet(res);
                    }
                } else {
                    if (AppUtils.isSimulator()) {
                        url = "/api/get_ads?token=[USER_TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LNG]&miles=50&limit=100&type=1";
                        res = url.replace("[USER_TOKEN]", AppUtils.mCurrentUser.getToken())
                                .replace("[ZIPCODE]", "92808")
                                .replace("[LAT]", "37.422006") // fixed coordinates on the simulator
                                .replace("[LNG]", "-122.084095");
                        res = client.doGet(res);
                    } else {
                        url = "/api/get_ads?token=[USER_TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LNG]&miles=50&limit=100&type=1";
                        res = url.replace("[USER_TOKEN]", AppUtils.mCurrentUser.getToken())
                                .replace("[ZIPCODE]", AppUtils.getInstance(parentActivity.getApplicationContext()).mZipCode)
                                .replace("[LAT]", location.getLatitude() + "")
                                .replace("[LNG]", location.getLongitude() + "");
                        res = client.doGet(res);
                    }
                }

                AppUtils.printLog(TAG, "Response for get_ads " + res);
                // An empty response skips parsing and falls through to return false, leaving
                // adsList null.
                if (!TextUtils.isEmpty(res)) {
                    adsList = new ArrayList<>();
                    JSONObject mainObject = new JSONObject(res);
                    // The in-house ad is added first and only when active. With an active in_house
                    // object and three entries in ads, the list has four items and the in-house ad
                    // is at index 0.
                    if (mainObject.has("in_house")) {
                        JSONObject inHouseAdObject = mainObject.getJSONObject("in_house");
                        if (inHouseAdObject.getBoolean("active")) {
                            DealDetail unpromotedStoreDeal = new DealDetail();
                            unpromotedStoreDeal.setAd_id(inHouseAdObject.getInt("id"));
                            unpromotedStoreDeal.setTitle(inHouseAdObject.getString("title"));
                            unpromotedStoreDeal.setLink(inHouseAdObject.getString("link"));
                            unpromotedStoreDeal.setImage(inHouseAdObject.getString("image"));
                            // Inside the active check this always stores "1".
                            unpromotedStoreDeal.setActive(inHouseAdObject.getBoolean("active") ? "1" : "0");
                            unpromotedStoreDeal.setInHouseAd(true);
                            adsList.add(unpromotedStoreDeal);
                        }
                    }
                    // The ads array is required. If it is missing, JSONException is thrown after
                    // adsList exists, so the callback gets a list that may hold only the in-house
                    // ad.
                    JSONArray jsonArray = mainObject.getJSONArray("ads");
                    Gson gson = new Gson();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each entry is converted back to a string so Gson can map its keys onto
                        // DealDetail fields.
                        DealDetail detailItems = gson.fromJson(jsonArray.getJSONObject(i).toString(), DealDetail.class);
                        detailItems.setInHouseAd(false);
                        adsList.add(detailItems);
                    }

                    if (mainObject.has("rate_promote")) {
                        ratePromote = mainObject.getInt("rate_promote");
                    }
                    return true;
                }
            } catch (JSONException e) {
                // All four catch blocks do the same thing: print the stack trace and report the
                // message through AppUtils under the HealthyDealsActivity name.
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
            // Reached on an empty response or any caught exception.
            return false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result flag is not checked. The list and the rate are sent as two notifications
            // in that order, so a listener sees the list before the rate.
            callBack.notify("RESULT_TYPE_ADS_LIST", adsList);
            callBack.notify("RESULT_TYPE_RATE_PROMOTE", ratePromote);
        }
    }

    /**
     * Gets the actions of the ad with the given ad_id
     */
    private class GetActionsByAdIdTask extends AsyncTask<String, Void, Boolean> {

        private DealDetail item;
        private ProgressDialog progressDialog;
        /**
         * Field initializers run when getAdInfoWithAdId constructs the task, so this captures the
         * flag at that moment.
         */
        private final boolean showDialog = AdsManager.this.showDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showDialog) {
                // ProgressDialog.show already displays the dialog. The calls below make it
                // non-cancelable, so the user cannot dismiss it while the request runs.
                progressDialog = ProgressDialog.show(parentActivity, "Please wait!", "Getting Ad Info...", true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMax(100);
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The ad id is substituted before the token. A null adId makes String.replace
                // throw, which is caught, and item stays null.
                String url = "/api/get_ad_info?token=[TOKEN]&ad_id=[AD_ID]".replace("[AD_ID]", params[0]).replace("[TOKEN]", AppUtils.mCurrentUser.getToken());
                String res = client.doGet(url);
                AppUtils.printLog(TAG, "Response for Actions " + res);

                if (!TextUtils.isEmpty(res)) {
                    JSONObject object = new JSONObject(res);
                    // Any message other than "success", ignoring case, returns false with item
                    // still null.
                    if (object.getString("message").equalsIgnoreCase("success")) {
                        JSONObject dataObject = object.getJSONObject("data");
                        Gson gson = new Gson();
                        // The ad object is required. The arrays that follow are optional because
                        // optJSONArray returns null for a missing key.
                        item = gson.fromJson(dataObject.getJSONObject("ad").toString(), DealDetail.class);
                        JSONArray actionsArray = dataObject.optJSONArray("actions");
                        // A missing or empty array leaves the item's actions as Gson set them from
                        // the ad object.
                        if (actionsArray != null && actionsArray.length() > 0) {
                            ArrayList<AdAction> adActionList = new ArrayList<>();
                            for (int i = 0; i < actionsArray.length(); i++) {
                                adActionList.add(gson.fromJson(actionsArray.getJSONObject(i).toString(), AdAction.class));
                            }
                            item.setActions(adActionList);
                        }
                        JSONArray barcodesArray = dataObject.optJSONArray("barcodes");
                        if (barcodesArray != null && barcodesArray.length() > 0) {
                            String[] barcodes = new String[barcodesArray.length()];
                            for (int i = 0; i < barcodesArray.length(); i++) {
                                // Each barcode entry must be an object with a barcode key. For
                                // example, [{"barcode":"A"},{"barcode":"B"}] becomes {"A","B"}.
                                barcodes[i] = barcodesArray.getJSONObject(i).getString("barcode");
                            }
                            item.setBarcodes(barcodes);
                        }
                        JSONArray tagsArray = dataObject.optJSONArray("tags");
                        if (tagsArray != null && tagsArray.length() > 0) {
                            Integer[] tags = new Integer[tagsArray.length()];
                            for (int i = 0; i < tagsArray.length(); i++) {
                                // Each tag entry must be an object with a numeric tag key.
                                tags[i] = tagsArray.getJSONObject(i).getInt("tag");
                            }
                            item.setTags(tags);
                        }
                        JSONArray offersArray = dataObject.optJSONArray("offers");
                        if (offersArray != null && offersArray.length() > 0) {
                            ArrayList<DealDetail.DealOffers> offersArrayList = new ArrayList<>();
                            for (int i = 0; i < offersArray.length(); i++) {
                                offersArrayList.add(new Gson().fromJson(offersArray.getJSONObject(i).toString(), DealDetail.DealOffers.class));
                            }
                            item.setOffers(offersArrayList);
                        }

                        // The reviews object is required. getJSONObject throws JSONException when
                        // it is missing, and the callback then gets a null item.
                        JSONObject reviewsJSONObject = dataObject.getJSONObject("reviews");
                        if (reviewsJSONObject != null) {
                            DealDetail.Review reviewsList = new Gson().fromJson(reviewsJSONObject.toString(), DealDetail.Review.class);
                            item.setReviews(reviewsList);
                        }
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
            } catch (NotHttpOkMethodResponseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // The try block absorbs a window that is no longer attached.
                if (showDialog)
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On any failure item is null, so the AD_INFO listener has to handle null.
            if (callBack != null)
                callBack.notify("AD_INFO", item);
        }
    }

    /**
     * Gets the pending actions of the ad with the given ad_id
     */
    private class GetPendingActionsByAdIdTask extends AsyncTask<String, Void, Integer> {

        /**
         * Null on failure or an empty body. Otherwise it holds one CompletedAction per element of
         * the data array.
         */
        private ArrayList<CompletedAction> completedActionsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Uses the same endpoint as GetStorePendingAdsTask, but with an ad_id instead of
                // coordinates.
                String url = "/api/get_pending_ads?token=[USER_TOKEN]&ad_id=[AD_ID]".replace("[USER_TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[AD_ID]", params[0]);
                String res = client.doGet(url);
                AppUtils.printLog(TAG, "Response for Copleted Actions " + res);

                if (!TextUtils.isEmpty(res)) {
                    completedActionsList = new ArrayList<>();
                    JSONObject object = new JSONObject(res);
                    // The data array is required. A parse error after the list is created leaves a
                    // partly filled list for the callback.
                    JSONArray dataArray = object.getJSONArray("data");
                    Gson gson = new Gson();
                    for (int i = 0; i < dataArray.length(); i++) {
                        CompletedAction item = gson.fromJson(dataArray.getJSONObject(i).toString(), CompletedAction.class);
                        completedActionsList.add(item);
                    }
                    // onPostExecute ignores this 1 or -1, and the callback only gets the list.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
            } catch (NotHttpOkMethodResponseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (callBack != null) {
                callBack.notify("PENDING_AD_ACTIONS", completedActionsList);
            }
        }
    }

    /**
     * Gets all the pending ads associated with the user.
     */
    private class GetStorePendingAdsTask extends AsyncTask<String, Void, Integer> {

        private ProgressDialog progressDialog;
        private ArrayList<DealDetail> adsList;
        /**
         * Holds the server's message, which doubles as the key for the callback.
         */
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Always shown here, with no showDialog check, and non-cancelable until onPostExecute.
            progressDialog = ProgressDialog.show(parentActivity, "Please wait!", "Loading...", true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                String url;
                String res;
                // Reads the shared AppUtils location into the manager's location field. A deals
                // task still running reads whatever value is there when it reaches its URL step.
                location = AppUtils.getInstance(parentActivity.getApplicationContext()).mUserCurrentLocation;
                // Unlike the deals request, this URL carries no zip code.
                if (location == null) {
                    url = "/api/get_pending_ads?token=[TOKEN]&lat=[LAT]&long=[LNG]&miles=50".replace("[TOKEN]", AppUtils.mCurrentUser.getToken())
                            .replace("[LAT]", "37.422006") // fallback coordinates when no location is known
                            .replace("[LNG]", "-122.084095");
                    res = client.doGet(url);
                } else {
                    url = "/api/get_pending_ads?token=[TOKEN]&lat=[LAT]&long=[LNG]&miles=50".replace("[TOKEN]", AppUtils.mCurrentUser.getToken())
                            .replace("[LAT]", location.getLatitude() + "")
                            .replace("[LNG]", location.getLongitude() + "");
                    res = client.doGet(url);
                }
                AppUtils.printLog(TAG, "" + res);
                if (!TextUtils.isEmpty(res)) {
                    JSONObject jsonObject = new JSONObject(res);
                    // message is required and is stored before the success check, so the callback
                    // key is set even for a non-success reply.
                    message = jsonObject.getString("message");
                    // A non-success message leaves adsList null but still returns 1.
                    if (message.equalsIgnoreCase("success")) {
                        adsList = new ArrayList<>();
                        JSONArray adsArray = jsonObject.getJSONArray("ads");
                        for (int i = 0; i < adsArray.length(); i++) {
                            JSONObject obj = adsArray.getJSONObject(i);
                            DealDetail ad = new DealDetail();
                            // Each ad is built by hand from ad_id, title and total_offer_value.
                            // Its other DealDetail fields keep their defaults.
                            ad.setAd_id(obj.getInt("ad_id"));
                            ad.setTitle(obj.getString("title"));
                            ad.setTotal_offer_value(obj.getString("total_offer_value"));
                            JSONArray barcodesArray = obj.optJSONArray("barcodes");
                            // A missing barcodes key leaves ad.barcodes untouched. An empty array
                            // gives a zero-length array.
                            if (barcodesArray != null) {
                                ad.barcodes = new String[barcodesArray.length()];
                                for (int j = 0; j < barcodesArray.length(); j++) {
                                    ad.barcodes[j] = barcodesArray.getJSONObject(j).getString("barcode");
                                }
                            }
                            adsList.add(ad);
                        }
                    }
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
            } catch (NotHttpOkMethodResponseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                // The try absorbs a dismiss on a window that is no longer attached.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callBack != null) {
                // The key is the server message, for example "success". It is null when the
                // request failed before message was parsed, and adsList is then null too.
                callBack.notify(message, adsList);
            }
        }

    }


}
