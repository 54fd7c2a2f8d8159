/*
 * Sends three kinds of user requests to the web service: completing an action, uploading receipt
 * images as proof of purchase, and emailing an offer link. Each public method starts its own
 * AsyncTask, on the thread pool executor where the platform has it. Each task shows a
 * non-cancelable progress dialog on the parent activity and posts to an /api endpoint through the
 * shared WebServiceClient on its worker thread. A JSON "message" equal to "success" counts as
 * success; the task then dismisses the dialog and reports through the DataNotifier on the UI
 * thread. completeProof passes its inputs to its task through instance fields, not task arguments.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.garratec.cart.models.DealDetail;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActionsManager {
    /**
     * Used as the log tag when responses are printed.
     */
    public static final String TAG = ActionsManager.class.getCanonicalName();

    /**
     * These three fields are set by completeProof and read by CompleteProofTask on its worker
     * thread, so they hold whatever the most recent completeProof call stored.
     */
    private ArrayList<String> receiptImages;
    private ArrayList<DealDetail> matchedProducts;
    private String productBarcodes;
    /**
     * May be null; every onPostExecute checks it before notifying.
     */
    private DataNotifier callBack;
    private WebServiceClient client;
    private Activity parentActivity;

    /**
     * The activity is the context for each progress dialog, and its application context is used to
     * reach the AppUtils instance that holds the current location.
     */
    public ActionsManager(Activity parentActivity, DataNotifier dataCallBack) {
        this.parentActivity = parentActivity;
        this.client = new WebServiceClient();
        this.callBack = dataCallBack;
    }

    /**
     * The numeric id is turned into text and passed as args[0], with answerID as args[1]. For
     * example, completeAction(12, "") posts action_id "12" and no answer_id.
     */
    public void completeAction(int action_id, String answerID) {
        CompleteActionTask task = new CompleteActionTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // executeOnExecutor lets this task run alongside the other tasks instead of queuing
            // behind them on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action_id + "", answerID);
        } else {
            task.execute(action_id + "", answerID);
        }
    }

    /**
     * The barcode string is sent as given; matched products supply the ad ids, and receipts are
     * file paths turned into upload parts.
     */
    public void completeProof(String productBarcodes, ArrayList<DealDetail> matchedProducts,
                              ArrayList<String> receipts) {
        this.productBarcodes = productBarcodes;
        this.matchedProducts = matchedProducts;
        this.receiptImages = receipts;

        CompleteProofTask task = new CompleteProofTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * The offer id becomes args[0] of the task and is posted as offer_id.
     */
    public void emailLink(String offerId) {
        EmailLinkTask task = new EmailLinkTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offerId);
        } else {
            task.execute(offerId);
        }
    }

    /**
     * Posts token and offer_id, then reports the server's message under the event name
     * "email_link_posted".
     */
    private class EmailLinkTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog progressDialog;
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up, blocking the activity, until onPostExecute dismisses it.
            progressDialog =
                    ProgressDialog.show(parentActivity, "Please wait!", "Submitting Action...", true);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                ArrayList<NameValuePair> params = new ArrayList<>();

                // If there is no current user, the resulting exception is caught below and the
                // task returns false with message still null.
                params.add(new BasicNameValuePair("token", AppUtils.mCurrentUser.getToken()));
                params.add(new BasicNameValuePair("offer_id", args[0]));

                String response = client.doPost("/api/email_offer", params);
                AppUtils.printLog(TAG, "Response for Email Link " + response);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject accResponse = new JSONObject(response);
                    // A missing "message" key throws a JSONException, which is caught; a message
                    // other than "success" is kept and still handed to the callback.
                    message = accResponse.getString("message");
                    if (!TextUtils.isEmpty(message)) {
                        if (message.equals("success")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // Dismissal is wrapped so that an exception from it does not stop the callback
                // from running.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callBack != null) {
                // The success flag itself is not passed; the listener only gets the message, which
                // is null if the request failed before parsing.
                callBack.notify("email_link_posted", message);
            }
        }
    }

    private class CompleteProofTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog progressDialog;
        String message;
        String type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog =
                    ProgressDialog.show(parentActivity, "Please wait!", "Uploading Receipts...", true);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                String adIDs = "";
                // Builds a comma-separated list of ad ids. Ids 5 and 9 give "5,9", and an empty
                // list gives "".
                for (int index = 0; index < matchedProducts.size(); index++) {
                    if (index != 0) {
                        adIDs += ",";
                    }
                    adIDs += matchedProducts.get(index).getAd_id();
                }

                MultipartEntity multipart = new MultipartEntity();
                // Parts are named receipts[0], receipts[1] and so on, one per image path, in list
                // order.
                for (int index = 0; index < receiptImages.size(); index++) {
                    FileBody file = new FileBody(new File(receiptImages.get(index)));
                    multipart.addPart("receipts[" + index + "]", file);
                }

                multipart.addPart("token", new StringBody(AppUtils.mCurrentUser.getToken()));
                multipart.addPart("ad_id", new StringBody(adIDs));
                multipart.addPart("barcodes", new StringBody(productBarcodes));
                // The parent store id is always sent as "0".
                multipart.addPart("parent_store_id", new StringBody("0"));

                // The location is read from the AppUtils instance at upload time; when it is null,
                // the fixed coordinates below are sent instead.
                if (AppUtils.getInstance(parentActivity.getApplicationContext()).mUserCurrentLocation
                        != null) {
                    multipart.addPart("latitude",
                            new StringBody(""
                                    + AppUtils.getInstance(parentActivity.getApplicationContext())
                                    .mUserCurrentLocation.getLatitude()));
                    multipart.addPart("longitude",
                            new StringBody(""
                                    + AppUtils.getInstance(parentActivity.getApplicationContext())
                                    .mUserCurrentLocation.getLongitude()));
                } else {
                    // Fallback coordinates when the user's location is unknown
                    multipart.addPart("latitude", new StringBody(33.8416068 + ""));
                    multipart.addPart("longitude", new StringBody(-117.702148 + ""));
                }

                String response = client.doPost("/api/complete_proof", multipart);
                AppUtils.printLog(TAG, "Response for Complete Action " + response);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject accResponse = new JSONObject(response);

                    message = accResponse.getString("message");
                    if (!TextUtils.isEmpty(message)) {
                        if (message.equals("success")) {
                            // PROOF_UPLOADED is set only on this success path.
                            type = "PROOF_UPLOADED";
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // On an exception, message becomes the exception text, which is also logged as a
                // crash event.
                message = e.getMessage();
                type = "RESULT_TYPE_ERROR";
                e.printStackTrace();
                AppUtils.logFlurryEvent("Completing Proof", "Crash", message);
            }
            // Every path that reaches this point ends as RESULT_TYPE_ERROR: an empty response, a
            // non-success message or an exception. In that case message holds the server text, the
            // exception text or null.
            type = "RESULT_TYPE_ERROR";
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
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callBack != null) {
                // The type serves as the event name, so listeners tell success from error by it
                // rather than by the result flag.
                callBack.notify(type, message);
            }
            // Failures are logged through AppUtils along with the message.
            if (!result) {
                AppUtils.logFlurryEvent(ActionsManager.class.getCanonicalName(), "Error", message);
            }
        }
    }

    /**
     * Posts token, action_id, optional coordinates and an optional answer_id, then passes the
     * server message and the raw response to the callback.
     */
    private class CompleteActionTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog progressDialog;
        /**
         * The raw response is kept for the callback and for the error log.
         */
        String message, responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog =
                    ProgressDialog.show(parentActivity, "Please wait!", "Submitting Action...", true);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("token", AppUtils.mCurrentUser.getToken()));
                params.add(new BasicNameValuePair("action_id", args[0]));

                Location location =
                        AppUtils.getInstance(parentActivity.getApplicationContext()).mUserCurrentLocation;
                // Unlike the proof upload, no fallback is used here; without a location, latitude
                // and longitude are simply left out.
                if (location != null) {
                    params.add(new BasicNameValuePair("latitude", location.getLatitude() + ""));
                    params.add(new BasicNameValuePair("longitude", location.getLongitude() + ""));
                }

                // TextUtils.isEmpty treats null as empty, so a null or "" answer omits answer_id.
                if (!TextUtils.isEmpty(args[1])) {
                    params.add(new BasicNameValuePair("answer_id", args[1]));
                }

                responseString = client.doPost("/api/complete_action", params);
                AppUtils.printLog(TAG, "Response for Complete Action " + responseString);
                if (!TextUtils.isEmpty(responseString)) {
                    JSONObject accResponse = new JSONObject(responseString);
                    message = accResponse.getString("message");
                    if (!TextUtils.isEmpty(message)) {
                        if (message.equals("success")) {
                            return true;
                        }
                    }
                }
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
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callBack != null) {
                // The server message goes in as the first argument and the raw response as the
                // second; both are null if the request threw before a response arrived.
                callBack.notify(message, responseString);
            }
            if (!result) {
                // The error event carries the raw response text, not the parsed message.
                AppUtils.logFlurryEvent(ActionsManager.class.getCanonicalName(), "Error", responseString);
            }
        }
    }
}
