/*
 * Wraps three earnings requests in background tasks that call a WebServiceClient and report back
 * through a DataNotifier. Each public method creates a fresh AsyncTask and starts it. In the task,
 * doInBackground builds the request from the session token in AppUtils.mCurrentUser, parses the
 * JSON reply and keeps the parsed value in a task field. Then onPostExecute, on the UI thread,
 * hands that field to the callback. The cash and history calls tag their result with a type
 * string, while the transfer call passes a success flag and the server message. Every task reads
 * the current user's token, so a user must be loaded before any call.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.garratec.cart.models.UserHistory;
import com.garratec.cart.models.UserProfile;
import com.garratec.cart.services.NetworkUnavailableException;
import com.garratec.cart.services.NotHttpOkMethodResponseException;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to call APIs related to user earnings
 * Get user cash information API
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EarningsManager {

    public static final String TAG = EarningsManager.class.getCanonicalName();
    /**
     * Used to show the transfer dialog and to reach the application context for AppUtils, so it
     * must be a live activity while a transfer runs.
     */
    private Activity parentActivity;
    /**
     * One client instance is shared by every task this manager starts.
     */
    private WebServiceClient client;
    /**
     * Receives each task's result on the UI thread from onPostExecute.
     */
    private DataNotifier callBack;

    //Constructor
    public EarningsManager(Activity context, DataNotifier callBack) {
        parentActivity = context;
        client = new WebServiceClient();
        this.callBack = callBack;
    }

    //Calls task to get user cash information
    public void getUserCashInfo() {
        // A new task is built for each call, because an AsyncTask instance can be executed only
        // once.
        GetUserCashInfoTask getUserCashInfoTask = new GetUserCashInfoTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // From Honeycomb on, execute() runs tasks one at a time on a single thread, so the
            // thread pool lets this request run alongside other tasks.
            getUserCashInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            getUserCashInfoTask.execute();
        }
    }

    //Calls task to get user history
    public void getUserHistory() {
        GetUserHistoryTask getUserHistoryTask = new GetUserHistoryTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            getUserHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            getUserHistoryTask.execute();
        }
    }

    //Calls task to transfer earnings amount
    public void transferAmount(String amount, String email) {
        TransferAmountTask transferAmountTask = new TransferAmountTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // The amount and email arrive in doInBackground as params[0] and params[1], in that
            // order.
            transferAmountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, amount, email);

        } else {
            transferAmountTask.execute(amount, email);
        }
    }

    //Task to get user cash information
    //Params: Null
    //Result: Double array of 2 values passed to callback - Earned and Pending cash
    private class GetUserCashInfoTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Stays null unless the reply is parsed, and the callback then receives null.
         */
        private Double[] arrInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                List<NameValuePair> postData = new ArrayList<NameValuePair>();
                // The token comes from the shared current user. If none is loaded, the resulting
                // exception is caught by the generic catch below.
                postData.add(new BasicNameValuePair("session", AppUtils.mCurrentUser.getToken()));
                String result = client.doPost(
                        "/api/user_cash.json", postData);

                AppUtils.printLog(TAG, "Response for PENDING_AND_EARNED_CASH_URL "
                        + result);

                //Result from server
                if (!TextUtils.isEmpty(result)) {

                    JSONObject jsonObject = new JSONObject(result);
                    // getJSONObject and getDouble throw JSONException when a key is missing, which
                    // lands in the generic catch and can leave arrInfo unset or only partly
                    // filled.
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    // Index 0 holds earned cash and index 1 pending cash, each divided by 100; for
                    // example EarnedCash 1250 becomes 12.5.
                    arrInfo = new Double[2];
                    arrInfo[0] = jsonData.getDouble("EarnedCash") / 100;
                    arrInfo[1] = jsonData.getDouble("PendingCash") / 100;

                } else
                    return false;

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

            // The Boolean result is not consulted here. Callers tell a failed request by a null
            // array.
            callBack.notify("RESULT_TYPE_CASH_INFO", arrInfo);
        }
    }

    //Task to get user history details
    //Params: Null
    //Result: List of UserHistory passed to callback
    private class GetUserHistoryTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Built only when the reply says success and has a non-empty history array; otherwise null
         * reaches the callback.
         */
        private ArrayList<UserHistory> arrUserHistory;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                // The placeholders are replaced so the request asks for the first 100 entries,
                // starting at offset 0.
                String result = client.doGet(
                        "/api/user_history?token=[TOKEN]&limit=[LIMIT]&offset=[OFFSET]"
                                .replace("[TOKEN]", AppUtils.mCurrentUser.getToken())
                                .replace("[LIMIT]", "100")
                                .replace("[OFFSET]", "0"));

                AppUtils.printLog(TAG, "Response for USER_HISTORY_URL "
                        + result);

                //Result from server
                if (!TextUtils.isEmpty(result)) {

                    JSONObject jsonObject = new JSONObject(result);

                    //Message
                    String message = jsonObject.getString("message");
                    // The message is compared ignoring case, so SUCCESS also passes.
                    if (message.equalsIgnoreCase("success")) {

                        JSONArray jsonArray = jsonObject.getJSONArray
                                ("history");

                        // An empty history array falls through to return false with the list still
                        // null.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            arrUserHistory = new ArrayList<UserHistory>();
                            Gson gson = new Gson();
                            for (int i = 0; i < jsonArray.length(); i++) {

                                // Each element is turned back into a JSON string and mapped by
                                // Gson field names onto UserHistory.
                                UserHistory obj = gson.fromJson(
                                        jsonArray.get(i).toString(), UserHistory.class);

                                arrUserHistory.add(obj);
                            }

                            return true;
                        }
                    } else
                        return false;

                } else
                    return false;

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

            // As with the cash task, the outcome shows only in whether the list is null.
            callBack.notify("RESULT_TYPE_USER_HISTORY", arrUserHistory);
        }
    }

    //Task to transfer amount
    //Params: 0th- Amount, 1st: Paypal email
    //Result: Boolean success and server message passed to callback
    private class TransferAmountTask extends AsyncTask<String, Void, Boolean> {
        private String message;
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show progress
            progressDialog = ProgressDialog.show(parentActivity, "", "Transferring Cash...", true);
            // The dialog is cancelable, so the user can close it, but that does not stop the
            // background request and the callback still fires.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                //Parameters
                List<NameValuePair> postData = new ArrayList<NameValuePair>();

                //Cash Amount
                postData.add(new BasicNameValuePair("amount", params[0]));

                //User token
                postData.add(new BasicNameValuePair("token", AppUtils.mCurrentUser.getToken()));

                //Paypal email
                postData.add(new BasicNameValuePair("paypal_email", params[1]));

                // The lat and long keys are always sent. When no current location is known, both
                // are posted with empty values.
                if (AppUtils.getInstance(parentActivity.getApplicationContext()).
                        mUserCurrentLocation != null) {
                    postData.add(new BasicNameValuePair("lat", "" + AppUtils.getInstance(parentActivity.getApplicationContext())
                            .mUserCurrentLocation.getLatitude()));
                    postData.add(new BasicNameValuePair("long", "" + AppUtils.getInstance(parentActivity.getApplicationContext())
                            .mUserCurrentLocation.getLongitude()));
                } else {
                    postData.add(new BasicNameValuePair("lat", ""));
                    postData.add(new BasicNameValuePair("long", ""));
                }


                //Server call
                String result = client.doPut(
                        "/api/pay_user", postData);

                AppUtils.printLog(TAG, "Response for Transfer Amount "
                        + result);

                //Result from server
                if (!TextUtils.isEmpty(result)) {

                    //Converting to JSON
                    JSONObject jsonObject = new JSONObject(result);

                    //Message
                    message = jsonObject.getString("message");

                    //Fetching user details
                    Gson gson = new Gson();
                    // The reply's user object replaces the stored current user, after a Gson round
                    // trip to a JSON string. A missing user key throws, and the task then returns
                    // false even though message was already read.
                    UserProfile currentUser = gson.fromJson(
                            jsonObject.getJSONObject("user").toString(),
                            UserProfile.class);

                    //Converting object to string and saving to Preferences
                    AppUtils.getInstance(parentActivity.getApplicationContext()).
                            setCurrentUser(new Gson().toJson(currentUser));

                    // Success here needs only a non-empty body that holds message and user; the
                    // message text itself is not checked.
                    return true;

                } else
                    return false;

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
            // message stays null if the request failed before the reply was parsed, and the
            // callback is skipped when callBack is null.
            super.onPostExecute(result);

            try {
                // Any exception from dismiss is printed so that the callback below still runs.
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //Passing to callback
            if (callBack != null)
                callBack.notify(result, message);
        }
    }
}
