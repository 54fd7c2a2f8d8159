/*
 * Fetches store data from the web service on background AsyncTasks and hands the parsed lists to a
 * DataNotifier on the main thread. Each public request method first writes its input (location or
 * isParentRequest) to a field, then creates a task whose field initializers copy that value, and
 * starts it. Each task fills URL placeholders with the current user's token, the request argument
 * and coordinates, calls WebServiceClient.doGet, and parses the JSON reply into StoreModel or
 * ChildFilter lists. The pending-ads task also turns ads-with-stores into stores-with-ads, removes
 * duplicates and orders the stores by ad count. Failures are only logged, and the callback is
 * still notified, possibly with a null list.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.garratec.cart.models.ChildFilter;
import com.garratec.cart.models.StoreModel;
import com.garratec.cart.services.NetworkUnavailableException;
import com.garratec.cart.services.NotHttpOkMethodResponseException;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TargetApi silences lint warnings about executeOnExecutor, while the SDK_INT checks in each
 * request method send older devices through execute instead.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StoresManager {

    /**
     * Passed as the log tag to AppUtils.printLog for every raw response.
     */
    public static final String TAG = "com.garratec.cart.managers.StoresManager";

    /**
     * Set only by the two-argument constructor. Every task path reads it, either for the progress
     * dialog or for the application context, so request methods need an instance built with an
     * Activity.
     */
    private Activity parentActivity;

    private WebServiceClient client;

    private DataNotifier callBack;

    /**
     * Written by getStoresByLocation and getFiltersByLocation just before a task is built, and
     * copied by that task at construction.
     */
    private boolean isParentRequest;

    /**
     * Written by getStoresByAdId and getStorePendingAds before their task is created. The task
     * copies it into its own final field, so later writes do not reach a task that is already
     * running.
     */
    private Location location;

    public StoresManager(Activity parentActivity, DataNotifier callBack) {
        this.parentActivity = parentActivity;
        this.client = new WebServiceClient();
        this.callBack = callBack;
    }

    /**
     * Leaves parentActivity null, so this instance cannot run any of the request methods below,
     * since they all read it.
     */
    public StoresManager(DataNotifier callBack) {
        this.client = new WebServiceClient();
        this.callBack = callBack;
    }

    /**
     * The assignment must come before new GetStoresByAdIdTask(), because that task's location
     * field is initialized from this.location when the object is constructed.
     */
    public void getStoresByAdId(String adId, Location location) {
        this.location = location;
        GetStoresByAdIdTask task = new GetStoresByAdIdTask();
        // On HONEYCOMB and later, tasks run on the thread pool so they can run in parallel. Each
        // task keeps the location and isParentRequest it was created with, so a second call made
        // before an earlier task finishes does not change what that task reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adId);
        else
            task.execute(adId);
    }


    /**
     * The location comes from AppUtils at call time and may be null. The task then falls back to
     * fixed coordinates instead of failing.
     */
    public void getStorePendingAds() {
        this.location = AppUtils.getInstance(parentActivity.getApplicationContext()).mUserCurrentLocation;
        GetStorePendingAdsTask storePendingAdsTask = new GetStorePendingAdsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            storePendingAdsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            storePendingAdsTask.execute();
    }

    /**
     * The flag chooses both the parent or child endpoint and the result tag passed to the
     * callback.
     */
    public void getStoresByLocation(String zipCode, boolean isParentRequest) {
        this.isParentRequest = isParentRequest;
        GetStoresByZipcodeTask task = new GetStoresByZipcodeTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipCode);
        else
            task.execute(zipCode);
    }

    /**
     * Hits the same endpoints as getStoresByLocation but parses the stores as ChildFilter objects.
     * For parent requests it also caches the raw reply.
     */
    public void getFiltersByLocation(String zipCode, boolean isParentRequest) {
        this.isParentRequest = isParentRequest;
        GetFiltersByZipcodeTask task = new GetFiltersByZipcodeTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipCode);
        else
            task.execute(zipCode);
    }

    /**
     * Loads the stores for one ad id near a location and reports them under the tag STORES_LIST.
     */
    private class GetStoresByAdIdTask extends AsyncTask<String, Void, Integer> {

        /**
         * Stays null unless a non-empty response arrives. It is an empty list when message is not
         * success, and it may be partly filled if parsing throws midway.
         */
        private ArrayList<StoreModel> storesList;

        private ProgressDialog progressDialog;

        private final Location location = StoresManager.this.location;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is modal and cannot be dismissed by the user, so the screen is blocked
            // until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(parentActivity, "Please wait!", "Loading...", true);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                String url = "/api/get_stores_by_ad?token=[TOKEN]&ad_id=[AD_ID]&lat=[LAT]&long=[LNG]&miles=50";

                String response = "";

                // In the simulator branch fixed coordinates are used and location is never read,
                // so it may be null there. Only the second doGet result is kept as the response.
                if (AppUtils.isSimulator()) {
                    client.doGet(
                            url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[AD_ID]", strings[0]).replace("[LAT]", "37.422006").replace("[LNG]", "-122.084095"));

                    response = client.doGet(
                            url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[AD_ID]", strings[0]).replace("[LAT]", "31.537782").replace("[LNG]", "74.347750"));
                } else {
                    // Off the simulator, location must be non-null. Otherwise the
                    // NullPointerException lands in the generic catch, and the callback receives a
                    // null list.
                    response = client.doGet(
                            url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[AD_ID]", strings[0]).replace("[LAT]", "" + location.getLatitude()).replace("[LNG]", "" + location.getLongitude()));
                }

                AppUtils.printLog(TAG, "" + response);

                if (!TextUtils.isEmpty(response)) {
                    this.storesList = new ArrayList<>();

                    JSONObject jsonObject = new JSONObject(response);

                    // The match is case-sensitive here, while the pending-ads task uses
                    // equalsIgnoreCase.
                    if (jsonObject.getString("message").equals("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("stores");
                        Gson gson = new Gson();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each JSON store object is turned back into a string so Gson can map
                            // its fields onto StoreModel.
                            StoreModel storeModel = gson.fromJson(jsonArray.getJSONObject(i).toString(), StoreModel.class);
                            this.storesList.add(storeModel);
                        }
                    }
                    // Returns 1 for any non-empty response that parses, even when message is not
                    // success.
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
                // Any exception thrown by dismiss, for example once the activity's window is gone,
                // is only logged so that the callback below still runs.
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callBack != null)
                callBack.notify("STORES_LIST", storesList);
        }
    }

    /**
     * Builds a list of stores, each holding the pending ads offered there, from a reply that lists
     * ads, each with its stores and barcodes.
     */
    private class GetStorePendingAdsTask extends AsyncTask<String, Void, Integer> {

        private ArrayList<StoreModel> storesList;
        /**
         * Becomes the tag passed to the callback. It stays null if the request or parsing fails
         * before the message field is read.
         */
        private String message;
        private ProgressDialog progressDialog;
        /**
         * Copied from the outer field at construction. A null value selects the fixed coordinates
         * in doInBackground.
         */
        private final Location location = StoresManager.this.location;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(parentActivity, "Please wait!", "Loading...", true);
            // Unlike the ad-id task, the user can cancel this dialog. No cancel listener is set,
            // so cancelling only closes the dialog and the task still completes and notifies the
            // callback.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {

                String url = "/api/get_pending_ads?token=[TOKEN]&lat=[LAT]&long=[LNG]&miles=50";
                String response;

                if (location == null) {
                    response = client.doGet(url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[LAT]", "37.422006").replace("[LNG]", "-122.084095"));
                } else {
                    response = client.doGet(url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[LAT]", "" + location.getLatitude()).replace("[LNG]", "" + location.getLongitude()));
                }
                AppUtils.printLog(TAG, "" + response);

                // An empty or null response skips parsing and returns -1, with both message and
                // storesList left null.
                if (!TextUtils.isEmpty(response)) {
                    AppUtils.printLog(TAG, "under check -> " + response);
                    JSONObject adlistJson = new JSONObject(response);
                    message = adlistJson.getString("message");
                    if (message.equalsIgnoreCase("success")) {

                        // Created only on success, so the callback receives a null list for any
                        // other message.
                        storesList = new ArrayList<>();

                        // Outer loop over ads, inner loop over each ad's stores. Every ad/store
                        // pair produces one fresh StoreModel carrying only an id and a name.
                        JSONArray adListArray = adlistJson.getJSONArray("ads");
                        for (int i = 0; i < adListArray.length(); i++) {
                            JSONObject jobData = adListArray.getJSONObject(i);
                            JSONArray jarrStoreList = jobData.getJSONArray("stores");

                            for (int j = 0;
                                 j < jarrStoreList.length(); j++) {
                                JSONObject jobStore = jarrStoreList.getJSONObject(j);

                                StoreModel storeModel = new StoreModel();
                                storeModel.setId(jobStore.getInt("store_id"));
                                storeModel.setStore_name(jobStore.getString("store_name"));


                                // Ad is an inner class of StoreModel, so it is created through an
                                // instance. Its id, title and barcodes come from the enclosing ad,
                                // not from the store.
                                StoreModel.Ad adModel = storeModel.new Ad();
                                adModel.id = jobData.getInt("ad_id");
                                adModel.title = jobData.getString("title");

                                // The barcodes are parsed again for each store of the same ad, so
                                // every store's Ad gets its own array holding the barcode field of
                                // each object.
                                JSONArray jarrAdListBarcode = jobData.getJSONArray("barcodes");

                                adModel.barcodes = new String[jarrAdListBarcode.length()];
                                for (int k = 0; k < jarrAdListBarcode.length(); k++) {
                                    JSONObject jsonBarcode = jarrAdListBarcode
                                            .getJSONObject(k);
                                    adModel.barcodes[k] = jsonBarcode.getString("barcode");
                                }

                                // Linear search of storesList by store id. It finds the earlier
                                // entry if this store was already reached through another ad.
                                boolean isStoreExist = false;
                                StoreModel existStore = null;
                                int existStoreIndex = 0;

                                if (storesList.size() > 0) {

                                    for (int h = 0; h < storesList.size(); h++) {
                                        StoreModel tempStoreModel = storesList.get(h);
                                        if (tempStoreModel.getId() == storeModel.getId()) {
                                            existStore = tempStoreModel;
                                            existStoreIndex = h;
                                            isStoreExist = true;
                                            break;
                                        }
                                    }
                                }
                                // First sighting of a store: it gets a one-element ad list.
                                if (!isStoreExist) {
                                    existStore = storeModel;

                                    ArrayList<StoreModel.Ad> addList = new ArrayList<>();
                                    addList.add(adModel);
                                    existStore.setArrAds(addList);
                                    // A store whose name is empty or the literal text null is
                                    // never added. Because later sightings search only storesList,
                                    // such a store is dropped for every ad.
                                    if (!TextUtils.isEmpty(existStore.getStore_name()) && !existStore.getStore_name().equalsIgnoreCase("null")) {
                                        storesList.add(existStore);
                                    }
                                } else {
                                    // A known store has its ads copied, the ad added only if no ad
                                    // with the same id is there yet, and the new list set back.
                                    // Example: ad 7 listing stores 1 and 2, then ad 9 listing
                                    // store 2, gives store 1 with [7] and store 2 with [7, 9].
                                    ArrayList<StoreModel.Ad> addList = new ArrayList<>();
                                    addList.addAll(existStore.getArrAds());

                                    boolean isExist = false;

                                    for (int k = 0; k < addList.size(); k++) {
                                        if (adModel.id == addList.get(k).id)
                                            isExist = true;
                                    }
                                    if (!isExist)
                                        addList.add(adModel);
                                    storesList.get(existStoreIndex).setArrAds(addList);
                                }
                            }
                        }
                        // Collections.sort is stable, so stores with equal ad counts keep the
                        // order in which they were first seen. Continuing the example, store 2
                        // (two ads) comes before store 1 (one ad).
                        Collections.sort(storesList, new AdsCountComparator());
                        // The store with id 0 is moved to the end of the list
                        StoreModel removeOtherStore = null;
                        for (int i = 0; i < storesList.size(); i++) {
                            if (storesList.get(i).getId() == 0) {
                                removeOtherStore = storesList.get(i);
                                break;
                            }
                        }
                        // When no store has id 0, removeOtherStore is null. remove(null) then
                        // finds nothing, because no null element is ever added to the list.
                        storesList.remove(removeOtherStore);

                        if (removeOtherStore != null)
                            storesList.add(removeOtherStore);
                    }
                } else {
                    return -1;
                }
                // Reached for any non-empty response that parses, including one whose message is
                // not success.
                return 1;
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
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Unlike the other tasks, the tag is the server's message, so a receiver sees success
            // or whatever other text the server sent.
            if (callBack != null)
                callBack.notify(message, storesList);
        }
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing StoresManager, as the
     * pending-ads task has.
     */
    public class AdsCountComparator implements Comparator<StoreModel> {
        @Override
        public int compare(StoreModel store1, StoreModel store2) {
            int store1AdsCount = store1.getArrAds().size();
            int store2AdsCount = store2.getArrAds().size();

            // Descending order by ad count. For example, with 3 ads in store1 and 1 in store2,
            // Integer 1 compareTo 3 gives -1, so store1 sorts first. Both stores must have a
            // non-null ad list; in this file every store that reaches the sort gets one from
            // setArrAds.
            return Integer.valueOf(store2AdsCount).compareTo(store1AdsCount);
        }
    }

    /**
     * Loads parent or child stores for a zip code and location, without a progress dialog, and
     * reports them as StoreModel objects.
     */
    private class GetStoresByZipcodeTask extends AsyncTask<String, Void, Integer> {

        private ArrayList<StoreModel> storesList;

        /**
         * Captured at construction, so both the endpoint chosen here and the tag used in
         * onPostExecute match the call that created this task.
         */
        private final boolean isParentRequest = StoresManager.this.isParentRequest;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                String url = isParentRequest
                        ? "/api/get_parent_stores.json?token=[TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LONG]&miles=50&limit=100"
                        : "/api/get_child_stores.json?token=[TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LONG]&miles=50&limit=100";
                String response;

                // Read on the background thread from AppUtils. Both branches call getLatitude on
                // it, so a null location ends in the generic catch with a null list.
                Location location = AppUtils.getInstance(parentActivity.getApplicationContext()).mUserCurrentLocation;
                if (AppUtils.isSimulator()) {
                    response = client.doGet(
                            url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[ZIPCODE]", strings[0]).replace("[LAT]", "" + location.getLatitude()).replace("[LONG]", "" + location.getLongitude()));
                } else {
                    response = client.doGet(
                            url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[ZIPCODE]", strings[0]).replace("[LAT]", "" + location.getLatitude()).replace("[LONG]", "" + location.getLongitude()));
                }

                AppUtils.printLog(TAG, "" + response);

                if (!TextUtils.isEmpty(response)) {
                    this.storesList = new ArrayList<>();

                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getString("message").equals("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("stores");

                        Gson gson = new Gson();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            StoreModel storeModel = gson.fromJson(jsonArray.getJSONObject(i).toString(), StoreModel.class);
                            this.storesList.add(storeModel);
                        }
                    }
                    // Returns 1 for any parsable non-empty response. The list is empty when
                    // message is not success.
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
            // The tag depends only on the captured flag. The list is null if the response was
            // empty or parsing failed before the list was created.
            if (callBack != null)
                if (isParentRequest)
                    callBack.notify("RESULT_TYPE_PARENT_STORES_LIST", storesList);
                else
                    callBack.notify("RESULT_TYPE_CHILD_STORES_LIST", storesList);
        }
    }

    /**
     * Uses the same store endpoints as GetStoresByZipcodeTask but maps each store to ChildFilter.
     * As side effects, it saves GPS parameters and, for parent requests, the raw reply.
     */
    private class GetFiltersByZipcodeTask extends AsyncTask<String, Void, Integer> {

        private ArrayList<ChildFilter> filtersList;

        private final boolean isParentRequest = StoresManager.this.isParentRequest;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                String url = isParentRequest
                        ? "/api/get_parent_stores.json?token=[TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LONG]&miles=50&limit=100"
                        : "/api/get_child_stores.json?token=[TOKEN]&zipcode=[ZIPCODE]&lat=[LAT]&long=[LONG]&miles=50&limit=100";
                String response;

                // Read even in the simulator branch, although only the non-simulator branch uses
                // it. A null location therefore fails only off the simulator.
                Location location = AppUtils.getInstance(parentActivity.getApplicationContext()).mUserCurrentLocation;
                if (AppUtils.isSimulator()) {
                    response = client.doGet(
                            url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[ZIPCODE]", strings[0]).replace("[LAT]", "37.422006").replace("[LONG]", "-122.084095"));
                } else {
                    response = client.doGet(
                            url.replace("[TOKEN]", AppUtils.mCurrentUser.getToken()).replace("[ZIPCODE]", strings[0]).replace("[LAT]", "" + location.getLatitude()).replace("[LONG]", "" + location.getLongitude()));
                }

                AppUtils.printLog(TAG, "" + response);

                if (!TextUtils.isEmpty(response)) {
                    this.filtersList = new ArrayList<>();

                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getString("message").equals("success")) {

                        // The gps object is optional. When present it is serialized back to a
                        // string and handed to AppUtils.saveGPSParameters before the stores are
                        // parsed.
                        if (jsonObject.has("gps"))
                            AppUtils.saveGPSParameters(parentActivity, jsonObject.getJSONObject("gps").toString());

                        JSONArray jsonArray = jsonObject.getJSONArray("stores");

                        Gson gson = new Gson();

                        // The raw response is saved only when at least one parent store came
                        // back. An empty result leaves any earlier saved copy in place.
                        if (jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {
                                ChildFilter childFilter = gson.fromJson(jsonArray.getJSONObject(i).toString(), ChildFilter.class);
                                this.filtersList.add(childFilter);
                            }

                            // The whole response string is saved, not the parsed filters, and only
                            // for parent requests. Child results are never cached here.
                            if (isParentRequest)
                                AppUtils.saveParentStores(parentActivity, response);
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
            // Sends the same tags as GetStoresByZipcodeTask, but the list holds ChildFilter
            // objects rather than StoreModel objects.
            if (callBack != null)
                if (isParentRequest)
                    callBack.notify("RESULT_TYPE_PARENT_STORES_LIST", filtersList);
                else
                    callBack.notify("RESULT_TYPE_CHILD_STORES_LIST", filtersList);
        }
    }
}
